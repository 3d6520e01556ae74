/*
 * Static helpers for packed ARGB colour ints: one scales the alpha channel by a factor, and one
 * replaces it with a given alpha while keeping red, green and blue.
 */
package com.melsavik.helper;

import android.graphics.Color;

import com.google.common.base.Strings;

public class ColorHelper {


    /**
     * Rounds the scaled alpha. Example: alpha 255 with factor 0.5 gives round(127.5) = 128.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }
    
    public static Integer getARGBColor(int color, int alpha) {
        // Masks off alpha, formats six hex digits and drops the "#". Example: 0x80FF0000 becomes
        // "FF0000", which gives red 255, green 0 and blue 0 with the new alpha.
        String RGB = String.format("#%06X", 0xFFFFFF & color).substring(1);
        return getARGBColor(RGB, alpha);
    }
    
    private static Integer getARGBColor(String RGB, int alpha) {
        if (Strings.isNullOrEmpty(RGB)) return null;
        int r = Integer.valueOf(RGB.substring(0, 2), 16);
        int g = Integer.valueOf(RGB.substring(2,4), 16);
        int b = Integer.valueOf(RGB.substring(4, 6), 16);
        return Color.argb(alpha, r, g, b);
    }
    
}
