// Stand-in for React Native's TurboModule manager delegate: holds the context and packages; no native part is made on this host.
package com.facebook.react;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * Supplies TurboModules from packages. On this host the native half is never created.
 */
public abstract class ReactPackageTurboModuleManagerDelegate {

    private final ReactApplicationContext mReactApplicationContext;
    private final List<ReactPackage> mPackages;

    protected ReactPackageTurboModuleManagerDelegate(ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
        mReactApplicationContext = reactApplicationContext;
        mPackages = packages;
    }

    /** Makes the native half; not called on this host. */
    protected abstract HybridData initHybrid();

    /** Loads the app's extra native libraries before the native half is made. */
    protected void maybeLoadOtherSoLibraries() {
    }

    /**
     * Makes delegates.
     */
    public abstract static class Builder {
        protected abstract ReactPackageTurboModuleManagerDelegate build(ReactApplicationContext context, List<ReactPackage> packages);
    }
}
