// Stand-in for React Native's JSIModulePackage: lists the JSI modules of an app.
package com.facebook.react.bridge;

import java.util.List;

/**
 * Lists an app's JSI modules.
 */
public interface JSIModulePackage {
    List<JSIModuleSpec> getJSIModules(ReactApplicationContext reactApplicationContext, JavaScriptContextHolder jsContext);
}
