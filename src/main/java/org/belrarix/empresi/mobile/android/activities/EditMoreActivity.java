/*
 * Edits the outbreak's treatments and control measures and captures photos for it. onCreate finds
 * the widgets and preselects the two selectors from the outbreak's id lists. The camera writes to
 * a fixed temporary file. onActivityResult scales that file into a timestamped JPEG in the same
 * temporary directory and adds it to the gallery adapter that bindToUI builds from
 * outbreak.images.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.Toast;

import com.obleria.droidlfv2.binding.BindableActivity;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.utils.ImageUtils;
import com.obleria.droidlfv2.widgets.MultipleSimpleItemSelector;

import java.io.File;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.adapters.ImageAdapter;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.FileService;
import org.belrarix.empresi.mobile.model.dt.Image;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

public class EditMoreActivity extends AppCompatActivity implements BindableActivity {

    public static final int REQ_TAKE_PHOTO = 1;
    static final String TAG = "EditMoreActivity";
    private static final String TMP_IMAGES_DIR = FileService.getDir(FileService.TMPFILE_PATH);
    private static final String TMP_PHOTO_PATH = FileService.getDir(FileService.TMPFILE_PATH) + "tmp.jpg";
    Outbreak outbreak = App.getInstance().outbreak;
    private ImageAdapter mImageAdapter;
    private Gallery gallery;
    private MultipleSimpleItemSelector cmpTreatments;
    private MultipleSimpleItemSelector cmpCMeasures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_control_measures);

        // Must run before the selectors are used just below, since they are null until Binder
        // fills them.
        Binder.findComponents(this);
        cmpTreatments.setSelectedIds(App.getInstance().outbreak.treatments);
        cmpCMeasures.setSelectedIds(App.getInstance().outbreak.controlMeasures);
        Binder.registerListeners(this, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bindToModel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindToUI();
    }

    public void btnCamera$onClick() {
        // The previous temporary photo is removed first, so the existence check in
        // onActivityResult reflects this capture rather than an older one.
        File tmpFile = new File(TMP_PHOTO_PATH);
        tmpFile.delete();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A content URI, as EditPhotoFragment gives the camera; a file URI to another app throws
        // on Android 7 and later.
        Uri photoURI = FileProvider.getUriForFile(this, "org.belrarix.empresi.mobile.android.fileprovider", tmpFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // On Lollipop and earlier, EXTRA_OUTPUT alone does not pass the URI grant to the camera,
        // so the URI is attached as ClipData with read and write flags.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            intent.setClipData(ClipData.newRawUri("", photoURI));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        startActivityForResult(intent, REQ_TAKE_PHOTO);
    }

    public void btnAddTreatment$onClick() {
        cmpTreatments.showAddDialog();
    }

    public void btnAddCMeasure$onClick() {
        cmpCMeasures.showAddDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_TAKE_PHOTO) {
            // After a recreation the result comes before onResume, which builds the adapter.
            if (mImageAdapter == null) bindToUI();
            if (resultCode == RESULT_OK) {
                File tmp = new File(TMP_PHOTO_PATH);
                if (!tmp.exists()) {
                    Toast.makeText(this, App.getInstance().getString(R.string.str_pho_error_orientation), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Names are millisecond timestamps, so photos from separate results get distinct
                // files.
                String fileName = System.currentTimeMillis() + ".jpg";

                String destFile = TMP_IMAGES_DIR + fileName;
                // Writes a copy scaled by width to 800 beside the other images. Only the file name
                // goes into the Image, because the adapter is built on the temporary directory.
                ImageUtils.scaleByWidth(TMP_PHOTO_PATH, destFile, 800, 60);
                mImageAdapter.add(new Image(fileName, null));
                // Selects the new last item so the added photo is shown.
                gallery.setSelection(mImageAdapter.getCount() - 1, true);
                tmp.delete();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, App.getInstance().getString(R.string.str_pho_picture_no_taken), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, App.getInstance().getString(R.string.str_pho_picture_no_taken), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The scaled file is deleted before the entry is removed, because its name is read from the
     * adapter item at that position.
     */
    public void deleteImage(int position) {
        File file = new File(TMP_IMAGES_DIR + mImageAdapter.getItem(position).fileName);
        file.delete();
        mImageAdapter.remove(position);
    }

    public Image getImage(int position) {
        return mImageAdapter.getItem(position);
    }

    @Override
    public void bindToModel() {
        // No changes to the model.
    }

    @Override
    public void bindToUI() {
        // A new adapter is made on each resume and filled from outbreak.images; onActivityResult
        // and deleteImage both depend on it existing.
        mImageAdapter = new ImageAdapter(this, FileService.getDirAsFile(FileService.TMPFILE_PATH));
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        mImageAdapter.setImages(outbreak.images);
        gallery.setAdapter(mImageAdapter);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the shared quit dialog instead of closing the activity directly.
        EditOutbreakActivity.createQuitDialog(this);
    }
}
