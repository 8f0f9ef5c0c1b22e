/*
 * Shows one photo from an EditPhotoFragment with an editable description. The constructor loads
 * the image at the given position from the folder path plus its file name. Ok writes the text back
 * to that image and Delete asks the fragment to remove it, and both then close the dialog.
 */
package org.belrarix.empresi.mobile.android.activities.dialogs;

import android.app.Dialog;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ImageView;

import com.obleria.droidlfv2.binding.Binder;

import java.io.File;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.EditPhotoFragment;
import org.belrarix.empresi.mobile.model.dt.Image;

public class ImageDialog extends Dialog {

    private EditText txtPhotoDs;

    private ImageView imgPhoto;

    private EditPhotoFragment mFragment;

    private int position;

    public ImageDialog(Fragment fragment, int position, String path) {
        super(fragment.getActivity());

        this.position = position;
        this.mFragment = (EditPhotoFragment) fragment;

        setTitle(fragment.getString(R.string.str_pho_photo_details));
        setContentView(R.layout.edit_image_dialog);

        Binder.findComponents(this);

        Image img = mFragment.getImage(position);

        imgPhoto.setImageURI(Uri.fromFile(new File(path, img.fileName)));

        // A null description leaves the field as the layout defines it.
        if (img.description != null)
            txtPhotoDs.setText(img.description);
        

        Binder.registerListeners(this, null);
    }

    public void btnOk$onClick() {
        // The position is fixed at construction, so it must still point at the same image when Ok
        // is pressed.
        mFragment.getImage(this.position).description = txtPhotoDs.getText().toString();

        cancel();
    }

    public void btnDelete$onClick() {
        mFragment.deleteImage(this.position);
        cancel();
    }

}
