/*
 * Takes a list of photo paths and turns each one into a cut-out. Each photo is first preprocessed
 * into a bitmap on an IO thread, then matted, and each item's status shows in a two-column grid
 * while a ticking progress bar runs. When every matting call has reported back, an advanced
 * options window opens. Picking a template, placement, canvas size, background image or colour
 * then re-renders each item's result through EditSnapshotManager into resultApplyBitmap. The
 * mIsProcessing flag and the shared progress fields block user actions while work is outstanding.
 * Saving writes each succeeded item to the album, broadcasts an event and closes the screen.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.MattingDetailListAdapter;
import com.elrebex.base.edit.helper.CanvasHelper;
import com.elrebex.base.edit.model.CanvasBackground;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.EditSnapshotManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.MattingManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.DesignDetectItem;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.model.DesignTemplateItem;
import com.elrebex.base.model.MattingDetail;
import com.elrebex.base.model.MattingResult;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.ui.popupWindow.MattingAdvancedOptionsWindow;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;
import com.elrebex.base.util.StringUtil;
import com.elrebex.base.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class BatchMattingActivity extends BaseFragmentActivity implements View.OnClickListener,
        MattingDetailListAdapter.OnMattingDetailListListener,
        MattingAdvancedOptionsWindow.OnMattingAdvancedOptionsListener
{
    /**
     * Key under which launchActivity stores the path list and onCreate reads it back; both sides
     * must use this same constant.
     */
    private static final String EXTRA_PHOTO_PATH_LIST = "EXTRA_PHOTO_PATH_LIST";

    private ImageView mVipImgView;
    TextView mSaveTxtView;
    ProgressBar mProcessingBar;
    private RecyclerView mMattingListRecyView;

    MattingDetailListAdapter mMattingListAdapter;
    /**
     * Stays null until the first batch of matting finishes and showAdvancedOptionsWindow creates
     * it, so every caller checks for null before using it.
     */
    private MattingAdvancedOptionsWindow mAdvacedOptionsWindow = null;
    // 进度条更新控制器
    private Handler mProgressRefresher = null;
    private Runnable mProgressRunnable = null;
    // 快捷保存相关参数
    private DesignTemplateContent mSelectedTemplateContent;
    /**
     * When true and no canvas size has been picked, generateSnapshotAssetInfo uses each image's
     * own width and height as the canvas.
     */
    private boolean mIsRecommendTemplate;
    /**
     * Placement index passed as imageLocation; a template pick resets it to 1 for recommended
     * templates and 0 otherwise, and with no template a value of 0 is sent as 1.
     */
    private int mSelectedItemLoaction;
    /**
     * Size ratio passed straight through to the snapshot; a template pick resets it to 0.
     */
    private float mSelectedItemSizeRatio;
    /**
     * Width and height of 0 mean no canvas size was chosen, so the render falls back to the
     * template's size or the input bitmap's size.
     */
    private int mSelectedCanvasWidth;
    private int mSelectedCanvasHeight;
    /**
     * Background image and colour exclude each other: choosing one sets the other to an empty
     * string, and a template pick clears both.
     */
    private String mSelectedBackgroundImageURI;
    private String mSelectedBackgroundColorString;
    // 每张图片对应的进度值
    private final int PROGRESS_VALUE_BASE_NUMBER = 20;
    /**
     * Shared by the ticking runnable and every completion callback; it is set back to 0 whenever
     * ticking starts or stops.
     */
    int mCurrentProgressValue = 0;
    /**
     * True while matting or rendering is still outstanding; every item click and options-window
     * callback returns early while it is set.
     */
    boolean mIsProcessing = false;

    /**
     * A null or empty list starts nothing, so the activity always opens with at least one path.
     */
    public static void launchActivity(Context context, ArrayList<String> photoPathList)
    {
        if(photoPathList == null || photoPathList.isEmpty())
        {
            return;
        }

        Intent intent = new Intent(context, BatchMattingActivity.class);
        intent.putStringArrayListExtra(EXTRA_PHOTO_PATH_LIST, photoPathList);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_matting);

        mVipImgView = findViewById(R.id.imgv_vip);
        mSaveTxtView = findViewById(R.id.txt_save);
        mProcessingBar = findViewById(R.id.prg_processing);
        mMattingListRecyView = findViewById(R.id.recyv_matting_list);
        mSaveTxtView.setOnClickListener(this);
        findViewById(R.id.imgv_back).setOnClickListener(this);
        // 初始化列表
        mMattingListAdapter = new MattingDetailListAdapter();
        // Two columns share the screen width minus 52dp of margins; for example, if dp2px(52)
        // returns 156 on a 1080 px screen, each item is (1080 - 156) / 2 = 462 px wide.
        int itemWidth = (ScreenUtil.getScreenWidthPx(this) - ScreenUtil.dp2px(52)) / 2;
        mMattingListAdapter.setItemViewWidth(itemWidth);
        mMattingListAdapter.setOnMattingDetailListListener(this);
        mMattingListRecyView.setLayoutManager(new StaggeredGridLayoutManager(2 , StaggeredGridLayoutManager.VERTICAL));
        mMattingListRecyView.setAdapter(mMattingListAdapter);
        mMattingListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item gets 8dp on all sides, except that the first two adapter positions
                // lose their top gap so the first row sits flush with the top of the list.
                outRect.set(ScreenUtil.dp2px(8), ScreenUtil.dp2px(8), ScreenUtil.dp2px(8), ScreenUtil.dp2px(8));
                int itemPosition = parent.getChildAdapterPosition(view);
                if(0 == itemPosition || 1 == itemPosition)
                {
                    outRect.top = 0;
                }
            }
        });
        // Saving stays off until a matting result exists; batchMattingImpl and
        // checkAndUpdateSavaBtn decide when it turns back on.
        mSaveTxtView.setEnabled(false);

        ArrayList<String> photoPathList = null;
        if(getIntent() != null)
        {
            photoPathList = getIntent().getStringArrayListExtra(EXTRA_PHOTO_PATH_LIST);
        }

        // The list is filled twice: first with WAIT placeholders that hold only paths so the grid
        // shows at once, then with entries that carry preprocessed bitmaps.
        if(photoPathList != null && !photoPathList.isEmpty())
        {
            List<MattingDetail> mattingDetailList = new ArrayList<>();
            for (String photoPath : photoPathList) {
                MattingDetail mattingDetail = new MattingDetail();
                mattingDetail.status = MattingDetail.MATTING_STATUS_WAIT;
                mattingDetail.originPhotoPath = photoPath;
                mattingDetailList.add(mattingDetail);
            }
            mMattingListAdapter.setMattingDetailList(mattingDetailList);

            // The maximum comes from the number of paths received, before any photo is dropped by
            // preprocessing.
            mProcessingBar.setMax(mattingDetailList.size() * PROGRESS_VALUE_BASE_NUMBER);
            mProcessingBar.setProgress(0);
            // Preprocessing runs on an IO thread; photos for which preprocessPhoto returns null
            // are left out of the new list, so it can be shorter than the placeholder list.
            Observable.just(photoPathList).subscribeOn(Schedulers.io())
                    .map(new Func1<List<String>, List<MattingDetail>>() {
                        @Override
                        public List<MattingDetail> call(List<String> photoPathList) {
                            List<MattingDetail> mattingDetailList = new ArrayList<>();
                            for (String photoPath : photoPathList) {
                                // 预处理图片
                                Bitmap bitmap = FunctionManager.getInstance().preprocessPhoto(photoPath);
                                if (null != bitmap) {
                                    MattingDetail mattingDetail = new MattingDetail();
                                    mattingDetail.status = MattingDetail.MATTING_STATUS_WAIT;
                                    mattingDetail.originPhotoPath = photoPath;
                                    mattingDetail.inputBitmap = bitmap;
                                    // The alpha flag depends only on StringUtil.getExtensionName
                                    // returning exactly "png"; any other extension is treated as
                                    // opaque.
                                    mattingDetail.inputBitmapHasAlpha = TextUtils.equals(StringUtil.getExtensionName(photoPath), "png");
                                    mattingDetailList.add(mattingDetail);
                                }
                            }
                            return mattingDetailList;
                        }
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<MattingDetail>>() {
                        @Override
                        public void call(List<MattingDetail> mattingDetailList)
                        {
                            // 判断是否所有的图片都不可用
                            if(mattingDetailList == null || mattingDetailList.isEmpty()) {
                                // If every photo failed, the WAIT placeholders stay on screen,
                                // matting never starts and the save button stays disabled.
                                return;
                            }

                            // 开始抠图
                            mMattingListAdapter.setMattingDetailList(mattingDetailList);
                            // batchMattingImpl reads the list back from the adapter, so the
                            // adapter must receive the new list before this call.
                            batchMattingImpl();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                        }
                    });
        }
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
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops the progress ticking so the Handler holds no runnable after the activity is gone.
        cancelProgressRefresher();
        // Removes the cropped PNGs that mattingImpl wrote, so croppedImagePath values from this
        // session no longer point at files.
        FileUtil.deleteAllFilesInDir(PathUtil.getMattingResultCachePath());
    }

    @Override
    public void onEventReceive(int eventType, Intent intent)
    {
        super.onEventReceive(eventType, intent);

        // 应用图层操作
        if(ReceiverAction.ACTION_UPDATE_MATTING_DETAIL_BY_INDEX == eventType) {
            // The event carries the item position as EXTRA_PAGE_INDEX. After a bounds check, that
            // single item is re-rendered with the current options and its cell is refreshed.
            List<MattingDetail> mattingDetailList = mMattingListAdapter.getMattingDetailList();
            int index = intent.getIntExtra("EXTRA_PAGE_INDEX", -1);
            if(index >= 0 && mattingDetailList != null && index < mattingDetailList.size()) {
                MattingDetail mattingDetail = mattingDetailList.get(index);
                applyEffectImpl(mattingDetail, new Callback.OnComplete0() {
                    @Override
                    public void onComplete()
                    {
                        if(null != mMattingListAdapter)
                        {
                            mMattingListAdapter.updateMattingResult(mattingDetail.originPhotoPath, mattingDetail.result, true);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if(R.id.imgv_back == id)
        {
            // Leaving drops any matting still in flight; onDestroy then clears the cache
            // directory.
            finish();
        }
        else if(R.id.txt_save == id)
        {
            // Users who are not VIP are sent to the VIP screen and nothing is saved; onResume
            // refreshes the badge when they come back.
            if(!UserManager.getInstance().isVip())
            {
                StartUtil.gotoVip(this);
            }
            else
            {
                // save to album
                if (PermissionUtil.lackMediaWritePermission())
                {
                    // This request code must match the one checked in onRequestPermissionsResult,
                    // or saving never resumes after permission is granted.
                    PermissionUtil.requestMediaWritePermission(this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                }
                else
                {
                    saveToAlbumImpl();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean isPermissionGranted = PermissionUtil.checkPermissionsGrantResults(permissions, grantResults);
        // Saving resumes only for this request code and only when the helper reports the
        // permissions granted; a denial does nothing.
        if(Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM == requestCode && isPermissionGranted) {
            saveToAlbumImpl();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume so the VIP badge hides right after the user returns from a
        // successful VIP purchase.
        mVipImgView.setVisibility(UserManager.getInstance().isVip() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onMattingDetailItemClick(int itemPosition, MattingDetail mattingDetail)
    {
        if(null == mattingDetail)
        {
            return;
        }

        // 如果正在处理，则禁止点击
        if(mIsProcessing)
        {
            return;
        }

        // A succeeded item opens the preview with the whole list and its position, a failed item
        // is matted again, and WAIT or PROCESSING items ignore the click.
        if(MattingDetail.MATTING_STATUS_SUCCEED == mattingDetail.status)
        {
            List<MattingDetail> mattingDetailList = mMattingListAdapter.getMattingDetailList();
            // The preview receives the adapter's full list, so it can page through items other
            // than the one clicked.
            if(mattingDetailList == null || mattingDetailList.isEmpty()) {
                return;
            }

            MattingPreviewActivity.launchActivity(this, mattingDetailList, itemPosition);
        }
        else if(MattingDetail.MATTING_STATUS_FAILED == mattingDetail.status)
        {
            // 开启进度条刷新
            startProgressRefresher();
            // The retry blocks other actions the same way a batch run does, until one of the two
            // completion branches below clears the flag.
            mIsProcessing = true;
            mSaveTxtView.setEnabled(false);
            // 重新抠图和处理
            if(null != mMattingListAdapter)
            {
                mMattingListAdapter.updateMattingStatus(mattingDetail.originPhotoPath, MattingDetail.MATTING_STATUS_PROCESSING, true);
            }

            // The retry reuses the bitmap preprocessed in onCreate, so the photo is not decoded
            // again.
            mattingImpl(mattingDetail.inputBitmap, new Callback.OnComplete1<MattingResult>() {
                @Override
                public void onComplete(MattingResult mattingResult) {
                    // A null result or null resultBitmap counts as failure. The item goes back to
                    // FAILED, and the save button is judged again over the whole list, so other
                    // successes still allow saving.
                    if(mattingResult == null || mattingResult.resultBitmap == null) {
                        if(null != mMattingListAdapter)
                        {
                            mMattingListAdapter.updateMattingStatus(mattingDetail.originPhotoPath, MattingDetail.MATTING_STATUS_FAILED, true);
                        }
                        cancelProgressRefresher();
                        mIsProcessing = false;
                        checkAndUpdateSavaBtn();
                    } else {
                        // On success the current template and options are applied before the item
                        // is marked SUCCEEDED, so the grid never shows an unstyled success when a
                        // style is selected.
                        mattingDetail.result = mattingResult;
                        applyEffectImpl(mattingDetail, new Callback.OnComplete0() {
                            @Override
                            public void onComplete() {
                                if(null != mMattingListAdapter)
                                {
                                    mMattingListAdapter.updateMattingStatus(mattingDetail.originPhotoPath, MattingDetail.MATTING_STATUS_SUCCEED, false);
                                    mMattingListAdapter.updateMattingResult(mattingDetail.originPhotoPath, mattingDetail.result, true);
                                }
                                // 关闭进度刷新
                                cancelProgressRefresher();
                                mIsProcessing = false;
                                mSaveTxtView.setEnabled(true);
                            }
                        });
                    }

                }
            });
        }
    }

    @Override
    public void onMattingTemplateContentClick(DesignTemplateContent templateContent, boolean isRecommendTemplate)
    {
        // A template needs at least one item; only item 0 is ever rendered.
        if(templateContent == null || templateContent.itemList == null || templateContent.itemList.isEmpty())
        {
            return;
        }

        if(mIsProcessing)
        {
            return;
        }

        // Choosing a template resets placement, ratio, canvas size and background, so choices made
        // for an earlier template do not carry over.
        mSelectedTemplateContent = templateContent;
        mIsRecommendTemplate = isRecommendTemplate;
        mSelectedItemLoaction = isRecommendTemplate ? 1 : 0;
        mSelectedItemSizeRatio = 0;
        mSelectedCanvasWidth = 0;
        mSelectedCanvasHeight = 0;
        mSelectedBackgroundImageURI = "";
        mSelectedBackgroundColorString = "";
        if(mAdvacedOptionsWindow != null)
        {
            // The window is told the canvas is 0 by 0, matching the reset, which in this class
            // means the size has not been chosen.
            mAdvacedOptionsWindow.setRecordCurrentCanvasSize(mSelectedCanvasWidth, mSelectedCanvasHeight);
        }
        batchApplyEffectImpl();
    }

    @Override
    public void onMattingItemLocationClick(int locationIndex, float sizeRatio)
    {
        // Choosing the same location and ratio again is ignored, which avoids re-rendering every
        // item for no change.
        if(mSelectedItemLoaction == locationIndex && mSelectedItemSizeRatio == sizeRatio)
        {
            return;
        }

        if(mIsProcessing)
        {
            return;
        }
        mSelectedItemLoaction = locationIndex;
        mSelectedItemSizeRatio = sizeRatio;
        batchApplyEffectImpl();
    }

    @Override
    public void onMattingCanvasSizeClick(int canvasWidth, int canvasHeight)
    {
        // Choosing the same size again is ignored; otherwise every item is re-rendered at the new
        // canvas size.
        if(mSelectedCanvasWidth == canvasWidth && mSelectedCanvasHeight == canvasHeight)
        {
            return;
        }

        if(mIsProcessing)
        {
            return;
        }

        mSelectedCanvasWidth = canvasWidth;
        mSelectedCanvasHeight = canvasHeight;
        batchApplyEffectImpl();
    }

    @Override
    public void onMattingBackgroundImageClick(String backgroundImageURI)
    {
        // Empty or unchanged URIs are ignored; a new image clears the colour before re-rendering.
        if(TextUtils.isEmpty(backgroundImageURI) || TextUtils.equals(backgroundImageURI, mSelectedBackgroundImageURI))
        {
            return;
        }

        if(mIsProcessing)
        {
            return;
        }

        mSelectedBackgroundImageURI = backgroundImageURI;
        mSelectedBackgroundColorString = "";
        batchApplyEffectImpl();
    }

    @Override
    public void onMattingBackgroundColorClick(String colorString)
    {
        // Empty or unchanged colours are ignored; a new colour clears the background image before
        // re-rendering.
        if(TextUtils.isEmpty(colorString) || TextUtils.equals(colorString, mSelectedBackgroundColorString))
        {
            return;
        }

        if(mIsProcessing)
        {
            return;
        }

        mSelectedBackgroundImageURI = "";
        mSelectedBackgroundColorString = colorString;
        batchApplyEffectImpl();
    }

    private void saveToAlbumImpl()
    {
        // The list is read from the adapter, so it holds whatever results and applied bitmaps the
        // last renders stored.
        List<MattingDetail> mattingDetailList = mMattingListAdapter.getMattingDetailList();
        if(mattingDetailList == null || mattingDetailList.isEmpty())
        {
            ToastUtil.showShort(R.string.save_failed);
            return;
        }

        ProgressUtils.showLoadingDialog(this, getString(R.string.saving), 1);
        // 保存到相册
        Observable.just(null).subscribeOn(Schedulers.io())
                .map(new Func1<Object, Boolean>() {
                    @Override
                    public Boolean call(Object o) {
                        // 保存到相册
                        for (MattingDetail mattingDetail : mattingDetailList)
                        {
                            if(MattingDetail.MATTING_STATUS_SUCCEED != mattingDetail.status || mattingDetail.result == null)
                            {
                                continue;
                            }

                            if(mattingDetail.result.resultApplyBitmap != null)
                            {
                                ImageUtil.saveBitmapToAlbum(BatchMattingActivity.this, mattingDetail.result.resultApplyBitmap, true, 100);
                            }
                            else if(mattingDetail.result.resultBitmap != null)
                            {
                                ImageUtil.saveBitmapToAlbum(BatchMattingActivity.this, mattingDetail.result.resultBitmap, true, 100);
                            }
                        }

                        return true;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean)
                    {
                        ProgressUtils.dismissLoadingDialog();
                        ToastUtil.showShort(R.string.save_succeed);
                        // Other screens are notified through the broadcast manager before this one
                        // closes.
                        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_FINISH_PHOTO_PICKER_AND_IMPORT_ACTIVITY);
                        finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On error the dialog closes and the screen stays open, so the user can
                        // try again.
                        ProgressUtils.dismissLoadingDialog();
                        ToastUtil.showShort(R.string.save_failed);
                    }
                });
    }

    private void batchApplyEffectImpl()
    {
        // The options window collapses before rendering starts, so a re-render always begins with
        // the panel folded.
        if(mAdvacedOptionsWindow != null)
        {
            mAdvacedOptionsWindow.setExpand(false);
        }
        List<MattingDetail> mattingDetailList = mMattingListAdapter.getMattingDetailList();
        if(mattingDetailList == null || mattingDetailList.isEmpty())
        {
            return;
        }

        // A one-element array lets every SnapshotResultCb of this run add to one shared completion
        // count; each call to this method starts a fresh counter.
        int[] applyIndex = {0};
        // 开启进度条刷新
        startProgressRefresher();
        mIsProcessing = true;
        mSaveTxtView.setEnabled(false);

        // 快捷设计模板对象
        DesignTemplateItem selectedTemplateItem = null;
        if(mSelectedTemplateContent != null && mSelectedTemplateContent.itemList != null && !mSelectedTemplateContent.itemList.isEmpty())
        {
            selectedTemplateItem = mSelectedTemplateContent.itemList.get(0);
        }
        if(selectedTemplateItem != null)
        {
            DesignTemplateItem finalTemplateItem = selectedTemplateItem;
            // With a template, its JSON and resources are cached first and every item is rendered
            // from the cached paths. A missing JSON file ends processing before any item is
            // rendered, as a failed retry does.
            EditSnapshotManager.getInstance().cacheModelDataAndResources(selectedTemplateItem.jsonUrl, selectedTemplateItem.spliceJsonUrl, new Callback.OnComplete2<String, String>() {
                @Override
                public void onComplete(String jsonPath, String spliceJsonPath) {
                    if(!FileUtil.isFileExist(jsonPath))
                    {
                        cancelProgressRefresher();
                        mIsProcessing = false;
                        checkAndUpdateSavaBtn();
                        return;
                    }
                    for(MattingDetail mattingDetail : mattingDetailList)
                    {
                        EditSnapshotManager.SnapshotAssetInfo assetInfo = generateSnapshotAssetInfo(mattingDetail);
                        // An explicit canvas size wins over the template's size. For example, with
                        // canvas 0 by 0 and a 1080 by 1920 template the output is 1080 by 1920,
                        // but a recommended template with no size chosen sends the input size,
                        // such as 800 by 600.
                        int outputImageWidth = assetInfo.canvasWidth > 0 ? assetInfo.canvasWidth : finalTemplateItem.width;
                        int outputImageHeight = assetInfo.canvasHeight > 0 ? assetInfo.canvasHeight : finalTemplateItem.height;
                        EditSnapshotManager.getInstance().getSnapshotImageWithPath(jsonPath,
                                spliceJsonPath,
                                assetInfo,
                                outputImageWidth,
                                outputImageHeight,
                                new SnapshotResultCb(mattingDetail, applyIndex, mattingDetailList));
                    }
                }
            });
        }
        else
        {
            // 对每张图片组装图层数据并生成快照
            for(MattingDetail mattingDetail : mattingDetailList)
            {
                // With no template, each item gets a one-layer canvas the size of its input
                // bitmap, holding the cropped cut-out. The same UUID names both the layer and the
                // detect item.
                String uuidString = UUID.randomUUID().toString();
                // 组装图层数据
                CanvasModel canvasModel = new CanvasModel();
                canvasModel.version = "1.0.1";
                canvasModel.data = new CanvasModel.CanvasData();
                canvasModel.data.width = mattingDetail.inputBitmap.getWidth();
                canvasModel.data.height = mattingDetail.inputBitmap.getHeight();
                canvasModel.data.background = new CanvasBackground();
                // Items without a matting result get a canvas with only a background and no photo
                // layer.
                if(mattingDetail.result != null)
                {
                    canvasModel.data.contents = new ArrayList<>();
                    CanvasPhotoContent content = new CanvasPhotoContent(mattingDetail.result.croppedImagePath, mattingDetail.inputBitmap.getWidth(), mattingDetail.inputBitmap.getHeight());
                    content.name = uuidString;
                    canvasModel.data.contents.add(content);
                }

                DesignDetectItem detectItem = new DesignDetectItem();
                detectItem.name = uuidString;

                EditSnapshotManager.SnapshotAssetInfo assetInfo = generateSnapshotAssetInfo(mattingDetail);
                // A canvas size of 0 falls back to the input bitmap's size, so an unstyled render
                // keeps the photo's own dimensions.
                int canvasWidth = assetInfo.canvasWidth > 0 ? assetInfo.canvasWidth : mattingDetail.inputBitmap.getWidth();
                int canvasHeight = assetInfo.canvasHeight > 0 ? assetInfo.canvasHeight : mattingDetail.inputBitmap.getHeight();
                // 生成快照
                EditSnapshotManager.getInstance().getSnapshotImageWithData(canvasModel,
                        Arrays.asList(detectItem),
                        assetInfo,
                        canvasWidth,
                        canvasHeight,
                        new SnapshotResultCb(mattingDetail, applyIndex, mattingDetailList));
            }
        }
    }

    /**
     * Builds the per-image render options from the input size, the crop data of the matting result
     * and the current selection fields; it is called once per item for each render.
     */
    private EditSnapshotManager.SnapshotAssetInfo generateSnapshotAssetInfo(MattingDetail mattingDetail)
    {
        EditSnapshotManager.SnapshotAssetInfo assetInfo = new EditSnapshotManager.SnapshotAssetInfo();
        assetInfo.imageOriginWidth = mattingDetail.inputBitmap.getWidth();
        assetInfo.imageOriginHeight = mattingDetail.inputBitmap.getHeight();
        if(mattingDetail.result != null)
        {
            assetInfo.imageCropArea = mattingDetail.result.cropArea;
            assetInfo.imagePath = mattingDetail.result.croppedImagePath;
        }
        assetInfo.imageLocation = mSelectedItemLoaction;
        // With no template, location 0 is sent as 1, so an unset placement never reaches the
        // snapshot as 0.
        if(mSelectedTemplateContent == null && assetInfo.imageLocation == 0)
        {
            assetInfo.imageLocation = 1;
        }
        assetInfo.imageSizeRatio = mSelectedItemSizeRatio;
        // 如果是推荐模板且拿不到画布信息的话以当前图片的大小为当前画布大小
        if(mIsRecommendTemplate && (mSelectedCanvasWidth == 0 || mSelectedCanvasHeight == 0))
        {
            assetInfo.canvasWidth = mattingDetail.inputBitmap.getWidth();
            assetInfo.canvasHeight = mattingDetail.inputBitmap.getHeight();
        }
        else
        {
            assetInfo.canvasWidth = mSelectedCanvasWidth;
            assetInfo.canvasHeight = mSelectedCanvasHeight;
        }

        // After the click handlers at most one of these is non-empty, and after a template pick
        // both are empty.
        assetInfo.backgroundImageURI = mSelectedBackgroundImageURI;
        assetInfo.backgroundImageColor = mSelectedBackgroundColorString;

        return assetInfo;
    }

    /**
     * Per-item completion for batchApplyEffectImpl. It stores the rendered bitmap and adds to the
     * counter shared by the whole run; the last callback ends processing.
     */
    private class SnapshotResultCb implements Callback.OnComplete1<EditSnapshotManager.SnapshotResultInfo> {
        private MattingDetail mMattingDetail;
        private int[] mIndex;
        private List<MattingDetail> mMattingDetailList;
        public SnapshotResultCb(MattingDetail mattingDetail, int[] applyIndex, List<MattingDetail> mattingDetailList){
            mMattingDetail = mattingDetail;
            mIndex = applyIndex;
            mMattingDetailList = mattingDetailList;
        }

        @Override
        public void onComplete(EditSnapshotManager.SnapshotResultInfo snapshotInfo)
        {
            if (mMattingDetail.result != null)
            {
                // A null snapshot clears resultApplyBitmap, so saving falls back to the raw
                // matting bitmap.
                mMattingDetail.result.resultApplyBitmap = snapshotInfo != null ? snapshotInfo.resultBitmap : null;
                mMattingListAdapter.updateMattingResult(mMattingDetail.originPhotoPath, mMattingDetail.result, true);
            }
            if(mIndex == null)
            {
                return;
            }

            // Progress only moves forward. With 3 items, the second callback sets the bar to 40
            // unless ticking has already passed 40.
            mIndex[0]++;
            if(mIndex[0] * PROGRESS_VALUE_BASE_NUMBER > mCurrentProgressValue)
            {
                mCurrentProgressValue = mIndex[0] * PROGRESS_VALUE_BASE_NUMBER;
                mProcessingBar.setProgress(mCurrentProgressValue);
            }
            // Once the count reaches the list size, ticking stops and saving is enabled without
            // the success check that checkAndUpdateSavaBtn runs.
            if(mIndex[0] >= mMattingDetailList.size())
            {
                // 关闭进度刷新
                cancelProgressRefresher();
                mIsProcessing = false;
                mSaveTxtView.setEnabled(true);
            }
        }
    }


    /**
     * Renders the current options for one item. Unlike the batch version, the template path calls
     * getSnapshotImageWithURL directly instead of caching resources first. completeCb runs after
     * resultApplyBitmap is updated.
     */
    private void applyEffectImpl(MattingDetail mattingDetail,
                                 Callback.OnComplete0 completeCb)
    {
        // 快捷设计模板对象
        DesignTemplateItem selectedTemplateItem = null;
        if(mSelectedTemplateContent != null && mSelectedTemplateContent.itemList != null && !mSelectedTemplateContent.itemList.isEmpty())
        {
            selectedTemplateItem = mSelectedTemplateContent.itemList.get(0);
        }
        if(selectedTemplateItem != null)
        {
            EditSnapshotManager.SnapshotAssetInfo assetInfo = generateSnapshotAssetInfo(mattingDetail);
            int outputImageWidth = assetInfo.canvasWidth > 0 ? assetInfo.canvasWidth : selectedTemplateItem.width;
            int outputImageHeight = assetInfo.canvasHeight > 0 ? assetInfo.canvasHeight : selectedTemplateItem.height;
            EditSnapshotManager.getInstance().getSnapshotImageWithURL(selectedTemplateItem.jsonUrl,
                    selectedTemplateItem.spliceJsonUrl,
                    assetInfo,
                    outputImageWidth,
                    outputImageHeight,
                    new Callback.OnComplete1<EditSnapshotManager.SnapshotResultInfo>() {
                        @Override
                        public void onComplete(EditSnapshotManager.SnapshotResultInfo snapshotInfo)
                        {
                            if (mattingDetail.result != null) {
                                mattingDetail.result.resultApplyBitmap = snapshotInfo != null ? snapshotInfo.resultBitmap : null;
                            }

                            if(completeCb != null)
                            {
                                completeCb.onComplete();
                            }
                        }
                    });
        }
        else
        {
            String uuidString = UUID.randomUUID().toString();
            // 组装图层数据
            CanvasModel canvasModel = new CanvasModel();
            canvasModel.version = "1.0.1";
            canvasModel.data = new CanvasModel.CanvasData();
            canvasModel.data.width = mattingDetail.inputBitmap.getWidth();
            canvasModel.data.height = mattingDetail.inputBitmap.getHeight();
            canvasModel.data.background = new CanvasBackground();
            if(mattingDetail.result != null)
            {
                canvasModel.data.contents = new ArrayList<>();
                CanvasPhotoContent content = new CanvasPhotoContent(mattingDetail.result.croppedImagePath, mattingDetail.inputBitmap.getWidth(), mattingDetail.inputBitmap.getHeight());
                content.name = uuidString;
                canvasModel.data.contents.add(content);
            }

            DesignDetectItem detectItem = new DesignDetectItem();
            detectItem.name = uuidString;

            EditSnapshotManager.SnapshotAssetInfo assetInfo = generateSnapshotAssetInfo(mattingDetail);
            int canvasWidth = assetInfo.canvasWidth > 0 ? assetInfo.canvasWidth : mattingDetail.inputBitmap.getWidth();
            int canvasHeight = assetInfo.canvasHeight > 0 ? assetInfo.canvasHeight : mattingDetail.inputBitmap.getHeight();
            // 生成快照
            EditSnapshotManager.getInstance().getSnapshotImageWithData(canvasModel,
                    Arrays.asList(detectItem),
                    assetInfo,
                    canvasWidth,
                    canvasHeight,
                    new Callback.OnComplete1<EditSnapshotManager.SnapshotResultInfo>() {
                        @Override
                        public void onComplete(EditSnapshotManager.SnapshotResultInfo snapshotInfo)
                        {
                            if (mattingDetail.result != null) {
                                mattingDetail.result.resultApplyBitmap = snapshotInfo != null ? snapshotInfo.resultBitmap : null;
                            }

                            if(completeCb != null)
                            {
                                completeCb.onComplete();
                            }
                        }
                    });
        }
    }

    /**
     * Runs matting and then post-processes the result on an IO thread. onCompleteCb is called on
     * the main thread with a MattingResult, or with null on failure or on any thrown error.
     */
    private void mattingImpl(Bitmap inputBitmap, Callback.OnComplete1<MattingResult> onCompleteCb)
    {
        // 图层抠图操作
        MattingManager.getInstance().doImageMatting(inputBitmap, new Callback.OnComplete2<Integer, Bitmap>() {
            @Override
            public void onComplete(Integer errorCode, Bitmap resultBitmap) {
                // An error code of -2 shows the size-mismatch message. Processing still continues,
                // and a null resultBitmap then yields a null result.
                if(-2 == errorCode.intValue())
                {
                    ToastUtil.showShort(R.string.image_size_not_match_request);
                }
                Observable.just(null).subscribeOn(Schedulers.io())
                        .map(new Func1<Object, MattingResult>() {
                            @Override
                            public MattingResult call(Object o) {
                                MattingResult mattingResult = null;
                                if (resultBitmap != null) {
                                    mattingResult = new MattingResult();
                                    mattingResult.resultBitmap = resultBitmap;
                                    // 获取裁切区域
                                    int[] area = new int[]{0, 0, 0, 0};
                                    if (NativeImageUtils.getWholeCoutoursROI(resultBitmap, area)) {
                                        mattingResult.cropArea = new Rect(area[0], area[1], area[0] + area[2], area[1] + area[3]);
                                    }

                                    // Cropping happens only when a non-empty ROI was found. The
                                    // crop is written as a uniquely named PNG in the cache, and
                                    // croppedImagePath stays null if that write fails.
                                    if (mattingResult.cropArea != null && !mattingResult.cropArea.isEmpty()) {
                                        // 裁切
                                        Bitmap bitmap = CanvasHelper.cropImage(resultBitmap, mattingResult.cropArea);
                                        String croppedImagepath = PathUtil.getMattingResultCachePath() + UUID.randomUUID().toString() + ".png";
                                        if (NativeImageUtils.writeBitmap(bitmap, croppedImagepath)) {
                                            mattingResult.croppedImagePath = croppedImagepath;
                                        }
                                    }

                                    // 记录生成结果图
                                    mattingResult.resultApplyBitmap = resultBitmap;
                                }
                                return mattingResult;
                            }
                        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<MattingResult>() {
                            @Override
                            public void call(MattingResult mattingResult) {
                                if (onCompleteCb != null) {
                                    onCompleteCb.onComplete(mattingResult);
                                }
                            }
                        }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Errors are reported as a null result, which every caller treats
                                // as a failed matting.
                                if (onCompleteCb != null) {
                                    onCompleteCb.onComplete(null);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Starts matting for every item in the loop without waiting on earlier ones. Callbacks can
     * arrive in any order and are counted through a shared one-element array against the list
     * size.
     */
    private void batchMattingImpl()
    {
        List<MattingDetail> mattingDetailList = mMattingListAdapter != null ? mMattingListAdapter.getMattingDetailList() : null;
        if(mattingDetailList == null || mattingDetailList.isEmpty())
        {
            return;
        }
        // 开启进度条刷新
        startProgressRefresher();
        mIsProcessing = true;
        mSaveTxtView.setEnabled(false);

        int[] index = {0};
        int count = mattingDetailList.size();
        for (MattingDetail mattingDetail : mattingDetailList)
        {
            if(null != mMattingListAdapter)
            {
                mMattingListAdapter.updateMattingStatus(mattingDetail.originPhotoPath, MattingDetail.MATTING_STATUS_PROCESSING, true);
            }
            mattingImpl(mattingDetail.inputBitmap, new Callback.OnComplete1<MattingResult>() {
                @Override
                public void onComplete(MattingResult mattingResult)
                {
                    // The status comes only from whether a result bitmap exists; the prior status
                    // is overwritten in both branches.
                    int mattingStatus = mattingDetail.status;
                    if(mattingResult != null && mattingResult.resultBitmap != null)
                    {
                        mattingStatus = MattingDetail.MATTING_STATUS_SUCCEED;
                    }
                    else
                    {
                        mattingStatus = MattingDetail.MATTING_STATUS_FAILED;
                    }

                    if(null != mMattingListAdapter)
                    {
                        mMattingListAdapter.updateMattingStatus(mattingDetail.originPhotoPath, mattingStatus, false);
                        mMattingListAdapter.updateMattingResult(mattingDetail.originPhotoPath, mattingResult, true);
                    }

                    // 更新进度条
                    index[0]++;
                    // Like the render callbacks, the bar jumps to completed × 20 only when that
                    // beats the value the ticker has reached.
                    if(index[0] * PROGRESS_VALUE_BASE_NUMBER > mCurrentProgressValue)
                    {
                        mCurrentProgressValue = index[0] * PROGRESS_VALUE_BASE_NUMBER;
                        mProcessingBar.setProgress(mCurrentProgressValue);
                    }

                    // 如果抠图任务全部完成，则执行操作
                    if(index[0] >= count)
                    {
                        // 关闭进度刷新
                        cancelProgressRefresher();
                        // 展示高级选项窗口
                        showAdvancedOptionsWindow();
                        // 修改抠图列表底部距离
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMattingListRecyView.getLayoutParams();
                        // The list's bottom margin grows by 270dp so its last items are not hidden
                        // behind the options window that just opened.
                        params.bottomMargin = ScreenUtil.dp2px(270);
                        mMattingListRecyView.setLayoutParams(params);
                        mIsProcessing = false;
                        // Save becomes available only if at least one item succeeded, because the
                        // check scans the whole list.
                        checkAndUpdateSavaBtn();
                    }
                }
            });
        }
    }

    /**
     * Resets the shared progress value, stops the ticker and hides the bar. It is safe to call
     * before any ticking has started because of the null checks.
     */
    final void cancelProgressRefresher()
    {
        // 重置当前进度
        mCurrentProgressValue = 0;

        if(mProgressRefresher != null && mProgressRunnable != null) {
            // 关闭进度刷新
            mProgressRefresher.removeCallbacks(mProgressRunnable);
        }
        mProcessingBar.setVisibility(View.GONE);
    }

    /**
     * Enables saving only when some SUCCEEDED item has either an applied or a raw result bitmap,
     * mirroring what saveToAlbumImpl will actually write.
     */
    private void checkAndUpdateSavaBtn()
    {
        boolean canSave = false;
        // 检测列表中是否有成功项，只有存在成功项才可以保存
        List<MattingDetail> mattingDetailList = mMattingListAdapter.getMattingDetailList();
        if(mattingDetailList != null && !mattingDetailList.isEmpty())
        {
            for (MattingDetail mattingDetail : mattingDetailList)
            {
                if(MattingDetail.MATTING_STATUS_SUCCEED == mattingDetail.status)
                {
                    if(mattingDetail.result != null
                            && (mattingDetail.result.resultApplyBitmap != null || mattingDetail.result.resultBitmap != null))
                    {
                        canSave = true;
                        break;
                    }
                }
            }
        }
        mSaveTxtView.setEnabled(canSave);
    }

    private void showAdvancedOptionsWindow() {
        // A new window is built each time this is called; it listens back into this activity for
        // option choices.
        mAdvacedOptionsWindow = new MattingAdvancedOptionsWindow(this, this);
        mAdvacedOptionsWindow.setTouchView(mMattingListRecyView);
        mAdvacedOptionsWindow.setOnMattingAdvancedOptionsListener(this);
        if(getWindow() != null && getWindow().getDecorView() != null) {
            // Posting to the decor view defers showAtLocation until the current main-thread work
            // is done, so the window is shown against a decor view that is already set up.
            getWindow().getDecorView().post(() -> mAdvacedOptionsWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0));
        }
    }

    /**
     * Starts a ticker that adds 1 every 200 ms and is capped at max − 1, so ticking alone never
     * shows the bar as full. For example, with 2 photos the maximum is 40 and the ticker stops at
     * 39 until a real completion moves it.
     */
    private void startProgressRefresher()
    {
        if(mProgressRefresher == null)
        {
            mProgressRefresher = new Handler();
        }
        mProgressRunnable = null;
        mProgressRunnable = new Runnable()
        {
            @Override
            public void run() {
                mCurrentProgressValue += 1;
                if(mCurrentProgressValue >= mProcessingBar.getMax())
                {
                    mCurrentProgressValue = mProcessingBar.getMax() - 1;
                }
                mProcessingBar.setProgress(mCurrentProgressValue);
                mProgressRefresher.postDelayed(this, 200);
            }
        };
        // The value and bar reset to 0 before the first tick, so each run starts from an empty
        // bar.
        mCurrentProgressValue = 0;
        mProcessingBar.setProgress(mCurrentProgressValue);
        mProgressRefresher.postDelayed(mProgressRunnable, 200);
        // 显示进度
        mProcessingBar.setVisibility(View.VISIBLE);
    }
}
