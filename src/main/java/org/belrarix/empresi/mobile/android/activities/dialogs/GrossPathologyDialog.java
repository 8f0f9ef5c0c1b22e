/*
 * Lets the user pick one gross-pathology lesion and the affected animal species, or mark the
 * lesion as human. It then adds that entry to, or replaces it in, the list adapter of the
 * EditDiagnosisFragment that opened the dialog. The constructor loads lesion descriptions in the
 * device language from the dlf_entity table into an autocomplete field. It fills a species spinner
 * from the current outbreak's affected species, with a blank first choice. Callers set the mode
 * with setMode and, when editing, fill the fields with bindToUI before calling show;
 * btnOkAdd$onClick then validates, copies the choices into a new GrossPathology and closes the
 * dialog.
 */
package org.belrarix.empresi.mobile.android.activities.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obleria.droidlfv2.adapters.SpinnerSearchAdapter;
import com.obleria.droidlfv2.annotations.Binding;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.model.SimpleEntity;
import com.obleria.droidlfv2.widgets.DataComboWidget;

import java.util.ArrayList;
import java.util.List;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.EditDiagnosisFragment;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.DatabaseManager;
import org.belrarix.empresi.mobile.android.services.SummaryProvider;
import org.belrarix.empresi.mobile.model.dt.GrossPathology;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.belrarix.empresi.mobile.model.dt.SpeciesAffected;

public class GrossPathologyDialog extends Dialog implements DataComboWidget.OnItemSelectedListener {
    private static final String TAG = "GrossPathologyDialog";
    private static DatabaseManager db = App.getDatabaseManager();

    @Binding("grossPathology.animalSpecies")
    private Spinner spSpeciesSelected;
    @Binding("grossPathology.isHuman")
    private CheckBox chkHuman;

    private AutoCompleteTextView autocomplete;

    private SimpleEntity simpleEntity;

    private GrossPathology grossPathology = new GrossPathology();

    /**
     * Read once when the dialog is created; both the species choices and the duplicate check in
     * btnOkAdd$onClick use this outbreak's affected data.
     */
    private Outbreak outbreak = App.getInstance().outbreak;

    private View layoutDelete;

    private boolean disableListener = false;

    /**
     * Decides in btnOkAdd$onClick whether to append or replace, and in show whether the delete
     * section appears, so setMode has to be called before show.
     */
    private int mode = MODE_NEW;

    public static final int MODE_NEW = 0;

    public static final int MODE_EDIT = 1;

    private Fragment fragment;

    private EditDiagnosisFragment diagnosisFragment;

    private String lang;

    /**
     * Built from lang, so the second column is the description in that language and rows are
     * ordered by it; the single parameter is the entity kind.
     */
    private String ENTITY_QUERY;

    // -----------SPINNER SEARCH---------------------------------------
    private Cursor cursor;
    private ArrayList<SimpleEntity> list;
    private SpinnerSearchAdapter adapterAuto;

    public GrossPathologyDialog(Fragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.diagnosisFragment = (EditDiagnosisFragment) fragment;
        setTitle(fragment.getString(R.string.str_dis_lesion_details));
        setContentView(R.layout.edit_gross_pathology_dialog);

        lang = getContext().getResources().getConfiguration().locale.getLanguage();

        // Keeps en, fr or es and maps any other language, such as de, to en, so the query below
        // names only one of those three description columns.
        if (lang.equals("en"))
            lang = "en";
        else if (lang.equals("fr"))
            lang = "fr";
        else if (lang.equals("es"))
            lang = "es";
        else
            lang = "en";

        ENTITY_QUERY = "select id,description_" + lang +
                " from dlf_entity where entity= ? order by description_" + lang;
        Binder.findComponents(this);

        // Keeps the soft keyboard closed when the dialog opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        spSpeciesSelected = (Spinner) findViewById(R.id.spSpeciesSelectedGp);

        // Copies the outbreak's species and puts an empty SpeciesAffected at position 0, which
        // stands for no species chosen; btnOkAdd$onClick and bindToUI both rely on that slot.
        List<SpeciesAffected> _speciesList = new ArrayList<SpeciesAffected>(
                this.outbreak.affected.species);
        _speciesList.add(0, new SpeciesAffected());
        ArrayAdapter<SpeciesAffected> adapterSpecies = new ArrayAdapter<SpeciesAffected>(diagnosisFragment
                .getActivity(), android.R.layout.simple_spinner_item, _speciesList) {
            // Both overrides label each item with SummaryProvider's summary of the species instead
            // of the adapter's default text.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SpeciesAffected item = this.getItem(position);
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setText(SummaryProvider.getSummary(item));
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                CheckedTextView v = (CheckedTextView) super.getDropDownView(position, convertView,
                        parent);
                v.setText(SummaryProvider.getSummary(this.getItem(position)));
                return v;
            }
        };
        adapterSpecies.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSpeciesSelected.setAdapter(adapterSpecies);

        chkHuman = (CheckBox) findViewById(R.id.chkHuman);
        // Ticking human resets the spinner to the blank slot and locks it; unticking only unlocks
        // it and leaves the selection as it is.
        chkHuman.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    spSpeciesSelected.setSelection(0);
                    spSpeciesSelected.setEnabled(false);
                } else {
                    spSpeciesSelected.setEnabled(true);
                }
            }
        });

        // Each row becomes a SimpleEntity of id and localized description; the cursor is read in
        // full and closed before the adapter is built.
        cursor = db.execSQL(ENTITY_QUERY, new String[] {
            "grossPathology"
        });

        list = new ArrayList<SimpleEntity>();

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            list.add(new SimpleEntity(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();

        autocomplete = (AutoCompleteTextView) findViewById(R.id.autocomplete);
        // Suggestions start after one typed character; the touch listener below shows the
        // drop-down even before anything is typed.
        autocomplete.setThreshold(1);

        adapterAuto = new SpinnerSearchAdapter(getContext(), android.R.layout.simple_list_item_1,
                list);

        autocomplete.setAdapter(adapterAuto);

        autocomplete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                autocomplete.showDropDown();
                // Returning false lets the field still handle the touch as usual, for example
                // taking focus.
                return false;
            }
        });

        autocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a pick from the drop-down sets simpleEntity; typed text alone leaves it
                // unchanged, and btnOkAdd$onClick rejects a null one.
                simpleEntity = list.get(position);
                autocomplete.setText(simpleEntity.description);
                InputMethodManager imm = (InputMethodManager) diagnosisFragment.getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(autocomplete.getApplicationWindowToken(), 0);
            }
        });

        Binder.registerListeners(this, null);
    }

    public void btnOkAdd$onClick() {
        // Each failed check shows a toast and keeps the dialog open: a lesion must be picked, then
        // a species or the human box, then the combination must not already exist.
        if (simpleEntity == null) {
            Toast.makeText(getContext(), fragment.getString(R.string.str_dis_select_lesion), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        int position = spSpeciesSelected.getSelectedItemPosition();

        // Position 0 is the blank species slot, so this passes only when the human box is ticked.
        if (position == 0 && !chkHuman.isChecked()) {
            Toast.makeText(getContext(),
                    fragment.getString(R.string.str_dis_select_species_human), Toast.LENGTH_LONG).show();
            return;
        }

        grossPathology = new GrossPathology();

        SpeciesAffected sa = (SpeciesAffected) spSpeciesSelected.getSelectedItem();
        grossPathology.animalSpecies = sa.animalSpecies;

        // Validar ya seleccionada
        for (GrossPathology gp : outbreak.affected.grossPathologies) {
            if (gp.grossPathology.equals(simpleEntity.id)) {
                if (gp.animalSpecies != null) {
                    if (gp.animalSpecies.equals(grossPathology.animalSpecies)
                            && gp.isHuman == chkHuman.isChecked()) {
                        Toast.makeText(getContext(),
                                fragment.getString(R.string.str_dis_already_selected_lesion), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                } else {
                    // An existing entry with no species matches on the human flag alone, whatever
                    // species is selected now.
                    if (gp.animalSpecies == null && gp.isHuman == chkHuman.isChecked()) {
                        Toast.makeText(getContext(),
                                fragment.getString(R.string.str_dis_already_selected_lesion), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                }
            }
        }

        grossPathology.grossPathology = simpleEntity.id;

        // Hands the @Binding-annotated spinner and checkbox to Binder, whose paths point into the
        // new grossPathology.
        bindToModel();

        // In edit mode the fragment's current item is removed and the new object is inserted at
        // clickedListIndex, so the row keeps its place; for example, editing row 2 of 5 leaves the
        // result at row 2.
        if (mode == MODE_NEW) {
            diagnosisFragment.grossPathologyListAdapter.add(grossPathology);
        } else {
            diagnosisFragment.grossPathologyListAdapter.remove(diagnosisFragment.grossPathologyCurrentListItem);
            diagnosisFragment.grossPathologyListAdapter.insert(grossPathology, diagnosisFragment.clickedListIndex);
        }

        this.cancel();
    }

    /**
     * Asks for confirmation in a non-cancelable alert; only Yes removes the fragment's current
     * item and closes this dialog, while No just closes the alert.
     */
    public void btnDelete$onClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(diagnosisFragment.getActivity());
        final GrossPathologyDialog current = this;
        builder.setMessage(fragment.getString(R.string.confirm_deletion)).setCancelable(false)
                .setPositiveButton(fragment.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        diagnosisFragment.grossPathologyListAdapter
                                .remove(diagnosisFragment.grossPathologyCurrentListItem);
                        current.cancel();
                    }
                }).setNegativeButton(fragment.getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.create().show();
    }

    public void btnCancel$onClick() {
        this.cancel();
    }

    /**
     * Fills the dialog from an existing entry: the lesion is looked up by id in the full list and
     * its description is shown, the spinner moves to the matching species, and the human box is
     * set.
     */
    public void bindToUI(GrossPathology grossPathology) {
        this.grossPathology = grossPathology;

        disableListener = true;

        for (SimpleEntity entity : list) {
            if (entity.id.equals(grossPathology.grossPathology)) {
                simpleEntity = entity;
                break;
            }
        }

        autocomplete.setText(simpleEntity.description);

        ArrayAdapter<SpeciesAffected> adapter = (ArrayAdapter<SpeciesAffected>) spSpeciesSelected
                .getAdapter();

        // Starts at 1 to skip the blank slot; if no species matches, the spinner stays where it
        // was.
        for (int i = 1; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).animalSpecies.equals(grossPathology.animalSpecies)) {
                spSpeciesSelected.setSelection(i);
                break;
            }
        }

        // Set after the species, because ticking it resets the spinner to position 0 through the
        // listener, so a human entry ends on the blank slot.
        chkHuman.setChecked(grossPathology.isHuman);

        // Setting the text can open suggestions, so the drop-down is closed afterwards.
        autocomplete.dismissDropDown();
        disableListener = false;
    }

    private String getValue(Integer num) {
        if (num == null)
            return null;
        return String.valueOf(num);
    }

    private void bindToModel() {
        Binder.bindToModel(this);
    }

    /**
     * Hides the delete section for new entries and shows it when editing; any other mode value
     * leaves its visibility as it was.
     */
    @Override
    public void show() {
        if (mode == MODE_NEW) {
            layoutDelete.setVisibility(View.GONE);
        } else if (mode == MODE_EDIT) {
            layoutDelete.setVisibility(View.VISIBLE);

        }
        super.show();
    }

    @Override
    public void onItemSelected(DataComboWidget dataCombo, SimpleEntity selectedItem) {

    }

    /**
     * Resets the fields for another new entry: no lesion, empty text, the blank species slot and
     * human unticked, which also unlocks the spinner through the listener.
     */
    public void clear() {
        simpleEntity=null;
        autocomplete.setText("");

        spSpeciesSelected.setSelection(0);
        chkHuman.setChecked(false);

    }

    public void setMode(int mode) {
        this.mode = mode;
    }

}
