/*
 * Shows a help screen whose rows copy the user ID, WeChat and QQ group text to the clipboard, open
 * the feedback screen, or start a feedback email. onCreate binds the views, sends every clickable
 * row to the single onClick, and sets visibility from the login state and the overseas flag.
 * onClick reads text views that onCreate fills, so it depends on onCreate having run first. The
 * overseas flag picks between the contact-us row with its divider and the content block.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.util.AppUtil;
import com.elrebex.base.util.ClipBoardUtils;
import com.elrebex.base.util.ToastUtil;

public class HelpActivity extends BaseFragmentActivity implements View.OnClickListener
{
    /**
     * Set in onCreate only when a user is logged in, otherwise it stays null.
     */
    private String mUserId;

    private LinearLayout mUserLayout;

    private LinearLayout mContactUsLayout;

    private View mLineView;
    private LinearLayout mContentLayout;

    private TextView mUserIdTxtView;
    private TextView mWechatKefuTxtView;
    private TextView mQQGroupTxtView;
    private TextView mEmailTxtView;

    public static void launchActivity(Context context) {
        Intent i = new Intent(context, HelpActivity.class);
        context.startActivity(i);
    }

    @Override
    public void onClick(View v) {
        // One listener serves every row, so the branch is chosen by view id; an id not listed here
        // does nothing.
        int id = v.getId();
        if (R.id.llayout_userid == id) {
            ClipBoardUtils.copyToClipboard(HelpActivity.this, mUserId);
            ToastUtil.showShort(R.string.already_copyed_to_clipboard);
        } else if (R.id.llayout_feedback == id) {
            FeedbackActivity.launchActivity(HelpActivity.this);
        } else if (R.id.llayout_wechat == id) {
            // Copies whatever the view shows at click time, which is the text set at the end of
            // onCreate.
            ClipBoardUtils.copyToClipboard(HelpActivity.this, mWechatKefuTxtView.getText().toString());
            ToastUtil.showShort(R.string.already_copyed_to_clipboard);
        } else if (R.id.llayout_qq_group == id) {
            ClipBoardUtils.copyToClipboard(HelpActivity.this, mQQGroupTxtView.getText().toString());
            ToastUtil.showShort(R.string.already_copyed_to_clipboard);
        } else if (R.id.llayout_contact_us == id) {
            AppUtil.sendFeedbackEmail(HelpActivity.this);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        mUserLayout = findViewById(R.id.llayout_user);
        mContactUsLayout = findViewById(R.id.llayout_contact_us);
        mContentLayout = findViewById(R.id.llayout_content);

        mUserIdTxtView = findViewById(R.id.txt_userid);
        mWechatKefuTxtView = findViewById(R.id.txt_wechat_kefu);
        mQQGroupTxtView = findViewById(R.id.txt_qq_group);
        mEmailTxtView = findViewById(R.id.txt_contact_email);

        mLineView = findViewById(R.id.view_line);

        // Listeners are attached before visibility is decided, so rows hidden below keep their
        // listeners.
        findViewById(R.id.llayout_userid).setOnClickListener(this);
        findViewById(R.id.llayout_feedback).setOnClickListener(this);
        findViewById(R.id.llayout_wechat).setOnClickListener(this);
        findViewById(R.id.llayout_qq_group).setOnClickListener(this);
        mContactUsLayout.setOnClickListener(this);

        // 登录之后显示userid相关
        if (UserManager.getInstance().isUserLogin()) {
            if (BaseApplication.getDefaultApplication().isOverseasVersion()) {
                mUserId = String.valueOf(UserManager.getInstance().getUserId());
            }
            else {
                mUserId = String.valueOf(UserManager.getInstance().getUserId());
            }
            mUserLayout.setVisibility(View.VISIBLE);
            // userid_format takes one string argument; for user id 123 the resource text is shown
            // with 123 substituted.
            mUserIdTxtView.setText(String.format(getString(R.string.userid_format), mUserId));
        } else {
            mUserLayout.setVisibility(View.GONE);
        }

        // 海外版本
        if (BaseApplication.getDefaultApplication().isOverseasVersion()) {
            mLineView.setVisibility(View.VISIBLE);
            mContactUsLayout.setVisibility(View.VISIBLE);
            mContentLayout.setVisibility(View.GONE);
        } else {
            mLineView.setVisibility(View.GONE);
            mContactUsLayout.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.VISIBLE);
        }

        // 初始化信息
        mWechatKefuTxtView.setText("service_contact");
        mQQGroupTxtView.setText("100000001");
        mEmailTxtView.setText("support@app.example");
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }
}
