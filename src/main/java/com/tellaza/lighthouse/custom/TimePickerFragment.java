package com.tellaza.lighthouse.custom;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * A time picker that opens on the calendar it is given and hands the pick to its listener.
 */
public class TimePickerFragment extends DialogFragment {

	private Calendar calendar = Calendar.getInstance();
	private TimePickerDialog.OnTimeSetListener onTimeSetListener;

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener onTimeSetListener) {
		this.onTimeSetListener = onTimeSetListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new TimePickerDialog(getActivity(), onTimeSetListener, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
	}
}
