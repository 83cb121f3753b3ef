/*
 * Integer codes for share destinations, with a helper that maps three of them to a lowercase
 * source name.
 */
package com.elrebex.base;

public class PlatformType {
    //分享到微信
    public static final int PLATFORM_TYPE_WECHAT = 0;
    //分享到朋友圈
    public static final int PLATFORM_TYPE_MOMENTS = 1;
    //分享到QQ
    public static final int PLATFORM_TYPE_QQ = 2;
    //分享到QQ空间
    public static final int PLATFORM_TYPE_QZONE = 3;
    //分享到抖音
    public static final int PLATFORM_TYPE_TIKTOK = 4;
    //分享到facebook
    public static final int PLATFORM_TYPE_FACEBOOK = 5;
    //分享到instagram
    public static final int PLATFORM_TYPE_INSTAGRAM = 6;
    //分享到messenger
    public static final int PLATFORM_TYPE_MESSENGER = 7;
    //分享到微博
    public static final int PLATFORM_TYPE_SINA = 8;
    //分享到google+
    public static final int PLATFORM_TYPE_GOOGLE = 9;

    //更多
    public static final int PLATFORM_TYPE_MORE = 100;

    /**
     * 获取平台来源
     */
    public static String getPlatformSource(int type) {
        /**
         * sina: 表示微博
         * qq: 表示QQ
         * wechat: 表示微信
         */
        if (PlatformType.PLATFORM_TYPE_SINA == type) {
            // The branches are independent equality tests, so their order does not matter;
            // PLATFORM_TYPE_SINA (8) maps to "sina".
            return "sina";
        } else if (PlatformType.PLATFORM_TYPE_WECHAT == type) {
            return "wechat";
        } else if (PlatformType.PLATFORM_TYPE_QQ == type) {
            return "qq";
        } else {
            // All other codes, including PLATFORM_TYPE_MOMENTS, PLATFORM_TYPE_MORE (100) and
            // numbers not defined here, return an empty string rather than null.
            return "";
        }
    }
}
