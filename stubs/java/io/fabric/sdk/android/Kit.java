// Stand-in for the Fabric SDK's kit base type (io.fabric.sdk.android.Kit).
package io.fabric.sdk.android;

/**
 * A component started by Fabric.with.
 */
public abstract class Kit {
}
