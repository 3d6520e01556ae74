/*
 * Calendar event entity that greenDAO persists and that carries its own lazily loaded links to a
 * group, a group lesson, a student group, notes and plannings, each of which needs a DaoSession
 * attached through __setDaoSession. Sync code moves events through the guid/id mapping methods,
 * which turn related guids into local ids and back, and the merge methods, which copy fields from
 * incoming entities. The rest of the class mirrors the event into the device calendar and
 * schedules wake-up alarms through AlarmManager and NotificationReceiver. Static query helpers
 * build shared date-range and group-visibility filters, and shiftPlanningsFromEvents moves
 * plannings along a group's chronological run of events.
 */
package com.melsavik.model;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.CalendarService.CalendarService;
import com.melsavik.helper.CalendarService.CalendarServiceExtended;
import com.melsavik.receiver.NotificationReceiver;
import com.melsavik.synchronization.Synchronization;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Representa un evento del calendario.
 */
public class Event extends AdditioSuperClass<Event> implements Serializable{

    /**
     * Método de comparación para ordenar eventos por fecha de inicio.
     */
    public static Comparator<Event> comparatorDate = new Comparator<Event>() {
        // Orders events by ascending start date; both events must have a non-null start date or
        // compareTo throws.
        @Override
        public int compare(Event e1, Event e2) {
            return e1.getStartDate().compareTo(e2.getStartDate());
        }
    };
    /**
     * Instances travel as Serializable extras in alarm intents, so the version id is fixed.
     */
    private static final long serialVersionUID = 1L;
    private Long id;

    /**
     * Maps the JSON key alarm_minutes_offset to this field; the offset is in minutes before the
     * start date, used by getNotificationAlarmDate.
     */
    @SerializedName("alarm_minutes_offset")
    private Integer alarmMinutesOffest;
    /**
     * Transient, so Java serialization skips it and Gson skips it by default; it holds the device
     * calendar's event id as a decimal string.
     */
    private transient String deviceEventIdent;
    /**
     * Stored as NonUTCDate; every setter and the full constructor wrap incoming dates into this
     * type.
     */
    private NonUTCDate endDate;
    private Boolean haveAlarm;
    private String ident;
    private NonUTCDate startDate;
    private String summary;
    private String title;
    /**
     * Local foreign keys; the three guid fields below are their sync-side counterparts, filled by
     * updateRelationsGuid and read by updateRelationsFromEntity.
     */
    private Long groupId;
    private Long studentGroupId;
    private Long groupLessonsId;
    private String groupGuid;
    private String studentGroupGuid;
    private String groupLessonGuid;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;

    /**
     * Cached to-one targets; each is valid only while its __resolvedKey equals the matching id
     * field.
     */
    private Group group;

    private StudentGroup studentGroup;

    private GroupLessons groupLessons;

    /**
     * Cached to-many results; null means not loaded yet, and the reset methods set them back to
     * null.
     */
    private List<Note> noteList;

    private List<Planning> planningList;

    /**
     * Events that share this value form one repetition series, queried by
     * getEventsByRepetitionGroupIdent.
     */
    @SerializedName("repetition_group_ident")
    private String repetitionGroupIdent;
    /**
     * Key the cached relation was loaded for; comparing it with the current id field tells whether
     * the cache is stale.
     */
    private Long group__resolvedKey;
    private Long studentGroup__resolvedKey;
    private Long groupLessons__resolvedKey;


    /** Used for active entity operations. */
    private transient EventDao myDao;

    /**
     * Transient, so a deserialized event is detached until __setDaoSession is called again.
     */
    private transient DaoSession daoSession;

    public Event() {
    }

    public Event(Long id) {
        this.id = id;
    }

    /**
     * Full constructor; each non-null date is wrapped in a new NonUTCDate and a null date stays
     * null.
     */
    public Event(Long id, Integer alarmMinutesOffest, String deviceEventIdent, java.util.Date endDate, Boolean haveAlarm, String ident, java.util.Date startDate, String summary, String title, Long groupId, Long studentGroupId, Long groupLessonsId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt, String repetitionGroupIdent) {
        this.id = id;
        this.alarmMinutesOffest = alarmMinutesOffest;
        this.deviceEventIdent = deviceEventIdent;
        this.endDate = endDate !=null ? new NonUTCDate(endDate) : null;
        this.haveAlarm = haveAlarm;
        this.ident = ident;
        this.startDate = startDate !=null ? new NonUTCDate(startDate) : null;
        this.summary = summary;
        this.title = title;
        this.groupId = groupId;
        this.studentGroupId = studentGroupId;
        this.groupLessonsId = groupLessonsId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.repetitionGroupIdent = repetitionGroupIdent;
    }

    /**
     * Called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Sets both session and DAO together, so a non-null myDao implies a non-null daoSession
        // for the relation queries used by delete and hardDelete.
        myDao = daoSession != null ? daoSession.getEventDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Integer getAlarmMinutesOffest() {
        return alarmMinutesOffest;
    }

    /**
     * The getter and setter keep the field's spelling because other code uses these accessors.
     */
    public void setAlarmMinutesOffest(Integer alarmMinutesOffset) {
        this.alarmMinutesOffest = alarmMinutesOffset;
    }

    public String getDeviceEventIdent() {
        return deviceEventIdent;
    }

    public void setDeviceEventIdent(String deviceEventIdent) {
        this.deviceEventIdent = deviceEventIdent;
    }

    /**
     * Returns the stored NonUTCDate instance itself; callers that change it change this event.
     */
    public java.util.Date getEndDate() {
        return endDate;
    }

    /**
     * Wraps the given date, so later changes to the caller's Date object do not reach this event.
     */
    public void setEndDate(java.util.Date endDate) {
        this.endDate = endDate != null ? new NonUTCDate(endDate) : null;
    }

    public Boolean getHaveAlarm() {
        return haveAlarm;
    }

    public void setHaveAlarm(Boolean haveAlarm) {
        this.haveAlarm = haveAlarm;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate !=null ? new NonUTCDate(startDate) : null;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getStudentGroupId() {
        return studentGroupId;
    }

    public void setStudentGroupId(Long studentGroupId) {
        this.studentGroupId = studentGroupId;
    }

    public Long getGroupLessonsId() {
        return groupLessonsId;
    }

    public void setGroupLessonsId(Long groupLessonsId) {
        this.groupLessonsId = groupLessonsId;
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

    public String getRepetitionGroupIdent() {
        return repetitionGroupIdent;
    }

    public void setRepetitionGroupIdent(String repetitionGroupIdent) {
        this.repetitionGroupIdent = repetitionGroupIdent;
    }

    /** To-one relationship, resolved on first access. */
    public Group getGroup() {
        // The relation is reloaded when nothing was resolved yet or when groupId changed since the
        // last load; with a null groupId the resolved key stays null, so each call repeats the
        // load.
        Long __key = this.groupId;
        if (group__resolvedKey == null || !group__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupDao targetDao = daoSession.getGroupDao();
            // The load runs outside the lock; only the paired assignment of value and key is
            // synchronized, so readers never see a value with the wrong key.
            Group groupNew = targetDao.load(__key);
            synchronized (this) {
                group = groupNew;
            	group__resolvedKey = __key;
            }
        }
        return group;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setGroup(Group group) {
        synchronized (this) {
            this.group = group;
            // Keeps groupId and the resolved key in step with the object so the next getGroup
            // returns it without a query.
            groupId = group == null ? null : group.getId();
            group__resolvedKey = groupId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public StudentGroup getStudentGroup() {
        // Same staleness check as getGroup, keyed on studentGroupId.
        Long __key = this.studentGroupId;
        if (studentGroup__resolvedKey == null || !studentGroup__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StudentGroupDao targetDao = daoSession.getStudentGroupDao();
            StudentGroup studentGroupNew = targetDao.load(__key);
            synchronized (this) {
                studentGroup = studentGroupNew;
            	studentGroup__resolvedKey = __key;
            }
        }
        return studentGroup;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setStudentGroup(StudentGroup studentGroup) {
        synchronized (this) {
            this.studentGroup = studentGroup;
            // Setting null clears both the id and the resolved key.
            studentGroupId = studentGroup == null ? null : studentGroup.getId();
            studentGroup__resolvedKey = studentGroupId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public GroupLessons getGroupLessons() {
        // Same staleness check as getGroup, keyed on groupLessonsId.
        Long __key = this.groupLessonsId;
        if (groupLessons__resolvedKey == null || !groupLessons__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupLessonsDao targetDao = daoSession.getGroupLessonsDao();
            GroupLessons groupLessonsNew = targetDao.load(__key);
            synchronized (this) {
                groupLessons = groupLessonsNew;
            	groupLessons__resolvedKey = __key;
            }
        }
        return groupLessons;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setGroupLessons(GroupLessons groupLessons) {
        synchronized (this) {
            this.groupLessons = groupLessons;
            // Setting null clears both the id and the resolved key.
            groupLessonsId = groupLessons == null ? null : groupLessons.getId();
            groupLessons__resolvedKey = groupLessonsId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Note> getNoteList() {
        // Loads the notes whose event id is this id the first time; later calls return the cached
        // list until resetNoteList.
        if (noteList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NoteDao targetDao = daoSession.getNoteDao();
            List<Note> noteListNew = targetDao._queryEvent_NoteList(id);
            synchronized (this) {
                // A second check inside the lock keeps the first stored list when two threads load
                // at once.
                if(noteList == null) {
                    noteList = noteListNew;
                }
            }
        }
        return noteList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetNoteList() {
        noteList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Planning> getPlanningList() {
        // Same lazy pattern as getNoteList, for plannings linked by event id.
        if (planningList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PlanningDao targetDao = daoSession.getPlanningDao();
            List<Planning> planningListNew = targetDao._queryEvent_PlanningList(id);
            synchronized (this) {
                if(planningList == null) {
                    planningList = planningListNew;
                }
            }
        }
        return planningList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPlanningList() {
        planningList = null;
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        // Requires an attached entity; the DAO writes every mapped column of this instance.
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

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    @Override
    public void delete() {
        // The row goes through the DAO's delete first, then dependent file relations and plannings
        // go through their own delete; notes are left as they are.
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
        // Restores dependents before the event itself, the reverse of delete; here
        // resurrectRelationships does nothing.
        resurrectRelationships();
        myDao.resurrect(this);
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Dependents are hard-deleted before the event so none still point at a removed row.
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    //GENERATED

    @Override
    public EventDao getDao(Context context) {
        // Reads the DAO from the application's shared session; the application context must be an
        // AppCommons.
        return ((AppCommons)context.getApplicationContext()).getDaoSession().getEventDao();
    }

    @Override
    public <S extends AdditioBaseDao<Event, Long>> S getEntityDao(DaoSession daoSession) {
        // Unchecked cast; the caller's type parameter must match EventDao.
        return (S) daoSession.getEventDao();
    }

    @Override
    public void deleteRelationships(){
        // File relations are matched by the event type and this event's guid, not by its id, so an
        // event without a guid matches none.
        List<FileRelation> fileRelationList = daoSession.getFileRelationDao().queryBuilder().where(
                FileRelationDao.Properties.Type.eq(FileRelation.TYPE_EVENT),
                FileRelationDao.Properties.RelatedObjectGuid.eq(this.getGuid())
        ).build().list();
        for (FileRelation fileRelation : fileRelationList) {
            fileRelation.delete();
        }
        // Plannings are matched by local id; each one is deleted through its own delete so its own
        // dependents are handled too.
        for(Planning planning: daoSession.getPlanningDao().syncQueryBuilder().where(
                PlanningDao.Properties.EventId.eq(this.getId())).build().list()){
            planning.delete();
        }
    }

    @Override
    public void hardDeleteRelationships(){
        // Unlike deleteRelationships, this also removes notes attached to the event.
        for(Note note: daoSession.getNoteDao().syncQueryBuilder().where(NoteDao.Properties.EventId.eq(this.getId())).build().list()){
            note.hardDelete();
        }
        List<FileRelation> fileRelationList = daoSession.getFileRelationDao().syncQueryBuilder().where(
                FileRelationDao.Properties.Type.eq(FileRelation.TYPE_EVENT),
                FileRelationDao.Properties.RelatedObjectGuid.eq(this.getGuid())
        ).build().list();
        for (FileRelation fileRelation : fileRelationList) {
            fileRelation.hardDelete();
        }
        for(Planning planning: daoSession.getPlanningDao().syncQueryBuilder().where(
                PlanningDao.Properties.EventId.eq(this.getId())).build().list()){
            planning.hardDelete();
        }
    }

    @Override
    public void resurrectRelationships(){

    }

    @Override
    public List<Event> getSynchronizationList(Synchronization synchronization, String guid, int counterLastupdate, String originModel, int modelId, int page) {
        // Delegates paging and filtering to the Synchronization client; counterLastupdate and page
        // select which slice the server returns.
        return synchronization.getEventList(guid, counterLastupdate, originModel, modelId, page);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored, so it is inserted and greenDAO assigns the id;
        // otherwise the existing row is overwritten.
        if(id!=null){
            daoSession.getEventDao().update(this);
        }else{
            daoSession.getEventDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(Event event) {
        // Copies only content fields; id, guid, counter, update time, device ident and relation
        // ids stay as they are, and the date objects are shared with the source, not copied.
        this.alarmMinutesOffest = event.alarmMinutesOffest;
        this.endDate = event.endDate;
        this.haveAlarm = event.haveAlarm;
        this.ident = event.ident;
        this.repetitionGroupIdent = event.repetitionGroupIdent;
        this.startDate = event.startDate;
        this.summary = event.summary;
        this.title = event.title;
        this.deleted = event.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, Event newEntity) {
        // Maps each incoming guid to the local id of the first matching row; when a guid is null
        // or not found locally, the current id is kept.
        if(newEntity.groupGuid!=null){
            List<Group> groups = daoSession.getGroupDao().syncQueryBuilder().where(GroupDao.Properties.Guid.eq(newEntity.groupGuid)).list();
            if(groups.size()>0){
                this.groupId = groups.get(0).getId();
            }
        }
        if(newEntity.groupLessonGuid!=null){
            List<GroupLessons> groupLessons = daoSession.getGroupLessonsDao().syncQueryBuilder().where(GroupLessonsDao.Properties.Guid.eq(newEntity.groupLessonGuid)).list();
            if(groupLessons.size()>0){
                this.groupLessonsId = groupLessons.get(0).getId();
            }
        }
        if(newEntity.studentGroupGuid!=null){
            List<StudentGroup> studentGroups = daoSession.getStudentGroupDao().syncQueryBuilder().where(StudentGroupDao.Properties.Guid.eq(newEntity.studentGroupGuid)).list();
            if(studentGroups.size()>0){
                this.studentGroupId = studentGroups.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Reverse of updateRelationsFromEntity: looks up each set local id and records the guid,
        // so the event can be sent with ids the server understands.
        if(this.groupId!=null){
            List<Group> groups = daoSession.getGroupDao().syncQueryBuilder().where(GroupDao.Properties.Id.eq(this.groupId)).list();
            if(groups.size()>0){
                this.groupGuid = groups.get(0).getGuid();
            }
        }
        if(this.groupLessonsId!=null){
            List<GroupLessons> groupLessons = daoSession.getGroupLessonsDao().syncQueryBuilder().where(GroupLessonsDao.Properties.Id.eq(this.groupLessonsId)).list();
            if(groupLessons.size()>0){
                this.groupLessonGuid = groupLessons.get(0).getGuid();
            }
        }
        if(this.studentGroupId!=null){
            List<StudentGroup> studentGroups = daoSession.getStudentGroupDao().syncQueryBuilder().where(StudentGroupDao.Properties.Id.eq(this.studentGroupId)).list();
            if(studentGroups.size()>0){
                this.studentGroupGuid = studentGroups.get(0).getGuid();
            }
        }
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int page, String guid, String originModel, List<Event> list) {
        for(Event event:list){
            // A null haveAlarm becomes false before upload, so the server always receives an
            // explicit flag.
            event.setHaveAlarm(event.getHaveAlarm()!=null? event.getHaveAlarm(): false);
        }
        synchronization.updateEventList(page, guid, originModel, list);
    }

    public static List<String> getNotSerializableFields(){
        // Names of the relation fields that must stay out of serialized output; a fresh list on
        // each call, so callers may modify it.
        List<String> notSerializableFields = new ArrayList<>();
        notSerializableFields.add("group");
        notSerializableFields.add("studentGroup");
        notSerializableFields.add("groupLessons");
        notSerializableFields.add("noteList");
        notSerializableFields.add("planningList");
        return notSerializableFields;
    }

    //FUNCTIONS

    /**
     * Devuelve la fecha en formato "HH:mm dd MMM yy".
     * @return Fecha en formato "HH:mm dd MMM yy".
     */
    @Override
    public String getBreadcrumbName(){
        // SimpleDateFormat uses the default locale, so the month abbreviation follows the device
        // language; startDate must be non-null.
        return new SimpleDateFormat("HH:mm dd MMM yy").format(this.getStartDate());
    }

    /**
     * Devuelve la lista de grupos perteneciente al item.
     * @return Devuelve la lista de grupos perteneciente al item.
     */
    @Override
    public List<String> getBreadcrumbs(){
        // The event's own label comes first, then the ancestors of the first parent found.
        List<String> breadcrumbs = new ArrayList<>();
        breadcrumbs.add(this.getBreadcrumbName());

        // All three getters run before the check, so each may query the database, and a detached
        // event throws here.
        Group group = this.getGroup();
        GroupLessons groupLessons = this.getGroupLessons();
        StudentGroup studentGroup = this.getStudentGroup();
        // Precedence is group, then group lesson, then student group; only one parent's
        // breadcrumbs are added.
        if(group!=null){
            breadcrumbs.addAll(group.getBreadcrumbs());
        }else if(groupLessons!=null){
            breadcrumbs.addAll(groupLessons.getBreadcrumbs());
        }else if(studentGroup!=null){
            breadcrumbs.addAll(studentGroup.getBreadcrumbs());
        }
        return breadcrumbs;
    }

    /**
     * Devuelve el color del item.
     * @return Color del item.
     */
    @Override
    public Integer getBreadcrumbColor(){
        // Same parent precedence as getBreadcrumbs; an event with no parent gets color 0.
        Group group = this.getGroup();
        GroupLessons groupLessons = this.getGroupLessons();
        StudentGroup studentGroup = this.getStudentGroup();

        if(group!=null){
            return group.getBreadcrumbColor();
        }else if(groupLessons!=null){
            return groupLessons.getBreadcrumbColor();
        }else if(studentGroup!=null){
            return studentGroup.getBreadcrumbColor();
        }else
            return 0;
    }

    /**
     * Comprueba si la fecha de inicio del evento se encuentra dentro de algún periodo de vacaciones definido.
     *
     * @param daoSession Gestor de base de datos genérico.
     *
     * @return Devuelve si la fecha se encuentra dentro de un rango de vacaciones o no.
     */
    public Boolean isInHolidaysRange(DaoSession daoSession){
        // Returns true at the first holiday that strictly contains the start date; a start exactly
        // on a holiday's start or end does not count, and with no holidays the result is false.
        Boolean isDateValid = false;
        List<Holiday> holidays = daoSession.getHolidayDao().queryBuilder().build().list();
        for(Holiday holiday:holidays){
            // startDate and every holiday's dates must be non-null.
            if (this.startDate.after(holiday.getStartDate()) && this.startDate.before(holiday.getEndDate())){
                isDateValid = true;
                break;
            }
        }
        return isDateValid;
    }

    /**
     * Ajusta los valores de inicio y fin de un evento para posteriormente crearlo.
     *
     * @param successfullyCreatedEvent Evento creado.
     *
     * @return Evento con las fechas y horas ajustadas.
     */
    public static Event createNewCalendarEvent(Event successfullyCreatedEvent) {
        // Rounds to the next full hour: at 14:37 adding an hour gives 15:37, and setting minutes
        // to 0 gives a start of 15:00 and an end of 16:00.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, 1);
        // If the hour wraps past midnight, for example 23:20 becoming 00:20, minute 1 is used
        // instead, giving a start of 00:01 and an end of 01:00.
        if(calendar.get(Calendar.HOUR_OF_DAY)>0){
            calendar.set(Calendar.MINUTE, 0);
        }else{
            calendar.set(Calendar.MINUTE, 1);
        }
        // Seconds and milliseconds are not cleared, so both dates keep those of the current time.
        successfullyCreatedEvent.setStartDate(calendar.getTime());
        calendar.add(Calendar.HOUR, 1);
        calendar.set(Calendar.MINUTE, 0);
        successfullyCreatedEvent.setEndDate(calendar.getTime());
        return successfullyCreatedEvent;
    }

    /**
     * Crea el evento en la agenda del dispositivo.
     *
     * @param activity Activity desde la que se crea el evento.
     * @param calendarService Service para trabajar con la agenda del dispositivo.
     */
    public void createInDeviceCalendar(Context context, Activity activity, CalendarServiceExtended calendarService){
        // Failures are swallowed; outside development mode they are reported to Crashlytics, and
        // the caller gets no signal.
        try {
            // Obtenemos el id del calendario de la aplicación en el dispositivo.
            long additioGoogleCalendarId = CalendarService.getCalendarIdByCalendarName(context.getResources().getString(R.string.device_calendar_title), context, activity);
            // Creamos el evento en el calendario del dispositivo.
            if(additioGoogleCalendarId>0){
                // Only runs when a calendar with the configured name exists, which a positive id
                // indicates; otherwise nothing is created or saved.
                calendarService.addEvent(additioGoogleCalendarId, this);
                // The flag is set before update() so the save that records the device data can
                // skip the local change-counter increment; the event must be attached or update()
                // throws.
                this.setPreventIncrementLocalCounterLastupdate(true);
                this.update();
            }
        } catch (Exception e) {
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Actualiza el evento en la agenda del dispositivo.
     *
     * @param calendarService Service para trabajar con la agenda del dispositivo.
     */
    public void updateInDeviceCalendar(CalendarServiceExtended calendarService){
        // Events never mirrored to the device have no ident and are skipped.
        if(this.getDeviceEventIdent() == null){
            return;
        }

        try {
            // A non-numeric ident makes parseLong throw, which the catch below reports.
            Long eventId = Long.parseLong(this.getDeviceEventIdent());

            if(eventId!=null && eventId>0) {
                calendarService.updateEvent(eventId, this);
            }
        } catch (Exception e){
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Elimina el evento en la agenda del dispositivo.
     *
     * @param calendarService Service para trabajar con la agenda del dispositivo.
     */
    public void deleteInDeviceCalendar(CalendarServiceExtended calendarService){
        // Nothing to remove when the event was never mirrored.
        if(this.getDeviceEventIdent() == null){
            return;
        }

        try {
            // calendarService receives this event too; the local row is then saved with the
            // counter increment suppressed, as in createInDeviceCalendar.
            calendarService.deleteEvent(Long.parseLong(this.getDeviceEventIdent()), this);
            this.setPreventIncrementLocalCounterLastupdate(true);
            this.update();
        } catch (Exception e){
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Devuelve la fecha en la que se deberá crear la alarma.
     * @return Fecha en la que se deberá crear la alarma.
     */
    private Date getNotificationAlarmDate() {
        // Subtracts the offset converted to milliseconds with int arithmetic: an offset of 15
        // gives 15*60*1000 = 900000 ms before the start; a null offset fires at the start time.
        return new Date(this.getStartDate().getTime() - (this.getAlarmMinutesOffest() != null ? (this.getAlarmMinutesOffest() * 60 * 1000)  : 0));
    }

    /**
     * Crea la notificación de un evento.
     *
     * @param mContext Contexto.
     */
    public Boolean createNotificationAlarm(Context mContext) {
        // Returns true when no alarm was needed (no id, alarm off, or alarm time already past);
        // false only when scheduling threw.
        Boolean success = true;
        // The id is required because it becomes the PendingIntent request code, which later
        // cancellation must reproduce.
        if(this.getId() != null && this.getHaveAlarm() != null && this.getHaveAlarm() && this.getNotificationAlarmDate().after(new Date())){
            try{
                //Generate the right bundle to start the notification
                Bundle extras = new Bundle();
                //Event setup
                extras.putSerializable("Event", this);
                // setup the alarm manager
                AlarmManager alarmASAP = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                // The serialized event is nested in a Bundle under EventBundle, so the receiver
                // must read that extra and then the Event key inside it.
                Intent receiverIntent = new Intent(mContext,NotificationReceiver.class);
                receiverIntent.putExtra("EventBundle",extras);

                // Request code is the id truncated to int; FLAG_UPDATE_CURRENT replaces the extras
                // of an existing matching PendingIntent, so rescheduling the same event updates
                // its payload.
                PendingIntent scheduledIntent;
                // From Android 12 (API level 31), a PendingIntent must declare its mutability,
                // hence FLAG_IMMUTABLE there.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                    scheduledIntent = PendingIntent.getBroadcast(mContext, (int) this.getId().longValue(), receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT  | PendingIntent.FLAG_IMMUTABLE);
                }else{
                    scheduledIntent = PendingIntent.getBroadcast(mContext, (int) this.getId().longValue(), receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                // RTC_WAKEUP uses wall-clock time and wakes the device; set() lets the system
                // batch or delay delivery on API 19 and later.
                alarmASAP.set(AlarmManager.RTC_WAKEUP, getNotificationAlarmDate().getTime(), scheduledIntent);

            }catch (Exception e){
                success = false;
                if (!Constants.DEVELOPMENT_MODE) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        return success;
    }

    /**
     * Elimina la notificación de un evento.
     *
     * @param mContext Contexto.
     */
    public void deleteNotificationAlarm(Context mContext) {
        // Past alarm times are skipped; id and startDate must be non-null here.
        if(getNotificationAlarmDate().after(new Date())) {
            // PendingIntent matching ignores extras, so this intent, with the same receiver and
            // request code, matches the one made in createNotificationAlarm even though its extras
            // differ.
            Intent intent = new Intent(mContext, NotificationReceiver.class);
            intent.putExtra("Event", this);
            PendingIntent pendingIntent;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                pendingIntent = PendingIntent.getBroadcast(mContext, (int) this.getId().longValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT  | PendingIntent.FLAG_IMMUTABLE);
            }else{
                pendingIntent = PendingIntent.getBroadcast(mContext, (int) this.getId().longValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            AlarmManager am = (AlarmManager) mContext.getSystemService(Activity.ALARM_SERVICE);
            am.cancel(pendingIntent);
        }
    }

    /**
     * Actualiza la notificación de un evento.
     *
     * @param mContext Contexto.
     *
     * @return Devuelve si la actualización ha sido correcta o no.
     */
    public Boolean updateNotificationAlarm(Context mContext) {
        // Cancels before scheduling so a changed date or offset does not leave the old alarm
        // behind; the result is createNotificationAlarm's.
        deleteNotificationAlarm(mContext);
        return createNotificationAlarm(mContext);
    }


    @Override
    public Event clone() {
        // Copies content and relation ids but not id, guid, dates or device ident, so inserting
        // the clone makes a new row; the caller sets the dates.
        Event clonedEvent = new Event();
        clonedEvent.setAlarmMinutesOffest(this.getAlarmMinutesOffest());
        clonedEvent.setHaveAlarm(this.getHaveAlarm());
        clonedEvent.setGroupId(this.getGroupId());
        clonedEvent.setGroupLessonsId(this.getGroupLessonsId());
        clonedEvent.setStudentGroupId(this.getStudentGroupId());
        clonedEvent.setSummary(this.getSummary());
        clonedEvent.setTitle(this.getTitle());
        clonedEvent.setRepetitionGroupIdent(this.getRepetitionGroupIdent());
        return clonedEvent;
    }

    /**
     * Devuelve los eventos que forman parte del mismo grupo de repetición que este evento.
     * @return Lista de eventos que forman parte del mismo grupo de repetición que este evento.
     */
    public List<Event> getEventsByRepetitionGroupIdent (){
        List<Event> eventList = new ArrayList<>();
        // Throws even when the repetition ident is null, so the event must be attached.
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Without a repetition ident the result is an empty list.
        if(getRepetitionGroupIdent() != null){
            QueryBuilder<Event> eventQueryBuilder = daoSession.getEventDao().queryBuilder();
            // Excludes this event and events tied to group lessons; deleted rows are not filtered
            // here.
            eventQueryBuilder.where(
                    EventDao.Properties.GroupLessonsId.isNull(),
                    EventDao.Properties.RepetitionGroupIdent.eq(getRepetitionGroupIdent()),
                    EventDao.Properties.Id.notEq(getId())
            );
            eventList = eventQueryBuilder.list();
        }

        return eventList;
    }

    public static List<Event> getEventListBetweenDatesWithoutGroupLessonEvents(DaoSession daoSession, Date startDate, Date endDate) {
        // Visible, non-deleted events fully inside the range, excluding group-lesson events.
        QueryBuilder<Event> eventQueryBuilder = Event.queryEventListBetweenDatesWithoutGroupLessonEventsFilteringGroups(daoSession, startDate, endDate);
        return eventQueryBuilder.build().list();
    }

    public static List<Event> getEventListBetweenDates(DaoSession daoSession, Date startDate, Date endDate) {
        // Same as above but including group-lesson events.
        QueryBuilder<Event> eventQueryBuilder = Event.queryEventListBetweenDatesFilteringGroups(daoSession, startDate, endDate);
        return eventQueryBuilder.build().list();
    }

    public static List<Event> getEventWithAlarmsFromDate(DaoSession daoSession,Date startDate) {
        // Events starting at or after the date with alarms on, without group filtering.
        QueryBuilder<Event> eventQueryBuilder = Event.queryEventListFromDatesFilteringAlarms(daoSession, startDate);
        return eventQueryBuilder.build().list();
    }

    public static QueryBuilder<Event> queryEventListBetweenDatesWithoutGroupLessonEventsFilteringGroups(DaoSession daoSession, Date startDate, Date endDate) {
        QueryBuilder<Event> eventQueryBuilder = Event.queryEventListBetweenDatesWithoutGroupLessonEvents(daoSession, startDate, endDate);
        // Keeps events with no group, or whose group has ShowInCalendar set and is not deleted; T
        // is the alias greenDAO gives the event table.
        eventQueryBuilder.whereOr(EventDao.Properties.GroupId.isNull(),
                new WhereCondition.StringCondition(
                        "T.GROUP_ID " +
                        "IN " +
                        "(" +
                            "SELECT DISTINCT(G._ID) FROM Groups AS G " +
                            "WHERE G." + GroupDao.Properties.ShowInCalendar.columnName + "=1 AND G." + GroupDao.Properties.Deleted.columnName + "=0" +
                        ")"
                )
        );
        return eventQueryBuilder;
    }

    public static QueryBuilder<Event> queryEventListBetweenDatesFilteringGroups(DaoSession daoSession, Date startDate, Date endDate) {
        QueryBuilder<Event> eventQueryBuilder = Event.queryEventListBetweenDates(daoSession, startDate, endDate);
        eventQueryBuilder.whereOr(EventDao.Properties.GroupId.isNull(),
                new WhereCondition.StringCondition(
                        "T.GROUP_ID " +
                                "IN " +
                                "(" +
                                "SELECT DISTINCT(G._ID) FROM Groups AS G " +
                                "WHERE G." + GroupDao.Properties.ShowInCalendar.columnName + "=1 AND G." + GroupDao.Properties.Deleted.columnName + "=0" +
                                ")"
                )
        );
        return eventQueryBuilder;
    }

    public static QueryBuilder<Event> queryEventListFromDatesFilteringAlarms(DaoSession daoSession, Date startDate) {
        // greenDAO stores Boolean properties as integers, so 1 selects events with alarms on.
        return Event.queryEventListFromDate(daoSession,startDate).where(
                EventDao.Properties.HaveAlarm.eq(1)
        );
    }

    public static QueryBuilder<Event> queryEventListBetweenDatesWithoutGroupLessonEvents(DaoSession daoSession, Date startDate, Date endDate) {
        QueryBuilder<Event> eventQueryBuilder = Event.queryEventListBetweenDates(daoSession, startDate, endDate);
        // Adds no group lesson and not deleted; the deleted check repeats one already in
        // queryEventListBetweenDates.
        eventQueryBuilder.where(EventDao.Properties.GroupLessonsId.isNull(),
                EventDao.Properties.Deleted.eq(0));
        return eventQueryBuilder;
    }

    /**
     * An event matches only when it lies fully inside the range: it starts at or after startDate
     * and ends at or before endDate; events crossing either edge are left out.
     */
    public static QueryBuilder<Event> queryEventListBetweenDates(DaoSession daoSession, Date startDate, Date endDate) {
        long startDateLong = startDate.getTime();
        long endDateLong = endDate.getTime();
        // Dates are compared as epoch milliseconds; the guid is a second sort key so events with
        // equal start times keep a stable order.
        return daoSession.getEventDao().queryBuilder().where(
                EventDao.Properties.StartDate.ge(startDateLong),
                EventDao.Properties.EndDate.le(endDateLong),
                EventDao.Properties.Deleted.eq(0)
        ).orderAsc(EventDao.Properties.StartDate, EventDao.Properties.Guid);
    }

    public static QueryBuilder<Event> queryEventListFromDate(DaoSession daoSession, Date startDate) {
        long startDateLong = startDate.getTime();

        // No end bound; only start time and the deleted flag filter.
        return daoSession.getEventDao().queryBuilder().where(
                EventDao.Properties.StartDate.ge(startDateLong),
                EventDao.Properties.Deleted.eq(0)
        ).orderAsc(EventDao.Properties.StartDate, EventDao.Properties.Guid);
    }

    public static QueryBuilder<Event> queryEventList(DaoSession daoSession) {
        // Includes deleted events, unlike the other query helpers.
        return daoSession.getEventDao().queryBuilder().orderAsc(EventDao.Properties.StartDate, EventDao.Properties.Guid);
    }

    public static List<Event> getAllDatabaseEventList(DaoSession daoSession) {
        QueryBuilder<Event> eventQueryBuilder = daoSession.getEventDao().queryBuilder().where(
                EventDao.Properties.Deleted.eq(0)
        ).orderAsc(EventDao.Properties.StartDate, EventDao.Properties.Guid);
        return eventQueryBuilder.build().list();
    }

    /**
     * greenDAO places the raw string after its SELECT on the event table aliased T, so it must
     * start with a join or WHERE clause.
     */
    public static int getEventCount(DaoSession daoSession, Boolean showDeleted, Boolean showSampleGroups ) {
        int eventCount;
        String queryTable = "";
        // Hiding sample groups uses a LEFT JOIN so events without a group are kept by the IS NULL
        // branch.
        if(!showSampleGroups){
            queryTable += " LEFT JOIN Groups G ON G."+GroupDao.Properties.Id.columnName + " = T. "+EventDao.Properties.GroupId.columnName+" ";
            queryTable += "WHERE (G."+GroupDao.Properties.IsSample.columnName + " = 0 OR G."+GroupDao.Properties.IsSample.columnName+ " IS NULL )";
        }
        if(!showDeleted) {
            // Picks the keyword by whether a WHERE already exists: with both flags false, the
            // result is the join, WHERE (sample check) AND T deleted = 0; with both true the
            // string stays empty and all rows count.
            queryTable += showSampleGroups ? " WHERE " : " AND ";
            queryTable += "T." + EventDao.Properties.Deleted.columnName + " = 0";
        }
        Query query = daoSession.getEventDao().queryRawCreate(
                queryTable
        );
        // Counts by loading every matching entity and taking the list size.
        List<Event> result = new ArrayList<>(query.list());
        eventCount = result.size();
        return eventCount;
    }

    public Planning getPlanningSafe(Context mContext){
        Planning planning;
        // Falls back, when the event has no planning, to the first template of its group;
        // refresh() reloads the row first, the event must be attached and have a group, and the
        // template list must be non-empty.
        if(this.getPlanningList().size()>0){
            planning = this.getPlanningList().get(0);
        }else{
            this.refresh();
            planning = this.getGroup().getPlanningTemplatesList(mContext).get(0);
        }
        return planning;
    }

    public Planning getPlanning(){
        // Returns null when no planning is linked; only the first of several is returned.
        if(this.getPlanningList().size()>0) {
            return this.getPlanningList().get(0);
        }else{
            return null;
        }
    }

    public static Event duplicate(Event eventBase) {
        // Copies group id, texts, alarm settings and dates, but not the group lesson, student
        // group, repetition ident, id or guid.
        Event eventDuplicated = new Event();

        eventDuplicated.setGroupId(eventBase.getGroupId());
        eventDuplicated.setTitle(eventBase.getTitle());
        eventDuplicated.setHaveAlarm(eventBase.getHaveAlarm());
        eventDuplicated.setSummary(eventBase.getSummary());
        eventDuplicated.setAlarmMinutesOffest(eventBase.getAlarmMinutesOffest());
        eventDuplicated.setStartDate(eventBase.getStartDate());
        eventDuplicated.setEndDate(eventBase.getEndDate());

        return eventDuplicated;
    }

    public static void shiftPlanningsFromEvents(Context mContext, Event mEvent, int timeShift) {
        List<Event> events;
        Event currentEvent;
        Event relatedEvent;
        Planning relatedPlanning;
        // -1 moves each planning one event earlier, 0 deletes the event, and 1 moves each planning
        // one event later; any other value does nothing.
        switch (timeShift){
            case -1:
                // Query will return all events from the given event onwards ordered by start_date ascending.
                events = ((AppCommons)mContext.getApplicationContext()).getDaoSession().getEventDao().queryBuilder()
                        .where(
                                EventDao.Properties.GroupId.eq(mEvent.getGroupId())
                        ).where(
                                EventDao.Properties.StartDate.ge(mEvent.getStartDate())
                        ).orderAsc(EventDao.Properties.StartDate, EventDao.Properties.Guid)
                        .build().list();
                // For A, B, C with plannings pA, pB, pC and mEvent A: pA is deleted, pB moves to A
                // and pC to B, so C ends with none.
                for (int i = 0; i < events.size()-1; i++) {
                    currentEvent = events.get(i);

                    // Only the given event loses its own planning; the others take their
                    // successor's.
                    if(currentEvent.getId().equals(mEvent.getId())){
                        relatedPlanning = currentEvent.getPlanning();
                        if(relatedPlanning != null) {
                            // Delete planning of the given event
                            relatedPlanning.getDao(mContext).delete(relatedPlanning);
                            currentEvent.resetPlanningList();
                        }
                    }

                    relatedEvent = events.get(i+1);
                    if(relatedEvent != null) {
                        relatedPlanning = relatedEvent.getPlanning();
                        if (relatedPlanning != null) {
                            // Use related planning to set new event
                            relatedPlanning.setEventId(currentEvent.getId());
                            relatedPlanning.getDao(mContext).update(relatedPlanning);
                            // Both caches are reset so later getPlanning calls see the new links.
                            currentEvent.resetPlanningList();
                            relatedEvent.resetPlanningList();
                        }
                    }
                }
                break;
            case 0:
                // delete() soft-deletes the event and its plannings and file relations, and throws
                // if mEvent is detached.
                mEvent.delete();
                break;
            case 1:
                // Query will return all events from the given event onwards ordered by start_date ascending.
                events = ((AppCommons)mContext.getApplicationContext()).getDaoSession().getEventDao().queryBuilder()
                        .where(
                                EventDao.Properties.GroupId.eq(mEvent.getGroupId())
                        ).where(
                                EventDao.Properties.StartDate.ge(mEvent.getStartDate())
                        ).orderAsc(EventDao.Properties.StartDate, EventDao.Properties.Guid)
                        .build().list();

                // Walks from the last event down to index 1, so index 0 is never the current
                // event.
                for (int i = events.size()-1; i > 0; i--) {
                    currentEvent = events.get(i);

                    // For A, B, C with mEvent A: pC is deleted, pB moves to C and pA to B, so A
                    // ends with none.
                    if(i == events.size()-1){
                        //Last event, deletes relatedPlanning.
                        relatedPlanning = currentEvent.getPlanning();
                        if (relatedPlanning != null) {
                            relatedPlanning.getDao(mContext).delete(relatedPlanning);
                            currentEvent.resetPlanningList();
                        }
                    }

                    // The given event takes no planning from an earlier one, so the shift stops
                    // there.
                    if(!currentEvent.getId().equals(mEvent.getId())) {
                        relatedEvent = events.get(i-1);
                        if (relatedEvent != null) {
                            relatedPlanning = relatedEvent.getPlanning();
                            if (relatedPlanning != null) {
                                // Use related planning to set new event
                                relatedPlanning.setEventId(currentEvent.getId());
                                relatedPlanning.getDao(mContext).update(relatedPlanning);
                                currentEvent.resetPlanningList();
                                relatedEvent.resetPlanningList();
                            }
                        }
                    }
                }
                break;
        }
    }
}
