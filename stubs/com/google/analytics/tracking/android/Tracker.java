package com.google.analytics.tracking.android;

import java.util.Map;

/**
 * Stand-in for the Google Analytics v3 SDK (not served by any registry here): analytics is not
 * part of this project, so nothing is sent anywhere.
 */
public class Tracker {

    public void send(Map<String, String> params) {
    }
}
