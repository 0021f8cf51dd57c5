/*
 * Shows a full-screen passcode lock before the main screen. The entered code is checked with
 * Utility.checkPasscode either on the keyboard's Done action or on the submit button; success
 * records the pass in the MainPref preferences, opens MainActivity in a new task and finishes this
 * screen, while failure turns the title into a red, shaking error message. Separate listener
 * classes forward clicks and editor actions to static bridge methods, which call the private
 * handlers. Colors follow the app_theme preference, and a recovery icon opens the passcode
 * recovery dialog.
 */
package ru.zenvotia.callsblockerplus.locker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenvotia.callsblockerplus.MainActivity;
import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class LockerActivity extends AppCompatActivity {

    /**
     * Error text, animation and views are kept in fields so every failed attempt can reuse them.
     */
    private String wrongPasscodeText;
    private Animation shakeAnimation;
    private TextView titleView;
    private EditText passcodeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Window features must be requested before setContentView; a failure here is only
            // logged and the layout is still set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        setContentView(R.layout.default_lock_activity);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.passcode_shakeanim);
        titleView = findViewById(R.id.activity_lock_title);
        Button btnSubmit = findViewById(R.id.activity_lock_submit);
        passcodeInput = findViewById(R.id.activity_lock_pass_input);

        String title = getString(R.string.lock_getting_pass_txt);
        wrongPasscodeText = getString(R.string.wrong_lock_getting_pass_txt);
        String btnText = getString(R.string.submit_txt);

        // The same preferences object is used for the theme and handed to the recovery listener.
        MultiprocessPreferences.MultiprocessSharedPreferences preferences = MultiprocessPreferences.getDefaultSharedPreferences(getApplicationContext());


        try
        {
            ScrollView lockLayout = findViewById(R.id.lock_ll);
            Logger.d("FFR_ theme="+ preferences.getString("app_theme", "dark_theme"));

            // An unset theme counts as dark_theme and the match ignores case; any other value gets
            // the light colors.
            if (preferences.getString("app_theme","dark_theme").equalsIgnoreCase("dark_theme")){
                lockLayout.setBackgroundColor(getResources().getColor(R.color.lockerBackgroundDark));
                titleView.setTextColor(getResources().getColor(R.color.lockerTextColorDark));
            } else {
                lockLayout.setBackgroundColor(getResources().getColor(R.color.white));
                titleView.setTextColor(getResources().getColor(R.color.lockerTextColorLigt));
            }

        } catch (Exception e) {
            Logger.e("err:"+e.getMessage());
        }
        ImageView passRecovery = findViewById(R.id.pass_recovery);
        passRecovery.setOnClickListener(new PassRecoveryClickListener(this, preferences));
        titleView.setText(title);
        btnSubmit.setText(btnText);

        // Both the keyboard Done action and the submit button lead to the same passcode check.
        passcodeInput.setOnEditorActionListener(new PasscodeEditorActionListener(this));
        btnSubmit.setOnClickListener(new SubmitClickListener(this));

    }

    /**
     * Static bridges let the listener classes reach this activity's private handlers.
     */
    public static void onPassRecoveryClick(LockerActivity activity, MultiprocessPreferences.MultiprocessSharedPreferences preferences, View view) {
        activity.openPassRecoveryDialog(preferences, view);
    }

    private void openPassRecoveryDialog(MultiprocessPreferences.MultiprocessSharedPreferences preferences, View view) {
        Utility.passRecoveryDialog(LockerActivity.this, preferences);

    }

    public static boolean onPasscodeEditorAction(LockerActivity activity, TextView view, int actionId, KeyEvent event) {
        return activity.checkPasscodeFromEditor(view, actionId, event);
    }

    private boolean checkPasscodeFromEditor(TextView view, int actionId, KeyEvent event) {
        // Only the Done action is handled; other actions return false so the editor's default
        // handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String enteredPasscode = passcodeInput.getText().toString();
            if (Utility.checkPasscode(getApplicationContext(), enteredPasscode)) {
                unlockAndOpenMain();
            } else {
                titleView.setTextColor(Color.parseColor("#ff7a7a"));
                titleView.startAnimation(shakeAnimation);
                titleView.setText(wrongPasscodeText);
                // Unlike the button path, this path centers the title and leaves the typed code in
                // the field.
                titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            // Returning true marks the Done action as consumed.
            return true;
        }
        return false;
    }

    public static void onSubmitClick(LockerActivity activity, View view) {
        activity.checkPasscodeOnSubmit(view);
    }

    private void checkPasscodeOnSubmit(View view) {
        String enteredPasscode = passcodeInput.getText().toString();
        if (Utility.checkPasscode(getApplicationContext(), enteredPasscode)) {
            unlockAndOpenMain();
        } else {
            titleView.setTextColor(Color.parseColor("#ff7a7a"));
            titleView.startAnimation(shakeAnimation);
            titleView.setText(wrongPasscodeText);
            // The field is cleared so the next attempt starts empty.
            passcodeInput.setText("");
        }
    }

    private void unlockAndOpenMain() {
        // The pass flag goes to the plain MainPref preferences, not the multiprocess store used
        // for the theme.
        SharedPreferences prefs = getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("sw_passprotect_passed", true).apply();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing removes the lock screen so Back from the main screen does not return to it.
        finish();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Zero animations make the lock screen leave without a transition.
        overridePendingTransition(0, 0);
    }
}
