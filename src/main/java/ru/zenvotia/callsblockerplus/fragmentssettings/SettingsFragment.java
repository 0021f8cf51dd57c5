/*
 * Builds the app's settings screen from R.xml.settings and ties each entry to the preference
 * store, the blocking service and other screens. onCreate lets the base class inflate the XML.
 * initPreferences then looks up the entries, sets their titles and values from the stored
 * preferences and attaches listeners. Last, two receivers are registered for permission results
 * that arrive as broadcasts. Several change listeners return false and leave storing to helpers
 * such as applyMethodBlock and applyThemePreference, which write preferences themselves; onResume
 * refreshes the schedule summary and the battery-optimization entry, and onPause turns the
 * passcode switch off when no passcode is stored.
 */
package ru.zenvotia.callsblockerplus.fragmentssettings;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import java.io.File;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

import ru.zenvotia.callsblockerplus.BatteryOptimizationUtils;
import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.ScheduleActivity;
import ru.zenvotia.callsblockerplus.SettingsActivity;
import ru.zenvotia.callsblockerplus.WhitelistActivity;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBDataSource;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class SettingsFragment extends PreferenceFragmentCompat {
	Context context;
	/**
	 * Store that every listener and helper here reads and writes; onCreate sets it and keeps an
	 * existing one.
	 */
	MultiprocessPreferences.MultiprocessSharedPreferences preferences;
	/**
	 * Static, so the static setUnActiveStateAppSettings can reach the three call switches; each
	 * new fragment overwrites them in initPreferences.
	 */
	private static CheckBoxPreference blockAllOutPreference;
	private static SwitchPreference blockOutgoingPreference;
	private static SwitchPreference blockIncomingPreference;
    /**
     * Assigned only when READ_CONTACTS is missing at setup; the contacts receiver uses it after a
     * grant.
     */
    private CheckBoxPreference blockAbsentNumberPreference;
	ListPreference methodBlockPreference;
	EditTextPreference passProtectPreference;
	SwitchPreference passProtectSwitch;
	ListPreference noticePlacePreference;
	String packageName;
	Preference schedulePreference;
	ListPreference appThemePreference;
	private Preference batteryOptimizationPreference;

	/**
	 * Both receivers are created and registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver contactsPermissionReceiver = null;

	private BroadcastReceiver callPhonePermissionReceiver = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getContext();
		
		if (preferences == null) {
			preferences = MultiprocessPreferences.getDefaultSharedPreferences(context);
		}
		
		initPreferences();
		
		// Registered after initPreferences, because both receivers act on entries that it looks
		// up.
		registerCallPhoneReceiver();
		registerContactsReceiver();
	}

	@Override
	public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
		setPreferencesFromResource(R.xml.settings, rootKey);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			context.unregisterReceiver(callPhonePermissionReceiver);
		} catch (Exception e) {
			Logger.e("err:"+e.getLocalizedMessage());
		}

		try {
			context.unregisterReceiver(contactsPermissionReceiver);
		} catch (Exception e) {
			Logger.e("err:"+e.getLocalizedMessage());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		String vPassProt = preferences.getString("passprotect", "");

		if (vPassProt.trim().equalsIgnoreCase("")) {
			preferences.edit().putBoolean("sw_passprotect", false).apply();
		}

		Logger.d("FOP_ PrefsConstants.SW_PASSPROTECT="+preferences.getBoolean("sw_passprotect", false));
		// Zero for both animations, matching the no-animation flag used when this screen opens the
		// schedule and whitelist screens.
		requireActivity().overridePendingTransition(0, 0);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.d("POW_ onResume");

		// Runs on every return to the screen, so changes made in ScheduleActivity or in the system
		// battery dialog show at once.
		updateScheduleSummary(schedulePreference);

		updateBatteryOptimizationPreference();

	}
	
	/**
	 * Pushes a new blocking method to every record without a group, so the per-entry method
	 * follows the global one. A record counts as ungrouped when its trimmed profName is empty or
	 * "0". applyMethodBlock calls this only when the stored method actually changes.
	 */
	private void updateBlockMethodForEntries(Context context, String new_block) {
		Logger.d("JSS_ updateEntriesWithoutGroups");
		
		List<DBRecord> dbRecords = getRecordsWithGroups(context);
		//мы будем обновлять только записи, где группа = 0 (т.е. без группы)
		for (int i = 0; i < dbRecords.size(); i++) {
			String number = dbRecords.get(i).getNumber();
			
			String profname = dbRecords.get(i).getProfName();
			String method = dbRecords.get(i).getRes2();
			Logger.d("HUN_2 number="+number+ "  profname="+profname + " method="+method);
			if (dbRecords.get(i).getProfName().trim().equalsIgnoreCase("") || dbRecords.get(i).getProfName().trim().equalsIgnoreCase("0")) {
				Logger.d("HUN_2 01 number="+dbRecords.get(i).getNumber());
				// The loop index i is passed along with the record id.
				Utility.updateMethodBlock(i, getActivity(), context, dbRecords.get(i).getId(), new_block);
			}
		}
	}
	
	/**
	 * Shows and stores the theme; any value other than "dark_theme" (case ignored) falls back to
	 * light. setValueIndex sets the value to the list entry at that index and replaces the
	 * setValue just above, so the two agree only if dark sits at index 1 and light at 0. The theme
	 * listener returns false, so writing "app_theme" here is what stores the choice.
	 */
	private void applyThemePreference(ListPreference themePreference, String value) {
		if (value.equalsIgnoreCase("dark_theme")) {
			themePreference.setValue("dark_theme");
			themePreference.setSummary(R.string.theme_dark);
			themePreference.setValueIndex(1);

			preferences.edit().putString("app_theme", "dark_theme").apply();
		} else {
			themePreference.setValue("light_theme");
			themePreference.setSummary(R.string.theme_light);
			themePreference.setValueIndex(0);
			preferences.edit().putString("app_theme", "light_theme").apply();
		}
	}
	
	/**
	 * Opens the data source through DBManager and returns its readWithGroupsIn list as is; the
	 * caller does the filtering.
	 */
	private static List<DBRecord>  getRecordsWithGroups(Context context) {
		DBDataSource dataSource;
		List<DBRecord> dbRecords;

		dataSource = DBManager.getDataSource(context);
		dbRecords = dataSource.readWithGroupsIn();
		return dbRecords;
	}

	/**
	 * Used only when the call permissions are present. Each listener copies the switch into
	 * preferences under the same key as the entry and returns true, so the framework keeps its own
	 * toggle as well.
	 */
	private void bindCallBlockListeners() {
		Logger.d("BBF_ BBE_ grantedSettings");
		blockIncomingPreference.setOnPreferenceChangeListener((preference, newValue) -> {
			// For a switch, newValue is a Boolean; parsing its text gives the same value.
			final boolean blockInCalls = Boolean.parseBoolean(newValue.toString());

			Logger.d("BBE_ BBF_ block_in_calls=" + blockInCalls);

			blockIncomingPreference.setChecked(blockInCalls);
			preferences.edit().putBoolean("block_incoming_calls", blockInCalls).apply();

			return true;
		});

		blockOutgoingPreference.setOnPreferenceChangeListener((preference, newValue) -> {
			final boolean blockOutCalls = Boolean.parseBoolean(newValue.toString());
			Logger.d("BBE_ BBF_ block_out_calls=" + blockOutCalls);

			blockOutgoingPreference.setChecked(blockOutCalls);
			preferences.edit().putBoolean("block_outgoing_calls", blockOutCalls).apply();

			return true;
		});

		blockAllOutPreference.setOnPreferenceChangeListener((preference, newValue) -> {
			final boolean blockAllOutCalls = Boolean.parseBoolean(newValue.toString());
			Logger.d("BBE_ BBF_ block_out_all_calls=" + blockAllOutCalls);

			blockAllOutPreference.setChecked(blockAllOutCalls);
			preferences.edit().putBoolean("blockall_out", blockAllOutCalls).apply();

			return true;
		});
	}

	/**
	 * Runs once from onCreate, after the XML is inflated. Each step reads stored values, makes the
	 * entry match them and attaches listeners. Some later listeners rely on lookups made earlier
	 * in this method, such as force_mode for the unblock-all box.
	 */
	private void initPreferences() {
		methodBlockPreference = findPreference("methodblock_preference");
        passProtectPreference = findPreference("passprotect_first");
        passProtectSwitch = findPreference("sw_passprotect");
        noticePlacePreference = findPreference("notice_place");

        schedulePreference = findPreference("schedule");
		Preference whitelistPreference = findPreference("whitelist");

        if (whitelistPreference != null) {
            whitelistPreference.setOnPreferenceClickListener(preference2 -> {
                try {
                    Intent whitelist = new Intent(context, WhitelistActivity.class);
                    whitelist.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    SettingsFragment.this.startActivity(whitelist);
                    requireActivity().overridePendingTransition(0, 0);
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
                return true;
            });
        }

        // Defaults used when a key was never written: "reject" for the method, an empty passcode,
        // the switch off and "separate" for notices.
        String methodBlock = preferences.getString("methodblock_preference", "reject");
        String vPassProtect = preferences.getString("passprotect", "");
        boolean vSwPassProt = preferences.getBoolean("sw_passprotect", false);
        String vNotice_place = preferences.getString("notice_place", "separate");
		
		updatePassProtectTitles(vSwPassProt, passProtectPreference, vPassProtect);
		
		// A switch left on without a stored passcode is shown as off.
		if (vPassProtect.trim().equalsIgnoreCase("")) {
			passProtectSwitch.setChecked(false);
		}
		
		applyNoticePlace(noticePlacePreference, vNotice_place);
		packageName = context.getPackageName();
		blockIncomingPreference = findPreference("block_incoming_calls");
		blockOutgoingPreference = findPreference("block_outgoing_calls");
		blockAllOutPreference = findPreference("blockall_out");

		// When SettingsActivity.isHaveNotPermissions is true, the three switches are turned off
		// and set to request permissions on click; otherwise they get change listeners.
		if (SettingsActivity.isHaveNotPermissions(context)) {
			disableCallBlockingPreferences();
		} else {
			Logger.d("OPS_2 here 2");
			bindCallBlockListeners();
		}

		// Runtime permissions exist only from Android M, so older versions skip this block.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				blockAbsentNumberPreference = findPreference("blockabsentnumber");
				if (blockAbsentNumberPreference != null) {
					blockAbsentNumberPreference.setChecked(false);
					blockAbsentNumberPreference.setOnPreferenceClickListener(preference -> {
						// The checkbox has already toggled by the time a click listener runs, so
						// it is unchecked again here. The request with code 83 reports back
						// through the activity's permission callback.
						blockAbsentNumberPreference.setChecked(false); 
						
						requireActivity().requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
								83);
				        return false;
				    });
				}
			}
		}

		try {
			// Removes the notice-place entry from the notifications category; any exception is
			// logged, so setup goes on.
			PreferenceCategory notifications = findPreference("notifications_key");
			if (notifications != null) {
				notifications.removePreference(noticePlacePreference);
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}

		// Shows the stored method first. The listener below returns false, so the framework never
		// writes the chosen value and applyMethodBlock does all the storing.
		applyMethodBlock(methodBlockPreference, methodBlock);
		methodBlockPreference.setOnPreferenceChangeListener((preference, newValue) -> {
			String method_block = newValue.toString();
			Logger.d("JSS_ methodBlock pref changed");

			// Example: picking "silent" calls Utility.notAvailableTurnOff, then applyMethodBlock,
			// which stores "reject" with the hang-up title, so "silent" itself is never saved.
			if (method_block.equalsIgnoreCase("silent")) {
				Utility.notAvailableTurnOff(context);
				applyMethodBlock(methodBlockPreference, method_block);
			} else if (method_block.equalsIgnoreCase("not_available")) {
				// For "not_available" without CALL_PHONE, nothing is stored yet. Code 81 asks for
				// the permission, and the call-phone receiver resets the entry to "reject" if a
				// broadcast reports a denial.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					requireActivity().requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
							81);
				} else {
					Logger.d("JSS_ here 3");
					Logger.d("GGH_ return true");
					applyMethodBlock(methodBlockPreference, method_block);
				}
			} else {
				// Any other value stores "reject" and then turns the not-available mode off.
				applyMethodBlock(methodBlockPreference, method_block);
				Utility.notAvailableTurnOff(context);
			}
			return false;
		});
		
		noticePlacePreference.setOnPreferenceChangeListener((preference, newValue) -> {
			String notice = newValue.toString();
			
			applyNoticePlace(noticePlacePreference, notice);
			
			return true;
		});
		
		// Maps the placement to six stored notice ids. "ontop" sets all six to 1, "separate" gives
		// each kind its own id from 6 to 24, and any other value writes nothing.
		noticePlacePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
				MultiprocessPreferences.Editor editorPref = preferences.edit();
                if (newValue.toString().equalsIgnoreCase("ontop")) {
					editorPref.putInt("notice_call", 1);
					editorPref.putInt("notice_fakecall", 1);
					editorPref.putInt("notice_sms", 1);
					editorPref.putInt("notice_fakesms", 1);
					editorPref.putInt("notice_mms", 1);
					editorPref.putInt("notice_fakemms", 1);
					editorPref.apply();
                } else if (newValue.toString().equalsIgnoreCase("separate")) {
					editorPref.putInt("notice_call", 6);
					editorPref.putInt("notice_fakecall", 7);
					editorPref.putInt("notice_sms", 11);
					editorPref.putInt("notice_fakesms", 12);
					editorPref.putInt("notice_mms", 23);
					editorPref.putInt("notice_fakemms", 24);
					editorPref.apply();
				}
				
				return true;
			}
		});
		
		// Blanks the entry's own text so its dialog opens empty; the passcode is kept under
		// "passprotect", not in this entry.
		passProtectPreference.setText("");
		
		passProtectSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
			final boolean val = Boolean.parseBoolean(newValue.toString());
			// Turning the switch off erases the stored passcode and the entry's text.
			if (!val) {
				preferences.edit().putString("passprotect", "").apply();
				passProtectPreference.setText("");
			}
			
			// The field is always cleared, so the titles follow the stored passcode, as at setup.
			updatePassProtectTitles(val, passProtectPreference, preferences.getString("passprotect", ""));
			
			return true;
		});
		
		// For a non-empty entry, Utility.setPasscode gets the trimmed text, and "passprotect" gets
		// Utility.randomPass of it rather than the text itself. An empty entry passes null to
		// setPasscode and leaves "passprotect" as it was.
		passProtectPreference.setOnPreferenceChangeListener((preference, newValue) -> {
			final String newPass = newValue.toString().trim();
			Logger.d("FOP_ newPass changed");
			if (newPass.equalsIgnoreCase("")) {
				Logger.d("FOP_ not newPass");
				passProtectPreference.setTitle(R.string.title_passprotect_not);
				passProtectPreference.setSummary(R.string.summary_passprotect_not);
				Utility.setPasscode(context, null);
			} else {
				passProtectPreference.setTitle(R.string.title_passprotect);
				passProtectPreference.setSummary(R.string.summary_passprotect);
				
				Utility.setPasscode(context, newPass);
				
				String randomText = Utility.randomPass(newPass);
				
				preferences.edit().putString("passprotect", randomText).apply();
				Logger.d("FOP_ randomText saved");
			}
			
			passProtectPreference.setText("");
			
			return true;
		});

		SwitchPreference vRestartService = findPreference("parent_statusbar");

		if (vRestartService != null) {
            // A click restarts the service through Utility.restartService; the switch has already
            // toggled before this runs, and returning false leaves the rest of click handling
            // unchanged.
            vRestartService.setOnPreferenceClickListener(preference1 -> {
                Utility.restartService(context);
                return false;
            });
		}
		
		// Opens ScheduleActivity without animation; onResume refreshes the summary when the user
		// comes back.
		schedulePreference.setOnPreferenceClickListener(preference -> {
			try {
				Intent schedule = new Intent(context, ScheduleActivity.class);
				schedule.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				SettingsFragment.this.startActivity(schedule);
				requireActivity().overridePendingTransition(0, 0);
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
			return true;
		});

		Preference export_journal = findPreference("export_journal");
		
		if (export_journal != null) {
            export_journal.setOnPreferenceClickListener(preference1 -> {

			    // From Android Q the export goes through SettingsActivity.forExportLog; earlier
			    // versions build a file with getExpFile and write it with exportLog.
			    if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q){
			        SettingsActivity.forExportLog(requireActivity());
                } else {
                    File path = SettingsActivity.getExpFile(requireActivity(),false);
                    SettingsActivity.exportLog(requireActivity(), path);
                }

                return false;
            });
		}

		// Looked up here, well before its own listener is set further down, so the unblock-all
		// listener can uncheck it.
		CheckBoxPreference force_mode = findPreference("force_mode");

		// This box shows the inverse of "unblockall": checked means unblockall is false.
		// Unchecking sets unblockall true, clears blockall, cancels force mode and unchecks its
		// box. Either way the service restarts.
		CheckBoxPreference unblock_all_inverse = findPreference("unblockall_inverse");
		if (unblock_all_inverse != null) {
			unblock_all_inverse.setChecked(!preferences.getBoolean("unblockall", false));
			unblock_all_inverse.setOnPreferenceChangeListener((preference, newValue) -> {
				// Compared as text, so both a Boolean true and the string "true" count as checked.
				final boolean vUnBlockAllInverse = newValue.toString().equalsIgnoreCase("true");

				if (vUnBlockAllInverse) {
					preferences.edit().putBoolean("unblockall", false).apply();
				} else {
					preferences.edit().putBoolean("unblockall", true).apply();
					preferences.edit().putBoolean("blockall", false).apply();

					Utility.cancelForceMode(context);

					if (force_mode != null) {
						force_mode.setChecked(false);
					}
				}

				Utility.restartService(context);

				return true;
			});
		}
		
		Preference other_app_preference = findPreference("other_app");
		
		if (other_app_preference != null) {
            other_app_preference.setOnPreferenceClickListener(preference1 -> {
                try {
                    // If no app handles the market scheme, startActivity throws and the catch logs
                    // it instead of crashing the screen.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://search?q=pub:ExampleDeveloper"));
                    SettingsFragment.this.startActivity(marketIntent);
                } catch (Exception e) {
                    Logger.e(e.getMessage(), e.getCause());
                }

                return false;
            });
		}
		
		Preference rateAppPreference = findPreference("rate_app");
		
		if (rateAppPreference != null) {
            rateAppPreference.setOnPreferenceClickListener(preference1 -> {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.zenvotia.callsblockerplus"));
                    SettingsFragment.this.startActivity(i);
                } catch (Exception e) {
                    Logger.e(e.getMessage(), e.getCause());
                }

                return false;
            });
		}
		
		Preference paid_pref = findPreference("paid_version");
		
		// Paid installs lose the paid_version entry; otherwise a click on it starts the payment
		// flow through Utility.callMainActivityForInitPay.
		if (Utility.isPaid(context)) {
            PreferenceCategory prefCat = getPreferenceScreen().findPreference("other_settings");
            if (prefCat != null && paid_pref != null) {
                prefCat.removePreference(paid_pref);
            }
		} else {
			if (paid_pref != null) {
                paid_pref.setOnPreferenceClickListener(preference1 -> {
                    try {
                        Utility.callMainActivityForInitPay(getActivity());
                    } catch (Exception e) {
                        Logger.e(e.getMessage(), e.getCause());
                    }

                    return false;
                });
			}
		}
		
		if (force_mode != null) {
			// Checking starts force mode and unchecking cancels it; returning true lets the box
			// keep its new state.
			force_mode.setOnPreferenceChangeListener((preference, newValue) -> {
                String forcemode_start = newValue.toString();

                if (forcemode_start.equalsIgnoreCase("true")) {
                    Utility.startForceMode(context);
                } else {
                    Utility.cancelForceMode(context);
                }
				return true;
			});
		}

		Preference backup_list = findPreference("backup_list");

		if (backup_list != null) {
			backup_list.setOnPreferenceClickListener(preference1 -> {
                ((SettingsActivity)getActivity()).backupDB(getActivity());
                return false;
            });
		}

		Preference restore_list = findPreference("restore_list");

		if (restore_list != null) {
			restore_list.setOnPreferenceClickListener(preference1 -> {
                SettingsActivity.restoreDB(getActivity());
                return false;
            });
		}

        appThemePreference = findPreference("app_theme");
        // Falls back to "dark_theme" when nothing is stored.
        applyThemePreference(appThemePreference, preferences.getString("app_theme", "dark_theme"));

        appThemePreference.setOnPreferenceChangeListener((preference, newValue) -> {
            final String app_theme = newValue.toString();
            Logger.d("FFR_ apptheme=" + app_theme);

            // Compared with the stored value before applyThemePreference overwrites it. Only a
            // real change sets theme_changed in the separate "MainPref" file and recreates the
            // activity; picking the current theme just reapplies it.
            if (!app_theme.equalsIgnoreCase(preferences.getString("app_theme", "dark_theme"))) {
                final SharedPreferences MainPref = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                MainPref.edit().putBoolean("theme_changed", true).apply();

                requireActivity().recreate();
            }

            applyThemePreference(appThemePreference, app_theme);

            return false;
        });

		// Only looked up here; onResume sets whether it is enabled and its click listener.
		batteryOptimizationPreference = findPreference("exception_optimization_setting");
	}

    /**
     * Runs on a click while call permissions are missing. The switch toggled itself before this
     * listener ran, so it is set back off until a grant. From Android O, four permissions are
     * requested under code 800; before O, only READ_PHONE_STATE and CALL_PHONE are requested,
     * under code 80.
     */
    private boolean onIncomingPermissionClick(Preference preference) {
	    blockIncomingPreference.setChecked(false);

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            EasyPermissions.requestPermissions(requireActivity(), getString(R.string.rationale_permissions),
                    800, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE);
        } else {
            EasyPermissions.requestPermissions(requireActivity(), getString(R.string.rationale_read_phone_state),
                    80, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        }

        return false;
    }

    private boolean onOutgoingPermissionClick(Preference preference) {
	    // Same steps as onIncomingPermissionClick, for the outgoing switch.
	    blockOutgoingPreference.setChecked(false);

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            EasyPermissions.requestPermissions(requireActivity(), getString(R.string.rationale_permissions),
                    800, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE);
        } else {
            EasyPermissions.requestPermissions(requireActivity(), getString(R.string.rationale_read_phone_state),
                    80, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        }

        return false;
    }

    private boolean onAllOutPermissionClick(Preference preference) {
	    // Same steps as onIncomingPermissionClick, for the block-all-outgoing box.
	    blockAllOutPreference.setChecked(false);

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            EasyPermissions.requestPermissions(requireActivity(), getString(R.string.rationale_permissions),
                    800, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE);
        } else {
            EasyPermissions.requestPermissions(requireActivity(), getString(R.string.rationale_read_phone_state),
                    80, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        }

        return false;
    }

    /**
     * Sets the method entry's title and stores the method, and touches the database only when the
     * stored value changes. Only "not_available" is stored as itself; "silent" and any other value
     * store "reject" with the hang-up title. Example: stored "not_available" and method "reject"
     * makes value and store "reject" and pushes "reject" to ungrouped records; a second call with
     * "reject" only sets the title. A null preference skips everything, storing included.
     */
    private void applyMethodBlock(ListPreference methodBlockPreference, String method) {
		Logger.d("GGH_ JSS_ method_block method="+method);
		//setup title and stored block method
		if (method.equalsIgnoreCase("silent")) {
			if (methodBlockPreference != null) {
				methodBlockPreference.setTitle(getString(R.string.hang_up));

				String method_block = preferences.getString("methodblock_preference", "reject");
				if (!method_block.equalsIgnoreCase("reject")) {
					methodBlockPreference.setValue("reject");
					preferences.edit().putString("methodblock_preference", "reject").apply();
					
					updateBlockMethodForEntries(context, "reject");
				}
				
			}
		} else if (method.equalsIgnoreCase("not_available")) {
			if (methodBlockPreference != null) {
				methodBlockPreference.setTitle(getString(R.string.not_available));

				String method_block = preferences.getString("methodblock_preference", "reject");
				if (!method_block.equalsIgnoreCase("not_available")) {
					methodBlockPreference.setValue("not_available");
					preferences.edit().putString("methodblock_preference", "not_available").apply();
					
					updateBlockMethodForEntries(context, "not_available");
				}
			}
		} else {
			if (methodBlockPreference != null) {
				methodBlockPreference.setTitle(getString(R.string.hang_up));

				String method_block = preferences.getString("methodblock_preference", "reject");
				if (!method_block.equalsIgnoreCase("reject")) {
					methodBlockPreference.setValue("reject");
					preferences.edit().putString("methodblock_preference", "reject").apply();

					updateBlockMethodForEntries(context, "reject");
				}
			}
		}
	}

    /**
     * Unchecks whichever of the three switches the last fragment looked up and skips null fields.
     * It does not write the preferences store that the listeners use.
     */
    public static void setUnActiveStateAppSettings() {
        if (blockOutgoingPreference != null) {
            blockOutgoingPreference.setChecked(false);
        }

        if (blockAllOutPreference != null) {
            blockAllOutPreference.setChecked(false);
        }

        if (blockIncomingPreference != null) {
            blockIncomingPreference.setChecked(false);
        }
    }

    /**
     * Values other than "ontop" and "separate" leave the entry unchanged. setValueIndex replaces
     * setValue, so separate must sit at index 0 and ontop at 1.
     */
    private void applyNoticePlace(ListPreference noticePlacePreference, String mode) {
		if (mode.equalsIgnoreCase("ontop")) {
			noticePlacePreference.setValue("ontop");
			noticePlacePreference.setTitle(R.string.notice_place_ontop);
			noticePlacePreference.setValueIndex(1);
		} else if (mode.equalsIgnoreCase("separate")) {
			noticePlacePreference.setValue("separate");
			noticePlacePreference.setTitle(R.string.notice_place_separate);
			noticePlacePreference.setValueIndex(0);
		}
	}

	/**
	 * Shows the protected title and summary only when the switch is on and the trimmed passcode is
	 * non-empty; if either fails, the unprotected ones are shown.
	 */
	private void updatePassProtectTitles(boolean state, EditTextPreference passProtectPreference, String vPassProtect) {
		if (vPassProtect.trim().equalsIgnoreCase("") || !state) {
			passProtectPreference.setTitle(R.string.title_passprotect_not);
			passProtectPreference.setSummary(R.string.summary_passprotect_not);
		} else {
			passProtectPreference.setTitle(R.string.title_passprotect);
			passProtectPreference.setSummary(R.string.summary_passprotect);
			
		}
	}

	/**
	 * Runs on each resume, so after the user grants the exemption in the system dialog the entry
	 * becomes disabled. The click listener is attached only while the app is still optimized; any
	 * exception is logged and leaves the entry as it was.
	 */
	private void updateBatteryOptimizationPreference() {
		try {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (batteryOptimizationPreference != null) {
				if (!BatteryOptimizationUtils.isIgnoringBatteryOptimizations(powerManager, packageName)) {
					Logger.d("POW_  not isIgnoringBatteryOptimizations");
					batteryOptimizationPreference.setEnabled(true);
					batteryOptimizationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(@NonNull Preference preference) {
							final Intent intent1 = new Intent();
							final String packageName1 = context.getPackageName();

							intent1.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
							// The package: URI names this app as the one the system dialog should
							// exempt.
							Uri uri = Uri.parse("package:"+packageName1);
							intent1.setData(uri);
							startActivity(intent1);
							return false;
						}
					});

				} else {
					Logger.d("POW_  isIgnoringBatteryOptimizations");
					batteryOptimizationPreference.setEnabled(false);
				}
			}
		} catch (Exception e) {
			Logger.e("Err:"+e.getLocalizedMessage());
		}
	}

	/**
	 * Listens for PERM_CALL_PHONE_RECEIVER_ACTION; RECEIVER_NOT_EXPORTED limits it to broadcasts
	 * from this app. A missing extra counts as denied, and a denial shows "reject" with the
	 * hang-up title; this receiver does not write preferences directly.
	 */
	private void registerCallPhoneReceiver() {
		IntentFilter callPhoneIntentFilter;
		callPhoneIntentFilter = new IntentFilter("PERM_CALL_PHONE_RECEIVER_ACTION");

		callPhonePermissionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean granted = intent.getBooleanExtra("PERM_CALL_PHONE_RECEIVER_EXTRA", false);
				if (!granted) {
					methodBlockPreference.setValue("reject");
					methodBlockPreference.setTitle(R.string.hang_up);
				}
			}
		};
		ContextCompat.registerReceiver(context, callPhonePermissionReceiver, callPhoneIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void registerContactsReceiver() {
		IntentFilter contactsIntentFilter;
		// Same pattern for READ_CONTACTS results; a missing extra counts as denied.
		contactsIntentFilter = new IntentFilter("PERM_CONTACTS_RECEIVER_ACTION");

		contactsPermissionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean granted = intent.getBooleanExtra("PERM_CONTACTS_RECEIVER_EXTRA", false);

				// Only a grant changes the box, and lets go of the click listener that asked for
				// the permission. A denial leaves it unchecked as set at setup.
				if (granted) {
					blockAbsentNumberPreference.setChecked(true);
					blockAbsentNumberPreference.setOnPreferenceClickListener(null);
				}
			}
		};
		ContextCompat.registerReceiver(context, contactsPermissionReceiver, contactsIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void updateScheduleSummary(Preference schedulePreference) {
        // Times are stored as HHMM strings: "0930" parses to 930, so 930 / 100 = 9 gives "09" and
        // 930 % 100 = 30 gives "30". A stored value that is not a number makes parseInt throw.
        // With "commonsch" off, the fixed description is shown instead.
        if (preferences.getBoolean("commonsch", false)) {
            String schedule_summary = context.getResources().getString(R.string.schedule_summary);
            String from = context.getResources().getString(R.string.from_small);
            String to = context.getResources().getString(R.string.to_small);
            String tap_to_change = context.getResources().getString(R.string.tap_to_change);

            //start time
            String start = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(preferences.getString("commonschFrom", "0000")) / 100);
            String start_hours = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(preferences.getString("commonschFrom", "0000")) % 100);
            String ampm = "24h";

            // On a 12-hour clock, hours of 12 and above get "PM" and those above 12 lose 12. For
            // example, 1430 becomes "2:30 PM" and 1230 "12:30 PM". Earlier hours keep their
            // zero-padded form, so 930 becomes "09:30 AM", except midnight: 0030 is "12:30 AM".
            if (!DateFormat.is24HourFormat(context)) {
                int interestingHour = Integer.parseInt(start);
                if (interestingHour >= 12) {
                    ampm = "PM";
                    if (interestingHour > 12) interestingHour = interestingHour - 12;
                    start = String.valueOf(interestingHour);
                } else {
                    ampm = "AM";
                    if (interestingHour == 0) start = "12";
                }
                start_hours = start + ":" + start_hours + " " + ampm;
            } else {
                //start
                start_hours = start + ":" + start_hours;
            }

            //end
            String end = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(preferences.getString("commonschTill", "0000")) / 100);
            String end_hours = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(preferences.getString("commonschTill", "0000")) % 100);

            if (!DateFormat.is24HourFormat(context)) {
                int interestingHour = Integer.parseInt(end);
                if (interestingHour >= 12) {
                    ampm = "PM";
                    if (interestingHour > 12) interestingHour = interestingHour - 12;
                    end = String.valueOf(interestingHour);
                } else {
                    ampm = "AM";
                    if (interestingHour == 0) end = "12";
                }
                end_hours = end + ":" + end_hours + " " + ampm;
            } else {
                //end
                end_hours = end + ":" + end_hours;
            }

            // In by-days mode, the times above are worked out but left out of the summary, which
            // names the by-days mode instead.
            if (preferences.getBoolean("commonsch_bydays", false)) {
                String by_days = context.getResources().getString(R.string.by_days_of_the_week_small);
                schedulePreference.setSummary(schedule_summary + " " + by_days + ". " + tap_to_change);
            } else {
                schedulePreference.setSummary(schedule_summary + " " + from + " " + start_hours + " " + to + " " + end_hours + ". " + tap_to_change);
            }
        } else {
            schedulePreference.setSummary(R.string.schedule_descr);
        }
    }

    /**
     * Turns all three switches off, both on screen and in preferences, and gives each a click
     * listener that asks for permissions. No change listeners are attached on this path, so the
     * stored values stay false until bindCallBlockListeners runs on a later setup.
     */
    private void disableCallBlockingPreferences() {
	    Logger.d("OPS_2 BBE_ setBlockInInNotPermissions");
        blockIncomingPreference.setChecked(false);
        preferences.edit().putBoolean("block_incoming_calls", false).apply();
        blockIncomingPreference.setOnPreferenceClickListener(preference1 -> {
            onIncomingPermissionClick(preference1);
            return false;
        });

        blockOutgoingPreference.setChecked(false);
        preferences.edit().putBoolean("block_outgoing_calls", false).apply();
        blockOutgoingPreference.setOnPreferenceClickListener(preference1 -> {
            onOutgoingPermissionClick(preference1);
            return false;
        });

        blockAllOutPreference.setChecked(false);
        preferences.edit().putBoolean("blockall_out", false).apply();
        blockAllOutPreference.setOnPreferenceClickListener(preference1 -> {
            onAllOutPermissionClick(preference1);
            return false;
        });
    }
}
