// Stand-in for Google Maps / Play services, written for this project, with only the members the app calls.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Screen to map conversion for one camera position, in Web Mercator with 256 px tiles: the world
 * is 256 * 2^zoom px wide and the camera target sits at the centre of the screen.
 */
public final class Projection {
	static final double TILE_SIZE = 256;
	// Mercator cannot reach the poles; this is the latitude where the square world ends.
	private static final double MAX_LATITUDE = 85.05112878;

	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public LatLng fromScreenLocation(Point point) {
		double worldSize = TILE_SIZE * Math.pow(2, camera.zoom);
		double x = worldX(camera.target.longitude) * worldSize + (point.x - width / 2.0);
		double y = worldY(camera.target.latitude) * worldSize + (point.y - height / 2.0);
		double longitude = x / worldSize * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
		return new LatLng(latitude, longitude);
	}

	int width() {
		return width;
	}

	int height() {
		return height;
	}

	/** Longitude as a fraction of the world width, 0 at -180. */
	static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Latitude as a fraction of the world height, 0 at the top. */
	static double worldY(double latitude) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		double sin = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
