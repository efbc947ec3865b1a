// Stand-in for the Fabric SDK: base type of the kits handed to Fabric.with.
package io.fabric.sdk.android;

/** A component that Fabric.with registers. */
public abstract class Kit {

    /** Returns a short name used in log messages. */
    public String getIdentifier() {
        // Real kits each define their own identifier.
        return getClass().getSimpleName();
    }
}
