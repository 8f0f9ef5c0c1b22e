package com.obleria.droidlfv2.utils;

import android.content.res.Resources;
import android.util.AttributeSet;

public class ViewUtils {

	/**
	 * Reads a layout attribute that has no namespace, such as title="@string/x" or title="Text".
	 * A string reference is resolved; otherwise the literal value is returned, or null when the
	 * attribute is absent.
	 */
	public static String getStringAttribute(Resources resources, AttributeSet attrs, String name) {
		int resId = attrs.getAttributeResourceValue(null, name, 0);
		if (resId != 0) {
			return resources.getString(resId);
		}
		return attrs.getAttributeValue(null, name);
	}
}
