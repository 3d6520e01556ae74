/*
 * Models a grading scheme stored through a greenDAO session. Its integer type code selects a
 * numeric range, open text or numbers, pickers or icon sets with child MarkTypeValue rows, or
 * calculated, category and attendance columns. An instance works on the database only after
 * __setDaoSession has attached it; the lazy relation getters, update, refresh, delete, resurrect
 * and hardDelete throw DaoException otherwise. Static helpers seed the default types, build
 * unsaved calculated types and search for an own (role 0) type whose settings match another's.
 * Synchronization and sharing hooks resolve the folder by guid, copy fields between entities and
 * flatten the type with its color ranges and values into a map through Gson.
 */
package com.melsavik.model;

import android.content.Context;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the AdditioSuperClass and Shareable hooks further down: getEntityDao, the
 * relationship cascades, the sync list handling and parseForShare. Being Serializable, whole
 * instances can travel by Java serialization, which leaves out the transient session, DAO and
 * keyboardType fields.
 */
public class MarkType extends AdditioSuperClass<MarkType> implements Serializable, Shareable<MarkType>{

    /**
     * Orders values by database id ascending, so getSortedMarkTypeValues and getMarkTypeValueIcons
     * both list values in id order. As a non-static inner class it is created from an instance
     * method, and a value with a null id makes compareTo throw NullPointerException.
     */
    public class MarkTypeValuesComparator implements Comparator<MarkTypeValue> {

        @Override
        public int compare(MarkTypeValue left, MarkTypeValue right) {
            return left.getId().compareTo(right.getId());
        }
    }

	private static final long serialVersionUID = 1L;
    /**
     * Primary key, null until the row is inserted; insertOrUpdate uses that null to choose insert
     * over update.
     */
    private Long id;
    /**
     * Default mark as text. getMarkTypeWithType treats null and "" alike, and for numeric, picker
     * and icon types it also treats "0" and "0.0" alike.
     */
    private String defaultValue;
    /**
     * Default mark as a number. The matching query treats null and 0.0 as the same value.
     */
    private Double defaultNumericValue;
    private Boolean hidden;
    /**
     * Marked transient, so Java serialization and Gson under its default rules both skip it;
     * updateFieldsFromEntity still copies it between in-memory instances.
     */
    private transient Integer keyboardType;
    private String name;
    /**
     * Step between generated values of a numeric type. getIntervalMarkTypeValueList counts down
     * from numericMaxValue by this amount, for example 0.1 for the seeded 0 to 10 picker.
     */
    @SerializedName("numeric_interval")
    private Double numericInterval;
    private Double numericMaxValue;
    private Double numericMinValue;
    /**
     * Display order among mark types. createDefaultMarkTypes assigns 1 to 12, or 1 to 13 in a
     * Catalan locale, and getMaxPosition reports the highest.
     */
    private Integer position;
    /**
     * Holds one of the MARK_TYPE_*_TYPE codes. getIntervalMarkTypeValueList, isTypeIcon,
     * getCategoryTypeName and isMarkTypePickerCalculatedTab unbox it, so they throw
     * NullPointerException while it is null.
     */
    private Integer type;
    /**
     * Flags the attendance type. It is serialized as is_attendance and queried by
     * getAssistanceMarkType and getMarkTypeNameByIconName; a null value reads as false through
     * IsAttendance() and isAttendance().
     */
    @SerializedName("is_attendance")
    private Boolean IsAttendance;
    /**
     * Holds one of the DEFAULT_TYPE_ID_* codes naming which seeded default this row is.
     * updateSyncronizationList turns null into 0 (DEFAULT_TYPE_ID_NON_DEFAULT) before sending.
     */
    @SerializedName("default_type_identifier")
    private Integer defaultTypeIdentifier;

    /**
     * Synchronization identity. getMarkTypeWithType excludes rows carrying the caller's guid so
     * that a type does not match itself.
     */
    private String guid;
    /**
     * Synchronization bookkeeping. updateFieldsFromEntity copies deleted but not counterLastupdate
     * or updatedAt, and parseForShare strips updated_at and deleted from the shared map.
     */
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;
    /**
     * Access level: isOwner tests 0, isWriter 2 and isReader 3, and the matching queries consider
     * only role 0 rows. The no-argument constructor sets 0, while MarkType(Long) leaves it null,
     * so the is* checks throw NullPointerException on unboxing until setRole is called.
     */
    private Integer role;

    /**
     * Local foreign key to the folder. folderGuid carries the same link across synchronization:
     * updateRelationsFromEntity resolves it and updateRelationsGuid fills it.
     */
    private Long folderId;
    private String folderGuid;
    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MarkTypeDao myDao;

    /**
     * Cached folder and the folderId it was loaded for. getFolder reloads whenever the two keys
     * differ.
     */
    private Folder folder;
    private Long folder__resolvedKey;

    /**
     * Lazily loaded to-many caches, where null means not yet loaded. Each reset* method sets its
     * list back to null so that the next getter queries again.
     */
    private List<MarkTypeValue> markTypeValueList;
    private List<Group> groupList;
    private List<ColumnConfig> columnConfigList;
    private List<ColorRange> colorRangeList;
    private List<ValueRange> valueRangeList;

    /**
     * Type codes compared against the stored type column, so the numbers must keep their meaning
     * for existing rows. The numbering is not grouped contiguously:
     * MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE is 20 while MARK_TYPE_CATEGORY_NONE_TYPE is 14.
     */
    public static final int MARK_TYPE_CALCULATED_TYPE = 0;
    public static final int MARK_TYPE_NUMERIC_TYPE = 1;
    public static final int MARK_TYPE_OPEN_TEXT_TYPE = 2;
    public static final int MARK_TYPE_PICKER_TYPE = 3;
    public static final int MARK_TYPE_ICON_TYPE = 4;
    public static final int MARK_TYPE_OPEN_NUMBER_TYPE = 5;
    public static final int MARK_TYPE_POSITIVENEGATIVE_TYPE = 6;
    public static final int MARK_TYPE_CALCULATED_ATTENDANCE_TYPE = 7;
    public static final int MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE = 8;
    public static final int MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE = 9;
    public static final int MARK_TYPE_CATEGORY_AVERAGE_TYPE = 10;
    public static final int MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE = 11;
    public static final int MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE = 12;
    public static final int MARK_TYPE_CATEGORY_SUM_TYPE = 13;
    public static final int MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE = 20;
    public static final int MARK_TYPE_CATEGORY_NONE_TYPE = 14;

    public static final int MARK_TYPE_AVERAGE_TYPE = 15;
    public static final int MARK_TYPE_WEIGHTED_AVERAGE_TYPE = 16;
    public static final int MARK_TYPE_MAX_TYPE = 17;
    public static final int MARK_TYPE_MIN_TYPE = 18;
    public static final int MARK_TYPE_SUM_TYPE = 19;

    /**
     * These ordinal positions differ from the type codes for the same kind. For example, numeric
     * is position 0 but type 1, and open text is position 1 but type 2.
     */
    public static final int TYPE_OPEN_TEXT_POSITION = 1;
    public static final int TYPE_OPEN_NUMBER_POSITION = 2;
    public static final int TYPE_NUMERIC_POSITION = 0;
    public static final int TYPE_PICKER_POSITION = 3;
    public static final int TYPE_ICON_POSITION = 4;

    /**
     * Values stored in defaultTypeIdentifier and looked up by getByDefaultTypeIdentifier; 0 marks
     * a type that is not one of the seeded defaults.
     */
    public static final int DEFAULT_TYPE_ID_NON_DEFAULT = 0;
    public static final int DEFAULT_TYPE_ID_OPEN_TEXT = 1;
    public static final int DEFAULT_TYPE_ID_OPEN_NUMERIC = 2;
    public static final int DEFAULT_TYPE_ID_NUMERIC_0_10 = 3;
    public static final int DEFAULT_TYPE_ID_NUMERIC_0_100 = 4;
    public static final int DEFAULT_TYPE_ID_PICKER_ENBSI = 5;
    public static final int DEFAULT_TYPE_ID_PICKER_ABCDE = 6;
    public static final int DEFAULT_TYPE_ID_FACE_ICONS = 7;
    public static final int DEFAULT_TYPE_ID_ATTENDANCE = 8;
    public static final int DEFAULT_TYPE_ID_POSITIVENEGATIVE = 9;
    public static final int DEFAULT_TYPE_ID_CALCULATED_ATTENDANCE = 10;
    public static final int DEFAULT_TYPE_ID_CALCULATED_ATTENDANCE_PERCENT = 11;
    public static final int DEFAULT_TYPE_ID_CALCULATED_ATTENDANCE_COUNT = 12;
    public static final int DEFAULT_TYPE_ID_PICKER_ASSOLIMENT_CAT = 13;

    /**
     * Base display positions used by createDefaultMarkTypes. In a Catalan locale, attendance and
     * every type from ABCDE onward are shifted down by one.
     */
    public static final int MARK_TYPE_DEFAULT_ASSISTANCE_POSITION = 8;
    public static final int MARK_TYPE_DEFAULT_OPEN_TEXT_POSITION = 1;
    public static final int MARK_TYPE_DEFAULT_OPEN_NUMERIC_POSITION = 2;
    public static final int MARK_TYPE_DEFAULT_NUMERIC_PICKER_0_10_POSITION = 3;
    public static final int MARK_TYPE_DEFAULT_NUMERIC_PICKER_0_100_POSITION = 4;
    public static final int MARK_TYPE_DEFAULT_EXCELLENT_PCIKER_POSITION = 5;
    public static final int MARK_TYPE_DEFAULT_ABCDE_PCIKER_POSITION = 6;
    public static final int MARK_TYPE_DEFAULT_FACE_ICONS_POSITION = 7;
    public static final int MARK_TYPE_DEFAULT_POSITIVENEGATIVE_POSITION = 9;
    public static final int MARK_TYPE_DEFAULT_CALCULATED_ATTENDANCE_POSITION  = 10;
    public static final int MARK_TYPE_DEFAULT_CALCULATED_ATTENDANCE_PERCENT_POSITION  = 11;
    public static final int MARK_TYPE_DEFAULT_CALCULATED_ATTENDANCE_COUNT_POSITION = 12;

    /**
     * New types start as owner (role 0), which isOwner and the own-type queries depend on.
     */
    public MarkType() {
        super();
        setRole(0);
    }

    /**
     * Sets only the key; every other field, role included, stays null.
     */
    public MarkType(Long id) {
        this.id = id;
    }

    /**
     * Full-row constructor. folderGuid and the relation caches are not among its arguments and
     * stay null.
     */
    public MarkType(Long id, String defaultValue, Double defaultNumericValue, Boolean hidden, Integer keyboardType,
                    String name, Double numericInterval, Double numericMaxValue, Double numericMinValue, Integer position,
                    Integer type, Boolean IsAttendance, Integer defaultTypeIdentifier, String guid, Integer counterLastupdate,
                    Integer deleted, java.util.Date updatedAt, Integer role, Long folderId) {
        this.id = id;
        this.defaultValue = defaultValue;
        this.defaultNumericValue = defaultNumericValue;
        this.hidden = hidden;
        this.keyboardType = keyboardType;
        this.name = name;
        this.numericInterval = numericInterval;
        this.numericMaxValue = numericMaxValue;
        this.numericMinValue = numericMinValue;
        this.position = position;
        this.type = type;
        this.IsAttendance = IsAttendance;
        this.defaultTypeIdentifier = defaultTypeIdentifier;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.role = role;
        this.folderId = folderId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // myDao follows the session, so passing null detaches the entity and makes update, refresh
        // and the delete operations throw DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMarkTypeDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Double getDefaultNumericValue() {
        return defaultNumericValue;
    }

    public void setDefaultNumericValue(Double defaultNumericValue) {
        this.defaultNumericValue = defaultNumericValue;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Integer getKeyboardType() {
        return keyboardType;
    }

    public void setKeyboardType(Integer keyboardType) {
        this.keyboardType = keyboardType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getNumericInterval() {
        return numericInterval;
    }

    public void setNumericInterval(Double numericInterval) {
        this.numericInterval = numericInterval;
    }

    public Double getNumericMaxValue() {
        return numericMaxValue;
    }

    public void setNumericMaxValue(Double numericMaxValue) {
        this.numericMaxValue = numericMaxValue;
    }

    public Double getNumericMinValue() {
        return numericMinValue;
    }

    public void setNumericMinValue(Double numericMinValue) {
        this.numericMinValue = numericMinValue;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Boolean getIsAttendance() {
        return IsAttendance;
    }

    public void setIsAttendance(Boolean IsAttendance) {
        this.IsAttendance = IsAttendance;
    }

    public Integer getDefaultTypeIdentifier() {
		return defaultTypeIdentifier;
	}

	public void setDefaultTypeIdentifier(Integer defaultTypeIdentifier) {
		this.defaultTypeIdentifier = defaultTypeIdentifier;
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

    public Integer getRole() {
        return role;
    }

    public void setRole(Integer role) {
        this.role = role;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    /** To-one relationship, resolved on first access. */
    public Folder getFolder() {
        // Loads only when nothing is cached yet or folderId changed since the last load. For
        // example, after setFolderId(5) on an entity cached for folder 3, the next call loads
        // folder 5.
        Long __key = this.folderId;
        if (folder__resolvedKey == null || !folder__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Folder folderNew = daoSession.getFolderDao().load(__key);
            // The load itself runs outside the lock; only the two assignments are synchronized, so
            // that the folder and its key change together.
            synchronized (this) {
                folder = folderNew;
            	folder__resolvedKey = __key;
            }
        }
        return folder;
    }

    public void setFolder(Folder folder) {
        // Sets the cache key together with the object so that getFolder does not reload; passing
        // null also clears folderId.
        synchronized (this) {
            this.folder = folder;
            folderId = folder == null ? null : folder.getId();
            folder__resolvedKey = folderId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<MarkTypeValue> getMarkTypeValueList() {
        // Double-checked loading: the query runs outside the lock, and if another thread filled
        // the cache in the meantime, that list is kept and this one is dropped. The cached
        // instance itself is returned, so a caller that sorts it (getSortedMarkTypeValues) changes
        // its order for later readers.
        if (markTypeValueList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<MarkTypeValue> markTypeValueListNew = daoSession.getMarkTypeValueDao()._queryMarkType_MarkTypeValueList(id);
            synchronized (this) {
                if(markTypeValueList == null) {
                    markTypeValueList = markTypeValueListNew;
                }
            }
        }
        return markTypeValueList;
    }

    public synchronized void resetMarkTypeValueList() {
        // The next getMarkTypeValueList call queries again; deleteRelationships and parseForShare
        // call this first so they read current rows.
        markTypeValueList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Group> getGroupList() {
        // Same lazy, double-checked pattern as getMarkTypeValueList, keyed by this entity's id.
        if (groupList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<Group> groupListNew = daoSession.getGroupDao()._queryMarkType_GroupList(id);
            synchronized (this) {
                if(groupList == null) {
                    groupList = groupListNew;
                }
            }
        }
        return groupList;
    }

    public synchronized void resetGroupList() {
        groupList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ColumnConfig> getColumnConfigList() {
        // Same lazy pattern; hardDeleteRelationships queries these rows directly instead of using
        // this cache.
        if (columnConfigList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<ColumnConfig> columnConfigListNew = daoSession.getColumnConfigDao()._queryMarkType_ColumnConfigList(id);
            synchronized (this) {
                if(columnConfigList == null) {
                    columnConfigList = columnConfigListNew;
                }
            }
        }
        return columnConfigList;
    }

    public synchronized void resetColumnConfigList() {
        columnConfigList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ColorRange> getColorRangeList() {
        // Same lazy pattern; manageColorRanges, getColorRangesMaxPosition and parseForShare reset
        // it before reading.
        if (colorRangeList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<ColorRange> colorRangeListNew = daoSession.getColorRangeDao()._queryMarkType_ColorRangeList(id);
            synchronized (this) {
                if(colorRangeList == null) {
                    colorRangeList = colorRangeListNew;
                }
            }
        }
        return colorRangeList;
    }

    public synchronized void resetColorRangeList() {
        colorRangeList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ValueRange> getValueRangeList() {
        // Same lazy pattern; no cascade in this class touches value ranges.
        if (valueRangeList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<ValueRange> valueRangeListNew = daoSession.getValueRangeDao()._queryMarkType_ValueRangeList(id);
            synchronized (this) {
                if(valueRangeList == null) {
                    valueRangeList = valueRangeListNew;
                }
            }
        }
        return valueRangeList;
    }

    public synchronized void resetValueRangeList() {
        valueRangeList = null;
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

    /** Deletes this entity and its relationships. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // The row is deleted before its relationships are cascaded.
        myDao.delete(this);
        deleteRelationships();
    }

    /** Resurrects this entity and its relationships. Entity must attached to an entity context. */
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Children are restored before the entity itself, the reverse of the order in delete.
        resurrectRelationships();
        myDao.resurrect(this);
    }

    /** Hard-deletes this entity and its relationships. Entity must attached to an entity context. */
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Children are removed first, by their own queries, and then this row.
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    public Boolean IsAttendance(){
        // A missing flag counts as false; isAttendance() further down gives the same result.
        return this.getIsAttendance() != null ? this.getIsAttendance(): false;
    }

    public Boolean isAttachedInDAO(){
        // Only the session is checked; __setDaoSession sets myDao together with it.
        if(daoSession != null)
            return true;
        return false;
    }

    public static MarkType getById(DaoSession daoSession,long markTypeId){
        // Returns the first row with that key, or null if there is none.
        QueryBuilder<MarkType> qb = daoSession.getMarkTypeDao().queryBuilder().
                where(Properties.Id.eq(markTypeId));
        return (qb.list().size() > 0)?qb.list().get(0):null;
    }

    /**
     * Linear scan returning the first item whose id equals markTypeId, or null. An item with a
     * null id makes equals throw NullPointerException.
     */
    public static MarkType getGroupByIdFromIterable(Iterable<MarkType> markTypes,long markTypeId){
        MarkType markType=null;
        for(MarkType item: markTypes){
            if(item.getId().equals(markTypeId)){
                markType=item;
                break;
            }
        }
        return markType;
    }

    public static int getMarkTypesCount(DaoSession daoSession){
        // Requires a session. Every row of any role is loaded and counted, so an empty table
        // returns -2.
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        QueryBuilder<MarkType> qb = daoSession.getMarkTypeDao().queryBuilder();

        ArrayList<MarkType> markTypesList = new ArrayList<MarkType>(qb.list());

        // Two entries are left out of the count.
        return markTypesList.size() - 2;
    }

    public static MarkType getMarkTypeLike(DaoSession daoSession, MarkType markType){
        // Gathers the comparison fields from markType and delegates. getMarkTypeValueList requires
        // markType to be attached to a session, otherwise DaoException is thrown before any
        // search.
        return getMarkTypeWithType(daoSession,markType.getType(),
                markType.getDefaultValue(),
                markType.getDefaultNumericValue(),
                markType.getNumericMinValue(),
                markType.getNumericMaxValue(),
                markType.getNumericInterval(),
                markType.getMarkTypeValueList(),
                markType.getGuid());
    }

    public static MarkType getMarkTypeWithType(DaoSession daoSession, Integer type,
                                               String defaultValue,
                                               Double defaultNumericValue,
                                               Double numericMinValue,
                                               Double numericMaxValue,
                                               Double numericInterval,
                                               List<MarkTypeValue> markTypeValueList,
                                               String myGuid){
        // Returns the first other own (role 0) type with the same type code whose settings match,
        // or null. The type must be non-null, because a switch on a null Integer throws
        // NullPointerException; calculated, category and aggregate codes have no case here and
        // always give null.
        MarkType markType = null;
        switch (type){
            case MARK_TYPE_NUMERIC_TYPE:{
                // Numeric types must also agree on min, max and interval, where a null argument
                // matches only null columns.
                QueryBuilder<MarkType> markTypeQueryBuilder = daoSession.getMarkTypeDao().syncQueryBuilder()
                        .where(
                                Properties.Guid.notEq(myGuid),
                                MarkTypeDao.Properties.Type.eq(MARK_TYPE_NUMERIC_TYPE),
                                numericMinValue != null ? MarkTypeDao.Properties.NumericMinValue.eq(numericMinValue): MarkTypeDao.Properties.NumericMinValue.isNull(),
                                numericMaxValue != null ? MarkTypeDao.Properties.NumericMaxValue.eq(numericMaxValue): MarkTypeDao.Properties.NumericMaxValue.isNull(),
                                numericInterval != null ? MarkTypeDao.Properties.NumericInterval.eq(numericInterval): MarkTypeDao.Properties.NumericInterval.isNull(),
                                MarkTypeDao.Properties.Role.eq(0)
                        );

                // Defaults are compared loosely: "0" and "0.0" match each other, and null or ""
                // matches either null or "". For example, a defaultValue of "0.0" finds a row
                // stored with "0".
                if (defaultValue != null && !defaultValue.equals("")){
                    if (defaultValue.equals("0")  || defaultValue.equals("0.0"))
                        markTypeQueryBuilder.whereOr(MarkTypeDao.Properties.DefaultValue.eq("0"), MarkTypeDao.Properties.DefaultValue.eq("0.0"));
                    else
                        markTypeQueryBuilder.where(MarkTypeDao.Properties.DefaultValue.eq(defaultValue));
                } else{
                    // whereOr adds one parenthesised OR group, which is ANDed with the conditions
                    // already set.
                    markTypeQueryBuilder.whereOr(MarkTypeDao.Properties.DefaultValue.isNull(), MarkTypeDao.Properties.DefaultValue.eq(""));
                }

                // A null or 0.0 default number matches rows holding null or 0; any other value
                // must be equal. The unboxing in the second test is reached only after the null
                // check.
                if (defaultNumericValue != null && defaultNumericValue != 0.0)
                    markTypeQueryBuilder.where(MarkTypeDao.Properties.DefaultNumericValue.eq(defaultNumericValue));
                else
                    markTypeQueryBuilder.whereOr(MarkTypeDao.Properties.DefaultNumericValue.isNull(), MarkTypeDao.Properties.DefaultNumericValue.eq(0));

                List<MarkType> markTypeList = markTypeQueryBuilder.build().list();
                if (markTypeList.size() > 0)
                    markType = markTypeList.get(0);
            }break;

            // Open text types match on type code and default text only.
            case MARK_TYPE_OPEN_TEXT_TYPE:{
                QueryBuilder<MarkType> markTypeQueryBuilder = daoSession.getMarkTypeDao().syncQueryBuilder()
                        .where(
                                Properties.Guid.notEq(myGuid),
                                MarkTypeDao.Properties.Type.eq(MARK_TYPE_OPEN_TEXT_TYPE),
                                MarkTypeDao.Properties.Role.eq(0)
                        );


                if (defaultValue != null && !defaultValue.equals(""))
                    markTypeQueryBuilder.where(MarkTypeDao.Properties.DefaultValue.eq(defaultValue));
                else
                    markTypeQueryBuilder.whereOr(MarkTypeDao.Properties.DefaultValue.isNull(), MarkTypeDao.Properties.DefaultValue.eq(""));

                List<MarkType> markTypeList = markTypeQueryBuilder.build().list();
                if (markTypeList.size() > 0)
                    markType = markTypeList.get(0);
            }break;

            case MARK_TYPE_OPEN_NUMBER_TYPE:{
                // Open number types also compare the maximum value, where null matches only null.
                QueryBuilder<MarkType> markTypeQueryBuilder = daoSession.getMarkTypeDao().syncQueryBuilder()
                        .where(
                                Properties.Guid.notEq(myGuid),
                                MarkTypeDao.Properties.Type.eq(MARK_TYPE_OPEN_NUMBER_TYPE),
                                numericMaxValue != null ? MarkTypeDao.Properties.NumericMaxValue.eq(numericMaxValue): MarkTypeDao.Properties.NumericMaxValue.isNull(),
                                MarkTypeDao.Properties.Role.eq(0)
                        );


                if (defaultValue != null && !defaultValue.equals(""))
                    markTypeQueryBuilder.where(MarkTypeDao.Properties.DefaultValue.eq(defaultValue));
                else
                    markTypeQueryBuilder.whereOr(MarkTypeDao.Properties.DefaultValue.isNull(), MarkTypeDao.Properties.DefaultValue.eq(""));

                List<MarkType> markTypeList = markTypeQueryBuilder.build().list();
                if (markTypeList.size() > 0)
                    markType = markTypeList.get(0);
            }break;

            case MARK_TYPE_PICKER_TYPE:
            case MARK_TYPE_ICON_TYPE:{
                // Pickers and icon sets first filter on their defaults as numeric types do, then
                // compare value lists in Java, so markTypeValueList must be non-null here.
                QueryBuilder<MarkType> markTypeQueryBuilder = daoSession.getMarkTypeDao().syncQueryBuilder()
                        .where(
                                Properties.Guid.notEq(myGuid),
                                MarkTypeDao.Properties.Type.eq(type),
                                MarkTypeDao.Properties.Role.eq(0)
                        );

                if (defaultValue != null && !defaultValue.equals(""))
                    if (defaultValue.equals("0")  || defaultValue.equals("0.0"))
                        markTypeQueryBuilder.whereOr(MarkTypeDao.Properties.DefaultValue.eq("0"), MarkTypeDao.Properties.DefaultValue.eq("0.0"));
                    else
                        markTypeQueryBuilder.where(MarkTypeDao.Properties.DefaultValue.eq(defaultValue));
                else
                    markTypeQueryBuilder.whereOr(MarkTypeDao.Properties.DefaultValue.isNull(), MarkTypeDao.Properties.DefaultValue.eq(""));


                if (defaultNumericValue != null && defaultNumericValue != 0.0)
                    markTypeQueryBuilder.where(MarkTypeDao.Properties.DefaultNumericValue.eq(defaultNumericValue));
                else
                    markTypeQueryBuilder.whereOr(MarkTypeDao.Properties.DefaultNumericValue.isNull(), MarkTypeDao.Properties.DefaultNumericValue.eq(0));

                // Walks the candidates until one has exactly as many values as markTypeValueList
                // and every stored value finds a partner there. grabedMarkType is set back to null
                // for each failed candidate, so only a full match survives the loop. Order is
                // ignored: stored (A,4),(B,3) matches a given list (B,3),(A,4).
                List<MarkType> grabedMarkTypes = markTypeQueryBuilder.build().list();
                Boolean found = false;
                MarkType grabedMarkType = null;
                for (Integer i = 0; i < grabedMarkTypes.size() && !found; i++){
                    grabedMarkType = grabedMarkTypes.get(i);
                    if (grabedMarkType != null){
                        // Each candidate loads its values through its own session and returns them
                        // sorted by id.
                        ArrayList<MarkTypeValue> grabedMarkTypeValuesSorted = grabedMarkType.getSortedMarkTypeValues();
                        if (grabedMarkTypeValuesSorted.size() == markTypeValueList.size()){

                            Boolean allMarkTypeSameValues = true;
                            // Pairing is checked in one direction only, from stored values to
                            // given values, so two stored duplicates can both pair with the same
                            // given value.
                            for (Integer boo = 0; boo < grabedMarkTypeValuesSorted.size() && allMarkTypeSameValues; boo++){
                                final MarkTypeValue grabedMakTypeValue = grabedMarkTypeValuesSorted.get(boo);

                                Boolean exists = new ArrayList<MarkTypeValue>
                                        (Collections2.filter(markTypeValueList,
                                                new Predicate<MarkTypeValue>()
                                                {
                                                    @Override
                                                    public boolean apply(MarkTypeValue relacioPercentatgeRecord){
                                                        // Values match on numeric value and icon image, with
                                                        // null equal to null; pickers must also match on
                                                        // name, while icon sets ignore names.
                                                        boolean nameComparation = true;
                                                        if (!type.equals(MARK_TYPE_ICON_TYPE))
                                                            nameComparation = grabedMakTypeValue.getName() != null ? grabedMakTypeValue.getName().equals(relacioPercentatgeRecord.getName()) : relacioPercentatgeRecord.getName() == null;
                                                        boolean numericValueComparation =  grabedMakTypeValue.getNumericValue() != null ? grabedMakTypeValue.getNumericValue().equals(relacioPercentatgeRecord.getNumericValue()) : relacioPercentatgeRecord.getNumericValue() == null;
                                                        boolean iconValueComparation = grabedMakTypeValue.getIconImage() != null ? grabedMakTypeValue.getIconImage().equals(relacioPercentatgeRecord.getIconImage()) : relacioPercentatgeRecord.getIconImage() == null;
                                                        // The non-short-circuit & evaluates all three
                                                        // comparisons, but the result is the same as with
                                                        // &&.
                                                        return nameComparation & numericValueComparation & iconValueComparation;
                                                    }
                                                })).size() != 0;

                                if (!exists){
                                    allMarkTypeSameValues = false;
                                    grabedMarkType = null;
                                }
                            }
                            if (grabedMarkType != null){
                                found = true;
                            }
                        } else {
                            grabedMarkType = null;

                        }
                    }
                }
                if (grabedMarkType != null){
                    markType = grabedMarkType;
                }
            }break;

            case MARK_TYPE_POSITIVENEGATIVE_TYPE:
            case MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
            case MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
            case MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:{
                // These kinds have no settings to compare, so the first own row with the same type
                // code is taken.
                List<MarkType> markTypeList = daoSession.getMarkTypeDao().syncQueryBuilder()
                        .where(
                                Properties.Guid.notEq(myGuid),
                                MarkTypeDao.Properties.Type.eq(type),
                                MarkTypeDao.Properties.Role.eq(0)
                        ).build().list();
                if (markTypeList.size() > 0)
                    markType = markTypeList.get(0);
            }break;

        }

        return markType;
    }

    public static void createDefaultMarkTypes(Context context){
        // context must itself implement AppCommons, otherwise the cast throws ClassCastException.
        // Each call inserts a full new set of rows, and nothing here checks for defaults that
        // already exist.
        MarkTypeDao markTypeDao = ((AppCommons) context).getDaoSession().getMarkTypeDao();
        MarkTypeValueDao markTypeValueDao = ((AppCommons) context).getDaoSession().getMarkTypeValueDao();

        //- ASSISTANCE DEFAULT MARK TYPE
        MarkType assistanceDefaultMarkType = new MarkType();
        // The attendance type is an icon type flagged IsAttendance with six values, numbered from
        // Constants.ATTENDANCE_DEFAULT_VALUES in order; its default number is the first of them.
        assistanceDefaultMarkType.setDefaultNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[0]);
        assistanceDefaultMarkType.setDefaultValue("ic_grid_42");
        assistanceDefaultMarkType.setHidden(false);
        assistanceDefaultMarkType.setIsAttendance(true);
        assistanceDefaultMarkType.setName(context.getString(R.string.group_Attendance));
        // Position 8, or 9 in a Catalan locale, where the Catalan picker added further down takes
        // slot 6 and pushes the later types down by one.
        assistanceDefaultMarkType.setPosition(MarkType.MARK_TYPE_DEFAULT_ASSISTANCE_POSITION + (Locale.getDefault().getISO3Language().equals("cat") ? 1 : 0));
        assistanceDefaultMarkType.setType(MARK_TYPE_ICON_TYPE);
        assistanceDefaultMarkType.setDefaultTypeIdentifier(DEFAULT_TYPE_ID_ATTENDANCE);
        // The type is inserted before its values so that it has a key when each MarkTypeValue
        // links to it through setMarkType.
        markTypeDao.insert(assistanceDefaultMarkType);

        MarkTypeValue value = new MarkTypeValue();
        value = new MarkTypeValue();
        value.setMarkType(assistanceDefaultMarkType);
        value.setIconImage("ic_grid_42");
        value.setName(context.getString(R.string.assistance_present));
        value.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[0]);
        // Value positions 0 to 5 follow the array index used for each numeric value.
        value.setPosition(0);
        markTypeValueDao.insert(value);

        value = new MarkTypeValue();
        value.setMarkType(assistanceDefaultMarkType);
        value.setIconImage("ic_grid_43");
        value.setName(context.getString(R.string.assistance_absent));
        value.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[1]);
        value.setPosition(1);
        markTypeValueDao.insert(value);

        value = new MarkTypeValue();
        value.setMarkType(assistanceDefaultMarkType);
        value.setIconImage("ic_grid_44");
        value.setName(context.getString(R.string.assistance_late));
        value.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[2]);
        value.setPosition(2);
        markTypeValueDao.insert(value);

        value = new MarkTypeValue();
        value.setMarkType(assistanceDefaultMarkType);
        value.setIconImage("ic_grid_45");
        value.setName(context.getString(R.string.assistance_justifiedAbsent));
        value.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[3]);
        value.setPosition(3);
        markTypeValueDao.insert(value);

        value = new MarkTypeValue();
        value.setMarkType(assistanceDefaultMarkType);
        value.setIconImage("ic_grid_46");
        value.setName(context.getString(R.string.assistance_justifiedLate));
        value.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[4]);
        value.setPosition(4);
        markTypeValueDao.insert(value);

        value = new MarkTypeValue();
        value.setMarkType(assistanceDefaultMarkType);
        value.setIconImage("ic_grid_47");
        value.setName(context.getString(R.string.assistance_expulsion));
        value.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[5]);
        value.setPosition(5);
        markTypeValueDao.insert(value);

        //- MARKTYPE TEXT DEFAULT MARK TYPE
        MarkType textDefaultMarkType = new MarkType();
        // Open text and open number types carry no values and no numeric range.
        textDefaultMarkType.setHidden(false);
        textDefaultMarkType.setIsAttendance(false);
        textDefaultMarkType.setKeyboardType(null);
        textDefaultMarkType.setName(context.getString(R.string.defaultMarkType_OpenText));
        textDefaultMarkType.setPosition(MarkType.MARK_TYPE_DEFAULT_OPEN_TEXT_POSITION);
        textDefaultMarkType.setType(MARK_TYPE_OPEN_TEXT_TYPE);
        textDefaultMarkType.setDefaultTypeIdentifier(DEFAULT_TYPE_ID_OPEN_TEXT);
        markTypeDao.insert(textDefaultMarkType);

        //- OPEN NUMBER DEFAULT MARK TYPE
        MarkType numerciDefaultMarkType = new MarkType();
        numerciDefaultMarkType.setHidden(false);
        numerciDefaultMarkType.setIsAttendance(false);
        numerciDefaultMarkType.setKeyboardType(null);
        numerciDefaultMarkType.setName(context.getString(R.string.defaultMarkType_OpenNumber));
        numerciDefaultMarkType.setPosition(MarkType.MARK_TYPE_DEFAULT_OPEN_NUMERIC_POSITION);
        numerciDefaultMarkType.setType(MARK_TYPE_OPEN_NUMBER_TYPE);
        numerciDefaultMarkType.setDefaultTypeIdentifier(DEFAULT_TYPE_ID_OPEN_NUMERIC);
        markTypeDao.insert(numerciDefaultMarkType);

        //- PICKER 0 TO 10 DEFAULT MARK TYPE
        MarkType picker0_10DefaultMarkType = new MarkType();
        picker0_10DefaultMarkType.setIsAttendance(false);
        picker0_10DefaultMarkType.setHidden(false);
        picker0_10DefaultMarkType.setKeyboardType(null);
        picker0_10DefaultMarkType.setName(context.getString(R.string.defaultMarkType_Picker0to10));
        // Numeric picker from 0 to 10 in steps of 0.1; getIntervalMarkTypeValueList expands it to
        // 101 values, from 10 down to 0.
        picker0_10DefaultMarkType.setNumericInterval(0.1);
        picker0_10DefaultMarkType.setNumericMaxValue(10.0);
        picker0_10DefaultMarkType.setNumericMinValue(0.0);
        picker0_10DefaultMarkType.setPosition(MarkType.MARK_TYPE_DEFAULT_NUMERIC_PICKER_0_10_POSITION);
        picker0_10DefaultMarkType.setType(MARK_TYPE_NUMERIC_TYPE);
        picker0_10DefaultMarkType.setDefaultTypeIdentifier(DEFAULT_TYPE_ID_NUMERIC_0_10);
        markTypeDao.insert(picker0_10DefaultMarkType);

        //- PICKE 0 TO 100 DEFAULT MARK TYPE
        MarkType picker0_100DefaultMarkType = new MarkType();
        picker0_100DefaultMarkType.setIsAttendance(false);
        picker0_100DefaultMarkType.setHidden(false);
        // Unlike the 0 to 10 picker, keyboardType is 0 here rather than null.
        picker0_100DefaultMarkType.setKeyboardType(0);
        picker0_100DefaultMarkType.setName(context.getString(R.string.defaultMarkType_Picker0to100));
        // Steps of 1 give 101 generated values, from 100 down to 0.
        picker0_100DefaultMarkType.setNumericInterval(1.0);
        picker0_100DefaultMarkType.setNumericMaxValue(100.0);
        picker0_100DefaultMarkType.setNumericMinValue(0.0);
        picker0_100DefaultMarkType.setPosition(MarkType.MARK_TYPE_DEFAULT_NUMERIC_PICKER_0_100_POSITION);
        picker0_100DefaultMarkType.setType(MARK_TYPE_NUMERIC_TYPE);
        picker0_100DefaultMarkType.setDefaultTypeIdentifier(DEFAULT_TYPE_ID_NUMERIC_0_100);
        markTypeDao.insert(picker0_100DefaultMarkType);

        //- PICKER ENBSI DEFAULT MARK TYPE
        MarkType pickerENBSIType =  new MarkType();
        // Picker with five named values scored 9, 7.5, 6, 5 and 3.5 at positions 0 to 4.
        pickerENBSIType.setHidden(false);
        pickerENBSIType.setIsAttendance(false);
        pickerENBSIType.setName(context.getString(R.string.defaultMarkType_PickerENBSI));
        pickerENBSIType.setPosition(MarkType.MARK_TYPE_DEFAULT_EXCELLENT_PCIKER_POSITION);
        pickerENBSIType.setType(MARK_TYPE_PICKER_TYPE);
        pickerENBSIType.setDefaultTypeIdentifier(DEFAULT_TYPE_ID_PICKER_ENBSI);
        markTypeDao.insert(pickerENBSIType);

        value = new MarkTypeValue();
        value.setMarkType(pickerENBSIType);
        value.setName(context.getString(R.string.defaultMarkType_PickerENBSIValueE));
        value.setNumericValue(9.0);
        value.setPosition(0);
        markTypeValueDao.insert(value);

        value = new MarkTypeValue();
        value.setMarkType(pickerENBSIType);
        value.setName(context.getString(R.string.defaultMarkType_PickerENBSIValueN));
        value.setNumericValue(7.5);
        value.setPosition(1);
        markTypeValueDao.insert(value);

        value = new MarkTypeValue();
        value.setMarkType(pickerENBSIType);
        value.setName(context.getString(R.string.defaultMarkType_PickerENBSIValueB));
        value.setNumericValue(6.0);
        value.setPosition(2);
        markTypeValueDao.insert(value);

        value = new MarkTypeValue();
        value.setMarkType(pickerENBSIType);
        value.setName(context.getString(R.string.defaultMarkType_PickerENBSIValueS));
        value.setNumericValue(5.0);
        value.setPosition(3);
        markTypeValueDao.insert(value);

        value = new MarkTypeValue();
        value.setMarkType(pickerENBSIType);
        value.setName(context.getString(R.string.defaultMarkType_PickerENBSIValueI));
        value.setNumericValue(3.5);
        value.setPosition(4);
        markTypeValueDao.insert(value);

        //- PICKER ASSOLIMENT CAT DEFAULT MARK TYPE
        MarkType pickerAssolimentCatType = null;
        // Shifts the positions of the following default mark types when the Catalan picker is added
        int positionOffset = 0;
        // Only a default locale whose ISO 639-2 code is "cat" adds this four-value picker. It
        // takes the ABCDE slot 6 and raises positionOffset to 1.
        if(Locale.getDefault().getISO3Language().equals("cat")) {
	        pickerAssolimentCatType = new MarkType();
	        pickerAssolimentCatType.setHidden(false);
	        pickerAssolimentCatType.setIsAttendance(false);
	        pickerAssolimentCatType.setName(context.getString(R.string.defaultMarkType_PickerAssolimentCat));
	        pickerAssolimentCatType.setPosition(MARK_TYPE_DEFAULT_ABCDE_PCIKER_POSITION);
	        pickerAssolimentCatType.setType(MARK_TYPE_PICKER_TYPE);
	        pickerAssolimentCatType.setDefaultTypeIdentifier(DEFAULT_TYPE_ID_PICKER_ASSOLIMENT_CAT);
	        markTypeDao.insert(pickerAssolimentCatType);
	
	        value = new MarkTypeValue();
	        value.setMarkType(pickerAssolimentCatType);
	        value.setName(context.getString(R.string.defaultMarkType_PickerAssolimentValueAE));
	        value.setNumericValue(4.0);
	        value.setPosition(0);
	        markTypeValueDao.insert(value);
	
	        value = new MarkTypeValue();
	        value.setMarkType(pickerAssolimentCatType);
	        value.setName(context.getString(R.string.defaultMarkType_PickerAssolimentValueAN));
	        value.setNumericValue(3.0);
	        value.setPosition(1);
	        markTypeValueDao.insert(value);
	
	        value = new MarkTypeValue();
	        value.setMarkType(pickerAssolimentCatType);
	        value.setName(context.getString(R.string.defaultMarkType_PickerAssolimentValueAS));
	        value.setNumericValue(2.0);
	        value.setPosition(2);
	        markTypeValueDao.insert(value);
	
	        value = new MarkTypeValue();
	        value.setMarkType(pickerAssolimentCatType);
	        value.setName(context.getString(R.string.defaultMarkType_PickerAssolimentValueNA));
	        value.setNumericValue(1.0);
	        value.setPosition(3);
	        markTypeValueDao.insert(value);
	        
	        positionOffset++;
        }

        //- PICKER ABCDE DEFAULT MARK TYPE
        MarkType pickerABCDEType = new MarkType();
        pickerABCDEType.setHidden(false);
        pickerABCDEType.setIsAttendance(false);
        pickerABCDEType.setName(context.getString(R.string.defaultMarkType_PickerABCDE));
        // positionOffset is 0 or 1, so ABCDE lands at 6 or 7; the same offset shifts the icon,
        // positive-negative and calculated attendance types below.
        pickerABCDEType.setPosition(MARK_TYPE_DEFAULT_ABCDE_PCIKER_POSITION + positionOffset);
        pickerABCDEType.setType(MARK_TYPE_PICKER_TYPE);
        pickerABCDEType.setDefaultTypeIdentifier(DEFAULT_TYPE_ID_PICKER_ABCDE);
        markTypeDao.insert(pickerABCDEType);

        value = new MarkTypeValue();
        value.setMarkType(pickerABCDEType);
        value.setName(context.getString(R.string.defaultMarkType_PickerABCDEValueA));
        // ABCDE values are scored 4 down to 0 at positions 0 to 4.
        value.setNumericValue(4.0);
        value.setPosition(0);
        markTypeValueDao.insert(value);

        value = new MarkTypeValue();
        value.setMarkType(pickerABCDEType);
        value.setName(context.getString(R.string.defaultMarkType_PickerABCDEValueB));
        value.setNumericValue(3.0);
        value.setPosition(1);
        markTypeValueDao.insert(value);

        value = new MarkTypeValue();
        value.setMarkType(pickerABCDEType);
        value.setName(context.getString(R.string.defaultMarkType_PickerABCDEValueC));
        value.setNumericValue(2.0);
        value.setPosition(2);
        markTypeValueDao.insert(value);

        value = new MarkTypeValue();
        value.setMarkType(pickerABCDEType);
        value.setName(context.getString(R.string.defaultMarkType_PickerABCDEValueD));
        value.setNumericValue(1.0);
        value.setPosition(3);
        markTypeValueDao.insert(value);

        value = new MarkTypeValue();
        value.setMarkType(pickerABCDEType);
        value.setName(context.getString(R.string.defaultMarkType_PickerABCDEValueE));
        value.setNumericValue(0.0);
        value.setPosition(4);
        markTypeValueDao.insert(value);

        //- ICONS DEFAULT MARK TYPE
        MarkType iconsDefaultMarkType  = new MarkType();
        // Face icon set with three values scored 0, 1 and -1; unlike picker values, these have no
        // names.
        iconsDefaultMarkType.setHidden(false);
        iconsDefaultMarkType.setIsAttendance(false);
        iconsDefaultMarkType.setName(context.getString(R.string.defaultMarkType_PickerIcons));
        iconsDefaultMarkType.setPosition(MarkType.MARK_TYPE_DEFAULT_FACE_ICONS_POSITION + positionOffset);
        iconsDefaultMarkType.setType(MARK_TYPE_ICON_TYPE);
        iconsDefaultMarkType.setDefaultTypeIdentifier(DEFAULT_TYPE_ID_FACE_ICONS);
        markTypeDao.insert(iconsDefaultMarkType);

        value = new MarkTypeValue();
        value.setMarkType(iconsDefaultMarkType);
        value.setIconImage("ic_grid_02");
        value.setNumericValue(0.0);
        value.setPosition(0);
        markTypeValueDao.insert(value);

        value = new MarkTypeValue();
        value.setMarkType(iconsDefaultMarkType);
        value.setIconImage("ic_grid_03");
        value.setNumericValue(1.0);
        value.setPosition(1);
        markTypeValueDao.insert(value);

        value = new MarkTypeValue();
        value.setMarkType(iconsDefaultMarkType);
        value.setIconImage("ic_grid_04");
        value.setNumericValue(-1.0);
        value.setPosition(2);
        markTypeValueDao.insert(value);


        MarkType positiveNegativeDefaultMarkType = new MarkType();
        // The positive-negative type and the three calculated attendance types get no values,
        // defaultValue "0" and defaultNumericValue 0.0; getMarkTypeWithType matches them on type
        // code alone.
        positiveNegativeDefaultMarkType.setIsAttendance(false);
        positiveNegativeDefaultMarkType.setDefaultNumericValue(0.0);
        positiveNegativeDefaultMarkType.setDefaultValue("0");
        positiveNegativeDefaultMarkType.setHidden(false);
        positiveNegativeDefaultMarkType.setKeyboardType(null);
        positiveNegativeDefaultMarkType.setName(context.getString(R.string.markTypes_positivesNegatives));
        positiveNegativeDefaultMarkType.setPosition(MARK_TYPE_DEFAULT_POSITIVENEGATIVE_POSITION + positionOffset);
        positiveNegativeDefaultMarkType.setType(MARK_TYPE_POSITIVENEGATIVE_TYPE);
        positiveNegativeDefaultMarkType.setDefaultTypeIdentifier(DEFAULT_TYPE_ID_POSITIVENEGATIVE);
        markTypeDao.insert(positiveNegativeDefaultMarkType);

        MarkType calculatedAttendanceDefaultMarkType = new MarkType();
        calculatedAttendanceDefaultMarkType.setIsAttendance(false);
        calculatedAttendanceDefaultMarkType.setDefaultNumericValue(0.0);
        calculatedAttendanceDefaultMarkType.setDefaultValue("0");
        calculatedAttendanceDefaultMarkType.setHidden(false);
        calculatedAttendanceDefaultMarkType.setKeyboardType(null);
        calculatedAttendanceDefaultMarkType.setName(context.getString(R.string.markTypes_calculatedAttendance));
        calculatedAttendanceDefaultMarkType.setPosition(MARK_TYPE_DEFAULT_CALCULATED_ATTENDANCE_POSITION + positionOffset);
        calculatedAttendanceDefaultMarkType.setType(MARK_TYPE_CALCULATED_ATTENDANCE_TYPE);
        calculatedAttendanceDefaultMarkType.setDefaultTypeIdentifier(DEFAULT_TYPE_ID_CALCULATED_ATTENDANCE);
        markTypeDao.insert(calculatedAttendanceDefaultMarkType);

        MarkType calculatedAttendancePercentDefaultMarkType = new MarkType();
        calculatedAttendancePercentDefaultMarkType.setIsAttendance(false);
        calculatedAttendancePercentDefaultMarkType.setDefaultNumericValue(0.0);
        calculatedAttendancePercentDefaultMarkType.setDefaultValue("0");
        calculatedAttendancePercentDefaultMarkType.setHidden(false);
        calculatedAttendancePercentDefaultMarkType.setKeyboardType(null);
        calculatedAttendancePercentDefaultMarkType.setName(context.getString(R.string.markTypes_calculatedAttendancePercent));
        calculatedAttendancePercentDefaultMarkType.setPosition(MARK_TYPE_DEFAULT_CALCULATED_ATTENDANCE_PERCENT_POSITION + positionOffset);
        calculatedAttendancePercentDefaultMarkType.setType(MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE);
        calculatedAttendancePercentDefaultMarkType.setDefaultTypeIdentifier(DEFAULT_TYPE_ID_CALCULATED_ATTENDANCE_PERCENT);
        markTypeDao.insert(calculatedAttendancePercentDefaultMarkType);

        MarkType calculatedAttendanceCountDefaultMarkType = new MarkType();
        calculatedAttendanceCountDefaultMarkType.setIsAttendance(false);
        calculatedAttendanceCountDefaultMarkType.setDefaultNumericValue(0.0);
        calculatedAttendanceCountDefaultMarkType.setDefaultValue("0");
        calculatedAttendanceCountDefaultMarkType.setHidden(false);
        calculatedAttendanceCountDefaultMarkType.setKeyboardType(null);
        calculatedAttendanceCountDefaultMarkType.setName(context.getString(R.string.markTypes_calculatedAttendanceCount));
        calculatedAttendanceCountDefaultMarkType.setPosition(MARK_TYPE_DEFAULT_CALCULATED_ATTENDANCE_COUNT_POSITION + positionOffset);
        calculatedAttendanceCountDefaultMarkType.setType(MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE);
        calculatedAttendanceCountDefaultMarkType.setDefaultTypeIdentifier(DEFAULT_TYPE_ID_CALCULATED_ATTENDANCE_COUNT);
        markTypeDao.insert(calculatedAttendanceCountDefaultMarkType);

    }

    public ArrayList<MarkTypeValue> getSortedMarkTypeValues(){
        // The list returned is new and holds objects built through MarkTypeValue's copy
        // constructor, one per cached value.
        ArrayList<MarkTypeValue> markTypeValues = new ArrayList<MarkTypeValue>();

        List<MarkTypeValue> markTypeValueList = getMarkTypeValueList();
        // Requires an attached session. The sort runs on the cached list itself, which keeps id
        // order afterwards.
        Collections.sort(markTypeValueList, new MarkTypeValuesComparator());

        for(MarkTypeValue markTypeValue : markTypeValueList){
            markTypeValues.add(new MarkTypeValue(markTypeValue));
        }

        return markTypeValues;
    }

    public String[] getMarkTypeValueIcons(){
        // Returns icon names in id order, one slot per value, with null where a value has no icon.
        // The array size and the loop both read the same cached list.
        String[] icons =  new String[getMarkTypeValueList().size()];
        int index = 0;
        List<MarkTypeValue> markTypeValueList = getMarkTypeValueList();
        Collections.sort(markTypeValueList, new MarkTypeValuesComparator());

        for(MarkTypeValue markTypeValue : markTypeValueList){
            icons[index] = markTypeValue.getIconImage();
            index++;
        }
        return icons;
    }

    public static Integer getMaxPosition(List<MarkType> markTypeList){
        // Highest non-null position, or -1 for an empty list or one with only null positions, so
        // max + 1 gives 0 as the first free slot.
        Integer position = -1;
        for(MarkType markType:markTypeList)
            if (markType.getPosition() != null)
                if(markType.getPosition() > position)
                    position = markType.getPosition();
        return position;
    }

    public static Long getMaxId(MarkTypeDao markTypeDao){
        // Loads every row, of any role, to find the highest id; returns -1 when the table is
        // empty.
        List<MarkType> markTypeList = markTypeDao.loadAll();
        Long id = (long) -1;
        for(MarkType markType:markTypeList)
            if (markType.getId() != null)
                if(markType.getId() > id)
                    id = markType.getId();
        return id;
    }

    public static MarkType getByDefaultTypeIdentifier(DaoSession daoSession, int defaultTypeIdentifier) {
        // Returns the first row with that identifier, regardless of role, or null.
        QueryBuilder<MarkType> qb = daoSession.getMarkTypeDao().queryBuilder().where(
                MarkTypeDao.Properties.DefaultTypeIdentifier.eq(defaultTypeIdentifier));
        return (qb.list().size() > 0) ? qb.list().get(0) : null;
    }

    public static MarkType createCalculatedMarkType(Context context, int position, long id){
        // Builds a detached, unsaved calculated type with a caller-chosen id; role is 0 from the
        // constructor and nothing is inserted.
        MarkType calculatedMarkType = new MarkType();
        calculatedMarkType.setId(id);
        calculatedMarkType.setHidden(false);
        calculatedMarkType.setName(context.getString(R.string.markTypes_typeCalculated));
        calculatedMarkType.setType(MarkType.MARK_TYPE_CALCULATED_TYPE);
        calculatedMarkType.setPosition(position);
        return calculatedMarkType;
    }

    public static MarkType createCategoryAverageMarkType(Context context, int position, long id){
        // The category factories differ only in their type code and all use the same category name
        // string; none of them insert anything.
        MarkType categoryAverageMarkType = new MarkType();
        categoryAverageMarkType.setId(id);
        categoryAverageMarkType.setHidden(false);
        categoryAverageMarkType.setName(context.getString(R.string.markTypes_typeCategory));
        categoryAverageMarkType.setType(MarkType.MARK_TYPE_CATEGORY_AVERAGE_TYPE);
        categoryAverageMarkType.setPosition(position);
        return categoryAverageMarkType;
    }

    public static MarkType createCategoryAverageAvoidWhitesMarkType(Context context, int position, long id){
        MarkType categoryAverageAvoidWhitesMarkType = new MarkType();
        categoryAverageAvoidWhitesMarkType.setId(id);
        categoryAverageAvoidWhitesMarkType.setHidden(false);
        categoryAverageAvoidWhitesMarkType.setName(context.getString(R.string.markTypes_typeCategory));
        categoryAverageAvoidWhitesMarkType.setType(MarkType.MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE);
        categoryAverageAvoidWhitesMarkType.setPosition(position);
        return categoryAverageAvoidWhitesMarkType;
    }

    public static MarkType createCategoryWeightedAverageMarkType(Context context, int position, long id){
        MarkType categoryWeightedAverageMarkType = new MarkType();
        categoryWeightedAverageMarkType.setId(id);
        categoryWeightedAverageMarkType.setHidden(false);
        categoryWeightedAverageMarkType.setName(context.getString(R.string.markTypes_typeCategory));
        categoryWeightedAverageMarkType.setType(MarkType.MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE);
        categoryWeightedAverageMarkType.setPosition(position);
        return categoryWeightedAverageMarkType;
    }

    public static MarkType createCategorySumMarkType(Context context, int position, long id){
        MarkType categorySumMarkType = new MarkType();
        categorySumMarkType.setId(id);
        categorySumMarkType.setHidden(false);
        categorySumMarkType.setName(context.getString(R.string.markTypes_typeCategory));
        categorySumMarkType.setType(MarkType.MARK_TYPE_CATEGORY_SUM_TYPE);
        categorySumMarkType.setPosition(position);
        return categorySumMarkType;
    }

    public static MarkType createCategoryAvgDiffBaseMarkType(Context context, int position, long id){
        MarkType categoryAvgDiffBaseMarkType = new MarkType();
        categoryAvgDiffBaseMarkType.setId(id);
        categoryAvgDiffBaseMarkType.setHidden(false);
        categoryAvgDiffBaseMarkType.setName(context.getString(R.string.markTypes_typeCategory));
        categoryAvgDiffBaseMarkType.setType(MarkType.MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE);
        categoryAvgDiffBaseMarkType.setPosition(position);
        return categoryAvgDiffBaseMarkType;
    }

    public static MarkType createCategoryNoneMarkType(Context context, int position, long id){
        MarkType markType = new MarkType();
        markType.setId(id);
        markType.setHidden(false);
        markType.setName(context.getString(R.string.markTypes_typeCategory));
        markType.setType(MarkType.MARK_TYPE_CATEGORY_NONE_TYPE);
        markType.setPosition(position);
        return markType;
    }

    public static MarkType createAverageMarkType(Context context, int position, long id){
        // The aggregate factories likewise return unsaved entities, each named after its formula.
        MarkType markType = new MarkType();
        markType.setId(id);
        markType.setHidden(false);
        markType.setName(context.getString(R.string.formulaGenerator_average));
        markType.setType(MarkType.MARK_TYPE_AVERAGE_TYPE);
        markType.setPosition(position);
        return markType;
    }

    public static MarkType createWeightedAverageMarkType(Context context, int position, long id){
        MarkType markType = new MarkType();
        markType.setId(id);
        markType.setHidden(false);
        markType.setName(context.getString(R.string.formulaGenerator_wAverage));
        markType.setType(MarkType.MARK_TYPE_WEIGHTED_AVERAGE_TYPE);
        markType.setPosition(position);
        return markType;
    }

    public static MarkType createSumMarkType(Context context, int position, long id){
        MarkType markType = new MarkType();
        markType.setId(id);
        markType.setHidden(false);
        markType.setName(context.getString(R.string.formulaGenerator_sum));
        markType.setType(MarkType.MARK_TYPE_SUM_TYPE);
        markType.setPosition(position);
        return markType;
    }

    public static MarkType createMaxMarkType(Context context, int position, long id){
        MarkType markType = new MarkType();
        markType.setId(id);
        markType.setHidden(false);
        markType.setName(context.getString(R.string.formulaGenerator_max));
        markType.setType(MarkType.MARK_TYPE_MAX_TYPE);
        markType.setPosition(position);
        return markType;
    }

    public static MarkType createMinMarkType(Context context, int position, long id){
        MarkType markType = new MarkType();
        markType.setId(id);
        markType.setHidden(false);
        markType.setName(context.getString(R.string.formulaGenerator_min));
        markType.setType(MarkType.MARK_TYPE_MIN_TYPE);
        markType.setPosition(position);
        return markType;
    }

    public static MarkType getAssistanceMarkType(DaoSession session){
        // Returns the first own type flagged as attendance, or null; each createDefaultMarkTypes
        // call seeds one such type.
        QueryBuilder<MarkType> qb = session.getMarkTypeDao().queryBuilder()
                .where(MarkTypeDao.Properties.IsAttendance.eq(true), MarkTypeDao.Properties.Role.eq(0));

        MarkType markType = null;
        if(qb.list().size()>0)  {markType = qb.list().get(0);}
        return markType;
    }

    public static MarkType getMarkTypeByType(DaoSession session, Integer type){
        // Searches every role, whereas getOwnMarkTypeByType below limits the search to role 0.
        QueryBuilder<MarkType> qb = session.getMarkTypeDao().queryBuilder().where
                (MarkTypeDao.Properties.Type.eq(type));
        MarkType markType = null;
        if(qb.list().size()>0)  {markType = qb.list().get(0);}
        return markType;
    }

    public static MarkType getOwnMarkTypeByType(DaoSession session, Integer type){
        // The chained where calls are ANDed.
        QueryBuilder<MarkType> qb = session.getMarkTypeDao().queryBuilder().where(MarkTypeDao.Properties.Type.eq(type))
                .where(MarkTypeDao.Properties.Role.eq(0));
        MarkType markType = null;
        if(qb.list().size()>0)  {markType = qb.list().get(0);}
        return markType;
    }

    public String getMarkTypeNameByIconName(String iconName){
        // Uses this instance's session without a check, so a detached entity throws
        // NullPointerException here rather than DaoException. Values of every attendance type of
        // any role are scanned and the result is overwritten on each hit, so the last named value
        // with a matching icon wins.
        QueryBuilder<MarkType> qb = daoSession.getMarkTypeDao().queryBuilder()
                .where(MarkTypeDao.Properties.IsAttendance.eq(true));
        String markTypeName = null;
        if(qb.list().size()>0) {
            List<MarkType> attendanceMarkTypes = qb.list();
            for (MarkType markType : attendanceMarkTypes)
                for(MarkTypeValue markTypeValue : markType.getMarkTypeValueList())
                    if (markTypeValue.getName() != null && markTypeValue.getIconImage() != null && markTypeValue.getIconImage().equals(iconName))
                        markTypeName = markTypeValue.getName();
        }
        return markTypeName;
    }

    public MarkTypeValue getMarkTypeValueByNumericValue(final Double numericValue){
        // Uses Double.equals, so 0.0 and -0.0 differ and a null argument matches nothing; returns
        // the first match, or null.
        Optional<MarkTypeValue> optional = Iterables.tryFind(getMarkTypeValueList(), new Predicate<MarkTypeValue>() {
            @Override
            public boolean apply(MarkTypeValue markTypeValue) {
                return (markTypeValue.getNumericValue() != null && markTypeValue.getNumericValue().equals(numericValue));
            }
        });
        return optional.isPresent()?optional.get() : null;
    }

    public ArrayList<MarkTypeValue> getIntervalMarkTypeValueList(){
        // Generates rather than loads the values of a numeric type, from max down to min inclusive
        // in steps of numericInterval, and returns null for any other type. BigDecimal keeps the
        // steps exact, so max 10, min 0 and interval 0.1 give 101 entries ending at exactly 0.
        if (type != MARK_TYPE_NUMERIC_TYPE)
            return null;

        ArrayList<MarkTypeValue> intervalMarkTypeValueList = new ArrayList<MarkTypeValue>();
        Double markTypeValue = getNumericMaxValue();
        BigDecimal exactValue = BigDecimal.valueOf(markTypeValue);
        // Names keep at most two decimals and drop trailing zeros: 10 becomes "10" and 9.5 stays
        // "9.5".
        DecimalFormat numberFormat = new DecimalFormat("0.##");

        // Max, min and interval must be non-null, and the interval must be positive for the
        // count-down to reach the minimum and stop.
        while (exactValue.compareTo(BigDecimal.valueOf(getNumericMinValue())) >= 0){
            markTypeValue = exactValue.doubleValue();
            MarkTypeValue markTypeValueObj = new MarkTypeValue();
            // Each generated value points at this type but is never inserted.
            markTypeValueObj.setMarkType(this);
            markTypeValueObj.setName(numberFormat.format(markTypeValue));
            markTypeValueObj.setNumericValue(markTypeValue);
            intervalMarkTypeValueList.add(markTypeValueObj);
            exactValue = exactValue.subtract(BigDecimal.valueOf(getNumericInterval()));
        }

        return intervalMarkTypeValueList;
    }

    public Boolean isAttendance(){
        // Same result as IsAttendance().
        return this.getIsAttendance() != null ? this.getIsAttendance(): false;
    }

    @Override
    public <S extends AdditioBaseDao<MarkType, Long>> S getEntityDao(DaoSession pDaoSession) {
        // Unchecked cast to whichever AdditioBaseDao subtype the caller expects.
        return (S) pDaoSession.getMarkTypeDao();
    }

    @Override
    public void hardDeleteRelationships() {
        // Queries children by foreign key instead of reading the caches, so the cache state does
        // not matter. Value rows, column configs and color ranges are hard-deleted; groups and
        // value ranges are not touched.
        List<MarkTypeValue> markTypeValueList = daoSession.getMarkTypeValueDao().syncQueryBuilder()
                .where(MarkTypeValueDao.Properties.MarkTypeId.eq(getId()))
                .build().list();
        for(MarkTypeValue markTypeValue : markTypeValueList)
            markTypeValue.hardDelete();

        List<ColumnConfig> columnConfigList = daoSession.getColumnConfigDao().syncQueryBuilder()
                .where(ColumnConfigDao.Properties.MarkTypeId.eq(getId()))
                .build().list();
        for(ColumnConfig columnConfig : columnConfigList)
            columnConfig.hardDelete();

        List<ColorRange> colorRanges = daoSession.getColorRangeDao().syncQueryBuilder()
                .where(ColorRangeDao.Properties.MarkTypeId.eq(getId())).build().list();
        for(ColorRange colorRangeObj : colorRanges)
            colorRangeObj.hardDelete();
    }

    @Override
    public void deleteRelationships() {
        // The caches are reset so that the cascade reaches rows added since the last load. Only
        // values and color ranges are cascaded here; column configs are not.
        resetMarkTypeValueList();
        for(MarkTypeValue markTypeValue : getMarkTypeValueList())
            markTypeValue.delete();

        resetColorRangeList();
        for(ColorRange colorRangeObj : getColorRangeList())
            colorRangeObj.delete();
    }

    @Override
    public void resurrectRelationships() {
        // Values are resurrected in order of position, then guid.
        List<MarkTypeValue> markTypeValueList = daoSession.getMarkTypeValueDao().syncQueryBuilder()
                .where(MarkTypeValueDao.Properties.MarkTypeId.eq(id))
                .orderRaw("POSITION ASC,GUID ASC")
                .build().list();
        for(MarkTypeValue markTypeValue : markTypeValueList)
            markTypeValue.resurrect();

        List<ColorRange> colorRanges = daoSession.getColorRangeDao().syncQueryBuilder()
                .where(ColorRangeDao.Properties.MarkTypeId.eq(id)).build().list();
        for(ColorRange colorRangeObj : colorRanges)
            colorRangeObj.resurrect();
    }

    @Override
    public List<MarkType> getSynchronizationList(Synchronization synchronization,
                                                 String guid, int updatedAt, String projectId, int reset, int countBlock) {
        // Fetching the rows is left entirely to the synchronization layer.
        return synchronization.getMarkTypeList(guid, updatedAt, projectId, reset, countBlock);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored; otherwise the existing row is updated.
        if(id != null)
            daoSession.getMarkTypeDao().update(this);
        else
            daoSession.getMarkTypeDao().insert(this);
    }

    @Override
    public void updateFieldsFromEntity(MarkType entity) {
        // Copies content fields from the incoming entity. id, guid, defaultTypeIdentifier,
        // counterLastupdate, updatedAt and the folder link stay as they are; the folder link is
        // handled by updateRelationsFromEntity.
        setDefaultValue(entity.getDefaultValue());
        setDefaultNumericValue(entity.getDefaultNumericValue());
        setHidden(entity.getHidden());
        setKeyboardType(entity.getKeyboardType());
        setName(entity.getName());
        setNumericInterval(entity.getNumericInterval());
        setNumericMaxValue(entity.getNumericMaxValue());
        setNumericMinValue(entity.getNumericMinValue());
        setPosition(entity.getPosition());
        setType(entity.getType());
        setIsAttendance(entity.getIsAttendance());
        setDeleted(entity.getDeleted());
        setRole(entity.getRole());
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, MarkType entity) {
        // Maps the incoming folderGuid to a local folder id. If no local folder has that guid,
        // folderId keeps its current value, while a null guid clears the link.
        if(entity.folderGuid != null){
            List<Folder> folders = daoSession.getFolderDao().syncQueryBuilder()
                    .where(FolderDao.Properties.Guid.eq(entity.folderGuid))
                    .list();
            if(folders.size() > 0){
                setFolderId(folders.get(0).getId());
            }
        } else {
            setFolderId(null);
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Fills folderGuid from the local folder before sending; when no folder is returned, the
        // previous folderGuid stays.
        Folder folder = Folder.getEntityById(daoSession, new Folder(), getFolderId(), true);
        if(folder != null)
            this.folderGuid = folder.getGuid();
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession,
                                         Synchronization synchronization, int updatedAt, String guid,
                                         String projectId, List<MarkType> syncList) {
        //- Replace NULL values to 0 on defaultTypeIdentifier
        for(MarkType markType : syncList)
            markType.setDefaultTypeIdentifier(markType.getDefaultTypeIdentifier() != null ? markType.getDefaultTypeIdentifier() : 0);

        // The list is normalized first, so every entry reaches the sync layer with a non-null
        // identifier.
        synchronization.updateMarkTypeList(updatedAt, guid, projectId, syncList);
    }

    public static List<String> getNotSerializableFields(){
        // Lists the relation fields left out of serialization: the lazily loaded folder and the
        // to-many caches.
        List<String> detouredFields = new ArrayList<String>();
        detouredFields.add("folder");
        detouredFields.add("markTypeValueList");
        detouredFields.add("groupList");
        detouredFields.add("columnConfigList");
        detouredFields.add("colorRangeList");
        detouredFields.add("valueRangeList");
        return detouredFields;
    }

    public MarkTypeDao getDao(Context context){
        // Goes through getApplicationContext, so any context of the app works, unlike the direct
        // cast in createDefaultMarkTypes.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getMarkTypeDao();
    }

    public Integer getColorRangesMaxPosition(){
        // Reloads the color ranges from the database on every call. An empty list gives -1, so the
        // first range gets position 0; a null range position throws on unboxing.
        resetColorRangeList();
        Integer maxPosition = -1;
        for(ColorRange colorRange : getColorRangeList())
            if(colorRange.getPosition() > maxPosition)
                maxPosition = colorRange.getPosition();
        return maxPosition;
    }

    public void manageColorRanges(DaoSession daoSession, ArrayList<ColorRange> colorRanges){
        // Brings the stored color ranges in line with colorRanges. Entries with an id overwrite
        // the stored row's fields, entries without one are inserted, and stored rows missing from
        // the incoming list are deleted.
        resetColorRangeList();
        // Snapshot taken before any insert. Later resets replace the cache field but not this
        // local list, so newly inserted rows are never candidates for deletion.
        List<ColorRange> colorRangesFromDB = getColorRangeList();

        int newRangeCount = 0;

        for (ColorRange colorRange : colorRanges) {
            if (colorRange.getId() != null) {
                // Only these six fields are copied onto the loaded row, so its position and owning
                // mark type stay as stored.
                ColorRange colorRangeFromDB = daoSession.getColorRangeDao().load(colorRange.getId());
                colorRangeFromDB.setColor(colorRange.getColor());
                colorRangeFromDB.setFromIncluded(colorRange.getFromIncluded());
                colorRangeFromDB.setFromValue(colorRange.getFromValue());
                colorRangeFromDB.setIsBackgroundColor(colorRange.getIsBackgroundColor());
                colorRangeFromDB.setToIncluded(colorRange.getToIncluded());
                colorRangeFromDB.setToValue(colorRange.getToValue());
                daoSession.getColorRangeDao().update(colorRangeFromDB);
            } else {
                newRangeCount++;
                colorRange.setMarkType(this);
                // The maximum is re-read after each insert, so two new ranges with an existing
                // maximum of 2 get positions 3 and 4.
                colorRange.setPosition(getColorRangesMaxPosition() + 1);
                daoSession.getColorRangeDao().insert(colorRange);
            }
        }
        // Deletion runs only when the counts differ or something was added. For example, stored
        // {1,2,3} against incoming {1,3,new} has equal sizes but one new range, so row 2 is
        // deleted.
        if (colorRangesFromDB.size() != colorRanges.size() || newRangeCount != 0){
            for (ColorRange colorRangeFromDB : colorRangesFromDB) {
                Boolean delete = true;
                for (ColorRange colorRange : colorRanges) {
                    if (colorRange.getId() != null) {
                        if (colorRange.getId().equals(colorRangeFromDB.getId())){
                            delete = false;
                            break;
                        }
                    }
                }
                if (delete) daoSession.getColorRangeDao().delete(colorRangeFromDB);
            }
        }
        // Leaves the cache empty so that the next read sees the inserts and deletions.
        resetColorRangeList();
    }

    public Boolean isOwner(){
        // Each of these checks unboxes role. Role 1, or any other value, answers false to all
        // three.
        return role == 0;
    }

    public Boolean isWriter(){
        return role == 2;
    }

    public Boolean isReader(){
        return role == 3;
    }

    public Map<String, Object> parseForShare(Gson gson, Map<String, Boolean> reload) {
        // Round-trips this entity and each child through Gson into plain maps, then drops the
        // timestamp, deleted and role keys and the children's links to a mark type or column
        // config. Keys follow the serialized names, such as numeric_interval and is_attendance
        // from the annotations above.
        Type type = new TypeToken<Map<String, Object>>(){}.getType();
        Map<String, Object> markTypeMap = gson.fromJson(gson.toJson(this), type);
        markTypeMap.remove("updated_at");
        markTypeMap.remove("deleted");
        markTypeMap.remove("role");

        ArrayList<Object> colorRangesValues = new ArrayList<>();
        // Children are fetched fresh after each reset and nested under the colorRanges and
        // markTypeValues keys.
        resetColorRangeList();
        for (ColorRange colorRange : getColorRangeList()) {
            Map<String, Object> colorRangeMap = gson.fromJson(gson.toJson(colorRange), type);
            colorRangeMap.remove("updated_at");
            colorRangeMap.remove("deleted");
            colorRangeMap.remove("column_config_guid");
            colorRangeMap.remove("column_config_id");
            colorRangeMap.remove("mark_type_guid");
            colorRangeMap.remove("mark_type_id");
            colorRangesValues.add(colorRangeMap);
        }
        markTypeMap.put("colorRanges", colorRangesValues);

        ArrayList<Object> markTypeValues = new ArrayList<>();
        resetMarkTypeValueList();
        for (MarkTypeValue markTypeValue : getMarkTypeValueList()) {
            Map<String, Object> markTypeValueMap = gson.fromJson(gson.toJson(markTypeValue), type);
            markTypeValueMap.remove("updated_at");
            markTypeValueMap.remove("deleted");
            markTypeValueMap.remove("mark_type_guid");
            markTypeValueMap.remove("mark_type_id");
            markTypeValues.add(markTypeValueMap);
        }
        markTypeMap.put("markTypeValues", markTypeValues);

        return markTypeMap;
    }

    public boolean isTypeIcon() {
        // Unboxes type, which must be set.
        return (type == MARK_TYPE_ICON_TYPE);
    }

    public static MarkType createDefaultMarkTypeOpenNumeric(Context context) {
        // Inserts one open-number type with the same settings as the seeded one and returns it
        // with its new key.
        MarkTypeDao markTypeDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getMarkTypeDao();

        MarkType openNumericDefaultMarkType = new MarkType();
        openNumericDefaultMarkType.setHidden(false);
        openNumericDefaultMarkType.setIsAttendance(false);
        openNumericDefaultMarkType.setKeyboardType(null);
        openNumericDefaultMarkType.setName(context.getString(R.string.defaultMarkType_OpenNumber));
        openNumericDefaultMarkType.setPosition(MarkType.MARK_TYPE_DEFAULT_OPEN_NUMERIC_POSITION);
        openNumericDefaultMarkType.setType(MARK_TYPE_OPEN_NUMBER_TYPE);
        openNumericDefaultMarkType.setDefaultTypeIdentifier(DEFAULT_TYPE_ID_OPEN_NUMERIC);
        markTypeDao.insert(openNumericDefaultMarkType);

        return openNumericDefaultMarkType;
    }

    public String getCategoryTypeName(Context context) {
        // Category codes get a fixed label from resources whatever the stored name; any other type
        // returns its own name. The comparisons unbox getType(), so a null type throws
        // NullPointerException.
        String typeName = "";
        if (getType() == MarkType.MARK_TYPE_CATEGORY_AVERAGE_TYPE) {
            typeName = context.getString(R.string.rubric_result_average);
        } else if (getType() == MarkType.MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE) {
            typeName = context.getString(R.string.category_type_averageAvoidWhites);
        } else if (getType() == MarkType.MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE) {
            typeName = context.getString(R.string.formulaGenerator_wAverage);
        } else if (getType() == MarkType.MARK_TYPE_CATEGORY_SUM_TYPE) {
            typeName = context.getString(R.string.formulaGenerator_sum);
        } else if (getType() == MarkType.MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE) {
            typeName = context.getString(R.string.formulaGenerator_avgDiffBase);
        } else if (getType() == MarkType.MARK_TYPE_CATEGORY_NONE_TYPE) {
            typeName = context.getString(R.string.title_annotation_nothing);
        } else {
            typeName = getName();
        }
        return typeName;
    }

    public boolean isMarkTypePickerCalculatedTab() {
        // True for the calculated, category, aggregate and calculated attendance codes. False for
        // the entered kinds (numeric, open text, picker, icon, open number, positive-negative) and
        // for MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE, which has no case here.
        switch(getType()) {
            case MarkType.MARK_TYPE_CALCULATED_TYPE:
                return true;
            case MarkType.MARK_TYPE_CATEGORY_AVERAGE_TYPE:
                return true;
            case MarkType.MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE:
                return true;
            case MarkType.MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE:
                return true;
            case MarkType.MARK_TYPE_CATEGORY_SUM_TYPE:
                return true;
            case MarkType.MARK_TYPE_CATEGORY_NONE_TYPE:
                return true;
            case MarkType.MARK_TYPE_AVERAGE_TYPE:
                return true;
            case MarkType.MARK_TYPE_WEIGHTED_AVERAGE_TYPE:
                return true;
            case MarkType.MARK_TYPE_MAX_TYPE:
                return true;
            case MarkType.MARK_TYPE_MIN_TYPE:
                return true;
            case MarkType.MARK_TYPE_SUM_TYPE:
                return true;
            case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
                return true;
            case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
                return true;
            case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
                return true;
        }
        return false;
    }
}
