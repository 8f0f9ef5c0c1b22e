/*
 * An activity that edits the diagnosis of the shared outbreak. Each @Binding field names the model
 * path that its widget is saved to and loaded from. The Binder finds the widgets and wires
 * listeners on creation, writes them to the model on pause and reloads them on resume. A static
 * block registers a converter so the subtypes widget can be read from and written to a
 * comma-separated string.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obleria.droidlfv2.annotations.Binding;
import com.obleria.droidlfv2.binding.BindableActivity;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.binding.converters.AbstractConverter;
import com.obleria.droidlfv2.widgets.DataComboWidget;
import com.obleria.droidlfv2.widgets.DateWidget;

import java.util.ArrayList;
import java.util.List;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.widgets.SubtypesSelectorWidget;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

public class EditDiagnosisActivity extends AppCompatActivity implements BindableActivity {

    @Binding("outbreak.diagnosis.disease")
    private DataComboWidget cmbDisease;

    @Binding("outbreak.diagnosis.subtypes")
    private SubtypesSelectorWidget selSubtypes;

    @Binding("outbreak.diagnosis.status")
    private DataComboWidget cmbDiagStatus;

    @Binding("outbreak.diagnosis.diagnosisDate")
    private DateWidget dtDiagnosisDate;

    @Binding("outbreak.diagnosis.diagnosisSource")
    private DataComboWidget cmbDiagnosisSource;

    private Outbreak outbreak = App.getInstance().outbreak;

    private static final String TAG = EditDiagnosisActivity.class.getName();

    static {
        // Runs once, when the class is loaded, so the converter is registered before any instance
        // binds its widgets.
        Binder.addConverter(new SubtypeSelectorConverter(SubtypesSelectorWidget.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_diagnosis);
        Binder.findComponents(this);
        Binder.registerListeners(this, null);
    }

    public void cmbDisease$onItemSelected() {
        // The selected disease's id is handed to the subtype selector, so the subtypes it offers
        // follow the chosen disease.
        selSubtypes.setDiseaseId(cmbDisease.getSelectedItem().id);
    }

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
        Binder.bindToUI(this);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; the quit dialog built by EditOutbreakActivity
        // handles it.
        EditOutbreakActivity.createQuitDialog(this);
    }

    public static class SubtypeSelectorConverter extends AbstractConverter<SubtypesSelectorWidget> {

        public SubtypeSelectorConverter(Class<SubtypesSelectorWidget> widgetClass) {
            super(widgetClass);
        }

        @Override
        public String convertToString(SubtypesSelectorWidget source) {
            // Saving to the model uses the widget's own string form of its current selection.
            return source.getSelectedString();
        }

        @Override
        public SubtypesSelectorWidget convertFromString(String modelValue) {
            // Always returns null; loading values instead goes through setFromString on a widget
            // that already exists.
            return null;
        }

        @Override
        public void setFromString(SubtypesSelectorWidget target, String modelValue) {
            // A null model value clears the selection by passing null rather than an empty list.
            if (modelValue == null) {
                target.setSelectedSubtypes(null);
                return;
            }

            // Splits on commas without trimming: "x,y" gives [x, y], "a, b" keeps the space in "
            // b", and an empty string yields one empty entry.
            String[] strValues = modelValue.split("[,]");
            List<String> values = new ArrayList<>();
            for (int i = 0; i < strValues.length; i++) {
                values.add(strValues[i]);
            }

            target.setSelectedSubtypes(values);
        }

    }

}
