package ru.zenvotia.callsblockerplus;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.utils.Logger;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Assigned in the constructor, so get() returns non-null once the Application object exists.
     */
    private static MyApplication instance;

    public static MyApplication get() {
        return instance;
    }

    /**
     * Rises by one on created, started and resumed, and falls by one on paused, stopped and
     * destroyed. One resumed activity gives 3; after it pauses and stops, the count is 1.
     */
    public static int active = 0;

    /**
     * Rises by one on started and falls by one on stopped: the activities now on screen.
     */
    private int started = 0;

    /**
     * Registering in the constructor, before onCreate, ensures the first activity's callbacks are
     * counted.
     */
    public MyApplication(){
        // register to be informed of activity lifecycle events
        registerActivityLifecycleCallbacks(this);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        Logger.d("RSG_ onActivityCreated");
        active++;
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        Logger.d("RSG_ onActivityDestroyed");
        active--;
        if (active == 0) {
            Logger.d("RSG_1 APP CLOSED");
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        Logger.d("RSG_ onActivityPaused");
        active--;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        Logger.d("RSG_ onActivityResumed");
        active++;
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        Logger.d("RSG_ onActivitySaveInstanceState");
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        Logger.d("RSG_ onActivityStarted");
        active++;
        started++;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        Logger.d("RSG_ onActivityStopped");
        active--;
        started--;
        Logger.d("RSG_ active="+active);

        // When the last activity on screen stops, the app has left the screen, so the
        // pass-protect state is reset, however many stopped activities are still created below.
        // A rotation or recreate does not leave the app. If "theme_changed" is set, the state
        // stays marked as passed instead.
        if(started == 0 && !activity.isChangingConfigurations()){
            SharedPreferences sp = getSharedPreferences("MainPref", MODE_PRIVATE);
            MultiprocessPreferences.MultiprocessSharedPreferences preferences = MultiprocessPreferences.getDefaultSharedPreferences(getApplicationContext());
            if(preferences.getBoolean("sw_passprotect", false) && !sp.getBoolean("theme_changed", false)) {
                Logger.d("GGR_ here 1");
                sp.edit().putBoolean("sw_passprotect_passed", false).apply();
            }else{
                Logger.d("GGR_ here 2");
                sp.edit().putBoolean("sw_passprotect_passed", true).apply();
            }
        }

    }
}
