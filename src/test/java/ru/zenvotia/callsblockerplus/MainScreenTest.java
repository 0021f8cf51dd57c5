/*
 * Robolectric tests of MainActivity as the user meets it: the three tabs, the navigation drawer
 * with its items and switches, the theme dialog and the toolbar menu. setUp grants the phone and
 * contact permissions the switches need and deletes the database rows an earlier test left,
 * because DBManager's data source lives for the whole process. The drawer switches write to the
 * multiprocess default preferences, and the tests read those back. The controller field keeps the
 * current ActivityController, so a test can reach the activity that a theme change recreates. Each
 * helper performs a menu action or a tap and then idles the main looper, so that posted UI updates
 * settle before the asserts.
 */
package ru.zenvotia.callsblockerplus;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;


import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.fragments.Blacklist;
import ru.zenvotia.callsblockerplus.fragments.BlacklistOut;
import ru.zenvotia.callsblockerplus.fragments.Logs;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.utils.Utility;

import static ru.zenvotia.callsblockerplus.ListsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the app starts it: its tabs, the drawer (tabs, switches, theme, share) and
 * the options menu (about, support, exit).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    /**
     * The same multiprocess default preferences the drawer switches write, so each test can read a
     * switch's result straight after a tap.
     */
    private MultiprocessPreferences.MultiprocessSharedPreferences prefs;
    /**
     * Set by start(); after the theme dialog recreates the screen, get() returns the new instance,
     * as the theme test checks.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = MultiprocessPreferences.getDefaultSharedPreferences(app);
        // The incoming-blocking switch can only turn on with these granted; the permission tests
        // then deny one of them on top of this grant.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        // The database helper is a process-wide singleton: rows of an earlier test are still there.
        for (DBRecord r : DBManager.getDataSource(app).read()) {
            DBManager.getDataSource(app).delete(r);
        }
    }

    @Test
    public void mainScreenOpensWithThreeTabsAndTheDrawerSwitchesThem() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The tab strip keeps its tab views inside its first child, so that child's children are
        // the tabs in order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals(app.getString(R.string.blacklist), ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals(app.getString(R.string.blocked_outgoing_numbers), ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals(app.getString(R.string.title_logs), ((TextView) tabs.getChildAt(2)).getText().toString());
        assertEquals(0, pager.getCurrentItem());
        // The two list fragments are found by the tags MainActivity publishes, which ties the
        // tests to the tags the activity itself uses.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.getTabFragmentIn()) instanceof Blacklist);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.getTabFragmentOut()) instanceof BlacklistOut);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer is opened first, so the later check that picking an item closes it means
        // something.
        drawer.openDrawer(GravityCompat.START);
        drawerItem(activity, R.id.nav_logs);
        assertEquals(2, pager.getCurrentItem());
        // Tab 2 is the logs page, taken from the pager's adapter by position.
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(2) instanceof Logs);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        drawerItem(activity, R.id.nav_blacklist_out);
        assertEquals(1, pager.getCurrentItem());
        drawerItem(activity, R.id.nav_blacklist_in);
        assertEquals(0, pager.getCurrentItem());
        // A tap on a tab header also moves the pager; the idle runs posted work before the
        // position is read.
        tabs.getChildAt(2).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void drawerSwitchesWriteTheirPreferencesAndTheListHeadersFollow() {
        MainActivity activity = start();
        TextView incomingText = activity.findViewById(R.id.nothing_text);
        TextView outgoingText = activity.findViewById(R.id.nothing_text_out);
        assertEquals(app.getString(R.string.list_is_empty), incomingText.getText().toString());

        SwitchCompat incoming = toggle(activity, R.id.nav_block_incoming_calls);
        // Every preference read passes the opposite of the expected value as its default, so a key
        // that was never written fails the check.
        assertFalse(prefs.getBoolean("block_incoming_calls", true));
        // The empty incoming list's header text tells why it is empty: blocking is off rather than
        // the list having no rows.
        assertEquals(app.getString(R.string.nothing_incoming_blocked), incomingText.getText().toString());
        toggle(activity, R.id.nav_block_incoming_calls);
        assertTrue(prefs.getBoolean("block_incoming_calls", false));
        assertEquals(app.getString(R.string.list_is_empty), incomingText.getText().toString());

        toggle(activity, R.id.nav_block_outgoing_calls);
        assertFalse(prefs.getBoolean("block_outgoing_calls", true));
        assertEquals(app.getString(R.string.nothing_outgoing_blocked), outgoingText.getText().toString());

        toggle(activity, R.id.nav_whitelist);
        assertFalse(prefs.getBoolean("whiteinblack", true));

        // This switch is inverted: checked means the app is on, while its key unblockall is true
        // when the app is off.
        SwitchCompat appOn = toggle(activity, R.id.nav_unblockall_inverse);
        assertFalse(appOn.isChecked());
        assertTrue(prefs.getBoolean("unblockall", false));
        // With the app off, the incoming switch is disabled and both list headers say the app is
        // disabled; switching the app back on restores the list_is_empty text.
        assertFalse(incoming.isEnabled());
        assertEquals(app.getString(R.string.application_is_now_disabled), incomingText.getText().toString());
        assertEquals(app.getString(R.string.application_is_now_disabled), outgoingText.getText().toString());
        toggle(activity, R.id.nav_unblockall_inverse);
        assertFalse(prefs.getBoolean("unblockall", true));
        assertTrue(incoming.isEnabled());
        assertEquals(app.getString(R.string.list_is_empty), incomingText.getText().toString());
    }

    @Test
    public void scheduleSwitchIsRefusedWhileItsStartEqualsItsEndAndTheHeaderShowsIt() {
        // Puts one record with direction in into the database before the screen starts.
        Utility.addDBRecord(app, "5551234", "Bob", "00", "", ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf",
                "false", "00", "00", "b", "00", "", "", "", DBManager.getDataSource(app), "", "", "in", "test");
        MainActivity activity = start();
        View header = activity.findViewById(R.id.ll_header);

        // With no schedule times written, the start equals the end, so the switch refuses: it
        // stays off, commonsch is false, a toast explains why and the header stays hidden.
        SwitchCompat schedule = toggle(activity, R.id.nav_schedule);
        assertFalse(schedule.isChecked());
        assertFalse(prefs.getBoolean("commonsch", true));
        assertEquals(app.getString(R.string.schedule_is_not_set_time_the_same), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, header.getVisibility());

        // From 0800 till 1730 the times differ, so the same tap now turns the schedule on and
        // shows the header.
        prefs.edit().putString("commonschFrom", "0800").putString("commonschTill", "1730").apply();
        toggle(activity, R.id.nav_schedule);
        assertTrue(schedule.isChecked());
        assertTrue(prefs.getBoolean("commonsch", false));
        assertEquals(View.VISIBLE, header.getVisibility());
        String headerText = ((TextView) activity.findViewById(R.id.ll_text)).getText().toString();
        // The check only needs 8:00 somewhere in the header, so it holds whether the start hour is
        // shown as 8:00 or 08:00.
        assertTrue(headerText, headerText.contains("8:00"));
    }

    @Test
    public void themeDialogRecreatesTheScreenInTheOtherTheme() {
        MainActivity activity = start();
        // The screen starts dark, which is why the theme dialog preselects position 1.
        assertFalse(isLightTheme(activity));
        drawerItem(activity, R.id.nav_theme);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, items.getCheckedItemPosition());
        // performItemClick with the adapter's own view for position 0 acts as a tap on the first
        // choice, the light theme.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        idle();

        // The dialog's choice recreates the activity, and the controller now holds the new
        // instance.
        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertTrue(isLightTheme(recreated));
        // The choice is kept as light_theme under app_theme; the recreated screen still has its
        // pager.
        assertEquals("light_theme", prefs.getString("app_theme", ""));
        assertNotNull(recreated.findViewById(R.id.pager));
    }

    @Test
    public void aboutSupportShareAndExitFromTheMenus() {
        MainActivity activity = start();
        optionsItem(activity, R.id.action_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The about message begins with the app's name.
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().startsWith(app.getString(R.string.app_name)));
        about.dismiss();

        optionsItem(activity, R.id.action_support);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals(Intent.ACTION_SENDTO, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        drawerItem(activity, R.id.nav_share);
        // The share intent is read from the application's started queue.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text contains the package name.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));

        // Leaving the screen also clears the ringer state kept for a blocked call.
        prefs.edit().putString("ringerModeList", "2").apply();
        optionsItem(activity, R.id.action_exit);
        assertTrue(activity.isFinishing());
        // finish() alone runs no lifecycle callbacks here, so the controller drives pause, stop
        // and destroy before the key is checked.
        controller.pause().stop().destroy();
        assertFalse(prefs.contains("ringerModeList"));
    }

    @Test
    public void withoutPhonePermissionsTheIncomingSwitchStaysOffAndAsksForThem() {
        // Without ANSWER_PHONE_CALLS, tapping the incoming switch leaves it off and its preference
        // false, and the screen requests permissions instead.
        shadowOf(app).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        MainActivity activity = start();
        SwitchCompat incoming = toggle(activity, R.id.nav_block_incoming_calls);
        assertFalse(incoming.isChecked());
        assertFalse(prefs.getBoolean("block_incoming_calls", true));
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    /** A grant of READ_PHONE_STATE alone under the code turns blocking off and asks for the rest. */
    private void regrantAsksForWhatIsMissingAndBlockingComesBackOn(MainActivity activity, int code) {
        // With only READ_PHONE_STATE in the result, blocking stays off and the screen requests
        // what is still missing.
        grant(activity, code, Manifest.permission.READ_PHONE_STATE);
        assertFalse(prefs.getBoolean("block_incoming_calls", true));

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        // Granting exactly what was asked, under the request code the screen chose, turns incoming
        // blocking back on.
        grant(activity, asked.requestCode, asked.requestedPermissions);
        assertTrue(prefs.getBoolean("block_incoming_calls", false));
    }

    @Test
    public void aGrantUnderCode886WithoutTheCallLogAsksForItAndBlockingComesBackOn() {
        MainActivity activity = start();
        // The permission is denied after start, so the screen started with everything granted and
        // finds the gap only in the permission result.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        regrantAsksForWhatIsMissingAndBlockingComesBackOn(activity, 886);
    }

    @Test
    public void aGrantUnderCode81BeforeAndroidOWithoutTheCallPermissionAsksForItAndBlockingComesBackOn() {
        MainActivity activity = start();
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to API 25, N_MR1, because the branch under code 81 that asks for
        // CALL_PHONE applies before Android O.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            regrantAsksForWhatIsMissingAndBlockingComesBackOn(activity, 81);
        } finally {
            // The real SDK_INT is restored in finally, because the field is static and later tests
            // in the same process would otherwise see API 25.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private MainActivity start() {
        // setup runs create, start and resume; the controller is kept for tests that drive later
        // lifecycle steps or follow a recreate.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** The user allows these permissions in the system dialog of this request code. */
    private void grant(MainActivity activity, int requestCode, String... permissions) {
        // The shadow grant comes first, so the screen's own permission checks agree with the
        // results it is handed.
        shadowOf(app).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(requestCode, permissions, results);
        idle();
    }

    private static void drawerItem(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Taps the switch of a drawer item and returns it. */
    private static SwitchCompat toggle(MainActivity activity, int id) {
        // A drawer switch is the menu item's action view; performClick flips it and fires its
        // listener.
        SwitchCompat view = (SwitchCompat) ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id).getActionView();
        view.performClick();
        idle();
        return view;
    }

    private static void optionsItem(MainActivity activity, int id) {
        // The toolbar with the action_bar id holds the options menu, and the item must exist, so a
        // missing item fails instead of doing nothing.
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertNotNull(menu.findItem(id));
        menu.performIdentifierAction(id, 0);
        idle();
    }

    private static boolean isLightTheme(MainActivity activity) {
        TypedValue value = new TypedValue();
        // The attribute must resolve and hold a nonzero value; a dark theme gives 0.
        return activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true) && value.data != 0;
    }
}
