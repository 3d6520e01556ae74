/*
 * Receives a pad's cancel action, or its confirm action with the entered value.
 */
package com.melsavik.custom.keyboardnumber;

public interface KeyboardNumberPadHandler {
    void onCancelAction(KeyboardNumberPad numberPad);

    void onConfirmAction(KeyboardNumberPad numberPad, String value);
}
