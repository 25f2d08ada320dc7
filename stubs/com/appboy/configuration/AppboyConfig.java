// Stand-in for the Braze (Appboy) SDK's configuration and its builder.
package com.appboy.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings only go into a map under this stub's own keys for logging, with the accent colour kept
 * as hex text (0xFF2196F3 gives ff2196f3); nothing is checked or applied.
 */
public class AppboyConfig {
    private final Map<String, Object> settings;

    private AppboyConfig(Map<String, Object> settings) {
        this.settings = new LinkedHashMap<>(settings);
    }

    @Override
    public String toString() {
        return settings.toString();
    }

    public static class Builder {
        private final Map<String, Object> settings = new LinkedHashMap<>();

        private Builder put(String name, Object value) {
            settings.put(name, value);
            return this;
        }

        public Builder setApiKey(String v) { return put("apiKey", v); }
        public Builder setIsFirebaseCloudMessagingRegistrationEnabled(boolean v) { return put("fcmRegistration", v); }
        public Builder setFirebaseCloudMessagingSenderIdKey(String v) { return put("fcmSenderId", v); }
        public Builder setAdmMessagingRegistrationEnabled(boolean v) { return put("admRegistration", v); }
        public Builder setSessionTimeout(int v) { return put("sessionTimeout", v); }
        public Builder setHandlePushDeepLinksAutomatically(boolean v) { return put("handlePushDeepLinks", v); }
        public Builder setPushDeepLinkBackStackActivityEnabled(boolean v) { return put("pushDeepLinkBackStack", v); }
        public Builder setTriggerActionMinimumTimeIntervalSeconds(int v) { return put("triggerMinInterval", v); }
        public Builder setDisableLocationCollection(boolean v) { return put("disableLocation", v); }
        public Builder setNewsfeedVisualIndicatorOn(boolean v) { return put("newsfeedIndicator", v); }
        public Builder setDefaultNotificationAccentColor(int v) { return put("accentColor", Integer.toHexString(v)); }

        public AppboyConfig build() {
            return new AppboyConfig(settings);
        }
    }
}
