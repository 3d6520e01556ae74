/*
 * Shows a form where a logged-in user recommends a center by entering its name and a responsible
 * person, then accepting the privacy terms. onCreateView binds the views with ButterKnife and then
 * calls initializeViews, which styles the title, makes the privacy phrase a tappable link, fills
 * the contact line with phone and mail links and wires the buttons. The request button calls
 * sendRecommendation, which passes this fragment to LoginAndLicenseManager. A later RESULT_OK in
 * onActivityResult shows a success message and closes the dialog. On tablets, landscape puts the
 * two halves side by side with a vertical separator; the dialog is resized on resume and after
 * each configuration change.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class RecommendCenterDlgFragment extends CustomDialogFragment {

	/**
	 * Lets the anonymous listeners and spans below reach the fragment, since inside them "this" is
	 * the listener object.
	 */
	private RecommendCenterDlgFragment self = this;
	/**
	 * Set in onCreateView, so it is null until the view has been created; onConfigurationChanged
	 * and sendRecommendation rely on it already being set.
	 */
	private Context context;
	
	@BindView(R.id.txt_close)
	TextView tvClose;
	
	@BindView(R.id.tv_recommender_title)
	TypefaceTextView tvTitle;

	@BindView(R.id.ll_recommender_layout)
	LinearLayout llLayout;

	/**
	 * Separator between the two halves. Its layout params are swapped between a 2 px wide,
	 * full-height bar in tablet landscape and a full-width, 2 px high bar in tablet portrait.
	 */
	@BindView(R.id.ll_recommender_line)
	LinearLayout llLine;
	
	@BindView(R.id.et_recommender_center_name)
	EditText etCenterName;

	@BindView(R.id.et_recommender_responsible)
	EditText etResponsible;

	@BindView(R.id.cb_recommender_privacy)
	CheckBox cbPrivacy;

	@BindView(R.id.txt_recommender_privacy)
	TypefaceTextView tvPrivacy;

	@BindView(R.id.btn_recommender_request_information)
	Button btnRequestInfo;

	@BindView(R.id.tv_recommender_contact_us)
	TextView tvContactUs;

	private LoginAndLicenseManager loginAndLicenseManager;


	public static RecommendCenterDlgFragment newInstance(){
		return new RecommendCenterDlgFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A theme id of 0 keeps the default theme for STYLE_NORMAL.
		setStyle(STYLE_NORMAL, 0);
		
		// Adds a breadcrumb to crash reports only in non-development builds.
		if(!Constants.DEVELOPMENT_MODE) {
			FirebaseCrashlytics.getInstance().log("RecommendCenterDlgFragment");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// A window feature must be requested before the dialog's content is set, so this has to
		// come before the view is returned. The transparent background below lets the layout's own
		// background show instead of the default dialog frame.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		
		View rootView = inflater.inflate(R.layout.dlgfragment_recommend_center, container, false);
		// Fills every @BindView field; they stay null until this call, so initializeViews must run
		// after it.
		ButterKnife.bind(this, rootView);

		context = getContext();

		loginAndLicenseManager = LoginAndLicenseManager.getInstance();

		initializeViews();

		return rootView;
	}
		
	@Override
	public void onResume() {
		super.onResume();
		
		// Sizing is redone on every resume so the window matches the current screen.
		setPlanDialogDimensions(0.80, 0.90);
	}
	
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Retrieve the app sizing and config
		AppCommons appCommons = ((AppCommons)context.getApplicationContext());
		
		// Only tablets switch layouts; on phones the orientation from the XML layout is kept.
		if(appCommons.getIsTablet()) {
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				llLayout.setOrientation(LinearLayout.HORIZONTAL);
				llLine.setOrientation(LinearLayout.HORIZONTAL);

				// change line params
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT);
				int margin = context.getResources().getDimensionPixelSize(R.dimen.recommender_big_margin);

				// The same dimension is used for left, top and right margins, with no bottom
				// margin.
				params.setMargins(margin, margin, margin, 0);
				llLine.setLayoutParams(params);
			}
			else {
				llLayout.setOrientation(LinearLayout.VERTICAL);
				llLine.setOrientation(LinearLayout.VERTICAL);

				// change line params
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
				int linePadding = context.getResources().getDimensionPixelSize(R.dimen.recommender_big_margin);

				params.setMargins(0, linePadding, 0, 0);

				llLine.setLayoutParams(params);
			}
		}

		// Recomputes the window size for the new orientation after the layout change.
		setPlanDialogDimensions(0.80, 0.90);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any successful result means the recommendation was sent
		if (resultCode == Activity.RESULT_OK) {
			CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, null);
			customAlertDialog.showMessageDialog(getString(R.string.recommender_modal_success));

			// The alert is created from this fragment before the dialog closes; the dialog does
			// not stay open after a successful send.
			dismiss();
		}
	}

	private void initializeViews() {

		// Title
		String clickTitle = String.format("%s ", context.getResources().getString(R.string.recommender_modal_title));
		String licenseForSchool = getString(R.string.user_license_additioForSchools);

		// The spans cover [startIndex, endIndex) at the phrase's first occurrence. For example, if
		// the phrase starts at index 12 and is 18 characters long, the underline and red color
		// cover indices 12 to 29. The title resource is expected to contain the phrase.
		int startIndex = clickTitle.indexOf(licenseForSchool);
		int endIndex = startIndex + licenseForSchool.length();

		SpannableString spanText = new SpannableString(clickTitle);

		spanText.setSpan(new UnderlineSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.additio_red)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		tvTitle.setText(spanText);

		// Privacy
		String privacyText = String.format("%s", tvPrivacy.getText().toString());
		String clickPrivacy = getString(R.string.alert_gdpr_privacyPolicy_text);

		startIndex = privacyText.indexOf(clickPrivacy);
		endIndex = startIndex + clickPrivacy.length();

		SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(privacyText);

		// When connected, tapping the privacy phrase opens the privacy-policy link in a help
		// dialog. Otherwise it shows a no-connection message. The span has flags 0, and its range
		// is computed the same way as the title's.
		spannableBuilder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {

				// Verify the connection
				if (Helper.verifyInternetConnection((ConnectivityManager) self.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))) {
					DialogFragment newFragment = HelpDlgFragment.newInstance(getResources().getString(R.string.alert_gdpr_privacyPolicy_link),
						false,
						false,
						false);

					newFragment.setShowsDialog(true);
					newFragment.show(getFragmentManager(), "helpDlgFragment");
				} else {
					CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
					customAlertDialog.showMessageDialog(getString(R.string.noInternetConnection));
				}
			}
		}, startIndex, endIndex, 0);

		spannableBuilder.setSpan(new UnderlineSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Without LinkMovementMethod, taps on the ClickableSpan are not delivered and the phrase
		// would not react.
		tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
		tvPrivacy.setText(spannableBuilder, TextView.BufferType.SPANNABLE);

		// Contact
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			tvContactUs.setText(Html.fromHtml("<div> " + context.getResources().getString(R.string.recommender_modal_contact_us) + " <a href=\"tel:(+00) 555 01 00 00\">(+00) 555 01 00 00</a> " + context.getResources().getString(R.string.recommender_modal_contact_us_2) + " <a href=\"mailto:info@contact.example\">info@contact.example</a>", Html.FROM_HTML_MODE_COMPACT));
		}else {
			tvContactUs.setText(Html.fromHtml("<div> " + context.getResources().getString(R.string.recommender_modal_contact_us) + " <a href=\"tel:(+00) 555 01 00 00\">(+00) 555 01 00 00</a> " + context.getResources().getString(R.string.recommender_modal_contact_us_2) + " <a href=\"mailto:info@contact.example\">info@contact.example</a>"));
		}

		// Needed so the phone and mail anchors respond to taps.
		tvContactUs.setMovementMethod(LinkMovementMethod.getInstance());

		int color = ContextCompat.getColor(context, R.color.additio_new_black);
		// mutate() gives this checkbox its own copy of the background before tinting. Without it,
		// the MULTIPLY filter could also change other views that share the same drawable state.
		cbPrivacy.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

		// Close button
		tvClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View view) {
				dismiss();
			}
		});

		// Request button
		btnRequestInfo.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View view) {
				// Nothing is sent until the privacy box is ticked; otherwise a warning asks the
				// user to accept it.
				if (cbPrivacy.isChecked()) {
					sendRecommendation();

				} else {
					CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
					customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.recommender_modal_privacy_accept));
				}
			}
		});


		// Sets the side-by-side layout at creation for tablets already in landscape. Portrait
		// needs no change here because the XML layout already stacks the halves.
		AppCommons appCommons = ((AppCommons)context.getApplicationContext());

		if(appCommons.getIsTablet() && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			llLayout.setOrientation(LinearLayout.HORIZONTAL);
			llLine.setOrientation(LinearLayout.HORIZONTAL);

			// change line params
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT);
			int margin = context.getResources().getDimensionPixelSize(R.dimen.recommender_big_margin);

			params.setMargins(margin, margin, margin, 0);
			llLine.setLayoutParams(params);
		}

	}

	/**
	 * Hides the keyboard and then sends only when a logged-in user exists; with no logged-in user
	 * the tap does nothing. Both fields are trimmed, so input of only spaces counts as empty and
	 * shows the failure message. This fragment is passed as the caller so the outcome comes back
	 * through onActivityResult.
	 */
	private void sendRecommendation() {

		// Hide dialog keyboard
		DialogHelper.hideDialogKeyboard(context, this.getDialog());

		// Recommended Center info
		if(loginAndLicenseManager != null && loginAndLicenseManager.userIsLogged()) {

			String centerName = etCenterName.getText().toString().trim();
			String responsible = etResponsible.getText().toString().trim();

			if (centerName.isEmpty() || responsible.isEmpty()) {
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, null);
				customAlertDialog.showMessageDialog(getString(R.string.recommender_modal_fail));

			} else {
				loginAndLicenseManager.sendRecommendAdditioForSchools(this, centerName, responsible);
			}
		}
	}


}
