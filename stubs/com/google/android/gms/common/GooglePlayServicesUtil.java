// Stand-in for Google Play services (not served by any registry here): the stand-in is always present.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS in this stub, unlike Google Play services, which returns an error code
		// when the services are missing.
		return ConnectionResult.SUCCESS;
	}
}
