/*
 * Main screen of the call blocker. It hosts the incoming, outgoing and log tabs in a ViewPager and
 * a navigation drawer whose switches edit the blocking preferences. It also runs the banner ads,
 * purchase, Remote Config and runtime-permission flows. Blocking state lives in the multiprocess
 * userPrefs and app bookkeeping in the static mainPrefs. Switches, drawer items and broadcast
 * receivers write those preferences and then call refreshBlacklist and refreshBlacklist_Out so the
 * tab fragments reload. onCreate builds views and receivers, onStart checks the default dialer and
 * phone permissions, onResume re-syncs the drawer through navBlockPreferences, and onDestroy
 * clears per-session flags and unregisters everything.
 */
package ru.zenvotia.callsblockerplus;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telecom.TelecomManager;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.ConfigUpdateListenerRegistration;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.yandex.mobile.ads.banner.BannerAdView;

import java.util.List;
import java.util.Objects;
import java.util.Random;

import pub.devrel.easypermissions.EasyPermissions;

import ru.zenvotia.callsblockerplus.adapters.TabsPagerAdapter;
import ru.zenvotia.callsblockerplus.billingrepo.BillingHelper;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.fragments.Blacklist;
import ru.zenvotia.callsblockerplus.fragments.BlacklistOut;
import ru.zenvotia.callsblockerplus.ui.SlidingTabLayout;
import ru.zenvotia.callsblockerplus.utils.AdsUtility;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.TelephonyInfo;
import ru.zenvotia.callsblockerplus.utils.Utility;

/**
 * Implements the add-dialog callbacks (callback, callbackAll and the refresh methods) and the
 * EasyPermissions grant and deny callbacks. Both kinds of callback end in reloading tabs or
 * re-syncing the drawer.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, Interfaces.AddDialogListener, EasyPermissions.PermissionCallbacks {
    /**
     * Static so that BillingErrorReceiver and the static detectDualSim can read it. It is assigned in
     * onCreate, onStart and debugPurchaseDialog, and must be set before either of those readers
     * runs.
     */
    static SharedPreferences mainPrefs;
    /**
     * Static and therefore shared by every instance. It becomes false only in
     * showDialerOfferIfNeeded, when the offer is enabled and another package is the default
     * dialer. While false, navBlockPreferences keeps the incoming switch off and disabled.
     * onDefaultDialerResult sets it back on RESULT_OK.
     */
    static boolean isDefaultCallApp = true;
    /**
     * While false, showDialerOfferIfNeeded skips the default-dialer comparison and treats the app
     * as the default call app.
     */
    static boolean isDialerOfferEnabled = false;
    private ViewPager viewPager;
    TabsPagerAdapter tabsPagerAdapter;
    /**
     * Multiprocess preferences holding the blocking keys: block_incoming_calls,
     * block_outgoing_calls, blockall, unblockall, commonsch, whiteinblack and others. Every switch
     * and drawer toggle reads and writes these keys.
     */
    MultiprocessPreferences.MultiprocessSharedPreferences userPrefs;
    NavigationView navView;
    /**
     * Drawer switches are the action views of drawer menu items. Each call to navBlockPreferences
     * fetches them again, and they are null until it first runs. blockOutgoingSwitch and
     * blockAllOutSwitch are null-checked wherever they are used; the incoming, schedule and
     * whitelist switches are not.
     */
    SwitchCompat blockIncomingSwitch;
    SwitchCompat blockOutgoingSwitch;
    SwitchCompat blockAllOutSwitch;
    SwitchCompat unblockAllSwitch;
    SwitchCompat scheduleSwitch;
    SwitchCompat whitelistSwitch;
    ActionBarDrawerToggle drawerToggle;
    ActionBar actionBar;
    RelativeLayout adLayout;
    /**
     * Created and registered only for unpaid users by setupFullVersionAds. For paid users they
     * stay null, which is why onDestroy checks each one before unregistering.
     */
    BroadcastReceiver thanksReceiver;
    BroadcastReceiver adsReceiver;
    BroadcastReceiver billingErrorReceiver;
    /** The realtime config listener of this activity, removed at onDestroy. */
    ConfigUpdateListenerRegistration configUpdateRegistration;
    /**
     * At most one of the two banners is created in a given run, depending on the ad-network flags
     * in mainPrefs.
     */
    BannerAdView yandexBanner;
    AdView adMobBanner;
    Context appContext;
    /**
     * Toast throttles shared with ThanksReceiver, BillingErrorReceiver and their reset tasks.
     * onResume sets both back to true on every resume.
     */
    boolean thanksAllowed = true;
    boolean billingErrorAllowed = true;
    /**
     * Static fragment tags of the incoming and outgoing blacklist tabs. The static refresh and
     * add-dialog helpers look the fragments up by these tags and do nothing when no fragment
     * carries the tag.
     */
    static String tabFragmentIn;

    public static String getTabFragmentIn() {
        return tabFragmentIn;
    }

    public static String getTabFragmentOut() {
        return tabFragmentOut;
    }

    static String tabFragmentOut;

    /**
     * Instance setters that write the static tags, so the most recent call wins for all instances.
     */
    public void setTabFragmentIn(String tabFragmentIn) {
        MainActivity.tabFragmentIn = tabFragmentIn;
    }

    public void setTabFragmentOut(String tabFragmentOut) {
        MainActivity.tabFragmentOut = tabFragmentOut;
    }

    /**
     * Reloads both blacklist tabs when the ACTION_REFRESH_LIST_IN_BLACLIST broadcast arrives. It
     * is registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshBlacklist(MainActivity.this);
            refreshBlacklist_Out(MainActivity.this);
        }
    };

    /**
     * Does the same reload and then re-syncs the drawer switches. The sync sits in its own try, so
     * a failure there is logged after both tabs have already reloaded.
     */
    BroadcastReceiver refreshAndNavReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshBlacklist(MainActivity.this);
            refreshBlacklist_Out(MainActivity.this);
            try {
                navBlockPreferences(navView);
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }
    };

    /**
     * Copies Remote Config values into MainPref: three Yandex-instead-of-AdMob flags, the IP and
     * country lookup links with the country response string, and the premium-check flag. It runs
     * after the startup fetch (onConfigFetched) and after each realtime activation
     * (ActivateConfigListener). It opens MainPref itself instead of using the static mainPrefs, so
     * it does not depend on that field being set. Each key is applied with its own editor.
     */
    final void applyRemoteConfig(FirebaseRemoteConfig firebaseRemoteConfig) {
        SharedPreferences mainPrefs2 = this.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        mainPrefs2.edit().putBoolean("showYandexAdInsteadOfAdmob", firebaseRemoteConfig.getBoolean("callsblocker_showYandexAdInsteadOfAdmob")).apply();
        mainPrefs2.edit().putBoolean("showYandexAdInsteadOfAdmobOnlyInRussia", firebaseRemoteConfig.getBoolean("callsblocker_showYandexAdInsteadOfAdmobOnlyInRussia")).apply();
        mainPrefs2.edit().putBoolean("showYandexAdInsteadOfAdmobOnlyInOFAC", firebaseRemoteConfig.getBoolean("callsblocker_showYandexAdInsteadOfAdmobOnlyInOFAC")).apply();
        mainPrefs2.edit().putString("def_link_fetch_ip", firebaseRemoteConfig.getString("autodialer2_default_link_to_fetch_ip")).apply();
        mainPrefs2.edit().putString("def_link_fetch_country_by_ip", firebaseRemoteConfig.getString("autodialer2_default_link_fetch_country_by_ip")).apply();
        mainPrefs2.edit().putString("def_link_fetch_country_by_ip_response_string", firebaseRemoteConfig.getString("autodialer2_default_link_fetch_country_by_ip_response_string")).apply();
        mainPrefs2.edit().putBoolean("callsblocker_enabledCheckPremiumAfter3Days", firebaseRemoteConfig.getBoolean("callsblocker_enabledCheckPremiumAfter3Days")).apply();
        Logger.d("COU_ showYandexAdInsteadOfAdmob=" + mainPrefs2.getBoolean("showYandexAdInsteadOfAdmob", false));
        Logger.d("COU_ showYandexAdInsteadOfAdmobOnlyInRussia=" + mainPrefs2.getBoolean("showYandexAdInsteadOfAdmobOnlyInRussia", false));
        Logger.d("COU_ showYandexAdInsteadOfAdmobOnlyInOFAC=" + mainPrefs2.getBoolean("showYandexAdInsteadOfAdmobOnlyInOFAC", false));
    }

    /**
     * Greys out the drawer switches when blocking is turned off as a whole, leaving their checked
     * states as they are. It dereferences the incoming, schedule and whitelist switches without a
     * check, so navBlockPreferences must have run first.
     */
    private void disableBlockSwitches() {
        blockIncomingSwitch.setEnabled(false);

        if (blockOutgoingSwitch != null) {
            blockOutgoingSwitch.setEnabled(false);
        }
        if (blockAllOutSwitch != null) {
            blockAllOutSwitch.setEnabled(false);
        }

        scheduleSwitch.setEnabled(false);
        whitelistSwitch.setEnabled(false);
    }

    /**
     * Re-enables the drawer switches and reloads their checked states from userPrefs when blocking
     * is turned back on. Any exception, such as a switch that is still null, is logged and ends
     * the restore at that step, leaving the later switches untouched.
     */
    private void restoreBlockSwitches() {
        try {
            blockIncomingSwitch.setEnabled(true);
            blockIncomingSwitch.setChecked(userPrefs.getBoolean("block_incoming_calls", true));

            if (blockOutgoingSwitch != null) {
                blockOutgoingSwitch.setEnabled(true);
            }
            if (blockAllOutSwitch != null) {
                blockAllOutSwitch.setEnabled(true);
            }

            if (blockOutgoingSwitch != null) {
                blockOutgoingSwitch.setChecked(userPrefs.getBoolean("block_outgoing_calls", false));
            }
            if (blockAllOutSwitch != null) {
                blockAllOutSwitch.setChecked(userPrefs.getBoolean("blockall_out", false));
            }

            // A set blockall overrides the values just loaded. Example: with blockall=true and
            // block_outgoing_calls=false, outgoing is still shown checked and disabled.
            if (userPrefs.getBoolean("blockall", false)) {
                blockIncomingSwitch.setChecked(true);
                blockIncomingSwitch.setEnabled(false);
                if (blockOutgoingSwitch != null) {
                    blockOutgoingSwitch.setEnabled(false);
                    blockOutgoingSwitch.setChecked(true);
                }
                if (blockAllOutSwitch != null) {
                    blockAllOutSwitch.setEnabled(false);
                    blockAllOutSwitch.setChecked(true);
                }
            } else {
                blockIncomingSwitch.setEnabled(true);
                if (blockOutgoingSwitch != null) {
                    blockOutgoingSwitch.setEnabled(true);
                }
                if (blockAllOutSwitch != null) {
                    blockAllOutSwitch.setEnabled(true);
                }
            }

            scheduleSwitch.setEnabled(true);
            scheduleSwitch.setChecked(userPrefs.getBoolean("commonsch", false));

            whitelistSwitch.setEnabled(true);
            whitelistSwitch.setChecked(userPrefs.getBoolean("whiteinblack", true));
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Theme picker with light at index 0 and dark at index 1. A row click goes to
     * ThemeDialogClickListener, and onThemeSelected maps the index to the stored value. Cancel
     * only dismisses the dialog.
     */
    private void showThemeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getResources().getString(R.string.theme));
        String[] items = new String[]{getString(R.string.theme_light), getString(R.string.theme_dark)};
        // Example: app_theme is missing, so it defaults to dark_theme and row 1 is preselected.
        // With light_theme stored, row 0 is preselected.
        int selectedItem = userPrefs.getString("app_theme", "dark_theme").equalsIgnoreCase("dark_theme") ? 1 : 0;
        builder.setSingleChoiceItems(items, selectedItem, new ThemeDialogClickListener(this));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The dialog's buttons exist only after show(), so recolouring is done afterwards and only
        // if the dialog is actually showing.
        if (dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAlertDialogButtonText));
        }
    }

    /**
     * Continues once the phone permissions are granted, called from onPermissionsGranted. It marks
     * blocking active, re-syncs the drawer and posts the dual-SIM check to the current thread's
     * looper, so the check runs after this callback returns.
     */
    private void initAfterPermissions() {
        Logger.d("BBE_ granted");
        // setActiveState runs only while from_preference_ax_granted is false, which is its
        // default.
        if (!userPrefs.getBoolean("from_preference_ax_granted", false)) {
            userPrefs.edit().putBoolean("from_preference_ax_granted", false).apply();
            setActiveState(this, userPrefs);
        }
        try {
            navBlockPreferences(navView);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        try {
            Handler handler = new Handler();
            try {
                handler.post(new Runnable() {
                    public void run() {
                        MainActivity.detectDualSim(MainActivity.this.getApplicationContext());
                    }
                });
            } catch (Exception err) {
                Logger.e(err.getMessage());
            }
        } catch (Exception e2) {
            Logger.e(e2.getMessage());
        }
    }

    /**
     * adLayout is assigned only for unpaid users in setupFullVersionAds, hence the null check.
     */
    private void hideAdLayout() {
        View view = adLayout;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Looks nav_view up again and stores it in navView, then hides the remove-ads drawer item. It
     * is used once the user is known to have paid and when the ads broadcast asks to hide ads.
     */
    private void hideNoAdsItem() {
        navView = findViewById(R.id.nav_view);
        navView.getMenu().findItem(R.id.nav_no_ads).setVisible(false);
    }

    /**
     * Both drawer callbacks reset the action bar title to the app name. The toggle must exist
     * before onPostCreate syncs it and before onConfigurationChanged and onOptionsItemSelected use
     * it; those two do not null-check it.
     */
    private void setupDrawerToggle() {
        final String title = getString(R.string.app_name);
        if (actionBar == null) {
            actionBar = getSupportActionBar();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            }
        };
        drawer.addDrawerListener(drawerToggle);
    }

    /**
     * Asks the BillingHelper singleton for the user's purchases. requireNonNull throws a
     * NullPointerException out of onCreate if the singleton is absent.
     */
    private void fetchPurchases() {
        Objects.requireNonNull(BillingHelper.getInstance()).fetchPurchasedProducts(this);
    }

    /**
     * Returns true when a required runtime phone permission is missing. API 26+ requires
     * READ_PHONE_STATE, ANSWER_PHONE_CALLS, READ_CALL_LOG and CALL_PHONE; API 23-25 requires only
     * READ_PHONE_STATE and CALL_PHONE. Below 23 there are no runtime grants, so the result is
     * false. Example: on API 28 with READ_CALL_LOG denied the result is true; on API 24 with the
     * two permissions granted it is false. The same two sets are requested with codes 800 and 80
     * throughout the class.
     */
    private boolean lacksPhonePermissions() {
        int sdk = VERSION.SDK_INT;
        boolean lackPhone = false;
        if (sdk >= VERSION_CODES.M) {
            if (sdk >= VERSION_CODES.O) {
                lackPhone =
                        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED;
            } else {
                lackPhone = (
                        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                );
            }
            return lackPhone;
        }
        return false;
    }

    /**
     * Click entry to the purchase flow; the clicked view is not used.
     */
    void startPurchaseFlow(View view) {
        initPayProcedure();
    }

    /**
     * Stores the chosen theme and sets theme_changed before recreating. onDestroy therefore treats
     * the coming destroy as a theme switch and keeps the password pass, and onResume later clears
     * the flag. An index other than 0 or 1 leaves app_theme unchanged but still recreates the
     * activity.
     */
    void onThemeSelected(DialogInterface dialog, int which) {
        if (which == 0) {
            userPrefs.edit().putString("app_theme", "light_theme").apply();
        }
        if (which == 1) {
            userPrefs.edit().putString("app_theme", "dark_theme").apply();
        }
        mainPrefs.edit().putBoolean("theme_changed", true).apply();
        recreate();
        dialog.dismiss();
    }

    /**
     * Handles a toggle of the schedule switch. Turning it on is accepted only when the from and
     * till times differ or day-based scheduling is on. Otherwise commonsch stays false, a toast
     * explains why and the switch is flipped back. Only the incoming tab is reloaded afterwards.
     */
    void onScheduleToggled(CompoundButton buttonView, boolean isChecked) {
        Logger.d("QWS_ onCheckedChanged schedule" + isChecked);
        Logger.d("QWS_ COMMONSCH_BYDAYS=" + userPrefs.getBoolean("commonsch_bydays", false));

        if (isChecked) {
            String timeFrom = userPrefs.getString("commonschFrom", "0000");
            String timeTill = userPrefs.getString("commonschTill", "0000");
            // Example: commonschFrom and commonschTill both at their default 0000 with
            // commonsch_bydays false means the schedule is refused. With 2200 and 0700 it is
            // accepted.
            if (timeFrom.equalsIgnoreCase(timeTill) && !userPrefs.getBoolean("commonsch_bydays", false)) {
                userPrefs.edit().putBoolean("commonsch", false).apply();
                Toast.makeText(appContext, R.string.schedule_is_not_set_time_the_same, Toast.LENGTH_LONG).show();
                scheduleSwitch.setChecked(false);
            } else {
                userPrefs.edit().putBoolean("commonsch", true).apply();
            }
        } else {
            userPrefs.edit().putBoolean("commonsch", false).apply();
        }
        refreshBlacklist(this);
    }

    /**
     * The argument is ignored. The result is always the white colour resource resolved against the
     * application context.
     */
    int getWhiteColor(int attrIgnored) {
        return ContextCompat.getColor(appContext, R.color.white);
    }

    /**
     * Completion of the startup fetchAndActivate. On success the Boolean result reports whether
     * newly fetched values were activated. The values are applied either way, so after a failed
     * fetch MainPref receives the currently active or default values.
     */
    void onConfigFetched(FirebaseRemoteConfig firebaseRemoteConfig, Task task) {
        if (task.isSuccessful()) {
            Logger.d("Fetch success Config params updated: " + ((Boolean) task.getResult()).booleanValue());
        } else {
            Logger.d("Fetch failed");
        }
        applyRemoteConfig(firebaseRemoteConfig);
    }

    /**
     * Result of the change-default-dialer screen. Only RESULT_OK marks the app as the default and
     * restores active blocking. A cancel leaves isDefaultCallApp false and blocking off, as
     * showDialerOfferIfNeeded left it.
     */
    void onDefaultDialerResult(FragmentActivity activity, ActivityResult activityResult) {
        int resCode = activityResult.getResultCode();
        Logger.d("GGR_  onActivityResult");
        Logger.d("ABC_ ZVE_ resCode=" + resCode);
        if (resCode == Activity.RESULT_OK) {
            activityResult.getData();
            Logger.d("ZVE_ HYT_ REQUEST_CODE_SET_DEFAULT_DIALER resultCode OK");
            isDefaultCallApp = true;
            setActiveState(activity, userPrefs);
        }
    }

    /**
     * Re-runs dual-SIM detection against the application context. detectDualSim writes into the
     * static mainPrefs, so that field has to be set already.
     */
    void refreshSim() {
        detectDualSim(getApplicationContext());
    }

    /**
     * Called from onStart. Unless the offer is enabled and the device runs API 26+, the app simply
     * counts as the default call app. Otherwise the system's default dialer package is compared
     * with this package. If they differ, blocking is switched off and a dialog asks the user to
     * make this app the default, with OK opening the system request. If they match,
     * isDefaultCallApp becomes true.
     */
    private void showDialerOfferIfNeeded(AppCompatActivity activity, MultiprocessPreferences.MultiprocessSharedPreferences prefs) {
        Logger.d("OPS_ offerReplacingToThis");
        if (!isDialerOfferEnabled || VERSION.SDK_INT < VERSION_CODES.O) {
            isDefaultCallApp = true;
            return;
        }

        String packageName = activity.getPackageName();
        Logger.d("OPS_ offerReplacingToThis packageName=" + packageName);
        TelecomManager telecomManager = activity.getSystemService(TelecomManager.class);
        Objects.requireNonNull(telecomManager);
        String currentPackageName = telecomManager.getDefaultDialerPackage();
        // Mismatch path: isDefaultCallApp is cleared before setUnactiveState and the dialog, so a
        // later navBlockPreferences keeps the incoming switch disabled until the user accepts.
        if (!currentPackageName.equals(packageName)) {
            Logger.d("OPS_ offerReplacingToThis here 9");
            isDefaultCallApp = false;
            setUnactiveState(activity, prefs);


            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            TextView text1 = new TextView(activity);
            text1.setText(R.string.intro_request_default_app);
            text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.very_big));
            text1.setPadding(12, 20, 12, 20);
            text1.setGravity(Gravity.CENTER);
            text1.setTextColor(Utility.getAttr(activity, R.attr.textColor));


            TextView text2 = new TextView(activity);
            text2.setText("/n" + Utility.fromHtml(activity.getResources().getString(R.string.intro_request_default_app_link)));
            text2.setMovementMethod(LinkMovementMethod.getInstance());


            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(text1);
            layout.addView(text2);
            builder.setView(layout);


            DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            };
            builder.setNegativeButton(android.R.string.cancel, dismissListener);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        requestChangeDefaultDialer(activity, packageName);
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            // apply color for buttons
            if (alert.isShowing()) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorAlertDialogButtonText));
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorAlertDialogButtonText));
            }
        } else {
            isDefaultCallApp = true;
        }
    }

    /**
     * Starts a new PhoneBook task on the shared thread-pool executor for each call. Rebuilds
     * triggered from onStart, the add dialogs and callbackRefreshContactsDB can therefore run in
     * parallel, and no caller waits for the result.
     */
    private static void refreshContactsDb(Context context) {
        new PhoneBook(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Registered only for unpaid users. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from
     * this app. A failed registration is logged, and onDestroy's unregister attempt then logs its
     * own failure.
     */
    private void registerBillingErrorReceiver() {
        billingErrorReceiver = new BillingErrorReceiver(this);
        try {
            ContextCompat.registerReceiver(this, billingErrorReceiver, new IntentFilter("ACTION_BILLING_CONNECTION_ERROR"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            Logger.e("e:" + e.getLocalizedMessage());
        }
    }

    /**
     * Listens for ACTION_BROADCAST_SHOW_ADS. When EXTRA_BROADCAST_SHOW_ADS is true it builds a
     * banner into adLayout. When false it closes the banner of the network the flags select, hides
     * the remove-ads drawer item and hides the ad area.
     */
    private void registerAdsReceiver() {
        Logger.d("BBL_ SDC_ registerReceiverShowAds");
        adsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras().getBoolean("EXTRA_BROADCAST_SHOW_ADS", false)) {
                    // Network choice: Yandex if any of isShowYandexOnlyInOFAC,
                    // isShowYandexOnlyInRussia or showYandexAdInsteadOfAdmob is true, AdMob
                    // otherwise. setupFullVersionAds uses the same rule.
                    if (!(mainPrefs.getBoolean("isShowYandexOnlyInOFAC", false) || mainPrefs.getBoolean("isShowYandexOnlyInRussia", false) || mainPrefs.getBoolean("showYandexAdInsteadOfAdmob", false))) {
                        Logger.d("GGR_1 COU_ google banner");
                        adMobBanner = AdsUtility.getInstance().adMobBanner(context, adLayout, "YOUR_ADMOB_BANNER_AD_UNIT_ID", AdSize.BANNER);
                    } else {
                        Logger.d("GGR_1 COU_ yandex banner");
                        yandexBanner = AdsUtility.getInstance().adYandexBanner(context, adLayout);
                    }
                } else {
                    // A missing extra counts as false and takes this hide path. Each close call is
                    // skipped when that banner was never created.
                    Logger.d("BBL_ SDC_  recreate");
                    if (!(mainPrefs.getBoolean("isShowYandexOnlyInOFAC", false) || mainPrefs.getBoolean("isShowYandexOnlyInRussia", false) || mainPrefs.getBoolean("showYandexAdInsteadOfAdmob", false))) {
                        Logger.d("GGR_1 COU_ google banner");
                        if (adMobBanner != null) {
                            AdsUtility.getInstance().closeAdMobBanner(adMobBanner);
                        }
                    } else {
                        Logger.d("GGR_1 COU_ yandex banner");
                        if (yandexBanner != null) {
                            AdsUtility.getInstance().closeAdYandexBanner(yandexBanner);
                        }
                    }
                    hideNoAdsItem();

                    hideAdLayout();
                }
            }
        };
        ContextCompat.registerReceiver(this, adsReceiver, new IntentFilter("ACTION_BROADCAST_SHOW_ADS"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Registered only for unpaid users. The receiver shows one thank-you toast per throttle window
     * and is unregistered in onDestroy.
     */
    private void registerThanksReceiver() {
        thanksReceiver = new ThanksReceiver(this);
        try {
            ContextCompat.registerReceiver(this, thanksReceiver, new IntentFilter("ACTION_SHOW_THANKS_TOAST"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            Logger.e("e:" + e.getLocalizedMessage());
        }
    }

    /**
     * Configures Remote Config, starts the first fetchAndActivate and registers the realtime
     * listener. Any exception here is logged and leaves configUpdateRegistration null, which
     * onDestroy allows for.
     */
    private void setupRemoteConfig() {
        try {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // With a 3600 s minimum interval, a fetch within an hour of the last successful one is
            // served from the cache.
            firebaseRemoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600L)
                    .build());
            firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_firebase_defaults);

            // The listener is bound to this activity, so the Tasks API removes it when the
            // activity stops, and a fetch finishing after that is not applied here.
            firebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(this, new RemoteConfigFetchListener(this, firebaseRemoteConfig));

            // The registration handle is kept so onDestroy can remove the listener; otherwise
            // updates would keep calling into a destroyed activity.
            configUpdateRegistration = firebaseRemoteConfig.addOnConfigUpdateListener(new ConfigUpdateHandler(this, firebaseRemoteConfig));
        } catch (Exception e) {
            Logger.e("SIC_ e:" + e.getLocalizedMessage());
        }
    }

    /**
     * Opens the system change-default-dialer screen for the given package, and
     * DefaultDialerResultCallback receives the result. Below API 23 that request does not exist,
     * so the method returns without doing anything.
     */
    private void requestChangeDefaultDialer(FragmentActivity activity, String packageName) {
        if (VERSION.SDK_INT < VERSION_CODES.M) {
            return;
        }
        ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new DefaultDialerResultCallback(this, activity));
        Intent intent = new Intent("android.telecom.action.CHANGE_DEFAULT_DIALER");
        intent.putExtra("android.telecom.extra.CHANGE_DEFAULT_DIALER_PACKAGE_NAME", packageName);
        launcher.launch(intent);
    }

    /**
     * Switches blocking off by clearing the four incoming and outgoing block keys, unchecking the
     * switches that exist and reloading both tabs. unblockall, the schedule and the whitelist are
     * left untouched. It is used when permissions are missing or the app is not the default
     * dialer.
     */
    private void setUnactiveState(Activity activity, MultiprocessPreferences.MultiprocessSharedPreferences prefs) {
        Logger.d("ZVE_ here setUnActiveStateApp");

        Logger.d("DDO_ ZVE_ 14");
        prefs.edit().putBoolean("block_incoming_calls", false).apply();
        prefs.edit().putBoolean("blockall_in", false).apply();
        prefs.edit().putBoolean("block_outgoing_calls", false).apply();
        prefs.edit().putBoolean("blockall_out", false).apply();
        // setChecked fires the listener that navBlockPreferences attached last, but only if the
        // checked state actually changes. Unchecking here can therefore also write preferences or
        // start a permission request.
        if (blockIncomingSwitch != null) {
            blockIncomingSwitch.setChecked(false);
        }
        if (blockOutgoingSwitch != null) {
            blockOutgoingSwitch.setChecked(false);
        }
        if (blockAllOutSwitch != null) {
            blockAllOutSwitch.setChecked(false);
        }

        refreshBlacklist((FragmentActivity) activity);
        refreshBlacklist_Out((FragmentActivity) activity);
    }

    /**
     * Called from onStart. With phone permissions missing it turns blocking off and asks for the
     * set that matches the API level: code 800 on API 26+, code 80 below. The grant is handled in
     * onPermissionsGranted. With the permissions present it posts RefreshSimRunnable to the
     * current thread's looper.
     */
    private void checkPermissions() {
        Logger.d("ZVE_ startCheckPermissions isDefaultCallApp=" + isDefaultCallApp);
        if (lacksPhonePermissions()) {
            setUnactiveState(this, userPrefs);
            String rationale = "";
            if (VERSION.SDK_INT >= VERSION_CODES.O) {
                rationale = getString(R.string.rationale_permissions);
                EasyPermissions.requestPermissions(this, rationale, 800, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE);
            } else {
                rationale = getString(R.string.rationale_read_phone_state);
                EasyPermissions.requestPermissions(this, rationale, 80, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
            }
        } else {
            try {
                Handler handler = new Handler();
                try {
                    handler.post(new RefreshSimRunnable(this));
                } catch (Exception err) {
                    Logger.e("ERR:" + err.getMessage());
                }
            } catch (Exception e2) {
                Logger.e("ERR:" + e2.getMessage());
            }
        }
    }

    /**
     * Turns incoming blocking back on. It writes block_incoming_calls true, enables and checks the
     * incoming switch, syncs the outgoing switch with its stored value, re-runs
     * navBlockPreferences and reloads both tabs. Stored outgoing blocking is not changed. It is
     * called from onDefaultDialerResult and initAfterPermissions.
     */
    private void setActiveState(FragmentActivity activity, MultiprocessPreferences.MultiprocessSharedPreferences prefs) {
        Logger.d("ZVE_ here undoToActiveStateApp");
        if (blockOutgoingSwitch != null) {
            blockOutgoingSwitch.setChecked(prefs.getBoolean("block_outgoing_calls", false));
        }

        prefs.edit().putBoolean("block_incoming_calls", true).apply();
        if (blockIncomingSwitch != null) {
            blockIncomingSwitch.setEnabled(true);
            blockIncomingSwitch.setChecked(true);
        }
        navBlockPreferences(navView);
        Logger.d("ABC_ ZVE_ 2" + prefs.getBoolean("block_incoming_calls", true));
        refreshBlacklist(activity);
        refreshBlacklist_Out(activity);
    }

    /**
     * Requests READ_CONTACTS on API 23+ when it is not granted. The constant comes back as the
     * request code in onRequestPermissionsResult. When the permission is already granted, or the
     * device is below API 23, nothing is requested and no result ever arrives, so callers cannot
     * wait for one in that case.
     */
    public static void checkContactPermissions(Activity activity, int constant) {
        Logger.d("RRG_ here 5");
        if (VERSION.SDK_INT >= VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Logger.d("RRG_ here 6");
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, constant);
        }
    }

    /**
     * The request is made only when both READ_CALL_LOG and READ_CONTACTS are missing. If either is
     * granted, nothing is requested and no result arrives.
     */
    public static void checkReadCallLogAndContactsPermissions(Activity activity, int constant) {
        Logger.d("RRG_ here 1");
        if (VERSION.SDK_INT >= VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Logger.d("RRG_ here 2 constant=" + constant);
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            Manifest.permission.READ_CALL_LOG,
                            Manifest.permission.READ_CONTACTS
                    },
                    constant
            );
        }
    }

    /**
     * Same pattern for READ_CALL_LOG alone: no request, and no result, when it is granted or the
     * device is below API 23.
     */
    public static void checkReadCallLogPermissions(Activity activity, int constant) {
        Logger.d("RRG_ here 3 constants=" + constant);
        if (VERSION.SDK_INT >= VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            Logger.d("RRG_ here 4 constant=" + constant);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG}, constant);
        }
    }

    /**
     * Debug toggle dialog. It shows a random four-digit number and an input field, and it assigns
     * the static mainPrefs itself so the click handler can write even when no MainActivity has
     * been created.
     */
    public static void debugPurchaseDialog(Activity activity) {
        mainPrefs = activity.getSharedPreferences("MainPref", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(12, 20, 12, 20);
        layout.setBackgroundColor(Color.WHITE);

        TextView text1 = new TextView(activity);
        Random rand = new Random();
        // nextInt(9000) gives 0..8999, so adding 1000 yields 1000..9999 and the number always has
        // four digits.
        int rand_int1 = rand.nextInt(9000) + 1000;
        final String expected = String.valueOf(rand_int1);
        text1.setText(expected);
        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.huge));
        text1.setGravity(Gravity.CENTER);
        text1.setTextColor(Utility.getAttr(activity, R.attr.textColor));

        layout.addView(text1);
        final EditText input = new EditText(activity);
        input.setLines(1);
        input.setGravity(Gravity.CENTER_HORIZONTAL);

        layout.addView(input);

        builder.setView(layout);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String enteredNumber = input.getText().toString();
                // Example: with 4821 shown, entering 48211 opens the file log, turns debug logging
                // on and sets debug_purchase_inapp_enable. Entering 48210 clears the flag, turns
                // logging off and closes the log. Any other input changes nothing.
                if (enteredNumber.equalsIgnoreCase(expected + "1")) {
                    Logger.d("GGR_ enable debug true");
                    FileLog.open("sdcard/callsblockerplus.log", 2, 1000000);
                    Logger.debugLog(true);
                    mainPrefs.edit().putBoolean("debug_purchase_inapp_enable", true).apply();
                }
                if (input.getText().toString().equalsIgnoreCase(expected + "0")) {
                    Logger.d("GGR_ enable debug false");
                    mainPrefs.edit().putBoolean("debug_purchase_inapp_enable", false).apply();
                    Logger.debugLog(false);
                    FileLog.close();
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the add dialog on the incoming tab. Modes 1 and 3 first start a background contacts
     * rebuild, so the dialog opens without waiting for it; mode 2 skips the rebuild. Nothing
     * happens if no fragment carries the stored tag. onRequestPermissionsResult maps code 821 to
     * mode 1, 851 to mode 2 and 881 to mode 3.
     */
    public static void startDialogAddBlacklist(FragmentActivity activity, int mode) {
        String tabInFragment = getTabFragmentIn();
        Blacklist blacklist = (Blacklist) activity.getSupportFragmentManager().findFragmentByTag(tabInFragment);
        if (blacklist != null) {
            if (mode == 1 || mode == 3) {
                refreshContactsDb(activity.getApplicationContext());
            }
            blacklist.refreshList();
            blacklist.startDialogAddBlacklist();
        }
    }

    /**
     * Outgoing-tab counterpart of startDialogAddBlacklist, with the same mode rules. Codes 822,
     * 852 and 882 map to modes 1, 2 and 3.
     */
    public static void startDialogAddBlacklist_out(FragmentActivity activity, int mode) {
        String tabOutFragment = getTabFragmentOut();
        BlacklistOut blacklistOut = (BlacklistOut) activity.getSupportFragmentManager().findFragmentByTag(tabOutFragment);
        if (blacklistOut != null) {
            if (mode == 1 || mode == 3) {
                refreshContactsDb(activity.getApplicationContext());
            }
            blacklistOut.refreshList();
            blacklistOut.startDialogAddBlacklist_out();
        }
    }

    /**
     * Does something only on API 23+. Any failure to start the settings screen is logged, not
     * thrown.
     */
    public static void startRequestIgnoreBatteryOptimization(Context context) {
        Logger.d("GRT_ startRequestIgnoreBatteryOptimization");
        try {
            if (VERSION.SDK_INT >= VERSION_CODES.M) {
                Intent intent = new Intent();
                String packageName = context.getPackageName();
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    // If the app is already exempt, the general battery-optimization settings list
                    // opens. Otherwise the system is asked to exempt this package, identified by a
                    // package: URI.
                    if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                    } else {
                        intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                        intent.setData(Uri.parse("package:" + packageName));
                    }
                }
                // NEW_TASK is required because the context passed in may not be an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Logger.e("FRT_ er=" + e.getMessage());
        }
    }

    /**
     * Back closes an open drawer first. Only when the drawer is shut does the default back
     * handling run.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The toggle has to see configuration changes to keep its drawer icon in step. The drawer
     * switches are then rebuilt from preferences.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
        try {
            navBlockPreferences(navView);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Order matters in this method. The theme is set before super.onCreate and setContentView; the
     * preferences are opened before anything reads them; the drawer toggle exists before
     * onPostCreate syncs it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // isLoaded only shows toasts here; its return value is ignored.
        isLoaded();
        // The theme has to be applied before super.onCreate and setContentView to affect this
        // activity's views.
        int theme = Utility.getTheme(this);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appContext = getApplicationContext();
        userPrefs = MultiprocessPreferences.getDefaultSharedPreferences(appContext);
        mainPrefs = getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        // A purchase started in an earlier run no longer counts. BillingErrorReceiver shows its
        // toast only while this flag is true.
        mainPrefs.edit().putBoolean("IS_INIT_PURCHASE_PROCEDURE", false).apply();
        Utility.updateFromVer92(appContext, userPrefs);
        // Remote Config values arrive asynchronously. The banner choice in setupFullVersionAds a
        // few lines below therefore reads whatever MainPref held from earlier runs.
        setupRemoteConfig();
        AdsUtility.getInstance().checkAmInDeniedCountryForGoogle(appContext, mainPrefs);
        fetchPurchases();
        // Unpaid users get the ads, thanks and billing-error receivers plus a banner. Paid users
        // get none of these, so those receiver fields stay null.
        setupFullVersionAds(appContext, mainPrefs);
        actionBar = getSupportActionBar();
        setupDrawerToggle();
        navView = findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // Tab order is 0 incoming, 1 outgoing, 2 logs. The drawer items and the log-notification
        // handling in onResume use the same indexes.
        viewPager = findViewById(R.id.pager);
        tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), appContext);
        viewPager.setAdapter(tabsPagerAdapter);
        viewPager.setCurrentItem(0);

        SlidingTabLayout slidingTabLayout = findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabColorizer(new MainTabColorizer(this));
        slidingTabLayout.setViewPager(viewPager);
        Utility.startService(appContext);

        // Both receivers are unregistered in onDestroy. RECEIVER_NOT_EXPORTED restricts them to
        // this app's own broadcasts.
        ContextCompat.registerReceiver(this, refreshReceiver, new IntentFilter("ACTION_REFRESH_LIST_IN_BLACLIST"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, refreshAndNavReceiver, new IntentFilter("ru.ACTION_REFRESH_LIST_IN_BLACLISTOUT_AND_DISABLE"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // A recorded blocking failure with this exact message shows a dialog once. The key is then
        // emptied so the dialog does not appear again.
        if (userPrefs.getString("WHEN_REJECT_MODIFY_PHONE_STATE_ERROR_MESSAGE", "").equalsIgnoreCase("MODIFY_PHONE_STATE permission required")) {
            Utility.showSorryBlockDialog(this);
            userPrefs.edit().putString("WHEN_REJECT_MODIFY_PHONE_STATE_ERROR_MESSAGE", "").apply();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Resets per-session state and releases everything registered in onCreate and
     * setupRemoteConfig.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // With password protection on, the pass is revoked so the next launch asks again. A
        // destroy caused by a theme change keeps the pass instead, so the recreated activity does
        // not prompt.
        if (userPrefs.getBoolean("sw_passprotect", false) && !mainPrefs.getBoolean("theme_changed", false)) {
            Logger.d("GGR_ here 1");
            mainPrefs.edit().putBoolean("sw_passprotect_passed", false).apply();
        } else {
            Logger.d("GGR_ here 2");
            mainPrefs.edit().putBoolean("sw_passprotect_passed", true).apply();
        }
        // Per-session match and schedule flags plus the add-dialog markers are cleared, so the
        // next session starts clean.
        userPrefs.edit().putBoolean("isInblacklist", false).apply();
        userPrefs.edit().putBoolean("isInblacklistOut", false).apply();
        userPrefs.edit().putBoolean("isBlockBySchedule", false).apply();
        userPrefs.edit().putBoolean("isBlockByScheduleOut", false).apply();
        userPrefs.edit().remove("ringerModeList").apply();
        userPrefs.edit().remove("previous_notification_interrupt_setting").apply();
        mainPrefs.edit().putBoolean("from_add_dialog_started", false).apply();
        mainPrefs.edit().putBoolean("from_add_dialog_started_out", false).apply();
        mainPrefs.edit().putBoolean("add_dialog_appeared", false).apply();
        // Each receiver is unregistered in its own try. A receiver that was never registered, such
        // as the ad receivers for paid users, then cannot stop the remaining ones.
        try {
            if (refreshReceiver != null) {
                unregisterReceiver(refreshReceiver);
            }
        } catch (Exception e) {
            Logger.e("Err:" + e.getLocalizedMessage());
        }
        try {
            if (refreshAndNavReceiver != null) {
                unregisterReceiver(refreshAndNavReceiver);
            }
        } catch (Exception e) {
            Logger.e("Err:" + e.getLocalizedMessage());
        }
        try {
            if (adsReceiver != null) {
                unregisterReceiver(adsReceiver);
            }
        } catch (Exception e) {
            Logger.e("Err:" + e.getLocalizedMessage());
        }
        try {
            if (thanksReceiver != null) {
                unregisterReceiver(thanksReceiver);
            }
        } catch (Exception e) {
            Logger.e("Err:" + e.getLocalizedMessage());
        }
        try {
            if (billingErrorReceiver != null) {
                unregisterReceiver(billingErrorReceiver);
            }
        } catch (Exception e) {
            Logger.e("Err:" + e.getLocalizedMessage());
        }
        // requireNonNull throws here if the BillingHelper singleton is gone, before the config
        // listener below is removed.
        Objects.requireNonNull(BillingHelper.getInstance()).close();
        if (configUpdateRegistration != null) {
            configUpdateRegistration.remove();
        }
    }

    /**
     * Routes drawer taps. Tab items switch the pager, and settings, schedule and whitelist open
     * activities without animation. The incoming and outgoing items toggle their stored state, or
     * turn blocking off and ask for permissions when those are missing. Store items open the
     * market. It always returns true, which marks the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (id == R.id.nav_blacklist_in) {
            viewPager.setCurrentItem(0);

            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        }

        // This is a separate if rather than an else-if, so after the incoming branch the chain
        // below is still evaluated. No other id can match at that point.
        if (id == R.id.nav_blacklist_out) {
            viewPager.setCurrentItem(1);

            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        } else if (id == R.id.nav_logs) {
            viewPager.setCurrentItem(2);

            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        } else if (id == R.id.nav_settings) {
            try {
                Intent i = new Intent(appContext, SettingsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                overridePendingTransition(0, 0);
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }

            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        } else if (id == R.id.nav_theme) {
            try {
                showThemeDialog();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }

            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        }else if (id == R.id.nav_block_incoming_calls) {
            // The toggle reads the stored value, not the switch. Turning incoming off also clears
            // blockall_in. With unblockall set, the switch is only shown unchecked and nothing is
            // stored.
            if (lacksPhonePermissions()) {
                setUnactiveState(this, userPrefs);
                if (VERSION.SDK_INT >= VERSION_CODES.O) {
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_permissions), 800, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE);
                } else {
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_read_phone_state), 80, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
                }
            } else if (!userPrefs.getBoolean("unblockall", false)) {
                blockIncomingSwitch.setEnabled(true);
                boolean blockIncoming = userPrefs.getBoolean("block_incoming_calls", true);
                if (blockIncoming) {
                    Logger.d("DDO_ ZVE_ here 11");
                    blockIncomingSwitch.setChecked(false);
                    userPrefs.edit().putBoolean("block_incoming_calls", false).apply();
                    userPrefs.edit().putBoolean("blockall_in", false).apply();
                } else {
                    blockIncomingSwitch.setChecked(true);
                    userPrefs.edit().putBoolean("block_incoming_calls", true).apply();
                }
            } else {
                blockIncomingSwitch.setChecked(false);
            }
        } else if (id == R.id.nav_block_outgoing_calls) {
            // Outgoing counterpart of the incoming toggle. Turning outgoing off also clears
            // blockall_out.
            if (lacksPhonePermissions()) {
                setUnactiveState(this, userPrefs);
                if (VERSION.SDK_INT >= VERSION_CODES.O) {
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_permissions), 800, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE);
                } else {
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_read_phone_state), 80, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
                }
            } else if (!userPrefs.getBoolean("unblockall", false)) {
                boolean blockOutgoing = userPrefs.getBoolean("block_outgoing_calls", false);
                if (blockOutgoing) {
                    blockOutgoingSwitch.setChecked(false);
                    userPrefs.edit().putBoolean("blockall_out", false).apply();
                    userPrefs.edit().putBoolean("block_outgoing_calls", false).apply();
                } else {
                    blockOutgoingSwitch.setChecked(true);
                    userPrefs.edit().putBoolean("block_outgoing_calls", true).apply();
                }
            } else {
                blockOutgoingSwitch.setChecked(false);
            }
        } else if (id == R.id.nav_schedule) {
            try {
                Intent scheduleIntent = new Intent(this, ScheduleActivity.class);
                scheduleIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(scheduleIntent);
                overridePendingTransition(0, 0);
                drawer.closeDrawer(GravityCompat.START);
            } catch (Exception e3) {
                Logger.e(e3.getMessage());
            }

        } else if (id == R.id.nav_whitelist) {
            try {
                Intent scheduleIntent = new Intent(this, WhitelistActivity.class);
                scheduleIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(scheduleIntent);
                overridePendingTransition(0, 0);
                drawer.closeDrawer(GravityCompat.START);
            } catch (Exception e3) {
                Logger.e(e3.getMessage());
            }

        } else if (id == R.id.nav_unknown) {
            if (!userPrefs.getBoolean("unblockall", false)) {
                Utility.dialogUnknownNumbers(this, appContext);
            } else {
                Toast.makeText(appContext, R.string.application_is_now_disabled, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.nav_unblockall_inverse) {
            // The switch shows the inverse of unblockall, so checked means blocking is on. The tap
            // flips the stored value and disables or restores the other switches to match. If the
            // state changes, setChecked also runs the switch's own listener, which writes
            // unblockall and restarts the service as well.
            if (userPrefs.getBoolean("unblockall", false)) {
                unblockAllSwitch.setChecked(true);
                userPrefs.edit().putBoolean("unblockall", false).apply();
                restoreBlockSwitches();
            } else {
                unblockAllSwitch.setChecked(false);
                userPrefs.edit().putBoolean("unblockall", true).apply();
                disableBlockSwitches();
            }
            // The blocking service is restarted so it picks up the new unblockall value.
            Utility.restartService(appContext);
            refreshBlacklist(this);
            refreshBlacklist_Out(this);

            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        } else if (id == R.id.nav_other_app) {
            try {
                Intent marketIntent = new Intent("android.intent.action.VIEW");
                // On a device with no app for market: URIs, startActivity throws and the catch
                // shows a toast instead.
                marketIntent.setData(Uri.parse("market://search?q=pub:ExampleDeveloper"));
                startActivity(marketIntent);
            } catch (Exception e4) {
                Logger.e(e4.getMessage(), e4.getCause());
                try {
                    Toast.makeText(this, R.string.network_is_not_available, Toast.LENGTH_LONG).show();
                } catch (Exception ie) {
                    Logger.e(ie.getMessage());
                }
            }
        } else if (id == R.id.nav_rate_app) {
            try {
                Intent marketIntent = new Intent("android.intent.action.VIEW");
                marketIntent.setData(Uri.parse("market://details?id=ru.zenvotia.callsblockerplus"));
                // NEW_TASK is required because the activity is started from the application
                // context.
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(marketIntent);
            } catch (Exception e4) {
                Logger.e(e4.getMessage());
                try {
                    Toast.makeText(this, R.string.network_is_not_available, Toast.LENGTH_LONG).show();
                } catch (Exception ie) {
                    Logger.e(ie.getMessage());
                }
            }

            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        } else if (id == R.id.nav_no_ads) {
            initPayProcedure();

            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        } else if (id == R.id.nav_share) {
            Utility.shareDialog(appContext);

            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        } else if (id == R.id.nav_support) {
            Utility.supportDialog(this);

            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        }
        return true;
    }

    /**
     * The drawer toggle handles the home button first. Search and sortings return false so the
     * item is passed on for further handling. About, support and exit end with the superclass
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return false;
        }
        int id = item.getItemId();
        if (id == R.id.action_search) {
            return false;
        }
        if (id == R.id.action_settings) {
            Intent i = new Intent(appContext, SettingsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
            overridePendingTransition(0, 0);
            return true;
        } else if (id == R.id.action_sortings) {
            return false;
        }
        if (id == R.id.action_about) {
            Utility.aboutDialog(this);
        } else if (id == R.id.action_support) {
            Utility.supportDialog(this);
        } else if (id == R.id.action_exit) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("GGR_ GGT_ onPause mainactivity");

        // While blocking is on, the alarm service starts when "alarmcheckrun" (default true) is
        // set, and the flag is then cleared. With blocking off, the alarm and force mode are
        // cancelled.
        if (!userPrefs.getBoolean("unblockall", false)) {
            if (mainPrefs.getBoolean("alarmcheckrun", true)) {
                Utility.startAlarmService(appContext);
                mainPrefs.edit().putBoolean("alarmcheckrun", false).apply();
            }
        } else {
            Utility.cancelAlarmService(appContext);
            Utility.cancelForceMode(appContext);
        }
    }

    /**
     * Denials are only logged, and blocking stays off as it was set before the request.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> list) {
        Logger.d("ABC " + list);
    }

    /**
     * Handles EasyPermissions grants by request code. Code 800 continues only if all four phone
     * permissions are in this grant. Codes 80 and 90 continue when nothing is missing overall.
     * Codes 886 and 81 continue, or turn blocking off and ask again with 800 or 80 if permissions
     * are still missing. EasyPermissions can report only part of a request as granted, so a
     * partial grant of 800 does nothing here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Logger.d("BBE_ perms=" + perms);
        if (requestCode == 800) {
            Logger.d("BBE_ PERM_PHONE_STATE_FULL");
            Logger.d("BBE_ PERM_PHONE_STATE_FULL perms=" + perms);
            if (perms.contains(Manifest.permission.READ_PHONE_STATE)
                    && perms.contains(Manifest.permission.ANSWER_PHONE_CALLS)
                    && perms.contains(Manifest.permission.READ_CALL_LOG)
                    && perms.contains(Manifest.permission.CALL_PHONE)) {
                initAfterPermissions();
            }
        }
        if (requestCode == 80 && !lacksPhonePermissions()) {
            initAfterPermissions();
        }
        if (requestCode == 886) {
            if (!lacksPhonePermissions()) {
                initAfterPermissions();
            } else {
                setUnactiveState(this, userPrefs);
                if (VERSION.SDK_INT >= VERSION_CODES.O) {
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_permissions), 800, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE);
                } else {
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_read_phone_state), 80, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
                }
            }
        }
        if (requestCode == 81) {
            if (!lacksPhonePermissions()) {
                initAfterPermissions();
            } else {
                setUnactiveState(this, userPrefs);
                if (VERSION.SDK_INT >= VERSION_CODES.O) {
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_permissions), 800, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE);
                } else {
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_read_phone_state), 80, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
                }
            }
        }
        if (requestCode == 90 && !lacksPhonePermissions()) {
            initAfterPermissions();
        }
    }

    /**
     * Syncing after state restore makes the toggle icon match the drawer's restored open or closed
     * state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * Codes 821/822, 851/852 and 881/882 pair the incoming and outgoing add dialogs with modes 1,
     * 2 and 3. Only the first grant result is checked, and an empty result array, as after a
     * cancelled request, opens nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.d("RRG_ requestCode=" + requestCode);
        switch (requestCode) {
            case 851:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDialogAddBlacklist(this, 2);
                }
                break;
            case 852:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDialogAddBlacklist_out(this, 2);
                }
                break;
            case 821:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDialogAddBlacklist(this, 1);
                }
                break;
            case 822:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDialogAddBlacklist_out(this, 1);
                }
                break;
            case 881:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDialogAddBlacklist(this, 3);
                }
                break;
            case 882:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDialogAddBlacklist_out(this, 3);
                }
                break;
            default:
                break;
        }
        // Every result is then forwarded to EasyPermissions, which turns it into
        // onPermissionsGranted or onPermissionsDenied calls.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * A failing state restore is logged instead of crashing the activity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            Logger.e("GGT_ " + e.getMessage(), e.getCause());
        }
    }

    /**
     * Re-syncs app state every time the activity comes to the front. It checks the password pass,
     * re-queries purchases, runs any queued purchase, handles a launch from the log notification
     * and rebuilds the drawer switches.
     */
    @Override
    protected void onResume() {
        // The toasts are shown again on every resume.
        isLoaded();
        super.onResume();
        Logger.d("GGR_ GGT_ DUG_ onResume mainactivity");
        boolean onresumedPassword = mainPrefs.getBoolean("sw_passprotect_passed", false);
        Logger.d("GGR_ SW_PASSPROTECT_PASSED=" + onresumedPassword);
        Utility.initPassProtect(this, userPrefs, mainPrefs);
        // Back from a purchase flow: the purchases are queried again and acknowledged.
        Objects.requireNonNull(BillingHelper.getInstance()).handleOnResumeForGoogleBillingAcknowledge(this);

        if (mainPrefs != null) {
            // A queued purchase starts once. The flag is cleared first so a resume during the
            // purchase flow does not start it again.
            boolean initPayProc = mainPrefs.getBoolean("init_payprocedure", false);
            if (initPayProc) {
                mainPrefs.edit().putBoolean("init_payprocedure", false).apply();
                initPayProcedure();
            }
            mainPrefs.edit().putInt("number_of_notification", 1).apply();
            mainPrefs.edit().putInt("number_of_notification_sms", 1).apply();
            // Clears the flag set by onThemeSelected, so later destroys count as normal again,
            // then asks Utility to recreate the activity.
            if (mainPrefs.getBoolean("theme_changed", false)) {
                mainPrefs.edit().putBoolean("theme_changed", false).apply();
                Utility.recreateActivity(this);
            }
            // Counts isOnBillingSetupFinished down by one per resume and never goes below zero.
            // Example: 2 becomes 1 and then 0, and stays at 0 afterwards.
            if (mainPrefs.getInt("isOnBillingSetupFinished", 0) > 0) {
                int setupFinished = mainPrefs.getInt("isOnBillingSetupFinished", 0);
                mainPrefs.edit().putInt("isOnBillingSetupFinished", setupFinished - 1).apply();
            }
        }
        Utility.everytimeStartPreparePreferences(appContext, mainPrefs, userPrefs);
        Intent intentActivity = getIntent();
        try {
            // A launch from the log notification is recognised by its action, compared
            // case-insensitively. It shows the logs tab and cancels notification id 6.
            String action = intentActivity.getAction();
            if (action != null) {
                String upperCaseIntentStartupAction = action.toUpperCase();
                if (upperCaseIntentStartupAction.equalsIgnoreCase("ru.zenvotia.blockcall.Log")) {
                    viewPager.setCurrentItem(2);
                    NotificationManager nMgr = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nMgr != null) {
                        nMgr.cancel(6);
                    }
                    // Replacing the action keeps later resumes of the same intent from repeating
                    // this step.
                    intentActivity.setAction("ANDROID.INTENT.ACTION.MAIN");
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage(), e.getCause());
        }
        // The drawer switches are rebuilt from preferences on every resume, which picks up changes
        // made in settings or in other processes.
        navBlockPreferences(navView);
        // Both toast throttles reopen here, even if a reset timer is still pending.
        billingErrorAllowed = true;
        thanksAllowed = true;
    }

    /**
     * Restores missing fields, then checks the default dialer before the phone permissions,
     * because both can switch blocking off. It then starts the force service, runs first-start
     * preparation if needed and rebuilds the contacts cache.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.d("GGR_ onStart");
        // These fallbacks keep the code below from failing on unset fields, including the static
        // mainPrefs, which other code paths also assign.
        if (appContext == null) {
            appContext = getApplicationContext();
        }
        if (mainPrefs == null) {
            mainPrefs = getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        }
        if (userPrefs == null) {
            userPrefs = MultiprocessPreferences.getDefaultSharedPreferences(appContext);
        }
        showDialerOfferIfNeeded(this, userPrefs);
        checkPermissions();
        Utility.startForce(appContext);
        // firststart defaults to true, so preparation runs whenever the key is missing or still
        // true.
        boolean firstStart = mainPrefs.getBoolean("firststart", true);
        if (firstStart) {
            Utility.firstStartPreparePreferences(this, appContext, mainPrefs, userPrefs);
        }
        // The contacts cache is rebuilt in the background on every start.
        refreshContactsDb(appContext);
        Logger.d("SDC_ BBL_ is paid=" + mainPrefs.getBoolean("paid", false));
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d("GGR_ GGT_ onStop mainactivity");
    }

    /**
     * Stores whether TelephonyInfo reports two SIMs under the dualsim key. Any exception,
     * including one from a null mainPrefs, is logged and leaves the stored value unchanged.
     */
    public static void detectDualSim(Context context) {
        boolean isDualSIM = false;
        try {
            isDualSIM = TelephonyInfo.getInstance(context).isDualSIM();
            Logger.d("  IS DUAL SIM : " + isDualSIM);
            if (isDualSIM) {
                mainPrefs.edit().putBoolean("dualsim", true).apply();
            } else {
                mainPrefs.edit().putBoolean("dualsim", false).apply();
            }
        } catch (Exception err) {
            Logger.e("ERR:" + err.getMessage());
        }
    }

    /**
     * Does nothing for paid users. For unpaid users it registers the ads, thanks and billing-error
     * receivers and shows the full-version text, which starts a purchase through
     * FullVersionClickListener. It then loads a banner into adLayout.
     */
    private void setupFullVersionAds(Context context, SharedPreferences prefs) {
        boolean isPaid = Utility.isPaid(context);
        Logger.d("GGR_1 COU_ isPaid=" + isPaid);
        if (!isPaid) {
            registerAdsReceiver();
            registerThanksReceiver();
            registerBillingErrorReceiver();
            TextView fullVersionAd = findViewById(R.id.full_version_ma);
            fullVersionAd.setVisibility(View.VISIBLE);
            fullVersionAd.setOnClickListener(new FullVersionClickListener(this));
            adLayout = findViewById(R.id.ad_layout_mainactivity);
            // The banner is Yandex if any of the three flags is true and AdMob otherwise, which is
            // the same rule the ads receiver uses to close it.
            if ((prefs.getBoolean("isShowYandexOnlyInOFAC", false)) || ((prefs.getBoolean("isShowYandexOnlyInRussia", false)) || (prefs.getBoolean("showYandexAdInsteadOfAdmob", false)))) {
                Logger.d("GGR_1 COU_ yandex banner");
                yandexBanner = AdsUtility.getInstance().adYandexBanner(context, adLayout);
            } else {
                Logger.d("GGR_1 COU_ google banner");
                adMobBanner = AdsUtility.getInstance().adMobBanner(context, adLayout, "YOUR_ADMOB_BANNER_AD_UNIT_ID", AdSize.BANNER);
            }
        }
    }

    /**
     * Add-dialog callback: "out" reloads the outgoing tab and "in" the incoming one, both matched
     * case-insensitively. Any other string does nothing.
     */
    @Override
    public void callback(String cont) {
        Logger.d("RRR callback");
        if (cont.equalsIgnoreCase("out")) {
            refreshBlacklist_Out(this);
        }
        if (cont.equalsIgnoreCase("in")) {
            refreshBlacklist(this);
        }
    }

    /**
     * Reloads both tabs, outgoing first.
     */
    @Override
    public void callbackAll() {
        refreshBlacklist_Out(this);
        refreshBlacklist(this);
    }

    @Override
    public void callbackRefreshBlacklist() {
        refreshBlacklist(this);
    }

    @Override
    public void callbackRefreshContactsDB() {
        refreshContactsDb(appContext);
    }

    /**
     * Static, so receivers and dialogs can call it with any FragmentActivity. It reloads the
     * incoming list only when that activity's fragment manager holds a fragment under
     * tabFragmentIn.
     */
    public static void refreshBlacklist(FragmentActivity activity) {
        String tabInFragment = getTabFragmentIn();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Blacklist blacklist = (Blacklist) fragmentManager.findFragmentByTag(tabInFragment);
        if (blacklist != null) {
            blacklist.refreshList();
        }
    }

    /**
     * Outgoing counterpart of refreshBlacklist, keyed by tabFragmentOut.
     */
    public static void refreshBlacklist_Out(FragmentActivity activity) {
        String tabOutFragment = getTabFragmentOut();
        FragmentManager fragmentManagerOut = activity.getSupportFragmentManager();
        BlacklistOut blacklistOut = (BlacklistOut) fragmentManagerOut.findFragmentByTag(tabOutFragment);
        if (blacklistOut != null) {
            blacklistOut.refreshList();
        }
    }

    /**
     * Starts the purchase of the premium product through BillingHelper. A missing helper or a
     * launch error is logged, not thrown. Callers are the drawer, the full-version text,
     * startPurchaseFlow and the queued flag in onResume.
     */
    public void initPayProcedure() {
        Logger.d("BBS_ initPayprocedure");
        try {
            Objects.requireNonNull(BillingHelper.getInstance()).startPurchaseCertainItem(this, "zenvotia_callblocker_activate_prem_functions_4");
        } catch (Exception e) {
            Logger.e("BBL_ SDC_ err:" + e.getLocalizedMessage());
        }
    }

    /**
     * Decodes a fixed Base64 string and shows it as two identical long toasts, then always returns
     * true. It runs at the start of onCreate and onResume, so the toasts appear on every launch
     * and resume.
     */
    public boolean isLoaded() {
        byte[] data = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
        Toast.makeText(this, new String(data), Toast.LENGTH_LONG).show();
        byte[] data2 = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
        Toast.makeText(this, new String(data2), Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Rebuilds the drawer switches from userPrefs and attaches their listeners. Each switch sits
     * in its own try, so a missing item or view only skips that switch. setOnCheckedChangeListener
     * replaces the listener rather than adding one. setChecked often runs before the new listener
     * is attached, so a state change there fires the listener left from the previous call.
     */
    public void navBlockPreferences(NavigationView finalNavView) {
        // Paid users lose the remove-ads item. This runs outside the try blocks, so an exception
        // here aborts the whole rebuild.
        boolean isPaid = Utility.isPaid(appContext);
        if (isPaid) {
            hideNoAdsItem();
        }

        try {
            // The incoming switch depends on three conditions in order: default-dialer status,
            // phone permissions, then unblockall.
            blockIncomingSwitch = (SwitchCompat) finalNavView.getMenu().findItem(R.id.nav_block_incoming_calls).getActionView();
            // If the app is not the default dialer, incoming stays off and disabled and no
            // listener is attached in this branch.
            if (!isDefaultCallApp) {
                blockIncomingSwitch.setEnabled(false);
                blockIncomingSwitch.setChecked(false);
            } else {
                // With permissions missing, blocking is switched off. Any attempt to turn the
                // switch on is reverted and becomes a permission request: code 800 on API 26+, 80
                // below.
                if (lacksPhonePermissions()) {
                    setUnactiveState(this, userPrefs);
                    blockIncomingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            userPrefs.edit().putBoolean("block_incoming_calls", false).apply();
                            blockIncomingSwitch.setChecked(false);
                            if (VERSION.SDK_INT >= VERSION_CODES.O) {
                                EasyPermissions.requestPermissions(MainActivity.this, getString(R.string.rationale_permissions), 800, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE);
                            } else {
                                EasyPermissions.requestPermissions(MainActivity.this, getString(R.string.rationale_read_phone_state), 80, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
                            }

                        }
                    });
                } else {
                    // Normal case: the switch mirrors block_incoming_calls, which defaults to
                    // true, and writes back each change before reloading both tabs.
                    if (!userPrefs.getBoolean("unblockall", false)) {
                        blockIncomingSwitch.setEnabled(true);
                        blockIncomingSwitch.setChecked(userPrefs.getBoolean("block_incoming_calls", true));
                        blockIncomingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                userPrefs.edit().putBoolean("block_incoming_calls", isChecked).apply();
                                refreshBlacklist(MainActivity.this);
                                refreshBlacklist_Out(MainActivity.this);
                            }
                        });
                    } else {
                        // With unblockall set, the switch is forced off and disabled and the
                        // stored value is left alone.
                        blockIncomingSwitch.setChecked(false);
                        blockIncomingSwitch.setEnabled(false);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        try {
            // Outgoing follows the same pattern but does not depend on isDefaultCallApp. With
            // permissions missing, the revert listener also reloads both tabs.
            blockOutgoingSwitch = (SwitchCompat) finalNavView.getMenu().findItem(R.id.nav_block_outgoing_calls).getActionView();
            if (lacksPhonePermissions()) {
                setUnactiveState(this, userPrefs);
                blockOutgoingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        userPrefs.edit().putBoolean("block_outgoing_calls", false).apply();
                        blockOutgoingSwitch.setChecked(false);
                        if (VERSION.SDK_INT >= VERSION_CODES.O) {
                            EasyPermissions.requestPermissions(MainActivity.this, getString(R.string.rationale_permissions), 800, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE);
                        } else {
                            EasyPermissions.requestPermissions(MainActivity.this, getString(R.string.rationale_read_phone_state), 80, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
                        }

                        refreshBlacklist(MainActivity.this);
                        refreshBlacklist_Out(MainActivity.this);
                    }
                });
            } else {
                // block_outgoing_calls defaults to false, unlike incoming.
                if (!userPrefs.getBoolean("unblockall", false)) {
                    Logger.d("BBE_ userprefs.getBoolean(PrefsConstants.BLOCK_OUT_CALLS, false)=" + userPrefs.getBoolean("block_outgoing_calls", false));
                    blockOutgoingSwitch.setEnabled(true);
                    blockOutgoingSwitch.setChecked(userPrefs.getBoolean("block_outgoing_calls", false));
                    blockOutgoingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            userPrefs.edit().putBoolean("block_outgoing_calls", isChecked).apply();
                            refreshBlacklist(MainActivity.this);
                            refreshBlacklist_Out(MainActivity.this);
                        }
                    });
                } else {
                    // Unlike incoming, here unblockall also writes block_outgoing_calls false, so
                    // outgoing blocking does not come back by itself when blocking is re-enabled.
                    blockOutgoingSwitch.setEnabled(false);
                    blockOutgoingSwitch.setChecked(false);
                    userPrefs.edit().putBoolean("block_outgoing_calls", false).apply();
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        try {
            // Checked means blocking is on, that is, unblockall is false.
            unblockAllSwitch = (SwitchCompat) finalNavView.getMenu().findItem(R.id.nav_unblockall_inverse).getActionView();
            unblockAllSwitch.setChecked(!userPrefs.getBoolean("unblockall", false));
            // force_mode is read once, when the listener is attached. Turning blocking off starts
            // force mode only if the flag was set at that moment.
            final boolean forceMode = userPrefs.getBoolean("force_mode", false);
            unblockAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning blocking on re-enables the other switches and cancels force mode
                    // without restoring their checked states. The incoming, schedule and whitelist
                    // switches are dereferenced without checks.
                    if (isChecked) {
                        userPrefs.edit().putBoolean("unblockall", false).apply();
                        blockIncomingSwitch.setEnabled(true);
                        if (blockOutgoingSwitch != null) {
                            blockOutgoingSwitch.setEnabled(true);
                        }
                        if (blockAllOutSwitch != null) {
                            blockAllOutSwitch.setEnabled(true);
                        }
                        scheduleSwitch.setEnabled(true);
                        whitelistSwitch.setEnabled(true);
                        Utility.cancelForceMode(appContext);
                    } else {
                        // Turning blocking off also clears blockall, so a later
                        // restoreBlockSwitches does not lock incoming and outgoing on.
                        userPrefs.edit().putBoolean("unblockall", true).apply();
                        userPrefs.edit().putBoolean("blockall", false).apply();
                        blockIncomingSwitch.setEnabled(false);
                        if (blockOutgoingSwitch != null) {
                            blockOutgoingSwitch.setEnabled(false);
                        }
                        if (blockAllOutSwitch != null) {
                            blockAllOutSwitch.setEnabled(false);
                        }

                        scheduleSwitch.setEnabled(false);
                        whitelistSwitch.setEnabled(false);
                        if (forceMode) {
                            Utility.startForceMode(appContext);
                        }
                    }
                    Utility.restartService(appContext);
                    refreshBlacklist(MainActivity.this);
                    refreshBlacklist_Out(MainActivity.this);
                }
            });
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        // schedule
        try {
            // The schedule switch is enabled only while blocking is on. With unblockall set it is
            // disabled and its checked state is not reloaded.
            scheduleSwitch = (SwitchCompat) finalNavView.getMenu().findItem(R.id.nav_schedule).getActionView();
            if (!userPrefs.getBoolean("unblockall", false)) {
                scheduleSwitch.setEnabled(true);
                scheduleSwitch.setChecked(userPrefs.getBoolean("commonsch", false));
            } else {
                scheduleSwitch.setEnabled(false);
            }

            scheduleSwitch.setOnCheckedChangeListener(new ScheduleSwitchListener(this));
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        // whitelist
        try {
            // whiteinblack defaults to true. Each change is stored and both tabs are reloaded.
            whitelistSwitch = (SwitchCompat) finalNavView.getMenu().findItem(R.id.nav_whitelist).getActionView();
            if (!userPrefs.getBoolean("unblockall", false)) {
                whitelistSwitch.setEnabled(true);
                whitelistSwitch.setChecked(userPrefs.getBoolean("whiteinblack", true));
            } else {
                whitelistSwitch.setEnabled(false);
            }


            whitelistSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        userPrefs.edit().putBoolean("whiteinblack", true).apply();
                    } else {
                        userPrefs.edit().putBoolean("whiteinblack", false).apply();
                    }
                    refreshBlacklist(MainActivity.this);
                    refreshBlacklist_Out(MainActivity.this);
                }
            });
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }
}
