package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' MapFragment, which draws and calls back only through the Google Play
 * services app that no machine here has. It hands its GoogleMap to onMapReady once its view
 * exists and lists each marker as a row with its title and snippet; tapping a row is a click on
 * that marker's info window.
 */
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap(this);
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private LinearLayout rows;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (rows != null)
            callback.onMapReady(map);
        else
            pending.add(callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rows = new LinearLayout(getActivity());
        rows.setOrientation(LinearLayout.VERTICAL);
        return rows;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending)
            callback.onMapReady(map);
        pending.clear();
    }

    void showMarker(final Marker marker) {
        TextView row = new TextView(getActivity());
        row.setText(marker.getTitle() + "\n" + marker.getSnippet());
        row.setPadding(20, 20, 20, 20);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.clickInfoWindow(marker);
            }
        });
        rows.addView(row);
    }
}
