package ru.zenvotia.callsblockerplus;

import android.content.Context;

public final class MainStartupTaskRunnable implements Runnable {

    public final MainActivity.ThanksReceiver task;
    public final Context context;

    public MainStartupTaskRunnable(MainActivity.ThanksReceiver task, Context context) {
        this.task = task;
        this.context = context;
    }

    @Override
    public final void run() {
        // Runs triggerShowThanks on the stored receiver with the stored context.
        MainActivity.ThanksReceiver.triggerShowThanks(task, context);
    }
}
