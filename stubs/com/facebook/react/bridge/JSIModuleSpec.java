// Stand-in for React Native's JSIModuleSpec: a JSI module's type and provider.
package com.facebook.react.bridge;

/**
 * Describes one JSI module: its type and what makes it.
 */
public interface JSIModuleSpec {
    JSIModuleType getJSIModuleType();

    JSIModuleProvider<?> getJSIModuleProvider();
}
