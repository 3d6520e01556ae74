// Stand-in for React Native Fabric's ComponentFactory: where component registries put their components (plain host stand-in).
package com.facebook.react.fabric;

/**
 * Collects the components the Fabric renderer can make.
 */
public class ComponentFactory {

    public ComponentFactory() {
    }
}
