/*
 * Holds one row of the PENDING_EDVOICE_NOTIFICATION table as a plain bean. Once its DAO has
 * attached it, the object can update, refresh or delete its own row through that DAO. The DAO
 * calls __setDaoSession when it attaches the object, and update, refresh and delete throw
 * DaoException until that has happened. The static findByChannelAndExternalGuid looks up a row by
 * its channel and external guid.
 */
package com.melsavik.model;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.List;

/**
 * Entity mapped to table "PENDING_EDVOICE_NOTIFICATION".
 */
public class PendingEdvoiceNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String channel;
    private Integer deletable;
    private String externalGuid;
    private String groupTitle;
    private Boolean isTypeIcon;
    private String text;
    private String title;
    private Integer type;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PendingEdvoiceNotificationDao myDao;

    /**
     * Leaves every field null, including id, so an insert lets the database assign the key.
     */
    public PendingEdvoiceNotification() {
    }

    public PendingEdvoiceNotification(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches the DAO's column order, and readEntity calls this constructor
     * with one argument per column.
     */
    public PendingEdvoiceNotification(Long id, String channel, Integer deletable, String externalGuid, String groupTitle, Boolean isTypeIcon, String text, String title, Integer type) {
        this.id = id;
        this.channel = channel;
        this.deletable = deletable;
        this.externalGuid = externalGuid;
        this.groupTitle = groupTitle;
        this.isTypeIcon = isTypeIcon;
        this.text = text;
        this.title = title;
        this.type = type;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session clears myDao, which detaches the object so the three active methods below
        // throw.
        myDao = daoSession != null ? daoSession.getPendingEdvoiceNotificationDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public Integer getDeletable() {
        return deletable;
    }

    public void setDeletable(Integer deletable) {
        this.deletable = deletable;
    }

    public String getExternalGuid() {
        return externalGuid;
    }

    public void setExternalGuid(String externalGuid) {
        this.externalGuid = externalGuid;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public Boolean getIsTypeIcon() {
        return isTypeIcon;
    }

    public void setIsTypeIcon(Boolean isTypeIcon) {
        this.isTypeIcon = isTypeIcon;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // myDao is transient, so it is also null after Java deserialization until the DAO attaches
        // the object again.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Returns the pending notification queued for the given channel and external guid, or null
     * when there is none.
     */
    public static PendingEdvoiceNotification findByChannelAndExternalGuid(PendingEdvoiceNotificationDao dao, String channel, String externalGuid) {
        // limit(1) stops after the first match. When several rows share the pair, no ordering is
        // set, so which one comes back depends on the database's row order.
        List<PendingEdvoiceNotification> list = dao.queryBuilder()
                .where(PendingEdvoiceNotificationDao.Properties.Channel.eq(channel),
                        PendingEdvoiceNotificationDao.Properties.ExternalGuid.eq(externalGuid))
                .limit(1).build().list();
        // An empty result gives null rather than an exception.
        return list.size() > 0 ? list.get(0) : null;
    }

}
