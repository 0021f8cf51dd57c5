/*
 * Inherits all of PreferenceSchItem and changes only the inherited action field, after the parent
 * constructor has run, so code in that constructor that reads action would still see the parent's
 * value.
 */
package ru.zenvotia.callsblockerplus.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The weekday row of a personal (per number or group) schedule: as PreferenceSchItem, but its
 * changes go out as "NEW_SCHEDULE_SET_TIME_BUTTON_PERSONAL" broadcasts.
 */
public class PreferenceSchItemPersonal extends PreferenceSchItem {

    public PreferenceSchItemPersonal(Context context, AttributeSet attrs) {
        super(context, attrs);
        action = "NEW_SCHEDULE_SET_TIME_BUTTON_PERSONAL";
    }
}
