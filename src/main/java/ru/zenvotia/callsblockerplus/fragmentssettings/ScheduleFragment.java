/*
 * Builds the schedule settings screen. After the preference XML is inflated, it shows the stored
 * shared from/till times and each weekday's on/off state and times, formatted in the device's 12-
 * or 24-hour style. Times are kept in MultiprocessPreferences as four-digit HHMM strings. The
 * shared pickers' listeners rewrite these strings and keep till no earlier than from. A broadcast
 * receiver, registered while binding and unregistered in onDestroy, stores per-day edits sent as
 * broadcasts. onPause turns the shared schedule off when its from and till are equal, and leaves
 * by-day mode when no weekday is on.
 */
package ru.zenvotia.callsblockerplus.fragmentssettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import java.util.Locale;

import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.ui.PreferenceSchItem;
import ru.zenvotia.callsblockerplus.ui.TimePreference;
import ru.zenvotia.callsblockerplus.ui.TimePreferenceDialogFragmentCompat;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class ScheduleFragment extends PreferenceFragmentCompat {

    /**
     * Taken from getContext() in onCreate; it formats times, registers and unregisters the
     * receiver, and shows the toast in onPause.
     */
    Context context;
    /**
     * Preference store shared by every read and write here; values are read with defaults, so
     * missing keys fall back to "0000", "2359" or false.
     */
    MultiprocessPreferences.MultiprocessSharedPreferences preferences;
    /**
     * Held so onDestroy can unregister the same instance; set back to null once unregistered.
     */
    BroadcastReceiver receiver;

    /**
     * Needs the preference tree to exist, so it runs only after super.onCreate has inflated the
     * XML; otherwise every findPreference here returns null and the null checks skip all binding.
     */
    private void bindSchedulePreferences(){
        final SwitchPreference commonschByDays = findPreference("commonsch_bydays");

        final TimePreference fromPreference = findPreference("timepreference_from");

        final TimePreference tillPreference = findPreference("timepreference_till");

        // The stored value is HHMM read as a number: "0930" parses to 930, so 930 / 100 = 9 gives
        // "09" and 930 % 100 = 30 gives "30".
        String timeH = String.format(Locale.getDefault(),"%1$02d", Integer.parseInt(preferences.getString("commonschFrom", "0000")) / 100);
        String timeM = String.format(Locale.getDefault(),"%1$02d", Integer.parseInt(preferences.getString("commonschFrom", "0000")) % 100);
        String summary_clock;
        // In 12-hour mode the four digits go unsplit to the converter, for example "0930"; in
        // 24-hour mode they are joined with a colon as "09:30".
        if (!android.text.format.DateFormat.is24HourFormat(context)) {
            summary_clock = Utility.convert24HourToAmPm(timeH + timeM);
        }else{
            summary_clock = timeH + ":" + timeM;
        }
        if (fromPreference != null) {
            fromPreference.setSummary(summary_clock);
            fromPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(@NonNull Preference preference, Object o) {
                    // Also stores the choice as commonschFrom and may push the shared till time
                    // forward.
                    Logger.d("SWS_ fromTime="+o.toString());
                    String fromTimeInput = o.toString();
                    // The new value is read as hour and minute separated by a colon, for example
                    // "7:5".
                    String[] split = fromTimeInput.trim().split(":");
                    String hour_from_String = split[0];
                    int hour_from_int = Integer.parseInt(hour_from_String);
                    String minutes_from_String = split[1];
                    int minutes_from_int = Integer.parseInt(minutes_from_String);
                    // Single-digit parts get a leading zero so the key holds four digits: "7:5"
                    // becomes "07" + "05" = "0705".
                    if (hour_from_int < 10) hour_from_String = "0" + hour_from_String;
                    if (minutes_from_int < 10) minutes_from_String = "0" + minutes_from_String;
                    String toFinal = hour_from_String + minutes_from_String;
                    preferences.edit().putString("commonschFrom",toFinal).apply();

                    // Rebuilds the summary from the saved string rather than from the raw input,
                    // so the label matches what is stored.
                    String timeH = String.format(Locale.getDefault(),"%1$02d", Integer.parseInt(toFinal) / 100);
                    String timeM = String.format(Locale.getDefault(),"%1$02d", Integer.parseInt(toFinal) % 100);
                    String summary_clock;
                    if (!android.text.format.DateFormat.is24HourFormat(context)) {
                        summary_clock = Utility.convert24HourToAmPm(timeH + timeM);
                    }else{
                        summary_clock = timeH + ":" + timeM;
                    }
                    preference.setSummary(summary_clock);
                    // If the new start is later than the stored end, the end moves to the last
                    // minute of the day: from 2200 with till 0800 makes till "2359". Both
                    // summaries are refreshed so the screen agrees with the store.
                    if (Integer.parseInt(toFinal) > Integer.parseInt(preferences.getString("commonschTill", "0000"))){
                        preferences.edit().putString("commonschTill","2359").apply();
                        String summary_to_clock;
                        if (!android.text.format.DateFormat.is24HourFormat(context)) {
                            summary_to_clock = Utility.convert24HourToAmPm("2359");
                        }else{
                            summary_to_clock = "23:59";
                        }
                        if (tillPreference != null) {
                            tillPreference.setSummary(summary_to_clock);
                        }
                    }
                    // Returning true accepts the change, so the TimePreference also keeps the
                    // picked value under its own key.
                    return true;
                }
            });
        }

        // Same HHMM split as for the start time, applied to commonschTill.
        String timeH_Till = String.format(Locale.getDefault(),"%1$02d", Integer.parseInt(preferences.getString("commonschTill", "0000")) / 100);
        String timeM_Till = String.format(Locale.getDefault(),"%1$02d", Integer.parseInt(preferences.getString("commonschTill", "0000")) % 100);
        String summary_clock_Till;
        if (!android.text.format.DateFormat.is24HourFormat(context)) {
            summary_clock_Till = Utility.convert24HourToAmPm(timeH_Till + timeM_Till);
        }else{
            summary_clock_Till = timeH_Till + ":" + timeM_Till;
        }
        if (tillPreference != null) {
            tillPreference.setSummary(summary_clock_Till);
            tillPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(@NonNull Preference preference, Object o) {
                    // Expects the same hour:minute form as the start listener and zero-pads it to
                    // HHMM the same way.
                    String tillTimeInput = o.toString();
                    String[] split = tillTimeInput.trim().split(":");
                    String hour_till_String = split[0];
                    int hour_till_int = Integer.parseInt(hour_till_String);
                    String minutes_till_String = split[1];
                    int minutes_till_int = Integer.parseInt(minutes_till_String);
                    if (hour_till_int < 10) hour_till_String = "0" + hour_till_String;
                    if (minutes_till_int < 10) minutes_till_String = "0" + minutes_till_String;
                    String toFinal = hour_till_String + minutes_till_String;

                    // An end earlier than the stored start becomes "2359": with from 0900, picking
                    // 08:00 stores and shows 23:59.
                    if (Integer.parseInt(toFinal) < Integer.parseInt(preferences.getString("commonschFrom", "0000")))
                        toFinal = "2359";

                    preferences.edit().putString("commonschTill",toFinal).apply();

                    String timeH_Till = String.format(Locale.getDefault(),"%1$02d", Integer.parseInt(toFinal) / 100);
                    String timeM_Till = String.format(Locale.getDefault(),"%1$02d", Integer.parseInt(toFinal) % 100);

                    String summary_clock_Till;
                    if (!android.text.format.DateFormat.is24HourFormat(context)) {
                        summary_clock_Till = Utility.convert24HourToAmPm(timeH_Till + timeM_Till);
                    }else{
                        summary_clock_Till = timeH_Till + ":" + timeM_Till;
                    }
                    preference.setSummary(summary_clock_Till);
                    return true;
                }
            });
        }

        // Each weekday row gets its localized title, its on/off flag from sch_day_XX and its own
        // from/till times. The seven blocks differ only in key prefix and string resource.
        PreferenceSchItem monday = findPreference("sch_day_Mo_time");
        if (monday != null) {
            monday.setTitleDay(getString(R.string.monday));
            Logger.d("XDS_ SCH_DAY_MO="+preferences.getBoolean("sch_day_Mo", false));
            monday.setChecked(preferences.getBoolean("sch_day_Mo", false));
            bindDayTimes(preferences, monday, "sch_day_Mo_from", "sch_day_Mo_till");
        }

        PreferenceSchItem tuesday = findPreference("sch_day_Tu_time");
        if (tuesday != null) {
            tuesday.setTitleDay(getString(R.string.tuesday));
            tuesday.setChecked(preferences.getBoolean("sch_day_Tu", false));
            bindDayTimes(preferences, tuesday, "sch_day_Tu_from", "sch_day_Tu_till");
        }

        PreferenceSchItem wednesday = findPreference("sch_day_We_time");
        if (wednesday != null) {
            wednesday.setTitleDay(getString(R.string.wednesday));
            wednesday.setChecked(preferences.getBoolean("sch_day_We", false));
            bindDayTimes(preferences, wednesday, "sch_day_We_from", "sch_day_We_till");
        }

        PreferenceSchItem thursday = findPreference("sch_day_Th_time");
        if (thursday != null) {
            thursday.setTitleDay(getString(R.string.thursday));
            thursday.setChecked(preferences.getBoolean("sch_day_Th", false));
            bindDayTimes(preferences, thursday, "sch_day_Th_from", "sch_day_Th_till");
        }

        PreferenceSchItem friday = findPreference("sch_day_Fr_time");
        if (friday != null) {
            friday.setTitleDay(getString(R.string.friday));
            friday.setChecked(preferences.getBoolean("sch_day_Fr", false));
            bindDayTimes(preferences, friday, "sch_day_Fr_from", "sch_day_Fr_till");
        }

        PreferenceSchItem saturday = findPreference("sch_day_Sa_time");
        if (saturday != null) {
            saturday.setTitleDay(getString(R.string.saturday));
            saturday.setChecked(preferences.getBoolean("sch_day_Sa", false));
            bindDayTimes(preferences, saturday, "sch_day_Sa_from", "sch_day_Sa_till");
        }

        PreferenceSchItem sunday = findPreference("sch_day_Su_time");
        if (sunday != null) {
            sunday.setTitleDay(getString(R.string.sunday));
            sunday.setChecked(preferences.getBoolean("sch_day_Su", false));
            bindDayTimes(preferences, sunday, "sch_day_Su_from", "sch_day_Su_till");
        }

        // Check if schedule is set by days or not (shared or by each day)
        if (commonschByDays != null && commonschByDays.isChecked()) {
            // With per-day scheduling on, the shared pickers are disabled because the weekday rows
            // carry the times.
            if (tillPreference != null) {
                tillPreference.setEnabled(false);
            }
            if (fromPreference != null) {
                fromPreference.setEnabled(false);
            }
        } else {
            // In shared mode the shared pickers stay usable.
            if (tillPreference != null) {
                tillPreference.setEnabled(true);
            }
            if (fromPreference != null) {
                fromPreference.setEnabled(true);
            }
            // If no day is selected yet, enable all days
            if (!preferences.getBoolean("commonsch_bydays", false)
                    && !preferences.getBoolean("sch_day_Mo", false)
                    && !preferences.getBoolean("sch_day_Tu", false)
                    && !preferences.getBoolean("sch_day_We", false)
                    && !preferences.getBoolean("sch_day_Th", false)
                    && !preferences.getBoolean("sch_day_Fr", false)
                    && !preferences.getBoolean("sch_day_Sa", false)
                    && !preferences.getBoolean("sch_day_Su", false)) {
                // Turns on all seven days in the store and then ticks the rows, so a first visit
                // in shared mode covers the whole week. Each flag is written in its own apply
                // call.
                preferences.edit().putBoolean("sch_day_Mo", true).apply();
                preferences.edit().putBoolean("sch_day_Tu", true).apply();
                preferences.edit().putBoolean("sch_day_We", true).apply();
                preferences.edit().putBoolean("sch_day_Th", true).apply();
                preferences.edit().putBoolean("sch_day_Fr", true).apply();
                preferences.edit().putBoolean("sch_day_Sa", true).apply();
                preferences.edit().putBoolean("sch_day_Su", true).apply();

                // The rows were already bound from the all-false flags above, so they are
                // re-ticked here to match the new values.
                if (monday != null) monday.setChecked(true);
                if (tuesday != null) tuesday.setChecked(true);
                if (wednesday != null) wednesday.setChecked(true);
                if (thursday != null) thursday.setChecked(true);
                if (friday != null) friday.setChecked(true);
                if (saturday != null) saturday.setChecked(true);
                if (sunday != null) sunday.setChecked(true);
            }
        }

        if (commonschByDays != null) {
            // Always accepts the toggle, and greys out or brings back the shared pickers as the
            // block above does when the screen is bound.
            commonschByDays.setOnPreferenceChangeListener((preference, newValue) -> {
                // A SwitchPreference passes a Boolean; parsing its string form gives the new
                // state, and the pickers are enabled exactly when by-days is off.
                boolean byDays = Boolean.parseBoolean(newValue.toString());
                if (tillPreference != null) tillPreference.setEnabled(!byDays);
                if (fromPreference != null) fromPreference.setEnabled(!byDays);
                return acceptPreferenceChange(preference, newValue);
            });
        }

        // Listens only for this action. Each broadcast carries a localized day name, optional hour
        // and minute strings for start and end, and the checked state.
        IntentFilter filter = new IntentFilter();
        filter.addAction("NEW_SCHEDULE_SET_TIME_BUTTON");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String day = intent.getStringExtra("day");
                String hour_from = intent.getStringExtra("hour_from");
                String minute_from = intent.getStringExtra("minute_from");
                String hour_to = intent.getStringExtra("hour_to");
                String minute_to = intent.getStringExtra("minute_to");
                // A broadcast without the checked extra reads as false, which turns that day off.
                boolean checked = intent.getBooleanExtra("checked", false);
                // Days are matched by comparing the extra with the same localized names used as
                // row titles, ignoring case, so sender and screen must share a locale.
                if (day.equalsIgnoreCase(getString(R.string.monday))){
                    if ((hour_from != null) && (minute_from != null)){
                        Logger.d("XDS_ monday from hour:minute="+hour_from + ":" +minute_from);
                        // Hour and minute are concatenated as given, so each must already be two
                        // digits for the HHMM rule: "09" + "30" stores "0930". A time is written
                        // only when both of its parts are present.
                        preferences.edit().putString("sch_day_Mo_from", hour_from + minute_from).apply();
                    }
                    if ((hour_to != null) && (minute_to != null)){
                        Logger.d("XDS_ monday to hour:minute="+hour_to + ":" +minute_to);
                        preferences.edit().putString("sch_day_Mo_till", hour_to + minute_to).apply();
                    }
                    Logger.d("DST_ checked="+checked);
                    // Only the store changes here; the visible row is not re-bound by this
                    // receiver.
                    preferences.edit().putBoolean("sch_day_Mo", checked).apply();
                }
                if (day.equalsIgnoreCase(getString(R.string.tuesday))) {
                    Logger.d("XDS_ tuesday hour:minute="+hour_from + ":" +minute_from);
                    if ((hour_from != null) && (minute_from != null)){
                        preferences.edit().putString("sch_day_Tu_from", hour_from + minute_from).apply();
                    }
                    if ((hour_to != null) && (minute_to != null)){
                        preferences.edit().putString("sch_day_Tu_till", hour_to + minute_to).apply();
                    }
                    preferences.edit().putBoolean("sch_day_Tu", checked).apply();
                }
                if (day.equalsIgnoreCase(getString(R.string.wednesday))){
                    if ((hour_from != null) && (minute_from != null)){
                        preferences.edit().putString("sch_day_We_from", hour_from + minute_from).apply();
                    }
                    if ((hour_to != null) && (minute_to != null)){
                        preferences.edit().putString("sch_day_We_till", hour_to + minute_to).apply();
                    }
                    preferences.edit().putBoolean("sch_day_We", checked).apply();
                }
                if (day.equalsIgnoreCase(getString(R.string.thursday))){
                    if ((hour_from != null) && (minute_from != null)){
                        preferences.edit().putString("sch_day_Th_from", hour_from + minute_from).apply();
                    }
                    if ((hour_to != null) && (minute_to != null)){
                        preferences.edit().putString("sch_day_Th_till", hour_to + minute_to).apply();
                    }
                    preferences.edit().putBoolean("sch_day_Th", checked).apply();
                }
                if (day.equalsIgnoreCase(getString(R.string.friday))){
                    if ((hour_from != null) && (minute_from != null)){
                        preferences.edit().putString("sch_day_Fr_from", hour_from + minute_from).apply();
                    }
                    if ((hour_to != null) && (minute_to != null)){
                        preferences.edit().putString("sch_day_Fr_till", hour_to + minute_to).apply();
                    }
                    preferences.edit().putBoolean("sch_day_Fr", checked).apply();
                }
                if (day.equalsIgnoreCase(getString(R.string.saturday))){
                    if ((hour_from != null) && (minute_from != null)){
                        preferences.edit().putString("sch_day_Sa_from", hour_from + minute_from).apply();
                    }
                    if ((hour_to != null) && (minute_to != null)){
                        preferences.edit().putString("sch_day_Sa_till", hour_to + minute_to).apply();
                    }
                    preferences.edit().putBoolean("sch_day_Sa", checked).apply();
                }
                if (day.equalsIgnoreCase(getString(R.string.sunday))){
                    if ((hour_from != null) && (minute_from != null)){
                        preferences.edit().putString("sch_day_Su_from", hour_from + minute_from).apply();
                    }
                    if ((hour_to != null) && (minute_to != null)){
                        preferences.edit().putString("sch_day_Su_till", hour_to + minute_to).apply();
                    }
                    preferences.edit().putBoolean("sch_day_Su", checked).apply();
                }
            }
        };

        // NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver. It is
        // registered on the host context, not the fragment, which is why onDestroy must unregister
        // it.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Always returns true, so the switch saves its new value after the listener has updated the
     * pickers.
     */
    private static boolean acceptPreferenceChange(Preference preference, Object newValue) {
        return true;
    }

    private void bindDayTimes(MultiprocessPreferences.MultiprocessSharedPreferences prefs,
                              PreferenceSchItem item, String fromKey, String tillKey) {
        // Start defaults to midnight, "0000", and end defaults to "2359", so a day never set shows
        // the whole day.
        String fromRaw = prefs.getString(fromKey, "0000");
        String fromH = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(fromRaw) / 100);
        String fromM = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(fromRaw) % 100);
        String fromDisplay;
        // Same 12/24-hour formatting as the shared summaries, applied to the row's start label.
        if (!android.text.format.DateFormat.is24HourFormat(context)) {
            fromDisplay = Utility.convert24HourToAmPm(fromH + fromM);
        } else {
            fromDisplay = fromH + ":" + fromM;
        }
        item.setTimeDayFrom(fromDisplay);

        String tillRaw = prefs.getString(tillKey, "2359");
        // Ensure till >= from
        if (Integer.parseInt(tillRaw) < Integer.parseInt(fromRaw)) {
            tillRaw = "2359";
        }
        String tillH = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(tillRaw) / 100);
        String tillM = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(tillRaw) % 100);
        String tillDisplay;
        if (!android.text.format.DateFormat.is24HourFormat(context)) {
            tillDisplay = Utility.convert24HourToAmPm(tillH + tillM);
        } else {
            tillDisplay = tillH + ":" + tillM;
        }
        item.setTimeDayTo(tillDisplay);
    }

    /**
     * Runs super.onCreate first; it calls onCreatePreferences, and the fields must be set before
     * binding reads the store.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        preferences = MultiprocessPreferences.getDefaultSharedPreferences(context);
        bindSchedulePreferences();
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        // Inflates the schedule screen whose keys the binding code looks up.
        setPreferencesFromResource(R.xml.settings_schedule, rootKey);
    }

    @Override
    public void onDestroy() {
        // The receiver is removed and nulled only if unregistering succeeds; a failure such as an
        // unregistered instance is logged and destruction continues.
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
                receiver = null;
            } catch (Exception ex) {
                Logger.e("err:" + ex.getLocalizedMessage());
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDisplayPreferenceDialog(@NonNull Preference preference) {
        TimePreferenceDialogFragmentCompat dialogFragment = null;
        // Time rows open the app's own picker dialog keyed by preference key; every other
        // preference type takes the default dialog path.
        if (preference instanceof TimePreference) {
            dialogFragment = TimePreferenceDialogFragmentCompat.newInstance(preference.getKey());
        }

        if (dialogFragment != null) {
            // The target fragment lets the dialog reach back to this screen to find its preference
            // by key.
            dialogFragment.setTargetFragment(this, 0);
            // Uses the same tag as the androidx preference dialogs, so the dialog is treated like
            // the library's own.
            dialogFragment.show(requireActivity().getSupportFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("QWS_ userprefs.getBoolean(PrefsConstants.COMMONSCH_BYDAYS, false)="+preferences.getBoolean("commonsch_bydays", false));
        // Compares the stored strings directly, so "0800" equal to "0800" counts as an empty
        // schedule. In shared mode with scheduling on, the user is warned and commonsch is
        // switched off.
        if ((preferences.getString("commonschFrom", "0000").equalsIgnoreCase(preferences.getString("commonschTill", "0000"))) && (!preferences.getBoolean("commonsch_bydays", false)) && (preferences.getBoolean("commonsch", false))) {
            Toast.makeText(context, R.string.schedule_is_not_set_time_the_same, Toast.LENGTH_LONG).show();
            preferences.edit().putBoolean("commonsch", false).apply();
        }
        // If all days are OFF, reset to common mode
        if (!preferences.getBoolean("sch_day_Mo", false)
                && !preferences.getBoolean("sch_day_Tu", false)
                && !preferences.getBoolean("sch_day_We", false)
                && !preferences.getBoolean("sch_day_Th", false)
                && !preferences.getBoolean("sch_day_Fr", false)
                && !preferences.getBoolean("sch_day_Sa", false)
                && !preferences.getBoolean("sch_day_Su", false)) {
            // With every weekday off, per-day mode could never apply, so the screen falls back to
            // shared times next time.
            preferences.edit().putBoolean("commonsch_bydays", false).apply();
        }
        // Passing 0 for both animations turns off the activity transition animation.
        requireActivity().overridePendingTransition(0, 0);
    }
}
