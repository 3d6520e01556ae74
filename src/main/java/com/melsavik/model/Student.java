package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Synchronization;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A student. Students are shared between groups through StudentGroup rows: deleting the last
 * StudentGroup of a student deletes the student, so the student has no dependent rows of its own.
 * The picture is synchronized on its own (PicturesSync), not with the student data.
 */
public class Student extends AdditioSuperClass<Student> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String address1;
    private String address2;
    private java.util.Date birthday;
    private String comments;
    private String email;
    private String name;
    private String surname;
    private String ident;
    private String phone;
    private byte[] picture;
    private String responsible1Email;
    private String responsible1Name;
    private String responsible1Phone;
    private String responsible2Email;
    private String responsible2Name;
    private String responsible2Phone;
    private String guid;
    private Integer counterLastupdate;
    private Integer counterPictureLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;
    private java.util.Date pictureUpdatedAt;


    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient StudentDao myDao;

    private List<StudentGroup> studentGroupList;

    public Student() {
    }

    public Student(Long id) {
        this.id = id;
    }

    public Student(Long id, String address1, String address2, java.util.Date birthday, String comments, String email, String name, String surname, String ident, String phone, byte[] picture, String responsible1Email, String responsible1Name, String responsible1Phone, String responsible2Email, String responsible2Name, String responsible2Phone, String guid, Integer counterLastupdate, Integer counterPictureLastupdate, Integer deleted, java.util.Date updatedAt, java.util.Date pictureUpdatedAt) {
        this.id = id;
        this.address1 = address1;
        this.address2 = address2;
        this.birthday = birthday;
        this.comments = comments;
        this.email = email;
        this.name = name;
        this.surname = surname;
        this.ident = ident;
        this.phone = phone;
        this.picture = picture;
        this.responsible1Email = responsible1Email;
        this.responsible1Name = responsible1Name;
        this.responsible1Phone = responsible1Phone;
        this.responsible2Email = responsible2Email;
        this.responsible2Name = responsible2Name;
        this.responsible2Phone = responsible2Phone;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.counterPictureLastupdate = counterPictureLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.pictureUpdatedAt = pictureUpdatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getStudentDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public java.util.Date getBirthday() {
        return birthday;
    }

    public void setBirthday(java.util.Date birthday) {
        this.birthday = birthday;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public byte[] getPicture() {
        return picture;
    }

    public void setPicture(byte[] picture) {
        this.picture = picture;
    }

    public String getResponsible1Email() {
        return responsible1Email;
    }

    public void setResponsible1Email(String responsible1Email) {
        this.responsible1Email = responsible1Email;
    }

    public String getResponsible1Name() {
        return responsible1Name;
    }

    public void setResponsible1Name(String responsible1Name) {
        this.responsible1Name = responsible1Name;
    }

    public String getResponsible1Phone() {
        return responsible1Phone;
    }

    public void setResponsible1Phone(String responsible1Phone) {
        this.responsible1Phone = responsible1Phone;
    }

    public String getResponsible2Email() {
        return responsible2Email;
    }

    public void setResponsible2Email(String responsible2Email) {
        this.responsible2Email = responsible2Email;
    }

    public String getResponsible2Name() {
        return responsible2Name;
    }

    public void setResponsible2Name(String responsible2Name) {
        this.responsible2Name = responsible2Name;
    }

    public String getResponsible2Phone() {
        return responsible2Phone;
    }

    public void setResponsible2Phone(String responsible2Phone) {
        this.responsible2Phone = responsible2Phone;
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

    public Integer getCounterPictureLastupdate() {
        return counterPictureLastupdate;
    }

    public void setCounterPictureLastupdate(Integer counterPictureLastupdate) {
        this.counterPictureLastupdate = counterPictureLastupdate;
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

    public java.util.Date getPictureUpdatedAt() {
        return pictureUpdatedAt;
    }

    public void setPictureUpdatedAt(java.util.Date pictureUpdatedAt) {
        this.pictureUpdatedAt = pictureUpdatedAt;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<StudentGroup> getStudentGroupList() {
        if (studentGroupList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StudentGroupDao targetDao = daoSession.getStudentGroupDao();
            List<StudentGroup> studentGroupListNew = targetDao._queryStudent_StudentGroupList(id);
            synchronized (this) {
                if(studentGroupList == null) {
                    studentGroupList = studentGroupListNew;
                }
            }
        }
        return studentGroupList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetStudentGroupList() {
        studentGroupList = null;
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

    @SuppressWarnings("unchecked")
    @Override
    public <S extends AdditioBaseDao<Student, Long>> S getEntityDao(DaoSession session) {
        return (S) session.getStudentDao();
    }

    @Override
    public StudentDao getDao(Context context) {
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getStudentDao();
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored.
        if (id != null) {
            daoSession.getStudentDao().update(this);
        } else {
            daoSession.getStudentDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(Student entity) {
        // Content fields and the deleted flag; id, guid, counters and relation ids stay local.
        this.address1 = entity.address1;
        this.address2 = entity.address2;
        this.birthday = entity.birthday;
        this.comments = entity.comments;
        this.email = entity.email;
        this.name = entity.name;
        this.surname = entity.surname;
        this.ident = entity.ident;
        this.phone = entity.phone;
        this.responsible1Email = entity.responsible1Email;
        this.responsible1Name = entity.responsible1Name;
        this.responsible1Phone = entity.responsible1Phone;
        this.responsible2Email = entity.responsible2Email;
        this.responsible2Name = entity.responsible2Name;
        this.responsible2Phone = entity.responsible2Phone;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, Student entity) {
        // Incoming relation GUIDs become local ids; a GUID with no local row keeps the current id.
        // No relations to map.
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Fills the relation GUIDs sent to the server from the local ids.
        // No relations to map.
    }

    @Override
    public List<Student> getSynchronizationList(Synchronization synchronization, String serverCounter, int platform, String version, int page, int pageSize) {
        return synchronization.getStudentList(serverCounter, platform, version, page, pageSize);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int platform, String version, String serverCounter, List<Student> list) {
        synchronization.updateStudentList(platform, version, serverCounter, list);
    }

    /** Relation fields that are left out of the JSON sent to and read from the server. */
    public static List<String> getNotSerializableFields() {
        List<String> result = new ArrayList<String>();
        result.add("studentGroupList");
        result.add("picture");
        return result;
    }

    /**
     * Path of the student's picture on the server, sent with the picture list only (not a
     * column). A first path segment made of digits means the app server holds it; otherwise it
     * is an S3 key. Null when the picture was deleted.
     */
    private String syncPicture;

    public String getSyncPicture() {
        return syncPicture;
    }

    /**
     * The student with this GUID, deleted or not, or null.
     */
    public static Student getByGuid(DaoSession daoSession, String guid) {
        return getEntityByGuid(daoSession, new Student(), guid, true);
    }

    /**
     * Number of students. Unless includeDeleted, deleted students are left out; unless
     * includeSampleGroups, only students in at least one group that is not a sample group count.
     */
    public static int getStudentCount(DaoSession daoSession, Boolean includeDeleted, Boolean includeSampleGroups) {
        String where = "";
        if (!includeSampleGroups) {
            where = " WHERE EXISTS (SELECT 1 FROM STUDENT_GROUP SG INNER JOIN Groups G ON G."
                    + GroupDao.Properties.Id.columnName + " = SG." + StudentGroupDao.Properties.GroupId.columnName
                    + " WHERE SG." + StudentGroupDao.Properties.StudentId.columnName + " = T." + StudentDao.Properties.Id.columnName
                    + " AND G." + GroupDao.Properties.IsSample.columnName + " = 0)";
        }
        if (!includeDeleted) {
            where += (includeSampleGroups ? " WHERE " : " AND ") + "T." + StudentDao.Properties.Deleted.columnName + " = 0";
        }
        return daoSession.getStudentDao().queryRawCreate(where).list().size();
    }

    /**
     * A new, not yet stored student with the personal data and picture of the given one (no id,
     * GUID or groups). A copied picture is stamped with a new picture counter value, so it is
     * uploaded for the new student.
     */
    public static Student copyStudent(Student student) {
        Student copy = new Student();
        copy.address1 = student.address1;
        copy.address2 = student.address2;
        copy.birthday = student.birthday;
        copy.comments = student.comments;
        copy.email = student.email;
        copy.name = student.name;
        copy.surname = student.surname;
        copy.ident = student.ident;
        copy.phone = student.phone;
        copy.picture = student.picture;
        copy.responsible1Email = student.responsible1Email;
        copy.responsible1Name = student.responsible1Name;
        copy.responsible1Phone = student.responsible1Phone;
        copy.responsible2Email = student.responsible2Email;
        copy.responsible2Name = student.responsible2Name;
        copy.responsible2Phone = student.responsible2Phone;

        if (copy.picture != null && student.daoSession != null) {
            copy.counterPictureLastupdate = nextPictureCounter(student.daoSession);
            copy.pictureUpdatedAt = new java.util.Date();
        }
        return copy;
    }

    /**
     * Increments and returns the picture counter (the SyncCounter row of type 1, created at 1).
     */
    private static Integer nextPictureCounter(DaoSession daoSession) {
        SyncCounterDao syncCounterDao = daoSession.getSyncCounterDao();
        List<SyncCounter> counters = syncCounterDao.queryBuilder().where(SyncCounterDao.Properties.Type.eq(1)).list();
        SyncCounter counter;
        if (counters.size() > 0) {
            counter = counters.get(0);
            counter.setCounter(counter.getCounter() + 1);
            syncCounterDao.update(counter);
        } else {
            counter = new SyncCounter();
            counter.setType(1);
            counter.setCounter(1);
            syncCounterDao.insert(counter);
        }
        return counter.getCounter();
    }

    public Boolean isAttachedInDAO() {
        return daoSession != null;
    }

    /**
     * The name as the settings ask to show it: "Surname, Name" (the default) or "Name Surname".
     * A missing part is left out, together with its separator.
     */
    public static String getFullName(DaoSession daoSession, String name, String surname) {
        String first = name != null ? name.trim() : "";
        String last = surname != null ? surname.trim() : "";

        if (first.isEmpty()) {
            return last;
        }
        if (last.isEmpty()) {
            return first;
        }

        String format = Settings.getStudentFullNameFormatSetting(daoSession).getValue();
        if (Settings.SETTINGS_STUDENT_FULLNAME_FORMAT_NS_KEY.equals(format)) {
            return first + " " + last;
        }
        return last + ", " + first;
    }

    public String getFullName(DaoSession daoSession) {
        return getFullName(daoSession, name, surname);
    }

    /**
     * True when the birthday's day and month are today's, whatever its year.
     */
    public Boolean isBirthdayToday() {
        if (birthday == null) {
            return false;
        }
        Calendar today = Calendar.getInstance();
        Calendar birthdayCalendar = Calendar.getInstance();
        birthdayCalendar.setTime(birthday);
        return today.get(Calendar.MONTH) == birthdayCalendar.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) == birthdayCalendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The live StudentGroup that links this student to the group, or null. It is read from the
     * database, so a link inserted after the student's group list was loaded is found too.
     */
    public StudentGroup getStudentGroupByGroup(Group group) {
        if (group == null || group.getId() == null || id == null) {
            return null;
        }
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        List<StudentGroup> studentGroups = daoSession.getStudentGroupDao().queryBuilder()
                .where(StudentGroupDao.Properties.StudentId.eq(id),
                        StudentGroupDao.Properties.GroupId.eq(group.getId()))
                .list();
        return studentGroups.size() > 0 ? studentGroups.get(0) : null;
    }

    public boolean belongsToGroup(Group group) {
        return getStudentGroupByGroup(group) != null;
    }

    /**
     * True when one of the student's groups is linked to an external base group. Such students
     * take their data, picture included, from the base. A detached student reports false.
     */
    public boolean hasAnyStudentGroupBase() {
        if (!isAttachedInDAO()) {
            return false;
        }
        resetStudentGroupList();
        for (StudentGroup studentGroup : getStudentGroupList()) {
            if (studentGroup.getStudentGroupBaseId() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The student's StudentGroup rows, in the order of Group.getOrderedGroups with the same
     * arguments (the group list order of the app). Links to groups that list leaves out are
     * dropped.
     */
    public List<StudentGroup> getOrderedStudentGroups(DaoSession daoSession, Long forceDisplacement, Boolean includeStatusOneGroups) {
        List<StudentGroup> result = new ArrayList<StudentGroup>();
        if (id == null) {
            return result;
        }

        List<StudentGroup> studentGroups = daoSession.getStudentGroupDao().queryBuilder()
                .where(StudentGroupDao.Properties.StudentId.eq(id)).list();
        for (Group group : Group.getOrderedGroups(daoSession, null, forceDisplacement, includeStatusOneGroups)) {
            for (StudentGroup studentGroup : studentGroups) {
                if (group.getId() != null && group.getId().longValue() == studentGroup.getGroupId()) {
                    result.add(studentGroup);
                }
            }
        }
        return result;
    }

    public ArrayList<Group> getOrderedGroups(DaoSession daoSession, Long forceDisplacement, Boolean includeStatusOneGroups) {
        ArrayList<Group> groups = new ArrayList<Group>();
        for (StudentGroup studentGroup : getOrderedStudentGroups(daoSession, forceDisplacement, includeStatusOneGroups)) {
            Group group = studentGroup.getGroup();
            if (group != null && !groups.contains(group)) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * The titles of getOrderedGroups joined by ", ".
     */
    public String getOrderedGroupsString(DaoSession daoSession, Long forceDisplacement, Boolean includeStatusOneGroups) {
        StringBuilder builder = new StringBuilder();
        for (Group group : getOrderedGroups(daoSession, forceDisplacement, includeStatusOneGroups)) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(group.getTitle() != null ? group.getTitle() : "");
        }
        return builder.toString();
    }

    @Override
    public void deleteRelationships() {
        // The StudentGroup rows own the student, not the other way round.
    }

    @Override
    public void resurrectRelationships() {
        // Nothing depends on the student row.
    }

    @Override
    public void hardDeleteRelationships() {
        // Nothing depends on the student row.
    }

}
