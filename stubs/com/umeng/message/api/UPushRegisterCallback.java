/*
 * Stands in for com.umeng.message.api.UPushRegisterCallback (Umeng push SDK, not served at this version).
 */
package com.umeng.message.api;

public interface UPushRegisterCallback
{
    void onSuccess(String deviceToken);

    void onFailure(String code, String desc);
}
