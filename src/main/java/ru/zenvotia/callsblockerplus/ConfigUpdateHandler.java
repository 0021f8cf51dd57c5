/*
 * Realtime Remote Config listener, registered by MainActivity.setupRemoteConfig. On each pushed
 * update it logs the changed keys and activates the fetched values. ActivateConfigListener then
 * copies them into MainPref through applyRemoteConfig. Errors are only logged, so the stored
 * preferences keep their last values until a later update succeeds.
 */
package ru.zenvotia.callsblockerplus;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;

import ru.zenvotia.callsblockerplus.utils.Logger;

class ConfigUpdateHandler implements ConfigUpdateListener {
    final MainActivity mainActivity;
    final FirebaseRemoteConfig config;

    ConfigUpdateHandler(MainActivity activity, FirebaseRemoteConfig config) {
        this.mainActivity = activity;
        this.config = config;
    }

    @Override
    public void onError(@NonNull FirebaseRemoteConfigException error) {
        Logger.d("Config update error with code: " + error.getCode() + error);
    }

    @Override
    public void onUpdate(@NonNull ConfigUpdate configUpdate) {
        Logger.d("Updated keys: " + configUpdate.getUpdatedKeys());
        config.activate().addOnCompleteListener(new ActivateConfigListener(this));
    }
}
