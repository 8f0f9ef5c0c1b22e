/*
 * Fragment form of the species screen: one list of affected species plus the human-impact fields,
 * built over the outbreak held by App. onCreateView inflates the layout, wraps
 * outbreak.affected.species in an adapter and runs Binder against the inflated root view, which
 * getRootView also exposes. Adding a species or tapping one creates a fresh SpeciesAffectedDialog
 * each time, in new or edit mode. As in the activity, onResume copies model values into widgets
 * and onPause copies them back, clearing the human counts first when No is checked.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obleria.droidlfv2.adapters.CustomArrayAdapter;
import com.obleria.droidlfv2.annotations.Binding;
import com.obleria.droidlfv2.binding.BindableActivity;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.model.TwoLineListItem;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.dialogs.SpeciesAffectedDialog;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.ListItemProvider;
import org.belrarix.empresi.mobile.android.services.RootViewInterface;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.belrarix.empresi.mobile.model.dt.SpeciesAffected;

/**
 * Gathers a list of species affected by the outbreak.<br>
 *
 */
public class EditSpeciesFragment extends Fragment implements BindableActivity, RootViewInterface {

    static final String TAG = "EditGeneralFragment";
    private Outbreak outbreak = App.getInstance().outbreak;
    public ArrayAdapter<SpeciesAffected> listAdapter;
    private ListView listSpecies = null;
    private SpeciesAffectedDialog dialog;
    public int clickedListIndex;
    public SpeciesAffected currentListItem;
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Set by newInstance to the fragment it creates, on the instance newInstance was called on.
     */
    EditSpeciesFragment mEditSpeciesFragment;
    public View rootView;
    @Binding("outbreak.affected.humans")
    private RadioButton rbHumansYes;

    @Binding("outbreak.affected.humansAffected")
    private EditText txtHumansAffected;

    @Binding("outbreak.affected.humanDeaths")
    private EditText txtHumansDeaths;
    private RadioGroup rgHumans;
    private View sectionHumans;


    /**
     * An instance method, so it is called on an existing fragment; it builds a second fragment,
     * stores the section number in its arguments bundle and returns it.
     */
    public EditSpeciesFragment newInstance(int sectionNumber) {
        mEditSpeciesFragment = new EditSpeciesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        mEditSpeciesFragment.setArguments(args);
        return mEditSpeciesFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the container is used only for layout parameters
        // and the fragment returns the view for the host to attach.
        rootView = inflater.inflate(R.layout.edit_species, container, false);

        this.listSpecies = (ListView) rootView.findViewById(R.id.listSpecies);
        listSpecies.setEmptyView(rootView.findViewById(R.id.emptyElement));

        // getActivity() supplies the context here because a fragment is not itself a Context.
        listAdapter = new CustomArrayAdapter<SpeciesAffected>(getActivity(), R.layout.twolines_list_item, outbreak.affected.species) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;

                if (null == row) {
                    row = mInflater.inflate(mResource, parent, false);
                }

                TextView textView1 = (TextView) row.findViewById(R.id.text1);
                TextView textView2 = (TextView) row.findViewById(R.id.text2);

                // SPECIES_AFFECTED gives the species row text, as in EditSpeciesActivity.
                TwoLineListItem item = ListItemProvider.getLineListItem(ListItemProvider.SPECIES_AFFECTED, getItem(position));

                textView1.setText(item.textLine1);
                textView2.setText(item.textLine2);

                return (row);
            }
        };
        listSpecies.setAdapter(listAdapter);

        // Passing rootView makes Binder search the inflated layout, since the widgets belong to
        // that view and not to an activity content view.
        Binder.findComponents(this, rootView);
        Binder.registerListeners(this, rootView);

        listSpecies.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                onListSpeciesItemClick(position);

            }
        });

        return rootView;
    } // End of onCreateView

    /**
     * It triggers when the human status changes. If it changes to negative, clears the associated EditTexts.
     *
     */
    public void rgHumans$onCheckedChange() {
        // A checked id of -1, meaning no button checked, also shows the section, since only the No
        // id hides it.
        if (this.rgHumans.getCheckedRadioButtonId() != R.id.rbHumansNo) {
            sectionHumans.setVisibility(View.VISIBLE);
        } else {
            sectionHumans.setVisibility(View.GONE);
            this.txtHumansAffected.setText("");
            this.txtHumansDeaths.setText("");
        }
    }

    /**
     * A null current item together with new mode lets the dialog tell adding apart from editing an
     * existing species.
     */
    public void btnAddSpecies$onClick() {
        // A null current item together with MODE_NEW marks the dialog as adding a new species.
        this.currentListItem = null;
        // A new dialog is built on every add, so nothing typed in an earlier dialog carries over.
        dialog = new SpeciesAffectedDialog(this);

        // Empty dialog
        dialog.clear();

        // Here the mode is set after show, while the edit path sets it before.
        dialog.show();
        // Append mode
        dialog.setMode(SpeciesAffectedDialog.MODE_NEW);

    }

    /**
     * Triggers onClick event over a species.
     *
     * @param clickedListIndex the index of the selected list element.
     */
    protected void onListSpeciesItemClick(int clickedListIndex) {
        this.clickedListIndex = clickedListIndex;
        this.currentListItem = this.listAdapter.getItem(this.clickedListIndex);
        // The dialog is recreated per tap as well, then filled from the tapped item.
        dialog = new SpeciesAffectedDialog(this);
        dialog.bindToUI(this.listAdapter.getItem(clickedListIndex));
        // Edit mode
        dialog.setMode(SpeciesAffectedDialog.MODE_EDIT);

        dialog.show();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the counts before bindToModel so a No answer always reaches the model with empty
        // human figures.
        if (this.rgHumans.getCheckedRadioButtonId() == R.id.rbHumansNo) {
            this.txtHumansAffected.setText("");
            this.txtHumansDeaths.setText("");
        }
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
        Binder.bindToUI(this);
    }

    @Override
    public View getRootView() {
        // Lets other code reach views in the inflated layout; it is null until onCreateView has
        // run.
        return rootView;
    }

} // End of Fragment
