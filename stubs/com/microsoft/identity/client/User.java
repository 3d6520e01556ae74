// Stand-in for MSAL's User: a cached Microsoft account (none is ever cached here).
package com.microsoft.identity.client;

/**
 * A Microsoft account known to the app.
 */
public class User {

    private final String mName;
    private final String mDisplayableId;

    User(String name, String displayableId) {
        mName = name;
        mDisplayableId = displayableId;
    }

    public String getName() {
        return mName;
    }

    /** The account's sign-in name, usually its email address. */
    public String getDisplayableId() {
        return mDisplayableId;
    }
}
