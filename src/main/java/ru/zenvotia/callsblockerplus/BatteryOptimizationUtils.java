/*
 * Static wrapper asking a PowerManager whether the named package is exempt from battery
 * optimization.
 */
package ru.zenvotia.callsblockerplus;

import android.os.PowerManager;

public final class BatteryOptimizationUtils {

    public static boolean isIgnoringBatteryOptimizations(PowerManager powerManager, String packageName) {
        return powerManager.isIgnoringBatteryOptimizations(packageName);
    }
}
