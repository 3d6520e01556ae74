/*
 * Shows an info screen with an optional YouTube video. onCreate reads the "info" and "video_id"
 * extras; when the player view exists and an id was given, it reads an API key from the app's
 * manifest metadata and starts player initialization with this activity as the callback.
 * onInitializationSuccess attaches the two listener objects made in onCreate and cues the stored
 * id, and the activity closes when the video ends. With no video, or if the setup throws, the info
 * text is rendered as HTML whose links are rewired: web links open a browser and mailto links open
 * a language-chosen web form.
 */
package com.melsavik.additio;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class EdvoiceYoutubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {


    /**
     * Request code passed with the error dialog shown for recoverable initialization failures.
     */
    private static final int RQS_ErrorDialog = 1;

    private MyPlayerStateChangeListener myPlayerStateChangeListener;
    private MyPlaybackEventListener myPlaybackEventListener;

    /**
     * Static, so the id set in onCreate is held on the class; onInitializationSuccess reads it
     * later when the player is ready.
     */
    public static String videoID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edvoice_youtube);

        TypefaceTextView txtClose = (TypefaceTextView) findViewById(R.id.txt_close);
        txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(final View v) {
               finish();
            }
        });

        final Bundle bundle = getIntent().getExtras();

        final TypefaceTextView txtInfo = (TypefaceTextView) findViewById(R.id.txt_info);
        // Shown as plain text first; the fallback branches below replace it with parsed HTML.
        txtInfo.setText(bundle.getString("info") != null ? bundle.getString("info") : "");

        final TypefaceTextView txtMoreInfo = (TypefaceTextView) findViewById(R.id.txt_more_info);
        // Opens the URL held in the edvoice_more_info_url string resource in a viewer app.
        txtMoreInfo.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(final View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.edvoice_more_info_url)));
                startActivity(browserIntent);
            }
        });

        Button btnSendEmail = (Button) findViewById(R.id.btn_send_email);
        // Opens the language-specific form and then closes this screen.
        btnSendEmail.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(final View v) {
                showEdvoiceForm();
                finish();
            }
        });

        videoID = bundle.getString("video_id") != null ? bundle.getString("video_id") : "";

        YouTubePlayerView youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);

        // The video path needs both a player view in the layout and a non-empty id; an absent
        // "video_id" extra becomes "" and so takes the text-only branch.
        boolean areYouTubeApiPropsVisible = (youTubePlayerView != null && !videoID.isEmpty());

        if(areYouTubeApiPropsVisible) {

            try {

                txtMoreInfo.setVisibility(View.VISIBLE);
                btnSendEmail.setVisibility(View.VISIBLE);

                // Any failure here, such as the package lookup throwing NameNotFoundException or
                // the app having no metadata bundle, lands in the catch below and switches to the
                // text-only layout.
                String youtubeApiKey = getApplicationContext()
                        .getPackageManager()
                        .getApplicationInfo(getApplicationContext().getPackageName(),
                                PackageManager.GET_META_DATA)
                        .metaData
                        .getString("com.youtube.ApiKey");

                // Initialization reports back through onInitializationSuccess or
                // onInitializationFailure on this activity.
                youTubePlayerView.initialize(youtubeApiKey, this);

                // These are assigned after initialize() has been called, so
                // onInitializationSuccess hands the player whatever these fields hold when its
                // callback runs.
                myPlayerStateChangeListener = new MyPlayerStateChangeListener();
                myPlaybackEventListener = new MyPlaybackEventListener();
            }
            catch (Exception e) {

                setTextViewHTML(txtInfo, bundle.getString("info") != null ? bundle.getString("info") : "");
                txtInfo.setLinkTextColor(getResources().getColor(R.color.additio_red));

                btnSendEmail.setVisibility(View.GONE);
                youTubePlayerView.setVisibility(View.GONE);
                txtMoreInfo.setVisibility(View.GONE);
            }
        }
        else {

            setTextViewHTML(txtInfo, bundle.getString("info") != null ? bundle.getString("info") : "");
            txtInfo.setLinkTextColor(getResources().getColor(R.color.additio_red));

            btnSendEmail.setVisibility(View.GONE);
            youTubePlayerView.setVisibility(View.GONE);
            txtMoreInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult errorReason) {

        // Errors that are not user-recoverable show nothing, and the player view stays on screen.
        if (errorReason.isUserRecoverableError()) {

            errorReason.getErrorDialog(this, RQS_ErrorDialog).show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {

        player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
        player.setPlayerStateChangeListener(myPlayerStateChangeListener);
        player.setPlaybackEventListener(myPlaybackEventListener);

        // When the player restored its own state, cueing again would reset it, so the video is
        // cued only on a fresh start; cueVideo loads the video without starting playback.
        if (!wasRestored) {

            player.cueVideo(videoID);
        }
    }
    private final class MyPlayerStateChangeListener
            implements YouTubePlayer.PlayerStateChangeListener {

        @Override
        public void onAdStarted() {

        }

        @Override
        public void onError(YouTubePlayer.ErrorReason arg0) {

        }

        @Override
        public void onLoaded(String arg0) {

        }

        @Override
        public void onLoading() {

        }

        @Override
        public void onVideoEnded() {

            // Closes the activity once playback reaches the end.
            finish();
        }

        @Override
        public void onVideoStarted() {

        }
    }

    /**
     * Only writes player events to the debug log, tagged with this activity's name.
     */
    private static final class MyPlaybackEventListener
            implements YouTubePlayer.PlaybackEventListener {

        @Override
        public void onBuffering(boolean arg0) {

            updateLog("onBuffering(): " + arg0);
        }

        @Override
        public void onPaused() {

            updateLog("onPaused()");
        }

        @Override
        public void onPlaying() {

            updateLog("onPlaying()");
        }

        @Override
        public void onSeekTo(int arg0) {

            updateLog("onSeekTo(): " + arg0);
        }

        @Override
        public void onStopped() {

            updateLog("onStopped()");
        }

        private void updateLog(String message) {

            Log.d("EdvoiceYoutubeActivity", message);
        }
    }

    protected void setTextViewHTML(TypefaceTextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Collects every URLSpan that Html.fromHtml created from anchor tags across the whole
        // text.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // Without LinkMovementMethod the TextView does not pass touches to ClickableSpans, so the
        // links would not react.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Puts a ClickableSpan on the same range with the same flags, then removes the URLSpan so that
     * only the custom click handling remains.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                if (span.getURL() != null) {
                    if (span.getURL().contains("http")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                        startActivity(browserIntent);
                    }
                    if (span.getURL().contains("mailto")) showEdvoiceForm();
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    private void showEdvoiceForm ()
    {
        String typeFormURL;

        String lan = Helper.getCurrentLanguage(getResources());

        // Language codes es, gl and eu share one form, ca has its own, and any other language gets
        // the third.
        if (lan.equals("es") || lan.equals("gl") || lan.equals("eu"))
            typeFormURL = "https://forms.example/to/form-es";
        else if (lan.equals("ca"))
            typeFormURL = "https://forms.example/to/form-ca";
        else
            typeFormURL = "https://forms.example/to/form-en";

        final Intent newEmailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(typeFormURL));
        startActivity(newEmailIntent);
    }

}
