/*
 * Two text lines for a list row, each starting empty.
 */
package com.obleria.droidlfv2.model;

public class TwoLineListItem {
	
	public String textLine1 = "";
	public String textLine2 = "";
}
