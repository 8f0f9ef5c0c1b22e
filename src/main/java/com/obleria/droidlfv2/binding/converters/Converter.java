/*
 * Two-way text conversion for one type, including setting an existing target in place.
 */
package com.obleria.droidlfv2.binding.converters;

public interface Converter<T> {
	
	public T convertFromString(String f);
	
	public void setFromString(T target, String f);
	
	public String convertToString( T target);
	
	public Class<T> getType();

}
