/*
 * Drives the whitelist screen end to end under Robolectric. Each test writes rows through
 * Utility.addDBRecord, opens MainActivity and taps the drawer's whitelist item, then builds
 * WhitelistActivity from the Intent that tap started. It then checks the laid-out rows, the
 * whitelist switch, search, multi-select and item-menu deletion, the add button and the ad views.
 * setUp empties the shared database first, so leftovers from other tests never reach the expected
 * lists. The idle, waitUntil, texts and actionModeMenu helpers imported from GroupScreenTest run
 * posted work and poll until background writes show up.
 */
package ru.zenvotia.callsblockerplus;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.utils.Utility;

import static ru.zenvotia.callsblockerplus.GroupScreenTest.actionModeMenu;
import static ru.zenvotia.callsblockerplus.GroupScreenTest.idle;
import static ru.zenvotia.callsblockerplus.GroupScreenTest.texts;
import static ru.zenvotia.callsblockerplus.GroupScreenTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The whitelist screen, opened as the user does: the drawer's whitelist item on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WhitelistScreenTest {
    /**
     * Passed as the sixth argument of every row that add writes; no test in this class reads it
     * back.
     */
    private static final String MARK = ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf";
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // DBManager keeps one database for the process, and every test runs in the same process:
        // start each test from an empty list, removing rows through the app's own data source.
        for (DBRecord record : DBManager.getDataSource(ctx).read()) {
            DBManager.getDataSource(ctx).delete(record);
        }
    }

    /** A row as the add dialogs store it; typeList "w" is the whitelist, "b" the blacklist. */
    private void add(String number, String typeList) {
        // Only the number and typeList vary, so tests tell rows apart by number alone; the name is
        // "Friend " plus the number, e.g. "Friend +15550001".
        Utility.addDBRecord(ctx, number, "Friend " + number, "00", "", MARK, "false", "0000", "0000", typeList,
                "00", "", "", "", DBManager.getDataSource(ctx), "", "", "in", "test");
    }

    /**
     * Reads the whitelist back through readWL, in the order the data source returns it; tests
     * compare this with the expected numbers after adds and deletes.
     */
    private List<String> whitelisted() {
        List<String> numbers = new ArrayList<>();
        for (DBRecord record : DBManager.getDataSource(ctx).readWL()) {
            numbers.add(record.getNumber());
        }
        return numbers;
    }

    private static RecyclerView list(WhitelistActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list_wl);
        // An explicit measure and layout at a fixed 1080 by 1920 size makes the RecyclerView
        // create and bind child rows for what fits; the few records each test adds all fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> shown(WhitelistActivity activity) {
        // Gathers the texts of every bound row, names and numbers alike, so a contains check works
        // for either.
        return texts(list(activity), new ArrayList<>());
    }

    /**
     * Returns the first laid-out row whose texts include the given string, and on failure reports
     * what was shown instead.
     */
    private static View rowWith(WhitelistActivity activity, String text) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), new ArrayList<>()).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + shown(activity));
    }

    /**
     * Follows the user's path instead of starting WhitelistActivity directly, so the screen
     * receives exactly the Intent the drawer builds.
     */
    private WhitelistActivity openWhitelist() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Draining the started-activity queue here makes sure that the next Intent read after the
        // drawer tap belongs to that tap.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop what the main screen started (its permission requests)
        }
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_whitelist, 0);
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails here if the drawer item started any activity other than the whitelist.
        assertEquals(WhitelistActivity.class.getName(), intent.getComponent().getClassName());
        WhitelistActivity activity = Robolectric.buildActivity(WhitelistActivity.class, intent).setup().get();
        idle();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop permission requests
        }
        return activity;
    }

    private static AlertDialog latestDialog() {
        // The cast holds only for appcompat dialogs; a framework dialog shown last would throw
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> labels(AlertDialog dialog) {
        List<String> out = new ArrayList<>();
        // Items are turned into strings with String.valueOf, and pick then looks labels up by
        // exact text.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            out.add(String.valueOf(dialog.getListView().getAdapter().getItem(i)));
        }
        return out;
    }

    private static void pick(AlertDialog dialog, String label) {
        ListView items = dialog.getListView();
        int position = labels(dialog).indexOf(label);
        assertTrue("no item " + label, position >= 0);
        // No item view is passed; the click is routed by position, and the position doubles as the
        // id.
        items.performItemClick(null, position, position);
        idle();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void drawerItemOpensTheWhitelistWithItsRecords() {
        add("+15550001", "w");
        add("+15550002", "w");
        // The blacklist row checks that only rows of type "w" reach the screen.
        add("+15550009", "b");
        WhitelistActivity activity = openWhitelist();
        List<String> rows = shown(activity);
        // Row 1 is matched by its name and row 2 by its number, so both fields of a row must be
        // shown.
        assertTrue(rows.toString(), rows.contains("Friend +15550001") && rows.contains("+15550002"));
        assertFalse(rows.toString(), rows.contains("Friend +15550009"));
        // wl_empty must be hidden once rows exist; the add-button test sees it visible on an empty
        // list.
        assertEquals(View.GONE, activity.findViewById(R.id.wl_empty).getVisibility());
    }

    @Test
    public void switchTurnsWhitelistModeOffAndOn() {
        add("+15550001", "w");
        WhitelistActivity activity = openWhitelist();
        MultiprocessPreferences.MultiprocessSharedPreferences prefs = MultiprocessPreferences.getDefaultSharedPreferences(ctx);
        View sw = activity.findViewById(R.id.whitelist_sw);
        sw.performClick();
        idle();
        // whiteinblack is read with the opposite default each time, so each assertion passes only
        // if the switch really wrote the value.
        assertFalse(prefs.getBoolean("whiteinblack", true));
        TextView name = rowWith(activity, "Friend +15550001").findViewById(R.id.name_wl);
        // With whitelist mode off, the row names are painted gray.
        assertEquals(Color.GRAY, name.getCurrentTextColor());
        sw.performClick();
        idle();
        assertTrue(prefs.getBoolean("whiteinblack", false));
    }

    @Test
    public void searchFiltersTheRecords() {
        add("+15550001", "w");
        add("+15550002", "w");
        WhitelistActivity activity = openWhitelist();
        // The search item sits on the support action bar, found in the decor view by appcompat's
        // action_bar id.
        Toolbar bar = activity.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
        bar.getMenu().findItem(R.id.action_search_group).expandActionView();
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.action_search_group).getActionView();
        // Submit is false, so only the text-change filter runs; "0001" matches +15550001 but not
        // +15550002.
        search.setQuery("0001", false);
        idle();
        assertTrue(shown(activity).contains("+15550001"));
        assertFalse(shown(activity).contains("+15550002"));
    }

    @Test
    public void multiSelectDeletesTheChosenRecords() throws Exception {
        add("+15550001", "w");
        add("+15550002", "w");
        add("+15550003", "w");
        WhitelistActivity activity = openWhitelist();
        // Taps go to the contact icon, not the row body, which selects rows; two selections start
        // the action mode that getActionMode reports.
        rowWith(activity, "+15550001").findViewById(R.id.contact_icon_flip_wl).performClick();
        rowWith(activity, "+15550003").findViewById(R.id.contact_icon_flip_wl).performClick();
        idle();
        assertTrue(WhitelistActivity.getActionMode());
        ActionMenuView menu = actionModeMenu(activity.getWindow().getDecorView());
        assertNotNull(menu);
        menu.getMenu().performIdentifierAction(R.id.delete, 0);
        // The delete finishes off the main thread, so the test first polls the database and only
        // then the refreshed list.
        waitUntil(() -> whitelisted().size() == 1);
        assertEquals("+15550002", whitelisted().get(0));
        waitUntil(() -> !shown(activity).contains("+15550001"));
        assertTrue(shown(activity).contains("+15550002"));
    }

    @Test
    public void itemMenuCallsAndDeletes() throws Exception {
        // CALL_PHONE is granted beforehand, since the call item is expected to start ACTION_CALL
        // at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        add("+15550001", "w");
        add("+15550002", "w");
        WhitelistActivity activity = openWhitelist();

        rowWith(activity, "+15550001").performClick();
        // A plain row tap opens a two-item menu, delete first and call second, in exactly that
        // order.
        assertEquals(List.of(ctx.getString(R.string.delete), ctx.getString(R.string.call)), labels(latestDialog()));
        pick(latestDialog(), ctx.getString(R.string.call));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call Intent's data must carry the row's number, e.g. a tel URI containing +15550001.
        assertTrue(call.getData().toString(), call.getData().toString().contains("+15550001"));

        rowWith(activity, "+15550001").performClick();
        pick(latestDialog(), ctx.getString(R.string.delete));
        waitUntil(() -> whitelisted().size() == 1);
        waitUntil(() -> !shown(activity).contains("+15550001"));
        assertTrue(shown(activity).contains("+15550002"));
    }

    @Test
    public void addButtonAddsANumberToTheWhitelist() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        WhitelistActivity activity = openWhitelist();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wl_empty).getVisibility());
        activity.findViewById(R.id.fab_wl).performClick();
        // The add menu may appear only after background work, so the test polls until the latest
        // dialog is an AlertDialog with a list view.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && latestDialog().getListView() != null);
        assertTrue(texts(latestDialog().getWindow().getDecorView(), new ArrayList<>()).contains(ctx.getString(R.string.title_whitelist)));
        pick(latestDialog(), ctx.getString(R.string.add_by_hands));
        AlertDialog manual = latestDialog();
        ((EditText) manual.findViewById(R.id.editNumber)).setText("+15550077");
        manual.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Comparing the whole list proves that exactly one row was written, holding the number as
        // typed.
        assertEquals(List.of("+15550077"), whitelisted());
        assertTrue(shown(activity).contains("+15550077"));
        assertEquals(View.GONE, activity.findViewById(R.id.wl_empty).getVisibility());
    }

    @Test
    public void unpaidUsersSeeTheBannerTheInterstitialAndTheOffer() throws Exception {
        WhitelistActivity activity = openWhitelist();
        ViewGroup banner = activity.findViewById(R.id.ad_layout_wlactivity);
        // The banner must be an AdView placed as the first child of ad_layout_wlactivity.
        assertTrue(banner.getChildCount() > 0 && banner.getChildAt(0) instanceof AdView);
        // interstitialAd is private, so reflection reads it to check the ad unit id the screen
        // set.
        Field field = WhitelistActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        assertEquals("ca-app-pub-0000000000000000/1111111111", ((InterstitialAd) field.get(activity)).getAdUnitId());

        View offer = activity.findViewById(R.id.full_version_wl);
        assertEquals(View.VISIBLE, offer.getVisibility());
        // The offer tap returns to MainActivity and sets init_payprocedure, read with a false
        // default so only a real write passes.
        offer.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ctx.getSharedPreferences("MainPref", Context.MODE_PRIVATE).getBoolean("init_payprocedure", false));
    }
}
