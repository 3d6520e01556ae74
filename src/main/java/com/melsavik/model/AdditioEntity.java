/*
 * Defines the contract that every synchronized entity meets, which the base DAO and the shared
 * superclass rely on. The DAO uses the id, GUID, deleted flag, counter and timestamp, as well as
 * the one-shot flag that skips a counter bump. getEntityDao gives the static helpers a way from an
 * entity instance to its typed DAO.
 */
package com.melsavik.model;

import com.melsavik.synchronization.Synchronization;

import java.util.Date;
import java.util.List;

public interface AdditioEntity<T extends AdditioEntity<T>> {


		/**
		 * When true, the next DAO insert or update leaves the counter and timestamp unchanged and
		 * clears the flag again.
		 */
		public Boolean getPreventIncrementLocalCounterLastupdate() ;
		
		public void setPreventIncrementLocalCounterLastupdate(Boolean preventIncrementLocalCounterLastupdate) ;
		 
		/**
		 * The static lookup helpers in AdditioSuperClass call this to get a DAO with both
		 * queryBuilder and syncQueryBuilder.
		 */
		public <S extends AdditioBaseDao<T, Long>> S getEntityDao(DaoSession session);
	
		public List<T> getSynchronizationList(Synchronization syncro, String userID,
				int syncID, String GUID, int deviceID, int syncMode) ;
		
		public void updateSyncronizationList(DaoSession daoSession,
				Synchronization sync, int syncID, String syncGUID,
				String deviceID, List<T> syncList) ;

		public void updateRelationsFromEntity(DaoSession session, T entity) ;

		public void updateFieldsFromEntity(T entity) ;
		
		public void updateRelationsGuid(DaoSession session) ;

		public void insertOrUpdate(DaoSession session) ;

		public void delete();
		
		public void deleteRelationships();

		public void hardDelete();
		
		public void hardDeleteRelationships();

		public void resurrect();
		
		public void resurrectRelationships();

		public Date getUpdatedAt();
		
		public void setUpdatedAt(Date updatedAt);
		
		public Long getId();
		
		public void setId(Long id);
		
		public String getGuid();
		
		public void setGuid(String guid);
		
		public Integer getCounterLastupdate(); 
		
		public void setCounterLastupdate(Integer counterLastupdate);
		
		/**
		 * 0 marks a live row and 1 a soft-deleted one; the DAO treats a null value as 0 on insert.
		 */
		public Integer getDeleted();
		
		public void setDeleted(Integer deleted);

}
