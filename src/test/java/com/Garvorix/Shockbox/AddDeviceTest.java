/*
 * Robolectric tests of adding a sensor. connectSensor goes from the dashboard through a scan with
 * simulated discovery broadcasts. It checks the device list, feeds a fake RFCOMM socket, presses
 * Connect, and stops at the dialog that asks for a new or an existing player. Each test picks one
 * choice, checks that the sensor's MAC is stored on the right player, and waits for the socket to
 * close.
 */
package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** Job 3: scan, list, connect to a sensor, bind its address to a new or an existing player. */
public class AddDeviceTest extends ShockboxTestCase {
	/**
	 * The sensor's address. Tests use it to find the bound player.
	 */
	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * Kept in a field so each test can wait for the link to close after binding.
	 */
	private BluetoothSocket socket;

	/** Dashboard -> Add device -> Scan; the radio finds the sensor twice and a headset; Connect. */
	private AddActivity connectSensor() throws Exception {
		pastFirstStart();
		// Set up before the dashboard is launched, so every screen in the flow finds them ready.
		Helmets.initInstance(app);
		SportHelmetThresholds.initInstance(app);
		Dashboard dashboard = launch().get();
		dashboard.findViewById(R.id.btn_add_device).performClick();
		AddActivity add = next(dashboard, AddActivity.class);
		add.findViewById(R.id.add_ScanButton).performClick();
		// Pressing Scan must start Bluetooth discovery before any found broadcast is sent.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		BluetoothDevice sensor = ShadowBluetoothDevice.newInstance(MAC);
		shadowOf(sensor).setName("ShockBox-4455");
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		shadowOf(headset).setName("Headset");
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		for (BluetoothDevice found : new BluetoothDevice[] { sensor, headset, sensor }) {
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		}
		// Running the main looper delivers the queued broadcasts so the list can update before it
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = add.findViewById(R.id.add_DeviceListView);
		// The sensor is reported twice but fills one row, and the headset fills the other.
		assertEquals(2, list.getCount());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.addDevice_ConnectButton).getVisibility());
		// The headset stays listed, but its Connect button is hidden.
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.addDevice_ConnectButton).getVisibility());

		// The sensor's end of the RFCOMM link: a 2-byte battery frame, then it hangs up. The
		// shadow's socket knows no remote device; the radio's would.
		socket = sensor.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		ReflectionHelpers.setField(socket, "mDevice", sensor);
		OutputStream sensorOut = shadowOf(socket).getInputStreamFeeder();
		sensorOut.write(new byte[] { 0, (byte) 200 });
		sensorOut.close();

		list.getChildAt(0).findViewById(R.id.addDevice_ConnectButton).performClick();
		// The progress dialog stays the latest dialog until the connection attempt ends. Then the
		// player-choice dialog replaces it.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("Connected", ((Button) list.getChildAt(0).findViewById(R.id.addDevice_ConnectButton)).getText().toString());
		// The order matters: item 0 is a new player and item 1 is an existing player, which is how
		// the tests click them.
		assertEquals(Arrays.asList(add.getString(R.string.CreateNewPlayer), add.getString(R.string.UseExistingPlayer)),
				Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		return add;
	}

	@Test
	public void sensorGoesToNewPlayer() throws Exception {
		// A stored player with no sensor, so the existing-player path has someone to pick.
		new Player(null, "Ann", "Lee", 7, "Pro", 20, "Female", "Ontario", 1);
		AddActivity add = connectSensor();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		NewPlayerActivity form = next(add, NewPlayerActivity.class);
		int[] fields = { R.id.editPlayer_FNameEditText, R.id.editPlayer_LNameEditText, R.id.editPlayer_SkillDropDown,
				R.id.editPlayer_AgeEditText, R.id.editPlayer_StateProvinceEditText };
		String[] values = { "Bo", "Moe", "Bantam", "14", "Maine" };
		// Fills first name, last name, skill, age and state in the order of the two arrays.
		for (int i = 0; i < fields.length; i++) ((EditText) form.findViewById(fields[i])).setText(values[i]);
		form.findViewById(R.id.editPlayer_SaveButton).performClick();

		assertTrue(form.isFinishing());
		// A lookup by the sensor's MAC returns the newly saved player.
		assertEquals("Bo", new Player(MAC).getFirstName());
		// The link is closed once the sensor is bound.
		waitFor(() -> !socket.isConnected());

		// Scanning again for the next sensor starts from an empty list.
		add.findViewById(R.id.add_ScanButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Rows from the previous scan are cleared.
		assertEquals(0, ((ListView) add.findViewById(R.id.add_DeviceListView)).getCount());
	}

	@Test
	public void sensorGoesToPickedPlayer() throws Exception {
		Player ann = new Player(null, "Ann", "Lee", 7, "Pro", 20, "Female", "Ontario", 1);
		AddActivity add = connectSensor();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		PlayerListActivity players = next(add, PlayerListActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		// Row 0 is Ann, the only stored player.
		players.getListView().performItemClick(players.getListView().getChildAt(0), 0, 0);

		assertTrue(players.isFinishing());
		// Ann, reloaded by ID, now has the sensor's address.
		assertEquals(MAC, new Player(ann.getPlayerID()).getMac());
		waitFor(() -> !socket.isConnected());
	}
}
