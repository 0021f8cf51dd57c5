/*
 * Shows a text-entry preference dialog whose positive button is enabled only while the typed text
 * equals an expected string, ignoring case. showDialog attaches a watcher to the dialog's
 * EditText, and each edit runs onEditTextChanged, which calls onCheckValue and enables and colours
 * the positive button to match. The expected string comes from the two-argument constructor or
 * setValue and must be set before the dialog opens, because onCheckValue calls equalsIgnoreCase on
 * it.
 */
package ru.zenvotia.callsblockerplus.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Button;

import com.lb.material_preferences_library.custom_preferences.EditTextPreference;

import ru.zenvotia.callsblockerplus.R;

public class ValidatedEditTextPreference extends EditTextPreference {
    String expectedValue;
    ValidationWatcher validationWatcher = new ValidationWatcher();
    /**
     * Application context, kept for the colour lookups that restyle the positive button.
     */
    Context appContext;

    public ValidatedEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context.getApplicationContext();
    }

    public ValidatedEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appContext = context.getApplicationContext();
    }

    public ValidatedEditTextPreference(Context context, String expectedValue) {
        super(context);
        this.expectedValue = expectedValue;
        appContext = context.getApplicationContext();
    }

    /**
     * Subclasses can override this to change the acceptance rule; by default an expected "delete"
     * accepts "DELETE" but rejects "delete " with a trailing space.
     */
    protected boolean onCheckValue(String value) {
        return expectedValue.equalsIgnoreCase(value);
    }

    /**
     * Only an AlertDialog is touched; any other dialog type leaves the button unchanged.
     */
    protected void onEditTextChanged() {
        boolean editTextOk = onCheckValue(getEditText().getText().toString());
        Dialog d = getDialog();

        if (d instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) d;
            Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setEnabled(editTextOk);
            if (editTextOk) {
                b.setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
            } else {
                b.setTextColor(ContextCompat.getColor(appContext, android.R.color.darker_gray));
            }

        }
    }

    /**
     * Sets the expected text used by onCheckValue, not the stored preference value.
     */
    public void setValue(String expectedValue) {
        this.expectedValue = expectedValue;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // Removing before adding keeps a single watcher on the same EditText when the dialog is
        // shown again, so onEditTextChanged does not run twice per edit.
        getEditText().removeTextChangedListener(validationWatcher);
        getEditText().addTextChangedListener(validationWatcher);

        Dialog d = getDialog();

        if (d instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) d;
            Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setTextColor(ContextCompat.getColor(appContext, android.R.color.darker_gray));
        }

        // Runs once right away, after the grey above, so the button state and colour reflect any
        // prefilled text before the first keystroke.
        onEditTextChanged();
    }

    // Re-validates the input after every edit
    private class ValidationWatcher implements TextWatcher {

        /**
         * Only afterTextChanged reacts; the other two callbacks do nothing.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            onEditTextChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence cs, int start, int before, int count) {
        }
    }

}
