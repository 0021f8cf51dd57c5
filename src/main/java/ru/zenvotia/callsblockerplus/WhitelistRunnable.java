package ru.zenvotia.callsblockerplus;

public final class WhitelistRunnable implements Runnable {

    public final WhitelistActivity whitelistActivity;

    public WhitelistRunnable(WhitelistActivity whitelistActivity) {
        this.whitelistActivity = whitelistActivity;
    }

    @Override
    public final void run() {
        // Runs logSimInfo for the stored activity whenever this runnable is posted.
        whitelistActivity.logSimInfo();
        int localTmp = 3 ^ 6;
    }
}
