/*
 * Drives the cloud sign-in screen from a first start, against a stub server process and against a
 * port nothing listens on. The first test covers these steps. Empty fields are refused with a
 * toast, and a refused login leaves nothing stored. A good login stores the authenticated flag,
 * address and API key and starts the CloudMessenger thread. A restart keeps that same thread.
 * Signing out clears the keys and ends the thread. A second sign-in starts a new messenger that
 * holds the new key. The second test shows that a failed connection keeps the screen open and that
 * Not Now stops the screen from opening on later launches.
 */
package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 2, sign-in part: CloudLoginActivity from the first start and from Settings, and sign-out. */
public class CloudLoginTest extends ShockboxTestCase {

	@Test
	public void signInRestartSignOutSignInAgain() throws Exception {
		// Try-with-resources closes the stub server even when an assertion fails midway.
		try (StubServerProcess server = new StubServerProcess()) {
			Dashboard dashboard = start();
			CloudLoginActivity login = next(dashboard, CloudLoginActivity.class);
			assertFalse(DatabaseHelper.wasCloudAccessed());

			signIn(login, "", "secret");
			signIn(login, "coach@team.org", "");
			// Two toasts for two attempts: each attempt with one field empty shows the
			// CloudLogin_Empty message.
			assertEquals(2, ShadowToast.shownToastCount());
			assertEquals(app.getString(R.string.CloudLogin_Empty), ShadowToast.getTextOfLatestToast());
			// The stub refuses this login; waitFor polls because the answer arrives off the main
			// thread.
			signIn(login, "coach", "secret");
			waitFor(() -> app.getString(R.string.CloudLogin_Refused).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(login.isFinishing());
			assertFalse(prefs.getBoolean(Constants.CLOUD_AUTHENTICATED, false));
			assertNull(CloudMessenger.getTheInstance());

			signIn(login, "coach@team.org", "secret");
			waitFor(login::isFinishing);
			assertTrue(prefs.getBoolean(Constants.CLOUD_AUTHENTICATED, false));
			assertEquals("coach@team.org", prefs.getString(Constants.CLOUD_EMAIL, ""));
			String key = prefs.getString(Constants.CLOUD_API_KEY, "");
			assertTrue(key.startsWith("key"));
			// Sign-in success is what turns wasCloudAccessed true, which was false above.
			assertTrue(DatabaseHelper.wasCloudAccessed());
			CloudMessenger messenger = CloudMessenger.getTheInstance();
			assertTrue(messenger.isAlive());

			// The Settings account row shows the signed-in state and the address.
			dashboard.findViewById(R.id.btn_settings).performClick();
			OptionsActivity options = next(dashboard, OptionsActivity.class);
			Preference email = options.findPreference("Options_ShockboxEmail");
			assertEquals("Signed In", email.getTitle().toString());
			assertEquals("coach@team.org", email.getSummary().toString());

			// A restart, once signed in, neither crashes nor replaces the live messenger.
			Dashboard restarted = launch().get();
			// assertSame checks identity: the launch reused the running messenger instead of
			// creating one.
			assertSame(messenger, CloudMessenger.getTheInstance());
			assertTrue(messenger.isAlive());
			// No started activity means the sign-in screen was not opened again.
			assertNull(shadowOf(restarted).getNextStartedActivity());

			Preference signOut = options.findPreference("Options_ShockboxSignout");
			// Calls the row's listener directly instead of clicking the list.
			signOut.getOnPreferenceClickListener().onPreferenceClick(signOut);
			assertFalse(prefs.getBoolean(Constants.CLOUD_AUTHENTICATED, true));
			assertEquals("", prefs.getString(Constants.CLOUD_API_KEY, null));
			assertEquals("", prefs.getString(Constants.CLOUD_EMAIL, null));
			// isRunning is false at once, while the thread may still be alive; the join waits up
			// to five seconds for it.
			assertFalse(messenger.isRunning());
			// Cancel ends the two-minute wait: the thread stops without one more sync on the old key.
			messenger.join(5000);
			assertFalse(messenger.isAlive());

			// Signed out, the same row opens the sign-in screen again.
			signOut.getOnPreferenceClickListener().onPreferenceClick(signOut);
			// With the flag now false, the same listener opens the sign-in screen.
			login = next(options, CloudLoginActivity.class);
			signIn(login, "trainer@team.org", "secret");
			waitFor(login::isFinishing);
			String newKey = prefs.getString(Constants.CLOUD_API_KEY, "");
			assertNotEquals(key, newKey);
			CloudMessenger second = CloudMessenger.getTheInstance();
			assertNotSame(messenger, second);
			assertTrue(second.isAlive() && second.isRunning());
			// Reads the private apiKey field by reflection to show the new messenger holds the new
			// key and not the old one.
			Field secondKey = CloudMessenger.class.getDeclaredField("apiKey");
			secondKey.setAccessible(true);
			assertEquals(newKey, secondKey.get(second));
		}
	}

	@Test
	public void noServerStaysAndNotNowIsNotAskedAgain() throws Exception {
		// Opening ServerSocket(0) reserves a free port, and closing it at the end of the block
		// leaves nothing listening there; shockbox.server points at that port.
		try (ServerSocket probe = new ServerSocket(0)) {
			System.setProperty("shockbox.server", "http://127.0.0.1:" + probe.getLocalPort());
		}
		CloudLoginActivity login = next(start(), CloudLoginActivity.class);
		signIn(login, "coach@team.org", "secret");
		waitFor(() -> app.getString(R.string.CloudLogin_NoConnection).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(prefs.getBoolean(Constants.CLOUD_AUTHENTICATED, false));

		// Not Now finishes the screen and sets CLOUD_SHOW_LOGIN to false.
		login.findViewById(R.id.CloudLogin_NotNow).performClick();
		assertTrue(login.isFinishing());
		assertFalse(prefs.getBoolean(Constants.CLOUD_SHOW_LOGIN, true));
		Dashboard next = launch().get();
		assertNull(shadowOf(next).getNextStartedActivity());
	}

	/** The first start with the disclaimer and research question already answered. */
	private Dashboard start() {
		// IRP_SHOW_DIALOG 1 with IRP_PREFERENCE false is the state left after answering the
		// research question by opting out.
		prefs.edit().putBoolean(Constants.DISCLAIMER_ACCEPTANCE, true).putInt(Constants.IRP_SHOW_DIALOG, 1)
				.putBoolean(Constants.IRP_PREFERENCE, false).commit();
		return launch().get();
	}

	private void signIn(CloudLoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.CloudLogin_Email)).setText(email);
		((EditText) login.findViewById(R.id.CloudLogin_Password)).setText(password);
		login.findViewById(R.id.CloudLogin_SignIn).performClick();
		// Idling runs work posted by the click, so validation toasts exist before the asserts read
		// them.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
