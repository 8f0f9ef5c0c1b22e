/*
 * Lets the user pick one clinical sign from the entity table through an autocomplete box, tie it
 * to one of the outbreak's affected species or mark it as human, and write it into the host
 * fragment's clinical sign list. The host sets the mode, calls bindToUI(existing entry) or
 * clear(), then show(). On OK the inputs are checked, a new ClinicalSign is built, and it is
 * either appended or swapped in at the host's clickedListIndex in place of
 * clinicalSignCurrentListItem. The button methods are found by Binder.registerListeners through
 * their component$signal names.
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

import java.util.ArrayList;
import java.util.List;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.EditDiagnosisFragment;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.DatabaseManager;
import org.belrarix.empresi.mobile.android.services.SummaryProvider;
import org.belrarix.empresi.mobile.model.dt.ClinicalSign;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.belrarix.empresi.mobile.model.dt.SpeciesAffected;

/**
 * Dialog for adding or editing one clinical sign, the twin of GrossPathologyDialog. The host
 * fragment must be an EditDiagnosisFragment, because results go straight into its list adapter.
 */
public class ClinicalSignDialog extends Dialog {
    private static final String TAG = "ClinicalSignDialog";
    /**
     * Static, so it is fetched once, when the class is first used, and every dialog shares it.
     */
    private static DatabaseManager db = App.getDatabaseManager();

    private Spinner spSpeciesSelectedCs;
    /**
     * The path starts at this dialog's clinicalSign field, so Binder.bindToModel writes into
     * whichever object that field holds at the moment it runs.
     */
    @Binding("clinicalSign.isHuman")
    private CheckBox chkHuman;

    private AutoCompleteTextView autocomplete;

    /**
     * The picked sign, or null when none is picked. Only an item click or bindToUI sets it, so
     * typed text alone never counts as a choice.
     */
    private SimpleEntity simpleEntity;

    /**
     * Replaced by bindToUI and again by every accepted OK, so callers must not keep a reference to
     * it.
     */
    private ClinicalSign clinicalSign = new ClinicalSign();

    /**
     * The outbreak is read once, when the dialog is created.
     */
    private Outbreak outbreak = App.getInstance().outbreak;

    private View layoutDelete;

    /**
     * Chooses append versus replace in btnOkAdd$onClick and whether show() offers the delete row;
     * set it with setMode before show.
     */
    private int mode = MODE_NEW;

    public static final int MODE_NEW = 0;

    public static final int MODE_EDIT = 1;

    private Fragment fragment;

    private EditDiagnosisFragment diagnosisFragment;

    private String lang;

    /**
     * Built in the constructor, because the description column depends on the language.
     */
    private String ENTITY_QUERY;

    /**
     * Holds the rows in query order; the item click listener and bindToUI read entries from it.
     */
    private ArrayList<SimpleEntity> list;

    public ClinicalSignDialog(Fragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        // Throws ClassCastException at construction when the host is any other fragment type.
        this.diagnosisFragment = (EditDiagnosisFragment) fragment;
        setTitle(fragment.getString(R.string.clinical_sign_details));
        setContentView(R.layout.edit_clinical_sign_dialog);

        // Only en, fr and es have a description column; any other language falls back to en.
        lang = getContext().getResources().getConfiguration().locale.getLanguage();
        if (!lang.equals("fr") && !lang.equals("es"))
            lang = "en";

        ENTITY_QUERY = "select id,description_" + lang +
                " from dlf_entity where entity= ? order by description_" + lang;
        // Only the view fields need this; the spinner, autocomplete and delete layout are never
        // assigned anywhere else in this class.
        Binder.findComponents(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A copy of the species list with an empty "no species" entry at position 0.
        List<SpeciesAffected> _speciesList = new ArrayList<SpeciesAffected>(
                this.outbreak.affected.species);
        // The placeholder sits at index 0; both the OK check and the human checkbox treat that
        // position as no species.
        _speciesList.add(0, new SpeciesAffected());
        ArrayAdapter<SpeciesAffected> adapterSpecies = new ArrayAdapter<SpeciesAffected>(diagnosisFragment
                .getActivity(), android.R.layout.simple_spinner_item, _speciesList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                // The row text comes from SummaryProvider instead of the item's toString.
                v.setText(SummaryProvider.getSummary(this.getItem(position)));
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
        spSpeciesSelectedCs.setAdapter(adapterSpecies);

        // A human sign has no species: checking resets the spinner to the placeholder and locks it.
        chkHuman.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    spSpeciesSelectedCs.setSelection(0);
                    spSpeciesSelectedCs.setEnabled(false);
                } else {
                    spSpeciesSelectedCs.setEnabled(true);
                }
            }
        });

        // Loads the clinical sign rows, id in column 0 and the localized description in column 1.
        Cursor cursor = db.execSQL(ENTITY_QUERY, new String[] {
            "clinicalSign"
        });

        list = new ArrayList<SimpleEntity>();

        // The cursor is copied into plain objects so it can be closed straight away.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            list.add(new SimpleEntity(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();

        // Suggestions appear after a single typed character.
        autocomplete.setThreshold(1);
        autocomplete.setAdapter(new SpinnerSearchAdapter(getContext(), android.R.layout.simple_list_item_1,
                list));

        // A touch opens the full drop-down even with nothing typed.
        autocomplete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                autocomplete.showDropDown();
                // Returning false leaves the touch to the normal handling, so the field still
                // takes focus and places the cursor.
                return false;
            }
        });

        autocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is passed straight to list.get; afterwards simpleEntity is the only
                // thing OK uses, and the text is only for display.
                simpleEntity = list.get(position);
                autocomplete.setText(simpleEntity.description);
                InputMethodManager imm = (InputMethodManager) diagnosisFragment.getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard once a sign is chosen, so the rest of the dialog can be seen.
                imm.hideSoftInputFromWindow(autocomplete.getApplicationWindowToken(), 0);
            }
        });

        // Wires the btn*$onClick methods below to their buttons.
        Binder.registerListeners(this, null);
    }

    /**
     * Checks run in this order: a sign is picked, then a species or human is set, then the entry
     * is not a duplicate. Any failure shows a toast and keeps the dialog open.
     */
    public void btnOkAdd$onClick() {
        // A null choice means nothing was picked, even when text was typed.
        if (simpleEntity == null) {
            Toast.makeText(getContext(), fragment.getString(R.string.clinical_sign_select), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // For example, a picked sign with the spinner on the placeholder and Human unchecked is
        // rejected; with Human checked it passes.
        if (spSpeciesSelectedCs.getSelectedItemPosition() == 0 && !chkHuman.isChecked()) {
            Toast.makeText(getContext(),
                    fragment.getString(R.string.str_dis_select_species_human), Toast.LENGTH_LONG).show();
            return;
        }

        // A fresh object is built, so in edit mode the list item is replaced rather than changed.
        clinicalSign = new ClinicalSign();

        // When Human is checked this is the placeholder at position 0, so the species is whatever
        // that placeholder holds.
        SpeciesAffected sa = (SpeciesAffected) spSpeciesSelectedCs.getSelectedItem();
        clinicalSign.animalSpecies = sa.animalSpecies;

        // Only entries already in the outbreak model are compared.
        for (ClinicalSign cs : outbreak.affected.clinicalSigns) {
            // The entry being edited is not a duplicate of itself.
            if (mode == MODE_EDIT && cs == diagnosisFragment.clinicalSignCurrentListItem)
                continue;
            // A duplicate matches on all three: the sign id, the species (two nulls count as
            // equal), and the human flag, where a null isHuman counts as false. The same sign and
            // species with a different human flag is accepted.
            if (cs.clinicalSign.equals(simpleEntity.id)
                    && (cs.animalSpecies == null ? clinicalSign.animalSpecies == null
                            : cs.animalSpecies.equals(clinicalSign.animalSpecies))
                    && Boolean.TRUE.equals(cs.isHuman) == chkHuman.isChecked()) {
                Toast.makeText(getContext(),
                        fragment.getString(R.string.clinical_sign_already_selected), Toast.LENGTH_LONG)
                        .show();
                return;
            }
        }

        // Set only after the duplicate check, which compares against simpleEntity.id directly.
        clinicalSign.clinicalSign = simpleEntity.id;

        // Fills clinicalSign.isHuman from the checkbox.
        Binder.bindToModel(this);

        // Only the adapter is changed here; the host is responsible for the outbreak list itself.
        if (mode == MODE_NEW) {
            diagnosisFragment.clinicalSignListAdapter.add(clinicalSign);
        } else {
            // Removing and then inserting at clickedListIndex keeps the edited entry at its old
            // place in the list.
            diagnosisFragment.clinicalSignListAdapter.remove(diagnosisFragment.clinicalSignCurrentListItem);
            diagnosisFragment.clinicalSignListAdapter.insert(clinicalSign, diagnosisFragment.clickedListIndex);
        }

        // Closes the dialog only after the entry has been stored.
        this.cancel();
    }

    /**
     * Deleting asks for confirmation. "No" only closes the confirmation.
     */
    public void btnDelete$onClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(diagnosisFragment.getActivity());
        final ClinicalSignDialog current = this;
        // Not cancelable, so the back key cannot dismiss the confirmation; a button has to be
        // pressed.
        builder.setMessage(fragment.getString(R.string.confirm_deletion)).setCancelable(false)
                .setPositiveButton(fragment.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        diagnosisFragment.clinicalSignListAdapter
                                .remove(diagnosisFragment.clinicalSignCurrentListItem);
                        // Closes this edit dialog as well, since the entry it showed is gone.
                        current.cancel();
                    }
                }).setNegativeButton(fragment.getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.create().show();
    }

    /**
     * Leaves the host's list unchanged.
     */
    public void btnCancel$onClick() {
        this.cancel();
    }

    /**
     * Loads an existing entry into the widgets.
     */
    public void bindToUI(ClinicalSign clinicalSign) {
        this.clinicalSign = clinicalSign;

        // When no row has the entry's id, simpleEntity and the text keep whatever they held
        // before.
        for (SimpleEntity entity : list) {
            if (entity.id.equals(clinicalSign.clinicalSign)) {
                simpleEntity = entity;
                autocomplete.setText(entity.description);
                break;
            }
        }

        ArrayAdapter<SpeciesAffected> adapter = (ArrayAdapter<SpeciesAffected>) spSpeciesSelectedCs
                .getAdapter();

        // Position 0 is the placeholder, so the search starts at 1.
        for (int i = 1; i < adapter.getCount(); i++) {
            // When no species matches, the spinner keeps its current selection.
            if (adapter.getItem(i).animalSpecies.equals(clinicalSign.animalSpecies)) {
                spSpeciesSelectedCs.setSelection(i);
                break;
            }
        }

        // Set after the species, because checking it resets the spinner to the placeholder.
        chkHuman.setChecked(Boolean.TRUE.equals(clinicalSign.isHuman));

        // Setting the text can open the filtered drop-down, so it is closed here.
        autocomplete.dismissDropDown();
    }

    @Override
    public void show() {
        // The mode is read at every show, so one dialog can be reused for new and edited entries.
        layoutDelete.setVisibility(mode == MODE_EDIT ? View.VISIBLE : View.GONE);
        super.show();
    }

    /**
     * Resets the widgets for a new entry.
     */
    public void clear() {
        // With the choice reset, OK asks the user to pick a sign again; clinicalSign needs no
        // reset, because OK builds a new one.
        simpleEntity = null;
        autocomplete.setText("");

        spSpeciesSelectedCs.setSelection(0);
        // Unchecking also re-enables the spinner through the checkbox listener.
        chkHuman.setChecked(false);
    }

    public void setMode(int mode) {
        // Pass MODE_NEW or MODE_EDIT before show().
        this.mode = mode;
    }

}
