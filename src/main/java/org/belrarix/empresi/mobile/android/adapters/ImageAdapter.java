/*
 * Backs a list-style widget with Image records whose files sit under one directory. setImages, add
 * and remove change the backing list and each calls notifyDataSetChanged, so the widget re-queries
 * getCount and getView. Each view's file path joins that directory with the record's fileName.
 */
package org.belrarix.empresi.mobile.android.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.model.dt.Image;

public class ImageAdapter extends BaseAdapter {

    private int mGalleryItemBackground;
    private Context mContext;
    private List<Image> mImages = new ArrayList<>();
    private File imageDir;

    /**
     * Reads the Gallery styleable once and recycles the TypedArray straight away. The first
     * attribute's resource id, or 0 when it is unset, is kept in mGalleryItemBackground.
     */
    public ImageAdapter(Context context, File baseDir) {
        mContext = context;
        this.imageDir = baseDir;

        TypedArray a = context.obtainStyledAttributes(R.styleable.Gallery);

        mGalleryItemBackground = a.getResourceId(0, 0);

        a.recycle();
    }


    public List<Image> getImages() {
        return mImages;
    }

    /**
     * The passed list is kept by reference, so later add and remove calls change the caller's list
     * too.
     */
    public void setImages(List<Image> images) {
        mImages = images;
        notifyDataSetChanged();
    }

    public void add(Image image) {
        mImages.add(image);
        notifyDataSetChanged();
    }

    /**
     * A position outside 0 to size minus 1 throws IndexOutOfBoundsException from List.remove
     * before any refresh happens.
     */
    public void remove(int position) {
        mImages.remove(position);
        notifyDataSetChanged();
    }

    public int getCount() {
        return mImages.size();
    }

    public Image getItem(int position) {
        return mImages.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Each call builds a new ImageView and leaves convertView unused; for example, fileName
     * photo1.jpg resolves to baseDir/photo1.jpg.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Image image = mImages.get(position);

        ImageView imageView = new ImageView(mContext);
        imageView.setImageURI(Uri.fromFile(new File(imageDir, image.fileName)));

        return imageView;
    }

}
