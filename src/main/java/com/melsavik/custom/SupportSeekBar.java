/*
 * SeekBar that remembers the last thumb drawable set on it and exposes it through getSeekBarThumb.
 */
package com.melsavik.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SupportSeekBar extends SeekBar {

    Drawable mThumb;

    public SupportSeekBar(Context context) {
        super(context);
    }

    public SupportSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SupportSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setThumb(Drawable t) {
        super.setThumb(t);
        // Recorded after the superclass stores it, so the getter returns null until setThumb has
        // run.
        this.mThumb = t;
    }

    public Drawable getSeekBarThumb() {
        return this.mThumb;
    }
}
