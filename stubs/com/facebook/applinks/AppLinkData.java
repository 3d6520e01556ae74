// Stand-in for Facebook app links: there is never a deferred app link, so the handler is told null.
package com.facebook.applinks;

import android.content.Context;

/**
 * Deferred app link data; none exists here.
 */
public class AppLinkData {

    private AppLinkData() {
    }

    /**
     * Told the deferred app link, or null when there is none.
     */
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    /** Tells the handler at once that there is no deferred app link. */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        if (completionHandler != null) {
            completionHandler.onDeferredAppLinkDataFetched(null);
        }
    }
}
