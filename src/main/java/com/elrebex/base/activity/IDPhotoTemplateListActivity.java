/*
 * Lists ID-photo design templates in a two-column staggered grid, fetched page by page from
 * Api.getTemplateListV2 with pull-to-refresh and load-more. onRefresh resets the page counter to 1
 * and requests; onLoadMore requests the current counter. The shared response handler replaces the
 * adapter list on page 1, appends otherwise, and advances the counter after a non-empty page. A
 * failed request swaps the grid for an empty page whose action button reruns onRefresh. Tapping a
 * template stores it in EditManager and opens the photo picker for the ID-photo tool.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.DesignTemplateListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.ui.EmptyPageView;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.List;

public class IDPhotoTemplateListActivity extends BaseFragmentActivity implements
        OnRefreshListener, OnLoadMoreListener,
        DesignTemplateListAdapter.OnDesignTemplateListener
{
    private RecyclerView mTemplateContentRecyView;
    private DesignTemplateListAdapter mTemplateListAdapter;
    private SmartRefreshLayout mTemplateRefreshLayout;
    private EmptyPageView mEmptyPageCustomView;

    /**
     * Next page to request, starting at 1; reset by onRefresh and incremented only after a
     * non-empty page, so after an empty page the next load-more asks for the same page again.
     */
    private int mReqTemplatePageNumber = 1;

    public static void launchActivity(Context context) {
        Intent i = new Intent(context, IDPhotoTemplateListActivity.class);
        context.startActivity(i);
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected int getStateBarColor() {
        return ConvertUtil.convertColorToInt("#ffffff");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idphoto_template_list);
        mTemplateRefreshLayout = findViewById(R.id.srlayout_template_refresh);
        mTemplateContentRecyView = findViewById(R.id.recyv_template_content);
        mEmptyPageCustomView = findViewById(R.id.customv_empty_page);

        // Retry from the empty page takes the same path as pull-to-refresh, restarting at page 1.
        mEmptyPageCustomView.setOnActionButtonClickListener(v -> onRefresh(mTemplateRefreshLayout));

        mTemplateContentRecyView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mTemplateListAdapter = new DesignTemplateListAdapter();
        mTemplateListAdapter.setOnDesignTemplateListener(this);
        mTemplateContentRecyView.setAdapter(mTemplateListAdapter);
        mTemplateContentRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // 6dp on both sides of every item gives 12dp between the two columns and 6dp at
                // the edges, plus 12dp below each item and none above.
                int left = ScreenUtil.dp2px(6);
                outRect.set(left, ScreenUtil.dp2px(0), left, ScreenUtil.dp2px(12));
            }
        });

        mTemplateContentRecyView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // This is the RecyclerView's own width, not an item's.
                int itemWidth = right - left;
                // Only a width change matters; a relayout that changes only height returns here
                // and leaves the adapter alone.
                if (itemWidth == oldRight - oldLeft) {
                    return;
                }
                // Each item gets half the grid width minus 20dp; at 3px per dp a 1080px grid gives
                // 540 - 60 = 480px.
                mTemplateListAdapter.setItemViewWidth(itemWidth / 2 - ScreenUtil.dp2px(20));
            }
        });

        mTemplateRefreshLayout.setOnRefreshListener(this);
        mTemplateRefreshLayout.setOnLoadMoreListener(this);
        // The first page is requested at once, so content appears without a pull gesture.
        onRefresh(mTemplateRefreshLayout);
    }

    @Override
    public void onEventReceive(int event, Intent intent) {
        super.onEventReceive(event, intent);
        // Event 73 closes this list; every event still reaches the base class first.
        if (ReceiverAction.ACTION_FINISH_IDPHOTO_TEMPLATE_LIST_ACTIVITY == event) {
            finish();
        }
    }

    @Override
    public void onDesignTemplateClick(DesignTemplateContent designTemplateContent) {
        if (designTemplateContent == null)
            return;
        EditManager.getInstance().setDesignContentForIDPhoto(designTemplateContent);
        // The template is passed through the EditManager singleton rather than the intent, so it
        // must be set before the picker starts; 1 and TOOL_TYPE_IDPHOTO are passed as they stand.
        PhotoPickerActivity.launchActivityForTool(this, 1, "TOOL_TYPE_IDPHOTO");
    }

    private void requestTemplateList() {
        // 请求模板列表
        final int reqPageNumber = mReqTemplatePageNumber;
        Api.getInstance().getTemplateListV2(getString(R.string.idphoto), 1, reqPageNumber,
                30)
                .subscribe(new ApiListener<BaseListResponse<DesignTemplateContent>>() {

                    @Override
                    public void onCompleted() {
                        // Either a refresh or a load-more may have started this request, so both
                        // indicators are stopped, and the grid is shown again in case an earlier
                        // error hid it.
                        super.onCompleted();
                        if (mTemplateRefreshLayout != null) {
                            mTemplateRefreshLayout.finishRefresh();
                            mTemplateRefreshLayout.finishLoadMore();
                        }
                        if (mTemplateContentRecyView != null) {
                            mTemplateContentRecyView.setVisibility(View.VISIBLE);
                        }
                        if (mEmptyPageCustomView != null) {
                            mEmptyPageCustomView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (mTemplateRefreshLayout != null) {
                            mTemplateRefreshLayout.finishRefresh();
                            mTemplateRefreshLayout.finishLoadMore();
                        }
                        // 请求失败显示空页面View页
                        if (mTemplateContentRecyView != null) {
                            mTemplateContentRecyView.setVisibility(View.GONE);
                        }
                        if (mEmptyPageCustomView != null) {
                            mEmptyPageCustomView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onResponse(BaseListResponse<DesignTemplateContent> response) {
                        // A failed or malformed response only shows a toast; the list and page
                        // counter stay as they were.
                        if (response == null || !response.isSucceed() || response.getResultList() == null) {
                            ToastUtil.showShort(R.string.unknown_error);
                            return;
                        }

                        List<DesignTemplateContent> templateList = response.getResultList().getList();
                        if (templateList == null) {
                            return;
                        }

                        // An empty page appends nothing and only stops the counter from advancing.
                        boolean hasNext = !templateList.isEmpty();
                        if (mTemplateListAdapter != null) {
                            // Page 1 replaces the whole list, so a refresh drops older items;
                            // every later page appends.
                            if (1 == reqPageNumber) {
                                // 如果是第一页数据更新数据列表
                                mTemplateListAdapter.setContentList(templateList);
                            } else {
                                mTemplateListAdapter.addContentList(templateList);
                            }
                        }

                        // 如果有下一页，页码+1
                        if (hasNext) {
                            mReqTemplatePageNumber = reqPageNumber + 1;
                        }
                    }
                });
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // 刷新重置请求页面
        mReqTemplatePageNumber = 1;
        requestTemplateList();
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // Requests the page that the last non-empty response advanced the counter to.
        requestTemplateList();
    }

}
