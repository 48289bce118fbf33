package net.valmetro.otera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * お寺情報登録画面から開く画面。渡された "latitude"/"longitude"（なければ日本全体）の地図をタップして
 * ピンを置き、決定で double の "latitude" と "longitude" を返す
 */
public class LocationSelectActivity extends Activity implements OnMapReadyCallback, GoogleMap.OnMapClickListener {

    private MapView mMapView;
    private GoogleMap mGoogleMap;
    /** ピンの位置（未設定は null） */
    LatLng point;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_select);
        setTitle("地図で指定");
        if (getIntent().hasExtra("latitude") && getIntent().hasExtra("longitude")) {
            point = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
        }
        mMapView = findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (point == null) {
                    new AlertDialog.Builder(LocationSelectActivity.this)
                            .setTitle("お知らせ")
                            .setMessage("ピンを設定してください")
                            .setPositiveButton("OK", null).show();
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("latitude", point.latitude);
                intent.putExtra("longitude", point.longitude);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        MapsInitializer.initialize(this);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        mGoogleMap.setOnMapClickListener(this);
        if (point != null) {
            showPin();
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
        } else {
            // ピンがなければ日本全体
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.0, 138.5), 5f));
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        point = latLng;
        showPin();
    }

    private void showPin() {
        mGoogleMap.clear();
        mGoogleMap.addMarker(new MarkerOptions().position(point)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_otera)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
