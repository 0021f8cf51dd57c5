/*
 * Receives broadcasts and, depending on the intent's "fromwhatalarm" extra or its action, starts
 * or restarts CBService through Utility. The extra is examined first, and the action is checked
 * separately afterwards.
 */
package ru.zenvotia.callsblockerplus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.zenvotia.callsblockerplus.CBService;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class AlarmReceiver extends BroadcastReceiver {



    @Override
    public void onReceive(Context context, Intent intent) {

        String fromWhat = null;
        if (intent.getExtras() != null) {
            fromWhat = intent.getExtras().getString("fromwhatalarm");
            if (fromWhat != null) {
                if (fromWhat.equalsIgnoreCase("startAlarmService")) {

                    Logger.d("HHT_ AlarmReceiver alarmStartService");
                    // Restarts only when CBService is not running, so a repeated broadcast does
                    // nothing while the service runs. The alarmcheckrun flag in MainPref is set to
                    // true before the restart call.
                    boolean isRunning = Utility.isMyServiceRunning(CBService.class, context);
                    if(!isRunning){
                        context.getSharedPreferences("MainPref", Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("alarmcheckrun", true).apply();
                        Utility.restartService(context);
                    }
                }
                if (fromWhat.equalsIgnoreCase("startForceMode")) {
                    Utility.startService(context);
                }

            }

        }
        // Runs independently of the extras check above, and the action is compared ignoring case.
        String action = intent.getAction();
        if (action != null) {
            if (action.equalsIgnoreCase("ru.zenvotia.callrecorder.startService")) {
                Logger.d("HHT_ AlarmReceiver startForce OOKK");
                Utility.startService(context);
            }
        }

    }
}
