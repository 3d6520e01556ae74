/*
 * Lets the user ask for a password reset by e-mail. The send button accepts the input only when it
 * is non-empty and matches the e-mail address pattern, and only while a connection is available.
 * Each failure shows its own warning. recoverPassword hides the keyboard and passes this fragment
 * and the address to LoginAndLicenseManager.forgotPassword. A RESULT_OK under request code 102
 * then shows a confirmation whose button closes this dialog. The window is sized on resume and
 * after each configuration change.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class RecoverPasswordDlgFragment extends CustomDialogFragment {

	private View rootView;
	private EditText editEmail;
	private Context context;

	public static RecoverPasswordDlgFragment newInstance(){

		return new RecoverPasswordDlgFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The title is turned off both by the style here and by the window feature requested in
		// onCreateView.
		setStyle(STYLE_NO_TITLE, R.style.LoginDefaultDialog);
		
		if(!Constants.DEVELOPMENT_MODE) {
			FirebaseCrashlytics.getInstance().log("RecoverPasswordDlgFragment");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		
		// Clear the flags so the dialog can take focus and show the keyboard
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		// A transparent background lets the layout draw its own frame.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			
		rootView = inflater.inflate(R.layout.dlgfragment_recover_password, container, false);
		// The application context is used for font assets, the connectivity service and keyboard
		// hiding.
		context = getActivity().getApplicationContext();
		
		// Typeface Presets
		Typeface sourceSansProLight = Typeface.createFromAsset(context.getAssets(), "fonts/inter_regular.ttf");
		
		// Fields 
		editEmail = (EditText) rootView.findViewById(R.id.et_email);
		editEmail.setTypeface(sourceSansProLight, Typeface.NORMAL);
		
		// Close button
		TypefaceTextView txtClose = rootView.findViewById(R.id.txt_close);
		txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View view) {
				// The keyboard is hidden before the dialog closes.
				DialogHelper.hideDialogKeyboard(context, getDialog());
				dismiss();
			}
		});
		
		// Send button
		Button btnSend = (Button) rootView.findViewById(R.id.btn_recover);
		btnSend.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View view) {
				
				String email = editEmail.getText().toString();
				
				// Check if email field is not empty
				if(!email.isEmpty() && checkIfEmailIsValid()){
					// Verify the connection
					if(Helper.verifyInternetConnection((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE))){
						recoverPassword();
						
					} else {
						CustomAlertDialog customAlertDialog = new CustomAlertDialog(RecoverPasswordDlgFragment.this, null);
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.noInternetConnection));
					}
				} else {
					CustomAlertDialog customAlertDialog = new CustomAlertDialog(RecoverPasswordDlgFragment.this, null);
					customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.restorePassword_emailNotValid));
				}
			}
		});
		
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Get if there is a request code and it is correct
		if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
			
			// The confirmation's click listener is what closes this dialog, so it stays open until
			// the user acknowledges the message.
			CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, 
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							RecoverPasswordDlgFragment.this.dismiss();
							
						}
					});

			customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.forgotpwd_PASSWORD_SENDED));
		}
	}
	
	// Method that resets the password
	private void recoverPassword(){
		
		// Hide dialog keyboard
		DialogHelper.hideDialogKeyboard(context, this.getDialog());
		
		LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();
		// The address is read again from the field and sent as typed, without trimming.
		loginAndLicenseManager.forgotPassword(this, editEmail.getText().toString());
	}
	
	// Method that checks if the email is valid
	private boolean checkIfEmailIsValid() {
		return (!TextUtils.isEmpty(editEmail.getText().toString()) && Patterns.EMAIL_ADDRESS.matcher(editEmail.getText().toString()).matches());
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		setLoginDialogDimensions();
		
		// Focus goes to the root view on each resume.
		if(rootView != null) {
			rootView.requestFocus();
		}
	}
	
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setLoginDialogDimensions();
	}
	
}
