/*
 * Relays in-app events as broadcasts. sendEvent stamps an intent with a fixed action, this package
 * and an int eventCode. The one receiver, registered when the instance is created, passes each
 * event to every listener, which picks its events by code, such as the config-change event from
 * AppConfigManager.
 */
package com.elrebex.base.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.elrebex.base.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class BroadcastReceiverManager {
    public final static String ACTION = "CUSTOM_RECEIVER_EVENT_ACTION";

    private List<OnEventReceiveListener> onEventReceiveListeners = new ArrayList<>();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without eventCode arrives as 0.
            int eventCode = intent.getIntExtra("eventCode", 0);
            // Looping over a copy lets a listener register or unregister during dispatch without a
            // ConcurrentModificationException.
            for (OnEventReceiveListener listener : new ArrayList<>(onEventReceiveListeners)) {
                listener.onEventReceive(eventCode, intent);
            }
        }
    };

    private static BroadcastReceiverManager broadcastReceiverManager;

    private BroadcastReceiverManager() {
    }

    /**
     * Double-checked locking makes sure the receiver is registered only once, with the application
     * context.
     */
    public static BroadcastReceiverManager getInstance() {
        if (broadcastReceiverManager == null) {
            synchronized (BroadcastReceiverManager.class) {
                if (broadcastReceiverManager == null) {
                    broadcastReceiverManager = new BroadcastReceiverManager();
                    broadcastReceiverManager.registerEventReceiver();
                }
            }
        }
        return broadcastReceiverManager;
    }

    private void registerEventReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registered as not exported, so only broadcasts from this app reach it.
            BaseApplication.getDefaultApplication().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            BaseApplication.getDefaultApplication().registerReceiver(receiver, filter);
        }
    }

    public void registerEventReceive(OnEventReceiveListener listener) {
        // A listener added twice is still called once per event.
        if (!onEventReceiveListeners.contains(listener)) {
            onEventReceiveListeners.add(listener);
        }
    }

    public void sendEvent(Intent intent, int eventCode) {
        intent.setAction(ACTION);
        // Limiting the broadcast to this package keeps it inside the app. Note that the caller's
        // intent object is changed in place.
        intent.setPackage(BaseApplication.getDefaultApplication().getPackageName());
        intent.putExtra("eventCode", eventCode);
        BaseApplication.getDefaultApplication().sendBroadcast(intent);
    }

    public void unregisterEventReceive(OnEventReceiveListener listener) {
        onEventReceiveListeners.remove(listener);
    }

    public interface OnEventReceiveListener {
        void onEventReceive(int eventCode, Intent intent);
    }
}
