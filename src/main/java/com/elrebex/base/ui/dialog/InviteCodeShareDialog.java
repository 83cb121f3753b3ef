/*
 * Offers a bottom sheet of share targets and shares an invite link for the current user to the
 * chosen one. A tap passes a platform code to requestAndShareInviteCode, which takes the invite
 * code from preferences keyed by user id, or else asks the server for it, and, if the server has
 * none, asks the server to create one. Each path ends in shareInviteCodeImpl, which builds the
 * link, a thumbnail from the launcher icon and localized title and text, and hands them to
 * ShareManager.
 */
package com.elrebex.base.ui.dialog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.manager.ShareManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.InviteCodeResult;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.base.util.ToastUtil;
import com.elrebex.base.util.UrlUtil;

public class InviteCodeShareDialog extends BaseDialog implements View.OnClickListener {

    /**
     * A null manager makes this a no-op; state loss is allowed so the sheet can be shown after the
     * host has saved its state.
     */
    public static void showDialog(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }

        InviteCodeShareDialog inviteCodeShareDialog = new InviteCodeShareDialog();
        inviteCodeShareDialog.showAllowingStateLoss(fragmentManager, "");
    }

    /**
     * The preference key is the fixed prefix followed by the user id, so for user 42 it reads
     * PREF_KEY_INVITE_CODE42; only a non-empty stored value skips the network request.
     */
    private void requestAndShareInviteCode(int platform) {
        String cacheInviteCode = PreferenceUtil.getString(String.format("PREF_KEY_INVITE_CODE%s", UserManager.getInstance().getUserId()), "");
        if (!TextUtils.isEmpty(cacheInviteCode)) {
            shareInviteCodeImpl(platform, cacheInviteCode);
            return;
        }

        // The request is asynchronous and sharing happens in its callback; a null result shows the
        // failure text with the server message appended and stops there.
        Api.getInstance().getInviteCode().subscribe(new ApiListener<BaseResponse<InviteCodeResult>>() {
            @Override
            public void onResponse(BaseResponse<InviteCodeResult> response) {
                InviteCodeResult result = response.getResult();
                if (result == null) {
                    ToastUtil.showShort(getString(R.string.get_invite_code_fail) + response.getMsg());
                    return;
                }
                String inviteCode = result.getInviteCode();
                // 服务端没有邀请码时在线创建邀请码
                if (TextUtils.isEmpty(inviteCode)) {
                    // This second request is chained inside the first callback and is reached only
                    // when the first response has a result whose code is empty.
                    Api.getInstance().createInviteCode().subscribe(new ApiListener<BaseResponse<InviteCodeResult>>() {
                        @Override
                        public void onResponse(BaseResponse<InviteCodeResult> response) {
                            InviteCodeResult result = response.getResult();
                            if (result == null) {
                                ToastUtil.showShort(getString(R.string.create_invite_code_fail) + response.getMsg());
                                return;
                            }
                            String inviteCode = result.getInviteCode();
                            // If the created code is also empty, shareInviteCodeImpl returns
                            // without doing anything.
                            shareInviteCodeImpl(platform, inviteCode);
                        }
                    });
                } else {
                    shareInviteCodeImpl(platform, inviteCode);
                }
            }
        });
    }

    /**
     * Returns without sharing when the dialog has no activity or the code is empty, a check that
     * covers the cached path and both network paths.
     */
    private void shareInviteCodeImpl(int platform, String inviteCode) {
        if (getLifecycleActivity() == null || TextUtils.isEmpty(inviteCode)) {
            return;
        }

        // The code is placed between two # marks after a fixed label, and UrlUtil turns that text
        // into the share URL.
        String url = UrlUtil.getShareInviteCodeUrl(String.format("青柠设计#%s#", inviteCode));

        // 准备缩略图
        Drawable drawable = getLifecycleActivity().getDrawable(R.mipmap.ic_launcher);
        Bitmap thumbBitmap;
        // A BitmapDrawable already holds a bitmap; any other drawable type, such as a vector icon,
        // is drawn onto a new ARGB_8888 bitmap of its intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            thumbBitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            thumbBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(thumbBitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        if (thumbBitmap == null) {
            ToastUtil.showShort("bitmap is null");
            return;
        }

        String title = getResources().getString(R.string.invite_title);
        // The describe format string takes the app name as its single argument.
        String describe = String.format(getString(R.string.invite_describe_format), getString(R.string.app_name));

        ShareManager.getInstance().shareWeb(getLifecycleActivity(), platform, url, thumbBitmap, title, describe);
    }

    @Override
    public int layoutResID() {
        return R.layout.dialog_invite_code_share;
    }

    @Override
    public int styleResID() {
        return R.style.BottomDialogTheme;
    }

    @Override
    public int getDialogGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.llayout_wechat_share).setOnClickListener(this);
        view.findViewById(R.id.llayout_moment_share).setOnClickListener(this);
        view.findViewById(R.id.llayout_qq_share).setOnClickListener(this);
        view.findViewById(R.id.llayout_qzone_share).setOnClickListener(this);
        view.findViewById(R.id.llayout_sina_share).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each share row passes its own fixed platform code through to ShareManager.shareWeb; the
        // codes are not contiguous.
        int id = v.getId();
        // 微信分享
        if (R.id.llayout_wechat_share == id) {
            requestAndShareInviteCode(0);
        }
        // 朋友圈分享
        else if (R.id.llayout_moment_share == id) {
            requestAndShareInviteCode(1);
        }
        // QQ分享
        else if (R.id.llayout_qq_share == id) {
            requestAndShareInviteCode(2);
        }
        // QQ空间
        else if (R.id.llayout_qzone_share == id) {
            requestAndShareInviteCode(3);
        }
        // 新浪微博分享
        else if (R.id.llayout_sina_share == id) {
            requestAndShareInviteCode(8);
        }
        // 取消分享
        else if (R.id.tv_cancel == id) {
            // Cancel closes the sheet with plain dismiss, while showDialog opens it with the
            // state-loss variant.
            dismiss();
        }
    }
}
