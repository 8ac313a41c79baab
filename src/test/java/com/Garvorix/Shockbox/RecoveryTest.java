package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;

/** Recovery, opened by tapping a player with unresolved symptoms in the player list. */
public class RecoveryTest extends ShockboxTestCase {
	@Test
	public void resolveSelectedThenAll() {
		pastFirstStart();
		Helmets.initInstance(app);
		Player player = new Player("00:11:22:33:44:55", "Sam", "Reed", 12, "Varsity", 16, "M", "Ontario", 1);
		ContentValues symptoms = new ContentValues();
		for (int i : new int[] {0, 3, 5}) symptoms.put(DatabaseHelper.SYMPTOM[i], true);
		player.setSymptoms(symptoms);

		Activity dashboard = launch().get();
		dashboard.findViewById(R.id.btn_view_players).performClick();
		PlayerListActivity players = next(dashboard, PlayerListActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = players.getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		RecoveryActivity recovery = next(players, RecoveryActivity.class);

		ListView symptomList = (ListView) recovery.findViewById(R.id.Recovery_SymptomList);
		assertEquals(3, symptomList.getAdapter().getCount());
		symptomList.performItemClick(symptomList.getAdapter().getView(1, null, symptomList), 1, 1);
		recovery.findViewById(R.id.Recovery_MarkSelectedResolved).performClick();
		assertEquals(Arrays.asList(0, 5), new Player(player.getPlayerID()).getSymptoms());
		assertEquals(app.getResources().getStringArray(R.array.Symptoms)[5], symptomList.getAdapter().getItem(1));

		recovery.findViewById(R.id.Recovery_MarkAllResolved).performClick();
		Player resolved = new Player(player.getPlayerID());
		assertFalse(resolved.hasUnresolvedSymptoms());
		assertEquals(null, resolved.getSymptoms());
		assertEquals(View.VISIBLE, recovery.findViewById(R.id.Recovery_NoSymptomsTextView).getVisibility());
	}
}
