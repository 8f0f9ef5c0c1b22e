/*
 * Shows SimpleEntity descriptions and filters them by typed text, ignoring case and letting plain
 * vowels or n in the text match accented forms. The filter always searches itemsAll, a copy taken
 * at construction, and publishResults replaces the displayed items with the matches.
 * ArrayAdapter's clear empties the list it was given, so the copy is what keeps the full set
 * available for later searches. convertResultToString makes a chosen item appear as its
 * description.
 */
package com.obleria.droidlfv2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.obleria.droidlfv2.model.SimpleEntity;

import java.util.ArrayList;
import java.util.List;

public class SpinnerSearchAdapter extends ArrayAdapter<SimpleEntity> {

	private Context context;
	private int textViewResourceId;
	private ArrayList<SimpleEntity> items;
	private ArrayList<SimpleEntity> itemsAll;
	private ArrayList<SimpleEntity> suggestions;

	public SpinnerSearchAdapter(Context context, int textViewResourceId,
			ArrayList<SimpleEntity> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
		// This is a shallow copy: the entities are shared, but clearing items leaves itemsAll
		// intact.
		itemsAll = (ArrayList<SimpleEntity>) items.clone();
		this.suggestions = new ArrayList<SimpleEntity>();
		this.textViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent);
	}

	private View createViewFromResource(int position, View convertView,
			ViewGroup parent) {
		View view = null;
		TextView text = null;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			// Inflated without a parent, so the resource's root must be a TextView, as the cast
			// below requires.
			view = inflater.inflate(textViewResourceId, null);
		} else{
			view = convertView;
		}

		text = (TextView) view;
		SimpleEntity item = getItem(position);
		text.setText(item.description);
		return view;
	}

	Filter nameFilter = new Filter() {
		@Override
		public String convertResultToString(Object resultValue) {
			return ((SimpleEntity) resultValue).description;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Each call fills a new suggestions list, so results already handed to publishResults
			// are never changed by a later pass. A null constraint yields the whole list.
			if (constraint != null) {
				suggestions = new ArrayList<SimpleEntity>();
				for (SimpleEntity entity : itemsAll) {
					// Both sides are lowercased, so "Jose" matches "JOSÉ" through the acute-e
					// variant built in isContained.
					if(isContained(entity.description.toLowerCase(), constraint.toString().toLowerCase())){
						suggestions.add(entity);
					}
				}
				FilterResults filterResults = new FilterResults();
				filterResults.values = suggestions;
				filterResults.count = suggestions.size();
				return filterResults;
			} else {
				FilterResults filterResults = new FilterResults();
				filterResults.values = itemsAll;
				filterResults.count = itemsAll.size();
				return filterResults;
			}
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			List<SimpleEntity> filteredList = new ArrayList<SimpleEntity>();
			ArrayList<SimpleEntity> temp = (ArrayList<SimpleEntity>) results.values;
			// Only a non-empty result changes the list; zero matches leave the previously shown
			// items in place.
			if (results != null && results.count > 0) {
				clear();

				for (SimpleEntity c : temp) {
					filteredList.add(c);
				}
				addAll(filteredList);
				notifyDataSetChanged();
			}
		}

		// Builds sixteen variants of the constraint, each replacing every occurrence of one plain
		// letter with one accented form. The name matches if it contains the original or any
		// variant. Example: "arbol" yields the acute-a variant "árbol" and matches "el árbol". But
		// "canon" does not match "cañón", since no single variant accents both the n and the o.
		private boolean isContained(String name, String constraint){

			String suggestionWithGrave = constraint.replaceAll("a", "à");
			String suggestionWithAcute = constraint.replaceAll("a", "á");
			String suggestionWithCircumflex = constraint.replaceAll("a", "â");

			String suggestionWithGravee = constraint.replaceAll("e", "è");
			String suggestionWithAcutee = constraint.replaceAll("e", "é");
			String suggestionWithCircumflexe = constraint.replaceAll("e", "ê");

			String suggestionWithGravei = constraint.replaceAll("i", "ì");
			String suggestionWithAcutei = constraint.replaceAll("i", "í");
			String suggestionWithCircumflexi = constraint.replaceAll("i", "î");

			String suggestionWithTildeSpanish = constraint.replaceAll("n", "ñ");

			String suggestionWithGraveo= constraint.replaceAll("o", "ò");
			String suggestionWithAcuteo = constraint.replaceAll("o", "ó");
			String suggestionWithCircumflexo = constraint.replaceAll("o", "ô");

			String suggestionWithGraveu= constraint.replaceAll("u", "ù");
			String suggestionWithAcuteu = constraint.replaceAll("u", "ú");
			String suggestionWithCircumflexu = constraint.replaceAll("u", "û");

			return name.contains(constraint) ||
					name.contains(suggestionWithGrave) || name.contains(suggestionWithAcute) || name.contains(suggestionWithCircumflex) ||
					name.contains(suggestionWithGravee) || name.contains(suggestionWithAcutee) || name.contains(suggestionWithCircumflexe) ||
					name.contains(suggestionWithGravei) || name.contains(suggestionWithAcutei) || name.contains(suggestionWithCircumflexi) ||

					name.contains(suggestionWithGraveo) || name.contains(suggestionWithAcuteo) || name.contains(suggestionWithCircumflexo) ||
					name.contains(suggestionWithGraveu) || name.contains(suggestionWithAcuteu) || name.contains(suggestionWithCircumflexu) ||

					name.contains(suggestionWithTildeSpanish);
		}
	}; 

	/**
	 * Always returns the same Filter instance, so its suggestions field is shared across calls.
	 */
	@Override
	public Filter getFilter() {
		return nameFilter;
	}
}
