/*
 * Pairs a model File with SyncResource state; the no-argument constructor leaves the file null.
 */
package com.melsavik.custom;

import com.melsavik.model.File;

public class SyncFile extends SyncResource {

    private File mFile;


    public SyncFile(){

    }
    public SyncFile(File file) {
        super();

        this.mFile = file;
    }

    public File getFile() {
        return mFile;
    }
}
