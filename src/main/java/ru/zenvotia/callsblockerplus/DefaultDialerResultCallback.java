/*
 * Adapts an activity-result callback to MainActivity.onDefaultDialerResult, adding the
 * FragmentActivity chosen at construction to each result.
 */
package ru.zenvotia.callsblockerplus;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentActivity;

/**
 * Implemented with the raw ActivityResultCallback type, so onActivityResult takes Object and the
 * type is checked only at run time, through the cast.
 */
public final class DefaultDialerResultCallback implements ActivityResultCallback {
    public final MainActivity mainActivity;
    public final FragmentActivity fragmentActivity;

    public DefaultDialerResultCallback(MainActivity mainActivity, FragmentActivity fragmentActivity) {
        this.mainActivity = mainActivity;
        this.fragmentActivity = fragmentActivity;
    }

    @Override
    public final void onActivityResult(Object result) {
        // Passes both stored activities on with the result. The cast requires a contract that
        // produces ActivityResult, or it throws ClassCastException.
        mainActivity.onDefaultDialerResult(fragmentActivity, (ActivityResult) result);
    }
}
