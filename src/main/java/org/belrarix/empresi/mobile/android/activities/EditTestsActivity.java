/*
 * Lists the outbreak's laboratory tests in a ListActivity and shows the diagnosed disease's name
 * above them. onCreate only sets the layout and lets Binder find widgets and register listeners;
 * the list and the disease label are filled in bindToUI, which onResume calls. Tapping a row
 * records its position and test, loads the test into the dialog in edit mode and shows it.
 * bindToModel is empty, so pausing writes nothing back to the model.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obleria.droidlfv2.adapters.CustomArrayAdapter;
import com.obleria.droidlfv2.binding.BindableActivity;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.model.TwoLineListItem;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.dialogs.LaboratoryTestDialog;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.ListItemProvider;
import org.belrarix.empresi.mobile.model.dt.LaboratoryTest;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

/**
 * Shows a list containing laboratory tests
 *
 */
public class EditTestsActivity extends ListActivity implements BindableActivity {
	private static final String TAG = "org.belrarix.empresi.mobile.android.activities.EditTestsActivity";
	public static final int BARCODE_CAPTURE = 100;

	private Outbreak	outbreak = App.getInstance().outbreak;
	public int 							clickedListIndex;
	public ArrayAdapter<LaboratoryTest> listAdapter;
	private LaboratoryTestDialog 		dialog;
	public LaboratoryTest 				currentListItem;

	private EditText txtDiseaseTested;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_tests);

		Binder.findComponents(this);
		Binder.registerListeners(this, null);


	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// ListActivity delivers the tap here directly, so no separate item-click listener is
		// registered.
		this.clickedListIndex = position;
		this.currentListItem = listAdapter.getItem(this.clickedListIndex);
		dialog.bindToUI(listAdapter.getItem(clickedListIndex));
		// Edit mode
		dialog.setMode(LaboratoryTestDialog.MODE_EDIT);
		dialog.show();
	}

	@Override
	public void bindToModel() {
	}


	@Override
	protected void onResume() {
		super.onResume();
		bindToUI();
	}

	@Override
	protected void onPause() {
		super.onPause();
		bindToModel();
	}




	@Override
	public void bindToUI() {
		// Only the language part of the current locale is passed to the lookup, for example "en"
		// for English in any region.
		java.util.Locale currentLocale = App.getInstance().getResources().getConfiguration().locale;
		String language = currentLocale.getLanguage();
		// The disease key is null when the outbreak has no diagnosis; the no-disease text from
		// resources is passed along for the lookup to use.
		String diseaseName = App.getDatabaseManager().getEntityDescription(
				"disease",
				App.getInstance().outbreak.diagnosis == null ? null : App.getInstance().outbreak.diagnosis.disease,
				App.getInstance().getString(R.string.str_dis_no_disease_entered),
				language);
		txtDiseaseTested.setText(diseaseName);

		// The adapter is rebuilt on every resume, so tests added or changed while paused appear in
		// the list.
		listAdapter = new CustomArrayAdapter<LaboratoryTest>(this, R.layout.twolines_list_item, outbreak.tests) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;

				if (null == row) {
					row = mInflater.inflate(mResource, parent, false);
				}

				TextView textView1 = (TextView) row.findViewById(R.id.text1);
				TextView textView2 = (TextView) row.findViewById(R.id.text2);

				TwoLineListItem item = ListItemProvider.getLineListItem(ListItemProvider.LAB_TEST, getItem(position));

				textView1.setText(item.textLine1);
				textView2.setText(item.textLine2);

				return (row);
			}
		};
		// Replacing the list adapter makes the ListActivity redraw its rows from the new adapter.
		setListAdapter(listAdapter);

	}


	/**
	 * Every activity result is ignored here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onBackPressed() {
		// Alert Dialog
		EditOutbreakActivity.createQuitDialog(this);

	}


} // End of Activity
