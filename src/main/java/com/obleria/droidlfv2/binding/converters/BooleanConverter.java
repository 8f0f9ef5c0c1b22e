/*
 * Converts Boolean to and from text; blank input reads as null, but null writes out as "false".
 */
package com.obleria.droidlfv2.binding.converters;

public class BooleanConverter extends AbstractConverter<Boolean> {

	public BooleanConverter(Class<Boolean> type) {
		super(type);
	}
	
	public void setFromString(Boolean target, String value) {
	}

	public Boolean convertFromString(String f) {
		// new Boolean(f) is true only for "true" in any case, so "yes" gives false.
		return isEmpty(f) ? null : new Boolean(f);
	}
	
	public String convertToString( Boolean target) {
		return target == null ? "false" : target.toString();
	}

}
