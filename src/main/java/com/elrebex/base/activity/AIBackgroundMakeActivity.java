/*
 * Drives a screen that generates AI backgrounds around a cut-out subject and shows each attempt as
 * an item in a list. The caller's bitmaps and matting data travel through the MattingManager and
 * AIBackgroundManager singletons, which onCreate reads back into fields. From the subject, its
 * rectangle, its rotation and the target size, the screen builds an input image and a mask,
 * uploads them with the reference bitmap and caches the returned URLs. Each generation adds an
 * item, calls doAIBackground and fills the item from the result callbacks, while the matting
 * repair and canvas size editors return through onActivityResult, rebuild the inputs, clear the
 * cached input and mask URLs and start a new item.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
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
import com.elrebex.base.adapter.AIBackgroundMakeListAdapter;
import com.elrebex.base.manager.AIBackgroundManager;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.manager.MattingManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIBackgroundMakeDetail;
import com.elrebex.base.model.AIPaintingMakeDetail;
import com.elrebex.base.model.ImageDetail;
import com.elrebex.base.model.MattingResult;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.ui.dialog.DesignSavePromptDialog;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the toolbar buttons and as the adapter's listener for item,
 * download and edit clicks.
 */
public class AIBackgroundMakeActivity extends BaseFragmentActivity implements View.OnClickListener, AIBackgroundMakeListAdapter.OnAIBackgroundMakeClickListener {

    private TextView mNameTxtView;
    private TextView mQuotaTxtView;
    private TextView mMattingRepairTxtView;
    private TextView mCanvasSizeTxtView;
    private ImageView mFeedbackImgView;
    private RecyclerView mMakeListRecyView;
    private LinearLayout mGenerateLayout;

    private String mName;
    private String mPrompt;
    /**
     * Defaults to 0, and onCreate resets it to 0 before reading the intent, so a missing extra or
     * a missing intent leaves 0.
     */
    private long mStyle = 0;
    /**
     * Target canvas size in pixels; 1200 is the fallback when the intent lacks the extra, and the
     * canvas size editor replaces both values with sizes rounded down to a multiple of 8.
     */
    private int mTargetWidth = 1200;
    private int mTargetHeight = 1200;

    /**
     * Input image and mask, taken as elements 0 and 1 of the list from
     * generateAIBackgroundInputBitmaps; both must be non-null for addMakeTasksImpl to add
     * anything.
     */
    private Bitmap mInputBitmap;
    private Bitmap mInputMaskBitmap;
    /**
     * Read once in onCreate from AIBackgroundManager and uploaded with every input pair; it is not
     * rebuilt when the inputs change.
     */
    private Bitmap mReferenceBimap;
    /**
     * Subject cut-out, its rectangle in target-canvas pixels and its rotation in degrees about the
     * rectangle's centre; each new item stores these, and the result callback in generateImpl
     * reads their values at the moment a result arrives.
     */
    private Bitmap mSubjectBitmap;
    private Rect mSubjectRt;
    private float mSubjectRotate;

    private AIBackgroundMakeListAdapter mMakeListAdpater;
    /**
     * Item waiting to be saved; it survives a permission request so onRequestPermissionsResult can
     * finish the save, and it is set to null after each saveImpl call.
     */
    private AIBackgroundMakeDetail mSavedMakeDetail;
    /**
     * Clone of the matting result; the matting repair result replaces its resultBitmap and
     * cropArea.
     */
    private MattingResult mMattingResultInfo;

    /**
     * Matting source image and its alpha flag, passed unchanged to the photo editor for matting
     * repair.
     */
    private Bitmap mMattingInputBitmap;
    private boolean mMattingInputBitmapHasAlpha;
    /**
     * URLs returned by the last successful upload of the input, mask and reference images; while
     * input and mask are non-empty, new and retried tasks reuse them and skip the upload, and both
     * are set to empty whenever the inputs are rebuilt.
     */
    private String mInputImageUrl;
    private String mInputMaskImageUrl;
    private String mInputReferenceImageUrl;

    /**
     * Returns without starting anything when the size is not positive, the subject is null, or the
     * subject rectangle is null or empty. Bitmaps and result objects go through the MattingManager
     * and AIBackgroundManager singletons instead of the Intent, so only the size, name, style and
     * prompt are put in as extras.
     */
    public static void launchActivity(Context context, int targetWidth, int targetHeight, Bitmap subjectBitmap, Rect subjectRt, float subjectRotate, String name, long style, Bitmap referenceBitmap, String prompt, AIBackgroundMakeDetail succeedDetail, Bitmap mattingBitmap, boolean hasAlpha, MattingResult matingResultInfo) {
        if (targetWidth <= 0 || targetHeight <= 0) {
            return;
        }

        if (subjectBitmap == null) {
            return;
        }

        if (subjectRt == null || subjectRt.isEmpty()) {
            return;
        }

        // The singletons must be filled before startActivity, because onCreate of the new activity
        // reads them back.
        MattingManager.getInstance().setMattingBitmap(mattingBitmap, hasAlpha);
        MattingManager.getInstance().setMattingResultInfo(matingResultInfo);
        AIBackgroundManager.getInstance().setSubjectBitmap(subjectBitmap);
        AIBackgroundManager.getInstance().setSubjectRtAndRotate(subjectRt, subjectRotate);
        AIBackgroundManager.getInstance().setReferenceBitmap(referenceBitmap, false);
        // A non-null succeedDetail becomes the first list item in onCreate.
        AIBackgroundManager.getInstance().setMakeSucceedDetail(succeedDetail);

        Intent intent = new Intent(context, AIBackgroundMakeActivity.class);
        intent.putExtra("EXTRA_WIDTH", targetWidth);
        intent.putExtra("EXTRA_HEIGHT", targetHeight);
        intent.putExtra("EXTRA_AI_BACKGROUND_NAME", name);
        intent.putExtra("EXTRA_AI_BACKGROUND_STYLE", style);
        intent.putExtra("EXTRA_AI_BACKGROUND_PROMPT", prompt);
        context.startActivity(intent);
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
        setContentView(R.layout.activity_ai_background_make);

        mNameTxtView = findViewById(R.id.txt_name);
        mFeedbackImgView = findViewById(R.id.imgv_feedback);
        mMakeListRecyView = findViewById(R.id.recyv_make_list);
        mMattingRepairTxtView = findViewById(R.id.txt_matting_repair);
        mCanvasSizeTxtView = findViewById(R.id.txt_canvas_size);
        mGenerateLayout = findViewById(R.id.llayout_generate_more);
        mQuotaTxtView = findViewById(R.id.txt_quota);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        mFeedbackImgView.setOnClickListener(this);
        mMattingRepairTxtView.setOnClickListener(this);
        mCanvasSizeTxtView.setOnClickListener(this);
        mGenerateLayout.setOnClickListener(this);

        mFeedbackImgView.setVisibility(View.GONE);

        // The adapter must exist before the data below is read, because an earlier successful
        // detail and the first task are both added to it.
        initMakeListRecyView();

        mStyle = 0;
        // 获取数据
        if (getIntent() != null) {
            // Extras missing from the intent fall back to a 1200 by 1200 canvas; name and prompt
            // stay null.
            mTargetWidth = getIntent().getIntExtra("EXTRA_WIDTH", 1200);
            mTargetHeight = getIntent().getIntExtra("EXTRA_HEIGHT", 1200);
            mName = getIntent().getStringExtra("EXTRA_AI_BACKGROUND_NAME");
            mStyle = getIntent().getLongExtra("EXTRA_AI_BACKGROUND_STYLE", 0);
            mPrompt = getIntent().getStringExtra("EXTRA_AI_BACKGROUND_PROMPT");
        }

        // The reference bitmap is not checked here; it is handed as is to every upload.
        mReferenceBimap = AIBackgroundManager.getInstance().getReferenceBitmap();
        // 刷新名字
        if (!TextUtils.isEmpty(mName)) {
            mNameTxtView.setText(mName);
        }

        Bitmap mattingBitmap = MattingManager.getInstance().getMattingBitmap();
        if (mattingBitmap != null) {
            // 复制一份
            mMattingInputBitmap = Bitmap.createBitmap(mattingBitmap);
        }

        // The alpha flag and a clone of the matting result are kept, so the repair editor and
        // onActivityResult work on this screen's own result object rather than the singleton's.
        mMattingInputBitmapHasAlpha = MattingManager.getInstance().getMattingBitmapHasAlpha();
        MattingResult mattingInfo = MattingManager.getInstance().getMattingResultInfo();
        if (mattingInfo != null) {
            mMattingResultInfo = mattingInfo.clone();
        }

        // A detail from an earlier successful run becomes item 0, cloned so the adapter does not
        // hold the singleton's object; the new task then becomes item 1 and the two-column grid is
        // used.
        AIBackgroundMakeDetail succeedMakeDetail = AIBackgroundManager.getInstance().getMakeSucceedDetail();
        if (succeedMakeDetail != null) {
            List<AIBackgroundMakeDetail> makeDetailList = new ArrayList<>();
            makeDetailList.add(succeedMakeDetail.clone());
            mMakeListAdpater.setMakeDetailList(makeDetailList);
        }

        Bitmap subjectBitmap = AIBackgroundManager.getInstance().getSubjectBitmap();
        Rect subjectRt = AIBackgroundManager.getInstance().getSubjectRt();
        float subjectRotate = AIBackgroundManager.getInstance().getSubjectRotate();
        // Without a usable subject no inputs are built and no task starts; the list then holds
        // only the earlier detail, if there is one.
        if (subjectBitmap != null && subjectRt != null && !subjectRt.isEmpty()) {
            // 复制一份
            mSubjectBitmap = Bitmap.createBitmap(subjectBitmap);
            mSubjectRt = new Rect(subjectRt);
            mSubjectRotate = subjectRotate;

            // 生成输入图和输入遮罩图
            List<Bitmap> inputBitmapList = AIBackgroundManager.getInstance().generateAIBackgroundInputBitmaps(mSubjectBitmap, mSubjectRt, mSubjectRotate, mTargetWidth, mTargetHeight);
            // The manager's list is read as input image first and mask second; any other size
            // leaves the inputs null and skips the first task.
            if (inputBitmapList != null && 2 == inputBitmapList.size()) {
                mInputBitmap = inputBitmapList.get(0);
                mInputMaskBitmap = inputBitmapList.get(1);
                addMakeTasksImpl();
            }
        }

        // 更新用户信息
        UserManager.getInstance().updateUserInfo();
    }

    /**
     * Starts with a two-column staggered grid; addMakeTasksImpl swaps the layout manager and item
     * width once it knows the item count. The item width is half of the screen width minus 40 dp,
     * for example (1080 - 120) / 2 = 480 px at a density of 3.
     */
    private void initMakeListRecyView() {
        mMakeListRecyView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        mMakeListAdpater = new AIBackgroundMakeListAdapter();
        mMakeListAdpater.setItemViewWidth((int) ((ScreenUtil.getScreenWidthPx(this) - ScreenUtil.dp2px(40)) / 2.0f));
        mMakeListAdpater.setTitleVisible(false);
        mMakeListAdpater.setOnAIBackgroundMakeClickListener(this);
        mMakeListRecyView.setAdapter(mMakeListAdpater);

        mMakeListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Each item gets 4 dp on all four sides, so neighbouring items end up 8 dp apart.
                int margin = ScreenUtil.dp2px(4);
                outRect.set(margin, margin, margin, margin);
            }
        });
    }

    /**
     * Appends one processing item for the current inputs and starts its generation, uploading the
     * input pair first when no cached URLs exist. Does nothing until both the input image and the
     * mask are built.
     */
    private void addMakeTasksImpl() {
        if (mInputBitmap == null || mInputMaskBitmap == null) {
            return;
        }

        // Placeholder preview for the new item, the size of the input image, showing only the
        // subject where it will sit on the canvas.
        Bitmap resultBitmap = Bitmap.createBitmap(mInputBitmap.getWidth(), mInputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (mSubjectBitmap != null && mSubjectRt != null) {
            Canvas canvas = new Canvas(resultBitmap);
            Matrix matrix = new Matrix();
            // Scale, then translate, then rotate about the rectangle's centre maps the bitmap onto
            // the rotated rectangle; a 400 by 600 bitmap in Rect(100, 50, 300, 350) is scaled by
            // 0.5, moved by (100, 50) and rotated about (200, 200). Reordering these steps would
            // rotate about the wrong point.
            matrix.postScale(mSubjectRt.width() / (float) mSubjectBitmap.getWidth(), mSubjectRt.height() / (float) mSubjectBitmap.getHeight());
            matrix.postTranslate(mSubjectRt.left, mSubjectRt.top);
            matrix.postRotate(mSubjectRotate, mSubjectRt.centerX(), mSubjectRt.centerY());
            canvas.drawBitmap(mSubjectBitmap, matrix, null);
        }

        // Item count before the add, which is the index the new item gets; for an empty list this
        // is 0.
        int position = mMakeListAdpater.getMakeDetailList() != null ? mMakeListAdpater.getMakeDetailList().size() : 0;

        // 添加一个创作项
        AIBackgroundMakeDetail makeDetail = new AIBackgroundMakeDetail(mName, mStyle, mPrompt, mTargetWidth / (float) mTargetHeight, mTargetWidth, mTargetHeight);
        // The detail's aspect ratio is width over height, for example 1200 / 800 = 1.5. The item
        // keeps its own copy of the rectangle, so a later edit that replaces mSubjectRt does not
        // move existing items.
        makeDetail.subjectBitmap = mSubjectBitmap;
        makeDetail.subjectRt = new Rect(mSubjectRt);
        makeDetail.subjectRotate = mSubjectRotate;
        if (resultBitmap != null) {
            makeDetail.resultPreviewBitmap = resultBitmap;
        }
        mMakeListAdpater.addMakeDetail(makeDetail);
        mMakeListRecyView.scrollToPosition(position);

        // 调整一下布局和尺寸
        if (mMakeListAdpater.getItemCount() > 1) {
            // With two or more items the list is a two-column staggered grid; a single item gets a
            // one-column list 32 dp narrower than the screen, for example 1080 - 96 = 984 px at a
            // density of 3.
            mMakeListRecyView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            mMakeListAdpater.setItemViewWidth((int) ((ScreenUtil.getScreenWidthPx(this) - ScreenUtil.dp2px(40)) / 2.0f));

        } else {
            mMakeListRecyView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            mMakeListAdpater.setItemViewWidth(ScreenUtil.getScreenWidthPx(this) - ScreenUtil.dp2px(32));
        }

        // AI改图按钮相关的显示与隐藏
        mMattingRepairTxtView.setEnabled(false);
        // The repair, canvas size and generate buttons stay disabled and feedback stays hidden
        // while this task runs, so no second task starts from them; every completion path below
        // turns them back on.
        mCanvasSizeTxtView.setEnabled(false);
        mGenerateLayout.setEnabled(false);
        mFeedbackImgView.setVisibility(View.GONE);

        // 开始制作
        if (!TextUtils.isEmpty(mInputImageUrl) && !TextUtils.isEmpty(mInputMaskImageUrl)) {
            // Cached URLs from an earlier upload are reused, so only the generation request is
            // sent.
            batchGenerateImpl(mInputImageUrl, mInputMaskImageUrl, mInputReferenceImageUrl, position, 1, new Callback.OnComplete1<Boolean>() {
                @Override
                public void onComplete(Boolean param) {
                    mMattingRepairTxtView.setEnabled(true);
                    mCanvasSizeTxtView.setEnabled(true);
                    mGenerateLayout.setEnabled(true);
                    mFeedbackImgView.setVisibility(View.VISIBLE);

                    // Generating can use up quota, so user info is fetched again.
                    UserManager.getInstance().updateUserInfo();
                }
            });
        } else {
            // 上传图片获取url
            final int finalPosition = position;
            // Uploads the input, mask and reference bitmaps; finalPosition fixes the item index
            // for the callback.
            AIBackgroundManager.getInstance().uploadAIBackgroundMultiImages(mInputBitmap, false, mInputMaskBitmap, mReferenceBimap, false, new Callback.OnComplete4<Boolean, String, String, String>() {
                @Override
                public void onComplete(Boolean succeed, String inputImageUrl, String maskImageUrl, String referenceImageUrl) {
                    // An empty input or mask URL counts as failure whatever succeed says. The item
                    // is marked failed if its index is still in the list, the buttons come back,
                    // and no URLs are cached, so the next attempt uploads again.
                    if (TextUtils.isEmpty(inputImageUrl) || TextUtils.isEmpty(maskImageUrl)) {
                        // 修改制作状态
                        if (finalPosition < mMakeListAdpater.getMakeDetailList().size()) {
                            mMakeListAdpater.updateMakeDetailByPosition(finalPosition, AIBackgroundMakeDetail.MAKE_STATUS_FAILED, null, null, null, false);
                        }

                        mMattingRepairTxtView.setEnabled(true);
                        mCanvasSizeTxtView.setEnabled(true);
                        mGenerateLayout.setEnabled(true);
                        mFeedbackImgView.setVisibility(View.VISIBLE);
                        return;
                    }

                    // URLs are cached only after a usable upload, so later tasks and retries on
                    // these inputs skip uploading.
                    mInputImageUrl = inputImageUrl;
                    mInputMaskImageUrl = maskImageUrl;
                    mInputReferenceImageUrl = referenceImageUrl;

                    batchGenerateImpl(mInputImageUrl, mInputMaskImageUrl, mInputReferenceImageUrl, finalPosition, 1, new Callback.OnComplete1<Boolean>() {
                        @Override
                        public void onComplete(Boolean param) {
                            mMattingRepairTxtView.setEnabled(true);
                            mCanvasSizeTxtView.setEnabled(true);
                            mGenerateLayout.setEnabled(true);
                            mFeedbackImgView.setVisibility(View.VISIBLE);

                            UserManager.getInstance().updateUserInfo();
                        }
                    });
                }
            });
        }
    }

    /**
     * Starts generation for up to size items from startPosition, all with the same uploaded URLs
     * but each with its own prompt and style, and calls completeCB with whether any of them
     * succeeded. Returns without calling completeCB when the list is null or empty.
     */
    private void batchGenerateImpl(String inputImageUrl, String maskImageUrl, String referenceImageUrl, int startPosition, int size, Callback.OnComplete1<Boolean> completeCB) {
        List<AIBackgroundMakeDetail> makeDetailList = mMakeListAdpater.getMakeDetailList();
        if (makeDetailList == null || makeDetailList.isEmpty()) {
            return;
        }

        // One-element arrays let the anonymous callbacks change the shared count and flag, because
        // captured locals must be effectively final.
        int[] completeCount = new int[]{0};
        boolean[] isSucceed = new boolean[]{false};
        for (int i = 0; i < size; i++) {
            int position = startPosition + i;
            // Positions past the end of the list are not started.
            if (position >= makeDetailList.size()) {
                break;
            }
            AIBackgroundMakeDetail makeDetail = makeDetailList.get(position);

            generateImpl(position, inputImageUrl, maskImageUrl, referenceImageUrl, makeDetail.prompt, makeDetail.styleId, new Callback.OnComplete5<Integer, Bitmap, Bitmap, String, Boolean>() {
                @Override
                public void onComplete(Integer pos, Bitmap resultDigOutBitmap, Bitmap resultPreviewBitmap, String resultImageUrl, Boolean isUnsafeResult) {
                    // An item succeeds only when the dig-out bitmap, the preview bitmap and the
                    // result URL are all present; anything missing marks it failed.
                    int status = AIBackgroundMakeDetail.MAKE_STATUS_FAILED;
                    if (resultDigOutBitmap != null && resultPreviewBitmap != null && !TextUtils.isEmpty(resultImageUrl)) {
                        status = AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED;
                    }

                    if (mMakeListAdpater != null) {
                        mMakeListAdpater.updateMakeDetailByPosition(pos, status, resultDigOutBitmap, resultPreviewBitmap, resultImageUrl, isUnsafeResult);
                    }

                    if (AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED == status) {
                        isSucceed[0] = true;
                    }

                    // completeCB fires when the count reaches size; with size 1, which both
                    // callers pass, it fires on the first result.
                    completeCount[0]++;
                    if (completeCount[0] >= size) {
                        completeCB.onComplete(isSucceed[0]);
                    }
                }
            });
        }
    }

    /**
     * Sends one doAIBackground request and reports the outcome through completeCallback under the
     * given position. The first callback tracks the task id and queue state on the item, and the
     * second turns the raw result into a dig-out bitmap and a composed preview.
     */
    private void generateImpl(int position, String inputImageUrl, String maskImageUrl, String referenceImageUrl, String prompt, long styleId, Callback.OnComplete5<Integer, Bitmap, Bitmap, String, Boolean> completeCallback) {
        AIBackgroundManager.getInstance().doAIBackground(inputImageUrl, maskImageUrl, referenceImageUrl, prompt, styleId, new Callback.OnComplete3<String, Integer, Integer>() {
                    @Override
                    public void onComplete(String taskId, Integer queuePos, Integer queueTotal) {
                        // 回调返回任务id和排队信息
                        AIBackgroundMakeDetail makeDetail = mMakeListAdpater.getMakeDetailByPosition(position);
                        // The item may no longer exist at this position, in which case the queue
                        // update is dropped.
                        if (makeDetail == null) {
                            return;
                        }

                        // Old values are kept to decide below whether the item needs redrawing.
                        int oldStatus = makeDetail.status;
                        int oldQueuePosition = makeDetail.queuePos;
                        int oldQueueTotal = makeDetail.queueTotal;

                        makeDetail.taskId = taskId;
                        makeDetail.status = AIBackgroundMakeDetail.MAKE_STATUS_PROCESSING;
                        makeDetail.queuePos = queuePos;
                        // The queue total is recorded only the first time a positive value arrives
                        // and then kept, while the position changes on every callback; totals of
                        // 10 and then 6 leave queueTotal at 10.
                        if (makeDetail.queueTotal == 0 && queueTotal > 0) {
                            makeDetail.queueTotal = queueTotal;
                        }

                        // 更新排队信息的显示
                        if (oldStatus != makeDetail.status || oldQueuePosition != makeDetail.queuePos || oldQueueTotal != makeDetail.queueTotal) {
                            // The item is redrawn only when status, queue position or queue total
                            // changed, so repeated identical callbacks cause no rebinding.
                            mMakeListAdpater.notifyItemChanged(position);
                        }
                    }
                },
                new Callback.OnComplete6<Integer, Integer, String, String, Bitmap, Boolean>() {
                    @Override
                    public void onComplete(Integer code, Integer subCode, String taskId, String resultImageUrl, Bitmap resultBitmap, Boolean isUnsafeResult) {
                        // Both outputs default to the raw result, which is what an unsafe result
                        // passes on unchanged.
                        Bitmap resultDigOutBitmap = resultBitmap;
                        Bitmap resultPreviewBitmap = resultBitmap;
                        if (resultBitmap != null) {
                            // Safe results are cut out with the current mask, then composed with
                            // the current subject, rectangle, rotation and target size; these
                            // fields are read when the result arrives, not when the request was
                            // sent.
                            if (!isUnsafeResult) {
                                // 获取抠图图
                                resultDigOutBitmap = AIBackgroundManager.getInstance().generateAIBackgroundDigOutBitmap(resultBitmap, mInputMaskBitmap);
                                // 获取重绘图
                                resultPreviewBitmap = AIBackgroundManager.getInstance().generateAIBackgroundPreviewBitmap(resultDigOutBitmap, mSubjectBitmap, mSubjectRt, mSubjectRotate, mTargetWidth, mTargetHeight);
                            }

                            completeCallback.onComplete(position, resultDigOutBitmap, resultPreviewBitmap, resultImageUrl, isUnsafeResult);
                        } else {
                            // A null result bitmap reports failure with no URL and shows the
                            // result code and sub code in a toast.
                            completeCallback.onComplete(position, null, null, null, false);

                            ToastUtil.showShort(String.format("AIBackground failed, code:%d, apiCode:%d", code, subCode));
                        }
                    }
                });
    }

    /**
     * VIP users always have quota; other users need loaded user info with a positive fileDownload
     * count, so null user info or a count of 0 means no quota.
     */
    private boolean hasEnoughQuota() {
        // VIP
        if (UserManager.getInstance().isVip()) {
            return true;
        }

        // 免费用户
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        if (userInfo == null) {
            return false;
        } else if (userInfo.fileDownload <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Saves the preview of mSavedMakeDetail to the album, showing a loading dialog until the
     * asynchronous save reports success or failure. Returns silently when nothing is pending or
     * the item has no preview.
     */
    private void saveImpl() {
        if (mSavedMakeDetail == null || mSavedMakeDetail.resultPreviewBitmap == null) {
            return;
        }

        Bitmap saveBitmap = mSavedMakeDetail.resultPreviewBitmap;
        // 非vip，添加水印
        if (!UserManager.getInstance().isVip()) {
            // Non-VIP saves use a watermarked bitmap from EditUtils; VIP saves use the preview
            // bitmap itself.
            saveBitmap = EditUtils.getWatermarkBitmap(this, mSavedMakeDetail.resultPreviewBitmap, EditUtils.WATER_MARKER_TYPE.SMALL_MARKER);
        }

        ProgressUtils.showLoadingDialog(this, getString(R.string.saving), 1);
        ImageUtil.saveBitmapToAlbumAsync(this, saveBitmap, false, 100, new Callback.OnComplete1<Boolean>() {
            @Override
            public void onComplete(Boolean param) {
                ProgressUtils.dismissLoadingDialog();

                if (param) {
                    ToastUtil.showShort(R.string.save_succeed);
                } else {
                    ToastUtil.showShort(R.string.save_failed);
                }
            }
        });
    }

    /**
     * Shows remaining quota only to non-VIP users, so the number on screen is always fileDownload,
     * and 0 when user info is not loaded. For VIP users the text is hidden and the aiRemainTimes
     * value read for them is not shown.
     */
    private void updateGenerateButtonText() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        int leftCount = 0;
        if (userInfo != null) {
            leftCount = UserManager.getInstance().isVip() ? userInfo.aiRemainTimes : userInfo.fileDownload;
        }

        if (!UserManager.getInstance().isVip()) {
            mQuotaTxtView.setVisibility(View.VISIBLE);
            mQuotaTxtView.setText(String.format(getString(R.string.remaining_num_format), leftCount));
        } else {
            mQuotaTxtView.setVisibility(View.GONE);
        }
    }

    /**
     * Routes toolbar clicks; the three AI actions check hasEnoughQuota first and show the quota
     * dialog instead of going on when it fails.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.imgv_back == id) {
            finish();

        } else if (R.id.imgv_feedback == id) {
            // Collects the preview and size of every succeeded, safe item for the selection
            // screen; failed, processing and unsafe items are left out.
            List<ImageDetail> imageList = new ArrayList<>();
            List<AIBackgroundMakeDetail> makeDetailList = mMakeListAdpater.getMakeDetailList();
            for (AIBackgroundMakeDetail makeDetail : makeDetailList) {
                if (makeDetail != null && AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED == makeDetail.status && !makeDetail.isUnsafeResult) {
                    ImageDetail imageDetail = new ImageDetail();
                    imageDetail.bitmap = makeDetail.resultPreviewBitmap;
                    imageDetail.width = imageDetail.bitmap.getWidth();
                    imageDetail.height = makeDetail.resultPreviewBitmap.getHeight();
                    imageList.add(imageDetail);
                }
            }

            ImageSelectionActivity.launchActivity(this, imageList);

        } else if (R.id.txt_matting_repair == id) {
            // 判断余额是否足够
            if (!hasEnoughQuota()) {
                AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
                return;
            }

            // Repair needs the matting source and a matting result bitmap; without them the click
            // does nothing after the quota check.
            if (mMattingInputBitmap == null || mMattingResultInfo == null || mMattingResultInfo.resultBitmap == null) {
                return;
            }

            // 纯黑色背景
            Bitmap previewTemplateBitmap = ImageUtil.setSolidColor(mMattingResultInfo.resultBitmap, Color.BLACK);

            // The repaired bitmap comes back in onActivityResult under REQUEST_CODE_PHOTO_EDIT,
            // against a black-filled copy of the current matting result used as the preview
            // template.
            PhotoEditActivity.launchActivityForResult(this, Const.REQUEST_CODE_PHOTO_EDIT, mMattingInputBitmap, mMattingInputBitmapHasAlpha, previewTemplateBitmap, null, null);

        } else if (R.id.txt_canvas_size == id) {
            // 判断余额是否足够
            if (!hasEnoughQuota()) {
                AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
                return;
            }

            // The dimension editor needs a usable subject; its result comes back in
            // onActivityResult under REQUEST_CODE_EDIT_DIMENSION.
            if (mSubjectBitmap == null || mSubjectRt == null || mSubjectRt.isEmpty()) {
                return;
            }

            EditDimensionActivity.launchActivityForResult(this, Const.REQUEST_CODE_EDIT_DIMENSION, mTargetWidth, mTargetHeight, mSubjectBitmap, true, mSubjectRt, mSubjectRotate, AIBackgroundManager.getInstance().generateAIBackgroundEditDiminsionOriginalImageInfo(mMattingResultInfo));

        } else if (R.id.llayout_generate_more == id) {
            // 判断余额是否足够
            if (!hasEnoughQuota()) {
                AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
                return;
            }

            // Adds one more task with the current inputs, reusing the cached URLs when present.
            addMakeTasksImpl();
        }
    }

    /**
     * A tap on a succeeded item opens the editor, and a tap on a failed item retries it in place;
     * items in any other status, or with a non-positive target size, are ignored.
     */
    @Override
    public void onAIBackgroundMakeItemClick(int position, AIBackgroundMakeDetail makeDetail) {
        if (makeDetail == null) {
            return;
        }

        if (makeDetail.targetWidth <= 0 || makeDetail.targetHeight <= 0) {
            return;
        }

        int status = makeDetail.status;
        if (AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED == status) {
            // 成功，去编辑
            if (makeDetail.isUnsafeResult || makeDetail.resultDigOutBitmap == null) {
                return;
            }

            if (makeDetail.subjectBitmap == null || makeDetail.subjectRt == null || makeDetail.subjectRt.isEmpty()) {
                return;
            }

            // The editor gets the item's own size, subject and rectangle, but this screen's style
            // and prompt.
            ProgressUtils.showLoadingDialog(this, "", 0);
            EditManager.getInstance().startEditActivityForAIBackground(this, makeDetail.targetWidth, makeDetail.targetHeight, makeDetail.resultDigOutBitmap, makeDetail.subjectBitmap, makeDetail.subjectRt, makeDetail.subjectRotate, mStyle, mPrompt, "", new Callback.OnComplete1<Boolean>() {
                @Override
                public void onComplete(Boolean param) {
                    ProgressUtils.dismissLoadingDialog();
                    if (!param) {
                        ToastUtil.showShort(R.string.open_failed);
                    }
                }
            });
        } else if (AIBackgroundMakeDetail.MAKE_STATUS_FAILED == status) {
            // 失败，重试
            // 修改状态
            if (mMakeListAdpater != null) {
                // The retry placeholder scales the subject into mSubjectRt without rotation and
                // puts the item back into processing at the same position.
                Bitmap previewBitmap = Bitmap.createBitmap(mInputBitmap.getWidth(), mInputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                if (mSubjectBitmap != null && mSubjectRt != null) {
                    Canvas canvas = new Canvas(previewBitmap);
                    canvas.drawBitmap(mSubjectBitmap, null, mSubjectRt, null);
                }
                mMakeListAdpater.updateMakeDetailByPosition(position, AIBackgroundMakeDetail.MAKE_STATUS_PROCESSING, null, previewBitmap, "", false);
            }

            // Retries reuse the cached URLs when present; unlike addMakeTasksImpl they leave the
            // buttons enabled and only fetch user info again when done.
            if (!TextUtils.isEmpty(mInputImageUrl) && !TextUtils.isEmpty(mInputMaskImageUrl)) {
                generateImpl(position, mInputImageUrl, mInputMaskImageUrl, mInputReferenceImageUrl, makeDetail.prompt, makeDetail.styleId, new Callback.OnComplete5<Integer, Bitmap, Bitmap, String, Boolean>() {
                    @Override
                    public void onComplete(Integer pos, Bitmap resultDigOutBitmap, Bitmap resultPreviewBitmap, String resultImageUrl, Boolean isUnsafeResult) {
                        // 更新item
                        int status = AIBackgroundMakeDetail.MAKE_STATUS_FAILED;
                        if (resultDigOutBitmap != null && resultPreviewBitmap != null && !TextUtils.isEmpty(resultImageUrl)) {
                            status = AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED;
                        }
                        if (mMakeListAdpater != null) {
                            mMakeListAdpater.updateMakeDetailByPosition(pos, status, resultDigOutBitmap, resultPreviewBitmap, resultImageUrl, isUnsafeResult);
                        }

                        // 更新用户信息
                        UserManager.getInstance().updateUserInfo();
                    }
                });
            } else {
                // 上传图片获取url
                AIBackgroundManager.getInstance().uploadAIBackgroundMultiImages(mInputBitmap, false, mInputMaskBitmap, mReferenceBimap, false, new Callback.OnComplete4<Boolean, String, String, String>() {
                    @Override
                    public void onComplete(Boolean succeed, String inputImageUrl, String maskImageUrl, String referenceImageUrl) {
                        // An upload failure marks the retried item failed again and caches
                        // nothing.
                        if (TextUtils.isEmpty(inputImageUrl) || TextUtils.isEmpty(maskImageUrl)) {
                            mMakeListAdpater.updateMakeDetailByPosition(position, AIBackgroundMakeDetail.MAKE_STATUS_FAILED, null, null, null, false);
                            return;
                        }

                        mInputImageUrl = inputImageUrl;
                        mInputMaskImageUrl = maskImageUrl;
                        mInputReferenceImageUrl = referenceImageUrl;

                        generateImpl(position, mInputImageUrl, mInputMaskImageUrl, mInputReferenceImageUrl, makeDetail.prompt, makeDetail.styleId, new Callback.OnComplete5<Integer, Bitmap, Bitmap, String, Boolean>() {
                            @Override
                            public void onComplete(Integer pos, Bitmap resultDigOutBitmap, Bitmap resultPreviewBitmap, String resultImageUrl, Boolean isUnsafeResult) {
                                // 更新item
                                int status = AIBackgroundMakeDetail.MAKE_STATUS_FAILED;
                                if (resultDigOutBitmap != null && resultPreviewBitmap != null && !TextUtils.isEmpty(resultImageUrl)) {
                                    status = AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED;
                                }
                                if (mMakeListAdpater != null) {
                                    mMakeListAdpater.updateMakeDetailByPosition(pos, status, resultDigOutBitmap, resultPreviewBitmap, resultImageUrl, isUnsafeResult);
                                }

                                // 更新用户信息
                                UserManager.getInstance().updateUserInfo();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Remembers the item, then saves it once media write permission is granted; non-VIP users
     * first see the save prompt dialog, and the save only happens from its save action. When
     * permission is missing the request goes out and mSavedMakeDetail stays set for
     * onRequestPermissionsResult.
     */
    @Override
    public void onAIBackgroundResultDownloadClick(AIBackgroundMakeDetail makeDetail) {
        mSavedMakeDetail = makeDetail;
        if (!UserManager.getInstance().isVip()) {
            DesignSavePromptDialog.showDialog(getSupportFragmentManager(), new DesignSavePromptDialog.OnDesignSavePromptListener() {
                @Override
                public void onSaveDesignClick() {
                    if (PermissionUtil.lackMediaWritePermission()) {
                        PermissionUtil.requestMediaWritePermission(AIBackgroundMakeActivity.this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                        return;
                    }

                    saveImpl();
                    mSavedMakeDetail = null;
                }
            });
        } else {
            if (PermissionUtil.lackMediaWritePermission()) {
                PermissionUtil.requestMediaWritePermission(this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                return;
            }

            saveImpl();
            mSavedMakeDetail = null;
        }
    }

    /**
     * Opens the editor for a succeeded, safe item that has a dig-out bitmap and a non-empty
     * subject rectangle, with the same checks as a tap on a succeeded item.
     */
    @Override
    public void onAIBackgroundResultEditClick(AIBackgroundMakeDetail makeDetail) {
        if (makeDetail == null) {
            return;
        }

        if (AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED != makeDetail.status) {
            return;
        }

        if (makeDetail.isUnsafeResult || makeDetail.resultDigOutBitmap == null) {
            return;
        }

        if (makeDetail.subjectBitmap == null || makeDetail.subjectRt == null || makeDetail.subjectRt.isEmpty()) {
            return;
        }

        ProgressUtils.showLoadingDialog(this, "", 0);
        EditManager.getInstance().startEditActivityForAIBackground(this, makeDetail.targetWidth, makeDetail.targetHeight, makeDetail.resultDigOutBitmap, makeDetail.subjectBitmap, makeDetail.subjectRt, makeDetail.subjectRotate, mStyle, mPrompt, "", new Callback.OnComplete1<Boolean>() {
            @Override
            public void onComplete(Boolean param) {
                ProgressUtils.dismissLoadingDialog();
                if (!param) {
                    ToastUtil.showShort(R.string.open_failed);
                }
            }
        });
    }

    /**
     * Finishes a save left pending by a missing permission; a denial leaves mSavedMakeDetail set
     * until the next download click replaces it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean granted = PermissionUtil.checkPermissionsGrantResults(permissions, grantResults);
        if (Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM == requestCode && granted) {
            saveImpl();
            mSavedMakeDetail = null;
        }
    }

    /**
     * Both editors hand their data back through EditAssistManager rather than the Intent, and any
     * result code other than RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Const.REQUEST_CODE_PHOTO_EDIT == requestCode) {
            if(RESULT_OK != resultCode) {
                return;
            }

            Bitmap matingRepairResultBitmap = EditAssistManager.getInstance().getEditResultBitmap();
            if (matingRepairResultBitmap == null) {
                return;
            }

            int[] resultRoi;
            resultRoi = new int[]{0, 0, 0, 0};
            // The native helper fills resultRoi as x, y, width and height, as the Rect built below
            // reads it; {10, 20, 100, 50} becomes Rect(10, 20, 110, 70). A false return leaves
            // everything unchanged.
            if (!NativeImageUtils.getWholeCoutoursROI(matingRepairResultBitmap, resultRoi)) {
                return;
            }

            // 计算图片实际大小
            Rect resultRt = new Rect(resultRoi[0], resultRoi[1], resultRoi[0] + resultRoi[2], resultRoi[1] + resultRoi[3]);
            if (resultRt.isEmpty()) {
                return;
            }

            // 计算比例变化
            float deltaLeft = (resultRt.left - mMattingResultInfo.cropArea.left) / (float) mMattingResultInfo.cropArea.width();
            // Each edge's move is a fraction of the old crop area; for a crop area of Rect(100,
            // 100, 500, 500) and a new left of 80, deltaLeft is (80 - 100) / 400 = -0.05.
            float deltaTop = (resultRt.top - mMattingResultInfo.cropArea.top) / (float) mMattingResultInfo.cropArea.height();
            float deltaRight = (resultRt.right - mMattingResultInfo.cropArea.right) / (float) mMattingResultInfo.cropArea.width();
            float deltaBottom = (resultRt.bottom - mMattingResultInfo.cropArea.bottom) / (float) mMattingResultInfo.cropArea.height();

            // 重置修补结果
            mMattingResultInfo.resultBitmap = matingRepairResultBitmap;
            // The matting result and subject bitmap are replaced before the rectangle is worked
            // out, because the new subject size feeds the empty-rectangle case.
            mMattingResultInfo.cropArea = resultRt;
            mSubjectBitmap = ImageUtil.getCropBitmap(matingRepairResultBitmap, resultRt);

            // 计算原始主体rt的变化
            if (mSubjectRt == null || mSubjectRt.isEmpty()) {
                // With no usable rectangle, a new one is laid out from the target size and the new
                // subject size.
                mSubjectRt = AIBackgroundManager.getInstance().generateAIBackgroundSubjectRt(mTargetWidth, mTargetHeight, mSubjectBitmap.getWidth(), mSubjectBitmap.getHeight(), mMattingResultInfo.cropAreaIsLayoutBottom());
            } else {
                int subjectRtWidth = mSubjectRt.width();
                int subjectRtHeight = mSubjectRt.height();
                // Fractions become pixel moves on the subject rectangle; for a 200 px wide
                // rectangle, -0.05 gives -10 px on the left and a right delta of 0.03 gives +6 px,
                // for a new width of 200 + 10 + 6 = 216.
                float deltaSubjectRtLeft = deltaLeft * subjectRtWidth;
                float deltaSubjectRtTop = deltaTop * subjectRtHeight;
                float deltaSubjectRtRight = deltaRight * subjectRtWidth;
                float deltaSubjectRtBottom = deltaBottom * subjectRtHeight;
                // No edge moved, so the rectangle stays as it is.
                if (deltaSubjectRtLeft == 0 && deltaSubjectRtTop == 0 && deltaSubjectRtRight == 0 && deltaSubjectRtBottom == 0) {
                } else {
                    // The new top-left and the new centre are taken in the unrotated frame and
                    // rotated about the old centre to where they sit on the canvas; the top-left
                    // is then turned back about the new centre. This keeps a rotated subject in
                    // place when its crop grows or shrinks; at rotation 0 the matrices change
                    // nothing and the rectangle only moves by the pixel deltas.
                    float[] deltaLeftTop = new float[]{mSubjectRt.left + deltaSubjectRtLeft, mSubjectRt.top + deltaSubjectRtTop};
                    float[] deltaRightBottom = new float[]{mSubjectRt.centerX() + (deltaSubjectRtLeft + deltaSubjectRtRight) / 2.0f, mSubjectRt.centerY() + (deltaSubjectRtTop + deltaSubjectRtBottom) / 2.0f};
                    Matrix matrix = new Matrix();
                    matrix.postRotate(mSubjectRotate, mSubjectRt.centerX(), mSubjectRt.centerY());
                    matrix.mapPoints(deltaLeftTop);
                    matrix.mapPoints(deltaRightBottom);
                    matrix.reset();
                    matrix.postRotate(-mSubjectRotate, deltaRightBottom[0], deltaRightBottom[1]);
                    matrix.mapPoints(deltaLeftTop);
                    // The rectangle is rebuilt from the adjusted top-left, with width and height
                    // changed by the edge moves and truncated to whole pixels.
                    mSubjectRt = new Rect((int) deltaLeftTop[0], (int) deltaLeftTop[1], (int) (deltaLeftTop[0] + subjectRtWidth - deltaSubjectRtLeft + deltaSubjectRtRight), (int) (deltaLeftTop[1] + subjectRtHeight - deltaSubjectRtTop + deltaSubjectRtBottom));
                }
            }

            // 生成输入图和输入遮罩图
            List<Bitmap> inputBitmapList = AIBackgroundManager.getInstance().generateAIBackgroundInputBitmaps(mSubjectBitmap, mSubjectRt, mSubjectRotate, mTargetWidth, mTargetHeight);
            // If the inputs cannot be rebuilt, the old inputs and URLs stay and no task starts,
            // while the subject fields already hold the new values.
            if (inputBitmapList == null || 2 != inputBitmapList.size()) {
                return;
            }
            mInputBitmap = inputBitmapList.get(0);
            mInputMaskBitmap = inputBitmapList.get(1);
            // Clearing the cached URLs makes addMakeTasksImpl upload the new input pair instead of
            // reusing the old one.
            mInputImageUrl = "";
            mInputMaskImageUrl = "";

            addMakeTasksImpl();

        } else if (Const.REQUEST_CODE_EDIT_DIMENSION == requestCode) {
            if(RESULT_OK != resultCode) {
                return;
            }

            Size resultTargetSize = EditAssistManager.getInstance().getEditDimensionResultSize();
            Rect rectInTarget = EditAssistManager.getInstance().getEditDimensionResultSubjectRt();
            float rotation = EditAssistManager.getInstance().getEditDimensionResultSubjectRotate();

            if (resultTargetSize == null || rectInTarget == null) {
                return;
            }

            // 宽高调整
            int resultTargetWidth = resultTargetSize.getWidth() / 8 * 8;
            // Sizes are rounded down to a multiple of 8, so 1001 by 750 becomes 1000 by 744; a
            // side under 8 becomes 0 and the result is dropped.
            int resultTargetHeight = resultTargetSize.getHeight() / 8 * 8;
            if (resultTargetWidth <= 0 || resultTargetHeight <= 0) {
                return;
            }
            mTargetWidth = resultTargetWidth;
            mTargetHeight = resultTargetHeight;
            // 新的主体position和rotation
            mSubjectRt = rectInTarget;
            // The editor's rectangle and rotation replace the subject's placement; the subject
            // bitmap stays as it is.
            mSubjectRotate = rotation;

            // 生成输入图和输入遮罩图
            List<Bitmap> inputBitmapList = AIBackgroundManager.getInstance().generateAIBackgroundInputBitmaps(mSubjectBitmap, mSubjectRt, mSubjectRotate, mTargetWidth, mTargetHeight);
            if (inputBitmapList == null || 2 != inputBitmapList.size()) {
                return;
            }
            mInputBitmap = inputBitmapList.get(0);
            mInputMaskBitmap = inputBitmapList.get(1);
            mInputImageUrl = "";
            mInputMaskImageUrl = "";

            addMakeTasksImpl();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Cancels items that are still processing and already hold a task id, which only the first
     * doAIBackground callback sets.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 取消没结束的任务
        if (mMakeListAdpater != null) {
            List<AIBackgroundMakeDetail> makeDetailList = mMakeListAdpater.getMakeDetailList();
            if (makeDetailList != null && !makeDetailList.isEmpty()) {
                for (AIBackgroundMakeDetail makeDetail : makeDetailList) {
                    if (makeDetail.status == AIPaintingMakeDetail.MAKE_STATUS_PROCESSING && !TextUtils.isEmpty(makeDetail.taskId)) {
                        AIBackgroundManager.getInstance().cancelAIBackground(makeDetail.taskId);
                    }
                }
            }
        }
    }

    /**
     * A user info change refreshes the quota text, and the finish action closes this screen.
     */
    @Override
    public void onEventReceive(int action, Intent intent) {
        super.onEventReceive(action, intent);

        switch (action) {
            case ReceiverAction.ACTION_USER_INFO_CHANGED:
                updateGenerateButtonText();

                break;
            case ReceiverAction.ACTION_FINISH_AI_BACKGROUND_MAKE_ACTIVITY:
                finish();

                break;
        }
    }
}
