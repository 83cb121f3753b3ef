/*
 * Stacks equally sized editing layers (background, a content container holding the
 * CanvasEditViewContainer, crop mask, mark drawing, box selection, repeat groups and a custom top
 * container) and moves and scales them together as one pannable, zoomable stage.
 * onInterceptTouchEvent turns drag and pinch gestures into a position and scale through
 * mContentMatrix and adjustContentTransform, then pushes both to every layer. dispatchDraw paints
 * selection frames, handles, the canvas frame, a mark magnifier and an optional extra rectangle
 * over the children from the same shared position, scale and content size. resetContent needs this
 * view laid out, because its fit scale depends on this view's size.
 */
package com.elrebex.base.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrebex.base.R;
import com.elrebex.base.edit.AlignmentLineManager;
import com.elrebex.base.edit.model.CanvasEffectLayer;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ScreenUtil;

import java.util.List;

/**
 * 编辑区域布局容器
 */

public class CanvasEditLayout extends FrameLayout implements View.OnClickListener {

    /**
     * Kept only for getZoomFactor; zoomContent stores it but no drawing or touch code here reads
     * it.
     */
    private float mZoomFactor = 1.0f;
    private String mImageUrlPrefix = null;
    private CanvasEditViewContainer mViewContainer = null; //编辑视图容器
    private AlignmentLineManager mAlignmentLineManager = null; //对齐辅助线绘制

    private OnLayoutContentScaleListener mContentScaleListener = null;
    private int mTouchMode = CanvasTouchDefine.TOUCH_MODE_NONE;
    private float mTouchDownX = 0;
    private float mTouchDownY = 0;
    /**
     * Measured on ACTION_UP and kept until the next ACTION_DOWN; a value above 10 px makes the
     * interceptor claim the gesture.
     */
    private float mTouchDistance = 0; //触点与按下点的距离（点击距离）
    private float mTouchX = -1;
    private float mTouchY = -1;
    private float mTouchMidPointX = -1; //双指触点中心点
    private float mTouchMidPointY = -1; //双指触点中心点
    /**
     * -1 is the "no previous point" sentinel; the interceptor seeds it from the current point and
     * resets it on every up event.
     */
    private float mPreTouchX = -1;
    private float mPreTouchY = -1;
    /**
     * Pointer spacing at the previous move; each move's spacing is divided by it, so zoom is
     * applied incrementally.
     */
    private float mPreTouchSpacing = 1;
    private boolean mIsForbidTouch = false;//禁止编辑区域页面触摸
    private boolean mContentTransformEnable = true; //布局内容容器是否允许变换
    private float mContentWidth = 0;
    private float mContentHeight = 0;
    /**
     * Unscaled layer position passed to View.setX/setY. The layers are treated as scaling about
     * their centre, so the visible left edge is mContentPosX + mContentWidth * (1 - mContentScale)
     * / 2.
     */
    private float mContentPosX = 0;
    private float mContentPosY = 0;
    private float mContentScale = 1.0f;
    /**
     * Maps the unscaled content rectangle, centred in this view, onto the visible scaled
     * rectangle; pinch and pan are accumulated here before being turned back into a position.
     */
    private Matrix mContentMatrix = null;
    public boolean mIsShowFullFrame = true; //是否绘制全框（全屏）
    public boolean mIsShowAuxilary = true; //是否绘制辅助功能
    private boolean mIsShowAlignLine = true;
    private boolean mIsShowMarkMagnifier = false; //是否显示标记放大
    private Bitmap mMagnifierBitmap = null; //放大镜原始图
    private Bitmap mMagnifierShowBitmap = null; //放大镜显示图
    private float mMagnifierMarkWidth = 0;
    private int mMagnifierMarkColor = 0;
    private List<PointF> mMagnifierMarkPoints = null;
    /**
     * Extra zoom of the magnifier relative to the on-screen content; the magnifier draws at
     * mContentScale times this.
     */
    private float mMarkMagnifierScale = 2.0f;
    /**
     * Given in unscaled content coordinates; drawing converts it with the current position and
     * scale.
     */
    private RectF mExtraBoundRect = null;
    private float mExtraBoundRotate = 0;
    private Paint mSolidPaint = null;
    private Paint mDashPaint = null;
    private Paint mMarkMagnifierPaint = null;

    private View mEmptyView;
    private CanvasBgView mBGViewCtrl;
    private ConstraintLayout mContainerLayout;
    private CanvasCropMaskView mCropMaskViewCtrl;
    private CanvasMarkDrawView mMarkDrawViewCtrl;
    private CanvasBoxSelectView mBoxSelectViewCtrl;
    private CanvasRepeatGroupContainer mRepeatGroupContainer;
    private ConstraintLayout mCustomContainerLayout;
    private Button mResumeSizeBtn;

    public CanvasEditLayout(@NonNull Context context) {
        this(context, null);
    }

    public CanvasEditLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasEditLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation adds the layer views as children, so every findViewById below resolves against
        // this layout.
        LayoutInflater.from(context).inflate(R.layout.view_canvas_edit_layout, this);

        mEmptyView = findViewById(R.id.view_canvas_empty);
        mBGViewCtrl = findViewById(R.id.ctrl_canvas_background);
        mContainerLayout = findViewById(R.id.clayout_canvas_content_container);
        mCropMaskViewCtrl = findViewById(R.id.ctrl_canvas_crop_mask_view);
        mMarkDrawViewCtrl = findViewById(R.id.ctrl_canvas_mark_draw_view);
        mBoxSelectViewCtrl = findViewById(R.id.ctrl_canvas_box_select_view);
        mRepeatGroupContainer = findViewById(R.id.ctrl_canvas_repeat_group_container);
        mCustomContainerLayout = findViewById(R.id.clayout_canvas_custom_topview_container);

        mResumeSizeBtn = findViewById(R.id.btn_canvas_resume_size);
        mEmptyView.setOnClickListener(this);
        mResumeSizeBtn.setOnClickListener(this);

        // The edit view container is built in code rather than inflated and lives inside the
        // content container, so it follows that layer's position and scale.
        mContainerLayout.addView(mViewContainer = new CanvasEditViewContainer(context, this));

        // Each layer gets a back reference to read the shared scale and position.
        mBGViewCtrl.setParentEditLayout(this);
        mMarkDrawViewCtrl.setParentEditLayout(this);
        mCropMaskViewCtrl.setParentEditLayout(this);
        mBoxSelectViewCtrl.setParentEditLayout(this);
        mRepeatGroupContainer.setParentEditLayout(this);
        mAlignmentLineManager = new AlignmentLineManager(context, this);
        mViewContainer.setAlignmentLineManager(mAlignmentLineManager);
        mContentMatrix = new Matrix();
        // Default mark size until updateMagnifierMarkInfo supplies one.
        mMagnifierMarkWidth = ScreenUtil.dp2px(4);
        mMagnifierMarkColor = Color.WHITE;
        mMarkMagnifierScale = 2.0f;

        mSolidPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mSolidPaint.setStyle(Paint.Style.STROKE);
        mDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mDashPaint.setStyle(Paint.Style.STROKE);
        mDashPaint.setStrokeWidth(ScreenUtil.dp2px(context, 1));
        // Dash pattern of 5 dp drawn and 4 dp gap, used for group and multi-selection frames.
        float[] intervalArray = new float[]{ScreenUtil.dp2px(context, 5), ScreenUtil.dp2px(context, 4)};
        mDashPaint.setPathEffect(new DashPathEffect(intervalArray, 0));
        mDashPaint.setColor(ConvertUtil.convertColorToInt("#4D4D4D"));
        mMarkMagnifierPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mMarkMagnifierPaint.setStrokeJoin(Paint.Join.ROUND);
        mMarkMagnifierPaint.setStrokeCap(Paint.Cap.ROUND);
        mContentTransformEnable = true;
    }

    private void adjustContentTransform() {
        // Horizontal clamp: when scaled content is at least as wide as the view, position is
        // limited so the visible left edge stays at or left of 0 and the right edge at or right of
        // the view width. Example: width 1000, scale 2, view 1080 gives the range -420 to 500.
        // Narrower content is centred instead.
        float contentPosX = mContentPosX;
        float contentPosY = mContentPosY;
        //矫正平移边界(不能平移过大)
        if (mContentWidth * mContentScale >= getWidth()) {
            if (mContentPosX > (mContentScale - 1) * mContentWidth / 2) {
                contentPosX = (mContentScale - 1) * mContentWidth / 2;
            } else if (mContentPosX < getWidth() - mContentWidth * (mContentScale + 1) / 2) {
                contentPosX = getWidth() - mContentWidth * (mContentScale + 1) / 2;
            }
        } else {
            contentPosX = (getWidth() - mContentWidth) / 2;
        }
        // Same clamp applied vertically with the content height and view height.
        if (mContentHeight * mContentScale >= getHeight()) {
            if (mContentPosY > (mContentScale - 1) * mContentHeight / 2) {
                contentPosY = (mContentScale - 1) * mContentHeight / 2;
            } else if (mContentPosY < getHeight() - mContentHeight * (mContentScale + 1) / 2) {
                contentPosY = getHeight() - mContentHeight * (mContentScale + 1) / 2;
            }
        } else {
            contentPosY = (getHeight() - mContentHeight) / 2;
        }
        mContentPosX = contentPosX;
        mContentPosY = contentPosY;

        // Scaling the stored position about the content centre moves it to the visible top-left,
        // i.e. pos + size * (1 - scale) / 2.
        float[] points = new float[2];//存放中心点坐标
        points[0] = mContentPosX;
        points[1] = mContentPosY;
        Matrix matrix = new Matrix();
        matrix.postScale(mContentScale, mContentScale, mContentPosX + mContentWidth / 2, mContentPosY + mContentHeight / 2);
        matrix.mapPoints(points);

        // The matrix is rebuilt from the clamped values so that scaling the centred rectangle and
        // translating lands its left edge exactly on the visible left edge; the next move then
        // continues from the clamped state instead of the unclamped one.
        mContentMatrix.reset();
        mContentMatrix.postScale(mContentScale, mContentScale);
        //使用计算出来的中心位置点计算出平移距离
        mContentMatrix.postTranslate(points[0] - (getWidth() - mContentWidth) / 2 * mContentScale, points[1] - (getHeight() - mContentHeight) / 2 * mContentScale);
    }

    private void drawExtraBound(Canvas canvas) {
        if (mExtraBoundRect == null || mExtraBoundRect.isEmpty()) {
            return;
        }

        // Visible top-left of the scaled content, the origin for converting the content-space
        // rectangle to screen space.
        float left = mContentPosX + mContentWidth * (1 - mContentScale) / 2;
        float top = mContentPosY + mContentHeight * (1 - mContentScale) / 2;
        // The layer is limited to the visible content area, so anything drawn outside it is
        // clipped; restoreToCount below composites and drops it.
        int saveCount = canvas.saveLayer(left, top, left + mContentWidth * mContentScale, top + mContentHeight * mContentScale, mSolidPaint, Canvas.ALL_SAVE_FLAG);

        //旋转矩阵以额外矩形中心旋转
        Matrix rotateMatrix = new Matrix();
        // The rotation pivot is the extra rectangle's centre converted to screen space, so it
        // turns in place.
        rotateMatrix.postRotate(mExtraBoundRotate, left + mExtraBoundRect.centerX() * mContentScale, top + mExtraBoundRect.centerY() * mContentScale);
        canvas.concat(rotateMatrix); // 运用矩阵旋转画布

        Rect contentRect = new Rect((int) (left + mExtraBoundRect.left * mContentScale),
                (int) (top + mExtraBoundRect.top * mContentScale),
                (int) (left + mExtraBoundRect.right * mContentScale),
                (int) (top + mExtraBoundRect.bottom * mContentScale));
        //绘制描边背景
        mSolidPaint.setStrokeWidth(ScreenUtil.dp2px(getContext(), 2));
        // A wider light stroke is drawn first and a 1 dp red stroke over it, leaving a halo around
        // the red line.
        mSolidPaint.setColor(ConvertUtil.convertColorToInt("#E0E0E0"));
        canvas.drawRect(contentRect, mSolidPaint);
        mSolidPaint.setStrokeWidth(ScreenUtil.dp2px(getContext(), 1));
        mSolidPaint.setColor(ConvertUtil.convertColorToInt("#FF0000"));
        canvas.drawRect(contentRect, mSolidPaint);

        canvas.restoreToCount(saveCount);
    }

    private void drawMarkMagnifier(Canvas canvas) {
        //绘制标记放大镜
        if (mMagnifierMarkWidth <= 0) {
            return;
        }

        if (mMagnifierMarkPoints == null || mMagnifierMarkPoints.isEmpty()) {
            return;
        }

        // Lens radius is one 7.5th of the canvas width, e.g. 144 px on a 1080 px canvas, so its
        // diameter is about 27% of the width.
        float padding = ScreenUtil.dp2px(3);
        float radius = canvas.getWidth() / 7.5f;
        float left = padding;
        float top = padding;
        // When the touch point lies in the top-left square the lens would cover, the lens moves to
        // the top-right. mTouchX and mTouchY are -1 after an up event, which also meets this test.
        if (mTouchX <= radius * 2 + padding && mTouchY <= radius * 2 + padding) {
            left = canvas.getWidth() - radius * 2 - padding;
        }
        // The same circle serves as the white outline and, below, as the clip for the magnified
        // content.
        Path magnifierClip = new Path();
        magnifierClip.addCircle(left + radius, top + radius, radius, Path.Direction.CCW);
        mMarkMagnifierPaint.setColor(Color.WHITE);
        // Style and width are set on every call because the end of this method leaves the paint in
        // FILL mode.
        mMarkMagnifierPaint.setStyle(Paint.Style.STROKE);
        mMarkMagnifierPaint.setStrokeWidth(ScreenUtil.dp2px(4));
        canvas.drawPath(magnifierClip, mMarkMagnifierPaint);

        //计算当前触点在原图中的位置
        PointF markPoint = mMagnifierMarkPoints.get(mMagnifierMarkPoints.size() - 1);
        // The last mark point is treated as bitmap pixel coordinates; translating by it times the
        // total zoom places that point at the lens centre.
        canvas.save();
        canvas.clipPath(magnifierClip);
        canvas.translate(left + radius - markPoint.x * mContentScale * mMarkMagnifierScale, top + radius - markPoint.y * mContentScale * mMarkMagnifierScale);
        canvas.scale(mContentScale * mMarkMagnifierScale, mContentScale * mMarkMagnifierScale);
        Paint paint = new Paint();
        // The drawable is tiled across the whole canvas area under the zoomed bitmap so
        // transparent pixels show the pattern inside the lens.
        Bitmap transparentUnitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.edit_transparent_unit);
        paint.setShader(new BitmapShader(transparentUnitBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        Rect inputBoundRect = new Rect();
        inputBoundRect.left = 0;
        inputBoundRect.top = 0;
        inputBoundRect.right = canvas.getWidth();
        inputBoundRect.bottom = canvas.getHeight();
        canvas.drawRect(inputBoundRect, paint);
        paint.setShader(null);

        // Drawn at the origin in the zoomed space, so bitmap pixels and mark points share one
        // coordinate system.
        if (mMagnifierShowBitmap != null) {
            canvas.drawBitmap(mMagnifierShowBitmap, 0, 0, null);
        }

        canvas.restore();

        //绘制十字准星和触点显示
        mMarkMagnifierPaint.setColor(Color.WHITE);
        mMarkMagnifierPaint.setStrokeWidth(ScreenUtil.dp2px(1));
        // Crosshair lines span the full lens diameter through its centre.
        canvas.drawLine(left, top + radius, left + radius * 2, top + radius, mMarkMagnifierPaint); //横
        canvas.drawLine(left + radius, top, left + radius, top + radius * 2, mMarkMagnifierPaint); //竖
        // Dot radius follows the mark width at content scale, capped at 90% of the lens radius so
        // it stays inside the lens.
        float drawRadius = mMagnifierMarkWidth * mContentScale;
        if (drawRadius >= radius * 0.9f) {
            drawRadius = radius * 0.9f;
        }
        mMarkMagnifierPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(left + radius, top + radius, drawRadius, mMarkMagnifierPaint);
    }

    /**
     * Returns null for missing input and for any interaction mode other than erase or repair, so
     * only those two modes get a composed image. The result is a fresh ARGB_8888 bitmap the size
     * of the source.
     */
    private Bitmap getMagnifierShowBitmap(int interactMode, Bitmap magnifierBitmap, float markWidth, int markColor, List<PointF> markPoints) {
        if (magnifierBitmap == null || markPoints == null || markPoints.isEmpty()) {
            return null;
        }

        //绘制新的图层（7：擦除模式，8：标记模式）
        Bitmap showBitmap = null;
        if (CanvasMarkDrawView.TYPE_ERASE == interactMode || CanvasMarkDrawView.TYPE_REPAIR == interactMode) {
            showBitmap = Bitmap.createBitmap(magnifierBitmap.getWidth(), magnifierBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(showBitmap);

            //绘制原图
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            // The source is copied first so marks can be drawn or erased on the copy without
            // touching it.
            canvas.drawBitmap(magnifierBitmap, 0, 0, paint);

            //绘制标记蒙层
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND); // 设置外边缘
            paint.setStrokeCap(Paint.Cap.ROUND); // 圆形线帽
            paint.setStrokeWidth(markWidth);
            paint.setColor(markColor);

            // DST_OUT removes alpha from the copied image where the stroke passes, in proportion
            // to the stroke colour's alpha; in repair mode the stroke is painted in markColor.
            if (CanvasMarkDrawView.TYPE_ERASE == interactMode) {
                //橡皮擦效果
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            }

            // Smooths the stroke: each segment uses the previous point as control and ends halfway
            // to the current point. Example (0,0),(10,0),(10,10) gives moveTo(0,0),
            // quadTo(0,0,5,0), quadTo(10,0,10,5), so the path stops at the last midpoint, not the
            // last point.
            Path path = new Path();
            for (int j = 0; j < markPoints.size(); j++) {
                PointF hisPoint = markPoints.get(j);
                if (j == 0) {
                    path.moveTo(hisPoint.x, hisPoint.y);
                } else {
                    PointF lastPoint = markPoints.get(j - 1);
                    path.quadTo(lastPoint.x, lastPoint.y, (hisPoint.x + lastPoint.x) / 2, (hisPoint.y + lastPoint.y) / 2);
                }
            }
            canvas.drawPath(path, paint);
            paint.setXfermode(null);
        }

        return showBitmap;
    }

    /**
     * 添加编辑视图
     */
    public boolean addEditView(CanvasEditView editView, int index) {
        // An index equal to the child count appends at the end; any index outside 0..childCount,
        // or a null view, leaves the container unchanged and returns false.
        if (mViewContainer != null && editView != null && index >= 0 && index <= mViewContainer.getChildCount()) {
            mViewContainer.addView(editView, index);
            return true;
        }

        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so everything below is painted over all layers.
        super.dispatchDraw(canvas);

        if (mViewContainer == null) {
            return;
        }

        //强制保持当前内容位置不变
        setContentPosition(mContentPosX, mContentPosY);
        // Visible top-left of the scaled content; every overlay converts content coordinates to
        // screen space from here.
        float visibleLeft = mContentPosX + mContentWidth * (1 - mContentScale) / 2;
        float visibleTop = mContentPosY + mContentHeight * (1 - mContentScale) / 2;
        CanvasEditView editView = mViewContainer.getSelectedEditView();
        if (editView != null) {
            // Alignment lines are drawn before the layer and rotation below, so they stay
            // unrotated and unclipped.
            if (mIsShowAlignLine && mAlignmentLineManager != null) {
                mAlignmentLineManager.draw(canvas, visibleLeft, visibleTop);
            }

            //为了实现图层混合显示效果
            int saveCount = canvas.saveLayer(visibleLeft, visibleTop, visibleLeft + mContentWidth * mContentScale, visibleTop + mContentHeight * mContentScale, mSolidPaint, Canvas.ALL_SAVE_FLAG);

            //旋转矩阵以视图中心旋转
            Matrix rotateMatrix = new Matrix();
            // Pivot is the selected view's centre in screen space, so frames and handles drawn
            // after this turn with the view. The canvasRect built next is the view's unrotated
            // frame scaled into screen space; the rotation comes from the canvas.
            rotateMatrix.postRotate(editView.getRotation(), visibleLeft + (editView.getContentPosX() + editView.getContentWidth() / 2) * mContentScale,
                    visibleTop + (editView.getContentPosY() + editView.getContentHeight() / 2) * mContentScale);
            canvas.concat(rotateMatrix); // 运用矩阵旋转画布

            //获取视图的矩形区域
            Rect canvasRect = new Rect((int) (visibleLeft + editView.getContentPosX() * mContentScale),
                    (int) (visibleTop + editView.getContentPosY() * mContentScale),
                    (int) (visibleLeft + (editView.getContentPosX() + editView.getContentWidth()) * mContentScale),
                    (int) (visibleTop + (editView.getContentPosY() + editView.getContentHeight()) * mContentScale));

            //变换或裁剪状态下不显示辅助效果
            boolean showAuxilary = false;
            // Handles are hidden while the view is being transformed or cropped; the branches
            // below can switch them off again.
            if (mIsShowAuxilary && !editView.isTransforming() && !editView.isImageCropping()) {
                showAuxilary = true;
            }

            if (editView.getSelectedFrameVisible()) {
                // Content that is a FrameLayout gets a dashed frame; other content gets the solid
                // blue frame in the else branch.
                if (editView.getContentView() instanceof FrameLayout) {
                    // 框内有编组图层时（边框呈现为：层叠虚线效果）
                    if (isContainGroupLayout((FrameLayout) editView.getContentView())) {
                        // This restore pops the layer opened by saveLayer, which also drops the
                        // rotation and clip, so the group frame is drawn unrotated around the
                        // whole view container; the later restoreToCount has nothing left to pop.
                        canvas.restore();

                        int whiteWidth = ScreenUtil.dp2px(getContext(), 1);
                        // The rectangle covers the full view container at current scale, inset by
                        // the stroke width so the line sits inside it.
                        RectF whiteRectF = new RectF(visibleLeft + whiteWidth, visibleTop + whiteWidth, visibleLeft + mViewContainer.getWidth() * mContentScale - whiteWidth
                                , visibleTop + mViewContainer.getHeight() * mContentScale - whiteWidth);
                        // 绘制白色描边
                        mSolidPaint.setStrokeWidth(whiteWidth);
                        mSolidPaint.setColor(ConvertUtil.convertColorToInt("#FFFFFF"));
                        canvas.drawRect(whiteRectF, mSolidPaint);
                        // 绘制虚线框
                        canvas.drawRect(whiteRectF, mDashPaint);
                        //编组状态下不显示辅助功能
                        showAuxilary = false;
                    } else {
                        //绘制白色描边及虚线框
                        mSolidPaint.setStrokeWidth(ScreenUtil.dp2px(getContext(), 1));
                        mSolidPaint.setColor(ConvertUtil.convertColorToInt("#FFFFFF"));
                        canvas.drawRect(canvasRect, mSolidPaint);
                        canvas.drawRect(canvasRect, mDashPaint);
                        List<PointF> localBoundPointList = editView.getSelectedChildLocalBound();
                        // The bound list needs at least four points in the selected view's local,
                        // unscaled coordinates; they are joined in the order 0, 1, 3, 2 and
                        // closed.
                        if (localBoundPointList != null) {
                            //绘制选中子视图边框
                            Path path = new Path();
                            path.moveTo(canvasRect.left + localBoundPointList.get(0).x * mContentScale, canvasRect.top + localBoundPointList.get(0).y * mContentScale);
                            path.lineTo(canvasRect.left + localBoundPointList.get(1).x * mContentScale, canvasRect.top + localBoundPointList.get(1).y * mContentScale);
                            path.lineTo(canvasRect.left + localBoundPointList.get(3).x * mContentScale, canvasRect.top + localBoundPointList.get(3).y * mContentScale);
                            path.lineTo(canvasRect.left + localBoundPointList.get(2).x * mContentScale, canvasRect.top + localBoundPointList.get(2).y * mContentScale);
                            path.close();

                            // Light wide stroke under a 1 dp blue stroke, as for the other
                            // selection frames.
                            mSolidPaint.setStrokeWidth(ScreenUtil.dp2px(getContext(), 2));
                            mSolidPaint.setColor(ConvertUtil.convertColorToInt("#E0E0E0"));
                            canvas.drawPath(path, mSolidPaint);
                            mSolidPaint.setStrokeWidth(ScreenUtil.dp2px(getContext(), 1));
                            mSolidPaint.setColor(ConvertUtil.convertColorToInt("#047AFC"));
                            canvas.drawPath(path, mSolidPaint);
                        }

                        // Handles are also suppressed while the selected child is cropping its
                        // image.
                        if (editView.getSelectedChildView() != null && editView.getSelectedChildView().isImageCropping()) {
                            //子图裁切状态下无需显示辅助功能
                            showAuxilary = false;
                        }
                    }
                } else {
                    //绘制视图边框背景
                    mSolidPaint.setStrokeWidth(ScreenUtil.dp2px(getContext(), 2));
                    // Wider light stroke drawn first so the 1 dp blue frame below keeps a halo.
                    mSolidPaint.setColor(ConvertUtil.convertColorToInt("#E0E0E0"));
                    canvas.drawRect(canvasRect, mSolidPaint);
                    //绘制视图边框
                    mSolidPaint.setStrokeWidth(ScreenUtil.dp2px(getContext(), 1));
                    mSolidPaint.setColor(ConvertUtil.convertColorToInt("#047AFC"));
                    canvas.drawRect(canvasRect, mSolidPaint);
                }
            }

            if (showAuxilary) {
                //绘制辅助功能
                List<CanvasEditView.AuxiliaryInfo> odAuxiliaryList = editView.getAuxiliaryList();
                // Only handles that are enabled, visible and have a drawable are drawn, each
                // placed relative to the rotated frame by getGravityBound.
                if (odAuxiliaryList != null && !odAuxiliaryList.isEmpty()) {
                    for (CanvasEditView.AuxiliaryInfo auxiliary : odAuxiliaryList) {
                        if (auxiliary.enable && auxiliary.visible && auxiliary.drawable != null) {
                            Rect bound = auxiliary.getGravityBound(canvasRect, 1.0f);
                            auxiliary.drawable.setBounds(bound);
                            auxiliary.drawable.draw(canvas);
                        }
                    }
                }
            }

            //恢复画板状态
            canvas.restoreToCount(saveCount);
        } else {
            // With nothing selected, a box selection of several views is shown as one dashed frame
            // around all of them.
            List<CanvasEditView> boxList = mViewContainer.getBoxedEditViewList();
            if (boxList != null && !boxList.isEmpty()) {
                // 绘制多图框选虚线框
                RectF unionRectF = new RectF();
                for (CanvasEditView item : boxList) {
                    // The union starts empty; RectF.union ignores empty inputs and takes the first
                    // non-empty frame as the initial bounds.
                    unionRectF.union(item.getContentViewFrame());
                }
                // The frames are only offset by the visible origin here; no scale is applied to
                // them.
                unionRectF.offset(visibleLeft, visibleTop);
                mSolidPaint.setStrokeWidth(ScreenUtil.dp2px(getContext(), 1));
                mSolidPaint.setColor(ConvertUtil.convertColorToInt("#FFFFFF"));
                canvas.drawRect(unionRectF, mSolidPaint);
                // 绘制虚线框
                canvas.drawRect(unionRectF, mDashPaint);
            }
        }

        //绘制全屏边框
        if (mIsShowFullFrame && mViewContainer.isFullFrameVisible()) {
            //绘制画布描边背景
            int blueWidth = ScreenUtil.dp2px(getContext(), 1);
            // Inset by the 1 dp stroke so the canvas outline sits inside the visible content;
            // drawn with the same light-under-blue pairing.
            RectF blueRectF = new RectF(visibleLeft + blueWidth, visibleTop + blueWidth, visibleLeft + mViewContainer.getWidth() * mContentScale - blueWidth, visibleTop + mViewContainer.getHeight() * mContentScale - blueWidth);
            mSolidPaint.setStrokeWidth(ScreenUtil.dp2px(getContext(), 2));
            mSolidPaint.setColor(ConvertUtil.convertColorToInt("#E0E0E0"));
            canvas.drawRect(blueRectF, mSolidPaint);
            //绘制画布全框
            mSolidPaint.setStrokeWidth(blueWidth);
            mSolidPaint.setColor(ConvertUtil.convertColorToInt("#047AFC"));
            canvas.drawRect(blueRectF, mSolidPaint);
        }

        //绘制放大镜
        if (mIsShowMarkMagnifier) {
            // Drawn after all frames so the lens covers them.
            drawMarkMagnifier(canvas);
        }

        //绘制额外的边框
        if (mExtraBoundRect != null && !mExtraBoundRect.isEmpty()) {
            // The extra rectangle is drawn last, on top of every other overlay.
            drawExtraBound(canvas);
        }
    }

    public CanvasBgView getBackgroundView() {
        return mBGViewCtrl;
    }

    public CanvasBoxSelectView getBoxSelectView() {
        return mBoxSelectViewCtrl;
    }

    /**
     * Returns null when no view container exists; otherwise whatever list the container holds.
     */
    public List<CanvasEditView> getBoxedEditViewList() {
        if (mViewContainer != null) {
            return mViewContainer.getBoxedEditViewList();
        }

        return null;
    }

    /**
     * 内容容器布局
     */
    public ConstraintLayout getContentContainerLayout() {
        return mContainerLayout;
    }

    public float getContentHeight() {
        return mContentHeight;
    }

    public float getContentPositionX() {
        return mContentPosX;
    }

    public float getContentPositionY() {
        return mContentPosY;
    }

    public float getContentScale() {
        return mContentScale;
    }

    public float getContentWidth() {
        return mContentWidth;
    }

    public CanvasCropMaskView getCropMaskView() {
        return mCropMaskViewCtrl;
    }

    /*
     * 自定义布局容器，以适应变换控件中间层级
     * */
    public ConstraintLayout getCustomContainerLayout() {
        return mCustomContainerLayout;
    }

    public String getImageUrlPrefix() {
        return mImageUrlPrefix;
    }

    public CanvasMarkDrawView getMarkDrawView() {
        return mMarkDrawViewCtrl;
    }

    public CanvasRepeatGroupContainer getRepeatGroupContainer() {
        return mRepeatGroupContainer;
    }

    /**
     * 恢复尺寸按钮
     */
    public Button getResumeSizeBtn() {
        return mResumeSizeBtn;
    }

    public CanvasEditView getSelectedEditView() {
        if (mViewContainer != null) {
            return mViewContainer.getSelectedEditView();
        }

        return null;
    }

    /**
     * 编辑视图容器
     */
    public CanvasEditViewContainer getViewContainer() {
        return mViewContainer;
    }

    public float getZoomFactor() {
        return mZoomFactor;
    }

    public boolean isContainGroupLayout(FrameLayout layout) {
        // Delegates to the repeat group container; a null layout or a missing container counts as
        // "not a group".
        if (layout != null && mRepeatGroupContainer != null) {
            return mRepeatGroupContainer.isContainGroupLayout(layout);
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // A tap on the empty area clears selection unless the crop mask is showing or the selected
        // view's state is SELECTED_STATE_ALWAYS.
        if (v == mEmptyView) {
            if (mCropMaskViewCtrl != null && mCropMaskViewCtrl.getVisibility() == View.VISIBLE) {
                //在图片裁剪模式下点击空白无效
                return;
            } else {
                //在特定选中状态下，点击空白无效
                CanvasEditView editView = getSelectedEditView();
                if (editView != null) {
                    int state = editView.getSelectedState();
                    if (CanvasEditView.SELECTED_STATE_ALWAYS == state) {
                        return;
                    }
                }
            }

            //取消选中视图
            setSelectedEditView(null);
            // Box selection, the full-canvas frame and the listener are all reset together, so no
            // selection overlay remains after the tap.
            setBoxedEditViewList(null);
            if (mViewContainer != null) {
                mViewContainer.setFullFrameVisible(false);
                if (mViewContainer.getOnNoViewFocusListener() != null) {
                    mViewContainer.getOnNoViewFocusListener().onNoViewSelected();
                }
            }

        } else if (v == mResumeSizeBtn) {
            resumeSize();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true keeps every event from reaching the children for as long as touch is
        // forbidden.
        if (mIsForbidTouch) {
            return true;
        }

        //锁定了画布区域则不允许拦截触摸事件，由子View处理
        if (!mContentTransformEnable) {
            // With transforms disabled, events are left to the children and the stage is neither
            // panned nor zoomed.
            return false;
        }

        // While a view is selected or box-selected the stage does not pan or zoom, so the gesture
        // goes to the edit views.
        if (getSelectedEditView() != null || (getBoxedEditViewList() != null && !getBoxedEditViewList().isEmpty())) {
            return false;
        }

        //框选视图可见时由子View处理
        if (mBoxSelectViewCtrl != null && mBoxSelectViewCtrl.getVisibility() == VISIBLE) {
            return false;
        }

        // Pan and zoom are applied while events pass through to the children; most paths return
        // false via the ViewGroup default, so children keep getting the gesture.
        boolean isMarkDrawVisible = mMarkDrawViewCtrl != null && mMarkDrawViewCtrl.getVisibility() == View.VISIBLE;
        // For ACTION_MOVE the action index is 0, so movement tracks the first pointer.
        int pointerIndex = ev.getActionIndex();
        mTouchX = ev.getX(pointerIndex);
        mTouchY = ev.getY(pointerIndex);
        // Seeds the previous point on the first event after a reset so the first move has zero
        // delta.
        if (-1 == mPreTouchX && -1 == mPreTouchY) {
            mPreTouchX = mTouchX;
            mPreTouchY = mTouchY;
        }

        //触摸模式：0 无，1 拖动，2 缩放
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //首点触摸
                mTouchMode = CanvasTouchDefine.TOUCH_MODE_DRAG;
                // The down point is the base for the tap-distance test on ACTION_UP; the distance
                // is cleared so an earlier long drag does not block this gesture.
                mTouchDownX = mTouchX;
                mTouchDownY = mTouchY;
                mTouchDistance = 0;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger switches to zoom and takes the starting spacing and midpoint as
                // the reference for the following moves.
                mTouchMode = CanvasTouchDefine.TOUCH_MODE_ZOOM;
                mPreTouchSpacing = CanvasTouchDefine.getTouchSpacing(ev);
                PointF midPoint = CanvasTouchDefine.getTouchMidPoint(ev);
                mTouchMidPointX = midPoint.x;
                mTouchMidPointY = midPoint.y;
                // The magnifier is hidden once a pinch starts.
                mIsShowMarkMagnifier = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Returns before the previous point is updated, so mark drawing gets the drag and
                // the stage stays still.
                if (isMarkDrawVisible && CanvasTouchDefine.TOUCH_MODE_DRAG == mTouchMode) {
                    //在标记绘制状态下，拖动不进行内容舞台拖动
                    return false;
                }

                if (CanvasTouchDefine.TOUCH_MODE_ZOOM == mTouchMode) {
                    //触点间距变化
                    float spacing = CanvasTouchDefine.getTouchSpacing(ev);
                    // Scale is clamped to 1 through 10 by shrinking the factor. Example: scale 8
                    // and factor 1.5 would give 12, so factor becomes 10 / 8 = 1.25 and scale
                    // becomes exactly 10.
                    float factor = spacing / mPreTouchSpacing;

                    //计算缩放系数（最大10倍，最小1倍）
                    if (mContentScale * factor < 1.0f) {
                        factor = 1.0f / mContentScale;
                    } else if (mContentScale * factor > 10.0f) {
                        factor = 10.0f / mContentScale;
                    }

                    // The pinch centre follows the tracked pointer's movement so zoom stays
                    // anchored as the fingers slide.
                    mContentScale = mContentScale * factor;
                    //临时记录缩放中心点
                    mTouchMidPointX = mTouchMidPointX + (mTouchX - mPreTouchX);
                    mTouchMidPointY = mTouchMidPointY + (mTouchY - mPreTouchY);
                    //缩放变换
                    mContentMatrix.postScale(factor, factor, mTouchMidPointX, mTouchMidPointY);
                    //重置缩放间距
                    mPreTouchSpacing = spacing;
                }

                //平移变换
                mContentMatrix.postTranslate(mTouchX - mPreTouchX, mTouchY - mPreTouchY);
                //计算内容矩形
                RectF rect = new RectF();
                // Panning runs in every mode, including after a finger lifts and the mode is NONE.
                // The centred, unscaled content rectangle is mapped through the matrix and then
                // scaled back by 1 / scale about its centre, giving the layer position. Example:
                // width 1000, view 1080, a pure scale-2 matrix maps 40..1040 to 80..2080; scaling
                // back about 1080 gives 580..1580, so the position is 580.
                rect.left = (getWidth() - mContentWidth) / 2;
                rect.top = (getHeight() - mContentHeight) / 2;
                rect.right = rect.left + mContentWidth;
                rect.bottom = rect.top + mContentHeight;

                //通过原始矩阵变换计算中心偏移位置
                mContentMatrix.mapRect(rect);
                Matrix matrix = new Matrix();
                matrix.postScale(1 / mContentScale, 1 / mContentScale, rect.centerX(), rect.centerY());
                matrix.mapRect(rect);

                //记录前矫正位置
                mContentPosX = rect.left;
                mContentPosY = rect.top;

                // Clamping runs before the values reach the layers, which never receive an
                // out-of-range position.
                adjustContentTransform();
                //内容位置跟随变化
                setContentPosition(mContentPosX, mContentPosY);
                //保持缩放大小
                setContentScale(mContentScale);

                //初始化偏移位置
                mPreTouchX = mTouchX;
                mPreTouchY = mTouchY;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends drag or zoom; the next move continues as a plain pan
                // from a freshly seeded previous point.
                mTouchMode = CanvasTouchDefine.TOUCH_MODE_NONE;
                float deltaX = mTouchX - mTouchDownX;
                float deltaY = mTouchY - mTouchDownY;
                // Straight-line distance from the down point to the point where the finger lifted.
                mTouchDistance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                mTouchX = -1;
                mTouchY = -1;
                mPreTouchX = -1;
                mPreTouchY = -1;
                invalidate();
                break;

            default:
                break;
        }

        //标记绘制触摸模式下不拦截触点事件，由子View进行绘制
        if (isMarkDrawVisible && CanvasTouchDefine.TOUCH_MODE_DRAG == mTouchMode) {
            // Mark drawing keeps single-finger events even after the checks above.
            return false;
        }

        // A finished gesture that travelled more than 10 px is claimed here so it does not end as
        // a tap on a child; this holds until the next ACTION_DOWN clears the distance.
        if (mTouchDistance > 10.0f) {
            //点击距离超出，则算无效点击
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * 刷新恢复尺寸按钮可见性
     */
    public void refreshResumeSizeButton() {
        // The button appears only when scaled content overflows the view in either direction and
        // no crop is in progress.
        if ((mContentWidth * mContentScale > getWidth() || mContentHeight * mContentScale > getHeight())
                && mCropMaskViewCtrl.getVisibility() != View.VISIBLE) {
            mResumeSizeBtn.setVisibility(View.VISIBLE);
        } else {
            mResumeSizeBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 移除编辑视图
     */
    public boolean removeEditView(CanvasEditView editView) {
        // The view is handed to the container's removeView; true only means both references were
        // non-null, not that the view was a child.
        if (mViewContainer != null && editView != null) {
            mViewContainer.removeView(editView);
            return true;
        }

        return false;
    }

    /**
     * 根据背景尺寸设置内容位置和缩放
     */
    public void resetContent(float backgroundWidth, float backgroundHeight) {
        // Non-positive sizes are ignored so no layer is resized to zero.
        if (backgroundWidth <= 0 || backgroundHeight <= 0) {
            return;
        }

        setContentDimension(backgroundWidth, backgroundHeight);

        //取宽高适配比例中较小者，使内容完整显示
        float scale = getWidth() / backgroundWidth;
        float fitHeightScale = getHeight() / backgroundHeight;
        if (scale >= fitHeightScale) {
            scale = fitHeightScale;
        }

        setContentScale(scale);
        // Centring the unscaled layer also centres the visible content, because scaling is applied
        // about the layer's centre.
        setContentPosition((getWidth() - backgroundWidth) / 2, (getHeight() - backgroundHeight) / 2);
        // The matrix is set to identity rather than the new scale; adjustContentTransform, reached
        // on the next ACTION_MOVE, rebuilds it from the clamped position and scale.
        mContentMatrix.reset();
    }

    /**
     * 恢复尺寸按钮点击
     */
    public void resumeSize() {
        // Requires a laid-out view and known content size; it then reruns the fit with the current
        // content size.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        if (mContentWidth <= 0 || mContentHeight <= 0) {
            return;
        }

        resetContent(mContentWidth, mContentHeight);
    }

    /**
     * 更新背景
     *
     * @param path  纹理链接
     * @param image 纹理图片
     * @param color 背景颜色
     */
    public boolean setBackground(String path, Bitmap image, String color, int patternWidth, int patternHeight) {
        if (mBGViewCtrl == null) {
            return false;
        }

        //同步操作，先设置颜色
        mBGViewCtrl.setColor(color);
        //再设置纹理
        mBGViewCtrl.setTexture(path, image, patternWidth, patternHeight);
        return true;
    }

    /**
     * 更新背景特效
     */
    public boolean setBackgroundEffects(List<CanvasEffectLayer> effectLayers) {
        if (mBGViewCtrl == null) {
            return false;
        }
        mBGViewCtrl.setEffectLayers(effectLayers);
        return true;
    }

    /**
     * 更新背景相框
     */
    public boolean setBackgroundFrame(String path, Bitmap bitmap, List<Float> safeBound, List<Float> contentBound, float maxRatio, float widthHeightRatio) {
        if (mBGViewCtrl == null) {
            return false;
        }
        // A null bitmap or non-positive maxRatio clears the frame with unit ratios.
        if (bitmap != null && maxRatio > 0) {
            //边界超出图片范围时使用整张图片
            Rect bitmapBound = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect safeRect = null;
            if (safeBound != null && safeBound.size() >= 4) {
                // Bounds are read as left, top, right, bottom and truncated to int. A list shorter
                // than four, or one that leaves the bitmap (e.g. right 600 on a 500 px wide
                // bitmap), falls back to the whole bitmap.
                safeRect = new Rect(safeBound.get(0).intValue(), safeBound.get(1).intValue(), safeBound.get(2).intValue(), safeBound.get(3).intValue());
            }
            if (safeRect == null || !bitmapBound.contains(safeRect)) {
                safeRect = bitmapBound;
            }
            Rect contentRect = null;
            if (contentBound != null && contentBound.size() >= 4) {
                contentRect = new Rect(contentBound.get(0).intValue(), contentBound.get(1).intValue(), contentBound.get(2).intValue(), contentBound.get(3).intValue());
            }
            if (contentRect == null || !bitmapBound.contains(contentRect)) {
                contentRect = bitmapBound;
            }
            mBGViewCtrl.setFrame(path, bitmap, safeRect, contentRect, maxRatio, widthHeightRatio);
        } else {
            mBGViewCtrl.setFrame(null, null, null, null, 1.0f, 1.0f);
        }
        return true;
    }

    /**
     * 设置背景蒙层
     */
    public boolean setBackgroundMask(Bitmap maskBitmap) {
        if (mBGViewCtrl == null) {
            return false;
        }
        mBGViewCtrl.setMaskBitmap(maskBitmap);
        return true;
    }

    /**
     * 设置背景变换
     */
    public boolean setBackgroundTransform(float scale, float tx, float ty, float scalex, float scaley) {
        if (mBGViewCtrl == null) {
            return false;
        }
        mBGViewCtrl.setTextureTransform(scale, tx, ty, scalex, scaley);
        return true;
    }

    public void setBoxedEditViewList(List<CanvasEditView> boxedEditViewList) {
        if (mViewContainer == null) {
            return;
        }

        // The box selection is stored by the container and this view repaints to show or hide the
        // dashed union frame.
        mViewContainer.setBoxedEditViewList(boxedEditViewList);
        invalidate();
    }

    public void setContentDimension(float width, float height) {
        if (width <= 0 || height <= 0) {
            return;
        }

        // All layers get the same size so their coordinates line up; floats are truncated, e.g.
        // 1080.7 becomes 1080. Position and scale are not changed here.
        mContentWidth = width;
        mContentHeight = height;
        if (mBGViewCtrl != null) {
            ViewGroup.LayoutParams params = mBGViewCtrl.getLayoutParams();
            params.width = (int) width;
            params.height = (int) height;
            mBGViewCtrl.setLayoutParams(params);
        }

        if (mContainerLayout != null) {
            ViewGroup.LayoutParams params = mContainerLayout.getLayoutParams();
            params.width = (int) width;
            params.height = (int) height;
            mContainerLayout.setLayoutParams(params);
        }

        if (mCropMaskViewCtrl != null) {
            ViewGroup.LayoutParams params = mCropMaskViewCtrl.getLayoutParams();
            params.width = (int) width;
            params.height = (int) height;
            mCropMaskViewCtrl.setLayoutParams(params);
        }

        if (mMarkDrawViewCtrl != null) {
            ViewGroup.LayoutParams params = mMarkDrawViewCtrl.getLayoutParams();
            params.width = (int) width;
            params.height = (int) height;
            mMarkDrawViewCtrl.setLayoutParams(params);
        }

        if (mBoxSelectViewCtrl != null) {
            ViewGroup.LayoutParams params = mBoxSelectViewCtrl.getLayoutParams();
            params.width = (int) width;
            params.height = (int) height;
            mBoxSelectViewCtrl.setLayoutParams(params);
        }

        if (mRepeatGroupContainer != null) {
            ViewGroup.LayoutParams params = mRepeatGroupContainer.getLayoutParams();
            params.width = (int) width;
            params.height = (int) height;
            mRepeatGroupContainer.setLayoutParams(params);
        }

        if (mCustomContainerLayout != null) {
            ViewGroup.LayoutParams params = mCustomContainerLayout.getLayoutParams();
            params.width = (int) width;
            params.height = (int) height;
            mCustomContainerLayout.setLayoutParams(params);
        }

        refreshResumeSizeButton();
    }

    public void setContentPosition(float x, float y) {
        // No clamping here; callers such as the touch handler clamp first. View.setX and setY
        // place each layer absolutely within this layout.
        mContentPosX = x;
        mContentPosY = y;
        if (mBGViewCtrl != null) {
            mBGViewCtrl.setX(x);
            mBGViewCtrl.setY(y);
        }

        if (mContainerLayout != null) {
            mContainerLayout.setX(x);
            mContainerLayout.setY(y);
        }

        if (mCropMaskViewCtrl != null) {
            mCropMaskViewCtrl.setX(x);
            mCropMaskViewCtrl.setY(y);
        }

        if (mMarkDrawViewCtrl != null) {
            mMarkDrawViewCtrl.setX(x);
            mMarkDrawViewCtrl.setY(y);
        }

        if (mBoxSelectViewCtrl != null) {
            mBoxSelectViewCtrl.setX(x);
            mBoxSelectViewCtrl.setY(y);
        }

        if (mRepeatGroupContainer != null) {
            mRepeatGroupContainer.setX(x);
            mRepeatGroupContainer.setY(y);
        }

        if (mCustomContainerLayout != null) {
            mCustomContainerLayout.setX(x);
            mCustomContainerLayout.setY(y);
        }
    }

    public void setContentScale(float scale) {
        // NaN and non-positive scales are ignored, leaving the previous scale on every layer.
        if (Float.isNaN(scale) || scale <= 0) {
            return;
        }

        mContentScale = scale;
        if (mBGViewCtrl != null) {
            mBGViewCtrl.setScaleX(scale);
            mBGViewCtrl.setScaleY(scale);
        }

        if (mContainerLayout != null) {
            mContainerLayout.setScaleX(scale);
            mContainerLayout.setScaleY(scale);
        }

        if (mCropMaskViewCtrl != null) {
            mCropMaskViewCtrl.setScaleX(scale);
            mCropMaskViewCtrl.setScaleY(scale);
        }

        if (mMarkDrawViewCtrl != null) {
            mMarkDrawViewCtrl.setScaleX(scale);
            mMarkDrawViewCtrl.setScaleY(scale);
        }

        if (mBoxSelectViewCtrl != null) {
            mBoxSelectViewCtrl.setScaleX(scale);
            mBoxSelectViewCtrl.setScaleY(scale);
        }

        if (mRepeatGroupContainer != null) {
            mRepeatGroupContainer.setScaleX(scale);
            mRepeatGroupContainer.setScaleY(scale);
        }

        if (mCustomContainerLayout != null) {
            mCustomContainerLayout.setScaleX(scale);
            mCustomContainerLayout.setScaleY(scale);
        }

        // The listener is called on every accepted scale, which includes each move of a drag or
        // pinch.
        refreshResumeSizeButton();
        if (mContentScaleListener != null) {
            mContentScaleListener.onSetLayoutContentScale(scale);
        }
    }

    /**
     * 设置布局内容容器是否允许变换
     */
    public void setContentTransformEnable(boolean contentTransformEnable) {
        mContentTransformEnable = contentTransformEnable;
        // Disabling transforms snaps the stage back to the fitted size and centre.
        if (!mContentTransformEnable) {
            resumeSize();
        }
    }

    public void setImageUrlPrefix(String imageUrlPrefix) {
        mImageUrlPrefix = imageUrlPrefix;
    }

    public void setIsForbidTouch(boolean isForbidTouch) {
        mIsForbidTouch = isForbidTouch;
    }

    public void setIsShowAlignLine(boolean isShowAlignLine) {
        // No redraw is requested; the change shows on the next dispatchDraw.
        mIsShowAlignLine = isShowAlignLine;
    }

    public void setIsShowAuxilary(boolean isShowAuxilary) {
        mIsShowAuxilary = isShowAuxilary;
        invalidate();
    }

    public void setIsShowFullFrame(boolean showFullFrame) {
        mIsShowFullFrame = showFullFrame;
        invalidate();
    }

    public void setIsShowMarkMagnifier(boolean isShowMarkMagnifier) {
        // No redraw is requested; the lens appears or disappears on the next dispatchDraw, e.g.
        // after updateMagnifierMarkInfo.
        mIsShowMarkMagnifier = isShowMarkMagnifier;
    }

    public void setOnBgViewUpdateListener(CanvasBgView.OnBgUpdateListener bgUpdateListener) {
        if (mBGViewCtrl != null && bgUpdateListener != null) {
            mBGViewCtrl.setOnBgUpdateListener(bgUpdateListener);
        }
    }

    public void setOnBoxSelectListener(CanvasBoxSelectView.OnBoxSelectListener boxSelectListener) {
        if (mBoxSelectViewCtrl != null && boxSelectListener != null) {
            mBoxSelectViewCtrl.setOnBoxSelectListener(boxSelectListener);
        }
    }

    public void setOnGroupLayoutSelectedListener(CanvasRepeatGroupContainer.OnGroupLayoutSelectedListener onGroupLayoutSelectedListener) {
        if (mRepeatGroupContainer != null && onGroupLayoutSelectedListener != null) {
            mRepeatGroupContainer.setOnGroupLayoutSelectedListener(onGroupLayoutSelectedListener);
        }
    }

    public void setOnLayoutContentScaleListener(OnLayoutContentScaleListener contentScaleListener) {
        mContentScaleListener = contentScaleListener;
    }

    public void setOnMarkDrawListener(CanvasMarkDrawView.OnMarkDrawListener markDrawListener) {
        if (mMarkDrawViewCtrl != null && markDrawListener != null) {
            mMarkDrawViewCtrl.setOnMarkDrawListener(markDrawListener);
        }
    }

    /**
     * 设置多编辑视图变换监听器
     */
    public void setOnMutilViewsTransformListener(CanvasEditViewContainer.OnMutilViewsTransformListener mutilViewsTransformListener) {
        if (mViewContainer != null && mutilViewsTransformListener != null) {
            mViewContainer.setOnMutilViewsTransformListener(mutilViewsTransformListener);
        }
    }

    /**
     * 无视图焦点监听器
     */
    public void setOnNoViewFocusListener(CanvasEditViewContainer.OnNoViewFocusListener noViewFocusListener) {
        if (mViewContainer != null && noViewFocusListener != null) {
            mViewContainer.setOnNoViewFocusListener(noViewFocusListener);
        }
    }

    public void setSelectedEditView(CanvasEditView editView) {
        if (mViewContainer == null) {
            return;
        }
        mViewContainer.setSelectedEditView(editView);
    }

    /**
     * 设置额外绘制矩形
     * 快捷实现一些定制化效果
     */
    public void updateExtraDrawRect(RectF extraBoundRect, float extraRotate) {
        // The rectangle is stored by reference in content coordinates; extraRotate is in degrees
        // about its centre. A null or empty rectangle hides the extra frame.
        mExtraBoundRect = extraBoundRect;
        mExtraBoundRotate = extraRotate;

        invalidate();
    }

    public void updateMagnifierBitmap(Bitmap magnifierBitmap) {
        // Only stores the source; the composed lens image is rebuilt on the next
        // updateMagnifierMarkInfo, so set the bitmap before sending mark info.
        mMagnifierBitmap = magnifierBitmap;
    }

    public void updateMagnifierMarkInfo(int interactMode, float markWidth, int markColor, List<PointF> markPoints) {
        mMagnifierMarkWidth = markWidth;
        mMagnifierMarkColor = markColor;
        mMagnifierMarkPoints = markPoints;
        // Each call builds a new full-size composed bitmap from the whole point list. Without a
        // source bitmap, the previous composed bitmap is kept.
        if (mMagnifierBitmap != null) {
            mMagnifierShowBitmap = getMagnifierShowBitmap(interactMode, mMagnifierBitmap, markWidth, markColor, markPoints);
        }
        invalidate();
    }

    public void zoomContent(float zoomFactor, float width, float height) {
        if (zoomFactor <= 0 || width <= 0 || height <= 0) {
            return;
        }

        // The factor is only stored; the content is refitted to the given size exactly as
        // resetContent does.
        mZoomFactor = zoomFactor;
        resetContent(width, height);
    }

    public interface OnLayoutContentScaleListener {
        /**
         * Receives every accepted scale value set through setContentScale.
         */
        void onSetLayoutContentScale(float scale);
    }

}
