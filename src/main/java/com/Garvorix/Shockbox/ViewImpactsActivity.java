/*
 * Lists the events from Event.getAllEvents(false), showing each one's player, time, status and
 * magnitude image, and lets the user open or delete an event. The list is rebuilt in onResume and
 * again after a confirmed delete. A tap passes the chosen Event to EventActivity. A long-press
 * opens a context menu, and its delete option asks for confirmation before removing, flagging or
 * remotely deleting the event, depending on cloud state. The adapter is given the same event list
 * and reads the activity's player map, so a row position indexes straight into eventsList.
 */
package com.Garvorix.Shockbox;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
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

public class ViewImpactsActivity extends ListActivity {
	
	private ListView listView;
	/**
	 * The same list object is handed to EventsAdapter, so a position from a click or context menu
	 * indexes the row's event.
	 */
	private ArrayList<Event> eventsList;
	/**
	 * Players keyed by player ID, looked up for each row in getView.
	 */
	private SparseArray<Player> playersList;
	Actionbar actionbar;
	
	private EventsAdapter listAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.TitleViewImpacts);
		
		// Tell Android to use the XML layout for this screen
    	setContentView(R.layout.viewimpacts);
    	listView = getListView();
    	
    	// Make each list view item register to context menu (long-press)
    	registerForContextMenu(listView);
    	
    	actionbar = new Actionbar(this, false);
    	
    	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			Intent intent = new Intent();
    			intent.setClass(ViewImpactsActivity.this, EventActivity.class);
    			// The row position is used directly as an index into eventsList, the adapter's
    			// backing list.
    			intent.putExtra("Event", eventsList.get(position));
    			startActivity(intent);
    		}
    	});
	}
	
	/**
	 * The adapter is rebuilt on every resume, so changes made in EventActivity appear on return.
	 */
	protected void onResume() {
		// Initiates the display list
		adapterSetup();
		
		super.onResume();
		
		// Update the action bar and status
		actionbar.update();
	}
	
	protected void onPause() {
		actionbar.unregister();
		super.onPause();
	}
	
	/**
	 * Reloads events and players and binds a fresh adapter, returning true when events were
	 * loaded. If getAllEvents returns null, any existing adapter is emptied so old rows vanish.
	 * Before the first successful load there is no adapter to clear.
	 */
	private boolean adapterSetup() {
		boolean success = false;
		if ((eventsList = Event.getAllEvents(false)) != null) {
			playersList = Player.getAllPlayersSparse();
		
			// Construct an adapter to bind data from the event array to the layout for displaying in the list view
			listAdapter = new EventsAdapter(this, R.layout.eventlistitem, eventsList);
			
			// Bind the adapter to the list view
			setListAdapter(listAdapter);
			
			success = true;
		} else {
			if (listAdapter != null) listAdapter.clear();
		}
		
		return success;
	}
	
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The item is matched by its title in onContextItemSelected, so both places must use the
        // same string resource.
        menu.add(getString(R.string.DeleteEventMenu));
        menu.setHeaderTitle(R.string.ChooseAnOption);
    }
    
    public boolean onContextItemSelected(MenuItem item) {
    	final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	if (item.getTitle().equals(getString(R.string.DeleteEventMenu))) {
    		// The event is taken when the menu item is chosen, so the dialog acts on the row that
    		// was long-pressed.
    		final Event selectedEvent = eventsList.get(info.position);
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
			// setCancelable(false) forces an explicit Yes or No.
			builder.setMessage(R.string.DeleteEventConfirmation)
			       .setCancelable(false)
			       .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		            	    // There are three cases. When authenticated, the impact is deleted
		            	    // remotely and the local copy is flagged. When not authenticated but
		            	    // the cloud was accessed before, the event is only flagged. When the
		            	    // cloud was never accessed, the event is deleted locally at once.
		            	    if (prefs.getBoolean(Constants.CLOUD_AUTHENTICATED, false)) {
		            	    	// Authenticated against the cloud, so delete this impact remotely
	            	    		Cloud.deleteImpact(selectedEvent, prefs.getString(Constants.CLOUD_API_KEY, ""));
	            	    		
	            	    		// Also flag the local copy for deletion
	            	    		selectedEvent.flagForDelete();
		            	    } else {
		            	    	if (DatabaseHelper.wasCloudAccessed()) {
		            	    		selectedEvent.flagForDelete();
		            	    	} else {
		            	    		selectedEvent.deleteEvent();
		            	    	}
		            	    }
	            	    
	            	    // Rebuilds the list from storage after the change.
	            	    adapterSetup();
			           }
			       }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
    	}
    	
    	// Every context item is reported as handled, whether or not it matched.
    	return true;
    }
    
    
    /**
     * Inflates one row per event from the given layout and fills it from the event and its player.
     */
    class EventsAdapter extends ArrayAdapter<Event> {
		ArrayList<Event> eventsList;
		int textViewResourceId;
		
		public EventsAdapter(Context context, int textViewResourceId, ArrayList<Event> eventsList) {
			super(context, textViewResourceId, eventsList);
			this.textViewResourceId = textViewResourceId;
			this.eventsList = eventsList;
		}
		
		public View getView(int position, View v, ViewGroup parent) {
			View view = v;
			ViewHolder holder;
			
			// A recycled view already carries its ViewHolder in the tag, so the child lookups run
			// only once per inflated row.
			if (view == null) { // if it's not recycled, initialize some attributes
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(textViewResourceId, null);
				holder = new ViewHolder();
				holder.impactImage = (ImageView) view.findViewById(R.id.ViewEvents_Impact_Image);
			    holder.nameText = (TextView) view.findViewById(R.id.ViewEvents_Impact_PlayerName);
			    holder.timeText = (TextView) view.findViewById(R.id.ViewEvents_Impact_Time);
			    holder.statusText = (TextView) view.findViewById(R.id.ViewEvents_Impact_Status);
			    view.setTag(holder);
			} else {
			    holder = (ViewHolder) view.getTag();
			}
			
			Event event = eventsList.get(position);
			// The player is looked up by the event's player ID in the activity's playersList.
			Player player = playersList.get(event.getPlayerID());
			
			if (event != null) { 
				// Player number 7 gives "First Last  #7". A number of 0 appends nothing.
				holder.nameText.setText(player.getFirstName() + " " + player.getLastName() + (player.getNumber() == 0 ? "" : "  #" + player.getNumber()));
				holder.timeText.setText(event.getFriendlyTime(getApplicationContext()));
				// Status order: a diagnosis shows Concussion or NoConcussion, otherwise an
				// assessed event shows Assessed, and anything else shows New.
				if (event.isDiagnosed())
					holder.statusText.setText(event.isConcussion() ? getString(R.string.Concussion) : getString(R.string.NoConcussion));
				else if (event.isAssessed())
					holder.statusText.setText(getString(R.string.Assessed));
				else
					holder.statusText.setText(getString(R.string.New));
				
				holder.impactImage.setImageResource(event.getMagnitudeImage());
				// The row view's id is set to the event's ID.
				view.setId(event.getEventID());
			}
			return view;
		}

		class ViewHolder {
			public ImageView impactImage;
			public TextView nameText;
			public TextView timeText;
			public TextView statusText;
		}
   	}
}
