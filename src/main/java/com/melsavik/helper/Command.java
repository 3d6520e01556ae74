package com.melsavik.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melsavik.domain.AppCommons;
import com.melsavik.model.AdditioSuperClass;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.ColumnValueExt;
import com.melsavik.model.DaoSession;
import com.melsavik.model.RubricMark;
import com.melsavik.model.RubricValue;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * One undoable change of a group's grid, as recorded on the CommandStack. The type says what
 * changed and the id names the changed row; the before and after maps hold the values the change
 * replaced and wrote, in the form built by CommandStackManager (serialized names, numbers as
 * Double, a null value left out). Undo writes the before state back and redo the after state, each
 * in one transaction. They run off the main thread.
 *
 * Types: 0 column created, 1 column edited, 2 column deleted, 3 to 6 cell edited (value, icon,
 * comment, attendance value), 7 cell formula, 8 student added, 9 student removed, 10 tab created,
 * 11 tab deleted (its column ids under "ColumnConfigs" in the before map), 12 bulk edit of a
 * column's cells.
 */
public class Command {

    public static final int TYPE_COLUMN_CONFIG_CREATED = 0;
    public static final int TYPE_COLUMN_CONFIG_UPDATED = 1;
    public static final int TYPE_COLUMN_CONFIG_DELETED = 2;
    public static final int TYPE_COLUMN_VALUE_UPDATED = 3;
    public static final int TYPE_COLUMN_VALUE_ICON_UPDATED = 4;
    public static final int TYPE_COLUMN_VALUE_COMMENT_UPDATED = 5;
    public static final int TYPE_COLUMN_VALUE_ATTENDANCE_UPDATED = 6;
    public static final int TYPE_COLUMN_VALUE_FORMULA_UPDATED = 7;
    public static final int TYPE_STUDENT_GROUP_CREATED = 8;
    public static final int TYPE_STUDENT_GROUP_DELETED = 9;
    public static final int TYPE_TAB_CREATED = 10;
    public static final int TYPE_TAB_DELETED = 11;
    public static final int TYPE_COLUMN_VALUES_UPDATED = 12;

    private final Context context;
    private final int type;
    private final Map<String, Object> valueParamsBefore;
    private final Map<String, Object> valueParamsAfter;
    private final Long entityId;

    /**
     * @param entityId id of the changed row, as a decimal string: a column, cell, student group
     *                 or tab id depending on the type
     */
    public Command(Context context, int type, Map<String, Object> valueParamsBefore, Map<String, Object> valueParamsAfter, String entityId) {
        this.context = context;
        this.type = type;
        this.valueParamsBefore = valueParamsBefore;
        this.valueParamsAfter = valueParamsAfter;
        this.entityId = entityId != null ? Long.valueOf(entityId) : null;
    }

    public int getType() {
        return type;
    }

    public void undo() {
        apply(true);
    }

    public void redo() {
        apply(false);
    }

    /**
     * Creations are undone by deleting and redone by restoring; deletions the other way round.
     * Edits write the before map on undo and the after map on redo.
     */
    private void apply(boolean undo) {
        DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        SQLiteDatabase db = daoSession.getDatabase();
        Map<String, Object> values = undo ? valueParamsBefore : valueParamsAfter;

        db.beginTransaction();
        try {
            switch (type) {
                case TYPE_COLUMN_CONFIG_CREATED:
                    if (undo) {
                        deleteColumnConfig(daoSession);
                    } else {
                        restoreColumnConfig(daoSession, entityId);
                    }
                    break;
                case TYPE_COLUMN_CONFIG_DELETED:
                    if (undo) {
                        restoreColumnConfig(daoSession, entityId);
                    } else {
                        deleteColumnConfig(daoSession);
                    }
                    break;
                case TYPE_COLUMN_CONFIG_UPDATED:
                case TYPE_COLUMN_VALUES_UPDATED:
                    applyColumnConfigValues(daoSession, values);
                    break;
                case TYPE_COLUMN_VALUE_UPDATED:
                case TYPE_COLUMN_VALUE_ICON_UPDATED:
                case TYPE_COLUMN_VALUE_COMMENT_UPDATED:
                case TYPE_COLUMN_VALUE_ATTENDANCE_UPDATED:
                    ColumnValue columnValue = AdditioSuperClass.getEntityById(daoSession, new ColumnValue(), entityId);
                    if (columnValue != null && values != null) {
                        applyColumnValueValues(daoSession, columnValue, values);
                        recalculateColumnValue(columnValue);
                    }
                    break;
                case TYPE_COLUMN_VALUE_FORMULA_UPDATED:
                    applyColumnValueFormula(daoSession, values);
                    break;
                case TYPE_STUDENT_GROUP_CREATED:
                    if (undo) {
                        deleteStudentGroup(daoSession);
                    } else {
                        restoreStudentGroup(daoSession);
                    }
                    break;
                case TYPE_STUDENT_GROUP_DELETED:
                    if (undo) {
                        restoreStudentGroup(daoSession);
                    } else {
                        deleteStudentGroup(daoSession);
                    }
                    break;
                case TYPE_TAB_CREATED:
                    if (undo) {
                        deleteTab(daoSession);
                    } else {
                        restoreTab(daoSession, null);
                    }
                    break;
                case TYPE_TAB_DELETED:
                    if (undo) {
                        restoreTab(daoSession, valueParamsBefore != null ? (List<?>) valueParamsBefore.get("ColumnConfigs") : null);
                    } else {
                        deleteTab(daoSession);
                    }
                    break;
                default:
                    break;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // COLUMNS

    /**
     * Deletes the column as its editor does: the parent's category formula is rebuilt and the
     * columns that depended on it are recalculated.
     */
    private void deleteColumnConfig(DaoSession daoSession) {
        ColumnConfig columnConfig = AdditioSuperClass.getEntityById(daoSession, new ColumnConfig(), entityId);
        if (columnConfig == null) {
            return;
        }

        ColumnConfig parentColumnConfig = columnConfig.getParentColumnConfig();
        LinkedHashSet<ColumnConfig> dependentColumnConfigs = new LinkedHashSet<>(columnConfig.getDependentColumnConfigList());

        columnConfig.delete();

        if (parentColumnConfig != null) {
            parentColumnConfig.updateCategoryColumnFormula();
        }
        dependentColumnConfigs.addAll(columnConfig.getDependentColumnConfigList());
        columnConfig.updateColumnValuesOfDependentColumnConfigList(new ArrayList<>(dependentColumnConfigs));
    }

    /**
     * Brings a deleted column back with the rows deleted together with it or later: their counter
     * is at least the one the column got when it was deleted, read before the column is restored.
     * A counter given by the caller (a deleted tab's) is used instead.
     */
    private void restoreColumnConfig(DaoSession daoSession, Long columnConfigId) {
        restoreColumnConfig(daoSession, columnConfigId, null);
    }

    private void restoreColumnConfig(DaoSession daoSession, Long columnConfigId, Integer counterLastupdate) {
        ColumnConfig columnConfig = AdditioSuperClass.getEntityById(daoSession, new ColumnConfig(), columnConfigId, true);
        if (columnConfig == null || columnConfig.getDeleted() == null || columnConfig.getDeleted() == 0) {
            return;
        }

        Integer counter = counterLastupdate != null ? counterLastupdate : columnConfig.getCounterLastupdate();
        columnConfig.resurrect(true);
        columnConfig.resurrectRelationshipsV2(counter);

        ColumnConfig parentColumnConfig = columnConfig.getParentColumnConfig();
        if (parentColumnConfig != null) {
            parentColumnConfig.updateCategoryColumnFormula();
        }

        columnConfig.resetColumnValueList();
        if (columnConfig.isCalculated()) {
            columnConfig.updateColumnValuesForcingRecalculation();
        }
        columnConfig.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
    }

    /**
     * Writes back the column's own fields when the map holds them (it always holds "deleted"), and
     * then each cell listed under "column_values".
     */
    private void applyColumnConfigValues(DaoSession daoSession, Map<String, Object> values) {
        if (values == null) {
            return;
        }

        ColumnConfig columnConfig = AdditioSuperClass.getEntityById(daoSession, new ColumnConfig(), entityId);
        if (columnConfig == null) {
            return;
        }

        if (values.containsKey("deleted")) {
            // Every field updateFieldsFromEntity copies is in the map's key list, so a field left
            // out of the map was null and is written back as null.
            Map<String, Object> columnConfigValues = new LinkedHashMap<>(values);
            columnConfigValues.remove("column_values");
            Gson gson = ShareStructureHelper.gson;
            ColumnConfig storedColumnConfig = gson.fromJson(gson.toJson(columnConfigValues), ColumnConfig.class);

            columnConfig.updateFieldsFromEntity(storedColumnConfig);
            columnConfig.setMarkTypeId(storedColumnConfig.getMarkTypeId());
            columnConfig.setRubricId(storedColumnConfig.getRubricId());
            columnConfig.setParentColumnConfigId(storedColumnConfig.getParentColumnConfigId());
            columnConfig.update();
        }

        Object columnValues = values.get("column_values");
        if (columnValues instanceof List) {
            for (Object item : (List<?>) columnValues) {
                if (!(item instanceof Map)) {
                    continue;
                }
                Map<String, Object> columnValueValues = (Map<String, Object>) item;
                ColumnValue columnValue = AdditioSuperClass.getEntityById(daoSession, new ColumnValue(), toLong(columnValueValues.get("id")));
                if (columnValue != null) {
                    applyColumnValueValues(daoSession, columnValue, columnValueValues);
                    if (columnValueValues.containsKey("column_value_ext")) {
                        saveColumnValueFormula(daoSession, columnValue, (String) columnValueValues.get("column_value_ext"));
                    }
                }
            }
        }

        columnConfig.resetColumnValueList();
        if (columnConfig.isCalculated()) {
            columnConfig.updateColumnValuesForcingRecalculation();
        }
        columnConfig.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
        columnConfig.resetColumnValueList();
    }

    // CELLS

    /**
     * Writes the cell's value fields from the map; a field the map leaves out is written as null.
     * Rubric marks are set only when the map carries "rubric_values".
     */
    private void applyColumnValueValues(DaoSession daoSession, ColumnValue columnValue, Map<String, Object> values) {
        columnValue.setTextValue((String) values.get("text_value"));
        columnValue.setNumericValue((Double) values.get("numeric_value"));
        columnValue.setIconNameValue((String) values.get("icon_name_value"));
        columnValue.setAccessoryIconName((String) values.get("accessory_icon_name"));
        columnValue.setComment((String) values.get("comment"));
        columnValue.setNumericOldValue((Double) values.get("numeric_old_value"));
        columnValue.setTextOldValue((String) values.get("text_old_value"));
        columnValue.update();

        Object rubricValues = values.get("rubric_values");
        if (rubricValues instanceof List) {
            applyRubricValues(daoSession, columnValue, (List<?>) rubricValues);
        }
    }

    /**
     * Makes the cell's rubric marks match the given rubric values, one mark per rubric row. When a
     * row appears more than once, the last value listed for it is kept.
     */
    private void applyRubricValues(DaoSession daoSession, ColumnValue columnValue, List<?> rubricValues) {
        LinkedHashMap<Long, RubricValue> rubricValueByRow = new LinkedHashMap<>();
        for (Object item : rubricValues) {
            if (item instanceof Map) {
                Gson gson = ShareStructureHelper.gson;
                item = gson.fromJson(gson.toJson(item), RubricValue.class);
            }
            if (item instanceof RubricValue) {
                RubricValue rubricValue = (RubricValue) item;
                rubricValueByRow.put(rubricValue.getRubricRowId(), rubricValue);
            }
        }

        columnValue.resetRubricMarkList();
        for (RubricMark rubricMark : new ArrayList<>(columnValue.getRubricMarkList())) {
            RubricValue markedValue = rubricMark.getRubricValue();
            RubricValue rubricValue = markedValue != null ? rubricValueByRow.remove(markedValue.getRubricRowId()) : null;

            if (rubricValue == null) {
                rubricMark.delete();
            } else if (!rubricValue.getId().equals(rubricMark.getRubricValueId())) {
                rubricMark.setRubricValueId(rubricValue.getId());
                rubricMark.update();
            }
        }

        for (RubricValue rubricValue : rubricValueByRow.values()) {
            RubricMark rubricMark = new RubricMark();
            rubricMark.setRubricValueId(rubricValue.getId());
            rubricMark.setColumnValue(columnValue);
            daoSession.getRubricMarkDao().insert(rubricMark);
        }
        columnValue.resetRubricMarkList();
    }

    private void recalculateColumnValue(ColumnValue columnValue) {
        columnValue.updateForcingRecalculation();
        columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
    }

    /**
     * Sets the cell's own formula from the map's "formula" (none when left out) and recalculates
     * its column, as saving a formula from the grid does.
     */
    private void applyColumnValueFormula(DaoSession daoSession, Map<String, Object> values) {
        ColumnValue columnValue = AdditioSuperClass.getEntityById(daoSession, new ColumnValue(), entityId);
        if (columnValue == null || values == null) {
            return;
        }

        saveColumnValueFormula(daoSession, columnValue, (String) values.get("formula"));

        ColumnConfig columnConfig = columnValue.getColumnConfig();
        columnConfig.resetColumnValueList();
        columnConfig.resetCalculatedColumnConfigChildren();
        columnConfig.updateColumnValuesForcingRecalculation();
        columnConfig.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
        columnConfig.resetColumnValueList();
    }

    /**
     * A formula is stored on the cell's extension, which is created when absent. A null formula
     * clears the formula of an existing extension.
     */
    private void saveColumnValueFormula(DaoSession daoSession, ColumnValue columnValue, String formula) {
        ColumnValueExt columnValueExt = columnValue.getColumnValueExt();

        if (formula != null) {
            if (columnValueExt == null) {
                columnValueExt = new ColumnValueExt();
                columnValueExt.setColumnValue(columnValue);
            }
            columnValueExt.setFormula(formula);
            columnValueExt.insertOrUpdate(daoSession);
        } else if (columnValueExt != null) {
            columnValueExt.setFormula(null);
            columnValueExt.update();
        }

        columnValue.resetColumnValueExtList();
    }

    // STUDENTS

    private void deleteStudentGroup(DaoSession daoSession) {
        StudentGroup studentGroup = AdditioSuperClass.getEntityById(daoSession, new StudentGroup(), entityId);
        if (studentGroup != null) {
            studentGroup.delete();
        }
    }

    /**
     * resurrectV2 reads the row's counter before restoring it, so the student, cells, events and
     * notes deleted with it come back too.
     */
    private void restoreStudentGroup(DaoSession daoSession) {
        StudentGroup studentGroup = AdditioSuperClass.getEntityById(daoSession, new StudentGroup(), entityId, true);
        if (studentGroup != null && studentGroup.getDeleted() != null && studentGroup.getDeleted() != 0) {
            studentGroup.resurrectV2(null);
        }
    }

    // TABS

    /**
     * Deletes the tab as its editor does, after dropping its columns from the recalculation lists
     * of other columns.
     */
    private void deleteTab(DaoSession daoSession) {
        Tab tab = AdditioSuperClass.getEntityById(daoSession, new Tab(), entityId);
        if (tab == null) {
            return;
        }

        ColumnConfig.RemoveRecalculatingDependentsFromColumnConfigs(tab.getColumnConfigList());
        tab.delete();
    }

    /**
     * Restores the tab, then either the listed columns or, with no list, every column deleted with
     * the tab or later. The tab's counter is read before it is restored.
     */
    private void restoreTab(DaoSession daoSession, List<?> columnConfigIds) {
        Tab tab = AdditioSuperClass.getEntityById(daoSession, new Tab(), entityId, true);
        if (tab == null || tab.getDeleted() == null || tab.getDeleted() == 0) {
            return;
        }

        Integer counter = tab.getCounterLastupdate();
        tab.resurrect();

        if (columnConfigIds == null) {
            tab.resurrectRelationshipsV2(counter);
        } else {
            for (Object columnConfigId : columnConfigIds) {
                restoreColumnConfig(daoSession, toLong(columnConfigId), counter);
            }
        }
        tab.resetColumnConfigList();
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return Long.valueOf((String) value);
        }
        return null;
    }

}
