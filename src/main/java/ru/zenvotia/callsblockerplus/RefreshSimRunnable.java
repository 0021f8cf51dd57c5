/*
 * Lets MainActivity.refreshSim be deferred behind a Runnable; each run calls it on the activity
 * captured at construction.
 */
package ru.zenvotia.callsblockerplus;

public final class RefreshSimRunnable implements Runnable {

    public final MainActivity mainActivity;

    public RefreshSimRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void run() {
        // Runs refreshSim for the stored activity whenever this runnable is posted.
        mainActivity.refreshSim();
    }
}
