package com.garnerex.ytd2;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;

public final class JsonHelper {

    /**
     * A null object or a missing member yields an empty string.
     */
    public static String getAsString(JsonObject object, String memberName) {
        return getAsString(object, memberName, "");
    }

    public static String getAsString(JsonObject object, String memberName, String defaultValue) {
        if (object != null && object.has(memberName)) {
            String value;
            // Members such as JSON objects, JSON null or arrays without exactly one element cannot
            // be read as a string. That error is logged and the default is returned instead.
            try {
                value = object.get(memberName).getAsString();
            } catch (UnsupportedOperationException | IllegalStateException e) {
                Crashlytics.logException(e);
                value = defaultValue;
            }
            return value;
        } else return defaultValue;
    }

}
