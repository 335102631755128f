/*
 * A dialog preference that holds an hour and a minute. The dialog shows a 24-hour TimePicker set
 * from the fields, and OK saves the picker's values through the setters. Each setter writes the
 * pair back as "hour:minute" with no zero padding, so 18:05 is saved as "18:5". The initial value
 * is parsed from that same string form, taken from the persisted value or from the XML default.
 */
package com.app.bustest.utils.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Preferencia que elige una hora del dia con un TimePicker; se guarda como "hora:minutos".
 */
public class TimePreference extends DialogPreference {

	/**
	 * Both fields stay 0 when there is no initial value, because onSetInitialValue skips a null
	 * string.
	 */
	private int hour = 0;
	private int minute = 0;
	private TimePicker picker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return picker;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// The change listener sees the new "h:m" string first and can veto it. A cancelled dialog
		// or a veto leaves both the fields and the stored value as they were.
		if (positiveResult && callChangeListener(picker.getCurrentHour() + ":" + picker.getCurrentMinute())) {
			// setHour saves the new hour with the old minute, and then setMinute saves the final
			// pair, so one OK writes the preference twice.
			setHour(picker.getCurrentHour());
			setMinute(picker.getCurrentMinute());
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When nothing has been saved yet, "0:0" gives hour 0 and minute 0.
		String valor = restoreValue ? getPersistedString("0:0") : (String) defaultValue;
		if (valor != null) {
			String[] partes = valor.split(":");
			hour = Integer.parseInt(partes[0]);
			minute = Integer.parseInt(partes[1]);
		}
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setHour(int hour) {
		this.hour = hour;
		persistString(hour + ":" + minute);
	}

	public void setMinute(int minute) {
		this.minute = minute;
		persistString(hour + ":" + minute);
	}
}
