package com.elrebex.shoppic.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elrebex.base.activity.BaseSplashActivity;
import com.elrebex.base.activity.MainActivity;
import com.elrebex.base.activity.WebViewActivity;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: a message becomes a notification; tapping it opens its page or the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before
    public void setUp() throws Exception {
        AppRunner.resetAccount();
    }

    static String message(String data) {
        return "{\"display_type\":\"notification\",\"body\":{\"title\":\"News\",\"text\":\"Something new\",\"ticker\":\"News\","
                + "\"custom\":{\"info\":{\"msgType\":1,\"data\":\"" + data + "\"}}}}";
    }

    /** The push channel hands the message to the app's service; the notification it posts is tapped. */
    static PushNotifyActivity deliverAndTap(String body) {
        CustomMessageService service = Robolectric.buildService(CustomMessageService.class).create().get();
        service.onMessage(service, new Intent().putExtra("body", body));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("News", shadowOf(notification).getContentTitle().toString());
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushNotifyActivity.class.getName(), click.getComponent().getClassName());
        return Robolectric.buildActivity(PushNotifyActivity.class, click).setup().get();
    }

    @Test
    public void aMessageWithALinkOpensItsPage() {
        PushNotifyActivity click = deliverAndTap(message("https://shoppic.m.web-host.example/news.html"));
        AppRunner.waitFor(click::isFinishing, 2000);
        assertTrue(click.isFinishing());
        Intent next = shadowOf(click).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://shoppic.m.web-host.example/news.html", next.getStringExtra("EXTRA_WEB_URL"));
    }

    @Test
    public void aMessageWithoutALinkOpensTheApp() {
        PushNotifyActivity click = deliverAndTap(message("spring sale"));
        AppRunner.waitFor(click::isFinishing, 2000);
        assertTrue(click.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(click).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openedAgainFromRecentsItStartsTheAppAfresh() {
        Intent fromHistory = new Intent(RuntimeEnvironment.getApplication(), PushNotifyActivity.class)
                .putExtra("body", message("https://shoppic.m.web-host.example/news.html"))
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        PushNotifyActivity click = Robolectric.buildActivity(PushNotifyActivity.class, fromHistory).setup().get();
        AppRunner.waitFor(click::isFinishing, 2000);
        assertEquals(BaseSplashActivity.class.getName(), shadowOf(click).getNextStartedActivity().getComponent().getClassName());
    }
}
