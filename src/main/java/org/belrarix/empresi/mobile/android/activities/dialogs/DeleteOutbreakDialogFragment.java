/*
 * Builds a yes/no alert for one outbreak. Each button calls back into the host activity through
 * the listener cast in onAttach, which runs before the dialog is created. Only a yes passes on the
 * outbreak id, read from the arguments.
 */
package org.belrarix.empresi.mobile.android.activities.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.belrarix.empresi.mobile.android.R;

/**
 * Asks to confirm the deletion of the outbreak whose id is the "OUT_BREAK_SID" argument. The
 * answer goes to the host activity, which must implement DeleteOutbreakDialogListener.
 */
public class DeleteOutbreakDialogFragment extends DialogFragment {

	public static final String OUT_BREAK_SID = "OUT_BREAK_SID";

	DeleteOutbreakDialogListener mListener;

	public interface DeleteOutbreakDialogListener {
		public void onDeleteOutbreakDialogPositiveClick(DialogFragment dialog, String outbreakSid);

		public void onDeleteOutbreakDialogNegativeClick(DialogFragment dialog);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host activity that does not implement the listener fails here with a
		// ClassCastException, on attach rather than on a later click.
		mListener = (DeleteOutbreakDialogListener) context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The id is read once and captured as final for the positive callback; without an
		// arguments bundle this line throws.
		final String sid = getArguments().getString(OUT_BREAK_SID);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.delete_outbreak_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The fragment itself is passed, so the host can dismiss it or tell
						// dialogs apart.
						mListener.onDeleteOutbreakDialogPositiveClick(DeleteOutbreakDialogFragment.this, sid);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onDeleteOutbreakDialogNegativeClick(DeleteOutbreakDialogFragment.this);
					}
				});
		return builder.create();
	}

}
