package com.melsavik.model;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A column (a level) of a rubric, with its title, text and numeric value. Its cells are the
 * RubricValues of the rows, so deleting, resurrecting or removing the column does the same to
 * them.
 */
public class RubricColumn extends AdditioSuperClass<RubricColumn> implements Serializable, Shareable<RubricColumn> {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Double numericValue;
    private Integer position;
    private String textValue;
    private String title;
    private Long rubricId;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;

    /** GUID of the related Rubric, carried through synchronization instead of the local id. */
    private String rubricGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RubricColumnDao myDao;

    private Rubric rubric;
    private Long rubric__resolvedKey;

    private List<RubricValue> rubricValueList;

    public RubricColumn() {
    }

    public RubricColumn(Long id) {
        this.id = id;
    }

    public RubricColumn(Long id, Double numericValue, Integer position, String textValue, String title, Long rubricId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.numericValue = numericValue;
        this.position = position;
        this.textValue = textValue;
        this.title = title;
        this.rubricId = rubricId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getRubricColumnDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Double getNumericValue() {
        return numericValue;
    }

    public void setNumericValue(Double numericValue) {
        this.numericValue = numericValue;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getRubricId() {
        return rubricId;
    }

    public void setRubricId(Long rubricId) {
        this.rubricId = rubricId;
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
    public Rubric getRubric() {
        Long __key = this.rubricId;
        if (rubric__resolvedKey == null || !rubric__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RubricDao targetDao = daoSession.getRubricDao();
            Rubric rubricNew = targetDao.load(__key);
            synchronized (this) {
                rubric = rubricNew;
            	rubric__resolvedKey = __key;
            }
        }
        return rubric;
    }

    public void setRubric(Rubric rubric) {
        synchronized (this) {
            this.rubric = rubric;
            rubricId = rubric == null ? null : rubric.getId();
            rubric__resolvedKey = rubricId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<RubricValue> getRubricValueList() {
        if (rubricValueList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RubricValueDao targetDao = daoSession.getRubricValueDao();
            List<RubricValue> rubricValueListNew = targetDao._queryRubricColumn_RubricValueList(id);
            synchronized (this) {
                if(rubricValueList == null) {
                    rubricValueList = rubricValueListNew;
                }
            }
        }
        return rubricValueList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetRubricValueList() {
        rubricValueList = null;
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

    @SuppressWarnings("unchecked")
    @Override
    public <S extends AdditioBaseDao<RubricColumn, Long>> S getEntityDao(DaoSession session) {
        return (S) session.getRubricColumnDao();
    }

    @Override
    public RubricColumnDao getDao(Context context) {
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getRubricColumnDao();
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored.
        if (id != null) {
            daoSession.getRubricColumnDao().update(this);
        } else {
            daoSession.getRubricColumnDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(RubricColumn entity) {
        // Content fields and the deleted flag; id, guid, counters and relation ids stay local.
        this.numericValue = entity.numericValue;
        this.position = entity.position;
        this.textValue = entity.textValue;
        this.title = entity.title;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, RubricColumn entity) {
        // Incoming relation GUIDs become local ids; a GUID with no local row keeps the current id.
        if (entity.rubricGuid != null) {
            List<Rubric> rubricList = daoSession.getRubricDao().syncQueryBuilder().where(RubricDao.Properties.Guid.eq(entity.rubricGuid)).list();
            if (rubricList.size() > 0) {
                this.rubricId = rubricList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Fills the relation GUIDs sent to the server from the local ids.
        Rubric rubricRelation = Rubric.getEntityById(daoSession, new Rubric(), this.rubricId, true);
        if (rubricRelation != null) {
            this.rubricGuid = rubricRelation.getGuid();
        }
    }

    @Override
    public List<RubricColumn> getSynchronizationList(Synchronization synchronization, String serverCounter, int platform, String version, int page, int pageSize) {
        return synchronization.getRubricColumnList(serverCounter, platform, version, page, pageSize);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int platform, String version, String serverCounter, List<RubricColumn> list) {
        synchronization.updateRubricColumnList(platform, version, serverCounter, list);
    }

    /** Relation fields that are left out of the JSON sent to and read from the server. */
    public static List<String> getNotSerializableFields() {
        List<String> result = new ArrayList<String>();
        result.add("rubric");
        result.add("rubricValueList");
        return result;
    }

    /**
     * Stops of the green, yellow, orange, red gradient drawn behind the rubric column titles
     * (see rubric_green, rubric_yellow, rubric_orange and rubric_red).
     */
    private static final int[] GRADIENT_COLORS = new int[] { 0xFF4CAF50, 0xFFFFEB3B, 0xFFFF9800, 0xFFF44336 };
    private static final float[] GRADIENT_STOPS = new float[] { 0f, 0.33f, 0.66f, 1f };

    /**
     * Transient, so a serialized column never carries its header view.
     */
    private transient View view;

    public View getView() {
        return this.view;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * The color under the middle of this column in the title gradient, which spans all the
     * rubric's columns: the first columns are green and the last ones red. A column outside a
     * rubric takes the first color.
     */
    public int getRGBColor() {
        Rubric rubric = getRubric();
        if (rubric == null) {
            return GRADIENT_COLORS[0];
        }
        List<RubricColumn> columns = rubric.getRubricColumnList();
        int index = -1;
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i) == this || (id != null && id.equals(columns.get(i).getId()))) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return GRADIENT_COLORS[0];
        }

        float fraction = (index + 0.5f) / columns.size();
        for (int i = 1; i < GRADIENT_STOPS.length; i++) {
            if (fraction <= GRADIENT_STOPS[i]) {
                float t = (fraction - GRADIENT_STOPS[i - 1]) / (GRADIENT_STOPS[i] - GRADIENT_STOPS[i - 1]);
                return blend(GRADIENT_COLORS[i - 1], GRADIENT_COLORS[i], t);
            }
        }
        return GRADIENT_COLORS[GRADIENT_COLORS.length - 1];
    }

    private static int blend(int from, int to, float t) {
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }

    /**
     * The value of this column in the given row, or null.
     */
    public RubricValue getRubricValueByRubricRow(RubricRow rubricRow) {
        for (RubricValue rubricValue : getRubricValueList()) {
            if (rubricValue.getRubricRowId() != null && rubricValue.getRubricRowId().equals(rubricRow.getId())) {
                return rubricValue;
            }
        }
        return null;
    }

    /**
     * Returns -1 for an empty list or when no column has a position, so max + 1 gives 0.
     */
    public static Integer getMaxPosition(List<RubricColumn> rubricColumnList) {
        Integer maxPosition = -1;
        for (RubricColumn rubricColumn : rubricColumnList) {
            if (rubricColumn.getPosition() != null && rubricColumn.getPosition() > maxPosition) {
                maxPosition = rubricColumn.getPosition();
            }
        }
        return maxPosition;
    }

    /**
     * Copies the content fields only; the copy has no id, guid or rubric and inserts as a new
     * row.
     */
    @Override
    public RubricColumn clone() {
        RubricColumn rubricColumn = new RubricColumn();
        rubricColumn.numericValue = this.numericValue;
        rubricColumn.position = this.position;
        rubricColumn.textValue = this.textValue;
        rubricColumn.title = this.title;
        return rubricColumn;
    }

    @Override
    public Map<String, Object> parseForShare(Gson gson, Map<String, Boolean> entitiesMap) {
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> jsonMap = gson.fromJson(gson.toJson(this), type);

        // The keys are the ones the shared-structure Gson writes (snake case).
        List<String> allowedKeysList = Arrays.asList("id", "guid", "numeric_value", "position", "text_value", "title");
        HashSet<String> keys = new HashSet<String>(jsonMap.keySet());
        for (String key : keys) {
            if (!allowedKeysList.contains(key)) {
                jsonMap.remove(key);
            }
        }
        // The column's descriptors travel nested under "rubricValues", where the imports read them.
        List<Map<String, Object>> rubricValueList = new ArrayList<>();
        for (RubricValue rubricValue : getRubricValueList()) {
            rubricValueList.add(rubricValue.parseForShare(gson, entitiesMap));
        }
        jsonMap.put("rubricValues", rubricValueList);
        return jsonMap;
    }

    @Override
    public void deleteRelationships() {
        resetRubricValueList();
        for (RubricValue rubricValue : getRubricValueList()) {
            rubricValue.delete();
        }
    }

    @Override
    public void resurrectRelationships() {
        List<RubricValue> rubricValueList = daoSession.getRubricValueDao().syncQueryBuilder()
                .where(RubricValueDao.Properties.RubricColumnId.eq(id)).build().list();
        for (RubricValue rubricValue : rubricValueList) {
            rubricValue.resurrect();
        }
    }

    @Override
    public void hardDeleteRelationships() {
        List<RubricValue> rubricValueList = daoSession.getRubricValueDao().syncQueryBuilder()
                .where(RubricValueDao.Properties.RubricColumnId.eq(getId())).build().list();
        for (RubricValue rubricValue : rubricValueList) {
            rubricValue.hardDelete();
        }
    }

}
