// Stand-in for the vision library's FaceDetector: no face detection engine here, so it finds no faces.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

/**
 * Face detector without a detection engine: every frame has no faces.
 */
public class FaceDetector {

    public static final int ALL_LANDMARKS = 1;

    private FaceDetector() {
    }

    /** Always an empty array. */
    public SparseArray<Face> detect(Frame frame) {
        return new SparseArray<>();
    }

    /** Nothing is held, so nothing is freed. */
    public void release() {
    }

    /**
     * Builds a detector; the options change nothing here.
     */
    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean enabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
