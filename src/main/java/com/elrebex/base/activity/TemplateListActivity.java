/*
 * Shows design templates grouped by tag: a horizontal strip of tags sits above a two-column
 * staggered grid that holds every tag's templates in one continuous list. A refresh first fetches
 * the tags. It then loads the selected tag's templates, and then requests every other tag. Tags
 * before the selected one are added to the grid as one block once all of them have arrived, and
 * tags after it likewise. When every side request is in, the start position of each tag's block is
 * stored in mTemplatePositionList, which links the two views: tapping a tag scrolls the grid to
 * its block, and scrolling the grid highlights the tag whose block is on screen. Counters, per-tag
 * slots and sizes are instance state shared by the asynchronous callbacks and reset on each
 * tag-list response.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.adapter.DesignTemplateListAdapter;
import com.elrebex.base.adapter.TemplateTagListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.model.DesignTemplateCategory;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.ui.EmptyPageView;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板列表页面
 */
public class TemplateListActivity extends BaseFragmentActivity implements OnRefreshListener, DesignTemplateListAdapter.OnDesignTemplateListener {
    /**
     * Extra keys shared by launchActivity, which writes them, and onCreate, which reads them back
     * with 0 as the default for each.
     */
    private static final String EXTRA_TEMPLATE_TAG_ID = "EXTRA_TEMPLATE_TAG_ID";
    private static final String EXTRA_TEMPLATE_WIDTH_PX = "EXTRA_TEMPLATE_WIDTH_PX";
    private static final String EXTRA_TEMPLATE_HEIGHT_PX = "EXTRA_TEMPLATE_HEIGHT_PX";

    private SmartRefreshLayout mTemplateRefreshLayout;
    private EmptyPageView mEmptyPageCustomView;
    // 标签列表
    private RecyclerView mTemplateTagRecyView;
    private TemplateTagListAdapter mTemplateTagListAdapter;
    // 内容列表
    private RecyclerView mTemplateContentRecyView;
    private DesignTemplateListAdapter mTemplateListAdapter;

    //当前选中标签的index
    private int selectIndex;
    /**
     * Number of templates returned for the selected tag; used as that tag's block length when
     * block start positions are computed.
     */
    private int defaultSize;
    private int mTagCountAbove;//上方已加载的标签数
    private int mTagCountBelow;//下方已加载的标签数
    private List<DesignTemplateContent> mTemplateListAbove;//上方所有DesignTemplateContent总数组
    private List<DesignTemplateContent> mTemplateListBelow;//下方所有DesignTemplateContent总数组
    private List<List<DesignTemplateContent>> mTemplateArrayListAbove;//上方各标签的内容数组
    private List<List<DesignTemplateContent>> mTemplateArrayListBelow;//下方各标签的内容数组
    private List<Integer> mTemplateSizeListAbove;//上方内容数组的大小
    private List<Integer> mTemplateSizeListBelow;//下方内容数组的大小

    private List<Integer> mTemplatePositionList;//模板列表中每组数据的起始位置

    // Raised on each tag-list response; template replies from an earlier load are ignored.
    private int mLoadGeneration;

    /**
     * Starts as the launch extra, then follows the tag chosen by a tap or by scrolling;
     * requestTemplateList and every setTagSelected call read it.
     */
    private long mTemplateTagId;
    /**
     * Size passed only when fetching the selected tag's templates; the other tags are fetched with
     * their own category width and height.
     */
    private int mTemplateWidthPx;
    private int mTemplateHeightPx;

    private boolean isScrollByTagSelect;
    /**
     * Reads the first visible position of the grid's second span (index 1), which with two spans
     * is the top item of the right column. The array is sized from getSpanCount, so at least two
     * spans are needed, which onCreate's layout manager provides.
     */
    private int getCurrentItem() {
        int[] firstArr = new int[((StaggeredGridLayoutManager) mTemplateContentRecyView.getLayoutManager()).getSpanCount()];
        firstArr = ((StaggeredGridLayoutManager) mTemplateContentRecyView.getLayoutManager()).findFirstVisibleItemPositions(firstArr);
        return firstArr[1];
    }

    /**
     * Entry point that packs the tag to preselect and the template pixel size into the intent.
     */
    public static void launchActivity(Context context, long templateTagId, int templateWidthPx, int templateHeightPx) {
        Intent intent = new Intent(context, TemplateListActivity.class);
        intent.putExtra(EXTRA_TEMPLATE_TAG_ID, templateTagId);
        intent.putExtra(EXTRA_TEMPLATE_WIDTH_PX, templateWidthPx);
        intent.putExtra(EXTRA_TEMPLATE_HEIGHT_PX, templateHeightPx);
        context.startActivity(intent);
    }

    @Override
    protected int getStateBarColor() {
        return ConvertUtil.convertColorToInt("#ffffff");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_list);

        mTemplateRefreshLayout = (SmartRefreshLayout) findViewById(R.id.srlayout_template_refresh);
        mTemplateContentRecyView = (RecyclerView) findViewById(R.id.recyv_template_content);
        mEmptyPageCustomView = (EmptyPageView) findViewById(R.id.customv_empty_page);
        // The empty page's action button runs the same reload path as pull-to-refresh.
        mEmptyPageCustomView.setOnActionButtonClickListener(view -> {
            // 刷新页面
            onRefresh(mTemplateRefreshLayout);
        });

        // Without an intent the tag id and sizes stay 0, and selectIndex then keeps its previous
        // value (0 on first load) unless some tag has id 0.
        Intent intent = getIntent();
        if (intent != null) {
            mTemplateTagId = intent.getLongExtra(EXTRA_TEMPLATE_TAG_ID, 0);
            mTemplateWidthPx = intent.getIntExtra(EXTRA_TEMPLATE_WIDTH_PX, 0);
            mTemplateHeightPx = intent.getIntExtra(EXTRA_TEMPLATE_HEIGHT_PX, 0);
        }

        mTemplateTagRecyView = (RecyclerView) findViewById(R.id.recyv_template_category);
        mTemplateTagRecyView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mTemplateTagListAdapter = new TemplateTagListAdapter();
        // Called by the tag adapter for the tag at itemPostion; isTagSelected and isScrollTemplate
        // decide whether the grid also moves. Moving the grid needs mTemplatePositionList to hold
        // an entry for that index, and those entries exist only after every side request has
        // replied.
        mTemplateTagListAdapter.setOnTemplateTagSelectListener(new TemplateTagListAdapter.OnTemplateTagSelectListener() {
            @Override
            public void onTemplateTagSelect(int itemPostion, boolean isTagSelected, boolean isScrollTemplate) {
                //滚动到选中标签
                if (itemPostion < mTemplateTagListAdapter.getmContentList().size()) {
                    mTemplateTagRecyView.scrollToPosition(itemPostion);
                }
                long tagId = mTemplateTagListAdapter.getmContentList().get(itemPostion).templateTagId;
                mTemplateTagId = tagId;

                // Until block starts exist, a tap only scrolls the tag strip and changes
                // mTemplateTagId.
                if (isTagSelected && itemPostion < mTemplatePositionList.size()) {
                    int offsetPosition = mTemplatePositionList.get(itemPostion);
                    int[] firstArr;
                    int[] lastArr;
                    if (isScrollTemplate) {
                        firstArr = new int[((StaggeredGridLayoutManager) mTemplateContentRecyView.getLayoutManager()).getSpanCount()];
                        firstArr = ((StaggeredGridLayoutManager) mTemplateContentRecyView.getLayoutManager()).findFirstVisibleItemPositions(firstArr);
                        // The visible range is taken from span 0's first position and span 1's
                        // last position.
                        int firstPosition = firstArr[0];
                        lastArr = new int[((StaggeredGridLayoutManager) mTemplateContentRecyView.getLayoutManager()).getSpanCount()];
                        lastArr = ((StaggeredGridLayoutManager) mTemplateContentRecyView.getLayoutManager()).findLastVisibleItemPositions(lastArr);
                        int lastPosition = lastArr[1];
                        // A target at or above the first visible item, or below the last one,
                        // jumps there with scrollToPosition. A target already on screen is
                        // scrolled by its child's top so that it lands at the grid's top. Example:
                        // with first 4, last 11 and target 8, the code reads the view at position 8
                        // and scrolls by its top offset.
                        if (offsetPosition <= firstPosition) {
                            mTemplateContentRecyView.scrollToPosition(offsetPosition);
                        } else if (offsetPosition <= lastPosition && mTemplateContentRecyView.getLayoutManager().findViewByPosition(offsetPosition) != null) {
                            int top = mTemplateContentRecyView.getLayoutManager().findViewByPosition(offsetPosition).getTop();
                            mTemplateContentRecyView.scrollBy(0, top);
                        } else {
                            mTemplateContentRecyView.scrollToPosition(offsetPosition);
                        }
                    }

                }
            }
        });
        mTemplateTagRecyView.setAdapter(mTemplateTagListAdapter);
        // Tag chips get 8dp on both sides, widened to 16dp on the outer edge of the first and last
        // chip.
        mTemplateTagRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(8), 0, ScreenUtil.dp2px(8), 0);
                if (0 == parent.getChildAdapterPosition(view)) {
                    outRect.left = ScreenUtil.dp2px(16);
                } else if (parent.getAdapter().getItemCount() - 1 == parent.getChildAdapterPosition(view)) {
                    outRect.right = ScreenUtil.dp2px(16);
                }
            }
        });

        // Two columns; getCurrentItem and the tag-select handler index the span arrays with this
        // count in mind.
        mTemplateContentRecyView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mTemplateListAdapter = new DesignTemplateListAdapter();
        mTemplateListAdapter.setOnDesignTemplateListener(this);
        mTemplateContentRecyView.setAdapter(mTemplateListAdapter);
        // Each template card gets 6dp left and right and 12dp below, and nothing above.
        mTemplateContentRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(6), ScreenUtil.dp2px(0), ScreenUtil.dp2px(6), ScreenUtil.dp2px(12));
            }
        });
        // Card width follows the grid's width: half of it minus 20dp, recomputed only when the
        // width actually changes. Example: at 1080px wide on a density where 20dp is 60px, each
        // card is set to 480px.
        mTemplateContentRecyView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = right - left;
                int oldWidth = oldRight - oldLeft;
                if (width != oldWidth) {
                    mTemplateListAdapter.setItemViewWidth(width / 2 - ScreenUtil.dp2px(20));
                }
            }
        });

        //滑动监听选中标签（两边加载）
        mTemplateContentRecyView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Maps the grid position to a tag by walking neighbouring block starts. Each match
                // overwrites mTemplateTagId, so the last matching pair wins. Example with starts
                // [0,10,30,80]: position 35 ends on tag 2, and position 10, which sits on a
                // boundary, ends on tag 1.
                int currentIndex = getCurrentItem();
                Log.d("youyu4", "onScrolled: " + currentIndex);
                // Runs no iterations while fewer than two block starts exist, so scrolling during
                // loading selects no tag. Positions past the last start reach the last tag through
                // the second branch.
                for (int i = 0; i < mTemplatePositionList.size() - 1; i++) {
                    if (mTemplatePositionList.get(i) <= currentIndex && mTemplatePositionList.get(i + 1) >= currentIndex) {
                        long templateTagId = mTemplateTagListAdapter.getmContentList().get(i).templateTagId;
                        mTemplateTagId = templateTagId;
                        // Passes false, whereas requestTemplateList passes true once all block
                        // starts are computed.
                        mTemplateTagListAdapter.setTagSelected(mTemplateTagId, false);
                    } else if (mTemplatePositionList.get(i + 1) <= currentIndex) {
                        long templateTagId = mTemplateTagListAdapter.getmContentList().get(i + 1).templateTagId;
                        mTemplateTagId = templateTagId;
                        mTemplateTagListAdapter.setTagSelected(mTemplateTagId, false);
                    }

                }


            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isScrollByTagSelect = false;
                }

            }
        });
        mTemplateRefreshLayout.setOnRefreshListener(this);
        // Starts the first load directly, through the same method that pull-to-refresh calls.
        onRefresh(mTemplateRefreshLayout);
    }

    @Override
    public void onDesignTemplateClick(DesignTemplateContent content) {
        // A null template is ignored before any dialog appears.
        if (content == null) {
            return;
        }

        // The loading dialog stays up until EditManager reports back and is dismissed for either
        // result; a false result also shows a toast.
        ProgressUtils.showLoadingDialog(this, "", 0);
        EditManager.getInstance().startEditActivity(TemplateListActivity.this, 0,
                content, new Callback.OnComplete1<Boolean>() {
                    @Override
                    public void onComplete(Boolean result) {
                        ProgressUtils.dismissLoadingDialog();
                        if (!result) {
                            ToastUtil.showShort(R.string.open_failed);
                        }
                    }
                });
    }


    /**
     * 下拉刷新，重新获取标签列表
     */
    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // Reloads everything: the tags first, then the templates from within
        // requestTemplateTagList's response.
        requestTemplateTagList();
    }

    /**
     * 获取标签列表
     */
    private void requestTemplateTagList() {
        // This dialog is dismissed by onError below or, on the success path, by
        // requestTemplateList's callbacks. The early returns in onResponse dismiss it themselves
        // and start no template request.
        ProgressUtils.showLoadingDialog(this, "", 0);
        // Asks for up to 100 tags starting at offset 0.
        Api.getInstance().getHomeTemplateCategoryList(0, 100, false)
                .subscribe(new ApiListener<BaseListResponse<DesignTemplateCategory>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        mTemplateRefreshLayout.finishRefresh();
                        mTemplateContentRecyView.setVisibility(View.VISIBLE);
                        mTemplateTagRecyView.setVisibility(View.VISIBLE);
                        mEmptyPageCustomView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mTemplateRefreshLayout.finishRefresh();
                        mTemplateContentRecyView.setVisibility(View.GONE);
                        mTemplateTagRecyView.setVisibility(View.GONE);
                        mEmptyPageCustomView.setVisibility(View.VISIBLE);
                        ProgressUtils.dismissLoadingDialog();
                    }

                    @Override
                    public void onResponse(BaseListResponse<DesignTemplateCategory> response) {
                        if (response == null || !response.isSucceed() || response.getResultList() == null) {
                            ProgressUtils.dismissLoadingDialog();
                            return;
                        }

                        List<DesignTemplateCategory> list = response.getResultList().getList();
                        if (list == null || list.isEmpty()) {
                            ProgressUtils.dismissLoadingDialog();
                            return;
                        }

                        if (mTemplateTagListAdapter != null) {
                            mTemplateTagListAdapter.setContentList(list);

                            // Finds the index of the tag matching mTemplateTagId; if ids repeat,
                            // the last match wins.
                            for (int i = 0; i < list.size(); i++) {
                                DesignTemplateCategory category = list.get(i);
                                if (mTemplateTagId == category.templateTagId) {
                                    selectIndex = i;
                                }
                            }
                            //先加载当前标签的模板列表
                            mLoadGeneration++;
                            requestTemplateList();
                            // Every refresh starts from zero counters and empty lists, which
                            // requestTemplateList and the per-tag callbacks then fill.
                            mTagCountAbove = 0;
                            mTagCountBelow = 0;
                            mTemplateArrayListAbove = new ArrayList<>();
                            mTemplateArrayListBelow = new ArrayList<>();
                            mTemplateListAbove = new ArrayList<>();
                            mTemplateListBelow = new ArrayList<>();
                            mTemplateSizeListAbove = new ArrayList<>();
                            mTemplateSizeListBelow = new ArrayList<>();
                            mTemplatePositionList = new ArrayList<>();
                        }
                    }
                });
    }

    /**
     * 获取当前标签的模板列表
     */
    private void requestTemplateList() {
        // Fetches the first 50 templates of the selected tag using the launch size.
        final int generation = mLoadGeneration;
        Api.getInstance().getTemplateListV2(mTemplateTagId, mTemplateWidthPx, mTemplateHeightPx, 0, 50)
                .subscribe(new ApiListener<BaseListResponse<DesignTemplateContent>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        ProgressUtils.dismissLoadingDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        ProgressUtils.dismissLoadingDialog();
                    }

                    @Override
                    public void onResponse(BaseListResponse<DesignTemplateContent> response) {
                        ProgressUtils.dismissLoadingDialog();
                        if (generation != mLoadGeneration) {
                            return;
                        }
                        if (response == null || !response.isSucceed() || response.getResultList() == null) {
                            return;
                        }

                        List<DesignTemplateContent> list = response.getResultList().getList();
                        if (list == null) {
                            return;
                        }

                        // The selected tag's templates replace the grid content first, and their
                        // count becomes defaultSize.
                        if (mTemplateListAdapter != null && mTemplateTagListAdapter != null) {
                            mTemplateListAdapter.setContentList(list);
                            defaultSize = list.size();
                            mTemplateTagListAdapter.setTagSelected(mTemplateTagId, false);
                            //填充数组
                            List<DesignTemplateContent> aboveList = new ArrayList<>();
                            // Reserves one slot per tag before the selected one, so replies
                            // arriving in any order can be stored by index with set. All slots
                            // start as the same empty list and are overwritten one by one.
                            for (int i = 0; i < selectIndex; i++) {
                                mTemplateArrayListAbove.add(aboveList);
                            }

                            // Requests every tag above the selected one; the index i passed along
                            // decides which side and which slot the reply fills.
                            for (int i = 0; i < selectIndex; i++) {
                                DesignTemplateCategory designTemplateCategory = mTemplateTagListAdapter.getmContentList().get(i);
                                requestTemplateList(designTemplateCategory, i);
                            }

                            List<DesignTemplateContent> belowList = new ArrayList<>();
                            // Reserves slots for the tags after the selected one, where tag i goes
                            // to slot i - selectIndex - 1. Example: 5 tags with selectIndex 1 give
                            // 1 slot above and 3 below, and tag 3 fills below slot 1.
                            for (int i = selectIndex + 1; i < mTemplateTagListAdapter.getmContentList().size(); i++) {
                                mTemplateArrayListBelow.add(belowList);
                            }
                            for (int i = selectIndex + 1; i < mTemplateTagListAdapter.getmContentList().size(); i++) {
                                DesignTemplateCategory designTemplateCategory = mTemplateTagListAdapter.getmContentList().get(i);
                                requestTemplateList(designTemplateCategory, i);
                            }

                        }
                    }
                });
    }

    /**
     * 获取当前标签上方和下方标签的模板列表
     */
    private void requestTemplateList(DesignTemplateCategory templateCategory, int i) {
        // Uses the category's own width and height rather than the activity's, with at most 50
        // templates per tag.
        final int generation = mLoadGeneration;
        Api.getInstance().getTemplateListV2(templateCategory.templateTagId, templateCategory.width, templateCategory.height, 0, 50)
                .subscribe(new ApiListener<BaseListResponse<DesignTemplateContent>>() {
                    private boolean handled;

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (!handled) {
                            onResponse(null);
                        }
                    }

                    @Override
                    public void onResponse(BaseListResponse<DesignTemplateContent> response) {
                        handled = true;
                        if (generation != mLoadGeneration) {
                            return;
                        }
                        // A failed or empty reply counts as a tag with no templates, so its side
                        // still reaches its total and block starts are computed for this load.
                        List<DesignTemplateContent> list = null;
                        if (response != null && response.isSucceed() && response.getResultList() != null) {
                            list = response.getResultList().getList();
                        }
                        if (list == null) {
                            list = new ArrayList<>();
                        }

                        if (mTemplateListAdapter != null && mTemplateTagListAdapter != null) {
                            // An i below selectIndex belongs above; any other i here comes after
                            // it, because the selected index itself is never requested this way.
                            if (i < selectIndex) {
                                //上方区域
                                mTemplateArrayListAbove.set(i, list);
                                mTagCountAbove++;
                                // When the last reply from above arrives, the slots are flattened
                                // in tag order into one list and their sizes recorded, then added
                                // to the grid in a single call with true.
                                if (mTagCountAbove == selectIndex) {
                                    for (int x = 0; x < mTemplateArrayListAbove.size(); x++) {
                                        List<DesignTemplateContent> lists = mTemplateArrayListAbove.get(x);
                                        mTemplateSizeListAbove.add(lists.size());
                                        for (DesignTemplateContent contents : lists) {
                                            mTemplateListAbove.add(contents);
                                        }
                                    }

                                    mTemplateListAdapter.addContentList(mTemplateListAbove,true);
                                }
                            } else {
                                //下方区域
                                mTemplateArrayListBelow.set(i - selectIndex - 1, list);
                                mTagCountBelow++;
                                // The expected count below is the tag count minus selectIndex
                                // minus 1, matching the slots reserved in requestTemplateList.
                                if (mTagCountBelow == mTemplateTagListAdapter.getmContentList().size() - selectIndex - 1) {
                                    for (int x = 0; x < mTemplateArrayListBelow.size(); x++) {
                                        List<DesignTemplateContent> lists = mTemplateArrayListBelow.get(x);
                                        mTemplateSizeListBelow.add(lists.size());
                                        for (DesignTemplateContent contents : lists) {
                                            mTemplateListBelow.add(contents);
                                        }
                                    }

                                    mTemplateListAdapter.addContentList(mTemplateListBelow,false);
                                }
                            }



                            // Once every tag except the selected one has replied, block starts are
                            // the running sums of the sizes in tag order: above sizes, then
                            // defaultSize, then below sizes. Example: sizes [10,20,50,5] give
                            // starts [0,10,30,80]. With a single tag this never runs, because no
                            // side request is made.
                            if (mTagCountAbove + mTagCountBelow == mTemplateTagListAdapter.getmContentList().size() - 1) {
                                //计算每个b标签的起始位置
                                List<Integer> mList = new ArrayList<>();
                                mList.addAll(mTemplateSizeListAbove);
                                mList.add(defaultSize);
                                mList.addAll(mTemplateSizeListBelow);
                                for (int i = 0; i < mList.size(); i++) {
                                    int start = 0;
                                    for (int j = 0; j < i; j++) {
                                        start += mList.get(j);
                                    }
                                    mTemplatePositionList.add(start);
                                }
                                // Re-selects the current tag with true now that
                                // mTemplatePositionList is filled; the tap handler needs these
                                // entries to move the grid.
                                mTemplateTagListAdapter.setTagSelected(mTemplateTagId, true);
                            }
                        }
                    }
                });
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }
}
