/*
 * Request body for sending a document: the message fields of its parent plus a file, which is
 * converted from the model File into EdvoiceSendFileData when the body is constructed.
 */
package com.melsavik.synchronization;

import com.melsavik.model.File;

public class EdvoiceSendDocumentBodyData extends EdvoiceSendMessageBodyData {

    private EdvoiceSendFileData file;

    public EdvoiceSendDocumentBodyData(String message, String title, int mode, File file, String platform) {
        super(message, title, mode, platform);
        this.file = new EdvoiceSendFileData(file);
    }

    public EdvoiceSendFileData getFile() {
        return file;
    }

    public void setFile(EdvoiceSendFileData file) {
        this.file = file;
    }

}
