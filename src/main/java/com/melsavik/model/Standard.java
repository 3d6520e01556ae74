package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Representa a la entidad STANDARD (tabla STANDARD de la base de datos).
 *
 * <p>
 * Además de los métodos generados automáticamente, esta clase proporciona:
 * </p>
 * {@link #intersectsWith(List)}<br>
 * Devuelve si alguno de los {@link StandardSkill} de esta entidad referencia a un {@link Skill}
 * con el mismo acrónimo ({@link Skill#getAcronymDisplayable()}) que alguno de los de la lista
 * proporcionada como parámetro.
 * {@link #getGroupStandards()}<br>
 * Devuelve los {@link GroupStandard} que lo referencian.
 */
public class Standard extends AdditioSuperClass<Standard>
		implements Serializable, Shareable<Standard> {

	/**
	 * Comparador entre dos entidades {@link Standard}.
	 * <p>
	 * Hay que ordenar por:
	 * </p>
	 * <ol>
	 * <li>Posición en que se muestra el grupo de estándares.</li>
	 * <li>Ordenación de los GUID de los grupos de estándares.</li>
	 * <li>Posición de la entidad {@link Standard}.</li>
	 * <li>Ordenación de los GUID de las entidades {@link Standard}.</li>
	 * </ol>
	 * <p>
	 * Si falta alguno de estos datos, se consideran iguales.
	 * </p>
	 */
	public static Comparator<Standard> comparator = new Comparator<Standard>() {
		// Returns 0 whenever either standard is null or lacks a position or guid, and also when
		// either group is missing or lacks a position or guid. Such pairs count as equal, so the
		// sort order among them follows only from their input order.
		public int compare(Standard standard1, Standard standard2) {
			int comparisionResult = 0;

			if (standard1 != null && standard2 != null && standard1.getPosition() != null
					&& standard2.getPosition() != null && standard1.getGuid() != null
					&& standard2.getGuid() != null) {

				// Calling getStandardGroup() here can run a query. On an entity with no DAO
				// session it throws DaoException when the group is not already resolved for the
				// current standardGroupId.
				if (standard1.getStandardGroup() != null && standard2.getStandardGroup() != null
						&& standard1.getStandardGroup().getPosition() != null
						&& standard2.getStandardGroup().getPosition() != null
						&& standard1.getStandardGroup().getGuid() != null
						&& standard2.getStandardGroup().getGuid() != null) {
					StandardGroup standardGroup1 = standard1.getStandardGroup();
					StandardGroup standardGroup2 = standard2.getStandardGroup();

					// Group position decides first. Standards in groups at positions 1 and 2 sort
					// by group even if the standards' own positions are 5 and 0.
					if (standardGroup1.getPosition().compareTo(standardGroup2.getPosition()) != 0) {
						comparisionResult = standardGroup1.getPosition()
								.compareTo(standardGroup2.getPosition());

					} else {
						// Groups at the same position are ordered by the lexicographic order of
						// their guid strings.
						if (standardGroup1.getGuid().compareTo(standardGroup2.getGuid()) != 0) {
							comparisionResult = standardGroup1.getGuid()
									.compareTo(standardGroup2.getGuid());
						} else {
							if (standard1.getPosition().compareTo(standard2.getPosition()) != 0) {
								comparisionResult = standard1.getPosition()
										.compareTo(standard2.getPosition());
							} else {
								// The last tie-break is the standard's guid. Two standards with
								// equal group and position are ordered only by guid.
								comparisionResult = standard1.getGuid()
										.compareTo(standard2.getGuid());
							}
						}
					}
				}
			}
			return comparisionResult;
		}
	};

	/** Representa el campo id de la entidad. */
	private Long id;
	/** Representa el campo code de la entidad. */
	private String code;
	/** Representa el campo description de la entidad. */
	private String description;
	/** Representa el campo position de la entidad. */
	private Integer position;
	/** Representa el campo standardGroupId de la entidad. */
	private Long standardGroupId;
	/** Representa el campo guid de la entidad. */
	private String guid;
	/** Representa el campo counterLastupdate de la entidad. */
	private Integer counterLastupdate;
	/** Representa el campo deleted de la entidad. */
	private Integer deleted;
	/** Representa el campo updatedAt de la entidad. */
	private java.util.Date updatedAt;
	/** Representa el campo standardGroup de la entidad. */
	private StandardGroup standardGroup;
	/** Representa el campo standardGroupGuid de la entidad. */
	private String standardGroupGuid;
	/** Representa el campo standardSkillList de la entidad. */
	private List<StandardSkill> standardSkillList;
	/** Representa el campo columnConfigStandardList de la entidad. */
	private List<ColumnConfigStandard> columnConfigStandardList;
	/** Representa el campo rubricRowStandardList de la entidad. */
	private List<RubricRowStandard> rubricRowStandardList;
	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient StandardDao myDao;

	/**
	 * This is the standardGroupId that the cached standardGroup was loaded for. When
	 * standardGroupId changes, the next getStandardGroup() call sees the mismatch and reloads.
	 */
	private Long standardGroup__resolvedKey;

	public Standard() {
	}

	public Standard(Long id) {
		this.id = id;
	}

	public Standard(Long id, String code, String description, Integer position, Long standardGroupId,
			String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
		this.id = id;
		this.code = code;
		this.description = description;
		this.position = position;
		this.standardGroupId = standardGroupId;
		this.guid = guid;
		this.counterLastupdate = counterLastupdate;
		this.deleted = deleted;
		this.updatedAt = updatedAt;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		// myDao and daoSession are set and cleared together. A null session leaves myDao null, so
		// update, refresh, delete, resurrect and hardDelete all throw.
		myDao = daoSession != null ? daoSession.getStandardDao() : null;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public Long getStandardGroupId() {
		return standardGroupId;
	}

	public void setStandardGroupId(Long standardGroupId) {
		this.standardGroupId = standardGroupId;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public Integer getCounterLastupdate() {
		return counterLastupdate;
	}

	public void setCounterLastupdate(Integer counterLastupdate) {
		this.counterLastupdate = counterLastupdate;
	}

	public Integer getDeleted() {
		return deleted;
	}

	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	public java.util.Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(java.util.Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	/** To-one relationship, resolved on first access. */
	public StandardGroup getStandardGroup() {
		Long __key = this.standardGroupId;
		// A null standardGroupId never counts as resolved, so every call with a null id repeats
		// the lookup.
		if (standardGroup__resolvedKey == null || !standardGroup__resolvedKey.equals(__key)) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			StandardGroupDao targetDao = daoSession.getStandardGroupDao();
			StandardGroup standardGroupNew = targetDao.load(__key);
			// The load runs outside the lock, but the group and its key are assigned together.
			// Another thread never sees a group paired with a different key.
			synchronized (this) {
				standardGroup = standardGroupNew;
				standardGroup__resolvedKey = __key;
			}
		}
		return standardGroup;
	}

	public void setStandardGroup(StandardGroup standardGroup) {
		synchronized (this) {
			this.standardGroup = standardGroup;
			// The id and the cached key stay in step, so the next getStandardGroup() returns this
			// exact object without a query. A null group clears the id.
			standardGroupId = standardGroup == null ? null : standardGroup.getId();
			standardGroup__resolvedKey = standardGroupId;
		}
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<StandardSkill> getStandardSkillList() {
		// The list is loaded lazily. Two threads can both query, but only the first result is
		// stored, because of the second null check inside the lock.
		if (standardSkillList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			StandardSkillDao targetDao = daoSession.getStandardSkillDao();
			List<StandardSkill> standardSkillListNew = targetDao
					._queryStandard_StandardSkillList(id);
			synchronized (this) {
				if (standardSkillList == null) {
					standardSkillList = standardSkillListNew;
				}
			}
		}
		return standardSkillList;
	}

	/**
	 * Resets a to-many relationship, making the next get call to query for a fresh result.
	 */
	public synchronized void resetStandardSkillList() {
		standardSkillList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<ColumnConfigStandard> getColumnConfigStandardList() {
		if (columnConfigStandardList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			ColumnConfigStandardDao targetDao = daoSession.getColumnConfigStandardDao();
			List<ColumnConfigStandard> columnConfigStandardListNew = targetDao
					._queryStandard_ColumnConfigStandardList(id);
			synchronized (this) {
				if (columnConfigStandardList == null) {
					columnConfigStandardList = columnConfigStandardListNew;
				}
			}
		}
		return columnConfigStandardList;
	}

	/**
	 * Resets a to-many relationship, making the next get call to query for a fresh result.
	 */
	public synchronized void resetColumnConfigStandardList() {
		columnConfigStandardList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<RubricRowStandard> getRubricRowStandardList() {
		if (rubricRowStandardList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			RubricRowStandardDao targetDao = daoSession.getRubricRowStandardDao();
			List<RubricRowStandard> rubricRowStandardListNew = targetDao
					._queryStandard_RubricRowStandardList(id);
			synchronized (this) {
				if (rubricRowStandardList == null) {
					rubricRowStandardList = rubricRowStandardListNew;
				}
			}
		}
		return rubricRowStandardList;
	}

	/**
	 * Resets a to-many relationship, making the next get call to query for a fresh result.
	 */
	public synchronized void resetRubricRowStandardList() {
		rubricRowStandardList = null;
	}

	/**
	 * Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity
	 * context.
	 */
	public void update() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.update(this);
	}

	/**
	 * Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity
	 * context.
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
		myDao.delete(this);

		// The standard's own row is deleted before its StandardSkill rows.
		deleteRelationships();
	}

	@Override
	public void resurrect() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		// The parent group is resurrected before this row, so the restored standard does not point
		// to a deleted group.
		resurrectRelationships();
		myDao.resurrect(this);
	}

	@Override
	public void hardDelete() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		// Child StandardSkill rows are hard-deleted before this row.
		hardDeleteRelationships();
		myDao.hardDelete(this);
	}

	@Override
	public void hardDeleteRelationships() {
		// hard_delete standardSkillList
		List<StandardSkill> standardSkillList = daoSession.getStandardSkillDao().syncQueryBuilder()
				.where(StandardSkillDao.Properties.StandardId.eq(this.getId())).build().list();
		for (StandardSkill standardSkill : standardSkillList) {
			standardSkill.hardDelete();
		}

		// nothing to hard_delete columnConfigStandardList
		// nothing to hard_delete rubricRowStandardList
	}

	@Override
	public void deleteRelationships() {
		// delete standardSkillList
		resetStandardSkillList();
		for (StandardSkill standardSkill : getStandardSkillList()) {
			standardSkill.delete();
		}

		// nothing to delete columnConfigStandardList
		// nothing to delete rubricRowStandardList
	}

	@Override
	public void resurrectRelationships() {
		// resurrect standardGroupId
		List<StandardGroup> standardGroupList;
		standardGroupList = daoSession.getStandardGroupDao().syncQueryBuilder()
				.where(StandardGroupDao.Properties.Id.eq(this.standardGroupId)).build().list();
		// The lookup is by primary key, so at most one group matches. No match leaves nothing to
		// resurrect.
		if (standardGroupList.size() > 0) {
			StandardGroup standardGroup = standardGroupList.get(0);
			// The group's deleted value is unboxed here, so it must not be null. Only the value 1
			// triggers a resurrect.
			if (standardGroup.getDeleted() == 1)
				standardGroup.resurrect();
		}

		// nothing to resurrect standardSkillList
		// nothing to resurrect columnConfigStandardList
		// nothing to resurrect rubricRowStandardList
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.melsavik.model.AdditioSuperClass#getEntityDao(com.melsavik.model.DaoSession)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <S extends AdditioBaseDao<Standard, Long>> S getEntityDao(DaoSession session) {
		return (S) session.getStandardDao();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.melsavik.model.AdditioSuperClass#getDao(android.content.Context)
	 */
	@Override
	public StandardDao getDao(Context context) {
		return ((AppCommons) context.getApplicationContext()).getDaoSession().getStandardDao();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.melsavik.model.AdditioSuperClass#insertOrUpdate(com.melsavik.model.DaoSession)
	 */
	public void insertOrUpdate(DaoSession daoSession) {

		// A null id means the entity is new. After insert, StandardDao.updateKeyAfterInsert stores
		// the new row id in it.
		if (this.id != null) {
			daoSession.getStandardDao().update(this);
		} else {
			daoSession.getStandardDao().insert(this);
		}

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.melsavik.model.AdditioSuperClass#updateFieldsFromEntity(com.melsavik.model.AdditioSuperClass)
	 */
	public void updateFieldsFromEntity(Standard obj) {

		// Only these four fields are copied. The id, guid, counters, update date and the group
		// link are left as they are; the group link is handled in updateRelationsFromEntity.
		this.code = obj.code;
		this.description = obj.description;
		this.position = obj.position;
		this.deleted = obj.deleted;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.melsavik.model.AdditioSuperClass#getSynchronizationList(com.melsavik.synchronization.Synchronization,
	 *      java.lang.String, int, java.lang.String, int, int)
	 */
	@Override
	public List<Standard> getSynchronizationList(Synchronization synchronization,
			String updateDateFrom, int counterLastUpdateFrom, String updateDateTo,
			int counterLastUpdateTo, int limit) {

		return synchronization.getStandardList(updateDateFrom, counterLastUpdateFrom, updateDateTo,
				counterLastUpdateTo, limit);

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.melsavik.model.AdditioSuperClass#updateRelationsFromEntity(com.melsavik.model.DaoSession,
	 *      com.melsavik.model.AdditioSuperClass)
	 */
	@Override
	public void updateRelationsFromEntity(DaoSession daoSession, Standard obj) {
		// standardGroupId
		if (obj.standardGroupGuid != null) {
			// This turns the incoming group guid into the local group id. When no group has that
			// guid, standardGroupId is left unchanged. A changed id makes getStandardGroup()
			// reload.
			List<StandardGroup> standardGroupList;
			standardGroupList = daoSession.getStandardGroupDao().syncQueryBuilder()
					.where(StandardGroupDao.Properties.Guid.eq(obj.standardGroupGuid)).list();
			if (standardGroupList.size() > 0) {
				this.standardGroupId = standardGroupList.get(0).getId();
			}
		}

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.melsavik.model.AdditioSuperClass#updateSyncronizationList(com.melsavik.model.DaoSession,
	 *      com.melsavik.synchronization.Synchronization, int, java.lang.String, java.lang.String,
	 *      java.util.List)
	 */
	@Override
	public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization,
			int userId, String updateDateFrom, String updateDateTo, List<Standard> list) {

		synchronization.updateStandardList(userId, updateDateFrom, updateDateTo, list);

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.melsavik.model.AdditioSuperClass#updateRelationsGuid(com.melsavik.model.DaoSession)
	 */
	@Override
	public void updateRelationsGuid(DaoSession daoSession) {
		// This fills standardGroupGuid for outgoing sync. When the group is not found, the
		// previous guid value stays.
		StandardGroup standardGroup = StandardGroup.getEntityById(daoSession, new StandardGroup(),
				getStandardGroupId(), true);
		if (standardGroup != null) {
			standardGroupGuid = standardGroup.getGuid();
		}

	}

	/**
	 * Genera una lista con el nombre de las variables miembro cuyo contenido no será serializable
	 * en la sincronización.
	 * 
	 * @return Lista de elementos que no serán serializables. No será nunca nula.
	 */
	public static List<String> getNotSerializableFields() {
		// These fields hold relation objects rather than columns. A new list is built on each
		// call, so callers may change it.
		List<String> result = new ArrayList<String>();
		result.add("standardGroup");
		result.add("standardSkillList");
		result.add("columnConfigStandardList");
		result.add("rubricRowStandardList");
		return result;
	}

	/**
	 * Convierte la entidad en un mapa que solo contiene los campos que se comparten (code y
	 * description).
	 * 
	 * @param gson
	 *            Contiene el objeto necesario para poder hacer los traspasos a mapa.
	 * @param params
	 *            No se utiliza.
	 * @return Mapa con los campos compartidos.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> parseForShare(Gson gson, Map<String, Boolean> params) {
		java.lang.reflect.Type type = new TypeToken<Map<String, Object>>() {
		}.getType();

		// The entity goes through JSON to a generic map, so the field names in the map are the
		// ones Gson writes.
		String json = gson.toJson(this);
		Map<String, Object> result = gson.fromJson(json, type);

		List<String> elementsToShare = new ArrayList<String>();
		elementsToShare.add("code");
		elementsToShare.add("description");
		// The keys are copied so that result can have entries removed while iterating, which would
		// otherwise throw ConcurrentModificationException.
		Set<String> fields = new HashSet<String>(result.keySet());
		for (String field : fields) {
			if (!elementsToShare.contains(field)) {
				result.remove(field);
			}
		}

		return result;
	}

	/**
	 * Comprueba si alguno de los StandardSkill del estándar ({@link #getStandardSkillList()})
	 * referencia a un Skill cuyo acrónimo coincida con el de alguno de los Skill de la lista
	 * proporcionada como parámetro.
	 * 
	 * @param skillList
	 *            Lista de entidades Skill sobre la que hay que comprobar que intersectan con
	 *            Standard. No puede ser null.
	 * @return true si se ha encontrado una intersección, false en caso contrario.
	 */
	public boolean intersectsWith(final List<Skill> skillList) {
		// Each StandardSkill is compared with every Skill in the list. An empty list on either
		// side gives false. A StandardSkill with no Skill never matches. Every Skill in skillList
		// must return a non-null acronym. For example, standard skills with acronyms "A" and "B"
		// and a list containing "B" give true.
		return Iterables.tryFind(this.getStandardSkillList(), new Predicate<StandardSkill>() {
			public boolean apply(final StandardSkill input) {
				return Iterables.tryFind(skillList, new Predicate<Skill>() {
					public boolean apply(Skill skill) {
						Skill skillFound = input.getSkill();
						if (skillFound != null) {
							return skill.getAcronymDisplayable()
									.equals(skillFound.getAcronymDisplayable());
						}
						return false;
					}
				}).isPresent();
			}
		}).isPresent();
	}

	/**
	 * Devuelve todos los group/standard que referencian al standard.
	 * 
	 * @return Lista de todos los group/standard.
	 */
	public List<GroupStandard> getGroupStandards() {
		// This queries on every call with nothing cached, and it needs an attached daoSession.
		return daoSession.getGroupStandardDao().queryBuilder()
				.where(GroupStandardDao.Properties.StandardId.eq(this.id)).build().list();
	}
}
