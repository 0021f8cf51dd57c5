/*
 * Runs the settings screen: it hosts SettingsFragment, shows an upgrade link and an ad banner to
 * unpaid users, and handles permission results by storing a dual-SIM flag or sending broadcasts
 * with the outcome. It also backs up and restores the blocker database and exports the
 * blocked-call log as text. From Android Q, backup, restore and log export go through pickers
 * started by the three launchers registered in onCreate. Older versions use a CallsBlocker folder
 * on external storage, and a "backup_" preference key per file links backupDB to restoreDB. The
 * public forward methods are static entry points that hand their arguments to the private
 * handlers.
 */
package ru.zenvotia.callsblockerplus;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.fragmentssettings.SettingsFragment;
import ru.zenvotia.callsblockerplus.utils.AdsUtility;
import ru.zenvotia.callsblockerplus.utils.Constants;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.TelephonyInfo;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class SettingsActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks{

    /**
     * Created once in onCreate and used by backupDB. The picker result goes to the callback
     * registered with the launcher.
     */
    private ActivityResultLauncher<Intent> backupLauncher;
    /**
     * Created in onCreate and used by forExportLog, which reaches it by casting its Activity
     * argument to SettingsActivity.
     */
    private ActivityResultLauncher<Intent> exportLauncher;
    /**
     * Created in onCreate and used by restoreDB on Android Q and later, also through a cast to
     * SettingsActivity.
     */
    private ActivityResultLauncher<Intent> restoreLauncher;

    /**
     * The "MainPref" file, opened in onCreate. showAdBanner reads its ad-network flags, and the
     * permission result for code 80 writes "dualsim" into it.
     */
    SharedPreferences preferences;
    /**
     * Application context set in onCreate. The URI result handlers use it for toasts and database
     * calls, so it is null until onCreate has run.
     */
    Context context;

    /**
     * Does nothing for paid users. Otherwise it shows the upgrade link and loads a banner into the
     * ad container: AdMob when all three Yandex flags are false, and Yandex when any one of them
     * is true. Any exception, such as a missing view, is only logged, so onCreate carries on.
     */
    private void showAdBanner(Context context) {
        if (!Utility.isPaid(context)) {
            try {
                TextView fullVersionSet = findViewById(R.id.full_version_set);
                fullVersionSet.setVisibility(View.VISIBLE);
                fullVersionSet.setOnClickListener(new SettingsPurchaseClickListener(this));

                RelativeLayout ad_layout_settingsactivity = findViewById(R.id.ad_layout_settingsactivity);
                // Example: "isShowYandexOnlyInRussia" true and the other two false makes the
                // condition false, so the Yandex branch runs.
                if ((!preferences.getBoolean("isShowYandexOnlyInOFAC", false) && !preferences.getBoolean("isShowYandexOnlyInRussia", false) && !preferences.getBoolean("showYandexAdInsteadOfAdmob", false))) {
                    Logger.d("GGR_1 COU_ google banner");
                    AdsUtility.getInstance().adMobBanner(context, ad_layout_settingsactivity, "ca-app-pub-0000000000000000/0000000000", AdSize.LARGE_BANNER);
                } else {
                    Logger.d("GGR_1 COU_ yandex banner");
                    AdsUtility.getInstance().adYandexBanner(context, ad_layout_settingsactivity);
                }
            } catch (Exception e) {
                Logger.e("DEB_" + e.getMessage());
            }
        }
    }

    /**
     * Sets up the screen, the settings fragment and the result launchers. The order matters: the
     * views must exist before showAdBanner looks them up.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        // The theme must be set before super.onCreate and setContentView, so that the inflated
        // layout takes its attributes, such as R.attr.textColor, from it.
        setTheme(Utility.getTheme(this));
        super.onCreate(icicle);

        setContentView(R.layout.settingsactivity_layout);
        setTitle(R.string.settings);

        context = getApplicationContext();
        // Taken from the application context, so the same preference file is read no matter which
        // activity instance runs.
        preferences = context.getSharedPreferences("MainPref", MODE_PRIVATE);

        // Runs after setContentView because it calls findViewById on full_version_set and
        // ad_layout_settingsactivity.
        showAdBanner(context);

        // Replaces rather than adds the fragment, so the settingsFragment container holds one
        // SettingsFragment after this call.
        getSupportFragmentManager().beginTransaction().replace(R.id.settingsFragment, new SettingsFragment()).commit();

        // registerForActivityResult must be called before the activity reaches STARTED, which is
        // why all three launchers are registered here. Each instance keeps its own launchers, so
        // forExportLog and restoreDB launch on the screen they are given, never on a closed one.
        exportLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new SettingsExportLogResultCallback(this)
        );

        // Registered in the same onCreate pass as the other launchers, so backupDB can launch it
        // on Android Q and later.
        backupLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new SettingsBackupResultCallback(this)
        );

        // Handles the Android Q and later restore path started by restoreDB with
        // ACTION_GET_CONTENT.
        restoreLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new SettingsRestoreResultCallback(this)
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preferences_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true for every item, so any item other than home is consumed without an action. An
     * exception while closing the screen is logged and not rethrown.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId_ = item.getItemId();
        if (itemId_ == android.R.id.home) {
            try {
                closeScreen();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }
        return true;
    }

    /**
     * The superclass is called first. Then the request codes this activity handles itself are
     * checked, and at the end the result is passed to EasyPermissions, which calls
     * onPermissionsGranted or onPermissionsDenied. Codes 96 and 97, requested by backupDB and
     * restoreDB, fall into the default branch and only reach EasyPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Logger.d("FFD_ mainactivity requestCode=" + requestCode);

        switch (requestCode) {
            // Code 80 is the code requestPermissions uses in onPermissionsGranted below Android O.
            // Only the first entry of grantResults is checked, and an empty array, which means the
            // request was cancelled, counts as denied.
            case 80: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        final TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);
                        // The Handler is created on the thread running this callback, so the
                        // Runnable runs on that thread's looper after this method returns, not
                        // inline.
                        Handler handler = new Handler();
                        try {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String IMEINumberSIM1 = telephonyInfo.getImeiSIM1();
                                    String IMEINumberSIM2 = telephonyInfo.getImeiSIM2();

                                    boolean isSIM1Ready = telephonyInfo.isSIM1Ready();
                                    boolean isSIM2Ready = telephonyInfo.isSIM2Ready();

                                    boolean isDualSIM = telephonyInfo.isDualSIM();

                                    Logger.d(" IME1 : " + IMEINumberSIM1 + "\n" +
                                            " IME2 : " + IMEINumberSIM2 + "\n" +
                                            " IS DUAL SIM : " + isDualSIM + "\n" +
                                            " IS SIM1 READY : " + isSIM1Ready + "\n" +
                                            " IS SIM2 READY : " + isSIM2Ready + "\n");
                                    // Overwrites "dualsim" on every grant. A later single-SIM
                                    // reading therefore sets it back to false.
                                    if (isDualSIM) {
                                        preferences.edit().putBoolean("dualsim", true).apply();
                                    } else {
                                        preferences.edit().putBoolean("dualsim", false).apply();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                } else {
                    Toast.makeText(this, R.string.permissions_requared, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // On a grant it calls Utility.switchOnNotAvailableMethodBlock with both the activity
            // and the application context. On a denial it broadcasts
            // PERM_CALL_PHONE_RECEIVER_ACTION with the extra set to false, so a registered
            // receiver can react to the refusal.
            case 81: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.d("JSS_ here 2");
                    Utility.switchOnNotAvailableMethodBlock(SettingsActivity.this, context);
                } else {
                    Toast.makeText(this, R.string.permissions_requared, Toast.LENGTH_LONG).show();
                    // Permission is denied
                    Intent intentCallPhone = new Intent("PERM_CALL_PHONE_RECEIVER_ACTION");
                    intentCallPhone.putExtra("PERM_CALL_PHONE_RECEIVER_EXTRA", false);
                    this.sendBroadcast(intentCallPhone);
                    Toast.makeText(this, R.string.no_permission_call_phone, Toast.LENGTH_LONG).show();
                    Toast.makeText(this, R.string.permissions_requared, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Only a grant sends PERM_CONTACTS_RECEIVER_ACTION, with the extra set to true. A
            // denial just shows a toast and sends no broadcast.
            case 83: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intentPermContactsReceiver = new Intent("PERM_CONTACTS_RECEIVER_ACTION");
                    intentPermContactsReceiver.putExtra("PERM_CONTACTS_RECEIVER_EXTRA", true);
                    this.sendBroadcast(intentPermContactsReceiver);
                } else {
                    Toast.makeText(this, R.string.no_permission_read_contacts, Toast.LENGTH_LONG).show();
                    Logger.d("FFD_ no read contacts");
                }
                break;
            }
            default:
                // other 'case' lines to check for other
                // permissions this app might request. The superclass has had every result above.
                break;
        }
        // Called for every request code after the switch, including the codes handled above, so
        // the EasyPermissions callbacks also fire for 80, 81 and 83.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Receives the result of openFilePicker, which is started with the older
     * startActivityForResult call and not through a launcher. Other request codes are left to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The backup picked in openFilePicker.
        if (requestCode == 4674) {
            // Wraps the raw resultCode and Intent in an ActivityResult so the same
            // importDatabaseFromUri handles both this path and the launcher path.
            importDatabaseFromUri(new ActivityResult(resultCode, data));
        }
    }

    /**
     * Called by EasyPermissions from onRequestPermissionsResult. Only codes 800 and 886 are looked
     * at, and any other code does nothing here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Logger.d("BBE_ BBF_ onPermissionsGranted");

        if (requestCode == 800) {
            Logger.d("BBE_ PERM_PHONE_STATE_FULL");
            Logger.d("BBE_ PERM_PHONE_STATE_FULL perms=" + perms);
            if (perms.contains("android.permission.READ_PHONE_STATE")
                    && perms.contains("android.permission.ANSWER_PHONE_CALLS")
                    && perms.contains("android.permission.READ_CALL_LOG")
                    && perms.contains("android.permission.CALL_PHONE")) {
            }
        }

        // For code 886, if any phone permission is still missing, it marks the app settings
        // inactive through SettingsFragment. It then asks again: for four permissions under code
        // 800 from Android O, or for two under code 80 below O.
        if (requestCode == 886) {
            if (isHaveNotPermissions(context)) {
                SettingsFragment.setUnActiveStateAppSettings();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    EasyPermissions.requestPermissions(SettingsActivity.this, getString(R.string.rationale_permissions), 800, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE);
                } else {
                    EasyPermissions.requestPermissions(SettingsActivity.this, getString(R.string.rationale_read_phone_state), 80, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
                }
            }
        }
    }

    /**
     * Denials reported by EasyPermissions are not acted on.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }

    /**
     * Returns true when any phone permission the blocker needs is not granted. Below Android M it
     * always returns false, because permissions there are granted at install time.
     */
    public static boolean isHaveNotPermissions(Context context_) {
        int version = android.os.Build.VERSION.SDK_INT;
        boolean isNotPermissions = false;
        if (version >= android.os.Build.VERSION_CODES.M) {
            // From Android O it needs READ_PHONE_STATE, ANSWER_PHONE_CALLS, READ_CALL_LOG and
            // CALL_PHONE. From M to N it checks only READ_PHONE_STATE and CALL_PHONE. Example: on
            // O with everything granted except READ_CALL_LOG, the result is true.
            if (version >= Build.VERSION_CODES.O) {
                if (ContextCompat.checkSelfPermission(context_, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(context_, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(context_, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(context_, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    isNotPermissions = true;
                }
            } else {
                if (ContextCompat.checkSelfPermission(context_, Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(context_, Manifest.permission.CALL_PHONE) !=
                                PackageManager.PERMISSION_GRANTED) {
                    isNotPermissions = true;
                }
            }
        }

        Logger.d("OPS_2 isNotPermissions=" + isNotPermissions);
        return isNotPermissions;
    }

    /**
     * Builds a timestamped file name, then takes one of three paths. On Android Q and later it
     * opens the create-document picker. From M to P without write permission it only requests the
     * permission and returns, so the user has to start the backup again. Otherwise it shows a
     * dialog with the target path, and OK writes the file.
     */
    public void backupDB(Activity activity) {
        Logger.d("ZSX_ backupDB");
        // The folder is created here on every Android version, even on Q and later where the
        // picker is used instead. success stays true when the folder already exists.
        String pathName = String.valueOf(Environment.getExternalStorageDirectory())
                + File.separator + "CallsBlocker";
        File backup_dir = new File(pathName);
        boolean success = true;
        if (!backup_dir.exists()) {
            success = backup_dir.mkdir();
        }
        Logger.d("ZSX_ success=" + success);

        // Uses the default time zone and locale. Each part is appended as a plain int, with no
        // zero padding.
        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January gives 0. Example: March 5, 14:07:09 gives
        // "-2-5-2-7-9", with HOUR already reduced to 2.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour_of_day = calendar.get(Calendar.HOUR);	// HOUR is in 12-hour format.
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        String timeString = year + "-" + month + "-" + day + "-" + hour_of_day + "-" + minute + "-" + second;
        String fName = "CallsBlocker" + timeString;
        // The path is built from the folder created above. getName then gives back just
        // "CallsBlocker" plus the timestamp, which is the title the picker proposes and the key
        // suffix used later.
        String backupDatabasePath = backup_dir.getAbsolutePath() + File.separator + fName;
        String fileName = new File(backupDatabasePath).getName();
        Logger.d("FDW_ bak fileName="+fileName);

        // On Q and later the picker chooses the target, and the folder path above is not used to
        // write. The chosen URI goes to the callback registered for backupLauncher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent backupIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            backupIntent.addCategory(Intent.CATEGORY_OPENABLE);
            backupIntent.setType("*/*");
            backupIntent.putExtra(Intent.EXTRA_TITLE, fileName);
            backupLauncher.launch(backupIntent);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                PermissionUtils.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // 96 is the request code for this permission request. The permission result does not
            // continue the backup.
            Logger.d("ZSX_ permission denied ");
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 96);
        } else {

            // A TextView is used as the dialog view instead of setMessage, so the size, padding,
            // centring and theme text colour can be set.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.backup));

            TextView message = new TextView(activity);
            message.setText(activity.getResources().getString(R.string.make_backup) + "\n" + backupDatabasePath);
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.very_big));
            message.setPadding(12, 20, 12, 20);
            message.setGravity(Gravity.CENTER);
            message.setTextColor(Utility.getAttr(activity, R.attr.textColor));
            builder.setView(message);


            // Cancel only closes the dialog, and nothing is written.
            builder.setNegativeButton(android.R.string.cancel, new SettingsBackupCancelListener());

            // The value is copied into a final local because the listener is built from fixed
            // values at this point, not from later state.
            final boolean finalSuccess = success;
            Context applicationContext = activity.getApplicationContext();

            // The OK listener is given the same eight values that confirmBackupExport and
            // forwardBackupConfirm take, apart from the dialog and button, which come with the
            // click.
            builder.setPositiveButton(android.R.string.ok, new SettingsBackupConfirmListener(finalSuccess, fileName, pathName, applicationContext, backupDatabasePath, activity));

            AlertDialog alert = builder.create();

            alert.show();
            // getButton is only used after show, because the buttons exist only once the dialog
            // has been shown.
            if (alert.isShowing()) {
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorAlertDialogButtonText));
                // You can change other buttons also in the same way.

                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorAlertDialogButtonText));
            }
        }
    }

    /**
     * Writes the database to backupDatabasePath when the folder existed or could be created. If
     * finalSuccess is false nothing happens and the user gets no message. A false return from
     * DBManager is turned into an IOException, so it ends up in the same error toast as any other
     * failure.
     */
    private static void confirmBackupExport(boolean finalSuccess,
                                            String fileName,
                                            String pathName,
                                            Context applicationContext,
                                            String backupDatabasePath,
                                            Activity activity,
                                            DialogInterface dialog,
                                            int which) {
        try {
            Logger.d("ZSX_ finalSuccess="+finalSuccess);
            if (finalSuccess) {
                Logger.d("FDW_ trad fileName="+fileName);
                Logger.d("FDW_ trad pathName="+pathName);
                if (!DBManager.backupDatabaseToFile(applicationContext, new File(backupDatabasePath))) {
                    throw new IOException("backup failed: " + backupDatabasePath);
                }
                Toast.makeText(activity, "Exported " + backupDatabasePath, Toast.LENGTH_LONG).show();

                // Stores "backup_" plus the file name, mapped to the full path. restoreDB lists
                // only files that have such a key, so a file written any other way is not offered
                // there.
                MultiprocessPreferences.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                        .putString("backup_" + fileName, backupDatabasePath).apply();
            }
        } catch (Exception e_) {
            // The error toast is in its own try, so a failure while showing it is only logged.
            Logger.e("ZSX_ " + e_.getLocalizedMessage());

            try {
                Toast t = Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG);
                t.show();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }
    }

    /**
     * Hides the keyboard before going back, so it does not stay open over the previous screen.
     */
    private void closeScreen() {
        Utility.hideKeyboard(SettingsActivity.this);
        onBackPressed();
    }

    ///////////////////////////////
    // for storage access framework
    ///////////////////////////////
    // export file to storage access framework uri, like Google Drive
    private void exportLogToUri(ActivityResult result) {
        // check condition
        if (result.getResultCode() == RESULT_OK) {
            Logger.d("EUF_ here1");
            // When result is ok
            // initialize uri
            Intent data = result.getData();

            // Rebuilds the log in a fresh cache file, then copies that file to the URI the user
            // picked. Any failure, including a null Intent on the data.toString call, is logged
            // and no toast is shown. A result other than RESULT_OK does nothing.
            try {
                Logger.d("EUF_ uri=" + Uri.parse(data.toString()));
                // get uri
                File logFile = getExpFile(SettingsActivity.this, true);
                exportLog(SettingsActivity.this, logFile);
                Uri uri_ = data.getData();
                Utility.copyToUriFromFile(context, logFile, uri_); // data.getData() is Uri
                // display Toast
                Toast.makeText(context, "Exported", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Logger.e("FDS_ 1 error:" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Hands the picked document URI to DBManager.backupDatabaseFromContentUri on Android Q and
     * later, then shows "Exported". Errors are logged only, and a cancelled picker does nothing.
     */
    private void backupDatabaseFromUri(ActivityResult result) {
        // check condition
        if (result.getResultCode() == RESULT_OK) {
            Logger.d("EUF_ here1");
            // When result is ok

            try {
                Logger.d("EUF_ uri=" + Uri.parse(result.getData().toString()));
                // get uri
                DBManager.backupDatabaseFromContentUri(context, result.getData().getData());  // data.getData() is Uri
                // display Toast
                Toast.makeText(context, "Exported", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Logger.e("FDS_ 1 error:" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Shared by the Android Q and later restore launcher and by onActivityResult for the
     * openFilePicker path. It copies the picked content into a temp file and checks that it is a
     * valid database before anything is imported. An invalid file gives a "corrupted" toast and
     * leaves the current data unchanged.
     */
    private void importDatabaseFromUri(ActivityResult result) {
        // check condition
        if (result.getResultCode() == RESULT_OK) {
            Logger.d("EUF_ here1");
            // When result is ok
            // initialize uri
            try {
                // get uri
                String path = Utility.copyFromUriToTemp(context, result.getData().getData());
                Logger.d("FDW_ path="+path);
                boolean isValid = Utility.checkDbIsValid(path);
                if (isValid) {
                    DBManager.importDatabase(context, path);
                    Toast.makeText(context, R.string.successfully, Toast.LENGTH_LONG).show();
                    Logger.d("FDW_ imported db file is valid");
                } else {
                    Toast.makeText(context, R.string.file_corrupted, Toast.LENGTH_LONG).show();
                    Logger.d("FDW_ imported db file is not valid");
                }
            } catch (Exception e) {
                Logger.e("FDS_ 1 error:" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Reads every row of the app's log provider, oldest first by date_time, into parallel lists.
     * It then appends a header separator and one formatted block per row to logFile. When the file
     * exists it passes it to Utility.saveLogFile, and otherwise it shows an "empty log" toast. A
     * failure while reading stops the read and keeps the rows gathered so far.
     */
    public static void exportLog(Activity activity, File logFile) {
        Context applicationContext = activity.getApplicationContext();
        Logger.d("ZDF_ exportLog");

        Cursor cursor = null;

        // The six lists are indexed together: position i in each list comes from the same cursor
        // row.
        ArrayList<String> callLogIdArray = new ArrayList<>();
        ArrayList<String> callLogNumberArray = new ArrayList<>();
        ArrayList<String> callLogTypeArray = new ArrayList<>();
        ArrayList<String> callLogCountArray = new ArrayList<>();
        ArrayList<String> callLogSmsBodyArray = new ArrayList<>();
        ArrayList<String> callLogTimeArray = new ArrayList<>();

        try {
            ContentResolver cr = applicationContext.getContentResolver();
            Uri uri_CallLog = Constants.CONTENT_URI_LOG;
            // A null projection requests all columns. The columns read below must exist, because
            // getColumnIndexOrThrow throws for a missing one.
            cursor = cr.query(uri_CallLog, null, null, null, "date_time asc");

            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.moveToFirst()) {
                    // A row that fails to read is logged and skipped over by moveToNext, so one
                    // bad row does not stop the loop.
                    while (!cursor.isAfterLast()) {
                        try {
                            callLogIdArray.add(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                            callLogNumberArray.add(cursor.getString(cursor.getColumnIndexOrThrow("number")));
                            callLogTypeArray.add(cursor.getString(cursor.getColumnIndexOrThrow("type")));
                            callLogCountArray.add(cursor.getString(cursor.getColumnIndexOrThrow("res3")));
                            callLogSmsBodyArray.add(cursor.getString(cursor.getColumnIndexOrThrow("text")));
                            callLogTimeArray.add(cursor.getString(cursor.getColumnIndexOrThrow("date_time")));
                        } catch (Exception e) {
                            Logger.e(e.getLocalizedMessage());
                        }
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("ZDF_" + e.getMessage());
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                Logger.e("ZDF_" + e.getMessage());
            }
        }

        // Written first, before any row, so even a log with no rows leaves the file with a
        // separator.
        String separator = "\n==============================================\n";
        String newLogStr = separator;

        try {
            Utility.appendLog(newLogStr, logFile);

            for (int i = 0; i < callLogIdArray.size(); i++) {
                // Rows with a null or empty number are left out of the export.
                if (!TextUtils.isEmpty(callLogNumberArray.get(i))) {
                    String callLogNumberArray_ = callLogNumberArray.get(i);
                    String callLogTypeArray_ = "";
                    // Maps the stored type code to a label. Codes 00, 001 and 002 become "call",
                    // 11, 111 and 112 become "sms", and 22, 221 and 222 become "mms". Any other
                    // code keeps an empty label.
                    if (callLogTypeArray.get(i).equalsIgnoreCase("00") ||
                            callLogTypeArray.get(i).equalsIgnoreCase("001") ||
                            callLogTypeArray.get(i).equalsIgnoreCase("002")) {
                        callLogTypeArray_ = "call";
                    }
                    if (callLogTypeArray.get(i).equalsIgnoreCase("11") ||
                            callLogTypeArray.get(i).equalsIgnoreCase("111") ||
                            callLogTypeArray.get(i).equalsIgnoreCase("112")) {
                        callLogTypeArray_ = "sms";
                    }
                    if (callLogTypeArray.get(i).equalsIgnoreCase("22") ||
                            callLogTypeArray.get(i).equalsIgnoreCase("221") ||
                            callLogTypeArray.get(i).equalsIgnoreCase("222")) {
                        callLogTypeArray_ = "mms";
                    }
                    // Any value other than "out", compared case-insensitively, is written as "in".
                    // Example: "OUT" gives "out", while an empty string gives "in".
                    String callLogCountArray_ = callLogCountArray.get(i);
                    if (callLogCountArray_.equalsIgnoreCase("out")) {
                        callLogCountArray_ = "out";
                    } else {
                        callLogCountArray_ = "in";
                    }
                    // The literal text "null" is treated as no body and written as an empty line.
                    String callLogSmsBodyArray_ = callLogSmsBodyArray.get(i);
                    if (callLogSmsBodyArray_.equalsIgnoreCase("null")) {
                        callLogSmsBodyArray_ = "";
                    }
                    String callLogTimeArray_ = callLogTimeArray.get(i);
                    // The stored date_time string is formatted by Utility.getFormattedDate for
                    // display.
                    String call_date_time = Utility.getFormattedDate(applicationContext, callLogTimeArray_);

                    separator = "==============================================\n";
                    // Example block: the formatted date, two spaces, "sms", two spaces, "out", two
                    // spaces, the number, a newline, the body, a newline, and then the separator
                    // line.
                    newLogStr = "" + call_date_time + "  " +
                            callLogTypeArray_ + "  " +
                            callLogCountArray_ + "  " +
                            callLogNumberArray_ + "\n" +
                            callLogSmsBodyArray_ + "\n" +
                            separator;

                    Utility.appendLog(newLogStr, logFile);
                }
            }

            // logFile.exists only tells whether any append created the file. After the header
            // append it normally exists even when no rows were written.
            if (logFile.exists()) {
                Logger.d("ZDF_2 logFile exist logFile path=" + logFile.getAbsolutePath());
                Utility.saveLogFile(activity, logFile.getAbsolutePath(), logFile.getName());
            } else {
                Logger.d("ZDF_2 log is empty");
                String msg = applicationContext.getResources().getString(R.string.error) + ". " +
                        applicationContext.getResources().getString(R.string.log_empty);
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger.e("ZDF_" + e.getMessage());
        }
    }

    ///////////////////////////////
    // for storage access framework
    ///////////////////////////////
    // export file to storage access framework uri, like Google Drive
    public static void forExportLog(Activity activity) {
        // The title is fixed, so the picker always proposes "CallBlocker_log.txt". The result goes
        // to the callback registered for this activity's exportLauncher in onCreate.
        Intent backupIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        backupIntent.addCategory(Intent.CATEGORY_OPENABLE);
        backupIntent.setType("*/*");
        backupIntent.putExtra(Intent.EXTRA_TITLE, "CallBlocker_log.txt");
        ((SettingsActivity) activity).exportLauncher.launch(backupIntent);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Validates and imports a database file from a local path, the pre-Q counterpart of
     * importDatabaseFromUri. Any exception shows the generic error toast, guarded by its own try,
     * and is then logged.
     */
    private static void importDatabaseFile(Context context_, String path) {
        try {
            Logger.d("ZSX_ FDW_ path="+path);
            boolean isValid = Utility.checkDbIsValid(path);
            if (isValid) {
                DBManager.importDatabase(context_, path);
                Toast.makeText(context_, R.string.successfully, Toast.LENGTH_LONG).show();
                Logger.d("FDW_ imported db file is valid");
            } else {
                Toast.makeText(context_, R.string.file_corrupted, Toast.LENGTH_LONG).show();
                Logger.d("FDW_ imported db file is not valid");
            }
        } catch (Exception e) {
            try {
                Toast.makeText(context_, R.string.error, Toast.LENGTH_LONG).show();
            } catch (Exception eee) {
                Logger.e(eee.getMessage());
            }

            Logger.e(e.getMessage());
        }
    }

    /**
     * Returns the path of "CallBlocker_log.txt" in the cache directory when fromCache is true, and
     * in the files directory otherwise. Any existing file is deleted first, so the appends in
     * exportLog start from an empty file.
     */
    public static File getExpFile(Activity activity, boolean fromCache) {
        ContextWrapper contextWrapper = new ContextWrapper(activity);
        File logFile;
        if (fromCache) {
            logFile = new File(contextWrapper.getCacheDir() + File.separator + "CallBlocker_log.txt");
            if (logFile.exists()) {
                Logger.d("ZDF_ logFile exist");
                // The return value of delete is not checked. If deletion fails, the new appends
                // are added after the old content.
                logFile.delete();
                logFile = new File(contextWrapper.getCacheDir() + File.separator + "CallBlocker_log.txt");
            }
        } else {
            logFile = new File(contextWrapper.getFilesDir() + File.separator + "CallBlocker_log.txt");
            if (logFile.exists()) {
                Logger.d("ZDF_ logFile exist");
                logFile.delete();
                logFile = new File(contextWrapper.getFilesDir() + File.separator + "CallBlocker_log.txt");
            }
        }

        Logger.d("ZDF_ " + logFile.getAbsolutePath());
        return logFile;
    }

    /**
     * index is the tapped list index and picks the entry from the list passed in. dialog and which
     * are unused.
     */
    private static void importSelectedBackup(Context context, ArrayList<String> pathsList, int index, DialogInterface dialog, int which) {
        String path = pathsList.get(index);
        importDatabaseFile(context, path);
    }

    /**
     * On Android Q and later it opens a content picker whose result goes to restoreLauncher's
     * callback. From M to P without read permission it requests permission 97 and stops. Otherwise
     * it lists backups from the external CallsBlocker folder that confirmBackupExport recorded.
     * The activity must be a SettingsActivity for the Q cast to succeed.
     */
    public static void restoreDB(Activity activity) {
        File d;
        int version = android.os.Build.VERSION.SDK_INT;

        if (version >= Build.VERSION_CODES.Q) {
            Intent backupIntent = new Intent();
            backupIntent.setAction(Intent.ACTION_GET_CONTENT);
            backupIntent.setType("*/*");
            ((SettingsActivity) activity).restoreLauncher.launch(backupIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                PermissionUtils.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            Logger.d("ZSX_ permission denied ");
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 97);
        } else {
            // These are the same multi-process preferences that confirmBackupExport writes its
            // "backup_" keys to.
            MultiprocessPreferences.MultiprocessSharedPreferences preferences = MultiprocessPreferences.getDefaultSharedPreferences(activity.getApplicationContext());
            d = new File(Environment.getExternalStorageDirectory(), "CallsBlocker");
            ArrayList<String> filesList = new ArrayList<String>();
            try {
                // If the folder does not exist, listFiles returns null. The exception that follows
                // is caught, and the list stays empty.
                for (File f : d.listFiles()) {
                    if (f.isFile()) {
                        filesList.add(f.getName());
                    }
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }

            Logger.d("FDW_ ZSX_ filesList="+ filesList);

            ArrayList<String> fileNamesList = new ArrayList<String>();
            ArrayList<String> pathsList = new ArrayList<String>();

            // Keeps only file names that have a stored "backup_" key. Example: with three files in
            // the folder and only one recorded, the dialog lists one entry. fileNamesList and
            // pathsList stay aligned by index.
            for (int i = 0; i < filesList.size(); i++) {
                String path = preferences.getString("backup_" + filesList.get(i), null);
                if (path != null) {
                    fileNamesList.add(filesList.get(i));
                    pathsList.add(preferences.getString("backup_" + filesList.get(i), null));
                }
            }

            Logger.d("ZSX_ FDW_ fileNamesList="+filesList);
            Logger.d("ZSX_ FDW_ fileNamesList="+filesList);

            Context applicationContext = activity.getApplicationContext();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.backups));

            // With no recorded backups the dialog has no list, and only the other-backup and
            // cancel buttons are shown.
            if (fileNamesList.size() > 0) {
                builder.setItems(fileNamesList.toArray(new String[0]), new SettingsBackupItemClickListener(activity, applicationContext, pathsList));
            }

            // The neutral button lets the user pick any file through openFilePicker, whose result
            // arrives in onActivityResult with code 4674.
            builder.setNeutralButton(R.string.choose_another_backup, new SettingsChooseAnotherBackupListener(activity));
            builder.setNegativeButton(android.R.string.cancel, new SettingsBackupListCancelListener());

            AlertDialog alert = builder.create();
            alert.show();
            if (alert.isShowing()) {
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorAlertDialogButtonText));
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorAlertDialogButtonText));
            }
        }
    }

    /**
     * The dialog and which arguments are not used. This only starts the file picker.
     */
    private static void chooseAnotherBackup(Activity activity, DialogInterface dialog, int which) {
        openFilePicker(activity);
    }

    private static void doNothing(View view) {
    }

    /**
     * Asks for confirmation before a restore overwrites the current data. index is the tapped index
     * into pathsList and is passed on to the OK listener.
     */
    private static void showRestoreWarning(Activity activity, Context context, ArrayList<String> pathsList, DialogInterface dialog, int index) {
        // Tapping a backup in the list does not import it straight away: this second dialog must
        // be confirmed first.
        AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
        builder2.setTitle(activity.getResources().getString(R.string.attention));

        TextView message = new TextView(activity);
        message.setText(activity.getResources().getString(R.string.restore_attantion));
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.very_big));
        message.setPadding(12, 20, 12, 20);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Utility.getAttr(activity, R.attr.textColor));
        builder2.setView(message);

        builder2.setNegativeButton(android.R.string.cancel, new SettingsRestoreCancelListener());
        // The OK listener gets the context, the list of stored paths and the tapped index, which
        // are the values forwardRestoreConfirm passes on to importSelectedBackup.
        builder2.setPositiveButton(android.R.string.ok, new SettingsRestoreConfirmListener(context, pathsList, index));
        AlertDialog alert = builder2.create();
        alert.show();
        if (alert.isShowing()) {
            alert.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new SettingsNoopClickListener());
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorAlertDialogButtonText));
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorAlertDialogButtonText));
        }
    }

    /**
     * Starts the purchase flow through the main activity. The view argument is not used.
     */
    private void startPurchase(View v_) {
        // hand over to the main activity to start the purchase flow
        Utility.callMainActivityForInitPay(SettingsActivity.this);
    }

    private static void dismissPrompt(DialogInterface dialog_, int which) {
        dialog_.dismiss();
    }

    /**
     * Uses startActivityForResult with code 4674 instead of a launcher, so the result comes back
     * through onActivityResult. If no app can handle ACTION_GET_CONTENT, the exception is logged
     * and nothing opens.
     */
    private static void openFilePicker(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            activity.startActivityForResult(intent, 4674);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    private static void dismissAlert(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Public entry point that runs the private exportLogToUri on the given activity with the
     * picker result.
     */
    public static void forwardExportResult(SettingsActivity activity, ActivityResult result) {
        activity.exportLogToUri(result);
    }

    /**
     * Public entry point for the restore OK button. It imports the stored path at index from
     * pathsList.
     */
    public static void forwardRestoreConfirm(Context context, ArrayList<String> pathsList, int index, DialogInterface dialog, int which) {
        importSelectedBackup(context, pathsList, index, dialog, which);
    }

    public static void forwardDismissPrompt(DialogInterface dialog, int which) {
        dismissPrompt(dialog, which);
    }

    /**
     * Public entry point for the other-backup button. It opens the file picker on the given
     * activity.
     */
    public static void forwardChooseBackup(Activity activity, DialogInterface dialog, int which) {
        chooseAnotherBackup(activity, dialog, which);
    }

    /**
     * Public entry point for the upgrade link's click. It starts the purchase flow from the given
     * activity.
     */
    public static void forwardPurchaseClick(SettingsActivity settingsActivity, View view) {
        settingsActivity.startPurchase(view);
    }

    /**
     * Public entry point for the backup dialog's OK button. All arguments are passed unchanged to
     * confirmBackupExport.
     */
    public static void forwardBackupConfirm(boolean finalSuccess, String fileName, String pathName, Context applicationContext, String backupDatabasePath, Activity activity, DialogInterface dialog, int which) {
        confirmBackupExport(finalSuccess, fileName, pathName, applicationContext, backupDatabasePath, activity, dialog, which);
    }

    /**
     * Public entry point that runs importDatabaseFromUri with a picker result on the given
     * activity.
     */
    public static void forwardImportResult(SettingsActivity activity, ActivityResult result) {
        activity.importDatabaseFromUri(result);
    }

    public static void forwardNoopClick(View view) {
        doNothing(view);
    }

    public static void forwardDismissAlert(DialogInterface dialog, int which) {
        dismissAlert(dialog, which);
    }

    /**
     * Public entry point for a tap on a backup in the list. index is the tapped position, which
     * selects the path in pathsList.
     */
    public static void forwardRestoreWarning(Activity activity, Context context, ArrayList<String> pathsList, DialogInterface dialog, int index) {
        showRestoreWarning(activity, context, pathsList, dialog, index);
    }

    /**
     * Public entry point that passes a create-document result to backupDatabaseFromUri on the
     * given activity.
     */
    public static void forwardBackupUriResult(SettingsActivity activity, ActivityResult result) {
        activity.backupDatabaseFromUri(result);
    }

    public static void forwardDismissDialog(DialogInterface dialog, int which) {
        dismissDialog(dialog, which);
    }

}
