// Stand-in for React Native's autolinked PackageList: no packages are linked on this host.
package com.facebook.react;

import java.util.ArrayList;

/**
 * The packages linked into the app; none on this host.
 */
public class PackageList {

    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
