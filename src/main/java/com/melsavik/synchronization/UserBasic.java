package com.melsavik.synchronization;

/**
 * A user with access to a shared group, as listed by the server: the user's guid and whether the
 * user owns the group.
 */
public class UserBasic {

    private String guid;
    private boolean owner;

    public String getGuid() {
        return guid;
    }

    public boolean isOwner() {
        return owner;
    }

}
