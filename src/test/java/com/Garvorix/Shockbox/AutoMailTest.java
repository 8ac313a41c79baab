/*
 * Tests the automatic e-mail account screen and the mail sent when an impact countdown ends, using
 * a GreenMail SMTP server on loopback that is started before each test and stopped after it. The
 * first test goes from Dashboard to Settings to the account screen and checks its defaults. It
 * then sends a test mail to a closed port and to the server, saves, and reopens the screen to see
 * the stored values. The second test creates the account directly, adds contacts marked for mail
 * or text, sets a GPS fix, and starts the countdown. It then checks the mail, the SMS and the
 * finished notification.
 */
package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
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
import android.widget.EditText;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** The auto e-mail account screen and the auto-notify mail, against an SMTP test server on loopback. */
public class AutoMailTest extends ShockboxTestCase {
	/**
	 * Rebuilt in each setup, so the received-message count starts at zero for every test.
	 */
	private GreenMail smtp;
	/**
	 * The server's real port as text, because both the screen's port field and createAccount take
	 * strings.
	 */
	private String port;

	@Before
	public void startSmtp() {
		// Port 0 with dynamicPort lets the server pick a free port, so two runs never fight over a
		// fixed one.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		smtp.start();
		// The login equals the address and the password is the one the tests type, so SMTP
		// authentication with those values succeeds.
		smtp.setUser("coach@example.com", "coach@example.com", "secret");
		port = String.valueOf(smtp.getSmtp().getPort());
	}

	@After
	public void stopSmtp() {
		// Sends the ImpactTimerCancel broadcast and idles the main looper so its receivers run
		// while the server is still up.
		app.sendBroadcast(new Intent("com.Garvorix.Shockbox.ImpactTimerCancel"));
		shadowOf(Looper.getMainLooper()).idle();
		smtp.stop();
	}

	/** Dashboard -> Settings -> auto e-mail account, with auto-notify on as the row needs. */
	private SetEmailAccountActivity openAccount(Dashboard dashboard) {
		dashboard.findViewById(R.id.btn_settings).performClick();
		OptionsActivity options = next(dashboard, OptionsActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = options.getListView();
		// The rows are scanned and compared by reference with the Preference found by key, so the
		// click lands on that row wherever it sits in the list.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == options.findPreference("Options_AutoEmailAccount")) list.performItemClick(null, i, i);
		}
		return next(options, SetEmailAccountActivity.class);
	}

	private static String text(SetEmailAccountActivity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	private static void type(SetEmailAccountActivity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void accountScreenSendsATestMailAndSavesTheAccount() throws Exception {
		pastFirstStart();
		prefs.edit().putBoolean("Options_AutoSendImpact", true).commit();
		Helmets.initInstance(app);
		SportHelmetThresholds.initInstance(app);
		Dashboard dashboard = launch().get();
		SetEmailAccountActivity screen = openAccount(dashboard);
		// On a first visit the address is empty and the server and port come from string
		// resources.
		assertEquals("", text(screen, R.id.autoMail_EmailAddress));
		assertEquals(app.getString(R.string.DefaultServer), text(screen, R.id.autoMail_Server));
		assertEquals(app.getString(R.string.DefaultPort), text(screen, R.id.autoMail_Port));

		type(screen, R.id.autoMail_EmailAddress, "coach@example.com");
		type(screen, R.id.autoMail_Password, "secret");
		type(screen, R.id.autoMail_Server, "127.0.0.1");
		// A port no server listens on: the screen says the message was not sent.
		type(screen, R.id.autoMail_Port, "9");
		screen.findViewById(R.id.autoMail_TestButton).performClick();
		// Idling runs the result posted back to the main thread, so the latest alert dialog is the
		// one for this send.
		shadowOf(Looper.getMainLooper()).idle();
		String failed = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(failed, failed.startsWith("Sample message not sent"));

		// With the real port the send succeeds; waitForIncomingEmail waits up to five seconds for
		// one message.
		type(screen, R.id.autoMail_Port, port);
		screen.findViewById(R.id.autoMail_TestButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("coach@example.com", mail.getAllRecipients()[0].toString());
		assertEquals(app.getString(R.string.ImpactAlertNotification), mail.getSubject());
		assertTrue(GreenMailUtil.getBody(mail).contains("auto-notification"));
		assertEquals("Sample message set to coach@example.com", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Saving finishes the screen; reopening it shows the password and port read back from
		// storage.
		screen.findViewById(R.id.autoMail_SaveButton).performClick();
		assertTrue(screen.isFinishing());
		screen = openAccount(dashboard);
		assertEquals("coach@example.com", text(screen, R.id.autoMail_EmailAddress));
		assertEquals("secret", text(screen, R.id.autoMail_Password));
		assertEquals("127.0.0.1", text(screen, R.id.autoMail_Server));
		assertEquals(port, text(screen, R.id.autoMail_Port));
	}

	@Test
	public void countdownEndMailsAndTextsTheContactsMarkedForIt() throws Exception {
		// Stores the account directly, without the screen, pointed at this test's server.
		AutoMail.AutoMailAccount.createAccount("coach@example.com", "secret", "127.0.0.1", port);
		Player player = new Player("00:11:22:33:44:55", "Sam", "Reed", 7, "Junior", 15, "Male", "Ontario", 1);
		// The user-level contact (player 0) has only an address and the first flag set; the
		// player's contact has only a number and the second flag set. The asserts below show the
		// mail going to the first and the text to the second.
		new Contact(0, "Mother", "Parent", "", "mom@example.com", true, false);
		new Contact(player.getPlayerID(), "Father", "Parent", "5550002", "", false, true);
		// A last known GPS fix of 45.5, -73.6 appears in the message as a maps query.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(-73.6);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		prefs.edit().putInt("Options_AutoTimer", 2).commit();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Clearing the last SMS makes the null check in waitFor pass only for a text sent by this
		// countdown.
		sms.clearLastSentTextMessageParams();

		ImpactCountdown.startImpactCountdownForPlayer(app, player);
		waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("mom@example.com", mail.getAllRecipients()[0].toString());
		assertEquals("coach@example.com", mail.getFrom()[0].toString());
		String body = GreenMailUtil.getBody(mail);
		// Only the prefix is compared, because the body carries more text after the coordinates.
		assertTrue(body, body.startsWith("Shockbox Impact msg: Sam Reed not responding @ https://maps.google.com/maps?q=45.5,+-73.6+"));
		assertEquals("5550002", sms.getLastSentTextMessageParams().getDestinationAddress());
		// The SMS text is the same string as the mail body.
		assertEquals(body, sms.getLastSentTextMessageParams().getText());

		// An e-mail contact and a text contact without a number: the notification is finished once
		// the mail is sent and the text has failed.
		Player ann = new Player("00:11:22:33:66:77", "Ann", "Lee", 9, "Junior", 15, "Female", "Ontario", 1);
		// No number and no address, but the second flag is set, so the text fails. The user-level
		// contact still gets a mail, which makes two messages on the server in all.
		new Contact(ann.getPlayerID(), "Uncle", "Family", "", "", false, true);
		ImpactCountdown.startImpactCountdownForPlayer(app, ann);
		assertTrue(smtp.waitForIncomingEmail(10000, 2));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification uses the player's ID; it counts as finished once FLAG_ONGOING_EVENT is
		// cleared.
		waitFor(() -> (shadowOf(notifications).getNotification(ann.getPlayerID()).flags & Notification.FLAG_ONGOING_EVENT) == 0);
		Notification done = shadowOf(notifications).getNotification(ann.getPlayerID());
		assertEquals("Emergency Notification", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("0 contacted via SMS - 1 failed SMS", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
