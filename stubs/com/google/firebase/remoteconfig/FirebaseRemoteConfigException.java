// Stand-in for Firebase Remote Config's com.google.firebase.remoteconfig.FirebaseRemoteConfigException (Firebase is not served here).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigException extends Exception {

    private final int code;

    public FirebaseRemoteConfigException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
