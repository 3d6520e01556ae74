/*
 * Stores a group of students as a greenDAO entity and reaches its tabs, mark columns, lessons,
 * events, notes, seating plans, plannings, skills, standards and external links as relations. Each
 * relation is loaded through the attached DaoSession on first use and cached until the matching
 * reset method clears it. Relation getters with an empty cache, and update, refresh, delete,
 * resurrect and hardDelete, need __setDaoSession to have run first, and throw DaoException
 * otherwise. Static helpers query, count and order groups, and createSampleGroup builds a complete
 * demo group by inserting rows in a fixed order, because later columns and formulas look up
 * earlier ones by position or guid. copyStructureFromGroup, manageStandards and the two skill
 * managers add columns to an existing group, while the sync overrides compare change counters and
 * translate foreign keys between local ids and guids.
 */
package com.melsavik.model;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.melsavik.adapter.ColumnConfigListItem;
import com.melsavik.adapter.TabListItem;
import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.CalendarService.CalendarServiceExtended;
import com.melsavik.helper.EventDate;
import com.melsavik.helper.ICallback;
import com.melsavik.helper.ImageHelper;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.helper.TabConfiguration;
import com.melsavik.synchronization.DataSync;
import com.melsavik.synchronization.Synchronization;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The session and DAO fields are transient, so a deserialized group has no session. Until
 * __setDaoSession is called again, relation getters whose cache is empty and the persistence
 * methods throw DaoException.
 */
public class Group extends AdditioSuperClass<Group> implements Serializable{
	private static final long serialVersionUID = 1L;

	public static final transient String ARCHIVE_DAYS_BEFORE_MODAL_DATE_KEY = "days_before_archive_modal_date";

	/**
	 * Row size limits, in the same units as rowHeight and rowWidth. The sync path fills a missing
	 * height with 50 and a missing width with 240, which are ROW_HEIGHT_MIN and ROW_WIDTH_MIN, and
	 * createSampleGroup uses 55 and 240.
	 */
	public static final transient int ROW_HEIGHT_DEFAULT = 55;
	public static final transient int ROW_HEIGHT_MAX = 150;
	public static final transient int ROW_HEIGHT_MIN = 50;
	public static final transient int ROW_WIDTH_MAX = 400;
	public static final transient int ROW_WIDTH_MIN = 240;
	/**
	 * Values stored in status. getOrderedGroups shows ENABLED groups and, on request, ARCHIVED
	 * ones; getCloudArchivedGroupList returns CLOUD_ARCHIVED and FAKE_CLOUD_ARCHIVED ones.
	 * updateFieldsFromEntity always keeps a local CLOUD_ARCHIVED status, whatever the incoming
	 * status is.
	 */
	public static final transient int STATUS_ARCHIVED = 1;
	public static final transient int STATUS_CLOUD_ARCHIVED = 2;
	public static final transient int STATUS_FAKE_CLOUD_ARCHIVED = 3;
	public static final transient int STATUS_ENABLED = 0;
	/**
	 * Upper bound checked by canAddStudents: the current links plus the students to add may reach
	 * 150 but not exceed it. So 148 + 2 passes and 149 + 2 returns -1.
	 */
	public static final transient int MAX_GROUP_STUDENTS = 150;

    /**
     * Values of communicationsStatus. isCommunicationsEnabled treats ENABLED_FOR_BOTH,
     * ENABLED_FOR_STUDENTS and ENABLED_FOR_PARENTS as enabled, and the no-arg constructor starts
     * at 3, which is DISABLED.
     */
    public static final transient int COMMUNICATIONS_STATUS_NOT_CREATED = 0;
    public static final transient int COMMUNICATIONS_STATUS_ENABLED_FOR_BOTH = 1;
    public static final transient int COMMUNICATIONS_STATUS_EXPIRED = 2;
    public static final transient int COMMUNICATIONS_STATUS_DISABLED = 3;
    public static final transient int COMMUNICATIONS_STATUS_ENABLED_FOR_STUDENTS = 4;
    public static final transient int COMMUNICATIONS_STATUS_ENABLED_FOR_PARENTS = 5;

    /**
     * The no-arg constructor sets communicationsAttendanceMode to 0, the same number as
     * COMMUNICATIONS_ATTENDANCE_TYPE_DISABLED.
     */
    public static final transient int COMMUNICATIONS_ATTENDANCE_TYPE_DISABLED = 0;
    public static final transient int COMMUNICATIONS_ATTENDANCE_TYPE_STORIES = 1;
    public static final transient int COMMUNICATIONS_ATTENDANCE_TYPE_REPORTS = 2;
    public static final transient int COMMUNICATIONS_ATTENDANCE_TYPE_ALL = 3;

	//TAB POSITIONS
	public static final transient int GROUP_ASSISTANCE_TAB_POSITION = 1;

    public static final transient int ARCHIVE_DAYS_BEFORE_MODAL = 30;
    public static final transient int ARCHIVE_DAYS_BEFORE_ALERT = 60;
    public static final transient int ARCHIVE_DAYS_BEFORE_REALERT = 5;
    public static final transient int ARCHIVE_DAYS_BEFORE_REALERT_PREMIUM_USERS = 20;


	/**
	 * Alias of this. The anonymous Predicate in importStudentsFromGroup reads it to call
	 * getStudents on the group being filled.
	 */
	private Group self = this;
	private Long id;
	private String color;
	/**
	 * Both dates are held as NonUTCDate. The full constructor and setStartDate/setEndDate wrap any
	 * Date they receive, while the getters return the stored object itself, typed as Date.
	 */
	private NonUTCDate endDate;
	private Date lastOpened;
	private Integer position;
	private NonUTCDate startDate;
	private Integer status;
	private String subtitle;
	private String title;
	private String classroom;
	private Boolean highlight;
	private Boolean isSample;
	private Double rowHeight;
	private Double rowWidth;
	private String guid;
	private Integer counterLastupdate;
	private Integer deleted;
	private Date updatedAt;
	private Boolean showStudentsSubgroup;
	/**
	 * Sharing role on this group: 0 makes isOwner true, 2 makes isWriter true, and 3 makes
	 * isReader and isReadOnly true. copyStructureFromGroup and importStudentsFromGroup treat any
	 * other value, including null, as not owned.
	 */
	private Integer role;
	private Boolean showInCalendar;
	private Boolean isShared;
	/**
	 * Foreign key behind getMarkType and getAttendanceMarkType. Both getters and both relation
	 * setters share the markType cache and its resolved key below.
	 */
	private Long attendanceMarkTypeId;
	private Integer communicationsStatus;
    private Boolean skillsEnabled;
    private Boolean specificSkillsEnabled;
    private Boolean standardsEnabled;
	private String communicationsConfig;
	private String ownerGuid;
	private Boolean treatEmptyAsZero;
	/**
	 * When true (the no-arg constructor default), manageStandards, manageKeySkills and
	 * manageSpecificSkills create a calculated column for each newly linked standard or skill;
	 * when false they insert only the link row. isMigrated_6_0 reads null as false.
	 */
	private Boolean migrated_6_0;
	private String skillsAndStandardsConfig;
	private Integer communicationsAttendanceMode;
	private Integer communicationsAttendanceVisibility;
	private Boolean showStudentsPicture;
	/**
	 * importStudentsFromGroup copies the source group's groupBaseId here when this group has none
	 * and, after the import, both groups hold the same students.
	 */
	private Long groupBaseId;
	/**
	 * Foreign key behind getFolder. getOrderedGroups can limit results to groups where it is null,
	 * and updateRelationsFromEntity clears it when the incoming entity carries no folder guid.
	 */
	private Long folderId;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/**
	 * Set together with daoSession by __setDaoSession. A null daoSession makes the lazy relation
	 * getters throw DaoException, and a null myDao does the same for update, refresh, delete,
	 * resurrect and hardDelete.
	 */
	private transient GroupDao myDao;

	private MarkType markType;

    /**
     * The attendanceMarkTypeId value the cached markType was loaded for. The getters reload
     * whenever it is null or differs from the current id, so changing the id alone invalidates the
     * cache: with a cached key of 4 and the id set to 7, the next get loads 7. A null key is never
     * treated as resolved, so a group without a mark type queries on every call.
     */
    private Long markType__resolvedKey;

    private Folder folder;

    /**
     * Same key-tracked cache as markType, but for folderId and the folder object.
     */
    private Long folder__resolvedKey;

	/**
	 * Each list below stays null until its getter loads it from the session. Null is the "not
	 * loaded" marker that the reset methods restore.
	 */
	private List<GroupLessons> groupLessonsList;

    private List<GroupExternal> groupExternalList;

	private List<StudentGroup> studentGroupList;

    private List<GroupSkill> groupSkillList;

    /**
     * Holds the last result of getGroupKeySkillList. The getter rebuilds it on every call from the
     * cached groupSkillList, so the field itself is never read back.
     */
    private List<GroupSkill> groupKeySkillList;

    private List<GroupSkill> groupSpecificSkillList;

    private List<GroupStandard> groupStandardList;

	private List<Tab> tabList;

	private List<Event> eventList;

	private List<Note> noteList;

	private List<SeatingPlan> seatingPlanList;

	private List<PlanningUnit> planningUnitList;

	private List<Planning> planningList;

	private List<WorkGroup> workGroupList;


	/**
	 * Keeps plannings whose isTemplate is true; a null flag counts as not a template. It is a raw
	 * Predicate, applied through Collections2.filter by getPlanningTemplatesList.
	 */
	public static com.google.common.base.Predicate planningTemplateFilter = new com.google.common.base.Predicate<Planning>() {
		@Override
		public boolean apply(Planning p) {
			return (p.getIsTemplate() != null && p.getIsTemplate());
		}
	};
    /**
     * Guid forms of the folder and attendance mark type keys. updateRelationsGuid fills them from
     * the local ids, and updateRelationsFromEntity turns an incoming entity's guids back into
     * local ids.
     */
    private String folderGuid;
    private String attendanceMarkTypeGuid;

	/**
	 * Defaults for a group created in the app. ownerGuid is taken from the license manager's
	 * current user when the object is built, so that user must already be known. status, position,
	 * isSample and the row sizes stay null until the caller sets them.
	 */
	public Group() {
		role = 0;
		showInCalendar = true;
		communicationsStatus = 3;
		skillsEnabled = false;
		specificSkillsEnabled = false;
		standardsEnabled = false;
		treatEmptyAsZero = false;
		migrated_6_0 = true;
		communicationsAttendanceMode = 0;
		communicationsAttendanceVisibility = 4;
		showStudentsPicture = true;
		ownerGuid = LoginAndLicenseManager.getInstance().getCurrentUserGuid();
		isShared = false;
	}

	/**
	 * Field-by-field constructor. The parameter order differs from the field order:
	 * showStudentsPicture follows highlight, and groupBaseId, folderId and specificSkillsEnabled
	 * come last, so callers must follow the signature. The two dates are copied into new
	 * NonUTCDate objects instead of being stored as passed.
	 */
	public Group(Long id, String color, NonUTCDate endDate, Date lastOpened,
			Integer position, NonUTCDate startDate, Integer status, String subtitle,
			String title, String classroom, Boolean highlight,
			Boolean showStudentsPicture, Boolean isSample, Double rowHeight,
			Double rowWidth, String guid, Integer counterLastupdate,
			Integer deleted, Date updatedAt, Boolean showStudentsSubgroup,
			Integer role, Boolean showInCalendar, Boolean isShared,
			Long attendanceMarkTypeId, Integer communicationsStatus,
			Boolean skillsEnabled, Boolean standardsEnabled,
			String communicationsConfig, String ownerGuid, Boolean treatEmptyAsZero,
			Boolean migrated_6_0, String skillsAndStandardsConfig,
			Integer communicationsAttendanceMode,
			Integer communicationsAttendanceVisibility, Long groupBaseId,
			Long folderId, Boolean specificSkillsEnabled) {
		this.id = id;
		this.color = color;
		this.endDate = endDate != null ? new NonUTCDate(endDate) : null;
		this.lastOpened = lastOpened;
		this.position = position;
		this.startDate = startDate != null ? new NonUTCDate(startDate) : null;
		this.status = status;
		this.subtitle = subtitle;
		this.title = title;
		this.classroom = classroom;
		this.highlight = highlight;
		this.showStudentsPicture = showStudentsPicture;
		this.isSample = isSample;
		this.rowHeight = rowHeight;
		this.rowWidth = rowWidth;
		this.guid = guid;
		this.counterLastupdate = counterLastupdate;
		this.deleted = deleted;
		this.updatedAt = updatedAt;
		this.showStudentsSubgroup = showStudentsSubgroup;
		this.role = role;
		this.showInCalendar = showInCalendar;
		this.isShared = isShared;
		this.attendanceMarkTypeId = attendanceMarkTypeId;
		this.communicationsStatus = communicationsStatus;
		this.skillsEnabled = skillsEnabled;
		this.standardsEnabled = standardsEnabled;
		this.communicationsConfig = communicationsConfig;
		this.ownerGuid = ownerGuid;
		this.treatEmptyAsZero = treatEmptyAsZero;
		this.migrated_6_0 = migrated_6_0;
		this.skillsAndStandardsConfig = skillsAndStandardsConfig;
		this.communicationsAttendanceMode = communicationsAttendanceMode;
		this.communicationsAttendanceVisibility = communicationsAttendanceVisibility;
		this.groupBaseId = groupBaseId;
		this.folderId = folderId;
		this.specificSkillsEnabled = specificSkillsEnabled;
	}

	/**
	 * Only the id is set. Unlike the no-arg constructor, no defaults are applied, so role,
	 * ownerGuid, status and all flags stay null.
	 */
	public Group(Long id) {
		this.id = id;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public String getColor() {
		return this.color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Date getEndDate() {
		return this.endDate;
	}

	public Date getLastOpened() {
		return this.lastOpened;
	}

	public void setLastOpened(Date lastOpened) {
		this.lastOpened = lastOpened;
	}

	public Integer getPosition() {
		return this.position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public Date getStartDate() {
		return this.startDate;
	}

	public Integer getStatus() {
		return this.status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getSubtitle() {
		return this.subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getClassroom() {
		return this.classroom;
	}

	public void setClassroom(String classroom) {
		this.classroom = classroom;
	}

	public Boolean getHighlight() {
		return this.highlight;
	}

	public void setHighlight(Boolean highlight) {
		this.highlight = highlight;
	}

	public Boolean getShowStudentsPicture() {
		return this.showStudentsPicture;
	}

	public void setShowStudentsPicture(Boolean showStudentsPicture) {
		this.showStudentsPicture = showStudentsPicture;
	}

	public Boolean getIsSample() {
		return isSample;
	}

	public void setIsSample(Boolean isSample) {
		this.isSample = isSample;
	}

	public Double getRowHeight() {
		return this.rowHeight;
	}

	public void setRowHeight(Double rowHeight) {
		this.rowHeight = rowHeight;
	}

	public Double getRowWidth() {
		return this.rowWidth;
	}

	public void setRowWidth(Double rowWidth) {
		this.rowWidth = rowWidth;
	}

	@Override
    public String getGuid() {
		return this.guid;
	}

	@Override
    public void setGuid(String guid) {
		this.guid = guid;
	}

	@Override
    public Integer getCounterLastupdate() {
		return this.counterLastupdate;
	}

	@Override
    public void setCounterLastupdate(Integer counterLastupdate) {
		this.counterLastupdate = counterLastupdate;
	}

	@Override
    public Integer getDeleted() {
		return this.deleted;
	}

	@Override
    public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	@Override
    public Date getUpdatedAt() {
		return this.updatedAt;
	}

	@Override
    public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public Boolean getShowStudentsSubgroup() {
		return this.showStudentsSubgroup;
	}

	public void setShowStudentsSubgroup(Boolean showStudentsSubgroup) {
		this.showStudentsSubgroup = showStudentsSubgroup;
	}

	public Integer getRole() {
		return this.role;
	}

	public void setRole(Integer role) {
		this.role = role;
	}

	public Boolean getShowInCalendar() {
		return this.showInCalendar;
	}

	public void setShowInCalendar(Boolean showInCalendar) {
		this.showInCalendar = showInCalendar;
	}

	public Boolean getIsShared() {
		return this.isShared;
	}

	public void setIsShared(Boolean isShared) {
		this.isShared = isShared;
	}

	public Long getAttendanceMarkTypeId() {
		return this.attendanceMarkTypeId;
	}

	public void setAttendanceMarkTypeId(Long attendanceMarkTypeId) {
		this.attendanceMarkTypeId = attendanceMarkTypeId;
	}

	public Integer getCommunicationsStatus() {
		return this.communicationsStatus;
	}

	public void setCommunicationsStatus(Integer communicationsStatus) {
		this.communicationsStatus = communicationsStatus;
	}

	public Boolean getSkillsEnabled() {
		return this.skillsEnabled;
	}

	public void setSkillsEnabled(Boolean skillsEnabled) {
		this.skillsEnabled = skillsEnabled;
	}

	public Boolean getStandardsEnabled() {
		return this.standardsEnabled;
	}

	public void setStandardsEnabled(Boolean standardsEnabled) {
		this.standardsEnabled = standardsEnabled;
	}

	public String getCommunicationsConfig() {
		return this.communicationsConfig;
	}

	public void setCommunicationsConfig(String communicationsConfig) {
		this.communicationsConfig = communicationsConfig;
	}

	public String getOwnerGuid() {
		return this.ownerGuid;
	}

	public void setOwnerGuid(String ownerGuid) {
		this.ownerGuid = ownerGuid;
	}

	public Boolean getTreatEmptyAsZero() {
		return this.treatEmptyAsZero;
	}

	public void setTreatEmptyAsZero(Boolean treatEmptyAsZero) {
		this.treatEmptyAsZero = treatEmptyAsZero;
	}

	public Boolean getMigrated_6_0() {
		return this.migrated_6_0;
	}

	public void setMigrated_6_0(Boolean migrated_6_0) {
		this.migrated_6_0 = migrated_6_0;
	}

	public String getSkillsAndStandardsConfig() {
		return this.skillsAndStandardsConfig;
	}

	public void setSkillsAndStandardsConfig(String skillsAndStandardsConfig) {
		this.skillsAndStandardsConfig = skillsAndStandardsConfig;
	}

	public Integer getCommunicationsAttendanceMode() {
		return this.communicationsAttendanceMode;
	}

	public void setCommunicationsAttendanceMode(Integer communicationsAttendanceMode) {
		this.communicationsAttendanceMode = communicationsAttendanceMode;
	}

	public Integer getCommunicationsAttendanceVisibility() {
		return this.communicationsAttendanceVisibility;
	}

	public void setCommunicationsAttendanceVisibility(Integer communicationsAttendanceVisibility) {
		this.communicationsAttendanceVisibility = communicationsAttendanceVisibility;
	}

	public Long getGroupBaseId() {
		return this.groupBaseId;
	}

	public void setGroupBaseId(Long groupBaseId) {
		this.groupBaseId = groupBaseId;
	}

	public Long getFolderId() {
		return this.folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public Boolean getSpecificSkillsEnabled() {
		return this.specificSkillsEnabled;
	}

	public void setSpecificSkillsEnabled(Boolean specificSkillsEnabled) {
		this.specificSkillsEnabled = specificSkillsEnabled;
	}

	/** To-one relationship, resolved on first access. */
	public MarkType getMarkType() {
		Long __key = this.attendanceMarkTypeId;
		// The key is read once into __key, so the load and the resolved key stored afterwards
		// refer to the same value even if the id changes in between.
		if (markType__resolvedKey == null || !markType__resolvedKey.equals(__key)) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			MarkTypeDao targetDao = daoSession.getMarkTypeDao();
			MarkType markTypeNew = targetDao.load(__key);
			// Only the assignment is locked. The DAO load above runs without the lock, so two
			// threads may both load, and the later assignment wins.
			synchronized (this) {
				markType = markTypeNew;
				markType__resolvedKey = __key;
			}
		}
		return markType;
	}

	/**
	 * Keeps the object, the foreign key and the resolved key consistent in one locked block.
	 * Passing null clears the key, which makes the next getMarkType query again.
	 */
	public void setMarkType(MarkType markType) {
		synchronized (this) {
			this.markType = markType;
			attendanceMarkTypeId = markType == null ? null : markType.getId();
			markType__resolvedKey = attendanceMarkTypeId;
		}
	}

	/** To-one relationship, resolved on first access. */
	public Folder getFolder() {
		Long __key = this.folderId;
		// Reloads when the folder has never been resolved or folderId changed since. As with the
		// mark type, a null folderId is queried again on every call.
		if (folder__resolvedKey == null || !folder__resolvedKey.equals(__key)) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			FolderDao targetDao = daoSession.getFolderDao();
			Folder folderNew = targetDao.load(__key);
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
			folderId = folder == null ? null : folder.getId();
			folder__resolvedKey = folderId;
		}
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<GroupLessons> getGroupLessonsList() {
		// A query runs only when the cache is empty, so rows inserted or deleted elsewhere stay
		// invisible until resetGroupLessonsList is called; every to-many getter below works the
		// same way.
		if (groupLessonsList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<GroupLessons> groupLessonsListNew = daoSession.getGroupLessonsDao()._queryGroup_GroupLessonsList(id);
			synchronized (this) {
				// Checked again under the lock: if another thread filled the cache while this one
				// was querying, that list is kept and this result is dropped, so all callers share
				// one list instance.
				if (groupLessonsList == null) {
					groupLessonsList = groupLessonsListNew;
				}
			}
		}
		return groupLessonsList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetGroupLessonsList() {
		// Setting null only marks the list as stale; nothing is queried until the next getter
		// call. The other reset methods behave the same way.
		groupLessonsList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<StudentGroup> getStudentGroupList() {
		if (studentGroupList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<StudentGroup> studentGroupListNew = daoSession.getStudentGroupDao()._queryGroup_StudentGroupList(id);
			synchronized (this) {
				if (studentGroupList == null) {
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

	/** To-many relationship, resolved on first access (and after reset). */
	public List<Tab> getTabList() {
		if (tabList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<Tab> tabListNew = daoSession.getTabDao()._queryGroup_TabList(id);
			synchronized (this) {
				if (tabList == null) {
					tabList = tabListNew;
				}
			}
		}
		return tabList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetTabList() {
		tabList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<Event> getEventList() {
		if (eventList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<Event> eventListNew = daoSession.getEventDao()._queryGroup_EventList(id);
			synchronized (this) {
				if (eventList == null) {
					eventList = eventListNew;
				}
			}
		}
		return eventList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetEventList() {
		eventList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<Note> getNoteList() {
		if (noteList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<Note> noteListNew = daoSession.getNoteDao()._queryGroup_NoteList(id);
			synchronized (this) {
				if (noteList == null) {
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

	/** To-many relationship, resolved on first access (and after reset). */
	public List<SeatingPlan> getSeatingPlanList() {
		if (seatingPlanList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<SeatingPlan> seatingPlanListNew = daoSession.getSeatingPlanDao()._queryGroup_SeatingPlanList(id);
			synchronized (this) {
				if (seatingPlanList == null) {
					seatingPlanList = seatingPlanListNew;
				}
			}
		}
		return seatingPlanList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetSeatingPlanList() {
		seatingPlanList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<PlanningUnit> getPlanningUnitList() {
		if (planningUnitList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<PlanningUnit> planningUnitListNew = daoSession.getPlanningUnitDao()._queryGroup_PlanningUnitList(id);
			synchronized (this) {
				if (planningUnitList == null) {
					planningUnitList = planningUnitListNew;
				}
			}
		}
		return planningUnitList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetPlanningUnitList() {
		planningUnitList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<Planning> getPlanningList() {
		if (planningList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<Planning> planningListNew = daoSession.getPlanningDao()._queryGroup_PlanningList(id);
			synchronized (this) {
				if (planningList == null) {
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
     * Attaches or detaches the entity. A session also supplies the GroupDao used by the
     * persistence methods; null clears both, after which cached lists are still returned but empty
     * ones can no longer be loaded.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getGroupDao() : null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<GroupSkill> getGroupSkillList() {
        if (groupSkillList == null) {
            // The session field is copied into a local once, so the null check and the DAO lookup
            // use the same reference.
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupSkillDao targetDao = daoSession.getGroupSkillDao();
            List<GroupSkill> groupSkillListNew = targetDao._queryGroup_GroupSkillList(id);
            synchronized (this) {
                if (groupSkillList == null) {
                    groupSkillList = groupSkillListNew;
                }
            }
        }
        return groupSkillList;
    }

    /**
     * Filters the cached skill links by the type of each skill's skill group, resolving the skill
     * and skill group for every link. A new list is built on every call, but always from the
     * cached groupSkillList, so a link added since the last load is missing until
     * resetGroupSkillList or resetGroupKeySkillList runs.
     */
    public List<GroupSkill> getGroupKeySkillList() {
        List<GroupSkill> list= new ArrayList<>();
        for (GroupSkill gs: getGroupSkillList()){
            // The skill group type is unboxed and compared with Constants.TYPE_KEY_SKILL;
            // getGroupSpecificSkillList does the same with Constants.TYPE_SPECIFIC_SKILL.
            if (gs.getSkill().getSkillGroup().getType().intValue()==Constants.TYPE_KEY_SKILL)
                list.add(gs);
        }
        groupKeySkillList = list;
        return groupKeySkillList;
    }

    public List<GroupSkill> getGroupSpecificSkillList() {
        List<GroupSkill> list= new ArrayList<>();
        for (GroupSkill gs: getGroupSkillList()){
            if (gs.getSkill().getSkillGroup().getType().intValue()==Constants.TYPE_SPECIFIC_SKILL)
                list.add(gs);
        }
        groupSpecificSkillList = list;
        return groupSpecificSkillList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetGroupSkillList() {
        groupSkillList = null;
    }
    /**
     * Clearing the base list is what makes the next filtered call query again. Clearing
     * groupKeySkillList alone would have no effect, because its getter always rebuilds it.
     */
    public synchronized void resetGroupKeySkillList() {
        resetGroupSkillList();
        groupKeySkillList = null;
    }
    public synchronized void resetGroupSpecificSkillList() {
        resetGroupSkillList();
        groupSpecificSkillList = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<GroupStandard> getGroupStandardList() {
        if (groupStandardList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupStandardDao targetDao = daoSession.getGroupStandardDao();
            List<GroupStandard> groupStandardListNew = targetDao._queryGroup_GroupStandardList(id);
            synchronized (this) {
                if (groupStandardList == null) {
                    groupStandardList = groupStandardListNew;
                }
            }
        }
        return groupStandardList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetGroupStandardList() {
        groupStandardList = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<WorkGroup> getWorkGroupList() {
        if (workGroupList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            WorkGroupDao targetDao = daoSession.getWorkGroupDao();
            List<WorkGroup> workGroupListNew = targetDao._queryGroup_WorkGroupList(id);
            synchronized (this) {
                if (workGroupList == null) {
                    workGroupList = workGroupListNew;
                }
            }
        }
        return workGroupList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetWorkGroupList() {
        workGroupList = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<GroupExternal> getGroupExternalList() {
        if (groupExternalList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupExternalDao targetDao = daoSession.getGroupExternalDao();
            List<GroupExternal> groupExternalListNew = targetDao._queryGroup_GroupExternalList(id);
            synchronized (this) {
                if (groupExternalList == null) {
                    groupExternalList = groupExternalListNew;
                }
            }
        }
        return groupExternalList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetGroupExternalList() {
        groupExternalList = null;
    }

    /**
     * Updates this entity through its DAO; the entity must be attached to a DAO context.
     */
    public void update() {
        // Writes only this row's own columns through GroupDao; cached relation lists are not saved
        // by it.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Reloads this entity through its DAO; the entity must be attached to a DAO context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Deletes the group row first and then each related entity through deleteRelationships, which
     * reloads every relation list before deleting. hardDelete runs in the opposite order, children
     * first, and resurrect restores the children before the group.
     */
    @Override
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
        this.deleteRelationships();
    }

    @Override
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        this.resurrectRelationships();
        myDao.resurrect(this);
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        this.hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    /**
     * Scans the groupExternalList field as it is, without the lazy getter, so the list must
     * already be loaded, for example by getGroupExternalList. Returns the link of the first entry
     * whose type equals the argument, or null when none matches.
     */
    public String getExternalLink(Integer type) {
        for (GroupExternal groupExternal : groupExternalList) {
            if (groupExternal.getType().equals(type)) {
                return groupExternal.getExternalLink();
            }
        }
        return null;
    }

    /** Convert Date to NonUTCDate */
    public void setStartDate(Date startDate) {
        // A null argument clears the date. Any other Date is copied into a new NonUTCDate, so
        // later changes to the caller's object do not reach the group; setEndDate below works the
        // same way.
        this.startDate = (startDate == null) ? null : new NonUTCDate(startDate);
    }


    /** Convert Date to NonUTCDate */
    public void setEndDate(Date endDate) {
        this.endDate = (endDate == null) ? null : new NonUTCDate(endDate);
    }


    /** To-one relationship, resolved on first access. */
    public MarkType getAttendanceMarkType() {
        // Uses the same cache and fields as getMarkType, so both getters return the same object
        // for the same id.
        Long __key = this.attendanceMarkTypeId;
        if (markType__resolvedKey == null || !markType__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MarkTypeDao targetDao = daoSession.getMarkTypeDao();
            MarkType markTypeNew = targetDao.load(__key);
            synchronized (this) {
                markType = markTypeNew;
                markType__resolvedKey = __key;
            }
        }
        return markType;
    }

    /** Sets the attendance mark type together with its foreign key. */
    public void setAttendanceMarkType(MarkType markType) {
        synchronized (this) {
            this.markType = markType;
            attendanceMarkTypeId = markType == null ? null : markType.getId();
            markType__resolvedKey = attendanceMarkTypeId;
        }
    }

    /**
     * True once a session is set. The external-source checks and hasAnyStudentGroupBaseId use it
     * to return false on detached groups instead of throwing.
     */
    public Boolean isAttachedInDAO() {
        return daoSession != null;
    }

    /**
     * Null-safe read in which an unset flag counts as false. getEntityListByCounterLastupdate
     * writes this value back, so synced groups never carry null here; showStudentsSubgroup below
     * does the same for its flag.
     */
    public Boolean showStudentsPicture() {
        return this.showStudentsPicture != null ? this.showStudentsPicture : false;
    }

    public Boolean showStudentsSubgroup() {
        return this.showStudentsSubgroup != null ? this.showStudentsSubgroup : false;
    }

    public Boolean isEnabled() {
        return status == STATUS_ENABLED;
    }

    public Boolean isArchived() {
        return status == STATUS_ARCHIVED;
    }
    public Boolean isCloudArchived() {
        return status == STATUS_CLOUD_ARCHIVED;
    }

    public Boolean isShared() {
        return (getIsShared() != null && getIsShared());
    }

    /**
     * True only for statuses 1, 4 and 5. NOT_CREATED, EXPIRED, DISABLED and a null status all give
     * false.
     */
    public Boolean isCommunicationsEnabled(){
        return (communicationsStatus != null && (
                communicationsStatus == COMMUNICATIONS_STATUS_ENABLED_FOR_BOTH
                || communicationsStatus == COMMUNICATIONS_STATUS_ENABLED_FOR_STUDENTS
                || communicationsStatus == COMMUNICATIONS_STATUS_ENABLED_FOR_PARENTS));
    }

    /**
     * Returns the stored flag unchanged, so the result can be null for a group built without the
     * no-arg constructor's defaults; hasStandardsEnabled below does the same.
     */
    public Boolean hasSkillsEnabled() {
        return skillsEnabled;
    }

    public Boolean hasStandardsEnabled() {
        return standardsEnabled;
    }



    /**
     * Turns the stored color, six hex digits with no leading '#', into an Android color int.
     * Example: "ff8000" splits into "ff", "80" and "00" and gives Color.rgb(255, 128, 0).
     * Characters after the sixth are ignored, and null is returned when no color is set.
     */
    public Integer getRGBColor(){
        if (color==null) return null;
        //Parse strings to RGB number
        String red=null,green=null, blue=null;
        try {
            // substring throws for strings shorter than six characters, which sends the method to
            // the fallback color.
            red = color.substring(0,2);
            green = color.substring(2,4);
            blue = color.substring(4,6);
        } catch (Exception e){
            // The bad value is logged to Crashlytics only outside development mode.
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().log("Bad color:" + color);
            }
            // The fallback overwrites the color field with the element at index 5 of
            // Constants.COLORS_STANDARD minus its first character. The group then holds the
            // fallback color in memory, and it reaches the database only if the entity is saved
            // later.
            color = Constants.COLORS_STANDARD[5].substring(1);
            red = color.substring(0,2);
            green = color.substring(2,4);
            blue = color.substring(4,6);
        }
        //Parse to integer
        try {
            // Integer.valueOf with radix 16 throws NumberFormatException for text that is not hex,
            // such as "zz". That leads to the same fallback as a too-short string.
            return Color.rgb(Integer.valueOf(red,16), Integer.valueOf(green,16), Integer.valueOf(blue,16));
        } catch (Exception e) {
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().log("Bad color:" + color);
            }
            color = Constants.COLORS_STANDARD[5].substring(1);
            red = color.substring(0,2);
            green = color.substring(2,4);
            blue = color.substring(4,6);
            return Color.rgb(Integer.valueOf(red,16), Integer.valueOf(green,16), Integer.valueOf(blue,16));
        }

    }

    /**
     * Enabled groups only, most recently opened first, limited to
     * Constants.MENU_RECENT_GROUPS_NUMBER rows.
     */
    public static ArrayList<Group> getRecentGroups(DaoSession daoSession) {
        if (daoSession != null) {

            QueryBuilder qb = daoSession.getGroupDao().queryBuilder();
            qb.where(GroupDao.Properties.Status.eq(STATUS_ENABLED));
            qb.orderDesc(GroupDao.Properties.LastOpened);
            qb.limit(Constants.MENU_RECENT_GROUPS_NUMBER);
            List<Group> groups = qb.list();
            return new ArrayList<>(groups);
        } else {
            throw new DaoException("Entity is detached from DAO context");
        }
    }


    /**
     * Groups whose status is CLOUD_ARCHIVED or FAKE_CLOUD_ARCHIVED, built from syncQueryBuilder
     * and returned with no ORDER BY.
     */
    public static ArrayList<Group> getCloudArchivedGroupList(DaoSession mDaoSession) {
        if (mDaoSession == null) throw new DaoException("DaoSession is required");
        QueryBuilder qb = mDaoSession.getGroupDao().syncQueryBuilder();
        WhereCondition cond1 = GroupDao.Properties.Status.eq(STATUS_CLOUD_ARCHIVED);
        WhereCondition cond2 = GroupDao.Properties.Status.eq(STATUS_FAKE_CLOUD_ARCHIVED);
        qb.whereOr(cond1, cond2);
        List<Group> groups = qb.list();
        return new ArrayList<>(groups);

    }

    /**
     * Counts groups by loading them, with no filter added here. createSampleGroup uses this count
     * as the new group's position.
     */
    public static int getGroupsCount(DaoSession daoSession) {
        if (daoSession != null) {
            QueryBuilder qb =  daoSession.getGroupDao().queryBuilder();
            List<Group> groups = qb.list();
            return new ArrayList<>(groups).size();
        } else {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

    /**
     * One Student per cached StudentGroup link, in the cached list's order. Call
     * resetStudentGroupList first to get current data.
     */
    public ArrayList<Student> getStudents(){
        ArrayList<Student> students =  new ArrayList<>();
        for (StudentGroup sg : getStudentGroupList()) {
            students.add(sg.getStudent());
        }
        return students;
    }

    public DaoSession getDaoSession(){
        return daoSession;
    }


    /**
     * Always returns a tab: the first attendance tab of a freshly loaded tab list, or, when there
     * is none, a new Tab bound to this group that has not been inserted. If loading the tabs
     * throws, for example while detached, the search runs over an empty list and the unsaved tab
     * is returned.
     */
    public Tab getAssistanceTab() {
        Tab assistanceTab =null;
        // Clearing the cache first lets the lookup see tabs inserted since the last load.
        this.resetTabList();

        ArrayList<Tab> tabList;
        try {
            tabList = new ArrayList<>(this.getTabList());
        } catch (Exception e) {
            tabList = new ArrayList<>();
        }
        for (Tab tab : tabList){
            if (tab.isAssistance()) {
                assistanceTab = tab;
                break;
            }
        }
        if (assistanceTab == null) {
            assistanceTab = new Tab();
            assistanceTab.setGroup(this);
        }
        return assistanceTab;
    }

    /**
     * Searches the cached tab list without resetting it and returns the first skills tab, or null.
     * manageKeySkills puts new skill columns on this tab, so a skills tab added after the last
     * load is not found until resetTabList runs.
     */
    public Tab getSkillTab() {
        Optional<Tab> skillTabOptional = Iterables.tryFind(getTabList(), new Predicate<Tab>() {
            @Override
            public boolean apply(Tab t) {
                return t.isSkillsTab();
            }
        });

        Tab skillTab = null;

        if (skillTabOptional.isPresent()) {
            skillTab = skillTabOptional.get();
        }

        return  skillTab;
    }

    /**
     * Same lookup as getSkillTab, for the specific skills tab; manageSpecificSkills puts its new
     * columns there.
     */
    public Tab getSpecificSkillTab() {
        Optional<Tab> specificSkillTabOptional = Iterables.tryFind(getTabList(), new Predicate<Tab>() {
            @Override
            public boolean apply(Tab t) {
                return t.isSpecificSkillsTab();
            }
        });

        Tab specificSkillTab = null;

        if (specificSkillTabOptional.isPresent()) {
            specificSkillTab = specificSkillTabOptional.get();
        }

        return  specificSkillTab;
    }

    /**
     * Same lookup, for the standards tab that manageStandards puts new standard columns on.
     */
    public Tab getStandardTab() {
        Optional<Tab> standardTabOptional = Iterables.tryFind(getTabList(), new Predicate<Tab>() {
            @Override
            public boolean apply(Tab t) {
                return t.isStandardsTab();
            }
        });

        Tab standardTab = null;

        if (standardTabOptional.isPresent()) {
            standardTab = standardTabOptional.get();
        }

        return  standardTab;
    }

    /**
     * Appends to this group the tabs and columns chosen in tabListItemList from mGroup. Each
     * selected tab is cloned after the existing tabs, and each selected column is cloned with its
     * color and value ranges. When mGroup is not owned, custom mark types and rubrics are matched
     * to local ones or imported as copies. A second pass rewrites the guids inside the formulas of
     * copied category and calculated columns so they point at the copies, and a last pass
     * recalculates the group's dependent columns.
     */
    public void copyStructureFromGroup(Context context, Group mGroup, ArrayList<TabListItem> tabListItemList) {
        // Session taken from the application object and used for every insert. The getTabList
        // calls below also need this group to be attached.
        DaoSession mDaoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();

        // Maps each original column guid to its inserted copy. Being a bimap, its inverse answers
        // the reverse question, copy to original guid, which the category formula pass needs.
        HashBiMap<String, ColumnConfig> columConfigMap = HashBiMap.create();

        TabDao tabDao = mDaoSession.getTabDao();
        ColumnConfigDao columnConfigDao = mDaoSession.getColumnConfigDao();
        ColorRangeDao colorRangeDao = mDaoSession.getColorRangeDao();
        ValueRangeDao valueRangeDao = mDaoSession.getValueRangeDao();
        MarkTypeDao markTypeDao = mDaoSession.getMarkTypeDao();


        //If the group owner is not the same user that is importing the structure
        boolean sharedStructureNotOwned = !(mGroup.getRole() != null && mGroup.getRole() == 0);

        // Reloaded so the maximum covers every stored tab. Copies start one past it: with tabs at
        // 0 to 4, the first copy goes to 5 and the next to 6, and the formula pass later treats
        // every tab at 5 or above as copied. sharedStructureNotOwned above treats a null role on
        // the source group as not owned.
        resetTabList();
        int firstCopiedTabPosition = Tab.getMaxPosition(getTabList()) + 1;
        int positionCount = firstCopiedTabPosition;
        // Keyed by the original's guid, so copied columns that share one mark type or rubric reuse
        // a single match or import instead of creating duplicates.
        Map<String, MarkType> importedMarkType = new LinkedHashMap<>();
        Map<String, Rubric> importedRubric = new LinkedHashMap<>();



        for (TabListItem tabListItem : tabListItemList) {

            // Import only selected tabs
            if (tabListItem.getSelected() != null && tabListItem.getSelected()) {
                // Only items whose selected flag is true get here; a null flag skips the tab.
                Tab originalTab = tabListItem.getTab();
                Tab copiedTab = originalTab.clone();
                copiedTab.setGroup(this);
                copiedTab.setPosition(positionCount++);

                // Inserted before its columns, so the copied tab has an id when the columns are
                // linked to it.
                tabDao.insert(copiedTab);

                // Copied columns take positions starting one past the highest position in the
                // original tab's freshly loaded list. With originals up to position 3, the copies
                // in the new tab get 4, 5 and so on.
                originalTab.resetColumnConfigList();
                int columnConfigPosition = ColumnConfig.getMaxPosition(originalTab.getColumnConfigList()) + 1;

                // Import only selected column configs
                for (ColumnConfigListItem columnConfigListItem : tabListItem.getSelectedColumnConfigListItemList()) {

                    ColumnConfig originalColumnConfig = columnConfigListItem.getColumnConfig();
                    ColumnConfig copiedColumnConfig = originalColumnConfig.clone();

                    copiedColumnConfig.setTab(copiedTab);
                    //If the group owner is not the same user that is importing the structure
                    if (sharedStructureNotOwned) {
                        //Write a marktype copy.
                        final Gson gson = ShareStructureHelper.gson;

                        // Mark type and rubric replacement applies only to entries whose role is
                        // set and not 0. Entries with role 0 stay referenced by the clone as they
                        // are.
                        MarkType mt = originalColumnConfig.getMarkType();


                        if (mt != null && mt.getRole()!=null && mt.getRole()!=0){
                            MarkType newmt;
                            // A defaultTypeIdentifier of 0 marks a custom mark type. The code
                            // reuses the one already handled in this run, otherwise a similar
                            // local one found by getMarkTypeLike, otherwise it imports a copy.
                            if (mt.getDefaultTypeIdentifier() == 0) {
                                if (importedMarkType.containsKey(mt.getGuid())) newmt = importedMarkType.get(mt.getGuid());
                                else {
                                    newmt = MarkType.getMarkTypeLike(mDaoSession, mt);
                                    if (newmt != null) {
                                        importedMarkType.put(mt.getGuid(), newmt);
                                    }else {
                                        // No similar mark type exists, import a copy
                                        Map<String, Object> map = mt.parseForShare(gson, null);
                                        // The copy is built from the share map. It gets the
                                        // position after the highest existing mark type and is
                                        // saved with that position.
                                        newmt = ShareStructureHelper.importMarkTypeStructure(mDaoSession, new HashMap<>(), map);
                                        newmt.setPosition( MarkType.getMaxPosition(new ArrayList<>(markTypeDao.queryBuilder().build().list()))+ 1);
                                        markTypeDao.update(newmt);
                                        importedMarkType.put(mt.getGuid(), newmt);
                                    }
                                }
                            }else {
                                // Default mark types are replaced by the local mark type of type 5
                                newmt = MarkType.getMarkTypeByType(mDaoSession, 5);
                                importedMarkType.put(mt.getGuid(),newmt);
                            }
                            // Both the id and the object are set, so the clone's foreign key and
                            // its cached relation agree before the insert.
                            copiedColumnConfig.setMarkTypeId(newmt.getId());
                            copiedColumnConfig.setMarkType(newmt);
                        }

                        // Rubrics follow the same reuse, then match, then import order, without a
                        // branch for default types.
                        Rubric rb = originalColumnConfig.getRubric();
                        if (rb != null &&  rb.getRole()!=null && rb.getRole()!=0){

                            Rubric newrb ;
                            if (importedRubric.containsKey(rb.getGuid())) newrb = importedRubric.get(rb.getGuid());
                            else {
                                newrb = Rubric.getRubricLike(mDaoSession, rb);
                                if (newrb != null) {
                                    importedRubric.put(rb.getGuid(), newrb);
                                }else {
                                    Map<String, Object> map = rb.parseForShare(gson, null);
                                        // importRubricStructure takes JSON text, so the single
                                        // rubric map is wrapped in a one-element list and
                                        // serialised with the shared Gson.
                                        List<Map<String,Object>> l = new ArrayList<>();
                                        l.add(map);
                                    newrb = ShareStructureHelper.importRubricStructure(mDaoSession, gson.toJson(l) );
                                    importedRubric.put(rb.getGuid(), newrb);
                                    }
                            }
                            copiedColumnConfig.setRubricId(newrb.getId());
                            copiedColumnConfig.setRubric(newrb);
                        }
                    }

                    // Forcing null at guidQuiz
                    // Can't reassign the guidQuizEd to another asignment
                    if (sharedStructureNotOwned && copiedColumnConfig.isEdQuizz() && copiedColumnConfig.haveQuizGuid()) {
                        copiedColumnConfig.setQuizGuid(null);
                    }
                    // Link the copied column to the copy of its original parent column
                    if (originalColumnConfig.getParentColumnConfig() != null)
                        copiedColumnConfig.setParentColumnConfig(
                                columConfigMap.get(originalColumnConfig.getParentColumnConfig().getGuid()));

                    // The parent lookup just above finds a copy only if the parent column was
                    // copied earlier in this run; otherwise the map returns null and the copy has
                    // no parent. Positions then increase by one per copied column.
                    copiedColumnConfig.setPosition(columnConfigPosition++);

                    // Inserted before its map entry and its ranges, so the copy has an id for the
                    // ranges and can be found as a parent by later children.
                    columnConfigDao.insert(copiedColumnConfig);
                    columConfigMap.put(originalColumnConfig.getGuid(), copiedColumnConfig);

                    // The original's color ranges are reloaded and cloned one for one onto the
                    // copy.
                    originalColumnConfig.resetColorRangeList();
                    for (ColorRange originalColorRange : originalColumnConfig.getColorRangeList()) {

                        ColorRange copiedColorRange = originalColorRange.clone();
                        copiedColorRange.setColumnConfig(copiedColumnConfig);

                        colorRangeDao.insert(copiedColorRange);
                    }

                    LoginAndLicenseManager licenseManager = LoginAndLicenseManager.getInstance();

                    originalColumnConfig.resetValueRangeList();
                    List<ValueRange> valueRangeList = originalColumnConfig.getValueRangeList();
                    // Example for a starter user: an original with five value ranges gives copies
                    // of indexes 0, 1 and 2 only, while other users get all five.
                    for (int i = 0; i < valueRangeList.size(); i++){
                        // Starter users only get the first three value ranges
                        if (!licenseManager.userIsStarter() || (licenseManager.userIsStarter() && i < 3)) {
                            ValueRange originalValueRange = valueRangeList.get(i);
                            ValueRange copiedValueRange = originalValueRange.clone();
                            copiedValueRange.setColumnConfig(copiedColumnConfig);
                            valueRangeDao.insert(copiedValueRange);
                        }
                    }

                    // Called after the column and its ranges exist, so the values it creates
                    // belong to a fully configured column.
                    copiedColumnConfig.createRelatedColumnValues(mDaoSession);
                }
            }
        }

        // Update category column's formula
        resetTabList();
        // Only tabs at or past the first copied position are rewritten. Tabs that existed before
        // all sit below that position, because copies start one past the maximum, and the list was
        // reloaded just before so it includes the copies.
        for (Tab t : getTabList()) {
            if (t.getPosition() >= firstCopiedTabPosition) { // Tab position when copy the tab

                t.resetColumnConfigList();
                for (ColumnConfig mColumnConfig : t.getAllColumnConfigList()) {
                    // For each child of a copied category column, the inverse map gives the
                    // original child's guid, and every occurrence of it in the formula is replaced
                    // by the copy's guid. Example: a formula naming child guid A, whose copy is X,
                    // ends up naming X.
                    if (mColumnConfig.isCategoryColumn()) {
                        List<ColumnConfig> columnConfigList = mColumnConfig.getColumnConfigList();
                        String newFormula = mColumnConfig.getFormula();

                        // Find for old guids and replace them by the new one in the formula
                        for (int i = 0; i < columnConfigList.size(); i++) {
                            ColumnConfig mChildColumnConfig = columnConfigList.get(i);
                            String oldGuid = columConfigMap.inverse().get((mChildColumnConfig));

                            if (newFormula != null)
                                newFormula = newFormula.replace(oldGuid, mChildColumnConfig.getGuid());
                        }

                        // The rewritten formula is saved, and then the category formula is
                        // refreshed from the column's current children.
                        mColumnConfig.setFormula(newFormula);
                        columnConfigDao.update(mColumnConfig);

                        mColumnConfig.updateCategoryColumnFormula();
                    }

                    else if (mColumnConfig.isCalculated() && mColumnConfig.getFormula() != null
                            && !mColumnConfig.getFormula().isEmpty()){

                        String newFormula = mColumnConfig.getFormula();
                        // Other calculated columns reference columns as [C-guid]. The non-greedy
                        // group captures each guid in turn, and each one found in the copy map is
                        // replaced. Example: "FX-AVG([C-a];[C-b])", where only a was copied (to
                        // x), becomes "FX-AVG([C-x];[C-b])": the lookup for b gives null, the
                        // exception that follows is caught, and b is kept.
                        Pattern p = Pattern.compile("\\[C-(.*?)\\]");
                        Matcher matcher = p.matcher(mColumnConfig.getFormula());
                        while (matcher.find()) {
                            try {
                                String group = matcher.group(1);
                                ColumnConfig importedColumnConfig = columConfigMap.get(group);
                                newFormula = newFormula.replace("[C-" + group + "]", "[C-"+importedColumnConfig.getGuid()+"]");
                            } catch (Exception e){
                                // References to columns that were not copied are left unchanged
                            }
                        }

                        mColumnConfig.setFormula(newFormula);
                        columnConfigDao.update(mColumnConfig);

                        // The values of the rewritten column are recalculated right away.
                        mColumnConfig.updateColumnValuesForcingRecalculation();
                    }
                }
                // Drops the tab's cached columns so later reads see the saved formulas.
                t.resetColumnConfigList();
            }
        }

        // Calculate Calculated and Category columns at edit view
        for(ColumnConfig ccalc : getColumnConfigListWithSmartSort()){
                // Every dependent column of the whole group is recalculated in the order from
                // getColumnConfigListWithSmartSort, which puts a column after the columns it was
                // reached through.
                ccalc.updateColumnValuesForcingRecalculation();
        }
    }

    /**
     * Builds and stores the demo group: the group itself, two weekly lessons with their events,
     * four tabs with their columns, eight students with preset marks, one overridden mark, and the
     * planning records. The context is cast directly to AppCommons, so callers must pass the
     * application object. The steps run in this order because later ones look up rows made
     * earlier: columns find sibling columns by position, formulas need the guids of inserted
     * columns, and the sample planning needs the lesson events.
     */
    public static Group createSampleGroup(Context context, Rubric rubricDefault) {
        DaoSession daoSession = ((AppCommons) context).getDaoSession();
        GroupDao groupDao = daoSession.getGroupDao();
        GroupLessonsDao groupLessonsDao = daoSession.getGroupLessonsDao();
        TabDao tabDao = daoSession.getTabDao();
        StudentDao studentDao = daoSession.getStudentDao();
        StudentGroupDao studentGroupDao = daoSession.getStudentGroupDao();
        SyncCounterDao syncCounterDao = daoSession.getSyncCounterDao();
        ArrayList<String> rubricGuids = new ArrayList<>();

        // Column counts per tab and the student count. They must match the switch cases in
        // setColumnsTypetAtColumn and createMarksForStudent, which address columns by position and
        // by their index in creation order.
        Integer assistanceColumnCount = 5;
        Integer unitsColumnCount = 11;
        Integer markColumnCount = 7;
        Integer dateColumnCount = 3;
        Integer maxStudentCount = 8;
        // Widths of 105 on phones and 120 when the application reports a tablet;
        // setColumnsTypetAtColumn overrides many of them.
        Double columnGenericWidth = 105.0;
        Double columnTabletWidth = 120.0;

        /// Create Group
        Group group = new Group();
        group.setTitle(context.getResources().getString(R.string.samplegroup_title_android));
        group.setSubtitle(context.getResources().getString(R.string.samplegroup_subtitle_android));
        group.setClassroom(context.getResources().getString(R.string.samplegroup_classroom_android));
        group.setColor("005ac8");

        Calendar myCalendar = Calendar.getInstance();
        SimpleDateFormat sdf1 = new SimpleDateFormat("EEE d MMM yy", context.getResources().getConfiguration().locale);
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", context.getResources().getConfiguration().locale);

        // The start date is today at 00:00:00, and the end date is one calendar month later at the
        // same time.
        myCalendar.set(Calendar.HOUR_OF_DAY, 0);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);

        group.setStartDate(myCalendar.getTime());
        myCalendar.add(Calendar.MONTH, 1);
        group.setEndDate(myCalendar.getTime());

        group.setHighlight(false);
        // The position equals the number of groups stored before this insert: with three groups,
        // the sample gets position 3.
        group.setPosition(Group.getGroupsCount(daoSession));
        group.setLastOpened(new Date());
        group.setStatus(0);
        group.setShowStudentsPicture(true);
        group.setIsSample(true);
        group.setRowWidth(240.0);
        group.setRowHeight(55.0);
        // Set before the insert so the attendance mark type's id is written with the row. The
        // setter also caches the object, which the attendance columns read back below.
        group.setAttendanceMarkType(MarkType.getAssistanceMarkType(daoSession));
        groupDao.insert(group);

        /// Create Lesson
        GroupLessons groupLessons = new GroupLessons();
        // First lesson: day value 0, repeating weekly, 11:00 to 12:00. It is inserted before
        // createEvents, so the lesson already has an id when its events are created.
        groupLessons.setDay(0);
        groupLessons.setRepeat(GroupLessons.REPEAT_EVERY_WEEK);
        myCalendar = Calendar.getInstance();
        myCalendar.set(Calendar.HOUR_OF_DAY, 11);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);
        groupLessons.setStartTime(myCalendar.getTime());
        myCalendar.add(Calendar.HOUR_OF_DAY, 1);
        groupLessons.setEndTime(myCalendar.getTime());
        groupLessons.setGroup(group);
        groupLessons.setPosition(0);
        groupLessonsDao.insert(groupLessons);
        groupLessons.createEvents();

        /// Create second lesson
        groupLessons = new GroupLessons();
        // Second lesson: day value 4, repeating weekly, 12:00 to 14:00, inserted and given events
        // the same way.
        groupLessons.setDay(4);
        groupLessons.setRepeat(GroupLessons.REPEAT_EVERY_WEEK);
        myCalendar = Calendar.getInstance();
        myCalendar.set(Calendar.HOUR_OF_DAY, 12);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);
        groupLessons.setStartTime(myCalendar.getTime());
        myCalendar.add(Calendar.HOUR_OF_DAY, 2);
        groupLessons.setEndTime(myCalendar.getTime());
        groupLessons.setGroup(group);
        groupLessons.setPosition(1);
        groupLessonsDao.insert(groupLessons);
        groupLessons.createEvents();

        /// Create Tabs
        ArrayList<ColumnConfig> columnConfigArrayList = new ArrayList<>();
        // Tabs 1 to 3 get positions Constants.TABS_DEFAULT_NUMBER, +1 and +2 and titles from
        // resources; tab 4 is the attendance tab at GROUP_ASSISTANCE_TAB_POSITION. With
        // TABS_DEFAULT_NUMBER equal to 5, those positions are 5, 6 and 7, which
        // setColumnsTypetAtColumn configures with 11, 3 and 7 columns.
        for (Integer i = 1; i <= 4; i++) {
            Tab tab = new Tab();
            tab.setGroup(group);
            tab.setHeaderHeight(Tab.HEADER_HEIGHT_MIN);
            tab.setHidden(false);
            tab.setIsAssistance(false);
            tab.setIsQuick(false);
            tab.setVerticalColumnTitles(false);
            Integer numberRubricas = 0;
            int columnsNumber = 0;
            switch (i) {
                case 1: {
                    numberRubricas = unitsColumnCount;
                    break;
                }
                case 2: {
                    numberRubricas = dateColumnCount;

                    break;
                }
                case 3: {
                    numberRubricas = markColumnCount;
                    break;
                }
                case 4: {
                    numberRubricas = assistanceColumnCount;
                    tab.setIsAssistance(true);
                    tab.setPosition(GROUP_ASSISTANCE_TAB_POSITION);
                    tab.setSubtitle(context.getResources().getString(R.string.tab_assistanceTabSubtitle));
                    tab.setTitle(context.getResources().getString(R.string.tab_assistanceTabSubtitle));
                    break;
                }
            }


            if (i != 4) {
                tab.setPosition(Constants.TABS_DEFAULT_NUMBER + i - 1);
                // Keys such as samplegroup_tab1_subtitle. getStringResourceByName returns the key
                // itself when no such string exists.
                String keySubtitle = "samplegroup_tab" + i + "_subtitle";
                tab.setSubtitle(getStringResourceByName(context, keySubtitle));
                String keyTitle = "samplegroup_tab" + i + "_title";
                tab.setTitle(getStringResourceByName(context, keyTitle));
            }

            // Inserted before its columns so they can be linked by tab id.
            tabDao.insert(tab);

            columnsNumber = numberRubricas;
            Integer assitanceColumnDate = 0;
            Integer dateColumnDate = 0;
            for (int j = 1; j <= columnsNumber; j++) {
                ColumnConfig columnConfig = new ColumnConfig();
                columnConfig.setDefaults();

                //Reset calculated column attendance values
                columnConfig.setCalculatedAttendanceEndDate(null);
                columnConfig.setCalculatedAttendanceMaxValue(null);
                columnConfig.setCalculatedAttendanceMinValue(null);
                columnConfig.setCalculatedAttendanceSelectedOptions(null);
                columnConfig.setCalculatedAttendanceStartDate(null);

                // Only the attendance tab's columns are flagged as attendance columns.
                columnConfig.setIsAssistance(i == 4);
                columnConfig.setIsCalculatedColumn(false);
                columnConfig.setFolded(false);
                columnConfig.setRoundingMode(0);
                columnConfig.setRoundingDecimal(0);
                columnConfig.setShowMaxValue(false);
                columnConfig.setUseRoundedValueInFormula(false);
                columnConfig.setUseConditionalValueInFormula(false);

                // Zero-based. setColumnsTypetAtColumn adds 1, so the first column is case 1 there.
                columnConfig.setPosition(j - 1);
                columnConfig.setTab(tab);
                switch (i) {
                    case 1: {
                        String sampleColumnKey = "samplegroup_tab" + i + "_col" + (j) + "_title";
                        columnConfig.setTitle(getStringResourceByName(context, sampleColumnKey));
                        sampleColumnKey = "samplegroup_tab" + i + "_col" + (j) + "_subtitle";
                        columnConfig.setSubtitle1(getStringResourceByName(context, sampleColumnKey));
                        break;
                    }
                    case 2: {

                        break;
                    }
                    case 3: {
                        String sampleColumnKey = "samplegroup_tab" + i + "_col" + (j) + "_subtitle";
                        columnConfig.setSubtitle1(getStringResourceByName(context, sampleColumnKey));

                        sampleColumnKey = "samplegroup_tab" + i + "_col" + (j) + "_title";
                        columnConfig.setTitle(getStringResourceByName(context, sampleColumnKey));
                        break;
                    }
                    case 4: {

                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Tabs 2 and 4 get date columns. The counter starts at 0 for each tab, so column n
                // is titled with today plus n - 1 days, subtitled 10:00, and given that day at
                // 10:00:00 as its assistance date; for example, the third column of tab 2 shows
                // the date two days from today. On the attendance tab the title is rebuilt from
                // assitanceColumnDate, which moves in step with the other counter and so names the
                // same day.
                if ((i == 2) || (i == 4)) {
                    dateColumnDate = dateColumnDate + 1;
                    Calendar cal4 = Calendar.getInstance();
                    cal4.add(Calendar.DAY_OF_MONTH, dateColumnDate - 1);
                    columnConfig.setTitle(sdf1.format(cal4.getTime()));

                    cal4.set(Calendar.HOUR_OF_DAY, 10);
                    cal4.set(Calendar.MINUTE, 0);
                    cal4.set(Calendar.SECOND, 0);
                    columnConfig.setSubtitle1(sdfTime.format(cal4.getTime()));
                    columnConfig.setAssistanceDate(cal4.getTime());
                    if (i == 4) {
                        cal4 = Calendar.getInstance();
                        cal4.add(Calendar.DAY_OF_MONTH, assitanceColumnDate);
                        assitanceColumnDate = assitanceColumnDate + 1;
                        columnConfig.setTitle(sdf1.format(cal4.getTime()));

                        // Read from the cache filled by setAttendanceMarkType above. With a
                        // non-null mark type the resolved key matches, so no query runs; the mark
                        // type's default values are copied onto the column.
                        MarkType markType = group.getAttendanceMarkType();
                        columnConfig.setDefaultNumericValue(markType.getDefaultNumericValue());
                        columnConfig.setDefaultValue(markType.getDefaultValue());
                        columnConfig.setMarkType(markType);
                    }
                }

                columnConfig.setWidth((((AppCommons) context.getApplicationContext()).getIsTablet()) ? columnTabletWidth : columnGenericWidth);
                // The helper sets mark types, formulas, ranges and widths from the tab and column
                // position, and inserts the column inside each case it handles.
                setColumnsTypetAtColumn(context, columnConfig, rubricDefault, rubricGuids);
                // Every column's guid is appended in creation order: tab 1 fills indexes 0 to 10,
                // tab 2 indexes 11 to 13, tab 3 indexes 14 to 20 and tab 4 indexes 21 to 25.
                // setColumnsTypetAtColumn reads indexes 0, 5, 8 and 11 to 13 back when building
                // tab 3's formulas, which works because tab 3 is created after tabs 1 and 2.
                rubricGuids.add(columnConfig.getGuid());
                // createMarksForStudent walks this same list, so its case numbers are these
                // positions plus one: 1 to 11 for tab 1, 12 to 14 for tab 2, 15 to 21 for tab 3
                // and 22 to 26 for attendance.
                columnConfigArrayList.add(columnConfig);
            }

        }

        /// Create students and marks
        List<SyncCounter> syncCounterList = syncCounterDao.queryBuilder().where(SyncCounterDao.Properties.Type.eq(1)).list();
        // A sync counter of type 1 is reused and raised by one, or created at 0 when none exists.
        SyncCounter syncCounter = null;
        if (syncCounterList.size() > 0) {
            syncCounter = syncCounterList.get(0);
            syncCounter.setCounter(syncCounter.getCounter() + 1);
            syncCounterDao.update(syncCounter);
        } else {
            syncCounter = new SyncCounter();
            syncCounter.setType(1);
            syncCounter.setCounter(0);
            syncCounterDao.insert(syncCounter);
        }

        // Eight students. Names come from resources by student number i, but the picture index j
        // swaps 4 with 6 and 5 with 8, so student 4 gets picture sample_student_5 and student 5
        // gets sample_student_7.
        for (int i = 1; i <= maxStudentCount; i++) {
            int j = i;
            switch (i) {
                case 4: {
                    j = 6;
                    break;
                }
                case 6: {
                    j = 4;
                    break;
                }
                case 5: {
                    j = 8;
                    break;
                }
                case 8: {
                    j = 5;
                    break;
                }
            }
            Student student = new Student();
            String sampleKey = "samplegroup_student" + i + "_name";
            student.setName(getStringResourceByName(context, sampleKey));
            sampleKey = "samplegroup_student" + i + "_surname";
            student.setSurname(getStringResourceByName(context, sampleKey));
            student.setPicture(ImageHelper.getByteArrayFromResource(context.getResources(), getResourceIdByName(context, "sample_student_" + (j - 1))));
            // Eight random digits with no uniqueness check, so leading zeros and repeats between
            // students are possible.
            student.setIdent(randomIdentifier(8));
            // Each student takes the next counter value for its picture. With an existing counter
            // of 10, it becomes 11 above, the students get 12 to 19, and 19 is written back after
            // the loop.
            syncCounter.setCounter(syncCounter.getCounter() + 1);
            student.setCounterPictureLastupdate(syncCounter.getCounter());
            student.setPictureUpdatedAt(new Date());
            studentDao.insert(student);

            StudentGroup studentGroups = new StudentGroup();
            studentGroups.setGroup(group);
            studentGroups.setStudent(student);
            // Zero-based position; createMarksForStudent adds 1 to pick the student's preset
            // values.
            studentGroups.setPosition(i - 1);
            switch (i) {
                case 2: {
                    studentGroups.setIconName("ic_grid_66");
                    break;
                }
                case 7: {
                    studentGroups.setIconName("ic_grid_25");
                    break;
                }
                case 8: {
                    studentGroups.setIconName("ic_grid_68");
                    break;
                }
            }

            studentGroupDao.insert(studentGroups);

            // Marks are created for each student right after its link exists, one value per sample
            // column.
            createMarksForStudent(context, studentGroups, columnConfigArrayList);
        }
        // The list is reordered by ColumnChildrenCountComparator and reversed; the override below
        // picks its column by index from the end of this order.
        Collections.sort(columnConfigArrayList, new ColumnConfig.ColumnChildrenCountComparator());
        Collections.reverse(columnConfigArrayList);
        // Computes every dependent column from the preset marks before the single value is
        // changed.
        group.recalculate();


        // Takes the third value of the second-to-last column in the reordered list, keeps its old
        // numeric and text values, and sets it to 10. Its dependents are updated before the value
        // itself is saved.
        ColumnValue columnValue = columnConfigArrayList.get(columnConfigArrayList.size() - 2).getColumnValueList().get(2);
        columnValue.setNumericOldValue(columnValue.getNumericValue());
        columnValue.setNumericValue(10.0);
        columnValue.setTextOldValue(columnValue.getTextValue());
        columnValue.setTextValue("10");
        columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
        columnValue.update();

        // Saves the counter after all students have taken their values.
        syncCounterDao.update(syncCounter);
        createSamplePlanningTemplate(context, group);
        // createSampleGroupPlanning reads the group's first event, so it runs only when the
        // lessons produced at least one event.
        if (group.getEventList().size() > 0) {
            createSampleGroupPlanning(context, group);
        }
        return group;
    }

    /**
     * Configures one sample column from its tab's position and its own position plus one, then
     * inserts it. Tab position 1 gets the attendance mark type, and positions 5, 6 and 7 each have
     * their own layout; a case not listed leaves the column uninserted. The context is cast
     * directly to AppCommons, and pPartialList holds the guids of the columns created before this
     * one, in creation order.
     */
    private static void setColumnsTypetAtColumn(final Context pContext, final ColumnConfig pColumnConfig, final Rubric pRubric, final ArrayList<String> pPartialList) {
        final DaoSession pDaoSession = ((AppCommons) pContext).getDaoSession();
        ColorRangeDao colorRangeDao = pDaoSession.getColorRangeDao();
        ValueRangeDao valueRangeDao = pDaoSession.getValueRangeDao();
        ColumnConfigDao columnConfigDao = pDaoSession.getColumnConfigDao();
        MarkType assistanceMarkType = MarkType.getAssistanceMarkType(pDaoSession);
        Tab tab = pColumnConfig.getTab();
        int tabPosition = tab.getPosition();
        // Assistance
        if (tabPosition == GROUP_ASSISTANCE_TAB_POSITION) {
            pColumnConfig.setMarkType(assistanceMarkType);
            columnConfigDao.insert(pColumnConfig);
        } else if (tabPosition == 5) {// Categories, rubric and finals
            // Tab 5 layout by column number: 1 is a category average with children 2 and 3, 4 is
            // open text, 5 is face icons, 6 is a weighted category with children 7 and 8, 9 is a
            // rubric, 10 is a hidden final, and 11 copies the final. Children find their parent by
            // position, which works because columns are created in position order.
            int columnPosition = pColumnConfig.getPosition() + 1;
            MarkType markType;
            switch (columnPosition){
                case 1: // Category 1
                    pColumnConfig.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVERAGE);
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setAddAverageRow(true);
                    pColumnConfig.setWidth(110.0);
                    pColumnConfig.setColor("f5d0cf");
                    columnConfigDao.insert(pColumnConfig);

                    break;
                case 2: // Category 1 child 1
                    markType = MarkType.getByDefaultTypeIdentifier(pDaoSession, MarkType.DEFAULT_TYPE_ID_OPEN_NUMERIC);
                    pColumnConfig.setMarkType(markType);
                    // The parent is the column at position 0 of the same tab, the category column
                    // inserted as case 1.
                    ColumnConfig columnConfig1 = ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 0);
                    pColumnConfig.setParentColumnConfig(columnConfig1);
                    pColumnConfig.setWidth(90.0);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 3: // Category 1 child 2 with max value 10
                    ColumnConfig columnConfig2 = ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 0);
                    markType = MarkType.getByDefaultTypeIdentifier(pDaoSession, MarkType.DEFAULT_TYPE_ID_OPEN_NUMERIC);
                    pColumnConfig.setMarkType(markType);
                    pColumnConfig.setParentColumnConfig(columnConfig2);
                    pColumnConfig.setWidth(90.0);
                    pColumnConfig.setMaxValue(10.0);
                    pColumnConfig.setShowMaxValue(true);
                    columnConfigDao.insert(pColumnConfig);
                    // Once its second child exists, the first category rebuilds its formula from
                    // its children.
                    columnConfig2.updateCategoryColumnFormula();
                    break;
                case 4:
                    pColumnConfig.setMarkType(MarkType.getByDefaultTypeIdentifier(pDaoSession, MarkType.DEFAULT_TYPE_ID_OPEN_TEXT));
                    pColumnConfig.setWidth(225.0);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 5:
                    markType = MarkType.getByDefaultTypeIdentifier(pDaoSession, MarkType.DEFAULT_TYPE_ID_FACE_ICONS);
                    pColumnConfig.setMarkType(markType);
                    pColumnConfig.setWidth(90.0);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 6: // Category 2
                    // The second category uses the weighted average type; its formula is set when
                    // its second child is inserted.
                    pColumnConfig.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CATEGORY_WEIGHTED_AVERAGE);
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setAddAverageRow(true);
                    pColumnConfig.setWidth(110.0);
                    pColumnConfig.setColor("fcf3cf");
                    columnConfigDao.insert(pColumnConfig);

                    break;
                case 7: // Category 2 child 1
                    ColumnConfig columnConfig3 = ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 5);
                    markType = MarkType.getByDefaultTypeIdentifier(pDaoSession, MarkType.DEFAULT_TYPE_ID_OPEN_NUMERIC);
                    pColumnConfig.setMarkType(markType);
                    pColumnConfig.setParentColumnConfig(columnConfig3);
                    pColumnConfig.setWidth(110.0);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 8: // Category 2 child 2, then the weighted formula of category 2
                    ColumnConfig columnConfig4 = ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 5);
                    markType = MarkType.getByDefaultTypeIdentifier(pDaoSession, MarkType.DEFAULT_TYPE_ID_OPEN_NUMERIC);
                    pColumnConfig.setMarkType(markType);
                    pColumnConfig.setParentColumnConfig(columnConfig4);
                    pColumnConfig.setWidth(110.0);
                    columnConfigDao.insert(pColumnConfig);
                    columnConfig4.updateCategoryColumnFormula();
                    // The formula generated for the second category is replaced by a weighted one:
                    // weight 40 for the column at position 6 and 60 for position 7, its two
                    // children, in the FX-WAVG([C-guid]:[weight];...) form. It is then saved.
                    columnConfig4.setFormula("FX-WAVG([C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 6).getGuid() + "]:[40];[C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 7).getGuid() + "]:[60])");
                    columnConfig4.update();
                    break;
                case 9: // General rubric
                    // Rubric column: no mark type, only the rubric passed in.
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setRubric(pRubric);
                    pColumnConfig.setWidth(90.0);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 10: // Final
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CALCULATED);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setHidden(true);

                    // Weighted final over the first category (position 0, weight 30), the second
                    // category (position 5, weight 50) and the rubric column (position 8, weight
                    // 20). All three exist because they come earlier in the tab.
                    pColumnConfig.setFormula("FX-WAVG([C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 0).getGuid() + "]:[30];[C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 5).getGuid() + "]:[50];[C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 8).getGuid() + "]:[20])");
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(120.0);
                    columnConfigDao.insert(pColumnConfig);

                    pColumnConfig.resetColorRangeList();

                    // Three background bands: from 0 up to but not including 5, from 5 to 6 with
                    // both ends included, and above 6 up to 10 included. Example: 5 falls in the
                    // second band and 6.5 in the third.
                    ColorRange colorRange1 = new ColorRange();
                    colorRange1.setPosition(0);
                    colorRange1.setFromValue(0.0);
                    colorRange1.setFromIncluded(true);
                    colorRange1.setToValue(5.0);
                    colorRange1.setToIncluded(false);
                    colorRange1.setColor("ffe6db");
                    colorRange1.setIsBackgroundColor(true);
                    colorRange1.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange1);

                    ColorRange colorRange2 = new ColorRange();
                    colorRange2.setPosition(1);
                    colorRange2.setFromValue(5.0);
                    colorRange2.setFromIncluded(true);
                    colorRange2.setToValue(6.0);
                    colorRange2.setToIncluded(true);
                    colorRange2.setColor("f2dcff");
                    colorRange2.setIsBackgroundColor(true);
                    colorRange2.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange2);

                    ColorRange colorRange3 = new ColorRange();
                    colorRange3.setPosition(2);
                    colorRange3.setFromValue(6.0);
                    colorRange3.setFromIncluded(false);
                    colorRange3.setToValue(10.0);
                    colorRange3.setToIncluded(true);
                    colorRange3.setColor("dbffdb");
                    colorRange3.setIsBackgroundColor(true);
                    colorRange3.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange3);
                    break;
                case 11: // Final short text
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CALCULATED);
                    pColumnConfig.setMarkType(null);
                    // Shows the same value as the column at position 9, the hidden final, and adds
                    // text ranges on top of the same color bands.
                    pColumnConfig.setFormula("[C-"+ ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 9).getGuid()+"]");
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(120.0);
                    columnConfigDao.insert(pColumnConfig);

                    pColumnConfig.resetColorRangeList();

                    ColorRange colorRange4 = new ColorRange();
                    colorRange4.setPosition(0);
                    colorRange4.setFromValue(0.0);
                    colorRange4.setFromIncluded(true);
                    colorRange4.setToValue(5.0);
                    colorRange4.setToIncluded(false);
                    colorRange4.setColor("ffe6db");
                    colorRange4.setIsBackgroundColor(true);
                    colorRange4.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange4);

                    ColorRange colorRange5 = new ColorRange();
                    colorRange5.setPosition(1);
                    colorRange5.setFromValue(5.0);
                    colorRange5.setFromIncluded(true);
                    colorRange5.setToValue(6.0);
                    colorRange5.setToIncluded(true);
                    colorRange5.setColor("f2dcff");
                    colorRange5.setIsBackgroundColor(true);
                    colorRange5.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange5);

                    ColorRange colorRange6 = new ColorRange();
                    colorRange6.setPosition(2);
                    colorRange6.setFromValue(6.0);
                    colorRange6.setFromIncluded(false);
                    colorRange6.setToValue(10.0);
                    colorRange6.setToIncluded(true);
                    colorRange6.setColor("dbffdb");
                    colorRange6.setIsBackgroundColor(true);
                    colorRange6.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange6);

                    pColumnConfig.resetValueRangeList();

                    // Text bands [0,5), [5,7), [7,9) and [9,10], each labelled with a
                    // samplegroup_valueRange string. Example: 8.4 falls in the third band.
                    ValueRange valueRange27 = new ValueRange();
                    valueRange27.setPosition(0);
                    valueRange27.setFromValue(0.0);
                    valueRange27.setFromIncluded(true);
                    valueRange27.setToValue(5.0);
                    valueRange27.setToIncluded(false);
                    valueRange27.setText(pContext.getResources().getString(R.string.samplegroup_valueRange3));
                    valueRange27.setColumnConfig(pColumnConfig);
                    valueRangeDao.insert(valueRange27);

                    ValueRange valueRange28 = new ValueRange();
                    valueRange28.setPosition(1);
                    valueRange28.setFromValue(5.0);
                    valueRange28.setFromIncluded(true);
                    valueRange28.setToValue(7.0);
                    valueRange28.setToIncluded(false);
                    valueRange28.setText(pContext.getResources().getString(R.string.samplegroup_valueRange4));
                    valueRange28.setColumnConfig(pColumnConfig);
                    valueRangeDao.insert(valueRange28);

                    ValueRange valueRange29 = new ValueRange();
                    valueRange29.setPosition(2);
                    valueRange29.setFromValue(7.0);
                    valueRange29.setFromIncluded(true);
                    valueRange29.setToValue(9.0);
                    valueRange29.setToIncluded(false);
                    valueRange29.setText(pContext.getResources().getString(R.string.samplegroup_valueRange5));
                    valueRange29.setColumnConfig(pColumnConfig);
                    valueRangeDao.insert(valueRange29);

                    ValueRange valueRange30 = new ValueRange();
                    valueRange30.setPosition(3);
                    valueRange30.setFromValue(9.0);
                    valueRange30.setFromIncluded(true);
                    valueRange30.setToValue(10.0);
                    valueRange30.setToIncluded(true);
                    valueRange30.setText(pContext.getResources().getString(R.string.samplegroup_valueRange6));
                    valueRange30.setColumnConfig(pColumnConfig);
                    valueRangeDao.insert(valueRange30);
                    break;
                default:
                    break;
            }
        } else if (tabPosition == 6) {
            // Every tab 6 column uses the face icons mark type at width 90.
            pColumnConfig.setMarkType(MarkType.getByDefaultTypeIdentifier(pDaoSession, MarkType.DEFAULT_TYPE_ID_FACE_ICONS));
            pColumnConfig.setWidth(90.0);
            columnConfigDao.insert(pColumnConfig);
        } else if (tabPosition == 7) {// Calculated summary columns
            int columnPosition = pColumnConfig.getPosition() + 1;
            switch (columnPosition){
                case 1: { // Attendance over the next days, counting the "present" option
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE_PERCENTATGE);
                    // The window runs from today at 00:00:00 to five days later at 23:59:59, and
                    // only the option named by assistance_present, with numeric value 0, is
                    // counted. Example: created on the 10th, it covers the 10th through the 15th.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    pColumnConfig.setCalculatedAttendanceStartDate(calendar.getTime());
                    calendar.add(Calendar.DAY_OF_MONTH, 5);
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    pColumnConfig.setCalculatedAttendanceEndDate(calendar.getTime());
                    pColumnConfig.setCalculatedAttendanceSelectedOptions("[{\"iconImage\":\"ic_grid_42\",\"name\":\""
                            + pContext.getString(R.string.assistance_present) + "\",\"numericValue\":0}]");
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(150.0);
                    pColumnConfig.setAddAverageRow(true);
                    columnConfigDao.insert(pColumnConfig);

                    // Bands on a 0 to 1 scale: below 0.8, from 0.8 up to but not including 1, and
                    // exactly 1.
                    ColorRange colorRange1 = new ColorRange();
                    colorRange1.setPosition(0);
                    colorRange1.setFromValue(0.0);
                    colorRange1.setFromIncluded(true);
                    colorRange1.setToValue(0.8);
                    colorRange1.setToIncluded(false);
                    colorRange1.setColor("f0c7c4");
                    colorRange1.setIsBackgroundColor(true);
                    colorRange1.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange1);

                    ColorRange colorRange2 = new ColorRange();
                    colorRange2.setPosition(0);
                    colorRange2.setFromValue(0.8);
                    colorRange2.setFromIncluded(true);
                    colorRange2.setToValue(1.0);
                    colorRange2.setToIncluded(false);
                    colorRange2.setColor("dbffdb");
                    colorRange2.setIsBackgroundColor(true);
                    colorRange2.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange2);

                    ColorRange colorRange3 = new ColorRange();
                    colorRange3.setPosition(0);
                    colorRange3.setFromValue(1.0);
                    colorRange3.setFromIncluded(true);
                    colorRange3.setToValue(1.0);
                    colorRange3.setToIncluded(true);
                    colorRange3.setColor("cfcffc");
                    colorRange3.setIsBackgroundColor(true);
                    colorRange3.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange3);
                    break;
                }
                case 2: // Copy of the first partial column
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CALCULATED);
                    // Index 0 of pPartialList is tab 1's first column, the first category. Cases 3
                    // and 4 take index 5, the second category, and index 8, the rubric column.
                    if (pPartialList.size() > 0) {
                        pColumnConfig.setFormula(String.format("[C-%s]", pPartialList.get(0)));
                    }
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(150.0);
                    pColumnConfig.setColor("dbfeff");
                    pColumnConfig.setAddAverageRow(true);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 3: // Copy of the sixth partial column
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CALCULATED);
                    if (pPartialList.size() > 0) {
                        pColumnConfig.setFormula(String.format("[C-%s]", pPartialList.get(5)));
                    }
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(150.0);
                    pColumnConfig.setColor("cfcffc");
                    pColumnConfig.setAddAverageRow(true);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 4: // Copy of the ninth partial column
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CALCULATED);
                    if (pPartialList.size() > 0) {
                        pColumnConfig.setFormula(String.format("[C-%s]", pPartialList.get(8)));
                    }
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(150.0);
                    pColumnConfig.setColor("f5d1fc");
                    pColumnConfig.setAddAverageRow(true);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 5: // Average of three partial columns scaled to 10
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CALCULATED);
                    // Indexes 11 to 13 are the three face-icon columns of tab 2, whose sample
                    // values in createMarksForStudent are 1.0 or 0.0. The formula averages them
                    // and puts 10.00 in front with the #*# token.
                    pColumnConfig.setFormula("10.00#*#FX-AVG([C-" + pPartialList.get(11) + "];[C-"
                            + pPartialList.get(12) + "];[C-" + pPartialList.get(13) + "])");
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(150.0);
                    pColumnConfig.setColor("f5cfcf");
                    pColumnConfig.setAddAverageRow(true);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 6: // Weighted average of the first four columns of the tab
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_FX_WEIGHTED_AVERAGE);
                    // Weights 30, 50, 10 and 10 over positions 0 to 3 of this tab, all inserted by
                    // the earlier cases.
                    pColumnConfig.setFormula("FX-WAVG([C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 0).getGuid()
                            + "]:[30.000000];[C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 1).getGuid()
                            + "]:[50.000000];[C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 2).getGuid()
                            + "]:[10.000000];[C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 3).getGuid()
                            + "]:[10.000000])");
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(150.0);
                    pColumnConfig.setAddAverageRow(true);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 7: { // Final, copy of the fifth column of the tab
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CALCULATED);
                    // Position 4 is the column created as case 5, the scaled average.
                    pColumnConfig.setFormula(String.format("[C-%s]",
                            ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 4).getGuid()));
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(150.0);
                    pColumnConfig.setAddAverageRow(true);
                    columnConfigDao.insert(pColumnConfig);

                    // Two color bands, [0,5) and [5,10], followed by two text bands with the same
                    // limits.
                    pColumnConfig.resetColorRangeList();

                    ColorRange colorRange1 = new ColorRange();
                    colorRange1.setPosition(0);
                    colorRange1.setFromValue(0.0);
                    colorRange1.setFromIncluded(true);
                    colorRange1.setToValue(5.0);
                    colorRange1.setToIncluded(false);
                    colorRange1.setColor("f0c7c4");
                    colorRange1.setIsBackgroundColor(true);
                    colorRange1.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange1);

                    ColorRange colorRange2 = new ColorRange();
                    colorRange2.setPosition(1);
                    colorRange2.setFromValue(5.0);
                    colorRange2.setFromIncluded(true);
                    colorRange2.setToValue(10.0);
                    colorRange2.setToIncluded(true);
                    colorRange2.setColor("c3f3ba");
                    colorRange2.setIsBackgroundColor(true);
                    colorRange2.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange2);

                    pColumnConfig.resetValueRangeList();

                    ValueRange valueRange1 = new ValueRange();
                    valueRange1.setPosition(0);
                    valueRange1.setFromValue(0.0);
                    valueRange1.setFromIncluded(true);
                    valueRange1.setToValue(5.0);
                    valueRange1.setToIncluded(false);
                    valueRange1.setText(pContext.getResources().getString(R.string.samplegroup_valueRange1));
                    valueRange1.setColumnConfig(pColumnConfig);
                    valueRangeDao.insert(valueRange1);

                    ValueRange valueRange2 = new ValueRange();
                    valueRange2.setPosition(0);
                    valueRange2.setFromValue(5.0);
                    valueRange2.setFromIncluded(true);
                    valueRange2.setToValue(10.0);
                    valueRange2.setToIncluded(true);
                    valueRange2.setText(pContext.getResources().getString(R.string.samplegroup_valueRange2));
                    valueRange2.setColumnConfig(pColumnConfig);
                    valueRangeDao.insert(valueRange2);
                    break;
                }
                default:
                    break;
            }
        }
    }

    // ///////////////////////////////
    // CREATE DEFAULT DATA
    // ///////////////////////////////

    private static void createMarksForStudent(Context context, StudentGroup studentGroup, ArrayList<ColumnConfig> columnConfigList) {


        // Fills one student's value for every sample column. The column's index plus one picks the
        // case: 1 to 9 cover tab 1's entered columns, 12 to 14 tab 2, and 22 to 26 the attendance
        // tab, while 10, 11 and 15 to 21 get an empty value. The student's position plus one picks
        // the preset inside each case. Every value is inserted once: rubric values during case 9,
        // all others after the switch.
        ColumnValueDao columnValueDao = ((AppCommons) context).getDaoSession().getColumnValueDao();
        RubricMarkDao rubricMarkDao = ((AppCommons) context).getDaoSession().getRubricMarkDao();
        ColumnValue cv;
        for (int i = 0; i < columnConfigList.size(); i++) {
            ColumnConfig cc = columnConfigList.get(i);
            if (cc != null) {
                // Set by the rubric case, which inserts its value early so rubric marks can
                // reference it; the flag stops the second insert at the end.
                Boolean rubricHandled = false;
                cv = new ColumnValue();
                cv.setStudentGroup(studentGroup);
                cv.setColumnConfig(cc);
                cv.setMigrated_3_0(true);
                // Formats up to two decimals and drops trailing zeros: 5.70 prints as "5.7", 5.0
                // as "5" and 6.666 as "6.67".
                DecimalFormat df = new DecimalFormat("0.##");
                switch (i + 1) {

                    case 1:
                        switch (studentGroup.getPosition() + 1) {
                            case 3:
                                cv.setAccessoryIconName("ic_grid_09");
                                break;
                            case 8:
                                cv.setAccessoryIconName("ic_grid_10");
                                break;
                        }

                        break;
                    case 2:
                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                cv.setNumericValue(5.7);
                                break;
                            case 2:
                                cv.setNumericValue(5.9);
                                break;
                            case 3:
                                cv.setNumericValue(8.6);
                                break;
                            case 4:
                                cv.setNumericValue(8.8);
                                break;
                            case 5:
                                cv.setAccessoryIconName("ic_grid_47");
                                cv.setNumericValue(3.5);
                                break;
                            case 6:
                                cv.setNumericValue(7.0);
                                break;
                            case 7:
                                cv.setNumericValue(6.7);
                                break;
                            case 8:
                                cv.setNumericValue(5.0);
                                break;
                        }

                        cv.setTextValue(df.format(cv.getNumericValue()));

                        break;
                    case 3:
                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                cv.setNumericValue(6.1);
                                break;
                            case 2:
                                cv.setNumericValue(5.7);
                                break;
                            case 3:
                                cv.setAccessoryIconName("ic_grid_08");
                                cv.setNumericValue(9.9);
                                break;
                            case 4:
                                cv.setNumericValue(8.7);
                                break;
                            case 5:
                                cv.setNumericValue(5.1);
                                break;
                            case 6:
                                cv.setNumericValue(5.8);
                                break;
                            case 7:
                                cv.setNumericValue(8.9);
                                cv.setAccessoryIconName("ic_grid_48");
                                break;
                            case 8:
                                // Student 8 gets only an icon and no number, so the null check
                                // below leaves its text unset.
                                cv.setNumericValue(null);
                                cv.setAccessoryIconName("ic_grid_07");
                                break;
                        }

                        if (cv.getNumericValue() != null)
                            cv.setTextValue(df.format(cv.getNumericValue()));

                        break;
                    case 4:
                        // Text from samplegroup_markText_student_N, where N is the student number;
                        // the key itself is used if the string is missing.
                        cv.setTextValue(getStringResourceByName(context, "samplegroup_markText_student_" + (studentGroup.getPosition() + 1)));
                        switch (studentGroup.getPosition() + 1) {
                            case 2:
                                cv.setAccessoryIconName("ic_grid_11");
                                break;
                            case 5:
                                cv.setAccessoryIconName("ic_grid_24");
                                break;
                            case 8:
                                cv.setAccessoryIconName("ic_grid_59");
                                break;
                        }
                        break;
                    case 5:
                        // Face icon column: each student gets a numeric 1, 0 or -1 paired with an
                        // icon name.
                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                cv.setNumericValue(1.0);
                                cv.setIconNameValue("ic_grid_03");
                                break;
                            case 2:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                break;
                            case 3:
                                cv.setNumericValue(1.0);
                                cv.setIconNameValue("ic_grid_03");
                                break;
                            case 4:
                                cv.setNumericValue(1.0);
                                cv.setIconNameValue("ic_grid_03");
                                break;
                            case 5:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                break;
                            case 6:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                break;
                            case 7:
                                cv.setNumericValue(1.0);
                                cv.setIconNameValue("ic_grid_03");
                                break;
                            case 8:
                                cv.setNumericValue(-1.0);
                                cv.setIconNameValue("ic_grid_04");
                                break;
                        }
                        break;
                    // The comments set here are kept when the switch falls into case 7, which then
                    // sets the numeric and text values as well.
                    case 6:
                        switch (studentGroup.getPosition() + 1) {
                            case 3:
                                cv.setComment(context.getString(R.string.samplegroup_comment_1));
                                break;
                            case 5:
                                cv.setComment(context.getString(R.string.samplegroup_comment_2));
                                cv.setAccessoryIconName("ic_grid_68");
                                break;
                            case 8:
                                cv.setComment(context.getString(R.string.samplegroup_comment_9));
                                break;

                        }
                        // falls through: column 6 also gets the marks of column 7

                    case 7:
                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                cv.setNumericValue(7.5);
                                break;
                            case 2:
                                cv.setNumericValue(6.0);
                                break;
                            case 3:
                                cv.setNumericValue(8.9);
                                break;
                            case 4:
                                cv.setNumericValue(9.6);
                                break;
                            case 5:
                                cv.setNumericValue(5.1);
                                break;
                            case 6:
                                cv.setNumericValue(6.4);
                                break;
                            case 7:
                                cv.setNumericValue(7.3);
                                break;
                            case 8:
                                cv.setNumericValue(5.0);
                                break;
                        }

                        if (cv.getNumericValue() != null)
                            cv.setTextValue(df.format(cv.getNumericValue()));

                        break;
                    case 8:
                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                cv.setNumericValue(5.0);
                                break;
                            case 2:
                                cv.setNumericValue(6.0);
                                break;
                            case 3:
                                cv.setAccessoryIconName("ic_grid_08");
                                cv.setNumericValue(10.0);
                                break;
                            case 4:
                                cv.setNumericValue(9.5);
                                break;
                            case 5:
                                cv.setNumericValue(5.0);
                                break;
                            case 6:
                                cv.setNumericValue(6.2);
                                break;
                            case 7:
                                cv.setNumericValue(6.6);
                                break;
                            case 8:
                                cv.setNumericValue(4.0);
                                break;
                        }

                        if (cv.getNumericValue() != null)
                            cv.setTextValue(df.format(cv.getNumericValue()));

                        break;
                    case 9:

                        // Rubric column. rubricValuesIndex holds, in row order, the rubric column
                        // index chosen for each of ten rows; student 1, for example, gets column 1
                        // on row 1, column 2 on row 2, then 1, 2, 3 and so on. The loop below
                        // reads one index per row, so the rubric passed in needs at most ten rows
                        // and at least four columns.
                        List<RubricColumn> rubricColumns = cc.getRubric().getRubricColumnList();
                        List<RubricRow> rubricRows = cc.getRubric().getRubricRowList();

                        ArrayList<RubricValue> rubricValues = new ArrayList<>();
                        ArrayList<Integer> rubricValuesIndex = new ArrayList<>();

                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(3);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(3);
                                break;
                            case 2:
                                rubricValuesIndex.add(3);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(1);

                                rubricValuesIndex.add(3);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(1);
                                break;
                            case 3:
                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(3);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(3);
                                break;

                            case 4:
                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                cv.setAccessoryIconName("ic_grid_08");
                                cv.setComment(context.getString(R.string.samplegroup_comment_10));
                                break;
                            case 5:
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(3);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(3);
                                rubricValuesIndex.add(2);
                                break;
                            case 6:
                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(2);
                                break;
                            case 7:
                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(1);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(1);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(0);
                                break;
                            case 8:
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(3);

                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(3);
                                break;

                        }

                        int i2 = 0;
                        for (RubricRow rubricRow : rubricRows) {
                            // For each row, the rubric value at the chosen column is collected.
                            rubricValues.add(rubricRow.getRubricValueForRubricColumn(rubricColumns.get(rubricValuesIndex.get(i2))));
                            i2++;
                        }

                        ArrayList<RubricMark> rubricMarks = new ArrayList<>();

                        // the column value must exist before marks can reference it
                        columnValueDao.insert(cv);
                        rubricHandled = true;

                        // One mark per row, taken from the first collected value belonging to that
                        // row; a row with no collected value gets no mark.
                        for (RubricRow rubricRow : rubricRows) {
                            ArrayList<RubricValue> rValues = new ArrayList<>();
                            for (RubricValue rubricValue_aux : rubricValues)
                                if (rubricValue_aux.getRubricRow().getGuid().equals(rubricRow.getGuid()))
                                    rValues.add(rubricValue_aux);
                            if (rValues.size() > 0) {
                                RubricMark rm = new RubricMark();
                                rm.setRubricValue(rValues.get(0));
                                rm.setColumnValue(cv);
                                rubricMarkDao.insert(rm);
                                rubricMarks.add(rm);
                            }
                        }

                        // Scores the marks and writes the result into the value already inserted.
                        calculateRubricMarkResult(rubricMarks, cc.getRubric(), cv);

                        break;


                    case 12:
                        // Tab 2 columns start every student at 1.0 with icon ic_grid_03, and the
                        // switch overrides only the listed students to 0.0 with a comment.
                        cv.setNumericValue(1.0);
                        cv.setIconNameValue("ic_grid_03");
                        switch (studentGroup.getPosition() + 1) {
                            case 6:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                cv.setComment(context.getResources().getString(R.string.samplegroup_comment_3));
                                break;

                            case 8:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                cv.setComment(context.getResources().getString(R.string.samplegroup_comment_4));
                                break;
                        }
                        break;

                    case 13:
                        cv.setNumericValue(1.0);
                        cv.setIconNameValue("ic_grid_03");
                        switch (studentGroup.getPosition() + 1) {
                            case 2:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                cv.setComment(context.getResources().getString(R.string.samplegroup_comment_5));
                                break;

                            case 8:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                cv.setComment(context.getResources().getString(R.string.samplegroup_comment_6));
                                break;
                        }
                        break;

                    case 14:
                        cv.setNumericValue(1.0);
                        cv.setIconNameValue("ic_grid_03");
                        switch (studentGroup.getPosition() + 1) {
                            case 5:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                cv.setComment(context.getResources().getString(R.string.samplegroup_comment_7));
                                break;

                            case 8:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                cv.setComment(context.getResources().getString(R.string.samplegroup_comment_8));
                                break;
                        }
                        break;
                    case 22:
                        // Attendance columns. The label set with each number shows the pairing:
                        // index 0 of ATTENDANCE_DEFAULT_VALUES is present, 1 absent, 2 late, 3
                        // justified absent and 4 justified late; students not listed are present.
                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                cv.setIconNameValue("ic_grid_43");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[1]);
                                cv.setTextValue(context.getString(R.string.assistance_absent));
                                break;
                            case 4:
                                cv.setIconNameValue("ic_grid_44");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[2]);
                                cv.setTextValue(context.getString(R.string.assistance_late));
                                break;
                            case 6:
                                cv.setIconNameValue("ic_grid_45");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[3]);
                                cv.setTextValue(context.getString(R.string.assistance_justifiedAbsent));
                                break;
                            default:
                                cv.setIconNameValue("ic_grid_42");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[0]);
                                cv.setTextValue(context.getString(R.string.assistance_present));
                                break;
                        }

                        break;
                    case 23:
                        switch (studentGroup.getPosition() + 1) {
                            case 2:
                                cv.setIconNameValue("ic_grid_43");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[1]);
                                cv.setTextValue(context.getString(R.string.assistance_absent));
                                break;
                            case 3:
                                cv.setIconNameValue("ic_grid_43");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[1]);
                                cv.setTextValue(context.getString(R.string.assistance_absent));
                                break;
                            case 5:
                                cv.setIconNameValue("ic_grid_46");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[4]);
                                cv.setTextValue(context.getString(R.string.assistance_justifiedLate));
                                break;
                            default:
                                cv.setIconNameValue("ic_grid_42");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[0]);
                                cv.setTextValue(context.getString(R.string.assistance_present));
                                break;
                        }

                        break;

                    case 24:
                        cv.setIconNameValue("ic_grid_42");
                        cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[0]);
                        cv.setTextValue(context.getString(R.string.assistance_present));
                        break;

                    case 25:
                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                cv.setIconNameValue("ic_grid_43");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[1]);
                                cv.setTextValue(context.getString(R.string.assistance_absent));
                                break;
                            default:
                                cv.setIconNameValue("ic_grid_42");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[0]);
                                cv.setTextValue(context.getString(R.string.assistance_present));
                                break;
                        }

                        break;

                    case 26:
                        switch (studentGroup.getPosition() + 1) {
                            case 7:
                                cv.setIconNameValue("ic_grid_45");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[3]);
                                cv.setTextValue(context.getString(R.string.assistance_justifiedAbsent));
                                break;
                            default:
                                cv.setIconNameValue("ic_grid_42");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[0]);
                                cv.setTextValue(context.getString(R.string.assistance_present));
                                break;
                        }

                        break;
                }

                // Every value not handled by the rubric case is inserted here, including the empty
                // ones of columns without a case.
                if (!rubricHandled)
                    columnValueDao.insert(cv);
            }
        }
    }

    /**
     * Creates the column's values through createRelatedColumnValues, then gives the first eight
     * values a preset number in list order and saves each one. Values are matched by their order
     * in the column's list, not by student position.
     */
    private static void createEvaluativeMarksForStudents(Context context, ColumnConfig config) {
        AppCommons commons = (AppCommons) context.getApplicationContext();
        DaoSession daoSession = commons.getDaoSession();

        config.createRelatedColumnValues(daoSession);

        ColumnValue cv;
        int i = 0;
        while (i < config.getColumnValueList().size()) {
            cv = config.getColumnValueList().get(i);
            DecimalFormat df = new DecimalFormat("0.##");
            // The pre-increment makes the first value case 1.
            switch (++i) {
                case 1:
                    cv.setNumericValue(6.5);
                    break;
                case 2:
                    cv.setNumericValue(5.5);
                    break;
                case 3:
                    cv.setAccessoryIconName("ic_grid_53");
                    cv.setNumericValue(8.0);
                    break;
                case 4:
                    cv.setNumericValue(9.5);
                    break;
                case 5:
                    cv.setNumericValue(5.0);
                    break;
                case 6:
                    cv.setNumericValue(7.0);
                    break;
                case 7:
                    cv.setNumericValue(8.0);
                    break;
                case 8:
                    cv.setNumericValue(6.0);
                    break;
            }

            // The text mirrors the number through the same "0.##" format.
            cv.setTextValue(df.format(cv.getNumericValue()));
            cv.update();
        }
    }

	/**
	 * Uniform random int in [min, max], both ends included. Example: min 3 and max 5 call
	 * nextInt(3), giving 0 to 2, plus 3, so 3 to 5. A max below min makes the bound non-positive,
	 * and nextInt throws IllegalArgumentException.
	 */
	public static int randInt(int min, int max) {

		Random rand = new Random();

		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		return rand.nextInt((max - min) + 1) + min;
	}

	/**
	 * Lowercase letters a to z, each picked independently; a new Random is built on every call.
	 */
	private static String randomString(int length) {
		char[] chars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
		StringBuilder sb = new StringBuilder();
		Random random = new Random();
		for (int i = 0; i < length; i++) {
			char c = chars[random.nextInt(chars.length)];
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * String of random decimal digits, used for sample student identifiers; it is not checked for
	 * uniqueness.
	 */
	private static String randomIdentifier(int length) {
		final char[] chars = "0123456789".toCharArray();
		StringBuilder sb = new StringBuilder();
		Random random = new Random();
		for (int i = 0; i < length; i++) {
			char c = chars[random.nextInt(chars.length)];
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * An inner, non-static class, so it needs a Group instance to be created. It orders by
	 * position, and by guid only when the positions tie and both guids are set. Example: positions
	 * 2 and 2 with guids "a" and "b" put "a" first; if either guid is null the tie stays 0.
	 */
	public class StudentGroupsComparator implements Comparator<StudentGroup> {

		@Override
		public int compare(StudentGroup o1, StudentGroup o2) {
			int res = o1.getPosition().compareTo(o2.getPosition());
			if (res == 0 && o1.getGuid() != null && o2.getGuid() != null) {
				res = o1.getGuid().compareTo(o2.getGuid());
			}
			return res;
		}

	}

	/**
	 * Turns a rubric's score for the given marks into the value's number and text, then saves the
	 * value, which must already be inserted. An empty mark list clears both fields instead.
	 */
	private static void calculateRubricMarkResult(ArrayList<RubricMark> rubricMarks, Rubric rubric, ColumnValue cv) {
		String textResult = "";
		Double numericResult = 0.0;

		if (rubricMarks.size() > 0) {
			Double rubricColumnResult = rubric.getResult(rubricMarks);

			DecimalFormat df = new DecimalFormat("0.##");

			// result type: 0 = number, 1 = percent, 2 = range
			switch (rubric.getResultType()) {
				// Number: the score is scaled to the rubric's max numeric value. Example: a score
				// of 6 with a column maximum of 12 and a max numeric value of 10 gives 5, text
				// "5". A column maximum of 0 or less gives 0.
				case 0:
					numericResult = rubric.getRubricColumnsMaxValue() > 0 ? rubricColumnResult
							* rubric.getMaxNumericValue() / rubric.getRubricColumnsMaxValue() : 0;
					textResult = df.format(numericResult);
					break;

				// Percent: the same score gives 6 * 100 / 12 = 50, shown as "50 %" and stored as
				// 0.5.
				case 1:
					Double percent = rubric.getRubricColumnsMaxValue() > 0 ? rubricColumnResult * 100
							/ rubric.getRubricColumnsMaxValue() : 0;
					textResult = String.format("%s %s", df.format(percent), "%");
					numericResult = percent / 100;
					break;

				// Range: the score is scaled to maxValue only when the rubric uses a max value and
				// has one; otherwise the raw score is kept.
				case 2:
					if (rubric.useMaxValue() && rubric.getMaxValue() != null) {
						rubricColumnResult = rubric.getRubricColumnsMaxValue() > 0 ? rubricColumnResult
								* rubric.getMaxValue() / rubric.getRubricColumnsMaxValue() : 0;
					}
					textResult = df.format(rubricColumnResult);
					numericResult = rubricColumnResult;
					break;
			}

			cv.setNumericValue(numericResult);
			cv.setTextValue(textResult);
		} else {
			cv.setNumericValue(null);
			cv.setTextValue(null);
		}
		cv.update();
	}

	/**
	 * Looks up a string resource by name. Resources.getIdentifier returns 0 when no such string
	 * exists, and the name itself is returned then, so a missing string shows its key.
	 */
	private static String getStringResourceByName(Context context, String aString) {
		String packageName = context.getPackageName();
		int resId = context.getResources().getIdentifier(aString, "string", packageName);
		if (resId == 0) {
			return aString;
		} else {
			return context.getString(resId);
		}
	}

	/**
	 * Drawable resource id by name, or 0 when no such drawable exists.
	 */
	private static int getResourceIdByName(Context context, String aString) {
		String packageName = context.getPackageName();
		return context.getResources().getIdentifier(aString, "drawable", packageName);
	}

	/**
	 * Rounds half up: 240.5 becomes floor(241.0) = 241, and 240.4 becomes 240. rowWidth must be
	 * set; the sync path fills a missing width with 240 before saving.
	 */
	public int getRowWidthInt() {
		return (int) Math.floor(rowWidth + 0.5d);
	}

	/**
	 * Same rounding for rowHeight; the sync path fills a missing height with 50.
	 */
	public int getRowHeightInt() {
		return (int) Math.floor(rowHeight + 0.5d);
	}

	/**
	 * Visible position of a tab: its stored position minus the hidden tabs that come before it in
	 * the cached tab list. Example: tabs at 0 to 3 where the tab at index 1 is hidden give 3 - 1 =
	 * 2 for the tab at 3. Detached groups, and calls with absolutePosition set, get the stored
	 * position. Tabs are matched by id, so if t is not in the list, every hidden tab is
	 * subtracted.
	 */
	public Integer getTabPosition(Tab t, Boolean absolutePosition) {
		Integer currentPosition = 0;
		Integer decreasePosition = 0;

		if (absolutePosition)
			return t.getPosition();

		if (daoSession == null)
			return t.getPosition();

		for (Tab tl : getTabList()) {

			if (tl.getId().equals(t.getId()))
				break;

			if (tl.isHidden()) {
				decreasePosition += 1;
			}
		}

		currentPosition = t.getPosition() - decreasePosition;

		return currentPosition;
	}

	public ArrayList<Tab> getTabListWithoutAssistance() {
		ArrayList<Tab> _tabList;
		_tabList = new ArrayList<Tab>();
		for (Tab t : getTabList()) {
			if (t.getIsAssistance() == null || !t.getIsAssistance()) {
				// Keeps tabs whose type is null, 0 or 1 and drops higher types; hidden tabs are
				// kept. Example: types null, 1 and 2 keep the first two.
				if (t.getType() == null || t.getType() != null && t.getType() <= 1)
					_tabList.add(t);
			}
		}
		return _tabList;
	}

	/**
	 * Titles of the tabs that getTabListWithoutAssistance() keeps, in the same order.
	 */
	public ArrayList<String> getTabStringListWithoutAssitance() {
		ArrayList<String> _tabList;
		_tabList = new ArrayList<String>();
		for (Tab t : getTabList()) {
			if (t.getIsAssistance() == null || !t.getIsAssistance()) {
				if (t.getType() == null || t.getType() != null && t.getType() <= 1)
					_tabList.add(t.getTitle());
			}
		}
		return _tabList;
	}

	/**
	 * Differs from the no-argument version: there is no type filter, attendance is checked through
	 * isAssistance(), null tabs are skipped, and hidden tabs are kept only when getAlsoHiddenTabs
	 * is true.
	 */
	public ArrayList<Tab> getTabListWithoutAssistance(boolean getAlsoHiddenTabs) {
		ArrayList<Tab> _tabList;
		_tabList = new ArrayList<Tab>();
		for (Tab t : getTabList()) {
			if (t != null && !t.isAssistance()) {
				if ((!t.isHidden() || (t.isHidden() && getAlsoHiddenTabs))) {
					_tabList.add(t);
				}
			}
		}
		return _tabList;
	}

	/**
	 * Runs a fresh query on every call and leaves the cached seatingPlanList untouched. It orders
	 * by position and then by guid, so plans with equal positions still come back in a fixed
	 * order.
	 */
	public ArrayList<SeatingPlan> getOrderedSeatingPlanList() {
		ArrayList<SeatingPlan> orderedSeatingPlanList;

		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		QueryBuilder<SeatingPlan> queryBuilder = daoSession.getSeatingPlanDao().queryBuilder();
		queryBuilder.where(SeatingPlanDao.Properties.GroupId.eq(getId()));
		queryBuilder.orderAsc(SeatingPlanDao.Properties.Position);
		queryBuilder.orderAsc(SeatingPlanDao.Properties.Guid);
		queryBuilder.build();
		orderedSeatingPlanList = new ArrayList<SeatingPlan>(queryBuilder.list());

		return orderedSeatingPlanList;
	}

	/**
	 * Highest non-null position, or -1 for a null or empty list, so callers can use the result
	 * plus one as the next position. Example: positions 0, null and 3 give 3.
	 */
	public static Integer getSeatingPlanMaxPosition(List<SeatingPlan> seatingPlanList) {
		Integer maxPosition = -1;
		if (seatingPlanList != null) {
			for (SeatingPlan t : seatingPlanList) {
				if (t.getPosition() != null && t.getPosition() > maxPosition) {
					maxPosition = t.getPosition();
				}
			}
		}
		return maxPosition;
	}

	/**
	 * Reports whether a shorter schedule would drop events that carry content. It counts the
	 * lessons' event dates; events in eventList past that count are checked in list order, and the
	 * first one with a planning or notes gives true. Example: 8 dates and 10 events check the
	 * events at indexes 8 and 9. A null lesson list gives false, and eventList must not be null.
	 */
	public Boolean checkPlannings(List<GroupLessons> groupLessonsList, List<Event> eventList) {

		if (groupLessonsList == null)
			return false;

		ArrayList<EventDate> arrayList = new ArrayList<EventDate>();

		for (GroupLessons groupLessons : groupLessonsList) {
			// Each lesson is pointed at this group before its dates are computed, which changes
			// the lesson objects passed in.
			groupLessons.setGroup(this);
			arrayList.addAll(groupLessons.getEventDates());
		}

		Collections.sort(arrayList, new Comparator<EventDate>() {
			@Override
			public int compare(EventDate lhs, EventDate rhs) {
				return lhs.getStartDate().compareTo(rhs.getStartDate());
			}
		});

		if (arrayList.size() < eventList.size()) {
			for (int i = arrayList.size(); i < eventList.size(); i++) {
				Event event = eventList.get(i);
				if ((event.getPlanning() != null) || (!event.getNoteList().isEmpty()))
					return true;
			}
		}

		return false;
	}

	/**
	 * Highest tab position in the cached list, or -1 when there are no tabs.
	 */
	public int getTabsMaxPosition() {
		int maxPosition = -1;
		for (Tab tab : getTabList()) {
			if (tab.getPosition() > maxPosition) {
				maxPosition = tab.getPosition();
			}
		}
		return maxPosition;
	}

	/**
	 * Links the given students to this group, skipping those already linked, and returns whether
	 * any were skipped. Students are copied first unless both groups have role 0, so students from
	 * a group that is not owned are never linked directly. Afterwards this group may adopt the
	 * source's base id.
	 */
	public Boolean importStudentsFromGroup(Context context, Group g, List<Student> students) {

		Boolean alreadiesStudentInsideTheGroup = false;
		AppCommons commons = ((AppCommons) context.getApplicationContext());
		DaoSession daoSession = commons.getDaoSession();
		StudentGroupDao studentGroupDao = daoSession.getStudentGroupDao();
		Boolean groupIsFromOwner = false;
		Boolean thisGroupIsFromOwner = false;
		if (g.getRole() != null && g.getRole() == 0)
			groupIsFromOwner = true;

		if (getRole() != null && getRole() == 0)
			thisGroupIsFromOwner = true;

		StudentGroup studentGroup;
		for (Student s : students) {
			if (s.getStudentGroupByGroup(this) == null) {
				if (!groupIsFromOwner || !thisGroupIsFromOwner) {
					Student newStudent = Student.copyStudent(s);
					newStudent.getDao(context).insert(newStudent);
					s = newStudent;
				}

				studentGroup = new StudentGroup();
				studentGroup.setStudent(s);
				studentGroup.setGroup(this);
				// Reloaded before each insert so the size counts the student linked in the
				// previous turn: with 20 links, the next student gets position 20 and the one
				// after that 21.
				resetStudentGroupList();
				studentGroup.setPosition(getStudentGroupList().size());
				studentGroupDao.insert(studentGroup);
				// Column values for the new link are created after it is inserted.
				studentGroup.createRelatedColumnValues();
			} else
				alreadiesStudentInsideTheGroup = true;
		}

		// Adopts g's groupBaseId only when this group has none, g has one, both groups have the
		// same number of students, and every student of g is among this group's students according
		// to Student equality. The change is saved at once.
		if (getGroupBaseId() == null && g.getGroupBaseId() != null) {
			resetStudentGroupList();
			if (g.getStudents().size() == this.getStudents().size()) {
				// Collections2.filter returns a lazy view. Its size() runs the predicate over
				// every student of g and builds self.getStudents() again for each one.
				Collection<Student> possibleGroup = Collections2.filter(g.getStudents(), new Predicate<Student>() {
					public boolean apply(Student student) {
						return !self.getStudents().contains(student);
					}
				});
				Boolean sameStudents = possibleGroup.size() == 0 ? true : false;

				if (sameStudents) {
					setGroupBaseId(g.getGroupBaseId());
					update();
				}
			}
		}

		return alreadiesStudentInsideTheGroup;
	}

	/**
	 * Reloads the links, sorts the cached list itself by position and guid, and returns the links
	 * that have no seat in the given plan. Later getStudentGroupList calls see this sorted order
	 * until the next reset.
	 */
	public ArrayList<StudentGroup> getSortedStudentsWithoutSeat(SeatingPlan seatingPlan) {

		ArrayList<StudentGroup> studentGroups = new ArrayList<StudentGroup>();

		resetStudentGroupList();
		List<StudentGroup> arrayList = getStudentGroupList();

		Collections.sort(arrayList, new StudentGroupsComparator());

		for (StudentGroup studentGroup : arrayList) {
			if (studentGroup.getSeatForSeatingPlan(seatingPlan) == null)
				studentGroups.add(studentGroup);

		}
		return studentGroups;

	}

	/**
	 * Brings the stored events in line with the lessons' dates. Dates from all lessons are sorted
	 * by start and paired by index with eventList: a paired event is rewritten and updated in the
	 * device calendar, a date without an event gets a new event, and events left over after the
	 * last date are handled after the loop. The session field is used directly, so this group must
	 * be attached.
	 */
	public void updateGroupLessonsEvents(Context context, Activity activity, ArrayList<GroupLessons> glList,
			ArrayList<Event> eventList, Boolean keepLinked, CalendarServiceExtended mCalendarService) {

		ArrayList<EventDate> arrayList = new ArrayList<EventDate>();

		for (GroupLessons groupLessons : glList) {
			arrayList.addAll(groupLessons.getEventDates());
		}

		Collections.sort(arrayList, new Comparator<EventDate>() {
			@Override
			public int compare(EventDate lhs, EventDate rhs) {
				return lhs.getStartDate().compareTo(rhs.getStartDate());
			}
		});

		Event event;
		GroupLessons groupLessonsBackup;
		int index = 0;
		for (EventDate eventDate : arrayList) {
			event = null;
			if (index < eventList.size())
				event = eventList.get(index);

			if (event != null) {
				// Loads the lesson the event pointed to before the update, so that lesson's cached
				// event list can be reset if the event moves to another lesson.
				groupLessonsBackup = daoSession.getGroupLessonsDao().loadDeep(event.getGroupLessonsId());

				event.setTitle(eventDate.getGroupLesson().getGroup().getTitle());
				event.setGroupLessons(eventDate.getGroupLesson());
				event.setGroup(eventDate.getGroupLesson().getGroup());
				event.setStartDate(eventDate.getStartDate());
				event.setEndDate(eventDate.getEndDate());

				event.update();
				event.updateInDeviceCalendar(mCalendarService);
				if (groupLessonsBackup != null && !groupLessonsBackup.equals(event.getGroupLessons())) {
					groupLessonsBackup.resetEventList();
				}
			} else {
				// New event with no alarm and an empty summary. It is saved before being created
				// in the device calendar, and the lesson's cached event list is reset so it
				// includes the event.
				event = new Event();
				event.setTitle(eventDate.getGroupLesson().getGroup().getTitle());
				event.setGroupLessons(eventDate.getGroupLesson());
				event.setGroup(eventDate.getGroupLesson().getGroup());
				event.setStartDate(eventDate.getStartDate());
				event.setEndDate(eventDate.getEndDate());
				event.setAlarmMinutesOffest(0);
				event.setHaveAlarm(false);
				event.setSummary("");
				event.insertOrUpdate(daoSession);
				event.getGroupLessons().resetEventList();
				event.createInDeviceCalendar(context, activity, mCalendarService);
			}

			index++;
		}

		// Leftover events: with 5 dates and 7 events, the events at indexes 5 and 6 land here.
		if (index < eventList.size()) {
			for (int i = index; i < eventList.size(); i++) {
				event = eventList.get(i);
				// Read as (no planning and no notes) or not keepLinked. Events without content are
				// always deleted, and with keepLinked false every leftover event is deleted. The
				// remaining events are kept but detached from their lesson, whose cached list is
				// reset.
				if ((event.getPlanning() == null) && (event.getNoteList().isEmpty()) || !keepLinked) {
					event.deleteInDeviceCalendar(mCalendarService);
					event.delete();
				} else {
					groupLessonsBackup = event.getGroupLessons();
					event.setGroupLessons(null);
					event.update();
					if (groupLessonsBackup != null)
						groupLessonsBackup.resetEventList();
					event.updateInDeviceCalendar(mCalendarService);
				}
			}
		}
	}

	/**
	 * Unchecked cast of GroupDao to the DAO type the caller expects.
	 */
	@Override
	public <S extends AdditioBaseDao<Group, Long>> S getEntityDao(DaoSession session) {
		return (S) session.getGroupDao();
	}

	/**
	 * Permanently removes every related row through fresh queries on the group id, so cached lists
	 * play no part. File relations are found by TYPE_GROUP and the group guid instead, and each
	 * child's hardDelete handles that child's own rows.
	 */
	@Override
	public void hardDeleteRelationships() {

		for (Event r : daoSession.getEventDao().syncQueryBuilder().where(EventDao.Properties.GroupId.eq(getId()))
				.build().list()) {
			r.hardDelete();
		}

		for (GroupLessons r : daoSession.getGroupLessonsDao().syncQueryBuilder()
				.where(GroupLessonsDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (Note r : daoSession.getNoteDao().syncQueryBuilder().where(NoteDao.Properties.GroupId.eq(getId())).build()
				.list()) {
			r.hardDelete();
		}

		for (StudentGroup r : daoSession.getStudentGroupDao().syncQueryBuilder()
				.where(StudentGroupDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (Tab r : daoSession.getTabDao().syncQueryBuilder().where(TabDao.Properties.GroupId.eq(getId())).build()
				.list()) {
			r.hardDelete();
		}

		for (FileRelation r : daoSession
				.getFileRelationDao()
				.syncQueryBuilder()
				.where(FileRelationDao.Properties.Type.eq(FileRelation.TYPE_GROUP),
						FileRelationDao.Properties.RelatedObjectGuid.eq(getGuid())).build().list()) {
			r.hardDelete();
		}

		for (SeatingPlan r : daoSession.getSeatingPlanDao().syncQueryBuilder()
				.where(SeatingPlanDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (PlanningUnit r : daoSession.getPlanningUnitDao().syncQueryBuilder()
				.where(PlanningUnitDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (Planning r : daoSession.getPlanningDao().syncQueryBuilder()
				.where(PlanningDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (GroupSkill r : daoSession.getGroupSkillDao().syncQueryBuilder()
				.where(GroupSkillDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (GroupStandard r : daoSession.getGroupStandardDao().syncQueryBuilder()
				.where(GroupStandardDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (WorkGroup r : daoSession.getWorkGroupDao().syncQueryBuilder()
				.where(WorkGroupDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (GroupExternal r : daoSession.getGroupExternalDao().syncQueryBuilder()
				.where(GroupExternalDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

	}

	/**
	 * Deletes related rows through each child's delete. Each cached list is reset first, so the
	 * deletes cover the rows stored now and not a stale cache. File relations are found by type
	 * and group guid.
	 */
	@Override
	public void deleteRelationships() {

		resetEventList();
		for (Event r : getEventList()) {
			r.delete();
		}

		resetGroupLessonsList();
		for (GroupLessons r : getGroupLessonsList()) {
			r.delete();
		}

		resetNoteList();
		for (Note r : getNoteList()) {
			r.delete();
		}

		resetStudentGroupList();
		for (StudentGroup r : getStudentGroupList()) {
			r.delete();
		}

		this.resetTabList();
		for (Tab r : getTabList()) {
			r.delete();
		}

		for (FileRelation r : daoSession
				.getFileRelationDao()
				.queryBuilder()
				.where(FileRelationDao.Properties.Type.eq(FileRelation.TYPE_GROUP),
						FileRelationDao.Properties.RelatedObjectGuid.eq(getGuid())).build().list()) {
			r.delete();
		}

		resetSeatingPlanList();
		for (SeatingPlan r : getSeatingPlanList()) {
			r.delete();
		}

		resetPlanningList();
		for (Planning r : getPlanningList()) {
			r.delete();
		}

		resetGroupSkillList();
		for (GroupSkill r : getGroupSkillList()) {
			r.delete();
		}

		resetGroupStandardList();
		for (GroupStandard r : getGroupStandardList()) {
			r.delete();
		}

		resetWorkGroupList();
		for (WorkGroup r : getWorkGroupList()) {
			r.delete();
		}

		resetGroupExternalList();
		for (GroupExternal r : getGroupExternalList()) {
			r.delete();
		}
	}

	/**
	 * A method that loads all groups.
	 * 
	 * @param daoSession
	 *            DAO Session.
	 * @return ArrayList of Group objects.
	 */
	public static ArrayList<Group> getAllGroups(DaoSession daoSession) {

		ArrayList<Group> groups;
		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		GroupDao groupDao = daoSession.getGroupDao();
		// No filter or ORDER BY is added here, so every group the query builder returns is
		// included, in query order.
		groups = new ArrayList<Group>(groupDao.queryBuilder().list());

		return groups;
	}

	public static ArrayList<Group> getAllGroupsWithRoleOwner(DaoSession daoSession, boolean withRoleOwner) {

		ArrayList<Group> groups;
		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		// With the flag set, only groups with role 0 are returned; otherwise all groups are.
		if (withRoleOwner) {
			GroupDao groupDao = daoSession.getGroupDao();
			groups = new ArrayList<Group>(groupDao.queryBuilder().where(GroupDao.Properties.Role.eq(0)).list());
		} else {
			groups = getAllGroups(daoSession);
		}

		return groups;
	}

	/**
	 * Highest non-null group position, or -1 when there are no groups. The context is cast
	 * directly to AppCommons, so it must be the application object. Example: positions 0, 2 and
	 * null give 2.
	 */
	public static Integer getMaxPosition(Context c) {
		Integer maxPosition = -1;

		for (Group g : getAllGroups(((AppCommons) c).getDaoSession())) {
			if (g.getPosition() != null && g.getPosition() > maxPosition) {
				maxPosition = g.getPosition();
			}
		}
		return maxPosition;
	}

	/**
	 * The boolean column is compared with 1, so the result is true as soon as one group is flagged
	 * as a sample.
	 */
	public static Boolean sampleGroupCreated(Context c) {
		DaoSession daoSession = ((AppCommons) c).getDaoSession();
		GroupDao groupDao = daoSession.getGroupDao();
		ArrayList<Group> groups = new ArrayList<Group>(groupDao.queryBuilder()
				.where(GroupDao.Properties.IsSample.eq(1)).list());

		return groups.size() > 0;
	}

	public static ArrayList<Group> getSampleGroups(Context c) {
		DaoSession daoSession = ((AppCommons) c).getDaoSession();
		GroupDao groupDao = daoSession.getGroupDao();
		return new ArrayList<Group>(groupDao.queryBuilder()
				.where(GroupDao.Properties.IsSample.eq(1)).list());
	}

	/**
	 * Loads all groups in the background and hands them to the callback.
	 * 
	 * @param daoSession
	 *            DAO Session.
	 * @param callback
	 *            Receives the ArrayList of Group objects.
	 */
	public static void getAllGroups(final DaoSession daoSession, final ICallback<ArrayList<Group>> callback) {

		// Loads the groups through getAllGroups(DaoSession) in doInBackground and passes the list
		// to the callback in onPostExecute. The task is shut down right after execute unless it
		// reports that it already is.
		AdditioAsyncTask task = new AdditioAsyncTask() {

			ArrayList<Group> result;

			@Override
			public void onPreExecute() {
			}

			@Override
			public void doInBackground() {
				result = getAllGroups(daoSession);
			}

			@Override
			public void onPostExecute() {
				callback.onSuccess(result);
			}

		};
		task.execute();
		if (!task.isShutdown())
			task.shutdown();
	}

	/**
	 * Same as the five-argument version with withoutFolder set to false.
	 */
	public static ArrayList<Group> getOrderedGroups(DaoSession daoSession, Boolean sortByLastOpened,
			Long forceDisplacement, Boolean includeStatusOneGroups) {
		return getOrderedGroups(daoSession, sortByLastOpened, forceDisplacement, includeStatusOneGroups, false);
	}

	/**
	 * Applies the status and folder filters, then one of three orders. A null sortByLastOpened
	 * reads the sort setting and counts only the exact text "true". forceDisplacement leaves out
	 * the group with that id. includeStatusOneGroups and withoutFolder are unboxed, so they must
	 * not be null.
	 */
	public static ArrayList<Group> getOrderedGroups(DaoSession daoSession, Boolean sortByLastOpened,
			Long forceDisplacement, Boolean includeStatusOneGroups, Boolean withoutFolder) {

		ArrayList<Group> groups;
		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		GroupDao groupDao = daoSession.getGroupDao();

		if (sortByLastOpened == null) {
			sortByLastOpened = "true".equals(Settings.getSortGroupsByLastOpened(daoSession).getValue()) ? true : false;
		}

		QueryBuilder<Group> queryBuilder = groupDao.queryBuilder();

		if (forceDisplacement != null) {
			queryBuilder.where(AdditioSuperClass.Properties.Id.notEq(forceDisplacement));
		}
		if (includeStatusOneGroups) {
			queryBuilder.whereOr(GroupDao.Properties.Status.eq(STATUS_ENABLED), GroupDao.Properties.Status.eq(STATUS_ARCHIVED));
		} else {
			queryBuilder.where(GroupDao.Properties.Status.eq(STATUS_ENABLED));
		}
		if (withoutFolder) {
			queryBuilder.where(GroupDao.Properties.FolderId.isNull());
		}
		// With archived groups included: highlighted groups first, then status ascending so
		// enabled (0) comes before archived (1), then most recently opened. Without archived
		// groups the status step is dropped, and when not sorting by last opened, position
		// ascending decides. Example: a highlighted archived group still comes before an enabled
		// group that is not highlighted.
		if (sortByLastOpened && includeStatusOneGroups) {
			queryBuilder.orderDesc(GroupDao.Properties.Highlight);
			queryBuilder.orderAsc(GroupDao.Properties.Status);
			queryBuilder.orderDesc(GroupDao.Properties.LastOpened);
		} else if (sortByLastOpened && !includeStatusOneGroups) {
			queryBuilder.orderDesc(GroupDao.Properties.Highlight);
			queryBuilder.orderDesc(GroupDao.Properties.LastOpened);
		} else {
			queryBuilder.orderAsc(GroupDao.Properties.Position);
		}
		queryBuilder.build();
		groups = new ArrayList<Group>(queryBuilder.list());

		return groups;
	}


    /**
     * Method used to know if Group or one of the entities related should be loaded.
     *
     * @param context
     * @return Boolean if there are any update
     */
    public Boolean isPendingSyncRelations(Context context) {
        // Starts from isPendingSync(context), then checks related tables one at a time and skips
        // the rest after the first hit. Each check looks for rows of this group whose
        // CounterLastupdate is above the last sync counter. Example: with a last sync counter of
        // 120, one column value of this group with counter 121 makes the result true.
        Boolean update = isPendingSync(context);
        QueryBuilder<?> qb;
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        Integer counterLastSync = DataSync.getSyncStatus(context).getCounterLastsync();
        if (!update) {
            qb = daoSession.getTabDao().syncQueryBuilder();
            update = qb.where(TabDao.Properties.GroupId.eq(this.getId()), TabDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            // greenDAO's queryRawCreate appends this text to a SELECT on the target table aliased
            // T. Here T is the column config table, and the join to TAB limits it to this group's
            // tabs. The later raw checks follow the same pattern, joining through column configs,
            // column values, student groups or plannings to reach the group.
            String rawSql = " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = T. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + ColumnConfigDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getColumnConfigDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            String rawSql = " INNER JOIN COLUMN_CONFIG CC ON CC." + ColumnConfigDao.Properties.Id.columnName + " = T. " + ColorRangeDao.Properties.ColumnConfigId.columnName + " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + ColorRangeDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getColorRangeDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            String rawSql = " INNER JOIN COLUMN_CONFIG CC ON CC." + ColumnConfigDao.Properties.Id.columnName + " = T. " + ColumnConfigSkillDao.Properties.ColumnConfigId.columnName + " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + ColumnConfigSkillDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getColumnConfigSkillDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            String rawSql = " INNER JOIN COLUMN_CONFIG CC ON CC." + ColumnConfigDao.Properties.Id.columnName + " = T. " + ColumnConfigStandardDao.Properties.ColumnConfigId.columnName + " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + AdditioSuperClass.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getColumnConfigStandardDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            String rawSql = " INNER JOIN COLUMN_CONFIG CC ON CC." + ColumnConfigDao.Properties.Id.columnName + " = T. " + PlanningSectionActivityDao.Properties.ColumnConfigId.columnName + " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + PlanningSectionActivityDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getPlanningSectionActivityDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            String rawSql = " INNER JOIN COLUMN_CONFIG CC ON CC." + ColumnConfigDao.Properties.Id.columnName + " = T. " + ColumnValueDao.Properties.ColumnConfigId.columnName + " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + ColumnValueDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getColumnValueDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            String rawSql = " INNER JOIN COLUMN_VALUE CV ON CV." + ColumnValueDao.Properties.Id.columnName + " = T. " + ColumnValueExtDao.Properties.ColumnValueId.columnName + " INNER JOIN COLUMN_CONFIG CC ON CC." + ColumnConfigDao.Properties.Id.columnName + " = CV. " + ColumnValueDao.Properties.ColumnConfigId.columnName + " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + ColumnValueExtDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getColumnValueExtDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            String rawSql = " INNER JOIN COLUMN_VALUE CV ON CV." + ColumnValueDao.Properties.Id.columnName + " = T. " + RubricMarkDao.Properties.ColumnValueId.columnName + " INNER JOIN COLUMN_CONFIG CC ON CC." + ColumnConfigDao.Properties.Id.columnName + " = CV. " + ColumnValueDao.Properties.ColumnConfigId.columnName + " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + RubricMarkDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getRubricMarkDao().queryRawCreate(rawSql).list().size() > 0;
        }
        // Tables with their own group id column are checked with a count query instead of a join.
        if (!update) {
            qb = daoSession.getStudentGroupDao().syncQueryBuilder();
            update = qb.where(StudentGroupDao.Properties.GroupId.eq(this.getId()), StudentGroupDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            String rawSql = " INNER JOIN STUDENT_GROUP SG ON SG." + StudentGroupDao.Properties.Id.columnName + " = T. " + SeatDao.Properties.StudentGroupId.columnName + " WHERE SG." + StudentGroupDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + SeatDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getSeatDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            qb = daoSession.getEventDao().syncQueryBuilder();
            update = qb.where(EventDao.Properties.GroupId.eq(this.getId()), EventDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            qb = daoSession.getGroupLessonsDao().syncQueryBuilder();
            update = qb.where(GroupLessonsDao.Properties.GroupId.eq(this.getId()), GroupLessonsDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            qb = daoSession.getPlanningDao().syncQueryBuilder();
            update = qb.where(PlanningDao.Properties.GroupId.eq(this.getId()), PlanningDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            qb = daoSession.getPlanningUnitDao().syncQueryBuilder();
            update = qb.where(PlanningUnitDao.Properties.GroupId.eq(this.getId()), PlanningUnitDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            String rawSql = " INNER JOIN PLANNING PL ON PL." + PlanningDao.Properties.Id.columnName + " = T. " + PlanningSectionDao.Properties.PlanningId.columnName + " WHERE PL." + PlanningDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + PlanningSectionDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getPlanningSectionDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            qb = daoSession.getNoteDao().syncQueryBuilder();
            update = qb.where(NoteDao.Properties.GroupId.eq(this.getId()), NoteDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            qb = daoSession.getGroupSkillDao().syncQueryBuilder();
            update = qb.where(GroupSkillDao.Properties.GroupId.eq(this.getId()), GroupSkillDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            qb = daoSession.getGroupStandardDao().syncQueryBuilder();
            update = qb.where(GroupStandardDao.Properties.GroupId.eq(this.getId()), GroupStandardDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            qb = daoSession.getSeatingPlanDao().syncQueryBuilder();
            update = qb.where(SeatingPlanDao.Properties.GroupId.eq(this.getId()), SeatingPlanDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            qb = daoSession.getWorkGroupDao().syncQueryBuilder();
            update = qb.where(WorkGroupDao.Properties.GroupId.eq(this.getId()), WorkGroupDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        return update;
    }

    /**
     * Method used to restore all deleted relations of group
     */
    @Override
    public void resurrectRelationships() {
        // Only the group's external links are restored here, each through its own resurrect, in
        // position order and then guid order.
        QueryBuilder<GroupExternal> builder = daoSession.getGroupExternalDao().syncQueryBuilder().where(GroupExternalDao.Properties.GroupId.eq(id)).orderRaw("POSITION ASC,GUID ASC");
        List<GroupExternal> result = builder.build().list();
        for (final GroupExternal groupExternal : result) {
            groupExternal.resurrect();
        }
    }

    /**
     * Passes the paging arguments unchanged to sync.getGroupList.
     */
    @Override
    public List<Group> getSynchronizationList(Synchronization sync, String uid, int nElements, String cursor, int recirsivity, int touchedRows) {
        return sync.getGroupList(uid, nElements, cursor, recirsivity, touchedRows);
    }

    @Override
    public List<Group> getEntityListByCounterLastupdate(DaoSession daoSession, Group entity, Integer counterLastupdate, int max, int limit, Boolean displayDeleted) {
        // The superclass query runs with this instance in place of the entity argument. Each
        // returned group is then normalised in memory.
        List<Group> groups = super.getEntityListByCounterLastupdate(daoSession, this, counterLastupdate, max, limit, displayDeleted);
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            // A missing position becomes the group's index in the result, so a third group without
            // one gets 2. Missing highlight, picture and subgroup flags become false, and nothing
            // is saved here.
            group.setPosition(group.getPosition() != null ? group.getPosition() : i);
            group.setHighlight(group.getHighlight() != null ? group.getHighlight() : false);
            group.setShowStudentsPicture(group.showStudentsPicture());
            group.setShowStudentsSubgroup(group.showStudentsSubgroup());
        }
        return groups;
    }

    /**
     * Method used to insert or update the entity
     *
     * @param daoSession
     */
    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row is new and is inserted; otherwise the row with this id is
        // updated.
        if (id != null) {
            daoSession.getGroupDao().update(this);
        } else {
            daoSession.getGroupDao().insert(this);
        }

    }

    /**
     * Method used to update all fields except Id's
     *
     * @param entity Entity to be used to update
     */
    @Override
    public void updateFieldsFromEntity(Group entity) {
        // Copies the synced values onto this stored row. It leaves id, guid, counterLastupdate,
        // updatedAt and both foreign keys (which updateRelationsFromEntity handles) untouched, and
        // dates and strings are copied by reference. For status, a local CLOUD_ARCHIVED value
        // stays: local 2 with incoming 0 keeps 2, and local 0 with incoming 2 becomes 2.
        this.classroom = entity.classroom;
        this.color = entity.color;
        this.endDate = entity.endDate;
        this.lastOpened = entity.lastOpened;
        this.position = entity.position;
        this.startDate = entity.startDate;
        // A closed group (status 2) stays closed
        this.status = this.status == STATUS_CLOUD_ARCHIVED && entity.status != STATUS_CLOUD_ARCHIVED ? this.status : entity.status;
        this.subtitle = entity.subtitle;
        this.title = entity.title;
        this.highlight = entity.highlight;
        this.showStudentsPicture = entity.showStudentsPicture;
        this.showStudentsSubgroup = entity.showStudentsSubgroup;
        this.isSample = entity.isSample;
        this.rowHeight = entity.rowHeight;
        this.rowWidth = entity.rowWidth;
        this.deleted = entity.deleted;
        this.showInCalendar = entity.showInCalendar;
        this.role = entity.role;
        this.communicationsStatus = entity.communicationsStatus;
        this.skillsEnabled = entity.skillsEnabled;
        this.specificSkillsEnabled = entity.specificSkillsEnabled;
        this.standardsEnabled = entity.standardsEnabled;
        this.communicationsConfig = entity.communicationsConfig;
        this.ownerGuid = entity.ownerGuid;
        this.treatEmptyAsZero = entity.treatEmptyAsZero;
        this.migrated_6_0 = entity.migrated_6_0;
        this.skillsAndStandardsConfig = entity.skillsAndStandardsConfig;
        this.communicationsAttendanceMode = entity.communicationsAttendanceMode;
        this.communicationsAttendanceVisibility = entity.communicationsAttendanceVisibility;
        this.groupBaseId = entity.groupBaseId;
        this.isShared = entity.isShared;
    }

    /**
     * Method used to update all related Objects
     *
     * @param entity Entity to be used to update
     */
    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, Group entity) {
        // An incoming mark type guid is looked up locally and, if found, replaces the id. A null
        // or unknown guid leaves the current id as it is.
        if (entity.attendanceMarkTypeGuid != null) {
            Iterable<MarkType> query = daoSession.getMarkTypeDao().syncQueryBuilder().where(GroupDao.Properties.Guid.eq(entity.attendanceMarkTypeGuid)).list();
            if (Iterables.size(query) > 0) {
                this.attendanceMarkTypeId = query.iterator().next().getId();
            }
        }
        // Folders are handled differently: a null guid clears folderId, while an unknown guid
        // leaves it unchanged.
        if (entity.folderGuid != null) {
            Iterable<Folder> query = daoSession.getFolderDao().syncQueryBuilder().where(FolderDao.Properties.Guid.eq(entity.folderGuid)).list();
            if (Iterables.size(query) > 0) {
                this.folderId = query.iterator().next().getId();
            }
        } else {
            folderId = null;
        }
    }

    /**
     * Method used to update all related Objects guids. This method should be used in offline
     * updates, the server updates automatically all guids.
     *
     * @param daoSession Session to be used during update
     */
    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Fills the guid fields from the current local ids. When a referenced row is not found,
        // the previous guid is kept.
        if (attendanceMarkTypeId != null) {
            Iterable<MarkType> query = daoSession.getMarkTypeDao().syncQueryBuilder().where(MarkTypeDao.Properties.Id.eq(attendanceMarkTypeId)).list();
            if (Iterables.size(query) > 0) {
                this.attendanceMarkTypeGuid = query.iterator().next().getGuid();
            }
        }
        Folder folder = Folder.getEntityById(daoSession, new Folder(), this.getFolderId(), true);
        if (folder != null) {
            this.folderGuid = folder.getGuid();
        }
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization sync, int recirsivity, String uid, String cursor, List<Group> syncEntities) {
        for (Group e : syncEntities) {
            // Missing row sizes are filled with 50 and 240, the two minimum constants, before the
            // list is passed to the synchronization client.
            e.setRowHeight(e.getRowHeight() != null ? e.getRowHeight() : 50d);
            e.setRowWidth(e.getRowWidth() != null ? e.getRowWidth() : 240d);
        }
        sync.updateGroupList(recirsivity, uid, cursor, syncEntities);
    }

    /**
     * @return List of not serializable fields of class (complex data types)
     */
    public static List<String> getNotSerializableFields() {
        // Names of the relation fields treated as not serializable. They must match the field
        // declarations exactly, and any new relation field needs an entry here.
        List<String> fieldsName = new ArrayList<String>();
        fieldsName.add("markType");
        fieldsName.add("folder");
        fieldsName.add("groupLessonsList");
        fieldsName.add("studentGroupList");
        fieldsName.add("tabList");
        fieldsName.add("eventList");
        fieldsName.add("noteList");
        fieldsName.add("seatingPlanList");
        fieldsName.add("planningUnitList");
        fieldsName.add("planningList");
        fieldsName.add("groupSkillList");
        fieldsName.add("groupStandardList");
        fieldsName.add("workGroupList");
        fieldsName.add("groupExternalList");
        return fieldsName;
    }

    /**
     * @return String to be used in Breadcrumbs bar
     */
    @Override
    public String getBreadcrumbName() {
        // Returns the title; an empty title gives the empty string, which is the title itself.
        return getTitle().isEmpty() ? "" : getTitle();
    }

    /**
     * @return List<String> with path name of entity
     */
    @Override
    public List<String> getBreadcrumbs() {
        List<String> breadcrumbs = new ArrayList<>();
        breadcrumbs.add(getBreadcrumbName());
        return breadcrumbs;
    }

    /**
     * @return Integer color of item
     */
    @Override
    public Integer getBreadcrumbColor() {
        // Same value as getRGBColor, so it is null when no color is set.
        return getRGBColor();
    }

    /**
     * Counts groups by loading them. sync chooses syncQueryBuilder over queryBuilder, and without
     * includeSampleGroup only rows whose IsSample equals false are counted.
     */
    public static int getGroupCount(DaoSession daoSession, Boolean sync, Boolean includeSampleGroup) {
        QueryBuilder<Group> qGrups;
        if (sync) {
            qGrups = new Group().getEntityDao(daoSession).syncQueryBuilder();
        } else {
            qGrups = new Group().getEntityDao(daoSession).queryBuilder();
        }
        if (!includeSampleGroup) {
            qGrups = qGrups.where(GroupDao.Properties.IsSample.eq(false));
        }
        Query<Group> query = qGrups.build();
        List<Group> groups = new ArrayList(query.list());
        return groups.size();
    }

    @Override
    public GroupDao getDao(Context context) {
        // GroupDao of the application's session.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getGroupDao();
    }

    /**
     * Filters a list of groups returning only that ones not used in last 30 days
     *
     * @param groups List of groups filtered
     * @return List of groups unused in last 30 days
     */
    public static List<Group> filterMoreThan30DaysUnused(final List<Group> groups) {
        // Keeps groups that are not cloud archived and were last opened more than 30 days ago,
        // measured in fractional days. Example: 30.5 days passes, exactly 30.0 does not.
        final Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        return Lists.newArrayList(Iterables.filter(groups, new Predicate<Group>() {

            @Override
            public boolean apply(final Group group) {
                Calendar lastOpenedCal = Calendar.getInstance();
                lastOpenedCal.setTime(group.getLastOpened());
                // Calculate the diference between today and the last opened date
                Long diff = now.getTimeInMillis() - lastOpenedCal.getTimeInMillis();
                // Milliseconds divided by 86,400,000 as a float: 31 days, or 2,678,400,000 ms,
                // gives 31.0.
                float days = diff / (1000 * 60 * 60 * 24f);
                return !group.isCloudArchived() && days > 30;
            }
        }));
    }

    /**
     * Adds the '#' prefix that the stored six-digit value lacks.
     */
    public String getColorHEX() {
        return color != null ? "#" + color : null;
    }

    /**
     * Template plannings from the cached planning list. When there are none, a sample template is
     * created and stored, so the first call can write to the database.
     */
    public List<Planning> getPlanningTemplatesList(Context context) {
        List<Planning> planningList = getPlanningList();
        ArrayList<Planning> rertunList = new ArrayList<>(Collections2.filter(planningList, planningTemplateFilter));
        if (rertunList.size() <= 0) {
            rertunList.add(createSamplePlanningTemplate(context.getApplicationContext(), this));
        }
        return rertunList;
    }

    /**
     * Inserts a template planning for the group with three or four sections: a type 0 section at
     * position 0; a second type 0 section at position 1, only for sample groups or when
     * hasPlusAccess is true; then a type 2 section and a type 1 section. The template is inserted
     * first so the sections can take its id.
     */
    public static Planning createSamplePlanningTemplate(Context context,
                                                        Group sampleGroup) {
        LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager
                .getInstance();

        ((AppCommons) context).getDaoSession();

        Planning samplePlanningTemplate = new Planning();
        samplePlanningTemplate.setGroupId(sampleGroup.getId());
        samplePlanningTemplate.setIsTemplate(true);
        samplePlanningTemplate.setTitle(null);

        samplePlanningTemplate.getDao(context).insert(samplePlanningTemplate);


        // Next free section position, starting at 1 after the first section. Without the extra
        // section, the type 2 and type 1 sections take positions 1 and 2; with it, 2 and 3.
        int maxPlanningSectionPosition = 1;

        PlanningSection samplePlanningSection1 = new PlanningSection();
        samplePlanningSection1
                .setPlanningId(samplePlanningTemplate.getId());
        samplePlanningSection1
                .setType(0);
        samplePlanningSection1.setPosition(0);
        samplePlanningSection1
                .setTitle(context
                        .getString(R.string.planningSection_default_title2));
        samplePlanningSection1.getDao(context).insert(samplePlanningSection1);

        if (sampleGroup.getIsSample() || loginAndLicenseManager.hasPlusAccess()) {
            // Extra section for sample groups and Plus users
            PlanningSection samplePlanningSection2 = new PlanningSection();
            samplePlanningSection2.setPlanningId(samplePlanningTemplate.getId());
            samplePlanningSection2
                    .setType(0);
            samplePlanningSection2.setPosition(1);
            samplePlanningSection2
                    .setTitle(context
                            .getString(R.string.planningSection_default_title4));
            samplePlanningSection2.getDao(context).insert(samplePlanningSection2);
            maxPlanningSectionPosition++;
        }

        PlanningSection samplePlanningSection3 = new PlanningSection();
        samplePlanningSection3.setPlanningId(samplePlanningTemplate.getId());
        samplePlanningSection3
                .setType(2);
        samplePlanningSection3.setPosition(maxPlanningSectionPosition);
        samplePlanningSection3
                .setTitle(context
                        .getString(R.string.planningSection_default_title3));
        samplePlanningSection3.setContent("");
        samplePlanningSection3.getDao(context).insert(samplePlanningSection3);
        maxPlanningSectionPosition++;

        // Force reload of the cached lists
        sampleGroup.resetPlanningList();
        // The cached lists are reset after the inserts so later reads include the new template and
        // sections.
        samplePlanningTemplate.resetPlanningSectionList();
        samplePlanningSection3.resetPlanningSectionActivityList();

        PlanningSection samplePlanningSection5 = new PlanningSection();
        samplePlanningSection5.setPlanningId(samplePlanningTemplate.getId());
        samplePlanningSection5
                .setType(1);
        samplePlanningSection5.setPosition(maxPlanningSectionPosition);
        samplePlanningSection5
                .setTitle(context
                        .getString(R.string.planningSection_default_title5));
        samplePlanningSection5.setContent("");
        samplePlanningSection5.getDao(context).insert(samplePlanningSection5);


        return samplePlanningTemplate;
    }

    public void resetPlanningTemplatesList() {
        resetPlanningList();
    }

    /**
     * Adds to a sample group a filled-in planning for its first event, a link file, and a new
     * evaluative column with marks and icon bands that a planning activity points to. It needs at
     * least one event and one non-attendance tab, and the session comes from the context cast to
     * AppCommons.
     */
    public static Planning createSampleGroupPlanning(Context context,
                                                     Group sampleGroup) {
        DaoSession session = ((AppCommons) context)
                .getDaoSession();
        ValueRangeDao valueRangeDao = session.getValueRangeDao();

        /** INI - PLANNING RECORDS */
        Planning samplePlanning = new Planning();
        // The planning is tied to the first event of the cached event list.
        samplePlanning.setGroupId(sampleGroup.getId());
        samplePlanning.setEvent(sampleGroup.getEventList()
                .get(0));
        samplePlanning.setIsTemplate(false);
        samplePlanning.setTitle(context.getString(R.string.planning_template_title_android));

        samplePlanning.getDao(context).insert(samplePlanning);

        PlanningSection samplePlanningSection1 = new PlanningSection();
        samplePlanningSection1.setPlanningId(samplePlanning.getId());
        samplePlanningSection1
                .setType(0);
        samplePlanningSection1.setPosition(0);
        samplePlanningSection1
                .setTitle(context
                        .getString(R.string.planningSection_default_title2));
        samplePlanningSection1
                .setContent(context
                        .getString(R.string.planning_template_section1_android));
        samplePlanningSection1.getDao(context).insert(samplePlanningSection1);

        PlanningSection samplePlanningSection2 = new PlanningSection();
        samplePlanningSection2.setPlanningId(samplePlanning.getId());
        samplePlanningSection2
                .setType(0);
        samplePlanningSection2.setPosition(1);
        samplePlanningSection2
                .setTitle(context
                        .getString(R.string.planningSection_default_title4));
        samplePlanningSection2
                .setContent(context
                        .getString(R.string.planning_template_section3_android));
        samplePlanningSection2.getDao(context).insert(samplePlanningSection2);

        // A link file is created with a title and URL from string resources, stored, and related
        // to the second section through that section's guid, so the section is inserted first.
        File sampleFile1 = File.createLink(context,
                context.getString(R.string.file_newResource),
                context.getString(R.string.planning_sample1_section3_resource_url));
        sampleFile1.setRole(0);
        sampleFile1.setPosition(0);
        sampleFile1.getDao(context).insert(sampleFile1);

        FileRelation fileRelation1 = FileRelation
                .createFileRelationForPlanningSection(context,
                        sampleFile1.getId(), samplePlanningSection2.getGuid());
        fileRelation1.getDao(context).insert(fileRelation1);

        Boolean defaultAttendance = false;

        // Reloaded so the tab list includes the sample tabs; the first tab kept by
        // getTabListWithoutAssistance() receives the new column.
        sampleGroup.resetTabList();
        List<Tab> tabList = sampleGroup.getTabListWithoutAssistance();
        Tab assessmentTab = tabList.get(0);
        assessmentTab.resetColumnConfigList();

        // Plain evaluative column using the mark type with default identifier 2, with the
        // calculated-attendance settings cleared.
        ColumnConfig sampleColumnConfig10 = new ColumnConfig();
        sampleColumnConfig10.setDefaults();
        sampleColumnConfig10.setMarkType(MarkType.getByDefaultTypeIdentifier(
                session, 2));
        sampleColumnConfig10
                .setCalculatedAttendanceEndDate(null);
        sampleColumnConfig10
                .setCalculatedAttendanceMaxValue(null);
        sampleColumnConfig10
                .setCalculatedAttendanceMinValue(null);
        sampleColumnConfig10
                .setCalculatedAttendanceSelectedOptions(null);
        sampleColumnConfig10
                .setCalculatedAttendanceStartDate(null);
        sampleColumnConfig10.setIsAssistance(defaultAttendance);
        sampleColumnConfig10.setIsCalculatedColumn(defaultAttendance);
        sampleColumnConfig10.setFolded(defaultAttendance);
        sampleColumnConfig10.setRoundingMode(0);
        sampleColumnConfig10.setRoundingDecimal(0);
        sampleColumnConfig10.setShowMaxValue(defaultAttendance);
        sampleColumnConfig10
                .setUseRoundedValueInFormula(defaultAttendance);
        // The max-plus-one position is only a first value; the lines below move the column into
        // the last column's place.
        sampleColumnConfig10.setPosition(ColumnConfig.getMaxPosition(
                assessmentTab.getColumnConfigList()).intValue() + 1);
        sampleColumnConfig10.setTab(assessmentTab);
        // Place the new column before the last one, which moves one place further
        ColumnConfig sampleColumnConfigLast = Iterables.getLast(assessmentTab
                .getColumnConfigList());
        // Worked example: if the last column is at position 5, the new column goes to 5 and the
        // last column moves to 6. The last column's new position is only written to the database
        // by the update further down.
        sampleColumnConfig10.setPosition(sampleColumnConfigLast.getPosition()
                .intValue());
        // The last column moves one place further. Its row is saved only later, after the value
        // ranges are inserted.
        sampleColumnConfigLast.setPosition(sampleColumnConfigLast
                .getPosition().intValue() + 1);
        // Dropped so the next read reflects the changed positions.
        assessmentTab.resetColumnConfigList();
        sampleColumnConfig10
                .setTitle(context
                        .getString(R.string.samplegroup_tab_col10_title));
        sampleColumnConfig10
                .setSubtitle1(context
                        .getString(R.string.samplegroup_tab_col10_subtitle));
        sampleColumnConfig10
                .setUseConditionalValueInFormula(true);
        sampleColumnConfig10.getDao(context).insert(sampleColumnConfig10);

        // Icon bands rather than text bands: type 1, with an icon name as the text, for [0,6),
        // [6,8) and [8,10]. Example: 7.0 falls in the second band.
        sampleColumnConfig10.resetValueRangeList();
        ValueRange sampleValueRange10 = new ValueRange();
        sampleValueRange10.setPosition(0);
        sampleValueRange10.setFromValue(0.0d);
        sampleValueRange10.setFromIncluded(true);
        sampleValueRange10.setToValue(6.0d);
        sampleValueRange10.setToIncluded(false);
        sampleValueRange10.setType(1);
        sampleValueRange10.setText("ic_grid_10");
        sampleValueRange10.setColumnConfig(sampleColumnConfig10);
        valueRangeDao.insert(sampleValueRange10);

        ValueRange sampleValueRange11 = new ValueRange();
        sampleValueRange11.setPosition(0);
        sampleValueRange11.setFromValue(6.0d);
        sampleValueRange11.setFromIncluded(true);
        sampleValueRange11.setToValue(8.0d);
        sampleValueRange11.setToIncluded(false);
        sampleValueRange11.setType(1);
        sampleValueRange11.setText("ic_grid_11");
        sampleValueRange11.setColumnConfig(sampleColumnConfig10);
        valueRangeDao.insert(sampleValueRange11);

        ValueRange sampleValueRange9 = new ValueRange();
        sampleValueRange9.setPosition(0);
        sampleValueRange9.setFromValue(8.0d);
        sampleValueRange9.setFromIncluded(true);
        sampleValueRange9.setToValue(10.0d);
        sampleValueRange9.setToIncluded(true);
        sampleValueRange9.setType(1);
        sampleValueRange9.setText("ic_grid_09");
        sampleValueRange9.setColumnConfig(sampleColumnConfig10);
        valueRangeDao.insert(sampleValueRange9);

        // Saves the last column's new position, computed earlier.
        sampleColumnConfigLast.getDao(context).update(
                sampleColumnConfigLast);

        PlanningSection samplePlanningSection3_1 = new PlanningSection();
        samplePlanningSection3_1.setPlanningId(samplePlanning.getId());
        samplePlanningSection3_1
                .setType(2);
        samplePlanningSection3_1.setPosition(2);
        samplePlanningSection3_1.setTitle(context
                .getString(R.string.planningSection_default_title3));
        samplePlanningSection3_1.setContent("");
        samplePlanningSection3_1.getDao(context).insert(
                samplePlanningSection3_1);

        // Evaluative activity that links the type 2 section to the new column.
        PlanningSectionActivity samplePlanningSectionActivity10 = new PlanningSectionActivity();
        samplePlanningSectionActivity10
                .setPlanningSection(samplePlanningSection3_1);
        samplePlanningSectionActivity10.setColumnConfig(sampleColumnConfig10);
        samplePlanningSectionActivity10
                .setType(PlanningSectionActivity.TYPE_EVALUATIVE);
        samplePlanningSectionActivity10.setPosition(0);
        samplePlanningSectionActivity10.setTitle(context
                .getString(R.string.samplegroup_tab_col10_title));
        samplePlanningSectionActivity10.getDao(context).insert(
                samplePlanningSectionActivity10);
        // Cached lists touched by the inserts are cleared before the marks are generated.
        samplePlanningSection3_1.resetPlanningSectionActivityList();
        samplePlanning.resetPlanningSectionList();
        assessmentTab.resetColumnConfigList();
        sampleGroup.resetPlanningList();

        // CREATE EVALUATIVE MARKS
        Group.createEvaluativeMarksForStudents(context,
                sampleColumnConfig10);

        // Recalculates the column after the preset marks are saved.
        sampleColumnConfig10.updateColumnValuesForcingRecalculation();

        // Final type 1 section at position 3, after sections 0, 1 and 2.
        PlanningSection samplePlanningSection4 = new PlanningSection();
        samplePlanningSection4.setPlanningId(samplePlanning.getId());
        samplePlanningSection4
                .setType(1);
        samplePlanningSection4.setPosition(3);
        samplePlanningSection4
                .setTitle(context
                        .getString(R.string.planningSection_default_title5));
        samplePlanningSection4
                .setContent(context
                        .getString(R.string.planning_template_section4_android));
        samplePlanningSection4.getDao(context).insert(samplePlanningSection4);

        return samplePlanning;
    }

    /**
     * Columns of every tab whose dependency list is empty, in tab and column order.
     */
    public List<ColumnConfig> getColumnConfigListWithoutDependencies() {

        List<ColumnConfig> columnConfigList = new ArrayList<ColumnConfig>();

        for (Tab sTab : this.getTabList()) {
            List<ColumnConfig> tabColumnConfigList = sTab
                    .getAllColumnConfigList();

            for (ColumnConfig columnConfig : tabColumnConfigList) {
                List<?> dependencyList = columnConfig
                        .getDependencyList();

                if (dependencyList.size() == 0) {
                    columnConfigList.add(columnConfig);
                }
            }
        }
        return columnConfigList;
    }

    /**
     * Orders the group's dependent columns for recalculation. For each column not yet collected,
     * its dependents are added level by level, breadth first. Only columns that appear in some
     * column's dependent list end up in the result.
     */
    public List<ColumnConfig> getColumnConfigListWithSmartSort() {

        List<ColumnConfig> finalColumnConfigList = new ArrayList<ColumnConfig>();
        List<ColumnConfig> dependentColumnConfigList1;
        List<ColumnConfig> dependentColumnConfigList2;

        for (Tab sTab : this.getTabList()) {
            List<ColumnConfig> tabColumnConfigList = sTab
                    .getAllColumnConfigList();

            for (ColumnConfig columnConfig1 : tabColumnConfigList) {
                if (!finalColumnConfigList.contains(columnConfig1)) {
                    dependentColumnConfigList1 = columnConfig1
                            .getDependentColumnConfigList();

                    // Walk the dependents level by level
                    while (dependentColumnConfigList1.size() > 0) {
                        finalColumnConfigList.addAll(dependentColumnConfigList1);

                        dependentColumnConfigList2 = new ArrayList<ColumnConfig>();
                        for (ColumnConfig columnConfig2 : dependentColumnConfigList1) {
                            dependentColumnConfigList2
                                    .addAll(columnConfig2
                                            .getDependentColumnConfigList());
                        }
                        dependentColumnConfigList1 = dependentColumnConfigList2;
                    }
                }
            }
        }
        // Remove duplicates keeping the last occurrence of each column
        Collections.reverse(finalColumnConfigList);
        // Duplicates are removed keeping the last occurrence. Example: if A's dependents are C and
        // B, and B's dependent is C, the raw list is C, B, C and the result is B, C, so C comes
        // after B.
        finalColumnConfigList = new ArrayList<ColumnConfig>(new LinkedHashSet(
                finalColumnConfigList));
        Collections.reverse(finalColumnConfigList);

        return finalColumnConfigList;
    }

    /**
     * Recalculates the smart-sorted columns first, then any skill or standard column not already
     * done, so no column is recalculated twice in one call.
     */
    public void recalculate() {
        List<ColumnConfig> orderedColumnConfigList = this
                .getColumnConfigListWithSmartSort();
        LinkedHashSet<ColumnConfig> recalculatedColumnConfigSet = new LinkedHashSet<ColumnConfig>();

        for (ColumnConfig sColumnConfig : orderedColumnConfigList) {
            sColumnConfig.updateColumnValuesForcingRecalculation();
            recalculatedColumnConfigSet.add(sColumnConfig);
        }

        for (GroupSkill groupSkill : this.getGroupSkillList()) {
            ColumnConfig columnConfig = groupSkill.getColumnConfig();
            if (columnConfig != null && !recalculatedColumnConfigSet.contains(columnConfig)) {
                columnConfig.updateColumnValuesForcingRecalculation();
            }
        }

        for (GroupStandard groupStandard : this.getGroupStandardList()) {
            ColumnConfig columnConfig = groupStandard.getColumnConfig();
            if (columnConfig != null && !recalculatedColumnConfigSet.contains(columnConfig)) {
                columnConfig.updateColumnValuesForcingRecalculation();
            }
        }
    }

    public List<MarkType> getMarkTypeList() {
        return this.getMarkTypeList(false);
    }

    public List<MarkType> getAttendanceMarkTypeList() {
        return this.getMarkTypeList(true);
    }

    /**
     * Mark types used by columns in this group's tabs, attendance types or not according to the
     * flag, skipping deleted ones, ordered by position and then guid. The join returns one row per
     * column that uses a mark type, so the set collapses duplicates to their first occurrence and
     * keeps the order.
     */
    private List<MarkType> getMarkTypeList(Boolean attendance) {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" INNER JOIN ")
                .append("COLUMN_CONFIG")
                .append(" CC ON CC.")
                .append(ColumnConfigDao.Properties.MarkTypeId.columnName)
                .append(" = T. ")
                .append(MarkTypeDao.Properties.Id.columnName)
                .append(" INNER JOIN ")
                .append("TAB")
                .append(" TA ON TA.")
                .append(TabDao.Properties.Id.columnName)
                .append(" = CC. ")
                .append(ColumnConfigDao.Properties.TabId.columnName)
                .append(" WHERE TA.").append(TabDao.Properties.GroupId.columnName)
                .append(" = '").append(this.getId()).append("' AND T.")
                .append(MarkTypeDao.Properties.IsAttendance.columnName)
                .append(" = ").append(attendance ? "1" : "0")
                .append(" AND T.")
                .append(MarkTypeDao.Properties.Deleted.columnName)
                .append(" = 0 ORDER BY T.")
                .append(MarkTypeDao.Properties.Position.columnName)
                .append(" ASC, T.")
                .append(MarkTypeDao.Properties.Guid.columnName)
                .append(" ASC");

        Query<MarkType> query = daoSession.getMarkTypeDao().queryRawCreate(sb.toString());
        return new ArrayList<>(new LinkedHashSet<MarkType>(query.list()));
    }

    /**
     * Rubrics used by columns in this group's tabs, with the same shape and de-duplication as
     * getMarkTypeList.
     */
    public List<Rubric> getRubricList() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" INNER JOIN ")
                .append("COLUMN_CONFIG")
                .append(" CC ON CC.")
                .append(ColumnConfigDao.Properties.RubricId.columnName)
                .append(" = T. ")
                .append(RubricDao.Properties.Id.columnName)
                .append(" INNER JOIN ")
                .append("TAB")
                .append(" TA ON TA.")
                .append(TabDao.Properties.Id.columnName)
                .append(" = CC. ")
                .append(ColumnConfigDao.Properties.TabId.columnName)
                .append(" WHERE TA.").append(TabDao.Properties.GroupId.columnName)
                .append(" = '").append(this.getId()).append("' AND T.")
                .append(RubricDao.Properties.Deleted.columnName)
                .append(" = 0 ORDER BY T.")
                .append(RubricDao.Properties.Position.columnName)
                .append(" ASC, T.")
                .append(RubricDao.Properties.Guid.columnName)
                .append(" ASC");

        Query<Rubric> query = daoSession.getRubricDao().queryRawCreate(sb.toString());
        return new ArrayList<Rubric>(new LinkedHashSet<Rubric>(query.list()));
    }

    /**
     * Skill groups reached through the skills linked to this group; both the skill and the skill
     * group must have Deleted = 0.
     */
    public List<SkillGroup> getSkillGroupList() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" INNER JOIN ")
                .append("SKILL")
                .append(" S ON S.")
                .append(SkillDao.Properties.SkillGroupId.columnName)
                .append(" = T. ")
                .append(SkillGroupDao.Properties.Id.columnName)
                .append(" INNER JOIN ")
                .append("GROUP_SKILL")
                .append(" GS ON GS.")
                .append(GroupSkillDao.Properties.SkillId.columnName)
                .append(" = S. ")
                .append(SkillDao.Properties.Id.columnName)
                .append(" WHERE GS.").append(GroupSkillDao.Properties.GroupId.columnName)
                .append(" = '").append(this.getId()).append("' AND S.")
                .append(SkillDao.Properties.Deleted.columnName)
                .append(" = 0 AND T.")
                .append(SkillGroupDao.Properties.Deleted.columnName)
                .append(" = 0 ORDER BY T.")
                .append(SkillGroupDao.Properties.Position.columnName)
                .append(" ASC, T.")
                .append(SkillGroupDao.Properties.Guid.columnName)
                .append(" ASC");

        Query<SkillGroup> query = daoSession.getSkillGroupDao().queryRawCreate(sb.toString());
        return new ArrayList<SkillGroup>(new LinkedHashSet<SkillGroup>(query.list()));
    }

    /**
     * Standard groups reached the same way, through the standards linked to this group.
     */
    public List<StandardGroup> getStandardGroupList() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" INNER JOIN ")
                .append("STANDARD")
                .append(" S ON S.")
                .append(StandardDao.Properties.StandardGroupId.columnName)
                .append(" = T. ")
                .append(StandardGroupDao.Properties.Id.columnName)
                .append(" INNER JOIN ")
                .append("GROUP_STANDARD")
                .append(" GS ON GS.")
                .append(GroupStandardDao.Properties.StandardId.columnName)
                .append(" = S. ")
                .append(StandardDao.Properties.Id.columnName)
                .append(" WHERE GS.").append(GroupStandardDao.Properties.GroupId.columnName)
                .append(" = '").append(this.getId()).append("' AND S.")
                .append(StandardDao.Properties.Deleted.columnName)
                .append(" = 0 AND T.")
                .append(StandardGroupDao.Properties.Deleted.columnName)
                .append(" = 0 ORDER BY T.")
                .append(StandardGroupDao.Properties.Position.columnName)
                .append(" ASC, T.")
                .append(StandardGroupDao.Properties.Guid.columnName)
                .append(" ASC");

        Query<StandardGroup> query = daoSession.getStandardGroupDao().queryRawCreate(sb.toString());
        return new ArrayList<StandardGroup>(new LinkedHashSet<StandardGroup>(query.list()));
    }

    /**
     * Role 0 means owner. The role must be set here; isReadOnly is the null-safe check for role 3.
     */
    public Boolean isOwner() {

        // owner role
        if (this.role == 0) {
            return true;
        }

        return false;
    }

    public Boolean isWriter() {

        // writer role
        if (this.role == 2) {
            return true;
        }

        return false;
    }

    public Boolean isReader() {

        // reader role
        if (this.role == 3) {
            return true;
        }

        return false;
    }

    /**
     * Reloads the external links on every call, so each check costs one query, and reports whether
     * any link has the given type.
     */
    private Boolean hasExternalType(Integer type) {
        Boolean res = false;
        this.resetGroupExternalList();
        List<GroupExternal> groupExternalList = this.getGroupExternalList();
        if (groupExternalList != null) {
            for (GroupExternal groupExternal : groupExternalList) {
                if (groupExternal.getType().equals(type)) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Check if the group has a Classroom external source
     */
    public Boolean isExternalSourceClassroom() {
        // A detached group gives false instead of throwing; the number passed selects which
        // external link type is checked. The four checks below follow the same pattern.
        if (this.isAttachedInDAO()) {
            return this.hasExternalType(1);
        }
        return false;
    }

    /**
     * Check if the group has an Educamos external source
     */
    public Boolean isEducamos() {
        if (this.isAttachedInDAO()) {
            return this.hasExternalType(4);
        }
        return false;
    }

    /**
     * Check if the group has a Polp external source
     */
    public Boolean isPolp() {
        if (this.isAttachedInDAO()) {
            return this.hasExternalType(6);
        }
        return false;
    }

    /**
     * Check if the group has a Moodle external source
     */
    public Boolean isMoodle() {
        if (this.isAttachedInDAO()) {
            return this.hasExternalType(5);
        }
        return false;
    }

    /**
     * Check if the group has a Teams external source
     */
    public Boolean isTeams() {
        if (this.isAttachedInDAO()) {
            return this.hasExternalType(9);
        }
        return false;
    }

    /**
     * Makes the group's standard links match the given standards and returns the links removed.
     * Each standard with an id keeps its existing non-deleted link or gets a new one, with a
     * calculated column on the standards tab when the group is migrated. Links not in the new
     * selection are then deleted. Example: links for A and B with a selection of B and C create C,
     * keep B and return A.
     */
    public List<GroupStandard> manageStandards(DaoSession session, List<Standard> standards) {
        List<GroupStandard> removedGroupStandards = new ArrayList<>();
        GroupStandardDao groupStandardDao = session.getGroupStandardDao();
        this.resetGroupStandardList();
        List<GroupStandard> groupStandards = this.getGroupStandardList();
        List<GroupStandard> newGroupStandards = new ArrayList<>();
        // Counts the new links and gives each new column its position, starting at 0 on every
        // call.
        int columnConfigCount = 0;

        for (Standard standard : standards) {
            if (standard.getId() != null) {
                List<GroupStandard> result = groupStandardDao.queryBuilder().where(
                        GroupStandardDao.Properties.GroupId.eq(this.getId()),
                        GroupStandardDao.Properties.StandardId.eq(standard.getId()),
                        GroupStandardDao.Properties.Deleted.eq(0)).build().list();

                if (result.size() <= 0) {

                    if (this.isMigrated_6_0()) {
                        ColumnConfig columnConfig = new ColumnConfig();
                        columnConfig.setTitle(standard.getCode());
                        columnConfig.setSubtitle1(standard.getDescription());
                        columnConfig.setTab(this.getStandardTab());
                        columnConfig.setDefaults();
                        columnConfig.setPosition(columnConfigCount);
                        columnConfig.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_STANDARD);
                        columnConfig.setIsCalculatedColumn(true);
                        session.getColumnConfigDao().insert(columnConfig);

                        // Uses the studentGroupList field as currently cached and inserts one
                        // default value per student for the new column.
                        for (StudentGroup studentGroup : studentGroupList) {
                            ColumnValue columnValue = ColumnValue.generateDefault(session, columnConfig, studentGroup, false);
                            session.getColumnValueDao().insert(columnValue);
                        }
                        GroupStandard groupStandard = new GroupStandard();
                        groupStandard.setGroupId(this.getId());
                        groupStandard.setStandardId(standard.getId());
                        groupStandard.setColumnConfig(columnConfig);
                        groupStandardDao.insert(groupStandard);

                        groupStandard.getColumnConfig().updateColumnValuesForcingRecalculation();
                        columnConfigCount++;
                        newGroupStandards.add(groupStandard);
                        // Type 1 makes setStandardsSkillsConditionalColors copy settings from the
                        // previous standard column.
                        setStandardsSkillsConditionalColors(columnConfig, session, 1);
                    } else {

                        GroupStandard groupStandard = new GroupStandard();
                        groupStandard.setGroupId(this.getId());
                        groupStandard.setStandardId(standard.getId());
                        groupStandardDao.insert(groupStandard);
                        columnConfigCount++;
                        newGroupStandards.add(groupStandard);
                    }
                } else {
                    newGroupStandards.add(result.get(0));
                }
            }
        }

        // Delete the group standards that are no longer selected
        if (groupStandards.size() != standards.size() || columnConfigCount != 0) {

            // The removal pass runs only when the counts differ or something was added. Only link
            // rows are deleted; their columns stay, and the removed links are returned.
            for (GroupStandard groupStandard : groupStandards) {
                Boolean remove = true;

                for (GroupStandard newGroupStandard : newGroupStandards) {

                    if (newGroupStandard.getId() != null && newGroupStandard.getId().equals(groupStandard.getId())) {
                        remove = false;
                        break;
                    }
                }

                if (remove) {
                    removedGroupStandards.add(groupStandard);
                    groupStandardDao.delete(groupStandard);
                }
            }
        }

        this.resetGroupStandardList();
        return removedGroupStandards;
    }

    /**
     * Same steps as manageStandards, for key skills. Each selected link is reused or created, with
     * a skill column on the skills tab for migrated groups, and links of the old key skill set
     * that were not selected are deleted and returned.
     */
    public List<GroupSkill> manageKeySkills(DaoSession daoSession, List<Skill> skillList) {
        GroupSkillDao groupSkillDao  = daoSession.getGroupSkillDao();

        List<GroupSkill> removedGroupSkillList = new ArrayList<>();

        // Also clears the base skill list, so the key skills compared below come from a fresh
        // query.
        resetGroupKeySkillList();
        List<GroupSkill> groupKeySkills = getGroupKeySkillList();
        List<GroupSkill> selectedGroupKeySkill = new ArrayList<>();
        Boolean skipUpdateColumnValuesForCalculate = false;
        int newGroupSkillCount = 0;

        for (Skill skill : skillList) {
    		Long skillId = skill.getId();
            if (skillId != null) {
                List<GroupSkill> foundGroupSkillList = groupSkillDao.queryBuilder().where(
                       GroupSkillDao.Properties.GroupId.eq(getId()),
                       GroupSkillDao.Properties.SkillId.eq(skill.getId()),
                       GroupSkillDao.Properties.Deleted.eq(0)).build().list();

                GroupSkill groupSkill;
                if (foundGroupSkillList.size() > 0) {
                    selectedGroupKeySkill.add(foundGroupSkillList.get(0));
    			} else {
                    
                    if (isMigrated_6_0()) {
                        ColumnConfig columnConfig = new ColumnConfig();
                        columnConfig.setTitle(skill.getAcronym());
                        columnConfig.setSubtitle1(skill.getDescription());
                        columnConfig.setTab(getSkillTab());
                        columnConfig.setDefaults();
                        columnConfig.setPosition(newGroupSkillCount);
                        columnConfig.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_SKILL);
                        columnConfig.setIsCalculatedColumn(true);
                        daoSession.getColumnConfigDao().insert(columnConfig);

                        for (StudentGroup studentGroup : studentGroupList) {
                            ColumnValue columnValue = ColumnValue.generateDefault(
                                daoSession,
                                columnConfig,
                                studentGroup,
                                skipUpdateColumnValuesForCalculate
                            );
                            daoSession.getColumnValueDao().insert(columnValue);
                        }

                        groupSkill = new GroupSkill();
                        groupSkill.setGroupId(getId());
                        groupSkill.setSkillId(skill.getId());
                        groupSkill.setColumnConfig(columnConfig);
                        groupSkillDao.insert(groupSkill);
                        groupSkill.getColumnConfig().updateColumnValuesForcingRecalculation();

                        // Type 0 makes the previous skill column the source of colors and
                        // rounding.
                        setStandardsSkillsConditionalColors(columnConfig, daoSession, 0);
                    } else {
                        groupSkill = new GroupSkill();
                        groupSkill.setGroupId(getId());
                        groupSkill.setSkillId(skill.getId());
                        groupSkillDao.insert(groupSkill);
                    }
                    newGroupSkillCount++;
                    selectedGroupKeySkill.add(groupSkill);
                }
            }
        }
        

        // Skipped only when the sizes match and nothing new was created. Example: three existing
        // key skills, all three selected again and found, need no removal pass.
        if (!(groupKeySkills.size() == selectedGroupKeySkill.size() && newGroupSkillCount == 0)) {
            for (GroupSkill groupKeySkill : groupKeySkills) {
                Boolean removeGroupSkill = true;
                for (GroupSkill selectedKeySkill : selectedGroupKeySkill) {
                    if (selectedKeySkill.getId() != null) {
                        if (selectedKeySkill.getId().equals(groupKeySkill.getId())) {
                            removeGroupSkill = false;
                            break;
                        }
                    }
                }

                if (removeGroupSkill) {
                    // Deletes only the link row. Its column is left in place, and the removed link
                    // is returned to the caller.
                    groupSkillDao.delete(groupKeySkill);
                    removedGroupSkillList.add(groupKeySkill);
                }
            }
        }

        resetGroupKeySkillList();
        return removedGroupSkillList;
    }

    /**
     * Mirror of manageKeySkills for specific skills, using the specific skills tab and color type
     * 2.
     */
    public List<GroupSkill> manageSpecificSkills(DaoSession daoSession, List<Skill> skillList) {
        GroupSkillDao groupSkillDao  = daoSession.getGroupSkillDao();

        List<GroupSkill> removedGroupSkillList = new ArrayList<>();

        resetGroupSpecificSkillList();
        List<GroupSkill> groupSpecificSkills = getGroupSpecificSkillList();
        List<GroupSkill> selectedGroupSpecificSkill = new ArrayList<>();
        Boolean skipUpdateColumnValuesForCalculate = false;
        int newGroupSkillCount = 0;

        for (Skill skill : skillList) {
            Long skillId = skill.getId();
            if (skillId != null) {
                List<GroupSkill> foundGroupSkillList = groupSkillDao.queryBuilder().where(
                        GroupSkillDao.Properties.GroupId.eq(getId()),
                        GroupSkillDao.Properties.SkillId.eq(skill.getId()), 
                        GroupSkillDao.Properties.Deleted.eq(0)).build().list();

                GroupSkill groupSkill;
                if (foundGroupSkillList.size() > 0) {
                    selectedGroupSpecificSkill.add(foundGroupSkillList.get(0));
                } else { 
                    if (isMigrated_6_0()) {
                        ColumnConfig columnConfig = new ColumnConfig();
                        columnConfig.setTitle(skill.getAcronym() );
                        columnConfig.setSubtitle1(skill.getDescription());
                        columnConfig.setTab(getSpecificSkillTab());
                        columnConfig.setDefaults();
                        columnConfig.setPosition(newGroupSkillCount);
                        columnConfig.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_SKILL);
                        columnConfig.setIsCalculatedColumn(true);
                        daoSession.getColumnConfigDao().insert(columnConfig);

                        for (StudentGroup studentGroup : studentGroupList) {
                            ColumnValue columnValue = ColumnValue.generateDefault(
                                daoSession,
                                columnConfig,
                                studentGroup,
                                skipUpdateColumnValuesForCalculate
                            );
                            daoSession.getColumnValueDao().insert(columnValue);
                        }

                        groupSkill = new GroupSkill();
                        groupSkill.setGroupId(getId());
                        groupSkill.setSkillId(skill.getId());
                        groupSkill.setColumnConfig(columnConfig);
                        groupSkillDao.insert(groupSkill);
                        groupSkill.getColumnConfig().updateColumnValuesForcingRecalculation();

                        // Any type other than 1 looks up the previous skill column, so 2 behaves
                        // like 0 there.
                        setStandardsSkillsConditionalColors(columnConfig, daoSession, 2);
                    } else {
                        groupSkill = new GroupSkill();
                        groupSkill.setGroupId(getId());
                        groupSkill.setSkillId(skill.getId());
                        groupSkillDao.insert(groupSkill);
                    }

                    newGroupSkillCount++;
                    selectedGroupSpecificSkill.add(groupSkill);
                }
            }
        }
        

        if (!(groupSpecificSkills.size() == selectedGroupSpecificSkill.size() && newGroupSkillCount == 0)) {
            for (GroupSkill groupSpecificSkill : groupSpecificSkills) {
                Boolean removeGroupSkill = true;
                for (GroupSkill selectedSpecificSkill : selectedGroupSpecificSkill) {
                    if (selectedSpecificSkill.getId() != null) {
                        if (selectedSpecificSkill.getId().equals(groupSpecificSkill.getId())) {
                            removeGroupSkill = false;
                            break;
                        }
                    }
                }

                if (removeGroupSkill) {
                    groupSkillDao.delete(groupSpecificSkill);
                    removedGroupSkillList.add(groupSpecificSkill);
                }
            }
            
        }

        resetGroupSpecificSkillList();
        return removedGroupSkillList;
    }

    /**
     * Gives a new standard or skill column its conditional colors and rounding, using the previous
     * column of the same kind in the tab. With no previous column, default colors are inserted
     * only when the tab has conditional colors enabled. With one, its color ranges are cloned (or
     * defaults used when it has none and colors are enabled), and its rounding settings and value
     * ranges are copied before the column is saved.
     */
    public void setStandardsSkillsConditionalColors(ColumnConfig columnConfig, DaoSession daoSession, int columnConfigType) {
        /**
         * Copiar los colores si hay 
         * o
         * Poner los colores por defecto
         */
        ColumnConfig previousStandardSkillColumnConfig = null;
        Tab tab = columnConfig.getTab();
        // Tab-level settings, read here only for the conditional colors switch.
        TabConfiguration tabConfig = TabConfiguration.build(tab);
        ColorRangeDao colorRangeDao = daoSession.getColorRangeDao();
        ValueRangeDao valueRangeDao = daoSession.getValueRangeDao();

        // 1 = standard column, any other value = skill column
        if (columnConfigType == 1) {
            previousStandardSkillColumnConfig = tab.getPreviousStandardColumn(columnConfig, daoSession);
        } else {
            previousStandardSkillColumnConfig = tab.getPreviousSkillColumn(columnConfig, daoSession);
        }
        

        /**
         * Casos contemplados dentro de este método
         * 1. Si no hay columna anterior y están deshabilitadas las conditionalColors => No asignar colores
         * 2. Si no hay columna anterior y están habilitadas => Asignar por defecto los colores a la columna nueva
         * 3. Si hay columna anterior y están habilitadas => Copiar los colores, o los de por defecto si no tiene
         * 4. Si hay columna anterior y están deshabilitadas => Copiar los colores si tiene
         */

        if (previousStandardSkillColumnConfig == null && tabConfig.isConditionalColorsEnabled()) { /* 2 */
            setDefaultStandardsSkillsConditionalColors(columnConfig, colorRangeDao);
        } else if (previousStandardSkillColumnConfig != null) { /* 3 y 4 */
            if (tabConfig.isConditionalColorsEnabled()) { /* 3 */
                if (previousStandardSkillColumnConfig.getColorRangeList().size() > 0) {
                    for (ColorRange colorRange : previousStandardSkillColumnConfig.getColorRangeList()) {
                        ColorRange clonedColorRange = colorRange.clone();
                        clonedColorRange.setColumnConfig(columnConfig);

                        colorRangeDao.insert(clonedColorRange);
                    }
                } else {
                    setDefaultStandardsSkillsConditionalColors(columnConfig, colorRangeDao);
                }
            } else if (previousStandardSkillColumnConfig.getColorRangeList().size() > 0) { /* 4 */
                for (ColorRange colorRange : previousStandardSkillColumnConfig.getColorRangeList()) {
                    ColorRange clonedColorRange = colorRange.clone();
                    clonedColorRange.setColumnConfig(columnConfig);

                    colorRangeDao.insert(clonedColorRange);
                }
            }

            /**
             * Valores específicos a copiar independientemente de si las conditional color están activas o no
             */
            if (previousStandardSkillColumnConfig.getUseRoundedValueInFormula() != null) {
                columnConfig.setUseRoundedValueInFormula(previousStandardSkillColumnConfig.getUseRoundedValueInFormula());
            }
            if (previousStandardSkillColumnConfig.getRoundingMode() != null) {
                columnConfig.setRoundingMode(previousStandardSkillColumnConfig.getRoundingMode());
            }
            if (previousStandardSkillColumnConfig.getRoundingDecimal() != null) {
                columnConfig.setRoundingDecimal(previousStandardSkillColumnConfig.getRoundingDecimal());
            }

            // Value ranges are cloned from the previous column with the starter limit: starter
            // users get the first three.
            LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();
            columnConfig.resetValueRangeList();
            List<ValueRange> valueRangeList = previousStandardSkillColumnConfig.getValueRangeList();
            for (int i = 0; i < valueRangeList.size(); i++) {
                if (!loginAndLicenseManager.userIsStarter() || (loginAndLicenseManager.userIsStarter() && i < 3)) {
                    ValueRange clonedValueRange = valueRangeList.get(i).clone();
                    clonedValueRange.setColumnConfig(columnConfig);
                    valueRangeDao.insert(clonedValueRange);
                }
            }

            // Saves the copied rounding settings. Without a previous column the method never
            // reaches this save.
            columnConfig.update();
        }
    }

    /**
     * Inserts four background bands: [0,5), [5,7), [7,9) and [9,10]. The column's cached color
     * ranges are reset first so later reads include them. Example: 9.0 falls in the last band.
     */
    public void setDefaultStandardsSkillsConditionalColors(ColumnConfig columnConfig, ColorRangeDao colorRangeDao) {
        columnConfig.resetColorRangeList();
        ColorRange colorRange0To5 = new ColorRange();
        colorRange0To5.setPosition(0);
        colorRange0To5.setFromValue(0.00d);
        colorRange0To5.setFromIncluded(true);
        colorRange0To5.setToValue(5.00d);
        colorRange0To5.setToIncluded(false);
        colorRange0To5.setColor("ffe5e6");
        colorRange0To5.setIsBackgroundColor(true);
        colorRange0To5.setColumnConfig(columnConfig);
        colorRangeDao.insert(colorRange0To5);

        ColorRange colorRange5To7 = new ColorRange();
        colorRange5To7.setPosition(1);
        colorRange5To7.setFromValue(5.00d);
        colorRange5To7.setFromIncluded(true);
        colorRange5To7.setToValue(7.00d);
        colorRange5To7.setToIncluded(false);
        colorRange5To7.setColor("fdf1d9");
        colorRange5To7.setIsBackgroundColor(true);
        colorRange5To7.setColumnConfig(columnConfig);
        colorRangeDao.insert(colorRange5To7);

        ColorRange colorRange7To9 = new ColorRange();
        colorRange7To9.setPosition(2);
        colorRange7To9.setFromValue(7.00d);
        colorRange7To9.setFromIncluded(true);
        colorRange7To9.setToValue(9.00d);
        colorRange7To9.setToIncluded(false);
        colorRange7To9.setColor("ffffd9");
        colorRange7To9.setIsBackgroundColor(true);
        colorRange7To9.setColumnConfig(columnConfig);
        colorRangeDao.insert(colorRange7To9);

        ColorRange colorRange9To10 = new ColorRange();
        colorRange9To10.setPosition(3);
        colorRange9To10.setFromValue(9.00d);
        colorRange9To10.setFromIncluded(true);
        colorRange9To10.setToValue(10.00d);
        colorRange9To10.setToIncluded(true);
        colorRange9To10.setColor("eaf5df");
        colorRange9To10.setIsBackgroundColor(true);
        colorRange9To10.setColumnConfig(columnConfig);
        colorRangeDao.insert(colorRange9To10);
    }

    /**
     * First non-attendance tab of type null, 0 or 1 whose title equals the argument once both are
     * lowercased with toLowerCase; null when none matches.
     */
    public Tab findTabByTitle (String title) {
        Tab tab = null;
        
        Optional<Tab> result = Iterables.tryFind(getTabListWithoutAssistance(), new Predicate<Tab>() {
            @Override
            public boolean apply(Tab tab) {
                return tab.getTitle().toLowerCase().equals(title.toLowerCase());
            }
        });

        if (result.isPresent()) {
            tab = result.get();
        }

        return tab;
    }

    /**
     * Null-safe check for role 3; a null role gives false.
     */
    public boolean isReadOnly() {
        Integer role = getRole();
        // role 3 = read-only access
        return role != null && role == 3;
    }

    /**
     * A null flag counts as not migrated.
     */
    public Boolean isMigrated_6_0() {
        return migrated_6_0 != null ? migrated_6_0 : false;
    }

    /**
     * True when any cached student link carries a base id; false when the group is detached or no
     * link has one.
     */
    public Boolean hasAnyStudentGroupBaseId() {
        Boolean hasAnyStudentGroupBaseId = false;
        if (isAttachedInDAO()) {
            List<StudentGroup> studentGroups = getStudentGroupList();

            for (StudentGroup studentGroup : studentGroups) {
                if (studentGroup.getStudentGroupBaseId() != null) {
                    hasAnyStudentGroupBaseId = true;
                    break;
                }
            }
        }

        return hasAnyStudentGroupBaseId;
    }

    /**
     * Two-argument form, with no second group to check.
     */
    public Integer canAddStudents(ArrayList<?> students, Integer manageAction) {
        return canAddStudents(students, manageAction, null);
    }
    /*
    	0  COPY // No Limit
		1	USE_EXISTING_CLASS_LIST // No Students (checked exception)
		2	USE_EXISTING_CLASS_LIST_MATCHING_SURNNAME_AND_NAME
		3	USE_EXISTING_CLASS_LIST_MATCHING_IDENT
		4	IMPORT_NEW_CLASS_MATCHING_SURNNAME_AND_NAME
		return -1 (Limit), 0 (ok), -2 (exception)

     */
    public Integer canAddStudents(ArrayList<?> students, Integer manageAction, Group group/*only added for check students added when using USE_EXISTING_CLASS_LIST*/) {
    	// Counts the students the action would add and checks the limit. It returns 0, -2 when
    	// action 1 is refused because base ids are involved, or -1 when the current links plus the
    	// count exceed MAX_GROUP_STUDENTS. The limit check runs last, so it can turn -2 into -1
    	// when the group is already over the limit.
    	Integer numberOfStudentsToAdd = 0;
    	Integer result = 0;

    	switch (manageAction) {
        case 0: // COPY
            // A null list counts as one student.
            numberOfStudentsToAdd = (students == null) ? 1 : students.size();
            break;

        case 1: { // USE_EXISTING_CLASS_LIST
            // Refused when this group has links and any of them carries a base id, or when the
            // other group has any. Otherwise only Student objects not yet linked to this group are
            // counted, and other types are ignored.
            if (getStudentGroupList().size() > 0 && hasAnyStudentGroupBaseId()) {
            	result = -2;
        	} else if (group != null && group.hasAnyStudentGroupBaseId()) {
        		result = -2;            		
        	} else {
        		for (Object object : students) {
            		Student student = object instanceof Student ? (Student) object : null;

            		if (student != null && student.getStudentGroupByGroup(this) == null) {
                			numberOfStudentsToAdd++;
            		}
            	}
        	}
            break;
        }
        case 2: { // USE_EXISTING_CLASS_LIST_MATCHING_SURNNAME_AND_NAME
        	// Matches by name and surname: a stored match counts only if it is not yet in this
        	// group, and a student with no match always counts. Without a session nothing is
        	// counted.
        	for (Object object : students) {
        		Student student = object instanceof Student ? (Student) object : null;

        		if (student != null && daoSession != null) {
            		QueryBuilder<Student> studentQueryBuilder = daoSession.getStudentDao().queryBuilder();
            		studentQueryBuilder.where(
                            StudentDao.Properties.Name.eq(student.getName()),
                            StudentDao.Properties.Surname.eq(student.getSurname())
                    );
            			        			
                    if (studentQueryBuilder.list().size() > 0) {
                        Student matchingStudent = studentQueryBuilder.list().get(0);
                        	
                        if (matchingStudent.getStudentGroupByGroup(this) == null) {
                        	numberOfStudentsToAdd++;
                        }
                    } else {
                    	numberOfStudentsToAdd++;
                    }
            	}
        	}
            break;
        }
        case 3: { // USE_EXISTING_CLASS_LIST_MATCHING_IDENT
        	// Same as action 2, but matched by identifier.
        	for (Object object : students) {
        		Student student = object instanceof Student ? (Student) object : null;

        		if (student != null && daoSession != null) {
            		QueryBuilder<Student> studentQueryBuilder = daoSession.getStudentDao().queryBuilder();
            		studentQueryBuilder.where(
                            StudentDao.Properties.Ident.eq(student.getIdent())
                    );
            			        			
                    if (studentQueryBuilder.list().size() > 0) {
                        Student matchingStudent = studentQueryBuilder.list().get(0);
                        	
                        if (matchingStudent.getStudentGroupByGroup(this) == null) {
                        	numberOfStudentsToAdd++;
                        }
                    } else {
                    	numberOfStudentsToAdd++;
                    }
            	}
        	}
            break;
        }
        case 4: { // IMPORT_NEW_CLASS_MATCHING_SURNNAME_AND_NAME
        	// Matched by name, surname and identifier together; a null identifier is compared as
        	// the empty string.
        	for (Object object : students) {
        		Student student = object instanceof Student ? (Student) object : null;

        		if (student != null && daoSession != null) {
            		QueryBuilder<Student> studentQueryBuilder = daoSession.getStudentDao().queryBuilder();
            		studentQueryBuilder.where(
                            StudentDao.Properties.Name.eq(student.getName()),
                            StudentDao.Properties.Surname.eq(student.getSurname()),
                            StudentDao.Properties.Ident.eq(student.getIdent() != null ? student.getIdent() : "")
                    );
            			        			
                    if (studentQueryBuilder.list().size() > 0) {
                        Student matchingStudent = studentQueryBuilder.list().get(0);
                        	
                        if (matchingStudent.getStudentGroupByGroup(this) == null) {
                        	numberOfStudentsToAdd++;
                        }
                    } else {
                    	numberOfStudentsToAdd++;
                    }
            	}
        	}
            break;
        }
        default:
            break;
        }

        // Example: 149 links plus 2 to add gives 151, above 150, so the result is -1; 148 plus 2
        // gives exactly 150, which passes.
        if (getStudentGroupList().size() + numberOfStudentsToAdd > MAX_GROUP_STUDENTS) {
            result = -1;
        }

        return result;
    }

    /**
     * Columns of the key skill links in GroupSkill.comparator order, from a fresh query; a link
     * without a column adds null.
     */
    public List<ColumnConfig> getGroupKeySkillColumnConfigList() {
        resetGroupSkillList();
        List<GroupSkill> groupSkillList = getGroupKeySkillList();
        Collections.sort(groupSkillList, GroupSkill.comparator);
        List<ColumnConfig> columnConfigList = new ArrayList<>();

        for (GroupSkill groupSkill : groupSkillList) {
            columnConfigList.add(groupSkill.getColumnConfig());
        }

        return columnConfigList;
    }

    /**
     * Same for specific skills; resetGroupSpecificSkillList also clears the base skill list.
     */
    public List<ColumnConfig> getGroupSpecificSkillColumnConfigList () {
        resetGroupSpecificSkillList();
        List<GroupSkill> groupSkillList = getGroupSpecificSkillList();
        Collections.sort(groupSkillList, GroupSkill.comparator);
        List<ColumnConfig> columnConfigList = new ArrayList<>();

        for (GroupSkill groupSkill : groupSkillList) {
            columnConfigList.add(groupSkill.getColumnConfig());
        }

        return columnConfigList;
    }

    /**
     * Same for standards, sorted with GroupStandard.comparator after a fresh query.
     */
    public List<ColumnConfig> getGroupStandardColumnConfigList () {
        resetGroupStandardList();
        List<GroupStandard> groupStandardList = getGroupStandardList();
        Collections.sort(groupStandardList, GroupStandard.comparator);
        List<ColumnConfig> columnConfigList = new ArrayList<>();

        for (GroupStandard groupStandard : groupStandardList) {
            columnConfigList.add(groupStandard.getColumnConfig());
        }

        return columnConfigList;
    }

}
