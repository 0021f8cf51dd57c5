/*
 * Opens SettingsActivity from MainActivity as a user would, then drives SettingsFragment's
 * preferences, dialogs, permission requests and file pickers. Each result is checked in the
 * multiprocess store, the records, the alarm manager or the chosen file. A permission request is
 * completed by grantAndAnswer, which grants through the shadow app and passes the real grant
 * results to the activity's onRequestPermissionsResult. File pickers are answered with file: URIs
 * inside a temporary folder. The settings and fragment fields are only set by openSettings, so the
 * helpers that use them need it called first.
 */
package ru.zenvotia.callsblockerplus;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBHelper;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.fragmentssettings.SettingsFragment;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.utils.Constants;
import ru.zenvotia.callsblockerplus.utils.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, opened from the main screen's drawer or options menu: each change is checked
 * in the default store the blocking engine reads (MultiprocessPreferences), in the records, or in
 * the file the user picked.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The set granted for the call-blocking switch. READ_CONTACTS is left out because it is
     * requested separately, for blocking absent numbers.
     */
    private static final String[] PHONE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE};

    /**
     * JUnit creates a new folder for each test and deletes it afterwards. Backup, restore and
     * export files are placed in it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private MultiprocessPreferences.MultiprocessSharedPreferences engine;
    /**
     * Replaced on every openSettings call; pref, pick and grantAndAnswer act on the latest screen.
     */
    private SettingsActivity settings;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        engine = MultiprocessPreferences.getDefaultSharedPreferences(app);
        // The database helper is a process-wide singleton: give each test the database of its own app.
        DBManager.closeDB();
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
    }

    @After
    public void tearDown() {
        DBManager.closeDB();
    }

    /**
     * Runs only the tasks that are due now, with no time advance.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens settings as the user does: the drawer item, or else the options menu item. */
    private void openSettings(boolean fromDrawer) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        if (fromDrawer) {
            NavigationView nav = main.findViewById(R.id.nav_view);
            nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        } else {
            // clickMenuItem returns true only if the menu item was handled.
            assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        idle();
        // SettingsFragment is attached in the activity's settingsFragment container.
        fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
        assertNotNull(fragment);
    }

    /**
     * The generic return is cast to whatever type the caller assigns. A key bound to another
     * preference type throws ClassCastException at that assignment.
     */
    private <T extends Preference> T pref(String key) {
        T preference = fragment.findPreference(key);
        assertNotNull(key, preference);
        return preference;
    }

    /** Taps a list preference and picks the entry with this value in its dialog. */
    private void pick(ListPreference preference, String value) {
        preference.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The entry is chosen by value, not by its visible label. An unknown value gives index -1,
        // which fails in getView.
        int index = preference.findIndexOfValue(value);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle();
    }

    /**
     * Reuses the code and permission list of the last request. Each result comes from
     * checkSelfPermission after granting, so a requested permission missing from permissions is
     * reported as denied.
     */
    private void grantAndAnswer(String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        shadowOf(app).grantPermissions(permissions);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        }
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    @Test
    public void blockSwitchesAskForMissingPermissionsThenStoreWhatTheEngineReads() {
        openSettings(true);
        SwitchPreference incoming = pref("block_incoming_calls");
        // The phone permissions have not been granted yet.
        incoming.performClick();
        idle();
        // Without the phone permissions the switch stays off and the permissions are asked for.
        assertFalse(incoming.isChecked());
        assertFalse(engine.getBoolean("block_incoming_calls", true));
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // The block switches ask with request code 800.
        assertEquals(800, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ANSWER_PHONE_CALLS));
        grantAndAnswer(PHONE_PERMISSIONS);
        // The result reaches EasyPermissions, which hands the grant to the screen.
        assertTrue(logged("onPermissionsGranted"));

        // Opened a second time, through the options menu. The new fragment starts with the
        // permissions already granted, so the taps below store at once.
        openSettings(false);
        incoming = pref("block_incoming_calls");
        SwitchPreference outgoing = pref("block_outgoing_calls");
        CheckBoxPreference allOut = pref("blockall_out");
        incoming.performClick();
        outgoing.performClick();
        allOut.performClick();
        // A TwoStatePreference click toggles and stores synchronously, so no idle is needed.
        assertTrue(engine.getBoolean("block_incoming_calls", false));
        assertTrue(engine.getBoolean("block_outgoing_calls", false));
        assertTrue(engine.getBoolean("blockall_out", false));
        incoming.performClick();
        assertFalse(engine.getBoolean("block_incoming_calls", true));
    }

    @Test
    public void blockMethodRewritesTheRecordsWithoutAGroup() {
        // Ann has no group and Ben is in Work. Only Ann's record is expected to change.
        add("111", "Ann", "");
        add("222", "Ben", "Work");
        openSettings(false);
        ListPreference method = pref("methodblock_preference");
        pick(method, "not_available");
        // CALL_PHONE is missing: nothing is stored until it is granted.
        assertEquals(81, shadowOf(settings).getLastRequestedPermission().requestCode);
        assertEquals("reject", engine.getString("methodblock_preference", "reject"));
        grantAndAnswer(Manifest.permission.CALL_PHONE);
        assertEquals("not_available", engine.getString("methodblock_preference", "reject"));
        // After the grant the method is stored, and only the ungrouped record's res2 is rewritten.
        // Ben's record keeps "reject".
        assertEquals("not_available", record("111").getRes2());
        assertEquals("reject", record("222").getRes2());

        // CALL_PHONE is now held, so choosing reject stores it and rewrites the records with no
        // request.
        pick(method, "reject");
        assertEquals("reject", engine.getString("methodblock_preference", ""));
        assertEquals("reject", record("111").getRes2());
        assertEquals(app.getString(R.string.hang_up), method.getTitle().toString());
    }

    @Test
    public void passcodeIsSetAndCleared() {
        openSettings(true);
        TwoStatePreference protect = pref("sw_passprotect");
        EditTextPreference passcode = pref("passprotect_first");
        // The protection switch is turned on before the passcode dialog is opened.
        protect.performClick();
        passcode.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("4321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(engine.getBoolean("sw_passprotect", false));
        // Only the stored value's length is asserted. Whether it matches is checked through
        // checkPasscode with the right and the wrong code.
        assertEquals(4, engine.getString("passprotect", "").length());
        assertTrue(Utility.checkPasscode(app, "4321"));
        assertFalse(Utility.checkPasscode(app, "1234"));
        assertEquals(app.getString(R.string.title_passprotect), passcode.getTitle().toString());

        // Turning protection off clears the passcode to "" and switches the title to its "not set"
        // form.
        protect.performClick();
        assertEquals("", engine.getString("passprotect", null));
        assertFalse(engine.getBoolean("sw_passprotect", true));
        assertEquals(app.getString(R.string.title_passprotect_not), passcode.getTitle().toString());
    }

    @Test
    public void forceModeAppSwitchAndAbsentNumbers() {
        openSettings(true);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        CheckBoxPreference force = pref("force_mode");
        force.performClick();
        assertTrue(engine.getBoolean("force_mode", false));
        // Turning force mode on schedules the 60000 ms alarm.
        assertTrue(forceAlarmSet(alarms));

        // Switching the app off ends force mode too.
        CheckBoxPreference appOn = pref("unblockall_inverse");
        // Unchecking unblockall_inverse stores the inverse: unblockall becomes true and blockall
        // false.
        appOn.performClick();
        assertTrue(engine.getBoolean("unblockall", false));
        assertFalse(engine.getBoolean("blockall", true));
        assertFalse(force.isChecked());
        assertFalse(engine.getBoolean("force_mode", true));
        assertFalse(forceAlarmSet(alarms));
        // Checking it again stores unblockall false. Force mode stays off, since nothing turns it
        // back on.
        appOn.performClick();
        assertFalse(engine.getBoolean("unblockall", true));

        // Blocking numbers absent from the contacts needs READ_CONTACTS first.
        CheckBoxPreference absent = pref("blockabsentnumber");
        // READ_CONTACTS is not held, so the tap leaves the box unchecked and asks with request
        // code 83.
        absent.performClick();
        assertFalse(absent.isChecked());
        assertFalse(engine.getBoolean("blockabsentnumber", true));
        assertEquals(83, shadowOf(settings).getLastRequestedPermission().requestCode);
        grantAndAnswer(Manifest.permission.READ_CONTACTS);
        // The grant result is what checks the box and stores true.
        assertTrue(absent.isChecked());
        assertTrue(engine.getBoolean("blockabsentnumber", false));
        // Once granted, a tap turns it off, with no new request.
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        absent.performClick();
        assertFalse(absent.isChecked());
        assertFalse(engine.getBoolean("blockabsentnumber", true));
        // The same request object means no new permission request was made.
        assertSame(asked, shadowOf(settings).getLastRequestedPermission());
    }

    /**
     * The force-mode alarm is recognised only by its 60000 ms repeat interval.
     */
    private static boolean forceAlarmSet(AlarmManager alarms) {
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.getIntervalMs() == 60000L) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void themeBatteryWhitelistAndScheduleEntries() {
        // The common schedule 12:30-23:45 on a 12-hour clock.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        // Times are stored as HHmm strings, and apply() makes them visible before the fragment
        // reads them.
        engine.edit().putBoolean("commonsch", true).putString("commonschFrom", "1230").putString("commonschTill", "2345").apply();
        openSettings(true);
        String summary = pref("schedule").getSummary().toString();
        // With TIME_12_24 set to "12", the summary shows "1230" as 12:30 PM and "2345" as 11:45
        // PM.
        assertTrue(summary, summary.contains(" 12:30 PM ") && summary.contains(" 11:45 PM."));
        Preference battery = pref("exception_optimization_setting");
        assertTrue(battery.isEnabled());
        // While the app is not exempt, the preference opens the system request to ignore battery
        // optimizations for this package.
        battery.performClick();
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // onResume is called directly so the fragment reads the exemption again and disables the
        // preference once it is granted.
        fragment.onResume();
        assertFalse(battery.isEnabled());

        pref("whitelist").performClick();
        assertEquals(WhitelistActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        pref("schedule").performClick();
        assertEquals(ScheduleActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The theme goes to the engine store, but the theme_changed flag is written to the
        // separate private MainPref preferences.
        pick(pref("app_theme"), "light_theme");
        assertEquals("light_theme", engine.getString("app_theme", ""));
        assertEquals(R.style.AppTheme_Light, Utility.getTheme(app));
        assertTrue(app.getSharedPreferences("MainPref", Context.MODE_PRIVATE).getBoolean("theme_changed", false));
    }

    @Test
    public void journalIsExportedToThePickedFile() throws Exception {
        // The journal row is written through the content provider at CONTENT_URI_LOG, with every
        // res column other than res3 left empty.
        ContentValues row = new ContentValues();
        for (String column : new String[]{"res1", "res2", "res4", "res5"}) {
            row.put(column, "");
        }
        row.put("number", "+15550001");
        row.put("type", "00");
        row.put("text", "null");
        row.put("res3", "in");
        row.put("date_time", String.valueOf(System.currentTimeMillis()));
        app.getContentResolver().insert(Constants.CONTENT_URI_LOG, row);

        openSettings(true);
        pref("export_journal").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("CallBlocker_log.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        File out = temp.newFile("journal.txt");
        // Answering the create-document picker with a file: URI makes the export write the journal
        // into that file.
        shadowOf(settings).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        idle();
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The exported text must hold the row as "call", then "in", then the number, separated by
        // two spaces.
        assertTrue(text, text.contains("call  in  +15550001"));
    }

    @Test
    public void databaseIsBackedUpAndRestoredThroughThePickers() throws Exception {
        add("111", "Ann", "");
        openSettings(true);
        pref("backup_list").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        File backup = temp.newFile("backup.db");
        shadowOf(settings).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        idle();
        assertTrue(backup.length() > 0);

        // Deleting Ann and adding Ben makes a later restore visible in both directions.
        DBManager.getDataSource(app).delete(record("111"));
        add("222", "Ben", "");
        // A file that is no database is refused and changes nothing.
        File text = temp.newFile("notes.txt");
        Files.write(text.toPath(), "not a database".getBytes(StandardCharsets.UTF_8));
        // A text file is refused with the file_corrupted toast, and the records stay as they are.
        restore(text);
        assertEquals(app.getString(R.string.file_corrupted), ShadowToast.getTextOfLatestToast());
        assertNull(record("111"));
        assertNotNull(record("222"));

        // Restoring the real backup replaces the records: Ann comes back and Ben is gone.
        restore(backup);
        assertEquals(app.getString(R.string.successfully), ShadowToast.getTextOfLatestToast());
        assertNotNull(record("111"));
        assertNull(record("222"));
        shadowOf(app).grantPermissions(PHONE_PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main list is given 250 ms of looper time to load before its rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        assertTrue(shownNames(main.findViewById(R.id.cardList)).contains("Ann"));
    }

    @Test
    public void backupPickedInTheOlderRestoreDialogIsImported() throws Exception {
        add("111", "Ann", "");
        File backup = temp.newFile("old.db");
        // The backup is a direct copy of the live callrecorder.db file, taken while Ann is still
        // in it.
        Files.copy(app.getDatabasePath("callrecorder.db").toPath(), backup.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        DBManager.getDataSource(app).delete(record("111"));
        openSettings(true);
        // Before Android 10 restore lists the known backups and offers to choose another file.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            pref("restore_list").performClick();
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(settings).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        idle();
        assertEquals(app.getString(R.string.successfully), ShadowToast.getTextOfLatestToast());
        assertNotNull(record("111"));
    }

    @Test
    public void backupWithNoListDatabaseReportsFailure() {
        // External storage is mounted and the list database deleted, so the backup fails because
        // there is no database to copy.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        app.deleteDatabase("callrecorder.db");
        assertFalse(DBManager.backupDatabaseToFile(app, new File(temp.getRoot(), "backup.db")));
    }

    @Test
    public void restoreFromAMissingFileKeepsTheRecords() throws Exception {
        add("111", "Ann", "");
        // importDatabase returns false for a path that does not exist and leaves the current
        // records in place.
        assertFalse(DBManager.importDatabase(app, new File(temp.getRoot(), "missing.db").getPath()));
        assertNotNull(record("111"));
    }

    /**
     * True if any message logged under the tag CallsBlockerPlus contains text.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CallsBlockerPlus")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Here the preference goes straight to a GET_CONTENT picker, which is answered with file.
     */
    private void restore(File file) {
        pref("restore_list").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(settings).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /**
     * Collects only rows that have R.id.name, so group headers are skipped.
     */
    private static List<String> shownNames(androidx.recyclerview.widget.RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * Adds a record with this number, name and group. All other arguments are the same fixed
     * values for every record.
     */
    private void add(String number, String name, String group) {
        // The startsWith value the add dialogs give an exact number.
        Utility.addDBRecord(app, number, name, "00", "", ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf", "false", "0000", "0000", "b", "00", "", "", group,
                DBManager.getDataSource(app), "", "", "in", "test");
    }

    /**
     * Linear scan of all records by number. It returns null when none matches.
     */
    private DBRecord record(String number) {
        for (DBRecord r : DBManager.getDataSource(app).read()) {
            if (number.equals(r.getNumber())) {
                return r;
            }
        }
        return null;
    }
}
