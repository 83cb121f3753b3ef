/*
 * Shows the home list of design template categories in a pull-to-refresh, load-more list backed by
 * DesignTemplateCategoryAdapter. Refresh resets the page counter to 1 and clears the adapter's
 * template cache. Refresh and load-more then call the same paged request, 20 categories at a time;
 * a first-page answer replaces the adapter data and later pages append. The screen switches
 * between the list and an EmptyPageView by result: an error state on a failed first page, a plain
 * empty state when no categories come back. Tapping a category opens its template list, tapping a
 * template opens the editor behind a loading dialog, and the settings icon opens settings.
 */
package com.elrebex.base.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.activity.SettingActivity;
import com.elrebex.base.activity.TemplateListActivity;
import com.elrebex.base.adapter.DesignTemplateCategoryAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.model.DesignTemplateCategory;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.ui.EmptyPageView;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.QMUI.QMUIStatusBarHelper;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.List;

public class DesignTemplateFragment extends BaseFragment implements View.OnClickListener, OnLoadMoreListener,
        OnRefreshListener, DesignTemplateCategoryAdapter.OnDesignTemplateCategoryListener {

    /**
     * Spacer whose height is set to the status bar height in initView.
     */
    private View mPlaceholderView;
    /**
     * Shown in place of the list for an error or an empty result; its action button starts a
     * refresh.
     */
    private EmptyPageView mEmptyPageView;
    private SmartRefreshLayout mTemplateListRefreshLayout;
    private RecyclerView mTemplateListRecyView;

    // 模板分类列表适配器
    private DesignTemplateCategoryAdapter mTemplateCategoryAdapter;

    /**
     * Page to request next. It is set to 1 by onRefresh and advanced only after a successful,
     * non-empty page. For example, a refresh asks for page 1, success moves the counter to 2, and
     * the next load-more asks for page 2.
     */
    private int mReqCategoryPageNumber = 1;

    /**
     * 获取模板分类列表
     */
    private void requestTemplateList() {
        Api.getInstance().getHomeTemplateCategoryList(mReqCategoryPageNumber, 20, false)
                .subscribe(new ApiListener<BaseListResponse<DesignTemplateCategory>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        // The same request serves both the refresh and the load-more gesture, so
                        // both loading states are finished here and again in onError.
                        mTemplateListRefreshLayout.finishRefresh();
                        mTemplateListRefreshLayout.finishLoadMore();

                        // The list is revealed only if the adapter holds items, so an empty or
                        // error page stays in place when nothing has loaded.
                        if (mTemplateCategoryAdapter.getItemCount() > 0) {
                            mTemplateListRecyView.setVisibility(View.VISIBLE);
                            mEmptyPageView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mTemplateListRefreshLayout.finishRefresh();
                        mTemplateListRefreshLayout.finishLoadMore();

                        // Only a failed first page swaps to the error view. When a later page
                        // fails, the loaded categories stay visible and the counter does not move,
                        // so the next load-more retries the same page.
                        if (1 == mReqCategoryPageNumber) {
                            mTemplateListRecyView.setVisibility(View.GONE);
                            mEmptyPageView.setIsError(true);
                            mEmptyPageView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onResponse(BaseListResponse<DesignTemplateCategory> response) {
                        // A null or unsuccessful response leaves the views and the page counter
                        // untouched.
                        if (response == null || !response.isSucceed()) {
                            return;
                        }
                        if (response.getResultList() == null) {
                            return;
                        }
                        List<DesignTemplateCategory> templateCategoryList = response.getResultList().getList();
                        // An empty category list switches to the empty page with the error flag
                        // off, and returns before the counter moves.
                        if (templateCategoryList == null || templateCategoryList.isEmpty()) {
                            mTemplateListRecyView.setVisibility(View.GONE);
                            mEmptyPageView.setVisibility(View.VISIBLE);
                            mEmptyPageView.setIsError(false);
                            return;
                        }
                        if (mTemplateCategoryAdapter != null) {
                            // Page 1 replaces the adapter content, so a refresh drops the old
                            // list; any later page appends.
                            if (1 == mReqCategoryPageNumber) {
                                mTemplateCategoryAdapter.setTemplateCategorys(templateCategoryList);
                            } else {
                                mTemplateCategoryAdapter.addTemplateCategorys(templateCategoryList);
                            }
                        }
                        // Advanced only after data reached the adapter, so the next load-more asks
                        // for the following page.
                        mReqCategoryPageNumber++;
                    }
                });
    }

    @Override
    public void initData() {
        super.initData();
        // BaseFragment calls initView before initData, so the refresh layout and adapter exist
        // when this first load starts.
        onRefresh(mTemplateListRefreshLayout);
    }

    @Override
    public void initView() {
        super.initView();
        mPlaceholderView = mContentView.findViewById(R.id.view_placeholder);
        mTemplateListRefreshLayout = mContentView.findViewById(R.id.srlayout_template_refresh);
        mTemplateListRecyView = mContentView.findViewById(R.id.recyv_template_list);
        mEmptyPageView = mContentView.findViewById(R.id.customv_empty_page);
        // The empty page's button reloads from page 1.
        mEmptyPageView.setOnActionButtonClickListener(v -> onRefresh(mTemplateListRefreshLayout));
        mContentView.findViewById(R.id.imgv_setting).setOnClickListener(this);

        mTemplateListRefreshLayout.setOnLoadMoreListener(this);
        mTemplateListRefreshLayout.setOnRefreshListener(this);

        // 让占位View的高度为statusbar的高度
        int statusbarHeight = QMUIStatusBarHelper.getStatusbarHeight(getContext());
        ViewGroup.LayoutParams layoutParams = mPlaceholderView.getLayoutParams();
        layoutParams.height = statusbarHeight;
        mPlaceholderView.setLayoutParams(layoutParams);

        // The adapter reports category and template taps back to this fragment through the
        // listener set next.
        mTemplateCategoryAdapter = new DesignTemplateCategoryAdapter();
        mTemplateCategoryAdapter.setOnDesignTemplateCategoryListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mTemplateListRecyView.setLayoutManager(layoutManager);
        mTemplateListRecyView.setAdapter(mTemplateCategoryAdapter);

        mTemplateListRecyView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mTemplateListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int childAdapterPosition = parent.getChildAdapterPosition(view);
                // With 5 items, the check matches only position 4, and ScreenUtil converts the 16
                // dp to pixels; every other item keeps the zero offsets left by super.
                if (parent.getAdapter().getItemCount() - 1 == childAdapterPosition) {
                    // 最后一项底部留出间距
                    outRect.bottom = ScreenUtil.dp2px(16f);
                }
            }
        });
    }

    @Override
    public int layoutResID() {
        return R.layout.fragment_design_template;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The settings icon is the only view that initView registers with this listener.
        if (R.id.imgv_setting == id) {
            // 跳转设置页面
            SettingActivity.launchActivity(getLifecycleActivity());
        }
    }

    @Override
    public void onDesignTemplateCategoryClick(DesignTemplateCategory category) {
        // A null category is ignored; otherwise its tag id, width and height are passed to the
        // template list screen.
        if (null == category) {
            return;
        }
        // 跳转模板列表页面
        TemplateListActivity.launchActivity(getContext(), category.templateTagId, category.width, category.height);
    }

    @Override
    public void onDesignTemplateContentClick(DesignTemplateContent content) {
        if (null == content) {
            return;
        }

        // The loading dialog stays up until the editor launch reports back. The callback dismisses
        // it in either case and shows the open-failed toast when the result is false.
        ProgressUtils.showLoadingDialog(getContext(), "", 0);
        EditManager.getInstance().startEditActivity(getLifecycleActivity(), 0, content, new Callback.OnComplete1<Boolean>() {
            @Override
            public void onComplete(Boolean ret) {
                ProgressUtils.dismissLoadingDialog();
                if (!ret) {
                    ToastUtil.showShort(R.string.open_failed);
                }
            }
        });
    }

    @Override
    public void onEventReceive(int eventType, Intent intent) {
        // Only delegates to BaseFragment, which routes the event to onFragmentEventReceive.
        super.onEventReceive(eventType, intent);
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // Requests the page held in mReqCategoryPageNumber without resetting it.
        requestTemplateList();
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // The adapter's template cache is cleared before reloading; the null check lets this run
        // even before the adapter exists.
        if (mTemplateCategoryAdapter != null) {
            mTemplateCategoryAdapter.clearTemplateCachePool();
        }
        // Resetting to 1 makes the response replace the list rather than append to it.
        mReqCategoryPageNumber = 1;
        requestTemplateList();
    }
}
