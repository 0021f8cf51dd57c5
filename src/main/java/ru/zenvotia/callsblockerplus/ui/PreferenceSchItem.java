/*
 * Shows one day of a schedule as a preference row: the day title, a start and an end time button,
 * and a checkbox. The fields hold the row's state. onBindViewHolder copies them into the views
 * and, for an enabled row, wires the row click, the checkbox and both time listeners. Those
 * listeners write back through the setters and announce each change as a broadcast on the action
 * string. Receivers tell days apart by the "day" extra, which is titleDay, so setTitleDay should
 * be called before the row is bound.
 */
package ru.zenvotia.callsblockerplus.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class PreferenceSchItem extends Preference {

    private boolean initialized = false;
    /**
     * Start and end begin equal, and equal times mean the day shows unchecked once a time listener
     * recomputes it.
     */
    private String timeDayFrom = "00:00";
    private String timeDayTo = "00:00";
    private boolean checked = false;
    /**
     * The same value is the visible label and the "day" extra in every broadcast; the time
     * listeners read it directly.
     */
    String titleDay;
    /** The action of the broadcasts this row and its time listeners send. */
    String action = "NEW_SCHEDULE_SET_TIME_BUTTON";

    public PreferenceSchItem(Context context) {
        super(context);
        initialized = true;
        initLayout(context, null, 0, 0);
    }

    public PreferenceSchItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialized = true;
        initLayout(context, attrs, 0, 0);
    }

    public PreferenceSchItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialized = true;
        initLayout(context, attrs, defStyle, 0);
    }

    @TargetApi(21)
    public PreferenceSchItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialized = true;
        initLayout(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only the layout resource is set here; the views are looked up on each bind.
     */
    private void initLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setLayoutResource(R.layout.widget_schedule_day);
    }

    /**
     * Flipping the checkbox also fires its checked listener when the row is enabled, so one row
     * tap sends two broadcasts with the same day and checked extras.
     */
    private void toggleDay(CheckBox checkBox, View view) {
        checkBox.setChecked(!checkBox.isChecked());
        Intent intent = new Intent(action);
        intent.putExtra("day", titleDay);
        intent.putExtra("checked", checkBox.isChecked());
        getContext().sendBroadcast(intent);
    }

    /**
     * The field follows the listener's new state; checkBox.isChecked() equals isChecked at this
     * point, so the broadcast carries the same value.
     */
    private void broadcastDayChecked(CheckBox checkBox, CompoundButton buttonView, boolean isChecked) {
        checked = isChecked;
        Intent intent = new Intent(action);
        intent.putExtra("day", titleDay);
        intent.putExtra("checked", checkBox.isChecked());
        getContext().sendBroadcast(intent);
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView mTxt1 = (TextView) holder.findViewById(R.id.txt1);
        mTxt1.setText(titleDay);
        TextView mTxt2 = (TextView) holder.findViewById(R.id.txt2);
        AppCompatButton mFromTimeButton = (AppCompatButton) holder.findViewById(R.id.fromButtonItem);
        mFromTimeButton.setText(timeDayFrom);
        AppCompatButton mToTimeButton = (AppCompatButton) holder.findViewById(R.id.toButtonItem);
        mToTimeButton.setText(timeDayTo);
        CheckBox mCheckBox = (CheckBox) holder.findViewById(R.id.chkSchItem);
        // State is read from the fields on every bind, so setter changes appear only after the row
        // is rebound. The listener of the day this view showed before is let go first, so that
        // restoring this day's state broadcasts nothing for the other day.
        mCheckBox.setOnCheckedChangeListener(null);
        mCheckBox.setChecked(checked);
        // Disabled rows are greyed out and get no new listeners in this bind.
        if(holder.itemView.isEnabled()) {
            holder.itemView.setClickable(true);
            mTxt1.setTextColor(Utility.getAttr(getContext(), R.attr.textColor));
            mTxt2.setTextColor(Utility.getAttr(getContext(), R.attr.textColor));
            mFromTimeButton.setTextColor(Utility.getAttr(getContext(), R.attr.textColor));
            mToTimeButton.setTextColor(Utility.getAttr(getContext(), R.attr.textColor));

            // The lambdas capture this bind's views, so each bind replaces the previous listeners
            // with ones for the views now shown.
            holder.itemView.setOnClickListener(view -> toggleDay(mCheckBox, view));
            mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> broadcastDayChecked(mCheckBox, buttonView, isChecked));
            mFromTimeButton.setClickable(true);
            // New time listeners are created on each bind; they read the other button's current
            // text when a time is picked.
            mFromTimeButton.setOnClickListener(new FromTimeClickListener(this,  mToTimeButton, mFromTimeButton, mCheckBox));
            mToTimeButton.setClickable(true);
            mToTimeButton.setOnClickListener(new ToTimeClickListener(this, mFromTimeButton, mToTimeButton, mCheckBox));
        } else {
            mTxt1.setTextColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
            mTxt2.setTextColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
            mFromTimeButton.setTextColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
            mToTimeButton.setTextColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setTimeDayFrom(String timeDayFrom) {
        this.timeDayFrom = timeDayFrom;
    }

    public String getTimeDayFrom() {
        return timeDayFrom;
    }

    public void setTimeDayTo(String timeDayTo) {
        this.timeDayTo = timeDayTo;
    }

    public void setTitleDay(String titleDay) {
        this.titleDay = titleDay;
    }
}
