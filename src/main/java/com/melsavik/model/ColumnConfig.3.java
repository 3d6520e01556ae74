package com.melsavik.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.synchronization.Shareable;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of one column of a tab. The Boolean flags may be null and most are read through getters
 * that treat null as false; child columns hang off a parent column and are listed in
 * columnConfigList.
 */
public class ColumnConfig extends AdditioSuperClass<ColumnConfig> implements Serializable, Shareable<ColumnConfig> {

    private Boolean addAverageRow;
    private Boolean isAssistance;

    private Boolean isCalculatedColumn;

    private Boolean showMaxValue;
    
    private Boolean folded;
    
    /**
     * Being transient, this map is skipped by Java serialization and by Gson.
     * resetCalculatedColumnConfigChildren empties and drops it.
     */
    private transient HashMap<String, ArrayList<ColumnConfig>> calculatedColumnConfigFormulaChildren;
    
    private String formula;
    
    /**
     * Gson reads and writes this flag under the snake_case key, not the field name.
     */
    @SerializedName("use_rounded_value_in_formula")
	private Boolean useRoundedValueInFormula;
    
    @SerializedName("use_conditional_value_in_formula")
    private Boolean useConditionalValueInFormula;

    private Boolean hidden;

    private List<ColumnConfig> columnConfigList;

    private List<ValueRange> valueRangeList;



    /**
     * Sorts in descending order of getChildrenLevels. With levels 2 and 0, the column with 2 comes
     * first.
     */
    public static class ColumnChildrenCountComparator implements Comparator<ColumnConfig> {
        public int compare(ColumnConfig left, ColumnConfig right) {
            Integer leftChildrenCount = getChildrenLevels(left);
            Integer rightChildrenCount = getChildrenLevels(right);
            return rightChildrenCount.compareTo(leftChildrenCount);
        }
    }


    /**
     * Orders by position ascending, with a null position counted as 0. Equal positions fall back
     * to the guid (null counted as ""), so the order does not depend on the input order.
     */
    public static class ColumnPositionComparator implements Comparator<ColumnConfig> {
        public int compare(ColumnConfig left, ColumnConfig right) {
            Integer leftPosition = (left.getPosition() == null) ? 0 : left.getPosition();
            Integer rightPosition = (right.getPosition() == null) ? 0 :right.getPosition();
            String leftGuid = (left.getGuid() == null) ? "" : left.getGuid();
            String rightGuid = (right.getGuid() == null) ? "" : right.getGuid();
            int comparator =leftPosition.compareTo(rightPosition);
            if (comparator==0) {
                // equal positions: break the tie using the guid
                comparator = leftGuid.compareTo(rightGuid);
            }
            return comparator;
        }
    }

    /**
     * True as soon as one value has a non-null icon name different from nameAssistanceAll. Values
     * with a null icon are ignored, and an empty value list gives false.
     */
    public Boolean columnHasAssistanceAnomalies(String nameAssistanceAll) {
        Boolean res= false;
        for (ColumnValue column: getColumnValueList()) {
            if (column.getIconNameValue()== null) {
                
            } else if (!column.getIconNameValue().equals(nameAssistanceAll)) {
                res=true;
                break;
            }
        }
        return res;
    }

    public Boolean getIsAssistance() {
        return isAssistance;
    }

    public void setIsAssistance(Boolean isAssistance) {
        this.isAssistance = isAssistance;
    }

    /**
     * An unset (null) flag reads as false here and in the flag getters below.
     */
    public Boolean addAverageRow() {
        if (addAverageRow != null) {
            return addAverageRow;
        } else {
            return false;
        }
    }

    public Boolean showMaxValue() {
        if (showMaxValue != null) {
            return showMaxValue;
        } else {
            return false;
        }
    }


    public Boolean useRoundedValueInFormula() {
        if (useRoundedValueInFormula != null) {
            return useRoundedValueInFormula;
        } else {
            return false;
        }
    }

    public Boolean useConditionalValueInFormula() {
		if (useConditionalValueInFormula != null) {
			return useConditionalValueInFormula;
		} else {
			return false;
		}
	}
    
    /**
     * A null column flag falls back to the tab's setting without storing it. With no tab the
     * answer is false.
     */
    public Boolean isAssistance() {
        if (isAssistance == null) {
            if (getTab()==null) {
                return false;
            } else {
                // fall back to the tab's setting without storing it in the column
                boolean tabIsAssistance = getTab().isAssistance();
                return tabIsAssistance;
            }
        } else {
            return isAssistance;
        }
    }

    public Boolean isHidden() {
        if (hidden != null) {
            return hidden;
        } else {
            return false;
        }
    }

    public Boolean isFolded() {
        if (folded != null) {
            return folded;
        } else {
            return false;
        }
    }

    public Boolean isCalculated() {
        if (isCalculatedColumn != null) {
            return isCalculatedColumn;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the column has a rubric
     *
     * @return true if the column is a rubric column
     */
    public Boolean isRubricColumn() {
        return (getRubric() != null);
    }


    /**
     * Returns true if the column has a mark type and is not calculated
     *
     * @return true if the column is a mark type column
     */
    public Boolean isMarkTypeColumn() {
        // A calculated column is never a mark type column, even if it has a mark type.
        return (getMarkType() != null)&&(!isCalculated());
    }

    /**
     * Returns true if the column's mark type is an icon list that is not attendance
     *
     * @return true if the column is an icon list column
     */
    public Boolean isIconListType() {
        return (getMarkType() != null) && (getMarkType().getType().equals(4)) &&
                (!getMarkType().isAttendance());
    }

    /**
     * Returns true if the column's mark type is an attendance icon list
     *
     * @return true if the column is an attendance column
     */
    public Boolean isAttendanceType() {
        return (getMarkType() != null) && (getMarkType().getType().equals(4)) && (getMarkType().isAttendance());
    }


    /**
     * Returns true if the column is a calculated formula column or a category column
     *
     * @return true if the column is a calculated formula column
     */
    public Boolean isCalculatedFormulaColumn() {
        // Category columns count here whatever their mark type, rubric or virtual type. A null
        // virtual type never matches the listed values.
        return (((isCalculated() &&
                (getMarkType() == null) &&
                (getRubric() == null) &&
                ((getVirtualMarkTypeType() != null) && ((getVirtualMarkTypeType() == 1) ||
                        (getVirtualMarkTypeType() == 10) ||
                        (getVirtualMarkTypeType() == 11) ||
                        (getVirtualMarkTypeType() == 14) ||
                        (getVirtualMarkTypeType() == 12) ||
                        (getVirtualMarkTypeType() == 13)))) || isCategoryColumn()));
    }

    public Boolean isCalculatedAttendanceColumn() {
        return (((isCalculated() &&
                ((getVirtualMarkTypeType() != null) && ((getVirtualMarkTypeType() == 2) ||
                        (getVirtualMarkTypeType() == 3) ||
                        (getVirtualMarkTypeType() == 4)))) ));
    }
    
    public Boolean isCalculatedGroupSkillColumn() {
    	return isCalculated() &&
            (getVirtualMarkTypeType() == 26);
    }
    
    
    public Boolean isCalculatedGroupStandardColumn() {
    	return isCalculated() &&
            (getVirtualMarkTypeType() == 25);
    }

    /**
     * Only calculated columns can be category columns. A null virtual type gives false.
     */
    public Boolean isCategoryColumn() {
        return (((isCalculated() &&
                ((getVirtualMarkTypeType() != null) && ((getVirtualMarkTypeType() == 20) ||
                        (getVirtualMarkTypeType() == 21) ||
                        (getVirtualMarkTypeType() == 22) ||
                        (getVirtualMarkTypeType() == 23) ||
                        (getVirtualMarkTypeType() == 27) ||
                        (getVirtualMarkTypeType() == 24)))) ));
    }


    /**
     * Returns true if the column is a calculated attendance default column
     *
     * @return true if the column is a calculated attendance default column
     */
    public Boolean isCalculatedAttendanceDefaultColumn() {
        return (isCalculated() &&
                ((getVirtualMarkTypeType() != null) && (getVirtualMarkTypeType() == 2)));
    }


    /**
     * Returns true if the column is a calculated attendance percent column
     *
     * @return true if the column is a calculated attendance percent column
     */
    public Boolean isCalculatedAttendancePercentColumn() {
        return (isCalculated() &&
                ((getVirtualMarkTypeType() != null) && (getVirtualMarkTypeType() == 3)));
    }

    /**
     * Returns true if the column is a calculated attendance count column
     *
     * @return true if the column is a calculated attendance count column
     */

    public Boolean isCalculatedAttendanceCountColumn() {
        return (isCalculated() &&
                ((getVirtualMarkTypeType() != null) && (getVirtualMarkTypeType() == 4)));
    }

    /**
     * Returns true if is a child column
     *
     * @return true if the column is a child
     */
    public Boolean isCategoryChildColumn() {
        // Decided by the stored parent id alone; the parent object is not loaded.
        return (getParentColumnConfigId() != null);
    }


    /**
     * Walks up the parent chain and returns false at the first folded ancestor. A top level column
     * gives true.
     */
    public boolean allParentsUnfolded() {
        if (this.getParentColumnConfig() != null) {
            if (this.getParentColumnConfig().isFolded()) {
                return false;
            } else {
                return (this.getParentColumnConfig().allParentsUnfolded());
            }
        }
        else {
            return true;
        }
    }
    
    /**
     * Order ColumnConfigs from top level to bottom
     */
    public static List<ColumnConfig> getSortedColumnsByChildrenCount(List<ColumnConfig> columns) {
        // Sorts the given list in place and returns that same list, so the caller's list is
        // reordered.
        Collections.sort(columns, new ColumnChildrenCountComparator());
        return columns;
    }


    /**
     * Returns a column by position
     *
     * @param tab:      tab
     * @param position: column position
     * @return column config
     */
    public static ColumnConfig getByPositionAtTab(Tab tab, int position) {
        ColumnConfig result = null;
        // The list is reloaded before the search and dropped after it, so the result reflects
        // stored data and no stale list stays cached on the tab.
        tab.resetColumnConfigList();
        List<ColumnConfig> completeColumns = tab.getAllColumnConfigList();
        for (ColumnConfig column : completeColumns) {
            // The first column with a matching position wins. If none matches, the result is null.
            if (column.getPosition().equals(position)) {
                result = column;
                break;
            }
        }
        tab.resetColumnConfigList();
        return result;
    }


    /**
     * Each list is cleared before the map is dropped. Any list obtained from this map earlier is
     * empty afterwards.
     */
    public void resetCalculatedColumnConfigChildren() {
    	if (calculatedColumnConfigFormulaChildren != null) {
	    	for (Map.Entry<String, ArrayList<ColumnConfig>> entry : calculatedColumnConfigFormulaChildren.entrySet()) {
	    		if (entry.getValue() != null) {
	    			entry.getValue().clear();
	    		}
	    	}
    	}
    	calculatedColumnConfigFormulaChildren = null;
    }
    

    /***
     * Create a related ColumnValue list
     */
    public void createRelatedColumnValues(final DaoSession dbSession) {
        createRelatedColumnValues(dbSession, null);
    }
    
    /***
     * Create a related ColumnValue list
     */
    public void createRelatedColumnValues(final DaoSession dbSession, ArrayList<StudentGroup> selectedStudentGroupList) {

        // each studentGroup of the group must have its own ColumnValue, otherwise create one
        Group group = this.getTab().getGroup();
        // The student list is reloaded so that students added since the last load also get a
        // value.
        group.resetStudentGroupList();
        for (StudentGroup studentGroup : group.getStudentGroupList()) {
            // Only student groups without a value get one, so existing values are left untouched.
            // Calling this again inserts nothing for students already covered.
            if (this.getColumnValueByStudentGroup(studentGroup) == null) {
                ColumnValue newColumnValue;
                // With a non-empty selection, every missing student still gets a value, but
                // includeValue is true only for the selected ones. A null or empty selection takes
                // the other generateDefault overload.
                if (selectedStudentGroupList != null && selectedStudentGroupList.size() > 0) {
                    Boolean includeValue = false;
                    if (selectedStudentGroupList.contains(studentGroup)) {
                        includeValue = true;
                    }
                    newColumnValue = ColumnValue.generateDefault(dbSession, this, studentGroup, includeValue, false);
                } else {
                    newColumnValue = ColumnValue.generateDefault(dbSession, this, studentGroup, false);
                }
                dbSession.getColumnValueDao().insert(newColumnValue);
            }
        }
    }


    /**
     * Each color range of the mark type is copied into a new row owned by this column, so later
     * edits to the column's ranges leave the mark type's ranges as they are.
     */
    public void cloneMarkTypeColorRanges(final DaoSession dbSession) {
        this.getMarkType().resetColorRangeList();
        for (ColorRange colorRange : this.getMarkType().getColorRangeList()) {
            ColorRange clonedColorRange = colorRange.clone();
            clonedColorRange.setColumnConfig(this);
            dbSession.getColorRangeDao().insert(clonedColorRange);
        }
    }




    /***
     * update all columnValue within a column with default values
     */
    public void updateColumnValuesWithDefaults(final DaoSession dbSession) {
        // Reloads the values so the loop updates what is stored, not a cached list.
        this.resetColumnValueList();
        for (ColumnValue columnValue : this.getColumnValueList()) {
            // Calculated is tested first, so a calculated column with a mark type is cleared
            // rather than given defaults. A column matching no branch is still written back
            // unchanged.
            if (this.isCalculated()) {
                columnValue.setNumericValue(null);
                columnValue.setIconNameValue(null);
                columnValue.setTextValue(null);
            } else if (this.isMarkTypeColumn()) {
                columnValue.setNumericValue(this.getDefaultNumericValue());
                columnValue.setIconNameValue(null);
                columnValue.setTextValue(this.getDefaultValue());
                
                // For icon list types the default goes into the icon name and the text stays null.
                if (this.isIconListType()) {
                	columnValue.setTextValue(null);
                	columnValue.setIconNameValue(this.getDefaultValue());
                }
            } else if (this.isRubricColumn()) {
                columnValue.setNumericValue(null);
                columnValue.setIconNameValue(null);
                columnValue.setTextValue(null);
            }
            dbSession.getColumnValueDao().update(columnValue);
        }
    }


    /**
     * Reset all formulas of all columnValuesExt of a ColumnConfig
     */
    public void resetColumnValuesExtFormula(final DaoSession dbSession) {
        for (ColumnValue columnValue : this.getColumnValueList()) {
            // Values without an extension are skipped.
            if (columnValue.getColumnValueExt() != null) {
                ColumnValueExt columnValueExt = columnValue.getColumnValueExt();
                columnValueExt.setFormula(null);
                dbSession.getColumnValueExtDao().update(columnValueExt);
            }
        }
    }



    public ArrayList<ColumnConfig> getSortedColumnConfigChildren() {
        // Sorts a copy so that the cached child list keeps its own order.
        ArrayList<ColumnConfig> result = new ArrayList<>(this.getColumnConfigList());
        Collections.sort(result, new ColumnPositionComparator());
        return result;
    }



    /**
     * Returns the color of the first text (non-background) range in list order that contains the
     * value. The inclusion flags decide whether each bound is compared with < or <=. For a range
     * from 5 to 7 with only the lower bound included, 5 matches and 7 does not. A null value or no
     * matching range gives null.
     */
    public String getTextColor(Double value) {
        if (value == null) {
            return null;
        }
        String textColor = null;
        for (ColorRange colorRange : this.getColorRangeList()) {
            if (!colorRange.getIsBackgroundColor()) {
                if ((colorRange.getFromIncluded()) && (colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() <= value) && (value <= colorRange.getToValue())) {
                    textColor = colorRange.getColor();
                    break;
                } else if ((colorRange.getFromIncluded()) && (!colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() <= value) && (value < colorRange.getToValue())) {
                    textColor = colorRange.getColor();
                    break;
                } else if ((!colorRange.getFromIncluded()) && (colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() < value) && (value <= colorRange.getToValue())) {
                    textColor = colorRange.getColor();
                    break;
                } else if ((!colorRange.getFromIncluded()) && (!colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() < value) && (value < colorRange.getToValue())) {
                    textColor = colorRange.getColor();
                    break;
                }
            }
        }
        return textColor;
    }


    public String getBackgroundColor(Double value) {
        if (value == null) {
            return null;
        }

        String backgroundColor = null;
        for (ColorRange colorRange : this.getColorRangeList()) {
            if (colorRange.getIsBackgroundColor()) {
            	// A range whose from and to values are equal matches exactly that value whatever
            	// its inclusion flags. A range from 5 to 5 with both ends excluded still colours
            	// 5.
            	if (colorRange.getFromValue().equals(colorRange.getToValue()) && colorRange.getFromValue().equals(value)) {
            		backgroundColor = colorRange.getColor();
            		break;
            	} else if ((colorRange.getFromIncluded()) && (colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() <= value) && (value <= colorRange.getToValue())) {
                    backgroundColor = colorRange.getColor();
                    break;
                } else if ((colorRange.getFromIncluded()) && (!colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() <= value) && (value < colorRange.getToValue())) {
                    backgroundColor = colorRange.getColor();
                    break;
                } else if ((!colorRange.getFromIncluded()) && (colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() < value) && (value <= colorRange.getToValue())) {
                    backgroundColor = colorRange.getColor();
                    break;
                } else if ((!colorRange.getFromIncluded()) && (!colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() < value) && (value < colorRange.getToValue())) {
                    backgroundColor = colorRange.getColor();
                    break;
                }
            }
        }
        return backgroundColor;
    }


    /**
     * Create an assistance ColumnConfig.
     * new ColumnConfig is inserted in database and persistent
     *
     * @return new created ColumnConfig
     */
    public static ColumnConfig createAssistanceColumnConfig(Context context, Tab tab, ColumnConfig previousColumnConfig, MarkType assistanceMarkType) {
    	return createAssistanceColumnConfig(context, tab, previousColumnConfig, assistanceMarkType, null);
	}

    /**
     * Create an assistance ColumnConfig.
     * new ColumnConfig is inserted in database and persistent
     * @return new created ColumnConfig
     */
    public static ColumnConfig createAssistanceColumnConfig(Context context, Tab tab, ColumnConfig previousColumnConfig, MarkType assistanceMarkType, ArrayList<StudentGroup> selectedStudentGroupList) {
    	tab.resetColumnConfigList();
        // The title is the current date in the device locale ("EEE d MMM yy") and the subtitle is
        // the time ("HH:mm").
        SimpleDateFormat dateFormatTitle = new SimpleDateFormat("EEE d MMM yy", context.getResources().getConfiguration().locale);
        SimpleDateFormat dateFormatTitle2 = new SimpleDateFormat("HH:mm", context.getResources().getConfiguration().locale);
        assistanceMarkType.refresh();
        assistanceMarkType.resetMarkTypeValueList();
        ColumnConfig columnConfig = new ColumnConfig();
        columnConfig.setDefaultNumericValue(assistanceMarkType.getDefaultNumericValue());
        columnConfig.setDefaultValue(assistanceMarkType.getDefaultValue());
        columnConfig.setMarkType(assistanceMarkType);
        // Places the new column after the highest position in the tab.
        columnConfig.setPosition(getMaxPosition(tab.getColumnConfigList()) + 1);
        columnConfig.setTab(tab);
        columnConfig.setIsAssistance(true);
        columnConfig.setAddAverageRow(false);
        columnConfig.setIsCalculatedColumn(false);
        columnConfig.setFolded(false);
        columnConfig.setHidden(false);
        columnConfig.setTitle(dateFormatTitle.format(new Date()));
        columnConfig.setSubtitle1(dateFormatTitle2.format(new Date()));
        columnConfig.setAssistanceDate(new Date());
        columnConfig.setType(0);
        columnConfig.setIsLocked(false);
        columnConfig.setLockStartDate(null);

        tab.resetColumnConfigList();

        // Takes the width of the previous column when there is one, else the default width plus
        // 20.
        if (previousColumnConfig != null) {
            columnConfig.setWidth(previousColumnConfig.getWidth());
        } else {
            columnConfig.setWidth((double) (Constants.COLUMN_DEFAULT + 20));
        }
        
        DaoSession dbSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        SQLiteDatabase db = dbSession.getDatabase();
        // Insert, value creation and dependent updates share one transaction. endTransaction in
        // finally rolls everything back unless setTransactionSuccessful was reached. The column
        // object is returned in either case.
        db.beginTransaction();
        try {
        	dbSession.getColumnConfigDao().insert(columnConfig);
        	
        	if (selectedStudentGroupList != null && selectedStudentGroupList.size() > 0) {
        		columnConfig.createRelatedColumnValues(dbSession, selectedStudentGroupList);
        	} else {
        		columnConfig.createRelatedColumnValues(dbSession);
        	}
        
            //update columnValues of dependent categoryColumns
        	columnConfig.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
        	
        	db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
        	db.endTransaction();
        }
        // Dropped so the caller's next read loads the values inserted above.
        columnConfig.resetColumnValueList();
        return columnConfig;
    }

    public static ColumnConfig createQuickColumnConfig(Context context, ColumnConfig sourceColumnConfig) {
    	return createQuickColumnConfig(context, sourceColumnConfig, null);
	}
    
    public static ColumnConfig createQuickColumnConfig(Context context, ColumnConfig sourceColumnConfig, ArrayList<StudentGroup> selectedStudentGroupList) {
        DaoSession dbSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        SimpleDateFormat dateFormatTitle = new SimpleDateFormat("EEE d MMM yy", context.getResources().getConfiguration().locale);
        SimpleDateFormat dateFormatTitle2 = new SimpleDateFormat("HH:mm", context.getResources().getConfiguration().locale);
        
        // create a clone:
        ColumnConfig columnConfig = sourceColumnConfig.clone();     
        // One timestamp feeds the title, subtitle and date so the three agree.
        Date now = new Date();
        columnConfig.setTitle(dateFormatTitle.format(now));
        columnConfig.setSubtitle1(dateFormatTitle2.format(now));
        columnConfig.setAssistanceDate(now);
        
        // Places the copy after the last column of the source column's tab.
        columnConfig.setPosition(getMaxPosition(sourceColumnConfig.getTab().getColumnConfigList()) + 1);
        
        SQLiteDatabase db = dbSession.getDatabase();
        db.beginTransaction();
        try {
        	dbSession.getColumnConfigDao().insert(columnConfig);
        	
        	//clone colorRanges
        	sourceColumnConfig.resetColorRangeList();
        	for (ColorRange colorRange : sourceColumnConfig.getColorRangeList()) {
        		ColorRange clonedColorRange = colorRange.clone();
        		clonedColorRange.setColumnConfig(columnConfig);
        		dbSession.getColorRangeDao().insert(clonedColorRange);
        	}
        	
        	sourceColumnConfig.resetColumnConfigSkillList();
        	for (ColumnConfigSkill columnConfigSkill : sourceColumnConfig.getColumnConfigSkillList()) {
        		// getSkill is called only for its effect before cloning; its return value is not
        		// used.
        		columnConfigSkill.getSkill();
        		ColumnConfigSkill clonedColumnConfigSkill = columnConfigSkill.clone();
        		clonedColumnConfigSkill.setColumnConfig(columnConfig);
        		dbSession.getColumnConfigSkillDao().insert(clonedColumnConfigSkill);
        	}
        	
        	sourceColumnConfig.resetColumnConfigStandardList();
        	for (ColumnConfigStandard columnConfigStandard : sourceColumnConfig.getColumnConfigStandardList()) {
        		columnConfigStandard.getStandard();
        		ColumnConfigStandard clonedColumnConfigStandard = columnConfigStandard.clone();
        		clonedColumnConfigStandard.setColumnConfig(columnConfig);
        		dbSession.getColumnConfigStandardDao().insert(clonedColumnConfigStandard);
        	}

	        if (selectedStudentGroupList != null && selectedStudentGroupList.size() > 0) {
	    		columnConfig.createRelatedColumnValues(dbSession, selectedStudentGroupList);
	    	} else {
	    		columnConfig.createRelatedColumnValues(dbSession);
	    	}
        	
        	db.setTransactionSuccessful();
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	db.endTransaction();
        }
        
        return columnConfig;
    }

    /**
     * Returns the copied column first, followed by copies of all its descendants, depth first in
     * child position order. The formula is cleared on insert and rewritten only for category
     * columns, after their children exist.
     */
    private static List<ColumnConfig> innerCreateCopyFromColumnConfig(DaoSession dbSession, Group sourceGroup, Tab targetTab, Group targetGroup, ColumnConfig fromColumnConfig, Boolean fromCopyPasteMenuButton, boolean keepSkillsAndStandards, ColumnConfig parentColumnConfig) {
    	List<ColumnConfig> result = new ArrayList<>();
    	
    	ColumnConfig column = createColumnConfigCopy(dbSession, fromColumnConfig, targetTab);
    	column.setFormula(null);
    	dbSession.getColumnConfigDao().insert(column);
        result.add(column);

        // clone column colorRanges, and add clones to new Column
        fromColumnConfig.resetColorRangeList();
        for (ColorRange colorRange : fromColumnConfig.getColorRangeList()) {
            ColorRange clonedColorRange = colorRange.clone();
            clonedColorRange.setColumnConfig(column);
            dbSession.getColorRangeDao().insert(clonedColorRange);
        }
        column.resetColorRangeList();

        // clone  fromColumn valueRanges, and add clones to new Column
        fromColumnConfig.resetColorRangeList();
        LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();
        List<ValueRange> fromColumnConfigValueRangeList = fromColumnConfig.getValueRangeList();
        for (int i = 0; i < fromColumnConfigValueRangeList.size(); i++) {
        	// For starter users only the first three value ranges are copied; other users get all
        	// of them.
        	if (!loginAndLicenseManager.userIsStarter() || (loginAndLicenseManager.userIsStarter() && i < 3)) {
	            ValueRange valueRange = fromColumnConfigValueRangeList.get(i).clone();
	            valueRange.setColumnConfig(column);
	            dbSession.getValueRangeDao().insert(valueRange);
        	}
        }
        column.resetValueRangeList();

        if (keepSkillsAndStandards) {
            // clone column skills, and add clones to new Column
            fromColumnConfig.resetColumnConfigSkillList();
            for (ColumnConfigSkill columnConfigSkill : fromColumnConfig.getColumnConfigSkillList()) {
                columnConfigSkill.getSkill();
                ColumnConfigSkill clonedColumnConfigSkill = columnConfigSkill.clone();
                clonedColumnConfigSkill.setColumnConfig(column);
                dbSession.getColumnConfigSkillDao().insert(clonedColumnConfigSkill);
            }
            column.resetColumnConfigSkillList();

            // clone column standards, and add clones to new Column
            fromColumnConfig.resetColumnConfigStandardList();
            for (ColumnConfigStandard columnConfigStandard : fromColumnConfig.getColumnConfigStandardList()) {
                columnConfigStandard.getStandard();
                ColumnConfigStandard clonedColumnConfigStandard = columnConfigStandard.clone();
                clonedColumnConfigStandard.setColumnConfig(column);
                dbSession.getColumnConfigStandardDao().insert(clonedColumnConfigStandard);
            }
            fromColumnConfig.resetColumnConfigList();
            column.resetColumnConfigStandardList();
        }

        // import ColumnValues, only if flag is set
        if (fromCopyPasteMenuButton) {
            // prepare the list of ColumnValues to be used as data source for import data
            fromColumnConfig.resetColumnValueList();
            // Within the same group the source values are attached as they are. Across groups,
            // values are created to match the target students.
            if (sourceGroup.getId().equals(targetGroup.getId())) {
				column.addColumnValues(fromColumnConfig.getColumnValueList());
			} else {
				//not same group: create ColumnValues matching studentGroups
				column.createColumnValuesMatchingStudents(fromColumnConfig);
			}            
        } else {
            // create new ColumnValues
        	column.createRelatedColumnValues(dbSession);
        }
        
        if (fromColumnConfig.isCategoryColumn()) {
        	ArrayList<ColumnConfig> fcClist = fromColumnConfig.getSortedColumnConfigChildren();
			// Children are copied before the formula is rewritten, because their new guids must
			// exist first. Each child gets this column as its parent.
			for (ColumnConfig fromClonedColumnConfigOfChild : fcClist) {
				List<ColumnConfig> childList =  innerCreateCopyFromColumnConfig(dbSession, sourceGroup, targetTab, targetGroup, fromClonedColumnConfigOfChild, fromCopyPasteMenuButton, keepSkillsAndStandards, column);
				result.addAll(childList);
			}            	
        	List<ColumnConfig> clonedColumnChildList = column.getColumnConfigList();
        	int counter = 0;
        	String formula = fromColumnConfig.getFormula();
        	for (ColumnConfig fromChildColumn : fcClist) {
        		// Pairs the i-th sorted source child with the i-th child of the copy. This relies
        		// on getColumnConfigList returning the copies in the same order as fcClist.
        		// String.replace swaps every occurrence, so a formula referencing child guid A
        		// twice gets the copy's guid in both places.
        		ColumnConfig toClonedColumn = clonedColumnChildList.get(counter);
        		formula = formula.replace(fromChildColumn.getGuid(), toClonedColumn.getGuid());
        		counter++;
        	}      
        	
        	column.setFormula(formula);
        	column.update();

			//update columnValues of dependent categoryColumns
	        column.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
        	
        	column.resetColumnConfigList();            	
        }
        
        // The parent is linked only after the copy is inserted, and the link is written with an
        // extra update.
        if (parentColumnConfig != null) {
    		column.setParentColumnConfig(parentColumnConfig);
			column.update();
        }
        
        // When the target group is not owned by the user, a quiz column's quiz guid is cleared on
        // the copy.
        if (!targetTab.getGroup().isOwner() && column.isEdQuizz() && column.haveQuizGuid()) {
        	column.setQuizGuid(null);
        }
        
        return result;
    }

    /**
     * Internal create a link column to fromColumnConfig with its colour ranges, value ranges and column values,
     * inserting all in the given session
     *
     * @param dbSession:        daoSession
     * @param toTab:            target tab where ColumnConfig will be used
     * @param originalColumn:   column whose parent category the link joins
     * @param fromColumnConfig: source column
     * @return new created columnConfig, already inserted into the session
     */
    private static ColumnConfig innerCreateLinkFromColumnConfig(DaoSession dbSession, Tab toTab, ColumnConfig originalColumn, ColumnConfig fromColumnConfig) {
        // Creates a link column to fromColumnConfig, copying its color ranges and value ranges
        // (limited to three for starter users, as in the copy above) and creating default values.
        // Returns the inserted column.
        ColumnConfig column = createLinkColumn(fromColumnConfig);
        dbSession.getColumnConfigDao().insert(column);

        // clone column colorRanges, and add clones to new Column
        fromColumnConfig.resetColorRangeList();
        for (ColorRange colorRange : fromColumnConfig.getColorRangeList()) {
            ColorRange clonedColorRange = colorRange.clone();
            clonedColorRange.setColumnConfig(column);
            dbSession.getColorRangeDao().insert(clonedColorRange);
        }
        column.resetColorRangeList();

        // clone  fromColumn valueRanges, and add clones to new Column
        fromColumnConfig.resetColorRangeList();
        LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();
        List<ValueRange> fromColumnConfigValueRangeList = fromColumnConfig.getValueRangeList();
        for (int i = 0; i < fromColumnConfigValueRangeList.size(); i++) {
        	if (!loginAndLicenseManager.userIsStarter() || (loginAndLicenseManager.userIsStarter() && i < 3)) {
	            ValueRange valueRange = fromColumnConfigValueRangeList.get(i).clone();
	            valueRange.setColumnConfig(column);
	            dbSession.getValueRangeDao().insert(valueRange);
        	}
        }
        column.resetValueRangeList();

        //create values
        column.createRelatedColumnValues(dbSession);


        // The link joins the parent category of originalColumn, not of the source column. The
        // parent's category formula is then recomputed so that it takes the new column into
        // account.
        if (originalColumn.getParentColumnConfig() != null) {
            column.setParentColumnConfig(originalColumn.getParentColumnConfig());
            column.update();
            column.getParentColumnConfig().updateCategoryColumnFormula();
        }

        column.setTab(toTab);

        return column;
    }


}
