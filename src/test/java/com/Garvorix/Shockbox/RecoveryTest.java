/*
 * Stores one player with the chosen symptoms, opens the player list and taps its only row, which
 * must open RecoveryActivity. The tests tick symptom rows, press the resolve buttons and read the
 * player back from the database to check which symptom indexes remain. The second test fills the
 * list past the screen and scrolls, checking that a tick follows its symptom rather than the
 * reused row view.
 */
package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;

/** Recovery, opened by tapping a player with unresolved symptoms in the player list. */
public class RecoveryTest extends ShockboxTestCase {
	private Player player;

	/**
	 * Each given index marks the symptom at that position in DatabaseHelper.SYMPTOM; with only one
	 * player, row 0 of the list is that player.
	 */
	private RecoveryActivity open(int... symptomIndexes) {
		pastFirstStart();
		Helmets.initInstance(app);
		player = new Player("00:11:22:33:44:55", "Sam", "Reed", 12, "Varsity", 16, "M", "Ontario", 1);
		ContentValues symptoms = new ContentValues();
		for (int i : symptomIndexes) symptoms.put(DatabaseHelper.SYMPTOM[i], true);
		player.setSymptoms(symptoms);

		Activity dashboard = launch().get();
		dashboard.findViewById(R.id.btn_view_players).performClick();
		PlayerListActivity players = next(dashboard, PlayerListActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = players.getListView();
		// The click passes a fresh row view from the adapter; it must start RecoveryActivity, or
		// next fails.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return next(players, RecoveryActivity.class);
	}

	@Test
	public void resolveSelectedThenAll() {
		// Symptoms 0, 3 and 5 give three rows; ticking row 1 and resolving the selection leaves 0
		// and 5, and row 1 then shows symptom 5's name.
		RecoveryActivity recovery = open(0, 3, 5);
		ListView symptomList = (ListView) recovery.findViewById(R.id.Recovery_SymptomList);
		assertEquals(3, symptomList.getAdapter().getCount());
		symptomList.performItemClick(symptomList.getAdapter().getView(1, null, symptomList), 1, 1);
		recovery.findViewById(R.id.Recovery_MarkSelectedResolved).performClick();
		assertEquals(Arrays.asList(0, 5), new Player(player.getPlayerID()).getSymptoms());
		assertEquals(app.getResources().getStringArray(R.array.Symptoms)[5], symptomList.getAdapter().getItem(1));

		// Resolving all clears the stored symptoms to null and shows the no-symptoms text.
		recovery.findViewById(R.id.Recovery_MarkAllResolved).performClick();
		Player resolved = new Player(player.getPlayerID());
		assertFalse(resolved.hasUnresolvedSymptoms());
		assertEquals(null, resolved.getSymptoms());
		assertEquals(View.VISIBLE, recovery.findViewById(R.id.Recovery_NoSymptomsTextView).getVisibility());
	}

	@Test
	public void aTickStaysWithItsRowWhenTheListScrolls() {
		// Every symptom is set, so the list is longer than the screen.
		int[] all = new int[DatabaseHelper.SYMPTOM.length];
		for (int i = 0; i < all.length; i++) all[i] = i;
		RecoveryActivity recovery = open(all);
		ListView symptomList = (ListView) recovery.findViewById(R.id.Recovery_SymptomList);
		shadowOf(Looper.getMainLooper()).idle();
		// Fewer child views than symptoms means the list reuses row views as it scrolls.
		assertTrue(symptomList.getChildCount() < all.length);
		symptomList.performItemClick(symptomList.getChildAt(0), 0, 0);

		// Scrolled down, the first row's view comes back for another, unticked symptom.
		for (int position : new int[] {all.length - 1, all.length / 2}) {
			symptomList.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// No visible row may show a tick after the scroll, even though the first row's view was
		// reused.
		for (int i = 0; i < symptomList.getChildCount(); i++) {
			assertFalse(((CheckedTextView) symptomList.getChildAt(i)).isChecked());
		}
		// Back at the top, the tick is on symptom 0 again.
		symptomList.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckedTextView) symptomList.getChildAt(0)).isChecked());

		// Only symptom 0 is resolved; the count shows that no other symptom was ticked.
		recovery.findViewById(R.id.Recovery_MarkSelectedResolved).performClick();
		assertFalse(new Player(player.getPlayerID()).getSymptoms().contains(0));
		assertEquals(all.length - 1, new Player(player.getPlayerID()).getSymptoms().size());
	}
}
