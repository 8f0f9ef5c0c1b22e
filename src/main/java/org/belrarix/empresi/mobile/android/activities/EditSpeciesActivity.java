/*
 * Shows the outbreak's affected species, clinical signs and gross pathologies in three lists, and
 * edits the human-impact fields, all on the outbreak object held by App. onCreate builds one
 * adapter per list over the outbreak's own collections, then hands the activity to Binder to find
 * widgets and register listeners. Tapping a row in any list records its position and item, loads
 * the item into the matching dialog, switches that dialog to edit mode and shows it. onResume
 * copies model values into the widgets and onPause copies them back, first clearing the human
 * counts when the No button is checked.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obleria.droidlfv2.adapters.CustomArrayAdapter;
import com.obleria.droidlfv2.annotations.Binding;
import com.obleria.droidlfv2.binding.BindableActivity;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.model.TwoLineListItem;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.dialogs.ClinicalSignDialog;
import org.belrarix.empresi.mobile.android.activities.dialogs.GrossPathologyDialog;
import org.belrarix.empresi.mobile.android.activities.dialogs.SpeciesAffectedDialog;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.ListItemProvider;
import org.belrarix.empresi.mobile.model.dt.ClinicalSign;
import org.belrarix.empresi.mobile.model.dt.GrossPathology;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.belrarix.empresi.mobile.model.dt.SpeciesAffected;

/**
 * Gathers a list of species affected by the outbreak.<br>
 *
 */
public class EditSpeciesActivity extends Activity implements BindableActivity {

    static final String TAG = "EditSpeciesActivity";
    /**
     * Read once when the activity object is created, so the adapters and bindings all work on this
     * one outbreak instance; if App later holds a different outbreak, this field still points to
     * the earlier one.
     */
    private Outbreak outbreak = App.getInstance().outbreak;
    public ArrayAdapter<SpeciesAffected> listAdapter;
    private ListView listSpecies = null;
    private ListView listClinicalSign = null;
    private ListView listGrossPathology = null;
    private SpeciesAffectedDialog dialog;
    /**
     * Shared by all three click handlers, so it holds the position last tapped in whichever of the
     * three lists was used most recently.
     */
    public int clickedListIndex;
    /**
     * Set only by the species click handler; the clinical-sign and gross-pathology handlers set
     * their own current-item fields below.
     */
    public SpeciesAffected currentListItem;
    public ArrayAdapter<ClinicalSign> clinicalSignListAdapter;
    private ClinicalSignDialog clinicalSigndialog;
    public ClinicalSign clinicalSignCurrentListItem;
    public ArrayAdapter<GrossPathology> grossPathologyListAdapter;
    private GrossPathologyDialog grossPathologyDialog;
    public GrossPathology grossPathologyCurrentListItem;

    @Binding("outbreak.affected.humans")
    private RadioButton rbHumansYes;

    @Binding("outbreak.affected.humansAffected")
    private EditText txtHumansAffected;

    @Binding("outbreak.affected.humanDeaths")
    private EditText txtHumansDeaths;
    private RadioGroup rgHumans;
    private View sectionHumans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_species);
        this.listSpecies = (ListView) findViewById(R.id.listSpecies);
        this.listClinicalSign = (ListView) findViewById(R.id.listClinicalSign);
        this.listGrossPathology = (ListView) findViewById(R.id.listGrossPathology);
        // Each list shows its own empty view instead of rows while its adapter has no items.
        listSpecies.setEmptyView(findViewById(R.id.emptyElement));
        listClinicalSign.setEmptyView(findViewById(R.id.emptyElementCS));
        listGrossPathology.setEmptyView(findViewById(R.id.emptyElementL));

        // The three adapters share one row layout. They differ only in the kind passed to
        // getLineListItem.
        listAdapter = new CustomArrayAdapter<SpeciesAffected>(this, R.layout.twolines_list_item, outbreak.affected.species) {
            // Reuses the recycled row when Android passes one, and inflates the adapter's layout
            // only when convertView is null, so scrolling does not inflate a new row per item.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;

                if (null == row) {
                    row = mInflater.inflate(mResource, parent, false);
                }

                TextView textView1 = (TextView) row.findViewById(R.id.text1);
                TextView textView2 = (TextView) row.findViewById(R.id.text2);

                // ListItemProvider turns the species at this position into the two strings shown
                // on the row; the kind constant selects how the item is read.
                TwoLineListItem item = ListItemProvider.getLineListItem(ListItemProvider.SPECIES_AFFECTED, getItem(position));

                textView1.setText(item.textLine1);
                textView2.setText(item.textLine2);

                return (row);
            }
        };
        listSpecies.setAdapter(listAdapter);


        clinicalSignListAdapter = new CustomArrayAdapter<ClinicalSign>(this, R.layout.twolines_list_item, outbreak.affected.clinicalSigns) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;

                if (null == row) {
                    row = mInflater.inflate(mResource, parent, false);
                }

                TextView textView1 = (TextView) row.findViewById(R.id.text1);
                TextView textView2 = (TextView) row.findViewById(R.id.text2);

                TwoLineListItem item = ListItemProvider.getLineListItem(ListItemProvider.CLINICAL_SIGN, getItem(position));

                textView1.setText(item.textLine1);
                textView2.setText(item.textLine2);

                return (row);
            }
        };
        listClinicalSign.setAdapter(clinicalSignListAdapter);

        grossPathologyListAdapter = new CustomArrayAdapter<GrossPathology>(this, R.layout.twolines_list_item, outbreak.affected.grossPathologies) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;

                if (null == row) {
                    row = mInflater.inflate(mResource, parent, false);
                }

                TextView textView1 = (TextView) row.findViewById(R.id.text1);
                TextView textView2 = (TextView) row.findViewById(R.id.text2);

                TwoLineListItem item = ListItemProvider.getLineListItem(ListItemProvider.GROSS_PATHOLOGY, getItem(position));

                textView1.setText(item.textLine1);
                textView2.setText(item.textLine2);

                return (row);
            }
        };
        listGrossPathology.setAdapter(grossPathologyListAdapter);

        // Runs after setContentView so the layout's views exist when Binder looks up the widget
        // fields.
        Binder.findComponents(this);
        // The activity passes null as the root, where the fragment version passes its inflated
        // root view.
        Binder.registerListeners(this, null);

        // Each list forwards only the tapped position; the handler reads the item back from the
        // adapter at that position.
        listSpecies.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                onListSpeciesItemClick(position);

            }
        });

        listClinicalSign.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                onListClinicalSignItemClick(position);

            }
        });

        listGrossPathology.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                onListGrossPathologyItemClick(position);

            }
        });


    } // End of onCreate

    /**
     * It triggers when the human status changes. If it changes to negative, clears the associated EditTexts.
     *
     */
    public void rgHumans$onCheckedChange() {
        // Any checked id other than No shows the section, including -1, which RadioGroup returns
        // when no button is checked.
        if (this.rgHumans.getCheckedRadioButtonId() != R.id.rbHumansNo) {
            sectionHumans.setVisibility(View.VISIBLE);
        } else {
            sectionHumans.setVisibility(View.GONE);
            // Clearing the counts when No is chosen means the next bindToModel writes empty fields
            // instead of stale numbers.
            this.txtHumansAffected.setText("");
            this.txtHumansDeaths.setText("");
        }
    }

    /**
     * Triggers onClick event over a species.
     *
     * @param clickedListIndex the index of the selected list element.
     */
    protected void onListSpeciesItemClick(int clickedListIndex) {
        // The item is taken from the adapter at the same index stored here, so the index and the
        // current item refer to the same row.
        this.clickedListIndex = clickedListIndex;
        this.currentListItem = this.listAdapter.getItem(this.clickedListIndex);
        // Loads the tapped species into the dialog's fields before the mode is set and the dialog
        // is shown.
        dialog.bindToUI(this.listAdapter.getItem(clickedListIndex));
        // Edit mode
        dialog.setMode(SpeciesAffectedDialog.MODE_EDIT);

        dialog.show();
    }

    /**
     * Triggers onClick event over a clinical sign.
     *
     * @param clickedListIndex the index of the selected list element.
     */
    protected void onListClinicalSignItemClick(int clickedListIndex) {
        // Overwrites the shared clickedListIndex, so after this tap it points into the
        // clinical-sign list, not the species list.
        this.clickedListIndex = clickedListIndex;
        this.clinicalSignCurrentListItem = this.clinicalSignListAdapter.getItem(this.clickedListIndex);
        clinicalSigndialog.bindToUI(this.clinicalSignListAdapter.getItem(clickedListIndex));
        // Edit mode
        clinicalSigndialog.setMode(ClinicalSignDialog.MODE_EDIT);


        clinicalSigndialog.show();

    }

    /**
     * Triggers onClick event over a gross pathology.
     *
     * @param clickedListIndex the index of the selected list element.
     */
    protected void onListGrossPathologyItemClick(int clickedListIndex) {
        // Same sequence as the other two handlers: store index and item, load the dialog, set edit
        // mode, show.
        this.clickedListIndex = clickedListIndex;
        this.grossPathologyCurrentListItem = this.grossPathologyListAdapter.getItem(this.clickedListIndex);
        grossPathologyDialog.bindToUI(this.grossPathologyListAdapter.getItem(clickedListIndex));
        // Edit mode
        grossPathologyDialog.setMode(GrossPathologyDialog.MODE_EDIT);


        grossPathologyDialog.show();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing runs before bindToModel so the model receives empty human counts whenever No is
        // checked, even if the change listener did not fire.
        if (this.rgHumans.getCheckedRadioButtonId() == R.id.rbHumansNo) {
            this.txtHumansAffected.setText("");
            this.txtHumansDeaths.setText("");
        }
        bindToModel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the widgets from the model each time the activity returns to the foreground.
        bindToUI();
    }

    @Override
    public void bindToModel() {
        Binder.bindToModel(this);
    }

    @Override
    public void bindToUI() {
        Binder.bindToUI(this);
    }

    /**
     * Overrides back button pressed.<br>
     * It will show an alert dialog allowing either to save the current data or cancel the action.
     */
    @Override
    public void onBackPressed() {
        // Alert Dialog
        EditOutbreakActivity.createQuitDialog(this);
    }

} // End of Activity
