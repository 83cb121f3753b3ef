/*
 * A swipeable bottom popup for picking a word template, with a horizontal tag strip above a paged
 * grid of template contents loaded through Api. init wires both lists and calls
 * requestTagAndContent, which loads the tags, selects the second one and calls
 * requestContentByCurrentTag. That content request also runs on a tag tap and whenever the grid is
 * scrolled to its bottom. The page number, the in-flight flag and the tag of the latest request
 * are shared by those calls, so responses for a tag that was replaced are dropped. Tapping a new
 * content item records it, reports it to the listener and dismisses the window, while the height
 * hooks resize the grid as the superclass switches between normal and expanded heights.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.adapter.WordTemplateContentListAdapter;
import com.elrebex.base.adapter.WordTemplateTagListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.listener.OnRecyclerViewItemClickListener;
import com.elrebex.base.model.EditWordTemplateContent;
import com.elrebex.base.model.EditWordTemplateTag;
import com.elrebex.base.ui.popupWindow.SwipeBottomPopupWindow;
import com.elrebex.base.ui.recyclerView.SwipePopupRecyclerView;
import com.elrebex.base.util.QMUI.QMUIDisplayHelper;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:选择文案的弹窗
 */
public class EditSelectWordTemplateWindow extends SwipeBottomPopupWindow implements View.OnClickListener, WordTemplateTagListAdapter.OnEditWordTemplateTagClickListener {
    /**
     * Group ids compared with mCurrentTag.wordTemplateGroupId when a first page arrives:
     * WORD_TEMPLATE_TAG_XINXI switches the grid to two wide columns, and WORD_TEMPLATE_TAG_RICHANG
     * selects the darker preview background.
     */
    public static final long WORD_TEMPLATE_TAG_RICHANG = 5031386080788544L;
    public static final long WORD_TEMPLATE_TAG_XINXI = 4827489295990848L;
    // 标签列表展示
    private RecyclerView mTagListRecyView;
    // 内容列表展示
    private SwipePopupRecyclerView mContentListRecyView;
    /**
     * Item clicks index into this adapter's template list, so a click position is only valid while
     * it matches the list the adapter holds.
     */
    private WordTemplateContentListAdapter mContentListAdapter;
    private WordTemplateTagListAdapter mTagListAdapter;
    /**
     * Stays null until setOnEditWordTemplateListener is called; a selection then only dismisses
     * the window.
     */
    private OnEditWordTemplateListener mListener = null;
    /**
     * Null until tags load or a tag is tapped, and requestContentByCurrentTag does nothing while
     * it is null.
     */
    private EditWordTemplateTag mCurrentTag;
    // 请求内容页码
    private int mReqContentPageNumber = 1;
    /**
     * Used to ignore a re-tap of the same template id and to re-mark the selection each time a
     * page loads.
     */
    private EditWordTemplateContent mCurrentContent;
    // 内容列表的请求是否中
    private boolean mReqContentIsRunning = false;
    // 最近一次内容请求对应的标签
    private EditWordTemplateTag mReqContentTag;
    private Activity mActivity;

    public EditSelectWordTemplateWindow(Context context, Activity activity) {
        super(context);
        mActivity = activity;
    }


    /**
     * The grid always gets MATCH_PARENT height here, and its bottom margin decides whether a
     * further downward drag moves the list or the window.
     */
    @Override
    protected void changeScrollViewMatchHeight(boolean touchUp) {
        super.changeScrollViewMatchHeight(touchUp);
        if (mContentListRecyView != null) {
            // True while the grid still has content below the visible area, since a positive
            // direction means toward the bottom.
            boolean canScroll = mContentListRecyView.canScrollVertically(1);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mContentListRecyView.getLayoutParams();
            //如果列表不能向下滚动 允许窗口继续下滑
            if (touchUp && !canScroll && scrollDownOffset == 0) {
                // On the first touch-up at the end of the list, the drag distance is remembered
                // and the bottom is padded by EXPAND_WINDOW_HEIGHT minus WINDOW_HEIGHT; with no
                // offset yet and totalDy 300, scrollDownOffset becomes 300.
                scrollDownOffset = totalDy;
                layoutParams.bottomMargin = EXPAND_WINDOW_HEIGHT - WINDOW_HEIGHT;
            }
            //滑动部分相对较小的话，用margin动画
            else if (Math.abs(totalDy - scrollDownOffset) < 20 && touchUp) {
                // A touch-up within 20 px of the recorded offset keeps the padding; an offset of
                // 300 and a totalDy of 310 differ by 10, so it stays.
                layoutParams.bottomMargin = EXPAND_WINDOW_HEIGHT - WINDOW_HEIGHT;
            } else {
                // Every other case, including any call that is not a touch-up, clears the margin
                // and the offset, so the next end-of-list touch-up records a fresh one.
                layoutParams.bottomMargin = 0;
                scrollDownOffset = 0;
            }
            // The height is only reassigned when it differs, but setLayoutParams still runs so
            // that the margin change applies.
            if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT)
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mContentListRecyView.setLayoutParams(layoutParams);
        }
    }

    /**
     * 改变列表的高度
     */
    @Override
    protected void changeScrollViewNormalHeight() {
        super.changeScrollViewNormalHeight();
        if (mContentListRecyView != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mContentListRecyView.getLayoutParams();
            // At normal height the grid gets WINDOW_HEIGHT minus 118 dp; at 3 px per dp, a
            // WINDOW_HEIGHT of 819 px gives 819 - 354 = 465 px.
            layoutParams.height = WINDOW_HEIGHT - ScreenUtil.dp2px(118);
            layoutParams.bottomMargin = 0;
            mContentListRecyView.setLayoutParams(layoutParams);
            // Clearing the offset makes the end-of-list margin logic start over after a return to
            // normal height.
            scrollDownOffset = 0;
        }
    }

    /**
     * Always lets the superclass switch between the normal and expanded states.
     */
    @Override
    protected boolean canChangeState() {
        return true;
    }

    @NonNull
    @Override
    protected View getChangeHeightScrollView() {
        // The superclass resizes this grid, which is assigned in init.
        return mContentListRecyView;
    }

    @Override
    protected View getChildContentView() {
        // Inflated against rootView for its layout params without being attached to it.
        return LayoutInflater.from(mContext).inflate(R.layout.window_edit_select_word_template, rootView, false);
    }

    @Override
    public int getExpandWindowHeight() {
        // The raw screen height minus the status bar, navigation bar and edit title bar; for
        // example 2400 - 72 - 126 - 150 = 2052 px.
        int heightPixels = ScreenUtil.getRawScreenHeight(BaseApplication.getDefaultApplication()) -
                QMUIDisplayHelper.getStatusBarHeight(BaseApplication.getDefaultApplication()) -
                ScreenUtil.getNavMenuHeightEx(BaseApplication.getDefaultApplication()) -
                BaseApplication.getDefaultApplication().getResources().getDimensionPixelOffset(R.dimen.edit_title_bar_height);
        return heightPixels;
    }

    @Override
    public int getNormalWindowHeight() {
        // 273 dp in total, written as 68 plus 205; at 3 px per dp that is 819 px.
        return ScreenUtil.dp2px(68 + 205);
    }

    @Override
    protected List<RecyclerView> getRecyclerViewList() {
        // Only the content grid is handed to the superclass, and the tag strip is left out.
        List<RecyclerView> list = new ArrayList<>();
        list.add(mContentListRecyView);
        return list;
    }

    @Override
    protected void init() {
        setBackgroundDrawable(new BitmapDrawable());
        mTagListRecyView = (RecyclerView) rootView.findViewById(R.id.recyv_tag_list);
        mContentListRecyView = (SwipePopupRecyclerView) rootView.findViewById(R.id.recyv_content_list);
        rootView.findViewById(R.id.imgv_confirm).setOnClickListener(this);

        // The top bar and the grid both send their touches to this window, which acts as their
        // touch listener through the superclass and drives the swipe and height changes.
        rootView.findViewById(R.id.flayout_topbar).setOnTouchListener(this);
        mContentListRecyView.setOnTouchListener(this);

        //初始化标签列表
        mTagListRecyView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
        mTagListAdapter = new WordTemplateTagListAdapter();
        // Tag taps come back to onEditWordTemplateTagItemClick.
        mTagListAdapter.setOnTagClickListener(this);
        mTagListRecyView.setAdapter(mTagListAdapter);
        mTagListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Each tag gets 8 dp on both sides, with 18 dp on the outer edge of the first and
                // last tags; because of the else-if, a lone tag gets only the wider left edge.
                outRect.set(ScreenUtil.dp2px(8), 0, ScreenUtil.dp2px(8), 0);
                int index = parent.getChildAdapterPosition(view);
                if (index == 0) {
                    outRect.left = ScreenUtil.dp2px(18);
                } else if ((parent.getAdapter().getItemCount() - 1) == index) {
                    outRect.right = ScreenUtil.dp2px(18);
                }
            }
        });
        // Starts with four columns, and the first page of each tag replaces this manager with two
        // or four columns.
        mContentListRecyView.setLayoutManager(new GridLayoutManager(mContext, 4));
        //初始化内容列表
        mContentListAdapter = new WordTemplateContentListAdapter();
        // Four square cells share the screen width minus 60 dp; a 1080 px screen at 3 px per dp
        // gives (1080 - 180) / 4 = 225 px.
        int itemLength = (ScreenUtil. getScreenWidthPx(mContext) - ScreenUtil.dp2px(60)) / 4;
        mContentListAdapter.setItemViewSize(itemLength, itemLength);
        mContentListRecyView.setAdapter(mContentListAdapter);
        // Item taps are detected through a touch listener on the grid, handled by
        // OnWordTemplateItemClickListener.
        mContentListRecyView.addOnItemTouchListener(new OnWordTemplateItemClickListener(mContentListRecyView));

        mContentListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // 4 dp on every side, so neighbouring items sit 8 dp apart.
                outRect.set(ScreenUtil.dp2px(4), ScreenUtil.dp2px(4), ScreenUtil.dp2px(4), ScreenUtil.dp2px(4));
            }
        });

        mContentListRecyView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The bottom is in view once extent plus offset reaches the range, for example
                // 1200 + 800 >= 2000. This fires on each scroll event at the bottom, and the
                // in-flight check stops duplicate requests.
                int extent = recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset();
                if (extent >= recyclerView.computeVerticalScrollRange()) {
                    // 已滑到底部，加载下一页
                    requestContentByCurrentTag();
                }
            }
        });
        // Runs once the views are wired, and content loading waits for the tag response.
        requestTagAndContent();
    }


    /**
     * 请求当前标签的内容
     */
    private void requestContentByCurrentTag() {
        if (mCurrentTag == null) {
            return;
        }
        // Repeated bottom-scroll events do not refetch while a request for the same tag object is
        // in flight. A request for a different tag may still start, which replaces mReqContentTag
        // and turns the older request's callbacks into no-ops.
        if (mReqContentIsRunning && mReqContentTag == mCurrentTag) {
            return;
        }
        mReqContentIsRunning = true;
        // Captured so each callback can check that it still belongs to the latest request.
        final EditWordTemplateTag reqTag = mCurrentTag;
        mReqContentTag = reqTag;
        // Fetches 30 items per page for the current tag's group id, starting at
        // mReqContentPageNumber.
        Api.getInstance().getWordTemplateListByTagId(mCurrentTag.wordTemplateGroupId, mReqContentPageNumber, 30).subscribe(new ApiListener<BaseListResponse<EditWordTemplateContent>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
                // Only the latest request clears the flag, so a stale completion cannot unlock a
                // newer request that is still running.
                if (reqTag == mReqContentTag) {
                    mReqContentIsRunning = false;
                }
            }

            @Override
            public void onError(Throwable ex) {
                super.onError(ex);
                if (reqTag == mReqContentTag) {
                    mReqContentIsRunning = false;
                }
            }

            @Override
            public void onResponse(BaseListResponse<EditWordTemplateContent> response) {
                // Ignores responses for a tag that has since been replaced.
                if (reqTag != mReqContentTag) {
                    return;
                }
                if (response != null && response.isSucceed() && response.getResultList() != null) {
                    List<EditWordTemplateContent> contentList = response.getResultList().getList();
                    if (mContentListAdapter != null && contentList != null) {
                        // Page 1 rebuilds the columns, sizing and colour for the tag and replaces
                        // the list, while later pages append.
                        if (1 == mReqContentPageNumber) {
                            mContentListRecyView.setLayoutManager(WORD_TEMPLATE_TAG_XINXI == mCurrentTag.wordTemplateGroupId ?
                                    new GridLayoutManager(mContext, 2) : new GridLayoutManager(mContext, 4));
                            int itemWidth = (ScreenUtil. getScreenWidthPx(mContext) - ScreenUtil.dp2px(60)) / 4;
                            int itemHeight;
                            if (WORD_TEMPLATE_TAG_XINXI == mCurrentTag.wordTemplateGroupId) {
                                // Two wide cells share the width minus 45 dp and keep the
                                // four-column height; at 1080 px and 3 px per dp that is 472 by
                                // 225 px.
                                itemWidth = (ScreenUtil. getScreenWidthPx(mContext) - ScreenUtil.dp2px(45)) / 2;
                                itemHeight = (ScreenUtil. getScreenWidthPx(mContext) - ScreenUtil.dp2px(60)) / 4;
                            } else {
                                itemHeight = itemWidth;
                            }
                            mContentListAdapter.setItemViewSize(itemWidth, itemHeight);
                            mContentListAdapter.setItemPreviewBgColor(WORD_TEMPLATE_TAG_RICHANG == mCurrentTag.wordTemplateGroupId ? "#666666" : "#D8D8D8");
                            mContentListAdapter.setTemplateList(contentList);
                        } else {
                            mContentListAdapter.addTemplateList(contentList);
                        }
                        // Reapplied after every load so the picked template stays marked if it
                        // appears among the new items.
                        if (mCurrentContent != null) {
                            mContentListAdapter.setSelectedTemplateId( mCurrentContent.wordTemplateId);
                        }
                    }
                    if (response.getResultList().getPageInfo() != null) {
                        //获取内容列表的页码
                        mReqContentPageNumber = response.getResultList().getPageInfo().getPageNum() + 1;
                    }
                } else if (response != null) {
                    // A failed response shows the server message as a short toast, and a null
                    // response shows nothing.
                    ToastUtil.showShort(response.getMsg());
                }
            }
        });
    }

    /**
     * 请求内容标签和内容列表
     */
    private void requestTagAndContent() {
        // Only the first page of up to 30 tags is requested.
        Api.getInstance().getWordTemplateTagList(1, 30).subscribe(new ApiListener<BaseListResponse<EditWordTemplateTag>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable ex) {
                super.onError(ex);
            }

            @Override
            public void onResponse(BaseListResponse<EditWordTemplateTag> response) {
                if (response != null && response.isSucceed() && response.getResultList() != null) {
                    List<EditWordTemplateTag> tagList = response.getResultList().getList();
                    // Needs at least two tags because the first is always dropped; with [A, B, C]
                    // the strip shows [B, C] and B is selected.
                    if (tagList != null && tagList.size() > 1) {
                        // 去除第一个标签
                        mCurrentTag = tagList.get(1);
                        if (mTagListAdapter != null) {
                            mTagListAdapter.setSelectedTagId(mCurrentTag.wordTemplateGroupId);
                            mTagListAdapter.setTagList(tagList.subList(1, tagList.size()));
                        }
                        // Resets paging before the first content request for the selected tag.
                        mReqContentPageNumber = 1;
                        requestContentByCurrentTag();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (R.id.imgv_confirm == view.getId()) {
            dismiss();
        }
    }

    @Override
    public void onEditWordTemplateTagItemClick(EditWordTemplateTag tag) {
        // Tags are compared by group id, so tapping the tag already shown does nothing.
        if (mCurrentTag != null && mCurrentTag.wordTemplateGroupId == tag.wordTemplateGroupId) {
            return;
        }
        mCurrentTag = tag;
        if (mTagListAdapter != null) {
            mTagListAdapter.setSelectedTagId(mCurrentTag.wordTemplateGroupId);
        }
        mReqContentPageNumber = 1;
        requestContentByCurrentTag();
    }

    class OnWordTemplateItemClickListener extends OnRecyclerViewItemClickListener {

        public OnWordTemplateItemClickListener(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder vh) {
            // A negative position means the holder is not bound to an adapter item, so the tap is
            // ignored.
            int adapterPosition = vh.getAdapterPosition();
            if (adapterPosition < 0) {
                return;
            }
            if (mContentListAdapter != null && mContentListAdapter.getTemplateList() != null &&
                    adapterPosition < mContentListAdapter.getTemplateList().size()) {
                EditWordTemplateContent wordTemplateContent = mContentListAdapter.getTemplateList().get(adapterPosition);
                // Re-tapping the selected template returns without collapsing the window.
                if (mCurrentContent != null && mCurrentContent.wordTemplateId == wordTemplateContent.wordTemplateId) {
                    return;
                } else {
                    mCurrentContent = wordTemplateContent;
                    mContentListAdapter.setSelectedTemplateId( mCurrentContent.wordTemplateId);
                    if (mListener != null) {
                        mListener.onEditWordTemplateSelected(mCurrentContent);
                    }
                    dismiss();
                }
            }
            // Reached for a position beyond the list, for an adapter with no list, or after a new
            // selection.
            setExpand(false);
        }
    }

    /**
     * Fired once for each newly chosen template, just before the window dismisses.
     */
    public interface OnEditWordTemplateListener {
        void onEditWordTemplateSelected(EditWordTemplateContent template);
    }

    public void setOnEditWordTemplateListener(OnEditWordTemplateListener onEditWordTemplateListener) {
        mListener = onEditWordTemplateListener;
    }
}
