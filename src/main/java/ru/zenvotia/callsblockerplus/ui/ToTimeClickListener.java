/*
 * Handles a tap on a schedule row's end-time button by opening a time picker preset to the current
 * time, with ToTimeSetListener handling the chosen time. The picked end is compared as a HHMM
 * number with the start button's text, and an end earlier than the start is replaced by 23:59. The
 * end is then shown and stored, the checkbox is set by whether start and end text differ, and the
 * day, end hour and minute and checked state are broadcast. Unlike the start listener, it never
 * changes the other button.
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
 * Opens a picker for the end time.
 */
class ToTimeClickListener implements View.OnClickListener {
    final PreferenceSchItem schItem;
    final AppCompatButton fromTimeButton;
    final AppCompatButton toTimeButton;
    final CheckBox checkBox;

    ToTimeClickListener(PreferenceSchItem schItem, AppCompatButton fromTimeButton, AppCompatButton toTimeButton, CheckBox checkBox) {
        this.schItem = schItem;
        this.fromTimeButton = fromTimeButton;
        this.toTimeButton = toTimeButton;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(schItem.getContext(), new ToTimeSetListener(this), hour, minute, DateFormat.is24HourFormat(schItem.getContext()));
        mTimePicker.setTitle(schItem.getContext().getString(R.string.select_time_to));
        mTimePicker.show();
    }

    /**
     * Reaches the buttons, checkbox and row through the listener passed in, not through the
     * enclosing instance.
     */
    class ToTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        final ToTimeClickListener listener;

        ToTimeSetListener(ToTimeClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            try {
                String shours = String.valueOf(hour);
                if(hour < 10) shours = "0" + shours;
                String minutes = String.valueOf(minute);
                if(minute < 10) minutes = "0" + minutes;

                // Zero-padding keeps the numbers comparable: 14:30 becomes 1430 and 9:05 becomes
                // 905.
                int tohours = Integer.parseInt(shours + minutes);
                int fromhours;
                String titleTimeFrom = listener.fromTimeButton.getText().toString();
                // In 12-hour mode the start text carries AM/PM and is turned into 24-hour form
                // before the colon is removed.
                if(titleTimeFrom.contains("PM") || titleTimeFrom.contains("AM")) {
                    titleTimeFrom = Utility.convertAmPmTo24Hour(titleTimeFrom);
                }
                titleTimeFrom = titleTimeFrom.replace(":", "");
                fromhours = Integer.parseInt(titleTimeFrom);
                Logger.d("QWS_ to=" + tohours);
                // With the start at 18:00 and 09:00 picked, 1800 > 900, so the end becomes 23:59
                // and the broadcast carries "23" and "59" instead of the picked time.
                if(fromhours > tohours) {
                    shours = "23";
                    minutes = "59";
                }
                String time_24 = shours + ":" + minutes;
                // In 12-hour mode the HHMM string, such as "2359", is converted for display, and
                // the stored value is that AM/PM text.
                listener.toTimeButton.setText(DateFormat.is24HourFormat(listener.schItem.getContext()) ? time_24 : Utility.convert24HourToAmPm(shours+minutes));
                listener.schItem.setTimeDayTo(listener.toTimeButton.getText().toString());

                Intent intent = new Intent(listener.schItem.action);
                intent.putExtra("day", listener.schItem.titleDay);
                intent.putExtra("hour_to", shours);
                intent.putExtra("minute_to", minutes);
                // A changed checkbox state also fires the row's own checked listener, which
                // broadcasts before this intent is sent.
                listener.checkBox.setChecked(!listener.fromTimeButton.getText().toString().equalsIgnoreCase(listener.toTimeButton.getText().toString()));
                intent.putExtra("checked", listener.checkBox.isChecked());
                listener.schItem.getContext().sendBroadcast(intent);
            } catch (Exception e) {
                // An exception, such as a start text that fails to parse, skips the display update
                // and the broadcast.
                Logger.e(e.getMessage());
            }
        }
    }
}
