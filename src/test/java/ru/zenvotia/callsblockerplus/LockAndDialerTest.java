/*
 * Robolectric tests that run the passcode lock, its recovery, the default-dialer request screen
 * and the dialer entry activity through their real lifecycles. Each hand-over is followed by
 * reading the intent an activity started and building the next activity from that intent.
 * MainActivity, with protection on and the MainPref flag sw_passprotect_passed unset, finishes and
 * starts LockerActivity. A correct code sets that flag, and the app leaving the screen clears it
 * again. Robolectric queues the intents an activity starts, so tests drain the queue before a
 * check that must see only later starts.
 */
package ru.zenvotia.callsblockerplus;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.locker.LockerActivity;
import ru.zenvotia.callsblockerplus.utils.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The passcode lock the main screen shows on resume while a passcode is set, its recovery, the
 * default-dialer request screen and the dialer entry the system starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LockAndDialerTest {

    /**
     * Set anew in setUp for every test; each test writes its own passcode and flags before
     * starting a screen.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every task posted to the main looper so far; posted work such as dialogs and started
     * activities is not run until the looper is idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A passcode as the settings screen stores it; the main screen then hands over to the lock. */
    private LockerActivity lockedMainScreen() {
        // Both the switch under sw_passprotect and the stored passcode are written; here the main
        // screen sees a set passcode and an unset passed flag, so it locks.
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("sw_passprotect", true).apply();
        Utility.setPasscode(app, "2468");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The locked main screen finishes itself instead of showing, and its only useful start is
        // the lock.
        assertTrue(main.isFinishing());
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(LockerActivity.class.getName(), lock.getComponent().getClassName());
        // Empties whatever else the main screen queued, so later drains on it see only new starts.
        drainStarted(main);
        // Building the lock from the captured intent keeps any extras the main screen put on it.
        LockerActivity locker = Robolectric.buildActivity(LockerActivity.class, lock).setup().get();
        idle();
        return locker;
    }

    /** The activities started since the last look, latest first (as a class name, else the action). */
    private static List<String> drainStarted(Activity activity) {
        // Each getNextStartedActivity call removes one intent, so the loop leaves the queue empty
        // and an empty result means nothing was started since the last drain.
        List<String> started = new java.util.ArrayList<>();
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            // Implicit intents have no component, so they are recorded by their action instead.
            started.add(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
        }
        return started;
    }

    @Test
    public void wrongPasscodeShakesAndRightOneOpensTheMainScreen() {
        // A wrong code, 1111 against the stored 2468, must leave the lock open: red title, a shake
        // animation, a cleared field and nothing started.
        LockerActivity locker = lockedMainScreen();
        TextView title = locker.findViewById(R.id.activity_lock_title);
        EditText input = locker.findViewById(R.id.activity_lock_pass_input);
        assertEquals(app.getString(R.string.lock_getting_pass_txt), title.getText().toString());

        input.setText("1111");
        locker.findViewById(R.id.activity_lock_submit).performClick();
        assertEquals(app.getString(R.string.wrong_lock_getting_pass_txt), title.getText().toString());
        assertEquals(Color.parseColor("#ff7a7a"), title.getCurrentTextColor());
        assertTrue(title.getAnimation() instanceof TranslateAnimation);
        assertEquals("", input.getText().toString());
        assertTrue(drainStarted(locker).isEmpty());
        assertFalse(locker.isFinishing());

        // The keyboard's Done key checks the code too.
        input.setText("2468");
        // The editor action listener handles IME_ACTION_DONE the same way the submit button does.
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertTrue(locker.isFinishing());
        // Success is recorded in MainPref, and the main screen reads it on its next start, so the
        // unlocked start below stays open and does not start the lock again.
        assertTrue(app.getSharedPreferences("MainPref", Context.MODE_PRIVATE).getBoolean("sw_passprotect_passed", false));
        Intent main = shadowOf(locker).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity unlocked = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle();
        assertFalse(unlocked.isFinishing());
        assertFalse(drainStarted(unlocked).contains(LockerActivity.class.getName()));
    }

    @Test
    public void passcodeRecoveryErasesTheAppData() {
        LockerActivity locker = lockedMainScreen();
        locker.findViewById(R.id.pass_recovery).performClick();
        idle();
        // The recovery button posts an AlertDialog; idling first makes it the latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.pass_recovery_reset),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow ActivityManager records a call to clear the application's user data, and that
        // record is how the erase is seen.
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }

    @Test
    public void defaultDialerRequestScreen() {
        RequireDefaultAppActivity screen = Robolectric.buildActivity(RequireDefaultAppActivity.class).setup().get();
        screen.findViewById(R.id.ok_require).performClick();
        // The OK button asks the system to make this package the default dialer, using
        // startActivityForResult.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, request.intent.getAction());
        assertEquals(app.getPackageName(), request.intent.getStringExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME));
        // receiveResult delivers the answer to the screen's onActivityResult; RESULT_OK continues
        // to the main screen and finishes.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // Refused or cancelled, the screen just closes.
        RequireDefaultAppActivity refused = Robolectric.buildActivity(RequireDefaultAppActivity.class).setup().get();
        refused.findViewById(R.id.ok_require).performClick();
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
        assertFalse(drainStarted(refused).contains(MainActivity.class.getName()));
        RequireDefaultAppActivity cancelled = Robolectric.buildActivity(RequireDefaultAppActivity.class).setup().get();
        cancelled.findViewById(R.id.cancel_required).performClick();
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void dialIntentOpensTheDialerActivityWhichClosesAtOnce() {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550001"));
        // The resolver reads the app's manifest, so exactly one activity must handle ACTION_DIAL
        // with a tel: URI, and it must be DialerActivity.
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(dial, 0);
        assertEquals(1, handlers.size());
        assertEquals(DialerActivity.class.getName(), handlers.get(0).activityInfo.name);
        // The activity finishes during setup itself, before any idle.
        assertTrue(Robolectric.buildActivity(DialerActivity.class, dial).setup().get().isFinishing());
    }

    @Test
    public void leavingTheAppWithSettingsOverTheMainScreenAsksForThePasscodeAgain() {
        // A passcode as the settings screen stores it, already entered.
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("sw_passprotect", true)
                .putString("passprotect", Utility.randomPass("2468")).apply();
        Utility.setPasscode(app, "2468");
        SharedPreferences mainPrefs = app.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        mainPrefs.edit().putBoolean("sw_passprotect_passed", true).apply();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.action_settings));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // Lifecycle order of one activity covering another: main pauses, settings comes up, and
        // only then does main stop; the flag must survive that, since settings is still on screen.
        main.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        idle();
        main.stop();
        assertTrue(mainPrefs.getBoolean("sw_passprotect_passed", false));

        // Home: settings stops too, and nothing of the app is on screen.
        settings.pause().stop();
        assertFalse(mainPrefs.getBoolean("sw_passprotect_passed", true));
        // Back again and back to the main screen, which hands over to the lock.
        settings.restart().resume().pause();
        drainStarted(main.get());
        main.restart().resume();
        idle();
        // With the flag now false, main's resume hands over to the lock again.
        assertTrue(drainStarted(main.get()).contains(LockerActivity.class.getName()));
    }
}
