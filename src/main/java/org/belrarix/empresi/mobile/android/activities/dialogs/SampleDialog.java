/*
 * Edits one laboratory test entry in EditSamplesFragment's list: the chosen samples, the species
 * tested and the sampling date. bindToUI fills the controls from an existing LaboratoryTest. The
 * OK button builds a fresh LaboratoryTest through bindToModel, then appends it in new mode, or in
 * edit mode replaces the fragment's currentListItem at clickedListIndex. setMode decides which
 * path OK takes and whether show reveals the delete section, so it is called before show. The
 * species spinner lists the current outbreak's affected species taken from the App singleton.
 */
package org.belrarix.empresi.mobile.android.activities.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.widgets.DateWidget;
import com.obleria.droidlfv2.widgets.MultipleSimpleItemSelector;

import java.util.ArrayList;
import java.util.List;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.EditSamplesFragment;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.SummaryProvider;
import org.belrarix.empresi.mobile.model.dt.LaboratoryTest;
import org.belrarix.empresi.mobile.model.dt.SpeciesAffected;

public class SampleDialog extends Dialog {

	@SuppressWarnings("unused")
	private static final String TAG = "SampleDialog";

	public static final int MODE_NEW = 0;
	public static final int MODE_EDIT = 1;
	private MultipleSimpleItemSelector cmpSamples;
	private DateWidget samplingDate;
	private boolean disableListener = false;
	/**
	 * Starts as MODE_NEW; show changes the delete section's visibility only for MODE_NEW and
	 * MODE_EDIT.
	 */
	private int mode = MODE_NEW;
	private View deleteSection;
	private Spinner spSpeciesTested;
	private Fragment fragment;
	private boolean init;
	private EditSamplesFragment samplesFragment;

	public SampleDialog(Fragment fragment) {
		super(fragment.getActivity());
		this.fragment = fragment;
		init = true;
		// The fragment must be an EditSamplesFragment or the cast fails. Its listAdapter,
		// currentListItem and clickedListIndex are the state that the OK and delete buttons
		// change.
		samplesFragment = (EditSamplesFragment) fragment;
		setTitle(fragment.getString(R.string.str_sam_sample_details));
		this.setContentView(R.layout.edit_sample_dialog);
		Binder.findComponents(this);
		// Starts with an empty selection, so OK refuses to save until at least one sample is
		// picked.
		cmpSamples.setSelectedIds(new ArrayList<String>());
		Binder.registerListeners(this, null);
		setAdapters();

	}

	public void btnAddSample$onClick() {
		cmpSamples.showAddDialog();
	}

	public void btnOkAdd$onClick() {
		// A null or empty selection only shows a toast and keeps the dialog open.
		if (cmpSamples.selectedIds == null || cmpSamples.selectedIds.size() == 0) {
			Toast.makeText(getContext(), fragment.getString(R.string.str_sam_select_samples), Toast.LENGTH_LONG)
					.show();
			return;
		}
		LaboratoryTest lt = new LaboratoryTest();
		bindToModel(lt);
		if (mode == MODE_NEW)
			samplesFragment.listAdapter.add(lt);
		else {
			// Edit mode replaces in place: removing currentListItem and inserting at
			// clickedListIndex keeps the entry's position, so the third item stays third.
			samplesFragment.listAdapter.remove(samplesFragment.currentListItem);
			samplesFragment.listAdapter.insert(lt, samplesFragment.clickedListIndex);
		}
		cancel();
	}

	public void btnDelete$onClick() {
		Dialog current = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(samplesFragment.getActivity());
		builder.setMessage(fragment.getString(R.string.confirm_deletion))
				.setCancelable(false)
				.setPositiveButton(fragment.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Runs only after the user confirms. It removes the edited entry and also
						// closes this sample dialog through the captured reference, because inside
						// the listener "this" is the anonymous class.
						samplesFragment.listAdapter.remove(samplesFragment.currentListItem);
						current.cancel();
					}
				})
				.setNegativeButton(fragment.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	public void btnCancel$onClick() {
		cancel();
	}

	private void setAdapters() {

		// Both overrides label rows with SummaryProvider.getSummary, for the closed spinner and
		// for the dropdown alike.
		ArrayAdapter<SpeciesAffected> adapter = new ArrayAdapter<SpeciesAffected>(samplesFragment.getActivity(),
				android.R.layout.simple_spinner_item, App.getInstance().outbreak.affected.species) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				SpeciesAffected item = getItem(position);
				TextView v = (TextView) super.getView(position, convertView, parent);
				v.setText(SummaryProvider.getSummary(item));
				return v;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				CheckedTextView v = (CheckedTextView) super.getDropDownView(position, convertView, parent);
				SpeciesAffected item = getItem(position);
				v.setText(SummaryProvider.getSummary(item));
				return v;
			}

		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSpeciesTested.setAdapter(adapter);

	}

	public void bindToUI(LaboratoryTest lt) {
		disableListener = true;
		cmpSamples.setSelectedIds(lt.samples);
		ArrayAdapter<SpeciesAffected> spArray = (ArrayAdapter<SpeciesAffected>) spSpeciesTested.getAdapter();
		// Selects the first species whose animalSpecies equals lt.species; if none matches, the
		// spinner keeps its current choice.
		for (int p = 0; p < spArray.getCount(); p++) {
			SpeciesAffected sp = spArray.getItem(p);
			if (sp.animalSpecies.equals(lt.species)) {
				spSpeciesTested.setSelection(p);
				break;
			}
		}

		samplingDate.setValue(lt.samplingDate);
		disableListener = false;
	}

	private void bindToModel(LaboratoryTest lt) {
		List<String> samples = new ArrayList<String>();
		// Copies the selection into a new list, so the stored test does not share the widget's
		// list.
		samples.addAll(cmpSamples.selectedIds);

		SpeciesAffected sp = (SpeciesAffected) spSpeciesTested.getSelectedItem();
		// With no species selected, as when the outbreak lists no affected species, a new
		// SpeciesAffected takes its place, and that object's animalSpecies is what gets stored.
		if (sp == null)
			sp = new SpeciesAffected();
		lt.setValues(samples, sp.animalSpecies, samplingDate.getDate());
	}

	@Override
	public void show() {
		if (mode == MODE_NEW) {
			deleteSection.setVisibility(View.GONE);
		} else if (mode == MODE_EDIT) {
			deleteSection.setVisibility(View.VISIBLE);
		}
		super.show();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

}
