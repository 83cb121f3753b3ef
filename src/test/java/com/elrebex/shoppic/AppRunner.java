package com.elrebex.shoppic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrebex.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: the stand-in server, the main looper and what a screen shows. */
public final class AppRunner {
    private static int sPort;

    private AppRunner() {
    }

    /**
     * Starts the stand-in server once and points the app at it. The app's event hub is a singleton
     * that registers with the Application it first meets: each test gets one of its own.
     */
    public static synchronized void startServer() throws Exception {
        if (sPort == 0) {
            sPort = StandInServer.start(0);
        }
        System.setProperty("shoppic.api.host", "http://127.0.0.1:" + sPort + "/");
        // The host's native graphics must first decode on the main thread: a first decode on a
        // background thread can abort the JVM (JniConstants: Class not found).
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        android.graphics.BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        java.lang.reflect.Field hub = com.elrebex.base.manager.BroadcastReceiverManager.class.getDeclaredField("broadcastReceiverManager");
        hub.setAccessible(true);
        hub.set(null, null);
        // So do the libraries' caches of the first test's folders.
        resetFileProvider();
        java.lang.reflect.Field okDownload = com.liulishuo.okdownload.OkDownload.class.getDeclaredField("singleton");
        okDownload.setAccessible(true);
        okDownload.set(null, null);
        // The matting template list clears its snapshot cache in onDestroy; a test leaves its screens alive.
        com.elrebex.base.manager.MattingManager.getInstance().clearMattingTemplateSnapshotCachePool();
    }

    /** FileProvider's roots for this test's app, and the folders that Const keeps from the first test's app. */
    public static void resetFileProvider() throws Exception {
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Const keeps the folders of the first test's app (a device has one app a process): they stay served.
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        java.lang.reflect.Method strategyOf = androidx.core.content.FileProvider.class.getDeclaredMethod("getPathStrategy",
                android.content.Context.class, String.class);
        strategyOf.setAccessible(true);
        Object strategy = strategyOf.invoke(null, app, com.elrebex.base.util.FileUtil.getFileProviderAuthority(app));
        java.lang.reflect.Method addRoot = strategy.getClass().getDeclaredMethod("addRoot", String.class, File.class);
        addRoot.setAccessible(true);
        addRoot.invoke(strategy, "first-files", new File(com.elrebex.base.Const.FILE_ROOT_PATH));
        addRoot.invoke(strategy, "first-cache", new File(com.elrebex.base.Const.CACHE_ROOT_PATH));
    }

    /** Runs the main looper (and lets background work go on) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** A finger tap at the middle of the view, delivered through its window as the screen does; the middle must show. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        Rect shown = new Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(shown) || !shown.contains((int) x, (int) y)) {
            throw new AssertionError("no finger reaches " + view + " at " + x + "," + y);
        }
        long now = android.os.SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(type, next).setup();
    }

    /** The texts of the text views under the view that show on the screen. */
    public static String visibleText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                sb.append(text).append(" | ");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** Draws the view into target/screens/NAME.png. */
    public static File screenshot(View view, String name) throws Exception {
        int w = Math.max(1, view.getWidth());
        int h = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Signs in as a user does on the login screen that `from` started: tick the protocol, tap WeChat (stand-in). */
    public static void signInWithWeChat(Activity from) {
        android.content.pm.PackageInfo weChat = new android.content.pm.PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new android.content.pm.ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        shadowOf(from.getPackageManager()).installPackage(weChat);
        Activity login = follow(from, com.elrebex.base.activity.LoginActivity.class).get();
        login.findViewById(com.elrebex.base.R.id.llayout_protocol_content).performClick();
        login.findViewById(com.elrebex.base.R.id.llayout_wechat_login).performClick();
        if (!waitFor(() -> com.elrebex.base.manager.UserManager.getInstance().isUserLogin() && login.isFinishing(), 5000)) {
            throw new AssertionError("sign-in did not finish");
        }
        waitFor(() -> false, 500);
    }

    /** Writes a photo (a dark block on a light ground) into the app's cache folder, as a picker would hand it on. */
    public static String writePhoto(android.content.Context context, String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(230, 236, 240));
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(Color.rgb(40, 60, 120));
        canvas.drawRect(width / 3f, height / 4f, width * 2 / 3f, height * 3 / 4f, paint);
        File file = new File(context.getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getAbsolutePath();
    }

    /** startServer, then starts the test logged out with no pending login step. */
    public static void resetAccount() throws Exception {
        startServer();
        com.elrebex.base.manager.UserManager.getInstance().clearUserInfo();
        com.elrebex.base.manager.LoginManager.getInstance().setLoginResultFlag(com.elrebex.base.manager.LoginManager.RESULT_FLAG_NULL);
        com.elrebex.base.manager.LoginManager.getInstance().setLoginResultFlagParamList(null);
    }

    /** Signs in as the user does: LoginActivity, agreement ticked, WeChat (com.tencent.mm must be installed). */
    public static void signInWithWeChat() {
        com.elrebex.base.activity.LoginActivity login =
                Robolectric.buildActivity(com.elrebex.base.activity.LoginActivity.class).setup().get();
        login.findViewById(com.elrebex.base.R.id.llayout_protocol_content).performClick();
        login.findViewById(com.elrebex.base.R.id.llayout_wechat_login).performClick();
        if (!waitFor(login::isFinishing, 5000)) {
            throw new AssertionError("sign-in did not finish");
        }
    }

    /**
     * Creates the content providers the manifest declares, as the system does when the app's process starts
     * (Robolectric leaves them out): okdownload's provider hands OkDownload its context, and OkDownload is made
     * again on it (a new process has none; an earlier test's keeps that test's context). The device's storage gets
     * free space too (Robolectric's StatFs reports none, and OkDownload then ends each download with an empty file).
     */
    public static void installProviders() throws Exception {
        java.lang.reflect.Field okDownload = com.liulishuo.okdownload.OkDownload.class.getDeclaredField("singleton");
        okDownload.setAccessible(true);
        okDownload.set(null, null);
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PROVIDERS);
        for (android.content.pm.ProviderInfo provider : info.providers) {
            @SuppressWarnings("unchecked")
            Class<? extends android.content.ContentProvider> type = (Class<? extends android.content.ContentProvider>) Class.forName(provider.name);
            Robolectric.buildContentProvider(type).create(provider);
        }
    }

    /** Registers WeChat's package, which the sign-in and share stand-ins ask the package manager for. */
    public static void installWeChat() {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.tencent.mm";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Waits for a fragment (dialogs included, child fragments searched too) of the type to show in the activity. */
    public static <T extends androidx.fragment.app.Fragment> T waitForFragment(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        waitFor(() -> findFragment(activity.getSupportFragmentManager(), type) != null, 5000);
        return findFragment(activity.getSupportFragmentManager(), type);
    }

    public static <T extends androidx.fragment.app.Fragment> T findFragment(androidx.fragment.app.FragmentManager fm, Class<T> type) {
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T child = f.isAdded() ? findFragment(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
