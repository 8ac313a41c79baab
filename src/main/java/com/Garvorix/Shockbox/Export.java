/*
 * Turns the stored events, players and contacts into export text. makeCSV writes one header row
 * and then one row per event, with the columns chosen by its flags. makeXML builds a DOM tree of
 * players with nested events, symptoms and contacts, then serializes it as indented UTF-8. Both
 * read the "Options_DevelopMode" preference; when it is set, hidden events are kept and extra
 * values are written. makeCSV returns null when the event list is null, and makeXML returns null
 * when any step throws.
 */
package com.Garvorix.Shockbox;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Builds CSV and XML exports of the stored players and events. */
public class Export {
	/**
	 * Builds the CSV in a single StringBuffer. includePersonal picks name and number columns
	 * instead of one player ID column, includeUploaded keeps events already uploaded, and
	 * includeRawData adds the sensor block. An empty event list gives the header row alone.
	 */
	public static String makeCSV(Boolean includePersonal, Boolean includeUploaded, Context context, boolean includeRawData) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean development = prefs.getBoolean("Options_DevelopMode", false);
		
		ArrayList<Player> players = new ArrayList<Player>();
		StringBuffer csv = new StringBuffer();
		// A null list returns before any header is written, so callers get null rather than
		// header-only text.
		ArrayList<Event> events = Event.getAllEvents(true);
		if (events==null)
			return null;
		
		
		// Create the labels.
		if (includePersonal) {
			csv.append(context.getString(R.string.Name)); csv.append(",");
			csv.append(context.getString(R.string.Number)); csv.append(",");
		} else
			csv.append(context.getString(R.string.PlayerID) + ",");
		csv.append("Shockbox,");
		csv.append(context.getString(R.string.Skill)); csv.append(",");
		csv.append(context.getString(R.string.Age)); csv.append(",");
		csv.append(context.getString(R.string.Gender)); csv.append(",");
		csv.append(context.getString(R.string.StateProvince)); csv.append(",");
		csv.append(context.getString(R.string.Helmet)); csv.append(",");
		csv.append(context.getString(R.string.Time)); csv.append(",");
		// Development mode forces raw data on, whatever the caller passed, and adds three columns
		// that match the block written at the start of each row's development section.
		if (development) {
			csv.append("Discarded,Real Magnitude,Real Direction,");
			includeRawData = true;
		}
		csv.append(context.getString(R.string.Direction)); csv.append(",");
		csv.append(context.getString(R.string.Magnitude)); csv.append(",");
		csv.append("HIC"); csv.append(",");
		csv.append(context.getString(R.string.Rotation) + " (rad/s)"); csv.append(",");
		csv.append(context.getString(R.string.Assessed)); csv.append(",");
		csv.append(context.getString(R.string.Diagnosed)); csv.append(",");
		csv.append(context.getString(R.string.Concussion)); csv.append(",");
		csv.append(context.getString(R.string.Symptoms)); csv.append(",");
		// The label before the comma takes one column, then each sensor label is followed by 64
		// commas. If X Accel starts at column k, Y Accel starts at k+64, Z Accel at k+128, X Gyro
		// at k+192, Y Gyro at k+256 and Z Gyro at k+320.
		if (includeRawData) {
			csv.append("Raw Sensor Data (Battery),x Accel");
			for (int a = 0; a < 64; a++)
				csv.append(",");
			csv.append("Y Accel");
			for (int a = 0; a < 64; a++)
				csv.append(",");
			csv.append("Z Accel");
			for (int a = 0; a < 64; a++)
				csv.append(",");
			csv.append("X Gyro");
			for (int a = 0; a < 64; a++)
				csv.append(",");
			csv.append("Y Gyro");
			for (int a = 0; a < 64; a++)
				csv.append(",");
			csv.append("Z Gyro");
		}
		csv.append("\n");
		
		// Write out each event.
		for (int i=0; i<events.size(); i++) {
			// An event is kept when uploads are included or it is not uploaded, and when in
			// development mode or it is not hidden. For example, a hidden event with
			// includeUploaded true and development off is skipped.
			if ((includeUploaded || !events.get(i).isUploaded()) && (development || !events.get(i).isHidden())) {
				// A Player is built from the event's player ID for each row, so a player with
				// several events is loaded once per event.
				Player player = new Player(events.get(i).getPlayerID());
				if (includePersonal) {
					csv.append(player.getFirstName());csv.append(" ");csv.append(player.getLastName());csv.append(",");
					csv.append(player.getNumber()); csv.append(",");
				} else {
					csv.append(player.getPlayerID()); csv.append(",");
				}
				csv.append(player.getShockboxName()); csv.append(",");
				csv.append(player.getLevel());csv.append(",");
				// An age of 0 becomes an empty cell.
				csv.append(player.getAge() == 0 ? "" : player.getAge());csv.append(",");
				csv.append(player.getSex());csv.append(",");
				csv.append(player.getStateProvince());csv.append(",");
				csv.append(Helmets.getHelmetName(player.getHelmetID())); csv.append(",");
				// The format pattern contains no comma, so the timestamp stays in one cell.
				csv.append(events.get(i).getTime().format("%a %b %e %Y at %l:%M %P"));
				csv.append(","); 
				if (development) {
					csv.append(events.get(i).isHidden()); csv.append(",");
					csv.append(events.get(i).getRealMagnitude()); csv.append(",");
					csv.append(context.getString(events.get(i).getRealDirectionText())); csv.append(",");
				}
				// true ^ development is the same as !development, so the call gets true in normal
				// mode and false in development mode.
				csv.append(context.getString(events.get(i).getDirectionText(true ^ development)));
				csv.append(",");
				// Development mode writes the raw magnitude, HIC and gyro values. Otherwise the
				// output depends on whether the player has a V2 device.
				if (development) {
					csv.append(events.get(i).getMagnitude());csv.append(",");
					csv.append(events.get(i).getHIC());csv.append(",");
					csv.append(events.get(i).getGyro());
				} else {
					if (player.hasShockboxV2()) {
						// The magnitude is truncated to int and capped in display. For example,
						// 173.8 prints ">150" and 150.9 prints 150. HIC is shown only as High (int
						// above 100) or Low.
						csv.append((int)events.get(i).getMagnitude()>150 ? ">150"  : (int)events.get(i).getMagnitude());
						csv.append(",");
						csv.append(((int)events.get(i).getHIC()>100) ? context.getString(R.string.High) : context.getString(R.string.Low));
						csv.append(",");
						csv.append(events.get(i).getGyro());
					} else {
						// For older devices only a magnitude level is written: 90.7 truncates to
						// 90 and gives Low, while 91.2 gives High. The two bare commas leave HIC
						// and rotation empty so later columns stay aligned.
						if ((int)events.get(i).getMagnitude()>90)
							csv.append(context.getString(R.string.High));
						else
							csv.append(context.getString(R.string.Low));
						csv.append(",");
						csv.append(",");
					}
				}
				// This comma closes the rotation cell in all three branches above.
				csv.append(",");
				csv.append(events.get(i).isAssessed());
				csv.append(",");
				csv.append(events.get(i).isDiagnosed());
				csv.append(",");
				// The concussion cell is left empty when the event is not diagnosed.
				if (events.get(i).isDiagnosed())
					csv.append(events.get(i).isConcussion());
				csv.append(",");
				List<Integer> symptoms = events.get(i).getSymptoms();
				if (symptoms!=null)
					for (int s=0; s<symptoms.size(); s++) {
						// Stored symptom integers are used as indexes into the R.array.Symptoms
						// strings, and the names are joined with " | " inside one cell.
						csv.append(context.getResources().getStringArray(R.array.Symptoms)[symptoms.get(s)]);
						if (s!=symptoms.size()-1)
							csv.append(" | ");
					}
				if (includeRawData) {
					// The comma is appended before the raw data is read, so if reading it throws
					// (for example, replace on a null string), the exception is swallowed and the
					// row keeps an empty raw cell. Carriage returns are removed so that only "\n"
					// ends rows.
					try {
						csv.append(",");
						csv.append(events.get(i).getRawData().replace("\r", ""));
					} catch (Exception e) {
					}
				}
				csv.append("\n");
			}
		}			
		
		return csv.toString();
	}
	
	/**
	 * Builds a Players root and adds one Player element per player, each with Events and Contacts
	 * children. A MyContacts section for contacts not tied to a player follows. Personal
	 * attributes and contact entries are written only when includePersonal is true.
	 */
	public static String makeXML(Boolean includePersonal, Boolean includeUploaded, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean development = prefs.getBoolean("Options_DevelopMode", false);
		
		ArrayList<Player> players = Player.getAllPlayers();
		ArrayList<Event> events = new ArrayList<Event>();
	
 		try {
	        DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
	        DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
	 
	        Document doc = docBuilder.newDocument();
	        Element rootElement = doc.createElement("Players");
	        // DeviceID is the Bluetooth adapter address, or empty when the device has no adapter.
	        rootElement.setAttribute("DeviceID", BluetoothAdapter.getDefaultAdapter() == null ? "" : BluetoothAdapter.getDefaultAdapter().getAddress());
	        doc.appendChild(rootElement);
	 
	        for (int i=0; i<players.size(); i++) {
		        // Add a player.
	        	Player player = players.get(i);
		        Element playerElement = doc.createElement("Player");
		        playerElement.setAttribute("PlayerID",players.get(i).getPlayerID() + "");
		        
		       // Add player info.
		        if (includePersonal && player!=null) {
		        	if (player.getFirstName()!=null && !player.getFirstName().equals(""))
		        		playerElement.setAttribute("FName",player.getFirstName());
		        	if (player.getLastName()!=null && !player.getLastName().equals(""))
		        		playerElement.setAttribute("LName",player.getLastName());
		        	if (player.getNumber()!=0)
		        		playerElement.setAttribute("Number",player.getNumber() + "");
		        	if (player.getLevel()!=null && !player.getLevel().equals(""))
		        		playerElement.setAttribute("Skill",player.getLevel() + "");
		        	if (player.getAge()!=0)
		        		playerElement.setAttribute("Age",player.getAge() + "");
		        	if (player.getMac()!=null && !player.getMac().equals(""))
		        		playerElement.setAttribute("Mac",player.getMac() + "");
		        	if (player.hasShockboxV2())
		        		playerElement.setAttribute("ShockboxV2",player.hasShockboxV2() + "");
		        	if (player.getSex()!=null && !player.getSex().equals(""))
		        		playerElement.setAttribute("Sex",player.getSex() + "");
		        	if (player.getStateProvince()!=null && !player.getStateProvince().equals(""))
		        		playerElement.setAttribute("StateProvince",player.getStateProvince() + "");
		        	if (player.getCloudID()!=0)
		        		playerElement.setAttribute("CloudID", player.getCloudID() + "");
		        	// HelmetName is always written in personal mode, and the string concatenation
		        	// turns a null name into "null".
		        	playerElement.setAttribute("HelmetName", "" + Helmets.getHelmetName(player.getHelmetID()));
			        // In personal mode the PlayerSymptoms element is added even when the player
			        // has no symptoms.
			        Element playerSymptomsElement = doc.createElement("PlayerSymptoms");
			        playerElement.appendChild(playerSymptomsElement);
			        List<Integer> playerSymptoms = player.getSymptoms();
		        	if (playerSymptoms!=null)
		        		for (int s=0; s<playerSymptoms.size(); s++) {
					        Element symptomElement = doc.createElement("Symptom");
					        symptomElement.setAttribute("ID", playerSymptoms.get(s) + "");
					        playerSymptomsElement.appendChild(symptomElement);
		        		}
		        }
		        rootElement.appendChild(playerElement);
		        
		        // Add all events for this player.
		        ArrayList<Event> playerEvents = Event.getAllEventsForPlayer(player.getPlayerID(), includeUploaded);		
		        // The Events element is always added, even when the query returns null or nothing.
		        Element eventsElement = doc.createElement("Events");
		        playerElement.appendChild(eventsElement);
		        if (playerEvents!=null) {
		       		for (int e=0; e<playerEvents.size(); e++) {
		       			Event event = playerEvents.get(e);
		       			if (development || !event.isHidden()) {
			       			Element eventElement = doc.createElement("Event");
			       			eventElement.setAttribute("EventID",playerEvents.get(e).getEventID() + "");
			       			if (event.getTime()!=null)
			       				eventElement.setAttribute("Time", event.getTime().toMillis(false) + "");
					        // Negative values are treated as absent. Magnitude and HIC are
					        // truncated, so 87.6 becomes "87", while GYRO is written as is.
					        if (event.getDirection()>=0)
					        	eventElement.setAttribute("Direction",event.getDirection() + "");
					        if (event.getMagnitude()>=0)
					        	eventElement.setAttribute("Magnitude", "" + (int) event.getMagnitude());
					        if (event.getHIC()>=0)
					        	eventElement.setAttribute("HIC", "" + (int) event.getHIC());
					        if (event.getGyro()>=0)
					        	eventElement.setAttribute("GYRO", "" + event.getGyro());
					        eventElement.setAttribute("Assessed", event.isAssessed() + "");
					        eventElement.setAttribute("Diagnosed", event.isDiagnosed() + "");
					        // Result holds isConcussion whether or not the event was diagnosed,
					        // unlike the CSV, which leaves that cell empty.
					        eventElement.setAttribute("Result", event.isConcussion() + "");
					        if (event.getPhysicianName()!=null)
						        eventElement.setAttribute("PhysicianName", event.getPhysicianName() + "");
					        eventElement.setAttribute("Uploaded", event.isUploaded() + "");
					        if (event.getCloudID()!=0)
					        	eventElement.setAttribute("CloudID", event.getCloudID() + "");
					        eventElement.setAttribute("Hidden", event.isHidden() + "");
					        if (event.getNotes()!=null && !event.getNotes().equals(""))
					        	eventElement.setAttribute("Notes",event.getNotes() + "");
					        // Raw data goes into the XML only in development mode, with no
					        // separate flag as in makeCSV.
					        if (development && event.getRawData()!=null && !event.getRawData().equals(""))
					        	eventElement.setAttribute("RawData",event.getRawData() + "");
					        	
					        eventsElement.appendChild(eventElement);
					        
					        // Add symptoms if needed.
					        Element symptomsElement = doc.createElement("Symptoms");
					        eventElement.appendChild(symptomsElement);
					        List<Integer> symptoms = playerEvents.get(e).getSymptoms();
				        	if (symptoms!=null)
				        		for (int s=0; s<symptoms.size(); s++) {
							        Element symptomElement = doc.createElement("Symptom");
							        symptomElement.setAttribute("ID", symptoms.get(s) + "");
							        symptomsElement.appendChild(symptomElement);
				        		}
		       			}
		       		}
		        }
		        
		        // Add contacts for this player.
		        Element contactsElement = doc.createElement("Contacts");
		        playerElement.appendChild(contactsElement);
		        ArrayList<Contact> contacts = Contact.getAllContactsForPlayer(players.get(i).getPlayerID());
		        if (includePersonal && contacts!=null) {
			        for (int j=0; j<contacts.size(); j++) {
			        	Contact contact = contacts.get(j);
			        	Element contactElement = doc.createElement("Contact");
			        	// Empty contact fields are left out, while AutoEmail and AutoText are
			        	// always written. Per-player contacts carry no CloudID, unlike the
			        	// MyContacts entries.
			        	if (!contact.getName().equals(""))
			        		contactElement.setAttribute("Name",contact.getName()+"");
			        	if (!contact.getRelationship().equals(""))
			        		contactElement.setAttribute("Relationship",contact.getRelationship()+"");
			        	if (!contact.getEmail().equals(""))
			        		contactElement.setAttribute("Email", contact.getEmail()+"");
			        	if (!contact.getPhone().equals(""))
			        		contactElement.setAttribute("Phone", contact.getPhone()+"");
			        	contactElement.setAttribute("AutoEmail", contact.shouldAutoEmail()+"");
			        	contactElement.setAttribute("AutoText", contact.shouldAutoText()+"");
			        	contactsElement.appendChild(contactElement);
			        }
		        }
		        
	        }
	        
	        // Export any contacts not assigned to players.
	        Element myContactsElement = doc.createElement("MyContacts");
	        rootElement.appendChild(myContactsElement);
	        // Player ID 0 selects the contacts that belong to no player.
	        ArrayList<Contact> myContacts = Contact.getAllContactsForPlayer(0);
	        if (includePersonal && myContacts!=null) {
		        for (int j=0; j<myContacts.size(); j++) {
		        	Contact contact = myContacts.get(j);
		        	Element contactElement = doc.createElement("MyContact");
		        	if (!contact.getName().equals(""))
		        		contactElement.setAttribute("Name",contact.getName()+"");
		        	if (!contact.getRelationship().equals(""))
		        		contactElement.setAttribute("Relationship",contact.getRelationship()+"");
		        	if (!contact.getEmail().equals(""))
		        		contactElement.setAttribute("Email", contact.getEmail()+"");
		        	if (!contact.getPhone().equals(""))
		        		contactElement.setAttribute("Phone", contact.getPhone()+"");
		        	if (contact.getCloudID()!=0)
		        		contactElement.setAttribute("CloudID", contact.getCloudID()+"");
		        	contactElement.setAttribute("AutoEmail", contact.shouldAutoEmail()+"");
		        	contactElement.setAttribute("AutoText", contact.shouldAutoText()+"");
		        	myContactsElement.appendChild(contactElement);
		        }
	        }
	 
	        // A transformer with no stylesheet copies the DOM as it stands, declares UTF-8,
	        // indents the output and writes it to a string.
	        TransformerFactory transfac = TransformerFactory.newInstance();
	        Transformer trans = transfac.newTransformer();
	        trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	        trans.setOutputProperty(OutputKeys.INDENT, "yes");
	 
	        StringWriter sw = new StringWriter(); 
	        StreamResult result = new StreamResult(sw);    
	        DOMSource source = new DOMSource(doc);
	        trans.transform(source, result);
	        return (sw.toString());
	        
	    } catch (Exception error) {
	    	// Failures in DOM building, data access and serialization all end here: they are
	    	// logged and null is returned, so callers must handle null.
	    	Log.e("Export", "Problem creating XMl data.", error);
	        try {
	        	return null;
			} catch (Exception e) {
				return null;
			}
	    }
	}
		
}
