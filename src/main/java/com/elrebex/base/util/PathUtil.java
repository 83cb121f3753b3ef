/*
 * Builds path strings for the app's public gallery folders, its temporary image, video and zip
 * folders, and nested per-user design folders, joining constants from Const with names the caller
 * supplies. The matting, temp and AI painting getters also create their directory through
 * createPath before returning it. The design and gallery getters only build the string. init
 * creates every root, cache and gallery folder in one pass.
 */
package com.elrebex.base.util;

import android.os.Environment;
import android.util.Log;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Const;
import com.elrebex.base.R;

import java.io.File;

/**
 * Design项目路径集合
 */
public class PathUtil
{
    private static String SEP = File.separator;

    private static String TAG = PathUtil.class.getName();

    public static String getPicturePath()
    {
        // The gallery subfolder is named after the app_name string resource, so the folder name
        // follows that resource's value.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .toString() + SEP + BaseApplication.getDefaultApplication().getString(R.string.app_name);
    }

    public static String getCameraPath()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .toString() + SEP + "Camera";
    }

    public static String getVideoPath()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                .toString() + SEP + BaseApplication.getDefaultApplication().getString(R.string.app_name);
    }

    public static String getDesignPicturePath(String fileName, boolean isPng)
    {
        // For example, fileName "a1" with isPng false gives "<pictures>/<app name>/a1.jpg".
        return getPicturePath() + SEP + fileName + (isPng ? ".png" : ".jpg");
    }

    public static String getDesignVideoPath(String fileName)
    {
        return getVideoPath() + SEP + fileName + ".mp4";
    }

    public static String getCacheImagePath(String fileName, boolean isPng)
    {
        return Const.TEMP_IMAGE_PATH + SEP + fileName + (isPng ? ".png" : ".jpg");
    }

    public static String getDesignCopyCachePath()
    {
        return Const.DESIGN_DATA_CACHE_PATH + "copy/";
    }

    public static String getDesignUserPath(String path, long userId)
    {
        // "user/" is appended with no separator, so path must already end with one; userId 42
        // gives path + "user/42/design_new/", and the trailing slash lets later segments be
        // appended directly.
        return path + String.format("user/%s/design_new/", userId);
    }

    public static String getDesignWorksPath(String path, long userId, long designId)
    {
        // Nests inside the getDesignUserPath folder: userId 42 and designId 7 give path +
        // "user/42/design_new/7/".
        return path + String.format("user/%s/design_new/%s/", userId, designId);
    }

    public static String getDesignConcretePath(String path, long userId, long designId, long pageId)
    {
        // One level deeper: adding pageId 3 gives path + "user/42/design_new/7/3/".
        return path + String.format("user/%s/design_new/%s/%s/", userId, designId, pageId);
    }

    public static String getMattingResultCachePath()
    {
        String matteResultCachePath = Const.MATTING_DATA_CACHE_PATH + "result/";
        createPath(matteResultCachePath);
        return matteResultCachePath;
    }

    public static String getMattingPreviewCachePath()
    {
        String mattePreviewCachePath = Const.MATTING_DATA_CACHE_PATH + "preview/";
        createPath(mattePreviewCachePath);
        return mattePreviewCachePath;
    }

    public static String getImageTempPath(String time)
    {
        // Each time string gets its own subfolder, created here; for example, time "1700" gives
        // TEMP_IMAGE_PATH + "1700/".
        String path = Const.TEMP_IMAGE_PATH + time + File.separator;
        createPath(path);
        return path;
    }

    public static String getVideoTempPath(String time)
    {
        String path = Const.TEMP_VIDEO_PATH + time + File.separator;
        createPath(path);
        return path;
    }

    public static String getZipTempPath(String time)
    {
        String path = Const.TEMP_ZIP_PATH + time + File.separator;
        createPath(path);
        return path;
    }

    public static String getAIPaintingPublicPath()
    {
        String aiPptingPublicPath = Const.AI_DATA_PAINTING_PATH + String.format("public/");
        createPath(aiPptingPublicPath);
        return aiPptingPublicPath;
    }

    public static String getAIPaintingUserPath(long userId)
    {
        // Per-user folder named by the numeric id, placed next to the "public/" folder that
        // getAIPaintingPublicPath returns.
        String aiPptingPublicPath = Const.AI_DATA_PAINTING_PATH + String.format("%s/", userId);
        createPath(aiPptingPublicPath);
        return aiPptingPublicPath;
    }

    public static void createPath(String path)
    {
        File file = new File(path);
        // Nothing happens when the path already exists. mkdirs also creates any missing parents,
        // and its boolean result is ignored, so callers get the path back either way.
        if (!file.exists())
        {
            Log.d(TAG, "create:" + path);
            file.mkdirs();
        }
    }

    public static void init()
    {
        // 创建文件主目录
        createPath(Const.FILE_ROOT_PATH);
        // 创建设计主目录
        createPath(Const.DESIGN_DATA_ROOT_PATH);
        createPath(Const.DESIGN_DATA_EDIT_PATH);
        createPath(Const.DESIGN_DATA_WORKS_PATH);
        createPath(Const.DESIGN_DATA_CACHE_PATH);
        createPath(Const.DESIGN_DATA_SNAPSHOT_PATH);

        // 创建抠图相关目录
        createPath(Const.MATTING_DATA_ROOT_PATH);
        createPath(Const.MATTING_DATA_CACHE_PATH);

        // 创建AI绘画相关目录
        createPath(Const.AI_DATA_ROOT_PATH);
        createPath(Const.AI_DATA_PAINTING_PATH);

        // 创建缓存相关目录
        createPath(Const.CACHE_ROOT_PATH);
        createPath(Const.TEMP_ZIP_PATH);
        createPath(Const.TEMP_IMAGE_PATH);
        createPath(Const.TEMP_VIDEO_PATH);

        // 创建相册目录
        createPath(getCameraPath());
        createPath(getPicturePath());
        createPath(getVideoPath());
    }

}
