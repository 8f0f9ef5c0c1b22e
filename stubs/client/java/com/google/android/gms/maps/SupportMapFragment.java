// Stand-in for the Google Maps renderer (com.google.android.gms.maps), whose host service is
// absent here: a plain view that shows each marker as a small icon. Written from the app's
// callers; only the members they use.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment (declared in a layout) whose view is a plain FrameLayout drawn by GoogleMap.
 */
public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        map = new GoogleMap(root);
        deliverPending();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    /**
     * Calls back on the main thread, posted, once the fragment's view exists (at once if it
     * exists already).
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (map != null) {
            deliverPending();
        }
    }

    private void deliverPending() {
        final GoogleMap ready = map;
        Handler main = new Handler(Looper.getMainLooper());
        for (final OnMapReadyCallback callback : pending) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(ready);
                }
            });
        }
        pending.clear();
    }
}
