package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Synchronization;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Links a File to the object it is attached to. The object is referenced by its GUID and its
 * kind (TYPE_*), so one table serves groups, students, notes, marks, events, columns and planning
 * sections.
 */
public class FileRelation extends AdditioSuperClass<FileRelation> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String relatedObjectGuid;
    private Integer type;
    private Integer position;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;
    private Long fileId;


    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient FileRelationDao myDao;

    public FileRelation() {
    }

    public FileRelation(Long id) {
        this.id = id;
    }

    public FileRelation(Long id, String relatedObjectGuid, Integer type, Integer position, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt, Long fileId) {
        this.id = id;
        this.relatedObjectGuid = relatedObjectGuid;
        this.type = type;
        this.position = position;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.fileId = fileId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getFileRelationDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getRelatedObjectGuid() {
        return relatedObjectGuid;
    }

    public void setRelatedObjectGuid(String relatedObjectGuid) {
        this.relatedObjectGuid = relatedObjectGuid;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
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

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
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
    public <S extends AdditioBaseDao<FileRelation, Long>> S getEntityDao(DaoSession session) {
        return (S) session.getFileRelationDao();
    }

    @Override
    public FileRelationDao getDao(Context context) {
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getFileRelationDao();
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored.
        if (id != null) {
            daoSession.getFileRelationDao().update(this);
        } else {
            daoSession.getFileRelationDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(FileRelation entity) {
        // Content fields and the deleted flag; id, guid, counters and relation ids stay local.
        this.relatedObjectGuid = entity.relatedObjectGuid;
        this.type = entity.type;
        this.position = entity.position;
        this.deleted = entity.deleted;
    }

    @Override
    public List<FileRelation> getSynchronizationList(Synchronization synchronization, String serverCounter, int platform, String version, int page, int pageSize) {
        return synchronization.getFileRelationList(serverCounter, platform, version, page, pageSize);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int platform, String version, String serverCounter, List<FileRelation> list) {
        synchronization.updateFileRelationList(platform, version, serverCounter, list);
    }

    /** Relation fields that are left out of the JSON sent to and read from the server. */
    public static List<String> getNotSerializableFields() {
        return new ArrayList<String>();
    }

    public static final int TYPE_GROUP = 0;
    public static final int TYPE_STUDENT_GROUP = 1;
    public static final int TYPE_NOTE = 2;
    public static final int TYPE_COLUMN_VALUE = 3;
    public static final int TYPE_EVENT = 4;
    public static final int TYPE_COLUMN_CONFIG = 5;
    public static final int TYPE_PLANNING_SECTION = 6;

    /** GUID of the related File, carried through synchronization instead of the local id. */
    private String fileGuid;

    /** A fresh GUID, not deleted, position 0. */
    public void setDefaults() {
        this.guid = UUID.randomUUID().toString();
        this.deleted = 0;
        this.position = 0;
    }

    /** A new relation of the same file to the same object, at the same position. */
    public FileRelation duplicate() {
        FileRelation fileRelation = new FileRelation();
        fileRelation.setDefaults();
        fileRelation.relatedObjectGuid = this.relatedObjectGuid;
        fileRelation.type = this.type;
        fileRelation.position = this.position;
        fileRelation.fileId = this.fileId;
        return fileRelation;
    }

    /**
     * A new, not yet stored relation of the file to the object; null without a file id or an
     * object GUID.
     */
    private static FileRelation createFileRelation(Long fileId, String relatedObjectGuid, int type) {
        if (fileId == null || relatedObjectGuid == null) {
            return null;
        }
        FileRelation fileRelation = new FileRelation();
        fileRelation.setDefaults();
        fileRelation.setFileId(fileId);
        fileRelation.setRelatedObjectGuid(relatedObjectGuid);
        fileRelation.setType(type);
        return fileRelation;
    }

    public static FileRelation createFileRelationForGroup(Context context, Long fileId, String groupGuid) {
        return createFileRelation(fileId, groupGuid, TYPE_GROUP);
    }

    public static FileRelation createFileRelationForStudentGroup(Context context, Long fileId, String studentGroupGuid) {
        return createFileRelation(fileId, studentGroupGuid, TYPE_STUDENT_GROUP);
    }

    public static FileRelation createFileRelationForNote(Context context, Long fileId, String noteGuid) {
        return createFileRelation(fileId, noteGuid, TYPE_NOTE);
    }

    public static FileRelation createFileRelationForColumnValue(Context context, Long fileId, String columnValueGuid) {
        return createFileRelation(fileId, columnValueGuid, TYPE_COLUMN_VALUE);
    }

    public static FileRelation createFileRelationForEvent(Context context, Long fileId, String eventGuid) {
        return createFileRelation(fileId, eventGuid, TYPE_EVENT);
    }

    public static FileRelation createFileRelationForColumnConfig(Context context, Long fileId, String columnConfigGuid) {
        return createFileRelation(fileId, columnConfigGuid, TYPE_COLUMN_CONFIG);
    }

    public static FileRelation createFileRelationForPlanningSection(Context context, Long fileId, String planningSectionGuid) {
        return createFileRelation(fileId, planningSectionGuid, TYPE_PLANNING_SECTION);
    }

    /**
     * The live relations of the object with this GUID, by position. type, when not null or empty,
     * is a TYPE_* value as text and keeps only relations of that type.
     */
    public static List<FileRelation> getFileRelationsForRelatedObjectGuid(Context context, String relatedObjectGuid, String type) {
        if (relatedObjectGuid == null) {
            // Not stored yet (a section of a planning drawn from its template): no files.
            return new ArrayList<>();
        }
        FileRelationDao fileRelationDao = new FileRelation().getDao(context);
        QueryBuilder<FileRelation> queryBuilder = fileRelationDao.queryBuilder()
                .where(FileRelationDao.Properties.RelatedObjectGuid.eq(relatedObjectGuid));
        if (type != null && !type.isEmpty()) {
            queryBuilder.where(FileRelationDao.Properties.Type.eq(Integer.valueOf(type)));
        }
        return queryBuilder.orderAsc(FileRelationDao.Properties.Position).list();
    }

    /** The live relations of this file to the object with this GUID. */
    public static List<FileRelation> getFileRelationList(Context context, Long fileId, String relatedObjectGuid) {
        return new FileRelation().getDao(context).queryBuilder()
                .where(FileRelationDao.Properties.FileId.eq(fileId),
                        FileRelationDao.Properties.RelatedObjectGuid.eq(relatedObjectGuid))
                .list();
    }

    /** The live relation of this file to the object with this GUID, or null. */
    public static FileRelation getFileRelation(Context context, Long fileId, String relatedObjectGuid) {
        List<FileRelation> fileRelations = getFileRelationList(context, fileId, relatedObjectGuid);
        return fileRelations.size() > 0 ? fileRelations.get(0) : null;
    }

    /**
     * The live files of the relations, in the relations' order. Relations to deleted or missing
     * files are skipped.
     */
    public static List<File> getFilesFromFileRelations(List<FileRelation> fileRelations) {
        List<File> files = new ArrayList<File>();
        for (FileRelation fileRelation : fileRelations) {
            if (fileRelation.daoSession != null && fileRelation.getFileId() != null) {
                File file = fileRelation.daoSession.getFileDao().load(fileRelation.getFileId());
                if (file != null) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * Returns -1 for an empty list or when no relation has a position, so max + 1 gives 0.
     */
    public static Integer getMaxPosition(List<FileRelation> fileRelations) {
        Integer maxPosition = -1;
        for (FileRelation fileRelation : fileRelations) {
            if (fileRelation.getPosition() != null && fileRelation.getPosition() > maxPosition) {
                maxPosition = fileRelation.getPosition();
            }
        }
        return maxPosition;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, FileRelation entity) {
        // The incoming file GUID becomes the local file id; an unknown GUID keeps the current id.
        if (entity.fileGuid != null) {
            List<File> fileList = daoSession.getFileDao().syncQueryBuilder().where(FileDao.Properties.Guid.eq(entity.fileGuid)).list();
            if (fileList.size() > 0) {
                this.fileId = fileList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        File file = File.getEntityById(daoSession, new File(), this.fileId, true);
        if (file != null) {
            this.fileGuid = file.getGuid();
        }
    }

}
