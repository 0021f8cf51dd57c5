/*
 * Routes clicks to the static ScheduleActivity.onPaymentClick. The static handler has no instance,
 * so the activity captured at construction is passed explicitly.
 */
package ru.zenvotia.callsblockerplus;

import android.view.View;

public final class SchedulePurchaseClickListener implements View.OnClickListener {

    public final ScheduleActivity scheduleActivity;

    public SchedulePurchaseClickListener(ScheduleActivity scheduleActivity) {
        this.scheduleActivity = scheduleActivity;
    }

    @Override
    public final void onClick(View view) {
        // Passes the stored activity and the clicked view to ScheduleActivity.onPaymentClick.
        ScheduleActivity.onPaymentClick(scheduleActivity, view);
    }
}
