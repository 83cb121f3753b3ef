/*
 * Drives FunctionManager from a bare FragmentActivity host. `executeFunction` must start the photo
 * picker, tagged with a tool-type string in EXTRA_DATAS. `handlePhoto`, called as the picker would
 * call it, must then open the editor or the tool-selection screen. `setUp` starts the server, runs
 * the application's deferred initialisation, grants storage permissions and writes a 640×480 photo
 * into the cache folder. Started intents are taken from Robolectric's shadow queue, and
 * `getNextStartedActivity` removes each one, so each check reads the intents in the order they
 * were started.
 */
package com.elrebex.base.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.activity.EditActivity;
import com.elrebex.base.activity.PhotoInpaintActivity;
import com.elrebex.base.activity.PhotoPickerActivity;
import com.elrebex.base.activity.ToolSelectionActivity;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tools 3 (size), 4 (text), 7 (PS photo) and 889 (tool selection): the photo goes on to the editor. */
@RunWith(RobolectricTestRunner.class)
public class FunctionManagerTest {
    private FragmentActivity mHost;
    /**
     * Absolute path of the JPEG that AppRunner.writePhoto wrote; its width of 640 is checked
     * against the edit content.
     */
    private String mPhotoPath;

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        BaseApplication.getDefaultApplication().laterInitialize();
        // Both the older storage permissions and READ_MEDIA_IMAGES are granted on the application,
        // so either permission check passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mPhotoPath = AppRunner.writePhoto(mHost, "tool", 640, 480);
    }

    @Test
    public void sizeTextAndPSPhotoOpenTheEditorWithTheirLaunchType() {
        // Three parallel arrays indexed by i. For example, i = 1 pairs TOOL_TYPE_TEXT with
        // FUNCTION_TYPE_TEXT and expects launch type 5.
        String[] toolTypes = {"TOOL_TYPE_MODIFY_DIMENSION", "TOOL_TYPE_TEXT", "TOOL_TYPE_PSPHOTO"};
        int[] functionTypes = {FunctionManager.FUNCTION_TYPE_MODIFY_DIMENSION, FunctionManager.FUNCTION_TYPE_TEXT, FunctionManager.FUNCTION_TYPE_PSPHOTO};
        int[] launchTypes = {4, 5, 0};
        for (int i = 0; i < toolTypes.length; i++) {
            FunctionManager.getInstance().executeFunction(mHost, functionTypes[i]);
            // Taking the intent off the queue leaves the queue empty for the editor start that
            // follows.
            Intent picker = shadowOf(mHost).getNextStartedActivity();
            assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
            assertEquals(toolTypes[i], picker.getStringExtra("EXTRA_DATAS"));

            // 相册选图后 PhotoPickerActivity 如此交出照片
            FunctionManager.getInstance().handlePhoto(mHost, toolTypes[i], null, mPhotoPath);
            // The editor may start only after work in the background, so this polls instead of
            // reading the queue once.
            Intent editor = waitForStart(mHost);
            assertEquals(EditActivity.class.getName(), editor.getComponent().getClassName());
            assertEquals(launchTypes[i], editor.getIntExtra("EXTRA_LAUNCH_TYPE", -1));
            // The active edit content holds the photo from setUp, so its width matches the 640 it
            // was written with.
            assertEquals(640, EditManager.getInstance().getActiveEditContent().width);
        }
    }

    @Test
    public void toolSelectionHandsThePhotoToTheChosenToolOrToTheEditor() {
        FunctionManager.getInstance().executeFunction(mHost, FunctionManager.FUNCTION_TYPE_TOOL_SELECTION);
        assertEquals("TOOL_TYPE_TOOL_SELECTION", shadowOf(mHost).getNextStartedActivity().getStringExtra("EXTRA_DATAS"));
        FunctionManager.getInstance().handlePhoto(mHost, "TOOL_TYPE_TOOL_SELECTION", null, mPhotoPath);
        // follow throws unless the host's last started activity is ToolSelectionActivity, then
        // builds that screen with the same intent.
        ToolSelectionActivity tools = AppRunner.follow(mHost, ToolSelectionActivity.class).get();
        RecyclerView grid = tools.findViewById(R.id.recyv_function_list);
        // Lets the grid lay out its first items. The result is not checked: tap throws if a named
        // item never appears.
        AppRunner.waitFor(() -> grid.getChildCount() > 0, 2000);

        tap(grid, tools.getString(R.string.eliminate_pen));
        // The eraser tool starts inpainting directly, so the next started intent is read without
        // waiting.
        assertEquals(PhotoInpaintActivity.class.getName(), shadowOf(tools).getNextStartedActivity().getComponent().getClassName());

        tap(grid, tools.getString(R.string.add_text));
        Intent editor = waitForStart(tools);
        assertEquals(EditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(5, editor.getIntExtra("EXTRA_LAUNCH_TYPE", -1));

        // The edit button sits outside the grid and opens the editor with launch type 0, the same
        // type that PS photo uses above.
        tools.findViewById(R.id.llayout_edit).performClick();
        editor = waitForStart(tools);
        assertEquals(0, editor.getIntExtra("EXTRA_LAUNCH_TYPE", -1));
    }

    /**
     * Polls the activity's started-intent queue. The lambda writes into a one-element array
     * because it cannot assign a local variable.
     */
    private static Intent waitForStart(Activity from) {
        Intent[] next = {null};
        AppRunner.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 5000);
        assertNotNull("nothing started", next[0]);
        return next[0];
    }

    /**
     * Scrolls each adapter position into view and runs the looper for 50 ms, so its holder is
     * bound. It clicks the first item whose joined texts contain the name. Positions that are off
     * screen have no holder, which is why each is scrolled to first.
     */
    private static void tap(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            AppRunner.waitFor(() -> false, 50);
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            // A substring match on the joined texts, so a name contained in a longer label also
            // matches.
            if (holder != null && texts(holder.itemView).contains(name)) {
                holder.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }

    /**
     * A TextView gives its own text. A ViewGroup gives its children's texts, each followed by '|'.
     * Any other view gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i))).append('|');
            }
        }
        return sb.toString();
    }
}
