/*
 * Backs a list-style widget with Video records stored under one directory. setVideos, add and
 * remove change the backing list and call notifyDataSetChanged. getView builds a VideoView from
 * the directory plus each record's fileName, sized for a Gallery cell and given the styled item
 * background.
 */
package org.belrarix.empresi.mobile.android.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.model.dt.Video;

public class VideoAdapter extends BaseAdapter {

    private int mGalleryItemBackground;
    private Context mContext;
    private List<Video> mVideos = new ArrayList<>();
    private File videoDir;

    /**
     * The first Gallery styleable attribute supplies the item background resource, or 0 when it is
     * unset, which getView applies. The TypedArray is recycled as soon as it has been read.
     */
    public VideoAdapter(Context context, File baseDir) {
        mContext = context;
        this.videoDir = baseDir;

        TypedArray a = context.obtainStyledAttributes(R.styleable.Gallery);

        mGalleryItemBackground = a.getResourceId(0, 0);

        a.recycle();
    }

    public List<Video> getVideos() {
        return mVideos;
    }

    /**
     * The passed list is kept by reference, so later add and remove calls also change the caller's
     * list.
     */
    public void setVideos(List<Video> videos) {
        mVideos = videos;
        notifyDataSetChanged();
    }

    public void add(Video video) {
        mVideos.add(video);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        mVideos.remove(position);
        notifyDataSetChanged();
    }

    public int getCount() {
        return mVideos.size();
    }

    public Video getItem(int position) {
        return mVideos.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Each call creates a new VideoView sized 140 by 105 pixels through Gallery.LayoutParams. The
     * view is only pointed at its file URI; playback is not started here.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Video video = mVideos.get(position);

        VideoView videoView = new VideoView(mContext);
        videoView.setVideoURI(Uri.fromFile(new File(videoDir, video.fileName)));
        videoView.setLayoutParams(new Gallery.LayoutParams(140,105));
        videoView.setBackgroundResource(mGalleryItemBackground);

        return videoView;
    }

}
