/*
 * Models one recorded impact as a row of the SQLite Events table, with loading, insert or update,
 * hard and flag-based deletion, many static filtered queries, magnitude and direction calculation
 * from sensor data, display helpers and Parcelable transfer. An instance is filled from a row by
 * ID or from an already positioned cursor, built fresh for a player with the current time, or read
 * back from a parcel, and exists decides whether submitData inserts or updates. Static query
 * methods open a database, turn each matching row into an Event, close the cursor and database in
 * finally, and return null both when nothing matches and on any error. The static dbHelper is
 * replaced by every constructor and used by instance methods and by setAllEventsUploaded, so an
 * Event must have been constructed before that static call. Times go to the Time column as whole
 * seconds and live in memory as an android Time.
 */
package com.Garvorix.Shockbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Event implements Parcelable {
	/**
	 * Direction codes: TOP through FRONT (0 to 4) are the values returned by both
	 * calculateDirection overloads and matched by getDirectionText, and any other value, including
	 * these two negatives, is shown as the Unknown string.
	 */
	public static final int MANUAL = -2;
	public static final int UNKNOWN = -1;
	public static final int TOP = 0;
	public static final int RIGHT = 1;
	public static final int LEFT = 2;
	public static final int REAR = 3;
	public static final int FRONT = 4;
	
	/**
	 * Magnitudes below this value get the yellow image in getMagnitudeImage and magnitudes of 90
	 * or more get the orange one.
	 */
	public static final int MAJOR_THRESHHOLD = 90;
	public static final int HIC_THREASHOLD = 100;
	
	/**
	 * Row ID assigned by the insert in createEvent and used as the key for every later update,
	 * delete and symptom write.
	 */
	private int eventID;
	private int cloudID;
	private int playerID;
	private float magnitude;
	private float HIC;
	private int gyro;
	/**
	 * Sensor axis index, stored in and loaded from the Direction column; the helmet maps it to the
	 * displayed direction in getDirection.
	 */
	private int axis;
	/**
	 * Cached result of getDirection; it is not written to the database or the parcel.
	 */
	private int direction;
	private Time time;
	private boolean result;
	private boolean assessed;
	private boolean diagnosed;
	private String physicianName;
	private boolean hidden;
	private boolean uploaded;
	private boolean forceSevere;
	private boolean cloudUploaded;
	private String notes;
	private String rawData;
	
	private float realMagnitude;
	/**
	 * UNKNOWN until set, so an event whose real direction was never entered shows the Unknown
	 * string.
	 */
	private int realDirection = UNKNOWN;
	
	/**
	 * Indexes into DatabaseHelper.SYMPTOM of the symptom columns whose value is 1; setSymptoms
	 * keeps it in step with what it writes.
	 */
	private List<Integer> symptomList = new ArrayList<Integer>();
	
	/**
	 * True once the object matches a stored row (loaded or inserted) and false again after
	 * deleteEvent; submitData uses it to choose insert or update.
	 */
	private boolean exists;
	private boolean brokenSensor;
	
	/**
	 * Static and reassigned by every constructor, so all Event instances and setAllEventsUploaded
	 * share whichever helper was created last.
	 */
	private static DatabaseHelper dbHelper; 
	
	private boolean toDelete = false;
	
	private boolean newVersion = false;
	
	
	/**
	 * Shared setup for every constructor: it makes sure dbHelper and time are non-null before any
	 * row, cursor or parcel is read into the object.
	 */
	private Event() {
		dbHelper = new DatabaseHelper();
		time = new Time();
	}
	
	/**
	 * If the ID has no row or the read fails, the object stays unsaved with exists false and a
	 * blank time, and a later submitData inserts it as a new row.
	 */
	public Event(int eventID) {
		this();
		
		getEvent(eventID);
	}

	/**
	 * The caller must have moved the cursor to the wanted row; this reads that row without moving
	 * it or closing the cursor.
	 */
	public Event(Cursor cur) {
		this();
		
		getEvent(cur);
	}
	
	/**
	 * The second argument is not read; it gives this constructor a signature apart from
	 * Event(int). The result has no row yet, exists is false, and the time is now.
	 */
	public Event(int playerID, int default_dummy_variable) {
		this();
		this.playerID = playerID;
		
		time.setToNow();
	}
	
	/**
	 * Returns false, leaving exists false and the fields untouched, when no row has this ID or any
	 * read throws.
	 */
	private boolean getEvent(int eventID) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		try {
			db = dbHelper.getReadableDatabase();
			
			cur = db.query("Events", null, "EventID = " + eventID, 
												null, null, null, null);
			if(cur.getCount() <= 0) {
				return false;
			}
			
			this.eventID = eventID;
			
			cur.moveToFirst();
			
			cloudID     = cur.getInt(cur.getColumnIndex("CloudID"));
			playerID     = cur.getInt(cur.getColumnIndex("PlayerID"));
			
			magnitude = cur.getFloat(cur.getColumnIndex("Magnitude"));
			HIC = cur.getFloat(cur.getColumnIndex("HIC"));
			
			gyro = cur.getInt(cur.getColumnIndex("GYRO"));
			axis = cur.getInt(cur.getColumnIndex("Direction"));
			
			// The column holds seconds and Time.set takes milliseconds; the cast to long comes
			// before the multiply, so a stored 1234567 becomes 1234567000 without int overflow.
			time.set(((long)(cur.getInt(cur.getColumnIndex("Time")))) * 1000);
			
			result = cur.getInt(cur.getColumnIndex("Result")) != 0;
			assessed = cur.getInt(cur.getColumnIndex("Assessed")) != 0;
			diagnosed = cur.getInt(cur.getColumnIndex("Diagnosed")) != 0;
			physicianName = cur.getString(cur.getColumnIndex("PhysicianName"));
			
			hidden = cur.getInt(cur.getColumnIndex("Hidden")) != 0;
			uploaded = cur.getInt(cur.getColumnIndex("Uploaded")) != 0;
			forceSevere = cur.getInt(cur.getColumnIndex("ForceSevere")) != 0;
			
			notes = cur.getString(cur.getColumnIndex("Notes"));
			rawData = cur.getString(cur.getColumnIndex("RawData"));
			
			realMagnitude = cur.getFloat(cur.getColumnIndex("RealMagnitude"));
			realDirection = cur.getInt(cur.getColumnIndex("RealDirection"));
			
			cloudUploaded = cur.getInt(cur.getColumnIndex("CloudUploaded")) != 0;
			
			// A symptom counts only when its column is exactly 1; 0, other numbers and NULL (which
			// getInt reads as 0) leave it out of symptomList.
			for(int i = 0; i < DatabaseHelper.SYMPTOM.length; i++) {
				if(cur.getInt(cur.getColumnIndex(DatabaseHelper.SYMPTOM[i])) == 1) 
					symptomList.add(i);
			}
			
			exists = true;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			// Each close has its own try so that a null cursor or database, left by an early
			// failure, cannot stop the other one from closing or mask the return value.
			try { cur.close(); } catch (Exception e) { }
			try { if(db.isOpen()) db.close(); } catch (Exception e) { }
		}
	}
	
	/**
	 * Reads the same columns as getEvent(int) but also takes EventID from the row; it appends to
	 * symptomList instead of replacing it, so it is meant for a new object.
	 */
	private void getEvent(Cursor cur) {
		eventID     = cur.getInt(cur.getColumnIndex("EventID"));
		cloudID     = cur.getInt(cur.getColumnIndex("CloudID"));
		playerID     = cur.getInt(cur.getColumnIndex("PlayerID"));
		
		magnitude = cur.getFloat(cur.getColumnIndex("Magnitude"));
		HIC = cur.getFloat(cur.getColumnIndex("HIC"));
		
		gyro = cur.getInt(cur.getColumnIndex("GYRO"));
		axis = cur.getInt(cur.getColumnIndex("Direction"));
		
		time.set(((long)(cur.getInt(cur.getColumnIndex("Time")))) * 1000);
		
		result = cur.getInt(cur.getColumnIndex("Result")) != 0;
		assessed = cur.getInt(cur.getColumnIndex("Assessed")) != 0;
		diagnosed = cur.getInt(cur.getColumnIndex("Diagnosed")) != 0;
		physicianName = cur.getString(cur.getColumnIndex("PhysicianName"));
		
		hidden = cur.getInt(cur.getColumnIndex("Hidden")) != 0;
		uploaded = cur.getInt(cur.getColumnIndex("Uploaded")) != 0;
		forceSevere = cur.getInt(cur.getColumnIndex("ForceSevere")) != 0;
		
		notes = cur.getString(cur.getColumnIndex("Notes"));
		rawData = cur.getString(cur.getColumnIndex("RawData"));
		
		realMagnitude = cur.getFloat(cur.getColumnIndex("RealMagnitude"));
		realDirection = cur.getInt(cur.getColumnIndex("RealDirection"));
		
		cloudUploaded = cur.getInt(cur.getColumnIndex("CloudUploaded")) != 0;
		
		exists = true;
		
		for(int i = 0; i < DatabaseHelper.SYMPTOM.length; i++) {
			if(cur.getInt(cur.getColumnIndex(DatabaseHelper.SYMPTOM[i])) == 1) 
				symptomList.add(i);
		}
	}
	
	/**
	 * Inserts every persisted field as a new row; ToDelete starts at 0 so the row appears in the
	 * list queries that filter on ToDelete = 0.
	 */
	private boolean createEvent() {
		SQLiteDatabase db = null;
		
	    try {
	            db = dbHelper.getWritableDatabase();

	            ContentValues values = new ContentValues();
	            values.clear();
	            
	            values.put("CloudID", cloudID);

	            values.put("PlayerID", playerID);
	            values.put("Magnitude", magnitude);
	            values.put("HIC", HIC);
	            values.put("GYRO", gyro);
	            values.put("Direction", axis);
	            
	            // Stored as whole seconds in an int, the reverse of the multiply in getEvent; for
	            // example 1234567890 ms becomes 1234567, and the dropped milliseconds are lost.
	            values.put("Time", (int)(time.toMillis(false)/1000));
	            
	            values.put("RawData", rawData);
	            
	            values.put("Result", result);
	            values.put("Assessed", assessed);
	            values.put("Diagnosed", diagnosed);
	            values.put("PhysicianName", physicianName);
	            values.put("Hidden", hidden);
	            values.put("ForceSevere", forceSevere);
	            values.put("Uploaded", uploaded);
	            values.put("Notes", notes);
	            
	            values.put("RealDirection", realDirection);
	    		values.put("RealMagnitude", realMagnitude);
	    		
	    		values.put("CloudUploaded", cloudUploaded);
	    		
	    		values.put("ToDelete", 0);

	            // insertOrThrow returns the new row ID and throws on failure, so the catch below
	            // turns a failed insert into false with eventID and exists unchanged.
	            eventID = (int) db.insertOrThrow("Events", null, values);
	            
	            exists = true;
	            return true;
	    } catch (Exception e) {
	    	return false;
	    } finally {
	            try { if(db.isOpen()) db.close(); } catch (Exception e) { }
	    }
	}
	
	/**
	 * Inserts when the object has no row yet, otherwise rewrites every persisted column of the row
	 * with this eventID. ToDelete is not in these values, so a flag set by flagForDelete is kept.
	 */
	public boolean submitData() {
		if(!exists) return createEvent();
		
		DatabaseHelper dbHelper = new DatabaseHelper();
		SQLiteDatabase db = null;
		
		try {
				db = dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.clear();
				
				values.put("CloudID", cloudID);
				
                values.put("PlayerID", playerID);
	            values.put("Magnitude", magnitude);
	            values.put("HIC", HIC);
	            values.put("GYRO", gyro);
	            values.put("Direction", axis);
	            
	            values.put("Time", (int)(time.toMillis(false)/1000));
	            
	            values.put("RawData", rawData);
	            
	            values.put("Result", result);
	            values.put("Assessed", assessed);
	            values.put("Diagnosed", diagnosed);
	            values.put("PhysicianName", physicianName);
	            values.put("Hidden", hidden);
	            values.put("ForceSevere", forceSevere);
	            values.put("Uploaded", uploaded);
	            values.put("Notes", notes);
	            
	            values.put("RealDirection", realDirection);
	    		values.put("RealMagnitude", realMagnitude);
	    		
	    		values.put("CloudUploaded", cloudUploaded);

                // The number of rows changed is not checked, so true is returned even if no row
                // had this eventID.
                db.update("Events", values, "EventID = " + eventID, null);
                
                return true;
        } catch (Exception e) {
        	return false;
        } finally {
                try { if(db.isOpen()) db.close(); } catch (Exception e) { }
        }
	}
	
	/**
	 * Removes the row outright, unlike flagForDelete, which only marks it. Returns false when no
	 * row had this ID or on error. After success time is null, so getTime, getFriendlyTime,
	 * submitData and writeToParcel need setTime with a new Time first.
	 */
	public boolean deleteEvent() {
		SQLiteDatabase db = null;
		
		try {
			db = dbHelper.getWritableDatabase();
			
			int del = db.delete("Events", "EventID = "  + eventID, null);
			if(del == 0) return false;
			
			eventID = 0;
			
			playerID = 0;
			magnitude = 0;
			direction = 0;
			time = null;
			rawData = null;
			
			rawData = null;
			physicianName = null;
			notes = null;
			
			exists = false;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try { if(db.isOpen()) db.close(); } catch (Exception e) { }
		}
	}
	
	/**
	 * If several rows share the cloud ID, only the first row the query returns is loaded. Returns
	 * null when none match or on error.
	 */
	public static Event getEventUsingCloudID(int cloudID) {
		DatabaseHelper dbHelper = new DatabaseHelper();
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		Event event = null;
		try {
			db = dbHelper.getReadableDatabase();
			
			cur = db.query("Events", null, "CloudID = " + cloudID, 
												null, null, null, null);
			if(cur.getCount() <= 0) {
				Log.d("Get Impact by Cloud ID", "No impact for id");
				return null;
			}
			cur.moveToFirst();
			
			event = new Event(cur);
		} catch (Exception e) {
			Log.e("Get Impact by Cloud ID", "Error selecting impact: " + e.getMessage());
			return null;
		} finally {
			try { cur.close(); } catch (Exception e) { }
			try { if(db.isOpen()) db.close(); } catch (Exception e) { }
		}
		
		return event;
	}
	
	/**
	 * Uses the full selection with newest rows first by EventID and no CloudUploaded filter.
	 */
	public static ArrayList<Event> getAllEvents(boolean showHidden) {
		return getAllEvents(showHidden, "EventID DESC", false);
	}
	
	/**
	 * Non-null while a caller holds the upload list; getAllEventsForCloudUpload and
	 * clearUploadList use it so that only one list is handed out at a time.
	 */
	private static ArrayList<Event> impactsToUpload;
	
	/**
	 * Hands out the list of not-yet-cloud-uploaded rows only when no list is outstanding; while
	 * one is, it returns null. If the query finds nothing it returns null and the field stays
	 * null, so the next call queries again.
	 */
	public static ArrayList<Event> getAllEventsForCloudUpload() {
		if(impactsToUpload == null) {
			impactsToUpload = getAllEvents(false, "EventID DESC", true);
			return impactsToUpload;
		}
		
		return null;
	}
	
	/**
	 * Only the caller that got a non-null list should pass true; that frees the guard so the next
	 * getAllEventsForCloudUpload queries again.
	 */
	public static void clearUploadList(boolean madeList) {
		if(madeList) impactsToUpload = null;
	}
	
	/**
	 * The selection always excludes rows flagged ToDelete; when showHidden is true it adds Hidden
	 * = 0, and when cloudUploadOnly is true it adds CloudUploaded = 0. orderBy is passed to SQLite
	 * as it stands.
	 */
	public static ArrayList<Event> getAllEvents(boolean showHidden, String orderBy, boolean cloudUploadOnly) {
		ArrayList<Event> eventList = new ArrayList<Event>();
		DatabaseHelper dbHelper = new DatabaseHelper();
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		String selection = "ToDelete = 0 ";
		
		try {
			if(showHidden) selection += " AND Hidden = 0";
			if(cloudUploadOnly) selection += " AND CloudUploaded = 0";
			
			db = dbHelper.getReadableDatabase();			
			
			cur = db.query("Events", null, selection, null, null, null, orderBy);
			if(cur.getCount() <= 0) return null;
			
			cur.moveToFirst();
			
			while(!cur.isAfterLast()) {
				eventList.add(new Event(cur));
				
				cur.moveToNext();
			}
			
			return eventList;
		} catch (Exception e) {
			return null;
		} finally {
			try { cur.close(); } catch (Exception e) { }
			try { if(db.isOpen()) db.close(); } catch (Exception e) { }
		}
	}

	public static ArrayList<Event> getAllEventsForPlayer(int playerID, boolean showHidden) {
		return getAllEventsForPlayer(playerID, null, showHidden);
	}
	
	/**
	 * Returns rows with Time greater than now minus secondsAgo, newest first; for example,
	 * secondsAgo 3600 keeps rows from the last hour. When showHidden is true the Hidden filter is
	 * left out.
	 */
	public static ArrayList<Event> getAllEventsForPlayerSinceTimeAgo(int playerID, boolean showHidden, long secondsAgo) {
		ArrayList<Event> eventList = new ArrayList<Event>();
		DatabaseHelper dbHelper = new DatabaseHelper();
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		try {
			db = dbHelper.getReadableDatabase();
			Time now = new Time();
			now.setToNow();
			
			long secondsNow = now.toMillis(false) / 1000;
			long timeUntilSeconds = secondsNow - secondsAgo;
			
			if(showHidden) {
				cur = db.query("Events", null, "PlayerID = " + playerID 
										+ " AND Time > " + timeUntilSeconds 
										+ " AND ToDelete = 0", null, null,
										null, "Time DESC");
			} else {
				cur = db.query("Events", null, "PlayerID = " + playerID 
						+ " AND Hidden = 0 AND Time > " + timeUntilSeconds 
						+ " AND ToDelete = 0", null, null,
						null, "Time DESC");
			}
			if(cur.getCount() <= 0) return null;
			
			cur.moveToFirst();
			
			while(!cur.isAfterLast()) {
				eventList.add(new Event(cur));
				
				cur.moveToNext();
			}
			
			return eventList;
		} catch (Exception e) {
			return null;
		} finally {
			try { cur.close(); } catch (Exception e) { }
			try { if(db.isOpen()) db.close(); } catch (Exception e) { }
		}
	}
	
	/**
	 * Turns an absolute time in seconds into an age for getAllEventsForPlayerSinceTimeAgo, which
	 * turns it back; with now 1000500 and timeSeconds 1000000, secondsAgo is 500 and the cutoff is
	 * again 1000000, give or take the moment between the two clock reads.
	 */
	public static ArrayList<Event> getAllEventsForPlayerSince(int playerID, boolean showHidden, long timeSeconds) {
		Time now = new Time();
		now.setToNow();
		
		long secondsNow = now.toMillis(false) / 1000;
		long secondsAgo = secondsNow - timeSeconds;
		
		return getAllEventsForPlayerSinceTimeAgo(playerID, showHidden, secondsAgo);
	}
	
	/**
	 * orderBy may be null, which leaves the order to SQLite; this is what the two-argument
	 * overload passes.
	 */
	public static ArrayList<Event> getAllEventsForPlayer(int playerID, String orderBy, boolean showHidden) {
		ArrayList<Event> eventList = new ArrayList<Event>();
		DatabaseHelper dbHelper = new DatabaseHelper();
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		try {
			db = dbHelper.getReadableDatabase();
			
			if(showHidden) cur = db.query("Events", null, "PlayerID = " + playerID 
											+ " AND ToDelete = 0", null, null, null, orderBy);
			else cur = db.query("Events", null, "PlayerID = " + playerID 
					+ " AND Hidden = 0 AND ToDelete = 0", null, null, null, orderBy);
			if(cur.getCount() <= 0) return null;
			
			cur.moveToFirst();
			
			while(!cur.isAfterLast()) {
				eventList.add(new Event(cur));
				
				cur.moveToNext();
			}
			
			return eventList;
		} catch (Exception e) {
			return null;
		} finally {
			try { cur.close(); } catch (Exception e) { }
			try { if(db.isOpen()) db.close(); } catch (Exception e) { }
		}
	}
	
	/**
	 * Newest non-hidden row by Time; this query does not check ToDelete.
	 */
	public static Event getLastEventForPlayer(int playerID) {
		DatabaseHelper dbHelper = new DatabaseHelper();
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		try {
			db = dbHelper.getReadableDatabase();
			
			cur = db.query("Events", null, "PlayerID = " + playerID 
											+ " AND Hidden = 0", null, null,
											null, "Time DESC");
			if(cur.getCount() <= 0) return null;
			
			cur.moveToFirst();
			
			return new Event(cur);
		} catch (Exception e) {
			return null;
		} finally {
			try { cur.close(); } catch (Exception e) { }
			try { if(db.isOpen()) db.close(); } catch (Exception e) { }
		}
	}
	
	public static Event getLastUnassessedEventForPlayer(int playerID) {
		DatabaseHelper dbHelper = new DatabaseHelper();
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		try {
			db = dbHelper.getReadableDatabase();
			
			cur = db.query("Events", null, "PlayerID = " + playerID 
											+ " AND Assessed = 0" 
											+ " AND Hidden = 0" 
											+ " AND ToDelete = 0", null, null,
											null, "Time DESC");
			if(cur.getCount() <= 0) return null;
			
			cur.moveToFirst();
			
			return new Event(cur);
		} catch (Exception e) {
			return null;
		} finally {
			try { cur.close(); } catch (Exception e) { }
			try { if(db.isOpen()) db.close(); } catch (Exception e) { }
		}
	}
	
	/**
	 * Counts non-hidden unassessed rows; this query does not check ToDelete, and any error counts
	 * as 0.
	 */
	public static int getUnassessedEventsCountForPlayer(int playerID) {
		DatabaseHelper dbHelper = new DatabaseHelper();
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		try {
			db = dbHelper.getReadableDatabase();
			
			cur = db.query("Events", null, "PlayerID = " + playerID 
											+ " AND Assessed = 0" 
											+ " AND Hidden = 0", null, null,
											null, "Time DESC");
			
			return cur.getCount();
		} catch (Exception e) {
			return 0;
		} finally {
			try { cur.close(); } catch (Exception e) { }
			try { if(db.isOpen()) db.close(); } catch (Exception e) { }
		}
	}
	
	/**
	 * Marks every row in the table as uploaded. This has no catch, so a database error reaches the
	 * caller, and it needs dbHelper set by an earlier constructor.
	 */
	public static void setAllEventsUploaded() {
		SQLiteDatabase db = null;
		
		try {
			db = dbHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.clear();
			
	        values.put("Uploaded", true);
	        
	        db.update("Events", values, null, null);
		} finally {
			try { if(db.isOpen()) db.close(); } catch (Exception e) { }
		}
	}
	
	public static Event getLastUnassessedEvent() {
		DatabaseHelper dbHelper = new DatabaseHelper();
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		try {
			db = dbHelper.getReadableDatabase();
			
			cur = db.query("Events", null, "Assessed = 0" + " AND Hidden = 0" 
											+ " AND ToDelete = 0", null, null,
											null, "Time DESC");
			if(cur.getCount() <= 0) return null;
			
			cur.moveToFirst();
			
			return new Event(cur);
		} catch (Exception e) {
			return null;
		} finally {
			try { cur.close(); } catch (Exception e) { }
			try { if(db.isOpen()) db.close(); } catch (Exception e) { }
		}
	}
	
	/**
	 * Writes the given symptom columns to this event's row, and when playerHas is true also puts
	 * HasSymptoms into the same ContentValues, so the caller's object gains that key, and updates
	 * the Player row. Then symptomList is synced with the values. Errors are printed and otherwise
	 * ignored.
	 */
	public void setSymptoms(ContentValues data, boolean playerHas) {
		SQLiteDatabase db = null;
		
		try {
			db = dbHelper.getWritableDatabase();
			
			db.update("Events", data, "EventID = " + eventID, null);
			if(playerHas) {
				data.put("HasSymptoms", true);
				db.update("Player", data, "PlayerID = " + playerID, null);
			}
			
			for(int i = 0; i < DatabaseHelper.SYMPTOM.length; i ++) {
				try {
					// getAsBoolean returns null for absent keys, and unboxing that null throws;
					// the catch skips those symptoms. A symptom is listed once, and a cleared one
					// leaves the list.
					if(data.getAsBoolean(DatabaseHelper.SYMPTOM[i])) {
						if(!symptomList.contains(i))
							symptomList.add(i);
					} else {
						symptomList.remove((Integer) i);
					}
				} catch (NullPointerException e) { }
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if(db.isOpen()) db.close(); } catch (Exception e) { }
		}
	}
	
	public void setSymptoms(ContentValues data) {
		setSymptoms(data, true);
	}
	
	/**
	 * Returns the live list, so changes the caller makes to it change this event's symptoms in
	 * memory.
	 */
	public List<Integer> getSymptoms() {
		return symptomList;
	}
	
	/**
	 * Always sets diagnosed to true; the argument sets only the result that isConcussion returns.
	 */
	public void setDiagnosed(boolean result) {
		diagnosed = true;
		this.result = result;
	}
	
	public void setAssessed() {
		assessed = true;
	}
	
	public void setAssessed(Boolean assessed) {
		this.assessed = assessed;
	}
	
	/**
	 * Also marks the event assessed, so it drops out of the unassessed queries, which filter on
	 * Assessed = 0.
	 */
	public void setHidden() {
		hidden = true;
		assessed = true;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public void setRawData(String data) {
		rawData = data;
	}
	
	public void setHIC(float HIC) {
		this.HIC = HIC;
	}
	
	public void setGyro(int gyro) {
		this.gyro = gyro;
	}
	
	public void setForceSevere() {
		forceSevere = true;
	}
	
	public void setRealMagnitude(float magnitude) {
		this.realMagnitude = magnitude;
	}
	
	public void setRealDirection(int direction) {
		this.realDirection = direction;
	}
	
	public Boolean isForceSevere() {
		return forceSevere;
	}
	
	public String getRawData() {
		return rawData;
	}
	
	public int getEventID() {
		return eventID;
	}
	
	public int getPlayerID() {
		return playerID;
	}
	
	public float getMagnitude() {
		return magnitude;
	}
	
	public float getHIC() {
		return HIC;
	}
	
	public int getGyro() {
		return gyro;
	}
	
	public float getRealMagnitude() {
		return realMagnitude;
	}
	
	public int getRealDirection() {
		return realDirection;
	}
	
	/**
	 * Requires getRawData to be non-null. Characters other than digits and commas are removed, so
	 * signs are lost, and the rest must split into exactly 25 fields. Four fields chosen by axis
	 * are combined linearly with the helmet's coefficients, and the result replaces magnitude in
	 * memory only.
	 */
	public boolean calculateMagnitudeGs(Player player) {
		String[] tempValues = getRawData().replaceAll("[^0-9,]","").split(",");

		if (tempValues.length == 25) {
			int xMax = 0, yMax = 0, zMax = 0, rMax = 0;

			try {
				// The field positions follow axis: for axis 1 they are 6, 13, 14 and 15, and for
				// axis 4 they are 9, 22, 23 and 24, the last field. An empty field also throws
				// NumberFormatException and gives false.
				xMax = Integer.parseInt(tempValues[axis + 5]);
				yMax = Integer.parseInt(tempValues[axis * 3 + 10]);
				zMax = Integer.parseInt(tempValues[axis * 3 + 11]);
				rMax = Integer.parseInt(tempValues[axis * 3 + 12]);
			} catch (NumberFormatException nfe) {
				return false;
			}
			
			Helmet helmet = Helmets.getHelmet(player.getHelmetID());
			if(helmet == null) helmet = Helmets.getDefaultHelmet();
			
			// If the player's helmet has no coefficients for this axis, the default helmet's are
			// used; coefficients[4] is a constant term added to the sum.
			float[] coefficients = helmet.getSensorCoefficients(axis);
			if(coefficients == null) coefficients = Helmets.getDefaultHelmet().getSensorCoefficients(axis);
			
			float newMagnitude = coefficients[0] * xMax 
					+ coefficients[1] * yMax 
					+ coefficients[2] * zMax 
					+ coefficients[3] * rMax
					+ coefficients[4];
			
			setMagnitude(newMagnitude);
			return true;
		} else {
			return false;
		}		
	}

	/**
	 * Among fields 14, 17, 20 and 23 (i from 1 to 4) it picks the i with the largest value; if all
	 * are 0 the result is 0. Fields that do not parse throw NumberFormatException to the caller.
	 * The player argument is not read, and magnitude is not changed.
	 */
	public int calculateDirection(Player player) {
		String[] tempValues = rawData.replaceAll("[^0-9,]","").split(",");

		if (tempValues.length == 25) {
			int maxWindowSize = 0;
			int firstToCross = 0;
			boolean tie = false;

			for (int i=1; i < 5; i++) {
				if (Integer.parseInt(tempValues[i * 3 + 11]) > maxWindowSize) {
					maxWindowSize = Integer.parseInt(tempValues[i * 3 + 11]);
					firstToCross = i;
					tie = false;
				} else if ((Integer.parseInt(tempValues[i * 3 + 11]) == maxWindowSize) && maxWindowSize != 0) {
					tie = true;
				}
			}

			if (tie == true) { // there was a tie, so break tie using FTC
				int leastFTC = Integer.MAX_VALUE;
				// Every i whose field i*3+12 is nonzero takes part in the tie-break, not only the
				// tied ones, and the one with the smallest value at field i wins; if none are
				// nonzero, the first maximum stays.
				for (int i = 1; i < 5; i++) {
					if (Integer.parseInt(tempValues[i * 3 + 12]) != 0) {
						int temp = Integer.parseInt(tempValues[i]);
						if (temp < leastFTC) {
							leastFTC = temp;
							firstToCross = i;
						}
					}
				}
			}
			
			this.axis = firstToCross;
			// Updates the cached direction from the new axis through the player's helmet, so the
			// display text follows the new axis.
			direction = getDirection();
			return firstToCross;
		} else {
			return UNKNOWN;
		}
	}
	
	/**
	 * Picks the axis whose absolute value is strictly the largest; for example, (-5, 3, 2) gives
	 * FRONT and (2, -7, 1) gives LEFT. Any tie for largest, or a zero on the winning axis, leaves
	 * TOP.
	 */
	public int calculateDirection(int maxX, int maxY, int maxZ) {
		int direction = TOP;
		
		if(Math.abs(maxX) > Math.abs(maxY) && Math.abs(maxX) > Math.abs(maxZ)) {
			if(maxX < 0) {direction = FRONT;}
			else if(maxX > 0) {direction = REAR;}
		} else if(Math.abs(maxY) > Math.abs(maxX) && Math.abs(maxY) > Math.abs(maxZ)) {
			if(maxY > 0) {direction = RIGHT;}
			else if(maxY < 0) {direction = LEFT;}
		} else if(Math.abs(maxZ) > Math.abs(maxX) && Math.abs(maxZ) > Math.abs(maxY)) {
			direction = TOP;
		}
		
		this.axis = direction;
		this.direction = getDirection();
		
		return direction;
	}
	
	public int getDirectionText(boolean just_side) {
		return getDirectionText(getDirection(), just_side, this);
	}
	
	public int getRealDirectionText() {
		return getDirectionText(realDirection, false, this);
	}
	
	/**
	 * When the event is flagged as new version, the direction argument is ignored and the
	 * helmet-mapped direction of the event is used instead; both instance overloads pass this
	 * event.
	 */
	public static int getDirectionText(int direction, boolean just_side, Event impact) {
		int directionTextID = 0;
		
		int dir = direction;
		if(impact.isNewVersion()) dir = impact.getDirection();
		
		switch(dir) {
			case TOP: directionTextID = R.string.Top; break;
			case RIGHT: directionTextID = just_side ? R.string.Side : R.string.Right; break;
			case LEFT: directionTextID = just_side ? R.string.Side : R.string.Left; break;
			case REAR: directionTextID = R.string.Rear; break;
			case FRONT: directionTextID = R.string.Front; break;
			default:
				directionTextID = R.string.Unknown;
				break;
		}
		
		return directionTextID;
	}
	
	public int getMagnitudeImage() {
		// A forced-severe flag overrides the magnitude and always gives the orange image.
		if(forceSevere) return R.drawable.atn_orange;
		
		return (magnitude < MAJOR_THRESHHOLD) ? R.drawable.atn_yellow : R.drawable.atn_orange;
	}
	
	/**
	 * Loads the player to find the helmet, falls back to the default helmet when none is found,
	 * maps axis through it and caches the result in direction; each call reads the database again.
	 */
	public int getDirection() {
		Helmet helmet = Helmets.getHelmet(new Player(playerID).getHelmetID());
		if(helmet == null) helmet = Helmets.getDefaultHelmet();
		
		direction = helmet.getDirection(axis);
		return direction;
	}
	
	public Time getTime() {
		return time;
	}
	
	public void setTime(Time time) {
		this.time = time;
	}
	
	public String getFriendlyTime(Context context) {
		Time nowTime = new Time();
		nowTime.setToNow();
		
		// Days are compared by Julian day in each Time's own offset, so an event at 23:50 seen at
		// 00:10 counts as yesterday.
		int daysAgo = Time.getJulianDay(nowTime.toMillis(false), nowTime.gmtoff) - Time.getJulianDay(time.toMillis(false), time.gmtoff);
		
		if(daysAgo == 0) {
			// Within the same hour it shows either a just-now message or the minute difference;
			// for example, 14:02 seen at 14:05 gives 3. Any different hour on the same day shows
			// the clock time.
			if(time.hour == nowTime.hour) return time.minute == nowTime.minute ? context.getString(R.string.JustAMomentAgo) : context.getString(R.string.MinutesAgoBefore) + String.valueOf(nowTime.minute - time.minute) + " " + context.getString(R.string.MinutesAgoAfter);
			else return time.format(context.getString(R.string.TodayAt) + " %l:%M %P");
		} else if(daysAgo == 1) return time.format(context.getString(R.string.YesterdayAt) + " %l:%M %P");
		else return time.format("%a %b %e, %Y at %l:%M %P");
	}
	
	public boolean isConcussion() {
		return result;
	}
	
	public boolean isAssessed() {
		return assessed;
	}
	
	public boolean isUploaded() {
		return uploaded;
	}
	
	public void setUploaded() {
		uploaded = true;
	}
	
	public boolean isDiagnosed() {
		return diagnosed;
	}
	
	public String getPhysicianName() {
		return physicianName;
	}
	
	public String getNotes() {
		return notes;
	}
	
	public boolean exists() {
		return exists;
	}
	
	public boolean isBrokenSensor() {
		return brokenSensor;
	}
	
	public void setMagnitude(float magnitude) {
		this.magnitude = magnitude;
	}
	
	public void setAxis(int axis) {
		this.axis = axis;
	}
	
	public void setResult(boolean result) {
		this.result = result;
	}
	
	public void setPhysicianName(String name) {
		this.physicianName = name;
	}
	
	public int getCloudID() {
		return cloudID;
	}

	public void setCloudID(int cloudID) {
		this.cloudID = cloudID;
	}

	public boolean isCloudUploaded() {
		return cloudUploaded;
	}

	public void setCloudUploaded(boolean cloudUploaded) {
		this.cloudUploaded = cloudUploaded;
	}
	
	/**
	 * The text "null" is stored as a real null, so the string form of a missing note does not come
	 * back as text. A null argument throws NullPointerException.
	 */
	public void setNotes(String notes) {
		if(notes.equals("null")) this.notes = null;
		else this.notes = notes;
	}
	
	/**
	 * Sets only the field in memory; flagForDelete is what writes ToDelete to the row.
	 */
	public void setToDelete(boolean value) {
		toDelete = value;
	}

	public boolean isNewVersion() {
		return newVersion;
	}
	
	public void setVersion(boolean newVersion) {
		this.newVersion = newVersion;
	}
	
	/**
	 * getAllEvents(false) adds no Hidden filter, so hidden rows are in the list, and each hidden
	 * one is flagged; unhidden rows are left as they are.
	 */
	public static void flagDiscardsForDelete() {
		ArrayList<Event> impacts = getAllEvents(false);
		if(impacts == null) return;
		
		for(Event impact : impacts) {
			if(impact.isHidden()) impact.flagForDelete();
		}
	}
	
	/**
	 * Sets ToDelete on this event's row, which removes it from every query that filters on
	 * ToDelete = 0. The row stays in the table until deleteEvent removes it. Errors return
	 * silently after the database is closed.
	 */
	public void flagForDelete() {
		toDelete = true;
		
		SQLiteDatabase db = null;
		
		try {
			
			db = dbHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.clear();
			
            values.put("ToDelete", true);
            int rows = db.update("Events", values, "EventID = " + eventID, null);
            
            if(rows == 0){
            	Log.e("Flag Impact", "No rows were updated.");
            } else {
            	Log.d("Flag Impact", "update Success on " + rows + "rows. PlayerID: " + playerID);
            }
		} catch (Exception e) {
			return;
		} finally {
			try { if(db.isOpen()) db.close(); } catch (Exception e) { }
		}
		
	}
	
	/* Parcelable stuff */
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(eventID);
		
		out.writeInt(cloudID);
		out.writeInt(playerID);
		
		out.writeFloat(magnitude);
		out.writeFloat(HIC);
		out.writeInt(gyro);
		// The parcel carries axis, the value stored in the Direction column; newVersion and
		// toDelete are not carried.
		out.writeInt(axis);
		
		// Time goes into the parcel as milliseconds and is restored with Time.set, so it keeps the
		// millisecond precision that the database column drops.
		out.writeLong(time.toMillis(false));
		
		out.writeInt(result ? 1 : 0);
		out.writeInt(assessed ? 1 : 0);
		out.writeInt(diagnosed ? 1 : 0);
		
		out.writeString(physicianName);
		
		out.writeInt(hidden ? 1 : 0);
		out.writeInt(uploaded ? 1 : 0);
		out.writeInt(forceSevere ? 1 : 0);
		
		out.writeString(notes);
		
		out.writeFloat(realMagnitude);
		out.writeInt(realDirection);
		
		out.writeString(rawData);
		
		// Every value below must be read back in this same order in readParcelableData; adding or
		// moving a field in only one of the two methods shifts every later read.
		out.writeList(symptomList);
		
		out.writeInt(exists ? 1: 0);
		out.writeInt(brokenSensor ? 1: 0);
		out.writeInt(cloudUploaded ? 1: 0);
	}
	
	private void readParcelableData(Parcel in) {
		eventID = in.readInt();
		cloudID = in.readInt();
		playerID = in.readInt();
		
		magnitude = in.readFloat();
		HIC = in.readFloat();
		gyro = in.readInt();
		axis = in.readInt();
		
		time.set(in.readLong());
		
		result = in.readInt() == 1;
		assessed = in.readInt() == 1;
		diagnosed = in.readInt() == 1;
		
		physicianName = in.readString();
		
		hidden = in.readInt() == 1;
		uploaded = in.readInt() == 1;
		forceSevere = in.readInt() == 1;
		
		notes = in.readString();
		
		realMagnitude = in.readFloat();
		realDirection = in.readInt();
		
		rawData = in.readString();
		
		// Appends to the list made by the field initializer, which starts empty for a new object,
		// so the result matches the sent list.
		in.readList(symptomList, null);
		
		exists = in.readInt() == 1;
		brokenSensor = in.readInt() == 1;
		cloudUploaded = in.readInt() == 1;
	}
	
	/**
	 * this() comes first so that time is non-null before readParcelableData calls set on it, and
	 * so that dbHelper is set for later database calls.
	 */
	private Event(Parcel in) {
		this();
		readParcelableData(in);
	}
	
	/**
	 * Parcelable requires this public static field named CREATOR to rebuild an Event from a parcel
	 * and to make typed arrays.
	 */
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		
		@Override
		public Event createFromParcel(Parcel source) {
			return new Event(source);
		}
		

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};

}
