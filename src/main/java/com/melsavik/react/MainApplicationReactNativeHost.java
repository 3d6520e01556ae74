/*
 * Configures the React Native host for the application: developer support off, "index" as the
 * JavaScript entry module, packages taken from PackageList, and TurboModules created through
 * MainApplicationTurboModuleManagerDelegate. It also supplies a JSI module package whose single
 * spec provides the Fabric UIManager. When the runtime requests that provider, core and
 * application components are registered in one ComponentFactory. That factory is then paired with
 * the current instance manager's view managers to build the Fabric provider.
 */
package com.melsavik.react;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.EmptyReactNativeConfig;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.uimanager.ViewManagerRegistry;

import java.util.ArrayList;
import java.util.List;

public class MainApplicationReactNativeHost extends ReactNativeHost {
  public MainApplicationReactNativeHost(Application application) {
    super(application);
  }

  @Override
  public boolean getUseDeveloperSupport() {
    // Developer support stays off in every build, so the packaged JavaScript bundle is loaded
    // rather than a development server.
    return false;
  }

  @Override
  protected List<ReactPackage> getPackages() {
    @SuppressWarnings("UnnecessaryLocalVariable")
    List<ReactPackage> packages = new PackageList(this).getPackages();
    return packages;
  }

  @Override
  protected String getJSMainModuleName() {
    // Name of the entry module that the JavaScript bundle starts from.
    return "index";
  }

  @Override
  protected ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
    // Gives the runtime the builder that creates the TurboModule delegate for this host's
    // packages.
    return new MainApplicationTurboModuleManagerDelegate.Builder();
  }

  @Override
  protected JSIModulePackage getJSIModulePackage() {
    return new JSIModulePackage() {
      @Override
      public List<JSIModuleSpec> getJSIModules(
        final ReactApplicationContext reactApplicationContext,
        final JavaScriptContextHolder jsContext) {
        final List<JSIModuleSpec> specs = new ArrayList<>();

        specs.add(
          new JSIModuleSpec() {
            @Override
            public JSIModuleType getJSIModuleType() {
              // Marks this spec as the UIManager, so the runtime takes its provider for rendering.
              return JSIModuleType.UIManager;
            }

            @Override
            public JSIModuleProvider<UIManager> getJSIModuleProvider() {
              // Core components register first, and the application's own components are added to
              // the same factory; calling MainComponentsRegistry.register also loads its native
              // library through that class's static block.
              final ComponentFactory componentFactory = new ComponentFactory();
              CoreComponentsRegistry.register(componentFactory);
              MainComponentsRegistry.register(componentFactory);
              // View managers already known to the instance manager are wrapped in a registry, so
              // Fabric can resolve them by name.
              final ReactInstanceManager reactInstanceManager = getReactInstanceManager();
              ViewManagerRegistry viewManagerRegistry =
                new ViewManagerRegistry(
                  reactInstanceManager.getOrCreateViewManagers(reactApplicationContext));
              return new FabricJSIModuleProvider(
                reactApplicationContext, componentFactory, new EmptyReactNativeConfig(), viewManagerRegistry);
            }
          });

        return specs;
      }
    };
  }
}
