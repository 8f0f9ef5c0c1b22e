/*
 * Shows a dialog of search parameters for the outbreak map: months, radius and disease. The
 * constructor preselects the hosting OutbreakMapActivityNew's current months, radius and disease
 * values. The search button reads the choices back and passes them to the listener given at
 * construction. Spinner entries are numeric strings plus an "all" entry, which maps to -1 in both
 * directions, and a disease item with no id goes out as an empty string.
 */
package org.belrarix.empresi.mobile.android.activities.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.Spinner;

import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.widgets.DataComboWidget;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.OutbreakMapActivityNew;

public class MapFilterDialog extends Dialog {
	private Spinner spMonths;
	private Spinner spRadius;
	private DataComboWidget cmbDiseaseNearMe;
	MapsFilterDialogClickListener mMapsFilterDialogClickListener;
	private OutbreakMapActivityNew mActivity;

	public MapFilterDialog(Context context, MapsFilterDialogClickListener mapsFilterDialogClickListener) {
		super(context);
		// The context is cast to OutbreakMapActivityNew, so the dialog can only be built from that
		// activity; its months, radius and disease fields seed the controls.
		mActivity = (OutbreakMapActivityNew) context;
		this.setTitle(mActivity.getString(R.string.set_search_parameters));
		setContentView(R.layout.map_params_dialog);
		Binder.findComponents(this);
		// setValues reads the widget fields, so it runs only after Binder.findComponents has been
		// given this dialog.
		setValues();
		this.mMapsFilterDialogClickListener = mapsFilterDialogClickListener;
		Binder.registerListeners(this, null);
	}

	public void btnSearch$onClick() {
		this.cancel();
		int period = getCurrentIntValue(spMonths);
		int radius = getCurrentIntValue(spRadius);
		// A null id becomes "", so the listener always receives a non-null disease.
		String disease = cmbDiseaseNearMe.getSelectedItem().id;
		if (disease == null)
			disease = "";
		mMapsFilterDialogClickListener.onSearchButtonClicked(period, radius, disease);

	}

	private void setValues() {
		setSelected(spMonths, mActivity.months);
		setSelected(spRadius, mActivity.radius);
		// "" is the "all" item that the combo shows first
		if (mActivity.disease.length() > 0)
			cmbDiseaseNearMe.setSelectedItem(mActivity.disease);
	}

	public void btnCancel$onClick() {
		this.cancel();
	}

	public interface MapsFilterDialogClickListener {
		public void onSearchButtonClicked(int period, int radius, String disease);
	}

	private void setSelected(Spinner spinner, int value) {
		int length = spinner.getCount();
		// -1 stands for "all", which is taken to be the last spinner entry. For any other value,
		// e.g. 6, the entry whose text is "6" is selected, and with no match the current selection
		// is kept.
		if (value == -1)// Check if it is ALL
			spinner.setSelection(length - 1, true);
		else
			for (int p = 0; p < length; p++) {
				String item = (String) spinner.getItemAtPosition(p);
				if (item.equals(String.valueOf(value))) {
					spinner.setSelection(p, true);
					break;
				}
			}
	}

	private int getCurrentIntValue(Spinner spinner) {
		String value = (String) spinner.getSelectedItem();
		// This is the inverse of setSelected: the localized "all" label becomes -1, while "12"
		// returns 12. Integer.valueOf throws NumberFormatException for any other non-numeric
		// entry.
		if (mActivity.getString(R.string.all).equals(value))
			value = "-1";
		return Integer.valueOf(value);
	}
}
