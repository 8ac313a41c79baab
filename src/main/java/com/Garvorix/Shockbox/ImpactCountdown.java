/*
 * Runs one countdown per player after an impact, showing a progress notification and broadcasting
 * the seconds left, then texts and emails the player's contacts a message with the current
 * latitude and longitude. A static map keyed by player ID holds the running instances:
 * startImpactCountdownForPlayer adds one and stopEverything removes it. Receivers registered in
 * the constructor let the cancel and send-now broadcasts, location updates and SMS sent reports
 * act on the same instance. If the countdown ends or send-now arrives without a location, the
 * timer stops and sending waits for the next location update. SMS attempts, successes and failures
 * are counted, and the notification becomes final once every attempt is accounted for.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.SmsManager;
import android.util.FloatMath;
import android.util.Log;
import android.util.SparseArray;

import com.jakewharton.notificationcompat2.NotificationCompat2;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ImpactCountdown {
	/**
	 * Countdowns in progress, keyed by player ID; an entry blocks a second countdown for the same
	 * player until impactCountdownFinished removes it.
	 */
	private static SparseArray<ImpactCountdown> currentTimers = new SparseArray<ImpactCountdown>();
	
	/**
	 * Countdown length in seconds when the preference is unset; also passed as the max of
	 * indeterminate progress bars.
	 */
	private final static int defaultTime = 30;
	private TimerCancelBroadcastReceiver timerCancelReceiver;
	private TimerSkipBroadcastReceiver timerSkipReceiver;
	private LocationUpdateBroadcastReceiver locationUpdateReceiver;
	
	private Context context;
	private Player player;
	private ArrayList<Contact> contacts;
	private SharedPreferences prefs;
	private TaskStackBuilder stackBuilder;
	private PendingIntent resultPendingIntent;
	private Intent resultIntent;
	private Timer timer;
	private long timeLeft;
	private long startTime;
	private long maxTime;
	private NotificationCompat2.Builder mBuilder;
	private NotificationManager mNotificationManager;
	private ShockboxLocationProvider shockboxLocationProvider;
	/**
	 * Set when the countdown reached zero or send-now arrived with no location, so the next
	 * location update does the sending.
	 */
	private boolean skipTimerFlag;
	private Location location;
	
	private String SENT = "SMS_SENT";
	private SMSSentBroadcastReceiver smsSentReceiver;
	/**
	 * contacting counts attempted texts, contacted counts sent reports with RESULT_OK, and
	 * contactFails counts failed reports plus sends that threw; the job is finished when
	 * contacting equals contacted plus contactFails.
	 */
	private int contacting;
	private int contacted;
	private int contactFails;
	
	private ImpactCountdown(Context context, Player player) {
		this.context = context;
		this.player = player;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is in seconds and is stored here in milliseconds, so the default of 30
		// gives 30000.
		maxTime = 1000 * prefs.getInt(Constants.COUNTDOWN_TIMER, defaultTime);
		timeLeft = maxTime;
		// Remaining time is recomputed from this wall-clock start on every tick, so a late or
		// skipped tick does not make the countdown drift.
		startTime = System.currentTimeMillis();
	
		// Setup notification stuff
		resultIntent = new Intent(context, ImpactCountdownActivity.class);
		resultIntent.putExtra("Player", player);
		stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(ImpactCountdownActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
		// notification opens the screen for this player.
		resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Get contact list for everyone
		contacts = Contact.getAllContactsForPlayer(0);
		ArrayList<Contact> tempContacts = Contact.getAllContactsForPlayer(player.getPlayerID());
		if(contacts == null) {
			if(tempContacts != null)
				contacts = tempContacts;
		} else if(tempContacts != null) {
			contacts.addAll(tempContacts);
		}
		
		shockboxLocationProvider = ShockboxLocationProvider.initShockboxLocation(context);
		// Location updates start now so a fix is likely to exist when the countdown ends.
		shockboxLocationProvider.startUpdatingLocation();
		
		IntentFilter filter;
		filter = new IntentFilter(Constants.IMPACT_TIMER_CANCEL);
		timerCancelReceiver = new TimerCancelBroadcastReceiver();
		context.registerReceiver(timerCancelReceiver, filter);
		filter = new IntentFilter(Constants.IMPACT_TIMER_SENDNOW);
		timerSkipReceiver = new TimerSkipBroadcastReceiver();
		context.registerReceiver(timerSkipReceiver, filter);
		filter = new IntentFilter(Constants.LOCATION_UPDATE);
		locationUpdateReceiver = new LocationUpdateBroadcastReceiver();
		context.registerReceiver(locationUpdateReceiver, filter);
		filter = new IntentFilter(SENT);
		smsSentReceiver = new SMSSentBroadcastReceiver();
		// stopEverything leaves this receiver registered so sent reports that arrive after the
		// countdown still get counted; notifyContactingProgress or the no-contacts branch removes
		// it.
		context.registerReceiver(smsSentReceiver, filter);
		
		timer = new Timer();
		// Runs every 100 ms after a 100 ms delay, but only acts when the rounded-up second
		// changes, so broadcasts and notifications happen about once a second.
		timer.schedule(new TimerTask() {
			int lastSecond;
			int seconds;
			
			@Override
			public void run() {
				timeLeft = maxTime - (System.currentTimeMillis() - startTime);
				// Rounds up: 29001 ms left gives 30 and 1 ms gives 1, so zero is reached only when
				// the time is really up.
				seconds = (int)FloatMath.ceil((float)timeLeft / 1000);
				if(seconds != lastSecond) {
					// Broadcast to anyone who may be listening
					Intent intentNotify = new Intent(Constants.IMPACT_TIMER_UPDATE);
					intentNotify.putExtra("Time", seconds);
					context.sendBroadcast(intentNotify);
					// This call creates mNotificationManager on the first tick, so it must run
					// before the cancel below.
					notifyAboutImpact(timeLeft);
					// At zero the countdown notification is removed; without a location the timer
					// stops and sending waits for a location update, otherwise everything stops
					// and contacts are messaged.
					if(seconds <= 0) {
						mNotificationManager.cancel(player.getPlayerID());
						location = shockboxLocationProvider.getBestLocation();
						if(location == null) {
							skipTimerFlag = true;
							shockboxLocationProvider.startUpdatingLocation();
							// Cancelling from inside its own task lets this run finish and stops
							// later runs.
							timer.cancel();
						} else {
							stopEverything();
							contactEveryone();
						}
					}
				}
				lastSecond = seconds;
			}
		}, 100, 100);
	}
	
	/**
	 * Removes the timer, its receivers and the registry entry, then the notification.
	 */
	public class TimerCancelBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopEverything();
			mNotificationManager.cancel(player.getPlayerID());
		}
	}
	
	public class TimerSkipBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Behaves as if the countdown reached zero: with a location it sends now, otherwise it
			// shows a waiting message and defers to the next location update.
			location = shockboxLocationProvider.getBestLocation();
			if(location == null) {
				notifyInderterminateWithMessage("Waiting for location...");
				skipTimerFlag = true;
				shockboxLocationProvider.startUpdatingLocation();
				timer.cancel();
			} else {
				stopEverything();
				contactEveryone();
			}
		}
	}
	
	public class LocationUpdateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			location = shockboxLocationProvider.getBestLocation();
			// Updates stop once a fix is within 5 m; a coarser fix keeps them running.
			if(location.getAccuracy() <= 5.0F) {
				shockboxLocationProvider.stopUpdatingLocation();
			}
			// A deferred send goes out on the first update, whatever its accuracy.
			if(skipTimerFlag) {
				stopEverything();
				contactEveryone();
			}
		}
	}
	
	public class SMSSentBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each sent report moves one attempt into contacted or contactFails, then the
			// notification is refreshed.
			switch(getResultCode()) {
				case Activity.RESULT_OK:
					contacted++;
					break;
				default:
					contactFails++;
					break;
			}
			notifyContactingProgress();
		}
		
	}
	
	/**
	 * The timer is cancelled first so no tick runs during teardown; removing the registry entry
	 * lets a new countdown start for this player.
	 */
	private void stopEverything() {
		timer.cancel();
		context.unregisterReceiver(locationUpdateReceiver);
		context.unregisterReceiver(timerCancelReceiver);
		context.unregisterReceiver(timerSkipReceiver);
		shockboxLocationProvider.stopUpdatingLocation();
		impactCountdownFinished(player);
	}
	
	
	/**
	 * Contacts with neither auto flag are skipped; each other contact gets the same message by
	 * SMS, email or both. Only texts are counted, and email failures are just logged.
	 */
	private void contactEveryone() {
		if(contacts != null) {
			notifyInderterminateWithMessage("Notifying Contacts...");
			for(Contact c : contacts) {
				if(!c.shouldAutoEmail() && !c.shouldAutoText())
					continue;
				
				/*
				 * Message format:
				 * Shockbox Impact msg: <First Name> <Last Name> not responding @ <Maps link to Latitude,Longitude>
				 */
				String message = "Shockbox" +
						" Impact msg: " +
						player.getFirstName() + " " + player.getLastName() + " not responding @ " +
						"https://maps.google.com/maps?q=" + location.getLatitude() + ",+" + 
						location.getLongitude() +
						"+(" + player.getFirstName() + "%20" + player.getLastName() + "%20needs%20help!)&iwloc=A";
				
				// Send SMS message if this contact supports it
				if(c.shouldAutoText()) {
					// Counted before sending, so a send that throws still balances through
					// contactFails.
					contacting++;
					SmsManager sms = SmsManager.getDefault();
					// Every text uses the same request code and intent, so each send is reported
					// to SMSSentBroadcastReceiver under the SENT action.
					PendingIntent piSent = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);
		            try {
						sms.sendTextMessage(c.getPhone(), null, message, piSent, null);
					} catch(Exception e) {
						contactFails++;
					}	
				}
				
				// Send email if this contact supports it
				if(c.shouldAutoEmail()) {
					String[] to = {c.getEmail()};
					AutoMail mailer = new AutoMail();
					try {
						mailer.send(to, mailer.getUser(), 
								context.getString(R.string.ImpactAlertNotification), message);
					} catch(Exception e) {
						Log.e("AutoMailer", "Failed to initialize send request: " + e.getMessage());
					}
				}
			}
			// Finishes the notification when no SMS is awaited, as the sent callback would.
			if(contacting == contacted + contactFails)
				notifyContactingProgress();
		} else {
			// With no contacts no report will arrive, so the SMS receiver is removed here and the
			// notification finished directly.
			context.unregisterReceiver(smsSentReceiver);
			notifyFinishedWithMessage("There are no contacts to notify!");
		}
		panicMode();
	}
	
	private void panicMode() {
	}
	
	public static void impactCountdownFinished(Player player) {
		currentTimers.remove(player.getPlayerID());
	}
	
	/**
	 * Returns false and starts nothing if this player ID already has a countdown; otherwise the
	 * constructor starts the timer, receivers and location updates at once.
	 */
	public static boolean startImpactCountdownForPlayer(Context context, Player player) {
		if(currentTimers.get(player.getPlayerID()) != null)
			return false;
		
		currentTimers.put(player.getPlayerID(), new ImpactCountdown(context, player));
		return true;
	}
	
	/**
	 * Shows an indeterminate bar while texts are pending and a dismissable final notice once all
	 * are counted.
	 */
	private void notifyContactingProgress() {
		if(contacting == contacted + contactFails) {
			// The sent callback and contactEveryone may both get here, so the receiver may be gone.
			try {
				context.unregisterReceiver(smsSentReceiver);
			} catch(Exception e) {
			}
			
			// For example contacting 3, contacted 2 and contactFails 1 finishes with "2 contacted
			// via SMS - 1 failed SMS" and info "2/3".
			mBuilder.setProgress(0, 0, false)
					.setContentTitle("Emergency Notification")
					.setOngoing(false);
		} else
			mBuilder.setProgress(defaultTime, 0, true)
					.setContentTitle("Notifying Contacts...");
		mBuilder.setContentText(String.valueOf(contacted) + " contacted via SMS" + 
					(contactFails > 0 ?  " - " + String.valueOf(contactFails) + " failed SMS" : ""))
				.setContentInfo(String.valueOf(contacted) + "/" + String.valueOf(contacting))
				.setDefaults(8);
		mNotificationManager.notify(player.getPlayerID(), mBuilder.build());
	}
	
	/**
	 * Ends the notification with a message; auto-cancel lets a tap dismiss it.
	 */
	private void notifyFinishedWithMessage(String message) {
		mBuilder.setProgress(0, 0, false);
		mBuilder.setOngoing(false);
		mBuilder.setContentText(message);
		mBuilder.setAutoCancel(true);
		mNotificationManager.notify(player.getPlayerID(), mBuilder.build());
	}
	
	/**
	 * A fresh builder drops the cancel and send-now actions and the countdown bar; the old
	 * notification is cancelled before the new one is posted.
	 */
	private void notifyInderterminateWithMessage(String message) {
		mBuilder = new NotificationCompat2.Builder(context)
	    .setSmallIcon(R.drawable.ic_alert)
	    .setContentTitle("Impact Detected")
	    .setOngoing(true)
	    .setDefaults(8)
	    .setContentIntent(resultPendingIntent)
	    .setProgress(defaultTime, 0, true)
	    .setContentText(message)
	    .setContentInfo("");

		mNotificationManager.cancel(player.getPlayerID());
		mNotificationManager.notify(player.getPlayerID(), mBuilder.build());
	}
	
	/**
	 * The first call builds the notification with its two action buttons and gets the manager;
	 * later calls reuse the builder and only update progress, text and alerts.
	 */
	private void notifyAboutImpact(long timeLeft) {
		if(mBuilder == null) {
			mBuilder = new NotificationCompat2.Builder(context)
		    .setSmallIcon(R.drawable.ic_alert)
		    .setContentTitle("Impact Detected")
		    .setOngoing(true)
		    .setDefaults(Notification.DEFAULT_ALL)
		    .setContentIntent(resultPendingIntent);
			
			// Notification action - abort timer
			Intent cancelIntent = new Intent(Constants.IMPACT_TIMER_CANCEL);
			mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", PendingIntent.getBroadcast(context, 0, cancelIntent, 0));
			// Notification action - send now
			Intent sendNowIntent = new Intent(Constants.IMPACT_TIMER_SENDNOW);
			mBuilder.addAction(android.R.drawable.ic_menu_call, "Send Now", PendingIntent.getBroadcast(context, 0, sendNowIntent, 0));
			mNotificationManager =
				    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		} else {
			// Defaults are reset each tick so the full alert below applies only on the ticks
			// chosen for it.
			mBuilder.setDefaults(8);
		}
		
		int seconds = (int)FloatMath.ceil((float)timeLeft / 1000);
		// With maxTime 30000 and 12500 ms left the bar shows 13 of 30.
		mBuilder.setProgress((int) (maxTime / 1000), seconds, false);
		if(contacts == null) {
			mBuilder.setContentText("No contacts will be notified. Click to cancel.");
		} else {
			mBuilder.setContentText("Contacts will be notified. Click to cancel.");
		}
		
		mBuilder.setContentInfo(seconds + "");
		// Alerts grow with urgency: every tick at 10 s or less, every even second from 11 to 20,
		// and none of the full alert above 20.
		if(seconds <= 10) {
			// Turn on notification flashing
			mBuilder.setDefaults(Notification.DEFAULT_ALL);
		} else if(seconds <= 20) {
			// Flash every 2 seconds (on even second ticks)
			if(seconds % 2 == 0)
				mBuilder.setDefaults(Notification.DEFAULT_ALL);
		} else {
			// Do not turn on flashing
		}
		mNotificationManager.notify(player.getPlayerID(), mBuilder.build());
	}
}
