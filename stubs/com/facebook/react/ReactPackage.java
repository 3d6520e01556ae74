// Stand-in for React Native's ReactPackage: a bundle of native modules (plain host stand-in).
package com.facebook.react;

/**
 * A bundle of native modules and view managers for the React Native host.
 */
public interface ReactPackage {
}
