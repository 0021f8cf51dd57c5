/*
 * Timer task that reopens the thank-you toast throttle by setting the activity's thanksAllowed
 * back to true.
 */
package ru.zenvotia.callsblockerplus;

import java.util.TimerTask;

class ThanksResetTask extends TimerTask {
    final ThanksReceiver receiver;

    ThanksResetTask(ThanksReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.mainActivity.thanksAllowed = true;
    }
}
