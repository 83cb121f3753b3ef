/*
 * Shows a bottom popup panel for editing two groups of shadow settings: a flat shadow (width,
 * angle, transparency, blur) and a 3D projection (length, angle, transparency, blur). Only one
 * group is visible at a time, picked by the 3D flag. Within each group, tab-like text views pick
 * which single slider row is shown. The public setters and the slider callback both pass through
 * private update methods, which store the clamped value and refresh the numeric label. After each
 * user-visible change, a single listener receives the 3D flag, the width and length, and the
 * angle, transparency and blur of whichever group is active.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

/**
 * Acts as the click and slider listener for every control it inflates, so each callback tells its
 * source apart by view id or by comparing the SeekBar reference.
 */
public class EditShadowWindow extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private Activity mActivity;
    /**
     * Stays null until setOnEditShadowListener is called, and each notification checks for null
     * first, so changes made in the constructor are never reported.
     */
    private OnEditShadowListener mListener = null;

    private TextView mTitleTxtView;
    private ImageView mEnable3DImgView;
    private TextView m3DDescTxtView;

    private LinearLayout mShadowContentLayout;
    private LinearLayout mShadowWidthLayout;
    private SeekBar mShadowWidthSeekbar;
    private TextView mShadowWidthValueTxtView;
    private TextView mShadowWidthFuncTxtView;
    private LinearLayout mShadowAngleLayout;
    private SeekBar mShadowAngleSeekbar;
    private TextView mShadowAngleValueTxtView;
    private TextView mShadowAngleFuncTxtView;
    private LinearLayout mShadowTransparencyLayout;
    private SeekBar mShadowTransparencySeekbar;
    private TextView mShadowTransparencyValueTxtView;
    private TextView mShadowTransparencyFuncTxtView;
    private LinearLayout mShadowBlurLayout;
    private SeekBar mShadowBlurSeekbar;
    private TextView mShadowBlurValueTxtView;
    private TextView mShadowBlurFuncTxtView;
    private LinearLayout mProjectionContentLayout;
    private LinearLayout mProjectionLengthLayout;
    private SeekBar mProjectionLengthSeekbar;
    private TextView mProjectionLengthValueTxtView;
    private TextView mProjectionLengthFuncTxtView;
    private LinearLayout mProjectionAngleLayout;
    private SeekBar mProjectionAngleSeekbar;
    private TextView mProjectionAngleValueTxtView;
    private TextView mProjectionAngleFuncTxtView;
    private LinearLayout mProjectionTransparencyLayout;
    private SeekBar mProjectionTransparencySeekbar;
    private TextView mProjectionTransparencyValueTxtView;
    private TextView mProjectionTransparencyFuncTxtView;
    private LinearLayout mProjectionBlurLayout;
    private SeekBar mProjectionBlurSeekbar;
    private TextView mProjectionBlurValueTxtView;
    private TextView mProjectionBlurFuncTxtView;

    /**
     * Starts false, and set3DEnable only acts when the requested value differs from it.
     */
    private boolean m3DEnable;
    /**
     * Angles are whole degrees, stored exactly as passed and shown as-is; seekbar progress is the
     * angle plus 180. Transparency and blur fractions are clamped to 0..1. Width is a fraction
     * clamped to 0..1, and length is a scale clamped only at 0; all four are shown as rounded
     * percentages.
     */
    private int mShadowDirectionAngle;
    private float mShadowTransparencyValue;
    private float mShadowBlurPercent;
    private float mShadowWidthPercent;
    private float mProjectionBlurPercent;
    private int mProjectionDirectionAngle;
    private float mProjectionTransparencyValue;
    private float mProjectionLengthScale;

    /**
     * Inflates the layout, looks up every row, slider, value label and tab, and registers itself
     * as listener. It then sets the slider ranges and seeds default values. Because the listeners
     * are attached before the defaults are seeded, the setters' setProgress calls can re-enter
     * onProgressChanged, but no listener exists yet to hear them.
     */
    public EditShadowWindow(Context context, Activity activity) {
        super(context);
        mActivity = activity;
        View contentView = View.inflate(context, R.layout.window_edit_shadow, null);
        setContentView(contentView);

        setWidth(LayoutParams.MATCH_PARENT);
        // The height is fixed, computed by ScreenUtil.dp2px from 202, while the width fills the
        // parent.
        int editShadowWindowHeight = ScreenUtil.dp2px(202);
        setHeight(editShadowWindowHeight);

        // A ColorDrawable with no color set is fully transparent, so only the inflated layout is
        // drawn.
        setBackgroundDrawable(new ColorDrawable());
        setAnimationStyle(R.style.BottomDialogTheme);

        mTitleTxtView = contentView.findViewById(R.id.txt_title);
        mEnable3DImgView = contentView.findViewById(R.id.imgv_enable_3d);
        m3DDescTxtView = contentView.findViewById(R.id.txt_3d_desc);

        mShadowContentLayout = contentView.findViewById(R.id.llayout_shadow_content);
        mShadowWidthLayout = contentView.findViewById(R.id.llayout_shadow_width);
        mShadowWidthSeekbar = contentView.findViewById(R.id.sb_shadow_width);
        mShadowWidthValueTxtView = contentView.findViewById(R.id.txt_shadow_width_value);
        mShadowWidthFuncTxtView = contentView.findViewById(R.id.txt_shadow_width_func);
        mShadowAngleLayout = contentView.findViewById(R.id.llayout_shadow_angle);
        mShadowAngleSeekbar = contentView.findViewById(R.id.sb_shadow_angle);
        mShadowAngleValueTxtView = contentView.findViewById(R.id.txt_shadow_angle_value);
        mShadowAngleFuncTxtView = contentView.findViewById(R.id.txt_shadow_angle_func);
        mShadowTransparencyLayout = contentView.findViewById(R.id.llayout_shadow_transparency);
        mShadowTransparencySeekbar = contentView.findViewById(R.id.sb_shadow_transparency);
        mShadowTransparencyValueTxtView = contentView.findViewById(R.id.txt_shadow_transparency_value);
        mShadowTransparencyFuncTxtView = contentView.findViewById(R.id.txt_shadow_transparency_func);
        mShadowBlurLayout = contentView.findViewById(R.id.llayout_shadow_blur);
        mShadowBlurSeekbar = contentView.findViewById(R.id.sb_shadow_blur);
        mShadowBlurValueTxtView = contentView.findViewById(R.id.txt_shadow_blur_value);
        mShadowBlurFuncTxtView = contentView.findViewById(R.id.txt_shadow_blur_func);

        mProjectionContentLayout = contentView.findViewById(R.id.llayout_projection_content);
        mProjectionLengthLayout = contentView.findViewById(R.id.llayout_projection_length);
        mProjectionLengthSeekbar = contentView.findViewById(R.id.sb_projection_length);
        mProjectionLengthValueTxtView = contentView.findViewById(R.id.txt_projection_length_value);
        mProjectionLengthFuncTxtView = contentView.findViewById(R.id.txt_projection_length_func);
        mProjectionAngleLayout = contentView.findViewById(R.id.llayout_projection_angle);
        mProjectionAngleSeekbar = contentView.findViewById(R.id.sb_projection_angle);
        mProjectionAngleValueTxtView = contentView.findViewById(R.id.txt_projection_angle_value);
        mProjectionAngleFuncTxtView = contentView.findViewById(R.id.txt_projection_angle_func);
        mProjectionTransparencyLayout = contentView.findViewById(R.id.llayout_projection_transparency);
        mProjectionTransparencySeekbar = contentView.findViewById(R.id.sb_projection_transparency);
        mProjectionTransparencyValueTxtView = contentView.findViewById(R.id.txt_projection_transparency_value);
        mProjectionTransparencyFuncTxtView = contentView.findViewById(R.id.txt_projection_transparency_func);
        mProjectionBlurLayout = contentView.findViewById(R.id.llayout_projection_blur);
        mProjectionBlurSeekbar = contentView.findViewById(R.id.sb_projection_blur);
        mProjectionBlurValueTxtView = contentView.findViewById(R.id.txt_projection_blur_value);
        mProjectionBlurFuncTxtView = contentView.findViewById(R.id.txt_projection_blur_func);

        // The confirm button only dismisses the popup, and the 3D toggle flips the active group;
        // both go through onClick.
        contentView.findViewById(R.id.imgv_confirm).setOnClickListener(this);
        mEnable3DImgView.setOnClickListener(this);

        mShadowWidthSeekbar.setOnSeekBarChangeListener(this);
        mShadowWidthFuncTxtView.setOnClickListener(this);
        mShadowAngleSeekbar.setOnSeekBarChangeListener(this);
        mShadowAngleFuncTxtView.setOnClickListener(this);
        mShadowTransparencySeekbar.setOnSeekBarChangeListener(this);
        mShadowTransparencyFuncTxtView.setOnClickListener(this);
        mShadowBlurSeekbar.setOnSeekBarChangeListener(this);
        mShadowBlurFuncTxtView.setOnClickListener(this);

        mProjectionLengthSeekbar.setOnSeekBarChangeListener(this);
        mProjectionLengthFuncTxtView.setOnClickListener(this);
        mProjectionAngleSeekbar.setOnSeekBarChangeListener(this);
        mProjectionAngleFuncTxtView.setOnClickListener(this);
        mProjectionTransparencySeekbar.setOnSeekBarChangeListener(this);
        mProjectionTransparencyFuncTxtView.setOnClickListener(this);
        mProjectionBlurSeekbar.setOnSeekBarChangeListener(this);
        mProjectionBlurFuncTxtView.setOnClickListener(this);


        // The maxima must be set before the setters below run. Otherwise progress values such as
        // 180 for angle 0 or 100 for length 1 would be clamped to the bar's previous max. Angles
        // map from -180..180 to 0..360, and length maps from 0..2 to 0..200.
        mShadowAngleSeekbar.setMax(360);
        mProjectionLengthSeekbar.setMax(200);
        mProjectionAngleSeekbar.setMax(360);

        // Seeds the defaults. For example, setProjectionDirection(-45) stores -45, shows "-45" and
        // moves the slider to 135, while setProjectionLengthScale(1) shows "100" and sets progress
        // to 100.
        setShadowWidth(0f);
        setShadowDirection(0);
        setShadowTransparency(0.5f);
        setShadowBlur(0);
        setProjectionLengthScale(1);
        setProjectionDirection(-45);
        setProjectionTransparency(0.5f);
        setProjectionBlur(0.3f);

        // m3DEnable is already false here, so this returns at its first check. The two content
        // layouts keep the visibility given by the layout file until the flag first actually
        // changes.
        set3DEnable(false);
        // Opens each group on its first row, so exactly one row per group is visible at start.
        switchShadowWidthState();
        switchProjectionLengthState();
    }

    /**
     * Each public setter follows the same pattern. It first updates the field and label through
     * the matching update method, and then moves the slider to the rounded percentage. When
     * setProgress changes the progress, onProgressChanged sees a value equal to the field and
     * returns without notifying. An input finer than two decimals, such as 0.333, gets progress
     * 33. The callback then rewrites the field to 0.33 and notifies any listener.
     */
    public void setProjectionBlur(float percent) {
        updateProjectionBlurDistance(percent);
        mProjectionBlurSeekbar.setProgress(Math.round(mProjectionBlurPercent * 100));
    }

    /**
     * The angle is not range-checked here. An angle of 200 asks for progress 380, which the
     * SeekBar clamps to 360. The resulting callback maps that back to 180 and overwrites the
     * field.
     */
    public void setProjectionDirection(int angle) {
        updateProjectionDirectionValue(angle);
        mProjectionAngleSeekbar.setProgress(mProjectionDirectionAngle + 180);
    }

    /**
     * The update method only clamps below 0. A scale of 3 therefore asks for progress 300, which
     * the bar clamps to 200, and the callback then resets the scale to 2.0.
     */
    public void setProjectionLengthScale(float scale) {
        updateProjectionLengthValue(scale);
        mProjectionLengthSeekbar.setProgress(Math.round(mProjectionLengthScale * 100));
    }

    public void setProjectionTransparency(float transparency) {
        updateProjectionTransparency(transparency);
        mProjectionTransparencySeekbar.setProgress(Math.round(mProjectionTransparencyValue * 100));
    }

    public void setShadowBlur(float blur) {
        updateShadowBlurDistance(blur);
        mShadowBlurSeekbar.setProgress(Math.round(mShadowBlurPercent * 100));
    }

    public void setShadowDirection(int angle) {
        updateShadowDirectionValue(angle);
        mShadowAngleSeekbar.setProgress(mShadowDirectionAngle + 180);
    }

    public void setShadowTransparency(float transparency) {
        updateShadowTransparency(transparency);
        mShadowTransparencySeekbar.setProgress(Math.round(mShadowTransparencyValue * 100));
    }

    public void setShadowWidth(float width) {
        updateShadowWidthValue(width);
        mShadowWidthSeekbar.setProgress(Math.round(mShadowWidthPercent * 100));
    }

    /**
     * Each switch method shows one row of its group and hides the other three, and marks the
     * matching tab selected while clearing the rest. The row and tab states stay paired, and the
     * four methods per group differ only in which index is chosen.
     */
    private void switchShadowWidthState() {
        mShadowWidthLayout.setVisibility(View.VISIBLE);
        mShadowAngleLayout.setVisibility(View.GONE);
        mShadowTransparencyLayout.setVisibility(View.GONE);
        mShadowBlurLayout.setVisibility(View.GONE);
        mShadowWidthFuncTxtView.setSelected(true);
        mShadowAngleFuncTxtView.setSelected(false);
        mShadowTransparencyFuncTxtView.setSelected(false);
        mShadowBlurFuncTxtView.setSelected(false);
    }

    private void switchShadowAngleState() {
        mShadowWidthLayout.setVisibility(View.GONE);
        mShadowAngleLayout.setVisibility(View.VISIBLE);
        mShadowTransparencyLayout.setVisibility(View.GONE);
        mShadowBlurLayout.setVisibility(View.GONE);
        mShadowWidthFuncTxtView.setSelected(false);
        mShadowAngleFuncTxtView.setSelected(true);
        mShadowTransparencyFuncTxtView.setSelected(false);
        mShadowBlurFuncTxtView.setSelected(false);
    }

    private void switchShadowTransparencyState() {
        mShadowWidthLayout.setVisibility(View.GONE);
        mShadowAngleLayout.setVisibility(View.GONE);
        mShadowTransparencyLayout.setVisibility(View.VISIBLE);
        mShadowBlurLayout.setVisibility(View.GONE);
        mShadowWidthFuncTxtView.setSelected(false);
        mShadowAngleFuncTxtView.setSelected(false);
        mShadowTransparencyFuncTxtView.setSelected(true);
        mShadowBlurFuncTxtView.setSelected(false);
    }

    private void switchShadowBlurState() {
        mShadowWidthLayout.setVisibility(View.GONE);
        mShadowAngleLayout.setVisibility(View.GONE);
        mShadowTransparencyLayout.setVisibility(View.GONE);
        mShadowBlurLayout.setVisibility(View.VISIBLE);
        mShadowWidthFuncTxtView.setSelected(false);
        mShadowAngleFuncTxtView.setSelected(false);
        mShadowTransparencyFuncTxtView.setSelected(false);
        mShadowBlurFuncTxtView.setSelected(true);
    }

    /**
     * Does the same for the projection group. Its state is independent of the shadow group's, so
     * switching groups with the 3D toggle keeps each group's last chosen row.
     */
    private void switchProjectionLengthState() {
        mProjectionLengthLayout.setVisibility(View.VISIBLE);
        mProjectionAngleLayout.setVisibility(View.GONE);
        mProjectionTransparencyLayout.setVisibility(View.GONE);
        mProjectionBlurLayout.setVisibility(View.GONE);
        mProjectionLengthFuncTxtView.setSelected(true);
        mProjectionAngleFuncTxtView.setSelected(false);
        mProjectionTransparencyFuncTxtView.setSelected(false);
        mProjectionBlurFuncTxtView.setSelected(false);
    }

    private void switchProjectionAngleState() {
        mProjectionLengthLayout.setVisibility(View.GONE);
        mProjectionAngleLayout.setVisibility(View.VISIBLE);
        mProjectionTransparencyLayout.setVisibility(View.GONE);
        mProjectionBlurLayout.setVisibility(View.GONE);
        mProjectionLengthFuncTxtView.setSelected(false);
        mProjectionAngleFuncTxtView.setSelected(true);
        mProjectionTransparencyFuncTxtView.setSelected(false);
        mProjectionBlurFuncTxtView.setSelected(false);
    }

    private void switchProjectionTransparencyState() {
        mProjectionLengthLayout.setVisibility(View.GONE);
        mProjectionAngleLayout.setVisibility(View.GONE);
        mProjectionTransparencyLayout.setVisibility(View.VISIBLE);
        mProjectionBlurLayout.setVisibility(View.GONE);
        mProjectionLengthFuncTxtView.setSelected(false);
        mProjectionAngleFuncTxtView.setSelected(false);
        mProjectionTransparencyFuncTxtView.setSelected(true);
        mProjectionBlurFuncTxtView.setSelected(false);
    }

    private void switchProjectionBlurState() {
        mProjectionLengthLayout.setVisibility(View.GONE);
        mProjectionAngleLayout.setVisibility(View.GONE);
        mProjectionTransparencyLayout.setVisibility(View.GONE);
        mProjectionBlurLayout.setVisibility(View.VISIBLE);
        mProjectionLengthFuncTxtView.setSelected(false);
        mProjectionAngleFuncTxtView.setSelected(false);
        mProjectionTransparencyFuncTxtView.setSelected(false);
        mProjectionBlurFuncTxtView.setSelected(true);
    }

    /**
     * Dispatches on view id. Only the 3D toggle notifies the listener; confirm just dismisses, and
     * the eight tab ids only change which row is visible. Any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (R.id.imgv_confirm == viewId) {
            dismiss();
        } else if (R.id.imgv_enable_3d == viewId) {
            // The toggle always flips, so set3DEnable always passes its early check here and swaps
            // which content layout is visible.
            set3DEnable(!m3DEnable);
            if (mListener != null) {
                // The width and length are always passed, while the last three arguments come from
                // the newly active group. For example, switching on 3D with the defaults sends
                // angle -45, transparency 0.5 and blur 0.3 instead of the shadow group's 0, 0.5
                // and 0.
                mListener.onEditShadowChanged(m3DEnable, mShadowWidthPercent, mProjectionLengthScale
                        , m3DEnable ? mProjectionDirectionAngle : mShadowDirectionAngle
                        , m3DEnable ? mProjectionTransparencyValue : mShadowTransparencyValue
                        , m3DEnable ? mProjectionBlurPercent : mShadowBlurPercent);
            }
        } else if (R.id.txt_shadow_width_func == viewId) {
            switchShadowWidthState();
        } else if (R.id.txt_shadow_angle_func == viewId) {
            switchShadowAngleState();
        } else if (R.id.txt_shadow_transparency_func == viewId) {
            switchShadowTransparencyState();
        } else if (R.id.txt_shadow_blur_func == viewId) {
            switchShadowBlurState();
        } else if (R.id.txt_projection_length_func == viewId) {
            switchProjectionLengthState();
        } else if (R.id.txt_projection_angle_func == viewId) {
            switchProjectionAngleState();
        } else if (R.id.txt_projection_transparency_func == viewId) {
            switchProjectionTransparencyState();
        } else if (R.id.txt_projection_blur_func == viewId) {
            switchProjectionBlurState();
        }
    }

    /**
     * Converts progress back to a value for the matching field, then stores it through the same
     * update method the setters use. It calls the listener once at the end, with the same
     * group-dependent argument choice as the 3D toggle. It fires for user drags and for
     * programmatic setProgress calls alike, since fromUser is not checked.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mShadowWidthSeekbar == seekBar) {
            float width = progress / 100f;
            // The equality guard drops callbacks whose progress maps to the stored value. This is
            // the case after a setter has already stored a two-decimal value, and it prevents a
            // duplicate notification.
            if (width == mShadowWidthPercent) {
                return;
            }
            updateShadowWidthValue(width);
        } else if (mShadowAngleSeekbar == seekBar) {
            // Undoes the +180 offset that the setters apply, so progress 135 gives -45 and
            // progress 360 gives 180.
            int angle = progress - 180;
            if (angle == mShadowDirectionAngle) {
                return;
            }
            updateShadowDirectionValue(angle);
        } else if (mShadowTransparencySeekbar == seekBar) {
            float transparency = progress / 100f;
            if (transparency == mShadowTransparencyValue) {
                return;
            }
            updateShadowTransparency(transparency);
        } else if (mShadowBlurSeekbar == seekBar) {
            float blur = progress / 100f;
            if (blur == mShadowBlurPercent) {
                return;
            }
            updateShadowBlurDistance(blur);
        } else if (mProjectionLengthSeekbar == seekBar) {
            // With the bar's max of 200, this yields 0..2, so progress 150 stores 1.5 and shows
            // "150".
            float length = progress / 100f;
            if (length == mProjectionLengthScale) {
                return;
            }
            updateProjectionLengthValue(length);
        } else if (mProjectionAngleSeekbar == seekBar) {
            int angle = progress - 180;
            if (angle == mProjectionDirectionAngle) {
                return;
            }
            updateProjectionDirectionValue(angle);
        } else if (mProjectionTransparencySeekbar == seekBar) {
            float transparency = progress / 100f;
            if (transparency == mProjectionTransparencyValue) {
                return;
            }
            updateProjectionTransparency(transparency);
        } else if (mProjectionBlurSeekbar == seekBar) {
            float blur = progress / 100f;
            if (blur == mProjectionBlurPercent) {
                return;
            }
            updateProjectionBlurDistance(blur);
        } else {
            // A SeekBar that this popup does not own leaves every field unchanged and skips
            // notification.
            return;
        }
        // Reached only after one field has actually changed, so the listener sees at most one call
        // per slider move.
        if (mListener != null) {
            mListener.onEditShadowChanged(m3DEnable, mShadowWidthPercent, mProjectionLengthScale
                    , m3DEnable ? mProjectionDirectionAngle : mShadowDirectionAngle
                    , m3DEnable ? mProjectionTransparencyValue : mShadowTransparencyValue
                    , m3DEnable ? mProjectionBlurPercent : mShadowBlurPercent);
        }
    }

    /**
     * Clamps to 0..1 before display, so 1.2 becomes 1 and shows "100", and -0.1 becomes 0. The
     * other fraction update methods below follow the same clamp-then-label steps.
     */
    private void updateShadowWidthValue(float width) {
        mShadowWidthPercent = width;
        if (mShadowWidthPercent < 0) {
            mShadowWidthPercent = 0;
        }
        if (mShadowWidthPercent > 1f) {
            mShadowWidthPercent = 1f;
        }
        mShadowWidthValueTxtView.setText(String.valueOf(Math.round(mShadowWidthPercent * 100)));
    }

    /**
     * Stores the angle without clamping and shows it in degrees. The bar's 0..360 range only
     * bounds angles that arrive through the slider.
     */
    private void updateShadowDirectionValue(int angle) {
        mShadowDirectionAngle = angle;
        mShadowAngleValueTxtView.setText(String.valueOf(mShadowDirectionAngle));
    }

    private void updateShadowTransparency(float transparency) {
        mShadowTransparencyValue = transparency;
        if (mShadowTransparencyValue < 0) {
            mShadowTransparencyValue = 0;
        }
        if (mShadowTransparencyValue > 1f) {
            mShadowTransparencyValue = 1f;
        }
        mShadowTransparencyValueTxtView.setText(String.valueOf(Math.round(mShadowTransparencyValue * 100)));
    }

    private void updateShadowBlurDistance(float blur) {
        mShadowBlurPercent = blur;
        if (mShadowBlurPercent < 0) {
            mShadowBlurPercent = 0;
        }
        if (mShadowBlurPercent > 1f) {
            mShadowBlurPercent = 1f;
        }
        mShadowBlurValueTxtView.setText(String.valueOf(Math.round(mShadowBlurPercent * 100)));
    }

    /**
     * Has no upper clamp, unlike the other fraction updates; from a setter it is limited only
     * indirectly, by the slider's max of 200 and the callback that follows.
     */
    private void updateProjectionLengthValue(float length) {
        mProjectionLengthScale = length;
        if (mProjectionLengthScale < 0) {
            mProjectionLengthScale = 0;
        }
        mProjectionLengthValueTxtView.setText(String.valueOf(Math.round(mProjectionLengthScale * 100)));
    }

    /**
     * Mirrors updateShadowDirectionValue for the projection group, storing the raw angle and
     * labelling it.
     */
    private void updateProjectionDirectionValue(int angle) {
        mProjectionDirectionAngle = angle;
        mProjectionAngleValueTxtView.setText(String.valueOf(mProjectionDirectionAngle));
    }

    private void updateProjectionTransparency(float transparency) {
        mProjectionTransparencyValue = transparency;
        if (mProjectionTransparencyValue < 0) {
            mProjectionTransparencyValue = 0;
        }
        if (mProjectionTransparencyValue > 1f) {
            mProjectionTransparencyValue = 1f;
        }
        mProjectionTransparencyValueTxtView.setText(String.valueOf(Math.round(mProjectionTransparencyValue * 100)));
    }

    private void updateProjectionBlurDistance(float blur) {
        mProjectionBlurPercent = blur;
        if (mProjectionBlurPercent < 0) {
            mProjectionBlurPercent = 0;
        }
        if (mProjectionBlurPercent > 1f) {
            mProjectionBlurPercent = 1f;
        }
        mProjectionBlurValueTxtView.setText(String.valueOf(Math.round(mProjectionBlurPercent * 100)));
    }


    /**
     * Drag start and end need no handling, because values are applied continuously in
     * onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * enable3D picks which group the angle, transparency and blur came from. shadowWidth and
     * projectionLength are sent in both modes, as fractions 0..1 and a scale 0..2 respectively.
     */
    public interface OnEditShadowListener {
        void onEditShadowChanged(boolean enable3D, float shadowWidth, float projectionLength, int angle, float transparency, float blur);
    }

    /**
     * Passing null stops notifications, because every call site checks for null first.
     */
    public void setOnEditShadowListener(OnEditShadowListener listener) {
        mListener = listener;
    }

    public void setWindowTitle(String title) {
        mTitleTxtView.setText(title);
    }

    /**
     * Hides only the 3D toggle and its description; the current flag and the visible content group
     * are left unchanged.
     */
    public void set3DVisible(boolean visible) {
        mEnable3DImgView.setVisibility(visible ? View.VISIBLE : View.GONE);
        m3DDescTxtView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Selects the toggle image and shows exactly one of the two content layouts, with the
     * projection layout shown when enabled and the shadow layout shown otherwise. This method does
     * not notify the listener; only the toggle click in onClick does.
     */
    public void set3DEnable(boolean enable) {
        // Returning early on an unchanged flag skips redundant visibility updates. It also means
        // the first call with false leaves the inflated layout as it is.
        if (m3DEnable == enable) {
            return;
        }
        m3DEnable = enable;
        mEnable3DImgView.setSelected(m3DEnable);
        mShadowContentLayout.setVisibility(m3DEnable ? View.GONE : View.VISIBLE);
        mProjectionContentLayout.setVisibility(m3DEnable ? View.VISIBLE : View.GONE);
    }

}
