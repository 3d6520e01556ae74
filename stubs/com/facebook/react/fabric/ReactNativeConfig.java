// Stand-in for React Native Fabric's ReactNativeConfig: settings read by the Fabric renderer.
package com.facebook.react.fabric;

/**
 * Settings of the Fabric renderer.
 */
public interface ReactNativeConfig {
}
