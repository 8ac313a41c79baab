/*
 * Main hub screen of the app. Creation runs a one-time onboarding chain: cloud login or cloud
 * updates, a disclaimer, a Bluetooth support check that starts the background service, an impact
 * research consent dialog and a GPS check; it then wires the buttons to other screens. Each resume
 * refreshes helmet data off the UI thread and shows the latest unassessed event in the footer. It
 * also registers a receiver that updates the footer when a new event is broadcast, and starts a
 * background upload of eligible events. onPause must undo the receiver registration made in
 * onResume, so the two calls always pair.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Dashboard extends Activity
{
	/**
	 * Obtained in onCreate and used only to ask whether GPS is active when automatic impact
	 * sending is enabled.
	 */
	private ShockboxLocationProvider locationProvider;
	/**
	 * Built on every onCreate, even when it is never shown, so onPause can call cancel on it
	 * without a null check.
	 */
	private AlertDialog disclaimerAlert;
	/**
	 * Only assigned when the research question is still unanswered, so it stays null on later
	 * launches.
	 */
	private AlertDialog impactResearchAlert;
	private Actionbar actionbar;
	/**
	 * Event shown in the footer, written by onResume and by the receiver, and read by the footer
	 * click listener to open its details.
	 */
	private Event lastEvent;
	/**
	 * A new instance is created and registered in each onResume and unregistered in onPause.
	 */
	private DashboardImpactBroadcastReceiver receiver;
	
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        // Final so the dialog button listeners below can write to the same preferences.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // An unauthenticated user sees the login screen unless CLOUD_SHOW_LOGIN was set false, and
        // it defaults to true, so a first run shows it. An authenticated user instead starts cloud
        // updates with the stored key, or an empty string if none is stored.
        if(prefs.getBoolean(Constants.CLOUD_AUTHENTICATED, false) == false)
        {
			if(prefs.getBoolean(Constants.CLOUD_SHOW_LOGIN, true))
			{
				startActivity(new Intent(this, CloudLoginActivity.class));
			}
        }
        else
		{
			CloudMessenger.startCloudUpdates(prefs.getString(Constants.CLOUD_API_KEY, ""));
		}
        
        actionbar = new Actionbar(this, true);
        
        // The disclaimer cannot be dismissed by back or outside taps, so only its OK button closes
        // it, and that button persists acceptance so later launches skip the dialog.
        disclaimerAlert = new AlertDialog.Builder(new ContextThemeWrapper(Dashboard.this, R.style.DialogTheme)).create();
		disclaimerAlert.setTitle(getString(R.string.DisclaimerTitle));
		disclaimerAlert.setMessage(getString(R.string.DisclaimerText));
		disclaimerAlert.setCancelable(false);
		disclaimerAlert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.OK), 
								   new DialogInterface.OnClickListener() 
		{
			   public void onClick(DialogInterface dialog, int id)
			   {
				   prefs.edit().putBoolean(Constants.DISCLAIMER_ACCEPTANCE, true).commit();
			   }
		   });
        
        // When the launching intent sets NO_DISCLAIM to true, the disclaimer, the Bluetooth check
        // and the service start are all skipped.
        if(getIntent().getBooleanExtra(Constants.NO_DISCLAIM, false) == false)
        {
        	if(prefs.getBoolean(Constants.DISCLAIMER_ACCEPTANCE, false) == false)
        	{
        		disclaimerAlert.show();
        	}
        	
    		// This instance exists only to query Bluetooth support.
    		ShockboxBluetooth bt = new ShockboxBluetooth(getApplicationContext(), null);
    		// Without Bluetooth, pressing OK finishes the activity. Dialogs do not block, so
    		// execution continues straight on to startService.
    		if(bt.supportsBT() == false)
    		{
    			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
    	        alertbox.setMessage(R.string.BTNotAvailable);
    	        alertbox.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int which) {
    	            	finish();
    	            }
    	        });
    	        alertbox.show();
    		}
    		
    		startService(new Intent(this, ShockboxBluetoothService.class));
        }
 
        // A value of 0 means the research question is unanswered. Both buttons set it to 1, so the
        // dialog shows only until one of them is pressed. OK stores IRP_PREFERENCE as true and Opt
        // Out stores it as false, and submitImpacts checks both values.
        if(prefs.getInt(Constants.IRP_SHOW_DIALOG, 0) == 0)
        {
        	impactResearchAlert = new AlertDialog.Builder(new ContextThemeWrapper(Dashboard.this, R.style.DialogTheme)).create();
        	impactResearchAlert.setTitle(getString(R.string.ImpactResearch));
        	impactResearchAlert.setMessage(getString(R.string.ExplainImpactResearch));
        	impactResearchAlert.setCancelable(false);
        	impactResearchAlert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.OK), 
							   new DialogInterface.OnClickListener() 
        	{
        		   public void onClick(DialogInterface dialog, int id)
        		   {
        			   prefs.edit().putBoolean(Constants.IRP_PREFERENCE, true).commit();
        			   prefs.edit().putInt(Constants.IRP_SHOW_DIALOG, 1).commit();
        		   }
        	   });
        	
        	impactResearchAlert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OptOut),
					   new DialogInterface.OnClickListener() 
        	{
        		public void onClick(DialogInterface dialog, int id)
        		{
        			prefs.edit().putBoolean(Constants.IRP_PREFERENCE, false).commit();
        			prefs.edit().putInt(Constants.IRP_SHOW_DIALOG, 1).commit();
        		}
        	});
       
        	impactResearchAlert.show();
        }
        
        locationProvider = ShockboxLocationProvider.initShockboxLocation(getApplicationContext());
 
        // If automatic sending is on but GPS is off, alertNoGPS tells the user and turns automatic
        // sending off.
        if(prefs.getBoolean("Options_AutoSendImpact", false) == true)
        {
        	if(locationProvider.isGPSActive() == false)
        	{
        		alertNoGPS(prefs);
        	}
        }
       
        final Button btn_view_players = (Button)findViewById(R.id.btn_view_players);
        final Button btn_add_device = (Button)findViewById(R.id.btn_add_device);
        final Button btn_settings = (Button)findViewById(R.id.btn_settings);
        final Button btn_impacts = (Button)findViewById(R.id.btn_impacts);
        final Button btn_view_contacts = (Button)findViewById(R.id.btn_view_contacts);
        final Button btn_add_contact = (Button)findViewById(R.id.btn_add_contact);
        // The footer details panel acts as a button that opens the last event; it is hidden by
        // updateFooter when there is no event.
        final RelativeLayout lastImpactDetails = (RelativeLayout)findViewById(R.id.Footer_ImpactDetails);
  
        btn_view_players.setOnClickListener(new View.OnClickListener() 
        {  
        	public void onClick(View view) 
        	{
        		startActivity(new Intent(Dashboard.this, PlayerListActivity.class));
        	 }  
        });
 
        btn_add_device.setOnClickListener(new View.OnClickListener() 
        {  
        	public void onClick(View view) 
        	{
        		startActivity(new Intent(Dashboard.this, AddActivity.class));    
        	}  
        });
        
        btn_settings.setOnClickListener(new View.OnClickListener() 
        {  
        	public void onClick(View view) 
        	{
        		startActivity(new Intent(Dashboard.this, OptionsActivity.class));    
        	}  
        });
        
        btn_impacts.setOnClickListener(new View.OnClickListener() 
        {  
        	public void onClick(View view) 
        	{
        		startActivity(new Intent(Dashboard.this, ViewImpactsActivity.class));    
        	}  
        });
        
        btn_view_contacts.setOnClickListener(new View.OnClickListener() 
        {  
        	public void onClick(View view) 
        	{
        		// Both contact buttons open their screen with a PlayerID extra of 0.
        		Intent launch = new Intent();
        	    launch.setClass(Dashboard.this, ContactsListActivity.class);
        	    launch.putExtra("PlayerID", 0);
        	    startActivity(launch);    
        	}  
        });

        btn_add_contact.setOnClickListener(new View.OnClickListener() 
        {  
        	public void onClick(View view) 
        	{
        		Intent launch = new Intent();
        	    launch.setClass(Dashboard.this, NewContactActivity.class);
        	    launch.putExtra("PlayerID", 0);
        	    startActivity(launch);     
        	}  
        });
        
        lastImpactDetails.setOnClickListener(new View.OnClickListener() 
        {  
        	public void onClick(View view) 
        	{
        		Intent launch = new Intent();
    		    launch.setClass(Dashboard.this, EventActivity.class);
    		    launch.putExtra("Event", lastEvent);
    		    startActivity(launch); 
        	}  
        });
    }	

    @Override
	protected void onResume() 
    {
		super.onResume();
		
		// Helmet list and sport threshold refreshes run on a separate, unjoined thread, so the
		// footer and receiver setup below proceed without waiting for them.
		new Thread(new Runnable() 
        {
        	public void run() 
        	{
        		Helmets.initInstance(getApplicationContext()).updateHelmetList();
        		SportHelmetThresholds.initInstance(getApplicationContext()).update();
        	}
        }).start();
		
		Log.d("Shockbox", "Update Footer");
        // A null result, meaning there is no unassessed event, makes updateFooter show the
        // no-impacts panel instead.
        lastEvent = Event.getLastUnassessedEvent();
        updateFooter(lastEvent);
  
        // Registering here and unregistering in onPause means new-event broadcasts update the
        // footer only while this screen is in the foreground.
        IntentFilter filter = new IntentFilter(Constants.NEW_EVENT_RECIEVER);
    	receiver = new DashboardImpactBroadcastReceiver();
    	registerReceiver(receiver, filter); 
        
       	String apiKey = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
       				.getString(Constants.CLOUD_API_KEY, "");
       	
       	// The default empty key skips cloud updates. On a resume right after an authenticated
       	// onCreate, startCloudUpdates is therefore called twice.
       	if(apiKey != null && apiKey.equals("") == false)
       	{
       		CloudMessenger.startCloudUpdates(apiKey);
       	}
        
       	// Runs on every resume, so events that were not yet old enough, or whose post failed, are
       	// retried the next time the screen returns.
       	submitImpacts();
       	
        actionbar.update();
	}
	
    @Override
	protected void onPause()
    {
		super.onPause();
		
		actionbar.unregister();
		// Dismisses the disclaimer if it is still showing; because acceptance was not stored, it
		// is shown again on the next onCreate.
		disclaimerAlert.cancel();
		// Must match the registerReceiver in onResume; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(receiver);
	}
    
	/**
	 * A non-static inner class, so onReceive can write the activity's lastEvent and call
	 * updateFooter.
	 */
	public class DashboardImpactBroadcastReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// A missing EventID extra gives ID 0. lastEvent is still replaced, but the footer is
			// only redrawn for IDs above 0.
			lastEvent = new Event(intent.getIntExtra("EventID", 0));
			
			if(lastEvent.getEventID() > 0)
			{
				updateFooter(lastEvent);
			}
		}
	}
    
    /**
     * A null event swaps the details panel for the no-impacts panel. Otherwise it loads the
     * event's player and shows the magnitude image, the name and the time. The shirt number is
     * added only when it is non-zero: number 12 gives "A B  #12", while 0 gives "A B  " with the
     * trailing spaces kept.
     */
    public void updateFooter(Event event)
    {
    	if(event == null)
    	{
    		this.findViewById(R.id.Footer_ImpactDetails).setVisibility(View.GONE);
    		findViewById(R.id.Footer_NoImpacts).setVisibility(View.VISIBLE);
    	}
    	else
    	{
	    	Player player = new Player(event.getPlayerID());
	    	
	    	this.findViewById(R.id.Footer_ImpactDetails).setVisibility(View.VISIBLE);
	    	findViewById(R.id.Footer_NoImpacts).setVisibility(View.GONE);
	    	
	    	((ImageView)this.findViewById(R.id.Footer_Impact_Image)).setImageResource(event.getMagnitudeImage());
	    	((TextView)findViewById(R.id.Footer_Impact_PlayerName)).setText(player.getFirstName()
	    			+ " " + player.getLastName() + "  " + (player.getNumber() == 0 ? "": "#" + player.getNumber()));
	    	((TextView)findViewById(R.id.Footer_Impact_Time)).setText(event.getFriendlyTime(getApplicationContext()));
    	}
    }
    
    private void submitImpacts()
    {
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	
    	// Nothing is uploaded before the user has answered the impact research question.
    	if(prefs.getInt(Constants.IRP_SHOW_DIALOG, 0) != 0 && prefs.getBoolean(Constants.IRP_PREFERENCE, true))
    	{
	    	new Thread(new Runnable() 
	        {
	        	public void run() 
	        	{
	        		// Upload threads from overlapping resumes lock on the activity, so a second
	        		// thread reads the event list only after the first has finished marking its
	        		// events as uploaded.
	        		synchronized(Dashboard.this)
	        		{
	        			ArrayList<String> paramNames = new ArrayList<String>();
	        			ArrayList<String> paramVals = new ArrayList<String>();
	        			Event event;
	        			// A null list skips the upload entirely.
	        			ArrayList<Event> events = Event.getAllEvents(true);
	        			
	        			if(events != null)
	        			{
		        			for(int i = 0; i < events.size(); i++)
		        			{
		        				// The two parallel lists are reused for each event and cleared
		        				// first, so each post carries only the current event's fields, in
		        				// matching name and value order.
		        				StringBuffer tempSymptoms = new StringBuffer();
		        				
		        				paramNames.clear();
		        				paramVals.clear();
		        				
		        				event = events.get(i);
		        				
		        				if(event.isUploaded() == false)
			        			{
		        					// The 48-hour cutoff is 48*60*60*1000 = 172,800,000 ms, well
		        					// within int range. Because the comparison is <=, an event
		        					// exactly 48 hours old qualifies.
		        					Time today = new Time();
		        					today.setToNow();
		        					
		        					// Only events at least 48 hours old are uploaded
		        					if(event.getTime().toMillis(false) <= 
		        							(today.toMillis(false) - 48*60*60*1000))
		        					{
			        				Player player = new Player(event.getPlayerID());
			        				paramNames.add("Time");
			        				// Every value is wrapped in single quotes. The time uses the
			        				// RFC 2445 form that format2445 produces.
			        				paramVals.add("'" + event.getTime().format2445() + "'");
			        				paramNames.add("PhoneID");
			        				paramVals.add("'" + BluetoothAdapter.getDefaultAdapter().getAddress() + "'");
			        				
			        				// getPackageInfo declares NameNotFoundException, hence the
			        				// try. On success the value reads like 'Android:<release>
			        				// App:<versionCode>'.
			        				try
			        				{
			        					paramNames.add("Platform");
			        					paramVals.add("'Android:" + Build.VERSION.RELEASE + " App:"
			        							+ getPackageManager().
			        							getPackageInfo(getPackageName(), 0).versionCode + "'");
			        				}
			        				catch(Exception e) {  }
			        				
			        				paramNames.add("Helmet");
			        				paramVals.add("'" + Helmets.getHelmetName(player.getHelmetID()) + "'");
			        				
			        				// Optional fields are added only when set: a non-empty
			        				// Shockbox name here, and further down the hidden, assessed,
			        				// diagnosed and concussion flags as '1'.
			        				if(player.getShockboxName().equals("") == false)
			        				{
			        					paramNames.add("Shockbox");
			        					paramVals.add("'" + player.getShockboxName() + "'");
			        				}
			        				
			        				paramNames.add("CalcMagnitude");
			        				paramVals.add("'" + String.valueOf(event.getMagnitude()) + "'");
			        				
			        				// Raw magnitude and direction are sent only when developer
			        				// mode is on, alongside the calculated values that are always
			        				// sent.
			        				if(prefs.getBoolean("Options_DevelopMode", false))
				        			{
				        				paramNames.add("RealMagnitude");
				        				paramVals.add("'" + String.valueOf(event.getRealMagnitude()) + "'");
				        			}

			        				paramNames.add("CalcDirection");
			        				// getDirectionText returns a string resource ID, which
			        				// getString resolves to text.
			        				paramVals.add("'" + getString(event.getDirectionText(false)) + "'");
			        			
			        				if(prefs.getBoolean("Options_DevelopMode", false))
				        			{
				        				paramNames.add("RealDirection");
			        					paramVals.add("'" + getString(event.getRealDirectionText()) + "'");
				        			}
			        				
			        				if(event.getRawData() != null)
			        				{
			        					paramNames.add("RawData");
		        						paramVals.add("'" + event.getRawData() + "'");
			        				}
			        				
			        				if(event.isHidden())
			        				{
			        					paramNames.add("Discarded");
		        						paramVals.add("'1'");
			        				}
			        				
			        				if(event.isAssessed())
			        				{
			        					paramNames.add("Assessed");
		        						paramVals.add("'1'");
			        				}
			        				
			        				if(event.isDiagnosed())
			        				{
			        					paramNames.add("Diagnosed");
		        						paramVals.add("'1'");
			        				}
			        				
			        				if(event.isConcussion())
			        				{
			        					paramNames.add("Concussion");
		        						paramVals.add("'1'");
			        				}
			        				
			        				// State or province and gender are sent only when non-null and
			        				// non-empty, and age only when it is non-zero.
			        				if(player.getStateProvince() != null)
			        				{
			        					if(player.getStateProvince().equals("") == false)
				        				{
					        				paramNames.add("StateProvince");
				        					paramVals.add("'" + player.getStateProvince() + "'");
				        				}
			        				}

			        				if(player.getSex() != null)
			        				{
			        					if(player.getSex().equals("") == false)
				        				{
					        				paramNames.add("Gender");
				        					paramVals.add("'" + (player.getSex() == null ? "" : player.getSex()) + "'");
				        				}
			        				}

			        				if(player.getAge() != 0)
			        				{
			        					paramNames.add("Age");
			        					paramVals.add("'" + player.getAge() + "'");
			        				}

			        				// Symptom IDs are joined with commas and no trailing
			        				// separator, so a list of 3, 7 and 9 is sent as '3,7,9'.
			        				List<Integer> symptoms = event.getSymptoms();
			        				if(symptoms != null && symptoms.size() > 0)
			        				{
			        					paramNames.add("Symptoms");
			        				
			        					for(int si = 0; si < symptoms.size(); si++)
				        				{
				        					tempSymptoms.append(symptoms.get(si));
				        					
				        					if(si < symptoms.size()-1)
				        					{
				        						tempSymptoms.append(",");
				        					}
				        				}
				        				paramVals.add("'" + tempSymptoms.toString() + "'");
			        				}
			        				
			        				// The event is marked uploaded and saved only after httpPost
			        				// returns without an exception. Any failure leaves it
			        				// unmarked, so a later resume posts it again.
			        				try
			        				{
				        				Network.httpPost("https://sensorhub.example/web-services/submitimpact", 
				        						paramNames.toArray(new String[paramNames.size()]), 
				        						paramVals.toArray(new String[paramVals.size()]));
				        				
				        				event.setUploaded();
				        				event.submitData();
			        				}
			        				catch(Exception e) { }
		        					}
			        			}
		        			}
	        			}
	        		}
	        	}
	        }).start();
    	}
    }
    
    /**
	 * Displays an alert dialog notifying the user that the GPS
	 * is disabled, and turns off automatic impact sending.
	 * 
	 * @param prefs
	 */
	protected void alertNoGPS(final SharedPreferences prefs) 
	{
	    // The dialog has only an OK button, which closes it, and it cannot be dismissed otherwise.
	    final AlertDialog builder = new AlertDialog.Builder(new ContextThemeWrapper(Dashboard.this, R.style.DialogTheme)).create();
	    builder.setTitle(getString(R.string.NoGPSTitle));
	    builder.setMessage(getString(R.string.NoGPS));
	    builder.setCancelable(false);
	    builder.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), 
				   new DialogInterface.OnClickListener() 
	    {
    	   public void onClick(final DialogInterface dialog, final int id) 
    	   {
    		   dialog.cancel();
    	   }
	    });
    
	    builder.show();
	    
	    // Automatic sending is turned off as soon as the dialog appears, not when OK is pressed,
	    // because show returns immediately.
	    prefs.edit().putBoolean("Options_AutoSendImpact", false).commit();
	}


}
