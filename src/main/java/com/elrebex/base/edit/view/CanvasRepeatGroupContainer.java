/*
 * Keeps one tiled image per group layout, stacked inside this frame, and turns taps on the
 * non-transparent pixels of those images into group selection callbacks. addOrUpdateRepeatDisplay
 * creates or refreshes a group's entry (an ImageView plus an optional custom top view), and
 * removeRepeatDisplay drops it. onTouchEvent hit-tests the stored tiled bitmaps, starting with the
 * last added entry and working back to the first. A down that lands on a group is claimed; the
 * matching up within 200 ms reports a selection, and also a double click if the previous down came
 * less than 300 ms earlier. setParentEditLayout must be called before touches arrive once any
 * entry exists, because the down path reads the parent's selected edit view.
 */
package com.elrebex.base.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elrebex.base.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 画布中重复贴图组容器
 * */
public class CanvasRepeatGroupContainer extends FrameLayout{
    /**
     * Read on every touch down to compare the currently selected edit view with the group under
     * the finger.
     */
    private CanvasEditLayout mParentLayout = null;

    /**
     * Entries are kept in the order they were added. Later entries are hit-tested first, matching
     * their image views being added later and so drawn above earlier ones.
     */
    private List<RepeatDisplayInfo> mRepeatDisplayList = null;
    private OnGroupLayoutSelectedListener mLayoutSelectedListener = null;
    /**
     * Group found under the last down, or null when that down hit no group.
     */
    private FrameLayout mTouchDownGroupLayout = null;
    /**
     * Times of the current and previous down in milliseconds; they drive the tap and double-click
     * timing.
     */
    private long mTouchDownTime = 0L;
    private long mLastTouchDownTime = 0L;

    public CanvasRepeatGroupContainer(Context context) {
        this(context, null);
    }

    public CanvasRepeatGroupContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasRepeatGroupContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Treats the touch coordinates, truncated to ints, directly as pixel coordinates of each tiled
     * bitmap. Returns the group of the last entry whose bitmap is non-transparent at that pixel or
     * anywhere in the 41×41 square around it. For example, a tap at (10.7, 5.2) checks pixel
     * (10,5) first, then every pixel from (-10,-15) to (30,25) that lies inside the bitmap.
     */
    private FrameLayout getTopGroupLayoutByPoint(float x, float y) {
        if (mRepeatDisplayList != null && !mRepeatDisplayList.isEmpty()) {
            int xPixel = (int) x;
            int yPixel = (int) y;
            for (int i = mRepeatDisplayList.size() - 1; i >= 0; i--) {
                RepeatDisplayInfo info = mRepeatDisplayList.get(i);
                if (info == null || info.repeatBitmap == null) {
                    continue;
                }

                // An entry is skipped when the point falls outside its bitmap, since
                // Bitmap.getPixel throws for out-of-range coordinates.
                if (xPixel < 0 || xPixel >= info.repeatBitmap.getWidth()
                        || yPixel < 0 || yPixel >= info.repeatBitmap.getHeight()) {
                    continue;
                }

                // 判断是否有颜色透视 有说明相交
                if (Color.alpha(info.repeatBitmap.getPixel(xPixel, yPixel)) != 0) {
                    return info.groupLayout;
                }

                // 如果中心点没有交点判断周围
                for (int j = -20; j <= 20; j++) {
                    for (int k = -20; k <= 20; k++) {
                        if (j == 0 && k == 0) {
                            continue;
                        }

                        int tempX = xPixel + j;
                        int tempY = yPixel + k;
                        if (tempX < 0 || tempX >= info.repeatBitmap.getWidth()
                                || tempY < 0 || tempY >= info.repeatBitmap.getHeight()) {
                            continue;
                        }

                        // 判断是否有颜色透视 有说明相交
                        if (Color.alpha(info.repeatBitmap.getPixel(tempX, tempY)) != 0) {
                            return info.groupLayout;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 添加或者修改重复图像显示内容
     * @param groupBitmap 重复显示图像
     * @param scale 重复图像缩放比例
     * 第5、6、7参数一般在组合中掩模类型为重复图像设置
     * @param horResult 水平重复结果
     * @param verResult 垂直重复结果
     * @param randomScale 是否随机大小 （水平、垂直种类变化，大小是随机）
     * */
    public void addOrUpdateRepeatDisplay(FrameLayout groupLayout, Bitmap groupBitmap, View customTopView, float scale, float horResult, float verResult, float randomScale) {
        if (groupLayout == null || groupBitmap == null) {
            return;
        }

        if (mRepeatDisplayList == null) {
            mRepeatDisplayList = new ArrayList<>();
        }

        // 查找是否已经有了
        RepeatDisplayInfo info = null;
        // Entries are matched by reference, so each group layout has at most one entry and
        // repeated calls update it in place.
        for (RepeatDisplayInfo repeatDisplayInfo : mRepeatDisplayList) {
            if (repeatDisplayInfo.groupLayout == groupLayout) {
                info = repeatDisplayInfo;
                break;
            }
        }
        // A new entry's ImageView is appended as the last child, on top of the existing children.
        if (info == null) {
            info = new RepeatDisplayInfo();
            info.groupLayout = groupLayout;
            info.repeatView = new ImageView(getContext());
            mRepeatDisplayList.add(info);
            addView(info.repeatView);
        }

        // 更新group bitmap
        info.groupBitmap = groupBitmap;

        // 更新重复图
        Bitmap bitmap;
        // A scale of exactly 1 reuses the passed bitmap. Any other value scales both axes by the
        // same factor.
        if (scale != 1) {
            bitmap = ImageUtil.scaleBitmap(groupBitmap, scale, scale);
        } else {
            bitmap = groupBitmap;
        }
        // This view must already have layout params, because their width and height set the size
        // of the tiled image.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        bitmap = ImageUtil.setCustomRepeat(bitmap, layoutParams.width, layoutParams.height, horResult, verResult, randomScale);
        // The result is stored even when null; hit-testing then skips this entry until a later
        // update supplies a bitmap.
        info.repeatBitmap = bitmap;
        if (bitmap != null && info.repeatView != null) {
            info.repeatView.setImageBitmap(bitmap);
        }

        // 更新自定以top View
        if (info.customTopView != null && indexOfChild(info.customTopView) >= 0) {
            removeView(info.customTopView);
        }
        info.customTopView = customTopView;
        if (customTopView != null) {
            // The view is detached from any other parent first, since addView throws for a view
            // that already has one. It is added after the ImageView, so it draws above it.
            if (customTopView.getParent() != null){
                ((ViewGroup)customTopView.getParent()).removeView(customTopView);
            }
            addView(customTopView);
        }
    }

    /**
     * 判断当前重复组容器中是否包含指定视图
     * */
    public boolean isContainGroupLayout(FrameLayout groupLayout) {
        if (groupLayout == null ||
                mRepeatDisplayList == null || mRepeatDisplayList.isEmpty()) {
            return false;
        }

        for (RepeatDisplayInfo info : mRepeatDisplayList) {
            if (info.groupLayout == groupLayout) {
                return  true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no entries, touches get the default FrameLayout handling.
        if (mRepeatDisplayList == null || mRepeatDisplayList.isEmpty()) {
            return super.onTouchEvent(event);
        }

        int action = event.getActionMasked();
        int pointIndex = event.getActionIndex();
        float x = event.getX(pointIndex);
        float y = event.getY(pointIndex);
        if (action == MotionEvent.ACTION_DOWN) {
            // 记录点击时候的组
            mTouchDownGroupLayout = getTopGroupLayoutByPoint(x, y);

            // 记录点击时候时间 判断是否双击
            mLastTouchDownTime = mTouchDownTime;
            mTouchDownTime = System.currentTimeMillis();

            // 选中图层和点击图层不一致时候不处理
            CanvasEditView editView = mParentLayout.getSelectedEditView();
            // When an edit view is selected but its content is not the group under the finger
            // (including when no group was hit), the down is declined. Declining the down means
            // the rest of that gesture is not delivered here.
            if (editView != null && editView.getContentView() != mTouchDownGroupLayout) {
                return false;
            }

            // Claiming the down is what makes the matching ACTION_UP reach this view.
            if (mTouchDownGroupLayout != null) {
                return true;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // A tap is an up less than 200 ms after its down. For example, downs at 1000 and 1250
            // ms with an up at 1300 give 50 < 200, so a selection fires; 1250 − 1000 = 250 < 300,
            // so a double click follows.
            if (mTouchDownGroupLayout != null && System.currentTimeMillis() - mTouchDownTime < 200) {
                if (mLayoutSelectedListener != null) {
                    mLayoutSelectedListener.onGroupLayoutSelected(mTouchDownGroupLayout);
                    // 如果两次点击组group时间间隔内说明是双击
                    if ((mTouchDownTime - mLastTouchDownTime) < 300){
                        mLayoutSelectedListener.onGroupLayoutDoubleClicked(mTouchDownGroupLayout);
                    }
                }
            }
        }

        // Every event other than a claimed down is reported as unhandled.
        return false;
    }

    /**
     * 移除组容器中某个组的重复显示
     * */
    public void removeRepeatDisplay(FrameLayout groupLayout) {
        if (groupLayout == null || mRepeatDisplayList == null || mRepeatDisplayList.isEmpty()) {
            return;
        }

        RepeatDisplayInfo info = null;
        for (RepeatDisplayInfo repeatDisplayInfo : mRepeatDisplayList) {
            if (repeatDisplayInfo.groupLayout == groupLayout) {
                info = repeatDisplayInfo;
                break;
            }
        }
        if (info == null) {
            return;
        }

        // The entry leaves both the view tree and the list, so later hit tests no longer see it.
        removeView(info.repeatView);
        if (info.customTopView != null) {
            removeView(info.customTopView);
        }
        mRepeatDisplayList.remove(info);
    }

    public void setOnGroupLayoutSelectedListener(OnGroupLayoutSelectedListener layoutSelectedListener) {
        mLayoutSelectedListener = layoutSelectedListener;
    }

    public interface OnGroupLayoutSelectedListener {
        /*选中组*/
        void onGroupLayoutSelected(FrameLayout groupLayout);
        /*选中组Double*/
        void onGroupLayoutDoubleClicked(FrameLayout groupLayout);
    }

    /**
     * One record per group layout, holding the source image, its tiled result and the views that
     * show them.
     */
    public class RepeatDisplayInfo {
        /*对应的组*/
        public FrameLayout groupLayout;
        /*组内容的bitmap*/
        public Bitmap groupBitmap;
        /*重复图像*/
        public Bitmap repeatBitmap;
        /*自定义top View*/
        public View customTopView;
        /*重复图像显示*/
        public ImageView repeatView;
    }

    public void setParentEditLayout(CanvasEditLayout layout){
        mParentLayout = layout;
    }
}
