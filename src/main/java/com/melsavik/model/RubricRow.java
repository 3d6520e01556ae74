/*
 * Persists and manages one row of a rubric as a greenDAO-style entity. It holds the row's text and
 * numeric content and lazily loads and caches its parent rubric, its values, its skill links and
 * its standard links through the attached DaoSession. Delete, hard delete and resurrect are passed
 * on to those child rows, and the cached lists are reset before such cascades and after link edits
 * so that later reads query fresh data. For synchronization and sharing it copies content between
 * entities, translates the rubric link between local id and guid, and trims its JSON form to a
 * fixed set of keys. manageStandards and manageSkills bring the row's links in line with a
 * caller's selection and then force the affected column configs to recalculate.
 */
package com.melsavik.model;

import android.content.Context;
import android.view.View;

import androidx.core.util.Pair;

import com.melsavik.adapter.StandardSkillItem;
import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A row must be attached through __setDaoSession before any relationship getter, update, refresh,
 * delete, resurrect or hardDelete call; otherwise those calls throw DaoException.
 */
public class RubricRow extends AdditioSuperClass<RubricRow> implements Serializable, Shareable<RubricRow> {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so neither Java serialization nor Gson with default settings carries it. A
     * deserialized or newly built row stays detached until __setDaoSession runs.
     */
    private transient DaoSession daoSession;

    /**
     * Derived from daoSession in __setDaoSession. While it is null, update, refresh, delete,
     * resurrect and hardDelete throw DaoException.
     */
    private transient RubricRowDao myDao;

    /**
     * Cached parent, valid only while rubric__resolvedKey equals rubricId.
     */
    private Rubric rubric;

    /**
     * These three lists are lazy caches: null means not loaded yet, and the matching getter
     * queries the database again.
     */
    private List<RubricRowSkill> rubricRowSkillList;

    private List<RubricRowStandard> rubricRowStandardList;

    private List<RubricValue> rubricValueList;

    /**
     * Key the cached rubric was loaded for. getRubric compares it with rubricId to notice that the
     * foreign key changed after the last load.
     */
    private Long rubric__resolvedKey;

    private Long id;

    private String detail;

    private Double numericValue;

    private Integer position;

    private String textValue;

    private String title;

    private Long rubricId;

    private String guid;

    private Integer counterLastupdate;

    private Integer deleted;

    /**
     * Carries the parent link by guid instead of local id. updateRelationsGuid fills it,
     * updateRelationsFromEntity reads it from the incoming entity, and none of the constructors
     * set it.
     */
    private String rubricGuid;

    private Date updatedAt;

    /**
     * Transient handle to a UI view for this row. It is never persisted or copied by clone.
     */
    private transient View view;

    public RubricRow() {
    }

    public RubricRow(Long id) {
        this.id = id;
    }

    /**
     * The full constructor leaves rubricGuid and every relation cache unset, so a row built here
     * still needs __setDaoSession before lazy loading works.
     */
    public RubricRow(Long id, String detail, Double numericValue, Integer position, String textValue, String title, Long rubricId, String guid, Integer counterLastupdate, Integer deleted, Date updatedAt) {
        this.id = id;
        this.detail = detail;
        this.numericValue = numericValue;
        this.position = position;
        this.textValue = textValue;
        this.title = title;
        this.rubricId = rubricId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the row by clearing both the session and the derived dao.
        myDao = daoSession != null ? daoSession.getRubricRowDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Double getNumericValue() {
        return numericValue;
    }

    public void setNumericValue(Double numericValue) {
        this.numericValue = numericValue;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getRubricId() {
        return rubricId;
    }

    public void setRubricId(Long rubricId) {
        this.rubricId = rubricId;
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
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /** To-one relationship, resolved on first access. */
    public Rubric getRubric() {
        Long __key = this.rubricId;
        // Reloads when nothing was resolved yet or rubricId changed since. For example, if the
        // rubric was resolved for key 5 and then setRubricId(7) runs, the next call loads rubric
        // 7.
        if (rubric__resolvedKey == null || !rubric__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RubricDao targetDao = daoSession.getRubricDao();
            Rubric rubricNew = targetDao.load(__key);
            // The load runs outside the lock. Only the paired assignment is synchronized, so
            // rubric and its resolved key always change together.
            synchronized (this) {
                rubric = rubricNew;
                rubric__resolvedKey = __key;
            }
        }
        return rubric;
    }

    public void setRubric(Rubric rubric) {
        synchronized (this) {
            this.rubric = rubric;
            // Keeps the foreign key and the resolved key in step, so getRubric returns the given
            // object without a query. A null rubric clears both keys.
            rubricId = rubric == null ? null : rubric.getId();
            rubric__resolvedKey = rubricId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<RubricValue> getRubricValueList() {
        if (rubricValueList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RubricValueDao targetDao = daoSession.getRubricValueDao();
            // The query runs outside the lock, so two first callers may both query. The null check
            // inside the lock keeps whichever list was stored first.
            List<RubricValue> rubricValueListNew = targetDao._queryRubricRow_RubricValueList(id);
            synchronized (this) {
                if(rubricValueList == null) {
                    rubricValueList = rubricValueListNew;
                }
            }
        }
        return rubricValueList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetRubricValueList() {
        rubricValueList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<RubricRowSkill> getRubricRowSkillList() {
        if (rubricRowSkillList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RubricRowSkillDao targetDao = daoSession.getRubricRowSkillDao();
            List<RubricRowSkill> rubricRowSkillListNew = targetDao._queryRubricRow_RubricRowSkillList(id);
            synchronized (this) {
                if(rubricRowSkillList == null) {
                    rubricRowSkillList = rubricRowSkillListNew;
                }
            }
        }
        return rubricRowSkillList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetRubricRowSkillList() {
        rubricRowSkillList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<RubricRowStandard> getRubricRowStandardList() {
        if (rubricRowStandardList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RubricRowStandardDao targetDao = daoSession.getRubricRowStandardDao();
            List<RubricRowStandard> rubricRowStandardListNew = targetDao._queryRubricRow_RubricRowStandardList(id);
            synchronized (this) {
                if(rubricRowStandardList == null) {
                    rubricRowStandardList = rubricRowStandardListNew;
                }
            }
        }
        return rubricRowStandardList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetRubricRowStandardList() {
        rubricRowStandardList = null;
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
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
        // The row's own delete runs first, and only then are its children deleted.
        myDao.delete(this);

        deleteRelationships();
    }

    @Override
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        // Children are resurrected before the row itself, which is the reverse of the order in
        // delete.
        resurrectRelationships();

        myDao.resurrect(this);
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        // Children are hard-deleted before the row itself.
        hardDeleteRelationships();

        myDao.hardDelete(this);
    }

    @Override
    public <S extends AdditioBaseDao<RubricRow, Long>> S getEntityDao(DaoSession session) {
        // Unchecked cast: the caller's S must be compatible with RubricRowDao, or a
        // ClassCastException surfaces where the result is used.
        return (S) session.getRubricRowDao();
    }

    @Override
    public void hardDeleteRelationships() {
        // Uses daoSession without a detached check, so the row must be attached. Children are
        // found by a fresh query on the row id instead of through the cached lists.
        final List<RubricValue> rubricValueList = daoSession.getRubricValueDao().syncQueryBuilder().where(
                RubricValueDao.Properties.RubricRowId.eq(getId())
        ).build().list();
        for (final RubricValue _rubricValue : rubricValueList) {
            _rubricValue.hardDelete();
        }

        final List<RubricRowSkill> rubricRowSkillList = daoSession.getRubricRowSkillDao().syncQueryBuilder().where(
                RubricRowSkillDao.Properties.RubricRowId.eq(getId())
        ).build().list();
        for (final RubricRowSkill _rubricRowSkill : rubricRowSkillList) {
            _rubricRowSkill.hardDelete();
        }

        final List<RubricRowStandard> rubricRowStandardList = daoSession.getRubricRowStandardDao().syncQueryBuilder().where(
                RubricRowStandardDao.Properties.RubricRowId.eq(getId())
        ).build().list();
        for (final RubricRowStandard _rubricRowStandard : rubricRowStandardList) {
            _rubricRowStandard.hardDelete();
        }
    }

    @Override
    public void deleteRelationships() {
        // Each reset makes the following getter query current children instead of iterating over a
        // stale cache.
        resetRubricValueList();
        for (final RubricValue _rubricValue : getRubricValueList()) {
            _rubricValue.delete();
        }

        resetRubricRowSkillList();
        for (final RubricRowSkill _rubricRowSkill : getRubricRowSkillList()) {
            _rubricRowSkill.delete();
        }

        resetRubricRowStandardList();
        for (final RubricRowStandard _rubricRowStandard : getRubricRowStandardList()) {
            _rubricRowStandard.delete();
        }
    }

    @Override
    public void resurrectRelationships() {
        // Values are processed in query order, while skill and standard links are resurrected in
        // ascending GUID order.
        final List<RubricValue> rubricValueList = daoSession.getRubricValueDao().syncQueryBuilder().where(
                RubricValueDao.Properties.RubricRowId.eq(id)
        ).build().list();
        for (final RubricValue _rubricValue : rubricValueList) {
            _rubricValue.resurrect();
        }

        final List<RubricRowSkill> rubricRowSkillList = daoSession.getRubricRowSkillDao().syncQueryBuilder().where(
                RubricRowSkillDao.Properties.RubricRowId.eq(id)
        ).orderRaw("GUID ASC").build().list();
        for (final RubricRowSkill _rubricRowSkill : rubricRowSkillList) {
            _rubricRowSkill.resurrect();
        }

        final List<RubricRowStandard> rubricRowStandardList = daoSession.getRubricRowStandardDao().syncQueryBuilder().where(
                RubricRowStandardDao.Properties.RubricRowId.eq(id)
        ).orderRaw("GUID ASC").build().list();
        for (final RubricRowStandard _rubricRowStandard : rubricRowStandardList) {
            _rubricRowStandard.resurrect();
        }
    }

    public View getView() {
        return this.view;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * Obtiene un RubricMark que corresponda con una RubricValue de este RubricRow
     * a través de la lista *rubricMarkList* que se le pase
     */
    public RubricMark getRubricMarkByRubricMarkList(final List<RubricMark> rubricMarkList) {
        // Returns the first mark in the given list whose value belongs to this row, or null when
        // the list is empty or has no match. With marks whose values have row ids 4, 9 and 9 and
        // this id 9, the second mark is returned.
        final Long __thisRubricRowId = this.getId();
        List<RubricMark> rubricMarkListFiltered = Lists.newArrayList(
                Iterables.filter(
                        rubricMarkList,
                        new Predicate<RubricMark>() {
                            @Override
                            public boolean apply(final RubricMark __rubricMark) {
                                return __rubricMark.getRubricValue().getRubricRowId().equals(__thisRubricRowId);
                            }
                        }
                ));

        if (rubricMarkListFiltered.size() > 0) {
            return rubricMarkListFiltered.get(0);
        } else {
            return null;
        }
    }

    public List<RubricMark> getRubricMarkListByColumnValue(ColumnValue columnValue) {
        // T is greenDAO's alias for the mark table in raw queries, and it is joined to its values.
        // The two placeholders are bound in order: this row's id, then the column value's id. Only
        // marks whose Deleted column is 0 are returned.
        String where = " INNER JOIN "
                + "RUBRIC_VALUE" + " RV"
                + " ON "
                + "T." + RubricMarkDao.Properties.RubricValueId.columnName + "= "
                + "RV." + RubricValueDao.Properties.Id.columnName
                + " WHERE "
                + "RV." + RubricValueDao.Properties.RubricRowId.columnName + " = ? "
                + " AND "
                + "T." + RubricMarkDao.Properties.ColumnValueId.columnName + " = ? "
                + " AND "
                + "T." + RubricMarkDao.Properties.Deleted.columnName + " = 0 ";

        return daoSession.getRubricMarkDao()
                .queryRawCreate(where, getId(), columnValue.getId())
                .list();
    }

    @Override
    public RubricRow clone() {
        // Only content fields are copied. id stays null, so insertOrUpdate inserts the copy as a
        // new row, and guid, rubric link and deleted flag are left for the caller to set.
        RubricRow newRubricRow = new RubricRow();

        newRubricRow.detail = this.detail;
        newRubricRow.numericValue = this.numericValue;
        newRubricRow.position = this.position;
        newRubricRow.textValue = this.textValue;
        newRubricRow.title = this.title;

        return newRubricRow;
    }

    public RubricValue getRubricValueForRubricColumn(RubricColumn rubricColumn) {
        Boolean found = false;

        RubricValue rubricValue = null;
        List<RubricValue> rubricValueList = this.getRubricValueList();

        // Linear scan that stops at the first value whose column guid equals the given column's
        // guid. It returns null when none matches.
        for (int i = 0; i < rubricValueList.size() && !found; i++) {
            RubricValue val = rubricValueList.get(i);
            if (val.getRubricColumn().getGuid().equals(rubricColumn.getGuid())) {
                rubricValue = val;
                found = true;
            }
        }
        return rubricValue;
    }

    public static Integer getMaxPosition(List<RubricRow> rubricRowList) {
        // Starts at -1, so an empty list or one where every position is null yields -1. Positions
        // 0, 3 and null yield 3.
        Integer maxPosition = -1;

        for (RubricRow rubricRow : rubricRowList) {
            if (rubricRow.getPosition() != null
                    && rubricRow.getPosition() > maxPosition) {
                maxPosition = rubricRow.getPosition();
            }
        }

        return maxPosition;

    }

    @Override
    public List<RubricRow> getSynchronizationList(Synchronization synchronization, String group, int privacity, String userBaulaId, int newUserBaulaId, int newSchoolCourseId) {
        return synchronization.getRubricRowList(group, privacity, userBaulaId, newUserBaulaId, newSchoolCourseId);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A non-null id selects update and a null id selects insert, so a cloned row is always
        // inserted.
        if (id != null) {
            daoSession.getRubricRowDao().update(this);
        } else {
            daoSession.getRubricRowDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(RubricRow baseRubricRow) {
        // The deleted flag is copied along with the content. id, guid and the rubric link are left
        // unchanged, since updateRelationsFromEntity handles the link.
        this.detail = baseRubricRow.detail;
        this.numericValue = baseRubricRow.numericValue;
        this.position = baseRubricRow.position;
        this.textValue = baseRubricRow.textValue;
        this.title = baseRubricRow.title;
        this.deleted = baseRubricRow.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, RubricRow baseRubricRow) {
        // Maps the incoming rubric guid to a local rubric id using the first match. A null guid or
        // no local match leaves rubricId unchanged.
        if (baseRubricRow.rubricGuid != null) {
            List<Rubric> rubricList = daoSession.getRubricDao().syncQueryBuilder()
                    .where(RubricDao.Properties.Guid.eq(baseRubricRow.rubricGuid)).list();

            if (rubricList.size() > 0) {
                this.setRubricId(rubricList.get(0).getId());
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // The reverse of updateRelationsFromEntity: rubricGuid is filled from the local rubricId,
        // and it stays unchanged when no rubric is returned.
        Rubric rubric = Rubric.getEntityById(daoSession, new Rubric(), this.getRubricId(), true);
        if (rubric != null) {
            this.rubricGuid = rubric.getGuid();
        }
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int schoolCourseId, String userBaulaId, String localId, List<RubricRow> baseRubricRowList) {
        synchronization.updateRubricRowList(schoolCourseId, userBaulaId, localId, baseRubricRowList);
    }

    @Override
    public RubricRowDao getDao(Context mContext) {
        // The application context must be an AppCommons, or the cast throws ClassCastException.
        AppCommons appCommons = (AppCommons) mContext.getApplicationContext();
        DaoSession daoSession = appCommons.getDaoSession();
        return daoSession.getRubricRowDao();
    }

    @Override
    public Map<String, Object> parseForShare(Gson gson, Map<String, Boolean> entitiesMap) {
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        // The entity is turned into JSON and then back into a generic map. Gson skips transient
        // fields such as the session and the view by default.
        Map<String, Object> jsonMap = gson.fromJson(gson.toJson(this), type);

        // The snake_case keys match only when the supplied Gson names fields that way. With
        // default field naming, numericValue and textValue would be removed.
        List<String> allowedKeysList = Arrays.asList("id", "detail", "guid", "numeric_value", "position", "text_value", "title");
        // Iterating over a copy of the keys lets entries be removed from jsonMap without a
        // ConcurrentModificationException.
        HashSet<String> thisHashSet = new HashSet<String>(jsonMap.keySet());

        for (String key : thisHashSet) {
            if (!allowedKeysList.contains(key)) {
                jsonMap.remove(key);
            }
        }
        return jsonMap;
    }

    public static List<String> getNotSerializableFields() {
        // Lists the relationship cache fields by name, and each call returns a new modifiable
        // list.
        List<String> notSerializableFields = new ArrayList<String>();
        notSerializableFields.add("rubric");
        notSerializableFields.add("rubricValueList");
        notSerializableFields.add("rubricRowSkillList");
        notSerializableFields.add("rubricRowStandardList");
        return notSerializableFields;
    }

    /**
     * Brings this row's standard links in line with standardMap, whose keys are standard ids and
     * whose pairs give the standard and its chosen weight. Links are inserted or reweighted as
     * needed and unselected links are deleted, then column configs are recalculated. A null key is
     * skipped.
     */
    public void manageStandards(DaoSession daoSession, Map<Long, Pair<Standard, StandardSkillItem>> standardMap) {
        RubricRowStandardDao rubricRowStandardDao = daoSession.getRubricRowStandardDao();
        // The reset makes the current link list come from the database. It is read before any
        // insert, so newly inserted links are never in it.
        this.resetRubricRowStandardList();
        List<RubricRowStandard> actualRubricRowStandardList = this.getRubricRowStandardList();

        List<RubricRowStandard> verifiedRubricRowStandardList = new ArrayList<RubricRowStandard>();
        //Standards with some change
        List<Standard> editedStandardList = new ArrayList<Standard>();

        int rubricRowStandardListInserted = 0;
        for (Long key : standardMap.keySet()) {
            if (key != null) {
                // Looks up an existing link for this row and standard that is not marked deleted.
                // If several exist, only the first is used.
                List<RubricRowStandard> rowStandards = rubricRowStandardDao.queryBuilder().where(
                        RubricRowStandardDao.Properties.RubricRowId.eq(this.getId()),
                        RubricRowStandardDao.Properties.StandardId.eq(key),
                        RubricRowStandardDao.Properties.Deleted.eq(0)
                ).build().list();
                Pair<Standard, StandardSkillItem> standardSkillItemPair = standardMap.get(key);
                Standard standard = standardSkillItemPair.first;
                StandardSkillItem standardSkillItem = standardSkillItemPair.second;
                // A missing weight defaults to "1".
                String weight = standardSkillItem.getWeight() != null ? standardSkillItem.getWeight() : "1";

                RubricRowStandard rubricRowStandard;
                if (rowStandards.size() <= 0) {
                    rubricRowStandard = new RubricRowStandard();
                    rubricRowStandard.setRubricRowId(this.getId());
                    rubricRowStandard.setStandardId(key);
                    rubricRowStandard.setWeight(weight);
                    // greenDAO's insert assigns the generated id to the entity, so the new link
                    // has an id for the pruning check below.
                    rubricRowStandardDao.insert(rubricRowStandard);
                    rubricRowStandardListInserted++;
                    editedStandardList.add(standard);
                } else {
                    rubricRowStandard = rowStandards.get(0);
                    // Weights are compared as strings, so "1" and "1.0" count as different and the
                    // standard is treated as edited.
                    if (!rubricRowStandard.getWeight().equals(weight)) {
                        rubricRowStandard.setWeight(weight);
                        rubricRowStandard.update();
                        editedStandardList.add(standard);
                    }
                }
                verifiedRubricRowStandardList.add(rubricRowStandard);
            }
        }

        // Pruning runs only when the counts differ or something was inserted. With current links A
        // and B and a map of A and C, the sizes match but C was inserted, so B is deleted. With
        // the same set and only changed weights, nothing is pruned.
        if (actualRubricRowStandardList.size() != standardMap.size() || rubricRowStandardListInserted != 0) {
            Iterator<RubricRowStandard> rowStandardIterator = actualRubricRowStandardList.iterator();
            while (rowStandardIterator.hasNext()) {
                RubricRowStandard iteratedRubricRowStandard = rowStandardIterator.next();
                Boolean delete = true;
                Iterator<RubricRowStandard> rowStandardListIterator = verifiedRubricRowStandardList.iterator();
                while (rowStandardListIterator.hasNext()) {
                    RubricRowStandard checkRowStandard = rowStandardListIterator.next();
                    // A current link survives only if a verified link has the same id.
                    if (checkRowStandard.getId() != null && checkRowStandard.getId().equals(iteratedRubricRowStandard.getId())) {
                        delete = false;
                        break;
                    }
                }
                if (delete) {
                    // A removed link's standard is counted as edited, so its column configs are
                    // recalculated too.
                    rubricRowStandardDao.delete(iteratedRubricRowStandard);
                    editedStandardList.add(iteratedRubricRowStandard.getStandard());
                }
            }
        }

        //Recalculate the column values of the column configs linked to the changed standards and their skills.
        LinkedHashSet<ColumnConfig> courseConfigLinkedList = new LinkedHashSet<>();
        LinkedHashSet<Skill> skillLinkedList = new LinkedHashSet<>();
        for (final Standard standard : editedStandardList) {
            // Keeps only the standard's group entries that point to this standard and have a
            // column config.
            List<GroupStandard> groupStandardDocList = new ArrayList<>(Collections2.filter(standard.getGroupStandards(), new Predicate<GroupStandard>() {
                @Override
                public boolean apply(@Nullable GroupStandard groupStandard) {
                    return Objects.equals(groupStandard.getStandardId(), standard.getId()) && groupStandard.getColumnConfig() != null;
                }
            }));
            for (GroupStandard groupStandardDoc : groupStandardDocList) {
                courseConfigLinkedList.add(groupStandardDoc.getColumnConfig());
            }
            // Configs reached through the skills of each edited standard are collected in the
            // second pass below.
            List<StandardSkill> standardSkillList = standard.getStandardSkillList();
            for (StandardSkill standardSkill : standardSkillList) {
                skillLinkedList.add(standardSkill.getSkill());
            }
        }
        for (final Skill skill : skillLinkedList) {
            List<GroupSkill> groupSkillList = new ArrayList<>(Collections2.filter(skill.getGroupSkills(), new Predicate<GroupSkill>() {
                @Override
                public boolean apply(@Nullable GroupSkill groupSkill) {
                    return Objects.equals(groupSkill.getSkillId(), skill.getId()) && groupSkill.getColumnConfig() != null;
                }
            }));
            for (GroupSkill groupSkill : groupSkillList) {
                courseConfigLinkedList.add(groupSkill.getColumnConfig());
            }
        }

        for (ColumnConfig courseConfig : courseConfigLinkedList) {
            if (courseConfig != null) {
                courseConfig.updateColumnValuesForcingRecalculation();
            }
        }
        // A final reset makes the next read see the inserts and deletes made here.
        this.resetRubricRowStandardList();
    }

    /**
     * Does the same as manageStandards for skill links, with keys being skill ids. Only configs
     * reached directly from the edited skills are recalculated.
     */
    public void manageSkills(DaoSession daoSession, Map<Long, Pair<Skill, StandardSkillItem>> skillMap) {
        RubricRowSkillDao rubricRowSkillDao = daoSession.getRubricRowSkillDao();
        this.resetRubricRowSkillList();
        List<RubricRowSkill> actualRubricRowSkillList = this.getRubricRowSkillList();

        List<RubricRowSkill> verifiedRubricRowSkillList = new ArrayList<RubricRowSkill>();
        //Skills with some change
        ArrayList<Skill> editedSkillList = new ArrayList<Skill>();
        int rubricRowSkillListInserted = 0;
        for (Long key : skillMap.keySet()) {
            if (key != null) {
                List<RubricRowSkill> rowStandards = rubricRowSkillDao.queryBuilder().where(
                        RubricRowSkillDao.Properties.RubricRowId.eq(this.getId()),
                        RubricRowSkillDao.Properties.SkillId.eq(key),
                        RubricRowSkillDao.Properties.Deleted.eq(0)
                ).build().list();
                Pair<Skill, StandardSkillItem> standardSkillItemPair = skillMap.get(key);
                Skill skill = standardSkillItemPair.first;
                StandardSkillItem standardSkillItem = standardSkillItemPair.second;
                String weight = standardSkillItem.getWeight() != null ? standardSkillItem.getWeight() : "1";

                RubricRowSkill rubricRowSkill;
                if (rowStandards.size() <= 0) {
                    rubricRowSkill = new RubricRowSkill();
                    rubricRowSkill.setRubricRowId(this.getId());
                    // The link takes the skill's own id from the pair, not the map key.
                    rubricRowSkill.setSkillId(skill.getId());
                    rubricRowSkill.setWeight(weight);
                    rubricRowSkillDao.insert(rubricRowSkill);
                    rubricRowSkillListInserted++;
                    editedSkillList.add(skill);
                } else {
                    rubricRowSkill = rowStandards.get(0);
                    if (!rubricRowSkill.getWeight().equals(weight)) {
                        rubricRowSkill.setWeight(weight);
                        rubricRowSkill.update();
                        editedSkillList.add(skill);
                    }
                }
                verifiedRubricRowSkillList.add(rubricRowSkill);
            }
        }
        // Same pruning rule as for standards: it runs only when counts differ or a link was
        // inserted.
        if (actualRubricRowSkillList.size() != skillMap.size() || rubricRowSkillListInserted != 0) {
            Iterator<RubricRowSkill> rowSkillIterator = actualRubricRowSkillList.iterator();
            while (rowSkillIterator.hasNext()) {
                RubricRowSkill iteratedRubricRowSkill = rowSkillIterator.next();
                Boolean delete = true;
                Iterator<RubricRowSkill> rowSkillListIterator = verifiedRubricRowSkillList.iterator();
                while (rowSkillListIterator.hasNext()) {
                    RubricRowSkill checkRowSkill = rowSkillListIterator.next();
                    if (checkRowSkill.getId() != null && checkRowSkill.getId().equals(iteratedRubricRowSkill.getId())) {
                        delete = false;
                        break;
                    }
                }
                if (delete) {
                    rubricRowSkillDao.delete(iteratedRubricRowSkill);
                    editedSkillList.add(iteratedRubricRowSkill.getSkill());
                }
            }
        }

        //Recalculate the column values of the column configs linked to the changed skills.
        LinkedHashSet<ColumnConfig> courseConfigLinkedList = new LinkedHashSet<>();
        for (Skill skill2 : editedSkillList) {
            // Every group skill of an edited skill is taken here, and null configs are skipped in
            // the loop below.
            for (GroupSkill groupSkill : skill2.getGroupSkills()) {
                courseConfigLinkedList.add(groupSkill.getColumnConfig());
            }
        }
        for (final ColumnConfig columnConfig : courseConfigLinkedList) {
            if (columnConfig != null) {
                columnConfig.updateColumnValuesForcingRecalculation();
            }
        }

        // The reset makes the next read see the inserts and deletes made here.
        this.resetRubricRowSkillList();
    }

    public List<Skill> getDisplayableRubricRowSkills() {
        // Directly linked skills go in first, so when a standard's skill shares a displayable
        // acronym with one of them, the direct skill is kept.
        List<Skill> skillList = getSkillList();
        List<Skill> displayableSkillList = new ArrayList<>(skillList);
        ArrayList<String> acronymList = new ArrayList<>();

        acronymList.addAll(Collections2.transform(skillList, new Function<Skill, String>() {
            @Override
            public String apply(Skill skill) {
                return skill.getAcronymDisplayable();
            }
        }));

        List<Standard> standardList = getStandardList();
        for (Standard standard : standardList) {
            List<StandardSkill> standardSkillList = standard.getStandardSkillList();
            for (StandardSkill standardSkill : standardSkillList) {
                Skill skill = standardSkill.getSkill();
                if (skill != null) {
                    // A skill reached through a standard is added only if it has both an acronym
                    // and a color and its displayable acronym is not already listed. Two different
                    // skills with the same displayable acronym appear once.
                    Boolean skillCanBeDisplayed = skill.getAcronym() != null && skill.getColor() != null;
                    if (skillCanBeDisplayed) {
                        String acronymDisplayableStr = skill.getAcronymDisplayable();
                        if (!acronymList.contains(acronymDisplayableStr)) {
                            displayableSkillList.add(skill);
                            acronymList.add(acronymDisplayableStr);
                        }
                    }
                }
            }
        }

        // Sorting happens after the merge, so direct and standard-derived skills are mixed in
        // comparator order.
        Collections.sort(displayableSkillList, Skill.comparator);
        return displayableSkillList;
    }

    public List<Standard> getDisplayableRubricRowStandards() {
        return this.getStandardList();
    }

    public List<Skill> getSkillList() {
        // Skills without an acronym or color are skipped, and duplicates are removed by
        // displayable acronym, not by identity.
        List<Skill> skillList = new ArrayList<>();
        ArrayList<String> acronymList = new ArrayList<>();

        List<RubricRowSkill> rowRubricSkillList = getRubricRowSkillList();
        for (RubricRowSkill rowSkill : rowRubricSkillList) {
            Skill skill = rowSkill.getSkill();
            if (skill != null) {
                Boolean skillCanBeDisplayed = skill.getAcronym() != null && skill.getColor() != null;
                if (skillCanBeDisplayed) {
                    String acronymDisplayableStr = skill.getAcronymDisplayable();
                    if (!acronymList.contains(acronymDisplayableStr)) {
                        skillList.add(skill);
                        acronymList.add(acronymDisplayableStr);
                    }
                }
            }
        }

        Collections.sort(skillList, Skill.comparator);
        return skillList;
    }

    public List<Standard> getStandardList() {
        List<Standard> baseStandardList = new ArrayList<>();

        List<RubricRowStandard> rowStandardList = getRubricRowStandardList();
        for (RubricRowStandard rowStandard : rowStandardList) {
            // Links whose standard resolves to null are skipped. No deduplication is done, unlike
            // getSkillList.
            if (rowStandard.getStandard() != null) {
                baseStandardList.add(rowStandard.getStandard());
            }
        }

        Collections.sort(baseStandardList, Standard.comparator);
        return baseStandardList;
    }
}
