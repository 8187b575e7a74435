// Stand-in for io.fabric.sdk.android.Fabric (Fabric crash-report SDK, not served here): with()
// accepts the kits and starts nothing; no report leaves the device.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
