package com.Garvorix.Shockbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * One row of the Player table. Setters change only memory, and submitChanges() writes the fields
 * back. The object can also be passed in a Parcel.
 */
public class Player implements Parcelable {

	private static final String CLASS_TAG = "Player";
	private static final boolean D = false;
	
	//DB variables
	private static DatabaseHelper dbHelper;
	
	//instance variables 
	private int playerID,
				cloudID,
				helmetID,
				number,
				age,
				shockboxBattery,
				hitCountResetTime,
				numUnassessedEvents;
	private String fname,
				   lname,
				   level,
				   sex,
				   stateProvince,
				   mac;
	private boolean hasShockboxV2,
					uploaded,
					toDelete;
	private Time lastBatteryUpdate;

	/**
	 * Every other constructor runs this first. lastBatteryUpdate must exist before any read fills
	 * it by calling set().
	 */
	private Player() {
		lastBatteryUpdate = new Time();
		numUnassessedEvents = 0;
		toDelete = false;
		
		// dbHelper is static and replaced by each new instance. The static query methods use a
		// local helper instead.
		dbHelper = new DatabaseHelper();
	}
	
	public Player(int playerID) {
		this();
		getPlayer(playerID);
	}
	
	public Player(Cursor cur) {
		this();
		getPlayer(cur);
	}
	
	public Player(String mac) {
		this();
		getPlayer(mac);
	}
	
	/**
	 * The row is inserted during construction. If the insert fails, playerID stays 0, and later
	 * updates keyed on PlayerID match no row.
	 */
	public Player(String mac, String fname, String lname, int number, String level, int age, 
				  String sex, String stateProv, int helmetID) {
		this();
		//normalize "null"/empty MACs and correct negatives
		if(mac != null)
			mac = (mac.toLowerCase().equals("null") || mac.equals("")) ? null : mac;
		// Negatives become 0. For example, -5 becomes 0.
		number = number < 0 ? 0 : number;
		age = age < 0 ? 0 : age;
		
		createPlayer(mac, fname, lname, number, level, age, sex, stateProv, helmetID);
	}
	
	/**
	 * Private method which gets the player associated with the playerID parameter.
	 * 
	 * @param playerID
	 * @return true if the player was found, false otherwise
	 */
	private boolean getPlayer(int playerID) {
		SQLiteDatabase db = null;
        Cursor cur = null;
        
        try {
        	db = dbHelper.getReadableDatabase();
        	cur = db.query("Player",					//table
					       null,					//return all columns
					       "PlayerID = "+playerID,	//selection
					       null,					//selection args
					       null, 					//groupBy (only applies if using aggregators)
					       null, 					//having (only applies if using aggregators)
					       null);					//orderBy
        	//if row exists get all columns
        	if(cur.getCount() <= 0)
        		return false;
        	
        	// playerID is set only once the row is found. A missing row leaves it at 0.
        	this.playerID = playerID;
        	
        	// Only the first matching row is read.
        	cur.moveToFirst();
    		cloudID = cur.getInt(cur.getColumnIndex("CloudID"));
        	helmetID = cur.getInt(cur.getColumnIndex("HelmetID"));
        	mac = cur.getString(cur.getColumnIndex("Mac"));
        	// Any nonzero integer counts as true, matching how booleans are written back.
        	hasShockboxV2 = cur.getInt(cur.getColumnIndex("ShockboxV2")) == 0 ? false : true;
        	fname = cur.getString(cur.getColumnIndex("FName"));
        	lname = cur.getString(cur.getColumnIndex("LName"));
        	number = cur.getInt(cur.getColumnIndex("Number"));
        	level = cur.getString(cur.getColumnIndex("SkillText"));
        	// SkillText wins. The numeric Skill column is only turned into text for the current
        	// sport when SkillText is null. Writes always store Skill 0.
        	if(level == null) {
        		level = getLevelText(cur.getInt(cur.getColumnIndex("Skill")), ShockboxApplication.getContext());
        	}
        	age = cur.getInt(cur.getColumnIndex("Age"));
        	sex = cur.getString(cur.getColumnIndex("Sex"));
        	stateProvince = cur.getString(cur.getColumnIndex("StateProvince"));
        	shockboxBattery = cur.getInt(cur.getColumnIndex("ShockboxBattery"));
        	// LastBatteryUpdate is stored in seconds. Multiplying by 1000L does the math in long,
        	// so a value such as 1,500,000,000 s becomes 1,500,000,000,000 ms without int
        	// overflow.
        	lastBatteryUpdate.set(cur.getInt(cur.getColumnIndex("LastBatteryUpdate")) * 1000L);
        	hitCountResetTime = cur.getInt(cur.getColumnIndex("HitCountResetTime"));
        	uploaded = cur.getInt(cur.getColumnIndex("CloudUploaded")) == 0 ? false : true;
        	toDelete = cur.getInt(cur.getColumnIndex("ToDelete")) == 0 ? false : true;
        	
        	return true;
        }
        catch(Exception e) {
        	if(D)
        		e.printStackTrace();
        }
        finally {
        	// Each close is in its own try, so a null cursor, when the query threw, does not stop
        	// the database from being closed.
        	try {
        		cur.close();
        	} catch(Exception e) { if(D) e.printStackTrace(); }
        	try {
        		if(db.isOpen())
        			db.close();
        	} catch(Exception e) { if(D) e.printStackTrace();  }
        }
        
        return false;
	}
	
	/**
	 * This reads the cursor's current row without moving it. The caller positions the cursor and
	 * closes it. Exceptions reach the caller.
	 */
	private void getPlayer(Cursor cur) {
		playerID = cur.getInt(cur.getColumnIndex("PlayerID"));
		cloudID = cur.getInt(cur.getColumnIndex("CloudID"));
		mac = cur.getString(cur.getColumnIndex("Mac"));
		hasShockboxV2 = cur.getInt(cur.getColumnIndex("ShockboxV2")) == 0 ? false : true;
		helmetID = cur.getInt(cur.getColumnIndex("HelmetID"));
		fname = cur.getString(cur.getColumnIndex("FName"));
		lname = cur.getString(cur.getColumnIndex("LName"));
		number = cur.getInt(cur.getColumnIndex("Number"));
		level = cur.getString(cur.getColumnIndex("SkillText"));
        if(level == null) {
        	level = getLevelText(cur.getInt(cur.getColumnIndex("Skill")), ShockboxApplication.getContext());
        }
		age = cur.getInt(cur.getColumnIndex("Age"));
		sex = cur.getString(cur.getColumnIndex("Sex"));
		stateProvince = cur.getString(cur.getColumnIndex("StateProvince"));
		shockboxBattery = cur.getInt(cur.getColumnIndex("ShockboxBattery"));
    	lastBatteryUpdate.set(cur.getInt(cur.getColumnIndex("LastBatteryUpdate")) * 1000L);
		hitCountResetTime = cur.getInt(cur.getColumnIndex("HitCountResetTime"));
    	uploaded = cur.getInt(cur.getColumnIndex("CloudUploaded")) == 0 ? false : true;
    	toDelete = cur.getInt(cur.getColumnIndex("ToDelete")) == 0 ? false : true;
	}
	
	/**
	 * Private method which gets the player associated with the mac parameter.
	 * 
	 * @param mac
	 * @return true if the player was found, false otherwise
	 */
	private boolean getPlayer(String mac) {
		SQLiteDatabase db = null;
        Cursor cur = null;
        
        try {
        	db = dbHelper.getReadableDatabase();
        	// String.valueOf(null) is the text "null", so a null mac matches only a stored literal
        	// "null", never SQL NULL.
        	cur = db.query("Player",			//table
					       null,				//return all columns
					       "Mac = ?",			//selection
					       new String[] { String.valueOf(mac) },	//selection args
					       null, 				//groupBy (only applies if using aggregators)
					       null, 				//having (only applies if using aggregators)
					       null);				//orderBy
        	//if row exists get all columns
        	if(cur.getCount() <= 0)
        		return false;
        	
        	cur.moveToFirst();
        	
        	playerID = cur.getInt(cur.getColumnIndex("PlayerID"));
    		cloudID = cur.getInt(cur.getColumnIndex("CloudID"));
        	helmetID = cur.getInt(cur.getColumnIndex("HelmetID"));
        	this.mac = mac;
        	hasShockboxV2 = cur.getInt(cur.getColumnIndex("ShockboxV2")) == 0 ? false : true;
        	fname = cur.getString(cur.getColumnIndex("FName"));
        	lname = cur.getString(cur.getColumnIndex("LName"));
        	number = cur.getInt(cur.getColumnIndex("Number"));
        	level = cur.getString(cur.getColumnIndex("SkillText"));
        	if(level == null) {
        		level = getLevelText(cur.getInt(cur.getColumnIndex("Skill")), ShockboxApplication.getContext());
        	}
        	age = cur.getInt(cur.getColumnIndex("Age"));
        	sex = cur.getString(cur.getColumnIndex("Sex"));
        	stateProvince = cur.getString(cur.getColumnIndex("StateProvince"));
        	shockboxBattery = cur.getInt(cur.getColumnIndex("ShockboxBattery"));
        	lastBatteryUpdate.set(cur.getInt(cur.getColumnIndex("LastBatteryUpdate")) * 1000L);
        	hitCountResetTime = cur.getInt(cur.getColumnIndex("HitCountResetTime"));
        	uploaded = cur.getInt(cur.getColumnIndex("CloudUploaded")) == 0 ? false : true;
        	toDelete = cur.getInt(cur.getColumnIndex("ToDelete")) == 0 ? false : true;
        	
        	return true;
        }
        catch(Exception e) {
        	if(D)
        		e.printStackTrace();
        }
        finally {
        	try {
        		cur.close();
        	} catch(Exception e) { if(D) e.printStackTrace(); }
        	try {
        		if(db.isOpen())
        			db.close();
        	} catch(Exception e) { if(D) e.printStackTrace();  }
        }
        
        return false;
	}
	
	/**
	 * Private method which creates a player in the Player table with the parameterized
	 * data.
	 * 
	 * @param mac
	 * @param fname
	 * @param lname
	 * @param number
	 * @param level
	 * @param age
	 * @param sex
	 * @param stateProv
	 * @return true if the player was inserted, false otherwise
	 */
	private boolean createPlayer(String mac, String fname, String lname, int number, String level, 
			int age, String sex, String stateProv, int helmetID) {
		SQLiteDatabase db = null;
		
		//check passed in data
		if(lname == null)
			return false;
		// Each check has its own try, so a null argument throws inside it and stays null.
		try {
			mac = mac.equals("null") ? null : mac;
		} catch(Exception e) {  }
		try {
			fname = fname.equals("null") ? null : fname;
		} catch(Exception e) {  }
		try {
			sex = sex.equals("null") ? null : sex;
		} catch(Exception e) {  }
		try {
			stateProv = stateProv.equals("null") ? null : stateProv;
		} catch(Exception e) {  }
		
		try {
			db = dbHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.clear();
			values.put("HelmetID", helmetID);
			values.put("Mac", mac);
			values.put("FName", fname);
			values.put("LName", lname);
			values.put("Number", number);
			values.put("Skill", 0);
			values.put("SkillText", level);
			values.put("Age", age);
			values.put("Sex", sex);
			values.put("StateProvince", stateProv);
			// Battery values are still what this() left: 0, which getShockboxBattery() treats as
			// no reading.
			values.put("ShockboxBattery", shockboxBattery);
			// Stored in seconds, the reverse of the *1000L used on read.
			values.put("LastBatteryUpdate", lastBatteryUpdate.toMillis(false)/1000L);
			
			// insertOrThrow throws on failure, so the catch returns false. Fields are copied only
			// after the insert succeeds.
			playerID = (int) db.insertOrThrow("Player", null, values);
			
			this.mac = mac;
			this.fname = fname;
			this.lname = lname;
			this.number = number;
			this.level = level;
			this.age = age;
			this.sex = sex;
			this.stateProvince = stateProv;
			this.helmetID = helmetID;
		}
		catch(Exception e) {
			if(D)
				e.printStackTrace();
			return false;
		}
		finally {
			try {
				// db is null if opening threw. The resulting exception is caught here.
				if(db.isOpen())
					db.close();
			} catch(Exception e) { if(D) e.printStackTrace();  }
		}
		
		return true;
	}
	
	/**
	 * This method submits all changes made to the Player for the database. This must be called 
	 * after calling setter methods to persist data stored in this player.
	 * 
	 * @return true if a row was updated, false otherwise
	 */
	public boolean submitChanges() {
		SQLiteDatabase db = null;
		
		//check the player's lname
		if(lname == null)
			return false;
		
		try {
			db = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.clear();
			values.put("CloudID", cloudID);
			values.put("HelmetID", helmetID);
			values.put("Mac", mac);
			values.put("ShockboxV2", hasShockboxV2);
			values.put("FName", fname);
			values.put("LName", lname);
			values.put("Number", number);
			values.put("Skill", 0);
			values.put("SkillText", level);
			values.put("Age", age);
			values.put("Sex", sex);
			values.put("StateProvince", stateProvince);
			values.put("ShockboxBattery", shockboxBattery);
			values.put("LastBatteryUpdate", lastBatteryUpdate.toMillis(false)/1000L);
			values.put("HitCountResetTime", hitCountResetTime);
			values.put("CloudUploaded", uploaded);
			values.put("ToDelete", toDelete);

			// A playerID of 0 matches no row, so this returns false.
			int numAffected = db.update("Player", 
					values, 
					"PlayerID = "+playerID, 
					null);
			if(numAffected == 0)
				return false;

		} catch(Exception e) {
			if(D)
				e.printStackTrace();
			return false;
		}
		finally{
			try {
				if(db.isOpen())
					db.close();
			} catch(Exception e) { if(D) e.printStackTrace();  }
		}

		return true;
	}
	
	/**
	 * Static method used to create and return a Player object with the information obtained from the 
	 * cloud ID parameterized.
	 * 
	 * @param cloudID
	 * @return
	 * the matching Player, or null if none was found
	 */
	public static Player getPlayerUsingCloudID(int cloudID) {
		SQLiteDatabase db = null;
		DatabaseHelper dbHelper = new DatabaseHelper();
        Cursor cur = null;
        
        try {
        	db = dbHelper.getReadableDatabase();
        	cur = db.query("Player",					//table
					       null,					//return all columns
					       "CloudID = "+cloudID,	//selection
					       null,					//selection args
					       null, 					//groupBy (only applies if using aggregators)
					       null, 					//having (only applies if using aggregators)
					       null);					//orderBy
        	//if row exists get all columns
        	if(cur.getCount() <= 0)
        		return null;
        	
        	// If several rows share a CloudID, only the first is used.
        	cur.moveToFirst();
    		// The row is read before the finally block closes the cursor.
    		return new Player(cur);
        }
        catch(Exception e) {
        	if(D)
        		e.printStackTrace();
        }
        finally {
        	try {
        		cur.close();
        	} catch(Exception e) { if(D) e.printStackTrace(); }
        	try {
        		if(db.isOpen())
        			db.close();
        	} catch(Exception e) { if(D) e.printStackTrace();  }
        }
        return null;
	}
	
	/**
	 * Deletes this Player along with its events and contacts from the database.
	 * 
	 * @return true if the player row was deleted, false otherwise
	 */
	public boolean deletePlayer() {
		SQLiteDatabase db = null;
		
		try {
			db = dbHelper.getWritableDatabase();
			// Events and contacts are deleted first, outside a transaction. They stay deleted even
			// if the Player delete below affects no row.
			db.delete("Events", "PlayerID = "+playerID, null);
			db.delete("Contacts", "PlayerID = "+playerID, null);
			if(db.delete("Player", "PlayerID = "+playerID, null) == 0)
				return false;
			
			// In-memory fields are cleared only after the row is gone.
			playerID = 0;
			mac = null;
			fname = null;
			lname = null;
			number = 0;
			level = null;
			age = 0;
			sex = null;
			stateProvince = null;
			lastBatteryUpdate = null;
		}
		catch (Exception e) {
			if(D)
				e.printStackTrace();
			return false;
		}
		finally {
			try {
				if(db.isOpen())
					db.close();
			} catch(Exception e) { if(D) e.printStackTrace(); }
		}
		
		return true;
	}
	/**
	 * Flags this Player and its events for deletion and clears the player's
	 * Shockbox MAC in the database.
	 */
	public void flagForDelete() {
		//Flag this player for delete
		toDelete = true;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			
			values.clear();
			
			values.put("ToDelete", true);
	        // The database Mac becomes an empty string while the in-memory mac is left as it is.
	        // getShockboxName() treats empty and null alike.
	        values.put("Mac", "");
	        
			// If the Player row was not updated, its events are left unflagged.
			if(db.update("Player", values, "PlayerID = "+playerID, null) == 0)//Update return value is the number of rows affected
					return;
			//Flag all Events to be deleted
			values.clear();
			values.put("ToDelete", true);
			int numUpdated = db.update("Events", values, "PlayerID = "+playerID, null);
			if(numUpdated == 0)//Update return value is the number of rows affected
					return;
		} catch(Exception e) {
			if(D)
				e.printStackTrace();
			return;
		}
		finally {
			try {
				if(db.isOpen())
					db.close();
			} catch(Exception e) { if(D) e.printStackTrace(); }
		}
	}
	
	/**
	 * Sets the this players Shockbox MAC to null which indicates that they do not have a Shockbox.
	 */
	public void deleteDevice() {
		// Only memory changes. submitChanges() persists it.
		mac = null;
		shockboxBattery = Integer.MAX_VALUE;
	}
	
	/**
	 * Static method used to create and return an ArrayList Player objects which contains basic 
	 * information about ALL the players in the database. No order specified.
	 * 
	 * @return
	 */
	public static ArrayList<Player> getAllPlayers() {
		return getAllPlayers(null);
	}
	/**
	 * Static method used to create and return an SparseArray Player objects which contains basic 
	 * information about ALL the players in the database, keyed by player ID.
	 * 
	 * @return
	 */
	public static SparseArray<Player> getAllPlayersSparse() {
		SparseArray<Player> playerList = new SparseArray<Player>();
		SQLiteDatabase db = null;
       
        DatabaseHelper dbHelper = new DatabaseHelper();
        Cursor cur = null;
        
        try {
        	db = dbHelper.getReadableDatabase();
        	cur = db.query("Player",		//table
					       null,		//return all columns
					       null,		//selection
					       null,		//selection args
					       null, 		//groupBy (only applies if using aggregators)
					       null, 		//having (only applies if using aggregators)
					       null);		//orderBy
        	// An empty table returns null, not an empty map.
        	if(cur.getCount() <= 0)
        		return null;
        	
        	cur.moveToFirst();
        	while(!cur.isAfterLast()) {
	            Player player = new Player(cur);
	            // Keyed by PlayerID from the row.
	            playerList.put(player.getPlayerID(), player);
	            cur.moveToNext();
        	}
        	return playerList;
        }
        catch(Exception e) {
        	if(D)
        		e.printStackTrace();
        }
        finally {
        	try {
        		cur.close();
        	} catch(Exception e) { if(D) e.printStackTrace(); }
        	try {
        		if(db.isOpen())
        			db.close();
        	} catch(Exception e) { if(D) e.printStackTrace();  }
        }
        return null;
	}
	
	/**
	 * Static method used to create and return an ArrayList Player objects which contains basic 
	 * information about ALL the players in the database. The orderBy your specifying
	 * must follow the syntax "COLUMN_NAME [ASC/DESC]"
	 * 
	 * @param orderBy
	 * @return
	 */
	public static ArrayList<Player> getAllPlayers(String orderBy){
		ArrayList<Player> playerList = new ArrayList<Player>();
		SQLiteDatabase db = null;
       
        DatabaseHelper dbHelper = new DatabaseHelper();
        Cursor cur = null;
        
        try {
        	db = dbHelper.getReadableDatabase();
        	// orderBy goes straight into ORDER BY. Null leaves the order up to SQLite.
        	cur = db.query("Player",		//table
					       null,		//return all columns
					       null,		//selection
					       null,		//selection args
					       null, 		//groupBy (only applies if using aggregators)
					       null, 		//having (only applies if using aggregators)
					       orderBy);	//orderBy
        	// An empty table returns null, not an empty list.
        	if(cur.getCount() <= 0)
        		return null;
        	
        	cur.moveToFirst();
        	while(!cur.isAfterLast()) {
	            playerList.add(new Player(cur));
	            cur.moveToNext();
        	}
        	return playerList;
        }
        catch(Exception e) {
        	if(D)
        		e.printStackTrace();
        }
        finally {
        	try {
        		cur.close();
        	} catch(Exception e) { if(D) e.printStackTrace(); }
        	try {
        		if(db.isOpen())
        			db.close();
        	} catch(Exception e) { if(D) e.printStackTrace();  }
        }
        return null;
	}
	
	/**
	 * Method used to create and return an ArrayList Player objects which contains basic 
	 * information about the players in the database that are not flagged for deletion.
	 * This method will sort the list in the following order:
	 * 
	 * 		1.) Players with unassessed events first
	 * 		2.) Highest magnitude of unassessed events
	 * 		3.) Last Name in alphabetical order
	 * 
	 * 
	 * @return
	 */
	public static ArrayList<Player> getAllPlayersFullSort(){
		ArrayList<Player> playerList = new ArrayList<Player>();
		SQLiteDatabase db = null;
       
        DatabaseHelper dbHelper = new DatabaseHelper();
        Cursor cur = null;
        
        try {
        	db = dbHelper.getWritableDatabase();
        	// The select list must include every column that getPlayer(Cursor) reads by name, or
        	// the Player constructor fails for each row. stats.assessedcount is MIN(Assessed) over
        	// rows with Assessed = 0, so it is either 0 or NULL, and it is NULL only for players
        	// with no unassessed events. The CASE sorts 0 before NULL, so players with unassessed
        	// events come first. Ties are broken by the highest unassessed Magnitude, then by last
        	// name. Rows flagged ToDelete are left out here.
        	String query = "SELECT Player.PlayerID, Player.CloudID, Player.FName, Player.LName, Player.Mac, " +
        						  "Player.ShockboxV2, Player.Number, Player.Skill, Player.SkillText, Player.Age, Player.Sex, Player.StateProvince, " +
        	                      "Player.ShockboxBattery, Player.LastBatteryUpdate, Player.HelmetID, " +
        	                      "Player.HitCountResetTime, stats.assessedcount, topmag.magnitude, Player.CloudUploaded, Player.toDelete FROM Player "+

        	 "LEFT OUTER JOIN (SELECT PlayerID, " +
        	 "MIN(Assessed) AS assessedcount FROM Events WHERE Assessed = 0 GROUP BY PlayerID) AS stats "+
        	 "on Player.PlayerID = stats.PlayerID "+
        	 "LEFT OUTER JOIN (SELECT PlayerID,MAX(Magnitude) as magnitude FROM Events "+
        	 "WHERE Assessed = 0 GROUP BY PlayerID) AS topmag ON Player.PlayerID=topmag.PlayerID " +
        	 "WHERE Player.toDelete != 1 " +
        	 "ORDER BY CASE " +
        	 "WHEN stats.assessedcount Is NULL Then 1 Else 0 End,stats.assessedcount, "+ 
        	 "topmag.Magnitude DESC, Lname;";
        	
        	cur = db.rawQuery(query, null);
        	
        	if(cur.getCount() <= 0)
        		return null;
        	
        	cur.moveToFirst();
        	while(!cur.isAfterLast()) {
        		Player player = new Player(cur);
        		// This repeats the ToDelete exclusion in Java, so flagged rows stay out of the
        		// list even if the SQL filter changes.
        		if(!player.toDelete)
        			playerList.add(new Player(cur));
	            cur.moveToNext();
        	}
        	return playerList;
        }
        catch(Exception e) {
        	if(D)
        		e.printStackTrace();
        }
        finally {
        	try {
        		cur.close();
        	} catch(Exception e) { if(D) e.printStackTrace(); }
        	try {
        		if(db.isOpen())
        			db.close();
        	} catch(Exception e) { if(D) e.printStackTrace();  }
        }
        return null;
	}
	
	/**
	 * Static method used to reset the hit count of every player within the Players table
	 * by setting their hit count reset time to now.
	 * 
	 */
	public static void resetHitCountForAllPlayers() {
		SQLiteDatabase db = null;
       
        DatabaseHelper dbHelper = new DatabaseHelper();
        
        try {
        	db = dbHelper.getWritableDatabase();
        	
        	Time time = new Time();
			time.setToNow();
			long timeNow = time.toMillis(false)/1000L;
			
			ContentValues values = new ContentValues();
			values.clear();
			// Stored in seconds since the epoch.
			values.put("HitCountResetTime", timeNow);
			
        	// A null where clause updates every row. Player objects already in memory keep their
        	// old value, and their submitChanges() writes that old value back.
        	db.update("Player", values, null, null);
        }
        catch(Exception e) {
        	if(D)
        		e.printStackTrace();
        }
        finally {
        	try {
        		if(db.isOpen())
        			db.close();
        	} catch(Exception e) { if(D) e.printStackTrace();  }
        }
	}
	
	/**
	 * Method which returns the current number of recorded hits for the player since the last reset.
	 */
	public int getHitCountSinceReset() {
		ArrayList<Event> events = Event.getAllEventsForPlayerSince(playerID, false, hitCountResetTime);
		// A null list counts as zero hits.
		return events != null ? events.size() : 0;
	}
	
	/**
	 * Method which resets the hit count for this player.
	 */
	public void resetHitCount() {
		Time time = new Time();
		time.setToNow();
		// This changes memory only and is stored in seconds. Persist it with submitChanges().
		hitCountResetTime = (int) (time.toMillis(false)/1000L);
	}
	
	/**
	 * Returns the last recorded unassessed Event object from this player as object.
	 * 
	 * @return null if no matches, else event object
	 */
	public Event getLastUnassessedEvent() {
		return Event.getLastUnassessedEventForPlayer(playerID);
	}
	
	/**
	 * Returns the most recently recorded event from this player as object.
	 * 
	 * @return null if no matches, else event object
	 */
	public Event getLastEvent() {
		return Event.getLastEventForPlayer(playerID);
	}
	
	/**
	 * @return the playerID
	 */
	public int getPlayerID() {
		return playerID;
	}

	/**
	 * @return the cloudID
	 */
	public int getCloudID() {
		return cloudID;
	}

	/**
	 * @return the mac
	 */
	public String getMac() {
		return mac;
	}
	
	/**
	 * @return if this player has a SB V2
	 */
	public boolean hasShockboxV2() {
		return hasShockboxV2;
	}
	
	/**
	 * This method returns this player's Shockbox name. That name is
	 * the word "Shockbox-" followed by the last four hex digits of the MAC
	 * address of the Shockbox without colons.
	 * 
	 * @return
	 */
	public String getShockboxName() {
		String shockboxName = "";
		if(mac == null || mac.equals(""))
			return shockboxName;
		if(mac.length() == 4)
			shockboxName = "Shockbox-"+mac;
		else
			shockboxName = "Shockbox-"+mac.replaceAll(":", "").substring(8);
		return shockboxName;
	}
	
	/**
	 * @return the fname
	 */
	public String getFirstName() {
		return fname;
	}

	/**
	 * @return the lname
	 */
	public String getLastName() {
		return lname;
	}

	/**
	 * @return the number
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * @return the level
	 */
	public String getLevel() {
		return level;
	}
	
	/**
	 * Gets the description of the skill level passed in based on the users sport option.
	 * 
	 * @param level
	 * @return
	 */
	public String getLevelText(int level, Context c) {
		// With no sport preference saved, the hockey level names are used.
		String sport = PreferenceManager.getDefaultSharedPreferences(c).getString("Options_Sport", Constants.Hockey);
		String[] levels;
		if(sport.equals(Constants.Football))
			levels = c.getResources().getStringArray(R.array.SkillLevels_Football);
		else if(sport.equals(Constants.SkiSnowboard))
			levels = c.getResources().getStringArray(R.array.SkillLevels_SkiSnowboard);
		else
			levels = c.getResources().getStringArray(R.array.SkillLevels_Hockey);
		// Out-of-range levels, negative or at least the array length, give the Unknown string
		// instead of throwing.
		return (level < levels.length && level >= 0) ? levels[level] : c.getString(R.string.Unknown);
	}

	/**
	 * @return the age
	 */
	public int getAge() {
		return age;
	}

	/**
	 * @return the helmetID
	 */
	public int getHelmetID() {
		return helmetID;
	}
	
	/**
	 * @return the sex
	 */
	public String getSex() {
		return sex;
	}

	/**
	 * @return the stateProvince
	 */
	public String getStateProvince() {
		return stateProvince;
	}

	/**
	 * This method checks if the shockbox battery has a low enough level to return
	 * a true boolean value.
	 * 
	 * @return
	 */
	public boolean hasLowBattery() {
		// MAX_VALUE, which means no or stale data, is never low.
		return getShockboxBattery() <= 10;
	}
	/**
	 * If there is no battery info associated with this shockbox (a stored value <= 0)
	 * MAX_INT is returned. The battery level is adjusted based on the amount of time
	 * since the last update.
	 * 
	 * 
	 * @return the shockboxBattery
	 */
	public int getShockboxBattery() {
		if(shockboxBattery <= 0)
			return Integer.MAX_VALUE;
		
		int battery = 0;
		
		if(hasShockboxV2)
			battery = (int) ((shockboxBattery-147)*2.5);
		else
			battery = (int) ((shockboxBattery-177)*2.57);
		
		
		Time now = new Time();
		now.setToNow();
		int nowMinutes = (int) (now.toMillis(false)/60000L);
		int updateMinutes = (int) (lastBatteryUpdate.toMillis(false)/60000L);
		//time diff in minutes
		int timeDifference = nowMinutes - updateMinutes;
		//if it's been 7 days
		if(timeDifference/60 >= 168)
			return Integer.MAX_VALUE;
		
		if(hasShockboxV2)
			battery -= (timeDifference/60)*1;
		else
			battery -= (timeDifference/60)/12;
		//clamp to 0
		if(battery < 0)
			battery = 0;
		return battery;
		
	}
	
	/**
	 * @return the lastBatteryUpdate
	 */
	public Time getLastBatteryUpdate() {
		return lastBatteryUpdate;
	}
	
	/**
	 * Returns the number of unassessed events associated with this Player.
	 * 
	 * @return numUnassessedEvents
	 */
	public int getNumUnassessedEvents() {
		return numUnassessedEvents;
	}
	
	/**
	 * Returns the status of this players uploaded status to the cloud.
	 * 
	 * @return
	 */
	public Boolean isCloudUploaded() {
		return this.uploaded;
	}
	
	/**
	 * Takes a symptom column name and clears that symptom for this player in the
	 * database. HasSymptoms is cleared when no other symptom remains set.
	 * 
	 * @param symptom - must be a column name within DatabaseHelper.SYMPTOM
	 * 
	 */
	public void resolveSymptom(String symptom) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		try {
			db = dbHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.clear();
			//Clear symptom by setting it to false in the DB
			values.put(symptom, false);
			
			//Query database to check if there are any other symptoms
			cur = db.query("Player",
						   null,
						   "PlayerID = "+playerID,
						   null,
						   null,
						   null,
						   null);
			cur.moveToFirst();
			// HasSymptoms is cleared only if no column other than the one being resolved is still
			// 1. Example: if A and C are set, resolving C stops at A and leaves HasSymptoms alone.
			// If only C is set, the loop reaches the last index and clears it.
			for(int i=0; i<DatabaseHelper.SYMPTOM.length; i++) {
				//If another symptom is still set, keep HasSymptoms as it is
				if(cur.getInt(cur.getColumnIndex(DatabaseHelper.SYMPTOM[i])) == 1 && !DatabaseHelper.SYMPTOM[i].equals(symptom))
					break;
				//If the end of the list is reached, set HasSymptom to false
				else if(i == DatabaseHelper.SYMPTOM.length-1)
					values.put("HasSymptoms", false);
			}
			
			// Clearing the column and possibly HasSymptoms happen in one update. There is no catch
			// here, so errors reach the caller.
			db.update("Player", 
					  values, 
					  "PlayerID = "+playerID, 
					  null);
		}
		finally {
			try {
        		cur.close();
        	} catch(Exception e) { if(D) e.printStackTrace();  }
			try {
				if(db.isOpen())
					db.close();
			} catch(Exception e) { if(D) e.printStackTrace();  }
		}
	}
	
	/**
	 * Removes the symptom(s) based on the index passed in. The index is based on the ordering
	 * of the current symptom list associated with this player. That list will not match the 
	 * symptom resource. The ordering will typically be determined with the getSymptoms()[] 
	 * method which returns a String array instead of the ArrayList<Integer> in this situation.
	 * 
	 * The list is generated by adding true symptoms in order to an ArrayList and returning that
	 * list. If symptoms A, B, C, D and E are true, then the list will be as follows:
	 * 
	 * [0]A, [1]B, [2]C, [3]D, [4]E
	 * 
	 * If C and D become false, then the list will be constricted as follows: 
	 * 
	 * [0]A, [1]B, [2]E
	 * 
	 * 
	 * 
	 * @param symptomIndex A list of all symptom indexes to remove.
	 * 
	 */
	public void resolveSymptoms(ArrayList<Integer> symptomIndex) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		int symptomNum = 0;
		
		try {
			db = dbHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.clear();
			
			//Query database for and store current symptoms in DB
			cur = db.query("Player",
						   null,
						   "PlayerID = "+playerID,
						   null,
						   null,
						   null,
						   null);
			cur.moveToFirst();
			
			// symptomNum counts the set symptoms seen so far, so it equals that symptom's position
			// in the list from getSymptoms(). For example, if A, B and E are set, E is position 2.
			// The indexes passed in must be distinct positions in that list. HasSymptoms is
			// cleared only when the number of set symptoms equals the number of indexes given.
			for(int i=0; i<DatabaseHelper.SYMPTOM.length; i++) {
				// If a symptom is found
				if(cur.getInt(cur.getColumnIndex(DatabaseHelper.SYMPTOM[i])) == 1) {
					//if index of symp in DB matches index in list associated, set it to false
					if(symptomIndex.contains(symptomNum)) {
						//Clear symptom by setting it to false in the DB
						values.put(DatabaseHelper.SYMPTOM[i], false);	
					}
					symptomNum++;
					
				}
				//If the end of the list is reached, set HasSymptom to false, if that was the last
				// symptom
				if(i == DatabaseHelper.SYMPTOM.length-1 && symptomNum == symptomIndex.size()) {
					values.put("HasSymptoms", false);
				}
			}
			
			db.update("Player", 
					  values, 
					  "PlayerID = "+playerID, 
					  null);
		}
		finally {
			try {
        		cur.close();
        	} catch(Exception e) { if(D) e.printStackTrace();  }
			try {
				if(db.isOpen())
					db.close();
			} catch(Exception e) { if(D) e.printStackTrace();  }
		}
	}
	
	/**
	 * Removes all symptoms associated with this player.
	 */
	public void resolveAllSymptoms() {
		SQLiteDatabase db = null;
		
		try {
			db = dbHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.clear();
			//Clear all symptoms by setting it to false in the DB
			for(int i=0; i<DatabaseHelper.SYMPTOM.length; i++)
				values.put(DatabaseHelper.SYMPTOM[i], false);
			// Everything is cleared in a single update. Errors reach the caller.
			values.put("HasSymptoms", false);	
			
			db.update("Player", 
					  values, 
					  "PlayerID = "+playerID, 
					  null);
		}
		finally {
			try {
				if(db.isOpen())
					db.close();
			} catch(Exception e) { if(D) e.printStackTrace();  }
		}
	}
	
	/**
	 * Checks if this user has unresolved symptoms by comparing the Player's boolean for
	 * having symptoms. If the player has symptoms then true, else false.
	 * 
	 * @return
	 * true if symptoms, false otherwise
	 */
	public boolean hasUnresolvedSymptoms() {
		SQLiteDatabase db = null;
        Cursor cur = null;
        
        try {
        	db = dbHelper.getReadableDatabase();
        	cur = db.query("Player",					//table
					       null,					//return all columns
					       "PlayerID = "+playerID+" AND HasSymptoms = 1",	//selection
					       null,					//selection args
					       null, 					//groupBy (only applies if using aggregators)
					       null, 					//having (only applies if using aggregators)
					       null);					//orderBy
        	//if row exists we have symptoms
        	if(cur.getCount() == 0)
        		return false;
        	else
        		return true;
        }
        catch(Exception e) {
        	if(D)
        		e.printStackTrace();
        }
        finally {
        	try {
        		cur.close();
        	} catch(Exception e) { if(D) e.printStackTrace();  }
        	try {
        		if(db.isOpen())
        			db.close();
        	} catch(Exception e) { if(D) e.printStackTrace();  }
        }
        
        return false;
	}
	
	/**
	 * Returns a String array composed of all the symptoms associated with this player.
	 * This method uses the Symptom array found in DatabaseHelper class to construct a
	 * list of symptoms associated with the player.
	 * 
	 * @return the symptom names, or null if there are none
	 */
	public String[] getSymptoms(Context context)  {
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		ArrayList<String> a_symptomList = new ArrayList<String>();
		
		try {
			db = dbHelper.getReadableDatabase();
			
			cur = db.query("Player",
						   null,
						   "PlayerID = "+playerID,
						   null,
						   null,
						   null,
						   null);
			
			// Null is returned both when the row is missing and when no symptom is set.
			if(cur.getCount() <= 0)//Returns if the player row does not exist
				return null;
			
			cur.moveToFirst();
			
			for(int i=0; i<DatabaseHelper.SYMPTOM.length; i++) {
				//add symp to list if true
				if(cur.getInt(cur.getColumnIndex(DatabaseHelper.SYMPTOM[i])) == 1)
					a_symptomList.add(context.getResources().getStringArray(R.array.Symptoms)[i]);
			}
			
			if(a_symptomList.size() == 0)
				return null;
			
			return a_symptomList.toArray(new String[a_symptomList.size()]);
		}
		catch(Exception e) {
			if(D)
				e.printStackTrace();
		}
		finally {
			try {
        		cur.close();
        	} catch(Exception e) { if(D) e.printStackTrace();  }
			try {
				if(db.isOpen())
					db.close();
			} catch(Exception e) { if(D) e.printStackTrace();  }
		}
		return null;
	}
	/**
	 * Returns a list of the indexes into DatabaseHelper.SYMPTOM of all the symptoms
	 * associated with this player.
	 * 
	 * @return the symptom indexes, or null if there are none
	 */
	public ArrayList<Integer> getSymptoms()  {
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		ArrayList<Integer> a_symptomList = new ArrayList<Integer>();
		
		try {
			db = dbHelper.getReadableDatabase();
			
			cur = db.query("Player",
						   null,
						   "PlayerID = "+playerID,
						   null,
						   null,
						   null,
						   null);
			
			if(cur.getCount() <= 0)//Returns if the player row does not exist
				return null;
			
			cur.moveToFirst();
			
			// These are indexes into DatabaseHelper.SYMPTOM, not positions in the set list.
			// resolveSymptoms() takes positions, so the two must not be mixed.
			for(int i=0; i<DatabaseHelper.SYMPTOM.length; i++) {
				//add symp to list if true
				if(cur.getInt(cur.getColumnIndex(DatabaseHelper.SYMPTOM[i])) == 1)
					a_symptomList.add(i);
			}
			
			if(a_symptomList.size() == 0)
				return null;
			
			return a_symptomList;
		}
		catch(Exception e) {
			if(D)
				e.printStackTrace();
		}
		finally {
			try {
        		cur.close();
        	} catch(Exception e) { if(D) e.printStackTrace();  }
			try {
				if(db.isOpen())
					db.close();
			} catch(Exception e) { if(D) e.printStackTrace();  }
		}
		return null;
	}
	
	/**
	 * Takes in ContentValues to populate the fields of the Player table.
	 * 
	 * @return void
	 */
	public void setSymptoms(ContentValues a_symptomValues) {
		SQLiteDatabase db = null;
        
        try {
        	db = dbHelper.getWritableDatabase();
        	
        	// This adds HasSymptoms = true to the caller's ContentValues, whatever the other
        	// values are.
        	a_symptomValues.put("HasSymptoms", true);
			db.update("Player", a_symptomValues, "PlayerID = "+playerID, null);
			
        }
        catch(Exception e) {
        	// This prints regardless of D.
        	e.printStackTrace();
        }
        finally {
        	try {
        		if(db.isOpen())
        			db.close();
        	} catch(Exception e) { if(D) e.printStackTrace();  }
        }
	}
	
	/**
	 * @param cloudID the cloudID to set
	 */
	public void setCloudID(int cloudID) {
		this.cloudID = cloudID;
	}

	/**
	 * @param helmetID the helmetID to set
	 */
	public void setHelmetID(int helmetID) {
		this.helmetID = helmetID;
	}
	
	/**
	 * @param mac the mac to set
	 */
	public void setMac(String mac) {
		this.mac = mac;
	}
	
	/**
	 * @param isv2 sets and changes this players shockbox version
	 */
	public void setShockboxV2(boolean isv2) {
		this.hasShockboxV2 = isv2;
	}

	/**
	 * @param fname the fname to set
	 */
	public void setFname(String fname) {
		this.fname = fname;
	}

	/**
	 * @param lname the lname to set
	 */
	public void setLname(String lname) {
		this.lname = lname;
	}

	/**
	 * @param number the number to set
	 */
	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * @param level the level to set
	 */
	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * @param age the age to set
	 */
	public void setAge(int age) {
		this.age = age;
	}
	
	/**
	 * @param sex the sex to set
	 */
	public void setSex(String sex) {
		this.sex = sex;
	}

	/**
	 * @param stateProvince the stateProvince to set
	 */
	public void setStateProvince(String stateProvince) {
		this.stateProvince = stateProvince;
	}
	
	/**
	 * @param shockboxBattery the shockboxBattery to set
	 */
	public void setShockboxBattery(int shockboxBattery) {
		this.shockboxBattery = shockboxBattery;
		// Setting the battery also stamps the update time, which restarts the hourly decay and the
		// 7-day cutoff in getShockboxBattery().
		lastBatteryUpdate.setToNow();
	}
	
	/**
	 * @param uploaded - When set to true, this player has been uploaded to the cloud
	 */
	public void setCloudUploaded(Boolean uploaded) {
		this.uploaded = uploaded;
	}
	
	/** 
	 * Sets the toDelete field. Any value greater than 0 flags this player for deletion.
	 */
	public void setToDelete(int td) {
		// 0 or a negative value clears the flag.
		toDelete = td > 0 ? true : false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match readParcelableData() field for field. Booleans travel as
		// 1 or 0.
		dest.writeInt(playerID);
		dest.writeInt(cloudID);
		dest.writeInt(helmetID);
		dest.writeString(mac);
		dest.writeString(fname);
		dest.writeString(lname);
		dest.writeInt(number);
		dest.writeString(level);
		dest.writeInt(age);
		dest.writeString(sex);
		dest.writeString(stateProvince);
		dest.writeInt(shockboxBattery);
		// In a parcel the time travels in milliseconds, not the seconds used in the database.
		dest.writeLong(lastBatteryUpdate.toMillis(false));
		dest.writeInt(numUnassessedEvents);
		dest.writeInt(hasShockboxV2 ? 1 : 0);
		dest.writeInt(uploaded ? 1 : 0);
		dest.writeInt(hitCountResetTime);
		dest.writeInt(toDelete ? 1 : 0);
	}
	
	/**
	 * Used when unwrapping the parcel from the Intent. Note that we need to write 
	 * to and read from the Parcel in a FIFO, first-come-first-serve manner!
	 * 
	 * @param in
	 */
	private void readParcelableData(Parcel in) {
		this.playerID = in.readInt();
		this.cloudID = in.readInt();
		this.helmetID = in.readInt();
		this.mac = in.readString();
		this.fname = in.readString();
		this.lname = in.readString();
		this.number = in.readInt();
		this.level = in.readString();
		this.age = in.readInt();
		this.sex = in.readString();
		this.stateProvince = in.readString();
		this.shockboxBattery = in.readInt();
		// This is already milliseconds, so no *1000 here.
		this.lastBatteryUpdate.set(in.readLong());
		this.numUnassessedEvents = in.readInt();
		this.hasShockboxV2 = in.readInt() == 0 ? false : true;
		this.uploaded = in.readInt() == 0 ? false : true;
		this.hitCountResetTime = in.readInt();
		this.toDelete = in.readInt() == 0 ? false : true;
	}
	
    public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {

		@Override
		public Player createFromParcel(Parcel in) {
			// The private constructor runs this() first, so lastBatteryUpdate exists before it is
			// read.
			return new Player(in);
		}

		@Override
		public Player[] newArray(int size) {
			return new Player[size];
		}
    };

    /**
	 * This constructor can only be called from the CREATOR when expanding
	 * this object from a Parcel
	 * 
	 * @param in
	 */
	private Player(Parcel in) {
		this();
		readParcelableData(in);
	}

}
