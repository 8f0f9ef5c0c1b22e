/*
 * Parses text into a Double; blank text gives null, and other non-numeric text throws
 * NumberFormatException.
 */
package com.obleria.droidlfv2.binding.converters;

public class DoubleConverter extends AbstractConverter<Double> {

	public DoubleConverter(Class<Double> type) {
		super(type);
	}
	
	public void setFromString(Double target, String value) {
	}

	public Double convertFromString(String f) {
		return isEmpty(f) ? null : Double.parseDouble(f);
	}

}
