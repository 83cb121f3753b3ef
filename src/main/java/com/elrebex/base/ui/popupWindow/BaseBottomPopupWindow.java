/*
 * Popup base that anchors at the bottom or center of a parent view. Subclasses build their content
 * in initView, which the constructor calls before applying the slide animation and making the
 * content clickable. The show and showCenter methods dim the host Activity window, and dismiss
 * undoes that dimming once any dimmed show has happened.
 */
package com.elrebex.base.ui.popupWindow;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.elrebex.base.R;

public abstract class BaseBottomPopupWindow extends PopupWindow {
    protected Context mContext;

    private boolean hasChangeAlpha = false;
    //背景透明度
    private float bgAlpha = 0.6f;

    public BaseBottomPopupWindow(Context context) {
        super(context);
        mContext = context;
        // Runs before any subclass constructor body, so subclass fields are still unset here.
        // initView must call setContentView, or the getContentView call below fails.
        initView();

        if (showAnimation()) {
            this.setAnimationStyle(R.style.BottomDialogTheme);
        }
        //mask window touch event
        this.getContentView().setClickable(true);
    }

    protected abstract void initView();

    protected boolean showAnimation() {
        return true;
    }

    public void show(View parent) {
        try {
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            dimWindow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showCenter(View parent) {
        try {
            showAtLocation(parent, Gravity.CENTER, 0, 0);
            dimWindow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Centers the popup without calling dimWindow, so the host window keeps its brightness.
     */
    public void showNotAnimation(View parent){
        try {
            showAtLocation(parent, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        // hasChangeAlpha is never reset, so after the first dimmed show every later dismiss
        // restores full alpha.
        if(hasChangeAlpha){
            restoreWindow();
        }
        super.dismiss();
    }

    public void setBgAlpha(float bgAlpha) {
        this.bgAlpha = bgAlpha;
    }

    protected void dimWindow(){
        hasChangeAlpha = true;
        setWindowAlpha(bgAlpha);
    }

    protected void restoreWindow(){
        setWindowAlpha(1f);
    }

    protected void setWindowAlpha(float alpha) {
        // Only an Activity context has a window to change; with any other context the screen stays
        // undimmed. Alpha and dimAmount get the same value, e.g. 0.6 for both with the default
        // bgAlpha.
        if (mContext instanceof Activity) {
            WindowManager.LayoutParams lp = ((Activity) mContext).getWindow().getAttributes();
            lp.alpha = alpha;
            lp.dimAmount = alpha;
            ((Activity) mContext).getWindow().setAttributes(lp);
            ((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
