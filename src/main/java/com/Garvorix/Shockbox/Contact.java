package com.Garvorix.Shockbox;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Represents a single contact belonging to a player.
 *
 */
public class Contact implements Parcelable {
	
	private static final String CLASS_TAG = "Contact";
	private static final boolean D = false;
	
	/**
	 * Database helper shared by contact instances.
	 */
	private static DatabaseHelper dbHelper;
	
	/**
	 * Stored ID for the player the contact belongs to.
	 */
	private int playerID;
	/**
	 * Local contact ID. Contacts can be retrieved using this id value.
	 */
	private int contactID;
	
	/**
	 * Cloud ID of the contact.
	 */
	private int cloudID;
	
	/**
	 * Name of the contact. No requirements on the format.
	 */
	private String name;
	
	/**
	 * Relationship to player. No requirements on the format.
	 */
	private String relationship;
	
	/**
	 * Phone number associated with contact. Expected to match pattern of a valid phone number.
	 */
	private String phone;
	
	/**
	 * Email associated with contact. Expected to match a valid email format.
	 */
	private String email;
	
	/**
	 * Determines whether the user wishes to send email alerts to the contact.
	 */
	private boolean autoEmail;
	
	/**
	 * Determines whether the user wishes to send SMS alerts to the contact.
	 */
	private boolean autoText;
	
	/**
	 * Local value determining whether a contact has been uploaded to the cloud.
	 */
	private boolean uploaded;
	
	/**
	 * Set only by flagForDelete or when loaded from a row or a parcel; rows with ToDelete set are
	 * hidden from getAllContacts and getAllContactsForPlayer but stay in the table until
	 * deleteContact removes them.
	 */
	private boolean toDelete = false;
	
	/**
	 * Initialize the database to be used throughout the sessions
	 */
	private Contact() {
		// dbHelper is static, so every new contact replaces the helper that all existing contact
		// instances use for their later database calls.
		dbHelper = new DatabaseHelper();
	}
	
	/**
	 * Parcel-built contacts also set up the database helper, as a process may unparcel a contact
	 * before it builds any other.
	 */
	private Contact(Parcel in) {
		this();
		readParcelableData(in);
	}
	
	/**
	 * Contact object of a player's contact. If the contact cannot be retrieved, the fields of the object stay unset.
	 * @param contactID Contact ID to select the contact using
	 */
	public Contact(int contactID) {
		this();
		// The boolean result is discarded; on failure contactID stays 0, which a caller can test
		// through getContactID.
		getContact(contactID);
	}
	
	/**
	 * Contact object of a player's contact.
	 * @param cur {@link Cursor} object set to the position within the cursor of the contact being retrieved. This cursor is not changed in any way.
	 */
	public Contact(Cursor cur) {
		this();
		getContact(cur);
	}
	
	/**
	 * Contact object of a player's contact. Creates a contact associated with the provided player ID. Use get methods to test whether the object was created successfully.
	 * @param playerID Player ID to associate contact with
	 * @param name Contact name. No requirements on format
	 * @param relationship Contact relationship to player. No requirements on format.
	 * @param phone Contact phone number. Expected to match the pattern of a valid phone number.
	 * @param email Contact email address. Expected to match the pattern of a valid email format.
	 * @param autoEmail Flag determining if the contact should receive impact alerts via email
	 * @param autoText Flag determining if the contact should receive impact alerts via SMS
	 */
	public Contact(int playerID, String name, String relationship, String phone, String email, boolean autoEmail, boolean autoText) {
		this();
		// A failed insert leaves every field at its default, so getName returning null signals
		// failure. On success contactID holds the generated row id.
		createContact(playerID, name, relationship, phone, email, autoEmail, autoText);
	}
	
	/**
	 * Attempts to assign the contact object the values of the contact matching the provided id. If the contact cannot be retrieved, this method will return false.
	 * @param contactID Contact ID to be retrieved
	 * @return class values should be set to the values of the provided contact, returns true if the contact was retrieved
	 */
	private boolean getContact(int contactID) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		try {
			db = dbHelper.getReadableDatabase();
			// The ID is concatenated into the where clause; it is an int, so it cannot inject
			// text. Only the first matching row is read.
			cur = db.query("Contacts", null, "ContactID = " + contactID, null, null, null, null);
			
			if(cur.getCount() > 0) {
				this.contactID = contactID;
				
				cur.moveToFirst();
				playerID = cur.getInt(cur.getColumnIndex("PlayerID"));
				name = cur.getString(cur.getColumnIndex("Name"));
				relationship = cur.getString(cur.getColumnIndex("Relationship"));
				phone = cur.getString(cur.getColumnIndex("Phone"));
				email = cur.getString(cur.getColumnIndex("Email"));
				autoEmail = cur.getInt(cur.getColumnIndex("AutoEmail")) == 0 ? false : true;
				autoText = cur.getInt(cur.getColumnIndex("AutoText")) == 0 ? false : true;
				cloudID = cur.getInt(cur.getColumnIndex("CloudID"));
				uploaded = cur.getInt(cur.getColumnIndex("CloudUploaded")) == 0 ? false : true;
				toDelete = cur.getInt(cur.getColumnIndex("ToDelete")) == 0 ? false : true;
				
				return true;
				
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			// Each close sits in its own try so a null cursor or database, left by an early
			// failure, cannot throw out of finally or skip the other close.
			try {cur.close();} catch (Exception e) {}
			try {if(db.isOpen()) {db.close(); db = null;}} catch (Exception e) {}
		}
	}
	
	/**
	 * Attempts to assign the contact object the values of the contact where the caller selects the contact to be used.
	 * @param cur {@link Cursor} containing the contact to be retrieved. The contact selection is outside of the contents of this function, and should occur before
	 * this function is called
	 */
	private void getContact(Cursor cur) {
		contactID = cur.getInt(cur.getColumnIndex("ContactID"));
		playerID = cur.getInt(cur.getColumnIndex("PlayerID"));
		name = cur.getString(cur.getColumnIndex("Name"));
		relationship = cur.getString(cur.getColumnIndex("Relationship"));
		phone = cur.getString(cur.getColumnIndex("Phone"));
		email = cur.getString(cur.getColumnIndex("Email"));
		autoEmail = cur.getInt(cur.getColumnIndex("AutoEmail")) == 0 ? false : true;
		autoText = cur.getInt(cur.getColumnIndex("AutoText")) == 0 ? false : true;
		uploaded = cur.getInt(cur.getColumnIndex("CloudUploaded")) == 0 ? false : true;
		cloudID = cur.getInt(cur.getColumnIndex("CloudID"));
		toDelete = cur.getInt(cur.getColumnIndex("ToDelete")) == 0 ? false : true;
	}
	
	/**
	 * Creation function for inserting a new contact from away from the initial constructor.
	 * @param playerID Player ID to associate contact to
	 * @param name Name to associate the contact to. No requirements on the format
	 * @param relationship Relationship to associate the contact to. No requirements on the format
	 * @param phone Phone number to associate the contact to. Expected to met the pattern of a valid phone number
	 * @param email Email address to associate the contact to. Expected to match the pattern of a valid email address
	 * @param autoEmail Flag determining if the contact should receive impact alerts via email
	 * @param autoText Flag determining if the contact should receive impact alerts via SMS
	 * @return true if the contact was created, false if it was not
	 */
	private boolean createContact(int playerID, String name, String relationship, String phone, String email, boolean autoEmail, boolean autoText) {
		boolean contactCreated = false;
		SQLiteDatabase db = null;
		
		try {
			db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.clear();
			values.put("PlayerID", playerID);
			values.put("Name", name);
			values.put("Relationship", relationship);
			values.put("Phone", phone);
			values.put("Email", email);
			values.put("AutoEmail", autoEmail);
			values.put("AutoText", autoText);
			// New contacts always start as not uploaded, and ToDelete is left to the table
			// default.
			values.put("CloudUploaded", 0);
			
			contactID = (int) db.insertOrThrow("Contacts", null, values);
			
			contactCreated = true;
			
			this.playerID = playerID;
			this.name = name;
			this.relationship = relationship;
			this.phone = phone;
			this.email = email;
			this.autoEmail = autoEmail;
			this.autoText = autoText;
		} catch (Exception e) {
		} finally {
			try {if(db.isOpen()) {db.close(); db = null;}} catch (Exception e) {}
		}
		
		return contactCreated;
	}
	
	/**
	 * Edits the contact represented by the contact object's instance to match the provided data. Uploaded data is automatically set to false if this value succeeds.
	 * @param name New name of the contact. No requirements on the format
	 * @param relationship New relationship of the contact. No requirements on the format.
	 * @param phone New phone number of the contact. Expected to match the pattern of a valid phone number.
	 * @param email New email address of the contact. Expected to match the pattern of a valid email address
	 * @param autoEmail Flag determining if the contact should receive impact alerts via email
	 * @param autoText Flag determining if the contact should receive impact alerts via SMS
	 * @return True if the contact data was updated, false if it was not
	 */
	public boolean editContact(String name, String relationship, String phone, String email, boolean autoEmail, boolean autoText) {
		boolean contactUpdated = false;
		SQLiteDatabase db = null;
		int numAffected = -1;
		
		try {
			db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.clear();
			values.put("Name", name);
			values.put("Relationship", relationship);
			values.put("Phone", phone);
			values.put("Email", email);
			values.put("AutoEmail", autoEmail);
			values.put("AutoText", autoText);
			// Any successful edit marks the row as needing a new cloud upload, even if the values
			// did not change.
			values.put("CloudUploaded", 0);
			
			numAffected = db.update("Contacts", values, "ContactID = " + contactID, null);
			
			// Zero affected rows means no row has this contactID, for example a contact deleted
			// before, and the instance is left unchanged.
			if(numAffected != 0) {
				contactUpdated = true;
				
				this.name = name;
				this.relationship = relationship;
				this.phone = phone;
				this.email = email;
				this.autoEmail = autoEmail;
				this.autoText = autoText;
				
				uploaded = false;
			}
			
		} catch (Exception e) {
		} finally {
			try {if(db.isOpen()) {db.close(); db = null;}} catch (Exception e) {}
		}
		
		return contactUpdated;
	}
	
	/**
	 * Deletes the instance of the contact represented by the contact object.
	 * @return True if the contact was deleted from the local database, false otherwise
	 */
	public boolean deleteContact() {
		boolean contactDeleted = false;
		SQLiteDatabase db = null;
		int numAffected = -1;
		
		try {
			db = dbHelper.getWritableDatabase();
			numAffected = db.delete("Contacts", "ContactID = " + contactID, null);
			
			if(numAffected != 0) {
				contactDeleted = true;
				
				// Resetting contactID to 0 makes later update or delete calls on this instance
				// match no row; playerID -1 matches the missing-player value used by
				// ContactsListActivity.
				contactID = 0;
				playerID = -1;
				name = null;
				relationship = null;
				phone = null;
				email = null;
			}
			
		} catch (Exception e) {
		} finally {
			try {if(db.isOpen()) {db.close(); db = null;}} catch (Exception e) {}
		}
		
		return contactDeleted;
	}
	
	/**
	 * Retrieves all locally stored contacts that are not flagged for deletion.
	 * @return A list of all locally stored contacts. If none are found or an error occurs, null is sent back.
	 */
	public static ArrayList<Contact> getAllContacts() {
		ArrayList<Contact> contactList = new ArrayList<Contact>();
		DatabaseHelper dbHelper = new DatabaseHelper();
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		try {
			db = dbHelper.getReadableDatabase();
			cur = db.query("Contacts", null, "ToDelete = 0", null, null, null, null);
			
			if(cur.getCount() > 0) {
				cur.moveToFirst();
				
				while(!cur.isAfterLast()) {
					contactList.add(new Contact(cur));
					cur.moveToNext();
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		} finally {
			try {cur.close();} catch (Exception e) {}
			try {if(db.isOpen()) {db.close(); db = null;}} catch (Exception e) {}
		}
		
		return contactList;
	}
	
	/**
	 * Retrieves all contacts belonging to the player ID.
	 * @param playerID Player ID to associate to the contacts
	 * @return List of all contacts associated to the player ID if the contacts were able to be retrieved
	 */
	public static ArrayList<Contact> getAllContactsForPlayer(int playerID) {
		return getAllContactsForPlayer(playerID, false);
	}
	
	/**
	 * With autoNotify, only contacts with AutoEmail or AutoText set are returned. AND binds
	 * tighter than OR, which is why the player and ToDelete tests are repeated on both sides of
	 * the OR. For example, player 3 gives "PlayerID = 3 AND ToDelete = 0 AND AutoEmail = 1 OR
	 * PlayerID = 3 AND ToDelete = 0 AND AutoText = 1".
	 */
	public static ArrayList<Contact> getAllContactsForPlayer(int playerID, boolean autoNotify) {
		ArrayList<Contact> contactList = new ArrayList<Contact>();
		DatabaseHelper dbHelper = new DatabaseHelper();
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		try {
			db = dbHelper.getReadableDatabase();
			cur = db.query("Contacts", null, "PlayerID = " + playerID + " AND ToDelete = 0" +
					(autoNotify ? " AND AutoEmail = 1 OR PlayerID = " + playerID + " AND ToDelete = 0 AND AutoText = 1" : ""), null, null, null, null);
			
			if(cur.getCount() > 0) {
				cur.moveToFirst();
				
				while(!cur.isAfterLast()) {
					contactList.add(new Contact(cur));
					cur.moveToNext();
				}
			} else {
				// No matching rows returns null, the same as an error, so callers cannot tell the
				// two cases apart.
				return null;
			}
		} catch (Exception e) {
			return null;
		} finally {
			try {cur.close();} catch (Exception e) {}
			try {if(db.isOpen()) {db.close(); db = null;}} catch (Exception e) {}
		}
		
		return contactList;
	}
	
	/**
	 * The player ID associated to the contact represented by the contact object instance
	 * @return Player ID the contact is associated to
	 */
	public int getPlayerID() {
		return playerID;
	}
	
	/**
	 * The contact ID represented by the contact object instance
	 * @return Contact ID of the contact object
	 */
	public int getContactID() {
		return contactID;
	}
	
	/**
	 * The name associated with the contact represented by the contact object instance
	 * @return Contact name of the object
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * The relationship associated with the contact represented by the contact object instance
	 * @return Contact relationship of the contact object
	 */
	public String getRelationship() {
		return relationship;
	}
	
	/**
	 * The phone number associated with the contact represented by the contact object instance
	 * @return Contact phone number of the contact object
	 */
	public String getPhone() {
		return phone;
	}
	
	/**
	 * The email address associated with the contact represented by the contact object instance
	 * @return Contact email of the contact object
	 */
	public String getEmail() {
		return email;
	}
	
	public int getCloudID() {
		return cloudID;
	}
	
	/**
	 * Whether the contact represented by the contact object instance has been uploaded to the cloud
	 * @return True if the object has been uploaded, false otherwise
	 */
	public boolean isCloudUploaded() {
		return uploaded;
	}
	
	/**
	 * Whether the contact should have automatic email alerts sent to it
	 * @return True if email notifications should be sent, false if they should not be sent
	 */
	public boolean shouldAutoEmail() {
		return autoEmail;
	}
	
	/**
	 * Whether the contact should have automatic SMS alerts sent to it
	 * @return True if SMS notifications should be sent, false if they should not be sent
	 */
	public boolean shouldAutoText() {
		return autoText;
	}
	
	/**
	 * Sets the player ID of the contact represented by the instance of the contact object
	 * @param playerID New player ID to associate with the contact
	 */
	public void setPlayerID(int playerID) {
		this.playerID = playerID;
	}
	
	/**
	 * Sets the name of the contact represented by the instance of the contact object
	 * @param name New name to associate with the contact. No requirements on the format
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Sets the relationship name of the contact represented by the instance of the contact object
	 * @param relationship New relationship to associate with the contact. No requirements on the format.
	 */
	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}
	
	/**
	 * Sets the email address of the contact represented by the instance of the contact object
	 * @param email New email address to associate with the contact. Expected to match the pattern of a valid email address.
	 */
	public void setEmail(String email) {
		this.email = email;
	}
	
	/**
	 * Sets the phone number of the contact represented by the instance of the contact object
	 * @param phone New phone number to associate with the contact. Expected to match the pattern of a valid phone number.
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	/**
	 * Sets the automatic notification preference using email to the flag passed in.
	 * @param autoEmail True if email notifications should be sent to the contact, false otherwise
	 */
	public void setAutoEmail(boolean autoEmail) {
		this.autoEmail = autoEmail;
	}
	
	/**
	 * Sets the automatic notification preference using SMS to the flag passed in.
	 * @param autoText True if SMS notifications should be sent to the contact, false otherwise
	 */
	public void setAutoText(boolean autoText) {
		this.autoText = autoText;
	}
	
	/**
	 * Sets the upload status of the contact represented by the instance of the contact object
	 * @param uploaded Whether the data represented by the local contact object has been committed to the cloud.
	 */
	public void setCloudUploaded(Boolean uploaded) {
		this.uploaded = uploaded;
	}
	
	/**
	 * Sets the cloud ID of the contact represented by the instance of the contact object
	 * @param cloudID New cloud ID to associate with the contact.
	 */
	public void setCloudID(int cloudID) {
		this.cloudID = cloudID;
	}
	
	/**
	 * Stores all values set in the contact back into the Contacts table.
	 * @return True if the updated contact data was successfully stored into the database, false otherwise.
	 */
	public boolean submitData() {
		SQLiteDatabase db = null;
		
		try {
			db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.clear();
			values.put("CloudID", cloudID);
			values.put("PlayerID", playerID);
			values.put("Name", name);
			values.put("Relationship", relationship);
			values.put("Phone", phone);
			values.put("Email", email);
			values.put("AutoEmail", autoEmail);
			values.put("AutoText", autoText);
			values.put("CloudUploaded", uploaded);
			
			if(db.update("Contacts", values, "ContactID = " + contactID, null) == 0)
				return false;
		} catch (Exception e) {
			return false;
		} finally {
			try {if(db.isOpen()) {db.close(); db = null;}} catch (Exception e) {}
		}
		
		return true;
	}
	
	/**
	 * Retrieves a local contact instance given a cloudID.
	 * @param cloudID Cloud ID associated with the contact
	 * @return A contact object representing the contact with the cloud ID given. Returns null if the contact could not be found.
	 */
	public static Contact getContactUsingCloudID(int cloudID) {
		DatabaseHelper dbHelper = new DatabaseHelper();
		SQLiteDatabase db = null;
		Cursor cur = null;
		Contact contact = null;
		
		try {
			db = dbHelper.getReadableDatabase();
			// If several rows share a cloud ID, only the first is returned; rows flagged for
			// deletion are included.
			cur = db.query("Contacts", null, "CloudID = " + cloudID, null, null, null, null);
			
			if(cur.getCount() > 0) {
				cur.moveToFirst();
				
				contact = new Contact(cur);
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		} finally {
			try {cur.close();} catch (Exception e) {}
			try {if(db.isOpen()) {db.close(); db = null;}} catch (Exception e) {}
		}
		
		return contact;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(contactID);
		dest.writeInt(cloudID);
		dest.writeInt(playerID);
		dest.writeString(name);
		dest.writeString(relationship);
		dest.writeString(phone);
		dest.writeString(email);
		dest.writeInt(autoEmail ? 1 : 0);
		dest.writeInt(autoText ? 1 : 0);
		dest.writeInt(uploaded ? 1 : 0);
		dest.writeInt(toDelete ? 1 : 0);
	}
	
	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}
		
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
	
	private void readParcelableData(Parcel in) {
		contactID = in.readInt();
		cloudID = in.readInt();
		playerID = in.readInt();
		name = in.readString();
		relationship = in.readString();
		phone = in.readString();
		email = in.readString();
		autoEmail = in.readInt() == 0 ? false : true;
		autoText = in.readInt() == 0 ? false : true;
		uploaded = in.readInt() == 0 ? false : true;
		toDelete = in.readInt() == 0 ? false : true;
	}
	
	/**
	 * The in-memory flag is set before the write, so it stays true even if the database update
	 * fails.
	 */
	public void flagForDelete() {
		toDelete = true;
		SQLiteDatabase db = null;
		
		try {
			db = dbHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.clear();
			values.put("ToDelete", true);
			
			db.update("Contacts", values, "ContactID = " + contactID, null);
			
		} catch (Exception e) {
		} finally {
			try {if(db.isOpen()) {db.close(); db = null;}} catch (Exception e) {}
		}
	}
}
