/*
 * Lists the user's AI avatar records page by page, 30 per request, and keeps unfinished records
 * current by polling. loadRecords fetches a page, replaces or appends it depending on the page
 * number the server reports, switches between the list and the empty layout, and advances
 * pageIndex. It then scans for records in WAIT or PROCESSING status and starts or stops a
 * 10-second poll on a Handler created in onCreate. Each poll tick sends the pending ids to
 * getAIAvatarListByIds and passes the returned details to the adapter; polling stops once none are
 * pending. Finished records open AIAvatarPreviewActivity, and remake hands the record to
 * AIAvatarMakeActivity.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.AIAvatarRecordListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.model.AIAvatarDetail;
import com.elrebex.base.ui.dialog.AIAvatarCompleteNoticeDialog;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.UserManager;

import com.elrebex.base.util.ToastUtil;
import com.elrebex.base.util.ScreenUtil;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

/**
 * AI形象记录列表
 */
public class AIAvatarRecordListActivity extends BaseFragmentActivity implements View.OnClickListener, OnRefreshListener, OnLoadMoreListener, AIAvatarRecordListAdapter.OnRecordClickListener
{
    private SmartRefreshLayout refreshLayout;

    private RecyclerView recordList;
    private LinearLayout noRecordLayout;

    private AIAvatarRecordListAdapter recordAdapter;

    /**
     * Next page to request, counted from 1; a full reload sets it back to 1.
     */
    private int pageIndex = 1;

    private Handler handler;

    /**
     * Non-null exactly while a poll chain is scheduled; startPolling checks it so that repeated
     * page loads never schedule a second chain.
     */
    private Runnable pollRunnable;

    public boolean fromNotice = false;

    /**
     * Makes sure the remaining-time dialog is shown at most once for each creation of this
     * activity.
     */
    private boolean noticeShown = false;

    public static void start(Context context, boolean fromNotice)
    {
        Intent intent = new Intent(context, AIAvatarRecordListActivity.class);
        intent.putExtra("EXTRA_DATAS", fromNotice);
        context.startActivity(intent);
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

    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();
        if (R.id.imgv_back == viewId)
        {
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_avatar_record_list);

        refreshLayout = findViewById(R.id.srlayout_record_refresh);
        recordList = findViewById(R.id.recyv_record_list);
        noRecordLayout = findViewById(R.id.llayout_no_record);

        findViewById(R.id.imgv_back).setOnClickListener(this);

        recordList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recordAdapter = new AIAvatarRecordListAdapter();
        recordAdapter.setOnRecordClickListener(this);
        recordList.setAdapter(recordAdapter);
        recordList.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);

                outRect.set(ScreenUtil.dp2px(15), ScreenUtil.dp2px(14), ScreenUtil.dp2px(15), ScreenUtil.dp2px(0));

                int position = parent.getChildAdapterPosition(view);
                // The first item gets a 16dp top instead of 14dp, and the last gets a 16dp bottom.
                // Because of the else, a list with a single item gets the 16dp top but no bottom.
                if (position == 0)
                {
                    outRect.top = ScreenUtil.dp2px(16);
                }
                else
                {
                    int itemCount = parent.getAdapter().getItemCount();
                    if (itemCount - 1 == position)
                    {
                        outRect.bottom = ScreenUtil.dp2px(16);
                    }
                }
            }
        });

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        fromNotice = false;
        if (getIntent() != null)
        {
            fromNotice = getIntent().getBooleanExtra("EXTRA_DATAS", false);
        }
        noticeShown = false;
        handler = new Handler();
        // Without a login, this activity opens LoginActivity and loads nothing itself. Records
        // then load only through onEventReceive or the two callbacks at the end of the
        // class.
        if (!UserManager.getInstance().isUserLogin())
        {
            LoginActivity.launchActivity(this);
        }
        else
        {
            pageIndex = 1;
            loadRecords();
        }
    }

    @Override
    public void onEventReceive(int eventCode, Intent intent)
    {
        super.onEventReceive(eventCode, intent);

        // Event code 0 reloads from the first page, codes 2 and 5 close this screen, and every
        // other code is ignored.
        switch (eventCode)
        {
            case ReceiverAction.ACTION_USER_LOGIN:
                pageIndex = 1;
                loadRecords();
                break;
            case ReceiverAction.ACTION_USER_LOGIN_FAILED:
            case ReceiverAction.ACTION_USER_LOGIN_CANCEL:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when there is no adapter or no records. Otherwise it returns a list, possibly
     * empty, of the WAIT and PROCESSING records in adapter order.
     */
    private List<AIAvatarDetail> getPendingDetails()
    {
        if (recordAdapter == null)
        {
            return null;
        }

        List<AIAvatarDetail> records = recordAdapter.getRecords();
        if (records == null || records.isEmpty())
        {
            return null;
        }

        List<AIAvatarDetail> pendingDetails = new ArrayList<>();
        for (AIAvatarDetail detail : records)
        {
            if (AIAvatarDetail.GENERATE_STATUS_WAIT == detail.status || AIAvatarDetail.GENERATE_STATUS_PROCESSING == detail.status)
            {
                pendingDetails.add(detail);
            }
        }
        return pendingDetails;
    }

    private void loadRecords()
    {
        Api.getInstance().getAIAvatarList(pageIndex, 30).subscribe(new ApiListener<BaseListResponse<AIAvatarDetail>>()
        {
            @Override
            public void onResponse(BaseListResponse<AIAvatarDetail> response)
            {
                if (response != null)
                {
                    if (response.isSucceed() && response.getResultList() != null)
                    {
                        List<AIAvatarDetail> list = response.getResultList().getList();
                        if (list != null)
                        {
                            BaseListResponse.PageInfoBean pageInfo = response.getResultList().getPageInfo();
                            boolean hasData = !list.isEmpty();

                            if (recordAdapter != null)
                            {
                                // Page 1 replaces the adapter contents. Any other page number, or
                                // a missing pageInfo, appends to them.
                                if (pageInfo != null && 1 == pageInfo.getPageNum())
                                {
                                    recordAdapter.setRecords(list);
                                }
                                else
                                {
                                    recordAdapter.addRecords(list);
                                }

                                // Visibility depends on everything the adapter holds, not just
                                // this page, so an empty later page keeps the list visible.
                                boolean showList = recordAdapter.getRecords() != null && !recordAdapter.getRecords().isEmpty();
                                if (recordList != null)
                                {
                                    recordList.setVisibility(showList ? View.VISIBLE : View.GONE);
                                }
                                if (noRecordLayout != null)
                                {
                                    noRecordLayout.setVisibility(showList ? View.GONE : View.VISIBLE);
                                }
                            }

                            // 还有数据
                            if (hasData)
                            {
                                // The next page follows the server's numbering: a response for
                                // pageNum 2 sets pageIndex to 3. An empty page leaves pageIndex
                                // unchanged, so the next load asks for the same page again.
                                if (pageInfo != null)
                                {
                                    pageIndex = pageInfo.getPageNum() + 1;
                                }
                                else
                                {
                                    pageIndex += 1;
                                }
                            }

                            // 检查是否需要定时轮询形象制作状态
                            List<AIAvatarDetail> pendingDetails = getPendingDetails();
                            // Whether to poll is decided again after every page, from all the
                            // records loaded so far.
                            if (pendingDetails == null || pendingDetails.isEmpty())
                            {
                                stopPolling();
                            }
                            else
                            {
                                startPolling();

                                // 第一个待完成形象还剩多少小时结束，就显示多少小时的提示框
                                if (fromNotice && !noticeShown)
                                {
                                    AIAvatarDetail aiAvatarDetail = pendingDetails.get(0);
                                    // Whole hours are truncated and then one is added. For
                                    // example, dueSec 5400 gives 1 + 1 = 2, and an exact 7200
                                    // gives 2 + 1 = 3.
                                    int leftHours = (int) (aiAvatarDetail.dueSec / 3600) + 1;
                                    AIAvatarCompleteNoticeDialog.show(getSupportFragmentManager(), leftHours);
                                    noticeShown = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        ToastUtil.showShort(response.getMsg());
                    }
                }
            }

            @Override
            public void onCompleted()
            {
                super.onCompleted();

                // onCompleted and onError make the same two calls on refreshLayout, so the layout
                // gets them whichever way the request ends.
                if (refreshLayout != null)
                {
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                }
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);

                if (refreshLayout != null)
                {
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                }
            }
        });
    }

    private void startPolling()
    {
        if (pollRunnable == null)
        {
            // The runnable schedules itself again after each tick, so ticks keep coming every 10
            // seconds until stopPolling removes it. The request it starts is asynchronous, so a
            // tick does not wait for the previous response.
            pollRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    refreshPendingDetails();
                    if (handler != null)
                    {
                        // 10秒轮询一次
                        handler.postDelayed(this, 10000);
                    }
                }
            };
            if (handler != null)
            {
                // The first tick comes 10 seconds after polling starts, not immediately.
                handler.postDelayed(pollRunnable, 10000);
            }
        }
    }

    private void refreshPendingDetails()
    {
        if (recordAdapter == null)
        {
            return;
        }

        if (recordAdapter.getRecords() == null || recordAdapter.getRecords().isEmpty())
        {
            return;
        }

        // Builds a comma-separated id list and then drops the trailing comma. For example, ids 12
        // and 15 give "12,15," and then "12,15".
        String aiAvatarIds = "";
        for (AIAvatarDetail detail : recordAdapter.getRecords())
        {
            if (AIAvatarDetail.GENERATE_STATUS_WAIT == detail.status || AIAvatarDetail.GENERATE_STATUS_PROCESSING == detail.status)
            {
                aiAvatarIds += detail.aiPortraitId;
                aiAvatarIds += ",";
            }
        }
        // With no pending record left, polling stops here without sending a request.
        if (TextUtils.isEmpty(aiAvatarIds))
        {
            stopPolling();
            return;
        }
        aiAvatarIds = aiAvatarIds.substring(0, aiAvatarIds.length() - 1);
        Api.getInstance().getAIAvatarListByIds(aiAvatarIds).subscribe(new ApiListener<BaseListResponse<AIAvatarDetail>>()
        {
            @Override
            public void onResponse(BaseListResponse<AIAvatarDetail> response)
            {
                if (response != null)
                {
                    if (response.isSucceed())
                    {
                        for (AIAvatarDetail detail : response.getResultList().getList())
                        {
                            // Each returned detail goes to updateRecord. The next tick scans the
                            // adapter's records again, so a detail whose status changes away from
                            // WAIT or PROCESSING is no longer sent.
                            recordAdapter.updateRecord(detail);
                        }
                    }
                    else
                    {
                        ToastUtil.showShort(response.getMsg());
                    }
                }
            }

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
        });
    }

    private void stopPolling()
    {
        // Removing the callback and clearing the field lets a later startPolling begin a fresh
        // chain.
        if (pollRunnable != null)
        {
            if (handler != null)
            {
                handler.removeCallbacks(pollRunnable);
            }
            pollRunnable = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        stopPolling();
        super.onDestroy();
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout)
    {
        pageIndex = 1;
        loadRecords();
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout)
    {
        loadRecords();
    }

    @Override
    public void onRecordItemClick(AIAvatarDetail detail, int position)
    {
        if (detail == null)
        {
            return;
        }

        // Only succeeded records open the preview. The record's list position is passed along as
        // that screen's initial scroll index.
        if (AIAvatarDetail.GENERATE_STATUS_SUCCEED == detail.status)
        {
            AIAvatarPreviewActivity.start(this, detail, position);
        }
    }

    @Override
    public void onRemakeClick(AIAvatarDetail detail)
    {
        // Three dispatches go out before the make screen opens with this record's aiPortraitId,
        // and then this list closes.
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_FINISH_AI_AVATAR_MAKE_ACTIVITY);
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_FINISH_PHOTO_PICKER_AND_IMPORT_ACTIVITY);
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_FINISH_AI_AVATAR_GENDER_SELECT_ACTIVITY);

        AIAvatarMakeActivity.start(this, detail.aiPortraitId);
        finish();
    }
}
