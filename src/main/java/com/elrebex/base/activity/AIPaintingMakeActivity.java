/*
 * Shows the results of an AI painting request: in make mode it uploads an optional reference
 * image, asks AIPaintingManager for mGenNum images and updates one adapter item per image as queue
 * progress and results arrive, while in preview mode it loads one finished image into item 0. The
 * static launchers pass settings through Intent extras and hand the reference bitmap over through
 * AIPaintingManager, which onCreate reads back. Generation starts at most once, from onResume,
 * after login and a quota check. Results can be saved to the album, previewed or attached to a
 * feedback report, and unfinished tasks are cancelled in onDestroy.
 */
package com.elrebex.base.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.AIPaintingMakeListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.manager.AIPaintingManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIPaintingMakeDetail;
import com.elrebex.base.model.AIPaintingRecord;
import com.elrebex.base.model.AIPaintingStyleDetail;
import com.elrebex.base.model.HandleTaskID;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.dialog.DesignSavePromptDialog;
import com.elrebex.base.ui.dialog.ImagePreviewDialog;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;
import com.elrebex.base.util.ToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AIPaintingMakeActivity extends BaseFragmentActivity implements View.OnClickListener, AIPaintingMakeListAdapter.OnAIPaintingMakeClickListener
{
    /**
     * Chosen by the launcher used: launchActivityForMake sets MODE_MAKE, launchActivityForPreview
     * sets MODE_PREVIEW.
     */
    public final static int MODE_MAKE = 0;
    public final static int MODE_PREVIEW = 1;

    private ConstraintLayout mTopBarLayout;
    private ImageView mFeedbackImgView;

    private RecyclerView mMakeListRecyView;
    private AIPaintingMakeListAdapter mMakeListAdpater;

    private LinearLayout mExtraContentLayout;
    private TextView mStyleNameTxtView;
    private ImageView mReferenceImgView;
    private EditText mPromptEt;
    private ImageView mCopyImgView;
    private LinearLayout mSaveLayout;

    /**
     * The fields below start with defaults that onCreate overwrites from the Intent extras, so
     * these initial values only matter before onCreate runs.
     */
    private int mMode = MODE_MAKE;
    /**
     * Number of images to request; it also fixes the adapter item count and the list layout chosen
     * in initMakeListRecyView.
     */
    private int mGenNum = 1;
    private String mPrompt;
    private int mReferenceSimilarity = 2;
    private int mStyleId = 0;
    private float mAspect = 1;
    private String mResultImage;
    /**
     * Taken from AIPaintingManager in onCreate and shrunk to fit 1500 x 1500; when non-null it is
     * uploaded before generation and its own width/height ratio replaces mAspect for item sizing.
     */
    private Bitmap mReferenceBitmap;
    /**
     * Local copy of the reference image, written only in make mode and stored with every saved
     * AIPaintingRecord.
     */
    private String mReferenceImagePath;
    /**
     * Filled with the upload result in doGenerate, so it is only set when a reference bitmap
     * exists and the upload returned a non-empty value.
     */
    private String mReferenceImageUrl;
    /**
     * Guards onResume so generation starts only on the first resume that passes the login and
     * quota checks.
     */
    private boolean mHasDoMake = false;
    /**
     * Per-activity temp folder named with a random UUID; feedbackImpl writes into it and onDestroy
     * deletes it.
     */
    private String mFeedbackImageRootPath;

    /**
     * 批量生成图片实现
     *
     * 异步回调后已确保有生图结果
     *
     * @param onComplete 生成完毕回调
     */
    private void batchGenerateImpl(Callback.OnComplete0 onComplete)
    {
        // The list passed back holds one HandleTaskID per started task; each is tracked by its
        // index, which must match the adapter position created in initMakeListRecyView.
        AIPaintingManager.getInstance().batchDoAIPaintint(mPrompt, mReferenceImageUrl, mReferenceSimilarity, mAspect, mStyleId, mGenNum, new Callback.OnComplete2<Boolean, List<HandleTaskID>>() {
            @Override
            public void onComplete(Boolean ok, List<HandleTaskID> handleTaskIdList) {
                if(ok)
                {
                    // One-element array so the anonymous callbacks can increment a shared counter;
                    // with 4 tasks, onComplete fires on the 4th finished task, whether it
                    // succeeded or failed.
                    int[] index = {0};
                    for (int i = 0; i < handleTaskIdList.size(); i ++)
                    {
                        generateImpl(i, handleTaskIdList.get(i).taskId, new Callback.OnComplete2<Integer, Boolean>() {
                            @Override
                            public void onComplete(Integer para1, Boolean para2) {
                                index[0]++;
                                if(index[0] >= handleTaskIdList.size())
                                {
                                    onComplete.onComplete();
                                }
                            }
                        });
                    }
                }
                else
                {
                    // When the batch cannot be started, every placeholder item is marked failed at
                    // once and the caller is still notified so the bottom bar and save button get
                    // updated.
                    List<AIPaintingMakeDetail> detailList = mMakeListAdpater.getMakeDetailList();
                    for (AIPaintingMakeDetail detail : detailList)
                    {
                        detail.status = AIPaintingMakeDetail.MAKE_STATUS_FAILED;
                    }
                    mMakeListAdpater.notifyDataSetChanged();
                    onComplete.onComplete();
                }
            }
        });
    }

    /**
     * Entry point for generation, called once from onResume. With a reference bitmap it uploads it
     * first and only requests images once a non-empty URL comes back; either way the bottom
     * content, the save button state and the feedback icon are refreshed when the batch is
     * finished.
     */
    private void doGenerate()
    {
        if(mReferenceBitmap != null)
        {
            AIPaintingManager.getInstance().uploadAIPaintingReferenceImage(mReferenceBitmap, false, new Callback.OnComplete2<Boolean, String>() {
                @Override
                public void onComplete(Boolean success, String message) {
                    // Only the returned string is checked, not the success flag: any non-empty
                    // value is used as the reference URL.
                    if(!TextUtils.isEmpty(message))
                    {
                        mReferenceImageUrl = message;
                        batchGenerateImpl(new Callback.OnComplete0() {
                            @Override
                            public void onComplete() {
                                mExtraContentLayout.setVisibility(View.VISIBLE);
                                updateSaveBtnEnabled();
                                mFeedbackImgView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    else
                    {
                        // Upload failed, so no task is started; all items are shown as failed and
                        // the bottom bar is revealed just as after a finished batch.
                        List<AIPaintingMakeDetail> detailList = mMakeListAdpater.getMakeDetailList();
                        for (AIPaintingMakeDetail detail : detailList)
                        {
                            detail.status = AIPaintingMakeDetail.MAKE_STATUS_FAILED;
                        }
                        mMakeListAdpater.notifyDataSetChanged();
                        mExtraContentLayout.setVisibility(View.VISIBLE);
                        updateSaveBtnEnabled();
                        mFeedbackImgView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        else
        {
            batchGenerateImpl(new Callback.OnComplete0() {
                @Override
                public void onComplete() {
                    mExtraContentLayout.setVisibility(View.VISIBLE);
                    updateSaveBtnEnabled();
                    mFeedbackImgView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Collects every item that has a result bitmap, writes each to a new JPEG under
     * mFeedbackImageRootPath and opens FeedbackActivity with those paths. Nothing happens when the
     * adapter is missing, no result bitmap exists or no file could be written.
     */
    private void feedbackImpl()
    {
        if(mMakeListAdpater == null)
        {
            return;
        }
        List<AIPaintingMakeDetail> makeDetailList = mMakeListAdpater.getMakeDetailList();
        if(makeDetailList == null || makeDetailList.isEmpty())
        {
            return;
        }

        ArrayList<String> filePathList = new ArrayList<>();
        for (AIPaintingMakeDetail aiPaintingMakeDetail : makeDetailList)
        {
            Bitmap bitmap = aiPaintingMakeDetail.resultBitmap;
            if(bitmap == null)
            {
                continue;
            }

            // The root path is used as a prefix without adding a separator, so it is expected to
            // end with one; the random UUID keeps repeated reports from overwriting each other.
            String filePath = mFeedbackImageRootPath + UUID.randomUUID().toString() + ".jpg";
            boolean ok = ImageUtil.saveBitmapToPath(bitmap, filePath, false);
            if(ok)
            {
                filePathList.add(filePath);
            }
        }

        if(filePathList.isEmpty())
        {
            return;
        }

        FeedbackActivity.launchActivity(AIPaintingMakeActivity.this, getString(R.string.report_ai_image_violations), filePathList);
    }

    /**
     * 生成图片实现
     *
     * 异步回调后已确保有生图结果
     *
     * @param position 位置
     * @param taskId 任务id
     * @param onComplete 生成完毕回调
     */
    private void generateImpl(int position, String taskId, Callback.OnComplete2<Integer, Boolean> onComplete)
    {
        // 生成图片
        AIPaintingManager.getInstance().scheduleGetAIPaintingResult(taskId, new Callback.OnComplete3<String, Integer, Integer>() {
            @Override
            public void onComplete(String taskId, Integer queuePos, Integer queueTotal) {
                // Looks the item up by position on every callback rather than capturing it, and
                // gives up silently if that position no longer exists.
                AIPaintingMakeDetail makeDetail = mMakeListAdpater.getMakeDetailByPosition(position);
                if(makeDetail == null)
                {
                    return;
                }

                // The previous values are kept so the row is only redrawn when status, queue
                // position or total actually change.
                int lastStatus = makeDetail.status;
                int lastQueuePos = makeDetail.queuePos;
                int lastQueueTotal = makeDetail.queueTotal;

                makeDetail.taskId = taskId;
                makeDetail.status = AIPaintingMakeDetail.MAKE_STATUS_PROCESSING;
                makeDetail.queuePos = queuePos;
                // The queue total is taken only from the first positive report and then kept, so
                // later reports change the position but not the total.
                if(makeDetail.queueTotal == 0 && queueTotal > 0)
                {
                    makeDetail.queueTotal = queueTotal;
                }

                if(lastStatus == makeDetail.status
                        && lastQueuePos == makeDetail.queuePos
                        && lastQueueTotal == makeDetail.queueTotal)
                {
                    return;
                }

                mMakeListAdpater.notifyItemChanged(position);
            }
        }, new Callback.OnComplete5<Integer, Integer, String, String, Bitmap>() {
            @Override
            public void onComplete(Integer code, Integer apiCode, String message, String url, Bitmap bitmap) {
                AIPaintingMakeDetail makeDetail = mMakeListAdpater.getMakeDetailByPosition(position);
                if(makeDetail == null)
                {
                    return;
                }

                // A non-null bitmap is the only success criterion; a success is also preselected
                // for saving, which is what updateSaveBtnEnabled checks.
                makeDetail.status = (bitmap != null) ? AIPaintingMakeDetail.MAKE_STATUS_SUCCEED : AIPaintingMakeDetail.MAKE_STATUS_FAILED;
                makeDetail.resultBitmap = bitmap;
                makeDetail.resultUrl = url;
                makeDetail.isUnsafeResult = false;
                makeDetail.isSelected = (bitmap != null);
                if(bitmap != null)
                {
                    // 保存AI绘画记录
                    String recordId = UUID.randomUUID().toString();
                    // Each successful image gets its own record id, used as the file name in the
                    // user's AI painting folder; the database record is only written if the file
                    // was saved.
                    String imagePath = PathUtil.getAIPaintingUserPath(UserManager.getInstance().getUserId()) + recordId + ".jpg";
                    if(ImageUtil.saveBitmapToPath(bitmap, imagePath, false))
                    {
                        new AIPaintingRecord(recordId, UserManager.getInstance().getUserId(), mStyleId, mPrompt, mReferenceImagePath, imagePath, bitmap.getWidth(), bitmap.getHeight()).saveToDB();
                    }
                }

                mMakeListAdpater.notifyItemChanged(position);
                // The batch counter is advanced before the failure toast, so a failed image still
                // counts towards completion of the batch.
                onComplete.onComplete(position, bitmap != null);
                if(bitmap == null)
                {
                    ToastUtil.showShort(String.format("AIPainting failed, code:%d, apiCode:%d", code, apiCode));
                }
            }
        });
    }

    /**
     * Picks the layout manager and computes one item size that fits the chosen aspect ratio into
     * the available screen area, then creates mGenNum placeholder items. Must run after mGenNum,
     * mAspect and mReferenceBitmap are set, since all three shape the result.
     */
    private void initMakeListRecyView()
    {
        RecyclerView.LayoutManager manager;
        // 生成1张或者2张采用线性布局
        if(1 == mGenNum || 2 == mGenNum)
        {
            manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        }
        // 其他数量采用网格布局
        else
        {
            manager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        }
        mMakeListRecyView.setLayoutManager(manager);

        mMakeListAdpater = new AIPaintingMakeListAdapter();
        mMakeListAdpater.setOnAIPaintingMakeClickListener(this);
        mMakeListRecyView.setAdapter(mMakeListAdpater);

        // 列表item宽度和高度
        float makeListWidth = ScreenUtil.getScreenWidthPx(this);
        // The available area is 89.6% of the screen width and the screen height minus 330dp.
        // Example for 4 images: width 1080 and height 2340 with 330dp = 990px give 967.68 x 1350,
        // halved to 483.84 x 675 per item.
        makeListWidth *= 0.896f;
        float makeListHeight = ScreenUtil.getScreenHeightPx(this);
        makeListHeight = makeListHeight - ScreenUtil.dp2px(330);
        float aspect = mAspect;
        // With a reference image its own ratio overrides mAspect, so for example a 1500 x 1000
        // reference gives items with ratio 1.5.
        if(mReferenceBitmap != null)
        {
            aspect = mReferenceBitmap.getWidth() * 1.0f / mReferenceBitmap.getHeight();
        }

        if(2 == mGenNum)
        {
            makeListHeight = makeListHeight / 2f;
        }
        else if(4 == mGenNum)
        {
            makeListWidth = makeListWidth / 2f;
            makeListHeight = makeListHeight / 2f;
        }

        // 宽高比窄
        if(makeListWidth / makeListHeight < aspect)
        {
            makeListHeight = makeListWidth / aspect;
        }
        // 宽高比宽
        else
        {
            makeListWidth = makeListHeight * aspect;
        }

        // 设置RecyclerView的尺寸
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mMakeListRecyView.getLayoutParams();
        if(1 == mGenNum)
        {
            layoutParams.width = (int) makeListWidth;
            layoutParams.height = (int) makeListHeight;
        }
        else if(2 == mGenNum)
        {
            layoutParams.width = (int) makeListWidth;
            // The cast binds before the multiplication, so the float height is truncated first and
            // then doubled: 483.84 becomes 483 and then 966.
            layoutParams.height = (int) makeListHeight * 2;
        }
        else if(4 == mGenNum)
        {
            layoutParams.width = (int) makeListWidth * 2;
            layoutParams.height = (int) makeListHeight * 2;
        }
        mMakeListRecyView.setLayoutParams(layoutParams);

        mMakeListAdpater.setItemViewWidth((int) makeListWidth);
        List<AIPaintingMakeDetail> makeDetailList = new ArrayList<>();
        for (int i = 0; i < mGenNum; i ++)
        {
            // Every placeholder starts with the same aspect so the adapter can size each cell
            // before any result exists.
            AIPaintingMakeDetail detail = new AIPaintingMakeDetail(aspect);
            makeDetailList.add(detail);
        }
        mMakeListAdpater.setMakeDetailList(makeDetailList);
    }

    /**
     * Does nothing when there is neither a prompt nor a reference bitmap. The bitmap is not put
     * into the Intent; it is stored in AIPaintingManager and read back in onCreate.
     */
    public static void launchActivityForMake(Context context, int genNum, String prompt, Bitmap referenceBitmap, int referenceSimilarity, int styleId, float aspect)
    {
        if(TextUtils.isEmpty(prompt) && referenceBitmap == null)
        {
            return;
        }
        AIPaintingManager.getInstance().setResultReferenceBitmap(referenceBitmap);

        Intent intent = new Intent(context, AIPaintingMakeActivity.class);
        intent.putExtra("EXTRA_USE_MODE", MODE_MAKE);
        intent.putExtra("EXTRA_AI_PAINTING_GEN_NUM", genNum);
        intent.putExtra("EXTRA_AI_PAINTING_PROMPT", prompt);
        intent.putExtra("EXTRA_AI_PAINTING_REFERENCE_SIMILARITY", referenceSimilarity);
        intent.putExtra("EXTRA_AI_PAINTING_STYLE_ID", styleId);
        intent.putExtra("EXTRA_AI_PAINTING_ASPECT", aspect);
        context.startActivity(intent);
    }

    /**
     * Requires a result image; no image count is passed, so the activity falls back to one item,
     * which receives the loaded image in onResume.
     */
    public static void launchActivityForPreview(Context context, String prompt, Bitmap referenceBitmap, int styleId, float aspect, String resultImage)
    {
        if(TextUtils.isEmpty(resultImage))
        {
            return;
        }
        AIPaintingManager.getInstance().setResultReferenceBitmap(referenceBitmap);

        Intent intent = new Intent(context, AIPaintingMakeActivity.class);
        intent.putExtra("EXTRA_USE_MODE", MODE_PREVIEW);
        intent.putExtra("EXTRA_AI_PAINTING_PROMPT", prompt);
        intent.putExtra("EXTRA_AI_PAINTING_STYLE_ID", styleId);
        intent.putExtra("EXTRA_AI_PAINTING_ASPECT", aspect);
        intent.putExtra("EXTRA_AI_PAINTING_RESULT_IMAGE", resultImage);
        context.startActivity(intent);
    }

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

    /**
     * Closes the screen when login fails or is cancelled, since onCreate sends users who are not
     * logged in to the login screen.
     */
    @Override
    public void onEventReceive(int type, Intent intent)
    {
        super.onEventReceive(type, intent);

        switch (type)
        {
            case ReceiverAction.ACTION_USER_LOGIN_FAILED:
            case ReceiverAction.ACTION_USER_LOGIN_CANCEL:
                finish();
                break;
        }
    }

    /**
     * Saves every selected, successful, non-unsafe result that has a bitmap, watermarking it for
     * non-VIP users. The shared counter is advanced both for skipped items and inside each async
     * save callback; once it reaches the list size the loading dialog closes with one toast,
     * showing failure if any single save failed.
     */
    private void saveAlbumImpl()
    {
        ProgressUtils.showLoadingDialog(AIPaintingMakeActivity.this, getString(R.string.saving), 1);
        List<AIPaintingMakeDetail> detailList = mMakeListAdpater.getMakeDetailList();
        int[] index = {0};
        boolean[] saveFailed = {false};
        for (AIPaintingMakeDetail detail : detailList)
        {
            if(detail.status != AIPaintingMakeDetail.MAKE_STATUS_SUCCEED
                    || detail.isUnsafeResult
                    || !detail.isSelected
                    || detail.resultBitmap == null)
            {
                index[0]++;
                // If the trailing items are all skipped, this branch can be the one that finishes
                // the run; when every item is skipped the user still sees the success toast.
                if(index[0] >= detailList.size())
                {
                    ToastUtil.showShort(R.string.save_succeed);
                    ProgressUtils.dismissLoadingDialog();
                }
                continue;
            }

            Bitmap sourceBitmap = detail.resultBitmap;
            if(!UserManager.getInstance().isVip())
            {
                sourceBitmap = EditUtils.getWatermarkBitmap(AIPaintingMakeActivity.this, detail.resultBitmap, EditUtils.WATER_MARKER_TYPE.SMALL_MARKER);
            }
            ImageUtil.saveBitmapToAlbumAsync(AIPaintingMakeActivity.this, sourceBitmap, false, 100, new Callback.OnComplete1<Boolean>() {
                @Override
                public void onComplete(Boolean param) {
                    index[0]++;
                    if(!Boolean.TRUE.equals(param))
                    {
                        saveFailed[0] = true;
                    }
                    if(index[0] >= mMakeListAdpater.getMakeDetailList().size())
                    {
                        ToastUtil.showShort(saveFailed[0] ? R.string.save_failed : R.string.save_succeed);
                        ProgressUtils.dismissLoadingDialog();
                    }
                }
            });
        }
    }

    /**
     * The save button is enabled only if at least one item has a result bitmap and is selected; an
     * empty or missing list leaves it disabled.
     */
    private void updateSaveBtnEnabled()
    {
        Boolean enable = false;
        List<AIPaintingMakeDetail> detailList = mMakeListAdpater.getMakeDetailList();
        if(detailList == null || detailList.isEmpty())
        {
            enable = false;
        }
        else
        {
            for (AIPaintingMakeDetail detail : detailList)
            {
                if(detail.resultBitmap != null && detail.isSelected)
                {
                    enable = true;
                    break;
                }
            }
        }
        mSaveLayout.setEnabled(enable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Views are looked up first because the rest of onCreate, including initMakeListRecyView,
        // depends on them.
        setContentView(R.layout.activity_ai_painting_make);

        mTopBarLayout = findViewById(R.id.clayout_topbar);
        mFeedbackImgView = findViewById(R.id.imgv_feedback);
        mMakeListRecyView = findViewById(R.id.recyv_make_list);
        mExtraContentLayout = findViewById(R.id.llayout_extra_content);
        mStyleNameTxtView = findViewById(R.id.txt_style_name);
        mReferenceImgView = findViewById(R.id.imgv_reference_image);
        mPromptEt = findViewById(R.id.et_prompt);
        mCopyImgView = findViewById(R.id.imgv_copy);
        mSaveLayout = findViewById(R.id.llayout_save);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.llayout_continue).setOnClickListener(this);
        mCopyImgView.setOnClickListener(this);
        mSaveLayout.setOnClickListener(this);
        mReferenceImgView.setOnClickListener(this);
        mFeedbackImgView.setOnClickListener(this);
        mTopBarLayout.setElevation(ScreenUtil.dp2px(2));

        // Defaults used when there is no Intent; note the style id default here is 100, not the 0
        // set on the field.
        mMode = MODE_MAKE;
        mGenNum = 1;
        mReferenceSimilarity = 2;
        mStyleId = 100;
        mAspect = 1;
        mResultImage = "";
        if(getIntent() != null)
        {
            mMode = getIntent().getIntExtra("EXTRA_USE_MODE", MODE_MAKE);
            mGenNum = getIntent().getIntExtra("EXTRA_AI_PAINTING_GEN_NUM", 1);
            mPrompt = getIntent().getStringExtra("EXTRA_AI_PAINTING_PROMPT");
            mReferenceSimilarity = getIntent().getIntExtra("EXTRA_AI_PAINTING_REFERENCE_SIMILARITY", 2);
            mStyleId = getIntent().getIntExtra("EXTRA_AI_PAINTING_STYLE_ID", 100);
            mAspect = getIntent().getFloatExtra("EXTRA_AI_PAINTING_ASPECT", 1);
            mResultImage = getIntent().getStringExtra("EXTRA_AI_PAINTING_RESULT_IMAGE");
        }

        // The bitmap stored by the launcher is read from the manager here, before
        // initMakeListRecyView uses its ratio.
        mReferenceBitmap = AIPaintingManager.getInstance().getResultReferenceBitmap();
        if(mReferenceBitmap != null)
        {
            // 压缩到1500 x 1500以内
            if(mReferenceBitmap.getWidth() > 1500 || mReferenceBitmap.getHeight() > 1500)
            {
                mReferenceBitmap = ImageUtil.resizeBitmap(mReferenceBitmap, 1500, 1500);
            }
        }

        // Placeholder items are created now so generation in onResume and the Glide load in
        // preview mode find their positions.
        initMakeListRecyView();

        // Fetches the style list only to show the name of the style whose id equals mStyleId; the
        // label stays hidden when the request fails or no named match exists.
        Api.getInstance().getAIPaintingStyleList().subscribe(new ApiListener<BaseListResponse<AIPaintingStyleDetail>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();

            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onResponse(BaseListResponse<AIPaintingStyleDetail> response) {
                if(response == null || !response.isSucceed())
                {
                    return;
                }

                for (AIPaintingStyleDetail styleDetail : response.getResultList().getList())
                {
                    if(mStyleId == styleDetail.styleId && !TextUtils.isEmpty(styleDetail.name))
                    {
                        mStyleNameTxtView.setVisibility(View.VISIBLE);
                        mStyleNameTxtView.setText(String.format(getString(R.string.style_format), styleDetail.name));
                        break;
                    }
                }
            }
        });

        if(mReferenceBitmap != null)
        {
            mReferenceImgView.setVisibility(View.VISIBLE);
            if(mMode == MODE_MAKE)
            {
                // In make mode the reference is saved as a new JPEG in the public folder so each
                // AIPaintingRecord created in generateImpl can point to it.
                String path = PathUtil.getAIPaintingPublicPath();
                PathUtil.createPath(path);
                mReferenceImagePath = String.format("%s%s.jpg", path, UUID.randomUUID().toString());
                ImageUtil.saveBitmapToPath(mReferenceBitmap, mReferenceImagePath, false);
            }
        }
        else
        {
            mReferenceImgView.setVisibility(View.GONE);
        }

        // The prompt is shown read-only; it can only be copied through the copy icon.
        mPromptEt.setFocusable(false); //禁止输入
        mPromptEt.setClickable(true); //接收点击事件
        mPromptEt.setCursorVisible(false);
        if(!TextUtils.isEmpty(mPrompt))
        {
            mCopyImgView.setEnabled(true);
            mPromptEt.setText(mPrompt);
        }
        else
        {
            mCopyImgView.setEnabled(false);
        }

        mFeedbackImageRootPath = PathUtil.getImageTempPath(UUID.randomUUID().toString());

        // Generation is not started here; onResume returns early until the user is logged in, and
        // a failed or cancelled login finishes the screen through onEventReceive.
        if(!UserManager.getInstance().isUserLogin())
        {
            // AI绘画需要登录
            LoginActivity.launchActivity(this);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // 取消所有进行中的任务
        List<String> handleIdList = new ArrayList<>();
        if(mMakeListAdpater != null)
        {
            List<AIPaintingMakeDetail> makeDetailList = mMakeListAdpater.getMakeDetailList();
            if(makeDetailList != null && !makeDetailList.isEmpty())
            {
                for (AIPaintingMakeDetail aiPaintingMakeDetail : makeDetailList)
                {
                    if(aiPaintingMakeDetail.status == AIPaintingMakeDetail.MAKE_STATUS_PROCESSING
                        && !TextUtils.isEmpty(aiPaintingMakeDetail.taskId))
                    {
                        handleIdList.add(aiPaintingMakeDetail.taskId);
                    }
                }
            }
        }
        if(!handleIdList.isEmpty())
        {
            AIPaintingManager.getInstance().batchCancelAIPainting(handleIdList);
        }

        // Removes the feedback images written by feedbackImpl.
        FileUtil.deleteDirOrFile(mFeedbackImageRootPath);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if(R.id.imgv_back == id)
        {
            // 返回
            finish();
        }
        else if(R.id.imgv_reference_image == id)
        {
            // 参考图预览
            if(mReferenceBitmap != null)
            {
                ImagePreviewDialog.showDialogWithBitmap(getSupportFragmentManager(), "", Arrays.asList(mReferenceBitmap), 0,false, false);
            }
        }
        else if(R.id.imgv_copy == id)
        {
            // 复制提示词
            String inputString = mPromptEt.getText().toString();
            if(!TextUtils.isEmpty(inputString))
            {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("Label", inputString);
                clipboardManager.setPrimaryClip(mClipData);
                ToastUtil.showShort(R.string.copy_success);
            }
        }
        else if(R.id.llayout_continue == id)
        {
            // In make mode continuing just returns to the previous screen; in preview mode it
            // opens the advanced painting screen with the same prompt and style before closing
            // this one.
            if(mMode == MODE_MAKE)
            {
                finish();
            }
            else if(MODE_PREVIEW == mMode)
            {
                AIPaintingAdvancedActivity.launchActivity(this, mPrompt, mStyleId, 1);
                finish();
            }
        }
        else if(R.id.llayout_save == id)
        {
            // 保存
            if(!UserManager.getInstance().isVip())
            {
                DesignSavePromptDialog.showDialog(getSupportFragmentManager(), new DesignSavePromptDialog.OnDesignSavePromptListener() {
                    @Override
                    public void onSaveDesignClick() {
                        if(PermissionUtil.lackMediaWritePermission())
                        {
                            PermissionUtil.requestMediaWritePermission(AIPaintingMakeActivity.this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                            return;
                        }
                        saveAlbumImpl();
                    }
                });
            }
            else
            {
                if (PermissionUtil.lackMediaWritePermission())
                {
                    PermissionUtil.requestMediaWritePermission(AIPaintingMakeActivity.this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                    return;
                }
                saveAlbumImpl();
            }
        }
        else if(R.id.imgv_feedback == id)
        {
            // 反馈
            feedbackImpl();
        }
    }

    @Override
    public void onAIPaintingMakeItemClick(int position, AIPaintingMakeDetail detail)
    {
        if(AIPaintingMakeDetail.MAKE_STATUS_SUCCEED == detail.status)
        {
            List<String> resultUrlList = new ArrayList<>();
            int showIndex = 0;
            List<AIPaintingMakeDetail> makeDetailList = mMakeListAdpater.getMakeDetailList();
            for (AIPaintingMakeDetail detailTemp : makeDetailList)
            {
                if(detailTemp != null && AIPaintingMakeDetail.MAKE_STATUS_SUCCEED == detailTemp.status && !detailTemp.isUnsafeResult)
                {
                    resultUrlList.add(detailTemp.resultUrl);
                }
                if(TextUtils.equals(detail.resultUrl, detailTemp.resultUrl))
                {
                    showIndex = resultUrlList.size() - 1;
                }
            }
            if(showIndex >= resultUrlList.size())
            {
                return;
            }
            ImagePreviewDialog.showDialog(getSupportFragmentManager(), "", resultUrlList, showIndex, false, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isGranted = PermissionUtil.checkPermissionsGrantResults(permissions, grantResults);
        // 存储权限
        if(Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM == requestCode && isGranted)
        {
            saveAlbumImpl();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(!UserManager.getInstance().isUserLogin())
        {
            return;
        }

        // Make mode checks quota on every resume but generates only once. VIP users are read from
        // aiRemainTimes and others from fileDownload, but only a non-VIP user with 0 or less is
        // sent to the VIP screen and the activity closes.
        if(mMode == MODE_MAKE)
        {
            // 检查次数
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            int quota = 0;

            if (null != userInfo)
            {
                quota = UserManager.getInstance().isVip() ? userInfo.aiRemainTimes : userInfo.fileDownload;
            }

            // 非VIP且次数已用完
            if (!UserManager.getInstance().isVip() && quota <= 0)
            {
                // 跳转到VIP购买界面
                ToastUtil.showShort(R.string.no_quota);
                StartUtil.gotoVip(this);
                finish();
            }
            else
            {
                if (TextUtils.isEmpty(mPrompt) && mReferenceBitmap == null)
                {
                    return;
                }
                // The bottom bar is hidden until doGenerate's completion callback shows it again
                // together with the save and feedback controls.
                if (!mHasDoMake)
                {
                    // 隐藏底部工具栏
                    mExtraContentLayout.setVisibility(View.INVISIBLE);
                    // 执行生图
                    doGenerate();
                    mHasDoMake = true;
                }
            }
        }
        else if(MODE_PREVIEW == mMode)
        {
            if(TextUtils.isEmpty(mResultImage))
            {
                return;
            }

            // Preview mode reloads the result image on each resume and puts it into item 0 as a
            // successful result.
            mExtraContentLayout.setVisibility(View.VISIBLE);

            // 加载结果图
            Glide.with(BaseApplication.getDefaultApplication())
                    .asBitmap()
                    .load(mResultImage)
                    .into(new CustomTarget<Bitmap>()
                    {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                        {
                            mMakeListAdpater.updateMakeDetailByPosition(0, AIPaintingMakeDetail.MAKE_STATUS_SUCCEED, bitmap, mResultImage, false, true);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder)
                        {

                        }
                    });
        }
    }
}
