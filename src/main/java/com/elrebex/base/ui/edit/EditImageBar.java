/*
 * A horizontal bar of nine image-editing buttons and one close button. Each tap is turned into a
 * public int code and passed to onImageBarItemClick. The close button hides the bar and then calls
 * onImageEditBarClosed. At construction, the spacing between buttons is worked out from the screen
 * width. setFunctionViewVisibility takes the same codes to show or hide one button at a time.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

public class EditImageBar extends LinearLayout implements View.OnClickListener
{
    /** 替换按钮 */
    public static final int EDIT_IMAGE_REPLACE = 0;
    /** 抠图按钮 */
    public static final int EDIT_IMAGE_MATTING = 1;
    /** 修复按钮 */
    public static final int EDIT_IMAGE_REPAIR = 2;
    /** 裁剪按钮 */
    public static final int EDIT_IMAGE_CROP = 3;
    /** 阴影按钮 */
    public static final int EDIT_IMAGE_SHADOW = 4;
    /** 反转按钮 */
    public static final int EDIT_IMAGE_INVERTED = 5;
    /** 描边按钮 */
    public static final int EDIT_IMAGE_STROKE = 6;
    /** 透明度按钮 */
    public static final int EDIT_IMAGE_TRANSPARENCY = 7;
    /** 颜色调节按钮 */
    public static final int EDIT_IMAGE_COLOR_TUNING = 8;

    private Activity mActivity = null;
    private TextView mReplaceTxtView = null;
    private TextView mMattingTxtView = null;
    private TextView mRepairTxtView = null;
    private TextView mCropTxtView = null;
    private TextView mShadowTxtView = null;
    private TextView mInvertedTxtView = null;
    private TextView mStrokeTxtView = null;
    private TextView mTransparencyTxtView = null;
    private TextView mColorTuningTxtView = null;
    /**
     * Receives every button tap. While it is null, taps do nothing except close, which still hides
     * the bar.
     */
    private OnImageEditListener mListener = null;

    /**
     * onClick is the only caller of these callbacks; itemType is one of the EDIT_IMAGE_ codes.
     */
    public interface OnImageEditListener
    {
        /**
         * 关闭编辑条
         */
        void onImageEditBarClosed();

        /**
         * 图片条目点击
         *
         * @param itemType 条目类型
         */
        void onImageBarItemClick(int itemType);
    }

    public EditImageBar(Context context)
    {
        this(context, null);
    }

    public EditImageBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public EditImageBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Inflates the layout into this bar, so each findViewById below searches the inflated
        // children.
        View.inflate(context, R.layout.view_image_bar_edit, this);
        mReplaceTxtView = findViewById(R.id.txt_image_edit_replace);
        mMattingTxtView = findViewById(R.id.txt_image_edit_matting);
        mRepairTxtView = findViewById(R.id.txt_image_edit_repair);
        mCropTxtView = findViewById(R.id.txt_image_edit_crop);
        mShadowTxtView = findViewById(R.id.txt_image_edit_shadow);
        mInvertedTxtView = findViewById(R.id.txt_image_edit_inverted);
        mStrokeTxtView = findViewById(R.id.txt_image_edit_stroke);
        mTransparencyTxtView = findViewById(R.id.txt_image_edit_trans);
        mColorTuningTxtView = findViewById(R.id.txt_image_edit_tuning);

        mReplaceTxtView.setOnClickListener(this);
        mMattingTxtView.setOnClickListener(this);
        mRepairTxtView.setOnClickListener(this);
        mCropTxtView.setOnClickListener(this);
        mShadowTxtView.setOnClickListener(this);
        mInvertedTxtView.setOnClickListener(this);
        mStrokeTxtView.setOnClickListener(this);
        mTransparencyTxtView.setOnClickListener(this);
        mColorTuningTxtView.setOnClickListener(this);
        findViewById(R.id.imgv_image_edit_close).setOnClickListener(this);

        // 根据屏幕宽度调整图标间隔
        int screenWidthPx = ScreenUtil.getScreenWidthPx(BaseApplication.getDefaultApplication());
        // The buttons are treated as taking up 280 dp together; a quarter of the leftover width
        // becomes the gap before each following button. The width comes from the application
        // context, not the constructor's context.
        int itemWidth = ScreenUtil.dp2px(280);
        // For example, on a 1080 px screen where 280 dp is 840 px, the gap is (1080 − 840) / 4.0 =
        // 60 px. On a screen narrower than 280 dp the gap goes negative and pulls the buttons
        // together.
        int itemMargin = (int) ((screenWidthPx - itemWidth) / 4.0);
        // This fixed inset goes before the replace button and after the transparency button.
        int edge = ScreenUtil.dp2px(17);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mReplaceTxtView.getLayoutParams();
        layoutParams.setMarginStart(edge);
        mReplaceTxtView.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) mMattingTxtView.getLayoutParams();
        layoutParams.setMarginStart(itemMargin);
        mMattingTxtView.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) mRepairTxtView.getLayoutParams();
        layoutParams.setMarginStart(itemMargin);
        mRepairTxtView.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) mCropTxtView.getLayoutParams();
        layoutParams.setMarginStart(itemMargin);
        mCropTxtView.setLayoutParams(layoutParams);

        // The colour-tuning button gets the same gap as the middle buttons, even though its code
        // is the highest.
        layoutParams = (LinearLayout.LayoutParams) mColorTuningTxtView.getLayoutParams();
        layoutParams.setMarginStart(itemMargin);
        mColorTuningTxtView.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) mShadowTxtView.getLayoutParams();
        layoutParams.setMarginStart(itemMargin);
        mShadowTxtView.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) mInvertedTxtView.getLayoutParams();
        layoutParams.setMarginStart(itemMargin);
        mInvertedTxtView.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) mStrokeTxtView.getLayoutParams();
        layoutParams.setMarginStart(itemMargin);
        mStrokeTxtView.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) mTransparencyTxtView.getLayoutParams();
        layoutParams.setMarginStart(itemMargin);
        // Only the transparency button gets an end margin, which closes off the row with the same
        // 17 dp inset.
        layoutParams.setMarginEnd(edge);
        mTransparencyTxtView.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Each view id is mapped to its code. When no listener is set, a tap on one of these
        // buttons has no effect.
        if (R.id.txt_image_edit_replace == id)
        {
            if (mListener != null)
            {
                mListener.onImageBarItemClick(EDIT_IMAGE_REPLACE);
            }
        }
        else if (R.id.txt_image_edit_matting == id)
        {
            if (mListener != null)
            {
                mListener.onImageBarItemClick(EDIT_IMAGE_MATTING);
            }
        }
        else if (R.id.txt_image_edit_repair == id)
        {
            if (mListener != null)
            {
                mListener.onImageBarItemClick(EDIT_IMAGE_REPAIR);
            }
        }
        else if (R.id.txt_image_edit_crop == id)
        {
            if (mListener != null)
            {
                mListener.onImageBarItemClick(EDIT_IMAGE_CROP);
            }
        }
        else if(R.id.txt_image_edit_tuning == id)
        {
            if(mListener != null)
            {
                mListener.onImageBarItemClick(EDIT_IMAGE_COLOR_TUNING);
            }
        }
        else if (R.id.txt_image_edit_shadow == id)
        {
            if (mListener != null)
            {
                mListener.onImageBarItemClick(EDIT_IMAGE_SHADOW);
            }
        }
        else if (R.id.txt_image_edit_inverted == id)
        {
            if (mListener != null)
            {
                mListener.onImageBarItemClick(EDIT_IMAGE_INVERTED);
            }
        }
        else if (R.id.txt_image_edit_stroke == id)
        {
            if (mListener != null)
            {
                mListener.onImageBarItemClick(EDIT_IMAGE_STROKE);
            }
        }
        else if (R.id.txt_image_edit_trans == id)
        {
            if (mListener != null)
            {
                mListener.onImageBarItemClick(EDIT_IMAGE_TRANSPARENCY);
            }
        }
        else if (R.id.imgv_image_edit_close == id)
        {
            // 隐藏自身并通知监听者
            setVisibility(GONE);
            // The bar is hidden before the listener runs, so the listener sees it already GONE,
            // and it is hidden even when no listener is set.
            if (mListener != null)
            {
                mListener.onImageEditBarClosed();
            }
        }
    }

    /**
     * 根据传入按钮类型控制相应按钮的显示和隐藏
     *
     * @param functionType 按钮类型
     * @param visible      显示或隐藏
     */
    public void setFunctionViewVisibility(int functionType, boolean visible)
    {
        // Codes outside 0–8 match no case and change nothing. GONE frees the button's space so the
        // others close up, but the gaps set in the constructor are not recalculated.
        switch (functionType)
        {
            case EDIT_IMAGE_REPLACE:
                if (mReplaceTxtView != null)
                {
                    mReplaceTxtView.setVisibility(visible ? VISIBLE : GONE);
                }
                break;
            case EDIT_IMAGE_MATTING:
                if (mMattingTxtView != null)
                {
                    mMattingTxtView.setVisibility(visible ? VISIBLE : GONE);
                }
                break;
            case EDIT_IMAGE_REPAIR:
                if (mRepairTxtView != null)
                {
                    mRepairTxtView.setVisibility(visible ? VISIBLE : GONE);
                }
                break;
            case EDIT_IMAGE_CROP:
                if (mCropTxtView != null)
                {
                    mCropTxtView.setVisibility(visible ? VISIBLE : GONE);
                }
                break;
            case EDIT_IMAGE_COLOR_TUNING:
                if(mColorTuningTxtView != null)
                {
                    mColorTuningTxtView.setVisibility(visible ? VISIBLE: GONE);
                }
                break;
            case EDIT_IMAGE_SHADOW:
                if (mShadowTxtView != null)
                {
                    mShadowTxtView.setVisibility(visible ? VISIBLE : GONE);
                }
                break;
            case EDIT_IMAGE_INVERTED:
                if (mInvertedTxtView != null)
                {
                    mInvertedTxtView.setVisibility(visible ? VISIBLE : GONE);
                }
                break;
            case EDIT_IMAGE_STROKE:
                if (mStrokeTxtView != null)
                {
                    mStrokeTxtView.setVisibility(visible ? VISIBLE : GONE);
                }
                break;
            case EDIT_IMAGE_TRANSPARENCY:
                if (mTransparencyTxtView != null)
                {
                    mTransparencyTxtView.setVisibility(visible ? VISIBLE : GONE);
                }
                break;
        }
    }

    public void setOnImageEditListener(OnImageEditListener listener)
    {
        // Replaces any earlier listener; null stops all tap callbacks.
        mListener = listener;
    }

    public void setParentActivity(Activity activity)
    {
        // Only stores the activity reference.
        mActivity = activity;
    }
}
