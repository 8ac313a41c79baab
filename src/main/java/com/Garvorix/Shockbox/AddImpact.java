/*
 * Records an impact by hand for a player passed in the intent, defaulting to the current time. A
 * time picker replaces the hour and minute of that time on the event, and the create button stores
 * the event and opens its detail screen in place of this one. Without a player the screen finishes
 * at once.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

public class AddImpact extends Activity{
	private Actionbar actionbar;
	private Player player;
	private Event event;
	private Time time = new Time();
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
			new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hour, int minute) {
			// Seconds become zero and the date from setToNow is kept; picking 14:05 gives 14:05:00
			// on the current day.
			time.set(0, minute, hour, time.monthDay, time.month, time.year); 
			event.setTime(time);
			((TextView) findViewById(R.id.NewImpact_Time)).setText(getString(R.string.Time) + " " + event.getFriendlyTime(AddImpact.this));
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addimpact);
		setTitle(R.string.AddImpact);
		actionbar = new Actionbar(this, false);

		player = getIntent().getParcelableExtra("Player");
		if (player == null) {
			// finish does not end onCreate, so the else branch keeps the rest from running with a
			// null player; onResume and onPause still use the actionbar built above.
			finish();
		}
		else {
			event = new Event(player.getPlayerID(), 0);
			// The MANUAL axis and magnitude values mark this event as added by hand.
			event.setAxis(Event.MANUAL);
			event.setMagnitude(Event.MANUAL);
			time.setToNow();
			((TextView) findViewById(R.id.NewImpact_Time)).setText(getString(R.string.Time) + " " + event.getFriendlyTime(this));
			// The advertisement text is replaced only for players that carry a MAC address.
			if (player.getMac() != null) {
				((TextView) findViewById(R.id.NewImpact_Advertisement)).setText(R.string.NoAdvertisement);
			}

			findViewById(R.id.NewImpact_EditTimeButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The picker opens at the stored hour and minute, in 12-hour mode because of
					// the false argument.
					new TimePickerDialog(new ContextThemeWrapper(AddImpact.this, R.style.DialogTheme), mTimeSetListener, time.hour, time.minute, false).show();
				}
			});

			findViewById(R.id.NewImpact_CreateButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					event.submitData();
					Intent intent = new Intent(AddImpact.this, EventActivity.class);
					intent.putExtra("EventID", event.getEventID());
					startActivity(intent);
					finish();
				}
			});
		}
	}

	protected void onResume() {
		actionbar.update();
		super.onResume();
	}

	protected void onPause() {
		actionbar.unregister();
		super.onPause();
	}
}
