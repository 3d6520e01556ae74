/*
 * Uploads a local file to an S3 bucket through the AWS TransferUtility, optionally uploading its
 * thumbnail first. It relays the main upload's state, progress, failures and completion to a
 * SyncFilesToS3CallbackInterface. start begins the thumbnail upload and lets its state changes
 * launch the main upload; without a thumbnail path it uploads the main file directly.
 * mTransferObserver tracks whether a main upload is active, and once a pause succeeds pause clears
 * it and detaches the thumbnail listener.
 */
package com.melsavik.custom;

import com.melsavik.model.File;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

public class SyncFileUpload extends SyncFile {

    private String mBucket;
    private String mObjectKey;
    private String mFilePath;
    private String mThumbnailObjectKey;
    private String mThumbnailFilePath;
    /**
     * Null until the main upload starts and again after a successful pause; the null checks in
     * start use it to keep only one main upload active.
     */
    private TransferObserver mTransferObserver;
    private TransferObserver mThumbnailTransferObserver;
    private TransferState mTransferState;


    public SyncFileUpload(File file, String bucket, String objectKey, String filePath, String thumbnailObjectKey, String thumbnailFilePath){
        super(file);

        mBucket = bucket;

        mObjectKey = objectKey;

        mFilePath = filePath;

        mThumbnailFilePath = thumbnailFilePath;

        mThumbnailObjectKey = thumbnailObjectKey;

    }

    public TransferObserver getTransformObserver(){
        return mTransferObserver;
    }

    public TransferState getTransferState(){
        return mTransferState;
    }

    public void start(final TransferUtility transferUtility, final SyncFilesToS3CallbackInterface<SyncFile> callbackInterface){
        final SyncFile syncFile = this;
        // A null or empty thumbnail path skips to the else branch, which uploads the main file
        // alone.
        if (mThumbnailFilePath != null && !mThumbnailFilePath.isEmpty()) {
            java.io.File thumnbnailFile = new java.io.File(mThumbnailFilePath);
            mThumbnailTransferObserver = transferUtility.upload(mBucket, mThumbnailObjectKey, thumnbnailFile);

            mThumbnailTransferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    java.io.File file = new java.io.File(mFilePath);
                    // If the main file does not exist, nothing is uploaded and no callback fires;
                    // a later thumbnail state change rechecks the file and may still start the
                    // upload.
                    if(file.exists() && mTransferObserver == null) {
                        mTransferObserver = transferUtility.upload(mBucket, mObjectKey, file);

                        mTransferObserver.setTransferListener(new TransferListener() {
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                mTransferState = state;
                                callbackInterface.onTransferStateChanged(state, syncFile);

                                if(state == TransferState.COMPLETED) {
                                    // Uploads pass false as the second argument, downloads pass
                                    // true.
                                    callbackInterface.didFinishSyncFile(syncFile, false);
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                // Fraction of bytes sent, e.g. 3 of 4 bytes gives 0.75; a zero
                                // total gives NaN or infinity rather than an exception.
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

                // Thumbnail errors never reach the callback interface; only main-upload errors are
                // reported through didFailSyncFile.
                @Override
                public void onError(int id, Exception ex) {
                    // Do nothing
                }
            });
        }
        else{
            java.io.File file = new java.io.File(mFilePath);
            // Same existence and single-upload checks as the thumbnail path; a missing file makes
            // start return silently.
            if(file.exists() && mTransferObserver == null) {
                mTransferObserver = transferUtility.upload(mBucket, mObjectKey, file);

                mTransferObserver.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        mTransferState = state;
                        callbackInterface.onTransferStateChanged(state, syncFile);

                        if (state == TransferState.COMPLETED) {
                            callbackInterface.didFinishSyncFile(syncFile, false);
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
            // The pause notification is sent even when pause returns false; only a successful
            // pause clears the observer so that start may upload again.
            Boolean result = transferUtility.pause(mTransferObserver.getId());
            callbackInterface.didPauseSyncFile(this);
            if(result){
                mTransferObserver = null;
                // With the observer now null, detaching the thumbnail listener keeps later
                // thumbnail state changes from restarting the main upload.
                if (mThumbnailTransferObserver != null) {
                    mThumbnailTransferObserver.cleanTransferListener();
                }
            }
        }
    }
}
