/*
 * Delays the static contact-list refresh until it runs, and keeps only a Context alive until then.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.content.Context;

/**
 * Runs Blacklist.refreshContactLists with the captured context; no fragment instance is needed.
 */
public final class BlacklistContactsRunnable implements Runnable {
    public final Context context;

    public BlacklistContactsRunnable(Context context) {
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Blacklist.refreshContactLists(this.context);
    }
}
