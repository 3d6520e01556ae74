/*
 * Sizes the window of a DialogFragment subclass according to device class and orientation. Each
 * public method reads the smallest screen width from Helper, the tablet flag from the application
 * object cast to AppCommons, the current orientation and, in most phone branches, the display size
 * from the WindowManager. From these it picks a width and height and passes them to the dialog
 * window's setLayout. The class keeps no state, so the methods are independent and a subclass
 * calls the one that fits its layout once its dialog exists. Values are truncated to whole pixels,
 * or set to the negative MATCH_PARENT or WRAP_CONTENT constants that setLayout treats specially.
 */
package com.melsavik.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.Helper;

/**
 * Declares no fields. Every sizing method recomputes from the current configuration and display
 * each time it is called, so calling one again after a rotation resizes the window to the new
 * orientation.
 */
public class CustomDialogFragment extends DialogFragment {

	/**
	 * Kept public and argument-free because the fragment framework recreates fragments through
	 * this constructor after a configuration change or process restart.
	 */
	public CustomDialogFragment() {
		super();
	}

	/**
	 * General-purpose sizing. On a tablet, width is the smallest width times 0.85 times a float
	 * resource factor, and height is 0.88 of the smallest width. On a phone, width depends on
	 * orientation and height is 95% of the display height.
	 */
	public void setDialogDimensions() {
		int width = 0;
		int height = 0;
		
		// Precondition: the fragment must be attached. Otherwise getActivity() returns null and
		// this line throws before any size is set.
		Context contextTemp = getActivity().getApplicationContext();
		Configuration config = getResources().getConfiguration();
		int smallestWidth = Helper.getSmallestScreenWidth(contextTemp);
		
		if(((AppCommons)contextTemp.getApplicationContext()).getIsTablet()) {
			//the dimensions are relative to display width (when horizontal = screen height)
			TypedValue value = new TypedValue ();
			
			// With resolveRefs set to true, a dimen declared as a reference is followed to its
			// final value. getFloat then reads it as a plain number; for example, 0.8 with a
			// smallest width of 1000 gives 1000 * 0.85 * 0.8 = 680.
			getResources ().getValue (R.dimen.dialog_width_factor, value, true);			
			width = (int) (smallestWidth * 0.85f * value.getFloat());
			// Tablet height does not depend on orientation; a smallest width of 1000 always gives
			// 880.
			height = (int)(smallestWidth * 0.88f);		
		}
		else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			// getSize fills the Point in place with the display's width in x and height in y, so
			// the values change with rotation.
			display.getSize(size);
			
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = smallestWidth;
			}
			else {
				// In landscape the phone dialog is allowed 20% more than the smallest width; for
				// example, 720 becomes 864. This still fits because the long side is the one
				// across.
				width = (int) (smallestWidth * 1.2f);
			}		

			// The float product is truncated toward zero; a display height of 1921 gives 1824.95,
			// which becomes 1824.
			height = (int) (size.y * 0.95f);

		}

		// getDialog() is null until the dialog has been created, so this must run once it exists.
		// setLayout overrides any size from the dialog's theme.
		getDialog().getWindow().setLayout(width, height);
	}

	/**
	 * Narrower tablet variant of the general sizing: 60% by 70% of the smallest width. Phones get
	 * the full smallest width and the full display height, whatever the orientation.
	 */
	public void setSmallDialogDimensions() {
		int smallestWidth, width = 0, height = 0;

		Context contextTemp = getActivity().getApplicationContext();
		smallestWidth = Helper.getSmallestScreenWidth(contextTemp);

		if(((AppCommons) contextTemp.getApplicationContext()).getIsTablet()){
			// With a smallest width of 1200 the tablet window is 720 wide and 840 high.
			width = (int) (smallestWidth * 0.6f);
			height = (int) (smallestWidth * 0.7f);
		}else{

			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			width = smallestWidth;
			// The phone height is taken straight from the display without scaling, so the window
			// reaches the full height getSize reports.
			height = size.y;

		}

		getDialog().getWindow().setLayout(width, height);
	}

	/**
	 * Sizing for the colour dialog. Tablets use the general base factors, 0.85 and 0.88, reduced
	 * again. Phones keep 95% of the smallest width and vary only the height with orientation.
	 */
	public void setColorDialogDimensions() {
		Configuration config = getResources().getConfiguration();
		Context contextTemp = getActivity().getApplicationContext();
		
		int smallestWidth = Helper.getSmallestScreenWidth(contextTemp);				
		
		int width = 0;
		int height = 0;
		
		if(((AppCommons)contextTemp.getApplicationContext()).getIsTablet()) {
			// For a smallest width of 1000 this gives 1000 * 0.85 * 0.65 = 552.5, stored as 552,
			// and 1000 * 0.88 * 0.8 = 704.
			width = (int) (smallestWidth * 0.85f * 0.65f);
			height = (int)(smallestWidth * 0.88f * 0.8f);		
		}
		else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			// Phone width is the same in both orientations, unlike most methods here, which widen
			// by 1.2 in landscape.
			width = (int) (smallestWidth * 0.95f);
			
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {				
				// Portrait keeps 80% of the display height, while landscape takes the whole
				// height.
				height = (int) (size.y * 0.8f);
			}
			else {
				height = size.y;
			}		
		}

		getDialog().getWindow().setLayout(width, height);
	}

	/**
	 * Both tablet factors, and the phone height factor, come from dimen resources read through
	 * Helper. That lets resource qualifiers change them without touching this code.
	 */
	public void setRandomDialogDimensions() {
		Configuration config = getResources().getConfiguration();
		Context contextTemp = getActivity().getApplicationContext();
		
		int smallestWidth = Helper.getSmallestScreenWidth(contextTemp);				
		
		int width = 0;
		int height = 0;
		
		if(((AppCommons)contextTemp.getApplicationContext()).getIsTablet()) {
			// The width factor scales the smallest width directly, without the 0.85 base used
			// elsewhere; a factor of 0.7 with 1000 gives 700.
			width = (int) (smallestWidth * 
					Helper.getFloatValueFromDimension(getResources(), R.dimen.screen_randomstudent_width_factor));
			height = (int)(smallestWidth * Helper.getFloatValueFromDimension(getResources(), 
					R.dimen.screen_randomstudent_height_factor));
		}
		else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = smallestWidth;
			}
			else {
				width = (int) (smallestWidth * 1.2f);
			}		
			
			// The phone height reuses the tablet height factor against the smallest width rather
			// than the display height, so it stays the same in both orientations.
			height = (int)(smallestWidth * Helper.getFloatValueFromDimension(getResources(), 
					R.dimen.screen_randomstudent_height_factor));
		}

		getDialog().getWindow().setLayout(width, height);
	}

	/**
	 * Sizing for the annotation dialog. Its height always fills the parent, and only the width is
	 * computed.
	 */
	public void setAnnotationDialogDimensions() {
		Configuration config = getResources().getConfiguration();
		Context contextTemp = getActivity().getApplicationContext();
		int smallestWidth = Helper.getSmallestScreenWidth(contextTemp);

		int width = 0;
		int height = 0;

		if(((AppCommons)contextTemp.getApplicationContext()).getIsTablet()) {
			width = smallestWidth;
			// MATCH_PARENT is a negative constant that setLayout reads as "fill the available
			// space", not as a pixel count.
			height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = smallestWidth;
			}
			else {
				// Landscape phones take the full display width in x rather than a multiple of the
				// smallest width.
				width = size.x;
			}
			height = WindowManager.LayoutParams.MATCH_PARENT;
		}

		getDialog().getWindow().setLayout(width, height);
	}
	
	/**
	 * Formula dialog. Tablets get a wide, short box; phones get a square in portrait or fill the
	 * screen otherwise.
	 */
	public void setFormulaDialogDimensions() {
		int smallestWidth, width = 0, height = 0;

		Context contextTemp = getActivity().getApplicationContext();
		smallestWidth = Helper.getSmallestScreenWidth(contextTemp);

		if(((AppCommons) contextTemp.getApplicationContext()).getIsTablet()){
			// With a smallest width of 1000 the tablet window is 950 by 600.
			width = (int) (smallestWidth * 0.95f);
			height = (int) (smallestWidth * 0.6f);
		}else{

			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			int optimalDialogHeight = size.y;
			int optimalDialogWidth = size.x;

			// Orientation is judged from the display's own dimensions rather than from the
			// configuration. A square display, where height equals width, falls into the
			// fill-parent branch.
			if (optimalDialogHeight > optimalDialogWidth) {
				width = smallestWidth;
				height = smallestWidth;
			}
			else {
				// Both axes take MATCH_PARENT, so the window spans whatever space the system gives
				// it.
				width = WindowManager.LayoutParams.MATCH_PARENT;
				height = WindowManager.LayoutParams.MATCH_PARENT;
			}
		}

		getDialog().getWindow().setLayout(width, height);
	}

	/**
	 * Mark-type dialog. This pattern repeats in several methods below: tablet sizes come from the
	 * 0.85 and 0.88 bases, while phones use 95% of the display height in portrait and a 1.2 by
	 * 0.95 box of the smallest width in landscape.
	 */
	public void setOpenMarkTypeDialogDimensions() {
		int smallestWidth = Helper.getSmallestScreenWidth(getActivity().getApplicationContext());
		Configuration config = getResources().getConfiguration();

		int dialogHeight = 0;
		int dialogWidth = 0;

		if(((AppCommons)getActivity().getApplicationContext()).getIsTablet()){

			dialogWidth = (int) (smallestWidth * 0.85f);
			// The height is 0.88 * 0.60 of the smallest width; 1000 gives 528.
			dialogHeight = (int) (smallestWidth * 0.88f * 0.60f);

		}else{

			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				dialogHeight = (int) (size.y * 0.95f);
				dialogWidth = smallestWidth;
			}
			else {
				// In landscape the height comes from the smallest width, which is then the
				// vertical side. For example, 720 gives a window 864 wide and 684 high.
				dialogWidth = (int) (smallestWidth * 1.2f);
				dialogHeight = (int) (smallestWidth * 0.95f);
			}

		}
		getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
	}
	
	/**
	 * Numeric mark-type dialog. Where set, the width comes from the keyboard_width dimen so the
	 * dialog matches the on-screen keypad.
	 */
	public void setOpenNumericMarkTypeDialogDimensions() {
		int smallestWidth = 0, width = 0, height = 0;
		
		smallestWidth = Helper.getSmallestScreenWidth(getActivity().getApplicationContext());
		Configuration config = getResources().getConfiguration();
		
		if(((AppCommons)getActivity().getApplicationContext().getApplicationContext()).getIsTablet()) {
			//the dimensions are relative to display width (when horizontal = screen height)
			width = (int) getContext().getResources().getDimension(R.dimen.keyboard_width);
			// WRAP_CONTENT lets the window grow to its content's height, so only the width is
			// fixed on tablets.
			height = WindowManager.LayoutParams.WRAP_CONTENT;		
		}
		else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = smallestWidth;
				height = (int) (size.y * 0.95f);
			}
			else {
				// getDimension returns the dimen already converted to pixels for the current
				// density. The cast then drops the fraction.
				width = (int) getContext().getResources().getDimension(R.dimen.keyboard_width);
				height = (int) (smallestWidth * 0.95f);
			}		
		}

		getDialog().getWindow().setLayout(width, height);
	}

	/**
	 * Picker mark-type dialog. It follows the same phone rules as the other mark-type methods,
	 * with a narrower tablet box.
	 */
	public void setPickerMarkTypeDialogDimensions() {
		int smallestWidth = Helper.getSmallestScreenWidth(getActivity().getApplicationContext());		
		Configuration config = getResources().getConfiguration();		

		int dialogHeight = 0;
		int dialogWidth = 0;

		if(((AppCommons)getActivity().getApplicationContext()).getIsTablet()) {
			//the dimensions are relative to display width (when horizontal = screen height)
			dialogWidth = (int) (smallestWidth * 0.85f * 0.60f);
			// For 1000 the tablet window is 510 wide (0.85 * 0.60) and 704 high (0.88 * 0.80).
			dialogHeight = (int)(smallestWidth * 0.88f * 0.80f);		
		}
		else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				dialogHeight = (int) (size.y * 0.95f);
				dialogWidth = smallestWidth;
			}
			else {
				dialogWidth = (int) (smallestWidth * 1.2f);
				dialogHeight = (int) (smallestWidth * 0.95f);
			}		
		}

		getDialog().getWindow().setLayout(dialogWidth, dialogHeight);

	}


	/**
	 * Icon picker. Its tablet box is close to the general one: 90% of the base width and 85% of
	 * the base height.
	 */
	public void setIconPickerDialogDimensions() {
		int smallestWidth = Helper.getSmallestScreenWidth(getActivity().getApplicationContext());
		Configuration config = getResources().getConfiguration();

		int dialogHeight = 0;
		int dialogWidth = 0;

		if(((AppCommons)getActivity().getApplicationContext()).getIsTablet()){

			// Height is assigned before width here; both use the smallest width, so the order
			// makes no difference. 1000 gives 748 high and 765 wide.
			dialogHeight = (int) (smallestWidth * 0.88f * 0.85f);
			dialogWidth = (int) (smallestWidth * 0.85f * 0.9f);

		}else{

			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				dialogHeight = (int) (size.y * 0.95f);
				dialogWidth = smallestWidth;
			}
			else {
				dialogHeight = (int) (smallestWidth * 0.95f);
				dialogWidth = (int) (smallestWidth * 1.2f);
			}

		}
		getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
	}
	
	/**
	 * Comment-value dialog. It uses the full base width on tablets and half the base height.
	 */
	public void setCommentValueDialogDimensions() {
		int smallestWidth = Helper.getSmallestScreenWidth(getActivity().getApplicationContext());
		Configuration config = getResources().getConfiguration();
		
		int dialogHeight = 0;
		int dialogWidth = 0;

		if(((AppCommons)getActivity().getApplicationContext()).getIsTablet()){
			
			dialogWidth = (int) (smallestWidth * 0.85f);
			// For 1000 this gives 1000 * 0.88 * 0.5 = 440.
			dialogHeight = (int) (smallestWidth * 0.88f * 0.5f);			
			
		}else{
			
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				dialogHeight = (int) (size.y * 0.95f);
				dialogWidth = smallestWidth;
			}
			else {
				dialogWidth = (int) (smallestWidth * 1.2f);
				dialogHeight = (int) (smallestWidth * 0.95f);
			}			
			
		}
		getDialog().getWindow().setLayout(dialogWidth, dialogHeight);		
	}

	/**
	 * Send dialog. It uses the full tablet base width and three quarters of the base height; phone
	 * rules match the mark-type methods.
	 */
	public void setEdVoiceSendDialogDimensions() {
		int smallestWidth = Helper.getSmallestScreenWidth(getActivity().getApplicationContext());
		Configuration config = getResources().getConfiguration();

		int dialogHeight = 0;
		int dialogWidth = 0;

		if(((AppCommons)getActivity().getApplicationContext()).getIsTablet()){

			dialogWidth = (int) (smallestWidth * 0.85f);
			// For 1000 this gives 660.
			dialogHeight = (int) (smallestWidth * 0.88f * 0.75f);

		}else{

			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				dialogHeight = (int) (size.y * 0.95f);
				dialogWidth = smallestWidth;
			}
			else {
				dialogWidth = (int) (smallestWidth * 1.2f);
				dialogHeight = (int) (smallestWidth * 0.95f);
			}

		}
		getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
	}

	/**
	 * Positive/negative mark-type dialog, with a narrow, short tablet box.
	 */
	public void setPosNegMarkTypeDialogDimensions() {
		int smallestWidth = Helper.getSmallestScreenWidth(getActivity().getApplicationContext());
		Configuration config = getResources().getConfiguration();
		
		int dialogHeight = 0;
		int dialogWidth = 0;

		if(((AppCommons)getActivity().getApplicationContext()).getIsTablet()){
			
			// Because 0.60 is a double literal, this product is computed in double before
			// truncation; 1000 gives 510.
			dialogWidth = (int) (smallestWidth * 0.85f * 0.60);
			dialogHeight = (int) (smallestWidth * 0.88f * 0.55f);			
			
		}else{
			
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				dialogHeight = (int) (size.y * 0.95f);
				dialogWidth = smallestWidth;
			}
			else {
				dialogWidth = (int) (smallestWidth * 1.2f);
				dialogHeight = (int) (smallestWidth * 0.95f);
			}			
			
		}
		getDialog().getWindow().setLayout(dialogWidth, dialogHeight);

	}
	
	/**
	 * License dialog. On phones it applies a single 95% reduction after choosing the height for
	 * the orientation.
	 */
	public void setLicenseExpiredDialogDimensions() {
		int smallestWidth = 0, width = 0, height = 0;
		
		Context contextTemp = getActivity().getApplicationContext();
		Configuration config = getResources().getConfiguration();
		smallestWidth = Helper.getSmallestScreenWidth(contextTemp);
		
		if(((AppCommons)contextTemp.getApplicationContext()).getIsTablet()) {
			//the dimensions are relative to display width (when horizontal = screen height)
			width = (int) (smallestWidth * 0.85f);
			height = (int)(smallestWidth * 0.88f * 0.95f);		
		}
		else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = smallestWidth;
				height = size.y;
			}
			else {
				width = (int) (smallestWidth * 1.2f);
				height = smallestWidth;
			}		
			
			// This runs for both orientations: portrait gives 95% of the display height, and
			// landscape gives 95% of the smallest width, for example 720 becomes 684.
			height = (int) (height * 0.95f);
		}

		getDialog().getWindow().setLayout(width, height);		
	}
	
	/**
	 * Attendance filter dialog. It is small on tablets and full display height on phones.
	 */
	public void setFilterAttendanceDialogDimensions() {
		int smallestWidth = 0, width = 0, height = 0;
		
		Context contextTemp = getActivity().getApplicationContext();
		Configuration config = getResources().getConfiguration();
		smallestWidth = Helper.getSmallestScreenWidth(contextTemp);
		
		if(((AppCommons)contextTemp.getApplicationContext()).getIsTablet()) {
			//the dimensions are relative to display width (when horizontal = screen height)
			width = (int) (smallestWidth * 0.85f * 0.60f);
			// For 1000 the tablet window is 510 by 396.
			height = (int)(smallestWidth * 0.88f * 0.45f);		
		}
		else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = smallestWidth;
			}
			else {
				width = (int) (smallestWidth * 1.2f);
			}					

			// Phone height is the unscaled display height, the same in both orientations.
			height = size.y;
		}

		getDialog().getWindow().setLayout(width, height);
	}	
	
	/**
	 * Sync dialog. Tablets get the general box scaled to 90% in height; phones get 95% of the
	 * display height.
	 */
	public void setSyncDialogDimensions() {
		int smallestWidth = 0, width = 0, height = 0;
		
		Context contextTemp = getActivity().getApplicationContext();
		Configuration config = getResources().getConfiguration();
		smallestWidth = Helper.getSmallestScreenWidth(contextTemp);
		
		if(((AppCommons)contextTemp.getApplicationContext()).getIsTablet()) {
			//the dimensions are relative to display width (when horizontal = screen height)
			width = (int) (smallestWidth * 0.85f);
			// For 1000 this gives 850 by 792.
			height = (int)(smallestWidth * 0.88f * 0.9f);		
		}
		else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = smallestWidth;
			}
			else {
				width = (int) (smallestWidth * 1.2f);
			}					
			
			height = (int) (size.y * 0.95f);
		}

		getDialog().getWindow().setLayout(width, height);		
	}

	/**
	 * Login dialog. Only the width is fixed; the height always wraps the content.
	 */
	public void setLoginDialogDimensions() {
		Context contextTemp = getActivity().getApplicationContext();
		Configuration config = getResources().getConfiguration();
		int smallestWidth = Helper.getSmallestScreenWidth(contextTemp);

		int width = 0;
		int height = 0;

		if(((AppCommons) contextTemp.getApplicationContext()).getIsTablet()) {
			//the dimensions are relative to display width (when horizontal = screen height)
			width = (int) (smallestWidth * 0.85f);
			// With WRAP_CONTENT the form decides its own height, so the same value serves both
			// device classes.
			height = WindowManager.LayoutParams.WRAP_CONTENT;
		}
		else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = smallestWidth;
			}
			else {
				width = (int) (smallestWidth * 1.2f);
			}
			height = WindowManager.LayoutParams.WRAP_CONTENT;
		}

		getDialog().getWindow().setLayout(width, height);
	}

	/**
	 * Register dialog. Its sizing matches the login dialog, but the tablet check goes through
	 * isTablet() rather than getIsTablet().
	 */
	public void setRegisterDialogDimensions() {
		Context contextTemp = getActivity().getApplicationContext();
		Configuration config = getResources().getConfiguration();
		int smallestWidth = Helper.getSmallestScreenWidth(contextTemp);

		int width = 0;
		int height = 0;

		// The device class is read through isTablet() on AppCommons here; every other method uses
		// getIsTablet().
		if(((AppCommons) contextTemp.getApplicationContext()).isTablet()) {
			//the dimensions are relative to display width (when horizontal = screen height)
			width = (int) (smallestWidth * 0.85f);
			height = WindowManager.LayoutParams.WRAP_CONTENT;
		}
		else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = smallestWidth;
			}
			else {
				width = (int) (smallestWidth * 1.2f);
			}
			height = WindowManager.LayoutParams.WRAP_CONTENT;
		}

		getDialog().getWindow().setLayout(width, height);
	}	
	
	/**
	 * Rubric-value dialog. Tablets get a fixed box; phones get the full display height.
	 */
	public void setRubricValueDialogDimensions() {
		int smallestWidth = 0, width = 0, height = 0;
		
		Context contextTemp = getActivity().getApplicationContext();
		Configuration config = getResources().getConfiguration();
		smallestWidth = Helper.getSmallestScreenWidth(contextTemp);
		
		if(((AppCommons) contextTemp.getApplicationContext()).getIsTablet()) {
			//the dimensions are relative to display width (when horizontal = screen height)
			width = (int) (smallestWidth * 0.85f);
			// The 0.65 double literal makes the product double; 1000 gives 572.
			height = (int)(smallestWidth * 0.88f * 0.65);
		}
		else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = smallestWidth;
			}
			else {
				width = (int) (smallestWidth * 1.2f);
			}				
			
			height = size.y;
		}

		getDialog().getWindow().setLayout(width, height);
	}
	
	/**
	 * File dialog. It ignores the tablet flag: every device gets the smallest width, with the
	 * height depending on orientation.
	 */
	public void setFileDialogDimensions() {
		int smallestWidth = 0, width = 0, height = 0;
		Context contextTemp = getActivity().getApplicationContext();
		Configuration config = getResources().getConfiguration();
		smallestWidth = Helper.getSmallestScreenWidth(contextTemp);

		// The display size is always queried here because portrait uses its height whatever the
		// device class.
		WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		width = smallestWidth;

		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			height = size.y;
		}
		else {
			// In landscape the height equals the smallest width, which is the vertical side, so
			// the window fills the height.
			height = smallestWidth;
		}

		getDialog().getWindow().setLayout(width, height);
	}
	
	/**
	 * File-name dialog. Tablets get a short box; on phones the height is half the display in
	 * portrait and 60% of the smallest width in landscape.
	 */
	public void setFileNameDialogDimensions() {
		int smallestWidth = Helper.getSmallestScreenWidth(getActivity().getApplicationContext());
		Configuration config = getResources().getConfiguration();

		int dialogHeight = 0;
		int dialogWidth = 0;

		if(((AppCommons)getActivity().getApplicationContext()).getIsTablet()){

			dialogWidth = (int) (smallestWidth * 0.85f);
			dialogHeight = (int) (smallestWidth * 0.88f * 0.4f);

		}else{

			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// A display height of 1920 gives 960.
				dialogHeight = (int) (size.y * 0.5);
				dialogWidth = smallestWidth;
			}
			else {
				dialogWidth = (int) (smallestWidth * 1.2f);
				dialogHeight = (int) (smallestWidth * 0.6);
			}

		}
		getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
	}

	/**
	 * File relations info dialog. It uses only the smallest width, with no display query or
	 * orientation check, so rotation does not change the size.
	 */
	public void setFileRelatiosnInfoDialogDimensions() {
		int smallestWidth = Helper.getSmallestScreenWidth(getActivity().getApplicationContext());

		int dialogHeight = 0;
		int dialogWidth = 0;

		if(((AppCommons)getActivity().getApplicationContext()).getIsTablet()){

			dialogWidth = (int) (smallestWidth * 0.85f * 0.65f);
			dialogHeight = (int) (smallestWidth * 0.88f * 0.3f);

		}else{

			// Phones use a larger share than tablets: for 400, 289 wide and 176 high.
			dialogWidth = (int) (smallestWidth * 0.85f * 0.85f);
			dialogHeight = (int) (smallestWidth * 0.88f * 0.5f);
		}
		getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
	}

	/**
	 * Audio recording dialog. Like the previous method, its size depends only on the smallest
	 * width and the device class.
	 */
	public void setAudioRecordDialogDimensions() {
		int smallestWidth = Helper.getSmallestScreenWidth(getActivity().getApplicationContext());

		Configuration config = getResources().getConfiguration();

		int dialogHeight = 0;
		int dialogWidth = 0;

		if(((AppCommons)getActivity().getApplicationContext()).getIsTablet()){

			dialogWidth = (int) (smallestWidth * 0.85f* 0.65f);
			dialogHeight = (int) (smallestWidth * 0.88f * 0.35f);

		}else{

			dialogWidth = smallestWidth;
			// Phone height is 60% of the smallest width; 720 gives 432.
			dialogHeight = (int) (smallestWidth * 0.6);
		}
		getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
	}

	/**
	 * Subscription dialog. Tablets get a square; phones get the usual orientation-dependent width
	 * and the full display height.
	 */
	public void setSubscriptionDialogDimensions() {
		Context contextTemp = getActivity().getApplicationContext();
		Configuration config = getResources().getConfiguration();
		int smallestWidth = Helper.getSmallestScreenWidth(contextTemp);

		int width = 0;
		int height = 0;

		if(((AppCommons) contextTemp.getApplicationContext()).getIsTablet()) {
			//the dimensions are relative to display width (when horizontal = screen height)
			width = (int) (smallestWidth * 0.95f);
			// Height copies the already truncated width, so the tablet window is exactly square;
			// 1000 gives 950 by 950.
			height = width;
		}
		else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = smallestWidth;
			}
			else {
				width = (int) (smallestWidth * 1.2f);
			}

			height = size.y;
		}

		getDialog().getWindow().setLayout(width, height);
	}	
	
	/**
	 * Upgrade-plan dialog. The display size is read first because both device classes can use its
	 * height.
	 */
	public void setUpgradePlanDialogDimensions() {
		int smallestWidth = 0, width = 0, height = 0;

		Context contextTemp = getActivity().getApplicationContext();
		Configuration config = getResources().getConfiguration();
		
		WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		smallestWidth = Helper.getSmallestScreenWidth(contextTemp);

		if(((AppCommons)contextTemp.getApplicationContext()).getIsTablet()){
			width = (int) (smallestWidth * 0.95f);
			height = width;		
			// A tablet in portrait keeps the square width but stretches to the full display
			// height. In landscape it stays 0.95 of the smallest width on each side.
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				height = size.y;														
			}
		}else{
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = smallestWidth;
			}
			else {
				width = (int) (smallestWidth * 1.2f);
			}								
			height = size.y;
		}

		getDialog().getWindow().setLayout(width, height);
	}
	
	/**
	 * User profile dialog. Tablets scale the actual display size rather than the smallest width.
	 */
	public void setUserProfileDialogDimensions() {
		int smallestWidth = 0, width = 0, height = 0;

		Context contextTemp = getActivity().getApplicationContext();
		Configuration config = getResources().getConfiguration();
		smallestWidth = Helper.getSmallestScreenWidth(contextTemp);

		WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		if(((AppCommons)contextTemp.getApplicationContext()).getIsTablet()){
			// Tablets take 90% of each display axis, so the window's shape follows the
			// orientation; 1600 by 2560 gives 1440 by 2304.
			width = (int) (size.x * 0.9);
			height = (int) (size.y * 0.9);
		}else{
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = smallestWidth;
			}
			else {
				width = (int) (smallestWidth * 1.2f);
			}					
			
			height = size.y;
		}

		getDialog().getWindow().setLayout(width, height);
	}		
	
	/**
	 * Planning unit dialog. Its sizing matches the file-name dialog on phones, with a wider tablet
	 * box.
	 */
	public void setPlanningUnitDialogDimensions() {

		int smallestWidth = Helper.getSmallestScreenWidth(getActivity().getApplicationContext());
		Configuration config = getResources().getConfiguration();

		int dialogHeight = 0;
		int dialogWidth = 0;

		if(((AppCommons)getActivity().getApplicationContext()).getIsTablet()){

			// For 1000 the tablet window is 680 wide and 352 high.
			dialogWidth = (int) (smallestWidth * 0.85f * 0.8f);
			dialogHeight = (int) (smallestWidth * 0.88f * 0.4f);

		}else{

			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				dialogHeight = (int) (size.y * 0.5);
				dialogWidth = smallestWidth;
			}
			else {
				dialogWidth = (int) (smallestWidth * 1.2f);
				dialogHeight = (int) (smallestWidth * 0.6);
			}

		}
		getDialog().getWindow().setLayout(dialogWidth, dialogHeight);

	}

	/**
	 * Passes only a tablet height factor, so phones keep the defaults. A tablet with a smallest
	 * width of 1000 gets 850 by 484.
	 */
	public void setSchoolInfoDialogDimensions() {

		setDialogDimensions(null, null, null, 0.55F);
	}

	/**
	 * Same as the school dialog with a taller tablet height; 1000 gives 572.
	 */
	public void setImportInfoDialogDimensions() {

		setDialogDimensions(null, null, null, 0.65F);
	}

	/**
	 * Parameterised sizing in which a null factor keeps the default for that axis. Tablet factors
	 * scale the 0.85 and 0.88 bases; phone factors scale the orientation-dependent width and the
	 * display height. Because the arguments are boxed Floats, null is a valid "not set" value.
	 */
	public void setDialogDimensions(Float phoneWidthFactor, Float phoneHeightFactor, Float tabletWidthFactor,
									Float tabletHeightFactor) {
		Context contextTemp = getActivity().getApplicationContext();
		Configuration config = getResources().getConfiguration();
		int smallestWidth = Helper.getSmallestScreenWidth(contextTemp);

		int width = 0;
		int height = 0;

		if(((AppCommons) contextTemp.getApplicationContext()).getIsTablet()) {
			// The default tablet width is applied first and replaced only when a width factor is
			// given.
			width = (int) (smallestWidth * 0.85F);

			if (tabletWidthFactor != null) {
				// The factor multiplies the 0.85 base rather than the raw smallest width; 0.6 with
				// 1000 gives 510.
				width = (int) (smallestWidth * 0.85F * tabletWidthFactor);
			}

			// without a height factor the tablet height falls back to the smallest screen width
			height = smallestWidth;

			if (tabletHeightFactor != null) {
				// The height factor scales the 0.88 base, not the fallback; 0.55 with 1000 gives
				// 484.
				height = (int) (smallestWidth * 0.88F * tabletHeightFactor);
			}
		}
		else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = smallestWidth;
			}
			else {
				width = (int) (smallestWidth * 1.2f);
			}
			// With no phone height factor the window takes the full display height.
			height = size.y;

			// The width factor keeps the landscape 1.2 widening. For 720 with a factor of 0.9,
			// portrait gives 648 and landscape gives 777.
			if (phoneWidthFactor != null) {
				if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
					width = (int) (smallestWidth * phoneWidthFactor);
				}
				else {
					width = (int) (smallestWidth * 1.2f* phoneWidthFactor);

				}
			}

			if (phoneHeightFactor != null) {
				// The height factor scales the display height, so it also changes with rotation.
				height = (int) (size.y * phoneHeightFactor);
			}
		}

		getDialog().getWindow().setLayout(width, height);
	}

	/**
	 * Folder editor dialog. The width depends on device class and orientation; the height always
	 * wraps the content.
	 */
	public void setFolderEditorDialogDimensions() {
		int smallestWidth = 0, width = 0, height = 0;		
		Context contextTemp = getActivity().getApplicationContext();
		Configuration config = getResources().getConfiguration();
		smallestWidth = Helper.getSmallestScreenWidth(contextTemp);

		// contextTemp is already the application context, so it is cast to AppCommons directly.
		if(((AppCommons)contextTemp).getIsTablet()) {
			//the dimensions are relative to display width (when horizontal = screen height)
			width = (int) (smallestWidth * 0.85f);			
		}
		else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = smallestWidth;
			}
			else {
				width = (int) (smallestWidth * 1.2f);
			}	
		}
		// Set after the branch so both device classes share the content-wrapping height.
		height = WindowManager.LayoutParams.WRAP_CONTENT;
		getDialog().getWindow().setLayout(width, height);		
	}	
	
	/**
	 * Plan dialog. On tablets both factors scale the actual display size; phones ignore the
	 * factors. The Double arguments are unboxed only on tablets, so they must be non-null there or
	 * the multiplication throws.
	 */
	public void setPlanDialogDimensions(Double tabletWidthFactor, Double tabletHeightFactor) {
		int width = 0, height = 0;
		
		Context contextTemp = getActivity().getApplicationContext();
		Configuration config = getResources().getConfiguration();

		WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		if(((AppCommons)contextTemp.getApplicationContext()).getIsTablet()) {
			// The factors apply to the display axes, so the window follows the orientation; 0.8 of
			// a 2560 width gives 2048.
			width = (int) (size.x * tabletWidthFactor);
			height = (int) (size.y * tabletHeightFactor);		
		}
		else {
			width = Helper.getSmallestScreenWidth(contextTemp);

			if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
				// The test is negated, so any orientation other than portrait, landscape included,
				// gets the 1.2 widening.
				width = (int) (width * 1.2f);
			}
				
			height = size.y;
		}

		getDialog().getWindow().setLayout(width, height);		
	}

	/**
	 * Plan chooser. It has no tablet or orientation branch: every device gets 90% of the smallest
	 * width and the full display height.
	 */
	public void setHorizontalChoosePlanDimensions() {

		int smallestWidth = Helper.getSmallestScreenWidth(getActivity().getApplicationContext());

		WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int windowWidth = (int) (smallestWidth * 0.9);
		int windowHeight = size.y;
		getDialog().getWindow().setLayout(windowWidth, windowHeight);
	}

	/**
	 * Plan confirmation dialog. Only the width factor varies, and the height always wraps the
	 * content.
	 */
	public void setConfirmPlanDialogDimensions() {
		Configuration config = getResources().getConfiguration();
		int width = 0;
		int height = 0;
		double width_factor = 0.9;

		Context contextTemp = getActivity().getApplicationContext();
		int smallestWidth = Helper.getSmallestScreenWidth(contextTemp);

		WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// Tablets replace the 0.9 phone default with 0.8 in portrait and 1.2 in landscape.
		if (((AppCommons) contextTemp.getApplicationContext()).getIsTablet()) {
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width_factor = 0.8;
			} else {
				width_factor = 1.2;
			}
		}

		// With a smallest width of 800, a phone gets 720, a portrait tablet 640 and a landscape
		// tablet 960.
		width = (int) (smallestWidth * width_factor);
		height = WindowManager.LayoutParams.WRAP_CONTENT;

		getDialog().getWindow().setLayout(width, height);
	}
}
