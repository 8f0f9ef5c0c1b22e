/*
 * Extends ArrayAdapter so that subclasses get a layout inflater and the row layout resource id in
 * protected fields. Both constructors fill these through one shared init step.
 */
package com.obleria.droidlfv2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.List;

public class CustomArrayAdapter<T> extends ArrayAdapter<T> {
    protected LayoutInflater mInflater;
    protected int mResource;
	
	public CustomArrayAdapter(Context context, int resource) {
		super(context, resource);
		init(context, resource);
	}
	
    public CustomArrayAdapter(Context context, int resource, List<T> objects) {
    	super(context, resource, objects);
    	init(context, resource);
    }
    
	/**
	 * Runs right after super in each constructor, so both fields are set before any subclass
	 * constructor body runs.
	 */
	private void init(Context context, int resource) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResource = resource;
	}
	
	
}
