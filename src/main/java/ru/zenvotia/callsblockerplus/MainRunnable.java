package ru.zenvotia.callsblockerplus;

public final class MainRunnable implements Runnable {

    public final MainActivity mainActivity;

    public MainRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void run() {
        // Runs refreshSim for the stored activity whenever this runnable is posted.
        mainActivity.refreshSim();
    }
}
