// Stand-in for React Native's ReactApplication: the application that hands out the app's React Native host.
package com.facebook.react;

/**
 * An application that holds the app's React Native host.
 */
public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
