/*
 * Shows the user's saved design works in a two-column pull-to-refresh grid, loaded from the
 * database through EditManager, with an empty page when there are none. Taps open a work in the
 * editor, and the item's operate button opens an option window for saving to the album, viewing
 * details, copying or deleting. Each database call reports back through a callback that updates
 * the adapter and swaps the grid for the empty page as needed. A caller can set a work ID before
 * the next refresh so that the refresh opens the save-and-share dialog for that work and saves it
 * to the album.
 */
package com.elrebex.base.fragment;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.activity.DesignDetailActivity;
import com.elrebex.base.activity.SettingActivity;
import com.elrebex.base.adapter.WorksListAdapter;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.manager.VipPromotionManager;
import com.elrebex.base.model.DesignSaveResult;
import com.elrebex.base.model.DesignWorksContent;
import com.elrebex.base.model.EditContent;
import com.elrebex.base.ui.EmptyPageView;
import com.elrebex.base.ui.dialog.BaseDialog;
import com.elrebex.base.ui.dialog.DesignSaveAndShareDialog;
import com.elrebex.base.ui.dialog.RateDialog;
import com.elrebex.base.ui.dialog.SimplePromptDialog;
import com.elrebex.base.ui.popupWindow.OptionWindow;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.QMUI.QMUIStatusBarHelper;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;
import com.elrebex.base.util.ToastUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.List;

public class WorksFragment extends BaseFragment implements View.OnClickListener, OnRefreshListener, WorksListAdapter.OnWorksContentListener {

    private View mPlaceholderView;
    private ConstraintLayout mVipPanelLayout;

    private SmartRefreshLayout mWorksListRefreshLayout;
    private RecyclerView mWorksListRecyView;
    private EmptyPageView mEmptyPageView;

    private WorksListAdapter mWorksListAdapter;
    private OptionWindow mMoreOperateWindow;

    /**
     * ID of a work waiting for the save-and-share dialog; 0 means nothing is pending. It is
     * consumed by the first refresh whose list holds a matching ID and stays set until then.
     */
    private long mNeedSaveAndShareWorksID = 0;
    /**
     * Shows a loading dialog, copies the work in the database, then puts the copy at adapter
     * position 0 and scrolls there so the new item is visible at the top of the grid.
     */
    private void copyWorksImpl(DesignWorksContent content) {
        ProgressUtils.showLoadingDialog(getLifecycleActivity(), getString(R.string.copying), 0);
        EditManager.getInstance().copyWorksContentToDB(0, content, copiedContent -> {
            ProgressUtils.dismissLoadingDialog();
            if(mWorksListAdapter != null){
                // 更新设计
                mWorksListAdapter.insertContent(0, copiedContent);
                if(mWorksListRecyView != null){
                    mWorksListRecyView.scrollToPosition(0);
                }
            }
        });
    }

    /**
     * Asks for confirmation first; the database delete runs only on the right (confirm) button,
     * and the left button just closes the prompt.
     */
    private void deleteWorksImpl(final DesignWorksContent worksContent) {
        final SimplePromptDialog promptDialog = new SimplePromptDialog(getLifecycleActivity());
        promptDialog.setText(R.string.confirm_delete_design, R.string.cancel, R.string.confirm);
        promptDialog.setOnButtonClickListener(new SimplePromptDialog.OnButtonClickListener() {
            @Override
            public void onLeftButtonClick() {
                promptDialog.dismiss();
            }

            @Override
            public void onRightButtonClick() {
                // The prompt is dismissed right after the delete is started, without waiting for
                // the callback; the loading dialog covers the wait instead.
                ProgressUtils.showLoadingDialog(getLifecycleActivity(), getString(R.string.deleting), 0);
                EditManager.getInstance().deleteWorksContentFromDB(0, worksContent.getID(), new Callback.OnComplete0() {
                    @Override
                    public void onComplete() {
                        ProgressUtils.dismissLoadingDialog();
                        if (mWorksListAdapter != null) {
                            // The row is removed by the work's ID rather than by position, so the
                            // correct item goes even if the list changed while the delete was
                            // running.
                            mWorksListAdapter.removeContentByConcreteID(worksContent.getID());
                            // A null or empty list after removal means the last work was deleted,
                            // so the grid is replaced by the empty page in its non-error state.
                            if (mWorksListAdapter.getWorksContentList() == null || mWorksListAdapter.getWorksContentList().isEmpty()) {
                                mWorksListRefreshLayout.setVisibility(View.GONE);
                                mEmptyPageView.setVisibility(View.VISIBLE);
                                mEmptyPageView.setIsError(false);
                            }
                        }
                    }
                });
                promptDialog.dismiss();
            }
        });
        promptDialog.show();
    }

    /**
     * Reloads the whole works list from the database and shows either the grid or the empty page.
     * Pull-to-refresh, initData and any outside caller all share this path. Each view is
     * null-checked, so a callback arriving before initView has bound the views skips them.
     */
    public void doRefresh() {
        EditManager.getInstance().getWorksContentListFromDB(0, new Callback.OnComplete1<List<DesignWorksContent>>() {
            @Override
            public void onComplete(List<DesignWorksContent> worksContentList) {
                if (worksContentList != null && !worksContentList.isEmpty()) {
                    if (mWorksListRefreshLayout != null) {
                        mWorksListRefreshLayout.setVisibility(View.VISIBLE);
                    }
                    if (mEmptyPageView != null) {
                        mEmptyPageView.setVisibility(View.GONE);
                    }
                    // 设置作品列表
                    if (mWorksListAdapter != null) {
                        // The adapter gets the complete new list, which replaces what it held
                        // before; paging is off, so this is the only way items load.
                        mWorksListAdapter.setContentList(worksContentList);
                    }

                    // 如果需要立即保存，则找到该设计，保存到相册
                    for (DesignWorksContent worksContent : worksContentList) {
                        // The pending ID is checked inside the loop, so with no pending work the
                        // loop does nothing on every item.
                        if (mNeedSaveAndShareWorksID != 0) {
                            if (worksContent.getID() == mNeedSaveAndShareWorksID) {
                                DesignSaveAndShareDialog.showDialog(getChildFragmentManager(), worksContent, new BaseDialog.OnDismissDialogListener() {
                                    @Override
                                    public void onDismissDialog(BaseDialog dialog) {
                                        // The discount dialog takes priority; returning here keeps
                                        // the rate dialog from appearing in the same dismissal.
                                        if(VipPromotionManager.getInstance().canShowDiscountDialog()){
                                            VipPromotionManager.getInstance().checkAndShowDiscountDialog(getLifecycleActivity());
                                            return;
                                        }

                                        // 显示应用评分
                                        if (PreferenceUtil.getBoolean("PREF_NEED_SHOW_RATE_DIALOG", true)) {
                                            // -1 is the default when the rate dialog has never
                                            // been shown, which makes the condition below pass at
                                            // once.
                                            long lastShowTimestamp = PreferenceUtil.getLong("PREF_RATE_DIALOG_LAST_SHOW_TIMESTAMP", -1);
                                            // 一周提醒一次
                                            if (-1 == lastShowTimestamp || System.currentTimeMillis() - lastShowTimestamp > 1000 * 60 * 60 * 24 * 7) {
                                                RateDialog.showDialog(getChildFragmentManager());
                                                PreferenceUtil.putLong("PREF_RATE_DIALOG_LAST_SHOW_TIMESTAMP", System.currentTimeMillis());
                                            }
                                        }
                                    }
                                });
                                //保存到相册
                                EditUtils.saveDesignContentToAlbum(getLifecycleActivity(), worksContent, false);
                                // Clearing the ID before the break makes the dialog and album save
                                // happen once, not on every later refresh.
                                mNeedSaveAndShareWorksID = 0;
                                break;
                            }
                        }
                    }
                } else {
                    // A null or empty result shows the empty page with its error state cleared.
                    if (mWorksListRefreshLayout != null) {
                        mWorksListRefreshLayout.setVisibility(View.GONE);
                    }
                    if (mEmptyPageView != null) {
                        mEmptyPageView.setVisibility(View.VISIBLE);
                        mEmptyPageView.setIsError(false);
                    }
                }

                // finishRefresh runs in both branches, so the pull-to-refresh indicator always
                // stops once the load returns.
                if (mWorksListRefreshLayout != null) {
                    //刷新完成消失
                    mWorksListRefreshLayout.finishRefresh();
                }
            }
        });
    }

    @Override
    public void initData() {
        super.initData();
        // The first load happens here; later loads come from pull-to-refresh or outside calls to
        // doRefresh.
        doRefresh();
    }

    @Override
    public void initView() {
        super.initView();
        mPlaceholderView = mContentView.findViewById(R.id.view_placeholder);
        mVipPanelLayout = mContentView.findViewById(R.id.clayout_vip_panel);
        mWorksListRefreshLayout = mContentView.findViewById(R.id.srlayout_works_refresh);
        mWorksListRecyView = mContentView.findViewById(R.id.recyv_works_list);
        mEmptyPageView = mContentView.findViewById(R.id.customv_empty_page);

        mVipPanelLayout.setOnClickListener(this);
        View settingButton = mContentView.findViewById(R.id.imgv_setting);
        settingButton.setOnClickListener(this);

        mWorksListRefreshLayout.setOnRefreshListener(this);

        // The placeholder view is sized to the status bar height, so the content below it starts
        // under the status bar.
        int statusbarHeight = QMUIStatusBarHelper.getStatusbarHeight(getContext());
        ViewGroup.LayoutParams layoutParams = mPlaceholderView.getLayoutParams();
        layoutParams.height = statusbarHeight;
        mPlaceholderView.setLayoutParams(layoutParams);

        //设置列表
        mWorksListAdapter = new WorksListAdapter();
        // Item width is (raw screen width − 48dp) / 2. For example, a 1080px screen at density 3
        // gives 48dp = 144px, so (1080 − 144) / 2 = 468px per column.
        mWorksListAdapter.setItemViewWidth((ScreenUtil.getRawScreenWidth(getLifecycleActivity()) - ScreenUtil.dp2px(48)) / 2);
        mWorksListAdapter.setOnWorksContentListener(this);
        mWorksListRecyView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mWorksListRecyView.setAdapter(mWorksListAdapter);
        // Every item gets an 8dp margin on all four sides, whatever its position in the grid.
        mWorksListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(8), ScreenUtil.dp2px(8), ScreenUtil.dp2px(8), ScreenUtil.dp2px(8));
            }
        });
        // Load-more is off because doRefresh reads the full list at once; only pull-down refresh
        // is active.
        mWorksListRefreshLayout.setEnableLoadMore(false);
    }

    @Override
    public int layoutResID() {
        return R.layout.fragment_works;
    }

    @Override
    public void onClick(View v) {
        // Only the setting button and the VIP panel register this listener in initView, so these
        // are the only two IDs handled.
        int i = v.getId();
        if (R.id.imgv_setting == i) {
            SettingActivity.launchActivity(getLifecycleActivity());
        } else if (R.id.clayout_vip_panel == i) {
            StartUtil.gotoVip(getLifecycleActivity());
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // 刷新设计列表
        doRefresh();
    }


    /**
     * Builds an EditContent from the work's files under Const.DESIGN_DATA_WORKS_PATH; if that
     * gives null, the method returns before any loading dialog is shown.
     */
    public void onUploadClick(DesignWorksContent content) {
        //上传内容
        EditContent editContent = EditContent.fromWorksContent(0, content, Const.DESIGN_DATA_WORKS_PATH);
        if (editContent == null) {
            return;
        }

        ProgressUtils.showLoadingDialog(getContext(), getString(R.string.uploading), 0, true, false, -1, null);
        EditManager.getInstance().uploadAndSaveEditContent(editContent, new Callback.OnComplete3<Integer, String, DesignSaveResult>() {
            @Override
            public void onComplete(Integer errno, String msg, DesignSaveResult saveResult) {
                ProgressUtils.dismissLoadingDialog();
                // errno 0 shows the success toast, 40101 shows the cloud-storage-full toast, -300
                // shows no toast, and any other code shows the generic upload failure toast.
                if (errno == 0) {
                    ToastUtil.showShort("上传成功");
                } else if (40101 == errno) {
                    ToastUtil.showShort("云存储空间已满");
                } else if (-300 != errno) {
                    ToastUtil.showShort("上传失败");
                }
            }
        });
    }

    @Override
    public void onWorksContentClick(DesignWorksContent content, int position) {
        if (content == null) {
            return;
        }

        ProgressUtils.showLoadingDialog(getLifecycleActivity(), "", 0);
        EditManager.getInstance().startEditActivity(getLifecycleActivity(), 0, content, result -> {
            ProgressUtils.dismissLoadingDialog();
            if(!result){
                ToastUtil.showShort(R.string.open_failed);
            }
        });
    }

    @Override
    public void onWorksOperateClick(DesignWorksContent content, int position, int operateType) {
        final DesignWorksContent designWorksContent = content;
        if (content == null) {
            return;
        }
        if (operateType == 0) {
            OptionWindow.Builder builder = new OptionWindow.Builder(getLifecycleActivity());
            //增加保存到相册的操作
            builder.addItems(getString(R.string.save_to_album));
            builder.addItems(getString(R.string.works_detail));
            builder.addItems(getString(R.string.copy));
            builder.addItems(getString(R.string.delete));
            builder.setOptionSelectListener(new OptionWindow.OptionSelectListener() {
                @Override
                public void onItemClick(OptionWindow window, String title, int value, Object param) {
                    if (-1 == value) {
                        // 上传
                        onUploadClick(designWorksContent);
                        if (mMoreOperateWindow != null && mMoreOperateWindow.isShowing()) {
                            mMoreOperateWindow.dismiss();
                        }
                    } else if (value == 0) {
                        // 保存到相册
                        EditUtils.saveDesignContentToAlbum(getLifecycleActivity(), designWorksContent, true);
                    } else if (1 == value) {
                        // 查看作品详情
                        DesignDetailActivity.launchActivity(getLifecycleActivity(), designWorksContent);
                    } else if (2 == value) {
                        // 复制作品
                        copyWorksImpl(designWorksContent);
                        if (mMoreOperateWindow != null && mMoreOperateWindow.isShowing()) {
                            mMoreOperateWindow.dismiss();
                        }
                    } else if (3 == value) {
                        // 删除作品
                        deleteWorksImpl(designWorksContent);
                        if (mMoreOperateWindow != null && mMoreOperateWindow.isShowing()) {
                            mMoreOperateWindow.dismiss();
                        }
                    }
                }

                @Override
                public void onCancleItemClick() {

                }

                @Override
                public void onDismissWindow() {

                }
            });
            // The built window is kept in a field so the copy and delete branches can dismiss it
            // after starting their action.
            mMoreOperateWindow = builder.build();
            mMoreOperateWindow.show(mContentView);
        }
    }

    /**
     * Only stores the ID; the save-and-share flow runs on the next doRefresh whose loaded list
     * contains it.
     */
    public void setNeedSaveAndShareWorksID(long needSaveAndShareWorksID) {
        mNeedSaveAndShareWorksID = needSaveAndShareWorksID;
    }

    /**
     * Shows the VIP panel for non-VIP users and hides it for VIP users; before initView binds the
     * panel the call does nothing.
     */
    public void updateVipPanel() {
        if(mVipPanelLayout != null) {
            if (!UserManager.getInstance().isVip()) {//需要显示Vip专区
                mVipPanelLayout.setVisibility(View.VISIBLE);
            } else {
                mVipPanelLayout.setVisibility(View.GONE);
            }
        }
    }
}
