/*
 * Sets up a screen where the user paints a mask over a photo, then adds a text prompt or a
 * reference image, and hands all of it to AIReplaceGenerateActivity. The photo comes in one of two
 * ways: launchActivity parks a bitmap in AIManager, or launchActivityWithSample passes a URL that
 * onCreate loads with Glide; either way it is capped at 2048 pixels a side and given to the
 * PhotoInpaintView. mPrompt and mReferenceBitmap are the shared state that decides whether the
 * generate button is enabled. Generating requires a login. If the user is not logged in, a flag is
 * set in LoginManager, and onEventReceive picks the request back up after login before checking
 * quota and the painted mask.
 */
package com.elrebex.base.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.manager.AIManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.PhotoInpaintView;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ImageUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is its own listener for clicks, inpaint-view undo/redo callbacks, brush thickness
 * changes and prompt edits, so each of those flows ends up in a method of this class.
 */
public class AIReplaceActivity extends BaseFragmentActivity implements View.OnClickListener, PhotoInpaintView.OnPhotoInpaintListener, SeekBar.OnSeekBarChangeListener, TextWatcher
{
    // View
    private ImageView mUndoImgView;
    private ImageView mRedoImgView;
    private PhotoInpaintView mInpaintCustomView;
    private LinearLayout mScribbleGuideLayout;

    private FrameLayout mBrushLayout;
    private ImageView mBrushImgView;
    private FrameLayout mEraserLayout;
    private ImageView mEraserImgView;
    private SeekBar mThicknessSeekbar;
    private TextView mThicknessValueTextView;

    // 编辑提示词布局
    private ConstraintLayout mEditPromptLayout;
    // 输入提示词布局
    private LinearLayout mInputPromptLayout;
    private EditText mPromptEt;

    // 上传参考图布局
    private LinearLayout mUploadRefImageLayout;
    // 展示参考图布局
    private ConstraintLayout mPreviewRefImageLayout;
    private ImageView mReferenceImgView;

    private LinearLayout mGenerateLayout;

    // 数据
    // 输入图片数据
    private Bitmap mInputBitmap = null;
    /**
     * Carried through unchanged as the input alpha flag passed to AIReplaceGenerateActivity.
     */
    private boolean mInputBitmapHasAlpha = false;
    private String mSampleImageUrl;
    /**
     * Starts at 35 in onCreate and then follows the seek bar; it is turned into a pixel thickness
     * by convertProgressToThickness.
     */
    private int mThicknessProgressValue = 0;

    // 输入的提示词
    private String mPrompt;

    // 参考图片数据
    private Bitmap mReferenceBitmap = null;
    /**
     * Always reset to false when a reference image is picked, and passed along with the reference
     * bitmap.
     */
    private boolean mReferenceBitmapHasAlpha = false;
    private TextView mGenerateQuotaTxtView;

    /**
     * The bitmap goes through AIManager rather than the Intent, and onCreate reads it back from
     * there. A null bitmap returns without starting anything.
     */
    public static void launchActivity(Context context, Bitmap inputBitmap, boolean hasAlpha)
    {
        if(inputBitmap == null)
        {
            return;
        }

        AIManager.getInstance().setAIReplaceBitmap(inputBitmap, hasAlpha);
        Intent intent = new Intent(context, AIReplaceActivity.class);
        context.startActivity(intent);
    }

    /**
     * The URL travels as the "EXTRA_IMAGE_URL" extra, which onCreate checks before the AIManager
     * bitmap. A null or empty URL starts nothing.
     */
    public static void launchActivityWithSample(Context context, String sampleImageUrl)
    {
        if(TextUtils.isEmpty(sampleImageUrl))
        {
            return;
        }

        Intent intent = new Intent(context, AIReplaceActivity.class);
        intent.putExtra("EXTRA_IMAGE_URL", sampleImageUrl);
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
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only handles the result of the picker started from the upload-reference click, which
        // uses the same request code.
        if(Const.REQUEST_CODE_GET_AI_REPLACE_REFERENCE_IMAGE == requestCode
                && Activity.RESULT_OK == resultCode)
        {
            ArrayList<String> photoPathList = data.getStringArrayListExtra("EXTRA_PHOTO_PATH_LIST");
            if(photoPathList == null || photoPathList.isEmpty())
            {
                return;
            }

            // Only the first picked path is used; FunctionManager loads and prepares it, with 2000
            // as its size argument.
            mReferenceBitmap = FunctionManager.getInstance().preprocessPhoto(photoPathList.get(0), 2000);
            mReferenceBitmapHasAlpha = false;
            mReferenceImgView.setImageBitmap(mReferenceBitmap);

            // Picking a reference clears the prompt and swaps the prompt editor for the collapsed
            // input row, so a fresh reference starts with no text. The generate button becomes
            // enabled because mReferenceBitmap is now set.
            mPrompt = "";
            mPromptEt.setText(mPrompt);
            mInputPromptLayout.setVisibility(View.VISIBLE);
            mEditPromptLayout.setVisibility(View.GONE);
            mUploadRefImageLayout.setVisibility(View.GONE);
            mPreviewRefImageLayout.setVisibility(View.VISIBLE);
            updateGenerateButtonEnable();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the screen at once, with no confirmation, and any painting is dropped.
        finish();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if(R.id.imgv_back == id)
        {
            finish();
        }
        else if(R.id.imgv_undo == id)
        {
            if(mInpaintCustomView != null)
            {
                mInpaintCustomView.undoInpaint();
            }
        }
        else if(R.id.imgv_redo == id)
        {
            if(mInpaintCustomView != null)
            {
                mInpaintCustomView.redoInpaint();
            }
        }
        else if(R.id.flayout_brush == id)
        {
            onBrushClick();
        }
        else if(R.id.flayout_eraser == id)
        {
            onEraserClick();
        }
        else if(R.id.llayout_input_prompt == id)
        {
            // Tapping the collapsed prompt row reverses the reference-image state: the text and
            // the reference bitmap are cleared and the editor and upload area come back. Generate
            // stays disabled until text is typed or another reference is picked.
            mPrompt = "";
            mPromptEt.setText(mPrompt);

            mReferenceBitmap = null;
            mReferenceImgView.setImageBitmap(null);

            mInputPromptLayout.setVisibility(View.GONE);
            mEditPromptLayout.setVisibility(View.VISIBLE);
            mUploadRefImageLayout.setVisibility(View.VISIBLE);
            mPreviewRefImageLayout.setVisibility(View.GONE);
            updateGenerateButtonEnable();
        }
        else if(R.id.txt_random_prompt == id)
        {
            // setText fires onTextChanged, which copies the text into mPrompt and refreshes the
            // generate button. An empty suggestion leaves the current text in place.
            String prompt = AIManager.getInstance().getAIReplaceRandomPrompt(AIReplaceActivity.this);
            if(!TextUtils.isEmpty(prompt))
            {
                mPromptEt.setText(prompt);
            }
        }
        else if(R.id.txt_clear_prompt == id)
        {
            mPromptEt.setText("");
        }
        else if(R.id.llayout_upload_ref_image == id
                || R.id.txt_upload_ref_image == id)
        {
            // The result comes back through onActivityResult under this request code.
            PhotoPickerActivity.launchActivityForResult(AIReplaceActivity.this, Const.REQUEST_CODE_GET_AI_REPLACE_REFERENCE_IMAGE, 0, "");
        }
        else if(R.id.llayout_generate == id)
        {
            if(UserManager.getInstance().isUserLogin())
            {
                checkQuotaAndStartGenerate();
            }
            else
            {
                // The flag tells onEventReceive that this login was started for a generate
                // request, so generation can resume once the login succeeds.
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_EXECUTE_AI_REPLACE);
                LoginActivity.launchActivity(AIReplaceActivity.this);
            }
        }
    }

    /**
     * Reads the quota field that matches the user type: aiRemainTimes for VIP users and
     * fileDownload for others. Only a non-VIP user with a count of zero or less sees the quota
     * dialog. For example, a non-VIP user with fileDownload 0 gets the dialog, while a VIP user
     * goes on whatever the count. Without a painted mask the scribble guide is shown again instead
     * of generating.
     */
    private void checkQuotaAndStartGenerate()
    {
        int remainTimes = 0;
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        if(userInfo != null)
        {
            if(UserManager.getInstance().isVip())
            {
                remainTimes = userInfo.aiRemainTimes;
            }
            else
            {
                remainTimes = userInfo.fileDownload;
            }
        }
        if(!UserManager.getInstance().isVip() && remainTimes <= 0)
        {
            // 弹出提示费余额不足
            AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
        }
        else
        {
            if(mInpaintCustomView == null)
            {
                return;
            }

            if(!mInpaintCustomView.hasScribbleBitmap())
            {
                showGuideScribbleLayout();
            }
            else
            {
                // The photo and the painted mask both come from the inpaint view;
                // AIReplaceGenerateActivity is only started when both are non-null.
                Bitmap inputBitmap = mInpaintCustomView.getBitmap();
                Bitmap maskBitmap = mInpaintCustomView.getScribbleBitmap();
                if(inputBitmap != null && maskBitmap != null)
                {
                    AIReplaceGenerateActivity.launchActivity(AIReplaceActivity.this,
                            inputBitmap, mInputBitmapHasAlpha, maskBitmap,
                            mReferenceBitmap, mReferenceBitmapHasAlpha, mPrompt);
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_replace);

        mUndoImgView = (ImageView) findViewById(R.id.imgv_undo);
        mRedoImgView = (ImageView) findViewById(R.id.imgv_redo);
        mInpaintCustomView = (PhotoInpaintView) findViewById(R.id.customv_inpaint_view);
        mScribbleGuideLayout = (LinearLayout) findViewById(R.id.llayout_scribble_guide);

        mBrushLayout = (FrameLayout) findViewById(R.id.flayout_brush);
        mBrushImgView = (ImageView) findViewById(R.id.imgv_brush);
        mEraserLayout = (FrameLayout) findViewById(R.id.flayout_eraser);
        mEraserImgView = (ImageView) findViewById(R.id.imgv_eraser);
        mThicknessSeekbar = (SeekBar) findViewById(R.id.sb_thickness);
        mThicknessValueTextView = (TextView) findViewById(R.id.txt_thickness_value);
        mEditPromptLayout = (ConstraintLayout) findViewById(R.id.clayout_edit_prompt);
        mInputPromptLayout = (LinearLayout) findViewById(R.id.llayout_input_prompt);
        mPromptEt = (EditText) findViewById(R.id.et_prompt);

        mUploadRefImageLayout = (LinearLayout) findViewById(R.id.llayout_upload_ref_image);
        mPreviewRefImageLayout = (ConstraintLayout) findViewById(R.id.clayout_preview_ref_image);
        mReferenceImgView = (ImageView) findViewById(R.id.imgv_ref_image);

        mGenerateLayout = (LinearLayout) findViewById(R.id.llayout_generate);
        mGenerateQuotaTxtView = (TextView) findViewById(R.id.txt_generate_quota);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        mUndoImgView.setOnClickListener(this);
        mRedoImgView.setOnClickListener(this);
        mBrushLayout.setOnClickListener(this);
        mEraserLayout.setOnClickListener(this);
        mThicknessSeekbar.setOnSeekBarChangeListener(this);
        findViewById(R.id.txt_random_prompt).setOnClickListener(this);
        findViewById(R.id.txt_clear_prompt).setOnClickListener(this);
        mInputPromptLayout.setOnClickListener(this);

        mUploadRefImageLayout.setOnClickListener(this);
        findViewById(R.id.txt_upload_ref_image).setOnClickListener(this);

        mGenerateLayout.setOnClickListener(this);

        mPromptEt.addTextChangedListener(this);

        // Undo and redo start disabled; PhotoInpaintView turns them on later through
        // onInpaintUndoEnabled and onInpaintRedoEnabled.
        mUndoImgView.setEnabled(false);
        mRedoImgView.setEnabled(false);

        // The working folder under Const.FILE_ROOT_PATH is created if missing before the inpaint
        // view is given it.
        String rootPath = Const.FILE_ROOT_PATH + "image_replace/";
        File rootFile = new File(rootPath);
        if(!rootFile.exists())
        {
            rootFile.mkdirs();
        }
        mInpaintCustomView.setRootPath(rootPath);
        mInpaintCustomView.setOnPhotoInpaintListener(this);

        // 初始化输入图片
        mInputBitmap = AIManager.getInstance().getAIReplaceBitmap();
        mInputBitmapHasAlpha = AIManager.getInstance().getAIReplaceBitmapHasAlpha();
        if(getIntent() != null)
        {
            mSampleImageUrl = getIntent().getStringExtra("EXTRA_IMAGE_URL");
        }
        if(!TextUtils.isEmpty(mSampleImageUrl))
        {
            // Skipping both the memory and disk caches means each sample is fetched again on every
            // launch.
            Glide.with(this).asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(mSampleImageUrl).into(new CustomTarget<Bitmap>()
                    {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                        {
                            if(resource != null)
                            {
                                // Posting to the view's queue runs the setup on the main thread,
                                // after the view has been attached and laid out.
                                mInpaintCustomView.post(() ->
                                {
                                    Bitmap bitmap = resource;
                                    // The scale is the smaller of the two 2048/side ratios, so the
                                    // longer side is what reaches the limit. For a 4000x3000 image
                                    // the ratios are 0.512 and about 0.683, so 0.512 is used,
                                    // giving about 2048x1536.
                                    if(bitmap.getWidth() > 2048 || bitmap.getHeight() > 2048)
                                    {
                                        float ratio = 2048f / bitmap.getWidth();
                                        float ratio1 = 2048f / bitmap.getHeight();
                                        float finalRatio = Math.min(ratio, ratio1);
                                        bitmap = ImageUtil.scaleBitmap(bitmap, finalRatio, finalRatio);
                                    }

                                    // The same bitmap is set as both the origin and the working
                                    // image. The guide then prompts the user to paint.
                                    mInpaintCustomView.setOriginBitmap(bitmap);
                                    mInpaintCustomView.setBitmap(bitmap);
                                    showGuideScribbleLayout();
                                });
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder)
                        {

                        }
                    });
        }
        else if(mInputBitmap != null)
        {
            mInpaintCustomView.post(() ->
            {
                Bitmap bitmap = mInputBitmap;
                // Same cap as the sample path: a 3000x5000 photo gives ratios of about 0.683 and
                // 0.410, so 0.410 is used, giving about 1229x2048.
                if(bitmap.getWidth() > 2048 || bitmap.getHeight() > 2048)
                {
                    float ratio = 2048f / bitmap.getWidth();
                    float ratio1 = 2048f / bitmap.getHeight();
                    float finalRatio = Math.min(ratio, ratio1);
                    bitmap = ImageUtil.scaleBitmap(bitmap, finalRatio, finalRatio);
                }
                mInpaintCustomView.setOriginBitmap(bitmap);
                mInpaintCustomView.setBitmap(bitmap);
                showGuideScribbleLayout();
            });
        }

        // setProgress notifies onProgressChanged when the value changes, which pushes the matching
        // thickness to the inpaint view.
        mThicknessProgressValue = 35;
        if(mThicknessSeekbar != null)
        {
            mThicknessSeekbar.setProgress(mThicknessProgressValue);
        }
        // The screen opens with the brush selected.
        onBrushClick();
        // Disabled until a prompt or reference exists; see updateGenerateButtonEnable.
        mGenerateLayout.setEnabled(false);
    }

    /**
     * The seek bar value is mapped by ConvertUtil within bounds of 0.04 and 0.20, given here as
     * ratios.
     */
    private int convertProgressToThickness(int progress)
    {
        float minThicknessRatio = 0.04f;
        float maxThicknessRatio = 0.20f;
        int thickness = ConvertUtil.convertProgressToThickness(minThicknessRatio, maxThicknessRatio, progress);
        return thickness;
    }

    private void showGuideScribbleLayout()
    {
        // Alpha is reset to fully opaque because an earlier fade leaves the layout at 0. The guide
        // then stays for 2000 ms, fades over 500 ms and is set to GONE when the fade ends.
        mScribbleGuideLayout.setAlpha(1.0f);
        mScribbleGuideLayout.setVisibility(View.VISIBLE);
        new Handler().postDelayed(() ->
        {
            mScribbleGuideLayout.animate().alpha(0.0f).setDuration(500L)
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            mScribbleGuideLayout.setVisibility(View.GONE);
                        }
                    });
        }, 2000);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onEventReceive(int type, Intent intent)
    {
        super.onEventReceive(type, intent);
        // Success, cancel and failure are handled together so the pending flag is cleared in every
        // case. Generation only resumes on a successful login.
        if(type == ReceiverAction.ACTION_USER_LOGIN || type == ReceiverAction.ACTION_USER_LOGIN_CANCEL || type == ReceiverAction.ACTION_USER_LOGIN_FAILED)
        {
            int flag = LoginManager.getInstance().getLoginResultFlag();
            // Other login flows leave a different flag, so their logins do not start generation
            // here.
            if(LoginManager.RESULT_FLAG_EXECUTE_AI_REPLACE == flag)
            {
                // 执行重绘操作
                if(type == ReceiverAction.ACTION_USER_LOGIN)
                {
                    checkQuotaAndStartGenerate();
                }

                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
            }
        }
        else if(type == ReceiverAction.ACTION_USER_INFO_CHANGED)
        {
            // The quota label is only refreshed when a user-info change event arrives.
            updateGenerateButtonText();
        }
    }

    @Override
    public void onInpaintCompareEnabled(boolean enabled)
    {

    }

    @Override
    public void onInpaintRedoEnabled(boolean enabled)
    {
        // Selected mirrors enabled so the icon's appearance follows its availability.
        mRedoImgView.setEnabled(enabled);
        mRedoImgView.setSelected(enabled);
    }

    @Override
    public void onInpaintUndoEnabled(boolean enabled)
    {
        mUndoImgView.setEnabled(enabled);
        mUndoImgView.setSelected(enabled);
    }

    private void onBrushClick()
    {
        // Brush and eraser selection states are kept mutually exclusive on both the frame and its
        // icon.
        mBrushLayout.setSelected(true);
        mBrushImgView.setSelected(true);
        mEraserLayout.setSelected(false);
        mEraserImgView.setSelected(false);
        if(mInpaintCustomView != null)
        {
            mInpaintCustomView.setScribbleEnable(true);
            // 画笔模式
            mInpaintCustomView.setScribbleMode(1);
        }
    }

    private void onEraserClick()
    {
        mBrushLayout.setSelected(false);
        mBrushImgView.setSelected(false);
        mEraserLayout.setSelected(true);
        mEraserImgView.setSelected(true);
        if(mInpaintCustomView != null)
        {
            mInpaintCustomView.setScribbleEnable(true);
            // 橡皮擦模式
            mInpaintCustomView.setScribbleMode(100);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // The progress value is stored, shown as plain text, and converted to a thickness for the
        // view on every change, whether it came from the user or from code.
        mThicknessProgressValue = progress;
        if(mThicknessValueTextView != null)
        {
            mThicknessValueTextView.setText(String.valueOf(progress));
        }
        if(mInpaintCustomView != null)
        {
            mInpaintCustomView.setScribbleThickness(convertProgressToThickness(mThicknessProgressValue));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Only a logged-in user's info is refreshed on each return to the screen; the quota label
        // follows through the ACTION_USER_INFO_CHANGED event.
        if(UserManager.getInstance().isUserLogin())
        {
            UserManager.getInstance().updateUserInfo();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Every edit, including setText calls made by this class, keeps mPrompt in step with the
        // field and re-checks the generate button.
        mPrompt = s.toString();
        updateGenerateButtonEnable();
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    private void updateGenerateButtonEnable()
    {
        // Either input is enough: a reference with an empty prompt, or a prompt with no reference,
        // both enable the button. With no reference and only "" it stays disabled.
        boolean isEnable = (mReferenceBitmap != null) || !TextUtils.isEmpty(mPrompt);
        mGenerateLayout.setEnabled(isEnable);
    }

    private void updateGenerateButtonText()
    {
        // The label only shows for logged-in non-VIP users, as the remaining_num_format text with
        // their fileDownload count. VIP users and logged-out users see no label, even though a VIP
        // count is still read.
        if(UserManager.getInstance().isUserLogin())
        {
            int remainTimes = 0;

            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if(userInfo != null)
            {
                if(UserManager.getInstance().isVip())
                {
                    remainTimes = userInfo.aiRemainTimes;
                }
                else
                {
                    remainTimes = userInfo.fileDownload;
                }
            }

            if(!UserManager.getInstance().isVip())
            {
                mGenerateQuotaTxtView.setVisibility(View.VISIBLE);
                String quotaStr = String.format(getString(R.string.remaining_num_format), remainTimes);
                mGenerateQuotaTxtView.setText(quotaStr);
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
}
