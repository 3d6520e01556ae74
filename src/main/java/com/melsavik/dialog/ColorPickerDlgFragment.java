/*
 * Lets the user pick a color either from a grid of preset strings or from a free color picker. The
 * grid returns the tapped index through the target fragment's onActivityResult, echoing back every
 * argument the caller passed. The free picker instead calls a setter chosen by the target
 * fragment's type. The presence of an editorBackgroundColor or editorForegroundColor key switches
 * to editor mode: a gray default and only the free picker shown.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.melsavik.adapter.ColorPickerAdapter;
import com.melsavik.additio.AnnotationsPagerEditorFragment;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomColorPicker;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ColorPickerDlgFragment extends CustomDialogFragment {
	private Context context;
	private String[] colors;
	/**
	 * The arguments bundle, or a fresh one if none were set; it is reused as the result extras, so
	 * caller keys such as position come back unchanged.
	 */
	private Bundle args;

	public static ColorPickerDlgFragment newInstance() {
		return new ColorPickerDlgFragment();
	}
	
	public static ColorPickerDlgFragment newInstance(Bundle args) {
		ColorPickerDlgFragment fragment = new ColorPickerDlgFragment();
		if (args != null) {
			fragment.setArguments(args);
		} else {
			fragment.setArguments(new Bundle());
		}
		return fragment;
	}
	
	public static ColorPickerDlgFragment newInstance(String[] colors) {
		ColorPickerDlgFragment fragment = new ColorPickerDlgFragment();
		Bundle args = new Bundle();
		args.putSerializable("Colors", colors);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Writes into the caller's bundle, which must not be null, unlike the single-Bundle overload.
	 */
	public static ColorPickerDlgFragment newInstance(Bundle arguments, String[] colors) {
		ColorPickerDlgFragment fragment = new ColorPickerDlgFragment();
		arguments.putSerializable("Colors", colors);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, 0);
		if (getArguments() != null && getArguments().containsKey("Colors")) {
			// Without a "Colors" argument the standard palette is used.
			this.colors = (String[])getArguments().getSerializable("Colors");
		} else {
			this.colors = Constants.COLORS_STANDARD;
		}
		this.args = (getArguments() != null ? getArguments() : new Bundle());

		if (!Constants.DEVELOPMENT_MODE) {
			FirebaseCrashlytics.getInstance().log("ColorPickerDlgFragment");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));		
		View rootView = inflater.inflate(R.layout.dlgfragment_colorpicker, container, false);
		context = getActivity().getApplicationContext();
		
		GridView gridview = (GridView) rootView.findViewById(R.id.gridview_colors);
		gridview.setAdapter(new ColorPickerAdapter(context, colors));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent i = new Intent();
				// The index refers to the colors array shown, so the receiver must resolve it
				// against the same palette.
				args.putSerializable("ColorIndex", position);
				i.putExtras(args);
				
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
				dismiss();
				// After dismissing, the activity goes back to sensor-driven orientation.
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
		});
		
		final RelativeLayout layoutStandardColors = (RelativeLayout)rootView.findViewById(R.id.layout_standard_colors);
		final RelativeLayout layoutAllColors = (RelativeLayout)rootView.findViewById(R.id.layout_all_colors);
		// Requires a non-empty palette whose first entry Color.parseColor accepts, or view
		// creation fails.
		int colorDefault = Color.parseColor(colors[0]);
		Boolean isEditorColor = false;
		if(args.containsKey("editorBackgroundColor") || args.containsKey("editorForegroundColor")) {
			colorDefault = Color.GRAY;
			isEditorColor = true;
		}
		layoutAllColors.addView(new CustomColorPicker(context, colorDefault, isEditorColor, new CustomColorPicker.OnColorSelectedListener() {			
			@Override
			public void colorSelected(Integer color) {
				if (color != null) {
					// Custom colors bypass onActivityResult. Only these four target types are
					// handled, and any other target ignores the pick.
					Fragment targetFragment = getTargetFragment();
					if(targetFragment instanceof GroupDlgFragment) {
						((GroupDlgFragment)targetFragment).setCustomColor(color);
					} else if(targetFragment instanceof ColumnConfigDlgFragment) {
						((ColumnConfigDlgFragment)targetFragment).setCustomColor(color);
					} else if(targetFragment instanceof ColorRangeDlgFragment) {
						// A ColorRangeDlgFragment needs the row position, so without that argument
						// the color is dropped.
						if(args.containsKey("position")) {
							((ColorRangeDlgFragment)targetFragment).setCustomColor(color, args.getInt("position"));
						}
					} else if(targetFragment instanceof  AnnotationsPagerEditorFragment) {
						// Background takes precedence if both editor keys are present.
						if(args.containsKey("editorBackgroundColor")) {
							((AnnotationsPagerEditorFragment) targetFragment).setBackgroundColor(color);
						} else if(args.containsKey("editorForegroundColor")) {
							((AnnotationsPagerEditorFragment) targetFragment).setForegroundColor(color);
						}
					}
				} else {
					// Show standard colors
					layoutAllColors.setVisibility(View.GONE);
					// A null color is the picker's way of going back, so the standard grid is
					// shown again.
					layoutStandardColors.setVisibility(View.VISIBLE);
				}
			}
		}));
		
		final TypefaceTextView allColorsText = (TypefaceTextView)rootView.findViewById(R.id.txt_all_colors);
		allColorsText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layoutStandardColors.setVisibility(View.GONE);
				layoutAllColors.setVisibility(View.VISIBLE);				
			}
		});
		
		// Editor colors offer no preset grid and no link back to it.
		if(args.containsKey("editorBackgroundColor") || args.containsKey("editorForegroundColor")) {
			layoutAllColors.setVisibility(View.VISIBLE);
			layoutStandardColors.setVisibility(View.GONE);
			allColorsText.setVisibility(View.GONE);
		}
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		setColorDialogDimensions();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Like the other dialogs here, tablets keep the size applied in onResume after a
		// configuration change.
		if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
			setColorDialogDimensions();
		}
	}
	
}
