/*
 * Robolectric tests of the assessment chain. It starts from an impact screen and runs through the
 * symptom list, the memory test and the balance test to the results. An impact is stored, opened
 * through EventActivity and assessed. Rows are then ticked through each list's click listener. The
 * tests check the results texts, and the event reloaded from the database after the chain: its
 * flags, symptoms, notes and direction. The balance test is also checked for its error limit, a
 * rebuild from saved state, and a countdown that pauses.
 */
package com.Garvorix.Shockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The assessment from the impact screen: symptoms, memory test, balance test, results. */
public class AssessmentTest extends ShockboxTestCase {
	private Player player;

	/**
	 * Runs before each test. The player is stored with a MAC and helmet 1.
	 */
	@Before
	public void storedPlayer() {
		Helmets.initInstance(app);
		player = new Player("00:11:22:33:44:55", "Sam", "Reed", 12, "Varsity", 16, "M", "Ontario", 1);
	}

	/** An impact stored as the app stores one, opened as its notification opens it; Assess pressed. */
	private AssessActivity assess(int axis) {
		// Each call stores a new impact with magnitude 95. The axis can differ per call, so the
		// stored direction shows whether the chain keeps it.
		Event impact = new Event(player.getPlayerID(), 0);
		impact.setMagnitude(95);
		impact.setAxis(axis);
		impact.submitData();
		Intent intent = new Intent(app, EventActivity.class)
				.putExtra("Event", new Event(impact.getEventID())).putExtra("Player", player);
		EventActivity screen = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
		// Running the looper lets the screen finish loading before Assess is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.Event_AssessButton).performClick();
		return next(screen, AssessActivity.class);
	}

	/** Ticks the given rows and presses the screen's next button, which starts the next test. */
	private <T extends Activity> T tick(Activity from, int list, int[] rows, int button, Class<T> type) {
		ListView view = (ListView) from.findViewById(list);
		for (int row : rows) {
			// getView makes a fresh row view, and performItemClick hands it to the list's click
			// listener. In MemoryTest that listener flips checkedItems[row] and casts the view to
			// CheckedTextView.
			view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
		}
		from.findViewById(button).performClick();
		return next(from, type);
	}

	private BalanceTest toBalance(AssessActivity assess, int[] symptoms, int[] words) {
		MemoryTest memory = tick(assess, R.id.Diagnose_SymptomList, symptoms, R.id.Diagnose_Next, MemoryTest.class);
		return tick(memory, R.id.MemoryTest_WordList, words, R.id.MemoryTest_Next, BalanceTest.class);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static Event stored(Activity results) {
		// Reloads the event by the ID in the results intent, so assertions see what was stored and
		// not the parcelled copy.
		return new Event(((Event) results.getIntent().getParcelableExtra("Event")).getEventID());
	}

	@Test
	public void memoryResultReachesResultsEventAndPlayer() {
		int[] allWords = {0, 1, 2, 3, 4}, none = {};
		// Ticks symptom rows 0 and 2 and all five words, so the memory test passes.
		BalanceTest balance = toBalance(assess(Event.LEFT), new int[] {0, 2}, allWords);
		balance.findViewById(R.id.BalanceTest_Skip).performClick();
		TestResults results = next(balance, TestResults.class);
		assertEquals(app.getString(R.string.MemoryPassed), text(results, R.id.TestResults_MemoryResult));
		assertEquals(app.getString(R.string.BalanceSkipped), text(results, R.id.TestResults_BalanceResult));
		assertEquals(app.getString(R.string.HasSymptoms), text(results, R.id.TestResults_SymptomsResult));
		Event impact = stored(results);
		assertTrue(impact.isAssessed());
		// The stored symptoms are exactly the ticked rows.
		assertEquals(Arrays.asList(0, 2), impact.getSymptoms());
		// The notes end with the memory line followed by the balance line.
		assertTrue(impact.getNotes(), impact.getNotes().endsWith("\n" + app.getString(R.string.MemoryPassed)
				+ "\n" + app.getString(R.string.BalanceSkipped)));
		// The parcelled event submitted by the chain keeps its side axis.
		assertEquals(Event.LEFT, impact.getDirection());

		// Four of the five words fails memory. The test then expects symptom 13 on both the event
		// and the player, with no symptom rows ticked.
		balance = toBalance(assess(Event.RIGHT), none, new int[] {0, 1, 3, 4});
		balance.findViewById(R.id.BalanceTest_Skip).performClick();
		results = next(balance, TestResults.class);
		assertEquals(app.getString(R.string.MemoryFailed), text(results, R.id.TestResults_MemoryResult));
		assertEquals(Arrays.asList(13), stored(results).getSymptoms());
		assertTrue(new Player(player.getPlayerID()).getSymptoms().contains(13));
		assertEquals(Event.RIGHT, stored(results).getDirection());

		// Skip on the memory screen sends no Memory extra, so the result reads as skipped. With
		// nothing ticked, the result is no symptoms.
		MemoryTest memory = tick(assess(Event.TOP), R.id.Diagnose_SymptomList, none, R.id.Diagnose_Next, MemoryTest.class);
		balance = tick(memory, R.id.MemoryTest_WordList, none, R.id.MemoryTest_Skip, BalanceTest.class);
		balance.findViewById(R.id.BalanceTest_Skip).performClick();
		results = next(balance, TestResults.class);
		assertEquals(app.getString(R.string.MemorySkipped), text(results, R.id.TestResults_MemoryResult));
		assertEquals(app.getString(R.string.NoSymptoms), text(results, R.id.TestResults_SymptomsResult));
	}

	@Test
	public void balanceTestFailsOnFiveErrorsAndPassesWhenTimeRunsOut() {
		int[] allWords = {0, 1, 2, 3, 4}, none = {};
		BalanceTest balance = toBalance(assess(Event.TOP), none, allWords);
		// Start hides the introduction and begins the test.
		balance.findViewById(R.id.BalanceTest_Start).performClick();
		assertEquals(View.GONE, balance.findViewById(R.id.BalanceTest_IntroContent).getVisibility());
		View addError = balance.findViewById(R.id.BalanceTest_AddError);
		// After four errors, Next stays hidden.
		for (int i = 0; i < 4; i++) addError.performClick();
		assertEquals("4", text(balance, R.id.BalanceTest_ErrorCount));
		assertEquals(View.INVISIBLE, balance.findViewById(R.id.BalanceTest_Next).getVisibility());
		// The fifth error ends the test at once, and the timer shows 0:00.
		addError.performClick();
		assertEquals("0:00", text(balance, R.id.BalanceTest_Timer));
		// Turned sideways: the screen is built anew from its saved state.
		Bundle state = new Bundle();
		// The state saved here is used to build a new screen. Next is pressed on the rebuilt
		// screen, and the result must still fail, with symptom 10 stored.
		new Instrumentation().callActivityOnSaveInstanceState(balance, state);
		balance = Robolectric.buildActivity(BalanceTest.class, balance.getIntent()).setup(state).get();
		balance.findViewById(R.id.BalanceTest_Next).performClick();
		TestResults results = next(balance, TestResults.class);
		assertEquals(app.getString(R.string.BalanceFailed), text(results, R.id.TestResults_BalanceResult));
		assertEquals(Arrays.asList(10), stored(results).getSymptoms());

		balance = toBalance(assess(Event.TOP), none, allWords);
		balance.findViewById(R.id.BalanceTest_Start).performClick();
		balance.findViewById(R.id.BalanceTest_AddError).performClick();
		// After 10.5 seconds, one error has not ended the test, and the timer reads 0:10.
		shadowOf(Looper.getMainLooper()).idleFor(10500, TimeUnit.MILLISECONDS);
		assertEquals("0:10", text(balance, R.id.BalanceTest_Timer));
		// Sent to the background and back: the countdown stops meanwhile, then goes on.
		new Instrumentation().callActivityOnPause(balance);
		// While paused, 30 seconds pass with no change to the timer.
		shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
		assertEquals("0:10", text(balance, R.id.BalanceTest_Timer));
		new Instrumentation().callActivityOnResume(balance);
		assertEquals(View.INVISIBLE, balance.findViewById(R.id.BalanceTest_Next).getVisibility());
		// Ten more seconds after resuming runs the time out. Next appears, and the test passes
		// despite one error.
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, balance.findViewById(R.id.BalanceTest_Next).getVisibility());
		balance.findViewById(R.id.BalanceTest_Next).performClick();
		results = next(balance, TestResults.class);
		assertEquals(app.getString(R.string.BalancePassed), text(results, R.id.TestResults_BalanceResult));
		assertEquals(app.getString(R.string.NoSymptoms), text(results, R.id.TestResults_SymptomsResult));
	}
}
