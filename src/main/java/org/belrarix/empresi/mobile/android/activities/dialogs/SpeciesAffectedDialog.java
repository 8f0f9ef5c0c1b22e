/*
 * Edits one affected-species entry in EditSpeciesFragment's list. The species is picked from an
 * autocomplete backed by list, which query fills from the ei_species table for the chosen animal
 * family. Picking a species narrows the animal-type combo through getTypes, and picking a type
 * queries the production-system combo. onItemSelected links these widgets, and disableListener
 * silences it while bindToUI loads an existing entry. The OK button needs a picked species; it
 * then builds a new SpeciesAffected, fills it through bindToModel, and adds it to the fragment's
 * list or replaces the current entry, depending on mode.
 */
package org.belrarix.empresi.mobile.android.activities.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.obleria.droidlfv2.adapters.SpinnerSearchAdapter;
import com.obleria.droidlfv2.annotations.Binding;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.model.SimpleEntity;
import com.obleria.droidlfv2.widgets.DataComboWidget;

import java.util.ArrayList;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.EditSpeciesFragment;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.DatabaseManager;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.belrarix.empresi.mobile.model.dt.SpeciesAffected;

public class SpeciesAffectedDialog extends Dialog implements DataComboWidget.OnItemSelectedListener {

	public static final int MODE_NEW = 0;
	public static final int MODE_EDIT = 1;

	private static final String TAG = "SpeciesAffectedDialog";
	/**
	 * The field is static, so every dialog instance shares the manager taken once when the class
	 * is loaded.
	 */
	private static DatabaseManager db = App.getDatabaseManager();

	private SpeciesAffected speciesAffected = new SpeciesAffected();
	private Outbreak outbreak = App.getInstance().outbreak;
	private boolean disableListener = false;

	@Binding("speciesAffected.animalFamily")
	private DataComboWidget cmbAnimalFamily;
	@Binding("speciesAffected.animalType")
	private DataComboWidget cmbAnimalType;
	@Binding("speciesAffected.productionSystem")
	private DataComboWidget cmbProdSys;
	@Binding("speciesAffected.atRisk")
	private EditText txtAtRisk;
	@Binding("speciesAffected.cases")
	private EditText txtCases;
	@Binding("speciesAffected.deaths")
	private EditText txtDeaths;
	@Binding("speciesAffected.destroyed")
	private EditText txtDestroyed;
	@Binding("speciesAffected.slaughtered")
	private EditText txtSlaughtered;
	@Binding("speciesAffected.vaccinated")
	private EditText txtVaccinated;

	private View layoutDelete;
	private View secProdSys;

	private EditSpeciesFragment mFragment;
	/**
	 * firstTimeAnimalFamily makes the first family selection event skip the species reload;
	 * firstTimeProdSys makes the first type event in edit mode skip the production-system query.
	 */
	private boolean firstTimeAnimalFamily = true;
	private boolean firstTimeProdSys = true;
	private int mode = MODE_NEW;
	private AutoCompleteTextView autocomplete;
	private Fragment fragment;
	private ArrayList<SimpleEntity> list;
	private Cursor cursor;
	/**
	 * Holds the picked species; null means none is picked, and OK then refuses to save.
	 */
	private SimpleEntity simpleEntity;
	private SpinnerSearchAdapter adapterAuto;
	
	public SpeciesAffectedDialog(Fragment fragment) {
		super(fragment.getActivity());
		mFragment = (EditSpeciesFragment) fragment;
		setTitle("Species Details");
		this.setContentView(R.layout.edit_species_dialog);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Binder.findComponents(this);
		cmbAnimalFamily.setOnItemSelectedListener(this);
	
		cmbAnimalType.setOnItemSelectedListener(this);
		// For an edited entry, the species list is loaded for its stored family; for a new entry,
		// it is loaded for the family the combo currently selects.
		if (mFragment.currentListItem != null) { // Can be null for new ones
			SimpleEntity family = new SimpleEntity();
			family.id= mFragment.currentListItem.animalFamily;
			query(family);
		}
		else
			query(this.cmbAnimalFamily.getSelectedItem());
		// Obtain the AutoCompleteTextView component.
		autocomplete = (AutoCompleteTextView) findViewById(R.id.autocomplete);
		// A threshold of 1 plus showDropDown on touch opens the whole family list without typing.
		// Returning false lets the touch continue to normal text handling.
		autocomplete.setThreshold(1);
		autocomplete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //show dropdown on touch
                autocomplete.showDropDown();
                return false;
            }
        });
		
	
		// query has already filled list, which the new adapter wraps.
		createListSpecies();
		Binder.registerListeners(this, null);

	}
	

	
	public void query(SimpleEntity family) {
		String language=this.getContext().getResources().getConfiguration().locale.getLanguage();
		
		// Only English, French and Spanish descriptions are used; anything else falls back to English
		String lang;
		if(language.equals("en"))
			lang="en"; 
		else if(language.equals("fr"))
			lang="fr";
		else if(language.equals("es"))
			lang="es";
		else if(language.equals("it"))
			lang="en"; 
        else   
        	lang="en";
		
		//unspecified species are listed first
		String sql = "select id,description_"+lang.toLowerCase()+" from ei_species where family=? "
				+"order by case when description_en LIKE 'unspecified%' then 0 else 1 end, "
				+"LOWER(description_"+lang.toLowerCase()+");";
		
		// The family id goes in as a bind argument, while lang, limited above to en, fr or es, is
		// spliced into the column name. Each row becomes an id and localized description pair in
		// SQL order. A new list replaces the old one, so the adapter has to be rebuilt afterwards,
		// as onItemSelected does with createListSpecies.
		cursor = db.execSQL(sql, new String[] { family.id });
		list = new ArrayList<SimpleEntity>();
		for (int p = 0; p < cursor.getCount(); p++) {
			cursor.moveToPosition(p);
			SimpleEntity simpleEntity = new SimpleEntity(cursor.getString(0),
					cursor.getString(1));
			list.add(simpleEntity);
		}
		cursor.close();
	}
	
	public void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) mFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(autocomplete.getApplicationWindowToken(), 0);
	}
	
	
	public void createListSpecies(){
		adapterAuto = new SpinnerSearchAdapter(getContext(),
				android.R.layout.simple_list_item_1,list);
		autocomplete.setAdapter(adapterAuto);
		autocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				   
				   		simpleEntity = list.get(position);
				   		autocomplete.setText(simpleEntity.description);
				   
				   		if (simpleEntity != null) {
				   		
				   			Log.d(TAG, "Species Changed:"+ simpleEntity.description);
				   				
				   			// Picking a species narrows cmbAnimalType to the type codes that
				   			// getTypes derives for it.
				   			String[] vals = getTypes(simpleEntity.id);
				   			cmbAnimalType.query(vals);
				   		}

				   		((InputMethodManager)  mFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(autocomplete.getApplicationWindowToken(), 0);
			   }
		});
		
		
	 // Reapplies the type filter when a species is already picked. Right after construction
	 // simpleEntity is still null, so this step does nothing there.
	 if (simpleEntity != null) {	 		
 		Log.d(TAG, "Species Changed:"+ simpleEntity.description);
 		String[] vals = getTypes(simpleEntity.id);
 		cmbAnimalType.query(vals);
 	}
		
	}
	
	
	
	
	public void btnOkAdd$onClick() {
			// Only a click on a suggestion, bindToUI or onItemSelected sets simpleEntity; typed
			// text alone does not.
			if (simpleEntity==null){
				Toast.makeText(getContext(), "Please select a correct Species", Toast.LENGTH_LONG)
				.show();
			}
			else{
				
				// Only animalSpecies is set directly here; bindToModel supplies the other fields.
				// In edit mode the replaced entry itself is not modified.
				speciesAffected= new  SpeciesAffected();
				speciesAffected.animalSpecies=simpleEntity.id;
			
			bindToModel();
			if (mode == MODE_NEW)
				mFragment.listAdapter.add(speciesAffected);
			else {
				// Removing currentListItem and inserting at clickedListIndex keeps the edited
				// entry at the same list position.
				mFragment.listAdapter.remove(mFragment.currentListItem);
				mFragment.listAdapter.insert(speciesAffected, mFragment.clickedListIndex);
			}
				cancel();
			}
	}

	public void btnDelete$onClick() {
		Dialog current = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(
				mFragment.getActivity());
		builder.setMessage(
				App.getInstance().getString(R.string.confirm_deletion))
				.setCancelable(false)
				.setPositiveButton(
						App.getInstance().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// Runs only after confirmation. It deletes the current entry and
								// also closes this dialog through the captured reference.
								mFragment.listAdapter
										.remove(mFragment.currentListItem);
								current.cancel();
							}
						})
				.setNegativeButton(
						App.getInstance().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {

							}
						});
		AlertDialog alert = builder.create();
		alert.show();

	}

	public void btnCancel$onClick() {
		cancel();
	}

	public void bindToUI(SpeciesAffected sp) {
		speciesAffected = sp;
		disableListener = true;
		// Finds the species in list that matches sp.animalSpecies. list holds the family loaded in
		// the constructor from currentListItem's family.
		for (SimpleEntity specie:list){
		if (specie.id.equals(speciesAffected.animalSpecies)){
				simpleEntity = specie;
				break;
			}
		}
		// The type and production-system combos are re-queried before their selections are set, so
		// the stored values are among the choices.
		String[] vals;		
		vals=getTypes(speciesAffected.animalSpecies);
		cmbAnimalType.query(vals);
		cmbProdSys.query(new String[] { speciesAffected.animalSpecies, speciesAffected.animalType });
		cmbAnimalFamily.setSelectedItem(speciesAffected.animalFamily);
		 autocomplete.setText(simpleEntity.description);
		cmbAnimalType.setSelectedItem(speciesAffected.animalType);
		cmbProdSys.setSelectedItem(speciesAffected.productionSystem);
		txtAtRisk.setText(getValue(speciesAffected.atRisk));
		txtCases.setText(getValue(speciesAffected.cases));
		txtDeaths.setText(getValue(speciesAffected.deaths));
		txtDestroyed.setText(getValue(speciesAffected.destroyed));
		txtSlaughtered.setText(getValue(speciesAffected.slaughtered));
		txtVaccinated.setText(getValue(speciesAffected.vaccinated));
		
		disableListener = false;

	
	}

	/**
	 * Maps a null count to null text and any other value to its digits, so 12 shows as "12".
	 */
	private String getValue(Integer val) {
		if (val == null) {
			return null;
		} else {
			return String.valueOf(val);
		}
	}

	private void bindToModel() {
		Binder.bindToModel(this);

	}

	@Override
	public void show() {
		if (mode == MODE_NEW) {
			layoutDelete.setVisibility(View.GONE);
		} else if (mode == MODE_EDIT) {
			layoutDelete.setVisibility(View.VISIBLE);
		}
		super.show();
	}
	
	/**
	 * Resets the species and the counts but leaves the three combos as they are; focus returns to
	 * the family combo.
	 */
	public void clear(){
		simpleEntity = null;
		autocomplete.setText("");
		txtAtRisk.setText(null);
		txtCases.setText(null);
		txtDeaths.setText(null);
		txtDestroyed.setText(null);
		txtSlaughtered.setText(null);
		txtVaccinated.setText(null);
		cmbAnimalFamily.requestFocus();

	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void onItemSelected(DataComboWidget widget, SimpleEntity simple_entity) {
		// Events raised while bindToUI sets values are ignored.
		if (disableListener)
			return;
		if (widget.getId() == R.id.cmbAnimalFamily) {
			if (simple_entity != null)
				Log.d(TAG, "Family Changed:"+simple_entity.description);
			// A new family reloads list, rebuilds the autocomplete adapter and empties the typed
			// species text.
			if (simple_entity != null && !firstTimeAnimalFamily) {
				query(simple_entity);
				createListSpecies();
				autocomplete.setText("");
			}
			firstTimeAnimalFamily = false;
		} else if (widget.getId() == R.id.cmbAnimalType) {
			if (simple_entity != null) {
				Log.d(TAG, "Animal Type Changed:"+simple_entity.description);
				// For a new entry with no species picked, the first row of list is taken. Because
				// of query's ordering, that row is an "unspecified" species when the family has
				// one, so the production-system query has a species id.
				if (simpleEntity == null && mFragment.currentListItem==null){
					simpleEntity = this.list.get(0);
					speciesAffected.animalSpecies=simpleEntity.id;
				}
				// In edit mode, the first type event does not re-query production systems; in new
				// mode, every type event does.
				if (mode == MODE_EDIT && !firstTimeProdSys) {
					String[] vals = { simpleEntity.id, simple_entity.id };
					cmbProdSys.query(vals);
				} else if (mode == MODE_NEW) {
					String[] vals = { simpleEntity.id, simple_entity.id };
					cmbProdSys.query(vals);
				}
				// Hide the production system section if there is nothing to choose
				if (cmbProdSys.getAdapter().getCount() < 2)
					secProdSys.setVisibility(View.GONE);
				else
					secProdSys.setVisibility(View.VISIBLE);

			}
			firstTimeProdSys = false;
		}
		
		hideKeyboard();
		
	}

	private String[] getTypes(String speciesId) {
		// Index 0 holds "D", index 1 "C" and index 2 "W" when that letter occurs in
		// findAnimalTypes's string, and "X" otherwise; for example "DW" gives {"D","X","W"}.
		String[] output = { "X", "X", "X" };
		String animalTypes = App.getDatabaseManager().findAnimalTypes(speciesId);
		if (animalTypes.indexOf("D") != -1)
			output[0] = "D";

		if (animalTypes.indexOf("C") != -1)
			output[1] = "C";

		if (animalTypes.indexOf("W") != -1)
			output[2] = "W";

		return output;
	}

}
