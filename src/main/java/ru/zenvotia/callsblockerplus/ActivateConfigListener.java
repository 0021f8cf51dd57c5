/*
 * Completion callback for a Remote Config activate() task. When activation ends, successful or
 * not, it hands the handler's config to MainActivity.applyRemoteConfig.
 */
package ru.zenvotia.callsblockerplus;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class ActivateConfigListener implements OnCompleteListener {
    final ConfigUpdateHandler handler;

    ActivateConfigListener(ConfigUpdateHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onComplete(@NonNull Task task) {
        handler.mainActivity.applyRemoteConfig(handler.config);
    }
}
