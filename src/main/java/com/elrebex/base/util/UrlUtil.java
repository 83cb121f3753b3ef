/*
 * Supplies fixed page addresses and builds query strings for policy pages, invite sharing,
 * token-bearing links and object-storage image and video processing. Policy pages choose an
 * overseas or domestic address from BaseApplication and add query parameters through Uri.Builder
 * only for the domestic one. Image helpers append a processing query directly to the URL string,
 * leave ".gif" URLs untouched, and getDefaultSizeImageUrl picks between the fixed 360 and 540
 * widths.
 */
package com.elrebex.base.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.manager.UserManager;

/**
 * 一些特殊地址拼接工具类
 *
 */
public class UrlUtil {
    /**
     * AI创作服务协议地址
     *
     * @return
     */
    public static String getAIMakePolicy() {
        // Overseas builds get a fixed address with no parameters; other builds get company and
        // product query parameters added.
        if (BaseApplication.getDefaultApplication().isOverseasVersion()) {
            return "https://www.app-site.example/ai-creation-service-agreement";
        }

        String url = "https://www.app-site.example/ai_service_agreement_app_cn.html";
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("company", "Example Company");
        builder.appendQueryParameter("product", "Picsman");
        return builder.build().toString();
    }

    /**
     * 分享新用户加入
     *
     * @return
     */
    public static String getShareNewUserByInviteCodeUrl() {
        return "https://shoppic.m.web-host.example/other/homepageShare/index.html";
    }

    /**
     * 邀请码分享连接
     *
     * @return
     */
    public static String getShareInviteCodeUrl(String inviteCode) {
        String inviteUrl = getShareNewUserByInviteCodeUrl();
        // Both a logged-out user and an empty code fall back to the bare share page, so a code is
        // only attached for a logged-in user.
        if (!UserManager.getInstance().isUserLogin()) {
            return inviteUrl;
        }
        if (TextUtils.isEmpty(inviteCode)) {
            return inviteUrl;
        }
        Uri uri = Uri.parse(inviteUrl);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("code", inviteCode);
        return builder.build().toString();
    }


    public static String getShareToGetViPUrl(){
        String url = "https://shoppic.m.web-host.example/other/share1/index.html";
        return url;
    }

    /**
     * 拼接token参数
     *
     * @param url
     * @return
     */
    public static String appendTokenToUrl(String url) {
        String token = UserManager.getInstance().getToken();
        String feedback = BaseApplication.getDefaultApplication().getUniqueID();
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        // token and ua are always appended, even when the URL already carries them, because
        // Uri.Builder adds rather than replaces parameters.
        builder = builder.appendQueryParameter("token", token);
        builder = builder.appendQueryParameter("ua", feedback);

        // Checks the original URL, so a userId already present is kept and not duplicated. A user
        // id of zero or below is never added.
        if (TextUtils.isEmpty(uri.getQueryParameter("userId"))) {
            long userId = UserManager.getInstance().getUserId();
            if (userId > 0) {
                builder = builder.appendQueryParameter("userId", String.valueOf(userId));
            }
        }
        return builder.build().toString();
    }

    /**
     * 获取应用宣传页地址
     *
     * @return
     */
    public static String getMarketingUrl() {
        return "https://team.web-host.example/material/content";
    }

    /**
     * 签到地址
     *
     * @return
     */
    public static String getDailyClockinUrl() {
        return "https://sign.web-host.example";
    }

    /**
     * 问题分享
     *
     * @return
     */
    public static String getQuestionUrl() {
        return "https://cdn.web-host.example/web/question/index.html";
    }

    /**
     * 反馈
     *
     * @return
     */
    public static String getFeedbackUrl() {
        return "https://support.qq.com/product/YOUR_PRODUCT_ID";
    }

    /**
     * 发布协议
     *
     * @return
     */
    public static String getCC0Url() {
        return "https://creativecommons.org/publicdomain/zero/1.0/legalcode";
    }

    /**
     * VIP协议
     *
     * @return
     */
    public static String getVipAgreementUrl() {
        String url = "https://cdn.web-host.example/web/vip.html";
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        Context context = BaseApplication.getDefaultApplication().getTopActivity();
        // Uses the app name from the current top activity's resources, and a fixed product name
        // when no activity is available.
        String product = context != null ? context.getString(R.string.app_name) : "Picsman";
        builder.appendQueryParameter("product", product);
        return builder.build().toString();
    }


    /**
     * AI创作默认展示版
     *
     * @param url
     * @param editWidth
     * @return
     */
    public static String getDefaultSizeImageUrl(String url, int editWidth, int width, int height, int quality) {
        String result;
        // Picks the 540 version when editWidth is at least 360 and no farther from 540 than from
        // 360. For example, 500 gives 540, 400 gives 360, 450 ties toward 540, and 300 gives 360.
        if (editWidth >= 360 && Math.abs(editWidth - 360) >= Math.abs(editWidth - 540)) {
            result = getDefaultSizeImageUrl_w540(url, width, height, quality);
        } else {
            result = getDefaultSizeImageUrl_w360(url, width, height, quality);
        }
        return result;
    }

    /**
     * 返回最接近360版的地址
     *
     * @param url
     * @param width
     * @param height
     * @param quality
     * @return
     */
    public static String getDefaultSizeImageUrl_w360(String url, int width, int height, int quality) {
        // The processing suffix begins with "?", so it becomes the URL's whole query string; GIF
        // URLs are returned unchanged.
        if (url.endsWith(".gif")) {
            return url;
        }

        if (width <= 360) {
            return url + "?x-oss-process=image/quality,Q_" + quality;
        }

        // Scales height by the same factor as width; for example, 1080x1920 gives a ratio of 3.0
        // and a target of 360x640. Images 360 wide or narrower only get the quality setting.
        float ratio = 1.0F * width / 360;
        int dstHeight = (int) (height / ratio);
        return url + "?x-oss-process=image/resize,m_mfit,w_360,h_" + dstHeight + "/quality,Q_" + quality;
    }

    /**
     * 返回最接近540版的地址
     *
     * @param url
     * @param width
     * @param height
     * @param quality
     * @return
     */
    public static String getDefaultSizeImageUrl_w540(String url, int width, int height, int quality) {
        if (url.endsWith(".gif")) {
            return url;
        }

        if (width <= 540) {
            return url + "?x-oss-process=image/quality,Q_" + quality;
        }

        // Same scaling at 540; for example, 1080x1920 gives a ratio of 2.0 and a target of
        // 540x960.
        float ratio = 1.0F * width / 540;
        int dstHeight = (int) (height / ratio);
        return url + "?x-oss-process=image/resize,m_mfit,w_540,h_" + dstHeight + "/quality,Q_" + quality;
    }

    /**
     * 第一帧画面地址
     *
     * @return
     */
    public static String getFirstScreenUrlFromVideoUrl(String videoUrl) {
        // Asks the storage service for a JPEG snapshot at time 0 using fast mode. With w_0 and h_0
        // it requests no explicit resize.
        String url = videoUrl + "?x-oss-process=video/snapshot,t_0,f_jpg,w_0,h_0,m_fast";
        return url;
    }

    /**
     * 根据宽高获取缩略图
     *
     * @param url
     * @param width
     * @param height
     * @param quality
     * @return
     */
    public static String handleOssImageUrl(String url, int width, int height, int quality) {
        if (url.endsWith(".gif")) {
            return url;
        }
        // Unlike the default-size helpers, this always resizes to the given width and height, with
        // no check against the source width.
        return url + "?x-oss-process=image/resize,m_mfit,w_" + width + ",h_" + height + "/quality,Q_" + quality;
    }

    /**
     * 隐私政策
     *
     * @return
     */
    public static String getPrivacyPolicyUrl() {
        if (BaseApplication.getDefaultApplication().isOverseasVersion()) {
            return "https://www.app-site.example/privacy-policy";
        }
        String url = "https://www.app-site.example/private_app_cn.html";
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("company", "Example Company");
        builder.appendQueryParameter("product", "Picsman");
        return builder.build().toString();
    }

    /**
     * Term of use
     *
     * @return
     */
    public static String getUserAgreeUrl() {
        if (BaseApplication.getDefaultApplication().isOverseasVersion()) {
            return "https://www.app-site.example/terms-of-use";
        }
        String url = "https://www.app-site.example/user_agreement_app_cn.html";
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("company", "Example Company");
        // Unlike the privacy and AI policy URLs, only the company parameter is added here.
        return builder.build().toString();
    }
}
