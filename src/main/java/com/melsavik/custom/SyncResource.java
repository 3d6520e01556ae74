package com.melsavik.custom;

/**
 * Something transferred to or from S3 during a sync. It holds the transfer's progress as a
 * fraction from 0 (nothing sent) to 1 (done), set by the transfer as bytes arrive.
 */
public class SyncResource {

    private double mCurrentProgress = 0;

    public SyncResource() {
    }

    public double getCurrentProgress() {
        return mCurrentProgress;
    }

    public void setCurrentProgress(double currentProgress) {
        mCurrentProgress = currentProgress;
    }
}
