/*
 * Alerts are identified by ordinal, so reordering these constants changes their meaning.
 */
package com.android.game;

public enum CPAlertType {
    UNKNOWN,
    GOOGLE_DISCONNECTED,
    OVERWRITE_WARNING,
    PLEASE_WAIT,
    INTERNET_PROBLEM,
    GOOGLE_DISABLED,
    SAVE_CORRUPT
}
