package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.text.format.Time;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helmet list and sport thresholds from their services (job 19); research upload (job 20). */
public class WebServicesTest extends ShockboxTestCase {

	/** True once the app's start thread has loaded both lists. */
	private static boolean listsLoaded() {
		try {
			return Helmets.getHelmet(1) != null && SportHelmetThresholds.getThreshold("Hockey") != null;
		} catch (NullPointerException e) {
			return false;
		}
	}

	@Test
	public void withoutServerTheBundledListsLoad() throws Exception {
		waitFor(WebServicesTest::listsLoaded);

		assertEquals(0, Helmets.getHelmetsVersion());
		assertEquals("Northpeak NP Pro", Helmets.getHelmetName(1));
		assertNull(Helmets.getHelmet(11));
		assertEquals(0, SportHelmetThresholds.getVersion());
		assertEquals(20, SportHelmetThresholds.getThreshold("Hockey").getZ());
		assertFalse("Rugby".equals(SportHelmetThresholds.getThreshold("Rugby").getSportName()));
	}

	@Test
	public void withServerTheStartDownloadsNewerListsAndSettingsShowTheirVersions() throws Exception {
		waitFor(WebServicesTest::listsLoaded);
		try (StubServerProcess server = new StubServerProcess()) {
			pastFirstStart();
			Dashboard dashboard = launch().get();
			waitFor(() -> Helmets.getHelmetsVersion() == 2 && SportHelmetThresholds.getVersion() == 2);

			assertEquals("Northpeak NP Pro 2", Helmets.getHelmetName(11));
			assertEquals("Rugby", SportHelmetThresholds.getThreshold("Rugby").getSportName());

			dashboard.findViewById(R.id.btn_settings).performClick();
			PreferenceActivity options = next(dashboard, OptionsActivity.class);
			assertEquals("2", options.findPreference("Options_HelmetVersion").getSummary().toString());
			assertEquals("2", options.findPreference("Options_SportThresholdVersion").getSummary().toString());
		}
	}

	@Test
	public void researchUploadSendsImpactsAtLeast48HoursOldOnlyWhenOptedIn() throws Exception {
		waitFor(WebServicesTest::listsLoaded);
		try (StubServerProcess server = new StubServerProcess()) {
			Player player = new Player("00:11:22:33:44:55", "Ann", "Lee", 7, "1", 15, "F", "ON", 1);
			Event old = impact(player, 49);
			Event recent = impact(player, 47);

			// First start: nothing goes out while the research question waits for its answer.
			prefs.edit().putBoolean(Constants.DISCLAIMER_ACCEPTANCE, true).putBoolean(Constants.CLOUD_SHOW_LOGIN, false).commit();
			ActivityController<Dashboard> dashboard = launch();
			Thread.sleep(1500);
			assertEquals("", server.get("/web-services/submitimpact"));
			assertFalse(new Event(old.getEventID()).isUploaded());

			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(prefs.getBoolean(Constants.IRP_PREFERENCE, true));
			dashboard.pause().resume();
			assertEquals("", server.get("/web-services/submitimpact"));
			assertFalse(new Event(old.getEventID()).isUploaded());

			prefs.edit().putBoolean(Constants.IRP_PREFERENCE, true).commit();
			dashboard.pause().resume();
			waitFor(() -> new Event(old.getEventID()).isUploaded());

			String[] sent = server.get("/web-services/submitimpact").trim().split("\n");
			assertEquals(1, sent.length);
			assertTrue(sent[0], sent[0].contains("\"Time\":\"'" + old.getTime().format2445() + "'\""));
			assertFalse(new Event(recent.getEventID()).isUploaded());
		}
	}

	private static Event impact(Player player, int hoursAgo) {
		// Made now by the app's own clock, then set back.
		Event event = new Event(player.getPlayerID(), 0);
		Time time = event.getTime();
		time.set(time.toMillis(false) - hoursAgo * 3600000L);
		event.setMagnitude(70);
		event.submitData();
		return event;
	}
}
