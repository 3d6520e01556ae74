// Stand-in for React Native Fabric's CoreComponentsRegistry: registers the core components (none exist on this host).
package com.facebook.react.fabric;

/**
 * Registers React Native's core components in a factory; this host has none to register.
 */
public class CoreComponentsRegistry {

    private CoreComponentsRegistry() {
    }

    public static CoreComponentsRegistry register(ComponentFactory componentFactory) {
        return new CoreComponentsRegistry();
    }
}
