// Stand-in for the vision library's Frame: the bitmap a detector looks at.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

/**
 * An image for a detector.
 */
public class Frame {

    private Bitmap mBitmap;

    private Frame() {
    }

    /**
     * Builds a frame from a bitmap.
     */
    public static class Builder {

        private final Frame mFrame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            mFrame.mBitmap = bitmap;
            return this;
        }

        public Frame build() {
            return mFrame;
        }
    }
}
