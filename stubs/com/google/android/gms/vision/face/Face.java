// Stand-in for the vision library's Face: a found face's box (the stand-in detector finds none).
package com.google.android.gms.vision.face;

import android.graphics.PointF;

/**
 * A face found in a frame: top-left corner and size in frame pixels.
 */
public class Face {

    private final PointF mPosition;
    private final float mWidth;
    private final float mHeight;

    Face(PointF position, float width, float height) {
        mPosition = position;
        mWidth = width;
        mHeight = height;
    }

    public PointF getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }
}
