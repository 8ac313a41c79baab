/*
 * Shows every player in a list and routes taps and long-press menu choices to other screens; each
 * row has a status icon, the name, the number and a battery gauge. adapterSetup loads the list on
 * each resume, again whenever the new-event receiver fires, and again after a diagnosis is saved.
 * When the screen is started with the USE_LIST extra, a tap instead attaches the MAC address
 * passed in the intent to the chosen player and closes the screen. Row views carry the player ID
 * as their view ID, which the context menu uses to look up events and contacts.
 */
package com.Garvorix.Shockbox;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class PlayerListActivity extends ListActivity {
	/**
	 * Intent extra key; when true, the screen is used to pick a player for a new device rather
	 * than to open player screens.
	 */
	public static final String USE_LIST = "UseForPlayerList";

	//The android list for players.
	private ListView listView;

	//Array to hold the Player objects to be displayed.
	private ArrayList<Player> playerList;

	//The adapter that handles collecting the data to display.
	private PlayerAdapter listAdapter;

	//Gets notified when a new hit comes in.
	private ShockboxAppMainBroadcastReceiver receiver;

	//Allows navigation between screens.
	Actionbar actionbar;

	//Asses the hit directed at the player or select a player to associate with a helmet.
	private boolean useForListOnly = false;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.TitlePlayerList);
		setContentView(R.layout.main);
		
		Intent intent = new Intent(this, AddActivity.class);
		actionbar = new Actionbar(this, false, intent, Actionbar.ADD);
		

		useForListOnly = this.getIntent().getBooleanExtra(USE_LIST, false);

		if(useForListOnly){
			Toast.makeText(getApplicationContext(), R.string.ChooseAPlayer, Toast.LENGTH_SHORT).show();
		}

		listView = getListView();
		registerForContextMenu(listView);

		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent playerIntent = new Intent();
				// Pick mode copies the "Mac" extra onto the tapped player, saves it and finishes.
				if(useForListOnly){
					String mac = getIntent().getStringExtra("Mac");
					playerList.get(position).setMac(mac);
					playerList.get(position).submitChanges();
					Toast.makeText(getApplicationContext(), R.string.NewDeviceAdded, Toast.LENGTH_SHORT).show();
					PlayerListActivity.this.finish();
				}
				else{
					// Otherwise the destination follows a fixed precedence: an unassessed event
					// opens the event screen, else unresolved symptoms open recovery, else the
					// player view opens.
					Event tempEvent = playerList.get(position).getLastUnassessedEvent();
					if(tempEvent != null){
						playerIntent.setClass(PlayerListActivity.this, EventActivity.class);
						playerIntent.putExtra("Event", tempEvent); 
					}
					else if(playerList.get(position).hasUnresolvedSymptoms()){
						playerIntent.setClass(PlayerListActivity.this, RecoveryActivity.class);
						playerIntent.putExtra("Player", playerList.get(position));
					}
					else{
						playerIntent.setClass(PlayerListActivity.this, ViewPlayerActivity.class);
						playerIntent.putExtra("Player", playerList.get(position)); 
					}
					PlayerListActivity.this.startActivity(playerIntent);
				}
			}
		});
	}

	/**
	 * Reloads the sorted players and replaces the adapter. When the query returns null, the old
	 * adapter is emptied instead and false is returned; callers here ignore the result.
	 */
	private boolean adapterSetup(){
		boolean result = false;
		playerList = Player.getAllPlayersFullSort();
		if(playerList != null){
			listAdapter = new PlayerAdapter(this, R.layout.playerlistitem, playerList);
			setListAdapter(listAdapter);
			result = true;
		}
		else{
			if(listAdapter != null){
				listAdapter.clear();
			}
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapterSetup();

		//Refresh the list when a new helmet message arrives.
		IntentFilter filter = new IntentFilter(Constants.NEW_EVENT_RECIEVER);
		receiver = new ShockboxAppMainBroadcastReceiver();
		// Registered here and unregistered in onPause, so the two calls must stay paired; list
		// refreshes arrive only while the screen is in front.
		registerReceiver(receiver, filter);
		
		//Update the icon if there is a new event.
		actionbar.update();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
		actionbar.unregister();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(R.string.ViewPlayerHistory);
		menu.add(R.string.EditPlayer);
		menu.add(R.string.ManuallyAddImpact);
		// Symptom and diagnosis items appear only when the pressed player has a last event.
		if(playerList.get(((AdapterContextMenuInfo) menuInfo).position).getLastEvent() != null){
			menu.add(R.string.AddSymptoms);
			menu.add(R.string.Diagnose);
		}
		menu.add(R.string.AddContact);
		menu.add(R.string.ViewPlayerContacts);
		menu.add(R.string.ResetHits);
		menu.setHeaderTitle(R.string.ChooseAnOption);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		Intent playerIntent = new Intent();
		// Menu items are matched by title text, so these strings must be the same resources added
		// in onCreateContextMenu.
		if(item.getTitle().equals(getString(R.string.ViewPlayerHistory))){
			playerIntent.setClass(this, ViewPlayerActivity.class);
			playerIntent.putExtra("Player", playerList.get(info.position));
		}
		else if(item.getTitle().equals(getString(R.string.EditPlayer))){
			playerIntent.setClass(this, NewPlayerActivity.class);
			playerIntent.putExtra("Player", playerList.get(info.position));
		}
		else if(item.getTitle().equals(getString(R.string.ManuallyAddImpact))){
			playerIntent.setClass(this, AddImpact.class);
			playerIntent.putExtra("Player", playerList.get(info.position));
		}
		else if(item.getTitle().equals(getString(R.string.AddSymptoms))){
			
			// The row's view ID is the player ID set in getView, not the list position.
			Event event = Event.getLastEventForPlayer(info.targetView.getId());
			if(event == null){
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(PlayerListActivity.this);
				alertDialog.setTitle(R.string.NoImpacts);
				alertDialog.setMessage(R.string.NoImpacts);
				alertDialog.setNeutralButton(R.string.OK, null);
				alertDialog.show();
				return true;
			}
			playerIntent.setClass(this, AssessActivity.class);
			playerIntent.putExtra("Event", event);
		}
		else if(item.getTitle().equals(getString(R.string.Diagnose))){
			// Both diagnosis buttons write the physician name and the result to the player's last
			// event and then reload the list. This branch returns without starting an activity.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final Event event = Event.getLastEventForPlayer(info.targetView.getId());
					AlertDialog.Builder alertbox = new AlertDialog.Builder(new ContextThemeWrapper(PlayerListActivity.this, R.style.DialogTheme));
					alertbox.setTitle(PlayerListActivity.this.getString(R.string.WasConcussion));
					alertbox.setMessage(PlayerListActivity.this.getString(R.string.DoctorWarning));
					final EditText inputPhysicianName = new EditText(PlayerListActivity.this);
					inputPhysicianName.setHint(R.string.PhysicianName);
					inputPhysicianName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
					alertbox.setView(inputPhysicianName);
					alertbox.setPositiveButton(R.string.Concussion, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Both buttons save the physician name and the diagnosis, then reload
							// the list.
							event.setPhysicianName(inputPhysicianName.getText().toString());
							event.setDiagnosed(true);
							event.submitData();
							adapterSetup();
						}
					});
					alertbox.setNegativeButton(R.string.NoConcussion, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							event.setPhysicianName(inputPhysicianName.getText().toString());
							event.setDiagnosed(false);
							event.submitData();
							adapterSetup();
						}
					});
					alertbox.show();
				}
			});
			return true;
		}
		else if(item.getTitle().equals(getString(R.string.AddContact))){
			// The contact screens receive the player ID taken from the row's view ID.
			playerIntent.setClass(this, NewContactActivity.class);
			playerIntent.putExtra("PlayerID", info.targetView.getId());
		}
		else if(item.getTitle().equals(getString(R.string.ViewPlayerContacts))){
			playerIntent.setClass(this, ContactsListActivity.class);
			playerIntent.putExtra("PlayerID", info.targetView.getId());
		}
		else if(item.getTitle().equals(getString(R.string.ResetHits))){
			AlertDialog builder = new AlertDialog.Builder(new ContextThemeWrapper(PlayerListActivity.this, R.style.DialogTheme)).create();
			builder.setTitle(PlayerListActivity.this.getString(R.string.AreYouSure));
			builder.setMessage(PlayerListActivity.this.getString(R.string.ResetHitCountWarning));
			builder.setCancelable(false);
			builder.setButton(DialogInterface.BUTTON_POSITIVE, PlayerListActivity.this.getString(R.string.Yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Resets only the long-pressed player and saves the change.
					Player player = playerList.get(info.position);
					player.resetHitCount();
					player.submitChanges();
					Toast.makeText(getApplicationContext(), PlayerListActivity.this.getString(R.string.HitCounterReset), Toast.LENGTH_SHORT).show();
				}
			});
			builder.setButton(DialogInterface.BUTTON_NEGATIVE, PlayerListActivity.this.getString(R.string.No), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
			return true;
		}
		// Reached only by branches that set a target class on the intent; the dialog branches
		// return earlier.
		startActivity(playerIntent);
		return true;
	}



	/**
	 * Reloads the list whenever a "com.Garvorix.Shockbox.New_Event" broadcast arrives while the
	 * screen is resumed.
	 */
	public class ShockboxAppMainBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			adapterSetup();
		}
	}

	private class PlayerAdapter extends ArrayAdapter<Player> {

		/**
		 * Same list instance the activity loaded, so positions here match playerList in the
		 * activity.
		 */
		private ArrayList<Player> playerList;

		int textViewResourceId;

		public PlayerAdapter(Context context, int textViewResourceId, ArrayList<Player> playerList) {
			super(context, textViewResourceId, playerList);
			this.playerList = playerList;
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A fresh row is inflated on every call; convertView is not reused.
			LayoutInflater vi = (LayoutInflater)PlayerListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(textViewResourceId, null);

			TextView textView = (TextView) v.findViewById(R.id.listItem_Text);
			ImageView batteryImage = (ImageView) v.findViewById(R.id.playerlist_battery);
			Player p = playerList.get(position);
			if (p != null) {
				if (textView != null) {
					// Icon precedence: an unassessed event shows its magnitude image, then comes
					// low battery, then unresolved symptoms, then a missing MAC shows the sync
					// icon, and otherwise a check mark is shown.
					Event event = p.getLastUnassessedEvent();
					if(event != null) {
						textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(event.getMagnitudeImage()), null, null, null);
					}
					else{
						if(p.hasLowBattery()){
							textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.lowbattery), null, null, null);
						} else if(p.hasUnresolvedSymptoms()){
							textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.concussed), null, null, null);
						}else if(p.getMac() == null){
							textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.sync), null, null, null);
						}
						else{
							textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.check), null, null, null);
						}
					}
					// A number of 0 is treated as none. For example, number 7 gives "First Last
					// #7", with two spaces before the hash.
					textView.setText(p.getFirstName() + " " + p.getLastName() + (p.getNumber() == 0 ? "" : "  #" + p.getNumber()));
					int battery = p.getShockboxBattery();
					// Battery percentage maps to five images: up to 10, 11 to 20, 21 to 40, 41 to
					// 60 and 61 to 100. For example, 35 shows battery2, and values above 100 hide
					// the image.
					if(battery <= 10){
						batteryImage.setImageResource(R.drawable.battery0);
					}
					else if(battery <= 20){
						batteryImage.setImageResource(R.drawable.battery1);
					}
					else if(battery <= 40){
						batteryImage.setImageResource(R.drawable.battery2);
					}
					else if(battery <= 60){
						batteryImage.setImageResource(R.drawable.battery3);
					}
					else if(battery <= 100){
						batteryImage.setImageResource(R.drawable.battery4);
					}
					else{
						batteryImage.setVisibility(View.INVISIBLE);
					}
					// The player ID stored here is what the context menu and the contact screens
					// read back through targetView.getId().
					v.setId(p.getPlayerID());
				}
			}
			return v;
		}
	}
}
