/*
 * Adapts a cursor to a spinner or list, optionally placing a first row with a null id and a
 * caller-given description before the cursor rows. getCount, getItem and getPosition all shift
 * positions by one when that row exists. Each cursor row becomes a new SimpleEntity, read from
 * column 0 as id and column 1 as description.
 */
package com.obleria.droidlfv2.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.obleria.droidlfv2.model.SimpleEntity;
import com.obleria.droidlfv2.widgets.DataComboWidget;

public class SimpleItemAdapter extends BaseAdapter implements ListAdapter, SpinnerAdapter {
	private LayoutInflater mInflater;

	DataComboWidget combo;
	private Cursor cursor;
	private int layoutItems;
	private SimpleEntity nullItem;

	private int mDropDownResource = android.R.layout.simple_spinner_dropdown_item;
	private int mResource = android.R.layout.simple_spinner_item;

	public SimpleItemAdapter(String initialValue,Context context, Cursor cursor, int layoutItem) {
		this.cursor = cursor;
		this.layoutItems = layoutItem;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (initialValue != null) {
			nullItem = new SimpleEntity();
			nullItem.description = initialValue;
			nullItem.id = null;
		}
	}

	@Override
	public int getCount() {
		int count = cursor.getCount();
		if (nullItem != null) count++;
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Example: with the extra row and a 3-row cursor, getCount gives 4, position 0 returns the
		// extra row, and position 2 reads cursor row 1.
		if (nullItem != null) {
			if (position == 0) return nullItem;
			position--;
		}
			
		cursor.moveToPosition(position);
		return getSimpleItem();
	}

	/**
	 * Scans from the first row for a column-0 match. It returns the cursor index plus one when the
	 * extra row exists, or -1 if nothing matches, and leaves the cursor on the match or past the
	 * end.
	 */
	public int getPosition(String id) {
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (cursor.getString(0).equals(id))
				return cursor.getPosition() + (nullItem != null ? 1 : 0);
			else
				cursor.moveToNext();
		}
		return -1;
	}

	private SimpleEntity getSimpleItem() {
		SimpleEntity item = new SimpleEntity();
		item.id = cursor.getString(0);
		item.description = cursor.getString(1);
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Shows the item's description as multi-line text.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(mResource, parent, false);
		} else {
			view = convertView;
		}
		// The inflated layout's root must itself be a TextView for this cast to work.
		TextView text = (TextView) view;
		text.setSingleLine(false);
		SimpleEntity item = (SimpleEntity) getItem(position);
		text.setText(item.description);
		return view;
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View view;
		TextView text;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is resolved by name from the app package, so it must exist and hold a
			// TextView with id text1.
			int multilineSpinnerDropdownId = parent.getContext().getResources().getIdentifier("multiline_spinner_dropdown_item", "layout", parent.getContext().getPackageName());
			view = inflater.inflate(multilineSpinnerDropdownId, parent, false);
		} else {
			view = convertView;
		}

		text = (TextView) view.findViewById(android.R.id.text1);
		
		SimpleEntity item = (SimpleEntity) getItem(position);
		text.setText(item.description);
		
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent,
				mDropDownResource);
	}
}
