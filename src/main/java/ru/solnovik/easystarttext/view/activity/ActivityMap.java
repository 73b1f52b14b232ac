/*
 * Shows one named place on a Google map, with a custom marker and the camera moved to it. onCreate
 * reads the name and the coordinates, which arrive as text extras, and asks the map fragment for
 * its map. The map arrives later in onMapReady, which reads the fields set before that request.
 * The toolbar shows a fixed title and a back control that acts as the device Back key.
 */
package ru.solnovik.easystarttext.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ru.solnovik.easystarttext.R;

public class ActivityMap extends AppCompatActivity implements OnMapReadyCallback {
    private static final String LOG_TAG = "EasyStartText+";
    Toolbar toolbar;
    String name;
    /**
     * Degrees of latitude and longitude, parsed from the "lat" and "lng" extras. Both fall back to
     * 0 together.
     */
    double lat, lng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        initialization();


        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        try {
            lat = Double.parseDouble(intent.getStringExtra("lat"));
            lng = Double.parseDouble(intent.getStringExtra("lng"));
        } catch (Exception e) {
            lat = 0;
            lng = 0;
        }

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng coordinates = new LatLng(lat, lng);

        // The marker drawable must be a bitmap for this cast. It is scaled to 80 by 100 pixels,
        // without filtering, before it becomes the marker icon.
        Bitmap b = ((BitmapDrawable)getResources().getDrawable(R.drawable.marker)).getBitmap();
        Bitmap smallMarker = Bitmap.createScaledBitmap(b, 80, 100, false);
        googleMap.addMarker(new MarkerOptions()
                .position(coordinates)
                .title(name)
                .icon(BitmapDescriptorFactory.fromBitmap(smallMarker)));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lat, lng))      // Sets the center of the map to the marker
                .zoom(15)                   // Sets the zoom
                .tilt(20)                   // Sets the tilt of the camera to 20 degrees
                .build();                   // Creates a CameraPosition from the builder
        // Animates, rather than jumps, from the map's starting view to the centred marker.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void initialization() {
        initToolbar();

    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView title = (TextView) toolbar.findViewById(R.id.text_title);
        title.setText("Карта");
        title.setTextColor(getResources().getColor(R.color.blue));

        ImageView imageView = (ImageView) toolbar.findViewById(R.id.logo_image);
        imageView.setImageResource(R.drawable.icon_service);

        // The toolbar's back text runs the same path as the device Back key, closing this screen.
        TextView backPress = (TextView) toolbar.findViewById(R.id.back_press);
        backPress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
