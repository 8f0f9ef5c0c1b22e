/*
 * Offers a list of photo sources in a dialog and reports the tapped position to a listener set
 * through setmListener. setmListener has to be called before an item is tapped, because the click
 * handler calls mListener directly.
 */
package org.belrarix.empresi.mobile.android.activities.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.belrarix.empresi.mobile.android.R;

public class PhotoSourceChooserDialogFragment extends DialogFragment {
	OnChoosePhotoListItemListener mListener;

	public void setmListener(OnChoosePhotoListItemListener mListener) {
		this.mListener = mListener;
	}

	public interface OnChoosePhotoListItemListener {
		public void onPhotoListItemClicked(int index);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_choose_where_to_take_images_from).setItems(R.array.photo_sources,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Positions 0 and 1 of R.array.photo_sources are forwarded as they are;
						// any other position is ignored.
						switch (which) {
						case 0:
							mListener.onPhotoListItemClicked(which);
							break;
						case 1:
							mListener.onPhotoListItemClicked(which);
							break;
						}
					}
				});
		return builder.create();
	}

}
