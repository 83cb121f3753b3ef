/*
 * Thin wrappers over the system ClipboardManager for copying plain text, clearing the clipboard
 * and reading its text back. Each method fetches the service from the given Context and quietly
 * returns when the service is unavailable.
 */
package com.elrebex.base.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

public class ClipBoardUtils {

    /**
     * 复制文本到剪贴板
     *
     * @param context
     * @param text    填充到剪贴板的文本
     */
    public static void copyToClipboard(final Context context, final String text) {
        // Null or empty text is ignored, so the clipboard keeps its previous content.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }

        // The clip gets an empty label; only the text matters to readers such as
        // getClipboardDatas.
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * 清空剪贴板
     *
     * @param context
     */
    public static void clearClipBoard(final Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return;
        }
        // Any exception thrown while touching the clipboard is swallowed, so a failed clear leaves
        // the clipboard as it was.
        try {
            ClipData clipData = cm.getPrimaryClip(); // 获得ClipData对象
            cm.setPrimaryClip(clipData);
            cm.setText(null);
        } catch (Exception e) {
        }
    }

    /**
     * 获取剪切板的内容
     *
     * @param context
     * @return
     */
    public static String getClipboardDatas(final Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            ClipData clipData = cm.getPrimaryClip(); // 获得ClipData对象
            // Only the first item is read; an empty clipboard or an item without text yields "".
            if (clipData != null && clipData.getItemCount() > 0) {
                ClipData.Item item = clipData.getItemAt(0);

                if (item != null && !TextUtils.isEmpty(item.getText())) {
                    return item.getText().toString();
                }
            }
        }

        return "";
    }
}
