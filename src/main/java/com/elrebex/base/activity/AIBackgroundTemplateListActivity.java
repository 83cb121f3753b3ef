/*
 * Shows a subject cut out by matting on a white preview, plus a vertical list of recommended
 * templates and template categories, from which the user starts generation, repair, resizing or
 * custom generation. launchActivity stores the source bitmap and MattingResult in MattingManager.
 * onCreate reads them back, crops the subject out of resultBitmap by cropArea and places it in a
 * target canvas as mSubjectRt. mSubjectBitmap, mSubjectRt, mSubjectRotate and
 * mTargetWidth/mTargetHeight are shared state: the repair and dimension screens update them
 * through onActivityResult, updatePreviewView redraws from them, and every launched screen
 * receives them. A template tap passes a login check and a quota check before
 * AIBackgroundMakeActivity starts, and a login finished elsewhere resumes the tap through a
 * LoginManager flag read in onEventReceive.
 */
package com.elrebex.base.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.AIBackgroundEntryAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.manager.AIBackgroundManager;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.MattingManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.manager.VipPromotionManager;
import com.elrebex.base.model.AIBackgroundMakeDetail;
import com.elrebex.base.model.AIBackgroundTemplateCategory;
import com.elrebex.base.model.AIBackgroundTemplateContent;
import com.elrebex.base.model.DesignWorksContent;
import com.elrebex.base.model.MattingResult;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.ui.dialog.BaseDialog;
import com.elrebex.base.ui.dialog.DesignSaveAndShareDialog;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * AI换背景生成类型列表界面
 */
public class AIBackgroundTemplateListActivity extends BaseFragmentActivity implements View.OnClickListener, AIBackgroundEntryAdapter.OnAIBackgroundEntryListener {
    /**
     * Type id used to request the recommended list; categories whose itemId equals it are dropped
     * from the category list, since that list is requested on its own.
     */
    public static final long DEFAULT_MAKE_TEMPLATE_TYPEID = -1;

    private ImageView mPreviewImageView;
    private ImageView mRepairImgView;
    private ImageView mDimensionImgView;
    private RecyclerView mEntryRecyView;
    private AIBackgroundEntryAdapter mEntryAdpater;

    // 选中的模板内容
    private AIBackgroundTemplateContent mSelectedTemplateContent;
    /**
     * Image that was matted. It is passed as is to the repair, custom and make screens, always
     * together with mMattingInputBitmapHasAlpha.
     */
    private Bitmap mMattingInputBitmap;
    private boolean mMattingInputBitmapHasAlpha;

    // 抠图结果
    private MattingResult mMattingResultInfo;
    /**
     * Subject placement in the mTargetWidth x mTargetHeight canvas before rotation; mSubjectRotate
     * is in degrees about this rect's center, as updatePreviewView applies it.
     */
    private Rect mSubjectRt;
    private float mSubjectRotate;
    /**
     * Pixels cut from mMattingResultInfo.resultBitmap by cropArea; updatePreviewView stretches
     * them to fill mSubjectRt, so this bitmap's size and mSubjectRt's size may differ.
     */
    private Bitmap mSubjectBitmap;

    // 生成的画布宽和高
    private int mTargetWidth = 1200;
    private int mTargetHeight = 1200;

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // Repair and resize return early until onCreate has built a subject, so their screens
        // never get null inputs from here.
        int id = view.getId();
        if (R.id.imgv_back == id) {
            finish();
        } else if (R.id.imgv_repair == id) {
            // 修图
            if (mMattingResultInfo == null || mMattingResultInfo.resultBitmap == null) {
                return;
            }
            // The repair screen gets the source image plus a solid-color version of the matting
            // result as its mask; its result comes back under request code 3003 in
            // onActivityResult.
            Bitmap whiteMaskBitmapForRepair = ImageUtil.setSolidColor(mMattingResultInfo.resultBitmap, Color.BLACK);
            PhotoEditActivity.launchActivityForResult(
                    this,
                    Const.REQUEST_CODE_PHOTO_EDIT,
                    mMattingInputBitmap,
                    mMattingInputBitmapHasAlpha,
                    whiteMaskBitmapForRepair,
                    null,
                    null
            );
        } else if (R.id.imgv_dimension == id) {
            // Resizing needs a placed subject; the new size, rect and rotation come back under
            // request code 3004.
            if (mSubjectBitmap == null || mSubjectRt == null || mSubjectRt.isEmpty()) {
                return;
            }

            // 调整大小
            EditDimensionActivity.launchActivityForResult(this, Const.REQUEST_CODE_EDIT_DIMENSION, mTargetWidth, mTargetHeight, mSubjectBitmap, true, mSubjectRt, mSubjectRotate, AIBackgroundManager.getInstance().generateAIBackgroundEditDiminsionOriginalImageInfo(mMattingResultInfo));
        } else if (R.id.txt_custom == id) {
            //自定义
            AIBackgroundCustomActivity.launchActivity(this, mTargetWidth, mTargetHeight,mSubjectBitmap, mSubjectRt, mSubjectRotate, mMattingInputBitmap, mMattingInputBitmapHasAlpha, mMattingResultInfo);
        }
    }


    @Override
    public void onAIBackgroundCustomGenerateClick() {

    }

    @Override
    public void onAIBackgroundTemplateContentClick(AIBackgroundTemplateContent templateContent) {
        // Kept in a field so checkQuotaAndStartGenerate can use it now or later, after a login
        // event arrives.
        mSelectedTemplateContent = templateContent;
        if (UserManager.getInstance().isUserLogin()) {
            checkQuotaAndStartGenerate();
        } else {
            // This flag tells onEventReceive which action to resume when the login finishes.
            LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_EXECUTE_AI_BACKGROUND_WITH_TEMPLATE);
            LoginActivity.launchActivity(this);
        }
    }

    @Override
    public void onAIBackgroundMakeDetailClick(int position, AIBackgroundMakeDetail makeDetail) {

    }

    private void checkQuotaAndStartGenerate() {
        // 次数不足弹框
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // VIP users are counted by aiRemainTimes and others by fileDownload, but only non-VIP
        // users are blocked at zero or below; a VIP with 0 still proceeds. A null userInfo leaves
        // 0, which blocks a non-VIP user.
        int remainTimes = 0;
        if (userInfo != null) {
            if (UserManager.getInstance().isVip()) {
                remainTimes = userInfo.aiRemainTimes;
            } else {
                remainTimes = userInfo.fileDownload;
            }
        }

        if (!UserManager.getInstance().isVip() && remainTimes <= 0) {
            AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
            return;
        }

        // 生成模板
        if (mSelectedTemplateContent != null) {
            // The make screen gets the current canvas size, placement and rotation, so it starts
            // from what the preview shows; the template supplies only title and style.
            AIBackgroundMakeActivity.launchActivity(this, mTargetWidth, mTargetHeight, mSubjectBitmap, mSubjectRt, mSubjectRotate, mSelectedTemplateContent.title, mSelectedTemplateContent.style, null, "", null, mMattingInputBitmap, mMattingInputBitmapHasAlpha, mMattingResultInfo);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_background_template_list);
        mPreviewImageView = findViewById(R.id.imgv_preview);
        mRepairImgView = findViewById(R.id.imgv_repair);
        mDimensionImgView = findViewById(R.id.imgv_dimension);
        mEntryRecyView = findViewById(R.id.recyv_entry_list);
        findViewById(R.id.imgv_back).setOnClickListener(this);
        mRepairImgView.setOnClickListener(this);
        mDimensionImgView.setOnClickListener(this);
        findViewById(R.id.txt_custom).setOnClickListener(this);

        LinearLayoutManager layoutMgrManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mEntryRecyView.setLayoutManager(layoutMgrManager);
        mEntryAdpater = new AIBackgroundEntryAdapter();
        mEntryAdpater.setOnAIBackgroundEntryListener(this);
        mEntryRecyView.setAdapter(mEntryAdpater);
        mEntryRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Spacing is 5dp above the first entry and 12dp above every later one.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = ScreenUtil.dp2px(5);
                } else {
                    outRect.top = ScreenUtil.dp2px(12);
                }
            }
        });

        // 输出尺寸
        mTargetWidth = 1200;
        mTargetHeight = 1200;

        // 抠图结果
        Bitmap mattingBitmap = MattingManager.getInstance().getMattingBitmap();
        if (mattingBitmap != null) {
            // The activity keeps its own Bitmap from createBitmap rather than the field held by
            // MattingManager.
            mMattingInputBitmap = Bitmap.createBitmap(mattingBitmap);
        }
        mMattingInputBitmapHasAlpha = MattingManager.getInstance().getMattingBitmapHasAlpha();

        MattingResult mattingResultInfo = MattingManager.getInstance().getMattingResultInfo();
        // The activity keeps what clone() returns because the repair branch later reassigns
        // resultBitmap and cropArea on this object.
        mMattingResultInfo = mattingResultInfo != null ? mattingResultInfo.clone() : null;

        // A subject is built only from a complete matting result with a non-empty crop area.
        // Otherwise mSubjectBitmap and mSubjectRt stay null, the preview is never drawn, and the
        // repair and resize buttons do nothing.
        if (mMattingResultInfo != null && mMattingResultInfo.resultBitmap != null &&
                mMattingResultInfo.cropArea != null && !mMattingResultInfo.cropArea.isEmpty()) {
            mSubjectBitmap = ImageUtil.getCropBitmap(mMattingResultInfo.resultBitmap, mMattingResultInfo.cropArea);
            // Initial placement depends on canvas size, subject size and whether the crop area
            // sits at the layout bottom; rotation starts at zero.
            mSubjectRt = AIBackgroundManager.getInstance().generateAIBackgroundSubjectRt(mTargetWidth, mTargetHeight, mSubjectBitmap.getWidth(), mSubjectBitmap.getHeight(), mMattingResultInfo.cropAreaIsLayoutBottom());
            mSubjectRotate = 0;
            updatePreviewView();
        }

        // 请求推荐模板列表
        requestRecommendTemplateList();

        // 请求模板类别列表
        requestTemplateCategoryList();

        // 发送广播事件
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_FINISH_PHOTO_PICKER_ACTIVITY);
    }

    private void requestRecommendTemplateList() {
        // A null, failed or empty response leaves the adapter unchanged; onError and onCompleted
        // only call super.
        Api.getInstance().getAIBackgroundTemplateList(DEFAULT_MAKE_TEMPLATE_TYPEID).subscribe(new ApiListener<BaseListResponse<AIBackgroundTemplateContent>>() {

            @Override
            public void onCompleted() {
                super.onCompleted();

            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);

            }

            @Override
            public void onResponse(BaseListResponse<AIBackgroundTemplateContent> listResponse) {
                if (listResponse == null || !listResponse.isSucceed() || listResponse.getResultList() == null) {
                    return;
                }

                List<AIBackgroundTemplateContent> recommendTemplateList = listResponse.getResultList().getList();
                if (recommendTemplateList == null || recommendTemplateList.isEmpty()) {
                    return;
                }

                if (mEntryAdpater != null) {
                    mEntryAdpater.setRecommendTemplateList(recommendTemplateList);
                }
            }
        });
    }

    private void requestTemplateCategoryList() {
        Api.getInstance().getAIBackgroundTemplateCategoryList(1, 30).subscribe(new ApiListener<BaseListResponse<AIBackgroundTemplateCategory>>() {

            @Override
            public void onCompleted() {
                super.onCompleted();

            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);

            }

            @Override
            public void onResponse(BaseListResponse<AIBackgroundTemplateCategory> listResponse) {
                // Same guards as the recommended request: anything missing leaves the adapter
                // untouched.
                if (listResponse == null || !listResponse.isSucceed() || listResponse.getResultList() == null) {
                    return;
                }

                List<AIBackgroundTemplateCategory> templateCategoryList = listResponse.getResultList().getList();
                if (templateCategoryList == null || templateCategoryList.isEmpty()) {
                    return;
                }

                if (mEntryAdpater != null) {
                    List<AIBackgroundTemplateCategory> filterTemplateCategoryList = new ArrayList<>();
                    for (AIBackgroundTemplateCategory templateCategory : templateCategoryList) {
                        // This entry is skipped because the recommended list is fetched separately
                        // with the same id.
                        if (DEFAULT_MAKE_TEMPLATE_TYPEID == templateCategory.itemId) {
                            continue;
                        }
                        filterTemplateCategoryList.add(templateCategory);
                    }
                    mEntryAdpater.setTemplateCategorys(filterTemplateCategoryList);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // checkQuotaAndStartGenerate reads getUserInfo(), so a logged-in user's info is updated
        // each time this page returns to the foreground.
        if (UserManager.getInstance().isUserLogin()) {
            UserManager.getInstance().updateUserInfo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Const.REQUEST_CODE_PHOTO_EDIT == requestCode) {
            // 修图完成
            if (RESULT_OK == resultCode) {
                // The repaired image is read from EditAssistManager rather than from the Intent; a
                // null result keeps the old subject.
                Bitmap repairResultBitmap = EditAssistManager.getInstance().getEditResultBitmap();
                if (repairResultBitmap == null) {
                    return;
                }

                // 重新裁切
                int[] roi = new int[]{0, 0, 0, 0};
                // roi is filled as x, y, width, height and converted to a Rect below; for example
                // [10, 20, 100, 50] gives Rect(10, 20, 110, 70). A failed or empty region keeps
                // the previous state.
                if (!NativeImageUtils.getWholeCoutoursROI(repairResultBitmap, roi)) {
                    return;
                }

                Rect newCorpArea = new Rect(roi[0], roi[1], roi[0] + roi[2], roi[1] + roi[3]);
                if (newCorpArea.isEmpty()) {
                    return;
                }

                // 调整原抠图rt和旋转角度，使主体不变
                // 原抠图corpArea信息
                int oldCropAreaLeft = newCorpArea.left - mMattingResultInfo.cropArea.left;
                float scaleLeft = (float) oldCropAreaLeft / mMattingResultInfo.cropArea.width();
                int oldCropAreaTop = newCorpArea.top - mMattingResultInfo.cropArea.top;
                float scaleTop = (float) oldCropAreaTop / mMattingResultInfo.cropArea.height();
                int oldCropAreaRight = newCorpArea.right - mMattingResultInfo.cropArea.right;
                float scaleRight = (float) oldCropAreaRight / mMattingResultInfo.cropArea.width();
                int oldCropAreaBottom = newCorpArea.bottom - mMattingResultInfo.cropArea.bottom;
                float scaleBottom = (float) oldCropAreaBottom / mMattingResultInfo.cropArea.height();

                // From here on, the repaired bitmap and its bounding box become the matting
                // result, and the subject is re-cropped from them.
                mMattingResultInfo.resultBitmap = repairResultBitmap;
                mMattingResultInfo.cropArea = newCorpArea;
                mSubjectBitmap = ImageUtil.getCropBitmap(mMattingResultInfo.resultBitmap, mMattingResultInfo.cropArea);
                //修图之前的translate
                if (mSubjectRt != null && !mSubjectRt.isEmpty()) {
                    //修图前的大小
                    int beforeRepairWidth = mSubjectRt.width();
                    int beforeRepairHeight = mSubjectRt.height();

                    //修图增加的像素点
                    float addPixelL = scaleLeft * beforeRepairWidth;
                    // Continuing the example, if mSubjectRt is 600 wide then addPixelL = -0.05 *
                    // 600 = -30, so the left edge grows outward by 30 canvas pixels. A right edge
                    // moving from 500 to 520 gives +30.
                    float addPixelT = scaleTop * beforeRepairHeight;
                    float addPixelR = scaleRight * beforeRepairWidth;
                    float addPixelB = scaleBottom * beforeRepairHeight;

                    //重新计算subject rect
                    if (addPixelL != 0 || addPixelT != 0 || addPixelR != 0 || addPixelB != 0) {
                        // points is the new unrotated top-left. centerPoints is the new center,
                        // shifted by half the sum of the opposite edge shifts.
                        float[] points = new float[]{mSubjectRt.left + addPixelL, mSubjectRt.top + addPixelT};
                        float[] centerPoints = new float[]{mSubjectRt.centerX() + (addPixelL + addPixelR) / 2f, mSubjectRt.centerY() + (addPixelT + addPixelB) / 2f};

                        // Both points are mapped through the old rotation about the old center to
                        // find where they land on screen. The top-left is then turned back about
                        // the new center, so the new rect, rotated by mSubjectRotate about its own
                        // center, keeps unchanged pixels where they were. At rotation 0 both
                        // matrices are identity and the left edge just moves by addPixelL.
                        Matrix beforeRepairMatrix = new Matrix();
                        beforeRepairMatrix.postRotate(mSubjectRotate, mSubjectRt.centerX(), mSubjectRt.centerY());
                        beforeRepairMatrix.mapPoints(points);
                        beforeRepairMatrix.mapPoints(centerPoints);

                        Matrix currentRepairMatrix = new Matrix();
                        currentRepairMatrix.postRotate(-mSubjectRotate, centerPoints[0], centerPoints[1]);
                        currentRepairMatrix.mapPoints(points);

                        // New size is the old size minus the left and top shifts plus the right
                        // and bottom shifts: with the example numbers, 600 - (-30) + 30 = 660.
                        // Casting to int truncates the fractions.
                        mSubjectRt = new Rect((int) points[0], (int) points[1], (int) (points[0] + beforeRepairWidth - addPixelL + addPixelR), (int) (points[1] + beforeRepairHeight - addPixelT + addPixelB));
                    }
                } else {
                    // With no earlier placement, the repaired subject is placed afresh, the same
                    // way onCreate does it.
                    mSubjectRt = AIBackgroundManager.getInstance().generateAIBackgroundSubjectRt(mTargetWidth, mTargetHeight, mSubjectBitmap.getWidth(), mSubjectBitmap.getHeight(), mMattingResultInfo.cropAreaIsLayoutBottom());
                }

                updatePreviewView();
            }
        } else if (Const.REQUEST_CODE_EDIT_DIMENSION == requestCode) {
            if (RESULT_OK == resultCode) {
                // 调整大小完成
                Size outputSize = EditAssistManager.getInstance().getEditDimensionResultSize();
                Rect actualSubjetRt = EditAssistManager.getInstance().getEditDimensionResultSubjectRt();
                float actualSubjectRotate = EditAssistManager.getInstance().getEditDimensionResultSubjectRotate();
                if (outputSize == null || actualSubjetRt == null) {
                    return;
                }

                // 调整输出为8的倍数
                int actualOutputWidth = outputSize.getWidth() / 8 * 8;
                int actualOutputHeight = outputSize.getHeight() / 8 * 8;
                if (actualOutputWidth <= 0 || actualOutputHeight <= 0) {
                    return;
                }

                mTargetWidth = actualOutputWidth;
                mTargetHeight = actualOutputHeight;
                // The returned rect and rotation replace the current placement as they are, then
                // the preview is redrawn at the new canvas size.
                mSubjectRt = actualSubjetRt;
                mSubjectRotate = actualSubjectRotate;
                updatePreviewView();
            }
        }
    }

    private void updatePreviewView() {
        // Callers must have set mSubjectBitmap and mSubjectRt, since both are dereferenced without
        // checks.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Order matters: the scale stretches the bitmap to the rect's size, the translate moves it
        // to the rect's corner, and the rotation then turns it about the rect's center.
        Matrix actualMatrix = new Matrix();
        actualMatrix.postScale((float) mSubjectRt.width() / mSubjectBitmap.getWidth(), (float) mSubjectRt.height() / mSubjectBitmap.getHeight());
        actualMatrix.postTranslate(mSubjectRt.left, mSubjectRt.top);
        if (mSubjectRotate != 0) {
            actualMatrix.postRotate(mSubjectRotate, mSubjectRt.centerX(), mSubjectRt.centerY());
        }

        // 主体在目标大小中位置的图
        Bitmap subjectInTargetBitmap = Bitmap.createBitmap(mTargetWidth, mTargetHeight, Bitmap.Config.RGB_565);
        Canvas subjectInTargetCanvas = new Canvas(subjectInTargetBitmap);
        subjectInTargetCanvas.drawColor(Color.WHITE);
        subjectInTargetCanvas.drawBitmap(mSubjectBitmap, actualMatrix, paint);

        // 主体在目标大小位置的alpha mask图
        Bitmap subjectAlphaMaskInTargetSizeBitmap = Bitmap.createBitmap(mTargetWidth, mTargetHeight, Bitmap.Config.RGB_565);
        Canvas subjectAlphaMaskInTargetSizeCanvas = new Canvas(subjectAlphaMaskInTargetSizeBitmap);
        subjectAlphaMaskInTargetSizeCanvas.drawColor(Color.BLACK);
        subjectAlphaMaskInTargetSizeCanvas.drawBitmap(ImageUtil.setSolidColor(mSubjectBitmap, Color.WHITE), actualMatrix, paint);

        // 预览图
        Bitmap previewBitmap = Bitmap.createBitmap(mTargetWidth, mTargetHeight, Bitmap.Config.ARGB_8888);
        // The native call combines the subject image with the mask into an ARGB_8888 bitmap; if it
        // fails, the previous preview stays.
        if (!NativeImageUtils.applyMaskBitmap(subjectInTargetBitmap, subjectAlphaMaskInTargetSizeBitmap, previewBitmap)) {
            return;
        }

        FrameLayout.LayoutParams previewParams = (FrameLayout.LayoutParams) mPreviewImageView.getLayoutParams();
        // The preview is fitted into a 150dp box. For example, a 1200 x 1600 canvas has aspect
        // 0.75, giving 0.75 * 150dp wide by 150dp high; a square or wide canvas is 150dp wide.
        float previewBitmapAspectRadio = (float) previewBitmap.getWidth() / previewBitmap.getHeight();
        if (previewBitmapAspectRadio < 1) {
            previewParams.width = (int) (previewBitmapAspectRadio * ScreenUtil.dp2px(150));
            previewParams.height = ScreenUtil.dp2px(150);
        } else {
            previewParams.width = ScreenUtil.dp2px(150);
            previewParams.height = (int) (ScreenUtil.dp2px(150) / previewBitmapAspectRadio);
        }
        mPreviewImageView.setLayoutParams(previewParams);

        Bitmap scaledPreviewBitmap = ImageUtil.resizeBitmap(previewBitmap, previewParams.width, previewParams.height);
        if (scaledPreviewBitmap != null) {
            mPreviewImageView.setImageBitmap(ImageUtil.setTransparentLayer(scaledPreviewBitmap));
        }
    }

    @Override
    public void onEventReceive(int code, Intent intent) {
        super.onEventReceive(code, intent);

        // Events 0, 2 and 5 act only when the template flag is set, and only code 0 resumes
        // generation. The flag is cleared in all three cases, so a later event cannot replay the
        // tap.
        if (ReceiverAction.ACTION_USER_LOGIN == code || ReceiverAction.ACTION_USER_LOGIN_FAILED == code || ReceiverAction.ACTION_USER_LOGIN_CANCEL == code) {
            // 判断继续做哪一个
            int loginResultFlag = LoginManager.getInstance().getLoginResultFlag();
            if (LoginManager.RESULT_FLAG_EXECUTE_AI_BACKGROUND_WITH_TEMPLATE == loginResultFlag) {
                if (ReceiverAction.ACTION_USER_LOGIN == code) {
                    checkQuotaAndStartGenerate();
                }

                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
            }
        } else if (ReceiverAction.ACTION_SAVE_AI_BACKGROUND_WORKS_FINISHED == code) {
            // 保存作品完成
            long newWorksId = intent.getLongExtra("EXTRA_WORKS_ID", 0);
            if (newWorksId > 0) {
                // The flag is read with default true and cleared at once, so
                // FirstWorksFinishActivity opens only for the first finished works recorded in
                // preferences.
                boolean isFirstWorkFinish = PreferenceUtil.getBoolean("PREF_IS_FIRST_FINISH_WORKS", true);
                PreferenceUtil.putBoolean("PREF_IS_FIRST_FINISH_WORKS", false);
                if (isFirstWorkFinish) {
                    // 第一次完成作品
                    FirstWorksFinishActivity.launchActivity(this, newWorksId);
                } else {
                    // 编辑完成需要导出图片到相册
                    EditManager.getInstance().getWorksContentFromDB(0, newWorksId, new Callback.OnComplete1<DesignWorksContent>() {
                        @Override
                        public void onComplete(DesignWorksContent worksContent) {
                            if (worksContent == null) {
                                return;
                            }

                            // 显示分享下载弹框
                            DesignSaveAndShareDialog.showDialog(getSupportFragmentManager(), worksContent, new BaseDialog.OnDismissDialogListener() {
                                @Override
                                public void onDismissDialog(BaseDialog dialog) {
                                    VipPromotionManager.getInstance().checkAndShowDiscountDialog(AIBackgroundTemplateListActivity.this);
                                }
                            });
                            // 导出图片到相册
                            EditUtils.saveDesignContentToAlbum(AIBackgroundTemplateListActivity.this, worksContent, false);
                        }
                    });
                }
            }
        } else if (ReceiverAction.ACTION_FINISH_AI_BACKGROUND_TEMPLATE_LIST_ACTIVITY == code) {
            // 关闭此页面
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Input travels through MattingManager, not Intent extras, and onCreate reads it back. A null
     * bitmap, result or resultBitmap makes the call do nothing, without an error.
     */
    public static void launchActivity(FragmentActivity activity, Bitmap orignalBitmap, boolean orignalBitmapHasAlpha, MattingResult mattingResult) {
        if (orignalBitmap == null || mattingResult == null || mattingResult.resultBitmap == null) {
            return;
        }

        MattingManager.getInstance().setMattingBitmap(orignalBitmap, orignalBitmapHasAlpha);
        MattingManager.getInstance().setMattingResultInfo(mattingResult);
        activity.startActivity(new Intent(activity, AIBackgroundTemplateListActivity.class));
    }
}
