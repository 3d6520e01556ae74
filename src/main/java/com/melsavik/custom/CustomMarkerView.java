/*
 * Finds the first TextView in the inflated marker layout once, depth-first, then writes each
 * touched entry's value into it before the MarkerView base class refreshes.
 */
package com.melsavik.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.RadarEntry;

import java.text.DecimalFormat;

/**
 * The radar chart's marker: the given layout, whose first TextView shows the touched value with
 * up to two decimals (e.g. 7.5).
 */
public class CustomMarkerView extends MarkerView {

    /**
     * Trailing zeros are dropped and values are rounded to two decimals: 7.50 shows as 7.5, 8.0 as
     * 8 and 7.456 as 7.46.
     */
    private final DecimalFormat mFormat = new DecimalFormat("0.##");
    private final TextView mContent;

    public CustomMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        mContent = findFirstTextView(this);
    }

    /**
     * Depth-first, children in index order; returns null when the layout holds no TextView.
     */
    private static TextView findFirstTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findFirstTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void refreshContent(RadarEntry entry) {
        // With no TextView in the layout the text is skipped, but the base refresh still runs.
        if (mContent != null) {
            mContent.setText(mFormat.format(entry.getValue()));
        }
        super.refreshContent(entry);
    }
}
