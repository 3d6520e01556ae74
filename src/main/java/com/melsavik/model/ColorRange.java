/*
 * Stores one color band as a GreenDAO entity: numeric from/to bounds with inclusive flags, a hex
 * color string, an ordering position and sync metadata (guid, counter, deleted flag, update time),
 * plus foreign keys to a MarkType and a ColumnConfig. A DaoSession handed in through
 * __setDaoSession drives the active-record methods (update, refresh, delete, resurrect,
 * hardDelete) and the lazy loading of both related objects. Without a session those calls throw
 * DaoException. For synchronization, updateRelationsGuid turns local relation ids into guids, and
 * updateRelationsFromEntity turns an incoming entity's guids back into local ids. getRGBColor and
 * isValid read the stored values for display and checking.
 */
package com.melsavik.model;

import android.content.Context;
import android.graphics.Color;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 
 * The local entity class which represents the local datebase. This class is
 * used by Sqlite framework (GreenDAO).
 *
 */
public class ColorRange extends AdditioSuperClass<ColorRange> implements Serializable, Shareable<ColorRange> {
	/**
	 * Fixed at 1; changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	  private Long id;
	  private Double fromValue;
	  /**
	   * Gson reads and writes this field under the JSON key from_included instead of the field
	   * name; toIncluded below is handled the same way.
	   */
	  @SerializedName(value="from_included")
	  private Boolean fromIncluded;
	  private Double toValue;
	  @SerializedName(value="to_included")
	  private Boolean toIncluded;
	  private Boolean isBackgroundColor;
	  /**
	   * getRGBColor reads the first six characters as RRGGBB hex pairs, so this must hold at least
	   * six hex digits and no leading '#'.
	   */
	  private String color;
	  private Integer position;
	  private String guid;
	  private Integer counterLastupdate;
	  /**
	   * Copied by updateFieldsFromEntity, so an incoming synchronized entity can change it.
	   */
	  private Integer deleted;
	  private java.util.Date updatedAt;
	  /**
	   * Foreign key behind getMarkType; changing it through setMarkTypeId makes the next
	   * getMarkType call reload from the DAO.
	   */
	  private Long markTypeId;
	  private Long columnConfigId;
	  private MarkType markType;
	  private ColumnConfig columnConfig;
	  /**
	   * Not among the constructor's columns; filled by updateRelationsGuid from markTypeId, and
	   * read from the incoming entity by updateRelationsFromEntity.
	   */
	  private String markTypeGuid;
	  private String columnConfigGuid;

	  /** Used to resolve relations */
	  private transient DaoSession daoSession;

	  /** Used for active entity operations. */
	  private transient ColorRangeDao myDao;

	  /**
	   * The markTypeId value the cached markType was loaded for; null means nothing has been
	   * resolved yet.
	   */
	  private Long markType__resolvedKey;

	  /**
	   * The columnConfigId value the cached columnConfig was loaded for; null means unresolved.
	   */
	  private Long columnConfig__resolvedKey;


	  public ColorRange() {
	  }

	  public ColorRange(Long id) {
	      this.id = id;
	  }

	  /**
	   * Sets every scalar field; the related objects, resolved keys, relation guids and session
	   * all stay null.
	   */
	  public ColorRange(Long id, Double fromValue, Boolean fromIncluded,
	          Double toValue, Boolean toIncluded, Boolean isBackgroundColor,
	          String color, Integer position, String guid,
	          Integer counterLastupdate, Integer deleted, Date updatedAt,
	          Long markTypeId, Long columnConfigId) {
	      this.id = id;
	      this.fromValue = fromValue;
	      this.fromIncluded = fromIncluded;
	      this.toValue = toValue;
	      this.toIncluded = toIncluded;
	      this.isBackgroundColor = isBackgroundColor;
	      this.color = color;
	      this.position = position;
	      this.guid = guid;
	      this.counterLastupdate = counterLastupdate;
	      this.deleted = deleted;
	      this.updatedAt = updatedAt;
	      this.markTypeId = markTypeId;
	      this.columnConfigId = columnConfigId;
	  }

	  /** called by internal mechanisms, do not call yourself. */
	  public void __setDaoSession(DaoSession daoSession) {
	      this.daoSession = daoSession;
	      // Clearing the session also clears myDao, after which update, refresh, delete, resurrect
	      // and hardDelete throw DaoException.
	      myDao = daoSession != null ? daoSession.getColorRangeDao() : null;
	  }

	  @Override
	  public Long getId() {
	      return this.id;
	  }

	  @Override
	  public void setId(Long id) {
	      this.id = id;
	  }

	  public Double getFromValue() {
	      return this.fromValue;
	  }

	  public void setFromValue(Double fromValue) {
	      this.fromValue = fromValue;
	  }

	  public Boolean getFromIncluded() {
	      return this.fromIncluded;
	  }

	  public void setFromIncluded(Boolean fromIncluded) {
	      this.fromIncluded = fromIncluded;
	  }

	  public Double getToValue() {
	      return this.toValue;
	  }

	  public void setToValue(Double toValue) {
	      this.toValue = toValue;
	  }

	  public Boolean getToIncluded() {
	      return this.toIncluded;
	  }

	  public void setToIncluded(Boolean toIncluded) {
	      this.toIncluded = toIncluded;
	  }

	  public Boolean getIsBackgroundColor() {
	      return this.isBackgroundColor;
	  }

	  public void setIsBackgroundColor(Boolean isBackgroundColor) {
	      this.isBackgroundColor = isBackgroundColor;
	  }

	  public String getColor() {
	      return this.color;
	  }

	  public void setColor(String color) {
	      this.color = color;
	  }

	  public Integer getPosition() {
	      return this.position;
	  }

	  public void setPosition(Integer position) {
	      this.position = position;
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

	  public Long getMarkTypeId() {
	      return this.markTypeId;
	  }

	  public void setMarkTypeId(Long markTypeId) {
	      this.markTypeId = markTypeId;
	  }

	  public Long getColumnConfigId() {
	      return this.columnConfigId;
	  }

	  public void setColumnConfigId(Long columnConfigId) {
	      this.columnConfigId = columnConfigId;
	  }

	  /** To-one relationship, resolved on first access. */
	  public MarkType getMarkType() {
	      // The key is read once so the lookup and the cached resolved key refer to the same value
	      // even if markTypeId changes meanwhile.
	      Long __key = this.markTypeId;
	      // Reloads when nothing is cached or the foreign key moved, e.g. cached for 5 but
	      // markTypeId is now 7. A null markTypeId leaves the resolved key null, so every call
	      // goes back to the DAO.
	      if (markType__resolvedKey == null || !markType__resolvedKey.equals(__key)) {
	          final DaoSession daoSession = this.daoSession;
	          if (daoSession == null) {
	              throw new DaoException("Entity is detached from DAO context");
	          }
	          MarkTypeDao targetDao = daoSession.getMarkTypeDao();
	          // The DAO load runs outside the lock; only the swap of object and key is guarded.
	          MarkType markTypeNew = targetDao.load(__key);
	          // Updates object and key together so another thread never sees a new object paired
	          // with an old key.
	          synchronized (this) {
	              markType = markTypeNew;
	              markType__resolvedKey = __key;
	          }
	      }
	      return markType;
	  }

	  /** called by internal mechanisms, do not call yourself. */
	  public void setMarkType(MarkType markType) {
	      synchronized (this) {
	          this.markType = markType;
	          // Taking the id from the object keeps markTypeId, the cache and its resolved key in
	          // step, so the next getMarkType returns this object without a lookup.
	          markTypeId = markType == null ? null : markType.getId();
	          markType__resolvedKey = markTypeId;
	      }
	  }

	  /** To-one relationship, resolved on first access. */
	  public ColumnConfig getColumnConfig() {
	      Long __key = this.columnConfigId;
	      // Same rule as getMarkType: reload when nothing is cached or columnConfigId no longer
	      // matches the cached key.
	      if (columnConfig__resolvedKey == null || !columnConfig__resolvedKey.equals(__key)) {
	          final DaoSession daoSession = this.daoSession;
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

	  /** called by internal mechanisms, do not call yourself. */
	  public void setColumnConfig(ColumnConfig columnConfig) {
	      synchronized (this) {
	          this.columnConfig = columnConfig;
	          // Keeps columnConfigId and the resolved key equal to the assigned object's id, or
	          // null when it is cleared.
	          columnConfigId = columnConfig == null ? null : columnConfig.getId();
	          columnConfig__resolvedKey = columnConfigId;
	      }
	  }

	  /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
	  public void update() {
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

	  /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
	  @Override
	  public void delete() {
		  if (myDao == null) {
	          throw new DaoException("Entity is detached from DAO context");
	      }
		  // The row goes through the DAO first, then the relationship hook runs; resurrect and
		  // hardDelete below run their hooks before the DAO call instead.
		  myDao.delete(this);
	      
		  deleteRelationships();
	  }
	  
	  @Override
	  public void resurrect () {
		  if (myDao == null) {
	          throw new DaoException("Entity is detached from DAO context");
	      }
		  
		  // Relationships are handled before the entity itself is restored through the DAO.
		  resurrectRelationships();
		  myDao.resurrect(this);
	  }
	  
	  @Override
	  public void hardDelete () {
		  if (myDao == null) {
	          throw new DaoException("Entity is detached from DAO context");
	      }
		  
		  // Relationships are removed before the entity row, the reverse of the order delete uses.
		  hardDeleteRelationships();
		  myDao.hardDelete(this);
	  }
	  
	  

    /**
     * Copies id, guid and all scalar fields but not the session, DAO, cached related objects or
     * relation guids. The copy is detached, so getMarkType or update on it throws DaoException
     * until __setDaoSession is called.
     */
    public ColorRange(ColorRange colorRange) {
	    this.id = colorRange.id;
		this.fromValue = colorRange.fromValue;
		this.fromIncluded = colorRange.fromIncluded;
		this.toValue = colorRange.toValue;
		this.toIncluded = colorRange.toIncluded;
		this.isBackgroundColor = colorRange.isBackgroundColor;
		this.color = colorRange.color;
		this.position = colorRange.position;
		this.guid = colorRange.guid;
		this.counterLastupdate = colorRange.counterLastupdate;
		this.deleted = colorRange.deleted;
		this.updatedAt = colorRange.updatedAt;
		this.markTypeId = colorRange.markTypeId;
		this.columnConfigId = colorRange.columnConfigId;
	}

    /**
     * Gets a color ready for a UI
     * @return Integer color, ex. 0xFFFF0000 for red
     */
	public Integer getRGBColor() {
		// Null when no color is stored. Otherwise "FF8000" parses to red 255, green 128 and blue
		// 0, giving the opaque int 0xFFFF8000. Characters after the sixth are ignored.
		Integer rgbColor = null;
		if(this.color!=null){
			int red = Integer.valueOf(this.color.substring(0, 2), 16);
			int green = Integer.valueOf(this.color.substring(2, 4), 16);
			int blue = Integer.valueOf(this.color.substring(4, 6), 16);
			rgbColor = Color.rgb(red, green, blue);
		}
		return rgbColor;
	}

	/**
	 * Needs both bounds and from not above to. Equal bounds count as valid whatever the inclusive
	 * flags are, so from 5 to 5 returns true.
	 */
	public Boolean isValid() {
		if (fromValue == null || toValue == null)
			return false;
		return fromValue <= toValue;
	}

	@Override
	public ColorRange clone() {
		// Copies only the range, color and position. Id, guid, sync fields and foreign keys stay
		// null, so passing the clone to insertOrUpdate inserts a new row rather than updating the
		// source.
		ColorRange colorRangeClon = new ColorRange();
		colorRangeClon.setColor(color);
		colorRangeClon.setFromIncluded(fromIncluded);
		colorRangeClon.setFromValue(fromValue);
		colorRangeClon.setIsBackgroundColor(isBackgroundColor);
		colorRangeClon.setPosition(position);
		colorRangeClon.setToIncluded(toIncluded);
		colorRangeClon.setToValue(toValue);
		return colorRangeClon;
	}

    @Override
    public boolean equals(Object obj){
        // Also rejects null, since instanceof is false for null.
        if (!(obj instanceof ColorRange))
            return false;
        if (obj == this)
            return true;
        ColorRange colorRange = (ColorRange)obj;
        // Compares id, guid, foreign keys, bounds, flags, color and position, each with null equal
        // only to null. counterLastupdate, deleted, updatedAt and the relation guids are ignored.
        // A clone equals its source only when the source's id, guid and both foreign keys are
        // null.
        return (getId() == null ? colorRange.getId() == null : getId().equals(colorRange.getId()))
                && (getColor() == null ? colorRange.getColor() == null : getColor().equals(colorRange.getColor()))
                && (getColumnConfigId() == null ? colorRange.getColumnConfigId() == null : getColumnConfigId().equals(colorRange.getColumnConfigId()))
                && (getFromIncluded() == null ? colorRange.getFromIncluded() == null : getFromIncluded().equals(colorRange.getFromIncluded()))
                && (getFromValue() == null ? colorRange.getFromValue() == null : getFromValue().equals(colorRange.getFromValue()))
                && (getGuid() == null ? colorRange.getGuid() == null : getGuid().equals(colorRange.getGuid()))
                && (getIsBackgroundColor() == null ? colorRange.getIsBackgroundColor() == null : getIsBackgroundColor().equals(colorRange.getIsBackgroundColor()))
                && (getMarkTypeId() == null ? colorRange.getMarkTypeId() == null : getMarkTypeId().equals(colorRange.getMarkTypeId()))
                && (getPosition() == null ? colorRange.getPosition() == null : getPosition().equals(colorRange.getPosition()))
                && (getToIncluded() == null ? colorRange.getToIncluded() == null : getToIncluded().equals(colorRange.getToIncluded()))
                && (getToValue() == null ? colorRange.getToValue() == null : getToValue().equals(colorRange.getToValue()));
    }

    /**
     * Left empty, so resurrect, delete and hardDelete cascade nothing from a ColorRange.
     */
    @Override
    public void resurrectRelationships() {
    }
    
    @Override
    public void deleteRelationships() {
    }
    
    @Override
	public void hardDeleteRelationships() {
	}

    @Override
    public <S extends AdditioBaseDao<ColorRange,Long>> S getEntityDao(DaoSession daoSession) {
        // Unchecked cast; the caller's S must be a type the ColorRangeDao can be assigned to, or a
        // ClassCastException follows where the result is used.
        return (S) daoSession.getColorRangeDao();
    }

	@Override
	public List<ColorRange> getSynchronizationList(Synchronization sync, String guid, int updatedAt, String token, int batchSize, int limit) {
		// Passes every argument through unchanged; paging and filtering are up to the
		// Synchronization implementation.
		return sync.getColorRangeList(guid, updatedAt, token, batchSize, limit);
	}

	@Override
	public void insertOrUpdate(DaoSession daoSession) {
		// Whether an id is present decides the operation, so an entity with a stale id that has no
		// row goes to update, not insert.
		if(this.id!=null){
			daoSession.getColorRangeDao().update(this);
		}else{
			daoSession.getColorRangeDao().insert(this);
		}
	}

	@Override
	public void updateFieldsFromEntity(ColorRange updatedEntity) {
		// Takes over the value fields and the deleted flag. Id, guid, counterLastupdate, updatedAt
		// and the foreign keys stay local; relations are mapped separately by
		// updateRelationsFromEntity.
		this.fromValue = updatedEntity.fromValue;
		this.fromIncluded = updatedEntity.fromIncluded;
		this.toValue = updatedEntity.toValue;
		this.toIncluded = updatedEntity.toIncluded;
		this.isBackgroundColor = updatedEntity.isBackgroundColor;
		this.color = updatedEntity.color;
		this.position = updatedEntity.position;
		this.deleted = updatedEntity.deleted;
	}

	@Override
	public void updateRelationsFromEntity(DaoSession daoSession, ColorRange updatedEntity) {
		// Maps the incoming guid to a local id. With no local match the current markTypeId is
		// kept; with several matches the first row returned wins.
		if(updatedEntity.markTypeGuid!=null){
			List<MarkType> markTypeList = daoSession.getMarkTypeDao()
					                                .syncQueryBuilder()
					                                .where(MarkTypeDao.Properties.Guid.eq(updatedEntity.markTypeGuid))
					                                .list();
			if(markTypeList.size()>0)
				this.markTypeId = markTypeList.get(0).getId();
		}
		
		// Same lookup for the column config; a guid with no local row leaves columnConfigId
		// unchanged.
		if(updatedEntity.columnConfigGuid!=null){
			List<ColumnConfig> columnConfigList = daoSession.getColumnConfigDao()
					                                        .syncQueryBuilder()
					                                        .where(ColumnConfigDao.Properties.Guid.eq(updatedEntity.columnConfigGuid))
					                                        .list();
			if(columnConfigList.size()>0)
				this.columnConfigId=columnConfigList.get(0).getId();
		}
	}

	@Override
	public void updateRelationsGuid(DaoSession daoSession) {
		// The reverse of updateRelationsFromEntity: looks up the related row by local id and
		// stores its guid. A missing row leaves the previous guid in place.
		if(this.markTypeId!=null){
			List<MarkType> markTypeList = daoSession.getMarkTypeDao()
					                                .syncQueryBuilder()
					                                .where(MarkTypeDao.Properties.Id.eq(markTypeId))
					                                .list();
			if(markTypeList.size()>0)
				this.markTypeGuid=markTypeList.get(0).getGuid();
		}
		
		if(this.columnConfigId!=null){
			List<ColumnConfig> columnConfigList = daoSession.getColumnConfigDao()
					                                        .syncQueryBuilder()
					                                        .where(ColumnConfigDao.Properties.Id.eq(this.columnConfigId))
					                                        .list();
			if(columnConfigList.size()>0)
				this.columnConfigGuid=columnConfigList.get(0).getGuid();
		}
	}

	@Override
	public void updateSyncronizationList(DaoSession daoSession, Synchronization sync, int accessUserId, String roleGuid, String token, List<ColorRange> colorRangeList) {
		// The session argument is not used here; only the list and the credentials reach
		// Synchronization.
		sync.updateColorRangeList(accessUserId, roleGuid, token, colorRangeList);
	}

	@Override
	public ColorRangeDao getDao(Context context) {
		// Requires the application context to be an AppCommons, otherwise the cast throws
		// ClassCastException.
		return ((AppCommons) context.getApplicationContext()).getDaoSession().getColorRangeDao();
	}

	@Override
	public Map<String, Object> parseForShare(Gson gsonShareable,
			Map<String, Boolean> entitiesToShare) {
		// Returns null whatever entities are requested, so callers must handle a null map.
		return null;
	}

	public static List<String> getNotSerializableFields() {
		// A new list on each call, so callers may change it. It names the two related-object
		// fields, which differ from the id and guid fields.
		List<String> list = new ArrayList<String>();
		list.add("markType");
		list.add("columnConfig");
		return list;
	}
}
