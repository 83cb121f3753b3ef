/*
 * Runs a bottom dialog that offers to download a set of typeface files, shows their total size,
 * and reports the outcome to one listener before closing itself. The map's keys are used as web
 * paths for size lookup and download, and its values as file names. Storing the map starts a
 * background size lookup whose result is written into the description on the main thread. Pressing
 * start swaps the button for a progress bar and hands keys and values to
 * DownloadUtils.downloadMultiFiles, whose callbacks drive the bar, the listener and the dismissal.
 * showDialog builds the dialog, sets the map and listener, then shows it.
 */
package com.elrebex.base.ui.edit;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;
import com.elrebex.base.ui.DownloadProgressBar;
import com.elrebex.base.ui.dialog.BaseDialog;
import com.elrebex.base.util.DownloadUtils;
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 下载字体的弹窗
 */
public class EditTypefaceDownloadDialog extends BaseDialog implements View.OnClickListener
{
    // 控件
    private TextView mDescTxtView;
    private TextView mStartDownloadTxtView;
    private DownloadProgressBar mDownloadPrg;

    // 字体下载列表
    private Map<String, String> mTypefaceDownloadList = null;
    /**
     * Called once per finished download with its success flag, and also with true when there is
     * nothing to download; cancelling does not call it.
     */
    private OnEditTypefaceDownloadListener mListener = null;

    /**
     * 更新字体的大小
     */
    private void updateTypefaceSize()
    {
        // subscribeOn(io) moves the network size lookups off the main thread, and observeOn brings
        // the result back before the TextView is touched.
        Observable.just(null)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Object, Long>()
                {
                    @Override
                    public Long call(Object o)
                    {
                        long totalFileSize = 0;
                        if (mTypefaceDownloadList != null && !mTypefaceDownloadList.isEmpty())
                        {
                            for (Map.Entry<String, String> entry : mTypefaceDownloadList.entrySet())
                            {
                                // Sizes for all keys are added up in bytes. If any lookup throws,
                                // the empty error handler below swallows it and the description
                                // keeps its layout text.
                                totalFileSize += DownloadUtils.getWebFileSize(entry.getKey());
                            }
                        }

                        return totalFileSize;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>()
                {
                    @Override
                    public void call(Long totalFileSize)
                    {
                        // A total of zero, such as from an empty map, leaves the description
                        // unchanged.
                        if (totalFileSize > 0)
                        {
                            // Bytes are converted to megabytes with two decimals. For example,
                            // 3145728 / 1024 / 1024 = 3.0, which is shown as "3.00" inside the
                            // format string.
                            mDescTxtView.setText(String.format(getString(R.string.typeface_download_desc_format), String.format("%.2f", (totalFileSize / 1024.0f / 1024.0f))));
                        }
                    }
                }, new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {

                    }
                });
    }

    @Override
    public int styleResID()
    {
        return R.style.BottomDialogTheme;
    }

    @Override
    public int getDialogHeight()
    {
        return ScreenUtil.dp2px(268);
    }

    @Override
    public int layoutResID()
    {
        return R.layout.dialog_edit_typeface_download;
    }

    @Override
    public void initView(@NonNull View converView, @Nullable Bundle savedInstanceState)
    {
        mDescTxtView = converView.findViewById(R.id.txt_desc);
        mStartDownloadTxtView = converView.findViewById(R.id.txt_start_download);
        mDownloadPrg = converView.findViewById(R.id.customv_download_progress);
        mStartDownloadTxtView.setOnClickListener(this);
        converView.findViewById(R.id.txt_cancel).setOnClickListener(this);
        // Back presses and outside taps do not close the dialog; only cancel or the end of a
        // download does.
        setCancelable(false);
    }

    @Override
    public int getDialogGravity()
    {
        return Gravity.BOTTOM;
    }

    /**
     * 开始下载字体
     */
    private void downloadTypeface()
    {
        // 隐藏下载按钮，显示下载进度条
        mStartDownloadTxtView.setVisibility(View.INVISIBLE);
        mDownloadPrg.setVisibility(View.VISIBLE);
        // 设置进度为最小值0
        mDownloadPrg.setProgress(0);
        // setTypefaceDownloadList ignores a null or empty map, so the field is still null here in
        // that case; the listener then gets success at once and the dialog closes.
        if (mTypefaceDownloadList == null || mTypefaceDownloadList.isEmpty())
        {
            if (mListener != null)
            {
                mListener.onEditTypefaceDownloadCompleted(true);
            }

            dismissAllowingStateLoss();
            return;
        }

        // 开始下载
        List<String> filePathList = new ArrayList<>();
        // Both lists are filled in the same pass over the map, so index i in each belongs to the
        // same entry.
        List<String> fileNameList = new ArrayList<>();
        for (Map.Entry<String, String> entry : mTypefaceDownloadList.entrySet())
        {
            filePathList.add(entry.getKey());
            fileNameList.add(entry.getValue());
        }
        DownloadUtils.downloadMultiFiles(filePathList, fileNameList, new DownloadUtils.OnDownloadCallback()
        {
            @Override
            public void onDownloadProgress(float progress)
            {
                // The callback value is multiplied by 100 and truncated, so 0.456 becomes 45.
                mDownloadPrg.setProgress((int) (progress * 100));
            }

            @Override
            public void onDownloadFinish(boolean success)
            {
                if (mListener != null)
                {
                    mListener.onEditTypefaceDownloadCompleted(success);
                }

                // The outer instance is named explicitly because this runs inside the anonymous
                // callback. dismissAllowingStateLoss avoids an exception if the host state has
                // already been saved.
                EditTypefaceDownloadDialog.this.dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (R.id.txt_start_download == id)
        {
            downloadTypeface();
        }
        else if (R.id.txt_cancel == id)
        {
            // Closes without notifying the listener.
            dismissAllowingStateLoss();
        }
    }

    /**
     * 设置字体下载列表
     *
     * @param typefaceDownloadList
     */
    public void setTypefaceDownloadList(Map<String, String> typefaceDownloadList)
    {
        // A null or empty map is ignored, which keeps any previous map and skips the size lookup.
        if (typefaceDownloadList == null || typefaceDownloadList.isEmpty())
        {
            return;
        }

        mTypefaceDownloadList = typefaceDownloadList;
        updateTypefaceSize();
    }

    public void setOnEditTypefaceDownloadListener(OnEditTypefaceDownloadListener listener)
    {
        mListener = listener;
    }

    /**
     * 显示弹窗
     *
     * @param typefaceDownloadList 字体下载列表
     * @param listener             字体下载完成监听器
     */
    public static void showDialog(FragmentManager fragmentManager, Map<String, String> typefaceDownloadList, OnEditTypefaceDownloadListener listener)
    {
        // With no FragmentManager nothing is shown and the listener is never called.
        if(fragmentManager == null)
        {
            return;
        }

        EditTypefaceDownloadDialog dialog = new EditTypefaceDownloadDialog();
        dialog.setTypefaceDownloadList(typefaceDownloadList);
        dialog.setOnEditTypefaceDownloadListener(listener);
        dialog.showAllowingStateLoss(fragmentManager, "");
    }

    /**
     * 字体下载完成监听器
     */
    public interface OnEditTypefaceDownloadListener
    {
        /**
         * 字体下载完成回调
         *
         * @param success 是否成功
         */
        void onEditTypefaceDownloadCompleted(boolean success);
    }
}
