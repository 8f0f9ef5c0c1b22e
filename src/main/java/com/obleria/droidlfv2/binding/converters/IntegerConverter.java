/*
 * Parses text into an Integer; blank text gives null, and text like "1.5" throws
 * NumberFormatException.
 */
package com.obleria.droidlfv2.binding.converters;

public class IntegerConverter extends AbstractConverter<Integer> {

	public IntegerConverter(Class<Integer> type) {
		super(type);
	}
	
	public void setFromString(Integer target, String value) {
	}

	public Integer convertFromString(String f) {
		return isEmpty(f) ? null : Integer.parseInt(f);
	}

}
