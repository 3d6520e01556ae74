/*
 * Holds one RUBRIC_VALUE row, a text detail tied to one rubric column and one rubric row, and once
 * attached to a DaoSession lazily loads that column, that row and the RubricMark records pointing
 * at it. Delete, resurrect and hard-delete go through its DAO and cascade to those marks. For
 * synchronization it swaps local ids for GUIDs: updateRelationsGuid fills the GUID fields from
 * local ids, updateRelationsFromEntity turns incoming GUIDs back into local ids, and parseForShare
 * emits a reduced field map. The lazy getters and the update, refresh, delete, resurrect and
 * hardDelete calls throw DaoException when no session is attached through __setDaoSession.
 */
package com.melsavik.model;

import android.content.Context;
import android.view.View;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Entity mapped to table "RUBRIC_VALUE".
 */
public class RubricValue extends AdditioSuperClass<RubricValue> implements java.io.Serializable, Shareable<RubricValue> {

    /**
     * These eight fields are the table columns, in the order the full constructor and the DAO read
     * them.
     */
    private Long id;
    private String detail;
    private Long rubricColumnId;
    private Long rubricRowId;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;
    /**
     * Each resolved key records which id the cached relation object was loaded for; a mismatch
     * with the current id forces a reload.
     */
    private Long rubricColumn__resolvedKey;
    private Long rubricRow__resolvedKey;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RubricValueDao myDao;

    private RubricColumn rubricColumn;
    /**
     * No setter exists; within this class only updateRelationsGuid writes it, while
     * updateRelationsFromEntity reads it from another instance.
     */
    private String rubricColumnGuid;
    private RubricRow rubricRow;
    private String rubricRowGuid;
    /**
     * Null means not loaded yet; getRubricMarkList fills it and resetRubricMarkList clears it.
     */
    private List<RubricMark> rubricMarkList;

    /** Attribute to offer access of the view from the entity */
    private transient View view;
    /**
     * Only the fields without the transient modifier take part in Java serialization.
     */
    private static final long serialVersionUID = 1L;

    public RubricValue() {
    }

    public RubricValue(Long id) {
        this.id = id;
    }

    /**
     * Sets only the column fields; relation objects and GUID fields stay null until resolved or
     * filled.
     */
    public RubricValue(Long id, String detail, Long rubricColumnId, Long rubricRowId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.detail = detail;
        this.rubricColumnId = rubricColumnId;
        this.rubricRowId = rubricRowId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // myDao becomes null when the session is null, which makes the active-entity methods below
        // throw.
        myDao = daoSession != null ? daoSession.getRubricValueDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Long getRubricColumnId() {
        return rubricColumnId;
    }

    public void setRubricColumnId(Long rubricColumnId) {
        this.rubricColumnId = rubricColumnId;
    }

    public Long getRubricRowId() {
        return rubricRowId;
    }

    public void setRubricRowId(Long rubricRowId) {
        this.rubricRowId = rubricRowId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Integer getCounterLastupdate() {
        return counterLastupdate;
    }

    public void setCounterLastupdate(Integer counterLastupdate) {
        this.counterLastupdate = counterLastupdate;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public java.util.Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(java.util.Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /** To-one relationship, resolved on first access. */
    public RubricColumn getRubricColumn() {
        Long __key = this.rubricColumnId;
        // A null id is never treated as resolved, so with a null id every call goes back to the
        // DAO; e.g. changing the id from 3 to 4 also triggers a fresh load.
        if (rubricColumn__resolvedKey == null || !rubricColumn__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RubricColumnDao targetDao = daoSession.getRubricColumnDao();
            RubricColumn rubricColumnNew = targetDao.load(__key);
            // The object and its key are assigned together under the lock so another thread never
            // sees one without the other.
            synchronized (this) {
                rubricColumn = rubricColumnNew;
            	rubricColumn__resolvedKey = __key;
            }
        }
        return rubricColumn;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setRubricColumn(RubricColumn rubricColumn) {
        synchronized (this) {
            this.rubricColumn = rubricColumn;
            // Setting the object also rewrites the foreign key and marks it resolved, so the next
            // getRubricColumn returns this object without a query.
            rubricColumnId = rubricColumn == null ? null : rubricColumn.getId();
            rubricColumn__resolvedKey = rubricColumnId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public RubricRow getRubricRow() {
        Long __key = this.rubricRowId;
        // Same lazy-load rule as getRubricColumn, applied to the row relation.
        if (rubricRow__resolvedKey == null || !rubricRow__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RubricRowDao targetDao = daoSession.getRubricRowDao();
            RubricRow rubricRowNew = targetDao.load(__key);
            synchronized (this) {
                rubricRow = rubricRowNew;
            	rubricRow__resolvedKey = __key;
            }
        }
        return rubricRow;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setRubricRow(RubricRow rubricRow) {
        synchronized (this) {
            this.rubricRow = rubricRow;
            rubricRowId = rubricRow == null ? null : rubricRow.getId();
            rubricRow__resolvedKey = rubricRowId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<RubricMark> getRubricMarkList() {
        // The query runs outside the lock; the result is kept only if the list is still null, so
        // concurrent first callers all end up sharing one list.
        if (rubricMarkList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RubricMarkDao targetDao = daoSession.getRubricMarkDao();
            // Loads the marks whose rubric value id equals this entity's id.
            List<RubricMark> rubricMarkListNew = targetDao._queryRubricValue_RubricMarkList(id);
            synchronized (this) {
                if(rubricMarkList == null) {
                    rubricMarkList = rubricMarkListNew;
                }
            }
        }
        return rubricMarkList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetRubricMarkList() {
        rubricMarkList = null;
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

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // The entity is deleted first and its marks afterwards.
        myDao.delete(this);
        deleteRelationships();
    }

    /** Convenient call for {@link AbstractDao#resurrect(Object)}. Entity must attached to an entity context. */
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Unlike delete, the marks are handled before the entity itself.
        resurrectRelationships();
        myDao.resurrect(this);
    }

    /** Convenient call for {@link AbstractDao#hardDelete(Object)}. Entity must attached to an entity context. */
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // The marks are hard-deleted before the entity itself.
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    public String getRubricColumnGuid() {
        return rubricColumnGuid;
    }

    public String getRubricRowGuid() {
        return rubricRowGuid;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <S extends AdditioBaseDao<RubricValue, Long>> S getEntityDao(DaoSession daoSession) {
        return (S) daoSession.getRubricValueDao();
    }

    @Override
    public void hardDeleteRelationships() {
        // Reads the marks straight from the database by this entity's id rather than through the
        // cached list.
        QueryBuilder<RubricMark> querybuilderRubricMarkList = daoSession.getRubricMarkDao().syncQueryBuilder();
        querybuilderRubricMarkList.where(RubricMarkDao.Properties.RubricValueId.eq(getId()));
        List<RubricMark> rubricMarkList = querybuilderRubricMarkList.build().list();
        for (RubricMark rubricMark : rubricMarkList) {
            rubricMark.hardDelete();
        }
    }

    @Override
    public void deleteRelationships() {
        // Clearing the cache first forces a fresh query, so marks added since the list was last
        // loaded are deleted as well.
        resetRubricMarkList();
        for (RubricMark rubricMark : getRubricMarkList()) {
            rubricMark.delete();
        }
    }

    @Override
    public void resurrectRelationships() {
        // Uses a direct query like hardDeleteRelationships, so it does not depend on the cached
        // list.
        QueryBuilder<RubricMark> querybuilderRubricMarkList = daoSession.getRubricMarkDao().syncQueryBuilder();
        querybuilderRubricMarkList.where(RubricMarkDao.Properties.RubricValueId.eq(getId()));
        List<RubricMark> rubricMarkList = querybuilderRubricMarkList.build().list();
        for (RubricMark rubricMark : rubricMarkList) {
            rubricMark.resurrect();
        }
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public static RubricValue generateDefault(RubricColumn rubricColumn, RubricRow rubricRow) {
        RubricValue rubricValue = new RubricValue();
        // The setters copy each related entity's id as the foreign key, which is null when that
        // entity has no id yet.
        rubricValue.setRubricColumn(rubricColumn);
        rubricValue.setRubricRow(rubricRow);
        rubricValue.setDetail("");
        return rubricValue;
    }

    /**
     * Method which obtains the associated rubric mark with the column value.
     *
     * @param columnValue, the columnValue of the mark.
     */
    public RubricMark getRubricMarkByColumnValue(ColumnValue columnValue) {
        QueryBuilder<RubricMark> queryBuilder = daoSession.getRubricMarkDao().queryBuilder();
        queryBuilder.where(RubricMarkDao.Properties.RubricValueId.eq(this.getId()));
        queryBuilder.where(RubricMarkDao.Properties.ColumnValueId.eq(columnValue.getId()));
        // No ordering is set, so with several matches the one returned depends on database order;
        // an empty result gives null.
        List<RubricMark> rubricMarkList = queryBuilder.build().list();

        return rubricMarkList.size() > 0 ? rubricMarkList.get(0) : null;
    }

    /**
     * Method which obtains the first rubric mark of this rubric value from the given list.
     *
     * @param rubricMarkListToSearch, rubric mark list place to search.
     */
    public RubricMark getRubricMarkByRubricMarkList(List<RubricMark> rubricMarkListToSearch) {
        final Long rubricValueId = this.getId();
        // Filters in memory without touching the database; only the first match is returned, or
        // null when none matches.
        List<RubricMark> rubricMarkList = Lists.newArrayList(Iterables.filter(rubricMarkListToSearch, new Predicate<RubricMark>() {
            @Override
            public boolean apply(RubricMark x) {
                return x.getRubricValueId().equals(rubricValueId);
            }
        }));

        return rubricMarkList.size() > 0 ? rubricMarkList.get(0) : null;
    }

    public RubricValue clone() {
        RubricValue result = new RubricValue();
        // Only the detail text is copied, so the copy has no id, GUID or relation ids and
        // insertOrUpdate would insert it as a new row.
        result.detail = this.detail;
        return result;
    }

    @Override
    public List<RubricValue> getSynchronizationList(Synchronization synchronization, String token, int teacherId, String lastSyncDate, int initItem, int endItem) {
        // Fetches one page of remote values, from initItem to endItem, changed since lastSyncDate.
        return synchronization.getRubricValueList(token, teacherId, lastSyncDate, initItem, endItem);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {

        // A non-null id means the row already exists locally; after insert, the DAO writes the new
        // row id back into id.
        if (this.id != null) {
            daoSession.getRubricValueDao().update(this);
        } else {
            daoSession.getRubricValueDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(RubricValue entity) {
        // Only detail and the deleted flag are taken from the incoming entity; id, GUID and
        // relation ids are left unchanged.
        this.detail = entity.detail;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, RubricValue entity) {
        // An incoming GUID becomes the matching local id; when no local row has that GUID the
        // current id is kept.
        if (entity.rubricColumnGuid != null) {
            QueryBuilder<RubricColumn> builder = daoSession.getRubricColumnDao().syncQueryBuilder();
            builder.where(RubricColumnDao.Properties.Guid.eq(entity.rubricColumnGuid));
            List<RubricColumn> resultList = builder.list();
            if (resultList.size() > 0) {
                this.rubricColumnId = resultList.get(0).getId();
            }
        }
        if (entity.rubricRowGuid != null) {
            QueryBuilder<RubricRow> builder = daoSession.getRubricRowDao().syncQueryBuilder();
            builder.where(RubricRowDao.Properties.Guid.eq(entity.rubricRowGuid));
            List<RubricRow> resultList = builder.list();
            if (resultList.size() > 0) {
                this.rubricRowId = resultList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // When no column is found the GUID field keeps its previous value; the same holds for the
        // row below.
        RubricColumn rubricColumn = RubricColumn.getEntityById(daoSession, new RubricColumn(), this.getRubricColumnId(), true);
        if (rubricColumn != null) {
            this.rubricColumnGuid = rubricColumn.getGuid();
        }

        RubricRow rubricRow = RubricRow.getEntityById(daoSession, new RubricRow(), this.getRubricRowId(), true);
        if (rubricRow != null) {
            this.rubricRowGuid = rubricRow.getGuid();
        }
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int teacherId, String token, String lastSyncDate, List<RubricValue> list) {
        // Sends the given list for this teacher and token to the synchronization service.
        synchronization.updateRubricValueList(teacherId, token, lastSyncDate, list);
    }

    @Override
    public RubricValueDao getDao(Context context) {
        // The application context must be an AppCommons, whose session supplies the DAO.
        AppCommons app = (AppCommons) context.getApplicationContext();
        return app.getDaoSession().getRubricValueDao();
    }

    @Override
    public Map<String, Object> parseForShare(Gson gson, Map<String, Boolean> notSerializableFields) {
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        // A round trip through JSON turns the entity's serialized fields into a generic
        // key-to-value map.
        Map<String, Object> map = gson.fromJson(gson.toJson(this), type);

        List<String> fieldsNames = Arrays.asList("id", "detail", "guid", "rubric_column_guid", "rubric_row_guid");
        // Iterating over a copy of the key set allows keys to be removed during the loop; only the
        // five listed names survive.
        for (String key : new HashSet<String>(map.keySet())) {
            if (!fieldsNames.contains(key)) {
                map.remove(key);
            }
        }

        // The GUID keys are always set from the resolved relations, which requires an attached
        // session, since the lazy getters throw DaoException when detached.
        map.put("rubric_column_guid", this.getRubricColumn().getGuid());
        map.put("rubric_row_guid", this.getRubricRow().getGuid());

        return map;
    }

    public static List<String> getNotSerializableFields() {
        // Lists the names of the three relation fields: the column, the row and the mark list.
        List<String> lista = new ArrayList<String>();
        lista.add("rubricColumn");
        lista.add("rubricRow");
        lista.add("rubricMarkList");

        return lista;
    }
}
