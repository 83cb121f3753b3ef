/*
 * Networking helpers. Single and batched file downloads are queued through the okdownload
 * DownloadTask API, and their progress and completion are reported through OnDownloadCallback.
 * Plain GET requests go through a shared OkHttpClient, with results posted to a shared Handler and
 * reported through OnRequestCallback. requestUrlAndSaveFile chains onto resuestUrl and writes the
 * response body to a file before reporting. getWebFileSize is synchronous and opens a connection
 * on the calling thread.
 */
package com.elrebex.base.util;

import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtils {
    /**
     * One client shared by every request so connections and threads are reused.
     */
    private static OkHttpClient mOkHttpClient = new OkHttpClient();
    /**
     * The no-argument Handler binds to the looper of the thread that initialises this class;
     * request results are delivered on that thread.
     */
    private static Handler mMainHandle = new Handler();

    public interface OnDownloadCallback {
        /**
         * percent is a fraction from 0 to 1, not 0 to 100.
         */
        void onDownloadProgress(float percent);

        void onDownloadFinish(boolean isSuccess);
    }

    public interface OnRequestCallback {
        void onRequestCompleted(boolean isSuccess, String response);
    }

    /**
     * 下载单个文件
     */
    public static void downloadSingleFile(String urlStr, String dstFilePath, OnDownloadCallback callback) {
        // Invalid input returns silently, so the callback is never invoked in that case.
        if (TextUtils.isEmpty(urlStr) || TextUtils.isEmpty(dstFilePath)) {
            return;
        }

        // The destination is split into a directory and a file name because DownloadTask.Builder
        // takes them separately.
        String path = FileUtil.getFileRootPath(dstFilePath);
        String filename = FileUtil.getFileNameWithSuffix(dstFilePath);
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(filename)) {
            return;
        }

        DownloadTask task = new DownloadTask.Builder(urlStr, path, filename)
                .setMinIntervalMillisCallbackProcess(100) //监听回调时间间隔
                .setPassIfAlreadyCompleted(false) // 已完成的文件不跳过，重新下载
                .setConnectionCount(1)
                .build();

        task.enqueue(new DownloadListener1() {
            @Override
            public void taskStart(@NonNull DownloadTask task, @NonNull Listener1Assist.Listener1Model model) {
            }

            @Override
            public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {
            }

            @Override
            public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
                if (callback != null) {
                    // Reports the raw fraction downloaded so far, at most every 100 ms as set on
                    // the builder.
                    callback.onDownloadProgress((float) currentOffset / totalLength);
                }
            }

            @Override
            public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {

            }

            @Override
            public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull Listener1Assist.Listener1Model model) {
                if (callback != null) {
                    // Success means only that okdownload ended with COMPLETED; cancelled, errored
                    // or otherwise ended tasks report false.
                    callback.onDownloadFinish(EndCause.COMPLETED == cause);
                }
            }
        });
    }

    public static void downloadMultiFiles(List<String> urls, List<String> dstFilePaths, OnDownloadCallback callback) {
        if (urls == null || dstFilePaths == null) {
            return;
        }

        int length = urls.size();
        // Lists of different sizes return without invoking the callback.
        if (length != dstFilePaths.size()) {
            return;
        }

        List<DownloadTask> downloadTasks = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            String urlStr = urls.get(i);
            String path = FileUtil.getFileRootPath(dstFilePaths.get(i));
            String filename = FileUtil.getFileNameWithSuffix(dstFilePaths.get(i));
            // Entries with an empty URL or an unusable path are skipped, so fewer tasks than
            // inputs may be queued.
            if (TextUtils.isEmpty(urlStr) || TextUtils.isEmpty(path) || TextUtils.isEmpty(filename)) {
                continue;
            }
            // 先建目录：同时下载到同一新目录时，各任务建目录会互相冲突而失败
            PathUtil.createPath(path);

            DownloadTask task = new DownloadTask.Builder(urlStr, path, filename)
                    .setMinIntervalMillisCallbackProcess(100) //监听回调时间间隔
                    .setConnectionCount(1)
                    .build();
            downloadTasks.add(task);
        }

        // One-element arrays let the anonymous listener update these counters, since captured
        // locals must be effectively final.
        final int[] finishedCount = {0};
        int length1 = downloadTasks.size();
        if (length1 == 0) {
            if (callback != null) {
                // No task was queued: success only if both input lists were empty; if every entry
                // was skipped, this reports failure.
                callback.onDownloadFinish(length == 0);
            }
            return;
        }
        final boolean[] isFailed = {false};
        // Maps each task id to that task's share of the total, each share weighted by 1/length1.
        final Map<String, Float> downloadProcess = new HashMap<>();

        DownloadTask[] params = new DownloadTask[length1];
        downloadTasks.toArray(params);

        DownloadTask.enqueue(params, new DownloadListener1() {
            @Override
            public void taskStart(@NonNull DownloadTask task, @NonNull Listener1Assist.Listener1Model model) {
            }

            @Override
            public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {
            }

            @Override
            public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
                // Each task contributes its own fraction divided by the task count, e.g. with 4
                // tasks a half-finished one adds 0.125; the sum over all entries is the overall
                // progress.
                downloadProcess.put(String.valueOf(task.getId()), (float) currentOffset / totalLength / length1);

                if (callback != null) {
                    float allProcess = 0;
                    if (downloadProcess.containsKey(String.valueOf(task.getId()))) {
                        Iterator<Map.Entry<String, Float>> iterator = downloadProcess.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Float> next = iterator.next();
                            allProcess += next.getValue();
                        }
                    }
                    callback.onDownloadProgress(allProcess);
                }
            }

            @Override
            public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {

            }

            @Override
            public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull Listener1Assist.Listener1Model model) {
                // A finished task counts as its full 1/length1 share whether it succeeded or not,
                // so overall progress can reach 1.
                downloadProcess.put(String.valueOf(task.getId()), 1.0f / length1);
                finishedCount[0]++;
                // A task counts as failed if it did not end COMPLETED or if its file is missing on
                // disk.
                if (EndCause.COMPLETED != cause || task.getFile() == null || !task.getFile().exists()) {
                    isFailed[0] = true;
                }

                // Finish is reported once, after every queued task has ended, with success only if
                // none failed.
                if (finishedCount[0] >= length1) {
                    if (callback != null) {
                        callback.onDownloadFinish(!isFailed[0]);
                    }

                }
            }
        });
    }

    //获取链接地址文件大小
    public static int getWebFileSize(String webFileAddress) {
        // Returns 0 for a malformed URL or an I/O error; a server that sends no length makes
        // getContentLength return -1.
        URL url = null;
        try {
            url = new URL(webFileAddress);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return 0;
        }

        int fileLength = 0;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            fileLength = conn.getContentLength();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return fileLength;
    }

    // 请求 URL 并把返回结果保存到文件
    public static void requestUrlAndSaveFile(String url, final String dstFilePath, final OnRequestCallback callback) {
        // Invalid input returns without invoking the callback.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dstFilePath)) {
            return;
        }

        String path = FileUtil.getFileRootPath(dstFilePath);
        String filename = FileUtil.getFileNameWithSuffix(dstFilePath);
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(filename)) {
            return;
        }

        // The file is written only inside the success callback, so a failed request never touches
        // dstFilePath.
        resuestUrl(url, new OnRequestCallback() {
            @Override
            public void onRequestCompleted(boolean isSuccess, String response) {
                if (isSuccess) {
                    try {
                        // 把返回文件保存到指定文件
                        FileOutputStream fileOutputStream = new FileOutputStream(dstFilePath);
                        try {
                            // The body text is re-encoded with the platform default charset, so
                            // binary responses may not round-trip.
                            fileOutputStream.write(response.getBytes());
                        } finally {
                            fileOutputStream.close();
                        }
                        if (callback != null) {
                            // Success is reported only after the stream has closed; any write or
                            // open failure reports false with a null response.
                            callback.onRequestCompleted(true, response);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onRequestCompleted(false, null);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onRequestCompleted(false, null);
                    }
                }
            }
        });
    }

    /**
     * Issues an asynchronous GET and reports on the Handler's thread; an empty URL returns without
     * invoking the callback.
     */
    public static void resuestUrl(String url, final OnRequestCallback callback) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Request request = new Request.Builder()
                .url(url)
                .build();

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Network failures are reported as false with a null response.
                mMainHandle.post(() -> {
                    if (callback != null) {
                        callback.onRequestCompleted(false, null);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                final boolean isSuccess = response.isSuccessful();
                // The body is read on OkHttp's callback thread before posting, since reading it on
                // the Handler's thread could block it.
                String body = response.body().string();
                mMainHandle.post(() -> {
                    if (callback != null) {
                        // Non-2xx responses report false and drop the body, passing null.
                        callback.onRequestCompleted(isSuccess, isSuccess ? body : null);
                    }
                });
            }
        });
    }
}
