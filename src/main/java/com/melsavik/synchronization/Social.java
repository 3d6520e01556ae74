/*
 * Pairs an external identifier with an integer type in a small mutable holder; the accessors use
 * camel-case names while the fields keep underscore names.
 */
package com.melsavik.synchronization;

public class Social {

    private String external_id;
    private int type;

    public Social(final String external_id, final int type) {
        this.external_id = external_id;
        this.type = type;
    }

    public String getExternalId() {
        return external_id;
    }

    public void setExternalId(String external_id) {
        this.external_id = external_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}
