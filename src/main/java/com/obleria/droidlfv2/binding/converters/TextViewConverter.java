/*
 * Copies text into a TextView with setText and reads it back from getText; the view is set in
 * place, so convertFromString returns null.
 */
package com.obleria.droidlfv2.binding.converters;

import android.widget.TextView;

public class TextViewConverter extends AbstractConverter<TextView> {

	public TextViewConverter(Class<TextView> type) {
		super(type);
	}
	
	public void setFromString(TextView target, String value) {
		target.setText(value);
	}

	@Override
	public TextView convertFromString(String f) {
		return null;
	}
	
	public String convertToString( TextView target) {
		return target.getText().toString();
	}

}
