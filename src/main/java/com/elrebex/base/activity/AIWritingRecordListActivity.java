/*
 * Lists the current user's saved AI writing records from the database, opens one in preview, or
 * deletes several at once. doRefresh loads the records through an AIWritingManager callback, hands
 * them to the adapter, and switches between the list and the empty page. Batch-delete mode,
 * toggled only through setIsBatchDeleting, turns on the adapter's select views. In that mode, item
 * clicks and select-all change mSelectedRecordIDList and the adapter's selected flags together.
 * Confirming in a dialog removes each selected record from the adapter and the database. Back,
 * from the button or the system, first leaves batch mode and only closes the screen on a second
 * press.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.adapter.AIWritingRecordListAdapter;
import com.elrebex.base.manager.AIWritingManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIWritingRecord;
import com.elrebex.base.ui.dialog.BaseTipDialog;
import com.elrebex.base.util.ScreenUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class AIWritingRecordListActivity extends BaseFragmentActivity implements View.OnClickListener,
        OnRefreshListener, AIWritingRecordListAdapter.OnAIWritingRecordClickListener
{
    private RecyclerView mRecordListRecyView;

    private ImageView mBatchDeleteImgView;

    private TextView mSelectAllTxtView;

    private TextView mConfirmDeleteTxtView;

    private LinearLayout mNoRecordLayout;

    private SmartRefreshLayout mRecordRefreshLayout;

    private AIWritingRecordListAdapter mRecordListAdapter;

    /**
     * Ids chosen in batch mode, kept in step with the adapter's selected flags; created lazily and
     * cleared only when batch mode is entered.
     */
    private List<String> mSelectedRecordIDList;

    private boolean mIsBatchDeleting = false;

    public static void launchActivity(Context context)
    {
        Intent intent = new Intent(context, AIWritingRecordListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ai_writing_record_list);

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

        mRecordListRecyView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecordListAdapter = new AIWritingRecordListAdapter();
        mRecordListAdapter.setOnAIWritingRecordClickListener(this);
        mRecordListRecyView.setAdapter(mRecordListAdapter);
        mRecordListRecyView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                // 4 dp above and below each item, giving 8 dp between neighbours.
                outRect.set(0, ScreenUtil.dp2px(4), 0, ScreenUtil.dp2px(4));
            }
        });

        mRecordRefreshLayout.setOnRefreshListener(this);

        showRecordListPage();
    }

    private void removeRecord(String recordId)
    {
        if(null == mRecordListAdapter)
        {
            return;
        }

        // The database row is deleted only for a record the adapter actually held and removed.
        AIWritingRecord record = mRecordListAdapter.removeRecordByID(recordId);
        if(null != record)
        {
            record.deleteFromDB();
        }

        // When the last record is gone, batch mode ends and the empty page is shown.
        if(null == mRecordListAdapter.getRecordList() || mRecordListAdapter.getRecordList().isEmpty())
        {
            mBatchDeleteImgView.setVisibility(View.VISIBLE);
            mSelectAllTxtView.setVisibility(View.GONE);
            setIsBatchDeleting(false);
            showEmptyPage();
        }
    }

    private void setIsBatchDeleting(boolean isBatchDeleting)
    {
        // A call with the current state returns at once, so entering batch mode twice keeps the
        // selection.
        if(mIsBatchDeleting == isBatchDeleting)
        {
            return;
        }

        mIsBatchDeleting = isBatchDeleting;

        if(!mIsBatchDeleting)
        {
            // Leaving batch mode does not clear mSelectedRecordIDList, so the confirm loop may
            // keep iterating it while removeRecord ends batch mode.
            mConfirmDeleteTxtView.setVisibility(View.GONE);
            mRecordListAdapter.setHasSelectView(false);
        }
        else
        {
            mConfirmDeleteTxtView.setVisibility(View.VISIBLE);
            mRecordListAdapter.setHasSelectView(true);
            // Entering clears both the adapter's selection and the id list, so the two start out
            // matching.
            mRecordListAdapter.clearSelectedIDList();
            if(null == mSelectedRecordIDList)
            {
                mSelectedRecordIDList = new ArrayList<>();
            }
            mSelectedRecordIDList.clear();
        }
    }

    private void doRefresh()
    {
        AIWritingManager.getInstance().
                getAIWritingListFromDB(UserManager.getInstance().getUserId(), new Callback.OnComplete1<List<AIWritingRecord>>()
                {
                    @Override
                    public void onComplete(List<AIWritingRecord> aiWritingRecordList)
                    {
                        // Results come through the callback; the adapter receives the list even
                        // when it is null or empty.
                        if(null != aiWritingRecordList && !aiWritingRecordList.isEmpty())
                        {
                            mRecordListRecyView.setVisibility(View.VISIBLE);
                            mNoRecordLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            // showEmptyPage turns off pull-to-refresh, and only showRecordListPage
                            // turns it back on.
                            showEmptyPage();
                        }

                        // 设置Item数据
                        if(null != mRecordListAdapter)
                        {
                            mRecordListAdapter.setRecordList(aiWritingRecordList);
                        }

                        if(null != mRecordRefreshLayout)
                        {
                            // Ends the pull-to-refresh animation once the data is in place.
                            mRecordRefreshLayout.finishRefresh();
                        }
                    }
                });
    }

    private void showEmptyPage()
    {
        if(null != mRecordRefreshLayout)
        {
            mRecordRefreshLayout.setEnableRefresh(false);
            mRecordRefreshLayout.setEnableLoadMore(false);
        }

        if(null != mRecordListRecyView)
        {
            mRecordListRecyView.setVisibility(View.GONE);
        }
        if(null != mNoRecordLayout)
        {
            mNoRecordLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showRecordListPage()
    {
        if(null != mRecordRefreshLayout)
        {
            mRecordRefreshLayout.setEnableRefresh(true);
            // Load-more stays off because doRefresh loads all records in one call.
            mRecordRefreshLayout.setEnableLoadMore(false);
        }

        if(null != mRecordListRecyView)
        {
            mRecordListRecyView.setVisibility(View.VISIBLE);
        }
        if(null != mNoRecordLayout)
        {
            mNoRecordLayout.setVisibility(View.GONE);
        }
        // Shows the list before loading; doRefresh switches to the empty page if nothing comes
        // back.
        doRefresh();
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();
        if(R.id.imgv_back == viewId)
        {
            // Back while in batch mode only restores the header and leaves that mode.
            if(mIsBatchDeleting)
            {
                mBatchDeleteImgView.setVisibility(View.VISIBLE);
                mSelectAllTxtView.setVisibility(View.GONE);
                setIsBatchDeleting(false);
            }
            else
            {
                finish();
            }
        }
        else if(R.id.imgv_batch_delete == viewId)
        {
            onBatchDeleteClick();
        }
        else if(R.id.txt_select_all == viewId)
        {
            onSelectAllRecordClick();
        }
        else if(R.id.txt_confirm_delete == viewId)
        {
            onConfirmDeleteClick();
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout)
    {
        doRefresh();
    }

    private void onBatchDeleteClick()
    {
        // Batch mode starts only when there is at least one record.
        if(null == mRecordListAdapter || null == mRecordListAdapter.getRecordList() || mRecordListAdapter.getRecordList().isEmpty())
        {
            return;
        }
        mBatchDeleteImgView.setVisibility(View.GONE);
        mSelectAllTxtView.setVisibility(View.VISIBLE);
        setIsBatchDeleting(true);
    }

    private void onSelectAllRecordClick()
    {
        if(!mIsBatchDeleting)
        {
            return;
        }

        if(null == mSelectedRecordIDList)
        {
            mSelectedRecordIDList = new ArrayList<>();
        }
        // The selection is rebuilt from scratch, so every record ends up selected; pressing it
        // again does not deselect.
        mSelectedRecordIDList.clear();
        for(AIWritingRecord record : mRecordListAdapter.getRecordList())
        {
            mSelectedRecordIDList.add(record.uuid);
            mRecordListAdapter.setRecordSelected(record.uuid, true);
        }
    }

    private void onConfirmDeleteClick()
    {
        // With nothing selected, no dialog opens.
        if(null == mSelectedRecordIDList || mSelectedRecordIDList.isEmpty())
        {
            return;
        }
        BaseTipDialog baseTipDialog = new BaseTipDialog(this);
        baseTipDialog.setText(R.string.confirm_delete_ai_writing, R.string.cancel, R.string.confirm);
        baseTipDialog.setOnButtonClickListener(new BaseTipDialog.OnButtonClickListener()
        {
            @Override
            public void onRightButtonClick()
            {
                // Each id goes through removeRecord; after the last record is removed, the empty
                // page appears.
                for(String recordId : mSelectedRecordIDList)
                {
                    removeRecord(recordId);
                }
            }

            @Override
            public void onLeftButtonClick()
            {

            }
        });
        baseTipDialog.show();
    }

    @Override
    public void onAIWritingRecordItemClick(AIWritingRecord record)
    {
        // Outside batch mode, a tap opens the stored result in preview; launchActivityForPreview
        // opens nothing if the content is empty.
        if(!mIsBatchDeleting)
        {
            AIWritingGenerateActivity.launchActivityForPreview(this, record.configId, record.keyword, record.resultContent);
        }
        else
        {
            if(null == mSelectedRecordIDList)
            {
                mSelectedRecordIDList = new ArrayList<>();
            }

            // In batch mode, a tap toggles the record in the id list and in the adapter together.
            if(mSelectedRecordIDList.contains(record.uuid))
            {
                mSelectedRecordIDList.remove(record.uuid);
                mRecordListAdapter.setRecordSelected(record.uuid, false);
            }
            else
            {
                mSelectedRecordIDList.add(record.uuid);
                mRecordListAdapter.setRecordSelected(record.uuid, true);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Same rule as the back button: leave batch mode first, and close only when not in it.
        if(mIsBatchDeleting)
        {
            mBatchDeleteImgView.setVisibility(View.VISIBLE);
            mSelectAllTxtView.setVisibility(View.GONE);
            setIsBatchDeleting(false);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected int getStateBarColor()
    {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }
}
