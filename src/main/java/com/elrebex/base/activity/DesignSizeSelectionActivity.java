/*
 * Lets the user pick a canvas size before a new design opens in the editor. A two-column staggered
 * grid lists template dimensions fetched from Api, with a placeholder entry prepended at the top.
 * Choosing a preset or confirming a custom size shows a loading dialog and asks EditManager to
 * start the editor, and this page finishes only when that succeeds. Custom sizes go through
 * EditCustomSizeDialog, which reports back via onGetEditCustomSize; very small sizes raise a
 * prompt that can reopen the dialog. Pull-to-refresh and the empty page's action button both rerun
 * the same request.
 */
package com.elrebex.base.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.adapter.TemplateDimensionListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.model.DesignTemplateDimension;
import com.elrebex.base.ui.EmptyPageView;
import com.elrebex.base.ui.dialog.SimplePromptDialog;
import com.elrebex.base.ui.edit.EditCustomSizeDialog;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.List;

/**
 * 设计尺寸选择页面
 */
public class DesignSizeSelectionActivity extends BaseFragmentActivity
        implements OnRefreshListener, TemplateDimensionListAdapter.OnTemplateDimensionListener, EditCustomSizeDialog.OnEditCustomSizeListener {
    private SmartRefreshLayout mContentsRefreshLayout;
    private RecyclerView mContentListRecyView;

    private TemplateDimensionListAdapter mDimensionListAdapter;

    private EmptyPageView mEmptyPageCustomView;

    @Override
    protected int getStateBarColor() {
        return ConvertUtil.convertColorToInt("#ffffff");
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design_size_selection);

        mContentsRefreshLayout = findViewById(R.id.srlayout_contents_refresh);
        mContentListRecyView = findViewById(R.id.recyv_content_list);
        mEmptyPageCustomView = findViewById(R.id.customv_empty_page);

        // The empty or error page's action button retries through onRefresh, the same path as a
        // pull gesture.
        mEmptyPageCustomView.setOnActionButtonClickListener((View view) -> onRefresh(mContentsRefreshLayout));

        // 初始化StaggeredGridLayoutManager
        mContentListRecyView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // 初始化适配器
        mDimensionListAdapter = new TemplateDimensionListAdapter();
        mDimensionListAdapter.setOnTemplateDimensionListener(this);
        mContentListRecyView.setAdapter(mDimensionListAdapter);
        // 添加item间距
        mContentListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Each item gets 4dp on the left and right and 6dp on the top and bottom, so
                // neighbouring columns end up 8dp apart.
                outRect.set(ScreenUtil.dp2px(4), ScreenUtil.dp2px(6), ScreenUtil.dp2px(4), ScreenUtil.dp2px(6));
            }
        });

        // 列表宽度变化时更新item宽度
        mContentListRecyView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int right_Left = right - left;
                int oldRight_Left = oldRight - oldLeft;
                // Only width changes push a new item width to the adapter, so layout passes that
                // change only height are ignored.
                if (right_Left != oldRight_Left) {
                    // Half the list width minus 16dp. For example, a 1080px list at density 3
                    // gives 540 - 48 = 492px per item.
                    int itemViewWidth = (right - left) / 2 - ScreenUtil.dp2px(16);
                    mDimensionListAdapter.setItemViewWidth(itemViewWidth);
                }
            }
        });

        mContentsRefreshLayout.setOnRefreshListener(this);
        // The first request runs immediately instead of waiting for a pull gesture.
        onRefresh(mContentsRefreshLayout);
    }

    @Override
    public void onCustomDimensionSelect() {
        // The dialog opens preset to 800x800 px, and EditManager converts these to mm, so both
        // units start out consistent; index 0 of the result is the width and index 1 the height.
        int diaplayWidth = 800;
        int displayHeght = 800;
        int[] customSize = EditManager.getInstance().convertEditSizePxToMM(diaplayWidth, displayHeght);
        int modeWidth = customSize[0];
        int modeHeight = customSize[1];
        // The seventh argument is false here and true when the dialog is reopened from the
        // low-resolution prompt.
        EditCustomSizeDialog.showDialog(getSupportFragmentManager(),
                1, diaplayWidth, displayHeght, modeWidth, modeHeight,
                false, this, null);
    }

    @Override
    public void onGetEditCustomSize(int sizeType, int displayWidth, int displayHeight, int modeWidth, int modeHeight) {
        // Any non-positive value aborts silently, and no editor is started.
        if(displayWidth <= 0 || displayHeight <= 0 || modeWidth <= 0 || modeHeight <= 0) {
            return;
        }

        // 分辨率过小提示
        if(displayWidth < 400 && displayHeight < 400) {
            SimplePromptDialog dialog = new SimplePromptDialog(this);
            dialog.setText(R.string.low_resolution_prompt, R.string.confirm, R.string.reset);
            dialog.setOnButtonClickListener(new SimplePromptDialog.OnButtonClickListener() {
                @Override
                public void onLeftButtonClick() {
                    dialog.dismiss();
                    createOrAdjustSizeImpl(sizeType, displayWidth, displayHeight, modeWidth, modeHeight);
                }

                @Override
                public void onRightButtonClick() {
                    dialog.dismiss();
                    EditCustomSizeDialog.showDialog(DesignSizeSelectionActivity.this.getSupportFragmentManager(),
                            sizeType, displayWidth, displayHeight, modeWidth, modeHeight,
                            true, DesignSizeSelectionActivity.this, null);
                }
            });
            dialog.show();
            return;
        }

        createOrAdjustSizeImpl(sizeType, displayWidth, displayHeight, modeWidth, modeHeight);
    }

    private void createOrAdjustSizeImpl(int sizeType, int displayWidth, int displayHeight, int modeWidth, int modeHeight) {
        // The loading dialog stays up until EditManager's callback, which dismisses it whatever
        // the result. The page finishes only on success, so after the failure toast the user can
        // try again.
        ProgressUtils.showLoadingDialog(DesignSizeSelectionActivity.this, getString(R.string.creating), 0);
        // Custom sizes pass 0 as the blend argument, whereas presets pass the server item's blend
        // value.
        EditManager.getInstance().startEditActivity(DesignSizeSelectionActivity.this, 0,
                sizeType, displayWidth, displayHeight, modeWidth, modeHeight,
                0, new Callback.OnComplete1<Boolean>() {
                    @Override
                    public void onComplete(Boolean aBoolean) {
                        ProgressUtils.dismissLoadingDialog();
                        if (aBoolean) {
                            finish();
                        } else {
                            ToastUtil.showShort(R.string.create_failed);
                        }
                    }
                });
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        requestDimensionList();
    }

    @Override
    public void onTemplateDimensionSelect(DesignTemplateDimension dimension) {
        // A null selection is ignored, and no loading dialog appears.
        if (dimension == null) {
            return;
        }

        ProgressUtils.showLoadingDialog(this, "", 0);
        // Preset items supply the pixel size, the mm size and the blend value straight from the
        // server data.
        EditManager.getInstance().startEditActivity(this, 0, dimension.sizeType, dimension.width, dimension.height, dimension.mmWidth, dimension.mmHeight, dimension.blend, new Callback.OnComplete1<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                ProgressUtils.dismissLoadingDialog();
                if (result) {
                    DesignSizeSelectionActivity.this.finish();
                } else {
                    ToastUtil.showShort(R.string.open_failed);
                }
            }
        });
    }

    private void requestDimensionList() {
        // Every call asks for page 1 with 30 items, so a refresh replaces the list rather than
        // appending, and only the first 30 dimensions are ever shown.
        Api.getInstance().getTemplateDimensionList(1, 30, "")
                .subscribe(new ApiListener<BaseListResponse<DesignTemplateDimension>>() {
                    private boolean mIsEmpty;

                    @Override
                    public void onResponse(BaseListResponse<DesignTemplateDimension> baseResponse) {
                        // A null or failed response changes nothing here; visibility is then set
                        // by onCompleted or onError.
                        if (baseResponse != null && baseResponse.isSucceed() && baseResponse.getResultList() != null) {

                            List<DesignTemplateDimension> dataList = baseResponse.getResultList().getList();
                            // An empty result shows the empty page in its non-error state and
                            // hides the list.
                            if (dataList == null || dataList.isEmpty()) {
                                mContentListRecyView.setVisibility(View.GONE);
                                mEmptyPageCustomView.setVisibility(View.VISIBLE);
                                mEmptyPageCustomView.setIsError(false);
                                mIsEmpty = true;
                                return;
                            }

                            if (mDimensionListAdapter != null) {
                                // 插入自定义尺寸的item
                                DesignTemplateDimension designTemplateDimension = new DesignTemplateDimension();
                                // The inserted item has only templateCommonId set, to -2, with its
                                // other fields left at defaults; adding it at index 0 makes it the
                                // first cell, and it changes the returned list in place.
                                designTemplateDimension.templateCommonId = -2;
                                dataList.add(0, designTemplateDimension);

                                // 刷新数据列表
                                mDimensionListAdapter.setDimensionList(dataList);
                            }
                        }
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        // The success path ends the refresh animation, shows the list and hides
                        // the empty page, unless onResponse showed the empty page for an empty result.
                        mContentsRefreshLayout.finishRefresh();
                        if (!mIsEmpty) {
                            mContentListRecyView.setVisibility(View.VISIBLE);
                            mEmptyPageCustomView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Errors end the refresh, hide the list and show the empty page in error
                        // mode, whose action button retries.
                        mContentsRefreshLayout.finishRefresh();
                        mContentListRecyView.setVisibility(View.GONE);
                        mEmptyPageCustomView.setVisibility(View.VISIBLE);
                        mEmptyPageCustomView.setIsError(true);
                    }
                });
    }
}
