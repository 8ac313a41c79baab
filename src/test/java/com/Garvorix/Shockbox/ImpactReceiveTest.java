package com.Garvorix.Shockbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Job 8: a sensor connects to the server socket the listening service opened and sends one frame;
 * the frame's impacts are stored for the player the sensor's MAC belongs to.
 */
public class ImpactReceiveTest extends ShockboxTestCase {
	private static final String MAC = "00:11:22:33:AA:BB";
	private Dashboard dashboard;
	private Player player;

	@Before
	public void startListening() {
		pastFirstStart();
		Helmets.initInstance(app);
		SportHelmetThresholds.initInstance(app);
		// Helmet 4, "Varsity": Ym fit 0.315 0.405 0.36 0.27 +10; Xm fit 0.36 0.315 0.405 0.27 +8;
		// V2 high coefficient 1.19 (X), 1.14 (Y) above 70 / 75 g, low coefficient 1.0.
		player = new Player(MAC, "Sam", "Reed", 7, "Pro", 20, "M", "ON", 4);
		dashboard = launch().get();
		// The Dashboard starts the listening service. Running its start command opens the server
		// socket that send() connects to.
		Robolectric.buildService(ShockboxBluetoothService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
	}

	@Test
	public void textFrameBelowThenAboveAlertThreshold() throws Exception {
		// Signed in to the cloud, with the player uploaded.
		prefs.edit().putBoolean("com.Garvorix.Shockbox.Cloud.Authenticated", true).commit();
		player.setCloudUploaded(true);
		player.submitChanges();
		// Window sizes (indexes 14, 17, 20, 23 for sensors 1..4): sensor 1 leads -> axis 1, Right.
		// x 40 (index 6), y 20, z 30, r 10: 0.315*40 + 0.405*20 + 0.36*30 + 0.27*10 + 10 = 44.2 < 50.
		// The sensor is first sent the thresholds of the sport chosen in Settings (Hockey by default).
		assertArrayEquals(new byte[] {'!', 16, 16, 16, 16, 20, '\r'},
				send(text(0, 5, 6, 7, 8, 0, 40, 0, 0, 0, 0, 0, 0, 20, 30, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0)));
		Event low = events().get(0);
		assertFalse(new Player(MAC).isCloudUploaded());
		assertEquals(Event.RIGHT, low.getDirection());
		assertEquals(44.2f, low.getMagnitude(), 0.01f);
		assertTrue(low.isAssessed());
		// An impact below the alert threshold is stored as assessed, and no notification is
		// posted.
		assertNull(notifications().getNotification(player.getPlayerID()));
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.Footer_NoImpacts).getVisibility());

		// Sensor 3 leads (40) -> Rear; x 100 (index 8), y 20, z 40, r 10 with the Xm fit:
		// 36 + 6.3 + 16.2 + 2.7 + 8 = 69.2, above the alert threshold.
		send(text(0, 5, 6, 7, 8, 0, 0, 0, 100, 0, 0, 0, 0, 0, 10, 0, 0, 20, 0, 20, 40, 10, 0, 30, 0));
		Event high = events().get(1);
		assertEquals(Event.REAR, high.getDirection());
		assertEquals(69.2f, high.getMagnitude(), 0.01f);
		// Above the threshold, the impact stays unassessed and a notification titled with the
		// player's name is posted.
		assertFalse(high.isAssessed());
		Notification alert = notifications().getNotification(player.getPlayerID());
		assertNotNull(alert);
		assertEquals("Sam Reed", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The Dashboard footer follows the New_Event broadcast.
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.Footer_ImpactDetails).getVisibility());
		assertEquals("Sam Reed  #7",
				((TextView) dashboard.findViewById(R.id.Footer_Impact_PlayerName)).getText().toString());
	}

	@Test
	public void binaryFrameAndWrongLength() throws Exception {
		player.setShockboxV2(true);
		player.submitChanges();
		// Battery 200, then the 25 numbers of a Rear impact with x = 400 (0x0190), then '\r'.
		int[] values = {0, 5, 6, 7, 8, 0, 0, 0, 400, 0, 0, 0, 0, 0, 10, 0, 0, 20, 0, 20, 40, 10, 0, 30, 0};
		// 53 bytes: byte 1 is the battery, the 25 values take bytes 2 to 51 as big-endian 16-bit
		// numbers (2 + 25 * 2 = 52), and '\r' is byte 52.
		byte[] frame = new byte[53];
		frame[1] = (byte) 200;
		for (int i = 0; i < 25; i++) {
			// High byte first: 400 is sent as 0x01, 0x90.
			frame[2 + i * 2] = (byte) (values[i] >> 8);
			frame[3 + i * 2] = (byte) values[i];
		}
		frame[52] = '\r';

		// A 40-byte frame has the wrong length. Nothing is stored, and the battery stays at
		// Integer.MAX_VALUE.
		byte[] cut = new byte[40];
		System.arraycopy(frame, 0, cut, 0, 40);
		send(cut);
		assertNull(events());
		assertEquals(Integer.MAX_VALUE, new Player(MAC).getShockboxBattery());

		// Choosing Football changes the thresholds in the reply from 16/20 to 20/24.
		prefs.edit().putString("Options_Sport", Constants.Football).commit();
		assertArrayEquals(new byte[] {'!', 20, 20, 20, 20, 24, '\r'}, send(frame));
		Event event = events().get(0);
		assertEquals(Event.REAR, event.getDirection());
		// The Xm fit gives 0.36 * 400 + 0.315 * 20 + 0.405 * 40 + 0.27 * 10 + 8 = 144 + 33.2 =
		// 177.2.
		assertEquals(0.36f * 400 + 33.2f, event.getMagnitude(), 0.01f);
		Player updated = new Player(MAC);
		// A V1 frame clears the V2 flag set above.
		assertFalse(updated.hasShockboxV2());
		// V1 battery scale: (200 - 177) * 2.57
		assertEquals(59, updated.getShockboxBattery());
	}

	@Test
	public void v2AndV21Frames() throws Exception {
		// V2: battery 187, one impact: X sample 20 = -32 steps * 3.125 = -100 g (Front), gyro X
		// sample 30 = 4 << 8 / 16.384 = 62.5 deg/s.
		byte[] v2 = Arrays.copyOf(new byte[] {0, 0, (byte) 187, 1}, 4 + 384);
		v2[4 + 20] = -32;
		v2[4 + 192 + 30] = 4;
		send(v2);
		Event front = events().get(0);
		assertEquals(Event.FRONT, front.getDirection());
		// 100 g is above the helmet's 70 g, so the high coefficient 1.19 applies.
		assertEquals(119f, front.getMagnitude(), 0.01f);
		// One 100 g sample: best HIC15 interval is the two samples around it, 50^2.5 * 0.002 s.
		assertEquals(Math.pow(50, 2.5) * 0.002 * 1.19, front.getHIC(), 0.01);
		// Rotational acceleration: 62.5 deg/s reached within 1 ms.
		assertEquals((int) (Math.toRadians(62.5) / 0.001), front.getGyro(), 1);
		Player updated = new Player(MAC);
		assertTrue(updated.hasShockboxV2());
		assertEquals(100, updated.getShockboxBattery()); // (187 - 147) * 2.5

		// V2.1 (1.563 g per step), battery 167, two impacts: Y +64 (100.032 g, Right, above 75 g
		// -> 1.14), then Z 20 (31.26 g, Top, below 80 g -> 1.0, below the alert threshold).
		byte[] v21 = Arrays.copyOf(new byte[] {0, 1, (byte) 167, 2}, 4 + 2 * 384);
		// Y sample 10 of the first block. The second block starts at 4 + 384.
		v21[4 + 64 + 10] = 64;
		v21[4 + 384 + 128 + 40] = 20;
		send(v21);
		List<Event> events = events();
		assertEquals(3, events.size());
		assertEquals(Event.RIGHT, events.get(1).getDirection());
		assertEquals(64 * 1.563f * 1.14f, events.get(1).getMagnitude(), 0.01f);
		assertFalse(events.get(1).isAssessed());
		assertEquals(Event.TOP, events.get(2).getDirection());
		assertEquals(20 * 1.563f, events.get(2).getMagnitude(), 0.01f);
		// Below the threshold, the second V2.1 impact is stored as assessed.
		assertTrue(events.get(2).isAssessed());
		assertEquals(50, new Player(MAC).getShockboxBattery()); // (167 - 147) * 2.5
		// The alert and the Dashboard's broadcast carry the impact that crossed the threshold.
		Intent shown = shadowOf(notifications().getNotification(player.getPlayerID()).contentIntent).getSavedIntent();
		assertEquals(events.get(1).getEventID(), shown.<Event>getParcelableExtra("Event").getEventID());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals(events.get(1).getEventID(), broadcasts.get(broadcasts.size() - 1).getIntExtra("EventID", 0));

		// A V2 block whose byte 52 (X sample 48) happens to be '\r', arriving in two parts: the
		// impact is Y sample 60 in the second part, +32 steps = 100 g Right (above 75 g -> 1.14).
		byte[] cr = Arrays.copyOf(new byte[] {0, 0, (byte) 187, 1}, 4 + 384);
		// The '\r' inside the block must not end the frame. Sending the first 100 bytes separately
		// makes it arrive in two reads.
		cr[52] = '\r';
		cr[4 + 64 + 60] = 32;
		send(MAC, cr, 100);
		Event right = events().get(3);
		assertEquals(Event.RIGHT, right.getDirection());
		assertEquals(114f, right.getMagnitude(), 0.01f);
	}

	@Test
	public void alertsForTwoPlayersEachKeepTheirActions() throws Exception {
		String otherMac = "00:11:22:33:CC:DD";
		Player ann = new Player(otherMac, "Ann", "Lee", 9, "Pro", 20, "F", "ON", 4);
		byte[] high = text(0, 5, 6, 7, 8, 0, 0, 0, 100, 0, 0, 0, 0, 0, 10, 0, 0, 20, 0, 20, 40, 10, 0, 30, 0);
		send(high);
		send(otherMac, high, high.length);
		Notification first = notifications().getNotification(player.getPlayerID());
		assertNotNull(notifications().getNotification(ann.getPlayerID()));
		assertEquals(2, first.actions.length);
		for (Notification.Action action : first.actions) {
			assertFalse(action.title.toString(), shadowOf(action.actionIntent).isCanceled());
			assertEquals(player.getPlayerID(),
					shadowOf(action.actionIntent).getSavedIntent().<Player>getParcelableExtra("Player").getPlayerID());
		}
	}

	private byte[] send(byte[] frame) throws Exception {
		return send(MAC, frame, frame.length);
	}

	/**
	 * Connects the sensor to the app's server socket, sends the frame and waits for the app to hang
	 * up; returns the command frame the app sent the sensor. The bytes after the first part follow
	 * once the app has read that part.
	 */
	private byte[] send(String mac, byte[] frame, int firstPart) throws Exception {
		// Reaches the server socket by reflection through ShockboxBluetooth's static "at" and its
		// "serverSocket" field. Renaming either breaks these tests.
		Field at = ShockboxBluetooth.class.getDeclaredField("at");
		at.setAccessible(true);
		Object acceptThread = at.get(null);
		Field server = acceptThread.getClass().getDeclaredField("serverSocket");
		server.setAccessible(true);
		final BluetoothSocket socket = shadowOf((BluetoothServerSocket) server.get(acceptThread))
				.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
		OutputStream sensor = shadowOf(socket).getInputStreamFeeder();
		sensor.write(frame, 0, firstPart);
		// Waits until the app has read the first part, so the rest arrives as a separate read.
		waitFor(() -> socket.getInputStream().available() == 0);
		sensor.write(frame, firstPart, frame.length - firstPart);
		// Closing the feeder ends the stream the app is reading.
		sensor.close();
		// The app answers each connection with its command frame ('!', five thresholds, '\r').
		byte[] command = new byte[7];
		// readFully blocks until all 7 reply bytes have come.
		new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(command);
		// Waits for the app to hang up, so the frame is fully handled before the test checks the
		// data.
		waitFor(() -> !socket.isConnected());
		return command;
	}

	/**
	 * Example: text(1, 2) gives the bytes of "1,2\r".
	 */
	private static byte[] text(int... values) {
		StringBuilder s = new StringBuilder();
		for (int v : values) s.append(s.length() == 0 ? "" : ",").append(v);
		return s.append('\r').toString().getBytes();
	}

	private List<Event> events() {
		// Returns null when there are none. Otherwise the list is sorted on EventID, so index 0 is
		// the first impact stored.
		return Event.getAllEventsForPlayer(player.getPlayerID(), "EventID", true);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
