package com.melsavik.model;
import android.graphics.Color;
import android.view.View;
import com.melsavik.synchronization.Shareable;
import com.google.common.base.Strings;
import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Persisted column definition of a tab. Relations load lazily through the attached DaoSession, and
 * the transient View fields hold UI state that is never persisted.
 */
public class ColumnConfig extends AdditioSuperClass<ColumnConfig> implements Serializable, Shareable<ColumnConfig> {

	private Long id;
	
	private Integer position;
	
	private Double width;
	
	private String color;
	
	private Boolean isLocked;

	private NonUTCDate assistanceDate;
	
	private String formula;

	private Integer type;

	private NonUTCDate calculatedAttendanceStartDate;

	private NonUTCDate calculatedAttendanceEndDate;

	private Long markTypeId;

	private MarkType markType;

	private Long markType__resolvedKey;

	private List<ColorRange> colorRangeList;

	private List<ValueRange> valueRangeList;

	private List<GroupSkill> groupSkillList;

	private List<ColumnValue> columnValueList;

	private List<ColumnConfigSkill> columnConfigSkillList;

	private List<GroupStandard> groupStandardList;

	private List<ColumnConfigStandard> columnConfigStandardList;

	private List<PlanningSectionActivity> planningSectionActivityList;

	private List<ColumnConfigExternal> columnConfigExternalList;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient ColumnConfigDao myDao;

	/**
	 * Transient, so after deserialization these views are null until set again.
	 */
	private transient View view;

	private transient View standardsSubheaderView;

	private transient View skillsSubheaderView;

	private transient View categoryHeaderView;

	private transient HashMap<String, ArrayList<ColumnConfig>> calculatedColumnConfigFormulaChildren;

	public List<ColumnValue> getColumnValueList() {
		if (columnValueList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			// The query runs outside the lock, so two threads may both query. Only the first
			// result is kept, and the lock makes the assignment visible to both.
			List<ColumnValue> columnValueListNew = daoSession.getColumnValueDao()
					._queryColumnConfig_ColumnValueList(id);
			synchronized (this) {
				if (columnValueList == null) {
					columnValueList = columnValueListNew;
				}
			}
		}
		return columnValueList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetColumnValueList() {
		// Synchronized so a reset cannot interleave with the guarded assignment in the getter.
		columnValueList = null;
	}

	/**
	 * Returns a list of the ColorRange assigned to this ColumnConfig
	 * */
	public List<ColorRange> getColorRangeList() {
		if (colorRangeList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<ColorRange> colorRangeListNew = daoSession.getColorRangeDao()._queryColumnConfig_ColorRangeList(id);
			synchronized (this) {
				if (colorRangeList == null) {
					colorRangeList = colorRangeListNew;
				}
			}
		}
		return colorRangeList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetColorRangeList() {
		colorRangeList = null;
	}
	
	
	/**
	 * Returns a list of the ValueRange assigned to this ColumnConfig
	 * */
	public List<ValueRange> getValueRangeList() {
		if (valueRangeList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<ValueRange> valueRangeListNew = daoSession.getValueRangeDao()._queryColumnConfig_ValueRangeList(id);
			synchronized (this) {
				if (valueRangeList == null) {
					valueRangeList = valueRangeListNew;
				}
			}
		}
		return valueRangeList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetValueRangeList() {
		valueRangeList = null;
	}
	
	
	/**
	 * Returns a list of the GroupSkill assigned to this ColumnConfig
	 * */
	public List<GroupSkill> getGroupSkillList() {
		if (groupSkillList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<GroupSkill> groupSkillListNew = daoSession.getGroupSkillDao()._queryColumnConfig_GroupSkillList(id);
			synchronized (this) {
				if (groupSkillList == null) {
					groupSkillList = groupSkillListNew;
				}
			}
		}
		return groupSkillList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetGroupSkillList() {
		groupSkillList = null;
	}
	
	
	/**
	 * Returns a list of the ColumnConfigSkill assigned to this ColumnConfig
	 * */
	public List<ColumnConfigSkill> getColumnConfigSkillList() {
		if (columnConfigSkillList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<ColumnConfigSkill> columnConfigSkillListNew = daoSession.getColumnConfigSkillDao()._queryColumnConfig_ColumnConfigSkillList(id);
			synchronized (this) {
				if (columnConfigSkillList == null) {
					columnConfigSkillList = columnConfigSkillListNew;
				}
			}
		}
		return columnConfigSkillList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetColumnConfigSkillList() {
		columnConfigSkillList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<GroupStandard> getGroupStandardList() {
		if (groupStandardList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<GroupStandard> groupStandardListNew = daoSession.getGroupStandardDao()._queryColumnConfig_GroupStandardList(id);
			synchronized (this) {
				if (groupStandardList == null) {
					groupStandardList = groupStandardListNew;
				}
			}
		}
		return groupStandardList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetGroupStandardList() {
		groupStandardList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<ColumnConfigStandard> getColumnConfigStandardList() {
		if (columnConfigStandardList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<ColumnConfigStandard> columnConfigStandardListNew = daoSession.getColumnConfigStandardDao()._queryColumnConfig_ColumnConfigStandardList(id);
			synchronized (this) {
				if (columnConfigStandardList == null) {
					columnConfigStandardList = columnConfigStandardListNew;
				}
			}
		}
		return columnConfigStandardList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetColumnConfigStandardList() {
		columnConfigStandardList = null;
	}

	/**
	 * Returns a list of the PlanningSectionActivity assigned to this ColumnConfig
	 * */
	public List<PlanningSectionActivity> getPlanningSectionActivityList() {
		if (planningSectionActivityList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<PlanningSectionActivity> planningSectionActivityListNew = daoSession.getPlanningSectionActivityDao()._queryColumnConfig_PlanningSectionActivityList(id);
			synchronized (this) {
				if (planningSectionActivityList == null) {
					planningSectionActivityList = planningSectionActivityListNew;
				}
			}
		}
		return planningSectionActivityList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetPlanningSectionActivityList() {
		planningSectionActivityList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<ColumnConfigExternal> getColumnConfigExternalList() {
		if (columnConfigExternalList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<ColumnConfigExternal> columnConfigExternalListNew = daoSession.getColumnConfigExternalDao()._queryColumnConfig_ColumnConfigExternalList(id);
			synchronized (this) {
				if (columnConfigExternalList == null) {
					columnConfigExternalList = columnConfigExternalListNew;
				}
			}
		}
		return columnConfigExternalList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetColumnConfigExternalList() {
		columnConfigExternalList = null;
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

		// The row is deleted before its relationships here. hardDelete below uses the opposite
		// order.
		myDao.delete(this);
		deleteRelationships();
	}

    @Override
    public void hardDelete() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		// Relationships are hard-deleted first, then this row.
		hardDeleteRelationships();
		myDao.hardDelete(this);
    }

	/**
	 * Null and empty formulas count as equal, so switching between them does not re-save anything.
	 * The field still stores the value exactly as given, including null.
	 */
	public void setFormula(String formula) {
		String newFormula = formula != null ? formula : "";
		String oldFormula = this.formula != null ? this.formula : "";
		this.formula = formula;
		// Re-save the column values when the formula changes
		if (!newFormula.equals(oldFormula) && isAttachedInDAO()) {
			for (ColumnValue columnValue : getColumnValueList()) {
				columnValue.update();
			}
		}
	}

	/**
	 * Calculated columns get their mark type from the virtual mark type type through the fixed
	 * table below, not from markTypeId. A null virtual type is treated as 1, which has no entry,
	 * so the method returns null and clears the cached mark type.
	 */
	public MarkType getMarkType() {
		if (isCalculated()) {
			int virtualType = getVirtualMarkTypeType() == null ? 1 : getVirtualMarkTypeType();
			// Calculated columns use the mark type matching their virtual mark type type
			int markTypeType;
			switch (virtualType) {
				case 2:
					markTypeType = 7;
					break;
				case 3:
					markTypeType = 8;
					break;
				case 4:
					markTypeType = 9;
					break;
				case 27:
					markTypeType = 20;
					break;
				case 10:
					markTypeType = 15;
					break;
				case 11:
					markTypeType = 16;
					break;
				case 12:
					markTypeType = 17;
					break;
				case 13:
					markTypeType = 18;
					break;
				case 14:
					markTypeType = 19;
					break;
				case 20:
					markTypeType = 10;
					break;
				case 21:
					markTypeType = 11;
					break;
				case 22:
					markTypeType = 12;
					break;
				case 23:
					markTypeType = 13;
					break;
				case 24:
					markTypeType = 14;
					break;
				default:
					// Any unmapped type also clears the cached key, so a later valid type always
					// triggers a fresh lookup.
					synchronized (this) {
						markType = null;
						markType__resolvedKey = null;
						return null;
					}
			}
			MarkType markTypeByType = MarkType.getMarkTypeByType(daoSession, markTypeType);
			Long resolvedKey = markType__resolvedKey;
			// The cache is replaced when nothing is resolved yet, when the lookup finds nothing,
			// or when the lookup's id differs from the cached one. A null lookup is therefore
			// never treated as cached.
			if (resolvedKey == null || markTypeByType == null || !resolvedKey.equals(markTypeByType.getId())) {
				synchronized (this) {
					markType = markTypeByType;
					markType__resolvedKey = markTypeByType != null ? markTypeByType.getId() : null;
				}
			}
			return markType;
		}
		// For other columns, the mark type is reloaded only when markTypeId differs from the key
		// it was last resolved with. Changing markTypeId is enough to invalidate the cache.
		Long key = this.markTypeId;
		if (markType__resolvedKey == null || !markType__resolvedKey.equals(key)) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			MarkType markTypeNew = daoSession.getMarkTypeDao().load(key);
			synchronized (this) {
				markType = markTypeNew;
				markType__resolvedKey = key;
			}
		}
		return markType;
	}

	public void setCalculatedAttendanceStartDate(Date calculatedAttendanceStartDate) {
		// Null clears the date. Any other value is wrapped as a NonUTCDate.
		this.calculatedAttendanceStartDate = calculatedAttendanceStartDate != null ? new NonUTCDate(calculatedAttendanceStartDate) : null;
	}

	public void setCalculatedAttendanceEndDate(Date calculatedAttendanceEndDate) {
		this.calculatedAttendanceEndDate = calculatedAttendanceEndDate != null ? new NonUTCDate(calculatedAttendanceEndDate) : null;
	}

	public HashMap<String, ArrayList<ColumnConfig>> getCalculatedColumnConfigFormulaChildren() {
		return calculatedColumnConfigFormulaChildren;
	}

	public void setCalculatedColumnConfigFormulaChildren(HashMap<String, ArrayList<ColumnConfig>> calculatedColumnConfigFormulaChildren) {
		this.calculatedColumnConfigFormulaChildren = calculatedColumnConfigFormulaChildren;
	}

	public void setAssistanceDate(Date assistanceDate) {
		this.assistanceDate = assistanceDate != null ? new NonUTCDate(assistanceDate) : null;
	}

	/**
	 * Parent and getColumnConfig are the same relation under two names.
	 */
	public void setParentColumnConfig(ColumnConfig columnConfig) {
		setColumnConfig(columnConfig);
	}

	public ColumnConfig getParentColumnConfig() {
		return getColumnConfig();
	}

	/**
	 * True only while a DaoSession is set. Lazy getters throw when this is false.
	 */
	public Boolean isAttachedInDAO() {
		return daoSession != null;
	}

	/**
	 * A null lock flag counts as unlocked.
	 */
	public Boolean isLockedColumn() {
		return isLocked != null ? isLocked.booleanValue() : false;
	}

	public Integer getRGBColor() {
		if (Strings.isNullOrEmpty(color)) {
			return null;
		}
		// Accepts exactly six hex digits with no leading '#'. For example, "FF8000" gives rgb(255,
		// 128, 0). Any other shape yields null rather than an exception.
		if (!Pattern.compile("^([A-Fa-f0-9]{6})$").matcher(color).matches()) {
			return null;
		}
		return Color.rgb(Integer.valueOf(color.substring(0, 2), 16).intValue(),
				Integer.valueOf(color.substring(2, 4), 16).intValue(),
				Integer.valueOf(color.substring(4, 6), 16).intValue());
	}

	/**
	 * Alpha is passed through unchecked and should be in 0..255.
	 */
	public Integer getARGBColor(int alpha) {
		if (Strings.isNullOrEmpty(color)) {
			return null;
		}
		if (!Pattern.compile("^([A-Fa-f0-9]{6})$").matcher(color).matches()) {
			return null;
		}
		return Color.argb(alpha, Integer.valueOf(color.substring(0, 2), 16).intValue(),
				Integer.valueOf(color.substring(2, 4), 16).intValue(),
				Integer.valueOf(color.substring(4, 6), 16).intValue());
	}

	/**
	 * Rounds half up: 12.5 gives 13 and -2.5 gives -2. Width must be non-null, or unboxing throws.
	 */
	public int getWidthInt() {
		return (int) Math.floor(width + 0.5);
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public View getStandardsSubheaderView() {
		return standardsSubheaderView;
	}

	public void setStandardsSubheaderView(View standardsSubheaderView) {
		this.standardsSubheaderView = standardsSubheaderView;
	}

	public View getSkillsSubheaderView() {
		return skillsSubheaderView;
	}

	public void setSkillsSubheaderView(View skillsSubheaderView) {
		this.skillsSubheaderView = skillsSubheaderView;
	}

	public View getCategoryHeaderView() {
		return categoryHeaderView;
	}

	public void setCategoryHeaderView(View categoryHeaderView) {
		this.categoryHeaderView = categoryHeaderView;
	}

	/**
	 * Subtracts the tab's whole hidden count. For example, position 5 with 2 hidden columns gives
	 * 3. Position and the hidden count must be non-null.
	 */
	public Integer getPositionWithoutHidden(Tab tab) {
		return position.intValue() - tab.getHiddenColumnConfigCount().intValue();
	}

	/**
	 * Counts calculated columns across the whole database, not just this tab. A null session
	 * throws.
	 */
	public static int getCalcColumnConfigCount(DaoSession daoSession) {
		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		QueryBuilder queryBuilder = daoSession.getColumnConfigDao().queryBuilder();
		queryBuilder.where(ColumnConfigDao.Properties.IsCalculatedColumn.eq(true));
		return new ArrayList<>(queryBuilder.list()).size();
	}

	public static int countAllExcludingSample(DaoSession daoSession) {
		// queryRawCreate prepends the select on COLUMN_CONFIG aliased T, so this text starts at
		// the joins.
		String joins = " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = T. "
				+ ColumnConfigDao.Properties.TabId.columnName + " INNER JOIN Groups G ON G."
				+ GroupDao.Properties.Id.columnName + " = TA. " + TabDao.Properties.GroupId.columnName;
		// Sample groups are excluded inside the join condition, so columns of sample groups never
		// match.
		String withoutSamples = joins + " AND G." + GroupDao.Properties.IsSample.columnName + " = 0 ";
		String where = withoutSamples + " AND T." + EventDao.Properties.Deleted.columnName + " = 0";
		Query query = daoSession.getColumnConfigDao().queryRawCreate(where);
		return new ArrayList<>(query.list()).size();
	}

	/**
	 * Returns the first matching value, or null when there is none. No ordering or deleted filter
	 * is applied here. Requires an attached entity and a non-null studentGroup.
	 */
	public ColumnValue getColumnValueByStudentGroup(StudentGroup studentGroup) {
		QueryBuilder<ColumnValue> queryBuilder = daoSession.getColumnValueDao().queryBuilder();
		queryBuilder.where(ColumnValueDao.Properties.StudentGroupId.eq(studentGroup.getId()),
				ColumnValueDao.Properties.ColumnConfigId.eq(getId()));
		List<ColumnValue> columnValues = queryBuilder.build().list();
		return columnValues.size() > 0 ? columnValues.get(0) : null;
	}

	public List<ColumnValue> getColumnValueListOrderedByStudentGroup() {
		// Skips deleted values and values of deleted student groups. GROUP BY yields one row per
		// student group. Rows are ordered by student position, with guid and then id as
		// tie-breakers for equal positions.
		String query = "INNER JOIN STUDENT_GROUP SG ON T." + ColumnValueDao.Properties.StudentGroupId.columnName + " = SG. "
				+ StudentGroupDao.Properties.Id.columnName + " WHERE T."
				+ ColumnValueDao.Properties.ColumnConfigId.columnName + " = ? AND T."
				+ ColumnValueDao.Properties.Deleted.columnName + " = 0 AND SG."
				+ StudentGroupDao.Properties.Deleted.columnName + " = 0 GROUP BY "
				+ ColumnValueDao.Properties.StudentGroupId.columnName + ", "
				+ ColumnValueDao.Properties.ColumnConfigId.columnName + " ORDER BY SG."
				+ StudentGroupDao.Properties.Position.columnName + " ASC, SG."
				+ StudentGroupDao.Properties.Guid.columnName + " ASC,  T." + ColumnValueDao.Properties.Id.columnName
				+ " ASC";
		return daoSession.getColumnValueDao().queryRawCreate(query, getId()).list();
	}

	public static ColumnValue getColumnValueByStudentGroup(ColumnConfig columnConfig, StudentGroup studentGroup) {
		return columnConfig.getColumnValueByStudentGroup(studentGroup);
	}
}
