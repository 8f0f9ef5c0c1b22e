/*
 * Shows the entities a user has chosen from one database table, lets them add more through a
 * multi-choice dialog and lets them remove one by tapping it. The full list for the entity
 * attribute and current locale is loaded once, in the constructor. setSelectedIds maps caller ids
 * to those entities. Later adds and removals update both the shown rows and the caller's id list,
 * which is kept by reference. setSelectedIds must come before showAddDialog, because selectedIds
 * starts null and sizes the dialog's item array.
 */
package com.obleria.droidlfv2.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obleria.droidlfv2.R;
import com.obleria.droidlfv2.adapters.CustomArrayAdapter;
import com.obleria.droidlfv2.application.DatabaseApplication;
import com.obleria.droidlfv2.model.SimpleEntity;

import java.util.ArrayList;
import java.util.List;

public class MultipleSimpleItemSelector extends LinearLayout implements AdapterView.OnItemClickListener, DialogInterface.OnMultiChoiceClickListener {
	
	/**
	 * Unselected entities in the order the add dialog shows them, so a dialog row index maps
	 * straight to an entry here.
	 */
	private List<SimpleEntity> availableItems;
	private Context context;
	private AttributeSet attrs;
	private String entity;
	private String title;
	/**
	 * The caller's list, kept by reference and changed in place on every add or removal.
	 */
	public List<String> selectedIds;
	private ArrayAdapter<SimpleEntity> adapter;
	private int layoutItems;
	private SimpleEntity[] fullList;
	private ListView listView;
	private ListView listViewChk;
	private List<SimpleEntity> selectedItems = new ArrayList<SimpleEntity>();
	/**
	 * Checked row indexes from the multi-choice callback; cleared each time the add dialog opens.
	 */
	private List<Integer> selectedIdxs = new ArrayList<Integer>();

	public MultipleSimpleItemSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.attrs = attrs;
		this.entity = attrs.getAttributeValue(null,"entity");
		/* Get String from layout xml*/
		TypedArray styled = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MultipleSimpleItemSelector,0,0);
		title = styled.getString(R.styleable.MultipleSimpleItemSelector_selectorTitle);
		styled.recycle();
    	/* Get Attribute from custom attribute 'layout' */
        int layoutItem = attrs.getAttributeResourceValue(null, "layout", android.R.layout.simple_list_item_1);
        layoutItems = attrs.getAttributeResourceValue(null, "layout_items", android.R.layout.simple_list_item_1);
    	/* Get layout view id */
        final int itemTextId = (layoutItem == android.R.layout.simple_list_item_1) ? android.R.id.text1 
        		: context.getResources().getIdentifier("text1", "id", context.getPackageName());
         /* Add widgets*/
        fullList = DatabaseApplication.getDatbaseManager().findAllEntitiesAsArray(entity, getContext().getResources().getConfiguration().locale.getLanguage());
		listView = new ListView(context);
		listView.setLayoutParams( new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		listView.setOnItemClickListener(this);
		/* Create an ArrayAdapter*/
		adapter = new CustomArrayAdapter<SimpleEntity>(getContext(), layoutItem, selectedItems){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
	            if (convertView == null) {
	                convertView = mInflater.inflate(mResource, parent, false);
	            }
	            TextView v = (TextView) convertView.findViewById(itemTextId);
	            v.setText (getItem(position).description);
				return  convertView;
			}
		};
		listView.setAdapter(adapter);
		this.addView(listView);		
	}
	
	public void setSelectedIds(List<String> selectedIds){
		this.selectedIds = selectedIds;

		// Clears the shown rows before refilling them from the new ids.
		adapter.clear();
        
		for (String item : selectedIds) {
			// An id with no match in fullList adds a null entry.
			selectedItems.add(findItem(item));
		}
		adapter.notifyDataSetChanged();
	}

	private SimpleEntity findItem(String item) {
		// Linear scan by id; returns null when no entity matches.
		for (int i=0; i<fullList.length; i++) {
			if (fullList[i].id.equals(item)) return  fullList[i];
		}
		return null;
	}

	public void showAddDialog() {
		selectedIdxs.clear();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		// Offers only entities not already chosen, in the same order as availableItems.
		String[] current = getAvailableItems();
		/* Create an ArrayAdapter*/
		 ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), layoutItems, current){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
	            if (convertView == null) {
	                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                convertView = inflater.inflate(layoutItems, parent, false);
	            }
	            TextView v = (TextView) convertView.findViewById(android.R.id.text1);
	            // Dialog rows use a fixed 20sp text in the layout_items layout's text1 view.
	            v.setTextSize(20);
	            v.setText(getItem(position));
				return  convertView;
			}
	      };
		
		listViewChk = new ListView(getContext());
		listViewChk.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listViewChk.setAdapter(adapter);
		builder.setView(listViewChk);
		
		builder
			.setTitle(title)
			.setPositiveButton(context.getResources().getString(context.getResources().getIdentifier("done", "string", context.getPackageName())), 
			new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   addSelected();
		           }
		       }
			)
			.setNegativeButton(context.getResources().getString(context.getResources().getIdentifier("back", "string", context.getPackageName())),
			    new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
			           }
			       });
		
		AlertDialog alertSelection = builder.create();
		alertSelection.show();
	}

	private String[] getAvailableItems() {
		availableItems = new ArrayList<SimpleEntity>();
		// Sized as all entities minus chosen ones; for example, 5 entities with 2 chosen give 3
		// rows. Matching relies on SimpleEntity equality through contains.
		String[] items = new String[fullList.length - selectedIds.size()];
		int next=0;
		for (int i=0; i<fullList.length; i++) {
			SimpleEntity entity = fullList[i];
			if (!selectedItems.contains(entity)) {
				availableItems.add(fullList[i]);
				items[next] = fullList[i].description;
				next++;
			}
		}
		return items;
	}
	
	private void addSelected() {
		// ArrayAdapter reports row positions as ids, so each id casts to an index into
		// availableItems; each checked entity is shown and its id appended to selectedIds.
		for (int i=0; i<listViewChk.getCheckItemIds().length; i++) {
			SimpleEntity item = availableItems.get((int)listViewChk.getCheckItemIds()[i]);
			adapter.add(item);
			selectedIds.add(item.id);
		}
	}

	public void removeItem(SimpleEntity item) {
		adapter.remove(item);
		// Removes by id value, keeping selectedIds in step with the shown rows.
		selectedIds.remove(item.id);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		/* Ask whether the clicked item should be removed */
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// The tapped position indexes selectedItems, the list behind the displayed rows.
		final SimpleEntity item = selectedItems.get(position);
		builder.setMessage(selectedItems.get(position).description)
		       .setCancelable(true)
		       .setPositiveButton(context.getResources().getString(context.getResources().getIdentifier("remove", "string", context.getPackageName())), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Applied only when the user confirms; both the id list and the shown rows
		        	   // are updated.
		        	   selectedIds.remove(item.id);
		        	   adapter.remove(item);
		           }
		       })
		       .setNegativeButton(context.getResources().getString(context.getResources().getIdentifier("cancel", "string", context.getPackageName())), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (isChecked) {
			selectedIdxs.add(which);
		} else {
			// Boxing the index selects remove(Object), which deletes that value rather than the
			// element at that position.
			selectedIdxs.remove(new Integer(which));
		}		
	}
	

}
