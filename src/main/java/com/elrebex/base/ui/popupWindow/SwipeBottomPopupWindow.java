/*
 * A bottom popup whose content view slides vertically between resting Y positions for a normal, an
 * expanded and a folded state, all computed once in initView from heights the subclass supplies.
 * Drag events passed to onTouch move the content live. On release, the popup expands, collapses,
 * dismisses or snaps back, always through a 150 ms Y animation. Subclasses supply the content, the
 * scroll view whose height switches between a fixed size and MATCH_PARENT, and the RecyclerViews
 * whose scrolling adds up in totalDy. A touch interceptor forwards events to mTouchView and
 * dismisses on taps above the content.
 */
package com.elrebex.base.ui.popupWindow;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.Const;
import com.elrebex.base.util.QMUI.QMUIDisplayHelper;
import com.elrebex.base.util.ScreenUtil;

import java.util.List;

public abstract class SwipeBottomPopupWindow extends BaseBottomPopupWindow implements View.OnTouchListener {
    //窗口开始结束的位置
    protected int WINDOW_Y;
    protected int EXPAND_WINDOW_Y;
    protected int FOLD_WINDOW_Y;

    //窗口在正常状态和扩大状态的高度
    protected int WINDOW_HEIGHT;
    protected int EXPAND_WINDOW_HEIGHT;
    protected int FOLD_WINDOW_HEIGHT;

    private View childView;
    protected FrameLayout rootView;

    /**
     * -1 means no ACTION_DOWN has been seen; the first ACTION_MOVE then records its position and
     * moves nothing.
     */
    private float touchY = -1;
    protected View mTouchView;
    /**
     * The committed state, changed only by setExpandState; while true, the touch interceptor lets
     * every event pass unchanged.
     */
    protected boolean isRealExpand = false;

    /**
     * 触摸监听事件分发：父view全部接管，或者只有对应的mTouchView接管
     */
    private boolean isFullDispatchTouch = false;

    /**
     * Running sum of negated RecyclerView dy: scrolls of 30 then -10 leave it at -20.
     */
    protected int totalDy = 0; //纵向滚动偏移量
    /**
     * Holds totalDy from the moment the scroll view first hit its bottom; 0 means no snapshot is
     * held.
     */
    protected int scrollDownOffset = 0; //上滑的距离, 主要用于判断是否需要改变scrollview的高度

    private OnScrollListener onScrollListener;
    /**
     * Set by changeScrollViewFoldHeight and cleared by setExpandState; while set, non-expanded
     * drags are measured from FOLD_WINDOW_Y.
     */
    private boolean isFold = false; //是否处于折叠状态
    /**
     * Drag distance on release that must be passed before the state changes or the popup
     * dismisses.
     */
    private final int ACTION_OFFSET = ScreenUtil.dp2px(100);//移动的有效距离



    public SwipeBottomPopupWindow(Context context) {
        super(context);
    }

    /**
     * 子类初始化界面
     */
    protected abstract View getChildContentView();

    /**
     * 正常展开窗口高度
     *
     * @return
     */
    public abstract int getNormalWindowHeight();

    /**
     * 完全展开窗口高度
     *
     * @return
     */
    public abstract int getExpandWindowHeight();

    /**
     * 拖动时是否需要让ScrollView匹配父布局的高度
     */
    protected boolean isFullScrollView() {
        return true;
    }

    /**
     * 改变窗口折叠的高度
     * */
    public void changeScrollViewFoldHeight(){
        startAnimation(FOLD_WINDOW_Y);
        View changeHeightScrollView = getChangeHeightScrollView();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) changeHeightScrollView.getLayoutParams();
        layoutParams.height = FOLD_WINDOW_HEIGHT;
        changeHeightScrollView.setLayoutParams(layoutParams);
        scrollDownOffset = 0;
        isFold = true;
    }

    /**
     * 改变ScrollView的高度匹配父布局,只有在展开界面的时候使用到
     */
    protected void changeScrollViewMatchHeight(boolean scrollFlag) {
        View changeHeightScrollView = getChangeHeightScrollView();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) changeHeightScrollView.getLayoutParams();

        // canScrollVertically(1) is false once the content cannot scroll further down.
        boolean isFullScrollView = !changeHeightScrollView.canScrollVertically(1);
        boolean isSlideToFirstTime = scrollFlag && isFullScrollView && scrollDownOffset == 0;//第一次滑到底
        if (isSlideToFirstTime) {
            scrollDownOffset = totalDy;
            // Example: expanded height 1500 and normal height 800 give a margin of 700.
            layoutParams.bottomMargin = EXPAND_WINDOW_HEIGHT - WINDOW_HEIGHT;
        } else if (Math.abs((totalDy - scrollDownOffset)) < 20 && scrollFlag) {
            layoutParams.bottomMargin = EXPAND_WINDOW_HEIGHT - WINDOW_HEIGHT;
        } else {
            // The margin is also reset whenever scrollFlag is false, which is how
            // setExpandState(true) calls this.
            layoutParams.bottomMargin = 0;
            scrollDownOffset = 0;
        }
        Log.d("ScrollViewMatchHeight", "layoutParams.bottomMargin:" + layoutParams.bottomMargin);
        Log.d("ScrollViewMatchHeight", "getScrollY:" + totalDy + "   scrolldownOffset:" + scrollDownOffset);

        if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        changeHeightScrollView.setLayoutParams(layoutParams);
    }


    /**
     * Fixed height is the normal height minus the title. With 800 px and a 180 px title, that is
     * 620.
     */
    protected void changeScrollViewNormalHeight() {
        View changeHeightScrollView = getChangeHeightScrollView();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) changeHeightScrollView.getLayoutParams();
        layoutParams.height = WINDOW_HEIGHT - getTitleHeight();
        changeHeightScrollView.setLayoutParams(layoutParams);
        scrollDownOffset = 0;
    }


    protected int getTitleHeight() {
        return ScreenUtil.dp2px(60);
    }

    /**
     * 初始化数据
     */
    protected abstract void init();

    /**
     * Final so the position math below cannot be skipped. getHeight() here returns the value set
     * just below, so that call must come first.
     */
    @Override
    protected final void initView() {
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        /*设置窗口点中范围*/
        setHeight(QMUIDisplayHelper.getScreenHeight(mContext) - ScreenUtil.dp2px(50));

        FrameLayout rootView = new FrameLayout(mContext);
        this.rootView = rootView;
        childView = getChildContentView();
        rootView.addView(childView);

        setContentView(rootView);
        WINDOW_HEIGHT = (int) ((float) getNormalWindowHeight() * Const.WIDTH_RATIO);
        EXPAND_WINDOW_HEIGHT = (int) ((float) getExpandWindowHeight() * Const.WIDTH_RATIO);

        // Capping keeps EXPAND_WINDOW_Y at 0 or more, so the expanded content never starts above
        // the popup.
        if (EXPAND_WINDOW_HEIGHT > getHeight()) {
            EXPAND_WINDOW_HEIGHT = getHeight();
        }
        FOLD_WINDOW_HEIGHT = ScreenUtil.dp2px(100);

        WINDOW_Y = getHeight() - WINDOW_HEIGHT;
        EXPAND_WINDOW_Y = getHeight() - EXPAND_WINDOW_HEIGHT;
        FOLD_WINDOW_Y = getHeight() - FOLD_WINDOW_HEIGHT;

        /**
         * 定位到视图开始的地方
         */
        getContentView().setY(WINDOW_Y);

        /*布局完成后设置内容高度并恢复正常状态*/
        childView.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams layoutParams = childView.getLayoutParams();
                layoutParams.height = EXPAND_WINDOW_HEIGHT;
                childView.setLayoutParams(layoutParams);
                onExpandStateChange(false);
                changeScrollViewNormalHeight();
            }
        });

        // init runs before initScrollListener, so RecyclerViews created in init can be returned by
        // getRecyclerViewList.
        init();
        onScrollListener = new OnScrollListener();
        initScrollListener();

        /*拦截触摸事件，处理窗口外部点击并转发给mTouchView*/
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While expanded, the interceptor steps aside and the content handles its own
                // touches.
                if (isRealExpand) {
                    return false;
                }
                float x = event.getX();
                float y = event.getY();
                float rawY = event.getRawY();
                int[] location = new int[2];
                getContentView().getLocationOnScreen(location);
                // Full dispatch forwards every event to mTouchView, with Y rebased onto
                // mTouchView's screen position.
                if (isFullDispatchTouch) {
                    if (mTouchView != null) {
                        int[] touchLocation = new int[2];
                        mTouchView.getLocationOnScreen(touchLocation);
                        event.setLocation(x, rawY - touchLocation[1]);
                        mTouchView.dispatchTouchEvent(event);
                    }
                } else {
                    // The touch lies above the content's top edge.
                    if (rawY < location[1]) {
                        if (MotionEvent.ACTION_UP == event.getAction() && isClickOutsideDismiss()) {
                            dismiss();
                        }
                        if (mTouchView != null) {
                            int[] touchLocation = new int[2];
                            mTouchView.getLocationOnScreen(touchLocation);
                            event.setLocation(x, rawY - touchLocation[1]);
                            mTouchView.dispatchTouchEvent(event);
                            return true;
                        }
                    } else if (MotionEvent.ACTION_UP == event.getAction() && null != mTouchView) {
                        int[] touchLocation = new int[2];
                        mTouchView.getLocationOnScreen(touchLocation);
                        event.setLocation(x, rawY - touchLocation[1]);
                        mTouchView.dispatchTouchEvent(event);
                    }
                }
                // The same event object goes on to the popup, so its original coordinates are put
                // back.
                event.setLocation(x, y);
                return false;
            }
        });
    }

    /**
     * 初始化滚动监听
     */
    protected void initScrollListener() {
        List<RecyclerView> recyclerViewList = getRecyclerViewList();
        if (null == recyclerViewList) {
            return;
        }

        for (RecyclerView recyclerView : recyclerViewList) {
            recyclerView.removeOnScrollListener(onScrollListener);
            recyclerView.addOnScrollListener(onScrollListener);
        }
    }

    /**
     * 点击外部是否取消弹框
     */
    protected boolean isClickOutsideDismiss() {
        return true;
    }


    /**
     * 扩展状态改变的时候
     *
     * @param isExpand
     */
    protected void onExpandStateChange(boolean isExpand) {
        if (isExpand) {
            resetBottomToZero();
        }
    }

    /**
     * Only margin-capable layout params are changed; other types are left as they are.
     */
    private void resetBottomToZero() {
        View changeHeightView = getChangeHeightScrollView();
        ViewGroup.LayoutParams layoutParams = changeHeightView.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = 0;
            changeHeightView.setLayoutParams(layoutParams);
        }
    }

    class OnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            totalDy = totalDy - dy;
        }
    }

    /**
     * 处理点击事件
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return handleTouchEvent(v, event);
    }

    /**
     * 改变窗口展开的状态
     *
     * @param expand
     */
    public void setExpand(boolean expand) {
        if (isRealExpand == expand) {
            return;
        }
        setExpandState(expand);
    }

    protected abstract @NonNull
    View getChangeHeightScrollView();

    /**
     * 获取所有的RecyclerView列表
     */
    protected abstract List<RecyclerView> getRecyclerViewList();

    /**
     * 是否可以松手改变状态
     */
    protected boolean canChangeState() {
        return false;
    }

    /**
     * 处理触摸事件
     */
    private boolean handleTouchEvent(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchY == -1) {
                    touchY = event.getRawY();
                    return true;
                }
                // Positive when the finger moves down.
                int dy = (int) (event.getRawY() - touchY);
                //处于扩展状态,这里的运动时相对于Y轴来说的
                int delta;
                if (isRealExpand) {
                    // Upward drags past the expanded Y are pinned there.
                    delta = EXPAND_WINDOW_Y + dy;
                    if (delta < EXPAND_WINDOW_Y) {
                        getContentView().setY(EXPAND_WINDOW_Y);
                    } else {
                        if (!canFold()) {
                            // Without canFold, dragging cannot go lower than the normal position.
                            delta = Math.min(delta, WINDOW_Y);
                        }
                        getContentView().setY(delta);
                    }
                } else {
                    delta = WINDOW_Y + dy;
                    if (delta < EXPAND_WINDOW_Y) {
                        getContentView().setY(EXPAND_WINDOW_Y);
                    } else {
                        if (isFold) {
                            // When folded, the offset is applied to the fold Y and is not clamped
                            // by canFold.
                            delta = FOLD_WINDOW_Y + dy;
                        } else {
                            if (!canFold()) {
                                delta = Math.min(delta, WINDOW_Y);
                            }
                        }
                        getContentView().setY(delta);
                        if (isFullScrollView()) {
                            changeScrollViewMatchHeight(true);
                        }
                    }
                }
                // Every move is consumed, including the first one that only records touchY.
                return true;
            case MotionEvent.ACTION_UP:
                /*根据橡皮筋拉伸效果，超出的距离需要的大一下松手才会回弹*/
                if (!canChangeState()) {
                    return false;
                }
                int offset;
                if (isRealExpand) {
                    // Example: expanded 1500, normal 800, dragged down 800 px. Then 1500 - 800 =
                    // 700 < 800, so it dismisses. A 400 px drag, if 100 dp is 300 px, collapses
                    // instead.
                    offset = (int) (getContentView().getY() - EXPAND_WINDOW_Y);
                    if (EXPAND_WINDOW_HEIGHT - offset < WINDOW_HEIGHT) {
                        dismiss();
                        return true;
                    } else {
                        if (Math.abs(offset) > ACTION_OFFSET) {
                            setExpandState(false);
                            return true;
                        }
                    }
                } else {
                    // In the normal state, dragging up past the threshold expands and dragging
                    // down past it dismisses.
                    offset = (int) (getContentView().getY() - WINDOW_Y);
                    if (offset < 0 && Math.abs(offset) > ACTION_OFFSET) {
                        setExpandState(true);
                        return true;
                    } else if (offset > 0 && offset > ACTION_OFFSET) {
                        dismiss();
                        return true;
                    }
                }
                // Below the threshold, the content animates back to its current state.
                setExpandState(isRealExpand);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 松手以后还原回原来的大小
     */
    public void setExpandState(boolean isExpand) {
        if (isExpand) {
            startAnimation(EXPAND_WINDOW_Y);
            // Passing false zeroes the bottom margin and clears the scroll snapshot.
            changeScrollViewMatchHeight(false);
        } else {
            startAnimation(WINDOW_Y);
            changeScrollViewNormalHeight();
        }
        isRealExpand = isExpand;
        onExpandStateChange(isRealExpand);
        isFold = false;
    }

    /**
     * 是否可以控制折叠，防止特殊要求一直往下滑
     *
     * @return 是否可以收起界面
     */
    protected boolean canFold() {
        return true;
    }

    /**
     * Animates from the content's current Y, so it starts smoothly from wherever a drag left it.
     */
    private void startAnimation(int nextY) {
        ValueAnimator anim = ValueAnimator.ofFloat(getContentView().getY(), nextY);// 调整的高度
        anim.setDuration(150);// 动画时间
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float y = (float) animation.getAnimatedValue();
                getContentView().setY(y);
            }
        });
        anim.start();
    }

    /**
     * 设置触摸是否分发所有点击
     */
    public void setFullDispatchTouch(boolean dispatchTouch) {
        isFullDispatchTouch = dispatchTouch;
    }

    /**
     * 设置接管触发事件的view
     */
    public void setTouchView(View touchView) {
        this.mTouchView = touchView;
    }
}
