/*
 * Shows an AI photo-editing template preview with its result image, one or two reference images
 * and its prompt, and lets the user copy the prompt or open the advanced editing screen with the
 * template. The activity is entered through launchActivity, which either fetches the template by
 * id or takes an already loaded one. The content travels through AIManager rather than the Intent,
 * so it must be stored before the activity starts, and onCreate reads it back from there. onCreate
 * sizes the views from the screen dimensions, and onClick handles the back, copy and use buttons.
 */
package com.elrebex.base.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.manager.AIManager;
import com.elrebex.base.model.AIPhotoEditingTemplateContent;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;
import com.bumptech.glide.Glide;

public class AIPhotoEditingTemplatePreivewActivity extends BaseFragmentActivity implements View.OnClickListener {
    private ConstraintLayout mTopBarLayout;

    private ConstraintLayout mPreviewLayout;
    private ImageView mPreviewImgView;

    private ConstraintLayout mReferenceLayout;
    private ImageView mReferenceImgView1;
    private ImageView mReferenceImgView2;
    private View mDividerView;

    private EditText mPromptEt;

    private AIPhotoEditingTemplateContent mPreviewTemplate;

    /**
     * Fetches the template detail asynchronously; on a null or failed response nothing opens and
     * the user gets no feedback, while completion and errors only reach the base listener.
     */
    public static void launchActivity(Context context, long templateId) {
        Api.getInstance().getAIPhotoEditingTemplateDetail(templateId).subscribe(new ApiListener<BaseResponse<AIPhotoEditingTemplateContent>>() {
            @Override
            public void onResponse(BaseResponse<AIPhotoEditingTemplateContent> response) {
                if (response == null || !response.isSucceed()) {
                    return;
                }

                // The overload also returns silently if the result is null.
                launchActivity(context, response.getResult());
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }
        });
    }

    public static void launchActivity(Context context, AIPhotoEditingTemplateContent content) {
        if(content == null) {
            return;
        }

        Intent intent = new Intent(context, AIPhotoEditingTemplatePreivewActivity.class);
        // Stored before startActivity so that onCreate can read it; each launch replaces the
        // previously stored template.
        AIManager.getInstance().setAIPhotoEditingPreviewTemplate(content);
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
        setContentView(R.layout.activity_ai_photo_editing_template_preview);
        mTopBarLayout = findViewById(R.id.clayout_topbar);
        mPreviewLayout = findViewById(R.id.clayout_preview);
        mPreviewImgView = findViewById(R.id.imgv_preview);
        mReferenceLayout = findViewById(R.id.clayout_reference);
        mReferenceImgView1 = findViewById(R.id.imgv_reference1);
        mReferenceImgView2 = findViewById(R.id.imgv_reference2);
        mDividerView = findViewById(R.id.view_divider);
        mPromptEt = findViewById(R.id.et_prompt);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.imgv_copy).setOnClickListener(this);
        findViewById(R.id.txt_use).setOnClickListener(this);

        mTopBarLayout.setElevation(ScreenUtil.dp2px(2));
        // Turns the prompt field into read-only display text: it cannot take focus or show a
        // cursor but still receives clicks.
        mPromptEt.setFocusable(false);
        mPromptEt.setClickable(true);
        mPromptEt.setCursorVisible(false);

        mPreviewTemplate = AIManager.getInstance().getAIPhotoEditingPreviewTemplate();
        // Without a stored template the views keep their layout defaults, and the use button only
        // closes the screen.
        if(mPreviewTemplate == null) {
            return;
        }

        int screenWidth = ScreenUtil.getScreenWidthPx(this);
        int screenHeight = ScreenUtil.getScreenHeightPx(this);
        // The square preview takes the full screen width unless the height minus 240dp is smaller;
        // e.g. 1080x1920 px with dp2px(240)=720 gives min(1080, 1200)=1080, while 1080x1600 gives
        // 880.
        int previewSize = Math.min(screenWidth, screenHeight - ScreenUtil.dp2px(240));

        //预览图
        ViewGroup.LayoutParams layoutParams = mPreviewLayout.getLayoutParams();
        layoutParams.width = previewSize;
        layoutParams.height = previewSize;
        mPreviewLayout.setLayoutParams(layoutParams);

        if(!TextUtils.isEmpty(mPreviewTemplate.resultUrl)) {
            Glide.with(this).load(mPreviewTemplate.resultUrl).into(mPreviewImgView);
        }

        //参考图
        if(!TextUtils.isEmpty(mPreviewTemplate.firstReferenceUrl)) {
            if (!TextUtils.isEmpty(mPreviewTemplate.secondReferenceUrl)) {
                ConstraintLayout.LayoutParams referenceLayoutParams = (ConstraintLayout.LayoutParams) mReferenceLayout.getLayoutParams();
                // With a 1080 px preview the two-image container becomes 583x388 px.
                referenceLayoutParams.width = (int) (previewSize * 0.54f);
                referenceLayoutParams.height = (int) (previewSize * 0.36f);
                mReferenceLayout.setLayoutParams(referenceLayoutParams);

                Glide.with(this).load(mPreviewTemplate.firstReferenceUrl).into(mReferenceImgView1);
                Glide.with(this).load(mPreviewTemplate.secondReferenceUrl).into(mReferenceImgView2);
            } else {
                ConstraintLayout.LayoutParams referenceLayoutParams = (ConstraintLayout.LayoutParams) mReferenceLayout.getLayoutParams();
                // A single reference gets a square container, 388x388 px for a 1080 px preview,
                // and the second image and divider are hidden.
                referenceLayoutParams.height = referenceLayoutParams.width = (int) (previewSize * 0.36f);
                mReferenceLayout.setLayoutParams(referenceLayoutParams);

                Glide.with(this).load(mPreviewTemplate.firstReferenceUrl).into(mReferenceImgView1);
                mReferenceImgView2.setVisibility(View.GONE);
                mDividerView.setVisibility(View.GONE);
            }
        }

        //提示词
        String prompt = mPreviewTemplate.prompt;
        // An empty prompt leaves the field with whatever text the layout gives it.
        if(!TextUtils.isEmpty(prompt)) {
            mPromptEt.setText(prompt);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(R.id.imgv_back == id) {
            finish();
        } else if(R.id.imgv_copy == id) {
            // Copies the field's current text rather than the template's prompt, so nothing is
            // copied and no toast appears when it is empty.
            String prompt = mPromptEt.getText().toString();
            if(!TextUtils.isEmpty(prompt)) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("Label", prompt));
                ToastUtil.showShort(R.string.copy_success);
            }
        } else if(R.id.txt_use == id) {
            // The template is passed on directly to the advanced screen; the null check covers the
            // case where onCreate found nothing stored.
            if(mPreviewTemplate != null) {
                AIPhotoEditingAdvancedActivity.launchActivityWithTemplateContent(this, mPreviewTemplate);
            }

            // The preview closes whether or not the advanced screen was launched.
            finish();
        }
    }
}
