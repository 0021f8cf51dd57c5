package ru.zenvotia.callsblockerplus;

import android.content.Context;

public final class MainStartupTaskRunnable implements Runnable {

    public final ThanksReceiver task;
    public final Context context;

    public MainStartupTaskRunnable(ThanksReceiver task, Context context) {
        this.task = task;
        this.context = context;
    }

    @Override
    public final void run() {
        // Runs showThanksToast on the stored receiver with the stored context.
        task.showThanksToast(context);
    }
}
