// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Play services, not served
// here): the map stand-in in com.google.android.gms.maps is always present, so the check answers
// SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
