// Stand-in for React Native's JSIModuleProvider: what makes a JSI module of type T.
package com.facebook.react.bridge;

/**
 * Makes a JSI module of type T.
 */
public interface JSIModuleProvider<T> {
}
