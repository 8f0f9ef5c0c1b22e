package com.obleria.droidlfv2.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

	/**
	 * Rounds half up to the given number of decimals, e.g. round(12.3456789, 6) is 12.345679.
	 */
	public static double round(double value, int decimals) {
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}
}
