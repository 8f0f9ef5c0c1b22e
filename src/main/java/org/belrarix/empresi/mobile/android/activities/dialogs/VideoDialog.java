/*
 * Plays one of EditPhotoFragment's videos, chosen by position, from the given directory with media
 * controls, and lets the user edit its description or delete it. The constructor starts playback
 * and shows any existing description. OK writes the text back into the fragment's Video at the
 * same position, and delete asks the fragment to remove that video.
 */
package org.belrarix.empresi.mobile.android.activities.dialogs;

import android.app.Dialog;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obleria.droidlfv2.binding.Binder;

import java.io.File;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.EditPhotoFragment;
import org.belrarix.empresi.mobile.model.dt.Video;

public class VideoDialog extends Dialog {

	private VideoView videoVideo;
	private EditText txtVideoDs;

	private int position;
	private EditPhotoFragment mFragment;

	public VideoDialog(Fragment fragment, int position, String directory) {
		super(fragment.getActivity());
		this.position = position;
		mFragment = (EditPhotoFragment) fragment;
		setTitle(fragment.getString(R.string.str_pho_video_details));
		this.setContentView(R.layout.edit_video_dialog);
		Binder.findComponents(this);
		MediaController mc = new MediaController(getContext());
		mc.setAnchorView(videoVideo);
		// position has to index an existing video of the fragment; both buttons use the same index
		// again later.
		Video video = mFragment.getVideo(position);
		videoVideo.setMediaController(mc);
		videoVideo.setVideoURI(Uri.fromFile(new File(directory, video.fileName)));
		videoVideo.requestFocus();
		videoVideo.start();
		if (video.description != null) {
			txtVideoDs.setText(video.description);
		}
		Binder.registerListeners(this, null);
	}

	public void btnOkVideo$onClick() {
		// Writes straight into the fragment's Video object; an empty field stores "" rather than
		// keeping the previous null.
		mFragment.getVideo(position).description = txtVideoDs.getText().toString();
		this.cancel();
	}

	public void btnDeleteVideo$onClick() {
		mFragment.deleteVideo(position);
		this.cancel();
	}
}
