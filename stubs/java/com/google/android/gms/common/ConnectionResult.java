// Stand-in for Google Maps / Play services, written for this project, with only the members the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
