// Stand-in for com.google.android.gms.maps.MapsInitializer (Play services maps, not served here):
// the stand-in map needs no setup, so initialize only answers SUCCESS.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
