/*
 * Callbacks around a number-pad key press and the resulting change of old, displayed and new text.
 */
package com.melsavik.custom.keyboardnumber;

public interface KeyboardNumberKeyListener {
    void afterKeyPressed(KeyboardNumberPad numberPad, String key);

    void beforeKeyPressed(KeyboardNumberPad numberPad, String key, String displayValue);

    void onTextChanged(KeyboardNumberPad numberPad, String oldValue, String displayValue, String newValue);
}
