/*
 * Gives entities the shared sync columns, a skip-counter flag and static query helpers that run
 * through each entity's own DAO. Most helpers take a syncMode switch: false uses the DAO's default
 * builder, which hides rows with DELETED = 1, and true uses syncQueryBuilder, which includes them.
 * Counter-based queries return rows whose COUNTER_LASTUPDATE is above a given value, so
 * synchronization can fetch, page or count local changes since a known point. Equality is based on
 * identity or on the same non-null id.
 */
package com.melsavik.model;

import android.content.Context;

import com.melsavik.synchronization.DataSync;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class AdditioSuperClass<T extends AdditioEntity<T>> implements AdditioEntity<T> {

	

    /**
     * Transient, so it is not stored in a column; it only lives on the in-memory object until the
     * next DAO write clears it.
     */
    private transient Boolean preventIncrementLocalCounterLastupdate = false;
	
      /**
     * Properties shared by all entities.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * These properties are declared apart from each entity's DAO; queries can use them because
         * the DAO's query builder accepts any property whose column name matches one of its own.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Guid = new Property(8, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(9, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(10, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(11, Date.class, "updatedAt", false, "UPDATED_AT");
    }
    
    public Boolean getPreventIncrementLocalCounterLastupdate() {
		return preventIncrementLocalCounterLastupdate;
	}

	public void setPreventIncrementLocalCounterLastupdate(Boolean preventIncrementLocalCounterLastupdate) {
		this.preventIncrementLocalCounterLastupdate = preventIncrementLocalCounterLastupdate;
	}

	public static <T extends AdditioEntity<T>> T getEntityById(DaoSession session, T entity, Long entity_id) {
		return getEntityById(session, entity, entity_id, false);

	}
	
	public static <T extends AdditioEntity<T>> T getEntityById(DaoSession session, T entity, Long entity_id, Boolean syncMode) {

		T result = null;

		// A null id returns null at once without querying; otherwise the first matching row is
		// returned, or null when none matches.
		if (entity_id == null) {
			return result;
		}

        QueryBuilder<T> queryBuilder;
        if (syncMode) {
        	queryBuilder = entity.getEntityDao(session).syncQueryBuilder();
        }
        else {
        	queryBuilder = entity.getEntityDao(session).queryBuilder();
        }
      
        // The id filter comes from ColorRangeDao's properties; it is accepted for any entity's
        // builder as long as its column name matches one of that entity's columns.
        List<T> list = queryBuilder.where(ColorRangeDao.Properties.Id.eq(entity_id)).list();

        if (list.size() > 0) {
        	result = list.get(0);
        }

		return result;
		
	}
	
	public static <T extends AdditioEntity<T>> T getEntityByGuid(DaoSession session, T entity, String entity_guid) {
		return getEntityByGuid(session, entity, entity_guid, false);
	}
	
	public static <T extends AdditioEntity<T>> T getEntityByGuid(DaoSession session, T entity, String entity_guid, Boolean syncMode) {

		T result = null;

        QueryBuilder<T> queryBuilder;
        if (syncMode) {
        	queryBuilder = entity.getEntityDao(session).syncQueryBuilder();
        }
        else {
        	queryBuilder = entity.getEntityDao(session).queryBuilder();
        }
      
        // Only the first row with this GUID is returned; with syncMode true a soft-deleted row can
        // be returned too.
        List<T> list = queryBuilder.where(Properties.Guid.eq(entity_guid)).list();

        if (list.size() > 0) {
        	result = list.get(0);
        }

		return result;
		
	}
	

	
	
	@Override
	public boolean equals(Object data) {
		
		if (data == null) {
			return false;
		}
		else if (data instanceof AdditioEntity<?>) {
			
			AdditioEntity<?> entity = (AdditioEntity<?>) data;

			// Two entities that have not been saved yet (both ids null) are only equal when they
			// are the same object.
			return (this == data || (getId() != null && getId().equals(entity.getId())));
		}
		else {
			return false;
		}
		
	}
	
    
	public static <T extends AdditioEntity<T>> T getEntityFromIterableById(Iterable<T> list, Long id) {
		
		T result = null;

		Iterator<T> i = list.iterator();
		
		while (i.hasNext()) {
			T entity = i.next();	
			
			// Returns the first entity whose id matches; a null id never matches, because a null
			// entity id is skipped and a non-null id never equals null.
			if (entity.getId() != null && entity.getId().equals(id)) {
				result = entity;
				break;

			}	
		}
		
		return result;
	
	}
	
	/**
	 * The comparison is by position and by id, so [id 1, id 2] and [id 2, id 1] are not equal,
	 * even though they hold the same entities.
	 */
	public static <T extends AdditioEntity<T>> boolean equals(List<T> list1, List<T> list2) {
		
		if (list1.size() != list2.size()) {
			return false;
		}
		
		boolean equal = true;
		
		for (int i=0; i < list1.size(); i++) {
			if (list1.get(i).equals(list2.get(i)) == false) {
				equal = false;
				break;
			}
		}
		
		return equal;
	}
	

	public static <T extends AdditioEntity<T>> List<T> getLocalEntityList (DaoSession session, T entity) {

    	return entity.getEntityDao(session).queryBuilder().list();
	}

	public static <T extends AdditioEntity<T>> List<T> getLocalDeletedEntityList (DaoSession session, T entity) {

    	// Uses syncQueryBuilder because the default builder already excludes DELETED = 1 and would
    	// always return an empty list here.
    	return entity.getEntityDao(session).syncQueryBuilder().where(Properties.Deleted.eq(1)).list();
	}
	
	public static <T extends AdditioEntity<T>> void hardDeleteList (Iterable<T> list) {
	
		Iterator<T> i = list.iterator();
		while (i.hasNext()) {
			T entity = i.next();
			// Each entity's own hardDelete decides how the row is removed.
			entity.hardDelete();
		}
		
	}

	public <T extends AdditioEntity<T>> List<T> getEntityListByCounterLastupdate (DaoSession session, T entity, Integer counterLastupdate, Boolean syncMode) {
		

		QueryBuilder<T> queryBuilder;
        if (syncMode) {
        	queryBuilder = entity.getEntityDao(session).syncQueryBuilder();
        }
        else {
        	queryBuilder = entity.getEntityDao(session).queryBuilder();
        }
      	
		// The comparison is strictly greater than, so passing 10 returns rows with counter 11 and
		// above, never the row with counter 10.
		return queryBuilder.where(Properties.CounterLastupdate.gt(counterLastupdate)).build().list();
		
	}
	
	public static <T extends AdditioEntity<T>> int getEntityCount (DaoSession session, T entity) {
		return getEntityCount(session, entity, false);
	}
	
	public static <T extends AdditioEntity<T>> int getEntityCount (DaoSession session, T entity, Boolean syncMode) {
		
		QueryBuilder<T> queryBuilder;
        if (syncMode) {
        	queryBuilder = entity.getEntityDao(session).syncQueryBuilder();
        }
        else {
        	queryBuilder = entity.getEntityDao(session).queryBuilder();
        }
		// Counts by loading every matching row; the SQL count method below does the counting in
		// the database.
		return new ArrayList<T>(queryBuilder.list()).size();
		
	}
	
	
	public List<T> getEntityListByCounterLastupdate (DaoSession session, T entity, Integer counterLastupdate, int pageIndex, int pageSize, Boolean syncMode) {
		
		QueryBuilder<T> queryBuilder;
        if (syncMode) {
        	queryBuilder = entity.getEntityDao(session).syncQueryBuilder();
        }
        else {
        	queryBuilder = entity.getEntityDao(session).queryBuilder();
        }
      	
		// The offset is pageIndex times pageSize, so pageIndex 2 with pageSize 50 skips 100
		// matches and returns at most the next 50.
		return queryBuilder.where(Properties.CounterLastupdate.gt(counterLastupdate)).limit(pageSize).offset(pageIndex * pageSize).build().list();
		
	}
	
	
	public <T extends AdditioEntity<T>> Long getEntityListCountByCounterLastupdate (DaoSession session, T entity, Integer counterLastupdate, Boolean syncMode) {
		

		QueryBuilder<T> queryBuilder;
        if (syncMode) {
        	queryBuilder = entity.getEntityDao(session).syncQueryBuilder();
        }
        else {
        	queryBuilder = entity.getEntityDao(session).queryBuilder();
        }
      	
		return queryBuilder.where(Properties.CounterLastupdate.gt(counterLastupdate)).count();
		
	}
	
	/**
	 * Each entity class supplies its DAO from an Android context, as opposed to getEntityDao,
	 * which works from a DAO session.
	 */
	public abstract <T extends AdditioEntity<T>, K> AdditioBaseDao<T, K> getDao(Context context);
	
	/**
	 * By default an entity has no breadcrumbs, colour 0 and an empty breadcrumb name.
	 */
	public List<String> getBreadcrumbs () {
		return new ArrayList<String>();
	}
	
	public Integer getBreadcrumbColor () {
		return 0;
	}
	
	
	public Boolean isPendingSync(Context context) {
		// An entity is pending when its counter is above the counter stored at the last sync; for
		// example, counter 12 against a last sync of 10 gives true, and 10 against 10 gives false.
		if (this.getCounterLastupdate() > DataSync.getSyncStatus(context).getCounterLastsync()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public String getBreadcrumbName() {
		return "";
	}
}
