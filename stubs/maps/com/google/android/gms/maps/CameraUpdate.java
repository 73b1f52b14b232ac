/*
 * Stand-in for the Google Maps renderer, which needs Google Play services that no machine here
 * has: only the members ActivityMap calls. The map is plain text: its markers and its camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
