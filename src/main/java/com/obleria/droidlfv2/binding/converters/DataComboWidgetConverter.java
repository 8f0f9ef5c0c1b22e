/*
 * Binds a DataComboWidget through the id of its selected SimpleEntity: writing text selects an
 * item, and reading gives that item's id, or null when nothing is selected. The widget is never
 * built from text.
 */
package com.obleria.droidlfv2.binding.converters;

import com.obleria.droidlfv2.model.SimpleEntity;
import com.obleria.droidlfv2.widgets.DataComboWidget;

public class DataComboWidgetConverter extends AbstractConverter<DataComboWidget> {

	public DataComboWidgetConverter(Class<DataComboWidget> type) {
		super(type);
	}
	
	public void setFromString(DataComboWidget target, String value) {
		// The text goes straight to setSelectedItem, so the widget decides how a null or unknown
		// id is handled.
		target.setSelectedItem(value);
	}

	@Override
	public DataComboWidget convertFromString(String f) {
		return null;
	}
	
	public String convertToString( DataComboWidget target) {
		SimpleEntity selectedItem = target.getSelectedItem();
		if (selectedItem == null) return null;
		else return selectedItem.id;
	}

}
