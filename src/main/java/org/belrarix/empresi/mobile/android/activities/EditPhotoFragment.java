/*
 * Lets the user attach photos and videos to the outbreak record held by App. A photo comes from
 * the camera or a document picker, and a video from the camera; each is written into one temporary
 * media directory. The Photo button saves the outbreak and opens a source chooser, whose choice
 * starts the camera or, once storage read permission is granted, the picker. onActivityResult
 * scales a photo to a timestamped JPEG or checks the recorded video, appends an entry to the
 * matching adapter, selects it and opens its edit dialog. onResume rebuilds both adapters over
 * outbreak.images and outbreak.videos, and onPause writes the view values back through Binder.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.Toast;

import com.obleria.droidlfv2.binding.BindableActivity;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.utils.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.dialogs.ImageDialog;
import org.belrarix.empresi.mobile.android.activities.dialogs.PhotoSourceChooserDialogFragment;
import org.belrarix.empresi.mobile.android.activities.dialogs.VideoDialog;
import org.belrarix.empresi.mobile.android.adapters.ImageAdapter;
import org.belrarix.empresi.mobile.android.adapters.VideoAdapter;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.FileService;
import org.belrarix.empresi.mobile.android.services.RootViewInterface;
import org.belrarix.empresi.mobile.model.dt.Image;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.belrarix.empresi.mobile.model.dt.Video;

/**
 * Serves three roles: the target that Binder fills and wires, a RootViewInterface through
 * rootView, and the listener that receives the chooser's photo source choice.
 */
public class EditPhotoFragment extends Fragment implements BindableActivity, RootViewInterface,
                                                            PhotoSourceChooserDialogFragment.OnChoosePhotoListItemListener {

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult, where 1, 2
     * and PICK_IMAGE_REQUEST_CODE (4112) have to stay distinct.
     */
    public static final int REQ_TAKE_PHOTO = 1;
    public static final int REQUEST_VIDEO_CAPTURE = 2;
    /**
     * Checked only in onRequestPermissionsResult, not in the activity result switch.
     */
    public static final int PERMISSIONS_READ_EXTERNAL_STORAGE_FOR_A_PHOTO = 1111;

    static final String TAG = "EditPhotoActivity";

    public View rootView;

    /**
     * Holds every temporary media file: the staging photo, scaled JPEGs and recorded videos. File
     * names are joined to it by plain string concatenation.
     */
    private final static String TMP_IMAGES_DIR = FileService.getDir(FileService.TMPFILE_PATH);
    /**
     * Single staging file shared by camera capture and picker copies, so only one photo is staged
     * at a time.
     */
    private final static String TMP_PHOTO_PATH = TMP_IMAGES_DIR + "tmp.jpg";
    public static final int PICK_IMAGE_REQUEST_CODE = 4112;
    private final static String LOG_TAG = EditPhotoFragment.class.getSimpleName();

    private ImageAdapter mImageAdapter;
    private VideoAdapter mVideoAdapter;

    /**
     * Captured from App when the fragment is constructed. If App.getInstance().outbreak is later
     * replaced, this field still points at the old object, while btnCamera$onClick saves the App's
     * current one.
     */
    private Outbreak outbreak = App.getInstance().outbreak;
    private Gallery gallery;
    private Gallery galleryVideo;
    /**
     * Set by btnCameraVideo$onClick, stored by onSaveInstanceState, restored in onCreateView and
     * read when the REQUEST_VIDEO_CAPTURE result arrives.
     */
    private String videoPath;

    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public  EditPhotoFragment newInstance(int sectionNumber) {
        // Builds a separate fragment that carries the section number in its arguments bundle; the
        // instance this is called on is left unchanged.
        EditPhotoFragment fragment = new EditPhotoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.edit_photos, container, false);
        // A recording may still be running when the activity was recreated.
        if (savedInstanceState != null) videoPath = savedInstanceState.getString("videoPath");

        // gallery and galleryVideo are not assigned anywhere else here, so this lookup must run
        // before bindToUI, which dereferences both.
        Binder.findComponents(this, rootView);
        Binder.registerListeners(this, rootView);

        return rootView;

    }

    /**
     * Event bound to the Photo button
     *
     */
    public void btnCamera$onClick() {

        //Save before we go for an image or video
        bindToModel();
        // bindToModel above first copies the view values into the model, so this save writes the
        // current form state.
        App.getDatabaseManager().saveOutbreak(App.getInstance().outbreak);
        PhotoSourceChooserDialogFragment photosourceChooser = new PhotoSourceChooserDialogFragment();
        // onPhotoListItemClicked treats index 0 as the camera and 1 as the picker; any other index
        // does nothing.
        photosourceChooser.setmListener(this::onPhotoListItemClicked);
        photosourceChooser.show(getActivity().getSupportFragmentManager(), "Photo Source Fragment");

    }

    public void useCameraToTakePhoto() {
        File imageFile = new File(TMP_PHOTO_PATH);
        // Removing a stale staging file lets onActivityResult take the file's existence as proof
        // that the camera wrote a new photo.
        imageFile.delete();

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app receives a FileProvider content URI rather than a file path; the
        // authority string has to match the provider declared for the app.
        Uri photoURI = FileProvider.getUriForFile(getActivity(), "org.belrarix.empresi.mobile.android.fileprovider",
                imageFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // On Lollipop and older the URI is also placed in ClipData with read and write grant
        // flags, so the camera app is permitted to write to it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            takePictureIntent.setClipData(ClipData.newRawUri("", photoURI));
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        startActivityForResult(takePictureIntent, REQ_TAKE_PHOTO);
    }

    public void getPhotoFromGallery() {

        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream,
        // filtered to image MIME types; the chosen URI returns as the result intent's data.
        Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);

        photoPickerIntent.setType("image/*");

        startActivityForResult(photoPickerIntent, PICK_IMAGE_REQUEST_CODE);

    }
    /**
     * Event bound to the Video button
     *
     */
    public void btnCameraVideo$onClick() {
        // The millisecond timestamp gives each recording its own file, unlike the single photo
        // staging file, so earlier videos in the directory stay in place.
        videoPath = TMP_IMAGES_DIR + "myVideo_" + System.currentTimeMillis() + ".mp4";
        File mediaFile = new File(videoPath);
        // Clears any file with that name, so the file's existence after the result shows that the
        // recorder wrote it.
        mediaFile.delete();

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // As for photos, the recorder gets a content URI; a file URI to another app throws on
        // Android 7 and later.
        Uri fileUri = FileProvider.getUriForFile(getActivity(), "org.belrarix.empresi.mobile.android.fileprovider",
                mediaFile);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            intent.setClipData(ClipData.newRawUri("", fileUri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }


        int limitKB = 600; // Size in KB
        int durationSeconds = 20; // 20 sec
        int videoQuality = 0; // 0 -> low quality - 1 -> high quality
        int resolution = 0;

        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // 600 * 1024 = 614400 bytes. The recording app enforces the size and duration limits; this
        // code only passes them on.
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, limitKB * 1024); // Convert KB to bytes
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationSeconds);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoQuality);
        intent.putExtra("resolution", resolution);
        startActivityForResult(intent, REQUEST_VIDEO_CAPTURE);
    }



    /**
     * Dispatches on the request code; codes not listed are ignored after the superclass call. Each
     * successful photo or video ends as a new last adapter entry with its edit dialog open, while
     * failures and non-OK results only show a toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, requestCode + " returned code yet given is " + PICK_IMAGE_REQUEST_CODE);

        super.onActivityResult(requestCode, resultCode, data);
        // After a recreation the result comes before onResume, which builds the adapters.
        if (mImageAdapter == null) bindToUI();

        switch(requestCode) {
            case PICK_IMAGE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Log.d(LOG_TAG, "(Fragment) The image path is: " + getRealImagePathFromUri(data.getData()));
                        Log.d(LOG_TAG, "The TMP_PHOTO_PATH: " + TMP_PHOTO_PATH);
                        // dest is the shared staging file. After the copy below, dest.exists() is
                        // the test that the picked file could be read.
                        File dest = new File(TMP_PHOTO_PATH);

                        // An unresolved URI yields "", and FileInputStream rejects that with
                        // FileNotFoundException, an IOException, so it ends in the toast below. A
                        // null result intent throws NullPointerException instead, which shows the
                        // same toast.
                        File source = new File(getRealImagePathFromUri(data.getData()));
                        EditPhotoFragment.copyImageFile(source, dest);


                        // check if image exists
                        if(!dest.exists()) {

                            Toast.makeText(getActivity(),
                                    App.getInstance().getString(R.string.str_pho_error_orientation), Toast.LENGTH_SHORT).show();

                        }else { // if it's ok, scale the picked photo into the images dir

                            // genera il filename come timestamp
                            String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";
                            // A pick at time t gives the name t + ".jpg" inside TMP_IMAGES_DIR.
                            // The Image stores only that name, and deleteImage resolves it against
                            // the same directory.
                            String dst = TMP_IMAGES_DIR + filename;

                            // crea una bitmap scalata ad una dimensione massima di 800px
                            ImageUtils.scaleByWidth(getRealImagePathFromUri(data.getData()), dst, 800, 60);

                            //  viene caricata l'anteprima dell'immagine scalata nella galleria
                            mImageAdapter.add(new Image(filename, null));
                            // The new entry is last, at getCount() - 1. The same index selects it
                            // in the gallery and opens its dialog, so the user can edit it
                            // straight away.
                            gallery.setSelection(mImageAdapter.getCount() - 1, true);
                            showImageEditDialog(mImageAdapter.getCount() - 1);
                            // The staging copy is removed. The scaling above reads the resolved
                            // source path, and the file kept is the scaled one named in the Image.
                            dest.delete();
                        }

                    } catch (IOException e) {
                        // Covers copy failures, including an unreadable or unresolved source path.
                        Toast.makeText(getActivity(),
                                App.getInstance().getString(R.string.str_pho_error_orientation), Toast.LENGTH_SHORT).show();
                        Log.d(LOG_TAG, "The is a problem copying picking picture: " + e.toString());
                    } catch (NullPointerException e) {
                        Toast.makeText(getActivity(),
                                App.getInstance().getString(R.string.str_pho_error_orientation), Toast.LENGTH_SHORT).show();
                        Log.d(LOG_TAG, "There is a problem picking a photo " + e.toString());
                    }

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancel and any other non-OK code show the same "not taken" toast.
                    Toast.makeText(getActivity(),
                                   App.getInstance().getString(R.string.str_pho_picture_no_taken),
                                   Toast.LENGTH_SHORT)
                            .show();
                } else{
                    Toast.makeText(getActivity(),
                                   App.getInstance().getString(R.string.str_pho_picture_no_taken),
                                   Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case REQ_TAKE_PHOTO: // -1 = Activity.RESULT_OK
                if (resultCode == Activity.RESULT_OK) {

                    // check if image exists
                    File imageFile = new File(TMP_PHOTO_PATH);
                    // A missing staging file means the camera reported OK without writing to the
                    // URI. The return leaves onActivityResult at once, and no other case has work
                    // left.
                    if(!imageFile.exists()) {

                        Toast.makeText(getActivity(),
                                       App.getInstance().getString(R.string.str_pho_error_orientation), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // genera il filename come timestamp
                    String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";
                    // Same naming as the picker path: the scaled copy, at most 800 px wide, gets a
                    // fresh timestamped name, and tmp.jpg is deleted afterwards.
                    String dst = TMP_IMAGES_DIR + filename;

                    // crea una bitmap scalata ad una dimensione massima di 800px
                    ImageUtils.scaleByWidth(TMP_PHOTO_PATH, dst, 800, 60);

                    //  viene caricata l'anteprima dell'immagine scalata nella galleria
                    mImageAdapter.add(new Image(filename, null));
                    gallery.setSelection(mImageAdapter.getCount() - 1, true);
                    showImageEditDialog(mImageAdapter.getCount() - 1);
                    // Frees the staging path for the next capture; useCameraToTakePhoto also
                    // deletes it before starting.
                    imageFile.delete();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(),
                                   App.getInstance().getString(R.string.str_pho_picture_no_taken),
                                   Toast.LENGTH_SHORT)
                            .show();
                } else{
                    Toast.makeText(getActivity(),
                                   App.getInstance().getString(R.string.str_pho_picture_no_taken),
                                   Toast.LENGTH_SHORT)
                            .show();
                }

            break;
            case REQUEST_VIDEO_CAPTURE:
                // Depends on videoPath having been set by btnCameraVideo$onClick, and kept in the
                // saved state if the activity was recreated meanwhile.
                if (resultCode == Activity.RESULT_OK) {
                   //Video is saved in videoPath
                    File videoFile = new File(videoPath);
                    // The file's existence is the test that the recorder wrote to the given URI.
                    if(!videoFile.exists()) {

                        Toast.makeText(getActivity(),
                                App.getInstance().getString(R.string.str_pho_video_error_orientation), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Only the file name is stored, and the recording stays where it is, without
                    // copying or scaling. deleteVideo joins the name to TMP_IMAGES_DIR.
                    mVideoAdapter.add(new Video(videoFile.getName(), null));
                    galleryVideo.setSelection(mVideoAdapter.getCount() - 1, true);
                    showVideoEditDialog(mVideoAdapter.getCount() - 1);

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(),
                            App.getInstance().getString(R.string.str_pho_picture_no_taken),
                            Toast.LENGTH_SHORT)
                            .show();
                } else{
                    Toast.makeText(getActivity(),
                            App.getInstance().getString(R.string.str_pho_picture_no_taken),
                            Toast.LENGTH_SHORT)
                            .show();
                }

                break;
        }
    }

    /**
     *  Cancella l'immagine nella posizione indicata dal parametro position.
     *  Vengono cancellati sia il file su disco che la corrispondente miniatura nella galleria.
     *  @param position La posizione dell'elemento da cancellare
     *
     */
    public void deleteImage(int position) {
        // The item is read before it is removed, because its name is needed to build the path of
        // the file to delete.
        new File(TMP_IMAGES_DIR + mImageAdapter.getItem(position).fileName).delete();
        mImageAdapter.remove(position);
    }

    /**
     * position is an index into the adapter's current list, the same index that
     * showImageEditDialog receives.
     */
    public Image getImage(int position) {
        return mImageAdapter.getItem(position);
    }


    private void showImageEditDialog(int position) {
        ImageDialog dialog = new ImageDialog(this, position, TMP_IMAGES_DIR);
        // Back presses and outside taps do not close it, so it closes only through its own
        // controls.
        dialog.setCancelable(false);
        dialog.show();
    }

    public void deleteVideo(int position) {
        // Same order as deleteImage: the file is deleted first using the stored name, then the
        // adapter entry is removed.
        new File(TMP_IMAGES_DIR + mVideoAdapter.getItem(position).fileName).delete();
        mVideoAdapter.remove(position);
    }

    public Video getVideo(int position) {
        return mVideoAdapter.getItem(position);
    }


    private void showVideoEditDialog(int position) {
        VideoDialog dialog = new VideoDialog(this, position, TMP_IMAGES_DIR);
        // Not cancelable, the same as the image dialog.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the recording path across activity recreation, so the video result can still
        // locate the file.
        outState.putString("videoPath", videoPath);
    }

    public void onPause() {
        super.onPause();

        // Writing the views back on every pause keeps the outbreak current before the camera, the
        // picker or another screen takes over.
        bindToModel();
    }

    public void onResume(){
        super.onResume();

        // New adapters are built on each resume, so the galleries reflect outbreak.images and
        // outbreak.videos as they are at that moment.
        bindToUI();
    }

    @Override
    public void bindToModel() {
        Binder.bindToModel(this);
    }

    @Override
    public void bindToUI() {


        // ########### GALLERY FOR PICTURE THUMBNAILS #############
        mImageAdapter = new ImageAdapter(getActivity().getApplicationContext(), FileService.getDirAsFile(FileService.TMPFILE_PATH));

        // set onItemClick action
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The gallery position equals the adapter index that the dialog and getImage use.
                showImageEditDialog(position);
            }
        });

        // The data is set before the adapter is attached, so the gallery's first layout already
        // shows the outbreak's images.
        mImageAdapter.setImages(outbreak.images);
        gallery.setAdapter(mImageAdapter);

        // ########### GALLERY FOR VIDEO THUMBNAILS #############

        mVideoAdapter = new VideoAdapter(getActivity().getApplicationContext(), FileService.getDirAsFile(FileService.TMPFILE_PATH));

        //set onItemClick action
        galleryVideo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                showVideoEditDialog(position);
            }
        });

        mVideoAdapter.setVideos(outbreak.videos);
        galleryVideo.setAdapter(mVideoAdapter);

        // Binder's own field binding runs last, after both galleries have their adapters.
        Binder.bindToUI(this);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onPhotoListItemClicked(int index) {
        // The camera needs no runtime check here because access goes through FileProvider grants.
        // The picker needs READ_EXTERNAL_STORAGE; when it is missing, a request is made, and a
        // grant later opens the picker through onRequestPermissionsResult.
        switch (index){
            case 0: //Use camera to take a photo
                useCameraToTakePhoto();
                break;
            case 1:
                if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {

                        // Explain why the permission is needed, then request it.
                        Toast.makeText(getActivity(), "You have to allow EMA-i to access your Device storate to pick photos", Toast.LENGTH_SHORT).show();
                        // Both branches make the same request; the rationale branch only adds a
                        // toast before it.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                PERMISSIONS_READ_EXTERNAL_STORAGE_FOR_A_PHOTO);

                    } else {

                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                PERMISSIONS_READ_EXTERNAL_STORAGE_FOR_A_PHOTO);

                        // PERMISSIONS_READ_EXTERNAL_STORAGE_FOR_A_PHOTO is an
                        // app-defined int constant. The callback method gets the
                        // result of the request.
                    }
                }else{
                    // Permission is already granted, so the picker opens at once.
                    getPhotoFromGallery();
                }
                break;
        }

    }



    /**
     * Returns a file path for a picked URI, or an empty string when a document URI cannot be
     * resolved. For a document URI, the document ID is split on ':' and the second part is looked
     * up as an _ID in external MediaStore images, reading the DATA column. For example, an ID
     * "image:42" looks up "42".
     */
    public String getRealImagePathFromUri(Uri contentUri) {

        String filePath = "";

        if(DocumentsContract.isDocumentUri(getActivity(), contentUri)){
            String wholeID = DocumentsContract.getDocumentId(contentUri);

            // Split at colon, use second item in the array
            Log.e("wholeID", wholeID);
            String[] splits = wholeID.split(":");
            // An ID with no colon or with several colons is not looked up and leaves the empty
            // result; a trailing colon also gives one part, because split drops trailing empty
            // strings.
            if (splits.length == 2) {
                String id = splits[1];

                String[] column = {MediaStore.Images.Media.DATA};

                // where id is equal to
                String sel = MediaStore.Images.Media._ID + "=?";

                Cursor cursor = getActivity().
                        getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                column, sel, new String[]{id}, null);

                int columnIndex = cursor.getColumnIndex(column[0]);
                // A false moveToFirst means no matching row, which leaves the empty result; only
                // the first row's DATA value is used.
                if(cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }


        } else {
            // For a non-document URI, the path component is returned as is; for a content URI this
            // is the URI's path, not necessarily a file on disk.
            filePath =  contentUri.getPath();
        }
        return filePath;
    }


    /**
     * Copies the whole file in 1024-byte chunks and replaces any existing destination; an
     * IOException reaches the caller. For a 2500-byte file, read returns 1024, 1024 and 452, then
     * -1, which ends the loop.
     */
    public static void copyImageFile(File sourceFile, File destFile) throws IOException {
        InputStream is = new FileInputStream(sourceFile);
        try {
            // The output is opened inside the input's try, so a failing FileOutputStream still
            // closes the input, and each stream closes even if a read or write throws.
            OutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) > 0)
                    out.write(buf, 0, len);
            } finally {
                out.close();
            }
        } finally {
            is.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the storage request is handled. A grant opens the picker, while a denial or an
        // empty result array does nothing further.
        switch (requestCode) {
            case PERMISSIONS_READ_EXTERNAL_STORAGE_FOR_A_PHOTO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted lets pick a photo!
                    getPhotoFromGallery();

                }
                return;
            }
        }
    }
}
