// Stand-in for React Native's ReactInstanceManager: the host's runtime manager; it has no view managers here.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the React Native instance of a host. The packages of this host give no view managers.
 */
public class ReactInstanceManager {

    private final List<ReactPackage> mPackages;

    ReactInstanceManager(List<ReactPackage> packages) {
        mPackages = packages;
    }

    /** The view managers of the packages: none on this host. */
    public List<Object> getOrCreateViewManagers(ReactApplicationContext reactApplicationContext) {
        return new ArrayList<>();
    }
}
