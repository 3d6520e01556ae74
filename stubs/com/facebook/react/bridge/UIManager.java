// Stand-in for React Native's UIManager: the type of the JSI module that renders views.
package com.facebook.react.bridge;

/**
 * The module that turns the JavaScript view tree into native views.
 */
public interface UIManager {
}
