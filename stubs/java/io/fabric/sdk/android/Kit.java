// Stand-in for io.fabric.sdk.android.Kit (Fabric crash-report SDK, not served here): the base of
// the kits handed to Fabric.with. Nothing is collected or sent.
package io.fabric.sdk.android;

public abstract class Kit {
}
