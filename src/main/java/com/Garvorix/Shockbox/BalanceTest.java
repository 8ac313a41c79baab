/*
 * Runs a timed balance test: the start button swaps the intro for a 20-second countdown, and the
 * add-error button counts mistakes. The test ends either when the countdown finishes, which stores
 * Balance 1 in the results intent, or at the fifth error, which stores Balance 0; either way the
 * next button appears. Next and skip both close this screen and open TestResults, passing on the
 * Event and Memory extras. timeLeft, errorCount and whether a timer exists are saved across
 * recreation, and onResume starts a new countdown from timeLeft while the test is still running.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.FloatMath;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class BalanceTest extends Activity {
	//test variables	
		private CountDownTimer timer;
		/**
		 * Remaining countdown in milliseconds; each tick overwrites it, so a restarted timer
		 * continues from where the last one stopped rather than from 20 seconds.
		 */
		private long timeLeft = 20*1000;
		private int errorCount = 0;
		/**
		 * Built once in onCreate and shared by all handlers; the Balance extra is added only when
		 * the test ends, so skipping sends the intent without one.
		 */
		private Intent intent;
		private Event event;
	//UI
		private Actionbar actionbar;
		private TextView errorCountText, timerText;
		private Button startButton;
		private ImageButton addErrorButton, nextButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle( getString(R.string.BalanceTest) );
		setContentView(R.layout.balancetest);

		// Get the current event
		event = getIntent().getParcelableExtra("Event");
	
		// Initialize actionbar
		actionbar = new Actionbar(this, false);

		// Get UI elements
		errorCountText = (TextView) findViewById(R.id.BalanceTest_ErrorCount);
		timerText = (TextView) findViewById(R.id.BalanceTest_Timer);
		startButton = (Button) findViewById(R.id.BalanceTest_Start);
		addErrorButton = (ImageButton) findViewById(R.id.BalanceTest_AddError);
		nextButton = (ImageButton) findViewById(R.id.BalanceTest_Next);

		//create the intent
		intent = new Intent( this, TestResults.class);
		intent.putExtra("Event",event);
		// Memory is passed on as -1 when the incoming intent lacks it.
		intent.putExtra("Memory",getIntent().getIntExtra("Memory",-1));
		
		
		//set error count to 0
		errorCountText.setText(errorCount+"");

		// Add onClick listeners to the UI elements
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.BalanceTest_IntroContent).setVisibility(View.GONE);
				findViewById(R.id.BalanceTest_TimerContent).setVisibility(View.VISIBLE);
	
				// A countdown starts only while fewer than five errors are recorded, so a restore
				// after a failed test shows the timer screen without running the countdown.
				if( errorCount < 5 ) {
					timer = new CountDownTimer(timeLeft,100) 
					{						   
					     @Override
					     public void onTick(long millisUntilFinished) {
					    	 timeLeft = millisUntilFinished;
					         // Rounds up so the display reaches 0:00 only at the end, e.g. 9400 ms
					         // gives 10 and shows 0:10, and 4300 ms gives 5 and shows 0:05.
					         int seconds = (int)FloatMath.ceil(millisUntilFinished / 1000.0f);
					         timerText.setText("0:" + (seconds < 10 ? "0" : "") + seconds);
					     }
		
					     @Override
					     public void onFinish() {	
							 timerText.setText("0:00");
							 intent.putExtra("Balance",1);
							 findViewById(R.id.BalanceTest_Next).setVisibility(View.VISIBLE);
							 addErrorButton.setVisibility(View.INVISIBLE);
					     }		
					}.start();		 
				}
			}
		});
		
		addErrorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorCount++;
				errorCountText.setText(errorCount+"");
				
				// The fifth error fails the test: the countdown stops and Balance 0 is stored.
				if( errorCount >= 5 ) {
					timer.cancel();
					timerText.setText("0:00");
					 intent.putExtra("Balance",0);
					 findViewById(R.id.BalanceTest_Next).setVisibility(View.VISIBLE);
					 addErrorButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		findViewById(R.id.BalanceTest_Skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				startActivity(intent);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A non-null timer marks that start was pressed.
		outState.putBoolean("TimerStarted", timer != null);
		outState.putLong("TimeLeft", timeLeft);
		outState.putInt("Errors", errorCount);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		timeLeft = savedInstanceState.getLong("TimeLeft");
		// The error count is restored only if the test had started; performClick then rebuilds the
		// timer screen and starts a countdown from the restored timeLeft.
		if( savedInstanceState.getBoolean("TimerStarted") ) {
			errorCount = savedInstanceState.getInt("Errors");
			errorCountText.setText(errorCount+"");
			if( errorCount >= 5 ) {
				 intent.putExtra("Balance",0);
				 findViewById(R.id.BalanceTest_Next).setVisibility(View.VISIBLE);
				 addErrorButton.setVisibility(View.INVISIBLE);
			}
			startButton.performClick();
		}
		
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Update the actionbar and restart a running test's timer on resume
	@Override protected void onResume() {
		actionbar.update();
		// Restarts only while the test is running, since a visible Next button means the test has
		// ended. Cancelling first keeps two timers from ticking at once, because
		// onRestoreInstanceState may already have started one.
		if(timer != null && nextButton.getVisibility() != View.VISIBLE) {
			timer.cancel();
			startButton.performClick();
		}
		super.onResume();
	}

	// Stop the timer and unregister the actionbar
	@Override protected void onPause() {
		// Cancelling stops ticks while paused; timeLeft keeps the last remaining time, from which
		// onResume starts the timer again.
		if(timer != null)
			timer.cancel();
		
		actionbar.unregister();
		super.onPause();
	}
}
