package com.melsavik.synchronization;

import com.melsavik.model.Event;

/**
 * Body of an event sent to a group or a student's family: the message, the event itself and
 * whether the families are asked to confirm it. As in the other send bodies, the field names are
 * the JSON keys.
 */
public class EdvoiceSendEventBodyData {

    private String message;
    private String title;
    private int mode;
    private Event event;
    private Boolean confirmation;
    private String platform_name;

    public EdvoiceSendEventBodyData(String message, String title, int mode, Event event, Boolean confirmation, String platform_name) {
        this.message = message;
        this.title = title;
        this.mode = mode;
        this.event = event;
        this.confirmation = confirmation;
        this.platform_name = platform_name;
    }

}
