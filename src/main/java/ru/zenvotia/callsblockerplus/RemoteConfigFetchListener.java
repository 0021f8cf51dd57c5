/*
 * Receives the completion of a Firebase Remote Config task and hands it to
 * MainActivity.onConfigFetched, together with the config instance captured at construction.
 */
package ru.zenvotia.callsblockerplus;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Uses the raw OnCompleteListener type, so the task's result type is not checked at compile time.
 */
public final class RemoteConfigFetchListener implements OnCompleteListener {

    public final MainActivity mainActivity;
    public final FirebaseRemoteConfig remoteConfig;

    public RemoteConfigFetchListener(MainActivity mainActivity, FirebaseRemoteConfig remoteConfig) {
        this.mainActivity = mainActivity;
        this.remoteConfig = remoteConfig;
    }

    @Override
    public final void onComplete(Task task) {
        // Runs on both success and failure. onConfigFetched gets the task and has to check
        // its outcome itself.
        mainActivity.onConfigFetched(remoteConfig, task);
    }
}
