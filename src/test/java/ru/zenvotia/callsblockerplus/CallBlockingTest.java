/*
 * Drives the call-blocking engine under Robolectric. Each test fills the list database with
 * Utility.addDBRecord and calls Utility.addToBlockeditor for the list's direction. It then sends
 * telephony broadcasts or calls the telecom services directly. Finally it checks whether the call
 * was ended, what the journal provider holds and what was notified. The RingingTelecomManager
 * shadow counts endCall, so ring compares that count before and after the ringing broadcast. setUp
 * grants permissions, empties the shared list and starts CBService, and tearDown destroys it.
 * Settings go through MultiprocessPreferences, and the PhoneContacts providers stand in for the
 * phone's contacts.
 */
package ru.zenvotia.callsblockerplus;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCallScreeningService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelecomManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.ContactsDBManager;
import ru.zenvotia.callsblockerplus.databases.DBDataSource;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.fragments.Logs;
import ru.zenvotia.callsblockerplus.incallservice.CallMyScreenService;
import ru.zenvotia.callsblockerplus.incallservice.CallService;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.utils.BlockerUtility;
import ru.zenvotia.callsblockerplus.utils.Constants;
import ru.zenvotia.callsblockerplus.utils.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The blocking engine for calls: lists set up as the add dialogs do, CBService started as the app starts it, and the
 * phone's PHONE_STATE / NEW_OUTGOING_CALL broadcasts and telecom service calls delivered to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallBlockingTest.RingingTelecomManager.class)
public class CallBlockingTest {

    /** The srt value the manual add dialog stores for an entry that is not a starts-with entry. */
    private static final String EXACT = ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf";

    /** The phone's telecom service with a call to end: endCall ends it and says so (Robolectric's own answers false). */
    @Implements(TelecomManager.class)
    public static class RingingTelecomManager extends ShadowTelecomManager {
        /**
         * A static counter, so tests read it without reaching the shadow instance. It is atomic
         * because polling loops on the test thread read it while the app ends calls. setUp resets
         * it.
         */
        static final AtomicInteger ended = new AtomicInteger();

        @Implementation
        @Override
        public boolean endCall() {
            // Counts every call the app ends, whichever path it came from.
            ended.incrementAndGet();
            // Returning true tells the app the end succeeded, where Robolectric's own version
            // answers false.
            return true;
        }
    }

    /** The phone's contacts: two numbers, one written in the national form. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the projection, selection and sort order: every query returns the same rows
            // with the _ID, NUMBER and DISPLAY_NAME columns.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
            // International form; the test expects it stored as +16502530000.
            cursor.addRow(new Object[]{1, "+1 650-253-0000", "Ann"});
            // National form; with the SIM country set to "us" the test expects it stored as
            // +16502530001.
            cursor.addRow(new Object[]{2, "(650) 253-0001", "Bob"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining methods do nothing, so the provider is read-only.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A phone book whose first row holds text in place of a number. */
    public static class PhoneContactsWithText extends PhoneContacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
            // This first row cannot be read as a number. The rows after it must still be stored.
            cursor.addRow(new Object[]{1, "N/A", "Office"});
            cursor.addRow(new Object[]{2, "+1 650-253-0002", "Cid"});
            cursor.addRow(new Object[]{3, "(650) 253-0003", "Dan"});
            cursor.addRow(new Object[]{4, "+1 650-253-0004", "Eve"});
            return cursor;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Controller for the CBService instance that setUp creates and tearDown destroys.
     */
    private ServiceController<CBService> service;

    @Before
    public void setUp() {
        // Grants the permissions to end calls, read phone state, read and write the call log, and
        // read contacts.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS);
        // Resets the shadow's counter, so each test counts ends from zero.
        RingingTelecomManager.ended.set(0);
        // The list database is held process-wide: start from an empty list.
        DBDataSource dataSource = DBManager.getDataSource(context);
        // Deletes every record one by one through the shared data source.
        for (DBRecord record : dataSource.read()) {
            dataSource.delete(record);
        }
        // Creates CBService and sends it a start command with flags 0 and start id 1. Its
        // foreground notification is checked later.
        service = Robolectric.buildService(CBService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Destroys the service that setUp created.
        service.destroy();
    }

    // ------------------------------------------------------------------ helpers

    private void add(String number, String srt, String sch, String from, String till, String typeList, String group,
                     String disabled, String direction) {
        // The number doubles as its display name. srt is either EXACT or a prefix, for a
        // starts-with entry. sch "true" with HHMM from/till turns on a personal schedule. typeList
        // "b" or "w" picks the list, disabled "1" switches the entry off, and direction is "in" or
        // "out".
        Utility.addDBRecord(context, number, number, "00", "", srt, sch, from, till, typeList, "00", "", "", group,
                DBManager.getDataSource(context), disabled, "reject", direction, "test");
    }

    private void block(String number) {
        // An enabled, exact, unscheduled entry on the "b" list for incoming calls.
        add(number, EXACT, "false", "0000", "0000", "b", "", "", "in");
    }

    private MultiprocessPreferences.Editor settings() {
        // The preferences CBService reads its settings from. Each change takes effect only after
        // apply().
        return MultiprocessPreferences.getDefaultSharedPreferences(context).edit();
    }

    private void phoneState(String state, String number) {
        // A null number omits the incoming-number extra, which is how a withheld call arrives.
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        context.sendBroadcast(intent);
        // Idles the main looper so the app's receivers run before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call from number rings and then ends; true when the app ended it. */
    private boolean ring(String number) {
        // Only ends that happen during the RINGING broadcast count. IDLE then closes the call, so
        // the next ring starts from a quiet line.
        int before = RingingTelecomManager.ended.get();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        boolean ended = RingingTelecomManager.ended.get() > before;
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, number);
        return ended;
    }

    /** The journal rows, oldest first: number, type, res1 (schedule) and res3 (direction). */
    private List<String> journal() {
        List<String> rows = new ArrayList<>();
        // Sorting by ascending _id lists the oldest first. A row reads, for example, "+15550100001
        // 00 0 in".
        try (Cursor cursor = context.getContentResolver().query(Constants.CONTENT_URI_LOG, null, null, null, "_id ASC")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(cursor.getColumnIndexOrThrow("number")) + " " + cursor.getString(cursor.getColumnIndexOrThrow("type"))
                        + " " + cursor.getString(cursor.getColumnIndexOrThrow("res1")) + " " + cursor.getString(cursor.getColumnIndexOrThrow("res3")));
            }
        }
        return rows;
    }

    /** HHMM window that does not hold the current time. */
    private static String[] windowOutsideNow() {
        // At 09:30 it returns 1300 to 2300, and at 15:00 it returns 0100 to 1100. Neither window
        // holds the current hour.
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) < 12 ? new String[]{"1300", "2300"} : new String[]{"0100", "1100"};
    }

    private static Call.Details details(String number) throws Exception {
        // Takes the public constructor with the most parameters. Ints and longs get zero, the
        // first Uri gets the tel handle, and every other argument stays null.
        Constructor<?> widest = null;
        for (Constructor<?> c : Call.Details.class.getConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) {
                widest = c;
            }
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean handleSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                args[i] = 0;
            } else if (types[i] == long.class) {
                args[i] = 0L;
            } else if (types[i] == Uri.class && !handleSet) {
                // A null number gives the details of a withheld call: no handle.
                args[i] = number == null ? null : Uri.fromParts("tel", number, null);
                // Only the first Uri parameter is the handle; any later Uri arguments stay null.
                handleSet = true;
            }
        }
        return (Call.Details) widest.newInstance(args);
    }

    private static void texts(View view, List<String> out) {
        // Invisible views and their children are skipped, so only text the user could see is
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void incomingCallFromListedNumberIsEndedLoggedAndNotifiedWhileOthersRingOn() {
        block("+15550100001");
        // Each test calls this after adding entries and before any call, passing the direction of
        // the list it changed.
        Utility.addToBlockeditor(context, "in");

        // The running service's foreground notification must say that blocking is on.
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(context.getString(R.string.blocking_is_enabled), shadowOf(running).getContentText().toString());

        assertTrue(ring("+15550100001"));
        // One journal row: the number, type 00, res1 0 for no schedule, and direction in.
        assertEquals(List.of("+15550100001 00 0 in"), journal());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification the test reads under id 6 must exist, have its channel created and
        // carry the blocked-call title.
        Notification notice = shadowOf(manager).getNotification(6);
        assertNotNull(notice);
        assertNotNull(manager.getNotificationChannel(notice.getChannelId()));
        assertEquals(context.getString(R.string.blocked_call), shadowOf(notice).getContentTitle().toString());

        // An unlisted number rings on and adds no journal row.
        assertFalse(ring("+15550100002"));
        assertEquals(1, journal().size());
    }

    @Test
    public void listEntriesDecideStartsWithGroupDisabledAndPersonalSchedule() {
        add("+1555020", "+1555020", "false", "0000", "0000", "b", "", "", "in");    // starts with
        block("+15550300");                                                          // exact only
        add("", "Friends", "false", "0000", "0000", "b", "Friends", "", "in");      // a group and its member
        add("+15550400001", EXACT, "false", "0000", "0000", "b", "Friends", "", "in");
        add("+15550500001", EXACT, "false", "0000", "0000", "b", "", "1", "in");    // disabled
        add("+15550600001", EXACT, "true", "0000", "2359", "b", "", "", "in");      // personal schedule, inside
        String[] outside = windowOutsideNow();
        add("+15550600002", EXACT, "true", outside[0], outside[1], "b", "", "", "in");
        Utility.addToBlockeditor(context, "in");

        // +15550201234 begins with the starts-with entry +1555020, so it is blocked.
        assertTrue(ring("+15550201234"));
        // +155503001 only begins with the exact entry +15550300, so it is not blocked.
        assertFalse(ring("+155503001"));
        // Blocked through the group Friends, whose own row has an empty number and the group name
        // as srt.
        assertTrue(ring("+15550400001"));
        // The entry is disabled, so the call rings on.
        assertFalse(ring("+15550500001"));
        // The window 0000 to 2359 holds any time of day.
        assertTrue(ring("+15550600001"));
        // The entry's personal window is outside the current time, so the call rings on.
        assertFalse(ring("+15550600002"));
        // Index 2 is the third blocked call. res1 "1" marks a block made under a personal
        // schedule.
        assertEquals("+15550600001 00 1 in", journal().get(2));    // blocked by the personal schedule
    }

    @Test
    public void settingsDecideCommonScheduleWhitelistModeAndHiddenNumbers() throws Exception {
        block("+15550700001");
        add("+15550800001", EXACT, "false", "0000", "0000", "w", "", "", "in");
        Utility.addToBlockeditor(context, "in");

        String[] outside = windowOutsideNow();
        // With the common schedule on and its window outside now, even a listed number rings on.
        settings().putBoolean("commonsch", true).putString("commonschFrom", outside[0]).putString("commonschTill", outside[1]).apply();
        assertFalse(ring("+15550700001"));
        // An all-day common window lets the listed entry block again. The schedule is then
        // switched off for the next checks.
        settings().putString("commonschFrom", "0000").putString("commonschTill", "2359").apply();
        assertTrue(ring("+15550700001"));
        settings().putBoolean("commonsch", false).apply();

        // With blockall_in on, every incoming call is ended except numbers on the "w" list.
        settings().putBoolean("blockall_in", true).apply();
        assertFalse(ring("+15550800001"));
        assertTrue(ring("+15550800002"));
        settings().putBoolean("blockall_in", false).apply();

        settings().putBoolean("blockunknownnumber", true).apply();
        int before = RingingTelecomManager.ended.get();
        // A ringing broadcast that carries no number.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        // A call without a number is taken up when no number follows within about a second.
        for (int i = 0; i < 100 && RingingTelecomManager.ended.get() == before; i++) {
            // Waits up to 100 × 50 ms for the delayed end, without idling the looper.
            Thread.sleep(50);
        }
        assertTrue(RingingTelecomManager.ended.get() > before);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        List<String> journal = journal();
        // The last journal row uses the app's unknown label in place of a number.
        assertEquals(context.getString(R.string.unknown) + " 00 0 in", journal.get(journal.size() - 1));
    }

    @Test
    public void callWithoutNumberAfterAnOutgoingCallIsEndedOnceWhileItRings() throws Exception {
        // An outgoing call is placed and ends first, so the next call without a number arrives
        // after an outgoing one.
        context.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+15551300001"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+15551300001");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+15551300001");

        settings().putBoolean("blockunknownnumber", true).apply();
        int before = RingingTelecomManager.ended.get();
        // Three ringing broadcasts for the same call without a number.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        // Each ringing broadcast checks again after about a second.
        Thread.sleep(2000);
        // Only one end must result, however many ringing broadcasts came.
        assertEquals(before + 1, RingingTelecomManager.ended.get());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void silentMethodGivesTheRingerBackAsItWas() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The ringer starts in normal mode, so any change the silent method leaves behind would
        // show.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // The procedure for phones before Android 8.
        BlockerUtility.blockCallPrecedure(context, MultiprocessPreferences.getDefaultSharedPreferences(context), "+15551400001", "silent");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    /** Runs PhoneBook over the given phone book and returns the numbers of the app's contacts table. */
    private List<String> runPhoneBook(Class<? extends ContentProvider> phoneBook) {
        // Registers the given provider under the contacts authority, so PhoneBook reads its rows.
        Robolectric.setupContentProvider(phoneBook, ContactsContract.AUTHORITY);
        // With the SIM country "us", national numbers gain the +1 prefix.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        // The phone book tasks (this one and those the blocked calls start) finish within the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The task runs inline through the overridden executor. Idling then delivers its
        // main-thread results before the table is read.
        new PhoneBook(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        shadowOf(Looper.getMainLooper()).idle();
        return ContactsDBManager.getDataSource(context).readAllNumbers();
    }

    @Test
    public void phoneBookFillsTheContactsAndNumbersAbsentFromThemAreBlocked() {
        List<String> contacts = runPhoneBook(PhoneContacts.class);
        assertTrue(contacts.toString(), contacts.contains("+16502530000") && contacts.contains("+16502530001"));

        // With blockabsentnumber on, calls from numbers missing from the contacts table are ended.
        settings().putBoolean("blockabsentnumber", true).apply();
        // +16502530001 was stored from the national form "(650) 253-0001", so it counts as a
        // contact.
        assertFalse(ring("+16502530001"));
        assertTrue(ring("+16502539999"));
    }

    @Test
    public void phoneBookKeepsEveryRowAfterANumberItCannotRead() {
        List<String> contacts = runPhoneBook(PhoneContactsWithText.class);
        // The numbers of every row after the unreadable one must be stored.
        assertTrue(contacts.toString(), contacts.containsAll(List.of("+16502530002", "+16502530003", "+16502530004")));
    }

    @Test
    public void outgoingCallToListedNumberIsEndedAndLogged() {
        // An entry for outgoing calls, registered below with the "out" list.
        add("+15551000001", EXACT, "false", "0000", "0000", "b", "", "", "out");
        Utility.addToBlockeditor(context, "out");

        context.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+15551000001"));
        // The end happens when the line goes off-hook after the outgoing broadcast. The count is
        // exactly 1 because setUp reset it.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+15551000001");
        assertEquals(1, RingingTelecomManager.ended.get());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+15551000001");
        assertEquals(List.of("+15551000001 00 0 out"), journal());
    }

    @Test
    public void screeningServiceRejectsAndInCallServiceDisconnectsListedNumbers() throws Exception {
        block("+15551100001");
        Utility.addToBlockeditor(context, "in");

        // Creates the screening service without starting it.
        CallMyScreenService screening = Robolectric.buildService(CallMyScreenService.class).create().get();
        screening.onScreenCall(details("+15551100001"));
        ShadowCallScreeningService shadowScreening = Shadow.extract(screening);
        // Reads the last response the service gave through respondToCall.
        CallScreeningService.CallResponse response = shadowScreening.getLastRespondToCallInput().get().getCallResponse();
        // A listed number must be both rejected and disallowed.
        assertTrue(response.getRejectCall() && response.getDisallowCall());
        assertEquals(List.of("+15551100001 00 0 in"), journal());
        screening.onScreenCall(details("+15551100002"));
        // An unlisted number is not rejected.
        assertFalse(shadowScreening.getLastRespondToCallInput().get().getCallResponse().getRejectCall());
        // The rejected call skipped the phone's call log and never rang: no call-log entry is deleted, and the next
        // ordinary call's end is not taken for a blocked one.
        assertFalse(ring("+15551100002"));
        assertEquals(List.of("+15551100001 00 0 in"), journal());
        assertEquals(List.of(), shadowOf(context.getContentResolver()).getDeletedUris());

        List<String> adapterCalls = new ArrayList<>();
        // Stands in for the hidden telecom adapter: each method call is recorded by name and
        // returns null.
        Class<?> adapterInterface = Class.forName("com.android.internal.telecom.IInCallAdapter");
        Object telecom = Proxy.newProxyInstance(adapterInterface.getClassLoader(), new Class<?>[]{adapterInterface},
                (proxy, method, args) -> {
                    adapterCalls.add(method.getName());
                    return null;
                });
        Class<?> adapterClass = Class.forName("android.telecom.InCallAdapter");
        // Wraps the proxy in the platform's InCallAdapter, so Call.disconnect reaches the recorded
        // proxy.
        Object adapter = adapterClass.getConstructor(adapterInterface).newInstance(telecom);
        // The hidden Call constructor takes a Phone, a call id, the adapter, a package name and an
        // int. It is opened with setAccessible.
        Constructor<Call> callConstructor = Call.class.getDeclaredConstructor(Class.forName("android.telecom.Phone"),
                String.class, adapterClass, String.class, int.class);
        callConstructor.setAccessible(true);
        // The Phone argument stays null; the tests only use the adapter path of the call.
        Call listed = callConstructor.newInstance(null, "call-1", adapter, context.getPackageName(), 35);
        shadowOf(listed).setDetails(details("+15551100001"));
        Call other = callConstructor.newInstance(null, "call-2", adapter, context.getPackageName(), 35);
        shadowOf(other).setDetails(details("+15551100002"));

        CallService inCall = Robolectric.buildService(CallService.class).create().get();
        inCall.onCallAdded(listed);
        // The listed call must be disconnected exactly once.
        assertEquals(List.of("disconnectCall"), adapterCalls);
        inCall.onCallAdded(other);
        // The unlisted call adds no adapter call.
        assertEquals(1, adapterCalls.size());

        // A withheld number comes without a handle and is ended as an unknown number.
        settings().putBoolean("blockunknownnumber", true).apply();
        Call withheld = callConstructor.newInstance(null, "call-3", adapter, context.getPackageName(), 35);
        shadowOf(withheld).setDetails(details(null));
        inCall.onCallAdded(withheld);
        // The withheld call adds a second disconnect.
        assertEquals(List.of("disconnectCall", "disconnectCall"), adapterCalls);
    }

    @Test
    public void blockedCallShowsInTheJournalTabTheNotificationOpens() throws Exception {
        block("+15551200001");
        Utility.addToBlockeditor(context, "in");
        assertTrue(ring("+15551200001"));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tap intent of the blocked-call notification read under id 6.
        PendingIntent tap = shadowOf(manager).getNotification(6).contentIntent;
        // The last intent saved on the PendingIntent is the one that opens MainActivity.
        Intent opened = shadowOf(tap).getSavedIntents()[shadowOf(tap).getSavedIntents().length - 1];
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // The pager must open on page index 2.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        List<String> shown = new ArrayList<>();
        // The journal list fills asynchronously. The loop polls up to 100 × 50 ms, idling and
        // re-collecting visible texts from the Logs fragments that have a view, until the number
        // shows.
        for (int i = 0; i < 100 && !shown.contains("+15551200001"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            shown.clear();
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof Logs && fragment.getView() != null) {
                    texts(fragment.getView(), shown);
                }
            }
        }
        assertTrue(shown.toString(), shown.contains("+15551200001"));
    }
}
