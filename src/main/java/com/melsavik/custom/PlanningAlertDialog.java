/*
 * Wraps an AlertDialog around the alert_dialog_planning layout, with a positive and a negative
 * choice, each clickable on its button and on its enclosing layout, plus a cancel button. The
 * constructor inflates the view, binds its fields with ButterKnife, sets default handlers and
 * creates the dialog. Each default handler reports its choice to the listener and then dismisses.
 * The setters return this same instance so they can be chained before show. The callback setters
 * replace the handlers on both views of a choice, and the replacements do not dismiss.
 */
package com.melsavik.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;

public class PlanningAlertDialog {
	//FIELDS
	private PlanningAlertDialog self = this;
	private AlertDialog alertDlg;
	private Context context;
	private DialogInterface.OnClickListener listener;

	// Declare the UI elements
	@BindView(R.id.txt_title)
	TypefaceTextView tvTitle;
	@BindView(R.id.btnPositive)
	Button btnPositive;
	@BindView(R.id.btnNegative)
	Button btnNegative;
	@BindView(R.id.imgNegative)
	ScaledImageView imgNegative;
	@BindView(R.id.imgPositive)
	ScaledImageView imgPositive;
	@BindView(R.id.btnCancel)
	Button btnCancel;
	@BindView(R.id.llNegative)
	LinearLayout llNegative;
	@BindView(R.id.llPositive)
	LinearLayout llPositive;

	// CONSTRUCTORS
	public PlanningAlertDialog(final Fragment fragment, final DialogInterface.OnClickListener callback) {
		// The fragment's current activity is used, so the fragment must be attached when this
		// runs.
		this(fragment.getActivity(), callback);
	}

	public PlanningAlertDialog(final Activity activity, final DialogInterface.OnClickListener onClickListener) {
		// The view is inflated through the application context, while the builder below receives
		// the activity, because a dialog window needs an activity.
		context = activity.getApplicationContext();
		listener = onClickListener;

		// Inflate the XML layout for our dialog box.
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mainView = factory.inflate(R.layout.alert_dialog_planning, null);

		ButterKnife.bind(this, mainView);

		// The handlers read alertDlg when clicked, so its assignment at the end of the constructor
		// happens before any click.
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onClick(alertDlg, DialogInterface.BUTTON_POSITIVE);
				alertDlg.dismiss();
			}			
		});

		llPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
            listener.onClick(alertDlg, DialogInterface.BUTTON_POSITIVE);
            alertDlg.dismiss();
			}
		});

		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onClick(alertDlg, DialogInterface.BUTTON_NEGATIVE);
				alertDlg.dismiss();
			}
		});

		llNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
            listener.onClick(alertDlg, DialogInterface.BUTTON_NEGATIVE);
            alertDlg.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel only dismisses; the listener is not called.
				alertDlg.dismiss();
			}			
		});

		AlertDialog.Builder builder =  new AlertDialog.Builder(activity);
		builder.setView(mainView);

		alertDlg = builder.create();
	}



	public PlanningAlertDialog setCancelable(boolean flag) {
		alertDlg.setCancelable(flag);
		return self;
	}

	public PlanningAlertDialog setTitle(String title){
		tvTitle.setText(title);
		return self;
	}

	public PlanningAlertDialog setPositiveText(String text){
		btnPositive.setText(text);
		return self;
	}

	public PlanningAlertDialog setNegativeText(String text){
		btnNegative.setText(text);
		return self;
	}

	public PlanningAlertDialog setPositiveImage(int res){
		imgPositive.setImageResource(res);
		return self;
	}

	public PlanningAlertDialog setNegativeImage(int res){
		imgNegative.setImageResource(res);
		return self;
	}

	public PlanningAlertDialog setPositiveCallback(final DialogInterface.OnClickListener listener){
		// Replaces both positive handlers: they call the new listener but no longer dismiss the
		// dialog, which leaves dismissal to the caller.
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onClick(alertDlg, DialogInterface.BUTTON_POSITIVE);
			}
		});
		llPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onClick(alertDlg, DialogInterface.BUTTON_POSITIVE);
			}
		});
		return self;
	}

	public PlanningAlertDialog setNegativeCallback(final DialogInterface.OnClickListener listener){
		// Same as the positive version: both negative handlers call the new listener and stop
		// dismissing.
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onClick(alertDlg, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		llNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onClick(alertDlg, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		return self;
	}

	public PlanningAlertDialog enablePositive() {
		llPositive.setVisibility(View.VISIBLE);
		return self;
	}

	public PlanningAlertDialog disablePositive() {
		// GONE hides the positive container and frees its space in the layout; enablePositive
		// makes it visible again.
		llPositive.setVisibility(View.GONE);
		return self;
	}

	public PlanningAlertDialog enableNegative() {
		llNegative.setVisibility(View.VISIBLE);
		return self;
	}

	public PlanningAlertDialog disableNegative() {
		// Hides the negative container the same way; enableNegative makes it visible again.
		llNegative.setVisibility(View.GONE);
		return self;
	}

	public void show() {
		// Shows the dialog with whatever text, images and handlers were set up before this call.
		alertDlg.show();
	}
}
