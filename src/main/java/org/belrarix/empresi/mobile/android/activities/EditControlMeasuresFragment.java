/*
 * A fragment that edits the current outbreak's treatments and control measures through two
 * multi-select widgets. On creation it inflates the view, locates the widgets, seeds them from the
 * shared App outbreak and then wires listeners. After that, the Binder copies widget values into
 * the model on pause and back into the widgets on resume.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obleria.droidlfv2.binding.BindableActivity;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.widgets.MultipleSimpleItemSelector;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.RootViewInterface;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

public class EditControlMeasuresFragment extends Fragment implements BindableActivity, RootViewInterface {
    static final String TAG = "EditControlMeasuresActivity";

    public View rootView;
    private MultipleSimpleItemSelector cmpTreatments;
    private MultipleSimpleItemSelector cmpCMeasures;

    /**
     * This is read once, when the fragment object is built, while onCreateView reads
     * App.getInstance().outbreak afresh, so the two can differ if the shared outbreak is replaced
     * in between.
     */
    private Outbreak outbreak = App.getInstance().outbreak;

    //The fragment arguments representing the section number for the fragment
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * This is an instance method, so it needs an existing fragment to call it on. It returns a
     * separate new fragment whose arguments carry the section number under ARG_SECTION_NUMBER.
     */
    public EditControlMeasuresFragment newInstance(int sectionNumber) {
        EditControlMeasuresFragment fragment = new EditControlMeasuresFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.edit_control_measures, container, false);

        // The widgets are looked up inside rootView rather than an activity, so this call must
        // follow the inflate, and both setSelectedIds calls below depend on it.
        Binder.findComponents(this, rootView);
        cmpTreatments.setSelectedIds(App.getInstance().outbreak.treatments);
        cmpCMeasures.setSelectedIds(App.getInstance().outbreak.controlMeasures);
        Binder.registerListeners(this, rootView);

        return rootView;
    }


    /**
     * Reached through the listeners registered in onCreateView; it opens the treatments selector's
     * dialog for adding an entry.
     */
    public void btnAddTreatment$onClick() {
        cmpTreatments.showAddDialog();
    }

    public void btnAddCMeasure$onClick() {
        cmpCMeasures.showAddDialog();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause means edits reach the shared outbreak before another screen reads it.
        bindToModel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the widgets from the model each time the fragment returns, on top of the first
        // seeding in onCreateView.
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
        return rootView;
    }
}
