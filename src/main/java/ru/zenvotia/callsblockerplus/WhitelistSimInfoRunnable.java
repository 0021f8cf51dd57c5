/*
 * Lets WhitelistActivity.logSimInfo be deferred behind a Runnable; each run calls it with no
 * arguments on the activity captured at construction.
 */
package ru.zenvotia.callsblockerplus;

public final class WhitelistSimInfoRunnable implements Runnable {

    public final WhitelistActivity whitelistActivity;

    public WhitelistSimInfoRunnable(WhitelistActivity whitelistActivity) {
        this.whitelistActivity = whitelistActivity;
    }

    @Override
    public final void run() {
        // Runs logSimInfo for the stored activity whenever this runnable is posted.
        whitelistActivity.logSimInfo();
    }
}
