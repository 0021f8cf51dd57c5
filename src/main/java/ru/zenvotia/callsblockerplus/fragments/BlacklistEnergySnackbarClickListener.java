/*
 * View click adapter that carries a fragment, a context and an activity into Blacklist's static
 * handler. The three are fixed at construction, so the view's own context plays no part. The
 * listener keeps all three alive while the view holds it.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Forwards clicks to Blacklist.onEnergyExceptionButton using the fragment, context and activity
 * captured at construction rather than ones taken from the view.
 */
public final class BlacklistEnergySnackbarClickListener implements View.OnClickListener {
    public final Blacklist blacklist;
    public final Context context;
    public final Activity activity;

    public BlacklistEnergySnackbarClickListener(Blacklist blacklist, Context context, Activity activity) {
        this.blacklist = blacklist;
        this.context = context;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Blacklist.onEnergyExceptionButton(this.blacklist, this.context, this.activity, view);
    }
}
