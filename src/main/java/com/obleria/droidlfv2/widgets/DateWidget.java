package com.obleria.droidlfv2.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Shows a date as dd/MM/yyyy, or nothing (the hint, if any) when empty. A click opens a date
 * picker dialog. Binder reads the value through toString and writes it through setValue(String).
 */
public class DateWidget extends TextView implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

	public static final String TODAY = "today";

	private static final String DATE_FORMAT = "dd/MM/yyyy";

	private Date date;

	public DateWidget(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.editTextStyle);
		// Focus is taken only when asked for (see requestFocus), so a tap opens the picker at once.
		setFocusable(true);
		setFocusableInTouchMode(false);
		setClickable(true);
		setCursorVisible(false);
		setOnClickListener(this);
	}

	/**
	 * Takes dd/MM/yyyy, the word "today", or null or blank to clear. Text that does not parse also
	 * clears.
	 */
	public void setValue(String value) {
		if (value == null || value.trim().length() == 0) {
			setValue((Date) null);
		} else if (TODAY.equalsIgnoreCase(value.trim())) {
			setValue(new Date());
		} else {
			try {
				setValue(new SimpleDateFormat(DATE_FORMAT).parse(value.trim()));
			} catch (ParseException e) {
				setValue((Date) null);
			}
		}
	}

	public void setValue(Date value) {
		date = value;
		setText(toString());
	}

	/**
	 * The date shown, or null when empty.
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * dd/MM/yyyy, or "" when empty.
	 */
	@Override
	public String toString() {
		return date == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	@Override
	public void onClick(View v) {
		// The picker starts at the shown date, or at today when empty.
		Calendar c = Calendar.getInstance();
		if (date != null) c.setTime(date);
		new DatePickerDialog(getContext(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, dayOfMonth);
		setValue(c.getTime());
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// Lets a validator point at this field even in touch mode.
		setFocusableInTouchMode(true);
		return super.requestFocus(direction, previouslyFocusedRect);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused) {
			setFocusableInTouchMode(false);
		}
	}
}
