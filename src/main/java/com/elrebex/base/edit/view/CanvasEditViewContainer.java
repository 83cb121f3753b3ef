/*
 * Lays out CanvasEditView children and turns raw touch streams into editing actions: selecting and
 * tapping, double taps, long presses, dragging, resizing by handle, rotating by handle, two-finger
 * scale and rotate, panning and zooming an image inside its frame, resizing edge-aligned
 * neighbours together with the selection, and moving a boxed multi-selection. Each gesture's route
 * is fixed at ACTION_DOWN, which records the touched view and the selected view's hit region.
 * ACTION_MOVE then dispatches on mTouchMode and that hit region, and ACTION_UP or ACTION_CANCEL
 * ends whichever transform was started. The single selection and the boxed list are kept apart by
 * their setters. AlignmentLineManager is consulted at down, move and up for snapping.
 */
package com.elrebex.base.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elrebex.base.edit.AlignmentLineManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 编辑层控件
 */
public class CanvasEditViewContainer extends ViewGroup {
    /**
     * 触摸状态--触摸空闲状态
     */
    private final static int TOUCH_MODE_IDLE = 0;
    /**
     * 触摸状态--拖拽
     */
    private final static int TOUCH_MODE_DRAG = 1;
    /**
     * 触摸状态--用于识别点的变换(就是多指触控,多指变换)
     */
    private final static int TOUCH_MODE_POINTER = 2;

    /**
     * 点指针x坐标
     */
    private float mTouchDownX = 0.0f;
    /**
     * 点指针y坐标
     */
    private float mTouchDownY = 0.0f;
    /**
     * 上一次点指针x坐标
     */
    private float mPreTouchX = 0.0f;
    /**
     * 上一次点指针y坐标
     */
    private float mPreTouchY = 0.0f;
    /**
     * 上一次触摸事件两个点之间的距离
     */
    private float mPreTouchSpacing = 1.0f;
    /**
     * 上一次触摸事件两个点之间的角度
     */
    private float mPreTouchRotate = 0.0f;

    /**
     * View captured at ACTION_DOWN, or null when the touch found nothing. It is the selected view
     * when that view is in SELECTED_STATE_ALWAYS; otherwise it is the topmost view under the
     * finger. A short tap later makes it the selection and sends it a click or double click, and
     * the long-press task calls it too.
     */
    private CanvasEditView mTouchDownEditView = null;
    /**
     * 点击时间
     */
    private long mTouchDownTime = 0L;
    /**
     * Down time of the previous gesture, shifted from mTouchDownTime on every ACTION_DOWN. If two
     * downs are less than 300 ms apart and the second gesture is a tap, it counts as a double
     * click; downs at 1000 and 1250 ms give 250, so a double click.
     */
    private long mLastTouchDownTime = 0L;
    /**
     * 当前选中的视图
     */
    private CanvasEditView mSelectedEditView = null;

    /**
     * Boxed multi-selection. setBoxedEditViewList nulls the single selection and
     * setSelectedEditView nulls this list, so after either setter at most one of the two is
     * non-null. Drag and up handling consult this list only when nothing is singly selected.
     */
    private List<CanvasEditView> mBoxedEditViewList = null;
    /**
     * 联动缩放的模板及其联动模式
     */
    private Map<CanvasEditView, Integer> mLinkageEditViewMap = null;

    /**
     * 直接图片编辑的View
     */
    private CanvasEditView mDirectImageTransformEditView = null;
    /**
     * View moved by a long-press drag. It is cleared just before onViewLongClicked and read just
     * after, so a non-null value means that call chose a view, through
     * setLongClickTransformEditView, to drag. Moves then translate it, and ACTION_UP ends its
     * transform.
     */
    private CanvasEditView mLongClickTransformEditView = null;

    /**
     * 无联动
     */
    public static final int LINKAGE_MODE_NULL = 0;
    /**
     * 正向联动（与选中模板同侧边对齐）
     */
    public static final int LINKAGE_MODE_POSITIVE = 1;

    /**
     * 负向联动（与选中模板相对边对齐）
     */
    public static final int LINKAGE_MODE_NEGATIVE = 2;

    /**
     * 选中模板的点中区域
     */
    private int mSelectedViewHitTest = CanvasEditView.HT_NONE;

    /**
     * 全框是否可见
     */
    private boolean mFullFrameVisible = false;

    /**
     * Owning layout passed to the constructor. Redraw requests go to it as well as to this
     * container, and it answers whether the mark-drawing view is showing and whether a FrameLayout
     * is a group layout.
     */
    private CanvasEditLayout mEditLayout;

    /**
     * 对齐线管理类
     */
    private AlignmentLineManager mAlignmentLineManager = null;
    /**
     * 长按检测
     */
    private Handler mHandler = null;
    /**
     * Pending long-press task, posted 800 ms after a qualifying down. A new down, a second finger,
     * a drag of more than 1 px, or up/cancel removes it from the handler and nulls the field.
     */
    private Runnable mLongClickRunnable = null;

    /**
     * 未选中任何视图时的回调
     */
    private OnNoViewFocusListener mOnNoViewFocusListener = null;
    /**
     * Receives a start call with the views that move together, and later an end call. These are
     * either the selection followed by its linked neighbours during edge scaling, or the boxed
     * list during a drag.
     */
    private OnMutilViewsTransformListener mOnMutilViewsTransformListener = null;

    /**
     * Delegates with no attributes.
     */
    public CanvasEditViewContainer(Context context, CanvasEditLayout editLayout) {
        this(context, null, editLayout);
    }

    /**
     * Delegates with a default style of 0.
     */
    public CanvasEditViewContainer(Context context, AttributeSet attrs, CanvasEditLayout editLayout) {
        this(context, attrs, 0, editLayout);
    }

    public CanvasEditViewContainer(Context context, AttributeSet attrs, int defStyle, CanvasEditLayout editLayout) {
        super(context, attrs, defStyle);
        mEditLayout = editLayout;

        // The no-argument Handler binds to the Looper of the constructing thread, which is where
        // the long-press runnable runs.
        mHandler = new Handler();
    }

    /**
     * 重写绘制方法，会刷新子View
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Only calls the superclass, so children draw in index order with the last child on top.
        // getTopEditViewByPoint walks the children in the reverse of that order.
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The container always claims the full spec sizes, whatever their mode. Children that are
        // not CanvasEditView are skipped and never measured here.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final CanvasEditView child = getEditViewByIndex(i);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }
            onMeasureChild(child, widthSize, heightSize);
        }

        // 宽高都占据父控件
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * 计算 View 宽高
     */
    private void onMeasureChild(CanvasEditView child, int parentWidthSize, int parentHeightSize) {
        if (child == null) {
            return;
        }
        LayoutParams layoutParams = child.getLayoutParams();
        // Calls the private two-argument overload below, not ViewGroup's static three-argument
        // version.
        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthSize, layoutParams.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightSize, layoutParams.height);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * 计算 wrap_content 和 match_parent 测量模式
     */
    private int getChildMeasureSpec(int parentSize, int childLayoutParams) {
        int measureSpec = 0;

        // Non-negative layout size gives EXACTLY that size, so a width of 300 yields EXACTLY 300.
        // MATCH_PARENT gives EXACTLY the parent size, so a 1080 parent yields EXACTLY 1080. Any
        // other value, such as WRAP_CONTENT, gives UNSPECIFIED 0 and lets the child choose.
        if (childLayoutParams >= 0) {
            measureSpec = MeasureSpec.makeMeasureSpec(childLayoutParams, MeasureSpec.EXACTLY);
        } else if (childLayoutParams == LayoutParams.MATCH_PARENT) {
            measureSpec = MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY);
        } else {
            measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        return measureSpec;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The l, t, r and b bounds are ignored. Each child keeps its current left and top, set
        // elsewhere, and only its size is updated from measurement.
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            final CanvasEditView child = getEditViewByIndex(i);
            if (child != null) {
                onLayoutChild(child);
            }
        }
    }

    /**
     * 给 View 布局
     */
    private void onLayoutChild(CanvasEditView child) {
        if (child == null) {
            return;
        }
        int childWidthSize = child.getMeasuredWidth();
        int childHeightSize = child.getMeasuredHeight();
        if (child.getVisibility() != View.GONE) {
            // A child at left 50 and top 80 that measured 200x100 gets laid out at (50, 80, 250,
            // 180). GONE children keep their old bounds.
            child.layout(child.getLeft(), child.getTop(), child.getLeft() + childWidthSize, child.getTop()
                    + childHeightSize);
        }
    }

    /**
     * 设置选中模板
     */
    public void setSelectedEditView(CanvasEditView editView) {
        // The old selection is told false before the new one is told true. Re-selecting the same
        // view therefore calls false and then true on it, and passing null simply deselects.
        if (mSelectedEditView != null) {
            mSelectedEditView.onViewSelected(false);
        }

        if (editView != null) {
            editView.onViewSelected(true);
        }

        mSelectedEditView = editView;
        // 选中单个模板，则清除框选的模板
        mBoxedEditViewList = null;
        invalidateRender();
    }

    public CanvasEditView getSelectedEditView() {
        return mSelectedEditView;
    }

    public CanvasEditLayout getEditLayout() {
        return mEditLayout;
    }

    /**
     * 通知重新绘制界面
     */
    private void invalidateRender() {
        if (mEditLayout != null) {
            mEditLayout.invalidate();
        }

        invalidate();
    }

    /**
     * 触摸事件处理，（点击、双击、长按、放大缩小、滑动）
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false for ACTION_DOWN leaves the gesture unconsumed, so the rest of it does
        // not come to this container while the mark view is visible.
        if (mEditLayout != null && mEditLayout.getMarkDrawView() != null && mEditLayout.getMarkDrawView().getVisibility() == VISIBLE) {
            // 标记绘制视图显示时不响应触摸事件
            return false;
        }

        // While the selected view or its selected child is cropping, or its content is a group
        // layout, events are consumed but nothing here moves, so the gesture is not passed on.
        if (mSelectedEditView != null) {
            if (mSelectedEditView.getContentView() instanceof FrameLayout) {
                if (mSelectedEditView.getSelectedChildView() != null && mSelectedEditView.getSelectedChildView().isImageCropping()) {
                    return true;
                }
                if (mEditLayout.isContainGroupLayout(((FrameLayout) mSelectedEditView.getContentView()))) {
                    return true;
                }
            } else if (mSelectedEditView.isImageCropping()) {
                // 裁剪状态不修改编辑窗口的点击缩放旋转平移响应
                return true;
            }
        }

        // For ACTION_MOVE the action index is 0, so single-finger tracking follows the first
        // pointer. For pointer down and up events it is the pointer that changed.
        int index = e.getActionIndex();
        int action = e.getActionMasked();
        float x = e.getX(index);
        float y = e.getY(index);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The previous point is reset to the down point so that the first move's delta is
                // measured from where the finger landed.
                mTouchMode = TOUCH_MODE_DRAG;
                mTouchDownX = x;
                mTouchDownY = y;
                mPreTouchX = mTouchDownX;
                mPreTouchY = mTouchDownY;
                // A view in SELECTED_STATE_ALWAYS takes every gesture, wherever the finger lands.
                if (mSelectedEditView != null && CanvasEditView.SELECTED_STATE_ALWAYS == mSelectedEditView.getSelectedState()) {
                    mTouchDownEditView = mSelectedEditView;
                } else {
                    mTouchDownEditView = getTopEditViewByPoint(x, y);
                }
                // The hit region is reset, then computed only for a NORMAL or ALWAYS selection.
                // Otherwise it stays HT_NONE, and moves fall through to the translate branch.
                mSelectedViewHitTest = CanvasEditView.HT_NONE;
                if (mSelectedEditView != null
                        && (CanvasEditView.SELECTED_STATE_NORMAL == mSelectedEditView.getSelectedState() || CanvasEditView.SELECTED_STATE_ALWAYS == mSelectedEditView
                        .getSelectedState())) {
                    mSelectedViewHitTest = mSelectedEditView.worldHitTest(x, y);
                    // 计算联动模板
                    mLinkageEditViewMap = null;
                    // Linkage is only looked up for hit values from HT_SCALE_LEFT to
                    // HT_SCALE_BOTTOM, and getLinkageEditViewMap assigns modes only for the four
                    // edge handles.
                    if (mSelectedViewHitTest >= CanvasEditView.HT_SCALE_LEFT && mSelectedViewHitTest <= CanvasEditView.HT_SCALE_BOTTOM) {
                        if (supportLinkageTransform(mSelectedEditView)) {
                            mLinkageEditViewMap = getLinkageEditViewMap(mSelectedViewHitTest, mSelectedEditView);
                        }
                    }
                    // With linked neighbours, the listener gets one start call with the selection
                    // first and the neighbours after it, and the selection's own doTransformStart
                    // is skipped. The matching end goes to the listener as well.
                    if (mLinkageEditViewMap != null && !mLinkageEditViewMap.isEmpty()) {
                        //联动模板不为空, 开始缩放联动
                        List<CanvasEditView> editViewList = new ArrayList<>();
                        editViewList.add(mSelectedEditView);
                        editViewList.addAll(mLinkageEditViewMap.keySet());
                        if (mOnMutilViewsTransformListener != null) {
                            mOnMutilViewsTransformListener.onMutilViewsTransformStart(editViewList);
                        }
                    } else {
                        mSelectedEditView.doTransformStart(mSelectedViewHitTest);
                    }

                    // 处理对齐平移
                    mAlignmentLineManager.setAlignEnable(true);
                    mAlignmentLineManager.setSelectedView(mSelectedEditView);
                    mAlignmentLineManager.onTouchDown();
                } else if (mBoxedEditViewList != null && !mBoxedEditViewList.isEmpty()) {
                    if (mOnMutilViewsTransformListener != null) {
                        mOnMutilViewsTransformListener.onMutilViewsTransformStart(mBoxedEditViewList);
                    }
                }
                // Drops a long-press task left over from an earlier gesture.
                if (mLongClickRunnable != null) {
                    mHandler.removeCallbacks(mLongClickRunnable);
                    mLongClickRunnable = null;
                }
                if (mTouchDownEditView != null) {
                    // 直接处理图片编辑
                    if (mTouchDownEditView.getContentView() instanceof CanvasImageView) {
                        if (mTouchDownEditView.getDirectImageTransformEnable()) {
                            // 未点中旋转块及缩放块
                            if (mSelectedViewHitTest != CanvasEditView.HT_ROTATE
                                    && (mSelectedViewHitTest < CanvasEditView.HT_SCALE_CENTER
                                    || mSelectedViewHitTest > CanvasEditView.HT_SCALE_RIGHT_BOTTOM)) {
                                // The view-level transform started just above for a NORMAL
                                // selection is ended first, so only the image transform stays
                                // open. An ALWAYS selection keeps its own started transform.
                                if (mSelectedEditView != null && CanvasEditView.SELECTED_STATE_NORMAL == mSelectedEditView.getSelectedState()) {
                                    if (mLinkageEditViewMap != null && !mLinkageEditViewMap.isEmpty()) {
                                        if (mOnMutilViewsTransformListener != null) {
                                            mOnMutilViewsTransformListener.onMutilViewsTransformEnd();
                                        }
                                    } else {
                                        mSelectedEditView.doTransformEnd();
                                    }
                                }
                                mDirectImageTransformEditView = mTouchDownEditView;
                                mDirectImageTransformEditView.doImageTransformStart();
                            }
                        }
                    }

                    // 处理长按事件
                    if (mTouchDownEditView.getLongClickEnable()) {
                        // Armed only when the touch missed the selected view's handles, meaning
                        // HT_NONE or the content area.
                        if (CanvasEditView.HT_NONE == mSelectedViewHitTest || mSelectedViewHitTest == CanvasEditView.HT_CONTENT_VIEW) {
                            // Fires only if the finger stays down 800 ms without moving more than
                            // 1 px and without a second finger. It ends any open view or image
                            // transform and lets the touched view handle the long click; if a drag
                            // view was chosen, it starts a content drag with linkage dropped and
                            // alignment snapping turned off.
                            mLongClickRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mSelectedEditView) {
                                        if (CanvasEditView.SELECTED_STATE_NORMAL == mSelectedEditView.getSelectedState()) {
                                            if (mLinkageEditViewMap != null && !mLinkageEditViewMap.isEmpty()) {
                                                if (mOnMutilViewsTransformListener != null) {
                                                    mOnMutilViewsTransformListener.onMutilViewsTransformEnd();
                                                }
                                            } else {
                                                mSelectedEditView.doTransformEnd();
                                            }
                                        }
                                    }

                                    if (mDirectImageTransformEditView != null) {
                                        mDirectImageTransformEditView.doImageTransformEnd(false);
                                        mDirectImageTransformEditView = null;
                                    }

                                    mLongClickTransformEditView = null;
                                    // x and y are the down coordinates captured when the task was
                                    // created, not the current finger position.
                                    mTouchDownEditView.onViewLongClicked(x, y);
                                    if (mLongClickTransformEditView != null) {
                                        if (mLinkageEditViewMap != null) {
                                            mLinkageEditViewMap.clear();
                                            mLinkageEditViewMap = null;
                                        }

                                        // 禁用平移对齐功能
                                        mAlignmentLineManager.setAlignEnable(false);
                                        mLongClickTransformEditView.doTransformStart(CanvasEditView.HT_CONTENT_VIEW);
                                        invalidateRender();
                                    }
                                }
                            };
                            mHandler.postDelayed(mLongClickRunnable, 800L);
                        }
                    }
                }

                // 重置不需要参与吸附状态
                mAlignmentLineManager.setIsNeedAdsorb(false);
                // Shifts the down times so that ACTION_UP can test for a tap and a double tap.
                mLastTouchDownTime = mTouchDownTime;
                mTouchDownTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                mTouchMode = TOUCH_MODE_POINTER;
                // Records the baseline spacing and angle between pointers; each pinch move then
                // works from the ratio and difference to the last sample. A third finger going
                // down resets the baseline as well.
                mPreTouchSpacing = CanvasTouchDefine.getTouchSpacing(e);
                mPreTouchRotate = CanvasTouchDefine.getTouchRotation(e);
                if (mSelectedEditView != null
                        && (CanvasEditView.SELECTED_STATE_NORMAL == mSelectedEditView.getSelectedState() || CanvasEditView.SELECTED_STATE_ALWAYS == mSelectedEditView
                        .getSelectedState())) {
                    // 有图片直接变换的时候，不使用View的变换记录
                    if (mDirectImageTransformEditView == null) {
                        mSelectedEditView.doTransformStart(CanvasEditView.HT_SCALE_CENTER_AND_ROTATE);
                    }
                }
                if (mLongClickRunnable != null) {
                    mHandler.removeCallbacks(mLongClickRunnable);
                    mLongClickRunnable = null;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // With two pointers at this event, one stays down. remainIndex picks the other
                // index: lifting index 1 leaves index 0. Resetting the previous point to that
                // finger lets dragging resume without a jump, and with three or more fingers the
                // mode stays POINTER.
                if (e.getPointerCount() == 2) {
                    // 剩余单指，继续拖拽（变换在抬起最后一指时结束）
                    int remainIndex = index == 0 ? 1 : 0;
                    mTouchMode = TOUCH_MODE_DRAG;
                    mPreTouchX = e.getX(remainIndex);
                    mPreTouchY = e.getY(remainIndex);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snapping finishes first. Then one end is chosen in this order: the image
                // transform, committed with true; the long-press drag; the selection, through the
                // listener when linked; and finally the boxed list.
                mAlignmentLineManager.onTouchUp();
                mAlignmentLineManager.setIsNeedAdsorb(false);
                if (mDirectImageTransformEditView != null) {
                    mDirectImageTransformEditView.doImageTransformEnd(true);
                    mDirectImageTransformEditView = null;
                } else if (mLongClickTransformEditView != null) {
                    mLongClickTransformEditView.doTransformEnd();
                    mLongClickTransformEditView = null;
                } else {
                    if (mSelectedEditView != null
                            && (CanvasEditView.SELECTED_STATE_NORMAL == mSelectedEditView.getSelectedState() || CanvasEditView.SELECTED_STATE_ALWAYS == mSelectedEditView
                            .getSelectedState())) {
                        if (mLinkageEditViewMap != null && !mLinkageEditViewMap.isEmpty()) {
                            if (mOnMutilViewsTransformListener != null) {
                                mOnMutilViewsTransformListener.onMutilViewsTransformEnd();
                            }
                        } else {
                            mSelectedEditView.doTransformEnd();
                        }

                    } else if (mBoxedEditViewList != null && !mBoxedEditViewList.isEmpty()) {
                        if (mOnMutilViewsTransformListener != null) {
                            mOnMutilViewsTransformListener.onMutilViewsTransformEnd();
                        }
                    }
                }
                // 按下时间较短视为点击
                if (action != MotionEvent.ACTION_CANCEL && System.currentTimeMillis() - mTouchDownTime < 200L) {
                    if (mSelectedEditView != mTouchDownEditView) {
                        // 处理选中物体
                        setSelectedEditView(mTouchDownEditView);
                        if (mSelectedEditView == null) {
                            if (mOnNoViewFocusListener != null) {
                                mOnNoViewFocusListener.onNoViewSelected();
                            }
                        }
                    }

                    // Tapping empty space turns on the full frame and fires onNoViewClicked, after
                    // onNoViewSelected if a view had been selected. Tapping a view turns the full
                    // frame off.
                    if (mTouchDownEditView == null) {
                        mFullFrameVisible = true;
                        if (mOnNoViewFocusListener != null) {
                            mOnNoViewFocusListener.onNoViewClicked();
                        }
                    } else {
                        mFullFrameVisible = false;
                        // Uses the two down times, not up times. Downs at 1000 and 1250 ms give
                        // 250 < 300, so the second tap becomes a double click.
                        if (mTouchDownTime - mLastTouchDownTime < 300L) {
                            // 判定为双击
                            mTouchDownEditView.onViewDoubleClicked(x, y);
                        } else {
                            // 判定为单击
                            mTouchDownEditView.onViewClicked(x, y);
                        }
                    }
                }
                // This reset runs for every up or cancel, whether or not the gesture was a tap.
                mTouchMode = TOUCH_MODE_IDLE;
                if (mLongClickRunnable != null) {
                    mHandler.removeCallbacks(mLongClickRunnable);
                    mLongClickRunnable = null;
                }
                if (mLinkageEditViewMap != null) {
                    mLinkageEditViewMap.clear();
                    mLinkageEditViewMap = null;
                }
                invalidateRender();
                break;

            case MotionEvent.ACTION_MOVE:
                // 判断是否平移参与吸附
                if (x != mPreTouchX && y != mPreTouchY) {
                    mAlignmentLineManager.setIsNeedAdsorb(true);
                }

                if (TOUCH_MODE_DRAG == mTouchMode) {
                    // 平移，缩放，旋转手势识别
                    if (mSelectedViewHitTest == CanvasEditView.HT_ROTATE) {
                        // 拖拽旋转块
                        if (mSelectedEditView != null) {
                            // Marks the manager as not translating while the rotate handle is
                            // being dragged.
                            mAlignmentLineManager.isDoingTranslate = false;
                            float centerX = mSelectedEditView.getContentCenterX();
                            float centerY = mSelectedEditView.getContentCenterY();
                            float[] v1 = { mPreTouchX - centerX, mPreTouchY - centerY };
                            float[] v2 = { x - centerX, y - centerY };
                            float factor1 = v1[0];
                            float factor2 = v1[1];
                            float factor3 = v2[0];
                            float factor4 = v2[1];
                            // Signed angle between the vectors from the content centre to the
                            // previous point and to the current point: sin = cross / (|v1||v2|),
                            // and asin keeps it within ±90 degrees. With centre (0,0), previous
                            // (10,0) and current (10,10), cross = 100 and |v1||v2| = 141.4, so sin
                            // = 0.707 and the delta is 45.
                            float sin = (float) ((factor1 * factor4 - factor2 * factor3)
                                    / Math.sqrt((factor1 * factor1 + factor2 * factor2) * (factor3 * factor3 + factor4
                                    * factor4)));
                            float rotateDelta = (float) Math.toDegrees((float) Math.asin(sin));
                            // The alignment manager may refuse this step, and then the view does
                            // not rotate for this move.
                            if (mAlignmentLineManager.canRotate(rotateDelta)) {
                                // 处理旋转
                                mSelectedEditView.doRotate(rotateDelta);
                            }
                        }
                    } else if (mSelectedViewHitTest >= CanvasEditView.HT_SCALE_LEFT
                            && mSelectedViewHitTest <= CanvasEditView.HT_SCALE_RIGHT_BOTTOM) {
                        // 拖拽缩放块
                        if (mSelectedEditView != null && mSelectedEditView.getContentWidth() > 0
                                && mSelectedEditView.getContentHeight() > 0) {
                            // Points are converted into the view's local coordinates so that a
                            // rotated view resizes along its own axes. The positive width and
                            // height guard keeps the ratios below from dividing by zero.
                            mAlignmentLineManager.isDoingTranslate = false;
                            float[] localPt1 = new float[2];
                            float[] localPt2 = new float[2];
                            mSelectedEditView.convertWorldPtToLocalPt(mPreTouchX, mPreTouchY, localPt1);
                            mSelectedEditView.convertWorldPtToLocalPt(x, y, localPt2);
                            // 缩放后尺寸不小于下限时才缩放
                            if (canTouchHitScale(localPt1, localPt2)) {
                                float[] scale = getSelectedViewScaleValue(localPt1, localPt2);
                                // The hit region tells doScale which handle is being dragged, and
                                // the factors are ratios to the current size.
                                mSelectedEditView.doScale(mSelectedViewHitTest, scale[0], scale[1]);

                                // 处理关联缩放
                                if (mLinkageEditViewMap != null && !mLinkageEditViewMap.isEmpty()) {
                                    for (Map.Entry<CanvasEditView, Integer> entry : mLinkageEditViewMap.entrySet()) {
                                        CanvasEditView linkageEditView = entry.getKey();
                                        int linkageMode = entry.getValue();
                                        // A neighbour whose left edge lines up (positive), or
                                        // whose left edge meets the selection's right edge
                                        // (negative), moves its left side by the same local
                                        // distance. With a neighbour 50 wide and the left handle
                                        // going from x 100 to 90, it gets (100 - 90 + 50) / 50 =
                                        // 1.2 and grows 10 px.
                                        if ((CanvasEditView.HT_SCALE_LEFT == mSelectedViewHitTest && LINKAGE_MODE_POSITIVE == linkageMode)
                                                || (CanvasEditView.HT_SCALE_RIGHT == mSelectedViewHitTest && LINKAGE_MODE_NEGATIVE == linkageMode)) {
                                            float scaleDelta = (localPt1[0] - localPt2[0] + linkageEditView.getContentWidth())
                                                    / linkageEditView.getContentWidth();
                                            linkageEditView.doScale(CanvasEditView.HT_SCALE_LEFT, scaleDelta, 1.0f);
                                        } else if ((CanvasEditView.HT_SCALE_LEFT == mSelectedViewHitTest && LINKAGE_MODE_NEGATIVE == linkageMode)
                                                || (CanvasEditView.HT_SCALE_RIGHT == mSelectedViewHitTest && LINKAGE_MODE_POSITIVE == linkageMode)) {
                                            float scaleDelta = (localPt2[0] - localPt1[0] + linkageEditView.getContentWidth())
                                                    / linkageEditView.getContentWidth();
                                            linkageEditView.doScale(CanvasEditView.HT_SCALE_RIGHT, scaleDelta, 1.0f);
                                        } else if ((CanvasEditView.HT_SCALE_TOP == mSelectedViewHitTest && LINKAGE_MODE_POSITIVE == linkageMode)
                                                || (CanvasEditView.HT_SCALE_BOTTOM == mSelectedViewHitTest && LINKAGE_MODE_NEGATIVE == linkageMode)) {
                                            float scaleDelta = (localPt1[1] - localPt2[1] + linkageEditView.getContentHeight())
                                                    / linkageEditView.getContentHeight();
                                            linkageEditView.doScale(CanvasEditView.HT_SCALE_TOP, 1.0f, scaleDelta);
                                        } else if ((CanvasEditView.HT_SCALE_TOP == mSelectedViewHitTest && LINKAGE_MODE_NEGATIVE == linkageMode)
                                                || (CanvasEditView.HT_SCALE_BOTTOM == mSelectedViewHitTest && LINKAGE_MODE_POSITIVE == linkageMode)) {
                                            float scaleDelta = (localPt2[1] - localPt1[1] + linkageEditView.getContentHeight())
                                                    / linkageEditView.getContentHeight();
                                            linkageEditView.doScale(CanvasEditView.HT_SCALE_BOTTOM, 1.0f, scaleDelta);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // The translate cases in priority order: image pan, long-press drag,
                        // single selection, boxed list.
                        if (mDirectImageTransformEditView != null) {
                            // The image pans while the finger stays inside the content frame. Once
                            // the finger leaves, the image transform ends uncommitted and the
                            // gesture becomes a long-press drag, translated by the whole offset
                            // since down so the view catches up with the finger.
                            if (mDirectImageTransformEditView.getContentViewFrame().contains(x, y)) {
                                mDirectImageTransformEditView.doImageTranslate(x - mPreTouchX, y - mPreTouchY);
                            } else {
                                mDirectImageTransformEditView.doImageTransformEnd(false);
                                mDirectImageTransformEditView = null;

                                mTouchDownEditView.onViewLongClicked(x, y);
                                if (mLongClickTransformEditView != null) {
                                    mLongClickTransformEditView.doTransformStart(CanvasEditView.HT_CONTENT_VIEW);
                                    mLongClickTransformEditView.doTranslate(x - mTouchDownX, y - mTouchDownY);
                                }
                            }
                        } else if (mLongClickTransformEditView != null) {
                            // Per-move delta for a view that a long press made draggable.
                            mLongClickTransformEditView.doTranslate(x - mPreTouchX, y - mPreTouchY);
                        } else if (mSelectedEditView != null) {
                            // A NORMAL selection moves only if gesture translation is enabled for
                            // it; a selection in any other state always moves. Snapping then
                            // decides per axis whether to move both, x only, y only, or neither.
                            if ((CanvasEditView.SELECTED_STATE_NORMAL == mSelectedEditView.getSelectedState()
                                    && mSelectedEditView.getGestureTranslateEnable())
                                    || CanvasEditView.SELECTED_STATE_NORMAL != mSelectedEditView.getSelectedState()) {
                                boolean[] canTranslate = mAlignmentLineManager.canDoTranslate(x - mPreTouchX, y
                                        - mPreTouchY);
                                if (canTranslate[0] && canTranslate[1]) {
                                    // 处理偏移
                                    mSelectedEditView.doTranslate(x - mPreTouchX, y - mPreTouchY);
                                } else if (canTranslate[0]) {
                                    mSelectedEditView.doTranslate(x - mPreTouchX, 0);
                                } else if (canTranslate[1]) {
                                    mSelectedEditView.doTranslate(0, y - mPreTouchY);
                                }
                                // Set even when neither axis was allowed to move.
                                mAlignmentLineManager.isDoingTranslate = true;
                            }
                        } else if (mBoxedEditViewList != null && !mBoxedEditViewList.isEmpty()) {
                            // 多个view框选状态，全部允许平移时才平移
                            boolean isTransformEnable = true;
                            // All or nothing: if one boxed view refuses gesture translation, none
                            // of them move.
                            for (CanvasEditView editView : mBoxedEditViewList) {
                                if (!editView.getGestureTranslateEnable()) {
                                    isTransformEnable = false;
                                    break;
                                }
                            }
                            if (isTransformEnable) {
                                for (CanvasEditView editView : mBoxedEditViewList) {
                                    editView.doTranslate(x - mPreTouchX, y - mPreTouchY);
                                }
                            }
                        }
                    }

                    // Jitter of 1 px or less keeps the long press armed; anything larger cancels
                    // it.
                    if (Math.abs(x - mPreTouchX) > 1.0f || Math.abs(y - mPreTouchY) > 1.0f) {
                        // 发生移动后取消长按检测
                        if (mLongClickRunnable != null) {
                            mHandler.removeCallbacks(mLongClickRunnable);
                            mLongClickRunnable = null;
                        }
                    }
                    // The previous point advances on every drag move, even when snapping or the
                    // minimum size rejected the step.
                    mPreTouchX = x;
                    mPreTouchY = y;
                } else if (TOUCH_MODE_POINTER == mTouchMode) {
                    // 多点触控，缩放旋转
                    float touchSpace = CanvasTouchDefine.getTouchSpacing(e);
                    float scaleDelta;
                    // Ratio of the current to the previous pointer spacing; going from 200 to 220
                    // gives 1.1. The baseline is updated after each move, so every delta is
                    // incremental.
                    scaleDelta = touchSpace / mPreTouchSpacing;
                    float rotateValue = CanvasTouchDefine.getTouchRotation(e);
                    float rotateDelta = rotateValue - mPreTouchRotate;
                    // An image being edited directly only scales; it does not rotate with the
                    // fingers.
                    if (mDirectImageTransformEditView != null) {
                        mDirectImageTransformEditView.doImageScale(scaleDelta);
                    } else if (mSelectedEditView != null
                            && (CanvasEditView.SELECTED_STATE_NORMAL == mSelectedEditView.getSelectedState() || CanvasEditView.SELECTED_STATE_ALWAYS == mSelectedEditView
                            .getSelectedState())) {
                        if (mSelectedEditView.getGestureScaleEnable()) {
                            mSelectedEditView.doScale(CanvasEditView.HT_SCALE_CENTER, scaleDelta, scaleDelta);
                        }

                        if (mSelectedEditView.getGestureRotateEnable()) {
                            mSelectedEditView.doRotate(rotateDelta);
                        }
                    }
                    if (mLongClickRunnable != null) {
                        mHandler.removeCallbacks(mLongClickRunnable);
                        mLongClickRunnable = null;
                    }
                    mPreTouchSpacing = touchSpace;
                    mPreTouchRotate = rotateValue;
                }

                invalidateRender();
                break;
        }

        // Once past the early checks, every event is consumed, so the whole gesture keeps arriving
        // here.
        return true;
    }

    /**
     * 取得指定点xy上的最上层编辑view
     *
     * @return CanvasEditView
     */
    private CanvasEditView getTopEditViewByPoint(float x, float y) {
        // Searches from the last child down to the first, skipping disabled views, and returns the
        // first one that counts as hit.
        for (int index = getChildCount() - 1; index >= 0; index--) {
            CanvasEditView editView = getEditViewByIndex(index);
            if (editView != null && CanvasEditView.SELECTED_STATE_DISABLED != editView.getSelectedState()) {
                float[] localPt1 = new float[2];
                editView.convertWorldPtToLocalPt(x, y, localPt1);

                final int size = 20;
                // A 20 px tolerance square around the local point, so local (100, 50) gives
                // Rect(80, 30, 120, 70). Rect.intersect also shrinks this rect to the overlap.
                Rect touchRect = new Rect((int) (localPt1[0] - size), (int) (localPt1[1] - size), (int) (localPt1[0] + size), (int) (localPt1[1] + size));
                Rect editViewBound = editView.getContentViewBound();
                // 点击点周围 20 像素范围与 View 相交，都算这个 View
                if (editViewBound != null && touchRect.intersect(editViewBound)) {
                    View subView = editView.getContentView();

                    // 组合视图不参与命中
                    if (subView instanceof FrameLayout && mEditLayout.isContainGroupLayout((FrameLayout) subView)) {
                        continue;
                    }
                    Bitmap bitmap = null;

                    if (subView instanceof CanvasImageView) {
                        // 图片处理
                        CanvasImageView imageView = (CanvasImageView) subView;
                        bitmap = imageView.getContentBitmap();
                    } else if (subView instanceof CanvasSvgView) {
                        CanvasSvgView canvasSvgView = (CanvasSvgView) subView;
                        bitmap = canvasSvgView.getRenderBitmap();
                    }

                    // Views with no bitmap to sample, such as other content types, are hit on
                    // bounds alone.
                    if (bitmap == null) {
                        return editView;
                    }

                    // 点击位置在 editView 中对应的位置
                    float xScale = bitmap.getWidth() / editView.getContentWidth();
                    float yScale = bitmap.getHeight() / editView.getContentHeight();
                    // localPt1 因为不一定是从左上角开始（旋转角度导致），需要重新计算点在 editView 内部的位置
                    int px = (int) ((localPt1[0] - editViewBound.left) * xScale);
                    int py = (int) ((localPt1[1] - editViewBound.top) * yScale);

                    // 这个区域不在 editView 显示范围内
                    if (px < 0 || px >= bitmap.getWidth() || py < 0 || py >= bitmap.getHeight()) {
                        return editView;
                    }

                    // 透明像素，寻找附近20像素，判定是否存在不透明像素
                    if (Color.alpha(bitmap.getPixel(px, py)) == 0) {
                        boolean hasNoTransparentPixel = true;
                        // 向周边扩散查找
                        for (int i = -size; i <= size; i++) {
                            if (!hasNoTransparentPixel) {
                                break;
                            }

                            for (int j = -size; j <= size; j++) {
                                if (i == 0 && j == 0) {
                                    continue;
                                }

                                if ((px + i) < 0 || (px + i) >= bitmap.getWidth() || (py + j) < 0 || (py + j) >= bitmap.getHeight()) {
                                    continue;
                                }

                                if (Color.alpha(bitmap.getPixel(px + i, py + j)) != 0) {
                                    hasNoTransparentPixel = false;
                                    break;
                                }
                            }
                        }

                        if (hasNoTransparentPixel) {
                            continue;
                        }
                    }

                    return editView;
                }
            }
        }

        return null;
    }

    /**
     * 判断当前模板是否支持联动变换
     */
    private boolean supportLinkageTransform(CanvasEditView view) {
        // Only unrotated image views with linkage enabled take part, so each one's content frame
        // can be compared edge to edge.
        return view != null && view.getLinkageEnable() && view.getContentView() instanceof CanvasImageView && view.getContentRotate() == 0;
    }

    /**
     * 根据指定控制点取得所有带有联动的模板以及对应的联动模式
     *
     * @param hitTest      控制点
     * @param selectedView 选中的模板
     * @return MAP<CanvasEditView, Integer> key:需要联动的模板 Value:联动的方式
     */
    private Map<CanvasEditView, Integer> getLinkageEditViewMap(int hitTest, CanvasEditView selectedView) {
        // Returns null rather than an empty map when no neighbour qualifies, which is why callers
        // check for both.
        Map<CanvasEditView, Integer> linkageEditViewMap = null;
        if (hitTest < CanvasEditView.HT_SCALE_LEFT || hitTest > CanvasEditView.HT_SCALE_BOTTOM || !supportLinkageTransform(selectedView)) {
            return null;
        }

        RectF selectedFrame = selectedView.getContentViewFrame();
        int childCount = getChildCount();
        // 从最上层开始遍历
        for (int i = childCount - 1; i >= 0; i--) {
            CanvasEditView curEditView = getEditViewByIndex(i);
            if (curEditView == selectedView) {
                continue;
            }

            // 判断当前模板是否支持联动
            if (!supportLinkageTransform(curEditView)) {
                continue;
            }

            RectF editViewFrame = curEditView.getContentViewFrame();
            int linkageMode = LINKAGE_MODE_NULL;
            // Strict bound: edges 3.9 apart link, edges 4 apart do not. Each branch tests
            // same-side alignment first, so a neighbour matching both ways is recorded as
            // POSITIVE.
            int linkageDistanceThreshold = 4;
            if (CanvasEditView.HT_SCALE_LEFT == hitTest) {
                // 判断正向联动
                if (Math.abs(selectedFrame.left - editViewFrame.left) < linkageDistanceThreshold) {
                    linkageMode = LINKAGE_MODE_POSITIVE;
                } else if (Math.abs(selectedFrame.left - editViewFrame.right) < linkageDistanceThreshold) {
                    // 判断负向联动
                    linkageMode = LINKAGE_MODE_NEGATIVE;
                }
            } else if (CanvasEditView.HT_SCALE_RIGHT == hitTest) {
                // 判断正向联动
                if (Math.abs(selectedFrame.right - editViewFrame.right) < linkageDistanceThreshold) {
                    linkageMode = LINKAGE_MODE_POSITIVE;
                } else if (Math.abs(selectedFrame.right - editViewFrame.left) < linkageDistanceThreshold) {
                    // 判断负向联动
                    linkageMode = LINKAGE_MODE_NEGATIVE;
                }
            } else if (CanvasEditView.HT_SCALE_TOP == hitTest) {
                // 判断正向联动
                if (Math.abs(selectedFrame.top - editViewFrame.top) < linkageDistanceThreshold) {
                    linkageMode = LINKAGE_MODE_POSITIVE;
                } else if (Math.abs(selectedFrame.top - editViewFrame.bottom) < linkageDistanceThreshold) {
                    // 判断负向联动
                    linkageMode = LINKAGE_MODE_NEGATIVE;
                }
            } else if (CanvasEditView.HT_SCALE_BOTTOM == hitTest) {
                // 判断正向联动
                if (Math.abs(selectedFrame.bottom - editViewFrame.bottom) < linkageDistanceThreshold) {
                    linkageMode = LINKAGE_MODE_POSITIVE;
                } else if (Math.abs(selectedFrame.bottom - editViewFrame.top) < linkageDistanceThreshold) {
                    // 判断负向联动
                    linkageMode = LINKAGE_MODE_NEGATIVE;
                }
            }

            if (linkageMode != LINKAGE_MODE_NULL) {
                if (linkageEditViewMap == null) {
                    linkageEditViewMap = new HashMap<CanvasEditView, Integer>();
                }
                linkageEditViewMap.put(curEditView, linkageMode);
            }
        }

        return linkageEditViewMap;
    }

    /**
     * 判断缩放后选中模板及联动模板的尺寸是否都不小于最小值
     */
    private boolean canTouchHitScale(float[] localPt1, float[] localPt2) {
        if (mSelectedEditView == null) {
            return false;
        }
        // The selected view is checked first. With a width of 50, dragging the left handle 45 px
        // inward gives (100 - 145 + 50) / 50 = 0.1, and 5 px < 10 rejects the step.
        float minSize = 10.0f;
        float[] scale = getSelectedViewScaleValue(localPt1, localPt2);
        if (mSelectedEditView.getContentWidth() * scale[0] < minSize
                || mSelectedEditView.getContentHeight() * scale[1] < minSize) {
            return false;
        }

        if (mLinkageEditViewMap != null && !mLinkageEditViewMap.isEmpty()) {
            // Repeats the neighbour factors used in onTouchEvent, so a step is only applied when
            // every linked view also stays at 10 px or more on both axes.
            for (Map.Entry<CanvasEditView, Integer> entry : mLinkageEditViewMap.entrySet()) {
                CanvasEditView linkageEditView = entry.getKey();
                int linkageMode = entry.getValue();
                float[] linkageScale = {1.0f, 1.0f};
                if ((CanvasEditView.HT_SCALE_LEFT == mSelectedViewHitTest && LINKAGE_MODE_POSITIVE == linkageMode)
                        || (CanvasEditView.HT_SCALE_RIGHT == mSelectedViewHitTest && LINKAGE_MODE_NEGATIVE == linkageMode)) {
                    linkageScale[0] = (localPt1[0] - localPt2[0] + linkageEditView.getContentWidth())
                            / linkageEditView.getContentWidth();
                } else if ((CanvasEditView.HT_SCALE_LEFT == mSelectedViewHitTest && LINKAGE_MODE_NEGATIVE == linkageMode)
                        || (CanvasEditView.HT_SCALE_RIGHT == mSelectedViewHitTest && LINKAGE_MODE_POSITIVE == linkageMode)) {
                    linkageScale[0] = (localPt2[0] - localPt1[0] + linkageEditView.getContentWidth())
                            / linkageEditView.getContentWidth();
                } else if ((CanvasEditView.HT_SCALE_TOP == mSelectedViewHitTest && LINKAGE_MODE_POSITIVE == linkageMode)
                        || (CanvasEditView.HT_SCALE_BOTTOM == mSelectedViewHitTest && LINKAGE_MODE_NEGATIVE == linkageMode)) {
                    linkageScale[1] = (localPt1[1] - localPt2[1] + linkageEditView.getContentHeight())
                            / linkageEditView.getContentHeight();
                } else if ((CanvasEditView.HT_SCALE_TOP == mSelectedViewHitTest && LINKAGE_MODE_NEGATIVE == linkageMode)
                        || (CanvasEditView.HT_SCALE_BOTTOM == mSelectedViewHitTest && LINKAGE_MODE_POSITIVE == linkageMode)) {
                    linkageScale[1] = (localPt2[1] - localPt1[1] + linkageEditView.getContentHeight())
                            / linkageEditView.getContentHeight();
                }
                if (linkageEditView.getContentWidth() * linkageScale[0] < minSize
                        || linkageEditView.getContentHeight() * linkageScale[1] < minSize) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取选中模版拉伸的值
     */
    private float[] getSelectedViewScaleValue(float[] localPt1, float[] localPt2) {
        // Edge handles scale one axis. Corner handles keep the aspect ratio, letting the longer
        // side's drag set both factors. Any other hit, such as HT_SCALE_CENTER, returns (1, 1).
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        if (CanvasEditView.HT_SCALE_LEFT == mSelectedViewHitTest) {
            // 左边
            scaleX = (localPt1[0] - localPt2[0] + mSelectedEditView.getContentWidth()) / mSelectedEditView.getContentWidth();
        } else if (CanvasEditView.HT_SCALE_TOP == mSelectedViewHitTest) {
            // 上边
            scaleY = (localPt1[1] - localPt2[1] + mSelectedEditView.getContentHeight()) / mSelectedEditView.getContentHeight();
        } else if (CanvasEditView.HT_SCALE_RIGHT == mSelectedViewHitTest) {
            // 右边
            scaleX = (localPt2[0] - localPt1[0] + mSelectedEditView.getContentWidth()) / mSelectedEditView.getContentWidth();
        } else if (CanvasEditView.HT_SCALE_BOTTOM == mSelectedViewHitTest) {
            // 下边
            scaleY = (localPt2[1] - localPt1[1] + mSelectedEditView.getContentHeight()) / mSelectedEditView.getContentHeight();
        } else if (CanvasEditView.HT_SCALE_LEFT_TOP == mSelectedViewHitTest) {
            // 左上角
            if (mSelectedEditView.getContentWidth() > mSelectedEditView.getContentHeight()) {
                // 按照宽度缩放
                scaleX = (localPt1[0] - localPt2[0] + mSelectedEditView.getContentWidth()) / mSelectedEditView.getContentWidth();
                scaleY = scaleX;
            } else {
                //按照高度缩放
                scaleY = (localPt1[1] - localPt2[1] + mSelectedEditView.getContentHeight()) / mSelectedEditView
                        .getContentHeight();
                scaleX = scaleY;
            }
        } else if (CanvasEditView.HT_SCALE_RIGHT_TOP == mSelectedViewHitTest) {
            // 右上角
            if (mSelectedEditView.getContentWidth() > mSelectedEditView.getContentHeight()) {
                // 按照宽度缩放
                scaleX = (localPt2[0] - localPt1[0] + mSelectedEditView.getContentWidth()) / mSelectedEditView.getContentWidth();
                scaleY = scaleX;
            } else {
                //按照高度缩放
                scaleY = (localPt1[1] - localPt2[1] + mSelectedEditView.getContentHeight())
                        / mSelectedEditView.getContentHeight();
                scaleX = scaleY;
            }
        } else if (CanvasEditView.HT_SCALE_RIGHT_BOTTOM == mSelectedViewHitTest) {
            // 右下角
            if (mSelectedEditView.getContentWidth() > mSelectedEditView.getContentHeight()) {
                // 按照宽度缩放
                scaleX = (localPt2[0] - localPt1[0] + mSelectedEditView.getContentWidth()) / mSelectedEditView.getContentWidth();
                scaleY = scaleX;
            } else {
                //按照高度缩放
                scaleY = (localPt2[1] - localPt1[1] + mSelectedEditView.getContentHeight())
                        / mSelectedEditView.getContentHeight();
                scaleX = scaleY;
            }
        } else if (CanvasEditView.HT_SCALE_LEFT_BOTTOM == mSelectedViewHitTest) {
            // 左下角
            if (mSelectedEditView.getContentWidth() > mSelectedEditView.getContentHeight()) {
                // 按照宽度缩放
                scaleX = (localPt1[0] - localPt2[0] + mSelectedEditView.getContentWidth()) / mSelectedEditView.getContentWidth();
                scaleY = scaleX;
            } else {
                //按照高度缩放
                scaleY = (localPt2[1] - localPt1[1] + mSelectedEditView.getContentHeight())
                        / mSelectedEditView.getContentHeight();
                scaleX = scaleY;
            }
        }

        float[] scale = new float[2];
        scale[0] = scaleX;
        scale[1] = scaleY;

        return scale;
    }

    @Override
    public void addView(View child, int index) {
        // Gives each CanvasEditView a back-reference to this container once it is added.
        super.addView(child, index);
        if (child != null && child instanceof CanvasEditView) {
            ((CanvasEditView) child).setEditViewContainer(CanvasEditViewContainer.this);
        }
    }

    @Override
    public void removeView(View view) {
        // Clears the back-reference after removal.
        super.removeView(view);
        if (view != null && view instanceof CanvasEditView) {
            ((CanvasEditView) view).setEditViewContainer(null);
        }
    }

    /**
     * 取得第index个子view，不是CanvasEditView时返回null
     */
    private CanvasEditView getEditViewByIndex(int index) {
        // Other child types come back as null, and every caller skips nulls.
        View child = getChildAt(index);
        if (child instanceof CanvasEditView) {
            return (CanvasEditView) child;
        } else {
            return null;
        }
    }

    /**
     * 当前触摸状态
     */
    private int mTouchMode = TOUCH_MODE_IDLE;

    public CanvasEditView getLongClickTransformEditView() {
        return mLongClickTransformEditView;
    }

    /**
     * Set true by a tap on empty space and false by a tap on a view.
     */
    public boolean isFullFrameVisible() {
        return mFullFrameVisible;
    }

    public void setFullFrameVisible(boolean fullFrameVisible) {
        mFullFrameVisible = fullFrameVisible;
        invalidateRender();
    }

    /**
     * Does not redraw or start a transform. onTouchEvent checks the value right after
     * onViewLongClicked, so setting it during that call starts a drag.
     */
    public void setLongClickTransformEditView(CanvasEditView longClickTransformEditView) {
        mLongClickTransformEditView = longClickTransformEditView;
    }

    /**
     * onTouchEvent calls the manager on every handled event without a null check, so it has to be
     * set before the first touch reaches this container.
     */
    public void setAlignmentLineManager(AlignmentLineManager manager) {
        this.mAlignmentLineManager = manager;
    }

    public AlignmentLineManager getAlignmentLineManager() {
        return mAlignmentLineManager;
    }

    public List<CanvasEditView> getBoxedEditViewList() {
        return mBoxedEditViewList;
    }

    /**
     * Nulls the single selection, so drags and up events go to the boxed-list branch.
     */
    public void setBoxedEditViewList(List<CanvasEditView> boxedEditViewList) {
        mBoxedEditViewList = boxedEditViewList;
        mSelectedEditView = null;
    }

    public void setOnNoViewFocusListener(OnNoViewFocusListener onNoViewFocusListener) {
        this.mOnNoViewFocusListener = onNoViewFocusListener;
    }

    public OnNoViewFocusListener getOnNoViewFocusListener() {
        return mOnNoViewFocusListener;
    }

    public void setOnMutilViewsTransformListener(OnMutilViewsTransformListener onMutilViewsTransformListener) {
        this.mOnMutilViewsTransformListener = onMutilViewsTransformListener;
    }

    /**
     * After a tap on empty space that cleared a selection, onNoViewSelected comes first and
     * onNoViewClicked follows.
     */
    public interface OnNoViewFocusListener {
        void onNoViewSelected();

        void onNoViewClicked();
    }

    /**
     * Start comes at ACTION_DOWN and end comes at ACTION_UP or ACTION_CANCEL, or earlier at down
     * when a direct image transform takes over from a linked resize.
     */
    public interface OnMutilViewsTransformListener {
        void onMutilViewsTransformStart(List<CanvasEditView> viewList);

        void onMutilViewsTransformEnd();
    }

}
