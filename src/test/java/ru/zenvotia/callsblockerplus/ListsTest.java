/*
 * Robolectric tests check MainActivity's incoming and outgoing lists, seeded with
 * Utility.addDBRecord and compared against the records DBManager stores. The class also provides
 * the static helpers JournalTest imports: cleanStart, idle, waitFor, optionsMenu and find. A test
 * seeds records, starts the activity, then taps rows, option dialogs, group popups and toolbar
 * items. After each step it pumps the main looper with idle, or polls with waitFor where work runs
 * on real background threads. Records are told apart by number and res3 direction ("in" or "out").
 * A group is a placeholder row (number "", name "name") plus member rows sharing the group name.
 */
package ru.zenvotia.callsblockerplus;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.utils.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The incoming and outgoing lists of the main screen, with records written the way the add
 * dialogs write them (Utility.addDBRecord).
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Passed unchanged in the same argument slot of every seeded record; no assertion reads it.
     */
    private static final String FULL_NUMBER = ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf";

    /**
     * Set anew by setUp before every test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = cleanStart();
    }

    /** The phone permissions granted and the lists empty (the database helper outlives a test). */
    static Application cleanStart() {
        // The one Application instance Robolectric provides for the test.
        Application app = RuntimeEnvironment.getApplication();
        // Grants the phone, call-log, contacts and call permissions up front, so every test starts
        // with them granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        // Deletes every stored record, so checks such as read().size() == 1 or read().get(0) see
        // only what the test added.
        for (DBRecord r : DBManager.getDataSource(app).read()) {
            DBManager.getDataSource(app).delete(r);
        }
        return app;
    }

    @Test
    public void listsShowRecordsAndGroupsSortByNameAndSearch() {
        // Seeded Alice then Bob, and shown as Alice, Bob, Work: plain records come before groups,
        // and the group label counts its 2 members, not the placeholder row.
        add("222", "Alice", "", "in");
        add("111", "Bob", "", "in");
        addGroup("Work", "333", "Carl", "444", "Dan");
        add("555", "Eve", "", "out");
        MainActivity activity = start();
        RecyclerView incoming = activity.findViewById(R.id.cardList);
        assertEquals(List.of("Alice", "Bob", "Work"), shown(incoming));
        assertEquals(app.getString(R.string.group) + " (2)", text(row(incoming, 2), R.id.number_grp));
        // The outgoing list is a separate view, and only the "out" record Eve appears there.
        assertEquals(List.of("Eve"), shown(activity.findViewById(R.id.cardList_out)));

        // Sorting switches the incoming order to Bob (111) before Alice (222), keeps the group
        // last, and renames the item to undo_sort.
        optionsMenu(activity).performIdentifierAction(R.id.action_sortings, 0);
        idle();
        assertEquals(List.of("Bob", "Alice", "Work"), shown(incoming));
        assertEquals(app.getString(R.string.undo_sort), optionsMenu(activity).findItem(R.id.action_sortings).getTitle().toString());

        MenuItem search = optionsMenu(activity).findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("ali", false);
        idle();
        assertEquals(List.of("Alice"), shown(incoming));
    }

    @Test
    public void multiSelectDeleteRemovesTheSelectedRecordsAndWholeGroups() {
        add("222", "Alice", "", "in");
        add("111", "Bob", "", "in");
        addGroup("Work", "333", "Carl", "444", "Dan");
        MainActivity activity = start();
        RecyclerView incoming = activity.findViewById(R.id.cardList);

        // The long click on Bob starts selection; the click on the group row's rl_row_grp then
        // adds the whole group.
        row(incoming, 1).findViewById(R.id.rl_row).performLongClick();
        idle();
        row(incoming, 2).findViewById(R.id.rl_row_grp).performClick();
        idle();
        find(activity.getWindow().getDecorView(),
                v -> v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == R.id.delete).performClick();
        // Five records exist (Alice, Bob, the placeholder, Carl, Dan); deletion runs in the
        // background, so the test waits until only Alice's record remains.
        waitFor(() -> DBManager.getDataSource(app).read().size() == 1);
        assertEquals("Alice", DBManager.getDataSource(app).read().get(0).getName());
        assertEquals(List.of("Alice"), shown(incoming));
    }

    @Test
    public void rowOptionsDisableEnableCallCopyToOutgoingAndMoveToGroup() {
        add("111", "Bob", "", "in");
        addGroup("Work", "333", "Carl");
        MainActivity activity = start();
        RecyclerView incoming = activity.findViewById(R.id.cardList);

        // Option 2 toggles blocking: res1 becomes "1" and the not_blocked marker shows; reading
        // with -1 shows item 2 now says enable_blocking; a second tap restores res1 to "".
        rowOption(incoming, 0, 2);
        assertEquals("1", record("111", "in").getRes1());
        assertEquals(View.VISIBLE, row(incoming, 0).findViewById(R.id.not_blocked).getVisibility());
        assertEquals(app.getString(R.string.enable_blocking), rowOption(incoming, 0, -1).get(2));
        rowOption(incoming, 0, 2);
        assertEquals("", record("111", "in").getRes1());

        // Option 4 starts an ACTION_CALL intent for the row's number.
        rowOption(incoming, 0, 4);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getData().toString().endsWith("111"));

        // Option 5 creates an "out" record with the same number, which then shows in the outgoing
        // list.
        rowOption(incoming, 0, 5);
        assertNotNull(record("111", "out"));
        assertEquals(List.of("Bob"), shown(activity.findViewById(R.id.cardList_out)));

        // Option 1 lists the existing groups; picking Work sets the record's profName, and the
        // incoming list then shows only the group row.
        rowOption(incoming, 0, 1);
        assertEquals(List.of("Work"), clickDialogItem(0));
        assertEquals("Work", record("111", "in").getProfName());
        assertEquals(List.of("Work"), shown(incoming));
    }

    @Test
    public void rowOptionsDeleteAndCopyFromOutgoingToIncoming() {
        add("111", "Bob", "", "in");
        add("555", "Eve", "", "out");
        MainActivity activity = start();
        RecyclerView incoming = activity.findViewById(R.id.cardList);

        // Option 0 deletes in the background, so the test polls storage before checking the list.
        rowOption(incoming, 0, 0);
        waitFor(() -> record("111", "in") == null);
        assertEquals(List.of(), shown(incoming));

        // In the outgoing list, item 3 is add_to_blacklist_in; tapping it creates an "in" record
        // with the same number.
        assertEquals(app.getString(R.string.add_to_blacklist_in), rowOption(activity.findViewById(R.id.cardList_out), 0, 3).get(3));
        assertNotNull(record("555", "in"));
        assertEquals(List.of("Eve"), shown(incoming));
    }

    @Test
    public void personalScheduleFromARowOptionOpensOnlyInThePaidVersion() {
        add("111", "Bob", "", "in");
        MainActivity activity = start();
        // Option 3 while unpaid shows the offer dialog with the paid-version summary and starts no
        // activity.
        rowOption(activity.findViewById(R.id.cardList), 0, 3);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(app.getString(R.string.pref_paid_version_summary), text(offer.getWindow().getDecorView(), android.R.id.message));
        assertNull(shadowOf(activity).getNextStartedActivity());
        offer.dismiss();

        // A purchase the billing stand-in reports as owned; the main screen's own check finds it.
        BillingClient.addPurchaseForTest("{\"productIds\":[\"zenvotia_callblocker_activate_prem_functions_4\"],"
                + "\"purchaseState\":0,\"purchaseToken\":\"t1\",\"purchaseTime\":1700000000000,\"acknowledged\":true}", "sig");
        // finally clears the registered purchase, so later tests still start unpaid.
        try {
            // A new activity is started so that its startup check sees the purchase; isPaid turns
            // true asynchronously, hence waitFor.
            MainActivity paid = start();
            waitFor(() -> Utility.isPaid(app));
            rowOption(paid.findViewById(R.id.cardList), 0, 3);
            Intent schedule = shadowOf(paid).getNextStartedActivity();
            // When paid, option 3 opens the personal schedule screen, passing the number and
            // "Blacklist" as fromwhere.
            assertEquals(ScheduleActivity_Personal.class.getName(), schedule.getComponent().getClassName());
            assertEquals("111", schedule.getStringExtra("number"));
            assertEquals("Blacklist", schedule.getStringExtra("fromwhere"));
        } finally {
            BillingClient.clearPurchasesForTest();
        }
    }

    @Test
    public void groupMenuDisablesAndEnablesTheWholeGroup() {
        addGroup("Work", "333", "Carl", "444", "Dan");
        MainActivity activity = start();
        RecyclerView incoming = activity.findViewById(R.id.cardList);

        // Disabling from the group popup sets res1 to "1" on every record readByGrpName returns
        // for Work and shows the group's not_blocked marker.
        groupMenuItem(incoming, app.getString(R.string.disable_blocking));
        for (DBRecord r : DBManager.getDataSource(app).readByGrpName("Work")) {
            assertEquals("1", r.getRes1());
        }
        assertEquals(View.VISIBLE, row(incoming, 0).findViewById(R.id.not_blocked_grp).getVisibility());

        groupMenuItem(incoming, app.getString(R.string.enable_blocking));
        for (DBRecord r : DBManager.getDataSource(app).readByGrpName("Work")) {
            assertEquals("", r.getRes1());
        }
        assertEquals(View.GONE, row(incoming, 0).findViewById(R.id.not_blocked_grp).getVisibility());
    }

    @Test
    public void aReloadedListHandsTheAddDialogOneListTypePerListedNumber() {
        add("222", "Alice", "", "in");
        add("111", "Bob", "", "in");
        MainActivity activity = start();
        // Sorting reloads the list before the add button is tapped.
        optionsMenu(activity).performIdentifierAction(R.id.action_sortings, 0);
        idle();

        // The add dialog fragment is attached after posted work, so the test waits for its tag.
        activity.findViewById(R.id.fab).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DFragmentAdd.TAG") != null);
        Bundle args = activity.getSupportFragmentManager().findFragmentByTag("DFragmentAdd.TAG").getArguments();
        // After the reload the arguments hold each listed number once, in sorted order 111 then
        // 222, each with its own "b" type.
        assertEquals(List.of("111", "222"), args.getStringArrayList("numberListB"));
        assertEquals(List.of("b", "b"), args.getStringArrayList("typeListB"));
    }

    @Test
    public void groupsWhoseStoredMethodIsPaddedOrUnknownStillShow() {
        // Both rows of Work store a method with a trailing space, and both rows of Home store
        // "vibrate".
        for (String[] member : new String[][]{{"", "name", "Work", "not_available "}, {"333", "Carl", "Work", "not_available "},
                {"", "name", "Home", "vibrate"}, {"444", "Dan", "Home", "vibrate"}}) {
            Utility.addDBRecord(app, member[0], member[1], "00", "", FULL_NUMBER, "false", "00", "00", "b", "00", "", "", member[2],
                    DBManager.getDataSource(app), "", member[3], "in", "test");
        }
        MainActivity activity = start();
        RecyclerView incoming = activity.findViewById(R.id.cardList);
        assertEquals(List.of("Work", "Home"), shown(incoming));
        // The padded value still maps to the not_available label, while "vibrate" shows as empty
        // text; both groups are still listed.
        assertEquals(app.getString(R.string.not_available), text(row(incoming, 0), R.id.method_callblock_grp));
        assertEquals("", text(row(incoming, 1), R.id.method_callblock_grp));
    }

    // ---------------------------------------------------------------- helpers

    private void add(String number, String name, String group, String direction) {
        // Every argument but number, name, group and direction is fixed, so seeded records differ
        // only in those four.
        Utility.addDBRecord(app, number, name, "00", "", FULL_NUMBER, "false", "00", "00", "b", "00", "", "", group,
                DBManager.getDataSource(app), "", "", direction, "test");
    }

    /** An incoming group as the add dialog makes it: its placeholder row, then the members. */
    private void addGroup(String group, String... numbersAndNames) {
        // The placeholder row goes first, then one record per number and name pair; an odd count
        // of arguments throws at index i + 1.
        add("", "name", group, "in");
        for (int i = 0; i < numbersAndNames.length; i += 2) {
            add(numbersAndNames[i], numbersAndNames[i + 1], group, "in");
        }
    }

    /**
     * Reads storage afresh on each call and returns the first record with this number and
     * direction, or null.
     */
    private DBRecord record(String number, String direction) {
        for (DBRecord r : DBManager.getDataSource(app).read()) {
            if (r.getNumber().equals(number) && r.getRes3().equals(direction)) {
                return r;
            }
        }
        return null;
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Five 50 ms steps advance 250 ms of looper time, so short delayed posts also run.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Background tasks (AsyncTask) run on real threads: idle the main looper until done. */
    static void waitFor(BooleanSupplier done) {
        // Up to 500 tries of idle plus a 10 ms sleep, over 5 s of real time; an interrupt fails
        // the test as an AssertionError.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle applies UI updates posted by the finished task; the assert fails the test
        // if the condition never held.
        idle();
        assertTrue(done.getAsBoolean());
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling first binds a view holder for this position; otherwise off-screen rows have
        // none and the lookup returns null.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The names a list shows, in adapter order (records first, then groups). */
    private static List<String> shown(RecyclerView list) {
        idle();
        List<String> names = new ArrayList<>();
        // The visibility check is made on every pass: a hidden list, as when it is empty, yields
        // no names, as the delete test expects.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // Record rows have R.id.name, and group rows use R.id.name_grp instead.
            names.add(text(row, row.findViewById(R.id.name) != null ? R.id.name : R.id.name_grp));
        }
        return names;
    }

    /** Taps a record row and picks an item of its options dialog (-1: none); returns the items. */
    private static List<String> rowOption(RecyclerView list, int position, int item) {
        row(list, position).findViewById(R.id.rl_row).performClick();
        idle();
        return clickDialogItem(item);
    }

    private static List<String> clickDialogItem(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The options dialog may be a framework or an AppCompat AlertDialog, so both classes are
        // handled.
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        // Item texts are gathered before the click or dismissal; -1 only closes the dialog.
        if (index < 0) {
            dialog.dismiss();
        } else {
            list.performItemClick(list.getAdapter().getView(index, null, list), index, list.getAdapter().getItemId(index));
        }
        idle();
        return items;
    }

    static Menu optionsMenu(MainActivity activity) {
        idle();
        // idle first so a pending menu rebuild has happened before the toolbar's menu is read.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Opens the popup menu of the first group row and taps the item with this title. */
    private void groupMenuItem(RecyclerView list, String title) {
        row(list, 0).findViewById(R.id.more_grp).performClick();
        idle();
        // The popup's ListView is found inside the latest popup window; its adapter items are
        // MenuItems.
        ListView items = (ListView) find(shadowOf(app).getLatestPopupWindow().getContentView(), v -> v instanceof ListView);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                idle();
                return;
            }
        }
        // Reached only if no item carries the title, which fails the test.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first, parent before children; returns the first matching view, or null if none
     * matches.
     */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
