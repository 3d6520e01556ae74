/*
 * Holds the whole greenDAO schema at version 39: createAllTables and dropAllTables call each DAO's
 * static createTable or dropTable, and the constructor registers the same DAO classes so sessions
 * can build them. OpenHelper links SQLiteOpenHelper's version check to SCHEMA_VERSION, building
 * every table from onCreate on a new database and leaving upgrades to subclasses; DevOpenHelper's
 * upgrade drops and recreates everything. newSession opens a DaoSession over the shared database
 * and registered configs. The three DAO lists name the same classes in the same order, so a new
 * entity needs a line in each.
 */
package com.melsavik.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 39): knows all DAOs of the model and creates their sessions.
 * createAllTables builds the current schema on an empty database; older databases are brought
 * up to date by AdditioOpenHelper.onUpgrade instead.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Given to both SQLiteOpenHelper and the base master; raising it makes SQLiteOpenHelper call
     * onUpgrade on existing databases, for example with oldVersion 38 and newVersion 39.
     */
    public static final int SCHEMA_VERSION = 39;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Each call is independent; with ifNotExists true, tables already present are left as they
        // are and only missing ones are created.
        SchoolDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        SettingsDao.createTable(db, ifNotExists);
        HolidayDao.createTable(db, ifNotExists);
        FolderDao.createTable(db, ifNotExists);
        MarkTypeDao.createTable(db, ifNotExists);
        MarkTypeValueDao.createTable(db, ifNotExists);
        RubricDao.createTable(db, ifNotExists);
        RubricColumnDao.createTable(db, ifNotExists);
        RubricRowDao.createTable(db, ifNotExists);
        RubricValueDao.createTable(db, ifNotExists);
        // The CONDITIONAL_VALUE table is created here through its DAO.
        ConditionalValueDao.createTable(db, ifNotExists);
        GroupDao.createTable(db, ifNotExists);
        GroupLessonsDao.createTable(db, ifNotExists);
        StudentDao.createTable(db, ifNotExists);
        StudentGroupDao.createTable(db, ifNotExists);
        TabDao.createTable(db, ifNotExists);
        ColumnConfigDao.createTable(db, ifNotExists);
        ColumnValueDao.createTable(db, ifNotExists);
        RubricMarkDao.createTable(db, ifNotExists);
        EventDao.createTable(db, ifNotExists);
        NoteDao.createTable(db, ifNotExists);
        ColorRangeDao.createTable(db, ifNotExists);
        ValueRangeDao.createTable(db, ifNotExists);
        FileDao.createTable(db, ifNotExists);
        FileRelationDao.createTable(db, ifNotExists);
        SeatingPlanDao.createTable(db, ifNotExists);
        SeatDao.createTable(db, ifNotExists);
        LabelDao.createTable(db, ifNotExists);
        SyncStatusDao.createTable(db, ifNotExists);
        SyncCounterDao.createTable(db, ifNotExists);
        PlanningUnitDao.createTable(db, ifNotExists);
        PlanningDao.createTable(db, ifNotExists);
        PlanningSectionDao.createTable(db, ifNotExists);
        ColumnValueExtDao.createTable(db, ifNotExists);
        SkillGroupDao.createTable(db, ifNotExists);
        SkillDao.createTable(db, ifNotExists);
        StandardGroupDao.createTable(db, ifNotExists);
        StandardDao.createTable(db, ifNotExists);
        StandardSkillDao.createTable(db, ifNotExists);
        GroupSkillDao.createTable(db, ifNotExists);
        ColumnConfigSkillDao.createTable(db, ifNotExists);
        RubricRowSkillDao.createTable(db, ifNotExists);
        GroupStandardDao.createTable(db, ifNotExists);
        ColumnConfigStandardDao.createTable(db, ifNotExists);
        RubricRowStandardDao.createTable(db, ifNotExists);
        PlanningSectionActivityDao.createTable(db, ifNotExists);
        PendingEdvoiceNotificationDao.createTable(db, ifNotExists);
        WorkGroupDao.createTable(db, ifNotExists);
        WorkGroupStudentGroupDao.createTable(db, ifNotExists);
        GroupExternalDao.createTable(db, ifNotExists);
        ColumnConfigExternalDao.createTable(db, ifNotExists);
        // A new entity's DAO must be added here, in dropAllTables and in the constructor.
        StudentGroupExternalDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true missing tables are skipped; with false the first missing table makes
        // execSQL throw and the later drops do not run.
        SchoolDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        SettingsDao.dropTable(db, ifExists);
        HolidayDao.dropTable(db, ifExists);
        FolderDao.dropTable(db, ifExists);
        MarkTypeDao.dropTable(db, ifExists);
        MarkTypeValueDao.dropTable(db, ifExists);
        RubricDao.dropTable(db, ifExists);
        RubricColumnDao.dropTable(db, ifExists);
        RubricRowDao.dropTable(db, ifExists);
        RubricValueDao.dropTable(db, ifExists);
        ConditionalValueDao.dropTable(db, ifExists);
        GroupDao.dropTable(db, ifExists);
        GroupLessonsDao.dropTable(db, ifExists);
        StudentDao.dropTable(db, ifExists);
        StudentGroupDao.dropTable(db, ifExists);
        TabDao.dropTable(db, ifExists);
        ColumnConfigDao.dropTable(db, ifExists);
        ColumnValueDao.dropTable(db, ifExists);
        RubricMarkDao.dropTable(db, ifExists);
        EventDao.dropTable(db, ifExists);
        NoteDao.dropTable(db, ifExists);
        ColorRangeDao.dropTable(db, ifExists);
        ValueRangeDao.dropTable(db, ifExists);
        FileDao.dropTable(db, ifExists);
        FileRelationDao.dropTable(db, ifExists);
        SeatingPlanDao.dropTable(db, ifExists);
        SeatDao.dropTable(db, ifExists);
        LabelDao.dropTable(db, ifExists);
        SyncStatusDao.dropTable(db, ifExists);
        SyncCounterDao.dropTable(db, ifExists);
        PlanningUnitDao.dropTable(db, ifExists);
        PlanningDao.dropTable(db, ifExists);
        PlanningSectionDao.dropTable(db, ifExists);
        ColumnValueExtDao.dropTable(db, ifExists);
        SkillGroupDao.dropTable(db, ifExists);
        SkillDao.dropTable(db, ifExists);
        StandardGroupDao.dropTable(db, ifExists);
        StandardDao.dropTable(db, ifExists);
        StandardSkillDao.dropTable(db, ifExists);
        GroupSkillDao.dropTable(db, ifExists);
        ColumnConfigSkillDao.dropTable(db, ifExists);
        RubricRowSkillDao.dropTable(db, ifExists);
        GroupStandardDao.dropTable(db, ifExists);
        ColumnConfigStandardDao.dropTable(db, ifExists);
        RubricRowStandardDao.dropTable(db, ifExists);
        PlanningSectionActivityDao.dropTable(db, ifExists);
        PendingEdvoiceNotificationDao.dropTable(db, ifExists);
        WorkGroupDao.dropTable(db, ifExists);
        WorkGroupStudentGroupDao.dropTable(db, ifExists);
        GroupExternalDao.dropTable(db, ifExists);
        ColumnConfigExternalDao.dropTable(db, ifExists);
        StudentGroupExternalDao.dropTable(db, ifExists);
    }
    
    /**
     * Abstract because onUpgrade is left to subclasses; only onCreate is provided here.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            // SQLiteOpenHelper compares the version stored in the database with SCHEMA_VERSION
            // when the database is opened and calls onCreate or onUpgrade accordingly.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // onCreate runs only on a brand new database, so plain CREATE TABLE is used and would
            // fail if a table already existed.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every table and all stored rows are dropped whatever oldVersion is, then the current
            // schema is rebuilt empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // The database handle passed here is shared by every session this master creates.
        super(db, SCHEMA_VERSION);
        // Each registered class gets a DaoConfig in daoConfigMap, and sessions build their DAOs
        // from those configs; an unregistered DAO has none.
        registerDaoClass(SchoolDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(SettingsDao.class);
        registerDaoClass(HolidayDao.class);
        registerDaoClass(FolderDao.class);
        registerDaoClass(MarkTypeDao.class);
        registerDaoClass(MarkTypeValueDao.class);
        registerDaoClass(RubricDao.class);
        registerDaoClass(RubricColumnDao.class);
        registerDaoClass(RubricRowDao.class);
        registerDaoClass(RubricValueDao.class);
        registerDaoClass(ConditionalValueDao.class);
        registerDaoClass(GroupDao.class);
        registerDaoClass(GroupLessonsDao.class);
        registerDaoClass(StudentDao.class);
        registerDaoClass(StudentGroupDao.class);
        registerDaoClass(TabDao.class);
        registerDaoClass(ColumnConfigDao.class);
        registerDaoClass(ColumnValueDao.class);
        registerDaoClass(RubricMarkDao.class);
        registerDaoClass(EventDao.class);
        registerDaoClass(NoteDao.class);
        registerDaoClass(ColorRangeDao.class);
        registerDaoClass(ValueRangeDao.class);
        registerDaoClass(FileDao.class);
        registerDaoClass(FileRelationDao.class);
        registerDaoClass(SeatingPlanDao.class);
        registerDaoClass(SeatDao.class);
        registerDaoClass(LabelDao.class);
        registerDaoClass(SyncStatusDao.class);
        registerDaoClass(SyncCounterDao.class);
        registerDaoClass(PlanningUnitDao.class);
        registerDaoClass(PlanningDao.class);
        registerDaoClass(PlanningSectionDao.class);
        registerDaoClass(ColumnValueExtDao.class);
        registerDaoClass(SkillGroupDao.class);
        registerDaoClass(SkillDao.class);
        registerDaoClass(StandardGroupDao.class);
        registerDaoClass(StandardDao.class);
        registerDaoClass(StandardSkillDao.class);
        registerDaoClass(GroupSkillDao.class);
        registerDaoClass(ColumnConfigSkillDao.class);
        registerDaoClass(RubricRowSkillDao.class);
        registerDaoClass(GroupStandardDao.class);
        registerDaoClass(ColumnConfigStandardDao.class);
        registerDaoClass(RubricRowStandardDao.class);
        registerDaoClass(PlanningSectionActivityDao.class);
        registerDaoClass(PendingEdvoiceNotificationDao.class);
        registerDaoClass(WorkGroupDao.class);
        registerDaoClass(WorkGroupStudentGroupDao.class);
        registerDaoClass(GroupExternalDao.class);
        registerDaoClass(ColumnConfigExternalDao.class);
        registerDaoClass(StudentGroupExternalDao.class);
    }
    
    public DaoSession newSession() {
        // Session scope keeps one object per loaded row within this session, so loading the same
        // row twice returns the same instance; each call creates a separate cache.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    /**
     * Passing IdentityScopeType.None gives DAOs with a null identityScope, the case
     * ConditionalValueDao.loadAllDeepFromCursor checks before locking.
     */
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
