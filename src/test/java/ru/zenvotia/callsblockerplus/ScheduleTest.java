/*
 * Drives the schedule screens with Robolectric the way a user reaches them: the drawer item for
 * the common schedule, a row's options dialog for a number, and a group's overflow menu for a
 * group. After each step it reads back what was stored, in the multiprocess preferences and in the
 * database records. Stored values pass through the same BlockerUtility getters the blocking engine
 * calls. Every helper follows one pattern: act on a view, run the main looper with idle(), then
 * pick up the latest dialog or the intent the shadow recorded. Each test starts with a fresh
 * database helper and no purchases, so the paid state comes only from startPaid.
 */
package ru.zenvotia.callsblockerplus;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBHelper;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.utils.BlockerUtility;
import ru.zenvotia.callsblockerplus.utils.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The common schedule (from the drawer) and the personal schedules of a number and of a group
 * (from their options in the list, paid only), checked as the blocking engine reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Passed unchanged as the fifth argument of addDBRecord for every record these tests create,
     * including the group header record.
     */
    private static final String EXACT = ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf";

    private Application app;
    /**
     * Every assertion reads from this default multiprocess store, so a setting counts only once it
     * has reached it, not just the screen's own preference state.
     */
    private MultiprocessPreferences.MultiprocessSharedPreferences engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        engine = MultiprocessPreferences.getDefaultSharedPreferences(app);
        // The permissions are granted before any activity is built, so the screens run with them
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        // The database helper is a process-wide singleton: give each test the database of its own app.
        DBManager.closeDB();
        // closeDB runs before the field is cleared, so the database the previous helper opened is
        // closed before that helper is dropped and a new one is built for this app.
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        // Purchases are kept in static state on BillingClient, so they are cleared before and
        // after every test. Without this, a purchase added by startPaid would turn the unpaid
        // check of a later test into a paid one.
        BillingClient.clearPurchasesForTest();
    }

    @After
    public void tearDown() {
        BillingClient.clearPurchasesForTest();
        DBManager.closeDB();
    }

    /**
     * Advances the main looper five times by 50 ms, 250 ms in all. This lets delayed posts run
     * too, such as dialogs and list rebinding, which a plain idle() would leave pending.
     */
    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Returns the preference fragment attached to the container with this id, and fails the test
     * at once if none is attached.
     */
    private static PreferenceFragmentCompat preferences(androidx.fragment.app.FragmentActivity activity, int id) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(id);
        assertNotNull(fragment);
        return (PreferenceFragmentCompat) fragment;
    }

    /** The row of this weekday in the preference list, laid out on a tall screen. */
    private static View dayRow(PreferenceFragmentCompat fragment, int day) {
        // A 1080 x 4000 px layout is tall enough to attach all seven weekday rows as children.
        // getChildAt only reaches rows that are laid out.
        RecyclerView list = fragment.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // day is a string resource id. The row is the one whose txt1 text equals that resolved
        // title.
        String title = fragment.getString(day);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txt1);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the from or till button of a day and sets the time in the picker that opens. */
    private static void setDayTime(PreferenceFragmentCompat fragment, int day, int button, int hour, int minute) {
        // The button opens a TimePickerDialog. updateTime followed by the positive button delivers
        // hour and minute through the dialog's own listener, as a user's choice would.
        dayRow(fragment, day).findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the row rebind and the store write finish before the caller asserts.
        idle();
    }

    /** Taps a TimePreference and sets the time in its dialog. */
    private static void setTime(PreferenceFragmentCompat fragment, String key, int hour, int minute) {
        // The preference opens an AppCompat AlertDialog. Its TimePicker is located by type with
        // find, since no id is used for it here.
        fragment.findPreference(key).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match of type. It returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void commonScheduleStoresTimesAndDaysAsTheEngineReadsThem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer handler's startActivity is only recorded by the shadow, so ScheduleActivity
        // is built by hand from the captured intent.
        nav.getMenu().performIdentifierAction(R.id.nav_schedule, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), next.getComponent().getClassName());
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, next).setup().get();
        idle();
        PreferenceFragmentCompat fragment = preferences(schedule, R.id.schFragment);
        // With no day chosen yet, every day is on.
        assertTrue(engine.getBoolean("sch_day_Mo", false) && engine.getBoolean("sch_day_Su", false));

        // Times are stored as four-digit HHmm strings: 22:30 becomes "2230".
        setTime(fragment, "timepreference_from", 22, 30);
        assertEquals("2230", engine.getString("commonschFrom", ""));
        // A till before the from becomes the end of the day.
        setTime(fragment, "timepreference_till", 6, 0);
        // 06:00 is earlier than the from of 22:30, so "2359" is stored instead of "0600".
        assertEquals("2359", engine.getString("commonschTill", ""));
        // 23:05 is after 22:30, so it is kept as "2305".
        setTime(fragment, "timepreference_till", 23, 5);
        assertEquals("2305", engine.getString("commonschTill", ""));
        // With by-days still off, Monday gives 2230. That is the common from time, which is also
        // the value passed in.
        assertEquals(2230, BlockerUtility.getFromSchCommonBydays(Calendar.MONDAY, engine, 2230));

        // By days: Monday 9:00 to 17:30, Tuesday off.
        fragment.findPreference("commonsch_bydays").performClick();
        // A checkbox preference click stores its new value directly, so no idle is needed before
        // reading it.
        assertTrue(engine.getBoolean("commonsch_bydays", false));
        setDayTime(fragment, R.string.monday, R.id.fromButtonItem, 9, 0);
        setDayTime(fragment, R.string.monday, R.id.toButtonItem, 17, 30);
        assertEquals("0900", engine.getString("sch_day_Mo_from", ""));
        assertEquals("1730", engine.getString("sch_day_Mo_till", ""));
        assertTrue(engine.getBoolean("sch_day_Mo", false));
        // With by-days on, Monday's own from "0900" is returned as 900, not the 2230 passed in.
        // Likewise its till "1730" is returned in place of 2305.
        assertEquals(900, BlockerUtility.getFromSchCommonBydays(Calendar.MONDAY, engine, 2230));
        assertEquals(1730, BlockerUtility.getToSchCommonBydays(Calendar.MONDAY, engine, 2305));
        // Tapping the row itself, not its buttons, toggles the day. Tuesday starts on by default,
        // so one tap turns it off in the store and in its checkbox.
        dayRow(fragment, R.string.tuesday).performClick();
        idle();
        assertFalse(engine.getBoolean("sch_day_Tu", true));
        assertFalse(((CheckBox) dayRow(fragment, R.string.tuesday).findViewById(R.id.chkSchItem)).isChecked());

        // On a phone-sized list, scrolled down and up, the rows are bound again (recycled for other days):
        // each day keeps what the user set.
        String from = ((TextView) dayRow(fragment, R.string.monday).findViewById(R.id.fromButtonItem)).getText().toString();
        String till = ((TextView) dayRow(fragment, R.string.monday).findViewById(R.id.toButtonItem)).getText().toString();
        // Shrinking the list to 200 px leaves room for only a few rows. Scrolling 4000 px down and
        // back up makes rows leave the screen and be rebound for other days, which is where state
        // could move to the wrong day.
        RecyclerView list = fragment.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 200);
        list.scrollBy(0, 4000);
        list.scrollBy(0, -4000);
        idle();
        // After rebinding, only Tuesday may be off and the other six days must still be on.
        assertFalse(engine.getBoolean("sch_day_Tu", true));
        for (String day : new String[]{"Mo", "We", "Th", "Fr", "Sa", "Su"}) {
            assertTrue(day, engine.getBoolean("sch_day_" + day, false));
        }
        assertFalse(((CheckBox) dayRow(fragment, R.string.tuesday).findViewById(R.id.chkSchItem)).isChecked());
        // from was read before the scroll. It must show 09:00 as set, and must be unchanged once
        // Monday's row is bound again.
        assertTrue(from, from.startsWith("09:00"));
        assertEquals(from, ((TextView) dayRow(fragment, R.string.monday).findViewById(R.id.fromButtonItem)).getText().toString());
        assertEquals(till, ((TextView) dayRow(fragment, R.string.monday).findViewById(R.id.toButtonItem)).getText().toString());
    }

    /**
     * Adds a record with this number, name and group. Every other argument is the same fixed value
     * for all records.
     */
    private void add(String number, String name, String group) {
        Utility.addDBRecord(app, number, name, "00", "", EXACT, "false", "0000", "0000", "b", "00", "", "", group,
                DBManager.getDataSource(app), "", "", "in", "test");
    }

    /**
     * Linear scan of all records by number. It returns null when no record has that number.
     */
    private DBRecord record(String number) {
        for (DBRecord r : DBManager.getDataSource(app).read()) {
            if (number.equals(r.getNumber())) {
                return r;
            }
        }
        return null;
    }

    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** An acknowledged purchase added on the billing stand-in, found by the app's own check on the next start. */
    private MainActivity startPaid() throws InterruptedException {
        // A purchase with state 0 and acknowledged true is queued before MainActivity starts, so
        // the app's purchase check at start-up finds it.
        BillingClient.addPurchaseForTest("{\"productIds\":[\"zenvotia_callblocker_activate_prem_functions_4\"],"
                + "\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"acknowledged\":true}", "test-signature");
        MainActivity main = startMain();
        // The paid flag is set asynchronously, so this polls up to 200 rounds, idling the looper
        // and sleeping 25 ms each time. The assertion fails if the flag never appears.
        for (int i = 0; i < 200 && !Utility.isPaid(app); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(Utility.isPaid(app));
        return main;
    }

    /**
     * Number rows show their name in R.id.name and group headers in R.id.name_grp, so both are
     * tried for each attached row.
     */
    private static View row(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.cardList);
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.name);
            if (text == null) {
                text = list.getChildAt(i).findViewById(R.id.name_grp);
            }
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void chooseScheduleOption(MainActivity main, String name) {
        // Tapping the row opens the options dialog. The schedule entry must be item 3, and its
        // label is checked before it is clicked so a reordered list fails here.
        row(main, name).findViewById(R.id.rl_row).performClick();
        idle();
        android.app.AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.schedule), shadowOf(options).getItems()[3].toString());
        shadowOf(options).clickOnItem(3);
        idle();
    }

    private static ActivityController<ScheduleActivity_Personal> openPersonal(MainActivity main) {
        // The personal screen is built from the intent MainActivity recorded. The controller is
        // returned because the schedule is written on pause, and tests drive pause and resume
        // themselves.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ScheduleActivity_Personal.class.getName(), next.getComponent().getClassName());
        ActivityController<ScheduleActivity_Personal> controller = Robolectric.buildActivity(ScheduleActivity_Personal.class, next).setup();
        idle();
        return controller;
    }

    @Test
    public void personalScheduleOfANumberIsPaidOnlyAndStoredInTheRecordAndDayPreferences() throws Exception {
        add("111", "Ann", "");
        MainActivity unpaid = startMain();
        // Without a purchase, choosing the schedule starts no activity and shows the paid-version
        // message instead.
        chooseScheduleOption(unpaid, "Ann");
        assertNull(shadowOf(unpaid).getNextStartedActivity());
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.pref_paid_version_summary),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());

        // A second MainActivity is started after the purchase, since the paid flag is only picked
        // up at start.
        MainActivity main = startPaid();
        chooseScheduleOption(main, "Ann");
        ActivityController<ScheduleActivity_Personal> controller = openPersonal(main);
        PreferenceFragmentCompat fragment = preferences(controller.get(), R.id.schPersonalFragment);
        // Turns the personal schedule on. Setting a day's time below also checks that day.
        fragment.findPreference("pers_sch_sw").performClick();
        setDayTime(fragment, R.string.monday, R.id.fromButtonItem, 8, 0);
        setDayTime(fragment, R.string.monday, R.id.toButtonItem, 12, 15);
        // Pausing is what writes the schedule to the record and to the day flags, so the reads
        // below depend on it.
        controller.pause();

        DBRecord ann = record("111");
        assertEquals("true", ann.getSch());
        // getSchPersBydays takes Monday's value out of the record's stored from and till: 08:00
        // gives 800 and 12:15 gives 1215.
        assertEquals(800, BlockerUtility.getSchPersBydays(Calendar.MONDAY, ann.getSch(), ann.getSchFrom()));
        assertEquals(1215, BlockerUtility.getSchPersBydays(Calendar.MONDAY, ann.getSch(), ann.getSchTill()));
        // Personal day flags use keys of the form pers_sch_day_<day>_<number>. Only Monday was
        // set, so Tuesday is stored off.
        assertTrue(engine.getBoolean("pers_sch_day_Mo_111", false));
        assertFalse(engine.getBoolean("pers_sch_day_Tu_111", true));
    }

    @Test
    public void personalScheduleOfAGroupIsStoredForEveryMember() throws Exception {
        // The group header is itself a record, with an empty number and group Work.
        Utility.addDBRecord(app, "", "name", "00", "", EXACT, "false", "0000", "0000", "b", "00", "", "", "Work",
                DBManager.getDataSource(app), "", "", "in", "test");
        add("333", "Carl", "Work");
        add("444", "Dan", "Work");
        MainActivity main = startPaid();
        // The group's overflow button opens a popup menu. Its entries are read from the ListView
        // inside the latest popup window.
        row(main, "Work").findViewById(R.id.more_grp).performClick();
        idle();
        ListView items = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        int index = -1;
        // Looks up the position of the schedule entry by menu id, not by a fixed position.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.more_grp_schedule) {
                index = i;
            }
        }
        // performItemClick is given the adapter's view for that position, as a real tap would be.
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        idle();
        ActivityController<ScheduleActivity_Personal> controller = openPersonal(main);
        PreferenceFragmentCompat fragment = preferences(controller.get(), R.id.schPersonalFragment);
        fragment.findPreference("pers_sch_sw").performClick();
        setDayTime(fragment, R.string.wednesday, R.id.fromButtonItem, 10, 0);
        // One pause writes the schedule to every member of the group, not to the header.
        controller.pause();

        for (String number : new String[]{"333", "444"}) {
            DBRecord member = record(number);
            assertEquals("true", member.getSch());
            assertEquals(1000, BlockerUtility.getSchPersBydays(Calendar.WEDNESDAY, member.getSch(), member.getSchFrom()));
            // Only Wednesday's from was set, so its till is the end of the day, 2359.
            assertEquals(2359, BlockerUtility.getSchPersBydays(Calendar.WEDNESDAY, member.getSch(), member.getSchTill()));
            assertTrue(engine.getBoolean("pers_sch_day_We_" + number, false));
            // Monday was never touched and is stored off for each member.
            assertFalse(engine.getBoolean("pers_sch_day_Mo_" + number, true));
        }
    }

    @Test
    public void personalScheduleSwitchedOnBeforeAnyDayIsSavedOnOnceADayIsChecked() throws Exception {
        add("111", "Ann", "");
        MainActivity main = startPaid();
        chooseScheduleOption(main, "Ann");
        ActivityController<ScheduleActivity_Personal> controller = openPersonal(main);
        PreferenceFragmentCompat fragment = preferences(controller.get(), R.id.schPersonalFragment);
        fragment.findPreference("pers_sch_sw").performClick();
        // Left with the switch on and no day checked, the schedule is saved off.
        controller.pause();
        // A switch that is on but has no checked day is saved as "false".
        assertEquals("false", record("111").getSch());

        // Back, with the switch still on, a day is checked: leaving saves the schedule on.
        controller.resume();
        idle();
        // With the switch still on, setting Monday's time checks Monday. The next pause then saves
        // "true".
        setDayTime(fragment, R.string.monday, R.id.fromButtonItem, 8, 0);
        controller.pause();
        assertEquals("true", record("111").getSch());
        assertTrue(engine.getBoolean("pers_sch_day_Mo_111", false));
    }
}
