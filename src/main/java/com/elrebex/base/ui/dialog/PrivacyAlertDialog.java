/*
 * Shows a full-height bottom dialog asking the user to accept the terms. Its description contains
 * tappable user agreement and privacy policy titles that open each document in WebViewActivity.
 * Tapping the mask or the close icon only dismisses the dialog. Tapping agree dismisses it and
 * then calls the listener, which is the only way the caller learns of consent.
 */
package com.elrebex.base.ui.dialog;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;
import com.elrebex.base.activity.WebViewActivity;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.UrlUtil;

/**
 *提示隐私政策弹窗
 */
public class PrivacyAlertDialog extends BaseDialog implements View.OnClickListener {
    private TextView mPrivacyDescTxtView;
    /**
     * Optional. It stays null when showDialog is given no listener, and onClick checks for that.
     */
    private OnPrivacyAlertDialogListener mListener;

    public interface OnPrivacyAlertDialogListener {
        void onAgreePrivacyClick();
    }

    /**
     * Each title is wrapped whole in a ClickableSpan, colored #42A7F0 with no underline. The spans
     * are appended between plain strings so the text reads: intro, agreement, "and", policy, full
     * stop. The description TextView must already be found, which initView ensures by calling this
     * last.
     */
    private void initDescContent() {
        SpannableString spanObject = new SpannableString(getString(R.string.user_agreement));
        spanObject.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ConvertUtil.convertColorToInt("#42A7F0"));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                WebViewActivity.launchActivity(getContext(), getString(R.string.user_agreement), UrlUtil.getUserAgreeUrl());
            }
        }, 0, spanObject.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString spanWhat = new SpannableString(getString(R.string.privacy_policy));
        spanWhat.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ConvertUtil.convertColorToInt("#42A7F0"));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                WebViewActivity.launchActivity(getContext(), getString(R.string.privacy_policy), UrlUtil.getPrivacyPolicyUrl());
            }
        }, 0, spanWhat.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mPrivacyDescTxtView.setText(getString(R.string.agreement_new_desc1));
        mPrivacyDescTxtView.append(spanObject);
        mPrivacyDescTxtView.append(getString(R.string.and));
        mPrivacyDescTxtView.append(spanWhat);
        mPrivacyDescTxtView.append("。");
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpans,
        // and the links would not open.
        mPrivacyDescTxtView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void showDialog(FragmentManager fragmentManager, OnPrivacyAlertDialogListener listener) {
        if (fragmentManager == null) {
            return;
        }

        PrivacyAlertDialog dialog = new PrivacyAlertDialog();
        dialog.setOnPrivacyAlertDialogListener(listener);
        dialog.showAllowingStateLoss(fragmentManager, "");
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mPrivacyDescTxtView = view.findViewById(R.id.txt_privacy_desc);

        // The mask and the close icon share one dismiss path; only the agree button reports back.
        view.findViewById(R.id.llayout_mask).setOnClickListener(this);
        view.findViewById(R.id.imgv_close).setOnClickListener(this);
        view.findViewById(R.id.txt_agree_and_use).setOnClickListener(this);

        initDescContent();
    }

    @Override
    public int layoutResID() {
        return R.layout.dialog_privacy_alert;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (R.id.llayout_mask == id || R.id.imgv_close == id) {
            dismissAllowingStateLoss();
        } else if (R.id.txt_agree_and_use == id) {
            // Dismissal is requested first, then the listener is told. With a null listener, agree
            // just closes the dialog.
            dismissAllowingStateLoss();

            if (mListener != null) {
                mListener.onAgreePrivacyClick();
            }
        }
    }

    public void setOnPrivacyAlertDialogListener(OnPrivacyAlertDialogListener listener) {
        mListener = listener;
    }

    @Override
    public int styleResID() {
        return R.style.DialogTheme;
    }

    @Override
    public int getDialogGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public int getDialogHeight() {
        // MATCH_PARENT height together with bottom gravity makes the window cover the whole screen
        // height.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
