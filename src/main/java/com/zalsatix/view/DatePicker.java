/*
 * Dialog fragment that opens a date picker preset to today and passes the chosen date to an
 * optional listener, with the month shifted to 1–12.
 */
package com.zalsatix.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class DatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
	/**
	 * Kept only in this field and not saved with fragment state, so after recreation it is null
	 * until set again, and a selection is dropped.
	 */
	private ResultListener resultListener;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public void setResultListener(ResultListener resultListener)
	{
		this.resultListener = resultListener;
	}

	@Override
	public void onDateSet(android.widget.DatePicker view, int year, int month, int day)
	{
		if (resultListener != null)
		{
			// The picker's month is 0-based like Calendar's, so January is passed on as 1.
			resultListener.onDateSelected(year, month + 1, day);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	public interface ResultListener
	{
		void onDateSelected(int year, int monthOfYear, int dayOfMonth);
	}
}
