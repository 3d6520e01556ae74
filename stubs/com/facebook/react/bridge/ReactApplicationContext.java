// Stand-in for React Native's ReactApplicationContext: the app context of the React Native host.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The application context as the React Native host hands it to modules.
 */
public class ReactApplicationContext extends ContextWrapper {

    public ReactApplicationContext(Context context) {
        super(context);
    }
}
