/*
 * Holds one in-memory app config that all the feature checks read. initialize first restores the
 * last config cached as JSON in preferences, then asynchronously requests a fresh one keyed by
 * package name, channel and version code. A successful response replaces the in-memory config,
 * rewrites the cache and broadcasts ACTION_APPCONFIG_INFO_CHANGED through BroadcastReceiverManager
 * so listeners can query the flags again. While no config is loaded, most flags report false, but
 * VIP, AI enhancer and guide VIP report true. unInitialize clears both memory and cache, so the
 * next initialize starts from the server alone.
 */
package com.elrebex.base.manager;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.AppConfig;
import com.elrebex.base.util.PreferenceUtil;
import com.google.gson.Gson;

public class AppConfigManager {
    /**
     * Stays null until the cache or the server supplies a config, and every getter checks for that
     * first.
     */
    private AppConfig mAppConfig = null;
    /**
     * Set at the end of initialize even when the request failed or is still pending, so repeat
     * calls do nothing until unInitialize.
     */
    private boolean mIsInit = false;

    private static AppConfigManager mInstance;

    /**
     * Lazily creates the shared instance; synchronized so two threads calling it at the same time
     * cannot each create one.
     */
    public static synchronized AppConfigManager getInstance() {
        if (mInstance == null) {
            mInstance = new AppConfigManager();
        }
        return mInstance;
    }

    public boolean isExamine() {
        if (mAppConfig == null) {
            return false;
        }
        // Server flags are ints, and any nonzero value counts as on.
        return mAppConfig.examine != 0;
    }

    /**
     * 是否启用 AI 写文
     */
    public boolean enableAIWriting() {
        if (mAppConfig == null) {
            return false;
        }
        return mAppConfig.enable_ai_writing != 0;
    }

    /**
     * 是否启用 AI 绘画
     */
    public boolean enableAIPainting() {
        if (mAppConfig == null) {
            return false;
        }
        return mAppConfig.enable_ai_painting != 0;
    }

    /**
     * 是否启用AI滤镜
     */
    public boolean enableAIFilter() {
        if (mAppConfig == null) {
            return false;
        }
        return mAppConfig.enable_ai_filter != 0;
    }

    /**
     * 是否启用 AI 扩展
     */
    public boolean enableAIExpand() {
        if (mAppConfig == null) {
            return false;
        }
        return mAppConfig.enable_ai_expand != 0;
    }

    /**
     * 是否启用 VIP
     */
    public boolean enableVip() {
        // Stays enabled when the config or its paycfg section is missing, so only an explicit 0 in
        // paycfg.enable_vip turns VIP off.
        boolean enable = true;
        if (mAppConfig != null && mAppConfig.paycfg != null) {
            enable = mAppConfig.paycfg.enable_vip != 0;
        }
        return enable;
    }

    /**
     * 是否启用 AI 增强
     */
    public boolean enableAIEnhancer() {
        if (mAppConfig == null) {
            // Unlike most flags, the enhancer counts as enabled before any config has loaded.
            return true;
        }
        return mAppConfig.enable_ai_enhancer != 0;
    }

    /**
     * 是否启用AI换装模块
     */
    public boolean enableAIChangeClothes() {
        if (mAppConfig == null) {
            return false;
        }
        return mAppConfig.enable_ai_change_clothes != 0;
    }

    /**
     * 是否启用AI替换模块
     */
    public boolean enableAIReplace() {
        if (mAppConfig == null) {
            return false;
        }
        return mAppConfig.enable_ai_replace != 0;
    }

    /**
     * 是否启用AI换背景模块
     */
    public boolean enableAIBackground() {
        if (mAppConfig == null) {
            return false;
        }
        return mAppConfig.enable_ai_background != 0;
    }

    /**
     * 是否启用AI照片编辑模块
     */
    public boolean enableAIPhotoEditing() {
        if (mAppConfig == null) {
            return false;
        }
        return mAppConfig.enable_ai_photo_editing != 0;
    }

    /**
     * 是否启用AI移除水印模块
     */
    public boolean enableAIRemoveWmk() {
        if (mAppConfig == null) {
            return false;
        }
        return mAppConfig.enable_ai_remove_wmk != 0;
    }

    public boolean enableGuideVip() {
        boolean enable = true;
        // Guide VIP is also on by default while no config is loaded.
        if (mAppConfig == null) {
            return enable;
        }
        return mAppConfig.enable_guide_vip != 0;
    }

    public void initialize() {
        if (mIsInit) {
            return;
        }
        // An empty default means nothing is cached, and then mAppConfig keeps its current value.
        String cachedAppVersionConfigJson = PreferenceUtil.getString("PREF_KEY_APP_CONFIG", "");
        if (!cachedAppVersionConfigJson.isEmpty()) {
            try {
                Gson gson = new Gson();
                // A malformed cache is logged and skipped, so the server response can still fill
                // the config.
                mAppConfig = gson.fromJson(cachedAppVersionConfigJson, AppConfig.class);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        try {
            String channelName = BaseApplication.getDefaultApplication().getChannelName();
            String packageName = BaseApplication.getDefaultApplication().getPackageName();
            // The integer build number is sent as the app version string. If the package lookup
            // fails, the request is skipped, but the manager is still marked initialized.
            int versionCode = BaseApplication.getDefaultApplication().getPackageManager().getPackageInfo(packageName, 0).versionCode;
            String appVersion = String.valueOf(versionCode);
            // The call returns before any response arrives, so callers may see the cached or null
            // config until onResponse runs.
            Api.getInstance().getAppConfig(packageName, channelName, appVersion).subscribe(new ApiListener<BaseResponse<AppConfig>>() {
                @Override
                public void onCompleted() {
                    super.onCompleted();
                }

                @Override
                public void onError(Throwable throwable) {
                    super.onError(throwable);
                }

                @Override
                public void onResponse(BaseResponse<AppConfig> response) {
                    // A failed or empty response keeps the current config and sends no event.
                    if (response != null && response.isSucceed()) {
                        AppConfig appConfig = response.getResult();
                        if (appConfig != null) {
                            mAppConfig = appConfig;
                            try {
                                String cachedAppVersionConfigJson = new Gson().toJson(appConfig);
                                if (!TextUtils.isEmpty(cachedAppVersionConfigJson)) {
                                    // Persisting the config lets the next launch use it before the
                                    // network answers.
                                    PreferenceUtil.putString("PREF_KEY_APP_CONFIG", cachedAppVersionConfigJson);
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                            // Sent only after both memory and cache are updated, so listeners that
                            // read the flags get the new values.
                            BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_APPCONFIG_INFO_CHANGED);
                        }
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }
        mIsInit = true;
    }

    public void unInitialize() {
        mIsInit = false;
        mAppConfig = null;
        // An empty string makes the next initialize skip parsing.
        PreferenceUtil.putString("PREF_KEY_APP_CONFIG", "");
    }
}
