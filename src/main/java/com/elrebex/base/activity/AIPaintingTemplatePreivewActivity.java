/*
 * Shows one AI painting template with its image, style name and read-only prompt, and lets the
 * user copy the prompt or reuse the template. The template is passed through AIPaintingManager's
 * preview slot: launchActivity stores it before starting the screen, and onCreate reads it back,
 * so the slot must be set first. The overload that takes an ID first fetches the template details
 * from the API. The style name loads asynchronously by fetching the full style list and matching
 * the template's numeric style string against each styleId. Use opens AIPaintingAdvancedActivity
 * with the prompt, the style ID and the rate, then closes this screen.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.manager.AIPaintingManager;
import com.elrebex.base.model.AIPaintingStyleDetail;
import com.elrebex.base.model.AIPaintingTemplateContent;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;
import com.bumptech.glide.Glide;

import java.util.List;

public class AIPaintingTemplatePreivewActivity extends BaseFragmentActivity implements View.OnClickListener
{
    private ConstraintLayout mTopBarLayout;
    private ImageView mPreviewImgView;
    private TextView mStyleNameTxtView;
    private EditText mPromptEt;

    private AIPaintingTemplateContent mPreviewTemplate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_painting_template_preview);
        mTopBarLayout = findViewById(R.id.clayout_topbar);
        mPreviewImgView = findViewById(R.id.imgv_preview);
        mStyleNameTxtView = findViewById(R.id.txt_style_name);
        mPromptEt = findViewById(R.id.et_prompt);
        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.imgv_copy).setOnClickListener(this);
        findViewById(R.id.txt_use).setOnClickListener(this);

        mTopBarLayout.setElevation(ScreenUtil.dp2px(2));

        // The prompt field looks like an EditText but cannot be focused and shows no cursor, so it
        // is effectively read-only while still taking clicks.
        mPromptEt.setFocusable(false);
        mPromptEt.setClickable(true);
        mPromptEt.setCursorVisible(false);

        mPreviewTemplate = AIPaintingManager.getInstance().getPreviewTemplate();
        // Without a stored template, the screen stays blank apart from the top bar, while the
        // buttons stay wired.
        if (mPreviewTemplate == null) {
            return;
        }

        if (!TextUtils.isEmpty(mPreviewTemplate.imgUrl)) {
            Glide.with(this).load(mPreviewTemplate.imgUrl).into(mPreviewImgView);
        }

        Api.getInstance().getAIPaintingStyleList().subscribe(new ApiListener<BaseListResponse<AIPaintingStyleDetail>>()
        {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onResponse(BaseListResponse<AIPaintingStyleDetail> baseResponse) {
                // A failed or missing response leaves the style label in its layout state.
                if (baseResponse == null || !baseResponse.isSucceed()) {
                    return;
                }
                if (AIPaintingTemplatePreivewActivity.this.isFinishing() || AIPaintingTemplatePreivewActivity.this.isDestroyed()) {
                    return;
                }

                List<AIPaintingStyleDetail> styleList = baseResponse.getResultList().getList();
                for (AIPaintingStyleDetail styleDetail : styleList) {
                    // The template keeps its style as a string, so it is parsed before being
                    // compared with the numeric styleId.
                    if (!TextUtils.isEmpty(mPreviewTemplate.style) && Integer.parseInt(mPreviewTemplate.style) == styleDetail.styleId) {
                        if (!TextUtils.isEmpty(styleDetail.name)) {
                            mStyleNameTxtView.setVisibility(View.VISIBLE);
                            mStyleNameTxtView.setText(String.format(getString(R.string.style_format), styleDetail.name));
                            // The loop stops at the first matching style that has a name; a match
                            // with an empty name is skipped and the search goes on.
                            break;
                        }
                    }
                }
            }
        });

        if (!TextUtils.isEmpty(mPreviewTemplate.prompt)) {
            mPromptEt.setText(mPreviewTemplate.prompt);
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (R.id.imgv_back == vid) {
            finish();
        } else if (R.id.imgv_copy == vid) {
            // Text is read from the field rather than from the template, and an empty prompt
            // copies nothing and shows no toast.
            String prompt = mPromptEt.getText().toString();
            if (!TextUtils.isEmpty(prompt)) {
                ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("Label", prompt);
                cm.setPrimaryClip(mClipData);
                ToastUtil.showShort(R.string.copy_success);
            }
        } else if (R.id.txt_use == vid) {
            if (mPreviewTemplate == null) {
                return;
            }
            // An empty style string maps to style ID 0.
            int styleId = TextUtils.isEmpty(mPreviewTemplate.style) ? 0 : Integer.parseInt(mPreviewTemplate.style);
            AIPaintingAdvancedActivity.launchActivity(this, mPreviewTemplate.prompt, styleId, mPreviewTemplate.rate);
            // The preview closes so that going back from the advanced screen skips it.
            finish();
        }
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    public static void launchActivity(Context context, AIPaintingTemplateContent templateContent) {
        // A null template is ignored and nothing is launched.
        if (templateContent == null) {
            return;
        }

        Intent intent = new Intent(context, AIPaintingTemplatePreivewActivity.class);
        // The template is stored before startActivity, so onCreate can read it.
        AIPaintingManager.getInstance().setPreviewTemplate(templateContent);
        context.startActivity(intent);
    }

    public static void launchActivity(Context context, long templateId) {
        // Nothing is launched when the request fails or returns an unsuccessful response; on
        // success, the fetched template goes to the overload above.
        Api.getInstance().getAIPaintingTemplateDetail(templateId).subscribe(new ApiListener<BaseResponse<AIPaintingTemplateContent>>()
        {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onResponse(BaseResponse<AIPaintingTemplateContent> baseResponse) {
                if (baseResponse == null || !baseResponse.isSucceed()) {
                    return;
                }

                AIPaintingTemplatePreivewActivity.launchActivity(context, baseResponse.getResult());
            }
        });
    }
}
