/*
 * Builds a rendered snapshot of a canvas design, optionally swapping in an externally supplied
 * cut-out image and background. There are three public entry points, each handing off to the next:
 * from URLs (downloads the edit and splice JSON files), from local paths (parses them), and from a
 * parsed model (downloads every image and font the model references, then renders off the main
 * thread). All downloads land under one snapshot root directory, and each target path is checked
 * against that root before use. Results and failures reach the caller only through callbacks; a
 * null result means something failed.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;

import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.edit.CanvasSnapshot;
import com.elrebex.base.edit.model.CanvasBackground;
import com.elrebex.base.edit.model.CanvasColour;
import com.elrebex.base.edit.model.CanvasContent;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.edit.model.CanvasTexture;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.model.DesignDetectItem;
import com.elrebex.base.util.AppUtil;
import com.elrebex.base.util.DownloadUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.PathUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class EditSnapshotManager
{
    /**
     * Caller-supplied overrides applied to the model before rendering: canvas size, background
     * image or colour, and a cut-out image with placement settings.
     */
    public static class SnapshotAssetInfo
    {
        //外部传入的画布大小
        public int canvasWidth;
        /**
         * Canvas resizing happens only when both dimensions are positive.
         */
        public int canvasHeight;

        //外部传入的背景图
        public String backgroundImageURI;
        //外部传入的背景颜色
        public String backgroundImageColor;

        //外部传入的抠图
        public String imagePath;
        /**
         * Mode values other than 0, 1 or 2 still replace the photo's image URI but leave its
         * transform untouched.
         */
        public int imageLocation = 0;       //0为吸附 1为合成 2为嵌入
        /**
         * Original image size, used only by mode 1 to fit the image's aspect ratio inside the
         * design canvas.
         */
        public int imageOriginWidth;
        public int imageOriginHeight;
        /**
         * Mode 2 only: the fraction of the limiting canvas side the image should fill; values
         * outside (0, 1] leave the transform as it was.
         */
        public float imageSizeRatio = 0.5f;
        /**
         * Mode 1 only: the cut-out rectangle in original-image pixels; when null or empty, the
         * whole fitted image area is used instead.
         */
        public Rect imageCropArea;
    }

    /**
     * Output of a successful render; a failed render delivers null instead of this object.
     */
    public static class SnapshotResultInfo
    {
        /**
         * The same model instance that was passed in, including any updates made from the asset
         * info.
         */
        public CanvasModel resultModel;
        /**
         * Bitmap returned by CanvasSnapshot.generateSnapshot for the requested maximum size.
         */
        public Bitmap resultBitmap;
    }

    private static EditSnapshotManager mInstance;

    /**
     * Creates the single instance lazily on first call, re-checking inside the class lock so two
     * racing threads do not both construct one.
     */
    public static EditSnapshotManager getInstance()
    {
        if(mInstance == null)
        {
            synchronized (EditSnapshotManager.class)
            {
                if (mInstance == null)
                {
                    mInstance = new EditSnapshotManager();
                }
            }
        }
        return mInstance;
    }

    private String getSaveRootForSnapshot()
    {
        return Const.DESIGN_DATA_SNAPSHOT_PATH;
    }

    private String getUrlPrefixForSnapshot()
    {
        // The locale check picks one of two hosts, and relative resource paths in the model are
        // appended to it.
        return AppUtil.isForeignLocale() ? "https://en.images.example/" : "https://images.example/";
    }

    /**
     * Canonicalises both paths so that ".." segments and symlinks are resolved before comparing.
     * Adding the separator to the root prefix stops "/data/snap2/x" from counting as inside
     * "/data/snap". Any IOException counts as outside, so the caller skips that path.
     */
    private boolean isPathInsideRoot(String rootPath, String path)
    {
        try
        {
            String root = new File(rootPath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
            return target.equals(root) || target.startsWith(rootPrefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Maps each JSON URL's path component under the save root, e.g. ".../edit/a.json" becomes root
     * + "/edit/a.json", and downloads only files not already cached. The callback receives the two
     * local paths, or (null, null) when the edit path escapes the root or any download fails.
     */
    private void cacheModelDataJsons(String editJsonUrl, String spliceJsonUrl, String saveRootPath, final Callback.OnComplete2<String, String> completeCb)
    {
        List<String> urlList = new ArrayList<>();
        List<String> localPathList = new ArrayList<>();

        String finalEditSavePath = saveRootPath + Uri.parse(editJsonUrl).getPath();
        // An edit JSON outside the root aborts the whole call, because nothing can be rendered
        // without it.
        if(!isPathInsideRoot(saveRootPath, finalEditSavePath))
        {
            if(completeCb != null)
            {
                completeCb.onComplete(null, null);
            }
            return;
        }
        if(!TextUtils.isEmpty(finalEditSavePath) && !FileUtil.isFileExist(finalEditSavePath))
        {
            PathUtil.createPath(FileUtil.getFileRootPath(finalEditSavePath));

            urlList.add(editJsonUrl);
            localPathList.add(finalEditSavePath);
        }

        final String finalSpliceSavePath;
        // The splice JSON is optional: an empty URL or one resolving outside the root just yields
        // a null splice path and does not fail the call.
        if(!TextUtils.isEmpty(spliceJsonUrl) && isPathInsideRoot(saveRootPath, saveRootPath + Uri.parse(spliceJsonUrl).getPath()))
        {
            finalSpliceSavePath = saveRootPath + Uri.parse(spliceJsonUrl).getPath();
            if(!TextUtils.isEmpty(finalSpliceSavePath) && !FileUtil.isFileExist(finalSpliceSavePath))
            {
                PathUtil.createPath(FileUtil.getFileRootPath(finalSpliceSavePath));

                urlList.add(spliceJsonUrl);
                localPathList.add(finalSpliceSavePath);
            }
        }
        else
        {
            finalSpliceSavePath = null;
        }

        if(!urlList.isEmpty())
        {
            // The download is all-or-nothing: if the splice download fails, a successfully
            // downloaded edit JSON is still reported as (null, null).
            DownloadUtils.downloadMultiFiles(urlList, localPathList, new DownloadUtils.OnDownloadCallback()
            {
                @Override
                public void onDownloadProgress(float progress)
                {

                }

                @Override
                public void onDownloadFinish(boolean isAllSuccess)
                {
                    if (completeCb != null)
                    {
                        if (isAllSuccess)
                        {
                            completeCb.onComplete(finalEditSavePath, finalSpliceSavePath);
                        } else
                        {
                            completeCb.onComplete(null, null);
                        }
                    }
                }
            });
        }
        else
        {
            // Everything is already cached, so the callback fires synchronously on the calling
            // thread.
            if(completeCb != null)
            {
                completeCb.onComplete(finalEditSavePath, finalSpliceSavePath);
            }
        }
    }

    /**
     * Collects every image and font the model needs that is not yet on disk, downloads them in one
     * batch, and reports whether every file succeeded. Entries whose local path falls outside the
     * root are skipped silently and do not count as failures.
     */
    private void cacheModelResources(CanvasModel editModel, String saveRootPath, String urlPrefix, final Callback.OnComplete1<Boolean> completeCb)
    {
        //构造下载请求
        List<String> imageList = editModel.getImageList(null);

        List<String> urlList = new ArrayList<>();
        List<String> localPathList = new ArrayList<>();
        for (String resPath : imageList)
        {
            // An entry that already exists as a local file needs no download.
            if(!TextUtils.isEmpty(resPath) && !FileUtil.isFileExist(resPath))
            {
                String resUrl = null;
                String localPath = null;
                // Absolute URLs are stored by their URL path. Relative entries are used both as a
                // suffix of the host prefix and as a path under the root; for example, "tex/a.png"
                // is fetched from prefix + "tex/a.png" into root + "tex/a.png".
                if(resPath.startsWith("http"))
                {
                    resUrl = resPath;
                    localPath = saveRootPath + Uri.parse(resUrl).getPath();
                }
                else
                {
                    resUrl = urlPrefix + resPath;
                    localPath = saveRootPath + resPath;
                }

                if(!isPathInsideRoot(saveRootPath, localPath))
                {
                    continue;
                }

                if(!FileUtil.isFileExist(localPath))
                {
                    PathUtil.createPath(FileUtil.getFileRootPath(localPath));

                    urlList.add(resUrl);
                    localPathList.add(localPath);
                }
            }
        }

        //增加字体
        List<String> fontFileList = editModel.getMinTypefaceList();
        for (String fontFile : fontFileList)
        {
            // Font names carry no extension, so ".ttf" is appended both to the URL and to the
            // local file name.
            fontFile = fontFile + ".ttf";
            String fontFileUrl = urlPrefix + fontFile;
            String fontFileLocalPath = saveRootPath + fontFile;

            if(!isPathInsideRoot(saveRootPath, fontFileLocalPath))
            {
                continue;
            }

            if(!FileUtil.isFileExist(fontFileLocalPath))
            {
                PathUtil.createPath(FileUtil.getFileRootPath(fontFileLocalPath));

                urlList.add(fontFileUrl);
                localPathList.add(fontFileLocalPath);
            }
        }

        // Nothing to fetch counts as success and is reported synchronously.
        if(urlList.isEmpty())
        {
            if(completeCb != null)
            {
                completeCb.onComplete(true);
            }
            return;
        }

        DownloadUtils.downloadMultiFiles(urlList, localPathList, new DownloadUtils.OnDownloadCallback()
        {
            @Override
            public void onDownloadProgress(float progress)
            {
            }

            @Override
            public void onDownloadFinish(boolean isAllSuccess)
            {
                if (completeCb != null)
                {
                    completeCb.onComplete(isAllSuccess);
                }
            }
        });
    }

    /**
     * Reads only the cut-out's pixel bounds (inJustDecodeBounds) and rewrites the photo transform
     * for the chosen placement mode. Every mode that changes the transform folds the scale into
     * width and height and resets scaleX and scaleY to 1.
     */
    private void adjustTransformByAssetInfo(CanvasTransform transform, SnapshotAssetInfo assetInfo, int designWidth, int designHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(assetInfo.imagePath, options);

        float imageRatio = (float)options.outWidth / options.outHeight;
        // Mode 0 fits the image inside the photo's existing box and centres it. For a 100x50 box
        // at scale 2, the box is 200x100 (ratio 2); a square image then gets width 100 and left
        // shifted by 50.
        if(assetInfo.imageLocation == 0)
        {
            //外部数据主动贴在画布上，使用ROI区域，与画布等比例缩放
            float newLeft = transform.left;
            float newTop = transform.top;
            float newWidth = transform.width * transform.scaleX;
            float newHeight = transform.height * transform.scaleY;

            float transformRatio = newWidth / newHeight;
            if(transformRatio > imageRatio) //宽偏长，需要裁减宽
            {
                final float adjustWidth = newWidth;
                newWidth = newHeight * imageRatio;
                newLeft += (adjustWidth - newWidth) / 2;
            }
            else
            {
                final float adjustHeight = newHeight;
                newHeight = newWidth / imageRatio;
                newTop += (adjustHeight - newHeight) / 2;
            }

            transform.width = newWidth;
            transform.height = newHeight;
            transform.left = newLeft;
            transform.top = newTop;
            transform.scaleX = 1.0f;
            transform.scaleY = 1.0f;
        }
        else if(1 == assetInfo.imageLocation)
        {
            //外部抠图缩放到画布上，根据原始大小做放缩，使用抠图坐标，宽等比例缩放，高度根据比例适配舞台
            RectF scaleRoiRect = new RectF();
            // Mode 1 fits the original image's aspect ratio inside the design. For a 1000x500
            // design and an 800x800 original, the ratio 2 exceeds 1, so roiWidth is 500, the rect
            // spans left 250 to 750, and scaleRatio is 500/800 = 0.625.
            float designRatio = (float)designWidth / designHeight;
            float originRatio = (float) assetInfo.imageOriginWidth / assetInfo.imageOriginHeight;
            
            //画面宽与高相对比
            if(designRatio > originRatio)
            {
                //高撑满，左右超出
                float roiWidth = originRatio * designHeight;
                scaleRoiRect.left = (designWidth - roiWidth) / 2.0f;
                scaleRoiRect.top = 0;
                scaleRoiRect.right = (designWidth + roiWidth) / 2.0f;
                scaleRoiRect.bottom = designHeight;
            }
            else
            {
                //宽撑满，上下超出
                float roiHeight = designWidth / originRatio;
                scaleRoiRect.left = 0;
                scaleRoiRect.top = (designHeight - roiHeight) / 2.0f;
                scaleRoiRect.right = designWidth;
                scaleRoiRect.bottom = (designHeight + roiHeight) / 2.0f;
            }

            float scaleRatio = scaleRoiRect.width() / assetInfo.imageOriginWidth;

            //抠图区域有记录，且不为空，用抠图区域
            if(assetInfo.imageCropArea != null && !assetInfo.imageCropArea.isEmpty())
            {
                // Crop coordinates are scaled from original pixels to canvas units and offset by
                // the rect; a crop left of 80 becomes 250 + 80 * 0.625 = 300.
                transform.top = scaleRoiRect.top + assetInfo.imageCropArea.top * scaleRatio;
                transform.left = scaleRoiRect.left + assetInfo.imageCropArea.left * scaleRatio;
                transform.width = assetInfo.imageCropArea.width() * scaleRatio;
                transform.height = assetInfo.imageCropArea.height() * scaleRatio;
                transform.scaleX = 1.0f;
                transform.scaleY = 1.0f;
            }
            else
            {
                transform.top = scaleRoiRect.top;
                transform.left = scaleRoiRect.left;
                transform.width = scaleRoiRect.width();
                transform.height = scaleRoiRect.height();
                transform.scaleX = 1.0f;
                transform.scaleY = 1.0f;
            }
        }
        else if(2 == assetInfo.imageLocation)
        {
            //外部抠图缩放到画布上，根据原始大小做放缩，使用抠图坐标，宽等比例较之后位于中心
            float sizeRatio = assetInfo.imageSizeRatio;
            if(sizeRatio <= 0 || sizeRatio > 1.0f)
            {
                return;
            }

            // Mode 2 scales the limiting side by sizeRatio and centres the result. For a 1000x500
            // design, a square image and a ratio of 0.5, the height is 250, the width is 250, left
            // is 375 and top is 125.
            float designRatio = (float)designWidth / designHeight;
            if(designRatio > imageRatio)
            {
                //高缩放
                transform.height = designHeight * sizeRatio;
                transform.width = transform.height * imageRatio;
            }
            else
            {
                transform.width = designWidth * sizeRatio;
                transform.height = transform.width / imageRatio;
            }

            transform.scaleX = 1.0f;
            transform.scaleY = 1.0f;

            transform.left = (designWidth - transform.width) / 2;
            transform.top = (designHeight - transform.height) / 2;
        }
    }

    /**
     * Applies the asset info to the model in place: canvas size, then background, then the first
     * matching photo content.
     */
    private void updateModelWithAssetInfo(CanvasModel editModel, List<DesignDetectItem> spliceDetectDataList, final SnapshotAssetInfo assetInfo)
    {
        if(assetInfo.canvasWidth > 0 && assetInfo.canvasHeight > 0)
        {
            editModel.adjustSize(1, 100, assetInfo.canvasWidth, assetInfo.canvasHeight);
        }

        //调整画布背景
        if(!TextUtils.isEmpty(assetInfo.backgroundImageURI) || !TextUtils.isEmpty(assetInfo.backgroundImageColor))
        {
            if(editModel.data.background == null)
            {
                editModel.data.background = new CanvasBackground();
            }
            // When both are given, a background image URI wins over a colour.
            if(!TextUtils.isEmpty(assetInfo.backgroundImageURI))
            {
                if(editModel.data.background.texture == null)
                {
                    editModel.data.background.texture = new CanvasTexture();
                }
                editModel.data.background.texture.mode = "centerCrop";
                editModel.data.background.texture.uri = assetInfo.backgroundImageURI;
            }
            else if(!TextUtils.isEmpty(assetInfo.backgroundImageColor))
            {
                // The existing texture's URI is blanked before the solid colour is set.
                if(editModel.data.background.texture != null)
                {
                    editModel.data.background.texture.uri = "";
                }
                if(editModel.data.background.colour == null)
                {
                    editModel.data.background.colour = new CanvasColour();
                }
                editModel.data.background.colour.type = "solid";
                editModel.data.background.colour.colors = Arrays.asList(assetInfo.backgroundImageColor);
            }
        }

        //寻找抠图部件，关联外部传入的抠图
        for (CanvasContent contentModel : editModel.data.contents)
        {
            if(contentModel.type.equals("photo"))
            {
                CanvasPhotoContent photContent = (CanvasPhotoContent)contentModel;
                // A photo matches when its name equals any detect item's name.
                for(int i = 0; i < spliceDetectDataList.size(); i++)
                {
                    DesignDetectItem detectItem = spliceDetectDataList.get(i);
                    if(!TextUtils.equals(photContent.name, detectItem.name))
                    {
                        continue;
                    }

                    photContent.imageURI = assetInfo.imagePath;
                    adjustTransformByAssetInfo(photContent.transform, assetInfo, editModel.data.width, editModel.data.height);
                    // Returning after the first match means only one photo content is ever
                    // replaced, even if several share matching names.
                    return;
                }
            }
        }
    }

    /**
     * Prefetches the JSON files and every resource they reference without rendering. The callback
     * gets the local JSON paths only if every step succeeds, and (null, null) otherwise.
     */
    public void cacheModelDataAndResources(String editJsonUrl, String spliceJsonUrl, final Callback.OnComplete2<String, String> completeCb)
    {
        if(TextUtils.isEmpty(editJsonUrl))
        {
            if(completeCb != null)
            {
                completeCb.onComplete(null, null);
            }
            return;
        }

        String saveRootPath = getSaveRootForSnapshot();
        cacheModelDataJsons(editJsonUrl, spliceJsonUrl, saveRootPath, new Callback.OnComplete2<String, String>()
        {
            @Override
            public void onComplete(String editJsonPath, String spliceJsonPath)
            {
                // Covers both a failed JSON download, where the path arrives as null, and a file
                // that has gone missing since.
                if(!FileUtil.isFileExist(editJsonPath))
                {
                    if(completeCb != null)
                    {
                        completeCb.onComplete(null, null);
                    }
                    return;
                }

                final CanvasModel canvasModel = CanvasModel.parseFromJsonFile(editJsonPath);
                if(canvasModel == null)
                {
                    if(completeCb != null)
                    {
                        completeCb.onComplete(null, null);
                    }
                    return;
                }

                // Resources are resolved with the same root and host prefix the renderer later
                // uses, so a later snapshot call finds them already cached.
                EditSnapshotManager.this.cacheModelResources(canvasModel, saveRootPath, EditSnapshotManager.this.getUrlPrefixForSnapshot(), new Callback.OnComplete1<Boolean>()
                {
                    @Override
                    public void onComplete(Boolean isAllSuccess)
                    {
                        if(completeCb != null)
                        {
                            if(isAllSuccess)
                            {
                                completeCb.onComplete(editJsonPath, spliceJsonPath);
                            }
                            else
                            {
                                completeCb.onComplete(null, null);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Does nothing when there is no callback. Otherwise it ensures resources are cached, then
     * applies the asset info and renders on an IO thread, and delivers the result or null on the
     * Android main thread.
     */
    public void getSnapshotImageWithData(final CanvasModel editModelData, final List<DesignDetectItem> spliceDetectDataList, final SnapshotAssetInfo assetInfo, final int maxWidth, final int maxHeight, final Callback.OnComplete1<SnapshotResultInfo> completeCb)
    {
        if(completeCb == null)
        {
            return;
        }

        //无数据，返回null
        if(editModelData == null || editModelData.data == null)
        {
            completeCb.onComplete(null);
            return;
        }

        final String saveRootPath = getSaveRootForSnapshot();
        final String urlPrefix = getUrlPrefixForSnapshot();
        //首先缓存所以数据
        cacheModelResources(editModelData, saveRootPath, urlPrefix, new Callback.OnComplete1<Boolean>()
        {
            @Override
            public void onComplete(Boolean isAllSuccess)
            {
                //缓存失败，直接返回null
                if(!isAllSuccess)
                {
                    completeCb.onComplete(null);
                    return;
                }
                
                //所有资源缓存成功，此时认为所有资源都已经具备
                Observable.just(editModelData)
                          //子线程处理业务逻辑
                          .subscribeOn(Schedulers.io())
                          .map(new Func1<CanvasModel, SnapshotResultInfo>()
                          {
                              @Override
                              public SnapshotResultInfo call(CanvasModel editModel)
                              {
                                //应用外部数据
                                if(spliceDetectDataList != null && !spliceDetectDataList.isEmpty() && assetInfo != null && FileUtil.isFileExist(assetInfo.imagePath))
                                {
                                    updateModelWithAssetInfo(editModel, spliceDetectDataList, assetInfo);
                                }

                                //生成快照
                                CanvasSnapshot snapshot = new CanvasSnapshot(editModel, 0L, 0L, 0L, saveRootPath, urlPrefix);
                                Bitmap snapshotBitmap = snapshot.generateSnapshot(maxWidth, maxHeight);

                                SnapshotResultInfo resultInfo = new SnapshotResultInfo();
                                resultInfo.resultModel = editModel;
                                resultInfo.resultBitmap = snapshotBitmap;

                                return resultInfo;
                              }
                           })
                            //主线程回调
                           .observeOn(AndroidSchedulers.mainThread())
                           .subscribe(new Action1<SnapshotResultInfo>()
                           {
                               @Override
                               public void call(SnapshotResultInfo snapshotResultInfo)
                               {
                                   completeCb.onComplete(snapshotResultInfo);
                               }
                           }, new Action1<Throwable>()
                           {
                               @Override
                               public void call(Throwable throwable)
                               {
                                   // Any exception during the update or render is reported as null
                                   // instead of being thrown.
                                   completeCb.onComplete(null);
                               }
                           });
            }
        });
    }

    /**
     * Parses the model and splice list from local files on the calling thread, then passes both to
     * getSnapshotImageWithData.
     */
    public void getSnapshotImageWithPath(String editJsonPath, String spliceJsonPath, final SnapshotAssetInfo assetInfo, final int maxWidth, final int maxHeight, final Callback.OnComplete1<SnapshotResultInfo> completeCb)
    {
        if(completeCb == null)
        {
            return;
        }

        if (!FileUtil.isFileExist(editJsonPath))
        {
            completeCb.onComplete(null);
            return;
        }

        // A parse failure yields a null model, which getSnapshotImageWithData reports as a null
        // result.
        CanvasModel editModel = CanvasModel.parseFromJsonFile(editJsonPath);

        final List<DesignDetectItem> spliceItemList;
        // A missing, empty or malformed splice file yields a null list, which only skips the asset
        // overrides; the snapshot is still rendered.
        if(FileUtil.isFileExist(spliceJsonPath))
        {
            String spliceJson = FileUtil.readStringFromFile(new File(spliceJsonPath));
            if(TextUtils.isEmpty(spliceJson))
            {
                spliceItemList = null;
            }
            else
            {
                Gson gson = new Gson();
                Type detetctType = new TypeToken<ArrayList<DesignDetectItem>>()
                {
                }.getType();
                List<DesignDetectItem> parsedList = null;
                try
                {
                    parsedList = gson.fromJson(spliceJson, detetctType);
                }
                catch (JsonParseException e)
                {
                    parsedList = null;
                }
                spliceItemList = parsedList;
            }
        }
        else
        {
            spliceItemList = null;
        }

        getSnapshotImageWithData(editModel, spliceItemList, assetInfo, maxWidth, maxHeight, completeCb);
    }

    /**
     * Downloads only the two JSON files here; resources are fetched later by
     * getSnapshotImageWithData through getSnapshotImageWithPath.
     */
    public void getSnapshotImageWithURL(String editJsonUrl, String spliceJsonUrl, final SnapshotAssetInfo assetInfo, final int maxWidth, final int maxHeight, final Callback.OnComplete1<SnapshotResultInfo> completeCb)
    {
        if(completeCb == null)
        {
            return;
        }

        if(TextUtils.isEmpty(editJsonUrl))
        {
            completeCb.onComplete(null);
            return;
        }

        String saveRootPath = getSaveRootForSnapshot();
        cacheModelDataJsons(editJsonUrl, spliceJsonUrl, saveRootPath, new Callback.OnComplete2<String, String>()
        {
            @Override
            public void onComplete(String editJsonPath, String spliceJsonPath)
            {
                // cacheModelDataJsons reports any failure as a null edit path, and that path is
                // rejected here.
                if (!FileUtil.isFileExist(editJsonPath))
                {
                    completeCb.onComplete(null);
                    return;
                }

                EditSnapshotManager.this.getSnapshotImageWithPath(editJsonPath, spliceJsonPath, assetInfo, maxWidth, maxHeight, completeCb);
            }
        });
    }
}
