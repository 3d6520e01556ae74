package com.melsavik.widgets.subscription;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * A looping, silent video that fills this whole view: the video keeps its proportions and is
 * enlarged until no empty band is left, and what overflows the view is cut off. The video is set
 * with setVideoURI; without one, resume and pause only report the position.
 */
public class VideoOverflowView extends FrameLayout {

    private final OverflowVideoView mVideoView;

    public VideoOverflowView(Context context) {
        this(context, null);
    }

    public VideoOverflowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoOverflowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mVideoView = new OverflowVideoView(context);
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setVideoURI(Uri uri) {
        mVideoView.setVideoURI(uri);
    }

    /**
     * Plays from the given position, in milliseconds.
     */
    public void resume(int position) {
        mVideoView.seekTo(position);
        mVideoView.start();
    }

    /**
     * Pauses and returns the position reached, in milliseconds, for a later resume.
     */
    public int pause() {
        int position = mVideoView.getCurrentPosition();
        mVideoView.pause();
        return position;
    }

    /**
     * The video itself, measured to cover the space its parent offers.
     */
    private static class OverflowVideoView extends VideoView {

        private int mVideoWidth = 0;
        private int mVideoHeight = 0;

        OverflowVideoView(Context context) {
            super(context);
            setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setVolume(0f, 0f);
                    mVideoWidth = mediaPlayer.getVideoWidth();
                    mVideoHeight = mediaPlayer.getVideoHeight();
                    requestLayout();
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = getDefaultSize(0, widthMeasureSpec);
            int height = getDefaultSize(0, heightMeasureSpec);

            if (mVideoWidth > 0 && mVideoHeight > 0 && width > 0 && height > 0) {
                // The larger of the two scales covers the space in both directions.
                float scale = Math.max((float) width / mVideoWidth, (float) height / mVideoHeight);
                setMeasuredDimension(Math.round(mVideoWidth * scale), Math.round(mVideoHeight * scale));
            } else {
                setMeasuredDimension(width, height);
            }
        }
    }
}
