/*
 * Tests the contact list for the user (player 0), opened from the Dashboard, and for a player,
 * opened from the player list's context menu. The first test adds a contact from the action bar
 * after the empty form is refused, then edits and deletes it. After each step it checks the list
 * rows and the database. The list is reloaded by pausing and resuming its controller, as returning
 * with the back key would. The second test shows that a player's list leaves out the user's
 * contact and that a contact added there belongs to the player. It also shows that adding it
 * clears the player's cloud-uploaded flag.
 */
package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 13: contacts of the user (player 0) and of a player: list, add, edit, delete. */
public class ContactsTest extends ShockboxTestCase {

	@Test
	public void myContactsAddEditDelete() {
		pastFirstStart();
		Dashboard dashboard = launch().get();
		dashboard.findViewById(R.id.btn_view_contacts).performClick();
		// The controller is kept so refresh can pause and resume the same list.
		ActivityController<ContactsListActivity> list = openList(dashboard);
		assertEquals(0, list.get().getListView().getCount());

		// Add from the action bar: name and relationship both empty is refused.
		list.get().findViewById(R.id.actionbar_contextButton).performClick();
		NewContactActivity add = next(list.get(), NewContactActivity.class);
		// With both name and relationship empty the form shows a toast and stays open.
		add.findViewById(R.id.newContact_SaveButton).performClick();
		assertEquals(app.getString(R.string.NameRelationshipRequired), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		type(add, R.id.newContact_NameEditText, "Pat Doe");
		type(add, R.id.newContact_PhoneEditText, "5551234");
		type(add, R.id.newContact_EmailEditText, "pat@example.com");
		((CheckBox) add.findViewById(R.id.Contact_AutoText)).setChecked(true);
		add.findViewById(R.id.newContact_SaveButton).performClick();
		assertTrue(add.isFinishing());
		View row = refresh(list, 1);
		assertEquals("Pat Doe", text(row, R.id.contact_Name));
		// The e-mail icon is visible because the contact has an address.
		assertEquals(View.VISIBLE, row.findViewById(R.id.emailImage).getVisibility());
		Contact saved = Contact.getAllContactsForPlayer(0).get(0);
		assertEquals("5551234", saved.getPhone());
		assertTrue(saved.shouldAutoText());
		assertFalse(saved.shouldAutoEmail());

		// Edit: the form opens with the contact; a relationship alone is enough.
		ListView listView = list.get().getListView();
		listView.performItemClick(row, 0, 0);
		NewContactActivity edit = next(list.get(), NewContactActivity.class);
		assertEquals("pat@example.com", ((EditText) edit.findViewById(R.id.newContact_EmailEditText)).getText().toString());
		assertTrue(((CheckBox) edit.findViewById(R.id.Contact_AutoText)).isChecked());
		// Name and address are cleared and only a relationship is given, which the form accepts.
		type(edit, R.id.newContact_NameEditText, "");
		type(edit, R.id.newContact_RelationshipEditText, "Trainer");
		type(edit, R.id.newContact_EmailEditText, "");
		((CheckBox) edit.findViewById(R.id.Contact_AutoEmail)).setChecked(true);
		edit.findViewById(R.id.newContact_SaveButton).performClick();
		assertTrue(edit.isFinishing());
		row = refresh(list, 1);
		assertEquals("Trainer", text(row, R.id.contact_Relationship));
		// With the address gone the icon turns INVISIBLE, not GONE, so the row keeps its layout.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.emailImage).getVisibility());
		// Loading by ID reads the stored values back from the database.
		Contact edited = new Contact(saved.getContactID());
		assertEquals("", edited.getName());
		assertTrue(edited.shouldAutoEmail());

		// Delete after the confirmation: gone from the list and the database.
		listView.performItemClick(row, 0, 0);
		NewContactActivity delete = next(list.get(), NewContactActivity.class);
		delete.findViewById(R.id.newContact_DeleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(delete.isFinishing());
		refresh(list, 0);
		assertNull(Contact.getAllContactsForPlayer(0));
		// Loading a deleted ID gives a contact whose ID is 0.
		assertEquals(0, new Contact(saved.getContactID()).getContactID());
	}

	@Test
	public void playerContactsFromPlayerList() {
		pastFirstStart();
		Helmets.initInstance(app);
		Player player = new Player(null, "Ann", "Lee", 7, "Bantam", 14, "Female", "ON", 1);
		// Marked as uploaded, so the end of the test can see the flag cleared by the new contact.
		player.setCloudUploaded(true);
		player.submitChanges();
		// A user-level contact that must not appear in the player's list.
		new Contact(0, "Me", "Coach", "5550000", "", false, false);

		Dashboard dashboard = launch().get();
		dashboard.findViewById(R.id.btn_view_players).performClick();
		PlayerListActivity players = next(dashboard, PlayerListActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		// A long press on the first row opens the context menu as a dialog; the item is found by
		// title, not by position.
		players.getListView().showContextMenuForChild(players.getListView().getChildAt(0));
		shadowOf(Looper.getMainLooper()).idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(app.getString(R.string.ViewPlayerContacts)))
				items.performItemClick(null, i, i);
		}

		// The player's list holds only the player's contacts; one added there belongs to the player,
		// who must then be synced again.
		ActivityController<ContactsListActivity> list = openList(players);
		assertEquals(0, list.get().getListView().getCount());
		list.get().findViewById(R.id.actionbar_contextButton).performClick();
		NewContactActivity add = next(list.get(), NewContactActivity.class);
		type(add, R.id.newContact_RelationshipEditText, "Mother");
		add.findViewById(R.id.newContact_SaveButton).performClick();
		assertEquals("Mother", text(refresh(list, 1), R.id.contact_Relationship));
		assertEquals(1, Contact.getAllContactsForPlayer(player.getPlayerID()).size());
		// Reloading the player from the database shows the flag cleared.
		assertFalse(new Player(player.getPlayerID()).isCloudUploaded());
	}

	private ActivityController<ContactsListActivity> openList(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The intent is checked before the build, so a wrong screen fails here with a clear
		// message.
		assertEquals(ContactsListActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ContactsListActivity.class, intent).setup();
	}

	/** Returns to the list as the back key does; gives its first row. */
	private static View refresh(ActivityController<ContactsListActivity> list, int rows) {
		// Pause and resume run the list's reload; idling finishes posted work. The first row is
		// null when the list is empty.
		list.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		ListView listView = list.get().getListView();
		assertEquals(rows, listView.getCount());
		return listView.getChildAt(0);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
