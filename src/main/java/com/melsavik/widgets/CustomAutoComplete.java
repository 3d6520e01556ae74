/*
 * Extends AutoCompleteTextView so that, after setCustomBehavior(true), the suggestion dropdown
 * stays open from three characters on and the Back key behaves differently. checkKeyboardState
 * estimates whether the soft keyboard is showing from the window's visible frame. Both the Back
 * handler and setText refresh that estimate and hide the keyboard when it appears to be shown.
 */
package com.melsavik.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

public class CustomAutoComplete extends AutoCompleteTextView {

    public static final int MINIMUM_LENGTH = 3;

    /**
     * This cached estimate is only trusted right after checkKeyboardState has refreshed it.
     */
    boolean isKeyboardShowing = false;

    boolean customBehavior = false;

    private CustomAutoComplete self = this;

    public CustomAutoComplete(Context context) {
        super(context);
    }

    public CustomAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void dismissDropDown() {
        // With custom behavior the dropdown stays open once the text reaches the minimum length.
        if(!customBehavior || (self.getText()).toString().length() < MINIMUM_LENGTH) {
            super.dismissDropDown();
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        checkKeyboardState();

        boolean b = false;

        // With custom behavior, a Back press while the keyboard is shown only hides the keyboard
        // and consumes the event. The next Back press, with the keyboard gone, closes the dropdown
        // through the parent method, bypassing the override above, and then gets the normal Back
        // handling.
        if(customBehavior &&
           KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if(isKeyboardShowing) {
                hideKeyboardFrom(this.getContext(), this);
                b = true;
            } else {
                super.dismissDropDown();
                b = super.dispatchKeyEventPreIme(event);
            }
        } else {
            b = super.dispatchKeyEventPreIme(event);
        }

        return b;
    }

    public void setCustomBehavior(Boolean custom) {
        customBehavior = custom;
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A flags value of 0 adds no extra conditions to the hide request.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // TextView's constructor calls setText before this class's fields are set.
        if(self == null) return;
        // Every text change that goes through this overload, such as inserting a chosen
        // suggestion, closes a keyboard that appears to be showing.
        checkKeyboardState();
        if(isKeyboardShowing) {
            hideKeyboardFrom(this.getContext(), self);
        }
    }

    private void checkKeyboardState() {
        Rect r = new Rect();

        self.getWindowVisibleDisplayFrame(r);
        int rootHeight = self.getRootView().getHeight();
        // r.bottom is the lowest visible pixel, so everything below it counts as covered. For
        // example, a root of 2000 with a bottom of 1400 hides 600, which is above 300, so the
        // keyboard is treated as shown.
        int hiddenHeight = rootHeight - r.bottom;

        // The keyboard is considered shown when it covers more than 15% of the root view
        if (hiddenHeight > rootHeight * 0.15) {
            if(!isKeyboardShowing) {
                isKeyboardShowing = true;
            }
        } else if(isKeyboardShowing) {
            isKeyboardShowing = false;
        }
    }

}
