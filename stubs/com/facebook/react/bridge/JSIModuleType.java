// Stand-in for React Native's JSIModuleType: kinds of JSI modules.
package com.facebook.react.bridge;

/**
 * Kinds of JSI modules.
 */
public enum JSIModuleType {
    UIManager
}
