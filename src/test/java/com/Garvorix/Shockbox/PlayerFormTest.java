/*
 * Tests the player form on both of its paths: empty, from the add-device screen's skip button, and
 * filled, from a stored player's page through editForm. The first test fills valid values, then
 * breaks one field at a time from a table, expecting that field's toast and no stored player,
 * before choosing sport, manufacturer and helmet in the chained spinners and saving. The second
 * edits a stored player, then deletes two players: one never synced is removed with its impact,
 * while one with cloud access and a cloud ID stays stored but drops out of the player and event
 * lists.
 */
package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: add a player through the form's checks, edit one, delete one. */
public class PlayerFormTest extends ShockboxTestCase {

	/**
	 * Runs before each test, so the stored first-start answers and the helmet list are in place
	 * before any screen is launched.
	 */
	@Before
	public void helmets() {
		pastFirstStart();
		Helmets.initInstance(app);
	}

	/**
	 * Also used for the skill id, so that view is filled as text like the others.
	 */
	private static EditText field(NewPlayerActivity form, int id) {
		return form.findViewById(id);
	}

	/**
	 * Selects without animation, then runs the main looper so the selection listeners the spinner
	 * posts run and refill the spinners that depend on it.
	 */
	private static void pick(NewPlayerActivity form, int spinnerId, int position) {
		((Spinner) form.findViewById(spinnerId)).setSelection(position, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Dashboard -> Players -> the player's page -> its edit button. */
	private NewPlayerActivity editForm() {
		Dashboard dashboard = launch().get();
		dashboard.findViewById(R.id.btn_view_players).performClick();
		PlayerListActivity players = next(dashboard, PlayerListActivity.class);
		ListView list = players.getListView();
		// Always opens the first row, so once the first player is deleted the second one comes
		// next.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ViewPlayerActivity page = next(players, ViewPlayerActivity.class);
		page.findViewById(R.id.actionbar_contextButton).performClick();
		// next fails unless the page's context button started the form; the player arrives in the
		// intent's extras, rebuilt from a parcel.
		NewPlayerActivity form = next(page, NewPlayerActivity.class);
		// Lets the form fill its fields and spinners before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return form;
	}

	@Test
	public void newPlayerFormRefusesEachBadInputThenSaves() {
		Dashboard dashboard = launch().get();
		dashboard.findViewById(R.id.btn_add_device).performClick();
		AddActivity add = next(dashboard, AddActivity.class);
		add.findViewById(R.id.add_SkipButton).performClick();
		NewPlayerActivity form = next(add, NewPlayerActivity.class);
		shadowOf(Looper.getMainLooper()).idle();

		int first = R.id.editPlayer_FNameEditText, last = R.id.editPlayer_LNameEditText, number = R.id.editPlayer_NumberEditText,
				skill = R.id.editPlayer_SkillDropDown, age = R.id.editPlayer_AgeEditText, state = R.id.editPlayer_StateProvinceEditText;
		int[] fields = { first, last, number, skill, age, state };
		String[] good = { "Ann", "Lee", "7", "Varsity", "17", "Ohio" };
		// Every field starts valid, so each refused row below fails on its own check alone.
		for (int i = 0; i < fields.length; i++) field(form, fields[i]).setText(good[i]);
		// Each row holds a field id, bad text and the expected message; names with a space, number
		// 101 and age 100 are all refused.
		Object[][] refused = { { first, "", R.string.FirstNameRequired }, { last, "", R.string.LastNameRequired },
				{ first, "Ann Marie", R.string.FirstNameInvalid }, { last, "Le e", R.string.LastNameInvalid },
				{ skill, "", R.string.SkillRequired }, { number, "101", R.string.NumberRangeException },
				{ age, "", R.string.AgeRequired }, { age, "100", R.string.AgeRangeException },
				{ state, "", R.string.StateRequired } };
		for (Object[] input : refused) {
			EditText field = field(form, (Integer) input[0]);
			String before = field.getText().toString();
			field.setText((String) input[1]);
			// Cleared before each save so only a toast shown by this click can match.
			ShadowToast.reset();
			form.findViewById(R.id.editPlayer_SaveButton).performClick();
			assertTrue(input[1] + " refused", ShadowToast.showedToast(form.getString((Integer) input[2])));
			// Put back so the next row's save meets only its own bad field.
			field.setText(before);
		}
		// No refused save stored anything; getAllPlayers gives null for an empty table.
		assertNull(Player.getAllPlayers());

		// Football -> its manufacturers; Summit Protective -> its helmets; Titan.
		pick(form, R.id.editPlayer_SportDropDown, 1);
		Spinner makers = form.findViewById(R.id.editPlayer_HelmetManufacturerDropDown);
		// Sport 1 offers two manufacturers; picking item 1 refills the helmet spinner.
		assertEquals(2, makers.getCount());
		pick(form, R.id.editPlayer_HelmetManufacturerDropDown, 1);
		Spinner helmets = form.findViewById(R.id.editPlayer_HelmetDropDown);
		assertEquals("Summit Protective Titan", helmets.getItemAtPosition(0));
		// With every field valid, the save stores the player and closes the form.
		form.findViewById(R.id.editPlayer_SaveButton).performClick();

		assertTrue(form.isFinishing());
		Player saved = Player.getAllPlayers().get(0);
		assertEquals("Ann", saved.getFirstName());
		assertEquals(7, saved.getNumber());
		assertEquals(17, saved.getAge());
		// Helmet ID 6 is the ID of the helmet shown at position 0.
		assertEquals(6, saved.getHelmetID());
	}

	@Test
	public void editSavesThenDeleteRemovesANeverSyncedPlayerAndFlagsASyncedOne() {
		// Two players without a device address; Ann uses helmet 5 and Bo helmet 1, and each gets
		// one assessed impact.
		Player ann = new Player(null, "Ann", "Adams", 0, "Pro", 20, "Female", "Ohio", 5);
		Player bo = new Player(null, "Bo", "Baker", 0, "Pro", 20, "Male", "Ohio", 1);
		Event annHit = impact(ann), boHit = impact(bo);

		NewPlayerActivity form = editForm();
		assertEquals("Ann", field(form, R.id.editPlayer_FNameEditText).getText().toString());
		// The form opens filled from the stored player, with the spinner on helmet 5's name.
		assertEquals("Gridline Elite X", ((Spinner) form.findViewById(R.id.editPlayer_HelmetDropDown)).getSelectedItem());
		field(form, R.id.editPlayer_FNameEditText).setText("Anna");
		// A number out of range is refused; cleared, the player is saved with none.
		field(form, R.id.editPlayer_NumberEditText).setText("150");
		form.findViewById(R.id.editPlayer_SaveButton).performClick();
		// A refused save keeps the form open.
		assertFalse(form.isFinishing());
		field(form, R.id.editPlayer_NumberEditText).setText("");
		form.findViewById(R.id.editPlayer_SaveButton).performClick();
		assertTrue(form.isFinishing());
		Player edited = new Player(ann.getPlayerID());
		assertEquals("Anna", edited.getFirstName());
		// Cleared, the number is saved as 0; the helmet stays 5 because nothing chose another.
		assertEquals(0, edited.getNumber());
		assertEquals(5, edited.getHelmetID());

		confirmDelete(editForm());
		// A player ID of 0 from a fresh read means the row is gone, and its impact is gone with
		// it.
		assertEquals(0, new Player(ann.getPlayerID()).getPlayerID());
		assertFalse(new Event(annHit.getEventID()).exists());

		// Synced before: the cloud was used and the player has its cloud id.
		DatabaseHelper.flagCloudAccess();
		// With cloud access flagged and a cloud ID stored, the delete below takes the other path.
		bo.setCloudID(41);
		bo.submitChanges();
		// Ann is gone, so editForm's first row is now Bo.
		confirmDelete(editForm());
		// Bo's row and impact stay in the database, but the event query with true and the full
		// player list both return null, so he is flagged rather than removed.
		assertEquals(bo.getPlayerID(), new Player(bo.getPlayerID()).getPlayerID());
		assertTrue(new Event(boHit.getEventID()).exists());
		assertNull(Event.getAllEventsForPlayer(bo.getPlayerID(), true));
		assertNull(Player.getAllPlayersFullSort());
	}

	/**
	 * Stores one event for the player, marked assessed before submitData writes it.
	 */
	private static Event impact(Player player) {
		Event event = new Event(player.getPlayerID(), 0);
		event.setAssessed();
		event.submitData();
		return event;
	}

	/**
	 * Presses delete, confirms with the positive button of the dialog that appears, and expects
	 * the form to close.
	 */
	private static void confirmDelete(NewPlayerActivity form) {
		form.findViewById(R.id.editPlayer_DeleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(form.isFinishing());
	}
}
