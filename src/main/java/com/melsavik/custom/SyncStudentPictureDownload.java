package com.melsavik.custom;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.melsavik.model.Student;

/**
 * Downloads a student's picture from an S3 bucket to a local file; the caller reads the file and
 * stores it on the student once the download has finished.
 */
public class SyncStudentPictureDownload extends SyncResource {

    private final Student mStudent;
    private final String mBucket;
    private final String mObjectKey;
    private final String mFilePath;
    private TransferObserver mTransferObserver;

    public SyncStudentPictureDownload(Student student, String bucket, String objectKey, String filePath) {
        super();

        mStudent = student;
        mBucket = bucket;
        mObjectKey = objectKey;
        mFilePath = filePath;
    }

    public Student getStudent() {
        return mStudent;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Starts the download once; further calls while it runs start nothing. Every state is passed
     * to the callback, COMPLETED is followed by didFinishSyncFile (repeatSync true, as for file
     * downloads) and a transfer error by didFailSyncFile.
     */
    public void start(final TransferUtility transferUtility, final SyncFilesToS3CallbackInterface<SyncStudentPictureDownload> callbackInterface) {
        final SyncStudentPictureDownload syncResource = this;
        if (mTransferObserver != null) {
            return;
        }

        mTransferObserver = transferUtility.download(mBucket, mObjectKey, new java.io.File(mFilePath));
        mTransferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                callbackInterface.onTransferStateChanged(state, syncResource);

                if (state == TransferState.COMPLETED) {
                    callbackInterface.didFinishSyncFile(syncResource, true);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                if (bytesTotal > 0) {
                    setCurrentProgress((double) bytesCurrent / (double) bytesTotal);
                }
                callbackInterface.onProgressChanged(syncResource);
            }

            @Override
            public void onError(int id, Exception ex) {
                callbackInterface.didFailSyncFile(syncResource, ex);
            }
        });
    }
}
