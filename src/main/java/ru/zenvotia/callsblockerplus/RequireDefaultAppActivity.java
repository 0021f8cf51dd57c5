/*
 * Asks the user to make this app the default phone app. The ok button opens the system screen for
 * changing the default dialer with request code 443. When that screen returns RESULT_OK,
 * onActivityResult opens MainActivity in a new task and closes this screen; RESULT_CANCELED just
 * closes it. The cancel button closes the screen directly.
 */
package ru.zenvotia.callsblockerplus;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class RequireDefaultAppActivity extends AppCompatActivity {


    /**
     * Static entry point that lets a separate listener object reach the private onCancel.
     */
    public static void onCancelClick(RequireDefaultAppActivity requiredDefaultAppActivity, View view) {
        requiredDefaultAppActivity.onCancel(view);
    }

    private void onCancel(View v) {
        finish();
    }

    private void requestDefaultDialer(View.OnClickListener listener, String appPackageName) {
        // ACTION_CHANGE_DEFAULT_DIALER exists only from API 23, so on older versions the button
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, appPackageName);
            startActivityForResult(intent, 443);
        }
    }

    private void openMainActivity() {
        Intent main = new Intent(getApplicationContext(), MainActivity.class);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(main);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes other than OK and CANCELED leave this screen open.
        if (requestCode == 443) {
            if (resultCode == RESULT_OK) {
                openMainActivity();
            }
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to every view created
        // afterwards.
        setTheme(Utility.getTheme(this));

        super.onCreate(savedInstanceState);
        try {
            // requestWindowFeature must run before setContentView; any failure here is only logged
            // and the screen still loads.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ex) {
            Logger.e(ex.getMessage());
        }

        setContentView(R.layout.requiredefaultapp_activity);

        findViewById(R.id.cancel_required).setOnClickListener(new RequireDefaultAppCancelListener(this));
        findViewById(R.id.ok_require).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestDefaultDialer(this, getPackageName());
                    }
                });
    }
}
