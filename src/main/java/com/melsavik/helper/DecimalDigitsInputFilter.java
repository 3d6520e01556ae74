/*
 * Limits how many digits may follow the decimal separator, either '.' or ',', in an Android text
 * field. filter returns null to accept an edit unchanged, or "" to reject it. Editing before the
 * separator is always allowed, and a second separator cannot be typed.
 */
package com.melsavik.helper;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalDigitsInputFilter implements InputFilter {

    private final int decimalDigits;

    public DecimalDigitsInputFilter(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    @Override
    public CharSequence filter(CharSequence source,
                               int start,
                               int end,
                               Spanned dest,
                               int dstart,
                               int dend) {

        int dotPos = -1;
        int len = dest.length();

        // Finds the first separator already in the field; dotPos stays -1 if there is none.
        for (int i = 0; i < len; i++) {
            char c = dest.charAt(i);
            if (c == '.' || c == ',') {
                dotPos = i;
                break;
            }
        }
        if (dotPos >= 0) {
            // Rejects an edit whose inserted text is exactly one separator, because the field
            // already has one.
            if (source.toString().equals(".") || source.toString().equals(",")) {
                return "";
            } else if (dend <= dotPos) {
                return null;
            } else {
                // Counted on the text as the edit leaves it, so pasted and replaced characters
                // count, and a replaced separator is looked for in the pasted text.
                String text = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, len);
                int sepPos = text.replace(',', '.').indexOf('.');
                // Example with decimalDigits 2: the field holds "3.14" and "1" is typed at the
                // end, giving "3.141". sepPos is 1, and 5-1-1 = 3 is more than 2, so the edit is
                // rejected.
                return sepPos >= 0 && text.length() - sepPos - 1 > decimalDigits ? "" : null;
            }
        } else {
            // With no separator yet, any edit is accepted, including the first separator.
            return null;
        }
    }
}
