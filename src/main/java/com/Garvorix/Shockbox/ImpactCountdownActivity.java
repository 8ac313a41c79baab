/*
 * Shows the countdown for the player passed in the "Player" extra: a contact list, the current
 * location fix with its accuracy, and the seconds left. It runs no timer itself and only reacts to
 * the timer, cancel, send-now and location broadcasts. Its buttons send the cancel and send-now
 * broadcasts that the countdown object also receives. Receivers are registered in onResume and
 * removed in onPause, so it updates only while in the foreground, and cancel or send-now takes the
 * user back to Dashboard.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class ImpactCountdownActivity extends Activity {

	private TextView accuracyText;
	private TextView detailsText;
	private TextView timerText;
	private ListView contactsListView;
	private Button cancelButton;
	private Button sendNowButton;
	private ProgressBar locationProgress;

	private TimerUpdateBroadcastReceiver timerUpdateReceiver;
	private TimerCancelBroadcastReceiver timerCancelReceiver;
	private TimerSkipBroadcastReceiver timerSkipReceiver;
	private LocationUpdateBroadcastReceiver locationUpdateReceiver;
	private ShockboxLocationProvider shockboxLocationProvider;
	private ArrayList<Contact> contactsList;
	private ContactsAdapter listAdapter;
	private Player player;
	private NotificationManager mNotificationManager;
	private ProgressBar timerProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.impactcountdown);
		// Without a player the screen closes, and the return keeps the code below from using a
		// null player.
		player = getIntent().getParcelableExtra("Player");
		
		// Somehow we didn't get the player, so close the activity and go back
		if(player == null) {
			finish();
			return;
		}
		
		accuracyText = (TextView)findViewById(R.id.ImpactCountdown_accuracy);
		detailsText = (TextView)findViewById(R.id.ImpactCountdown_tempDetails);
		timerText = (TextView)findViewById(R.id.ImpactCountdown_Timer);
		contactsListView = (ListView)findViewById(R.id.ImpactCountdown_ContactList);
		
		cancelButton = (Button)findViewById(R.id.ImpactCountdown_Cancel);
		sendNowButton = (Button)findViewById(R.id.ImpactCountdown_SendNow);
		locationProgress = (ProgressBar)findViewById(R.id.ImpactCountdown_LocationProgress);
		
		timerProgress = (ProgressBar)findViewById(R.id.ImpactCountdown_ProgressBar);
		timerProgress.setProgress(0);
		
		// Cancel any previous instances of this notification
		mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The running countdown posts the notification again on its next second change.
		mNotificationManager.cancel(player.getPlayerID());
		
		// Get contacts for the player and everyone
		contactsList = Contact.getAllContactsForPlayer(0, true);
		ArrayList<Contact> tempContacts = Contact.getAllContactsForPlayer(player.getPlayerID(), true);
		if(contactsList == null) {
			if(tempContacts != null)
				contactsList = tempContacts;
		} else if(tempContacts != null) {
			contactsList.addAll(tempContacts);
		}
		
		if(contactsList != null) {
			listAdapter = new ContactsAdapter(this, R.layout.contactlistitem, contactsList);
			contactsListView.setAdapter(listAdapter);
		}
		
		shockboxLocationProvider = ShockboxLocationProvider.initShockboxLocation(getApplicationContext());
		Location location = shockboxLocationProvider.getBestLocation();
		// "0m" is shown when there is no fix yet.
		if(location != null)
			accuracyText.setText(String.valueOf(location.getAccuracy()) + "m");	
		else
			accuracyText.setText("0m");
		
		Time time = new Time();
		time.setToNow();
		// Fix age in whole seconds: a current time of 1000 s and a fix time of 988 s give "12s".
		long nowSeconds = time.toMillis(false) / 1000;
		if(location != null) {
			detailsText.setText(	String.valueOf(location.getProvider()) + "\n" +
									  "Old: " + (String.valueOf(nowSeconds - (location.getTime() / 1000))) + "s\n" +
									  "Altitude: " + String.valueOf(location.getAltitude()) + "m\n" +
									  "Latitude: " + String.valueOf(location.getLatitude()) + "\n" +
									  "Longitude: " + String.valueOf(location.getLongitude()));
		}
		else {
			detailsText.setText("No Location Found");
		}
		
		// Both buttons only broadcast; the countdown object does the work and this screen's own
		// receivers navigate away.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intentNotify = new Intent(Constants.IMPACT_TIMER_CANCEL);
				ImpactCountdownActivity.this.sendBroadcast(intentNotify);
			}
		});
		
		sendNowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentNotify = new Intent(Constants.IMPACT_TIMER_SENDNOW);
				ImpactCountdownActivity.this.sendBroadcast(intentNotify);
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Receivers are created fresh on each resume and each one is unregistered in onPause.
		IntentFilter filter = new IntentFilter(Constants.LOCATION_UPDATE);
		locationUpdateReceiver = new LocationUpdateBroadcastReceiver();
		registerReceiver(locationUpdateReceiver, filter);
		
		filter = new IntentFilter(Constants.IMPACT_TIMER_UPDATE);
		timerUpdateReceiver = new TimerUpdateBroadcastReceiver();
		registerReceiver(timerUpdateReceiver, filter);
		
		filter = new IntentFilter(Constants.IMPACT_TIMER_CANCEL);
		timerCancelReceiver = new TimerCancelBroadcastReceiver();
		registerReceiver(timerCancelReceiver, filter);
		
		filter = new IntentFilter(Constants.IMPACT_TIMER_SENDNOW);
		timerSkipReceiver = new TimerSkipBroadcastReceiver();
		registerReceiver(timerSkipReceiver, filter);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(locationUpdateReceiver);
		unregisterReceiver(timerUpdateReceiver);
		unregisterReceiver(timerCancelReceiver);
		unregisterReceiver(timerSkipReceiver);
		super.onPause();
	}
	
	/**
	 * Below 60 the plain number is returned; from 60 up it is m:ss, so 75 gives "1:15" and 60
	 * gives "1:00".
	 */
	protected String makeTime(int seconds)
	{
		String time = String.valueOf(seconds);
		if(seconds >= 60)
		{
			time = String.format("%d:%02d", seconds/60, seconds%60);
		}
		return time;
	}
	
	public class LocationUpdateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Refreshes the same readout as onCreate on each update; at 5 m or better the status
			// reads "Location Found" and the progress bar is disabled.
			Location location = shockboxLocationProvider.getBestLocation();
			accuracyText.setText(String.valueOf(location.getAccuracy()) + "m");
			Time time = new Time();
			time.setToNow();
			long nowSeconds = time.toMillis(false) / 1000;
			detailsText.setText(String.valueOf(location.getProvider()) + "\n" +
					"Age: " + (String.valueOf(nowSeconds - (location.getTime() / 1000))) + "s\n" +
					"Altitude: " + String.valueOf(location.getAltitude()) + "m\n" +
					"Latitude: " + String.valueOf(location.getLatitude()) + "\n" +
					"Longitude: " + String.valueOf(location.getLongitude()));
			if(location.getAccuracy() <= 5){
				TextView statusText = (TextView) findViewById(R.id.ImpactCountdown_status);
				statusText.setText("Location Found");
				
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
				progressBar.setEnabled(false);
			}
		}
	}
	
	public class TimerUpdateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0, which is handled as the end of the countdown.
			int seconds = intent.getIntExtra("Time", 0);
			timerText.setText(makeTime(seconds));
			timerProgress.setProgress(seconds);
			if(seconds <= 0){
				// At zero this screen's provider stops updating location.
				shockboxLocationProvider.stopUpdatingLocation();
			}
		}
	}
	
	/**
	 * Returns to Dashboard with NO_DISCLAIM set; CLEAR_TOP removes the activities above an
	 * existing Dashboard.
	 */
	public class TimerCancelBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			locationProgress.setEnabled(false);
			Intent dbIntent = new Intent(context, Dashboard.class);
			dbIntent.putExtra(Constants.NO_DISCLAIM, true);
			dbIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(dbIntent);
		}
	}
	
	/**
	 * Send-now leaves this screen the same way cancel does.
	 */
	public class TimerSkipBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			locationProgress.setEnabled(false);
			Intent dbIntent = new Intent(context, Dashboard.class);
			dbIntent.putExtra(Constants.NO_DISCLAIM, true);
			dbIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(dbIntent);
		}
	}
	
	public class SMSSentBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch(getResultCode()) {
				case Activity.RESULT_OK:
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Keeps its own reference to the list and the row layout ID for use in getView.
	 */
	class ContactsAdapter extends ArrayAdapter<Contact> {
		ArrayList<Contact> contactsList;
		int textViewResourceId;
		
		public ContactsAdapter(Context context, int textViewResourceId, ArrayList<Contact> contactsList) {
			super(context, textViewResourceId, contactsList);
			this.textViewResourceId = textViewResourceId;
			this.contactsList = contactsList;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			
			// A new row is inflated and its views looked up once; a recycled row gets its holder
			// back from the tag.
			if(v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, null);
				
				holder = new ViewHolder();
				holder.nameText = (TextView)v.findViewById(R.id.contact_Name);
				holder.relationshipText = (TextView)v.findViewById(R.id.contact_Relationship);
				holder.emailImage = (ImageView)v.findViewById(R.id.emailImage);
				holder.phoneImage = (ImageView)v.findViewById(R.id.phoneImage);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			Contact c = contactsList.get(position);
			if(c != null) {
				holder.nameText.setText(c.getName());
				holder.relationshipText.setText(c.getRelationship());
				// INVISIBLE keeps the icon's space, so rows keep the same layout whichever flags a
				// contact has.
				if(!c.shouldAutoEmail()) {
					holder.emailImage.setVisibility(View.INVISIBLE);
				} else {
					holder.emailImage.setVisibility(View.VISIBLE);
				}
				if(!c.shouldAutoText()) {
					holder.phoneImage.setVisibility(View.INVISIBLE);
				} else {
					holder.phoneImage.setVisibility(View.VISIBLE);
				}
				// The row view takes the contact's ID.
				v.setId(c.getContactID());
			}
			return v;
		}
		/**
		 * Caches one row's child views so recycled rows skip findViewById.
		 */
		class ViewHolder {
			public TextView nameText;
			public TextView relationshipText;
			public ImageView emailImage;
			public ImageView phoneImage;
		}
	}
}
