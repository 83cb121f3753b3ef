/*
 * Lets the user combine up to two reference images, a text prompt and an output aspect ratio, then
 * hands them to AIPhotoEditingGenerateActivity. The static launchers store the reference list in
 * the AIManager singleton and put the prompt and mode in the Intent; onCreate reads both back, so
 * a launcher must run before the activity is created. Edits arrive through the TextWatcher, the
 * list adapters and the photo picker result, and each path ends in updateGenerateButtonEnabled,
 * which recomputes from mPrompt, the reference list and, in template mode, the modification flag
 * whether generation is allowed. Tapping generate goes through login, then a quota check, then an
 * aspect-ratio lookup that may load an image asynchronously before launching.
 */
package com.elrebex.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.AIPaintingRatioListAdapter;
import com.elrebex.base.adapter.AIPhotoEditingPromptListAdapter2;
import com.elrebex.base.adapter.AIPhotoEditingReferenceImageListAdapter;
import com.elrebex.base.manager.AIManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIPaintingRatioDetail;
import com.elrebex.base.model.AIPhotoEditingReferenceImageContent;
import com.elrebex.base.model.AIPhotoEditingTemplateContent;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;
import com.elrebex.base.util.ToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

public class AIPhotoEditingAdvancedActivity extends BaseFragmentActivity implements View.OnClickListener, TextWatcher,
        AIPhotoEditingReferenceImageListAdapter.OnAIPhotoEditingReferenceImageListener,
        AIPhotoEditingPromptListAdapter2.OnAIPhotoEditingPromptClickListener,
        AIPaintingRatioListAdapter.OnAIPaintingRatioClickListener{

    /**
     * Custom mode lets reference images be deleted; template mode disables deletion and enables
     * generation only after the user has changed something.
     */
    public static final int MODE_CUSTOM = 0;
    public static final int MODE_TEMPLATE = 1;

    /**
     * Read from EXTRA_MODE in onCreate, defaulting to custom when absent; it must be set before
     * initReferenceImageList, which uses it to decide whether deletion is allowed.
     */
    private int mMode = MODE_CUSTOM;
    /**
     * Latches true in template mode the first time the prompt text differs from the stored one or
     * a slot that already holds an image is replaced; nothing resets it, so one edit keeps
     * generation enabled even if the text is later typed back.
     */
    private boolean mIsModifyInTemplateMode = false;

    // 参考图列表
    private List<AIPhotoEditingReferenceImageContent> mReferenceImageContentList;
    /**
     * Shows mReferenceImageContentList; after each change the code either passes the whole list
     * again through setReferenceImageList or pushes one slot with updateReferenceImageByPosition,
     * so adapter and list are kept in step by the caller.
     */
    private RecyclerView mReferenceImageListRecyView;
    private AIPhotoEditingReferenceImageListAdapter mReferenceImageListAdapter;

    // 提示语
    private EditText mPromptEt;
    /**
     * Mirrors the EditText contents and is updated in onTextChanged; it may start as null when the
     * intent lacks the prompt extra, which the TextUtils checks tolerate.
     */
    private String mPrompt;

    // 提示语样板
    private RecyclerView mSamplePromptListRecyView;
    /**
     * Tapping a sample prompt replaces the EditText text, which flows back into mPrompt through
     * onTextChanged.
     */
    private AIPhotoEditingPromptListAdapter2 mPromptListAdapter;

    // 图片比例列表
    private RecyclerView mRatioListRecyView;
    private AIPaintingRatioListAdapter mRatioListAdapter;
    /**
     * Set to the origin-ratio entry in initRatioList and replaced on every ratio click;
     * getTargetRatioByRatioInfo still reports 0 if it is null.
     */
    private AIPaintingRatioDetail mSelectedRatio;

    // 生成按钮
    private LinearLayout mGenerateLayout;
    // 剩余数量
    private TextView mRemainingNumTxtView;

    /**
     * The outer list is copied, and one empty slot is appended when fewer than two entries exist:
     * null or empty input gives a single empty slot, one image gives that image plus an empty
     * slot, and two or more are stored unchanged.
     */
    public static void launchActivityWithCustomContent(Context context, List<AIPhotoEditingReferenceImageContent> referenceImageContentList, String prompt) {
        // 参考图列表不足两个时补一个空位
        List<AIPhotoEditingReferenceImageContent> finalReferenceImageContentList = new ArrayList<>();
        if (referenceImageContentList != null) {
            finalReferenceImageContentList.addAll(referenceImageContentList);
        }
        if (finalReferenceImageContentList.size() < 2) {
            finalReferenceImageContentList.add(new AIPhotoEditingReferenceImageContent(null, null, false));
        }

        // The list travels through the AIManager singleton rather than the Intent; onCreate reads
        // it back from there.
        AIManager.getInstance().setAIPhotoEditingReferenceImageContentList(finalReferenceImageContentList);
        Intent intent = new Intent(context, AIPhotoEditingAdvancedActivity.class);
        intent.putExtra("EXTRA_AI_PHOTO_EDITING_PROMPT", prompt);
        intent.putExtra("EXTRA_MODE", MODE_CUSTOM);
        context.startActivity(intent);
    }

    /**
     * Builds the list only from non-empty template URLs, so it holds zero to two entries and,
     * unlike the custom launcher, gets no padding slot. A null template starts nothing.
     */
    public static void launchActivityWithTemplateContent(Context context, AIPhotoEditingTemplateContent templateContent) {
        if (templateContent == null) {
            return;
        }

        List<AIPhotoEditingReferenceImageContent> referenceImageContentList = new ArrayList<>();
        if (!TextUtils.isEmpty(templateContent.firstReferenceUrl)) {
            referenceImageContentList.add(new AIPhotoEditingReferenceImageContent(null, templateContent.firstReferenceUrl, true));
        }

        if (!TextUtils.isEmpty(templateContent.secondReferenceUrl)) {
            referenceImageContentList.add(new AIPhotoEditingReferenceImageContent(null, templateContent.secondReferenceUrl, true));
        }

        AIManager.getInstance().setAIPhotoEditingReferenceImageContentList(referenceImageContentList);
        Intent intent = new Intent(context, AIPhotoEditingAdvancedActivity.class);
        intent.putExtra("EXTRA_AI_PHOTO_EDITING_PROMPT", templateContent.prompt);
        intent.putExtra("EXTRA_MODE", MODE_TEMPLATE);
        context.startActivity(intent);
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_photo_editing_advanced);

        mReferenceImageListRecyView = findViewById(R.id.recyv_reference_img_list);
        mPromptEt = findViewById(R.id.et_prompt);
        mSamplePromptListRecyView = findViewById(R.id.recyv_sample_prompt_list);
        mRatioListRecyView = findViewById(R.id.recyv_ratio_list);
        mGenerateLayout = findViewById(R.id.llayout_generate);
        mRemainingNumTxtView = findViewById(R.id.txt_remaining_num);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.imgv_vip).setOnClickListener(this);
        findViewById(R.id.txt_clear_prompt).setOnClickListener(this);
        mGenerateLayout.setOnClickListener(this);
        mPromptEt.addTextChangedListener(this);

        // Takes the list AIManager currently holds, which reflects the most recent launcher call;
        // in custom mode it already contains the padding slot.
        mReferenceImageContentList = AIManager.getInstance().getAIPhotoEditingReferenceImageContentList();
        mPrompt = "";
        mMode = MODE_CUSTOM;
        // mPrompt is assigned from the intent before setText below; onTextChanged then sees
        // identical text, so loading a template prompt does not count as a user modification.
        if (getIntent() != null) {
            mPrompt = getIntent().getStringExtra("EXTRA_AI_PHOTO_EDITING_PROMPT");
            mMode = getIntent().getIntExtra("EXTRA_MODE", MODE_CUSTOM);
        }
        // Must come after the mode is read, since deletion is enabled only outside template mode.
        initReferenceImageList();
        if (!TextUtils.isEmpty(mPrompt)) {
            // setText fires onTextChanged, which already calls updateGenerateButtonEnabled; the
            // explicit call at the end covers an empty prompt, where no text change happens.
            mPromptEt.setText(mPrompt);
        }

        initSamplePromptList();
        initRatioList();
        updateGenerateButtonEnabled();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imgv_back) {
            finish();
        } else if (id == R.id.imgv_vip) {
            StartUtil.gotoVip(this);
        } else if (id == R.id.txt_clear_prompt) {
            mPromptEt.setText("");
        } else if (id == R.id.llayout_generate) {
            // Logged-out users are sent to login with a result flag so that onEventReceive can
            // resume generation once login finishes.
            if (!UserManager.getInstance().isUserLogin()) {
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_EXECUTE_AI_PHOTO_EDITING_WITH_ADVANCED);
                LoginActivity.launchActivity(this);
            } else {
                checkQuotaAndStartGenerate();
            }
        }
    }

    @Override
    public void onEventReceive(int event, Intent data) {
        super.onEventReceive(event, data);
        // Events 0, 5 and 2 all clear the pending flag when it belongs to this screen, but only
        // event 0 continues to the quota check; event 3 just refreshes the remaining count text.
        if (event == ReceiverAction.ACTION_USER_LOGIN || event == ReceiverAction.ACTION_USER_LOGIN_CANCEL || event == ReceiverAction.ACTION_USER_LOGIN_FAILED) {
            // 登录完成
            int flag = LoginManager.getInstance().getLoginResultFlag();
            if (LoginManager.RESULT_FLAG_EXECUTE_AI_PHOTO_EDITING_WITH_ADVANCED == flag) {
                if (event == ReceiverAction.ACTION_USER_LOGIN) {
                    checkQuotaAndStartGenerate();
                }

                // Resetting the flag keeps a later login event from starting generation a second
                // time.
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
            }
        } else if (event == ReceiverAction.ACTION_USER_INFO_CHANGED) {
            updateGenerateButtonText();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes user info each time the screen returns; in this class the remaining count
        // label is redrawn only when event 3 arrives, not here.
        if (UserManager.getInstance().isUserLogin()) {
            UserManager.getInstance().updateUserInfo();
        }
    }

    /**
     * The label is visible only for logged-in non-VIP users and shows fileDownload; a missing
     * UserInfo displays 0.
     */
    private void updateGenerateButtonText() {
        if (UserManager.getInstance().isUserLogin()) {
            int remainingNum = 0;
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if (userInfo != null) {
                if (UserManager.getInstance().isVip()) {
                    remainingNum = userInfo.aiRemainTimes;
                } else {
                    remainingNum = userInfo.fileDownload;
                }
            }

            if (!UserManager.getInstance().isVip()) {
                mRemainingNumTxtView.setVisibility(View.VISIBLE);
                mRemainingNumTxtView.setText(String.format(getString(R.string.remaining_num_format), remainingNum));
            } else {
                mRemainingNumTxtView.setVisibility(View.GONE);
            }
        } else {
            mRemainingNumTxtView.setVisibility(View.GONE);
        }
    }

    /**
     * VIP users are counted by aiRemainTimes and others by fileDownload, but only non-VIPs are
     * blocked: a non-VIP with fileDownload 0 sees the quota dialog, while a VIP with aiRemainTimes
     * 0 still proceeds.
     */
    private void checkQuotaAndStartGenerate() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        int count = 0;
        if (userInfo != null) {
            if (UserManager.getInstance().isVip()) {
                count = userInfo.aiRemainTimes;
            } else {
                count = userInfo.fileDownload;
            }
        }

        // 非VIP没有额度时弹出额度提示
        if (!UserManager.getInstance().isVip() && count <= 0) {
            AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
            return;
        }

        String imageUrl1 = null;
        Bitmap image1 = null;
        String imageUrl2 = null;
        Bitmap image2 = null;
        // Takes the first two slots by position, including any empty padding slot, so either image
        // and URL may be null; slots past the second are ignored.
        if (mReferenceImageContentList != null && !mReferenceImageContentList.isEmpty()) {
            AIPhotoEditingReferenceImageContent referenceImageContent1 = mReferenceImageContentList.get(0);
            image1 = referenceImageContent1.image;
            imageUrl1 = referenceImageContent1.imageUrl;
            if (mReferenceImageContentList.size() > 1) {
                AIPhotoEditingReferenceImageContent referenceImageContent2 = mReferenceImageContentList.get(1);
                image2 = referenceImageContent2.image;
                imageUrl2 = referenceImageContent2.imageUrl;
            }
        }


        // Copied into final locals because the anonymous callback below captures them.
        final Bitmap finalImage1 = image1;
        final String finalImageUrl1 = imageUrl1;
        final Bitmap finalImage2 = image2;
        final String finalImageUrl2 = imageUrl2;


        // 获取目标比例
        getTargetRatioByRatioInfo(mSelectedRatio, new Callback.OnComplete1<Float>() {
            @Override
            public void onComplete(Float result) {
                // A non-positive ratio, such as the 0 returned for a null selection, stops the
                // launch with a toast. mPrompt is read when the callback runs, which may be after
                // an asynchronous image load.
                if (result > 0) {
                    AIPhotoEditingGenerateActivity.launchActivity(AIPhotoEditingAdvancedActivity.this,
                            finalImage1, false, finalImageUrl1, finalImage2, false, finalImageUrl2, mPrompt, result);
                } else {
                    ToastUtil.showShort("invalid targetRatio");
                }
            }
        });
    }

    /**
     * Generation needs a non-empty prompt and at least one slot whose hasImage() is true; template
     * mode also needs mIsModifyInTemplateMode. Example: a template with a prompt and one URL image
     * starts disabled, and typing one character enables it.
     */
    private void updateGenerateButtonEnabled() {
        // 判断按钮是否可用
        boolean isValidContent = false;
        if (!TextUtils.isEmpty(mPrompt)) {
            if (mReferenceImageContentList != null && !mReferenceImageContentList.isEmpty()) {
                for (AIPhotoEditingReferenceImageContent referenceImageContent : mReferenceImageContentList) {
                    if (referenceImageContent != null && referenceImageContent.hasImage()) {
                        isValidContent = true;
                        break;
                    }
                }
            }
        }

        if (MODE_TEMPLATE == mMode) {
            // 只有修改了内容，才能生成
            isValidContent = isValidContent && mIsModifyInTemplateMode;
        }

        mGenerateLayout.setEnabled(isValidContent);
    }

    private void initReferenceImageList() {
        mReferenceImageListRecyView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mReferenceImageListAdapter = new AIPhotoEditingReferenceImageListAdapter();
        mReferenceImageListAdapter.setOnAIPhotoEditingReferenceImageListener(this);
        // 模板模式下不允许删除参考图
        mReferenceImageListAdapter.setEnableDelete(MODE_TEMPLATE != mMode);
        mReferenceImageListRecyView.setAdapter(mReferenceImageListAdapter);
        // Adds 6dp to the left and right of every item, so neighbouring reference slots sit 12dp
        // apart.
        mReferenceImageListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(6), 0, ScreenUtil.dp2px(6), 0);
            }
        });
        if (mReferenceImageContentList != null) {
            mReferenceImageListAdapter.setReferenceImageList(mReferenceImageContentList);
        }
    }

    private void initSamplePromptList() {
        // Lays out the sample prompts in two rows that scroll horizontally.
        mSamplePromptListRecyView.setLayoutManager(new StaggeredGridLayoutManager(2, RecyclerView.HORIZONTAL));
        mPromptListAdapter = new AIPhotoEditingPromptListAdapter2();
        mPromptListAdapter.setOnAIPhotoEditingPromptClickListener(this);
        mSamplePromptListRecyView.setAdapter(mPromptListAdapter);
        mSamplePromptListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(4), 0, ScreenUtil.dp2px(4), 0);
            }
        });

        List<List<String>> promptList = AIManager.getInstance().getAIPhotoEditingSamplePromptList(this);
        if (promptList != null) {
            mPromptListAdapter.setPromptList(promptList);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Runs on every keystroke and on each programmatic setText (clear button, sample prompt click,
     * onCreate). The template check compares against the old mPrompt before it is overwritten;
     * assigning first would make the two texts always equal and the flag would never latch.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String newPrompt = s.toString();
        // 修改了提示语，模板模式可以点击生成
        if (MODE_TEMPLATE == mMode && !TextUtils.equals(newPrompt, mPrompt)
                && !mIsModifyInTemplateMode) {
            mIsModifyInTemplateMode = true;
        }

        mPrompt = newPrompt;

        updateGenerateButtonEnabled();
    }

    @Override
    public void onAIPhotoEditingPromptClick(String title, String prompt) {
        if (TextUtils.isEmpty(prompt)) {
            return;
        }

        // Goes through the TextWatcher, so mPrompt, the template modification flag and the button
        // state all update as if the text were typed.
        mPromptEt.setText(prompt);
    }

    @Override
    public void onAIPhotoEditingReferenceImageDelete(int position, AIPhotoEditingReferenceImageContent content) {
        if (content == null) {
            return;
        }

        // Removes by the adapter's position, then restores the padding rule: an emptied list gets
        // one empty slot, and a list whose last entry has an image gets one appended. Example: [A,
        // B] deleting A gives [B, empty]; [A, empty] deleting A gives [empty].
        mReferenceImageContentList.remove(position);
        // 删除后为空则补一个空位
        if (mReferenceImageContentList.isEmpty()) {
            mReferenceImageContentList.add(new AIPhotoEditingReferenceImageContent(null, null, false));
        } else {
            // 如果最后一个已经有参考图就再加一张空的
            AIPhotoEditingReferenceImageContent lastReferenceImageContent = mReferenceImageContentList.get(mReferenceImageContentList.size() - 1);
            if (lastReferenceImageContent.hasImage()) {
                mReferenceImageContentList.add(new AIPhotoEditingReferenceImageContent(null, null, false));
            }
        }
        mReferenceImageListAdapter.setReferenceImageList(mReferenceImageContentList);

        updateGenerateButtonEnabled();
    }

    @Override
    public void onAIPhotoEditingReferenceImageUpdate(int position, AIPhotoEditingReferenceImageContent content) {
        if (content == null) {
            return;
        }

        // The slot position is handed to the picker as a string; onActivityResult reads it back
        // from EXTRA_DATAS to decide which slot to fill.
        PhotoPickerActivity.launchActivityForResult(this, Const.REQUEST_CODE_GET_AI_PHOTO_EDITING_REFERENCE_IMAGE, 0, String.valueOf(position));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Const.REQUEST_CODE_GET_AI_PHOTO_EDITING_REFERENCE_IMAGE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                ArrayList<String> photoPathList = data.getStringArrayListExtra("EXTRA_PHOTO_PATH_LIST");
                if (photoPathList == null || photoPathList.isEmpty()) {
                    return;
                }

                String samplePhotoPath = photoPathList.get(0);
                // The picked file is turned into a bitmap by FunctionManager; a null bitmap leaves
                // the list and button unchanged.
                Bitmap bitmap = FunctionManager.getInstance().preprocessPhoto(samplePhotoPath, 2000);
                if (bitmap == null) {
                    return;
                }

                String position = data.getStringExtra("EXTRA_DATAS");
                int replacePos = Integer.parseInt(position);
                // Positions outside the current list are ignored, and the button state is left as
                // it was.
                if (replacePos >= 0 && replacePos < mReferenceImageContentList.size()) {
                    // 已有参考图就替换
                    if (mReferenceImageContentList.get(replacePos).hasImage()) {
                        // The new entry holds the bitmap and no URL; in template mode replacing an
                        // existing image counts as a modification and can enable generation.
                        AIPhotoEditingReferenceImageContent referenceImageContent = new AIPhotoEditingReferenceImageContent(bitmap, null, false);
                        mReferenceImageContentList.set(replacePos, referenceImageContent);
                        mReferenceImageListAdapter.updateReferenceImageByPosition(replacePos, referenceImageContent);
                        // 从模板进入修改了内容
                        if (MODE_TEMPLATE == mMode && !mIsModifyInTemplateMode) {
                            mIsModifyInTemplateMode = true;
                        }
                    } else {
                        // 保留存在参考图的content重新组织列表
                        List<AIPhotoEditingReferenceImageContent> referenceImageContentList = new ArrayList<>();
                        for (AIPhotoEditingReferenceImageContent referenceImageContent: mReferenceImageContentList) {
                            if (referenceImageContent.hasImage()) {
                                referenceImageContentList.add(referenceImageContent);
                            }
                        }

                        if (referenceImageContentList.size() < 2) {
                            referenceImageContentList.add(new AIPhotoEditingReferenceImageContent(bitmap, null, false));
                        }
                        // 至少需要保留两个位置，如果只有一个参考图就添加一个空的
                        if (referenceImageContentList.size() < 2) {
                            referenceImageContentList.add(new AIPhotoEditingReferenceImageContent(null, null, false));
                        }

                        mReferenceImageContentList = referenceImageContentList;
                        mReferenceImageListAdapter.setReferenceImageList(mReferenceImageContentList);
                    }

                    updateGenerateButtonEnabled();
                }
            }
        }
    }

    /**
     * Delivers width / height through the callback: 0 for a null selection, the stored aspect for
     * fixed ratios, and for the origin entry the shape of the first reference image, e.g. a
     * 1200x900 bitmap gives 1.333. It reads slot 0, so the reference list must not be empty.
     */
    private void getTargetRatioByRatioInfo(AIPaintingRatioDetail ratioDetail, Callback.OnComplete1<Float> complete) {
        if (ratioDetail == null) {
            complete.onComplete(0f);
            return;
        }

        if (AIPaintingRatioDetail.ORIGIN_RATIO_ID == ratioDetail.id) {
            Bitmap image1 = mReferenceImageContentList.get(0).image;
            String imageUrl1 = mReferenceImageContentList.get(0).imageUrl;
            if (image1 != null) {
                complete.onComplete(image1.getWidth() / ((float)image1.getHeight()));
            } else if (!TextUtils.isEmpty(imageUrl1)){
                // When slot 0 has only a URL, Glide loads the bitmap and the callback fires later
                // from onResourceReady, so callers cannot assume the result arrives before this
                // method returns.
                Glide.with(this)
                        .asBitmap()
                        .load(imageUrl1)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                if (resource != null) {
                                    complete.onComplete(resource.getWidth() / ((float)resource.getHeight()));
                                } else {
                                    complete.onComplete(0f);
                                }
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                complete.onComplete(0f);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            }
        } else {
            complete.onComplete(ratioDetail.aspect);
        }
    }

    private void initRatioList() {
        mRatioListRecyView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mRatioListAdapter = new AIPaintingRatioListAdapter();
        mRatioListAdapter.setOnAIPaintingRatioClickListener(this);
        mRatioListRecyView.setAdapter(mRatioListAdapter);
        mRatioListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(7), 0, ScreenUtil.dp2px(7), 0);
            }
        });

        // 第一个为原图
        List<AIPaintingRatioDetail> ratioDetailList = new ArrayList<>();
        // The origin entry's 1f aspect is never returned by getTargetRatioByRatioInfo, which uses
        // the first image's ratio for this id instead.
        ratioDetailList.add(new AIPaintingRatioDetail(AIPaintingRatioDetail.ORIGIN_RATIO_ID, 1f, getString(R.string.origin_image),
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_image)));
        ratioDetailList.add(new AIPaintingRatioDetail(1, (float) 1 / 1, "1:1",
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_ratio_1x1)));
        // The float cast applies to the numerator before dividing, so 3 / 4 yields 0.75 rather
        // than integer 0; likewise 16 / 9 yields about 1.778.
        ratioDetailList.add(new AIPaintingRatioDetail(2, (float) 3 / 4, "3:4",
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_ratio_3x4)));
        ratioDetailList.add(new AIPaintingRatioDetail(3, (float) 4 / 3, "4:3",
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_ratio_4x3)));
        ratioDetailList.add(new AIPaintingRatioDetail(4, (float) 9 / 16, "9:16",
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_ratio_9x16)));
        ratioDetailList.add(new AIPaintingRatioDetail(5, (float) 16 / 9, "16:9",
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_ratio_16x9)));

        mRatioListAdapter.setRatioList(ratioDetailList);

        // 默认选中第一个（原图）
        mRatioListAdapter.setSelectedPosition(0);
        // Keeps the field in step with the adapter's default selection, so generating without
        // tapping a ratio uses the origin ratio.
        mSelectedRatio = ratioDetailList.get(0);
    }

    @Override
    public void onAIPaintingRatioItemClick(AIPaintingRatioDetail ratioDetail) {
        // Only records the choice; ratio selection does not affect whether the generate button is
        // enabled.
        mSelectedRatio = ratioDetail;
    }
}
