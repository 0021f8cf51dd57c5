/*
 * Static helpers for purchase and theme lookups, time-string conversions, list-record upkeep,
 * dialogs, passcode hashing, service and alarm scheduling, file copies and start-up preference
 * fixes. Three stores are used: prefs() for the user settings, mainPrefs() for the private
 * "MainPref" file, and MultiprocessMyPref1 for the number entries the receivers match. Changes to
 * list rows go only to the database, so addToBlockeditor must run afterwards before the receivers'
 * entries follow them. The class holds no state of its own; every helper reads the stores when it
 * is called.
 */
package ru.zenvotia.callsblockerplus.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.zenvotia.callsblockerplus.CBService;
import ru.zenvotia.callsblockerplus.Interfaces;
import ru.zenvotia.callsblockerplus.MainActivity;
import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.ScheduleActivity_Personal;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBDataSource;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.locker.LockerActivity;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.receivers.AlarmReceiver;

/**
 * Static helpers shared by the screens, the dialogs, the receivers and the service.
 */
public class Utility {

    /**
     * Two-letter day codes, Monday first. They form the middle part of the
     * "pers_sch_day_XX_<number>" keys, and setSchPersGroupByDays walks all seven.
     */
    private static final String[] DAYS = {"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"};

    /**
     * Turns a null field into "" so equalsIgnoreCase, trim and string joining never throw and
     * never write the text "null" into a stored value.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * The settings store used for the theme, the block method, the schedule day flags and the
     * unknown-number switches.
     */
    private static MultiprocessPreferences.MultiprocessSharedPreferences prefs(Context context) {
        return MultiprocessPreferences.getDefaultSharedPreferences(context);
    }

    /**
     * The private "MainPref" file holds the purchase flag, the passcode hash and the first-start
     * and passcode-passed flags.
     */
    private static SharedPreferences mainPrefs(Context context) {
        return context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- purchase, theme, views

    /**
     * The purchase check: true only once the billing code has stored MainPref "paid".
     */
    public static boolean isPaid(Context context) {
        return mainPrefs(context).getBoolean("paid", false);
    }

    /**
     * Leaves the current screen for MainActivity, which starts the purchase on its next resume
     * because of the "init_payprocedure" flag.
     */
    public static void callMainActivityForInitPay(Activity activity) {
        // apply updates the in-memory value at once, so MainActivity sees the flag on resume even
        // if the write to disk has not finished.
        mainPrefs(activity).edit().putBoolean("init_payprocedure", true).apply();
        Intent intent = new Intent(activity, MainActivity.class);
        // An existing MainActivity in the task is brought forward and the screens above it are
        // closed instead of a second copy being stacked. finish() then removes the calling screen
        // as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * "app_theme" is "dark_theme" (the default) or "light_theme".
     */
    public static int getTheme(Context context) {
        // Any stored value other than "dark_theme" (compared without case) gives the light theme.
        return prefs(context).getString("app_theme", "dark_theme").equalsIgnoreCase("dark_theme")
                ? R.style.AppTheme_Dark : R.style.AppTheme_Light;
    }

    /**
     * The colour a theme attribute of the context's theme stands for.
     */
    public static int getAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another attribute or a resource is
        // followed to its end.
        context.getTheme().resolveAttribute(attr, value, true);
        // A literal colour such as #FF0000 sits in value.data. Otherwise the attribute names a
        // colour resource through resourceId, which getColor reads for the current theme.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }

    public static void recreateActivity(Activity activity) {
        activity.recreate();
    }

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Screen width in dp.
     */
    public static int getScreenWidth(Context context) {
        // The cast truncates. For example, 1080 px at density 2.625 is 411.4, which gives 411 dp.
        return (int) (context.getResources().getDisplayMetrics().widthPixels
                / context.getResources().getDisplayMetrics().density);
    }

    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            // With no focused view, the decor view's window token is still enough to close the
            // keyboard.
            if (view == null) view = activity.getWindow().getDecorView();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    public static void hideKeyboardFrom(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- time and dates

    /**
     * "HHMM" (24 hours) to "hh:mm AM" / "hh:mm PM", e.g. "1830" gives "06:30 PM".
     */
    public static String convert24HourToAmPm(String time) {
        try {
            // Removing ":" lets both "18:30" and "1830" parse. Text that cannot be parsed is
            // returned unchanged after logging.
            Date date = new SimpleDateFormat("HHmm", Locale.ENGLISH).parse(time.replace(":", ""));
            return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(date);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return time;
        }
    }

    /**
     * "hh:mm AM" / "hh:mm PM" (with or without the space) to "HH:mm", e.g. "06:30 PM" gives "18:30".
     */
    public static String convertAmPmTo24Hour(String time) {
        try {
            // Spaces are removed and letters made upper case, so "06:30 pm" becomes "06:30PM"
            // before parsing. Locale.ENGLISH keeps the AM/PM markers English on every device.
            Date date = new SimpleDateFormat("hh:mma", Locale.ENGLISH).parse(time.replace(" ", "").toUpperCase(Locale.ENGLISH));
            return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(date);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return time;
        }
    }

    /**
     * A journal time (milliseconds as text) in the device's date and time format.
     */
    public static String getFormattedDate(Context context, String millis) {
        try {
            // Text that is not a number is returned unchanged, without logging. Otherwise the
            // result is the device's date format, a space, then its time format.
            Date date = new Date(Long.parseLong(millis.trim()));
            return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
                    + android.text.format.DateFormat.getTimeFormat(context).format(date);
        } catch (Exception e) {
            return millis;
        }
    }

    // ---------------------------------------------------------------- list records

    /**
     * Adds one blacklistplus row. A number already in the same list for the same direction
     * (isAllowAddNumbers gives -1) is not added again; a group's placeholder row (empty number)
     * is always added.
     */
    public static void addDBRecord(Context context, String number, String name, String mode, String dateTime,
                                   String srt, String sch, String schFrom, String schTill, String typeList,
                                   String auto, String autoSmsCall, String autoSmsSms, String profName,
                                   DBDataSource dataSource, String res1, String res2, String res3, String fromWhere) {
        // The duplicate check is skipped for an empty number, which is how group placeholder rows
        // get in. Direction is passed as res3, so the same number can be listed once for incoming
        // and once for outgoing.
        if (!number.isEmpty() && dataSource.isAllowAddNumbers(number, typeList, res3) == -1) {
            Logger.d("addDBRecord " + fromWhere + ": already listed " + number);
            return;
        }
        DBRecord record = new DBRecord(number, name, mode, dateTime, srt, sch, schFrom, schTill, typeList,
                auto, autoSmsCall, autoSmsSms, profName, res1, res2, res3, "true");
        boolean added = dataSource.insert(record);
        Logger.d("addDBRecord " + fromWhere + ": " + number + " added=" + added);
    }

    /**
     * Rebuilds the MyPref1 entries the receivers match numbers against, from the database:
     * "number_" (incoming blacklist, direction "in"), "numberOut_" (outgoing blacklist, "out") and
     * "wnumber_" (whitelist, rebuilt on every call). Keys are the stored number lower-cased. A
     * blacklist value is "srt|||mode|||sch|||schFrom|||schTill|||method": srt is the number itself
     * for a starts-with entry, so only such an entry also matches as a prefix of a longer number.
     * Disabled rows (res1 "1") and rows without a number (group placeholders) are left out.
     */
    public static void addToBlockeditor(Context context, String direction) {
        // Any direction other than "in" or "out" leaves prefix null. Then only the whitelist
        // entries are cleared and rebuilt, and both blacklist sets stay as they are.
        String prefix = direction.equalsIgnoreCase("in") ? "number_"
                : direction.equalsIgnoreCase("out") ? "numberOut_" : null;
        // Read once and used for every blacklist row whose res2 is blank.
        String defaultMethod = prefs(context).getString("methodblock_preference", "reject");
        MultiprocessMyPref1.MultiprocessSharedMyPref1 store = MultiprocessMyPref1.getSharedPreferences(context);
        MultiprocessMyPref1.Editor editor = store.edit();
        // Old entries are removed first so that deleted or disabled rows do not linger. Removals
        // and puts share one editor, so they are applied together at the end.
        for (String key : store.getAll().keySet()) {
            if (key.startsWith("wnumber_") || (prefix != null && key.startsWith(prefix))) {
                editor.remove(key);
            }
        }
        for (DBRecord record : DBManager.getDataSource(context).read()) {
            String number = nz(record.getNumber()).trim();
            // A row is skipped unless vis is "true", res1 is not "1" and the number is not blank.
            if (number.isEmpty() || !nz(record.getVis()).equalsIgnoreCase("true")
                    || nz(record.getRes1()).equalsIgnoreCase("1")) {
                continue;
            }
            // The key is lower-cased but the stored value keeps the number's case.
            String key = number.toLowerCase(Locale.ENGLISH);
            String typeList = nz(record.getTypeList());
            // For example, a row with number "+7495", typeList "b", res3 "out", srt "+7495", mode
            // "all", sch "false", schFrom and schTill "0000" and blank res2, rebuilt for direction
            // "out", gives key "numberOut_+7495" and value
            // "+7495|||all|||false|||0000|||0000|||reject". A row with any res3 other than "out",
            // blank included, counts as incoming.
            if (typeList.equalsIgnoreCase("w")) {
                editor.putString("wnumber_" + key, number);
            } else if (prefix != null && typeList.equalsIgnoreCase("b")
                    && nz(record.getRes3()).equalsIgnoreCase("out") == direction.equalsIgnoreCase("out")) {
                // A blank res2 falls back to the general method; otherwise the row's own value is
                // stored as written.
                String method = nz(record.getRes2()).trim().isEmpty() ? defaultMethod : record.getRes2();
                editor.putString(prefix + key, nz(record.getSrt()) + "|||" + nz(record.getMode()) + "|||"
                        + nz(record.getSch()) + "|||" + nz(record.getSchFrom()) + "|||"
                        + nz(record.getSchTill()) + "|||" + method);
            }
        }
        editor.apply();
    }

    /**
     * A group's schedule: [0] switch ("true"/"false"), [1] from, [2] till (as stored with the
     * records) and [3] the number of its first row, whose "pers_sch_day_" flags the new members
     * take over through setSchPersGroupByDays.
     */
    public static ArrayList<String> getSch(String groupName, DBDataSource dataSource) {
        // A group with no rows gets a switched-off schedule from "0000" till "0000" and no source
        // number.
        ArrayList<String> result = new ArrayList<>();
        List<DBRecord> records = dataSource.readByGrpName(groupName);
        if (records.isEmpty()) {
            result.add("false");
            result.add("0000");
            result.add("0000");
            result.add("");
        } else {
            // The order readByGrpName returns decides which row counts as first, and only that
            // row's schedule is reported.
            DBRecord first = records.get(0);
            result.add(nz(first.getSch()));
            result.add(nz(first.getSchFrom()));
            result.add(nz(first.getSchTill()));
            result.add(nz(first.getNumber()));
        }
        return result;
    }

    /**
     * A group's block method, or the general "methodblock_preference" when the group has none.
     */
    public static String getMethodCallBlock(Context context, String groupName, DBDataSource dataSource) {
        // The first row in the group with a non-blank res2 decides. If all are blank, the general
        // method is used.
        for (DBRecord record : dataSource.readByGrpName(groupName)) {
            if (!nz(record.getRes2()).trim().isEmpty()) {
                return record.getRes2();
            }
        }
        return prefs(context).getString("methodblock_preference", "reject");
    }

    /**
     * Copies the seven day flags "pers_sch_day_XX_" of fromNumber to number.
     */
    public static void setSchPersGroupByDays(Context context, String number, String fromNumber) {
        MultiprocessPreferences.MultiprocessSharedPreferences preferences = prefs(context);
        MultiprocessPreferences.Editor editor = preferences.edit();
        // For example, fromNumber "123" and number "456" copy "pers_sch_day_Mo_123" to
        // "pers_sch_day_Mo_456", and so on for each day. A day flag the source never had counts as
        // true, so the new member gets that day on.
        for (String day : DAYS) {
            editor.putBoolean("pers_sch_day_" + day + "_" + number,
                    preferences.getBoolean("pers_sch_day_" + day + "_" + fromNumber, true));
        }
        editor.apply();
    }

    public static void updateMethodBlock(int position, Activity activity, Context context, long id, String method) {
        // The DBRecord built here carries the row id, the column name "methodblock_call" and the
        // new value for updateMethodCallBlock.
        DBManager.getDataSource(context).updateMethodCallBlock(new DBRecord(id, "methodblock_call", method));
    }

    public static void updateGrpMethod(int position, Activity activity, Context context, String groupName,
                                       DBDataSource dataSource, String method) {
        // Each row of the group is updated on its own; an empty group changes nothing.
        for (DBRecord record : dataSource.readByGrpName(groupName)) {
            dataSource.updateMethodCallBlock(new DBRecord(record.getId(), "methodblock_call", method));
        }
    }

    /**
     * Makes "not_available" the general block method and the method of every row outside a group
     * (after CALL_PHONE was granted for it).
     */
    public static void switchOnNotAvailableMethodBlock(Activity activity, Context context) {
        // The general setting is written first, then the rows. Rows whose group is blank or "0"
        // count as outside a group, and rows in a named group keep their method.
        prefs(context).edit().putString("methodblock_preference", "not_available").apply();
        for (DBRecord record : DBManager.getDataSource(context).read()) {
            String group = nz(record.getProfName()).trim();
            if (group.isEmpty() || group.equals("0")) {
                updateMethodBlock(0, activity, context, record.getId(), "not_available");
            }
        }
    }

    /**
     * Rows still blocked with "not_available" go back to "reject".
     */
    public static void notAvailableTurnOff(Context context) {
        for (DBRecord record : DBManager.getDataSource(context).read()) {
            // Rows with any other method stay as they are, and the general
            // "methodblock_preference" is not touched here.
            if (nz(record.getRes2()).equalsIgnoreCase("not_available")) {
                updateMethodBlock(0, null, context, record.getId(), "reject");
            }
        }
    }

    /**
     * The number as the phone's contacts store it (only digits, '+', '*' and '#' kept), or null
     * when the number belongs to no contact.
     */
    public static String checkPhoneNumber(Context context, String number) {
        // Uri.encode keeps characters such as '+' and '#' intact in the path. PhoneLookup matches
        // numbers written in other formats too.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.NUMBER}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // For example, "+7 (495) 123-45-67" gives "+74951234567". A null column becomes
                // "".
                return nz(cursor.getString(0)).replaceAll("[^\\d+*#]", "");
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        return null;
    }

    /**
     * The id of the contact with this number, when that contact has a photo; otherwise null.
     */
    public static String fetchContactIdFromPhoneNumberIfHasPhoto(String number, Context context) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null)) {
            // Only the first match is used. A contact without a photo URI gives null, just like no
            // contact at all.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(1) != null) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        return null;
    }

    /**
     * The phone's call log, newest first, one entry per number: "numberListA" and the parallel
     * "nameListA" (the cached contact name, or the number).
     */
    public static Map<String, ArrayList<String>> getCallLog(Context context) {
        return readNumbersAndNames(context, CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE, "numberListA", "nameListA");
    }

    /**
     * The app's journal, newest first, one entry per number: "numberListL" and the parallel
     * "nameListL" (the name the journal stored in res2).
     */
    public static Map<String, ArrayList<String>> getAppLog(Context context) {
        return readNumbersAndNames(context, Constants.CONTENT_URI_LOG, "number", "res2", "date_time",
                "numberListL", "nameListL");
    }

    private static Map<String, ArrayList<String>> readNumbersAndNames(Context context, Uri uri, String numberColumn,
                                                                      String nameColumn, String dateColumn,
                                                                      String numbersKey, String namesKey) {
        ArrayList<String> numbers = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{numberColumn, nameColumn},
                null, null, dateColumn + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String number = nz(cursor.getString(0));
                if (!number.isEmpty() && !numbers.contains(number)) {
                    String name = cursor.getString(1);
                    numbers.add(number);
                    // A blank name is replaced by the number, so both lists always have the same
                    // length and index i names numbers[i].
                    names.add(name == null || name.trim().isEmpty() ? number : name);
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        Map<String, ArrayList<String>> map = new HashMap<>();
        map.put(numbersKey, numbers);
        map.put(namesKey, names);
        return map;
    }

    /**
     * Answers a blocked message with the auto-answer text stored with the sender's blacklist row
     * (autoSMS, or autoCall when fromCall), when there is one.
     */
    public static void sendSmsAutoAnswerIncomingSms(Context context, String sender, boolean fromCall) {
        try {
            // Only the first blacklist row whose number equals the sender (ignoring case) decides.
            // The loop ends there even when its text is blank, so later rows for the same number
            // are never read.
            for (DBRecord record : DBManager.getDataSource(context).read()) {
                if (sender.equalsIgnoreCase(nz(record.getNumber())) && nz(record.getTypeList()).equalsIgnoreCase("b")) {
                    String text = nz(fromCall ? record.getAutoSmsCall() : record.getAutoSmsSms()).trim();
                    if (!text.isEmpty()) {
                        SmsManager smsManager = SmsManager.getDefault();
                        // divideMessage splits a long text into SMS-sized parts. No sent or
                        // delivery intents are passed, so the outcome is not reported back.
                        smsManager.sendMultipartTextMessage(sender, null, smsManager.divideMessage(text), null, null);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- screens and dialogs

    public static void openPersonalSchedule(Activity activity, long id, String number, String name, String sch,
                                            String schFrom, String schTill, String groupName, String fromWhere) {
        Intent intent = new Intent(activity, ScheduleActivity_Personal.class);
        // NO_ANIMATION on the intent and overridePendingTransition(0, 0) together switch the
        // transition off in both directions.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("id", id);
        intent.putExtra("number", number);
        intent.putExtra("name", name);
        intent.putExtra("schsw", sch);
        intent.putExtra("schfrom", schFrom);
        intent.putExtra("schtill", schTill);
        intent.putExtra("name_grp", groupName);
        intent.putExtra("fromwhere", fromWhere);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Renames every row of the group. From a list (fromList) the host lists are refreshed; from
     * the group screen its title and contents follow the new name.
     */
    public static void renameGrp(final Activity activity, final Context context, final String groupName,
                                 final boolean fromList, final ActionBar actionBar, final String phoneNumber) {
        final EditText input = new EditText(activity);
        input.setSingleLine();
        // The field starts with the current name so the user can edit it rather than retype it.
        input.setText(groupName);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.enter_the_name_of_group)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String newName = input.getText().toString().trim();
                    // The keyboard is hidden before anything else, because the dialog closes as
                    // soon as this handler returns.
                    hideKeyboardFrom(context, input);
                    // A blank name shows a hint and closes the dialog with nothing renamed.
                    if (newName.isEmpty()) {
                        Toast.makeText(context, R.string.enter_the_name_of_group, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    DBDataSource dataSource = DBManager.getDataSource(context);
                    // The rows are fetched by the old name before any update, and each row is
                    // renamed on its own.
                    for (DBRecord record : dataSource.readByGrpName(groupName)) {
                        dataSource.updateGrpName(new DBRecord(record.getId(), "grp_name", newName));
                    }
                    if (fromList) {
                        // The host is refreshed only when it implements the matching listener;
                        // otherwise the rename is stored but nothing on screen updates.
                        if (activity instanceof Interfaces.AddDialogListener) {
                            ((Interfaces.AddDialogListener) activity).callbackAll();
                        }
                    } else {
                        if (actionBar != null) actionBar.setTitle(context.getString(R.string.group) + ": " + newName);
                        if (activity instanceof Interfaces.GroupAddDialogListener) {
                            ((Interfaces.GroupAddDialogListener) activity).callbackAddedToGroup(newName, phoneNumber);
                        }
                    }
                })
                .show();
    }

    private static String versionText(Context context) {
        String version = "";
        try {
            // A missing package or a null versionName leaves only the app name, because nz turns
            // null into "".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e.getMessage());
        }
        return context.getString(R.string.app_name) + " " + nz(version);
    }

    public static void aboutDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(versionText(activity))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows the version and offers to write a message with it in the user's mail app.
     */
    public static void supportDialog(final Activity activity) {
        final String version = versionText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(version)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // ACTION_SENDTO with a bare "mailto:" is answered only by mail apps. No
                    // recipient is set; the subject carries the version.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, version);
                    try {
                        // If starting the chooser fails, the failure is logged and the dialog just
                        // closes.
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                })
                .show();
    }

    public static void shareDialog(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The text is the app name, a line break, then a store link built from this package's
        // name.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name)
                + "\nmarket://details?id=" + context.getPackageName());
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.app_name));
        // NEW_TASK is needed because the context passed in may not be an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Switches for calls and messages from hidden numbers ("blockunknownnumber",
     * "blockunknownnumber_sms") and from numbers missing from the contacts ("blockabsentnumber",
     * "blockabsentnumber_sms"). The main screen's lists are refreshed afterwards.
     */
    public static void dialogUnknownNumbers(Activity activity, final Context context) {
        final MultiprocessPreferences.MultiprocessSharedPreferences preferences = prefs(context);
        // keys, items and checked are parallel arrays matched by index, and checked starts from
        // the stored values.
        final String[] keys = {"blockunknownnumber", "blockunknownnumber_sms", "blockabsentnumber", "blockabsentnumber_sms"};
        String[] items = {context.getString(R.string.pref_blockunknownnumber), context.getString(R.string.pref_blockunknownnumber_sms),
                context.getString(R.string.pref_blockabsentnumber), context.getString(R.string.pref_blockabsentnumber_sms)};
        final boolean[] checked = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            checked[i] = preferences.getBoolean(keys[i], false);
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.unknown)
                .setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    MultiprocessPreferences.Editor editor = preferences.edit();
                    for (int i = 0; i < keys.length; i++) {
                        editor.putBoolean(keys[i], checked[i]);
                    }
                    editor.apply();
                    // setPackage limits the broadcast to this app's own receivers.
                    context.sendBroadcast(new Intent("ACTION_REFRESH_LIST_IN_BLACLIST").setPackage(context.getPackageName()));
                })
                .show();
    }

    /**
     * Tells that every outgoing call is blocked and offers to turn that off ("blockall_out").
     */
    public static void dialogAllOutCalls(final Activity activity, final MultiprocessPreferences.MultiprocessSharedPreferences preferences) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.all_outgoing_are_blocked)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.disable_blocking, (dialog, which) -> {
                    // The switch is stored off before the broadcast, so receivers that read the
                    // setting see the new value.
                    preferences.edit().putBoolean("blockall_out", false).apply();
                    activity.sendBroadcast(new Intent("ru.ACTION_REFRESH_LIST_IN_BLACLISTOUT_AND_DISABLE").setPackage(activity.getPackageName()));
                })
                .show();
    }

    /**
     * The feature needs the full version: OK leads to the purchase.
     */
    public static void paidVersionDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.full_premium)
                .setMessage(R.string.pref_paid_version_summary)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callMainActivityForInitPay(activity))
                .show();
    }

    /**
     * Shown when ending a call was refused for lack of MODIFY_PHONE_STATE: the app has to be the
     * default phone app to block.
     */
    public static void showSorryBlockDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.attention)
                .setMessage(R.string.intro_request_default_app)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * A forgotten passcode cannot be read back (only its hash is kept). The way out offered is to
     * erase the app's data, which removes the passcode together with everything it protects.
     */
    public static void passRecoveryDialog(final Activity activity, MultiprocessPreferences.MultiprocessSharedPreferences preferences) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.attention)
                .setMessage(R.string.pass_recovery_reset)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                    // clearApplicationUserData removes all the app's data at once, the passcode
                    // hash in MainPref included, and ends the app's process.
                    am.clearApplicationUserData();
                })
                .show();
    }

    // ---------------------------------------------------------------- passcode

    /**
     * Opens the locker in place of this screen while the passcode is on and not yet entered.
     */
    public static void initPassProtect(Activity activity, MultiprocessPreferences.MultiprocessSharedPreferences userPrefs,
                                       SharedPreferences mainPrefs) {
        // The locker opens only when the passcode switch is on in the settings and MainPref has no
        // "passed" mark yet. finish() removes the screen, so Back cannot lead to it without the
        // passcode.
        if (userPrefs.getBoolean("sw_passprotect", false) && !mainPrefs.getBoolean("sw_passprotect_passed", false)) {
            Intent intent = new Intent(activity, LockerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    private static String sha256(String text) {
        try {
            // SHA-256 is one of the algorithms every Java platform must provide; any exception is
            // still wrapped as an unchecked one instead of being returned as text.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // "%02x" writes two lower-case hex digits per byte, so byte 0x0a gives "0a" and the
            // result is always 64 characters long.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps a salted hash of the passcode as MainPref "passcode" ("salt:hash"); null removes it.
     */
    public static void setPasscode(Context context, String passcode) {
        if (passcode == null) {
            mainPrefs(context).edit().remove("passcode").apply();
            return;
        }
        // 16 random bytes give a 32-character hex salt. A new salt is made every time, so the same
        // passcode is stored differently each time it is set.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder salt = new StringBuilder();
        for (byte b : bytes) salt.append(String.format("%02x", b));
        // The hash covers the salt followed by the passcode. The stored text is the 32-character
        // salt, ':' and the 64-character hash, 97 characters in all.
        mainPrefs(context).edit().putString("passcode", salt + ":" + sha256(salt + passcode)).apply();
    }

    public static boolean checkPasscode(Context context, String passcode) {
        // Salt and hash are hex and contain no ':', so a stored value splits into exactly two
        // parts. With nothing stored, "" splits into one part and the check fails.
        String[] stored = mainPrefs(context).getString("passcode", "").split(":");
        return stored.length == 2 && stored[1].equals(sha256(stored[0] + passcode));
    }

    /**
     * Random digits as long as the passcode: what the settings keep under "passprotect" to show
     * that a passcode is set, without the passcode itself.
     */
    public static String randomPass(String passcode) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        // One random digit per passcode character, so a passcode of "1234" gives something like
        // "8051".
        for (int i = 0; i < passcode.length(); i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    // ---------------------------------------------------------------- service and alarms

    public static void startService(Context context) {
        Intent intent = new Intent(context, CBService.class);
        try {
            // A plain start is tried first. Only IllegalStateException leads to the foreground
            // start; any other exception reaches the caller.
            context.startService(intent);
        } catch (IllegalStateException e) {
            // Not allowed from the background: start it as a foreground service.
            try {
                ContextCompat.startForegroundService(context, intent);
            } catch (Exception e1) {
                Logger.e(e1.getMessage());
            }
        }
    }

    public static void restartService(Context context) {
        // Stop and then start, so the new start goes through the same fallback as startService.
        context.stopService(new Intent(context, CBService.class));
        startService(context);
    }

    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The service is matched by fully qualified class name. Since Android 8,
        // getRunningServices lists only the caller's own services, which is enough to look for one
        // of this app's.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extras are not part of a PendingIntent's identity, so the request code is what keeps the two
     * alarms apart: 101 for the watchdog, 102 for force mode. Cancel must build the same intent
     * with the same code to match. FLAG_UPDATE_CURRENT refreshes the extra on an existing match.
     */
    private static PendingIntent alarmIntent(Context context, String fromWhat, int requestCode) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("fromwhatalarm", fromWhat);
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Every 15 minutes AlarmReceiver restarts the service if it is not running.
     */
    public static void startAlarmService(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first alarm comes 15 minutes after now. Inexact means the system may batch it with
        // others, and ELAPSED_REALTIME_WAKEUP wakes the device for it.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent(context, "startAlarmService", 101));
    }

    public static void cancelAlarmService(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Finds the alarm by building the same PendingIntent that startAlarmService used.
        am.cancel(alarmIntent(context, "startAlarmService", 101));
    }

    /**
     * Force mode: AlarmReceiver starts the service every minute.
     */
    public static void startForceMode(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // First alarm after one minute, then one every 60000 ms. Since Android 4.4 the system may
        // still shift repeating alarms.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000L,
                60000L, alarmIntent(context, "startForceMode", 102));
    }

    public static void cancelForceMode(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent(context, "startForceMode", 102));
    }

    /**
     * With force mode on (and the app on), re-arms its alarm and has AlarmReceiver start the
     * service now.
     */
    public static void startForce(Context context) {
        MultiprocessPreferences.MultiprocessSharedPreferences preferences = prefs(context);
        // Acts only when force mode is on and the app's general "unblockall" switch is off.
        if (preferences.getBoolean("force_mode", false) && !preferences.getBoolean("unblockall", false)) {
            startForceMode(context);
            // setClass makes the broadcast explicit, so it reaches AlarmReceiver whatever the
            // action string.
            context.sendBroadcast(new Intent("ru.zenvotia.callrecorder.startService").setClass(context, AlarmReceiver.class));
        }
    }

    // ---------------------------------------------------------------- files

    public static boolean isSDCardWriteable() {
        // Only the plain mounted state counts; read-only media gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed even if copying fails. The loop ends when read returns -1 at the
        // end of the input.
        try (InputStream i = in; OutputStream o = out) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = i.read(buffer)) > 0) {
                o.write(buffer, 0, length);
            }
        }
    }

    /**
     * True when the file is an SQLite database holding the blacklistplus table.
     */
    public static boolean checkDbIsValid(String path) {
        // The file is opened read-only with an error handler that only logs. The query asks
        // sqlite_master for a table named DBDataSource.TABLE_NAME, and a missing file, a damaged
        // file or a missing table all give false.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY,
                // A damaged file is reported, not deleted as the default handler would.
                db1 -> Logger.e("not a database: " + path));
             Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?",
                     new String[]{"table", DBDataSource.TABLE_NAME})) {
            return cursor.moveToFirst();
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return false;
        }
    }

    public static void copyToUriFromFile(Context context, File file, Uri uri) {
        try {
            // Any failure, a null output stream included, is logged and the caller is not told.
            copy(new FileInputStream(file), context.getContentResolver().openOutputStream(uri));
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Copies the picked document to a file in the cache and returns that file's path.
     */
    public static String copyFromUriToTemp(Context context, Uri uri) {
        // The file name is fixed, so each call overwrites the last copy. The path is returned even
        // when the copy failed, and checkDbIsValid can tell whether the file holds the table.
        File temp = new File(context.getCacheDir(), "restore_temp.db");
        try {
            copy(context.getContentResolver().openInputStream(uri), new FileOutputStream(temp));
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        return temp.getAbsolutePath();
    }

    public static void appendLog(String text, File file) {
        // The second argument opens the file in append mode, so each text follows the earlier
        // ones.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text);
        } catch (IOException e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Copies the exported journal to the "CallsBlocker" folder of the external storage (as the
     * backups) and tells where it went.
     */
    public static void saveLogFile(Activity activity, String path, String name) {
        // Without mounted storage nothing is copied and the user sees no message.
        if (!isSDCardWriteable()) return;
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "CallsBlocker");
            // If the folder cannot be made, opening the target fails, and that failure is logged.
            dir.mkdirs();
            File target = new File(dir, name);
            copy(new FileInputStream(path), new FileOutputStream(target));
            Toast.makeText(activity, activity.getString(R.string.successfully) + "\n" + target.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- preferences on start

    /**
     * First start: writes the defaults declared in the settings screen to the default store.
     */
    public static void firstStartPreparePreferences(Activity activity, Context context, SharedPreferences mainPrefs,
                                                    MultiprocessPreferences.MultiprocessSharedPreferences userPrefs) {
        try {
            // With readAgain false, PreferenceManager sets defaults only once, and values the user
            // already changed are never overwritten.
            PreferenceManager.setDefaultValues(context, R.xml.settings, false);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        // The first-start flag is cleared even if writing the defaults failed, so they are not
        // tried again.
        mainPrefs.edit().putBoolean("firststart", false).apply();
    }

    /**
     * The passcode switch cannot stay on without a stored passcode.
     */
    public static void everytimeStartPreparePreferences(Context context, SharedPreferences mainPrefs,
                                                        MultiprocessPreferences.MultiprocessSharedPreferences userPrefs) {
        // The switch goes off when either the settings keep no "passprotect" text or MainPref has
        // no stored hash.
        if (userPrefs.getString("passprotect", "").trim().isEmpty() || !mainPrefs.contains("passcode")) {
            userPrefs.edit().putBoolean("sw_passprotect", false).apply();
        }
    }

    /**
     * Versions up to 92 offered the block method "silent", which the settings now store as
     * "reject".
     */
    public static void updateFromVer92(Context context, MultiprocessPreferences.MultiprocessSharedPreferences userPrefs) {
        // Only "silent" (compared without case) is rewritten; every other stored method stays as
        // it is.
        if (userPrefs.getString("methodblock_preference", "reject").equalsIgnoreCase("silent")) {
            userPrefs.edit().putString("methodblock_preference", "reject").apply();
        }
    }
}
