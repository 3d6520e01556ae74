package com.melsavik.custom;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.List;

/**
 * Receives the result of listing a user's files in the S3 bucket.
 */
public interface LoadFilesFromS3CallbackInterface {
    /**
     * The objects found and their total size in bytes. On failure errorMessage says why and the
     * size is 0; on success it is null.
     */
    public void didFinishLoadAllFilesFromBucket(List<S3ObjectSummary> objects, long totalSize, String errorMessage);
}
