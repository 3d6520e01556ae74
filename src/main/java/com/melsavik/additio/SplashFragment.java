/*
 * Shows the splash layout and, when SplashActivity passes a small-screen, unknown-source or
 * sample-group flag, a single message on it. The flags are read from the arguments in onCreate,
 * and onCreateView calls showMessage if any flag is set. The small-screen text wins over the
 * unknown-source text, which wins over the sample-group text. A tap on the layout finishes the
 * activity for a small screen or opens the store listing for an unknown source.
 */
package com.melsavik.additio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.TypefaceTextView;

public class SplashFragment extends AdditioFragment {
	private Context context;
	private View rootView;
	
	/**
	 * The defaults are false, so a missing argument key shows no message for that case.
	 */
	private Boolean isSmallScreen = false;
	private Boolean unknownSource = false;
	private Boolean createSampleGroup = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null && getArguments().containsKey("isSmallScreen")) {
			isSmallScreen = getArguments().getBoolean("isSmallScreen");
		}
		
		if (getArguments() != null && getArguments().containsKey("unknownSource")) {
			unknownSource = getArguments().getBoolean("unknownSource");
		}
		
		if (getArguments() != null && getArguments().containsKey("createSampleGroup")) {
			createSampleGroup = getArguments().getBoolean("createSampleGroup");
		}

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.fragment_splash, container, false);
		context = container.getContext();
		
		// With no flag set, txt_message keeps its layout text and the layout gets no click
		// listener.
		if (isSmallScreen || unknownSource || createSampleGroup) {
			showMessage();
		}


		return rootView;
	}
	
	private void showMessage() {
		TypefaceTextView txtMessage = (TypefaceTextView) rootView.findViewById(R.id.txt_message);
		
		txtMessage.setText("");
		// The later checks exclude the earlier flags; for example, small screen plus unknown
		// source shows only the small-screen text.
		if (isSmallScreen) {
			setSmallScreenText(txtMessage);
		}

		if (!isSmallScreen && unknownSource) {
			txtMessage.setText(getString(R.string.msg_unknownInstallation_source));
		}
		
		if (!isSmallScreen && !unknownSource && createSampleGroup) {
			txtMessage.setText(getString(R.string.msg_first_create_sample_group));
		}
		
		RelativeLayout splashLayout = (RelativeLayout) rootView.findViewById(R.id.layout_splash);
		
		splashLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The two checks are independent, so with both flags set the activity finishes and
				// the store is still opened.
				if (isSmallScreen) {getActivity().finish();}
				
				if (unknownSource) {
					String appPackageName = context.getPackageName();
					// Opens the market URI first; if no app handles it, ActivityNotFoundException
					// falls back to the web listing for the same package.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=" + appPackageName)));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id="
										+ appPackageName)));
					}
				}
			}
		});
	}
	
	private void setSmallScreenText(TypefaceTextView txtMessage) {
		// Builds "<message> <link>". For a 20-character message, "%s " gives 21 characters, so the
		// link text spans from index 21 to 21 plus its length. The clickable, underline and white
		// color spans all cover that range.
		String sLongText = String.format("%s ", getString(R.string.msg_screen_size));
		
		String sWebText = getString(R.string.msg_screen_size_web);

		SpannableStringBuilder ssb = new SpannableStringBuilder(sLongText);

		ssb.append(sWebText);
		ssb.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.cloud_url)));
				startActivity(intent);
			}
		}, ssb.length() - sWebText.length(), ssb.length(), 0);

		ssb.setSpan(new UnderlineSpan(), sLongText.length(), sLongText.length() +sWebText.length(), 0);
		ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textcolor_white)), sLongText.length(), sLongText.length() + sWebText.length(), 0);
		
		// LinkMovementMethod is needed for the ClickableSpan to receive taps.
		txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
		txtMessage.setText(ssb, TextView.BufferType.SPANNABLE);
	}

}
