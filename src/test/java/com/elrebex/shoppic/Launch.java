package com.elrebex.shoppic;

import android.app.Dialog;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.elrebex.base.R;
import com.elrebex.base.activity.MainActivity;
import com.elrebex.shoppic.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Starts the app in its host (README: mvn test -Dtest=Launch): the stand-in server, the
 * Application and the content providers of its manifest (as the system creates them when the
 * process starts), the launcher; agrees in the user-agreement window and lets the app go on to the
 * main screen. Prints the visible text of each screen (and the latest toast shown since the last
 * screen) and writes a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class Launch {
    @Test
    public void start() throws Exception {
        AppRunner.startServer();
        AppRunner.installProviders();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        show("splash", splash.get().getWindow().getDecorView());
        Dialog agreement = ShadowDialog.getLatestDialog();
        show("agreement", agreement.getWindow().getDecorView());
        agreement.findViewById(R.id.btn_user_agreement_ok).performClick();
        AppRunner.waitFor(() -> splash.get().isFinishing(), 3000);

        MainActivity main = AppRunner.follow(splash.get(), MainActivity.class).get();
        ViewPager pager = main.findViewById(R.id.vp_main_content);
        int[] tabs = {R.id.txt_home, R.id.txt_ai_tool, R.id.txt_design, R.id.txt_works};
        String[] names = {"main-home", "main-ai-tools", "main-templates", "main-works"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            AppRunner.waitFor(() -> false, 1500);
            show(names[i] + "-page" + pager.getCurrentItem(), main.getWindow().getDecorView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != agreement && dialog.isShowing()) {
            show("main-dialog", dialog.getWindow().getDecorView());
        }
    }

    private static int sToasts;

    private static void show(String name, View view) throws Exception {
        File png = AppRunner.screenshot(view, name);
        System.out.println("== " + name + ": " + AppRunner.visibleText(view));
        if (ShadowToast.shownToastCount() > sToasts) {
            sToasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("   " + png);
    }
}
