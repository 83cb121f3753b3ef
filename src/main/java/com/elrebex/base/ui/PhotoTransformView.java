/*
 * Shows a bitmap under a dimmed overlay with a clear crop rectangle. The user can pan, pinch and
 * resize that rectangle through corner and edge handles, and setRotate turns the image. Setters
 * store their input and call requestLayout. onLayout then sizes the largest centered area for the
 * ratio, picks mInitScale so the bitmap covers it and builds a scaled display copy; nothing is
 * drawn before that. Drawing and correctTransform share one chain: translate to the view center,
 * scale by mInitScale, then apply mImageMatrix in bitmap-centered pixels. onTouchEvent edits
 * mImageMatrix or mAreaRect from snapshots taken at ACTION_DOWN. On release the area snaps back to
 * full size with a compensating matrix change, and correctTransform scales or shifts the image,
 * optionally animated, so it still covers the area.
 */
package com.elrebex.base.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.elrebex.base.R;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.MathUtil;
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片裁剪View
 */
public class PhotoTransformView extends View
{
    /**
     * DRAG is entered on the first finger down and ZOOM once a second finger lands. Any finger
     * lifting sets NONE, after which moves change nothing until the next ACTION_DOWN.
     */
    public static final int TOUCH_MODE_NONE = 0;
    public static final int TOUCH_MODE_DRAG = 1;
    public static final int TOUCH_MODE_ZOOM = 2;
    //点击点未命中要操作的内容
    public static final int HT_NONE = -1;
    //点击点命中要操作的是图片内容
    public static final int HT_CONTENT_VIEW = 0;
    //拖动方向常量
    public static final int HT_AREA_LEFT = 1001;
    /**
     * HT_AREA_LEFT through HT_AREA_RIGHT_BOTTOM form the contiguous range 1001 to 1008.
     * onTouchEvent tests that range with >= and <= to tell a handle drag from a content drag, so
     * any new handle code must lie inside it.
     */
    public static final int HT_AREA_TOP = 1002;
    public static final int HT_AREA_RIGHT = 1003;
    public static final int HT_AREA_BOTTOM = 1004;
    public static final int HT_AREA_LEFT_TOP = 1005;
    public static final int HT_AREA_RIGHT_TOP = 1006;
    public static final int HT_AREA_LEFT_BOTTOM = 1007;
    public static final int HT_AREA_RIGHT_BOTTOM = 1008;

    /**
     * 屏蔽移动
     */
    public static final int AREA_MODE_FIX = 0;
    /**
     * 不屏蔽移动
     */
    public static final int AREA_MODE_FREE = 1;
    /**
     * 直接展示裁剪后的图
     */
    public static final int AREA_MODE_EMPTY = 2;

    //图片
    private Bitmap mBitmap = null;
    /**
     * mShowBitmap is the copy ImageUtil.scaleBitmap returns for the current mInitScale. onDraw
     * maps it onto a rect the size of mBitmap, so it stands in for mBitmap on screen, while
     * mBitmap's size is used for all geometry.
     */
    private Bitmap mShowBitmap = null;
    //图片显示初始缩放比,使用时需要乘上总体缩放比
    private float mInitScale = 1.0f;
    /**
     * mRotate is the angle in degrees that setRotate keeps and uses to apply only the change.
     * mImageMatrix is the user transform in unscaled bitmap pixels with the bitmap center at the
     * origin, applied after a translate to the view center and a scale by mInitScale.
     */
    private float mRotate = 0f;
    private Matrix mImageMatrix = null;

    //区域比例
    private float mAreaRatio = 1.0f;
    /**
     * mAreaRect is the crop rectangle in view pixels. Between gestures it equals
     * getMaxAreaRect(mAreaRatio) and so is centered in the view, which the release handling in
     * onTouchEvent relies on.
     */
    private RectF mAreaRect = null;
    private float mAreaMarginTop = 0f;
    private float mAreaMarginBottom = 0f;
    private float mAreaMarginLeft = 0f;
    private float mAreaMarginRight = 0f;
    //是否不锁定区域比例
    private int mAreaMode = AREA_MODE_FIX;
    /**
     * When false, correctAndInvalidate only redraws, so the image may leave parts of the crop area
     * uncovered.
     */
    private boolean mNeedCorrect = true;

    /**
     * Progress of the correction animation, read by onDraw only while mAnimator runs. It is a
     * scale and then a translate in image coordinates, going from identity to the target that
     * onAnimationEnd bakes into mImageMatrix.
     */
    private float mAnimateScale = 1.0f;
    private float mAnimateTransX = 1.0f;
    private float mAnimateTransY = 1.0f;
    private ValueAnimator mAnimator = null;

    /**
     * Handles are kept in insertion order and getHitTest returns the first match, so corners,
     * added first, win over edges where their enlarged bounds overlap.
     */
    private List<AreaAuxiliaryInfo> mAreaAuxInfoList;
    //手指触摸相关
    private int mHitTest = HT_NONE;
    private int mTouchMode = TOUCH_MODE_NONE;
    /**
     * Snapshots taken on ACTION_DOWN, with the matrix taken again on ACTION_POINTER_DOWN. Each
     * move rebuilds state from them plus the total finger offset, so deltas never accumulate.
     */
    private float mTouchDownX = 0f;
    private float mTouchDownY = 0f;
    private float mTouchDownSpacing = 1f;
    private Matrix mTouchDownMatrix = null;
    private RectF mTouchDownRect = null;

    //画笔
    private Paint mPaint;

    /**
     * Optional ScrollView that is told to stop intercepting touches from ACTION_DOWN until the
     * gesture ends, so drags reach this view.
     */
    private ScrollView mDisallowTouchScrollView = null;

    public PhotoTransformView(Context context)
    {
        this(context, null);
    }

    public PhotoTransformView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PhotoTransformView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // Matrices and rects are created before the handles, and setAreaMode runs last because its
        // setAuxiliaryVisible calls need the filled handle list.
        super(context, attrs, defStyleAttr);
        mImageMatrix = new Matrix();
        mTouchDownMatrix = new Matrix();
        mAreaRect = new RectF();
        mTouchDownRect = new RectF();

        //设置四个角附加信息
        addAreaAuxiliaryInfo(102, 102, R.drawable.transform_lt_corner, Gravity.LEFT | Gravity.TOP, new int[]{-38, -38}, HT_AREA_LEFT_TOP);
        // Corner handles are 102 px squares, and getGravityBound subtracts the offset. So left-top
        // {-38, -38} puts the handle center 38 px right of and below its corner, and each corner's
        // signs likewise pull it 38 px into the area.
        addAreaAuxiliaryInfo(102, 102, R.drawable.transform_lb_corner, Gravity.LEFT | Gravity.BOTTOM, new int[]{-38, 38}, HT_AREA_LEFT_BOTTOM);
        addAreaAuxiliaryInfo(102, 102, R.drawable.transform_rt_corner, Gravity.RIGHT | Gravity.TOP, new int[]{38, -38}, HT_AREA_RIGHT_TOP);
        addAreaAuxiliaryInfo(102, 102, R.drawable.transform_rb_corner, Gravity.RIGHT | Gravity.BOTTOM, new int[]{38, 38}, HT_AREA_RIGHT_BOTTOM);

        //设置四条边附加信息
        addAreaAuxiliaryInfo(99, 24, R.drawable.transform_horizontal_edge, Gravity.CENTER | Gravity.TOP, null, HT_AREA_TOP);
        // Edge handles have no offset, so they sit centered on the midpoint of their edge.
        addAreaAuxiliaryInfo(24, 99, R.drawable.transform_vertical_edge, Gravity.CENTER | Gravity.LEFT, null, HT_AREA_LEFT);

        addAreaAuxiliaryInfo(99, 24, R.drawable.transform_horizontal_edge, Gravity.CENTER | Gravity.BOTTOM, null, HT_AREA_BOTTOM);
        addAreaAuxiliaryInfo(24, 99, R.drawable.transform_vertical_edge, Gravity.CENTER | Gravity.RIGHT, null, HT_AREA_RIGHT);

        //画笔
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // One paint serves the bitmap, the dark overlay layer and the XOR cut-out. onDraw sets its
        // Xfermode only around the cut-out and clears it afterwards, so the other uses stay plain.
        mPaint.setFilterBitmap(true);

        //0FIX固定裁剪框 1FREE自由裁剪 EMPTY直接展示裁剪后的图
        setAreaMode(AREA_MODE_FIX);
    }

    /**
     * 添加区域附加信息
     *
     * @param w       图片宽度
     * @param h       图片高度
     * @param resId   图片资源id
     * @param gravity 布局样式
     * @param offset  偏移位置
     * @param hitTest 命中编号
     */
    private void addAreaAuxiliaryInfo(int w, int h, int resId, int gravity, int[] offset, int hitTest)
    {
        if (mAreaAuxInfoList == null)
        {
            mAreaAuxInfoList = new ArrayList<>();
        }

        // Every handle starts visible; setAreaMode then hides those its mode does not allow.
        AreaAuxiliaryInfo info = new AreaAuxiliaryInfo(w, h, getContext().getResources().getDrawable(resId), gravity, hitTest);
        if (offset != null)
        {
            info.setGravityOffset(offset[0], offset[1]);
        }
        mAreaAuxInfoList.add(info);
    }

    /**
     * 校正变换,若是超过范围则画面滚回来
     *
     * @param isAnim 是否使用动画
     */
    private void correctTransform(boolean isAnim)
    {
        // There is nothing to fit until onLayout has set a bitmap and a non-empty area.
        if (mBitmap == null || mAreaRect == null || mAreaRect.isEmpty())
        {
            return;
        }

        // Ending a running correction fires its end listener, which bakes the pending scale and
        // translate into mImageMatrix. The new computation therefore starts from the real current
        // transform.
        if (mAnimator != null && mAnimator.isRunning())
        {
            mAnimator.end();
        }

        Matrix matrix = new Matrix();
        // This is the chain onDraw uses, without the animation terms. Its inverse takes view
        // pixels back to bitmap coordinates, where the bitmap spans -w/2 to w/2 and -h/2 to h/2.
        matrix.setTranslate(getWidth() / 2f, getHeight() / 2f);
        matrix.preScale(mInitScale, mInitScale);
        matrix.preConcat(mImageMatrix);

        Matrix reMatrix = new Matrix();
        matrix.invert(reMatrix);

        //将裁剪区域反应射为未变换的区域
        RectF reAreaRect = new RectF(mAreaRect);
        // reAreaRect is now the axis-aligned bounds of the bitmap-plane region the crop area
        // shows; with rotation this is the rotated area's bounding box.
        reMatrix.mapRect(reAreaRect);

        //计算对齐裁剪区域需要的缩放量
        float needScale = Math.max(1.0f, Math.max(reAreaRect.width() / mBitmap.getWidth(), reAreaRect.height() / mBitmap.getHeight()));
        // needScale, never below 1, is how much the image must grow so that region fits inside the
        // bitmap. Pre-scaling the image by s shrinks the region by s about the bitmap center, so
        // it is divided here. Example: a bitmap 1000 wide and a region 1500 wide give needScale
        // 1.5 and a region 1000 wide.
        if (needScale > 1.0f)
        {
            reAreaRect.set(reAreaRect.left / needScale, reAreaRect.top / needScale, reAreaRect.right / needScale, reAreaRect.bottom / needScale);
        }

        float transX = 0.0f;
        float transY = 0.0f;
        // After the scaling above the region is no wider than the bitmap, so at most one side
        // sticks out. transX is then the shift that puts that side on the bitmap edge, since
        // preTranslate(t) moves the region by -t. Example: width 1000 and left -600 give transX
        // -100 and a new left of -500.
        if (reAreaRect.left < -mBitmap.getWidth() / 2.0f)
        {
            transX = reAreaRect.left + mBitmap.getWidth() / 2.0f;
        }
        else if (reAreaRect.right > mBitmap.getWidth() / 2.0f)
        {
            transX = reAreaRect.right - mBitmap.getWidth() / 2.0f;
        }

        // Same rule vertically.
        if (reAreaRect.top < -mBitmap.getHeight() / 2.0f)
        {
            transY = reAreaRect.top + mBitmap.getHeight() / 2.0f;
        }
        else if (reAreaRect.bottom > mBitmap.getHeight() / 2.0f)
        {
            transY = reAreaRect.bottom - mBitmap.getHeight() / 2.0f;
        }

        // The image already covers the area, so it is only redrawn.
        if (needScale <= 1.0f && transX == 0.0f && transY == 0.0f)
        {
            invalidate();
            return;
        }

        // Without animation the scale is applied before the translate, the same order in which
        // transX and transY were computed on the divided rect.
        if (!isAnim)
        {
            mAnimator = null;
            mImageMatrix.preScale(needScale, needScale);
            mImageMatrix.preTranslate(transX, transY);
            invalidate();
            return;
        }
        //播放动画
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Runs for 100 ms; onTouchEvent ignores input while it runs.
        mAnimator.setDuration(100);
        final float targetScale = needScale;
        final float targetTransX = transX;
        final float targetTransY = transY;
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float fraction = (float) animation.getAnimatedValue();
                // Interpolates from identity toward the target. For example, at fraction 0.5 with
                // needScale 1.5 the scale is 1.25 and each shift is half its target.
                mAnimateScale = 1.0f + (targetScale - 1.0f) * fraction;
                mAnimateTransX = targetTransX * fraction;
                mAnimateTransY = targetTransY * fraction;
                invalidate();
            }
        });
        mAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // The target is baked into mImageMatrix and mAnimator is cleared, so later frames
                // apply it once through the matrix instead of through the animation terms.
                mAnimator = null;
                mImageMatrix.preScale(targetScale, targetScale);
                mImageMatrix.preTranslate(targetTransX, targetTransY);
                invalidate();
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

        mAnimator.start();
    }

    /**
     * 获取所在位置对应操作命令类型,未命中附加信息时视为操作图片内容
     */
    private int getHitTest(float x, float y)
    {
        // The default is the image itself, so any point outside every visible handle pans or
        // pinches it. Each handle's bound is enlarged by 5 dp (through ScreenUtil.dp2px) on all
        // sides, and the point is truncated to ints before the test. Empty bounds are skipped.
        int mHitTest = HT_CONTENT_VIEW;
        int touchRange = ScreenUtil.dp2px(5);
        if (mAreaAuxInfoList != null)
        {
            for (AreaAuxiliaryInfo info : mAreaAuxInfoList)
            {
                if (info.visible == false)
                {
                    continue;
                }
                //在图片边框扩展一个范围作为点击区域
                Rect hitBound = new Rect(info.bound);
                if (hitBound.isEmpty())
                {
                    continue;
                }
                hitBound.inset(-touchRange, -touchRange);
                if (hitBound.contains((int) x, (int) y))
                {
                    mHitTest = info.hitTest;
                    break;
                }
            }
        }

        return mHitTest;
    }

    /**
     * 获取最大裁剪区域
     */
    private RectF getMaxAreaRect(float areaRatio)
    {
        // The area may use the view size minus 40 dp and the margins on each axis. It takes the
        // largest size of the given width/height ratio that fits and is always centered in the
        // view; margins only reduce the size. Example: a 1080x1920 view with dp2px(40) = 120 and
        // no margins has limits 960x1800, and ratio 1 gives 960x960 at (60, 480, 1020, 1440).
        float maxAreaWidth = getWidth() - ScreenUtil.dp2px(40) - mAreaMarginLeft - mAreaMarginRight;
        float maxAreaHeight = getHeight() - ScreenUtil.dp2px(40) - mAreaMarginTop - mAreaMarginBottom;

        float areaWidth;
        float areaHeight;

        if (maxAreaHeight * areaRatio > maxAreaWidth)
        {
            areaWidth = maxAreaWidth;
            areaHeight = areaWidth / areaRatio;
        }
        else
        {
            areaHeight = maxAreaHeight;
            areaWidth = areaHeight * areaRatio;
        }

        return new RectF((getWidth() - areaWidth) / 2f, (getHeight() - areaHeight) / 2f, (getWidth() + areaWidth) / 2f, (getHeight() + areaHeight) / 2f);
    }

    /**
     * 获取手指两点间距离
     */
    private float getTouchSpacing(MotionEvent event)
    {
        // Needs at least two pointers and always uses pointer indices 0 and 1.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Sets only the first handle with this code; the constructor gives each handle a distinct
     * code.
     */
    private void setAuxiliaryVisible(int hitTest, boolean visible)
    {
        if (mAreaAuxInfoList == null)
        {
            return;
        }

        for (AreaAuxiliaryInfo info : mAreaAuxInfoList)
        {
            if (info.hitTest == hitTest)
            {
                info.visible = visible;
                break;
            }
        }
    }

    /**
     * 更新每个附加信息绘制范围
     */
    private void updateAreaAuxiliaryBound()
    {
        // Bounds must be recomputed after every change to mAreaRect, since hit testing and drawing
        // both read info.bound. The area is rounded to whole pixels first.
        if (mAreaAuxInfoList == null || mAreaRect == null || mAreaRect.isEmpty())
        {
            return;
        }

        Rect areaBound = new Rect();
        mAreaRect.round(areaBound);
        for (AreaAuxiliaryInfo info : mAreaAuxInfoList)
        {
            info.bound = info.getGravityBound(areaBound);
        }
    }

    /**
     * Called after each layout and when a drag of the image or of a handle ends.
     */
    public void correctAndInvalidate(boolean isAnim)
    {
        if (mNeedCorrect)
        {
            correctTransform(isAnim);
        }
        else
        {
            invalidate();
        }
    }

    public int getAreaMode()
    {
        return mAreaMode;
    }

    public float getAreaRatio()
    {
        return mAreaRatio;
    }

    public Bitmap getBitmap()
    {
        return mBitmap;
    }

    /**
     * Returns mImageMatrix itself, not a copy, so callers read and can change the crop transform.
     * It holds bitmap-centered, unscaled coordinates, without the view-center translate or
     * mInitScale.
     */
    @Override
    public Matrix getMatrix()
    {
        return mImageMatrix;
    }

    public float getRotate()
    {
        return mRotate;
    }

    /**
     * Also invalidates the parent view. Before the view is attached, getParent() is null and the
     * instanceof test fails, so the constructor's call through setAreaMode redraws nothing else.
     */
    @Override
    public void invalidate()
    {
        super.invalidate();
        if (getParent() instanceof View)
        {
            ((View) getParent()).invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Nothing is drawn until onLayout has produced mShowBitmap and the area.
        if (mBitmap == null || mShowBitmap == null || mAreaRect == null || mAreaRect.isEmpty())
        {
            return;
        }

        // The animation terms are applied after mImageMatrix, so they act in image coordinates
        // exactly like the pre-scale and pre-translate baked in at the end.
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(mInitScale, mInitScale);
        canvas.concat(mImageMatrix);

        if (mAnimator != null && mAnimator.isRunning())
        {
            canvas.scale(mAnimateScale, mAnimateScale);
            canvas.translate(mAnimateTransX, mAnimateTransY);
        }

        Rect srcRect = new Rect(0, 0, mShowBitmap.getWidth(), mShowBitmap.getHeight());
        // The scaled copy is drawn into a rect of the original bitmap's size centered on the
        // origin, so with mInitScale on the canvas it covers the same place mBitmap would.
        Rect targetRect = new Rect(-mBitmap.getWidth() / 2, -mBitmap.getHeight() / 2, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
        canvas.drawBitmap(mShowBitmap, srcRect, targetRect, mPaint);
        canvas.restore();

        // The overlay goes into its own layer so the XOR rectangle clears only the dark fill and
        // not the image beneath. XOR of the paint's opaque color over opaque dark pixels leaves
        // them transparent, opening a hole the size of mAreaRect.
        int mOldCount = canvas.saveLayer(0f, 0f, canvas.getWidth(), canvas.getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawColor(Color.parseColor("#CC000000"));
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        canvas.drawRect(mAreaRect, mPaint);
        mPaint.setXfermode(null);
        canvas.restoreToCount(mOldCount);

        // Handles are drawn last, on top of the overlay, in view pixels; hidden ones and ones with
        // empty bounds are skipped.
        if (mAreaAuxInfoList != null)
        {
            for (AreaAuxiliaryInfo info : mAreaAuxInfoList)
            {
                if (info.drawable != null && info.bound != null && !info.bound.isEmpty() && info.visible)
                {
                    info.drawable.setBounds(info.bound);
                    info.drawable.draw(canvas);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Layout work waits until both a bitmap and a positive ratio exist.
        if (mAreaRatio <= 0.0f || mBitmap == null)
        {
            return;
        }

        // Each layout resets the area to its full size and sets mInitScale to the larger of the
        // two fit ratios, so the unrotated bitmap covers the area. Example: a 960x960 area and a
        // 2000x1000 bitmap give max(0.48, 0.96) = 0.96, showing the bitmap at 1920x960.
        mAreaRect = getMaxAreaRect(mAreaRatio);
        mInitScale = Math.max(mAreaRect.width() / mBitmap.getWidth(), mAreaRect.height() / mBitmap.getHeight());
        // The display copy is rebuilt on each layout. Then the handle bounds follow the new area,
        // and an animated correction pulls the image back over it.
        mShowBitmap = ImageUtil.scaleBitmap(mBitmap, mInitScale, mInitScale);
        updateAreaAuxiliaryBound();
        correctAndInvalidate(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches are refused while a correction animates, so every gesture starts from a settled
        // matrix.
        if (mAnimator != null && mAnimator.isRunning())
        {
            return false;
        }

        // For ACTION_MOVE the action index is 0, so x and y follow the first pointer.
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        float x = event.getX(index);
        float y = event.getY(index);

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                if (mDisallowTouchScrollView != null)
                {
                    mDisallowTouchScrollView.requestDisallowInterceptTouchEvent(true);
                }

                mTouchMode = TOUCH_MODE_DRAG;
                mTouchDownX = x;
                mTouchDownY = y;
                // The matrix and area are saved so each move can rebuild them from scratch.
                mTouchDownMatrix.set(mImageMatrix);
                mTouchDownRect.set(mAreaRect);
                mHitTest = getHitTest(mTouchDownX, mTouchDownY);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // The spacing and matrix at the moment the second finger lands are the reference
                // for the pinch scale.
                mTouchMode = TOUCH_MODE_ZOOM;
                mTouchDownSpacing = getTouchSpacing(event);
                mTouchDownMatrix.set(mImageMatrix);
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (TOUCH_MODE_DRAG == mTouchMode)
                {
                    if (mHitTest == HT_CONTENT_VIEW)
                    {
                        // Pan: the screen offset is mapped back through the inverse of mInitScale
                        // and mImageMatrix. mapVectors ignores translation, so only scale and
                        // rotation matter. Example: mInitScale 0.5 and an identity matrix turn a
                        // 100 px move into a 200 px preTranslate in bitmap pixels.
                        mImageMatrix.set(mTouchDownMatrix);
                        Matrix mapMatrix = new Matrix();
                        mapMatrix.setScale(mInitScale, mInitScale);
                        mapMatrix.preConcat(mImageMatrix);

                        Matrix invertMatrix = new Matrix();
                        mapMatrix.invert(invertMatrix);
                        float[] touchFloats = new float[]{x - mTouchDownX, y - mTouchDownY};
                        invertMatrix.mapVectors(touchFloats);
                        mImageMatrix.preTranslate(touchFloats[0], touchFloats[1]);
                    }
                    else if (mHitTest >= HT_AREA_LEFT && mHitTest <= HT_AREA_RIGHT_BOTTOM)
                    {
                        //修改裁剪框宽高
                        float minAreaWidth = 40;
                        // The minimum size is 40 px per side. In FIX mode the shorter side gets 40
                        // and the other follows the touch-down ratio; for example, a 300x600 area
                        // gives a minimum of 40x80.
                        float minAreaHeight = 40;
                        if (mAreaMode == AREA_MODE_FIX)
                        {
                            if (mTouchDownRect.width() / mTouchDownRect.height() < 1)
                            {
                                minAreaHeight = minAreaWidth / mTouchDownRect.width() * mTouchDownRect.height();
                            }
                            else
                            {
                                minAreaWidth = minAreaHeight * mTouchDownRect.width() / mTouchDownRect.height();
                            }
                        }

                        // Every branch starts from the touch-down rect and the total finger
                        // offset, and clamps the moved side so the area never drops below the
                        // minimum.
                        mAreaRect.set(mTouchDownRect);
                        if (HT_AREA_LEFT == mHitTest || HT_AREA_RIGHT == mHitTest)
                        {
                            if (HT_AREA_LEFT == mHitTest)
                            {
                                mAreaRect.left = mAreaRect.left + (x - mTouchDownX);
                                if (mAreaRect.width() < minAreaWidth)
                                {
                                    mAreaRect.left = mAreaRect.right - minAreaWidth;
                                }
                            }
                            else if (HT_AREA_RIGHT == mHitTest)
                            {
                                mAreaRect.right = mAreaRect.right + (x - mTouchDownX);
                                if (mAreaRect.width() < minAreaWidth)
                                {
                                    mAreaRect.right = mAreaRect.left + minAreaWidth;
                                }
                            }

                            // FIX keeps the ratio by resizing the height around the vertical
                            // center. Example: on a 400x200 area, dragging the left edge 100 right
                            // gives width 300 and height 150, with top and bottom each moving 25
                            // inward.
                            if (mAreaMode == AREA_MODE_FIX)
                            {
                                float newH = mAreaRect.width() / mTouchDownRect.width() * mTouchDownRect.height();
                                mAreaRect.top += (mTouchDownRect.height() - newH) / 2;
                                mAreaRect.bottom -= (mTouchDownRect.height() - newH) / 2;
                            }
                        }
                        else if (HT_AREA_TOP == mHitTest || HT_AREA_BOTTOM == mHitTest)
                        {
                            if (HT_AREA_TOP == mHitTest)
                            {
                                mAreaRect.top = mAreaRect.top + (y - mTouchDownY);
                                if (mAreaRect.height() < minAreaHeight)
                                {
                                    mAreaRect.top = mAreaRect.bottom - minAreaHeight;
                                }
                            }
                            else if (HT_AREA_BOTTOM == mHitTest)
                            {
                                mAreaRect.bottom = mAreaRect.bottom + (y - mTouchDownY);
                                if (mAreaRect.height() < minAreaHeight)
                                {
                                    mAreaRect.bottom = mAreaRect.top + minAreaHeight;
                                }
                            }

                            // Same as above for a top or bottom edge, with the width resized
                            // around the horizontal center.
                            if (mAreaMode == AREA_MODE_FIX)
                            {
                                float newW = mAreaRect.height() / mTouchDownRect.height() * mTouchDownRect.width();
                                mAreaRect.left += (mTouchDownRect.width() - newW) / 2;
                                mAreaRect.right -= (mTouchDownRect.width() - newW) / 2;
                            }
                        }
                        else if (HT_AREA_LEFT_TOP == mHitTest || HT_AREA_RIGHT_TOP == mHitTest)
                        {
                            if (HT_AREA_LEFT_TOP == mHitTest)
                            {
                                mAreaRect.left = mAreaRect.left + (x - mTouchDownX);
                                if (mAreaRect.width() < minAreaWidth)
                                {
                                    mAreaRect.left = mAreaRect.right - minAreaWidth;
                                }
                            }
                            else if (HT_AREA_RIGHT_TOP == mHitTest)
                            {
                                mAreaRect.right = mAreaRect.right + (x - mTouchDownX);
                                if (mAreaRect.width() < minAreaWidth)
                                {
                                    mAreaRect.right = mAreaRect.left + minAreaWidth;
                                }
                            }

                            // For top corners in FIX mode the height follows the width and the
                            // bottom stays put, so the top moves by the height change. For
                            // example, 400x400 with the left-top corner dragged 100 right gives
                            // 300x300 with the top 100 lower. In FREE mode the finger's y moves
                            // the top directly.
                            if (mAreaMode == AREA_MODE_FIX)
                            {
                                float newH = mAreaRect.width() / mTouchDownRect.width() * mTouchDownRect.height();
                                mAreaRect.top += mTouchDownRect.height() - newH;
                            }
                            else
                            {
                                mAreaRect.top = mAreaRect.top + (y - mTouchDownY);
                                if (mAreaRect.height() < minAreaHeight)
                                {
                                    mAreaRect.top = mAreaRect.bottom - minAreaHeight;
                                }
                            }
                        }
                        else if (HT_AREA_LEFT_BOTTOM == mHitTest || HT_AREA_RIGHT_BOTTOM == mHitTest)
                        {
                            if (HT_AREA_LEFT_BOTTOM == mHitTest)
                            {
                                mAreaRect.left = mAreaRect.left + (x - mTouchDownX);
                                if (mAreaRect.width() < minAreaWidth)
                                {
                                    mAreaRect.left = mAreaRect.right - minAreaWidth;
                                }
                            }
                            else if (HT_AREA_RIGHT_BOTTOM == mHitTest)
                            {
                                mAreaRect.right = mAreaRect.right + (x - mTouchDownX);
                                if (mAreaRect.width() < minAreaWidth)
                                {
                                    mAreaRect.right = mAreaRect.left + minAreaWidth;
                                }
                            }

                            // Bottom corners mirror this: the top stays put and the bottom
                            // follows.
                            if (mAreaMode == AREA_MODE_FIX)
                            {
                                float newH = mAreaRect.width() / mTouchDownRect.width() * mTouchDownRect.height();
                                mAreaRect.bottom += newH - mTouchDownRect.height();
                            }
                            else
                            {
                                mAreaRect.bottom = mAreaRect.bottom + (y - mTouchDownY);
                                if (mAreaRect.height() < minAreaHeight)
                                {
                                    mAreaRect.bottom = mAreaRect.top + minAreaHeight;
                                }
                            }
                        }
                        // Handles follow the area while it is being dragged.
                        updateAreaAuxiliaryBound();
                    }
                }
                else if (TOUCH_MODE_ZOOM == mTouchMode)
                {
                    // Pinch: the scale is the current spacing over the reference spacing. It is
                    // applied to the saved matrix about the bitmap center, not about the fingers'
                    // midpoint.
                    mImageMatrix.set(mTouchDownMatrix);
                    float scale = getTouchSpacing(event) / mTouchDownSpacing;
                    mImageMatrix.preScale(scale, scale);
                }
                invalidate();
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                // Any lift or cancel ends the touch mode, so after a second finger lifts, the
                // remaining finger does nothing until a new ACTION_DOWN. Only the last finger up
                // or a cancel runs the settling logic below, chosen by the hit test from
                // ACTION_DOWN.
                if (mDisallowTouchScrollView != null)
                {
                    mDisallowTouchScrollView.requestDisallowInterceptTouchEvent(false);
                }

                mTouchMode = TOUCH_MODE_NONE;
                mTouchDownMatrix.reset();
                if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action)
                {
                    if (mHitTest == HT_CONTENT_VIEW)
                    {
                        correctAndInvalidate(true);
                    }
                    else if (mHitTest >= HT_AREA_LEFT && mHitTest <= HT_AREA_RIGHT_BOTTOM)
                    {
                        // The resized area sets the new ratio, and areaScale is how much the area
                        // must grow to fill the largest area of that ratio.
                        mAreaRatio = mAreaRect.width() / mAreaRect.height();
                        RectF maxAreaRect = getMaxAreaRect(mAreaRatio);
                        float areaScale = Math.min(maxAreaRect.width() / mAreaRect.width(), maxAreaRect.height() / mAreaRect.height());

                        // FIX keeps the ratio, so the full area and mInitScale stay the same. The
                        // image is post-scaled about the side opposite the dragged one, given
                        // relative to the view center and divided by mInitScale to match
                        // mImageMatrix's output space; this needs the touch-down area to be
                        // centered. Example: with a 960 wide area whose left edge is dragged in to
                        // width 720, the pivot is +480, and a point at -240 maps to 480 + (-720 ×
                        // 4/3) = -480, the left side of the full area.
                        if (mAreaMode == AREA_MODE_FIX)
                        {
                            if (HT_AREA_LEFT == mHitTest)
                            {
                                mImageMatrix.postScale(areaScale, areaScale, mTouchDownRect.width() / 2f / mInitScale, 0f);
                            }
                            else if (HT_AREA_TOP == mHitTest)
                            {
                                mImageMatrix.postScale(areaScale, areaScale, 0f, mTouchDownRect.height() / 2f / mInitScale);
                            }
                            else if (HT_AREA_RIGHT == mHitTest)
                            {
                                mImageMatrix.postScale(areaScale, areaScale, -mTouchDownRect.width() / 2f / mInitScale, 0f);
                            }
                            else if (HT_AREA_BOTTOM == mHitTest)
                            {
                                mImageMatrix.postScale(areaScale, areaScale, 0f, -mTouchDownRect.height() / 2f / mInitScale);
                            }
                            else if (HT_AREA_LEFT_TOP == mHitTest)
                            {
                                mImageMatrix.postScale(areaScale, areaScale, mTouchDownRect.width() / 2f / mInitScale, mTouchDownRect.height() / 2f / mInitScale);
                            }
                            else if (HT_AREA_RIGHT_TOP == mHitTest)
                            {
                                mImageMatrix.postScale(areaScale, areaScale, -mTouchDownRect.width() / 2f / mInitScale, mTouchDownRect.height() / 2f / mInitScale);
                            }
                            else if (HT_AREA_LEFT_BOTTOM == mHitTest)
                            {
                                mImageMatrix.postScale(areaScale, areaScale, mTouchDownRect.width() / 2f / mInitScale, -mTouchDownRect.height() / 2f / mInitScale);
                            }
                            else if (HT_AREA_RIGHT_BOTTOM == mHitTest)
                            {
                                mImageMatrix.postScale(areaScale, areaScale, -mTouchDownRect.width() / 2f / mInitScale, -mTouchDownRect.height() / 2f / mInitScale);
                            }
                        }
                        else
                        {
                            // FREE first shifts the image so the content at the resized area's
                            // center moves to the view center, since the area's center moved by
                            // half the size change. Example: dragging the left edge 200 right
                            // moves the center 100 right, so the image moves 100/mInitScale left.
                            // The post-scale about the origin then enlarges it to fill the full
                            // area.
                            if (HT_AREA_LEFT == mHitTest)
                            {
                                mImageMatrix.postTranslate(-(mTouchDownRect.width() - mAreaRect.width()) / 2f / mInitScale, 0f);
                            }
                            else if (HT_AREA_TOP == mHitTest)
                            {
                                mImageMatrix.postTranslate(0f, -(mTouchDownRect.height() - mAreaRect.height()) / 2f / mInitScale);
                            }
                            else if (HT_AREA_RIGHT == mHitTest)
                            {
                                mImageMatrix.postTranslate((mTouchDownRect.width() - mAreaRect.width()) / 2f / mInitScale, 0f);
                            }
                            else if (HT_AREA_BOTTOM == mHitTest)
                            {
                                mImageMatrix.postTranslate(0f, (mTouchDownRect.height() - mAreaRect.height()) / 2f / mInitScale);
                            }
                            else if (HT_AREA_LEFT_TOP == mHitTest)
                            {
                                mImageMatrix.postTranslate(-(mTouchDownRect.width() - mAreaRect.width()) / 2f / mInitScale, -(mTouchDownRect.height() - mAreaRect.height()) / 2f / mInitScale);
                            }
                            else if (HT_AREA_RIGHT_TOP == mHitTest)
                            {
                                mImageMatrix.postTranslate((mTouchDownRect.width() - mAreaRect.width()) / 2f / mInitScale, -(mTouchDownRect.height() - mAreaRect.height()) / 2f / mInitScale);
                            }
                            else if (HT_AREA_LEFT_BOTTOM == mHitTest)
                            {
                                mImageMatrix.postTranslate(-(mTouchDownRect.width() - mAreaRect.width()) / 2f / mInitScale, (mTouchDownRect.height() - mAreaRect.height()) / 2f / mInitScale);
                            }
                            else if (HT_AREA_RIGHT_BOTTOM == mHitTest)
                            {
                                mImageMatrix.postTranslate((mTouchDownRect.width() - mAreaRect.width()) / 2f / mInitScale, (mTouchDownRect.height() - mAreaRect.height()) / 2f / mInitScale);
                            }
                            //非固定裁剪框下重新填充
                            mImageMatrix.postScale(areaScale, areaScale);
                            // The new ratio needs a new cover scale, and the display copy is
                            // rebuilt only if that scale changed. The post-scale by
                            // mInitScale/rawInitScale keeps mInitScale times mImageMatrix, and so
                            // the image on screen, unchanged when mInitScale is swapped.
                            float rawInitScale = Math.max(maxAreaRect.width() / mBitmap.getWidth(), maxAreaRect.height() / mBitmap.getHeight());
                            if (rawInitScale != mInitScale)
                            {
                                mShowBitmap = ImageUtil.scaleBitmap(mBitmap, rawInitScale, rawInitScale);
                            }

                            mImageMatrix.postScale(mInitScale / rawInitScale, mInitScale / rawInitScale);
                            mInitScale = rawInitScale;
                        }

                        // Finally the area snaps to its full size, the handles follow, and the
                        // image is animated back over it if needed.
                        mAreaRect.set(maxAreaRect);
                        updateAreaAuxiliaryBound();
                        correctAndInvalidate(true);
                    }
                }
            }
            break;
        }

        return true;
    }

    /**
     * 设置区域Margin(单位px)
     */
    public void setAreaMargin(float t, float b, float l, float r)
    {
        // Margins are in pixels. requestLayout makes onLayout recompute the area, which also
        // resets it to full size.
        mAreaMarginTop = t;
        mAreaMarginBottom = b;
        mAreaMarginLeft = l;
        mAreaMarginRight = r;
        requestLayout();
    }

    public void setAreaMode(int areaMode)
    {
        // Unknown modes are ignored. Edge handles show only in FREE and corners show in FIX and
        // FREE; EMPTY hides them all, so every touch then pans or zooms the image.
        if (areaMode != AREA_MODE_FIX && areaMode != AREA_MODE_FREE && areaMode != AREA_MODE_EMPTY)
        {
            return;
        }
        mAreaMode = areaMode;
        //四条边仅在自由模式下可用,四个角在非EMPTY模式下可用
        setAuxiliaryVisible(HT_AREA_LEFT, AREA_MODE_FREE == mAreaMode);
        setAuxiliaryVisible(HT_AREA_TOP, AREA_MODE_FREE == mAreaMode);
        setAuxiliaryVisible(HT_AREA_RIGHT, AREA_MODE_FREE == mAreaMode);
        setAuxiliaryVisible(HT_AREA_BOTTOM, AREA_MODE_FREE == mAreaMode);
        setAuxiliaryVisible(HT_AREA_LEFT_TOP, AREA_MODE_EMPTY != mAreaMode);
        setAuxiliaryVisible(HT_AREA_RIGHT_TOP, AREA_MODE_EMPTY != mAreaMode);
        setAuxiliaryVisible(HT_AREA_LEFT_BOTTOM, AREA_MODE_EMPTY != mAreaMode);
        setAuxiliaryVisible(HT_AREA_RIGHT_BOTTOM, AREA_MODE_EMPTY != mAreaMode);
        invalidate();
    }

    /**
     * 设置区域比例
     */
    public void setAreaRatio(float ratio)
    {
        // Non-positive ratios are ignored; the new area is built in onLayout.
        if (ratio <= 0.0f)
        {
            return;
        }

        mAreaRatio = ratio;
        requestLayout();
    }

    public void setBitmap(Bitmap bitmap)
    {
        // A null bitmap is ignored. A new one clears the transform and rotation and is shown after
        // the next layout.
        if (bitmap == null)
        {
            return;
        }
        mBitmap = bitmap;
        mImageMatrix.reset();
        mRotate = 0f;
        requestLayout();
    }

    /**
     * With null, the view leaves touch interception alone.
     */
    public void setDisallowTouchScrollView(ScrollView scrollView)
    {
        mDisallowTouchScrollView = scrollView;
    }

    public void setMatrix(Matrix matrix)
    {
        if (matrix == null)
        {
            return;
        }

        // Keeps the given object itself, so later changes made through it move the image. mRotate
        // is taken from element 4 of MathUtil.getTransformFromMatrix's result.
        mImageMatrix = matrix;
        mRotate = MathUtil.getTransformFromMatrix(matrix)[4];
        requestLayout();
    }

    /**
     * Takes effect on the next correctAndInvalidate.
     */
    public void setNeedCorrect(boolean needCorrect)
    {
        mNeedCorrect = needCorrect;
    }

    public void setRotate(float rotate)
    {
        // Applies only the difference from the current angle, as a pre-rotation about the bitmap
        // center. It then stores the angle reduced to [0, 360), which holds for inputs above -360.
        // Example: from 270, setRotate(-90) rotates by -360 and stores 270.
        mImageMatrix.preRotate(rotate - mRotate);
        mRotate = (rotate + 360) % 360;
        invalidate();
    }

    /**
     * 图片附加信息
     */
    public class AreaAuxiliaryInfo
    {
        //图片宽
        public int width = 0;
        //图片高
        public int height = 0;
        //图片
        public Drawable drawable = null;
        //布局样式
        public int gravity = Gravity.LEFT | Gravity.TOP;
        //自定义偏移位置
        public int[] gravityOffset;
        //命中编号
        public int hitTest = HT_NONE;
        //是否有效
        public boolean visible = false;
        //展示范围
        public Rect bound;

        /**
         * Handles start visible with a zero offset; the offset array is created here so
         * setGravityOffset can write into it.
         */
        public AreaAuxiliaryInfo(int w, int h, Drawable drawable, int gravity, int hitTest)
        {
            this.width = w;
            this.height = h;
            this.drawable = drawable;
            this.gravity = gravity;
            this.gravityOffset = new int[]{0, 0};
            this.hitTest = hitTest;
            this.visible = true;
        }

        /**
         * Anchors the handle on each axis at the parent rect's side or center according to
         * gravity. It then centers a width x height box on that anchor and subtracts
         * gravityOffset. LEFT and TOP include the CENTER_HORIZONTAL and CENTER_VERTICAL bits, so
         * CENTER|TOP masks to TOP vertically and to center horizontally.
         */
        public Rect getGravityBound(Rect parentRect)
        {
            int centerX;
            int centerY;

            int hori = this.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (Gravity.LEFT == hori)
            {
                centerX = parentRect.left;
            }
            else if (Gravity.RIGHT == hori)
            {
                centerX = parentRect.right;
            }
            else
            {
                centerX = parentRect.centerX();
            }

            int verti = this.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            if (Gravity.TOP == verti)
            {
                centerY = parentRect.top;
            }
            else if (Gravity.BOTTOM == verti)
            {
                centerY = parentRect.bottom;
            }
            else
            {
                centerY = parentRect.centerY();
            }

            // Example: a 102x102 left-top corner with offset {-38, -38} on a rect whose left is 60
            // spans 60 - 51 + 38 = 47 to 60 + 51 + 38 = 149. Its center is therefore at 98, 38 px
            // inside the rect.
            return new Rect(centerX - width / 2 - gravityOffset[0], centerY - height / 2 - gravityOffset[1],
                    centerX + width / 2 - gravityOffset[0], centerY + height / 2 - gravityOffset[1]);
        }

        public void setGravityOffset(int offsetX, int offsetY)
        {
            // Writes into the constructor's array in place.
            this.gravityOffset[0] = offsetX;
            this.gravityOffset[1] = offsetY;
        }
    }
}
