/*
 * Shows one player's profile, Shockbox battery, alert status, hit counts and event history,
 * starting from a Player passed in the "Player" intent extra. onCreate finishes at once if that
 * extra is missing; otherwise it builds an edit action bar, fills the details and cancels the
 * notification whose ID is the player ID. While the screen is resumed, a broadcast receiver
 * re-runs adapterSetup whenever a new-event broadcast arrives, and onPause removes it again.
 * Long-pressing a history row offers a confirmed delete, after which the list is rebuilt.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewPlayerActivity extends Activity {

	private static final boolean D = false;

	private static final String CLASS_TAG = "ViewPlayerActivity";

	private Player player;

	private TextView playerNameTextView,
	playerSkillTextView,
	playerAgeTextView,
	playerGenderTextView,
	playerStateProvinceTextView,
	playerHelmetTextView,
	playerStatusText;
	private ImageView batteryImage;

	private ListView playerHistoryListView;
	private TextView playerShockboxName;

	private TextView totalHitsText, monthHitsText;

	private HistoryAdapter listAdapter;

	/**
	 * Number of events the list currently shows. adapterSetup compares each fresh query against
	 * it; since it starts at 0, the first non-empty load always builds an adapter.
	 */
	private int numEvents;

	private Actionbar actionbar;

	/**
	 * Newest-first result of the latest query. The context menu looks up the selected row by
	 * position in this list.
	 */
	private ArrayList<Event> eventList;

	private ViewPlayerBroadcastReceiver receiver;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewplayer);
		setTitle(R.string.TitlePlayerView);

		//Set curent player based on passed in extra
		player = getIntent().getParcelableExtra("Player");
		if(player == null)
		{
			finish();
		}
		else
		{
			Intent intent = new Intent(this, NewPlayerActivity.class);
			intent.putExtra("Player", player);
			// The action bar's edit action gets an intent for NewPlayerActivity that carries this
			// player.
			actionbar = new Actionbar(this, false, intent, Actionbar.EDIT);

			//load all information for player
			playerDetailsSetup();

			//Clear the notification if called up from bluetooth/event
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Notifications for a player are cancelled by the player ID, so this removes the one
			// that may have opened the screen.
			mNotificationManager.cancel(player.getPlayerID());

		}


	}


	@Override
	protected void onResume() {
		super.onResume();

		adapterSetup();
		// Re-creates the player from its ID and refills every field, so the screen shows the
		// player as loaded now rather than the copy taken from the intent.
		player = new Player(player.getPlayerID());
		playerDetailsSetup();

		IntentFilter filter = new IntentFilter(Constants.NEW_EVENT_RECIEVER);
		receiver = new ViewPlayerBroadcastReceiver();
		// A new receiver is registered on every resume and unregistered in onPause, so the list
		// only refreshes from broadcasts while the screen is in front.
		registerReceiver(receiver,filter);

		actionbar.update();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must pair with the registration in onResume; the receiver field is replaced on each
		// resume.
		unregisterReceiver(receiver);
		actionbar.unregister();
	}


	private void playerDetailsSetup()
	{
		// Views are looked up again on every call, so this method can run both from onCreate and
		// from onResume.
		playerNameTextView = (TextView)this.findViewById(R.id.ViewPlayer_NameText);
		playerSkillTextView = (TextView)this.findViewById(R.id.ViewPlayer_SkillText);
		playerAgeTextView = (TextView)this.findViewById(R.id.ViewPlayer_AgeText);
		playerGenderTextView = (TextView)this.findViewById(R.id.ViewPlayer_GenderText);
		playerStateProvinceTextView = (TextView)this.findViewById(R.id.ViewPlayer_StateProvinceText);
		playerHelmetTextView = (TextView)this.findViewById(R.id.ViewPlayer_HelmetText);
		playerHistoryListView = (ListView)this.findViewById(R.id.ViewPlayer_HistoryList);
		playerStatusText = (TextView)this.findViewById(R.id.ViewPlayer_StatusText);
		playerShockboxName = (TextView)this.findViewById(R.id.ViewPlayer_ShockboxName);
		batteryImage = (ImageView)this.findViewById(R.id.ViewPlayer_BatteryImage);
		this.totalHitsText = (TextView)this.findViewById(R.id.ViewPlayer_totalHits);
		this.monthHitsText = (TextView)this.findViewById(R.id.ViewPlayer_monthHits);

		// Appends "#" and the number only when the number is non-zero, e.g. "Ann Lee  #7" or just
		// "Ann Lee  ".
		playerNameTextView.setText(player.getFirstName() + " " + player.getLastName() + "  "
				+ (player.getNumber() == 0 ? "" : "#" + player.getNumber() ));
		playerSkillTextView.setText(getString(R.string.Skill) + ": " + player.getLevel());

		// An age of 0 or less hides the field instead of showing it.
		if(player.getAge() <= 0)
		{
			playerAgeTextView.setVisibility(View.GONE);
		}
		else
		{
			playerAgeTextView.setVisibility(View.VISIBLE);
			playerAgeTextView.setText(getString(R.string.Age) + ": " + player.getAge());
		}

		if(player.getSex() == null)
		{
			playerGenderTextView.setVisibility(View.GONE);
		}
		else
		{
			playerGenderTextView.setVisibility(View.VISIBLE);
			playerGenderTextView.setText(getString(R.string.Gender) + ": " + player.getSex());
		}
		// A null or empty state/province also hides its field.
		if(player.getStateProvince() == null || player.getStateProvince().equals(""))
		{
			playerStateProvinceTextView.setVisibility(View.GONE);
		}
		else
		{
			playerStateProvinceTextView.setVisibility(View.VISIBLE);
			playerStateProvinceTextView.setText(getString(R.string.StateProvince) + ": " + player.getStateProvince());
		}
		playerHelmetTextView.setText(getString(R.string.Helmet) + ": " + Helmets.getHelmetName(player.getHelmetID()));

		//Match battery level image to the player's shockbox battery
		int battery = player.getShockboxBattery();
		batteryImage.setVisibility(View.VISIBLE);
		// Picks the first threshold the level falls under: e.g. 35 gives battery2 and 100 gives
		// battery4. Anything above 100 hides the image, and a negative level shows battery0.
		if(battery <= 10)
		{
			batteryImage.setImageResource(R.drawable.battery0);
		}
		else if(battery <= 20)
		{
			batteryImage.setImageResource(R.drawable.battery1);
		}
		else if(battery <= 40)
		{
			batteryImage.setImageResource(R.drawable.battery2);
		}
		else if (battery <= 60)
		{
			batteryImage.setImageResource(R.drawable.battery3);
		}
		else if (battery <= 100)
		{
			batteryImage.setImageResource(R.drawable.battery4);
		}else
		{
			batteryImage.setVisibility(View.INVISIBLE);
		}

		//Player alert status field
		Event e = player.getLastUnassessedEvent();
		// An unassessed impact takes priority over unresolved symptoms. If neither applies, the
		// status text is left as it is.
		if(e != null)
		{
			playerStatusText.setText(R.string.EventImpactName);
			playerStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(e.getMagnitudeImage()),null,null,null);
		}
		else if(player.hasUnresolvedSymptoms())
		{
			playerStatusText.setText(R.string.PlayerStatusBad);
			playerStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.concussed),null,null,null);
		}

		// A missing MAC overrides any status set above with the sync prompt.
		if(player.getMac() == null)
		{
			playerStatusText.setText(R.string.PlayerStatusSync);
			playerStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.sync),null,null,null);
			playerShockboxName.setText(getString(R.string.ShockboxName)+": " + getString(R.string.None));
		}
		else
		{
			// Shows characters 12 to 16 of the address; for a 17-character address such as
			// AA:BB:CC:DD:EE:FF this gives "Shockbox-EE:FF".
			playerShockboxName.setText(getString(R.string.ShockboxName)+": Shockbox-" + player.getMac().substring(12, 17));
		}

		//hit counts, time window of 30 days given in seconds
		totalHitsText.setText("Hit Count: " + player.getHitCountSinceReset());
		// 2592000 seconds is 30 × 24 × 3600, i.e. 30 days. A null result is shown as 0.
		ArrayList<Event> monthEvents = Event.getAllEventsForPlayerSinceTimeAgo(player.getPlayerID(), false, 2592000L);
		monthHitsText.setText("Last 30 Days: " + (monthEvents == null ? "0" : monthEvents.size()));


		registerForContextMenu(playerHistoryListView);
	}



	//Set up the list of past events for player
	private void adapterSetup()
	{
		//Event Adapter For player
		eventList = Event.getAllEventsForPlayer(player.getPlayerID(), "Time DESC", false);	
		//update UI List
		if(eventList != null)
		{
			// The adapter is rebuilt only when the event count changes; e.g. going from 3 to 4
			// events builds a new adapter over the new list and hides the empty-history text.
			if(eventList.size() != numEvents)
			{
				numEvents = eventList.size();
				findViewById(R.id.ViewPlayer_HistoryText).setVisibility(View.GONE);

				listAdapter = new HistoryAdapter(this, R.layout.listitemwithimage,
						eventList);
				playerHistoryListView.setAdapter(listAdapter);
				playerHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View view, int index, long itemId) {
						Intent eventIntent = new Intent();
						eventIntent.setClass(ViewPlayerActivity.this, EventActivity.class);
						// getView set each row's view ID to its event ID, so the ID passed here is
						// the event ID, not a list position.
						eventIntent.putExtra("EventID", view.getId());
						startActivity(eventIntent);
					}
				});
			}
		}
		else if(numEvents != 0)
		{
			// The last event is gone, so its row goes too.
			numEvents = 0;
			// A null query result after earlier events shows the empty-history text again and
			// detaches the list's adapter.
			findViewById(R.id.ViewPlayer_HistoryText).setVisibility(View.VISIBLE);
			playerHistoryListView.setAdapter(null);
		}
	}




	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Adds the only menu item; onContextItemSelected recognises it by comparing this same
		// title string.
		menu.add(getString(R.string.DeleteEventMenu));
		menu.setHeaderTitle(R.string.ChooseAnOption);

	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		if(item.getTitle().equals(getString(R.string.DeleteEventMenu)))
		{
			// Delete event
			final Event selectedEvent = eventList.get(info.position);
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.DialogTheme));
			builder.setMessage(R.string.DeleteEventConfirmation)
			.setCancelable(false)
			.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					//Delete trough the cloud if we are signed in
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// Three paths: when signed in, a cloud delete is sent and the event is
					// flagged; when the cloud was used before but is not signed in, it is only
					// flagged; otherwise the event is deleted locally.
					if(prefs.getBoolean(Constants.CLOUD_AUTHENTICATED, false))
					{
						Cloud.deleteImpact(selectedEvent, prefs.getString(Constants.CLOUD_API_KEY, ""));
						selectedEvent.flagForDelete();
					}
					else if(DatabaseHelper.wasCloudAccessed())
					{
						selectedEvent.flagForDelete();
					}
					else
					{

						//Delete locally if not logged in
						selectedEvent.deleteEvent();
					}

					// Re-queries the events so the list reflects the deletion right away.
					adapterSetup();
				}
			})
			.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		}

		// Reports every context item as handled, including ones that are not the delete entry.
		return true;
	}


	//Private class to pull in events to data set
	private class HistoryAdapter extends ArrayAdapter<Event> {

		int textViewResourceId;
		private ArrayList<Event> eventList;

		public HistoryAdapter(Context context, int textViewResourceId, ArrayList<Event> objects) {
			super(context, textViewResourceId, objects);
			// Keeps the same list passed to the superclass, so getView reads the rows the adapter
			// was built over.
			eventList = objects;
			this.textViewResourceId = textViewResourceId;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			//first check to see if the view is null, if so, we have to inflate it
			if(v == null)
			{
				LayoutInflater vi=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, null);

				holder = new ViewHolder();
				holder.textView = (TextView)v.findViewById(R.id.listItem_Text);

				v.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)v.getTag();
			}

			//get the object at the position passed in
			Event e = eventList.get(position);

			if(e != null){
				//setup the fields for our object in the list, populate the id/string
				if(holder.textView != null)
				{
					holder.textView.setText(e.getFriendlyTime(getApplicationContext()));
					holder.textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(e.getMagnitudeImage()), null,null,null);

					//Assign eventID as the ID of the view since we can't pass in anything else
					v.setId(e.getEventID());
				}
			}

			//return our view
			return v;
		}

		class ViewHolder
		{
			public TextView textView;
		}
	}



	//Reciever to update active events when a new event is posted in the database
	public class ViewPlayerBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// A new-event broadcast reruns the same count check, so the list grows while the
			// screen is open.
			adapterSetup();

		}


	}



}
