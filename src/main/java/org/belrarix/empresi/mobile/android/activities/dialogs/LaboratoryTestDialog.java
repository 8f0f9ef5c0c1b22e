/*
 * Collects one laboratory test for the EditTestsFragment that opened it: samples, test type,
 * tested species, laboratory country, and a lab or a free-text lab name, plus the result and
 * dates. Test types come from the dlf_entity table in the device language and feed an autocomplete
 * field. The species spinner lists the current outbreak's affected species, and picking a country
 * reloads its laboratories. Callers call setMode and, when editing, bindToUI before show, which
 * reveals the delete section only in edit mode. btnOkAdd$onClick validates the fields, builds a
 * new LaboratoryTest and adds it to or replaces it in the fragment's list adapter.
 */
package org.belrarix.empresi.mobile.android.activities.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obleria.droidlfv2.adapters.SpinnerSearchAdapter;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.model.SimpleEntity;
import com.obleria.droidlfv2.widgets.DataComboWidget;
import com.obleria.droidlfv2.widgets.DateWidget;
import com.obleria.droidlfv2.widgets.MultipleSimpleItemSelector;

import java.util.ArrayList;
import java.util.List;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.EditTestsFragment;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.DatabaseManager;
import org.belrarix.empresi.mobile.android.services.SummaryProvider;
import org.belrarix.empresi.mobile.model.dt.LaboratoryTest;
import org.belrarix.empresi.mobile.model.dt.SpeciesAffected;

public class LaboratoryTestDialog extends Dialog {

    private static final String TAG = "LaboratoryTestDialog";

    private static DatabaseManager db = App.getDatabaseManager();

    private MultipleSimpleItemSelector cmpSamples;

    private Spinner spSpeciesTested;

    private AutoCompleteTextView acTestType;

    private DataComboWidget cmbLabCountry;

    private TextView txtLabCountry;

    private DataComboWidget cmbLaboratory;

    private EditText txtNotListedLab;

    private View deleteSection;

    private View secNotListedLab;

    private DataComboWidget cmbTestResult;

    private SimpleEntity simpleEntity;

    private DateWidget samplingDate;

    private DateWidget dtResultDate;

    /**
     * Set while bindToUI fills the fields, so the country and laboratory handlers ignore the
     * changes it causes.
     */
    private boolean disableListener = false;

    private int mode = MODE_NEW;

    public static final int MODE_NEW = 0;

    public static final int MODE_EDIT = 1;

    /**
     * True from construction until the first cmbLaboratory$onItemSelected call; that first call
     * leaves the not-listed section as it is.
     */
    private boolean init;

    private Fragment fragment;

    private EditTestsFragment testsFragment;

    /**
     * Id of the chosen test type, set by a drop-down pick or by bindToUI; null or empty means no
     * test, which btnOkAdd$onClick accepts only when samples are chosen.
     */
    private String testTypeId;

    private String lang;

    private String ENTITY_QUERY;

    // -----------SPINNER SEARCH---------------------------------------
    private Cursor cursor;
    private ArrayList<SimpleEntity> list;
    private SpinnerSearchAdapter adapterAuto;

    public LaboratoryTestDialog(Fragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.init = true;
        this.testsFragment = (EditTestsFragment) fragment;
        setTitle(fragment.getString(R.string.str_lab_test_details));
        setContentView(R.layout.edit_test_dialog);

        Binder.findComponents(this);
        lang = this.testsFragment.getActivity().getResources().getConfiguration().locale.getLanguage();

        // Any language other than fr or es, for example de, maps to en, so the query names only
        // the description_en, description_fr or description_es column.
        if (lang.equals("en"))
            lang = "en";
        else if (lang.equals("fr"))
            lang = "fr";
        else if (lang.equals("es"))
            lang = "es";
        else
            lang = "en";

        ENTITY_QUERY = "select id,description_" + lang + " from dlf_entity where entity= ? order by description_" + lang;

        // Loads every row of entity kind test_type as id plus localized description, ordered by
        // description, then closes the cursor.
        cursor = db.execSQL(ENTITY_QUERY, new String[] { "test_type" });

        list = new ArrayList<SimpleEntity>();

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            list.add(new SimpleEntity(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();

        acTestType = (AutoCompleteTextView) findViewById(R.id.acTestType);
        // Suggestions start after one typed character; the touch listener below shows the
        // drop-down even before typing.
        acTestType.setThreshold(1);

        // The adapter's filter refills the list it is given, so it gets a copy and list keeps every
        // test type for bindToUI.
        adapterAuto = new SpinnerSearchAdapter(this.testsFragment.getActivity(), android.R.layout.simple_list_item_1,
                new ArrayList<SimpleEntity>(list));

        acTestType.setAdapter(adapterAuto);

        acTestType.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                acTestType.showDropDown();
                return false;
            }
        });

        acTestType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the adapter, not from list, because position counts within the
                // filtered suggestions; after typing, the first suggestion may be row 7 of list.
                simpleEntity = adapterAuto.getItem(position);
                acTestType.setText(simpleEntity.description);
                testTypeId = simpleEntity.id;

                InputMethodManager imm = (InputMethodManager) testsFragment.getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(acTestType.getApplicationWindowToken(), 0);
            }

        });

        Binder.registerListeners(this, null);

        // Starts with an empty sample selection.
        cmpSamples.setSelectedIds(new ArrayList<String>());

        // When only one country is on offer, it is selected and both the combo and its label are
        // hidden.
        if (cmbLabCountry.getAdapter().getCount() == 1) {
            cmbLabCountry.setSelectedItem(0);
            cmbLabCountry.setVisibility(View.GONE);
            txtLabCountry.setVisibility(View.GONE);
        }

        setAdapters();
    }

    public void btnAddSample$onClick() {
        cmpSamples.showAddDialog();
    }

    public void btnBarcode$onClick() {
        // Asks an external scanner app through the zxing SCAN action; starting it from the
        // fragment returns the result to that fragment under BARCODE_CAPTURE, and if no app
        // handles the action a toast reports it.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");

        try {
            testsFragment.startActivityForResult(intent, EditTestsFragment.BARCODE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.getContext(), "no barcode application installed", Toast.LENGTH_SHORT).show();
        }
    }

    public void btnOkAdd$onClick() {
        // Rejects a test that has neither samples nor a test type.
        if ((cmpSamples.selectedIds == null || cmpSamples.selectedIds.size() == 0)
                && (testTypeId == null || testTypeId.equals(""))) {
            Toast.makeText(getContext(), fragment.getString(R.string.str_sam_test_select_one),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Samples require a sampling date, and a sampling date requires samples; the two checks
        // run in that order.
        if ((cmpSamples.selectedIds != null && cmpSamples.selectedIds.size() != 0)
                && samplingDate.getDate() == null) {
            Toast.makeText(getContext(), fragment.getString(R.string.str_sam_test_select_sample_date),
                    Toast.LENGTH_LONG).show();
            return;

        }

        if ((cmpSamples.selectedIds == null || cmpSamples.selectedIds.size() == 0)
                && samplingDate.getDate() != null) {
            Toast.makeText(getContext(), fragment.getString(R.string.str_sam_select_samples), Toast.LENGTH_LONG)
                    .show();
            return;

        }

        // A test type requires a result date and a result with an id; for example, samples plus a
        // sampling date with no test type passes without either.
        if (testTypeId != null && !testTypeId.equals("")) {
            if (dtResultDate.getDate() == null) {
                Toast.makeText(getContext(),
                        fragment.getString(R.string.str_sam_test_select_test_result_date), Toast.LENGTH_LONG)
                        .show();
                return;
            }

            if (cmbTestResult.getSelectedItem().id == null) {
                Toast.makeText(getContext(), fragment.getString(R.string.str_sam_test_result_select_one), Toast.LENGTH_LONG)
                        .show();
                return;
            }
        }

        // A new object is built even in edit mode; the old one is swapped out of the list below.
        LaboratoryTest laboratoryTest = new LaboratoryTest();

        bindToModel(laboratoryTest);

        if (mode == MODE_NEW) {

            testsFragment.listAdapter.add(laboratoryTest);
        } else {
            // Removes the fragment's current item and inserts the new test at clickedListIndex, so
            // the row keeps its place.
            testsFragment.listAdapter.remove(testsFragment.currentListItem);
            testsFragment.listAdapter.insert(laboratoryTest, testsFragment.clickedListIndex);
        }

        this.cancel();
    }

    public void btnDelete$onClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(testsFragment.getActivity());
        final LaboratoryTestDialog current = this;
        // Asks for confirmation in a non-cancelable alert; only Yes removes the fragment's current
        // item and closes this dialog.
        builder.setMessage(fragment.getString(R.string.confirm_deletion)).setCancelable(false)
                .setPositiveButton(fragment.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        testsFragment.listAdapter.remove(testsFragment.currentListItem);
                        current.cancel();
                    }
                }).setNegativeButton(fragment.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.create().show();

    }

    public void btnCancel$onClick() {
        this.cancel();
    }

    /**
     * The spinner is backed directly by the outbreak's species list with no blank entry, and it
     * labels items with SummaryProvider summaries.
     */
    private void setAdapters() {
        // Adapter for Species Affected
        ArrayAdapter<SpeciesAffected> adapterSpecies = new ArrayAdapter<SpeciesAffected>(
                testsFragment.getActivity(), android.R.layout.simple_spinner_item, App.getInstance().outbreak.affected.species) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SpeciesAffected item = this.getItem(position);
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setText(SummaryProvider.getSummary(item));
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                CheckedTextView v = (CheckedTextView) super.getDropDownView(position, convertView, parent);
                v.setText(SummaryProvider.getSummary(this.getItem(position)));
                return v;
            }
        };

        adapterSpecies.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSpeciesTested.setAdapter(adapterSpecies);
    }

    /**
     * Fills the dialog from a saved test with the listeners muted; the test type is looked up by
     * id in the full list, and the spinner moves to the first species equal to the test's.
     */
    public void bindToUI(LaboratoryTest laboratoryTest) {
        disableListener = true;

        cmpSamples.setSelectedIds(laboratoryTest.samples);
        testTypeId = laboratoryTest.testType;

        if (laboratoryTest.testType != null) {

            for (SimpleEntity entity : list) {
                if (entity.id.equals(laboratoryTest.testType)) {
                    simpleEntity = entity;
                    break;
                }
            }

            // Reached only when the saved test has a type; otherwise the field keeps its current
            // text.
            acTestType.setText(simpleEntity.description);

            acTestType.dismissDropDown();
        }

        ArrayAdapter<SpeciesAffected> adapter = (ArrayAdapter<SpeciesAffected>) spSpeciesTested
                .getAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).animalSpecies.equals(laboratoryTest.species)) {
                spSpeciesTested.setSelection(i);

                break;
            }
        }

        dtResultDate.setValue(laboratoryTest.resultDate);
        cmbTestResult.setSelectedItem(laboratoryTest.result);

        // The country handler is muted here, so the laboratories for the saved country are queried
        // explicitly before the saved laboratory is selected; selecting first would pick from
        // whichever list was loaded before.
        cmbLabCountry.setSelectedItem(laboratoryTest.country);

        cmbLaboratory.query(new String[] {
            laboratoryTest.country
        });

        cmbLaboratory.setSelectedItem(laboratoryTest.laboratory);

        txtNotListedLab.setText(laboratoryTest.notListedLab);
        samplingDate.setValue(laboratoryTest.samplingDate);

        disableListener = false;
    }

    private void bindToModel(LaboratoryTest laboratoryTest) {

        // Copies the selected sample ids into a new list, so the saved test holds its own list
        // rather than the selector's.
        List<String> list = new ArrayList<String>();
        list.addAll(cmpSamples.selectedIds);

        SpeciesAffected sp = (SpeciesAffected) spSpeciesTested.getSelectedItem();

        // With no species selected, for example when the outbreak has none, a new SpeciesAffected
        // stands in so its animalSpecies can still be read.
        if (sp == null)
            sp = new SpeciesAffected();

        // Each combo's selected item id is passed as it is, so a combo left on an item with a null
        // id stores null.
        laboratoryTest.setValues(list,
                testTypeId,
                sp.animalSpecies,
                dtResultDate.getDate(),
                cmbTestResult.getSelectedItem().id,
                cmbLabCountry.getSelectedItem().id,
                cmbLaboratory.getSelectedItem().id,
                txtNotListedLab.getText().toString(),
                samplingDate.getDate());
    }

    /**
     * Hides the delete section for new tests and shows it when editing.
     */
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

    /**
     * Reloads the laboratory combo with the chosen country's id as the query argument, unless
     * bindToUI is filling the fields.
     */
    public void cmbLabCountry$onItemSelected(SimpleEntity selectedItem) {
        if (disableListener)
            return;

        if (selectedItem != null) {
            cmbLaboratory.query(new String[] {
                selectedItem.id
            });
        }
    }

    public void cmbLaboratory$onItemSelected(SimpleEntity selectedItem) {
        if (disableListener)
            return;

        // A lab item with a null id opens the free-text lab section; any other lab hides the
        // section and clears its text.
        if (selectedItem != null && !init) {
            if (selectedItem.id != null) {
                secNotListedLab.setVisibility(View.GONE);
                txtNotListedLab.setText(null);
            } else {
                secNotListedLab.setVisibility(View.VISIBLE);
            }
        }
        init = false;
    }
}
