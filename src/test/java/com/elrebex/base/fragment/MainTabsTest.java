/*
 * Drives MainActivity under Robolectric against the catalogue that StandInServer answers from.
 * Each test builds a fresh activity and taps views, then checks the class of each started Intent
 * and its EXTRA_DATAS, along with dialogs, toasts and list contents. AppRunner.waitFor with a
 * condition that is never true is used as a timed pause, and click pauses before and after every
 * tap. Server answers are changed by rewriting catalogue entries through reflection and put back
 * in finally blocks, because the catalogue is a static object that later tests share.
 * assertStarted consumes each started intent, so checks must follow launches in order.
 */
package com.elrebex.base.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.activity.AIPaintingActivity;
import com.elrebex.base.activity.EditActivity;
import com.elrebex.base.activity.MainActivity;
import com.elrebex.base.activity.MediaPhotos;
import com.elrebex.base.activity.PhotoAndSamplePickerActivity;
import com.elrebex.base.activity.PhotoPickerActivity;
import com.elrebex.base.activity.SettingActivity;
import com.elrebex.base.activity.TemplateListActivity;
import com.elrebex.base.activity.ToolboxActivity;
import com.elrebex.base.activity.VipActivity;
import com.elrebex.shoppic.AppRunner;

import android.app.Dialog;
import androidx.fragment.app.FragmentManager;
import com.elrebex.base.activity.DesignDetailActivity;
import com.elrebex.base.activity.FirstWorksFinishActivity;
import com.elrebex.base.adapter.WorksListAdapter;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.ui.EmptyPageView;
import com.elrebex.base.ui.dialog.DesignSaveAndShareDialog;
import com.elrebex.base.ui.dialog.RateDialog;
import com.elrebex.base.ui.dialog.SimplePromptDialog;
import com.elrebex.base.ui.dialog.VipDiscountDialog;
import com.elrebex.standin.StandInServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import org.robolectric.shadows.ShadowDialog;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The main screen's four tabs, the create button and leaving by back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class MainTabsTest {
    /**
     * The activity under test, replaced by every startMain call; page, assertStarted and the tab
     * clicks all read from it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetAccount();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Test
    public void homeShortcutsAndHotToolsOpenTheirScreens() {
        startMain();
        View home = page(HomeFragment.class).getView();
        RecyclerView tools = home.findViewById(R.id.recyv_hometool_list);
        // Tool categories arrive after a request, so the count is read only once the adapter has
        // items.
        assertTrue(AppRunner.waitFor(() -> tools.getAdapter().getItemCount() > 0, 5000));
        // 8 categories from the server, all enabled by the app config, sorted by sort
        assertEquals(8, tools.getAdapter().getItemCount());

        // Items are found by their visible text, so the resource strings here must match what the
        // adapters display.
        click(withText(home.findViewById(R.id.recyv_function_list), main.getString(R.string.matting)));
        assertStarted(PhotoAndSamplePickerActivity.class, "TOOL_TYPE_MATTING");
        click(withText(home.findViewById(R.id.recyv_function_list), main.getString(R.string.all_tools)));
        assertStarted(ToolboxActivity.class, null);

        // first hot-tool category (cutout): its first tool opens the picker with that tool's style
        View cutout = withText(tools, "Cutout");
        RecyclerView cutoutTools = cutout.findViewById(R.id.recyv_tool_list);
        assertTrue(AppRunner.waitFor(() -> cutoutTools.getAdapter().getItemCount() > 0, 5000));
        // The adapter can hold items before any item view is laid out, so this also waits for a
        // child view before tapping child 0.
        AppRunner.waitFor(() -> cutoutTools.getChildCount() > 0, 2000);
        click(cutoutTools.getChildAt(0));
        Intent picker = assertStarted(PhotoAndSamplePickerActivity.class, "TOOL_TYPE_MATTING");
        assertNotNull(picker.getStringExtra("EXTRA_PARAMS"));

        // the last category, remove watermark, opens its picker too
        tools.scrollToPosition(7);
        View watermark = withText(tools, "Remove watermark");
        RecyclerView watermarkTools = watermark.findViewById(R.id.recyv_tool_list);
        assertTrue(AppRunner.waitFor(() -> watermarkTools.getChildCount() > 0, 5000));
        click(watermarkTools.getChildAt(0));
        assertStarted(PhotoAndSamplePickerActivity.class, "TOOL_TYPE_REMOVE_WATERMARK");

        click(home.findViewById(R.id.imgv_vip));
        assertStarted(VipActivity.class, null);
        click(home.findViewById(R.id.imgv_setting));
        assertStarted(SettingActivity.class, null);
    }


    @Test
    public void aiToolsTabShowsTheEnabledToolsAndOpensThem() {
        startMain();
        main.findViewById(R.id.txt_ai_tool).performClick();
        View tools = page(ToolboxFragment.class).getView();
        RecyclerView creation = tools.findViewById(R.id.recyv_ai_creation_list);
        // the app config enables all seven AI creation tools; ID photo is offered in this (domestic) build
        assertEquals(7, creation.getAdapter().getItemCount());
        assertNotNull(withText(tools.findViewById(R.id.recyv_construction_list), main.getString(R.string.idphoto)));

        click(withText(creation, main.getString(R.string.ai_painting)));
        assertStarted(AIPaintingActivity.class, null);
        click(withText(tools.findViewById(R.id.recyv_retouching_list), main.getString(R.string.eliminate_pen)));
        assertStarted(PhotoAndSamplePickerActivity.class, "TOOL_TYPE_ELIMINATE");

        // the same grids in their own screen ("all tools"), without the tab's title bar
        ToolboxActivity toolbox = Robolectric.buildActivity(ToolboxActivity.class).setup().get();
        AppRunner.waitFor(() -> false, 500);
        View hosted = toolbox.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(View.GONE, hosted.findViewById(R.id.clayout_titlebar).getVisibility());
        RecyclerView hostedCreation = hosted.findViewById(R.id.recyv_ai_creation_list);
        assertEquals(7, hostedCreation.getAdapter().getItemCount());
        withText(hostedCreation, main.getString(R.string.ai_painting)).performClick();
        // Launches from this activity are recorded on its own shadow, not on main's.
        assertEquals(AIPaintingActivity.class.getName(), shadowOf(toolbox).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void templatesLoadAndOpenTheListAndTheEditor() {
        startMain();
        main.findViewById(R.id.txt_design).performClick();
        View design = page(DesignTemplateFragment.class).getView();
        RecyclerView categories = design.findViewById(R.id.recyv_template_list);
        // The catalogue serves exactly two home categories, so the wait is for that count.
        assertTrue(AppRunner.waitFor(() -> categories.getAdapter().getItemCount() == 2, 5000));

        View poster = withText(categories, "Poster");
        click(poster.findViewById(R.id.txt_view_all));
        Intent list = assertStarted(TemplateListActivity.class, null);
        // The "view all" intent carries the tapped category's tag id, which is 101 for Poster as
        // served.
        assertEquals(101L, list.getLongExtra("EXTRA_TEMPLATE_TAG_ID", 0));

        RecyclerView templates = poster.findViewById(R.id.recyv_template_list);
        assertTrue(AppRunner.waitFor(() -> templates.getChildCount() > 0, 5000));
        click(templates.getChildAt(0));
        // The editor starts only after the template is fetched; peekNextStartedActivity leaves the
        // intent in place, so assertStarted can still consume it.
        assertTrue(AppRunner.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 8000));
        assertStarted(EditActivity.class, null);
    }

    @Test
    public void theCreateButtonPicksAPhotoForTheToolSelection() {
        startMain();
        click(main.findViewById(R.id.imgv_create));
        assertStarted(PhotoPickerActivity.class, "TOOL_TYPE_TOOL_SELECTION");
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        startMain();
        // The first back press only shows the toast; a second press within the window finishes the
        // activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }


    @Test
    public void templatesShowTheEmptyPageWhenThereAreNone() throws Exception {
        // An empty array replaces the category list; the old value is kept so the finally block
        // can restore the shared catalogue.
        JsonElement items = serve("template/v2/homeCategoryList", new JsonArray());
        try {
            startMain();
            View design = page(DesignTemplateFragment.class).getView();
            EmptyPageView empty = design.findViewById(R.id.customv_empty_page);
            // No single view change marks the end of the request, so a fixed pause is used before
            // the visibility checks.
            AppRunner.waitFor(() -> false, 2000);
            assertEquals(View.VISIBLE, empty.getVisibility());
            assertEquals(View.GONE, design.findViewById(R.id.recyv_template_list).getVisibility());
            assertEquals(main.getString(R.string.nothing), ((TextView) empty.findViewById(R.id.tvContent)).getText().toString());
        } finally {
            serve("template/v2/homeCategoryList", items);
        }
    }

    @Test
    public void aServerFailureShowsTheErrorPageOnHomeAndTemplates() throws Exception {
        // an entry naming a missing one makes the stand-in answer HTTP 500
        JsonElement templates = serve("template/v2/homeCategoryList", new JsonPrimitive("missing"));
        JsonElement tools = serve("home/tool/type/list", new JsonPrimitive("missing"));
        try {
            startMain();
            AppRunner.waitFor(() -> false, 2000);
            // Both pages are checked after the same pause, since each made its own failing
            // request.
            for (View page : new View[]{page(DesignTemplateFragment.class).getView(), page(HomeFragment.class).getView()}) {
                EmptyPageView empty = page.findViewById(R.id.customv_empty_page);
                assertEquals(View.VISIBLE, empty.getVisibility());
                assertEquals(main.getString(R.string.connect_fail), ((TextView) empty.findViewById(R.id.tvContent)).getText().toString());
            }
        } finally {
            serve("template/v2/homeCategoryList", templates);
            serve("home/tool/type/list", tools);
        }
    }

    @Test
    public void worksShowDetailsCopyDeleteSaveAndOpen() throws Exception {
        WorksFragment works = makeWork();
        RecyclerView list = works.getView().findViewById(R.id.recyv_works_list);
        WorksListAdapter adapter = (WorksListAdapter) list.getAdapter();
        // The id of the only work, used below to tell the original apart from its copy.
        long id = adapter.getWorksContentList().get(0).getID();

        more(list, 0, R.string.works_detail);
        assertStarted(DesignDetailActivity.class, null);

        more(list, 0, R.string.copy);
        // Copying finishes asynchronously; the list grows from one item to two.
        assertTrue(AppRunner.waitFor(() -> adapter.getItemCount() == 2, 5000));
        // the copy, a new work, is put first; the original stays
        long copyId = adapter.getWorksContentList().get(0).getID();
        assertTrue(copyId != id);
        assertEquals(id, adapter.getWorksContentList().get(1).getID());

        more(list, 0, R.string.delete);
        // Delete first asks for confirmation, so the count stays at 2 until the prompt's right
        // button is tapped.
        assertEquals(2, adapter.getItemCount());
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.txt_right_btn).performClick();
        assertTrue(AppRunner.waitFor(() -> adapter.getItemCount() == 1, 5000));
        // The deleted item was the copy at position 0, so the original moves back to the top.
        assertEquals(id, adapter.getWorksContentList().get(0).getID());

        more(list, 0, R.string.save_to_album);
        // The only sign that the album save worked is the toast text, so the test waits for it.
        assertTrue(AppRunner.waitFor(() -> main.getString(R.string.image_save_album_succeed).equals(ShadowToast.getTextOfLatestToast()), 8000));

        click(list.getChildAt(0));
        assertTrue(AppRunner.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 8000));
        assertStarted(EditActivity.class, null);
    }

    @Test
    public void savedWorksAreMarkedByTheVipAndPurchaseRules() {
        startMain();
        AppRunner.waitFor(() -> false, 1000);
        // With no VIP user set, a free template gets the small mark, and a bought VIP template
        // gets none.
        assertEquals(EditUtils.WATER_MARKER_TYPE.SMALL_MARKER, EditUtils.getWatermarkType(false, false));
        // a VIP template not bought: the big mark, as the app config enables VIP
        assertEquals(EditUtils.WATER_MARKER_TYPE.BIG_MARKER, EditUtils.getWatermarkType(true, false));
        assertEquals(EditUtils.WATER_MARKER_TYPE.NONE_MARKER, EditUtils.getWatermarkType(true, true));

        // Setting a user whose isVip is 1 removes the mark for both template kinds, bought or not.
        UserInfo vip = new UserInfo();
        vip.isVip = 1;
        UserManager.getInstance().setUserInfo(vip);
        assertEquals(EditUtils.WATER_MARKER_TYPE.NONE_MARKER, EditUtils.getWatermarkType(false, false));
        assertEquals(EditUtils.WATER_MARKER_TYPE.NONE_MARKER, EditUtils.getWatermarkType(true, false));
    }

    @Test
    public void aVipTemplateIsMarkedAndItsWorkGoesToTheAlbumUnderTheBigWatermark() throws Exception {
        // MediaPhotos is prepared before the activity starts, so that album saves can be counted
        // and read back through savedCount and savedPhoto.
        MediaPhotos.setUp();
        startMain();
        // 海报模板为VIP模板，卡片模板免费
        Bitmap[] vipWork = saveNewWorkToAlbum("Poster", View.VISIBLE, 0);
        Bitmap[] freeWork = saveNewWorkToAlbum("Card", View.GONE, 1);
        // 大水印铺满整张图，小水印只在右下角
        assertTrue(differing(vipWork, 0, 0, .5f, .5f) > .5f);
        assertTrue(differing(freeWork, 0, 0, .5f, .5f) < .01f);
        assertTrue(differing(freeWork, .8f, .95f, 1, 1) > .05f);
    }

    @Test
    public void afterAFinishedEditTheFirstWorkPageThenSaveAndShareThenOfferOrRate() throws Exception {
        WorksFragment works = makeWork();
        long id = ((WorksListAdapter) ((RecyclerView) works.getView().findViewById(R.id.recyv_works_list)).getAdapter())
                .getWorksContentList().get(0).getID();
        main.findViewById(R.id.txt_home).performClick();

        // After the first finished edit, the works tab is selected and FirstWorksFinishActivity
        // opens with the same work id.
        finishEdit(id);
        assertTrue(main.findViewById(R.id.txt_works).isSelected());
        assertEquals(id, assertStarted(FirstWorksFinishActivity.class, null).getLongExtra("EXTRA_WORKS_ID", 0));

        // After the second, the save-and-share dialog appears among the works fragment's children,
        // and closing it brings VipDiscountDialog up on the activity's own fragment manager.
        finishEdit(id);
        DesignSaveAndShareDialog share = dialog(works.getChildFragmentManager(), DesignSaveAndShareDialog.class);
        share.getView().findViewById(R.id.imgv_close).performClick();
        assertTrue(AppRunner.waitFor(() -> find(main.getSupportFragmentManager(), VipDiscountDialog.class) != null, 3000));

        // After the third, closing the dialog brings up RateDialog instead; its rate button starts
        // an intent whose data names this app's package.
        finishEdit(id);
        share = dialog(works.getChildFragmentManager(), DesignSaveAndShareDialog.class);
        share.getView().findViewById(R.id.imgv_close).performClick();
        assertTrue(AppRunner.waitFor(() -> find(works.getChildFragmentManager(), RateDialog.class) != null, 3000));
        find(works.getChildFragmentManager(), RateDialog.class).getView().findViewById(R.id.txt_rate).performClick();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    // ---------------------------------------------------------------- helpers

    private void startMain() {
        // setup() takes the activity through create, start and resume; the previous instance is
        // left as it was.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens a template in the editor, then (as after the editor was killed) files the unfinished edit as a work. */
    private WorksFragment makeWork() {
        startMain();
        // The EditActivity intent is only asserted and never built, so the edit stays unfinished
        // when the next activity starts.
        click(firstTemplate("Poster"));
        assertTrue(AppRunner.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 8000));
        assertStarted(EditActivity.class, null);

        startMain();
        assertTrue(AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SimplePromptDialog, 5000));
        // The left button of the prompt files the unfinished edit; the list must then hold exactly
        // one item, with one item view.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_left_btn).performClick();
        WorksFragment works = page(WorksFragment.class);
        RecyclerView list = works.getView().findViewById(R.id.recyv_works_list);
        assertTrue(AppRunner.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1, 5000));
        // The works tab is selected before returning, so callers start from that tab.
        main.findViewById(R.id.txt_works).performClick();
        return works;
    }

    /** The first template of the category in the templates tab, once the server's list replaced the placeholders. */
    private View firstTemplate(String category) {
        main.findViewById(R.id.txt_design).performClick();
        RecyclerView categories = page(DesignTemplateFragment.class).getView().findViewById(R.id.recyv_template_list);
        // The wait's result is not checked here; withText below fails with a message if the
        // category never appears.
        AppRunner.waitFor(() -> categories.getChildCount() > 0, 5000);
        RecyclerView templates = withText(categories, category).findViewById(R.id.recyv_template_list);
        // five placeholders show until the server's list (one template a category) is in
        assertTrue(AppRunner.waitFor(() -> templates.getAdapter().getItemCount() == 1 && templates.getChildCount() == 1, 5000));
        return templates.getChildAt(0);
    }

    /**
     * Opens the first template of the category from the templates tab (its VIP mark showing as given), saves it in
     * the editor, saves the new work to the album from the works tab; returns the work's thumbnail and the album picture
     * (the latest: from the second work on, the app itself saves a new work too, with the save-and-share window).
     */
    private Bitmap[] saveNewWorkToAlbum(String category, int vipMark, int index) throws Exception {
        View template = firstTemplate(category);
        assertEquals(vipMark, template.findViewById(R.id.imgv_vip_icon).getVisibility());
        click(template);
        assertTrue(AppRunner.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 8000));
        // The editor is built from the exact intent that main started, so it loads the tapped
        // template.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView layers = editor.findViewById(R.id.recyv_layer);
        // Layers appear only once the template has loaded, which may take up to 15 s.
        assertTrue(AppRunner.waitFor(() -> layers.getAdapter().getItemCount() > 0, 15000));
        editor.findViewById(R.id.txt_save).performClick();
        // Saving finishes the editor; the new work is then expected in the works list.
        assertTrue(AppRunner.waitFor(editor::isFinishing, 10000));

        main.findViewById(R.id.txt_works).performClick();
        RecyclerView list = page(WorksFragment.class).getView().findViewById(R.id.recyv_works_list);
        WorksListAdapter adapter = (WorksListAdapter) list.getAdapter();
        // index + 1 works confirms that this save added exactly one work.
        assertTrue(AppRunner.waitFor(() -> adapter.getItemCount() == index + 1, 5000));
        // The count is taken before the tap, so the wait below ends only when this save adds a
        // photo, and the last saved photo is then this work's.
        int saved = MediaPhotos.savedCount();
        more(list, 0, R.string.save_to_album);
        assertTrue(AppRunner.waitFor(() -> MediaPhotos.savedCount() > saved, 8000));
        // The newest work is at position 0; its first item's image URL is decoded as a file path
        // for the thumbnail.
        return new Bitmap[]{BitmapFactory.decodeFile(adapter.getWorksContentList().get(0).getItemList().get(0).getImageURL()),
                MediaPhotos.savedPhoto(MediaPhotos.savedCount() - 1)};
    }

    /** The share of the pixels in the part (fractions of the width and height) whose colour differs between the thumbnail and the album picture. */
    private static float differing(Bitmap[] work, float left, float top, float right, float bottom) {
        int n = 0;
        // Sizes come from the thumbnail; getPixel on the album picture throws if that picture is
        // smaller.
        int w = work[0].getWidth(), h = work[0].getHeight();
        for (int y = (int) (top * h); y < bottom * h; y++) {
            for (int x = (int) (left * w); x < right * w; x++) {
                int p = work[0].getPixel(x, y), q = work[1].getPixel(x, y);
                // A pixel counts when the summed absolute RGB differences exceed 24, ignoring
                // alpha. For example, (100,100,100) against (110,110,110) sums to 30 and counts,
                // while a difference of 8 per channel sums to 24 and does not.
                n += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q)) > 24 ? 1 : 0;
            }
        }
        // This divides by the part's area in pixels; the top-left quarter of a 200x200 bitmap
        // gives 100*100 = 10000.
        return n / ((right - left) * w * (bottom - top) * h);
    }

    /** The editor's "saved" event. */
    private static void finishEdit(long worksId) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_WORKS_ID", worksId);
        // The event is sent with code 4 through BroadcastReceiverManager; the one-second pause
        // lets the receivers act before the caller checks anything.
        BroadcastReceiverManager.getInstance().sendEvent(intent, 4);
        AppRunner.waitFor(() -> false, 1000);
    }

    private static <T extends Fragment> T dialog(FragmentManager fm, Class<T> type) {
        // Fails with the dialog's type name if no such fragment is added within 3 s.
        assertTrue(type.getSimpleName() + " not shown", AppRunner.waitFor(() -> find(fm, type) != null, 3000));
        return find(fm, type);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            // Only fragments that are currently added count, so an instance that is no longer
            // attached is skipped.
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Taps the item's "more" button and the option in the window that opens. */
    private static void more(RecyclerView list, int position, int option) throws Exception {
        AppRunner.waitFor(() -> list.getChildCount() > position, 3000);
        click(list.getChildAt(position).findViewById(R.id.imgv_more));
        // The option label is resolved through the list's context and then looked up among all
        // open windows, since the menu opens in a separate window.
        click(windowText(list.getContext().getString(option)));
    }

    /** The text view showing the text in the topmost window that has one. */
    @SuppressWarnings("unchecked")
    private static View windowText(String text) throws Exception {
        // Popup windows lie outside the activity's view tree, so the root views are read from
        // WindowManagerGlobal's private mViews list by reflection. They are copied into a new list
        // before the search.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        // The search runs from the last root to the first, so the most recently added window that
        // shows the text wins.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = textView(roots.get(i), text);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no window shows '" + text + "'");
    }

    private static View textView(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text with the same characters
        // still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sets the stand-in server's catalogue entry KEY to ITEMS; returns what it held. */
    private static JsonElement serve(String key, JsonElement items) throws Exception {
        // catalog is a private static JsonObject keyed by request path; changing an entry's
        // "items" changes what every later request gets, so callers restore the old value.
        Field catalog = StandInServer.class.getDeclaredField("catalog");
        catalog.setAccessible(true);
        JsonObject entry = ((JsonObject) catalog.get(null)).getAsJsonObject(key);
        JsonElement old = entry.get("items");
        // JsonObject.add replaces any existing "items" member.
        entry.add("items", items);
        return old;
    }

    private <T extends Fragment> T page(Class<T> type) {
        // Returns the first fragment of the type, whether or not it is added, unlike find; it
        // fails the test if there is none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The item view of the list that shows the text. */
    private static View withText(RecyclerView list, String text) {
        // The wait's result is ignored; assertNotNull below reports the missing text.
        AppRunner.waitFor(() -> find(list, text) != null, 3000);
        View item = find(list, text);
        assertNotNull("no item '" + text + "' in the list", item);
        return item;
    }

    private static View find(RecyclerView list, String text) {
        // Only attached child views are searched, so items scrolled off screen are not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (hasText(child, text)) {
                return child;
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A tap, then the main looper runs; item views ignore a second tap within a second. */
    private static void click(View view) {
        // The 1.1 s pause outlasts the one-second guard on repeated taps; performClick returns
        // true only when a click listener handled the tap.
        AppRunner.waitFor(() -> false, 1100);
        assertTrue(view.performClick());
        AppRunner.waitFor(() -> false, 200);
    }

    private Intent assertStarted(Class<?> type, String data) {
        // getNextStartedActivity removes the intent it returns, so each launch can be asserted
        // only once.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("nothing started, expected " + type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        if (data != null) {
            // EXTRA_DATAS carries the tool type string, such as TOOL_TYPE_MATTING.
            assertEquals(data, next.getStringExtra("EXTRA_DATAS"));
        }
        return next;
    }
}
