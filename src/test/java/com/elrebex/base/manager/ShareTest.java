/*
 * Tests three sharing paths from a SettingActivity host: an AI writing sent as plain text through
 * the chooser, a saved design work sent as a picture through the save-and-share dialog, and the
 * invite sheet opened the way the web page's script opens it. `setUp` starts every test signed
 * out, with WeChat's package registered. `chosen` unwraps the chooser intent and is used for both
 * the text and the picture checks. `markedPixels` decides the watermark question by counting
 * non-white pixels in the lower-right quarter of a picture shared from an all-white source. The
 * WeChat share is checked through log lines under the "ShareAction" tag.
 */
package com.elrebex.base.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.elrebex.base.R;
import com.elrebex.base.activity.AIWritingGenerateActivity;
import com.elrebex.base.activity.LoginActivity;
import com.elrebex.base.activity.SettingActivity;
import com.elrebex.base.model.DesignWorksContent;
import com.elrebex.base.model.DesignWorksItem;
import com.elrebex.base.ui.dialog.DesignSaveAndShareDialog;
import com.elrebex.base.ui.dialog.InviteCodeShareDialog;
import com.elrebex.base.web.JsInterface;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/** Sharing: text and images through the system chooser ("more", 100) with the watermark rules, a web link through the share stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Before
    public void setUp() throws Exception {
        // resetAccount starts the server, clears the user info and resets the login result flag
        // and its parameter list.
        AppRunner.resetAccount();
        AppRunner.installWeChat();
    }

    /**
     * Removes the next started intent, asserts that it is a chooser, and returns the intent
     * wrapped inside it.
     */
    static Intent chosen(android.app.Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aWritingIsSharedAsTextThroughTheChooser() {
        // a finished writing, opened as its record list opens it
        SettingActivity from = Robolectric.buildActivity(SettingActivity.class).setup().get();
        AIWritingGenerateActivity.launchActivityForPreview(from, 1, "spring", "Spring has come.");
        // follow builds AIWritingGenerateActivity from the intent that launchActivityForPreview
        // started.
        AIWritingGenerateActivity writing = AppRunner.follow(from, AIWritingGenerateActivity.class).get();
        writing.findViewById(R.id.llayout_share).performClick();
        Intent send = chosen(writing);
        assertEquals("text/plain", send.getType());
        assertEquals("Spring has come.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Shares a saved work from the save-and-share dialog and returns the picture that went to the chooser. */
    static Bitmap shareWork(SettingActivity host, DesignWorksContent works) throws Exception {
        DesignSaveAndShareDialog.showDialog(host.getSupportFragmentManager(), works, null);
        DesignSaveAndShareDialog dialog = AppRunner.waitForFragment(host, DesignSaveAndShareDialog.class);
        dialog.getDialog().findViewById(R.id.txt_share).performClick();
        // The condition never holds, so this runs the looper for the full 500 ms while the share
        // produces its file and starts the chooser.
        AppRunner.waitFor(() -> false, 500);
        // The stream URI is read back through the content resolver below, so FileProvider must
        // resolve it. This is why the test resets the provider's roots first.
        Uri uri = chosen(host).getParcelableExtra(Intent.EXTRA_STREAM);
        // Closes the dialog and lets the looper settle, so the same host can show the dialog again
        // on a second call.
        dialog.dismissAllowingStateLoss();
        AppRunner.waitFor(() -> false, 200);
        try (InputStream in = host.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Counts pixels that are not pure white in the lower-right quarter. For an 800×600 picture, x
     * runs from 400 to 799 and y from 300 to 599: 120,000 pixels. An all-white source therefore
     * gives 0 unless something was drawn there.
     */
    static int markedPixels(Bitmap picture) {
        int marked = 0;
        for (int y = picture.getHeight() / 2; y < picture.getHeight(); y++) {
            for (int x = picture.getWidth() / 2; x < picture.getWidth(); x++) {
                marked += picture.getPixel(x, y) != Color.WHITE ? 1 : 0;
            }
        }
        return marked;
    }

    @Test
    public void aWorkIsSharedAsAPictureWatermarkedUnlessVip() throws Exception {
        // A plain white 800×600 source, so every non-white pixel in the shared picture comes from
        // the share path.
        Bitmap white = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "work.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DesignWorksItem item = new DesignWorksItem();
        item.imgUrl = png.getAbsolutePath();
        item.width = 800;
        item.height = 600;
        DesignWorksContent works = new DesignWorksContent();
        works.userWorksId = 1;
        works.previewImgUrl = png.getAbsolutePath();
        works.width = 800;
        works.height = 600;
        works.itemList = new ArrayList<>();
        works.itemList.add(item);

        // as on a device, the public picture folder lies in external storage (the file provider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Clears FileProvider's cached roots after the storage change and adds the Const folders
        // again as extra roots.
        AppRunner.resetFileProvider();
        AppRunner.signInWithWeChat();
        SettingActivity host = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Bitmap shared = shareWork(host, works);
        assertEquals(800, shared.getWidth());
        // While the user is not VIP, some pixels in the lower-right quarter are no longer white.
        assertTrue(markedPixels(shared) > 0);

        // VIP (set by the test): no watermark
        UserManager.getInstance().getUserInfo().isVip = 1;
        assertEquals(0, markedPixels(shareWork(host, works)));
    }

    @Test
    public void theSharePageSharesTheInviteLinkToWeChat() {
        AppRunner.signInWithWeChat();
        SettingActivity top = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // as the share page's script calls it
        new JsInterface().shareToGetVip("");
        InviteCodeShareDialog sheet = AppRunner.waitForFragment(top, InviteCodeShareDialog.class);
        assertNotNull(sheet);
        // Clears the log so that only lines logged after the tap are matched below.
        ShadowLog.clear();
        sheet.getDialog().findViewById(R.id.llayout_wechat_share).performClick();
        String title = top.getString(R.string.invite_title);
        // Succeeds once a "ShareAction" line names WEIXIN and a UMWeb carrying the invite title in
        // quotes.
        assertTrue(AppRunner.waitFor(() -> ShadowLog.getLogsForTag("ShareAction").stream()
                .anyMatch(l -> l.msg.contains("WEIXIN") && l.msg.contains("UMWeb \"" + title + "\"")), 5000));
    }

    @Test
    public void sharingTheInviteLinkSignedOutOpensTheLoginPage() {
        SettingActivity top = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // No sign-in happens here, so the account is still the signed-out one that setUp left.
        new JsInterface().shareToGetVip("");
        InviteCodeShareDialog sheet = AppRunner.waitForFragment(top, InviteCodeShareDialog.class);
        // AppRunner.tap sends real down and up touch events, and fails if the middle of the view
        // does not show on screen.
        AppRunner.tap(sheet.getDialog().findViewById(R.id.llayout_wechat_share));
        // Peeking leaves the intent in the queue, so the next line can still take it.
        assertTrue(AppRunner.waitFor(() -> shadowOf(top).peekNextStartedActivity() != null, 5000));
        assertEquals(LoginActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }
}
