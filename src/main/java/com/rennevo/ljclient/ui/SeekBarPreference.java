package com.rennevo.ljclient.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * An int preference picked with a SeekBar in a dialog, from min to max in steps of stepping.
 * On OK the new value goes to the OnPreferenceChangeListener as an Integer and is persisted if
 * the listener accepts it. The owner sets the bounds and the current value.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private int mMin = 0;
	private int mMax = 100;
	private int mStepping = 1;
	private int mValue;
	private SeekBar mSeekBar;
	private TextView mValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStepping(int stepping) {
		mStepping = stepping;
	}

	public void setMax(int max) {
		mMax = max;
	}

	public void setMin(int min) {
		mMin = min;
	}

	public void setProgress(int progress) {
		mValue = progress;
	}

	@Override
	protected View onCreateDialogView() {
		Context context = getContext();
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		mValueText = new TextView(context);
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(mValueText);
		mSeekBar = new SeekBar(context);
		mSeekBar.setMax((mMax - mMin) / mStepping);
		mSeekBar.setProgress((mValue - mMin) / mStepping);
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(mSeekBar);
		onProgressChanged(mSeekBar, mSeekBar.getProgress(), false);
		return layout;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mValueText.setText(String.valueOf(mMin + progress * mStepping));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int value = mMin + mSeekBar.getProgress() * mStepping;
			if (callChangeListener(Integer.valueOf(value))) {
				mValue = value;
				persistInt(value);
			}
		}
	}
}
