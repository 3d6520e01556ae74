package com.melsavik.synchronization;

/**
 * Body of a message sent to a group or a student's family. As in the other send bodies, the
 * field names are the JSON keys.
 */
public class EdvoiceSendMessageBodyData {

    private String message;
    private String title;
    private int mode;
    private String platform_name;

    public EdvoiceSendMessageBodyData(String message, String title, int mode, String platform_name) {
        this.message = message;
        this.title = title;
        this.mode = mode;
        this.platform_name = platform_name;
    }

}
