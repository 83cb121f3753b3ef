/*
 * A process-wide singleton that creates CanvasEditStage instances from a blank size, a JSON
 * stream, a JSON file or a parsed CanvasModel. It also clones single contents or whole models
 * together with their image files, copying files found locally and downloading the rest. It maps
 * font names to local and remote .ttf paths, and renders stacked effect layers (shadow, stroke,
 * colour or gradient, texture) onto a bitmap. Effect rendering runs in two phases: each
 * BitmapEffectLayer prepares its derived bitmaps and contour paths, possibly waiting on a Glide
 * texture load, and once every layer has reported back the layers are sorted by zOrder and drawn
 * onto a new ARGB_8888 bitmap. initialize must run first, because stage creation, texture loading
 * and the typeface paths read mContext and mTypefaceRoot.
 */
package com.elrebex.base.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrebex.base.edit.model.CanvasColour;
import com.elrebex.base.edit.model.CanvasContent;
import com.elrebex.base.edit.model.CanvasEffectLayer;
import com.elrebex.base.edit.model.CanvasGroupContent;
import com.elrebex.base.edit.model.CanvasMarkContent;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.edit.model.CanvasSvgContent;
import com.elrebex.base.edit.model.CanvasTextContent;
import com.elrebex.base.edit.view.CanvasEditLayout;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.DownloadUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StringUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds no canvas state of its own beyond the Context and font root set by initialize; each edit
 * session lives in the CanvasEditStage it returns.
 */
public class CanvasEditManager
{
    /**
     * Single-method callback used for completion signals: Void for layer preparation, Bitmap for
     * rendered output, and CanvasContent or CanvasModel, where null means the clone failed.
     */
    public interface OnCallback<T>
    {
        void call(T param);
    }

    /**
     * Non-static inner class so that getEffectBitmaps can reach the manager's mContext for Glide;
     * it stores the bitmaps and paths derived from one effect layer for drawBitmapEffectLayer to
     * paint.
     */
    public class BitmapEffectLayer extends CanvasEffectLayer
    {
        /**
         * Assigned by the callback form of applyEffectLayersToBitmap in reverse input order and
         * sorted ascending before drawing, so the first input layer gets the highest value and is
         * painted last, on top.
         */
        public int zOrder = 0;
        /**
         * Source bitmap recoloured with a solid or gradient fill; stays null when colour is absent
         * or disabled, and drawing then falls back to the texture or the source.
         */
        public Bitmap colorBitmap = null;
        /**
         * Closed outlines of the source's shapes, in source pixel coordinates; the matrix offset
         * is applied only when drawing.
         */
        public List<Path> strokeContours = null;
        /**
         * Blurred copy of the source, later tinted to the shadow colour by drawShadow.
         */
        public Bitmap shadowBitmap = null;
        /**
         * Source combined with the loaded texture image; stays null if the load fails or the mode
         * is unrecognised.
         */
        public Bitmap textureApplyBitmap = null;

        /**
         * Copies the offset and the four effect settings from the model layer, so later edits to
         * the model fields do not change this layer's references.
         */
        public BitmapEffectLayer(CanvasEffectLayer effectLayer, int zOrder)
        {
            this.dx = effectLayer.dx;
            this.dy = effectLayer.dy;
            this.colour = effectLayer.colour;
            this.stroke = effectLayer.stroke;
            this.shadow = effectLayer.shadow;
            this.texture = effectLayer.texture;
            this.zOrder = zOrder;
        }

        /**
         * Builds the colour, stroke and shadow products synchronously, then signals cb. With a
         * texture enabled, cb fires from Glide's ready or failed callback; otherwise it fires
         * before this method returns. Both texture outcomes call cb, so a counter waiting on every
         * layer still completes when a texture fails to load.
         */
        public void getEffectBitmaps(Bitmap srcBitmap, String resRoot, OnCallback<Void> cb)
        {
            if(this.colour != null && this.colour.isEnable())
            {
                // A solid fill uses only the first colour entry, so colors must hold at least one
                // item.
                if(this.colour.type.equals("solid"))
                {
                    int color = ConvertUtil.convertColorToInt(this.colour.colors.get(0));
                    colorBitmap = ImageUtil.setSolidColor(srcBitmap, color);
                }
                else if(this.colour.type.equals("gradient"))
                {
                    // Colours and stop positions are converted element by element; the positions
                    // come from boxed numbers through floatValue.
                    int[] colors = new int[this.colour.colors.size()];
                    for (int i = 0; i < this.colour.colors.size(); i++)
                    {
                        colors[i] = ConvertUtil.convertColorToInt(this.colour.colors.get(i));
                    }
                    float[] positions = new float[this.colour.positions.size()];
                    for (int i = 0; i < this.colour.positions.size(); i++)
                    {
                        positions[i] = this.colour.positions.get(i).floatValue();
                    }
                    // The direction is turned into four coordinates scaled to the source size,
                    // which are passed in order as the gradient's start and end arguments.
                    float[] gradientCoord = CanvasColour.getGradientCoordinates(srcBitmap.getWidth(), srcBitmap.getHeight(), this.colour.direction);
                    colorBitmap = ImageUtil.setGradientColor(srcBitmap, gradientCoord[0], gradientCoord[1], gradientCoord[2], gradientCoord[3], colors, positions);
                }
            }

            if(this.stroke != null && this.stroke.isEnable())
            {
                // The list is created before the native call, so a failed contour search leaves an
                // empty list and the stroke step later draws nothing instead of being skipped.
                strokeContours = new ArrayList<>();
                List<List<int[]>> contours = new ArrayList<>();
                // Fills contours with one list of {x, y} int pairs per outline found in the source
                // bitmap and reports whether it succeeded.
                boolean getContoursRet = NativeImageUtils.getWholeContours(srcBitmap, contours);
                if(getContoursRet)
                {
                    for(int i = 0; i < contours.size(); i++)
                    {
                        // An outline needs at least two points to form a segment; single-point
                        // contours are dropped.
                        if(contours.get(i).size() > 1)
                        {
                            Path path = new Path();
                            path.moveTo(contours.get(i).get(0)[0], contours.get(i).get(0)[1]);
                            for(int j = 1; j < contours.get(i).size(); j++)
                            {
                                path.lineTo(contours.get(i).get(j)[0], contours.get(i).get(j)[1]);
                            }
                            // Closing the path joins the last point back to the first, so the
                            // stroke has no gap where the outline started.
                            path.close();
                            strokeContours.add(path);
                        }
                    }
                }

            }

            if(this.shadow != null && this.shadow.isEnable())
            {
                // The blur radius is rounded to whole pixels, for example 3.6 becomes 4, before
                // the blurred shadow bitmap is built.
                int blur = Math.round(this.shadow.blur);
                shadowBitmap = ImageUtil.expandBlur(srcBitmap, blur);
            }

            if(this.texture != null && this.texture.isEnable())
            {
                String url = this.texture.uri;
                // Any URI not beginning with "http" is treated as relative to resRoot; for example
                // "textures/a.png" with resRoot "/data/res/" loads "/data/res/textures/a.png".
                if(!this.texture.uri.startsWith("http") && !this.texture.uri.startsWith("https"))
                {
                    url = resRoot + this.texture.uri;
                }
                // The load is asynchronous and uses the manager's mContext, so initialize must
                // already have run.
                Glide.with(mContext)
                        .asBitmap()
                        .load(url)
                        .into(new SimpleTarget<Bitmap>()
                        {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                            {
                                // Only "centerCrop" and "repeat" produce a textured bitmap; any
                                // other mode still signals completion but leaves
                                // textureApplyBitmap null.
                                if(texture.mode.equals("centerCrop"))
                                {
                                    textureApplyBitmap = ImageUtil.setCenterCropTexture(srcBitmap, resource);
                                }
                                else if(texture.mode.equals("repeat"))
                                {
                                    textureApplyBitmap = ImageUtil.setRepeatTexture(srcBitmap, resource);
                                }
                                if(cb != null)
                                {
                                    cb.call(null);
                                }
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable)
                            {
                                // Completion is still signalled on failure so the layer is drawn
                                // without its texture instead of holding up the whole render.
                                if(cb != null)
                                {
                                    cb.call(null);
                                }
                            }
                        });
            }
            else
            {
                if(cb != null)
                {
                    cb.call(null);
                }
            }
        }
    }

    /**
     * Base URL that getTypefaceURL prefixes to font file names.
     */
    public static final String NET_RES_ROOT = "https://cdn.example/";

    private final String TAG = this.getClass().getName();

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static CanvasEditManager mInstance = null;

    /**
     * Set by initialize; stage creation and Glide texture loads depend on it.
     */
    private Context mContext = null;

    /**
     * Absolute path of the app-private fonts directory, always ending in "/" so file names can be
     * appended directly.
     */
    private String mTypefaceRoot;

    private CanvasEditManager()
    {

    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized CanvasEditManager getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new CanvasEditManager();
        }
        return mInstance;
    }

    /**
     * Returns false for a null context and leaves any earlier state untouched; a later call
     * replaces the context and recomputes the font root.
     */
    public boolean initialize(Context context)
    {
        if(context == null)
        {
            return false;
        }

        mContext = context;
        // 初始化字体存储路径
        String fileDir = mContext.getFilesDir().getAbsolutePath();
        // The font root is built under the app's files directory and ends in "/" so callers can
        // append file names directly.
        mTypefaceRoot = fileDir + "/fonts/";
        File file = new File(mTypefaceRoot);
        if(!file.exists())
        {
            file.mkdirs();
        }

        return true;
    }

    public CanvasEditStage createEditStage(int width, int height, long userId, long teamId, long designId,
                                           String resPathRoot, String outputPathRoot, CanvasEditLayout canvasContainer, CanvasEditListener listener)
    {
        // Builds a blank model with only its size set; a zero width or height makes the model
        // overload return null.
        CanvasModel canvasModel = new CanvasModel();
        canvasModel.data = new CanvasModel.CanvasData();
        canvasModel.data.width = width;
        canvasModel.data.height = height;

        return createEditStage(canvasModel, userId, teamId, designId, resPathRoot, outputPathRoot, canvasContainer, listener);

    }

    public CanvasEditStage createEditStage(InputStream inputStream, long userId, long teamId, long designId,
                                           String resPathRoot, String outputPathRoot, CanvasEditLayout canvasContainer, CanvasEditListener listener)
    {
        // A null stream yields null without creating a model.
        if(inputStream == null)
        {
            return null;
        }

        String jsonStr = "";
        try
        {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            // Lines are joined with their line breaks dropped, which leaves JSON meaning intact
            // because line breaks there are only whitespace between tokens.
            String line = "";
            while ((line = reader.readLine()) != null)
            {
                jsonStr += line;
            }
        }
        catch (Exception e)
        {
            // A read error is only printed; whatever text was read before it is still handed to
            // the parser.
            e.printStackTrace();
        }

        CanvasModel canvasModel = CanvasModel.parseFromJsonString(jsonStr);
        return createEditStage(canvasModel, userId, teamId, designId, resPathRoot, outputPathRoot, canvasContainer, listener);
    }

    public CanvasEditStage createEditStage(String filePath, long userId, long teamId, long designId,
                                           String resPathRoot, String outputPathRoot, CanvasEditLayout canvasContainer, CanvasEditListener listener)
    {
        // A null or empty path returns null before any parsing is attempted.
        if(TextUtils.isEmpty(filePath))
        {
            return null;
        }

        CanvasModel canvasModel = CanvasModel.parseFromJsonFile(filePath);
        return createEditStage(canvasModel, userId, teamId, designId, resPathRoot, outputPathRoot, canvasContainer, listener);
    }

    /**
     * All other overloads funnel here; it returns null if initialize has not run, the model or its
     * data is missing, no container is given, or either dimension is zero.
     */
    public CanvasEditStage createEditStage(CanvasModel canvasModel, long userId, long teamId, long designId,
                                           String resPathRoot, String outputPathRoot, CanvasEditLayout canvasContainer, CanvasEditListener listener)
    {
        if(mContext == null || canvasModel == null || canvasModel.data == null
                || canvasContainer == null || canvasModel.data.width == 0 || canvasModel.data.height == 0)
        {
            return null;
        }

        // Each root is made to end with a separator so later concatenation forms valid paths, for
        // example "/sdcard/res" becomes "/sdcard/res/"; null or empty roots pass through
        // unchanged.
        if(!TextUtils.isEmpty(resPathRoot))
        {
            String lastChar = resPathRoot.substring(resPathRoot.length() - 1);
            if(!lastChar.equals("/") && !lastChar.equals("\\"))
            {
                resPathRoot = resPathRoot + "/";
            }
        }

        if(!TextUtils.isEmpty(outputPathRoot))
        {
            String lastChar = outputPathRoot.substring(outputPathRoot.length() - 1);
            if(!lastChar.equals("/") && !lastChar.equals("\\"))
            {
                outputPathRoot = outputPathRoot + "/";
            }
        }

        return new CanvasEditStage(mContext, canvasModel, userId, teamId, designId, resPathRoot, outputPathRoot, canvasContainer, listener);
    }

    /**
     * Dispatches on the content's type string to the matching subclass clone; an unrecognised type
     * returns null, and type must be non-null because equals is called on it.
     */
    public CanvasContent cloneContent(CanvasContent srcContent)
    {
        if(srcContent == null)
        {
            return null;
        }

        CanvasContent dstContent = null;
        if(srcContent.type.equals("photo"))
        {
            CanvasPhotoContent dstPhotoCt = ((CanvasPhotoContent) srcContent).clone();
            dstContent = dstPhotoCt;
        }
        else if(srcContent.type.equals("text"))
        {
            CanvasTextContent dstTextCt = ((CanvasTextContent) srcContent).clone();
            dstContent = dstTextCt;
        }
        else if(srcContent.type.equals("svg"))
        {
            CanvasSvgContent dstSvgCt = ((CanvasSvgContent) srcContent).clone();
            dstContent = dstSvgCt;
        }
        else if(srcContent.type.equals("mark"))
        {
            CanvasMarkContent dstMarkCt = ((CanvasMarkContent) srcContent).clone();
            dstContent = dstMarkCt;
        }
        else if(srcContent.type.equals("group"))
        {
            CanvasGroupContent dstGroupCt = ((CanvasGroupContent) srcContent).clone();
            dstContent = dstGroupCt;
        }

        return dstContent;
    }

    /**
     * Clones one content and copies its images into dstContentRoot/images/, then reports the clone
     * through completeCb, or null on failure. A null content returns without calling completeCb at
     * all. Both root strings must be non-empty because their last character is read.
     */
    public void cloneContentAndResource(CanvasContent srcContent, String srcResRoot, String imagesSubDir,
                                        String netResRoot, String dstContentRoot, OnCallback<CanvasContent> completeCb)
    {
        if(srcContent == null)
        {
            return;
        }

        if(srcResRoot.charAt(srcResRoot.length() - 1) != '/' && srcResRoot.charAt(srcResRoot.length() - 1) != '\\')
        {
            srcResRoot = srcResRoot + "/";
        }

        if(dstContentRoot.charAt(dstContentRoot.length() - 1) != '/' && dstContentRoot.charAt(dstContentRoot.length() - 1) != '\\')
        {
            dstContentRoot = dstContentRoot + "/";
        }

        final String dstImagesRoot = dstContentRoot + "images" + File.separator;

        File dstFile = new File(dstImagesRoot);
        if(!dstFile.exists())
        {
            dstFile.mkdirs();
        }

        // 获取图片资源列表
        List<String> localImagePathList = new ArrayList<>();
        List<String> netImageUrlList = new ArrayList<>();
        // Splits the content's image references into files that exist under srcResRoot and URLs to
        // download from netResRoot, using the lookup order described in getUserImageResource.
        getUserImageResource(srcContent, srcResRoot, imagesSubDir, netResRoot, localImagePathList, netImageUrlList);

        // 复制资源Content
        CanvasContent dstContent = cloneContent(srcContent);
        // The clone's image references are rewritten from the imagesSubDir prefix to "images/", so
        // they point at the copies made below and the source content keeps its original paths.
        resetUserImageResource(dstContent, imagesSubDir);

        // 复制本地图片
        if(!localImagePathList.isEmpty())
        {
            for(int i = 0; i < localImagePathList.size(); i++)
            {
                String localImagePath = localImagePathList.get(i);
                // Destinations keep only the last path segment, so two sources with the same file
                // name land on the same destination path.
                String dstImageFilePath = dstImagesRoot + StringUtil.getLastStrBySlashSplit(localImagePath);
                // A local file that has disappeared or fails to copy aborts the whole clone: the
                // destination images directory is emptied and completeCb receives null.
                if(!FileUtil.isFileExist(localImagePath) || !FileUtil.copyFile(localImagePath, dstImageFilePath))
                {
                    FileUtil.deleteAllFilesInDir(dstImagesRoot);
                    if(completeCb != null)
                    {
                        completeCb.call(null);
                    }
                    return;
                }
            }
        }

        // 复制网络图片
        if(!netImageUrlList.isEmpty())
        {
            List<String> dstImageFilePathList = new ArrayList<>();
            for(int i = 0; i < netImageUrlList.size(); i++)
            {
                dstImageFilePathList.add(dstImagesRoot + StringUtil.getLastStrBySlashSplit(netImageUrlList.get(i)));
            }
            // Downloads run asynchronously; completeCb is called from the download callback with
            // the clone on success, or with null after the images directory has been emptied.
            DownloadUtils.downloadMultiFiles(netImageUrlList, dstImageFilePathList, new DownloadUtils.OnDownloadCallback()
            {
                @Override
                public void onDownloadProgress(float progress)
                {

                }

                @Override
                public void onDownloadFinish(boolean ret)
                {
                    if(!ret)
                    {
                        FileUtil.deleteAllFilesInDir(dstImagesRoot);
                    }
                    if(completeCb != null)
                    {
                        completeCb.call(ret ? dstContent : null);
                    }
                }
            });
        }
        else
        {
            if(completeCb != null)
            {
                completeCb.call(dstContent);
            }
        }
    }

    /**
     * Clones a whole model and its images. It derives the source image subdirectory from the ids,
     * sorts each referenced image into local or remote, and hands both lists to the list-based
     * overload. Both root strings must be non-empty because their last character is read.
     */
    public void cloneModelAndResource(CanvasModel srcModel, String srcResRoot, long srcUserId, long srcTeamId,
                                      long srcCategoryId, long srcDesignId, String netResRoot, String dstModelRoot,
                                      long dstUserId, long dstCategoryId, long dstDesignId, OnCallback<CanvasModel> completeCb)
    {
        if(srcModel == null)
        {
            return;
        }

        if(srcResRoot.charAt(srcResRoot.length() - 1) != '/' && srcResRoot.charAt(srcResRoot.length() - 1) != '\\')
        {
            srcResRoot = srcResRoot + "/";
        }

        if(dstModelRoot.charAt(dstModelRoot.length() - 1) != '/' && dstModelRoot.charAt(dstModelRoot.length() - 1) != '\\')
        {
            dstModelRoot = dstModelRoot + "/";
        }

        // 设计所有素材资源相对路径目录
        String imagesSubDir = String.format("user/%s/design_new/%s/%s/", srcUserId, srcCategoryId, srcDesignId);
        // A non-zero team id selects the team layout instead of the user one; for example user 7,
        // category 3, design 42 gives "user/7/design_new/3/42/", and with team 5 it gives
        // "team/5/works/3/42/".
        if(srcTeamId != 0)
        {
            imagesSubDir = String.format("team/%s/works/%s/%s/", srcTeamId, srcCategoryId, srcDesignId);
        }

        // 图片资源根目录
        String srcImagesRoot = srcResRoot + imagesSubDir;

        // 获取模板中所有用户资源相对路径列表
        List<String> imageList = srcModel.getImageList(new String[]{"images", imagesSubDir});

        // 复制时资源本地目录
        String dstImagesRoot = dstModelRoot + String.format("user/%s/design_new/%s/%s/", dstUserId, dstCategoryId, dstDesignId);
        File dstFile = new File(dstImagesRoot);
        if(!dstFile.exists())
        {
            dstFile.mkdirs();
        }

        // With no image references there is nothing to copy, so the clone is delivered
        // immediately.
        if(imageList == null || imageList.isEmpty())
        {
            if(completeCb != null)
            {
                completeCb.call(srcModel.clone());
            }
            return;
        }

        // 获取图片资源列表
        List<String> localImagePathList = new ArrayList<>();
        List<String> netImageUrlList = new ArrayList<>();
        for(int i = 0; i < imageList.size(); i++)
        {
            // 资源在本地的路径
            String srcLocalImagePath = srcResRoot + imageList.get(i);
            // Lookup order: first srcResRoot plus the relative path, then the design's image
            // directory plus the relative path; only if neither exists is the file fetched from
            // netResRoot.
            if(!FileUtil.isFileExist(srcLocalImagePath))
            {
                srcLocalImagePath = srcImagesRoot + imageList.get(i);
            }

            if(FileUtil.isFileExist(srcLocalImagePath))
            {
                localImagePathList.add(srcLocalImagePath);
            }
            else
            {
                netImageUrlList.add(netResRoot + imageList.get(i));
            }
        }

        cloneModelAndResource(srcModel, localImagePathList, netImageUrlList, dstImagesRoot, completeCb);
    }

    /**
     * Copies the given local files and downloads the given URLs into dstRootPath + "images", then
     * delivers a clone of the model. dstRootPath must already end with a separator because
     * "images" is appended directly. Image paths inside the model are not rewritten.
     */
    public void cloneModelAndResource(CanvasModel srcModel, List<String> localResPathList, List<String> netResUrlList,
                                      String dstRootPath, OnCallback<CanvasModel> completeCb)
    {
        if(srcModel == null)
        {
            return;
        }

        // 复制目录
        final String dstImagesRoot = dstRootPath + "images";
        File dstFile = new File(dstImagesRoot);
        if(!dstFile.exists())
        {
            dstFile.mkdirs();
        }

        // 复制本地图片，不存在的文件跳过
        if(localResPathList != null && !localResPathList.isEmpty())
        {
            for(int i = 0; i < localResPathList.size(); i++)
            {
                String localImagePath = localResPathList.get(i);
                String dstImageFilePath = dstImagesRoot + "/" + StringUtil.getLastStrBySlashSplit(localImagePath);
                // Unlike the single-content clone, a missing local file is skipped here; only a
                // failed copy of an existing file aborts, and without deleting files already
                // copied.
                if(FileUtil.isFileExist(localImagePath) && !FileUtil.copyFile(localImagePath, dstImageFilePath))
                {
                    if(completeCb != null)
                    {
                        completeCb.call(null);
                    }
                    return;
                }
            }
        }

        // 复制网络图片
        if(netResUrlList != null && !netResUrlList.isEmpty())
        {
            List<String> dstImageFilePathList = new ArrayList<>();
            for(int i = 0; i < netResUrlList.size(); i++)
            {
                dstImageFilePathList.add(dstImagesRoot + "/" + StringUtil.getLastStrBySlashSplit(netResUrlList.get(i)));
            }
            DownloadUtils.downloadMultiFiles(netResUrlList, dstImageFilePathList, new DownloadUtils.OnDownloadCallback()
            {
                @Override
                public void onDownloadProgress(float progress)
                {

                }

                @Override
                public void onDownloadFinish(boolean ret)
                {
                    if(!ret)
                    {
                        FileUtil.deleteAllFilesInDir(dstImagesRoot);
                    }
                    if(completeCb != null)
                    {
                        // The model is cloned when the download finishes, so any changes made to
                        // srcModel while downloading are included in the copy.
                        completeCb.call(ret ? srcModel.clone() : null);
                    }
                }
            });
        }
        else
        {
            if(completeCb != null)
            {
                completeCb.call(srcModel.clone());
            }
        }
    }

    /**
     * Appends to the caller's lists instead of replacing them. Each relative image path is looked
     * up as rootPath + path, then rootPath + subDir + path, and goes to localPathList if found,
     * otherwise netRootUrl + path goes to netUrlList. Unknown content types add nothing, and
     * rootPath must be non-empty.
     */
    public void getUserImageResource(CanvasContent canvasContent, String rootPath, String subDir, String netRootUrl,
                                     List<String> localPathList, List<String> netUrlList)
    {
        if(canvasContent == null)
        {
            return;
        }

        if(rootPath.charAt(rootPath.length() - 1) != '/' && rootPath.charAt(rootPath.length() - 1) != '\\')
        {
            rootPath += "/";
        }

        // Both the generic "images" prefix and the design-specific subdirectory are accepted when
        // collecting a content's image references.
        String[] resDirs = {"images", subDir};
        List<String> resourceList = null;
        if(canvasContent.type.equals("photo"))
        {
            resourceList = ((CanvasPhotoContent)canvasContent).getImageList(resDirs);
        }
        else if(canvasContent.type.equals("text"))
        {
            resourceList = ((CanvasTextContent)canvasContent).getImageList(resDirs);
        }
        else if(canvasContent.type.equals("svg"))
        {
            resourceList = ((CanvasSvgContent)canvasContent).getImageList(resDirs);
        }
        else if(canvasContent.type.equals("mark"))
        {
            resourceList = ((CanvasMarkContent)canvasContent).getImageList(resDirs);
        }
        else if(canvasContent.type.equals("group"))
        {
            resourceList = ((CanvasGroupContent)canvasContent).getImageList(resDirs);
        }

        if(resourceList != null && !resourceList.isEmpty())
        {
            for(String relativePath : resourceList)
            {
                // 资源在本地的路径
                String localFilePath = rootPath + relativePath;
                if(!FileUtil.isFileExist(localFilePath))
                {
                    localFilePath = rootPath + subDir + relativePath;
                }

                if(FileUtil.isFileExist(localFilePath))
                {
                    localPathList.add(localFilePath);
                }
                else
                {
                    netUrlList.add(netRootUrl + relativePath);
                }
            }
        }
    }

    /**
     * Mutates the given content in place, replacing the imagesSubDir prefix of its image
     * references with "images" plus the platform separator; a null or unknown-type content is left
     * untouched.
     */
    public void resetUserImageResource(CanvasContent canvasContent, String imagesSubDir)
    {
        if(canvasContent == null)
        {
            return;
        }

        String[] resDirs = {imagesSubDir};
        String fixSubDir = "images" + File.separator;
        if(canvasContent.type.equals("photo"))
        {
            ((CanvasPhotoContent)canvasContent).replaceImagePrefix(resDirs, fixSubDir);
        }
        else if(canvasContent.type.equals("text"))
        {
            ((CanvasTextContent)canvasContent).replaceImagePrefix(resDirs, fixSubDir);
        }
        else if(canvasContent.type.equals("svg"))
        {
            ((CanvasSvgContent)canvasContent).replaceImagePrefix(resDirs, fixSubDir);
        }
        else if(canvasContent.type.equals("mark"))
        {
            ((CanvasMarkContent)canvasContent).replaceImagePrefix(resDirs, fixSubDir);
        }
        else if(canvasContent.type.equals("group"))
        {
            ((CanvasGroupContent)canvasContent).replaceImagePrefix(resDirs, fixSubDir);
        }
    }

    /**
     * Maps any font file name or path to its key plus ".ttf" under the fonts root; for example
     * "a/Roboto-Bold.ttf" becomes mTypefaceRoot + "Roboto-Bold.ttf".
     */
    public String getTypefacePath(String fileName)
    {
        return mTypefaceRoot + getTypefaceKey(fileName) + ".ttf";
    }

    /**
     * Same key mapping as getTypefacePath, but under a "min/" subfolder that is created on first
     * use.
     */
    public String getMinTypefacePath(String fileName)
    {
        String typefacePath = mTypefaceRoot + "min/";
        File file = new File(typefacePath);
        if(!file.exists())
        {
            file.mkdirs();
        }
        return typefacePath + getTypefaceKey(fileName) + ".ttf";
    }

    /**
     * Returns "" for a null or empty name; otherwise the name is kept as given, including any
     * directories, and ".ttf" is added only if missing, so "a/b" becomes NET_RES_ROOT + "a/b.ttf".
     */
    public String getTypefaceURL(String fileName)
    {
        if(TextUtils.isEmpty(fileName))
        {
            return "";
        }

        String url = NET_RES_ROOT;
        if(!fileName.endsWith(".ttf"))
        {
            fileName += ".ttf";
        }

        return url + fileName;
    }

    public String getTypefaceRoot()
    {
        return mTypefaceRoot;
    }

    /**
     * Takes the segment after the last "/" or "\" and then the text before its first dot, so
     * "x/my.font.ttf" yields "my" and ".ttf" yields "". The length checks keep the previous string
     * when a split yields no items, for example a path made only of separators.
     */
    private String getTypefaceKey(String path)
    {
        String str = path;
        String[] strArray = str.split("[/\\\\]");
        if(strArray.length > 0)
        {
            str = strArray[strArray.length - 1];
        }

        strArray = str.split("\\.");
        if(strArray.length > 0)
        {
            str = strArray[0];
        }

        return str;
    }

    /**
     * Paints the prepared layers in list order onto a new canvas the size of the source, so the
     * first entry ends up at the bottom; anything offset past the edges is clipped. Returns null
     * for a null bitmap or an empty layer list.
     */
    public Bitmap applyEffectLayersToBitmap(Bitmap bitmap, List<BitmapEffectLayer> effectLayers)
    {
        if(bitmap == null || effectLayers == null || effectLayers.isEmpty())
        {
            return null;
        }

        Bitmap dstBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // Bitmap filtering smooths sampling when layer offsets are fractional.
        paint.setFilterBitmap(true);

        // 自底向上开始绘制
        for(BitmapEffectLayer effectLayer : effectLayers)
        {
            drawBitmapEffectLayer(canvas, bitmap, effectLayer, paint);
        }

        return dstBitmap;
    }

    /**
     * Per-layer paint order is: shadow, then an "outer" stroke, then the body (texture over colour
     * over the plain source), then any other stroke on top. A single matrix carrying the layer's
     * offset positions all four.
     */
    private void drawBitmapEffectLayer(Canvas canvas, Bitmap bitmap, BitmapEffectLayer bitmapEffectLayer, Paint paint)
    {
        Matrix matrix = new Matrix();
        matrix.postTranslate(bitmapEffectLayer.dx, bitmapEffectLayer.dy);
        // 绘制阴影
        if(bitmapEffectLayer.shadow != null && bitmapEffectLayer.shadow.isEnable() && bitmapEffectLayer.shadowBitmap != null)
        {
            drawShadow(canvas, bitmapEffectLayer.shadowBitmap, matrix, bitmapEffectLayer.shadow.blur, bitmapEffectLayer.shadow.dx, bitmapEffectLayer.shadow.dy,
                    ConvertUtil.convertColorToInt(bitmapEffectLayer.shadow.color), paint);
        }

        // 绘制描边
        if(bitmapEffectLayer.stroke != null && bitmapEffectLayer.stroke.isEnable() && bitmapEffectLayer.strokeContours != null && bitmapEffectLayer.stroke.type.equals("outer"))
        {
            // The outer stroke is doubled in width and drawn beneath the body, so the body covers
            // its inner half; width 3 is drawn at 6, leaving about 3 pixels visible outside the
            // shape.
            drawStroke(canvas, bitmapEffectLayer.strokeContours, matrix, bitmapEffectLayer.stroke.width * 2, ConvertUtil.convertColorToInt(bitmapEffectLayer.stroke.color), paint);
        }

        // 绘制主体
        if(bitmapEffectLayer.texture != null && bitmapEffectLayer.texture.isEnable() && bitmapEffectLayer.textureApplyBitmap != null)
        {
            // 绘制纹理
            canvas.drawBitmap(bitmapEffectLayer.textureApplyBitmap, matrix, paint);
        }
        else if(bitmapEffectLayer.colour != null && bitmapEffectLayer.colour.isEnable() && bitmapEffectLayer.colorBitmap != null)
        {
            // 绘制颜色
            canvas.drawBitmap(bitmapEffectLayer.colorBitmap, matrix, paint);
        }
        else
        {
            canvas.drawBitmap(bitmap, matrix, paint);
        }

        // 绘制描边
        if(bitmapEffectLayer.stroke != null && bitmapEffectLayer.stroke.isEnable() && bitmapEffectLayer.strokeContours != null && !bitmapEffectLayer.stroke.type.equals("outer"))
        {
            // Any non-outer stroke is drawn over the body at its given width, straddling the
            // contour half inside and half outside.
            drawStroke(canvas, bitmapEffectLayer.strokeContours, matrix, bitmapEffectLayer.stroke.width, ConvertUtil.convertColorToInt(bitmapEffectLayer.stroke.color), paint);
        }
    }

    /**
     * Prepares every layer, waits until each has reported completion, then sorts by zOrder and
     * renders, passing the result to cb. A null bitmap or empty list returns without calling cb.
     * When no layer uses a texture, every completion fires synchronously and cb runs before this
     * method returns.
     */
    public void applyEffectLayersToBitmap(Bitmap bitmap, List<CanvasEffectLayer> effectLayers, String resRoot, OnCallback<Bitmap> cb)
    {
        if(bitmap == null || effectLayers == null || effectLayers.isEmpty())
        {
            return;
        }

        final int layersCount = effectLayers.size();
        final List<BitmapEffectLayer> completeEffectLayers = new ArrayList<>();
        // Layers get descending indices so that after the ascending sort the input order is
        // reversed; with three layers, inputs 0, 1 and 2 get 2, 1 and 0, so input 2 is painted
        // first and input 0 last, on top.
        int zOrder = effectLayers.size() - 1;
        for(CanvasEffectLayer effectLayer : effectLayers)
        {
            BitmapEffectLayer bitmapEffectLayer = new BitmapEffectLayer(effectLayer, zOrder);
            // 获取滤镜图片
            bitmapEffectLayer.getEffectBitmaps(bitmap, resRoot, new OnCallback<Void>()
            {
                @Override
                public void call(Void param)
                {
                    // Texture loads can finish in any order, so completed layers are collected as
                    // they arrive and sorted only once the count reaches the number of inputs.
                    completeEffectLayers.add(bitmapEffectLayer);
                    if(completeEffectLayers.size() == layersCount)
                    {
                        // 按索引排序
                        Collections.sort(completeEffectLayers, new Comparator<BitmapEffectLayer>()
                        {
                            @Override
                            public int compare(BitmapEffectLayer o1, BitmapEffectLayer o2)
                            {
                                // The values lie between 0 and the layer count minus 1, so the
                                // subtraction cannot overflow.
                                return o1.zOrder - o2.zOrder;
                            }
                        });
                        // 应用所有图层效果图片
                        Bitmap dstBitmap = applyEffectLayersToBitmap(bitmap, completeEffectLayers);
                        if(cb != null)
                        {
                            cb.call(dstBitmap);
                        }
                    }
                }
            });

            zOrder--;
        }
    }

    /**
     * Tints the blurred image with SRC_IN, which keeps each pixel's alpha but replaces its colour
     * with the shadow colour, then draws it at the layer offset plus the shadow offset minus the
     * blur radius. For example, layer dx 10, shadow dx 4 and blur 6 give an x offset of 8. The
     * filter is cleared afterwards because the same paint then draws the body.
     */
    private void drawShadow(Canvas canvas, Bitmap shadowImage, Matrix matrix, float blur, float shadowDx, float shadowDy, int color, Paint paint)
    {
        int originColor = paint.getColor();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

        // 阴影矩阵
        Matrix shadowMatrix = new Matrix(matrix);
        shadowMatrix.postTranslate(shadowDx - blur, shadowDy - blur);
        canvas.drawBitmap(shadowImage, shadowMatrix, paint);

        paint.setColorFilter(null);
        paint.setColor(originColor);
    }

    /**
     * Draws each contour with a stroke paint whose corners are rounded by a 1 dp CornerPathEffect.
     * Each path is copied before the matrix is applied, so the stored contours stay in source
     * coordinates and can be reused. The paint is reset to fill, zero width, its earlier colour
     * and no path effect, since the same paint draws the bitmaps afterwards.
     */
    private void drawStroke(Canvas canvas, List<Path> contours, Matrix matrix, float strokeWidth, int color, Paint paint)
    {
        int originColor = paint.getColor();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        paint.setPathEffect(new CornerPathEffect(ScreenUtil.dp2px(1)));

        for(int i = 0; i < contours.size(); i++)
        {
            Path path = new Path(contours.get(i));
            path.transform(matrix);
            canvas.drawPath(path, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setColor(originColor);
        paint.setPathEffect(null);
    }
}
