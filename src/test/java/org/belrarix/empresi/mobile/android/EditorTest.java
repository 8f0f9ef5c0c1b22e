/*
 * Drives the outbreak editor and its older per-page screens under Robolectric. Each test signs in
 * as the DVO user, then either opens the editor from the main menu or sets
 * App.getInstance().outbreak before building the activity. The editor field holds the activity
 * under test and is reassigned whenever a test opens or recreates one, because on() reads the
 * ViewPager page fragments from it. Most steps go through small helpers: tap clicks and drains the
 * main looper, pick fires an autocomplete's item listener, choose ticks entries in the latest list
 * dialog, and refused asserts that OK was rejected with a given toast.
 */
package org.belrarix.empresi.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obleria.droidlfv2.model.SimpleEntity;
import com.obleria.droidlfv2.widgets.DataComboWidget;
import com.obleria.droidlfv2.widgets.DateWidget;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.belrarix.empresi.mobile.android.activities.EditGeneralActivity;
import org.belrarix.empresi.mobile.android.activities.EditMoreActivity;
import org.belrarix.empresi.mobile.android.activities.EditOutbreakActivity;
import org.belrarix.empresi.mobile.android.activities.EditOutbreakActivityNew;
import org.belrarix.empresi.mobile.android.activities.EditTestsActivity;
import org.belrarix.empresi.mobile.android.activities.MainMenuActivity;
import org.belrarix.empresi.mobile.android.activities.OutbreaksListActivity;
import org.belrarix.empresi.mobile.android.activities.OverviewActivity;
import org.belrarix.empresi.mobile.android.activities.dialogs.SpeciesAffectedDialog;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.FileService;
import org.belrarix.empresi.mobile.android.widgets.SubtypesSelectorWidget;
import org.belrarix.empresi.mobile.model.dt.ClinicalSign;
import org.belrarix.empresi.mobile.model.dt.Image;
import org.belrarix.empresi.mobile.model.dt.LaboratoryTest;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.belrarix.empresi.mobile.model.dt.SpeciesAffected;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The outbreak editor, its validation and the Drafts list; and the lab test dialog's rules. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// EditPhotoFragment keeps the temp directory of the first test that loads it in a static field, and
// Robolectric gives each test its own: the camera test (editor...) must come first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTest extends AppTestCase {

    /**
     * Activity that on() searches. Each test must assign it before calling on(), and
     * recreatedWhileAway replaces it with the new instance.
     */
    private EditOutbreakActivityNew editor;

    /**
     * Walks every editor page in turn, 0 to 6, adding one item on each, then saves from the menu
     * and reads the stored draft back field by field.
     */
    @Test
    public void editorFillsANewOutbreakAndSavesItToDrafts() throws Exception {
        // A new outbreak needs a signed-in user. next returns the activity the menu started, which
        // becomes the editor on() searches.
        MainMenuActivity menu = signIn(DVO, DVO_PASSWORD);
        click(menu, R.id.btn_new_outbreak);
        editor = next(menu, EditOutbreakActivityNew.class);

        // General page: once permitted, the GPS button takes the platform's fix
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow LocationManager delivers a fix only to a listener already registered on an
        // enabled GPS provider, so the button is tapped before simulateLocation.
        LocationManager lm = (LocationManager) editor.getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap(on(0, R.id.btnGPS));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(0.3476);
        fix.setLongitude(32.5825);
        shadowOf(lm).simulateLocation(fix);
        // Draining the looper runs the location callback that fills the latitude field with the
        // simulated 0.3476.
        idle();
        assertEquals("0.3476", ((TextView) on(0, R.id.txtLatitude)).getText().toString());
        ((EditText) on(0, R.id.txtLocalityName)).setText("Mukono");
        ((DataComboWidget) on(0, R.id.cmbDiagnosisSource)).setSelectedItem("32");

        // ShadowDialog.getLatestDialog returns the dialog the tap just showed, so it is read right
        // after each tap.
        tap(on(1, R.id.btnAddSpecies));
        Dialog dialog = ShadowDialog.getLatestDialog();
        pick(dialog.findViewById(R.id.autocomplete), "Chicken");
        ((EditText) dialog.findViewById(R.id.txtCases)).setText("12");
        tap(dialog.findViewById(R.id.btnOkAdd));

        // Page 2 sets the disease. The sign and pathology dialogs list species, and selection 1 is
        // the chicken added on page 1, as the stored CHICKEN values below confirm.
        pick(on(2, R.id.autocomplete), "African swine fever");
        ((DataComboWidget) on(2, R.id.cmbDiagStatus)).setSelectedItem("CONFIRMED");
        tap(on(2, R.id.btnAddClinicalSign));
        dialog = ShadowDialog.getLatestDialog();
        pick(dialog.findViewById(R.id.autocomplete), "Fever");
        ((Spinner) dialog.findViewById(R.id.spSpeciesSelectedCs)).setSelection(1);
        tap(dialog.findViewById(R.id.btnOkAdd));
        tap(on(2, R.id.btnAddGrossPathology));
        dialog = ShadowDialog.getLatestDialog();
        pick(dialog.findViewById(R.id.autocomplete), "Enlarged spleen");
        ((Spinner) dialog.findViewById(R.id.spSpeciesSelectedGp)).setSelection(1);
        tap(dialog.findViewById(R.id.btnOkAdd));

        // Page 3 adds a sample: the dialog's own add button opens a selector list, and choose
        // ticks Whole blood and confirms it.
        tap(on(3, R.id.btnAddSample));
        dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.btnAddSample));
        choose("Whole blood");
        tap(dialog.findViewById(R.id.btnOkAdd));
        // The disease chosen on page 2 already shows on page 4 before any test is added.
        assertEquals("African swine fever", ((TextView) on(4, R.id.txtDiseaseTested)).getText().toString());
        tap(on(4, R.id.btnAddTest));
        dialog = ShadowDialog.getLatestDialog();
        pick(dialog.findViewById(R.id.acTestType), "ELISA");
        ((DateWidget) dialog.findViewById(R.id.dtResultDate)).setValue(new Date());
        ((DataComboWidget) dialog.findViewById(R.id.cmbTestResult)).setSelectedItem("POS");
        tap(dialog.findViewById(R.id.btnOkAdd));

        // Photo: the camera writes the file the app named, then answers OK
        tap(on(5, R.id.btnCamera));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        // Item 0 of the photo source list is the choice that started ACTION_IMAGE_CAPTURE;
        // Robolectric records the intent instead of launching anything.
        Intent capture = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes a 40 by 30 JPEG into the temp file the app is waiting for, as a camera app would,
        // before the OK result is delivered with no data Intent.
        try (FileOutputStream out = new FileOutputStream(FileService.getTempFile("tmp.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        // The OK result opens a description dialog; its text is saved as the image's description.
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtPhotoDs)).setText("sick birds");
        tap(dialog.findViewById(R.id.btnOk));

        // Page 6 holds treatments and control measures, each added through a selector list dialog.
        tap(on(6, R.id.btnAddTreatment));
        choose("Antibiotics");
        tap(on(6, R.id.btnAddCMeasure));
        choose("Quarantine");

        // Saving from the menu stores the outbreak as a draft and confirms with a toast.
        shadowOf(editor).clickMenuItem(R.id.mnu_save);
        assertEquals(editor.getString(R.string.str_event_saved_draft_folder), ShadowToast.getTextOfLatestToast());
        // Exactly one row with status D must exist; the cursor's column 6 is read as the outbreak
        // id for findOutbreakById.
        Cursor drafts = App.getDatabaseManager().findOutbreaksByStatus("D");
        assertEquals(1, drafts.getCount());
        drafts.moveToFirst();
        Outbreak o = App.getDatabaseManager().findOutbreakById(drafts.getString(6));
        SpeciesAffected chicken = o.affected.species.get(0);
        // The sample and the test are two entries of o.tests, the sample added on page 3 first.
        LaboratoryTest sample = o.tests.get(0), test = o.tests.get(1);
        // One list comparison reports every field at once. The expected values follow the entries
        // above, with codes stored for the chosen descriptions, for example ASF for African swine
        // fever and FEV for Fever.
        assertEquals(Arrays.asList(32.5825, "Mukono", "32", "CHICKEN", "AVI", 12, "ASF", "CONFIRMED", "FEV", "CHICKEN", "SPL",
                        "CHICKEN", "[BLOOD]", "ELISA", "POS", "sick birds", "[ANTIB]", "[QUA]"),
                Arrays.asList(o.generalInfo.longitude, o.generalInfo.localityName, o.diagnosis.diagnosisSource,
                        chicken.animalSpecies, chicken.animalFamily, chicken.cases, o.diagnosis.disease, o.diagnosis.status,
                        o.affected.clinicalSigns.get(0).clinicalSign, o.affected.clinicalSigns.get(0).animalSpecies,
                        o.affected.grossPathologies.get(0).grossPathology, o.affected.grossPathologies.get(0).animalSpecies,
                        sample.samples.toString(), test.testType, test.result, o.images.get(0).description,
                        o.treatments.toString(), o.controlMeasures.toString()));

        // The Drafts list built from the database shows that one draft, labelled with its
        // locality.
        click(menu, R.id.btn_edit_draft);
        RecyclerView rows = next(menu, OutbreaksListActivity.class).findViewById(R.id.events_recycler_view);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.text1)).getText().toString().contains("Mukono"));
    }

    /**
     * Validation with the latitude cleared must name that field, move the pager to page 0 and
     * focus it, then accept the outbreak once a latitude is typed.
     */
    @Test
    public void validateNamesTheMissingLatitudeThenPassesACompleteOutbreak() throws Exception {
        open(complete());
        ((EditText) on(0, R.id.txtLatitude)).setText("");
        ViewPager pager = editor.findViewById(R.id.outbreakPager);
        // Starting on page 2 makes the jump back to page 0 observable.
        pager.setCurrentItem(2);
        shadowOf(editor).clickMenuItem(R.id.mnu_validate);
        assertEquals(editor.getString(R.string.str_val_insert_latitude), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager.getCurrentItem());
        EditText latitude = (EditText) on(0, R.id.txtLatitude);
        assertTrue(latitude.hasFocus());

        latitude.setText("0.35");
        shadowOf(editor).clickMenuItem(R.id.mnu_validate);
        assertEquals(editor.getString(R.string.str_event_formally_correct), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The row menu's index 0 opens the overview, 1 the editor and 2 the delete confirmation, as
     * action() picks them.
     */
    @Test
    public void savedDraftShowsItsOverviewOpensInTheEditorAndIsDeletedOnlyWhenConfirmed() throws Exception {
        MainMenuActivity menu = signIn(DVO, DVO_PASSWORD);
        App.getDatabaseManager().saveOutbreak(complete());
        click(menu, R.id.btn_edit_draft);
        OutbreaksListActivity drafts = next(menu, OutbreaksListActivity.class);

        action(drafts, 0);
        WebView page = next(drafts, OverviewActivity.class).findViewById(R.id.webview);
        // OverviewActivity renders its HTML with loadDataWithBaseURL, whose last data the shadow
        // keeps.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Mukono") && html.contains("African swine fever") && html.contains("Fever"));

        action(drafts, 1);
        editor = next(drafts, EditOutbreakActivityNew.class);
        assertEquals("Mukono", ((TextView) on(0, R.id.txtLocalityName)).getText().toString());

        // The negative button keeps the draft and the positive one deletes it; the empty view
        // shows once no draft remains.
        action(drafts, 2);
        tap(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(1, App.getDatabaseManager().findOutbreaksByStatus("D").getCount());
        action(drafts, 2);
        tap(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, App.getDatabaseManager().findOutbreaksByStatus("D").getCount());
        assertEquals(View.VISIBLE, drafts.findViewById(R.id.empty_text_view).getVisibility());
    }

    /**
     * Each refused() taps OK on an incomplete form and expects the next message in turn: test
     * type, then samples, then sampling date, then result date, then result.
     */
    @Test
    public void labTestDialogAsksForWhatIsMissingInTurn() throws Exception {
        open(complete());
        tap(on(4, R.id.btnAddTest));
        Dialog dialog = ShadowDialog.getLatestDialog();
        DateWidget sampled = dialog.findViewById(R.id.samplingDate);
        refused(dialog, R.string.str_sam_test_select_one);
        pick(dialog.findViewById(R.id.acTestType), "ELISA");
        sampled.setValue(new Date());
        refused(dialog, R.string.str_sam_select_samples);
        tap(dialog.findViewById(R.id.btnAddSample));
        choose("Serum");
        // The sampling date is cleared only after a sample is chosen, so that date is the only
        // thing left for the check to reject.
        sampled.setValue((Date) null);
        refused(dialog, R.string.str_sam_test_select_sample_date);
        sampled.setValue(new Date());
        refused(dialog, R.string.str_sam_test_select_test_result_date);
        ((DateWidget) dialog.findViewById(R.id.dtResultDate)).setValue(new Date());
        refused(dialog, R.string.str_sam_test_result_select_one);
        ((DataComboWidget) dialog.findViewById(R.id.cmbTestResult)).setSelectedItem("NEG");
        tap(dialog.findViewById(R.id.btnOkAdd));
        assertFalse(dialog.isShowing());
        // The saved test takes species PIG, the only species in complete().
        assertEquals("PIG", App.getInstance().outbreak.tests.get(0).species);
    }

    @Test
    public void labTestDialogKeepsAStoredTestTypeAndSpeciesDialogANullFamily() throws Exception {
        // An existing test already holding type ELISA and species PIG, added before the editor
        // opens.
        Outbreak o = complete();
        LaboratoryTest stored = new LaboratoryTest();
        stored.setValues(new ArrayList<>(Arrays.asList("BLOOD")), "ELISA", "PIG", new Date(), "POS", "UG", null, "", new Date());
        o.tests.add(stored);
        open(o);
        tap(on(1, R.id.btnAddSpecies));
        SpeciesAffectedDialog species = (SpeciesAffectedDialog) ShadowDialog.getLatestDialog();
        // Passes a null item for the family combo; the test only requires that this call
        // completes.
        species.onItemSelected((DataComboWidget) species.findViewById(R.id.cmbAnimalFamily), null);

        // a stored test opened and confirmed unchanged keeps its test type
        ListView tests = (ListView) on(4, R.id.listLaboratory);
        // Opening the first row edits the stored test, and OK with no change must leave its type
        // ELISA.
        tests.performItemClick(tests.getChildAt(0), 0, 0);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOkAdd));
        assertEquals("ELISA", o.tests.get(0).testType);
        // also in the reused dialog, after text typed in it had narrowed the suggestions
        tap(on(4, R.id.btnAddTest));
        // Typing PC narrows the suggestions in the reused test dialog; after cancel, reopening the
        // stored test must still show ELISA.
        type(ShadowDialog.getLatestDialog().findViewById(R.id.acTestType), "PC");
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel));
        tests.performItemClick(tests.getChildAt(0), 0, 0);
        assertEquals("ELISA", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.acTestType)).getText().toString());
    }

    /**
     * Destroys and recreates the editor while the recorder, then the camera, is in front; the
     * returned file must still be attached to the outbreak in App.
     */
    @Test
    public void editorKeepsWhatTheRecorderAndCameraReturnAfterTheActivityWasRecreated() throws Exception {
        signIn(DVO, DVO_PASSWORD);
        App.getInstance().outbreak = complete();
        ActivityController<EditOutbreakActivityNew> screen = Robolectric.buildActivity(EditOutbreakActivityNew.class).setup();
        editor = screen.get();
        tap(on(5, R.id.btnCameraVideo));
        ShadowActivity.IntentForResult recorder = shadowOf(editor).getNextStartedActivityForResult();
        // The output is a content Uri, so recreatedWhileAway writes it through the ContentResolver
        // rather than as a File.
        Uri video = recorder.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", video.getScheme());
        // Recreation builds a new controller, so the returned one replaces screen for the camera
        // round below.
        screen = recreatedWhileAway(screen, recorder, video);
        assertEquals(1, App.getInstance().outbreak.videos.size());

        tap(on(5, R.id.btnCamera));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
        recreatedWhileAway(screen, camera, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(1, App.getInstance().outbreak.images.size());
    }

    @Test
    public void editorOpensWithoutDiagnosisAndSubtypeCancelKeepsTheSelection() throws Exception {
        Outbreak o = complete();
        o.diagnosis = null;
        open(o);
        assertEquals(editor.getString(R.string.str_dis_no_disease_entered), ((TextView) on(4, R.id.txtDiseaseTested)).getText().toString());

        o.diagnosis = complete().diagnosis;
        o.diagnosis.disease = "HPAI";
        o.diagnosis.subtypes = "H5";
        open(o);
        SubtypesSelectorWidget subtypes = (SubtypesSelectorWidget) on(2, R.id.selSubtypes);
        Button button = (Button) subtypes.getChildAt(0);
        tap(button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is ticked, then the negative button discards it.
        dialog.getListView().performItemClick(null, 1, 1);
        tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(Arrays.asList("H5", "H5"), Arrays.asList(subtypes.getSelectedString(), button.getText().toString()));
    }

    /**
     * Confirming the quit dialog tries to save; a failed save must show its toast and leave the
     * activity open. A GPS listener started afterwards must be removed when the activity is
     * destroyed.
     */
    @Test
    public void editorStaysOpenWhenTheQuitSaveFailsAndStopsLocatingWhenDestroyed() throws Exception {
        Outbreak o = complete();
        // An image entry with no file written for it is added before the editor opens.
        o.images.add(new Image("gone.jpg", null));
        signIn(DVO, DVO_PASSWORD);
        App.getInstance().outbreak = o;
        ActivityController<EditOutbreakActivityNew> screen = Robolectric.buildActivity(EditOutbreakActivityNew.class).setup();
        editor = screen.get();
        // Back asks whether to save before quitting, and the positive button confirms.
        editor.onBackPressed();
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(editor.getString(R.string.str_event_unable_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) editor.getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap(on(0, R.id.btnGPS));
        // A registered listener proves locating started; it must be gone after destroy.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        screen.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Covers the older split screens: the notification title, GPS listener removal on destroy, a
     * photo result delivered before onResume, and the tests page without a diagnosis.
     */
    @Test
    public void oldEditorScreensOpenANotificationStopLocatingAndTakeAPhotoBeforeResuming() throws Exception {
        signIn(DVO, DVO_PASSWORD);
        Outbreak o = complete();
        o.isNotification = true;
        App.getInstance().outbreak = o;
        // For an outbreak flagged isNotification, the title ends with the dvo_event string.
        assertTrue(Robolectric.buildActivity(EditOutbreakActivity.class).setup().get().getTitle().toString()
                .endsWith(App.getInstance().getString(R.string.dvo_event)));
        ActivityController<EditGeneralActivity> general = Robolectric.buildActivity(EditGeneralActivity.class).setup();
        LocationManager lm = (LocationManager) general.get().getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(general.get(), R.id.btnGPS);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        general.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // After a recreation the camera's photo comes back before onResume
        try (FileOutputStream out = new FileOutputStream(FileService.getTempFile("tmp.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The activity is only created and started, so onActivityResult with REQ_TAKE_PHOTO runs
        // before onResume and must still add the temp JPEG written above as an image.
        EditMoreActivity more = Robolectric.buildActivity(EditMoreActivity.class).create().start().get();
        shadowOf(more).callOnActivityResult(EditMoreActivity.REQ_TAKE_PHOTO, Activity.RESULT_OK, null);
        assertEquals(1, o.images.size());

        // The outbreak is shared through App, so clearing its diagnosis before building
        // EditTestsActivity makes that screen show the no-disease text.
        o.diagnosis = null;
        TextView tested = Robolectric.buildActivity(EditTestsActivity.class).setup().get().findViewById(R.id.txtDiseaseTested);
        assertEquals(App.getInstance().getString(R.string.str_dis_no_disease_entered), tested.getText().toString());
    }

    /**
     * Recreates the editor as the system does while the started app is in front, and lets that app
     * write its file and answer OK before the new editor resumes.
     */
    private ActivityController<EditOutbreakActivityNew> recreatedWhileAway(ActivityController<EditOutbreakActivityNew> screen,
            ShadowActivity.IntentForResult started, Uri output) throws Exception {
        Bundle state = new Bundle();
        // Follows the platform's order: pause, save state into the Bundle, stop, destroy.
        screen.pause().saveInstanceState(state).stop().destroy();
        // The new activity is created and restored from the same Bundle but not resumed yet, which
        // is when a returning result arrives.
        screen = Robolectric.buildActivity(EditOutbreakActivityNew.class).create(state).start().restoreInstanceState(state).postCreate(state);
        editor = screen.get();
        // Fills the output Uri with a 40 by 30 JPEG, as the camera or recorder app would.
        try (OutputStream out = editor.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result comes back with the request code of the started intent and no data. Only then
        // are resume and visible called and the looper drained.
        shadowOf(editor).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
        screen.resume().visible();
        idle();
        return screen;
    }

    /** A report that passes validation: pigs with fever near Kampala, African swine fever confirmed. */
    static Outbreak complete() {
        Outbreak o = new Outbreak(true);
        o.generalInfo.localityName = "Mukono";
        o.generalInfo.latitude = 0.3476;
        o.generalInfo.longitude = 32.5825;
        o.generalInfo.reportingDate = new Date();
        o.diagnosis.disease = "ASF";
        o.diagnosis.status = "CONFIRMED";
        o.diagnosis.diagnosisSource = "32";
        // One species, PIG of family SUI; tests that expect PIG rely on it being the only species.
        o.affected.species.add(new SpeciesAffected("PIG", "SUI", "D", "BACKYARD", 40, 12, 3, null, null, null));
        // Clinical sign FEV on PIG, which the draft overview shows as Fever.
        o.affected.clinicalSigns.add(new ClinicalSign("FEV", false, "PIG"));
        return o;
    }

    /** Opens the editor on this outbreak for the signed-in DVO, as the app does once it has set it. */
    private void open(Outbreak outbreak) throws Exception {
        // The outbreak is set on App before the activity is built, so the editor shows it from its
        // first page.
        signIn(DVO, DVO_PASSWORD);
        App.getInstance().outbreak = outbreak;
        editor = Robolectric.buildActivity(EditOutbreakActivityNew.class).setup().get();
    }

    /** A view on the editor's page at this position (0 general, 1 species, 2 diagnosis, ... 6 control measures), shown first. */
    private View on(int page, int id) {
        ((ViewPager) editor.findViewById(R.id.outbreakPager)).setCurrentItem(page);
        // A FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so
        // page 2 is found under "android:switcher:" + the pager id + ":2". Setting the current
        // item first makes sure that page's fragment and view exist.
        String tag = "android:switcher:" + R.id.outbreakPager + ":" + page;
        return editor.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    /** Taps the first row of the list and the action at this index in the menu it opens. */
    private static void action(OutbreaksListActivity list, int index) {
        // Tapping the first row opens an AlertDialog list. The index picks the action, and idling
        // lets the started activity or dialog appear.
        tap(((RecyclerView) list.findViewById(R.id.events_recycler_view)).getChildAt(0));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        idle();
    }

    /**
     * OK on an incomplete form must show this message as the latest toast and leave the dialog
     * open.
     */
    private static void refused(Dialog dialog, int message) {
        tap(dialog.findViewById(R.id.btnOkAdd));
        assertEquals(dialog.getContext().getString(message), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        // performClick returns false when the view has no click listener, so the assert catches a
        // tap that does nothing; idle then runs the posted work.
        assertTrue(view.performClick());
        idle();
    }

    /** Picks the suggestion with this text, as a tap on it in the drop-down does. */
    private static void pick(View autocomplete, String text) {
        // Calls the item click listener directly with the position whose SimpleEntity description
        // matches, without showing a drop-down; fails the test if no item matches.
        AutoCompleteTextView field = (AutoCompleteTextView) autocomplete;
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (((SimpleEntity) field.getAdapter().getItem(i)).description.equals(text)) {
                field.getOnItemClickListener().onItemClick(null, null, i, i);
                idle();
                return;
            }
        }
        fail("no suggestion " + text);
    }

    /** Types this text, as the user does, and waits until the drop-down shows only matching suggestions. */
    private static void type(View autocomplete, String text) throws Exception {
        AutoCompleteTextView field = (AutoCompleteTextView) autocomplete;
        field.setText(text);
        // Filtering runs asynchronously, so waitFor polls until every item left contains the text,
        // ignoring case; after PC, ELISA must have dropped out.
        waitFor(() -> {
            for (int i = 0; i < field.getAdapter().getCount(); i++) {
                if (!((SimpleEntity) field.getAdapter().getItem(i)).description.toLowerCase().contains(text.toLowerCase())) return false;
            }
            return true;
        });
    }

    /** Ticks this item in a selector's list dialog and presses its done button. */
    private static void choose(String text) {
        // Clicks every item equal to the text, then confirms with the positive button; a text with
        // no match still confirms, with nothing ticked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(text)) list.performItemClick(null, i, i);
        }
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
