package com.melsavik.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView drawn in the app's Inter fonts (assets/fonts). Bold text (android:textStyle="bold"
 * or setTypeface(null, Typeface.BOLD)) uses inter_bold, other text inter_regular, and
 * android:fontFamily="sans-serif-light" picks inter_light. Any other android:fontFamily, and any
 * non-null typeface passed to setTypeface, is used as given. If a font asset cannot be loaded
 * the platform default is kept.
 */
public class TypefaceTextView extends TextView {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String FONT_REGULAR = "fonts/inter_regular.ttf";
    private static final String FONT_BOLD = "fonts/inter_bold.ttf";
    private static final String FONT_LIGHT = "fonts/inter_light.ttf";

    /** Fonts already read from the assets, by path; shared by every instance. */
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    /** Set from android:fontFamily: null for the Inter fonts, otherwise the family kept as is. */
    private String mFontFamily;

    public TypefaceTextView(Context context) {
        super(context);
        applyInterTypeface(null);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyInterTypeface(attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyInterTypeface(attrs);
    }

    private void applyInterTypeface(AttributeSet attrs) {
        mFontFamily = attrs != null ? attrs.getAttributeValue(ANDROID_NS, "fontFamily") : null;
        if (mFontFamily != null && !isLight()) {
            // Another family was asked for in the layout; the platform already applied it.
            return;
        }
        Typeface current = getTypeface();
        setTypeface(null, current != null ? current.getStyle() : Typeface.NORMAL);
    }

    private boolean isLight() {
        return mFontFamily != null && mFontFamily.contains("light");
    }

    /**
     * A null typeface selects the Inter font for the style: bold styles get inter_bold, others
     * inter_light or inter_regular. Italic is synthesised by the platform.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        if (tf == null) {
            String path;
            if ((style & Typeface.BOLD) != 0) {
                path = FONT_BOLD;
            } else if (isLight()) {
                path = FONT_LIGHT;
            } else {
                path = FONT_REGULAR;
            }
            tf = getAssetTypeface(getContext(), path);
        }
        super.setTypeface(tf, style);
    }

    /**
     * The font at path in the assets, read once. Returns null when it cannot be read.
     */
    private static Typeface getAssetTypeface(Context context, String path) {
        synchronized (sTypefaces) {
            if (!sTypefaces.containsKey(path)) {
                Typeface typeface = null;
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                sTypefaces.put(path, typeface);
            }
            return sTypefaces.get(path);
        }
    }
}
