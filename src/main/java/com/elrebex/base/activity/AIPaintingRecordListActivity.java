/*
 * Shows the current user's saved AI painting records in a two-column staggered grid loaded from
 * the local database, with pull-to-refresh and a batch delete mode. onCreate wires the views and
 * calls showRecordListPage, which runs doRefresh; the database callback switches between the list
 * and the empty page and hands the records to the adapter. mIsBatchDeleting and
 * mSelectedRecordIDList are the shared state: an item click either opens a preview or toggles its
 * selection, and a confirmed delete removes each selected record from the adapter, the disk and
 * the database. The back key and the back button leave batch mode before they close the screen.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.adapter.AIPaintingRecordListAdapter;
import com.elrebex.base.manager.AIPaintingManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIPaintingRecord;
import com.elrebex.base.ui.dialog.BaseTipDialog;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ScreenUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * AI绘画历史记录列表
 */
public class AIPaintingRecordListActivity extends BaseFragmentActivity implements View.OnClickListener,
        OnRefreshListener, AIPaintingRecordListAdapter.OnAIPaintingRecordClickListener
{
    /**
     * Only one of this icon and mSelectAllTxtView is visible at a time: this icon outside batch
     * mode, select-all inside it.
     */
    private ImageView mBatchDeleteImgView;
    private TextView mSelectAllTxtView;
    private SmartRefreshLayout mRecordRefreshLayout;
    private RecyclerView mRecordListRecyView;
    private LinearLayout mNoRecordLayout;
    private TextView mConfirmDeleteTxtView;

    private AIPaintingRecordListAdapter mRecordListAdapter;
    /**
     * UUIDs picked in batch mode, kept in step with the adapter's selection marks; it is created
     * lazily, so it stays null until first used.
     */
    private List<String> mSelectedRecordIDList;
    /**
     * When true, item clicks toggle selection instead of opening the preview.
     */
    private boolean mIsBatchDeleting = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_painting_record_list);

        mBatchDeleteImgView = findViewById(R.id.imgv_batch_delete);
        mSelectAllTxtView = findViewById(R.id.txt_select_all);
        mRecordRefreshLayout = findViewById(R.id.srlayout_record_refresh);
        mRecordListRecyView = findViewById(R.id.recyv_record_list);
        mNoRecordLayout = findViewById(R.id.llayout_no_record);
        mConfirmDeleteTxtView = findViewById(R.id.txt_confirm_delete);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        mBatchDeleteImgView.setOnClickListener(this);
        mSelectAllTxtView.setOnClickListener(this);
        mConfirmDeleteTxtView.setOnClickListener(this);

        mRecordListRecyView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mRecordListAdapter = new AIPaintingRecordListAdapter();
        // Each column gets half the screen minus 16dp, which matches the 8dp left and right offsets
        // added below; for example, on a 1080 px screen where 8dp is 24 px, the width is 540 - 48
        // = 492 px.
        mRecordListAdapter.setItemViewWidth((int) (ScreenUtil.getScreenWidthPx(this) / 2f - ScreenUtil.dp2px(16)));
        mRecordListAdapter.setOnAIPaintingRecordClickListener(this);
        mRecordListRecyView.setAdapter(mRecordListAdapter);
        mRecordListRecyView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item gets 8dp on all four sides, so two neighbouring items end up 16dp
                // apart.
                outRect.set(ScreenUtil.dp2px(8), ScreenUtil.dp2px(8), ScreenUtil.dp2px(8), ScreenUtil.dp2px(8));
            }
        });

        // Only pull-down refresh is used; both page methods keep load-more disabled.
        mRecordRefreshLayout.setOnRefreshListener(this);

        showRecordListPage();
    }

    private void showEmptyPage() {
        if (mRecordRefreshLayout != null) {
            // Refresh is switched off so the empty page cannot be pulled.
            mRecordRefreshLayout.setEnableRefresh(false);
            mRecordRefreshLayout.setEnableLoadMore(false);
        }

        if (mRecordListRecyView != null) {
            mRecordListRecyView.setVisibility(View.GONE);
        }

        if (mNoRecordLayout != null) {
            mNoRecordLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showRecordListPage() {
        if (mRecordRefreshLayout != null) {
            mRecordRefreshLayout.setEnableRefresh(true);
            mRecordRefreshLayout.setEnableLoadMore(false);
        }

        if (mRecordListRecyView != null) {
            mRecordListRecyView.setVisibility(View.VISIBLE);
        }

        if (mNoRecordLayout != null) {
            mNoRecordLayout.setVisibility(View.GONE);
        }

        // The list becomes visible right away, before the asynchronous database load reports
        // whether any records exist.
        doRefresh();
    }

    private void doRefresh() {
        AIPaintingManager.getInstance().getAIPaintingListFromDB(UserManager.getInstance().getUserId(), new Callback.OnComplete1<List<AIPaintingRecord>>()
        {
            @Override
            public void onComplete(List<AIPaintingRecord> recordList) {
                // A non-empty result shows the list directly without calling showRecordListPage,
                // so no further refresh is started.
                if (recordList != null && !recordList.isEmpty()) {
                    mRecordListRecyView.setVisibility(View.VISIBLE);
                    mNoRecordLayout.setVisibility(View.GONE);
                } else {
                    showEmptyPage();
                }

                if (mRecordListAdapter != null) {
                    // The list is handed over even when it is empty, so the adapter drops any
                    // records it showed before.
                    mRecordListAdapter.setRecordList(recordList);
                }

                if (mRecordRefreshLayout != null) {
                    // This also ends the refresh animation after the first load, which was not
                    // started by a pull.
                    mRecordRefreshLayout.finishRefresh();
                }
            }
        });
    }

    /**
     * 设置是否是批量删除状态
     */
    private void setIsBatchDeleting(boolean isBatchDeleting) {
        // Repeated calls with the same value do nothing, so entering batch mode twice does not
        // clear selections already made.
        if (mIsBatchDeleting == isBatchDeleting) {
            return;
        }

        mIsBatchDeleting = isBatchDeleting;
        if (!isBatchDeleting) {
            mConfirmDeleteTxtView.setVisibility(View.GONE);
            mRecordListAdapter.setHasSelectView(false);
        } else {
            mConfirmDeleteTxtView.setVisibility(View.VISIBLE);
            mRecordListAdapter.setHasSelectView(true);
            // On entering, the adapter's marks and the local ID list are both cleared so they
            // start out matching.
            mRecordListAdapter.clearSelectedIDList();

            if (mSelectedRecordIDList == null) {
                mSelectedRecordIDList = new ArrayList<>();
            }
            mSelectedRecordIDList.clear();
        }
    }

    @Override
    public void onBackPressed() {
        // While in batch mode, back leaves batch mode and restores the icons instead of closing;
        // this matches the back button branch in onClick.
        if (mIsBatchDeleting) {
            mBatchDeleteImgView.setVisibility(View.VISIBLE);
            mSelectAllTxtView.setVisibility(View.GONE);
            setIsBatchDeleting(false);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (R.id.imgv_back == vid) {
            if (mIsBatchDeleting) {
                mBatchDeleteImgView.setVisibility(View.VISIBLE);
                mSelectAllTxtView.setVisibility(View.GONE);
                setIsBatchDeleting(false);
                return;
            }

            finish();
        } else if (R.id.imgv_batch_delete == vid) {
            onBatchDeleteClick();
        } else if (R.id.txt_select_all == vid) {
            onSelectAllRecordClick();
        } else if (R.id.txt_confirm_delete == vid) {
            onConfirmDeleteClick();
        }
    }

    /**
     * 点击进入批量删除状态
     */
    private void onBatchDeleteClick() {
        // Batch mode is never entered when there are no records to select.
        if(mRecordListAdapter == null || mRecordListAdapter.getRecordList() == null || mRecordListAdapter.getRecordList().isEmpty()) {
            return;
        }

        mBatchDeleteImgView.setVisibility(View.GONE);
        mSelectAllTxtView.setVisibility(View.VISIBLE);

        setIsBatchDeleting(true);
    }

    /**
     * 点击了确认删除
     */
    private void onConfirmDeleteClick() {
        // Without a selection, no confirmation dialog is shown.
        if (mSelectedRecordIDList == null || mSelectedRecordIDList.isEmpty()) {
            return;
        }

        BaseTipDialog baseTipDialog = new BaseTipDialog(this);
        baseTipDialog.setText(R.string.confirm_delete_ai_painting, R.string.cancel, R.string.confirm);
        baseTipDialog.setOnButtonClickListener(new BaseTipDialog.OnButtonClickListener()
        {
            @Override
            public void onLeftButtonClick() { }

            @Override
            public void onRightButtonClick() {
                // Records are removed one by one and only after the right (confirm) button; the
                // left button does nothing.
                for (String uuid : mSelectedRecordIDList) {
                    removeRecord(uuid);
                }
                mSelectedRecordIDList.clear();
            }
        });
        baseTipDialog.show();
    }

    /**
     * 移除UUID指定的记录
     */
    private void removeRecord(String recordUUID) {
        if (mRecordListAdapter != null) {
            // The image file and the database row are deleted only when the adapter actually
            // returns a record for this UUID.
            AIPaintingRecord record = mRecordListAdapter.removeRecordByID(recordUUID);
            if (record != null) {
                // 删除记录图片
                FileUtil.deleteDirOrFile(record.imagePath);
                // 删除UUID指定的记录
                record.deleteFromDB();
            }

            // Once the last record is gone, batch mode ends, the icons are reset and the empty
            // page replaces the grid.
            if (mRecordListAdapter.getRecordList() == null || mRecordListAdapter.getRecordList().isEmpty()) {
                mBatchDeleteImgView.setVisibility(View.VISIBLE);
                mSelectAllTxtView.setVisibility(View.GONE);
                setIsBatchDeleting(false);
                showEmptyPage();
            }
        }
    }

    /**
     * 点击了全选
     */
    private void onSelectAllRecordClick() {
        // Select-all only has an effect in batch mode.
        if (!mIsBatchDeleting) {
            return;
        }

        if (mSelectedRecordIDList == null) {
            mSelectedRecordIDList = new ArrayList<>();
        }
        // The list is cleared before refilling, so tapping select-all again does not add duplicate
        // IDs.
        mSelectedRecordIDList.clear();

        for (AIPaintingRecord record : mRecordListAdapter.getRecordList()) {
            mSelectedRecordIDList.add(record.uuid);
            mRecordListAdapter.setRecordSelected(record.uuid, true);
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        doRefresh();
    }

    /**
     * 点击了历史记录item
     */
    @Override
    public void onAIPaintingRecordItemClick(AIPaintingRecord record) {
        if (!mIsBatchDeleting) {
            Bitmap referenceImg = null;
            // The reference image is decoded only when the path is set and the file exists;
            // otherwise null is passed on.
            if (!TextUtils.isEmpty(record.referencePath) && FileUtil.isFileExist(record.referencePath)) {
                referenceImg = BitmapFactory.decodeFile(record.referencePath);
            }
            // The width is cast to float before dividing, so a 512 x 768 record gives 0.667
            // instead of the integer result 0.
            AIPaintingMakeActivity.launchActivityForPreview(this, record.prompt, referenceImg, record.style, (float) record.width / record.height, record.imagePath);
        } else {
            if (mSelectedRecordIDList == null) {
                mSelectedRecordIDList = new ArrayList<>();
            }

            boolean isSelected = false;
            // A second tap on a selected record deselects it; the adapter is then told the new
            // state so its mark matches the list.
            if (mSelectedRecordIDList.contains(record.uuid)) {
                mSelectedRecordIDList.remove(record.uuid);
                isSelected = false;
            } else {
                mSelectedRecordIDList.add(record.uuid);
                isSelected = true;
            }

            mRecordListAdapter.setRecordSelected(record.uuid, isSelected);
        }
    }

    /**
     * Starts the screen with a plain intent that carries no extras.
     */
    public static void launchActivity(Context context) {
        Intent intent = new Intent(context, AIPaintingRecordListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getStateBarColor() {
        // Used together with isHandleStateBar returning true, so the base activity colours the
        // status bar white.
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }
}
