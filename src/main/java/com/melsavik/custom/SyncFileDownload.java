/*
 * Downloads one object from an S3 bucket to a local path through the AWS TransferUtility,
 * optionally fetching its thumbnail first. It relays the main download's state, progress, failure
 * and completion to a SyncFilesToS3CallbackInterface. start chains the thumbnail download ahead of
 * the main one, and mTransferObserver marks whether a main download is running. pause stops that
 * main download and clears the observer on success, so a later start can begin again. The last
 * state the main transfer reported is kept for getTransferState.
 */
package com.melsavik.custom;

import com.melsavik.model.File;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

public class SyncFileDownload extends SyncFile {
    private String mBucket;
    private String mObjectKey;
    private String mFilePath;
    private String mThumbnailObjectKey;
    private String mThumbnailFilePath;
    /**
     * Set only when the main download is started; null means no main download is active, which
     * start checks before starting one and pause checks before acting.
     */
    private TransferObserver mTransferObserver;
    private TransferObserver mThumbnailTransferObserver;
    /**
     * Last state delivered by the main download's listener; null until its first callback, and
     * never updated by the thumbnail transfer.
     */
    private TransferState mTransferState;

    public SyncFileDownload(File file, String bucket, String objectKey, String filePath, String thumbnailObjectKey, String thumbnailFilePath){
        super(file);

        mBucket = bucket;

        mObjectKey = objectKey;

        mFilePath = filePath;

        mThumbnailFilePath = thumbnailFilePath;

        mThumbnailObjectKey = thumbnailObjectKey;

    }

    /**
     * Returns the main transfer's observer, not the thumbnail's; null before the main download
     * starts or after a successful pause.
     */
    public TransferObserver getTransformObserver(){
        return mTransferObserver;
    }

    public TransferState getTransferState(){
        return mTransferState;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void start(final TransferUtility transferUtility, final SyncFilesToS3CallbackInterface<SyncFile> callbackInterface){
        final SyncFileDownload syncFile = this;
        // A null or empty thumbnail path skips the thumbnail, and the else branch goes straight to
        // the main download.
        if (mThumbnailFilePath != null && !mThumbnailFilePath.isEmpty()) {
            java.io.File thumbnailFile = new java.io.File(mThumbnailFilePath);
            mThumbnailTransferObserver = transferUtility.download(mBucket, mThumbnailObjectKey, thumbnailFile);

            mThumbnailTransferObserver.setTransferListener(new TransferListener() {
                // Belongs to this one thumbnail listener, so each start call that takes this
                // branch gets a fresh flag.
                private boolean mMainStarted;

                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Any thumbnail state, even a failure, triggers the main download; the null
                    // check and the started flag stop later thumbnail states from starting a
                    // second one.
                    if(!mMainStarted && mTransferObserver == null) {
                        mMainStarted = true;
                        java.io.File file = new java.io.File(mFilePath);
                        mTransferObserver = transferUtility.download(mBucket, mObjectKey, file);

                        mTransferObserver.setTransferListener(new TransferListener() {
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                mTransferState = state;
                                // The callback sees every state, including pauses and failures,
                                // while completion is also announced separately; downloads pass
                                // true as the second argument where uploads pass false.
                                callbackInterface.onTransferStateChanged(state, syncFile);

                                if(state == TransferState.COMPLETED) {
                                    callbackInterface.didFinishSyncFile(syncFile, true);
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                // Fraction from 0 to 1, e.g. 512 of 2048 bytes gives 0.25; with a
                                // zero total the double division yields NaN or infinity instead of
                                // throwing.
                                double percentage = (double) bytesCurrent / (double) bytesTotal;
                                setCurrentProgress(percentage);

                                callbackInterface.onProgressChanged(syncFile);
                            }

                            @Override
                            public void onError(int id, Exception ex) {
                                callbackInterface.didFailSyncFile(syncFile, ex);
                            }
                        });
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Do nothing
                }

                // Thumbnail errors never reach the callback interface; only the main download's
                // errors are reported through didFailSyncFile.
                @Override
                public void onError(int id, Exception ex) {
                    // Do nothing
                }
            });
        }
        else{
            // Without a thumbnail the main download starts at once, but only if no main download
            // is already active.
            if(mTransferObserver == null) {
                java.io.File file = new java.io.File(mFilePath);
                mTransferObserver = transferUtility.download(mBucket, mObjectKey, file);

                mTransferObserver.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        mTransferState = state;
                        callbackInterface.onTransferStateChanged(state, syncFile);

                        if (state == TransferState.COMPLETED) {
                            callbackInterface.didFinishSyncFile(syncFile, true);
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        double percentage = (double) bytesCurrent / (double) bytesTotal;
                        setCurrentProgress(percentage);

                        callbackInterface.onProgressChanged(syncFile);
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        callbackInterface.didFailSyncFile(syncFile, ex);
                    }
                });
            }
        }
    }

    public void pause(TransferUtility transferUtility, SyncFilesToS3CallbackInterface<SyncFile> callbackInterface){
        if(mTransferObserver != null) {
            // didPauseSyncFile is called whether or not the pause succeeded; the observer is
            // cleared only when pause returns true, so after a failed pause the download still
            // counts as active and start will not replace it.
            Boolean result = transferUtility.pause(mTransferObserver.getId());
            callbackInterface.didPauseSyncFile(this);
            if(result){
                mTransferObserver = null;
            }
        }
    }
}
