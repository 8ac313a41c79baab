/*
 * Builds the settings screen from the options XML resource and wires click handlers onto its
 * preferences in onCreate, while onResume refreshes the cloud sign-in rows. The handlers share one
 * default SharedPreferences instance. Cloud sign-in state is read from it and cleared in it, and
 * the auto-send flag is read there to decide whether to start location updates. Developer mode
 * gates the helmet and threshold JSON dialogs, and it stays checked only after the password dialog
 * succeeds. Turning on auto-send first checks GPS, then checks that some contact is set to receive
 * automatic email or text.
 */
package com.Garvorix.Shockbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

public class OptionsActivity extends PreferenceActivity {
	private Preference helmetsVersion;

	private Preference thresholdsVersion;

	private Preference cloudEmail;

	private Preference cloudSignout;
	
	private Preference exportData;
	
	private Preference importData;
	
	private Preference resetHits;
	
	private Preference appVersion;

	/**
	 * Seek bar bound to the alert threshold key; unlocking developer mode drops its minimum to 0.
	 */
	private SeekBarPreference threshold;

	private Preference autoMailAccount;

	private CheckBoxPreference autoNotify;

	private SeekBarPreference autoTimer;

	private CheckBoxPreference devMode;

	/**
	 * Holds the provider from the last auto-send toggle, so the location updates started there
	 * stay referenced by this activity.
	 */
	private ShockboxLocationProvider locationProvider;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.options);
		cloudEmail = findPreference("Options_ShockboxEmail");
		cloudSignout = findPreference("Options_ShockboxSignout");
		exportData = findPreference("Options_ExportData");
		importData = findPreference("Options_ImportData");
		resetHits = findPreference("Options_ResetHits");
		appVersion = findPreference("Options_AppVersion");
		helmetsVersion = findPreference("Options_HelmetVersion");
		thresholdsVersion = findPreference("Options_SportThresholdVersion");
		threshold = (SeekBarPreference) findPreference(Constants.ALERT_THRESHOLD);
		autoMailAccount = findPreference("Options_AutoEmailAccount");
		autoNotify = (CheckBoxPreference) findPreference("Options_AutoSendImpact");
		autoTimer = (SeekBarPreference) findPreference(Constants.COUNTDOWN_TIMER);
		devMode = (CheckBoxPreference) findPreference("Options_DevelopMode");

		
		// Captured as final so every anonymous listener below reads and writes the same
		// preferences object.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		cloudSignout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Acts as a toggle. When not authenticated, the row opens the login screen.
				// Otherwise it signs out by blanking the API key and email, clearing the flag,
				// resetting the row texts and cancelling the cloud messenger.
				if(!prefs.getBoolean(Constants.CLOUD_AUTHENTICATED, false)){
					startActivity(new Intent(OptionsActivity.this, CloudLoginActivity.class));
				}
				else{
					// Each value is written in its own commit, so each write is persisted before
					// the next begins. onResume relies on the authenticated flag being false to
					// keep showing the signed-out texts.
					prefs.edit().putString(Constants.CLOUD_API_KEY, "").commit();
					prefs.edit().putString(Constants.CLOUD_EMAIL, "").commit();
					prefs.edit().putBoolean(Constants.CLOUD_AUTHENTICATED, false).commit();
					cloudEmail.setSummary("");
					cloudEmail.setTitle("Not Signed In");
					cloudSignout.setTitle("Sign in");
					cloudSignout.setSummary("Sign into Shockbox Cloud to connect this device.");
					CloudMessenger.getTheInstance().cancel();
				}
				return true;
			}
		});
		
		
		

		// The version name comes from the package manager; if the package lookup fails, the
		// summary falls back to a localized not-available string.
		try {
			appVersion.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		}
		catch (PackageManager.NameNotFoundException e) {
			appVersion.setSummary(getString(R.string.VersionNotAvailable));
		}
		helmetsVersion.setSummary(String.valueOf(Helmets.getHelmetsVersion()));
		thresholdsVersion.setSummary(String.valueOf(SportHelmetThresholds.getVersion()));

		helmetsVersion.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clicks do nothing unless developer mode is checked; when it is, the full helmet
				// JSON is shown in a themed dialog.
				if(devMode.isChecked()){
					AlertDialog helmetsAlert = new AlertDialog.Builder(new ContextThemeWrapper(OptionsActivity.this, R.style.DialogTheme)).create();
					helmetsAlert.setTitle("Helmets");
					helmetsAlert.setMessage(Helmets.initInstance(OptionsActivity.this).getJson());
					helmetsAlert.show();
				}
				return true;
			}
		});

		thresholdsVersion.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Same gate as the helmets row, but this one shows the sport threshold JSON.
				if(devMode.isChecked()){
					AlertDialog thresholdsAlert = new AlertDialog.Builder(new ContextThemeWrapper(OptionsActivity.this, R.style.DialogTheme)).create();
					thresholdsAlert.setTitle("Thresholds");
					thresholdsAlert.setMessage(SportHelmetThresholds.initInstance(OptionsActivity.this).getJson());
					thresholdsAlert.show();
				}
				return true;
			}
		});
		
		exportData.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(OptionsActivity.this, ExportActivity.class));
				return true;
			}
		});
		
		importData.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(OptionsActivity.this, ImportActivity.class));
				return true;
			}
		});
		
		
		resetHits.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog builder = new AlertDialog.Builder(new ContextThemeWrapper(OptionsActivity.this, R.style.DialogTheme)).create();
				builder.setTitle(OptionsActivity.this.getString(R.string.AreYouSure));
				builder.setMessage(OptionsActivity.this.getString(R.string.ResetHitCountWarning));
				builder.setCancelable(false);
				builder.setButton(DialogInterface.BUTTON_POSITIVE, OptionsActivity.this.getString(R.string.Yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Resets the counter for every player at once, unlike the per-player reset
						// on the player list screen.
						Player.resetHitCountForAllPlayers();
						Toast.makeText(getApplicationContext(), OptionsActivity.this.getString(R.string.HitCounterReset), Toast.LENGTH_SHORT).show();
					}
				});
				builder.setButton(DialogInterface.BUTTON_NEGATIVE, OptionsActivity.this.getString(R.string.No), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
				return true;
			}
		});

		devMode.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Only a click that leaves the box checked asks for a password; otherwise the
				// listener returns false and leaves the box off.
				if(devMode.isChecked()){
					AlertDialog.Builder alert = null;
					alert = new AlertDialog.Builder(new ContextThemeWrapper(OptionsActivity.this, R.style.DialogTheme));
					alert.setTitle("Enter the Password");
					alert.setMessage("You need a password to enter Development Mode");

					// Set an EditText view to get user input
					final EditText inputPass = new EditText(OptionsActivity.this);
					inputPass.setHint("Password");
					alert.setView(inputPass);

					// The entered text is compared with a fixed string. On a match, the box is
					// re-checked and the threshold seek bar's minimum is lowered to 0. Otherwise
					// the box stays unchecked and a toast reports the failure.
					alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							boolean pass = false;
							String password = inputPass.getText().toString();
							if (password.equals("swordfish")){
								OptionsActivity.this.devMode.setChecked(true);
								threshold.setMin(0);
								pass = true;
							}
							if (pass){
								Toast.makeText(OptionsActivity.this, "Success Dev Mode Unlocked.", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(OptionsActivity.this, "That password is incorrect.", Toast.LENGTH_SHORT).show();
							}
						}
					});

					alert.show();
					// show() does not wait for the user, so this line runs straight after it: the
					// box is forced off until the OK handler above turns it back on.
					devMode.setChecked(false);
					return true;
				}
				return false;
			}
		});
		
		// The account row is only usable while auto-send is on; this sets its initial state, and
		// the auto-send listener keeps it in step.
		autoMailAccount.setEnabled(autoNotify.isChecked());
		
		autoMailAccount.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(OptionsActivity.this, SetEmailAccountActivity.class));
				return true;
			}
		});

		autoNotify.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean result = false;
				// Reads the stored auto-send flag to choose the branch. When it is on, location
				// updates are started and GPS must be active; otherwise, or on any exception,
				// alertNoGPS turns the option back off and false is returned. On success the
				// contact check runs. When the flag is off, the account row is disabled.
				if(prefs.getBoolean("Options_AutoSendImpact", false)) {
					try {
						locationProvider = ShockboxLocationProvider.initShockboxLocation(getApplicationContext());
						locationProvider.startUpdatingLocation();
						if(!locationProvider.isGPSActive()) {
							alertNoGPS(prefs);
							return result;
						}
						else{
							autoMailAccount.setEnabled(true);
						}
					}
					catch(Exception e){
						alertNoGPS(prefs);
						return result;
					}
					checkAutoContacts();
				} else {
					autoMailAccount.setEnabled(false);
				}
				result = true;
				return result;
			}
		});
	}

	/**
	 * Shows a non-cancelable notice and writes false to both the auto-send key and the checkbox,
	 * so the stored flag and the visible box agree after a failed enable.
	 */
	protected void alertNoGPS(final SharedPreferences prefs) {
		AlertDialog builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme)).create();
		builder.setTitle(getString(R.string.NoGPSTitle));
		builder.setMessage(getString(R.string.NoGPS));
		builder.setCancelable(false);
		builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
		prefs.edit().putBoolean("Options_AutoSendImpact", false).commit();
		autoNotify.setChecked(false);
	}

	protected void checkAutoContacts() {
		// Starts true and is cleared by any contact set to auto-email or auto-text; a null or
		// empty contact list leaves it true. For example, three contacts of which only one
		// auto-texts means no dialog.
		boolean alert = true;
		ArrayList<Contact> contacts = Contact.getAllContacts();
		if(contacts != null){
			for(Contact c : contacts){
				if(c.shouldAutoEmail() || c.shouldAutoText()){
					alert = false;
				}
			}
		}
		if(alert){
			AlertDialog builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme)).create();
			builder.setTitle(getString(R.string.NoAutoContactsTitle));
			builder.setMessage(getString(R.string.NoAutoContacts));
			builder.setCancelable(false);
			builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(!prefs.getBoolean(Constants.CLOUD_AUTHENTICATED, false)){
			cloudEmail.setTitle("Not Signed In");
			cloudSignout.setTitle("Sign in");
			cloudSignout.setSummary("Sign into Shockbox Cloud to connect this device.");
		}
		else{
			cloudEmail.setTitle("Signed In");
			cloudEmail.setSummary(prefs.getString(Constants.CLOUD_EMAIL, ""));
			cloudSignout.setTitle("Sign out");
			cloudSignout.setSummary("Disconnect this device from Shockbox Cloud");
		}
	}

}
