// Stand-in for Google Maps / Play services, written for this project, with only the members the app calls.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;
	private final float anchorU;
	private final float anchorV;
	private final float infoWindowAnchorU;
	private final float infoWindowAnchorV;
	private final boolean flat;
	private boolean visible = true;
	private boolean infoWindowShown;

	/**
	 * Made by GoogleMap.addMarker, which keeps it in its list.
	 */
	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
		infoWindowAnchorU = options.infoWindowAnchorU;
		infoWindowAnchorV = options.infoWindowAnchorV;
		flat = options.flat;
	}

	public void setPosition(LatLng latLng) {
		position = latLng;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * Closes any other open window and asks the map's adapter for this one's view, as the map does
	 * each time a window is shown.
	 */
	public void showInfoWindow() {
		if (!visible || !map.getMarkers().contains(this)) {
			return;
		}
		for (Marker other : map.getMarkers()) {
			if (other != this) {
				other.hideInfoWindow();
			}
		}
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		if (adapter != null && adapter.getInfoWindow(this) == null) {
			adapter.getInfoContents(this);
		}
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible) {
			infoWindowShown = false;
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void remove() {
		infoWindowShown = false;
		map.getMarkers().remove(this);
	}

	// Getter for tests.
	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
