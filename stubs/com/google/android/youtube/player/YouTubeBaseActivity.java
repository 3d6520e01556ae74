// Stand-in for the YouTube player's base activity: a plain Activity (this host has no YouTube player service).
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Activity that hosts {@link YouTubePlayerView}s; here a plain Activity.
 */
public class YouTubeBaseActivity extends Activity {
}
