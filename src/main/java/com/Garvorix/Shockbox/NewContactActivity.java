/*
 * Edits or creates a Contact tied to a player, and the launching intent decides which. An int
 * "PlayerID" extra means add mode; if it is absent (read as -1), edit mode uses a parcelable
 * "Contact" extra instead. The save handler either constructs a new Contact or calls editContact
 * on the existing one. When a positive player ID is known, it then clears that player's
 * cloud-uploaded flag and submits the player. The delete handler, visible only in edit mode, asks
 * for confirmation and then removes, flags or locally deletes the contact depending on cloud
 * state.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

public class NewContactActivity extends Activity {
	
	private static final boolean D = false;
	private static final String CLASS_TAG = "NewContactActivity";

	private EditText nameEditText,
						relationshipEditText,
						phoneEditText,
						emailEditText;
	private CheckBox autoEmail,
						autoText;
	private Button saveButton,
					deleteButton;
	private String name,
					relationship,
					phone,
					email;
	/**
	 * Holds -1 in edit mode, because the Contact extra is read only when no PlayerID extra was
	 * supplied.
	 */
	private int playerID;
	
	private Contact contact = null;
	
	private Actionbar actionbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newcontact);
		
		playerID = getIntent().getIntExtra("PlayerID", -1);
		// A supplied PlayerID takes precedence: any Contact extra is then ignored and the screen
		// opens in add mode.
		if(playerID == -1) {
			this.contact = getIntent().getParcelableExtra("Contact");
		}
		
		nameEditText = (EditText) findViewById(R.id.newContact_NameEditText);
		relationshipEditText = (EditText) findViewById(R.id.newContact_RelationshipEditText);
		phoneEditText = (EditText) findViewById(R.id.newContact_PhoneEditText);
		emailEditText = (EditText) findViewById(R.id.newContact_EmailEditText);
		autoEmail= (CheckBox) findViewById(R.id.Contact_AutoEmail);
		autoText = (CheckBox) findViewById(R.id.Contact_AutoText);
		saveButton = (Button) findViewById(R.id.newContact_SaveButton);
		deleteButton = (Button) findViewById(R.id.newContact_DeleteButton);
		
		if(contact == null) {
			setTitle(R.string.TitleAddContact);
			playerID = getIntent().getIntExtra("PlayerID", -1);
			// With neither a PlayerID nor a Contact there is nothing to attach a new contact to,
			// so the activity closes before any listener is wired.
			if(playerID == -1) {
				finish();
				return;
			}
			deleteButton.setVisibility(View.GONE);
		}
		else {
			setTitle(R.string.TitleEditContact);
			nameEditText.setText(contact.getName());
			relationshipEditText.setText(contact.getRelationship());
			phoneEditText.setText(contact.getPhone());
			emailEditText.setText(contact.getEmail());
			autoEmail.setChecked(contact.shouldAutoEmail());
			autoText.setChecked(contact.shouldAutoText());
		}
		
		actionbar = new Actionbar(this, false);
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				name = nameEditText.getText().toString();
				relationship = relationshipEditText.getText().toString();
				// Only one of name and relationship is needed; the save is refused only when both
				// are empty.
				if(name.equals("") && relationship.equals("")) {
					Toast.makeText(NewContactActivity.this, getString(R.string.NameRelationshipRequired), Toast.LENGTH_SHORT).show();
				}
				else {
					phone = phoneEditText.getText().toString();
					email = emailEditText.getText().toString();
					if(contact == null) {
						// The constructed instance is not kept here, since the activity finishes
						// right after.
						new Contact(playerID, name, relationship, phone, email, autoEmail.isChecked(), autoText.isChecked());
					}
					else {
						contact.editContact(name, relationship, phone, email, autoEmail.isChecked(), autoText.isChecked());
					}
					// Clears the uploaded flag on the owning player and saves it through
					// submitChanges. The labeled break stops at the first player with a matching
					// ID, and no match leaves every player untouched.
					if(playerID > 0) {
						ArrayList<Player> players = Player.getAllPlayers();
						searchPlayers:
						for(Player player : players) {
							if(player.getPlayerID() == playerID) {
								player.setCloudUploaded(false);
								player.submitChanges();
								break searchPlayers;
							}
						}
					}
					finish();
				}
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				AlertDialog builder = new AlertDialog.Builder(new ContextThemeWrapper(NewContactActivity.this, R.style.DialogTheme)).create();
				builder.setMessage(getString(R.string.DeleteContactConfirmation));
				builder.setCancelable(false);
				builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Yes), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// With cloud authentication the contact is sent to Cloud.deleteContact and
						// then flagged. If the cloud was accessed earlier but is not authenticated
						// now, it is only flagged. Otherwise it is deleted locally and the
						// reference dropped.
						if(prefs.getBoolean(Constants.CLOUD_AUTHENTICATED, false)) {
							Cloud.deleteContact(contact, prefs.getString(Constants.CLOUD_API_KEY, ""));
							contact.flagForDelete();
						}
						else {
							if(DatabaseHelper.wasCloudAccessed()) {
								contact.flagForDelete();
							}
							else {
								contact.deleteContact();
								contact = null;
							}
						}
						if(playerID > 0) {
							ArrayList<Player> players = Player.getAllPlayers();
							searchPlayers:
							for(Player player : players) {
								if(player.getPlayerID() == playerID) {
									player.setCloudUploaded(false);
									player.submitChanges();
									break searchPlayers;
								}
							}
						}
						finish();
					}
				});
				builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.No), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Refreshes the action bar each time the screen returns to the foreground; onPause
		// unregisters it, so every update is paired with an unregister.
		actionbar.update();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		actionbar.unregister();
		super.onPause();
	}

}
