/*
 * Edits a TimePreference in a dialog. newInstance puts the preference key in the arguments, and
 * getPreference later uses that key to find the preference. The framework calls
 * onCreateDialogView, which builds the picker, before onBindDialogView, which fills it from the
 * preference's hour and minute. When the dialog closes with a confirmed choice, the value is
 * offered to the change listener before it is stored.
 */
package ru.zenvotia.callsblockerplus.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * The dialog of a TimePreference: a TimePicker whose time is written back as "H:M" when the
 * dialog is confirmed and the preference's change listener accepts it.
 */
public class TimePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    private TimePicker timePicker;

    public static TimePreferenceDialogFragmentCompat newInstance(String key) {
        TimePreferenceDialogFragmentCompat fragment = new TimePreferenceDialogFragmentCompat();
        Bundle bundle = new Bundle(1);
        // ARG_KEY is the argument the base class reads back in getPreference, so this one entry is
        // all the fragment needs.
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateDialogView(@NonNull Context context) {
        timePicker = new TimePicker(context);
        return timePicker;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onBindDialogView(@NonNull View view) {
        super.onBindDialogView(view);
        TimePreference preference = (TimePreference) getPreference();
        // Follows the device's 12/24-hour setting at every bind, not a stored choice.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        timePicker.setCurrentHour(preference.getHour());
        timePicker.setCurrentMinute(preference.getMinute());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Hour and minute are joined without padding, so 9 h 5 min gives "9:5". The hour is
            // 0–23 even in the 12-hour view.
            String time = timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute();
            TimePreference preference = (TimePreference) getPreference();
            // A listener that returns false vetoes the change, and the stored time stays as it
            // was.
            if (preference.callChangeListener(time)) {
                preference.setTime(time);
            }
        }
    }
}
