/*
 * Keeps one CommandStack per group, keyed by the group's id, and passes undo, redo, recording and
 * the undo/redo and refresh queries to that group's stack. addCommand creates a group's stack on
 * first use. Before then, undo and redo do nothing and the queries return false. The parse methods
 * turn ColumnValue and ColumnConfig objects into maps for sharing: a Gson round-trip, then a
 * whitelist filter, then extra entries added afterwards so the filter cannot drop them.
 */
package com.melsavik.helper;

import android.content.Context;

import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.ColumnValueExt;
import com.melsavik.model.Group;
import com.melsavik.model.RubricValue;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandStackManager {
    /**
     * One stack per group id; putting a new stack for an id already present replaces the old one.
     */
    private HashMap<Long, CommandStack> groupCommandStack;
    /**
     * Starts false; this class only stores and returns it and never reads it itself.
     */
    private Boolean ocupated;

    public CommandStackManager() {
        groupCommandStack = new HashMap<Long, CommandStack>();
        ocupated = false;
    }

    public Boolean isOcupated() {
        return ocupated;
    }

    public void setOcupated(Boolean ocupated) {
        this.ocupated = ocupated;
    }

    public Boolean containsGroup(Group group) {
        return groupCommandStack.containsKey(group.getId());
    }

    /**
     * Replaces any stack already held for this id, so that group's undo history is lost.
     */
    public CommandStack addNewCommandStack(Group group) {
        CommandStack commandStack = new CommandStack();
        groupCommandStack.put(group.getId(), commandStack);

        return commandStack;
    }

    public void removeCommandStack(Group group) {
        groupCommandStack.remove(group.getId());
    }

    public void undo(Group group) {
        CommandStack commandStack = groupCommandStack.get(group.getId());
        if (commandStack != null) {
            commandStack.undo();
        }
    }

    public void redo(Group group) {
        CommandStack commandStack = groupCommandStack.get(group.getId());
        if (commandStack != null) {
            commandStack.redo();
        }
    }

    /**
     * Creating the stack here on the first command is what makes later undo, redo and show queries
     * for this group find it.
     */
    public void addCommand(Context context, Group group, int commandType, Map<String, Object> oldData, Map<String, Object> newData, String typeName) {

        CommandStack commandStack;

        if (!containsGroup(group)) {
            commandStack = addNewCommandStack(group);
        } else {
            commandStack = groupCommandStack.get(group.getId());
        }

        if (commandStack != null) {
            commandStack.addCommand(context, commandType, oldData, newData, typeName);
        }
    }


    public void clearCommands() {
        groupCommandStack.clear();
    }

    /**
     * False when the group has no stack yet, for example before any command was recorded for it.
     */
    public Boolean showUndo(Group group) {
        CommandStack commandStack = groupCommandStack.get(group.getId());

        if (commandStack != null) {
            return commandStack.showUndo();
        }

        return false;
    }

    public Boolean showRedo(Group group) {
        CommandStack commandStack = groupCommandStack.get(group.getId());
        if (commandStack != null) {
            return commandStack.showRedo();
        }

        return false;
    }

    public Boolean refreshGridColumns(Group group) {
        CommandStack commandStack = groupCommandStack.get(group.getId());

        if (commandStack != null) {
            return commandStack.refreshGridColumns();
        }

        return false;
    }

    public Boolean refreshStudents(Group group) {
        CommandStack commandStack = groupCommandStack.get(group.getId());

        if (commandStack != null) {
            return commandStack.refreshStudents();
        }

        return false;
    }


    /**
     * Gson by default refuses to write NaN or infinities as JSON, so they are mapped first. NaN
     * becomes null, -Infinity becomes -2147483648.0 and +Infinity becomes 2147483647.0; finite
     * values pass through unchanged.
     */
    private Double fixUnsupportedValues(Double number) {
        if (Double.isNaN(number)) {
            number = null;
        } else if (Double.NEGATIVE_INFINITY == number) {
            number = Double.valueOf(Integer.MIN_VALUE);
        } else if (Double.POSITIVE_INFINITY == number) {
            number = Double.valueOf(Integer.MAX_VALUE);
        }

        return number;
    }

    /**
     * Writes the fixed values back into the given ColumnValue, so the caller's object is changed,
     * not a copy.
     */
    private void fixColumnValueAtributes(ColumnValue columnValue) {
        Double numericValue = columnValue.getNumericValue();
        if (numericValue != null) {
            numericValue = fixUnsupportedValues(numericValue);
            columnValue.setNumericValue(numericValue);
        }

        Double oldNumericValue = columnValue.getNumericOldValue();
        if (oldNumericValue != null) {
            oldNumericValue = fixUnsupportedValues(oldNumericValue);
            columnValue.setNumericOldValue(oldNumericValue);
        }
    }


    public Map<String, Object> parseForShareColumnValue(Gson gson, ColumnValue columnValue, ColumnValueExt columnValueExt) {
        Map<String, Object> columnValueMap = parseForShareColumnValue(gson, columnValue);

        if (columnValueExt != null) {
            // Put after the whitelist filter inside the two-argument overload, so this key is kept
            // even though it is not whitelisted.
            columnValueMap.put("column_value_ext", columnValueExt.getFormula());
        }

        return columnValueMap;
    }

    public Map<String, Object> parseForShareColumnValue(Gson gson, ColumnValue columnValue) {
        // Serialising and then reading back into a Map turns the object into its JSON field names.
        // Numbers come back as Double, because Gson maps JSON numbers to Double when the target is
        // Object.
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();

        // Must run before toJson, otherwise a NaN or infinite value would make serialisation fail.
        fixColumnValueAtributes(columnValue);
        String columnValueJsonString = gson.toJson(columnValue);
        Map<String, Object> columnValueMap = gson.fromJson(columnValueJsonString, type);

        List<String> whiteList = Arrays.asList("id", "text_value", "numeric_value", "icon_name_value", "accessory_icon_name",
                "comment", "numeric_old_value", "text_old_value"
        );

        // Iterates over a copy of the key set so that removing entries from the map inside the
        // loop is allowed.
        Set<String> keys = new HashSet<String>(columnValueMap.keySet());
        for (String key : keys) {
            if (!whiteList.contains(key)) {
                columnValueMap.remove(key);
            }
        }
        return columnValueMap;
    }

    public Map<String, Object> parseForShareColumnValueRubric(Gson gson, ColumnValue columnValue, List<RubricValue> rubricValues) {

        Map<String, Object> columnValueMap = parseForShareColumnValue(gson, columnValue);
        // Added after filtering, so rubric_values stays in the result.
        columnValueMap.put("rubric_values", rubricValues);
        return columnValueMap;
    }

    public Map<String, Object> parseForShareColumnValueFormula(Gson gson, ColumnValue columnValue, String formulaStr) {
        Map<String, Object> columnValueMap = parseForShareColumnValue(gson, columnValue);
        // Same as the rubric variant: the formula is added after filtering and so is kept.
        columnValueMap.put("formula", formulaStr);

        return columnValueMap;
    }

    /**
     * Unlike the ColumnValue path, numeric fields are not checked for NaN or infinity here before
     * serialisation.
     */
    public Map<String, Object> parseForShareColumnConfig(Gson gson, ColumnConfig columnConfig, List<Map> columnValues) {
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        String columnConfigJsonString = gson.toJson(columnConfig);
        Map<String, Object> columnConfigMap = gson.fromJson(columnConfigJsonString, type);

        List<String> whiteList = Arrays.asList("add_average_row", "assistance_date", "calculated_attendance_end_date",
                "calculated_attendance_max_value", "calculated_attendance_min_value", "calculated_attendance_selected_options",
                "calculated_attendance_start_date", "color", "default_value", "default_numeric_value", "deleted", "formula", "hidden",
                "is_calculated_column", "max_value", "position", "positive_negative_interval", "rounding_mode", "rounding_decimal",
                "show_max_value", "subtitle1", "subtitle2", "title", "width", "use_rounded_value_in_formula", "use_conditional_value_in_formula",
                "external_source", "external_link", "virtual_mark_type_type", "type", "is_locked", "lock_start_date", "folded", "visibility",
                "tab_id", "mark_type_id", "rubric_id", "parent_column_config_id"
        );

        Set<String> keys = new HashSet<String>(columnConfigMap.keySet());
        for (String key : keys) {
            if (!whiteList.contains(key)) {
                columnConfigMap.remove(key);
            }
        }

        // Covers a null or absent deleted field. The default is a double so it matches the Double
        // that Gson produces for a present value.
        if (columnConfigMap.get("deleted") == null) {
            columnConfigMap.put("deleted", (double) 0);
        }

        // Added last, after filtering, so the column values are sent whatever the whitelist
        // contains.
        columnConfigMap.put("column_values", columnValues);

        return columnConfigMap;
    }


}
