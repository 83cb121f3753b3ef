/*
 * Starts other screens: the VIP page, this app's page in a market app, the system app-details
 * settings page, and the camera. Every method except openCamera returns at once on a null
 * argument. openCamera hands the camera a content URI for a new cache file and returns its path;
 * the caller reads that path when the result for requestCode arrives.
 */
package com.elrebex.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.elrebex.base.activity.VipActivity;

import java.io.File;
import java.util.UUID;

/**
 * 页面跳转工具类
 */
public class StartUtil {
    /**
     * 打开会员页
     */
    public static void gotoVip(Context context) {
        if (context == null) {
            return;
        }
        VipActivity.launchActivity(context);
    }

    /**
     * 打开应用市场的本应用详情
     */
    public static void gotoMarket(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            // The market: scheme needs an installed app that handles it; without one,
            // startActivity throws, and the exception is caught and printed.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开系统的“应用信息”页面
     */
    public static void gotoAppDetailsSettings(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // No try here: if no activity handles the settings intent, the exception reaches the
        // caller.
        activity.startActivity(intent);
    }

    /**
     * 打开系统相机拍照
     *
     * @return 照片保存路径
     */
    public static String openCamera(Activity activity, int requestCode) {
        // A random UUID name gives each capture its own file, so a new photo never overwrites an
        // earlier one.
        String photoPath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), false);
        File photoFile = new File(photoPath);
        if (photoFile.getParentFile() != null && !photoFile.getParentFile().exists()) {
            photoFile.getParentFile().mkdirs();
        }
        // The FileProvider URI, together with the read and write grant flags below, is what lets
        // the camera app write into this file.
        Uri uri = FileProvider.getUriForFile(activity, FileUtil.getFileProviderAuthority(activity), photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The path is returned even when the camera could not start, so the file may not exist
        // yet.
        return photoPath;
    }
}
