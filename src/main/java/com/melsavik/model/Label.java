package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Synchronization;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * A label (tag) of a note. Each note has its own label rows, so a label name used on several
 * notes is stored once per note.
 */
public class Label extends AdditioSuperClass<Label> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;
    private Long noteId;

    /** GUID of the related Note, carried through synchronization instead of the local id. */
    private String noteGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient LabelDao myDao;

    private Note note;
    private Long note__resolvedKey;

    public Label() {
    }

    public Label(Long id) {
        this.id = id;
    }

    public Label(Long id, String name, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt, Long noteId) {
        this.id = id;
        this.name = name;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.noteId = noteId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getLabelDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public Integer getCounterLastupdate() {
        return counterLastupdate;
    }

    @Override
    public void setCounterLastupdate(Integer counterLastupdate) {
        this.counterLastupdate = counterLastupdate;
    }

    @Override
    public Integer getDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    @Override
    public java.util.Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void setUpdatedAt(java.util.Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Long getNoteId() {
        return noteId;
    }

    public void setNoteId(Long noteId) {
        this.noteId = noteId;
    }

    /** To-one relationship, resolved on first access. */
    public Note getNote() {
        Long __key = this.noteId;
        if (note__resolvedKey == null || !note__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NoteDao targetDao = daoSession.getNoteDao();
            Note noteNew = targetDao.load(__key);
            synchronized (this) {
                note = noteNew;
            	note__resolvedKey = __key;
            }
        }
        return note;
    }

    public void setNote(Note note) {
        synchronized (this) {
            this.note = note;
            noteId = note == null ? null : note.getId();
            note__resolvedKey = noteId;
        }
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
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

    @Override
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
        deleteRelationships();
    }

    @Override
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        resurrectRelationships();
        myDao.resurrect(this);
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    @Override
    public void deleteRelationships() {
        // No dependent rows.
    }

    @Override
    public void resurrectRelationships() {
        // No dependent rows.
    }

    @Override
    public void hardDeleteRelationships() {
        // No dependent rows.
    }

    @SuppressWarnings("unchecked")
    @Override
    public <S extends AdditioBaseDao<Label, Long>> S getEntityDao(DaoSession session) {
        return (S) session.getLabelDao();
    }

    @Override
    public LabelDao getDao(Context context) {
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getLabelDao();
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored.
        if (id != null) {
            daoSession.getLabelDao().update(this);
        } else {
            daoSession.getLabelDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(Label entity) {
        // Content fields and the deleted flag; id, guid, counters and relation ids stay local.
        this.name = entity.name;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, Label entity) {
        // Incoming relation GUIDs become local ids; a GUID with no local row keeps the current id.
        if (entity.noteGuid != null) {
            List<Note> noteList = daoSession.getNoteDao().syncQueryBuilder().where(NoteDao.Properties.Guid.eq(entity.noteGuid)).list();
            if (noteList.size() > 0) {
                this.noteId = noteList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Fills the relation GUIDs sent to the server from the local ids.
        Note noteRelation = Note.getEntityById(daoSession, new Note(), this.noteId, true);
        if (noteRelation != null) {
            this.noteGuid = noteRelation.getGuid();
        }
    }

    @Override
    public List<Label> getSynchronizationList(Synchronization synchronization, String serverCounter, int platform, String version, int page, int pageSize) {
        return synchronization.getLabelList(serverCounter, platform, version, page, pageSize);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int platform, String version, String serverCounter, List<Label> list) {
        synchronization.updateLabelList(platform, version, serverCounter, list);
    }

    /** Relation fields that are left out of the JSON sent to and read from the server. */
    public static List<String> getNotSerializableFields() {
        List<String> result = new ArrayList<String>();
        result.add("note");
        return result;
    }

    /** A new label with this name for the note with this id. */
    public Label(Long noteId, String name) {
        this.noteId = noteId;
        this.name = name;
    }

    /** A new label with the same name and note; it has no id and inserts as a new row. */
    public Label(Label label) {
        this.noteId = label.getNoteId();
        this.name = label.getName();
    }

    /** Every live label, one row per note, so names repeat. */
    public static List<Label> getAll(Context context) {
        return new Label().getDao(context).queryBuilder().list();
    }

    /**
     * The labels of live notes, one per name (names compared ignoring case, the first row of a
     * name is kept), sorted by name.
     */
    public static List<Label> getAllFromNotes(Context context) {
        LabelDao labelDao = new Label().getDao(context);
        String where = " INNER JOIN NOTE N ON T." + LabelDao.Properties.NoteId.columnName + " = N._id"
                + " WHERE T." + LabelDao.Properties.Deleted.columnName + " = 0"
                + " AND N.DELETED = 0";
        TreeMap<String, Label> labelsByName = new TreeMap<String, Label>();
        for (Label label : labelDao.queryRawCreate(where).list()) {
            if (label.getName() == null) {
                continue;
            }
            String key = label.getName().toLowerCase(Locale.getDefault());
            if (!labelsByName.containsKey(key)) {
                labelsByName.put(key, label);
            }
        }
        return new ArrayList<Label>(labelsByName.values());
    }

}
