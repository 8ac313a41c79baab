/*
 * Creates, migrates and tidies the app's SQLite database: the Player, Events and Contacts tables,
 * plus the small AutoMailAccount and CloudAccess tables. Every statement is assembled from the
 * public table and column name constants declared at the top. SQLiteOpenHelper calls onCreate for
 * a new database and onUpgrade when the stored version is below DB_VERSION. The static helpers at
 * the end each open their own connection, run one job and close it. They build their helper with
 * the no-argument constructor, so they depend on the static context that an earlier call to the
 * context constructor recorded.
 */
package com.Garvorix.Shockbox;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * As a SQLiteOpenHelper subclass, onCreate or onUpgrade runs on the first getReadableDatabase or
 * getWritableDatabase call against the file, not when the object is constructed.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	
	/**
	 * SQLiteOpenHelper keeps the database under this file name in the app's private database
	 * directory, so every instance here opens the same file.
	 */
	public static final String DB_NAME = "Shockbox.db";
	/**
	 * The framework stores this number inside the database file. Raising it makes the next open
	 * call onUpgrade with the stored number as oldVersion, so each increase needs its own guarded
	 * block there and the same change in onCreate.
	 */
	public static final int DB_VERSION = 14;
	public static final String CLASS_TAG = "DatabaseHelper";
	/**
	 * Compile-time switch for the Log.d calls only; the Log.e calls in the static helpers are not
	 * guarded by it.
	 */
	private final static boolean D = true;
	
	public static final String PLAYER_TABLE = "Player";
	public static final String PLAYER_ID = "PlayerID";
	public static final String CLOUD_ID = "CloudID";
	public static final String MAC = "Mac";
	public static final String FNAME = "FName";
	public static final String LNAME = "LName";
	public static final String NUMBER = "Number";
	public static final String LEVEL = "Skill";
	public static final String LEVELTEXT = "SkillText";
	public static final String AGE = "Age";
	public static final String SEX = "Sex";
	public static final String STATE_PROVINCE = "StateProvince";
	public static final String NUM_PREV_CONCUSSIONS = "NumPreviousConcussions";
	public static final String SHOCKBOXV2 = "ShockboxV2";
	public static final String SHOCKBOX_BATTERY = "ShockboxBattery";
	public static final String LAST_BATTERY_UPDATE = "LastBatteryUpdate";
	public static final String HITCOUNTRESETTIME = "HitCountResetTime";
	public static final String HELMET_ID = "HelmetID";
	/**
	 * CloudUploaded and ToDelete are shared by Player, Events and Contacts; cleanUpDeletes removes
	 * every row in those tables whose ToDelete equals 1.
	 */
	public static final String CLOUD_UPLOADED = "CloudUploaded";
	public static final String CLOUD_TO_DELETE = "ToDelete";
	
	/**
	 * Each Events row requires a PlayerID and carries the same 17 symptom columns as Player.
	 */
	public static final String EVENT_TABLE = "Events";
	public static final String EVENT_ID = "EventID";
	public static final String MAGNITUDE = "Magnitude";
	public static final String REAL_MAGNITUDE = "RealMagnitude";
	public static final String DIRECTION = "Direction";
	public static final String REAL_DIRECTION = "RealDirection";
	public static final String TIME = "Time";
	public static final String RAWDATA = "RawData";
	public static final String RESULT = "Result";
	public static final String ASSESSED = "Assessed";
	public static final String HIDDEN = "Hidden";
	public static final String FORCE_SEVERE = "ForceSevere";
	public static final String DIAGNOSED = "Diagnosed";
	public static final String PHYSICIAN_NAME = "PhysicianName";
	public static final String NOTES = "Notes";
	public static final String UPLOADED = "Uploaded";
	public static final String HIC = "HIC";
	public static final String GYRO = "GYRO";
	
	
	/**
	 * In onCreate, Contacts declares a foreign key from its PlayerID to Player's PlayerID.
	 */
	public static final String CONTACT_TABLE = "Contacts";
	public static final String CONTACT_ID = "ContactID";
	public static final String NAME = "Name";
	public static final String RELATIONSHIP = "Relationship";
	public static final String PHONE = "Phone";
	public static final String EMAIL = "Email";
	public static final String CONTACT = "Contact";
	
	/**
	 * Holds a single mail account row, seeded with EmailID 0 both by onCreate and by the
	 * version-13 upgrade step.
	 */
	public static final String EMAIL_ACCOUNT_TABLE = "AutoMailAccount";
	public static final String EMAIL_ADDRESS = "Address";
	public static final String EMAIL_PASSWORD = "Password";
	public static final String EMAIL_SERVER = "Server";
	public static final String EMAIL_PORT = "Port";
	public static final String AUTOEMAIL = "AutoEmail";
	public static final String AUTOTEXT = "AutoText";
	
	/**
	 * Sole column of the CloudAccess table; its one row starts at 0 and flagCloudAccess sets it to
	 * 1.
	 */
	public static final String CLOUD_ACCESSED = "CloudAccessed";
	
	/**
	 * Helmets, Sport and HelmetManufacturer are created by the version-4 upgrade step and dropped
	 * again by the version-5 step; onCreate never creates them.
	 */
	public static final String HELMET_TABLE = "Helmets";
	public static final String HELMET_NAME = "HelmetName";
	public static final String SPORT_ID = "SportID";
	public static final String HELMET_MANUFACTURER_ID = "ManufacturerID";
	
	public static final String SPORT_TABLE = "Sport";
	public static final String SPORT_NAME = "SportName";
	public static final int HOCKEY = 1, FOOTBALL = 2, LACROSSE = 3;
	
	public static final String HELMET_MANUFACTURER_TABLE = "HelmetManufacturer";
	public static final String MANUFACTURER_NAME = "ManufacturerName";
	
	/**
	 * Seventeen names at indexes 0 to 16. Every CREATE and copy statement below spells out each
	 * index by hand, so adding a name means editing each of those statements and adding an ALTER
	 * TABLE step.
	 */
	public static final String[] SYMPTOM = {
		"SSHeadache", "SSDizziness", "SSDazed", "SSStars", "SSLightSensitivity", "SSRingingInEars", "SSTiredness", 
		"SSNausea", "SSIrritability", "SSConfusion", "SSBalance", "SSSpeech", "SSConcentration", "SSDelayed",
		"SStare", "SSAbility", "SSPersonality"};
	
	/**
	 * Exists only on Player, not on Events.
	 */
	public static final String HAS_SYMPTOMS = "HasSymptoms";
	
	/**
	 * Being static, the context handed to any instance is shared by all later instances, including
	 * those built by the no-argument constructor.
	 */
	private static Context context;
	
	/**
	 * Passing DB_VERSION here is what lets the framework compare it with the stored version and
	 * choose onCreate or onUpgrade.
	 */
	public DatabaseHelper(Context context) {
		//Passing null to the super class is basically the same as making the default cursor factory
		super(context, DB_NAME, null, DB_VERSION);
		// Although written through this, the assignment writes the static field, so the value
		// outlives this instance.
		this.context = context;
	}
	
	/**
	 * Hands the superclass whatever the static context holds at that moment; before any context
	 * constructor has run in the process, that is null.
	 */
	public DatabaseHelper(){
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * Builds the full version-14 schema in one pass, so a fresh install never runs onUpgrade. The
	 * column sets here should stay in line with what the upgrade chain produces from older
	 * versions.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		if(D) Log.d(CLASS_TAG,"Start OnCreate()");
		//SQL statements to create the Player table
		String CREATE_PLAYER_TABLE = "CREATE TABLE " + PLAYER_TABLE + " (" +
				PLAYER_ID + " INTEGER PRIMARY KEY, " +
				CLOUD_ID + " INTEGER," +
				MAC + " TEXT, " +
				SHOCKBOXV2 + " BOOLEAN DEFAULT 0," +
				FNAME + " TEXT, " + 
				LNAME + " TEXT NOT NULL, " + 
				NUMBER + " INTEGER, " +
				LEVEL + " TEXT, " +
				LEVELTEXT + " TEXT, "+ 
				AGE + " INTEGER, " + 
				SEX + " TEXT, " +
				STATE_PROVINCE + " TEXT, " + 
				NUM_PREV_CONCUSSIONS + " INTEGER, " +
				SHOCKBOX_BATTERY + " INTEGER, " +
				LAST_BATTERY_UPDATE + " INTEGER, " +
				HITCOUNTRESETTIME + " INTEGER DEFAULT 0, " +
				HELMET_ID + " INTEGER, " +
				CLOUD_UPLOADED + " BOOLEAN DEFAULT 0, " +
				SYMPTOM[0] + " BOOLEAN, " + SYMPTOM[1] + " BOOLEAN, " + SYMPTOM[2] + " BOOLEAN, " + SYMPTOM[3] + " BOOLEAN, " + 
				SYMPTOM[4] + " BOOLEAN, " + SYMPTOM[5] + " BOOLEAN, " + SYMPTOM[6] + " BOOLEAN, " + SYMPTOM[7] + " BOOLEAN, " + 
				SYMPTOM[8] + " BOOLEAN, " + SYMPTOM[9] + " BOOLEAN, " + SYMPTOM[10] + " BOOLEAN, " + SYMPTOM[11] + " BOOLEAN, " + 
				SYMPTOM[12] + " BOOLEAN, " + SYMPTOM[13] + " BOOLEAN, " + SYMPTOM[14] + " BOOLEAN, " + SYMPTOM[15] + " BOOLEAN, " + 
				SYMPTOM[16] + " BOOLEAN, " + HAS_SYMPTOMS + " BOOLEAN, " + CLOUD_TO_DELETE + " BOOLEAN  DEFAULT 0)";
		
		
		
		//SQL statement to create the Events table
		//SQL statement not terminated with a ')' to remain open for the symptom snippet
		String CREATE_EVENT_TABLE = "CREATE TABLE " + EVENT_TABLE + " (" +
				EVENT_ID + " INTEGER PRIMARY KEY, " +
				CLOUD_ID + " INTEGER, " +
				"'" + PLAYER_ID + "' INTEGER NOT NULL, " + 
				"'" + MAGNITUDE + "' INTEGER, " +
				"'" + HIC + "' INTEGER, " +
				"'" + GYRO + "' INTEGER, " +
				"'" + DIRECTION + "' INTEGER, " +
				"'" + TIME + "' INTEGER, " +
				"'" + RAWDATA + "' TEXT, " +
				"'" + RESULT + "' BOOLEAN DEFAULT 0, " + 
				"'" + ASSESSED + "' BOOLEAN DEFAULT 0, " +
				"'" + DIAGNOSED + "' BOOLEAN DEFAULT 0, " +
				"'" + PHYSICIAN_NAME + "' TEXT, " +
				"'" + HIDDEN + "' BOOLEAN DEFAULT 0, " +
				"'" + FORCE_SEVERE + "' BOOLEAN DEFAULT 0, " +
				"'" + UPLOADED + "' BOOLEAN DEFAULT 0, " + 
				"'" + CLOUD_UPLOADED + "' BOOLEAN DEFAULT 0, " +
				"'" + CLOUD_TO_DELETE + "' BOOLEAN DEFAULT 0, " +
				"'" + NOTES + "' TEXT, " +
				"'" + REAL_DIRECTION + "' INTEGER, " + 
				"'" + REAL_MAGNITUDE + "' INTEGER, ";
		
		
		
		
		//Snippet to finish table creation and enable symptom columns
		String SYMPTOM_SNIPPET = 
				SYMPTOM[0] + " BOOLEAN, " + SYMPTOM[1] + " BOOLEAN, " + SYMPTOM[2] + " BOOLEAN, " + SYMPTOM[3] + " BOOLEAN, " + 
				SYMPTOM[4] + " BOOLEAN, " + SYMPTOM[5] + " BOOLEAN, " + SYMPTOM[6] + " BOOLEAN, " + SYMPTOM[7] + " BOOLEAN, " + 
				SYMPTOM[8] + " BOOLEAN, " + SYMPTOM[9] + " BOOLEAN, " + SYMPTOM[10] + " BOOLEAN, " + SYMPTOM[11] + " BOOLEAN, " + 
				SYMPTOM[12] + " BOOLEAN, " + SYMPTOM[13] + " BOOLEAN, " + SYMPTOM[14] + " BOOLEAN, " + SYMPTOM[15] + " BOOLEAN, " + 
				SYMPTOM[16] + " BOOLEAN)";
		
		//SQL statement to create the Contacts table
		String CREATE_CONTACTS_TABLE = "CREATE TABLE " + CONTACT_TABLE + " (" +
				CONTACT_ID + " INTEGER PRIMARY KEY, " +
				CLOUD_ID + " INTEGER, " +
				PLAYER_ID + " INTEGER, " +
				NAME + " TEXT, " +
				RELATIONSHIP + " TEXT," +
				PHONE + " TEXT, " +
				EMAIL + " TEXT, " +
				AUTOEMAIL + " BOOLEAN DEFAULT 0, " +
				AUTOTEXT + " BOOLEAN DEFAULT 0, " +
				CLOUD_UPLOADED + " BOOLEAN DEFAULT 0, " +
				CLOUD_TO_DELETE + " BOOLEAN DEFAULT 0, " +
				"FOREIGN KEY (" + PLAYER_ID + ") REFERENCES " + PLAYER_TABLE +
				" (" + PLAYER_ID + "))";
		
		// The same statement is repeated in the version-13 upgrade step; the two copies must stay
		// identical.
		String CREATE_EMAIL_TABLE = "CREATE TABLE " + EMAIL_ACCOUNT_TABLE + " (" +
				"EmailID INTEGER PRIMARY KEY," +
				EMAIL_ADDRESS + " TEXT, " +
				EMAIL_PASSWORD + " TEXT, " +
				EMAIL_SERVER + " TEXT, " +
				EMAIL_PORT + " TEXT)";
				
		
		// Seeds the only row, keyed by EmailID 0.
		String CREATE_DEFAULT_EMAIL_INSTANCE =
			 "INSERT INTO " + EMAIL_ACCOUNT_TABLE + " (EmailID, " + EMAIL_ADDRESS + ", " + EMAIL_PASSWORD + ", " + EMAIL_SERVER + ", " + EMAIL_PORT + ")" +
			 " VALUES (0, '', '', '', '')";
				 
		// CloudAccessed is both the primary key and the only column, so the single row's key value
		// is itself the flag.
		String CREATE_CLOUD_ACCESS_TABLE = "CREATE TABLE CloudAccess" +
			" (" + CLOUD_ACCESSED + " INTEGER PRIMARY KEY)";
		
		// Starts the flag at 0, which wasCloudAccessed reads as not yet accessed.
		String INITIALIZE_CLOUD_ACCESS_BOOL = "INSERT INTO CloudAccess (" + CLOUD_ACCESSED + ") VALUES (0)";
				
		
		// The framework runs onCreate inside a transaction, so an exception from any of these
		// statements rolls back the tables already created.
		db.execSQL(CREATE_PLAYER_TABLE);
		// Neither part is valid SQL alone: the Events statement ends with a trailing comma, and
		// the snippet supplies the symptom columns and the closing parenthesis.
		db.execSQL(CREATE_EVENT_TABLE + SYMPTOM_SNIPPET);
		db.execSQL(CREATE_CONTACTS_TABLE);
		db.execSQL(CREATE_EMAIL_TABLE);
		// Must follow the CREATE of the same table on the line above.
		db.execSQL(CREATE_DEFAULT_EMAIL_INSTANCE);
		db.execSQL(CREATE_CLOUD_ACCESS_TABLE);
		// Must follow the CloudAccess CREATE on the line above.
		db.execSQL(INITIALIZE_CLOUD_ACCESS_BOOL);
		if(D) Log.d(CLASS_TAG, "End OnCreate()");
	}
	
	
	/**
	 * Every guard tests the stored oldVersion and none returns early, so the steps accumulate. For
	 * example, a version-11 database skips every block up to the oldVersion < 11 check, then runs
	 * the < 12, < 13 and < 14 blocks in that order. newVersion is never read, and every path ends
	 * at the version-14 schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Only a version-1 database lacks Uploaded; the step-4 rebuild below copies it, so this
		// column must exist before that copy runs.
		if (oldVersion == 1) {
		String ADD_UPLOADED_COLUMN = 
			"ALTER TABLE " + EVENT_TABLE +
			" ADD " + UPLOADED + " BOOLEAN";			
		db.execSQL(ADD_UPLOADED_COLUMN);
		}
		
		if(oldVersion <= 2) {
			String ADD_FORCE_SEVERE_COLUMN = 
			"ALTER TABLE " + EVENT_TABLE +
			" ADD " + FORCE_SEVERE + " BOOLEAN";
		db.execSQL(ADD_FORCE_SEVERE_COLUMN);
		}
		

		// RealMagnitude is added as REAL here, and the step-4 rebuild that always follows for
		// these databases declares it as INTEGER.
		if(oldVersion <= 3) {
			String CREATE_REAL_MAGNITUDE_COLUMN =
			"ALTER TABLE " + EVENT_TABLE +
			" ADD " + REAL_MAGNITUDE + " REAL";
			String CREATE_REAL_DIRECTION_COLUMN = 
			"ALTER TABLE " + EVENT_TABLE +
			" ADD " + REAL_DIRECTION + " INTEGER";
		db.execSQL(CREATE_REAL_MAGNITUDE_COLUMN);
		db.execSQL(CREATE_REAL_DIRECTION_COLUMN);
		}
		
		
		// Rebuilds Events in four steps: rename, create, copy, drop. The copy reads from
		// EventTemp, so the drop has to come last, or the old rows would be lost before they are
		// copied.
		if(oldVersion <= 4)
		{
		String CREATE_EVENT_TABLE_BACKUP = "ALTER TABLE " + EVENT_TABLE + " RENAME TO EventTemp";
		
		//Rebuilds the Events table, which is then filled from the renamed copy
		String CREATE_NEW_EVENT_TABLE = "CREATE TABLE " + EVENT_TABLE + " (" +
			EVENT_ID + " INTEGER PRIMARY KEY, " +
			"'" + PLAYER_ID + "' INTEGER NOT NULL, " + 
			"'" + MAGNITUDE + "' INTEGER, " +
			"'" + DIRECTION + "' INTEGER, " +
			"'" + TIME + "' INTEGER, " +
			"'" + RAWDATA + "' TEXT, " +
			"'" + RESULT + "' BOOLEAN DEFAULT 0, " + 
			"'" + ASSESSED + "' BOOLEAN DEFAULT 0, " +
			"'" + DIAGNOSED + "' BOOLEAN DEFAULT 0, " +
			"'" + PHYSICIAN_NAME + "' TEXT, " +
			"'" + HIDDEN + "' BOOLEAN DEFAULT 0, " +
			"'" + FORCE_SEVERE + "' BOOLEAN DEFAULT 0, " +
			"'" + UPLOADED + "' BOOLEAN DEFAULT 0, " + 
			"'" + NOTES + "' TEXT, " +
			"'" + REAL_DIRECTION + "' INTEGER, " + 
			"'" + REAL_MAGNITUDE + "' INTEGER, " +
			SYMPTOM[0] + " BOOLEAN, " + SYMPTOM[1] + " BOOLEAN, " + SYMPTOM[2] + " BOOLEAN, " + SYMPTOM[3] + " BOOLEAN, " + 
			SYMPTOM[4] + " BOOLEAN, " + SYMPTOM[5] + " BOOLEAN, " + SYMPTOM[6] + " BOOLEAN, " + SYMPTOM[7] + " BOOLEAN, " + 
			SYMPTOM[8] + " BOOLEAN, " + SYMPTOM[9] + " BOOLEAN, " + SYMPTOM[10] + " BOOLEAN, " + SYMPTOM[11] + " BOOLEAN, " + 
			SYMPTOM[12] + " BOOLEAN, " + SYMPTOM[13] + " BOOLEAN, " + SYMPTOM[14] + " BOOLEAN, " + SYMPTOM[15] + " BOOLEAN, " + 
			SYMPTOM[16] + " BOOLEAN);";

		
		// EventID is not in the column list, so each copied row gets a new row id from INTEGER
		// PRIMARY KEY, and unlisted columns such as Notes start NULL. Steps 1 to 3 above guarantee
		// that Uploaded, ForceSevere, RealMagnitude and RealDirection exist in EventTemp. For a
		// version-2 database, for example, step 2 has just added ForceSevere and step 3 the two
		// Real columns.
		String COPY_EVENTS = "INSERT INTO " + EVENT_TABLE + "(" +
			PLAYER_ID + ", " + MAGNITUDE + ", " + DIRECTION + ", " + TIME + ", " + RESULT + ", " + ASSESSED +
			", " + HIDDEN + ", " + FORCE_SEVERE + ", " + SYMPTOM[0] + ", " + SYMPTOM[1] + ", " + SYMPTOM[2] + ", " + SYMPTOM[3] +
			", " + SYMPTOM[4] + ", " + SYMPTOM[5] + ", " + SYMPTOM[6] + ", " + SYMPTOM[7] + ", " + SYMPTOM[8] + ", " + SYMPTOM[9] + 
			", " + SYMPTOM[10] + ", " + SYMPTOM[11] + ", " + SYMPTOM[12] + ", " + SYMPTOM[13] + ", " + SYMPTOM[14] +
			", " + SYMPTOM[15] + ", " + SYMPTOM[16] +
			", " + RAWDATA + ", " + REAL_DIRECTION + ", " + REAL_MAGNITUDE + ", " + UPLOADED + ") " +
			"SELECT " + PLAYER_ID + ", " + MAGNITUDE + ", " + DIRECTION + ", " + TIME + ", " + RESULT + ", " + DIAGNOSED + 
			", " + HIDDEN + ", " + FORCE_SEVERE + ", " + SYMPTOM[0] + ", " + SYMPTOM[1] + ", " + SYMPTOM[2] + ", " + SYMPTOM[3] +
			", " + SYMPTOM[4] + ", " + SYMPTOM[5] + ", " + SYMPTOM[6] + ", " + SYMPTOM[7] + ", " + SYMPTOM[8] + ", " + SYMPTOM[9] + 
			", " + SYMPTOM[10] + ", " + SYMPTOM[11] + ", " + SYMPTOM[12] + ", " + SYMPTOM[13] + ", " + SYMPTOM[14] +
			", " + SYMPTOM[15] + ", " + SYMPTOM[16] +
			", " + RAWDATA + ", " + REAL_DIRECTION + ", " + REAL_MAGNITUDE + ", " + UPLOADED + " FROM EventTemp";
		
		String DROP_TEMP_TABLE = "DROP TABLE EventTemp";
		
		db.execSQL(CREATE_EVENT_TABLE_BACKUP);
		db.execSQL(CREATE_NEW_EVENT_TABLE);
		db.execSQL(COPY_EVENTS);
		db.execSQL(DROP_TEMP_TABLE);
		
		// ALTER TABLE ADD keeps existing Player rows intact; for these rows, each new column
		// without a default starts as NULL.
		String ADD_SEX = 
		"ALTER TABLE " + PLAYER_TABLE +
		" ADD " + SEX + " TEXT";
		db.execSQL(ADD_SEX);

		String ADD_STATE = 
		"ALTER TABLE " + PLAYER_TABLE +
		" ADD " + STATE_PROVINCE + " TEXT";
		db.execSQL(ADD_STATE);
		
		String ADD_SHOCKBOXBATTERY = 
		"ALTER TABLE " + PLAYER_TABLE + 
		" ADD " + SHOCKBOX_BATTERY + " INTEGER";
		db.execSQL(ADD_SHOCKBOXBATTERY);
		
		String ADD_SHOCKBOXLASTMODIFIED = 
		"ALTER TABLE " + PLAYER_TABLE +
		" ADD " + LAST_BATTERY_UPDATE + " INTEGER";
		db.execSQL(ADD_SHOCKBOXLASTMODIFIED);
		
		String ADD_HELMET_PLAYER = 
		"ALTER TABLE " + PLAYER_TABLE +
		" ADD " + HELMET_ID + " INTEGER";
		db.execSQL(ADD_HELMET_PLAYER);	
		
		// These three tables exist only between step 4 and step 5 of the same upgrade run.
		String CREATE_HELMET_TABLE = "CREATE TABLE 'Helmets' ('HelmetID' INTEGER PRIMARY KEY, 'HelmetName' TEXT NOT NULL," +
				" 'SportID' INTEGER NOT NULL, 'ManufacturerID' INTEGER NOT NULL);";
		db.execSQL(CREATE_HELMET_TABLE);
		
		String CREATE_SPORT_TABLE = "CREATE TABLE 'Sport' ('SportID' INTEGER PRIMARY KEY, 'SportName' TEXT);";
		db.execSQL(CREATE_SPORT_TABLE);
		
		String CREATE_HELMET_MFG_TABLE = "CREATE TABLE 'HelmetManufacturer' ('ManufacturerID' INTEGER PRIMARY KEY, " +
				"'ManufacturerName' TEXT);";
		db.execSQL(CREATE_HELMET_MFG_TABLE);
		}
		
		// For a database at version 4 or below, step 4 has just created these tables, so the drops
		// run against tables that exist.
		if(oldVersion <= 5){
			String DROP_HELMET_TABLE = "DROP TABLE 'Helmets';";
			db.execSQL(DROP_HELMET_TABLE);

			String DROP_EQUIPMENT_MFG_TABLE = "DROP TABLE 'HelmetManufacturer';";
			db.execSQL(DROP_EQUIPMENT_MFG_TABLE);
			
			String DROP_SPORT_TABLE = "DROP TABLE 'Sport';";
			db.execSQL(DROP_SPORT_TABLE);
		}
		
		// Resets Uploaded on every Events row for databases older than version 7.
		if(oldVersion < 7){
			String CLEAR_UPLOAD_FLAGS = "UPDATE 'Events' SET 'Uploaded'='" + false + "';";
			db.execSQL(CLEAR_UPLOAD_FLAGS);			
		}
		
		// With DEFAULT 0, SQLite fills the new column with 0 for every existing player, not NULL.
		if(oldVersion < 8){
			String ADD_HITCOUNTRESET_COLUMN = 
					"ALTER TABLE " + PLAYER_TABLE +
					" ADD " + HITCOUNTRESETTIME + " INTEGER DEFAULT 0";			
					db.execSQL(ADD_HITCOUNTRESET_COLUMN);
		}
		
		// Both flags start at 0 for existing contacts because of their defaults.
		if(oldVersion < 9){
			String ADD_AUTOEMAIL_COLUMN = 
				"ALTER TABLE " + CONTACT_TABLE +
				" ADD " + AUTOEMAIL + " BOOLEAN DEFAULT 0";			
				db.execSQL(ADD_AUTOEMAIL_COLUMN);
				
				String ADD_AUTOTEXT_COLUMN = 
				"ALTER TABLE " + CONTACT_TABLE +
				" ADD " + AUTOTEXT + " BOOLEAN DEFAULT 0";			
				db.execSQL(ADD_AUTOTEXT_COLUMN);
		}
		
		if(oldVersion < 10){
			String ADD_LEVELTEXT_COLUMN = 
				"ALTER TABLE " + PLAYER_TABLE +
				" ADD " + LEVELTEXT + " TEXT";
				db.execSQL(ADD_LEVELTEXT_COLUMN);
		}
		
		
		// HIC and GYRO on Events have no default, so existing events hold NULL there; ShockboxV2
		// on Player starts at 0.
		if(oldVersion < 11){
			
			
			String ADD_HIC_COLUMN = 
					"ALTER TABLE " + EVENT_TABLE +
					" ADD " + HIC + " INTEGER";
					db.execSQL(ADD_HIC_COLUMN);
			String ADD_GYRO_COLUMN = 
					"ALTER TABLE " + EVENT_TABLE + 
					" ADD " + GYRO + " INTEGER";
					db.execSQL(ADD_GYRO_COLUMN);
					
			String ADD_SHOCKBOXV2_COLUMN =
				"ALTER TABLE " + PLAYER_TABLE + 
				" ADD " + SHOCKBOXV2 + " BOOLEAN DEFAULT 0";
				db.execSQL(ADD_SHOCKBOXV2_COLUMN);
		}
		
		// Adds CloudID and CloudUploaded to all three main tables. CloudID is NULL on existing
		// rows, while CloudUploaded starts at 0.
		if(oldVersion < 12){
			String ADD_CLOUD_ID_TO_PLAYER = "ALTER TABLE " + PLAYER_TABLE + 
			" ADD " + CLOUD_ID + " INTEGER";
			db.execSQL(ADD_CLOUD_ID_TO_PLAYER);
			
			String ADD_CLOUD_ID_TO_EVENTS = "ALTER TABLE " + EVENT_TABLE +
			" ADD " + CLOUD_ID + " INTEGER";
			db.execSQL(ADD_CLOUD_ID_TO_EVENTS);
			
			String ADD_CLOUD_ID_TO_CONTACTS = "ALTER TABLE " + CONTACT_TABLE +
					" ADD " + CLOUD_ID + " INTEGER";
					db.execSQL(ADD_CLOUD_ID_TO_CONTACTS);
			
			String ADD_CLOUD_UPLOADED_TO_PLAYER = "ALTER TABLE " + PLAYER_TABLE
					+ " ADD " + CLOUD_UPLOADED + " BOOLEAN DEFAULT 0";
					db.execSQL(ADD_CLOUD_UPLOADED_TO_PLAYER);
					
			String ADD_CLOUD_UPLOADED_TO_EVENTS = "ALTER TABLE " + EVENT_TABLE
					+ " ADD " + CLOUD_UPLOADED + " BOOLEAN DEFAULT 0";
					db.execSQL(ADD_CLOUD_UPLOADED_TO_EVENTS);
					
			String ADD_CLOUD_UPLOADED_TO_CONTACTS = "ALTER TABLE " + CONTACT_TABLE
					+ " ADD " + CLOUD_UPLOADED + " BOOLEAN DEFAULT 0";
					db.execSQL(ADD_CLOUD_UPLOADED_TO_CONTACTS);
			
		}
		
		// Gives databases older than version 13 the same mail table and seed row that onCreate
		// builds.
		if(oldVersion < 13){
			String CREATE_EMAIL_TABLE = "CREATE TABLE " + EMAIL_ACCOUNT_TABLE + " (" +
			"EmailID INTEGER PRIMARY KEY," +
			EMAIL_ADDRESS + " TEXT, " +
			EMAIL_PASSWORD + " TEXT, " +
			EMAIL_SERVER + " TEXT, " +
			EMAIL_PORT + " TEXT)";
			
			String CREATE_DEFAULT_EMAIL_INSTANCE =
					 "INSERT INTO " + EMAIL_ACCOUNT_TABLE + " (EmailID, " + EMAIL_ADDRESS + ", " + EMAIL_PASSWORD + ", " + EMAIL_SERVER + ", " + EMAIL_PORT + ")" +
					 " VALUES (0, '', '', '', '')";
			
			db.execSQL(CREATE_EMAIL_TABLE);
			db.execSQL(CREATE_DEFAULT_EMAIL_INSTANCE);
			
		}
		
		// Brings older databases to the onCreate shape: ToDelete on the three main tables, plus
		// the CloudAccess table seeded with 0.
		if(oldVersion < 14){
			String ADD_TO_DELETE_TO_PLAYER = "ALTER TABLE " + PLAYER_TABLE + 
			" ADD " + CLOUD_TO_DELETE + " BOOLEAN DEFAULT 0";
			db.execSQL(ADD_TO_DELETE_TO_PLAYER);
			
			String ADD_TO_DELETE_TO_EVENTS = "ALTER TABLE " + EVENT_TABLE + 
			" ADD " + CLOUD_TO_DELETE + " BOOLEAN DEFAULT 0 ";
			db.execSQL(ADD_TO_DELETE_TO_EVENTS);
			
			String ADD_TO_DELETE_TO_CONTACTS = "ALTER TABLE " + CONTACT_TABLE + 
			" ADD " + CLOUD_TO_DELETE + " BOOLEAN DEFAULT 0";
			db.execSQL(ADD_TO_DELETE_TO_CONTACTS);
			
			String ADD_CLOUD_ACCESS_TABLE =	"CREATE TABLE CloudAccess (" + CLOUD_ACCESSED + " INTEGER PRIMARY KEY)";
			db.execSQL(ADD_CLOUD_ACCESS_TABLE);
			
			String INITIALIZE_CLOUD_ACCESS_BOOL = "INSERT INTO CloudAccess (" + CLOUD_ACCESSED + ") VALUES (0)";
			db.execSQL(INITIALIZE_CLOUD_ACCESS_BOOL);
		}
		
		

		if(D) Log.d(CLASS_TAG, "OnUpgrade()");
		}

	
	/**
	 * Marks the Cloud as having been accessed.
	 */
	public static void flagCloudAccess(){
		// Uses the no-argument constructor, so this works only after some context constructor has
		// stored the static context.
		DatabaseHelper dbHelper = new DatabaseHelper();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
	
			// Has no WHERE clause, so every row is changed; with the single seeded row, its key
			// goes from 0 to 1. On failure the error is logged, the flag keeps its old value, and
			// finally still closes any opened connection.
			db.execSQL("UPDATE CloudAccess SET " + CLOUD_ACCESSED + " = 1");

		} catch (Exception e) {
			Log.e(CLASS_TAG, "Failed to flag Cloud access.");
		} finally {
			if(db != null) db.close();
		}
	}
	
	/**
	 * Returns true unless a stored 0 is actually read. Examples: the seeded row holding 0 gives 0
	 * > 0, which is false; an empty table, or any exception while opening or querying, leaves the
	 * initial true in place.
	 */
	public static boolean wasCloudAccessed(){
		boolean result = true;
		DatabaseHelper dbHelper = new DatabaseHelper();
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = dbHelper.getReadableDatabase();
			// Queries the whole table and reads only its first row.
			cur = db.query("CloudAccess", null, null, null, null, null, null);
			if(cur.getCount() > 0){
				cur.moveToFirst();
				result = cur.getInt(cur.getColumnIndex(CLOUD_ACCESSED)) > 0 ? true : false;
			} else {
				Log.e(CLASS_TAG, "Failed to get Cloud Access flag");
			}
		} catch (Exception e) {
			//Silent
		} finally{
			// Each close has its own try because cur or db can still be null when opening or
			// querying failed; the resulting exception is swallowed so that the return still
			// happens.
			try{
				cur.close();
			} catch (Exception e){
				//silent
			}
			try{
				if(db.isOpen())	db.close();
			} catch (Exception e){
				//silent
			}
		}
		
		return result;
	}
	
	/**
	 * Removes flagged rows table by table with no enclosing transaction. If one delete throws, the
	 * deletes before it stay done, the ones after it are skipped, and finally still closes the
	 * connection.
	 */
	public static void cleanUpDeletes() {
		DatabaseHelper dbHelper = new DatabaseHelper();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
	
			db.execSQL("DELETE FROM " + PLAYER_TABLE + " WHERE " + CLOUD_TO_DELETE + " = 1");
			db.execSQL("DELETE FROM " + EVENT_TABLE + " WHERE " + CLOUD_TO_DELETE + " = 1");
			db.execSQL("DELETE FROM " + CONTACT_TABLE + " WHERE " + CLOUD_TO_DELETE + " = 1");
		} catch (Exception e) {
			Log.e(CLASS_TAG, "Failed to flag Cloud access.");
		} finally {
			if(db != null) db.close();
		}
	}

}
