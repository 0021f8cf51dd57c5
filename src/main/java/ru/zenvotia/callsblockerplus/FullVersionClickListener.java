/*
 * Routes clicks on a view to MainActivity's purchase flow, holding only the activity given at
 * construction.
 */
package ru.zenvotia.callsblockerplus;

import android.view.View;

public final class FullVersionClickListener implements View.OnClickListener {
    public final MainActivity mainActivity;

    public FullVersionClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        // Passes the clicked view to MainActivity.startPurchaseFlow.
        mainActivity.startPurchaseFlow(view);
    }
}
