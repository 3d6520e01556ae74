/*
 * Stores a rubric's grid settings and manages its columns, rows and cell values through a
 * DaoSession. The settings are column and row counts, cell sizes, result type, optional max value
 * and equal row weighting. The folder and the column, row and column-config lists load lazily on
 * first access and stay cached until the matching reset method clears them. Because of that cache,
 * most structure methods reset before reading so they see rows inserted since the last load.
 * __setDaoSession must run before any lazy getter or update, refresh or delete, because those
 * throw DaoException or fail without it. The rest supports synchronization and sharing: it copies
 * fields between instances, maps the folder to and from its guid, and builds a trimmed JSON-style
 * map with nested columns and rows.
 */
package com.melsavik.model;

import android.animation.ArgbEvaluator;
import android.content.Context;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Persistent rubric entity, also used as a Synchronization payload and as a share source through
 * parseForShare.
 */
public class Rubric extends AdditioSuperClass<Rubric> implements Serializable, Shareable<Rubric> {

	private static final long serialVersionUID = 1L;

	/**
	 * Column count bounds and default; setDefaults applies the default, and createStructure and
	 * manageStructure take columnsCount as it stands.
	 */
	public final static transient int COLUMNS_COUNT_MIN = 1;
	public final static transient int COLUMNS_COUNT_MAX = 20;
	public final static transient int COLUMNS_COUNT_DEFAULT = 5;

	/**
	 * Column width bounds and default; setDefaults applies the default.
	 */
	public final static transient int COLUMNS_WIDTH_MIN = 160;
	public final static transient int COLUMNS_WIDTH_MAX = 300;
	public final static transient int COLUMNS_WIDTH_DEFAULT = 240;

	/**
	 * Row count bounds and default; the row count also sets the equal row weight, so 10 rows give
	 * 10.0 each.
	 */
	public final static transient int ROWS_COUNT_MIN = 1;
	public final static transient int ROWS_COUNT_MAX = 30;
	public final static transient int ROWS_COUNT_DEFAULT = 10;

	/**
	 * Row height bounds and default; setDefaults applies the default.
	 */
	public final static transient int ROWS_HEIGHT_MIN = 80;
	public final static transient int ROWS_HEIGHT_MAX = 180;
	public final static transient int ROWS_HEIGHT_DEFAULT = 108;

	/**
	 * Codes stored in resultType: setDefaults picks SUM and createSampleRubric picks AVERAGE,
	 * while getResult computes the same weighted sum whatever the code.
	 */
	public final static transient int RESULT_TYPE_SUM = 0;
	public final static transient int RESULT_TYPE_PERCENTAGE = 1;
	public final static transient int RESULT_TYPE_AVERAGE = 2;

	private Long id;
	private Integer columnsCount;
	private Integer columnsWidth;
	private Double maxValue;
	private String name;
	private Integer position;
	private Integer resultType;
	private Integer rowsCount;
	private Integer rowsHeight;
	/**
	 * Gson writes this field under the explicit key use_equal_weight_in_rows, which is one of the
	 * keys parseForShare keeps.
	 */
	@SerializedName("use_equal_weight_in_rows") private Boolean useEqualWeightInRows;
	private Boolean useMaxValue;
	private String guid;
	/**
	 * Sync bookkeeping copied by the full constructor but left alone by updateFieldsFromEntity.
	 */
	private Integer counterLastupdate;
	/**
	 * Soft delete marker; getRubricLike only considers rubrics where this equals 0.
	 */
	private Integer deleted;
	private Date updatedAt;
	private Long folderId;
	/**
	 * Access role: isOwner tests 0, isWriter 2 and isReader 3; the no-arg constructor sets 0.
	 */
	private Integer role;

	/**
	 * Folder reference by guid for sync: updateRelationsGuid fills it from folderId, and
	 * updateRelationsFromEntity reads it from an incoming entity to find the local folder.
	 */
	private String folderGuid;

	/**
	 * Cached folder plus the folderId it was loaded for; getFolder reloads whenever folderId no
	 * longer equals the cached key.
	 */
	private Folder folder;
	private Long folder__resolvedKey;

	/**
	 * Lazily loaded relation caches; null means "query on next access", which is what the reset
	 * methods set.
	 */
	private List<RubricColumn> rubricColumnList;
	private List<RubricRow> rubricRowList;
	private List<ColumnConfig> columnConfigList;

	/** Used for active entity operations. */
	transient private RubricDao myDao;

	// used to resolve relations
	private transient DaoSession daoSession;

	/**
	 * Creates a shell holding only the key; role stays null here, so isOwner, isWriter and
	 * isReader would fail on unboxing until it is set.
	 */
	public Rubric(Long id) {
		this.id = id;
	}

	/**
	 * Full-row constructor; folderGuid, disabled and all relation caches start null.
	 */
	public Rubric(Long id, Integer columnsCount, Integer columnsWidth, Double maxValue, String name, Integer position, Integer resultType, Integer rowsCount, Integer rowsHeight, Boolean useEqualWeightInRows, Boolean useMaxValue, String guid, Integer counterLastupdate, Integer deleted, Date updatedAt, Integer role, Long folderId) {
		this.id = id;
		this.columnsCount = columnsCount;
		this.columnsWidth = columnsWidth;
		this.maxValue = maxValue;
		this.name = name;
		this.position = position;
		this.resultType = resultType;
		this.rowsCount = rowsCount;
		this.rowsHeight = rowsHeight;
		this.useEqualWeightInRows = useEqualWeightInRows;
		this.useMaxValue = useMaxValue;
		this.guid = guid;
		this.counterLastupdate = counterLastupdate;
		this.deleted = deleted;
		this.updatedAt = updatedAt;
		this.role = role;
		this.folderId = folderId;
	}

	/**
	 * Attaches or detaches the session; with null, myDao also becomes null, so update, refresh,
	 * delete, resurrect and hardDelete then throw DaoException.
	 */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getRubricDao() : null;
	}

	@Override
	public Long getId() {
		return this.id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Integer getColumnsCount() {
		return columnsCount;
	}

	public void setColumnsCount(Integer columnsCount) {
		this.columnsCount = columnsCount;
	}

	public Integer getColumnsWidth() {
		return columnsWidth;
	}

	public void setColumnsWidth(Integer columnsWidth) {
		this.columnsWidth = columnsWidth;
	}

	public Double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(Double maxValue) {
		this.maxValue = maxValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public Integer getResultType() {
		return resultType;
	}

	public void setResultType(Integer resultType) {
		this.resultType = resultType;
	}

	public Integer getRowsCount() {
		return rowsCount;
	}

	public void setRowsCount(Integer rowsCount) {
		this.rowsCount = rowsCount;
	}

	public Integer getRowsHeight() {
		return rowsHeight;
	}

	public void setRowsHeight(Integer rowsHeight) {
		this.rowsHeight = rowsHeight;
	}

	public Boolean getUseEqualWeightInRows() {
		return useEqualWeightInRows;
	}

	public void setUseEqualWeightInRows(Boolean useEqualWeightInRows) {
		this.useEqualWeightInRows = useEqualWeightInRows;
	}

	public Boolean getUseMaxValue() {
		return useMaxValue;
	}

	public void setUseMaxValue(Boolean useMaxValue) {
		this.useMaxValue = useMaxValue;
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
	public Date getUpdatedAt() {
		return updatedAt;
	}

	@Override
	public void setUpdatedAt(Date updatedAt) {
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

	/** Not persisted field. */
	private Boolean disabled;

	public Boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}

	/** To-one relationship, resolved on first access. */
	public Folder getFolder() {
		// The folder is loaded outside the lock and only the assignment of folder and key is
		// synchronized, so two racing loads both write the same key.
		Long __key = folderId;
		if (folder__resolvedKey == null || !folder__resolvedKey.equals(__key)) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			FolderDao targetDao = daoSession.getFolderDao();
			Folder folderNew = targetDao.load(__key);
			synchronized (this) {
				folder = folderNew;
				folder__resolvedKey = __key;
			}
		}
		return folder;
	}

	/**
	 * Keeps folderId and the resolved key equal to the given folder's id, so a following getFolder
	 * returns this object without querying.
	 */
	public void setFolder(Folder folder) {
		synchronized (this) {
			this.folder = folder;
			folderId = folder == null ? null : folder.getId();
			folder__resolvedKey = folderId;
		}
	}

	/** Sets the default value which cannot be null. */
	public Rubric() {
		// Role 0 makes a freshly built rubric an owner, which is also the role getRubricLike
		// searches for.
		role = 0;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<RubricColumn> getRubricColumnList() {
		// Loads with a double check under the lock, so if two threads load at once the first list
		// stored wins and the second result is dropped. The returned list is the cache itself;
		// adding to it changes only memory.
		if (rubricColumnList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			RubricColumnDao targetDao = daoSession.getRubricColumnDao();
			List<RubricColumn> rubricColumnListNew = targetDao._queryRubric_RubricColumnList(id);
			synchronized (this) {
				if (rubricColumnList == null) {
					rubricColumnList = rubricColumnListNew;
				}
			}
		}
		return rubricColumnList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetRubricColumnList() {
		rubricColumnList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<RubricRow> getRubricRowList() {
		// Same lazy pattern as the column list, queried by this rubric's id.
		if (rubricRowList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			RubricRowDao targetDao = daoSession.getRubricRowDao();
			List<RubricRow> rubricRowListNew = targetDao._queryRubric_RubricRowList(id);
			synchronized (this) {
				if (rubricRowList == null) {
					rubricRowList = rubricRowListNew;
				}
			}
		}
		return rubricRowList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetRubricRowList() {
		rubricRowList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<ColumnConfig> getColumnConfigList() {
		// Same lazy pattern for column configs; nothing else here resets or reads this list except
		// resetColumnConfigList and the share exclusion list.
		if (columnConfigList == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			ColumnConfigDao targetDao = daoSession.getColumnConfigDao();
			List<ColumnConfig> columnConfigListNew = targetDao._queryRubric_ColumnConfigList(id);
			synchronized (this) {
				if (columnConfigList == null) {
					columnConfigList = columnConfigListNew;
				}
			}
		}
		return columnConfigList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetColumnConfigList() {
		columnConfigList = null;
	}

	/** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
	public void update() {
		// Requires an attached session; the DAO writes every column of this entity.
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
		// Overwrites the in-memory fields with the stored row.
		myDao.refresh(this);
	}

	/** Deletes the entity and then its columns and rows. */
	@Override
	public void delete() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		// The rubric is soft deleted first; deleteRelationships then reloads the column and row
		// lists through the session and deletes each child.
		myDao.delete(this);
		deleteRelationships();
	}

	/** Resurrects the columns and rows and then the entity. */
	@Override
	public void resurrect() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		// Children come back before the rubric itself, the reverse of delete.
		resurrectRelationships();
		myDao.resurrect(this);
	}

	/** Hard deletes the columns and rows and then the entity. */
	@Override
	public void hardDelete() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		// Children are hard deleted before the rubric row is removed.
		hardDeleteRelationships();
		myDao.hardDelete(this);
	}

	public Boolean useEqualWeightInRows() {
		// Null-safe read: a missing flag counts as false, unlike getUseEqualWeightInRows, which
		// can return null.
		return useEqualWeightInRows != null ? useEqualWeightInRows.booleanValue() : false;
	}

	public Boolean useMaxValue() {
		// Null-safe read of useMaxValue; updateSyncronizationList uses it to replace null with
		// false before upload.
		return useMaxValue != null ? useMaxValue.booleanValue() : false;
	}

	/**
	 * Fills only grid settings; name, position, maxValue and folder stay as they are, and the
	 * defaults are equal row weights, SUM result and no max value.
	 */
	public void setDefaults() {
		this.setColumnsCount(Rubric.COLUMNS_COUNT_DEFAULT);
		this.setColumnsWidth(Rubric.COLUMNS_WIDTH_DEFAULT);
		this.setResultType(Rubric.RESULT_TYPE_SUM);
		this.setRowsCount(Rubric.ROWS_COUNT_DEFAULT);
		this.setRowsHeight(Rubric.ROWS_HEIGHT_DEFAULT);
		this.setUseEqualWeightInRows(true);
		this.setUseMaxValue(false);
	}

	/** Returns the max position from a rubric list. */
	public static Integer getMaxPosition(List<Rubric> rubricList) {
		// Starts at -1 so an empty list, or one with only null positions, yields -1 and the next
		// ++position becomes 0.
		Integer maxValue = -1;

		for (Rubric rubric : rubricList) {
			if (rubric.getPosition() != null && rubric.getPosition() > maxValue) {
				maxValue = rubric.getPosition();
			}
		}

		return maxValue;
	}

	/**
	 * Lookup by an int id, as list items hold it. The id is widened to Long and looked up like
	 * any other entity id, so soft-deleted rubrics are not found.
	 */
	public static Rubric getEntityById(DaoSession session, Rubric entity, int entityId) {
		// Delegates to the Long overload with the widened id.
		return getEntityById(session, entity, Long.valueOf(entityId));
	}

	/** Finds a rubric in the list by an int id, as list items hold it, or returns null. */
	public static Rubric getEntityFromIterableById(Iterable<Rubric> list, int id) {
		return getEntityFromIterableById(list, Long.valueOf(id));
	}

	/** Get rubric unused like the rubric passed as parameter. */
	public static Rubric getRubricLike(final DaoSession daoSession, Rubric rubricPassed) {
		// It is found a rubric?
		Boolean rubricFound = false;

		// Query to get rubrics
		List<Rubric> bannedRubricList = daoSession.getRubricDao().syncQueryBuilder().where(RubricDao.Properties.ColumnsCount.eq(rubricPassed.getColumnsCount()), RubricDao.Properties.RowsCount.eq(rubricPassed.getRowsCount()), RubricDao.Properties.ResultType.eq(rubricPassed.getResultType()),
				((rubricPassed.getUseMaxValue() != null) ? RubricDao.Properties.UseMaxValue.eq(rubricPassed.getUseMaxValue()) : RubricDao.Properties.UseMaxValue.isNull()),
				((rubricPassed.getMaxValue() != null) ? RubricDao.Properties.MaxValue.eq(rubricPassed.getMaxValue()) : RubricDao.Properties.MaxValue.isNull()),
				((rubricPassed.getUseEqualWeightInRows() != null) ? RubricDao.Properties.UseEqualWeightInRows.eq(rubricPassed.getUseEqualWeightInRows()) : RubricDao.Properties.UseEqualWeightInRows.isNull()), RubricDao.Properties.Guid.notEq(rubricPassed.getGuid()),
				RubricDao.Properties.Role.eq(0), RubricDao.Properties.Deleted.eq(0)).build().list();
		// Candidates come from the query above. They must share column count, row count and result
		// type, and match useMaxValue, maxValue and useEqualWeightInRows, where a null on the
		// passed rubric matches only a null stored value. They must also have a different guid,
		// role 0 and deleted 0.
		Rubric rubricLiked = null;
		// Stops at the first candidate that passes every check. Each failing candidate sets
		// rubricLiked to null, so after an unsuccessful scan or an empty list the method returns
		// null.
		for (int i = 0; (i < bannedRubricList.size()) && !rubricFound; i++) {
			rubricLiked = bannedRubricList.get(i);

			if (rubricLiked != null) {
				final List<RubricValue> rubricLikedRubricValueList = new ArrayList<RubricValue>();
				final List<RubricValue> rubricPassedRubricValueList = new ArrayList<RubricValue>();

				// Seach like rows and columns
				Boolean failed = false;
				// Every row of the candidate must have at least one row in the passed rubric with
				// equal title, detail, numeric value and text value. Rows whose numeric or text
				// value is null on either side never match.
				List<RubricRow> rubricLikedRows = rubricLiked.getRubricRowList();
				for (int j = 0; (j < rubricLikedRows.size()) && !failed; j++) {
					final RubricRow rubricLikedRow = rubricLiked.getRubricRowList().get(j);

					// Obtain like values of passed rubric
					final ArrayList<RubricRow> rubricRowLikedList = new ArrayList<RubricRow>(Collections2.filter(
							rubricPassed.getRubricRowList(),
							new Predicate<RubricRow>() {

								@Override
								public boolean apply(RubricRow rubricRow) {
									return rubricLikedRow.getTitle().equals( rubricRow.getTitle() )
											&& rubricLikedRow.getDetail().equals( rubricRow.getDetail() )
											&& (rubricLikedRow.getNumericValue() != null && rubricRow.getNumericValue() != null && rubricLikedRow.getNumericValue().equals(rubricRow.getNumericValue()))
											&& (rubricLikedRow.getTextValue() != null && rubricRow.getTextValue() != null && rubricLikedRow.getTextValue().equals(rubricRow.getTextValue())); 
								}


							}
							));

					// Verify if there are an equal row
					if (rubricRowLikedList.size() == 0) {
						// Setting rubricLiked to null marks this candidate as rejected for the
						// checks below and the final flag.
						failed = true;

						rubricLiked = null;
					} else {
						// Add rubric values
						rubricLikedRubricValueList.addAll(rubricLikedRow.getRubricValueList());
						// Values are gathered from the candidate row and from the first matching
						// passed row, and compared as two pools after all rows pass.
						rubricPassedRubricValueList.addAll(rubricRowLikedList.get(0).getRubricValueList());
					}
				}                

				// Column check runs only for candidates whose rows all matched; failed is still
				// false here in that case.
				if (rubricLiked != null) {
					List<RubricColumn> rubricLikedRubricColumnList = rubricLiked.getRubricColumnList();

					for (int j = 0; (j < rubricLikedRubricColumnList.size()) && !failed; j++) {
						// Each candidate column needs some passed column that agrees under the
						// rule in the predicate. For example, text values "A" and "A" match even
						// if titles differ, while both texts null with numeric 2.0 and 2.0 match
						// on number alone.
						final RubricColumn rubricLikedColumn = rubricLikedRubricColumnList.get(j);

						// Obtain like values of passed rubric
						final ArrayList<RubricColumn> rubricColumnLikedList = new ArrayList<RubricColumn>(Collections2.filter(
								rubricPassed.getRubricColumnList(),
								new Predicate<RubricColumn>() {

									@Override
									public boolean apply(RubricColumn rubricColumn) {
										// The title only decides when both numeric values are null,
										// and the numeric value only when both text values are null
										Boolean title = (rubricLikedColumn.getTitle() == null && rubricColumn.getTitle() == null) ? true :
                                                (rubricLikedColumn.getTitle() == null || rubricColumn.getTitle() == null) ? false :
                                                        rubricLikedColumn.getTitle().equals(rubricColumn.getTitle());
										Boolean numericValue = (rubricLikedColumn.getNumericValue() == null && rubricColumn.getNumericValue() == null) ? title :
                                                (rubricLikedColumn.getNumericValue() == null || rubricColumn.getNumericValue() == null) ? false :
                                                        rubricLikedColumn.getNumericValue().equals(rubricColumn.getNumericValue());
										return (rubricLikedColumn.getTextValue() == null && rubricColumn.getTextValue() == null) ? numericValue :
                                                (rubricLikedColumn.getTextValue() == null || rubricColumn.getTextValue() == null) ? false :
																rubricLikedColumn.getTextValue().equals(rubricColumn.getTextValue());
									}


								}
								));

						// Verify if there are an equal column
						if (rubricColumnLikedList.size() == 0) {
							failed = true;

							rubricLiked = null;
						} 
					}
				}                

				// Compare all values
				if (rubricLiked != null) {
					// Values are compared as whole pools: each candidate value needs some passed
					// value with the same detail, and null equals null. Matching is not tied to a
					// row or column, and one passed value can satisfy many.
					failed = false;
			
		            for (int j = 0; (j < rubricLikedRubricValueList.size()) && !failed; j++) {
						final RubricValue rubricLikedForRubricValue = rubricLikedRubricValueList.get(j);
						final ArrayList<RubricValue> rubricValueLikedList = new ArrayList<RubricValue>(Collections2.filter(
								rubricPassedRubricValueList,
								new Predicate<RubricValue>() {

									@Override
									public boolean apply(RubricValue rubricValue) {
										return (rubricLikedForRubricValue.getDetail() == null && rubricValue.getDetail() == null) ? true :
                                                (rubricLikedForRubricValue.getDetail() == null || rubricValue.getDetail() == null) ? false :
                                                        rubricLikedForRubricValue.getDetail().equals(rubricValue.getDetail());
									}


								}
								)
								);            
						
						if (rubricValueLikedList.size() == 0) {
							failed = true;

							rubricLiked = null;
						}
		            }
				}
				
				// Flag rubric found
				if (rubricLiked != null) {
					// Ends the outer loop with rubricLiked holding the matching candidate.
					rubricFound = true;
				}
			} else {
				// A null entry stops the search
				rubricFound = true;
			}
		}

		// Null when no candidate passed, otherwise the first stored rubric that matched.
		return rubricLiked;
	}

	/** Create all rows empty for a rubric. */
	public void createStructure(DaoSession daoSession) {
		// Default call lets new rows receive the equal weight even when equal weighting is off.
		createStructure(daoSession, true);
	}

	/** Create all rows empty for a rubric. But possible to select if you want to start to equal weight. */
	public void createStructure(DaoSession daoSession, boolean includeEqualWeightWhenCreateRow) {
		// Clear all rows list
		resetRubricColumnList();
		// Both caches are dropped so the counts below start from what is stored now.
		resetRubricRowList();

		// Create all columns
        RubricColumnDao rubricColumnDao = daoSession.getRubricColumnDao();
        RubricRowDao rubricRowDao = daoSession.getRubricRowDao();
        RubricValueDao rubricValueDao = daoSession.getRubricValueDao();

        // Adds columns from the stored count up to columnsCount. For example, 3 stored columns
        // with columnsCount 5 inserts two, at max position +1 and +2, each with a blank value for
        // every existing row.
        List<RubricColumn> rubricColumnList = getRubricColumnList();
        Integer maxPosition = RubricColumn.getMaxPosition(rubricColumnList);

        for (int i = rubricColumnList.size(); i < getColumnsCount(); i++)
        {
            // Insert a new empty column
            RubricColumn rubricColumn = new RubricColumn();
            // Positions continue after the highest existing one, so an empty rubric starts at 0
            // because getMaxPosition returns -1 for it.
            rubricColumn.setPosition(++maxPosition);
            rubricColumn.setTitle("");
            rubricColumn.setRubricId(getId());
            rubricColumnDao.insert(rubricColumn);
            rubricColumnList.add(rubricColumn);

            // Insert rubric value for column row
            for (int j = 0; j < getRubricRowList().size(); j++)
            {
                // Obtain row
                RubricRow rubricRow = getRubricRowList().get(j);

                // Insert a new value
                RubricValue rubricValue = new RubricValue();
                rubricValue.setRubricColumnId(rubricColumn.getId());
                rubricValue.setRubricRowId(rubricRow.getId());
                // One value per new column and existing row; rows added further down get their
                // values in the second loop.
                rubricValueDao.insert(rubricValue);
            }
        }

        // Resetting Columns again after having inserted the Values
        resetRubricColumnList();

        // Create all rows
        List<RubricRow> rubricRowList = getRubricRowList();
        // Read after the column cache was reset, so the row loop below pairs new rows with both
        // old and new columns.
        Integer maxRowPosition = RubricRow.getMaxPosition(rubricRowList);

        // 100 split over rowsCount: 4 rows give 25.0 written as "25", 3 rows give 33.333… written
        // as "33.33" by the pattern below.
        Double equalWeight = 100.0 / rowsCount;
        // Stays 0.0 unless the branch below applies; the branch gives the same result on every
        // pass, so all new rows in one call share one weight.
        Double weight = 0.0;
        DecimalFormat decimalFormat = new DecimalFormat("0.##");

        for (int i = rubricRowList.size(); i < getRowsCount(); i++)
        {
            // Insert a new empty row
            RubricRow row = new RubricRow();
            row.setDetail("");
            row.setPosition(++maxRowPosition);

            // Reduces to useEqualWeightInRows() or the flag. So manageStructure, which passes
            // false, gives new rows weight 0 and text "0" when equal weighting is off.
            if(this.useEqualWeightInRows() || (!this.useEqualWeightInRows() && includeEqualWeightWhenCreateRow)){
                weight = equalWeight;
            }
            row.setNumericValue(weight);
            row.setTextValue(decimalFormat.format(weight));

            row.setTitle("");
            row.setRubricId(getId());
            // The row's id is read right after insert to link the values below.
            rubricRowDao.insert(row);           
            rubricRowList.add(row);

            // Insert rubric value for column row
            for (int j = 0; j < getRubricColumnList().size(); j++)
            {
                // Obtain column
                RubricColumn columnRow = getRubricColumnList().get(j);

                // Insert a new value
                RubricValue rubricValue = new RubricValue();
                // Links a blank value for this new row to every column, including columns inserted
                // earlier in this call.
                rubricValue.setRubricColumnId(columnRow.getId());
                rubricValue.setRubricRowId(row.getId());
                rubricValueDao.insert(rubricValue);
            }
        }        
	}

	/** Manage structure rows/columns creation/elimination for a rubric. */
	public void manageStructure(DaoSession daoSession) {
		// Clear all rows list
		resetRubricColumnList();
		// Fresh caches so the deletes below index the stored lists.
		resetRubricRowList();

		// Manage columns
		for (int i = columnsCount; i < getRubricColumnList().size(); i++)
		{
			// Deletes the column entries at index columnsCount and beyond. With 6 stored columns
			// and columnsCount 4, indexes 4 and 5 go, in the order the relation query returned
			// them.
			getRubricColumnList().get(i).delete();
        }                

		// Manage rows
		for (int i = rowsCount; i < getRubricRowList().size(); i++)
		{
			// Same trimming for rows, from index rowsCount on.
			getRubricRowList().get(i).delete();
		}
		
		// Update equal weight if any rubric row was eliminated
		resetRubricRowList();
		// Reloads the rows after the deletions and rebalances them to 100 / rowsCount when equal
		// weighting is on; createStructure then adds any missing columns and rows.
		updateRubricRowsWithEqualWeight();

		// Create the missing columns and rows
		createStructure(daoSession, false);
	}

	/** Will update the weight in each rubricRow. * */
	private void updateRubricRowsWithEqualWeight() {
		// The loop condition ends at once when equal weighting is off. Otherwise only rows whose
		// weight differs are rewritten: going from 5 rows at 20.0 to 4 rows sets each to 25.0 and
		// "25".
		Double equalWeight = 100.0 / rowsCount;
		DecimalFormat decimalFormat = new DecimalFormat("0.##");
		for (int i = 0; this.useEqualWeightInRows() && i < getRubricRowList().size(); i++) {
			RubricRow row = getRubricRowList().get(i);
			if (!equalWeight.equals(row.getNumericValue())) {
                row.setNumericValue(equalWeight);
                row.setTextValue(decimalFormat.format(equalWeight));

                // Persists each changed row individually through its own DAO.
                row.update();
			}
		}
	}

	/** To all values. */
	public List<RubricValue> getRubricValueList() {
		// Indicate join with row and column
		String joinAll = " INNER JOIN RUBRIC_COLUMN " + "RC ON " + "T." + RubricValueDao.Properties.RubricColumnId.columnName + "=" + "RC." + RubricColumnDao.Properties.Id.columnName + " INNER JOIN RUBRIC_ROW " + "RR ON " + "T." + RubricValueDao.Properties.RubricRowId.columnName + "=" + "RR." + ColumnConfigDao.Properties.Id.columnName;

		// Indicate rubric filtering
		String filterRubric = " WHERE " + "RC." + RubricRowDao.Properties.RubricId.columnName + " = ? ";

		// Indicate order
		String orderRubricValue = " ORDER BY " + "RC." + RubricColumnDao.Properties.Position.columnName + " ASC" + ", RC." + RubricColumnDao.Properties.Guid.columnName + " ASC" + ", RR." + RubricRowDao.Properties.Position.columnName + " ASC" + ", RR." + RubricRowDao.Properties.Guid.columnName + " ASC";

		// Return all elements
		return daoSession.getRubricValueDao().queryRawCreate(joinAll + filterRubric + orderRubricValue, getId()).list();
	}

	/** Get color of a rubric column. */
	public String getRubricColumnColor(RubricColumn rubricColumn) {
		// The color depends on the column's index among the stored columns and on columnsCount,
		// not on its numeric value.
		String color = "";

		// Get colour
		color = getRubricColumnColorByTotalAndIndex(getColumnsCount(), getIndexOfRubricColumn(rubricColumn));

		return color;
	}

	/** Get index of a rubric column in a rubric structure. */
	private int getIndexOfRubricColumn(RubricColumn rubricColumn) {
		// Stays 0 when the column's id is not found, so an unknown column gets the first color.
		int index = 0;

		// Force rubric primitive list to null and return again
		resetRubricColumnList();

		// Search column
		Boolean foundIndex = false;
		// The reset above forces a fresh query, so the index reflects the stored list at call
		// time.
		for (int i = 0; (i < getRubricColumnList().size()) && !foundIndex; i++) {
			if (getRubricColumnList().get(i).getId().equals(rubricColumn.getId())) {
				index = i;
				foundIndex = true;
			} // IF
		} // FOR

		return index;
	}

	/** Get the color of a rubric column. */
	private static String getRubricColumnColorByTotalAndIndex(int total, int position) {
		// Maps the index to 0..1 over the columns, then interpolates within one of three equal
		// bands between four fixed RGB stops. For example, total 5 and index 2 give 0.5, in the
		// middle band at (0.5 − 1/3) × 3 = 0.5 of the way. The mask drops alpha before formatting
		// as "#RRGGBB", and total 1 uses divisor 1 to avoid division by zero.
		float percent = (float) position / (float) (total == 1 ? 1 : (total - 1));
		return String.format(
			"#%06X",
			0xFFFFFF
				& (percent >= 0.0f && percent < (1.0f / 3.0f)  ? (Integer) new ArgbEvaluator().evaluate(percent * 3, 0x00b496,
									0xbfec26)
					: percent >= (1.0f / 3.0f) && percent < (2.0f / 3.0f)  ? (Integer) new ArgbEvaluator()
							.evaluate((percent - (1.0f / 3.0f)) * 3, 0xbfec26, 0xffd317)
							: (Integer) new ArgbEvaluator().evaluate((percent - (2.0f / 3.0f)) * 3, 0xffd317,
									0xff515a)));
	}

	/** Get value for a rubric mark list.
    *
    * @param rubricMarkList
    * @return */
	public Double getResult(List<RubricMark> rubricMarkList) {
		// Weighted sum of the marked column values: mark += columnValue × rowWeight / 100. For
		// example, a column value of 4 on a row weighing 25 adds 1.0.
		Double mark = 0.0;

		// Rows are reloaded so rows added or removed since the last load are counted.
		resetRubricRowList();
		for (RubricRow rubricRow : getRubricRowList()) {
			// Rows without a mark in the given list contribute nothing, so a partly marked rubric
			// sums only the marked rows.
			RubricMark rubricMark = rubricRow.getRubricMarkByRubricMarkList(rubricMarkList);

			if (rubricMark != null) {
				RubricColumn rubricColumn = rubricMark.getRubricValue().getRubricColumn();
				Double rubricRowNumericValue = 0d;

				// A column without a numeric value counts as 0 for this row.
				if (rubricColumn.getNumericValue() != null) {
					rubricRowNumericValue = rubricColumn.getNumericValue();
				}

                Double rowWeight;
                // Rows with a text value use their stored numeric weight, with null counted as 0.
                // Rows without one use 100.0 / rowsCount, so 3 rows give 33.333…,
                // and rowsCount must then be non-zero.
                if( rubricRow.getTextValue() != null){
                    rowWeight = (rubricRow.getNumericValue() != null) ? (rubricRow.getNumericValue()) : 0d;
                } else {
                    // With rowsCount 0 the double division yields infinity rather than throwing.
                    rowWeight = 100.0 / rowsCount;
                }
                
                // Sample rubric check: 5 rows without text values weigh 20 each, so marking the
                // column worth 4 in every row gives 5 × 4 × 0.2 = 4.0.
                mark += (rubricRowNumericValue * (rowWeight/100));
			}
		}

		return mark;
	}

	/** Returns the max column value. */
	public Double getRubricColumnsMaxValue() {
		// Starting at 0.0 means an empty list, or one with only null or negative values, returns
		// 0.0.
		Double maxValue = 0.0;

        // Force rubric primitive list to null and return again
        resetRubricColumnList();

        List<RubricColumn> rubricColumnList = getRubricColumnList();

		// Search column with max value
        for (RubricColumn rubricColumn : rubricColumnList) {
			if (rubricColumn.getNumericValue() != null && rubricColumn.getNumericValue() > maxValue) {
                maxValue = rubricColumn.getNumericValue();
			} // IF
		} // FOR

		return maxValue;
	}

	/** Calculates the rubric max numeric value.
    *
    * @return */
	public Double getMaxNumericValue() {
        // Highest column value times the row count, e.g. 4 × 5 = 20 for the sample rubric; row
        // weights play no part here.
        return getRubricColumnsMaxValue() * getRowsCount();
	}

    @Override
    public <S extends AdditioBaseDao<Rubric, Long>> S getEntityDao(DaoSession daoSession) {
        // Unchecked cast: the caller's S must be a type the rubric DAO can be assigned to.
        return (S) daoSession.getRubricDao();
    }

    @Override
    public void hardDeleteRelationships() {
        // Queries the children directly instead of using the caches; daoSession must be set or
        // this line throws a NullPointerException.
        List<RubricColumn> rubricColumnList = daoSession.getRubricColumnDao().syncQueryBuilder().where(RubricColumnDao.Properties.RubricId.eq(getId())).build().list();
        for (RubricColumn rubricColumn : rubricColumnList) {
            // Each child's hardDelete runs one by one; columns go before rows.
            rubricColumn.hardDelete();
        }

        List<RubricRow> rubricRowList = daoSession.getRubricRowDao().syncQueryBuilder().where(RubricRowDao.Properties.RubricId.eq(getId())).build().list();
        for (RubricRow rubricRow : rubricRowList) {
            rubricRow.hardDelete();
        }
    }

    @Override
    public void deleteRelationships() {
        // Resetting first makes the lazy getters query the current children, not a stale cache.
        resetRubricColumnList();
        List<RubricColumn> rubricColumnList = getRubricColumnList();
        for (RubricColumn rubricColumn : rubricColumnList) {
            rubricColumn.delete();
        }

        resetRubricRowList();
        List<RubricRow> rubricRowList = getRubricRowList();
        for (RubricRow rubricRow : rubricRowList) {
            rubricRow.delete();
        }
    }

    @Override
    public void resurrectRelationships() {
        // Like hardDeleteRelationships, this uses direct queries by id and needs an attached
        // session.
        List<RubricColumn> rubricColumnList = daoSession.getRubricColumnDao().syncQueryBuilder().where(RubricColumnDao.Properties.RubricId.eq(id)).build().list();
        for (RubricColumn rubricColumn : rubricColumnList) {
            rubricColumn.resurrect();
        }

        List<RubricRow> rubricRowList = daoSession.getRubricRowDao().syncQueryBuilder().where(RubricRowDao.Properties.RubricId.eq(id)).build().list();
        for (RubricRow rubricRow : rubricRowList) {
            rubricRow.resurrect();
        }
    }

    @Override
    public Rubric clone() {
        // Copies only the grid settings and name. The clone has no id, guid, folder or relations,
        // and role 0 from the no-arg constructor, so it is a new unsaved rubric.
        Rubric clonedObject = new Rubric();

        clonedObject.setColumnsCount(columnsCount);
        clonedObject.setColumnsWidth(columnsWidth);
        clonedObject.setMaxValue(maxValue);
        clonedObject.setName(name);
        clonedObject.setPosition(position);
        clonedObject.setResultType(resultType);
        clonedObject.setRowsCount(rowsCount);
        clonedObject.setRowsHeight(rowsHeight);
        clonedObject.setUseEqualWeightInRows(useEqualWeightInRows);
        clonedObject.setUseMaxValue(useMaxValue);

        return clonedObject;
    }

    public static Rubric createSampleRubric(Context context) {
        // The context must be the AppCommons instance, or the cast throws ClassCastException.
        DaoSession daoSession = ((AppCommons) context).getDaoSession();
        RubricDao rubricDao = daoSession.getRubricDao();
        Rubric rubric;
        int numColumns = 4;
        int numRows = 5;
        int rowsHeight = 117;
        int columnsWidth = 171;

        // Rubric
        rubric = new Rubric();
        rubric.setName(context.getResources().getString(R.string.samplegroup_rubric));
        rubric.setPosition(0);
        rubric.setColumnsCount(numColumns);
        rubric.setRowsCount(numRows);
        rubric.setResultType(Rubric.RESULT_TYPE_AVERAGE);
        rubric.setColumnsWidth(columnsWidth);
        rubric.setRowsHeight(rowsHeight);
        rubric.setUseEqualWeightInRows(true);
        rubric.setUseMaxValue(true);
        rubric.setMaxValue(10.0);
        // Inserted first so the columns and rows below can reference its id.
        rubricDao.insert(rubric);

        // Columns
        String nameSegmentation = "samplegroup_rubric_column";
        RubricColumnDao rubricColumnDao = daoSession.getRubricColumnDao();
        for (int i = 0; i < rubric.getColumnsCount(); ++i) {
            RubricColumn rubricColumn = new RubricColumn();
            rubricColumn.setPosition(i);
            rubricColumn.setTitle(getStringResourceByName(context, nameSegmentation + (i + 1)));
            // Column scores count down from numColumns: index 0 gets 4 and "4", index 3 gets 1 and
            // "1".
            rubricColumn.setNumericValue((double) (numColumns - i));
            rubricColumn.setTextValue(String.format("%d", rubricColumn.getNumericValue().intValue()));
            rubricColumn.setRubric(rubric);
            rubricColumnDao.insert(rubricColumn);
        }

        // Rows
        String rowTitleNameSegmentation = "samplegroup_rubric_row";
        String rowTitleNameSegmentationSuffix = "_title";
        String rowDetailNameSegmentationSuffix = "_subtitle";

        RubricRowDao rubricRowDao = daoSession.getRubricRowDao();
        for (int i = 0; i < rubric.getRowsCount(); ++i) {
            RubricRow rubricRow = new RubricRow();
            rubricRow.setPosition(i);
            // Row titles and details come from string resources named by index, falling back to
            // the key itself when no resource exists.
            rubricRow.setTitle(getStringResourceByName(context, rowTitleNameSegmentation + (i + 1)
                    + rowTitleNameSegmentationSuffix));
            rubricRow.setDetail(getStringResourceByName(context, rowTitleNameSegmentation + (i + 1)
                    + rowDetailNameSegmentationSuffix));
            rubricRow.setRubric(rubric);
            // Rows get no numeric or text value, so getResult weighs each as 100 / rowsCount.
            rubricRowDao.insert(rubricRow);
        }

        // Values
        List<RubricColumn> rubricColumnList = rubric.getRubricColumnList();
        List<RubricRow> rubricRowList = rubric.getRubricRowList();

        nameSegmentation = "samplegroup_rubric_column";
        rowTitleNameSegmentation = "_row";
        rowTitleNameSegmentationSuffix = "_title";
        RubricValueDao rubricValueDao = daoSession.getRubricValueDao();
        for (int i = 0; i < rubric.getColumnsCount(); ++i) {
            // Index-based pairing expects exactly columnsCount columns and rowsCount rows in the
            // loaded lists, otherwise get(i) throws.
            RubricColumn rubricColumn = rubricColumnList.get(i);
            for (int j = 0; j < rubric.getRowsCount(); ++j) {
                RubricRow rubricRow = rubricRowList.get(j);

                RubricValue rubricValue = new RubricValue();
                // Builds keys such as samplegroup_rubric_column2_row3_title for i = 1 and j = 2.
                rubricValue.setDetail(getStringResourceByName(context, nameSegmentation + (i + 1)
                        + rowTitleNameSegmentation + (j + 1) + rowTitleNameSegmentationSuffix));
                rubricValue.setRubricColumn(rubricColumn);
                rubricValue.setRubricRow(rubricRow);
                rubricValueDao.insert(rubricValue);
            }
        }

        return rubric;
    }

    private static String getStringResourceByName(Context context, String aString) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no string resource has that name.
        int resId = context.getResources().getIdentifier(aString, "string", packageName);

        // Unknown keys come back unchanged, so a missing translation shows the key text.
        return (resId == 0) ? aString : context.getString(resId);
    }

    /** Removes a rubric column and updates the number of columns. */
    public void removeRubricColumn(RubricColumn rubricColumn) {
        // Deletes the column, lowers columnsCount by one and persists the rubric. Values tied to
        // the column are left to the column's own delete.
        rubricColumn.delete();
        setColumnsCount(getColumnsCount() - 1);
        update();
    }

    /** Removes a rubric row and updates the number of row. */
    public void removeRubricRow(RubricRow rubricRow) {
        // Same for a row. The remaining rows keep their weights; only
        // updateRubricRowsWithEqualWeight rebalances them.
        rubricRow.delete();
        setRowsCount(getRowsCount() - 1);
        update();
    }

    @Override
    public List<Rubric> getSynchronizationList(Synchronization synchronization,
            String token, int schoolYearId, String groupId, int counter, int limit) {
        // Fetches one page of rubrics from the server starting after counter, at most limit items.
        return synchronization.getRubricList(token, schoolYearId, groupId, counter, limit);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // Null id means not yet stored, so insert; otherwise overwrite by key.
        if (getId() != null) {
            daoSession.getRubricDao().update(this);
        } else {
            daoSession.getRubricDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(Rubric entity) {
        // Copies the settings plus deleted and role. id, guid, counterLastupdate, updatedAt and
        // folderId stay as they are; the folder is handled by updateRelationsFromEntity.
        this.columnsCount = entity.columnsCount;
        this.columnsWidth = entity.columnsWidth;
        this.maxValue = entity.maxValue;
        this.name = entity.name;
        this.position = entity.position;
        this.resultType = entity.resultType;
        this.rowsCount = entity.rowsCount;
        this.rowsHeight = entity.rowsHeight;
        this.useEqualWeightInRows = entity.useEqualWeightInRows;
        this.useMaxValue = entity.useMaxValue;

        this.deleted = entity.deleted;
        this.role = entity.role;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, Rubric entity) {
        // A null guid clears the folder link. A guid with no local folder leaves folderId
        // unchanged, and with several matches the first one is used.
        if (entity.folderGuid != null) {
            List<Folder> folderList = daoSession.getFolderDao().syncQueryBuilder().where(FolderDao.Properties.Guid.eq(entity.folderGuid)).list();

            if (folderList.size() > 0) {
                this.setFolderId(folderList.get(0).getId());
            }
        } else {
            this.setFolderId(null);
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Folder
        Folder folder = Folder.getEntityById(daoSession, new Folder(), getFolderId(), true);
        if (folder != null) {
            folderGuid = folder.getGuid();
        }
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization,
            int totalItems, String lastUpdateDate, String token,
            List<Rubric> itemList) {
        for(Rubric rubric : itemList){
            // Replaces a null flag with false before upload, so the server receives an explicit
            // value.
            rubric.setUseMaxValue(rubric.useMaxValue());
        }

        synchronization.updateRubricList(totalItems, lastUpdateDate, token, itemList);
    }

    /** Check errors in a rubric and repair them. */
    public void reviewIntegrity() {
        // Cleaning cache
        daoSession.clear();

        // Query to get columns and rows
        List<RubricColumn> rubricColumnList = daoSession.getRubricColumnDao().queryBuilder()
                .where(RubricColumnDao.Properties.RubricId.eq(this.getId())).build().list();
        // Both lists are read straight from the database after the session cache was cleared, so
        // they reflect stored state.
        List<RubricRow> rubricRowList = daoSession.getRubricRowDao().queryBuilder()
                .where(RubricRowDao.Properties.RubricId.eq(this.getId())).build().list();

        // Is there an error in the row and column counts?
        if (rubricColumnList.size() != this.getColumnsCount() || rubricRowList.size() != this.getRowsCount()) {
            // The stored counts follow the actual children: counts 5 × 5 with 4 stored rows become
            // 5 × 4, which also changes the equal weight to 25.
            this.setColumnsCount(rubricColumnList.size());
            this.setRowsCount(rubricRowList.size());
            this.update();
        }

        // Fix bugged rows
        if (this.useEqualWeightInRows()) {
            // Rebalances rows with the corrected rowsCount before checking values.
            this.updateRubricRowsWithEqualWeight();
        }

        // Fix all integrity errors in columns and rows
        for (RubricColumn rubricColumn : this.getRubricColumnList()) {
            // Force rubric primitive list to null and return again
            rubricColumn.resetRubricValueList();

            // Only columns whose value count differs from the row count are scanned; each missing
            // column-row pair gets a blank value, and surplus values are not removed.
            if (rubricColumn.getRubricValueList().size() != this.getRubricRowList().size()) {
                for (RubricRow rubricRow : this.getRubricRowList()) {
                    // Search values rubric value
                    RubricValue rubricValue = rubricColumn.getRubricValueByRubricRow(rubricRow);

                    if (rubricValue == null) {
                        // Create empty value
                        rubricValue = new RubricValue();
                        rubricValue.setRubricColumn(rubricColumn);
                        rubricValue.setRubricRow(rubricRow);
                        // The new value needs no detail; it only fills the grid cell.
                        daoSession.getRubricValueDao().insert(rubricValue);
                    }
                }
            }
        }
    }

    @Override
    public RubricDao getDao(Context context) {
        // Reaches the DAO through the application object, so any context of this app works.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getRubricDao();
    }

    /**
     * Names of the relation fields; a new list is built on each call.
     */
    public static List<String> getNotSerializableFields(){
        List<String> notSerializableFields = new ArrayList<>();
        notSerializableFields.add("folder");
        notSerializableFields.add("rubricColumnList");
        notSerializableFields.add("rubricRowList");
        notSerializableFields.add("columnConfigList");
        return notSerializableFields;
    }

    public Boolean isOwner() {
        // role is unboxed here, so a null role throws NullPointerException; the same holds for
        // isWriter and isReader.
        return this.role == 0;
    }

    public Boolean isWriter()  {
        return this.role == 2;
    }

    public Boolean isReader()  {
        return this.role == 3;
    }

    @Override
    public Map<String, Object> parseForShare(Gson gson, Map<String, Boolean> dirtySuperElements) {
        Type type = new TypeToken<Map<String, Object>>(){}.getType();
        // Round-trips this entity through Gson to get a generic map; numbers come back as Double
        // in that map.
        Map<String,Object> dirtyElement = gson.fromJson(gson.toJson(this), type);
        // Whitelist of keys kept for sharing. Apart from use_equal_weight_in_rows, which has an
        // explicit name, they match only if the given Gson writes field names in this snake_case
        // form.
        List<String> copyFields = Arrays.asList("id", "name", "columns_count", "columns_width", "guid", "max_value", "position", "result_type", "rows_count", "rows_height", "use_equal_weight_in_rows", "use_max_value");
        // Iterating over a copy of the keys lets the loop remove entries from the map without a
        // ConcurrentModificationException.
        HashSet<String> dirtyFields = new HashSet<>(dirtyElement.keySet());
        
        for(String field : dirtyFields){
            if(!copyFields.contains(field)){
                dirtyElement.remove(field);
            }
        }

        List<Map<String, Object>> rubricColumnList = new ArrayList<>();
        for(int i=0; i<getRubricColumnList().size(); i++){
            // Each column shares itself through its own parseForShare, with the same dirty-element
            // map passed along.
            rubricColumnList.add(getRubricColumnList().get(i).parseForShare(gson, dirtySuperElements));
        }
        List<Map<String, Object>> rubricRowList = new ArrayList<>();
        for(int i=0; i<getRubricRowList().size(); i++){
            rubricRowList.add(getRubricRowList().get(i).parseForShare(gson, dirtySuperElements));
        }
        // Children are nested under rubricColumns and rubricRows, in the order the lazy lists
        // return them.
        dirtyElement.put("rubricColumns", rubricColumnList);
        dirtyElement.put("rubricRows", rubricRowList);
        
        return dirtyElement;
    }

}
