/*
 * Opens TemplateListActivity with a tag id and a pixel size in its intent, then checks that the
 * category tags and the merged template list load and that tapping a template starts EditActivity.
 * The Config qualifiers fix a 360x740 dp xhdpi screen, giving the RecyclerViews a real size to lay
 * out their children in.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.adapter.DesignTemplateListAdapter;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** "View all" of a template category: every category as a tag over one merged list, opened at its own. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class TemplateListActivityTest {
    @Before
    public void setUp() throws Exception {
        AppRunner.resetAccount();
        // READ_MEDIA_IMAGES is granted before each test, alongside the account reset, so the flow
        // runs as it does once image access is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Test
    public void tagsOverTheMergedListAndATemplateOpensInTheEditor() {
        // as the templates tab starts it for its second category (Card, tag 102)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateListActivity.class);
        intent.putExtra("EXTRA_TEMPLATE_TAG_ID", 102L);
        // The width and height extras are in pixels, 600 by 800.
        intent.putExtra("EXTRA_TEMPLATE_WIDTH_PX", 600);
        intent.putExtra("EXTRA_TEMPLATE_HEIGHT_PX", 800);
        TemplateListActivity list = Robolectric.buildActivity(TemplateListActivity.class, intent).setup().get();
        RecyclerView tags = list.findViewById(R.id.recyv_template_category);
        RecyclerView templates = list.findViewById(R.id.recyv_template_content);
        // The cast fixes DesignTemplateListAdapter as the adapter behind the content list, so its
        // item count can be polled.
        DesignTemplateListAdapter adapter = (DesignTemplateListAdapter) templates.getAdapter();

        // Poster's template above, Card's own below it
        assertTrue(AppRunner.waitFor(() -> adapter.getItemCount() == 2, 5000));
        // Two tags, one per category, while the merged list holds two templates in total.
        assertEquals(2, tags.getAdapter().getItemCount());
        // Waits for the rows to be laid out; the result is not asserted, because the getChildAt
        // lookups below fail on their own if a row is missing.
        AppRunner.waitFor(() -> tags.getChildCount() == 2 && templates.getChildCount() == 2, 3000);
        assertEquals("Poster", ((TextView) tags.getChildAt(0).findViewById(R.id.tvCatetoryName)).getText().toString());
        // The opened category is the second tag; the selection may sit on the row or on its name
        // view, so either one is accepted.
        assertTrue(tags.getChildAt(1).isSelected() || tags.getChildAt(1).findViewById(R.id.tvCatetoryName).isSelected());

        templates.getChildAt(0).performClick();
        // Opening a template can take a while, hence the 8000 ms poll; peek leaves the intent
        // queued for the class check.
        assertTrue(AppRunner.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 8000));
        assertEquals(EditActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
