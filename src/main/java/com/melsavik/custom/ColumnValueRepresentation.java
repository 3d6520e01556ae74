/*
 * Mutable holder for one column value, kept both as text and as a number, next to the previous
 * value in the same two forms. Numbers are boxed Doubles, so null can stand for no numeric value.
 */
package com.melsavik.custom;

public class ColumnValueRepresentation {

    private String mStringValue;
    private Double mNumericValue;
    private String mStringOldValue;
    private Double mNumericOldValue;

    public String getStringValue() {
        return mStringValue;
    }

    public void setStringValue(String stringValue) {
        mStringValue = stringValue;
    }

    public Double getNumericValue() {
        return mNumericValue;
    }

    public void setNumericValue(Double numericValue) {
        mNumericValue = numericValue;
    }

    public String getStringOldValue() {
        return mStringOldValue;
    }

    public void setStringOldValue(String stringOldValue) {
        mStringOldValue = stringOldValue;
    }

    public Double getNumericOldValue() {
        return mNumericOldValue;
    }

    public void setNumericOldValue(Double numericOldValue) {
        mNumericOldValue = numericOldValue;
    }
}
