// Stand-in for the YouTube player interface: its callbacks and settings (no player exists on this host).
package com.google.android.youtube.player;

/**
 * A video player and its callbacks.
 */
public interface YouTubePlayer {

    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    /** Loads the video without playing it. */
    void cueVideo(String videoId);

    /**
     * Player controls styles.
     */
    enum PlayerStyle {
        MINIMAL
    }

    /**
     * Reasons a video fails.
     */
    enum ErrorReason {
        UNKNOWN
    }

    /**
     * Something that can set up a player (a {@link YouTubePlayerView}).
     */
    interface Provider {
    }

    /**
     * Told whether setting up a player worked.
     */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    /**
     * Told the state of the loaded video.
     */
    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /**
     * Told playback events.
     */
    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }
}
