/*
 * Keeps the user's chosen language code in preferences, maps that code to a localized display
 * label and to a Locale, and wraps a Context in a configuration for that Locale. getAppLanguage
 * and saveAppLanguage share the PREF_APP_LANGUAGE key, and attachBaseContext goes through
 * updateResources and getLocalByLanguage. Empty or unknown codes fall back to the follow-system
 * label and, for the overseas build, to the device default Locale.
 */
package com.elrebex.base.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;

import java.util.Locale;

/**
 * 语言工具类
 */
public class LanguageUtils
{
    /**
     * Codes stored through saveAppLanguage; every comparison in this class uses TextUtils.equals
     * against these exact strings, so case and region must match.
     */
    public static final String LANG_ZH_CN = "zh-CN";
    public static final String LANG_ZH_TW = "zh-TW";
    public static final String LANG_EN = "en";
    public static final String LANG_JA = "ja";
    public static final String LANG_PT = "pt";
    public static final String LANG_ES = "es";
    public static final String LANG_FR = "fr";
    public static final String LANG_IT = "it";
    public static final String LANG_DE = "de";
    public static final String LANG_KO = "ko";
    public static final String LANG_RU = "ru";
    public static final String LANG_AR = "ar";

    /**
     * Preference key shared by getAppLanguage and saveAppLanguage.
     */
    private static final String PREF_APP_LANGUAGE = "PREF_APP_LANGUAGE";


    public static String getAppLanguage()
    {
        // Returns an empty string when no language was ever saved, which the methods below treat
        // as following the system.
        String lang = PreferenceUtil.getString(PREF_APP_LANGUAGE, "");
        return lang;
    }

    public static String getLanguageDesc(FragmentActivity activity, String lang)
    {
        // Default label for any code not matched below, including null and empty.
        String languageDesc = activity.getString(R.string.follow_system);
        if (TextUtils.equals(lang, LANG_EN))
        {//英文
            languageDesc = activity.getString(R.string.english);
        } else if (TextUtils.equals(lang, LANG_ZH_CN))
        {//简体
            languageDesc = activity.getString(R.string.familiar);
        } else if (TextUtils.equals(lang, LANG_ZH_TW))
        {//繁体
            languageDesc = activity.getString(R.string.complex);
        } else if (TextUtils.equals(lang, LANG_JA))
        {//日文
            languageDesc = activity.getString(R.string.setting_ja);
        } else if (TextUtils.equals(lang, LANG_PT))
        {//葡萄牙
            languageDesc = activity.getString(R.string.setting_pt);
        } else if (TextUtils.equals(lang, LANG_ES))
        {//西班牙
            languageDesc = activity.getString(R.string.setting_es);
        } else if (TextUtils.equals(lang, LANG_FR))
        {//法新
            languageDesc = activity.getString(R.string.setting_fr);
        } else if (TextUtils.equals(lang, LANG_IT))
        {//意大利
            languageDesc = activity.getString(R.string.setting_it);
        } else if (TextUtils.equals(lang, LANG_DE))
        {//德语
            languageDesc = activity.getString(R.string.setting_de);
        } else if (TextUtils.equals(lang, LANG_KO))
        {//韩国
            languageDesc = activity.getString(R.string.setting_ko);
        } else if (TextUtils.equals(lang, LANG_RU))
        {//俄罗斯
            languageDesc = activity.getString(R.string.setting_ru);
        } else if (TextUtils.equals(lang, LANG_AR))
        {//阿拉伯
            languageDesc = activity.getString(R.string.setting_ar);
        }
        return languageDesc;
    }

    public static void saveAppLanguage(String value)
    {
        PreferenceUtil.putString(PREF_APP_LANGUAGE, value);
    }

    public static Context attachBaseContext(Context context, String language)
    {
        // Below API 24 the context is returned unchanged, so the chosen language is not applied
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return updateResources(context, language);
        }
        return context;
    }

    //通过语言标识获取国际化的值
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language)
    {
        Resources resources = context.getResources();
        Locale locale = getLocalByLanguage(language);
        Configuration configuration = resources.getConfiguration();
        // Both the primary locale and the locale list are set so they agree;
        // createConfigurationContext returns a new Context carrying this configuration.
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(configuration);
    }

    public static Locale getLocalByLanguage(String lang)
    {
        //根据国内版和海外版使用不同的语言
        if (!BaseApplication.getDefaultApplication().isOverseasVersion()) //国内版使用中文简体
        {
            return Locale.SIMPLIFIED_CHINESE;
        }

        // Device default is kept for empty or unrecognised codes.
        Locale sLocal = Locale.getDefault();

        if (TextUtils.equals(lang, LANG_EN))//英文
        {
            sLocal = Locale.ENGLISH;
        } else if (TextUtils.equals(lang, LANG_ZH_CN))//简体
        {
            sLocal = Locale.SIMPLIFIED_CHINESE;
        } else if (TextUtils.equals(lang, LANG_ZH_TW))//繁体
        {
            sLocal = Locale.TRADITIONAL_CHINESE;
        } else if (TextUtils.equals(lang, LANG_JA))//日文
        {
            sLocal = Locale.JAPANESE;
        } else if (TextUtils.equals(lang, LANG_PT))//葡萄牙
        {
            // Portuguese, Spanish, Arabic and Russian are built from the language code because
            // Locale has no constants for them.
            sLocal = new Locale("pt");
        } else if (TextUtils.equals(lang, LANG_ES))//西班牙
        {
            sLocal = new Locale("es");
        } else if (TextUtils.equals(lang, LANG_FR))//法新
        {
            sLocal = Locale.FRENCH;
        } else if (TextUtils.equals(lang, LANG_IT))//意大利
        {
            sLocal = Locale.ITALIAN;
        } else if (TextUtils.equals(lang, LANG_DE))//德语
        {
            sLocal = Locale.GERMAN;
        } else if (TextUtils.equals(lang, LANG_KO))//韩国
        {
            sLocal = Locale.KOREAN;
        } else if (TextUtils.equals(lang, LANG_AR))//阿拉伯
        {
            sLocal = new Locale("ar");
        } else if (TextUtils.equals(lang, LANG_RU))//俄罗斯
        {
            sLocal = new Locale("ru");
        }
        return sLocal;
    }


}
