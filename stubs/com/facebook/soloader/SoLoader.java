// Stand-in for SoLoader: this host carries none of the React Native native libraries, so nothing is loaded.
package com.facebook.soloader;

/**
 * Native library loader of a host without the React Native native libraries.
 */
public final class SoLoader {

    private SoLoader() {
    }

    /** Loads nothing and answers false: the library is not on this host. */
    public static boolean loadLibrary(String shortName) {
        return false;
    }
}
