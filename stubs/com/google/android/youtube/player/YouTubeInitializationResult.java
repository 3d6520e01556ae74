// Stand-in for the YouTube player's initialisation result: the player service is missing on this host.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Why a player could not be set up.
 */
public enum YouTubeInitializationResult {

    /** No YouTube player service on this device. */
    SERVICE_MISSING;

    /** False: the user can do nothing here to get a player service. */
    public boolean isUserRecoverableError() {
        return false;
    }

    /** A dialog naming the error. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
