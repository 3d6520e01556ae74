/*
 * Persists a planning row through greenDAO and links it to at most one group, event and planning
 * unit by id, with its child sections loaded lazily and cached until reset. Static helpers copy a
 * planning onto a session or unit: when the target's current planning has a different id they
 * delete it, then insert a fresh copy with duplicated sections and file links. Save helpers write
 * edits from a planning view, turning a template into a new non-template row, and then reconcile
 * the stored section list with the view's list. Most instance operations need a DAO session set
 * through __setDaoSession first, or they throw DaoException. Sync code moves relations by guid,
 * and the share export flattens the planning and its sections into a map.
 */
package com.melsavik.model;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.melsavik.domain.AppCommons;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;
import com.melsavik.widgets.PlanningViewBase;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class Planning extends AdditioSuperClass<Planning> implements Serializable, Shareable<Planning> {
    public  static DateFormat stringFullDateTimeFormat  = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss a");
    public  static DateFormat stringShortDateTimeFormat = new SimpleDateFormat("d/M/yy H:mm");
    public  static DateFormat stringShortDateFormat     = new SimpleDateFormat("d/M/yy");
    public  static DateFormat stringDateFormat          = new SimpleDateFormat("dd MMM yyyy");
    public  static DateFormat stringTimeFormat          = new SimpleDateFormat("HH:mm");

    /**
     * Row key; null until the first insert, and insertOrUpdate uses that to choose between insert
     * and update.
     */
    private Long id;
    private String title;
    private Boolean isTemplate;
    private Long groupId;
    /**
     * Guid counterparts of the three relation ids. updateRelationsGuid fills them from the local
     * ids, and updateRelationsFromEntity reads them back into ids.
     */
    private String groupGuid;
    private Long eventId;
    private String eventGuid;
    private Long planningUnitId;
    private String planningUnitGuid;
    private String guid;
    private Integer counterLastupdate;
    /**
     * 0 marks a live row; getPlanningCount counts only rows with 0.
     */
    private Integer deleted;

    private Date updatedAt;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PlanningDao myDao;

    private Group group;
    /**
     * Id the cached group was loaded for. getGroup reloads when it differs from groupId, so
     * changing groupId through setGroupId invalidates the cache.
     */
    private Long group__resolvedKey;

    private Event event;
    private Long event__resolvedKey;

    private PlanningUnit planningUnit;
    private Long planningUnit__resolvedKey;

    /**
     * Transient cache of child sections, sorted on load. Null means not yet loaded or reset, and
     * the next getPlanningSectionList queries again.
     */
    private transient List<PlanningSection> planningSectionList;

    private List<PlanningSection> planningSectionsSafe;

    public Planning() {
    }

    public Planning(Long id) {
        this.id = id;
    }

    /**
     * Sets the stored columns only; guid fields and cached relation objects stay unset.
     */
    public Planning(Long id, String title, Boolean isTemplate, Long groupId, Long eventId, Long planningUnitId, String guid, Integer counterLastupdate, Integer deleted, Date updatedAt) {
        this.id = id;
        this.title = title;
        this.isTemplate = isTemplate;
        this.groupId = groupId;
        this.eventId = eventId;
        this.planningUnitId = planningUnitId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // myDao comes from the same session, so myDao is non-null exactly when daoSession is. The
        // relationship helpers rely on this after their callers check myDao.
        myDao = daoSession != null ? daoSession.getPlanningDao() : null;
    }

    public Boolean isAttachedInDAO(){
        // hasPlanningUnit uses this to avoid the DaoException that a detached lazy load throws.
        return daoSession != null;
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

    public Boolean getIsTemplate() {
        return isTemplate;
    }

    public void setIsTemplate(Boolean isTemplate) {
        this.isTemplate = isTemplate;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public Long getPlanningUnitId() {
        return planningUnitId;
    }

    public void setPlanningUnitId(Long planningUnitId) {
        this.planningUnitId = planningUnitId;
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
    public Group getGroup() {
        Long __key = this.groupId;
        // Reloads when nothing was resolved yet or the id changed since. A null groupId leaves the
        // resolved key null, so that case queries again on every call.
        if (group__resolvedKey == null || !group__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupDao targetDao = daoSession.getGroupDao();
            Group groupNew = targetDao.load(__key);
            // The DAO load runs outside the lock, so only the pair of object and key is swapped
            // together.
            synchronized (this) {
                group = groupNew;
                group__resolvedKey = __key;
            }
        }
        return group;
    }

    public void setGroup(Group group) {
        synchronized (this) {
            this.group = group;
            // Keeps object, id and resolved key in step, so the next getGroup returns this object
            // without a query; null clears the id.
            groupId = group == null ? null : group.getId();
            group__resolvedKey = groupId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Event getEvent() {
        Long __key = this.eventId;
        // Same resolve-on-change rule as getGroup, keyed by eventId.
        if (event__resolvedKey == null || !event__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EventDao targetDao = daoSession.getEventDao();
            Event eventNew = targetDao.load(__key);
            synchronized (this) {
                event = eventNew;
                event__resolvedKey = __key;
            }
        }
        return event;
    }

    public void setEvent(Event event) {
        synchronized (this) {
            this.event = event;
            eventId = event == null ? null : event.getId();
            event__resolvedKey = eventId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public PlanningUnit getPlanningUnit() {
        Long __key = this.planningUnitId;
        // Same resolve-on-change rule as getGroup, keyed by planningUnitId.
        if (planningUnit__resolvedKey == null || !planningUnit__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PlanningUnitDao targetDao = daoSession.getPlanningUnitDao();
            PlanningUnit planningUnitNew = targetDao.load(__key);
            synchronized (this) {
                planningUnit = planningUnitNew;
                planningUnit__resolvedKey = __key;
            }
        }
        return planningUnit;
    }

    public void setPlanningUnit(PlanningUnit planningUnit) {
        synchronized (this) {
            this.planningUnit = planningUnit;
            planningUnitId = planningUnit == null ? null : planningUnit.getId();
            planningUnit__resolvedKey = planningUnitId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<PlanningSection> getPlanningSectionList() {
        if (planningSectionList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PlanningSectionDao targetDao = daoSession.getPlanningSectionDao();
            List<PlanningSection> planningSectionListNew = targetDao._queryPlanning_PlanningSectionList(id);
            synchronized (this) {
                // Rechecked under the lock so a list already stored by a concurrent caller is
                // kept; the loaded list is sorted in place with PlanningSection.comparator.
                if(planningSectionList == null) {
                    planningSectionList = planningSectionListNew;
                    Collections.sort(planningSectionList, PlanningSection.comparator);
                }
            }
        }
        return planningSectionList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPlanningSectionList() {
        planningSectionList = null;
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

    /** Convenient call for {@link AbstractDao#refresh(Object)}. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    @Override
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // The row is deleted before its sections; deleteRelationships then reloads the sections
        // and calls delete on each.
        myDao.delete(this);
        deleteRelationships();
    }

    /**
     * Restores this entity and its child relationships.
     * Entity must attached to an entity context.
     */
    @Override
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Sections are restored first, then this row.
        resurrectRelationships();
        myDao.resurrect(this);
    }

    /**
     * Removes this entity from the database together with all the
     * relationships linked to it.
     * Entity must attached to an entity context.
     */
    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Sections are hard-deleted before this row.
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    @Override
    public <S extends AdditioBaseDao<Planning, Long>> S getEntityDao(DaoSession daoSession)
    {
        // Unchecked cast: the caller's S must be a type that PlanningDao satisfies.
        return (S)daoSession.getPlanningDao();
    }

    @Override
    public PlanningDao getDao(Context context) {
        // Requires the application object to be an AppCommons; otherwise the cast throws
        // ClassCastException.
        DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        return daoSession.getPlanningDao();
    }

    @Override
    public void deleteRelationships() {
        // Reset first so the loop deletes the sections currently stored rather than a stale cached
        // list.
        resetPlanningSectionList();
        for (PlanningSection o : getPlanningSectionList()){
            o.delete();
        }

    }

    /**
     * resurrect all the child relationships.
     */
    @Override
    public void resurrectRelationships() {
        // Queries the section table directly by planning id instead of going through the cached
        // list. daoSession must be set; resurrect checks myDao before calling here, and myDao is
        // only set together with daoSession.
        List<PlanningSection> objRelationShipList1 = daoSession.getPlanningSectionDao()
                .syncQueryBuilder()
                .where(PlanningSectionDao.Properties.PlanningId.eq(id))
                .build()
                .list();
        for (PlanningSection o : objRelationShipList1){
            o.resurrect();
        }
    }

    /**
     * Delete from database all the child relationships.
     */
    @Override
    public void hardDeleteRelationships() {
        // Same direct query as resurrectRelationships, so every section row carrying this planning
        // id is hard-deleted.
        List<PlanningSection> objRelationShipList1 = daoSession.getPlanningSectionDao()
                .syncQueryBuilder()
                .where(PlanningSectionDao.Properties.PlanningId.eq(id))
                .build()
                .list();
        for (PlanningSection o : objRelationShipList1){
            o.hardDelete();
        }
    }

    @Override
    public List<Planning> getSynchronizationList(Synchronization synchronization, String condition, int lastUpdate, String guidCatalog, int seed, int systemRefCounter) {
        // Fetching is delegated to the synchronization object with the caller's filters passed
        // unchanged.
        return synchronization.getPlanningList(condition,lastUpdate,guidCatalog, seed, systemRefCounter);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never inserted; otherwise the existing row is updated in
        // place.
        if (id != null){
            daoSession.getPlanningDao().update(this);
        }else{
            daoSession.getPlanningDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(Planning model){
        // Copies only the plain fields of a synced copy. Id, guid, counter, update time and
        // relation ids are kept; relations go through updateRelationsFromEntity.
        this.title = model.title;
        this.isTemplate = model.isTemplate;
        this.deleted = model.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, Planning model){
        Group modelAux;
        Event eventAux;
        PlanningUnit planningUnitAux;

        // Each relation guid is resolved to a local entity. A null guid clears the relation, while
        // a guid with no local match leaves the current relation unchanged.
        if (model.groupGuid != null){
            modelAux = Group.getEntityByGuid(daoSession, new Group(), model.groupGuid,true );
            if (modelAux != null) {
                // setGroup also updates groupId and the resolved key.
                this.setGroup(modelAux);
            }
        }else{
            this.setGroup(null);
        }

        if (model.eventGuid != null){
            eventAux = Event.getEntityByGuid(daoSession, new Event(), model.eventGuid,true );
            if (eventAux != null) {
                this.setEvent(eventAux);
            }
        }else{
            this.setEvent(null);
        }

        if (model.planningUnitGuid != null){
            planningUnitAux = PlanningUnit.getEntityByGuid(daoSession, new PlanningUnit(), model.planningUnitGuid,true );
            if (planningUnitAux != null) {
                this.setPlanningUnit(planningUnitAux);
            }
        }else{
            this.setPlanningUnit(null);
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession){
        Group modelAux;
        Event eventAux;
        PlanningUnit planningUnitAux;

        // Inverse of updateRelationsFromEntity: each guid field is filled from the local entity
        // behind its id. A null id or a missing entity leaves the guid field as it was.
        if (this.getGroupId() != null){
            modelAux = Group.getEntityById(daoSession, new Group(), this.getGroupId(),true );
            if (modelAux != null) {
                this.groupGuid = modelAux.getGuid();
            }
        }
        if (this.getEventId() != null){
            eventAux = Event.getEntityById(daoSession, new Event(), this.getEventId(),true );
            if (eventAux != null) {
                this.eventGuid = eventAux.getGuid();
            }
        }

        if (this.getPlanningUnitId() != null){
            planningUnitAux = PlanningUnit.getEntityById(daoSession, new PlanningUnit(), this.getPlanningUnitId(),true );
            if (planningUnitAux != null) {
                this.planningUnitGuid = planningUnitAux.getGuid();
            }
        }
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int type, String guid, String response, List<Planning> list) {
        // Applies a server response through the synchronization object; daoSession is not used
        // here.
        synchronization.updatePlanningList(type,guid,response, list);
    }

    /**
     * Retorna una llista de les seccions del planning ordenada per posició
     * (còpies amb el mateix id si el planning és plantilla)
     *
     * @return Planning Sections
     */

    public List<PlanningSection> getPlanningSectionsSafe() {

        // Always builds a new list, so sorting by position below does not reorder the cached
        // section list.
        ArrayList<PlanningSection> newPlanningSectionList = new ArrayList<>();

        if (isTemplate()) {
            PlanningSection planningSectionAux;

            // For a template, each section is duplicated and given the original's id. Edits to the
            // copies then leave the cached template entities untouched, while the ids still
            // identify them.
            for (PlanningSection planningSection : getPlanningSectionList()) {
                planningSectionAux = PlanningSection.duplicate(planningSection);
                planningSectionAux.setId(planningSection.getId());
                newPlanningSectionList.add(planningSectionAux);
            }
        }else{

            // Non-templates share the cached section objects themselves.
            newPlanningSectionList.addAll(getPlanningSectionList());
        }
        Collections.sort(newPlanningSectionList, PlanningSection.comparatorByPosition);

        return newPlanningSectionList;
    }


    public static List<String> getNotSerializableFields() {

        // Names of the to-one fields that hold loaded entities; the matching ids and guids are not
        // listed.
        ArrayList<String> notSerializableFieldsList = new ArrayList<>();
        notSerializableFieldsList.add("group");
        notSerializableFieldsList.add("event");
        notSerializableFieldsList.add("planningUnit");

        return notSerializableFieldsList;
    }


    /**
     * Whether the Planning has a planning unit
     *
     * @return
     */
    public Boolean hasPlanningUnit(){
        // When attached, this loads the unit through the DAO. When detached, only an already
        // cached unit counts, since getPlanningUnit would throw.
        if (this.isAttachedInDAO()){
            return this.getPlanningUnit() != null;
        }else{
            return this.planningUnit != null;
        }
    }

    /**
     * Set a SESSION TEMPLATE planning to a SESSION ABLE (las borra si ya tiene)
     *
     * @param context
     * @param sessionTemplate
     * @param sessionAble
     */

    public static Planning copySessionToSession(Context context, Event sessionTemplate, Event sessionAble, boolean createNewSections) {

        // If the session already holds a planning with the template's id, that planning is
        // returned unchanged. A different planning is deleted first and the session's cached list
        // is reset.
        if (sessionAble.getPlanning() != null){

            if (sessionAble.getPlanning().getId().equals(sessionTemplate.getPlanningSafe(context).getId())){
                //Session dont need to change the planning
                return sessionAble.getPlanning();

            }else {
                //Destroy planning in session
                sessionAble.getPlanning().delete();
                sessionAble.resetPlanningList();
            }
        }

        // createFrom inserts the copy under the session's group. The copy is then bound to this
        // session alone by clearing any unit id, and updated so the new eventId is stored.
        // Resetting the session's list lets its next read see the new planning.
        Planning newPlanning = Planning.createFrom(context, sessionAble.getGroup(), sessionTemplate.getPlanningSafe(context), createNewSections);
        newPlanning.setPlanningUnitId(null);
        newPlanning.setEventId(sessionAble.getId());
        newPlanning.getDao(context).update(newPlanning);
        sessionAble.resetPlanningList();

        return newPlanning;

    }

    /**
     * Set a UNIT planning to SESSION
     *
     * @param context
     * @param planningUnitTemplate
     * @param sessionAble
     */
    public static Planning copyUnitToSession(Context context, Planning planningUnitTemplate, Event sessionAble, boolean createNewPlanningUnitSections) {
        //Destroy planning in session
        if (sessionAble.getPlanning() != null){

            // Here the template is compared by its own id, so passing the session's current
            // planning returns it untouched.
            if (sessionAble.getPlanning().getId().equals(planningUnitTemplate.getId())){
                //Unit dont need to change the planning
                return sessionAble.getPlanning();

            }else {
                //Destroy planning in session
                sessionAble.getPlanning().delete();
                sessionAble.resetPlanningList();
            }

        }

        // Same binding as copySessionToSession: the copy is inserted, given the event id with the
        // unit id cleared, updated, and the session cache is reset.
        Planning newPlanning =  Planning.createFrom(context, sessionAble.getGroup(), planningUnitTemplate, createNewPlanningUnitSections);
        newPlanning.setPlanningUnitId(null);
        newPlanning.setEventId(sessionAble.getId());
        newPlanning.getDao(context).update(newPlanning);
        sessionAble.resetPlanningList();

        return newPlanning;
    }

    /**
     * Set a SESSION planning to UNIT
     *
     * @param context
     * @param sessionTemplate
     * @param planningUnitAble
     */
    public static Planning copySessionToUnit(Context context, Event sessionTemplate, PlanningUnit planningUnitAble, boolean createNewSessionSections) {

        //Destroy all plannings in unit
        if (planningUnitAble.getPlanningList().size() > 0){
            // A unit keeps its plannings when its current planning has the template's id.
            // Otherwise only the first planning in its list is deleted before the copy is made.
            if (planningUnitAble.getPlanningSafe(context).getId().equals(sessionTemplate.getPlanningSafe(context).getId())){
                //Unit dont need to change the planning
                return planningUnitAble.getPlanningSafe(context);
            }else {
                //Destroy planning in unit
                planningUnitAble.getPlanningList().get(0).delete();
                planningUnitAble.resetPlanningList();
            }
        }
        // The copy is bound to the unit and detached from any event, the reverse of the session
        // cases.
        Planning newPlanning =  Planning.createFrom(context, planningUnitAble.getGroup(), sessionTemplate.getPlanningSafe(context),createNewSessionSections);
        newPlanning.setPlanningUnitId(planningUnitAble.getId());
        newPlanning.setEventId(null);
        newPlanning.getDao(context).update(newPlanning);
        planningUnitAble.resetPlanningList();

        return newPlanning;
    }

    /**
     * Set a UNIT planning to UNIT
     *
     * @param context
     * @param planningUnitTemplate
     * @param planningUnitAble
     */
    public static Planning copyUnitToUnit(Context context, Planning planningUnitTemplate, PlanningUnit planningUnitAble, boolean createNewSections) {
        //Destroy all plannings in unit
        if (planningUnitAble.getPlanningList().size() > 0){
            // Same check as copySessionToUnit, but compared with the template planning's own id.
            if (planningUnitAble.getPlanningSafe(context).getId().equals(planningUnitTemplate.getId())){
                //Unit dont need to change the planning
                return planningUnitAble.getPlanningSafe(context);
            }else {
                //Destroy planning in unit
                planningUnitAble.getPlanningList().get(0).delete();
                planningUnitAble.resetPlanningList();
            }
        }

        // The copy gets the unit's group and id with the event id cleared, is updated, and the
        // unit's list is then reset.
        Planning newPlanning = Planning.createFrom(context, planningUnitAble.getGroup(), planningUnitTemplate , createNewSections);
        newPlanning.setPlanningUnitId(planningUnitAble.getId());
        newPlanning.setEventId(null);
        newPlanning.getDao(context).update(newPlanning);
        planningUnitAble.resetPlanningList();

        return newPlanning;
    }

    public Boolean isTemplate(){
        // A null flag counts as not a template.
        return getIsTemplate() != null ? getIsTemplate() : false;
    }

    @Override
    public Planning clone() {

        // The clone carries the relation ids, flag and title, but no id, guid, counter, deleted
        // value or update time. Writing it with its null id therefore creates a new row.
        Planning planningAux = new Planning();

        planningAux.setGroupId(this.getGroupId());
        planningAux.setEventId(this.getEventId());
        planningAux.setIsTemplate(this.getIsTemplate());
        planningAux.setPlanningUnitId(this.getPlanningUnitId());
        planningAux.setTitle(this.getTitle());

        return planningAux;
    }

    /**
     * Creates and stores a copy of the planning in the given group,
     * with copies of its sections and their file relations
     *
     * @param planning
     */
    public static Planning createFrom(Context context, Group group, Planning planning, boolean copySections) {

        // duplicate copies only title and group id and clears the template flag. setGroup then
        // replaces the group, and the insert assigns the new id that the copied sections attach
        // to.
        Planning planningAux = Planning.duplicate(planning);
        planningAux.setGroup(group);
        planningAux.getDao(context).insert(planningAux);


        // Sections are read from the source planning, so the source must be attached to a DAO
        // session.
        for (PlanningSection planningSection : planning.getPlanningSectionList()) {

            PlanningSection planningSectionAux = PlanningSection.createFrom(context, planningAux, planningSection, copySections);
            // File links of each source section are found by its guid and re-created against the
            // new section's guid, so both sections point at the same file ids.
            List<FileRelation> planningFileRelations = FileRelation.getFileRelationsForRelatedObjectGuid(context, planningSection.getGuid(), null);

            for (FileRelation planningFileRelation : planningFileRelations) {
                FileRelation planningSectionFileRelation = FileRelation.createFileRelationForPlanningSection(context, planningFileRelation.getFileId(), planningSectionAux.getGuid());
                planningSectionFileRelation.getDao(context).insert(planningSectionFileRelation);
            }
        }

        return planningAux;
    }

    public static Planning duplicate(Planning planning) {

        // Returns null for a null input; otherwise a new unsaved planning with only title and
        // group id, never a template.
        Planning newPlanning = null;

        if (planning != null){
            newPlanning = new Planning();
            newPlanning.setIsTemplate(false);
            newPlanning.setTitle(planning.getTitle());
            newPlanning.setGroupId(planning.getGroupId());
        }

        return newPlanning;
    }

    private void updateModelFromView(PlanningViewBase planningView){
        // Only the title comes from the view; sections are handled separately by
        // managePlanningSections.
        this.setTitle(planningView.getTitle());
    }

    /**
     * Get planning count from database
     *
     * @param context
     * @return
     */
    public static int getPlanningCount(Context context) {

        ArrayList<Planning> planningList;
        // Counts non-template rows whose deleted value is 0 by loading them all and taking the
        // list size.
        DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();

        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        /** Obtiene una lista con los Planning*/
        QueryBuilder<Planning> qb = daoSession.getPlanningDao().queryBuilder()
                .where(PlanningDao.Properties.IsTemplate.eq(false))
                .where(PlanningDao.Properties.Deleted.eq(0));
        planningList = new ArrayList<>(qb.list());
        return planningList.size();
    }

    /**
     * Save a planning from session
     *
     * @param context
     * @param event
     * @param planning
     * @param planningView
     * @return
     */
    public static Planning savePlanningFromEvent(Context context, Event event, Planning planning, PlanningViewBase planningView, FragmentManager fragmentManager) {

        LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();
        // Snapshot taken before the view edits; it is compared later to skip the row write when
        // nothing changed.
        Planning planningWhitoutChanges = planning.clone();

        // A template is never edited in place. A clone bound to the event becomes a new
        // non-template row, and every section from the view is copied into it as a new row. The
        // clone is written before the sections so they have its id.
        if (planning.isTemplate()) {
            // Starter users are stopped once 500 counted plannings exist. The limitation dialog is
            // shown and null is returned, which callers must handle.
            if (loginAndLicenseManager.userIsStarter() && getPlanningCount(context) >= 500) {
                StarterLimitationsHelper.showStarterLimitation(fragmentManager, 7, context);
                return null;
            }
            planning = planning.clone();
            planning.setEventId(event.getId());
            planning.setIsTemplate(false);
            planning.updateModelFromView(planningView);
            planning.getDao(context).insertOrReplace(planning);
            planning.managePlanningSections(context, planningView.getPlanningSections(), true);
        } else {
            planning.updateModelFromView(planningView);
            // equals treats a null group, event or unit id on either side as a mismatch. A
            // planning with any of these ids null therefore always differs from its clone here and
            // is written.
            if (!planningWhitoutChanges.equals(planning)) {
                // A new planning is refused once the count reaches 500, an existing one only above
                // 500. Example: with exactly 500 stored, editing an existing planning passes while
                // saving a new one returns null.
                if (planning.getId() == null) {
                    if (loginAndLicenseManager.userIsStarter() && getPlanningCount(context) >= 500) {
                        StarterLimitationsHelper.showStarterLimitation(fragmentManager, 7, context);
                        return null;
                    }
                }else if (loginAndLicenseManager.userIsStarter() && getPlanningCount(context) > 500) {
                    StarterLimitationsHelper.showStarterLimitation(fragmentManager, 7, context);
                    return null;
                }
                planning.getDao(context).insertOrReplace(planning);
            }
            // Sections are reconciled even when the planning row itself was not rewritten.
            planning.managePlanningSections(context, planningView.getPlanningSections(), false);
        }

        // Both caches are reset so later reads reload the event's plannings and this planning's
        // sections.
        event.resetPlanningList();
        planning.resetPlanningSectionList();

        return planning;
    }

    /**
     * Save a planning from planningUnit
     *
     * @param context
     * @param planningUnit
     * @param planning
     * @param planningView
     * @return
     */
    public static Planning savePlanningFromPlanningUnit(Context context, PlanningUnit planningUnit, Planning planning, PlanningViewBase planningView) {

        // Same flow as savePlanningFromEvent but bound to a unit, with no starter count check.
        Planning planningWhitoutChanges = planning.clone();

        if (planning.isTemplate()) {
            planning = planning.clone();
            planning.setPlanningUnitId(planningUnit.getId());
            planning.setIsTemplate(false);
            planning.updateModelFromView(planningView);
            planning.getDao(context).insertOrReplace(planning);
            planning.managePlanningSections(context, planningView.getPlanningSections(), true);
        } else {
            planning.updateModelFromView(planningView);
            if (!planningWhitoutChanges.equals(planning)) {
                planning.getDao(context).insertOrReplace(planning);
            }
            planning.managePlanningSections(context, planningView.getPlanningSections(), false);
        }

        planningUnit.resetPlanningList();
        planning.resetPlanningSectionList();

        return planning;
    }

    @Override
    public boolean equals(Object other) {
        // Runs before the identity check, so null and other types give false.
        if (!(other instanceof Planning)) return false;

        if (other == this) {
            return true;
        }
        Planning planning = (Planning) other;


        // Null and empty titles count as equal to each other.
        Boolean sameTitle = Strings.isNullOrEmpty(this.getTitle()) ? Strings.isNullOrEmpty(planning.getTitle()) : this.getTitle().equals(planning.getTitle());
        Boolean sameIsTemplate = this.getIsTemplate() == null ? planning.getIsTemplate() == null : this.getIsTemplate().equals(planning.getIsTemplate());
        // Unlike title and flag, a null id on either side makes the id check false. Two plannings
        // therefore match only when all three ids are set and equal.
        Boolean sameGroups = this.getGroupId() == null || planning.getGroupId() == null ? false : this.getGroupId().equals(planning.getGroupId());
        Boolean sameEvent = this.getEventId() == null || planning.getEventId() == null ? false : this.getEventId().equals(planning.getEventId());
        Boolean samePlanningUnit = this.getPlanningUnitId() == null || planning.getPlanningUnitId() == null ? false : this.getPlanningUnitId().equals(planning.getPlanningUnitId());

        // Non-short-circuit & on unboxed Booleans, so every check is computed.
        return sameTitle & sameIsTemplate & sameGroups & sameEvent & samePlanningUnit;
    }

    public void managePlanningSections(Context context, List<PlanningSection> planningSections, boolean fromTemplate) {
        // A null list leaves the stored sections untouched, while an empty list continues and can
        // delete them all.
        if (planningSections == null) {
            return;
        }
        // Reset then reload so the comparisons below use the rows currently stored.
        this.resetPlanningSectionList();
        List<PlanningSection> planningSectionList = this.getPlanningSectionList();
        int position = 0;
        int positionInFromtemplate = 0;
        for (PlanningSection planningSectionAux : planningSections) {
            // From a template, or for a section never saved, a duplicate is written as a new row,
            // keeping the incoming guid when present; positionInFromtemplate counts these.
            if (fromTemplate || planningSectionAux.getId() == null) {
                positionInFromtemplate++;
                PlanningSection planningSection = PlanningSection.duplicate(planningSectionAux);
                if (planningSectionAux.getGuid() != null) {
                    planningSection.setGuid(planningSectionAux.getGuid());
                }
                planningSection.setPlanningId(this.getId());
                // Position follows the order of the incoming list, starting at 0.
                planningSection.setPosition(position);

                planningSectionAux.getDao(context).insertOrReplace(planningSection);
            } else {
                // An existing section gets this planning's id and its new position. It is written
                // only if a stored section with the same id exists and differs from it; an id not
                // among the stored sections is not written.
                planningSectionAux.setPlanningId(this.getId());
                planningSectionAux.setPosition(position);
                PlanningSection planningSection1 = PlanningSection.getEntityFromIterableById(planningSectionList, planningSectionAux.getId());
                if (planningSection1 != null && !planningSection1.equals(planningSectionAux)) {
                    planningSectionAux.getDao(context).insertOrReplace(planningSectionAux);
                }
            }
            position++;
        }

        // The deletion pass runs only when the stored count differs from the number of incoming
        // existing sections. Example: stored A, B, C with incoming B plus one new section gives 3
        // against 2 - 1, so A and C are deleted. From a template into a new planning, the stored
        // list is empty and every incoming section is new, so 0 equals 0 and nothing is deleted.
        if (planningSectionList.size() != planningSections.size() - positionInFromtemplate) {
            for (PlanningSection planningSectionAux : planningSectionList) {
                boolean found = false;
                for (PlanningSection planningSectionAux2 : planningSections) {
                    // Stored sections are matched by id; new incoming sections have no id and
                    // match nothing.
                    if (planningSectionAux2.getId() != null && planningSectionAux2.getId().equals(planningSectionAux.getId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    planningSectionAux.delete();
                }
            }
        }
        // Reset so the next read loads the rows just written.
        this.resetPlanningSectionList();
    }

    @Override
    public Map<String, Object> parseForShare(Gson gsonExcludeInitId, @Nullable Map<String, Boolean> parseUntil) {
        // Only these keys survive from the serialized planning, so they must match the names the
        // given Gson writes.
        List<String> filterList =  new ArrayList<>(Arrays.asList("id", "title", "is_template"));
        Boolean includeSections = true;
        Boolean includeFollowings = true;
        Boolean includeActivities = true;
        Map<String, Object> filteredPlanning = null;

        Type typeOfMap = new TypeToken<Map<String, Object>>(){}.getType();
        // Round-trips this object through the caller's Gson into a generic map, applying that
        // Gson's exclusion and naming rules.
        Map<String, Object> originalMap = gsonExcludeInitId.fromJson(gsonExcludeInitId.toJson(this),typeOfMap);
        // Keys are copied so removals do not touch the key set being iterated.
        Set<String> originalMapKeys = new HashSet<>(originalMap.keySet());

        for ( String key : originalMapKeys) {
            if(!filterList.contains(key)){
                originalMap.remove(key);
            }
        }

        // Needs an attached session, since getPlanningUnit throws when detached with an unresolved
        // key.
        if (getPlanningUnit() != null) {
            originalMap.put("is_unit", 1);
        }

        // Each flag defaults to true and changes only when parseUntil holds a non-null value for
        // its key.
        if (parseUntil != null) {
            if (parseUntil.get("sections") != null) {
                includeSections = parseUntil.get("sections");
            }

            if (parseUntil.get("followings") != null) {
                includeFollowings = parseUntil.get("followings");
            }
            
            if (parseUntil.get("activities") != null) {
                includeActivities = parseUntil.get("activities");
            }
        }

        HashMap<String, Map> tabsList = new HashMap<>();
        HashMap<String, Map> markTypeList = new HashMap<>();
        HashMap<String, Map> rubricsList = new HashMap<>();
        List<Map<String, Object>> planningSections = new ArrayList<>();

        // A section is exported only when its kind is enabled; sections of a disabled kind, or of
        // none of the three kinds, are skipped.
        for (int i = 0; i < getPlanningSectionList().size(); i++) {
            Map<String, Object> planningSection = null;

            PlanningSection planningSectionAux = getPlanningSectionList().get(i);
            if (planningSectionAux.isDefault() && includeSections) {
                planningSection = planningSectionAux.parseForShare(gsonExcludeInitId, parseUntil);
            }else if (planningSectionAux.isFollowUp() && includeFollowings) {
                planningSection = planningSectionAux.parseForShare(gsonExcludeInitId, parseUntil);
            }else if (planningSectionAux.isActivity() && includeActivities) {
                planningSection = planningSectionAux.parseForShare(gsonExcludeInitId, parseUntil);
                // Activity sections have their tabs, mark types and rubrics moved out into the
                // shared maps.
                reducePlanningSectionActivityRelations(tabsList, markTypeList, rubricsList, planningSection);
            }

            if (planningSection != null) {
                planningSections.add(planningSection);
            }
        }

        // The section list is always present, possibly empty; the three shared lists are added
        // only when non-empty.
        originalMap.put("planningSections", planningSections);

        if (tabsList.size() > 0) {
            originalMap.put("tabs", tabsList.values());
        }

        if (markTypeList.size() > 0) {
            originalMap.put("markTypes", markTypeList.values());
        }

        if (rubricsList.size() > 0) {
            originalMap.put("rubrics", rubricsList.values());
        }

        filteredPlanning = originalMap;

        return filteredPlanning;
    }

    private void reducePlanningSectionActivityRelations(HashMap<String, Map> tabsList, HashMap<String, Map> markTypeList, HashMap<String, Map> rubricsList, Map<String, Object> planningSection) {
        if (planningSection.containsKey("planningSectionActivities")) {
            List<Map> planningSectionActivities = (List<Map>) planningSection.get("planningSectionActivities");

            for (Map activity : planningSectionActivities) {
                if (activity.containsKey("type")) {
                    // Gson reads untyped JSON numbers as Double, hence the cast before comparing
                    // the integer type.
                    Integer activityType = ((Double) activity.get("type")).intValue();

                    if (PlanningSectionActivity.TYPE_EVALUATIVE.equals(activityType)) {
                        if (activity.containsKey("columnConfig")) {
                            Map columnConfig = (Map) activity.get("columnConfig");
                            Map tab = (Map) columnConfig.get("tab");
                            Map markType = (Map) columnConfig.get("markType");
                            Map rubric = (Map) columnConfig.get("rubric");

                            // The three objects are taken out of the config so each is emitted
                            // once at the top level rather than inside every activity.
                            columnConfig.remove("tab");
                            columnConfig.remove("markType");
                            columnConfig.remove("rubric");

                            if (tab != null) {
                                String tabGuid = (String) tab.get("guid");
                                List<Map> columnConfigs = new ArrayList<>();

                                // Tabs are grouped by guid. The first config seen for a tab stores
                                // that tab map with a new columnConfigs list, and later configs
                                // append to it. Example: configs c1 and c2 both on tab T give one
                                // entry T whose columnConfigs is [c1, c2].
                                if (tabsList.containsKey(tabGuid)) {
                                    Map tabEdit = tabsList.get(tabGuid);
                                    columnConfigs = (List<Map>) tabEdit.get("columnConfigs");
                                    columnConfigs.add(columnConfig);
                                    tabEdit.put("columnConfigs", columnConfigs);
                                    tabsList.put(tabGuid, tabEdit);
                                }else {
                                    columnConfigs.add(columnConfig);
                                    tab.put("columnConfigs", columnConfigs);
                                    tabsList.put(tabGuid, tab);
                                }

                            }

                            if (markType != null) {
                                String markTypeGuid = (String) markType.get("guid");

                                // Mark types and rubrics are deduplicated by guid, keeping the
                                // first map seen.
                                if (!markTypeList.containsKey(markTypeGuid)) {
                                    markTypeList.put(markTypeGuid, markType);
                                }
                            }

                            if (rubric != null) {
                                String rubricGuid = (String) rubric.get("guid");

                                if (!rubricsList.containsKey(rubricGuid)) {
                                    rubricsList.put(rubricGuid, rubric);
                                }
                            }

                            // With its relations hoisted, the config is dropped from the activity;
                            // it remains only in its tab's columnConfigs, if it had a tab.
                            activity.remove("columnConfig");
                        }
                    }
                }
            }
        }
    }

    public boolean hasActivities() {
        // Guava's filter returns a live view; size() walks the cached section list and loads the
        // activities of each activity section.
        Collection<PlanningSection> filteredPlanningSections = Collections2.filter(this.getPlanningSectionList(), new Predicate<PlanningSection>() {
            @Override
            public boolean apply(PlanningSection planningSection) {
                return planningSection.isActivity() && planningSection.getPlanningSectionActivityList().size() > 0;
            }
        });

        // True when at least one activity section has at least one activity.
        return filteredPlanningSections.size() > 0;
    }
}
