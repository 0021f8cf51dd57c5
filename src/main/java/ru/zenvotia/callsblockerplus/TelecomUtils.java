/*
 * Static wrapper returning the default dialer package reported by a TelecomManager.
 */
package ru.zenvotia.callsblockerplus;

import android.telecom.TelecomManager;

public final class TelecomUtils {

    public static String getDefaultDialerPackage(TelecomManager tm) {

        return tm.getDefaultDialerPackage();
    }
}
