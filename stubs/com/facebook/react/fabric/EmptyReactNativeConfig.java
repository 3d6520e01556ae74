// Stand-in for React Native Fabric's EmptyReactNativeConfig: renderer settings with nothing set.
package com.facebook.react.fabric;

/**
 * Renderer settings with nothing set.
 */
public class EmptyReactNativeConfig implements ReactNativeConfig {

    public EmptyReactNativeConfig() {
    }
}
