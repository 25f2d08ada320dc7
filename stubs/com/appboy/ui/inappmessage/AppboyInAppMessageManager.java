// Stand-in for the Braze (Appboy) SDK's in-app message manager: a stack of messages from the servers.
package com.appboy.ui.inappmessage;

import android.util.Log;

import com.appboy.models.IInAppMessage;
import com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListener;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Displaying only logs and needs no registered activity, unlike Braze; DISPLAY_LATER leaves the
 * message on top of the stack.
 */
public class AppboyInAppMessageManager {
    private static final AppboyInAppMessageManager INSTANCE = new AppboyInAppMessageManager();

    private final Deque<IInAppMessage> messages = new ArrayDeque<>();
    private IInAppMessageManagerListener customListener;

    public static AppboyInAppMessageManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomInAppMessageManagerListener(IInAppMessageManagerListener listener) {
        customListener = listener;
    }

    public synchronized void addInAppMessage(IInAppMessage message) {
        messages.push(message);
    }

    public synchronized void requestDisplayInAppMessage() {
        IInAppMessage message = messages.peek();
        if (message == null) {
            return;
        }
        InAppMessageOperation operation = (customListener == null)
                ? InAppMessageOperation.DISPLAY_NOW
                : customListener.beforeInAppMessageDisplayed(message);
        if (operation == InAppMessageOperation.DISPLAY_NOW) {
            messages.pop();
            Log.i("Appboy", "display " + message.getMessage());
        } else if (operation == InAppMessageOperation.DISCARD) {
            messages.pop();
            Log.i("Appboy", "discard " + message.getMessage());
        }
    }
}
