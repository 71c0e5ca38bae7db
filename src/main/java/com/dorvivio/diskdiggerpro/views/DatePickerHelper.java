/*
 * Builds a DatePickerDialog opened on a given day, which reports the chosen date to the listener
 * passed in.
 */
package com.dorvivio.diskdiggerpro.views;

import android.app.DatePickerDialog;
import android.content.Context;

public class DatePickerHelper {
	/** A date picker set to the given day; month is 0-based, as in Calendar. */
	public static DatePickerDialog createDatePicker(Context context, DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
		return new DatePickerDialog(context, listener, year, month, day);
	}
}
