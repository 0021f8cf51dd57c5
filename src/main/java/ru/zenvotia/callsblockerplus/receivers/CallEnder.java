/*
 * Ends the active call through the given TelecomManager and returns the platform's success flag.
 */
package ru.zenvotia.callsblockerplus.receivers;

import android.telecom.TelecomManager;

public final class CallEnder {
    public static boolean endCall(TelecomManager telecomManager) {
        return telecomManager.endCall();
    }
}
