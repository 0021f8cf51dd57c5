/*
 * Binds a BillingErrorReceiver and a Context so the toast call can be deferred to whatever runs
 * this Runnable; each run reuses the same pair.
 */
package ru.zenvotia.callsblockerplus;

import android.content.Context;

public final class BillingErrorToastRunnable implements Runnable {

    public final BillingErrorReceiver receiver;
    public final Context context;

    public BillingErrorToastRunnable(BillingErrorReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public final void run() {
        // Runs showBillingErrorToast on the stored receiver with the stored context.
        receiver.showBillingErrorToast(context);
    }
}
