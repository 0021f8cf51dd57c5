/*
 * Delays BlacklistOut's static contact preload until run. It captures only a Context, so it keeps
 * no fragment alive.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.content.Context;

/**
 * Runs BlacklistOut.preloadContacts with the captured context; it holds no fragment reference.
 */
public final class BlacklistOutContactsRunnable implements Runnable {
    public final Context context;

    public BlacklistOutContactsRunnable(Context context) {
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BlacklistOut.preloadContacts(this.context);
    }
}
