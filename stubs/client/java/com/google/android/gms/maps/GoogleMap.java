// Stand-in for the Google Maps renderer (com.google.android.gms.maps), whose host service is
// absent here: a plain view that shows each marker as a small icon. Written from the app's
// callers; only the members they use.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * Draws into the map fragment's FrameLayout: markers as a row of small ImageViews (in the order
 * added; each view's tag is its Marker, and a tap calls the marker click listener), and a line
 * of text at the bottom naming the camera target and zoom.
 */
public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final int MARKER_SIZE_DP = 40;

    private final LinearLayout markerRow;
    private final TextView cameraText;
    private OnMarkerClickListener markerClickListener;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2f;

    GoogleMap(FrameLayout root) {
        Context context = root.getContext();
        root.setBackgroundColor(0xFFE3ECEF);

        HorizontalScrollView scroller = new HorizontalScrollView(context);
        markerRow = new LinearLayout(context);
        markerRow.setOrientation(LinearLayout.HORIZONTAL);
        scroller.addView(markerRow, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroller, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        cameraText = new TextView(context);
        root.addView(cameraText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
        showCamera();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (update.zoom != null) {
            cameraZoom = update.zoom;
        }
        showCamera();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options.getPosition());
        Context context = markerRow.getContext();
        ImageView view = new ImageView(context);
        if (options.getIcon() != null) {
            view.setImageResource(options.getIcon().getResourceId());
        }
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setTag(marker);
        view.setContentDescription("marker " + marker.getPosition());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        int size = Math.round(MARKER_SIZE_DP * context.getResources().getDisplayMetrics().density);
        markerRow.addView(view, new LinearLayout.LayoutParams(size, size));
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markerRow.removeAllViews();
    }

    private void showCamera() {
        cameraText.setText(String.format(Locale.US, "%.4f, %.4f (zoom %.0f)",
                cameraTarget.latitude, cameraTarget.longitude, cameraZoom));
    }
}
