/*
 * Shows a prompt editor, a remaining-quota label and a two-column staggered list of painting
 * templates. The templates page in from the API 30 at a time: pull-to-refresh resets to page 1 and
 * load-more asks for the next page. Generating checks login and quota first. A logged-out tap
 * stores a result flag in LoginManager and opens login; onEventReceive resumes generation only
 * when the login-success event arrives while that flag is set. Template taps either open a preview
 * or pass the template's prompt, style and rate to the advanced screen.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.AIPaintingTemplateListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.manager.AIPaintingManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIPaintingTemplateContent;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.EmptyPageView;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.ui.dialog.VipInviteDialog;
import com.elrebex.base.util.ScreenUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.List;

/**
 * AI绘画页面
 */
public class AIPaintingActivity extends BaseFragmentActivity implements View.OnClickListener, TextWatcher,
        OnRefreshListener, OnLoadMoreListener, AIPaintingTemplateListAdapter.OnAIPaintingTemplateClickListener {
    private TextView mQuotaTxtView;
    private EditText mPromptEt;
    private LinearLayout mGenerateLayout;

    private SmartRefreshLayout mTemplateRefreshLayout;
    private RecyclerView mTemplateListRecyView;
    private EmptyPageView mEmptyPageView;
    private AIPaintingTemplateListAdapter mTemplateListAdapter;
    /**
     * Next page to request. doRefresh resets it to 1, and it advances only when a response carries
     * a non-empty list.
     */
    private int mReqPageNumber = 1;

    public static void launchActivity(Context context) {
        Intent intent = new Intent(context, AIPaintingActivity.class);
        context.startActivity(intent);
    }

    /**
     * Takes the remaining count from aiRemainTimes for VIP users and from fileDownload for others,
     * and uses 0 when no user info is cached. Only non-VIP users are blocked: with 0 or fewer left
     * they get the quota dialog. VIP users proceed whatever the count is. The make screen is
     * launched with the current prompt text and fixed arguments 1, null, 0, 100 and 1.0F.
     */
    private void checkQuotaAndStartAIPainting() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        int aiRemainTimes = 0;
        if (userInfo != null) {
            if (UserManager.getInstance().isVip()) {
                aiRemainTimes = userInfo.aiRemainTimes;
            } else {
                aiRemainTimes = userInfo.fileDownload;
            }
        }
        // 判断会员或免费次数
        if (!UserManager.getInstance().isVip() && aiRemainTimes <= 0) {
            AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
        } else {
            String prompt = mPromptEt.getText().toString();
            AIPaintingMakeActivity.launchActivityForMake(this, 1, prompt,
                    null, 0, 100, 1.0F);
        }
    }

    /**
     * Only the quota label changes here. It is shown with the count for logged-in non-VIP users
     * and hidden for VIP users and logged-out users. The remaining count is chosen the same way as
     * in checkQuotaAndStartAIPainting.
     */
    private void updateGenerateButtonText() {
        if (UserManager.getInstance().isUserLogin()) {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            int aiRemainTimes = 0;
            if (userInfo != null) {
                if (UserManager.getInstance().isVip()) {
                    aiRemainTimes = userInfo.aiRemainTimes;
                } else {
                    aiRemainTimes = userInfo.fileDownload;
                }
            }
            if (!UserManager.getInstance().isVip()) {
                mQuotaTxtView.setVisibility(View.VISIBLE);
                mQuotaTxtView.setText(String.format(getString((R.string.remaining_num_format)), aiRemainTimes));
            } else {
                mQuotaTxtView.setVisibility(View.GONE);
            }
        } else {
            mQuotaTxtView.setVisibility(View.GONE);
        }
    }

    private void requestTemplateList() {
        // Requests page mReqPageNumber with a page size of 30. The request is asynchronous, so the
        // page counter is only updated inside onResponse.
        Api.getInstance().getAIPaintingTemplateList(mReqPageNumber, 30).subscribe(new ApiListener<BaseListResponse<AIPaintingTemplateContent>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
                // Both finish calls run because this listener does not know whether a refresh or a
                // load-more started the request. Without them the spinner would keep running.
                if (mTemplateRefreshLayout != null) {
                    mTemplateRefreshLayout.finishRefresh();
                    mTemplateRefreshLayout.finishLoadMore();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // The error path stops the spinners too. The list and page counter stay as they
                // were, so the next load-more retries the same page.
                if (mTemplateRefreshLayout != null) {
                    mTemplateRefreshLayout.finishRefresh();
                    mTemplateRefreshLayout.finishLoadMore();
                }
            }

            @Override
            public void onResponse(BaseListResponse<AIPaintingTemplateContent> response) {
                // Failed or malformed responses are dropped without touching the list, the empty
                // view or the page counter.
                if (response == null || !response.isSucceed() || response.getResultList() == null) {
                    return;
                }
                List<AIPaintingTemplateContent> templateList = response.getResultList().getList();
                if (templateList == null) {
                    return;
                }
                // An empty page counts as "no more". The counter then stays put, so a later
                // load-more asks for the same page again.
                boolean hasMore = !templateList.isEmpty();
                if (mTemplateListAdapter != null) {
                    BaseListResponse.PageInfoBean pageInfo = response.getResultList().getPageInfo();
                    // 判断是否是第一页
                    if (pageInfo != null && pageInfo.getPageNum() == 1) {
                        // Only a server page number of 1 replaces the list. Any other number, or a
                        // missing pageInfo, appends to it. For example, a refresh returning
                        // pageNum 1 replaces the list, and the next load-more returning pageNum 2
                        // appends.
                        mTemplateListAdapter.setTemplateList(templateList);
                    } else {
                        mTemplateListAdapter.addTemplateList(templateList);
                    }
                    // Visibility follows everything the adapter holds, not just this page. An
                    // empty later page keeps the templates already loaded on screen, and the
                    // empty-page text appears only when nothing is held.
                    boolean isShowContent = mTemplateListAdapter.getTemplateList() != null && !mTemplateListAdapter.getTemplateList().isEmpty();
                    if (mTemplateListRecyView != null) {
                        mTemplateListRecyView.setVisibility(isShowContent ? View.VISIBLE : View.GONE);
                    }
                    if (mEmptyPageView != null) {
                        mEmptyPageView.setVisibility(isShowContent ? View.GONE : View.VISIBLE);
                        if (!isShowContent) {
                            mEmptyPageView.setIsError(false);
                            mEmptyPageView.setContent(getResources().getString(R.string.nothing));
                        }
                    }
                }
                if (hasMore) {
                    mReqPageNumber++;
                }
            }
        });
    }

    private void doRefresh() {
        // The counter is reset before the request so the reply is page 1 and replaces the list
        // instead of appending to it.
        mReqPageNumber = 1;
        requestTemplateList();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (R.id.imgv_back == viewId) {
            finish();
        } else if (R.id.imgv_records == viewId) {
            AIPaintingRecordListActivity.launchActivity(this);
        } else if (R.id.txt_painting_random_prompt == viewId) {
            // The prompt is replaced only when a non-empty random prompt comes back. Otherwise the
            // user's text is kept.
            String randomPrompt = AIPaintingManager.getInstance().getRandomPrompt(this);
            if (!TextUtils.isEmpty(randomPrompt)) {
                mPromptEt.setText(randomPrompt);
            }
        } else if (R.id.txt_painting_clear_prompt == viewId) {
            mPromptEt.setText("");
        } else if (R.id.txt_advanced_painting == viewId) {
            // Opens the advanced screen with the current prompt and fixed values 100 and 1.
            AIPaintingAdvancedActivity.launchActivity(this, mPromptEt.getText().toString(),
                    100, 1);
        } else if (R.id.llayout_generate_painting == viewId) {
            if (UserManager.getInstance().isUserLogin()) {
                checkQuotaAndStartAIPainting();
            } else {
                // The flag lets onEventReceive tell this login apart from logins started elsewhere
                // and carry on with generation after success.
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_EXECUTE_AI_PAINTING_DIRECT);
                LoginActivity.launchActivity(this);
            }
        }
    }

    @Override
    public void onPreviewAIPaintingTemplateClick(AIPaintingTemplateContent content) {
        if (content == null) {
            return;
        }
        AIPaintingTemplatePreivewActivity.launchActivity(this, content);
    }

    @Override
    public void onUseAIPaintingTemplateClick(AIPaintingTemplateContent content) {
        if (content == null) {
            return;
        }
        int style;
        // A null or empty style becomes 0; any other value is parsed as a decimal int.
        if (TextUtils.isEmpty(content.style)) {
            style = 0;
        } else {
            style = Integer.parseInt(content.style);
        }
        AIPaintingAdvancedActivity.launchActivity(this, content.prompt, style, content.rate);
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_painting);
        mQuotaTxtView = findViewById(R.id.txt_painting_quota);
        mPromptEt = findViewById(R.id.et_painting_prompt);
        mGenerateLayout = findViewById(R.id.llayout_generate_painting);
        mTemplateRefreshLayout = findViewById(R.id.srlayout_template_refresh);
        mTemplateListRecyView = findViewById(R.id.recyv_template_list);
        mEmptyPageView = findViewById(R.id.customv_empty_page);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.imgv_records).setOnClickListener(this);
        findViewById(R.id.txt_painting_random_prompt).setOnClickListener(this);
        findViewById(R.id.txt_painting_clear_prompt).setOnClickListener(this);
        findViewById(R.id.txt_advanced_painting).setOnClickListener(this);
        mGenerateLayout.setOnClickListener(this);

        mPromptEt.addTextChangedListener(this);
        mTemplateListRecyView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mTemplateListAdapter = new AIPaintingTemplateListAdapter();
        // Each item is half the screen width minus 12dp, matching the 6dp offset the decoration
        // adds on each side (6 + 6). For example, on a 1080px-wide screen where 12dp is 36px, each
        // item is 540 - 36 = 504px.
        mTemplateListAdapter.setItemViewWidth(ScreenUtil.getScreenWidthPx(this) / 2 - ScreenUtil.dp2px(12));
        mTemplateListAdapter.setOnAIPaintingTemplateClickListener(this);
        mTemplateListRecyView.setAdapter(mTemplateListAdapter);
        mTemplateListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(6), ScreenUtil.dp2px(6), ScreenUtil.dp2px(6), ScreenUtil.dp2px(6));
            }
        });
        mTemplateRefreshLayout.setOnLoadMoreListener(this);
        mTemplateRefreshLayout.setOnRefreshListener(this);

        // The button starts disabled because the prompt starts empty; onTextChanged enables it
        // once text is entered.
        mGenerateLayout.setEnabled(false);

        // Loads the first template page as soon as the views are wired.
        doRefresh();
    }

    @Override
    public void onEventReceive(int eventId, Intent intent) {
        super.onEventReceive(eventId, intent);

        // Success, cancel and failure all clear the AI-painting flag, so a later unrelated login
        // does not start generation. Only success actually generates. Flags set by other screens
        // are left alone.
        if (ReceiverAction.ACTION_USER_LOGIN == eventId || ReceiverAction.ACTION_USER_LOGIN_CANCEL == eventId || ReceiverAction.ACTION_USER_LOGIN_FAILED == eventId) {
            int resultFlag = LoginManager.getInstance().getLoginResultFlag();

            if (LoginManager.RESULT_FLAG_EXECUTE_AI_PAINTING_DIRECT == resultFlag) {
                if (ReceiverAction.ACTION_USER_LOGIN == eventId) {
                    checkQuotaAndStartAIPainting();
                }
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
            }
        } else if (ReceiverAction.ACTION_USER_INFO_CHANGED == eventId) {
            updateGenerateButtonText();
        } else if (ReceiverAction.ACTION_SHOW_VIP_INVITE_WINDOW == eventId) {
            // The VIP invite appears only while this screen is visible and only when the app is
            // not the overseas version.
            if (mIsActivityVisible && !BaseApplication.getDefaultApplication().isOverseasVersion()) {
                VipInviteDialog.showDialog(getSupportFragmentManager());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // TextUtils.isEmpty checks length only, so a prompt of just spaces still enables the
        // button.
        mGenerateLayout.setEnabled(!TextUtils.isEmpty(s.toString()));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // User info is refreshed on every resume for logged-in users. When the user-info-changed
        // event arrives, onEventReceive redraws the quota label.
        if (UserManager.getInstance().isUserLogin()) {
            UserManager.getInstance().updateUserInfo();
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        doRefresh();
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // Unlike onRefresh, this keeps the current page counter and so requests the next unseen
        // page.
        requestTemplateList();
    }
}
