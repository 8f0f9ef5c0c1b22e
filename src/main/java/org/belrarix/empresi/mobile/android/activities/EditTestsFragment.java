/*
 * Fragment form of the laboratory-test screen: a list of the outbreak's tests, each row with up to
 * five text lines, under the diagnosed disease's name. onCreateView builds the adapter over
 * outbreak.tests, runs Binder against the root view and fills the disease label; bindToUI
 * refreshes that label on every resume before Binder's own copy. A new test can be added only when
 * a disease and at least one species are set, otherwise a toast names what is missing. Tapping a
 * row reuses or creates a LaboratoryTestDialog and opens it in edit mode on that test.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obleria.droidlfv2.adapters.CustomArrayAdapter;
import com.obleria.droidlfv2.binding.BindableActivity;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.model.TestSampleListItem;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.dialogs.LaboratoryTestDialog;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.ListItemProvider;
import org.belrarix.empresi.mobile.android.services.RootViewInterface;
import org.belrarix.empresi.mobile.model.dt.LaboratoryTest;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

/**
 * Shows a list containing laboratory tests
 *
 */
public class EditTestsFragment extends Fragment implements BindableActivity, RootViewInterface {
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Uses EditTestsActivity's class name, so log lines from the fragment and the activity share
	 * one tag.
	 */
	private static final String TAG = org.belrarix.empresi.mobile.android.activities.EditTestsActivity.class.getName();
	public static final int BARCODE_CAPTURE = 100;

	private Outbreak	outbreak = App.getInstance().outbreak;
	public int clickedListIndex;
	public ArrayAdapter<LaboratoryTest> listAdapter;
	private LaboratoryTestDialog dialog;
	public LaboratoryTest currentListItem;
	private ListView listLaboratory = null;
	private EditText txtDiseaseTested;
	public View rootView;


	/**
	 * An instance method: it builds another fragment, stores the section number in that fragment's
	 * arguments and returns it.
	 */
	public EditTestsFragment newInstance(int sectionNumber) {
		EditTestsFragment fragment = new EditTestsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The language code of the current locale, such as "fr", picks the language of the disease
		// description.
		java.util.Locale currentLocale = App.getInstance().getResources().getConfiguration().locale;
		String language = currentLocale.getLanguage();
		rootView = inflater.inflate(R.layout.edit_tests, container, false);

		this.listLaboratory = (ListView) rootView.findViewById(R.id.listLaboratory);
		listLaboratory.setEmptyView(rootView.findViewById(R.id.emptyElementLab));

		// Unlike the activity, rows use the five-line test-sample layout.
		listAdapter = new CustomArrayAdapter<LaboratoryTest>(getActivity(), R.layout.test_sample_list_item, outbreak.tests) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;

				if (null == row) {
					row = mInflater.inflate(mResource, parent, false);
				}

				TextView textView1 = (TextView) row.findViewById(R.id.text1);
				TextView textView2 = (TextView) row.findViewById(R.id.text2);
				TextView textView3 = (TextView) row.findViewById(R.id.text3);
				TextView textView4 = (TextView) row.findViewById(R.id.text4);
				TextView textView5 = (TextView) row.findViewById(R.id.text5);

				// LAB_TEST must return a TestSampleListItem here, or the cast throws
				// ClassCastException.
				TestSampleListItem item = (TestSampleListItem) ListItemProvider.getLineListItem(ListItemProvider.LAB_TEST, getItem(position));

				// Empty lines are collapsed, so a test whose third and fourth lines are empty
				// shows a three-line row.
				hideTextLine(item.textLine1,textView1);
				hideTextLine(item.textLine2,textView2);
				hideTextLine(item.textLine3,textView3);
				hideTextLine(item.textLine4,textView4);
				hideTextLine(item.textLine5,textView5);

				return (row);
			}
		};
		listLaboratory.setAdapter(listAdapter);

		// txtDiseaseTested is not assigned anywhere in this class, so this lookup must run before
		// the disease label is set below.
		Binder.findComponents(this, rootView);
		Binder.registerListeners(this, rootView);

		String diseaseName = App.getDatabaseManager().getEntityDescription(
				"disease",
				App.getInstance().outbreak.diagnosis == null ? null : App.getInstance().outbreak.diagnosis.disease,
				App.getInstance().getString(R.string.str_dis_no_disease_entered),
				language);
		txtDiseaseTested.setText(diseaseName);
		// Forwards only the position; the handler reads the test back from the adapter.
		this.listLaboratory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				onListTestItemClick(position);

			}
		});


		return rootView;
	}

	/**
	 * The text must not be null, because equals is called on it; an empty string hides the view.
	 */
	private void hideTextLine(String text, TextView textView) {
		if (text.equals("")) {
			textView.setVisibility(View.GONE);
		}else{
			// Setting VISIBLE again matters for recycled rows, where the same TextView may have
			// been hidden for an earlier item.
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}

	/**
	 * This method is invoked whenever the user wants to create a new test sample.<br>
	 * It will check if any disease and species have been selected.<br>
	 */
	public void btnAddTest$onClick() {
		// Both checks must pass: disease first, then a non-empty species list; each failure shows
		// its own message and no dialog opens.
		if (outbreak.diagnosis != null && outbreak.diagnosis.disease != null) {

			if (outbreak.affected != null && outbreak.affected.species != null
					&& !outbreak.affected.species.isEmpty()) {
				// A new dialog per add replaces any earlier one, which the tap handler then
				// reuses.
				dialog = new LaboratoryTestDialog(this);
				// Append mode
				dialog.setMode(LaboratoryTestDialog.MODE_NEW);
				dialog.show();
			} else
				Toast.makeText(getActivity(), getString(R.string.str_lab_select_species), Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(getActivity(), getString(R.string.str_lab_select_disease), Toast.LENGTH_LONG).show();
	}

	protected void onListTestItemClick(int clickedListIndex) {
		// Created lazily, so a dialog left from an earlier add or tap is reused for editing.
		if (dialog == null) {
			dialog = new LaboratoryTestDialog(this);
		}
		this.clickedListIndex = clickedListIndex;
		// The item is read from the adapter at the stored index, so index and current test name
		// the same row.
		this.currentListItem = listAdapter.getItem(this.clickedListIndex);
		dialog.bindToUI(listAdapter.getItem(clickedListIndex));
		// Edit mode
		dialog.setMode(LaboratoryTestDialog.MODE_EDIT);
		dialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		bindToModel();

	}

	@Override
	public void onResume() {
		super.onResume();
		bindToUI();
	}

	@Override
	public void bindToModel() {
		Binder.bindToModel(this);
	}


	@Override
	public void bindToUI() {
		// The label is rebuilt on each resume, so a disease chosen on another screen shows up when
		// this fragment returns.
		java.util.Locale currentLocale = App.getInstance().getResources().getConfiguration().locale;
		String language = currentLocale.getLanguage();
		String diseaseName = App.getDatabaseManager().getEntityDescription(
				"disease",
				App.getInstance().outbreak.diagnosis == null ? null : App.getInstance().outbreak.diagnosis.disease,
				App.getInstance().getString(R.string.str_dis_no_disease_entered),
				language);
		txtDiseaseTested.setText(diseaseName);


		// Runs after the label is set, copying the bound model values into their widgets.
		Binder.bindToUI(this);
	}

	@Override
	public View getRootView() {
		return rootView;
	}
}
