package com.obleria.droidlfv2.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatUtils {

	/**
	 * Month, day, four-digit year, e.g. 03/05/2024 for 5 March. A null date gives "".
	 */
	public static String format_MDY(Date date) {
		if (date == null) return "";
		return new SimpleDateFormat("MM/dd/yyyy").format(date);
	}
}
