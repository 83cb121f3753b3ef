/*
 * Screen where the user picks one reference photo, writes or picks a prompt, and starts an AI
 * edit, with a two-column grid of server templates below that can be pulled to refresh. The picked
 * bitmap and the prompt text are the shared state: every change to either re-runs
 * updateGenerateButtonEnabled, and both are handed on to the generate or advanced screens.
 * Generating needs a login and, for non-VIP users, a positive quota. When the user is not logged
 * in, a flag in LoginManager lets the login events received later resume the generate request.
 */
package com.elrebex.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.AIPhotoEditingTemplateListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIPhotoEditingReferenceImageContent;
import com.elrebex.base.model.AIPhotoEditingTemplateContent;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.EmptyPageView;
import com.elrebex.base.ui.dialog.AIPhotoEditingSamplePromptDialog;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.util.ScreenUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class AIPhotoEditingActivity extends BaseFragmentActivity implements View.OnClickListener, TextWatcher, OnRefreshListener, AIPhotoEditingTemplateListAdapter.OnAIPhotoEditingTemplateClickListener {
    private SmartRefreshLayout mTemplateRefreshLayout;
    private RecyclerView mTemplateListRecyView;
    private AIPhotoEditingTemplateListAdapter mTemplateListAdapter;
    private EmptyPageView mEmptyPageView;
    private TextView mQuotaTxtView;
    private LinearLayout mReferenceUploadLayout;
    private ImageView mReferenceUploadImgView;
    private ImageView mReferencePreviewImgView;

    /**
     * Null until a photo comes back from the picker, and never cleared afterwards; a null value
     * keeps the generate button disabled and leaves the advanced screen's reference list empty.
     */
    private Bitmap mReferenceBitmap;
    /**
     * Reset to false on each pick and passed unchanged to the generate screen.
     */
    private boolean mReferenceBitmapHasAlpha;
    private EditText mPromptEt;
    private LinearLayout mGenerateLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_photo_editing);

        mQuotaTxtView = findViewById(R.id.txt_quota);
        mReferenceUploadLayout = findViewById(R.id.llayout_reference_upload);
        mReferenceUploadImgView = findViewById(R.id.imgv_reference_upload);
        mReferencePreviewImgView = findViewById(R.id.imgv_reference_preview);
        mPromptEt = findViewById(R.id.et_prompt);
        mGenerateLayout = findViewById(R.id.llayout_generate);
        mTemplateRefreshLayout = findViewById(R.id.srlayout_template_refresh);
        mTemplateListRecyView = findViewById(R.id.recyv_template_list);
        mEmptyPageView = findViewById(R.id.customv_empty_page);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.txt_prompt_words).setOnClickListener(this);
        findViewById(R.id.txt_clear_prompt).setOnClickListener(this);
        findViewById(R.id.txt_advanced).setOnClickListener(this);
        mReferenceUploadLayout.setOnClickListener(this);
        mReferenceUploadImgView.setOnClickListener(this);
        mGenerateLayout.setOnClickListener(this);

        mPromptEt.addTextChangedListener(this);

        mTemplateRefreshLayout.setOnRefreshListener(this);
        mTemplateRefreshLayout.setEnableLoadMore(false);

        mTemplateListRecyView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mTemplateListAdapter = new AIPhotoEditingTemplateListAdapter();
        // Half the screen width minus dp2px(12), which matches the dp2px(6) inset the decoration
        // below adds on both sides of each item; for example, a 1080 px screen with dp2px(12) = 36
        // gives 540 - 36 = 504 px per item.
        mTemplateListAdapter.setItemViewWidth((ScreenUtil.getScreenWidthPx(this) / 2) - ScreenUtil.dp2px(12));
        mTemplateListAdapter.setOnAIPhotoEditingTemplateClickListener(this);
        mTemplateListRecyView.setAdapter(mTemplateListAdapter);
        mTemplateListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // The same inset is used on all four sides, so neighbouring items end up dp2px(12)
                // apart while the outer edges get only dp2px(6).
                outRect.set(ScreenUtil.dp2px(6), ScreenUtil.dp2px(6), ScreenUtil.dp2px(6), ScreenUtil.dp2px(6));
            }
        });

        // 默认不可用，有参考图和提示词后才可以使用
        mGenerateLayout.setEnabled(false);

        // 请求模版数据
        requestTemplateList();
    }

    /**
     * Dispatches on the clicked view's id. The upload layout and the upload icon share one action,
     * so the icon is shown again after a pick and lets the user replace the photo.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.imgv_back == id) {
            finish();
        } else if (R.id.llayout_reference_upload == id || R.id.imgv_reference_upload == id) {
            // The result returns to onActivityResult under this same request code; any other code
            // is ignored there.
            PhotoPickerActivity.launchActivityForResult(this, Const.REQUEST_CODE_GET_AI_PHOTO_EDITING_REFERENCE_IMAGE, 0, "");
        } else if (R.id.txt_prompt_words == id) {
            AIPhotoEditingSamplePromptDialog.showDialog(getSupportFragmentManager(), new AIPhotoEditingSamplePromptDialog.OnAIPhotoEditingSamplePromptListener() {
                @Override
                public void onAIPhotoEditingSamplePromptClick(String sampleImageUrl, String prompt) {
                    // A sample with an empty prompt leaves the current text alone. A non-empty one
                    // replaces the text, and the text watcher then re-checks the button state.
                    if (TextUtils.isEmpty(prompt)) {
                        return;
                    }
                    mPromptEt.setText(prompt);
                }
            });
        } else if (R.id.txt_clear_prompt == id) {
            mPromptEt.setText("");
        } else if (R.id.txt_advanced == id) {
            // The list holds the current reference bitmap when one exists and is otherwise passed
            // on empty, together with whatever prompt text is present, even if empty.
            List<AIPhotoEditingReferenceImageContent> referenceImageContentList = new ArrayList<>();
            if (null != mReferenceBitmap) {
                referenceImageContentList.add(new AIPhotoEditingReferenceImageContent(mReferenceBitmap, null, false));
            }
            AIPhotoEditingAdvancedActivity.launchActivityWithCustomContent(this,
                    referenceImageContentList,
                    mPromptEt.getText().toString());
        } else if (R.id.llayout_generate == id) {
            // When logged out, the flag set here is read back in onEventReceive, so the quota
            // check and launch run only after a successful login that this button started.
            if (UserManager.getInstance().isUserLogin()) {
                checkQuotaAndStartAIPhotoEditing();
            } else {
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_EXECUTE_AI_PHOTO_EDITING_DIRECT);
                LoginActivity.launchActivity(this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or a different request code leaves the previous reference bitmap and
        // views as they were.
        if (Const.REQUEST_CODE_GET_AI_PHOTO_EDITING_REFERENCE_IMAGE == requestCode && Activity.RESULT_OK == resultCode) {
            List<String> photoPathList = data.getStringArrayListExtra("EXTRA_PHOTO_PATH_LIST");
            if (null == photoPathList || photoPathList.isEmpty()) {
                return;
            }

            // Only the first path in the list is used, even if more are returned.
            mReferenceBitmap = FunctionManager.getInstance().preprocessPhoto(photoPathList.get(0), 2000);

            mReferenceBitmapHasAlpha = false;
            // Swaps the upload placeholder for the preview, while the small upload icon stays
            // visible for picking again.
            mReferenceUploadLayout.setVisibility(View.GONE);
            mReferenceUploadImgView.setVisibility(View.VISIBLE);
            mReferencePreviewImgView.setVisibility(View.VISIBLE);
            mReferencePreviewImgView.setImageBitmap(mReferenceBitmap);

            updateGenerateButtonEnabled();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Runs on every edit, including the programmatic setText calls from the sample dialog and the
     * clear button, so the button state always follows the current text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateGenerateButtonEnabled();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    /**
     * Refreshes the user info on every return to this screen while logged in. The quota label is
     * only redrawn in the ACTION_USER_INFO_CHANGED branch of onEventReceive.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (UserManager.getInstance().isUserLogin()) {
            UserManager.getInstance().updateUserInfo();
        }
    }

    @Override
    public void onEventReceive(int event, Intent data) {
        super.onEventReceive(event, data);
        // Login success, cancel and failure all clear the flag, so an unrelated login later does
        // not launch a generate. Only success goes on to the quota check.
        if (ReceiverAction.ACTION_USER_LOGIN == event || ReceiverAction.ACTION_USER_LOGIN_CANCEL == event || ReceiverAction.ACTION_USER_LOGIN_FAILED == event) {
            int loginResultFlag = LoginManager.getInstance().getLoginResultFlag();
            if (LoginManager.RESULT_FLAG_EXECUTE_AI_PHOTO_EDITING_DIRECT == loginResultFlag) {
                if (ReceiverAction.ACTION_USER_LOGIN == event) {
                    // 登录成功直接启动AI编辑
                    checkQuotaAndStartAIPhotoEditing();
                }
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
            }
        } else if (ReceiverAction.ACTION_USER_INFO_CHANGED == event) {
            updateGenerateButtonText();
        }
    }

    /**
     * Reads the reference bitmap directly and uses its width over height as the ratio passed to
     * the generate screen, for example 1500/2000 = 0.75.
     */
    private void checkQuotaAndStartAIPhotoEditing() {
        // 检查额度
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        int quota = 0;
        if (null != userInfo) {
            // VIP users are measured by aiRemainTimes and others by fileDownload. With no user
            // info the quota stays 0.
            quota = UserManager.getInstance().isVip() ? userInfo.aiRemainTimes : userInfo.fileDownload;
        }
        // 提示可用的额度不够
        if (!UserManager.getInstance().isVip() && (quota <= 0)) {
            AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
        } else {
            // 启动AI图片编辑
            float screenRatio = (float) mReferenceBitmap.getWidth() / mReferenceBitmap.getHeight();
            AIPhotoEditingGenerateActivity.launchActivity(this,
                    mReferenceBitmap,
                    mReferenceBitmapHasAlpha,
                    null,
                    null,
                    false,
                    null,
                    mPromptEt.getText().toString(),
                    screenRatio);
        }
    }

    /**
     * Called once from onCreate and again on each pull-to-refresh.
     */
    private void requestTemplateList() {
        Api.getInstance().getAIPhotoEditingTemplateList("flux")
                .subscribe(new ApiListener<BaseResponse<List<AIPhotoEditingTemplateContent>>>() {
                    @Override
                    public void onCompleted() {
                        // The refresh spinner is stopped both on completion and on error, so it
                        // never stays spinning whichever way the request ends.
                        super.onCompleted();
                        if (null != mTemplateRefreshLayout) {
                            mTemplateRefreshLayout.finishRefresh();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (null != mTemplateRefreshLayout) {
                            mTemplateRefreshLayout.finishRefresh();
                        }
                    }

                    @Override
                    public void onResponse(BaseResponse<List<AIPhotoEditingTemplateContent>> response) {
                        // A failed response or a null result leaves the current list and
                        // visibility untouched.
                        if (null == response || !response.isSucceed()) {
                            return;
                        }

                        List<AIPhotoEditingTemplateContent> templateList = response.getResult();
                        if (null == templateList) {
                            return;
                        }

                        if (null != mTemplateListAdapter) {
                            mTemplateListAdapter.setTemplateList(templateList);
                        }

                        if (null != mTemplateListRecyView) {
                            // An empty list hides the grid and shows the empty page, marked as not
                            // an error and showing the "nothing" string. A non-empty list does the
                            // reverse.
                            mTemplateListRecyView.setVisibility(templateList.isEmpty() ? View.GONE : View.VISIBLE);
                        }

                        if (null != mEmptyPageView) {
                            mEmptyPageView.setVisibility(templateList.isEmpty() ? View.VISIBLE : View.GONE);
                            if (templateList.isEmpty()) {
                                mEmptyPageView.setIsError(false);
                                mEmptyPageView.setContent(getResources().getString(R.string.nothing));
                            }
                        }
                    }
                });
    }

    /**
     * The button is enabled only when a reference bitmap exists and the prompt is non-empty;
     * whitespace-only text counts as non-empty here.
     */
    private void updateGenerateButtonEnabled() {
        boolean emptyPrompt = TextUtils.isEmpty(mPromptEt.getText().toString());
        boolean enabled = (null != mReferenceBitmap) && !emptyPrompt;
        mGenerateLayout.setEnabled(enabled);
    }

    /**
     * The quota label is shown only for a logged-in non-VIP user and displays fileDownload, or 0
     * when the user info is null. VIP and logged-out users get no label.
     */
    private void updateGenerateButtonText() {
        if (UserManager.getInstance().isUserLogin()) {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            int quota = 0;
            if (null != userInfo) {
                quota = UserManager.getInstance().isVip() ? userInfo.aiRemainTimes : userInfo.fileDownload;
            }
            if (!UserManager.getInstance().isVip()) {
                mQuotaTxtView.setVisibility(View.VISIBLE);
                mQuotaTxtView.setText(String.format(getString(R.string.remaining_num_format), quota));
            } else {
                mQuotaTxtView.setVisibility(View.GONE);
            }
        } else {
            mQuotaTxtView.setVisibility(View.GONE);
        }
    }

    public static void launchActivity(Context context) {
        Intent intent = new Intent(context, AIPhotoEditingActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onPreviewAIPhotoEditingTemplateClick(AIPhotoEditingTemplateContent template) {
        // Null templates from the adapter are ignored in both callbacks. A real template opens the
        // preview screen here, while the use callback below opens the advanced screen with the
        // template preloaded.
        if (null == template) {
            return;
        }

        AIPhotoEditingTemplatePreivewActivity.launchActivity(this, template);
    }

    @Override
    public void onUseAIPhotoEditingTemplateClick(AIPhotoEditingTemplateContent template) {
        if (null == template) {
            return;
        }

        AIPhotoEditingAdvancedActivity.launchActivityWithTemplateContent(this, template);
    }

    /**
     * The pull gesture simply repeats the initial request, and the response listener's completion
     * or error ends the spinner.
     */
    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // 请求模版数据
        requestTemplateList();
    }
}
