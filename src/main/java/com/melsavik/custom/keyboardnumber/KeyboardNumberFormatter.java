/*
 * Turns a raw value into display text for the given number pad.
 */
package com.melsavik.custom.keyboardnumber;

public interface KeyboardNumberFormatter {
    String formatNumber(KeyboardNumberPad numberPad, String value);
}
