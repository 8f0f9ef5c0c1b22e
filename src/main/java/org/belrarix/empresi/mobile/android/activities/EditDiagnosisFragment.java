/*
 * Edits the diagnosis part of the shared outbreak held by App: a disease picked from a searchable
 * list, its subtypes, a status combo, and two lists of clinical signs and gross pathologies.
 * onCreateView builds both list adapters directly over the outbreak.affected lists, loads disease
 * rows from dlf_entity into an in-memory list for the autocomplete, and lets the Binder find the
 * annotated widgets and wire listeners. Tapping a row records its index and item in public fields,
 * then opens a ClinicalSignDialog or GrossPathologyDialog in edit mode; the btn...$onClick methods
 * open them in new mode. onPause copies widget values into the model, and onResume restores the
 * disease text before copying the model back.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.obleria.droidlfv2.adapters.CustomArrayAdapter;
import com.obleria.droidlfv2.adapters.SpinnerSearchAdapter;
import com.obleria.droidlfv2.annotations.Binding;
import com.obleria.droidlfv2.binding.BindableActivity;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.binding.converters.AbstractConverter;
import com.obleria.droidlfv2.model.SimpleEntity;
import com.obleria.droidlfv2.model.TwoLineListItem;
import com.obleria.droidlfv2.widgets.DataComboWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.dialogs.ClinicalSignDialog;
import org.belrarix.empresi.mobile.android.activities.dialogs.GrossPathologyDialog;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.application.AppPreferences;
import org.belrarix.empresi.mobile.android.services.DatabaseManager;
import org.belrarix.empresi.mobile.android.services.ListItemProvider;
import org.belrarix.empresi.mobile.android.services.RootViewInterface;
import org.belrarix.empresi.mobile.android.widgets.SubtypesSelectorWidget;
import org.belrarix.empresi.mobile.model.dt.ClinicalSign;
import org.belrarix.empresi.mobile.model.dt.GrossPathology;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

/**
 * A fragment containing a text field.
 */
public class EditDiagnosisFragment extends Fragment implements BindableActivity, RootViewInterface {

	private static final String TAG = EditDiagnosisActivity.class.getName();

	private static final String ARG_SECTION_NUMBER = "section_number";

	static {
		// Runs once when the class loads, so the Binder already knows how to move a
		// SubtypesSelectorWidget to and from a string before any instance binds
		// outbreak.diagnosis.subtypes.
		Binder.addConverter(new SubtypeSelectorConverter(SubtypesSelectorWidget.class));
	}

	private ListView listClinicalSign = null;
	private ListView listGrossPathology = null;
	private AutoCompleteTextView autocomplete;

	/**
	 * Static, so it is fetched from App once per class load and shared by every instance of this
	 * fragment.
	 */
	private static DatabaseManager db = App.getDatabaseManager();

	public ArrayAdapter<ClinicalSign> clinicalSignListAdapter;
	public ArrayAdapter<GrossPathology> grossPathologyListAdapter;
	public ClinicalSign clinicalSignCurrentListItem;
	public GrossPathology grossPathologyCurrentListItem;
	/**
	 * Shared by both lists: it holds the row last tapped in whichever list was tapped last, so it
	 * only makes sense together with the matching current item field.
	 */
	public int clickedListIndex;

	public View rootView;

	private String lang;

	/**
	 * Built in onCreateView from the device language, because the description column name depends
	 * on it.
	 */
	private String ENTITY_QUERY;
	private Cursor cursor;
	private ArrayList<SimpleEntity> list;
	private SpinnerSearchAdapter adapterAuto;
	private SimpleEntity simpleEntity;

	@Binding("outbreak.diagnosis.status")
	private DataComboWidget cmbDiagStatus;

	@Binding("outbreak.diagnosis.subtypes")
	private SubtypesSelectorWidget selSubtypes;

	/**
	 * Captured when the fragment is constructed; the adapters, the disease choice and all bindings
	 * act on this one instance.
	 */
	private Outbreak outbreak = App.getInstance().outbreak;

	private AppPreferences prefs = App.getInstance().preferences;

	private Fragment fragment;

	private ClinicalSignDialog clinicalSigndialog;
	private GrossPathologyDialog grossPathologyDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Pan instead of resize so the keyboard opened by the autocomplete does not shrink the
		// layout around the lists.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		lang = getActivity().getResources().getConfiguration().locale.getLanguage();
		// The language code is spliced in as a column name, e.g. "en" selects and sorts by
		// description_en; only the entity value is passed as a bound parameter.
		ENTITY_QUERY = "select id,description_" + lang + " from dlf_entity where entity= ? order by description_" + lang;

		rootView = inflater.inflate(R.layout.edit_diagnosis, container, false);
		
		listClinicalSign = (ListView) rootView.findViewById(R.id.listClinicalSign);
		listGrossPathology = (ListView) rootView.findViewById(R.id.listGrossPathology);

		listClinicalSign.setEmptyView(rootView.findViewById(R.id.emptyElementCS));
		listGrossPathology.setEmptyView(rootView.findViewById(R.id.emptyElementL));

		// The adapter wraps the outbreak's own list, so items the dialogs add or change there show
		// up here once the adapter is notified; getView reuses convertView when given and takes
		// both text lines from ListItemProvider.
		clinicalSignListAdapter = new CustomArrayAdapter<ClinicalSign>(getActivity(), R.layout.twolines_list_item, outbreak.affected.clinicalSigns) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(mResource, parent, false);
				}

				TextView tvText1 = (TextView) convertView.findViewById(R.id.text1);
				TextView tvText2 = (TextView) convertView.findViewById(R.id.text2);

				ClinicalSign sign = getItem(position);

				TwoLineListItem item = ListItemProvider.getLineListItem(ListItemProvider.CLINICAL_SIGN, sign);
				tvText1.setText(item.textLine1);
				tvText2.setText(item.textLine2);
				return convertView;
			}
		};

		listClinicalSign.setAdapter(clinicalSignListAdapter);

		grossPathologyListAdapter = new CustomArrayAdapter<GrossPathology>(getActivity(), R.layout.twolines_list_item, outbreak.affected.grossPathologies) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(mResource, parent, false);
				}

				TextView tvText1 = (TextView) convertView.findViewById(R.id.text1);
				TextView tvText2 = (TextView) convertView.findViewById(R.id.text2);

				GrossPathology item = getItem(position);

				TwoLineListItem lineItem = ListItemProvider.getLineListItem(ListItemProvider.GROSS_PATHOLOGY, item);
				tvText1.setText(lineItem.textLine1);
				tvText2.setText(lineItem.textLine2);
				return convertView;
			}
		};

		listGrossPathology.setAdapter(grossPathologyListAdapter);

		// Must run after inflation, since it looks the annotated widgets up in rootView;
		// selSubtypes is used by the listeners and bindToUI below.
		Binder.findComponents(this, rootView);
		
		// Every disease row is copied into SimpleEntity objects by position and the cursor is
		// closed at once; no rows give an empty list and an empty suggestion list.
		cursor = db.execSQL(ENTITY_QUERY, new String[] { "disease" });

		list = new ArrayList<SimpleEntity>();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			SimpleEntity entity = new SimpleEntity(cursor.getString(0), cursor.getString(1));
			list.add(entity);
		}
		cursor.close();

		autocomplete = (AutoCompleteTextView) rootView.findViewById(R.id.autocomplete);
		// With threshold 1 suggestions appear after one character, and the touch listener shows
		// the full list on any touch; returning false lets normal touch handling (focus, cursor)
		// continue.
		autocomplete.setThreshold(1);
		adapterAuto = new SpinnerSearchAdapter(getActivity(), android.R.layout.simple_list_item_1, list);
		autocomplete.setAdapter(adapterAuto);
		autocomplete.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				autocomplete.showDropDown();
				return false;
			}
		});
		autocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// Stores the chosen disease id in the model, narrows the subtype selector to that
				// disease, and hides the keyboard.
				simpleEntity = list.get(position);
				autocomplete.setText(simpleEntity.description);

				outbreak.diagnosis.disease = simpleEntity.id;

				selSubtypes.setDiseaseId(simpleEntity.id);

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(autocomplete.getApplicationWindowToken(), 0);

			}
		});

		Binder.registerListeners(this, rootView);

		listClinicalSign.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListClinicalSignItemClick(position);
			}

		});

		listGrossPathology.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListGrossPathologyItemClick(position);
			}

		});

		return rootView;
	}

	/**
	 * Creates a fresh fragment carrying the section number in its arguments bundle under
	 * ARG_SECTION_NUMBER.
	 */
	public EditDiagnosisFragment newInstance(int sectionNumber) {
		EditDiagnosisFragment fragment = new EditDiagnosisFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * A new dialog is built per press and cleared, so no values from an earlier add or edit carry
	 * over into MODE_NEW.
	 */
	public void btnAddClinicalSign$onClick() {
		clinicalSigndialog = new ClinicalSignDialog(this);
		clinicalSigndialog.clear();
		clinicalSigndialog.setMode(ClinicalSignDialog.MODE_NEW);
		clinicalSigndialog.show();
	}

	public void btnAddGrossPathology$onClick() {
		grossPathologyDialog = new GrossPathologyDialog(this);
		grossPathologyDialog.clear();
		grossPathologyDialog.setMode(GrossPathologyDialog.MODE_NEW);
		grossPathologyDialog.show();
	}

	/**
	 * Index and item are stored before bindToUI so the dialog opens showing the tapped sign in
	 * MODE_EDIT.
	 */
	protected void onListClinicalSignItemClick(int clickedItemIndex) {
		clinicalSigndialog = new ClinicalSignDialog(this);
		this.clickedListIndex = clickedItemIndex;
		clinicalSignCurrentListItem = clinicalSignListAdapter.getItem(clickedItemIndex);
		clinicalSigndialog.bindToUI(clinicalSignCurrentListItem);
		clinicalSigndialog.setMode(ClinicalSignDialog.MODE_EDIT);
		clinicalSigndialog.show();
	}

	/**
	 * Same flow as the clinical sign list, but for gross pathologies; it overwrites the shared
	 * clickedListIndex.
	 */
	protected void onListGrossPathologyItemClick(int clickedItemIndex) {
		grossPathologyDialog = new GrossPathologyDialog(this);
		this.clickedListIndex = clickedItemIndex;

		grossPathologyCurrentListItem = grossPathologyListAdapter.getItem(clickedItemIndex);
		grossPathologyDialog.bindToUI(grossPathologyCurrentListItem);

		grossPathologyDialog.setMode(GrossPathologyDialog.MODE_EDIT);
		grossPathologyDialog.show();
	}

	/**
	 * Saving on pause and reloading on resume keeps the model and the widgets in step whenever the
	 * fragment leaves or returns to the screen.
	 */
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
		// Only with a saved disease: a linear search by id finds its entity, the text is set and
		// any dropdown raised by setText is dismissed, and the subtype selector is given the
		// disease before Binder.bindToUI applies the saved subtypes.
		if (outbreak.diagnosis != null && outbreak.diagnosis.disease != null) {
			for (Iterator<SimpleEntity> iterator = list.iterator(); iterator.hasNext();) {
				SimpleEntity entity = iterator.next();
				if (entity.id.equals(outbreak.diagnosis.disease)) {
					simpleEntity = entity;
					break;
				}

			}

			autocomplete.setText(simpleEntity.description);
			autocomplete.dismissDropDown();
			selSubtypes.setDiseaseId(simpleEntity.id);
		}
		Binder.bindToUI(this);
	}

	/**
	 * setFromString splits the stored string on commas and trims each part, e.g. "A, B ,C" gives
	 * [A, B, C]; null or "" clears the selection by passing null.
	 */
	public static class SubtypeSelectorConverter extends AbstractConverter<SubtypesSelectorWidget> {

		public SubtypeSelectorConverter(Class<SubtypesSelectorWidget> clazz) {
			super(clazz);
		}

		@Override
		public String convertToString(SubtypesSelectorWidget value) {
			return value.getSelectedString();
		}

		@Override
		public void setFromString(SubtypesSelectorWidget component, String value) {
			if (value != null && !value.equals("")) {
				String[] elements = value.split("[,]"); 
				
				List<String> subtypes = new ArrayList<String>();
				for (int i = 0; i < elements.length; i++) {
					subtypes.add(elements[i].trim());
				}
				
				component.setSelectedSubtypes(subtypes);
			} else
				component.setSelectedSubtypes(null);
		}

		@Override
		public SubtypesSelectorWidget convertFromString(String value) {
			return null;
		}

	}

	@Override
	public View getRootView() {
		return rootView;
	}
	
}
