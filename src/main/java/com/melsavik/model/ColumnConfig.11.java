package com.melsavik.model;

import com.melsavik.adapter.ColumnConfigFxListItem;
import com.melsavik.helper.ObjectHelper;
import com.melsavik.synchronization.Shareable;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public class ColumnConfig extends AdditioSuperClass<ColumnConfig> implements Serializable, Shareable<ColumnConfig> {
	private List<ColumnConfigExternal> columnConfigExternalList;
	private Rubric rubric;
	private List<GroupStandard> groupStandardList;
	private List<GroupSkill> groupSkillList;

	private Boolean isAssistance;
	private Long id;

	/**
	 * Transient, so it is not serialized. A deserialized instance has no session until it is
	 * attached again, and every method that queries through it fails until then.
	 */
	private transient DaoSession daoSession;

	// KEEP METHODS - put your custom methods here
    public void manageColumnValues(ColumnConfig columnConfigBeforeUpdate, boolean isTheCalculatedColumnAffectedByADependentColumn) {
        if(columnConfigBeforeUpdate == null) {
            createRelatedColumnValues(daoSession);
        } else if (getRubricId() != null && !ObjectHelper.equals(getRubricId(), columnConfigBeforeUpdate.getRubricId())) {
            //Rubric has been added or changed
			if (columnConfigBeforeUpdate.getRubricId() != null) {
				// Marks of the previous rubric are removed before defaults are applied, so the new
				// values don't carry marks from the old rubric.
				removeRubricMarksFromColumnValues();
			}
			updateColumnValuesWithDefaults(daoSession);
		} else if (isCalculated() && (!columnConfigBeforeUpdate.isCalculated() || !ObjectHelper.equals(getMarkTypeId(), columnConfigBeforeUpdate.getMarkTypeId()))) {
			//Column has become calculated or its mark type has changed
			if (columnConfigBeforeUpdate.getRubricId() != null) {
				removeRubricMarksFromColumnValues();
			}
		} else if (getMarkTypeId() != null && !isCalculated() && columnConfigBeforeUpdate.isCalculated()) {
			//Column has changed from calculated to marks column.
			resetColumnValuesExtFormula(daoSession);

			// Defaults are re-applied only when the caller flags a dependent-column effect or the
			// mark type's type is 4. Otherwise the existing values stay after the formula data is
			// reset. getMarkType() follows the getMarkTypeId() null check in the branch condition.
			if (isTheCalculatedColumnAffectedByADependentColumn || getMarkType().getType() == 4) {
				updateColumnValuesWithDefaults(daoSession);
			}
		} else if (isCalculated() && getVirtualMarkTypeType() != columnConfigBeforeUpdate.getVirtualMarkTypeType()) {
		    //Formula method has been changed
            setFormula(getFunctionFormula(getFxMethodFromVirtualMarkTypeType(getVirtualMarkTypeType()), new ArrayList<ColumnConfigFxListItem>()));
            // setFormula only changes this instance, and update() persists the new formula. The
            // formula is built from an empty item list.
            update();
        } else if (getMarkTypeId() != null && !isCalculated() && columnConfigBeforeUpdate.getRubricId() != null) {
            if (columnConfigBeforeUpdate.getRubricId() != null) {
                removeRubricMarksFromColumnValues();
            }

            // Without the flag, the values are left as they are once the rubric marks are removed.
            if (isTheCalculatedColumnAffectedByADependentColumn) {
                updateColumnValuesWithDefaults(daoSession);
            }
        } else if (getMarkTypeId() != null && !isCalculated() && columnConfigBeforeUpdate.getMarkTypeId() != null && !columnConfigBeforeUpdate.isCalculated() &&
                !ObjectHelper.equals(getMarkTypeId(),columnConfigBeforeUpdate.getMarkTypeId()) && isTheCalculatedColumnAffectedByADependentColumn) {
            //Marks column whose mark type has changed
            updateColumnValuesWithDefaults(daoSession);
        }
	}

	/**
	 * Never returns null. It is true only when the virtual mark type type is 27.
	 */
	public Boolean isBaseDependent() {
		Boolean baseDependent = false;

		// The null check comes before the comparison, so a missing value gives false instead of
		// failing on unboxing.
		if ((getVirtualMarkTypeType() !=null) && (getVirtualMarkTypeType() == 27)) {
			baseDependent = true;
		}

		return baseDependent;
	}

	/**
	 * Returns an insertion-ordered set without repeats. It is empty when the group is not
	 * migrated, and it requires the column to have a tab with a group. Own-skill matches come
	 * first, then rubric row skill matches.
	 */
	public static LinkedHashSet<ColumnConfig> groupSkillColumnConfigsThatUseColumnConfig(ColumnConfig columnConfig) {
		LinkedHashSet<ColumnConfig> columnConfigList = new LinkedHashSet<>();

		Group group = columnConfig.getTab().getGroup();

		if (group.isMigrated_6_0()) {
			//Add group skill columns of the column's own skills
			List<ColumnConfigSkill> columnConfigSkills = columnConfig.getColumnConfigSkillList();
			for (ColumnConfigSkill columnConfigSkill : columnConfigSkills) {
				// Only group skills that have a column are added.
				for (GroupSkill groupSkill : columnConfig.getTab().getGroup().getGroupSkillList()) {
					if (groupSkill.getSkillId() == columnConfigSkill.getSkillId() && groupSkill.getColumnConfig() != null) {
						columnConfigList.add(groupSkill.getColumnConfig());
					}
				}
			}

			if (columnConfig.isRubricColumn()) {
				List<GroupSkill> groupSkillList = group.getGroupSkillList();
				for(RubricRow rubricRow : columnConfig.getRubric().getRubricRowList()) {
					for (RubricRowSkill rubricRowSkill : rubricRow.getRubricRowSkillList()) {
						Skill skill = rubricRowSkill.getSkill();
						// Collections2.filter returns a lazy view, so the predicate runs while the
						// loop below iterates.
						Collection<GroupSkill> groupSkillCollection = Collections2.filter(
								groupSkillList,
								new Predicate<GroupSkill>() {
									@Override
									public boolean apply(GroupSkill groupSkill) {
										return groupSkill.getSkill().getId() == skill.getId()  && groupSkill.getColumnConfig() != null;
									}
								}
						);
						for(GroupSkill groupSkill : groupSkillCollection) {
							columnConfigList.add(groupSkill.getColumnConfig());
						}
					}
				}
			}
		}

		return columnConfigList;
	}

	/**
	 * Same contract as the skill variant, one level deeper. For each standard it adds the group
	 * standard columns and also the group skill columns of that standard's skills. Rubric columns
	 * repeat this for the standards of their rubric rows.
	 */
	public static LinkedHashSet<ColumnConfig> groupStandardColumnConfigsThatUseColumnConfig(ColumnConfig columnConfig) {
		LinkedHashSet<ColumnConfig> columnConfigList = new LinkedHashSet<>();

		Group group = columnConfig.getTab().getGroup();
		if (group.isMigrated_6_0()) {
			List<GroupStandard> groupStandardList = group.getGroupStandardList();
			List<GroupSkill> groupSkillList = group.getGroupSkillList();
			for (ColumnConfigStandard columnConfigStandard : columnConfig.getColumnConfigStandardList()) {
				Standard standard = columnConfigStandard.getStandard();
				Collection<GroupStandard> groupStandardCollection = Collections2.filter(
						groupStandardList,
						new Predicate<GroupStandard>() {
							@Override
							public boolean apply(GroupStandard groupStandard) {
								return groupStandard.getStandard().getId() == standard.getId() && groupStandard.getColumnConfig() != null;
							}
						}
				);

				for (GroupStandard groupStandard : groupStandardCollection) {
					columnConfigList.add(groupStandard.getColumnConfig());
				}

				for (StandardSkill standardSkill : standard.getStandardSkillList()) {
					Skill skill = standardSkill.getSkill();
					Collection<GroupSkill> groupSkillCollection = Collections2.filter(
							groupSkillList,
							new Predicate<GroupSkill>() {
								@Override
								public boolean apply(GroupSkill groupSkill) {
									return groupSkill.getSkill().getId() == skill.getId()  && groupSkill.getColumnConfig() != null;
								}
							}
					);

					for(GroupSkill groupSkill : groupSkillCollection) {
						columnConfigList.add(groupSkill.getColumnConfig());
					}
				}
			}

			if (columnConfig.isRubricColumn()) {
				for(RubricRow rubricRow : columnConfig.getRubric().getRubricRowList()) {
					for (RubricRowStandard rubricRowStandard : rubricRow.getRubricRowStandardList()) {

						Standard standard = rubricRowStandard.getStandard();
						Collection<GroupStandard> groupStandardCollection = Collections2.filter(
								groupStandardList,
								new Predicate<GroupStandard>() {
									@Override
									public boolean apply(GroupStandard groupStandard) {
										return groupStandard.getStandard().getId() == standard.getId()  && groupStandard.getColumnConfig() != null;
									}
								}
						);

						for(GroupStandard groupStandard : groupStandardCollection) {
							columnConfigList.add(groupStandard.getColumnConfig());
						}

						for (StandardSkill standardSkill : standard.getStandardSkillList()) {
							Skill skill = standardSkill.getSkill();
							Collection<GroupSkill> groupSkillCollection = Collections2.filter(
									groupSkillList,
									new Predicate<GroupSkill>() {
										@Override
										public boolean apply(GroupSkill groupSkill) {
											return groupSkill.getSkill().getId() == skill.getId()  && groupSkill.getColumnConfig() != null;
										}
									}
							);
							for(GroupSkill groupSkill : groupSkillCollection) {
								columnConfigList.add(groupSkill.getColumnConfig());
							}
						}
					}
				}
			}
		}

		return columnConfigList;
	}

	/**
	 * Each query is a fragment appended to the column config select, where T is that table's
	 * alias. The Deleted = 0 conditions skip soft-deleted rows in every joined table. Returns an
	 * empty set when the group is null or not migrated.
	 */
	private LinkedHashSet<ColumnConfig> getDependentGroupStandardsColumnConfigs() {
		LinkedHashSet<ColumnConfig> dependentColumnConfigs = new LinkedHashSet<>();
		Group group = getTab().getGroup();

		if (group != null && group.isMigrated_6_0()) {
            // Finds group standard columns of the group whose standard is linked to this column.
            String query = " INNER JOIN GROUP_STANDARD" +
                                " GS ON GS." + GroupStandardDao.Properties.ColumnConfigId.columnName +
                                " = T." + ColumnConfigDao.Properties.Id.columnName +
                            " INNER JOIN COLUMN_CONFIG_STANDARD" +
                                " CCS  ON CCS." + ColumnConfigStandardDao.Properties.StandardId.columnName +
                                " = GS." + GroupStandardDao.Properties.StandardId.columnName +
                            " WHERE " +
                                "GS." + GroupStandardDao.Properties.GroupId.columnName + " = '" + String.valueOf(group.getId()) + "' AND " +
                                "CCS." + ColumnConfigStandardDao.Properties.ColumnConfigId.columnName + " = '" + String.valueOf(getId()) + "' AND " +
                                "T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0 AND " +
                                "GS." + GroupStandardDao.Properties.Deleted.columnName + " = 0 AND " +
                                "CCS." + ColumnConfigStandardDao.Properties.Deleted.columnName + " = 0";
            // Direct standard matches are added first, then rubric row matches.
            dependentColumnConfigs.addAll(daoSession.getColumnConfigDao().queryRawCreate(query).list());

            if (isRubricColumn()) {
				Rubric rubric = getRubric();
                // Finds group standard columns of the group whose standard is attached to a row of
                // this column's rubric.
                query = " INNER JOIN GROUP_STANDARD" +
                            " GS ON GS." + GroupStandardDao.Properties.ColumnConfigId.columnName +
                            " = T." + ColumnConfigDao.Properties.Id.columnName +
                        " INNER JOIN RUBRIC_ROW_STANDARD" +
                            " RRS  ON RRS." + RubricRowStandardDao.Properties.StandardId.columnName +
                            " = GS." + GroupStandardDao.Properties.StandardId.columnName +
                        " INNER JOIN RUBRIC_ROW" +
                            " RR  ON RR." + RubricRowDao.Properties.Id.columnName +
                            " = RRS." + RubricRowStandardDao.Properties.RubricRowId.columnName +
                        " WHERE " +
                            "GS." + GroupStandardDao.Properties.GroupId.columnName + " = '" + String.valueOf(group.getId()) + "' AND " +
                            "RR." + RubricRowDao.Properties.RubricId.columnName + " = '" + String.valueOf(rubric.getId()) + "' AND " +
                            "T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0 AND " +
                            "GS." + GroupStandardDao.Properties.Deleted.columnName + " = 0 AND " +
                            "RR." + RubricRowDao.Properties.Deleted.columnName + " = 0 AND " +
                            "RRS." + RubricRowStandardDao.Properties.Deleted.columnName + " = 0";
                dependentColumnConfigs.addAll(daoSession.getColumnConfigDao().queryRawCreate(query).list());
			}
		}

        return dependentColumnConfigs;
    }

    /**
     * Returns null when no group standard points to this column.
     */
    public GroupStandard getGroupStandard() {
        return daoSession.getGroupStandardDao().queryBuilder()
                .where(GroupStandardDao.Properties.ColumnConfigId.eq(id)).unique();
    }

	/**
	 * Needs skills enabled (general or specific) and a migrated group; otherwise the set is empty.
	 */
	private LinkedHashSet<ColumnConfig> getDependentGroupSkillsColumnConfigs() {
		LinkedHashSet<ColumnConfig> dependentColumnConfigs = new LinkedHashSet<>();
		Group group = getTab().getGroup();

		String query;

		if (group != null && (group.hasSkillsEnabled() || group.getSpecificSkillsEnabled()) && group.isMigrated_6_0()) {

			// The column of a group standard depends on the group skill columns of that standard's
			// skills.
			if (isCalculatedGroupStandardColumn()) {
				//Column of a group standard: collect the group skill columns of that standard's skills
				List<GroupStandard> groupStandardList = daoSession.getGroupStandardDao().syncQueryBuilder()
						.where(GroupStandardDao.Properties.ColumnConfigId.eq(id)).list();
				// Only the first group standard found is used when several reference this column.
				if (groupStandardList != null && groupStandardList.size() > 0) {
                    query = " INNER JOIN GROUP_SKILL" +
                                " GS ON GS." + GroupSkillDao.Properties.ColumnConfigId.columnName +
                                " = T." + ColumnConfigDao.Properties.Id.columnName +
                            " INNER JOIN STANDARD_SKILL" +
                                " SS  ON SS." + StandardSkillDao.Properties.SkillId.columnName +
                                " = GS." + GroupSkillDao.Properties.SkillId.columnName +
                            " WHERE " +
                                "GS." + GroupSkillDao.Properties.GroupId.columnName + " = '" + String.valueOf(group.getId()) + "' AND " +
                                "SS." + StandardSkillDao.Properties.StandardId.columnName + " = '" + String.valueOf(groupStandardList.get(0).getStandardId()) + "' AND " +
                                "T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0 AND " +
                                "GS." + GroupSkillDao.Properties.Deleted.columnName + " = 0 AND " +
                                "SS." + ColumnConfigSkillDao.Properties.Deleted.columnName + " = 0";
                    dependentColumnConfigs.addAll(daoSession.getColumnConfigDao().queryRawCreate(query).list());
				}
			} else {
                // Finds group skill columns whose skill is linked directly to this column.
                query = " INNER JOIN GROUP_SKILL" +
                            " GS ON GS." + GroupSkillDao.Properties.ColumnConfigId.columnName +
                            " = T." + ColumnConfigDao.Properties.Id.columnName +
                        " INNER JOIN COLUMN_CONFIG_SKILL" +
                            " CCS  ON CCS." + ColumnConfigSkillDao.Properties.SkillId.columnName +
                            " = GS." + GroupSkillDao.Properties.SkillId.columnName +
                        " WHERE " +
                            "GS." + GroupSkillDao.Properties.GroupId.columnName + " = '" + String.valueOf(group.getId()) + "' AND " +
                            "CCS." + ColumnConfigSkillDao.Properties.ColumnConfigId.columnName + " = '" + String.valueOf(getId()) + "' AND " +
                            "T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0 AND " +
                            "GS." + GroupSkillDao.Properties.Deleted.columnName + " = 0 AND " +
                            "CCS." + ColumnConfigSkillDao.Properties.Deleted.columnName + " = 0";
                dependentColumnConfigs.addAll(daoSession.getColumnConfigDao().queryRawCreate(query).list());

                // Finds group skill columns whose skill belongs to a standard linked to this
                // column.
                query = " INNER JOIN GROUP_SKILL" +
                            " GS ON GS." + GroupSkillDao.Properties.ColumnConfigId.columnName +
                            " = T." + ColumnConfigDao.Properties.Id.columnName +
                        " INNER JOIN STANDARD_SKILL" +
                            " SS  ON SS." + StandardSkillDao.Properties.SkillId.columnName +
                            " = GS." + GroupSkillDao.Properties.SkillId.columnName +
                        " INNER JOIN COLUMN_CONFIG_STANDARD" +
                            " CCS  ON CCS." + ColumnConfigStandardDao.Properties.StandardId.columnName +
                            " = SS." + StandardSkillDao.Properties.StandardId.columnName +
                        " WHERE " +
                            "GS." + GroupSkillDao.Properties.GroupId.columnName + " = '" + String.valueOf(group.getId()) + "' AND " +
                            "CCS." + ColumnConfigStandardDao.Properties.ColumnConfigId.columnName + " = '" + String.valueOf(getId()) + "' AND " +
                            "T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0 AND " +
                            "GS." + GroupSkillDao.Properties.Deleted.columnName + " = 0 AND " +
                            "SS." + StandardSkillDao.Properties.Deleted.columnName + " = 0 AND " +
                            "CCS." + ColumnConfigStandardDao.Properties.Deleted.columnName + " = 0";
                dependentColumnConfigs.addAll(daoSession.getColumnConfigDao().queryRawCreate(query).list());

                if (isRubricColumn()) {
    				Rubric rubric = getRubric();
                    // Finds group skill columns whose skill is attached to a row of this column's
                    // rubric.
                    query = " INNER JOIN GROUP_SKILL" +
                                " GS ON GS." + GroupSkillDao.Properties.ColumnConfigId.columnName +
                                " = T." + ColumnConfigDao.Properties.Id.columnName +
                            " INNER JOIN RUBRIC_ROW_SKILL" +
                                " RRS  ON RRS." + RubricRowSkillDao.Properties.SkillId.columnName +
                                " = GS." + GroupSkillDao.Properties.SkillId.columnName +
                            " INNER JOIN RUBRIC_ROW" +
                                " RR  ON RR." + RubricRowDao.Properties.Id.columnName +
                                " = RRS." + RubricRowSkillDao.Properties.RubricRowId.columnName +
                            " WHERE " +
                                "GS." + GroupSkillDao.Properties.GroupId.columnName + " = '" + String.valueOf(group.getId()) + "' AND " +
                                "RR." + RubricRowDao.Properties.RubricId.columnName + " = '" + String.valueOf(rubric.getId()) + "' AND " +
                                "T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0 AND " +
                                "GS." + GroupSkillDao.Properties.Deleted.columnName + " = 0 AND " +
                                "RRS." + RubricRowSkillDao.Properties.Deleted.columnName + " = 0 AND " +
                                "RR." + RubricRowDao.Properties.Deleted.columnName + " = 0";
                    dependentColumnConfigs.addAll(daoSession.getColumnConfigDao().queryRawCreate(query).list());

                    // Finds group skill columns whose skill belongs to a standard attached to a
                    // row of this column's rubric.
                    query = " INNER JOIN GROUP_SKILL" +
                                " GS ON GS." + GroupSkillDao.Properties.ColumnConfigId.columnName +
                                " = T." + ColumnConfigDao.Properties.Id.columnName +
                            " INNER JOIN STANDARD_SKILL" +
                                " SS  ON SS." + StandardSkillDao.Properties.SkillId.columnName +
                                " = GS." + GroupSkillDao.Properties.SkillId.columnName +
                            " INNER JOIN RUBRIC_ROW_STANDARD" +
                                " RRS  ON RRS." + RubricRowStandardDao.Properties.StandardId.columnName +
                                " = SS." + StandardSkillDao.Properties.StandardId.columnName +
                            " INNER JOIN RUBRIC_ROW" +
                                " RR  ON RR." + RubricRowDao.Properties.Id.columnName +
                                " = RRS." + RubricRowStandardDao.Properties.RubricRowId.columnName +
                            " WHERE " +
                                "GS." + GroupSkillDao.Properties.GroupId.columnName + " = '" + String.valueOf(group.getId()) + "' AND " +
                                "RR." + RubricRowDao.Properties.RubricId.columnName + " = '" + String.valueOf(rubric.getId()) + "' AND " +
                                "T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0 AND " +
                                "GS." + GroupSkillDao.Properties.Deleted.columnName + " = 0 AND " +
                                "RRS." + RubricRowStandardDao.Properties.Deleted.columnName + " = 0 AND " +
                                "RR." + RubricRowDao.Properties.Deleted.columnName + " = 0";
                    dependentColumnConfigs.addAll(daoSession.getColumnConfigDao().queryRawCreate(query).list());
                }
            }
		}

        return dependentColumnConfigs;
	}

	/**
	 * Dependents of a base column are collected before delete() while its skill and standard links
	 * can still be read, and collected again after it. Recalculation waits until every column is
	 * deleted, so a dependent shared by several removed columns runs once and never sees a
	 * half-removed set.
	 */
	public static void RemoveRecalculatingDependentsFromColumnConfigs(List<ColumnConfig> columnConfigs) {
		// Deletes the columns and recalculates the columns that depend on them.
		LinkedHashSet<ColumnConfig> dependentColumns = new LinkedHashSet<>();

		for (ColumnConfig columnConfig : columnConfigs) {
			LinkedHashSet<ColumnConfig> dependentColumnsOfRemovedColumn = new LinkedHashSet<>();

			Boolean isColumnDependentFromParent = columnConfig.getParentColumnConfig() != null;

			Boolean isBaseColumn = columnConfig.getColumnConfigSkillList().size() > 0 || columnConfig.getColumnConfigStandardList().size() > 0;

			if (isBaseColumn) {
				dependentColumnsOfRemovedColumn.addAll(columnConfig.getDependentColumnConfigListWithSmartSort());
			}
			columnConfig.delete();

			// The parent formula is rebuilt after the delete.
			if (isColumnDependentFromParent) {
				//Parent category formula must be updated
				columnConfig.getParentColumnConfig().updateCategoryColumnFormula();
			}

			dependentColumnsOfRemovedColumn.addAll(columnConfig.getDependentColumnConfigListWithSmartSort());
			// The dependents gathered for this column are kept only for assistance tabs, child
			// columns or base columns. Otherwise they are dropped and nothing is recalculated for
			// it.
			if (columnConfig.getTab().isAssistance() || isColumnDependentFromParent || isBaseColumn) {
				dependentColumns.addAll(dependentColumnsOfRemovedColumn);
			}
		}
		// Runs in set insertion order, following the order of the removed columns and the smart
		// sort of each.
		for (ColumnConfig dependentColumn : dependentColumns) {
			dependentColumn.updateColumnValuesForcingRecalculation();
		}
	}

	/**
	 * The reset makes the getter reload the externals before the scan, so a newly added external
	 * is seen.
	 */
	private Boolean hasExternalType(Integer externalType) {
		Boolean hasExternalType = false;
		resetColumnConfigExternalList();
		List<ColumnConfigExternal> columnConfigExternalList = getColumnConfigExternalList();
		if (columnConfigExternalList != null) {
			for(ColumnConfigExternal columnConfigExternal : columnConfigExternalList) {
				if (columnConfigExternal.getType().equals(externalType)){
					hasExternalType = true;
					break;
				}
			}
		}
		return hasExternalType;
	}

	/**
	 * Reloads like hasExternalType. Returns the first external of that type, or null.
	 */
	private ColumnConfigExternal getExternalByType(Integer externalType) {
		resetColumnConfigExternalList();
		List<ColumnConfigExternal> columnConfigExternalList = getColumnConfigExternalList();
		if (columnConfigExternalList != null) {
			for(ColumnConfigExternal columnConfigExternal : columnConfigExternalList) {
				if (columnConfigExternal.getType().equals(externalType)){
					return columnConfigExternal;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the field as it stands, without reset, so it returns null when the list has not been
	 * loaded or has no external of that type.
	 */
	public String getExternalLink(Integer external) {
		if (columnConfigExternalList != null) {
			for (ColumnConfigExternal columnConfigExternal: columnConfigExternalList) {
				if (columnConfigExternal.getType().equals(external)){
					return columnConfigExternal.getExternalLink();
				}
			}
		}
		return null;
	}

	/**
	 * Inserts four background bands covering 0 to 10: [0,5), [5,7), [7,9) and [9,10]. Only the
	 * last band includes its upper bound, so a score of 10 still gets a color. Existing ranges are
	 * not removed, so each call adds four more rows.
	 */
	public void setDefaultStandardSkillsRangeColorList() {
		ColorRangeDao colorRangeDao = daoSession.getColorRangeDao();
		// The cached list is cleared so the next getter reads the inserted rows.
		resetColorRangeList();

		ColorRange colorRange0 = new ColorRange();
		colorRange0.setPosition(0);
		colorRange0.setFromValue((double) 0);
		colorRange0.setFromIncluded(true);
		colorRange0.setToValue((double) 5);
		colorRange0.setToIncluded(false);
		colorRange0.setColor("ffe5e6");
		colorRange0.setIsBackgroundColor(true);
		colorRange0.setColumnConfig(this);

		colorRangeDao.insert(colorRange0);

		ColorRange colorRange1 = new ColorRange();
		colorRange1.setPosition(1);
		colorRange1.setFromValue((double) 5);
		colorRange1.setFromIncluded(true);
		colorRange1.setToValue((double) 7);
		colorRange1.setToIncluded(false);
		colorRange1.setColor("fdf1d9");
		colorRange1.setIsBackgroundColor(true);
		colorRange1.setColumnConfig(this);

		colorRangeDao.insert(colorRange1);

		ColorRange colorRange2 = new ColorRange();
		colorRange2.setPosition(2);
		colorRange2.setFromValue((double) 7);
		colorRange2.setFromIncluded(true);
		colorRange2.setToValue((double) 9);
		colorRange2.setToIncluded(false);
		colorRange2.setColor("ffffd9");
		colorRange2.setIsBackgroundColor(true);
		colorRange2.setColumnConfig(this);

		colorRangeDao.insert(colorRange2);

		ColorRange colorRange3 = new ColorRange();
		colorRange3.setPosition(3);
		colorRange3.setFromValue((double) 9);
		colorRange3.setFromIncluded(true);
		colorRange3.setToValue((double) 10);
		colorRange3.setToIncluded(true);
		colorRange3.setColor("eaf5df");
		colorRange3.setIsBackgroundColor(true);
		colorRange3.setColumnConfig(this);

		colorRangeDao.insert(colorRange3);
	}

    /**
     * Mapping: 11 gives 2, 12 gives 4, 13 gives 5 and 14 gives 3. Any other type gives 0.
     */
    public static int getFxMethodFromVirtualMarkTypeType (int columnConfigType) {
	    int method = 0;

	    switch (columnConfigType) {
            case 11:
                method = 2;
		        break;
            case 12:
                method = 4;
		        break;
            case 13:
                method = 5;
                break;
            case 14:
                method = 3;
                break;
        }

	    return method;
    }

	/**
	 * Sorts by children levels in descending order. Equal levels compare as 0, so their relative
	 * order comes from the sort's stability.
	 */
	public static class ColumnChildrenCountComparator implements Comparator<ColumnConfig>
	{
		public int compare(ColumnConfig left, ColumnConfig right) {
			Integer leftChilden = getChildrenLevels(left);
			Integer rightChildren = getChildrenLevels(right);

			// descending by children levels
			int value = rightChildren.compareTo(leftChilden);

			return value;
		}
	}

	/**
	 * A null position counts as 0 and a null guid as an empty string. The guid tie-break gives a
	 * repeatable order for columns at the same position.
	 */
	public static class ColumnPositionComparator implements Comparator<ColumnConfig>
	{
		public int compare(ColumnConfig left, ColumnConfig right) {
			Integer leftPosition =  (left.getPosition() == null) ? 0 : left.getPosition();
			Integer rightPosition = (right.getPosition() == null) ? 0 : right.getPosition();

			String leftGuid =  (left.getGuid() == null) ? "" : left.getGuid();
			String rightGuid = (right.getGuid() == null) ? "" : right.getGuid();

			// by position, then by guid
			int value = leftPosition.compareTo(rightPosition);
			if (value == 0) {
				value = leftGuid.compareTo(rightGuid);
			}

			return value;
		}
	}
    // KEEP METHODS END
}
