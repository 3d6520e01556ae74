/*
 * Persisted entity for one activity inside a planning section, mapped through greenDAO, with a
 * title, a type code, a position, a mandatory planning section link and an optional column config
 * link. After __setDaoSession attaches a session, the to-one getters load related rows lazily and
 * cache them, and update, refresh, delete, resurrect and hardDelete forward to the entity's DAO;
 * on a detached entity these throw DaoException. For synchronization, updateRelationsGuid turns
 * local foreign ids into guids, updateRelationsFromEntity turns a received entity's guids back
 * into local relations, and updateFieldsFromEntity copies its plain fields. parseForShare,
 * duplicate and importColumnConfig build trimmed copies for sharing or reuse.
 */
package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;
import com.google.common.collect.Iterables;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlanningSectionActivity extends AdditioSuperClass <PlanningSectionActivity> implements Serializable, Shareable<PlanningSectionActivity> {


    /**
     * Type codes held in type; isEvaluative and isNotEvaluative test against them, and a null type
     * matches neither.
     */
    public static final Integer TYPE_EVALUATIVE = 0;
    public static final Integer TYPE_NOT_EVALUATIVE = 1;

    private Long id;
    private String title;
    private Integer type;
    private Integer position;

    private Long planningSectionId;

    private Long columnConfigId;
    private Long exerciseId;

    /**
     * Guids of the related rows, used instead of local ids when entities are exchanged;
     * updateRelationsGuid fills them, updateRelationsFromEntity reads them, and no constructor
     * sets them.
     */
    private String planningSectionGuid;
    private String columnConfigGuid;

    private String guid;

    private Integer counterLastupdate;
    private Integer deleted;

    private Date updatedAt;



    /** Used to resolve relations */
    private transient DaoSession daoSession;


    /**
     * DAO for this entity, set only through __setDaoSession; while it is null the persistence
     * methods throw DaoException.
     */
    private transient PlanningSectionActivityDao myDao;

    private PlanningSection planningSection;
    /**
     * Id that the cached planningSection was loaded for; the getter reloads whenever this differs
     * from planningSectionId.
     */
    private Long planningSection__resolvedKey;

    private transient ColumnConfig columnConfig;
    /**
     * Id that the cached columnConfig was loaded for; the getter compares it with columnConfigId
     * to decide whether to query again.
     */
    private Long columnConfig__resolvedKey;

    public PlanningSectionActivity() {
    }

    public PlanningSectionActivity(Long id) {
        this.id = id;
    }

    /**
     * Constructor covering the persisted columns; the guid link fields stay null until
     * updateRelationsGuid runs.
     */
    public PlanningSectionActivity(Long id, String title, Integer type, Integer position, Long planningSectionId,
                                   Long columnConfigId, String guid, Integer counterLastupdate, Integer deleted, Date updatedAt, Long exerciseId) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.position = position;
        this.planningSectionId = planningSectionId;
        this.columnConfigId = columnConfigId;
        this.exerciseId = exerciseId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.exerciseId = exerciseId;
    }

    /** called by internal mechanisms, do not call yourself. */
    @SuppressWarnings("unused")
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which detaches the entity so update, refresh and
        // delete throw.
        myDao = daoSession != null ? daoSession.getPlanningSectionActivityDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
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

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Long getPlanningSectionId() {
        return planningSectionId;
    }

    public void setPlanningSectionId(Long planningSectionId) {
        this.planningSectionId = planningSectionId;
    }

    public Long getColumnConfigId() {
        return columnConfigId;
    }

    public void setColumnConfigId(Long columnConfigId) {
        this.columnConfigId = columnConfigId;
    }

    public Long getExerciseId() {
        return exerciseId;
    }

    public void setExerciseId(Long exerciseId) {
        this.exerciseId = exerciseId;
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

    /**
     * To-one relationship, resolved on first access.
     */
    public ColumnConfig getColumnConfig() {
        // Reloads when no key is cached or the foreign id changed since the last load. A null
        // columnConfigId leaves the resolved key null, so each later call queries again instead of
        // reusing the cache.
        Long __key = this.columnConfigId;
        if (columnConfig__resolvedKey == null || !columnConfig__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ColumnConfigDao targetDao = daoSession.getColumnConfigDao();
            ColumnConfig columnConfigNew = targetDao.load(__key);
            // Only the swap of the cached object and key is locked; the load itself runs outside
            // the lock.
            synchronized (this) {
                columnConfig = columnConfigNew;
            	if (__key != null) {
                    columnConfig__resolvedKey = __key;
                }else{
                    columnConfig__resolvedKey = null;
                }
            }
        }
        return columnConfig;
    }

    public void setColumnConfig(ColumnConfig columnConfig) {
        synchronized (this) {
            this.columnConfig = columnConfig;
            // Sets id, cached object and resolved key together so the getter returns this object
            // without a query; a null argument clears the link.
            columnConfigId = columnConfig == null ? null : columnConfig.getId();
            columnConfig__resolvedKey = columnConfigId;
        }
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public PlanningSection getPlanningSection() {
        // Same lazy pattern as getColumnConfig, except the resolved key is stored as is, even when
        // null.
        Long __key = this.planningSectionId;
        if (planningSection__resolvedKey == null || !planningSection__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PlanningSectionDao targetDao = daoSession.getPlanningSectionDao();
            PlanningSection planningSectionNew = targetDao.load(__key);
            synchronized (this) {
                planningSection = planningSectionNew;
            	planningSection__resolvedKey = __key;
            }
        }
        return planningSection;
    }

    public void setPlanningSection(PlanningSection planningSection) {
        // The planning section link is mandatory, so null is rejected before any field changes.
        if (planningSection == null) {
            throw new DaoException("To-one property 'planningSectionId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.planningSection = planningSection;
            planningSectionId = planningSection.getId();
            planningSection__resolvedKey = planningSectionId;
        }
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    @Override
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // The row is deleted first, then dependent rows through deleteRelationships, which does
        // nothing for this entity.
        myDao.delete(this);
        deleteRelationships();
    }
    @Override
    public PlanningSectionActivityDao getDao(Context context) {
        // Reaches the session through the application object, which must be an AppCommons, so this
        // works even on a detached entity.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getPlanningSectionActivityDao();
    }

    @Override
    public <S extends AdditioBaseDao<PlanningSectionActivity,Long>> S getEntityDao(DaoSession daoSession) {
        // Unchecked cast: the caller chooses S, so a mismatched type fails later at the use site
        // with ClassCastException.
        return (S) daoSession.getPlanningSectionActivityDao();
    }

    @Override
    public void  resurrect(){
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Relations are restored before the row itself, the reverse of the order delete uses.
        resurrectRelationships();
        myDao.resurrect(this);
    }

    @Override
    public List<PlanningSectionActivity> getSynchronizationList(Synchronization synchronization, String guid, int batchSize, String dateTime, int timeZone,int deleted){
        return synchronization.getPlanningSectionActivityList(guid,batchSize,dateTime,timeZone,deleted);
    };
    @Override
    public void deleteRelationships() {

    }
    @Override
    public void hardDeleteRelationships() {

    }

    @Override
    public void resurrectRelationships() {

    }

    @Override
    public void insertOrUpdate(DaoSession daoSession){
        // A null id means the row was never stored, so it is inserted; otherwise the existing row
        // is updated.
        if(getId() != null){
            PlanningSectionActivityDao dao = daoSession.getPlanningSectionActivityDao();
            dao.update(this);
        }else{
            PlanningSectionActivityDao dao = daoSession.getPlanningSectionActivityDao();
            dao.insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(PlanningSectionActivity sourceEntity){
        // Reads the source's fields directly and copies only title, type and position; ids, guid,
        // flags and relations keep their current values.
        setTitle(sourceEntity.title);
        setType(sourceEntity.type);
        setPosition(sourceEntity.position);
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, PlanningSectionActivity sourceEntity){
        // Each guid is resolved to a local row; when a guid is set but no row matches, the current
        // link is left unchanged.
        if(sourceEntity.planningSectionGuid != null){
            PlanningSection planningSection = PlanningSection.getEntityByGuid(daoSession, new PlanningSection(), sourceEntity.planningSectionGuid, true);
            if (planningSection != null){
                setPlanningSection(planningSection);
            }

        }else{
            setPlanningSection(null);
        }
        if(sourceEntity.columnConfigGuid != null){
            ColumnConfig columnConfig = ColumnConfig.getEntityByGuid(daoSession, new ColumnConfig(), sourceEntity.columnConfigGuid, true);
            if (columnConfig != null){
                setColumnConfig(columnConfig);
            }

        }else{
            setColumnConfig(null);
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession){
        // A guid is overwritten only when the local row is found, so a missing row keeps any guid
        // already held.
        if(getPlanningSectionId() != null){
            PlanningSection planningSection  =  PlanningSection.getEntityById(daoSession, new PlanningSection(),getPlanningSectionId(), true);
            if (planningSection != null){
                planningSectionGuid = planningSection.getGuid();
            }
        }
        if(getColumnConfigId() != null){
            ColumnConfig columnConfig  =  ColumnConfig.getEntityById(daoSession, new ColumnConfig(),getColumnConfigId(), true);
            if (columnConfig != null){
                columnConfigGuid = columnConfig.getGuid();
            }
        }
    }
    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int batchSize, String dateTime, String timeZone,List<PlanningSectionActivity> entities){

        // Fills defaults in place on the passed entities before handing them on: a null type
        // becomes TYPE_EVALUATIVE and a null position becomes 0.
        for (PlanningSectionActivity planningSectionActivity : entities) {
            planningSectionActivity.setType((planningSectionActivity.getType() == null)?TYPE_EVALUATIVE:planningSectionActivity.getType());
            planningSectionActivity.setPosition((planningSectionActivity.getPosition() == null)?0:planningSectionActivity.getPosition());
        }

        synchronization.updatePlanningSectionActivityList(batchSize,dateTime,timeZone,entities);
    }

    public static List<String> getNotSerializableFields() {
        // Names of the relation object fields, as opposed to their id and guid fields, which
        // serialization must skip.
        List<String> notSerializable = new ArrayList<>();
        notSerializable.add("columnConfig");
        notSerializable.add("planningSection");

        return notSerializable;
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Dependent rows are removed before this row, the reverse of the order delete uses.
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    public static Integer getMaxPosition(List<PlanningSectionActivity> planningSectionActivityList){
        // Starting at -1 means an empty list, or one with only null positions, yields -1, so max +
        // 1 gives 0 as the first position. Example: positions 2, null and 5 return 5.
        Integer max = -1;
        for (PlanningSectionActivity planningSectionActivity : planningSectionActivityList){
            if (planningSectionActivity.getPosition() != null && planningSectionActivity.getPosition() > max)
                max = planningSectionActivity.getPosition();
        }
        return max;
    }

    public Boolean isEvaluative(){
        // A null type yields false instead of failing on unboxing.
        return ((getType()==null)?false:getType()== TYPE_EVALUATIVE);
    }

    public Boolean isNotEvaluative(){
        return ((getType()==null)?false:getType()== TYPE_NOT_EVALUATIVE);
    }

    @Override
    public  Map<String, Object>parseForShare(Gson gson, Map<String, Boolean> sharerMap){

        Type type = new TypeToken<Map<String, Object>>() {  }.getType();
        // Round-trips this entity through JSON into a generic map; Gson skips transient fields
        // such as daoSession and columnConfig, and by default numbers come back as Double.
        Map<String,Object> plasa_map = gson.fromJson(gson.toJson(this),type);

        List<String> whiteList = Arrays.asList("title", "position", "type");
        // Iterates over a copy of the key set so that removing entries does not disturb the loop;
        // every key except title, position and type is dropped.
        Set<String> keys = new HashSet<>(plasa_map.keySet());
        for(String key: keys)  {
            if(!whiteList.contains(key)) {
                plasa_map.remove(key);
            }
        }

        // Only evaluative activities carry their column config, both as its guid and as a nested
        // share map built with the same sharer map.
        if (isEvaluative()){
            ColumnConfig columnConfig = getColumnConfig();
            if (columnConfig != null) {
                columnConfig.parseForShare(gson, sharerMap);
                plasa_map.put("column_config_guid", columnConfig.getGuid());
                plasa_map.put("columnConfig", columnConfig.parseForShare(gson, sharerMap));
            }
        }


        return plasa_map;
    }

    public PlanningSectionActivity duplicate(){
        // Copies only position, title and type, so the result has no id, guid or relations and is
        // not stored until it is inserted.
        PlanningSectionActivity planningSectionActivity = new PlanningSectionActivity();
        planningSectionActivity.setPosition(getPosition());
        planningSectionActivity.setTitle(getTitle());
        planningSectionActivity.setType(getType());
        return planningSectionActivity;
    }

    public void importColumnConfig (Context context, ColumnConfig columnConfig){
        // getPlanningSection and update both need this entity attached to a session, so a detached
        // entity throws DaoException here.
        boolean sameGroup = true;
        Tab origTab = columnConfig.getTab();
        // Resets the source tab's cached to-many list so the next read queries the column configs
        // again.
        origTab.resetColumnConfigList();
        Tab destinationTab = origTab;
        Group destinationGroup = getPlanningSection().getPlanning().getGroup();

        // When the source tab belongs to another group, a tab with the same title in the
        // destination group is reused; otherwise a copy of the source tab is inserted there, one
        // position past Tab.getMaxPosition of that group's tabs.
        if (!origTab.getGroupId().equals(destinationGroup.getId())){
            sameGroup = false;
            destinationTab = destinationGroup.findTabByTitle(origTab.getTitle());

            if (destinationTab == null){
                destinationTab = new Tab();
                destinationTab.updateFieldsFromEntity(origTab);
                destinationTab.setPosition(Tab.getMaxPosition(destinationGroup.getTabList()) + 1);
                destinationTab.setGroup(destinationGroup);
                destinationTab.getDao(context).insert(destinationTab);
                // Clears the group's cached tab list so the inserted tab appears on the next read.
                destinationGroup.resetTabList();
            }
        }
        // The copy is placed after the destination tab's last column config, or with no
        // predecessor when the tab has none, and sameGroup tells the copy routine whether the
        // source and destination groups match.
        setColumnConfig(ColumnConfig.createCopyFromColumnConfig(context, destinationTab, destinationTab.getAllColumnConfigList().size() > 0 ? Iterables.getLast(destinationTab.getAllColumnConfigList()): null, columnConfig, true, sameGroup));

        // Persists the columnConfigId set just above, then drops the destination tab's cached list
        // so that later reads include the copy.
        update();
        destinationTab.resetColumnConfigList();
    }

    /**
     * Shared comparator for sorting activities. Example: positions null and 1 put the null one
     * first; equal positions 2 and 2 with guids "a" and "b" put "a" first.
     */
    public static Comparator<PlanningSectionActivity> comparator = new Comparator<PlanningSectionActivity>() {

        @Override
        public int compare(PlanningSectionActivity t1, PlanningSectionActivity t2) {
            // Null entities, positions and guids sort before non-null ones.
            if (t1 == null || t2 == null) {
                return t1 == t2 ? 0 : (t1 == null ? -1 : 1);
            }
            int i = compareNullsFirst(t1.getPosition(), t2.getPosition());
            if ( i != 0 ) { return i; }

            i = compareNullsFirst(t1.getGuid(), t2.getGuid());
            if ( i != 0 ) { return i; }

            i = compareNullsFirst(t1.getPosition(), t2.getPosition());
            if ( i != 0 ) { return i; }

            return compareNullsFirst(t1.getGuid(), t2.getGuid());
        }

        // Two nulls compare equal, a single null sorts first, and two non-null values use their
        // natural order.
        private <T extends Comparable<T>> int compareNullsFirst(T a, T b) {
            if (a == null) {
                return b == null ? 0 : -1;
            }
            if (b == null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };
}
