package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The auto-notify countdown as an impact above the threshold starts it when Options_AutoSendImpact
 * is on: notification and screen, Cancel, Send now waiting for a location, then texting the
 * contacts marked auto text. The countdown's own end is in AutoMailTest.
 */
public class ImpactCountdownTest extends ShockboxTestCase {
	private Player player;
	private NotificationManager notifications;

	private void startCountdown() throws Exception {
		// The countdown runs on the real clock, long enough for a slow first start of the screen.
		prefs.edit().putInt("Options_AutoTimer", 120).commit();
		// Clears the last SMS record so a text sent in an earlier test cannot satisfy the checks
		// here.
		sms().clearLastSentTextMessageParams();
		player = new Player("00:11:22:33:44:55", "Sam", "Reed", 7, "Junior", 15, "Male", "Ontario", 1);
		// Only this contact, the user's own with auto text on, should get a text. The aunt has
		// neither flag.
		new Contact(0, "Coach", "Coach", "5550001", "coach@example.com", false, true);
		new Contact(player.getPlayerID(), "Aunt", "Family", "5550002", "aunt@example.com", false, false);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(ImpactCountdown.startImpactCountdownForPlayer(app, player));
		// The notification, keyed by player ID, is posted asynchronously after the start.
		waitFor(() -> notification() != null);
	}

	private Notification notification() {
		return shadowOf(notifications).getNotification(player.getPlayerID());
	}

	/** The screen the notification opens. */
	private ImpactCountdownActivity openScreen() {
		Intent[] intents = shadowOf(notification().contentIntent).getSavedIntents();
		// The content intent can hold a back stack. Its last intent is the one that opens the
		// countdown screen.
		Intent intent = intents[intents.length - 1];
		assertEquals(ImpactCountdownActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ImpactCountdownActivity.class, intent).setup().get();
	}

	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/** Ends a countdown a failed test left running; the countdowns are kept in a static list. */
	@After
	public void cancelCountdown() {
		app.sendBroadcast(new Intent("com.Garvorix.Shockbox.ImpactTimerCancel"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void countdownShowsNotificationAndScreenAndCancelSendsNothing() throws Exception {
		startCountdown();
		assertEquals("Contacts will be notified. Click to cancel.", shadowOf(notification()).getContentText());

		ImpactCountdownActivity screen = openScreen();
		TextView timer = screen.findViewById(R.id.ImpactCountdown_Timer);
		waitFor(() -> timer.getText().length() > 0);
		// At least one tick has passed, so the 120 s timer reads 1:59 down to 1:00. 2:00 would
		// fail the match.
		assertTrue(timer.getText().toString(), timer.getText().toString().matches("1:[0-5][0-9]"));

		screen.findViewById(R.id.ImpactCountdown_Cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification());
		// Cancel removes the notification and returns to the Dashboard.
		assertEquals(Dashboard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// A running countdown posts its notification again each second.
		Thread.sleep(1200);
		// Waiting more than a second gives a still-running countdown time to post again.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification());
		assertNull(sms().getLastSentTextMessageParams());
	}

	@Test
	public void contactRowsKeepTheirOwnMarksAsTheListScrolls() throws Exception {
		// The first is mailed only, the others texted only.
		for (int i = 0; i < 12; i++) {
			new Contact(0, "Staff " + i, "Staff", "555010" + i, "staff" + i + "@example.com", i == 0, i > 0);
		}
		startCountdown();
		ListView list = openScreen().findViewById(R.id.ImpactCountdown_ContactList);
		shadowOf(Looper.getMainLooper()).idle();
		// More contacts than visible rows, so row views get reused on scroll.
		assertTrue(list.getChildCount() < list.getCount());
		// Scrolled by one row: the first row's view comes back for the next contact.
		list.scrollListBy(list.getChildAt(0).getHeight() + 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getFirstVisiblePosition());
		for (int i = 0; i < list.getChildCount(); i++) {
			Contact shown = (Contact) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			View row = list.getChildAt(i);
			// Marks switch between VISIBLE and INVISIBLE, never GONE.
			assertEquals(shown.getName(), shown.shouldAutoEmail() ? View.VISIBLE : View.INVISIBLE,
					row.findViewById(R.id.emailImage).getVisibility());
			assertEquals(shown.getName(), shown.shouldAutoText() ? View.VISIBLE : View.INVISIBLE,
					row.findViewById(R.id.phoneImage).getVisibility());
		}
	}

	@Test
	public void sendNowWaitsForALocationThenTextsTheAutoTextContacts() throws Exception {
		startCountdown();
		ImpactCountdownActivity screen = openScreen();
		screen.findViewById(R.id.ImpactCountdown_SendNow).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Send now texts no one until a location fix arrives.
		assertEquals("Waiting for location...", shadowOf(notification()).getContentText());
		assertNull(sms().getLastSentTextMessageParams());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(-73.6);
		fix.setAccuracy(3);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Location Found", ((TextView) screen.findViewById(R.id.ImpactCountdown_status)).getText().toString());
		ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
		// Only the auto-text contact is texted. The message carries the fix as a maps link.
		assertEquals("5550001", sent.getDestinationAddress());
		assertTrue(sent.getText(), sent.getText().startsWith("Shockbox Impact msg: Sam Reed not responding @ https://maps.google.com/maps?q=45.5,+-73.6+"));
		assertEquals("Notifying Contacts...", shadowOf(notification()).getContentText());
	}
}
