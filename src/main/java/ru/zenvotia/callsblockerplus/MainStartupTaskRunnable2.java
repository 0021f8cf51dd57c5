package ru.zenvotia.callsblockerplus;

import android.content.Context;

public final class MainStartupTaskRunnable2 implements Runnable {

    public final MainActivity.BillingErrorReceiver task;
    public final Context context;

    public MainStartupTaskRunnable2(MainActivity.BillingErrorReceiver task, Context context) {
        this.task = task;
        this.context = context;
    }

    @Override
    public final void run() {
        // Runs triggerBillingErrorToast on the stored receiver with the stored context.
        MainActivity.BillingErrorReceiver.triggerBillingErrorToast(task, context);
    }
}
