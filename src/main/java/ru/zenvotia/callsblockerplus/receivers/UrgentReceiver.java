/*
 * Restarts the app's service through Utility when a broadcast's action equals
 * "servicewasdestroyed2", ignoring case; any other action does nothing.
 */
package ru.zenvotia.callsblockerplus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.zenvotia.callsblockerplus.utils.Utility;

public class UrgentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (action.equalsIgnoreCase("servicewasdestroyed2")) {
            Utility.startService(context);
        }
    }

}
