package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Synchronization;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
public class SeatingPlan extends AdditioSuperClass <SeatingPlan> implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private Double gridWidth;
    private Double gridHeight;
    private Double lastZoom;
    private Boolean showHiddenSeats;
    private Integer position;
    private Boolean isSelected;
    private Long groupId;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;

    /** Used to resolve relations */
    private transient DaoSession daoSession;
    private List<Seat> seatList;
    private Group group;
    private Long group__resolvedKey;

    /** Used for active entity operations. */
    private transient SeatingPlanDao myDao;

    /**
     * This is not part of the constructor or the stored columns. It carries the group link by guid
     * for synchronization.
     */
    private String groupGuid;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public SeatingPlan() {
    }

    public SeatingPlan(Long id) {
        this.id = id;
    }

    public SeatingPlan(Long id, String name, Double gridWidth, Double gridHeight, Double lastZoom, Boolean showHiddenSeats, Integer position, Boolean isSelected, Long groupId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.name = name;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        this.lastZoom = lastZoom;
        this.showHiddenSeats = showHiddenSeats;
        this.position = position;
        this.isSelected = isSelected;
        this.groupId = groupId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so the active-entity methods throw until the entity is
        // attached again.
        myDao = daoSession != null ? daoSession.getSeatingPlanDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getGridWidth() {
        return gridWidth;
    }

    public void setGridWidth(Double gridWidth) {
        this.gridWidth = gridWidth;
    }

    public Double getGridHeight() {
        return gridHeight;
    }

    public void setGridHeight(Double gridHeight) {
        this.gridHeight = gridHeight;
    }

    public Double getLastZoom() {
        return lastZoom;
    }

    public void setLastZoom(Double lastZoom) {
        this.lastZoom = lastZoom;
    }

    public Boolean getShowHiddenSeats() {
        return showHiddenSeats;
    }

    public void setShowHiddenSeats(Boolean showHiddenSeats) {
        this.showHiddenSeats = showHiddenSeats;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(Boolean isSelected) {
        this.isSelected = isSelected;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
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
    public Group getGroup() {
        Long __key = this.groupId;
        // The group is reloaded whenever groupId has changed since the last resolve. The load runs
        // outside the lock, and the lock only keeps group and its key in step.
        if (group__resolvedKey == null || !group__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupDao targetDao = daoSession.getGroupDao();
            Group groupNew = targetDao.load(__key);
            synchronized (this) {
                group = groupNew;
            	group__resolvedKey = __key;
            }
        }
        return group;
    }

    public void setGroup(Group group) {
        // A null group is refused. groupId is taken from the group's id, so an unsaved group
        // leaves groupId null.
        if (group == null) {
            throw new DaoException("To-one property 'groupId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.group = group;
            groupId = group.getId();
            group__resolvedKey = groupId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Seat> getSeatList() {
        if (seatList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SeatDao targetDao = daoSession.getSeatDao();
            List<Seat> seatListNew = targetDao._querySeatingPlan_SeatList(id);
            synchronized (this) {
                // If two threads race, the first loaded list is kept and the other result is
                // dropped.
                if(seatList == null) {
                    seatList = seatListNew;
                }
            }
        }
        return seatList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSeatList() {
        seatList = null;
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
        // The plan is deleted before its seats. resurrect and hardDelete do the reverse and handle
        // the seats first.
        myDao.delete(this);
        deleteRelationships();
    }

    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        resurrectRelationships();
        myDao.resurrect(this);
    }

    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    // KEEP METHODS - put your custom methods here
    
    public static SeatingPlan getCurrentSeatingPlan(DaoSession daoSession, Group group){
        QueryBuilder<SeatingPlan> qb = daoSession.getSeatingPlanDao().queryBuilder();
        // A null group throws here. If several plans of the group are selected, the one with the
        // lowest position wins. If none is selected, null is returned.
        qb.where(SeatingPlanDao.Properties.GroupId.eq(group
              .getId()), SeatingPlanDao.Properties.IsSelected
              .eq(true));
        qb.orderAsc(SeatingPlanDao.Properties.Position);
        ArrayList<SeatingPlan> currentSeatingPlans = new ArrayList<SeatingPlan>(qb.list());
        if(currentSeatingPlans.size() > 0 )
            return currentSeatingPlans.get(0);
        else
            return null;
    }
    
    public ArrayList<Seat> getSortedSeats(){
        ArrayList<Seat> result = new ArrayList<Seat>();
        List<Seat> seats = this.getSeatList();
        // This sorts the cached seat list in place, so getSeatList() afterwards returns the same
        // order. A seat with a null position throws.
        Collections.sort(seats, new SeatsComparator());
        result.addAll(seats);
        
        return result; 
    }
    
    public void deleteSeats(){
        // The reset makes the seats that get deleted match the current database rows rather than a
        // stale cache.
        this.resetSeatList();
        for(Seat seat: getSeatList()){
            seat.delete();
        }
    }
    
    public static SeatingPlan getSeatingPlanByIdFromIterable(Iterable<SeatingPlan> seatingPlans,long id){
        for (SeatingPlan seatingPlan : seatingPlans) {
            // Every plan in the iterable needs a non-null id, or this throws.
            if(seatingPlan.getId().equals(id)){
                return seatingPlan;
            }
        }
        return null;
    }
    
    /**
     * 
     * Create the seats associated to their student groups
     * @param compactGroup if true, rows hold at most 7 seats; otherwise at most 9.
     * 
     * The first seat is placed at x and y positions 20. Seats are placed
     * 110 pixels apart horizontally and rows 150 pixels apart vertically.
     * 
     * @return the newly created seats
     */
    public ArrayList<Seat> getCreatedSeats(Boolean compactGroup){
        // Fill an ArrayList with the StudentGroups of this Group
        ArrayList<StudentGroup> studentGroups = new ArrayList<StudentGroup>();
        // The student group list is reset so the current database rows are used. One seat is made
        // for every student group, whether or not it already has one.
        this.getGroup().resetStudentGroupList();
        studentGroups.addAll(this.getGroup().getStudentGroupList());
        
        // Call the helper method passing   
        return this.createSeatsForStudentGroups(studentGroups,compactGroup, false);
        
    }
    
    
    /**
     *
     * Create the seats associated to the student groups that does not have a seat yet
     * @param compactGroup if true, rows hold at most 7 seats; otherwise at most 9.
     * @return the newly created seats
     */
    public ArrayList<Seat> getUpdatedSeats(Boolean compactGroup){  
        // Call the helper method passing
        return this.createSeatsForStudentGroups(this.getGroup().getSortedStudentsWithoutSeat(this),compactGroup, true);

    }

    /**
     *
     * Create one Seat per StudentGroup.
     *
     * @param studentGroups the groups of students that will be used for seat creation
     * @param compactGroup if true, rows hold at most 7 seats; otherwise at most 9.
     * @param uniqueSeatPositions shift seats that would land on an existing seat
     * @return the newly created seats
     */
    private ArrayList<Seat> createSeatsForStudentGroups (ArrayList<StudentGroup> studentGroups, Boolean compactGroup, Boolean uniqueSeatPositions){
        ArrayList<Seat> seats = new ArrayList<Seat>();

        // Estimation of seat dimension
        Double seatHorizontalMargin = 10.;
        Double seatVerticalMargin = 10.;

        Double seatWidth = 90.;
        Double seatHeight = 130.;


        // Set the default X and Y positions for the first Seat
        Double x = 20.;
        Double y = 20.;

        float nColumns = 0f;
        int nColumnsMaximum;
        int numberOfStudents = 0;

        // Default counter of created students
        int counter = Seat.getNextOrderForSeatingPlan(this);

        // Rows hold at most 7 seats in compact mode, 9 otherwise. With these sizes the column
        // limit always wraps before the 2048 check: after 9 seats x is 20 + 9*110 = 1010.
        if (compactGroup) {
            nColumnsMaximum = 7;
        } else {
            nColumnsMaximum = 9;
        }

        for (StudentGroup studentGroup : studentGroups){

            // Create the new seat on the seatingPlan and assign the studentGroup to the Seat
            Seat newSeat = new Seat();
            newSeat.setGuid(UUID.randomUUID().toString());
            newSeat.setSeatingPlan(this);
            newSeat.setStudentGroup(studentGroup);
            newSeat.setHidden(false);

            // Only exact coordinate matches among seats already stored count as overlaps. Seats
            // built earlier in this loop are not inserted until insertOrUpdateSeats, so they are
            // never detected here.
            if(uniqueSeatPositions && existsSeatAtPoint(x,y)){
                // We are overlaping another seat try other positions (20 times)
                boolean valid = false;
                int attempts = 0;
                Double tempX=x;
                Double tempY=y;

                // The candidate point moves diagonally 10 at a time for up to 20 tries. From
                // (20,20) the tries run (30,30), (40,40), and so on up to (220,220).
                while(!valid && attempts < 20){
                    tempX=tempX+10;
                    tempY=tempY+10;
                    valid = !existsSeatAtPoint(tempX,tempY);
                    attempts++;

                }
                // If no valid points have been found just draw it in the default place
                if(!valid){
                    // If all 20 candidates are taken, the seat goes on the occupied default point
                    // and overlaps it.
                    tempX = x;
                    tempY = y;

                }
                newSeat.setPositionX(tempX);
                newSeat.setPositionY(tempY);
            }else{
                newSeat.setPositionX(x);
                newSeat.setPositionY(y);
            }
            newSeat.setPosition(counter);


            // Move the X and Y positions to the next Seat position
            Double xShift = seatWidth + seatHorizontalMargin*2;
            x = x + xShift ;
            nColumns++;

            // If necessary, start a new row: back to the first column and down by a seat height plus two margins
            // 2048 is the width of the application area
            if((x + seatWidth) > 2048. || nColumns >= nColumnsMaximum){
                // The row step is one seat height plus two margins: 130 + 2*10 = 150. For example,
                // the second row starts at y = 170.
                y = y + seatHeight + 2*seatVerticalMargin ;
                x = 20.;
                nColumns = 0.0f;
            }

            // Increment the counter and numberOfStudents for the next StudentGroup
            counter++;
            numberOfStudents++;

            // Add the new seat to the ArrayList
            seats.add(newSeat);

            // Reset the x and y to the origin every 100 seats
            if(numberOfStudents >= 100){
                numberOfStudents = 0 ;
                x = 20.;
                y = 20.;
                nColumns = 0f;

            }

        }
        // Return the ArrayList with the new Seats
        return seats;
    }
    
    
    /**
     * Insert or update the previously created seats in context
     * @param daoSession 
     * @param seats 
     */
    public void insertOrUpdateSeats(DaoSession daoSession,ArrayList<Seat> seats){
        // Daos associated to the entities of the seatingPlan
        SeatDao seatDao = daoSession.getSeatDao();
        SeatingPlanDao seatingPlanDao = daoSession.getSeatingPlanDao();
        
        
        // Get the list of seats form the current seating plan
        this.resetSeatList();
        // The cached list is reloaded first, so adding the inserted seats keeps it in step with
        // the database without another query.
        List<Seat> seatsCurrentSeatingPlan = this.getSeatList();
        
        for(Seat seat:seats){
            // A null id marks a seat that was never stored. Such a seat is tied to this plan and
            // inserted; every other seat is updated.
            if(seat.getId()==null){
                seat.setSeatingPlan(this);
                seatDao.insert(seat);
                seatsCurrentSeatingPlan.add(seat);
            }
            else{
                seatDao.update(seat);
            }
        }
        // The plan row is always written, even when the list of seats is empty.
        seatingPlanDao.update(this);
    }



    public Boolean existsSeatAtPoint(Double x,Double y){
        // Coordinates must match exactly; there is no tolerance. The entity must be attached,
        // because daoSession is used directly.
        Query<Seat> query = daoSession.getSeatDao().queryBuilder().where(
            SeatDao.Properties.PositionX.eq(x),
            SeatDao.Properties.PositionY.eq(y),
            SeatDao.Properties.SeatingPlanId.eq(this.getId())
        ).build();
        List<Seat> toDeleteSeat = query.list();
        return (toDeleteSeat.size() > 0);
    }


    
    // Compares seats by their position
    public class SeatsComparator implements Comparator<Seat>{

        @Override
        public int compare(Seat seat1, Seat seat2) {
            return seat1.getPosition().compareTo(seat2.getPosition());
        }
        
    }

    @Override
    public <S extends AdditioBaseDao<SeatingPlan, Long>> S getEntityDao(DaoSession paramDaoSession) {
        return (S) paramDaoSession.getSeatingPlanDao();
    }

    @Override
    public void hardDeleteRelationships() {
        // Seats are queried from the database rather than taken from the cached list, so seats
        // missing from the cache are removed as well.
        QueryBuilder<Seat> qb1 = daoSession.getSeatDao()
            .syncQueryBuilder();
        qb1.where(SeatDao.Properties.SeatingPlanId.eq(this.getId()));
        Query<Seat> query1 = qb1.build();
        List<Seat> seatList =  query1.list();
        for (Seat seat : seatList) {
            seat.hardDelete();
        }
    }

    @Override
    public void deleteRelationships() {
        this.resetSeatList();
        for(Seat seat: getSeatList()){
            seat.delete();
        }
    }

    @Override
    public void resurrectRelationships() {
        QueryBuilder<Seat> qb1 = daoSession.getSeatDao()
            .syncQueryBuilder();
        qb1.where(SeatDao.Properties.SeatingPlanId.eq(id));
        // Position then guid gives a fixed order even when positions repeat.
        qb1.orderRaw("POSITION ASC,GUID ASC");
        Query<Seat> query1 = qb1.build();
        List<Seat> seatList =  query1.list();
        for (Seat seat : seatList) {
            seat.resurrect();
        }
    }

    @Override
    public List<SeatingPlan> getSynchronizationList(
            Synchronization synchronization, String untilDate,
            int counterToSync, String uuid, int sizeTotal, int totalPages) {
        return synchronization.getSeatingPlanList(untilDate, counterToSync, uuid, sizeTotal, totalPages);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession,
                                            Synchronization synchronization,
                                            int response,
                                            String nextDate,
                                            String uuidRemoteDeleted,
                                            List<SeatingPlan> seatingPlans) {
        synchronization.updateSeatingPlanList(response, nextDate, uuidRemoteDeleted, seatingPlans);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        if(this.getId()!= null){
            daoSession.getSeatingPlanDao().update(this);
        }else{
            daoSession.getSeatingPlanDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(SeatingPlan seatPlan) {
        // id, groupId, counterLastupdate and updatedAt are kept as they are. The group link is set
        // separately by updateRelationsFromEntity.
        this.name = seatPlan.name;
        this.gridWidth = seatPlan.gridWidth;
        this.gridHeight = seatPlan.gridHeight;
        this.lastZoom = seatPlan.lastZoom;
        this.showHiddenSeats = seatPlan.showHiddenSeats;
        this.isSelected = seatPlan.isSelected;
        this.guid = seatPlan.guid;
        this.position = seatPlan.position;
        this.deleted = seatPlan.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, SeatingPlan entity) {
        // The group is matched by guid. With no guid or no matching group, groupId stays as it
        // was.
        if(entity.groupGuid != null){
            QueryBuilder<Group> qb2 = daoSession.getGroupDao()
            .syncQueryBuilder();
            qb2.where(GroupDao.Properties.Guid.eq(entity.groupGuid));
            List<Group> groupList =  qb2.build().list();
            if(groupList.size() > 0){
            this.groupId = groupList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // This fills groupGuid from the local group id. With no group row, groupGuid keeps its old
        // value.
        if(this.groupId != null) {
            QueryBuilder<Group> qb2 = daoSession.getGroupDao()
                .syncQueryBuilder();
            qb2.where(GroupDao.Properties.Id.eq(this.groupId));
            List<Group> groupList = qb2.build().list();
            if (groupList.size() > 0) {
                this.groupGuid = groupList.get(0).getGuid();
            }
        }
    }

    @Override
    public SeatingPlanDao getDao(Context context) {
        return ((AppCommons)context.getApplicationContext()).getDaoSession().getSeatingPlanDao();
    }

    public static ArrayList<SeatingPlan> getAllSeatingPlans(DaoSession session) {
        if (session == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        return new ArrayList<>(session.getSeatingPlanDao().queryBuilder().list());
    }

    /**
     * These names are the lazily resolved relation caches. They hold session-bound data and are
     * left out when serializing.
     */
    public static List<String> getNotSerializableFields() {
        List<String> res = new ArrayList<String>();
        res.add("group");
        res.add("seatList");
        return res;
    }
    // KEEP METHODS END

}
