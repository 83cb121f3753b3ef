/*
 * Turns share requests for images, text, videos and web links into calls to platform apps through
 * the singleton from getInstance. Each public entry point first checks its arguments and that the
 * target app is installed, which shows a toast if it is missing. Some entry points also check
 * storage permission and stop after asking for it. Remote images and TikTok videos are first
 * downloaded to freshly named local paths while a loading dialog is shown. The dialog is dismissed
 * from the download callback. Local images then either go to the private intent builders for the
 * MORE, MESSENGER and INSTAGRAM types or are passed to BaseApplication's platform handlers
 * together with the watermark type.
 */
package com.elrebex.base.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Const;
import com.elrebex.base.PlatformType;
import com.elrebex.base.R;
import com.elrebex.base.model.DesignContent;
import com.elrebex.base.model.DesignContentItem;
import com.elrebex.base.util.AppUtil;
import com.elrebex.base.util.DownloadUtils;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.StringUtil;
import com.elrebex.base.util.ToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ShareManager
{
    public static final int MEDIA_TYPE_IMAGE = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
    /**
     * Lazily created single instance; it is only assigned inside getInstance.
     */
    private static ShareManager mInstance;

    /**
     * Returns true when write access is already held. Otherwise it fires a request with
     * Const.PERMISSION_ASK_CODE and returns false without waiting for the answer, so the caller
     * stops and the user has to start the share again after granting.
     */
    private boolean checkAndRequestStoragePermission(FragmentActivity activity)
    {
        if(PermissionUtil.lackMediaWritePermission())
        {
            PermissionUtil.requestMediaWritePermission(activity, Const.PERMISSION_ASK_CODE);
            return false;
        }
        return true;
    }

    /**
     * WECHAT and MOMENTS both require the WECHAT app, and QQ and QZONE both require the QQ app.
     * Instagram and Messenger are checked by package name instead. Any other type, including MORE,
     * TIKTOK and FACEBOOK, counts as installed because isAppInstalled starts as true.
     */
    private boolean checkAppInstalled(Activity activity, int platformType)
    {
        boolean isAppInstalled = true;
        switch (platformType)
        {
            case PlatformType.PLATFORM_TYPE_WECHAT:
            case PlatformType.PLATFORM_TYPE_MOMENTS:
                if(!BaseApplication.getDefaultApplication().checkAppInstalled(activity, PlatformType.PLATFORM_TYPE_WECHAT))
                {
                    isAppInstalled = false;
                    ToastUtil.showShort(R.string.please_install_wechat);
                }
                break;
            case PlatformType.PLATFORM_TYPE_QQ:
            case PlatformType.PLATFORM_TYPE_QZONE:
                if(!BaseApplication.getDefaultApplication().checkAppInstalled(activity, PlatformType.PLATFORM_TYPE_QQ))
                {
                    isAppInstalled = false;
                    ToastUtil.showShort(R.string.please_install_qq);
                }
                break;
            case PlatformType.PLATFORM_TYPE_INSTAGRAM:
                if(!AppUtil.checkAppInstalled(activity, "com.instagram.android"))
                {
                    isAppInstalled = false;
                    ToastUtil.showShort("Please install Instagram");
                }
                break;
            case PlatformType.PLATFORM_TYPE_MESSENGER:
                if(!AppUtil.checkAppInstalled(activity, "com.facebook.orca"))
                {
                    isAppInstalled = false;
                    ToastUtil.showShort("Please install Messenger");
                }
                break;
            default:break;
        }
        return isAppInstalled;
    }

    public static ShareManager getInstance()
    {
        // Double-checked creation: the second null test inside the lock stops two threads that
        // both saw null from each building an instance.
        if (mInstance == null)
        {
            synchronized (ShareManager.class)
            {
                if (mInstance == null)
                {
                    mInstance = new ShareManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * For each path it decodes the file, watermarks a mutable copy, and inserts the result into
     * the MediaStore gallery to get a content URI. Every image is inserted, but the intent carries
     * only the first URI.
     */
    private void shareImagesToInstagramImpl(Activity activity, List<String> picPaths, EditUtils.WATER_MARKER_TYPE markType)
    {
        if(activity == null || picPaths == null || picPaths.isEmpty())
        {
            return;
        }

        ArrayList<Uri> imageList = new ArrayList<Uri>();
        for (int i = 0; i < picPaths.size(); i++)
        {
            String path = picPaths.get(i);

            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // Bitmaps decoded with default options are immutable, so a mutable ARGB_8888 copy is
            // made before it is handed to the watermark step.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // 水印
            bitmap = EditUtils.getWatermarkBitmap(activity, bitmap, markType);
            // insertImage writes a new gallery entry on every call and returns its URI as a
            // string, which is parsed back into a Uri here.
            Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, null, null));
            imageList.add(imageUri);
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageList.get(0));
        intent.putExtra(Intent.EXTRA_TITLE, "");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // setPackage sends the intent straight to that package with no chooser. If no activity in
        // that package matches, startActivity throws.
        intent.setPackage("com.instagram.android");
        activity.startActivity(intent);
    }

    /**
     * Follows the same decode, watermark and gallery-insert path as the Instagram variant, but
     * attaches the whole URI list.
     */
    private void shareImagesToMessengerImpl(Activity activity, List<String> picPaths, EditUtils.WATER_MARKER_TYPE markType)
    {
        if(activity == null || picPaths == null || picPaths.isEmpty())
        {
            return;
        }

        ArrayList<Uri> imageList = new ArrayList<Uri>();
        for (int i = 0; i < picPaths.size(); i++)
        {
            String path = picPaths.get(i);

            Bitmap bitmap = BitmapFactory.decodeFile(path);
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // 水印
            bitmap = EditUtils.getWatermarkBitmap(activity, bitmap, markType);
            Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, null, null));
            imageList.add(imageUri);
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("image/*");
        // All inserted URIs go under EXTRA_STREAM as a single parcelable list, in the same order
        // as picPaths.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageList);
        intent.putExtra(Intent.EXTRA_TITLE, "");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setPackage("com.facebook.orca");
        activity.startActivity(intent);
    }

    /**
     * Shares only the first path through the system chooser. It saves the watermarked bitmap to a
     * new file and exposes it through FileProvider instead of the gallery. A failure to decode,
     * copy or save returns silently, and no toast is shown.
     */
    private void shareImagesToMoreImpl(Activity activity, List<String> picPaths, EditUtils.WATER_MARKER_TYPE markType)
    {
        if(activity == null || picPaths == null || picPaths.isEmpty())
        {
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(picPaths.get(0));
        if(bitmap == null)
        {
            return;
        }
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if(bitmap == null)
        {
            return;
        }
        // 水印
        bitmap = EditUtils.getWatermarkBitmap(activity, bitmap, markType);

        // 保存到本地
        String extentionName = StringUtil.getExtensionName(picPaths.get(0));
        // TextUtils.equals is case-sensitive, so only an exact "png" result chooses PNG output;
        // for example "PNG" takes the other branch.
        boolean isPngFormat = TextUtils.equals(extentionName, "png");
        // A random UUID file name means repeated shares never overwrite an earlier file.
        String picPath = PathUtil.getDesignPicturePath(UUID.randomUUID().toString(), isPngFormat);
        if(!ImageUtil.saveBitmapToPath(bitmap, picPath, isPngFormat))
        {
            return;
        }
        // The authority comes from FileUtil, so it must match the FileProvider declared for this
        // app or getUriForFile throws.
        Uri imageUri = FileProvider.getUriForFile(activity, FileUtil.getFileProviderAuthority(activity), new File(picPath));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * Collects each item's image URL in list order and derives the watermark type from the
     * content's VIP and purchase flags. It then calls the full shareImages overload, so all of
     * that method's checks and download handling apply.
     */
    public void shareDesignContent(FragmentActivity activity, int platformType, DesignContent designContent, String title, String text)
    {
        //check params.
        if(activity == null || designContent == null || designContent.getItemList() == null || designContent.getItemList().isEmpty())
        {
            return;
        }

        List<String> picPaths = new ArrayList<>();
        for(DesignContentItem item : designContent.getItemList())
        {
            picPaths.add(item.getImageURL());
        }

        EditUtils.WATER_MARKER_TYPE waterMarkerType = EditUtils.getWatermarkType(designContent.isVip(), designContent.isBuy());
        getInstance().shareImages(activity, platformType, picPaths, title, text, waterMarkerType);
    }

    /**
     * 分享图片
     */
    public void shareImages(FragmentActivity activity, int platformType, List<String> picPaths, String title, String text)
    {
        // Convenience overload that shares with NONE_MARKER, which means no watermark is
        // requested.
        shareImages(activity, platformType, picPaths, title, text, EditUtils.WATER_MARKER_TYPE.NONE_MARKER);
    }

    /**
     * 分享文本
     */
    public void shareText(FragmentActivity activity, int platformType, String title)
    {
        // An empty or null title ends the call before any install check or toast.
        if (activity == null || TextUtils.isEmpty(title))
        {
            return;
        }

        // 检测App是否安装
        if(!checkAppInstalled(activity, platformType))
        {
            return;
        }

        // QQ and TIKTOK end here with no share and no message to the user, even after passing the
        // install check.
        if(PlatformType.PLATFORM_TYPE_QQ == platformType || PlatformType.PLATFORM_TYPE_TIKTOK == platformType)
        {
            return;
        }

        if (PlatformType.PLATFORM_TYPE_MORE == platformType)
        {
            // MORE uses a plain-text chooser and sends the title as the body text. Every other
            // type is forwarded to BaseApplication.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
        }
        else
        {
            BaseApplication.getDefaultApplication().shareTextToPlatform(activity, platformType, title);
        }
    }

    public void shareVideo(FragmentActivity activity, int platformType, String videoPath, String text, String desc)
    {
        //校验参数
        if (activity == null || TextUtils.isEmpty(videoPath))
        {
            return;
        }

        // 检测App是否安装
        if(!checkAppInstalled(activity, platformType))
        {
            return;
        }

        //判断目前对应平台类型是否支持直接分享视频
        boolean isPlatformSupported = false;
        // Only WECHAT, MOMENTS, QQ and QZONE receive the given path directly. TIKTOK is downloaded
        // first. Every other type matches neither branch, and the call does nothing.
        switch(platformType)
        {
            case PlatformType.PLATFORM_TYPE_WECHAT:
            case PlatformType.PLATFORM_TYPE_MOMENTS:
            case PlatformType.PLATFORM_TYPE_QQ:
            case PlatformType.PLATFORM_TYPE_QZONE:
                isPlatformSupported = true;
                break;
            default:
                break;
        }

        if(isPlatformSupported)
        {
            List<String> videoPaths = new ArrayList<>();
            videoPaths.add(videoPath);
            // The path is passed as given, so a remote URL is forwarded without being downloaded.
            BaseApplication.getDefaultApplication().shareVideoToPlatform(activity, platformType, videoPaths, text, desc);
        }
        else if(PlatformType.PLATFORM_TYPE_TIKTOK == platformType)
        {
            // 需要先将视频下载到本地
            if(!checkAndRequestStoragePermission(activity))
            {
                return;
            }
            // The video is saved under a fresh UUID name and the share uses that local path. The
            // loading dialog stays up until the callback runs.
            String saveVideoPath = PathUtil.getDesignVideoPath(UUID.randomUUID().toString());
            ProgressUtils.showLoadingDialog(activity, activity.getString(R.string.sharing), 0);
            DownloadUtils.downloadSingleFile(videoPath, saveVideoPath, new DownloadUtils.OnDownloadCallback()
            {
                @Override
                public void onDownloadFinish(boolean isSuccess)
                {
                    if(isSuccess)
                    {
                        List<String> videoPaths = new ArrayList<>();
                        videoPaths.add(saveVideoPath);
                        BaseApplication.getDefaultApplication().shareVideoToPlatform(activity, platformType, videoPaths, text, desc);
                    }
                    else
                    {
                        ToastUtil.showShort(R.string.download_file_failed);
                    }
                    // The dialog is dismissed on both success and failure, after the platform
                    // share call has returned.
                    ProgressUtils.dismissLoadingDialog();
                }

                @Override
                public void onDownloadProgress(float process)
                {

                }
            });
        }
    }

    /**
     * 分享图片
     */
    public void shareImages(FragmentActivity activity,
                            int platformType, List<String> picPaths,
                            String title, String text,
                            EditUtils.WATER_MARKER_TYPE markType)
    {
        // Checks run in this order: arguments, then app installed, then storage permission. The
        // first failure returns, and only the permission step has a side effect, the permission
        // request.
        if (activity == null || picPaths == null || picPaths.isEmpty())
        {
            return;
        }

        // 检测App是否安装
        if(!checkAppInstalled(activity, platformType))
        {
            return;
        }

        // 检测存储权限
        if(!checkAndRequestStoragePermission(activity))
        {
            return;
        }

        //分享类型
        if (platformType == PlatformType.PLATFORM_TYPE_WECHAT
                || PlatformType.PLATFORM_TYPE_MOMENTS == platformType
                || PlatformType.PLATFORM_TYPE_QQ == platformType
                || PlatformType.PLATFORM_TYPE_QZONE == platformType
                || PlatformType.PLATFORM_TYPE_TIKTOK == platformType
                || PlatformType.PLATFORM_TYPE_MORE == platformType
                || PlatformType.PLATFORM_TYPE_FACEBOOK == platformType
                || PlatformType.PLATFORM_TYPE_MESSENGER == platformType
                || PlatformType.PLATFORM_TYPE_INSTAGRAM == platformType)
        {
            // Only the nine listed types get this far. Any other type returns silently, having
            // already passed the permission check.
            String picFilePath;
            final List<String> dstPathList = new ArrayList<>();
            // One destination is made per source at the same index, so picPaths.get(i) downloads
            // to dstPathList.get(i). Each destination's PNG flag follows its own source extension.
            for (int i = 0; i < picPaths.size(); i++)
            {
                String extentionName = StringUtil.getExtensionName(picPaths.get(i));
                picFilePath = PathUtil.getDesignPicturePath(UUID.randomUUID().toString(), TextUtils.equals(extentionName, "png"));
                dstPathList.add(picFilePath);
            }

            // The dialog is shown before the branch. Downloads dismiss it in the callback, and
            // local shares dismiss it right after dispatch.
            ProgressUtils.showLoadingDialog(activity, activity.getString(R.string.sharing), 0);
            DownloadUtils.OnDownloadCallback downloadCallback = new DownloadUtils.OnDownloadCallback()
            {
                @Override
                public void onDownloadFinish(boolean allSuccess)
                {
                    // When allSuccess is false, nothing is shared, not even the files that did
                    // download, and only a failure toast is shown.
                    if(allSuccess)
                    {
                        // 分享时添加水印
                        if(PlatformType.PLATFORM_TYPE_MORE == platformType)
                        {
                            // MORE, MESSENGER and INSTAGRAM build intents here. The remaining
                            // listed types (WECHAT, MOMENTS, QQ, QZONE, TIKTOK, FACEBOOK) go to
                            // BaseApplication with markType.
                            shareImagesToMoreImpl(activity, dstPathList, markType);
                        }
                        else if(PlatformType.PLATFORM_TYPE_MESSENGER == platformType)
                        {
                            shareImagesToMessengerImpl(activity, dstPathList, markType);
                        }
                        else if(PlatformType.PLATFORM_TYPE_INSTAGRAM == platformType)
                        {
                            shareImagesToInstagramImpl(activity, dstPathList, markType);
                        }
                        else
                        {
                            BaseApplication.getDefaultApplication().shareImageToPlatform(activity, platformType, dstPathList, title, text,
                                    markType);
                        }
                    }
                    else
                    {
                        ToastUtil.showShort(R.string.download_file_failed);
                    }
                    ProgressUtils.dismissLoadingDialog();
                }

                @Override
                public void onDownloadProgress(float process)
                {
                }
            };

            if(picPaths.get(0).startsWith("http") || picPaths.get(0).startsWith("https"))
            {
                if (picPaths.size() == 1)
                {
                    // A single remote image uses the single-file download. The callback's
                    // allSuccess then reflects just that one file.
                    DownloadUtils.downloadSingleFile(picPaths.get(0), dstPathList.get(0), downloadCallback);
                }
                else
                {
                    DownloadUtils.downloadMultiFiles(picPaths, dstPathList, downloadCallback);
                }
            }
            else
            {
                // Local paths are shared in place, and the generated dstPathList entries are not
                // written.
                if(PlatformType.PLATFORM_TYPE_MORE == platformType)
                {
                    shareImagesToMoreImpl(activity, picPaths, markType);
                }
                else if(PlatformType.PLATFORM_TYPE_MESSENGER == platformType)
                {
                    shareImagesToMessengerImpl(activity, picPaths, markType);
                }
                else if(PlatformType.PLATFORM_TYPE_INSTAGRAM == platformType)
                {
                    shareImagesToInstagramImpl(activity, picPaths, markType);
                }
                else
                {
                    BaseApplication.getDefaultApplication().shareImageToPlatform(activity, platformType, picPaths, title, text, markType);
                }
                // This branch runs synchronously, so the dialog can be dismissed as soon as
                // dispatch returns.
                ProgressUtils.dismissLoadingDialog();
            }
        }
    }

    public void shareWeb(FragmentActivity activity, int platformType, String url, String iconUrl,
                         String title, String text)
    {
        // An empty iconUrl stops the share here, before Glide is asked to load anything.
        if(activity == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(iconUrl))
        {
            return;
        }
        // 检测App是否安装
        if(!checkAppInstalled(activity, platformType))
        {
            return;
        }

        // TIKTOK is rejected before the icon load, so no dialog appears for it.
        if(PlatformType.PLATFORM_TYPE_TIKTOK == platformType)
        {
            return;
        }

        ProgressUtils.showLoadingDialog(activity, activity.getString(R.string.sharing), 0);
        // Glide loads the icon asynchronously. The overload taking a Bitmap runs only from
        // onResourceReady, and the dialog is closed on both the failure path and the success path.
        Glide.with(activity).asBitmap().load(iconUrl).into(new CustomTarget<Bitmap>()
        {
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder)
            {

            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable)
            {
                ToastUtil.showShort(R.string.download_file_failed);
                ProgressUtils.dismissLoadingDialog();
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
            {
                // This call repeats the argument and install checks in the Bitmap overload. The
                // overload can be called directly and does not depend on this path.
                shareWeb(activity, platformType, url, resource, title, text);
                ProgressUtils.dismissLoadingDialog();
            }
        });
    }

    /**
     * 分享网址
     */
    public void shareWeb(FragmentActivity activity, int platformType, String url, Bitmap iconBitmap, String title, String text)
    {
        //校验参数
        if (activity == null || TextUtils.isEmpty(url) || iconBitmap == null)
        {
            return;
        }

        // 检测App是否安装
        if(!checkAppInstalled(activity, platformType))
        {
            return;
        }

        // Repeated here because callers can reach this overload directly with a Bitmap.
        if(PlatformType.PLATFORM_TYPE_TIKTOK == platformType)
        {
            return;
        }

        // 检测存储权限
        if(PlatformType.PLATFORM_TYPE_QQ == platformType || PlatformType.PLATFORM_TYPE_QZONE == platformType)
        {
            // Only QQ and QZONE need storage permission before a web share. Other types go
            // straight to BaseApplication.
            if(!checkAndRequestStoragePermission(activity))
            {
                return;
            }
        }

        //根据平台类型分享操作
        BaseApplication.getDefaultApplication().shareWebToPlatform(activity, platformType, url, iconBitmap, title, text);
    }
}
