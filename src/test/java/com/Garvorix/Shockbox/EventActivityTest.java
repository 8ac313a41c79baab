/*
 * Robolectric tests that drive EventActivity the way the impact notification opens it, with the
 * stored Event and Player as extras. storedPlayer runs before each test and saves one player. Each
 * test then saves a fresh impact through impact() and opens the screen with open(). It taps
 * buttons or dialog answers, then reloads the Event by its ID to check what was saved. answer()
 * only works once the preceding click has shown a dialog, because it acts on the latest one.
 */
package com.Garvorix.Shockbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The impact screen with its four pages, opened as the impact notification opens it. */
public class EventActivityTest extends ShockboxTestCase {
	private Player player;

	@Before
	public void storedPlayer() {
		Helmets.initInstance(app);
		player = new Player("00:11:22:33:44:55", "Sam", "Reed", 12, "Varsity", 16, "M", "Ontario", 1);
	}

	/**
	 * Saves an impact of magnitude 95, then rebuilds it from its ID, so the screen gets the saved
	 * copy with its assigned ID.
	 */
	private Event impact(boolean assessed) {
		Event impact = new Event(player.getPlayerID(), 0);
		impact.setMagnitude(95);
		impact.setAssessed(assessed);
		impact.submitData();
		return new Event(impact.getEventID());
	}

	/** The notification's intents: tapped, or its Discard action. */
	private EventActivity open(Event impact, boolean discard) {
		Intent intent = new Intent(app, EventActivity.class).putExtra("Event", impact).putExtra("Player", player);
		// With this extra the screen asks about discarding straight away; the third case in
		// pagesKeepAndDiscard answers that dialog without tapping Discard.
		if (discard) intent.putExtra("com.Garvorix.Shockbox.DiscardImpact", true);
		EventActivity screen = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
		// Runs the work posted to the main looper, such as building the pages, before the test
		// looks at any view.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pagesKeepAndDiscard() {
		Event kept = impact(false);
		EventActivity screen = open(kept, false);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
		String[] titles = new String[4];
		for (int i = 0; i < 4; i++) titles[i] = pager.getAdapter().getPageTitle(i).toString();
		assertArrayEquals(new String[] {"Assessment", "Details", "Contacts", "Notes"}, titles);
		// The impact was saved with assessed false, so the Not Assessed button must show.
		assertEquals(View.VISIBLE, pager.findViewById(R.id.Event_NotAssessedButton).getVisibility());
		assertNotNull(pager.findViewById(R.id.Event_ContactsList));
		// Moving to Notes makes the pager build that page, so its text field can be found.
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(pager.findViewById(R.id.Event_NotesNewText));
		// With page 3 current, the pager's default keeps only neighbouring pages, so page 1 may be
		// gone; moving back reattaches it so the Keep button can be found.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		pager.findViewById(R.id.Event_KeepButton).performClick();
		assertTrue(screen.isFinishing());
		// Keep both closes the screen and saves the impact as assessed.
		assertTrue(new Event(kept.getEventID()).isAssessed());

		Event discarded = impact(false);
		screen = open(discarded, false);
		screen.findViewById(R.id.Event_DiscardButton).performClick();
		// The negative answer must leave the screen open and the impact untouched; only the
		// positive answer hides it.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.Event_DiscardButton).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		assertTrue(new Event(discarded.getEventID()).isHidden());

		Event fromNotification = impact(false);
		screen = open(fromNotification, true);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		assertTrue(new Event(fromNotification.getEventID()).isHidden());
	}

	@Test
	public void diagnoseWithPhysician() {
		Event impact = impact(true);
		EventActivity screen = open(impact, false);
		screen.findViewById(R.id.Event_DiagnosisButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Dr. Lee");
		answer(DialogInterface.BUTTON_POSITIVE);
		Event stored = new Event(impact.getEventID());
		assertTrue(stored.isDiagnosed());
		assertTrue(stored.isConcussion());
		assertEquals("Dr. Lee", stored.getPhysicianName());
		TextView physician = (TextView) screen.findViewById(R.id.Event_PhysicianInfo);
		// The label shows the saved name after a fixed prefix.
		assertEquals("Diagnosed by: Dr. Lee", physician.getText().toString());
	}

	@Test
	public void contactsPageCallsTextsMailsAndEdits() throws Exception {
		Contact coach = new Contact(0, "Pat Coach", "Coach", "5550101", "", false, false);
		coach.setCloudID(41); // synced before
		coach.submitData();
		new Contact(player.getPlayerID(), "Ann Reed", "Mother", "5550123", "ann@example.com", false, false);
		EventActivity screen = open(impact(false), false);
		// Groups: 0 the user's contacts (the coach at row 1), 1 the player's (the mother at row 3).
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.Event_ContactsList);

		String[] expected = {Intent.ACTION_DIAL, Intent.ACTION_VIEW, Intent.ACTION_SEND};
		for (int item = 0; item < 3; item++) {
			// Clicks the mother's row again on each pass, because each choice closes the action
			// dialog; choices 0, 1 and 2 must start dial, SMS and e-mail intents in that order.
			list.performItemClick(list.getChildAt(3), 3, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			Intent started = shadowOf(screen).getNextStartedActivity();
			assertEquals(expected[item], started.getAction());
			if (item == 0) assertEquals("tel:5550123", started.getDataString());
			if (item == 1) assertEquals("sms:5550123", started.getDataString());
			if (item == 2) assertArrayEquals(new String[] {"ann@example.com"}, started.getStringArrayExtra(Intent.EXTRA_EMAIL));
		}

		list.showContextMenuForChild(list.getChildAt(1));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The coach has a phone only: Call, SMS, Edit Contact.
		int last = shadowOf(menu).getAdapter().getCount() - 1;
		// Index 2 means three entries: without an e-mail address there is no mail choice.
		assertEquals(2, last);
		assertEquals("Edit Contact", ((MenuItem) shadowOf(menu).getAdapter().getItem(last)).getTitle());
		shadowOf(menu).clickOnItem(last);
		// The form may open in a new process, where no contact was built before.
		setStatic(Contact.class, "dbHelper", null);
		NewContactActivity form = next(screen, NewContactActivity.class);
		Contact edited = form.getIntent().getParcelableExtra("Contact");
		assertEquals(coach.getContactID(), edited.getContactID());
		// Both the contact ID and the cloud ID reach the form through the parcelled Contact.
		assertEquals(41, edited.getCloudID());
		((EditText) form.findViewById(R.id.newContact_RelationshipEditText)).setText("Head coach");
		form.findViewById(R.id.newContact_SaveButton).performClick();
		// Saving writes the new relationship under the same contact ID instead of adding a
		// contact.
		assertEquals("Head coach", new Contact(coach.getContactID()).getRelationship());
	}

	@Test
	public void addAndEditNotes() {
		Event impact = impact(true);
		EventActivity screen = open(impact, false);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		EditText text = (EditText) pager.findViewById(R.id.Event_NotesNewText);
		text.setText("Hit from the left");
		pager.findViewById(R.id.Event_AddNotesButton).performClick();
		// Add Notes saves the text and shows it on the page at once.
		assertEquals("Hit from the left", new Event(impact.getEventID()).getNotes());
		assertEquals("Hit from the left", ((TextView) pager.findViewById(R.id.Event_ExistingNotes)).getText().toString());

		// Edit puts the saved note back into the same field, and the second button replaces it
		// rather than appending.
		pager.findViewById(R.id.Event_NotesEditButton).performClick();
		assertEquals("Hit from the left", text.getText().toString());
		text.setText("Hit from the right");
		pager.findViewById(R.id.Event_EditNotesButton).performClick();
		assertEquals("Hit from the right", new Event(impact.getEventID()).getNotes());
	}
}
