/*
 * Static helpers grouped by concern: locale detection, manifest meta-data lookup, soft keyboard
 * control, checking for and launching other apps, a feedback mail chooser and a transparent status
 * bar. Every locale check goes through getCurrentLanguage. That method consults the application's
 * overseas flag first, then the app's chosen language, then the system locale. Several methods
 * reach the application through BaseApplication.getDefaultApplication, so that default application
 * must exist before they are called.
 */
package com.elrebex.base.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.elrebex.base.BaseApplication;

import java.util.Locale;

public class AppUtil {
    private static final String TAG = "AppUtil";

    /*------------------------------------------------------ 区域版本类 -----------------------------------------------------*/
    public static boolean isSimpleChineseLocale() {
        // Non-overseas builds always resolve to "zh-CN", so this is always true for them.
        return TextUtils.equals(getCurrentLanguage(), "zh-CN");
    }

    public static boolean isEnglishLocale() {
        return TextUtils.equals(getCurrentLanguage(), "en");
    }

    // 是否是亚洲地区
    public static boolean isAsiaLocale() {
        String language = getCurrentLanguage();
        // Exact string matches only, so a code such as "ja-JP" coming from the app language
        // setting would not count as Asian.
        if(TextUtils.equals(language, "zh-CN") || TextUtils.equals(language, "zh-TW") || TextUtils.equals(language, "ja") || TextUtils.equals(language, "ko")) {
            return true;
        }

        return false;
    }

    //是否为国际化版本
    public static boolean isForeignLocale() {
        String language = getCurrentLanguage();
        // True for every code other than the two Chinese variants; because non-overseas builds
        // always resolve to "zh-CN", they are never foreign.
        if(TextUtils.equals(language, "zh-CN") || TextUtils.equals(language, "zh-TW")) {
            return false;
        }

        return true;
    }

    /**
     * Resolution order: non-overseas builds always return "zh-CN"; overseas builds use the app's
     * stored language if it is non-empty, otherwise the system locale.
     */
    public static String getCurrentLanguage() {
        boolean isOverSeas = BaseApplication.getDefaultApplication().isOverseasVersion();
        String ret = "zh-CN";
        if(!isOverSeas) {
            return ret;
        }

        // A non-empty app language is returned as is, without normalising its form.
        ret = LanguageUtils.getAppLanguage();
        if(TextUtils.isEmpty(ret)) {
            Locale tmp = Locale.getDefault();
            // Chinese system locales are split by country, e.g. zh_TW or zh_HK gives "zh-TW" while
            // zh_CN or zh_SG gives "zh-CN"; any other language returns its bare code, e.g. fr_FR
            // gives "fr".
            if(tmp.getLanguage().equals("zh")) {
                //中文细分
                String country = tmp.getCountry();
                if(TextUtils.equals(country, "TW") || TextUtils.equals(country, "HK")) {
                    ret = "zh-TW";
                } else {
                    ret = "zh-CN";
                }
            } else {
                ret = tmp.getLanguage();
            }
        }

        return ret;
    }

    /**
     * Reads an application-level manifest meta-data entry and returns "" when the key is absent or
     * the lookup fails, never null.
     */
    public static String getMetaDataValue(String name) {
        String result = "";
        try {
            Context context = BaseApplication.getDefaultApplication();
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                String packageName = context.getPackageName();
                ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (ai != null) {
                    BaseBundle bundle = ai.metaData;
                    if (bundle != null) {
                        Object value = bundle.get(name);
                        if (value != null) {
                            // Non-string values are turned into text, e.g. an integer entry 5
                            // becomes "5" and a boolean becomes "true".
                            result = String.valueOf(value);
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only the package-not-found case is caught; result stays "".
            e.printStackTrace();
        }

        return result;
    }

    /*------------------------------------------------------- 软键盘相关类 -----------------------------------------------------*/
    /**
     * 弹出键盘
     *
     * @param activity
     * @param enable
     */
    public static void showSoftInputKeyboard(Activity activity, boolean enable) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (enable) {
            // With no focused view there is nothing to target, so the forced toggle is used
            // instead.
            if (activity.getCurrentFocus() == null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                imm.showSoftInput(activity.getCurrentFocus(), 0);
            }
        } else {
            // Hiding needs a focused view's window token; with no focus the call does nothing.
            if (activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public static boolean checkAppInstalled(Context context, String packageName) {
        if (packageName != null) {
            packageName.isEmpty();
        }
        PackageInfo info = null;
        try {
            // An absent package makes getPackageInfo throw NameNotFoundException, which is caught,
            // leaving info null so the method returns false.
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return info == null ? false : true;
    }

    // 设置打开微信
    public static void openWechat() {
        // Targets an explicit component with MAIN/LAUNCHER, the same entry point a home screen
        // uses.
        ComponentName componetName = new ComponentName(
                "com.tencent.mm",
                "com.tencent.mm.ui.LauncherUI");
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setComponent(componetName);

        // Nothing here checks that the target is installed; startActivity throws
        // ActivityNotFoundException when it is absent, so callers can guard with
        // checkAppInstalled.
        BaseApplication.getDefaultApplication().startActivity(intent);
    }

    /*------------------------------------------------------- 邮件相关类 -----------------------------------------------------*/
    public static void sendFeedbackEmail(Activity activity) {
        String[] emailReceivers = new String[]{"support@feedback.example"};
        // The placeholders are filled in order with the app version code, the user agent and the
        // application's unique ID.
        String mailContent = String.format("Question:\nPlease describe your problem here~\n\n" +
                "Debug information：shoppic_android/%s (%s) ; id = %s ;\n\nTip：Feedback information is only used to solve problems", PhoneUtil.getAppVersionCode(), PhoneUtil.getUserAgent(), BaseApplication.getDefaultApplication().getUniqueID());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, emailReceivers); // 收件人
        intent.putExtra(Intent.EXTRA_SUBJECT, "Picsman customer feedback"); // 主题
        intent.putExtra(Intent.EXTRA_TEXT, mailContent); // 邮件正文
        intent.setType("message/rfc822"); // 设置邮件格式
        // The chooser lets the user pick which installed app handles the send intent.
        activity.startActivity(Intent.createChooser(intent, "Email"));
    }

    /*------------------------------------------------------- 状态栏相关类 -----------------------------------------------------*/
    public static void setStatusBarTransparent(Window window) {
        // A null window is ignored; otherwise the window ends up drawing its content under a fully
        // transparent status bar.
        if (window == null) {
            return;
        }

        //先清除 FLAG_TRANSLUCENT_STATUS
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        //防止系统栏隐藏时内容区域大小发生变化
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 设置状态栏颜色
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
