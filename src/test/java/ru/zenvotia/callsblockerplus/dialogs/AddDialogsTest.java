/*
 * Exercises each entry of the add menus end to end. A test writes contacts, call-log entries or
 * journal records, starts MainActivity (or the whitelist or group screen), taps an add button and
 * picks a menu item. It then drives the dialog that opens and checks the stored rows through
 * rows() and the visible list through texts(). TableProvider answers the contacts and call-log
 * URIs from in-memory rows. Dialogs, loaders and AsyncTasks finish off the main thread, so settle
 * and waitFor alternate main-looper idling with short sleeps. waitDialog spots a new dialog by
 * comparing it with the one shown before the tap.
 */
package ru.zenvotia.callsblockerplus.dialogs;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ru.zenvotia.callsblockerplus.GroupActivity;
import ru.zenvotia.callsblockerplus.MainActivity;
import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.WhitelistActivity;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.ContactsDBManager;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.utils.BlockerUtility;
import ru.zenvotia.callsblockerplus.utils.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The add dialogs, each opened from the add button of the incoming or outgoing list (the whitelist's for the journal),
 * with the rows read back from the database and the refreshed list.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDialogsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The database helper outlives a test in this process: start each test from an empty list. */
    @Before
    public void emptyDatabase() {
        for (DBRecord record : DBManager.getDataSource(app).read()) {
            DBManager.getDataSource(app).delete(record);
        }
    }

    private MainActivity startMainWithContactsAnnBobCarl() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers TableProvider under the contacts authority, so the inserts below and the app's
        // own queries see the same in-memory rows.
        Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY);
        insertContact("Ann", "+15550100001");
        insertContact("Bob", "+15550100002");
        insertContact("Carl", "+15550100003");
        // Permission, provider and contacts all come before startMain, so the phone-book copy the
        // tests poll through ContactsDBManager can pick up all three.
        return startMain();
    }

    @Test
    public void addsSelectedContactsToIncomingList() throws Exception {
        MainActivity activity = startMainWithContactsAnnBobCarl();
        waitFor(() -> ContactsDBManager.getDataSource(app).readAllNumbers().size() == 3); // the app's phone-book copy

        AlertDialog contacts = openSubDialog(activity, R.id.fab, R.string.add_from_contacts);
        // Selecting Ann and Carl leaves Bob out; the assertions below check this both in the
        // database and in cardList.
        clickRow(contacts, "Ann");
        clickRow(contacts, "Carl");
        contacts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !contacts.isShowing());

        // rows() gives "number name typeList res3" sorted; each picked contact lands as "b" with
        // "in" after its name.
        assertEquals("[+15550100001 Ann b in, +15550100003 Carl b in]", rows());
        List<String> shown = texts(activity.findViewById(R.id.cardList));
        assertTrue(shown.toString(), shown.contains("Ann") && shown.contains("Carl") && !shown.contains("Bob"));
    }

    @Test
    public void selectAllUnderASearchAddsOnlyTheContactsShown() throws Exception {
        MainActivity activity = startMainWithContactsAnnBobCarl();
        waitFor(() -> ContactsDBManager.getDataSource(app).readAllNumbers().size() == 3);

        AlertDialog contacts = openSubDialog(activity, R.id.fab, R.string.add_from_contacts);
        ((EditText) contacts.findViewById(R.id.search)).setText("bob");
        // The search filter applies asynchronously; settle lets it finish, so the neutral button
        // selects only Bob's row.
        settle();
        contacts.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // select all: the one row shown
        contacts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !contacts.isShowing());

        assertEquals("[+15550100002 Bob b in]", rows());
    }

    @Test
    public void addsSelectedCallLogNumbersToOutgoingList() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
        // One call has a cached name and one has none, to cover both ways of naming a row.
        insertCall("+15550200001", "Dentist");
        insertCall("+15550200002", null);
        MainActivity activity = startMain();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 of the pager is the outgoing list, whose add button is fab_out.
        settle();

        AlertDialog calls = openSubDialog(activity, R.id.fab_out, R.string.add_from_calls_list);
        calls.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // select all
        calls.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !calls.isShowing());

        // The call with no cached name is stored with its number as the name, hence "+15550200002
        // +15550200002".
        assertEquals("[+15550200001 Dentist b out, +15550200002 +15550200002 b out]", rows());
        List<String> shown = texts(activity.findViewById(R.id.cardList_out));
        assertTrue(shown.toString(), shown.contains("Dentist") && shown.contains("+15550200002"));
    }

    @Test
    public void outgoingContactsWithoutPermissionAskThenReopenOutgoingMenu() throws Exception {
        MainActivity activity = startMain();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        settle();

        // READ_CONTACTS is not granted here, so picking the contacts item shows the rationale
        // dialog instead of the contact list.
        AlertDialog rationale = openSubDialog(activity, R.id.fab_out, R.string.add_from_contacts);
        assertTrue(texts(rationale.getWindow().getDecorView()).contains(activity.getString(R.string.rationale_read_contacts)));
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The shadow records the request the rationale's positive button made, with its request
        // code for the manual callback below.
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);

        // granted: the add menu of the outgoing list comes back
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Dialog before = ShadowDialog.getLatestDialog();
        // The grant is made in the shadow first, then onRequestPermissionsResult is called
        // directly with a granted result; before lets waitDialog tell the reopened menu from the
        // rationale.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog menu = waitDialog(before);
        // The title_blacklist_out text shows that the menu that came back belongs to the outgoing
        // list.
        assertTrue(texts(menu.getWindow().getDecorView()).contains(activity.getString(R.string.title_blacklist_out)));
    }

    @Test
    public void addsJournalNumbersToWhitelist() throws Exception {
        MultiprocessPreferences.MultiprocessSharedPreferences prefs = MultiprocessPreferences.getDefaultSharedPreferences(app);
        // Three journal entries, written through the app's own blocking helper, give the journal
        // dialog rows to pick from.
        BlockerUtility.addCallLog(app, prefs, "+15550300001", true, "in");
        BlockerUtility.addCallLog(app, prefs, "+15550300002", true, "in");
        BlockerUtility.addCallLog(app, prefs, "+15550300003", true, "in");
        MainActivity main = startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_whitelist, 0);
        // nextStarted skips the permission requests MainActivity fired at startup.
        Intent intent = nextStarted(main, WhitelistActivity.class);
        WhitelistActivity whitelist = Robolectric.buildActivity(WhitelistActivity.class, intent).setup().get();
        settle();

        AlertDialog journal = openSubDialog(whitelist, R.id.fab_wl, R.string.add_from_blocked_list);
        clickRow(journal, "+15550300001");
        clickRow(journal, "+15550300003");
        journal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !journal.isShowing());

        // Journal rows carry no name, so the number fills it; typeList is "w" because the dialog
        // was opened from the whitelist.
        assertEquals("[+15550300001 +15550300001 w in, +15550300003 +15550300003 w in]", rows());
        List<String> shown = texts(whitelist.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("+15550300001") && shown.contains("+15550300003"));
    }

    @Test
    public void addsManualNumberWithItsContactName() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY);
        insertContact("Dad", "+15550100009");
        MainActivity activity = startMain();
        waitFor(() -> ContactsDBManager.getDataSource(app).readAllNumbers().size() == 1);

        // "+1 555 010-0009" is stored as +15550100009, which matches Dad in the phone-book copy
        // and takes his name; "8 (800) 555-35-35" becomes 88005553535 and, with no contact, is
        // named by its number.
        enterText(openSubDialog(activity, R.id.fab, R.string.add_by_hands), "+1 555 010-0009");
        // The menu is opened again for the second entry, since confirming an entry closes its
        // dialog.
        enterText(openSubDialog(activity, R.id.fab, R.string.add_by_hands), "8 (800) 555-35-35");

        assertEquals("[+15550100009 Dad b in, 88005553535 88005553535 b in]", rows());
        List<String> shown = texts(activity.findViewById(R.id.cardList));
        assertTrue(shown.toString(), shown.contains("Dad") && shown.contains("88005553535"));
    }

    @Test
    public void addsSenderNameByLetters() throws Exception {
        MainActivity activity = startMain();

        // The letters dialog keeps the text as typed, space included, as both number and name.
        enterText(openSubDialog(activity, R.id.fab, R.string.add_by_hands_letters), "Bank Alert");

        assertEquals("[Bank Alert Bank Alert b in]", rows());
        assertTrue(texts(activity.findViewById(R.id.cardList)).contains("Bank Alert"));
    }

    @Test
    public void addsStartsWithPrefix() throws Exception {
        MainActivity activity = startMain();

        // The space is dropped from "+7 800": the row holds +7800 as number and srt, and the list
        // shows the num_starts_with label, the prefix and "...".
        enterText(openSubDialog(activity, R.id.fab, R.string.add_starts_with), "+7 800");

        List<DBRecord> records = DBManager.getDataSource(app).read();
        assertEquals(1, records.size());
        assertEquals("+7800", records.get(0).getNumber());
        assertEquals("+7800", records.get(0).getSrt());
        assertTrue(texts(activity.findViewById(R.id.cardList)).contains(activity.getString(R.string.num_starts_with) + " +7800..."));
    }

    @Test
    public void refusedEntriesReopenTheDialogForTheSameListAndBlankGroupNamesAreRefused() throws Exception {
        MainActivity activity = startMain();

        // on the outgoing list, an entry without digits (or an empty one): the message, and the dialog offered
        // again, which still adds to the outgoing list
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        int[] items = {R.string.add_by_hands, R.string.add_starts_with, R.string.add_by_hands_letters};
        // items and entries run in parallel: for item i, entries[i][0] must be refused and
        // entries[i][1] accepted; "call me" and "call" hold no digits, and the letters dialog
        // refuses an empty entry.
        String[][] entries = {{"call me", "+15550500001"}, {"call", "+7800"}, {"", "Bank"}};
        for (int i = 0; i < items.length; i++) {
            AlertDialog refused = openSubDialog(activity, R.id.fab_out, items[i]);
            enterText(refused, entries[i][0]);
            assertTrue(ShadowToast.showedToast(activity.getString(R.string.enter_correct_number)));
            // A refused entry opens a fresh dialog rather than keeping the refused one, so the
            // latest dialog must differ from it and be showing.
            assertNotEquals(refused, ShadowDialog.getLatestDialog());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            enterText((AlertDialog) ShadowDialog.getLatestDialog(), entries[i][1]);
        }
        // All three accepted entries are stored with "b" and "out", which proves the reopened
        // dialogs still added to the outgoing list.
        assertEquals("[+15550500001 +15550500001 b out, +7800 +7800 b out, Bank Bank b out]", rows());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        settle();

        // a blank group name: the message, and the name dialog stays open
        AlertDialog name = openSubDialog(activity, R.id.fab, R.string.create_group);
        ((EditText) name.findViewById(R.id.editNumber)).setText("   ");
        // A name of spaces only counts as blank and must be refused.
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.enter_the_name_of_group)));
        assertTrue(name.isShowing());
        assertNull(nextStarted(activity, GroupActivity.class));
        // No GroupActivity was started and there are still three rows, so the blank name wrote
        // nothing.
        assertEquals(3, DBManager.getDataSource(app).read().size());
    }

    @Test
    public void blocksAllIncomingAndOutgoing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE);
        MultiprocessPreferences.MultiprocessSharedPreferences prefs = MultiprocessPreferences.getDefaultSharedPreferences(app);
        // A number on the whitelist, with the whitelist switch as a fresh install has it: the headers say it still gets through.
        Utility.addDBRecord(app, "+15550600001", "w", "00", "", "", "false", "0000", "0000", "w", "00", "", "", "",
                DBManager.getDataSource(app), "", "", "in", "test");
        MainActivity activity = startMain();
        // After its block-all item is picked, each list header must read exactly this two-line
        // text, the lines joined by a newline.
        String fullBlocking = activity.getString(R.string.full_blocking) + "\n" + activity.getString(R.string.there_are_exceptions_to_the_white_list);

        pick(openAddMenu(activity, R.id.fab), activity.getString(R.string.block_all_incoming));
        // blockall_in is read with a false default, so true means the menu item wrote it.
        assertTrue(prefs.getBoolean("blockall_in", false));
        assertEquals(fullBlocking, ((TextView) activity.findViewById(R.id.nothing_text)).getText().toString());

        // with the drawer's block-outgoing switch off, refused with the message
        View outSwitch = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_block_outgoing_calls).getActionView();
        outSwitch.performClick();
        settle();
        // Read with a true default, so false proves the click turned block_outgoing_calls off.
        assertFalse(prefs.getBoolean("block_outgoing_calls", true));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        pick(openAddMenu(activity, R.id.fab_out), activity.getString(R.string.block_all_outgoing));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.nothing_outgoing_blocked)));
        // While block_outgoing_calls is false, the block-all-outgoing pick shows
        // nothing_outgoing_blocked and leaves blockall_out unset.
        assertFalse(prefs.getBoolean("blockall_out", false));

        // A second click turns the drawer switch back on, after which the same pick succeeds.
        outSwitch.performClick();
        settle();
        pick(openAddMenu(activity, R.id.fab_out), activity.getString(R.string.block_all_outgoing));
        assertTrue(prefs.getBoolean("blockall_out", false));
        assertEquals(fullBlocking, ((TextView) activity.findViewById(R.id.nothing_text_out)).getText().toString());
    }

    @Test
    public void createsGroupByName() throws Exception {
        // The controller is kept so the main screen can be paused and resumed later to refresh its
        // list.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        settle();

        AlertDialog name = openSubDialog(main, R.id.fab, R.string.create_group);
        ((EditText) name.findViewById(R.id.editNumber)).setText("Family");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent intent = nextStarted(main, GroupActivity.class);
        // The group name reaches GroupActivity in the "title" extra.
        assertEquals("Family", intent.getStringExtra("title"));

        // the group screen opens the add menu of the new group at once
        Dialog before = ShadowDialog.getLatestDialog();
        // The latest dialog was captured before building, so waitDialog can spot the menu that
        // GroupActivity shows during setup.
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
        AlertDialog menu = waitDialog(before);
        pick(menu, group.getString(R.string.add_by_hands));
        enterText(waitDialog(menu), "+15550400001");

        assertEquals("[+15550400001 +15550400001 b in]", rows());
        // getProfName ties the number added from the group screen to the group Family.
        assertEquals("Family", DBManager.getDataSource(app).read().get(0).getProfName());
        assertTrue(texts(group.getWindow().getDecorView()).contains("+15550400001"));
        // back on the main screen, the incoming list shows the group
        controller.pause().resume();
        settle();
        assertTrue(texts(main.findViewById(R.id.cardList)).toString(), texts(main.findViewById(R.id.cardList)).contains("Family"));
    }

    @Test
    public void groupLimitForUnpaidUsersOffersRewardedAd() throws Exception {
        for (String g : new String[]{"G1", "G2", "G3"}) {
            // One row in each of G1, G2 and G3, numbered "+1555050000" plus the group's digit,
            // e.g. +15550500001 for G1; with three groups the next create-group tap shows the ad
            // offer.
            Utility.addDBRecord(app, "+1555050000" + g.charAt(1), "m" + g, "00", "", "", "false", "0000", "0000", "b",
                    "00", "", "", g, DBManager.getDataSource(app), "", "", "in", "test");
        }
        MainActivity activity = startMain();

        AlertDialog offer = openSubDialog(activity, R.id.fab, R.string.create_group);
        assertTrue(texts(offer.getWindow().getDecorView()).contains(activity.getString(R.string.to_create_another_group)));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // watch the ad
        settle();
        // Read with a default of 3, so the check passes only if watching the ad wrote 4.
        assertEquals(4, activity.getSharedPreferences("MainPref", 0).getInt("number_of_groups_that_paid", 3));

        AlertDialog name = openSubDialog(activity, R.id.fab, R.string.create_group);
        // With the raised limit, the same menu item now opens the name dialog.
        assertTrue(texts(name.getWindow().getDecorView()).contains(activity.getString(R.string.enter_the_name_of_group)));
    }

    // ---------------------------------------------------------------------------------------------------------------

    private static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** The next activity started of this class (others started meanwhile, e.g. permission requests, are skipped). */
    private static Intent nextStarted(android.app.Activity activity, Class<?> cls) {
        Intent intent;
        // Each call takes an Intent off the shadow's queue, so skipped intents are gone for later
        // calls; null once the queue is empty.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents with no component are skipped as well.
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    private String rows() {
        List<String> out = new ArrayList<>();
        for (DBRecord r : DBManager.getDataSource(app).read()) {
            // Each row becomes "number name typeList res3"; sorting makes the result independent
            // of the order in which rows were written or read.
            out.add(r.getNumber() + " " + r.getName() + " " + r.getTypeList() + " " + r.getRes3());
        }
        Collections.sort(out);
        return out.toString();
    }

    private void insertContact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        // Only the display name and number are stored; TableProvider returns them as columns when
        // queried on Phone.CONTENT_URI.
        v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    private void insertCall(String number, String name) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.CACHED_NAME, name);
        // DATE is filled with the current time, so queries that read or sort by it find a value.
        v.put(CallLog.Calls.DATE, System.currentTimeMillis());
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    /** The phone's contacts / call log: rows inserted under a URI answer queries on that same URI, in insert order. */
    public static class TableProvider extends ContentProvider {
        /**
         * rows and uris run in parallel: index i holds the values and the URI string of the i-th
         * insert.
         */
        private final List<ContentValues> rows = new ArrayList<>();
        private final List<String> uris = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> columns = new ArrayList<>();
            // With a projection, exactly those columns come back, with null where a row lacks the
            // key; without one, _id plus every key of any row, in first-seen order.
            if (projection != null) {
                for (String c : projection) columns.add(c);
            } else {
                columns.add("_id");
                for (ContentValues v : rows) for (String k : v.keySet()) if (!columns.contains(k)) columns.add(k);
            }
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
            for (int i = 0; i < rows.size(); i++) {
                // URIs are compared as whole strings, so a query on another path matches nothing;
                // selection, args and sort are ignored.
                if (!uris.get(i).equals(uri.toString())) continue;
                Object[] row = new Object[columns.size()];
                for (int c = 0; c < row.length; c++) {
                    // _id is the 1-based insert index, e.g. 3 for the third insert, the same
                    // number insert appends to the URI it returns.
                    row[c] = columns.get(c).equals("_id") ? (Object) (long) (i + 1) : rows.get(i).get(columns.get(c));
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values are copied into a new ContentValues before they are kept.
            rows.add(new ContentValues(values));
            uris.add(uri.toString());
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** Taps the list's add button and waits for the add menu. */
    private static AlertDialog openAddMenu(android.app.Activity activity, int fabId) throws Exception {
        // The dialog shown before the tap is remembered, so waitDialog waits for a newer one.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(fabId).performClick();
        return waitDialog(before);
    }

    /** Opens the add menu, picks the item and returns the dialog it opens. */
    private static AlertDialog openSubDialog(android.app.Activity activity, int fabId, int item) throws Exception {
        AlertDialog menu = openAddMenu(activity, fabId);
        pick(menu, activity.getString(item));
        // Picking the item opens a new dialog, so this waits for one newer than the menu.
        return waitDialog(menu);
    }

    private static AlertDialog waitDialog(Dialog previous) throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // A dialog counts as new only if it is a different object, an AlertDialog and showing;
            // otherwise waitFor gives up after about five seconds.
            return d != previous && d instanceof AlertDialog && d.isShowing();
        });
        // The extra settle lets the new dialog's adapter and loaders fill in before it is
        // returned.
        settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(AlertDialog menu, String label) {
        ListView list = menu.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) labels.add(String.valueOf(list.getAdapter().getItem(i)));
        int index = labels.indexOf(label);
        assertTrue(label + " in " + labels, index >= 0);
        // A real item view from the adapter is passed, so click listeners that read the view get
        // one.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        settle();
    }

    /** Types into a single-entry dialog and confirms; waits until the record is written and the list refreshed. */
    private static void enterText(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.editNumber)).setText(text);
        // Nothing polls the database here; the fixed rounds of settle must cover the write and the
        // list refresh.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void clickRow(AlertDialog dialog, String name) {
        // Only rows the dialog's RecyclerView has laid out are searched; the name must match
        // exactly, and the click goes to rl_row inside that row.
        RecyclerView list = dialog.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                row.findViewById(R.id.rl_row).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError(name + " not in " + texts(list));
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Views that are not visible are skipped along with their children, and empty TextViews
        // are left out, so only text the user could see is collected.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Lets the background tasks (AsyncTask thread pool, loader threads) finish and runs what they post. */
    private static void settle() {
        // Fifteen rounds of idling and a 20 ms sleep give background threads about 300 ms to post
        // results; the final idle runs whatever they posted last.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 250 times and idles the main looper before each check, for about five
        // seconds of sleeps in all.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }
}
