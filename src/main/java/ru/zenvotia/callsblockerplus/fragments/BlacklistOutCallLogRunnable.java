/*
 * Delays loading the call log for one BlacklistOut fragment until run. The fragment and the
 * context stay referenced until the runnable is dropped.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.content.Context;

/**
 * Runs BlacklistOut.loadCallLogFor for the fragment and context captured at construction whenever
 * it executes.
 */
public final class BlacklistOutCallLogRunnable implements Runnable {
    public final BlacklistOut blacklistOut;
    public final Context context;

    public BlacklistOutCallLogRunnable(BlacklistOut blacklistOut, Context context) {
        this.blacklistOut = blacklistOut;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BlacklistOut.loadCallLogFor(this.blacklistOut, this.context);
    }
}
