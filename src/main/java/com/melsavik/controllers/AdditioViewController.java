/*
 * Abstract LinearLayout base for view controllers that keep references to their host activity and
 * fragment. The attach and detach callbacks set and clear these references. refresh only checks
 * that both are set and throws otherwise. Subclasses decide how to handle activity results through
 * handleResult.
 */
package com.melsavik.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;

public abstract class AdditioViewController extends LinearLayout implements ViewAttachedToActivity, ViewAttachedToFragment
{
	/**
	 * Null until attachActivity runs and null again after detachActivity; refresh throws while it
	 * is null.
	 */
	protected Activity mActivity;
	/**
	 * Set and cleared apart from mActivity, and both must be non-null for refresh to pass.
	 */
	protected Fragment mFragment;

	@Override
	public void attachActivity(final Activity activity)
	{
		mActivity = activity;
	}

	@Override
	public void detachActivity()
	{
		mActivity = null;
	}

	@Override
	public void attachFragment(Fragment fragment)
	{
		mFragment = fragment;
	}

	@Override
	public void detachFragment()
	{
		mFragment = null;
	}

	/**
	 * The activity is checked before the fragment, so with neither attached only the activity
	 * exception is thrown.
	 */
	public void refresh() throws ViewNotAttachedToActivityException, ViewNotAttachedToFragmentException {
		if (mActivity == null) {
			throw new ViewNotAttachedToActivityException("PlanningWeekViewController" + " must be attached to activity");
		}

		if (mFragment == null) {
			throw new ViewNotAttachedToFragmentException("PlanningWeekViewController" + " must be attached fragment");
		}
	}

	public AdditioViewController(Context context) {
		super(context);
	}

	public AdditioViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdditioViewController(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public AdditioViewController(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Handles an activity result in the view instead of the activity.
	 * @return true if the result was handled
	 */
	public abstract boolean handleResult(int requestCode, int resultCode, Intent data);
}
