package ru.zenvotia.callsblockerplus;

import android.content.Context;

public final class MainStartupTaskRunnable2 implements Runnable {

    public final BillingErrorReceiver task;
    public final Context context;

    public MainStartupTaskRunnable2(BillingErrorReceiver task, Context context) {
        this.task = task;
        this.context = context;
    }

    @Override
    public final void run() {
        // Runs showBillingErrorToast on the stored receiver with the stored context.
        task.showBillingErrorToast(context);
    }
}
