/*
 * Read-only update description whose private fields (title, remark, version name and code, package
 * link, button text, channel, force flag) can only be read through getters, since no setter or
 * constructor is declared.
 */
package com.elrebex.base.model;

import java.io.Serializable;

/**
 * 版本更新信息
 */
public class AppUpdateInfo implements Serializable
{
    private String title;
    private String remark;
    private String versionName;
    private int versionCode;
    private String apkUrl;
    private String btnText;
    private String channel;
    // 1:强制升级
    private int forceUpgrade;

    public String getApkUrl()
    {
        return apkUrl;
    }

    public String getBtnText()
    {
        return btnText;
    }

    public String getChannel()
    {
        return channel;
    }

    /**
     * Returns the raw int; only the value 1 is documented as a forced upgrade.
     */
    public int getForceUpgrade()
    {
        return forceUpgrade;
    }

    public String getRemark()
    {
        return remark;
    }

    public String getTitle()
    {
        return title;
    }

    public int getVersionCode()
    {
        return versionCode;
    }

    public String getVersionName()
    {
        return versionName;
    }
}
