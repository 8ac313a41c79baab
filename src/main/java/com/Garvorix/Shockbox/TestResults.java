/*
 * Shows the outcome of a memory check and a balance check for one event, records that outcome on
 * the event, and saves it. onCreate reads the event and two integer outcomes from the launching
 * intent. It appends a timestamp and one line per check to the event's notes, and it collects a
 * symptom flag for each failed check. It then calls submitData and picks the closing assessment
 * message from the event's symptom count after saving.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TestResults extends Activity {
	
	private Actionbar actionbar;
	private Event event;
	private TextView memoryResult, balanceResult, symptomsResult, assessmentResult;
	/**
	 * Outcome codes from the intent: 0 means failed and 1 means passed. Any other value, including
	 * the -1 used when the extra is absent, falls to the skipped branch.
	 */
	private int memoryPassed, balancePassed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setTitle(getString(R.string.AssessmentComplete));
		setContentView(R.layout.testresults);
		
		// Initialise custom action bar
    	actionbar = new Actionbar(this, false);
		
		// Retrieve the event and the test outcomes from the intent
		event = getIntent().getParcelableExtra("Event");
		memoryPassed = getIntent().getIntExtra("Memory", -1);
		balancePassed = getIntent().getIntExtra("Balance", -1);
		
		memoryResult = (TextView) findViewById(R.id.TestResults_MemoryResult);
		balanceResult = (TextView) findViewById(R.id.TestResults_BalanceResult);
		symptomsResult = (TextView) findViewById(R.id.TestResults_SymptomsResult);
		assessmentResult = (TextView) findViewById(R.id.TestResults_AssessResult);

    	// Tag original assessment note - if notes already exist, commence a new line.
    	event.setNotes((event.getNotes() == null || event.getNotes().equals("") ? "" : event.getNotes() + "\n\n") + 
    			new SimpleDateFormat("MMM d, yy HH:mm").format(new Date()));

    	// Blank ContentValues object to store symptoms from failed tests
    	ContentValues symptoms = new ContentValues();
    	// Failed checks add entries here, and the set is applied to the event only after both
    	// checks are read.
    	symptoms.clear();
		switch (memoryPassed) {
		case 0:
			// Each result goes on its own line under the timestamp tag. Notes "Fell hard"
			// therefore become "Fell hard", a blank line, the timestamp, then a line with the
			// memory result.
			event.setNotes((event.getNotes() == null ? "" : event.getNotes() + "\n") +  getString(R.string.MemoryFailed));
			// A failed memory check sets the symptom key at index 13 of DatabaseHelper.SYMPTOM.
			symptoms.put(DatabaseHelper.SYMPTOM[13], true);
			memoryResult.setText(getString(R.string.MemoryFailed));
			// Failed and skipped results get a leading icon, while a pass keeps the layout's
			// default appearance.
			memoryResult.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.close_icon),null,null,null);
			break;
		case 1:
			event.setNotes((event.getNotes() == null ? "" : event.getNotes() + "\n") + getString(R.string.MemoryPassed));
			memoryResult.setText(getString(R.string.MemoryPassed));
			break;
		default:
			event.setNotes((event.getNotes() == null ? "" : event.getNotes() + "\n") + getString(R.string.MemorySkipped));
			memoryResult.setText(getString(R.string.MemorySkipped));
			memoryResult.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.next_icon),null,null,null);
			break;
		}
		
		switch (balancePassed) {
		case 0:
			event.setNotes((event.getNotes() == null ? "" : event.getNotes() + "\n") + getString(R.string.BalanceFailed));
			// A failed balance check sets the symptom key at index 10 of DatabaseHelper.SYMPTOM,
			// in the same set as the memory flag.
			symptoms.put(DatabaseHelper.SYMPTOM[10], true);
			balanceResult.setText(getString(R.string.BalanceFailed));
			balanceResult.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.close_icon),null,null,null);
			break;
		case 1:
			event.setNotes((event.getNotes() == null ? "" : event.getNotes() + "\n") + getString(R.string.BalancePassed));
			balanceResult.setText(getString(R.string.BalancePassed));
			break;
		default:
			event.setNotes((event.getNotes() == null ? "" : event.getNotes() + "\n") + getString(R.string.BalanceSkipped));
			balanceResult.setText(getString(R.string.BalanceSkipped));
			balanceResult.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.next_icon),null,null,null);
			break;
		}
		
		// Show whether the event already has any recorded symptoms
		switch (event.getSymptoms().size()) {
		case 0:
			symptomsResult.setText(getString(R.string.NoSymptoms));
			symptomsResult.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.accept_icon),null,null,null);
			break;
		default:
			symptomsResult.setText(getString(R.string.HasSymptoms));
			symptomsResult.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.close_icon),null,null,null);
			break;
		}
		
		// The event's symptoms are touched only when at least one check failed. If both checks
		// passed or were skipped, the event keeps its existing symptoms.
		if (symptoms.size() > 0)
			event.setSymptoms(symptoms);
		
		// Saving happens after the notes and symptoms are updated, so both changes are included.
		event.submitData();
		
		// Unlike the symptoms line above, this is read after setSymptoms and submitData, so it can
		// include the flags from failed checks.
		if (event.getSymptoms().size() == 0) {
			((TextView) findViewById(R.id.TestResults_AssessTitle)).setText(R.string.NoSymptomsTitle);
			assessmentResult.setText(R.string.NoSymptomsMessage);
		} else {
			((TextView) findViewById(R.id.TestResults_AssessTitle)).setText(R.string.HasSymptomsTitle);
			assessmentResult.setText(R.string.HasSymptomsMessage);
		}
		
		findViewById(R.id.TestResults_OK).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// OK only closes the screen, because the event was already saved in onCreate.
				finish();
			}
		});
	}
	
	protected void onResume() {
		// Update the action bar and status
		actionbar.update();
		
		super.onResume();
	}
	
	protected void onPause() {
		// Pairs with actionbar.update() in onResume.
		actionbar.unregister();
		super.onPause();
	}
}
