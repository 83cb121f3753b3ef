/*
 * Shows a 294dp-wide card with an invite code, a receive button and a close icon. Tapping receive
 * sends the code to the server when a user is logged in, and opens the login screen otherwise. On
 * success it records a preference flag, clears the clipboard, refreshes user info and closes; on
 * failure it shows the server message and stays open. Touches outside the content bounds are
 * intercepted.
 */
package com.elrebex.base.ui.popupWindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elrebex.base.R;
import com.elrebex.base.activity.LoginActivity;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.util.ClipBoardUtils;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;

public class ReceiveVipPopupWindow extends BaseBottomPopupWindow implements View.OnClickListener, View.OnTouchListener {
    private String inviteCode;

    private ImageView ivDismiss;
    private Button btnReceive;
    private TextView tvInviteCode;

    public ReceiveVipPopupWindow(@NonNull Context context, String inviteCode) {
        super(context);
        this.inviteCode = inviteCode;

        // initView ran inside the super constructor before inviteCode was assigned, so the text is
        // set here, where both the view and the code exist.
        tvInviteCode.setText(inviteCode);
    }

    private void updateInviteCode() {
        Api.getInstance().updateInvite(inviteCode).subscribe(new ApiListener<BaseResponse>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onResponse(BaseResponse response) {
                // A null response is ignored silently: no toast is shown and the window stays
                // open.
                if (response == null) {
                    return;
                }

                if (response.isSucceed()) {
                    ToastUtil.showShort(R.string.receive_success);
                    PreferenceUtil.putInt("PREF_KEY_IS_RECEIVE_VIP", 1);
                    // The clipboard is cleared on both success and failure.
                    ClipBoardUtils.clearClipBoard(mContext);
                    UserManager.getInstance().updateUserInfo();
                    dismiss();
                } else {
                    ToastUtil.showShort(mContext.getString(R.string.receive_fail) + response.getMsg());
                    ClipBoardUtils.clearClipBoard(mContext);
                }
            }
        });
    }

    @Override
    protected void initView() {
        // 设置窗口可获得焦点
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        setWidth(ScreenUtil.dp2px(294));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        View contentView = LayoutInflater.from(mContext)
                .inflate(R.layout.dialog_receive_vip, null, false);
        setContentView(contentView);

        btnReceive = contentView.findViewById(R.id.btnReceive);
        tvInviteCode = contentView.findViewById(R.id.tvInviteCode);
        btnReceive.setOnClickListener(this);
        ivDismiss = contentView.findViewById(R.id.ivDismiss);
        ivDismiss.setOnClickListener(this);

        // Routes every touch through onTouch before the popup handles it.
        setTouchInterceptor(this);
    }

    @Override
    public void onClick(View v) {
        if (v == ivDismiss) {
            dismiss();
        } else if (v == btnReceive) {
            if (!UserManager.getInstance().isUserLogin()) {
                // The popup stays open while the login screen is shown, so the user can tap
                // receive again afterwards.
                LoginActivity.launchActivity(mContext);
            } else {
                updateInviteCode();
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        View contentView = getContentView();
        // Returning true for any point outside the content view's bounds consumes the event, so it
        // is not passed on to the popup's own touch handling, such as closing on an outside tap.
        // Touches inside return false and proceed normally.
        if (motionEvent.getX() < contentView.getX()
                || motionEvent.getX() > contentView.getX() + contentView.getWidth()
                || motionEvent.getY() < contentView.getY()
                || motionEvent.getY() > contentView.getY() + contentView.getHeight()) {
            return true;
        }
        return false;
    }
}
