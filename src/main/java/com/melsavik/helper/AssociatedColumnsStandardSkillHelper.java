/*
 * Holds one column's link to either a standard (type 1) or a skill (any other type value), pairing
 * a column config entry and a rubric row with a display label, a weight string and enabled and
 * selected flags. setWeight stores the weight locally and also pushes it into the config entry
 * when enabled, or into the rubric row when disabled. sortAssociatedColumnHelpers splits a list
 * into enabled and disabled groups, orders each by tab position and then column position, puts
 * enabled items first and writes each item's final index into position. duplicate makes a shallow
 * copy whose model references are shared with the source.
 */
package com.melsavik.helper;

import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigSkill;
import com.melsavik.model.ColumnConfigStandard;
import com.melsavik.model.RubricRowSkill;
import com.melsavik.model.RubricRowStandard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AssociatedColumnsStandardSkillHelper {
	// Standard - 1 | Skill - 2
	private int type;
	// Disabled
	private boolean disabled;
	// Selected (to associate)
	private boolean selected;
	
	/**
	 * Label and weight are display values; setColumnWeight changes only this string, while
	 * setWeight also writes the weight into the linked model object.
	 */
	private String columnLabel;
	private String columnWeight;
	/**
	 * Each constructor fills only one pair, either the standard config and row or the skill config
	 * and row, so the other pair stays null.
	 */
	private ColumnConfigStandard columnConfigStandard;
	private ColumnConfigSkill columnConfigSkill;
	private RubricRowStandard rubricRowStandard;
	private RubricRowSkill rubricRowSkill;
	
	// Used for sorting
	private ColumnConfig columnConfig;
	/**
	 * Starts at 0 and is overwritten by sortAssociatedColumnHelpers with the item's index in the
	 * sorted result.
	 */
	private int position;
	
	/**
	 * Leaves selected false, unlike the other constructors; duplicate relies on this constructor
	 * and then copies selected explicitly.
	 */
	public AssociatedColumnsStandardSkillHelper() {
		super();
	}
	
	/**
	 * Standard-side constructor: the caller supplies type, and selected always starts true.
	 */
	public AssociatedColumnsStandardSkillHelper(int type,
			boolean disabled, String columnLabel,String columnWeight,
			ColumnConfigStandard columnConfigStandard,
			RubricRowStandard rubricRowStandard, ColumnConfig columnConfig) {
		super();
		this.type = type;
		this.disabled = disabled;
		this.columnLabel = columnLabel;
		this.columnWeight = columnWeight;
		this.columnConfigStandard = columnConfigStandard;
		this.rubricRowStandard = rubricRowStandard;
		this.selected = true;
		this.columnConfig = columnConfig;
	}
	
	/**
	 * Skill-side constructor, mirroring the standard one with the skill config and rubric row.
	 */
	public AssociatedColumnsStandardSkillHelper(int type,
			boolean disabled, String columnLabel,String columnWeight,
			ColumnConfigSkill columnConfigSkill, RubricRowSkill rubricRowSkill,
			ColumnConfig columnConfig) {
		super();
		this.type = type;
		this.disabled = disabled;
		this.columnLabel = columnLabel;
		this.columnWeight = columnWeight;
		this.columnConfigSkill = columnConfigSkill;
		this.rubricRowSkill = rubricRowSkill;
		this.selected = true;
		this.columnConfig = columnConfig;
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public boolean isDisabled() {
		return disabled;
	}
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public String getColumnLabel() {
		return columnLabel;
	}

	public void setColumnLabel(String columnLabel) {
		this.columnLabel = columnLabel;
	}
	
	public String getColumnWeight() {
		return columnWeight;
	}
	
	public void setColumnWeight(String columnWeight) {
		this.columnWeight = columnWeight;
	}

	public ColumnConfigStandard getColumnConfigStandard() {
		return columnConfigStandard;
	}
	public void setColumnConfigStandard(ColumnConfigStandard columnConfigStandard) {
		this.columnConfigStandard = columnConfigStandard;
	}
	public ColumnConfigSkill getColumnConfigSkill() {
		return columnConfigSkill;
	}
	public void setColumnConfigSkill(ColumnConfigSkill columnConfigSkill) {
		this.columnConfigSkill = columnConfigSkill;
	}
	public RubricRowStandard getRubricRowStandard() {
		return rubricRowStandard;
	}
	public void setRubricRowStandard(RubricRowStandard rubricRowStandard) {
		this.rubricRowStandard = rubricRowStandard;
	}
	public RubricRowSkill getRubricRowSkill() {
		return rubricRowSkill;
	}
	public void setRubricRowSkill(RubricRowSkill rubricRowSkill) {
		this.rubricRowSkill = rubricRowSkill;
	}
	
	public ColumnConfig getColumnConfig() {
		return columnConfig;
	}

	public void setColumnConfig(ColumnConfig columnConfig) {
		this.columnConfig = columnConfig;
	}

	/**
	 * Enabled items need a non-null config object of their kind, because it is dereferenced
	 * without a check. Disabled items write to the rubric row only when one exists, and otherwise
	 * change just the local string. Example: type 1, disabled, rubricRowStandard present,
	 * setWeight("2") stores "2" here and on that rubric row.
	 */
	public void setWeight(String weight){
		this.columnWeight = weight;
		// Any type other than 1 takes the skill branch, not only 2.
		if (type ==1 ){
			if (!disabled){
				columnConfigStandard.setWeight(weight);
			}else{
				if (rubricRowStandard != null){
					rubricRowStandard.setWeight(weight);
				}
			}
		}else{
			if (!disabled){
				columnConfigSkill.setWeight(weight);
			}else{
				if (rubricRowSkill != null){
					rubricRowSkill.setWeight(weight);
				}
			}
		}
	}
	
	
	/**
	 * Duplicate item 
	 * @param value 
	 * @return new item with data
	 */
	public static AssociatedColumnsStandardSkillHelper duplicate(AssociatedColumnsStandardSkillHelper value) {
		// Copies references, not objects, so changing a weight through the copy's setWeight also
		// changes the config or row the original points to.
		AssociatedColumnsStandardSkillHelper duplicate = new AssociatedColumnsStandardSkillHelper();
		duplicate.setType(value.getType());
		duplicate.setPosition(value.getPosition());
		duplicate.setDisabled(value.isDisabled());
		duplicate.setSelected(value.isSelected());
		duplicate.setColumnLabel(value.getColumnLabel());
		duplicate.setColumnWeight(value.getColumnWeight());
		duplicate.setColumnConfigStandard(value.getColumnConfigStandard());
		duplicate.setColumnConfigSkill(value.getColumnConfigSkill());
		duplicate.setRubricRowStandard(value.getRubricRowStandard());
		duplicate.setRubricRowSkill(value.getRubricRowSkill());
		duplicate.setColumnConfig(value.getColumnConfig());
		return duplicate;
	}
	
	
	/**
	 * Orders by the column's tab position first, then by the column's own position within the tab.
	 * Both helpers need a non-null columnConfig with a non-null tab.
	 */
	private static final Comparator<AssociatedColumnsStandardSkillHelper> comparator = new Comparator<AssociatedColumnsStandardSkillHelper>() {
		public int compare(AssociatedColumnsStandardSkillHelper colH1, AssociatedColumnsStandardSkillHelper colH2) {

			int colTabPosition1 = colH1.getColumnConfig().getTab().getPosition();
			int colTabPosition2 = colH2.getColumnConfig().getTab()
					.getPosition();

			if (colTabPosition1 != colTabPosition2) {
				return Integer.compare(colTabPosition1, colTabPosition2);
			} else {
				return Integer.compare(colH1.getColumnConfig().getPosition(),
						colH2.getColumnConfig().getPosition());
			}
		}
	};
	
	/**
	 * Returns a new list and leaves the input list's order unchanged, though it does reset
	 * position on every helper it keeps.
	 */
	public static ArrayList<AssociatedColumnsStandardSkillHelper> sortAssociatedColumnHelpers(int type,ArrayList<AssociatedColumnsStandardSkillHelper> columnHelpers){
		ArrayList<AssociatedColumnsStandardSkillHelper> sortedList = new ArrayList<AssociatedColumnsStandardSkillHelper>();
		ArrayList<AssociatedColumnsStandardSkillHelper> _enabledList = new ArrayList<AssociatedColumnsStandardSkillHelper>();
		ArrayList<AssociatedColumnsStandardSkillHelper> _disabledList = new ArrayList<AssociatedColumnsStandardSkillHelper>();
		if (type == 1){
			for (AssociatedColumnsStandardSkillHelper columnHelper : columnHelpers) {
				// For standards, a disabled item or one without a config entry is kept only if it
				// has a rubric row. Example: A is enabled with a config, B is disabled with a row,
				// C is disabled without a row. The result is [A, B], and C is dropped.
				if (columnHelper.isDisabled() || columnHelper.getColumnConfigStandard() == null){
					if (columnHelper.getRubricRowStandard() != null){
						_disabledList.add(columnHelper);
					}
				}else{
					_enabledList.add(columnHelper);
				}
			}
		}else{
			// The skill branch keeps every item and never checks for a rubric row.
			for (AssociatedColumnsStandardSkillHelper columnHelper : columnHelpers) {
				if (columnHelper.isDisabled() || columnHelper.getColumnConfigSkill() == null){
					_disabledList.add(columnHelper);
				}else{
					_enabledList.add(columnHelper);
				}
			}
		}
		
		// Collections.sort is stable, so items with the same tab and column position keep their
		// input order.
		Collections.sort(_enabledList, comparator);
		Collections.sort(_disabledList, comparator);
		
		sortedList.addAll(_enabledList);
		sortedList.addAll(_disabledList);
		
		// Numbers items 0..n-1 in final order, so enabled items get the lowest indexes and
		// disabled ones follow.
		for (AssociatedColumnsStandardSkillHelper associatedColumn : sortedList) {
			associatedColumn.setPosition(sortedList.indexOf(associatedColumn));
		}
		

		return sortedList;
	}
	
	
}
