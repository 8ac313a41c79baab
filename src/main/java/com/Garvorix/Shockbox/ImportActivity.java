/*
 * Restores a backup file from external storage in the background while a progress dialog shows,
 * then reports the result in a toast. The worker checks the storage state and the file, then
 * parses the whole XML file. Each Player element is rebuilt as a new player with its symptoms, its
 * Event elements and its Contact elements, in that order. MyContact elements are added last, under
 * player ID 0. Any exception while parsing or storing becomes Import_Failed.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The activity for our Import screen.
 *
 *	Restores the players, impacts and contacts held in the backup file that the Export screen writes.
 *
 */
public class ImportActivity extends Activity {
	Actionbar actionbar;
	/**
	 * Set by the click and cancelled by the UI-thread runnable once the worker finishes.
	 */
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.Import_Title);
		setContentView(R.layout.importdata);
		actionbar = new Actionbar(this, false);

		findViewById(R.id.Import_ImportButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog = new ProgressDialog(ImportActivity.this);
				dialog.setTitle(getString(R.string.Import_Title));
				dialog.setMessage(getString(R.string.LongWait));
				dialog.show();
				new Thread(new Runnable() {
					public void run() {
						// Each branch below sets this exactly once, so there is one toast per
						// import.
						int message;
						try {
							// Make sure there's a card to read from.
							String state = Environment.getExternalStorageState();
							// MEDIA_SHARED means the card is mounted on a computer over USB. Other
							// states, such as unmounted, fall through to the file check.
							if (state.equals(Environment.MEDIA_SHARED))
								message = R.string.PleaseUnplug;
							else if (state.equals(Environment.MEDIA_REMOVED) || state.equals(Environment.MEDIA_BAD_REMOVAL))
								message = R.string.NoSDCard;
							else {
								File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
										+ "/Shockbox/Shockbox.bak");
								// A missing file is reported without any parsing.
								if (!file.exists())
									message = R.string.Import_NoFile;
								else {
									// A malformed XML file or a bad number attribute throws here
									// and ends as Import_Failed.
									restore(file);
									message = R.string.Import_Done;
								}
							}
						} catch (Exception e) {
							message = R.string.Import_Failed;
						}
						final int done = message;
						runOnUiThread(new Runnable() {
							public void run() {
								// The dialog is closed before the toast, whatever the result.
								dialog.cancel();
								Toast.makeText(ImportActivity.this, getString(done), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}).start();
			}
		});
	}

	@Override
	protected void onResume() {
		actionbar.update();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		actionbar.unregister();
	}

	/** Adds every player, with its events and contacts, and the user's own contacts in the file. */
	private static void restore(File file) throws Exception {
		// The whole document is loaded into memory before any record is written.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		// getElementsByTagName searches every descendant, so Player elements are found at any
		// depth in the file.
		NodeList players = doc.getElementsByTagName("Player");
		for (int i = 0; i < players.getLength(); i++) {
			Element p = (Element) players.item(i);
			// A missing Number or Age becomes 0. The helmet is stored by ID, looked up from its
			// name.
			Player player = new Player(p.getAttribute("Mac"), p.getAttribute("FName"), p.getAttribute("LName"),
					number(p, "Number", 0), p.getAttribute("Skill"), number(p, "Age", 0), p.getAttribute("Sex"),
					p.getAttribute("StateProvince"), Helmets.getHelmetID(p.getAttribute("HelmetName")));
			player.setShockboxV2(Boolean.parseBoolean(p.getAttribute("ShockboxV2")));
			player.setCloudID(number(p, "CloudID", 0));
			// The events and contacts below take player.getPlayerID() as it stands after this
			// call.
			player.submitChanges();
			// Only the first PlayerSymptoms element counts. An empty result leaves the player's
			// symptoms untouched.
			ContentValues symptoms = symptoms((Element) p.getElementsByTagName("PlayerSymptoms").item(0));
			if (symptoms.size() > 0)
				player.setSymptoms(symptoms);

			NodeList events = p.getElementsByTagName("Event");
			for (int e = 0; e < events.getLength(); e++) {
				Element ev = (Element) events.item(e);
				Event event = new Event(player.getPlayerID(), 0);
				// Export writes the time in milliseconds.
				Time time = new Time();
				// A missing or non-numeric Time throws NumberFormatException, so the whole import
				// ends as failed.
				time.set(Long.parseLong(ev.getAttribute("Time")));
				event.setTime(time);
				// Export leaves out negative values, which only a hand-added impact has.
				event.setAxis(number(ev, "Direction", Event.MANUAL));
				event.setMagnitude(number(ev, "Magnitude", -2));
				event.setHIC(number(ev, "HIC", 0));
				event.setGyro(number(ev, "GYRO", 0));
				if (Boolean.parseBoolean(ev.getAttribute("Hidden")))
					event.setHidden();
				event.setAssessed(Boolean.parseBoolean(ev.getAttribute("Assessed")));
				event.setResult(Boolean.parseBoolean(ev.getAttribute("Result")));
				// This comes after setAssessed and setResult, so isConcussion() is read with the
				// restored flags in place.
				if (Boolean.parseBoolean(ev.getAttribute("Diagnosed")))
					event.setDiagnosed(event.isConcussion());
				if (Boolean.parseBoolean(ev.getAttribute("Uploaded")))
					event.setUploaded();
				event.setCloudID(number(ev, "CloudID", 0));
				// For an absent attribute, getAttribute returns an empty string. Checking
				// hasAttribute first keeps absent text fields unset instead of storing an empty
				// string.
				if (ev.hasAttribute("PhysicianName"))
					event.setPhysicianName(ev.getAttribute("PhysicianName"));
				if (ev.hasAttribute("Notes"))
					event.setNotes(ev.getAttribute("Notes"));
				if (ev.hasAttribute("RawData"))
					event.setRawData(ev.getAttribute("RawData"));
				// The event's symptoms are set after submitData. An event with no Symptom children
				// gets none.
				event.submitData();
				symptoms = symptoms(ev);
				if (symptoms.size() > 0)
					event.setSymptoms(symptoms, false);
			}
			// Only Contact elements inside this Player element are attached to this player.
			restoreContacts(p.getElementsByTagName("Contact"), player.getPlayerID());
		}
		// MyContact elements anywhere in the file are stored under player ID 0, after all players.
		restoreContacts(doc.getElementsByTagName("MyContact"), 0);
	}

	private static void restoreContacts(NodeList contacts, int playerID) {
		for (int c = 0; c < contacts.getLength(); c++) {
			Element contact = (Element) contacts.item(c);
			// The Contact object is not kept. Its construction is the only step taken.
			new Contact(playerID, contact.getAttribute("Name"), contact.getAttribute("Relationship"),
					contact.getAttribute("Phone"), contact.getAttribute("Email"),
					Boolean.parseBoolean(contact.getAttribute("AutoEmail")),
					Boolean.parseBoolean(contact.getAttribute("AutoText")));
		}
	}

	/** The Symptom IDs under the element, as DatabaseHelper.SYMPTOM columns set to true. */
	private static ContentValues symptoms(Element parent) {
		// Stays empty when there are no Symptom children, and callers skip empty results.
		ContentValues values = new ContentValues();
		NodeList list = parent.getElementsByTagName("Symptom");
		for (int s = 0; s < list.getLength(); s++)
			values.put(DatabaseHelper.SYMPTOM[Integer.parseInt(((Element) list.item(s)).getAttribute("ID"))], true);
		return values;
	}

	/**
	 * For example, Age="14" gives 14 and no Age attribute gives missing. A value that is not a
	 * number throws NumberFormatException.
	 */
	private static int number(Element element, String name, int missing) {
		return element.hasAttribute(name) ? Integer.parseInt(element.getAttribute(name)) : missing;
	}
}
