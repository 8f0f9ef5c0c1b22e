/*
 * Base for the text converters: it keeps the target class for getType and writes a value out with
 * toString, where null stays null.
 */
package com.obleria.droidlfv2.binding.converters;

public abstract class AbstractConverter<T> implements Converter<T> {
	
	protected Class<T> type;
	
	public AbstractConverter(Class<T> type) {
		this.type = type;
	}
	
	public String convertToString(T target) {
		if (target == null) return null;
		else return target.toString();
	}

	public Class<T> getType() {
		return type;
	}
	
	/**
	 * True for null, empty or whitespace-only text such as "  ".
	 */
	protected boolean isEmpty(String f) {
		return f == null || f.trim().equals("");
	}

}
