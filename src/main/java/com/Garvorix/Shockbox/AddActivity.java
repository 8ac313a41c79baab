/*
 * Lets the user scan for nearby Bluetooth devices, connect to one whose name contains "shockbox",
 * and then attach it to a new or existing player. Receivers registered in onResume follow the
 * discovery start, finish and found broadcasts, toggling the scan controls and filling the list
 * that the adapter renders. A row's connect button shows a progress dialog, records the row
 * position and asks ShockboxBluetooth to connect. The result comes back as a message to
 * connectionHandler, which on success sends the device address on to the player screens, and on
 * failure retries once after turning a preference on, then offers a manual retry.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class AddActivity extends Activity {
	private static final String CLASS_TAG = "AddActivity";
	private static final boolean D = false;
	/**
	 * Actions of the Bluetooth discovery start and end broadcasts.
	 */
	private static final String discoveryStarted  = BluetoothAdapter.ACTION_DISCOVERY_STARTED;
	private static final String discoveryFinished = BluetoothAdapter.ACTION_DISCOVERY_FINISHED;
	/** Devices found by discovery are stored in this ArrayList variable */
	private ArrayList<BluetoothDevice> deviceList;
	private ShockboxBluetooth bt;
	private DeviceAdapter listAdapter;
	/**
	 * Index into deviceList of the device being connected; the handler uses it to find the row and
	 * to reconnect.
	 */
	private int position;
	private ListView deviceListView;
	private Actionbar actionbar;
	private ProgressBar scanProgress;
	private ProgressDialog dialog;
	private Button scanButton, cancelButton, skipButton;
	/**
	 * Set on pause so that a discovery-finished broadcast arriving afterwards also unregisters
	 * discoveryMonitor itself.
	 */
	private boolean unregisterDiscoveryListener;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.AddDevice);

		setContentView(R.layout.add);
		// Actionbar looks its views up by id, so it must be built after setContentView.
		actionbar = new Actionbar(this, false);
		bt = new ShockboxBluetooth(getApplicationContext(), connectionHandler);		
		deviceList  = new ArrayList<BluetoothDevice>();

		scanButton = (Button) findViewById(R.id.add_ScanButton);
		cancelButton = (Button) findViewById(R.id.add_CancelButton);
		skipButton = (Button) findViewById(R.id.add_SkipButton);
		scanProgress = (ProgressBar) findViewById(R.id.add_ProgressBar);
		deviceListView = (ListView) findViewById(R.id.add_DeviceListView);

		listAdapter = new DeviceAdapter(this, R.layout.adddevicelistitem, deviceList);
		deviceListView.setAdapter(listAdapter);
		// Rows are not clickable as a whole; connecting starts only from each row's own button.
		deviceListView.setClickable(false);

		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bt.needBT();
				// The list is emptied and redrawn before each scan so devices from an earlier scan
				// do not linger.
				deviceList.clear();
				listAdapter.notifyDataSetChanged();
				bt.startDiscovery();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bt.cancelDiscovery();
			}
		});

		skipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AddActivity.this, NewPlayerActivity.class);
				// PlayerID 0 without a Mac extra opens the new-player screen with no device; the
				// connect path passes the same ID plus a Mac.
				intent.putExtra("PlayerID", 0);
				startActivity(intent);
			}
		});		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset so that a discovery finishing while the screen is visible leaves discoveryMonitor
		// registered.
		unregisterDiscoveryListener = false;

		// One receiver is registered under two filters, one per action; its onReceive tells them
		// apart by the action.
		registerReceiver(discoveryMonitor, new IntentFilter(discoveryStarted));
		registerReceiver(discoveryMonitor, new IntentFilter(discoveryFinished));
		registerReceiver(discoveryResult, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		actionbar.update();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// While discovery runs, the receivers stay registered so the finished broadcast that
			// follows cancelDiscovery can reset the controls and, through the flag set next,
			// unregister discoveryMonitor.
			if (!bt.isDiscovering()) {
				try {
					// Each unregister is wrapped because unregistering a receiver that is not
					// registered throws IllegalArgumentException.
					unregisterReceiver(discoveryResult);
				} catch (Exception e) {
				}

				try {
					unregisterReceiver(discoveryMonitor);
				} catch (Exception e) {
				}
			}
			unregisterDiscoveryListener = true;
			bt.cancelDiscovery();
			bt.finishedWithBT();
			actionbar.unregister();
		} catch (Exception e) {
		}
	}

	BroadcastReceiver discoveryMonitor = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (discoveryStarted.equals(intent.getAction())) {
				cancelButton.setVisibility(View.VISIBLE);
				scanProgress.setVisibility(View.VISIBLE);
				scanButton.setEnabled(false);
				IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				registerReceiver(discoveryResult, filter);
			} else if (discoveryFinished.equals(intent.getAction())) {
				cancelButton.setVisibility(View.GONE);
				scanProgress.setVisibility(View.GONE);
				scanButton.setEnabled(true);
				try {
					// Found results stop being handled once discovery ends; the next start
					// broadcast registers the receiver again.
					unregisterReceiver(discoveryResult);
				} catch (Exception e) { }
				if (unregisterDiscoveryListener) {
					try {
						unregisterReceiver(discoveryMonitor);
					} catch (Exception e) { }
				}
			}
		}
	};

	BroadcastReceiver discoveryResult = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// BluetoothDevice equality compares addresses, so a device reported several times in
			// one scan is listed once.
			if (!deviceList.contains(remoteDevice)) {
				deviceList.add(remoteDevice);
				listAdapter.notifyDataSetChanged();	
			}
		}
	};


	private class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {

		private ArrayList<BluetoothDevice> deviceList;
		int textViewResourceId;

		public DeviceAdapter(Context context, int textViewResourceId, ArrayList<BluetoothDevice> deviceList) {
			super(context, textViewResourceId, deviceList);
			this.deviceList = deviceList;
			this.textViewResourceId = textViewResourceId;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is ignored, so the holder stored
			// as the tag always belongs to this row.
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(textViewResourceId, null);

			ViewHolder holder = new ViewHolder();
			holder.nameText = (TextView) v.findViewById(R.id.addDevice_NameText);
			holder.subText = (TextView) v.findViewById(R.id.addDevice_SubText);
			holder.connectButton = (Button) v.findViewById(R.id.addDevice_ConnectButton);
			holder.device = deviceList.get(position);
			v.setTag(holder);

			if (holder.device != null) {
				if (holder.nameText != null) {
					holder.nameText.setText(holder.device.getName());
				}
				if (holder.subText != null) {
					holder.subText.setText(" " + holder.device.getAddress());
				}
				// Only devices whose lowercase name contains "shockbox" get a click listener;
				// unnamed or other devices keep an invisible button. For example "ShockBox-12"
				// lowercases to "shockbox-12" and qualifies.
				if (holder.device.getName() == null) {
					holder.connectButton.setVisibility(View.INVISIBLE);
				} 
				else if (!holder.device.getName().toLowerCase().contains("shockbox")) {
					holder.connectButton.setVisibility(View.INVISIBLE);
				} 
				else {
					holder.connectButton.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							if (bt.needBT()) {
								showConnectingDialog();
								bt.connect(deviceList.get(position));
								// Recorded for the handler, which reads it when the result message
								// arrives.
								AddActivity.this.position = position; 
							}
						}
					});
				}
			}
			return v;
		}

		class ViewHolder {
			private TextView nameText;
			private TextView subText;
			private Button connectButton;
			private BluetoothDevice device;

			/**
			 * Called by the handler on success to block a second connect from the same row and
			 * label it.
			 */
			public void disableButtonConnected() {
				connectButton.setEnabled(false);
				connectButton.setText("Connected");
			}
		}
	}	

	/**
	 * Connection Handler - Handles the connection results sent by ShockboxBluetooth
	 */

	private final Handler connectionHandler = new Handler() {
		// Kept for the handler's lifetime, so the automatic retry happens at most once per
		// activity instance, not once per device.
		private boolean retried = false;

		@Override
		public void handleMessage(Message msg) {

			AlertDialog.Builder alertbox = new AlertDialog.Builder(new ContextThemeWrapper(AddActivity.this, R.style.DialogTheme));

			switch (msg.what) {
			case ShockboxBluetooth.CONNECTED:
				// list children are indexed from the first visible row
				View child = deviceListView.getChildAt(position - deviceListView.getFirstVisiblePosition());
				if (child != null) {
					((DeviceAdapter.ViewHolder)child.getTag()).disableButtonConnected();
				}
				dialog.cancel();
				final String mac = (String) msg.obj;

				final Player player = new Player(mac);
				// When the Player built from this address has a nonzero ID, its device is deleted
				// and the change submitted before the address is offered to a player below.
				if (player.getPlayerID() != 0) {
					player.deleteDevice();
					player.submitChanges();
				}

				// With no players returned, the choice dialog is skipped and a new player is
				// created with the address directly.
				if (Player.getAllPlayers() == null) {
					Intent intent = new Intent();
					intent.setClass(AddActivity.this, NewPlayerActivity.class);
					intent.putExtra("PlayerID", 0);
					intent.putExtra("Mac", mac);
					startActivity(intent);
				}
				else {
					CharSequence[] items = {getString(R.string.CreateNewPlayer), getString(R.string.UseExistingPlayer)};
					alertbox.setTitle(R.string.WhatKindOfPlayer);
					alertbox.setCancelable(false);
					alertbox.setItems(items,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							// Item 0 creates a new player; item 1 opens the player list in
							// selection mode, both carrying the address.
							switch (which) {
							case 0:
								intent.setClass(AddActivity.this, NewPlayerActivity.class);
								intent.putExtra("PlayerID", 0);
								intent.putExtra("Mac", mac);
								break;

							case 1:
								intent.setClass(AddActivity.this, PlayerListActivity.class);
								intent.putExtra("UseForPlayerList", true);
								intent.putExtra("Mac", mac);
								break;
							}
							startActivity(intent);
						}	
					});
					alertbox.show();
				}
				break;

			case ShockboxBluetooth.FAILED:
				Log.e("Add", "Failed.");
				// The first failure saves Options_EnableChannelHack as true and reconnects the
				// same device while the progress dialog stays open; only a second failure shows
				// the error dialog.
				if (!retried) {
					Log.e("Add", "Retry with Channel Hack.");
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("Options_EnableChannelHack", true).commit();
					bt.connect(deviceList.get(position));
					retried = true;
				} 
				else {
					Log.e("Add", "Channel Hack did not Succeed.");
					dialog.cancel();
					alertbox.setTitle(R.string.ConnectionFailedTitle);
					alertbox.setMessage(R.string.ConnectionFailedMessage);
					// Try Again leaves retried set, so further failures come straight back to this
					// dialog.
					alertbox.setNeutralButton(R.string.TryAgain, new DialogInterface.OnClickListener() {
						public void onClick(android.content.DialogInterface oldDialog, int which) {
							if (bt.needBT()) {
								showConnectingDialog();
								bt.connect(deviceList.get(position));
							}
						};
					});
					alertbox.setNegativeButton(R.string.Cancel, null);
					alertbox.show();
				}
				break;
			}
		}
	};

	private void showConnectingDialog() {
		// The dialog field is replaced on each call; the handler cancels whichever dialog is
		// current when a result arrives.
		dialog = new ProgressDialog(AddActivity.this);
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.Connecting));
		dialog.show();

		// After ten seconds the message is changed on the UI thread, where views must be touched;
		// the try covers a dialog that can no longer be updated.
		new Thread( new Runnable() {
			public void run() {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) { }
				AddActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						try {
							dialog.setMessage(getString(R.string.ConnectingLookUp));
						} catch (Exception e) { }
					}
				});
			}
		}).start();
	}
}
