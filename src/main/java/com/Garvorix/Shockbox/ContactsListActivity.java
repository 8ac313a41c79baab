/*
 * Lists the contacts of one player, whose ID arrives as the PlayerID intent extra, and opens
 * NewContactActivity either empty for adding (through the action bar) or with a tapped contact.
 * Each resume reloads the player's contacts that are not flagged for deletion and builds a fresh
 * ContactsAdapter over them, so changes made in the other screen show on return. The action bar is
 * updated on resume and unregistered on pause, so those two calls stay paired.
 */
package com.Garvorix.Shockbox;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactsListActivity extends ListActivity {
	
	private static final String CLASS_TAG = "ContactsListActivity";
	private static final boolean D = false;
	
	private int playerID;
	
	Actionbar actionbar;
	private ListView listView;
	private ContactsAdapter listAdapter;
	private ArrayList<Contact> contactsList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.TitleContactsList);
		
		setContentView(R.layout.contactslist);
		
		// -1 is the default when no PlayerID extra was sent; in that case the activity finishes
		// without building the action bar or the click listener.
		playerID = getIntent().getIntExtra("PlayerID", -1);
		
		if(playerID == -1) {
			finish();
		} else {
			// The add intent carries only the player ID, so the next screen starts with no contact
			// to edit.
			Intent intent = new Intent();
			intent.setClass(this, NewContactActivity.class);
			intent.putExtra("PlayerID", playerID);
			actionbar = new Actionbar(this, false, intent, Actionbar.ADD);
			listView = getListView();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent();
					intent.setClass(ContactsListActivity.this, NewContactActivity.class);
					// Passes the contact as a parcel, so the receiver gets only the parcelled
					// fields (with the cloud ID a cloud delete needs), not its delete state.
					intent.putExtra("Contact", contactsList.get(position));
					startActivity(intent);
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		// The list is rebuilt before super.onResume on every resume, first launch included, so
		// onCreate needs no load of its own.
		adapterSetup();
		super.onResume();
		
		actionbar.update();
	}
	
	@Override
	protected void onPause() {		
		actionbar.unregister();
		
		super.onPause();
	}
	/**
	 * Assigns the contacts adapter for the current player.
	 * @return {@code true} if contacts were retrieved and the adapter was set, {@code false} otherwise
	 */
	private boolean adapterSetup() {
		// getAllContactsForPlayer returns null both for no rows and for a database error; either
		// way any old adapter is emptied so stale rows stop showing, e.g. removing a player's last
		// contact leaves an empty list.
		if((contactsList = Contact.getAllContactsForPlayer(playerID)) != null) {
			listAdapter = new ContactsAdapter(this, R.layout.contactlistitem, contactsList);
			setListAdapter(listAdapter);
			return true;
		} else {
			if(listAdapter != null) {listAdapter.clear();}
			return false;
		}
	}
	
	/**
	 * Adapter class representing a list of player contacts
	 *
	 */
	class ContactsAdapter extends ArrayAdapter<Contact> {
		
		int textViewResourceId;
		ArrayList<Contact> contactsList;
		
		public ContactsAdapter(Context context, int textViewResourceId, ArrayList<Contact> contactsList) {
			super(context, textViewResourceId, contactsList);
			this.textViewResourceId = textViewResourceId;
			this.contactsList = contactsList;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// Rows are recycled: a new row is inflated and its views looked up once, with the
			// holder stored as the tag; a reused row reads the holder back instead of searching
			// again.
			if(v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, null);
				holder = new ViewHolder();
				holder.nameText = (TextView)v.findViewById(R.id.contact_Name);
				holder.relationshipText = (TextView)v.findViewById(R.id.contact_Relationship);
				holder.emailImage = (ImageView)v.findViewById(R.id.emailImage);
				holder.phoneImage = (ImageView)v.findViewById(R.id.phoneImage);
				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}
			
			Contact c = contactsList.get(position);
			if(c != null) {
				holder.nameText.setText(c.getName());
				holder.relationshipText.setText(c.getRelationship());
				// An empty email or phone hides its icon with INVISIBLE rather than GONE, so the
				// row keeps its layout space.
				if(c.getEmail().equals("")) {
					holder.emailImage.setVisibility(View.INVISIBLE);
				} else {
					holder.emailImage.setVisibility(View.VISIBLE);
				}
				if(c.getPhone().equals("")) {
					holder.phoneImage.setVisibility(View.INVISIBLE);
				} else {
					holder.phoneImage.setVisibility(View.VISIBLE);
				}
				// The row view's id is set to the contact's database ID.
				v.setId(c.getContactID());
			}
			return v;
		}
		
		class ViewHolder {
			public TextView nameText;
			public TextView relationshipText;
			public ImageView emailImage;
			public ImageView phoneImage;
		}
	}
}
