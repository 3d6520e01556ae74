/*
 * Keeps a sync-aware data layer on top of greenDAO, where every insert or update stamps the entity
 * with the next value of one shared sync counter and the current time, and deletes only set a
 * DELETED flag. The public query builder and load hide flagged rows, while syncQueryBuilder still
 * returns them for synchronization. The counter lives in the SyncCounter row with type 0, reached
 * through the DAO session, so only DAOs built with the two-argument constructor can write. A
 * one-shot flag on the entity lets a caller skip the counter bump for a single write.
 */
package com.melsavik.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.melsavik.domain.Constants;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AdditioBaseDao<T extends AdditioEntity<T>, K> extends AbstractDao<T, K> {

	/**
	 * Only the two-argument constructor sets this; getAndIncrementSyncCounter reads it on every
	 * write that does not skip the counter bump.
	 */
	protected AbstractDaoSession daoSession;

	public AdditioBaseDao(DaoConfig config) {
		super(config);
	}

	public AdditioBaseDao(DaoConfig config, AbstractDaoSession daoSession) {
		super(config, daoSession);
		this.daoSession = daoSession;
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, T entity) {

	}

	@Override
	protected T readEntity(Cursor cursor, int offset) {

		return null;
	}

	@Override
	protected void readEntity(Cursor cursor, T entity, int offset) {

	}

	@Override
	protected K updateKeyAfterInsert(T entity, long rowId) {
		return null;
	}

	@Override
	protected K getKey(T entity) {
		return null;
	}

	@Override
	protected K readKey(Cursor cursor, int offset) {
		return null;
	}

	@Override
	protected boolean isEntityUpdateable() {
		return false;
	}

	@Override
	public long insert(T entity) {
		// The skip flag is consumed here, so it covers just this one write and the next write
		// bumps the counter again.
		if (entity.getPreventIncrementLocalCounterLastupdate()) {
			entity.setPreventIncrementLocalCounterLastupdate(false);
		}
		else {	
			entity.setCounterLastupdate(getAndIncrementSyncCounter(entity));
			entity.setUpdatedAt(new Date());
		}
		
		// A GUID is only generated when absent, so an entity that already carries a GUID keeps it
		// on insert.
		if (entity.getGuid() == null) {
			entity.setGuid(UUID.randomUUID().toString());
		}
		
		if (entity.getDeleted() == null) {
			entity.setDeleted(0);
		}

		log(entity, "INSERT");
		
		return super.insert(entity);
	}

	@Override
	public void update(T entity) {
		if (entity.getPreventIncrementLocalCounterLastupdate()) {
			entity.setPreventIncrementLocalCounterLastupdate(false);
		}
		else {	
			entity.setCounterLastupdate(getAndIncrementSyncCounter(entity));
			entity.setUpdatedAt(new Date());
		}
			
		log(entity, "UPDATE");
		
		super.update(entity);
	}
	
	@Override
	public long insertOrReplace(T entity) {
		// A null id routes to insert and any other id to update; the returned value is the
		// entity's id as read after that write.
		if (entity.getId() == null) {
			insert(entity);
			
		} else {
			update(entity);
			
		}
		
		return entity.getId();
	}

	// Soft delete: the row is only flagged as deleted
	@Override
	public void delete(T entity) {		
		
		// Deleting a row that is already flagged sets the skip flag, so the update below leaves
		// its counter and timestamp as they were; a first delete bumps the counter, for example
		// from 5 to 6.
		if (entity.getDeleted() == 1) {
			entity.setPreventIncrementLocalCounterLastupdate(true);
		}
		
		log(entity, "DELETE");
		
		entity.setDeleted(1);

		update(entity);	
	}

	private void log(T entity, String type) {
		
		// Logging happens only in development mode; the class name is cut after its last dot, so
		// "class com.melsavik.model.Foo" is logged as "Foo".
		if (Constants.DEVELOPMENT_MODE == false) {
			return;
		}
		
		Log.i("DB" , 
			String.format("%s-> %s: Id: %d, Counter: %d", 
				type, 
				entity.getClass().toString().substring(entity.getClass().toString().lastIndexOf('.') + 1),
				entity.getId(),
				entity.getCounterLastupdate()));
		
	}
	
	/**
	 * Removes the row through the base DAO, bypassing the soft-delete flag and the counter bump.
	 */
	public void hardDelete(T entity) {
		super.delete(entity);

	}
	
	/**
	 * Clears the deleted flag; the update then gives the row a new counter value and timestamp.
	 */
	protected void resurrect(T entity) {

		log(entity, "RESURRECT");
		
		entity.setDeleted(0);

		update(entity);
	}
	
	

	@Override
	public T load(K key) {
		
		AdditioEntity entity = super.load(key);
	
		// A row flagged as deleted is reported as not found, the same as a missing key.
		if (entity != null && entity.getDeleted() == 0) {
			return (T) entity;
		}
	
		return null;
		
	}
	

	@Override
	public QueryBuilder<T> queryBuilder(){
		// Adds the raw condition DELETED = 0 on top of the builder that syncQueryBuilder returns,
		// so callers of the default builder never see soft-deleted rows.
		return syncQueryBuilder().where(new WhereCondition.StringCondition("DELETED = 0"));
	}
	
	public QueryBuilder<T> syncQueryBuilder(){
		return new SharedColumnsQueryBuilder<T>(this);
	}

	/**
	 * Lets a query name a column through another entity's Property (e.g. AdditioSuperClass.Properties):
	 * a property counts as this DAO's when one of its own has the same column name.
	 */
	private static class SharedColumnsQueryBuilder<T> extends QueryBuilder<T> {
		private final AbstractDao<T, ?> dao;

		SharedColumnsQueryBuilder(AbstractDao<T, ?> dao) {
			super(dao);
			this.dao = dao;
		}

		@Override
		protected void checkProperty(Property property) {
			// A property is accepted as soon as its column name matches one of this DAO's own
			// columns; otherwise the base QueryBuilder's own check decides.
			for (Property own : dao.getProperties()) {
				if (own.columnName.equals(property.columnName)) {
					return;
				}
			}
			super.checkProperty(property);
		}
	}
	
	public  Integer getAndIncrementSyncCounter(T entity) {
		
		SyncCounterDao syncCounterDao = (SyncCounterDao) daoSession.getDao(SyncCounter.class);
	
		// Reads the SyncCounter row of type 0, and only the first match is used if several exist.
		List<SyncCounter> synccounterList = syncCounterDao.queryBuilder().where(SyncCounterDao.Properties.Type.eq(0)).list();
		SyncCounter synccounter;
		
		if (synccounterList.size() > 0) {
			
			synccounter = synccounterList.get(0); 
			synccounter.setCounter(synccounter.getCounter() + 1);
			syncCounterDao.update(synccounter);
		} else {
			// On the first call no counter row exists, so one is created with counter 1 and 1 is
			// returned; later calls return the stored value plus one.
			synccounter = new SyncCounter();
			synccounter.setType(0);
			synccounter.setCounter(1);
			syncCounterDao.insert(synccounter);
		}
		
		return synccounter.getCounter();
		
	}
		
		
}
