package com.android.game;

import com.appboy.models.IInAppMessage;
import com.appboy.ui.inappmessage.InAppMessageOperation;
import com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListener;

/**
 * Lets the engine decide whether an in-app message is displayed now, later or discarded.
 */
public class CustomInAppMessageManagerListener implements IInAppMessageManagerListener {
    private final GameActivity activity;

    public CustomInAppMessageManagerListener(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage) {
        // The engine answers with an ordinal of InAppMessageOperation.
        int preference = IAMMessageManagerBridgeJNI.getInAppMessageDisplayPreference();
        InAppMessageOperation operation = InAppMessageOperation.values()[preference];

        activity.logDebug("CustomInAppMessageManagerListener:: " + operation + " " + inAppMessage.getMessage());

        return operation;
    }
}
