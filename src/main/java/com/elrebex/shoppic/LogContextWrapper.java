/*
 * Wraps a Context so each two-argument registerReceiver call logs the receiver and every action in
 * its filter before registering, and each unregisterReceiver call logs the receiver; both then
 * delegate unchanged to the wrapped context.
 */
package com.elrebex.shoppic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class LogContextWrapper extends ContextWrapper {
    private static final String TAG = "LogContextWrapper";

    public LogContextWrapper(Context base) {
        super(base);
    }

    // Logs each action recursively until getAction runs past the last index and throws
    private void printAction(IntentFilter filter, int index) {
        try {
            String action = filter.getAction(index);
            Log.d(TAG, "-------注册的广播行为: " + action);
            printAction(filter, ++index);
        } catch (Exception e) {
        }
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Only this overload is intercepted; the other registerReceiver overloads inherited from
        // ContextWrapper register without logging.
        Log.d(TAG, "-------注册平台包名:" + receiver + "开始-------");
        printAction(filter, 0);
        Log.d(TAG, "-------注册平台包名: " + receiver + "结束-------");
        return super.registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        Log.d(TAG, "Unregistering receiver: " + receiver);
        super.unregisterReceiver(receiver);
    }
}
