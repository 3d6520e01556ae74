/*
 * Each void event method has an empty body, so a subclass that overrides nothing reacts to no
 * open, close, click, dismiss, move or choice event. onChangeSwipeMode is the only method that
 * returns a value.
 */
package com.melsavik.custom;

/**
 * A SwipeListViewListener that does nothing on every event; callers override only the events
 * they need.
 */
public class BaseSwipeListViewListener implements SwipeListViewListener {

    @Override
    public void onOpened(int position, boolean toRight) {
    }

    @Override
    public void onClosed(int position, boolean fromRight) {
    }

    @Override
    public void onStartOpen(int position, int action, boolean right) {
    }

    @Override
    public void onStartClose(int position, boolean right) {
    }

    @Override
    public void onClickFrontView(int position) {
    }

    @Override
    public void onClickBackView(int position) {
    }

    @Override
    public void onLastListItem() {
    }

    @Override
    public void onFirstListItem() {
    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {
    }

    @Override
    public void onListChanged() {
    }

    @Override
    public void onMove(int position, float x) {
    }

    /**
     * No swipe-mode change: returns -1.
     */
    @Override
    public int onChangeSwipeMode(int position) {
        return -1;
    }

    @Override
    public void onChoiceChanged(int position, boolean selected) {
    }

    @Override
    public void onChoiceStarted() {
    }

    @Override
    public void onChoiceEnded() {
    }
}
