/*
 * Callback pair reporting that a student picture sync finished, or failed with the given
 * exception.
 */
package com.melsavik.synchronization;

public interface SyncStudentPicturesCallback {

    public void didFinishSyncStudentPicture();

    public void didFailSyncStudentPicture(Exception error);

}
