/*
 * Account data for a user: token, profile fields, VIP status and several per-feature quota counts.
 */
package com.elrebex.base.model;

public class UserInfo
{
    public String token;
    public String ua;
    public String source;
    public long userId;
    public String userName;
    /**
     * Boxed Long, so unlike the primitive fields it can be null when no expiry is given.
     */
    public Long vipExpireTime;
    public String userImg;
    public int isVip;
    public int isForeverVip;
    public String userDesc;
    public long updateDatetime;
    public int sex;
    public int userAge;
    public int backgroundQuota;
    public int photo2cartoonQuota;
    public int aiPortraitQuota1;
    public int aiPortraitQuota2;
    public int creationQuota;
    public int txt2ImageQuota;
    public int superResolutionQuota;
    public int fileDownload;//判断文件是否能下载
    //根据次数判断vip是否过期
    public int aiRemainTimes;
}
