package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: Dashboard -> Impacts lists every impact with its status, opens one, deletes one. */
public class ViewImpactsTest extends ShockboxTestCase {

	@Test
	public void listOpenAndDeleteImpacts() throws Exception {
		pastFirstStart();
		Helmets.initInstance(app);
		Player player = new Player(null, "Ann", "Lee", 7, "Bantam", 14, "Female", "ON", 1);
		Event diagnosed = impact(player, 120);
		diagnosed.setDiagnosed(true);
		diagnosed.submitData();
		Event fresh = impact(player, 120);
		Event assessed = impact(player, 40);
		assessed.setAssessed();
		assessed.submitData();

		Dashboard dashboard = launch().get();
		dashboard.findViewById(R.id.btn_impacts).performClick();
		ViewImpactsActivity impacts = next(dashboard, ViewImpactsActivity.class);
		ListView list = impacts.getListView();
		shadowOf(Looper.getMainLooper()).idle();

		// Newest first; the status follows diagnosis, then assessment; the image follows magnitude.
		assertEquals(3, list.getChildCount());
		assertRow(list, 0, "Ann Lee  #7", app.getString(R.string.Assessed), R.drawable.atn_yellow);
		assertRow(list, 1, "Ann Lee  #7", app.getString(R.string.New), R.drawable.atn_orange);
		assertRow(list, 2, "Ann Lee  #7", app.getString(R.string.Concussion), R.drawable.atn_orange);

		// A tap opens that impact.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		EventActivity opened = next(impacts, EventActivity.class);
		assertEquals(fresh.getEventID(), ((Event) opened.getIntent().getParcelableExtra("Event")).getEventID());

		// Never signed in to the cloud: the deleted impact's row is removed.
		deleteRow(impacts, list, 1);
		assertEquals(2, list.getChildCount());
		assertFalse(new Event(fresh.getEventID()).exists());

		// Once the cloud was accessed, the row stays, flagged, and leaves the list.
		DatabaseHelper.flagCloudAccess();
		deleteRow(impacts, list, 0);
		assertEquals(1, list.getChildCount());
		assertTrue(new Event(assessed.getEventID()).exists());
		assertEquals(diagnosed.getEventID(), list.getChildAt(0).getId());
	}

	private static Event impact(Player player, int magnitude) {
		Event event = new Event(player.getPlayerID(), 0);
		event.setMagnitude(magnitude);
		event.submitData();
		return event;
	}

	private static void assertRow(ListView list, int position, String name, String status, int image) {
		View row = list.getChildAt(position);
		assertEquals(name, ((TextView) row.findViewById(R.id.ViewEvents_Impact_PlayerName)).getText().toString());
		assertEquals(status, ((TextView) row.findViewById(R.id.ViewEvents_Impact_Status)).getText().toString());
		assertEquals(image, shadowOf(((ImageView) row.findViewById(R.id.ViewEvents_Impact_Image)).getDrawable())
				.getCreatedFromResId());
	}

	/** Long-presses the row, picks the delete item of its menu and confirms. */
	private void deleteRow(ViewImpactsActivity impacts, ListView list, int position) {
		list.showContextMenuForChild(list.getChildAt(position));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(app.getString(R.string.DeleteEventMenu))) {
				items.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
