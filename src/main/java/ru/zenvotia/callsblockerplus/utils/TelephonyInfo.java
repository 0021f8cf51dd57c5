/*
 * Answers questions about the SIM slots by calling TelephonyManager each time. Nothing is cached,
 * and getInstance builds a new object on every call. The public methods map SIM1 to slot index 0
 * and SIM2 to 1 and pass it to isSimReady or getImei. Those first check the permission, then use
 * the call the running Android version offers. Failures are logged and become the not-ready or
 * empty answer instead of being thrown.
 */
package ru.zenvotia.callsblockerplus.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

/**
 * The phone's SIM slots: whether it has two, whether each holds a ready SIM, and each slot's
 * IMEI. Every answer is read when asked. Without READ_PHONE_STATE, or where the system refuses,
 * a slot counts as not ready and its IMEI is empty.
 */
public class TelephonyInfo {

    private final Context context;
    private final TelephonyManager telephonyManager;

    private TelephonyInfo(Context context) {
        Context app = context.getApplicationContext();
        // The application context is kept so the helper holds no activity; the given context is
        // used only when none comes back.
        this.context = app != null ? app : context;
        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static TelephonyInfo getInstance(Context context) {
        return new TelephonyInfo(context);
    }

    private boolean canReadPhoneState() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isDualSIM() {
        // getPhoneCount exists from Android 6, so older systems always count as single-SIM.
        if (telephonyManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return telephonyManager.getPhoneCount() > 1;
    }

    public boolean isSIM1Ready() {
        return isSimReady(0);
    }

    public boolean isSIM2Ready() {
        return isSimReady(1);
    }

    public String getImeiSIM1() {
        return getImei(0);
    }

    public String getImeiSIM2() {
        return getImei(1);
    }

    private boolean isSimReady(int slot) {
        if (telephonyManager == null || !canReadPhoneState()) {
            return false;
        }
        try {
            int state;
            // Per-slot getSimState exists from Android 8. Before that only the default slot can be
            // asked, so a second SIM on Android 7 reads as not ready.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                state = telephonyManager.getSimState(slot);
            } else if (slot == 0) {
                state = telephonyManager.getSimState();
            } else {
                return false;
            }
            return state == TelephonyManager.SIM_STATE_READY;
        } catch (RuntimeException e) {
            Logger.e("TelephonyInfo sim state: " + e.getMessage());
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private String getImei(int slot) {
        if (telephonyManager == null || !canReadPhoneState()) {
            return "";
        }
        try {
            String imei;
            // Android 8 and later use getImei(slot), Android 6 and 7 use per-slot getDeviceId, and
            // older systems can read only the default slot. Slot 1 there gives null, which becomes
            // "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = telephonyManager.getImei(slot);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                imei = telephonyManager.getDeviceId(slot);
            } else {
                imei = slot == 0 ? telephonyManager.getDeviceId() : null;
            }
            return imei == null ? "" : imei;
        } catch (RuntimeException e) {
            // Android 10 and later keep the IMEI for privileged apps (SecurityException).
            Logger.e("TelephonyInfo imei: " + e.getMessage());
            return "";
        }
    }
}
