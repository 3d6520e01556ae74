// Stand-in for the Facebook SDK entry point: initialisation does nothing observable (no app id here).
package com.facebook;

/**
 * SDK switches that set nothing up and send nothing.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void setAutoInitEnabled(boolean enabled) {
    }

    public static void fullyInitialize() {
    }
}
