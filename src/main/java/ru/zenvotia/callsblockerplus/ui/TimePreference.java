/*
 * Keeps the time string both in a field and in storage: onSetInitialValue loads the stored value
 * or the default, setTime saves each new value, and getHour and getMinute parse the two parts each
 * time they are asked.
 */
package ru.zenvotia.callsblockerplus.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * A preference whose value is a time of day stored as "H:M" (e.g. "9:5"); it is edited in
 * TimePreferenceDialogFragmentCompat.
 */
public class TimePreference extends DialogPreference {

    private String time = "0:0";

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    String getTime() {
        return time;
    }

    void setTime(String time) {
        this.time = time;
        persistString(time);
    }

    int getHour() {
        // Spaces around the part are trimmed; a part that is not a number makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(time.split(":")[0].trim());
    }

    int getMinute() {
        // For "9:" split drops the empty last part, so index 1 is out of bounds and this throws.
        return Integer.parseInt(time.split(":")[1].trim());
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The XML default is used only when nothing is stored; with no default the field's current
        // value is the fallback.
        String value = getPersistedString(defaultValue != null ? defaultValue.toString() : time);
        // A value without a colon is replaced by "0:0" in the field only; storage keeps what it
        // had.
        time = value != null && value.contains(":") ? value : "0:0";
    }
}
