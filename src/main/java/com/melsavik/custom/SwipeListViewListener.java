/*
 * Declares the callbacks a swipeable list reports: rows opening and closing with their direction,
 * front and back clicks, reaching either end, dismissals, movement, choice-mode changes, and a
 * per-row swipe mode returned as an int.
 */
package com.melsavik.custom;

public interface SwipeListViewListener {
	public void onOpened(int position, boolean toRight);
	public void onClosed(int position, boolean fromRight);
	public void onStartOpen(int position, int action, boolean right);
	public void onStartClose(int position, boolean right);
	public void onClickFrontView(int position);
	public void onClickBackView(int position);
	public void onLastListItem();
	public void onFirstListItem();
	public void onDismiss(int[] reverseSortedPositions);
	public void onListChanged();
	public void onMove(int position, float x);
	public int  onChangeSwipeMode(int position);
	public void onChoiceChanged(int position, boolean selected);
	public void onChoiceStarted();
	public void onChoiceEnded();
}
