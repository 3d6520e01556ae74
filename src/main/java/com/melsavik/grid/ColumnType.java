package com.melsavik.grid;

/**
 * The kinds of column in the gradebook grid: an ordinary column config, the column that adds a
 * new column, the attendance summary, the radar chart column and the standard/skill average.
 */
public enum ColumnType {
    TYPE_COLUMN_DEFAULT,
    TYPE_COLUMN_ADD,
    TYPE_COLUMN_ATTENDANCE_SUMMARY,
    TYPE_COLUMN_RADAR,
    TYPE_COLUMN_STANDARDSKILL_AVERAGE
}
