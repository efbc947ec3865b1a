// Stand-in for the Answers analytics kit: logs events locally.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/** Writes events to the device log instead of sending them. */
public class Answers extends Kit {

    private static final String TAG = "Answers";
    private static Answers instance;

    public Answers() {
        synchronized (Answers.class) {
            if (instance == null) {
                instance = this;
            }
        }
    }

    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    public void logCustom(CustomEvent event) {
        // Only logs; the real kit queues the event for the Answers backend.
        Log.d(TAG, "Event: " + event);
    }
}
