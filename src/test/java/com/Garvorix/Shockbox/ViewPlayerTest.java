package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: a player's page, opened from the player list's "View History". */
@Config(qualifiers = "w360dp-h640dp") // a phone tall enough to show the history below the details
public class ViewPlayerTest extends ShockboxTestCase {
	private static final long NOW = 1781524800000L; // the phone's clock: 2026-06-15 12:00 UTC

	private static String text(ViewPlayerActivity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Long-presses a list row and picks the menu item with that title. */
	private static void choose(ListView list, int row, String title) {
		list.getChildAt(row).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		Adapter menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getItem(i).toString().equals(title)) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsDetailsCountsAndHistoryOpensAndDeletesImpacts() {
		SystemClock.setCurrentTimeMillis(NOW);
		pastFirstStart();
		Helmets.initInstance(app);
		Player ann = new Player("00:11:22:33:44:55", "Ann", "Lee", 7, "Pro", 0, "Female", "Ontario", 1);
		ann.setShockboxBattery(210);
		ann.submitChanges();
		Event recent = new Event(ann.getPlayerID(), 0);
		recent.setMagnitude(95);
		recent.submitData();
		Event old = new Event(ann.getPlayerID(), 0);
		Time fortyDaysAgo = new Time();
		fortyDaysAgo.set(NOW - 40L * 24 * 3600 * 1000);
		old.setTime(fortyDaysAgo);
		old.setAssessed();
		old.submitData();

		Dashboard dashboard = launch().get();
		dashboard.findViewById(R.id.btn_view_players).performClick();
		PlayerListActivity players = next(dashboard, PlayerListActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		choose(players.getListView(), 0, players.getString(R.string.ViewPlayerHistory));
		ViewPlayerActivity page = next(players, ViewPlayerActivity.class);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Ann Lee  #7", text(page, R.id.ViewPlayer_NameText));
		assertEquals(View.GONE, page.findViewById(R.id.ViewPlayer_AgeText).getVisibility());
		assertEquals("Helmet: Northpeak NP Pro", text(page, R.id.ViewPlayer_HelmetText));
		assertEquals("Device: Shockbox-44:55", text(page, R.id.ViewPlayer_ShockboxName));
		assertEquals(page.getString(R.string.EventImpactName), text(page, R.id.ViewPlayer_StatusText));
		assertEquals(R.drawable.battery4,
				shadowOf(((ImageView) page.findViewById(R.id.ViewPlayer_BatteryImage)).getDrawable()).getCreatedFromResId());
		assertEquals("Hit Count: 2", text(page, R.id.ViewPlayer_totalHits));
		assertEquals("Last 30 Days: 1", text(page, R.id.ViewPlayer_monthHits));

		ListView history = page.findViewById(R.id.ViewPlayer_HistoryList);
		assertEquals(2, history.getCount());
		history.performItemClick(history.getChildAt(0), 0, 0);
		Intent opened = shadowOf(page).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(recent.getEventID(), opened.getIntExtra("EventID", 0));

		choose(history, 1, page.getString(R.string.DeleteEventMenu));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new Event(old.getEventID()).exists());
		assertEquals(1, history.getCount());
		// The last impact deleted, its row goes too.
		choose(history, 0, page.getString(R.string.DeleteEventMenu));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, history.getCount());
		assertEquals(View.VISIBLE, page.findViewById(R.id.ViewPlayer_HistoryText).getVisibility());

		// Edited to have an age, the page shows it on return.
		page.findViewById(R.id.actionbar_contextButton).performClick();
		NewPlayerActivity form = next(page, NewPlayerActivity.class);
		((EditText) form.findViewById(R.id.editPlayer_AgeEditText)).setText("21");
		form.findViewById(R.id.editPlayer_SaveButton).performClick();
		new Instrumentation().callActivityOnPause(page);
		new Instrumentation().callActivityOnResume(page);
		assertEquals(View.VISIBLE, page.findViewById(R.id.ViewPlayer_AgeText).getVisibility());
		assertEquals("Age: 21", text(page, R.id.ViewPlayer_AgeText));
	}
}
