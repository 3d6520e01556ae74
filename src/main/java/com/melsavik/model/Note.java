package com.melsavik.model;

import android.content.Context;
import android.text.TextUtils;

import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.synchronization.Synchronization;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.gson.annotations.SerializedName;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Note extends AdditioSuperClass<Note> implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int NOTE_DEFAULT_TYPE = 1;
    public static final int NOTE_DAIRY_TYPE = 2;

    /**
     * SimpleDateFormat instances keep mutable state, so these shared formatters need outside
     * synchronization when used from several threads. They use the default locale and time zone at
     * class load.
     */
    public static DateFormat stringDateFormat = new SimpleDateFormat("dd/MM/yy");
    public static DateFormat stringTimeFormat = new SimpleDateFormat("HH:mm");
    public static DateFormat stringFullDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    /**
     * Transient, so a deserialized note is detached until __setDaoSession is called again.
     */
    private transient DaoSession daoSession;
    private transient NoteDao myDao;

    /**
     * Id which identify the note in database
     */
    private Long id;

    private String comment;

    /**
     * Date of the note.
     */
    private NonUTCDate date;

    /**
     * Boolean for know if a note is favourite or not.
     */
    private Boolean favourite;

    /**
     * Html text of the note.
     */
    private String htmlText;

    /**
     * Note text.
     */
    @SerializedName("text_text")
    private String text;

    /**
     * Note title.
     */
    private String title;

    /**
     * Type of the note.
     */
    private Integer type;

    /**
     * Date for diary note object.
     */
    private Date diaryDate;

    /**
     * Id of group to which belongs the object.
     */
    private Long groupId;

    /**
     * Id of student group to which belongs the object.
     */
    private Long studentGroupId;

    /**
     * Id of event to which belongs the object.
     */
    private Long eventId;

    private String studentGroupGuid;
    private String groupGuid;
    private String eventGuid;
    private String folderGuid;

    /**
     * Counter of updates for synchronization.
     */
    private Integer counterLastupdate;

    /**
     * Deleted flag of the object.
     */
    private Integer deleted;

    /**
     * Guid of the object.
     */
    private String guid;
    private Date updatedAt;

    private Group group;
    private Long group__resolvedKey;

    private StudentGroup studentGroup;
    private Long studentGroup__resolvedKey;

    private Event event;
    private Long event__resolvedKey;

    private Boolean isTemplate;

    private Long folderId;
    private Folder folder;
    private Long folder__resolvedKey;

    /**
     * Lista de etiquetas
     */
    private List<Label> labelList;

    /**
     * Default constructor.
     */
    public Note() {
        // New notes start as default, non-template notes with a random guid. The id stays null
        // until insert.
        this.isTemplate = false;
        this.type = NOTE_DEFAULT_TYPE;
        this.isTemplate = false;
        this.guid = java.util.UUID.randomUUID().toString();
    }

    /**
     * The copy gets a fresh guid and no id, so inserting it creates a new row. folderId and the
     * guid link fields are not copied. Date objects are shared with the source, not cloned.
     */
    public Note(final Note note) {
        this.isTemplate = false;
        this.comment = note.comment;
        this.date = note.date;
        this.favourite = note.favourite;
        this.htmlText = note.htmlText;
        this.text = note.text;
        this.title = note.title;
        this.type = note.type;
        this.diaryDate = note.diaryDate;
        this.groupId = note.groupId;
        this.studentGroupId = note.studentGroupId;
        this.eventId = note.eventId;
        this.guid = java.util.UUID.randomUUID().toString();
        this.counterLastupdate = note.counterLastupdate;
        this.deleted = note.deleted;
        this.updatedAt = note.updatedAt;
        this.isTemplate = note.isTemplate;
    }

    /**
     * Constructor for id field.
     *
     * @param id Id to which set for the note.
     */
    public Note(final Long id) {
        this.isTemplate = false;
        this.id = id;
        this.type = NOTE_DEFAULT_TYPE;
        this.isTemplate = false;
        this.guid = java.util.UUID.randomUUID().toString();
    }

    /**
     * Used when loading a stored row, so the guid is taken as given rather than generated.
     */
    public Note(final Long id, final String comment, final NonUTCDate date, final Boolean favourite, final String htmlText,
                final String text, final String title, final Integer type, final Date diaryDate, final Long groupId,
                final Long studentGroupId, final Long eventId, final String guid, final Integer counterLastupdate,
                final Integer deleted, final Date updatedAt, final Boolean isTemplate, final Long folderId) {
        this.isTemplate = false;
        this.id = id;
        this.comment = comment;
        this.date = date;
        this.favourite = favourite;
        this.htmlText = htmlText;
        this.text = text;
        this.title = title;
        this.type = type;
        this.diaryDate = diaryDate;
        this.groupId = groupId;
        this.studentGroupId = studentGroupId;
        this.eventId = eventId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.isTemplate = isTemplate;
        this.folderId = folderId;
    }

    /**
     * Set session for data base to note object.
     *
     * @param daoSession Session for note.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the note. Both fields change together, so myDao is non-null only
        // when daoSession is.
        myDao = daoSession != null ? daoSession.getNoteDao() : null;
    }

    /**
     * Get the note identifier.
     *
     * @return The id for the note.
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * Set the note identifier.
     *
     * @param id The new id for the note.
     */
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Get the note comment.
     *
     * @return The comment of the note.
     */
    public String getComment() {
        return comment;
    }

    /**
     * Set the comment of the note.
     *
     * @param comment New comment for the note.
     */
    public void setComment(final String comment) {
        this.comment = comment;
    }

    /**
     * Get the date of the note.
     *
     * @return The date of the note.
     */
    public Date getDate() {
        return date;
    }

    /**
     * Set the date of the note.
     *
     * @param date New date for the note.
     */
    public void setDate(final NonUTCDate date) {
        this.date = date;
    }

    /**
     * Method for know if a note is favourite or not.
     *
     * @return The favourite flag of the note.
     */
    public Boolean getFavourite() {
        return favourite;
    }

    /**
     * Set the boolean for the favourites notes.
     *
     * @param favourite True in case of favourite note or false in other case.
     */
    public void setFavourite(final Boolean favourite) {
        this.favourite = favourite;
    }

    /**
     * Get the html text of the note.
     *
     * @return The html text.
     */
    public String getHtmlText() {
        return htmlText;
    }

    /**
     * Update the html text of the note.
     *
     * @param htmlText Html text of the note.
     */
    public void setHtmlText(final String htmlText) {
        this.htmlText = htmlText;
    }

    /**
     * Get the text of the note.
     *
     * @return The text of the note.
     */
    public String getText() {
        return text;
    }

    /**
     * Update the note's text.
     *
     * @param text New text for the note.
     */
    public void setText(final String text) {
        this.text = text;
    }

    /**
     * Get the title of the note.
     *
     * @return The title of the note.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Update the title of the note.
     *
     * @param title New title for the note.
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Get the type of the note.
     *
     * @return The type of the note.
     */
    public Integer getType() {
        return type;
    }

    /**
     * Update the type of the note.
     *
     * @param type New type for the note.
     */
    public void setType(final Integer type) {
        this.type = type;
    }

    /**
     * Get the date of the diary note.
     *
     * @return The date of the diary note.
     */
    public Date getDiaryDate() {
        return diaryDate;
    }

    /**
     * Update the date of the diary note.
     *
     * @param diaryDate New date for the diary note.
     */
    public void setDiaryDate(final Date diaryDate) {
        this.diaryDate = diaryDate;
    }

    /**
     * Get the group identifier to which belongs the note.
     *
     * @return The group identifier of the note.
     */
    public Long getGroupId() {
        return groupId;
    }

    /**
     * Set the group identifier to which belongs the note.
     *
     * @param groupId New id for the group of the note.
     */
    public void setGroupId(final Long groupId) {
        this.groupId = groupId;
    }

    /**
     * Get the student group identifier to which belongs the note.
     *
     * @return The student group identifier of the note.
     */
    public Long getStudentGroupId() {
        return studentGroupId;
    }

    /**
     * Set the student group identifier to which belongs the note.
     *
     * @param studentGroupId New id for the student group of the note.
     */
    public void setStudentGroupId(final Long studentGroupId) {
        this.studentGroupId = studentGroupId;
    }

    /**
     * Get the event identifier to which belongs the note.
     *
     * @return The event identifier of note.
     */
    public Long getEventId() {
        return eventId;
    }

    /**
     * Set the event identifier to which belongs the note.
     *
     * @param eventId New id for the event of the note.
     */
    public void setEventId(final Long eventId) {
        this.eventId = eventId;
    }

    /**
     * Get the guid of the object.
     *
     * @return Guid of the object.
     */
    @Override
    public String getGuid() {
        return guid;
    }

    /**
     * Set the guid of the object.
     *
     * @param guid New guid for the object.
     */
    @Override
    public void setGuid(final String guid) {
        this.guid = guid;
    }

    /**
     * Get counter number from synchronization process.
     *
     * @return Counter for the object.
     */
    @Override
    public Integer getCounterLastupdate() {
        return counterLastupdate;
    }

    /**
     * Set the counter to know the object last operation.
     *
     * @param counterLastupdate New value for counterLastupdate.
     */
    @Override
    public void setCounterLastupdate(final Integer counterLastupdate) {
        this.counterLastupdate = counterLastupdate;
    }

    /**
     * Get the deleted value for any object.
     *
     * @return Deleted value for any object.
     */
    @Override
    public Integer getDeleted() {
        return deleted;
    }

    /**
     * Set the value for deleted property.
     *
     * @param deleted New value for deleted.
     */
    @Override
    public void setDeleted(final Integer deleted) {
        this.deleted = deleted;
    }

    /**
     * Get date for last update register.
     *
     * @return Date for last update register.
     */
    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Set the date to last update register.
     *
     * @param updatedAt New date for last update register.
     */
    @Override
    public void setUpdatedAt(final Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Get the value of the boolean for know if a object is template or not.
     *
     * @return True if the object is template or false in other case.
     */
    public Boolean getIsTemplate() {
        // A null stored value reads as false.
        return isTemplate == null ? false : isTemplate;
    }

    /**
     * Set the value of the boolean for know if a object is template.
     *
     * @param isTemplate New value for know if a object is template.
     */
    public void setIsTemplate(final Boolean isTemplate) {
        this.isTemplate = isTemplate;
    }

    /**
     * Get the identifier of the folder.
     *
     * @return The identifier of the folder.
     */
    public Long getFolderId() {
        return folderId;
    }

    /**
     * Set the identifier of the folder.
     *
     * @param folderId New identifier for the folder.
     */
    public void setFolderId(final Long folderId) {
        this.folderId = folderId;
    }

    /**
     * Get a group to which belongs a note.
     *
     * @return A group object to which belongs the note.
     */
    public Group getGroup() {
        // The loaded group is cached against the id it was loaded for and reloaded when groupId
        // changes. A null id never counts as cached, so it queries on every call. A session is
        // needed only on a cache miss; without one, this throws DaoException.
        Long __key = this.groupId;
        if (group__resolvedKey == null || !group__resolvedKey.equals(__key)) {
            DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Group groupNew = daoSession.getGroupDao().load(__key);
            synchronized (this) {
                group = groupNew;
                group__resolvedKey = __key;
            }
        }
        return group;
    }

    /**
     * Set the group to which belongs the note.
     *
     * @param group The new group for the note.
     */
    public void setGroup(final Group group) {
        // Sets the object, id and cache key together, so the next getGroup() returns this object
        // without querying.
        synchronized (this) {
            this.group = group;
            groupId = group == null ? null : group.getId();
            group__resolvedKey = groupId;
        }
    }

    /**
     * Get a student group to which belongs a note.
     *
     * @return A student group object to which belongs the note.
     */
    public StudentGroup getStudentGroup() {
        Long __key = this.studentGroupId;
        if (studentGroup__resolvedKey == null || !studentGroup__resolvedKey.equals(__key)) {
            DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StudentGroup studentGroupNew = daoSession.getStudentGroupDao().load(__key);
            synchronized (this) {
                studentGroup = studentGroupNew;
                studentGroup__resolvedKey = __key;
            }
        }
        return studentGroup;
    }

    /**
     * Set the student group to which belongs the note.
     *
     * @param studentGroup The new student group for the note.
     */
    public void setStudentGroup(final StudentGroup studentGroup) {
        synchronized (this) {
            this.studentGroup = studentGroup;
            studentGroupId = studentGroup == null ? null : studentGroup.getId();
            studentGroup__resolvedKey = studentGroupId;
        }
    }

    /**
     * Get a event to which belongs a note.
     *
     * @return A event object to which belongs the note.
     */
    public Event getEvent() {
        Long __key = this.eventId;
        if (event__resolvedKey == null || !event__resolvedKey.equals(__key)) {
            DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Event eventNew = daoSession.getEventDao().load(__key);
            synchronized (this) {
                event = eventNew;
                event__resolvedKey = __key;
            }
        }
        return event;
    }

    /**
     * Set the event to which belongs the note.
     *
     * @param event The new event for the note.
     */
    public void setEvent(final Event event) {
        synchronized (this) {
            this.event = event;
            eventId = event == null ? null : event.getId();
            event__resolvedKey = eventId;
        }
    }

    /**
     * Get a folder to which belongs a note.
     *
     * @return A folder object to which belongs the note.
     */
    public Folder getFolder() {
        Long __key = this.folderId;
        if (folder__resolvedKey == null || !folder__resolvedKey.equals(__key)) {
            DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Folder folderNew = daoSession.getFolderDao().load(__key);
            synchronized (this) {
                folder = folderNew;
                folder__resolvedKey = __key;
            }
        }
        return folder;
    }

    /**
     * Set the folder to which belongs the note.
     *
     * @param folder The new folder for the note.
     */
    public void setFolder(final Folder folder) {
        synchronized (this) {
            this.folder = folder;
            folderId = folder == null ? null : folder.getId();
            folder__resolvedKey = folderId;
        }
    }

    /**
     * Get to-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     *
     * @return The list of labels of the note.
     */
    public List<Label> getLabelList() {
        // Lazily loaded on first access and after resetLabelList(). The query runs outside the
        // lock, so two threads may both query, but only the first result is kept.
        if (labelList == null) {
            DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<Label> labelListNew = daoSession.getLabelDao()._queryNote_LabelList(id);
            synchronized (this) {
                if (labelList == null) {
                    labelList = labelListNew;
                }
            }
        }
        return labelList;
    }

    /**
     * Reset to-many relationship, so next get call will query the database.
     */
    public synchronized void resetLabelList() {
        labelList = null;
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

    /**
     * Convenient call for {@link NoteDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    @Override
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // The note is deleted before its labels and note file relations. resurrect() and
        // hardDelete() handle relations first. myDao is derived from daoSession, so passing this
        // check means the relationship methods can use daoSession.
        myDao.delete(this);
        deleteRelationships();
    }

    /**
     * Convenient call for {@link NoteDao#resurrect(Object)}.
     * Entity must attached to an entity context.
     */
    @Override
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        resurrectRelationships();
        myDao.resurrect(this);
    }

    /**
     * Convenient call for {@link AdditioBaseDao#hardDelete(Object)}.
     * Entity must attached to an entity context.
     */
    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    /**
     * Just get the number of notes in data base.
     *
     * @param daoSession Session for data base.
     * @param diaryNotes True to count diary notes, false to count the other notes.
     * @return Number of diary or non diary notes.
     */
    public static int getNotesCount(DaoSession daoSession, Boolean diaryNotes) {
        int total = 0;

        if (daoSession != null) {
            QueryBuilder<Note> builder = daoSession.getNoteDao().queryBuilder();
            if (diaryNotes) {
                builder.where(NoteDao.Properties.Type.eq(NOTE_DAIRY_TYPE));
            } else {
                // Because SQL compares NULL as unknown, notes whose type is NULL are counted by
                // neither branch. diaryNotes is unboxed and must be non-null. Deleted notes are
                // included.
                builder.where(NoteDao.Properties.Type.notEq(NOTE_DAIRY_TYPE));
            }
            List<Note> notes = builder.list();

            ArrayList<Note> anotations = new ArrayList<Note>(notes);
            total = anotations.size();
        } else {
            throw new DaoException("Entity is detached from DAO context");
        }

        return total;
    }

    /**
     * Returns notes that are not templates and have no group, with isTemplate NULL counting as not
     * a template.
     */
    public static ArrayList<Note> getDefaultTypeNotesList(DaoSession daoSession) {
        String strAux = " (T.'IS_TEMPLATE' IS NULL OR T.'IS_TEMPLATE' = 0) AND T.'GROUP_ID' IS NULL";
        return getNotesQuery(daoSession, strAux, new ArrayList<>());
    }

    /**
     * Same as getDefaultTypeNotesList, limited to notes outside any folder.
     */
    public static ArrayList<Note> getDefaultTypeNotesListWithoutFolders(DaoSession daoSession) {
        String strAux = " (T.'IS_TEMPLATE' IS NULL OR T.'IS_TEMPLATE' = 0) AND T.'GROUP_ID' IS NULL AND T.'FOLDER_ID' IS NULL";
        return getNotesQuery(daoSession, strAux, new ArrayList<>());
    }

    public int getNumberOfRelatedFiles(Context context) {
        List<FileRelation> fileRelationList = FileRelation.getFileRelationsForRelatedObjectGuid(context, getGuid(), null);
        // A null list counts as zero related files.
        if (fileRelationList != null) {
            return fileRelationList.size();
        } else return 0;
    }


    @Override
    public <S extends AdditioBaseDao<Note, Long>> S getEntityDao(DaoSession session) {
        return (S) session.getNoteDao();
    }

    /**
     * Removes the labels with this note's id and the file relations of type TYPE_NOTE that point
     * at this guid. It uses daoSession directly, so the note must be attached.
     */
    @Override
    public void hardDeleteRelationships() {
        List<Label> list = daoSession.getLabelDao().syncQueryBuilder().where(LabelDao.Properties.NoteId.eq(getId())).build().list();
        for (Label label : list) {
            label.hardDelete();
        }
        List<FileRelation> list2 = daoSession.getFileRelationDao().syncQueryBuilder()
                .where(FileRelationDao.Properties.Type.eq(FileRelation.TYPE_NOTE), FileRelationDao.Properties.RelatedObjectGuid.eq(getGuid()))
                .build().list();
        for (FileRelation fileRelation : list2) {
            fileRelation.hardDelete();
        }
    }

    @Override
    public void deleteRelationships() {
        List<Label> list = daoSession.getLabelDao().syncQueryBuilder().where(LabelDao.Properties.NoteId.eq(getId())).build().list();
        for (Label label : list) {
            label.delete();
        }
        List<FileRelation> list2 = daoSession.getFileRelationDao().queryBuilder()
                .where(FileRelationDao.Properties.Type.eq(FileRelation.TYPE_NOTE), FileRelationDao.Properties.RelatedObjectGuid.eq(getGuid()))
                .build().list();
        for (FileRelation fileRelation : list2) {
            fileRelation.delete();
        }
    }

    @Override
    public void resurrectRelationships() {

    }

    @Override
    public List<Note> getSynchronizationList(Synchronization synchronization, String orderBy, int limit, String groupGuid,
                                       int counterLastupdateIni, int counterLastupdateFin) {
        return synchronization.getNoteList(orderBy, limit, groupGuid, counterLastupdateIni, counterLastupdateFin);
    }

    /**
     * A null id means the note has not been stored yet.
     */
    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        if (id != null) {
            daoSession.getNoteDao().update(this);
        } else {
            daoSession.getNoteDao().insert(this);
        }
    }

    /**
     * Copies only content fields plus deleted and isTemplate. The id, guid, sync counter,
     * updatedAt and relation ids stay local. Relations are handled by updateRelationsFromEntity.
     */
    @Override
    public void updateFieldsFromEntity(Note entity) {
        this.comment = entity.comment;
        this.date = entity.date;
        this.favourite = entity.favourite;
        this.htmlText = entity.htmlText;
        this.text = entity.text;
        this.title = entity.title;
        this.type = entity.type;
        this.diaryDate = entity.diaryDate;
        this.deleted = entity.deleted;
        this.isTemplate = entity.isTemplate;
    }

    /**
     * Maps the incoming entity's guids to local ids. When a guid has no local match, the current
     * id is kept. A null folder guid clears folderId, but null group, event or student group guids
     * leave their ids unchanged.
     */
    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, Note entity) {
        if (entity.groupGuid != null) {
            List<Group> list = daoSession.getGroupDao().syncQueryBuilder().where(GroupDao.Properties.Guid.eq(entity.groupGuid)).list();
            if (list.size() > 0) {
                this.groupId = list.get(0).getId();
            }
        }
        if (entity.eventGuid != null) {
            // The event is looked up through GroupLessonsDao's Guid column name, so that name has
            // to match the event table's.
            List<Event> list = daoSession.getEventDao().syncQueryBuilder().where(GroupLessonsDao.Properties.Guid.eq(entity.eventGuid)).list();
            if (list.size() > 0) {
                this.eventId = list.get(0).getId();
            }
        }
        if (entity.studentGroupGuid != null) {
            List<StudentGroup> list = daoSession.getStudentGroupDao().syncQueryBuilder().where(StudentGroupDao.Properties.Guid.eq(entity.studentGroupGuid)).list();
            if (list.size() > 0) {
                this.studentGroupId = list.get(0).getId();
            }
        }
        if (entity.folderGuid != null) {
            List<Folder> list = daoSession.getFolderDao().syncQueryBuilder().where(FolderDao.Properties.Guid.eq(entity.folderGuid)).list();
            if (list.size() > 0) {
                this.folderId = list.get(0).getId();
            }
        } else this.folderId = null;
    }

    /**
     * Reverse of updateRelationsFromEntity: fills the guid fields from the local ids so they can
     * be sent. A null id or a missing row leaves the previous guid in place.
     */
    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        if (this.groupId != null) {
            List<Group> list = daoSession.getGroupDao().syncQueryBuilder().where(GroupDao.Properties.Id.eq(this.groupId)).list();
            if (list.size() > 0) {
                this.groupGuid = list.get(0).getGuid();
            }
        }
        if (this.eventId != null) {
            List<Event> list = daoSession.getEventDao().syncQueryBuilder().where(GroupLessonsDao.Properties.Id.eq(this.eventId)).list();
            if (list.size() > 0) {
                this.eventGuid = list.get(0).getGuid();
            }
        }
        if (this.studentGroupId != null) {
            List<StudentGroup> list = daoSession.getStudentGroupDao().syncQueryBuilder().where(StudentGroupDao.Properties.Id.eq(this.studentGroupId)).list();
            if (list.size() > 0) {
                this.studentGroupGuid = list.get(0).getGuid();
            }
        }
        Folder parentFolder = Folder.getEntityById(daoSession, new Folder(), this.getFolderId(), true);
        if (parentFolder != null) {
            this.folderGuid = parentFolder.getGuid();
        }
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization syncThread, int counter_ini,
                                         String orderBy, String groupGuid, List<Note> entityList) {
        // Before handing the list to the sync thread, each entry is repaired. Diary dates are
        // snapped to a UTC midnight, and notes with no title or no date are deleted. Deleted notes
        // stay in the list. getType() is unboxed, so every entity must have a non-null type.
        for (Note entity : entityList) {
            if (entity.getType().equals(Note.NOTE_DAIRY_TYPE) && entity.getDiaryDate() != null) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTime(entity.getDiaryDate());
                // Hours are rounded to the nearest UTC day in whole hours. For example, 13:00 on
                // the 4th becomes 00:00 on the 5th, and 11:00 on the 4th becomes 00:00 on the 4th.
                // Only the hour is set, so 23:30 becomes 00:30 on the next day. Any time within
                // hour 0 is left untouched.
                if (calendar.get(Calendar.HOUR_OF_DAY) != 0) {
                    if (calendar.get(Calendar.HOUR_OF_DAY) >= 12) {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                    }

                    entity.setDiaryDate(calendar.getTime());
                }
            }

            //Arreglar fecha y title vacíos
            if (TextUtils.isEmpty(entity.getTitle()) || entity.getDate() == null) {
                entity.setTitle("title");
                entity.setDate(new NonUTCDate(entity.getUpdatedAt()));
                entity.delete();
            }

        }

        syncThread.updateNoteList(counter_ini, orderBy, groupGuid, entityList);
    }

    /**
     * These names must match the relation field names exactly, since they list the fields left out
     * of serialization.
     */
    public static List<String> getNotSerializableFields() {
        List<String> list = new ArrayList<>();
        list.add("group");
        list.add("studentGroup");
        list.add("event");
        list.add("folder");
        list.add("labelList");

        return list;
    }

    @Override
    public String getBreadcrumbName() {
        String name = "";
        // The type is unboxed and the title is dereferenced, so a null type or title throws. A
        // diary note without a date yields an empty name. The month abbreviation follows the
        // default locale.
        if (getType() == NOTE_DAIRY_TYPE) { //Diary note
            DateFormat df = new SimpleDateFormat("dd MMM yy");
            if (getDiaryDate() != null) {
                name = df.format(getDiaryDate());
            }
        } else {
            if (getTitle().length() != 0) {
                name = getTitle();
            }
        }
        return name;
    }

    @Override
    public List<String> getBreadcrumbs() {

        List<String> breadcrumbs = new ArrayList<>();
        breadcrumbs.add(getBreadcrumbName());

        // All three relations are resolved before choosing, with the event first, then the group,
        // then the student group. A detached note throws here whenever any of these ids is null,
        // because a null id is never treated as cached.
        Event event = getEvent();
        Group group = getGroup();
        StudentGroup studentGroup = getStudentGroup();

        if (event != null) {
            breadcrumbs.addAll(event.getBreadcrumbs());
        } else if (group != null) {
            breadcrumbs.addAll(group.getBreadcrumbs());
        } else if (studentGroup != null) {
            breadcrumbs.addAll(studentGroup.getBreadcrumbs());
        }
        return breadcrumbs;
    }

    @Override
    public Integer getBreadcrumbColor() {
        // Stays 0 when the note has no event, group or student group.
        Integer color = 0;
        Event event = getEvent();
        Group group = getGroup();
        StudentGroup studentGroup = getStudentGroup();

        if (event != null) {
            color = event.getBreadcrumbColor();
        } else if (group != null) {
            color = group.getBreadcrumbColor();
        } else if (studentGroup != null) {
            color = studentGroup.getBreadcrumbColor();
        }

        return color;
    }


    /**
     * Get the list of note templates.
     * @param context Context to which the method is called from.
     * @return List of note templates.
     */
    public static List<Note> getTemplates(final Context context) {
        // The application context must be an AppCommons. Templates still pass the type, event,
        // group and deleted filters of getNotesQuery.
        DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        String strAux = " T.'IS_TEMPLATE' = 1";
        return getNotesQuery(daoSession, strAux, new ArrayList<>());
    }

    /**
     * Builds a raw WHERE clause over the note table, aliased T, for the list queries. It only
     * returns rows that are not deleted and have no event. A grouped note is returned only when
     * its group row exists with STATUS 0. whereCondition is pasted into the SQL as text, not bound
     * as a parameter, and is joined with AND. Throws DaoException when daoSession is null.
     */
    private static ArrayList<Note> getNotesQuery(DaoSession daoSession, String whereCondition, List<Object> additionalParams) {
        if (daoSession != null) {
            NoteDao noteDao = daoSession.getNoteDao();
            ArrayList<Note> lista = null;

            List<Object> params = new ArrayList<>();
            params.add("Groups");
            params.add(Constants.NOTE_TYPE_NORMAL);
            params.add(0);
            // The format arguments are positional: table name, note type, group status. Entries of
            // additionalParams are inserted right after the table name, ahead of the type and
            // status.
            params.addAll(1, additionalParams);

            String query = String.format(Locale.getDefault(),
                    "LEFT JOIN %s G ON T.'GROUP_ID' = G.'_id' " +
                            "WHERE T.'TYPE' = %s AND T.'EVENT_ID' IS NULL " +
                            (TextUtils.isEmpty(whereCondition) ? "" : "AND " + whereCondition + " ") +
                            "AND (T.'GROUP_ID' IS NULL OR (T.'GROUP_ID' IS NOT NULL AND T.'GROUP_ID' = G.'_id' AND G.'STATUS' = %d))" +
                            " AND T.'DELETED' = 0", params.toArray());

            Query q = noteDao.queryRawCreate(query);
            List<Note> notes = q.list();

            lista = new ArrayList<Note>(notes);

            return lista;
        } else {
            throw new DaoException("Entity is detached from DAO context");
        }
    }


    @Override
    public NoteDao getDao(final Context context) {
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getNoteDao();
    }

    /**
     * Matching ignores case. This loads the label list if needed, so a detached note throws
     * DaoException. A label with a null name throws.
     */
    public boolean hasLabelByName(final String name) {
        Collection col = Collections2.filter(getLabelList(), new Predicate<Label>() {
            @Override
            public boolean apply(Label label) {
                return label.getName().equalsIgnoreCase(name);
            }
        });

        return col.size() > 0;
    }

    /**
     * Makes the stored labels match the given list by name, ignoring case. Names that are missing
     * get a new copy linked to this note, and stored labels whose name is absent are deleted. Does
     * nothing when the note is detached or has no id yet.
     */
    public void mergeLabels(final Context context, List<Label> labels) {
        if (daoSession != null && getId() != null) {
            // Incluir las nuevas
            for (Label label : labels) {
                // Matching is against the list as loaded before this loop. Labels inserted here
                // are not seen until resetLabelList().
                if (!hasLabelByName(label.getName())) {
                    Label newLabel = new Label(label);
                    newLabel.setNote(this);
                    newLabel.getDao(context).insert(newLabel);
                }
            }

            // Borrar las que ya no existen
            resetLabelList();
            for (final Label oldLabel : getLabelList()) {
                Collection col = Collections2.filter(labels, new Predicate<Label>() {
                    @Override
                    public boolean apply(Label label) {
                        return label.getName().equalsIgnoreCase(oldLabel.getName());
                    }
                });

                if (col.size() == 0) {
                    oldLabel.getDao(context).delete(oldLabel);
                }
            }
            // Leaves the list unloaded so the next getLabelList() reflects the deletions.
            resetLabelList();
        }
    }

    public List<FileRelation> getRelatedFiles(Context context) {
        return FileRelation.getFileRelationsForRelatedObjectGuid(context, getGuid(), null);
    }

    /**
     * Query the number of notes in data base.
     *
     * @param daoSession          Session for data base.
     * @param diaryNotes          True to count diary notes, false to count default notes.
     * @param withDeleted         Flag to know if search also deleted notes.
     * @param withoutSampleGroups If false, notes from sample groups are excluded.
     * @return Number of existing notes.
     */
    public static int getNoteCount(DaoSession daoSession, Boolean diaryNotes, Boolean withDeleted, Boolean withoutSampleGroups) {
        // Counts only the exact type: 1 for default notes, 2 for diary notes. This differs from
        // getNotesCount, where rows of any other non-null type count as non-diary. All three flags
        // are unboxed and must be non-null.
        String sql = "";
        // Despite its name, a false withoutSampleGroups adds the join and excludes notes whose
        // group has IsSample set. Notes with no group are kept by the IS NULL test.
        if (!withoutSampleGroups) {
            sql = " LEFT JOIN Groups G "
                    + "ON G." + GroupDao.Properties.Id.columnName + " = T. " + EventDao.Properties.GroupId.columnName;
        }
        sql += " WHERE T." + NoteDao.Properties.Type.columnName + " = " + (diaryNotes ? NOTE_DAIRY_TYPE : NOTE_DEFAULT_TYPE);
        if (!withoutSampleGroups) {
            sql += " AND (G." + GroupDao.Properties.IsSample.columnName + " = 0 OR "
                    + "G." + GroupDao.Properties.IsSample.columnName + " IS NULL)";
        }
        sql += !withDeleted ? " AND T." + EventDao.Properties.Deleted.columnName + " = 0" : "";

        Query query = daoSession.getNoteDao().queryRawCreate(sql);

        List<Note> list = query.list();
        return new ArrayList<Note>(list).size();
    }

    /**
     * Query the diary notes list
     *
     * @param daoSession Session for data base.
     */
    public  static QueryBuilder<Note> queryDiaryNotesList(DaoSession daoSession) {
        // The guid is a tie-breaker, so notes on the same diary date keep a stable order.
        return daoSession.getNoteDao().queryBuilder()
                .where(NoteDao.Properties.Type.eq(Note.NOTE_DAIRY_TYPE))
                .orderAsc(NoteDao.Properties.DiaryDate, NoteDao.Properties.Guid);
    }

    /**
     * Query the diary notes list
     *
     * @param daoSession Session for data base.
     * @param minDate The minimum date it searches from.
     * @param maxDate The maximum date it searches to.
     */
    public  static QueryBuilder<Note> queryDiaryNotesListBetweenDates(DaoSession daoSession, Date minDate, Date maxDate) {
        // BETWEEN includes both bounds. This condition is combined with the diary type filter.
        return queryDiaryNotesList(daoSession).where(NoteDao.Properties.DiaryDate.between(minDate, maxDate))
                .orderAsc(NoteDao.Properties.DiaryDate, NoteDao.Properties.Guid);
    }
}
