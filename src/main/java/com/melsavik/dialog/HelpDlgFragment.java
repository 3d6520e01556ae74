/*
 * Shows a web page in a dialog with a WebView, configured by the arguments that onCreate reads:
 * the URL, whether to stay full width in landscape, whether to offer an open-in-browser button,
 * and whether to show a hidden button pair. onCreateView wires the close, tutorial, open and
 * footer actions and configures the WebView. The page only loads in onResume, after the window has
 * been sized. Tapping the hidden buttons in the right sequence sends a showConsole result to the
 * target fragment. With no url argument, the dialog falls back to the help center page.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.custom.WebViewWithProgressDialogClient;
import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class HelpDlgFragment extends DialogFragment {
	private Context context;

	/* Interfaz */
	private WebView mWebView;
	/**
	 * Loaded on every resume. It also decides whether the footer and tutorial button appear, and
	 * it is the page the footer opens externally.
	 */
	private String mUrl;
	/**
	 * Only matters in landscape. When false, the dialog width shrinks to 80% of the display.
	 */
	private Boolean mShowMaximized = true;
	private Boolean mOpenBrowser = false;
	/**
	 * True only when no url argument was given. In that case the open button sends the dossier
	 * viewer address instead of mUrl.
	 */
	private Boolean mOpenHelpFromWeb = false;
	private Boolean mShowServerConsole = false;
	/**
	 * Collects the tag text of each hidden-button tap for this instance. It is never cleared, so
	 * once a tap diverges from RLRRLL no later sequence can match.
	 */
	private String mKonamiCode = "";

	public HelpDlgFragment() {
	}

	/**
	 * Passes no arguments, so onCreate uses the help center URL and sets mOpenHelpFromWeb.
	 */
	public static HelpDlgFragment newInstance() {
		return new HelpDlgFragment();
	}

	/**
	 * Full width, no open-in-browser button and hidden buttons kept hidden.
	 */
	public static HelpDlgFragment newInstance(String url) {
		return newInstance(url, true, false, false);
	}

	/**
	 * The Boolean arguments are unboxed by putBoolean, so passing null throws a
	 * NullPointerException.
	 */
	public static HelpDlgFragment newInstance(String url, Boolean showMaximized, Boolean openBrowser, Boolean showServerConsole) {
		HelpDlgFragment fragment = new HelpDlgFragment();
		Bundle args = new Bundle();
		args.putSerializable("url", url);
		args.putBoolean("showMaximized", showMaximized);
		args.putBoolean("showServerConsole", showServerConsole);
		args.putBoolean("openBrowser", openBrowser);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, 0);

		// Each key is checked on its own, so a missing key keeps that field's declared default.
		if (getArguments() != null && getArguments().containsKey("url")) {
			mUrl = getArguments().getString("url");
		} else {
			mUrl = getString(R.string.additio_for_teachers_help_center_url);
			mOpenHelpFromWeb = true;
		}

		if (getArguments() != null && getArguments().containsKey("showMaximized")) {
			mShowMaximized = getArguments().getBoolean("showMaximized");
		}

		if (getArguments() != null && getArguments().containsKey("openBrowser")) {
			mOpenBrowser = getArguments().getBoolean("openBrowser");
		}

		if (getArguments() != null && getArguments().containsKey("showServerConsole")) {
			mShowServerConsole = getArguments().getBoolean("showServerConsole");
		}

		if (!Constants.DEVELOPMENT_MODE) {
			FirebaseCrashlytics.getInstance().log("HelpDlgFragment");
		}

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// requestFeature must run before the window content is set, which is why it is done here
		// before the view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		View view = inflater.inflate(R.layout.dlgfragment_help, container, false);

		// The application context is kept for reading the version-history substrings further down.
		context = getActivity().getApplicationContext();
		TypefaceTextView txtClose = (TypefaceTextView) view.findViewById(R.id.txt_close);
		txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				dismiss();
			}
		});

		final TypefaceTextView txtViewTutorial = (TypefaceTextView) view.findViewById(R.id.txt_view_tutorial);
		txtViewTutorial.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				// Connectivity is checked before dismissing, so an offline user keeps this dialog
				// and only sees a toast.
				ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				if (!Helper.verifyInternetConnection(cm)) {
					Toast.makeText(getActivity(), getString(R.string.noInternetConnection), Toast.LENGTH_LONG).show();
				} else {
					dismiss();
					// Opens a replacement dialog that shows the dossier document through the
					// embedded Google Drive viewer. It is not full width, it shows the
					// open-in-browser button, and it inherits this dialog's target fragment with
					// request code 31.
					DialogFragment ldf = HelpDlgFragment.newInstance(String.format("https://drive.google.com/viewerng/viewer?embedded=true&url=%s", getResources().getString(R.string.dossier_url)), false, true, false);
					ldf.setTargetFragment(getTargetFragment(), 31);
					ldf.setShowsDialog(true);
					ldf.show(getFragmentManager(), "helpDlgFragment");
				}
			}
		});

		final TypefaceTextView txtOpen = (TypefaceTextView) view.findViewById(R.id.txt_open);
		txtOpen.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				dismiss();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				// In help-center mode the external browser gets the dossier viewer address rather
				// than the help center page.
				if (mOpenHelpFromWeb) {
					browserIntent.setData(Uri.parse(String.format("https://drive.google.com/viewerng/viewer?embedded=true&url=%s", getResources().getString(R.string.dossier_url))));
				} else {
					browserIntent.setData(Uri.parse(mUrl));
				}

				startActivity(browserIntent);
			}
		});

		final TypefaceTextView txtFooter = (TypefaceTextView) view.findViewById(R.id.txt_footer);
		txtFooter.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(mUrl));
				startActivity(browserIntent);
			}
		});

		mWebView = (WebView) view.findViewById(R.id.webView);
		final ImageView backButton = (ImageView) view.findViewById(R.id.iv_back);
		final ImageView forwardButton = (ImageView) view.findViewById(R.id.iv_forward);
		// The open and tutorial buttons are mutually exclusive here. The tutorial button may still
		// be hidden further down.
		if (mOpenBrowser) {
			txtOpen.setVisibility(View.VISIBLE);
			txtViewTutorial.setVisibility(View.GONE);
		} else {
			txtOpen.setVisibility(View.GONE);
			txtViewTutorial.setVisibility(View.VISIBLE);
		}

		LinearLayout layoutHiddenButtons = (LinearLayout) view.findViewById(R.id.layout_hidden_buttons);
		if (mShowServerConsole) {
			layoutHiddenButtons.setVisibility(View.VISIBLE);
		} else {
			layoutHiddenButtons.setVisibility(View.GONE);
		}

		Button btnLeft = (Button) view.findViewById(R.id.btn_left);
		Button btnRight = (Button) view.findViewById(R.id.btn_right);

		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = "";
				if (v.getTag() != null) {
					code = v.getTag().toString();
				}

				// Each tap appends the button's tag, and an untagged button appends nothing. For
				// example, taps tagged R, L, R, R, L, L build "RLRRLL" and trigger the result.
				mKonamiCode = String.format("%s%s", mKonamiCode, code);
				Log.i("CODE", mKonamiCode);
				if (mKonamiCode.equals("RLRRLL")) {
					Intent intent = new Intent();
					Bundle args = new Bundle();
					args.putBoolean("showConsole", true);
					intent.putExtras(args);

					// The result is delivered straight to the target fragment with its request
					// code before the dialog closes.
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
					dismiss();
				}
			}
		});

		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = "";
				if (v.getTag() != null) {
					code = v.getTag().toString();
				}

				// Same handling as the left button, so both buttons feed one shared sequence.
				mKonamiCode = String.format("%s%s", mKonamiCode, code);
				Log.i("CODE", mKonamiCode);
				if (mKonamiCode.equals("RLRRLL")) {
					Intent intent = new Intent();
					Bundle args = new Bundle();
					args.putBoolean("showConsole", true);
					intent.putExtras(args);

					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
					dismiss();
				}
			}
		});

		RelativeLayout layoutFooter = (RelativeLayout) view.findViewById(R.id.layout_footer);
		// The footer and its back/forward arrows appear only when the URL contains the English or
		// Spanish version-history substring. Otherwise the arrow listeners are never attached.
		if (!mUrl.contains(context.getResources().getString(R.string.version_history_substring_en)) &&
				!mUrl.contains(context.getResources().getString(R.string.version_history_substring_es))) {
			layoutFooter.setVisibility(View.GONE);
		} else {
			layoutFooter.setVisibility(View.VISIBLE);

			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mWebView.canGoBack()) {
						mWebView.goBack();
					}
				}
			});

			forwardButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mWebView.canGoForward()) {
						mWebView.goForward();
					}
				}
			});
		}

		// The tutorial button is offered only on the help center page, which overrides the
		// visibility set from mOpenBrowser.
		if (!mUrl.equals(getString(R.string.additio_for_teachers_help_center_url))) {
			txtViewTutorial.setVisibility(View.GONE);
        }

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		// Overview mode together with a wide viewport fits the page width to the dialog.
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		// The client is given the arrow views, the activity and this fragment along with the
		// WebView.
		mWebView.setWebViewClient(new WebViewWithProgressDialogClient(mWebView, getContext(), backButton, forwardButton, getActivity(), this));

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		setDialogDimensions();
		// mUrl is loaded on every resume, so coming back to the dialog navigates to the start page
		// again.
		mWebView.loadUrl(mUrl);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The size is recomputed on rotation because the width rule depends on orientation.
		setDialogDimensions();
	}

	private void setDialogDimensions() {
		WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		// Height is always 95% of the display. For example, a 2000x1200 landscape display with
		// mShowMaximized false gives 1600x1140.
		int height = (int) (size.y * 0.95f);

		if (!mShowMaximized && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			width = (int) (width * 0.8f);
		}

		// The size is applied to the dialog's window, which exists by the time onResume or a
		// configuration change runs.
		getDialog().getWindow().setLayout(width, height);
	}
}
