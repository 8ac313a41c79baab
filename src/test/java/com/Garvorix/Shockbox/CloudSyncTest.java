/*
 * Tests the cloud sync calls and the screens' deletes against a fresh stub server. Before each
 * test the screen signs in through CloudLoginActivity and keeps the issued API key, and the server
 * is closed after each test. Upload is checked through the server's dump: every local record
 * arrives, and each local row gets a cloud ID linked to its player's. Download is checked with
 * records posted as another device: it stores them once under local IDs and updates them on a
 * second pass instead of adding them again. Deletes made from three edit screens are checked by
 * waiting until the server flags each record while the local lists come back null.
 */
package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Cloud sync (job 2): the two calls CloudMessenger makes every two minutes, Cloud.Upload and
 * Cloud.Download, and the screens' deletes while signed in, against the stub server.
 */
public class CloudSyncTest extends ShockboxTestCase {
	private StubServerProcess server;
	private String apiKey;

	@Before
	public void signIn() throws Exception {
		server = new StubServerProcess();
		// setup() takes the activity through create, start and resume, so its buttons can be
		// clicked.
		CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.CloudLogin_Email)).setText("coach@example.com");
		((EditText) login.findViewById(R.id.CloudLogin_Password)).setText("secret");
		login.findViewById(R.id.CloudLogin_SignIn).performClick();
		waitFor(login::isFinishing);
		// The key stored by the sign-in; every helper post and sync call below uses it.
		apiKey = prefs.getString(Constants.CLOUD_API_KEY, null);
	}

	@After
	public void stopServer() {
		server.close();
	}

	@Test
	public void uploadSendsLocalRecordsAndKeepsTheirCloudIds() throws Exception {
		Player player = localPlayerWithImpactAndContact();

		// The asserts follow with no wait, so Upload has finished its work when it returns.
		Cloud.Upload(apiKey);

		Player stored = Player.getAllPlayers().get(0);
		Event impact = Event.getAllEvents(false).get(0);
		Contact contact = Contact.getAllContactsForPlayer(player.getPlayerID()).get(0);
		assertTrue(stored.isCloudUploaded() && impact.isCloudUploaded() && contact.isCloudUploaded());
		assertEquals("Ann", record("players", "playerID", stored.getCloudID()).getString("firstName"));
		JSONObject impactRecord = record("impacts", "impactID", impact.getCloudID());
		// The server's impact points at the player's cloud ID, not the local one.
		assertEquals(stored.getCloudID(), impactRecord.getInt("playerID"));
		assertEquals(70, impactRecord.getInt("magnitude"));
		JSONObject contactRecord = record("contacts", "contactID", contact.getCloudID());
		assertEquals(stored.getCloudID(), contactRecord.getInt("playerID"));
		assertEquals("555-0100", contactRecord.getString("phone"));
	}

	@Test
	public void downloadStoresServerRecordsOnceWithPhoneAndEmailInPlace() throws Exception {
		// addPlayer answers with the new record's id; the contact and impact posts below use it to
		// refer to that player.
		int playerId = post("addPlayer", "Player[firstName]", "Ben", "Player[lastName]", "Ray",
				"Player[helmetID]", "4").getInt("id");
		post("addContact", "Contact[playerID]", "" + playerId, "Contact[name]", "Kim Ray",
				"Contact[relationship]", "Sister", "Contact[phone]", "555-0199",
				"Contact[email]", "kim@example.com", "Contact[autoEmail]", "1", "Contact[autoText]", "0");
		// addedImpacts is itself a JSON string, so it is parsed again; id0 is the ID of Impact_0.
		int impactId = new JSONObject(postImpact(playerId).getString("addedImpacts")).getInt("id0");

		Cloud.Download(apiKey);
		// Download's stores land after it returns, so the test polls until the impact exists
		// locally.
		waitFor(() -> Event.getEventUsingCloudID(impactId) != null);

		Player player = Player.getPlayerUsingCloudID(playerId);
		assertEquals("Ray", player.getLastName());
		Event impact = Event.getEventUsingCloudID(impactId);
		assertEquals(player.getPlayerID(), impact.getPlayerID());
		// 80 is the magnitude that postImpact always sends.
		assertEquals(80, (int) impact.getMagnitude());
		Contact contact = Contact.getAllContactsForPlayer(player.getPlayerID()).get(0);
		assertEquals("555-0199", contact.getPhone());
		assertEquals("kim@example.com", contact.getEmail());

		// A second pass updates what it stored before instead of adding it again.
		postImpact(playerId, "Impact_0[impactID]", "" + impactId, "Impact_0[assessed]", "1");
		Cloud.Download(apiKey);
		waitFor(() -> Event.getEventUsingCloudID(impactId).isAssessed());
		// After the second Download there is still one player and one contact, so stored records
		// were matched and not added again.
		assertEquals(1, Player.getAllPlayers().size());
		assertEquals(1, Contact.getAllContactsForPlayer(player.getPlayerID()).size());
	}

	@Test
	public void deletesFromTheScreensAreFlaggedOnTheServerAndLeaveTheApp() throws Exception {
		localPlayerWithImpactAndContact();
		Cloud.Upload(apiKey);
		Helmets.initInstance(app);
		Player player = Player.getAllPlayers().get(0);
		int playerCloud = player.getCloudID();
		int impactCloud = Event.getAllEvents(false).get(0).getCloudID();
		int contactCloud = Contact.getAllContactsForPlayer(player.getPlayerID()).get(0).getCloudID();

		// The list is opened with the player's local ID; its first row opens the edit form, whose
		// delete is confirmed.
		ContactsListActivity contacts = Robolectric.buildActivity(ContactsListActivity.class,
				new Intent(app, ContactsListActivity.class).putExtra("PlayerID", player.getPlayerID())).setup().get();
		shadowOf(contacts.getListView()).performItemClick(0);
		open(NewContactActivity.class, shadowOf(contacts).getNextStartedActivity())
				.findViewById(R.id.newContact_DeleteButton).performClick();
		confirm();

		pastFirstStart();
		Dashboard dashboard = launch().get();
		dashboard.findViewById(R.id.Footer_ImpactDetails).performClick();
		// The footer shows the unassessed impact, and clicking it opens EventActivity, where
		// Discard is confirmed.
		open(EventActivity.class, shadowOf(dashboard).getNextStartedActivity())
				.findViewById(R.id.Event_DiscardButton).performClick();
		confirm();

		// The edit form gets the Player itself as a parcelable extra.
		open(NewPlayerActivity.class, new Intent(app, NewPlayerActivity.class).putExtra("Player", player))
				.findViewById(R.id.editPlayer_DeleteButton).performClick();
		confirm();

		waitFor(() -> record("players", "playerID", playerCloud).getInt("deleted") == 1
				&& record("impacts", "impactID", impactCloud).getInt("deleted") == 1
				&& record("contacts", "contactID", contactCloud).getInt("deleted") == 1);
		// The app's lists leave them out at once; the rows go at the clean-up of a later cloud
		// delete or sync, since the one each delete starts may run before its flag is set.
		assertNull(Player.getAllPlayersFullSort());
		assertNull(Event.getAllEvents(false));
		assertNull(Contact.getAllContactsForPlayer(player.getPlayerID()));
	}

	private Player localPlayerWithImpactAndContact() {
		// A local player with one submitted impact of magnitude 70 and one contact; nothing is on
		// the server yet.
		Player player = new Player("00:11:22:33:44:55", "Ann", "Lee", 7, "1", 15, "F", "ON", 1);
		Event impact = new Event(player.getPlayerID(), 0);
		impact.setMagnitude(70);
		impact.submitData();
		new Contact(player.getPlayerID(), "Mia Lee", "Mother", "555-0100", "mia@example.com", true, false);
		return player;
	}

	private static void confirm() {
		// Clicks the positive button of the latest alert dialog, then idles so the delete it
		// triggers runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts to the cloud API as another device signed in with the same account would. */
	private JSONObject post(String call, String... pairs) throws Exception {
		// Slot 0 holds the apiKey and pairs alternate name and value, so four strings give three
		// fields.
		String[] names = new String[pairs.length / 2 + 1], values = new String[names.length];
		names[0] = "apiKey";
		values[0] = apiKey;
		for (int i = 0; i < pairs.length; i += 2) {
			names[i / 2 + 1] = pairs[i];
			values[i / 2 + 1] = pairs[i + 1];
		}
		return new JSONObject(Network.httpPost(server.url + "/API/" + call, names, values));
	}

	private JSONObject postImpact(int playerId, String... more) throws Exception {
		// The form for one impact of a given player; any extra pairs are appended after it, as the
		// second Download test does with an impactID.
		String[] pairs = { "ImpactsSent", "1", "Impact_0[playerID]", "" + playerId,
				"Impact_0[time]", "2024-01-02 03:04:05", "Impact_0[magnitude]", "80", "Impact_0[directionID]", "2" };
		// copyOf pads the array with nulls that arraycopy then fills with the extra pairs.
		String[] all = java.util.Arrays.copyOf(pairs, pairs.length + more.length);
		System.arraycopy(more, 0, all, pairs.length, more.length);
		return post("addImpacts", all);
	}

	/** The server's record of the given type and id, deleted ones too. */
	private JSONObject record(String type, String idKey, int id) throws Exception {
		// The dump has one JSON object per line; the first with a matching type and ID wins, and
		// null means none matched.
		for (String line : server.get("/API/dump").split("\n")) {
			JSONObject r = new JSONObject(line);
			if (r.getString("type").equals(type) && r.getInt(idKey) == id) return r;
		}
		return null;
	}
}
