/*
 * Measures and clears the app's cache directories. getCacheSize walks a tree recursively, and
 * getFormatSize turns the byte count into a two-decimal string. cleanCache applies
 * deleteFilesInDir to the internal and external cache roots.
 */
package com.elrebex.base.manager;

import android.content.Context;

import com.elrebex.base.util.FileUtil;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存大小统计与清理
 */
public class DataCleanManager {
    /**
     * 目录(或文件)大小, 单位字节
     */
    public static long getCacheSize(File file) {
        // A missing or null path counts as 0 bytes.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        // listFiles returns null when the directory cannot be read; the directory is then treated
        // as empty.
        if (files != null) {
            for (File child : files) {
                size += getCacheSize(child);
            }
        }
        return size;
    }

    /**
     * 格式化大小, 如 12.35MB
     */
    public static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        // Anything under 1024 bytes is shown as "0K", including zero or negative input.
        if (kiloByte < 1) {
            return "0K";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Example: 12,950,000 bytes is about 12646.48 KB, then 12.35 MB, so the MB branch
            // yields "12.35MB". Values round half up at two decimal places.
            return new BigDecimal(kiloByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return new BigDecimal(megaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        return new BigDecimal(gigaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
    }

    /**
     * 清除内部和外部缓存目录中的文件(保留目录结构)
     */
    public static void cleanCache(Context context) {
        deleteFilesInDir(context.getCacheDir());
        // getExternalCacheDir can return null when shared storage is unavailable; deleteFilesInDir
        // returns early on null.
        deleteFilesInDir(context.getExternalCacheDir());
    }

    private static void deleteFilesInDir(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        // Each directory level is passed to FileUtil first, and then the entries still listed are
        // visited; plain files stop at the isDirectory check.
        FileUtil.deleteAllFilesInDir(dir.getAbsolutePath());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteFilesInDir(child);
            }
        }
    }
}
