/*
 * Robolectric tests that drive the group screen the way a user reaches it: rows are written
 * through the app's own record helper, the main screen is built, and the group row in its incoming
 * or outgoing list is clicked. The resulting intent is then used to build GroupActivity. Each test
 * then works the screen through its menus, dialogs, search box and contextual action bar, and
 * checks both what is shown and what the database holds. All tests share one process-wide database
 * and the main looper, so setUp empties the data and the helpers idle the looper after every
 * action.
 */
package ru.zenvotia.callsblockerplus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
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
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.utils.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The group screen, opened as the user does: a group row of the incoming or outgoing list on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupScreenTest {
    /**
     * The same fixed value is handed to every row stored by add; no assertion reads it back.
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

    // ---------------------------------------------------------------- data, as the add dialogs store it

    private void add(String number, String group, String dir, String sch, String from, String till) {
        // Rows with an empty number get the name "name" and members get "Friend " plus their
        // number, which is why assertions look for either "Friend +1555…" or the bare number. Only
        // group, direction, schedule flag and from/till vary between calls.
        Utility.addDBRecord(ctx, number, number.isEmpty() ? "name" : "Friend " + number, "00", "", MARK, sch, from, till,
                "b", "00", "", "", group, DBManager.getDataSource(ctx), "", "", dir, "test");
    }

    /** A group: its placeholder row (empty number, name "name") and its members, all under the group name. */
    private void addGroup(String group, String dir, String... numbers) {
        // The placeholder row carries the group name with an empty number, schedule off and zero
        // times, so the group exists and is listed even with no members.
        add("", group, dir, "false", "0000", "0000");
        for (String n : numbers) {
            add(n, group, dir, "false", "0000", "0000");
        }
    }

    /**
     * Every row stored under the group name except the placeholder, identified by its empty
     * number. So a two-member group gives a list of size 2, not 3.
     */
    private List<DBRecord> members(String group) {
        List<DBRecord> result = new ArrayList<>();
        for (DBRecord r : DBManager.getDataSource(ctx).readByGrpName(group)) {
            if (!r.getNumber().isEmpty()) {
                result.add(r);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- screen helpers

    static void idle() {
        // Runs every task posted to the main looper so far; clicks, adapter updates and dialogs
        // only take effect after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 400 rounds of idle plus a 25 ms sleep, about ten seconds. This covers
        // work done off the main thread, such as deletes, whose results land in the database
        // later. A final idle and check turn a timeout into a failed assertion.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static List<String> texts(View view, List<String> out) {
        // Views that are GONE or INVISIBLE are skipped with their whole subtree, so hidden labels
        // never count as shown.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // A RecyclerView creates its row views only during layout, so the list is measured and
        // laid out at a fixed 1080 by 1920 before its children are read; without this
        // getChildCount would be zero.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View rowWith(RecyclerView list, String text) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), new ArrayList<>()).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists every visible text in the list, so a missing row shows what
        // was on screen instead.
        throw new AssertionError("no row " + text + " in " + texts(list, new ArrayList<>()));
    }

    private MainActivity main;

    /**
     * Builds and sets up the main screen, clicks the group's row, and takes the intent it started.
     * GroupActivity is then built from that intent, so it gets exactly the extras the main screen
     * supplies.
     */
    private GroupActivity openGroup(String group, boolean out) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        if (out) {
            ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
            idle();
        }
        RecyclerView list = main.findViewById(out ? R.id.cardList_out : R.id.cardList);
        // The click goes to rl_row_grp inside the row, not the row itself, because that is the
        // view that opens the group.
        rowWith(list, group).findViewById(R.id.rl_row_grp).performClick();
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), intent.getComponent().getClassName());
        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
        idle();
        // Drains the queue of started intents so later getNextStartedActivity calls see only what
        // the group screen starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the main screen started (its permission requests)
        }
        return activity;
    }

    private static List<String> shown(GroupActivity activity) {
        return texts(laidOut(activity.findViewById(R.id.list_group)), new ArrayList<>());
    }

    private static AlertDialog latestDialog() {
        // Casts without checking; a test fails with ClassCastException if the latest dialog is not
        // an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(AlertDialog dialog, String label) {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their string form, so the label must equal exactly what the
            // adapter holds.
            if (label.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                // The item is clicked with no view and with both position and id set to i, which
                // is enough to reach the dialog's click listener.
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    private static List<String> labels(AlertDialog dialog) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            out.add(String.valueOf(dialog.getListView().getAdapter().getItem(i)));
        }
        return out;
    }

    private static Toolbar actionBarOf(Activity activity) {
        // The AppCompat action bar is a Toolbar under this id in the decor view; its menu holds
        // the search, rename, delete and schedule items.
        return activity.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
    }

    static ActionMenuView actionModeMenu(View view) {
        // Only an ActionMenuView whose parent is an ActionBarContextView is accepted, so the
        // contextual action mode bar is found rather than the normal toolbar menu.
        if (view instanceof ActionMenuView && view.getParent() instanceof androidx.appcompat.widget.ActionBarContextView) {
            return (ActionMenuView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = actionModeMenu(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void groupRowOpensTheGroupWithItsMembers() {
        addGroup("Family", "in", "+15550001", "+15550002");
        // A second group and an ungrouped number are added so the screen can be shown to list only
        // Family's members.
        addGroup("Work", "in", "+15550009");
        add("+15559999", "", "in", "false", "0000", "0000");
        GroupActivity activity = openGroup("Family", false);
        assertEquals(ctx.getString(R.string.group) + ": Family", activity.getTitle().toString());
        List<String> rows = shown(activity);
        assertTrue(rows.toString(), rows.contains("Friend +15550001") && rows.contains("+15550002"));
        assertFalse(rows.toString(), rows.contains("Friend +15550009") || rows.contains("Friend +15559999"));
        // Two items, not three: the placeholder row is not shown as a member.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.list_group)).getAdapter().getItemCount());
    }

    @Test
    public void searchFiltersTheMembersAndDeleteRemovesTheOneShown() throws Exception {
        addGroup("Family", "in", "+15550001", "+15550002", "+15550003");
        GroupActivity activity = openGroup("Family", false);
        Toolbar bar = actionBarOf(activity);
        bar.getMenu().findItem(R.id.action_search_group).expandActionView();
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.action_search_group).getActionView();
        // The query matches by substring, so "0002" keeps +15550002 and drops the other two
        // members.
        search.setQuery("0002", false);
        idle();
        List<String> rows = shown(activity);
        assertTrue(rows.toString(), rows.contains("+15550002"));
        assertFalse(rows.toString(), rows.contains("+15550001"));
        search.setQuery("", false);
        idle();
        assertTrue(shown(activity).contains("+15550001"));

        // The only row shown under a search is the one deleted, not the member at its position in the whole list.
        search.setQuery("0003", false);
        idle();
        rowWith(activity.findViewById(R.id.list_group), "+15550003").findViewById(R.id.rl_row_group).performLongClick();
        idle();
        actionModeMenu(activity.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.delete, 0);
        // The delete finishes asynchronously; the test waits until the database holds two members,
        // then checks +15550003 was the one removed.
        waitUntil(() -> members("Family").size() == 2);
        assertEquals("[+15550001, +15550002]", members("Family").stream().map(DBRecord::getNumber).sorted().toList().toString());
    }

    @Test
    public void multiSelectDeletesTheChosenMembers() throws Exception {
        addGroup("Family", "in", "+15550001", "+15550002", "+15550003");
        GroupActivity activity = openGroup("Family", false);
        RecyclerView list = activity.findViewById(R.id.list_group);
        // Clicking the flip icon selects a row and starts the contextual action mode; a second
        // click on another row adds it to the selection.
        rowWith(list, "+15550001").findViewById(R.id.contact_icon_flip_group).performClick();
        rowWith(list, "+15550003").findViewById(R.id.contact_icon_flip_group).performClick();
        idle();
        assertTrue(GroupActivity.getActionMode());
        ActionMenuView menu = actionModeMenu(activity.getWindow().getDecorView());
        assertNotNull(menu);
        menu.getMenu().performIdentifierAction(R.id.delete, 0);
        waitUntil(() -> members("Family").size() == 1);
        assertEquals("+15550002", members("Family").get(0).getNumber());
        waitUntil(() -> !shown(activity).contains("+15550001"));
        assertTrue(shown(activity).contains("+15550002"));
        assertFalse(shown(activity).contains("+15550003"));
    }

    @Test
    public void itemMenuDeletesCallsTextsAndRemovesFromGroup() throws Exception {
        // CALL_PHONE is granted up front; the test expects the call item to start ACTION_CALL
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        addGroup("Family", "in", "+15550001", "+15550002", "+15550003");
        GroupActivity activity = openGroup("Family", false);
        RecyclerView list = activity.findViewById(R.id.list_group);

        rowWith(list, "+15550001").performClick();
        AlertDialog menu = latestDialog();
        // The item menu must offer exactly these four actions in this order.
        assertEquals(List.of(ctx.getString(R.string.delete), ctx.getString(R.string.call), ctx.getString(R.string.send_sms),
                ctx.getString(R.string.remove_from_group)), labels(menu));
        pick(menu, ctx.getString(R.string.call));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getData().toString(), call.getData().toString().contains("+15550001"));

        rowWith(list, "+15550001").performClick();
        pick(latestDialog(), ctx.getString(R.string.send_sms));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("+15550001", sms.getStringExtra("address"));

        rowWith(list, "+15550002").performClick();
        pick(latestDialog(), ctx.getString(R.string.remove_from_group));
        assertFalse(shown(activity).contains("+15550002"));
        // Removing from the group keeps the record but stores it under an empty group name. Family
        // keeps two members and the ungrouped list gains one row.
        assertEquals(2, members("Family").size());
        assertEquals(1, DBManager.getDataSource(ctx).readByGrpName("").size());

        rowWith(list, "+15550003").performClick();
        pick(latestDialog(), ctx.getString(R.string.delete));
        waitUntil(() -> members("Family").size() == 1);
        waitUntil(() -> !shown(activity).contains("+15550003"));
        // The first member stays listed with its full name after the other two are gone.
        assertTrue(shown(activity).contains("Friend +15550001"));
    }

    @Test
    public void removingTheLastMemberLeavesNoRowEvenUnderASearch() throws Exception {
        addGroup("Family", "in", "+15550001");
        GroupActivity activity = openGroup("Family", false);
        rowWith(activity.findViewById(R.id.list_group), "+15550001").performClick();
        pick(latestDialog(), ctx.getString(R.string.remove_from_group));
        assertTrue(members("Family").isEmpty());

        Toolbar bar = actionBarOf(activity);
        bar.getMenu().findItem(R.id.action_search_group).expandActionView();
        ((SearchView) bar.getMenu().findItem(R.id.action_search_group).getActionView()).setQuery("555", false);
        idle();
        assertFalse(shown(activity).toString(), shown(activity).contains("+15550001"));
    }

    @Test
    public void addDialogAddsNumbersToTheGroup() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        addGroup("Family", "in", "+15550001");
        GroupActivity activity = openGroup("Family", false);
        activity.findViewById(R.id.fab_group).performClick();

        // The add dialog appears only after posted work has run, so the test polls until an
        // AlertDialog with an item list is showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && latestDialog().isShowing()
                && latestDialog().getListView() != null);
        pick(latestDialog(), ctx.getString(R.string.add_by_hands));
        AlertDialog manual = latestDialog();
        ((EditText) manual.findViewById(R.id.editNumber)).setText("+15550077");
        // Confirming the manual entry stores the number under Family, giving two members, and
        // shows it in the list.
        manual.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, members("Family").size());
        assertTrue(shown(activity).contains("+15550077"));
    }

    @Test
    public void renameGivesTheGroupItsNewName() {
        addGroup("Family", "in", "+15550001", "+15550002");
        GroupActivity activity = openGroup("Family", false);
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        AlertDialog dialog = latestDialog();
        EditText input = findEdit(dialog.getWindow().getDecorView());
        input.setText("Relatives");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A second idle runs work that the first pass posted, such as reloading the list under the
        // new name.
        idle();
        // Zero rows under the old name means the placeholder was renamed as well as both members.
        assertEquals(0, DBManager.getDataSource(ctx).readByGrpName("Family").size());
        assertEquals(2, members("Relatives").size());
        assertEquals(ctx.getString(R.string.group) + ": Relatives", activity.getSupportActionBar().getTitle().toString());
        assertTrue(shown(activity).contains("+15550002"));
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void deleteGroupRemovesItFromTheIncomingAndOutgoingLists() throws Exception {
        addGroup("Family", "in", "+15550001");
        addGroup("Work", "out", "+15550002");
        // One incoming and one outgoing group are each opened from their own list, deleted through
        // the menu and confirmation dialog, and must close the screen.
        for (String[] g : new String[][]{{"Family", "in"}, {"Work", "out"}}) {
            GroupActivity activity = openGroup(g[0], g[1].equals("out"));
            shadowOf(activity).clickMenuItem(R.id.action_delete_group);
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(activity.isFinishing());
            waitUntil(() -> DBManager.getDataSource(ctx).readByGrpName(g[0]).isEmpty());
        }
        // With both groups gone, no rows remain at all, placeholders included.
        assertEquals(0, DBManager.getDataSource(ctx).read().size());
    }

    @Test
    public void scheduleIsOfferedAsThePaidVersionToUnpaidUsers() {
        addGroup("Family", "in", "+15550001");
        GroupActivity activity = openGroup("Family", false);
        // The upgrade banner is visible because no purchase is recorded.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.full_version_ga).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_schedule);
        AlertDialog offer = latestDialog();
        assertTrue(texts(offer.getWindow().getDecorView(), new ArrayList<>()).contains(ctx.getString(R.string.full_premium)));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Accepting the offer opens the main screen and sets init_payprocedure in MainPref, the
        // flag the tests use to tell that the purchase flow was requested.
        assertTrue(ctx.getSharedPreferences("MainPref", Context.MODE_PRIVATE).getBoolean("init_payprocedure", false));
    }

    @Test
    public void paidUsersOpenTheGroupSchedule() throws Exception {
        addGroup("Family", "in", "+15550001");
        // A purchase the billing stand-in reports as owned; the main screen's own purchase check finds it.
        BillingClient.addPurchaseForTest("{\"productIds\":[\"zenvotia_callblocker_activate_prem_functions_4\"],"
                + "\"purchaseState\":0,\"purchaseToken\":\"t1\",\"purchaseTime\":1700000000000,\"acknowledged\":true}", "sig");
        try {
            GroupActivity activity = openGroup("Family", false);
            // The purchase check runs asynchronously after the main screen starts, so the schedule
            // item is used only once Utility.isPaid is true.
            waitUntil(() -> Utility.isPaid(ctx));
            shadowOf(activity).clickMenuItem(R.id.action_schedule);
            Intent schedule = shadowOf(activity).getNextStartedActivity();
            assertEquals(ScheduleActivity_Personal.class.getName(), schedule.getComponent().getClassName());
            assertEquals("Family", schedule.getStringExtra("name_grp"));
            assertEquals("GroupActivity", schedule.getStringExtra("fromwhere"));

            // With the common schedule on, the group's own schedule is not opened: the user is told to turn it off.
            MultiprocessPreferences.getDefaultSharedPreferences(ctx).edit().putBoolean("commonsch", true).apply();
            shadowOf(activity).clickMenuItem(R.id.action_schedule);
            assertTrue(texts(latestDialog().getWindow().getDecorView(), new ArrayList<>())
                    .contains(ctx.getString(R.string.disable_schedule_for_all_phone_numbers)));
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        } finally {
            // Purchases are cleared even on failure, since the billing state would otherwise leak
            // into other tests in the same process.
            BillingClient.clearPurchasesForTest();
        }
    }

    @Test
    public void headerShowsTheScheduleDays() {
        // The 24-hour setting makes times format as HH:mm, which the expected strings below depend
        // on.
        Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "24");
        // Seven underscore-separated times, Monday first and Sunday last. Monday's "900" must show
        // as "09:00" and its till "1800" as "18:00", and Sunday's "1030" as "10:30".
        String from = "900_0000_0000_0000_0000_0000_1030";
        String till = "1800_2359_2359_2359_2359_2359_1200";
        add("", "Family", "in", "true", from, till);
        add("+15550001", "Family", "in", "true", from, till);
        // Day switches are keyed by day and member number; only Monday and Sunday are on, so
        // Tuesday's row stays GONE.
        MultiprocessPreferences.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("pers_sch_day_Mo_+15550001", true).putBoolean("pers_sch_day_Su_+15550001", true).apply();
        GroupActivity activity = openGroup("Family", false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_header_grp).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mo_ll_grp).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.su_ll_grp).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tu_ll_grp).getVisibility());
        assertEquals("09:00", ((TextView) activity.findViewById(R.id.mo_from_grp)).getText().toString());
        assertEquals("18:00", ((TextView) activity.findViewById(R.id.mo_to_grp)).getText().toString());
        assertEquals("10:30", ((TextView) activity.findViewById(R.id.su_from_grp)).getText().toString());
    }
}
