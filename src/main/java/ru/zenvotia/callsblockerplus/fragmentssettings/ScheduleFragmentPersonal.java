/*
 * Edits a per-day weekly schedule on a preference screen, either for one phone number or for every
 * record of a group, and saves it when the screen is paused. onCreate reads the intent extras and
 * calls loadSchedule. loadSchedule turns the underscore-joined from/till strings into seven pairs
 * of HHMM integers, reads the day flags from multiprocess preferences keyed by the number, fills
 * the switch and day items, and registers a receiver that updates the fields from time-dialog
 * broadcasts. onPause joins the fields back into strings, writes the day flags and the database
 * record(s), then broadcasts a refresh. onDestroy unregisters the receiver.
 */
package ru.zenvotia.callsblockerplus.fragmentssettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import java.util.List;
import java.util.Locale;

import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBDataSource;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.ui.PreferenceSchItemPersonal;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class ScheduleFragmentPersonal extends PreferenceFragmentCompat {
    // Данные для настройки расписания
    String contactName = "";
    String groupName = "";
    String number;
    long recordId;
    Context context;
    String schEnabled;      // Это значение сохраняется в БД
    String schSwitchExtra;  // Это значение получается из Extra
    boolean mondayEnabled;
    boolean tuesdayEnabled;
    boolean wednesdayEnabled;
    boolean thursdayEnabled;
    boolean fridayEnabled;
    boolean saturdayEnabled;
    boolean sundayEnabled;
    /**
     * Times are stored as HHMM integers, so 2359 means 23:59 and 730 means 07:30; the 0 to 2359
     * defaults cover the whole day until extras or the receiver replace them.
     */
    int mondayFrom = 0;
    int mondayTill = 2359;
    int tuesdayFrom = 0;
    int tuesdayTill = 2359;
    int wednesdayFrom = 0;
    int wednesdayTill = 2359;
    int thursdayFrom = 0;
    int thursdayTill = 2359;
    int fridayFrom = 0;
    int fridayTill = 2359;
    int saturdayFrom = 0;
    int saturdayTill = 2359;
    int sundayFrom = 0;
    int sundayTill = 2359;
    String schFrom;
    String schTill;
    /**
     * Preferences shared across processes; onPause writes the per-day flags here and loadSchedule
     * reads them back.
     */
    MultiprocessPreferences.MultiprocessSharedPreferences prefs;
    /**
     * Kept so onDestroy can unregister the receiver that loadSchedule registers.
     */
    BroadcastReceiver receiver;
    /**
     * Defaults to empty so equalsIgnoreCase in onCreate has a string when the "fromwhere" extra is
     * absent.
     */
    String fromWhere = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Created only once per instance, before loadSchedule reads the day flags from it.
        if (prefs == null) prefs = MultiprocessPreferences.getDefaultSharedPreferences(context);
        Bundle extras = requireActivity().getIntent().getExtras();
        if (extras != null) {
            number = extras.getString("number");
            contactName = extras.getString("name");
            schSwitchExtra = extras.getString("schsw");
            schFrom = extras.getString("schfrom");
            schTill = extras.getString("schtill");
            // Trimmed so the "_" checks and parseInt in loadSchedule see clean digit strings.
            if (schFrom != null) schFrom = schFrom.trim();
            if (schTill != null) schTill = schTill.trim();
            // Bundle.getLong yields 0 when the "id" extra is missing.
            recordId = extras.getLong("id");
            if (extras.getString("fromwhere") != null)
                fromWhere = extras.getString("fromwhere");
            groupName = extras.getString("name_grp");
        }

        // A group screen is titled with the group name; every other caller gets the contact name.
        if (fromWhere.equalsIgnoreCase("GroupActivity")) {
            requireActivity().setTitle(getResources().getString(R.string.schedule) + " " + groupName);
        } else {
            requireActivity().setTitle(getResources().getString(R.string.schedule) + " " + contactName);
        }

        // The switch state starts from the extra; onSwitchChanged and onPause may overwrite it
        // later.
        schEnabled = schSwitchExtra;

        Logger.d("FFG_ schsw=" + schSwitchExtra);

        // Runs after super.onCreate, which in PreferenceFragmentCompat calls onCreatePreferences,
        // so the preferences that findPreference looks up already exist.
        loadSchedule();
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        setPreferencesFromResource(R.xml.settings_schedule_personal, rootKey);
    }

    @Override
    public void onDestroy() {
        // Отключить ресивер
        if (receiver != null) {
            // Unregistering sits in a try because it throws if the receiver is not registered;
            // clearing the field keeps a second onDestroy from trying again.
            try {
                context.unregisterReceiver(receiver);
                receiver = null;
            } catch (Exception e) {
                Logger.e("err:" + e.getLocalizedMessage());
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Устанавливаем данные для расписания
        // On/Off
        Logger.d("FFG_ schswDB=" + schEnabled);

        Logger.d("FFG_ timeFromMo=" + mondayFrom);
        Logger.d("FFG_ timeToMo=" + mondayTill);

        // Устанавливаем расписание

        String schfromDB = mondayFrom + "_" + tuesdayFrom + "_" + wednesdayFrom + "_" + thursdayFrom + "_" + fridayFrom + "_" + saturdayFrom + "_" + sundayFrom;
        // Both strings list Monday through Sunday joined by "_", e.g. Monday 900 and other days 0
        // give "900_0_0_0_0_0_0"; leading zeros are lost because the values are ints, and
        // loadSchedule parses them back with parseInt.
        String schtillDB = mondayTill + "_" + tuesdayTill + "_" + wednesdayTill + "_" + thursdayTill + "_" + fridayTill + "_" + saturdayTill + "_" + sundayTill;

        Logger.d("FFG_ schfromDB=" + schfromDB);
        Logger.d("FFG_ schtillDB=" + schtillDB);

        // Each save starts from what the switch shows, since an earlier save may have turned
        // schEnabled off below while the switch stayed on.
        SwitchPreference swPref = findPreference("pers_sch_sw");
        if (swPref != null) schEnabled = String.valueOf(swPref.isChecked());

        // A schedule with no day checked is saved as off, whatever the switch shows.
        if (!mondayEnabled
                && !tuesdayEnabled
                && !wednesdayEnabled
                && !thursdayEnabled
                && !fridayEnabled
                && !saturdayEnabled
                && !sundayEnabled
        ) schEnabled = "false";

        // Set settings

        if (!groupName.equalsIgnoreCase("")) {
            List<DBRecord> values;
            // Every record of the group gets the same schedule and day flags, each keyed by that
            // record's own number.
            values = DBManager.getDataSource(context).readByGrpName(groupName);
            String contactFromDB;
            long id;
            for (int i = 0; i < values.size(); i++) {
                contactFromDB = values.get(i).getNumber();
                id = values.get(i).getId();

                // Если время начала расписания = времени окончания и расписание активировано, то Toast
                if (schfromDB.equalsIgnoreCase(schtillDB) && schEnabled.equalsIgnoreCase("true")) {
                    // Отключение расписания и напоминание о модификации времени
                    Toast.makeText(context, R.string.schedule_is_not_set_time_the_same, Toast.LENGTH_LONG).show();
                    // Once this sets "false", the check above no longer matches for later records,
                    // so the toast appears at most once per pause and every record in the group is
                    // saved as off.
                    schEnabled = "false";
                }

                // The flags are keyed by number because loadSchedule reads them back with the
                // "number" extra; the day items themselves use the bare prefix keys.
                prefs.edit().putBoolean("pers_sch_day_Mo_" + contactFromDB, mondayEnabled).apply();
                prefs.edit().putBoolean("pers_sch_day_Tu_" + contactFromDB, tuesdayEnabled).apply();
                prefs.edit().putBoolean("pers_sch_day_We_" + contactFromDB, wednesdayEnabled).apply();
                prefs.edit().putBoolean("pers_sch_day_Th_" + contactFromDB, thursdayEnabled).apply();
                prefs.edit().putBoolean("pers_sch_day_Fr_" + contactFromDB, fridayEnabled).apply();
                prefs.edit().putBoolean("pers_sch_day_Sa_" + contactFromDB, saturdayEnabled).apply();
                prefs.edit().putBoolean("pers_sch_day_Su_" + contactFromDB, sundayEnabled).apply();

                // Each group record is updated by its own id, not by recordId.
                DBRecord recordsch = new DBRecord(id, schEnabled, schfromDB, schtillDB);
                DBManager.getDataSource(context).updateSch(recordsch);
            }
        } else {

            // Single-contact path: the flags are keyed by the number passed in the extras.
            prefs.edit().putBoolean("pers_sch_day_Mo_" + number, mondayEnabled).apply();
            prefs.edit().putBoolean("pers_sch_day_Tu_" + number, tuesdayEnabled).apply();
            prefs.edit().putBoolean("pers_sch_day_We_" + number, wednesdayEnabled).apply();
            prefs.edit().putBoolean("pers_sch_day_Th_" + number, thursdayEnabled).apply();
            prefs.edit().putBoolean("pers_sch_day_Fr_" + number, fridayEnabled).apply();
            prefs.edit().putBoolean("pers_sch_day_Sa_" + number, saturdayEnabled).apply();
            prefs.edit().putBoolean("pers_sch_day_Su_" + number, sundayEnabled).apply();

            Logger.d("FFG_ schswDB=" + schEnabled);
            Logger.d("FFG_ schfromDB=" + schfromDB);
            Logger.d("FFG_ schtillDB=" + schtillDB);

            // Если время начала расписания = времени окончания, то расписание отключаем
            if (schfromDB.equalsIgnoreCase(schtillDB)) schEnabled = "false";

            // Writes to the one record whose id came from the "id" extra.
            updateSchedule(context, recordId, schEnabled, schfromDB, schtillDB);
        }

        // Sent after both paths so that receivers of this action can reload what was just saved.
        context.sendBroadcast(new Intent("ru.zenvotia.refreshGroupActivity"));

        // Passing 0 for both animations removes the transition animation for the activity's next
        // transition.
        requireActivity().overridePendingTransition(0, 0);
    }


    private void loadSchedule() {
        // The switch reflects the value from the "schsw" extra; Boolean.parseBoolean treats null
        // or anything other than "true" as off.
        SwitchPreference swPref = findPreference("pers_sch_sw");
        if (swPref != null) {
            swPref.setChecked(Boolean.parseBoolean(schEnabled)); // Set status if schedule is active or not
            // The listener keeps schEnabled in step with the switch while the screen is open.
            swPref.setOnPreferenceChangeListener((preference, o) -> onSwitchChanged(preference, o));
        }

        Logger.d("FFG_ id=" + recordId);
        Logger.d("FFG_ schfrom=" + schFrom);
        Logger.d("FFG_ schtill=" + schTill);

        // A single value applies to all seven days, e.g. "900" becomes
        // "900_900_900_900_900_900_900".
        if (schFrom != null && !schFrom.contains("_")) {
            schFrom = schFrom + "_" + schFrom + "_" + schFrom + "_" + schFrom + "_" + schFrom + "_" + schFrom + "_" + schFrom;
        }
        if (schFrom != null && schTill != null && !schTill.contains("_")) {
            // Если начало везде 0000 и окончание 0000, то окончание 2359
            if (schFrom.equalsIgnoreCase("0000_0000_0000_0000_0000_0000_0000") && schTill.equalsIgnoreCase("0000"))
                schTill = "2359";

            // Mirrors the schFrom expansion, e.g. "1800" becomes seven copies of "1800".
            schTill = schTill + "_" + schTill + "_" + schTill + "_" + schTill + "_" + schTill + "_" + schTill + "_" + schTill;
        }
        if (schFrom != null) {
            // Index 0 is Monday and 6 is Sunday; parseInt turns "0900" into 900, the same form
            // onPause writes.
            String[] items = schFrom.split("_");
            mondayFrom = Integer.parseInt(items[0]);
            tuesdayFrom = Integer.parseInt(items[1]);
            wednesdayFrom = Integer.parseInt(items[2]);
            thursdayFrom = Integer.parseInt(items[3]);
            fridayFrom = Integer.parseInt(items[4]);
            saturdayFrom = Integer.parseInt(items[5]);
            sundayFrom = Integer.parseInt(items[6]);
        }
        if (schTill != null) {
            String[] items = schTill.split("_");
            mondayTill = Integer.parseInt(items[0]);
            tuesdayTill = Integer.parseInt(items[1]);
            wednesdayTill = Integer.parseInt(items[2]);
            thursdayTill = Integer.parseInt(items[3]);
            fridayTill = Integer.parseInt(items[4]);
            saturdayTill = Integer.parseInt(items[5]);
            sundayTill = Integer.parseInt(items[6]);
        }
        // A day with no stored flag counts as unchecked.
        mondayEnabled = prefs.getBoolean("pers_sch_day_Mo_" + number, false);
        tuesdayEnabled = prefs.getBoolean("pers_sch_day_Tu_" + number, false);
        wednesdayEnabled = prefs.getBoolean("pers_sch_day_We_" + number, false);
        thursdayEnabled = prefs.getBoolean("pers_sch_day_Th_" + number, false);
        fridayEnabled = prefs.getBoolean("pers_sch_day_Fr_" + number, false);
        saturdayEnabled = prefs.getBoolean("pers_sch_day_Sa_" + number, false);
        sundayEnabled = prefs.getBoolean("pers_sch_day_Su_" + number, false);
        PreferenceSchItemPersonal schItemPref;
        // Each day item is filled from the fields parsed above; the shown times pass through
        // setDayTimes.
        schItemPref = findPreference("pers_sch_day_Mo_");
        if (schItemPref != null) {
            schItemPref.setTitleDay(getString(R.string.monday));
            schItemPref.setChecked(mondayEnabled);
            setDayTimes(schItemPref, mondayFrom, mondayTill);
        }
        schItemPref = findPreference("pers_sch_day_Tu_");
        if (schItemPref != null) {
            schItemPref.setTitleDay(getString(R.string.tuesday));
            schItemPref.setChecked(tuesdayEnabled);
            setDayTimes(schItemPref, tuesdayFrom, tuesdayTill);
        }
        schItemPref = findPreference("pers_sch_day_We_");
        if (schItemPref != null) {
            schItemPref.setTitleDay(getString(R.string.wednesday));
            schItemPref.setChecked(wednesdayEnabled);
            setDayTimes(schItemPref, wednesdayFrom, wednesdayTill);
        }
        schItemPref = findPreference("pers_sch_day_Th_");
        if (schItemPref != null) {
            schItemPref.setTitleDay(getString(R.string.thursday));
            schItemPref.setChecked(thursdayEnabled);
            setDayTimes(schItemPref, thursdayFrom, thursdayTill);
        }
        schItemPref = findPreference("pers_sch_day_Fr_");
        if (schItemPref != null) {
            schItemPref.setTitleDay(getString(R.string.friday));
            schItemPref.setChecked(fridayEnabled);
            setDayTimes(schItemPref, fridayFrom, fridayTill);
        }
        schItemPref = findPreference("pers_sch_day_Sa_");
        if (schItemPref != null) {
            schItemPref.setTitleDay(getString(R.string.saturday));
            schItemPref.setChecked(saturdayEnabled);
            setDayTimes(schItemPref, saturdayFrom, saturdayTill);
        }
        schItemPref = findPreference("pers_sch_day_Su_");
        if (schItemPref != null) {
            schItemPref.setTitleDay(getString(R.string.sunday));
            schItemPref.setChecked(sundayEnabled);
            setDayTimes(schItemPref, sundayFrom, sundayTill);
        }
        // Обработчики нажатий на кнопки в диалоге установки времени
        IntentFilter intentFilter = new IntentFilter();
        // The time-setting dialog sends this action with the day name, hour and minute parts, and
        // the checked state.
        intentFilter.addAction("NEW_SCHEDULE_SET_TIME_BUTTON_PERSONAL");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                String day;
                String hourFrom;
                String minuteFrom;
                String hourTill;
                String minuteTill;
                boolean checked;
                // The day is matched against the localized day-name resources, so the sender must
                // send the same strings used for the item titles.
                day = intent.getStringExtra("day");
                hourFrom = intent.getStringExtra("hour_from");
                minuteFrom = intent.getStringExtra("minute_from");
                hourTill = intent.getStringExtra("hour_to");
                minuteTill = intent.getStringExtra("minute_to");
                checked = intent.getBooleanExtra("checked", false);

                if (day.equalsIgnoreCase(getString(R.string.monday))) {
                    if (hourFrom != null && minuteFrom != null)
                        mondayFrom = Integer.parseInt(hourFrom + minuteFrom);
                    if (hourTill != null && minuteTill != null)
                        mondayTill = Integer.parseInt(hourTill + minuteTill);
                    // A broadcast without a "checked" extra unchecks the day.
                    mondayEnabled = checked;
                }
                if (day.equalsIgnoreCase(getString(R.string.tuesday))) {
                    if (hourFrom != null && minuteFrom != null)
                        tuesdayFrom = Integer.parseInt(hourFrom + minuteFrom);
                    if (hourTill != null && minuteTill != null)
                        tuesdayTill = Integer.parseInt(hourTill + minuteTill);
                    tuesdayEnabled = checked;
                }
                if (day.equalsIgnoreCase(getString(R.string.wednesday))) {
                    if (hourFrom != null && minuteFrom != null)
                        wednesdayFrom = Integer.parseInt(hourFrom + minuteFrom);
                    if (hourTill != null && minuteTill != null)
                        wednesdayTill = Integer.parseInt(hourTill + minuteTill);
                    wednesdayEnabled = checked;
                }
                if (day.equalsIgnoreCase(getString(R.string.thursday))) {
                    if (hourFrom != null && minuteFrom != null)
                        thursdayFrom = Integer.parseInt(hourFrom + minuteFrom);
                    if (hourTill != null && minuteTill != null)
                        thursdayTill = Integer.parseInt(hourTill + minuteTill);
                    thursdayEnabled = checked;
                }
                if (day.equalsIgnoreCase(getString(R.string.friday))) {
                    if (hourFrom != null && minuteFrom != null)
                        fridayFrom = Integer.parseInt(hourFrom + minuteFrom);
                    if (hourTill != null && minuteTill != null)
                        fridayTill = Integer.parseInt(hourTill + minuteTill);
                    fridayEnabled = checked;
                }
                if (day.equalsIgnoreCase(getString(R.string.saturday))) {
                    if (hourFrom != null && minuteFrom != null)
                        saturdayFrom = Integer.parseInt(hourFrom + minuteFrom);
                    if (hourTill != null && minuteTill != null)
                        saturdayTill = Integer.parseInt(hourTill + minuteTill);
                    saturdayEnabled = checked;
                }
                if (day.equalsIgnoreCase(getString(R.string.sunday))) {
                    if (hourFrom != null && minuteFrom != null)
                        sundayFrom = Integer.parseInt(hourFrom + minuteFrom);
                    if (hourTill != null && minuteTill != null)
                        sundayTill = Integer.parseInt(hourTill + minuteTill);
                    sundayEnabled = checked;
                }
            }
        };
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver; the
        // receiver only changes fields, which onPause then saves.
        ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private boolean onSwitchChanged(Preference preference, Object newValue) {
        // newValue is the switch's new state; its string form is parsed so only "true" turns the
        // schedule on.
        if (Boolean.parseBoolean(newValue.toString())) {
            schEnabled = "true";
        } else {
            schEnabled = "false";
        }
        // Returning true accepts the change, so the switch updates its own checked state.
        return true;
    }

    private void setDayTimes(PreferenceSchItemPersonal schItemPref, int timeFrom, int timeTo) {
        // Only the displayed text is adjusted here; the schedule fields keep their values.
        String timFrom = String.valueOf(timeFrom);
        String timTo = String.valueOf(timeTo);
        // Check if time is correctly
        if (Integer.parseInt(timTo) < Integer.parseInt(timFrom)) timTo = "2359";
        // Ok. Now it is correctly

        String timeFromHS = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(timFrom) / 100);
        // Dividing by 100 gives hours and the remainder gives minutes: 730 becomes "07" and "30",
        // shown as "07:30". If till is before from, e.g. from 1800 and till 900, the line above
        // shows till as 23:59.
        String timeFromMS = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(timFrom) % 100);
        String timeFromS = timeFromHS + ":" + timeFromMS;

        String timeToHS = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(timTo) / 100);
        String timeToMS = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(timTo) % 100);
        String timeToS = timeToHS + ":" + timeToMS;

        // Convert 24 hour to 12 hour if need
        if (!DateFormat.is24HourFormat(context)) {
            // Utility.convert24HourToAmPm gets the four digits without the colon, e.g. "0730".
            timeFromS = Utility.convert24HourToAmPm(timeFromHS + timeFromMS);
            timeToS = Utility.convert24HourToAmPm(timeToHS + timeToMS);
        }
        schItemPref.setTimeDayFrom(timeFromS);
        schItemPref.setTimeDayTo(timeToS);
    }

    /**
     * The parameters shadow the fields of the same names, so the caller decides which id and
     * values are written.
     */
    private void updateSchedule(Context context, long id, String schEnabled, String schFrom, String schTill) {
        DBDataSource dataSource = DBManager.getDataSource(context);
        DBRecord record = new DBRecord(id, schEnabled, schFrom, schTill);
        dataSource.updateSch(record);
    }
}
