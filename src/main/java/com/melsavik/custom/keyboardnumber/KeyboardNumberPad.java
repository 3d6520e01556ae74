/*
 * Empty marker type identifying the number pad passed to these callbacks.
 */
package com.melsavik.custom.keyboardnumber;

public interface KeyboardNumberPad {
}
