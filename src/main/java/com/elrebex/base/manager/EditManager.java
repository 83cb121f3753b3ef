/*
 * Turns a blank size, an image file, a bitmap, a canvas model, a template or saved works into an
 * EditContent, writes its data.json, splice.json and images to disk, and opens EditActivity.
 * Creation first gets IDs from Api.generateDesignIdV2, or reuses the IDs of existing works, and
 * passes them to listener objects together with this manager. File and LitePal database work runs
 * on Schedulers.io(), and results come back on the Android main thread. The singleton holds the
 * active EditContent and launch type set by startEditAcitvityDirect, which continueToEdit and
 * getEditContentListFromDB read later. Editing copies live under Const.DESIGN_DATA_EDIT_PATH and
 * works copies under Const.DESIGN_DATA_WORKS_PATH; moveEditResourceToWorksPath moves data from the
 * first to the second, and uploadAndSaveEditContent zips the works copy for upload.
 */
package com.elrebex.base.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.activity.EditActivity;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.edit.CanvasEditStage;
import com.elrebex.base.edit.model.CanvasBackground;
import com.elrebex.base.edit.model.CanvasColour;
import com.elrebex.base.edit.model.CanvasContent;
import com.elrebex.base.edit.model.CanvasGroupContent;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.edit.model.CanvasTexture;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.model.DesignContent;
import com.elrebex.base.model.DesignDetectItem;
import com.elrebex.base.model.DesignIDDetail;
import com.elrebex.base.model.DesignSaveResult;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.model.DesignTemplateItem;
import com.elrebex.base.model.DesignUploadDetail;
import com.elrebex.base.model.DesignWorksContent;
import com.elrebex.base.model.DesignWorksItem;
import com.elrebex.base.model.EditContent;
import com.elrebex.base.model.EditContentItem;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.DateTimeUtil;
import com.elrebex.base.util.DownloadUtils;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.StringUtil;
import com.elrebex.base.util.ZipUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.litepal.LitePal;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Process-wide singleton, so the active edit state set by one screen is seen by every caller of
 * getInstance.
 */
public class EditManager {
    /**
     * The DEPEND_TYPE values pick the branch in the image-based saveEditJsonDatas: a blank canvas
     * of the given pixel size, an image file copied in as the background texture, or a bitmap
     * encoded as the background texture.
     */
    public static final int DEPEND_TYPE_WIDTH_AND_HEIGHT = 0; // 从宽高生成模板
    public static final int DEPEND_TYPE_IMAGE_PATH = 1;       // 从图片路径生成模板
    public static final int DEPEND_TYPE_IMAGE_BITMAP = 2;       // 从位图生成模板

    /**
     * Created lazily by getInstance and never reset, so the fields below last as long as the
     * process.
     */
    private static EditManager mInstance;

    /**
     * Stored by startEditAcitvityDirect and reused by continueToEdit, so a resumed launch uses the
     * same type as the first one.
     */
    private int mLaunchType;
    /**
     * The EditContent being edited right now. startEditAcitvityDirect sets it and
     * clearActiveEditContent nulls it. getEditContentListFromDB keeps this entry in its results
     * even when its files fail validation.
     */
    private EditContent mActiveEditContent;
    /**
     * Held only for the caller's use through the setter and getter. Nothing else in this class
     * reads it.
     */
    private CanvasEditStage mActiveEditStage;
    /**
     * Set together with mPhotoBitmapAtBegin in setPhotoBitmapAtBegin, so the flag always describes
     * the bitmap stored with it.
     */
    private boolean mPhotoBitmapAtBeginHasAlpha;

    /**
     * Plain holder slots for other screens. This class only stores and returns them.
     */
    private DesignContent mContentForSaveAlbum = null;
    private DesignContent mContentForIDPhoto = null;
    /**
     * Bitmap handed in through setPhotoBitmapAtBegin. The manager keeps a reference to it and does
     * no processing.
     */
    private Bitmap mPhotoBitmapAtBegin;

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner check stops two threads that both passed the outer check from creating two
     * instances.
     */
    public static EditManager getInstance() {
        if (mInstance == null) {
            synchronized (EditManager.class) {
                if (mInstance == null) {
                    mInstance = new EditManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Needs a non-null model with data and a non-null callback; otherwise it returns without
     * invoking the callback. Two IDs are requested, and CanvasSaveIdListener receives them along
     * with the model, works id, callback and saveFlag.
     */
    private void generateEditContent(long worksId, CanvasModel modelData, boolean saveFlag, Callback.OnComplete2<Boolean, EditContent> callback) {
        if (modelData == null || modelData.data == null || callback == null) {
            return;
        }

        // 首先生成各个ID
        final int idSize = 2;
        Api.getInstance().generateDesignIdV2(idSize).subscribe(new CanvasSaveIdListener(this, worksId, modelData, callback, saveFlag));
    }

    /**
     * Returns without a callback when the content or its item list is null or empty. When
     * getIdDetailObservable cannot produce IDs for this content type, it reports (false, null) at
     * once.
     */
    private void generateEditContent(long worksId, DesignContent designContent, Callback.OnComplete2<Boolean, EditContent> complete) {
        if (designContent == null || designContent.getItemList() == null || designContent.getItemList().isEmpty() || complete == null) {
            return;
        }

        Observable<BaseResponse<DesignIDDetail>> observable = getIdDetailObservable(designContent);
        if (observable == null) {
            complete.onComplete(false, null);
            return;
        }

        // DesignEditIdListener receives the ID list, whether it came from the server for a
        // template or was assembled locally for works.
        observable.subscribe(new DesignEditIdListener(this, worksId, designContent, complete));
    }

    /**
     * Always asks for two IDs, whatever the depend type, and passes every size and image argument
     * to ImageSaveIdListener so the later save can build the canvas.
     */
    private void generateEditContent(long worksId, int dependType, int sizeType, int widthPx, int heightPx, int widthMM, int heightMM, int bleedMM, String imagePath, Bitmap imageBitmap, boolean saveFlag, Callback.OnComplete2<Boolean, EditContent> complete) {
        if (complete == null) {
            return;
        }

        Api.getInstance().generateDesignIdV2(2).subscribe(new ImageSaveIdListener(this, worksId, dependType, widthPx, heightPx, imagePath, imageBitmap, saveFlag, complete, sizeType, widthMM, heightMM, bleedMM));
    }

    /**
     * A template needs one new ID for the works plus one per design, so a template with 3 items
     * requests 4. Works content already has IDs and is answered locally. Any other DesignContent
     * subclass returns null, which the caller treats as failure.
     */
    private Observable<BaseResponse<DesignIDDetail>> getIdDetailObservable(DesignContent designContent) {
        if (designContent instanceof DesignTemplateContent) {
            return Api.getInstance().generateDesignIdV2(designContent.getItemList().size() + 1);
        }

        if (designContent instanceof DesignWorksContent) {
            // 作品已有ID，直接组装为作品ID加各设计ID
            return Observable.just((DesignWorksContent) designContent).subscribeOn(Schedulers.io()).map(new Func1<DesignWorksContent, BaseResponse<DesignIDDetail>>() {
                @Override
                public BaseResponse<DesignIDDetail> call(DesignWorksContent worksContent) {
                    long userWorksId = worksContent.userWorksId;
                    List<Long> designIdList = new ArrayList<>();
                    for (DesignWorksItem worksItem : worksContent.itemList) {
                        designIdList.add(worksItem.designId);
                    }

                    DesignIDDetail idDetail = new DesignIDDetail();
                    idDetail.idList = new ArrayList<>();
                    idDetail.idList.add(userWorksId);
                    idDetail.idList.addAll(designIdList);
                    BaseResponse<DesignIDDetail> response = new BaseResponse<>();
                    // Ret 0 makes the locally built response look like a successful server reply,
                    // so the same listener class can consume both.
                    response.setRet(0);
                    response.setResult(idDetail);
                    return response;
                }
            }).observeOn(AndroidSchedulers.mainThread());
        }

        return null;
    }

    /**
     * Takes three parallel lists indexed by design. A size mismatch returns silently. Each design
     * gets a folder rootPath + designId + separator, and only non-empty URLs are downloaded. The
     * result lists hold "" at skipped positions so they stay aligned by index: for ids [5, 6],
     * json URLs ["a", ""] and splice URLs ["", "b"], the edit paths are [root/5/data.json, ""],
     * the splice paths are ["", root/6/splice.json], and only a and b are downloaded.
     */
    final void downloadEditAllJsonDatas(String rootPath, List<Long> designIdList, List<String> jsonUrlList, List<String> spliceJsonUrlList, Callback.OnComplete3<Boolean, List<String>, List<String>> callback) {
        if (designIdList.size() != jsonUrlList.size() || designIdList.size() != spliceJsonUrlList.size() || callback == null) {
            return;
        }

        List<String> editPathList = new ArrayList<>();
        List<String> splicePathList = new ArrayList<>();
        List<String> urlList = new ArrayList<>();
        List<String> outputFilePathList = new ArrayList<>();
        for (int i = 0; i < designIdList.size(); i++) {
            String designPath = rootPath + designIdList.get(i) + File.separator;
            PathUtil.createPath(designPath);
            if (!TextUtils.isEmpty(jsonUrlList.get(i))) {
                String editJsonPath = designPath + "data.json";
                // Any previous file is removed before the download, so a stale copy cannot stand
                // in for the new data.
                FileUtil.deleteDirOrFile(editJsonPath);
                editPathList.add(editJsonPath);
                // urlList and outputFilePathList grow together, so download i always writes to
                // output path i.
                urlList.add(jsonUrlList.get(i));
                outputFilePathList.add(editJsonPath);
            } else {
                editPathList.add("");
            }

            if (!TextUtils.isEmpty(spliceJsonUrlList.get(i))) {
                String spliceJsonPath = designPath + "splice.json";
                FileUtil.deleteDirOrFile(spliceJsonPath);
                splicePathList.add(spliceJsonPath);
                urlList.add(spliceJsonUrlList.get(i));
                outputFilePathList.add(spliceJsonPath);
            } else {
                splicePathList.add("");
            }
        }

        // 全部下载结束后才回调
        final int[] finishCount = {0};
        final boolean[] allSucceed = {true};
        final int downloadCount = urlList.size();
        for (int i = 0; i < urlList.size(); i++) {
            DownloadUtils.requestUrlAndSaveFile(urlList.get(i), outputFilePathList.get(i), new DownloadUtils.OnRequestCallback() {
                @Override
                public void onRequestCompleted(boolean result, String path) {
                    if (!result) {
                        allSucceed[0] = false;
                    }

                    if (++finishCount[0] >= downloadCount) {
                        if (allSucceed[0]) {
                            callback.onComplete(true, editPathList, splicePathList);
                        } else {
                            callback.onComplete(false, null, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Works on a clone of the model, so the caller's copy keeps its original image paths. Local
     * photo files are copied into the design's images folder under random UUID names and rewritten
     * as relative paths, then the clone is saved as data.json. The callback runs on the main
     * thread with (true, path) on success, (false, null) when saving fails, and (false, "") when
     * an exception occurs.
     */
    final void saveEditJsonDatas(String rootWorksPath, long designId, CanvasModel modelData, Callback.OnComplete2<Boolean, String> callback) {
        if (modelData == null || callback == null) {
            return;
        }

        Observable.just(null).subscribeOn(Schedulers.io()).map(new Func1<Object, String>() {
            @Override
            public String call(Object o) {
                String designPath = rootWorksPath + designId + File.separator;
                // Creating the images folder up front also creates the design folder that
                // data.json is written to.
                PathUtil.createPath(designPath + "images");
                CanvasModel modelTemp = modelData.clone();
                // 将本地图片拷贝到设计目录并改为相对路径
                for (CanvasContent canvasContent : modelTemp.data.contents) {
                    // Calls equals on type, so every content in the model must have a non-null
                    // type. Only contents typed photo are cast to CanvasPhotoContent.
                    if (canvasContent.type.equals("photo")) {
                        CanvasPhotoContent photoContent = (CanvasPhotoContent) canvasContent;
                        // Entries whose imageURI is not an existing file keep their URI unchanged.
                        // The same is true when the copy fails, in which case the absolute path
                        // stays in the saved JSON.
                        if (FileUtil.isFileExist(photoContent.imageURI)) {
                            // Only a png extension keeps .png. Every other extension is stored
                            // under a .jpg name, and the bytes are copied as they are.
                            String imageName = TextUtils.equals(StringUtil.getExtensionName(photoContent.imageURI), "png") ? ".png" : ".jpg";
                            String imageRelativePath = "images/" + UUID.randomUUID().toString() + imageName;
                            String imagePath = designPath + imageRelativePath;
                            if (FileUtil.copyFile(photoContent.imageURI, imagePath)) {
                                photoContent.imageURI = imageRelativePath;
                            }
                        }
                    }
                }

                String jsonPath = designPath + "data.json";
                boolean success = modelTemp.saveToJsonFile(jsonPath);
                // A failed save removes any partly written data.json, so a broken file is not left
                // for later checks to accept.
                if (!success) {
                    FileUtil.deleteDirOrFile(jsonPath);
                }

                return success ? jsonPath : null;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String jsonPath) {
                callback.onComplete(!TextUtils.isEmpty(jsonPath), jsonPath);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                callback.onComplete(false, "");
            }
        });
    }

    /**
     * Builds a new one-design canvas on an io thread. The depend type decides whether an image is
     * placed in images/ first, then a CanvasModel of widthPx by heightPx is written to data.json.
     * The callback gets (true, jsonPath), (false, null) on failure, or (false, "") when an
     * exception is thrown.
     */
    final void saveEditJsonDatas(String rootWorksPath, long designId, int dependType, int widthPx, int heightPx, String imagePath, Bitmap imageBitmap, boolean bitmapHasAlpha, Callback.OnComplete2<Boolean, String> callback) {
        if (callback == null) {
            return;
        }

        Observable.just(null).subscribeOn(Schedulers.io()).map(new Func1<Object, String>() {
            @Override
            public String call(Object o) {
                String designPath = rootWorksPath + designId + File.separator;
                PathUtil.createPath(designPath + "images");
                String imageRelativePath = "";
                boolean success;
                // Any type other than the two image types succeeds unless it is WIDTH_AND_HEIGHT
                // with a non-positive side. For example, width 0 gives false, so no JSON is
                // written and the callback reports false.
                if (DEPEND_TYPE_IMAGE_PATH != dependType && DEPEND_TYPE_IMAGE_BITMAP != dependType) {
                    success = !(dependType == DEPEND_TYPE_WIDTH_AND_HEIGHT && (widthPx <= 0 || heightPx <= 0));
                } else if (DEPEND_TYPE_IMAGE_PATH == dependType) {
                    // A missing or empty image path is not treated as an error. The canvas is
                    // still written, with an empty texture URI.
                    if (!TextUtils.isEmpty(imagePath) && FileUtil.isFileExist(imagePath)) {
                        String imageName = TextUtils.equals(StringUtil.getExtensionName(imagePath), "png") ? ".png" : ".jpg";
                        imageRelativePath = "images/" + UUID.randomUUID().toString() + imageName;
                        success = FileUtil.copyFile(imagePath, designPath + imageRelativePath);
                    } else {
                        success = true;
                    }
                } else if (imageBitmap != null) {
                    // Bitmaps with alpha are saved as PNG, since JPEG has no alpha channel. The
                    // flag chooses both the extension and the encoding passed to saveBitmapToPath.
                    imageRelativePath = "images/" + UUID.randomUUID().toString() + (bitmapHasAlpha ? ".png" : ".jpg");
                    success = ImageUtil.saveBitmapToPath(imageBitmap, designPath + imageRelativePath, bitmapHasAlpha);
                } else {
                    success = true;
                }

                String jsonPath = designPath + "data.json";
                if (success) {
                    CanvasModel modelData = new CanvasModel();
                    // Version string written into the generated data.json.
                    modelData.version = "1.0.1";
                    modelData.data = new CanvasModel.CanvasData();
                    modelData.data.width = widthPx;
                    modelData.data.height = heightPx;
                    modelData.data.background = new CanvasBackground();
                    // Only the three known depend types get the white solid colour. Any other type
                    // gets a background object with no colour and no texture.
                    if (DEPEND_TYPE_WIDTH_AND_HEIGHT == dependType || DEPEND_TYPE_IMAGE_PATH == dependType || DEPEND_TYPE_IMAGE_BITMAP == dependType) {
                        // 白色纯色背景
                        modelData.data.background.colour = new CanvasColour();
                        modelData.data.background.colour.type = "solid";
                        modelData.data.background.colour.colors = Arrays.asList("#FFFFFF");
                        if (DEPEND_TYPE_IMAGE_PATH == dependType || DEPEND_TYPE_IMAGE_BITMAP == dependType) {
                            // 图片作为背景纹理
                            modelData.data.background.texture = new CanvasTexture();
                            // Image-based canvases use the stored image as a centerCrop texture,
                            // referenced by the relative path inside this design folder.
                            modelData.data.background.texture.mode = "centerCrop";
                            modelData.data.background.texture.uri = imageRelativePath;
                        }
                    }
                    success = modelData.saveToJsonFile(jsonPath);
                }

                if (!success) {
                    FileUtil.deleteDirOrFile(jsonPath);
                }

                return success ? jsonPath : null;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String jsonPath) {
                callback.onComplete(!TextUtils.isEmpty(jsonPath), jsonPath);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                callback.onComplete(false, "");
            }
        });
    }

    /**
     * Checks every item for data.json and for a thumbnail in either png or jpg form, under user 0.
     * The first item that fails returns false, but items before it have already had their paths
     * updated in memory, and nothing is saved to the database. The png thumbnail is preferred when
     * both exist. A missing splice.json leaves spliceJsonPath as "" instead of failing the check.
     * The database is written only when every item passes and updateDB is set.
     */
    public boolean checkEditResourceAndUpdateEditContent(EditContent editContent, String rootPath, boolean updateDB) {
        if (editContent == null || editContent.itemList == null || editContent.itemList.isEmpty()) {
            return false;
        }

        for (EditContentItem editContentItem : editContent.itemList) {
            String designWorksPath = PathUtil.getDesignConcretePath(rootPath, 0, editContent.worksId, editContentItem.designId);
            String jsonPath = designWorksPath + "data.json";
            String spliceJsonPath = designWorksPath + "splice.json";
            String pngThumbPath = designWorksPath + "thumb.png";
            String jpgThumbPath = designWorksPath + "thumb.jpg";
            if (!FileUtil.isFileExist(jsonPath) || (!FileUtil.isFileExist(pngThumbPath) && !FileUtil.isFileExist(jpgThumbPath))) {
                return false;
            }

            editContentItem.jsonPath = jsonPath;
            editContentItem.thumbURI = FileUtil.isFileExist(pngThumbPath) ? pngThumbPath : jpgThumbPath;
            editContentItem.imageResRoot = designWorksPath + "images";
            editContentItem.spliceJsonPath = FileUtil.isFileExist(spliceJsonPath) ? spliceJsonPath : "";

        }

        if (updateDB) {
            editContent.saveToDB();
        }

        return true;
    }

    /**
     * Uses "Works-" plus the current day when no activity is on top. Otherwise it uses the
     * localized string resource with the same date suffix.
     */
    final String getEditDefaultName() {
        String dateTime = DateTimeUtil.getFormatDay(DateTimeUtil.getCurrDate());
        String suggestName = "Works-" + dateTime;
        Context activity = BaseApplication.getDefaultApplication().getTopActivity();
        if (activity != null) {
            suggestName = activity.getString(com.elrebex.base.R.string.shejigao) + "-" + dateTime;
        }

        return suggestName;
    }

    /**
     * Equal roots count as success with nothing copied, and so does a missing source folder. Any
     * existing destination folder is deleted first, so the copy is not merged with old files. When
     * the copy fails or throws, the partial destination is deleted and false is returned.
     */
    final boolean copyEditResourceImpl(long userId, long worksId, String srcRootPath, String destRootPath) {
        if (TextUtils.equals(srcRootPath, destRootPath)) {
            // 如果是同一根目录就直接返回
            return true;
        }
        boolean success = true;

        String srcEditWorksPath = PathUtil.getDesignWorksPath(srcRootPath, userId, worksId);
        if (FileUtil.isFileExist(srcEditWorksPath)) {
            String destEditWorksPath = PathUtil.getDesignWorksPath(destRootPath, userId, worksId);
            FileUtil.deleteDirOrFile(destEditWorksPath);
            try {
                success = FileUtil.copyDirectory(srcEditWorksPath, destEditWorksPath);
                if (!success) {
                    // 不成功需要删除该目录
                    FileUtil.deleteDirOrFile(destEditWorksPath);
                    success = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // 不成功需要删除该目录
                FileUtil.deleteDirOrFile(destEditWorksPath);
                success = false;
            }
        }

        return success;
    }

    /**
     * Copies, then deletes the source. The result of the delete is ignored, so true means the copy
     * succeeded, even if the source folder is still there.
     */
    private boolean moveEditResourceImpl(long userId, long worksId, String srcRootPath, String destRootPath) {
        if (TextUtils.equals(srcRootPath, destRootPath)) {
            // 如果是同一根目录就直接返回
            return true;
        }

        if (!copyEditResourceImpl(userId, worksId, srcRootPath, destRootPath)) {
            return false;
        }

        deleteEditResourceImpl(userId, worksId, srcRootPath);
        return true;
    }

    /**
     * Removes the whole works folder under the given root for this user and works id.
     */
    private boolean deleteEditResourceImpl(long userId, long worksId, String rootPath) {
        String editWorksPath = PathUtil.getDesignWorksPath(rootPath, userId, worksId);
        return FileUtil.deleteDirOrFile(editWorksPath);
    }

    /**
     * A content passes only when every item has an existing data.json and a thumbnail that is
     * either a local file or a URL starting with http, which also covers https. An empty item list
     * passes. thumbURI must not be null, because startsWith is called on it.
     */
    private boolean checkEditJsonAndThumb(EditContent editContent) {
        // 只有json及缩略图都存在的才认为EditContent合格
        for (EditContentItem editContentItem : editContent.itemList) {
            if (!FileUtil.isFileExist(editContentItem.jsonPath) || !(editContentItem.thumbURI.startsWith("http") || editContentItem.thumbURI.startsWith("https") || FileUtil.isFileExist(editContentItem.thumbURI))) {
                return false;
            }
        }

        return true;
    }

    /**
     * A template counts as splice only when its isSplice flag is non-zero, it has exactly one
     * item, and that item has a non-empty splice JSON URL. Multi-design templates never qualify.
     */
    private boolean isSpliceDesignTemplate(DesignTemplateContent content) {
        if (content.isSplice != 0
                && content.itemList != null && content.itemList.size() == 1) {
            return !TextUtils.isEmpty(content.itemList.get(0).spliceJsonUrl);
        }

        return false;
    }

    /**
     * Only drops the reference. The content's state and its files on disk are not changed.
     */
    public void clearActiveEditContent() {
        mActiveEditContent = null;
    }

    public void setActiveEditStage(CanvasEditStage editStage) {
        mActiveEditStage = editStage;
    }

    public EditContent getActiveEditContent() {
        return mActiveEditContent;
    }

    public CanvasEditStage getActiveEditStage() {
        return mActiveEditStage;
    }

    public int getLaunchType() {
        return mLaunchType;
    }

    public DesignContent getDesignContentForIDPhoto() {
        return mContentForIDPhoto;
    }

    public void setDesignContentForIDPhoto(DesignContent mDesignContentForIDPhoto) {
        this.mContentForIDPhoto = mDesignContentForIDPhoto;
    }

    public DesignContent getDesignContentForSaveAlbum() {
        return mContentForSaveAlbum;
    }

    public void setDesignContentForSaveAlbum(DesignContent mDesignContentForSaveAlbum) {
        this.mContentForSaveAlbum = mDesignContentForSaveAlbum;
    }

    /**
     * The bitmap and its alpha flag are stored as a pair and replace any earlier pair.
     */
    public void setPhotoBitmapAtBegin(Bitmap photoBitmapAtBegin, boolean hasAlpha) {
        this.mPhotoBitmapAtBegin = photoBitmapAtBegin;
        this.mPhotoBitmapAtBeginHasAlpha = hasAlpha;
    }

    public Bitmap getPhotoBitmapAtBegin() {
        return mPhotoBitmapAtBegin;
    }

    public boolean getPhotoBitmapAtBeginHasAlpha() {
        return mPhotoBitmapAtBeginHasAlpha;
    }

    /**
     * Loads every EditContent with its associations and deletes each one that fails
     * checkEditJsonAndThumb. Its folders under both the edit and works roots are removed using the
     * entry's own userId, then its database row. The completion runs on the main thread whether
     * the sweep succeeds or throws.
     */
    public void refreshEditContentListInDB(final Callback.OnComplete0 complete) {
        Observable.just(null).subscribeOn(Schedulers.io()).map(new Func1<Object, Void>() {
            @Override
            public Void call(Object o) {
                List<EditContent> editContentList = LitePal.findAll(EditContent.class, true);
                for (EditContent editContent : editContentList) {
                    if (!checkEditJsonAndThumb(editContent)) {
                        deleteEditResourceImpl(editContent.userId, editContent.worksId, Const.DESIGN_DATA_EDIT_PATH);
                        deleteEditResourceImpl(editContent.userId, editContent.worksId, Const.DESIGN_DATA_WORKS_PATH);
                        editContent.deleteFromDB();
                    }
                }

                return null;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                if (complete != null) {
                    complete.onComplete();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (complete != null) {
                    complete.onComplete();
                }
            }
        });
    }

    /**
     * Pixel to millimetre conversion always uses 300 dpi, whatever the size.
     */
    public int[] convertEditSizePxToMM(int widthPx, int heightPx) {
        int editSizeDPI = 300;
        int widthMM = ConvertUtil.convertPxToMM(widthPx, editSizeDPI);
        int heightMM = ConvertUtil.convertPxToMM(heightPx, editSizeDPI);
        return new int[]{widthMM, heightMM};
    }

    /**
     * The DPI comes from getEditSizeDPI using the millimetre values, so bigger physical sizes get
     * fewer pixels per millimetre. For example, 210 by 297 mm has a longer side of 297, below 400,
     * so it uses 300 dpi; 500 mm would use 150.
     */
    public int[] convertEditSizeMMToPx(int widthMM, int heightMM) {
        int editSizeDPI = getEditSizeDPI(widthMM, heightMM);
        int widthPx = ConvertUtil.convertMMToPx(widthMM, editSizeDPI);
        int heightPx = ConvertUtil.convertMMToPx(heightMM, editSizeDPI);
        return new int[]{widthPx, heightPx};
    }

    /**
     * Picks the DPI from the longer side: under 400 gives 300, 400 up to 999 gives 150, and 1000
     * or more gives 72. For example, sides 800 and 1200 give 1200, so the result is 72.
     */
    public int getEditSizeDPI(int widthPx, int heightPx) {
        int dpi = 300;
        int sizeTemp = Math.max(widthPx, heightPx);
        if (sizeTemp < 400 ) {
            dpi = 300;
        } else if (sizeTemp >= 400 && sizeTemp < 1000) {
            dpi = 150;
        } else {
            dpi = 72;
        }

        return dpi;
    }

    /**
     * 直接开启编辑页面
     * @param editContent 编辑内容
     * @param syncToWorksOrTemplate 是否同步到作品或者草稿
     */
    public void startEditAcitvityDirect(FragmentActivity activity, int launchType, EditContent editContent, boolean syncToWorksOrTemplate) {
        // Null activity or content returns with no state change.
        if (activity == null || editContent == null) {
            return;
        }

        // The content becomes active and is marked editing before the permission check. If
        // permission is missing, the state is already in place, and continueToEdit can later
        // launch with the same stored launch type.
        mActiveEditContent = editContent;
        editContent.updateState(EditContent.STATE_EDITING, syncToWorksOrTemplate);
        mLaunchType = launchType;
        String editWorksRoot = Const.DESIGN_DATA_EDIT_PATH;

        // When media read permission is lacking, only the request is made with the edit permission
        // code, and the editor is not opened from here.
        if (PermissionUtil.lackMediaReadPermission()) {
            PermissionUtil.requestMediaReadPermission(activity, Const.PERMISSION_ASK_CODE_FOR_EDIT);
            return;
        }

        // The editor is always given the edit root, not the works root, as the folder holding the
        // design files.
        EditActivity.launchActivity(activity, launchType, editWorksRoot);
    }

    /**
     * Relaunches the editor only when an active content exists and is still in the editing state,
     * for example after the permission request in startEditAcitvityDirect.
     */
    public void continueToEdit(FragmentActivity activity) {
        if (activity == null) {
            return;
        }

        if (mActiveEditContent == null || mActiveEditContent.state != EditContent.STATE_EDITING) {
            return;
        }
        String editWorksRoot = Const.DESIGN_DATA_EDIT_PATH;
        EditActivity.launchActivity(activity, mLaunchType, editWorksRoot);
    }

    /**
     * 创建空模板编辑内容并开启编辑页面方式
     */
    public void startEditActivity(final FragmentActivity activity, final int launchType, int type, int widthPixel, int heightPixel, int widthMM, int heightMM, int bleedMM, final Callback.OnComplete1<Boolean> complete) {
        // Null activity returns without invoking the callback.
        if (activity == null) {
            return;
        }

        // Type 1 needs positive pixel sizes and type 2 needs positive millimetre sizes. Any other
        // type is not checked here. A failed check returns without invoking the callback.
        if ((1 == type && (widthPixel <= 0 || heightPixel <= 0)) || (2 == type && (widthMM <= 0 || heightMM <= 0))) {
            return;
        }

        // Works id 0 and no image, so the blank-canvas branch of saveEditJsonDatas is used, with
        // the size type and millimetre values passed through.
        generateEditContent(0, DEPEND_TYPE_WIDTH_AND_HEIGHT, type, widthPixel, heightPixel, widthMM, heightMM, bleedMM, null, null, false, new Callback.OnComplete2<Boolean, EditContent>() {
            @Override
            public void onComplete(Boolean result, EditContent editContent) {
                if (result) {
                    // On success the editor opens with syncing enabled, and the callback gets the
                    // same result either way.
                    startEditAcitvityDirect(activity, launchType, editContent, true);
                }
                if (complete != null) {
                    complete.onComplete(result);
                }
            }
        });
    }

    /**
     * Template or works content goes through the DesignContent path of generateEditContent. The
     * callback reports true only after the editor launch has been started.
     */
    public void startEditActivity(final FragmentActivity activity, final int launchType, DesignContent item, final Callback.OnComplete1<Boolean> complete) {
        if (activity == null || item == null) {
            return;
        }

        generateEditContent(0, item, new Callback.OnComplete2<Boolean, EditContent>() {
            @Override
            public void onComplete(Boolean result, EditContent editContent) {
                if (result) {
                    startEditAcitvityDirect(activity, launchType, editContent, true);
                    if (complete != null) {
                        complete.onComplete(true);
                    }
                } else {
                    if (complete != null) {
                        complete.onComplete(false);
                    }
                }
            }
        });
    }

    public void startEditActivityForAIBackground(final FragmentActivity activity, int imageWidth,
                                                 int imageHeight, Bitmap backgroundBitmap,
                                                 Bitmap subjectBitmap, Rect subjectRect, float subjectRotate,
                                                 long aiStyle, String prompt, String negativePrompt,
                                                 final Callback.OnComplete1<Boolean> complete) {
        // Every input is required, and the subject rectangle must have a positive area. Any
        // failure returns without invoking the callback.
        if (activity == null || imageWidth <= 0 || imageHeight <= 0
                || backgroundBitmap == null || subjectBitmap == null
                || subjectRect == null || subjectRect.isEmpty()) {
            return;
        }

        // Millimetre sizes are derived at the fixed 300 dpi, and the background bitmap becomes the
        // canvas texture through the bitmap depend type.
        final int[] realSizeMM = convertEditSizePxToMM(imageWidth, imageHeight);
        generateEditContent(0, DEPEND_TYPE_IMAGE_BITMAP, 1, imageWidth, imageHeight, realSizeMM[0], realSizeMM[1], 0, null, backgroundBitmap, false, new Callback.OnComplete2<Boolean, EditContent>() {
            @Override
            public void onComplete(Boolean result, EditContent editContent) {
                if (result) {
                    // The subject layer can only be added when the first design's data.json was
                    // written. Otherwise the callback reports false.
                    if (editContent.itemList != null && !editContent.itemList.isEmpty()
                            && FileUtil.isFileExist(editContent.itemList.get(0).jsonPath)) {
                        Observable.just(null).subscribeOn(Schedulers.io()).map(new Func1<Object, Boolean>() {
                            @Override
                            public Boolean call(Object o) {
                                String editWorksRoot = Const.DESIGN_DATA_EDIT_PATH;
                                String worksConcretePath = PathUtil.getDesignConcretePath(editWorksRoot, 0, editContent.worksId, editContent.itemList.get(0).designId);
                                PathUtil.createPath(worksConcretePath + "images");
                                // Reads back the JSON that generateEditContent just produced. The
                                // generated model may have no contents list, so one is created
                                // before the subject is appended.
                                CanvasModel modelData = CanvasModel.parseFromJsonFile(editContent.itemList.get(0).jsonPath);
                                if (modelData.data.contents == null) {
                                    modelData.data.contents = new ArrayList<>();
                                }

                                // 保存主体图像为图片素材
                                String imageURI = "images/" + UUID.randomUUID().toString() + ".png";
                                String imagePath = worksConcretePath + imageURI;
                                boolean result = ImageUtil.saveBitmapToPath(subjectBitmap, imagePath, true);
                                if (result) {
                                    CanvasPhotoContent canvasPhotoContent = new CanvasPhotoContent();
                                    canvasPhotoContent.imageURI = imageURI;
                                    canvasPhotoContent.transform = new CanvasTransform();
                                    // The layer transform copies the rectangle directly. For
                                    // example, a Rect(100, 50, 400, 450) gives left 100, top 50,
                                    // width 300 and height 400, with the rotation taken from
                                    // subjectRotate.
                                    canvasPhotoContent.transform.top = subjectRect.top;
                                    canvasPhotoContent.transform.left = subjectRect.left;
                                    canvasPhotoContent.transform.width = subjectRect.width();
                                    canvasPhotoContent.transform.height = subjectRect.height();
                                    canvasPhotoContent.transform.rotate = subjectRotate;
                                    // 添加自定义信息
                                    String dataTemp = EditUtils.addFlagToCustomData("", "is_ai_background_subject", "1");
                                    // 加入AI背景生图相关信息
                                    JsonObject aiBackgroundGenerateInfo = new JsonObject();
                                    aiBackgroundGenerateInfo.addProperty("style", aiStyle);
                                    aiBackgroundGenerateInfo.addProperty("prompt", prompt);
                                    aiBackgroundGenerateInfo.addProperty("negative_prompt", negativePrompt);
                                    dataTemp = EditUtils.addFlagToCustomData(dataTemp, "ai_background_generate_infos", aiBackgroundGenerateInfo.toString());
                                    canvasPhotoContent.customData = dataTemp;

                                    modelData.data.contents.add(canvasPhotoContent);
                                }

                                // The JSON is saved even when the subject image failed, but the
                                // result is true only when both the image save and the JSON save
                                // succeeded.
                                boolean saved = modelData.saveToJsonFile(editContent.itemList.get(0).jsonPath);

                                return result && saved;
                            }
                        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean aBoolean) {
                                // On success the editor opens with the fixed launch type 7, not a
                                // value from the caller.
                                if (aBoolean) {
                                    // 如果更新Json成功，直接打开编辑页面
                                    startEditAcitvityDirect(activity, 7, editContent, true);
                                }

                                if (complete != null) {
                                    complete.onComplete(aBoolean);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (complete != null) {
                                    complete.onComplete(false);
                                }
                            }
                        });
                    } else {
                        if (complete != null) {
                            complete.onComplete(false);
                        }
                    }
                } else {
                    if (complete != null) {
                        complete.onComplete(false);
                    }
                }
            }
        });
    }

    /**
     * 从图片生成编辑内容并开启编辑页面方式
     */
    public void startEditActivity(final FragmentActivity activity, final int launchType, final String imagePath, final Callback.OnComplete1<Boolean> complete) {
        // Requires an existing image file. Otherwise it returns without invoking the callback.
        if (activity == null || TextUtils.isEmpty(imagePath) || !FileUtil.isFileExist(imagePath)) {
            return;
        }

        // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight, without allocating
        // pixels, so large photos can be measured cheaply.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opt);
        int pixelWidth = opt.outWidth;
        int pixelHeight = opt.outHeight;
        int orientation = ImageUtil.getImageExifOrientation(imagePath);
        // EXIF orientations of 90 and 270 mean the image is shown rotated, so width and height are
        // swapped. For example, a 4000 by 3000 file with orientation 90 gives a 3000 by 4000
        // canvas.
        if (90 == orientation || 270 == orientation) {
            pixelWidth = opt.outHeight;
            pixelHeight = opt.outWidth;
        }

        final int[] realSizeMM = convertEditSizePxToMM(pixelWidth, pixelHeight);
        // The file path, not a decoded bitmap, is passed on, so saveEditJsonDatas copies the
        // original file into the design folder.
        generateEditContent(0, DEPEND_TYPE_IMAGE_PATH, 1, pixelWidth, pixelHeight, realSizeMM[0], realSizeMM[1], 0, imagePath, null, false, new Callback.OnComplete2<Boolean, EditContent
                >() {
            @Override
            public void onComplete(Boolean result, EditContent editContent) {
                if (result) {
                    startEditAcitvityDirect(activity, launchType, editContent, true);
                }
                if (complete != null) {
                    complete.onComplete(result);
                }
            }
        });
    }

    /**
     * syncToWorksOrTemplate is passed as the save flag for generation, while the editor launch
     * itself always uses true.
     */
    public void startEditActivity(final FragmentActivity activity, final int launchType, Bitmap bitmap, boolean syncToWorksOrTemplate, final Callback.OnComplete1<Boolean> complete) {
        if (activity == null || bitmap == null) {
            return;
        }

        final int[] realSizeMM = convertEditSizePxToMM(bitmap.getWidth(), bitmap.getHeight());
        generateEditContent(0, DEPEND_TYPE_IMAGE_BITMAP, 1, bitmap.getWidth(), bitmap.getHeight(), realSizeMM[0], realSizeMM[1], 0, null, bitmap, syncToWorksOrTemplate, new Callback.OnComplete2<Boolean, EditContent>() {
            @Override
            public void onComplete(Boolean result, EditContent editContent) {
                if (result) {
                    startEditAcitvityDirect(activity, launchType, editContent, true);
                }
                if (complete != null) {
                    complete.onComplete(result);
                }
            }
        });
    }

    /**
     * Needs a model with data. The model's own size and contents are used through the CanvasModel
     * path, which requests two IDs.
     */
    public void startEditActivity(final FragmentActivity activity, final int launchType, final CanvasModel modelData, boolean syncToWorksOrTemplate, final Callback.OnComplete1<Boolean> complete) {
        if (activity == null || modelData == null || modelData.data == null) {
            return;
        }

        generateEditContent(0, modelData, syncToWorksOrTemplate, new Callback.OnComplete2<Boolean, EditContent>() {
            @Override
            public void onComplete(Boolean result, EditContent editContent) {
                if (result) {
                    startEditAcitvityDirect(activity, launchType, editContent, true);
                    if (complete != null) {
                        complete.onComplete(true);
                    }
                } else {
                    if (complete != null) {
                        complete.onComplete(false);
                    }
                }
            }
        });
    }

    /**
     * All inputs are required, including the callback; otherwise it returns silently. One new ID
     * per template design is requested, and no works ID is added because the works already exists.
     * The target is the works folder under the edit root for user 0.
     */
    public void updateEditContent(EditContent editContent, DesignTemplateContent templateContent, boolean updateDB, final Callback.OnComplete1<Boolean> complete) {
        if (editContent == null || editContent.itemList == null || editContent.itemList.isEmpty()
                || templateContent == null || templateContent.itemList == null || templateContent.itemList.isEmpty()
                || complete == null) {
            return;
        }

        String destRoot = PathUtil.getDesignWorksPath(Const.DESIGN_DATA_EDIT_PATH, 0, editContent.worksId);
        Api.getInstance().generateDesignIdV2(templateContent.itemList.size()).subscribe(new TemplateUpdateIdListener(this, templateContent, destRoot, editContent, updateDB, complete));
    }

    /**
     * Only single-item splice templates are accepted, and anything else reports false. After the
     * template update, the photos are placed only if one design remains with both JSON files
     * present. transformList is used as layer transforms and no fill transforms are given. Once
     * the model rewrite finishes, the callback reports true.
     */
    public void updateEditContentForSplice(EditContent editContent, DesignTemplateContent templateContent, List<String> photoPathList, List<CanvasTransform> transformList, boolean updateDB, Callback.OnComplete1<Boolean> complete) {
        if (editContent == null || editContent.itemList == null || editContent.itemList.isEmpty()
                || templateContent == null || templateContent.itemList == null || templateContent.itemList.isEmpty()
                || photoPathList == null || photoPathList.isEmpty()
                || complete == null) {
            return;
        }

        if (isSpliceDesignTemplate(templateContent)) {
            updateEditContent(editContent, templateContent, updateDB, new Callback.OnComplete1<Boolean>() {
                @Override
                public void onComplete(Boolean result) {
                    if (result && editContent != null && editContent.itemList != null && editContent.itemList.size() == 1
                            && FileUtil.isFileExist(editContent.itemList.get(0).jsonPath)
                            && FileUtil.isFileExist(editContent.itemList.get(0).spliceJsonPath)) {
                        String editWorksRoot = Const.DESIGN_DATA_EDIT_PATH;
                        String editWorksPath = PathUtil.getDesignConcretePath(editWorksRoot, 0, editContent.worksId, editContent.itemList.get(0).designId);

                        updateModelWithSpliceInfoAndPhotoList(editContent.itemList.get(0).jsonPath,
                                templateContent.itemList.get(0).width,
                                templateContent.itemList.get(0).height,
                                editContent.itemList.get(0).spliceJsonPath,
                                photoPathList,
                                null,
                                transformList,
                                editWorksPath,
                                new Callback.OnComplete0() {
                                    @Override
                                    public void onComplete() {
                                        complete.onComplete(true);
                                    }
                        });
                    } else {
                        complete.onComplete(false);
                    }
                }
            });
        } else {
            complete.onComplete(false);
        }
    }


    /**
     * Builds the ID photo from a template and places the one photo into its splice slot.
     * photoTransform is used as the image fill transform, not the layer transform, and the editor
     * then opens with the fixed launch type 6.
     */
    public void startEditActivityForIDPhoto(final FragmentActivity activity, final DesignTemplateContent designTemplateContent, final String photoPath, final CanvasTransform photoTransform, final Callback.OnComplete1<Boolean> complete) {
        if (activity == null || designTemplateContent == null
                || TextUtils.isEmpty(photoPath) || !FileUtil.isFileExist(photoPath)) {
            return;
        }

        generateEditContent(0, designTemplateContent, new Callback.OnComplete2<Boolean, EditContent>() {
            @Override
            public void onComplete(Boolean result, EditContent editContent) {
                // Requires exactly one generated design with both data.json and splice.json on
                // disk. Otherwise the callback reports false.
                if (result && editContent != null && editContent.itemList != null && editContent.itemList.size() == 1
                        && FileUtil.isFileExist(editContent.itemList.get(0).jsonPath)
                        && FileUtil.isFileExist(editContent.itemList.get(0).spliceJsonPath)) {
                    List<String> photoPathList = new ArrayList<>();
                    photoPathList.add(photoPath);
                    List<CanvasTransform> transformList = new ArrayList<>();
                    transformList.add(photoTransform);

                    String editWorksRoot = Const.DESIGN_DATA_EDIT_PATH;
                    String editWorksPath = PathUtil.getDesignConcretePath(editWorksRoot, 0, editContent.worksId, editContent.itemList.get(0).designId);
                    updateModelWithSpliceInfoAndPhotoList(editContent.itemList.get(0).jsonPath,
                            designTemplateContent.itemList.get(0).width,
                            designTemplateContent.itemList.get(0).height,
                            editContent.itemList.get(0).spliceJsonPath,
                            photoPathList,
                            transformList,
                            null,
                            editWorksPath,
                            new Callback.OnComplete0() {
                                @Override
                                public void onComplete() {
                                    startEditAcitvityDirect(activity, 6, editContent, true);
                                    if (complete != null) {
                                        complete.onComplete(true);
                                    }
                                }
                            }
                    );
                } else {
                    if (complete != null) {
                        complete.onComplete(false);
                    }
                }
            }
        });
    }

    /**
     * Result codes passed to the callback: 0 with the server result on success; the server's ret
     * and message when it refuses; -1 when no zip file exists; -100 with the exception message, or
     * "net error.", on network errors; -200 for a null response or an exception while building the
     * zip; -300 from onCompleted.
     */
    public void uploadAndSaveEditContent(final EditContent editContent, final Callback.OnComplete3<Integer, String, DesignSaveResult> complete) {
        if (editContent == null || complete == null)  {
            return;
        }

        Observable<String> observable = getUploadZipObservable(editContent);
        observable.subscribe(new Action1<String>() {
            @Override
            public void call(String filePath) {
                String zipFilePath = filePath;
                // The zip builder returns its path even when a step failed, so whether the file
                // exists is what tells success from failure here.
                if (TextUtils.isEmpty(filePath) || !FileUtil.isFileExist(filePath)) {
                    complete.onComplete(-1, "generate upload zip failed.", null);
                    return;
                }

                Api.getInstance().saveDesignV2(editContent.worksId, zipFilePath, editContent.name).subscribe(new ApiListener<BaseResponse<DesignSaveResult>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();

                        // The completion handler reports -300 and removes the temporary zip. The
                        // error handler also removes it, so the zip does not outlast the request.
                        complete.onComplete(-300, "", null);
                        FileUtil.deleteDirOrFile(zipFilePath);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        FileUtil.deleteDirOrFile(zipFilePath);
                        complete.onComplete(-100, e == null || TextUtils.isEmpty(e.getMessage()) ? "net error." : e.getMessage(), null);
                    }

                    @Override
                    public void onResponse(BaseResponse<DesignSaveResult> response) {
                        if (response == null) {
                            // 返回为空认为失败
                            complete.onComplete(-200, "other throwable.", null);
                            return;
                        }

                        if (response.isSucceed()) {
                            complete.onComplete(0, "", response.getResult());
                        } else {
                            complete.onComplete(response.getRet(), response.getMsg(), null);
                        }
                    }
                });
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                complete.onComplete(-200, "other throwable.", null);
            }
        });
    }

    /**
     * On an io thread, builds a temporary folder holding, for each design, designId/images,
     * designId/data.json and an optional local thumbnail, plus a top-level data.json manifest. The
     * folder's contents are then zipped. The zip path is returned on the main thread whatever the
     * outcome.
     */
    private Observable<String> getUploadZipObservable(EditContent editContent) {
        Observable<String> observable = Observable.just(editContent).subscribeOn(Schedulers.io()).map(new Func1<EditContent, String>() {
            @Override
            public String call(EditContent editContent) {
                // 生成需要上传的ZIP
                boolean success = true;
                String zipFileName = UUID.randomUUID().toString();
                String tempFolderPath = PathUtil.getZipTempPath(zipFileName);
                String zipFilePath = Const.TEMP_ZIP_PATH + zipFileName + ".zip";

                DesignUploadDetail designUploadDetail = new DesignUploadDetail();
                designUploadDetail.version = "1.0.0";
                designUploadDetail.sizeType = editContent.sizeUnit;
                designUploadDetail.width = editContent.width;
                designUploadDetail.height = editContent.height;
                designUploadDetail.mmWidth = editContent.mmWidth;
                designUploadDetail.mmHeight = editContent.mmHeight;
                designUploadDetail.mmBleed = editContent.mmBleed;
                designUploadDetail.items = new ArrayList<>();

                // 逐个设计整理上传内容
                for (int i = 0; i < editContent.itemList.size(); i++) {
                    EditContentItem editContentItem = editContent.itemList.get(i);
                    DesignUploadDetail.UploadItem uploadItem = new DesignUploadDetail.UploadItem();
                    uploadItem.index = i;
                    uploadItem.name = String.valueOf(editContentItem.designId);
                    uploadItem.typeTemplateId = editContentItem.typeTemplateId;
                    uploadItem.designId = editContentItem.designId;
                    designUploadDetail.items.add(uploadItem);

                    // 首先拷贝素材文件夹
                    String srcImageFolderPath = PathUtil.getDesignConcretePath(Const.DESIGN_DATA_WORKS_PATH, 0, editContent.worksId, editContentItem.designId) + "images";
                    String destImageFolderPath = tempFolderPath + editContentItem.designId + File.separator + "images";
                    PathUtil.createPath(destImageFolderPath);
                    if (FileUtil.isFileExist(srcImageFolderPath)) {
                        try {
                            success = FileUtil.copyDirectory(srcImageFolderPath, destImageFolderPath);
                            if (!success) {
                                break;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            success = false;
                            break;
                        }
                    }

                    // 拷贝JSON文件
                    String destJsonPath = tempFolderPath + editContentItem.designId + File.separator + "data.json";
                    success = FileUtil.copyFile(editContentItem.jsonPath, destJsonPath);
                    if (!success) {
                        break;
                    }

                    // 拷贝缩略图
                    if (!TextUtils.isEmpty(editContentItem.thumbURI) && !(editContentItem.thumbURI.startsWith("http") || editContentItem.thumbURI.startsWith("https"))) {
                        String destThumbPath = tempFolderPath + editContentItem.designId + File.separator;
                        String thumbFormat = StringUtil.getExtensionName(editContentItem.thumbURI);
                        destThumbPath += TextUtils.equals(thumbFormat, "png") ? "thumb.png" : "thumb.jpg";
                        FileUtil.copyFile(editContentItem.thumbURI, destThumbPath);
                    }
                }

                // 写入配置JSON文件
                if (success) {
                    String jsonPath = tempFolderPath + "data.json";
                    Gson gson = new GsonBuilder().create();
                    String jsonContent = gson.toJson(designUploadDetail);
                    success = FileUtil.writeStringToFile(jsonContent, jsonPath);
                }

                // 生成ZIP包
                if (success) {
                    try {
                        ZipUtil.zipDirectoryContent(tempFolderPath, zipFilePath, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        success = false;
                        FileUtil.deleteDirOrFile(zipFilePath);
                    }
                }


                // 删除临时工程目录
                FileUtil.deleteDirOrFile(tempFolderPath);

                return zipFilePath;
            }
        }).observeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    /**
     * Deletes the edit-root folder for user 0 and this works id on an io thread. The database row
     * is removed whenever deleteFromDB is set, whatever the file result, and the callback gets the
     * file result.
     */
    public void deleteEditResource(EditContent editContent, boolean deleteFromDB, Callback.OnComplete1<Boolean> complete) {
        if (editContent == null || complete == null) {
            return;
        }

        Observable.just(editContent).subscribeOn(Schedulers.io()).map(new Func1<EditContent, Boolean>() {
            @Override
            public Boolean call(EditContent deleteEditContent) {
                boolean result = deleteEditResourceImpl(0, deleteEditContent.worksId, Const.DESIGN_DATA_EDIT_PATH);
                if (deleteFromDB) {
                    deleteEditContent.deleteFromDB();
                }

                return result;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                complete.onComplete(aBoolean);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                complete.onComplete(false);
            }
        });
    }

    /**
     * Deletes the works-root folder and every database row matching this user and works id. The
     * completion runs whether or not an exception occurred.
     */
    public void deleteWorksContentFromDB(final long userId, final long worksId, final Callback.OnComplete0 complete) {
        if (complete == null) {
            return;
        }

        Observable.just(null).subscribeOn(Schedulers.io()).map(new Func1<Object, Void>() {
            @Override
            public Void call(Object object) {
                deleteEditResourceImpl(userId, worksId, Const.DESIGN_DATA_WORKS_PATH);
                LitePal.deleteAll(EditContent.class, "userId=? and worksId=?", String.valueOf(userId), String.valueOf(worksId));
                return null;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object object) {
                complete.onComplete();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                complete.onComplete();
            }
        });
    }

    /**
     * Keeps only files in the design's edit images folder whose names match the file name of some
     * entry in prevUseImageList. Directory parts are ignored, so "a/x.png" keeps "x.png". A null
     * or empty list deletes every file.
     */
    public void filterEditImageResource(EditContent editContent, int designIndex, List<String> prevUseImageList) {
        if (editContent == null || editContent.itemList == null || designIndex >= editContent.itemList.size()) {
            return;
        }

        EditContentItem editContentItem = editContent.itemList.get(designIndex);
        if (editContentItem == null) {
            return;
        }

        String imageFolderPath = PathUtil.getDesignConcretePath(Const.DESIGN_DATA_EDIT_PATH, 0, editContent.worksId, editContentItem.designId) + "images";
        if (!FileUtil.isFileExist(imageFolderPath)) {
            return;
        }

        File imageFolder = new File(imageFolderPath);
        // Files are compared by name only. Each listed file is removed unless a matching name was
        // found.
        for (File file : imageFolder.listFiles()) {
            boolean found = false;
            if (prevUseImageList != null && !prevUseImageList.isEmpty()) {
                for (String filePath : prevUseImageList) {
                    if (file.getName().equals(new File(filePath).getName())) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                file.delete();
            }
        }
    }

    /**
     * Only single-item splice templates are handled; anything else reports false. Both JSON files
     * are downloaded into editFolderPath, which is joined to file names directly and so must end
     * with a separator. The photos are then filled in without any transforms.
     */
    public void generateEditResourceByPhotoList(final DesignTemplateContent templateContent, final List<String> photoPathList, final String editFolderPath, final Callback.OnComplete1<Boolean> complete) {
        if (templateContent == null || templateContent.itemList == null || templateContent.itemList.isEmpty()
                || photoPathList == null || photoPathList.isEmpty()
                || complete == null) {
            return;
        }

        if (isSpliceDesignTemplate(templateContent)) {
            List<String> urlList;
            final DesignTemplateItem item = (DesignTemplateItem) templateContent.getItemList().get(0);
            final String editJsonPath = editFolderPath + "data.json";
            final String spliceJsonPath = editFolderPath + "splice.json";
            FileUtil.deleteDirOrFile(editJsonPath);
            FileUtil.deleteDirOrFile(spliceJsonPath);
            // URL order matches the output path order, so the edit JSON lands in data.json and the
            // splice JSON in splice.json.
            urlList = Arrays.asList(item.jsonUrl, item.spliceJsonUrl);
            List<String> outputFilePathList = Arrays.asList(editJsonPath, spliceJsonPath);
            DownloadUtils.downloadMultiFiles(urlList, outputFilePathList, new DownloadUtils.OnDownloadCallback() {
                @Override
                public void onDownloadFinish(boolean result) {
                    if (result) {
                        updateModelWithSpliceInfoAndPhotoList(editJsonPath, item.width, item.height, spliceJsonPath, photoPathList, null, null, editFolderPath, new Callback.OnComplete0() {
                            @Override
                            public void onComplete() {
                                complete.onComplete(true);
                            }
                        });
                    } else {
                        complete.onComplete(false);
                    }
                }

                @Override
                public void onDownloadProgress(float progress) {

                }
            });
        } else {
            complete.onComplete(false);
        }
    }

    /**
     * Reads the splice slots as a list of DesignDetectItem and gives slot i the photo at index i,
     * together with a clone of fill transform i when one exists. An empty, unreadable or
     * unparseable splice file completes without changing anything.
     */
    private void updateModelWithSpliceInfoAndPhotoList(String editJsonPath, int editWidth, int editHeight, String spliceJsonPath, List<String> photoPathList, List<CanvasTransform> fillTransformList, List<CanvasTransform> layerTransformList, String editFolderPath, final Callback.OnComplete0 complete) {
        List<DesignDetectItem> spliceItemList;
        String spliceItemListJson = FileUtil.readStringFromFile(new File(spliceJsonPath));
        if (!TextUtils.isEmpty(spliceItemListJson)) {
            Gson gson = new Gson();
            try {
                spliceItemList = gson.fromJson(spliceItemListJson, new TypeToken<ArrayList<DesignDetectItem>>() {
                }.getType());
            } catch (JsonParseException e) {
                spliceItemList = null;
            }
            if (spliceItemList == null) {
                complete.onComplete();
                return;
            }

            for (int i = 0; i < spliceItemList.size(); i++) {
                // Surplus photos are ignored and surplus slots keep their existing value. For
                // example, 3 slots and 2 photos fill slots 0 and 1, and slot 2 is unchanged.
                if (i < photoPathList.size() && !TextUtils.isEmpty(photoPathList.get(i))) {
                    String photoPath = photoPathList.get(i);
                    // A photo path is accepted if it looks like a URL or is an existing local
                    // file. Otherwise that slot is left as it was.
                    if (photoPath.startsWith("http") || photoPath.startsWith("https") || FileUtil.isFileExist(photoPath)) {
                        spliceItemList.get(i).value = photoPath;

                        if (fillTransformList != null && i < fillTransformList.size() && fillTransformList.get(i) != null) {
                            spliceItemList.get(i).imageTransform = fillTransformList.get(i).clone();
                        }
                    }
                }
            }

            updateModelWithSpliceItemList(editJsonPath, editWidth, editHeight, spliceItemList, layerTransformList, editFolderPath, complete);

        } else {
            complete.onComplete();
        }
    }

    /**
     * On an io thread, the saved canvas size is replaced with the template size and every photo
     * content is updated from the splice list. Top-level photos receive the layer transforms;
     * photos inside groups do not. The completion runs on the main thread on success and on error
     * alike.
     */
    private void updateModelWithSpliceItemList(final String editJsonPath, final int editWidth, final int editHeight, final List<DesignDetectItem> spliceItemList, final List<CanvasTransform> transformList, final String editFolderPath, final Callback.OnComplete0 complete) {
        // The images folder must exist before photos are copied into it by
        // updatePhotoContentWithSpliceItemList.
        PathUtil.createPath(editFolderPath + "images");

        Observable.just(null).subscribeOn(Schedulers.io()).map(new Func1<Object, Boolean>() {
            @Override
            public Boolean call(Object o) {
                CanvasModel modelData = CanvasModel.parseFromJsonFile(editJsonPath);
                CanvasModel.CanvasData data = modelData.data;
                data.width = editWidth;
                data.height = editHeight;

                List<CanvasContent> canvasContentList = data.contents;
                // Only one level of grouping is walked. Photos nested in a group inside another
                // group are not updated.
                for (CanvasContent canvasContent : canvasContentList) {
                    if (TextUtils.equals("photo", canvasContent.type)) {
                        CanvasPhotoContent photoContent = (CanvasPhotoContent) canvasContent;
                        updatePhotoContentWithSpliceItemList(photoContent, spliceItemList, transformList, editFolderPath);
                    } else if (TextUtils.equals("group", canvasContent.type)) {
                        CanvasGroupContent groupContent = (CanvasGroupContent) canvasContent;
                        for (CanvasContent canvasContentTemp : groupContent.members) {
                            if (TextUtils.equals("photo", canvasContentTemp.type)) {
                                CanvasPhotoContent photoContent = (CanvasPhotoContent) canvasContentTemp;
                                updatePhotoContentWithSpliceItemList(photoContent, spliceItemList, null, editFolderPath);
                            }
                        }
                    }
                }

                modelData.saveToJsonFile(editJsonPath);
                return true;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                if (complete != null) {
                    complete.onComplete();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (complete != null) {
                    complete.onComplete();
                }
            }
        });
    }

    /**
     * Matches a photo to the first splice slot with the same name and a non-empty value, then
     * stops. A URL is used directly; a local file is copied into images/ under a UUID name and
     * referenced relatively. The layer transform is taken from the same index as the matched slot,
     * so a photo matching slot 1 gets transformList[1].
     */
    private void updatePhotoContentWithSpliceItemList(CanvasPhotoContent photoContent, List<DesignDetectItem> spliceItemList, List<CanvasTransform> transformList, String editFolderPath) {
        for (int i = 0; i < spliceItemList.size(); i++) {
            DesignDetectItem spliceItem = spliceItemList.get(i);
            CanvasTransform transformTemp = null;
            if (transformList != null && i < transformList.size()) {
                transformTemp = transformList.get(i);
            }
            if (TextUtils.equals(photoContent.name, spliceItem.name) && !TextUtils.isEmpty(spliceItem.value)) {
                if (spliceItem.value.startsWith("http") || spliceItem.value.startsWith("https")) {
                    photoContent.imageURI = spliceItem.value;
                } else {
                    if (FileUtil.isFileExist(spliceItem.value)) {
                        String imageFormat = StringUtil.getExtensionName(spliceItem.value);
                        String imageName = TextUtils.equals(imageFormat, "png") ? ".png" : ".jpg";
                        String imageRelativePath = "images/" + UUID.randomUUID().toString() + imageName;
                        String imagePath = editFolderPath + imageRelativePath;
                        if (FileUtil.copyFile(spliceItem.value, imagePath)) {
                            photoContent.imageURI = imageRelativePath;
                        }
                    }
                }

                // Both transforms are cloned, so later edits to the model do not change the splice
                // list or the caller's transforms.
                if (spliceItem.imageTransform != null) {
                    photoContent.imageTransform = spliceItem.imageTransform.clone();
                }
                if (transformTemp != null) {
                    photoContent.transform = transformTemp.clone();
                }
                break;
            }
        }
    }

    /**
     * Returns the user's completed contents, newest first, keeping only those whose JSON and
     * thumbnail still check out, each converted to works form. On error the callback gets null.
     */
    public void getWorksContentListFromDB(long userId, final Callback.OnComplete1<List<DesignWorksContent>> complete) {
        if (complete == null) {
            return;
        }

        Observable.just(userId).subscribeOn(Schedulers.io()).map(new Func1<Long, List<DesignWorksContent>>() {
            @Override
            public List<DesignWorksContent> call(Long userId) {
                List<EditContent> editContentTempList = LitePal.order("time desc").where("userId=? and state=?", String.valueOf(userId), String.valueOf(EditContent.STATE_COMPLETED)).find(EditContent.class, true);
                List<DesignWorksContent> designWorksContentList = new ArrayList<>();
                for (EditContent editContent : editContentTempList) {
                    if (checkEditJsonAndThumb(editContent)) {
                        designWorksContentList.add(editContent.toWorksContent());
                    }
                }

                return designWorksContentList;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<DesignWorksContent>>() {
            @Override
            public void call(List<DesignWorksContent> result) {
                complete.onComplete(result);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                complete.onComplete(null);
            }
        });
    }

    /**
     * Among completed rows for this user and works id, newest first, the first one that passes the
     * file check is returned. The callback gets null when none qualify or on error.
     */
    public void getWorksContentFromDB(final long userId, final long worksId, final Callback.OnComplete1<DesignWorksContent> complete) {
        if (complete == null) {
            return;
        }

        Observable.just(userId).subscribeOn(Schedulers.io()).map(new Func1<Long, DesignWorksContent>() {
            @Override
            public DesignWorksContent call(Long l) {
                DesignWorksContent designWorksContent = null;
                List<EditContent> editContentList = LitePal.order("time desc").where("userId=? and worksId=? and state=?", String.valueOf(userId), String.valueOf(worksId), String.valueOf(EditContent.STATE_COMPLETED)).find(EditContent.class, true);
                for (EditContent editContent : editContentList) {
                    // 只存在验证有效的EditContent
                    if (checkEditJsonAndThumb(editContent)) {
                        designWorksContent = editContent.toWorksContent();
                        break;
                    }
                }

                return designWorksContent;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<DesignWorksContent>() {
            @Override
            public void call(DesignWorksContent content) {
                complete.onComplete(content);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                complete.onComplete(null);
            }
        });
    }

    /**
     * Filters the user's contents in the given state. The active content is always kept, even when
     * its files are incomplete, because it is the one being edited.
     */
    public void getEditContentListFromDB(long userId, final int editState, final Callback.OnComplete1<List<EditContent>> complete) {
        if (complete == null) {
            return;
        }

        Observable.just(userId).subscribeOn(Schedulers.io()).map(new Func1<Long, List<EditContent>>() {
            @Override
            public List<EditContent> call(Long userId) {
                List<EditContent> editContentList = LitePal.order("time desc").where("userId=? and state=?", String.valueOf(userId), String.valueOf(editState)).find(EditContent.class, true);
                for (int i = 0; i < editContentList.size(); i++) {
                    EditContent editContent = editContentList.get(i);
                    if ((mActiveEditContent != null && mActiveEditContent.worksId == editContent.worksId)
                        || checkEditJsonAndThumb(editContent)) {
                        continue;
                    }

                    // Decrementing i after a removal makes the next pass look at the element that
                    // slid into this index, so no entry is skipped.
                    editContentList.remove(i);
                    i--;
                }

                return editContentList;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<EditContent>>() {
            @Override
            public void call(List<EditContent> result) {
                complete.onComplete(result);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                complete.onComplete(null);
            }
        });
    }

    /**
     * Requests one ID for the new works plus one per design. For example, works with 2 designs
     * request 3, and WorksCopyIdListener receives them with the user id and the source content.
     */
    public void copyWorksContentToDB(final long userId, final DesignWorksContent worksContent, final Callback.OnComplete1<DesignWorksContent> complete) {
        if (worksContent == null || complete == null) {
            return;
        }

        final int idSize = worksContent.getItemList().size() + 1;
        Api.getInstance().generateDesignIdV2(idSize).subscribe(new WorksCopyIdListener(this, userId, worksContent, complete));
    }

    /**
     * Moves the edit folder to the works root for user 0. On success each item's JSON, splice,
     * images and local thumbnail paths are rewritten to the works folder, keeping the thumbnail's
     * file name; remote thumbnails stay unchanged. spliceJsonPath is set even if that file was
     * never created. The database is written only on success with updateDB set.
     */
    public void moveEditResourceToWorksPath(EditContent editContent, boolean updateDB, Callback.OnComplete1<Boolean> complete) {
        if (editContent == null || complete == null) {
            return;
        }

        Observable.just(editContent).subscribeOn(Schedulers.io()).map(new Func1<EditContent, Boolean>() {
            @Override
            public Boolean call(EditContent depositEditContent) {
                boolean result = moveEditResourceImpl(0, depositEditContent.worksId, Const.DESIGN_DATA_EDIT_PATH, Const.DESIGN_DATA_WORKS_PATH);
                if (result && depositEditContent.itemList != null) {
                    for (EditContentItem editContentItem : depositEditContent.itemList) {
                        editContentItem.jsonPath = PathUtil.getDesignConcretePath(Const.DESIGN_DATA_WORKS_PATH, 0, depositEditContent.worksId, editContentItem.designId) + "data.json";
                        editContentItem.spliceJsonPath = PathUtil.getDesignConcretePath(Const.DESIGN_DATA_WORKS_PATH, 0, depositEditContent.worksId, editContentItem.designId) + "splice.json";
                        editContentItem.imageResRoot = PathUtil.getDesignConcretePath(Const.DESIGN_DATA_WORKS_PATH, 0, depositEditContent.worksId, editContentItem.designId) + "images";
                        if (!editContentItem.thumbURI.startsWith("http") && !editContentItem.thumbURI.startsWith("https")) {
                            editContentItem.thumbURI = PathUtil.getDesignConcretePath(Const.DESIGN_DATA_WORKS_PATH, 0, depositEditContent.worksId, editContentItem.designId) + FileUtil.getFileNameWithSuffix(editContentItem.thumbURI);
                        }
                    }

                    if (updateDB) {
                        depositEditContent.saveToDB();
                    }
                }

                return result;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                complete.onComplete(aBoolean);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                complete.onComplete(false);
            }
        });
    }
}
