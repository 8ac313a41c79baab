/*
 * Tests the Dashboard. A fresh start shows the disclaimer and research dialogs once, opens sign-in
 * and starts the Bluetooth service. Each button opens its screen. The footer shows the latest
 * unassessed impact. The listening icon follows the service's life and starts or stops it. When
 * Bluetooth is off, the service stops itself. Tests that are not about the first start call
 * pastFirstStart, so no first-start dialogs or sign-in screen appear.
 */
package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the Dashboard, its first-start questions, buttons, footer and the listening toggle. */
public class DashboardTest extends ShockboxTestCase {

	@Test
	public void firstStartAsksOnceAndStartsSignInAndService() {
		Dashboard dashboard = launch().get();
		// Fresh preferences show two dialogs, disclaimer first and then research.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		AlertDialog disclaimer = (AlertDialog) shown.get(0);
		AlertDialog research = (AlertDialog) shown.get(1);
		assertEquals(app.getString(R.string.DisclaimerTitle), shadowOf(disclaimer).getTitle());
		assertEquals(app.getString(R.string.ImpactResearch), shadowOf(research).getTitle());
		assertEquals(CloudLoginActivity.class.getName(),
				shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ShockboxBluetoothService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The neutral buttons accept both questions; on the research dialog that sets
		// IRP_PREFERENCE true.
		disclaimer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		research.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean(Constants.DISCLAIMER_ACCEPTANCE, false));
		assertTrue(prefs.getBoolean(Constants.IRP_PREFERENCE, false));

		// The next start asks neither question again.
		launch();
		// The shown-dialog list keeps growing across launches, so a count still at two means no
		// new dialog appeared.
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		// A fresh install that opts out of the research upload.
		prefs.edit().clear().commit();
		// With preferences cleared the dialogs appear again, and the latest one is the research
		// question; its negative button opts out and sets IRP_SHOW_DIALOG to 1.
		launch();
		AlertDialog optOut = (AlertDialog) ShadowDialog.getLatestDialog();
		optOut.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean(Constants.IRP_PREFERENCE, true));
		assertEquals(1, prefs.getInt(Constants.IRP_SHOW_DIALOG, 0));
	}

	@Test
	public void eachButtonOpensItsScreen() {
		pastFirstStart();
		Helmets.initInstance(app);
		SportHelmetThresholds.initInstance(app);
		Dashboard dashboard = launch().get();

		open(dashboard, R.id.btn_view_players, PlayerListActivity.class);
		open(dashboard, R.id.btn_add_device, AddActivity.class);
		open(dashboard, R.id.btn_settings, OptionsActivity.class);
		open(dashboard, R.id.btn_impacts, ViewImpactsActivity.class);
		Activity contacts = open(dashboard, R.id.btn_view_contacts, ContactsListActivity.class);
		// The contact screens opened from the Dashboard get PlayerID 0, the user's own contacts.
		assertEquals(0, contacts.getIntent().getIntExtra("PlayerID", -1));
		Activity newContact = open(dashboard, R.id.btn_add_contact, NewContactActivity.class);
		assertEquals(0, newContact.getIntent().getIntExtra("PlayerID", -1));
	}

	@Test
	public void footerShowsLastUnassessedImpact() {
		pastFirstStart();
		Helmets.initInstance(app);
		SportHelmetThresholds.initInstance(app);
		ActivityController<Dashboard> controller = launch();
		Dashboard dashboard = controller.get();
		View details = dashboard.findViewById(R.id.Footer_ImpactDetails);
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.Footer_NoImpacts).getVisibility());
		assertEquals(View.GONE, details.getVisibility());

		Player player = new Player("00:11:22:33:44:55", "Ann", "Lee", 7, "1", 20, "F", "ON", 1);
		Event event = new Event(player.getPlayerID(), 0);
		event.setMagnitude(95);
		event.submitData();
		// The broadcast carries only the event ID, and the footer loads the impact from it; for
		// this 95 impact the test expects the orange icon.
		app.sendBroadcast(new Intent(Constants.NEW_EVENT_RECIEVER).putExtra("EventID", event.getEventID()));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, details.getVisibility());
		assertEquals(View.GONE, dashboard.findViewById(R.id.Footer_NoImpacts).getVisibility());
		// The label has two spaces before the number sign.
		assertEquals("Ann Lee  #7",
				((TextView) dashboard.findViewById(R.id.Footer_Impact_PlayerName)).getText().toString());
		ImageView image = (ImageView) dashboard.findViewById(R.id.Footer_Impact_Image);
		assertEquals(R.drawable.atn_orange, shadowOf(image.getDrawable()).getCreatedFromResId());

		// The next resume finds the same impact in the database.
		controller.pause().resume();
		assertEquals(View.VISIBLE, details.getVisibility());

		details.performClick();
		EventActivity opened = next(dashboard, EventActivity.class);
		// The footer passes the Event itself as a parcelable extra.
		Event passed = opened.getIntent().getParcelableExtra("Event");
		assertEquals(event.getEventID(), passed.getEventID());
	}

	@Test
	public void listeningToggleFollowsAndSwitchesService() {
		pastFirstStart();
		Dashboard dashboard = launch().get();
		// Clears the service start made at launch, so the checks below see only the toggle's
		// calls.
		shadowOf(app).clearStartedServices();
		ImageView toggle = (ImageView) dashboard.findViewById(R.id.actionbar_listening_toggle);
		assertEquals(R.drawable.ic_dashboard_not_listening, shadowOf(toggle.getDrawable()).getCreatedFromResId());

		ServiceController<ShockboxBluetoothService> service =
				Robolectric.buildService(ShockboxBluetoothService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ic_dashboard_listening, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		toggle.performClick();
		assertEquals(ShockboxBluetoothService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// Destroying it switches the icon back, and a click then starts the service again.
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ic_dashboard_not_listening, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		toggle.performClick();
		assertEquals(ShockboxBluetoothService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bluetoothOffServiceDoesNotRun() {
		// With the adapter disabled the service stops itself, leaves isRunning false and asks the
		// user to enable Bluetooth.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ShockboxBluetoothService service = Robolectric.buildService(ShockboxBluetoothService.class).create().get();
		assertFalse(ShockboxBluetoothService.isRunning);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
	}

	private Activity open(Dashboard dashboard, int button, Class<? extends Activity> type) {
		dashboard.findViewById(button).performClick();
		return next(dashboard, type);
	}
}
