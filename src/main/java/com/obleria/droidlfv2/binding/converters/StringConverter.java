/*
 * Passes strings through unchanged in both directions; unlike the numeric converters, blank text
 * is not turned into null.
 */
package com.obleria.droidlfv2.binding.converters;

public class StringConverter extends AbstractConverter<String> {

	public StringConverter(Class<String> type) {
		super(type);
	}

	public void setFromString(String target, String value) {
	}
	
	public String convertToString(String target) {
		return target;
	}
	
	public String convertFromString(String f) {
		return f;
	}

}
