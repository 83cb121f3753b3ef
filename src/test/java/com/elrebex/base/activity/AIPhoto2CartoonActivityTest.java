/*
 * Robolectric tests that drive the photo-to-cartoon screen from a plain host activity and check
 * that painting, retry, saving, preview, feedback and quota handling behave as expected. Each test
 * opens the screen through open(), which draws a small synthetic photo and follows the started
 * activity. items() reads the list adapter's details, and allDone() is polled until each entry has
 * one status. setUp resets the account and the MediaPhotos album first, so saved counts start from
 * zero in every test.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.adapter.AIPaintingMakeListAdapter;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIPaintingMakeDetail;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.ui.dialog.ImagePreviewDialog;
import com.elrebex.shoppic.AppRunner;
import com.elrebex.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Photo to cartoon: a photo is painted in four styles on the server, previewed, saved to the album or reported. */
@RunWith(RobolectricTestRunner.class)
public class AIPhoto2CartoonActivityTest {
    @Before
    public void setUp() throws Exception {
        AppRunner.resetAccount();
        MediaPhotos.setUp();
    }

    @Test
    public void fourCartoonsArePaintedAfterSignInThenSavedPreviewedAndReported() {
        AIPhoto2CartoonActivity cartoon = open();
        AppRunner.signInWithWeChat(cartoon);
        // Sign-in happens after the screen is already open, so the wait covers painting that
        // starts only once the account exists.
        assertTrue(AppRunner.waitFor(() -> allDone(cartoon, AIPaintingMakeDetail.MAKE_STATUS_SUCCEED), 20000));
        TextView quota = cartoon.findViewById(R.id.txt_quota);
        // The expected text is built from the activity's own quota_format resource, so the check
        // follows whatever wording that resource holds.
        assertTrue(AppRunner.waitFor(() -> String.format(cartoon.getString(R.string.quota_format), 9).equals(quota.getText().toString()), 5000));
        assertEquals(View.VISIBLE, cartoon.findViewById(R.id.llayout_continue_and_save).getVisibility());

        cartoon.findViewById(R.id.llayout_save).performClick();
        String saved = cartoon.getString(R.string.save_succeed);
        assertTrue(AppRunner.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // One saved photo per entry, so a single save stores all four cartoons.
        assertEquals(4, MediaPhotos.savedCount());

        RecyclerView list = cartoon.findViewById(R.id.recyv_make_list);
        // Tapping the third entry opens the preview dialog for that painting.
        list.getChildAt(2).performClick();
        assertNotNull(AppRunner.waitForFragment(cartoon, ImagePreviewDialog.class));

        cartoon.findViewById(R.id.imgv_feedback).performClick();
        AppRunner.follow(cartoon, FeedbackActivity.class);
    }

    @Test
    public void aFailedPaintingIsPaintedAgainOnTap() throws Exception {
        AppRunner.installWeChat();
        AppRunner.signInWithWeChat();
        // The regex keeps the digits between the last colon and the trailing slash, so a base URL
        // ending in ":8080/" yields 8080 and the server can be restarted on the same port.
        int port = Integer.parseInt(StandInServer.baseUrl().replaceAll(".*:(\\d+)/$", "$1"));
        StandInServer.stop();
        AIPhoto2CartoonActivity cartoon;
        try {
            cartoon = open();
            assertTrue(AppRunner.waitFor(() -> allDone(cartoon, AIPaintingMakeDetail.MAKE_STATUS_FAILED), 10000));
        } finally {
            // Restarting in finally keeps the server reachable for the retry below and for later
            // tests, even if the wait above fails.
            StandInServer.start(port);
        }
        // While paintings have failed, the continue-and-save bar stays invisible.
        assertEquals(View.INVISIBLE, cartoon.findViewById(R.id.llayout_continue_and_save).getVisibility());
        ((RecyclerView) cartoon.findViewById(R.id.recyv_make_list)).getChildAt(0).performClick();
        // The tap marks only the first entry as processing straight away; the second entry is
        // checked below to still be failed.
        assertEquals(AIPaintingMakeDetail.MAKE_STATUS_PROCESSING, items(cartoon).get(0).status);
        assertTrue(AppRunner.waitFor(() -> items(cartoon).get(0).status == AIPaintingMakeDetail.MAKE_STATUS_SUCCEED, 20000));
        assertEquals(AIPaintingMakeDetail.MAKE_STATUS_FAILED, items(cartoon).get(1).status);
    }

    @Test
    public void withoutQuotaSavingShowsTheQuotaPrompt() {
        AppRunner.installWeChat();
        AppRunner.signInWithWeChat();
        // The quota is zeroed on the cached user info after sign-in but before the screen opens,
        // so painting still runs and only saving is blocked.
        UserManager.getInstance().getUserInfo().photo2cartoonQuota = 0;
        AIPhoto2CartoonActivity cartoon = open();
        assertTrue(AppRunner.waitFor(() -> allDone(cartoon, AIPaintingMakeDetail.MAKE_STATUS_SUCCEED), 20000));
        cartoon.findViewById(R.id.llayout_save).performClick();
        assertNotNull(AppRunner.waitForFragment(cartoon, AIQuotaPromptDialog.class));
        // A condition that is never true turns waitFor into a 500 ms pause, giving any save work
        // time to happen before checking that none did.
        AppRunner.waitFor(() -> false, 500);
        assertEquals(0, MediaPhotos.savedCount());
        assertNotEquals(cartoon.getString(R.string.save_succeed), ShadowToast.getTextOfLatestToast());
    }

    /** Opened as its caller opens it: start(context, photo, isCartoonStyle). */
    private AIPhoto2CartoonActivity open() {
        // A 300x400 bitmap with a light background and a dark circle, so the photo sent for
        // painting is not blank.
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(230, 236, 240));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(40, 60, 120));
        canvas.drawCircle(150, 160, 80, paint);
        // The host only exists to call start(); follow() then turns the intent the host started
        // into the cartoon activity.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AIPhoto2CartoonActivity.start(host, photo, false);
        return AppRunner.follow(host, AIPhoto2CartoonActivity.class).get();
    }

    private static List<AIPaintingMakeDetail> items(AIPhoto2CartoonActivity cartoon) {
        return ((AIPaintingMakeListAdapter) ((RecyclerView) cartoon.findViewById(R.id.recyv_make_list)).getAdapter()).getMakeDetailList();
    }

    private static boolean allDone(AIPhoto2CartoonActivity cartoon, int status) {
        // Each entry must hold exactly the given status, so a mix of statuses keeps the wait
        // going.
        return items(cartoon).stream().allMatch(item -> item.status == status);
    }
}
