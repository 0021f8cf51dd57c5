package ru.zenvotia.callsblockerplus;

import android.app.Activity;
import android.os.Bundle;

/**
 * Dialer activity that closes itself right after creation.
 */

public class DialerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing inside onCreate means the activity never shows a window.
        finish();
    }
}
