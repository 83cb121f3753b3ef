/*
 * Shows a cut-out image as a preview above a paged vertical list of template categories, and lets
 * the user pick a template, repair the mask or open the editor. Callers hand the input bitmap and
 * the matting result over through the MattingManager singleton before launch; only the template id
 * travels in the intent. On create the result is previewed, then cropped and written to a PNG on
 * an io thread, and only after that is the list loaded from page 1. Picking a template shows a
 * snapshot that EditSnapshotManager renders and MattingManager caches; confirm builds a
 * CanvasModel from that cache or from the bare cut-out and passes it to EditManager.
 */
package com.elrebex.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.MattingTemplateCategoryAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.edit.helper.CanvasHelper;
import com.elrebex.base.edit.model.CanvasBackground;
import com.elrebex.base.edit.model.CanvasContent;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.manager.AppConfigManager;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.manager.EditSnapshotManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.MattingManager;
import com.elrebex.base.manager.VipPromotionManager;
import com.elrebex.base.model.DesignTemplateCategory;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.model.DesignWorksContent;
import com.elrebex.base.model.MattingResult;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.ui.EmptyPageView;
import com.elrebex.base.ui.dialog.BaseDialog;
import com.elrebex.base.ui.dialog.DesignSaveAndShareDialog;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MattingTemplateListActivity extends BaseFragmentActivity implements View.OnClickListener, OnLoadMoreListener, MattingTemplateCategoryAdapter.OnMattingTemplateCategoryListener
{
    private ImageView mPreviewImageView;
    private EmptyPageView mEmptyPageCustomView;
    private SmartRefreshLayout mContentRefreshLayout;
    private RecyclerView mTemplateCategoryRecyView;
    private MattingTemplateCategoryAdapter mTemplateCategoryAdapter;

    /**
     * Page number for the next category request. It starts at 1, moves on only after a successful
     * non-empty page, and refreshTemplateList resets it to 1.
     */
    private int mReqCategoryPageNumber = 1;

    private MattingResult mMattingResultInfo;
    private DesignTemplateContent mSelectTemplateContent;
    /**
     * -1 means no template is chosen. A value above 0 read from the intent makes
     * onMattingTemplateContentsRequestCompleted search each loaded page for that template.
     */
    private long mSelectTemplateId = -1;

    /**
     * Read back from MattingManager in onCreate and passed on unchanged to the repair editor and
     * to the AI background screen.
     */
    private Bitmap mInputBitmap;
    private boolean mInputBitmapHasAlpha;

    /**
     * Launches with no preselected template by passing -1 as the id.
     */
    public static void launchActivity(Context context, Bitmap inputBitmap, boolean hasAlpha, MattingResult mattingResultInfo)
    {
        launchActivity(context, inputBitmap, hasAlpha, mattingResultInfo, -1);
    }

    public static void launchActivity(Context context, Bitmap inputBitmap, boolean hasAlpha, MattingResult mattingResultInfo, long selectTemplateId)
    {
        // If any required input is missing, nothing is stored and the activity is not started.
        if (inputBitmap == null || mattingResultInfo == null || mattingResultInfo.resultBitmap == null)
        {
            return;
        }

        // The data goes through the singleton instead of the intent. The result is stored as a
        // clone, so the fields this activity reassigns (resultBitmap, cropArea, croppedImagePath)
        // change the clone and not the caller's object.
        MattingManager.getInstance().setMattingBitmap(inputBitmap, hasAlpha);
        MattingManager.getInstance().setMattingResultInfo(mattingResultInfo.clone());
        Intent intent = new Intent(context, MattingTemplateListActivity.class);
        intent.putExtra("EXTRA_TEMPLATE_ID", selectTemplateId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matting_template_list);

        mPreviewImageView = (ImageView) findViewById(R.id.imgv_preview);
        mContentRefreshLayout = (SmartRefreshLayout) findViewById(R.id.srlayout_content_refresh);
        mTemplateCategoryRecyView = (RecyclerView) findViewById(R.id.recyv_template_category);
        mEmptyPageCustomView = (EmptyPageView) findViewById(R.id.customv_empty_page);
        mEmptyPageCustomView.setOnActionButtonClickListener((v) ->
        {
            refreshTemplateList();
        });
        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.imgv_confirm).setOnClickListener(this);
        findViewById(R.id.llayout_repair).setOnClickListener(this);

        mContentRefreshLayout.setOnLoadMoreListener(this);

        // Defaults to -1 when there is no intent or no extra.
        mSelectTemplateId = -1;
        if (getIntent() != null)
        {
            mSelectTemplateId = getIntent().getLongExtra("EXTRA_TEMPLATE_ID", -1);
        }

        // Pull-to-refresh and load-more both start turned off.
        mContentRefreshLayout.setEnableRefresh(false);
        mContentRefreshLayout.setEnableLoadMore(false);

        mTemplateCategoryAdapter = new MattingTemplateCategoryAdapter();
        mTemplateCategoryAdapter.setOnMattingTemplateCategoryListener(this);
        mTemplateCategoryAdapter.setAIBackgroundEntranceEnable(AppConfigManager.getInstance().enableAIBackground());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mTemplateCategoryRecyView.setLayoutManager(layoutManager);
        mTemplateCategoryRecyView.setAdapter(mTemplateCategoryAdapter);

        // Adds 16dp of space under the last item only, so the list does not end flush against the
        // bottom edge.
        mTemplateCategoryRecyView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);

                int position = parent.getChildAdapterPosition(view);
                //底部间隙
                if (parent.getAdapter().getItemCount() - 1 == position)
                {
                    outRect.bottom = ScreenUtil.dp2px(16.0f);
                }
            }
        });

        mInputBitmap = MattingManager.getInstance().getMattingBitmap();
        mInputBitmapHasAlpha = MattingManager.getInstance().getMattingBitmapHasAlpha();
        mMattingResultInfo = MattingManager.getInstance().getMattingResultInfo();
        // The category list is requested only from cropAndRefreshMattingResultInfo or from the
        // empty page button. Without a result the preview stays blank and no list is loaded.
        if (mMattingResultInfo != null && mMattingResultInfo.resultBitmap != null)
        {
            updatePreviewView(mMattingResultInfo.resultBitmap);
            if (mTemplateCategoryAdapter != null)
            {
                mTemplateCategoryAdapter.updateAIBackgroundEntrancePreviewBitmap(mMattingResultInfo.resultBitmap);
            }

            // Loading the list waits until the crop has been written, so the adapter receives a
            // result whose croppedImagePath is already filled in.
            cropAndRefreshMattingResultInfo();
        }

        // Tells the photo picker screen to close once this screen is open.
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_FINISH_PHOTO_PICKER_ACTIVITY);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Removes the cropped PNG that cropAndRefreshMattingResultInfo wrote for the current
        // result.
        if (mMattingResultInfo != null)
        {
            FileUtil.deleteDirOrFile(mMattingResultInfo.croppedImagePath);
        }

        // Clears the shared result and the snapshot cache so a later launch starts without stale
        // entries.
        MattingManager.getInstance().setMattingResultInfo(null);
        MattingManager.getInstance().clearMattingTemplateSnapshotCachePool();
    }

    @Override
    public void onClick(View view)
    {
        if (R.id.imgv_back == view.getId())
        {
            finish();
        }
        else if (R.id.imgv_confirm == view.getId())
        {
            onConfirmClick();
        }
        else if (R.id.llayout_repair == view.getId())
        {
            // The repair mask is the cut-out repainted in solid black. It stays null when there is
            // no result.
            Bitmap maskBitmap = null;
            if (mMattingResultInfo != null && mMattingResultInfo.resultBitmap != null)
            {
                maskBitmap = ImageUtil.setSolidColor(mMattingResultInfo.resultBitmap, Color.BLACK);
            }

            // PhotoEditActivity returns through onActivityResult with REQUEST_CODE_PHOTO_EDIT.
            PhotoEditActivity.launchActivityForResult(this, Const.REQUEST_CODE_PHOTO_EDIT, mInputBitmap, mInputBitmapHasAlpha, maskBitmap, null, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (Const.REQUEST_CODE_PHOTO_EDIT == requestCode && Activity.RESULT_OK == resultCode)
        {
            // The edited bitmap comes from EditAssistManager, not from the result intent.
            Bitmap resultBitmap = EditAssistManager.getInstance().getEditResultBitmap();
            if (resultBitmap != null)
            {
                mMattingResultInfo.resultBitmap = resultBitmap;
                // The native call fills roi as x, y, width and height, which become a Rect. For
                // example {10, 20, 100, 50} becomes Rect(10, 20, 110, 70). If no outline is found,
                // the previous cropArea is kept.
                int[] roi = new int[]{0, 0, 0, 0};
                if (NativeImageUtils.getWholeCoutoursROI(resultBitmap, roi))
                {
                    mMattingResultInfo.cropArea = new Rect(roi[0], roi[1], roi[0] + roi[2], roi[1] + roi[3]);
                }
                updatePreviewView(resultBitmap);
                // Crops the new result again, writes a new file, clears the template cache and
                // reloads the list from page 1.
                cropAndRefreshMattingResultInfo();
            }
        }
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

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout)
    {
        requestTemplateList();
    }

    @Override
    public void onMattingTemplateContentsRequestCompleted(DesignTemplateCategory designTemplateCategory, List<DesignTemplateContent> results)
    {
        // Acts only while a preselected id from the intent is still unresolved. Once a template is
        // set, here or by a click, later pages are ignored.
        if (designTemplateCategory == null || results == null || results.isEmpty() || mSelectTemplateId <= 0 || mSelectTemplateContent != null)
        {
            return;
        }

        for (DesignTemplateContent designTemplateContent : results)
        {
            if (designTemplateContent.templateId == mSelectTemplateId)
            {
                mSelectTemplateContent = designTemplateContent;
                break;
            }
        }

        if (mSelectTemplateContent == null)
        {
            return;
        }

        // For recommended categories the canvas takes the cut-out's own size and imageLocation is
        // 1. For other categories imageLocation is 0 and the canvas size is left unset.
        boolean imageHasAlpha = MattingManager.getInstance().isRecommendMattingTemplateCategory(designTemplateCategory.templateCategoryId);
        EditSnapshotManager.SnapshotAssetInfo snapshotAssetInfo = new EditSnapshotManager.SnapshotAssetInfo();
        if (mMattingResultInfo != null)
        {
            if (mMattingResultInfo.resultBitmap != null)
            {
                snapshotAssetInfo.imageOriginWidth = mMattingResultInfo.resultBitmap.getWidth();
                snapshotAssetInfo.imageOriginHeight = mMattingResultInfo.resultBitmap.getHeight();
                if (imageHasAlpha)
                {
                    snapshotAssetInfo.canvasWidth = snapshotAssetInfo.imageOriginWidth;
                    snapshotAssetInfo.canvasHeight = snapshotAssetInfo.imageOriginHeight;
                }
            }
            snapshotAssetInfo.imageCropArea = mMattingResultInfo.cropArea;
            snapshotAssetInfo.imagePath = mMattingResultInfo.croppedImagePath;
            snapshotAssetInfo.imageLocation = imageHasAlpha ? 1 : 0;
        }

        final long templateId = mSelectTemplateContent.templateId;
        // Only the first item's json and splice json URLs are used, so itemList must not be empty
        // here.
        EditSnapshotManager.getInstance().getSnapshotImageWithURL(mSelectTemplateContent.itemList.get(0).jsonUrl, mSelectTemplateContent.itemList.get(0).spliceJsonUrl, snapshotAssetInfo, 300, 300, new Callback.OnComplete1<EditSnapshotManager.SnapshotResultInfo>()
        {
            @Override
            public void onComplete(EditSnapshotManager.SnapshotResultInfo snapshotResultInfo)
            {
                if (snapshotResultInfo != null && snapshotResultInfo.resultBitmap != null)
                {
                    // templateId was captured before the request. The preview changes only if that
                    // template is still the selection when rendering ends, but the snapshot is
                    // cached either way, for later clicks and for confirm.
                    if (templateId == mSelectTemplateId)
                    {
                        updatePreviewView(snapshotResultInfo.resultBitmap);
                    }
                    MattingManager.getInstance().cacheMattingTemplateSnapshotInfo(templateId, snapshotResultInfo.resultModel, snapshotResultInfo.resultBitmap);
                }
            }
        });
    }

    @Override
    public void onAIBackgroundEntranceClick()
    {
        // The AI background screen needs the input image and a result bitmap. Without them the
        // click does nothing.
        if (mInputBitmap == null ||mMattingResultInfo == null || mMattingResultInfo.resultBitmap == null)
        {
            return;
        }

        AIBackgroundTemplateListActivity.launchActivity(this, mInputBitmap, mInputBitmapHasAlpha, mMattingResultInfo);
    }

    @Override
    public void onMattingTemplateContentClick(DesignTemplateContent designTemplateContent, boolean useLocalCache)
    {
        if (designTemplateContent == null)
        {
            return;
        }

        // The selection changes even without a cached snapshot. In that case the preview stays as
        // it was and confirm falls back to a plain canvas.
        mSelectTemplateId = designTemplateContent.templateId;
        mSelectTemplateContent = designTemplateContent;

        MattingManager.MattingTemplateSnapshotInfo mattingTemplateSnapshot = MattingManager.getInstance().getMattingTemplateCachedSnapshotInfo(designTemplateContent.templateId);
        // Uses the cache only if the snapshot file still exists on disk.
        if (mattingTemplateSnapshot != null && FileUtil.isFileExist(mattingTemplateSnapshot.snapshotPath))
        {
            updatePreviewView(BitmapFactory.decodeFile(mattingTemplateSnapshot.snapshotPath));
        }
    }

    @Override
    public void onEventReceive(int action, Intent intent)
    {
        super.onEventReceive(action, intent);
        switch (action)
        {
            case ReceiverAction.ACTION_SAVE_MATTING_WORKS_FINISHED:
            {
                // Works id sent with the broadcast. Values of 0 or below, including the default,
                // are ignored.
                long worksId = intent.getLongExtra("EXTRA_WORKS_ID", 0);
                if (worksId > 0)
                {
                    // The flag is read and then set to false at once, so the first-works screen
                    // opens only for the first finished works.
                    boolean isFristTimeFinishWorks = PreferenceUtil.getBoolean("PREF_IS_FIRST_FINISH_WORKS", true);
                    PreferenceUtil.putBoolean("PREF_IS_FIRST_FINISH_WORKS", false);
                    if (isFristTimeFinishWorks)
                    {
                        FirstWorksFinishActivity.launchActivity(this, worksId);
                    }
                    else
                    {
                        //请求到作品内容，显示保存成功弹窗
                        EditManager.getInstance().getWorksContentFromDB(0, worksId, new Callback.OnComplete1<DesignWorksContent>()
                        {
                            @Override
                            public void onComplete(DesignWorksContent worksContent)
                            {
                                if (worksContent == null)
                                {
                                    return;
                                }

                                DesignSaveAndShareDialog.showDialog(getSupportFragmentManager(), worksContent, new BaseDialog.OnDismissDialogListener()
                                {
                                    @Override
                                    public void onDismissDialog(BaseDialog dialog)
                                    {
                                        VipPromotionManager.getInstance().checkAndShowDiscountDialog(MattingTemplateListActivity.this);
                                    }
                                });
                                EditUtils.saveDesignContentToAlbum(MattingTemplateListActivity.this, worksContent, false);
                            }
                        });
                    }
                }

                break;
            }
            case ReceiverAction.ACTION_FINISH_MATTING_TEMPLATE_LIST_ACTIVITY:
            {
                finish();
                break;
            }
            case ReceiverAction.ACTION_USER_LOGIN:
            {
                // After a login event the pending login result flag and its parameters are reset.
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                LoginManager.getInstance().setLoginResultFlagParamList(null);
                break;
            }
        }
    }

    /**
     * Clears the adapter's cached template contents before going back to page 1, so categories
     * reload their contents.
     */
    private void refreshTemplateList()
    {
        if (mTemplateCategoryAdapter != null)
        {
            mTemplateCategoryAdapter.clearTemplateCachePool();
        }

        mReqCategoryPageNumber = 1;
        requestTemplateList();
    }

    private void requestTemplateList()
    {
        // The page number is captured so the callbacks know which page answered, even if the field
        // changes before they run.
        final int reqPageNumber = mReqCategoryPageNumber;
        Api.getInstance().getMattingTemplateCategoryList(reqPageNumber, 20).subscribe(new ApiListener<BaseListResponse<DesignTemplateCategory>>()
        {
            @Override
            public void onCompleted()
            {
                super.onCompleted();

                // The load-more indicator is stopped on both completion and error.
                mContentRefreshLayout.finishLoadMore();
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);

                mContentRefreshLayout.finishLoadMore();
                // Only a failed first page swaps the list for the error page. A failed later page
                // leaves the loaded categories shown.
                if (1 == reqPageNumber)
                {
                    mTemplateCategoryRecyView.setVisibility(View.GONE);
                    mEmptyPageCustomView.setVisibility(View.VISIBLE);
                    mEmptyPageCustomView.setIsError(true);
                }
            }

            @Override
            public void onResponse(BaseListResponse<DesignTemplateCategory> response)
            {
                // Failed or malformed responses are dropped without changing the page number, so
                // the same page is requested again next time.
                if (response == null || !response.isSucceed() || response.getResultList() == null)
                {
                    return;
                }

                List<DesignTemplateCategory> designTemplateCategorys = response.getResultList().getList();
                // An empty category list on any page, including later ones, hides the list and
                // shows the non-error empty page.
                if (designTemplateCategorys == null || designTemplateCategorys.isEmpty())
                {
                    //没有分类数据，显示空白页面
                    mTemplateCategoryRecyView.setVisibility(View.GONE);
                    mEmptyPageCustomView.setVisibility(View.VISIBLE);
                    mEmptyPageCustomView.setIsError(false);
                    return;
                }

                mTemplateCategoryRecyView.setVisibility(View.VISIBLE);
                mEmptyPageCustomView.setVisibility(View.GONE);

                if (mTemplateCategoryAdapter != null)
                {
                    // Page 1 replaces the adapter's categories and later pages append to them.
                    if (1 == reqPageNumber)
                    {
                        mTemplateCategoryAdapter.setTemplateCategorys(designTemplateCategorys);
                    }
                    else
                    {
                        mTemplateCategoryAdapter.addTemplateCategorys(designTemplateCategorys);
                    }
                }

                // Moves to the page after the one that answered. For example, after page 2 the
                // next request asks for page 3.
                mReqCategoryPageNumber = reqPageNumber + 1;
            }
        });
    }

    private void onConfirmClick()
    {
        // Uses the cached snapshot model of the selected template when there is one. The VIP flag
        // comes from the template whenever a template is selected, even if no snapshot was cached.
        CanvasModel canvasModel = null;
        boolean isVip = false;
        if (mSelectTemplateContent != null)
        {
            MattingManager.MattingTemplateSnapshotInfo mattingTemplateSnapshot = MattingManager.getInstance().getMattingTemplateCachedSnapshotInfo(mSelectTemplateContent.templateId);
            if (mattingTemplateSnapshot != null)
            {
                canvasModel = mattingTemplateSnapshot.snapshotModel;
            }
            isVip = mSelectTemplateContent.isVip();
        }

        // Fallback canvas: it starts at 800 by 800, then takes the cut-out's size and holds a
        // single photo item that points to the cropped PNG.
        if (canvasModel == null)
        {
            canvasModel = new CanvasModel();
            canvasModel.version = "1.0.1";
            canvasModel.data = new CanvasModel.CanvasData();
            canvasModel.data.width = 800;
            canvasModel.data.height = 800;
            canvasModel.data.background = new CanvasBackground();

            if (mMattingResultInfo != null && mMattingResultInfo.resultBitmap != null)
            {
                canvasModel.data.width = mMattingResultInfo.resultBitmap.getWidth();
                canvasModel.data.height = mMattingResultInfo.resultBitmap.getHeight();
                canvasModel.data.contents = new ArrayList<>();
                CanvasContent canvasContent = new CanvasPhotoContent(mMattingResultInfo.croppedImagePath, mMattingResultInfo.resultBitmap.getWidth(), mMattingResultInfo.resultBitmap.getHeight());
                // The photo item is placed at the crop area. For example, Rect(10, 20, 110, 70)
                // gives left 10, top 20, width 100 and height 50.
                if (mMattingResultInfo.cropArea != null && !mMattingResultInfo.cropArea.isEmpty())
                {
                    canvasContent.transform.left = mMattingResultInfo.cropArea.left;
                    canvasContent.transform.top = mMattingResultInfo.cropArea.top;
                    canvasContent.transform.width = mMattingResultInfo.cropArea.width();
                    canvasContent.transform.height = mMattingResultInfo.cropArea.height();
                }
                canvasModel.data.contents.add(canvasContent);
            }
        }

        if (canvasModel != null)
        {
            // The loading dialog stays up until the editor reports back. A false result shows the
            // open-failed toast.
            ProgressUtils.showLoadingDialog(this, "", 0);
            EditManager.getInstance().startEditActivity(this, 1, canvasModel, isVip, new Callback.OnComplete1<Boolean>()
            {
                @Override
                public void onComplete(Boolean aBoolean)
                {
                    ProgressUtils.dismissLoadingDialog();
                    if (!aBoolean)
                    {
                        ToastUtil.showShort(R.string.open_failed);
                    }
                }
            });
        }
    }

    private void updatePreviewView(Bitmap bitmap)
    {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPreviewImageView.getLayoutParams();
        // Fits the bitmap inside a 150dp square while keeping its aspect ratio. For example,
        // 300x600 has a ratio of 0.5, so it gets 75dp by 150dp. 800x400 has a ratio of 2, so it
        // gets 150dp by 75dp.
        float scaleRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        if (scaleRatio < 1.0f)
        {
            layoutParams.width = (int) (ScreenUtil.dp2px(150.0f) * scaleRatio);
            layoutParams.height = ScreenUtil.dp2px(150.0f);
        }
        else
        {
            layoutParams.width = ScreenUtil.dp2px(150.0f);
            layoutParams.height = (int) (ScreenUtil.dp2px(150.0f) / scaleRatio);
        }

        mPreviewImageView.setLayoutParams(layoutParams);
        //压缩图片大小
        Bitmap compressBitmap = ImageUtil.resizeBitmap(bitmap, layoutParams.width, layoutParams.height);
        if (compressBitmap != null)
        {
            mPreviewImageView.setImageBitmap(ImageUtil.setTransparentLayer(compressBitmap));
        }
    }

    private void cropAndRefreshMattingResultInfo()
    {
        // On an io thread this crops the result to cropArea when the area is non-empty, then
        // writes it as a PNG with a random UUID name under the matting cache path.
        // croppedImagePath changes only if the write succeeds. The map step always returns true.
        // The main-thread step then hands the result to the adapter and reloads the list. Errors
        // reach an empty handler, so after a failure the list is not loaded.
        Observable.just(null).subscribeOn(Schedulers.io()).map(new Func1<Object, Boolean>()
        {
            @Override
            public Boolean call(Object object)
            {
                Bitmap resultBitmap = mMattingResultInfo.resultBitmap;
                if (mMattingResultInfo.cropArea != null && !mMattingResultInfo.cropArea.isEmpty())
                {
                    resultBitmap = CanvasHelper.cropImage(mMattingResultInfo.resultBitmap, mMattingResultInfo.cropArea);
                }

                String outPath = PathUtil.getMattingResultCachePath() + UUID.randomUUID().toString() + ".png";
                if (NativeImageUtils.writeBitmap(resultBitmap, outPath))
                {
                    mMattingResultInfo.croppedImagePath = outPath;
                }

                return true;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>()
        {
            @Override
            public void call(Boolean aBoolean)
            {
                mTemplateCategoryAdapter.setApplyMattingResultInfo(mMattingResultInfo);
                refreshTemplateList();
            }
        }, new Action1<Throwable>()
        {
            @Override
            public void call(Throwable throwable)
            {

            }
        });
    }
}
