/*
 * A bottom editing panel for choosing grid-splice templates: a horizontal strip of tags above a
 * four-column grid of templates. Nothing loads until setSpliceImageCount gets a positive count.
 * That call fetches the tags, puts an "all" tag in front and selects it, then fetches page 1 of
 * templates for that tag and image count. Tapping another tag cancels any request in flight and
 * reloads from page 1. The first grid cell is a placeholder whose templateId is one of the
 * negative frame codes: tapping it advances the frame, while any other cell selects a template,
 * and either change is reported to the listener.
 */
package com.elrebex.base.ui.edit;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.adapter.GridSpliceTagListAdapter;
import com.elrebex.base.adapter.GridSpliceTemplateListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.model.GridSpliceTag;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;

import java.util.List;

import rx.Observable;
import rx.Subscription;

public class EditGridSpliceTemplateView extends FrameLayout implements View.OnClickListener, GridSpliceTagListAdapter.OnEditGridTagClickListener, GridSpliceTemplateListAdapter.OnGridTemplateClickListener
{
    /**
     * onGridTemplateItemClick tells a frame cell from a real template only by matching one of
     * these four values against DesignTemplateContent.templateId.
     */
    public static int GRID_FRAME_NONE = -1;     // 无外框效果
    public static int GRID_FRAME_SMALL = -2;    // 小外框效果
    public static int GRID_FRAME_MEDIUM = -3;   // 中外框效果
    public static int GRID_FRAME_LARGE = -4;    // 大外框效果

    /**
     * Starts as SMALL. It is written into the placeholder cell on each first-page load, and it
     * advances each time that cell is tapped.
     */
    private int mCurrentGridFrame = GRID_FRAME_SMALL;       // 当前宫格模版的外框类型
    /**
     * Null until the tag list arrives; requestGridSpliceContent does nothing while it is null.
     */
    private GridSpliceTag mCurrentGridSpliceTag;
    /**
     * Only real templates are stored here, never frame cells. Its id is highlighted again after
     * every list load, including loads under a different tag.
     */
    private DesignTemplateContent mCurrentTemplateContent;

    private OnEditGridSpliceTemplateListener mListener = null;
    private RecyclerView mGridSpliceTagRecyView;
    private GridSpliceTagListAdapter mGridSpliceTagAdapter;
    private RecyclerView mGridSpliceContentRecyView;
    private GridSpliceTemplateListAdapter mGridSpliceTemplateAdapter;

    /**
     * Sent with every template request. It stays 0 until setSpliceImageCount gets a positive
     * value, and requests are refused while it is 0.
     */
    private int mSpliceImageCount;
    /**
     * Reset to 1 whenever the tag or image count changes; after each response it becomes the
     * returned page number plus one.
     */
    private int mReqGridTemplatePageNumber = 1;
    /**
     * Blocks a second template request while one is in flight. It is cleared by onCompleted, by
     * onError, or by a tag change that unsubscribes.
     */
    private boolean mReqGridTemplateIsRunning = false;
    private Subscription mReqGridTemplateSubscription;

    public EditGridSpliceTemplateView(Context context)
    {
        this(context, null);
    }

    public EditGridSpliceTemplateView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public EditGridSpliceTemplateView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_edit_grid_splice_template, this);

        mGridSpliceTagRecyView = findViewById(R.id.recyv_template_tag);
        mGridSpliceContentRecyView = findViewById(R.id.recyv_template_content);

        mGridSpliceTagRecyView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mGridSpliceTagAdapter = new GridSpliceTagListAdapter();
        mGridSpliceTagAdapter.setOnTagClickListener(this);
        mGridSpliceTagRecyView.setAdapter(mGridSpliceTagAdapter);
        mGridSpliceTagRecyView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                // Sets 8 dp on the left and right of each tag and none above or below, so
                // neighbouring tags end up 16 dp apart.
                outRect.set(ScreenUtil.dp2px(8), 0, ScreenUtil.dp2px(8), 0);
            }
        });

        mGridSpliceContentRecyView.setLayoutManager(new GridLayoutManager(context, 4));
        mGridSpliceTemplateAdapter = new GridSpliceTemplateListAdapter();
        // 宫格列表已固定为四列
        int itemViewWidth = (ScreenUtil.getScreenWidthPx(context) - ScreenUtil.dp2px(48)) / 4;
        // The width splits the screen minus 48 dp among the four columns. For example, a 1080 px
        // screen where 48 dp is 144 px gives (1080 − 144) / 4 = 234 px per cell.
        mGridSpliceTemplateAdapter.setItemViewWidth(itemViewWidth);
        mGridSpliceTemplateAdapter.setOnGridTemplateClickListener(this);
        mGridSpliceContentRecyView.setAdapter(mGridSpliceTemplateAdapter);
        mGridSpliceContentRecyView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                // Sets 4 dp left and right, 5 dp on top and 4 dp at the bottom around each
                // template cell.
                outRect.set(ScreenUtil.dp2px(4), ScreenUtil.dp2px(5), ScreenUtil.dp2px(4), ScreenUtil.dp2px(4));
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
    }

    @Override
    public void onEditGridTagItemClick(GridSpliceTag tag)
    {
        // Tapping the tag already selected is ignored, so the list is not reloaded and paging is
        // not reset.
        if(mCurrentGridSpliceTag != null)
        {
            // 重复点击
            if(mCurrentGridSpliceTag.spliceTemplateTagId == tag.spliceTemplateTagId)
            {
                return;
            }
        }

        mCurrentGridSpliceTag = tag;
        if(mGridSpliceTagAdapter != null)
            mGridSpliceTagAdapter.setSelectedTagId(tag.spliceTemplateTagId);
        mReqGridTemplatePageNumber = 1;
        // Unsubscribing stops the old request's callbacks, so its results cannot overwrite the new
        // tag's list. Because onCompleted and onError then never run, the flag is cleared here;
        // otherwise the guard in requestGridSpliceContent would refuse the new request.
        if(mReqGridTemplateSubscription != null)
            mReqGridTemplateSubscription.unsubscribe();
        mReqGridTemplateIsRunning = false;
        requestGridSpliceContent();
    }

    @Override
    public void onGridTemplateItemClick(DesignTemplateContent content)
    {
        if(content == null)
        {
            return;
        }

        if(mCurrentTemplateContent != null)
        {
            if(mCurrentTemplateContent.templateId == content.templateId)
            {
                return;
            }
        }

        long templateId = content.templateId;
        // The tapped frame cell shows the frame in use, and a tap moves to the next one: NONE →
        // SMALL → MEDIUM → LARGE → NONE. With the default SMALL, the first tap gives MEDIUM.
        if(templateId == GRID_FRAME_NONE
                || templateId == GRID_FRAME_SMALL
                || templateId == GRID_FRAME_MEDIUM
                || templateId == GRID_FRAME_LARGE)
        {
            DesignTemplateContent frameTemplateContent = new DesignTemplateContent();
            if(GRID_FRAME_NONE == templateId)
            {
                frameTemplateContent.templateId = GRID_FRAME_SMALL;
            }
            else if(GRID_FRAME_SMALL == templateId)
            {
                frameTemplateContent.templateId = GRID_FRAME_MEDIUM;
            }
            else if(GRID_FRAME_MEDIUM == templateId)
            {
                frameTemplateContent.templateId = GRID_FRAME_LARGE;
            }
            else if(GRID_FRAME_LARGE == templateId)
            {
                frameTemplateContent.templateId = GRID_FRAME_NONE;
            }

            // Cell 0 is replaced by a new object that holds only the new code.
            // mCurrentTemplateContent is left alone, so the same cell can be tapped again and
            // again.
            mGridSpliceTemplateAdapter.updateTemplateContent(0, frameTemplateContent);
            // The cast cannot lose anything because the code is one of −1 to −4.
            mCurrentGridFrame = (int) frameTemplateContent.templateId;
            if(mListener != null)
            {
                mListener.onGridSpliceFrameChanged(mCurrentGridFrame);
            }

            return;
        }

        // A real template becomes the selection and is highlighted, and the listener gets the
        // whole content object.
        mCurrentTemplateContent = content;
        mGridSpliceTemplateAdapter.setSelectedTemplateId(templateId);
        if(mListener != null)
        {
            mListener.onGridSpliceTemplateSelected(mCurrentTemplateContent);
        }
    }

    public int getCurrentGridFrame()
    {
        return mCurrentGridFrame;
    }

    public void setSpliceImageCount(int spliceImageCount)
    {
        // A count of 0 or less is ignored, and the previous count and lists stay in place.
        if(spliceImageCount <= 0)
        {
            return;
        }

        mSpliceImageCount = spliceImageCount;

        // Each valid call fetches the tags again from scratch, which also reselects the "all" tag.
        mReqGridTemplatePageNumber = 1;
        // 请求宫格模版标签和内容
        requestGridSpliceTagAndContent();
    }

    /**
     * 请求宫格模版标签和宫格模版内容
     */
    private void requestGridSpliceTagAndContent()
    {
        Api.getInstance().getGridSpliceTemplateTagList().subscribe(new ApiListener<BaseListResponse<GridSpliceTag>>()
        {
            @Override
            public void onCompleted()
            {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);
            }

            @Override
            public void onResponse(BaseListResponse<GridSpliceTag> response)
            {
                // On a failed, null or empty tag response the method returns quietly, so neither
                // tags nor templates are shown.
                if(response == null || !response.isSucceed() || response.getResultList() == null)
                {
                    return;
                }

                List<GridSpliceTag> gridSpliceTagList = response.getResultList().getList();
                if(gridSpliceTagList == null || gridSpliceTagList.isEmpty())
                {
                    return;
                }

                // 在第一个位置添加一个"全部"标签
                GridSpliceTag gridSpliceTag = new GridSpliceTag();
                // The "all" tag is added to the front of the returned list and becomes the
                // selected tag.
                gridSpliceTag.spliceTemplateTagId = GridSpliceTag.ID_ALL;
                gridSpliceTagList.add(0, gridSpliceTag);

                mCurrentGridSpliceTag = gridSpliceTagList.get(0);
                if(mGridSpliceTagAdapter != null)
                {
                    mGridSpliceTagAdapter.setSelectedTagId(mCurrentGridSpliceTag.spliceTemplateTagId);
                    mGridSpliceTagAdapter.setTagList(gridSpliceTagList);
                }

                mReqGridTemplatePageNumber = 1;
                // 请求宫格模版内容
                requestGridSpliceContent();
            }
        });
    }

    /**
     * 请求不同标签下的宫格模版
     */
    private void requestGridSpliceContent()
    {
        // The request is refused without a tag, while another request runs, or before an image
        // count is known.
        if(mCurrentGridSpliceTag == null || mReqGridTemplateIsRunning || mSpliceImageCount <= 0)
        {
            return;
        }

        Observable<BaseListResponse<DesignTemplateContent>> observable = null;
        // “全部”标签
        if(GridSpliceTag.ID_ALL == mCurrentGridSpliceTag.spliceTemplateTagId)
        {
            // The "all" tag asks for 30 templates per page; a specific tag asks for 20 (see
            // below).
            observable = Api.getInstance().getAllGridSpliceTemplateList(mSpliceImageCount, mReqGridTemplatePageNumber, 30);
        }
        else
        {
            observable = Api.getInstance().getGridSpliceTemplateListByTagId(mCurrentGridSpliceTag.spliceTemplateTagId, mSpliceImageCount, mReqGridTemplatePageNumber, 20);
        }

        if(observable == null)
        {
            return;
        }

        // The flag is set only once a request is about to be subscribed, so the early returns
        // above leave it false.
        mReqGridTemplateIsRunning = true;
        mReqGridTemplateSubscription = observable.subscribe(new ApiListener<BaseListResponse<DesignTemplateContent>>()
        {
            @Override
            public void onCompleted()
            {
                super.onCompleted();
                mReqGridTemplateIsRunning = false;
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);
                mReqGridTemplateIsRunning = false;
            }

            @Override
            public void onResponse(BaseListResponse<DesignTemplateContent> response)
            {
                if(response == null || !response.isSucceed() || response.getResultList() == null)
                {
                    // The server's message is shown only when a response object exists. A null
                    // response fails silently.
                    if(response != null)
                    {
                        ToastUtil.showShort(response.getMsg());
                    }
                    return;
                }

                List<DesignTemplateContent> templateContentList = response.getResultList().getList();
                if(mGridSpliceTemplateAdapter != null && templateContentList != null)
                {
                    // 第一页
                    if(1 == mReqGridTemplatePageNumber)
                    {
                        // 添加外框效果占位模版
                        DesignTemplateContent gridSpliceTemplate = new DesignTemplateContent();
                        // Page 1 replaces the whole list and puts the frame placeholder at index 0
                        // with the current frame code, so the frame survives tag switches. Later
                        // pages are appended after it.
                        gridSpliceTemplate.templateId = mCurrentGridFrame;
                        templateContentList.add(0, gridSpliceTemplate);

                        mGridSpliceTemplateAdapter.setTemplateList(templateContentList);
                    }
                    else
                    {
                        mGridSpliceTemplateAdapter.addTemplateList(templateContentList);
                    }

                    if(mCurrentTemplateContent != null)
                    {
                        // The highlight is applied again because setTemplateList or
                        // addTemplateList gets new items that may include the selected template.
                        mGridSpliceTemplateAdapter.setSelectedTemplateId(mCurrentTemplateContent.templateId);
                    }
                }

                if(response.getResultList().getPageInfo() != null)
                {
                    // For example, if the server reports page 2, the next request asks for page 3.
                    // Without page info the number stays unchanged.
                    mReqGridTemplatePageNumber = response.getResultList().getPageInfo().getPageNum() + 1;
                }
            }
        });
    }

    public void setOnEditGridSpliceTemplateListener(OnEditGridSpliceTemplateListener listener)
    {
        // Replaces any earlier listener. Null is allowed, because every callback is guarded by a
        // null check.
        mListener = listener;
    }

    public interface OnEditGridSpliceTemplateListener
    {
        /**
         * 宫格模版外框切换
         *
         * @param frame 被切换到的外框类型
         */
        void onGridSpliceFrameChanged(int frame);

        /**
         * 选择宫格模版
         *
         * @param content 宫格模版内容
         */
        void onGridSpliceTemplateSelected(DesignTemplateContent content);
    }
}
