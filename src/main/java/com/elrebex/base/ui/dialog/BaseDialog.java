/*
 * Template DialogFragment for the app's dialogs: subclasses supply the layout, the style and an
 * initView hook, and may override width, height and gravity. onCreateView applies those values to
 * the dialog window and inflates the layout, then onViewCreated passes the view to initView.
 * showAllowingStateLoss replaces the normal show so a dialog can be added even after the host
 * saved its state. A dismiss listener is told each time the dialog closes.
 */
package com.elrebex.base.ui.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Field;

public abstract class BaseDialog extends DialogFragment {
    protected View mContentView = null;
    private OnDismissDialogListener mDismissListener;

    @LayoutRes
    public abstract int layoutResID();

    public abstract void initView(@NonNull View view, @Nullable Bundle savedInstanceState);

    @StyleRes
    public abstract int styleResID();

    public int getDialogWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public int getDialogHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public int getDialogGravity() {
        return Gravity.CENTER;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The window exists here because DialogFragment builds its Dialog before onCreateView.
        // Zero decor padding lets the content reach the window bounds set below.
        Window window = getDialog().getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = getDialogWidth();
        lp.height = getDialogHeight();
        lp.gravity = getDialogGravity();
        // styleResID is applied only as the window animation style.
        lp.windowAnimations = styleResID();
        window.setAttributes(lp);
        // A new ColorDrawable has color 0, fully transparent, so only the inflated layout draws
        // the dialog's background.
        window.setBackgroundDrawable(new ColorDrawable());

        // attachToRoot is false because DialogFragment adds the returned view itself.
        mContentView = inflater.inflate(layoutResID(), container, false);
        return mContentView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the base handling for every dismissal, including dismissAllowingStateLoss.
        if (null != mDismissListener) {
            mDismissListener.onDismissDialog(this);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        initView(view, savedInstanceState);
    }

    public void setOnDismissListener(OnDismissDialogListener listener) {
        mDismissListener = listener;
    }

    /**
     * 宿主Activity
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    // 弹出窗口不检查状态
    public void showAllowingStateLoss(@NonNull FragmentManager manager, @Nullable String tag) {
        // Sets the same private DialogFragment flags that show sets, so the fragment treats the
        // dialog as shown by itself and a later dismiss behaves as usual. If the fields cannot be
        // found, the error is printed and the dialog is still added.
        try {
            // mDismissed 设为false
            Field mDismissField = DialogFragment.class.getDeclaredField("mDismissed");
            mDismissField.setAccessible(true);
            mDismissField.set(this, false);
            // mShownByMe 设为true
            Field mShownByMeField = DialogFragment.class.getDeclaredField("mShownByMe");
            mShownByMeField.setAccessible(true);
            mShownByMeField.set(this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // commitAllowingStateLoss avoids the IllegalStateException that commit throws after the
        // host has saved its state. If that state is later restored, this dialog may not be
        // restored with it.
        ft.commitAllowingStateLoss();
    }

    public interface OnDismissDialogListener {
        void onDismissDialog(BaseDialog dialog);
    }
}
