/*
 * Shows a bottom popup for rotating an image and choosing an aspect ratio, and forwards each
 * action to one listener. Clicks on the 90-degree button are passed on as
 * onRotate90ChangedForClick, and degrees from RotateDegreeView drags are passed on as
 * onRotateChangedForTouch; the window keeps no rotation state itself. Ratio labels are handled by
 * onRatioClick, which keeps mRatioType and the selected label in step and notifies only when the
 * type actually changes. The free-bound ratio is selected at construction.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrebex.base.R;
import com.elrebex.base.ui.RotateDegreeView;
import com.elrebex.base.util.ScreenUtil;

/**
 * 旋转功能框
 */
public class EditRotateAndRatioWindow extends PopupWindow implements View.OnClickListener, RotateDegreeView.OnModifyDegreeListener {
    /**
     * These are the values passed to onRatioTypeChanged. RATIO_TYPE_ORIGIN has no label in this
     * window and is reached only through an unrecognised view id in onRatioClick.
     */
    public final static int RATIO_TYPE_ORIGIN = 0;
    public final static int RATIO_TYPE_BOUNDFREE = 1;
    public final static int RATIO_TYPE_1x1 = 2;
    public final static int RATIO_TYPE_2X3 = 3;
    public final static int RATIO_TYPE_3X2 = 4;
    public final static int RATIO_TYPE_3X4 = 5;
    public final static int RATIO_TYPE_4X3 = 6;
    public final static int RATIO_TYPE_9X16 = 7;
    public final static int RATIO_TYPE_16X9 = 8;
    private Activity mActivity;


    private RotateDegreeView mRotateCustomView;
    private TextView mRatioBoundfreeTxtView;
    private TextView mRatio1x1TxtView;
    private TextView mRatio2x3TxtView;
    private TextView mRatio3x2TxtView;
    private TextView mRatio3x4TxtView;
    private TextView mRatio4x3TxtView;
    private TextView mRatio9x16TxtView;
    private TextView mRatio16x9TxtView;

    /**
     * Starts as RATIO_TYPE_BOUNDFREE, which matches the label selected at the end of the
     * constructor.
     */
    private int mRatioType = RATIO_TYPE_BOUNDFREE;
    private OnEditRotateAndRatioListener mListener = null;

    public EditRotateAndRatioWindow(Context context, Activity activity) {
        super(context);

        mActivity = activity;

        View rootView = View.inflate(context, R.layout.window_edit_rotate_and_ratio, null);
        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ScreenUtil.dp2px(202));
        // 设置透明背景
        setBackgroundDrawable(new ColorDrawable());
        setAnimationStyle(R.style.BottomDialogTheme);

        mRotateCustomView = rootView.findViewById(R.id.customv_rotate_degree);
        // 比例
        mRatioBoundfreeTxtView = rootView.findViewById(R.id.txt_ratio_boundfree);
        mRatio1x1TxtView = rootView.findViewById(R.id.txt_ratio_1x1);
        mRatio2x3TxtView = rootView.findViewById(R.id.txt_ratio_2x3);
        mRatio3x2TxtView = rootView.findViewById(R.id.txt_ratio_3x2);
        mRatio3x4TxtView = rootView.findViewById(R.id.txt_ratio_3x4);
        mRatio4x3TxtView = rootView.findViewById(R.id.txt_ratio_4x3);
        mRatio9x16TxtView = rootView.findViewById(R.id.txt_ratio_9x16);
        mRatio16x9TxtView = rootView.findViewById(R.id.txt_ratio_16x9);

        rootView.findViewById(R.id.imgv_confirm).setOnClickListener(this);
        rootView.findViewById(R.id.imgv_rotate_90).setOnClickListener(this);
        // 比例
        mRatioBoundfreeTxtView.setOnClickListener(this);
        mRatio1x1TxtView.setOnClickListener(this);
        mRatio2x3TxtView.setOnClickListener(this);
        mRatio3x2TxtView.setOnClickListener(this);
        mRatio3x4TxtView.setOnClickListener(this);
        mRatio4x3TxtView.setOnClickListener(this);
        mRatio9x16TxtView.setOnClickListener(this);
        mRatio16x9TxtView.setOnClickListener(this);

        // 旋转滑动自定义View回调
        mRotateCustomView.setListener(this);

        // 设置初始参数
        mRatioType = RATIO_TYPE_BOUNDFREE;
        // onRatioClick updates the labels only when the type changes, so the initial label must be
        // selected here to match mRatioType.
        mRatioBoundfreeTxtView.setSelected(true);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.imgv_confirm == id) {
            dismiss();
        } else if (R.id.imgv_rotate_90 == id) {// 旋转90度
            if (null != mListener) {
                mListener.onRotate90ChangedForClick();
            }
        } else {// 比例切换
            // Every view other than confirm and the 90-degree button lands here. In this window
            // those are the eight ratio labels.
            onRatioClick(view);
        }
    }

    @Override
    public void onModifyDegreeStart() {

    }

    /**
     * Only degree values are forwarded. The start and end of a drag are not reported to the
     * listener.
     */
    @Override
    public void onModifyRotateDegree(int degree) {
        if (null != mListener) {
            mListener.onRotateChangedForTouch(degree);
        }
    }

    @Override
    public void onModifyDegreeEnd() {

    }

    /**
     * Maps the clicked view's id to a RATIO_TYPE constant. An id that matches no label maps to
     * RATIO_TYPE_ORIGIN, which deselects every label. For example, with free-bound current,
     * tapping the 1x1 label sets type 2, selects only that label and calls onRatioTypeChanged(2).
     */
    public void onRatioClick(View view) {
        int id = view.getId();
        int newRatioType;
        if (R.id.txt_ratio_boundfree == id) {
            newRatioType = RATIO_TYPE_BOUNDFREE;
        } else if (R.id.txt_ratio_1x1 == id) {
            newRatioType = RATIO_TYPE_1x1;
        } else if (R.id.txt_ratio_2x3 == id) {
            newRatioType = RATIO_TYPE_2X3;
        } else if (R.id.txt_ratio_3x2 == id) {
            newRatioType = RATIO_TYPE_3X2;
        } else if (R.id.txt_ratio_3x4 == id) {
            newRatioType = RATIO_TYPE_3X4;
        } else if (R.id.txt_ratio_4x3 == id) {
            newRatioType = RATIO_TYPE_4X3;
        } else if (R.id.txt_ratio_9x16 == id) {
            newRatioType = RATIO_TYPE_9X16;
        } else if (R.id.txt_ratio_16x9 == id) {
            newRatioType = RATIO_TYPE_16X9;
        } else {
            newRatioType = RATIO_TYPE_ORIGIN;
        }

        // Tapping the ratio that is already selected changes nothing and sends no callback.
        if (mRatioType == newRatioType) {
            return;
        }

        mRatioType = newRatioType;

        // Each label's selected state is recomputed from mRatioType, so at most one label ends up
        // selected.
        mRatioBoundfreeTxtView.setSelected(RATIO_TYPE_BOUNDFREE == mRatioType);
        mRatio1x1TxtView.setSelected(RATIO_TYPE_1x1 == mRatioType);
        mRatio2x3TxtView.setSelected(RATIO_TYPE_2X3 == mRatioType);
        mRatio3x2TxtView.setSelected(RATIO_TYPE_3X2 == mRatioType);
        mRatio3x4TxtView.setSelected(RATIO_TYPE_3X4 == mRatioType);
        mRatio4x3TxtView.setSelected(RATIO_TYPE_4X3 == mRatioType);
        mRatio9x16TxtView.setSelected(RATIO_TYPE_9X16 == mRatioType);
        mRatio16x9TxtView.setSelected(RATIO_TYPE_16X9 == mRatioType);

        if (null != mListener) {
            mListener.onRatioTypeChanged(mRatioType);
        }
    }

    public void setOnEditRotateAndRatioListener(OnEditRotateAndRatioListener listener) {
        mListener = listener;
    }

    public interface OnEditRotateAndRatioListener {
        void onRotate90ChangedForClick();

        void onRotateChangedForTouch(int degree);

        void onRatioTypeChanged(int ratioType);
    }
}
