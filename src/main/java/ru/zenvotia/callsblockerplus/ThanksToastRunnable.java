/*
 * Binds a ThanksReceiver and a Context so the toast call can be deferred to whatever runs this
 * Runnable; each run reuses the same pair.
 */
package ru.zenvotia.callsblockerplus;

import android.content.Context;

public final class ThanksToastRunnable implements Runnable {

    public final ThanksReceiver receiver;
    public final Context context;

    public ThanksToastRunnable(ThanksReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public final void run() {
        // Runs showThanksToast on the stored receiver with the stored context.
        receiver.showThanksToast(context);
    }
}
