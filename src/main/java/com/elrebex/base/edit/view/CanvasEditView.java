/*
 * Keeps one editable canvas item as a ViewGroup: a content child, an optional foreground child
 * drawn over it, and a list of handle regions (AuxiliaryInfo) placed around the content box. A
 * gesture driver calls doTransformStart, then any mix of doTranslate, doRotate and doScale, then
 * doTransformEnd. Each step updates the content position and size fields, rebuilds padding and the
 * view's X/Y through invalidateRender, and reports to the transform listener. Rotation uses the
 * view's own rotation with the pivot at the content centre, so the world/local conversions and the
 * scale anchor all depend on padding, getX/getY and getRotation. Image content also keeps its own
 * pan, scale and rotate state, which is corrected after a gesture so the bitmap keeps covering the
 * content box.
 */
package com.elrebex.base.edit.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.elrebex.base.R;
import com.elrebex.base.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out only two children, mContentView and mForegroundView; any other child is measured but
 * not positioned by onLayout.
 */
public class CanvasEditView extends ViewGroup
{
    /**
     * Values held in mSelectedState. onViewSelected only switches between NULL and NORMAL, while
     * setSelectedState stores any int, including ALWAYS and DISABLED.
     */
    public static final int SELECTED_STATE_NULL = 0;
    public static final int SELECTED_STATE_NORMAL = 1;
    public static final int SELECTED_STATE_ALWAYS = 10;
    public static final int SELECTED_STATE_DISABLED = 11;
    //内容视图
    private CanvasEditViewContainer mEditViewContainer = null;
    /**
     * Child that shows the item. Its concrete type (image, text, svg, effect view) decides which
     * image and text branches run in the transform methods.
     */
    private View mContentView = null;
    /**
     * Top-left of the content box in container coordinates, before rotation. The view's own X/Y
     * are these values minus the left and top padding.
     */
    private float mContentViewPosX = 0.0f;
    private float mContentViewPosY = 0.0f;
    /**
     * Unzoomed content size. invalidateAuxiliary multiplies it by mContentZoomFactor before
     * comparing against the handle size thresholds.
     */
    private float mContentViewWidth = 0.0f;
    private float mContentViewHeight = 0.0f;
    /**
     * Filled in onLayout as the content rectangle inside this view, which is the view bounds minus
     * padding; handle bounds are anchored to it.
     */
    private Rect mContentViewBound = null;
    /**
     * Container zoom. Handle bounds are scaled by its inverse, and it must stay above zero
     * (updateContentZoomFactor rejects values of zero or less).
     */
    private float mContentZoomFactor = 1.0f;
    //内容视图扩大的大小
    private float[] mContentExpandSize = null;
    //角标占用的位置，目的是避免内容太小时被覆盖的情况
    private float[] mContentAuxPadding = null;
    //实际使用的padding，取角标占用位置与扩大大小的较大值
    private float[] mContentViewPadding = null;
    //角标列表
    private List<AuxiliaryInfo> mAuxInfoList;
    //前景视图，将会覆盖其他视图
    private View mForegroundView = null;
    //组合视图相关
    private boolean mHasGroup = false;
    /**
     * Added to the content child's own rotation in getContentRotate, but only while mHasGroup is
     * true.
     */
    private float mGroupRotate = 0.0f;
    private CanvasEditView mSelectedChildView = null;
    /**
     * Points are shifted by the padding when set, so they are held relative to the content box's
     * top-left rather than the view's top-left.
     */
    private List<PointF> mSelectedChildLocalBound = null;
    /**
     * Scratch matrices that are reset and rebuilt on every world/local conversion. They hold no
     * state between calls.
     */
    private Matrix mRotateMatrix = null;
    private Matrix mRotateInvertMatrix = null;
    //点击相关
    private int mScaleHitTest = HT_NONE;
    /**
     * World-space point that must stay fixed while scaling; it is recomputed by
     * updateScaleAnchorPosition for the current hit test.
     */
    private PointF mScaleAnchorPosition = null;
    /**
     * Angle in radians from the anchor to the content centre. calculateScalePosition uses it to
     * place the new centre along the same direction.
     */
    private double mScaleOffsetAngle = 0.0;
    //状态相关
    private int mSelectedState = SELECTED_STATE_NULL;
    private boolean mLongClickEnable = false;
    private boolean mLinkageEnable = false;
    /**
     * When true, translate, rotate and scale pass their result through
     * checkAndCalculateRestrictedPosition, so at least a strip of the item stays on the container.
     */
    private boolean mRestrictTransformEnable = false;
    private boolean mDirectImageTransformEnable = false;
    private boolean mSelectedFrameVisible = true;
    //图片相关
    private Bitmap mImageBitmap = null;
    /**
     * Image pan offset, rotation in degrees, and scale relative to the base cover scale. All are
     * mirrored into the CanvasImageView by the setters.
     */
    private float mImageViewPosX = 0.0f;
    private float mImageViewPosY = 0.0f;
    private float mImageViewRotate = 0.0f;
    private float mImageViewScale = 1.0f;
    /**
     * Non-null only while a correction animation is running or has not yet ended; onAnimationEnd
     * clears it.
     */
    private ValueAnimator mImageAnimation = null;
    private boolean mIsImageCropping = false;
    //变换相关
    private boolean mIsTransforming = false;
    private boolean mIsImageTransforming = false;
    private boolean mGestureTranslateEnable = true;
    private boolean mGestureRotateEnable = true;
    private boolean mGestureScaleEnable = true;
    //监听器
    private OnViewTransformListener mTransformListener = null;
    private OnViewFunctionListener mFunctionListener = null;
    private OnImageChangeListener mImageChangeListener = null;
    private OnTextChangeListener mTextChangeListener = null;
    //点击方位
    public static final int HT_NONE = -1;
    public static final int HT_CONTENT_VIEW = 0;
    public static final int HT_ROTATE = 51;
    public static final int HT_SCALE_CENTER = 101;
    public static final int HT_SCALE_LEFT = 102;
    public static final int HT_SCALE_TOP = 103;
    public static final int HT_SCALE_RIGHT = 104;
    public static final int HT_SCALE_BOTTOM = 105;
    public static final int HT_SCALE_LEFT_TOP = 106;
    public static final int HT_SCALE_RIGHT_TOP = 107;
    public static final int HT_SCALE_LEFT_BOTTOM = 108;
    public static final int HT_SCALE_RIGHT_BOTTOM = 109;
    public static final int HT_SCALE_CENTER_AND_ROTATE = 201;
    /**
     * All four padding-related arrays start at zero (index 0 left, 1 top, 2 right, 3 bottom), so
     * padding stays zero until handles or an expand size are added.
     */
    public CanvasEditView(Context context)
    {
        super(context);

        mContentViewBound = new Rect();
        mContentExpandSize = new float[] {0, 0, 0, 0};
        mContentAuxPadding = new float[] {0, 0, 0, 0};
        mContentViewPadding = new float[] {0, 0, 0, 0};

        mRotateMatrix = new Matrix();
        mRotateInvertMatrix = new Matrix();
    }

    /**
     * Moves a box back toward the container when its rotated bounding box would lie entirely
     * within the outer 10% band on some side. It returns a possibly shifted top-left, or null when
     * there is no container or the container has no size yet. Callers handle null differently:
     * doTranslate moves freely, doRotate aborts, and doScale refuses only enlarging.
     */
    private float[] checkAndCalculateRestrictedPosition(float viewPosX, float viewPosY, float viewWidth, float viewHeight, float viewRotate)
    {
        if(null == mEditViewContainer || 0 >= mEditViewContainer.getWidth() || 0 >= mEditViewContainer.getHeight())
        {
            return null;
        }

        float newViewPosX = viewPosX;
        float newViewPosY = viewPosY;
        //取画布边长最小值的10%作为限制范围
        float adjustViewLimitValue = Math.min(mEditViewContainer.getWidth(), mEditViewContainer.getHeight()) * 0.1f;
        RectF rect = new RectF(viewPosX, viewPosY, viewPosX + viewWidth, viewPosY + viewHeight);
        Matrix matrix = new Matrix();
        // Rotates about the box centre and then takes the axis-aligned bound, so the check uses
        // the area the rotated item actually covers.
        matrix.setRotate(viewRotate, viewPosX + viewWidth /2, viewPosY + viewHeight /2);
        matrix.mapRect(rect);
        // Example: limit 80 and a bounding box with right = 50 give newViewPosX = viewPosX + 30,
        // so the right edge lands exactly on the limit.
        if(rect.right < adjustViewLimitValue)
        {
            newViewPosX = viewPosX - (rect.right - adjustViewLimitValue);
        }
        else if(rect.left >= mEditViewContainer.getWidth() - adjustViewLimitValue)
        {
            newViewPosX = viewPosX - (rect.left - mEditViewContainer.getWidth() + adjustViewLimitValue);
        }
        if(rect.bottom < adjustViewLimitValue)
        {
            newViewPosY = viewPosY - (rect.bottom - adjustViewLimitValue);
        }
        else if(rect.top >= mEditViewContainer.getHeight() - adjustViewLimitValue)
        {
            newViewPosY = viewPosY - (rect.top - mEditViewContainer.getHeight() + adjustViewLimitValue);
        }
        return new float[] {newViewPosX, newViewPosY};
    }

    /**
     * Ensures the image still covers the whole content box after a pan, scale or resize. It builds
     * the image-to-content matrix, inverts it, and maps the content box into bitmap space, where
     * the bitmap spans minus half to plus half of its size. If the mapped box is bigger than the
     * bitmap, the image is scaled up. Then any edge of the box that sticks out past the bitmap is
     * pulled back in by translation. The result is applied immediately or through a 100 ms
     * animation, and the image listener is told the final values.
     */
    private void checkAndCorrectImageTransform(boolean animated)
    {
        if(mImageBitmap == null || mImageBitmap.getWidth() <= 0 || mImageBitmap.getHeight() <= 0)
        {
            return;
        }

        // Cover-fit base scale. Example: a 200x100 content box and a 400x400 bitmap give max(0.5,
        // 0.25) = 0.5, so the bitmap fills the width and overflows the height.
        float imageScaleBase = Math.max(mContentViewWidth / mImageBitmap.getWidth(), mContentViewHeight / mImageBitmap.getHeight());
        RectF imageBound = new RectF(0, 0, mContentViewWidth, mContentViewHeight);
        Matrix mat = new Matrix();
        // The user transform is applied in the order scale, rotate, translate. The same order must
        // be used wherever the image position and scale fields are interpreted.
        mat.postScale(mImageViewScale, mImageViewScale);
        mat.postRotate(mImageViewRotate);
        mat.postTranslate(mImageViewPosX, mImageViewPosY);
        Matrix baseMat = new Matrix();
        // baseMat ends up as translate(centre) * scale(base) * mat. A bitmap-space point therefore
        // goes through the user transform first, then the base scale, and is finally moved to the
        // content centre.
        baseMat.setTranslate(imageBound.centerX(), imageBound.centerY());
        baseMat.preScale(imageScaleBase, imageScaleBase);
        baseMat.preConcat(mat);
        Matrix invertMat = new Matrix();
        baseMat.invert(invertMat);
        RectF rect = new RectF(imageBound);
        invertMat.mapRect(rect);
        // How many times the mapped content box exceeds the bitmap, taking the larger axis and
        // never less than 1. Example: a mapped box 500 wide against a 400-wide bitmap gives 1.25.
        float scaleRatio = rect.width() / mImageBitmap.getWidth();
        scaleRatio = Math.max(scaleRatio, rect.height() / mImageBitmap.getHeight());
        scaleRatio = Math.max(1.0f, scaleRatio);
        if(scaleRatio > 1.0f)
        {
            // Divides the box by the extra scale, so the edge checks below see the box as it will
            // map after the pre-scale.
            rect.set(rect.left / scaleRatio, rect.top / scaleRatio, rect.right / scaleRatio, rect.bottom / scaleRatio);
        }
        float transX = 0.0f;
        float transY = 0.0f;
        // Overhang on each axis beyond the bitmap's half-extent. Example: bitmap width 400 and
        // rect.left = -230 give transX = -230 + 200 = -30.
        if(rect.left < -mImageBitmap.getWidth() / 2.0f)
        {
            transX = rect.left + mImageBitmap.getWidth() / 2.0f;
        }
        else if(rect.right > mImageBitmap.getWidth() / 2.0f)
        {
            transX = rect.right - mImageBitmap.getWidth() / 2.0f;
        }

        if(rect.top < -mImageBitmap.getHeight() / 2.0f)
        {
            transY = rect.top + mImageBitmap.getHeight() / 2.0f;
        }
        else if(rect.bottom > mImageBitmap.getHeight() / 2.0f)
        {
            transY = rect.bottom - mImageBitmap.getHeight() / 2.0f;
        }
        if(scaleRatio > 1.0f || transX != 0.0f || transY != 0.0f)
        {
            // Applied as mat * scale * translate, so the translation (in the same unscaled bitmap
            // units as rect) happens before the extra scale.
            mat.preScale(scaleRatio, scaleRatio);
            mat.preTranslate(transX, transY);
            // Only entries 0, 1 and 2 of the extracted transform are used, as position x, position
            // y and scale. mImageViewRotate is not touched by the correction.
            float[] mat9 = MathUtil.getTransformFromMatrix(mat);
            float posX = mat9[0];
            float posY = mat9[1];
            float scale = mat9[2];
            // While animating, mIsImageTransforming stays true and the listener is only told the
            // values at the end.
            if(animated)
            {
                //开始动画进行变换
                mImageAnimation = ValueAnimator.ofFloat(0.0f, 1.0f);
                mImageAnimation.setDuration(100);
                mImageAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation)
                    {
                        float progress = (float) animation.getAnimatedValue();
                        // Each frame blends from the field values already moved by the previous
                        // frame, so motion eases toward the target. Progress 1.0 on the last frame
                        // lands exactly on the target; for example, 0 toward 100 reaches 50 at 0.5
                        // and then 100 at 1.0.
                        correctImageTransformImpl(posX, posY, scale, progress);
                    }
                });
                mImageAnimation.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // The transform flag and the animator reference are cleared only here,
                        // after the final position and scaled bitmap size are reported.
                        mIsImageTransforming = false;
                        if(null != mImageChangeListener)
                        {
                            mImageChangeListener.onImagePositionChanged(mImageViewPosX, mImageViewPosY);
                            mImageChangeListener.onImageDimensionChanged(mImageBitmap.getWidth() * mImageViewScale, mImageBitmap.getHeight() * mImageViewScale);
                        }
                        mImageAnimation = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {

                    }
                });
                mImageAnimation.start();
            }
            else
            {
                // Immediate path: the full target is applied with progress 1.0 and the listener is
                // notified synchronously.
                correctImageTransformImpl(posX, posY, scale, 1.0f);
                mIsImageTransforming = false;
                if(null != mImageChangeListener)
                {
                    mImageChangeListener.onImagePositionChanged(mImageViewPosX, mImageViewPosY);
                    mImageChangeListener.onImageDimensionChanged(mImageBitmap.getWidth() * mImageViewScale, mImageBitmap.getHeight() * mImageViewScale);
                }
            }
        }
        else
        {
            // Nothing to correct, so the image gesture is simply marked finished.
            mIsImageTransforming = false;
        }
    }

    /**
     * Linearly interpolates position and scale from the current fields toward the target; progress
     * 1.0 yields the target exactly. The fields are updated even when the content is not a
     * CanvasImageView, but the child is only pushed new values when it is one.
     */
    private void correctImageTransformImpl(float targetPosX, float targetPosY, float targetScale, float progress)
    {
        float offsetPosX = mImageViewPosX;
        float offsetPosY = mImageViewPosY;
        float offsetScale = mImageViewScale;

        mImageViewPosX = offsetPosX + (targetPosX - offsetPosX) * progress;
        mImageViewPosY = offsetPosY + (targetPosY - offsetPosY) * progress;
        mImageViewScale = offsetScale + (targetScale - offsetScale) * progress;
        if(mContentView instanceof CanvasImageView)
        {
            ((CanvasImageView) mContentView).setContentPosition(mImageViewPosX, mImageViewPosY);
            ((CanvasImageView) mContentView).setContentScale(mImageViewScale);
        }
    }

    //更新角标信息
    private void invalidateAuxiliary()
    {
        float viewWidth = mContentViewWidth * mContentZoomFactor;
        float viewHeight = mContentViewHeight * mContentZoomFactor;
        if(mContentView instanceof CanvasTextView)
        {
            //横向文本编辑与竖向文本编辑辅助线点击区域不一样
            if(100 == ((CanvasTextView)mContentView).getTextOrientation())
            {
                setAuxiliaryVisible(HT_SCALE_LEFT, viewHeight >= 75 && viewWidth >= 30);
                modifyAuxiliaryDrawable(HT_SCALE_LEFT, 68, viewHeight >= 110 ? 75 : 68, viewHeight >= 110 ? R.drawable.edit_vertical_line : R.drawable.edit_vertical_line_short);

                setAuxiliaryVisible(HT_SCALE_RIGHT, true);
                modifyAuxiliaryDrawable(HT_SCALE_RIGHT, 68, viewHeight >= 110 ? 75 : 68, viewHeight >= 110 ? R.drawable.edit_vertical_line : R.drawable.edit_vertical_line_short);

                setAuxiliaryVisible(HT_SCALE_TOP, false);
                setAuxiliaryVisible(HT_SCALE_BOTTOM, false);

                setAuxiliaryVisible(HT_SCALE_LEFT_TOP, !(viewWidth < 75 || viewHeight < 75));
                setAuxiliaryVisible(HT_SCALE_LEFT_BOTTOM, true);
                setAuxiliaryVisible(HT_SCALE_RIGHT_TOP, !(viewWidth < 75 || viewHeight < 75));
                setAuxiliaryVisible(HT_SCALE_RIGHT_BOTTOM, !(viewWidth < 75 || viewHeight < 75));
            }
            else
            {
                setAuxiliaryVisible(HT_SCALE_LEFT, false);
                setAuxiliaryVisible(HT_SCALE_RIGHT, false);

                setAuxiliaryVisible(HT_SCALE_TOP, viewWidth >= 75 && viewHeight >= 30);
                modifyAuxiliaryDrawable(HT_SCALE_TOP, viewWidth >= 110 ? 75 : 68, 68, viewWidth >= 110 ? R.drawable.edit_horizontal_line : R.drawable.edit_horizontal_line_short);

                setAuxiliaryVisible(HT_SCALE_BOTTOM, true);
                modifyAuxiliaryDrawable(HT_SCALE_BOTTOM, viewWidth >= 110 ? 75 : 68, 68, viewWidth >= 110 ? R.drawable.edit_horizontal_line : R.drawable.edit_horizontal_line_short);

                setAuxiliaryVisible(HT_SCALE_LEFT_TOP, !(viewWidth < 75 || viewHeight < 75));
                setAuxiliaryVisible(HT_SCALE_LEFT_BOTTOM, !(viewWidth < 75 || viewHeight < 75));
                setAuxiliaryVisible(HT_SCALE_RIGHT_TOP, true);
                setAuxiliaryVisible(HT_SCALE_RIGHT_BOTTOM, !(viewWidth < 75 || viewHeight < 75));
            }
        }
        else
        {
            // Non-text content keeps all four edge handles, gated on size, and always shows the
            // right-bottom corner.
            setAuxiliaryVisible(HT_SCALE_LEFT, viewHeight >= 75);
            modifyAuxiliaryDrawable(HT_SCALE_LEFT, 68, viewHeight >= 110 ? 75 : 68, viewHeight >= 110 ? R.drawable.edit_vertical_line : R.drawable.edit_vertical_line_short);
            setAuxiliaryVisible(HT_SCALE_RIGHT, viewHeight >= 75 && viewWidth >= 30);
            modifyAuxiliaryDrawable(HT_SCALE_RIGHT, 68, viewHeight >= 110 ? 75 : 68, viewHeight >= 110 ? R.drawable.edit_vertical_line : R.drawable.edit_vertical_line_short);

            setAuxiliaryVisible(HT_SCALE_TOP, viewWidth >= 75);
            modifyAuxiliaryDrawable(HT_SCALE_TOP, viewWidth >= 110 ? 75 : 68, 68, viewWidth >= 110 ? R.drawable.edit_horizontal_line : R.drawable.edit_horizontal_line_short);
            setAuxiliaryVisible(HT_SCALE_BOTTOM, viewWidth >= 75 && viewHeight >= 30);
            modifyAuxiliaryDrawable(HT_SCALE_BOTTOM, viewWidth >= 110 ? 75 : 68, 68, viewWidth >= 110 ? R.drawable.edit_horizontal_line : R.drawable.edit_horizontal_line_short);

            setAuxiliaryVisible(HT_SCALE_LEFT_TOP, !(viewWidth < 45 || viewHeight < 45));
            setAuxiliaryVisible(HT_SCALE_LEFT_BOTTOM, !(viewWidth < 45 || viewHeight < 45));
            setAuxiliaryVisible(HT_SCALE_RIGHT_TOP, !(viewWidth < 45 || viewHeight < 45));
            setAuxiliaryVisible(HT_SCALE_RIGHT_BOTTOM, true);
        }
        requestLayout();
    }
    
    /**
     * Padding on each side is the larger of the handle overhang and the expand size. The view is
     * then placed so the content top-left lands at the content position. Example: content at
     * (100,50) with left padding 20 and top padding 10 puts the view at (80,40).
     */
    private void invalidateRender()
    {
        //根据角标占用的位置和增长的大小重新设置padding
        mContentViewPadding[0] = Math.max(mContentAuxPadding[0], mContentExpandSize[0]);
        mContentViewPadding[1] = Math.max(mContentAuxPadding[1], mContentExpandSize[1]);
        mContentViewPadding[2] = Math.max(mContentAuxPadding[2], mContentExpandSize[2]);
        mContentViewPadding[3] = Math.max(mContentAuxPadding[3], mContentExpandSize[3]);

        setX(mContentViewPosX - mContentViewPadding[0]);
        setY(mContentViewPosY - mContentViewPadding[1]);

        invalidateAuxiliary();
    }

    //更新控件的中心点
    private void updateScaleAnchorPosition(int scaleHitTest)
    {
        if(null == mScaleAnchorPosition)
        {
            mScaleAnchorPosition = new PointF();
        }

        if(HT_SCALE_RIGHT_BOTTOM == scaleHitTest || HT_SCALE_RIGHT == scaleHitTest || HT_SCALE_BOTTOM == scaleHitTest)
        {
            //拖拽右下方，控件中心为左上角
            float[] point = new float[2];
            convertLocalPtToWorldPt(mContentViewPadding[0], mContentViewPadding[1], point);
            mScaleAnchorPosition.x = point[0];
            mScaleAnchorPosition.y = point[1];
        }
        else if(HT_SCALE_LEFT_BOTTOM == scaleHitTest)
        {
            //拖拽左下方，控件中心为右上角
            float[] point = new float[2];
            convertLocalPtToWorldPt(mContentViewWidth + mContentViewPadding[0], mContentViewPadding[1], point);
            mScaleAnchorPosition.x = point[0];
            mScaleAnchorPosition.y = point[1];
        }
        else if(HT_SCALE_LEFT_TOP == scaleHitTest || HT_SCALE_LEFT == scaleHitTest || HT_SCALE_TOP == scaleHitTest)
        {
            //拖拽左上方，控件中心为右下角
            float[] point = new float[2];
            convertLocalPtToWorldPt(mContentViewWidth + mContentViewPadding[0], mContentViewHeight + mContentViewPadding[1], point);
            mScaleAnchorPosition.x = point[0];
            mScaleAnchorPosition.y = point[1];
        }
        else if(HT_SCALE_RIGHT_TOP == scaleHitTest)
        {
            //拖拽右上方，控件中心为左下角
            float[] point = new float[2];
            convertLocalPtToWorldPt(mContentViewPadding[0], mContentViewHeight + mContentViewPadding[1], point);
            mScaleAnchorPosition.x = point[0];
            mScaleAnchorPosition.y = point[1];
        }
        else if(HT_SCALE_CENTER == scaleHitTest)
        {
            mScaleAnchorPosition.x = getContentCenterX();
            mScaleAnchorPosition.y = getContentCenterY();
        }

        float offsetX = getContentCenterX() - mScaleAnchorPosition.x;
        float offsetY = getContentCenterY() - mScaleAnchorPosition.y;
        // A vertical offset (dx equal to 0) is given angle 0 here rather than ±π/2.
        if(0 == offsetX)
        {
            mScaleOffsetAngle = 0;
        }
        else
        {
            mScaleOffsetAngle = Math.atan(offsetY/ offsetX);
        }
        if(getContentCenterX() < mScaleAnchorPosition.x)
        {
            if(mScaleOffsetAngle > 0)
            {
                mScaleOffsetAngle -= Math.PI;
            }
            else
            {
                mScaleOffsetAngle += Math.PI;
            }
        }
    }

    /**
     * Loads the drawable from resources and reads only the first two entries of gravityOffset. The
     * handle is appended, so when several share a hitTest the lookup methods act on the first one.
     * The handle's overhang can only grow the padding, and the view is then re-placed and re-laid
     * out.
     */
    public void addAuxiliaryInfo(int width, int height, int drawableId, int gravity, int[] gravityOffset, int hitTest)
    {
        if(null == mAuxInfoList)
        {
            mAuxInfoList = new ArrayList<>();
        }

        AuxiliaryInfo auxInfo = new AuxiliaryInfo(width, height, getContext().getResources().getDrawable(drawableId), gravity, hitTest);
        if(null != gravityOffset)
        {
            auxInfo.setGravityOffset(gravityOffset[0], gravityOffset[1]);
        }
        mAuxInfoList.add(auxInfo);

        //更新padding
        updateContentAuxPadding(auxInfo);
        invalidateRender();
    }

    /**
     * Returns the unrotated top-left that a content box of the given size must have so the anchor
     * stays fixed on screen. The new centre sits half a diagonal from the anchor along
     * mScaleOffsetAngle. The anchor is rotated back by the view rotation around that centre, and
     * the box is offset from the anchor according to which corner it is. Example: a 100x50 box at
     * (0,0) with no rotation, dragged at right-bottom to 200x100: the angle is atan(0.5) and the
     * half-diagonal is about 111.8, so the centre is (100,50) and the position stays (0,0).
     */
    public float[] calculateScalePosition(int scaleHitTest, float viewWidth, float viewHeight)
    {
        updateScaleAnchorPosition(scaleHitTest);
        // Edge drags change the aspect ratio, so the diagonal direction shifts. The difference
        // between the old and new atan(width/height) is added to the freshly computed angle.
        if(HT_SCALE_RIGHT == scaleHitTest || HT_SCALE_BOTTOM == scaleHitTest || HT_SCALE_LEFT == scaleHitTest || HT_SCALE_TOP == scaleHitTest)
        {
            //当拖拽方向为控件边长的方向时，矫正拖到角度的偏移量
            float offsetAngle = (float) Math.atan(mContentViewWidth / mContentViewHeight) - (float) Math.atan(viewWidth / viewHeight);
            mScaleOffsetAngle += offsetAngle;
        }

        //先设置控件中心为缩放锚点，需要在设置改点为画布旋转点，并且设置控件角度为画布角度，就可以得到原来新的左上角坐标
        double contentCenterX;
        double contentCenterY;
        // Centre scaling keeps the centre where it is, and the box grows equally on every side.
        if(HT_SCALE_CENTER == scaleHitTest)
        {
            contentCenterX = mScaleAnchorPosition.x;
            contentCenterY = mScaleAnchorPosition.y;
        }
        else
        {
            double diagonal = Math.sqrt(viewWidth * viewWidth + viewHeight * viewHeight) / 2.0;
            double offsetX = diagonal * Math.cos(mScaleOffsetAngle);
            double offsetY = diagonal * Math.sin(mScaleOffsetAngle);

            contentCenterX = mScaleAnchorPosition.x + offsetX;
            contentCenterY = mScaleAnchorPosition.y + offsetY;
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(-getRotation(), (float)contentCenterX, (float)contentCenterY);
        //计算画布外围矩形坐标
        float[] rotatePt = new float[] {mScaleAnchorPosition.x, mScaleAnchorPosition.y};
        matrix.mapPoints(rotatePt);

        float[] newViewPosition = new float[]{mContentViewPosX, mContentViewPosY};
        //根据角度偏移量求出根据中心等比缩放后的缩放锚点
        if(HT_SCALE_RIGHT_BOTTOM == scaleHitTest || HT_SCALE_RIGHT == scaleHitTest || HT_SCALE_BOTTOM == scaleHitTest)
        {
            newViewPosition[0] = rotatePt[0];
            newViewPosition[1] = rotatePt[1];
        }
        else if(HT_SCALE_LEFT_BOTTOM == scaleHitTest)
        {
            newViewPosition[0] = rotatePt[0] - viewWidth;
            newViewPosition[1] = rotatePt[1];
        }
        else if(HT_SCALE_RIGHT_TOP == scaleHitTest)
        {
            newViewPosition[0] = rotatePt[0];
            newViewPosition[1] = rotatePt[1] - viewHeight;
        }
        else if(HT_SCALE_LEFT_TOP == scaleHitTest || HT_SCALE_LEFT == scaleHitTest || HT_SCALE_TOP == scaleHitTest)
        {
            newViewPosition[0] = rotatePt[0] - viewWidth;
            newViewPosition[1] = rotatePt[1] - viewHeight;
        }
        else if(HT_SCALE_CENTER == scaleHitTest)
        {
            newViewPosition[0] = rotatePt[0] - viewWidth / 2;
            newViewPosition[1] = rotatePt[1] - viewHeight / 2;
        }
        return newViewPosition;
    }

    /**
     * Local coordinates are this view's unrotated space, padding included. The view offset is
     * added, then the point is rotated about the content centre, matching the pivot set in
     * onMeasure. With no rotation the result is simply (localX + getX(), localY + getY()).
     */
    public void convertLocalPtToWorldPt(float localX, float localY, float[] point)
    {
        float pivotX = mContentViewWidth / 2 + mContentViewPadding[0];
        float pivotY = mContentViewHeight / 2 + mContentViewPadding[1];
        mRotateMatrix.reset();
        mRotateMatrix.setRotate(getRotation(), pivotX + getX(), pivotY + getY());
        float[] newPoints = new float[] {localX + getX(), localY + getY()};
        mRotateMatrix.mapPoints(newPoints);
        point[0] = newPoints[0];
        point[1] = newPoints[1];
    }

    /**
     * Inverse of convertLocalPtToWorldPt: it subtracts the view offset, then undoes the rotation
     * about the local pivot. Hit tests and click callbacks use this path.
     */
    public void convertWorldPtToLocalPt(float worldX, float worldY, float[] point)
    {
        float pivotX = mContentViewWidth / 2 + mContentViewPadding[0];
        float pivotY = mContentViewHeight / 2 + mContentViewPadding[1];
        mRotateMatrix.reset();
        mRotateMatrix.setRotate(getRotation(), pivotX, pivotY);
        mRotateInvertMatrix.reset();
        mRotateMatrix.invert(mRotateInvertMatrix);

        float[] newPoints = new float[] {worldX - getX(), worldY - getY()};
        mRotateInvertMatrix.mapPoints(newPoints);
        point[0] = newPoints[0];
        point[1] = newPoints[1];
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
    }

    /**
     * Keeps the angle inside (-360, 360] only once it goes past; Java's % keeps the sign. Example:
     * 370 becomes 10, -370 becomes -10, and 360 is left as is.
     */
    public void doImageRotate(float deltaAngle)
    {
        if(mContentView instanceof CanvasImageView)
        {
            float angle = mImageViewRotate;
            angle += deltaAngle;
            angle = (angle > 360.0f || angle < -360.0f) ? angle % 360.0f : angle;
            setImageRotate(angle);
            if(null != mImageChangeListener)
            {
                mImageChangeListener.onImageRotateChanged(angle);
            }
        }
    }

    /**
     * Scale is multiplicative and not clamped here. Keeping the image covering the box is left to
     * doImageTransformEnd.
     */
    public void doImageScale(float deltaScale)
    {
        if(mContentView instanceof CanvasImageView)
        {
            float scale = mImageViewScale;
            scale *= deltaScale;
            setImageScale(scale);
            if(null != mImageChangeListener)
            {
                mImageChangeListener.onImageDimensionChanged(mImageBitmap.getWidth() * scale, mImageBitmap.getHeight() * scale);
            }
        }
    }

    /**
     * Ends an image gesture by running the cover correction, which also clears
     * mIsImageTransforming.
     */
    public void doImageTransformEnd(boolean animated)
    {
        if(mImageBitmap == null)
        {
            return;
        }

        checkAndCorrectImageTransform(animated);
    }

    public void doImageTransformStart()
    {
        if(mImageBitmap == null)
        {
            return;
        }

        // Marks an image gesture as in progress; the correction at the end clears the flag.
        mIsImageTransforming = true;
    }

    /**
     * Converts a screen drag into image offset units. The cover scale includes the zoom factor,
     * which is then multiplied back in, so the net shift is delta / base scale. The shift is
     * rotated by minus the content rotation so it follows the item's axes. Example: base scale 0.5
     * and a 10-pixel drag move the image 20 units.
     */
    public void doImageTranslate(float deltaX, float deltaY)
    {
        if(mContentView instanceof CanvasImageView)
        {
            float scale = Math.max(mContentViewWidth * mContentZoomFactor / mImageBitmap.getWidth(), mContentViewHeight * mContentZoomFactor / mImageBitmap.getHeight());
            float[] pts = new float[] {deltaX / scale * mContentZoomFactor, deltaY / scale * mContentZoomFactor};
            Matrix matrix = new Matrix();
            matrix.setRotate(-getContentRotate());
            matrix.mapPoints(pts);
            setImagePositionAndNotifyChanged(mImageViewPosX + pts[0], mImageViewPosY + pts[1]);
        }
    }

    /**
     * NaN deltas are ignored. With restriction on, the position is shifted for the new angle
     * before rotating, and a missing or unsized container cancels the rotation entirely. The
     * anchor is refreshed afterwards so a following doScale uses the rotated corner.
     */
    public void doRotate(float deltaAngle)
    {
        if(Float.isNaN(deltaAngle))
        {
            return;
        }
        float angle = this.getRotation();
        angle += deltaAngle;
        angle = (angle > 360.0f || angle < -360.0f) ? angle % 360.0f : angle;

        if(mRestrictTransformEnable)
        {
            float[] pts = checkAndCalculateRestrictedPosition(mContentViewPosX, mContentViewPosY, mContentViewWidth, mContentViewHeight, angle);
            if(null == pts)
            {
                return;
            }

            if(pts[0] != mContentViewPosX || pts[1] != mContentViewPosY)
            {
                setContentPosition(pts[0], pts[1]);
                if(null != mTransformListener)
                {
                    mTransformListener.onViewPositionChanged(pts[0], pts[1]);
                }
            }
        }
        setRotation(angle);
        updateScaleAnchorPosition(mScaleHitTest);

        if(null != mTransformListener)
        {
            mTransformListener.onViewRotateChanged(getRotation());
        }
    }

    /**
     * deltaScaleX/Y are factors on the current content size, not on the size at gesture start.
     * Sizes under 2 pixels are rejected. With restriction on but no usable container, shrinking
     * proceeds unrestricted and enlarging is refused. Position is set before dimension, and both
     * trigger invalidateRender.
     */
    public void doScale(int scaleHitTest, float deltaScaleX, float deltaScaleY)
    {
        float viewWidth = mContentViewWidth * deltaScaleX;
        float viewHeight = mContentViewHeight * deltaScaleY;
        //宽度太小或高度太小时不允许继续缩小
        if(viewWidth < 2.0f || viewHeight < 2.0f)
        {
            return;
        }
        // Stored so later translate and rotate steps can refresh the anchor for the same handle.
        mScaleHitTest = scaleHitTest;
        float[] contentPosition = calculateScalePosition(scaleHitTest, viewWidth, viewHeight);
        if(null == contentPosition)
        {
            return;
        }
        float posX = contentPosition[0];
        float posY = contentPosition[1];

        if(mRestrictTransformEnable)
        {
            float[] pts = checkAndCalculateRestrictedPosition(posX, posY, viewWidth, viewHeight, getRotation());
            if(null == pts)
            {
                //缩小时允许继续，放大时不允许
                if(deltaScaleX > 1.0f || deltaScaleY > 1.0f)
                {
                    return;
                }
            }
            else
            {
                posX = pts[0];
                posY = pts[1];
            }
        }

        if(mContentView instanceof CanvasImageView)
        {
            //如果图片编辑编辑框已经达到相框最小的范围则停止继续缩小
            Bitmap frameBitmap = ((CanvasImageView) mContentView).getFrameBitmap();
            Rect frameSizeRect = ((CanvasImageView) mContentView).getFrameStretchRect();
            Rect frameMaskRect = ((CanvasImageView) mContentView).getFrameDisplayRect();
            float scale = ((CanvasImageView) mContentView).getFrameScale();
            if(frameBitmap != null && frameSizeRect != null && frameMaskRect != null && scale > 0)
            {
                // Minimum size that a framed image allows on each axis: the amount by which the
                // display rect exceeds the stretch rect, times the frame scale, or 0 otherwise.
                // Example: 300 vs 200 at scale 0.5 gives 50.
                float frameSizeWidth = frameMaskRect.width() > frameSizeRect.width() ? ((frameMaskRect.width() - frameSizeRect.width()) * scale) : 0.0f;
                float frameSizeHeight = frameMaskRect.height() > frameSizeRect.height() ? ((frameMaskRect.height() - frameSizeRect.height()) * scale) : 0.0f;
                // Blocks only edge drags that shrink past that minimum; growing, and corner or
                // centre drags, still pass.
                if((HT_SCALE_LEFT == scaleHitTest || HT_SCALE_RIGHT == scaleHitTest) && viewWidth <= frameSizeWidth && viewWidth < mContentViewWidth)
                {
                    return;
                }
                if((HT_SCALE_TOP == scaleHitTest || HT_SCALE_BOTTOM == scaleHitTest) && viewHeight <= frameSizeHeight && viewHeight < mContentViewHeight)
                {
                    return;
                }
            }
        }

        setContentPosition(posX, posY);
        setContentDimension(viewWidth, viewHeight);
        //通知监听器
        if(null != mTransformListener)
        {
            mTransformListener.onViewDimensionChanged(viewWidth, viewHeight);
            mTransformListener.onViewPositionChanged(posX, posY);
        }
        if(mContentView instanceof CanvasImageView || mContentView instanceof CanvasSvgView)
        {
            if(mContentView instanceof CanvasImageView)
            {
                //校验图片编辑框位置
                checkAndCorrectImageTransform(false);
            }
            if(null != mImageChangeListener)
            {
                mImageChangeListener.onImageEffectChanged(deltaScaleX, deltaScaleY);
            }
        }
        if(mContentView instanceof CanvasTextView)
        {
            //通知文本监听器
            if(null != mTextChangeListener)
            {
                // Corner and centre drags report only the horizontal factor as a text size change;
                // edge drags report the new box size instead.
                if(HT_SCALE_CENTER == scaleHitTest || HT_SCALE_LEFT_BOTTOM == scaleHitTest || HT_SCALE_RIGHT_BOTTOM == scaleHitTest || HT_SCALE_LEFT_TOP == scaleHitTest || HT_SCALE_RIGHT_TOP == scaleHitTest)
                {
                    mTextChangeListener.onTextSizeChanged(deltaScaleX);
                }
                else if(HT_SCALE_LEFT == scaleHitTest || HT_SCALE_TOP == scaleHitTest || HT_SCALE_RIGHT == scaleHitTest || HT_SCALE_BOTTOM == scaleHitTest)
                {
                    mTextChangeListener.onTextBoxResized(viewWidth, viewHeight);
                }
            }
        }
    }

    /**
     * Closes a gesture started by doTransformStart; this is the only place mIsTransforming is
     * cleared.
     */
    public void doTransformEnd()
    {
        mIsTransforming = false;
        if(null != mTransformListener)
        {
            mTransformListener.onViewTransformEnd();
        }
    }

    public void doTransformStart(int hitTest)
    {
        mIsTransforming = true;
        if(null != mTransformListener)
        {
            mTransformListener.onViewTransformStart(hitTest);
        }
    }

    /**
     * Adds the delta to the content position, not to the view X/Y. Under restriction, a null
     * result (no usable container) leaves the move unrestricted.
     */
    public void doTranslate(float deltaX, float deltaY)
    {
        float x = mContentViewPosX + deltaX;
        float y = mContentViewPosY + deltaY;

        if(mRestrictTransformEnable)
        {
            float[] pts = checkAndCalculateRestrictedPosition(x, y, mContentViewWidth, mContentViewHeight, getRotation());
            if(null != pts)
            {
                x = pts[0];
                y = pts[1];
            }
        }
        setContentPosition(x, y);
        updateScaleAnchorPosition(mScaleHitTest);

        if(null != mTransformListener)
        {
            mTransformListener.onViewPositionChanged(x, y);
        }
    }

    /**
     * Returns the enable flag of the first handle with this code, or false when there is none.
     */
    public boolean getAuxiliaryEnable(int hitTest)
    {
        if(null == mAuxInfoList)
        {
            return false;
        }

        for (AuxiliaryInfo auxInfo : mAuxInfoList)
        {
            if(auxInfo.hitTest == hitTest)
            {
                return auxInfo.enable;
            }
        }
        return false;
    }

    /**
     * The internal list and the padding arrays are returned directly, so changes made by callers
     * alter this view's state.
     */
    public List<AuxiliaryInfo> getAuxiliaryList()
    {
        return mAuxInfoList;
    }

    public float[] getContentAuxPadding()
    {
        return mContentAuxPadding;
    }

    /**
     * Centre of the unrotated content box in container coordinates; rotation does not move it
     * because the pivot is that same centre.
     */
    public float getContentCenterX()
    {
        return mContentViewPosX + mContentViewWidth / 2;
    }

    public float getContentCenterY()
    {
        return mContentViewPosY + mContentViewHeight / 2;
    }

    public float[] getContentExpandSize()
    {
        return mContentExpandSize;
    }

    public float getContentHeight()
    {
        return mContentViewHeight;
    }

    public float[] getContentPadding()
    {
        return mContentViewPadding;
    }

    public float getContentPosX()
    {
        return mContentViewPosX;
    }

    public float getContentPosY()
    {
        return mContentViewPosY;
    }

    /**
     * In a group the item's angle is the group rotation plus the content child's own rotation;
     * otherwise it is this view's rotation.
     */
    public float getContentRotate()
    {
        return mHasGroup ? (mGroupRotate + mContentView.getRotation()) : getRotation();
    }

    public View getContentView()
    {
        return mContentView;
    }

    public Rect getContentViewBound()
    {
        return mContentViewBound;
    }

    /**
     * Axis-aligned bounding box of the rotated content in container coordinates. Example: a 100x50
     * box at (0,0) rotated 90 degrees about (50,25) gives (25,-25,75,75).
     */
    public RectF getContentViewFrame()
    {
        RectF rectF = new RectF();
        rectF.left = mContentViewPosX;
        rectF.top = mContentViewPosY;
        rectF.right = rectF.left + mContentViewWidth;
        rectF.bottom = rectF.top + mContentViewHeight;
        if(getContentRotate() != 0f)
        {
            Matrix matrix = new Matrix();
            matrix.setRotate(getContentRotate(), rectF.centerX(), rectF.centerY());
            matrix.mapRect(rectF);
        }
        return rectF;
    }

    public float getContentWidth()
    {
        return mContentViewWidth;
    }

    public float getContentZoomFactor()
    {
        return mContentZoomFactor;
    }

    public boolean getDirectImageTransformEnable()
    {
        return mDirectImageTransformEnable;
    }

    public View getForegroundView()
    {
        return mForegroundView;
    }

    public boolean getGestureRotateEnable()
    {
        return mGestureRotateEnable;
    }

    public boolean getGestureScaleEnable()
    {
        return mGestureScaleEnable;
    }

    public boolean getGestureTranslateEnable()
    {
        return mGestureTranslateEnable;
    }

    public Bitmap getImageBitmap()
    {
        return mImageBitmap;
    }

    public float getImagePosX()
    {
        return mImageViewPosX;
    }

    public float getImagePosY()
    {
        return mImageViewPosY;
    }

    public float getImageRotate()
    {
        return mImageViewRotate;
    }

    public float getImageScale()
    {
        return mImageViewScale;
    }

    public boolean getLinkageEnable()
    {
        return mLinkageEnable;
    }

    public boolean getLongClickEnable()
    {
        return mLongClickEnable;
    }

    public List<PointF> getSelectedChildLocalBound()
    {
        return mSelectedChildLocalBound;
    }

    public CanvasEditView getSelectedChildView()
    {
        return mSelectedChildView;
    }

    public boolean getSelectedFrameVisible()
    {
        return mSelectedFrameVisible;
    }

    public int getSelectedState()
    {
        return mSelectedState;
    }

    public boolean hasGroup()
    {
        return mHasGroup;
    }

    public boolean isImageAnimating()
    {
        return null != mImageAnimation && mImageAnimation.isRunning();
    }

    public boolean isImageCropping()
    {
        return mIsImageCropping;
    }

    public boolean isImageTransforming()
    {
        return mIsImageTransforming;
    }

    public boolean isTransforming()
    {
        return mIsTransforming;
    }

    /**
     * Handles are checked in list order with 20 pixels of slack on every side, and the first
     * enabled, visible and laid-out one wins. Only if none matches, a point strictly inside the
     * content box (edges excluded) returns HT_CONTENT_VIEW.
     */
    public int localHitTest(float localX, float localY)
    {
        int hitTest = HT_NONE;
        if(null == mAuxInfoList || mAuxInfoList.isEmpty())
        {
            return hitTest;
        }

        for (AuxiliaryInfo auxInfo : mAuxInfoList)
        {
            Rect rect = auxInfo.bound;
            if(auxInfo.enable && auxInfo.visible && null != rect && localX >= rect.left - 20
                    && localX <= rect.right + 20 && localY >= rect.top - 20
                    && localY <= rect.bottom + 20)
            {
                hitTest = auxInfo.hitTest;
                break;
            }
        }
        if(HT_NONE == hitTest && localX > mContentViewPadding[0] && localX < mContentViewWidth + mContentViewPadding[0]
                && localY > mContentViewPadding[1] && localY < mContentViewHeight + mContentViewPadding[1])
        {
            hitTest = HT_CONTENT_VIEW;
        }
        return hitTest;
    }

    /**
     * Changes only the first handle with this code. Its bound is recomputed at the next layout,
     * and the padding it was added with is not recomputed here.
     */
    public void modifyAuxiliaryDrawable(int hitTest, int width, int height, int drawableId)
    {
        if(null == mAuxInfoList)
        {
            return;
        }

        for (AuxiliaryInfo auxInfo : mAuxInfoList)
        {
            if(auxInfo.hitTest == hitTest)
            {
                auxInfo.width = width;
                auxInfo.height = height;
                auxInfo.drawable = getContext().getResources().getDrawable(drawableId);
                break;
            }
        }
    }

    /**
     * Nothing is placed when there are no children.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if(0 == getChildCount())
        {
            return;
        }

        mContentViewBound.left = (int) mContentViewPadding[0];
        mContentViewBound.top = (int) mContentViewPadding[1];
        mContentViewBound.right = (int) ((r - l) - mContentViewPadding[2]);
        mContentViewBound.bottom = (int) ((b - t) - mContentViewPadding[3]);

        //更新位置
        if(null != mAuxInfoList)
        {
            for (AuxiliaryInfo auxInfo : mAuxInfoList)
            {
                // Scaling handle size by the inverse zoom keeps handles the same size on screen
                // while the container zooms.
                auxInfo.bound = auxInfo.getGravityBound(mContentViewBound, 1.0f / mContentZoomFactor);
            }
        }

        for(int i = 0; i < getChildCount(); ++i)
        {
            View child = getChildAt(i);
            if(null == child)
            {
                continue;
            }

            if(mContentView == child)
            {
                // The content child covers the content box plus the expand size on each side.
                // Example: handle padding 20 and expand 5 give padding 20, and the child starts at
                // 15, which is 5 pixels left of the content box.
                int leftOffset = (mContentExpandSize[0] > mContentAuxPadding[0]) ? 0 : (int)(mContentAuxPadding[0] - mContentExpandSize[0]);
                int topOffset = (mContentExpandSize[1] > mContentAuxPadding[1]) ? 0 : (int)(mContentAuxPadding[1] - mContentExpandSize[1]);
                int rightOffset = (mContentExpandSize[2] > mContentAuxPadding[2]) ? (r - l) : (int)((r - l) - (mContentAuxPadding[2] - mContentExpandSize[2]));
                int bottomOffset = (mContentExpandSize[3] > mContentAuxPadding[3]) ? (b - t) : (int)((b - t) - (mContentAuxPadding[3] - mContentExpandSize[3]));

                child.layout(leftOffset, topOffset, rightOffset, bottomOffset);
            }
            else if(mForegroundView == child)
            {
                //和内容视图占用同样的空间
                int leftOffset = (int) Math.max(mContentAuxPadding[0], mContentExpandSize[0]);
                int topOffset = (int) Math.max(mContentAuxPadding[1], mContentExpandSize[1]);
                int rightOffset = (int) ((r - l) - Math.max(mContentAuxPadding[2], mContentExpandSize[2]));
                int bottomOffset = (int) ((b - t) - Math.max(mContentAuxPadding[3], mContentExpandSize[3]));

                child.layout(leftOffset, topOffset, rightOffset, bottomOffset);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if(0 == getChildCount())
        {
            return;
        }

        final int childCount = getChildCount();
        for(int i = 0; i < childCount; i++)
        {
            if(getChildAt(i) != null)
            {
                // Children are measured with the incoming specs, but this view's own size is
                // forced below.
                measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
            }
        }
        // The pivot is the content centre inside the padded view, so setRotation spins the item
        // about its content centre, as the conversions assume.
        setPivotX(mContentViewWidth / 2 + mContentViewPadding[0]);
        setPivotY(mContentViewHeight / 2 + mContentViewPadding[1]);

        //设置大小
        int width = (int) (mContentViewWidth + mContentViewPadding[0] + mContentViewPadding[2]);
        int height = (int) (mContentViewHeight + mContentViewPadding[1] + mContentViewPadding[3]);
        setMeasuredDimension(width, height);
    }

    /**
     * The listener receives local coordinates that include the padding offset, not
     * content-relative ones.
     */
    public void onViewClicked(float worldX, float worldY)
    {
        float[] point = new float[2];
        convertWorldPtToLocalPt(worldX, worldY, point);
        if(null != mFunctionListener)
        {
            mFunctionListener.onViewClicked(point[0], point[1]);
        }
    }

    public void onViewDoubleClicked(float worldX, float worldY)
    {
        float[] point = new float[2];
        convertWorldPtToLocalPt(worldX, worldY, point);
        if(null != mFunctionListener)
        {
            mFunctionListener.onViewDoubleClicked(point[0], point[1]);
        }
    }

    public void onViewLongClicked(float worldX, float worldY)
    {
        float[] point = new float[2];
        convertWorldPtToLocalPt(worldX, worldY, point);
        if(null != mFunctionListener)
        {
            mFunctionListener.onViewLongClicked(point[0], point[1]);
        }
    }

    /**
     * Returns early when the state already matches, so the listener fires only on a change. From
     * ALWAYS or DISABLED, selecting sets NORMAL and deselecting sets NULL.
     */
    public void onViewSelected(boolean selected)
    {
        if(mSelectedState == (selected ? SELECTED_STATE_NORMAL : SELECTED_STATE_NULL))
        {
            return;
        }

        mSelectedState = selected ? SELECTED_STATE_NORMAL : SELECTED_STATE_NULL;
        invalidate();//强制通知刷新
        if(null != mFunctionListener)
        {
            mFunctionListener.onViewSelected(selected);
        }
    }

    /**
     * Disabling also hides every handle; enabling does not show any, and visibility returns at the
     * next invalidateAuxiliary.
     */
    public void setAllAuxiliaryEnable(boolean enable)
    {
        if(null == mAuxInfoList)
        {
            return;
        }

        for (AuxiliaryInfo auxInfo : mAuxInfoList)
        {
            auxInfo.enable = enable;
            if(!enable)
            {
                auxInfo.visible = false;
            }
        }
    }

    public void setAuxiliaryEnable(int hitTest, boolean enable)
    {
        if(null == mAuxInfoList)
        {
            return;
        }

        for (AuxiliaryInfo auxInfo : mAuxInfoList)
        {
            if(auxInfo.hitTest == hitTest)
            {
                auxInfo.enable = enable;
                if(!enable)
                {
                    auxInfo.visible = false;
                }
                break;
            }
        }
    }

    /**
     * A disabled handle is always forced hidden, whatever visibility is requested.
     */
    public void setAuxiliaryVisible(int hitTest, boolean visible)
    {
        if(null == mAuxInfoList)
        {
            return;
        }

        for (AuxiliaryInfo auxInfo : mAuxInfoList)
        {
            if(auxInfo.hitTest == hitTest)
            {
                auxInfo.visible = auxInfo.enable ? visible : false;
                break;
            }
        }
    }

    //设置内容视图大小信息
    public void setContentDimension(float width, float height)
    {
        if(null == mContentView || width < 0.0f || height < 0.0f)
        {
            return;
        }

        mContentViewWidth = width;
        mContentViewHeight = height;
        if(mContentView instanceof CanvasBaseEffectView)
        {
            ((CanvasBaseEffectView)mContentView).setContentDimension(width, height);
        }
        invalidateRender();
    }

    /**
     * Repeats the guard so the listener is not notified for a size that setContentDimension would
     * ignore.
     */
    public void setContentDimensionAndNotifyChanged(float width, float height)
    {
        if(null == mContentView || width < 0.0f || height < 0.0f)
        {
            return;
        }

        setContentDimension(width, height);
        if(null != mTransformListener)
        {
            mTransformListener.onViewDimensionChanged(width, height);
        }
    }

    //设置视图透明度
    public void setContentOpacity(float opacityFactor)
    {
        if(mContentView == null)
        {
            return;
        }

        mContentView.setAlpha(opacityFactor);
    }

    /**
     * No restriction is applied here; only the gesture methods consult
     * checkAndCalculateRestrictedPosition.
     */
    public void setContentPosition(float posX, float posY)
    {
        this.mContentViewPosX = posX;
        this.mContentViewPosY = posY;

        invalidateRender();
    }

    public void setContentPositionAndNotifyChanged(float posX, float posY)
    {
        setContentPosition(posX, posY);
        if(null != mTransformListener)
        {
            mTransformListener.onViewPositionChanged(posX, posY);
        }
    }

    /**
     * Null is ignored. The old content is removed and the new view is detached from any previous
     * parent before adding, since a view can have only one parent. It gets WRAP_CONTENT params if
     * it has none. Its width and height params are copied onto this view's own params, though
     * onMeasure still sets the measured size. The foreground is raised afterwards because addView
     * appends on top.
     */
    public void setContentView(View view)
    {
        if(null == view)
        {
            return;
        }

        if(null != mContentView && indexOfChild(mContentView) >= 0)
        {
            //移除内容控件
            removeView(mContentView);
        }

        mContentView = view;

        if(null != mContentView.getParent())
        {
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
        }
        LayoutParams params = mContentView.getLayoutParams();
        if(null == params)
        {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mContentView.setLayoutParams(params);
        }
        addView(mContentView);
        LayoutParams lp = getLayoutParams();
        if(null != lp)
        {
            lp.width = params.width;
            lp.height = params.height;
        }
        else
        {
            lp = new LayoutParams(params.width, params.height);
        }
        setLayoutParams(lp);

        if(null != mForegroundView && indexOfChild(mForegroundView) >= 0)
        {
            //将前景视图提到最上层
            mForegroundView.bringToFront();
        }
    }

    public void setDirectImageTransformEnable(boolean enable)
    {
        this.mDirectImageTransformEnable = enable;
    }

    public void setEditViewContainer(CanvasEditViewContainer editViewContainer)
    {
        mEditViewContainer = editViewContainer;
    }

    /**
     * The old foreground is removed first. Passing null just clears it; otherwise the view is
     * detached from its old parent and added last, so it draws above the content.
     */
    public void setForegroundView(View view)
    {
        if(null != mForegroundView && indexOfChild(mForegroundView) >= 0)
        {
            removeView(mForegroundView);
        }
        mForegroundView = view;
        if(null != mForegroundView)
        {
            if(null != mForegroundView.getParent())
            {
                ((ViewGroup) mForegroundView.getParent()).removeView(mForegroundView);
            }
            if(null == mForegroundView.getLayoutParams())
            {
                mForegroundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            addView(mForegroundView);
        }
    }

    public void setFunctionListener(OnViewFunctionListener functionListener)
    {
        this.mFunctionListener = functionListener;
    }

    public void setGestureRotateEnable(boolean gestureRotateEnable)
    {
        this.mGestureRotateEnable = gestureRotateEnable;
    }

    public void setGestureScaleEnable(boolean gestureScaleEnable)
    {
        this.mGestureScaleEnable = gestureScaleEnable;
    }

    public void setGestureTranslateEnable(boolean gestureTranslateEnable)
    {
        this.mGestureTranslateEnable = gestureTranslateEnable;
    }

    public void setGroupRotate(float groupRotate)
    {
        this.mGroupRotate = groupRotate;
    }

    public void setHasGroup(boolean hasGroup)
    {
        this.mHasGroup = hasGroup;
    }

    //设置图片
    public void setImageBitmap(Bitmap bitmap)
    {
        if(null == bitmap)
        {
            return;
        }

        if(mContentView instanceof CanvasImageView)
        {
            mImageBitmap = bitmap;
            ((CanvasImageView)mContentView).requestMeasureAndInvalidate();
        }
    }

    public void setImageChangeListener(OnImageChangeListener imageChangeListener)
    {
        this.mImageChangeListener = imageChangeListener;
    }

    /**
     * Updates the field and the image child without notifying; the NotifyChanged variant adds the
     * listener call.
     */
    public void setImagePosition(float posX, float posY)
    {
        if(mContentView instanceof CanvasImageView)
        {
            mImageViewPosX = posX;
            mImageViewPosY = posY;
            ((CanvasImageView)mContentView).setContentPosition(posX, posY);
        }
    }

    public void setImagePositionAndNotifyChanged(float posX, float posY)
    {
        if(mContentView instanceof CanvasImageView)
        {
            setImagePosition(posX, posY);
            if(null != mImageChangeListener)
            {
                mImageChangeListener.onImagePositionChanged(posX, posY);
            }
        }
    }

    public void setImageRotate(float angle)
    {
        if(mContentView instanceof CanvasImageView)
        {
            mImageViewRotate = angle;
            ((CanvasImageView) mContentView).setContentRotate(angle);
        }
    }

    //设置图片缩放比率
    public void setImageScale(float scaleFactor)
    {
        if(mContentView instanceof CanvasImageView)
        {
            mImageViewScale = scaleFactor;
            ((CanvasImageView) mContentView).setContentScale(scaleFactor);
        }
    }

    /**
     * The parent is invalidated so it can redraw with the new cropping state. The image child gets
     * display mode 1 while cropping and 0 otherwise.
     */
    public void setIsImageCropping(boolean isImageCropping)
    {
        //重绘父视图
        mIsImageCropping = isImageCropping;
        if(null != getParent() && getParent() instanceof ViewGroup)
        {
            ((ViewGroup) getParent()).invalidate();
        }
        if(mContentView instanceof CanvasImageView)
        {
            ((CanvasImageView) mContentView).setDisplayMode(isImageCropping ? 1 : 0);
        }
    }

    public void setLinkageEnable(boolean linkageEnable)
    {
        this.mLinkageEnable = linkageEnable;
    }

    public void setLongClickEnable(boolean longClickEnable)
    {
        this.mLongClickEnable = longClickEnable;
    }

    public void setRestrictTransformEnable(boolean restrictTransformEnable)
    {
        this.mRestrictTransformEnable = restrictTransformEnable;
    }

    /**
     * Shifts the caller's points in place by the current left/top padding. Passing the same list
     * twice shifts it twice, and later padding changes are not reflected.
     */
    public void setSelectedChildLocalBound(List<PointF> selectedChildLocalBound)
    {
        mSelectedChildLocalBound = selectedChildLocalBound;
        //这里修改点的坐标到内容视图左上角坐标原点
        if(null != mSelectedChildLocalBound && null != mContentViewPadding)
        {
            float offsetX = mContentViewPadding[0];
            float offsetY = mContentViewPadding[1];
            for(PointF pt : mSelectedChildLocalBound)
            {
                pt.offset(-offsetX, -offsetY);
            }
        }
    }

    public void setSelectedChildView(CanvasEditView selectedChildView)
    {
        this.mSelectedChildView = selectedChildView;
    }

    public void setSelectedFrameVisible(boolean selectedFrameVisible)
    {
        this.mSelectedFrameVisible = selectedFrameVisible;
    }

    /**
     * Unlike onViewSelected, this neither redraws nor notifies the function listener.
     */
    public void setSelectedState(int selectState)
    {
        this.mSelectedState = selectState;
    }

    public void setTextChangeListener(OnTextChangeListener textChangeListener)
    {
        this.mTextChangeListener = textChangeListener;
    }
    
    public void setTransformListener(OnViewTransformListener listener)
    {
        this.mTransformListener = listener;
    }

    /**
     * Grows, and never shrinks, the padding on the side the handle is anchored to, by half the
     * handle size adjusted by its offset. The offset is added on left and top and subtracted on
     * right and bottom, mirroring getGravityBound. Example: a 68-wide left handle with offset 0
     * gives 34; int division makes a 69-wide one give 34 as well. A centred axis adds no padding.
     */
    public void updateContentAuxPadding(AuxiliaryInfo auxInfo)
    {
        int horizontalGravity = auxInfo.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int verticalGravity = auxInfo.gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if(Gravity.LEFT == horizontalGravity)
        {
            float offsetX = auxInfo.width / 2 + auxInfo.gravityOffset[0];
            if(offsetX > mContentAuxPadding[0])
            {
                mContentAuxPadding[0] = offsetX;
            }
        }
        else if(Gravity.RIGHT == horizontalGravity)
        {
            float offsetX = auxInfo.width / 2 - auxInfo.gravityOffset[0];
            if(offsetX > mContentAuxPadding[2])
            {
                mContentAuxPadding[2] = offsetX;
            }
        }
        if(Gravity.TOP == verticalGravity)
        {
            float offsetY = auxInfo.height / 2 + auxInfo.gravityOffset[1];
            if(offsetY > mContentAuxPadding[1])
            {
                mContentAuxPadding[1] = offsetY;
            }
        }
        else if(Gravity.BOTTOM == verticalGravity)
        {
            float offsetY = auxInfo.height / 2 - auxInfo.gravityOffset[1];
            if(offsetY > mContentAuxPadding[3])
            {
                mContentAuxPadding[3] = offsetY;
            }
        }
    }

    /**
     * Expand size is competed against the handle padding per side in invalidateRender, and the
     * larger one wins.
     */
    public void updateContentExpandSize(float left, float top, float right, float bottom)
    {
        mContentExpandSize[0] = left;
        mContentExpandSize[1] = top;
        mContentExpandSize[2] = right;
        mContentExpandSize[3] = bottom;

        //重新计算内容视图的padding和位置
        invalidateRender();
    }

    //更新缩放比率
    public void updateContentZoomFactor(float zoomFactor)
    {
        if(zoomFactor <= 0.0f)
        {
            return;
        }

        mContentZoomFactor = zoomFactor;
        //更新位置
        if(null != mAuxInfoList && null != mContentViewBound && !mContentViewBound.isEmpty())
        {
            for (AuxiliaryInfo auxInfo : mAuxInfoList)
            {
                auxInfo.bound = auxInfo.getGravityBound(mContentViewBound, 1.0f / zoomFactor);
            }
        }
        invalidateAuxiliary();
    }

    /**
     * Converts the world point into local space before hit testing, so rotation and view position
     * are accounted for.
     */
    public int worldHitTest(float worldX, float worldY)
    {
        float[] point = new float[2];
        convertWorldPtToLocalPt(worldX, worldY, point);
        return localHitTest(point[0], point[1]);
    }

    //角标
    public class AuxiliaryInfo
    {
        public int width;
        public int height;
        public Drawable drawable;
        public int gravity;
        public int[] gravityOffset;
        //角标点击区域
        public Rect bound;
        public int hitTest;
        public boolean enable;
        public boolean visible;

        /**
         * New handles start enabled and visible with a zero offset.
         */
        public AuxiliaryInfo(int width, int height, Drawable drawable, int gravity, int hitTest)
        {
            this.width = width;
            this.height = height;
            this.drawable = drawable;
            this.gravity = gravity;
            this.hitTest = hitTest;

            this.gravityOffset = new int[] {0, 0};

            this.visible = true;
            this.enable = true;
        }

        /**
         * Centres the handle on the container edge, or on its centre, according to gravity, with
         * size and offset multiplied by scale. Example: container (34,34,234,134), LEFT|TOP
         * gravity, 68x68, scale 1 gives (0,0,68,68).
         */
        public Rect getGravityBound(Rect container, float scale)
        {
            //计算中心点X坐标
            int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            int posX = Gravity.LEFT == horizontalGravity ? container.left : (Gravity.RIGHT == horizontalGravity ? container.right : container.centerX());

            //计算中心点Y坐标
            int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int posY = Gravity.TOP == verticalGravity ? container.top : (Gravity.BOTTOM == verticalGravity ? container.bottom : container.centerY());
            
            return new Rect((int)(posX - width * scale / 2 - gravityOffset[0] * scale), (int)(posY - height * scale / 2 - gravityOffset[1] * scale),
                    (int)(posX + width * scale / 2 - gravityOffset[0] * scale), (int)(posY + height * scale / 2 - gravityOffset[1] * scale));
        }

        /**
         * The offset is subtracted from the handle position, so positive values move the handle
         * left and up.
         */
        public void setGravityOffset(int leftOffset, int topOffset)
        {
            gravityOffset[0] = leftOffset;
            gravityOffset[1] = topOffset;
        }
    }

    /**
     * Positions are the content top-left in container coordinates, rotation is in degrees, and
     * dimensions are the unzoomed content size.
     */
    public interface OnViewTransformListener
    {
        void onViewTransformStart(int hitTest);

        void onViewTransformEnd();

        void onViewPositionChanged(float posX, float posY);

        void onViewRotateChanged(float rotate);

        void onViewDimensionChanged(float width, float height);
    }

    /**
     * Coordinates are this view's local space as produced by convertWorldPtToLocalPt, including
     * padding.
     */
    public interface OnViewFunctionListener
    {
        void onViewSelected(boolean selected);

        void onViewClicked(float localX, float localY);

        void onViewLongClicked(float localX, float localY);

        void onViewDoubleClicked(float localX, float localY);
    }

    /**
     * Dimensions are the bitmap size times the image scale. The effect factors are the per-step
     * scale factors passed to doScale.
     */
    public interface OnImageChangeListener
    {
        void onImagePositionChanged(float posX, float posY);

        void onImageRotateChanged(float rotate);

        void onImageDimensionChanged(float width, float height);

        void onImageEffectChanged(float effectWidthFactor, float effectHeightFactor);
    }

    /**
     * sizeFactor is the horizontal per-step scale factor from a corner or centre drag; resize
     * carries the new unzoomed box size from an edge drag.
     */
    public interface OnTextChangeListener
    {
        void onTextSizeChanged(float sizeFactor);

        void onTextBoxResized(float width, float height);
    }
}
