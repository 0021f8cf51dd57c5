/*
 * Timer task that reopens the billing-error toast throttle by setting the activity's
 * billingErrorAllowed back to true.
 */
package ru.zenvotia.callsblockerplus;

import java.util.TimerTask;

class BillingErrorResetTask extends TimerTask {
    final BillingErrorReceiver receiver;

    BillingErrorResetTask(BillingErrorReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.mainActivity.billingErrorAllowed = true;
    }
}
