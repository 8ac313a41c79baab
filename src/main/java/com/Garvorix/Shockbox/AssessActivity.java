/*
 * Lets the user tick symptoms for an event passed in the intent, then marks the event assessed,
 * saves it and hands it on to the memory test. Taps flip both the checked view and a boolean array
 * indexed by list position; on Next the ticked positions are mapped to the database's symptom
 * column names and stored on the event.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

public class AssessActivity extends Activity {
	Actionbar actionbar;
	private Event event;
	private ListView symptomsList;
	private boolean[] checkedItems;
	private Button nextButton;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.Assess);
		
		setContentView(R.layout.assess);
		actionbar = new Actionbar(this, false);
		event = getIntent().getParcelableExtra("Event");
		symptomsList = (ListView) findViewById(R.id.Diagnose_SymptomList);
		nextButton = (Button) findViewById(R.id.Diagnose_Next);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, R.layout.checkablelistview, R.id.Diagnose_Symptom, getResources().getStringArray(R.array.Symptoms));
		symptomsList.setAdapter(adapter);
		// One flag per symptom string, all false at first; flag i matches row i of the adapter.
		checkedItems = new boolean[adapter.getCount()];
		symptomsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// State is read from the array, not from the view, so each tap flips the flag for
				// that row position.
				if (checkedItems[position]) {
					((CheckedTextView) view).setChecked(false);
					checkedItems[position] = false;
				}
				else {
					((CheckedTextView) view).setChecked(true);
					checkedItems[position] = true;
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The event is marked assessed and not cloud-uploaded and submitted before
				// symptoms are attached.
				event.setAssessed();
				event.setCloudUploaded(false);
				event.submitData();
				ContentValues values = new ContentValues();
				values.clear();
				// Column i of SYMPTOM is paired with row i, so both arrays must list symptoms in
				// the same order and checkedItems must be at least as long.
				for (int i = 0; i < DatabaseHelper.SYMPTOM.length; i++) {
					if (checkedItems[i]) {
						values.put(DatabaseHelper.SYMPTOM[i], true);
					}
				}
				// setSymptoms runs only when at least one box is ticked.
				if (values.size() != 0) {
					event.setSymptoms(values);
				}
				Intent intent = new Intent(AssessActivity.this, MemoryTest.class);
				intent.putExtra("Event", event);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		actionbar.update();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		actionbar.unregister();
	}
}
