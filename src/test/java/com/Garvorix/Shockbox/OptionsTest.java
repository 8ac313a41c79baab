/*
 * Drives the settings screen as a user would: openSettings stores the first-start answers, builds
 * the helmet and threshold singletons, launches the dashboard and follows its settings button to
 * OptionsActivity. Each test then taps preference rows by key through tap or slide and checks the
 * stored SharedPreferences values, row summaries, dialogs, toasts or screens that follow. tap,
 * slide and idle all read the options field, so openSettings must run before any of them. After
 * each test a cancel broadcast ends any countdown, since one test starts a real-clock countdown
 * and polls for its notification.
 */
package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, opened from the Dashboard: each row as the user taps it. */
public class OptionsTest extends ShockboxTestCase {
	/**
	 * Both are set by openSettings; dashboard is kept so a test can go on from it to other screens
	 * after the settings checks.
	 */
	private Dashboard dashboard;
	private OptionsActivity options;

	/**
	 * Stores the first-start answers and builds the helmet and threshold singletons before the
	 * launch, then presses the settings button; next fails the test unless the dashboard started
	 * OptionsActivity.
	 */
	private void openSettings() {
		pastFirstStart();
		Helmets.initInstance(app);
		SportHelmetThresholds.initInstance(app);
		dashboard = launch().get();
		dashboard.findViewById(R.id.btn_settings).performClick();
		options = next(dashboard, OptionsActivity.class);
		// Drains posted main-thread work so the preference list holds its rows before tap reads
		// it.
		idle();
	}

	private static void idle() {
		// Robolectric queues posted main-looper work, so clicks that post dialogs or saves take
		// effect only after this runs it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row with the given key in the settings list; returns the latest dialog. */
	private AlertDialog tap(String key) {
		ListView list = options.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are matched by identity with the Preference object; if no row matches, nothing
			// is clicked.
			if (list.getItemAtPosition(i) == options.findPreference(key)) list.performItemClick(null, i, i);
		}
		idle();
		// When the tap opened no dialog, this still returns the last one shown, which the tests
		// use with assertSame to prove that no new dialog appeared.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a seek-bar row, moves its bar to the given progress and closes the dialog with OK. */
	private void slide(String key, int progress) {
		AlertDialog dialog = tap(key);
		((SeekBar) dialog.findViewById(android.R.id.progress)).setProgress(progress);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Ends a countdown a failed test left running; the countdowns are kept in a static list. */
	@After
	public void cancelCountdown() {
		// Sent after every test, whether or not that test started a countdown.
		app.sendBroadcast(new Intent("com.Garvorix.Shockbox.ImpactTimerCancel"));
		idle();
	}

	@Test
	public void seekBarsStoreTheAlertThresholdAndTheCountdownLengthTheCountdownUses() throws Exception {
		openSettings();
		// Progress 30 is stored as 80, so the stored threshold is not the raw bar position; the
		// summary shows the stored value.
		slide("Alert_Threshold", 30);
		assertEquals(80, prefs.getInt(Constants.ALERT_THRESHOLD, 0));
		assertEquals("80", options.findPreference("Alert_Threshold").getSummary());

		// The countdown started next reads this setting; with progress 85 the check below expects
		// more than 60 and at most 90 seconds left.
		slide("Options_AutoTimer", 85);
		Player player = new Player("00:11:22:33:44:55", "Sam", "Reed", 7, "Junior", 15, "Male", "Ontario", 1);
		// The countdown posts its notification under the player's ID, which the wait below polls
		// for.
		ImpactCountdown.startImpactCountdownForPlayer(app, player);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The countdown works on the app's own threads, so the test polls with waitFor, which
		// fails after about 20 seconds.
		waitFor(() -> shadowOf(notifications).getNotification(player.getPlayerID()) != null);
		// The countdown runs on the real clock: about 90 s left.
		int left = Integer.parseInt(shadowOf(shadowOf(notifications).getNotification(player.getPlayerID())).getContentInfo().toString());
		// The lower bound leaves room for the time spent starting the countdown and polling.
		assertTrue("seconds left " + left, left > 60 && left <= 90);
	}

	@Test
	public void chosenSportIsTheNewPlayerFormsSport() {
		openSettings();
		// Item 1 of the sport dialog's list is the one stored as Football.
		tap("Options_Sport").getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals("Football", prefs.getString("Options_Sport", null));

		// The same dashboard goes on to the add-device screen; skipping it opens the new player
		// form, whose sport spinner must start on the stored sport.
		dashboard.findViewById(R.id.btn_add_device).performClick();
		AddActivity add = next(dashboard, AddActivity.class);
		add.findViewById(R.id.add_SkipButton).performClick();
		NewPlayerActivity form = next(add, NewPlayerActivity.class);
		assertEquals("Football", ((Spinner) form.findViewById(R.id.editPlayer_SportDropDown)).getSelectedItem());
	}

	@Test
	public void autoNotifyNeedsGpsAndWarnsWhenNoContactIsMarked() {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are off before the screen opens, so the auto email row starts disabled.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		openSettings();
		assertFalse(options.findPreference("Options_AutoEmailAccount").isEnabled());
		// With no location provider the tap shows the no-GPS dialog and leaves the setting off;
		// the getBoolean default of true proves a stored false.
		AlertDialog dialog = tap("Options_AutoSendImpact");
		assertEquals(app.getString(R.string.NoGPSTitle), shadowOf(dialog).getTitle());
		assertFalse(prefs.getBoolean("Options_AutoSendImpact", true));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// With GPS on, the tap stores true, the default of false ruling out a missing key, but
		// warns that no contact is marked for auto text.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		dialog = tap("Options_AutoSendImpact");
		assertEquals(app.getString(R.string.NoAutoContactsTitle), shadowOf(dialog).getTitle());
		assertTrue(prefs.getBoolean("Options_AutoSendImpact", false));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Off and on again with a contact marked for auto text: no warning this time.
		tap("Options_AutoSendImpact");
		// Only created, not kept: the test relies on the constructor storing the contact.
		new Contact(0, "Coach", "Coach", "5550001", "", false, true);
		assertSame(dialog, tap("Options_AutoSendImpact"));
		assertTrue(prefs.getBoolean("Options_AutoSendImpact", false));

		// Tapping the account row must start SetEmailAccountActivity from the settings screen, or
		// next fails.
		tap("Options_AutoEmailAccount");
		next(options, SetEmailAccountActivity.class);
	}

	@Test
	public void developmentModeNeedsThePasswordAndThenShowsTheLists() {
		openSettings();
		// The development mode row asks for a password; its dialog's view is the EditText, and the
		// neutral button submits it.
		AlertDialog password = tap("Options_DevelopMode");
		((EditText) shadowOf(password).getView()).setText("fish");
		password.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		// A wrong password shows this toast and leaves the mode off.
		assertEquals("That password is incorrect.", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("Options_DevelopMode", true));
		// While the mode is off, the helmet version row opens no dialog, so the latest is still
		// the password dialog.
		assertSame(password, tap("Options_HelmetVersion"));

		password = tap("Options_DevelopMode");
		((EditText) shadowOf(password).getView()).setText("swordfish");
		password.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		// The right password stores the mode as on.
		assertTrue(prefs.getBoolean("Options_DevelopMode", false));

		// With the mode on, the version rows open dialogs titled Helmets and Thresholds that list
		// entries from the bundled lists.
		AlertDialog list = tap("Options_HelmetVersion");
		assertEquals("Helmets", shadowOf(list).getTitle());
		assertTrue(shadowOf(list).getMessage().toString().contains("NP Pro"));
		list = tap("Options_SportThresholdVersion");
		assertEquals("Thresholds", shadowOf(list).getTitle());
		assertTrue(shadowOf(list).getMessage().toString().contains("Football"));

		// Development mode lets the alert threshold go below its normal minimum.
		slide("Alert_Threshold", 10);
		// Progress 10 is stored as 10 here, where progress 30 became 80 outside development mode.
		assertEquals(10, prefs.getInt(Constants.ALERT_THRESHOLD, 0));
	}

	@Test
	public void resetHitCountsAfterYes() {
		// The phone's clock: Robolectric's starts in 1970, where a reset would change nothing.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// One event with magnitude 90 is submitted, so the count since reset is 1 before the
		// reset.
		Player player = new Player("00:11:22:33:44:55", "Sam", "Reed", 7, "Junior", 15, "Male", "Ontario", 1);
		Event event = new Event(player.getPlayerID(), 0);
		event.setMagnitude(90);
		event.submitData();
		assertEquals(1, new Player(player.getPlayerID()).getHitCountSinceReset());
		openSettings();
		// The reset row asks first; only its positive button resets, after which a toast confirms.
		tap("Options_ResetHits").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.HitCounterReset), ShadowToast.getTextOfLatestToast());
		// A fresh Player read from the database shows the count back at 0.
		assertEquals(0, new Player(player.getPlayerID()).getHitCountSinceReset());
	}

	@Test
	public void versionRowsAndTheExportAndImportScreens() {
		openSettings();
		// Summaries are read straight from the preferences, without tapping the rows.
		assertEquals("1.0", options.findPreference("Options_AppVersion").getSummary());
		// The bundled lists, used without a server, are version 0.
		assertEquals("0", options.findPreference("Options_HelmetVersion").getSummary());
		assertEquals("0", options.findPreference("Options_SportThresholdVersion").getSummary());
		// The export and import rows open their screens; next fails unless each activity was
		// started from the settings screen.
		tap("Options_ExportData");
		next(options, ExportActivity.class);
		tap("Options_ImportData");
		next(options, ImportActivity.class);
	}
}
