/*
 * A centred dialog asks the user to accept the privacy policy and user agreement. Its body mixes
 * plain strings with two underlined links that open WebViewActivity with the matching title and
 * URL. Agreeing writes false under the "PREF_NEED_USER_AGREEMENT_POPUPWINDOW" preference key and
 * sets the agree flag. Cancelling clears the flag. Either button then dismisses, and getAgreeFlag
 * reports which one closed the dialog.
 */
package com.elrebex.base.ui.popupWindow;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elrebex.base.R;
import com.elrebex.base.activity.WebViewActivity;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.UrlUtil;

public class UserAgreementPopupWindow extends Dialog implements View.OnClickListener {

    private View mContentView;
    private TextView mTitleTxtView;
    private TextView mTxtView;

    private boolean mAgreeFlag;

    /**
     * Builds the views before configuring the window; the configuration also resets the flag to
     * false.
     */
    public UserAgreementPopupWindow(Context context) {
        super(context);
        initView();
        initConfig();
    }

    private void initConfig() {
        mAgreeFlag = false;
        Window window = getWindow();
        // With no window, sizing is skipped and only the flag reset applies.
        if (window == null) {
            return;
        }
        // A fully transparent window background, so only the inflated layout is drawn.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Fixed 317 dp width, centred; the height is left to the window's own attributes.
        layoutParams.width = ScreenUtil.dp2px(317);

        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }

    private void initView() {
        mContentView = LayoutInflater.from(getContext()).inflate(R.layout.window_user_agreement, null);
        setContentView(mContentView);

        mTitleTxtView = mContentView.findViewById(R.id.txt_user_agreement_title);
        mTxtView = mContentView.findViewById(R.id.txt_user_agreement_content);
        mContentView.findViewById(R.id.btn_user_agreement_ok).setOnClickListener(this);
        mContentView.findViewById(R.id.txt_user_agreement_cancel).setOnClickListener(this);

        SpannableString privacyString = new SpannableString(getContext().getString(R.string.privacy_policy));
        ClickableSpan privacyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                WebViewActivity.launchActivity(getContext(), getContext().getString(R.string.privacy_policy), UrlUtil.getPrivacyPolicyUrl());
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);

                ds.setColor(ConvertUtil.convertColorToInt("#74b5fe"));
                ds.setUnderlineText(true);

            }
        };
        // The span covers the whole string, so all of the link text is clickable.
        privacyString.setSpan(privacyClickableSpan, 0, privacyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString agreementString = new SpannableString(getContext().getString(R.string.user_agreement));
        ClickableSpan agreementClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                WebViewActivity.launchActivity(getContext(), getContext().getString(R.string.user_agreement), UrlUtil.getUserAgreeUrl());
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);

                ds.setColor(ConvertUtil.convertColorToInt("#74b5fe"));
                ds.setUnderlineText(true);

            }
        };
        agreementString.setSpan(agreementClickableSpan, 0, agreementString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTitleTxtView.setText(getContext().getString(R.string.welcome_use) + " " + getContext().getString(R.string.app_name));
        // Clears the text, then appends in reading order: desc1, privacy link, desc2, agreement
        // link, desc3.
        mTxtView.setText("");
        mTxtView.append(getContext().getString(R.string.agreement_desc1));
        mTxtView.append(privacyString);
        mTxtView.append(getContext().getString(R.string.agreement_desc2));
        mTxtView.append(agreementString);
        mTxtView.append(getContext().getString(R.string.agreement_desc3));
        // Without LinkMovementMethod, taps on a ClickableSpan do not reach onClick.
        mTxtView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns the inflated layout root, not the dialog's window decor.
     */
    public View getContentView() {
        return mContentView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btn_user_agreement_ok == id) {
            // Stores the acceptance before dismissing, so anything reacting to the dismissal
            // already sees it.
            PreferenceUtil.putBoolean("PREF_NEED_USER_AGREEMENT_POPUPWINDOW", false);
            mAgreeFlag = true;
            dismiss();
        } else if (R.id.txt_user_agreement_cancel == id) {
            mAgreeFlag = false;
            dismiss();
        }
    }

    /**
     * False until the OK button is pressed; it is reset by cancel.
     */
    public boolean getAgreeFlag() {
        return mAgreeFlag;
    }
}
