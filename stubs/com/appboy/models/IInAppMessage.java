// Stand-in for the Braze (Appboy) SDK's in-app message type.
package com.appboy.models;

public interface IInAppMessage {
    String getMessage();
}
