/*
 * Checks the player list built from five stored players, each in one state: its row icons and
 * battery images, the long-press menu and the screens its items start, the diagnose and reset-hits
 * dialogs, and adding an impact by hand. openList stores the data under a fixed phone clock before
 * it launches the dashboard and opens the list, so rows are checked by position in the order its
 * comment gives. longPress and choose read the latest AlertDialog; started and next take started
 * intents off the list activity's queue.
 */
package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 5 (and job 11 through its menu): the player list's icons, battery and long-press menu. */
public class PlayerListTest extends ShockboxTestCase {
	/**
	 * Kept for checks by ID; Bo and Cy are reached only through their rows.
	 */
	private Player ann, di, ed;
	private Event annHit;
	private PlayerListActivity list;

	/** Rows in list order: an unassessed impact, low battery, symptoms, no device, all good. */
	@Before
	public void openList() {
		// The manual impact test's day-of-month check depends on this fixed clock.
		SystemClock.setCurrentTimeMillis(1781524800000L); // the phone's clock: 2026-06-15 12:00 UTC
		pastFirstStart();
		Helmets.initInstance(app);
		// Ann has no battery level set and an unassessed impact of magnitude 95, giving row 0 the
		// orange icon with the battery hidden.
		ann = new Player("00:00:00:00:00:01", "Ann", "Adams", 0, "Pro", 20, "Female", "Ohio", 1);
		// Levels 180, 190 and 210 show the images battery0, battery2 and battery4 in the rows
		// test; 180 also brings the low battery icon.
		battery(new Player("00:00:00:00:00:02", "Bo", "Baker", 0, "Pro", 20, "Male", "Ohio", 1), 180);
		Player cy = battery(new Player("00:00:00:00:00:03", "Cy", "Clark", 0, "Pro", 20, "Male", "Ohio", 1), 190);
		// No device address, so row 3 shows the sync icon and no battery.
		di = new Player(null, "Di", "Dunn", 0, "Pro", 20, "Female", "Ohio", 1);
		ed = battery(new Player("00:00:00:00:00:05", "Ed", "Evans", 0, "Pro", 20, "Male", "Ohio", 1), 210);
		annHit = new Event(ann.getPlayerID(), 0);
		annHit.setMagnitude(95);
		annHit.submitData();
		// Symptom 0 is set for Cy, so row 2 shows the symptoms icon.
		ContentValues symptom = new ContentValues();
		symptom.put(DatabaseHelper.SYMPTOM[0], true);
		cy.setSymptoms(symptom);

		// The list is opened only after all data is stored, and the looper run lets its rows be
		// built.
		Dashboard dashboard = launch().get();
		dashboard.findViewById(R.id.btn_view_players).performClick();
		list = next(dashboard, PlayerListActivity.class);
		idle();
	}

	private static Player battery(Player player, int level) {
		// The level is set on the object and written by submitChanges.
		player.setShockboxBattery(level);
		player.submitChanges();
		return player;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a row and returns the titles of the menu shown. */
	private List<String> longPress(int row) {
		// Works on the row's visible child view, so the row must be on screen; the menu is the
		// latest AlertDialog, and its titles are the adapter items' text.
		list.getListView().getChildAt(row).performLongClick();
		idle();
		Adapter menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getCount(); i++) titles.add(menu.getItem(i).toString());
		return titles;
	}

	private void choose(int row, int title) {
		// A title missing from the menu gives index -1.
		int item = longPress(row).indexOf(list.getString(title));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private Intent started(Class<?> type) {
		// Takes the next intent the list started, so each menu choice is checked once and in
		// order.
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void rowsShowStatusIconAndBattery() {
		int[][] expected = { // status icon, battery image (0: hidden)
				{ R.drawable.atn_orange, 0 }, { R.drawable.lowbattery, R.drawable.battery0 },
				{ R.drawable.concussed, R.drawable.battery2 }, { R.drawable.sync, 0 }, { R.drawable.check, R.drawable.battery4 } };
		for (int row = 0; row < expected.length; row++) {
			TextView text = list.getListView().getChildAt(row).findViewById(R.id.listItem_Text);
			ImageView battery = list.getListView().getChildAt(row).findViewById(R.id.playerlist_battery);
			// The status icon is the text's left compound drawable, compared by the resource it
			// was made from.
			assertEquals("row " + row, expected[row][0], shadowOf(text.getCompoundDrawables()[0]).getCreatedFromResId());
			// 0 in the table means the battery image is invisible, not gone.
			if (expected[row][1] == 0) assertEquals(View.INVISIBLE, battery.getVisibility());
			else assertEquals("row " + row, expected[row][1], shadowOf(battery.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void menuItemsOpenTheirScreens() {
		// Row 0 has an impact and row 4 none; the six items without one leave out adding symptoms,
		// which appears, along with diagnosing, for the impact row.
		List<String> withImpact = longPress(0), without = longPress(4);
		assertTrue(withImpact.contains(list.getString(R.string.AddSymptoms)));
		assertTrue(withImpact.contains(list.getString(R.string.Diagnose)));
		assertEquals(6, without.size());
		assertFalse(without.contains(list.getString(R.string.AddSymptoms)));

		choose(0, R.string.ViewPlayerHistory);
		// The player goes as a parcelable extra named Player; the Event extra below works the same
		// way.
		assertEquals(ann.getPlayerID(), started(ViewPlayerActivity.class).<Player>getParcelableExtra("Player").getPlayerID());
		choose(4, R.string.EditPlayer);
		assertEquals(ed.getPlayerID(), started(NewPlayerActivity.class).<Player>getParcelableExtra("Player").getPlayerID());
		choose(0, R.string.AddSymptoms);
		assertEquals(annHit.getEventID(), started(AssessActivity.class).<Event>getParcelableExtra("Event").getEventID());
		choose(3, R.string.AddContact);
		// PlayerID is an int extra; the -1 default makes a missing extra fail.
		assertEquals(di.getPlayerID(), started(NewContactActivity.class).getIntExtra("PlayerID", -1));
		choose(3, R.string.ViewPlayerContacts);
		assertEquals(di.getPlayerID(), started(ContactsListActivity.class).getIntExtra("PlayerID", -1));
	}

	@Test
	public void diagnoseAndResetHitsAnswerTheirDialogsAndTheResetOutlastsAnEdit() {
		// Diagnose opens a dialog whose view is an EditText for the physician's name; the positive
		// button stores it on Ann's event.
		choose(0, R.string.Diagnose);
		AlertDialog diagnose = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(diagnose).getView()).setText("Dr Ruiz");
		diagnose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(new Event(annHit.getEventID()).isDiagnosed());
		assertEquals("Dr Ruiz", new Event(annHit.getEventID()).getPhysicianName());

		// The magnitude-95 impact counts as one hit since the last reset.
		assertEquals(1, new Player(ann.getPlayerID()).getHitCountSinceReset());
		choose(0, R.string.ResetHits);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(list.getString(R.string.HitCounterReset), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new Player(ann.getPlayerID()).getHitCountSinceReset());

		// Editing the player afterwards keeps the reset.
		choose(0, R.string.EditPlayer);
		// EditPlayer started the form from the list; saving a changed age must not bring back the
		// reset count.
		NewPlayerActivity form = next(list, NewPlayerActivity.class);
		idle();
		((EditText) form.findViewById(R.id.editPlayer_AgeEditText)).setText("21");
		form.findViewById(R.id.editPlayer_SaveButton).performClick();
		assertEquals(21, new Player(ann.getPlayerID()).getAge());
		assertEquals(0, new Player(ann.getPlayerID()).getHitCountSinceReset());
	}

	/** Job 11: an impact added by hand at a picked time is stored as a manual impact. */
	@Test
	public void manualImpactIsStoredWithThePickedTime() {
		// The manual impact is added for row 4's player.
		choose(4, R.string.ManuallyAddImpact);
		AddImpact form = next(list, AddImpact.class);
		form.findViewById(R.id.NewImpact_EditTimeButton).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The picker gets 9:05 and OK; the date is left alone, so the day comes from the fixed
		// clock.
		picker.updateTime(9, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		form.findViewById(R.id.NewImpact_CreateButton).performClick();

		// Creating the impact starts EventActivity with the new event's ID as an int extra.
		Intent shown = shadowOf(form).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), shown.getComponent().getClassName());
		Event manual = new Event(shown.getIntExtra("EventID", 0));
		assertEquals(ed.getPlayerID(), manual.getPlayerID());
		// The magnitude is the Event.MANUAL marker, compared with a delta of 0.
		assertEquals(Event.MANUAL, manual.getMagnitude(), 0);
		assertEquals(9, manual.getTime().hour);
		assertEquals(5, manual.getTime().minute);
		assertEquals(15, manual.getTime().monthDay);
	}
}
