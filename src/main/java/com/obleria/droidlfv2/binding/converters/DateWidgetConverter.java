/*
 * Binds a DateWidget: text goes in through setValue and comes back out through the widget's
 * toString, so the output format is whatever DateWidget produces. convertFromString returns null.
 */
package com.obleria.droidlfv2.binding.converters;

import com.obleria.droidlfv2.widgets.DateWidget;

public class DateWidgetConverter extends AbstractConverter<DateWidget> {

	public DateWidgetConverter(Class<DateWidget> type) {
		super(type);
	}
	
	public void setFromString(DateWidget target, String value) {
		target.setValue(value);
	}

	@Override
	public DateWidget convertFromString(String f) {
		return null;
	}
	
	public String convertToString( DateWidget target) {
		return target.toString();
	}

}
