package org.belrarix.empresi.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.obleria.droidlfv2.binding.BindableActivity;

import java.util.ArrayList;
import java.util.List;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.application.AppPreferences;
import org.belrarix.empresi.mobile.android.services.FileService;
import org.belrarix.empresi.mobile.android.services.MyFragmentAdapter;
import org.belrarix.empresi.mobile.android.services.OutbreakValidator;
import org.belrarix.empresi.mobile.android.services.RootViewInterface;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

/**
 * The outbreak editor: the seven Edit*Fragment pages in a ViewPager, over the outbreak held in
 * App.getInstance().outbreak. Callers set that outbreak before starting it; a notification passes
 * the extra "uid" instead, and the stored outbreak with that id is loaded here.
 */
public class EditOutbreakActivityNew extends AppCompatActivity implements BindableActivity {
	static final String TAG = "EditOutbreakActivityNew";

	private OutbreakValidator validator = new OutbreakValidator();
	private AppPreferences prefs = App.getInstance().preferences;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments read App.getInstance().outbreak when they are constructed, including the
		// ones the framework rebuilds in super.onCreate, so the outbreak is set first.
		String uid = getIntent().getStringExtra("uid");
		if (uid != null && savedInstanceState == null) {
			Outbreak stored = App.getDatabaseManager().findOutbreakById(uid);
			if (stored != null) {
				App.getInstance().outbreak = stored;
				App.getDatabaseManager().downloadAttachments(uid);
			}
		}
		if (App.getInstance().outbreak == null) App.getInstance().outbreak = new Outbreak(true);
		Outbreak outbreak = App.getInstance().outbreak;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_outbreak_new);

		String titleSuffix = getString(R.string.new_outbreak);
		if (outbreak.isDraft()) titleSuffix = getString(R.string.edit_draft);
		else if (outbreak.isSent()) titleSuffix = getString(R.string.sent_event);
		else if (outbreak.isNotification != null && outbreak.isNotification) {
			titleSuffix = AppPreferences.PILOT_MALI.equals(prefs.idPilot) ? getString(R.string.adt_event) : getString(R.string.dvo_event);
		} else if (savedInstanceState == null) {
			// clean temp dir
			FileService.cleanTempDir();
		}
		setTitle(getTitle() + " - " + titleSuffix);

		// The order gives the validator's page numbers: 0 general, 1 species, 2 diagnosis.
		fragments.add(page(0, new EditGeneralFragment().newInstance(0)));
		fragments.add(page(1, new EditSpeciesFragment().newInstance(1)));
		fragments.add(page(2, new EditDiagnosisFragment().newInstance(2)));
		fragments.add(page(3, new EditSamplesFragment().newInstance(3)));
		fragments.add(page(4, new EditTestsFragment().newInstance(4)));
		fragments.add(page(5, new EditPhotoFragment().newInstance(5)));
		fragments.add(page(6, new EditControlMeasuresFragment().newInstance(6)));

		pager = (ViewPager) findViewById(R.id.outbreakPager);
		pager.setAdapter(new MyFragmentAdapter(getSupportFragmentManager(), fragments));
	}

	/**
	 * After a recreation the pager's fragments come back from the FragmentManager under the
	 * adapter's tag; those are the ones on screen.
	 */
	private Fragment page(int position, Fragment fresh) {
		Fragment restored = getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.outbreakPager + ":" + position);
		return restored != null ? restored : fresh;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.outbreak_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.mnu_overview: {
			bindToModel();
			Intent intent = new Intent(this, OverviewActivity.class);
			intent.putExtra("org.belrarix.empresi.android.Outbreak", App.getInstance().outbreak);
			String lang = getResources().getConfiguration().locale.getLanguage();
			if (!lang.equals("fr") && !lang.equals("es")) lang = "en";
			intent.putExtra("lang", lang);
			startActivity(intent);
			return true;
		}
		case R.id.mnu_save: {
			bindToModel();
			boolean saved = App.getDatabaseManager().saveOutbreak(App.getInstance().outbreak);
			String strMessage = saved ? getString(R.string.str_event_saved_draft_folder) : getString(R.string.str_event_unable_saved);
			Toast.makeText(this, strMessage, Toast.LENGTH_SHORT).show();
			return true;
		}
		// Send and validate share this branch and both run the same validation.
		case R.id.mnu_send:
		case R.id.mnu_validate: {
			bindToModel();
			if (!validator.validate(this, App.getInstance().outbreak)) {
				notifyValidationError(validator);
			} else {
				Toast.makeText(this, getString(R.string.str_event_formally_correct), Toast.LENGTH_LONG).show();
			}
			return true;
		}
		default: return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows the message, moves to the failing page and focuses the field there, when that page
	 * has it.
	 */
	private void notifyValidationError(OutbreakValidator validator) {
		Toast.makeText(this, validator.message, Toast.LENGTH_LONG).show();
		pager.setCurrentItem(validator.tabPosition);

		if (validator.fieldId == 0) return;
		View root = ((RootViewInterface) fragments.get(validator.tabPosition)).getRootView();
		if (root == null) return;
		View focussedView = root.findViewById(validator.fieldId);
		if (focussedView == null) return;
		focussedView.requestFocus(View.FOCUS_DOWN, null);
	}

	@Override
	public void onBackPressed() {
		EditOutbreakActivity.createQuitDialog(this);
	}

	/**
	 * Binds every page that has a view, so the model holds the edits of all pages.
	 */
	@Override
	public void bindToModel() {
		for (Fragment fragment : fragments) {
			if (fragment.getView() != null) ((BindableActivity) fragment).bindToModel();
		}
	}

	@Override
	public void bindToUI() {
		for (Fragment fragment : fragments) {
			if (fragment.getView() != null) ((BindableActivity) fragment).bindToUI();
		}
	}

	/**
	 * Results of requests the pages start through the activity (such as the location settings
	 * dialog) are passed on to them; the support library already delivers the ones a fragment
	 * starts itself, whose request codes carry the fragment's index in the upper bits.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode >> 16) != 0) return;
		for (Fragment fragment : fragments) {
			if (fragment.isAdded()) fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if ((requestCode >> 16) != 0) return;
		for (Fragment fragment : fragments) {
			if (fragment.isAdded()) fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
