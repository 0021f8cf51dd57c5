/*
 * Handles a tap on a schedule row's start-time button by opening a time picker preset to the
 * current time, in the device's 12- or 24-hour format. The chosen time is compared as a HHMM
 * number with the end time read back from the end button's text. A start later than the end pushes
 * the end to 23:59. Both texts are then stored in the PreferenceSchItem, the checkbox is set by
 * whether they differ, and one broadcast is sent on the row's action with the day, start, checked
 * flag and, only when clamped, the end.
 */
package ru.zenvotia.callsblockerplus.ui;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatButton;

import java.util.Calendar;

import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

/**
 * Opens a picker for the start time.
 */
class FromTimeClickListener implements View.OnClickListener {
    final PreferenceSchItem schItem;
    final AppCompatButton toTimeButton;
    final AppCompatButton fromTimeButton;
    final CheckBox checkBox;

    FromTimeClickListener(PreferenceSchItem schItem, AppCompatButton toTimeButton, AppCompatButton fromTimeButton, CheckBox checkBox) {
        this.schItem = schItem;
        this.toTimeButton = toTimeButton;
        this.fromTimeButton = fromTimeButton;
        this.checkBox = checkBox;
    }

    private void applyFromTime(AppCompatButton toTimeButton,
                               AppCompatButton fromTimeButton,
                               CheckBox checkBox,
                               TimePicker view,
                               int hour,
                               int minute) {
        try {
            String minutes;
            Intent intent = new Intent(schItem.action);
            intent.putExtra("day", schItem.titleDay);
            String shours = String.valueOf(hour);
            if(hour < 10) shours = "0" + shours;
            minutes = String.valueOf(minute);
            if(minute < 10) minutes = "0" + minutes;

            // Zero-padding makes the concatenation a comparable number: 9:05 becomes "09"+"05",
            // which is 905.
            int fromhours = Integer.parseInt(shours + minutes);
            int tohours;
            String titleTimeTo = toTimeButton.getText().toString();
            // In 12-hour mode the button shows AM/PM text, which is turned into 24-hour form
            // before the colon is removed.
            if(titleTimeTo.contains("PM") || titleTimeTo.contains("AM")) {
                titleTimeTo = Utility.convertAmPmTo24Hour(titleTimeTo);
            }
            titleTimeTo = titleTimeTo.replace(":", "");
            tohours = Integer.parseInt(titleTimeTo);
            // Equal times do not clamp. With the end at 08:00 and a start of 10:30, 1030 > 800, so
            // the end becomes 23:59.
            if(fromhours > tohours) {
                intent.putExtra("hour_to", "23");
                intent.putExtra("minute_to", "59");
                String time_24 = "2359";
                toTimeButton.setText(DateFormat.is24HourFormat(schItem.getContext()) ? "23:59" : Utility.convert24HourToAmPm(time_24));
            }
            String time_24 = shours + ":" + minutes;
            fromTimeButton.setText(DateFormat.is24HourFormat(schItem.getContext()) ? time_24 : Utility.convert24HourToAmPm(shours+minutes));
            // The stored values are the display text, so in 12-hour mode they hold the AM/PM form.
            schItem.setTimeDayFrom(fromTimeButton.getText().toString());
            schItem.setTimeDayTo(toTimeButton.getText().toString());

            intent.putExtra("hour_from", shours);
            intent.putExtra("minute_from", minutes);
            // A changed checkbox state also fires the row's checked listener, which sends its own
            // broadcast before the one below.
            checkBox.setChecked(!fromTimeButton.getText().toString().equalsIgnoreCase(toTimeButton.getText().toString()));
            intent.putExtra("checked", checkBox.isChecked());
            schItem.getContext().sendBroadcast(intent);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        // The picker opens at the current clock time, not at the time shown on the button.
        mTimePicker = new TimePickerDialog(schItem.getContext(),
                (picker, selectedHour, selectedMinute) -> applyFromTime(toTimeButton, fromTimeButton, checkBox, picker, selectedHour, selectedMinute),
                hour, minute, DateFormat.is24HourFormat(schItem.getContext()));
        mTimePicker.setTitle(schItem.getContext().getString(R.string.select_time_from));
        mTimePicker.show();
    }
}
