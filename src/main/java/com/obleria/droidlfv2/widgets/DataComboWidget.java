/*
 * Wraps a Spinner in a LinearLayout, fills it from the database through a SimpleItemAdapter and
 * hands each selection to one listener as a SimpleEntity. The XML constructor picks en, fr or es
 * from the locale, falling back to en. It then either builds an entity query and runs it at once
 * with the entityName attribute as its argument, or stores a raw query attribute with each #
 * replaced by the language. Each query call closes the previous cursor and builds a new adapter,
 * so cursor and adapter are always replaced together.
 */
package com.obleria.droidlfv2.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.obleria.droidlfv2.R;
import com.obleria.droidlfv2.adapters.SimpleItemAdapter;
import com.obleria.droidlfv2.application.DatabaseApplication;
import com.obleria.droidlfv2.model.SimpleEntity;
import com.obleria.droidlfv2.persistence.DatabaseManager;
import com.obleria.droidlfv2.utils.ViewUtils;

public class DataComboWidget extends LinearLayout implements AdapterView.OnItemSelectedListener {

	private static final String TAG = "DataComboWidget";

	public static final String LANGUAGE_KEY = "Language";
	public static final String LANGUAGE_DEFAULT = "en";
	public static final String SHARE_PREFERENCE_FILE_KEY = "CommonPrefs";
	
	private SimpleItemAdapter adapter;
	private Cursor cursor;
	private Activity activity;
	private DatabaseManager db;
	private Spinner sp;
	private String title;
	private boolean disableListener = false;

	private OnItemSelectedListener listener;
	private String entity;
	private String query;
	private int layoutItems;

	private String ENTITY_QUERY = "";
	private String ENTITY_QUERY_DISEASE_CARD = "";

	private Context context;
	private String lang;

	private String firstNullItem;

	public interface OnItemSelectedListener {
		void onItemSelected(DataComboWidget sender, SimpleEntity item);
	}

	/**
	 * Sets only the context and language; no spinner, adapter or query is created here.
	 */
	protected DataComboWidget(Context context) {
		super(context);
		this.context = context;
		lang = context.getResources().getConfiguration().locale.getLanguage();
		if (lang.equals("en")) {
			lang = "en";
		} else if (lang.equals("fr")) {
			lang = "fr";
		} else if (lang.equals("es")) {
			lang = "es";
		} else {
			lang = "en";
		}
	}

	public DataComboWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;/* Get Attributes */

		// Read by plain attribute name with no namespace, defaulting to the platform one-line list
		// item.
		layoutItems = attrs.getAttributeResourceValue(null, "layout_items",
				android.R.layout.simple_list_item_1);

		lang = context.getResources().getConfiguration().locale.getLanguage();
		if (lang.equals("en")) {
			lang = "en";
		} else if (lang.equals("fr")) {
			lang = "fr";
		} else if (lang.equals("es")) {
			lang = "es";
		} else {
			lang = "en";
		}
		TypedArray styled = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DataComboWidget,0,0);
		firstNullItem = styled.getString(R.styleable.DataComboWidget_firstNullItem);
		styled.recycle();

		Log.d(TAG, "The language for the disease spinner is: " + lang);
		// Selects the localised description column. Rows whose English description starts with
		// 'unknown' or 'Not Specified' sort first, and the rest sort by lower-cased localised
		// description.
		ENTITY_QUERY = "select id,description_"
				+ lang
				+ " from dlf_entity where entity=? order by case when (description_en LIKE 'unknown%'"
				+ " or description_en LIKE 'Not Specified%')  then 0 else 1 end, lower(description_"
				+ lang + ")";
		// Disease-card variant: drops rows whose English description begins with '[' and orders by
		// idx_order before the description.
		ENTITY_QUERY_DISEASE_CARD = "select id,description_"
				+ lang
				+ " from dlf_entity where entity=? and description_en NOT LIKE '[%' order by idx_order, lower(description_"
				+ lang + ")";

		// A themed wrapper is unwrapped one level to reach the Activity that manages cursors; a
		// context that is neither fails the cast.
		if (!(context instanceof Activity)) {
			context = ((ContextThemeWrapper) context).getBaseContext();
		}
		activity = (Activity) context;
		/* Create a spinner */
		db = DatabaseApplication.getDatbaseManager();
		sp = new Spinner(context);
		title = ViewUtils.getStringAttribute(getResources(), attrs, "title");
		sp.setPrompt(title);
		sp.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		/* Populate Fields Area */
		entity = attrs.getAttributeValue(null, "entityName");
		if (entity != null) {
			if (entity.equals("disease_card")) {
				query = ENTITY_QUERY_DISEASE_CARD;
			} else {
				query = ENTITY_QUERY;
			}
			// Runs immediately, with the entity name as the bind argument supplied by query.
			query(null);
		} else {
			// Without entityName the query is only stored, not run; the caller must call
			// query(args) to fill the spinner.
			query = attrs.getAttributeValue(null, "query");
			query = query.replaceAll("#", lang);
		}
		sp.setOnItemSelectedListener(this);
		// diagStatus combos start on the third row.
		if (entity != null && entity.equals("diagStatus")) {
			sp.setSelection(2);
		}
		addView(sp);
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setDisabled(boolean disabled) {
		sp.setEnabled(!disabled);
	}

	public SimpleEntity getSelectedItem() {
		return (SimpleEntity) sp.getSelectedItem();
	}

	public void setSelectedItem(String value) {
		// A null value maps to -1; otherwise the adapter decides the position for the value.
		int i = (value == null) ? -1 : adapter.getPosition(value);
		sp.setSelection(i, true);
	}

	public void setSelectedItem(int position) {
		sp.setSelection(position, true);
	}

	public void query(String[] args) {
		// The old cursor is released from activity management and closed before a new one replaces
		// it.
		if (cursor != null) {
			activity.stopManagingCursor(cursor);
			cursor.close();
		}
		// if you don't pass args, it populates the spinner with entity from the
		// xml
		String[] newArgs = args;
		// Explicit args pass through unchanged; null args fall back to the entity name only when
		// one was set.
		if (args == null && entity != null) {
			newArgs = new String[] { entity };
		}
		cursor = db.execSQL(query, newArgs);
		activity.startManagingCursor(cursor);
		// A new adapter is made per query, so an adapter obtained earlier from getAdapter is no
		// longer the one shown.
		adapter = new SimpleItemAdapter(firstNullItem, activity, cursor,
				layoutItems);
		sp.setAdapter(adapter);
		Log.d(TAG, "query executed: " + query);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public void setDisableListener(boolean disableListener) {
		this.disableListener = disableListener;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// setDisableListener(true) lets code change the selection without the callback firing; the
		// item is looked up in the adapter by position.
		if (listener != null && !disableListener)
			listener.onItemSelected(this, (SimpleEntity) adapter
					.getItem(position));
		else
			return;

	}

	public void onNothingSelected(AdapterView<?> parent) {
		Log.d(TAG, "onNothingSelected");
		return;
	}

	public SimpleItemAdapter getAdapter() {
		return adapter;
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// The spinner is made focusable first so that its requestFocus can succeed.
		sp.setFocusable(true);
		sp.setFocusableInTouchMode(true);
		return sp.requestFocus();
	}
}
