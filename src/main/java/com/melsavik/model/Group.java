package com.melsavik.model;
import com.melsavik.domain.LoginAndLicenseManager;
import com.google.common.base.Predicate;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Persisted group entity. Its to-one and to-many relations load lazily through the attached
 * DaoSession and are cached on the instance.
 */
public class Group extends AdditioSuperClass<Group> implements Serializable{
	private static final long serialVersionUID = 1L;

	public static final transient String ARCHIVE_DAYS_BEFORE_MODAL_DATE_KEY = "days_before_archive_modal_date";

	/**
	 * The default height of 55 lies inside the 50 to 150 range below.
	 */
	public static final transient int ROW_HEIGHT_DEFAULT = 55;
	public static final transient int ROW_HEIGHT_MAX = 150;
	public static final transient int ROW_HEIGHT_MIN = 50;
	public static final transient int ROW_WIDTH_MAX = 400;
	public static final transient int ROW_WIDTH_MIN = 240;
	/**
	 * The status values are 0 enabled, 1 archived, 2 cloud archived and 3 fake cloud archived.
	 * These integers are what the status field holds.
	 */
	public static final transient int STATUS_ARCHIVED = 1;
	public static final transient int STATUS_CLOUD_ARCHIVED = 2;
	public static final transient int STATUS_FAKE_CLOUD_ARCHIVED = 3;
	public static final transient int STATUS_ENABLED = 0;
	public static final transient int MAX_GROUP_STUDENTS = 150;

    /**
     * These are the values kept in communicationsStatus.
     */
    public static final transient int COMMUNICATIONS_STATUS_NOT_CREATED = 0;
    public static final transient int COMMUNICATIONS_STATUS_ENABLED_FOR_BOTH = 1;
    public static final transient int COMMUNICATIONS_STATUS_EXPIRED = 2;
    public static final transient int COMMUNICATIONS_STATUS_DISABLED = 3;
    public static final transient int COMMUNICATIONS_STATUS_ENABLED_FOR_STUDENTS = 4;
    public static final transient int COMMUNICATIONS_STATUS_ENABLED_FOR_PARENTS = 5;

    public static final transient int COMMUNICATIONS_ATTENDANCE_TYPE_DISABLED = 0;
    public static final transient int COMMUNICATIONS_ATTENDANCE_TYPE_STORIES = 1;
    public static final transient int COMMUNICATIONS_ATTENDANCE_TYPE_REPORTS = 2;
    public static final transient int COMMUNICATIONS_ATTENDANCE_TYPE_ALL = 3;

	//TAB POSITIONS
	public static final transient int GROUP_ASSISTANCE_TAB_POSITION = 1;

    /**
     * These are day counts. For example, the realert interval is 5 days, or 20 for premium users.
     */
    public static final transient int ARCHIVE_DAYS_BEFORE_MODAL = 30;
    public static final transient int ARCHIVE_DAYS_BEFORE_ALERT = 60;
    public static final transient int ARCHIVE_DAYS_BEFORE_REALERT = 5;
    public static final transient int ARCHIVE_DAYS_BEFORE_REALERT_PREMIUM_USERS = 20;


	private Group self = this;
	private Long id;
	private String color;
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
	private Integer role;
	private Boolean showInCalendar;
	private Boolean isShared;
	private Long attendanceMarkTypeId;
	private Integer communicationsStatus;
    private Boolean skillsEnabled;
    private Boolean specificSkillsEnabled;
    private Boolean standardsEnabled;
	private String communicationsConfig;
	private String ownerGuid;
	private Boolean treatEmptyAsZero;
	private Boolean migrated_6_0;
	private String skillsAndStandardsConfig;
	private Integer communicationsAttendanceMode;
	private Integer communicationsAttendanceVisibility;
	private Boolean showStudentsPicture;
	private Long groupBaseId;
	private Long folderId;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	private transient GroupDao myDao;

	private MarkType markType;

    private Long markType__resolvedKey;

    private Folder folder;

    private Long folder__resolvedKey;

	private List<GroupLessons> groupLessonsList;

    private List<GroupExternal> groupExternalList;

	private List<StudentGroup> studentGroupList;

    private List<GroupSkill> groupSkillList;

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
	 * A planning counts as a template only when isTemplate is non-null and true. Null is treated
	 * as not a template.
	 */
	public static com.google.common.base.Predicate planningTemplateFilter = new com.google.common.base.Predicate<Planning>() {
		@Override
		public boolean apply(Planning p) {
			return (p.getIsTemplate() != null && p.getIsTemplate());
		}
	};

	public Group() {
		role = 0;
		showInCalendar = true;
		// Starts as COMMUNICATIONS_STATUS_DISABLED (3), not NOT_CREATED (0).
		communicationsStatus = 3;
		skillsEnabled = false;
		specificSkillsEnabled = false;
		standardsEnabled = false;
		treatEmptyAsZero = false;
		migrated_6_0 = true;
		communicationsAttendanceMode = 0;
		communicationsAttendanceVisibility = 4;
		showStudentsPicture = true;
		// The owner is taken from whoever is logged in when the object is built. The full and
		// id-only constructors do not do this, so rows loaded from storage keep their stored
		// owner.
		ownerGuid = LoginAndLicenseManager.getInstance().getCurrentUserGuid();
		isShared = false;
	}

	/**
	 * Arguments are positional and do not follow field order: showStudentsPicture comes after
	 * highlight, and specificSkillsEnabled is last. Callers must pass them in exactly this
	 * sequence.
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
		// Wraps the argument in a new NonUTCDate instead of keeping the caller's object, and keeps
		// null as null. lastOpened and updatedAt are stored as passed.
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
	 * Only the id is set. Unlike the no-arg constructor, no defaults are applied, so every Boolean
	 * and Integer field stays null.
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

	/**
	 * There is no setter. The value is fixed at construction and the internal object is returned
	 * as is.
	 */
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
		// The DAO load runs outside the lock and only the cache update is synchronized, so two
		// threads may both load. The last writer wins, and both store the same key. When
		// attendanceMarkTypeId is null the resolved key stays null, so every call goes back to the
		// DAO.
		if (markType__resolvedKey == null || !markType__resolvedKey.equals(__key)) {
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

	public void setMarkType(MarkType markType) {
		synchronized (this) {
			this.markType = markType;
			// The foreign key and the resolved key are set together under the lock so the next
			// getMarkType call does not reload. Passing null clears both.
			attendanceMarkTypeId = markType == null ? null : markType.getId();
			markType__resolvedKey = attendanceMarkTypeId;
		}
	}

	/** To-one relationship, resolved on first access. */
	public Folder getFolder() {
		Long __key = this.folderId;
		// Reloads whenever folderId was changed directly after the last resolve. A null folderId
		// leaves the resolved key null, so each call queries again.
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
			// Keeps folderId and the resolved key in step with the object, so getFolder returns
			// this instance without a load. Null clears the link.
			folderId = folder == null ? null : folder.getId();
			folder__resolvedKey = folderId;
		}
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<GroupLessons> getGroupLessonsList() {
		// The cached list is reused until resetGroupLessonsList sets it back to null.
		if (groupLessonsList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			// The query runs outside the lock. The second null check below keeps the first stored
			// result if another thread filled the list meanwhile, so all callers share one cached
			// list until the next reset.
			List<GroupLessons> groupLessonsListNew = daoSession.getGroupLessonsDao()._queryGroup_GroupLessonsList(id);
			synchronized (this) {
				if (groupLessonsList == null) {
					groupLessonsList = groupLessonsListNew;
				}
			}
		}
		return groupLessonsList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetGroupLessonsList() {
		groupLessonsList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<StudentGroup> getStudentGroupList() {
		// The same lazy, double-checked load by group id as the other to-many getters. It throws
		// if detached.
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
		// Loads the tabs for this group id on first access and caches them.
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
		// Loads the events for this group id on first access and caches them.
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
		// Loads the notes for this group id on first access and caches them.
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
		// Loads the seating plans for this group id on first access and caches them.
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
		// Loads the planning units for this group id on first access and caches them.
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
		// Loads the plannings for this group id on first access and caches them.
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
     * A null session detaches the entity. It also clears myDao, and every lazy getter then throws
     * DaoException until a session is set again.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getGroupDao() : null;
    }

}
