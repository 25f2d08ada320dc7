// Stand-in for the Braze (Appboy) SDK's user: logs its custom attributes.
package com.appboy;

import android.util.Log;

/**
 * Attributes are only logged, never stored or sent as Braze does.
 */
public class AppboyUser {
    AppboyUser() {
    }

    public void setCustomUserAttribute(String key, String value) { set(key, value); }
    public void setCustomUserAttribute(String key, long value) { set(key, value); }
    public void setCustomUserAttribute(String key, float value) { set(key, value); }
    public void setCustomUserAttribute(String key, boolean value) { set(key, value); }

    private void set(String key, Object value) {
        Log.i("Appboy", "setCustomUserAttribute " + key + "=" + value);
    }
}
