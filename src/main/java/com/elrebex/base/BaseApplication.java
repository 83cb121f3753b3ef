/*
 * Keeps a process-wide static reference to the application, initializes LitePal and a lifecycle
 * callback that maintains an ordered stack of live activities, and runs a second, deferred setup
 * step once when laterInitialize is called. The stack feeds getTopActivity, getTopValidActivity
 * and resetAndRestartMainActivity. The sharing, login, payment and reporting hooks are empty or
 * immediately report a fixed result, so callers get a failure or nothing rather than an error.
 * getMainHandler creates its Handler on first use.
 */
package com.elrebex.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrebex.base.activity.MainActivity;
import com.elrebex.base.edit.CanvasEditManager;
import com.elrebex.base.manager.AppConfigManager;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.PathUtil;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class BaseApplication extends Application {
    /**
     * Assigned in the constructor, so it is non-null from the moment the framework instantiates
     * the application, before onCreate runs.
     */
    private static BaseApplication sDefaultApplication = null;

    /**
     * Each activity appears at most once, because every push is preceded by a remove; the top is
     * whichever activity was most recently created or resumed. Paused and stopped activities stay
     * in it until destroyed.
     */
    private final Stack<Activity> mActivityStack = new Stack<>();
    private Handler mMainHandler = null;
    /**
     * Set before the deferred steps run, so a second call returns at once even if an earlier step
     * threw.
     */
    private boolean mIsLaterInitialized = false;

    public BaseApplication() {
        // 尽早保存, Const等静态字段在onCreate之前就会用到
        sDefaultApplication = this;
    }

    public static BaseApplication getDefaultApplication() {
        return sDefaultApplication;
    }

    /**
     * LitePal is initialized before the lifecycle callbacks are registered, so database access is
     * ready before any tracked activity is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // 本地数据库
        LitePal.initialize(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                // Removing before pushing keeps the entry unique even if the same instance is
                // reported again.
                mActivityStack.remove(activity);
                mActivityStack.push(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // 当前显示的页面放到栈顶
                mActivityStack.remove(activity);
                // Resuming an activity that is already in the stack moves it to the top instead of
                // adding a second entry.
                mActivityStack.push(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Only destruction removes an entry, so the stack can hold finishing activities;
                // getTopValidActivity skips those.
                mActivityStack.remove(activity);
            }
        });
    }

    /**
     * 延后初始化(用户同意协议后), 只执行一次
     */
    public void laterInitialize() {
        if (mIsLaterInitialized) {
            return;
        }
        mIsLaterInitialized = true;
        // 创建应用目录
        PathUtil.init();
        // App directories are created by PathUtil.init before the SDK hook and the two managers
        // are initialized.
        initThirdSDKs();
        AppConfigManager.getInstance().initialize();
        CanvasEditManager.getInstance().initialize(this);
    }

    /**
     * Empty in this class; it is the step laterInitialize runs between directory creation and the
     * managers' setup.
     */
    public void initThirdSDKs() {
    }

    /**
     * Created on the first call and reused afterwards; it posts to the main looper whichever
     * thread calls it.
     */
    public Handler getMainHandler() {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler;
    }

    public boolean isOverseasVersion() {
        // 本构建为国内版
        return false;
    }

    /**
     * Returns the live stack itself, so changes made by the caller alter the tracking used by the
     * other methods.
     */
    public Stack<Activity> getActivityStack() {
        return mActivityStack;
    }

    /**
     * Null on an empty stack; the returned activity may already be finishing.
     */
    public Activity getTopActivity() {
        if (mActivityStack.isEmpty()) {
            return null;
        }
        return mActivityStack.peek();
    }

    /**
     * Scans from the top down and returns the first activity neither finishing nor destroyed.
     * Example: stack [A, B] with B finishing returns A; if both are finishing it returns null.
     */
    public Activity getTopValidActivity() {
        for (int i = mActivityStack.size() - 1; i >= 0; i--) {
            Activity activity = mActivityStack.get(i);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * 关闭所有页面并重新打开首页(如切换语言后)
     */
    public void resetAndRestartMainActivity() {
        // A snapshot is taken before the new MainActivity starts, so only the activities that
        // existed before the restart are finished and the new one survives; the lifecycle
        // callbacks can also change the live stack while the loop runs.
        List<Activity> activities = new ArrayList<>(mActivityStack);
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from the application context; CLEAR_TASK
        // removes the existing task's activities as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    public String getChannelName() {
        return "";
    }

    public String getUniqueID() {
        return "";
    }

    public void openWXMiniProgram(String userName) {
    }

    // ---------- 以下由具体应用接入第三方SDK实现 ----------

    public boolean checkAppInstalled(Activity activity, int platform) {
        // Reports every platform as not installed.
        return false;
    }

    /**
     * Immediately reports failure with an empty message and a null map; a null callback is
     * tolerated.
     */
    public void getPlatformOauth(Activity activity, int platform, Callback.OnComplete3<Boolean, String, Map<String, String>> completeCallback) {
        if (completeCallback != null) {
            completeCallback.onComplete(false, "", null);
        }
    }

    public void onShareActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
    }

    public void shareTextToPlatform(Activity activity, int platform, String text) {
    }

    public void shareImageToPlatform(Activity activity, int platform, List<String> filePath, String title, String content, EditUtils.WATER_MARKER_TYPE waterMarkerType) {
    }

    public void shareVideoToPlatform(Activity activity, int platform, List<String> filePath, String title, String content) {
    }

    public void shareWebToPlatform(Activity activity, int platform, String linkUrl, Bitmap thumbBitmap, String title, String description) {
    }

    public void weixinPay(Activity activity, String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign, String signType) {
    }

    public void aliPay(Activity activity, String orderInfo, String key) {
    }

    /**
     * GooglePay(海外版), 本构建不接入: 不初始化, 购买一律未成功
     */
    public void initGooglePaySDK(Activity activity) {
    }

    /**
     * Any purchase completes at once with false; a null callback is ignored.
     */
    public void doGooglePay(Activity activity, String productId, Callback.OnComplete1<Boolean> completeCallback) {
        if (completeCallback != null) {
            completeCallback.onComplete(false);
        }
    }

    /**
     * Completes at once without restoring anything, so callers waiting on the restore can
     * continue.
     */
    public void restoreGooglePay(Callback.OnComplete0 completeCallback) {
        if (completeCallback != null) {
            completeCallback.onComplete();
        }
    }

    public void reportAdAttributionInstall() {
    }

    public void reportAdAttributionRegister() {
    }

    public void reportAdAttributionPayment(int money, String productId) {
    }

    public void reportRegisterByOceanEngine(String name) {
    }

    public void reportEvent(String eventId, Map<String, String> param) {
    }
}
