package ru.zenvotia.callsblockerplus.fragments;

import android.content.Context;

/**
 * Runs BlacklistOut.preloadContacts with the captured context; it holds no fragment reference.
 */
public final class BlacklistOutRefreshRunnable implements Runnable {
    public final Context context;

    public BlacklistOutRefreshRunnable(Context context) {
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BlacklistOut.preloadContacts(this.context);
    }
}
