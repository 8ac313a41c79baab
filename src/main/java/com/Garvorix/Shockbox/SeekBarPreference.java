package com.Garvorix.Shockbox;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A whole number picked on a seek bar between min and android:max (both given in the
 * preference XML), shown as the summary and stored as an int under the preference's key. The bar
 * sits in the dialog the row opens; each move stores the new value at once.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private int min;
	private int max;
	private int value;
	private TextView valueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// android:min is newer than the app's minimum SDK, so the minimum is a plain attribute.
		min = attrs.getAttributeIntValue(null, "min", 0);
		max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
		value = min;
		// Moving the bar stores the value, so the dialog only needs a button to close it.
		setNegativeButtonText(null);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Used for android:defaultValue; a value that is not an int gives min.
		return a.getInt(index, min);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// The stored int is used, falling back to the current value, which is min until set.
		setValue(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		valueText = new TextView(getContext());
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setText(String.valueOf(value));
		SeekBar seekBar = new SeekBar(getContext());
		seekBar.setId(android.R.id.progress);
		// The bar runs from 0 to max - min and is offset by min. With min 5 and max 30 the bar
		// runs 0..25, and progress 10 gives value 15.
		seekBar.setMax(max - min);
		// Set before the listener is attached, so opening the dialog does not store a value.
		seekBar.setProgress(value - min);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(valueText);
		layout.addView(seekBar);
		return layout;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Every move stores at once, whether or not it came from the user.
		setValue(min + progress);
		valueText.setText(String.valueOf(value));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Stores the value under the key and shows it as the summary.
	 */
	public void setValue(int value) {
		this.value = value;
		persistInt(value);
		setSummary(String.valueOf(value));
	}

	public int getValue() {
		return value;
	}

	/**
	 * Sets the bottom of the range; the next time the dialog opens the bar starts there.
	 */
	public void setMin(int min) {
		// Neither the stored value nor the current value changes.
		this.min = min;
	}
}
