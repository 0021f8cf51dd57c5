/*
 * Holds no fields, so one instance can serve any number of views and route each click to the
 * static out-calls handler.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.view.View;

/**
 * Stateless; every click goes straight to Blacklist.onAllOutCallsClick.
 */
public final class BlacklistAllOutCallsClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Blacklist.onAllOutCallsClick(view);
    }
}
