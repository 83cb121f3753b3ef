/*
 * Builds the home screen: a fixed horizontal row of quick functions, and a pull-to-refresh list of
 * tool categories loaded from the server and filtered by feature switches in AppConfigManager.
 * initView wires the views and both lists, then initData calls doRefresh, which rebuilds the quick
 * row and requests the categories. Pull-to-refresh, the empty page's retry button and doRefresh
 * all reach the request through onRefresh. The request callbacks then switch between the list and
 * an error empty page. Clicks on the row, on a category or on one of its items are routed by type
 * or functionName to the matching activity, and the AI background picker is guarded by a login and
 * quota check.
 */
package com.elrebex.base.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.activity.AIPaintingActivity;
import com.elrebex.base.activity.AIPaintingTemplatePreivewActivity;
import com.elrebex.base.activity.AIPhotoEditingActivity;
import com.elrebex.base.activity.AIPhotoEditingTemplatePreivewActivity;
import com.elrebex.base.activity.LoginActivity;
import com.elrebex.base.activity.PhotoAndSamplePickerActivity;
import com.elrebex.base.activity.SettingActivity;
import com.elrebex.base.adapter.FunctionListAdapter;
import com.elrebex.base.adapter.HomeToolCategoryAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.manager.AppConfigManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.FunctionContent;
import com.elrebex.base.model.HomeToolCategory;
import com.elrebex.base.model.HomeToolContent;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.EmptyPageView;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.util.QMUI.QMUIStatusBarHelper;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeFragment extends BaseFragment implements
        View.OnClickListener,
        OnRefreshListener,
        FunctionListAdapter.OnFunctionClickListener,
        HomeToolCategoryAdapter.OnHomeToolCategoryListener {
    private ConstraintLayout mTitleBarLayout;
    private ImageView mIconImageView;
    private RecyclerView mFunctionListRecyView;
    private FunctionListAdapter mFunctionListAdapter;

    private SmartRefreshLayout mHomeToolsRefreshLayout;
    private RecyclerView mHomeToolListRecyView;
    /**
     * Shown in place of the category list when the request fails. Its action button retries
     * through onRefresh.
     */
    private EmptyPageView mEmptyPageCustomView;

    private HomeToolCategoryAdapter mToolCategoryAdapter;

    private void initFunctionListView() {
        mFunctionListRecyView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        mFunctionListAdapter = new FunctionListAdapter();
        // Each quick item is a fifth of the screen width less 84dp, which matches the five entries
        // updateFunctionList always builds. For example, a 1080px screen where 84dp is 252px gives
        // (1080-252)/5 = 165px, with integer division dropping any remainder.
        mFunctionListAdapter.setItemViewWidth((ScreenUtil.getScreenWidthPx(getContext()) - ScreenUtil.dp2px(84)) / 5);
        mFunctionListAdapter.setOnFunctionClickListener(this);
        mFunctionListRecyView.setAdapter(mFunctionListAdapter);
        mFunctionListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item gets 7dp on both sides, so neighbouring items sit 14dp apart. Five
                // items together use 70dp of the 84dp taken off the width above.
                outRect.set(ScreenUtil.dp2px(7), 0, ScreenUtil.dp2px(7), 0);
            }
        });
    }

    private void initHomeToolEntryView() {
        // Load-more is switched off, so only pull-to-refresh applies. Each successful response
        // replaces the whole category list.
        mHomeToolsRefreshLayout.setEnableLoadMore(false);
        mToolCategoryAdapter = new HomeToolCategoryAdapter();
        mToolCategoryAdapter.setOnHomeToolCategoryListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        mHomeToolListRecyView.setLayoutManager(layoutManager);
        mHomeToolListRecyView.setAdapter(mToolCategoryAdapter);
        mHomeToolListRecyView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mHomeToolListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only the last adapter position gets a 16dp bottom offset. All other items keep
                // the default zero offsets.
                int itemPosition = parent.getChildAdapterPosition(view);
                int itemCount = parent.getAdapter().getItemCount();
                if (itemCount - 1 == itemPosition) {
                    outRect.bottom = ScreenUtil.dp2px(16);
                }
            }
        });
    }

    private void requestToolCategoryList() {
        Api.getInstance().getHomeToolCategoryList().subscribe(new ApiListener<BaseResponse<List<HomeToolCategory>>>() {
            @Override
            public void onResponse(BaseResponse<List<HomeToolCategory>> response) {
                // An absent, failed or empty response returns without touching the adapter, so the
                // previously shown categories stay in place.
                if (response == null || !response.isSucceed() || response.getResult() == null || response.getResult().isEmpty()) {
                    return;
                }

                List<HomeToolCategory> toolCategoryList = new ArrayList<>();
                for (HomeToolCategory homeToolCategory : response.getResult()) {
                    // A category is dropped when its functionName is one of the six switchable
                    // features and that feature's switch in AppConfigManager is off. Any other
                    // name is kept, including names not listed here such as IMG_REMOVE_BG.
                    if (TextUtils.equals(homeToolCategory.functionName, "AI_MODIFY_IMG")
                            && !AppConfigManager.getInstance().enableAIPhotoEditing()) {
                        //如果不允许AI编辑,则不加入列表
                    } else if (TextUtils.equals(homeToolCategory.functionName, "IMG_FILTER")
                            && !AppConfigManager.getInstance().enableAIFilter()) {
                        //如果不允许AI滤镜,则不加入列表
                    } else if (TextUtils.equals(homeToolCategory.functionName, "REMOVE_WATERMARK")
                            && !AppConfigManager.getInstance().enableAIRemoveWmk()) {
                        //如果不允许AI去水印,则不加入列表
                    } else if (TextUtils.equals(homeToolCategory.functionName, "AI_CHANGE_CLOTHES")
                            && !AppConfigManager.getInstance().enableAIChangeClothes()) {
                        //如果不允许换衣,则不加入列表
                    } else if (TextUtils.equals(homeToolCategory.functionName, "AI_PAINT")
                            && !AppConfigManager.getInstance().enableAIPainting()) {
                        //如果不允许AI绘画,则不加入列表
                    } else if (TextUtils.equals(homeToolCategory.functionName, "AI_BG")
                            && !AppConfigManager.getInstance().enableAIBackground()) {
                        //如果不允许AI换背景,则不加入列表
                    } else {
                        toolCategoryList.add(homeToolCategory);
                    }
                }

                //排序
                Collections.sort(toolCategoryList, new Comparator<HomeToolCategory>() {
                    @Override
                    public int compare(HomeToolCategory o1, HomeToolCategory o2) {
                        return o1.sort - o2.sort;
                    }
                });

                if (mToolCategoryAdapter != null) {
                    mToolCategoryAdapter.setToolCategorys(toolCategoryList);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // A failed request stops the refresh spinner, hides the list and puts the empty
                // page into its error state. Its retry button then calls onRefresh again.
                if (mHomeToolsRefreshLayout != null) {
                    mHomeToolsRefreshLayout.finishRefresh();
                }

                if (mHomeToolListRecyView != null) {
                    mHomeToolListRecyView.setVisibility(View.GONE);
                }
                if (mEmptyPageCustomView != null) {
                    mEmptyPageCustomView.setIsError(true);
                    mEmptyPageCustomView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                if (mHomeToolsRefreshLayout != null) {
                    mHomeToolsRefreshLayout.finishRefresh();
                }

                // The reverse of the error path: the list is shown again and the empty page
                // hidden, so a retry that succeeds after an error brings the list back.
                if (mHomeToolListRecyView != null) {
                    mHomeToolListRecyView.setVisibility(View.VISIBLE);
                }
                if (mEmptyPageCustomView != null) {
                    mEmptyPageCustomView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void updateFunctionList() {
        // getString needs the fragment attached to a context and throws otherwise, so a detached
        // fragment skips the rebuild entirely.
        if (!isAdded() || getLifecycleActivity() == null) {
            return;
        }

        List<FunctionContent> functionList = new ArrayList<>();
        // The leading numbers are the types that onFunctionItemClick later hands to
        // FunctionManager.executeFunction. Exactly five entries are built on every call, and
        // initFunctionListView's item width relies on that count.
        functionList.add(new FunctionContent(0, getString(R.string.matting), R.drawable.ic_home_matting_for_album));
        functionList.add(new FunctionContent(2, getString(R.string.eliminate_pen), R.drawable.ic_home_eliminate));
        functionList.add(new FunctionContent(12, getString(R.string.photo_becomes_hd), R.drawable.ic_home_hd));
        // The fourth slot is AI expand when that switch is on and image splicing otherwise, never
        // both, so the row length stays at five.
        if (AppConfigManager.getInstance().enableAIExpand()) {
            functionList.add(new FunctionContent(15, getString(R.string.ai_expand), R.drawable.ic_home_aiexpand));
        } else {
            functionList.add(new FunctionContent(5, getString(R.string.splice_image), R.drawable.ic_home_splice));
        }
        // 888 is the type carried by the all-tools entry, which always comes last.
        functionList.add(new FunctionContent(888, getString(R.string.all_tools), R.drawable.ic_home_more));
        if (mFunctionListAdapter != null) {
            mFunctionListAdapter.setFunctionList(functionList);
        }
    }

    /**
     * The public way to reload both sections. initData calls it for the first load, and each call
     * rebuilds the quick row synchronously before starting a new category request.
     */
    public void doRefresh() {
        updateFunctionList();
        onRefresh(mHomeToolsRefreshLayout);
    }

    @Override
    public int layoutResID() {
        return R.layout.fragment_home;
    }

    @Override
    public void initView() {
        super.initView();
        mTitleBarLayout = mContentView.findViewById(R.id.clayout_titlebar);
        mFunctionListRecyView = mContentView.findViewById(R.id.recyv_function_list);
        mHomeToolsRefreshLayout = mContentView.findViewById(R.id.srlayout_hometools_refresh);
        mHomeToolListRecyView = mContentView.findViewById(R.id.recyv_hometool_list);
        mEmptyPageCustomView = mContentView.findViewById(R.id.customv_empty_page);
        mIconImageView = mContentView.findViewById(R.id.imgv_vip);
        // The retry button goes through the same path as a pull-to-refresh, so it also clears the
        // adapter's cache before requesting again.
        mEmptyPageCustomView.setOnActionButtonClickListener(view -> {
            onRefresh(mHomeToolsRefreshLayout);
        });
        mIconImageView.setOnClickListener(this);
        mContentView.findViewById(R.id.imgv_setting).setOnClickListener(this);

        mHomeToolsRefreshLayout.setOnRefreshListener(this);

        // 标题栏上边距 = 状态栏高度 + 18dp
        int statusBarHeight = QMUIStatusBarHelper.getStatusbarHeight(getContext());
        // The cast requires the title bar's parent to be a ConstraintLayout. With any other parent
        // type this line throws ClassCastException.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mTitleBarLayout.getLayoutParams();
        layoutParams.topMargin = statusBarHeight + ScreenUtil.dp2px(18);
        mTitleBarLayout.setLayoutParams(layoutParams);

        //初始化功能列表
        initFunctionListView();
        //初始化首页热门工具入口
        initHomeToolEntryView();

        //更新用户信息
        UserManager.getInstance().updateUserInfo();

        //更新Vip图标状态
        updateVipIcon();
    }

    // 更新Vip的图标
    public void updateVipIcon() {
        // Null-checked because this public method can be called before initView has found the
        // icon. It reflects only the VIP state that UserManager holds at the moment of the call.
        if (null != mIconImageView) {
            if (!UserManager.getInstance().isVip()) {
                mIconImageView.setImageResource(R.drawable.ic_vip7);
            } else {
                mIconImageView.setImageResource(R.drawable.ic_vip8);
            }
        }
    }

    @Override
    public void initData() {
        super.initData();
        // The first load runs here rather than in initView, so it starts only once the views and
        // adapters exist.
        doRefresh();
    }

    @Override
    public void onEventReceive(int eventCode, Intent data) {
        super.onEventReceive(eventCode, data);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Routes by view id. The VIP icon opens the VIP page and the settings icon opens the
        // settings screen; any other id does nothing.
        if (R.id.imgv_vip == viewId) {
            StartUtil.gotoVip(getLifecycleActivity());
        } else if (R.id.imgv_setting == viewId) {
            SettingActivity.launchActivity(getLifecycleActivity());
        }
    }

    @Override
    public void onFunctionItemClick(FunctionContent functionContent) {
        if (functionContent == null) {
            return;
        }

        // The numeric type set in updateFunctionList is what decides which function
        // FunctionManager starts.
        FunctionManager.getInstance().executeFunction(getLifecycleActivity(), functionContent.type);
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // The adapter's tool cache pool is cleared before each request. Callers include
        // pull-to-refresh, the empty page's retry button and doRefresh, which passes the refresh
        // layout itself.
        if (mToolCategoryAdapter != null) {
            mToolCategoryAdapter.clearToolCachePool();
        }
        requestToolCategoryList();
    }

    @Override
    public void onHomeToolCategoryClick(HomeToolCategory homeToolCategory, HomeToolContent homeToolContent) {
        // A category header click opens its tool without a preset style, except for the filter. A
        // functionName not matched below does nothing. Unlike the content click, AI background
        // opens its picker here with no login or quota check.
        if (homeToolCategory == null) {
            return;
        }

        if (TextUtils.equals(homeToolCategory.functionName, "AI_MODIFY_IMG")) {
            //AI编辑
            AIPhotoEditingActivity.launchActivity(getLifecycleActivity());
        } else if (TextUtils.equals(homeToolCategory.functionName, "IMG_FILTER")) {
            //AI滤镜
            if (homeToolContent == null) {
                // The filter takes its style from the clicked content, so a null content aborts
                // instead of opening the picker.
                return;
            }
            PhotoAndSamplePickerActivity.launchActivity(getLifecycleActivity(), "TOOL_TYPE_AI_FILTER", String.valueOf(homeToolContent.style));
        } else if (TextUtils.equals(homeToolCategory.functionName, "AI_CHANGE_CLOTHES")) {
            //AI换衣
            PhotoAndSamplePickerActivity.launchActivity(getLifecycleActivity(), "TOOL_TYPE_AI_CHANGE_CLOTHES");
        } else if (TextUtils.equals(homeToolCategory.functionName, "IMG_REMOVE_BG")) {
            //抠图
            PhotoAndSamplePickerActivity.launchActivity(getLifecycleActivity(), "TOOL_TYPE_MATTING");
        } else if (TextUtils.equals(homeToolCategory.functionName, "IMAGE_INPAINT")) {
            //消除笔
            PhotoAndSamplePickerActivity.launchActivity(getLifecycleActivity(), "TOOL_TYPE_ELIMINATE");
        } else if (TextUtils.equals(homeToolCategory.functionName, "AI_PAINT")) {
            //AI绘画
            AIPaintingActivity.launchActivity(getLifecycleActivity());
        } else if (TextUtils.equals(homeToolCategory.functionName, "AI_BG")) {
            //AI换背景
            PhotoAndSamplePickerActivity.launchActivity(getLifecycleActivity(), "TOOL_TYPE_AI_BACKGROUND");
        } else if (TextUtils.equals(homeToolCategory.functionName, "REMOVE_WATERMARK")) {
            //去水印
            PhotoAndSamplePickerActivity.launchActivity(getLifecycleActivity(), "TOOL_TYPE_REMOVE_WATERMARK");
        }
    }

    @Override
    public void onHomeToolContentClick(HomeToolCategory homeToolCategory, HomeToolContent homeToolContent) {
        // A content item click needs both arguments. Most branches forward the item's style, while
        // the eliminate and watermark branches open the picker without one. Names not matched
        // below do nothing.
        if (homeToolCategory == null || homeToolContent == null) {
            return;
        }

        if (TextUtils.equals(homeToolCategory.functionName, "AI_MODIFY_IMG")) {
            //AI编辑
            AIPhotoEditingTemplatePreivewActivity.launchActivity(getLifecycleActivity(), homeToolContent.style);
        } else if (TextUtils.equals(homeToolCategory.functionName, "IMG_FILTER")) {
            //AI滤镜
            PhotoAndSamplePickerActivity.launchActivity(getLifecycleActivity(), "TOOL_TYPE_AI_FILTER", String.valueOf(homeToolContent.style));
        } else if (TextUtils.equals(homeToolCategory.functionName, "AI_CHANGE_CLOTHES")) {
            //AI换衣
            PhotoAndSamplePickerActivity.launchActivity(getLifecycleActivity(), "TOOL_TYPE_AI_CHANGE_CLOTHES", String.valueOf(homeToolContent.style));
        } else if (TextUtils.equals(homeToolCategory.functionName, "IMG_REMOVE_BG")) {
            //抠图
            PhotoAndSamplePickerActivity.launchActivity(getLifecycleActivity(), "TOOL_TYPE_MATTING", String.valueOf(homeToolContent.style));
        } else if (TextUtils.equals(homeToolCategory.functionName, "IMAGE_INPAINT")) {
            //消除笔
            PhotoAndSamplePickerActivity.launchActivity(getLifecycleActivity(), "TOOL_TYPE_ELIMINATE");
        } else if (TextUtils.equals(homeToolCategory.functionName, "REMOVE_WATERMARK")) {
            //去水印
            PhotoAndSamplePickerActivity.launchActivity(getLifecycleActivity(), "TOOL_TYPE_REMOVE_WATERMARK");
        } else if (TextUtils.equals(homeToolCategory.functionName, "AI_PAINT")) {
            //AI绘画
            AIPaintingTemplatePreivewActivity.launchActivity(getLifecycleActivity(), homeToolContent.style);
        } else if (TextUtils.equals(homeToolCategory.functionName, "AI_BG")) {
            //AI换背景
            if (UserManager.getInstance().isUserLogin()) {
                // AI background requires login. A logged-out user is sent to LoginActivity instead
                // of the picker.
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                // remainTimes stays 0 when no user info is cached, so a non-VIP user then always
                // gets the quota dialog.
                int remainTimes = 0;
                if (null != userInfo) {
                    if (UserManager.getInstance().isVip()) {
                        // A VIP's count comes from aiRemainTimes and a non-VIP's from
                        // fileDownload.
                        remainTimes = userInfo.aiRemainTimes;
                    } else {
                        remainTimes = userInfo.fileDownload;
                    }
                }
                // A VIP passes whatever the count is. A non-VIP needs at least one use left: for
                // example, fileDownload 2 opens the picker with the item's style, while 0 shows
                // AIQuotaPromptDialog.
                if (UserManager.getInstance().isVip() || remainTimes > 0) {
                    PhotoAndSamplePickerActivity.launchActivity(getLifecycleActivity(), "TOOL_TYPE_AI_BACKGROUND", String.valueOf(homeToolContent.style));
                } else {
                    AIQuotaPromptDialog.showDialog(getChildFragmentManager());
                }
            } else {
                LoginActivity.launchActivity(getLifecycleActivity());
            }
        }
    }
}
