/*
 * Sends focus changes on a view to the fragment's static setTouchListenerFor, along with the
 * fragment and TouchBlocker fixed at construction, so each instance reports to the same pair.
 */
package ru.zenvotia.callsblockerplus.dialogs;

import android.view.View;

public final class ContactsFocusListener implements View.OnFocusChangeListener {
    public final DFragmentAddFromContacts fragment;
    public final DFragmentAddFromContacts.TouchBlocker handler;

    public ContactsFocusListener(DFragmentAddFromContacts dFragmentAddFromContacts, DFragmentAddFromContacts.TouchBlocker contactsFocusHandler) {
        this.fragment = dFragmentAddFromContacts;
        this.handler = contactsFocusHandler;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        // hasFocus is passed through unchanged, so setTouchListenerFor handles both gaining and
        // losing focus.
        DFragmentAddFromContacts.setTouchListenerFor(this.fragment, this.handler, view, hasFocus);
    }
}
