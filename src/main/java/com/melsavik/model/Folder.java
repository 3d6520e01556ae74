package com.melsavik.model;

import android.content.Context;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Synchronization;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

public class Folder extends AdditioSuperClass<Folder> implements Serializable {

    private Long id;
    private String name;
    private Boolean open;
    private Integer position;
    private Integer type;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;
    private Long folderId;
    private Folder folder;
    private List<Folder> folderList;
    private List<MarkType> markTypeList;
    private List<Rubric> rubricList;
    private List<ConditionalValue> conditionalValueList;
    private List<Group> groupList;
    private List<Note> noteList;
    private List<File> fileList;
    private List<SkillGroup> skillGroupList;
    private List<StandardGroup> standardGroupList;

    /**
     * This holds the parent's guid for synchronization. It is not set by any constructor and is
     * filled by updateRelationsGuid.
     */
    private String folderGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient FolderDao myDao;

    /**
     * This holds the folderId that the cached folder was loaded for. getFolder compares against it
     * to detect a changed parent id.
     */
    private Long folder__resolvedKey;


    public Folder() {
    }

    public Folder(Long id) {
        this.id = id;
    }

    public Folder(Long id, String name, Boolean open, Integer position, Integer type, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt, Long folderId) {
        this.id = id;
        this.name = name;
        this.open = open;
        this.position = position;
        this.type = type;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.folderId = folderId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Clearing the session also clears myDao, so update, refresh and the delete calls throw
        // until a session is set again.
        myDao = daoSession != null ? daoSession.getFolderDao() : null;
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

    public Boolean getOpen() {
        return open;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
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

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    /** To-one relationship, resolved on first access. */
    public Folder getFolder() {
        // The parent is reloaded whenever folderId differs from the key it was last resolved for,
        // so changing folderId through setFolderId takes effect on the next call. With a null
        // folderId the resolved key stays null, so every call goes back to the DAO.
        Long __key = this.folderId;
        if (folder__resolvedKey == null || !folder__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Folder folderNew = daoSession.getFolderDao().load(__key);
            // The load runs outside the lock. Only publishing the result and its key is
            // synchronized, so the cached folder and its key always change together.
            synchronized (this) {
                folder = folderNew;
            	folder__resolvedKey = __key;
            }
        }
        return folder;
    }

    public void setFolder(Folder folder) {
        synchronized (this) {
            this.folder = folder;
            // Setting a parent copies its id and marks it resolved, so getFolder returns this
            // object without a query. A parent that has not been inserted yet gives a null
            // folderId.
            folderId = folder == null ? null : folder.getId();
            folder__resolvedKey = folderId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Folder> getFolderList() {
        if (folderList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock and may run twice under contention. The re-check
            // below keeps the first list stored, so concurrent callers end up sharing one cached
            // instance.
            List<Folder> folderListNew = daoSession.getFolderDao()._queryFolder_FolderList(id);
            synchronized (this) {
                if(folderList == null) {
                    folderList = folderListNew;
                }
            }
        }
        return folderList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetFolderList() {
        folderList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<MarkType> getMarkTypeList() {
        if (markTypeList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<MarkType> markTypeListNew = daoSession.getMarkTypeDao()._queryFolder_MarkTypeList(id);
            synchronized (this) {
                if(markTypeList == null) {
                    markTypeList = markTypeListNew;
                }
            }
        }
        return markTypeList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMarkTypeList() {
        markTypeList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Rubric> getRubricList() {
        if (rubricList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<Rubric> rubricListNew = daoSession.getRubricDao()._queryFolder_RubricList(id);
            synchronized (this) {
                if(rubricList == null) {
                    rubricList = rubricListNew;
                }
            }
        }
        return rubricList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetRubricList() {
        rubricList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ConditionalValue> getConditionalValueList() {
        if (conditionalValueList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<ConditionalValue> conditionalValueListNew = daoSession.getConditionalValueDao()._queryFolder_ConditionalValueList(id);
            synchronized (this) {
                if(conditionalValueList == null) {
                    conditionalValueList = conditionalValueListNew;
                }
            }
        }
        return conditionalValueList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetConditionalValueList() {
        conditionalValueList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Group> getGroupList() {
        if (groupList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<Group> groupListNew = daoSession.getGroupDao()._queryFolder_GroupList(id);
            synchronized (this) {
                if(groupList == null) {
                    groupList = groupListNew;
                }
            }
        }
        return groupList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetGroupList() {
        groupList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Note> getNoteList() {
        if (noteList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<Note> noteListNew = daoSession.getNoteDao()._queryFolder_NoteList(id);
            synchronized (this) {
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
    public List<File> getFileList() {
        if (fileList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<File> fileListNew = daoSession.getFileDao()._queryFolder_FileList(id);
            synchronized (this) {
                if(fileList == null) {
                    fileList = fileListNew;
                }
            }
        }
        return fileList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetFileList() {
        fileList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<SkillGroup> getSkillGroupList() {
        if (skillGroupList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<SkillGroup> skillGroupListNew = daoSession.getSkillGroupDao()._queryFolder_SkillGroupList(id);
            synchronized (this) {
                if(skillGroupList == null) {
                    skillGroupList = skillGroupListNew;
                }
            }
        }
        return skillGroupList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSkillGroupList() {
        skillGroupList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<StandardGroup> getStandardGroupList() {
        if (standardGroupList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<StandardGroup> standardGroupListNew = daoSession.getStandardGroupDao()._queryFolder_StandardGroupList(id);
            synchronized (this) {
                if(standardGroupList == null) {
                    standardGroupList = standardGroupListNew;
                }
            }
        }
        return standardGroupList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetStandardGroupList() {
        standardGroupList = null;
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // The entity must be attached through __setDaoSession first.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        // The entity must be attached through __setDaoSession first.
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
        // The row goes through the DAO first, and only then are the children unlinked. An
        // exception while unlinking leaves this folder deleted with some children still pointing
        // at it.
        myDao.delete(this);
        deleteRelationships();
    }

    @Override
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Relationships are handled before the row is resurrected, which mirrors delete in reverse
        // order.
        resurrectRelationships();
        myDao.resurrect(this);
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Relationships are handled before the row is removed. Nothing happens to the children
        // here, so they keep their folderId.
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    @Override
    public void deleteRelationships() {
        // Each relation is reset before it is read, so the children come from a fresh query rather
        // than a stale cache. Each child is unlinked and updated on its own. This needs an
        // attached session, or the getters throw DaoException.
        this.resetFolderList();
        List<Folder> folderList = this.getFolderList();
        if (folderList != null && folderList.size() > 0) {
            for (Folder folder : folderList) {
                folder.setFolder(null);
                folder.update();
            }
        }
        this.resetMarkTypeList();
        List<MarkType> markTypeList = this.getMarkTypeList();
        if (markTypeList != null && markTypeList.size() > 0) {
            for (MarkType markType : markTypeList) {
                markType.setFolder(null);
                markType.update();
            }
        }
        this.resetRubricList();
        List<Rubric> rubricList = this.getRubricList();
        if (rubricList != null && rubricList.size() > 0) {
            for (Rubric rubric : rubricList) {
                rubric.setFolder(null);
                rubric.update();
            }
        }
        this.resetConditionalValueList();
        List<ConditionalValue> conditionalValueList = this.getConditionalValueList();
        if (conditionalValueList != null && conditionalValueList.size() > 0) {
            for (ConditionalValue conditionalValue : conditionalValueList) {
                conditionalValue.setFolder(null);
                conditionalValue.update();
            }
        }
        this.resetGroupList();
        List<Group> groupList = this.getGroupList();
        if (groupList != null && groupList.size() > 0) {
            for (Group group : groupList) {
                group.setFolder(null);
                group.update();
            }
        }
        this.resetNoteList();
        List<Note> noteList = this.getNoteList();
        if (noteList != null && noteList.size() > 0) {
            for (Note note : noteList) {
                note.setFolder(null);
                note.update();
            }
        }
        this.resetFileList();
        List<File> fileList = this.getFileList();
        if (fileList != null && fileList.size() > 0) {
            for (File file : fileList) {
                file.setFolder(null);
                file.update();
            }
        }
        this.resetSkillGroupList();
        List<SkillGroup> skillGroupList = this.getSkillGroupList();
        if (skillGroupList != null && skillGroupList.size() > 0) {
            for (SkillGroup skillGroup : skillGroupList) {
                skillGroup.setFolder(null);
                skillGroup.update();
            }
        }
        this.resetStandardGroupList();
        List<StandardGroup> standardGroupList = this.getStandardGroupList();
        if (standardGroupList != null && standardGroupList.size() > 0) {
            for (StandardGroup standardGroup : standardGroupList) {
                standardGroup.setFolder(null);
                standardGroup.update();
            }
        }
    }

    @Override
    public void hardDeleteRelationships() {

    }

    @Override
    public void resurrectRelationships() {

    }

    @Override
    public <S extends AdditioBaseDao<Folder, Long>> S getEntityDao(DaoSession daoSession) {
        return (S) daoSession.getFolderDao();
    }

    @Override
    public FolderDao getDao(Context context) {
        // This requires the application context to be an AppCommons.
        DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        return daoSession.getFolderDao();
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored, so it is inserted. Otherwise the existing row
        // is updated.
        if (this.getId() != null) {
            daoSession.getFolderDao().update(this);
        } else {
            daoSession.getFolderDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(Folder newEntity) {
        // Only these user-editable fields are copied. Guid, counterLastupdate, updatedAt and
        // folderId stay as they are, and the parent is handled by updateRelationsFromEntity.
        this.name = newEntity.name;
        this.open = newEntity.open;
        this.position = newEntity.position;
        this.type = newEntity.type;
        this.deleted = newEntity.deleted;
    }

    @Override
    public List<Folder> getSynchronizationList(Synchronization synchronization, String username, int typeService, String token, int updatedRecords, int totalRecords) {
        return synchronization.getFolderList(username, typeService, token, updatedRecords, totalRecords);
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, Folder folder) {
        // The parent arrives as a guid and is mapped to the local id. A null guid clears the
        // parent. A guid with no local match leaves folderId unchanged, and with several matches
        // the first one wins.
        if(folder.folderGuid != null) {
            List<Folder> folders =  daoSession.getFolderDao().syncQueryBuilder()
                    .where(FolderDao.Properties.Guid.eq(folder.folderGuid))
                    .list();
            // The first matching folder is used as the parent.
            if(folders.size() > 0) {
                this.folderId = folders.get(0).getId();
            }
        } else {
            this.folderId = null;
        }
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int updatedRecords, String username, String guid, List<Folder> folderList) {
        synchronization.updateFolderList(updatedRecords, username, guid, folderList);
    }

    @Override
    public void updateRelationsGuid(DaoSession session) {
        // This is the inverse of updateRelationsFromEntity: the local parent id becomes the guid
        // used in sync. If no parent is found, folderGuid keeps its previous value.
        Folder unwrappedParent = getEntityById(session, new Folder(), this.getFolderId(), true);
        if(unwrappedParent != null) {
            this.folderGuid = unwrappedParent.getGuid();
        }
    }

    public static List<String> getNotSerializableFields() {
        // These names must match the relation field names exactly. The lazily loaded relations are
        // left out, while folderGuid is not listed and so is carried.
        List<String> fieldsNames = new ArrayList<>();
        fieldsNames.add("folder");
        fieldsNames.add("folderList");
        fieldsNames.add("markTypeList");
        fieldsNames.add("rubricList");
        fieldsNames.add("conditionalValueList");
        fieldsNames.add("groupList");
        fieldsNames.add("noteList");
        fieldsNames.add("fileList");
        fieldsNames.add("skillGroupList");
        fieldsNames.add("standardGroupList");
        return fieldsNames;
    }

    public static Folder createDefaultFolder(Context context, Integer folderType, Integer folderPosition, String name) {
        Folder folder = new Folder();
        // A null, empty or whitespace-only name falls back to the placeholder resource.
        if(name== null || name.isEmpty() || name.trim().length() <= 0)
        {
            name = context.getResources().getString(R.string.folders_placeholder);
        }
        folder.setName(name);
        folder.setType(folderType);
        folder.setPosition(folderPosition);
        // New default folders start open and are persisted immediately. The application context
        // must be an AppCommons.
        folder.setOpen(true);

        folder.insertOrUpdate(((AppCommons) context.getApplicationContext()).getDaoSession());
        return folder;
    }

    /**
     * Method to obtain a list of all non-deleted Folders filtered by type
     * @return List of Folders of the given type, ordered by position
     */
    public static ArrayList<Folder> getFolderListByType(DaoSession daoSession, Integer type)
    {
        return new ArrayList<>(
                daoSession.getFolderDao().queryBuilder()
                    .where(FolderDao.Properties.Type.eq(type), FolderDao.Properties.Deleted.eq(0))
                    .orderAsc(FolderDao.Properties.Position, FolderDao.Properties.Guid)
                    .build()
                    .list());
    }

    /**
     * Return all files with role folder related to this folder
     */
    public ArrayList<File> getOwnerFolderFiles() {
        // This works on the already filtered and ordered list, so the result is the role-0 files
        // in position order.
        ArrayList<File> files = new ArrayList<>(
                    Collections2.filter(getFileListOrdered(), new Predicate<File>() {
                        @Override
                        public boolean apply(@Nullable File file) {
                            return file.getRole() != null && file.getRole().intValue() == 0;
                        }
                    }));
        return files;
    }

    public static Folder createSampleFolder(Context context, Group group){
        Folder evaluableFolder = new Folder();
        DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();

        // The sample folder is type 0 at position 0 and starts closed.
        evaluableFolder.setName("Grupo ejemplo");
        evaluableFolder.setType(0);
        evaluableFolder.setPosition(0);
        evaluableFolder.setOpen(false);
        // The folder is inserted first so it has an id before the group is linked to it.
        evaluableFolder.insertOrUpdate(daoSession);

        //Inserting the group into the folder
        group.setFolder(evaluableFolder);
        // The reset makes the next getGroupList query again, so it includes the newly linked
        // group.
        evaluableFolder.resetGroupList();

        daoSession.getFolderDao().update(evaluableFolder);
        daoSession.getGroupDao().update(group);

        return evaluableFolder;
    }

    /**
     * Only lists already loaded into this object are walked. Unlike deleteRelationships, nothing
     * is reset or queried, so a relation never fetched is skipped and its children keep this
     * folder as parent.
     */
    public void removeFolderFromRelationships() {
        removeFolderRelationshipsFromFolders();
        removeFolderRelationshipsFromMarkTypes();
        removeFolderRelationshipsFromRubrics();
        removeFolderRelationshipsFromConditionalValues();
        removeFolderRelationshipsFromGroups();
        removeFolderRelationshipsFromNotes();
        removeFolderRelationshipsFromFiles();
        removeFolderRelationshipsFromSkillGroups();
        removeFolderRelationshipsFromStandardGroups();
    }

    private void removeFolderRelationshipsFromStandardGroups() {
        if (standardGroupList != null) {
            for (StandardGroup standardGroup : standardGroupList) {
                standardGroup.setFolder(null);
                standardGroup.update();
            }
        }
    }

    private void removeFolderRelationshipsFromSkillGroups() {
        if (skillGroupList != null) {
            for (SkillGroup skillGroup : skillGroupList) {
                skillGroup.setFolder(null);
                skillGroup.update();
            }
        }
    }

    private void removeFolderRelationshipsFromFiles() {
        if (fileList != null) {
            for (File file : fileList) {
                file.setFolder(null);
                file.update();
            }
        }
    }

    private void removeFolderRelationshipsFromNotes() {
        if (noteList != null) {
            for (Note note : noteList) {
                note.setFolder(null);
                note.update();
            }
        }
    }

    private void removeFolderRelationshipsFromGroups() {
        if (groupList != null) {
            for (Group group : groupList) {
                group.setFolder(null);
                group.update();
            }
        }
    }

    private void removeFolderRelationshipsFromConditionalValues() {
        if (conditionalValueList != null) {
            for (ConditionalValue conditionalValue : conditionalValueList) {
                conditionalValue.setFolder(null);
                conditionalValue.update();
            }
        }
    }

    private void removeFolderRelationshipsFromRubrics() {
        if (rubricList != null) {
            for (Rubric rubric : rubricList) {
                rubric.setFolder(null);
                rubric.update();
            }
        }
    }

    private void removeFolderRelationshipsFromMarkTypes() {
        if (markTypeList != null) {
            for (MarkType markType : markTypeList) {
                markType.setFolder(null);
                markType.update();
            }
        }
    }

    private void removeFolderRelationshipsFromFolders() {
        if (folderList != null) {
            for (Folder folder : folderList) {
                folder.setFolder(null);
                folder.update();
            }
        }
    }


    /**
     * Method to get a list containing all the groups in the folder ordered by the date of opening or by position
     */
    public List<Group> getGroupListOrdered(final boolean sortLastOpened) {
        // The reset forces a fresh query, so groups linked since the last read are included.
        resetGroupList();
        List<Group> groupList = getGroupList();

        //Sorting the list of groups
        Collections.sort(groupList, new Comparator<Group>() {
            @Override
            public int compare(Group lhs, Group rhs) {
                //Sort by last opened (most recent first) if requested, else by position
                if(!sortLastOpened)
                {
                    // Comparing with > unboxes both positions, so every group needs a non-null
                    // position and guid. Equal positions fall back to the guid, which keeps the
                    // order stable across queries. With positions 2, 1, 1 and guids "b", "a", the
                    // result is position 1 "a", position 1 "b", then position 2.
                    if (lhs.getPosition() > rhs.getPosition())
                        return 1;
                    else if (lhs.getPosition().equals(rhs.getPosition()))
                        return lhs.getGuid().compareTo(rhs.getGuid());
                    else
                        return -1;
                }
                else
                {
                    // Groups never opened go last, ordered by guid. Opened groups are newest
                    // first. With A at 10:00, B at 12:00 and C never opened, the order is B, A, C.
                    if (lhs.getLastOpened() == null) {
                        if (rhs.getLastOpened() == null) {
                            return lhs.getGuid().compareTo(rhs.getGuid());
                        }
                        return 1;
                    }
                    if (rhs.getLastOpened() == null)
                        return -1;
                    if (lhs.getLastOpened().before(rhs.getLastOpened()))
                        return 1;
                    else if (lhs.getLastOpened().equals(rhs.getLastOpened()))
                        return lhs.getGuid().compareTo(rhs.getGuid());
                    else
                        return -1;
                }
            }
        });

        return groupList;
    }

    /**
     * Method to get a list containing all the mark types in the folder ordered by position
     */
    public List<MarkType> getMarkTypeListOrdered() {
        resetMarkTypeList();
        List<MarkType> markTypeList = getMarkTypeList();

        //Sorting the list of mark types
        Collections.sort(markTypeList, new Comparator<MarkType>() {
            @Override
            public int compare(MarkType lhs, MarkType rhs) {

                if (lhs.getPosition() > rhs.getPosition())
                    return 1;
                else if (lhs.getPosition().equals(rhs.getPosition()))
                    return lhs.getGuid().compareTo(rhs.getGuid());
                else
                    return -1;

            }
        });

        return markTypeList;
    }

    /**
     * Method to get a list containing all the rubrics in the folder ordered by position
     */
    public List<Rubric> getRubricListOrdered() {
        resetRubricList();
        List<Rubric> rubricList = getRubricList();

        //Sorting the list of rubrics
        Collections.sort(rubricList, new Comparator<Rubric>() {
            @Override
            public int compare(Rubric lhs, Rubric rhs) {

                if (lhs.getPosition() > rhs.getPosition())
                    return 1;
                else if (lhs.getPosition().equals(rhs.getPosition()))
                    return lhs.getGuid().compareTo(rhs.getGuid());
                else
                    return -1;

            }
        });

        return rubricList;
    }

    /**
     * Method to get a list containing all the files with role folder in the folder ordered by position
     */
    public List<File> getFileListOrdered() {
        resetFileList();

        // This returns a new filtered list, so the cached fileList stays unsorted and still holds
        // files of every role. Only files with role 0 are kept, and they need non-null positions
        // and guids.
        ArrayList<File> fileList = new ArrayList<>(
                    Collections2.filter(getFileList(), new Predicate<File>() {
                        @Override
                        public boolean apply(@Nullable File file) {
                            return file.getRole() != null && file.getRole().intValue() == 0;
                        }
                    }));

        //Sorting the list of files
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {

                if (lhs.getPosition() > rhs.getPosition())
                    return 1;
                else if (lhs.getPosition().equals(rhs.getPosition()))
                    return lhs.getGuid().compareTo(rhs.getGuid());
                else
                    return -1;

            }
        });

        return fileList;
    }

    /**
     * Method to get a list containing all the notes in the folder ordered by date, newest first
     */
    public List<Note> getNoteListOrdered() {
        resetNoteList();
        List<Note> noteList = getNoteList();

        //Sorting the list of notes
        Collections.sort(noteList, new Comparator<Note>() {
            @Override
            public int compare(Note lhs, Note rhs) {
                //Inverse order
                return rhs.getDate().compareTo(lhs.getDate());
            }
        });

        return noteList;
    }

    /**
     * Method to get a list containing all the conditional values in the folder ordered by position
     */
    public List<ConditionalValue> getConditionalValueListOrdered() {
        resetConditionalValueList();
        List<ConditionalValue> conditionalValueList = getConditionalValueList();

        //Sorting the list of conditional values
        Collections.sort(conditionalValueList, new Comparator<ConditionalValue>() {
            @Override
            public int compare(ConditionalValue lhs, ConditionalValue rhs) {

                if (lhs.getPosition() > rhs.getPosition())
                    return 1;
                else if (lhs.getPosition().equals(rhs.getPosition()))
                    return lhs.getGuid().compareTo(rhs.getGuid());
                else
                    return -1;

            }
        });

        return conditionalValueList;
    }

}
