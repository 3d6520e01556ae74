package com.melsavik.additio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.WebViewWithProgressDialogClient;
import com.melsavik.domain.Constants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The didactic planner of the drawer: the web app's project planner in a WebView. The address is
 * built by the caller from the web base address, the user's access and the "project-planner"
 * route.
 */
public class PlanningFragment extends AdditioFragment {

    private WebView webView;
    private String url;

    public static Fragment newInstance(String url) {
        PlanningFragment fragment = new PlanningFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("url")) {
            url = getArguments().getString("url");
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("PlanningFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_planning_web, container, false);

        webView = rootView.findViewById(R.id.webView);
        // The planner is a script application that keeps its session in the page's storage.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewWithProgressDialogClient(webView, getContext(), null, null, getActivity(), this));

        // A recreated view gets back the pages the user had opened; a new one starts at the planner.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            if (url != null) {
                webView.loadUrl(url);
            }
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
