/*
 * Shows a web page in a borderless, title-less dialog with a close label, sized for tablet or
 * phone and for the current orientation. newInstance puts a URL and a type code into the
 * arguments, and onCreate reads them back. onCreateView builds the view and configures the
 * WebView. onResume sizes the window and loads the URL, so the page loads again whenever the
 * dialog resumes, while a configuration change only recomputes the size.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ReportCentersDialogFragment extends DialogFragment {

    private WebView mWebView;

    /**
     * Both are set only in onCreate, and each stays null if its key is absent from the arguments.
     */
    private String mUrl;
    private Integer mType;

    public static ReportCentersDialogFragment newInstance(String url, Integer type) {
        ReportCentersDialogFragment reportCenter = new ReportCentersDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("url", url);
        args.putInt("type", type);
        reportCenter.setArguments(args);
        return reportCenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("url")) {
            mUrl = getArguments().getString("url");
        }

        if (getArguments() != null && getArguments().containsKey("type")) {
            mType = getArguments().getInt("type");
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("ReportCentersDialogFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // A window feature has to be requested before the content view is attached, which is why
        // it happens here, ahead of returning the inflated view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.dlgfragment_report_incident, container, false);

        final TypefaceTextView txtClose = (TypefaceTextView) view.findViewById(R.id.txt_close);
        txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                dismiss();
            }
        });

        mWebView = (WebView) view.findViewById(R.id.webView);

        // Only the follow-ups type swaps in a different title; any other type keeps the layout's
        // default title text.
        if (mType == Constants.TYPE_FOLLOW_UPS) {
            TypefaceTextView txtTitle = (TypefaceTextView) view.findViewById(R.id.txt_title);
            txtTitle.setText(getContext().getResources().getText(R.string.studentGroupBase_report_followUp_title));
        }

        WebSettings webSettings = mWebView.getSettings();

        // JavaScript and DOM storage let script-driven pages run. Pinch zoom stays available with
        // the on-screen zoom buttons hidden, and overview mode with a wide viewport fits a wide
        // page to the dialog width when it first loads.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setAppCacheEnabled(false);

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        setDialogDimensions();

        // Loading here rather than in onCreateView makes the page load again each time the dialog
        // returns to the foreground.
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        setDialogDimensions();
    }

    /**
     * Tablet: width is 85% of the smallest screen width times dialog_width_factor, and height is
     * 88% of that width, so 800 px with factor 1.0 gives 680 x 704. Phone: width is the smallest
     * screen width in portrait and 1.2 times it in landscape, and height is 95% of the display
     * height, so 360 px on a 640 px tall display gives 360 x 608 in portrait or 432 x 608 in
     * landscape.
     */
    private void setDialogDimensions() {
        Context mContext = getActivity().getApplicationContext();
        Configuration configuration = getResources().getConfiguration();

        int dialogWidth;
        int dialogHeight;

        int minScreenWidth = Helper.getSmallestScreenWidth(mContext);
        boolean isTablet = ((AppCommons) mContext.getApplicationContext()).getIsTablet();

        if (isTablet) {
            TypedValue outValue = new TypedValue();

            // Passing true resolves resource references, so a factor that points at another
            // resource still yields its float.
            getResources().getValue(R.dimen.dialog_width_factor, outValue, true);

            dialogWidth = (int) (minScreenWidth * 0.85f * outValue.getFloat());
            dialogHeight = (int) (minScreenWidth * 0.88f);

            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        } else {
            WindowManager wm = (WindowManager)
                    getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                dialogWidth = minScreenWidth;
            } else {
                dialogWidth = (int) (minScreenWidth * 1.2f);
            }
            dialogHeight = (int) (size.y * 0.95f);

            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        }

    }

}
