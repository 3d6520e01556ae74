// Stand-in for React Native's ReactContextBaseJavaModule: base of a native module, holding its context.
package com.facebook.react.bridge;

/**
 * A native module that JavaScript reaches by its name.
 */
public abstract class ReactContextBaseJavaModule {

    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    /** The name JavaScript knows the module by. */
    public abstract String getName();
}
