/*
 * Reusable message, warning and confirm dialog built from one custom layout with a title, a
 * message and a divider. The constructor inflates the layout and creates a single AlertDialog
 * once. Each show method then writes text into the shared views, sets buttons that report to the
 * one listener given at construction, and shows the dialog. Because the dialog and views are
 * reused, changes made by an earlier call on the same instance stay in place for later calls.
 * These include a hidden title, centered text, cancelability and buttons.
 */
package com.melsavik.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;

public class CustomAlertDialog {

	/**
	 * Holds the application context, used only to read button strings.
	 */
	private Context context;
	private AlertDialog alertDlg;
	private android.content.DialogInterface.OnClickListener listener;
	private TypefaceTextView txtTitle, txtMessage;
	private View viewDivider;
	
	public CustomAlertDialog(Fragment fragment, DialogInterface.OnClickListener listener) {
		this(fragment.getActivity(), listener);		
	}
	
	public CustomAlertDialog(Context context, DialogInterface.OnClickListener listener) {
		this.context = context.getApplicationContext();
		this.listener = listener;
		
		// Inflation and the builder use the caller's context, not the application one.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// Inflated with no parent, so the root element's layout params are not applied.
		View v = inflater.inflate(R.layout.alert_dialog, null);
		txtTitle = (TypefaceTextView) v.findViewById(R.id.txt_title);
		txtMessage = (TypefaceTextView) v.findViewById(R.id.txt_message);
		viewDivider = v.findViewById(R.id.view_divider);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setView(v);
		alertDlg = alertBuilder.create();
	}

	public void showMessageDialog(String message) {
		// Hides the title and divider and centers the message; no other method here makes them
		// visible again.
		viewDivider.setVisibility(View.GONE);
		txtTitle.setVisibility(View.GONE);
		txtMessage.setText(message);
		txtMessage.setGravity(Gravity.CENTER);
		
		String ok = context.getResources().getString(R.string.OK);
		// setButton with the same button constant replaces any earlier button in that slot.
		// Positive or negative buttons left by an earlier confirm call stay.
		alertDlg.setButton(AlertDialog.BUTTON_NEUTRAL, ok, listener);
		alertDlg.show();
	}
	
	public void showWarningDialog(String title, String message) {
		txtTitle.setText(title);
		txtMessage.setText(message);
		
		String ok = context.getResources().getString(R.string.OK);
		alertDlg.setButton(AlertDialog.BUTTON_NEUTRAL, ok, listener);
		alertDlg.show();
	}

    /**
     * Same as showWarningDialog, but the caller chooses the button text.
     */
    public void showWarningDialogCustom(String title, String message, String textToChangeOKButton) {
        txtTitle.setText(title);
        txtMessage.setText(message);

        String ok = textToChangeOKButton;
        alertDlg.setButton(AlertDialog.BUTTON_NEUTRAL, ok, listener);
		alertDlg.show();
	}

	public void showWarningDialogCustom(String title, String message, String textToChangeOKButton, Boolean canceledOnTouchOutside) {
		txtTitle.setText(title);
		txtMessage.setText(message);

		String ok = textToChangeOKButton;
		alertDlg.setButton(AlertDialog.BUTTON_NEUTRAL, ok, listener);
		// The Boolean is unboxed, so null throws. false stops both back-key and outside-touch
		// dismissal.
		alertDlg.setCancelable(canceledOnTouchOutside);
		alertDlg.show();
	}
	
	public void showConfirmDialog(String title, String message) {
		txtTitle.setText(title);
		txtMessage.setText(message);
		
		String yes = context.getResources().getString(R.string.yes);
		String no = context.getResources().getString(R.string.no);
		
		alertDlg.setButton(AlertDialog.BUTTON_POSITIVE, yes, listener);
		// The no button has an empty listener, so it only dismisses the dialog. The shared
		// listener sees only the positive click.
		alertDlg.setButton(AlertDialog.BUTTON_NEGATIVE, no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		alertDlg.show();
	}

	public void showConfirmDialogWith2Buttons(String title, String message) {
		txtTitle.setText(title);
		txtMessage.setText(message);

		String yes = context.getResources().getString(R.string.yes);
		String no = context.getResources().getString(R.string.no);

		alertDlg.setButton(AlertDialog.BUTTON_POSITIVE, yes, listener);
		// Both buttons call the shared listener, which tells them apart by its which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		alertDlg.setButton(AlertDialog.BUTTON_NEGATIVE, no, listener);
		alertDlg.show();
	}

    public void showConfirmDialogCustom(String title, String message, String textToChangeOKButton, String textToChangeNoButton) {
        txtTitle.setText(title);
        txtMessage.setText(message);


        alertDlg.setButton(AlertDialog.BUTTON_POSITIVE, textToChangeOKButton, listener);
        alertDlg.setButton(AlertDialog.BUTTON_NEGATIVE, textToChangeNoButton, listener);
		alertDlg.show();
	}

	public void showConfirmDialogCustom(String title, String message, String textToChangeOKButton, String textToChangeNoButton, Boolean canceledOnTouchOutside) {
		txtTitle.setText(title);
		txtMessage.setText(message);


		alertDlg.setButton(AlertDialog.BUTTON_POSITIVE, textToChangeOKButton, listener);
		alertDlg.setButton(AlertDialog.BUTTON_NEGATIVE, textToChangeNoButton, listener);
		alertDlg.setCancelable(canceledOnTouchOutside);
		alertDlg.show();
	}

    public void showConfirmDialogCustom(String title, String message, String textToChangeOKButton, String textCustomButton, String textToChangeNoButton) {
        txtTitle.setText(title);
        txtMessage.setText(message);


        alertDlg.setButton(AlertDialog.BUTTON_POSITIVE, textToChangeOKButton, listener);
        // All three buttons report to the shared listener, with the middle one as BUTTON_NEUTRAL.
        alertDlg.setButton(AlertDialog.BUTTON_NEUTRAL, textCustomButton, listener);
        alertDlg.setButton(AlertDialog.BUTTON_NEGATIVE, textToChangeNoButton, listener);
		alertDlg.show();
	}

	public void hide() {
		// Hides the window without dismissing it, so a later show call can bring it back.
		alertDlg.hide();
	}
	
	public void showStarterWarningDialog(String title, Spannable message) {
		txtTitle.setText(title);
		txtMessage.setText(message);
		// Makes links in the Spannable message respond to taps.
		txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
		
		String yes = context.getResources().getString(R.string.OK);
		
		alertDlg.setButton(AlertDialog.BUTTON_NEUTRAL, yes, listener);	
		alertDlg.show();
	}
}
