/*
 * Stand-in for the Google Maps renderer, which needs Google Play services that no machine here
 * has: only the members ActivityMap calls. The map is plain text: its markers and its camera.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
