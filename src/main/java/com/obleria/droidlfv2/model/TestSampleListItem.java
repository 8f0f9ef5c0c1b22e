/*
 * Row data that adds text lines three to five to the two inherited lines.
 */
package com.obleria.droidlfv2.model;

public class TestSampleListItem extends TwoLineListItem {
	public String textLine3 = "";
	public String textLine4 = "";
	public String textLine5 = "";
}
