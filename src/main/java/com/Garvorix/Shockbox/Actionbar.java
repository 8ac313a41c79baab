/*
 * Builds the title bar shared by the app's screens from views already in the hosting activity's
 * layout, and keeps a listening toggle icon in step with the Bluetooth service. The constructor
 * wires the views: non-home screens swap the logo for a home button and page title, an optional
 * context button launches a caller-supplied intent, and the toggle starts or stops the service by
 * its static running flag. Callers pair update() on resume, which sets the icon and registers a
 * receiver, with unregister() on pause.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Actionbar {
	private Activity activity;
	private ImageView contextButton;
	private ImageView listeningStateButton;
	private ServiceStateChangedBroadcastReceiver receiver;

	/**
	 * Action of the broadcast that update() listens for to refresh the toggle icon.
	 */
	public static final String SERVICE_STATE_CHANGED_RECEIVER = "com.Garvorix.Shockbox.SERVICE_STATE_CHANGED";

	public static final int ADD = 0;
	public static final int EDIT = 1;

	public Actionbar (final Activity activity, boolean home) {
		// A null intent hides the context button, so the type 0 passed here has no effect.
		this(activity, home, null, 0);
	}

	public Actionbar (final Activity activity, boolean home, final Intent contextButtonIntent, int buttonType) {
		this.activity = activity;

		listeningStateButton = (ImageView) activity.findViewById(R.id.actionbar_listening_toggle);
		contextButton = (ImageView) activity.findViewById(R.id.actionbar_contextButton);

		if (!home) {
			activity.findViewById(R.id.actionbar_shockbox).setVisibility(View.GONE);
			activity.findViewById(R.id.actionbar_homegroup).setVisibility(View.VISIBLE);
			((TextView) activity.findViewById(R.id.actionbar_pagetext)).setText(activity.getTitle());
			activity.findViewById(R.id.actionbar_home).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(activity, Dashboard.class);
					intent.putExtra(Constants.NO_DISCLAIM, true);
					// CLEAR_TOP finishes the activities above an existing Dashboard instead of
					// stacking a new one on top of them.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
				}
			});
		}
		if (contextButtonIntent != null) {
			switch (buttonType) {
			case ADD:
				contextButton.setImageResource(R.drawable.add);
				break;

			case EDIT:
				contextButton.setImageResource(R.drawable.edit);
				break;

			default:
				// An unknown type hides the button, yet the click listener below is still
				// attached.
				contextButton.setVisibility(View.GONE);
			}
			contextButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					activity.startActivity(contextButtonIntent);
				}
			});
		}
		else {
			contextButton.setVisibility(View.GONE);
		}

		listeningStateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The toggle only starts or stops the service; the icon changes later, when the
				// state broadcast reaches the receiver.
				if (ShockboxBluetoothService.isRunning) {
					activity.stopService(new Intent(activity, ShockboxBluetoothService.class));					
				}
				else {
					activity.startService(new Intent(activity, ShockboxBluetoothService.class));
				}
			}
		});
	}

	public void update() {		
		if (!ShockboxBluetoothService.isRunning) {
			listeningStateButton.setImageResource(R.drawable.ic_dashboard_not_listening);
		}
		else {
			listeningStateButton.setImageResource(R.drawable.ic_dashboard_listening);
		}

		// Each call registers a fresh receiver and overwrites the field, so unregister() removes
		// only the latest one.
		IntentFilter filter = new IntentFilter(SERVICE_STATE_CHANGED_RECEIVER);
		receiver = new ServiceStateChangedBroadcastReceiver();
		activity.registerReceiver(receiver, filter);
	}	

	public void unregister() {
		activity.unregisterReceiver(receiver);
	}

	public class ServiceStateChangedBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The running flag is reread, not the intent, so any broadcast with this action
			// refreshes the icon.
			if (!ShockboxBluetoothService.isRunning) {
				listeningStateButton.setImageResource(R.drawable.ic_dashboard_not_listening);				
			}
			else {
				listeningStateButton.setImageResource(R.drawable.ic_dashboard_listening);
			}
		}
	}	
}
