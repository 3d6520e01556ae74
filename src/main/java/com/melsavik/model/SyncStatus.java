package com.melsavik.model;

import java.io.Serializable;

/**
 * State of the last synchronization of one type (type 0 is the data sync): the local sync counter
 * value it reached and the counter the server answered with. Local rows stamped with a counter
 * above counterLastsync are pending.
 */
public class SyncStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Integer type;
    private Integer counterLastsync;
    private String serverCounterLastsync;

    public SyncStatus() {
    }

    public SyncStatus(Long id) {
        this.id = id;
    }

    public SyncStatus(Long id, Integer type, Integer counterLastsync, String serverCounterLastsync) {
        this.id = id;
        this.type = type;
        this.counterLastsync = counterLastsync;
        this.serverCounterLastsync = serverCounterLastsync;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getCounterLastsync() {
        return counterLastsync;
    }

    public void setCounterLastsync(Integer counterLastsync) {
        this.counterLastsync = counterLastsync;
    }

    public String getServerCounterLastsync() {
        return serverCounterLastsync;
    }

    public void setServerCounterLastsync(String serverCounterLastsync) {
        this.serverCounterLastsync = serverCounterLastsync;
    }

}
