/*
 * Connects a CompoundButton to MainActivity.onScheduleToggled. The new checked state arrives as
 * isChecked, and the activity is fixed at construction.
 */
package ru.zenvotia.callsblockerplus;

import android.widget.CompoundButton;

public final class ScheduleSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity mainActivity;

    public ScheduleSwitchListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Forwards every checked change, including those made from code, to
        // MainActivity.onScheduleToggled.
        mainActivity.onScheduleToggled(buttonView, isChecked);
    }
}
