/*
 * Declares a calendar's two navigation calls, backward and forward.
 */
package com.melsavik.controllers;

public interface IAdditioCalendar {

	void movePrev();

	void moveNext();

}
