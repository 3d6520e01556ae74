/*
 * Migrates an existing SQLite database from any schema version 1 through 38 up to version 39, one
 * version at a time. onUpgrade first zips a copy of the database file into the app's external
 * "migration" folder. It then enters a fall-through switch at the stored version, so each later
 * upgradeVersionNToVersion step runs once, in ascending order. Most steps issue DDL and data
 * updates directly. A few read rows back through the cursorTo...List helpers, which map columns by
 * fixed position and so depend on the column order that earlier steps produced. Some steps also
 * write flags to the default shared preferences or read the current user's GUID.
 */
package com.melsavik.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melsavik.additio.R;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.ZipManager;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends DaoMaster.OpenHelper and overrides only onUpgrade. The Context kept here gives the steps
 * access to localized strings, the device locale, external storage and shared preferences.
 */
public class AdditioOpenHelper extends DaoMaster.OpenHelper {

    /**
     * Used by upgrade steps for string resources inserted into MARK_TYPE, the locale of the backup
     * file name, the external migration folder and the SharedPreferences flags, so it must be
     * non-null by the time onUpgrade runs.
     */
    private Context mContext;

    /**
     * Passes name and factory on to the superclass and keeps the context that every later upgrade
     * step reads.
     */
    public AdditioOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
        this.mContext = context;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + ".");

        //Backup old db
        String databaseLocalPath = db.getPath();
        // The backup is taken from the open database's path before the first schema change. It
        // runs even when oldVersion is outside the supported range, and any failure inside
        // makeSQLFileBackup is swallowed so it never stops the upgrade.
        makeSQLFileBackup(databaseLocalPath);

        // Adding a step means adding a case for the new old version after case 38 and moving the
        // break below it; otherwise an upgrade starting from version 39 would reach the default
        // branch.
        switch (oldVersion) {
            case 1:
                upgradeVersion1ToVersion2(db);
            case 2:
                upgradeVersion2ToVersion3(db);
            case 3:
                upgradeVersion3ToVersion4(db);
            case 4:
                upgradeVersion4ToVersion5(db);
            case 5:
                upgradeVersion5ToVersion6(db);
            case 6:
                upgradeVersion6ToVersion7(db);
            case 7:
                upgradeVersion7ToVersion8(db);
            case 8:
                upgradeVersion8ToVersion9(db);
            case 9:
                upgradeVersion9ToVersion10(db);
            case 10:
                upgradeVersion10ToVersion11(db);
            case 11:
                upgradeVersion11ToVersion12(db);
            case 12:
                upgradeVersion12ToVersion13(db);
            case 13:
                upgradeVersion13ToVersion14(db);
            case 14:
                upgradeVersion14ToVersion15(db);
            case 15:
                upgradeVersion15ToVersion16(db);
            case 16:
                upgradeVersion16ToVersion17(db);
            case 17:
                upgradeVersion17ToVersion18(db);
            case 18:
                upgradeVersion18ToVersion19(db);
            case 19:
                upgradeVersion19ToVersion20(db);
            case 20:
                upgradeVersion20ToVersion21(db);
            case 21:
                upgradeVersion21ToVersion22(db);
            case 22:
                upgradeVersion22ToVersion23(db);
            case 23:
                upgradeVersion23ToVersion24(db);
            case 24:
                upgradeVersion24ToVersion25(db);
            case 25:
                upgradeVersion25ToVersion26(db);
            case 26:
                upgradeVersion26ToVersion27(db);
            case 27:
                upgradeVersion27ToVersion28(db);
            case 28:
                upgradeVersion28ToVersion29(db);
            case 29:
                upgradeVersion29ToVersion30(db);
            case 30:
                upgradeVersion30ToVersion31(db);
            case 31:
                upgradeVersion31ToVersion32(db);
            case 32:
                upgradeVersion32ToVersion33(db);
            case 33:
                upgradeVersion33ToVersion34(db);
            case 34:
                upgradeVersion34ToVersion35(db);
            case 35:
                upgradeVersion35ToVersion36(db);
            case 36:
                upgradeVersion36ToVersion37(db);
            case 37:
                upgradeVersion37ToVersion38(db);
            case 38:
                upgradeVersion38ToVersion39(db);
                // The only break in the switch; it ends the fall-through after the last step.
                break;
            default: {
                // Reached for an oldVersion below 1 or above 38. The exception propagates out of
                // onUpgrade after the backup has already been made.
                throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
            }
        }
    }

    /**
     * Creates COLOR_RANGE and adds two color columns to COLUMN_VALUE. Those two columns are
     * trimmed in upgradeVersion6ToVersion7 and then left out when that step rebuilds COLUMN_VALUE.
     */
    private void upgradeVersion1ToVersion2(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE 'COLOR_RANGE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'FROM_VALUE' REAL,'FROM_INCLUDED' INTEGER,'TO_VALUE' REAL,'TO_INCLUDED' INTEGER,'IS_BACKGROUND_COLOR' INTEGER,'COLOR' TEXT,'POSITION' INTEGER,'MARK_TYPE_ID' INTEGER,'COLUMN_CONFIG_ID' INTEGER);");

        db.execSQL("ALTER TABLE 'COLUMN_VALUE' ADD 'BACKGROUND_COLOR' TEXT");
        db.execSQL("ALTER TABLE 'COLUMN_VALUE' ADD 'TEXT_COLOR' TEXT");
    }

    /**
     * Plain column additions with no DEFAULT clause, so every existing row gets NULL in each new
     * column.
     */
    private void upgradeVersion2ToVersion3(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE 'COLUMN_CONFIG' ADD 'ROUNDING_MODE' INTEGER");
        db.execSQL("ALTER TABLE 'COLUMN_CONFIG' ADD 'ROUNDING_DECIMAL' INTEGER");

        db.execSQL("ALTER TABLE 'TAB' ADD 'IS_QUICK' INTEGER");
    }

    /**
     * Adds header, title orientation and hidden settings to TAB and row sizes to Groups; existing
     * rows read NULL for all of them.
     */
    private void upgradeVersion3ToVersion4(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE 'TAB' ADD 'HEADER_HEIGHT' REAL");
        db.execSQL("ALTER TABLE 'TAB' ADD 'VERTICAL_COLUMN_TITLES' INTEGER");
        db.execSQL("ALTER TABLE 'TAB' ADD 'HIDDEN' INTEGER");

        db.execSQL("ALTER TABLE 'Groups' ADD 'ROW_HEIGHT' REAL");
        db.execSQL("ALTER TABLE 'Groups' ADD 'ROW_WIDTH' REAL");
    }

    /**
     * STUDENT.SUBGROUP is copied into STUDENT_GROUP.SUBGROUP by upgradeVersion6ToVersion7 and
     * later removed from STUDENT by the rebuild in upgradeVersion30ToVersion31.
     */
    private void upgradeVersion4ToVersion5(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE 'STUDENT' ADD 'SUBGROUP' TEXT");

        db.execSQL("ALTER TABLE 'STUDENT_GROUP' ADD 'ICON_NAME' TEXT");
    }

    /**
     * Creates VALUE_RANGE, which gains CONDITIONAL_VALUE_ID in upgradeVersion6ToVersion7 and TYPE
     * in upgradeVersion26ToVersion27.
     */
    private void upgradeVersion5ToVersion6(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE 'VALUE_RANGE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'FROM_VALUE' REAL,'FROM_INCLUDED' INTEGER,'TO_VALUE' REAL,'TO_INCLUDED' INTEGER,'TEXT' TEXT,'POSITION' INTEGER,'MARK_TYPE_ID' INTEGER,'COLUMN_CONFIG_ID' INTEGER);");
    }

    /**
     * The largest step. It adds sync bookkeeping columns, reworks MARK_TYPE codes and the
     * attendance type, and rebuilds three tables to drop columns. It also renames settings codes
     * and rewrites formulas and stored values. Its statements depend on each other's order, most
     * of all the column order COLUMN_CONFIG and COLUMN_VALUE have when they are read back by
     * position near the end.
     */
    private void upgradeVersion6ToVersion7(SQLiteDatabase db) {
        // Each table listed here gets the same four columns and a random GUID per row. A table
        // missing from this list would keep NULL GUID and DELETED values, which filters such as
        // DELETED = 0 in later steps would then skip.
        String[] tables = new String[]{"HOLIDAY",
                "Groups",
                "STUDENT",
                "STUDENT_GROUP",
                "NOTE",
                "GROUP_LESSONS",
                "EVENT",
                "TAB",
                "MARK_TYPE",
                "MARK_TYPE_VALUE",
                "COLUMN_CONFIG",
                "COLUMN_VALUE",
                "COLOR_RANGE",
                "VALUE_RANGE"};

        for (String tableName : tables) {
            // String.format only inserts the table name. The four columns are added before the
            // UPDATE below fills them.
            db.execSQL(String.format("ALTER TABLE '%s' ADD 'GUID' TEXT", tableName));
            db.execSQL(String.format("ALTER TABLE '%s' ADD 'COUNTER_LASTUPDATE' INTEGER", tableName));
            db.execSQL(String.format("ALTER TABLE '%s' ADD 'DELETED' INTEGER", tableName));
            db.execSQL(String.format("ALTER TABLE '%s' ADD 'UPDATED_AT' INTEGER", tableName));

            // Built by concatenation rather than String.format, because strftime('%s','now') must
            // reach SQLite with its %s intact. The random functions are evaluated per row, so each
            // row gets its own uppercase 8-4-4-4-12 hex GUID with a 4 leading the third group and
            // one of A, B, 8 or 9 leading the fourth. UPDATED_AT becomes the current Unix time in
            // seconds, and COUNTER_LASTUPDATE and DELETED start at 0.
            db.execSQL("UPDATE '" + tableName + "' SET GUID = '' || hex( randomblob(4)) || '-' || hex( randomblob(2)) || '-' || '4' || substr( hex( randomblob(2)), 2) || '-'  || substr('AB89', 1 + (abs(random()) % 4) , 1)  || substr(hex(randomblob(2)), 2) || '-' || hex(randomblob(6)) || '', COUNTER_LASTUPDATE = 0, DELETED = 0, UPDATED_AT = strftime('%s','now')");
        }

        db.execSQL(String.format("ALTER TABLE '%s' ADD 'IS_SAMPLE' INTEGER", "Groups"));
        // Every group starts at IS_SAMPLE 0. Only the exact title match below sets 1, and with
        // SQLite's default binary collation that comparison is case-sensitive.
        db.execSQL(String.format("UPDATE '%s' SET IS_SAMPLE = 0", "Groups"));
        db.execSQL(String.format("UPDATE '%s' SET IS_SAMPLE = 1 WHERE TITLE = 'Biology (Sample)' OR TITLE = 'Biologia (Exemple)' OR TITLE = 'Biología (Ejemplo)' OR TITLE = 'Biology (Sample)' OR TITLE = 'Biologia (Esempio)' OR TITLE = 'Biologia (Exemplo)'", "Groups"));


        db.execSQL(String.format("ALTER TABLE '%s' ADD 'CLASSROOM' TEXT", "Groups"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'SHOW_STUDENTS_SUBGROUP' INTEGER", "Groups"));

        // Removes mark type row 1. The COLUMN_CONFIG update further down turns columns that still
        // reference it into calculated columns with no mark type.
        db.execSQL("DELETE FROM 'MARK_TYPE' WHERE _id = 1;");

        db.execSQL(String.format("ALTER TABLE '%s' ADD 'DEFAULT_TYPE_IDENTIFIER' INTEGER", "MARK_TYPE"));
        db.execSQL(String.format("UPDATE '%s' SET 'DEFAULT_TYPE_IDENTIFIER' = NULL", "MARK_TYPE"));

        // Rotates TYPE codes through 9 as a temporary value so that no row moves twice: old 3 ends
        // as 5, old 4 as 3 and old 5 as 4. For a row of TYPE 3: it becomes 9, the next two
        // statements skip it, and the last turns 9 into 5. Any row already at 9 before this step
        // would also end at 5.
        db.execSQL("UPDATE 'MARK_TYPE' SET TYPE = 9 WHERE TYPE = 3;");
        db.execSQL("UPDATE 'MARK_TYPE' SET TYPE = 3 WHERE TYPE = 4;");
        db.execSQL("UPDATE 'MARK_TYPE' SET TYPE = 4 WHERE TYPE = 5;");
        db.execSQL("UPDATE 'MARK_TYPE' SET TYPE = 5 WHERE TYPE = 9;");

        // Clears the keyboard type of every mark type, leaving NULL in all rows.
        db.execSQL("UPDATE 'MARK_TYPE' SET KEYBOARD_TYPE = NULL WHERE KEYBOARD_TYPE IS NOT NULL");

        db.execSQL("ALTER TABLE 'MARK_TYPE' ADD 'IS_ATTENDANCE' INTEGER");
        // Every existing mark type is marked non-attendance and moves down one position, which
        // frees position 0 for the row turned into the attendance type just below.
        db.execSQL("UPDATE 'MARK_TYPE' SET IS_ATTENDANCE = 0, POSITION = POSITION + 1");
        // Turns row 2 into the attendance type, with its localized name spliced into the SQL text.
        // POSITION 0 is temporary: the POSITION = 0 update further down moves it to 8.
        db.execSQL("UPDATE 'MARK_TYPE' SET NAME = '" +
                mContext.getResources().getString(R.string.group_Attendance) +
                "', IS_ATTENDANCE = 1, HIDDEN = 0 , POSITION = 0, DEFAULT_NUMERIC_VALUE = '0', DEFAULT_VALUE = 'ic_grid_42', DEFAULT_TYPE_IDENTIFIER = 8 WHERE _id = 2");

        // Gives unordered values a position equal to their id before the copy below; for example,
        // a value with _id 14 and NULL POSITION gets 14.
        db.execSQL("UPDATE 'MARK_TYPE_VALUE' SET POSITION = _id WHERE POSITION IS NULL");

        // ALTER TABLE is used here only to rename and add columns, so a column is removed by
        // renaming the table to TMP, recreating it with the wanted columns, copying rows by name
        // and dropping TMP. TMP must be dropped before the next rebuild, because the rename fails
        // while a table of that name exists.
        db.execSQL("ALTER TABLE 'MARK_TYPE_VALUE' RENAME TO 'TMP';");
        db.execSQL("CREATE TABLE 'MARK_TYPE_VALUE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'ICON_IMAGE' TEXT,'NAME' TEXT,'NUMERIC_VALUE' REAL,'POSITION' INTEGER,'MARK_TYPE_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        // Copying _id keeps existing ids, so rows elsewhere that point at these values by id still
        // match after the rebuild.
        db.execSQL("INSERT INTO 'MARK_TYPE_VALUE' (_id, ICON_IMAGE, NAME, NUMERIC_VALUE, POSITION, MARK_TYPE_ID, GUID, COUNTER_LASTUPDATE, DELETED, UPDATED_AT) SELECT _id, ICON_IMAGE, NAME, NUMERIC_VALUE, POSITION, MARK_TYPE_ID, GUID, COUNTER_LASTUPDATE, DELETED, UPDATED_AT FROM 'TMP';");
        db.execSQL("DROP TABLE 'TMP';");

        // A NULL IS_ASSISTANCE becomes 0, so later comparisons against 0 or 1 cover every tab.
        db.execSQL(String.format("UPDATE '%s' SET 'IS_ASSISTANCE' = 0 WHERE IS_ASSISTANCE IS NULL", "TAB"));

        // Same rebuild pattern. The column list created here fixes positions 0 to 21, which
        // readColumnConfigEntityVersion7 reads later in this step.
        db.execSQL("ALTER TABLE 'COLUMN_CONFIG' RENAME TO 'TMP';");
        db.execSQL("CREATE TABLE 'COLUMN_CONFIG' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'ADD_AVERAGE_ROW' INTEGER,'COLOR' TEXT,'DEFAULT_VALUE' TEXT,'DEFAULT_NUMERIC_VALUE' REAL,'FORMULA' TEXT,'HIDDEN' INTEGER,'IS_CALCULATED_COLUMN' INTEGER,'POSITION' INTEGER,'SUBTITLE1' TEXT,'SUBTITLE2' TEXT,'TITLE' TEXT,'WIDTH' REAL,'ASSISTANCE_DATE' INTEGER,'MARK_TYPE_ID' INTEGER,'TAB_ID' INTEGER NOT NULL ,'ROUNDING_MODE' INTEGER,'ROUNDING_DECIMAL' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("INSERT INTO 'COLUMN_CONFIG' (_id, ADD_AVERAGE_ROW, COLOR, DEFAULT_VALUE, DEFAULT_NUMERIC_VALUE, FORMULA, HIDDEN, IS_CALCULATED_COLUMN, POSITION, SUBTITLE1, SUBTITLE2, TITLE, WIDTH, ASSISTANCE_DATE, MARK_TYPE_ID, TAB_ID, ROUNDING_MODE, ROUNDING_DECIMAL, GUID, COUNTER_LASTUPDATE, DELETED, UPDATED_AT) SELECT _id, ADD_AVERAGE_ROW, COLOR, DEFAULT_VALUE, DEFAULT_NUMERIC_VALUE, FORMULA, HIDDEN, IS_CALCULATED_COLUMN, POSITION, SUBTITLE1, SUBTITLE2, TITLE, WIDTH, ASSISTANCE_DATE, MARK_TYPE_ID, TAB_ID, ROUNDING_MODE, ROUNDING_DECIMAL, GUID, COUNTER_LASTUPDATE, DELETED, UPDATED_AT FROM 'TMP';");
        db.execSQL("DROP TABLE 'TMP';");

        // Must follow the MARK_TYPE delete above: columns still pointing at the removed row 1 lose
        // their mark type and become calculated columns. The two updates after it replace the
        // remaining NULL flags with 0.
        db.execSQL("UPDATE 'COLUMN_CONFIG' SET MARK_TYPE_ID = NULL, IS_CALCULATED_COLUMN = 1 WHERE MARK_TYPE_ID = 1;");
        db.execSQL("UPDATE 'COLUMN_CONFIG' SET IS_CALCULATED_COLUMN = 0 WHERE IS_CALCULATED_COLUMN IS NULL;");
        db.execSQL("UPDATE 'COLUMN_CONFIG' SET ADD_AVERAGE_ROW = 0 WHERE ADD_AVERAGE_ROW IS NULL;");

        // Renames settings codes in place and keeps their values. A code that is not present in
        // the table simply matches no row.
        db.execSQL("UPDATE 'SETTINGS' SET CODE = 'SETTING_STUDENT_NAME_REPRESENTATION' WHERE CODE = 'studentFullNameFormat'");
        db.execSQL("UPDATE 'SETTINGS' SET CODE = 'SETTING_CREATE_ADDITIO_CALENDAR' WHERE CODE = 'createCalendatAdditio'");
        db.execSQL("UPDATE 'SETTINGS' SET CODE = 'SETTING_USER_CALENDARS_ACCESS' WHERE CODE = 'showPersonalCalendarEvents'");
        db.execSQL("UPDATE 'SETTINGS' SET CODE = 'SETTING_HIDE_EMPTY_DAYS_PLANNER' WHERE CODE = 'hidePlannerDaysWithoutEvents'");
        db.execSQL("UPDATE 'SETTINGS' SET CODE = 'SETTING_MONDAY_FIRST_WEEK_DAY' WHERE CODE = 'mondayFirstWeekDay'");
        db.execSQL("UPDATE 'SETTINGS' SET CODE = 'SETTING_GROUP_SORT_BY_LASTOPENED' WHERE CODE = 'groupSortByLastOpened'");
        db.execSQL("UPDATE 'SETTINGS' SET CODE = 'SETTING_HIDE_WEEKENDS' WHERE CODE = 'HideWeekends'");
        db.execSQL("UPDATE 'SETTINGS' SET CODE = 'SETTING_HIDE_QUOTES_STARTUP' WHERE CODE = 'showQuotesStartup'");

        // Maps the old values 'sn' and 'ns' to '1' and '2' in every settings row, whatever its
        // code.
        db.execSQL("UPDATE 'SETTINGS' SET VALUE = '1' WHERE VALUE = 'sn'");
        db.execSQL("UPDATE 'SETTINGS' SET VALUE = '2' WHERE VALUE = 'ns'");

        // Empty tables for sync state; this step inserts no rows into them.
        db.execSQL("CREATE TABLE 'SYNC_STATUS' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'TYPE' INTEGER,'COUNTER_LASTSYNC' INTEGER,'SERVER_COUNTER_LASTSYNC' TEXT);");
        db.execSQL("CREATE TABLE 'SYNC_COUNTER' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'TYPE' INTEGER,'COUNTER' INTEGER);");

        //Drop the first character of the stored hex colors
        db.execSQL(String.format("UPDATE '%s' SET COLOR = SUBSTR(COLOR, 2)", "Groups"));
        // SUBSTR(value, 2) keeps everything from the second character on, so a seven-character
        // value becomes six characters and NULL stays NULL. Running these updates a second time
        // would remove another character.
        db.execSQL(String.format("UPDATE '%s' SET COLOR = SUBSTR(COLOR, 2)", "COLUMN_CONFIG"));
        db.execSQL(String.format("UPDATE '%s' SET COLOR = SUBSTR(COLOR, 2)", "COLOR_RANGE"));
        db.execSQL(String.format("UPDATE '%s' SET BACKGROUND_COLOR = SUBSTR(BACKGROUND_COLOR, 2)", "COLUMN_VALUE"));
        db.execSQL(String.format("UPDATE '%s' SET TEXT_COLOR = SUBSTR(TEXT_COLOR, 2)", "COLUMN_VALUE"));

        //Create empty conditional value table
        db.execSQL("CREATE TABLE 'CONDITIONAL_VALUE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'NAME' TEXT,'POSITION' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        // Links a value range to a conditional value; existing ranges get NULL.
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'CONDITIONAL_VALUE_ID' INTEGER", "VALUE_RANGE"));

        //Student picture updates
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'COUNTER_PICTURE_LASTUPDATE' INTEGER", "STUDENT"));
        // Students without a picture start with counter 1 and those with one start at 0. The two
        // updates split rows on PICTURE IS NULL, so every row gets exactly one of the two values.
        db.execSQL(String.format("UPDATE '%s' SET 'COUNTER_PICTURE_LASTUPDATE' = 1 WHERE PICTURE IS NULL", "STUDENT"));
        db.execSQL(String.format("UPDATE '%s' SET 'COUNTER_PICTURE_LASTUPDATE' = 0 WHERE PICTURE IS NOT NULL", "STUDENT"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'PICTURE_UPDATED_AT' INTEGER", "STUDENT"));
        db.execSQL(String.format("UPDATE '%s' SET 'PICTURE_UPDATED_AT' = NULL WHERE PICTURE IS NULL", "STUDENT"));
        // A plain string rather than String.format, so strftime's %s is not taken as a format
        // specifier. Students with a picture get the current Unix time in seconds; the rest keep
        // NULL.
        db.execSQL("UPDATE 'STUDENT' SET 'PICTURE_UPDATED_AT' = strftime('%s','now') WHERE PICTURE IS NOT NULL");

        //Student group
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'SUBGROUP' TEXT", "STUDENT_GROUP"));
        // Correlated subquery: each STUDENT_GROUP row takes the SUBGROUP of its own student, and
        // rows whose student is missing get NULL. The copy has to happen before
        // upgradeVersion30ToVersion31 rebuilds STUDENT without SUBGROUP.
        db.execSQL("UPDATE STUDENT_GROUP SET SUBGROUP = (SELECT SUBGROUP FROM STUDENT WHERE STUDENT._ID = STUDENT_GROUP.STUDENT_ID)");

        db.execSQL(String.format("ALTER TABLE '%s' ADD 'USE_ROUNDED_VALUE_IN_FORMULA' INTEGER", "COLUMN_CONFIG"));
        // Only rows with a non-zero rounding mode get 0. Rows with a NULL ROUNDING_MODE fail the
        // comparison, because NULL != 0 is not true in SQL, so they keep NULL, as do rows with
        // mode 0.
        db.execSQL("UPDATE COLUMN_CONFIG SET USE_ROUNDED_VALUE_IN_FORMULA = 0 WHERE ROUNDING_MODE != 0");
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'POSITIVE_NEGATIVE_INTERVAL' REAL", "COLUMN_CONFIG"));

        // Moves mark types at positions above 7 past the current highest position, before any new
        // mark types are inserted in this step.
        db.execSQL(String.format("UPDATE '%s' SET POSITION = (SELECT MAX(POSITION) FROM '%s') + 1 WHERE POSITION > %d;", "MARK_TYPE", "MARK_TYPE", 7));

        // Runs after the move above, so the attendance row placed at 0 earlier lands on 8 without
        // being pushed past the maximum itself.
        db.execSQL(String.format("UPDATE '%s' SET POSITION = %d WHERE POSITION = 0;",
                "MARK_TYPE", 8));

        // These names are spliced into SQL literals, so each single quote is doubled first. A name
        // such as It's becomes It''s; left as is, the quote would end the literal early and break
        // the statement.
        String positivesNegatives = mContext.getString(R.string.markTypes_positivesNegatives).replaceAll("'", "''");
        String calculatedAttendancePercent = mContext.getString(R.string.markTypes_calculatedAttendancePercent).replaceAll("'", "''");
        String calculatedAttendance = mContext.getString(R.string.markTypes_calculatedAttendance).replaceAll("'", "''");

        // Inserts three derived mark types at POSITION 0. TYPE and DEFAULT_TYPE_IDENTIFIER are
        // written as quoted text, which SQLite's integer column affinity stores as numbers, so the
        // TYPE = 6, 7 and 8 updates below match them. This row gets TYPE 6 and identifier 9, the
        // next TYPE 8 and 11, and the last TYPE 7 and 10.
        db.execSQL(String.format("INSERT INTO 'MARK_TYPE' ('DEFAULT_VALUE', 'DEFAULT_NUMERIC_VALUE', 'HIDDEN', 'KEYBOARD_TYPE', 'NAME', 'NUMERIC_INTERVAL', 'NUMERIC_MAX_VALUE', 'NUMERIC_MIN_VALUE', 'POSITION', 'TYPE', 'IS_ATTENDANCE', 'DEFAULT_TYPE_IDENTIFIER', 'GUID', 'COUNTER_LASTUPDATE', 'DELETED', 'UPDATED_AT') VALUES ('0', 0, 0, NULL, '%s', NULL, NULL, NULL, 0, '%s' , 0, '%s', 0, NULL, 0, NULL);", positivesNegatives, "6", "9"));
        db.execSQL(String.format("INSERT INTO 'MARK_TYPE' ('DEFAULT_VALUE', 'DEFAULT_NUMERIC_VALUE', 'HIDDEN', 'KEYBOARD_TYPE', 'NAME', 'NUMERIC_INTERVAL', 'NUMERIC_MAX_VALUE', 'NUMERIC_MIN_VALUE', 'POSITION', 'TYPE', 'IS_ATTENDANCE', 'DEFAULT_TYPE_IDENTIFIER', 'GUID', 'COUNTER_LASTUPDATE', 'DELETED', 'UPDATED_AT') VALUES ('0', 0, 0, NULL, '%s', NULL, NULL, NULL, 0, '%s' , 0, '%s', 0, NULL, 0, NULL);", calculatedAttendancePercent, "8", "11"));
        db.execSQL(String.format("INSERT INTO 'MARK_TYPE' ('DEFAULT_VALUE', 'DEFAULT_NUMERIC_VALUE', 'HIDDEN', 'KEYBOARD_TYPE', 'NAME', 'NUMERIC_INTERVAL', 'NUMERIC_MAX_VALUE', 'NUMERIC_MIN_VALUE', 'POSITION', 'TYPE', 'IS_ATTENDANCE', 'DEFAULT_TYPE_IDENTIFIER', 'GUID', 'COUNTER_LASTUPDATE', 'DELETED', 'UPDATED_AT') VALUES ('0', 0, 0, NULL, '%s', NULL, NULL, NULL, 0, '%s' , 0, '%s', 0, NULL, 0, NULL);", calculatedAttendance, "7", "10"));

        // Each update sees the result of the one before it, so the new types get increasing
        // positions in TYPE order 6, 7, 8. With one row per type and a highest position of 12, the
        // TYPE 6 row moves to 13, TYPE 7 to 14 and TYPE 8 to 15.
        db.execSQL(String.format("UPDATE 'MARK_TYPE' SET POSITION = (SELECT MAX(POSITION) FROM 'MARK_TYPE') + 1 WHERE TYPE = %d;", 6));
        db.execSQL(String.format("UPDATE 'MARK_TYPE' SET POSITION = (SELECT MAX(POSITION) FROM 'MARK_TYPE') + 1 WHERE TYPE = %d;", 7));
        db.execSQL(String.format("UPDATE 'MARK_TYPE' SET POSITION = (SELECT MAX(POSITION) FROM 'MARK_TYPE') + 1 WHERE TYPE = %d;", 8));

        // Adds a date range and a classroom to lessons; existing lessons get NULL in all three.
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'START_DATE' INTEGER", "GROUP_LESSONS"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'END_DATE' INTEGER", "GROUP_LESSONS"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'CLASSROOM' TEXT", "GROUP_LESSONS"));

        // Rebuilds COLUMN_VALUE with twelve columns, dropping BACKGROUND_COLOR and TEXT_COLOR. The
        // new order is exactly what readColumnValueEntityVersion7 reads by position, which the
        // join query below relies on.
        db.execSQL(String.format("ALTER TABLE '%s' RENAME TO 'TMP';", "COLUMN_VALUE"));
        db.execSQL("CREATE TABLE 'COLUMN_VALUE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'COLUMN_CONFIG_ID' INTEGER NOT NULL ,'STUDENT_GROUP_ID' INTEGER NOT NULL ,'ACCESSORY_ICON_NAME' TEXT,'COMMENT' TEXT,'ICON_NAME_VALUE' TEXT,'TEXT_VALUE' TEXT,'NUMERIC_VALUE' REAL,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("INSERT INTO 'COLUMN_VALUE' (_id, COLUMN_CONFIG_ID, STUDENT_GROUP_ID, ACCESSORY_ICON_NAME, COMMENT, ICON_NAME_VALUE, TEXT_VALUE, NUMERIC_VALUE, GUID, COUNTER_LASTUPDATE, DELETED, UPDATED_AT) SELECT _id, COLUMN_CONFIG_ID, STUDENT_GROUP_ID, ACCESSORY_ICON_NAME, COMMENT, ICON_NAME_VALUE, TEXT_VALUE, NUMERIC_VALUE, GUID, COUNTER_LASTUPDATE, DELETED, UPDATED_AT FROM 'TMP';");
        db.execSQL("DROP TABLE 'TMP';");

        // Existing events get NULL for the repetition group identifier.
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'REPETITION_GROUP_IDENT' TEXT", "EVENT"));

        // These ALTERs, through USE_CONDITIONAL_VALUE_IN_FORMULA, together with the two added
        // earlier in this step, append COLUMN_CONFIG positions 22 to 31 in the order
        // readColumnConfigEntityVersion7 expects. Reordering them would shift every value that
        // reader takes from offset 22 on.
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'CALCULATED_ATTENDANCE_START_DATE' INTEGER", "COLUMN_CONFIG"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'CALCULATED_ATTENDANCE_END_DATE' INTEGER", "COLUMN_CONFIG"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'CALCULATED_ATTENDANCE_MIN_VALUE' REAL", "COLUMN_CONFIG"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'CALCULATED_ATTENDANCE_MAX_VALUE' REAL", "COLUMN_CONFIG"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'CALCULATED_ATTENDANCE_SELECTED_OPTIONS' TEXT", "COLUMN_CONFIG"));

        db.execSQL(String.format("ALTER TABLE '%s' ADD 'SHOW_MAX_VALUE' INTEGER", "COLUMN_CONFIG"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'MAX_VALUE' REAL", "COLUMN_CONFIG"));

        // Existing tabs get NULL for both filter bounds.
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'FILTER_START_DATE' INTEGER", "TAB"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'FILTER_END_DATE' INTEGER", "TAB"));

        db.execSQL(String.format("ALTER TABLE '%s' ADD 'USE_CONDITIONAL_VALUE_IN_FORMULA' INTEGER", "COLUMN_CONFIG"));

        // Reads every calculated column that has a formula and no mark type. Passing version 7
        // makes cursorToColumnConfigList use readColumnConfigEntityVersion7, whose offsets match
        // the column order built above.
        List<ColumnConfig> columnConfigs = cursorToColumnConfigList(db.query(
                "COLUMN_CONFIG",
                null,
                "IS_CALCULATED_COLUMN = 1 AND MARK_TYPE_ID IS NULL AND FORMULA IS NOT NULL",
                null, null, null, null
        ), 7);

        // Rewrites each formula's [C-id] references. An exception for one column is swallowed,
        // which leaves that formula unchanged and moves on to the next column.
        for (ColumnConfig columnConfig : columnConfigs) {
            //Update Formulas
            try {
                if (columnConfig.getFormula() != null) {
                    String realFormula = columnConfig.getFormula();

                    // Matches tokens non-greedily, so in [C-3]+[C-12] each token is found on its
                    // own and group 1 yields 3 and then 12.
                    Pattern p = Pattern.compile("\\[C-(.*?)\\]");

                    // The matcher scans the original formula, so replacements written into
                    // realFormula never change which tokens are found.
                    Matcher m = p.matcher(columnConfig.getFormula());

                    while (m.find()) {

                        // Looks up the referenced column by id. A token whose id has no row stays
                        // in the formula unchanged.
                        List<ColumnConfig> resultConfigs = cursorToColumnConfigList(db.query(
                                "COLUMN_CONFIG",
                                null,
                                "_id = ?",
                                new String[]{m.group(1)}, null, null, null
                        ), 7);

                        if (resultConfigs.size() > 0) {
                            ColumnConfig tempColumnConfig = resultConfigs.get(0);

                            // String.replace swaps every occurrence of the token at once, so when
                            // [C-12] appears twice, a later match of the same token finds nothing
                            // left to replace. The token is rebuilt from the numeric id, so it
                            // only matches when the formula wrote the id in plain decimal form.
                            realFormula = realFormula.replace(String.format("[C-%d]", tempColumnConfig.getId()), tempColumnConfig.getIdentifierForFormula());
                        }
                    }

                    // Binds the formula and id as arguments, so quotes inside the rewritten
                    // formula cannot break the statement. Every selected column is written back,
                    // even when none of its tokens changed.
                    db.execSQL("UPDATE 'COLUMN_CONFIG' SET FORMULA = ? WHERE _id = ?;", new Object[]{realFormula, columnConfig.getId()});
                }
            } catch (Exception ignored) {
            }
        }

        // If marks in COLUMN_VALUE table are numeric, use this value as text as well.
        DecimalFormat dfUnit = new DecimalFormat("0.##");

        // Selects numeric COLUMN_VALUE rows that have no text and belong to mark types with TYPE 1
        // or 5, using the codes as they stand after the rotation earlier in this step. SELECT *
        // puts the COLUMN_VALUE columns first, which is why the row reader can start at offset 0.
        String queryString = "";
        queryString += String.format("SELECT * FROM '%s' cv ", "COLUMN_VALUE");
        queryString += String.format("INNER JOIN '%s' cc ON cc._id = cv.column_config_id ", "COLUMN_CONFIG");
        queryString += String.format("INNER JOIN '%s' mt ON mt._id = cc.mark_type_id ", "MARK_TYPE");
        queryString += String.format("WHERE (mt.type = %d OR mt.type = %d) ", 1, 5);
        queryString += String.format("AND cv.text_value IS NULL AND cv.numeric_value IS NOT NULL");

        // Offsets 0 to 11 of each joined row are the rebuilt COLUMN_VALUE columns; the
        // COLUMN_CONFIG and MARK_TYPE columns that follow are not read.
        List<ColumnValue> columnValues = cursorToColumnValueList(db.rawQuery(queryString, null), 7);

        for (ColumnValue columnValue : columnValues) {
            // The query already excludes NULL numbers; this check skips any such row anyway.
            if (columnValue.getNumericValue() == null) {
                continue;
            }

            try {
                // The pattern 0.## keeps at most two decimals and drops trailing zeros. Under
                // DecimalFormat's default half-even rounding, 8.0 gives 8, 7.5 gives 7.5 and 6.125
                // gives 6.12. The default locale's symbols apply, so the separator may be a comma.
                // An IllegalArgumentException skips only that row.
                db.execSQL(String.format("UPDATE '%s' SET TEXT_VALUE = '%s' WHERE _id = '%d';", "COLUMN_VALUE", dfUnit.format(columnValue.getNumericValue()), columnValue.getId()));
            } catch (IllegalArgumentException ignored) {
            }
        }


        //Look for attendance column values to change TEXT and NUMERIC value

        try {
            // Shared FROM and WHERE fragment, correlated with the outer COLUMN_VALUE row. It finds
            // the value of the column's attendance mark type whose ICON_IMAGE equals this value's
            // ICON_NAME_VALUE.
            String attendanceValueMatch = "FROM 'COLUMN_CONFIG' " +
                    "INNER JOIN 'MARK_TYPE' ON COLUMN_CONFIG.MARK_TYPE_ID = MARK_TYPE._id " +
                    "INNER JOIN 'MARK_TYPE_VALUE' ON MARK_TYPE_VALUE.MARK_TYPE_ID = MARK_TYPE._id " +
                    "WHERE COLUMN_VALUE.COLUMN_CONFIG_ID = COLUMN_CONFIG._id AND MARK_TYPE.IS_ATTENDANCE = 1 AND COLUMN_VALUE.ICON_NAME_VALUE = MARK_TYPE_VALUE.ICON_IMAGE";
            // The same fragment feeds the new TEXT_VALUE, the new NUMERIC_VALUE and the EXISTS
            // filter. Without the filter, values with no matching icon would have both fields set
            // to NULL. When several mark type values match, each scalar subquery uses the first
            // row SQLite returns.
            db.execSQL("UPDATE 'COLUMN_VALUE' " +
                    "SET TEXT_VALUE = (SELECT MARK_TYPE_VALUE.NAME " + attendanceValueMatch + "), " +
                    "NUMERIC_VALUE = (SELECT MARK_TYPE_VALUE.NUMERIC_VALUE " + attendanceValueMatch + ") " +
                    "WHERE EXISTS (SELECT 1 " + attendanceValueMatch + ")");
        } catch (SQLException e) {
            // A failure is logged and the step continues. The single UPDATE either applied fully
            // or not at all, so attendance values are left as they were.
            Log.i("Error Updating Att CVs", e.getMessage());
        }

        // Created without IF NOT EXISTS, so the statement fails if an index of that name already
        // exists. The fall-through in onUpgrade runs it once per upgrade.
        db.execSQL(String.format("CREATE INDEX %s on %s (%s, %s);", "IDX_STUDENT_GROUP_STUDENT_ID_GROUP_ID", "STUDENT_GROUP", "STUDENT_ID", "GROUP_ID"));
        db.execSQL(String.format("CREATE INDEX %s on %s (%s, %s);", "IDX_COLUMN_VALUE_STUDENT_GROUP_ID_COLUMN_CONFIG_ID", "COLUMN_VALUE", "STUDENT_GROUP_ID", "COLUMN_CONFIG_ID"));
    }

    /**
     * Adds lookup indexes on GUID. IF NOT EXISTS makes each statement do nothing when its index is
     * already present.
     */
    private void upgradeVersion7ToVersion8(SQLiteDatabase db) {
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s on %s (%s);", "IDX_COLUMN_CONFIG_GUID", "COLUMN_CONFIG", "GUID"));
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s on %s (%s);", "IDX_STUDENT_GROUP_GUID", "STUDENT_GROUP", "GUID"));
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s on %s (%s);", "IDX_EVENT_GUID", "EVENT", "GUID"));
    }

    /**
     * Zips the database file next to itself under a timestamped name, then copies the archive into
     * the app's external migration folder. Every exception is swallowed, and a failed zip returns
     * before anything is copied, so the upgrade goes on without a backup in that case.
     */
    private void makeSQLFileBackup(String databaseLocalPath) {
        try {
            // The pattern yyyy-MM-dd HH_mm_ss uses underscores in the time part; the archive is
            // named android_ followed by that timestamp and .zip.
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss", mContext.getResources().getConfiguration().locale);

            // Keeps the directory part including its trailing slash, so appending a file name
            // gives a path beside the database file.
            int lastSlashIndex = databaseLocalPath.lastIndexOf("/");
            String dbSourcePath = databaseLocalPath.substring(0, lastSlashIndex + 1);

            String destinationFileName = String.format("android_%s.zip", sdfDate.format(new Date()));
            try {
                ZipManager.zip(new String[]{databaseLocalPath}, String.format("%s%s", dbSourcePath, destinationFileName));
            } catch (IOException e) {
                return;
            }

            java.io.File sourceFile = new java.io.File(String.format("%s%s", dbSourcePath, destinationFileName));
            // getExternalFilesDir creates the migration folder when needed. createNewFile makes an
            // empty file that the copy below writes over.
            java.io.File destinationFile = new java.io.File(mContext.getExternalFilesDir("migration"), destinationFileName);
            destinationFile.createNewFile();
            java.io.File directory = destinationFile.getParentFile();

            if (directory == null || directory.exists() || directory.mkdirs()) {
                try {
                    // Deletes every file already in the folder, including the empty destination,
                    // so after the copy the folder normally holds only the newest backup. Any
                    // failure while deleting is ignored.
                    if (directory.isDirectory()) {
                        String[] children = directory.list();
                        for (int i = 0; i < children.length; i++) {
                            new java.io.File(directory, children[i]).delete();
                        }
                    }
                } catch (Exception ignored) {
                }

                // try-with-resources closes both streams even if the copy throws; the loop copies
                // 1 KB at a time until read reports the end of the file.
                try (InputStream in = new FileInputStream(sourceFile);
                     OutputStream out = new FileOutputStream(destinationFile)) {

                    // Copy the bits from input stream to output stream
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            }

            // Removes the temporary zip from beside the database after the copy step.
            sourceFile.delete();
        } catch (Exception ignored) {
        }
    }

    private List<Note> cursorToNoteList(Cursor cursor, int version) {
        // Turns each cursor row into a Note and closes the cursor on both paths; a cursor with no
        // rows yields an empty list. The list is sized to the row count up front.
        List<Note> result = new ArrayList<Note>(cursor.getCount());

        if (cursor.moveToFirst()) {
            try {
                do {
                    Note entity = readNoteEntityVersion9(cursor, 0);
                    result.add(entity);
                } while (cursor.moveToNext());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            cursor.close();
        }
        return result;
    }

    /**
     * Maps NOTE columns 0 to 15 by position, so the query must select all columns in the table's
     * stored order. Column 2 is wrapped in NonUTCDate, while columns 8 and 15 become plain Date
     * values. The last two constructor arguments are fixed at false and null.
     */
    private Note readNoteEntityVersion9(Cursor cursor, int offset) {
        Note entity = new Note( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : new NonUTCDate(cursor.getLong(offset + 2)),
                cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0,
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
                cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7),
                cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)),
                cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9),
                cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10),
                cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11),
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12),
                cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13),
                cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14),
                cursor.isNull(offset + 15) ? null : new Date(cursor.getLong(offset + 15)),
                false,
                null

        );
        return entity;
    }

    /**
     * Fills TEXT from HTML_TEXT for notes that have HTML but no plain text yet. All other notes
     * are left untouched.
     */
    private void upgradeVersion8ToVersion9(SQLiteDatabase db) {
        List<Note> notes = cursorToNoteList(db.query(
                "NOTE",
                null, "HTML_TEXT IS NOT NULL AND TEXT IS NULL",
                null, null, null, null), 9);

        for (Note note : notes) {
            String html = note.getHtmlText();

            if (!Strings.isNullOrEmpty(html)) {
                // Cuts from <style> up to, but not including, </style>, leaving the closing tag
                // for the tag regex below. Example: <style>p{}</style><p>Hi</p> becomes
                // </style><p>Hi</p> here and Hi after the regex. Only the first style block is
                // located, though replace removes every identical copy of it.
                int startStyleTag = html.indexOf("<style>");
                int endStyleTag = html.indexOf("</style>");

                if (startStyleTag >= 0 && endStyleTag >= 0) {
                    String styleString = html.substring(startStyleTag, endStyleTag);
                    html = html.replace(styleString, "");
                }

                // The non-greedy match removes each tag on its own and keeps the text between
                // tags. Character entities such as &amp; are left as written.
                html = html.replaceAll("\\<.*?\\>", "");

                // The id is formatted into the statement while the text is bound as an argument,
                // so quotes in a note cannot break the SQL.
                String query = String.format("UPDATE '%s' SET TEXT = ? WHERE _id = '%d';", "NOTE", note.getId());

                db.execSQL(query, new Object[]{html});
            }
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS lets this step pass when the rubric tables already exist. The two
     * ALTERs have no such guard and fail if their columns are already present.
     */
    private void upgradeVersion9ToVersion10(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS 'RUBRIC' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'COLUMNS_COUNT' INTEGER,'COLUMNS_WIDTH' INTEGER,'MAX_VALUE' REAL,'NAME' TEXT,'POSITION' INTEGER,'RESULT_TYPE' INTEGER,'ROWS_COUNT' INTEGER,'ROWS_HEIGHT' INTEGER,'USE_EQUAL_WEIGHT_IN_ROWS' INTEGER,'USE_MAX_VALUE' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS 'RUBRIC_COLUMN' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'NUMERIC_VALUE' REAL,'POSITION' INTEGER,'TEXT_VALUE' TEXT,'TITLE' TEXT,'RUBRIC_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS 'RUBRIC_ROW' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'DETAIL' TEXT,'NUMERIC_VALUE' REAL,'POSITION' INTEGER,'TEXT_VALUE' TEXT,'TITLE' TEXT,'RUBRIC_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS 'RUBRIC_VALUE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'DETAIL' TEXT,'RUBRIC_COLUMN_ID' INTEGER,'RUBRIC_ROW_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS 'RUBRIC_MARK' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'COLUMN_VALUE_ID' INTEGER,'RUBRIC_VALUE_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");

        db.execSQL("ALTER TABLE 'COLUMN_CONFIG' ADD 'RUBRIC_ID' INTEGER");

        db.execSQL("ALTER TABLE 'COLUMN_VALUE' ADD 'RUBRIC_MARK_ID' INTEGER");
    }

    /**
     * Adds tables for files, file links, seating plans and seats. A seating plan's GROUP_ID is
     * declared NOT NULL.
     */
    private void upgradeVersion10ToVersion11(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS 'FILE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'EXTENSION' TEXT,'NAME' TEXT,'PATH' TEXT,'POSITION' INTEGER,'TYPE' INTEGER,'URL' TEXT,'SIZE' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS 'FILE_RELATION' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'RELATED_OBJECT_GUID' TEXT,'TYPE' INTEGER,'POSITION' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER,'FILE_ID' INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS 'SEATING_PLAN' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'NAME' TEXT,'GRID_WIDTH' REAL,'GRID_HEIGHT' REAL,'LAST_ZOOM' REAL,'SHOW_HIDDEN_SEATS' INTEGER,'POSITION' INTEGER,'IS_SELECTED' INTEGER,'GROUP_ID' INTEGER NOT NULL ,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS 'SEAT' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'POSITION_X' REAL,'POSITION_Y' REAL,'HIDDEN' INTEGER,'POSITION' INTEGER,'STUDENT_GROUP_ID' INTEGER,'SEATING_PLAN_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");

    }

    /**
     * Adds GUID indexes, the LABEL table, a template flag on notes and old-value columns on
     * COLUMN_VALUE. IS_TEMPLATE and MIGRATED_3_0 are set to 0 on every existing row, so filters on
     * = 0 include those rows.
     */
    private void upgradeVersion11ToVersion12(SQLiteDatabase db) {
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s on %s (%s);", "IDX_COLUMN_VALUE_GUID", "COLUMN_VALUE", "GUID"));
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s on %s (%s);", "IDX_RUBRIC_MARK_GUID", "RUBRIC_MARK", "GUID"));

        db.execSQL("CREATE TABLE IF NOT EXISTS 'LABEL' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'NAME' TEXT,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER,'NOTE_ID' INTEGER);");
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'IS_TEMPLATE' INTEGER", "NOTE"));
        db.execSQL(String.format("UPDATE '%s' SET IS_TEMPLATE = %d;", "NOTE", 0));

        db.execSQL(String.format("ALTER TABLE '%s' ADD 'TEXT_OLD_VALUE' TEXT", "COLUMN_VALUE"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'NUMERIC_OLD_VALUE' REAL", "COLUMN_VALUE"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'MIGRATED_3_0' INTEGER", "COLUMN_VALUE"));
        db.execSQL(String.format("UPDATE '%s' SET MIGRATED_3_0 = %d;", "COLUMN_VALUE", 0));


        // These three planning tables are created without IF NOT EXISTS, unlike the tables earlier
        // in this step.
        db.execSQL("CREATE TABLE 'PLANNING_UNIT' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'START_DATE' INTEGER,'GROUP_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE 'PLANNING' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'TITLE' TEXT,'IS_TEMPLATE' INTEGER,'GROUP_ID' INTEGER,'EVENT_ID' INTEGER,'PLANNING_UNIT_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE 'PLANNING_SECTION' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'CONTENT' TEXT,'IS_FOLLOW_UP' INTEGER,'POSITION' INTEGER,'SHOW_IN_NEXT' INTEGER,'TITLE' TEXT,'PLANNING_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");

    }

    /**
     * Adds COLUMN_VALUE_EXT and a calculated attendance count mark type with TYPE 9 and identifier
     * 12. The rotation in upgradeVersion6ToVersion7, which used 9 as a temporary code, has
     * finished earlier in the chain.
     */
    private void upgradeVersion12ToVersion13(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE 'COLUMN_VALUE_EXT' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'FORMULA' TEXT,'COLUMN_VALUE_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");

        // Add the calculated attendance count mark type
        db.execSQL(String.format("INSERT INTO 'MARK_TYPE' ('DEFAULT_VALUE', 'DEFAULT_NUMERIC_VALUE', 'HIDDEN', 'KEYBOARD_TYPE', 'NAME', 'NUMERIC_INTERVAL', 'NUMERIC_MAX_VALUE', 'NUMERIC_MIN_VALUE', 'POSITION', 'TYPE', 'IS_ATTENDANCE', 'DEFAULT_TYPE_IDENTIFIER', 'GUID', 'COUNTER_LASTUPDATE', 'DELETED', 'UPDATED_AT') VALUES ('0', 0, 0, NULL, '%s', NULL, NULL, NULL, 0, '%s' , 0, '%s', 0, NULL, 0, NULL);", mContext.getString(R.string.markTypes_calculatedAttendanceCount), "9", "12"));

        // Moves every TYPE 9 row past the highest position; with a highest position of 15, the new
        // row lands at 16.
        db.execSQL(String.format("UPDATE '%s' SET POSITION = (SELECT MAX(POSITION) FROM '%s') + 1 WHERE TYPE = %d;", "MARK_TYPE", "MARK_TYPE", 9));
    }

    /**
     * Marks every group, column config, student, student group and tab as EXTERNAL_SOURCE 0, and
     * gives only Groups and COLUMN_CONFIG an EXTERNAL_LINK. upgradeVersion30ToVersion31 later
     * moves non-zero sources into separate tables and drops these columns, except that a tab's
     * value becomes its TYPE.
     */
    private void upgradeVersion13ToVersion14(SQLiteDatabase db) {
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'EXTERNAL_SOURCE' INTEGER;", "Groups"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'EXTERNAL_SOURCE' INTEGER;", "COLUMN_CONFIG"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'EXTERNAL_SOURCE' INTEGER;", "STUDENT"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'EXTERNAL_SOURCE' INTEGER;", "STUDENT_GROUP"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'EXTERNAL_SOURCE' INTEGER;", "TAB"));

        db.execSQL(String.format("ALTER TABLE '%s' ADD 'EXTERNAL_LINK' TEXT;", "Groups"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'EXTERNAL_LINK' TEXT;", "COLUMN_CONFIG"));

        db.execSQL(String.format("UPDATE '%s' SET EXTERNAL_SOURCE = %d;", "Groups", 0));
        db.execSQL(String.format("UPDATE '%s' SET EXTERNAL_SOURCE = %d;", "COLUMN_CONFIG", 0));
        db.execSQL(String.format("UPDATE '%s' SET EXTERNAL_SOURCE = %d;", "STUDENT", 0));
        db.execSQL(String.format("UPDATE '%s' SET EXTERNAL_SOURCE = %d;", "STUDENT_GROUP", 0));
        db.execSQL(String.format("UPDATE '%s' SET EXTERNAL_SOURCE = %d;", "TAB", 0));
    }

    /**
     * Adds two featured image columns to USER; existing rows get NULL.
     */
    private void upgradeVersion14ToVersion15(SQLiteDatabase db) {
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'FEATURED_IMAGE' TEXT", "USER"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'FEATURED_IMAGE_END_DATE' INTEGER", "USER"));
    }

    /**
     * Adds role, sharing and locking columns across several tables and converts calculated mark
     * types into virtual types on their columns. MARK_TYPE's ROLE must be added before
     * getAttendanceMarkType and getCalculatedMarkTypeList run, because their row reader takes
     * offset 17 as role.
     */
    private void upgradeVersion15ToVersion16(SQLiteDatabase db) {
        // User
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'FORCE_CHANGE_PASSWORD' INTEGER", "USER"));
        db.execSQL(String.format("UPDATE '%s' SET FORCE_CHANGE_PASSWORD = %d;", "USER", 0));

        // New School table
        db.execSQL("CREATE TABLE 'SCHOOL' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'CITY' TEXT,'COUNTRY' TEXT,'GUID' TEXT,'EMAIL' TEXT,'NAME' TEXT,'TYPE' INTEGER);");

        // File
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'ROLE' INTEGER", "FILE"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'AMAZON_S3_BASE_PATH' TEXT", "FILE"));

        db.execSQL(String.format("UPDATE '%s' SET ROLE = %d;", "FILE", 0));
        // Document files get a base path of the current user's GUID followed by a slash, so a GUID
        // g gives g/. When no GUID is returned, the column stays NULL for every file.
        String currentUserGuid = LoginAndLicenseManager.getInstance().getCurrentUserGuid();
        if (currentUserGuid != null) {
            db.execSQL(String.format("UPDATE '%s' SET AMAZON_S3_BASE_PATH = '%s' WHERE TYPE = %d;", "FILE", currentUserGuid + "/", File.TYPE_DOCUMENT));
        }

        // Mark type
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'ROLE' INTEGER", "MARK_TYPE"));
        // Every existing mark type, rubric and group starts with ROLE 0.
        // upgradeVersion22ToVersion23 later uses ROLE = 0 to pick the groups that get an owner
        // GUID.
        db.execSQL(String.format("UPDATE '%s' SET ROLE = %d;", "MARK_TYPE", 0));


        // Rubric
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'ROLE' INTEGER", "RUBRIC"));
        db.execSQL(String.format("UPDATE '%s' SET ROLE = %d;", "RUBRIC", 0));

        // Group
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'ROLE' INTEGER", "Groups"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'SHOW_IN_CALENDAR' INTEGER", "Groups"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'IS_SHARED' INTEGER", "Groups"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'ATTENDANCE_MARK_TYPE_ID' INTEGER", "Groups"));

        // Every group gets the id of the first non-deleted attendance mark type. When there is no
        // such row, ATTENDANCE_MARK_TYPE_ID stays NULL.
        MarkType attendanceMarkType = getAttendanceMarkType(db);
        // Writes either a literal id or the NULL keyword, so one statement covers both cases.
        // Every group also gets ROLE 0, SHOW_IN_CALENDAR 1 and IS_SHARED 0.
        db.execSQL(String.format("UPDATE '%s' SET ROLE = %d, SHOW_IN_CALENDAR = %d, IS_SHARED = %d, ATTENDANCE_MARK_TYPE_ID = %s;", "Groups", 0, 1, 0, attendanceMarkType != null ? String.valueOf(attendanceMarkType.getId()) : "NULL"));

        // Column Configs
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'VIRTUAL_MARK_TYPE_TYPE' INTEGER", "COLUMN_CONFIG"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'TYPE' INTEGER", "COLUMN_CONFIG"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'IS_LOCKED' INTEGER", "COLUMN_CONFIG"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'LOCK_START_DATE' INTEGER", "COLUMN_CONFIG"));

        // The new TYPE and IS_LOCKED start at 0 for all columns. VIRTUAL_MARK_TYPE_TYPE stays NULL
        // except where it is set below.
        db.execSQL(String.format("UPDATE '%s' SET TYPE = %d, IS_LOCKED = %d;", "COLUMN_CONFIG", 0, 0));
        // Calculated columns with no mark type, which are the formula columns, get virtual type 1.
        db.execSQL(String.format("UPDATE '%s' SET VIRTUAL_MARK_TYPE_TYPE = %d WHERE IS_CALCULATED_COLUMN = 1 AND MARK_TYPE_ID IS NULL;", "COLUMN_CONFIG", 1));

        // TYPE 9 maps to virtual type 4, 8 to 3, and 7 keeps the default 2. Each calculated column
        // that uses one of these mark types gets the virtual type, and its MARK_TYPE_ID is set to
        // NULL. Example: a column with MARK_TYPE_ID 15, where mark type 15 has TYPE 8, ends with
        // VIRTUAL_MARK_TYPE_TYPE 3 and MARK_TYPE_ID NULL.
        List<MarkType> repMarkTypes = getCalculatedMarkTypeList(db);
        for (MarkType repMarkType : repMarkTypes) {
            int virtualType = 2;

            // getType() is unboxed here. The query only returns rows with TYPE 7, 8 or 9, so it is
            // never null.
            switch (repMarkType.getType()) {
                case 9: {
                    virtualType = 4;
                }
                break;
                case 8: {
                    virtualType = 3;
                }
                break;
            }

            // Only calculated columns pointing at this mark type change. A deleted mark type is
            // not in the list, so its columns keep their MARK_TYPE_ID.
            db.execSQL(String.format("UPDATE '%s' SET VIRTUAL_MARK_TYPE_TYPE = %d, MARK_TYPE_ID = NULL WHERE IS_CALCULATED_COLUMN = 1 AND MARK_TYPE_ID = %d;", "COLUMN_CONFIG", virtualType, repMarkType.getId()));
        }
    }

    /**
     * Returns the first non-deleted attendance mark type, or null when there is none. With no
     * ORDER BY, first means whatever order SQLite returns. Rows whose DELETED is NULL fail DELETED
     * = 0 and are skipped.
     */
    private MarkType getAttendanceMarkType(SQLiteDatabase db) {
        List<MarkType> result = cursorToMarkTypeList(db.query(
                "MARK_TYPE",
                null, "IS_ATTENDANCE = 1 AND DELETED = 0",
                null, null, null, null), 16);
        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Lists non-deleted mark types with TYPE 7, 8 or 9, read with the same positional reader as
     * getAttendanceMarkType.
     */
    private List<MarkType> getCalculatedMarkTypeList(SQLiteDatabase db) {
        return cursorToMarkTypeList(db.query(
                "MARK_TYPE",
                null, String.format("(TYPE = %d OR TYPE = %d OR TYPE = %d) AND deleted = 0", 7,
                        8,
                        9),
                null, null, null, null), 16);
    }

    private void upgradeVersion16ToVersion17(SQLiteDatabase db) {
        // Calculated columns whose MARK_TYPE_ID is 0 rather than NULL also get virtual type 1.
        // Calculated columns that already hold NULL are not touched here.
        db.execSQL(String.format("UPDATE '%s' SET VIRTUAL_MARK_TYPE_TYPE = %d WHERE IS_CALCULATED_COLUMN = 1 AND MARK_TYPE_ID = 0;", "COLUMN_CONFIG", 1));
    }

    private void upgradeVersion17ToVersion18(SQLiteDatabase db) {
        // Every group starts with COMMUNICATIONS_STATUS 0.
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'COMMUNICATIONS_STATUS' INTEGER", "Groups"));
        db.execSQL(String.format("UPDATE '%s' SET COMMUNICATIONS_STATUS = %d;", "Groups", 0));
    }

    /**
     * Adds skill and standard flags to groups, which stay NULL until upgradeVersion19ToVersion20.
     * Also creates the tables for skills, standards and their links to groups, columns and rubric
     * rows.
     */
    private void upgradeVersion18ToVersion19(SQLiteDatabase db) {
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'SKILLS_ENABLED' INTEGER", "Groups"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'STANDARDS_ENABLED' INTEGER", "Groups"));

        db.execSQL("CREATE TABLE 'SKILL_GROUP' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'NAME' TEXT,'DESCRIPTION' TEXT,'POSITION' INTEGER,'ROLE' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE 'SKILL' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'ACRONYM' TEXT,'COLOR' TEXT,'DESCRIPTION' TEXT,'ICON' TEXT,'POSITION' INTEGER,'SKILL_GROUP_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE 'STANDARD_GROUP' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'NAME' TEXT,'DESCRIPTION' TEXT,'POSITION' INTEGER,'ROLE' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE 'STANDARD' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'CODE' TEXT,'DESCRIPTION' TEXT,'POSITION' INTEGER,'STANDARD_GROUP_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");

        db.execSQL("CREATE TABLE 'STANDARD_SKILL' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'WEIGHT' REAL,'STANDARD_ID' INTEGER,'SKILL_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE 'GROUP_SKILL' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'GROUP_ID' INTEGER,'SKILL_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE 'GROUP_STANDARD' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'GROUP_ID' INTEGER,'STANDARD_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE 'COLUMN_CONFIG_SKILL' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'FACTOR' REAL,'WEIGHT' TEXT,'COLUMN_CONFIG_ID' INTEGER,'SKILL_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE 'COLUMN_CONFIG_STANDARD' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'FACTOR' REAL,'WEIGHT' TEXT,'COLUMN_CONFIG_ID' INTEGER,'STANDARD_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE 'RUBRIC_ROW_SKILL' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'FACTOR' REAL,'WEIGHT' TEXT,'RUBRIC_ROW_ID' INTEGER,'SKILL_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE 'RUBRIC_ROW_STANDARD' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'FACTOR' REAL,'WEIGHT' TEXT,'RUBRIC_ROW_ID' INTEGER,'STANDARD_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
    }

    /**
     * Turns NULL skill and standard flags into 0; groups that already have a value keep it.
     */
    private void upgradeVersion19ToVersion20(SQLiteDatabase db) {
        // GROUP SKILLS AND STANDARDS ENABLED
        db.execSQL(String.format("UPDATE '%s' SET SKILLS_ENABLED = %d WHERE SKILLS_ENABLED IS NULL;", "Groups", 0));
        db.execSQL(String.format("UPDATE '%s' SET STANDARDS_ENABLED = %d WHERE STANDARDS_ENABLED IS NULL;", "Groups", 0));
    }

    /**
     * Adds communications configuration text to groups and tabs and creates an empty table for
     * pending notifications.
     */
    private void upgradeVersion20ToVersion21(SQLiteDatabase db) {
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'COMMUNICATIONS_CONFIG' TEXT", "Groups"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'COMMUNICATIONS_CONFIG' TEXT", "TAB"));

        db.execSQL("CREATE TABLE 'PENDING_EDVOICE_NOTIFICATION' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'CHANNEL' TEXT,'DELETABLE' INTEGER,'EXTERNAL_GUID' TEXT,'GROUP_TITLE' TEXT,'IS_TYPE_ICON' INTEGER,'TEXT' TEXT,'TITLE' TEXT,'TYPE' INTEGER);");
    }

    private void upgradeVersion21ToVersion22(SQLiteDatabase db) {
        // Tabs get NULL for the new configuration text.
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'SKILLS_AND_STANDARDS_CONFIG' TEXT", "TAB"));
    }

    /**
     * Makes the current user the owner of every group with ROLE 0 and sets the pre-sync migration
     * flag. The GUID is spliced into quotes, and when it is null OWNER_GUID stays NULL.
     */
    private void upgradeVersion22ToVersion23(SQLiteDatabase db) {
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'OWNER_GUID' TEXT", "Groups"));

        String currentUserGuid = LoginAndLicenseManager.getInstance().getCurrentUserGuid();
        if (currentUserGuid != null) {
            db.execSQL(String.format("UPDATE '%s' SET OWNER_GUID = '%s' WHERE ROLE = %d;", "Groups", currentUserGuid, 0));
        }

        // Set even when no user GUID was found. getNeedPreSyncMigration4_6 then returns true until
        // updateNeedPreSyncMigration4_6 is called with false.
        updateNeedPreSyncMigration4_6(mContext, true);
    }

    private void upgradeVersion23ToVersion24(SQLiteDatabase db) {
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'TREAT_EMPTY_AS_ZERO' INTEGER", "Groups"));
        // Every existing group gets TREAT_EMPTY_AS_ZERO 1.
        db.execSQL(String.format("UPDATE '%s' SET TREAT_EMPTY_AS_ZERO = %d;", "Groups", 1));
    }

    /**
     * Adds activities for planning sections and copies IS_FOLLOW_UP into the new TYPE column, so 1
     * becomes TYPE 1, 0 becomes 0 and NULL stays NULL. IS_FOLLOW_UP itself is kept.
     */
    private void upgradeVersion24ToVersion25(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS 'PLANNING_SECTION_ACTIVITY' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'TITLE' TEXT,'TYPE' INTEGER,'POSITION' INTEGER,'PLANNING_SECTION_ID' INTEGER,'COLUMN_CONFIG_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'TYPE' INTEGER", "PLANNING_SECTION"));
        db.execSQL(String.format("UPDATE '%s' SET TYPE = IS_FOLLOW_UP;", "PLANNING_SECTION"));

    }

    private void upgradeVersion25ToVersion26(SQLiteDatabase db) {
        // Existing column configs get NULL for parent and fold state.
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'PARENT_COLUMN_CONFIG_ID' INTEGER", "COLUMN_CONFIG"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'FOLDED' INTEGER", "COLUMN_CONFIG"));
    }

    private void upgradeVersion26ToVersion27(SQLiteDatabase db) {
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'TYPE' INTEGER", "VALUE_RANGE"));
        // Every existing value range gets TYPE 0.
        db.execSQL(String.format("UPDATE '%s' SET TYPE = 0;", "VALUE_RANGE"));
    }

    private void upgradeVersion27ToVersion28(SQLiteDatabase db) {
        // Adds the MIGRATED_6_0 flag at 0 for all groups, group-level skill configuration text,
        // and a COLUMN_CONFIG_ID link on the group skill and standard tables.
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'MIGRATED_6_0' INTEGER", "Groups"));
        db.execSQL(String.format("UPDATE '%s' SET MIGRATED_6_0 = 0;", "Groups"));

        db.execSQL(String.format("ALTER TABLE '%s' ADD 'SKILLS_AND_STANDARDS_CONFIG' TEXT", "Groups"));

        db.execSQL(String.format("ALTER TABLE '%s' ADD 'COLUMN_CONFIG_ID' INTEGER", "GROUP_SKILL"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'COLUMN_CONFIG_ID' INTEGER", "GROUP_STANDARD"));
    }

    private void upgradeVersion28ToVersion29(SQLiteDatabase db) {

        // Modify groups table
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'COMMUNICATIONS_ATTENDANCE_MODE' INTEGER", "Groups"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'COMMUNICATIONS_ATTENDANCE_VISIBILITY' INTEGER", "Groups"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'GROUP_BASE_ID' INTEGER", "Groups"));

        // Migrate
        db.execSQL(String.format("UPDATE '%s' SET COMMUNICATIONS_ATTENDANCE_MODE = (COMMUNICATIONS_CONFIG IS NOT NULL);", "Groups"));
        // Every group gets visibility 4, whatever its configuration.
        db.execSQL(String.format("UPDATE '%s' SET COMMUNICATIONS_ATTENDANCE_VISIBILITY = 4;", "Groups"));

        // Modify student table
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'STUDENT_GROUP_BASE_ID' INTEGER", "STUDENT"));

        // Modify column config table
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'VISIBILITY' INTEGER", "COLUMN_CONFIG"));

        // Migrate
        db.execSQL(String.format("UPDATE '%s' SET VISIBILITY = 0;", "COLUMN_CONFIG"));
    }

    private void upgradeVersion29ToVersion30(SQLiteDatabase db) {
        // Creates work group tables; no existing data is moved into them.
        db.execSQL("CREATE TABLE 'WORK_GROUP' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'TITLE' TEXT,'POSITION' INTEGER,'GROUP_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
        db.execSQL("CREATE TABLE 'WORK_GROUP_STUDENT_GROUP' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'POSITION' INTEGER,'WORK_GROUP_ID' INTEGER,'STUDENT_GROUP_ID' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER);");
    }

    /**
     * Moves external-source data from Groups, COLUMN_CONFIG, STUDENT and STUDENT_GROUP into four
     * new external tables, then rebuilds those tables and TAB without the old columns. The copies
     * must run before the rebuilds, which discard EXTERNAL_SOURCE and EXTERNAL_LINK.
     */
    private void upgradeVersion30ToVersion31(SQLiteDatabase db) {

        // Migration flag
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("migrateToExternal", true).apply();

        // Create new tables
        db.execSQL("CREATE TABLE 'GROUP_EXTERNAL' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'TYPE' INTEGER,'EXTERNAL_ID' TEXT,'EXTERNAL_LINK' TEXT,'GROUP_ID' INTEGER,'UPDATED_AT' INTEGER,'GUID' TEXT,'DELETED' INTEGER,'COUNTER_LASTUPDATE' INTEGER);");
        db.execSQL("CREATE TABLE 'COLUMN_CONFIG_EXTERNAL' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'TYPE' INTEGER,'EXTERNAL_ID' TEXT,'EXTERNAL_LINK' TEXT,'COLUMN_CONFIG_ID' INTEGER,'UPDATED_AT' INTEGER,'GUID' TEXT,'DELETED' INTEGER,'COUNTER_LASTUPDATE' INTEGER);");
        db.execSQL("CREATE TABLE 'STUDENT_EXTERNAL' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'TYPE' INTEGER,'EXTERNAL_ID' TEXT,'EXTERNAL_LINK' TEXT,'STUDENT_ID' INTEGER,'UPDATED_AT' INTEGER,'GUID' TEXT,'DELETED' INTEGER,'COUNTER_LASTUPDATE' INTEGER);");
        db.execSQL("CREATE TABLE 'STUDENT_GROUP_EXTERNAL' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'TYPE' INTEGER,'EXTERNAL_ID' TEXT,'EXTERNAL_LINK' TEXT,'STUDENT_GROUP_ID' INTEGER,'UPDATED_AT' INTEGER,'GUID' TEXT,'DELETED' INTEGER,'COUNTER_LASTUPDATE' INTEGER);");

        // Migrate data
        db.execSQL(String.format("INSERT INTO 'GROUP_EXTERNAL' (TYPE, EXTERNAL_ID, EXTERNAL_LINK, GROUP_ID, UPDATED_AT, GUID, DELETED,  COUNTER_LASTUPDATE) " +
                "SELECT EXTERNAL_SOURCE, NULL, EXTERNAL_LINK, _id, %d, %s, DELETED, COUNTER_LASTUPDATE " +
                "FROM 'Groups' WHERE EXTERNAL_SOURCE > 0;"
                , Calendar.getInstance().getTimeInMillis(), randomGuidSqlExpression()));


        // Like the group copy above, but only columns with source 1, 4 or 5 are copied. TYPE takes
        // the source and EXTERNAL_ID starts NULL. UPDATED_AT is the current time in milliseconds,
        // fixed once when the string is built, so every copied row shares it, while the GUID
        // expression is evaluated afresh for each row.
        db.execSQL(String.format("INSERT INTO 'COLUMN_CONFIG_EXTERNAL' (TYPE, EXTERNAL_ID, EXTERNAL_LINK, COLUMN_CONFIG_ID, UPDATED_AT, GUID, DELETED, COUNTER_LASTUPDATE) " +
                "SELECT EXTERNAL_SOURCE, NULL, EXTERNAL_LINK, _id, %d, %s, DELETED, COUNTER_LASTUPDATE " +
                "FROM 'COLUMN_CONFIG' WHERE EXTERNAL_SOURCE = 1 OR EXTERNAL_SOURCE = 4  OR EXTERNAL_SOURCE = 5;"
                , Calendar.getInstance().getTimeInMillis(), randomGuidSqlExpression()));



        // Students and student groups have no link column, so EXTERNAL_LINK is NULL in their
        // copies. STUDENT_EXTERNAL is dropped again by upgradeVersion32ToVersion33.
        db.execSQL(String.format("INSERT INTO 'STUDENT_EXTERNAL' (TYPE, EXTERNAL_ID, EXTERNAL_LINK, STUDENT_ID, UPDATED_AT, GUID, DELETED, COUNTER_LASTUPDATE) " +
                        "SELECT EXTERNAL_SOURCE, NULL, NULL, _id, %d, %s, DELETED, COUNTER_LASTUPDATE " +
                        "FROM 'STUDENT' WHERE EXTERNAL_SOURCE > 0;"
                , Calendar.getInstance().getTimeInMillis(), randomGuidSqlExpression()));


        db.execSQL(String.format("INSERT INTO 'STUDENT_GROUP_EXTERNAL' (TYPE, EXTERNAL_ID, EXTERNAL_LINK, STUDENT_GROUP_ID, UPDATED_AT, GUID, DELETED, COUNTER_LASTUPDATE) " +
                        "SELECT EXTERNAL_SOURCE, NULL, NULL, _id, %d, %s, DELETED, COUNTER_LASTUPDATE " +
                        "FROM 'STUDENT_GROUP' WHERE EXTERNAL_SOURCE > 0;"
                , Calendar.getInstance().getTimeInMillis(), randomGuidSqlExpression()));


        // Delete unused columns
        db.execSQL("ALTER TABLE 'Groups' RENAME TO 'TMP';");
        // The recreated Groups keeps every column the chain has added except EXTERNAL_SOURCE and
        // EXTERNAL_LINK, whose data now lives in GROUP_EXTERNAL. Copying _id keeps each reference
        // to a group valid.
        db.execSQL("CREATE TABLE 'Groups' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'COLOR' TEXT,'END_DATE' INTEGER,'LAST_OPENED' INTEGER,'POSITION' INTEGER,'START_DATE' INTEGER,'STATUS' INTEGER,'SUBTITLE' TEXT,'TITLE' TEXT,'CLASSROOM' TEXT,'HIGHLIGHT' INTEGER,'SHOW_STUDENTS_PICTURE' INTEGER,'IS_SAMPLE' INTEGER,'ROW_HEIGHT' REAL,'ROW_WIDTH' REAL,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER,'SHOW_STUDENTS_SUBGROUP' INTEGER,'ROLE' INTEGER,'SHOW_IN_CALENDAR' INTEGER,'IS_SHARED' INTEGER,'ATTENDANCE_MARK_TYPE_ID' INTEGER,'COMMUNICATIONS_STATUS' INTEGER,'SKILLS_ENABLED' INTEGER,'STANDARDS_ENABLED' INTEGER,'COMMUNICATIONS_CONFIG' TEXT,'OWNER_GUID' TEXT,'TREAT_EMPTY_AS_ZERO' INTEGER,'MIGRATED_6_0' INTEGER,'SKILLS_AND_STANDARDS_CONFIG' TEXT,'COMMUNICATIONS_ATTENDANCE_MODE' INTEGER,'COMMUNICATIONS_ATTENDANCE_VISIBILITY' INTEGER,'GROUP_BASE_ID' INTEGER);");
        db.execSQL("INSERT INTO 'Groups' (_id, COLOR, END_DATE, LAST_OPENED, POSITION, START_DATE, STATUS, SUBTITLE, TITLE, CLASSROOM, HIGHLIGHT, SHOW_STUDENTS_PICTURE, IS_SAMPLE, ROW_HEIGHT, ROW_WIDTH, GUID, COUNTER_LASTUPDATE, DELETED, UPDATED_AT, SHOW_STUDENTS_SUBGROUP, ROLE, SHOW_IN_CALENDAR, IS_SHARED, ATTENDANCE_MARK_TYPE_ID, COMMUNICATIONS_STATUS, SKILLS_ENABLED, STANDARDS_ENABLED, COMMUNICATIONS_CONFIG, OWNER_GUID, TREAT_EMPTY_AS_ZERO, MIGRATED_6_0, SKILLS_AND_STANDARDS_CONFIG, COMMUNICATIONS_ATTENDANCE_MODE, COMMUNICATIONS_ATTENDANCE_VISIBILITY, GROUP_BASE_ID) " +
                "SELECT _id, COLOR, END_DATE, LAST_OPENED, POSITION, START_DATE, STATUS, SUBTITLE, TITLE, CLASSROOM, HIGHLIGHT, SHOW_STUDENTS_PICTURE," +
                "IS_SAMPLE, ROW_HEIGHT, ROW_WIDTH, GUID, COUNTER_LASTUPDATE, DELETED, UPDATED_AT, SHOW_STUDENTS_SUBGROUP, ROLE, SHOW_IN_CALENDAR, IS_SHARED, ATTENDANCE_MARK_TYPE_ID, COMMUNICATIONS_STATUS, SKILLS_ENABLED, STANDARDS_ENABLED, COMMUNICATIONS_CONFIG, OWNER_GUID, TREAT_EMPTY_AS_ZERO, MIGRATED_6_0, SKILLS_AND_STANDARDS_CONFIG, COMMUNICATIONS_ATTENDANCE_MODE, COMMUNICATIONS_ATTENDANCE_VISIBILITY, GROUP_BASE_ID FROM 'TMP';");
        db.execSQL("DROP TABLE 'TMP';");

        // COLUMN_CONFIG loses EXTERNAL_SOURCE and EXTERNAL_LINK, so from here on
        // VIRTUAL_MARK_TYPE_TYPE directly follows RUBRIC_ID.
        db.execSQL("ALTER TABLE 'COLUMN_CONFIG' RENAME TO 'TMP';");
        db.execSQL("CREATE TABLE 'COLUMN_CONFIG' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'ADD_AVERAGE_ROW' INTEGER,'COLOR' TEXT,'DEFAULT_VALUE' TEXT,'DEFAULT_NUMERIC_VALUE' REAL,'FORMULA' TEXT,'HIDDEN' INTEGER,'IS_CALCULATED_COLUMN' INTEGER,'POSITION' INTEGER,'SUBTITLE1' TEXT,'SUBTITLE2' TEXT,'TITLE' TEXT,'WIDTH' REAL,'ASSISTANCE_DATE' INTEGER,'MARK_TYPE_ID' INTEGER,'TAB_ID' INTEGER NOT NULL ,'ROUNDING_MODE' INTEGER,'ROUNDING_DECIMAL' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER,'USE_ROUNDED_VALUE_IN_FORMULA' INTEGER,'POSITIVE_NEGATIVE_INTERVAL' REAL,'CALCULATED_ATTENDANCE_START_DATE' INTEGER,'CALCULATED_ATTENDANCE_END_DATE' INTEGER,'CALCULATED_ATTENDANCE_MIN_VALUE' REAL,'CALCULATED_ATTENDANCE_MAX_VALUE' REAL,'CALCULATED_ATTENDANCE_SELECTED_OPTIONS' TEXT,'SHOW_MAX_VALUE' INTEGER,'MAX_VALUE' REAL,'USE_CONDITIONAL_VALUE_IN_FORMULA' INTEGER,'RUBRIC_ID' INTEGER,'VIRTUAL_MARK_TYPE_TYPE' INTEGER,'TYPE' INTEGER,'IS_LOCKED' INTEGER,'LOCK_START_DATE' INTEGER,'PARENT_COLUMN_CONFIG_ID' INTEGER,'FOLDED' INTEGER,'VISIBILITY' INTEGER);");
        db.execSQL("INSERT INTO 'COLUMN_CONFIG' (_id, ADD_AVERAGE_ROW, COLOR, DEFAULT_VALUE, DEFAULT_NUMERIC_VALUE, FORMULA, HIDDEN, IS_CALCULATED_COLUMN, POSITION, SUBTITLE1, SUBTITLE2, TITLE, WIDTH, ASSISTANCE_DATE, MARK_TYPE_ID, TAB_ID, ROUNDING_MODE, ROUNDING_DECIMAL, GUID, COUNTER_LASTUPDATE, DELETED, UPDATED_AT, USE_ROUNDED_VALUE_IN_FORMULA, POSITIVE_NEGATIVE_INTERVAL, CALCULATED_ATTENDANCE_START_DATE, CALCULATED_ATTENDANCE_END_DATE, CALCULATED_ATTENDANCE_MIN_VALUE, CALCULATED_ATTENDANCE_MAX_VALUE, CALCULATED_ATTENDANCE_SELECTED_OPTIONS,  SHOW_MAX_VALUE, MAX_VALUE, USE_CONDITIONAL_VALUE_IN_FORMULA, RUBRIC_ID, VIRTUAL_MARK_TYPE_TYPE, TYPE, IS_LOCKED, LOCK_START_DATE, PARENT_COLUMN_CONFIG_ID, FOLDED, VISIBILITY) " +
                "SELECT _id, ADD_AVERAGE_ROW, COLOR, DEFAULT_VALUE, DEFAULT_NUMERIC_VALUE, FORMULA, HIDDEN, IS_CALCULATED_COLUMN, POSITION, SUBTITLE1, SUBTITLE2, TITLE, WIDTH, ASSISTANCE_DATE, MARK_TYPE_ID, TAB_ID, ROUNDING_MODE, ROUNDING_DECIMAL, GUID, COUNTER_LASTUPDATE, DELETED, UPDATED_AT, USE_ROUNDED_VALUE_IN_FORMULA, POSITIVE_NEGATIVE_INTERVAL, CALCULATED_ATTENDANCE_START_DATE, CALCULATED_ATTENDANCE_END_DATE, CALCULATED_ATTENDANCE_MIN_VALUE, CALCULATED_ATTENDANCE_MAX_VALUE, CALCULATED_ATTENDANCE_SELECTED_OPTIONS, SHOW_MAX_VALUE, MAX_VALUE, USE_CONDITIONAL_VALUE_IN_FORMULA, RUBRIC_ID, VIRTUAL_MARK_TYPE_TYPE, TYPE, IS_LOCKED, LOCK_START_DATE, PARENT_COLUMN_CONFIG_ID, FOLDED, VISIBILITY FROM 'TMP';");
        db.execSQL("DROP TABLE 'TMP';");

        // STUDENT drops SUBGROUP, which was copied to STUDENT_GROUP in upgradeVersion6ToVersion7,
        // and EXTERNAL_SOURCE. STUDENT_GROUP_BASE_ID is kept for now and moved to STUDENT_GROUP in
        // upgradeVersion32ToVersion33.
        db.execSQL("ALTER TABLE 'STUDENT' RENAME TO 'TMP';");
        db.execSQL("CREATE TABLE 'STUDENT' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'ADDRESS1' TEXT,'ADDRESS2' TEXT,'BIRTHDAY' INTEGER,'COMMENTS' TEXT,'EMAIL' TEXT,'NAME' TEXT,'SURNAME' TEXT,'IDENT' TEXT,'PHONE' TEXT,'PICTURE' BLOB,'RESPONSIBLE1_EMAIL' TEXT,'RESPONSIBLE1_NAME' TEXT,'RESPONSIBLE1_PHONE' TEXT,'RESPONSIBLE2_EMAIL' TEXT,'RESPONSIBLE2_NAME' TEXT,'RESPONSIBLE2_PHONE' TEXT,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'COUNTER_PICTURE_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER,'PICTURE_UPDATED_AT' INTEGER,'STUDENT_GROUP_BASE_ID' INTEGER);");
        db.execSQL("INSERT INTO 'STUDENT' (_id, ADDRESS1, ADDRESS2, BIRTHDAY, COMMENTS, EMAIL, NAME, SURNAME, IDENT, PHONE, PICTURE, RESPONSIBLE1_EMAIL, RESPONSIBLE1_NAME, RESPONSIBLE1_PHONE, RESPONSIBLE2_EMAIL, RESPONSIBLE2_NAME, RESPONSIBLE2_PHONE, GUID, COUNTER_LASTUPDATE, COUNTER_PICTURE_LASTUPDATE, DELETED, UPDATED_AT, PICTURE_UPDATED_AT, STUDENT_GROUP_BASE_ID) " +
                "SELECT _id, ADDRESS1, ADDRESS2, BIRTHDAY, COMMENTS, EMAIL, NAME, SURNAME, IDENT, PHONE, PICTURE, RESPONSIBLE1_EMAIL, RESPONSIBLE1_NAME, RESPONSIBLE1_PHONE, RESPONSIBLE2_EMAIL, RESPONSIBLE2_NAME, RESPONSIBLE2_PHONE, GUID, COUNTER_LASTUPDATE, COUNTER_PICTURE_LASTUPDATE, DELETED, UPDATED_AT, PICTURE_UPDATED_AT, STUDENT_GROUP_BASE_ID FROM 'TMP';");
        db.execSQL("DROP TABLE 'TMP';");

        // STUDENT_GROUP keeps its NOT NULL links to group and student and drops EXTERNAL_SOURCE.
        db.execSQL("ALTER TABLE 'STUDENT_GROUP' RENAME TO 'TMP';");
        db.execSQL("CREATE TABLE 'STUDENT_GROUP' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'GROUP_ID' INTEGER NOT NULL ,'STUDENT_ID' INTEGER NOT NULL ,'POSITION' INTEGER,'ICON_NAME' TEXT,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER,'SUBGROUP' TEXT);");
        db.execSQL("INSERT INTO 'STUDENT_GROUP' (_id, GROUP_ID, STUDENT_ID, POSITION, ICON_NAME, GUID, COUNTER_LASTUPDATE, DELETED, UPDATED_AT, SUBGROUP) " +
                "SELECT _id, GROUP_ID, STUDENT_ID, POSITION, ICON_NAME, GUID, COUNTER_LASTUPDATE, DELETED, UPDATED_AT, SUBGROUP FROM 'TMP';");
        db.execSQL("DROP TABLE 'TMP';");

        db.execSQL("ALTER TABLE 'TAB' RENAME TO 'TMP';");
        db.execSQL("CREATE TABLE 'TAB' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'IS_ASSISTANCE' INTEGER,'POSITION' INTEGER,'TITLE' TEXT,'SUBTITLE' TEXT,'GROUP_ID' INTEGER,'IS_QUICK' INTEGER,'HEADER_HEIGHT' REAL,'VERTICAL_COLUMN_TITLES' INTEGER,'HIDDEN' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER,'FILTER_START_DATE' INTEGER,'FILTER_END_DATE' INTEGER,'COMMUNICATIONS_CONFIG' TEXT,'SKILLS_AND_STANDARDS_CONFIG' TEXT,'TYPE' INTEGER);");

        // The old EXTERNAL_SOURCE is copied into the new TYPE column, so a tab with source 2
        // becomes TYPE 2. This is the only rebuild here that keeps the old value in the same
        // table.
        db.execSQL("INSERT INTO 'TAB' (_id, IS_ASSISTANCE, POSITION, TITLE, SUBTITLE, GROUP_ID, IS_QUICK, HEADER_HEIGHT, VERTICAL_COLUMN_TITLES, HIDDEN, GUID, COUNTER_LASTUPDATE, DELETED, UPDATED_AT, FILTER_START_DATE, FILTER_END_DATE, COMMUNICATIONS_CONFIG, SKILLS_AND_STANDARDS_CONFIG, TYPE) " +
                "SELECT _id, IS_ASSISTANCE, POSITION, TITLE, SUBTITLE, GROUP_ID, IS_QUICK, HEADER_HEIGHT, VERTICAL_COLUMN_TITLES, HIDDEN, GUID, COUNTER_LASTUPDATE, DELETED, UPDATED_AT, FILTER_START_DATE, FILTER_END_DATE, COMMUNICATIONS_CONFIG, SKILLS_AND_STANDARDS_CONFIG, EXTERNAL_SOURCE FROM 'TMP';");
        db.execSQL("DROP TABLE 'TMP';");
    }

    /**
     * SQL expression that yields a new random identifier, shaped like a version 4 UUID, for each
     * row it is evaluated on.
     */
    private String randomGuidSqlExpression() {
        // Same shape as the GUIDs made in upgradeVersion6ToVersion7, but wrapped in lower() so
        // these are lowercase. It is returned as SQL text and formatted into an INSERT ... SELECT,
        // where SQLite evaluates it once per copied row.
        return "lower(hex(randomblob(4)) || '-' || hex(randomblob(2)) || '-' || '4' || substr(hex(randomblob(2)), 2) || '-' || substr('AB89', 1 + (abs(random()) % 4), 1) || substr(hex(randomblob(2)), 2) || '-' || hex(randomblob(6)))";
    }

    private void upgradeVersion31ToVersion32(SQLiteDatabase db) {

        // FOLDER can nest through its own FOLDER_ID. The eight tables below and QUIZ_GUID on
        // COLUMN_CONFIG get NULL for existing rows.
        db.execSQL("CREATE TABLE 'FOLDER' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'NAME' TEXT,'OPEN' INTEGER,'POSITION' INTEGER,'TYPE' INTEGER,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'DELETED' INTEGER,'UPDATED_AT' INTEGER,'FOLDER_ID' INTEGER);");

        db.execSQL(String.format("ALTER TABLE '%s' ADD 'FOLDER_ID' INTEGER", "CONDITIONAL_VALUE"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'FOLDER_ID' INTEGER", "FILE"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'FOLDER_ID' INTEGER", "Groups"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'FOLDER_ID' INTEGER", "MARK_TYPE"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'FOLDER_ID' INTEGER", "NOTE"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'FOLDER_ID' INTEGER", "RUBRIC"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'FOLDER_ID' INTEGER", "SKILL_GROUP"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'FOLDER_ID' INTEGER", "STANDARD_GROUP"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'QUIZ_GUID' TEXT", "COLUMN_CONFIG"));
    }

    private void upgradeVersion32ToVersion33(SQLiteDatabase db) {
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'EXTERNAL_AUX_ID' TEXT", "COLUMN_CONFIG_EXTERNAL"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'SOURCE' INTEGER", "COLUMN_CONFIG_EXTERNAL"));
        // Every existing column config external row gets SOURCE 1.
        db.execSQL(String.format("UPDATE '%s' SET SOURCE = 1;", "COLUMN_CONFIG_EXTERNAL"));

        // Removes the table created one step earlier; IF EXISTS avoids a failure when it is
        // already gone.
        db.execSQL("DROP TABLE IF EXISTS STUDENT_EXTERNAL");

        db.execSQL(String.format("ALTER TABLE '%s' ADD 'STUDENT_GROUP_BASE_ID' INTEGER", "STUDENT_GROUP"));

        // Must run before the Student rebuild below, which drops STUDENT_GROUP_BASE_ID from the
        // student table. EXISTS is true whenever the student row exists, even if its value is
        // NULL, so student groups without a student keep NULL.
        db.execSQL("UPDATE 'STUDENT_GROUP' SET STUDENT_GROUP_BASE_ID = " +
                "(SELECT STUDENT_GROUP_BASE_ID FROM STUDENT WHERE _id = STUDENT_GROUP.STUDENT_ID) " +
                "WHERE EXISTS " +
                "(SELECT STUDENT_GROUP_BASE_ID FROM STUDENT WHERE _id = STUDENT_GROUP.STUDENT_ID) ");

        // SQLite table names are case-insensitive, so 'Student' here is the STUDENT table rebuilt
        // in upgradeVersion30ToVersion31.
        db.execSQL("ALTER TABLE 'Student' RENAME TO 'TMP';");
        db.execSQL("CREATE TABLE 'Student' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'ADDRESS1' TEXT,'ADDRESS2' TEXT,'BIRTHDAY' INTEGER,'COMMENTS' TEXT,'EMAIL' TEXT,'NAME' TEXT,'SURNAME' TEXT,'IDENT' TEXT,'PHONE' TEXT,'PICTURE' BLOB,'RESPONSIBLE1_EMAIL' TEXT," +
                "'RESPONSIBLE1_NAME' TEXT,'RESPONSIBLE1_PHONE' TEXT,'RESPONSIBLE2_EMAIL' TEXT,'RESPONSIBLE2_NAME' TEXT,'RESPONSIBLE2_PHONE' TEXT,'GUID' TEXT,'COUNTER_LASTUPDATE' INTEGER,'COUNTER_PICTURE_LASTUPDATE' INTEGER," +
                "'DELETED' INTEGER,'UPDATED_AT' INTEGER,'PICTURE_UPDATED_AT' INTEGER);");
        db.execSQL("INSERT INTO 'Student' (_id, ADDRESS1, ADDRESS2, BIRTHDAY, COMMENTS, EMAIL, NAME, SURNAME, IDENT, PHONE, PICTURE, RESPONSIBLE1_EMAIL, RESPONSIBLE1_NAME, RESPONSIBLE1_PHONE, RESPONSIBLE2_EMAIL," +
                " RESPONSIBLE2_NAME, RESPONSIBLE2_PHONE, GUID, COUNTER_LASTUPDATE, COUNTER_PICTURE_LASTUPDATE, DELETED, UPDATED_AT, PICTURE_UPDATED_AT) " +
                "SELECT _id, ADDRESS1, ADDRESS2, BIRTHDAY, COMMENTS, EMAIL, NAME, SURNAME, IDENT, PHONE, PICTURE, RESPONSIBLE1_EMAIL, RESPONSIBLE1_NAME, RESPONSIBLE1_PHONE, RESPONSIBLE2_EMAIL," +
                " RESPONSIBLE2_NAME, RESPONSIBLE2_PHONE, GUID, COUNTER_LASTUPDATE, COUNTER_PICTURE_LASTUPDATE, DELETED, UPDATED_AT, PICTURE_UPDATED_AT FROM 'TMP';");
        db.execSQL("DROP TABLE 'TMP';");

        db.execSQL(String.format("ALTER TABLE '%s' ADD 'PROJECT_ID' INTEGER", "PLANNING_UNIT"));
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'EXERCISE_ID' INTEGER", "PLANNING_SECTION_ACTIVITY"));

        // SCHOOL is rebuilt without COUNTRY; ids and the other five columns are copied.
        db.execSQL("ALTER TABLE 'SCHOOL' RENAME TO 'TMP';");
        db.execSQL("CREATE TABLE 'SCHOOL' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'CITY' TEXT,'GUID' TEXT,'EMAIL' TEXT,'NAME' TEXT,'TYPE' INTEGER);");
        db.execSQL("INSERT INTO 'SCHOOL' (_id, CITY, GUID, EMAIL, NAME, TYPE) " +
                "SELECT _id, CITY, GUID, EMAIL, NAME, TYPE FROM 'TMP';");
        db.execSQL("DROP TABLE 'TMP';");

    }

    private void upgradeVersion33ToVersion34(SQLiteDatabase db) {
        // Existing student groups get NULL for GROUP_BASE_ID.
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'GROUP_BASE_ID' INTEGER", "STUDENT_GROUP"));
    }

    private void upgradeVersion34ToVersion35(SQLiteDatabase db) {
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'TYPE' INTEGER", "SKILL_GROUP"));
        // Each IS NULL guard only touches rows without a value, so existing skill groups, groups
        // and tabs get 0 in the new column.
        db.execSQL(String.format("UPDATE '%s' SET TYPE = %d WHERE TYPE IS NULL;", "SKILL_GROUP", 0));

        db.execSQL(String.format("ALTER TABLE '%s' ADD 'SPECIFIC_SKILLS_ENABLED' INTEGER", "Groups"));
        db.execSQL(String.format("UPDATE '%s' SET SPECIFIC_SKILLS_ENABLED = %d WHERE SPECIFIC_SKILLS_ENABLED IS NULL;", "Groups", 0));

        db.execSQL(String.format("ALTER TABLE '%s' ADD 'DEFAULT_CONDITIONAL_COLORS' INTEGER", "TAB"));
        db.execSQL(String.format("UPDATE '%s' SET DEFAULT_CONDITIONAL_COLORS = %d WHERE DEFAULT_CONDITIONAL_COLORS IS NULL;", "TAB", 0));
    }

    private void upgradeVersion35ToVersion36(SQLiteDatabase db) {
        // Repeats upgradeVersion34ToVersion35 but checks each column first. A database that
        // already has a column is not hit with a duplicate column error, and one that lacks it
        // still gets it with a value of 0.
        if (!doesColumnExistInTable(db, "SKILL_GROUP", "TYPE")) {
            db.execSQL(String.format("ALTER TABLE '%s' ADD 'TYPE' INTEGER", "SKILL_GROUP"));
            db.execSQL(String.format("UPDATE '%s' SET TYPE = %d WHERE TYPE IS NULL;", "SKILL_GROUP", 0));
        }

        if (!doesColumnExistInTable(db, "Groups", "SPECIFIC_SKILLS_ENABLED")) {
            db.execSQL(String.format("ALTER TABLE '%s' ADD 'SPECIFIC_SKILLS_ENABLED' INTEGER", "Groups"));
            db.execSQL(String.format("UPDATE '%s' SET SPECIFIC_SKILLS_ENABLED = %d WHERE SPECIFIC_SKILLS_ENABLED IS NULL;", "Groups", 0));
        }

        if (!doesColumnExistInTable(db, "TAB", "DEFAULT_CONDITIONAL_COLORS")) {
            db.execSQL(String.format("ALTER TABLE '%s' ADD 'DEFAULT_CONDITIONAL_COLORS' INTEGER", "TAB"));
            db.execSQL(String.format("UPDATE '%s' SET DEFAULT_CONDITIONAL_COLORS = %d WHERE DEFAULT_CONDITIONAL_COLORS IS NULL;", "TAB", 0));
        }
    }

    private void upgradeVersion36ToVersion37(SQLiteDatabase db) {
        // Shift note dates by the current time zone offset
        db.execSQL(String.format("UPDATE '%s' SET DATE = DATE - (%d) WHERE DATE IS NOT NULL;", "NOTE", getTimeZoneOffset()));
    }
    
    /**
     * Returns the default time zone's current offset from UTC in milliseconds, with daylight
     * saving included for the present instant.
     */
    private int getTimeZoneOffset(){
        TimeZone tz = Calendar.getInstance().getTimeZone();

        long actDate = System.currentTimeMillis();

        return tz.getOffset(actDate);
    }

    private void upgradeVersion37ToVersion38(SQLiteDatabase db) {
        // Existing schools get NULL for PARTNER_ID.
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'PARTNER_ID' INTEGER", "SCHOOL"));
    }

    private void upgradeVersion38ToVersion39(SQLiteDatabase db) {
        db.execSQL(String.format("ALTER TABLE '%s' ADD 'PRODUCT_TYPE' INTEGER", "SCHOOL"));
        // Existing schools get PRODUCT_TYPE 0.
        db.execSQL(String.format("UPDATE '%s' SET PRODUCT_TYPE = %d WHERE PRODUCT_TYPE IS NULL;", "SCHOOL", 0));
    }

    private boolean doesColumnExistInTable(SQLiteDatabase db, String tableName, String columnName) {
        boolean doesColumnExist = false;

        try {
            // LIMIT 0 returns no rows, but the cursor still carries the table's column names for
            // getColumnIndex to search. Any exception, such as a missing table, is swallowed and
            // reported as false.
            Cursor mCursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (mCursor.getColumnIndex(columnName) != -1) {
                doesColumnExist = true;
            }
            mCursor.close();
        } catch (Exception e) {
        }

        return doesColumnExist;
    }

    public static boolean getNeedPreSyncMigration4_6(Context context) {
        // Reads the flag set during upgradeVersion22ToVersion23; returns false when it was never
        // written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("NEED_MIGRATE_SYSTEM_DATA_4.6", false);
    }

    public static void updateNeedPreSyncMigration4_6(Context context, boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("NEED_MIGRATE_SYSTEM_DATA_4.6", value).apply();
    }

    ////////////
    // Mark Type
    ////////////

    private List<MarkType> cursorToMarkTypeList(Cursor cursor, int version) {
        // Same cursor pattern as cursorToNoteList, reading each row with
        // readMarkTypeEntityVersion16 from offset 0 and closing the cursor whether or not it had
        // rows.
        List<MarkType> result = new ArrayList<MarkType>(cursor.getCount());


        if (cursor.moveToFirst()) {
            try {
                do {
                    MarkType entity = readMarkTypeEntityVersion16(cursor, 0);
                    result.add(entity);
                } while (cursor.moveToNext());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            cursor.close();
        }
        return result;
    }

    private MarkType readMarkTypeEntityVersion16(Cursor cursor, int offset) {
        // Maps MARK_TYPE columns 0 to 17 by position, so the query must select all columns, and
        // the table needs at least 18 columns in this order or reading offset 17 fails. The last
        // constructor argument is always null.
        MarkType entity = new MarkType( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // numericInterval
                cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // hidden
                cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // position
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // defaultValue
                cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // defaultNumericValue
                cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7), // numericMinValue
                cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8), // numericMaxValue
                cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // type
                cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // keyboardType
                cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isAttendance
                cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // defaultTypeIdentifier
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // guid
                cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // counterLastUpdate
                cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // deleted
                cursor.isNull(offset + 16) ? null : new Date(cursor.getLong(offset + 16)), //updatedAt
                cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // role
                null // Secondary key

        );
        return entity;
    }

    ////////////
    // Column Config
    ////////////

    private List<ColumnConfig> cursorToColumnConfigList(Cursor cursor, int version) {
        List<ColumnConfig> result = new ArrayList<ColumnConfig>(cursor.getCount());
        if (cursor.moveToFirst()) {
            try {
                do {
                    // Exactly version 16 selects readColumnConfigEntityVersion16, and any other
                    // value selects readColumnConfigEntityVersion7. The callers in this class pass
                    // 7.
                    if (version != 16) {
                        ColumnConfig entity = readColumnConfigEntityVersion7(cursor, 0);
                        result.add(entity);
                    } else {
                        ColumnConfig entity = readColumnConfigEntityVersion16(cursor, 0);
                        result.add(entity);
                    }
                } while (cursor.moveToNext());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            cursor.close();
        }
        return result;
    }

    private ColumnConfig readColumnConfigEntityVersion7(Cursor cursor, int offset) {
        // Reads the 32 COLUMN_CONFIG columns of the version 7 layout, offsets 0 to 31. TAB_ID is
        // read without a null check because that layout declares it NOT NULL. Fields added later
        // in the chain get fixed defaults: null rubric id, 0 for virtual type, type and
        // visibility, false lock and fold flags, null dates and parent, and an empty quiz GUID.
        ColumnConfig entity = new ColumnConfig( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // addAverageRow
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // color
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // defaultValue
                cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // defaultNumericValue
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // formula
                cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // hidden
                cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // calculatedColumn
                cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // position
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // subtitle1
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // subtitle2
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // title
                cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12), // width
                cursor.isNull(offset + 13) ? null : new Date(cursor.getLong(offset + 13)), // assistanceDate
                cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // markTypeId
                cursor.getLong(offset + 15), // tabId
                cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // roundingMode
                cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // roundingDecimal
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // guid
                cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // counterLastUpdate
                cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // deleted
                cursor.isNull(offset + 21) ? null : new Date(cursor.getLong(offset + 21)), // updatedAt

                cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // useRoundedValueInFormula
                cursor.isNull(offset + 23) ? null : cursor.getDouble(offset + 23), // positiveNegativeInterval

                cursor.isNull(offset + 24) ? null : new Date(cursor.getLong(offset + 24)), // calculatedAttendanceStartDate
                cursor.isNull(offset + 25) ? null : new Date(cursor.getLong(offset + 25)), // calculatedAttendanceEndDate
                cursor.isNull(offset + 26) ? null : cursor.getDouble(offset + 26), // calculatedAttendanceMinValue
                cursor.isNull(offset + 27) ? null : cursor.getDouble(offset + 27), // calculatedAttendanceMaxValue
                cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // calculatedAttendanceSelectedOptions
                cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0, // showMaxValue
                cursor.isNull(offset + 30) ? null : cursor.getDouble(offset + 30), // maxValue
                cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0, // useConditionalValueInFormula
                null, // rubricId secondary key
                0, // virtualMarkTypeType
                0, // type
                false, // isLocked,
                null, // lockStartDate
                null, // parentColumnConfigId
                false, // folded
                0, // visibility
                "" // quiz guid
        );
        return entity;
    }

    public ColumnConfig readColumnConfigEntityVersion16(Cursor cursor, int offset) {
        // Reads a layout of at least 43 columns: offsets 0 to 32 as in the version 7 reader, 33
        // and 34 skipped, then 35 to 42. Unlike the version 7 reader, it null-checks and reads
        // every later field instead of filling defaults.
        ColumnConfig entity = new ColumnConfig( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // addAverageRow
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // color
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // defaultValue
                cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // defaultNumericValue
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // formula
                cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // hidden
                cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // calculatedColumn
                cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // position
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // subtitle1
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // subtitle2
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // title
                cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12), // width
                cursor.isNull(offset + 13) ? null : new Date(cursor.getLong(offset + 13)), // assistanceDate
                cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // markTypeId
                cursor.getLong(offset + 15), // tabId
                cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // roundingMode
                cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // roundingDecimal
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // guid
                cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // counterLastUpdate
                cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // deleted
                cursor.isNull(offset + 21) ? null : new Date(cursor.getLong(offset + 21)), // updatedAt

                cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // useRoundedValueInFormula
                cursor.isNull(offset + 23) ? null : cursor.getDouble(offset + 23), // positiveNegativeInterval

                cursor.isNull(offset + 24) ? null : new Date(cursor.getLong(offset + 24)), // calculatedAttendanceStartDate
                cursor.isNull(offset + 25) ? null : new Date(cursor.getLong(offset + 25)), // calculatedAttendanceEndDate
                cursor.isNull(offset + 26) ? null : cursor.getDouble(offset + 26), // calculatedAttendanceMinValue
                cursor.isNull(offset + 27) ? null : cursor.getDouble(offset + 27), // calculatedAttendanceMaxValue
                cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // calculatedAttendanceSelectedOptions
                cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0, // showMaxValue
                cursor.isNull(offset + 30) ? null : cursor.getDouble(offset + 30), // maxValue
                cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0, // useConditionalValueInFormula
                cursor.isNull(offset + 32) ? null : cursor.getLong(offset + 32), // rubricId secondary key
                // 33 and 34 hold EXTERNAL_SOURCE and EXTERNAL_LINK
                cursor.isNull(offset + 35) ? null : cursor.getInt(offset + 35), // virtualMarkTypeType
                cursor.isNull(offset + 36) ? null : cursor.getInt(offset + 36), // type
                cursor.isNull(offset + 37) ? null : cursor.getShort(offset + 37) != 0, // isLocked,
                cursor.isNull(offset + 38) ? null : new Date(cursor.getLong(offset + 38)), // lockStartDate
                cursor.isNull(offset + 39) ? null : cursor.getLong(offset + 39), // parentColumnConfigId
                cursor.isNull(offset + 40) ? null : cursor.getShort(offset + 40) != 0, // folded
                cursor.isNull(offset + 41) ? null : cursor.getInt(offset + 41), // visibility
                cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42) // quiz guid
        );
        return entity;
    }

    ////////////
    // Column Value
    ////////////

    private List<ColumnValue> cursorToColumnValueList(Cursor cursor, int version) {
        // Same cursor pattern again, with readColumnValueEntityVersion7 for every row.
        List<ColumnValue> result = new ArrayList<ColumnValue>(cursor.getCount());
        if (cursor.moveToFirst()) {
            try {
                do {
                    ColumnValue entity = readColumnValueEntityVersion7(cursor, 0);
                    result.add(entity);
                } while (cursor.moveToNext());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            cursor.close();
        }
        return result;
    }

    private ColumnValue readColumnValueEntityVersion7(Cursor cursor, int offset) {
        // Reads the twelve COLUMN_VALUE columns as rebuilt in upgradeVersion6ToVersion7.
        // columnConfigId and studentGroupId have no null checks since both columns are NOT NULL.
        // rubricMarkId is fixed at 0 because RUBRIC_MARK_ID only arrives in
        // upgradeVersion9ToVersion10. Both secondary keys start null and dirty starts false.
        ColumnValue entity = new ColumnValue(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // columnConfigId
                cursor.getLong(offset + 2), // studentGroupId
                (long) 0, // rubricMarkId
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // accessoryIconName
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // comment
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // iconNameValue
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // textValue

                cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7), // numericValue
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // guid
                cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // counterLastUpdate
                cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // deleted
                cursor.isNull(offset + 11) ? null : new Date(cursor.getLong(offset + 11)), // updatedAt
                null, // columnValueExt (secondary key)
                null, // conditionalColor (secondary key)
                false // dirty
        );
        return entity;
    }
}
