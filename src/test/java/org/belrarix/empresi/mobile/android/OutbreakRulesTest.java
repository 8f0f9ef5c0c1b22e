/*
 * Checks four groups of rules against the running App. The first is the order in which
 * OutbreakValidator checks rules, and the message, page and field it reports. The others are the
 * JSON that Outbreak writes and reads, how DatabaseManager stores, filters and restores outbreaks
 * with their image files, and how Binder moves values between annotated views and a model. The
 * first three tests start from EditorTest.complete(), a full outbreak, and change one value at a
 * time. The fails helper reads the message, tabPosition and fieldId that the last validate call
 * left on the validator. The nested Form activity gives Binder a real page to bind and records
 * which handlers it calls.
 */
package org.belrarix.empresi.mobile.android;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.obleria.droidlfv2.annotations.Binding;
import com.obleria.droidlfv2.annotations.Listener;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.model.SimpleEntity;
import com.obleria.droidlfv2.utils.FileUtils;
import com.obleria.droidlfv2.widgets.DataComboWidget;
import com.obleria.droidlfv2.widgets.DateWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.DatabaseManager;
import org.belrarix.empresi.mobile.android.services.FileService;
import org.belrarix.empresi.mobile.android.services.OutbreakValidator;
import org.belrarix.empresi.mobile.model.dt.ClinicalSign;
import org.belrarix.empresi.mobile.model.dt.GeneralInfo;
import org.belrarix.empresi.mobile.model.dt.GrossPathology;
import org.belrarix.empresi.mobile.model.dt.Image;
import org.belrarix.empresi.mobile.model.dt.LaboratoryTest;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.belrarix.empresi.mobile.model.dt.SpeciesAffected;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.belrarix.empresi.mobile.android.EditorTest.complete;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the editor rests on: validation, the JSON form, storage of outbreaks and view binding. */
public class OutbreakRulesTest extends AppTestCase {

    /**
     * JUnit builds a fresh test instance per test, so each test has its own validator, whose
     * result fields reflect only its latest validate call.
     */
    private final OutbreakValidator validator = new OutbreakValidator();

    @Test
    public void validatorStopsAtTheFirstBrokenRuleInOrder() {
        // Two rules are broken at once, latitude and disease, yet only the latitude message is
        // expected, so the earlier rule is the one reported.
        Outbreak o = complete();
        o.generalInfo.latitude = null;
        o.diagnosis.disease = null;
        fails(o, R.string.str_val_insert_latitude, 0, R.id.txtLatitude);
        // 90.001 is just past the upper bound; the next step sets -90.0 and the latitude checks
        // then pass, so both bounds are inclusive.
        o.generalInfo.latitude = 90.001;
        fails(o, R.string.str_val_latitude_out_range, 0, R.id.txtLatitude);
        o.generalInfo.latitude = -90.0;
        // 180.5 breaks the longitude range, and -180.0 is then accepted as an inclusive lower
        // bound.
        o.generalInfo.longitude = 180.5;
        fails(o, R.string.str_val_longitude_out_range, 0, R.id.txtLongitude);
        o.generalInfo.longitude = -180.0;
        // A reporting date one day ahead counts as being in the future.
        o.generalInfo.reportingDate = new Date(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
        fails(o, R.string.str_val_report_date_future, 0, R.id.dtReportingDate);
        // The observation date takes the future date and the report moves to now, so the report
        // falls before the onset; the error points at the observation date field, not at the
        // reporting date.
        o.generalInfo.observationDate = o.generalInfo.reportingDate;
        o.generalInfo.reportingDate = new Date();
        fails(o, R.string.str_val_report_date_before_onset, 0, R.id.dtObservationDate);
        o.generalInfo.observationDate = null;
        // With the dates fixed, the missing disease from the start is reported, on page 2.
        fails(o, R.string.str_val_insert_disease, 2, R.id.cmbDisease);
        o.diagnosis.disease = "ASF";
        // An empty string is enough to fail here; the check reports the reporting officer message
        // at the diagnosis source combo.
        o.diagnosis.diagnosisSource = "";
        fails(o, R.string.str_val_insert_reporting_officer, 0, R.id.cmbDiagnosisSource);
        o.diagnosis.diagnosisSource = "32";

        List<SpeciesAffected> species = o.affected.species;
        // With no species and no humans the check fails on page 1, and setting humans alone makes
        // the outbreak valid, so either one satisfies the rule.
        o.affected.species = new ArrayList<>();
        fails(o, R.string.str_val_insert_species_or_human, 1, R.id.btnAddSpecies);
        o.affected.humans = true;
        assertTrue(validator.validate(App.getInstance(), o));
        o.affected.humans = false;
        o.affected.species = species;
        // A clinical sign must agree with the affected entries: a sign marked human fails while
        // humans is false, and a species missing from the species list fails too.
        ClinicalSign sign = o.affected.clinicalSigns.get(0);
        sign.isHuman = true;
        fails(o, R.string.str_val_human_not_checked_clinical_sign, 1, R.id.btnAddClinicalSign);
        sign.isHuman = false;
        sign.animalSpecies = "CATTLE";
        fails(o, R.string.str_val_species_not_present_clinical_sign, 1, R.id.btnAddClinicalSign);
        sign.animalSpecies = "PIG";
        // A new lesion goes through the same two checks as a sign, human first and then species,
        // each reported at the gross pathology button.
        GrossPathology lesion = new GrossPathology("SPL", true, null);
        o.affected.grossPathologies.add(lesion);
        fails(o, R.string.str_val_human_not_checked_lesion, 1, R.id.btnAddGrossPathology);
        lesion.setValues("SPL", false, "GOAT");
        fails(o, R.string.str_val_species_not_present_lesion, 1, R.id.btnAddGrossPathology);
        lesion.animalSpecies = "PIG";
        assertTrue(validator.validate(App.getInstance(), o));
        // RC_OK is the return code a successful validation leaves behind.
        assertEquals(OutbreakValidator.RC_OK, validator.retCode);
    }

    @Test
    public void jsonRoundTripKeepsEveryValueAndWritesSubtypesBetweenSemicolons() {
        Outbreak o = complete();
        o.diagnosis.subtypes = "H5, N1";
        // GregorianCalendar counts months from zero, so (2024, 3, 30) is 30 April, written as
        // "20240430" in the first value of the "g" object.
        o.generalInfo.observationDate = new GregorianCalendar(2024, 3, 30).getTime();
        LaboratoryTest test = new LaboratoryTest();
        test.setValues(Arrays.asList("BLOOD", "SERUM"), "PIG", o.generalInfo.observationDate);
        o.tests.add(test);
        o.images.add(new Image("p1.jpg", "pigs"));
        o.treatments.add("ANTIB");
        String json = o.toJSON();
        // "H5, N1" is written as ";H5;N1;": the comma and space become a separator and a semicolon
        // wraps both ends. The JSON itself is the failure message.
        assertTrue(json, json.contains("\"g\":{\"a\":\"20240430\"") && json.contains("\"b\":\";H5;N1;\""));
        // Writing leaves the model's own subtypes in their comma form.
        assertEquals("H5, N1", o.diagnosis.subtypes);
        Outbreak back = Outbreak.fromJSON(json);
        assertEquals("H5, N1", back.diagnosis.subtypes);
        // Writing the read-back outbreak gives an identical string, so nothing is lost or
        // reformatted in either direction.
        assertEquals(json, back.toJSON());

        o.diagnosis.subtypes = "";
        // An empty subtypes string comes back as null rather than as an empty string.
        assertNull(Outbreak.fromJSON(o.toJSON()).diagnosis.subtypes);
        // a report without diagnosis is written and stored too
        o.diagnosis = null;
        o.images.clear();
        // With no diagnosis the "h" key is left out altogether.
        assertFalse(o.toJSON().contains("\"h\":"));
        assertTrue(App.getDatabaseManager().saveOutbreak(o));
        // The saved row is removed again by its uid.
        App.getDatabaseManager().deleteOutbreakById(o.uid);
    }

    @Test
    public void storageFiltersByStatusAndKeepsAttachments() throws Exception {
        DatabaseManager db = App.getDatabaseManager();
        // Three outbreaks come from complete(). The draft keeps the default uid and has no sent
        // date. The other two get their own uids and a sent date, and the pushed one is also a
        // notification.
        Outbreak draft = complete();
        Outbreak sent = complete();
        sent.uid = "UID-sent";
        sent.sentDate = new Date();
        Outbreak pushed = complete();
        pushed.uid = "UID-pushed";
        pushed.sentDate = new Date();
        pushed.isNotification = true;
        // The image file the draft names is written to the temp directory before saving, because
        // the save reads it as an attachment.
        File photo = FileService.getTempFile("p1.jpg");
        byte[] bytes = {1, 2, 3, 4};
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }
        draft.images.add(new Image("p1.jpg", null));
        // && stops at the first failed save, so the assertion holds only if all three saves
        // succeed.
        assertTrue(db.saveOutbreak(draft) && db.saveOutbreak(sent) && db.saveOutbreak(pushed));
        draft.generalInfo.localityName = "Wakiso";
        // Saving the draft again updates its stored row instead of adding another, which the
        // single uid per status below relies on.
        assertTrue(db.saveOutbreak(draft));

        // D returns only the unsent draft, S only the sent report and N only the sent
        // notification.
        assertEquals(Arrays.asList(draft.uid), ids(db.findOutbreaksByStatus("D")));
        assertEquals(Arrays.asList(sent.uid), ids(db.findOutbreaksByStatus("S")));
        assertEquals(Arrays.asList(pushed.uid), ids(db.findOutbreaksByStatus("N")));
        assertEquals("Wakiso", db.findOutbreakById(draft.uid).generalInfo.localityName);

        FileService.cleanTempDir();
        // The temp copy is removed first, so downloadAttachments must recreate the file from
        // storage with the same four bytes.
        db.downloadAttachments(draft.uid);
        assertArrayEquals(bytes, FileUtils.getFileAsBytes(photo));

        // An attachment that can't be read fails the save, which then changes nothing
        photo.delete();
        // lastSavedOn is captured to show that the failed save does not stamp the object, besides
        // leaving the stored locality as it was.
        Date saved = draft.lastSavedOn;
        draft.generalInfo.localityName = "Entebbe";
        assertFalse(db.saveOutbreak(draft));
        assertEquals(saved, draft.lastSavedOn);
        assertEquals("Wakiso", db.findOutbreakById(draft.uid).generalInfo.localityName);
    }

    @Test
    public void binderConvertsBothWaysAndWiresHandlersByName() {
        // Two infection-source rows are inserted into dlf_entity so the combo can select NEW and
        // WLD; each row's description equals its id.
        for (String id : new String[] {"NEW", "WLD"}) {
            App.getDatabaseManager().getSqlDb().execSQL("insert into dlf_entity (id, entity, description_en, idx_order)"
                    + " values (?, 'infection_source', ?, 1)", new Object[] {id, id});
        }
        // setup() runs onCreate, which finds the bound views and registers the handlers before the
        // test touches them.
        Form form = Robolectric.buildActivity(Form.class).setup().get();
        GeneralInfo general = form.outbreak.generalInfo;
        general.localityName = "Mukono";
        general.latitude = 0.3476;
        general.reportingDate = new GregorianCalendar(2024, 2, 5).getTime();
        general.infectionSource = "WLD";
        general.confidential = true;
        form.outbreak.affected.humans = true;
        form.outbreak.affected.humansAffected = 3;
        // bindToUI writes each @Binding path into its view. The reporting date of 5 March 2024
        // (month 2 from zero) shows as "05/03/2024", day first, and the numbers 0.3476 and 3
        // appear as text.
        Binder.bindToUI(form);
        assertEquals(Arrays.asList("Mukono", "0.3476", "05/03/2024", "WLD", true, true, "3"),
                Arrays.asList(form.txtLocalityName.getText().toString(), form.txtLatitude.getText().toString(),
                        form.dtReportingDate.getText().toString(), form.cmbInfectionSource.getSelectedItem().id,
                        form.rbConfYes.isChecked(), form.chkHuman.isChecked(), form.txtHumansAffected.getText().toString()));

        form.txtLatitude.setText("-1.25");
        // "01/02/2023" is read day first as 1 February 2023, the same date as
        // GregorianCalendar(2023, 1, 1).
        form.dtReportingDate.setValue("01/02/2023");
        form.cmbInfectionSource.setSelectedItem("NEW");
        form.rbConfYes.setChecked(false);
        form.chkHuman.setChecked(false);
        // An empty number field binds back as null, not as zero.
        form.txtHumansAffected.setText("");
        form.etUserId.setText("dvo1");
        // generalInfo is cleared before binding back, so bindToModel must create the object on the
        // path; localityName still returns as Mukono from the untouched text field.
        form.outbreak.generalInfo = null;
        Binder.bindToModel(form);
        general = form.outbreak.generalInfo;
        assertEquals(Arrays.asList("Mukono", -1.25, new GregorianCalendar(2023, 1, 1).getTime(), "NEW", false, false, null),
                Arrays.asList(general.localityName, general.latitude, general.reportingDate, general.infectionSource,
                        general.confidential, form.outbreak.affected.humans, form.outbreak.affected.humansAffected));
        // The private reporter field is filled as well, so binding reaches non-public fields.
        assertEquals("dvo1", form.reporter);

        // events is emptied so only the actions below are recorded.
        form.events.clear();
        form.findViewById(R.id.btnGPS).performClick();
        form.rbConfYes.setChecked(true);
        form.cmbInfectionSource.setSelectedItem("WLD");
        // Idling the main looper runs posted callbacks, such as the combo's item selection, before
        // the events are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = form.findViewById(R.id.listSpecies);
        list.getOnItemSelectedListener().onItemSelected(list, null, 2, 2);
        // Handlers are matched by view name and event, split by $: the click passes nothing, the
        // radio group passes the checked button's id, the combo passes an entity whose id is
        // recorded and the list passes the position.
        assertEquals(Arrays.asList("click", R.id.rbConfYes, "WLD", 2), form.events);
    }

    /** The app's general page with a check box, a number field, a private user field and a list added, bound as the editor's pages are. */
    public static class Form extends Activity {
        /**
         * Root of every binding path that starts with "outbreak.".
         */
        Outbreak outbreak = new Outbreak();
        /**
         * Records handler calls in the order they arrive.
         */
        List<Object> events = new ArrayList<>();
        @Binding("outbreak.generalInfo.localityName") EditText txtLocalityName;
        @Binding("outbreak.generalInfo.latitude") EditText txtLatitude;
        @Binding("outbreak.generalInfo.reportingDate") DateWidget dtReportingDate;
        @Binding("outbreak.generalInfo.infectionSource") DataComboWidget cmbInfectionSource;
        @Binding("outbreak.generalInfo.confidential") RadioButton rbConfYes;
        @Binding("outbreak.affected.humans") CheckBox chkHuman;
        @Binding("outbreak.affected.humansAffected") EditText txtHumansAffected;
        /**
         * This path has no object prefix, so it names reporter, a private field of the activity
         * itself.
         */
        @Binding("reporter") EditText etUserId;
        private String reporter;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            // The app's general page is inflated, and views it lacks are appended to its inner
            // LinearLayout, each given the id its field is bound by.
            ScrollView page = (ScrollView) getLayoutInflater().inflate(R.layout.edit_general, null);
            LinearLayout fields = (LinearLayout) page.getChildAt(0);
            fields.addView(new CheckBox(this));
            // The view just added is the last child, so it is found at childCount - 1 to set its
            // id.
            fields.getChildAt(fields.getChildCount() - 1).setId(R.id.chkHuman);
            fields.addView(new EditText(this));
            fields.getChildAt(fields.getChildCount() - 1).setId(R.id.txtHumansAffected);
            fields.addView(new EditText(this));
            fields.getChildAt(fields.getChildCount() - 1).setId(R.id.etUserId);
            fields.addView(new ListView(this));
            fields.getChildAt(fields.getChildCount() - 1).setId(R.id.listSpecies);
            setContentView(page);
            // The annotated fields are filled from the content view, so this must follow
            // setContentView and come before registerListeners attaches the handlers.
            Binder.findComponents(this);
            Binder.registerListeners(this, null);
        }

        public void btnGPS$onClick() {
            events.add("click");
        }

        /**
         * rgConfidential is no field here; the handler attaches by name to the radio group in the
         * inflated layout and receives the checked button's id.
         */
        public void rgConfidential$onCheckedChange(Integer checkedId) {
            events.add(checkedId);
        }

        /**
         * Receives the selected row as a SimpleEntity; only its id is recorded.
         */
        public void cmbInfectionSource$onItemSelected(SimpleEntity item) {
            events.add(item.id);
        }

        @Listener(AdapterView.OnItemSelectedListener.class)
        public void listSpecies$onItemSelected(Integer position) {
            events.add(position);
        }
    }

    /**
     * Asserts that validate returns false, that the message equals the given string resource and
     * that the page and view id match.
     */
    private void fails(Outbreak outbreak, int message, int page, int field) {
        assertFalse(validator.validate(App.getInstance(), outbreak));
        assertEquals(App.getInstance().getString(message), validator.message);
        assertEquals(Arrays.asList(page, field), Arrays.asList(validator.tabPosition, validator.fieldId));
    }

    /**
     * Reads the uid from column 6 of each row and then closes the cursor.
     */
    private static List<String> ids(Cursor cursor) {
        List<String> ids = new ArrayList<>();
        while (cursor.moveToNext()) ids.add(cursor.getString(6));
        cursor.close();
        return ids;
    }
}
