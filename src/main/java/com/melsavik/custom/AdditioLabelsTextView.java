/*
 * Chip-style edit field that keeps labels as chips, tints the chip backgrounds grey, and turns the
 * chips back into a list of strings. getLabels reads the chip texts, optionally mapping each one
 * through a Function, and getCount builds on it for a case-insensitive tally. getPlainText returns
 * what was typed after the last separator, and buildTextFromLabelCollection replaces the whole
 * content with a de-duplicated set of labels.
 */
package com.melsavik.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.google.common.base.Function;

import de.pecheur.chips.ChipEditTextView;
import de.pecheur.chips.DrawableChip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdditioLabelsTextView extends ChipEditTextView {

    /**
     * Tint used in init with MULTIPLY. Field initializers run after the superclass constructor
     * returns, so this value is already set when each constructor calls init.
     */
    private int mColor = Color.parseColor("#d9d9d9");

    public AdditioLabelsTextView(Context context) {
        super(context);
        init();
    }

    public AdditioLabelsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdditioLabelsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Either background may be null, so each is checked before its filter is set; both get the
        // same tint.
        if(mChipBackground != null)
            mChipBackground.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.MULTIPLY));
        if(mChipBackgroundPressed != null)
            mChipBackgroundPressed.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.MULTIPLY));
    }

    public List<String> getLabels() {
        return getLabels(null);
    }
    public List<String> getLabels(Function<String, String> function) {
        // Labels come back in the order getSortedChips gives them, each passed through function
        // only when it is non-null.
        DrawableChip[] chips = getSortedChips();

        List<DrawableChip> chipList = Arrays.asList(chips);
        List<String> labels = new ArrayList<String>();
        for (DrawableChip chip : chipList) {
            String actualLabel = chip.getText().toString();
            if(function != null) {
                actualLabel = function.apply(actualLabel);
            }
            labels.add(actualLabel);
        }

        return labels;
    }

    public int getCount(String label) {
        // A null or empty label gives 0. Both sides are upper-cased, so chips Math, MATH and art
        // give 2 for the label math.
        if(!TextUtils.isEmpty(label)) {
            List<String> chipList = getLabels(new Function<String, String>() {
                @Override
                public String apply(String s) {
                    return s.toUpperCase();
                }


            });

            return Collections.frequency(chipList, label.toUpperCase());
        }
        return 0;
    }
    public String getPlainText() {
        String text = getText().toString();
        // lastIndexOf returns -1 when there is no separator, so substring(0) keeps the whole text.
        int separatorIndex = text.lastIndexOf(SEPARATOR);

        String plainText = text.substring(separatorIndex+1);
        return plainText.trim();
    }

    public void buildTextFromLabelCollection(List<String> labels) {
        // The HashSet drops duplicate labels and does not keep the list's order, and a null list
        // throws NullPointerException.
        Set<String> set = new HashSet<>(labels);
        setText(null);
        for (String label : set) {
            append(label);
        }
        invalidate();
    }
}
