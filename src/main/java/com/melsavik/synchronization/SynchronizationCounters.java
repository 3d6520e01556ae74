/*
 * Holds a decoded synchronization counters response: a nested table of per-category record counts,
 * a set of shared string lists, a last-update marker and a status code. Callers read single counts
 * through the outer getters, which all go through getCounters(), or ask getNumberOfPages for the
 * total pages needed to fetch every category at a given page size. The shared lists are reached
 * the same way through getData(). The counters and data must be filled, for example by Gson
 * deserialization, before any of these getters is called, or they throw NullPointerException.
 */
package com.melsavik.synchronization;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * None of the four outer fields has a SerializedName annotation, so Gson reads and writes them
 * under their own field names. Only counters has a setter; the other fields keep whatever
 * deserialization put in them.
 */
public class SynchronizationCounters implements Serializable {

	/**
	 * Fixed so that Java serialization keeps accepting stored instances after compatible changes
	 * to the class.
	 */
	private static final long serialVersionUID = 1L;

	private SharedData data;
	
	private Counters counters;
	
	/**
	 * Kept and returned as a raw String; nothing here parses or compares it.
	 */
	private String counterLastupdate;
	
	private Integer status; 
	
	/**
	 * Multiplying by 1d widens the int page size to double, which is then boxed to the Double the
	 * inner method takes. For example, 50 becomes 50.0. Throws NullPointerException when counters
	 * was never set.
	 */
	public int getNumberOfPages(int pageSize){
		return counters.getNumberOfPages(pageSize * 1d);
	}	
	
	public Integer getStatus() {
		return status;
	}

	public String getCounterLastupdate() {
		return counterLastupdate;
	}

	public Counters getCounters() {
		return counters;
	}

	public void setCounters(Counters counters) {
		this.counters = counters;
	}
	
	/**
	 * One nullable Integer per record category. Each SerializedName equals its field name, so
	 * renaming a Java field keeps the JSON key unchanged. A key missing from the input leaves its
	 * field null. As a non-static inner class, every instance is bound to an enclosing
	 * SynchronizationCounters.
	 */
	class Counters implements Serializable {

		private static final long serialVersionUID = 1L;

		@SerializedName("colorRange")
		private Integer colorRange;
		
		@SerializedName("columnValue")
		private Integer columnValue;
		
		@SerializedName("columnConfig")
		private Integer columnConfig;
		
		@SerializedName("conditionalValue")
		private Integer conditionalValue;
		
		@SerializedName("event")
		private Integer event;
		
		@SerializedName("file")
		private Integer file;
		
		@SerializedName("fileRelation")
		private Integer fileRelation;
		
		@SerializedName("group")
		private Integer group;
		
		@SerializedName("groupLesson")
		private Integer groupLesson;
		
		@SerializedName("holiday")
		private Integer holiday;
		
		@SerializedName("label")
		private Integer label;
		
		@SerializedName("markType")
		private Integer markType;
		
		@SerializedName("markTypeValue")
		private Integer markTypeValue;
		
		@SerializedName("note")
		private Integer note;
		
		@SerializedName("planning")
		private Integer planning;
		
		@SerializedName("planningSection")
		private Integer planningSection;
		
		@SerializedName("planningSectionActivity")
		private Integer planningSectionActivity;
		
		@SerializedName("planningUnit")
		private Integer planningUnit;
		
		@SerializedName("rubric")
		private Integer rubric;
		
		@SerializedName("rubricColumn")
		private Integer rubricColumn;
		
		@SerializedName("rubricMark")
		private Integer rubricMark;
		
		@SerializedName("rubricRow")
		private Integer rubricRow;
		
		@SerializedName("rubricValue")
		private Integer rubricValue;
		
		@SerializedName("seat")
		private Integer seat;
		
		@SerializedName("seatingPlan")
		private Integer seatingPlan;
		
		@SerializedName("student")
		private Integer student;
		
		@SerializedName("studentGroup")
		private Integer studentGroup;
		
		@SerializedName("tab")
		private Integer tab;
		
		@SerializedName("valueRange")
		private Integer valueRange;
		
		@SerializedName("columnValueExt")
		private Integer columnValueExt;
		
		@SerializedName("skillGroup")
		private Integer skillGroup;
		
		@SerializedName("skill")
		private Integer skill;
		
		@SerializedName("standardGroup")
		private Integer standardGroup;
		
		@SerializedName("standard")
		private Integer standard;
		
		@SerializedName("standardSkill")
		private Integer standardSkill;
		
		@SerializedName("groupSkill")
		private Integer groupSkill;
		
		@SerializedName("groupStandard")
		private Integer groupStandard;
		
		@SerializedName("columnConfigSkill")
		private Integer columnConfigSkill;
		
		@SerializedName("columnConfigStandard")
		private Integer columnConfigStandard;
		
		@SerializedName("rubricRowSkill")
		private Integer rubricRowSkill;
		
		@SerializedName("rubricRowStandard")
		private Integer rubricRowStandard;
		
		@SerializedName("workGroup")
		private Integer workGroup;
		
		@SerializedName("workGroupStudentGroup")
		private Integer workGroupStudentGroup;

		@SerializedName("studentExternal")
		private Integer studentExternal;
		
		@SerializedName("groupExternal")
		private Integer groupExternal;
		
		@SerializedName("studentGroupExternal")
		private Integer studentGroupExternal;
		
		@SerializedName("columnConfigExternal")
		private Integer columnConfigExternal;
		
		@SerializedName("folder")
		private Integer folder;

		/**
		 * Private, so only code inside SynchronizationCounters can call it with new. None of the
		 * shown code assigns the fields, so their values come from deserialization through the
		 * SerializedName keys.
		 */
		private Counters() {
		}

		/**
		 * Rounds each category up to whole pages on its own and sums the results. Example:
		 * pageSize 50.0, student 120, group 3, note 0, all others null. Student gives ceil(2.4) =
		 * 3, group gives ceil(0.06) = 1, and note is skipped, for 4 pages. Pooling the counts
		 * would give ceil(123 / 50) = 3, so the per-category rounding is what makes a partial page
		 * in each category cost a page.
		 */
		public int getNumberOfPages(Double pageSize){
			
			// Stays 0 when every count is null or not positive, so an empty response needs no
			// pages.
			int numberOfPages = 0;
			
			// Each block follows the same pattern. The null check guards the unboxing, and values
			// of zero or below are skipped. The count is cast to double so the division does not
			// truncate: integer 120 / 50 would give 2 before the ceil. A null pageSize throws
			// NullPointerException at the first positive count. A zero pageSize makes the quotient
			// infinite, which the int cast turns into Integer.MAX_VALUE.
			if(colorRange != null && colorRange > 0){
				numberOfPages += (int)Math.ceil((double)colorRange / (double)pageSize);
			}
			
			if(columnValue != null && columnValue > 0){
				numberOfPages += (int)Math.ceil((double)columnValue / (double)pageSize);
			}
			
			if(columnConfig != null && columnConfig > 0){
				numberOfPages += (int)Math.ceil((double)columnConfig / (double)pageSize);
			}
			
			if(conditionalValue != null && conditionalValue > 0){
				numberOfPages += (int)Math.ceil((double)conditionalValue / (double)pageSize);
			}
			
			if(event != null && event > 0){
				numberOfPages += (int)Math.ceil((double)event / (double)pageSize);
			}
			
			if(file != null && file > 0){
				numberOfPages += (int)Math.ceil((double)file / (double)pageSize);
			}
			
			if(fileRelation != null && fileRelation > 0){
				numberOfPages += (int)Math.ceil((double)fileRelation / (double)pageSize);
			}
			
			if(group != null && group > 0){
				numberOfPages += (int)Math.ceil((double)group / (double)pageSize);
			}
			
			if(groupLesson != null && groupLesson > 0){
				numberOfPages += (int)Math.ceil((double)groupLesson / (double)pageSize);
			}
			
			if(holiday != null && holiday > 0){
				numberOfPages += (int)Math.ceil((double)holiday / (double)pageSize);
			}
			
			if(label != null && label > 0){
				numberOfPages += (int)Math.ceil((double)label / (double)pageSize);
			}
			
			if(markType != null && markType > 0){
				numberOfPages += (int)Math.ceil((double)markType / (double)pageSize);
			}
			
			if(markTypeValue != null && markTypeValue > 0){
				numberOfPages += (int)Math.ceil((double)markTypeValue / (double)pageSize);
			}
			
			if(note != null && note > 0){
				numberOfPages += (int)Math.ceil((double)note / (double)pageSize);
			}
			
			if(planning != null && planning > 0){
				numberOfPages += (int)Math.ceil((double)planning / (double)pageSize);
			}
			
			if(planningSection != null && planningSection > 0){
				numberOfPages += (int)Math.ceil((double)planningSection / (double)pageSize);
			}
			
			if(planningSectionActivity != null && planningSectionActivity > 0){
				numberOfPages += (int)Math.ceil((double)planningSectionActivity / (double)pageSize);
			}
			
			if(planningUnit != null && planningUnit > 0){
				numberOfPages += (int)Math.ceil((double)planningUnit / (double)pageSize);
			}
			
			if(rubric != null && rubric > 0){
				numberOfPages += (int)Math.ceil((double)rubric / (double)pageSize);
			}
			
			if(rubricColumn != null && rubricColumn > 0){
				numberOfPages += (int)Math.ceil((double)rubricColumn / (double)pageSize);
			}
			
			if(rubricMark != null && rubricMark > 0){
				numberOfPages += (int)Math.ceil((double)rubricMark / (double)pageSize);
			}
			
			if(rubricRow != null && rubricRow > 0){
				numberOfPages += (int)Math.ceil((double)rubricRow / (double)pageSize);
			}
			
			if(rubricValue != null && rubricValue > 0){
				numberOfPages += (int)Math.ceil((double)rubricValue / (double)pageSize);
			}
			
			// seatingPlan comes before seat here, unlike the field order. Addition does not depend
			// on order, so the total is the same.
			if(seatingPlan != null && seatingPlan > 0){
				numberOfPages += (int)Math.ceil((double)seatingPlan / (double)pageSize);
			}
			
			if(seat != null && seat > 0){
				numberOfPages += (int)Math.ceil((double)seat / (double)pageSize);
			}
			
			if(student != null && student > 0){
				numberOfPages += (int)Math.ceil((double)student / (double)pageSize);
			}
			
			if(studentGroup != null && studentGroup > 0){
				numberOfPages += (int)Math.ceil((double)studentGroup / (double)pageSize);
			}
			
			if(tab != null && tab > 0){
				numberOfPages += (int)Math.ceil((double)tab / (double)pageSize);
			}
			
			if(valueRange != null && valueRange > 0){
				numberOfPages += (int)Math.ceil((double)valueRange / (double)pageSize);
			}
			
			if(columnValueExt != null && columnValueExt > 0){
				numberOfPages += (int)Math.ceil((double)columnValueExt / (double)pageSize);
			}
			
			if(skillGroup != null && skillGroup > 0){
				numberOfPages += (int)Math.ceil((double)skillGroup / (double)pageSize);
			}
			
			if(skill != null && skill > 0){
				numberOfPages += (int)Math.ceil((double)skill / (double)pageSize);
			}
			
			if(standardGroup != null && standardGroup > 0){
				numberOfPages += (int)Math.ceil((double)standardGroup / (double)pageSize);
			}
			
			if(standard != null && standard > 0){
				numberOfPages += (int)Math.ceil((double)standard / (double)pageSize);
			}
			
			if(standardSkill != null && standardSkill > 0){
				numberOfPages += (int)Math.ceil((double)standardSkill / (double)pageSize);
			}
			
			if(groupSkill != null && groupSkill > 0){
				numberOfPages += (int)Math.ceil((double)groupSkill / (double)pageSize);
			}
			
			if(groupStandard != null && groupStandard > 0){
				numberOfPages += (int)Math.ceil((double)groupStandard / (double)pageSize);
			}
			
			if(columnConfigSkill != null && columnConfigSkill > 0){
				numberOfPages += (int)Math.ceil((double)columnConfigSkill / (double)pageSize);
			}
			
			if(columnConfigStandard != null && columnConfigStandard > 0){
				numberOfPages += (int)Math.ceil((double)columnConfigStandard / (double)pageSize);
			}
			
			if(rubricRowSkill != null && rubricRowSkill > 0){
				numberOfPages += (int)Math.ceil((double)rubricRowSkill / (double)pageSize);
			}
			
			if(rubricRowStandard != null && rubricRowStandard > 0){
				numberOfPages += (int)Math.ceil((double)rubricRowStandard / (double)pageSize);
			}
			
			if(workGroup != null && workGroup > 0){
				numberOfPages += (int)Math.ceil((double)workGroup / (double)pageSize);
			}
			
			if(workGroupStudentGroup != null && workGroupStudentGroup > 0){
				numberOfPages += (int)Math.ceil((double)workGroupStudentGroup / (double)pageSize);
			}

			// The external categories are paged exactly like the others and add to the same total.
			if(studentExternal != null && studentExternal > 0){
				numberOfPages += (int)Math.ceil((double)studentExternal / (double)pageSize);
			}

			if(groupExternal != null && groupExternal > 0){
				numberOfPages += (int)Math.ceil((double)groupExternal / (double)pageSize);
			}

			if(studentGroupExternal != null && studentGroupExternal > 0){
				numberOfPages += (int)Math.ceil((double)studentGroupExternal / (double)pageSize);
			}

			if(columnConfigExternal != null && columnConfigExternal > 0){
				numberOfPages += (int)Math.ceil((double)columnConfigExternal / (double)pageSize);
			}

			if(folder != null && folder > 0){
				numberOfPages += (int)Math.ceil((double)folder / (double)pageSize);
			}

			// The total is a plain int sum with no cap, built from the per-category page counts
			// above.
			return numberOfPages;
		}
	}
	
	/**
	 * Each count getter returns the raw Integer from Counters. That can be null when the key was
	 * absent, and zero or negative values come back unchanged, unlike getNumberOfPages, which
	 * skips them. Each getter throws NullPointerException when counters is null.
	 */
	public Integer getColorRangeCount(){
		return this.getCounters().colorRange;
	}
	
	public Integer getColumnConfigCount(){
		return this.getCounters().columnConfig;
	}
	
	public Integer getColumnValueCount(){
		return this.getCounters().columnValue;
	}
	
	public Integer getColumnValueExtCount(){
		return this.getCounters().columnValueExt;
	}
	
	public Integer getConditionalValueCount(){
		return this.getCounters().conditionalValue;
	}
	
	public Integer getEventCount(){
		return this.getCounters().event;
	}

	public Integer getFileCount(){
		return this.getCounters().file;
	}

	public Integer getFileRelationCount(){
		return this.getCounters().fileRelation;
	}

	public Integer getGroupCount(){
		return this.getCounters().group;
	}

	public Integer getGroupLessonsCount(){
		return this.getCounters().groupLesson;
	}

	public Integer getHolidayCount(){
		return this.getCounters().holiday;
	}

	public Integer getLabelCount(){
		return this.getCounters().label;
	}

	public Integer getMarkTypeCount(){
		return this.getCounters().markType;
	}

	public Integer getMarkTypeValueCount(){
		return this.getCounters().markTypeValue;
	}

	public Integer getNoteCount(){
		return this.getCounters().note;
	}

	public Integer getPlanningCount(){
		return this.getCounters().planning;
	}

	public Integer getPlanningSectionCount(){
		return this.getCounters().planningSection;
	}

	public Integer getPlanningSectionActivityCount(){
		return this.getCounters().planningSectionActivity;
	}

	public Integer getPlanningUnitCount(){
		return this.getCounters().planningUnit;
	}

	public Integer getRubricCount(){
		return this.getCounters().rubric;
	}

	public Integer getRubricColumnCount(){
		return this.getCounters().rubricColumn;
	}
	
	public Integer getRubricMarkCount(){
		return this.getCounters().rubricMark;
	}
	public Integer getRubricRowCount(){
		return this.getCounters().rubricRow;
	}
	
	public Integer getRubricValueCount(){
		return this.getCounters().rubricValue;
	}
	public Integer getSeatCount(){
		return this.getCounters().seat;
	}
	public Integer getSeatingPlanCount(){
		return this.getCounters().seatingPlan;
	}
	
	public Integer getStudentCount(){
		return this.getCounters().student;
	}
	
	public Integer getStudentGroupCount(){
		return this.getCounters().studentGroup;
	}
	
	public Integer getTabCount(){
		return this.getCounters().tab;
	}
	
	public Integer getValueRangeCount(){
		return this.getCounters().valueRange;
	}
	
	public Integer getSkillGroupCount(){
		return this.getCounters().skillGroup;
	}
	
	public Integer getSkillCount(){
		return this.getCounters().skill;
	}
	
	public Integer getStandardGroupCount(){
		return this.getCounters().standardGroup;
	}
	
	public Integer getStandardCount(){
		return this.getCounters().standard;
	}
	
	public Integer getStandardSkillCount(){
		return this.getCounters().standardSkill;
	}
	
	public Integer getGroupSkillCount(){
		return this.getCounters().groupSkill;
	}
	
	public Integer getGroupStandardCount(){
		return this.getCounters().groupStandard;
	}
	
	public Integer getColumnConfigSkillCount(){
		return this.getCounters().columnConfigSkill;
	}
	
	public Integer getColumnConfigStandardCount(){
		return this.getCounters().columnConfigStandard;
	}
	
	public Integer getRubricRowSkillCount(){
		return this.getCounters().rubricRowSkill;
	}
	
	public Integer getRubricRowStandardCount(){
		return this.getCounters().rubricRowStandard;
	}

	public Integer getWorkGroupCount(){
		return this.getCounters().workGroup;
	}

	public Integer getWorkGroupStudentGroupCount(){
		return this.getCounters().workGroupStudentGroup;
	}

	public Integer getStudentExternalCount(){
		return this.getCounters().studentExternal;
	}

	public Integer getGroupExternalCount(){
		return this.getCounters().groupExternal;
	}

	public Integer getStudentGroupExternalCount(){
		return this.getCounters().studentGroupExternal;
	}

	public Integer getColumnConfigExternalCount(){
		return this.getCounters().columnConfigExternal;
	}

	public Integer getFolderCount(){
		return this.getCounters().folder;
	}


	/**
	 * Returns null when the response held no data entry. Every list getter below then throws
	 * NullPointerException.
	 */
	public SharedData getData() {
		return data;
	}	

	/**
	 * Returns the list stored in SharedData itself rather than a new one, so changes made by the
	 * caller show up in this object. The result is null when the groups key was absent.
	 */
	public ArrayList<String> getGroupsData(){
		return this.getData().groups;
	}
	
	public ArrayList<String> getMarkTypesData(){
		return this.getData().markTypes;
	}

	public ArrayList<String> getRubricsData(){
		return this.getData().rubrics;
	}

	public ArrayList<String> getFilesData(){
		return this.getData().files;
	}
	
	public ArrayList<String> getSkillGroupsData(){
		return this.getData().skillGroups;
	}
	
	public ArrayList<String> getStandardGroupsData(){
		return this.getData().standardGroups;
	}
	
	/**
	 * Behaves like the other list getters: the list comes straight from SharedData, and null means
	 * the archivedGroups key was absent.
	 */
	public ArrayList<String> getArchivedGroupsData(){
		return this.getData().archivedGroups;
	}
	
	/**
	 * Holds the string lists read from the data object. Each SerializedName equals its field name.
	 * No serialVersionUID is declared here, so Java serialization computes one from the class
	 * shape, and that value changes whenever the fields change.
	 */
	private class SharedData implements Serializable{
		
		@SerializedName("groups")
		private ArrayList<String> groups;
		
		@SerializedName("markTypes")
		private ArrayList<String> markTypes;
		
		@SerializedName("rubrics")
		private ArrayList<String> rubrics;
		
		@SerializedName("files")
		private ArrayList<String> files;
		
		@SerializedName("skillGroups")
		private ArrayList<String> skillGroups;
		
		@SerializedName("standardGroups")
		private ArrayList<String> standardGroups;
		
		@SerializedName("archivedGroups")
		private ArrayList<String> archivedGroups;
	}
}
