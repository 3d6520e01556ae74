package com.melsavik.model;

import android.content.Context;
import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;
import com.google.gson.annotations.SerializedName;
import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Column definition within a tab. Relations are exchanged with other devices as guids and resolved
 * to local ids when they arrive.
 */
public class ColumnConfig extends AdditioSuperClass<ColumnConfig> implements Serializable, Shareable<ColumnConfig> {

	private transient DaoSession daoSession;

	private Long id;
	private String title;
	private String subtitle1;
	private String subtitle2;
	private NonUTCDate assistanceDate;
	private Long markTypeId;
	private Boolean addAverageRow;
	private long tabId;
	
	private Tab tab;
	private Rubric rubric;

	private Integer position;
	private Double defaultNumericValue;
	private Boolean isCalculatedColumn;
	private String formula;
	private String defaultValue;
	private Double width;
	private Integer deleted;
	@SerializedName("use_rounded_value_in_formula")
	private Boolean useRoundedValueInFormula;
	private String color;
	private Double maxValue;
	@SerializedName("positive_negative_interval")
	private Double positiveNegativeInterval;
	private Integer roundingMode;
	private Integer roundingDecimal;
	private NonUTCDate calculatedAttendanceStartDate;
	private NonUTCDate calculatedAttendanceEndDate;
	private Double calculatedAttendanceMinValue;
	private Double calculatedAttendanceMaxValue;
	private String calculatedAttendanceSelectedOptions;
	private Boolean showMaxValue;
	@SerializedName("use_conditional_value_in_formula")
	private Boolean useConditionalValueInFormula;
	private Long rubricId;
	private Integer virtualMarkTypeType;
	private Integer type;
	private Boolean isLocked;
	private Date lockStartDate;

	/**
	 * Stores the id of the column configuration's container category
	 */
	private Long parentColumnConfigId;
	private String tabGuid;
	private String markTypeGuid;
	private String rubricGuid;
	private String parentColumnConfigGuid;

	private Boolean hidden;
	private Boolean folded;
	private Integer visibility;

	@Override
	public void updateFieldsFromEntity(ColumnConfig columnConfig) {
		addAverageRow = columnConfig.addAverageRow;
		assistanceDate = columnConfig.assistanceDate;
		calculatedAttendanceEndDate = columnConfig.calculatedAttendanceEndDate;
		calculatedAttendanceMaxValue = columnConfig.calculatedAttendanceMaxValue;
		calculatedAttendanceMinValue = columnConfig.calculatedAttendanceMinValue;
		calculatedAttendanceSelectedOptions = columnConfig.calculatedAttendanceSelectedOptions;
		calculatedAttendanceStartDate = columnConfig.calculatedAttendanceStartDate;
		color = columnConfig.color;
		defaultValue = columnConfig.defaultValue;
		defaultNumericValue = columnConfig.defaultNumericValue;
		deleted = columnConfig.deleted;
		formula = columnConfig.formula;
		hidden = columnConfig.hidden;
		isCalculatedColumn = columnConfig.isCalculatedColumn;
		maxValue = columnConfig.maxValue;
		position = columnConfig.position;
		positiveNegativeInterval = columnConfig.positiveNegativeInterval;
		// Missing rounding mode, rounding decimal, type and lock flag fall back to 0 or false, so
		// after a merge these fields are never null.
		roundingMode = columnConfig.roundingMode != null ? columnConfig.roundingMode : 0;
		roundingDecimal = columnConfig.roundingDecimal != null ? columnConfig.roundingDecimal : 0;
		showMaxValue = columnConfig.showMaxValue;
		subtitle1 = columnConfig.subtitle1;
		subtitle2 = columnConfig.subtitle2;
		title = columnConfig.title;
		width = columnConfig.width;
		useRoundedValueInFormula = columnConfig.useRoundedValueInFormula;
		useConditionalValueInFormula = columnConfig.useConditionalValueInFormula;
		virtualMarkTypeType = columnConfig.virtualMarkTypeType;
		type = columnConfig.type != null ? columnConfig.type : 0;
		isLocked = columnConfig.isLocked != null ? columnConfig.isLocked : false;
		lockStartDate = columnConfig.lockStartDate;
		folded = columnConfig.folded;
		visibility = columnConfig.visibility;
	}

	@Override
	public void updateRelationsFromEntity(DaoSession daoSession, ColumnConfig columnConfig) {
		// The tab is replaced only when its guid resolves locally. The mark type, rubric and
		// parent are cleared when the incoming guid is null, but are kept when a guid is given and
		// cannot be found.
		if (columnConfig.tabGuid != null) {
			Tab tab = Tab.getEntityByGuid(daoSession, new Tab(), columnConfig.tabGuid, true);
			if (tab != null) {
				setTab(tab);
			}
		}

		if (columnConfig.markTypeGuid != null) {
			MarkType markType = MarkType.getEntityByGuid(daoSession, new MarkType(), columnConfig.markTypeGuid, true);
			if (markType != null) {
				setMarkType(markType);
			}
		} else {
			setMarkType(null);
		}

		if (columnConfig.rubricGuid != null) {
			Rubric rubric = Rubric.getEntityByGuid(daoSession, new Rubric(), columnConfig.rubricGuid, true);
			if (rubric != null) {
				setRubric(rubric);
			}
		} else {
			setRubric(null);
		}

		if (columnConfig.parentColumnConfigGuid != null) {
			ColumnConfig parentColumnConfig = getEntityByGuid(daoSession, new ColumnConfig(),
					columnConfig.parentColumnConfigGuid, true);
			if (parentColumnConfig != null) {
				setColumnConfig(parentColumnConfig);
			}
		} else {
			setColumnConfig(null);
		}
	}

	@Override
	public void updateRelationsGuid(DaoSession daoSession) {
		// tabId is a primitive and is always looked up. Each guid keeps its previous value when
		// the related row is not found.
		Tab tab = Tab.getEntityById(daoSession, new Tab(), this.tabId, true);
		if (tab != null) {
			tabGuid = tab.getGuid();
		}

		if (markTypeId != null) {
			MarkType markType = MarkType.getEntityById(daoSession, new MarkType(), markTypeId, true);
			if (markType != null) {
				markTypeGuid = markType.getGuid();
			}
		}

		if (rubricId != null) {
			Rubric rubric = Rubric.getEntityById(daoSession, new Rubric(), rubricId, true);
			if (rubric != null) {
				rubricGuid = rubric.getGuid();
			}
		}

		if (parentColumnConfigId != null) {
			ColumnConfig parentColumnConfig = getEntityById(daoSession, new ColumnConfig(), parentColumnConfigId, true);
			if (parentColumnConfig != null) {
				parentColumnConfigGuid = parentColumnConfig.getGuid();
			}
		}
	}

	@Override
	public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int deviceId,
			String status, String androidVersionName, List<ColumnConfig> listAdditio) {
		// Writes each entity's addAverageRow, calculated and folded fields back from their
		// accessors before the list is sent.
		for (ColumnConfig columnConfig : listAdditio) {
			columnConfig.setAddAverageRow(columnConfig.addAverageRow());
			columnConfig.setIsCalculatedColumn(columnConfig.isCalculated());

			columnConfig.setFolded(columnConfig.isFolded());
		}
		synchronization.updateColumnConfigList(deviceId, status, androidVersionName, listAdditio);
	}

	/**
	 * Revives soft-deleted rows this column relies on, in this order: its tab, its mark type, its
	 * rubric, its values, then the columns its formula uses. Referenced columns that are not
	 * deleted are reviewed recursively.
	 */
	public void reviewIntegrity() {

		List<Tab> tabList = daoSession.getTabDao().syncQueryBuilder().where(TabDao.Properties.Id.eq(getTabId()))
				.build().list();

		if (tabList.size() > 0) {
			Tab tab = tabList.get(0);
			if (tab.getDeleted() == 1) {
				tab.resurrect();
			}
		}

		// A calculated column's mark type is not revived.
		if (getMarkTypeId() != null && !isCalculated()) {
			List<MarkType> markTypeList = daoSession.getMarkTypeDao().syncQueryBuilder()
					.where(MarkTypeDao.Properties.Id.eq(getMarkTypeId())).build().list();

			if (markTypeList.size() > 0) {
				MarkType markType = markTypeList.get(0);
				if (markType.getDeleted() == 1) {
					markType.resurrect();
				}
			}
		}

		if (getRubricId() != null) {
			List<Rubric> rubricList = daoSession.getRubricDao().syncQueryBuilder()
					.where(RubricDao.Properties.Id.eq(getRubricId())).build().list();

			if (rubricList.size() > 0) {
				Rubric rubric = rubricList.get(0);
				if (rubric.getDeleted() == 1) {
					rubric.resurrect();
				}
			}
		}

		List<ColumnValue> columnValueList = daoSession.getColumnValueDao().syncQueryBuilder()
				.where(ColumnValueDao.Properties.ColumnConfigId.eq(this.id)).build().list();

		for (ColumnValue columnValue : columnValueList) {
			// A deleted value is revived only if its student group exists and is not deleted, so
			// values of removed students stay deleted.
			if (columnValue.getDeleted() == 1 && columnValue.getStudentGroup() != null && columnValue.getStudentGroup().getDeleted() != 1) {
				columnValue.resurrect();
			}
		}

		if (isCalculated()) {
			ArrayList<ColumnConfig> columnConfigListFromFormula = getColumnConfigsFromFormula(daoSession, getFormula(), true, true);

			if (isCategoryColumn()) {
				updateCategoryColumnFormula();
				for (ColumnConfig columnConfig : columnConfigListFromFormula) {
					if (columnConfig.getDeleted() == 0) {
						columnConfig.reviewIntegrity();
					}
				}

			} else if (isCalculatedFormulaColumn()) {
				boolean shouldUpdateFormula = false;
				for (ColumnConfig columnConfig : columnConfigListFromFormula) {

					// A deleted category or category child in the formula is not revived; the
					// formula is cleared instead. Any other deleted source column is revived.
					if (columnConfig.getDeleted() == 1) {
						if (columnConfig.isCategoryColumn() || columnConfig.isCategoryChildColumn()) {
							shouldUpdateFormula = true;
						} else {
							columnConfig.resurrect();
						}
					} else {
						columnConfig.reviewIntegrity();
					}

				}
				// The cleared formula is persisted before this column's values are recalculated,
				// and only then are dependent columns refreshed in smart-sort order.
				if (shouldUpdateFormula) {
					formula = null;
					update();
					updateColumnValuesForcingRecalculation();
					updateColumnValuesOfDependentColumnConfigListWithSmartSort();
				}
			}
		}

	}

	@Override
	public ColumnConfigDao getDao(Context context) {
		return ((AppCommons) context.getApplicationContext()).getDaoSession().getColumnConfigDao();
	}

	/**
	 * Relation properties left out of serialization, so related entities are not sent nested; the
	 * names must match the relation property names exactly.
	 */
	public static List<String> getNotSerializableFields() {
		List<String> list = new ArrayList<String>();
		list.add("tab");
		list.add("markType");
		list.add("rubric");
		list.add("columnConfig");
		list.add("columnConfigList");
		list.add("columnValueList");
		list.add("colorRangeList");
		list.add("valueRangeList");
		list.add("groupSkillList");
		list.add("columnConfigSkillList");
		list.add("groupStandardList");
		list.add("columnConfigStandardList");
		list.add("planningSectionActivityList");
		list.add("columnConfigExternalList");
		return list;
	}
	
	@Override
	public String getBreadcrumbName() {
		String breadcrumbName = getTitle();
		// A null title becomes an empty string, so the breadcrumb list never holds null.
		return (breadcrumbName != null) ? breadcrumbName : "";
	}

	@Override
	public List<String> getBreadcrumbs() {
		// The column's own name comes first, followed by the tab's chain.
		List<String> breadcrumbs = new ArrayList<String>();
		breadcrumbs.add(getBreadcrumbName());
		Tab tab = getTab();
		if (tab != null) {
			breadcrumbs.addAll(tab.getBreadcrumbs());
		}
		return breadcrumbs;
	}

	@Override
	public Integer getBreadcrumbColor() {
		Tab tab = getTab();
		if (tab != null) {
			return tab.getBreadcrumbColor();
		}
		// A column without a tab gets color 0.
		return 0;
	}

	public static int getCalculatedColumnConfigCount(DaoSession daoSession, Boolean addDeleted, Boolean showSamples) {
		String query = "";
		if (!showSamples) {
			query += " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = T. "
					+ ColumnConfigDao.Properties.TabId.columnName + " INNER JOIN Groups G ON G."
					+ GroupDao.Properties.Id.columnName + " = TA. " + TabDao.Properties.GroupId.columnName;
		}

		// With samples shown there is no join, so the filter opens the WHERE clause. Otherwise it
		// is appended to the ON condition of the inner join, which filters rows the same way.
		query += (showSamples) ? " WHERE " : " AND ";
		query += "T." + ColumnConfigDao.Properties.IsCalculatedColumn.columnName + " = 1";

		if (!showSamples) {
			query += " AND G." + GroupDao.Properties.IsSample.columnName + " = 0 ";
		}

		if (!addDeleted) {
			query += " AND T." + EventDao.Properties.Deleted.columnName + " = 0";
		}

		Query<ColumnConfig> queryColumnConfig = daoSession.getColumnConfigDao().queryRawCreate(query);
		return (new ArrayList<ColumnConfig>(queryColumnConfig.list())).size();
	}

	private List<ColumnConfig> getDependentFormulaCalculatedColumnConfigList() {

		// Querying needs an attached session; a detached entity fails here rather than on the DAO
		// call.
		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		// Limited to non-deleted calculated columns in the same group as this column's tab.
		String query = " INNER JOIN TAB TB ON T." + ColumnConfigDao.Properties.TabId.columnName + " = TB. "
				+ TabDao.Properties.Id.columnName + " WHERE TB." + TabDao.Properties.GroupId.columnName + " = '"
				+ this.getTab().getGroupId() + "'" + " AND T." + ColumnConfigDao.Properties.Deleted.columnName
				+ " = 0 AND T." + ColumnConfigDao.Properties.IsCalculatedColumn.columnName + " = 1 AND T."
				+ ColumnConfigDao.Properties.Formula.columnName + " LIKE ?";

		LinkedHashSet<ColumnConfig> columnConfigLinkedList = new LinkedHashSet<ColumnConfig>();
		// Finds calculated columns whose formula holds the token "[C-" + this guid + "]". The set
		// drops columns also returned by the standards or skills lookups and keeps first-seen
		// order.
		columnConfigLinkedList.addAll(daoSession.getColumnConfigDao().queryRawCreate(query, "%[C-" + getGuid() + "]%").list());
		columnConfigLinkedList.addAll(getDependentGroupStandardsColumnConfigs());
		columnConfigLinkedList.addAll(getDependentGroupSkillsColumnConfigs());

		return new ArrayList<ColumnConfig>(columnConfigLinkedList);
	}

	private List<ColumnConfig> getDependentAttendanceCalculatedColumnConfigList() {

		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		String query = " INNER JOIN TAB TB ON T." + ColumnConfigDao.Properties.TabId.columnName + " = TB. "
				+ TabDao.Properties.Id.columnName + " WHERE TB." + TabDao.Properties.GroupId.columnName + " = '"
				+ this.getTab().getGroupId() + "'" + " AND T." + ColumnConfigDao.Properties.Deleted.columnName
				+ " = 0 AND T." + ColumnConfigDao.Properties.IsCalculatedColumn.columnName + " = 1 AND T."
				+ ColumnConfigDao.Properties.CalculatedAttendanceStartDate.columnName + " < '"
				+ this.getAssistanceDate().getTime() + "' AND T."
				+ ColumnConfigDao.Properties.CalculatedAttendanceEndDate.columnName + " > '"
				+ this.getAssistanceDate().getTime() + "'";

		Query<ColumnConfig> columnConfigQuery = daoSession.getColumnConfigDao().queryRawCreate(query);

		return columnConfigQuery.list();
	}

	public List<ColumnConfig> getDependentColumnConfigList() {
		// Attendance columns feed ranged calculations, group standard columns feed only skill
		// columns, group skill columns feed nothing, and all others are found through formula
		// references.
		if (isAttendanceType()) {
			return this.getDependentAttendanceCalculatedColumnConfigList();
		} else if (isCalculatedGroupStandardColumn()) {
			return new ArrayList<ColumnConfig>(getDependentGroupSkillsColumnConfigs());
		} else {
			if (isCalculatedGroupSkillColumn()) {
				return new ArrayList<ColumnConfig>();
			}
			return this.getDependentFormulaCalculatedColumnConfigList();
		}
	}

	private List<ColumnValueExt> getDependentColumnValueExtList() {

		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		// Matches value extensions in every group whose own formula names this column.
		String query = " WHERE T." + ColumnValueExtDao.Properties.Deleted.columnName + " = 0 AND T."
				+ ColumnValueExtDao.Properties.Formula.columnName + " LIKE ?";

		Query<ColumnValueExt> queryColumnValueExt = daoSession.getColumnValueExtDao().queryRawCreate(query,
				"%[C-" + getGuid() + "]%");

		return queryColumnValueExt.list();
	}

	private List<ColumnValueExt> getDependentColumnValueExtListForStudentGroup(StudentGroup studentGroup) {

		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		// Same match as above, but only among the given student's values.
		String query = " INNER JOIN COLUMN_VALUE CV ON T." + ColumnValueExtDao.Properties.ColumnValueId.columnName
				+ " = CV." + ColumnValueDao.Properties.Id.columnName + " WHERE CV."
				+ ColumnValueDao.Properties.StudentGroupId.columnName + " = " + studentGroup.getId() + " AND T."
				+ ColumnValueExtDao.Properties.Deleted.columnName + " = 0 AND T."
				+ ColumnValueExtDao.Properties.Formula.columnName + " LIKE ?";

		Query<ColumnValueExt> queryColumnValueExt = daoSession.getColumnValueExtDao().queryRawCreate(query,
				"%[C-" + getGuid() + "]%");

		return queryColumnValueExt.list();
	}

	public List<ColumnValue> getDependentColumnValueListForStudentGroup(StudentGroup studentGroup) {

        List<ColumnValue> dependentColumnValues = new ArrayList<ColumnValue>();
		List<ColumnConfig> dependentColumnConfigList = getDependentColumnConfigList();
		List<ColumnValueExt> dependentColumnValueExtList = getDependentColumnValueExtListForStudentGroup(studentGroup);
		ColumnValue columnValue = getColumnValueByStudentGroup(studentGroup);

		for (ColumnConfig dependentColumnConfig : dependentColumnConfigList) {
			ColumnValue dependentColumnValue = dependentColumnConfig.getColumnValueByStudentGroup(studentGroup);
			if (dependentColumnValue != null) {
				ColumnValueExt dependentColumnValueExt = dependentColumnValue.getColumnValueExt();
				// a value with its own formula only depends on this column if that formula references this value
				if (dependentColumnValueExt != null && dependentColumnValueExt.getFormula() != null
						&& !dependentColumnValueExt.getFormula().isEmpty()
						&& !dependentColumnValueExt.getFormula().contains(columnValue.getGuid())) {
					continue;
				}
				dependentColumnValues.add(dependentColumnValue);
			}
		}

		// Adds values whose own formula names this column. These may repeat values already added
		// above; the smart-sort callers remove the repeats.
		for (ColumnValueExt dependentColumnValueExt : dependentColumnValueExtList) {
			ColumnValue dependentColumnValue = dependentColumnValueExt.getColumnValue();
			if (dependentColumnValue != null) {
				dependentColumnValues.add(dependentColumnValue);
			}
		}

		return dependentColumnValues;
	}

	public List<ColumnConfig> getDependentColumnConfigListWithSmartSort() {

		List<ColumnConfig> dependentColumnConfigs = new ArrayList<ColumnConfig>();
		List<ColumnConfig> subDependentColumnConfigs;
		List<ColumnConfig> columnConfigList = getDependentColumnConfigList();

		// Walks dependents level by level, so a column reached by several paths is appended more
		// than once. Example: if B and C depend on this column and B also depends on C, the list
		// becomes [B, C, B]; reversing, removing duplicates and reversing again gives [C, B], so C
		// is recalculated before B.
		while (columnConfigList.size() > 0) {
			dependentColumnConfigs.addAll(columnConfigList);

			subDependentColumnConfigs = new ArrayList<ColumnConfig>();

			for (ColumnConfig dependentColumnConfig : columnConfigList) {
				subDependentColumnConfigs.addAll(dependentColumnConfig.getDependentColumnConfigList());
			}

			columnConfigList = subDependentColumnConfigs;
		}

		// keep only the last occurrence of each column so that dependencies come before their dependents
		Collections.reverse(dependentColumnConfigs);
		ArrayList<ColumnConfig> dependentColumnConfigsWithoutDuplicates = new ArrayList<ColumnConfig>(
				new LinkedHashSet<ColumnConfig>(dependentColumnConfigs));
		Collections.reverse(dependentColumnConfigsWithoutDuplicates);

		return dependentColumnConfigsWithoutDuplicates;

	}

	public List<ColumnValue> getDependentColumnValueListWithSmartSortForStudentGroup(StudentGroup studentGroup) {

		List<ColumnValue> dependentColumnValues = new ArrayList<ColumnValue>();
		List<ColumnValue> subDependentColumnValues;
		List<ColumnValue> columnValueList = getDependentColumnValueListForStudentGroup(studentGroup);

		// Same level-by-level walk as for columns, following each dependent value's own column;
		// repeated values are removed below, keeping the last occurrence.
		while (columnValueList.size() > 0) {
			dependentColumnValues.addAll(columnValueList);

			subDependentColumnValues = new ArrayList<ColumnValue>();

			for (ColumnValue dependentColumnValue : columnValueList) {
				subDependentColumnValues.addAll(dependentColumnValue.getColumnConfig().getDependentColumnValueListForStudentGroup(studentGroup));
			}

			columnValueList = subDependentColumnValues;
		}

		// keep only the last occurrence of each value so that dependencies come before their dependents
		Collections.reverse(dependentColumnValues);
		ArrayList<ColumnValue> dependentColumnValuesWithoutDuplicates = new ArrayList<ColumnValue>(
				new LinkedHashSet<ColumnValue>(dependentColumnValues));
		Collections.reverse(dependentColumnValuesWithoutDuplicates);

		return dependentColumnValuesWithoutDuplicates;

	}

	public void updateColumnValuesForcingRecalculation() {
		updateColumnValuesForcingRecalculation(false);
	}

	public void updateColumnValuesForcingRecalculation(Boolean recursive) {

		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		// Cached value and range lists are cleared first, so the recalculation reads current rows.
		resetColumnValueList();
		resetValueRangeList();

		// Calculated attendance columns are recomputed from attendance data. All other columns
		// refresh their value representation.
		if (isCalculatedAttendanceColumn()) {
			this.updateColumnValuesForcingRecalculationFromCalculatedAttendance(recursive);
		} else {
			this.updateColumnValueRepresentation(recursive);
		}

	}

	// maps the virtual mark type of a single-function column to its fx type code, -1 if none applies
	public int getFxTypeFromOnlyOneFxFormula() {
		
		if (isCategoryColumn()) {
			// Category and non-category columns use different virtual type codes. Codes 22 and 11
			// both give 6 when the formula names FX-WAVGAW and 2 otherwise.
			if (this.getVirtualMarkTypeType() == 22) {
				if (this.getFormula() != null && !this.getFormula().isEmpty() && this.getFormula().contains("FX-WAVGAW")) {
					return 6;
				} else {
					return 2;
				}
			} else if (this.getVirtualMarkTypeType() == 20) {
				return 0;
			} else if (this.getVirtualMarkTypeType() == 21) {
				return 1;
			} else if (this.getVirtualMarkTypeType() == 27) {
				return 7;
			} else if (this.getVirtualMarkTypeType() == 23) {
				return 3;
			}
			
		} else { // NOT Category
		
			// For type 10, a formula naming FX-AVGAW gives 1; otherwise the result is 0.
			if (this.getVirtualMarkTypeType() != null && this.getVirtualMarkTypeType() == 10) {
				if (this.getFormula() != null && !this.getFormula().isEmpty() && this.getFormula().contains("FX-AVGAW")) {
					return 1;
				} else {
					return 0;
				}
			} else if (this.getVirtualMarkTypeType() != null && this.getVirtualMarkTypeType() == 11) {
	
				if (this.getFormula() != null && !this.getFormula().isEmpty() && this.getFormula().contains("FX-WAVGAW")) {
					return 6;
				} else {
					return 2;
				}
	
			} else if (this.getVirtualMarkTypeType() != null && this.getVirtualMarkTypeType() == 14) {
				return 3;
			} else if (this.getVirtualMarkTypeType() != null && this.getVirtualMarkTypeType() == 12) {
				return 4;
			} else if (this.getVirtualMarkTypeType() != null && this.getVirtualMarkTypeType() == 13) {
				return 5;
			}

		}
		
		return -1;
	}
	
}
