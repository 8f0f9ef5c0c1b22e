/*
 * Shows one button that opens a multi-choice dialog of disease subtypes and keeps the chosen
 * names. setDiseaseId loads the subtype names for a disease from the app database into list and
 * clears the choice. A button tap rebuilds the checked array from the chosen names and opens the
 * dialog, whose tick callback edits selectedSubtypes directly. updateButton turns this state into
 * the button text and enabled flag, and runs after construction, after each load or programmatic
 * selection, and when Done is pressed.
 */
package org.belrarix.empresi.mobile.android.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.application.App;

public class SubtypesSelectorWidget extends LinearLayout implements View.OnClickListener, DialogInterface.OnMultiChoiceClickListener {

    private Context context;
    private Button btnSubtypes;

    private String diseaseId;

    /**
     * Subtype names of the current disease; null until setDiseaseId runs, and row indexes of the
     * dialog and of selected refer to this array.
     */
    private String[] list;
    private List<String> selectedSubtypes = new ArrayList<>();
    /**
     * Checked flags parallel to list, rebuilt from selectedSubtypes before each dialog opens.
     */
    private boolean[] selected;

    public SubtypesSelectorWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        btnSubtypes = new Button(context);
        btnSubtypes.setId(100);
        btnSubtypes.setOnClickListener(this);
        updateButton();
        addView(btnSubtypes);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 100:
                setSelected(selectedSubtypes);
                // A copy is needed because the tick callback changes selectedSubtypes itself;
                // holding the same list would leave nothing to restore on cancel.
                final List<String> before = selectedSubtypes == null ? null : new ArrayList<>(selectedSubtypes);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Ticks change selectedSubtypes as they happen through the multi-choice callback.
                // Done only refreshes the button label; Cancel, back or a tap outside restores the
                // names held before the dialog opened.
                builder.setMultiChoiceItems(list, selected, SubtypesSelectorWidget.this)
                    .setTitle(context.getString(R.string.str_dis_select_disease_subtypes))
                    .setPositiveButton(context.getString(R.string.done), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            updateButton();
                        }
                    })
                    .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            setSelectedSubtypes(before);
                        }
                    });
                builder.create().show();
                break;
        }
    }

    private void updateButton() {
        boolean enable = true;
        String label;

        // With no subtypes loaded the button says so and is disabled, so the dialog cannot open on
        // an empty list.
        if(list == null || list.length == 0){
            label = context.getString(R.string.str_dis_no_subtype);
            enable = false;
        }else{
            if(selectedSubtypes == null
                || selectedSubtypes.size() == 0){
                label = context.getString(R.string.str_dis_select_subtypes);
            }else{
                label = getSelectedString();
            }
        }
        btnSubtypes.setText(label);
        btnSubtypes.setEnabled(enable);
    }

    /**
     * Joins names with ", " then drops the trailing two characters, e.g. H5 and N1 give "H5, N1, "
     * and then "H5, N1"; no names give an empty string.
     */
    public String getSelectedString() {
        String retStr = "";
        for (String subtype: selectedSubtypes){
            retStr += subtype + ", ";
        }

        if(retStr.length() > 0){
            retStr = retStr.substring(0,retStr.length()-2);
        }

        return retStr;
    }

    /**
     * Stores the given list itself, not a copy, so later ticks and the clear in setDiseaseId
     * change the caller's list. Does nothing while no subtypes are loaded.
     */
    private void setSelected(List<String> selected) {
        if(list == null){
            return;
        }

        selectedSubtypes = selected;
        this.selected = new boolean[list.length];

        if(selected == null
            || selected.size() == 0){
            return;
        }

        for(int i=0;i<list.length;++i){
            this.selected[i] = selected.contains(list[i]);
        }
    }

    public void setSelectedSubtypes(List<String> val) {
        setSelected(val);
        updateButton();
    }

    public List<String> getSelectedSubtypes() {
        return selectedSubtypes;
    }

    public void setDiseaseId(String val) {

        // The same disease keeps its current choice; a null id always reloads, because either
        // diseaseId is null or equals(null) is false.
        if(diseaseId != null && diseaseId.equals(val)){
            return;
        }

        diseaseId = val;

        if(selectedSubtypes != null) {
            selectedSubtypes.clear();
        }

        list = App.getDatabaseManager().findSubtypes(val);
        selected = null;

        updateButton();
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the index into list of the tapped row; the name is added on tick and removed on
        // untick.
        if(selectedSubtypes == null){
            selectedSubtypes = new ArrayList<>();
        }

        if(isChecked){
            selectedSubtypes.add(list[which]);
        }else{
            selectedSubtypes.remove(list[which]);
        }
    }
}
