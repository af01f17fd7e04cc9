// Stand-in for Google Maps / Play services, written for this project, with only the members the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
