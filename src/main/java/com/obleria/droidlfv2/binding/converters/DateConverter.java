/*
 * Converts Date to and from day/month/year text such as "05/03/2021". Blank text gives null, and
 * so does text that fails to parse, so callers get no exception.
 */
package com.obleria.droidlfv2.binding.converters;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateConverter extends AbstractConverter<Date> {
	
	private static DateFormat df = new SimpleDateFormat("dd/MM/yyyy");

	public DateConverter(Class<Date> type) {
		super(type);
	}
	
	public void setFromString(Date target, String value) {
	}

	public Date convertFromString(String f) {
		if (isEmpty(f)) {
			return null;
		} else {
			Date dt;
			try {
				// SimpleDateFormat is lenient by default, so "32/01/2021" rolls over to 1
				// February.
				dt = df.parse(f);
			} catch (ParseException e) {
				dt = null;
			}
			return dt;
		}
	}
	
	public String convertToString( Date target) {
		if (target == null) return null;
		else return df.format(target);
	}

}
