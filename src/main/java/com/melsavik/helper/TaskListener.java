/*
 * Declares callbacks that implementers receive when a task starts and when it finishes.
 */
package com.melsavik.helper;

public interface TaskListener {

	public void onTaskStarted();

	public void onTaskFinished();

}
