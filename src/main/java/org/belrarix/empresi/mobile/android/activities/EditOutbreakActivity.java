/*
 * Hosts the outbreak editor as five tabs, each running its own activity, all editing the outbreak
 * held by App. Menu actions and the back key first call bindToModel on the current tab's activity,
 * so its form values reach that shared model before it is shown in the overview, saved to the
 * database or validated. A failed validation switches to the tab and field that the validator
 * names. On back, changes are found by comparing the model's JSON with the stored copy, and the
 * user is asked whether to save.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.obleria.droidlfv2.binding.BindableActivity;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.application.AppPreferences;
import org.belrarix.empresi.mobile.android.services.FileService;
import org.belrarix.empresi.mobile.android.services.OutbreakValidator;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

public class EditOutbreakActivity extends TabActivity {
	static final String TAG = "EditOutbreakActivity";
	
	/**
	 * Captured when the activity is constructed; the save, validate and quit paths read
	 * App.getInstance().outbreak afresh instead of using this field.
	 */
	private Outbreak outbreak = App.getInstance().outbreak;
	private OutbreakValidator validator = new OutbreakValidator();
	private AppPreferences prefs = App.getInstance().preferences;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.edit_outbreak);
        
        Resources res = getResources(); 
        TabHost tabHost = getTabHost(); 
        TabHost.TabSpec spec;      
        Intent intent; 
        
        String titleSuffix = App.getInstance().getString(R.string.new_outbreak);
        // The title is picked in order: draft, then sent, then notification (a null isNotification
        // counts as false), else a new outbreak. Only the new-outbreak case clears the temp
        // directory.
        if (outbreak.isDraft()) titleSuffix = App.getInstance().getString(R.string.edit_draft); 
		else if (outbreak.isSent()) titleSuffix = App.getInstance().getString(R.string.sent_event);
		else if (outbreak.isNotification != null && outbreak.isNotification) {					
			// For a notification, the pilot id picks the label: PILOT_MALI gives adt_event, and
			// any other id gives dvo_event.
			titleSuffix = prefs.idPilot.equals(AppPreferences.PILOT_MALI) ? App.getInstance()
					.getString(R.string.adt_event) : App.getInstance()
					.getString(R.string.dvo_event);
		} else { 
			// clean temp dir
			  FileService.cleanTempDir();
		}
        // Appends to the existing title, giving "<title> - <suffix>".
        setTitle(getTitle() + " - " + titleSuffix);
        
        /* Create an intent to launch an Activity for the tab */

        // General tab
        intent = new Intent().setClass(this, EditGeneralActivity.class);
        // Tab tags are what notifyValidationError passes to setCurrentTabByTag, so
        // validator.tabHeader must equal one of them, such as "Lab.Tests", to select a tab.
        spec = tabHost.newTabSpec("General");        
        spec.setContent(intent);     
        spec.setIndicator("General", res.getDrawable(R.drawable.ic_tab_general));
        tabHost.addTab(spec);

        // Species tab
        intent = new Intent().setClass(this, EditSpeciesActivity.class);
        spec = tabHost.newTabSpec("Species");
        spec.setContent(intent);
        spec.setIndicator("Species", res.getDrawable(R.drawable.ic_tab_species));
        tabHost.addTab(spec);

        // Diagnosis tab
        intent = new Intent().setClass(this, EditDiagnosisActivity.class);
        spec = tabHost.newTabSpec("Diagnosis");
        spec.setContent(intent);
        spec.setIndicator("Diagnosis", res.getDrawable(R.drawable.ic_tab_diagnosis));
        tabHost.addTab(spec);

        // Lab tests tab
        intent = new Intent().setClass(this, EditTestsActivity.class);
        spec = tabHost.newTabSpec("Lab.Tests");
        spec.setContent(intent);
        spec.setIndicator("Lab.Tests", res.getDrawable(R.drawable.ic_tab_labtest));
        tabHost.addTab(spec);
        
        // Other tab
        intent = new Intent().setClass(this, EditMoreActivity.class);
        spec = tabHost.newTabSpec("Other");
        spec.setContent(intent);
        spec.setIndicator("Other", res.getDrawable(R.drawable.ic_tab_other));
        tabHost.addTab(spec);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.outbreak_menu, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.mnu_overview: {
			// Bind form data to the model and start OverviewActivity
			((BindableActivity) getCurrentActivity()).bindToModel();
			Intent intent = new Intent(this, OverviewActivity.class);			               
			// The outbreak field is also passed as an extra under this key.
			intent.putExtra("org.belrarix.empresi.android.Outbreak", outbreak);               
			this.startActivity(intent);
			return true;
		}
		case R.id.mnu_save: {
			((BindableActivity) getCurrentActivity()).bindToModel();
			// Saves the freshly bound model; either way the editor stays open and only a toast
			// reports the result.
			boolean saved = App.getDatabaseManager().saveOutbreak(App.getInstance().outbreak); 
			String strMessage = saved ? App.getInstance().getString(R.string.str_event_saved_draft_folder) : App.getInstance().getString(R.string.str_event_unable_saved);			
			Toast.makeText(this, strMessage, Toast.LENGTH_SHORT).show();
			return true;
		}
		// Send and validate share this path, so both bind the current tab and then run the
		// validator.
		case R.id.mnu_send:
		case R.id.mnu_validate: {
			((BindableActivity) getCurrentActivity()).bindToModel();
			boolean success = validator.validate(this, App.getInstance().outbreak);
			if (!success) {
				notifyValidationError(validator);
				return true;
			} else {
				Toast toast = Toast.makeText(this, App.getInstance().getString(R.string.str_event_formally_correct), Toast.LENGTH_LONG);
				toast.show();
			}
			return true;
		}
		default: return super.onOptionsItemSelected(item);
		}
	}

	private void notifyValidationError(OutbreakValidator validator) {
		Toast toast = Toast.makeText(this, validator.message, Toast.LENGTH_LONG);
		toast.show();
		// The tab is switched first so that getCurrentView searches the tab holding the failing
		// field.
		getTabHost().setCurrentTabByTag(validator.tabHeader);

		// A fieldId of 0 means the validator named no field, so only the tab changes.
		if (validator.fieldId == 0) return;
		View focussedView = getTabHost().getCurrentView().findViewById(validator.fieldId);
		if (focussedView == null) return;
		focussedView.requestFocus(View.FOCUS_DOWN, null);
	}
    
    /**
     * The dialog is built on the current tab's activity, so that tab's form is bound before the
     * check.
     */
    @Override
	public void onBackPressed() {
    	createQuitDialog(getCurrentActivity());
    }
    
    protected static void createQuitDialog(final Activity activity) {
    	((BindableActivity) activity).bindToModel();
    	// Binding comes before isUnsaved so the comparison sees the latest form values; when
    	// nothing differs, the activity finishes without asking.
    	if (!isUnsaved()) {
    		activity.finish();
    		return;
    	}
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Not cancelable, so the user must answer yes or no and cannot dismiss the dialog with
		// back.
		builder
			.setMessage(App.getInstance().getString(R.string.save_changes))
			.setCancelable(false)
			.setPositiveButton(App.getInstance().getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					boolean saved = App.getDatabaseManager().saveOutbreak(App.getInstance().outbreak); 
					Toast toast = Toast.makeText(activity, App.getInstance().getString(saved ? R.string.event_saved : R.string.str_event_unable_saved), Toast.LENGTH_SHORT);
					toast.show();
					// A failed save keeps the screen open, so the edits are not lost.
					if (saved) activity.finish();
				}
			})
			.setNegativeButton(App.getInstance().getString(R.string.no), new DialogInterface.OnClickListener() {
				// Finishes without saving; the shared model is not reloaded here, so it still
				// holds the bound edits.
				public void onClick(DialogInterface dialog,int id) {
	    			dialog.cancel();
	    			Toast toast = Toast.makeText(activity, App.getInstance().getString(R.string.changes_discarded), Toast.LENGTH_SHORT);
	    			toast.show();
					activity.finish();
				}
			});

		builder.create().show();
	} 
    
    private static boolean isUnsaved() {
    	Outbreak model = App.getInstance().outbreak;
    	// An outbreak not found by uid has never been stored, so it always counts as unsaved.
    	Outbreak saved = App.getDatabaseManager().findOutbreakById(model.uid);
    	if (saved == null) return true;
    	// Any difference in the serialized JSON strings, even one in field order, counts as an
    	// unsaved change.
    	return !saved.toJSON().equals(model.toJSON());
    }
}
