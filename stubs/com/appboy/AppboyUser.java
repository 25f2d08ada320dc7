// Stand-in for the Braze (Appboy) SDK's user: keeps and logs its custom attributes.
package com.appboy;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppboyUser {
    private final Map<String, Object> attributes = new HashMap<>();

    AppboyUser() {
    }

    public void setCustomUserAttribute(String key, String value) { set(key, value); }
    public void setCustomUserAttribute(String key, long value) { set(key, value); }
    public void setCustomUserAttribute(String key, float value) { set(key, value); }
    public void setCustomUserAttribute(String key, boolean value) { set(key, value); }

    private synchronized void set(String key, Object value) {
        attributes.put(key, value);
        Log.i("Appboy", "setCustomUserAttribute " + key + "=" + value);
    }
}
