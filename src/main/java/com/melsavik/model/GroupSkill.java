/*
 * Persists the link between a group and a skill, optionally tied to a column config. It also
 * computes a student's weighted mark for that skill in the group. The to-one getters load the
 * group, skill and column config through the attached DaoSession and cache each one against the
 * foreign key it was loaded for. delete, resurrect and hardDelete cascade to related rows. The
 * sync hooks translate between local ids and the guid fields. getStudentGroupValue feeds three
 * sources into one shared GroupStandardSkillConfiguration accumulator: columns linked to the
 * skill, rubric rows linked to the skill, and group standards whose standard is linked to the
 * skill. GroupStandard's add methods update that same accumulator. Nearly every method besides the
 * plain accessors needs __setDaoSession to have been called first.
 */
package com.melsavik.model;

import android.content.Context;
import android.text.TextUtils;

import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AssociatedColumnsStandardSkillHelper;
import com.melsavik.helper.TabConfiguration;
import com.melsavik.helper.logs.PersistentLogger;
import com.melsavik.synchronization.Synchronization;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entity for one group-to-skill row, plugged into the shared base class's sync and delete contract
 * through the overridden accessors and hooks below.
 */
public class GroupSkill extends AdditioSuperClass<GroupSkill> implements Serializable {

	//Attributes
	private Long id;
	/**
	 * Foreign key to the group; setGroup keeps it in step with the cached group object.
	 */
	private Long groupId;
	private Long skillId;
	private String guid;
	/**
	 * Sync bookkeeping exposed through the base-class accessors; of these fields,
	 * updateFieldsFromEntity copies only deleted from an incoming item.
	 */
	private Integer counterLastupdate;
	private Integer deleted;
	private Date updatedAt;
	//columnConfig
	private Long columnConfigId;
	private Group group;
	/**
	 * Records which groupId the cached group was loaded for; getGroup reloads whenever this
	 * differs from groupId, and the skill and columnConfig key fields below work the same way.
	 */
	private Long group__resolvedKey;
	private Skill skill;
	private Long skill__resolvedKey;
	private ColumnConfig columnConfig;
	private Long columnConfig__resolvedKey;
	
	
	//Extra variables
	private String skillGuid;
	/**
	 * Not set by any constructor; updateRelationsGuid fills these, and updateRelationsFromEntity
	 * reads them from an incoming item to find local ids.
	 */
	private String groupGuid;
	private String columnConfigGuid;
	

	/** Used for active entity operations. */
	private transient GroupSkillDao myDao;

	/**
	 * Null while the entity is detached; the relation getters, update, refresh and the delete
	 * family all throw DaoException in that state.
	 */
	private transient DaoSession daoSession;
	
	//Comparators
	public static Comparator<GroupSkill> comparator = new Comparator<GroupSkill>() {
 
		// Orders by the skill's group id, then by the skill's position; if either side lacks a
		// skill, a group id or a position, the pair compares as equal. Each getSkill call may
		// query the database and throws if the entity is detached.
		@Override
		public int compare(GroupSkill o1, GroupSkill o2) {
			 
			int compare = 0;
			if (o1.getSkill() != null && o2.getSkill() != null && o1.getSkill().getSkillGroupId() != null && o2.getSkill().getSkillGroupId() != null && o1.getSkill().getPosition() != null && o2.getSkill().getPosition() != null ) {
				if(o1.getSkill().getSkillGroupId().compareTo(o2.getSkill().getSkillGroupId()) != 0){
					compare = o1.getSkill().getSkillGroupId().compareTo(o2.getSkill().getSkillGroupId());
				}else{
					compare = o1.getSkill().getPosition().compareTo(o2.getSkill().getPosition());
				}
		 	}else{
		 		compare = 0;
		 	}
			
			return compare; 
		}
	};

	public GroupSkill() {
	}

	public GroupSkill(Long id) {
		this.id = id;
	}

	/**
	 * Full-column constructor; the relation objects and guid fields stay unset until the getters
	 * or the sync methods fill them.
	 */
	public GroupSkill(Long id, Long groupId, Long skillId, String guid, Integer counterLastupdate, Integer deleted, Date updatedAt, Long columnConfigId) {
		this.id = id;
		this.groupId = groupId;
		this.skillId = skillId;
		this.guid = guid;
		this.counterLastupdate = counterLastupdate;
		this.deleted = deleted;
		this.updatedAt = updatedAt;
		this.columnConfigId = columnConfigId;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		// myDao is derived from the session, so passing null detaches the entity for update,
		// refresh and the delete family.
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getGroupSkillDao() : null;
	}

	@Override
	public Long getId() {
		return this.id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Long getGroupId() {
		return this.groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public Long getSkillId() {
		return this.skillId;
	}

	public void setSkillId(Long skillId) {
		this.skillId = skillId;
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

	
	public Long getColumnConfigId() {
		return this.columnConfigId;
	}

	public void setColumnConfigId(Long columnConfigId) {
		this.columnConfigId = columnConfigId;
	}
	

	/** To-one relationship, resolved on first access. */
	public Group getGroup() {
		// Reloads when nothing is cached yet or groupId changed since the last load. For example,
		// if the group was cached for id 5 and groupId is now 7, it loads 7. With a null groupId
		// the resolved key stays null, so the load repeats on every call.
		Long __key = this.groupId;
		if (group__resolvedKey == null || !group__resolvedKey.equals(__key)) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			GroupDao targetDao = daoSession.getGroupDao();
			Group groupNew = targetDao.load(__key);
			// The load runs outside the lock; the lock only keeps the cached object and its key
			// assigned as a pair.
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
			// Setting the resolved key to the new id marks the object as already loaded, so the
			// next getGroup returns it without a query; a null group clears both id and key.
			groupId = (group == null) ? null : group.getId();
			group__resolvedKey = groupId;
		}
	}

	/** To-one relationship, resolved on first access. */
	public Skill getSkill() {
		Long __key = this.skillId;
		if (skill__resolvedKey == null || !skill__resolvedKey.equals(__key)) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			SkillDao targetDao = daoSession.getSkillDao();
			Skill skillNew = targetDao.load(__key);
			synchronized (this) {
				skill = skillNew;
				skill__resolvedKey = __key;
			}
		}
		return skill;
	}

	public void setSkill(Skill skill) {
		synchronized (this) {
			this.skill = skill;
			// Same pairing as setGroup: the id and the resolved key are written together so
			// getSkill does not reload.
			skillId = (skill == null) ? null : skill.getId();
		    skill__resolvedKey = skillId;
		}
	}
	

	/** To-one relationship, resolved on first access. */
	public ColumnConfig getColumnConfig() {
		Long __key = this.columnConfigId;
		if (columnConfig__resolvedKey == null || !columnConfig__resolvedKey.equals(__key)) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			ColumnConfigDao targetDao = daoSession.getColumnConfigDao();
			ColumnConfig columnConfigNew = targetDao.load(__key);
			synchronized (this) {
				columnConfig = columnConfigNew;
	            columnConfig__resolvedKey = __key;
			}
		}
		return columnConfig;
	}

	public void setColumnConfig(ColumnConfig columnConfig) {
		synchronized (this) {
			this.columnConfig = columnConfig;
			// Same pairing for the column config; passing null clears the foreign key.
			columnConfigId = (columnConfig == null) ? null : columnConfig.getId();
			columnConfig__resolvedKey = columnConfigId;
		}
	}


	/** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
	public void update() {
		// Requires an attached entity, otherwise throws before touching the DAO.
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
	

	/* DON'T DELETE if there's stateLocal
	 * Metodo para borrado logico en el momento en el que el estado del objeto sea Borrado
	 * */
	@Override
	public void delete() {
				
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}		
		// The DAO delete runs before deleteRelationships, so that method's count of rows with the
		// same group and skill sees whatever state this delete leaves.
		myDao.delete(this);
		this.deleteRelationships();
	}

	/* DON'T DELETE THIS METHOD IT'S NECESARY IN TO PROCESS AFTER DOWNLOAD DATABASE
	 * Metodo para revivir objeto en el momento en el que sea descargada una base de datos que lo incluye 
	 *
	 * */
	@Override
	public void resurrect() {
		
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		
		// Reverse order to delete: related rows are revived before this row itself.
		this.resurrectRelationships();
		myDao.resurrect(this);
	}

	/* DON'T DELETE THIS METHOD, IT'S NECESARY IN TO PROCESS AFTER RECEIVE DATABASE
	 * Metodo para borrado fisico en el momento en el que se recibe una base de datos que lo incluye
	 * */
	@Override
	public void hardDelete() {
		
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		// Related rows are removed first while this.columnConfigId and daoSession are still usable
		// for the lookup.
		this.hardDeleteRelationships();
		myDao.hardDelete(this);
	}

	//put hard-delete of relations 
	@Override
	public void hardDeleteRelationships() {
		
		// Only a set columnConfigId triggers a lookup; unique() yields null when no row matches,
		// and then nothing is removed.
		if (this.columnConfigId != null) {
			
			QueryBuilder<ColumnConfig> queryBuilder = this.daoSession.getColumnConfigDao().syncQueryBuilder();
			ColumnConfig columnConfigList = queryBuilder.where(ColumnConfigDao.Properties.Id.eq(this.columnConfigId)).build().unique();
			if (columnConfigList != null) {
				ColumnConfig columnConfig = columnConfigList;
				columnConfig.hardDelete();
			}
			
		}
		
	}
	
	
	@Override
	public void deleteRelationships() {
		/*	Delete ColumnConfigSkill
		 *	Si borro todas las GroupSkills de un Group y la ultima GroupSkill con una Skill con una ColumnConfigSkill 
		 *  que se queda sin GroupSkill, entonces no hay forma tampoco de validar si el ColumnConfig de esa ColumnConfigSkill 
		 *  se queda asociado unicamente a esta, la solucion: CADA VEZ QUE MARCCO UNA GROUPSKILL COMO BORRADA 
		 *  (A la vez que se actualiza la BBDD a deleted=true) DEBERIA VALIDAR SI AL MOMENTO TIENE MAS GROUPSKILL 
		 *  CON LA SKILL CON EL SKILLID DE LA QUE SE ESTA BORRANDO - SI QUEDA ALGUNA LAS DEJO SINO LAS BORRO SIN QUE ME IMPORTE
		 */
		if ((this.getGroupId()!= null && this.getSkillId() != null) && this.daoSession.getGroupSkillDao().queryBuilder()
				.where(GroupSkillDao.Properties.GroupId.eq(this.getGroupId()),
						GroupSkillDao.Properties.SkillId.eq(this.getSkillId() ) ).build().list().size()==0) {
		
			List<ColumnConfigSkill> columnConfigSkillList = this.getColumnConfigSkills();
			for (ColumnConfigSkill columnConfigSkill : columnConfigSkillList) {
				columnConfigSkill.delete();
			}
			
		}
		
		// Delete ColumnConfig
		if (this.getColumnConfig() != null) {
			this.getColumnConfig().delete();
		}
	}

	@Override
	public void resurrectRelationships() {
		
		//ColumnConfig
		if (this.columnConfigId != null) {
			
			// Looks the column config up by id and revives it with resurrect(true); a missing row
			// is silently skipped.
			QueryBuilder<ColumnConfig> queryColumnConfig = this.daoSession.getColumnConfigDao().syncQueryBuilder();
			ColumnConfig queryList = queryColumnConfig.where(ColumnConfigDao.Properties.Id.eq(this.columnConfigId)).build().unique();
			if (queryList != null) {
				ColumnConfig columnConfig = queryList;
				columnConfig.resurrect(true);
			}	
		}	
	}
	
	/**
	 * Revives the linked skill if it is marked deleted (flag 1). The skill's deleted value must be
	 * non-null because the comparison unboxes it. No row means nothing is done.
	 */
	public void reviewIntegrity() {
		
		//Skill
		List<Skill> skillList = this.daoSession.getSkillDao().syncQueryBuilder().where(SkillDao.Properties.Id.eq(this.skillId)).build().list();
		if (skillList.size() > 0) {
			Skill skill = skillList.get(0);
			//Resurrect Skill
			if (skill.getDeleted() == 1) {
				skill.resurrect();
			}
		}
	}
	
	// put any entity specific logic here
	@Override
	public <S extends AdditioBaseDao<GroupSkill, Long>> S getEntityDao(DaoSession daoSession) {
		// Unchecked cast: the caller's type parameter must match GroupSkillDao.
		return (S) daoSession.getGroupSkillDao();
	}


	@Override
	public GroupSkillDao getDao(Context context) {
		// The application object must be an AppCommons, otherwise the cast throws
		// ClassCastException.
		return ((AppCommons) context.getApplicationContext()).getDaoSession().getGroupSkillDao();
	}
	
	public ArrayList<GroupStandard> getGroupStandards() {
		// Raw suffix after greenDAO's SELECT on the GroupStandard table aliased T, joined to
		// STANDARD_SKILL on standard id. The ids are concatenated, so with skillId 12 and groupId
		// 3 the filters read "= 12" and "= 3"; a null id becomes "= null", which SQL never
		// matches. A group standard appears once per matching non-deleted StandardSkill row.
		String sql = " INNER JOIN STANDARD_SKILL SS ON ("
				+ " SS." + StandardSkillDao.Properties.StandardId.columnName + " = T." + GroupStandardDao.Properties.StandardId.columnName 
				+ ") WHERE SS." + StandardSkillDao.Properties.SkillId.columnName + " = " + this.getSkillId() 
				+ " AND T." + GroupStandardDao.Properties.GroupId.columnName + " = " + this.getGroupId()
				+ " AND SS." + StandardSkillDao.Properties.Deleted.columnName +" = 0"
				+ " AND T." + GroupStandardDao.Properties.Deleted.columnName +" = 0";
 
		Query<GroupStandard> query = this.daoSession.getGroupStandardDao().queryRawCreate(sql);
		return  new ArrayList<>(query.list());
	}
	
	public StandardSkill getStandardSkill(final DaoSession mDaoSession, Long standardId, Long skillId) {

		StandardSkill returnValue = null;

		// Returns the first non-deleted StandardSkill for the given standard and skill, or null;
		// it uses the passed session and arguments, not this entity's fields.
		QueryBuilder<StandardSkill> query = mDaoSession.getStandardSkillDao().queryBuilder().where(
				StandardSkillDao.Properties.StandardId.eq(standardId),
				StandardSkillDao.Properties.SkillId.eq(skillId),
				StandardSkillDao.Properties.Deleted.eq(0)
		);
		List<StandardSkill> skillList = query.build().list();

		if (skillList.size() > 0){
			returnValue = skillList.get(0);
		}

		return returnValue;

	}
	
	public Double getStudentGroupValue(final DaoSession session, final StudentGroup studentGroup) {
		// With allowEmptyAverage false, a skill that has no numeric values at all yields null
		// instead of 0.0.
		return getStudentGroupValue(session, studentGroup, false);
	}
	
	public Double getStudentGroupValue(final DaoSession session, final StudentGroup studentGroup, boolean allowEmptyAverage) {
		Double value = 0.0;

		// getGroup loads and caches the group here. The migrated check further down reads the
		// group field directly, so this call must come first. A non-empty trimester tab list
		// switches every lookup below to the tab-filtered queries.
		List<Map<String, Object>> tabItems = TabConfiguration.build(this.getGroup().getSkillTab()).getTrimesterTabItems();

		// Confs
		List<ColumnConfigSkill> columnConfigSkills;
		List<ColumnConfig> columnConfigUsingRubricsWithRubricRowSkills;

		if (tabItems.size() > 0) {
			PersistentLogger.log("getStudentGroupValue", "FILTERED case");
			columnConfigSkills = this.getColumnConfigSkillsFilteredByTabs(tabItems);
			columnConfigUsingRubricsWithRubricRowSkills = this.getColumnConfigUsingRubricsWithRubricRowSkillsFilteredByTabs(tabItems);
		}else{
			PersistentLogger.log("getStudentGroupValue", "DEFAULT case");
			columnConfigSkills = this.getColumnConfigSkills();
			columnConfigUsingRubricsWithRubricRowSkills = this.getColumnConfigUsingRubricsWithRubricRowSkills();
		}

		// One accumulator collects weighted sums and total weight from all three sources;
		// GroupStandard's add methods write into the same object, so they must run before the
		// final division.
		GroupStandardSkillConfiguration groupStandardSkillConfiguration = new GroupStandardSkillConfiguration(0.0, 0.0, true);

		// Column config from column config skills
		PersistentLogger.log("getStudentGroupValue", "COLUMN CONFIGS FROM COLUMN CONFIG SKILLS case");
		for (ColumnConfigSkill columnConfigSkill : columnConfigSkills) {
			this.addColumnConfigSkillStudentGroupValue(columnConfigSkill, studentGroup, groupStandardSkillConfiguration);
		}

		// Column configs using rubrics with rubric row skills
		PersistentLogger.log("getStudentGroupValue", "COLUMN CONFIGS USING RUBRICS WITH RUBRIC ROW SKILLS case");
		for (ColumnConfig columnConfig : columnConfigUsingRubricsWithRubricRowSkills) {
			this.addColumnConfigsUsingRubricWithRubricRowSkillsStudentGroupValue(columnConfig, studentGroup, groupStandardSkillConfiguration);
		}
		
		// Group standards whose standard is associated with the skill
		PersistentLogger.log("getStudentGroupValue", "GROUP STANDARDS WITH STANDARDS ASSOCIATED WITH A SKILL");
		ArrayList<GroupStandard> groupStandards = getGroupStandards();
		for (GroupStandard groupStandard : groupStandards) {
			PersistentLogger.log("getStudentGroupValue", String.format("groupStandard CODE: %s", groupStandard.getStandard().getCode()));
			StandardSkill standardSkill = this.getStandardSkill(session, groupStandard.getStandardId(), this.getSkillId());
			// Without a StandardSkill row the standard counts with weight 1.0. Note this weight is
			// a Double here, while column and rubric row weights are strings parsed later.
			Double weight = standardSkill != null ? standardSkill.getWeight() : 1.0;

			// For migrated groups each standard contributes its own computed student value once.
			// For example, a standard value of 8 with weight 2 adds 16 to the sum and 2 to the
			// total weight. A null standard value adds nothing and leaves the all-null flag
			// untouched.
			if (group.isMigrated_6_0()) {
				Double groupStandardStudentGroupValue = groupStandard.getStudentGroupValue(studentGroup, allowEmptyAverage);
				if (groupStandardStudentGroupValue != null) {

					groupStandardSkillConfiguration.setAllNumericValuesAreNull(false);

					value = groupStandardSkillConfiguration.getValue() + (groupStandardStudentGroupValue * weight);
					
					groupStandardSkillConfiguration.setValue(value);
					groupStandardSkillConfiguration.setTotalWeight(groupStandardSkillConfiguration.getTotalWeight() + 1.0 * weight);
					
				}
			} else {

				// For non-migrated groups the standard's individual columns and rubric rows are
				// added one by one, each scaled by the standard's weight.
				List<ColumnConfigStandard> columnConfigStandards;
				List<ColumnConfig> columnConfigUsingRubricsWithRubricRowStandards;

				if (tabItems.size() > 0) {
					PersistentLogger.log("getStudentGroupValue", String.format("groupStandard - FILTERED case"));
					columnConfigStandards = groupStandard.getColumnConfigStandardsFilteredByTabs(tabItems);
					columnConfigUsingRubricsWithRubricRowStandards = groupStandard.getColumnConfigUsingRubricsWithRubricRowStandardsFilteredByTabs(tabItems);
				} else {
					PersistentLogger.log("getStudentGroupValue", String.format("groupStandard - DEFAULT case"));
					columnConfigStandards = groupStandard.getColumnConfigStandards();
					columnConfigUsingRubricsWithRubricRowStandards = groupStandard.getColumnConfigUsingRubricsWithRubricRowStandards();
				}

				// Column configs proper of the group standard
				PersistentLogger.log("getStudentGroupValue", String.format("groupStandard - COLUMN CONFIGS FROM COLUMN CONFIG STANDARDS case"));
				for (ColumnConfigStandard columnConfigStandard : columnConfigStandards) {
					groupStandard.addColumnConfigStandardStudentGroupValue(columnConfigStandard, studentGroup, groupStandardSkillConfiguration, weight);
				}

				// Column configs using rubrics with rubric row standards
				PersistentLogger.log("getStudentGroupValue", String.format("groupStandard - COLUMN CONFIGS USING RUBRICS WITH RUBRIC ROW STANDARDS case"));
				for (ColumnConfig columnConfig : columnConfigUsingRubricsWithRubricRowStandards) {
					groupStandard.addColumnConfigsUsingRubricWithRubricRowStandardsStudentGroupValue(columnConfig, studentGroup, groupStandardSkillConfiguration, weight);
				}
			}
		}
		
		// If no source produced a number, the result is 0.0 or null depending on
		// allowEmptyAverage.
		if (groupStandardSkillConfiguration.getAllNumericValuesAreNull()) {
			PersistentLogger.log("getStudentGroupValue", "ALL VALUES ARE EMPTY case");
			value = allowEmptyAverage ? 0.0 : null;
		} else {
			PersistentLogger.log("getStudentGroupValue", "DEFAULT case");
			// Divides only when both the sum and the total weight are positive. For example,
			// contributions 6 with weight 1 and 9 with weight 2 give 24 / 3 = 8.0. A zero or
			// negative sum is returned undivided.
			value = groupStandardSkillConfiguration.getValue() > 0.0 && groupStandardSkillConfiguration.getTotalWeight() > 0.0 ? groupStandardSkillConfiguration.getValue() / groupStandardSkillConfiguration.getTotalWeight() : groupStandardSkillConfiguration.getValue();
		}
	
		return value;
	}

	/**
	 * Bound parameters fill the two ? placeholders in order, group id then skill id. Only the
	 * ColumnConfigSkill deleted flag is filtered; column config and tab rows are joined whatever
	 * their deleted state.
	 */
	public List<ColumnConfigSkill> getColumnConfigSkillList() {
		//Execute  a custom query
		String sql =
				" INNER JOIN " + ColumnConfigDao.TABLENAME + " CC ON "
						+ " CC." + ColumnConfigDao.Properties.Id.columnName + " = T." + ColumnConfigSkillDao.Properties.ColumnConfigId.columnName
						+ " INNER JOIN " + TabDao.TABLENAME +" TA ON "
						+ " TA."+TabDao.Properties.Id.columnName +" = CC."+ ColumnConfigDao.Properties.TabId.columnName
				+ " WHERE TA." + TabDao.Properties.GroupId.columnName + " = ? "
				+ " AND T." + ColumnConfigSkillDao.Properties.SkillId.columnName + " = ? "
				+ " AND T." + ColumnConfigSkillDao.Properties.Deleted.columnName +" = 0"
				+ " ";

		// The arguments
		Query<ColumnConfigSkill> columnConfigSkillQuery = this.daoSession.getColumnConfigSkillDao().queryRawCreate(sql,this.getGroupId(), this.getSkillId());

		return columnConfigSkillQuery.list();
	}

	/**
	 * Walks the cached object graph instead of running one query; returns an empty list when the
	 * group cannot be loaded.
	 */
	public ArrayList<ColumnConfigSkill> getColumnConfigSkills() {
		ArrayList<ColumnConfigSkill> columnConfigSkillList = new ArrayList<>();

		if (this.getGroup() != null) {
			// Resets the cached tab list so it is reloaded from the database rather than served
			// stale; the column config and skill list resets below do the same one level down.
			this.getGroup().resetTabList();
			List<Tab> tabList = this.getGroup().getTabList();

			for (Tab tab : tabList) {

				// Tabs of type 2, 3 and 4 are skipped
				if (tab.getType() == null || (tab.getType().intValue() != 2 && tab.getType().intValue() != 4 && tab.getType().intValue() != 3)) {

					tab.resetColumnConfigList();
					List<ColumnConfig> columnConfigList = tab.getAllColumnConfigList();
					
						for (ColumnConfig columnConfig : columnConfigList) {  
							columnConfig.resetColumnConfigSkillList();
							
							if (columnConfig.getColumnConfigSkillList() != null) {
								for (ColumnConfigSkill columnConfigSkill : columnConfig.getColumnConfigSkillList()) {
									// Keeps only links for this skill; links with a null skill id
									// are dropped.
									if (columnConfigSkill.getSkillId() != null && columnConfigSkill.getSkillId().equals(this.skillId)) {
										columnConfigSkillList.add(columnConfigSkill);
									}
								}
							}					
						}				
				}
			}			
		}

		return columnConfigSkillList;
	}
	
	
	@Override
	public void insertOrUpdate(final DaoSession session) {
		// A null id means the row was never stored, so it is inserted; otherwise the existing row
		// is updated.
		if (this.id != null) {
			session.getGroupSkillDao().update(this);
		} else {
			session.getGroupSkillDao().insert(this);
		}
	}

	@Override
	public void updateFieldsFromEntity(final GroupSkill item) {
		// Only the deleted flag is taken from the incoming item; relations are handled separately
		// by updateRelationsFromEntity.
		deleted = item.deleted;
	
	}

	@Override
	public List<GroupSkill> getSynchronizationList(final Synchronization mSynchronization, final String jsonSynchronization,final int syncId, final String dbProcess, final int counterLastupdate, final int counter) {
		// Parsing of the sync payload is left entirely to the Synchronization object.
		return mSynchronization.getGroupSkillList(jsonSynchronization, syncId, dbProcess, counterLastupdate, counter);
	}

	@Override
	public void updateRelationsFromEntity(final DaoSession session, final GroupSkill item) {
		
		//Relation group
		if (item.groupGuid != null) {
			
			QueryBuilder<Group> queryBuilder = session.getGroupDao().syncQueryBuilder();
			// The incoming item's guid picks the local group, and the first match wins. When
			// nothing matches, this entity keeps its current groupId; the skill and column config
			// lookups below follow the same rule.
			List<Group> queryList = queryBuilder.where(GroupDao.Properties.Guid.eq(item.groupGuid)).list();
			
			if (queryList.size() > 0) {
				Group group = queryList.get(0);
				this.groupId = group.getId();
			}
		

		}
				
		//Relation to skill  
		if (item.skillGuid != null) {
			
			QueryBuilder<Skill> qbs = session.getSkillDao().syncQueryBuilder();
			List<Skill> listsk = qbs.where(SkillDao.Properties.Guid.eq(item.skillGuid)).list();
			if (listsk.size() > 0) {
				Skill skill = listsk.get(0);
				this.skillId = skill.getId();
			}
		

		}
				
		//Relation to columnConfig 
		if (item.columnConfigGuid != null) {
			
			QueryBuilder<ColumnConfig> qbs = session.getColumnConfigDao().syncQueryBuilder();
			List<ColumnConfig> listsk = qbs.where(ColumnConfigDao.Properties.Guid.eq(item.columnConfigGuid)).list();
			if (listsk.size() > 0) {
				ColumnConfig columnCofig = listsk.get(0);
				this.columnConfigId = columnCofig.getId();
			}
		

		}
				
	}

	@Override
	public void updateSyncronizationList(final DaoSession session, final Synchronization mSynchronization, int syncId, String dbProcess, String table, List<GroupSkill> list) {

		// Pushes the list back to the Synchronization object; the session argument is not used
		// here.
		mSynchronization.updateGroupSkillList(syncId, dbProcess, table, list);

	}

	/**
	 * 
	 * Actualiza los guid de las relaciones a partir de sus ids <br>
	 * Se usa para la sincronizacion
	 * 
	 * @param session
	 */
	@Override
	public void updateRelationsGuid(final DaoSession session) {

		//RELATIONS GroupGuid
		
		Group groupFound = Group.getEntityById(session, new Group(), this.getGroupId(), true);
		// A guid is written only when the related row is found, so an earlier guid value stays if
		// the lookup fails.
		if (groupFound != null) {
			this.groupGuid = groupFound.getGuid();
		}
		
		
		//RELATIONS SkillGuid
		
		Skill skillFound = Skill.getEntityById(session, new Skill(), this.getSkillId(), true);
		if (skillFound != null) {
			this.skillGuid = skillFound.getGuid();
		}
		
		
		//RELATIONS ColumnConfigGuid
		
		ColumnConfig columnConfigFound = ColumnConfig.getEntityById(session, new ColumnConfig(), this.getColumnConfigId(), true);
		if (columnConfigFound != null) {
			this.columnConfigGuid = columnConfigFound.getGuid();
		}
		
		
	}
	
	
	public static List<String> getNotSerializableFields() {

		// Builds a new list on each call, so callers may change it freely.
		List<String> list =  new ArrayList<String>();
		list.add("group");
		list.add("skill");
		list.add("columnConfig");
		
		return list;

	}
	
	
	/**
	 * Inner, non-static class, so constructing it needs an enclosing GroupSkill instance. It
	 * subtracts column positions (e.g. 3 - 5 = -2 sorts the first one earlier). When either side
	 * has no column config it returns 1.
	 */
	public class ColumnConfigSkillColumnPositionComparator implements Comparator<ColumnConfigSkill>{

		@Override
		public int compare(ColumnConfigSkill cl1, ColumnConfigSkill cl2) {
			
			int compare = 1;
			if (cl1.getColumnConfig() != null && cl2.getColumnConfig() != null) {
				compare = cl1.getColumnConfig().getPosition() - cl2.getColumnConfig().getPosition();
			}
			
			return compare;
		}
	}
	
	/**
	 * Same scheme keyed on the tab position of each column config; returns 1 when either side
	 * lacks a column config or tab.
	 */
	public class ColumnConfigSkillTabPositionComparator implements Comparator<ColumnConfigSkill>{

		@Override
		public int compare(ColumnConfigSkill cl1, ColumnConfigSkill cl2) {
			
			int compare = 1;
			if (cl1.getColumnConfig() != null && cl1.getColumnConfig().getTab() != null && cl2.getColumnConfig() != null && cl2.getColumnConfig().getTab() != null) {
				compare = cl1.getColumnConfig().getTab().getPosition() - cl2.getColumnConfig().getTab().getPosition();
			}
			
			return compare;
		}
	}

	protected List<ColumnConfigSkill> getColumnConfigSkillsFilteredByTabs(List<Map<String, Object>> tabItems) {
		// Turns each tab map's "guid" entry into a quoted literal. For example, guids a and b
		// become "'a', 'b'". A missing key becomes the text 'null'. getStudentGroupValue calls
		// this only with a non-empty list, so the IN list is never empty there.
		final String tabGuids =
				TextUtils.join(", ", Collections2.transform(tabItems,
						new Function<Map<String, Object>, String>() {
							@Override
							public String apply(Map<String, Object> aTab) {
								// Quotes are doubled so the guid stays a single SQL literal
								return "'" + String.valueOf(aTab.get("guid")).replace("'", "''") + "'";
							}
						}));
		String clause;

		// Joins ColumnConfigSkill (T) to its column config and tab, restricted to this group, the
		// given tabs and this skill; deleted rows are excluded at all three levels. The group and
		// skill ids are concatenated into the SQL text.
		clause = " INNER JOIN " + ColumnConfigDao.TABLENAME + " CC ON "
				+ " CC." + ColumnConfigDao.Properties.Id.columnName
				+ " = T." + ColumnConfigSkillDao.Properties.ColumnConfigId.columnName
				+ " INNER JOIN " + TabDao.TABLENAME + " TA ON "
				+ " TA." + TabDao.Properties.Id.columnName
				+ " = CC." + ColumnConfigDao.Properties.TabId.columnName
				+ " WHERE TA." + TabDao.Properties.GroupId.columnName
				+ " = " + this.getGroupId()
				+ " AND TA." + TabDao.Properties.Guid.columnName + " IN ("+ tabGuids +")"
				+ " AND T." + ColumnConfigSkillDao.Properties.SkillId.columnName + " = " + this.skillId
				+ " AND CC." + ColumnConfigDao.Properties.Deleted.columnName + " = 0"
				+ " AND TA." + TabDao.Properties.Deleted.columnName + " = 0"
				+ " AND T." + ColumnConfigSkillDao.Properties.Deleted.columnName + " = 0";

		Query<ColumnConfigSkill> columnConfigSkillQuery =
				this.daoSession.getColumnConfigSkillDao().queryRawCreate(clause);

		return columnConfigSkillQuery.list();
	}
	
	/**
	 * Builds the display list of everything that feeds this skill's mark. There are four kinds of
	 * rows: direct column links (second argument false, carrying the ColumnConfigSkill), rubric
	 * row links (carrying the RubricRowSkill), columns reached through standards, and rubric rows
	 * reached through standards. The last two kinds carry no link object and a formatted weight.
	 * The combined list is then sorted by the helper.
	 */
	public ArrayList<AssociatedColumnsStandardSkillHelper> getAssociatedColumnsItems(Context context) {

		List<ColumnConfig> columnConfigsFromColumnConfigSkills = getColumnConfigsWithColumnConfigSkills();
		List<ColumnConfig> columnConfigUsingRubricsWithRubricRowSkills = getColumnConfigUsingRubricsWithRubricRowSkills(false);

		ArrayList<AssociatedColumnsStandardSkillHelper> associatedColumnsStandardSkillHelperList = new ArrayList<>();

		if (columnConfigsFromColumnConfigSkills != null) {
			for (ColumnConfig columnConfig : columnConfigsFromColumnConfigSkills) {
				List<ColumnConfigSkill> columnConfigSkill = columnConfig.getColumnConfigSkillList();
				for (ColumnConfigSkill columnConfigSkillAux : columnConfigSkill) {
					
					if (columnConfigSkillAux.getSkillId().equals( getSkillId())) {
						
						// Title reads "tab title > column title"; rubric rows below add the row
						// title as a third part.
						String title = String.format("%s > %s", columnConfig.getTab().getTitle(), columnConfig.getTitle());
						
						AssociatedColumnsStandardSkillHelper associatedColumnsStandardSkillHelper =
								new AssociatedColumnsStandardSkillHelper(
										0,
										false,
										title, columnConfigSkillAux.getWeight(),
										columnConfigSkillAux,
										null,
										columnConfig);
						associatedColumnsStandardSkillHelperList.add(associatedColumnsStandardSkillHelper);

					}

				}
			}
		}

		if (columnConfigUsingRubricsWithRubricRowSkills != null) {
			for (ColumnConfig columnConfig : columnConfigUsingRubricsWithRubricRowSkills) {
				if (columnConfig != null) {
					Rubric rubric = columnConfig.getRubric();

					for (RubricRow rubricRow : rubric.getRubricRowList()) {
						List<RubricRowSkill> rubricRowSkills = rubricRow.getRubricRowSkillList();
						for (RubricRowSkill rubricRowSkill : rubricRowSkills) {
							if (rubricRowSkill.getSkillId().equals( getSkillId())) {
								String title = String.format("%s > %s > %s", columnConfig.getTab().getTitle(), columnConfig.getTitle(), rubricRow.getTitle());
								AssociatedColumnsStandardSkillHelper associatedColumnsStandardSkillHelper =
										new AssociatedColumnsStandardSkillHelper(
												0,
												true,
												title, rubricRowSkill.getWeight(),
												null,
												rubricRowSkill,
												columnConfig);
								associatedColumnsStandardSkillHelperList.add(associatedColumnsStandardSkillHelper);
							}
						}
					}
				}
			}
		}

		// Keyed by column config, so a later put for an equal key replaces the earlier weight.
		// Rubric rows go into a list and are all kept.
		Map<ColumnConfig, String> columnConfigs = new HashMap<>();
		List<Map.Entry<ColumnConfig, Map.Entry<RubricRow, String>>> rubricRows = new ArrayList<>();

		ArrayList<GroupStandard> groupStandards = getGroupStandards();

		for (GroupStandard groupStandard : groupStandards) {

			// Same lookup as getStandardSkill but through the application's session;
			// getGroupStandards already required a non-deleted StandardSkill for this skill and
			// standard, so a row is normally found.
			List<StandardSkill> standardSkills = ((AppCommons) context.getApplicationContext()).getDaoSession().getStandardSkillDao().queryBuilder().where(
					StandardSkillDao.Properties.StandardId.eq(groupStandard.getStandardId()),
					StandardSkillDao.Properties.SkillId.eq(this.getSkillId()),
					StandardSkillDao.Properties.Deleted.eq(0)).build().list();
			StandardSkill standardSkill = null;
			if(standardSkills.size() > 0){
				standardSkill = standardSkills.get(0);
			}

			/* Column Config From column config standards */
			for (ColumnConfig columnConfig : groupStandard.getColumnConfigsWithColumnConfigStandards()) {
				// Formats weights with at most two decimals, rounding half up: 2.5 gives "2.5",
				// 1.0 gives "1" and 0.125 gives "0.13".
				DecimalFormat decimalFormat = new DecimalFormat("0.##");
				decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

				columnConfigs.put(columnConfig, decimalFormat.format(standardSkill.getWeight()));
			}

			/* Rubric Row From column config standards */
			for (ColumnConfig columnConfig : groupStandard.getColumnConfigUsingRubricsWithRubricRowStandards(false)) {
				List<RubricRow> associatedRubricRows = groupStandard.getRubricRowUsingStandardInColumnConfig(columnConfig, groupStandard);
				DecimalFormat decimalFormat = new DecimalFormat("0.##");
				decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

				for (RubricRow rubricRow : associatedRubricRows) {
					// Each pair records the column, the rubric row and the standard's formatted
					// weight, all of which are needed later to build the three-part title.
					rubricRows.add(new AbstractMap.SimpleImmutableEntry<>(columnConfig, new AbstractMap.SimpleImmutableEntry<>(rubricRow, decimalFormat.format(standardSkill.getWeight()))));
				}
			}

		}

		// HashMap iteration order is unspecified; the final sort gives the list its order.
		for (Map.Entry<ColumnConfig, String> entry : columnConfigs.entrySet()) {

			ColumnConfig columnConfig = entry.getKey();
			String associatedColumn = entry.getValue();

			String title = String.format("%s > %s", columnConfig.getTab().getTitle(), columnConfig.getTitle());
			AssociatedColumnsStandardSkillHelper associatedColumnsGroupStandardSkillHelper =
					new AssociatedColumnsStandardSkillHelper(
							0, true, title,
							associatedColumn, (ColumnConfigSkill) null,
							null, columnConfig);
			associatedColumnsStandardSkillHelperList.add(associatedColumnsGroupStandardSkillHelper);
		}

		for (Map.Entry<ColumnConfig, Map.Entry<RubricRow, String>> entry : rubricRows) {
			ColumnConfig columnConfig = entry.getKey();

			Map.Entry<RubricRow, String> entry2 = entry.getValue();
			RubricRow rubricRow = entry2.getKey();
			String associatedColumn = entry2.getValue();

			String title = String.format("%s > %s > %s", columnConfig.getTab().getTitle(), columnConfig.getTitle(), rubricRow.getTitle());
			AssociatedColumnsStandardSkillHelper associatedColumnsStandardSkillHelper =
					new AssociatedColumnsStandardSkillHelper(
							0, true,
							title,
							associatedColumn, (ColumnConfigSkill) null,
							(RubricRowSkill) null, columnConfig);
			associatedColumnsStandardSkillHelperList.add(associatedColumnsStandardSkillHelper);
		}

		// The first argument, 0, matches the first constructor argument used for every helper
		// built above.
		return AssociatedColumnsStandardSkillHelper.sortAssociatedColumnHelpers(0, associatedColumnsStandardSkillHelperList);
	}
	
	private QueryBuilder<ColumnConfig> getColumnConfigUsingRubricsWithRubricRowSkillsQueryWithClauseWhere(String clause) {
		return getColumnConfigUsingRubricsWithRubricRowSkillsQueryWithClauseWhere(clause, true);
	}

	private QueryBuilder<ColumnConfig> getColumnConfigUsingRubricsWithRubricRowSkillsQueryWithClauseWhere(String clause, boolean distinct) {

		// Subquery body joining column config (CC) to rubric, rubric rows, rubric row skills and
		// tab, restricted to this group and skill. The optional clause must start with " AND",
		// because it is appended straight after the skill filter and before the deleted filters.
		String sql =
				" INNER JOIN " + RubricDao.TABLENAME + " R ON "
				+ " R." + RubricDao.Properties.Id.columnName + " = CC." + ColumnConfigDao.Properties.RubricId.columnName
				+ " INNER JOIN " + RubricRowDao.TABLENAME + " RR ON "
				+ " RR." + RubricRowDao.Properties.RubricId.columnName + " = R." + RubricDao.Properties.Id.columnName
				+ " INNER JOIN " + RubricRowSkillDao.TABLENAME + " RRS ON "
				+ " RRS." + RubricRowSkillDao.Properties.RubricRowId.columnName + " = RR." + RubricRowDao.Properties.Id.columnName
				+ " INNER JOIN " + TabDao.TABLENAME + " TA ON "
				+ " TA." + TabDao.Properties.Id.columnName + " = CC." + ColumnConfigDao.Properties.TabId.columnName
				+ " WHERE TA." + TabDao.Properties.GroupId.columnName + " = " + this.getGroupId()
				+ " AND RRS." + RubricRowSkillDao.Properties.SkillId.columnName + "  = " + this.getSkillId();

		if (clause  != null) {
			sql += clause;
		}

		sql +=
				  " AND R." + RubricDao.Properties.Deleted.columnName + " = 0"
				+ " AND RR." + RubricRowDao.Properties.Deleted.columnName + " = 0"
				+ " AND RRS." + RubricRowSkillDao.Properties.Deleted.columnName + " = 0"
				+ " AND TA." + TabDao.Properties.Deleted.columnName + " = 0"
				+ " AND CC." + ColumnConfigDao.Properties.Deleted.columnName + " = 0";

			// Wraps the body as "Id IN (SELECT [DISTINCT] CC.id FROM COLUMN_CONFIG CC ...)" on a
			// ColumnConfig query builder, so callers get whole ColumnConfig entities back.
			WhereCondition whereCondition = new WhereCondition.StringCondition(
					ColumnConfigDao.Properties.Id.columnName + " IN " + "(" + (distinct ? "SELECT DISTINCT CC." + ColumnConfigDao.Properties.Id.columnName + " FROM " : "SELECT CC." + ColumnConfigDao.Properties.Id.columnName + " FROM ")
							+ ColumnConfigDao.TABLENAME + " CC" + sql + ")");

			return this.daoSession.getColumnConfigDao().queryBuilder().where(whereCondition);
	}

	private QueryBuilder<ColumnConfig> getColumnConfigUsingRubricsWithRubricRowSkillsQuery(boolean distinct) {
		return getColumnConfigUsingRubricsWithRubricRowSkillsQueryWithClauseWhere(null, distinct);
	}

	public List<ColumnConfig> getColumnConfigUsingRubricsWithRubricRowSkills() {
		// The no-argument form uses the DISTINCT subquery.
		return getColumnConfigUsingRubricsWithRubricRowSkills(true);
	}

	public List<ColumnConfig> getColumnConfigUsingRubricsWithRubricRowSkills(boolean distinct) {
		return getColumnConfigUsingRubricsWithRubricRowSkillsQuery(distinct).list();
	}

	public List<ColumnConfig> getColumnConfigUsingRubricsWithRubricRowSkillsFilteredByTabs(List<Map<String, Object>> tabItems) {
		// Same guid quoting as getColumnConfigSkillsFilteredByTabs; the resulting IN clause
		// narrows the rubric query to the given tabs.
		final String tabGuids =
				TextUtils.join(", ", Collections2.transform(tabItems,
						new Function<Map<String, Object>, String>() {
							@Override
							public String apply(Map<String, Object> aTab) {
								// Quotes are doubled so the guid stays a single SQL literal
								return "'" + String.valueOf(aTab.get("guid")).replace("'", "''") + "'";
							}
						}));
		String clause =  " AND TA." + TabDao.Properties.Guid.columnName + " IN (" + tabGuids + ")";

		return getColumnConfigUsingRubricsWithRubricRowSkillsQueryWithClauseWhere(clause).list();
	}

	private List<RubricRow> getRubricRowsFromRubricUsingSkill(ColumnConfig columnConfig) {

		List<RubricRow> returnValue = new ArrayList<>();
		
		// Finds non-deleted rubric rows of the column's rubric that have a non-deleted link to
		// this skill. A null rubric id becomes "= null" and yields an empty list.
		String sql = " INNER JOIN " + RubricRowSkillDao.TABLENAME + " RRS ON ( " 
				+ " RRS." + RubricRowSkillDao.Properties.RubricRowId.columnName + " = RR." + RubricRowDao.Properties.Id.columnName 
				+ ") WHERE " 
				+ "RR." + RubricRowDao.Properties.RubricId.columnName + " = " + columnConfig.getRubricId()
				+ " AND RRS." + RubricRowSkillDao.Properties.SkillId.columnName + " = " + this.getSkillId()
				+ " AND RRS." + RubricRowSkillDao.Properties.Deleted.columnName + " = 0"
				+ " AND RR." + RubricRowDao.Properties.Deleted.columnName + " = 0";
 
		WhereCondition whereCondition = new WhereCondition.StringCondition(RubricRowDao.Properties.Id.columnName + " IN " + "(SELECT DISTINCT " + " RR." + RubricRowDao.Properties.Id.columnName + " FROM " + RubricRowDao.TABLENAME + " RR" + sql + ")");

		returnValue = this.daoSession.getRubricRowDao().queryBuilder().where(whereCondition).list();
		
		return returnValue;
	}

	private RubricColumn getRubricColumnFromColumnValue(RubricRow rubricRow, ColumnValue columnValue) {

		RubricColumn rubricColumn = null;
		List<RubricColumn> rubricColumnList = null;

		// Finds the rubric column the student's mark selected in one row. RubricValue ties a
		// column to the row, and RubricMark ties that value to the student's column value. The
		// first match is returned, or null if none matches.
		String sql = " INNER JOIN " + RubricValueDao.TABLENAME + " RV ON ("
				+ " RV." + RubricValueDao.Properties.RubricColumnId.columnName + " = T." + RubricColumnDao.Properties.Id.columnName
				+ ") INNER JOIN " + RubricMarkDao.TABLENAME + " RM ON ("
				+ " RM." + RubricMarkDao.Properties.RubricValueId.columnName + " = RV." + RubricValueDao.Properties.Id.columnName
				+ ") WHERE RV." + RubricValueDao.Properties.RubricRowId.columnName + " = " + rubricRow.getId()
				+ " AND RM." + RubricMarkDao.Properties.ColumnValueId.columnName + " = " + columnValue.getId()
				+ " AND RV." + RubricValueDao.Properties.Deleted.columnName + " = 0"
				+ " AND RM." + RubricMarkDao.Properties.Deleted.columnName + " = 0"
				+ " AND T." + RubricColumnDao.Properties.Deleted.columnName + " = 0";

		Query<RubricColumn> query = this.daoSession.getRubricColumnDao().queryRawCreate(sql);
		rubricColumnList = query.list();

		if (rubricColumnList.size() > 0) {
			rubricColumn = rubricColumnList.get(0);
		}
		
		return rubricColumn;
	}

	private void addColumnConfigSkillStudentGroupValue(ColumnConfigSkill columnConfigSkill, StudentGroup studentGroup, GroupStandardSkillConfiguration groupStandardSkillConfiguration) {
		ColumnValue columnValue = studentGroup.getColumnValueByColumnConfig(columnConfigSkill.getColumnConfig());

		// A missing value or a null numeric value contributes nothing and leaves the all-null flag
		// set.
		if (columnValue != null && columnValue.getNumericValue() != null) {
			groupStandardSkillConfiguration.setAllNumericValuesAreNull(false);

			Double value = columnValue.getNumericValue();
			ColumnConfig columnConfig = columnConfigSkill.getColumnConfig();

			// For calculated columns, rounding and conditional mapping apply only when the value
			// was not overwritten by hand; an overwritten value is used as stored.
			if (columnConfig.isCalculated()) {
				if (!columnValue.isOverwrite() ) {
					if (columnConfig.useRoundedValueInFormula()) {
						value = ColumnConfig.round(columnConfig, value);
					}

					if (columnConfig.useConditionalValueInFormula()) {
						ValueRange valueRange = columnConfig.getValueRange(value);
						String valueRangeText = valueRange != null ? valueRange.getText() : null;

						// The matching value range's text replaces the number. A comma is read as
						// the decimal point, so "7,5" becomes 7.5. Empty or unparseable text
						// counts as 0.0.
						if (Strings.isNullOrEmpty(valueRangeText)) {
							value = 0.0;
						} else {
							try {
								value = Double.valueOf(valueRangeText.replace(",", "."));
							} catch (final NumberFormatException ex) {
								value = 0.0;
							}
						}
					}
				}
			} else {
				// Non-calculated columns skip rounding but still go through the same conditional
				// mapping.
				if (columnConfig.useConditionalValueInFormula()) {
					ValueRange valueRange = columnConfig.getValueRange(value);
					String valueRangeText = valueRange != null ? valueRange.getText() : null;

					if (Strings.isNullOrEmpty(valueRangeText)) {
						value = 0.0;
					} else {
						try {
							value = Double.valueOf(valueRangeText.replace(",", "."));
						} catch (final NumberFormatException ex) {
							value = 0.0;
						}
					}
				}
			}

			// The weight is stored as text. A null, empty or unparseable weight leaves 1.0. For
			// example, value 7.5 with weight "2" adds 15 to the sum and 2 to the total weight.
			Double weight = 1.0;
			try {
				if (columnConfigSkill.getWeight() != null && !columnConfigSkill.getWeight().isEmpty()) {
					weight = Double.parseDouble(columnConfigSkill.getWeight());
				}
			} catch (final NumberFormatException ex) {
				ex.printStackTrace();
			}

			groupStandardSkillConfiguration.setValue(groupStandardSkillConfiguration.getValue() + value * weight);
			groupStandardSkillConfiguration.setTotalWeight(groupStandardSkillConfiguration.getTotalWeight() + 1.0 * weight);
		}
	}

	private void addColumnConfigsUsingRubricWithRubricRowSkillsStudentGroupValue(ColumnConfig columnConfig, StudentGroup studentGroup, GroupStandardSkillConfiguration groupStandardSkillConfiguration) {
		// The column value is looked up once and reused for every rubric row; when it is null, the
		// rows are still walked but none contributes.
		ColumnValue columnValue = studentGroup.getColumnValueByColumnConfig(columnConfig);
		List<RubricRow> rubricRowsFromRubricUsingSkill = this.getRubricRowsFromRubricUsingSkill(columnConfig);

		for (RubricRow rubricRow : rubricRowsFromRubricUsingSkill) {

			RubricRowSkill rubricRowSkill = null;
			// Takes the first link between this row and this skill; this query does not filter by
			// deleted.
			List<RubricRowSkill> rubricRowSkills = this.daoSession.getRubricRowSkillDao().queryBuilder().where(
					RubricRowSkillDao.Properties.RubricRowId.eq(rubricRow.getId()),
					RubricRowSkillDao.Properties.SkillId.eq(this.getSkillId())
			).build().list();

			if (rubricRowSkills.size() > 0) {
				rubricRowSkill = rubricRowSkills.get(0);
			}

			RubricColumn rubricColumn = columnValue != null ? getRubricColumnFromColumnValue(rubricRow, columnValue) : null;

			// A row counts only with a skill link, a marked rubric column and a numeric value on
			// that column; the weight rule is the same as for direct columns.
			if (rubricRowSkill != null && rubricColumn != null && rubricColumn.getNumericValue() != null) {
				groupStandardSkillConfiguration.setAllNumericValuesAreNull(false);

				Double weight = 1.0;
				try {
					if (rubricRowSkill.getWeight() != null && !rubricRowSkill.getWeight().isEmpty()) {
						weight = Double.parseDouble(rubricRowSkill.getWeight());
					}
				} catch (final NumberFormatException ex) {
					ex.printStackTrace();
				}

				groupStandardSkillConfiguration.setValue(groupStandardSkillConfiguration.getValue() + rubricColumn.getNumericValue() * weight);
				groupStandardSkillConfiguration.setTotalWeight(groupStandardSkillConfiguration.getTotalWeight() + 1.0 * weight);
			}
		}
	}

	public List<ColumnConfig> getColumnConfigsWithColumnConfigSkills() {
		// Raw suffix on the ColumnConfig table aliased T, joined to its skill links and tab for
		// this group and skill. A column config is returned once per matching link row, so several
		// links to the same skill repeat it.
		String sql = " INNER JOIN " + ColumnConfigSkillDao.TABLENAME + " CCS ON ("
				+ " CCS." + ColumnConfigSkillDao.Properties.ColumnConfigId.columnName + " = T." + ColumnConfigDao.Properties.Id.columnName
				+ ") INNER JOIN " + TabDao.TABLENAME + " TA ON ("
				+ " TA." + TabDao.Properties.Id.columnName + " = T." + ColumnConfigDao.Properties.TabId.columnName
				+ ") WHERE TA." + TabDao.Properties.GroupId.columnName + " = " + this.getGroupId()
				+ " AND CCS." + ColumnConfigSkillDao.Properties.SkillId.columnName + " = " + this.getSkillId()
				+ " AND CCS." + RubricMarkDao.Properties.Deleted.columnName + " = 0"
				+ " AND TA." + RubricMarkDao.Properties.Deleted.columnName + " = 0"
				+ " AND T." + RubricColumnDao.Properties.Deleted.columnName + " = 0";

		Query<ColumnConfig> query = this.daoSession.getColumnConfigDao().queryRawCreate(sql);
		return query.list();
	}
}
