/*
 * Mutable result holder that pairs a string value with two flags: whether the string is an icon
 * and whether a value range applies. Both flags default to false.
 */
package com.melsavik.custom;

public class ConditionalValueResult {
    private String stringValue;
    private boolean isIcon;
    private boolean applyValueRange;

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public boolean isIcon() {
        return isIcon;
    }

    public void setIcon(boolean icon) {
        isIcon = icon;
    }

    public boolean isApplyValueRange() {
        return applyValueRange;
    }

    public void setApplyValueRange(boolean applyValueRange) {
        this.applyValueRange = applyValueRange;
    }
}
