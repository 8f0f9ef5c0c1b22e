/*
 * Shows the outbreak's laboratory tests as a two-line list and opens a SampleDialog to add or edit
 * them. onCreateView builds the adapter over outbreak.tests, and each row's text comes from
 * ListItemProvider for SAMPLES. Adding needs a diagnosis disease and a non-empty affected species
 * list on the outbreak. Binder moves the field values between the views and the model on pause and
 * resume.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obleria.droidlfv2.adapters.CustomArrayAdapter;
import com.obleria.droidlfv2.binding.BindableActivity;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.model.TwoLineListItem;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.dialogs.SampleDialog;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.ListItemProvider;
import org.belrarix.empresi.mobile.android.services.RootViewInterface;
import org.belrarix.empresi.mobile.model.dt.LaboratoryTest;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

/**
 * Lists outbreak.tests as samples. Adding opens SampleDialog in MODE_NEW, and tapping a row opens it
 * in MODE_EDIT with that row loaded.
 */
public class EditSamplesFragment extends Fragment implements BindableActivity, RootViewInterface {

    /**
     * The tag takes its name from EditTestsActivity, not from this class.
     */
    private static final String TAG = EditTestsActivity.class.getName();
    /**
     * Captured from App when the fragment is constructed, so the list adapter and the add checks
     * both use this object.
     */
    private Outbreak outbreak = App.getInstance().outbreak;

    /**
     * currentListItem and clickedListIndex are set on each row tap just before the edit dialog
     * opens, and they hold the last tapped row until the next tap.
     */
    public LaboratoryTest currentListItem;
    public ArrayAdapter<LaboratoryTest> listAdapter;

    private ListView listSample = null;
    public int clickedListIndex;

    public View rootView;

    private SampleDialog dialog;
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public EditSamplesFragment newInstance(int sectionNumber) {
        EditSamplesFragment fragment = new EditSamplesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.edit_samples, container, false);
        listSample = (ListView) rootView.findViewById(R.id.listSamples);
        listSample.setEmptyView(rootView.findViewById(R.id.emptyElementSample));

        // mInflater and mResource come from CustomArrayAdapter; here mResource is the two-line row
        // layout.
        listAdapter = new CustomArrayAdapter<LaboratoryTest>(
                getActivity(), R.layout.twolines_list_item, outbreak.tests) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row view is reused when one is given, and a new one is inflated only
                // otherwise. Both texts are reset on each call, so a recycled row shows the new
                // item.
                if (convertView == null) {
                    convertView = mInflater.inflate(mResource, parent, false);
                }

                TextView text1View = (TextView) convertView.findViewById(R.id.text1);
                TextView text2View = (TextView) convertView.findViewById(R.id.text2);
                TwoLineListItem item = ListItemProvider.getLineListItem(ListItemProvider.SAMPLES, getItem(position));
                text1View.setText(item.textLine1);
                text2View.setText(item.textLine2);

                return convertView;
            }
        };

        listSample.setAdapter(listAdapter);

        // Runs after the list and its adapter are set up, so Binder works on a complete view tree.
        Binder.findComponents(this, rootView);
        Binder.registerListeners(this, rootView);

        listSample.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListSampleItemClick(position);
            }
        });


        return rootView;

    }

    public void btnAddSample$onClick() {
        //Disallow adding a new sample to the list if no disease or species selected
        if(outbreak.diagnosis==null || outbreak.diagnosis.disease==null){
            Toast.makeText(getActivity(), getString(R.string.str_lab_select_disease), Toast.LENGTH_LONG).show();
        }else if(outbreak.affected == null || outbreak.affected.species == null || outbreak.affected.species.isEmpty()){
            Toast.makeText(getActivity(), getString(R.string.str_lab_select_species), Toast.LENGTH_LONG).show();
        } else {
            // Each add creates a new dialog and stores it, so a later row tap reuses this dialog.
            dialog = new SampleDialog(this);
            dialog.setMode(SampleDialog.MODE_NEW);
            dialog.show();
        }

    }

    protected void onListSampleItemClick(int clickedIndex) {
        // The dialog is created lazily and reused, possibly the one last used for adding. It is
        // therefore refilled and switched to MODE_EDIT every time.
        if (dialog == null) dialog = new SampleDialog(this);

        // The index and item are stored before bindToUI, so the dialog is filled with the tapped
        // test. clickedIndex is the adapter position.
        this.clickedListIndex = clickedIndex;
        currentListItem = listAdapter.getItem(clickedIndex);

        dialog.bindToUI(currentListItem);
        dialog.setMode(SampleDialog.MODE_EDIT);
        dialog.show();
    }



    public void onPause() {
        super.onPause();

        // Copies the view values into the model whenever the fragment leaves the foreground.
        bindToModel();
    }

    public void onResume(){
        super.onResume();

        // Refreshes the views from the model each time the fragment returns.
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
        return this.rootView;
    }


}
