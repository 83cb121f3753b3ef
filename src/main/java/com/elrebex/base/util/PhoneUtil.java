/*
 * Gathers app and device details: version code and name from the package manager, the Android ID,
 * the OS release and the device model, which are also joined into a user-agent string. It also
 * keeps a lasting device identifier. getDeviceId returns the value stored in preferences;
 * otherwise getDeviceUUID reads a .DEVICES file on external storage or in the internal files
 * directory. Only when that file yields nothing does it hash the Android ID, or a random UUID,
 * with getMD5 and write the result back to the file and then to the preference. Lookup failures
 * are caught and printed, and the methods return defaults such as 0, "" or false.
 */
package com.elrebex.base.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.elrebex.base.BaseApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

public class PhoneUtil
{

    public static final String TAG = "PhoneUtil";

    public static boolean sIsDiaryActivityActive;

    public static final String PREF_DEVICE_ID = "PREF_DEVICE_ID";

    /**
     * 获取App版本号
     *
     * @return App版本号
     */
    public static int getAppVersionCode()
    {
        // Stays 0 when the package lookup throws.
        int versionCode = 0;
        Context appContext = BaseApplication.getDefaultApplication();

        try
        {
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionCode = pi.versionCode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 获取App版本名称
     *
     * @return App版本名称
     */
    public static String getAppVersionName()
    {
        String vername = "";
        Context appContext = BaseApplication.getDefaultApplication();

        try
        {
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            vername = pi.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return vername;
    }

    /**
     * 获取Android设备ID
     *
     * @return Android设备ID
     */
    public static String getAndroidId()
    {
        String androidId = "";
        try
        {
            // An exception is caught and leaves the result as "".
            androidId = Settings.Secure.getString(BaseApplication.getDefaultApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return androidId;
    }

    public static boolean isAppActive(Context context)
    {
        try
        {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // 获取最近启动的20个任务信息
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(20);
            for (final ActivityManager.RunningTaskInfo task : tasks)
            {
                if (task.baseActivity.getPackageName().equals(context.getPackageName()))
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * 获取UserAgent
     *
     * @return UserAgent
     */
    public static String getUserAgent()
    {
        Context appContext = BaseApplication.getDefaultApplication();
        StringBuilder userAgent = new StringBuilder();
        String vername = getAppVersionName();
        int buildVersion = getAppVersionCode();
        // Builds "Design/<versionName>(<package>;build:<versionCode>;<brand> <model>;Android
        // <release>)", for example "Design/2.1(pkg;build:21;Brand Model;Android 13)".
        userAgent.append("Design/");
        userAgent.append(vername);
        userAgent.append("(");
        userAgent.append(appContext.getPackageName());
        userAgent.append(";");
        userAgent.append("build:");
        userAgent.append(buildVersion);
        userAgent.append(";");
        userAgent.append(PhoneUtil.getDeviceModel());
        userAgent.append(";");
        userAgent.append("Android ");
        userAgent.append(PhoneUtil.getOSVersion());
        userAgent.append(")");

        return userAgent.toString();
    }

    /**
     * 获取Android操作系统版本号
     *
     * @return Android操作系统版本号
     */
    public static String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取手机品牌和型号
     *
     * @return 手机品牌和型号
     */
    public static String getDeviceModel()
    {
        StringBuilder model = new StringBuilder();
        model.append(Build.BRAND + " " + Build.MODEL);
        return model.toString();
    }

    /**
     * 获取设备ID
     *
     * @return 设备ID
     */
    public static String getDeviceId()
    {
        // The preference is checked first, so after the first call the file read and the hashing
        // are skipped.
        String deviceId = PreferenceUtil.getString(PREF_DEVICE_ID, "");
        if (!TextUtils.isEmpty(deviceId))
        {
            return deviceId;
        }

        deviceId = getDeviceUUID();
        // Whatever getDeviceUUID returns is stored, "" included when hashing failed, and an empty
        // stored value is treated as missing on the next call.
        PreferenceUtil.putString(PREF_DEVICE_ID, deviceId);
        return deviceId;
    }

    /**
     * 获取设备UUID(一般情况下UUID是唯一的)
     *
     * @return 设备UUID
     */
    public static String getDeviceUUID()
    {
        Context appContext = BaseApplication.getDefaultApplication().getApplicationContext();
        // A null result (file missing or unreadable) and an empty file both fall through to making
        // a new ID.
        String deviceId = readDeviceUUID(appContext);
        if (!TextUtils.isEmpty(deviceId))
        {
            return deviceId;
        }
        String androidId = getAndroidId();
        if (TextUtils.isEmpty(androidId))
        {
            // With no Android ID, a random UUID without dashes is used, so each generation differs
            // until one is saved.
            androidId = UUID.randomUUID().toString().replace("-", "");
        }
        // Hashing always gives 32 lowercase hex characters, whatever the source value was.
        deviceId = getMD5(androidId, false);
        // Only a non-empty hash is written, so an empty value never overwrites the file.
        if (!TextUtils.isEmpty(deviceId))
        {
            writeDeviceUUID(deviceId, appContext);
        }
        return deviceId;
    }


    private static String readDeviceUUID(Context context)
    {
        File file = getDevicesFile(context);
        int c;
        StringBuffer buffer = new StringBuffer();
        try
        {
            FileInputStream fin = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(fin, "UTF-8");
            BufferedReader buffReader = new BufferedReader(reader);
            // The whole file is read one character at a time as UTF-8, trailing newline included;
            // a missing file throws FileNotFoundException, which is an IOException, so the method
            // returns null.
            while ((c = buffReader.read()) > -1)
            {
                buffer.append((char) c);
            }
            buffReader.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        return buffer.toString();
    }

    private static File getDevicesFile(Context context)
    {
        // The file name is the package name plus ".DEVICES", so each package keeps its own file.
        String fileName = BaseApplication.getDefaultApplication().getPackageName() + ".DEVICES";
        String root;
        String state = "";
        try
        {
            state = Environment.getExternalStorageState();
        }
        catch (NullPointerException ex)
        {
            // 部分设备上getExternalStorageState会抛出空指针
        }
        // When external storage is not mounted, or its state could not be read, state stays "" and
        // the internal files directory is used; reads and writes both go through this method, so
        // they reach the same file only while that state is unchanged.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            root = Environment.getExternalStorageDirectory().toString();
        }
        else
        {
            root = context.getFilesDir().toString();
        }
        File myDir = new File(root + "/Android/data");

        if (!myDir.exists())
        {
            myDir.mkdirs();
        }
        return new File(myDir, fileName);
    }

    private static void writeDeviceUUID(String uuid, Context context)
    {
        File file = getDevicesFile(context);
        try
        {
            // FileOutputStream truncates the file, so it holds only the new ID.
            FileOutputStream fout = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fout, "UTF-8");
            writer.write(uuid);
            writer.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static String getMD5(String data, boolean isBigWord)
    {
        String retStr = "";
        try
        {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            // getBytes encodes with the platform's default charset.
            instance.update(data.getBytes());
            retStr = bytesToHex(instance.digest(), isBigWord);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return retStr;
    }

    public static String bytesToHex(byte[] bytes, boolean isBigWord)
    {
        StringBuffer md5str = new StringBuffer();
        int digital;
        for (int i = 0; i < bytes.length; i++)
        {
            // Java bytes are signed, so adding 256 maps -1 to 255 ("ff") and -128 to 128 ("80").
            digital = bytes[i];

            if (digital < 0)
            {
                digital += 256;
            }
            // Values below 16 get a leading zero (10 gives "0a"), which keeps two characters per
            // byte, so a 16-byte MD5 digest becomes 32 characters.
            if (digital < 16)
            {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        // isBigWord selects upper case, so "0a" becomes "0A".
        if (isBigWord)
        {
            return md5str.toString().toUpperCase();
        }
        return md5str.toString().toLowerCase();
    }

}
