/*
 * Robolectric tests drive the journal screen of MainActivity after seeding rows through the
 * content resolver at Constants.CONTENT_URI_LOG. Each test resets state with ListsTest.cleanStart,
 * builds the activity and switches to the journal through the navigation drawer. It then waits
 * until the background-loaded list reaches an expected row count before checking names, dialogs,
 * preferences or started intents. Helpers borrowed from ListsTest (idle, waitFor, find,
 * optionsMenu) pump the main looper. Every tap must be followed by idle or waitFor, so that posted
 * work and dialog creation finish before the next view lookup.
 */
package ru.zenvotia.callsblockerplus;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.utils.Constants;

import static ru.zenvotia.callsblockerplus.ListsTest.find;
import static ru.zenvotia.callsblockerplus.ListsTest.idle;
import static ru.zenvotia.callsblockerplus.ListsTest.optionsMenu;
import static ru.zenvotia.callsblockerplus.ListsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The journal tab: the rows the engine writes through ProviderLog, its search, item menu,
 * multi-delete, clear-all and on/off switch.
 */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {

    /**
     * Set anew by setUp before every test.
     */
    private Application app;

    @Before
    public void setUp() {
        // Reuses ListsTest's reset, so both classes start with the same granted permissions and an
        // emptied blacklist database.
        app = ListsTest.cleanStart();
    }

    @Test
    public void journalShowsTheLoggedCallsAndMessagesAndSearchFiltersThem() {
        // Three rows with rising times; the asserted order is Alice, Bob, then the third row,
        // whose name equals its number and which carries SMS text.
        logRow("5550001", "Alice", "", "00", 1000L);
        logRow("5550002", "Bob", "", "002", 2000L);
        logRow("5550003", "5550003", "hello there", "00", 3000L);
        MainActivity activity = openJournal();
        // Blocks until the adapter holds exactly 3 rows; the list fills in the background.
        RecyclerView list = journal(activity, 3);

        assertEquals(List.of("Alice", "Bob", "5550003"), names(list));
        View bob = list.findViewHolderForAdapterPosition(1).itemView;
        // The row logged with sim value "002" must show the sim2 label in its type view.
        assertEquals(app.getString(R.string.sim2), ((TextView) bob.findViewById(R.id.type)).getText().toString());
        View sms = list.findViewHolderForAdapterPosition(2).itemView;
        // Checked with endsWith because the shown SMS text may carry a prefix before the message
        // body.
        assertTrue(((TextView) sms.findViewById(R.id.textOfSms)).getText().toString().endsWith("hello there"));
        // For the SMS row the separate number view is hidden.
        assertEquals(View.GONE, sms.findViewById(R.id.number).getVisibility());

        MenuItem search = optionsMenu(activity).findItem(R.id.action_search);
        // The action view has to be expanded before a query is set; setQuery with false does not
        // submit, so filtering comes from the text change, and idle lets it run.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("bob", false);
        idle();
        assertEquals(List.of("Bob"), names(list));
    }

    @Test
    public void itemMenuCallsTextsAddsToTheBlacklistAndDeletes() {
        logRow("5550001", "Alice", "", "00", 1000L);
        logRow("5550002", "Bob", "", "00", 2000L);
        MainActivity activity = openJournal();
        RecyclerView list = journal(activity, 2);

        // Row 0 item 1 of the item dialog starts an ACTION_CALL intent whose data ends with the
        // row's number.
        itemMenu(list, 0, 1);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getData().toString().endsWith("5550001"));

        // Item 2 opens an ACTION_VIEW intent carrying the number in the "address" extra.
        itemMenu(list, 0, 2);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("5550001", sms.getStringExtra("address"));

        // Item 3 writes a blacklist record; get(0) is exact because cleanStart emptied the
        // database, and res3 "in" puts the record in the incoming list.
        itemMenu(list, 0, 3);
        DBRecord added = DBManager.getDataSource(app).read().get(0);
        assertEquals("5550001", added.getNumber());
        assertEquals("Alice", added.getName());
        assertEquals("in", added.getRes3());

        // Item 0 deletes the journal row; the list reloads, so it is fetched again once it holds 1
        // row.
        itemMenu(list, 0, 0);
        list = journal(activity, 1);
        assertEquals(List.of("Bob"), names(list));

        // The record added by item 3 must also appear in the incoming blacklist view, not just in
        // storage.
        drawerItem(activity, R.id.nav_blacklist_in);
        RecyclerView incoming = activity.findViewById(R.id.cardList);
        assertEquals(1, incoming.getAdapter().getItemCount());
        assertEquals("Alice", ((TextView) incoming.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void multiSelectDeleteAndClearAll() {
        logRow("5550001", "Alice", "", "00", 1000L);
        logRow("5550002", "Bob", "", "00", 2000L);
        logRow("5550003", "Carl", "", "00", 3000L);
        MainActivity activity = openJournal();
        RecyclerView list = journal(activity, 3);

        // The long click starts selection with row 0, so the plain click on row 2 adds it to the
        // selection instead of opening the item dialog.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_row).performLongClick();
        idle();
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rl_row).performClick();
        idle();
        // The delete button is an ActionMenuItemView in the action-mode bar, found by its item id
        // anywhere in the window's view tree.
        find(activity.getWindow().getDecorView(),
                v -> v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == R.id.delete).performClick();
        list = journal(activity, 1);
        assertEquals(List.of("Bob"), names(list));

        // Clearing the log asks for confirmation first; the positive button confirms it.
        optionsMenu(activity).performIdentifierAction(R.id.action_clear_log, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        journal(activity, 0);
        // With 0 rows the empty-state text must be visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nothing_text_log).getVisibility());
    }

    @Test
    public void journalSwitchTurnsTheJournalOffAfterConfirmingAndBackOn() {
        MainActivity activity = openJournal();
        MultiprocessPreferences.MultiprocessSharedPreferences prefs = MultiprocessPreferences.getDefaultSharedPreferences(app);
        // With the journal on by default, the switch item is titled log_disable.
        assertEquals(app.getString(R.string.log_disable), optionsMenu(activity).findItem(R.id.log_switch).getTitle().toString());

        // Turning the journal off needs the confirmation dialog to be accepted.
        optionsMenu(activity).performIdentifierAction(R.id.log_switch, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Default true is passed, so reading false proves the "calljournal" flag was actually
        // written.
        assertFalse(prefs.getBoolean("calljournal", true));
        assertEquals(app.getString(R.string.log_enable), optionsMenu(activity).findItem(R.id.log_switch).getTitle().toString());
        // A TextView showing log_disabled must exist somewhere in the window.
        assertNotNull(find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().equals(app.getString(R.string.log_disabled))));

        // Turning it back on shows no dialog: one idle is enough, and the default of false proves
        // true was written.
        optionsMenu(activity).performIdentifierAction(R.id.log_switch, 0);
        idle();
        assertTrue(prefs.getBoolean("calljournal", false));
        assertEquals(app.getString(R.string.log_disable), optionsMenu(activity).findItem(R.id.log_switch).getTitle().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** A journal row as the engine writes it (BlockerUtility / OldSmsReceiver). */
    private void logRow(String number, String name, String smsText, String sim, long time) {
        // Keys match the journal table columns: res2 holds the shown name, date_time the
        // millisecond time as a string, and res1, res3, res4 and res5 fixed values.
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("text", smsText);
        values.put("type", sim);
        values.put("date_time", Long.toString(time));
        values.put("res1", "0");
        values.put("res2", name);
        values.put("res3", "reject");
        values.put("res4", "");
        values.put("res5", "");
        // Inserting through the content resolver makes the row reach the journal through the
        // provider, the same path the screen loads from.
        app.getContentResolver().insert(Constants.CONTENT_URI_LOG, values);
    }

    private static MainActivity openJournal() {
        // setup runs the activity through create, start and resume; idle then flushes posted work
        // before the drawer is used.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        drawerItem(activity, R.id.nav_logs);
        return activity;
    }

    /** Waits until the journal list holds count rows (it loads in the background). */
    private static RecyclerView journal(MainActivity activity, int count) {
        // The view is looked up again on every try because it may not exist yet or may not have
        // its adapter; waitFor fails the test if the count never matches.
        waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.cardList_log);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count;
        });
        // The list found inside the lambda is not kept, so it is looked up once more after the
        // wait.
        return activity.findViewById(R.id.cardList_log);
    }

    private static List<String> names(RecyclerView list) {
        idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling binds a view holder for position i; without it,
            // findViewHolderForAdapterPosition returns null for off-screen rows.
            list.scrollToPosition(i);
            idle();
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static void itemMenu(RecyclerView list, int row, int item) {
        // A plain click outside selection mode opens the row's item dialog.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.rl_row).performClick();
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getView builds a row view for the chosen item, and the id passed equals the position.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        idle();
    }

    private static void drawerItem(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }
}
