/*
 * Shows a thank-you-for-purchase toast when the thanks broadcast arrives. The throttle is
 * MainActivity.thanksAllowed: the first broadcast clears the flag and shows the toast, and later
 * ones are dropped until ThanksResetTask restores it 14.5 seconds later or onResume resets it.
 * onReceive moves the work onto the activity's UI thread.
 */
package ru.zenvotia.callsblockerplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.Timer;

import ru.zenvotia.callsblockerplus.utils.Logger;

class ThanksReceiver extends BroadcastReceiver {

    final MainActivity mainActivity;

    ThanksReceiver(MainActivity activity) {
        this.mainActivity = activity;
    }

    void showThanksToast(Context context) {
        try {
            if (mainActivity.thanksAllowed) {
                mainActivity.thanksAllowed = false;

                // The reset runs 14500 ms later on the Timer's thread and only sets the shared
                // flag.
                new Timer().schedule(new ThanksResetTask(this),14500);

                Logger.d("SDC_ BBL_ MainActivity ReceiverShowThanks");
                String thanks = context.getString(R.string.thank_you_for_purchase);
                Toast.makeText(context, thanks, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Logger.e("SDC_ BBL_ 1 e:"+e.getLocalizedMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mainActivity.runOnUiThread(new ThanksToastRunnable(this, context));
    }
}
