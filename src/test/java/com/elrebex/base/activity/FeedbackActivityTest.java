/*
 * Drives FeedbackActivity under Robolectric on a fixed 360x740dp screen and checks its send rules
 * against the feedback list that StandInServer keeps. Each test reads that list through
 * feedbacks(), either as a count taken before and after or as its last entry, to see what the
 * server received. The first test shows that empty text and a malformed contact both stop with a
 * toast and send nothing. The second fills the photo grid through picker results, deletes one
 * photo, sends, and opens the uploaded zip to count its entries.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.adapter.FeedbackPhotoListAdapter;
import com.elrebex.standin.StandInServer;
import com.elrebex.shoppic.AppRunner;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

/** Feedback: text, up to nine photos, a phone number or email, one zip uploaded to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class FeedbackActivityTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the account state that
        // AppRunner.resetAccount sets.
        AppRunner.resetAccount();
    }

    @Test
    public void nothingToSayOrNoValidContactIsRefused() throws Exception {
        // The count is taken before any click, so the final check shows that no new feedback
        // arrived, whatever earlier tests sent.
        int sent = feedbacks().size();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // With both fields empty, the click is refused with the add-text-or-image toast.
        feedback.findViewById(R.id.txt_send_feedback).performClick();
        assertEquals(feedback.getString(R.string.add_text_or_image), ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.et_feedback_desc)).setText("The export is slow");
        ((EditText) feedback.findViewById(R.id.et_contact_info)).setText("1380000");
        // Text is present now, but the seven-digit contact is neither an accepted phone number nor
        // an email, so a different toast is shown.
        feedback.findViewById(R.id.txt_send_feedback).performClick();
        assertEquals(feedback.getString(R.string.input_correct_phone_or_email_please), ShadowToast.getTextOfLatestToast());

        // A condition that never holds makes waitFor just let 500 ms pass, giving any background
        // send time to show up.
        AppRunner.waitFor(() -> false, 500);
        assertFalse(feedback.isFinishing());
        assertEquals(sent, feedbacks().size());
    }

    @Test
    public void textPhotosAndContactAreZippedAndUploaded() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // host only: the native graphics runtime sets up its JNI class table on the first file decode; done
        // first on a background thread (here the upload's compression) it can abort the JVM ("Class not found")
        BitmapFactory.decodeFile(AppRunner.writePhoto(feedback, "warm-up", 8, 8));
        RecyclerView grid = feedback.findViewById(R.id.recyv_feedback_photo_list);
        FeedbackPhotoListAdapter adapter = (FeedbackPhotoListAdapter) grid.getAdapter();

        // nine picks, one photo each: the add entry goes away at nine
        for (int i = 0; i < 9; i++) {
            // The add entry is always the last item, so its index is the item count minus one, for
            // example 0 on the first pass when only the add entry exists.
            int last = adapter.getItemCount() - 1;
            // The layout can lag behind the adapter, so the test waits until every item has a
            // child view before getChildAt(last).
            AppRunner.waitFor(() -> grid.getChildCount() == last + 1, 2000);
            grid.getChildAt(last).performClick();
            // The click starts PhotoPickerActivity for a result, and the test answers it directly
            // with one freshly written 1600x1200 photo.
            Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
            assertEquals(PhotoPickerActivity.class.getName(), pick.getComponent().getClassName());
            ArrayList<String> photos = new ArrayList<>();
            photos.add(AppRunner.writePhoto(feedback, "feedback" + i, 1600, 1200));
            shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("EXTRA_PHOTO_PATH_LIST", photos));
        }
        // After nine picks the list holds nine photos and no add entry, so the count stays 9
        // rather than 10.
        assertEquals(9, adapter.getItemCount());
        assertFalse(adapter.getFeedbackPhotoList().get(8).mIsAddPhotoItem);

        // deleting one brings the add entry back
        AppRunner.waitFor(() -> grid.getChildCount() == 9, 2000);
        // Deleting the first photo leaves eight photos plus the returned add entry, which is still
        // 9 items, with the add entry last.
        grid.getChildAt(0).findViewById(R.id.imgv_delete).performClick();
        assertEquals(9, adapter.getItemCount());
        assertTrue(adapter.getFeedbackPhotoList().get(8).mIsAddPhotoItem);

        ((EditText) feedback.findViewById(R.id.et_feedback_desc)).setText("The export is slow");
        ((EditText) feedback.findViewById(R.id.et_contact_info)).setText("a@mail.example.com");
        feedback.findViewById(R.id.txt_send_feedback).performClick();
        // The activity finishes only after the upload, and 15 s allows time to compress and zip
        // the photos.
        assertTrue(AppRunner.waitFor(feedback::isFinishing, 15000));
        assertEquals(feedback.getString(R.string.thanks_your_feedback), ShadowToast.getTextOfLatestToast());

        List<JsonObject> sent = feedbacks();
        JsonObject last = sent.get(sent.size() - 1);
        assertEquals("The export is slow", last.get("content").getAsString());
        assertEquals("a@mail.example.com", last.get("contact").getAsString());
        int entries = 0;
        // fileUrl points at the uploaded zip, and each getNextEntry call moves one entry ahead
        // until it returns null.
        try (InputStream in = new URL(last.get("fileUrl").getAsString()).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            while (zip.getNextEntry() != null) {
                entries++;
            }
        }
        // The eight entries match the eight photos left after the delete.
        assertEquals(8, entries);
    }

    @SuppressWarnings("unchecked")
    private static List<JsonObject> feedbacks() throws Exception {
        // FEEDBACKS is read through reflection, and the copy keeps later server additions out of a
        // list a test already holds.
        Field f = StandInServer.class.getDeclaredField("FEEDBACKS");
        f.setAccessible(true);
        return new ArrayList<>((List<JsonObject>) f.get(null));
    }
}
