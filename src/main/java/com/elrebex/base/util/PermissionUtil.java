/*
 * Checks and requests runtime permissions for the camera and the gallery, choosing the permission
 * set by API level: from 33 up, READ_MEDIA_IMAGES is added and the write permission is skipped.
 * requestPermissions first shows an IllustrateDialog whose text is picked from the requested
 * permissions, then starts the system request. The dialog lives in one static field, so showing a
 * new one closes the previous one, and dismissIllustrateDialog clears it.
 * checkPermissionsGrantResults reads the arrays that such a request returns.
 */
package com.elrebex.base.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.ui.dialog.IllustrateDialog;

public class PermissionUtil
{
    /**
     * Holds at most one explanation dialog; showIllustrateDialog replaces it and
     * dismissIllustrateDialog releases it.
     */
    private static IllustrateDialog sIllustrateDialog;

    public static boolean checkPermissionsGrantResults(String[] permissions, @NonNull int[] grantResults)
    {
        // Arrays of different lengths cannot be paired index by index, so the result counts as not
        // granted.
        if (permissions.length != grantResults.length)
        {
            return false;
        }

        boolean isReadMadiaGranted = false;
        boolean isReadMadiaContain = false;
        boolean isReadImageGranted = false;
        boolean isReadImageContain = false;
        int grantAllCount = 0;
        for (int i = 0; i < grantResults.length; i++)
        {
            // The two gallery-read permissions are recorded apart instead of counted, because a
            // grant of either one is enough.
            if (TextUtils.equals(Manifest.permission.READ_EXTERNAL_STORAGE, permissions[i]))
            {
                isReadMadiaContain = true;
                isReadMadiaGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
            else if (TextUtils.equals(Manifest.permission.READ_MEDIA_IMAGES, permissions[i]))
            {
                isReadImageContain = true;
                isReadImageGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
            else
            {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {
                    grantAllCount++;
                }
            }
        }

        // 特殊处理读相册权限：任一读相册权限被授予即视为全部通过
        if (isReadMadiaGranted || isReadImageGranted)
        {
            if (isReadMadiaContain)
            {
                grantAllCount++;
            }

            if (isReadImageContain)
            {
                grantAllCount++;
            }
        }

        // Every entry must count as granted; empty arrays give 0 == 0 and return true.
        return grantAllCount == grantResults.length;
    }

    public static boolean lackCameraPermission()
    {
        return lackPermission(Manifest.permission.CAMERA);
    }

    // Android 13以上读相册需要申请READ_MEDIA_IMAGES权限
    public static boolean lackMediaReadPermission()
    {
        if (Build.VERSION.SDK_INT >= 33)
        {
            // From API 33 up, read access is reported missing only when both the old and the new
            // permission are denied.
            return lackPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && lackPermission(Manifest.permission.READ_MEDIA_IMAGES);
        }
        else
        {
            return lackPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    public static boolean lackMediaWritePermission()
    {
        if (Build.VERSION.SDK_INT >= 33)
        {
            // From API 33 up, write access is never reported missing, which matches
            // requestMediaWritePermission doing nothing there.
            return false;
        }
        return lackPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean lackPermission(String permission)
    {
        // The check uses the application context, so no Activity is needed.
        return PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(BaseApplication.getDefaultApplication(),
                permission);
    }

    public static void requestCameraPermission(FragmentActivity fragmentActivity, int requestCode)
    {
        String[] permissions = new String[]{Manifest.permission.CAMERA};
        requestPermissions(fragmentActivity, permissions, requestCode);
    }

    // Android 13以上读相册需要申请READ_MEDIA_IMAGES权限
    public static void requestMediaReadPermission(FragmentActivity fragmentActivity, int requestCode)
    {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= 33)
        {
            // Both forms are requested together so that checkPermissionsGrantResults can accept a
            // grant of either one.
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES};
        }
        requestPermissions(fragmentActivity, permissions, requestCode);
    }

    // Android 13以上不申请写相册权限
    public static void requestMediaWritePermission(FragmentActivity fragmentActivity, int requestCode)
    {
        if (Build.VERSION.SDK_INT >= 33)
        {
            return;
        }

        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermissions(fragmentActivity, permissions, requestCode);
    }


    public static void requestPermissions(FragmentActivity fragmentActivity, String[] permissions, final int requestCode)
    {
        if (fragmentActivity == null || permissions == null || permissions.length == 0)
        {
            return;
        }

        String illustrate = "";
        // 遍历验证可能有的权限
        for (String permission : permissions)
        {
            if (TextUtils.equals(Manifest.permission.READ_EXTERNAL_STORAGE, permission) ||
                    TextUtils.equals(Manifest.permission.READ_MEDIA_IMAGES, permission) ||
                    TextUtils.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permission))
            {
                illustrate = fragmentActivity.getString(R.string.storage_permission_illustrate);
                break;
            }

            if (TextUtils.equals(Manifest.permission.CAMERA, permission))
            {
                illustrate = fragmentActivity.getString(R.string.camera_permission_illustrate);
                break;
            }
        }

        if (!TextUtils.isEmpty(illustrate))
        {
            showIllustrateDialog(fragmentActivity, illustrate);
        }

        // The system request starts right after the dialog is shown, and it also runs when no
        // explanation applies or the dialog was skipped.
        ActivityCompat.requestPermissions(fragmentActivity, permissions, requestCode);
    }

    public static void dismissIllustrateDialog()
    {
        if (sIllustrateDialog != null)
        {
            sIllustrateDialog.dismissAllowingStateLoss();
        }
        // The field is cleared even when it was already null, so later calls never see a stale
        // dialog.
        sIllustrateDialog = null;
    }

    public static void showIllustrateDialog(FragmentActivity fragmentActivity, String messageStr)
    {
        if (fragmentActivity == null)
        {
            return;
        }

        // 国外版不弹框
        if (AppUtil.isForeignLocale())
        {
            return;
        }

        // Any earlier dialog is closed first so that only the newest explanation stays on screen.
        dismissIllustrateDialog();

        sIllustrateDialog = new IllustrateDialog();
        // An empty message leaves the dialog's description unset.
        if (!TextUtils.isEmpty(messageStr))
        {
            sIllustrateDialog.setIllustrateDesc(messageStr);
        }
        sIllustrateDialog.showAllowingStateLoss(fragmentActivity.getSupportFragmentManager(), "");
    }
}
