/*
 * Moves a CheckBox's checked state to and from "true"/"false" text; the box is set in place, so
 * convertFromString returns null.
 */
package com.obleria.droidlfv2.binding.converters;

import android.widget.CheckBox;

public class CheckboxConverter extends AbstractConverter<CheckBox> {

	public CheckboxConverter(Class<CheckBox> type) {
		super(type);
	}
	
	public void setFromString(CheckBox target, String value) {
		// Null text unchecks the box, as does any text other than "true" in any case.
		if (value == null) value = "false";
		target.setChecked(new Boolean(value));
	}

	@Override
	public CheckBox convertFromString(String f) {
		return null;
	}
	
	public String convertToString( CheckBox target) {
		if (target.isChecked()) return "true";
		else return "false";
	}	

}
