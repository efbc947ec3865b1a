// Stand-in for the Appodeal ads SDK: shows no ads.
package com.appodeal.ads;

import android.app.Activity;
import android.util.Log;

/** Accepts the ad calls and never loads or shows an ad. */
public final class Appodeal {

    private static final String TAG = "Appodeal";

    private Appodeal() {
    }

    public static void initialize(Activity activity, String appKey, int adTypes, boolean consent) {
        // Ignores the key, ad types and consent flag; the real SDK starts up with them.
        Log.d(TAG, "initialize: ads are disabled in this build");
    }

    public static void cache(Activity activity, int adTypes) {
        // Nothing to load.
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }
}
