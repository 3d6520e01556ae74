/*
 * Callbacks a transfer uses to report one resource's completion, pause, failure, cancellation,
 * state changes and progress; in the shown transfers downloads pass true to didFinishSyncFile and
 * uploads pass false.
 */
package com.melsavik.custom;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

public interface SyncFilesToS3CallbackInterface<T extends SyncResource> {
    public void didFinishSyncFile(T syncResource, Boolean repeatSync);

    public void didPauseSyncFile(T syncResource);

    public void didFailSyncFile(T syncResource, Exception ex);

    public void didCancelSyncFile(T syncResource);

    public void onTransferStateChanged(TransferState state, T syncResource);

    public void onProgressChanged(T syncResource);
}
