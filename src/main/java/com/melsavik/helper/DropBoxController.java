package com.melsavik.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

/**
 * Dropbox account link for the backup switch of the settings. The link is an OAuth access token
 * kept in private preferences: with a token the user counts as logged in. Logging in opens the
 * Dropbox authorization page in the browser; logging out forgets the token.
 */
public class DropBoxController {

    /**
     * The app key registered with Dropbox. No key ships with the code; it is filled in for a
     * build that links Dropbox.
     */
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String AUTHORIZE_URL = "https://www.dropbox.com/oauth2/authorize";
    private static final String PREFS_NAME = "dropbox";
    private static final String PREF_ACCESS_TOKEN = "access_token";

    private static DropBoxController instance;

    private final SharedPreferences prefs;
    private Boolean loggedIn;

    private DropBoxController(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        checkLogInStatus();
    }

    public static synchronized DropBoxController getInstance(Context context) {
        if (instance == null) {
            instance = new DropBoxController(context);
        }
        return instance;
    }

    public Boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Reads the stored token again, so a link finished outside the settings screen is seen when
     * it resumes.
     */
    public void checkLogInStatus() {
        loggedIn = prefs.getString(PREF_ACCESS_TOKEN, null) != null;
    }

    /**
     * Asks the user to authorize the app on Dropbox's own page. The token comes back to the
     * redirect address; until it is stored the user stays logged out.
     */
    public void logIn(FragmentActivity activity) {
        if (loggedIn) {
            return;
        }

        Uri uri = Uri.parse(AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("client_id", APP_KEY)
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("redirect_uri", "db-" + APP_KEY + "://1/connect")
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    public void logOut() {
        prefs.edit().remove(PREF_ACCESS_TOKEN).apply();
        loggedIn = false;
    }

}
