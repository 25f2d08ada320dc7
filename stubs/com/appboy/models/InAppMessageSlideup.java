// Stand-in for the Braze (Appboy) SDK's slide-up in-app message.
package com.appboy.models;

public class InAppMessageSlideup implements IInAppMessage {
    private final String message;

    public InAppMessageSlideup(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
