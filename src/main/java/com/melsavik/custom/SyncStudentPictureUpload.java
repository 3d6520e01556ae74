package com.melsavik.custom;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.melsavik.model.Student;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Uploads a student's picture to an S3 bucket: the picture bytes are written to a local file,
 * which is then sent under the object key. A student whose picture was removed has nothing to
 * send. SyncStudentPictureUploadData describes the result to the server afterwards.
 */
public class SyncStudentPictureUpload extends SyncResource {

    private final Student mStudent;
    private final String mBucket;
    private final String mObjectKey;
    private final String mFilePath;
    private TransferObserver mTransferObserver;

    public SyncStudentPictureUpload(Student student, String bucket, String objectKey, String filePath) {
        super();

        mStudent = student;
        mBucket = bucket;
        mObjectKey = objectKey;
        mFilePath = filePath;
    }

    /**
     * Writes the picture and starts the upload once. Every state is passed to the callback,
     * COMPLETED is followed by didFinishSyncFile (repeatSync false, as for file uploads); a
     * picture that cannot be written, or a transfer error, ends in didFailSyncFile. Without a
     * picture nothing is transferred and didFinishSyncFile follows at once.
     */
    public void start(final TransferUtility transferUtility, final SyncFilesToS3CallbackInterface<SyncStudentPictureUpload> callbackInterface) {
        final SyncStudentPictureUpload syncResource = this;
        if (mTransferObserver != null) {
            return;
        }

        if (mStudent.getPicture() == null) {
            callbackInterface.didFinishSyncFile(syncResource, false);
            return;
        }

        java.io.File file = new java.io.File(mFilePath);
        try {
            writePicture(file);
        } catch (IOException e) {
            callbackInterface.didFailSyncFile(syncResource, e);
            return;
        }

        mTransferObserver = transferUtility.upload(mBucket, mObjectKey, file);
        mTransferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                callbackInterface.onTransferStateChanged(state, syncResource);

                if (state == TransferState.COMPLETED) {
                    callbackInterface.didFinishSyncFile(syncResource, false);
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

    private void writePicture(java.io.File file) throws IOException {
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            outputStream.write(mStudent.getPicture());
        } finally {
            outputStream.close();
        }
    }

    /**
     * What the server is told about an uploaded picture: the student's guid, the picture's
     * object key (null when the picture was removed) and when the picture was last changed.
     */
    public static class SyncStudentPictureUploadData {
        private final String guid;
        private final String syncPicture;
        private final Date pictureUpdatedAt;

        public SyncStudentPictureUploadData(SyncStudentPictureUpload upload) {
            this.guid = upload.mStudent.getGuid();
            this.syncPicture = upload.mStudent.getPicture() != null ? upload.mObjectKey : null;
            this.pictureUpdatedAt = upload.mStudent.getPictureUpdatedAt();
        }
    }
}
