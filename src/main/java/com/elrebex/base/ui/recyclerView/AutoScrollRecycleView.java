/*
 * Builds a horizontally scrolling image strip that keeps gliding toward a far-off position, so it
 * looks endless, with an optional cover that can block touches. init must run after construction
 * and before any setter, because it creates the list, adapter, layout manager and cover that the
 * setters use. The adapter reports Integer.MAX_VALUE items and wraps bitmaps and captions by
 * position modulo list size, so the content repeats. Whenever scrolling goes idle with auto-scroll
 * on, a new smooth scroll to the middle position starts, paced by the layout manager's own
 * scroller. Touches on the list can also be forwarded to an attached ViewPager.
 */
package com.elrebex.base.ui.recyclerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class AutoScrollRecycleView extends FrameLayout{
    private AutoScrollRecycleViewAdapter adapter;
    private ScollLinearLayoutManager manager;
    private Context mContext;
    private LinearLayout mLinearLayout;
    private RecyclerView mRecyclerView;
    private TextView mTouchView;
    // 自动滚动
    private Boolean mAutoScrollable = true;
    // 触摸事件转发到的ViewPager
    private ViewPager mAttachedViewPager;

    // 关联需要滑动的viewPager
    public void attachViewPager(ViewPager pager) {
        mAttachedViewPager = pager;
    }

    /**
     * Builds the view tree: a full-size LinearLayout holding the list, then the cover added to
     * this FrameLayout afterwards so it is drawn above the list.
     */
    public void init() {
        mLinearLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mLinearLayout.setLayoutParams(params);
        // Clipping keeps the list inside this layout when setRotation enlarges it with negative
        // margins.
        mLinearLayout.setClipChildren(true);
        addView(mLinearLayout);

        mRecyclerView = new RecyclerView(mContext);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mRecyclerView.setLayoutParams(params2);
        mLinearLayout.addView(mRecyclerView);

        // 覆盖在列表上方的视图，可点击时拦截触摸
        mTouchView = new TextView(mContext);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mTouchView.setLayoutParams(params3);
        addView(mTouchView);

        adapter = new AutoScrollRecycleViewAdapter(mContext);
        mRecyclerView.setAdapter(adapter);

        manager = new ScollLinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When any scroll, including a user fling, settles and auto-scroll is on, the
                // glide restarts toward position 1073741823 (Integer.MAX_VALUE / 2), far enough
                // away that it is effectively never reached.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mAutoScrollable) {
                    mRecyclerView.smoothScrollToPosition(Integer.MAX_VALUE / 2);
                }

            }

            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mRecyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false after forwarding lets the RecyclerView still handle the same
                // event itself.
                if (mAttachedViewPager != null) {
                    mAttachedViewPager.onTouchEvent(event);
                }

                return false;
            }
        });

    }

    /**
     * Turning auto-scroll on starts the glide at once; turning it off only stops the idle handler
     * from restarting it, so a glide already running continues until something interrupts it.
     */
    public void setAutoScrollable( boolean autoScrollable) {
        mAutoScrollable = autoScrollable;
        if (autoScrollable) {
            mRecyclerView.smoothScrollToPosition(Integer.MAX_VALUE / 2);
        }

    }

    public void setBitmap(Bitmap bitmap) {
        adapter.setBitmap(bitmap);
    }

    public void setBitmaps(ArrayList<Bitmap> bitmaps) {
        adapter.setBitmaps(bitmaps);
    }

    /**
     * Overwrites RecyclerView's private mMaxFlingVelocity by reflection to cap fling speed; if the
     * lookup or write throws, the stack trace is printed and the existing limit stays.
     */
    public void setMaxFlingVelocity(int v) {
        try {
            Field field = mRecyclerView.getClass().getDeclaredField("mMaxFlingVelocity");
            field.setAccessible(true);
            field.set(mRecyclerView, Integer.valueOf(v));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Larger values give a slower auto-scroll; the layout manager adds a density-based amount on
     * top.
     */
    public void setMillsecondsPreInch(float ms) {
        manager.setSpeedSlow(ms);
    }

    /**
     * Overrides View.setRotation, so this container stays upright and only the list turns, the
     * opposite way. The bounding box of a w by h rectangle turned by angle a is w|cos a| + h|sin
     * a| by w|sin a| + h|cos a|, and half the excess on each axis becomes a negative margin. Sizes
     * come from the raw screen minus 300dp, not from this view. Example: at 90 degrees with w =
     * 1080 and h = 1200, xMargin = 60 and yMargin = -60.
     */
    public void setRotation(float rotation) {
        mRecyclerView.setRotation(-rotation);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mRecyclerView.getLayoutParams();
        double sin = Math.abs(Math.sin(rotation * Math.PI / 180.0));
        double cos = Math.abs(Math.cos(rotation * Math.PI / 180.0));

        int width = ScreenUtil.getRawScreenWidth(mContext);
        int height = ScreenUtil.getRawScreenHeight(mContext) - ScreenUtil.dp2px(300);
        double xMax = (width * cos + height * sin);
        double yMax = (width * sin + height * cos);
        int xMargin = (int)((xMax - width) / 2);
        int yMargin = (int)((yMax - height) / 2);
        params.setMargins(-xMargin, -yMargin, -xMargin, -yMargin);
        mRecyclerView.setLayoutParams(params);

    }

    public void setSubs(ArrayList<String> subs) {
        adapter.setSubs(subs);
    }

    /**
     * Making the cover clickable lets it consume touches before they reach the list beneath, so
     * false blocks touch scrolling.
     */
    public void setTouchScrollable(boolean touchScrollable) {
        mTouchView.setClickable(!touchScrollable);
    }

    /**
     * Each constructor only stores the context; init has to be called separately to build the
     * children.
     */
    public AutoScrollRecycleView(@NonNull Context context) {
        super(context);
        mContext = context;
    }
    public AutoScrollRecycleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public AutoScrollRecycleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public AutoScrollRecycleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    /**
     * Maps every position onto the bitmap and caption lists by modulo; with 3 bitmaps, positions
     * 0, 3 and 6 all show the first image.
     */
    public class AutoScrollRecycleViewAdapter extends RecyclerView.Adapter<AutoScrollRecycleViewAdapter.ViewHolder> {
        private ArrayList<Bitmap> mBitmaps;
        private ArrayList<String> subs;

        public AutoScrollRecycleViewAdapter(Context mContext) {
        }

        public void setBitmap(Bitmap bitmap) {
            mBitmaps = new ArrayList<>();
            mBitmaps.add(bitmap);
            notifyDataSetChanged();
        }

        /**
         * Keeps the caller's list itself, so later changes to it appear on the next bind.
         */
        public void setBitmaps(ArrayList<Bitmap> bitmaps) {
            mBitmaps = bitmaps;
            notifyDataSetChanged();
        }

        public void setSubs(ArrayList<String> s) {
            subs = s;
            notifyDataSetChanged();
        }

        /**
         * A null or empty list leaves that part of a recycled holder untouched, so it keeps what
         * it showed before. The size-1 branch matches the modulo result; with 4 captions, position
         * 10 shows caption 2.
         */
        public void onBindViewHolder(ViewHolder vh, int position) {
            if (mBitmaps != null && !mBitmaps.isEmpty()) {
                if (mBitmaps.size() == 1) {
                    vh.item_bg.setImageBitmap(mBitmaps.get(0));
                } else {
                    vh.item_bg.setImageBitmap(mBitmaps.get(position % mBitmaps.size()));
                }
            }

            if (subs != null && !subs.isEmpty()) {
                if (subs.size() == 1) {
                    vh.item_sub.setText(subs.get(0));
                } else {
                    vh.item_sub.setText(subs.get(position % subs.size()));
                }
            }
        }

        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scroll_recycleview, parent, false);
            return new ViewHolder(view);
        }

        /**
         * A practically endless count, so the auto-scroll target at half of it lies well inside
         * the list.
         */
        public int getItemCount() {
            return Integer.MAX_VALUE;
        }

        public class ViewHolder extends RecyclerView.ViewHolder{
            ImageView item_bg;
            TextView item_sub;

            public ViewHolder(View view) {
                super(view);
                item_bg = view.findViewById(R.id.item_bg);
                item_sub = view.findViewById(R.id.item_sub);
            }
        }
    }

    public class ScollLinearLayoutManager extends LinearLayoutManager{
        private float MILLISECONDS_PER_INCH = 25.0f;
        private Context contxt;

        public ScollLinearLayoutManager(Context context) {
            super(context);
            contxt = context;
            setOrientation(LinearLayoutManager.HORIZONTAL);
        }

        /**
         * Stores ms plus 0.3 times screen density; ms = 50 on a density 3.0 screen gives 50.9.
         */
        public void setSpeedSlow(float ms) {
            MILLISECONDS_PER_INCH = ms + (contxt.getResources().getDisplayMetrics().density * 0.3f);
        }

        /**
         * Builds a fresh scroller per call; startSmoothScroll stops any smooth scroll already
         * running before starting this one.
         */
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            LinearSmoothScroller linearSmoothScroller =
                    new LinearSmoothScroller(recyclerView.getContext()) {
                        @Override
                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            // Divides by density, not dpi: 25 at density 2.0 gives 12.5 ms per
                            // pixel, about 12.5 seconds per 1000 pixels.
                            return MILLISECONDS_PER_INCH / displayMetrics.density;
                        }

                        @Override
                        public PointF computeScrollVectorForPosition(int targetPosition) {
                            // Supplies the direction toward the target while it is off-screen, so
                            // the scroller keeps moving toward higher positions.
                            return ScollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                        }
                    };
            linearSmoothScroller.setTargetPosition(position);
            startSmoothScroll(linearSmoothScroller);
        }


    }
}
