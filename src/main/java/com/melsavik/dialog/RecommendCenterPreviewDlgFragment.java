/*
 * Shows a preview of the recommendation e-mail in a WebView inside a dialog. onCreateView sets up
 * the window, the close button and the WebView's zoom settings. onResume sizes the dialog and asks
 * LoginAndLicenseManager for the preview, passing this fragment, so the request is sent again each
 * time the fragment resumes. The answer arrives in onActivityResult under request code 107 with an
 * "emailPreview" extra. That HTML is put into a template bundled in the app's assets and loaded
 * into the WebView.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;

public class RecommendCenterPreviewDlgFragment extends DialogFragment {

	private LoginAndLicenseManager loginAndLicenseManager;
	private Context context;
	private WebView webView;

	public static RecommendCenterPreviewDlgFragment newInstance(){

		return new RecommendCenterPreviewDlgFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(STYLE_NORMAL, 0);
		
		if(!Constants.DEVELOPMENT_MODE) {
			FirebaseCrashlytics.getInstance().log("RecommendCenterPreviewDlgFragment");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The application context is kept for reading the asset template later in
		// onActivityResult.
		context = getActivity().getApplicationContext();
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			
		View rootView = inflater.inflate(R.layout.dlgfragment_recommend_center_preview, container, false);

		loginAndLicenseManager = LoginAndLicenseManager.getInstance();

		// Close button
		TypefaceTextView txtClose = rootView.findViewById(R.id.txt_close);
		txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View view) {
				dismiss();
			}
		});
		
		// Webview
		webView = rootView.findViewById(R.id.webView);
		// Overview mode with a wide viewport fits the page width to the view. Pinch zoom is
		// enabled without on-screen zoom buttons, and the page starts at 100 percent scale.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setInitialScale(100);
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		setSubscriptionDialogDimensions();

		// Preview the e-mail
		loginAndLicenseManager.getRecommendCentersEmailPreview(this);
	}
	
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setSubscriptionDialogDimensions();
	}
	
	/**
	 * Tablets get a square window at 95 percent of the smallest screen width; for example, 800
	 * gives 760 by 760. Phones use the smallest width, or 1.2 times it when not in portrait (400
	 * becomes 480). The phone height is 90 percent of the display height (1000 becomes 900).
	 * Values are truncated to int and passed to setLayout as pixels.
	 */
	public void setSubscriptionDialogDimensions() {
		
		// Retrieve the application context
		Context clickContext = getActivity().getApplicationContext();
		
		// Configuration 
		int orientation = getResources().getConfiguration().orientation;
		
		// Smallest screen width
		int screenWidth = Helper.getSmallestScreenWidth(clickContext);

		AppCommons appCommons = (AppCommons) clickContext.getApplicationContext();

		if (appCommons.getIsTablet()) {
			int dialogWidth = (int) (screenWidth * 0.95f);
			
			// set dialog size
			getDialog().getWindow().setLayout(dialogWidth, dialogWidth);
			
		} else {		
			// Screen Height in pixels
			Display display = ((WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			// Phone width
			int dialogWidth;
			
			// Any orientation other than portrait, including an undefined one, takes the wider
			// size.
			if (orientation != Configuration.ORIENTATION_PORTRAIT) {
				dialogWidth = (int) (screenWidth * 1.2f);
				
			} else {
				dialogWidth = screenWidth;
			}
			
			int dialogHeight = (int) (size.y * 0.90);
			
			// set dialog size
			getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 107: {
					// Each level is checked, so a missing intent, missing extras or a missing key
					// leaves the WebView unchanged.
					if (data != null && data.getExtras() != null && data.getExtras().containsKey("emailPreview")) {
						String previewHtml = data.getExtras().getString("emailPreview");

						if (previewHtml != null && !previewHtml.isEmpty()) {
							try {
								// Open the app email template
								InputStream inputStream = context.getApplicationContext().getAssets().open("recommend_centers_preview.html");

								int size = inputStream.available();
								byte[] buffer = new byte[size];
								inputStream.read(buffer);
								inputStream.close();

								String template = new String(buffer);
								// Every occurrence of the literal placeholder "body_email" in the
								// template is replaced with the preview HTML.
								template = template.replace("body_email", previewHtml);

								// With no base URL, relative links in the HTML have nothing to
								// resolve against. The content is declared as UTF-8 HTML.
								webView.loadDataWithBaseURL(null, template, "text/html", "UTF-8", null);

							} catch (Exception ignored) {}
						}
					}
					break;
				}
			}
		}
	}
}
