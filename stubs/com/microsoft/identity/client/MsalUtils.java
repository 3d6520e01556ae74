// Stand-in for MSAL's browser lookup: finds an installed Chrome package (with or without Custom Tabs support).
package com.microsoft.identity.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Finds the browser that an interactive Microsoft sign-in would open.
 */
public final class MsalUtils {

    private static final String CHROME_PACKAGE = "com.android.chrome";
    private static final String CUSTOM_TABS_SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService";

    private MsalUtils() {
    }

    /** The Chrome package if it is installed, else null. */
    public static String getChromePackage(Context context) {
        try {
            context.getPackageManager().getPackageInfo(CHROME_PACKAGE, 0);
            return CHROME_PACKAGE;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The Chrome package if it is installed and offers Custom Tabs, else null. */
    public static String getChromePackageWithCustomTabSupport(Context context) {
        if (getChromePackage(context) == null) {
            return null;
        }
        Intent service = new Intent(CUSTOM_TABS_SERVICE_ACTION).setPackage(CHROME_PACKAGE);
        return context.getPackageManager().queryIntentServices(service, 0).isEmpty() ? null : CHROME_PACKAGE;
    }
}
