// Stand-in for com.crashlytics.android.Crashlytics (crash reports, not served here): a kit that
// sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
