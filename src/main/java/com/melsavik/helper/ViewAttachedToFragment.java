package com.melsavik.helper;

import androidx.fragment.app.Fragment;

/**
 * The view in this interface is a common element in the system, and it can be attached to different 
 * fragments.
 *
 * This interface is meant for elements like spinners, dialogs, or any dynamic GUI element that is
 * not dependant of an activity, and can be attached to any different fragment. If the view is not
 * attached a fragment, it will throws an exception.
 */

public interface ViewAttachedToFragment {
	
	/**
	 * Attaches the given fragment to the view. When the view is attached, it is able to access
	 * the fragment fields an subelements and avoids the use of elements that could not be reached
	 * for any reason.
	 * 
	 * @param fragment, the fragment you wanna attach.
     */
	public void attachFragment(Fragment fragment);
    
	/**
	 * Detaches the fragment attached to the view. When a fragment is not attached to the view,
	 * it is not longer linked to any external container.
     */
	public void detachFragment();
    
	/**
	 * Checked exception signalling that the view was used while no Fragment was attached. Callers
	 * must catch or declare it, and the message goes straight to Exception.
	 */
	public class ViewNotAttachedToFragmentException extends Exception {

		public ViewNotAttachedToFragmentException(String message){
			super(message);
		}
		
	}

}
