/*
 * Runs the word-recall step of an assessment. The Event received from the previous screen is
 * passed on unchanged to BalanceTest, and this screen then finishes. The memory result depends on
 * the word rows the user ticked. Next sends Memory 1 or 0, and Skip sends no Memory extra.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

public class MemoryTest extends Activity {
	Actionbar actionbar;
	/**
	 * Taken from the launching intent and put, as it is, into the next intent.
	 */
	private Event event;
	private ListView wordList;
	private boolean[] checkedItems;
	private Button skipButton;
	private Button nextButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.MemoryTest_Title);

		setContentView(R.layout.memorytest);
		actionbar = new Actionbar(this, false);
		event = getIntent().getParcelableExtra("Event");
		wordList = (ListView) findViewById(R.id.MemoryTest_WordList);
		skipButton = (Button) findViewById(R.id.MemoryTest_Skip);
		nextButton = (Button) findViewById(R.id.MemoryTest_Next);

		// The checkable row layout names its text view Diagnose_Symptom, so that ID is passed as
		// the text field.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, R.layout.checkablelistview, R.id.Diagnose_Symptom, getResources().getStringArray(R.array.MemoryTest_Words));
		wordList.setAdapter(adapter);
		// One flag per word, by list position; these flags, not the views, decide the result.
		checkedItems = new boolean[adapter.getCount()];
		wordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each tap flips the stored flag and shows the new state on the tapped view. A
				// second tap unticks the row.
				checkedItems[position] = !checkedItems[position];
				((CheckedTextView) view).setChecked(checkedItems[position]);
			}
		});

		skipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No Memory extra: the results screen reports the memory test as skipped.
				Intent intent = new Intent(MemoryTest.this, BalanceTest.class);
				intent.putExtra("Event", event);
				startActivity(intent);
				// Finishing means Back from the balance test does not return here.
				finish();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passed (1) only when the player repeated every word, otherwise failed (0).
				int memory = 1;
				// A single unticked word fails the test. For example, 4 of 5 ticked gives 0. With
				// an empty word array the loop never runs, and the result stays 1.
				for (boolean checked : checkedItems) {
					if (!checked) {
						memory = 0;
					}
				}
				Intent intent = new Intent(MemoryTest.this, BalanceTest.class);
				intent.putExtra("Event", event);
				intent.putExtra("Memory", memory);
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
