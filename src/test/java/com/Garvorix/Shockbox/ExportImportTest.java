/*
 * Robolectric tests for exporting and importing. Each test reaches its screen the way a user does:
 * the Dashboard's settings button opens OptionsActivity, and clickRow taps a row there. storedData
 * mounts external storage and saves one player, plus one impact of 95 from an hour ago with
 * symptoms 0 and 3. The export test checks the CSV e-mail, the backup file and the no-card case.
 * The import test checks the missing-file message, then backs up, deletes the database, restores
 * and compares each field.
 */
package com.Garvorix.Shockbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 17 and 18: export a CSV by e-mail and a backup file from Settings, and import that backup. */
public class ExportImportTest extends ShockboxTestCase {
	private Player ann;
	private long hitTime;

	@Before
	public void storedData() {
		pastFirstStart();
		Helmets.initInstance(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ann = new Player("00:11:22:33:44:55", "Ann", "Lee", 7, "Bantam", 14, "Female", "ON", 4);
		// Drops the milliseconds, e.g. 7205500 ms → 7205 s, minus 3600 → 3605000 ms, so the
		// restored time can be compared exactly at the end.
		hitTime = (System.currentTimeMillis() / 1000 - 3600) * 1000;
		Event hit = new Event(ann.getPlayerID(), 0);
		Time time = new Time();
		time.set(hitTime);
		hit.setTime(time);
		hit.setMagnitude(95);
		hit.submitData();
		ContentValues symptoms = new ContentValues();
		// The import test expects symptoms 0 and 3 back on both the event and the player.
		symptoms.put(DatabaseHelper.SYMPTOM[0], true);
		symptoms.put(DatabaseHelper.SYMPTOM[3], true);
		hit.setSymptoms(symptoms, true);
	}

	@Test
	public void exportCsvByEmailAndBackupOrNoCard() throws Exception {
		OptionsActivity options = settings();
		clickRow(options, "Options_ExportData");
		ExportActivity export = next(options, ExportActivity.class);
		((EditText) export.findViewById(R.id.Export_EmailText)).setText("coach@example.com");

		// CSV: written to the card, then an e-mail to the typed address with the file attached.
		export.findViewById(R.id.Export_ExportCSVButton).performClick();
		// The export finishes later than the click, so the test polls until the mail intent is
		// started.
		waitFor(() -> shadowOf(export).peekNextStartedActivity() != null);
		Intent mail = shadowOf(export).getNextStartedActivity();
		File csv = new File(Environment.getExternalStorageDirectory(), "Shockbox/ShockboxData.csv");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"coach@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(csv.getAbsolutePath(), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		String[] lines = new String(Files.readAllBytes(csv.toPath())).split("\n");
		// One line comes before the row for the single impact.
		assertEquals(2, lines.length);
		// The helmet column is built from the MAC's last two bytes: "…:44:55" gives "4455".
		assertTrue(lines[1], lines[1].startsWith("Ann Lee,7,Shockbox-4455,Bantam,14,Female,ON,"));
		// Magnitude 95 is written as the High label, not as a number.
		assertTrue(lines[1], lines[1].contains("," + app.getString(R.string.High) + ","));

		// Backup file.
		export.findViewById(R.id.Export_ExportDataButton).performClick();
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.BackupFileCreated)));
		File backup = new File(Environment.getExternalStorageDirectory(), "Shockbox/Shockbox.bak");
		// The backup stores fields as Name="value" pairs.
		assertTrue(new String(Files.readAllBytes(backup.toPath())).contains("FName=\"Ann\""));

		// No card: said, and nothing written or sent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Deleting the earlier CSV means the check at the end proves nothing new was written
		// without a card.
		csv.delete();
		export.findViewById(R.id.Export_ExportCSVButton).performClick();
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.NoSDCard)));
		assertNull(shadowOf(export).getNextStartedActivity());
		assertFalse(csv.exists());
	}

	@Test
	public void importRestoresBackupOrSaysNoFile() throws Exception {
		new Contact(ann.getPlayerID(), "Bob Lee", "Father", "5551234", "bob@example.com", true, false);
		// Player ID 0 makes this one of the user's own contacts, so it is looked up under 0 after
		// the restore.
		new Contact(0, "Dr Kay", "Physician", "5559876", "kay@example.com", true, true);
		OptionsActivity options = settings();

		// No backup file yet: said, and nothing changes.
		clickRow(options, "Options_ImportData");
		ImportActivity noFile = next(options, ImportActivity.class);
		noFile.findViewById(R.id.Import_ImportButton).performClick();
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.Import_NoFile)));
		// A missing backup must leave the one player and one impact as they were.
		assertEquals(1, Player.getAllPlayers().size());
		assertEquals(1, Event.getAllEvents(false).size());

		// Back up, clear the data, import.
		clickRow(options, "Options_ExportData");
		ExportActivity export = next(options, ExportActivity.class);
		export.findViewById(R.id.Export_ExportDataButton).performClick();
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.BackupFileCreated)));
		assertTrue(app.deleteDatabase(DatabaseHelper.DB_NAME));
		// With the database gone, getAllPlayers returns null rather than an empty list.
		assertNull(Player.getAllPlayers());
		clickRow(options, "Options_ImportData");
		ImportActivity restore = next(options, ImportActivity.class);
		restore.findViewById(R.id.Import_ImportButton).performClick();
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.Import_Done)));

		ArrayList<Player> players = Player.getAllPlayers();
		assertEquals(1, players.size());
		Player player = players.get(0);
		// Joining the fields into one string shows every mismatch in a single failure message.
		assertEquals("Ann Lee 7 14 Female ON 00:11:22:33:44:55", player.getFirstName() + " " + player.getLastName()
				+ " " + player.getNumber() + " " + player.getAge() + " " + player.getSex() + " "
				+ player.getStateProvince() + " " + player.getMac());
		assertEquals(4, player.getHelmetID());
		assertEquals(Arrays.asList(0, 3), player.getSymptoms());
		ArrayList<Event> events = Event.getAllEventsForPlayer(player.getPlayerID(), true);
		assertEquals(1, events.size());
		// The restored time must match to the millisecond, which works because hitTime has no
		// milliseconds.
		assertEquals(hitTime, events.get(0).getTime().toMillis(false));
		assertEquals(95, events.get(0).getMagnitude(), 0);
		assertEquals(Arrays.asList(0, 3), events.get(0).getSymptoms());
		Contact father = Contact.getAllContactsForPlayer(player.getPlayerID()).get(0);
		assertEquals("Bob Lee Father 5551234 bob@example.com true false", father.getName() + " "
				+ father.getRelationship() + " " + father.getPhone() + " " + father.getEmail() + " "
				+ father.shouldAutoEmail() + " " + father.shouldAutoText());
		Contact mine = Contact.getAllContactsForPlayer(0).get(0);
		assertEquals("Dr Kay Physician 5559876 true true", mine.getName() + " " + mine.getRelationship() + " "
				+ mine.getPhone() + " " + mine.shouldAutoEmail() + " " + mine.shouldAutoText());
	}

	private OptionsActivity settings() {
		// Starts the Dashboard, taps settings and takes the OptionsActivity that the tap starts.
		Dashboard dashboard = launch().get();
		dashboard.findViewById(R.id.btn_settings).performClick();
		return next(dashboard, OptionsActivity.class);
	}

	/** Taps the Settings row with the given key. */
	private static void clickRow(OptionsActivity options, String key) {
		Preference row = options.findPreference(key);
		ListView list = options.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Matches by identity, because the list holds the same Preference objects that
			// findPreference returns.
			if (list.getItemAtPosition(i) == row) {
				// Passing a null view is enough to fire the row's click by position.
				list.performItemClick(null, i, i);
				return;
			}
		}
		// Reached only when no list position holds the row, for example a wrong key.
		fail("no row " + key);
	}
}
