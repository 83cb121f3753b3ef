/*
 * Cursor loader over external-storage images, sorted newest first by date added. It returns id,
 * file path, bucket id and name, date added and size. Rows are limited to the jpeg, png and jpg
 * MIME types, plus gif when showGif is true.
 */
package com.elrebex.base.albumloader;

import android.content.Context;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

/**
 * 读取系统相册图片(按添加时间倒序)
 */
public class PhotoDirectoryLoader extends CursorLoader {
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.SIZE
    };

    public PhotoDirectoryLoader(Context context, boolean showGif) {
        super(context);
        setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        setProjection(IMAGE_PROJECTION);
        setSortOrder(MediaStore.Images.Media.DATE_ADDED + " DESC");
        // Each "=?" is bound by position, so the argument arrays below must list exactly three or
        // four types, in the same order as the clauses.
        String selection = MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or "
                + MediaStore.Images.Media.MIME_TYPE + "=?";
        if (showGif) {
            setSelection(selection + " or " + MediaStore.Images.Media.MIME_TYPE + "=?");
            setSelectionArgs(new String[]{"image/jpeg", "image/png", "image/jpg", "image/gif"});
        } else {
            setSelection(selection);
            setSelectionArgs(new String[]{"image/jpeg", "image/png", "image/jpg"});
        }
    }
}
