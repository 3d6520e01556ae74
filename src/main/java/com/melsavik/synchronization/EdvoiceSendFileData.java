package com.melsavik.synchronization;

import com.melsavik.model.File;

/**
 * The document attached to a message: which stored file it is and where it lies in cloud
 * storage, so the server can hand it to the families.
 */
public class EdvoiceSendFileData {

    private String guid;
    private String name;
    private String extension;
    private String url;
    private String amazon_s3_path;

    public EdvoiceSendFileData(File file) {
        this.guid = file.getGuid();
        this.name = file.getName();
        this.extension = file.getExtension();
        this.url = file.getUrl();
        this.amazon_s3_path = file.getAmazonS3Path();
    }

}
