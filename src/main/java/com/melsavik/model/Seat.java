/*
 * Represents one seat in a seating plan: its X/Y coordinates, a hidden flag, an ordering number,
 * links to a student group and a seating plan, and the guid, counter, deleted flag and update time
 * used for synchronization. SeatDao gives each loaded or inserted seat its DaoSession, and that
 * session is what lets the lazy relation getters and update, refresh, delete, resurrect and
 * hardDelete work; a seat without one throws DaoException from them. For synchronization,
 * updateRelationsGuid turns local relation ids into GUIDs before upload, and
 * updateFieldsFromEntity plus updateRelationsFromEntity copy an incoming seat onto a local one,
 * mapping GUIDs back to local ids.
 */
package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Synchronization;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.List;

public class Seat extends AdditioSuperClass<Seat> implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

    private Long id;
    private Double positionX;
    private Double positionY;
    private Long studentGroupId;
    private Long seatingPlanId;
    private Integer position;
    private Boolean hidden;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;

    // GUIDs of the related entities, used to resolve relations during synchronization
    private String studentGroupGuid;
    /**
     * Neither GUID has a column in SeatDao, so both live only in memory and are gone after the
     * seat is reloaded from the database.
     */
    private String seatingPlanGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Set together with daoSession by __setDaoSession; null means the seat is detached, and the
     * persistence methods below throw DaoException.
     */
    transient private SeatDao myDao;

    private StudentGroup studentGroup;
    /**
     * The studentGroupId that the cached studentGroup was loaded for; null means nothing has been
     * resolved yet.
     */
    private Long studentGroup__resolvedKey;


    private SeatingPlan seatingPlan;
    private Long seatingPlan__resolvedKey;


    public Seat() {
    }

    public Seat(Long id) {
        this.id = id;
    }

    /**
     * Parameters follow the column order in SeatDao, where hidden comes before position, unlike
     * the field order above; SeatDao.readEntity depends on this order.
     */
    public Seat(Long id, Double positionX, Double positionY, Boolean hidden, Integer position, Long studentGroupId, Long seatingPlanId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.positionX = positionX;
        this.positionY = positionY;
        this.hidden = hidden;
        this.position = position;
        this.studentGroupId = studentGroupId;
        this.seatingPlanId = seatingPlanId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which detaches the seat.
        myDao = daoSession != null ? daoSession.getSeatDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Double getPositionX() {
        return positionX;
    }

    public void setPositionX(Double positionX) {
        this.positionX = positionX;
    }

    public Double getPositionY() {
        return positionY;
    }

    public void setPositionY(Double positionY) {
        this.positionY = positionY;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Long getStudentGroupId() {
        return studentGroupId;
    }

    public void setStudentGroupId(Long studentGroupId) {
        this.studentGroupId = studentGroupId;
    }

    public Long getSeatingPlanId() {
        return seatingPlanId;
    }

    public void setSeatingPlanId(Long seatingPlanId) {
        this.seatingPlanId = seatingPlanId;
    }

    @Override
	public String getGuid() {
        return guid;
    }

    @Override
	public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
	public Integer getCounterLastupdate() {
        return counterLastupdate;
    }

    @Override
	public void setCounterLastupdate(Integer counterLastupdate) {
        this.counterLastupdate = counterLastupdate;
    }

    @Override
	public Integer getDeleted() {
        return deleted;
    }

    @Override
	public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    @Override
	public java.util.Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
	public void setUpdatedAt(java.util.Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /** To-one relationship, resolved on first access. */
    public StudentGroup getStudentGroup() {
        Long __key = this.studentGroupId;
        // The group is reloaded whenever the id has changed since the last load: with
        // studentGroupId 5 the first call loads key 5, and after setStudentGroupId(7) the next
        // call loads key 7. While studentGroupId is null, the resolved key stays null, so the load
        // is repeated on every call.
        if (studentGroup__resolvedKey == null || !studentGroup__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StudentGroupDao targetDao = daoSession.getStudentGroupDao();
            StudentGroup studentGroupNew = targetDao.load(__key);
            // The load runs outside the lock; only the two assignments are synchronized, so the
            // cached object and its key are always replaced together.
            synchronized (this) {
                studentGroup = studentGroupNew;
            	studentGroup__resolvedKey = __key;
            }
        }
        return studentGroup;
    }

    public void setStudentGroup(StudentGroup studentGroup) {
        synchronized (this) {
            this.studentGroup = studentGroup;
            // Setting the object also rewrites the foreign key and marks it resolved, so the next
            // getter returns this object without a query; an object whose id is still null leaves
            // the key unresolved and the next getter loads again.
            studentGroupId = studentGroup == null ? null : studentGroup.getId();
            studentGroup__resolvedKey = studentGroupId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public SeatingPlan getSeatingPlan() {
        Long __key = this.seatingPlanId;
        // Same resolve-on-change rule as getStudentGroup, keyed on seatingPlanId.
        if (seatingPlan__resolvedKey == null || !seatingPlan__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SeatingPlanDao targetDao = daoSession.getSeatingPlanDao();
            SeatingPlan seatingPlanNew = targetDao.load(__key);
            synchronized (this) {
                seatingPlan = seatingPlanNew;
            	seatingPlan__resolvedKey = __key;
            }
        }
        return seatingPlan;
    }

    public void setSeatingPlan(SeatingPlan seatingPlan) {
        synchronized (this) {
            this.seatingPlan = seatingPlan;
            // Keeps seatingPlanId in step with the object and marks it resolved, as
            // setStudentGroup does.
            seatingPlanId = seatingPlan == null ? null : seatingPlan.getId();
            seatingPlan__resolvedKey = seatingPlanId;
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

    @Override
    public void delete() {
		if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
		myDao.delete(this);
		// The relationship hook runs after the entity call here, while resurrect and hardDelete
		// run it before; the hooks below are empty for Seat.
		deleteRelationships();
    }
    
    @Override
	public void resurrect() {
		if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
		resurrectRelationships();
		myDao.resurrect(this);
	}
	
	@Override
	public void hardDelete() {
		if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
		hardDeleteRelationships();
		myDao.hardDelete(this);		
	}

	/**
	 * Copies the session and the column fields but not myDao, the cached relation objects or the
	 * relation GUIDs, so on a copy update() and refresh() throw DaoException until __setDaoSession
	 * is called, while the relation getters can still load.
	 */
	public Seat(Seat clase){
		this.daoSession = clase.daoSession;
		this.id = clase.getId();
		this.positionX = clase.getPositionX();
		this.positionY = clase.getPositionY();
		this.studentGroupId = clase.getStudentGroupId();
		this.seatingPlanId = clase.getSeatingPlanId();
		this.position = clase.getPosition();
		this.hidden = clase.getHidden();
		this.guid = clase.getGuid();
		this.counterLastupdate = clase.getCounterLastupdate();
		this.deleted = clase.getDeleted();
		this.updatedAt = clase.getUpdatedAt();
		
	}

	@Override
	public void deleteRelationships() {


	}

	@Override
	public void resurrectRelationships() {
		
	}

	@Override
	public void hardDeleteRelationships() {
		
	}
	
    /**
     * Returns -1 when the plan's seat list is null or empty or when no seat has a position; for
     * positions 0, 3 and null the result is 3. The plan must not be null.
     */
    public static Integer getMaxPosition(SeatingPlan seatingPlan) {
    	Integer maxPosition = -1;
    	if(seatingPlan.getSeatList() != null){
	    	for(Seat seat : seatingPlan.getSeatList()){
	    		if(seat.getPosition() != null && seat.getPosition()>maxPosition){
	    			maxPosition = seat.getPosition();
	    		}
	    	}
    	}
    	return maxPosition;
    }

    public static Integer getNextOrderForSeatingPlan(SeatingPlan seatingPlan) {
    	Integer maxPosition = getMaxPosition(seatingPlan); 
		// Because getMaxPosition never returns less than -1, this equals max + 1 in every case:
		// max 3 gives 4, and -1 gives 0.
		return (maxPosition >= 0) ? (maxPosition+1) : 0 ;
	}
	
	/**
	 * Same scan over a caller's list, but it returns the next free order directly: an empty list
	 * gives 0, and positions 2 and 5 give 6. A null list throws NullPointerException.
	 */
	public static Integer getMaxOrderOfSeats(ArrayList<Seat> visibleSeats) {
		Integer order = -1;
		
		for (Seat seat: visibleSeats) {
			if (seat.getPosition() != null && seat.getPosition() > order) {
				order = seat.getPosition();
			}
		}
		return order+1;
	}


	@Override
	public <S extends AdditioBaseDao<Seat, Long>> S getEntityDao(DaoSession daoSession) {
		// Unchecked cast: the caller's S must be a type that SeatDao can be assigned to, or a
		// ClassCastException follows where the result is used.
		return (S) daoSession.getSeatDao();
	}

	@Override
	public List<Seat> getSynchronizationList(
			Synchronization synchronization, String tokenSession, int accountID,
			String updatedAt, int limit, int offset) {
		// Fetches one page of seats from the synchronization layer, with limit and offset for
		// paging and updatedAt as passed by the caller.
		return synchronization.getSeatList(tokenSession, accountID, updatedAt, limit, offset);
	}

	@Override
	public void updateSyncronizationList(
			DaoSession daoSession,
			Synchronization synchronization, int accountId, String tokenSession, String updatedAt, List<Seat> listObjects) {
		// Sends the given seats through the synchronization layer; daoSession is not used here.
		synchronization.updateSeatList(accountId, tokenSession, updatedAt, listObjects);
		
	}

	    /**
	     * The strings must match the names of the cached relation fields, which are the object
	     * fields left out here.
	     */
	    public static List<String> getNotSerializableFields() {
	        List<String> nsfList = new ArrayList<String>();
	        nsfList.add("studentGroup");
	        nsfList.add("seatingPlan");
	        return nsfList;
	    }

		@Override
		public void insertOrUpdate(DaoSession daoSession) {
			// A null id means a new row, and SeatDao.updateKeyAfterInsert writes the generated row
			// id back into this seat; any other id updates the row with that key.
			if (id != null) {
				daoSession.getSeatDao().update(this);
			} else {
				daoSession.getSeatDao().insert(this);
			}
		}

	    @Override
	    public void updateFieldsFromEntity(Seat entity){
	    	// Copies only value fields; id, the relation ids, counterLastupdate and updatedAt are
	    	// left alone, and the relation ids are mapped separately by updateRelationsFromEntity.
	    	this.positionX = entity.positionX;
	    	this.positionY = entity.positionY;
	    	this.hidden = entity.hidden;
	    	this.guid = entity.guid;
	    	this.position = entity.position;
	    	this.deleted = entity.deleted;
	    }

	    @Override
	    public void updateRelationsFromEntity(DaoSession daoSession, Seat entity){
	    	// Finds the local plan by GUID; the first match wins, and when nothing matches
	    	// seatingPlanId keeps its current value.
	    	if (entity.seatingPlanGuid != null) {
	    		List<SeatingPlan> seatingPlanList = daoSession.getSeatingPlanDao().syncQueryBuilder().where(SeatingPlanDao.Properties.Guid.eq(entity.seatingPlanGuid)).list();
	    		if (seatingPlanList.size() > 0 ) {
	    			this.seatingPlanId = seatingPlanList.get(0).getId();
	    		}
	    	}
	    	if  (entity.studentGroupGuid != null) {
	    		List<StudentGroup> studentGroupList = daoSession.getStudentGroupDao().syncQueryBuilder().where(StudentGroupDao.Properties.Guid.eq(entity.studentGroupGuid)).list();
	    		if (studentGroupList.size() > 0 ) {
		    		this.studentGroupId = studentGroupList.get(0).getId();
	    		}
	    	}

	    }

	    @Override
	    public void updateRelationsGuid(DaoSession daoSession){
	    	// Fills the relation GUIDs from the current local ids; when a lookup returns null, the
	    	// GUID field keeps whatever it held before.
	    	SeatingPlan seatingPlanRelation = SeatingPlan.getEntityById(daoSession,new SeatingPlan(),  this.getSeatingPlanId(), true);
	    	if (seatingPlanRelation != null) {
	    		this.seatingPlanGuid = seatingPlanRelation.getGuid();
	    	}
	    	StudentGroup studentGroupRelation = StudentGroup.getEntityById(daoSession,new StudentGroup(), this.getStudentGroupId(), true);
	    	if (studentGroupRelation != null) {
	    		this.studentGroupGuid = studentGroupRelation.getGuid();
	    	}
	    }
	    
	    @Override
	    public SeatDao getDao(Context context) {
	        // The application context must be an AppCommons instance, or the cast throws
	        // ClassCastException.
	        return ((AppCommons) context.getApplicationContext()).getDaoSession().getSeatDao();
	    }

}
