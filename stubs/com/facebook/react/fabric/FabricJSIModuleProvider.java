// Stand-in for React Native Fabric's JSI module provider: holds what the Fabric UIManager would be made from (plain host stand-in).
package com.facebook.react.fabric;

import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.uimanager.ViewManagerRegistry;

/**
 * Provider of the Fabric UIManager, from the context, components, settings and view managers.
 */
public class FabricJSIModuleProvider implements JSIModuleProvider<UIManager> {

    private final ReactApplicationContext mReactApplicationContext;
    private final ComponentFactory mComponentFactory;
    private final ReactNativeConfig mConfig;
    private final ViewManagerRegistry mViewManagerRegistry;

    public FabricJSIModuleProvider(ReactApplicationContext reactApplicationContext, ComponentFactory componentFactory,
                                   ReactNativeConfig config, ViewManagerRegistry viewManagerRegistry) {
        mReactApplicationContext = reactApplicationContext;
        mComponentFactory = componentFactory;
        mConfig = config;
        mViewManagerRegistry = viewManagerRegistry;
    }
}
