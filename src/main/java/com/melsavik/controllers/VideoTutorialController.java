/*
 * Presents a dismissible overlay that offers a tutorial video for one screen, chosen by an integer
 * type. setType picks the video ID string for that type. show makes the overlay visible unless the
 * global hide-media setting or that type's own preference flag says to hide it, and forceShow
 * overrides both. Closing the overlay hides it and stores that type's flag, so later show calls
 * keep it hidden. Tapping the video area opens the video in the YouTube app and falls back to the
 * web page when no app handles the intent.
 */
package com.melsavik.controllers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Settings;

public class VideoTutorialController extends FrameLayout {

    @BindView(R.id.btn_close)
    ImageView btnClose;
    @BindView(R.id.ll_youtube_video)
    ViewGroup llyoutubeVideo;

    @BindView(R.id.layout_container)
    FrameLayout container;

    @BindView(R.id.background)
    View background;
    
    private final View rootView;
    private final Context mContext;
    private final VideoTutorialController self = this;

    /**
     * Stays null until setType is called with a non-negative type; the video links are built from
     * it.
     */
    private String idVideo;
    /**
     * -1 means no type: show always makes the overlay visible, and close stores no flag.
     */
    private Integer type = -1;

    public VideoTutorialController(Context context) {
        this(context, null);
    }
    
    public VideoTutorialController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTutorialController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rootView = LayoutInflater.from(context).inflate(R.layout.video_tutorial_layout, this);
        mContext = getContext();

        ButterKnife.bind(this, rootView);

        // init needs the bound views, so it runs after ButterKnife.bind.
        init(context);
    }
    
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        // type is unboxed here, so it must not be null. A negative value keeps the previous
        // idVideo but is still stored.
        if (type >= 0 ){
            switch (type) {
                case 1:
                    idVideo = mContext.getResources().getString(R.string.video_help_empty_group);
                    break;
                case 2:
                    idVideo = mContext.getResources().getString(R.string.video_help_attendance);
                    break;
                case 3:
                    idVideo = mContext.getResources().getString(R.string.video_help_planning);
                    break;
                case 4:
                    idVideo = mContext.getResources().getString(R.string.video_help_rubrics);
                    break;
                case 5:
                    idVideo = mContext.getResources().getString(R.string.video_help_conditional_colors);
                    break;
                // Type 0 and any value above 5 use today's video.
                default:
                    idVideo = mContext.getResources().getString(R.string.video_help_today);
                    break;
            }
        }
        this.type = type;
    }

    public void show() {
        show(false);
    }

    public void show(Boolean forceShow) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        DaoSession daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();

        // Types 0 to 5 each have their own hide flag. Any other value, including -1, always shows
        // the overlay.
        switch (type) {
            case 0:
                // forceShow bypasses both checks. Otherwise, either the hide-media setting equal
                // to the string true or the type's flag hides the overlay. For example, type 2
                // with the attendance flag set stays hidden unless forceShow is true.
                if ( !forceShow && (Settings.getHideMediaMenu(daoSession).getValue().equals("true") || prefs.getBoolean(Constants.PREFS_HIDE_VIDEO_TUTORIAL_TODAY, false) )) {
                    hideVideo();
                } else {
                    setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                if ( !forceShow && (Settings.getHideMediaMenu(daoSession).getValue().equals("true") || prefs.getBoolean(Constants.PREFS_HIDE_VIDEO_TUTORIAL_EMPTY_GROUP, false) )) {
                    hideVideo();
                } else {
                    setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if ( !forceShow && (Settings.getHideMediaMenu(daoSession).getValue().equals("true") || prefs.getBoolean(Constants.PREFS_HIDE_VIDEO_TUTORIAL_ATTENDANCE, false) )) {
                    hideVideo();
                } else {
                    setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if ( !forceShow && (Settings.getHideMediaMenu(daoSession).getValue().equals("true") || prefs.getBoolean(Constants.PREFS_HIDE_VIDEO_TUTORIAL_PLANNING, false) )) {
                    hideVideo();
                } else {
                    setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                if (!forceShow && (Settings.getHideMediaMenu(daoSession).getValue().equals("true") || prefs.getBoolean(Constants.PREFS_HIDE_VIDEO_TUTORIAL_RUBRICS, false) )) {
                    hideVideo();
                } else {
                    setVisibility(View.VISIBLE);
                }
                break;
            case 5:
                if ( !forceShow && (Settings.getHideMediaMenu(daoSession).getValue().equals("true") || prefs.getBoolean(Constants.PREFS_HIDE_VIDEO_TUTORIAL_CONDITIONAL_COLORS, false) )) {
                    hideVideo();
                } else {
                    setVisibility(View.VISIBLE);
                }
                break;
            default:
                setVisibility(View.VISIBLE);
                break;
        }
    }

    public void hideVideo() {
        // INVISIBLE keeps the overlay's layout space, unlike GONE.
        setVisibility(View.INVISIBLE);
    }

    private void close() {
        hideVideo();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Storing the flag is what makes show hide this type next time. Types outside 0 to 5 store
        // nothing and reappear.
        switch (type) {
            case 0:
                // commit writes synchronously, so the flag is saved before close returns.
                prefs.edit().putBoolean(Constants.PREFS_HIDE_VIDEO_TUTORIAL_TODAY, true).commit();
                break;
            case 1:
                prefs.edit().putBoolean(Constants.PREFS_HIDE_VIDEO_TUTORIAL_EMPTY_GROUP, true).commit();
                break;
            case 2:
                prefs.edit().putBoolean(Constants.PREFS_HIDE_VIDEO_TUTORIAL_ATTENDANCE, true).commit();
                break;
            case 3:
                prefs.edit().putBoolean(Constants.PREFS_HIDE_VIDEO_TUTORIAL_PLANNING, true).commit();
                break;
            case 4:
                prefs.edit().putBoolean(Constants.PREFS_HIDE_VIDEO_TUTORIAL_RUBRICS, true).commit();
                break;
            case 5:
                prefs.edit().putBoolean(Constants.PREFS_HIDE_VIDEO_TUTORIAL_CONDITIONAL_COLORS, true).commit();
                break;
            default:
                break;
        }
    }

    private void init(final Context context) {

        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        background.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consumes clicks on the background
            }
        });

        llyoutubeVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both intents are built up front. The app URI is tried first, and the web URL is
                // used only if no activity handles it.
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + idVideo));
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + idVideo));
                try {
                    context.startActivity(appIntent);
                } catch (ActivityNotFoundException ex) {
                    context.startActivity(webIntent);
                }
            }
        });

    }

}
