/*
 * Stands in for com.bun.miitmdid.core.MdidSdkHelper (MSA OAID SDK, not served by Maven Central). Ad attribution
 * is not rebuilt: the host has no device-id service, so InitSdk answers "device not supported" (1008612) and
 * the caller falls back to an empty supplier. InitCert takes any non-empty certificate (nothing to check it with).
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper
{
    public static final int SDK_VERSION_CODE = 20230919;

    private static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public static boolean InitCert(Context context, String cert)
    {
        return !TextUtils.isEmpty(cert);
    }

    public static void setGlobalTimeout(long timeoutMs)
    {
    }

    public static int InitSdk(Context context, boolean isLogOn, boolean isGetOAID, boolean isGetVAID, boolean isGetAAID, IIdentifierListener listener)
    {
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
