/*
 * Wraps the mdid device-identifier SDK to obtain OAID, VAID and AAID. Construction loads the
 * native library when the CPU ABI allows it, then initialises the SDK certificate, first from a
 * download and otherwise from an asset named after the package. getDeviceIds then starts the SDK.
 * Most outcomes reach the stored callback through onSupport: directly with an empty supplier on
 * failure, or from the SDK itself as the registered listener. The certificate step in the
 * constructor decides whether getDeviceIds starts the SDK at all.
 */
package com.elrebex.shoppic.sdk;

import android.content.Context;
import android.util.Log;

import com.elrebex.base.util.DownloadUtils;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class DeviceIDSDK implements IIdentifierListener {
    public static final String TAG = "DeviceIDSDK";

    public interface OnGetDeviceIdsCallback {
        void onDeviceIdsArrived(boolean isSupport, boolean isLimited, String oaid, String vaid, String aaid);
    }

    /**
     * mIsCertInit gates getDeviceIds, and mIsArchSupport decides whether onSupport reads the
     * supplier at all. mCallback holds only the latest caller's callback.
     */
    private boolean mIsCertInit = false;
    private boolean mIsArchSupport = false;
    private OnGetDeviceIdsCallback mCallback;

    public DeviceIDSDK(Context context) {
        mIsArchSupport = checkArchSupportAndLoadLibrary();
        if (mIsArchSupport) {
            //检查SDK版本是否匹配
            if (MdidSdkHelper.SDK_VERSION_CODE != 20230919) {
                Log.w(TAG, "SDK version not match.");
            }
        }
        initCert(context);
    }

    /**
     * Reads ro.product.cpu.abi through the hidden SystemProperties class by reflection. Example:
     * arm64-v8a loads msaoaidsec and returns true, while x86_64 returns false. Any Throwable,
     * including a failed library load, leaves the result false.
     */
    private Boolean checkArchSupportAndLoadLibrary() {
        Boolean isCpuSupport = false;
        try {
            Class sysClass = Class.forName("android.os.SystemProperties");
            Method sysMethod = sysClass.getMethod("get", String.class, String.class);
            String abiString = (String) sysMethod.invoke(sysClass, "ro.product.cpu.abi", "");
            if (!abiString.contains("x86")) {
                System.loadLibrary("msaoaidsec");
                isCpuSupport = true;
            } else {
                isCpuSupport = false;
            }
        } catch (Throwable e) {
        }
        return isCpuSupport;
    }

    private void initCert(Context context) {
        DownloadUtils.resuestUrl("https://cdn.vendor.example/upgrade/file_upload/" + context.getPackageName() + ".cert.pem", new DownloadUtils.OnRequestCallback() {
            @Override
            public void onRequestCompleted(boolean result, String content) {
                if (result) {
                    mIsCertInit = MdidSdkHelper.InitCert(context, content);
                }
            }
        });

        // The flag is tested right after the request is started. If the download callback has not
        // set it by then, the bundled asset copy is tried instead.
        if (!mIsCertInit) {
            try {
                String cert = loadPemFromAssetFile(context, context.getPackageName() + ".cert.pem");
                mIsCertInit = MdidSdkHelper.InitCert(context, cert);
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    public static String loadPemFromAssetFile(Context ctx, String assetName) {
        InputStream in = null;
        try {
            in = ctx.getAssets().open(assetName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // Each line is ended again with a newline, so the result keeps the PEM line
                // structure. An unreadable asset yields an empty string.
                builder.append(line).append('\n');
            }
            return builder.toString();
        } catch (IOException e) {
            Log.e(TAG, "loadPemFromAssetFile failed");
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void getDeviceIds(Context cxt, boolean isGetOAID, boolean isGetVAID, boolean isGetAAID, OnGetDeviceIdsCallback callback) {
        mCallback = callback;
        // Without a certificate the SDK is never started. An empty supplier is passed to onSupport
        // so the callback still fires.
        if (!mIsCertInit) {
            Log.w(TAG, "getDeviceIds: cert init failed");
            onSupport(new IdSupplierImpl());
            return;
        }
        try {
            MdidSdkHelper.setGlobalTimeout(5000);

        } catch (Error e) {
            e.printStackTrace();
        }

        int errCode = 0;
        // A thrown Error falls back to an empty supplier. Exceptions are not caught here and
        // propagate to the caller.
        try {
            errCode = MdidSdkHelper.InitSdk(cxt, false, isGetOAID, isGetVAID, isGetAAID, this);
        } catch (Error e) {
            e.printStackTrace();
            onSupport(new IdSupplierImpl());
            return;
        }
        if (errCode == 1008616) {
            Log.w(TAG, "cert not init or check not pass");
            IdSupplierImpl supplier = new IdSupplierImpl();
            onSupport(supplier);
            return;
        }

        if (errCode == 1008612) {
            Log.w(TAG, "device not supported");
            IdSupplierImpl supplier = new IdSupplierImpl();
            onSupport(supplier);
            return;
        }

        if (errCode == 1008613) {
            Log.w(TAG, "failed to load config file");
            IdSupplierImpl supplier = new IdSupplierImpl();
            onSupport(supplier);
            return;
        }

        if (errCode == 1008611) {
            Log.w(TAG, "manufacturer not supported");
            IdSupplierImpl supplier = new IdSupplierImpl();
            onSupport(supplier);
            return;
        }

        // For the two success codes nothing is sent here, because the SDK delivers the ids itself
        // through onSupport as the registered listener. An unrecognised code is only logged, and
        // the callback never fires.
        if (errCode == 1008614) {
            Log.i(TAG, "result delay (async)");
            // 通过 IIdentifierListener 返回设备标识
            return;
        }

        //sdk内部异常
        if (errCode == 1008615) {
            Log.w(TAG, "sdk call error");
            IdSupplierImpl supplier = new IdSupplierImpl();
            onSupport(supplier);
            return;
        }

        if (errCode == 1008610) {
            Log.i(TAG, "result ok (sync)");
            // 通过 IIdentifierListener 返回设备标识
            return;
        }
        Log.w(TAG, "getDeviceIds: unknown code: " + errCode);
    }

    @Override
    public void onSupport(IdSupplier supplier) {
        // A null supplier is logged and the callback is not invoked.
        if (supplier == null) {
            Log.w(TAG, "onSupport: supplier is null");
            return;
        }
        String oaid = "";
        String vaid = "";
        String aaid = "";
        boolean isSupport = false;
        boolean isLimited = false;
        // Without a supported architecture the supplier is ignored, and the callback receives
        // false, false and three empty strings.
        if (mIsArchSupport) {
            isSupport = supplier.isSupported();
            isLimited = supplier.isLimited();
            oaid = supplier.getOAID();
            vaid = supplier.getVAID();
            aaid = supplier.getAAID();
        }
        if (mCallback != null) {
            mCallback.onDeviceIdsArrived(isSupport, isLimited, oaid, vaid, aaid);
        }
    }
}
