// Stand-in for the Fabric SDK: records the kits locally and logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/** Registers kits; nothing is sent anywhere. */
public final class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    /** Logs each kit as started and returns nothing useful beyond that. */
    public static void with(Context context, Kit... kits) {
        if (kits == null) {
            return;
        }
        for (Kit kit : kits) {
            if (kit != null) {
                // Kits are only logged; the real Fabric.with initializes each kit and returns the
                // Fabric instance.
                Log.d(TAG, "Kit started locally: " + kit.getIdentifier());
            }
        }
    }
}
