package com.melsavik.model;

import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.TabConfiguration;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The session field is transient, so Java serialization does not restore it. A deserialized Group
 * has no session until one is set, and the query-based cases of canAddStudents then count no
 * students.
 */
public class Group extends AdditioSuperClass<Group> implements Serializable {

    private Boolean migrated_6_0;
    private List<StudentGroup> studentGroupList;
    private List<GroupSkill> groupKeySkillList;
    private List<GroupSkill> groupSpecificSkillList;
    private List<GroupStandard> groupStandardList;
    private transient DaoSession daoSession;

    /**
     * Syncs this group's key-skill links with skillList and returns the links it deleted. Skills
     * with a null id are ignored. An empty list deletes every existing key-skill link.
     */
    public List<GroupSkill> manageKeySkills(DaoSession daoSession, List<Skill> skillList) {
        GroupSkillDao groupSkillDao  = daoSession.getGroupSkillDao();

        List<GroupSkill> removedGroupSkillList = new ArrayList<>();

        // Resetting makes the getter re-read links from the database instead of returning a cached
        // list.
        resetGroupKeySkillList();
        List<GroupSkill> groupKeySkills = getGroupKeySkillList();
        List<GroupSkill> selectedGroupKeySkill = new ArrayList<>();
        Boolean skipUpdateColumnValuesForCalculate = false;
        int newGroupSkillCount = 0;

        for (Skill skill : skillList) {
    		Long skillId = skill.getId();
            if (skillId != null) {
                // Only non-deleted links of this group and skill count, and the first one found is
                // reused.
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
                        // Position counts only the columns created in this call, so the first new
                        // column gets 0 and the second gets 1, whatever columns already exist.
                        columnConfig.setPosition(newGroupSkillCount);
                        columnConfig.setVirtualMarkTypeType(26);
                        columnConfig.setIsCalculatedColumn(true);
                        // The column is inserted first so it has a row id before its values and
                        // the link are created. Recalculation and colours run only after both
                        // exist.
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

                        // Type 0 is not 1, so the previous skill column is used as the template.
                        setStandardsSkillsConditionalColors(columnConfig, daoSession, 0);
                    } else {
                        // Groups not migrated get only the link row, with no column, values or
                        // colours.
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
        

        // Removal is skipped only when no link was created and the selected count equals the
        // existing count. Otherwise every existing key-skill link whose id is not among the
        // selected links is deleted and added to the returned list.
        if (!(groupKeySkills.size() == selectedGroupKeySkill.size() && newGroupSkillCount == 0)) {
            for (GroupSkill groupKeySkill : groupKeySkills) {
                Boolean removeGroupSkill = true;
                for (GroupSkill selectedKeySkill : selectedGroupKeySkill) {
                    // Links created above got their id on insert, so a null id can never match.
                    if (selectedKeySkill.getId() != null) {
                        if (selectedKeySkill.getId().equals(groupKeySkill.getId())) {
                            removeGroupSkill = false;
                            break;
                        }
                    }
                }

                if (removeGroupSkill) {
                    groupSkillDao.delete(groupKeySkill);
                    removedGroupSkillList.add(groupKeySkill);
                }
            }
        }

        // Reset again so later readers see the links inserted and deleted above.
        resetGroupKeySkillList();
        return removedGroupSkillList;
    }

    /**
     * Same sync as manageKeySkills, but for specific skills, using the specific-skill tab and
     * colour type 2.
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
                        columnConfig.setVirtualMarkTypeType(26);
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

                        // Type 2 is not 1, so the previous skill column is used as the template.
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
        

        // Removal is skipped only when no link was created and the selected count equals the
        // existing count. Otherwise every existing specific-skill link whose id is not among the
        // selected links is deleted and added to the returned list.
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
     * Gives a new standard or skill column the settings of the previous column of the same kind in
     * its tab. Type 1 looks up the previous standard column and any other type the previous skill
     * column. With no previous column and conditional colours disabled, nothing is written.
     */
    public void setStandardsSkillsConditionalColors(ColumnConfig columnConfig, DaoSession daoSession, int columnConfigType) {
        /**
         * Copiar los colores si hay 
         * o
         * Poner los colores por defecto
         */
        ColumnConfig previousStandardSkillColumnConfig = null;
        Tab tab = columnConfig.getTab();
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
                // A previous column without colour ranges falls back to the defaults.
                if (previousStandardSkillColumnConfig.getColorRangeList().size() > 0) {
                    for (ColorRange colorRange : previousStandardSkillColumnConfig.getColorRangeList()) {
                        // The range is cloned and repointed so the previous column keeps its own
                        // ranges.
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
                // A null setting on the previous column leaves the new column's own value in
                // place.
                columnConfig.setUseRoundedValueInFormula(previousStandardSkillColumnConfig.getUseRoundedValueInFormula());
            }
            if (previousStandardSkillColumnConfig.getRoundingMode() != null) {
                columnConfig.setRoundingMode(previousStandardSkillColumnConfig.getRoundingMode());
            }
            if (previousStandardSkillColumnConfig.getRoundingDecimal() != null) {
                columnConfig.setRoundingDecimal(previousStandardSkillColumnConfig.getRoundingDecimal());
            }

            LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();
            // Resetting makes the column re-read its value ranges after the clones below are
            // inserted.
            columnConfig.resetValueRangeList();
            List<ValueRange> valueRangeList = previousStandardSkillColumnConfig.getValueRangeList();
            for (int i = 0; i < valueRangeList.size(); i++) {
                // Starter users get only the first three value ranges. For example, a previous
                // column with five ranges gives the new column ranges 0, 1 and 2.
                if (!loginAndLicenseManager.userIsStarter() || (loginAndLicenseManager.userIsStarter() && i < 3)) {
                    ValueRange clonedValueRange = valueRangeList.get(i).clone();
                    clonedValueRange.setColumnConfig(columnConfig);
                    valueRangeDao.insert(clonedValueRange);
                }
            }

            // Persists the copied rounding settings. The cloned ranges were already inserted on
            // their own.
            columnConfig.update();
        }
    }

    /**
     * Inserts four background bands over 0 to 10, at positions 0 to 3: [0,5), [5,7), [7,9) and
     * [9,10]. Only the last band includes its upper bound, so 10 is coloured and every value in
     * range falls in exactly one band.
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
     * Matches titles case-insensitively and returns the first match, or null when no tab matches.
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

    public boolean isReadOnly() {
        Integer role = getRole();
        // role 3 = read-only access
        return role != null && role == 3;
    }

    public class StudentGroupsComparator implements Comparator<StudentGroup> {
        @Override
        public int compare(StudentGroup o1, StudentGroup o2) {
            // Orders by position. Ties are broken by guid only when both guids are non-null;
            // otherwise the two compare as equal.
            int result = o1.getPosition().compareTo(o2.getPosition());

            if (result == 0 && o1.getGuid() != null && o2.getGuid() != null) {
                result = o1.getGuid().compareTo(o2.getGuid());
            }
            return result;
        }
    }

    /**
     * A null flag is treated as not migrated.
     */
    public Boolean isMigrated_6_0() {
        return migrated_6_0 != null ? migrated_6_0 : false;
    }

    public Boolean hasAnyStudentGroupBaseId() {
        Boolean hasAnyStudentGroupBaseId = false;
        // A detached entity reports false without reading its student groups. Otherwise the loop
        // stops at the first student group with a base id.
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
     * Same as the three-argument form with no second group to check.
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
    	// Returns 0 when the students fit, -1 when the total would pass the limit, and -2 when
    	// case 1 is refused. The number to add counts only students not already in this group.
    	Integer numberOfStudentsToAdd = 0;
    	Integer result = 0;

    	switch (manageAction) {
        case 0: // COPY
            // With no list, COPY counts as adding one student.
            numberOfStudentsToAdd = (students == null) ? 1 : students.size();
            break;

        case 1: { // USE_EXISTING_CLASS_LIST
            // Case 1 is refused when this group already has a student group with a base id, or
            // when the other group has one. The count then stays 0.
            if (getStudentGroupList().size() > 0 && hasAnyStudentGroupBaseId()) {
            	result = -2;
        	} else if (group != null && group.hasAnyStudentGroupBaseId()) {
        		result = -2;            		
        	} else {
        		// Entries that are not Student objects are skipped, and students already in this
        		// group are not counted.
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
        	for (Object object : students) {
        		Student student = object instanceof Student ? (Student) object : null;

        		// Without a session nothing is counted here, so only the existing size is checked.
        		if (student != null && daoSession != null) {
            		QueryBuilder<Student> studentQueryBuilder = daoSession.getStudentDao().queryBuilder();
            		studentQueryBuilder.where(
                            StudentDao.Properties.Name.eq(student.getName()),
                            StudentDao.Properties.Surname.eq(student.getSurname())
                    );
            			        			
                    // A stored student with the same name and surname counts only if it is not yet
                    // in this group. No match counts as a new student.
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
        	for (Object object : students) {
        		Student student = object instanceof Student ? (Student) object : null;

        		if (student != null && daoSession != null) {
            		QueryBuilder<Student> studentQueryBuilder = daoSession.getStudentDao().queryBuilder();
            		studentQueryBuilder.where(
                            StudentDao.Properties.Ident.eq(student.getIdent())
                    );
            			        			
                    // A stored student with the same ident counts only if it is not yet in this
                    // group. No match counts as a new student.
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
        	for (Object object : students) {
        		Student student = object instanceof Student ? (Student) object : null;

        		if (student != null && daoSession != null) {
            		QueryBuilder<Student> studentQueryBuilder = daoSession.getStudentDao().queryBuilder();
            		// Matching here needs name, surname and ident to agree together.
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
        // An unknown action adds nothing, so only the existing size is checked.
        default:
            break;
        }

        // The group limit is 150 students in total, so 148 existing plus 3 to add gives 151 and
        // returns -1, while 147 plus 3 is allowed. This check runs after the switch, so a -2 from
        // case 1 becomes -1 when the group already holds more than 150.
        if (getStudentGroupList().size() + numberOfStudentsToAdd > 150) {
            result = -1;
        }

        return result;
    }

    public List<ColumnConfig> getGroupKeySkillColumnConfigList() {
        resetGroupSkillList();
        List<GroupSkill> groupSkillList = getGroupKeySkillList();
        // Sorts the fetched list in place, and the returned columns follow that order.
        Collections.sort(groupSkillList, GroupSkill.comparator);
        List<ColumnConfig> columnConfigList = new ArrayList<>();

        for (GroupSkill groupSkill : groupSkillList) {
            columnConfigList.add(groupSkill.getColumnConfig());
        }

        return columnConfigList;
    }

    public List<ColumnConfig> getGroupSpecificSkillColumnConfigList () {
        resetGroupSpecificSkillList();
        List<GroupSkill> groupSkillList = getGroupSpecificSkillList();
        // Sorts the fetched list in place, and the returned columns follow that order.
        Collections.sort(groupSkillList, GroupSkill.comparator);
        List<ColumnConfig> columnConfigList = new ArrayList<>();

        for (GroupSkill groupSkill : groupSkillList) {
            columnConfigList.add(groupSkill.getColumnConfig());
        }

        return columnConfigList;
    }

    public List<ColumnConfig> getGroupStandardColumnConfigList () {
        resetGroupStandardList();
        List<GroupStandard> groupStandardList = getGroupStandardList();
        // Sorts the fetched list in place, and the returned columns follow that order.
        Collections.sort(groupStandardList, GroupStandard.comparator);
        List<ColumnConfig> columnConfigList = new ArrayList<>();

        for (GroupStandard groupStandard : groupStandardList) {
            columnConfigList.add(groupStandard.getColumnConfig());
        }

        return columnConfigList;
    }
}
