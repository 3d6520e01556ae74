// Stand-in for React Native's ViewManagerRegistry: holds the host's view managers.
package com.facebook.react.uimanager;

import java.util.ArrayList;
import java.util.List;

/**
 * The view managers the renderer can use.
 */
public final class ViewManagerRegistry {

    private final List<Object> mViewManagers;

    public ViewManagerRegistry(List<?> viewManagers) {
        mViewManagers = new ArrayList<Object>(viewManagers);
    }
}
