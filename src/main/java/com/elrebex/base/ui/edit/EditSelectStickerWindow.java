/*
 * A bottom popup that lets the user pick a sticker: it loads the tag list from Api, puts a local
 * "recent" tag at the front, selects the first server tag, and fills a 4-column grid with that
 * tag's stickers page by page as the user scrolls. Picking a sticker saves it with saveToDB,
 * passes it to the listener and dismisses the window. mCurrentTag, mReqContentPageNumber,
 * mReqContentIsRunning and mReqContentSeq are shared by the request callbacks, the scroll listener
 * and tag clicks to stop duplicate and stale loads. The height overrides resize the grid when the
 * base window switches between its normal and expanded states.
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
import com.elrebex.base.adapter.StickerContentListAdapter;
import com.elrebex.base.adapter.StickerTagListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.listener.OnRecyclerViewItemClickListener;
import com.elrebex.base.model.EditStickerContent;
import com.elrebex.base.model.EditStickerTag;
import com.elrebex.base.ui.popupWindow.SwipeBottomPopupWindow;
import com.elrebex.base.ui.recyclerView.SwipePopupRecyclerView;
import com.elrebex.base.util.QMUI.QMUIDisplayHelper;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * 选择编辑贴纸窗口
 */
public class EditSelectStickerWindow extends SwipeBottomPopupWindow implements View.OnClickListener, StickerTagListAdapter.OnEditStickerTagClickListener {
    private StickerTagListAdapter mTagListAdapter;
    private StickerContentListAdapter mContentListAdapter;
    /**
     * Set through setOnEditStickerListener; it may stay null, and selection still saves and
     * dismisses.
     */
    private OnEditStickerListener mListener = null;

    /**
     * Next page to request: reset to 1 on a tag change, then set to the server's page number plus
     * one, so a reply with pageNum 2 makes the next request ask for page 3.
     */
    private int mReqContentPageNumber = 1;

    /**
     * True while a sticker page request is in flight, so that repeated scroll-to-bottom events do
     * not start overlapping requests.
     */
    private boolean mReqContentIsRunning = false;
    /**
     * Request generation: each request captures the incremented value, and switching tags
     * increments it again, so callbacks from an older request see a different value and are
     * ignored.
     */
    private int mReqContentSeq = 0;
    private RecyclerView mTagListRecyView;
    private SwipePopupRecyclerView mContentListRecyView;
    private EditStickerTag mCurrentTag;
    /**
     * The sticker last picked, kept across tag switches so its highlight can be applied again to
     * each newly loaded list.
     */
    private EditStickerContent mCurrentContent;
    private Activity mActivity;

    public EditSelectStickerWindow(Context context, Activity activity) {
        super(context);
        mActivity = activity;
    }

    /**
     * Does nothing when there is no tag yet, when a request is running, or for the recent tag,
     * whose stickers come from the local database and not from the server; pages hold 20 items.
     */
    private void requestContentByCurrentTag() {
        if (mCurrentTag == null || mReqContentIsRunning || EditStickerTag.ID_RECENT == mCurrentTag.stickyTagId) {
            return;
        }

        mReqContentIsRunning = true;
        final int reqSeq = ++mReqContentSeq;
        Api.getInstance()
                .getStickerListByTagId(mCurrentTag.stickyTagId, mReqContentPageNumber, 20)
                .subscribe(new ApiListener<BaseListResponse<EditStickerContent>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        // The flag is cleared only by the latest request; a stale completion must
                        // not clear it, because that would let a scroll start a second request
                        // while the current tag's request is still running.
                        if (reqSeq == mReqContentSeq) {
                            mReqContentIsRunning = false;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (reqSeq == mReqContentSeq) {
                            mReqContentIsRunning = false;
                        }
                    }

                    @Override
                    public void onResponse(BaseListResponse<EditStickerContent> response) {
                        // A reply to an earlier tag or generation is dropped so it cannot
                        // overwrite the grid of the current tag.
                        if (reqSeq != mReqContentSeq) {
                            return;
                        }
                        if (response != null && response.isSucceed() && response.getResultList() != null) {
                            List<EditStickerContent> editStickerContentList = response.getResultList().getList();
                            if (mContentListAdapter != null && editStickerContentList != null) {
                                // Page 1 replaces the grid contents, and later pages are appended.
                                if (1 == mReqContentPageNumber) {
                                    mContentListAdapter.setStickerList(editStickerContentList);
                                } else {
                                    mContentListAdapter.addStickerList(editStickerContentList);
                                }

                                if (mCurrentContent != null) {
                                    mContentListAdapter.setSelectedStickerId(mCurrentContent.stickyId);
                                }
                            }

                            // Without page info the page number stays the same, so the next scroll
                            // to the bottom asks for that same page again.
                            if (response.getResultList().getPageInfo() != null) {
                                mReqContentPageNumber = response.getResultList().getPageInfo().getPageNum() + 1;
                            }
                        } else {
                            // A failed reply shows the server message; a null reply is ignored
                            // without a message.
                            if (response != null) {
                                ToastUtil.showShort(response.getMsg());
                            }
                        }
                    }
                });
    }

    private void requestTagAndContent() {
        Api.getInstance()
                .getStickerTagList()
                .subscribe(new ApiListener<BaseListResponse<EditStickerTag>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onResponse(BaseListResponse<EditStickerTag> response) {
                        if (response != null && response.isSucceed() && response.getResultList() != null) {
                            List<EditStickerTag> editStickerTagList = response.getResultList().getList();
                            // An empty or missing tag list leaves the window without tags and does
                            // not request any stickers.
                            if (editStickerTagList == null || editStickerTagList.isEmpty()) {
                                return;
                            }
                            //添加最近使用Tag数据
                            EditStickerTag recentTag = new EditStickerTag();
                            recentTag.stickyTagId = EditStickerTag.ID_RECENT;
                            recentTag.name = mContext.getString(R.string.recent);
                            // Inserting the recent tag at index 0 moves the server tags to index 1
                            // onward.
                            editStickerTagList.add(0, recentTag);

                            // The non-empty check above means at least one server tag exists, so
                            // index 1 is valid and picks the first server tag rather than the
                            // recent tag.
                            mCurrentTag = editStickerTagList.get(1);
                            if (mTagListAdapter != null) {
                                mTagListAdapter.setSelectedTagId(mCurrentTag.stickyTagId);
                                mTagListAdapter.setTagList(editStickerTagList);
                            }

                            // 获取第一个Tag下的贴纸
                            mReqContentPageNumber = 1;
                            // The page was reset above, so this loads the first page of the
                            // selected tag.
                            requestContentByCurrentTag();
                        }
                    }
                });
    }

    @Override
    protected void changeScrollViewMatchHeight(boolean isWindowStay) {
        super.changeScrollViewMatchHeight(isWindowStay);

        if (mContentListRecyView != null) {
            boolean canScrollDown = mContentListRecyView.canScrollVertically(1);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mContentListRecyView.getLayoutParams();
            if (isWindowStay && !canScrollDown && 0 == scrollDownOffset) {
                scrollDownOffset = totalDy;
                layoutParams.bottomMargin = EXPAND_WINDOW_HEIGHT - WINDOW_HEIGHT;
            } else if (Math.abs((totalDy - scrollDownOffset)) < 20 && isWindowStay) {
                layoutParams.bottomMargin = EXPAND_WINDOW_HEIGHT - WINDOW_HEIGHT;
            } else {
                // 重置偏移
                layoutParams.bottomMargin = 0;
                scrollDownOffset = 0;
            }
            if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            mContentListRecyView.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void changeScrollViewNormalHeight() {
        super.changeScrollViewNormalHeight();

        if (mContentListRecyView != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mContentListRecyView.getLayoutParams();
            // In the normal state the grid is 118dp shorter than the window height, and any margin
            // or stored offset from the expanded state is cleared.
            layoutParams.height = WINDOW_HEIGHT - ScreenUtil.dp2px(118);
            layoutParams.bottomMargin = 0;
            mContentListRecyView.setLayoutParams(layoutParams);
            scrollDownOffset = 0;
        }
    }

    @NonNull
    @Override
    protected View getChangeHeightScrollView() {
        return mContentListRecyView;
    }

    @Override
    protected boolean canChangeState() {
        return true;
    }

    @Override
    protected View getChildContentView() {
        return LayoutInflater.from(mContext).inflate(R.layout.window_edit_select_sticker, rootView, false);
    }

    @Override
    public int getExpandWindowHeight() {
        // Expanded height is the raw screen height minus the status bar, the navigation bar and
        // the edit title bar.
        return ScreenUtil.getRawScreenHeight(BaseApplication.getDefaultApplication())
                - QMUIDisplayHelper.getStatusBarHeight(BaseApplication.getDefaultApplication())
                - ScreenUtil.getNavMenuHeightEx(BaseApplication.getDefaultApplication())
                - BaseApplication.getDefaultApplication().getResources().getDimensionPixelOffset(R.dimen.edit_title_bar_height);
    }

    @Override
    public int getNormalWindowHeight() {
        return ScreenUtil.dp2px(273);
    }

    @Override
    protected List<RecyclerView> getRecyclerViewList() {
        List<RecyclerView> list = new ArrayList<>();
        // Only the sticker grid is handed to the base window; the horizontal tag list is not
        // included.
        list.add(mContentListRecyView);
        return list;
    }

    @Override
    protected void init() {
        setBackgroundDrawable(new BitmapDrawable());

        mTagListRecyView = rootView.findViewById(R.id.recyv_tag_list);
        mContentListRecyView = rootView.findViewById(R.id.recyv_content_list);
        rootView.findViewById(R.id.imgv_confirm).setOnClickListener(this);
        // The top bar and the grid send their touches to this window, which is what drives the
        // swipe handling of the base class.
        rootView.findViewById(R.id.flayout_topbar).setOnTouchListener(this);
        mContentListRecyView.setOnTouchListener(this);

        // TagList
        mTagListRecyView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        mTagListAdapter = new StickerTagListAdapter();
        mTagListAdapter.setOnTagClickListener(this);
        mTagListRecyView.setAdapter(mTagListAdapter);
        mTagListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every tag gets 8dp on each side; the first tag gets 18dp on the left and the
                // last 18dp on the right. With a single tag the first-item branch wins, so only
                // its left side widens.
                outRect.set(ScreenUtil.dp2px(8), 0, ScreenUtil.dp2px(8), 0);
                int position = parent.getChildAdapterPosition(view);
                if (position == 0) {
                    outRect.left = ScreenUtil.dp2px(18);
                } else if (parent.getAdapter().getItemCount() - 1 == position) {
                    outRect.right = ScreenUtil.dp2px(18);
                }
            }
        });

        //ContentList
        mContentListRecyView.setLayoutManager(new GridLayoutManager(mContext, 4));
        mContentListAdapter = new StickerContentListAdapter();
        // Cell width is the screen width minus 60dp, divided by 4 columns; on a 1080 px screen at
        // density 3, (1080 − 180) / 4 = 225 px.
        mContentListAdapter.setItemViewWidth((ScreenUtil.getScreenWidthPx(mContext) - ScreenUtil.dp2px(60)) / 4);
        mContentListRecyView.setAdapter(mContentListAdapter);
        mContentListRecyView.addOnItemTouchListener(new OnStickerItemClickListener(mContentListRecyView));
        mContentListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(4), ScreenUtil.dp2px(4), ScreenUtil.dp2px(4), ScreenUtil.dp2px(4));
            }
        });
        mContentListRecyView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Extent plus offset reaching the range means the grid is scrolled to its end,
                // which triggers the next page; the checks inside requestContentByCurrentTag
                // prevent duplicate requests and skip the recent tag.
                if (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange()) {
                    requestContentByCurrentTag();
                }
            }
        });

        // Loading begins as soon as the views are set up; the stickers follow once the tags
        // arrive.
        requestTagAndContent();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (R.id.imgv_confirm == viewId) {
            dismiss();
        }
    }

    @Override
    public void onEditStickerTagItemClick(EditStickerTag editStickerTag) {
        // Clicking the tag that is already selected does nothing, so the grid is not reloaded.
        if (mCurrentTag != null && mCurrentTag.stickyTagId == editStickerTag.stickyTagId) {
            return;
        }

        mCurrentTag = editStickerTag;
        // Bumping the generation makes any in-flight reply stale, and clearing the flag lets the
        // new tag's request start right away.
        mReqContentSeq++;
        mReqContentIsRunning = false;
        if (mTagListAdapter != null) {
            mTagListAdapter.setSelectedTagId(editStickerTag.stickyTagId);
        }

        if (EditStickerTag.ID_RECENT == mCurrentTag.stickyTagId) {
            // 从数据库中读取最近使用的Sticker
            List<EditStickerContent> stickerList = LitePal.order("time desc").find(EditStickerContent.class, true);
            if (mContentListAdapter != null && stickerList != null) {
                mContentListAdapter.setStickerList(stickerList);
                if (mCurrentContent != null) {
                    mContentListAdapter.setSelectedStickerId(mCurrentContent.stickyId);
                }
            }
        } else {
            mReqContentPageNumber = 1;
            requestContentByCurrentTag();
        }
    }

    public void setOnEditStickerListener(OnEditStickerListener listener) {
        mListener = listener;
    }

    class OnStickerItemClickListener extends OnRecyclerViewItemClickListener {

        public OnStickerItemClickListener(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder vh) {
            int position = vh.getAdapterPosition();
            // A holder that is no longer bound to an adapter position reports a negative value and
            // is ignored.
            if (position < 0) {
                return;
            }

            if (mContentListAdapter != null && mContentListAdapter.getStickerList() != null && position < mContentListAdapter.getStickerList().size()) {
                EditStickerContent selectStickerContent = mContentListAdapter.getStickerList().get(position);
                // Tapping the sticker that is already selected returns early, without notifying,
                // dismissing or collapsing.
                if (mCurrentContent != null && selectStickerContent != null && mCurrentContent.stickyId == selectStickerContent.stickyId) {
                    return;
                }
                mCurrentContent = selectStickerContent;
                mContentListAdapter.setSelectedStickerId(mCurrentContent.stickyId);

                // The sticker is saved before the listener fires and the window closes.
                mCurrentContent.saveToDB();

                if (mListener != null) {
                    mListener.onEditStickerSelected(mCurrentContent);
                }
                dismiss();
            }
            // This also runs when the position is outside the sticker list, so that tap collapses
            // the window without selecting anything.
            setExpand(false);
        }
    }

    /**
     * Receives the sticker the user picked; it is called once per new selection, just before the
     * window is dismissed.
     */
    public interface OnEditStickerListener {
        void onEditStickerSelected(EditStickerContent stickerContent);
    }
}
