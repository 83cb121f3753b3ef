/*
 * Runs the AI image-expansion screen: it places an input bitmap on a larger target canvas, sends
 * it to be expanded, shows the result, and lets the user regenerate or save it. The bitmap is
 * stored in the AIManager singleton by launchActivity, and onCreate reads it back. The target size
 * and the image's placement come from intent extras. The bitmap is uploaded once and its URL is
 * cached, so a regenerate goes straight to the expand request. Progress and completion callbacks
 * drive the loading animation and queue text. The current task id lets onDestroy cancel a request
 * that is still running.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.manager.AIManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.ui.dialog.DesignSavePromptDialog;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.QMUI.QMUIDisplayHelper;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;

/**
 * Listens for its own back, remake and save clicks, and reacts to the user-info-changed broadcast
 * through onEventReceive.
 */
public class AIExpandGenerateActivity extends BaseFragmentActivity implements View.OnClickListener
{
    /**
     * Intent extra keys carry only the numbers; the bitmap itself travels through AIManager.
     */
    private final static String EXTRA_AI_EXPAND_TARGET_WIDTH = "EXTRA_AI_EXPAND_TARGET_WIDTH";
    private final static String EXTRA_AI_EXPAND_TARGET_HEIGHT = "EXTRA_AI_EXPAND_TARGET_HEIGHT";
    private final static String EXTRA_AI_EXPAND_IMAGE_POSITION_X = "EXTRA_AI_EXPAND_IMAGE_POSITION_X";
    private final static String EXTRA_AI_EXPAND_IMAGE_POSITION_Y = "EXTRA_AI_EXPAND_IMAGE_POSITION_Y";
    private final static String EXTRA_AI_EXPAND_IMAGE_WIDTH = "EXTRA_AI_EXPAND_IMAGE_WIDTH";
    private final static String EXTRA_AI_EXPAND_IMAGE_HEIGHT = "EXTRA_AI_EXPAND_IMAGE_HEIGHT";
    private final static String EXTRA_AI_EXPAND_IMAGE_ROTATE = "EXTRA_AI_EXPAND_IMAGE_ROTATE";

    /**
     * Matched in onRequestPermissionsResult so that a save interrupted by the permission prompt
     * resumes after the grant.
     */
    private final static int PERMISSION_REQUEST_CODE_SAVE = 10170;

    private Bitmap mInputBitmap = null;
    private boolean mInputBitmapHasAlpha = false;
    private int mInputTargetWidth = 0;
    private int mInputTargetHeight = 0;

    /**
     * Placement of the image on the target canvas, in target-canvas pixels, since the preview
     * draws with them on a canvas of exactly mInputTargetWidth by mInputTargetHeight; the rotation
     * is in degrees, as Matrix.postRotate takes it.
     */
    private int mInputImagePosX = 0;
    private int mInputImagePosY = 0;
    private int mInputImageWidth = 0;
    private int mInputImageHeight = 0;
    private int mInputImageRotate = 0;

    // Bitmap prepared for expanding
    private Bitmap mExpandBitmap;

    // Uploaded expand image url
    private String mExpandImageUrl;
    // Current expand task id if not null
    private String mTaskId;

    // Preview bitmap for display, the background is transparent unit
    private Bitmap mExpandPreviewBitmap;
    // Result bitmap
    private Bitmap mExpandResultBitmap;

    // Self views
    private FrameLayout mContentLayout;
    private ImageView mPreviewImgView;

    // Queue and progress
    private LinearLayout mProcessAnimLayout;
    private LottieAnimationView mProcessLottieView;
    private TextView mProcessDescTxtView;
    /**
     * Holds the first positive queue total reported in a run, so the shown total stays fixed while
     * the position counts down; it is reset to 0 at each run.
     */
    private int mQueueTotalNum;

    /**
     * Hidden while a generation runs; it becomes visible again only in onEventReceive.
     */
    private LinearLayout mRemakeAndSaveLayout;

    /**
     * Does nothing when the bitmap is null; the bitmap must be stored in AIManager before the
     * activity starts, because onCreate reads it from there.
     */
    public static void launchActivity(Context context, Bitmap inputBitmap, boolean hasAlpha, int targetWidth, int targetHeight, int posX, int posY, int width, int height, int rotate)
    {
        if(inputBitmap == null)
        {
            return;
        }

        AIManager.getInstance().setAIExpandBitmap(inputBitmap, hasAlpha);
        Intent intent = new Intent(context, AIExpandGenerateActivity.class);
        intent.putExtra(EXTRA_AI_EXPAND_TARGET_WIDTH, targetWidth);
        intent.putExtra(EXTRA_AI_EXPAND_TARGET_HEIGHT, targetHeight);
        intent.putExtra(EXTRA_AI_EXPAND_IMAGE_POSITION_X, posX);
        intent.putExtra(EXTRA_AI_EXPAND_IMAGE_POSITION_Y, posY);
        intent.putExtra(EXTRA_AI_EXPAND_IMAGE_WIDTH, width);
        intent.putExtra(EXTRA_AI_EXPAND_IMAGE_HEIGHT, height);
        intent.putExtra(EXTRA_AI_EXPAND_IMAGE_ROTATE, rotate);
        context.startActivity(intent);
    }

    /**
     * Runs once from onCreate: it caps the bitmap size, sizes the preview container to the target
     * aspect ratio, then starts the first expansion.
     */
    private void prepareAndDoExpand()
    {
        if(mInputBitmap == null)
        {
            return;
        }

        mExpandBitmap = mInputBitmap;
        // Caps the longer side at 2000 px while keeping the aspect ratio; for example, 4000x3000
        // gives ratio min(0.5, 0.667) = 0.5, so the result is 2000x1500. Smaller bitmaps are used
        // as the same object.
        if(mInputBitmap.getWidth() > 2000 || mInputBitmap.getHeight() > 2000)
        {
            float ratio = Math.min(2000.0f / mInputBitmap.getWidth(), 2000.0f / mInputBitmap.getHeight());
            mExpandBitmap = ImageUtil.scaleBitmap(mInputBitmap, ratio, ratio);
        }

        // The available area is 93% of the screen width, and the screen height minus the status
        // bar, the navigation bar and 170 dp for the other controls.
        float expectWidth = ScreenUtil.getRawScreenWidth(this) * 0.93f;
        float expectHeight = ScreenUtil.getRawScreenHeight(this) - QMUIDisplayHelper.getStatusBarHeight(this) - QMUIDisplayHelper.getNavMenuHeight(this) - ScreenUtil.dp2px(170.0f);
        // Fits the target aspect into that area: with a 1000x2000 target (0.5) and an area of
        // 1000x1800 (0.556), the height is limited, so the width becomes 0.5 * 1800 = 900 and the
        // height stays 1800. onCreate guarantees both target sides are above zero before this
        // division.
        if(((float)mInputTargetWidth / (float)mInputTargetHeight) < (expectWidth / expectHeight))
        {
            expectWidth = ((float)mInputTargetWidth / (float)mInputTargetHeight) * expectHeight;
        }
        else
        {
            expectHeight = ((float)mInputTargetHeight / (float)mInputTargetWidth) * expectWidth;
        }

        // The cast requires flayout_content's parent in the layout to be a LinearLayout.
        LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) mContentLayout.getLayoutParams();
        contentLayoutParams.width = (int)expectWidth;
        contentLayoutParams.height = (int)expectHeight;
        mContentLayout.setLayoutParams(contentLayoutParams);

        doExpandImpl();
    }

    /**
     * Shared by the first run and by remake: it hides the action buttons, shows the placed-input
     * preview, and starts the animation before any request is made.
     */
    private void doExpandImpl()
    {
        mRemakeAndSaveLayout.setVisibility(View.INVISIBLE);

        // Reset preview image view
        resetPreviewView();

        // Start process animation
        mQueueTotalNum = 0;
        mProcessAnimLayout.setVisibility(View.VISIBLE);
        mProcessLottieView.playAnimation();
        mProcessDescTxtView.setVisibility(View.INVISIBLE);

        // Stores the task id on every report so onDestroy can cancel it. Text appears only once
        // queuePos is above 0. For example, position 3 with a total of 10 is formatted as 3 and
        // 10, while position 1, or a total not above 1, shows the plain processing text.
        Callback.OnComplete3<String, Integer, Integer> progressCb = new Callback.OnComplete3<String, Integer, Integer>()
        {
            @Override
            public void onComplete(String taskId, Integer queuePos, Integer queueTotal)
            {
                mTaskId = taskId;
                if(queuePos > 0)
                {
                    // Only the first positive total is kept; later totals in the same run are
                    // ignored.
                    if(mQueueTotalNum == 0 && queueTotal > 0)
                    {
                        mQueueTotalNum = queueTotal;
                    }

                    mProcessDescTxtView.setVisibility(View.VISIBLE);
                    if(queuePos > 1 && mQueueTotalNum > 1)
                    {
                        mProcessDescTxtView.setText(String.format(getString(R.string.queue_progress_desc_format), queuePos, mQueueTotalNum));
                    }
                    else
                    {
                        mProcessDescTxtView.setText(R.string.processing);
                    }
                }
            }
        };
        // Called once per run, on success or failure, and also by the upload-failure path. It
        // stops the animation and clears mTaskId so onDestroy does not cancel a finished task.
        Callback.OnComplete4<Integer, Integer, String, Bitmap> completeCb = new Callback.OnComplete4<Integer, Integer, String, Bitmap>()
        {
            @Override
            public void onComplete(Integer errorCode, Integer apiCode, String msg, Bitmap bitmap)
            {
                mProcessAnimLayout.setVisibility(View.GONE);
                mProcessLottieView.cancelAnimation();

                // On failure mExpandResultBitmap is left unchanged, and the preview keeps showing
                // the placed input drawn by resetPreviewView.
                if(bitmap != null)
                {
                    mExpandResultBitmap = bitmap;
                    mPreviewImgView.setImageBitmap(bitmap);
                }
                else
                {
                    // Error code -3 with API code -1 and a non-empty message shows that message;
                    // every other failure, including the upload's -10/-10, shows the numeric codes
                    // instead.
                    if (-3 == errorCode && -1 == apiCode && !TextUtils.isEmpty(msg))
                    {
                        ToastUtil.showShort(msg);
                    }
                    else
                    {
                        ToastUtil.showShort(String.format("AIExpand failed, code:%d, apiCode:%d", errorCode, apiCode));
                    }
                }

                mTaskId = null;

                // Update user info
                UserManager.getInstance().updateUserInfo();
            }
        };

        // A URL cached by an earlier upload in this activity lets remake skip the upload.
        if(!TextUtils.isEmpty(mExpandImageUrl))
        {
            AIManager.getInstance().doAIExpand(mExpandImageUrl, mInputTargetWidth, mInputTargetHeight, mInputImagePosX, mInputImagePosY, mInputImageWidth, mInputImageHeight, mInputImageRotate, progressCb, completeCb);
        }
        else
        {
            // Upload expand image
            AIManager.getInstance().uploadAIExpandImage(mExpandBitmap, mInputBitmapHasAlpha, new Callback.OnComplete2<Boolean, String>()
            {
                @Override
                public void onComplete(Boolean success, String imageUrl)
                {
                    if(success)
                    {
                        // Caches the URL so later remakes reuse it instead of uploading again.
                        mExpandImageUrl = imageUrl;
                        AIManager.getInstance().doAIExpand(mExpandImageUrl, mInputTargetWidth, mInputTargetHeight, mInputImagePosX, mInputImagePosY, mInputImageWidth, mInputImageHeight, mInputImageRotate, progressCb, completeCb);
                    }
                    else
                    {
                        // Sends an upload failure through the same completion path, so the
                        // animation stops and a toast with code -10 and apiCode -10 is shown.
                        completeCb.onComplete(-10, -10, null, null);
                    }
                }
            });
        }
    }

    /**
     * Builds the preview once and reuses it on later calls; if any target or placement size is 0
     * or less, it returns without setting an image.
     */
    private void resetPreviewView()
    {
        if(mExpandPreviewBitmap != null)
        {
            mPreviewImgView.setImageBitmap(mExpandPreviewBitmap);
        }
        else if(mExpandBitmap != null)
        {
            if(mInputTargetWidth <= 0 || mInputTargetHeight <= 0 || mInputImageWidth <= 0 || mInputImageHeight <= 0)
            {
                return;
            }

            // Scales the bitmap to its placed size, translates it to its position, and then
            // rotates it about the center of the placed rectangle. The scale is taken from
            // mExpandBitmap's own size, so a downscaled bitmap still lands at the target-canvas
            // placement. For example, a 2000 px wide bitmap placed 500 wide gets scaleX 0.25.
            Matrix imageMatrix = new Matrix();
            float scaleX = mInputImageWidth / (float)mExpandBitmap.getWidth();
            float scaleY = mInputImageHeight / (float)mExpandBitmap.getHeight();
            imageMatrix.postScale(scaleX, scaleY);
            imageMatrix.postTranslate(mInputImagePosX, mInputImagePosY);
            if(mInputImageRotate != 0)
            {
                // The rotation comes after the translation, so the pivot is in canvas coordinates;
                // rotating earlier would need a pivot relative to the unscaled bitmap.
                imageMatrix.postRotate(mInputImageRotate, mInputImagePosX + mInputImageWidth / 2.0f, mInputImagePosY + mInputImageHeight / 2.0f);
            }

            Paint tempPaint = new Paint();
            tempPaint.setAntiAlias(true);
            tempPaint.setFilterBitmap(true);
            tempPaint.setDither(true);
            // The canvas is the full target size, with an alpha channel, so the area the expansion
            // will fill shows the tiled transparency pattern.
            mExpandPreviewBitmap = Bitmap.createBitmap(mInputTargetWidth, mInputTargetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mExpandPreviewBitmap);

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.edit_transparent_unit);
            Shader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            tempPaint .setShader(shader);
            // The pattern tile repeats in both directions across the whole canvas before the image
            // is drawn on top.
            canvas.drawRect(new Rect(0, 0, mInputTargetWidth, mInputTargetHeight), tempPaint);

            // The same antialiased, filtered paint is reused for the image once the pattern shader
            // is removed.
            tempPaint .setShader(null);
            canvas.drawBitmap(mExpandBitmap, imageMatrix, tempPaint);

            mPreviewImgView.setImageBitmap(mExpandPreviewBitmap);
        }
    }

    /**
     * Does nothing until a result exists. Users who are not VIP get a small-watermark copy, while
     * the stored result stays unmarked. The loading dialog is dismissed in the async callback,
     * whatever the outcome.
     */
    private void saveImpl()
    {
        if(mExpandResultBitmap == null)
        {
            return;
        }

        Bitmap saveBitmap = mExpandResultBitmap;
        if(!UserManager.getInstance().isVip())
        {
            saveBitmap = EditUtils.getWatermarkBitmap(this, mExpandResultBitmap, EditUtils.WATER_MARKER_TYPE.SMALL_MARKER);
        }

        ProgressUtils.showLoadingDialog(this, getString(R.string.saving), 1);
        // Passes the input's alpha flag and a quality of 100 to the album save.
        ImageUtil.saveBitmapToAlbumAsync(this, saveBitmap, mInputBitmapHasAlpha, 100, new Callback.OnComplete1<Boolean>()
        {
            @Override
            public void onComplete(Boolean isSuccess)
            {
                ProgressUtils.dismissLoadingDialog();
                if(isSuccess)
                {
                    ToastUtil.showShort(R.string.save_succeed);
                }
                else
                {
                    ToastUtil.showShort(R.string.save_failed);
                }
            }
        });
    }

    /**
     * The views are bound before any work starts, because prepareAndDoExpand and its callbacks use
     * them. Missing extras default to 0, and a zero target size, like a null bitmap, leaves the
     * screen without starting an expansion.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ai_expand_generate);
        mContentLayout = (FrameLayout)findViewById(R.id.flayout_content);
        mPreviewImgView = (ImageView)findViewById(R.id.imgv_preview);
        mProcessAnimLayout = (LinearLayout)findViewById(R.id.llayout_anim);
        mProcessLottieView = (LottieAnimationView)findViewById(R.id.lottiev_anim);
        mProcessDescTxtView = (TextView)findViewById(R.id.txt_anim_desc);
        mRemakeAndSaveLayout = (LinearLayout)findViewById(R.id.llayout_remake_and_save);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.llayout_remake).setOnClickListener(this);
        findViewById(R.id.llayout_save).setOnClickListener(this);

        mInputBitmap = AIManager.getInstance().getAIExpandBitmap();
        mInputBitmapHasAlpha = AIManager.getInstance().getAIExpandBitmapHasAlpha();
        if(getIntent() != null)
        {
            mInputTargetWidth = getIntent().getIntExtra(EXTRA_AI_EXPAND_TARGET_WIDTH, 0);
            mInputTargetHeight = getIntent().getIntExtra(EXTRA_AI_EXPAND_TARGET_HEIGHT, 0);
            mInputImagePosX = getIntent().getIntExtra(EXTRA_AI_EXPAND_IMAGE_POSITION_X, 0);
            mInputImagePosY = getIntent().getIntExtra(EXTRA_AI_EXPAND_IMAGE_POSITION_Y, 0);
            mInputImageWidth = getIntent().getIntExtra(EXTRA_AI_EXPAND_IMAGE_WIDTH, 0);
            mInputImageHeight = getIntent().getIntExtra(EXTRA_AI_EXPAND_IMAGE_HEIGHT, 0);
            mInputImageRotate = getIntent().getIntExtra(EXTRA_AI_EXPAND_IMAGE_ROTATE, 0);
        }

        if(mInputBitmap != null && mInputTargetWidth > 0 && mInputTargetHeight > 0)
        {
            prepareAndDoExpand();
        }
    }

    /**
     * Cancels only while a task id is set; the completion callback clears it, so a finished run is
     * not cancelled.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(!TextUtils.isEmpty(mTaskId))
        {
            AIManager.getInstance().cancelAIExpand(mTaskId);
        }
    }

    /**
     * Asks the base activity to handle the status bar, and paints it white.
     */
    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }

    @Override
    protected int getStateBarColor()
    {
        return Color.WHITE;
    }

    @Override
    public void onEventReceive(int eventId, Intent intent)
    {
        super.onEventReceive(eventId, intent);
        // A user-info change is the only thing that shows the remake and save buttons again after
        // a run.
        if(ReceiverAction.ACTION_USER_INFO_CHANGED == eventId)
        {
            mRemakeAndSaveLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the screen directly, the same way as the back button.
     */
    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    public void onClick(View view)
    {
        final int vid = view.getId();
        if(R.id.imgv_back == vid)
        {
            finish();
        }
        else if(R.id.llayout_remake == vid)
        {
            // Regenerating is allowed for VIP users, or for others while their user info has
            // fileDownload above 0; a null user info counts as no quota and shows the quota
            // dialog.
            if(UserManager.getInstance().isVip())
            {
                doExpandImpl();
            }
            else
            {
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                if(userInfo != null && userInfo.fileDownload > 0)
                {
                    doExpandImpl();
                }
                else
                {
                    AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
                }
            }
        }
        else if(R.id.llayout_save == vid)
        {
            // Users who are not VIP see the save prompt first, and its save action runs the same
            // permission check as the VIP path.
            if(!UserManager.getInstance().isVip())
            {
                DesignSavePromptDialog.showDialog(getSupportFragmentManager(), new DesignSavePromptDialog.OnDesignSavePromptListener()
                {
                    @Override
                    public void onSaveDesignClick()
                    {
                        // Without media write permission, the request is made under
                        // PERMISSION_REQUEST_CODE_SAVE, and the save continues in
                        // onRequestPermissionsResult.
                        if(PermissionUtil.lackMediaWritePermission())
                        {
                            PermissionUtil.requestMediaWritePermission(AIExpandGenerateActivity.this, PERMISSION_REQUEST_CODE_SAVE);
                        }
                        else
                        {
                            // Save design to album
                            saveImpl();
                        }
                    }
                });
            }
            else
            {
                if(PermissionUtil.lackMediaWritePermission())
                {
                    PermissionUtil.requestMediaWritePermission(this, PERMISSION_REQUEST_CODE_SAVE);
                }
                else
                {
                    // Save design to album
                    saveImpl();
                }
            }
        }
    }

    /**
     * Resumes the save only for this screen's request code and only when the helper reports the
     * permissions as granted; otherwise nothing is saved.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isPermissionGrant = PermissionUtil.checkPermissionsGrantResults(permissions, grantResults);
        if(PERMISSION_REQUEST_CODE_SAVE == requestCode && isPermissionGrant)
        {
            saveImpl();
        }
    }
}
