/*
 * Routes clicks to the static RequireDefaultAppActivity.onCancelClick. Because the handler is
 * static, the activity captured at construction is passed in explicitly as its first argument; the
 * listener does nothing else.
 */
package ru.zenvotia.callsblockerplus;

import android.view.View;

public final class RequireDefaultAppCancelListener implements View.OnClickListener {

    public final RequireDefaultAppActivity requireDefaultAppActivity;

    public RequireDefaultAppCancelListener(RequireDefaultAppActivity requireDefaultAppActivity) {
        this.requireDefaultAppActivity = requireDefaultAppActivity;
    }

    @Override
    public final void onClick(View view) {
        // Passes the stored activity and the clicked view to
        // RequireDefaultAppActivity.onCancelClick.
        RequireDefaultAppActivity.onCancelClick(requireDefaultAppActivity, view);
    }
}
