/*
 * Tests what happens to a push message. deliverAndTap runs the app's late initialisation and
 * passes a JSON message straight to the handler that PushAgent holds. It then takes the
 * notification the handler posts, fires its content intent and returns the activity that intent
 * started. The tests check that a message whose data is a link opens WebViewActivity with that
 * link, and that other data opens MainActivity. A third test builds PushNotifyActivity directly,
 * as if reopened from recents.
 */
package com.elrebex.shoppic.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.activity.BaseSplashActivity;
import com.elrebex.base.activity.MainActivity;
import com.elrebex.base.activity.WebViewActivity;
import com.elrebex.shoppic.AppRunner;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: a message becomes a notification; tapping it opens its page or the app (through the handlers the app registers at its start). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before
    public void setUp() throws Exception {
        AppRunner.resetAccount();
    }

    /**
     * Builds the message JSON with the given data in custom.info.data; the data is pasted in
     * unescaped, so it must not contain a quote or a backslash.
     */
    static String message(String data) {
        return "{\"display_type\":\"notification\",\"body\":{\"title\":\"News\",\"text\":\"Something new\",\"ticker\":\"News\","
                + "\"custom\":{\"info\":{\"msgType\":1,\"data\":\"" + data + "\"}}}}";
    }

    /** The app starts its SDKs (as once the user agreed); the push channel hands the message to the registered handler; its notification is tapped. */
    static Intent deliverAndTap(String body) throws Exception {
        BaseApplication.getDefaultApplication().laterInitialize();
        Application app = RuntimeEnvironment.getApplication();
        PushAgent.getInstance(app).getMessageHandler().handleMessage(app, new UMessage(new JSONObject(body)));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads index 0 of all posted notifications, so this message's notification must be the
        // first one posted.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("News", shadowOf(notification).getContentTitle().toString());
        notification.contentIntent.send();
        // 300 ms lets the pending intent's target run before the started activity is read.
        AppRunner.waitFor(() -> false, 300);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aMessageWithALinkOpensItsPage() throws Exception {
        Intent next = deliverAndTap(message("https://shoppic.m.web-host.example/news.html"));
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://shoppic.m.web-host.example/news.html", next.getStringExtra("EXTRA_WEB_URL"));
    }

    @Test
    public void aMessageWithoutALinkOpensTheApp() throws Exception {
        assertEquals(MainActivity.class.getName(), deliverAndTap(message("spring sale")).getComponent().getClassName());
    }

    @Test
    public void openedAgainFromRecentsItStartsTheAppAfresh() {
        // The extra holds a message with a link, yet the history flag must lead to the splash
        // rather than to the link's page.
        Intent fromHistory = new Intent(RuntimeEnvironment.getApplication(), PushNotifyActivity.class)
                .putExtra("body", message("https://shoppic.m.web-host.example/news.html"))
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        PushNotifyActivity click = Robolectric.buildActivity(PushNotifyActivity.class, fromHistory).setup().get();
        // Waits up to 2 s for the activity to finish before reading what it started.
        AppRunner.waitFor(click::isFinishing, 2000);
        assertEquals(BaseSplashActivity.class.getName(), shadowOf(click).getNextStartedActivity().getComponent().getClassName());
    }
}
