/*
 * Holds shared image-matting state as a lazily created singleton: a prepared bitmap with its alpha
 * flag, a result object, a detail list, and a pool mapping template ids to cached canvas models
 * with PNG snapshot files. doImageMatting downscales and validates a bitmap, writes it to a
 * temporary file and uploads it. It then polls for the result by posting a MattingResultRunnable
 * to the main thread, sharing mutable one-element arrays with it. cacheMattingTemplateDatas
 * prefetches template categories and templates and hands each item's URLs to EditSnapshotManager.
 * clearMattingTemplateSnapshotCachePool wipes the snapshot files and the pool together.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.model.DesignTemplateCategory;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.model.DesignTemplateItem;
import com.elrebex.base.model.HandleTaskID;
import com.elrebex.base.model.MattingDetail;
import com.elrebex.base.model.MattingResult;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MattingManager {
    /**
     * Set only through setMattingBitmap, so it is capped at 3000 pixels per side.
     */
    private Bitmap mMattingBitmap = null;
    private boolean mMattingBitmapHasAlpha = false;
    private MattingResult mMattingResultInfo = null;
    private List<MattingDetail> mMattingDetailList;

    /**
     * Created on the first successful cacheMattingTemplateSnapshotInfo call, with at most one
     * entry per template id. A repeated put replaces the entry, but the replaced PNG stays on disk
     * until the preview directory is cleared.
     */
    private Map<Long, MattingTemplateSnapshotInfo> mMattingTemplateSnapshotCachePool;

    private static MattingManager mInstance;
    /**
     * Double-checked lazy creation, so concurrent first callers share one instance.
     */
    public static MattingManager getInstance(){
        if(null == mInstance){
            synchronized (MattingManager.class){
                if(null == mInstance){
                    mInstance = new MattingManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * Requests page 1 with 5 categories, then page 1 with 5 templates for each category, sized by
     * that category's width and height. Every item's json and splice json URLs are passed to
     * EditSnapshotManager. The per-category requests are issued together without waiting on each
     * other, and failures reach only the base listener.
     */
    public void cacheMattingTemplateDatas(){
        //分类列表
        Api.getInstance().getMattingTemplateCategoryList(1, 5).subscribe(new ApiListener<BaseListResponse<DesignTemplateCategory>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable ex) {
                super.onError(ex);
            }

            @Override
            public void onResponse(BaseListResponse<DesignTemplateCategory> response) {
                if (response != null && response.isSucceed() && response.getResultList() != null) {
                    List<DesignTemplateCategory> categoryList = response.getResultList().getList();
                    // A missing or empty category list ends the prefetch before any template
                    // request is made.
                    if(categoryList == null || categoryList.isEmpty()){
                        return;
                    }

                    //遍历所有分类
                    DesignTemplateCategory templateCategory;
                    for(int i = 0; i < categoryList.size(); i++){
                        templateCategory = categoryList.get(i);

                        //模板列表
                        Api.getInstance().getTemplateListV2(templateCategory.templateTagId, templateCategory.width, templateCategory.height, 1, 5)
                                .subscribe(new ApiListener<BaseListResponse<DesignTemplateContent>>() {
                                    @Override
                                    public void onCompleted() {
                                        super.onCompleted();
                                    }

                                    @Override
                                    public void onError(Throwable ex) {
                                        super.onError(ex);
                                    }

                                    @Override
                                    public void onResponse(BaseListResponse<DesignTemplateContent> response) {
                                        if (response != null && response.isSucceed() && response.getResultList() != null) {
                                            List<DesignTemplateContent> templateList = response.getResultList().getList();
                                            if(templateList == null){
                                                return;
                                            }

                                            List<DesignTemplateItem> templateItemList;
                                            for(DesignTemplateContent designTemplateContent : templateList){
                                                templateItemList = designTemplateContent.itemList;
                                                for(DesignTemplateItem designTemplateItem : templateItemList){
                                                    // The returned paths are ignored, so this call only
                                                    // warms EditSnapshotManager's cache.
                                                    EditSnapshotManager.getInstance().cacheModelDataAndResources(designTemplateItem.jsonUrl,
                                                            designTemplateItem.spliceJsonUrl, new Callback.OnComplete2<String, String>() {
                                                                @Override
                                                                public void onComplete(String jsonPath, String spliceJsonPath) {

                                                                }
                                                            });
                                                }
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * 缓存抠图模板的模板缩略图和模板模型数据
     */
    public void cacheMattingTemplateSnapshotInfo(long templateId, CanvasModel canvasModel, Bitmap snapshotBitmap) {
        // A null model or bitmap leaves both the disk and the pool unchanged.
        if(canvasModel == null || snapshotBitmap == null){
            return;
        }

        //保存snapshot
        String imgPath = PathUtil.getMattingPreviewCachePath() + UUID.randomUUID().toString() + ".png";
        // The PNG gets a random UUID name so snapshots never overwrite each other. If the save
        // fails, nothing is added, so a pool entry is only created once its image file has been
        // written.
        boolean ok = ImageUtil.saveBitmapToPath(snapshotBitmap, imgPath, true);
        if(!ok){
            return;
        }

        //构建抠图的缓存模板信息
        if(mMattingTemplateSnapshotCachePool == null){
            mMattingTemplateSnapshotCachePool = new HashMap<>();
        }

        MattingTemplateSnapshotInfo info = new MattingTemplateSnapshotInfo();
        info.snapshotModel = canvasModel;
        info.snapshotPath = imgPath;

        //记录到缓存池
        mMattingTemplateSnapshotCachePool.put(templateId, info);
    }

    /**
     * Files are removed before the map, and afterwards every lookup returns null until new
     * snapshots are cached.
     */
    public void clearMattingTemplateSnapshotCachePool(){
        //删除抠图预览目录下所有文件
        FileUtil.deleteAllFilesInDir(PathUtil.getMattingPreviewCachePath());

        if(mMattingTemplateSnapshotCachePool != null && !mMattingTemplateSnapshotCachePool.isEmpty()){
            mMattingTemplateSnapshotCachePool.clear();
        }
    }

    /**
     * Codes passed to cb are: -1 for a null source, -2 if a side is under 32 pixels after
     * downscaling, -3 if the temporary save fails, and -100 for an upload error or an unusable
     * response. Later outcomes come from MattingResultRunnable. A null cb returns without doing
     * any work.
     */
    public void doImageMatting(Bitmap srcBitmap, Callback.OnComplete2<Integer, Bitmap> cb){
        if(cb == null){
            return;
        }

        if(srcBitmap == null){
            cb.onComplete(-1, null);
            return;
        }

        //最大不能超过1900像素
        Bitmap mattingBitmap = srcBitmap;
        int maxMattingSize = 1900;
        if (mattingBitmap.getWidth() > maxMattingSize || mattingBitmap.getHeight() > maxMattingSize) {
            // Only images with a side above 1900 are resized, using 1900 by 1900 as the bounds.
            // The 32-pixel check below applies to this resized bitmap.
            mattingBitmap = ImageUtil.resizeBitmap(mattingBitmap, maxMattingSize, maxMattingSize);
        }

        if(mattingBitmap.getWidth() < 32 || mattingBitmap.getHeight() < 32){
            cb.onComplete(-2, null);
            return;
        }

        // This temporary upload file is deleted in onCompleted or onError.
        String imgDirPath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), false);
        boolean saveOk = ImageUtil.saveBitmapToPath(mattingBitmap, imgDirPath, false);
        if(saveOk == false){
            cb.onComplete(-3, null);
            return;
        }

        //用于请求抠图结果
        String[] taskID = new String[1];
        taskID[0] = null;

        //保存算法请求次数
        int[] resultReqIndex = new int[1];
        resultReqIndex[0] = 0;

        //网络请求最多次数(轮询方式)
        int[] resultReqMaxCount = new int[1];
        resultReqMaxCount[0] = 60;

        //主线程handler
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Api.getInstance().uploadAndMattingImage("1", imgDirPath).subscribe(new ApiListener<BaseResponse<HandleTaskID>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();

                // The temporary file is removed here as well as in onError, so both a finished and
                // a failed upload clean up.
                FileUtil.deleteDirOrFile(imgDirPath);
            }

            @Override
            public void onError(Throwable ex) {
                super.onError(ex);

                FileUtil.deleteDirOrFile(imgDirPath);
                cb.onComplete(-100, null);
            }

            @Override
            public void onResponse(BaseResponse<HandleTaskID> response) {
                // A missing result or an empty taskId is reported with the same -100 code as a
                // network error.
                if(response == null || !response.isSucceed() || response.getResult() == null || TextUtils.isEmpty(response.getResult().taskId)){
                    cb.onComplete(-100, null);
                    return;
                }
                taskID[0] = response.getResult().taskId;

                //请求抠图结果
                mainHandler.postDelayed(new MattingResultRunnable(MattingManager.this, taskID, resultReqIndex, srcBitmap, cb, resultReqMaxCount, mainHandler), 2000);
            }
        });
    }

    /**
     * A null bitmap leaves the previous bitmap and flag untouched. Larger images are scaled so the
     * longer side becomes 3000: for example, 6000x4000 gives scale min(0.5, 0.75) = 0.5, which
     * yields 3000x2000.
     */
    public void setMattingBitmap(Bitmap srcBitmap, boolean hasAlpha) {
        if(srcBitmap == null){
            return;
        }

        int maxMattingSize = 3000;
        Bitmap processBitmap = srcBitmap;
        if(srcBitmap.getWidth() > maxMattingSize || srcBitmap.getHeight() > maxMattingSize){
            float scale = Math.min(maxMattingSize / (float)srcBitmap.getWidth(), maxMattingSize / (float)srcBitmap.getHeight());
            processBitmap = ImageUtil.scaleBitmap(srcBitmap, scale, scale);
        }

        mMattingBitmap = processBitmap;
        mMattingBitmapHasAlpha = hasAlpha;
    }

    public Bitmap getMattingBitmap() {
        return mMattingBitmap;
    }

    public boolean getMattingBitmapHasAlpha() {
        return mMattingBitmapHasAlpha;
    }

    public void setMattingDetailList(List<MattingDetail> list){
        mMattingDetailList = list;
    }

    public List<MattingDetail> getMattingDetailList(){
        return mMattingDetailList;
    }

    public void setMattingResultInfo(MattingResult mattingResultInfo) {
        mMattingResultInfo = mattingResultInfo;
    }

    public MattingResult getMattingResultInfo() {
        return mMattingResultInfo;
    }

    /**
     * 是否是抠图推荐模板分类
     */
    public boolean isRecommendMattingTemplateCategory(long templateTypeId){
        // Returns true only for one fixed category id per build, and isOverseasVersion picks which
        // id is compared.
        boolean result = false;

        if(BaseApplication.getDefaultApplication().isOverseasVersion()){
            if(templateTypeId == 5304256861438016L){
                result = true;
            }
        }else{
            if(templateTypeId == 5296058812792896L){
                result = true;
            }
        }

        return result;
    }

    /**
     * 获取抠图模板的缓存信息
     */
    public MattingTemplateSnapshotInfo getMattingTemplateCachedSnapshotInfo(long templateId) {
        // Returns null when the pool has not been created yet or has no entry for this id.
        MattingTemplateSnapshotInfo info = null;
        if(mMattingTemplateSnapshotCachePool != null && mMattingTemplateSnapshotCachePool.containsKey(templateId)){
            info = mMattingTemplateSnapshotCachePool.get(templateId);
        }
        return info;
    }

    /**
     * 模板缩略图缓存类
     */
    public static class MattingTemplateSnapshotInfo {
        //画布模型
        public CanvasModel snapshotModel;

        //画布缩略图路径
        public String snapshotPath;
    }
}
