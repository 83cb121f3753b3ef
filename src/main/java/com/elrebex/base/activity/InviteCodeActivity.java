/*
 * Shows the signed-in user's own invite code and lets them bind a friend's code. On open it asks
 * the server for the bind status and loads the user's code from a per-user preference, falling
 * back to the server when nothing is cached. setInviteCode is the one place that updates the code
 * views and writes the cache, and it only caches non-empty codes. The invite button creates a code
 * when mInviteCode is empty, and otherwise copies the code and opens the share page. The bind
 * button checks the friend's code before sending it.
 */
package com.elrebex.base.activity;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.InviteCodeResult;
import com.elrebex.base.model.InviteStatusResult;
import com.elrebex.base.util.ClipBoardUtils;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.InviteCodeUtils;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.base.util.ToastUtil;
import com.elrebex.base.util.UrlUtil;

public class InviteCodeActivity extends BaseFragmentActivity implements View.OnClickListener {
    private TextView mInviteCodeTxtView;
    private TextView mInviteTxtView;
    private EditText mFriendInviteCodeEditText;

    /**
     * Holds the user's own code, which is empty until a code is loaded or created. onClick uses
     * its emptiness to choose between creating a code and sharing the existing one.
     */
    private String mInviteCode;
    private TextView mFriendInviteCodeTitleTxtView;
    private TextView mBindTxtView;
    private LinearLayout mInviteCodeLayout;
    private LinearLayout mFriendInviteCodeLayout;

    /**
     * An Application context has no task to start into, so Android needs FLAG_ACTIVITY_NEW_TASK
     * there; an Activity context keeps the default flags.
     */
    public static void launchActivity(Context context)
    {
        Intent intent = new Intent(context, InviteCodeActivity.class);
        if (context instanceof Application)
        {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getStateBarColor()
    {
        return ConvertUtil.convertColorToInt("#ffffff");
    }

    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_code);

        mInviteCodeLayout = (LinearLayout) findViewById(R.id.llayout_invite_code);
        mInviteCodeTxtView = (TextView) findViewById(R.id.tvInviteCode);
        mInviteTxtView = (TextView) findViewById(R.id.tvInvite);

        mFriendInviteCodeLayout = (LinearLayout) findViewById(R.id.llayout_friend_invite_code);
        mFriendInviteCodeTitleTxtView = (TextView) findViewById(R.id.txt_friend_invite_code_title);
        mFriendInviteCodeEditText = (EditText) findViewById(R.id.etFriendInviteCode);
        mBindTxtView = (TextView) findViewById(R.id.tvBind);

        mInviteTxtView.setOnClickListener(this);
        mBindTxtView.setOnClickListener(this);

        // The overseas build hides the user's own code block and the friend-code title, but the
        // requests below still run.
        if (BaseApplication.getDefaultApplication().isOverseasVersion())
        {
            mInviteCodeLayout.setVisibility(View.GONE);
            mFriendInviteCodeTitleTxtView.setVisibility(View.GONE);
        }

        // The bind status is fetched on every open and is never cached, unlike the code below.
        getInviteStatus();

        // The cache key ends with the user ID, so for user 42 the key is "PREF_KEY_INVITE_CODE42"
        // and codes from different accounts do not mix. An empty result sends the request to the
        // server.
        mInviteCode = PreferenceUtil.getString(String.format("PREF_KEY_INVITE_CODE%s", UserManager.getInstance().getUserId()), "");
        if(TextUtils.isEmpty(mInviteCode))
        {
            getInviteCode();
        }
        else
        {
            setInviteCode(mInviteCode);
        }
    }

    /**
     * An empty code shows the not-activated text and turns the button into "activate", and it is
     * not cached, so the next open asks the server again. A non-empty code is shown, turns the
     * button into "invite", and is saved under the per-user key.
     */
    private void setInviteCode(String code)
    {
        if(TextUtils.isEmpty(code))
        {
            mInviteCodeTxtView.setText(R.string.invite_code_not_activate);
            mInviteTxtView.setText(R.string.goto_activate);
        }
        else
        {
            mInviteCodeTxtView.setText(code);
            mInviteTxtView.setText(R.string.goto_invite);
            PreferenceUtil.putString(String.format("PREF_KEY_INVITE_CODE%s", UserManager.getInstance().getUserId()), code);
        }
    }

    /**
     * 创建邀请码
     */
    private void createInviteCode()
    {
        // Reached only from the invite button while mInviteCode is empty. On success the new code
        // is stored and shown, and the share page opens at once. On failure the server message is
        // toasted and the view falls back to the not-activated state.
        Api.getInstance().createInviteCode().subscribe(new ApiListener<BaseResponse<InviteCodeResult>>()
        {
            @Override
            public void onError(Throwable ex)
            {
                super.onError(ex);
            }

            @Override
            public void onResponse(BaseResponse<InviteCodeResult> response)
            {
                // A null response is ignored. Errors go to the ApiListener default in onError.
                if(response == null)
                {
                    return;
                }

                if(response.isSucceed())
                {
                    InviteCodeResult result = response.getResult();
                    mInviteCode = result.getInviteCode();
                    setInviteCode(mInviteCode);
                    WebViewActivity.launchActivity(InviteCodeActivity.this, getString(R.string.invite_code), UrlUtil.getShareToGetViPUrl());
                }
                else
                {
                    ToastUtil.showShort(getString(R.string.create_invite_code_fail) + response.getMsg());
                    setInviteCode("");
                }
            }
        });
    }

    /**
     * 获取邀请码
     */
    private void getInviteCode()
    {
        // Runs only when the per-user cache is empty. A successful reply goes through
        // setInviteCode, which writes the cache.
        Api.getInstance().getInviteCode().subscribe(new ApiListener<BaseResponse<InviteCodeResult>>()
        {
            @Override
            public void onError(Throwable ex)
            {
                super.onError(ex);
            }

            @Override
            public void onResponse(BaseResponse<InviteCodeResult> response)
            {
                if(response == null)
                {
                    return;
                }

                if(response.isSucceed())
                {
                    mInviteCode = response.getResult().getInviteCode();
                    setInviteCode(mInviteCode);
                }
                else
                {
                    ToastUtil.showShort(getString(R.string.get_invite_code_fail) + response.getMsg());
                    setInviteCode("");
                }
            }
        });
    }

    /**
     * 获取邀请状态
     */
    private void getInviteStatus()
    {
        Api.getInstance().getInviteStatus().subscribe(new ApiListener<BaseResponse<InviteStatusResult>>()
        {
            @Override
            public void onError(Throwable ex)
            {
                super.onError(ex);
            }

            @Override
            public void onResponse(BaseResponse<InviteStatusResult> response)
            {
                if(response == null)
                {
                    return;
                }

                if(response.isSucceed())
                {
                    InviteStatusResult result = response.getResult();
                    // Status 1 means a friend's code is already bound. Any other value, or a null
                    // result, leaves the bind button and the input field usable.
                    if(result != null && result.getInviteStatus() == 1)
                    {
                        mBindTxtView.setText(R.string.bound);
                        mBindTxtView.setBackground(null);
                        mBindTxtView.setTextColor(Color.parseColor("#ff999999"));
                        // Disabling the button as well as restyling it stops onClick from sending
                        // a second bind.
                        mBindTxtView.setEnabled(false);

                        mFriendInviteCodeEditText.setEnabled(false);
                        // TextView applies its InputFilters to setText as well, so the filter list
                        // is replaced with a 100-character limit before the bound message is
                        // written into the disabled field.
                        mFriendInviteCodeEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                        mFriendInviteCodeEditText.setText(R.string.friend_invite_code_bound);
                    }
                }
            }
        });
    }

    /**
     * 绑定好友邀请码
     */
    private void updateInviteCode(String inviteCode)
    {
        // Sends the already checked code. On success it clears the clipboard through
        // ClipBoardUtils. The bound state is not redrawn here; it shows only when getInviteStatus
        // runs again.
        Api.getInstance().updateInvite(inviteCode).subscribe(new ApiListener<BaseResponse>() {

            @Override
            public void onError(Throwable ex) {
                super.onError(ex);
            }

            @Override
            public void onResponse(BaseResponse response) {
                if (response == null) {
                    return;
                }

                if (response.isSucceed()) {
                    ToastUtil.showShort(R.string.receive_success);
                    ClipBoardUtils.clearClipBoard(InviteCodeActivity.this);
                } else {
                    ToastUtil.showShort(getString(R.string.receive_fail) + response.getMsg());
                }
            }
        });
    }

    private void copyToClipBoard(String text)
    {
        // Empty text is a no-op, so no empty clip and no "copied" toast are produced.
        if(!TextUtils.isEmpty(text))
        {
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("Label", text);
            cmb.setPrimaryClip(clipData);
            ToastUtil.showShort(R.string.copy_success);
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if(R.id.tvInvite == id)
        {
            if(TextUtils.isEmpty(mInviteCode))
            {
                createInviteCode();
            }
            else
            {
                // The code is copied before the share page opens, so it can be pasted there.
                copyToClipBoard(mInviteCode);
                WebViewActivity.launchActivity(this, getString(R.string.invite_code), UrlUtil.getShareToGetViPUrl());
            }
        }
        else if(R.id.tvBind == id)
        {
            // Bind path: the friend's code is read from the field and checked before it is sent.
            String code = mFriendInviteCodeEditText.getText().toString();
            if(TextUtils.isEmpty(code))
            {
                ToastUtil.showShort(R.string.please_input_invite_code);
                return;
            }

            // Codes shorter than 4 characters are rejected. Longer codes must also pass
            // InviteCodeUtils.isInviteCode. For example, "AB" is rejected, "ABCD" passes, and a
            // 10-character string passes only if isInviteCode accepts it.
            if((code.length() > 4 && !InviteCodeUtils.isInviteCode(code)) || code.length() < 4)
            {
                ToastUtil.showShort(R.string.please_input_invite_code);
                return;
            }

            // A code of exactly 4 characters is sent as typed. A longer one is sent through
            // InviteCodeUtils.decodeInviteCode first.
            if(code.length() == 4)
            {
                updateInviteCode(code);
            }
            else
            {
                updateInviteCode(InviteCodeUtils.decodeInviteCode(code));
            }
        }
    }
}
