package com.Garvorix.Shockbox;

/**
 * Various constants shared by multiple Shockbox classes. General information can be accessed
 * statically from this class.
 *
 */
public class Constants {
	
	/**
	 * Preference value. Determines whether a countdown timer should be presented in Shockbox to allow the user
	 * to cancel sending an alert.
	 */
	public static final String COUNTDOWN_TIMER = "Options_AutoTimer";
	/**
	 * Preference value. Determines whether Shockbox should automatically upload impacts to the IRP.
	 */
	public static final String IRP_PREFERENCE = "Options_AutoUpload";
	/**
	 * Current alert threshold.
	 */
	public static final String ALERT_THRESHOLD = "Alert_Threshold";
	/**
	 * Minimum value for the impact alert threshold.
	 */
	public static final int ALERT_MIN = 50;
	/**
	 * Maximum value for the impact alert threshold.
	 */
	public static final int ALERT_MAX = 120;
	
	/**
	 * Messaging extra for a location update alert.
	 */
	public static final String LOCATION_UPDATE = "com.Garvorix.Shockbox.LocationUpdateAlert";
	/**
	 * Messaging extra for a new event.
	 */
	public static final String NEW_EVENT_RECIEVER = "com.Garvorix.Shockbox.New_Event";
	/**
	 * Messaging extra. Used to communicate between the impact countdown timer and the displaying alert to cancel the timer.
	 */
	public static final String IMPACT_TIMER_CANCEL = "com.Garvorix.Shockbox.ImpactTimerCancel";
	/**
	 * Messaging extra. Used to communicate between the impact countdown timer and the displaying alert to send the alert now.
	 */
	public static final String IMPACT_TIMER_SENDNOW = "com.Garvorix.Shockbox.ImpactTimerSendNow";
	/**
	 * Messaging extra. Used to communicate between the impact countdown timer and the displaying alert to update the countdown amount.
	 */
	public static final String IMPACT_TIMER_UPDATE = "com.Garvorix.Shockbox.ImpactTimerCountdown";
	/**
	 * Messaging extra for discarding an impact.
	 */
	public static final String DISCARD_IMPACT = "com.Garvorix.Shockbox.DiscardImpact";
	/**
	 * Status flag recording that the disclaimer has been accepted.
	 */
	public static final String DISCLAIMER_ACCEPTANCE = "com.Garvorix.Shockbox.AcceptDisclaimer";
	
	/**
	 * Determines when to show the IRP disclaimer to a user.
	 */
	public static final String IRP_SHOW_DIALOG = "com.Garvorix.Shockbox.VersionCodeNew";
	
	/**
	 * String representation of the equestrian impact type
	 */
	public static final String EQUESTRIAN = "Equestrian";
	/**
	 * String representation of the Snow Ski/Snowboard impact type
	 */
	public static final String SkiSnowboard = "Ski/Snowboard";
	/**
	 * String representation of the Lacrosse impact type
	 */
	public static final String LACROSSE = "Lacrosse";
	/**
	 * String representation of the Football impact type
	 */
	public static final String Football = "Football";
	/**
	 * String representation of the Hockey impact type
	 */
	public static final String Hockey = "Hockey";
	/**
	 * String representation of the Motocross impact type
	 */
	public static final String MOTOCROSS = "Motocross/BMX";
	
	/**
	 * String representing the IRP terms of service, showing the user does not agree
	 */
	public static final String NO_DISCLAIM = "NoDisclaimer";
	
	/**
	 * Shared preference key to track whether the first launch dialog is being shown.
	 */
	public static final String CLOUD_SHOW_LOGIN = "com.Garvorix.Shockbox.Cloud.showLogin";
	/**
	 * Shared preference key indicating that a user has authenticated with the cloud being used.
	 */
	public static final String CLOUD_AUTHENTICATED = "com.Garvorix.Shockbox.Cloud.Authenticated";
	/**
	 * Saved email for a user logging into the cloud.
	 */
	public static final String CLOUD_EMAIL = "com.Garvorix.Shockbox.Cloud.Email";
	/**
	 * Saved API key returned when a user logs into the cloud.
	 */
	public static final String CLOUD_API_KEY = "com.Garvorix.Shockbox.Cloud.apiKey";
	
	/**
	 * Base cloud URL.
	 */
	public static final String CLOUD_URL = "https://sync-host.example";

}
