/*
 * Loads one address, passed in through the fragment arguments, into a WebView inside a dialog.
 * newInstance stores the address under the "url" key and onCreate reads it back. onCreateView
 * inflates the layout, binds the views and configures the WebView. onResume loads the page the
 * first time the dialog resumes, and the loaded flag stops later resumes from reloading it.
 */
package com.melsavik.dialog;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.custom.WebViewWithProgressDialogClient;
import com.melsavik.domain.Constants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Shows a page of the web planner, such as the preview of a project or an exercise linked to the
 * planning, in a WebView. The address already carries the user's access to the web app.
 */
public class PlanningWebViewDlgFragment extends CustomDialogFragment {

    @BindView(R.id.webView)
    WebView webView;
    @BindView(R.id.btnClose)
    TypefaceTextView btnClose;

    private String url;
    // The page loads once; returning to the dialog keeps where the user was.
    private boolean loaded = false;

    /**
     * Keeping the address in the arguments lets the framework recreate the fragment with it, and
     * onCreate reads the same "url" key.
     */
    public static PlanningWebViewDlgFragment newInstance(String url) {
        PlanningWebViewDlgFragment fragment = new PlanningWebViewDlgFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme for STYLE_NORMAL.
        setStyle(STYLE_NORMAL, 0);

        // Without a "url" argument the field stays null, so onResume never loads anything and the
        // WebView stays blank.
        if (getArguments() != null && getArguments().containsKey("url")) {
            url = getArguments().getString("url");
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("PlanningWebViewDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog's content is set, which is why
        // this runs before the layout is inflated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = inflater.inflate(R.layout.dlgfragment_planning_webview, container, false);
        ButterKnife.bind(this, rootView);

        btnClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                dismiss();
            }
        });

        // The web planner is a script application that keeps its state in the page's storage.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden; overview mode
        // with a wide viewport fits the page width to the screen on first load.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewWithProgressDialogClient(webView, getContext(), null, null, getActivity(), this));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dimensions are applied on every resume and again on configuration changes, so the dialog
        // is sized anew after a rotation.
        setDialogDimensions();

        // When the address is null, nothing loads and loaded stays false.
        if (!loaded && url != null) {
            webView.loadUrl(url);
            loaded = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogDimensions();
    }
}
