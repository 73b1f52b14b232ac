/*
 * Stand-in for the Google Maps renderer, which needs Google Play services that no machine here
 * has: only the members ActivityMap calls. The map is plain text: its markers and its camera.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    private final TextView view;
    private final StringBuilder markers = new StringBuilder();
    private CameraPosition camera;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public void addMarker(MarkerOptions options) {
        markers.append("Маркер: ").append(options.getTitle()).append(' ').append(options.getPosition()).append('\n');
        show();
    }

    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        show();
    }

    private void show() {
        view.setText(markers + (camera == null ? "" : "Камера: " + camera));
    }
}
