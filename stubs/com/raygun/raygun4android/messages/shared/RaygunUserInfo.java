// Stand-in for the Raygun crash-report client's user record (not served).
package com.raygun.raygun4android.messages.shared;

public class RaygunUserInfo {
    public final String identifier;

    public RaygunUserInfo(String identifier) {
        this.identifier = identifier;
    }
}
