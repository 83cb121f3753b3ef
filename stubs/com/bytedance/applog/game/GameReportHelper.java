/*
 * Stands in for com.bytedance.applog.game.GameReportHelper (ByteDance AppLog SDK, not served by Maven Central):
 * ad-attribution events are not sent.
 */
package com.bytedance.applog.game;

public class GameReportHelper
{
    public static void onEventRegister(String method, boolean isSuccess)
    {
    }

    public static void onEventPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                       String paymentChannel, String currency, boolean isSuccess, int currencyAmount)
    {
    }
}
