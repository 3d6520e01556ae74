package com.melsavik.helper;

import android.app.Activity;

/**
 * The view in this interface is a common element in the system, and it can be attached to different 
 * Activities.
 *
 * This interface is meant for elements like spinners, dialogs, or any dynamic GUI element that is
 * not dependant of a fragment, and can be attached to any different activity. If the view is not
 * attached to an Activity, it will throws an exception.
 *      
 */

public interface ViewAttachedToActivity {
	
	public void attachActivity(Activity activity);
    
	public void detachActivity();
    
	/**
	 * Checked exception signalling that the view was used while no Activity was attached. The
	 * message goes straight to Exception.
	 */
	public class ViewNotAttachedToActivityException extends Exception {

		public ViewNotAttachedToActivityException(String message){
			super(message);
		}
		
	}

}
