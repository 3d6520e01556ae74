package com.melsavik.synchronization;

/**
 * Body of a request for information about the school offer. The field names are the JSON keys.
 */
public class RequestInfo {

    private String school_name;
    private String school_emails;

    public void setSchool_name(String school_name) {
        this.school_name = school_name;
    }

    public void setSchool_emails(String school_emails) {
        this.school_emails = school_emails;
    }

}
