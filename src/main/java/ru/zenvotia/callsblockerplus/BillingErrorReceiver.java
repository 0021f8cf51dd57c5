/*
 * Shows a purchase-error toast when the billing-connection-error broadcast arrives. The work is
 * moved onto the activity's UI thread, and at most one toast appears per 4.5 seconds. The throttle
 * is MainActivity.billingErrorAllowed, shared with BillingErrorResetTask and with onResume, which
 * both set it back to true.
 */
package ru.zenvotia.callsblockerplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.Timer;

import ru.zenvotia.callsblockerplus.utils.Logger;

class BillingErrorReceiver extends BroadcastReceiver {
    final MainActivity mainActivity;

    BillingErrorReceiver(MainActivity activity) {
        this.mainActivity = activity;
    }

    void showBillingErrorToast(Context context) {
        try {
            Logger.d("SDC_ BBL_ MainActivity registerErrorBillingToast");

            if (this.mainActivity.billingErrorAllowed) {
                mainActivity.billingErrorAllowed = false;
                // Closes the throttle first, then schedules BillingErrorResetTask to reopen it
                // 4500 ms later on the Timer's own thread, so broadcasts arriving in between do
                // nothing.
                new Timer().schedule(new BillingErrorResetTask(this), 4500);
                // The toast needs a purchase to have been started, marked by
                // IS_INIT_PURCHASE_PROCEDURE. Clearing that flag means a second error for the same
                // attempt stays silent even after the throttle reopens.
                if (MainActivity.mainPrefs.getBoolean("IS_INIT_PURCHASE_PROCEDURE", false)) {
                    MainActivity.mainPrefs.edit().putBoolean("IS_INIT_PURCHASE_PROCEDURE", false).apply();
                    String billingErrorMessage = context.getString(R.string.error_message_purchase);
                    Toast.makeText(context, billingErrorMessage, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Logger.e("SDC_ BBL_ 1 e:" + e.getLocalizedMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs BillingErrorToastRunnable on the activity's main thread, because a Toast has to be
        // created there.
        mainActivity.runOnUiThread(new BillingErrorToastRunnable(this, context));
    }
}
