/*
 * Subclasses the app's Application so that every Robolectric run, right after the normal startup,
 * writes local links for the IP and country lookups into MainPref.
 */
package ru.zenvotia.callsblockerplus;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Robolectric runs the tests with this Application (the app's own, plus one setting): before the first remote config
 * arrives, the country lookup's links point at this machine, not at the outside hosts the code falls back to.
 */
public class TestMyApplication extends MyApplication {

    static void pointCountryLookupAtThisMachine(Context context) {
        SharedPreferences mainPrefs = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        // The contains check keeps a link that is already stored, so a value written earlier is
        // never overwritten.
        if (!mainPrefs.contains("def_link_fetch_ip")) {
            mainPrefs.edit().putString("def_link_fetch_ip", "http://127.0.0.1:9/ip")
                    .putString("def_link_fetch_country_by_ip", "http://127.0.0.1:9/country?ip=").apply();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pointCountryLookupAtThisMachine(this);
    }
}
