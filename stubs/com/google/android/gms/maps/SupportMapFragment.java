/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps), whose map never calls back
 * without the Play services app. Its view is a plain map-coloured area; getMapAsync hands over the
 * fragment's one GoogleMap, which keeps what is put on it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private static final int MAP_COLOR = 0xFFE8E4D8;

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(MAP_COLOR);
        return view;
    }

    /**
     * Calls back on the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
