package com.brinedor.weather.widget.utils;

import android.util.Log;

/**
 * Plain stand-in for an analytics service, which is not had here: each event goes to the log
 * under the tag "EventTracker".
 */
public class EventTracker {
    public static void logEvent(String event) {
        // Tests count events by this tag and exact message, so keep both unchanged.
        Log.i("EventTracker", event);
    }
}
