/*
 * Plain Dialog that shows an app update prompt built from an AppUpdateInfo and downloads the new
 * APK when its progress bar is tapped. The download writes to apk/new_version.apk under the app's
 * files directory and pushes progress to the bar and to an optional OnClickDown listener. On
 * success it closes the dialog and launches the system installer through a FileProvider uri. The
 * isDownloading flag blocks a second tap until the download reports it has finished. The dialog
 * cannot be cancelled; its close text is the only exit, and on a forced upgrade that also ends the
 * process.
 */
package com.elrebex.base.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseAppUpdateResponse;
import com.elrebex.base.model.AppUpdateInfo;
import com.elrebex.base.ui.AppUpdateProgressBar;
import com.elrebex.base.util.DownloadUtils;

import java.io.File;

public class AppUpdateDialog extends Dialog {

    TextView mContentTextView;
    TextView versionName;
    private TextView tv_title;
    private AppUpdateProgressBar progressBar;
    private Context context;
    private AppUpdateInfo app;
    private boolean isDownloading = false;
    private OnClickDown onDownListener;
    private File apkFile;
    private boolean isMainShow;

    public AppUpdateDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    /**
     * The fields must be set before init, because init reads app to fill in the texts and the
     * click handlers later read context and isMainShow.
     */
    public AppUpdateDialog(Context context, AppUpdateInfo app, boolean isMainShow) {
        super(context);
        this.context = context;
        this.app = app;
        this.isMainShow = isMainShow;
        init();
    }

    /**
     * Any earlier file is deleted first, so the downloader always writes to an empty target. mkdir
     * creates only the last directory level; that is enough because getFilesDir creates the files
     * directory if it is missing.
     */
    private void donwload() {
        progressBar.setProgress(0);
        String dirPath = getContext().getFilesDir().getPath() + "/apk/";
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }

        apkFile = new File(dirPath + "new_version.apk");
        if (apkFile.exists()) {
            apkFile.delete();
        }
        DownloadUtils.downloadSingleFile(app.getApkUrl(), dirPath + "new_version.apk", new DownloadUtils.OnDownloadCallback()
        {
            @Override
            public void onDownloadFinish(boolean isSuccess)
            {
                // getInstallAppIntent starts the installer itself, so only that side effect
                // matters here.
                if (isSuccess) {
                    progressBar.setProgress(100);
                    dismiss();
                    getInstallAppIntent(context, apkFile);
                    isDownloading = false;
                } else {
                    isDownloading = false;
                    // Failure puts the bar back into state 101, the same state init sets. It also
                    // clears isDownloading so the user can tap again.
                    progressBar.setState(101);
                }
            }

            @Override
            public void onDownloadProgress(float progress)
            {
                // Progress arrives as a fraction scaled by 100. For example, 0.375 becomes
                // (int)37.5 = 37 for both the bar and the listener.
                progressBar.setProgress((int) (progress * 100));
                if (onDownListener != null) {
                    onDownListener.setNotify((int) (progress * 100));
                }
            }
        });
    }

    /**
     * Builds an ACTION_VIEW intent for the APK and starts it. It returns the intent, or null if
     * building or starting it threw. FLAG_ACTIVITY_NEW_TASK lets it start from a non-Activity
     * context.
     */
    public static Intent getInstallAppIntent(Context ctxt, File appFile) {
        final Intent installAppIntent = new Intent(android.content.Intent.ACTION_VIEW);
        try {
            installAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= 24) {
                installAppIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                Uri apkUri = FileProvider.getUriForFile(ctxt,
                        ctxt.getApplicationContext().getPackageName() + ".provider.PhotoFileProvider",
                        appFile);
                installAppIntent.setDataAndType(apkUri,
                        "application/vnd.android.package-archive");

            } else {
                installAppIntent.setDataAndType(Uri.fromFile(appFile), "application/vnd.android.package-archive");
            }

            ctxt.startActivity(installAppIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.v("qwe", "e = " + ex.toString() + "  appFile = " + appFile.toString());
            return null;
        }
        return installAppIntent;
    }

    private void init() {
        // contentView is inflated without a parent, so the width and dim settings below are
        // applied to the window's layout params instead.
        View contentView = getLayoutInflater().inflate(R.layout.dialog_app_update, null);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        setContentView(contentView);

        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Example: on a display 1080 px wide the dialog is (int)(1080 * 0.88) = 950 px wide.
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.88f);
        lp.dimAmount = 0.8f;
        dialogWindow.setAttributes(lp);
        mContentTextView = (TextView) contentView.findViewById(R.id.tv_update_info);
        versionName = (TextView) contentView.findViewById(R.id.tv_version_name);
        progressBar = (AppUpdateProgressBar) contentView.findViewById(R.id.progress_bar);
        tv_title = (TextView) contentView.findViewById(R.id.tv_title);

        // The bar starts in state 101 at full progress until the user taps it.
        progressBar.setState(101);
        progressBar.setProgress(100);
        TextView close = (TextView) contentView.findViewById(R.id.tv_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // forced upgrade: closing the dialog exits the app
                if(app.getForceUpgrade() == 1)
                {
                    System.exit(0);
                }
            }
        });

        if (app.getVersionName() != null) {
            versionName.setText(app.getVersionName());
        }
        if (app.getRemark() != null) {
            mContentTextView.setText(app.getRemark());
        }
        if (app.getTitle() != null) {
            tv_title.setText(app.getTitle());
        }
        if (app.getBtnText() != null) {
            progressBar.setText(app.getBtnText());
        }
        // Not cancelable, so back presses and outside touches cannot close it; only the close text
        // does.
        setCancelable(false);

        progressBar.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onClick(View v) {
                // Guards against repeated taps. The flag is cleared only in onDownloadFinish.
                if (isDownloading) {
                    return;
                }
                isDownloading = true;
                donwload();
                progressBar.setState(102);

                // When isMainShow is set, the server is also told about the tap, with the package
                // name, channel and version code, while the download runs.
                if (isMainShow) {
                    Api.getInstance().getAppUpdateInfoConfirm(context.getPackageName(), app.getChannel(), app.getVersionCode())
                            .subscribe(new ApiListener<BaseAppUpdateResponse<Integer>>()
                            {
                                @Override
                                public void onCompleted()
                                {
                                    super.onCompleted();
                                }

                                @Override
                                public void onError(Throwable e)
                                {
                                    super.onError(e);
                                }

                                @Override
                                public void onResponse(BaseAppUpdateResponse<Integer> response)
                                {

                                }
                            });
                }
            }
        });

    }


    /**
     * dismiss and show catch and drop exceptions from the base Dialog, so a failed show or dismiss
     * leaves the app running. The download callback relies on this dismiss.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnDownListener(OnClickDown onDownListener) {
        this.onDownListener = onDownListener;
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {

        }

    }

    public interface OnClickDown {
        public void setNotify(int progress);
    }
}
