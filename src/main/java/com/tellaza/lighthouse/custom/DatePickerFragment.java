package com.tellaza.lighthouse.custom;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * A date picker that opens on the calendar it is given and hands the pick to its listener.
 */
public class DatePickerFragment extends DialogFragment {

	private Calendar calendar = Calendar.getInstance();
	private DatePickerDialog.OnDateSetListener onDateSetListener;

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	public void setOnDateSetListener(DatePickerDialog.OnDateSetListener onDateSetListener) {
		this.onDateSetListener = onDateSetListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new DatePickerDialog(getActivity(), onDateSetListener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}
}
