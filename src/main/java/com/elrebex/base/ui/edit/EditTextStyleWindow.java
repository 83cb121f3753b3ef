/*
 * Bottom popup panel for editing a text element's style: alignment, bold, vertical orientation,
 * colour, font size, typeface and bend angle. One content view holds four panels (overview, colour
 * grid, typeface list, bend controls), and setViewState shows one of them and resizes the popup to
 * fit. Callers push the current style in through the public setters, which update fields and
 * widgets and, except for setTextBendEnable, do not notify. User actions from clicks, seek bars,
 * the typeface list and the colour views update the same fields and then report each change
 * through OnEditTextStyleListener. Typeface previews are loaded as images, either straight from a
 * list entry's URL or after an API lookup by font name or numeric id.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.TypefaceDetail;
import com.elrebex.base.util.AppUtil;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.ScreenUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import rx.Observable;

public class EditTextStyleWindow extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, EditTypefaceListView.OnEditTypefaceListListener, EditColorSelectView.OnSelectColorListener {
    //默认最小字体为6pt
    private static final int TEXT_SIZE_MIN_VAL = 6;

    /**
     * Preview image used when no typeface can be looked up; the constructor replaces this value
     * and the font name according to AppUtil.isForeignLocale().
     */
    private String DEFAULT_TYPEFACE_URL = "https://assets-test.example/common/typefaceImage/c4e7d7ac54714f1482846ed2f2bc977f.png";
    private String DEFAULT_FONT_NAME = "SourceHanSerifSC-Regular";

    /**
     * Receives the style changes the user makes in this window; each call carries the new value
     * after the window's own field has been updated.
     */
    public interface OnEditTextStyleListener {
        void onEditTextColorChanged(String colorString);

        void onEditTextFontSizeChanged(float textSize);

        void onEditTextTypefaceChanged(String fontName, String typeffaceName);

        void onEditTextOrientationChanged(String typeface);

        void onEditTextAlignChanged(String align);

        void onEditTextBoldChanged(boolean bold);

        /**
         * From setTextBendEnable a false bendEnable always comes with angle 0; the bend slider
         * always reports true.
         */
        void onEditTextBendChanged(boolean bendEnable, int bendCentralAngle);
    }

    /**
     * Which of the four panels is showing; only setViewState changes the current state, and
     * onClick reads it to decide what the confirm button does.
     */
    private static int VIEW_STATE_OVERVIEW = 0;
    private static int VIEW_STATE_TEXT_COLOR = 1;
    private static int VIEW_STATE_TYPEFACE_LIST = 2;
    private static int VIEW_STATE_TEXT_BEND = 3;

    private Activity mActivity;
    private TextView mTitleTxtView;
    //概述界面
    private LinearLayout mOverviewLayout;
    private ImageView mAlignImgView;
    private ImageView mBoldImgView;
    private ImageView mVerticalImgView;
    private ImageView mBendImgView;
    private View mColorValueView;
    private ImageView mTypefacePreviewImgView;
    private SeekBar mSizeSeekbar;
    private TextView mSizeValueTxtView;
    //字体列表
    private EditTypefaceListView mTypefaceListView;
    //颜色选择界面
    private EditColorSelectView mColorSelectView;
    //弯曲布局界面
    private LinearLayout mEditBendLayout;
    private ImageView mBendEnableImgView;
    private SeekBar mBendAngleSeekbar;
    private TextView mBendAngleValueTxtView;
    /**
     * Disabled slider resting at the midpoint, shown instead of the real bend slider while bending
     * is off.
     */
    private SeekBar mBendAngleDisableSeekbar;

    //样式发生变化回调
    private OnEditTextStyleListener mListener = null;
    //颜色选择对话框
    private EditColorPickerWindow mColorPickerWindow;

    /**
     * Typeface file name; setTextTypeface and onEditTypefaceSelected compare against it, together
     * with mFontName, to skip repeated work.
     */
    private String mTypeface;
    private String mFontName;
    private String mOrientationType;
    /**
     * Holds "left", "center" or "right" as cycled by onClick.
     */
    private String mAlignType;
    private boolean mIsBold =false;
    /**
     * Colour as a string that Color.parseColor accepts; the constructor sets "#000000".
     */
    private String mColorString;
    private float mTextSize;
    private boolean mIsBendEnable = false;
    /**
     * Range is -360 to 360, because the bend slider runs 0..720 and is offset by 360.
     */
    private int mBendCentralAngle;//弧度中心角

    private int mCurrentViewState = VIEW_STATE_OVERVIEW;

    public EditTextStyleWindow(Context context, Activity activity) {
        super(context);

        this.mActivity = activity;

        // The popup fills the screen width and starts at the overview height of 257dp;
        // setViewState later changes the height through update.
        View contentView = View.inflate(context, R.layout.window_edit_text_style, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ScreenUtil.dp2px(257));
        setBackgroundDrawable(new ColorDrawable());
        setAnimationStyle(R.style.BottomDialogTheme);

        // The locale picks the fallback preview image and font name used when
        // requestAndSetTextTypeface has nothing to look up.
        if (AppUtil.isForeignLocale()) {
            DEFAULT_TYPEFACE_URL = "https://cdn-en.example/common/typefaceImage/505559462c8d40bb9cbc7b9f29d615ee.png";
            DEFAULT_FONT_NAME = "Roboto-Regular";
        } else {
            DEFAULT_TYPEFACE_URL = "https://cdn.example/common/typefaceImage/a8f68c1e269c4443a5a96bab980bdd40.png";
            DEFAULT_FONT_NAME = "SourceHanSerifSC-Regular";
        }

        mTitleTxtView = contentView.findViewById(R.id.txt_title);
        mOverviewLayout = contentView.findViewById(R.id.llayout_overview);
        mAlignImgView = contentView.findViewById(R.id.imgv_align);
        mBoldImgView = contentView.findViewById(R.id.imgv_bold);
        mVerticalImgView = contentView.findViewById(R.id.imgv_vertical);
        mBendImgView = contentView.findViewById(R.id.imgv_bend);
        mColorValueView = contentView.findViewById(R.id.view_color_value);
        mTypefacePreviewImgView = contentView.findViewById(R.id.imgv_typeface_preview);
        mSizeSeekbar = contentView.findViewById(R.id.sb_text_size);
        mSizeValueTxtView = contentView.findViewById(R.id.txt_text_size_value);
        mTypefaceListView = contentView.findViewById(R.id.customv_typeface_list);
        mColorSelectView = contentView.findViewById(R.id.customv_color_select);
        mEditBendLayout = contentView.findViewById(R.id.llayout_edit_bend);
        mBendEnableImgView = contentView.findViewById(R.id.imgv_enable_bend);
        mBendAngleSeekbar = contentView.findViewById(R.id.sb_bend_angle);
        mBendAngleValueTxtView = contentView.findViewById(R.id.txt_bend_angle_value);
        mBendAngleDisableSeekbar = contentView.findViewById(R.id.sb_bend_angle_disable);

        contentView.findViewById(R.id.imgv_confirm).setOnClickListener(this);
        contentView.findViewById(R.id.clayout_color).setOnClickListener(this);
        contentView.findViewById(R.id.llayout_typeface).setOnClickListener(this);
        mAlignImgView.setOnClickListener(this);
        mBoldImgView.setOnClickListener(this);
        mVerticalImgView.setOnClickListener(this);
        mBendImgView.setOnClickListener(this);
        mSizeSeekbar.setOnSeekBarChangeListener(this);
        mTypefaceListView.setOnEditTypefaceListListener(this);
        mColorSelectView.setOnSelectColorListener(this);
        mColorSelectView.setStates(1);
        mBendEnableImgView.setOnClickListener(this);
        mBendAngleSeekbar.setOnSeekBarChangeListener(this);

        // The size slider covers sizes 6 to 260. The bend slider covers angles -360 to 360, with
        // progress 360 meaning 0, which is where the disabled copy rests.
        mSizeSeekbar.setMax(254);
        mBendAngleSeekbar.setMax(720);
        mBendAngleDisableSeekbar.setMax(720);
        mBendAngleDisableSeekbar.setProgress(360);
        mBendAngleDisableSeekbar.setEnabled(false);

        // Defaults go through the public setters while mListener is still null, so nothing is
        // reported. Each setter returns early when the value matches its field:
        // setTextBendCentralAngle(0) does nothing here because the field already holds 0, while
        // setTextSize(6) moves the size slider to progress 0.
        setTextAlignType("left");
        setTextBold(false);
        setTextOrientation("horizontal");
        setTextColor("#000000");
        setTextSize(6);
        setTextBendEnable(false);
        setTextBendCentralAngle(0);
    }

    /**
     * Opens a full colour picker over the activity's decor view, seeded with the current colour.
     * Each live change is fed back through onSelectColor, so the swatch, the grid and the listener
     * update while the user drags; the confirm callback adds nothing. A new picker is built on
     * every call.
     */
    private void showColorPickerWindow() {
        mColorPickerWindow = new EditColorPickerWindow(mActivity, mActivity, ConvertUtil.convertColorToInt(mColorString));
        mColorPickerWindow.setWindowTitle(mActivity.getResources().getString(R.string.select_text_color));
        mColorPickerWindow.setOnColorChangeListener(new EditColorPickerWindow.OnColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                onSelectColor(color);
            }

            @Override
            public void onColorConfirm(int color) {
            }
        });
        // The picker is shown only when the activity still has a window with a decor view to
        // anchor to.
        if (mActivity.getWindow() != null && mActivity.getWindow().getDecorView() != null) {
            mColorPickerWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Loads the preview as a bitmap with Glide and shows it after passing it through
     * ImageUtil.setSolidColor with black. An empty URL is ignored and the current preview stays.
     */
    private void updateTypefacePreview(String typefaceUrl) {
        if (TextUtils.isEmpty(typefaceUrl)) {
            return;
        }

        Glide.with(mActivity)
                .asBitmap()
                .load(typefaceUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        if (resource != null && mTypefacePreviewImgView != null) {
                            mTypefacePreviewImgView.setImageBitmap(ImageUtil.setSolidColor(resource, Color.BLACK));
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }

    /**
     * Finds a preview image for a typeface. A non-empty fontName wins and is looked up by name;
     * otherwise typefaceName is parsed as a numeric id, so "1024" looks up id 1024 while "Arial"
     * fails to parse and falls back to the default image. With both names empty the default image
     * is shown at once. Errors go only to ApiListener and leave the preview as it was.
     */
    private void requestAndSetTextTypeface(String fontName, String typefaceName) {
        Observable<BaseResponse<TypefaceDetail>> observable = null;
        if (!TextUtils.isEmpty(fontName)) {
            observable = Api.getInstance().getTypefaceDetailByName(fontName);
        } else if (!TextUtils.isEmpty(typefaceName)) {
            try {
                long typefaceId = Long.parseLong(typefaceName);
                observable = Api.getInstance().getTypefaceDetailByID(typefaceId);
            } catch (Exception e) {
                //更新图片
                updateTypefacePreview(DEFAULT_TYPEFACE_URL);
            }
        } else {
            //更新图片
            updateTypefacePreview(DEFAULT_TYPEFACE_URL);
        }

        if (observable != null) {
            observable.subscribe(new ApiListener<BaseResponse<TypefaceDetail>>() {
                @Override
                public void onCompleted() {
                    super.onCompleted();
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                }

                @Override
                public void onResponse(BaseResponse<TypefaceDetail> response) {
                    // Only a succeeded response replaces the preview, using the returned imgUrl.
                    if (response != null && response.isSucceed()) {
                        TypefaceDetail typefaceDetail = response.getResult();
                        //更新图片
                        updateTypefacePreview(typefaceDetail.imgUrl);
                    }
                }
            });
        }
    }

    /**
     * Updates the field and its label but not the slider, so the slider's own callback can call it
     * without moving the slider again.
     */
    private void setBendCentralAngleImpl(int angle) {
        mBendCentralAngle = angle;
        mBendAngleValueTxtView.setText(String.valueOf(angle));
    }

    /**
     * Stores the size with a floor of 1 and shows it truncated to an int, so 12.7 displays as 12.
     * Like the bend variant, it leaves the slider alone.
     */
    private void setTextSizeImpl(float sizeVal) {
        mTextSize = sizeVal;
        if (mTextSize < 1) {
            mTextSize = 1;
        }
        mSizeValueTxtView.setText(String.valueOf((int) mTextSize));
    }

    /**
     * Shows one of the four panels and resizes the popup: 257dp for the overview and the typeface
     * list, 225dp scaled by Const.WIDTH_RATIO for colours, and 202dp for bend. update(-1, h) keeps
     * the current width. The enable-bend toggle is visible only in the bend panel. Asking for the
     * current state does nothing.
     */
    private void setViewState(int state) {
        if (state == mCurrentViewState) {
            return;
        }

        mCurrentViewState = state;
        if (VIEW_STATE_OVERVIEW == mCurrentViewState) {
            update(-1, ScreenUtil.dp2px(257));
            mTitleTxtView.setText(mActivity.getString(R.string.text_style));
            mOverviewLayout.setVisibility(View.VISIBLE);
            mColorSelectView.setVisibility(View.GONE);
            mTypefaceListView.setVisibility(View.GONE);
            mEditBendLayout.setVisibility(View.GONE);
            mBendEnableImgView.setVisibility(View.GONE);
        } else if (VIEW_STATE_TEXT_COLOR == mCurrentViewState) {
            update(-1, (int) (ScreenUtil.dp2px(225) * Const.WIDTH_RATIO));
            mTitleTxtView.setText(mActivity.getString(R.string.select_text_color));
            mOverviewLayout.setVisibility(View.GONE);
            mColorSelectView.setVisibility(View.VISIBLE);
            mTypefaceListView.setVisibility(View.GONE);
            mEditBendLayout.setVisibility(View.GONE);
            mBendEnableImgView.setVisibility(View.GONE);
        } else if (VIEW_STATE_TYPEFACE_LIST == mCurrentViewState) {
            update(-1, ScreenUtil.dp2px(257));
            mTitleTxtView.setText(mActivity.getString(R.string.text_typeface));
            mOverviewLayout.setVisibility(View.GONE);
            mColorSelectView.setVisibility(View.GONE);
            mTypefaceListView.setVisibility(View.VISIBLE);
            mEditBendLayout.setVisibility(View.GONE);
            mBendEnableImgView.setVisibility(View.GONE);
        } else if (VIEW_STATE_TEXT_BEND == mCurrentViewState) {
            update(-1, ScreenUtil.dp2px(202));
            mTitleTxtView.setText(mActivity.getString(R.string.text_bend));
            mOverviewLayout.setVisibility(View.GONE);
            mColorSelectView.setVisibility(View.GONE);
            mTypefaceListView.setVisibility(View.GONE);
            mEditBendLayout.setVisibility(View.VISIBLE);
            mBendEnableImgView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // From the overview the confirm button closes the window; from any other panel it returns
        // to the overview.
        if (R.id.imgv_confirm == id) {
            if (VIEW_STATE_OVERVIEW == mCurrentViewState) {
                dismiss();
            } else if (VIEW_STATE_TEXT_COLOR == mCurrentViewState || VIEW_STATE_TYPEFACE_LIST == mCurrentViewState
                || VIEW_STATE_TEXT_BEND == mCurrentViewState) {
                //返回概览界面
                setViewState(VIEW_STATE_OVERVIEW);
            }
        } else if (R.id.imgv_align == id) {
            // Alignment cycles left, center, right, left. Any other stored value stays as it is,
            // yet the listener is still called with it.
            if (TextUtils.equals("left", mAlignType)) {
                setTextAlignType("center");
            } else if (TextUtils.equals("center", mAlignType)) {
                setTextAlignType("right");
            } else if (TextUtils.equals("right", mAlignType)){
                setTextAlignType("left");
            }

            if (mListener != null){
                mListener.onEditTextAlignChanged(mAlignType);
            }
        }else if (R.id.imgv_bold == id) {
            // Bold toggles from the button's selected state, which setTextBold keeps in step with
            // mIsBold.
            setTextBold(!mBoldImgView.isSelected());

            if (mListener != null){
                mListener.onEditTextBoldChanged(mIsBold);
            }
        } else if (R.id.imgv_vertical == id) {
            // Orientation flips between horizontal and vertical; setTextOrientation also disables
            // the bend button while the text is vertical.
            if (TextUtils.equals("horizontal", mOrientationType)) {
                setTextOrientation("vertical");
            } else if (TextUtils.equals("vertical", mOrientationType)) {
                setTextOrientation("horizontal");
            }
            if (mListener != null){
                mListener.onEditTextOrientationChanged(mOrientationType);
            }
        }else if (R.id.imgv_bend == id) {
            setViewState(VIEW_STATE_TEXT_BEND);
        }else if (R.id.imgv_enable_bend == id) {
            // setTextBendEnable notifies the listener itself, so no call is made here.
            setTextBendEnable(!mIsBendEnable);
        } else if (R.id.clayout_color == id) {
            setViewState(VIEW_STATE_TEXT_COLOR);
        } else if (R.id.llayout_typeface == id) {
            //切换到字体列表
            setViewState(VIEW_STATE_TYPEFACE_LIST);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the size, because setTextSize stores the size before moving this
        // slider. For example, progress 10 gives size 16, which is reported only if it differs
        // from mTextSize.
        if (seekBar == mSizeSeekbar) {
            if (fromUser) {
                float sizeVal = progress + TEXT_SIZE_MIN_VAL;
                if (sizeVal != mTextSize) {
                    setTextSizeImpl(sizeVal);
                    if (mListener != null) {
                        mListener.onEditTextFontSizeChanged(mTextSize);
                    }
                }
            }
        }else if (seekBar == mBendAngleSeekbar) {
            // Progress 0..720 maps to angle -360..360, so 540 gives 180. There is no fromUser
            // check here; setTextBendCentralAngle stores the angle before moving the slider, so
            // this equality test keeps a programmatic move from being reported. A reported drag
            // always says bending is enabled.
            int bendVal = progress - 360;
            if (bendVal != mBendCentralAngle) {
                setBendCentralAngleImpl(bendVal);
                if (mListener != null) {
                    mListener.onEditTextBendChanged(true, mBendCentralAngle);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onEditTypefaceSelected(TypefaceDetail typefaceDetail) {
        if (typefaceDetail == null) {
            return;
        }

        String typefaceName = typefaceDetail.getTypefaceFileName();
        // Only a different typeface file name counts as a change. The entry's psdTypefaceName
        // becomes the font name, and both names go to the listener. The preview uses the entry's
        // own image URL, so no API lookup is made here.
        if (!TextUtils.equals(typefaceName, mTypeface)) {
            //更新图片
            updateTypefacePreview(typefaceDetail.imgUrl);

            String retFontName = typefaceDetail.psdTypefaceName;
            String retTypeface = typefaceName;
            mFontName = retFontName;
            mTypeface = retTypeface;
            if (mListener != null) {
                mListener.onEditTextTypefaceChanged(retFontName, retTypeface);
            }
        }
    }

    @Override
    public void onSelectColor(int color) {
        // 100 表示"更多颜色"，弹出取色器
        if (100 == color) {
            showColorPickerWindow();
        } else {
            // A colour equal to the current one is not reported again. The comparison is on the
            // parsed int, so "#000000" matches an int for opaque black. The int is converted back
            // to a string for storage, and the picker's live updates also arrive here.
            if (TextUtils.isEmpty(mColorString) || Color.parseColor(mColorString) != color) {
                setTextColor(ConvertUtil.convertColorToString(color, true));
                if (mListener != null){
                    mListener.onEditTextColorChanged(mColorString);
                }
            }
        }
    }

    /**
     * 设置文本样式改变的监听器
     *
     * @param listener
     */
    public void setOnEditTextStyleListener(OnEditTextStyleListener listener) {
        mListener = listener;
    }

    /**
     * 设置文本的对齐方式
     *
     * @param alignType
     */
    public void setTextAlignType(String alignType) {
        // An unknown value is stored but leaves the icon unchanged. This setter calls no listener;
        // onClick reports the change.
        if (TextUtils.equals(alignType, mAlignType)) {
            return;
        }

        mAlignType = alignType;
        if (TextUtils.equals("left", mAlignType)) {
            mAlignImgView.setImageResource(R.drawable.ic_text_align_left);
        } else if (TextUtils.equals("center", mAlignType)) {
            mAlignImgView.setImageResource(R.drawable.ic_text_align_center);
        } else if (TextUtils.equals("right", mAlignType)) {
            mAlignImgView.setImageResource(R.drawable.ic_text_align_right);
        }
    }

    /**
     * Stores the angle first and then moves the slider to angle + 360, so -90 gives progress 270.
     * Because the field already matches, the resulting onProgressChanged reports nothing.
     */
    public void setTextBendCentralAngle(int bendCentralAngle) {
        if (mBendCentralAngle == bendCentralAngle) {
            return;
        }

        setBendCentralAngleImpl(bendCentralAngle);
        mBendAngleSeekbar.setProgress(bendCentralAngle + 360);
    }

    /**
     * Unlike the other setters, this one has no equality check and always notifies the listener,
     * reporting angle 0 when bending is turned off. Turning it on with angle 0 first applies 180,
     * so the callback sends (true, 180). While bending is on the vertical button is disabled,
     * which mirrors setTextOrientation disabling the bend button for vertical text.
     */
    public void setTextBendEnable(boolean bendEnable) {
        mIsBendEnable = bendEnable;
        mBendImgView.setSelected(bendEnable);
        mBendEnableImgView.setSelected(bendEnable);
        mBendAngleSeekbar.setVisibility(bendEnable ? View.VISIBLE : View.GONE);
        mBendAngleDisableSeekbar.setVisibility(bendEnable ? View.GONE : View.VISIBLE);
        // When bending is off the label shows a grey 0 instead of the stored angle, which is kept
        // for when bending is turned back on.
        mBendAngleValueTxtView.setTextColor(Color.parseColor(bendEnable ? "#ff222222" : "#999999"));
        mBendAngleValueTxtView.setText(bendEnable ? String.valueOf(mBendCentralAngle) : "0");
        if (bendEnable && mBendCentralAngle == 0) {
            setTextBendCentralAngle(180);
        }

        mVerticalImgView.setEnabled(!bendEnable);
        if (mListener != null){
            mListener.onEditTextBendChanged(bendEnable, bendEnable ? mBendCentralAngle : 0);
        }
    }

    /**
     * 设置文本是否显示“弯曲”按钮
     */
    public void setTextBendVisibile(boolean visible) {
        mBendImgView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置文本是否加粗
     * @param isBold
     */
    public void setTextBold(boolean isBold) {
        // No listener call here; onClick reports bold changes after calling this.
        if (mIsBold == isBold) {
            return;
        }

        mIsBold = isBold;
        mBoldImgView.setSelected(isBold);
    }

    /**
     * 设置文本颜色
     *
     * @param colorString
     */
    public void setTextColor(String colorString) {
        // colorString must be something Color.parseColor accepts, such as "#RRGGBB" or
        // "#AARRGGBB", or parsing throws IllegalArgumentException. The method marks the colour in
        // the grid and draws the swatch as a rectangle with 16dp rounded corners.
        if (TextUtils.equals(colorString, mColorString)) {
            return;
        }

        mColorString = colorString;
        mColorSelectView.setColorSelected(Color.parseColor(mColorString));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.parseColor(mColorString));
        gradientDrawable.setCornerRadius(ScreenUtil.dp2px(16));
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        mColorValueView.setBackground(gradientDrawable);
    }

    /**
     * 设置文本排列方式
     *
     * @param orientationType
     */
    public void setTextOrientation(String orientationType) {
        if (TextUtils.equals(orientationType, mOrientationType)) {
            return;
        }

        mOrientationType = orientationType;
        // Only the exact strings "vertical" and "horizontal" change the bend button; any other
        // value leaves it as it was.
        mVerticalImgView.setSelected(TextUtils.equals("vertical", mOrientationType));
        if (TextUtils.equals("vertical", orientationType)) {
            mBendImgView.setEnabled(false);
        } else if (TextUtils.equals("horizontal", orientationType)){
            mBendImgView.setEnabled(true);
        }
    }

    /**
     * 设置文本是否显示“竖排”按钮
     */
    public void setTextOrientationVisibile(boolean visible) {
        mVerticalImgView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置文本大小,需要传最小字体6的大小
     *
     * @param sizeVal
     */
    public void setTextSize(float sizeVal) {
        // Stores the size, then sets the slider to size - 6, so 14 gives progress 8; any fraction
        // is dropped for the slider. onProgressChanged ignores this move because fromUser is
        // false.
        if (mTextSize == sizeVal) {
            return;
        }

        setTextSizeImpl(sizeVal);
        mSizeSeekbar.setProgress((int) (mTextSize - TEXT_SIZE_MIN_VAL));
    }

    /**
     * 设置文本字体
     *
     * @param fontName
     * @param typefaceName
     */
    public void setTextTypeface(String fontName, String typefaceName) {
        // Skips only when both names match. Otherwise it marks the entry in the typeface list and
        // looks up a preview; no listener is called because the caller supplied the value.
        if (TextUtils.equals(fontName, mFontName) && TextUtils.equals(typefaceName, mTypeface)) {
            return;
        }

        mFontName = fontName;
        mTypeface = typefaceName;
        mTypefaceListView.setSelectedTypefaceName(mTypeface);
        requestAndSetTextTypeface(mFontName, mTypeface);
    }
}
