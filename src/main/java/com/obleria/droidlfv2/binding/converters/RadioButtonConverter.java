/*
 * Moves a RadioButton's checked state to and from "true"/"false" text; the button is changed in
 * place, so convertFromString returns null.
 */
package com.obleria.droidlfv2.binding.converters;

import android.widget.RadioButton;

public class RadioButtonConverter extends AbstractConverter<RadioButton> {

	public RadioButtonConverter(Class<RadioButton> type) {
		super(type);
	}
	
	public void setFromString(RadioButton target, String value) {
		// Null text unchecks the button, as does any text other than "true" in any case.
		if (value == null) value = "false";
		target.setChecked(new Boolean(value));
	}

	@Override
	public RadioButton convertFromString(String f) {
		return null;
	}
	
	public String convertToString( RadioButton target) {
		if (target.isChecked()) return "true";
		else return "false";
	}	


}
