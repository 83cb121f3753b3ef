/*
 * Lets the user generate a custom AI background for an already cut-out subject from either a
 * picked reference image or a typed prompt, and then opens AIBackgroundMakeActivity.
 * launchActivity puts the bitmaps, rectangle, rotation and matting result into the MattingManager
 * and AIBackgroundManager singletons, and onCreate reads them back into fields, so only the width
 * and height travel in the Intent. Clicks and prompt focus switch mCurrentMode between 1
 * (reference image) and 2 (prompt). updateGenerateButtonEnable enables the generate button only
 * when the active mode has its input. Generating needs a login and quota; a login flag lets
 * onEventReceive resume generation after a successful login.
 */
package com.elrebex.base.activity;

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

import androidx.annotation.Nullable;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.manager.AIBackgroundManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.MattingManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.MattingResult;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;

import java.util.ArrayList;

public class AIBackgroundCustomActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher
{
    /**
     * Intent extra keys; only the target dimensions are passed this way.
     */
    private static final String EXTRA_WIDTH = "EXTRA_WIDTH";
    private static final String EXTRA_HEIGHT = "EXTRA_HEIGHT";

    /**
     * Fallback target size of 1200 by 1200, used when no Intent or extra is present.
     */
    private int mTargetWidth = 1200;
    private int mTargetHeight = 1200;

    /**
     * Set only by onActivityResult after the photo picker returns; mode 1 can generate only when
     * this is non-null.
     */
    private Bitmap mReferenceBitmap;
    private boolean mReferenceBitmapHasAlpha;
    /**
     * Matting input and result are not used on this screen; they are passed on unchanged to
     * AIBackgroundMakeActivity.
     */
    private Bitmap mMattingInputBitmap;
    private boolean mMattingInputBitmapHasAlpha;

    /**
     * Subject placement handed to the make screen together with its rectangle and rotation angle.
     */
    private Bitmap mSubjectBitmap;
    private Rect mSubjectRt;
    private float mSubjectRotate;

    private MattingResult mMattingResultInfo;

    /**
     * Returns without starting anything if the width or height is zero or negative, or if the
     * subject bitmap is null, or if the rectangle is null or empty. For example, width 0 opens no
     * screen. The matting bitmap and result are not checked and may be null. The managers must be
     * filled before startActivity, because onCreate reads them back.
     */
    public static void launchActivity(Context context, int width, int height, Bitmap subjectBitmap, Rect subjectRt, float subjectRotate, Bitmap mattingInputBitmap, boolean mattingInputBitmapHasAlpha, MattingResult mattingResultInfo)
    {
        if (width <= 0 || height <= 0)
        {
            return;
        }

        if (subjectBitmap == null)
        {
            return;
        }

        if (subjectRt == null || subjectRt.isEmpty())
        {
            return;
        }

        MattingManager.getInstance().setMattingBitmap(mattingInputBitmap, mattingInputBitmapHasAlpha);
        MattingManager.getInstance().setMattingResultInfo(mattingResultInfo);

        AIBackgroundManager.getInstance().setSubjectBitmap(subjectBitmap);
        AIBackgroundManager.getInstance().setSubjectRtAndRotate(subjectRt, subjectRotate);

        Intent intent = new Intent(context, AIBackgroundCustomActivity.class);
        intent.putExtra(EXTRA_WIDTH, width);
        intent.putExtra(EXTRA_HEIGHT, height);
        context.startActivity(intent);
    }

    /**
     * 1 selects reference-image mode and 2 selects prompt mode; no other value is ever assigned.
     */
    private int mCurrentMode = 1;

    private LinearLayout mInputRefImageLayout;
    private ImageView mSelectRefImageImgView;
    private ImageView mUploadRefImageImgView1;
    private ImageView mUploadRefImageImgView2;
    private TextView mUploadRefImageDescTxtView;

    private ImageView mPreviewRefImageImgView;

    private LinearLayout mInputPromptLayout;
    private ImageView mSelectPromptImgView;
    private ImageView mClearPromptImgView;
    private EditText mPromptEt;

    private LinearLayout mGenerateLayout;
    private TextView mGenerateQuotaTxtView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Looks up the views and routes all clicks, prompt focus and text edits to this activity.
        // It starts in mode 1 with the generate button disabled, because no reference image exists
        // yet.
        setContentView(R.layout.activity_ai_background_custom);

        mInputRefImageLayout = findViewById(R.id.llayout_input_ref_image);
        mSelectRefImageImgView = findViewById(R.id.imgv_select_ref_image);
        mUploadRefImageImgView1 = findViewById(R.id.imgv_upload_ref_image1);
        mUploadRefImageImgView2 = findViewById(R.id.imgv_upload_ref_image2);
        mUploadRefImageDescTxtView = findViewById(R.id.txt_upload_ref_image_desc);

        mPreviewRefImageImgView = findViewById(R.id.imgv_preview_ref_image);

        mInputPromptLayout = findViewById(R.id.llayout_input_prompt);
        mSelectPromptImgView = findViewById(R.id.imgv_select_prompt);
        mPromptEt = findViewById(R.id.et_prompt);
        mClearPromptImgView = findViewById(R.id.imgv_clear_prompt);

        mGenerateLayout = findViewById(R.id.llayout_generate);
        mGenerateQuotaTxtView = findViewById(R.id.txt_generate_quota);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        mInputRefImageLayout.setOnClickListener(this);
        mUploadRefImageImgView1.setOnClickListener(this);
        mUploadRefImageImgView2.setOnClickListener(this);
        mInputPromptLayout.setOnClickListener(this);
        mClearPromptImgView.setOnClickListener(this);
        mGenerateLayout.setOnClickListener(this);

        mPromptEt.setOnFocusChangeListener(this);
        mPromptEt.addTextChangedListener(this);

        mCurrentMode = 1;
        mInputRefImageLayout.setSelected(true);
        mSelectRefImageImgView.setSelected(true);

        mGenerateLayout.setEnabled(false);

        // 目标尺寸
        mTargetWidth = 1200;
        mTargetHeight = 1200;
        if (getIntent() != null)
        {
            // Missing extras fall back to 1200, the same as the field defaults.
            mTargetWidth = getIntent().getIntExtra(EXTRA_WIDTH, 1200);
            mTargetHeight = getIntent().getIntExtra(EXTRA_HEIGHT, 1200);
        }

        // Shared data comes from the singletons filled by launchActivity, not from the Intent.
        Bitmap mattingBitmap = MattingManager.getInstance().getMattingBitmap();
        if (mattingBitmap != null)
        {
            // 生成抠图输入图的副本供下一页继续使用
            mMattingInputBitmap = Bitmap.createBitmap(mattingBitmap);
        }
        mMattingInputBitmapHasAlpha = MattingManager.getInstance().getMattingBitmapHasAlpha();

        MattingResult mattingResult = MattingManager.getInstance().getMattingResultInfo();
        if (mattingResult != null)
        {
            mMattingResultInfo = mattingResult.clone();
        }

        Bitmap subjectBitmap = AIBackgroundManager.getInstance().getSubjectBitmap();
        if (subjectBitmap != null)
        {
            mSubjectBitmap = Bitmap.createBitmap(subjectBitmap);
        }

        Rect subjectRt = AIBackgroundManager.getInstance().getSubjectRt();
        float subjectRotate = AIBackgroundManager.getInstance().getSubjectRotate();
        // The rotation is read only together with a non-null rectangle; otherwise mSubjectRotate
        // stays 0.
        if (subjectRt != null)
        {
            mSubjectRt = new Rect(subjectRt);
            mSubjectRotate = subjectRotate;
        }

        // 更新用户信息，获取可生成张数
        if (UserManager.getInstance().isUserLogin())
        {
            // The quota text is not set here; it is refreshed only when ACTION_USER_INFO_CHANGED
            // reaches onEventReceive.
            UserManager.getInstance().updateUserInfo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (Const.REQUEST_CODE_GET_AI_BACKGROUND_REFERENCE_IMAGE == requestCode && RESULT_OK == resultCode)
        {
            // Only the first returned path is used; the other entries are ignored.
            ArrayList<String> photoPathList = data.getStringArrayListExtra("EXTRA_PHOTO_PATH_LIST");
            if (photoPathList == null || photoPathList.isEmpty())
            {
                return;
            }

            mCurrentMode = 1;

            // Picking an image forces mode 1, because the reference bitmap is only consulted in
            // that mode.
            mReferenceBitmap = FunctionManager.getInstance().preprocessPhoto(photoPathList.get(0), 2000);
            mReferenceBitmapHasAlpha = false;
            mPreviewRefImageImgView.setVisibility(View.VISIBLE);
            mPreviewRefImageImgView.setImageBitmap(mReferenceBitmap);

            // Replaces the first upload icon and its hint with the second upload icon, so a new
            // image can still be picked while the preview shows.
            mUploadRefImageImgView1.setVisibility(View.GONE);
            mUploadRefImageDescTxtView.setVisibility(View.GONE);
            mUploadRefImageImgView2.setVisibility(View.VISIBLE);

            updateGenerateButtonEnable();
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

    @Override
    public void onClick(View v)
    {
        // Back closes the screen. Each input-area tap sets the mode, the selected states of both
        // areas and the button state. Generate goes through the login and quota checks.
        int id = v.getId();
        if (R.id.imgv_back == id)
        {
            finish();
        }
        else if (R.id.llayout_input_ref_image == id)
        {
            mCurrentMode = 1;

            mInputRefImageLayout.setSelected(true);
            mSelectRefImageImgView.setSelected(true);

            mInputPromptLayout.setSelected(false);
            mSelectPromptImgView.setSelected(false);
            // Clearing the focus means a later tap into the prompt fires onFocusChange again and
            // switches back to mode 2.
            mPromptEt.clearFocus();

            updateGenerateButtonEnable();
        }
        else if (R.id.imgv_upload_ref_image1 == id || R.id.imgv_upload_ref_image2 == id)
        {
            mCurrentMode = 1;

            mInputRefImageLayout.setSelected(true);
            mSelectRefImageImgView.setSelected(true);

            mInputPromptLayout.setSelected(false);
            mSelectPromptImgView.setSelected(false);
            mPromptEt.clearFocus();

            // The button state is refreshed only when the picker result arrives in
            // onActivityResult.
            uploadReferenceImageImpl();
        }
        else if (R.id.llayout_input_prompt == id)
        {
            mCurrentMode = 2;

            mInputRefImageLayout.setSelected(false);
            mSelectRefImageImgView.setSelected(false);

            mInputPromptLayout.setSelected(true);
            mSelectPromptImgView.setSelected(true);

            updateGenerateButtonEnable();
        }
        else if (R.id.imgv_clear_prompt == id)
        {
            mPromptEt.setText("");

            updateGenerateButtonEnable();
        }
        else if (R.id.llayout_generate == id)
        {
            if (UserManager.getInstance().isUserLogin())
            {
                checkQuotaAndStartGenerate();
            }
            else
            {
                // The flag marks this screen as the one waiting for login, so onEventReceive knows
                // to resume generation.
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_EXECUTE_AI_BACKGROUND_WITH_CUSTOM);
                LoginActivity.launchActivity(AIBackgroundCustomActivity.this);
            }
        }
    }

    @Override
    public void onEventReceive(int tag, Intent data)
    {
        // Every login outcome (success, failure or cancel) resets the flag, but only a successful
        // login continues to the quota check and generation. Events arriving while another
        // screen's flag is set are ignored.
        super.onEventReceive(tag, data);

        switch (tag)
        {
            case ReceiverAction.ACTION_USER_LOGIN:
            case ReceiverAction.ACTION_USER_LOGIN_FAILED:
            case ReceiverAction.ACTION_USER_LOGIN_CANCEL:
            {
                // 登录结果，根据标志判断是否继续生成
                int loginFlag = LoginManager.getInstance().getLoginResultFlag();
                if (LoginManager.RESULT_FLAG_EXECUTE_AI_BACKGROUND_WITH_CUSTOM == loginFlag)
                {
                    if (tag == ReceiverAction.ACTION_USER_LOGIN)
                    {
                        checkQuotaAndStartGenerate();
                    }

                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                }
                break;
            }

            case ReceiverAction.ACTION_USER_INFO_CHANGED:
            {
                // The quota label changes only here, after user info updates.
                updateGenerateButtonText();
                break;
            }

            case ReceiverAction.ACTION_FINISH_AI_BACKGROUND_CUSTOM_ACTIVITY:
            {
                finish();
                break;
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Only gaining focus switches to prompt mode; losing focus leaves the mode as it is.
        if (v == mPromptEt && hasFocus)
        {
            mCurrentMode = 2;

            mInputRefImageLayout.setSelected(false);
            mSelectRefImageImgView.setSelected(false);

            mInputPromptLayout.setSelected(true);
            mSelectPromptImgView.setSelected(true);

            updateGenerateButtonEnable();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Runs on every edit, including the setText("") from the clear button, so the button
        // follows the prompt text.
        updateGenerateButtonEnable();
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    private void updateGenerateButtonEnable()
    {
        // For example, in mode 2 with an empty prompt the button is disabled, and typing "a"
        // enables it. In mode 1 only a loaded reference bitmap enables it, whatever the prompt
        // holds.
        boolean isGenerateEnable = false;
        if (1 == mCurrentMode)
        {
            if (mReferenceBitmap != null)
            {
                isGenerateEnable = true;
            }
        }
        else if (2 == mCurrentMode)
        {
            isGenerateEnable = !TextUtils.isEmpty(mPromptEt.getText());
        }

        mGenerateLayout.setEnabled(isGenerateEnable);
    }

    private void checkQuotaAndStartGenerate()
    {
        // VIP users are measured by aiRemainTimes, and others by fileDownload. A null user counts
        // as quota 0.
        UserInfo user = UserManager.getInstance().getUserInfo();
        int quota = 0;
        if (user != null)
        {
            quota = UserManager.getInstance().isVip() ? user.aiRemainTimes : user.fileDownload;
        }

        // 配额不足，弹出升级提示
        if (!UserManager.getInstance().isVip() && quota <= 0)
        {
            AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
            return;
        }

        // Only the input of the active mode is sent; the other stays null. So a typed prompt is
        // ignored in mode 1, and a loaded image is ignored in mode 2.
        Bitmap referenceBitmap = null;
        String prompt = null;
        if (1 == mCurrentMode)  // 上传参考图模式
        {
            referenceBitmap = mReferenceBitmap;
        }
        else if (2 == mCurrentMode)  // 输入提示词模式
        {
            prompt = mPromptEt.getText().toString();
        }

        // If the active mode has no input, nothing happens. An empty string, 0L and null fill the
        // make screen's other parameters.
        if (referenceBitmap != null || !TextUtils.isEmpty(prompt))
        {
            AIBackgroundMakeActivity.launchActivity(AIBackgroundCustomActivity.this, mTargetWidth, mTargetHeight, mSubjectBitmap, mSubjectRt, mSubjectRotate, "", 0L, referenceBitmap, prompt, null, mMattingInputBitmap, mMattingInputBitmapHasAlpha, mMattingResultInfo);
        }
    }

    private void updateGenerateButtonText()
    {
        // The remaining count is shown only to logged-in non-VIP users, using the same quota
        // source as checkQuotaAndStartGenerate. VIP users and logged-out users get no label.
        if (UserManager.getInstance().isUserLogin())
        {
            UserInfo user = UserManager.getInstance().getUserInfo();
            int quota = 0;
            if (user != null)
            {
                quota = UserManager.getInstance().isVip() ? user.aiRemainTimes : user.fileDownload;
            }

            if (!UserManager.getInstance().isVip())
            {
                mGenerateQuotaTxtView.setVisibility(View.VISIBLE);
                String format = getString(R.string.remaining_num_format);
                String text = String.format(format, quota);
                mGenerateQuotaTxtView.setText(text);
            }
            else
            {
                mGenerateQuotaTxtView.setVisibility(View.GONE);
            }
        }
        else
        {
            mGenerateQuotaTxtView.setVisibility(View.GONE);
        }
    }

    private void uploadReferenceImageImpl()
    {
        // The result arrives in onActivityResult under the same request code.
        PhotoPickerActivity.launchActivityForResult(AIBackgroundCustomActivity.this, Const.REQUEST_CODE_GET_AI_BACKGROUND_REFERENCE_IMAGE, 0, "");
    }
}
