/*
 * A persisted tab entity that belongs to a group and owns column configs, plus transient view
 * state for drawing it in a tab strip. Its group and its column list load lazily through the
 * attached DaoSession, so any method that reaches them throws a DaoException until __setDaoSession
 * has been called. Many helpers read the column list and then reset it, so the next read queries
 * again instead of reusing a cached snapshot. Deletion, resurrection, synchronization and sharing
 * apply changes to the tab and its column configs together, while static helpers query or
 * recalculate across all tabs.
 */
package com.melsavik.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.TabConfiguration;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Tab extends AdditioSuperClass<Tab> implements Serializable, Shareable<Tab> {

	private static final long serialVersionUID = 1L;

	/**
	 * Lower bound applied by getHeaderHeight and the fallback used by getHeaderHeightInt,
	 * createDefault and sync normalisation.
	 */
	public static final transient Double HEADER_HEIGHT_MIN = 110d;

	public static final transient Double HEADER_HEIGHT_MAX = 240d;

	private Long id;

	/**
	 * Gson reads and writes this flag under the JSON key is_attendance, not the field name.
	 */
	@SerializedName("is_attendance")
	private Boolean isAssistance;

	private Integer position;

	private String title;

	private java.lang.String subtitle;

	private Boolean isQuick;

	private Double headerHeight;

	private Boolean verticalColumnTitles;

	private Boolean hidden;

	private String guid;

	private Integer counterLastupdate;

	private Integer deleted;

	private Date updatedAt;

	/**
	 * Both filter dates are stored as NonUTCDate, and the constructor and setters wrap any plain
	 * Date they receive.
	 */
	private NonUTCDate filterStartDate;
	private NonUTCDate filterEndDate;

	/**
	 * The transient fields below hold tab-strip UI state and are skipped by Java and Gson
	 * serialization.
	 */
	private transient Boolean isSelected;

	private transient Boolean isDefault;

	private transient View background;

	private transient TextView text;

	private transient float opacity;

	private transient Integer index;

	private String communicationsConfig;
	private String skillsAndStandardsConfig;
	private Integer type;
	private Boolean defaultConditionalColors;

	private Long groupId;

	private String groupGuid;

	private Group group;

	/**
	 * The groupId for which group was last loaded; getGroup reloads whenever groupId no longer
	 * matches it.
	 */
	private Long group__resolvedKey;

	private List<ColumnConfig> columnConfigList;

	/**
	 * Set by __setDaoSession; the lazy getters, update, refresh and the delete and resurrect
	 * methods need it to be non-null.
	 */
	private transient DaoSession daoSession;

	private transient TabDao myDao;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Boolean getIsAssistance() {
		return isAssistance;
	}

	public void setIsAssistance(Boolean isAssistance) {
		this.isAssistance = isAssistance;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public java.lang.String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(java.lang.String subtitle) {
		this.subtitle = subtitle;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public Boolean getIsQuick() {
		return isQuick;
	}

	public void setIsQuick(Boolean isQuick) {
		this.isQuick = isQuick;
	}

	public void setHeaderHeight(Double headerHeight) {
		this.headerHeight = headerHeight;
	}

	public Boolean getVerticalColumnTitles() {
		return verticalColumnTitles;
	}

	public void setVerticalColumnTitles(Boolean verticalColumnTitles) {
		this.verticalColumnTitles = verticalColumnTitles;
	}

	public Boolean getHidden() {
		return hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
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

	public Date getFilterStartDate() {
		return filterStartDate;
	}

	public Date getFilterEndDate() {
		return filterEndDate;
	}

	public String getCommunicationsConfig() {
		return communicationsConfig;
	}

	public void setCommunicationsConfig(String communicationsConfig) {
		this.communicationsConfig = communicationsConfig;
	}

	public String getSkillsAndStandardsConfig() {
		// The config is read from the group only when the tab is attached, has a group and that
		// group is migrated; otherwise, including when detached, the tab's own field is used.
		if ((isAttachedInDAO()) && (getGroup() != null) && (getGroup().isMigrated_6_0())) {
			return getGroup().getSkillsAndStandardsConfig();
		} else {
			return this.skillsAndStandardsConfig;
		}
	}

	public void setSkillsAndStandardsConfig(String skillsAndStandardsConfig) {
		// Mirrors the getter, so once the group is migrated the value is written to the group and
		// the tab's own field is left unchanged.
		if ((isAttachedInDAO()) && (getGroup() != null) && (getGroup().isMigrated_6_0())) {
			getGroup().setSkillsAndStandardsConfig(skillsAndStandardsConfig);
		} else {
			this.skillsAndStandardsConfig = skillsAndStandardsConfig;
		}
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Boolean getDefaultConditionalColors() {
		return defaultConditionalColors;
	}

	public void setDefaultConditionalColors(Boolean defaultConditionalColors) {
		this.defaultConditionalColors = defaultConditionalColors;
	}

	/** To-one relationship, resolved on first access. */
	public Group getGroup() {
		Long __key = this.groupId;
		// Caches the group per key: after setGroup or a load for groupId 7, later calls return the
		// cached group until groupId changes, for example to 8.
		if (group__resolvedKey == null || !group__resolvedKey.equals(__key)) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			GroupDao targetDao = daoSession.getGroupDao();
			// A null key or an id with no row loads null, which is cached for that key like any
			// other result.
			Group groupNew = targetDao.load(__key);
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
			groupId = group == null ? null : group.getId();
			group__resolvedKey = groupId;
		}
	}

	/** To-many relationship, resolved on first access. */
	public List<ColumnConfig> getColumnConfigList() {
		// Two threads may both query, but the synchronized re-check keeps the first list stored
		// and each returns that list.
		if (columnConfigList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			ColumnConfigDao targetDao = daoSession.getColumnConfigDao();
			List<ColumnConfig> columnConfigListNew = targetDao._queryTab_ColumnConfigList(id);
			synchronized (this) {
				if (columnConfigList == null) {
					columnConfigList = columnConfigListNew;
				}
			}
		}
		return columnConfigList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetColumnConfigList() {
		columnConfigList = null;
	}

	/**
	 * Convenient call for the DAO update. Entity must be attached to an entity context.
	 */
	public void update() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.update(this);
	}

	/**
	 * Convenient call for the DAO refresh. Entity must be attached to an entity context.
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
		// Soft deletion marks the tab first and then cascades to its column configs.
		myDao.delete(this);
		deleteRelationships();
	}

	@Override
	public void resurrect() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		// Column configs are revived before the tab itself, the reverse of delete.
		resurrectRelationships();
		myDao.resurrect(this);
	}

	@Override
	public void resurrectRelationships() {
	}

	@Override
	public void hardDelete() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		// Children are removed before the parent row.
		hardDeleteRelationships();
		myDao.hardDelete(this);
	}

	@Override
	public void hardDeleteRelationships() {
		// Queries the database by tab id rather than using the cached column list, so a stale
		// cache cannot skip a column.
		for (ColumnConfig columnConfig : daoSession.getColumnConfigDao().syncQueryBuilder()
				.where(ColumnConfigDao.Properties.TabId.eq(getId())).build().list()) {
			columnConfig.hardDelete();
		}
	}

	@Override
	public void deleteRelationships() {
		// Resetting first makes the loop act on a fresh list; resetting after drops the list of
		// now-deleted columns.
		resetColumnConfigList();
		for (ColumnConfig columnConfig : getColumnConfigList()) {
			columnConfig.delete();
		}
		resetColumnConfigList();
	}

	/** Resurrects the column configs updated since the given counter (the tab's own one if null). */
	public void resurrectRelationshipsV2(final Integer lastCounter) {
		// Only columns whose counter is at or above this value are revived, for example counter 12
		// revives columns at 12 and 15 but not 11.
		Integer counter = lastCounter != null ? lastCounter : getCounterLastupdate();

		List<ColumnConfig> list = daoSession.getColumnConfigDao().syncQueryBuilder()
				.where(ColumnConfigDao.Properties.TabId.eq(id),
						ColumnConfigDao.Properties.CounterLastupdate.ge(counter))
				.build().list();

		for (ColumnConfig obj : list) {
			// Each column is revived and then passes the same counter down to its own
			// relationships.
			obj.resurrect(true);
			obj.resurrectRelationshipsV2(counter);
		}
	}

	@Override
	public <S extends AdditioBaseDao<Tab, Long>> S getEntityDao(DaoSession daoSession) {
		return (S) daoSession.getTabDao();
	}

	public Tab(Long id, Boolean isAssistance, Integer position, String title,
			java.lang.String subtitle, Long groupId, Boolean isQuick, Double headerHeight,
			Boolean verticalColumnTitles, Boolean hidden, String guid, Integer counterLastupdate,
			Integer deleted, Date updatedAt, Date filterStartDate, Date filterEndDate,
			String communicationsConfig, String skillsAndStandardsConfig, Integer type,
			Boolean defaultConditionalColors) {
		super();

		this.id = id;
		this.isAssistance = isAssistance;
		this.position = position;
		this.title = title;
		this.subtitle = subtitle;
		this.groupId = groupId;
		this.isQuick = isQuick;
		this.headerHeight = headerHeight;
		this.verticalColumnTitles = verticalColumnTitles;
		this.hidden = hidden;
		this.guid = guid;
		this.counterLastupdate = counterLastupdate;
		this.deleted = deleted;
		this.updatedAt = updatedAt;
		// Plain dates are wrapped as NonUTCDate; null stays null.
		this.filterEndDate = filterEndDate != null ? new NonUTCDate(filterEndDate) : null;
		this.filterStartDate = filterStartDate != null ? new NonUTCDate(filterStartDate) : null;
		this.communicationsConfig = communicationsConfig;
		this.skillsAndStandardsConfig = skillsAndStandardsConfig;
		this.type = type;
		this.defaultConditionalColors = defaultConditionalColors;
	}

	public Tab() {
		super();
	}

	/**
	 * Unlike the other constructors this one does not call super() explicitly, which Java still
	 * calls implicitly.
	 */
	public Tab(Long id) {
		this.id = id;
	}

	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getTabDao() : null;
	}

	public Double getHeaderHeight() {
		// Raises small values but sets no upper limit: null or 90 returns 110, and 150 returns
		// 150.
		return headerHeight != null && headerHeight > HEADER_HEIGHT_MIN ? headerHeight : HEADER_HEIGHT_MIN;
	}

	/**
	 * Constructor mainly for creating the temporary removable default tabs.
	 */
	public Tab(long id, int index, String tabName, int headerHeight) {
		// Fills only the transient index, the title and the header height, and starts unselected
		// and non-default.
		super();
		this.id = id;
		this.index = index;
		this.setTitle(tabName);
		this.headerHeight = (double) headerHeight;
		this.isSelected = false;
		this.isDefault = false;
	}

	public void addDefaultTab(int position, View image) {
		// position here is the persisted field, while the constructor above set the transient
		// index.
		this.position = position;
		this.isDefault = true;
		this.background = image;
		this.isSelected = false;
		// Applies the unselected text style at once; the text view is usually null at this point,
		// so only the flag changes.
		this.setTabSelected(false);
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public void setFilterEndDate(Date filterEndDate) {
		this.filterEndDate = filterEndDate != null ? new NonUTCDate(filterEndDate) : null;
	}

	public void setFilterStartDate(Date filterStartDate) {
		this.filterStartDate = filterStartDate != null ? new NonUTCDate(filterStartDate) : null;
	}

	public void setTabSelected(Boolean selected) {
		this.isSelected = selected;
		// A selected tab, or an unselected hidden one, uses the group's color in bold; any other
		// unselected tab uses white in the normal face.
		if (selected) {
			if (this.text != null) {
				// getColor may load the group, so this throws if the tab is detached and no group
				// was cached.
				this.text.setTextColor(this.getColor());
				this.text.setTypeface(Typeface.DEFAULT_BOLD);
			}
		} else if (this.hidden != null && this.hidden) {
			if (this.text != null) {
				this.text.setTextColor(this.getColor());
				this.text.setTypeface(Typeface.DEFAULT_BOLD);
			}
		} else {
			if (this.text != null) {
				this.text.setTextColor(Color.WHITE);
				this.text.setTypeface(Typeface.DEFAULT);
			}
		}
	}

	public void setOpacity(int count) {
		// Below the threshold each step down the strip fades by 0.1, for example index 2 gives 1 -
		// 0.3 = 0.7, floored at 0.
		if (count < Constants.TABS_DEFAULT_OPACITY_NUMBER) {
			this.opacity = Math.max(0, 1 - 0.1f * (this.getIndex() + 1));
		} else {
			// At or above the threshold the fade per step is spread over count tabs and floored at
			// TABS_MIN_OPACITY.
			float opc = (Constants.TABS_OPACITY_RANGE / count);
			this.opacity = Math.max(Constants.TABS_MIN_OPACITY,
					1 - opc * (this.getIndex() + 1));
		}
	}

	public int getColor() {

		// Uses a group already set or cached, even if groupId changed since, and otherwise
		// resolves it through getGroup.
		if (group != null) {
			return group.getRGBColor();
		}

		return getGroup().getRGBColor();
	}

	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}

	public Boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}

	public View getBackground() {
		return background;
	}

	public void setBackground(ImageView image) {
		this.background = image;
	}

	public View getImage() {
		return background;
	}

	public void setImage(View image) {
		this.background = image;
	}

	public TextView getText() {
		return text;
	}

	public void setText(TextView textView) {
		this.text = textView;
	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	public void setColumnConfigList(List<ColumnConfig> columnConfigList) {
		this.columnConfigList = columnConfigList;
	}

	public static Tab getTabByIndex(ArrayList<Tab> tabList, Integer index) {

		Tab tab = null;

		// The loop does not stop at a hit, so the last tab with a matching index wins; null is
		// returned when none match.
		for (Tab t : tabList) {
			if (t != null && t.getIndex() != null && t.getIndex().equals(index)) {
				tab = t;
			}
		}

		return tab;

	}

	public Integer getHiddenColumnConfigCount() {
		Integer count = 0;
		for (ColumnConfig column : this.getColumnConfigList()) {
			if (column.isHidden()) {
				count++;
			}
		}
		resetColumnConfigList();
		return count;
	}

	public int getColumnConfigPosition(List<ColumnConfig> columnConfigList,
			ColumnConfig columnConfig) {
		for (int i = 0; i < columnConfigList.size(); i++) {
			// Columns are matched by id, not by object identity; -1 means no match.
			if (columnConfigList.get(i) != null && columnConfig != null
					&& columnConfigList.get(i).getId().equals(columnConfig.getId())) {
				return i;
			}
		}

		return -1;
	}

	public Integer getShowedColumnConfig(Boolean exceptHidden) {
		// The size is read and the cache dropped at once. When exceptHidden is true the full count
		// is returned; when false the hidden ones are subtracted, for example 8 columns with 3
		// hidden gives 5.
		Integer total = this.getColumnConfigList().size();
		resetColumnConfigList();
		if (exceptHidden) {
			return total;
		} else {
			Integer hiddens = getHiddenColumnConfigCount();
			return total - hiddens;
		}
	}

	public Boolean checkIfHasColumnConfigsThatBelongsToAFormula() {
		Boolean result = false;
		// Reset before and after so the formula check runs on fresh data and leaves no cached list
		// behind.
		resetColumnConfigList();
		for (ColumnConfig column : getAllColumnConfigList()) {
			if (column.checkIfBelongsToAFormulaFromOtherTab()) {
				result = true;
				break;
			}
		}
		resetColumnConfigList();
		return result;
	}

	@Override
	public Tab clone() {
		// Copies only the display and flag fields; id, guid, type, counters and the filter dates
		// are left unset on the copy.
		Tab tab = new Tab();
		// getGroup must work here, so cloning a detached tab that never had its group set throws.
		tab.setGroup(this.getGroup());
		tab.setIsAssistance(this.isAssistance);
		tab.setIsDefault(this.isDefault);
		tab.setIsSelected(this.isSelected);
		tab.setPosition(this.position);
		tab.setSubtitle(this.subtitle);
		tab.setTitle(this.title);
		tab.setHeaderHeight(this.headerHeight);
		tab.setHidden(this.hidden);
		return tab;
	}

	@Override
	public boolean equals(Object t) {
		if (this == t) {
			return true;
		}
		if (!(t instanceof Tab)) {
			return false;
		}
		// Tabs compare equal by id alone, so two unsaved copies with the same data are not equal.
		if (!this.id.equals(((Tab) t).getId())) {
			return false;
		}
		return true;
	}

	public Boolean isAttachedInDAO() {
		return this.daoSession != null ? true : false;
	}

	public int getHeaderHeightInt() {
		// Rounds half up: 110.5 gives 111 and 110.4 gives 110, while null gives 110; no minimum is
		// applied to stored values.
		return headerHeight != null ? (int) Math.floor(headerHeight + 0.5)
				: HEADER_HEIGHT_MIN.intValue();
	}

	public Boolean isAssistance() {
		return isAssistance != null ? isAssistance.booleanValue() : false;
	}

	public Boolean isQuick() {
		return isQuick != null ? isQuick.booleanValue() : false;
	}

	public Boolean isHidden() {
		return hidden != null ? hidden.booleanValue() : false;
	}

	public Boolean withVerticalColumnTitles() {
		return verticalColumnTitles != null ? verticalColumnTitles.booleanValue() : false;
	}

	public Boolean isDefaultTab() {
		// Each type check compares the type code with one fixed value; a null type makes all of
		// them false.
		return getType() != null && getType() == 0 ? true : false;
	}

	public Boolean isSkillsTab() {
		return getType() != null && getType() == 2 ? true : false;
	}
	public Boolean isSpecificSkillsTab() {
		return getType() != null && getType() == 4 ? true : false;
	}
	public Boolean isStandardsTab() {
		return getType() != null && getType() == 3 ? true : false;
	}
	public Boolean isGoogleClassroomTab() {
		// The external-source checks test type > 0 first, so these three apply only to codes 1, 6
		// and 5.
		return isExternalSource() && type == 1 ? true : false;
	}

	public Boolean isPolpTab() {
		return isExternalSource() && type == 6 ? true : false;
	}
	public Boolean isMoodleTab() {
		return isExternalSource() && type == 5 ? true : false;
	}

	public static Integer getMaxPosition(List<Tab> tabs) {
		// Attendance tabs and tabs with no position are ignored, so -1 comes back when no other
		// tab qualifies.
		Integer max = -1;
		for (Tab t : tabs) {
			if (!t.isAssistance() && t.getPosition() != null && t.getPosition() > max) {
				max = t.getPosition();
			}
		}
		return max;
	}

	public Date getAttendanceColumnMinDate() {
		// Starts from the current time, so the result is never later than now: columns dated in
		// the future leave it at now.
		Date min = Calendar.getInstance().getTime();
		for (ColumnConfig columnConfig : getColumnConfigList()) {
			if (columnConfig.getAssistanceDate().compareTo(min) < 0
					|| columnConfig.getAssistanceDate().compareTo(min) == 0) {
				min = columnConfig.getAssistanceDate();
			}
		}
		resetColumnConfigList();
		return min;
	}

	public Date getAttendanceColumnMaxDate() {
		// Starts from the current time, so the result is never earlier than now when every column
		// date lies in the past.
		Date max = Calendar.getInstance().getTime();
		for (ColumnConfig columnConfig : getColumnConfigList()) {
			if (columnConfig.getAssistanceDate().compareTo(max) > 0
					|| columnConfig.getAssistanceDate().compareTo(max) == 0) {
				max = columnConfig.getAssistanceDate();
			}
		}
		resetColumnConfigList();
		return max;
	}

	/**
	 * Returns the attendance column configs between the filter dates, falling back to the oldest
	 * and newest attendance dates when no filter is set.
	 */
	public ArrayList<ColumnConfig> getFilteredAttendanceColumnConfigList() {
		ArrayList<ColumnConfig> columnsFiltered = new ArrayList<ColumnConfig>();

		Date startDate, endDate;
		// A missing filter bound is replaced by the min or max date above, each of which already
		// reaches to now.
		startDate = getFilterStartDate() == null ? getAttendanceColumnMinDate()
				: getFilterStartDate();
		endDate = getFilterEndDate() == null ? getAttendanceColumnMaxDate() : getFilterEndDate();

		// The query also drops deleted columns and orders by position then guid.
		columnsFiltered = new ArrayList<ColumnConfig>(
				getColumnConfigFilteredByDates(startDate, endDate));

		resetColumnConfigList();

		return columnsFiltered;
	}

	public static int getAttendanceColumnsCount(DaoSession daoSession) {
		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		QueryBuilder<Tab> qb = daoSession.getTabDao().queryBuilder();
		// Counts across every attendance tab in the database, not just this one.
		qb.where(TabDao.Properties.IsAssistance.eq(true));
		ArrayList<Tab> tabs = new ArrayList<Tab>(qb.list());
		int columnCount = 0;
		for (Tab tab : tabs) {
			// Tabs whose group is missing or marked as a sample are left out of the count.
			if (tab.getGroup() != null && !tab.getGroup().getIsSample()
					&& tab.getColumnConfigList() != null) {
				columnCount += tab.getColumnConfigList().size();
			}
		}
		return columnCount;
	}

	public List<ColumnValue> getColumnValueList() {
		return this.getColumnValueList(true);
	}

	/**
	 * Returns al the column_values under this tabs ordered properly by (column position -> student
	 * position)
	 * 
	 * @param withHidden
	 * @return
	 */
	public List<ColumnValue> getColumnValueList(boolean withHidden) {
		// In greenDAO raw queries T is the ColumnValue table, so this joins each value to its
		// student row and column config, filters by the tab id bound to the placeholder, and
		// optionally keeps only visible columns.
		String queryColumnValuesString = "" + " INNER JOIN "
				+ "STUDENT_GROUP" + " SG" + " ON T." + ColumnValueDao.Properties.StudentGroupId.columnName
				+ " = SG." + StudentGroupDao.Properties.Id.columnName
				+ " INNER JOIN " + "COLUMN_CONFIG" + " CC" + " ON "
				+ "T." + ColumnValueDao.Properties.ColumnConfigId.columnName + " = "
				+ "CC." + ColumnConfigDao.Properties.Id.columnName
				+ " WHERE CC." + ColumnConfigDao.Properties.TabId.columnName + " = ?"
				+ (withHidden ? "" : " AND CC." + ColumnConfigDao.Properties.Hidden.columnName
				+ " = 0")
				+ " AND T." + ColumnValueDao.Properties.Deleted.columnName + " = 0"
				+ " ORDER BY CC." + ColumnConfigDao.Properties.Position.columnName + " ASC"
				+ ", CC." + ColumnConfigDao.Properties.Guid.columnName + " ASC"
				+ ", SG." + StudentGroupDao.Properties.Position.columnName + " ASC"
				+ ", SG." + StudentGroupDao.Properties.Guid.columnName + " ASC"
				+ ", T." + ColumnValueDao.Properties.Id.columnName + " ASC";

		Query<ColumnValue> queryColumnValues = daoSession.getColumnValueDao().queryRawCreate(
				queryColumnValuesString, this.getId());

		List<ColumnValue> columnValueList = queryColumnValues.list();

		// Guard against duplicated column values
		columnValueList = ColumnValue.removeDuplicatedColumnValuesFromList(columnValueList);

		return columnValueList;
	}

	public static List<String> getNotSerializableFields() {
		// Lists the relationship fields, group and columnConfigList, under their field names.
		List<String> json_not_serializable = new ArrayList<String>();
		json_not_serializable.add("group");
		json_not_serializable.add("columnConfigList");
		return json_not_serializable;
	}

	// *************************************************************
	// BEGIN NODES
	// *************************************************************

	@Override
	public String getBreadcrumbName() {
		String title = this.getTitle();
		return title != null ? title : "";
	}

	@Override
	public List<String> getBreadcrumbs() {
		List<String> breadcrumbs = new ArrayList<String>();
		// The tab's own name comes first, followed by its group's chain.
		breadcrumbs.add(this.getBreadcrumbName());

		Group group = this.getGroup();
		if (group != null) {
			breadcrumbs.addAll(group.getBreadcrumbs());
		}

		return breadcrumbs;
	}

	@Override
	public Integer getBreadcrumbColor() {
		Group group = this.getGroup();
		if (group != null) {
			return group.getBreadcrumbColor();
		}
		// Fully transparent when there is no group.
		return 0x00000000;
	}

	@Override
	public TabDao getDao(Context context) {
		// Obtain the current active DAO session for our application class
		return ((AppCommons) context.getApplicationContext()).getDaoSession().getTabDao();
	}

	@Override
	public List<Tab> getSynchronizationList(Synchronization synchronization, String deviceGuid,
			int counterLastUpdate, String busyTables, int page, int rows) {
		// Fetches one page of the server's tab list, rows at a time, for changes since the
		// counter.
		return synchronization.getTabList(deviceGuid, counterLastUpdate, busyTables, page, rows);
	}

	public static int getTabCount(DaoSession daoSession, Boolean includeDeleted,
			Boolean includeManual) {
		String queryString = "";
		Query<Tab> query;
		// Excluding manual tabs means joining Groups and keeping only non-sample groups, which
		// opens the WHERE clause.
		if (!includeManual) {
			queryString = " INNER JOIN " + "Groups"
					+ " G ON G." + GroupDao.Properties.Id.columnName
					+ " = T. " + TabDao.Properties.GroupId.columnName
					+ " WHERE G." + GroupDao.Properties.IsSample.columnName
					+ " = 0";
		}
		if (!includeDeleted) {
			// Picks WHERE or AND depending on whether the join clause already opened one; with
			// both flags true the query string stays empty and every tab is counted.
			queryString += (includeManual ? " WHERE " : " AND ") + "T." + TabDao.Properties.Deleted.columnName
					+ " = 0";
		}

		query = daoSession.getTabDao().queryRawCreate(
				queryString);
		// Counting loads all matching tabs and takes the list size.
		ArrayList<Tab> tabs = new ArrayList<Tab>(query.list());
		return tabs.size();
	}

	@Override
	public void insertOrUpdate(DaoSession daoSession) {
		// A null id means the tab was never stored, so it is inserted; otherwise its row is
		// updated.
		if (this.id != null) {
			daoSession.getTabDao().update(this);
		} else {
			daoSession.getTabDao().insert(this);
		}
	}

	@Override
	public void updateFieldsFromEntity(Tab bean) {
		// Only content fields are copied. id, guid, counters, updatedAt and the group link stay
		// local, and the group is resolved by guid in updateRelationsFromEntity.
		// skillsAndStandardsConfig is written to the field directly, bypassing the group
		// delegation in its setter. type is copied in updateRelationsFromEntity, which only sync
		// runs, so imported and copied tabs stay plain tabs.
		deleted = bean.deleted;
		filterEndDate = bean.filterEndDate;
		filterStartDate = bean.filterStartDate;
		headerHeight = bean.headerHeight;
		hidden = bean.hidden;
		isAssistance = bean.isAssistance;
		isQuick = bean.isQuick;
		position = bean.position;
		subtitle = bean.subtitle;
		title = bean.title;
		verticalColumnTitles = bean.verticalColumnTitles;
		communicationsConfig = bean.communicationsConfig;
		skillsAndStandardsConfig = bean.skillsAndStandardsConfig;
		defaultConditionalColors = bean.defaultConditionalColors;
	}

	@Override
	public void updateRelationsFromEntity(DaoSession daoSession, Tab bean) {
		// The incoming group guid is resolved to a local id; when no group has that guid, groupId
		// keeps its current value.
		if (bean.groupGuid != null) {
			List<Group> groups = daoSession.getGroupDao().syncQueryBuilder()
					.where(GroupDao.Properties.Guid.eq(bean.groupGuid)).list();
			if (groups.size() > 0) {
				this.groupId = groups.get(0).getId();
			}
		}
		type = bean.type;
	}

	@Override
	public void updateRelationsGuid(DaoSession daoSession) {
		// SYNCHRONIZATION
		// ///////////////////////////////////////////////////////////
		if (this.groupId != null) {
			List<Group> groups =
					daoSession.getGroupDao().syncQueryBuilder().where(GroupDao.Properties.Id.eq(this.groupId))
							.list();
			if (groups.size() > 0) {
				this.groupGuid = groups.get(0).getGuid();
			}
		}

	}

	@Override
	public void updateSyncronizationList(DaoSession daoSession, Synchronization obj,
			int counterLastupdate, String deviceGuid, String busyTables, List<Tab> list) {

		for (Tab tab : list) {
			// Each incoming tab gets non-null fields before storage: a missing title falls back to
			// the subtitle and then to the literal Tab, and flags default to false.
			tab.setTitle(tab.getTitle() != null ? tab.getTitle()
					: (tab.getSubtitle() != null ? tab.getSubtitle() : "Tab"));
			tab.setHidden(tab.getHidden() != null ? tab.getHidden() : false);
			tab.setVerticalColumnTitles(
					tab.getVerticalColumnTitles() != null ? tab.getVerticalColumnTitles() : false);
			// getHeaderHeight already returns at least HEADER_HEIGHT_MIN, so the value stored here
			// is the raised height.
			tab.setHeaderHeight(tab.getHeaderHeight() != null ? tab.getHeaderHeight() : Tab.HEADER_HEIGHT_MIN);
			tab.setIsQuick(tab.getIsQuick() != null ? tab.getIsQuick() : false);
			tab.setIsAssistance(tab.getIsAssistance() != null ? tab.getIsAssistance() : false);
		}

		obj.updateTabList(counterLastupdate, deviceGuid, busyTables, list);
	}

	private Map<String, Object> tempShareParse(Gson gson, Map<String, Boolean> map) {
		Type t = new TypeToken<Map<String, Object>>() {}.getType();
		// Round-trips the tab through Gson into a map, so transient fields are left out and keys
		// follow the serialized names.
		Map<String, Object> ret = gson.fromJson(gson.toJson(this), t);
		// Local bookkeeping keys such as updated_at, deleted and the group link are removed from
		// the shared copy.
		ret.remove("updated_at");
		ret.remove("deleted");
		ret.remove("group_guid");
		ret.remove("group__resolved_key");

		return ret;
	}

	@Override
	public Map<String, Object> parseForShare(Gson gson, Map<String, Boolean> map) {
		return tempShareParse(gson, map);
	}

	// *************************************************************
	// END NODES
	// *************************************************************

	public void recalculateStandardSkillsConfig() {
		TabConfiguration configuration = TabConfiguration.build(this);
		// Nothing is recalculated or saved when the tab has no configuration.
		if (configuration.isEmpty()) {
			return;
		}

		Group group = getGroup();
		List<String> usableGuids = new ArrayList<String>();
		// Skill and specific-skill tabs collect the guids of their group's skills, and standards
		// tabs collect those of its standards.
		if (isSkillsTab() || isSpecificSkillsTab()) {
			usableGuids.addAll(Collections2.transform(group.getGroupSkillList(),
					new Function<GroupSkill, String>() {

						@Override
						public String apply(GroupSkill groupSkill) {
							return groupSkill.getSkill().getGuid();
						}
					}));
		}
		if (isStandardsTab()) {
			usableGuids.addAll(Collections2.transform(group.getGroupStandardList(),
					new Function<GroupStandard, String>() {

						@Override
						public String apply(GroupStandard groupStandard) {
							return groupStandard.getStandard().getGuid();
						}
					}));
		}

		configuration.recalculateAverageUsable(usableGuids, this);
		// The setter may store the result on the group instead of the tab, and the tab is then
		// saved through myDao, so the tab must be attached.
		setSkillsAndStandardsConfig(configuration.toString());
		myDao.update(this);
	}

	public static void recalculateStandardSkillsConfigForTabs(DaoSession daoSession) {
		// Selects tabs that are not deleted and whose type is 2, 4 or 3; whereOr adds the type
		// alternatives as one OR group joined to the deleted filter with AND.
		for (Tab tab : daoSession.getTabDao().queryBuilder()
				.where(TabDao.Properties.Deleted.eq(0))
				.whereOr(TabDao.Properties.Type.eq(2),
						TabDao.Properties.Type.eq(4),
						TabDao.Properties.Type.eq(3)).build().list()) {
			tab.recalculateStandardSkillsConfig();
		}
	}

	public static Tab createDefault() {
		// Fills the nullable flags and the header height so a new tab never stores null for them.
		Tab tab = new Tab();
		tab.setHeaderHeight(Tab.HEADER_HEIGHT_MIN);
		tab.setHidden(false);
		tab.setIsAssistance(false);
		tab.setIsQuick(false);
		tab.setVerticalColumnTitles(false);
		return tab;
	}

	public List<ColumnConfig> getAllColumnConfigList() {
		// Passes true for both flags; the two variants below pass false for one of them.
		return sortedColumnsWithChildrenInsideParents(this, true, true);
	}

	public List<ColumnConfig> getAllColumnConfigListIgnoringChildrenOnFolds(boolean ignoreHiddens) {
		return sortedColumnsWithChildrenInsideParents(this, false, ignoreHiddens);
	}

	public List<ColumnConfig> getAllColumnConfigListIgnoringHiddens() {
		return sortedColumnsWithChildrenInsideParents(this, true, false);
	}

	private static ArrayList<ColumnConfig> sortedColumnsWithChildrenInsideParents(Tab tab,
																				  boolean ignoreChildrenInExpandedFolds, boolean ignoreHiddens) {
		// FIXING ORDER
		ArrayList<ColumnConfig> sortedColumns = new ArrayList<ColumnConfig>();
		// Walks top-level columns in position order and appends each one followed by the columns
		// nested under it.
		for (ColumnConfig parentColumn : tab.getColumnConfigsWithoutParents()) {
			sortedColumns.addAll(ColumnConfig.getSortedColumnsWithChildrenInsideParents(parentColumn,
					ignoreChildrenInExpandedFolds, ignoreHiddens));
		}
		return sortedColumns;
	}

	/**
	 * Returns a sorted list of all the parent columns.
	 */
	public List<ColumnConfig> getColumnConfigsWithoutParents() {
		// Collections2.filter gives a live view, so it is copied into an ArrayList before sorting.
		ArrayList<ColumnConfig> parentsColumns =
				new ArrayList<ColumnConfig>(Collections2.filter(getColumnConfigList(),
						new Predicate<ColumnConfig>() {

							@Override
							public boolean apply(ColumnConfig columnConfig) {
								return columnConfig.getParentColumnConfig() == null;
							}
						}));

		Collections.sort(parentsColumns, new ColumnConfig.ColumnPositionComparator());
		return parentsColumns;
	}

	private List<ColumnConfig> getColumnConfigFilteredByDates(Date startDate, Date endDate) {
		return daoSession.getColumnConfigDao().queryBuilder()
				.where(ColumnConfigDao.Properties.TabId.eq(this.id),
						ColumnConfigDao.Properties.AssistanceDate.ge(startDate),
						ColumnConfigDao.Properties.AssistanceDate.le(endDate),
						ColumnConfigDao.Properties.Deleted.eq(0))
				.orderAsc(ColumnConfigDao.Properties.Position, ColumnConfigDao.Properties.Guid).build()
				.list();
	}

	/**
	 * Returns the visible skill column of the same tab with the highest id and a different title,
	 * or null if there is none.
	 */
	public ColumnConfig getPreviousSkillColumn(ColumnConfig columnSkill, DaoSession daoSession) {
		// Returns null without querying when this tab has no columns.
		ColumnConfig lastColumn = null;

		int standardColumnCount = this.getColumnConfigList().size();

		if (standardColumnCount > 0) {
			// Scans all non-deleted group skills in the database and keeps those whose column sits
			// in the same tab as columnSkill.
			List<GroupSkill> skillsList = daoSession.getGroupSkillDao().queryBuilder()
					.where(GroupSkillDao.Properties.Deleted.eq(0)).build().list();

			for (GroupSkill gs : skillsList) {
				if (gs.getColumnConfig().getTabId() == columnSkill.getTabId()) {
					ColumnConfig conf = gs.getColumnConfig();
					if (!conf.getTitle().equals(columnSkill.getTitle())
							&& conf.getVisibility() == 0) {
						if (lastColumn == null || gs.getColumnConfig().getId() > lastColumn.getId()) {
							lastColumn = gs.getColumnConfig();
						}
					}
				}
			}
		}

		return lastColumn;
	}

	public ColumnConfig getPreviousStandardColumn(ColumnConfig columnSkill, DaoSession daoSession) {
		// Same search as getPreviousSkillColumn but over group standards: the visible column in
		// the same tab with a different title and the highest id.
		ColumnConfig lastColumn = null;

		int standardColumnCount = this.getColumnConfigList().size();

		if (standardColumnCount > 0) {
			List<GroupStandard> skillsList = daoSession.getGroupStandardDao().queryBuilder()
					.where(GroupStandardDao.Properties.Deleted.eq(0)).build().list();

			for (GroupStandard gs : skillsList) {
				if (gs.getColumnConfig().getTabId() == columnSkill.getTabId()) {
					ColumnConfig conf = gs.getColumnConfig();
					if (!conf.getTitle().equals(columnSkill.getTitle())
							&& conf.getVisibility() == 0) {
						if (lastColumn == null || gs.getColumnConfig().getId() > lastColumn.getId()) {
							lastColumn = gs.getColumnConfig();
						}
					}
				}
			}
		}

		return lastColumn;
	}

	public Boolean isExternalSource() {
		// Any positive type code counts as external; null and 0 do not.
		return type != null && type > 0 ? true : false;
	}

}
