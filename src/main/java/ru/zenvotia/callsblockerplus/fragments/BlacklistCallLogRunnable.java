/*
 * Delays loading the call log for one Blacklist fragment until a thread or handler runs it. Until
 * then it keeps strong references to both captured objects.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.content.Context;

/**
 * Runs Blacklist.onLoadCallLog for the fragment and context captured at construction whenever it
 * executes.
 */
public final class BlacklistCallLogRunnable implements Runnable {
    public final Blacklist blacklist;
    public final Context context;

    public BlacklistCallLogRunnable(Blacklist blacklist, Context context) {
        this.blacklist = blacklist;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Blacklist.onLoadCallLog(this.blacklist, this.context);
    }
}
