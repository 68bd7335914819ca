/*
 * Implements StudyRoomDatabase for Room. It builds the SQLite open helper, whose callback creates
 * the two entity tables and the master table, drops them, and checks the tables on open against
 * the StudyEvent and Study schema. RoomOpenHelper compares the stored identity hash with
 * IDENTITY_HASH before it trusts the file. The class also supplies the invalidation tracker that
 * refreshes LiveData queries after writes to either table, a clearAllTables that empties both
 * tables, and one lazily made StudyDao.
 */
package org.valrorex.spotlight.model;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Written by hand in the form Room's annotation processor gives (the processor is not run here): creates
 * the two tables with the columns StudyDao_Impl binds and reads, and checks them when the file is opened.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StudyRoomDatabase_Impl extends StudyRoomDatabase {
  private volatile StudyDao _studyDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 matches the version declared on StudyRoomDatabase.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // study_timestamp is NOT NULL because its field is a primitive long; the TEXT columns
        // allow NULL because they hold String fields.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `study_event_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `study_id` TEXT, `study_timestamp` INTEGER NOT NULL, `study_event_value` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `study_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `study_id` TEXT, `study_name` TEXT, `study_inputs` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash is written each time the tables are created, and INSERT OR REPLACE
        // keeps a single row, so the next open can compare it with IDENTITY_HASH.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the entity tables; Room calls this when it rebuilds the file destructively.
        _db.execSQL("DROP TABLE IF EXISTS `study_event_table`");
        _db.execSQL("DROP TABLE IF EXISTS `study_table`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The invalidation tracker is set up on each open, before any LiveData query can observe
        // the tables.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsStudyEventTable = new HashMap<String, TableInfo.Column>(4);
        // Column arguments are name, type, not-null, position in the primary key, default value
        // and origin; id is the only primary key column, at position 1.
        _columnsStudyEventTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStudyEventTable.put("study_id", new TableInfo.Column("study_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Matches the NOT NULL of study_timestamp in the CREATE statement; if the two disagree,
        // the check fails.
        _columnsStudyEventTable.put("study_timestamp", new TableInfo.Column("study_timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStudyEventTable.put("study_event_value", new TableInfo.Column("study_event_value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _resultStudyEventTable = validate(_db, new TableInfo("study_event_table", _columnsStudyEventTable, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0)));
        // The first mismatching table is returned at once, so the second table is checked only
        // when the first one passes.
        if (!_resultStudyEventTable.isValid) {
          return _resultStudyEventTable;
        }
        final HashMap<String, TableInfo.Column> _columnsStudyTable = new HashMap<String, TableInfo.Column>(4);
        _columnsStudyTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStudyTable.put("study_id", new TableInfo.Column("study_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStudyTable.put("study_name", new TableInfo.Column("study_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStudyTable.put("study_inputs", new TableInfo.Column("study_inputs", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        return validate(_db, new TableInfo("study_table", _columnsStudyTable, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0)));
      }

      // The table as it stands in the file must match the table the entities describe.
      private RoomOpenHelper.ValidationResult validate(SupportSQLiteDatabase _db, TableInfo _expected) {
        final TableInfo _existing = TableInfo.read(_db, _expected.name);
        // A false result makes Room refuse to open the file; the message lists the expected and
        // the found table for diagnosis.
        if (!_expected.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, _expected.name + "\n Expected:\n" + _expected + "\n"
                  + " Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so the helper type is whatever the database
    // builder set.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Identifies the schema above; a file made with another schema is rebuilt or migrated.
  private static final String IDENTITY_HASH = "5c0f4a9e6b2d47f1a3e8c9d2b7f6e1a0";

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views; both table names are tracked, so a write to either
    // table notifies the observers of queries on it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "study_event_table","study_table");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the database allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `study_event_table`");
      _db.execSQL("DELETE FROM `study_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally, after the transaction ends: a full WAL checkpoint writes the changes
      // into the main database file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while a caller's outer
      // transaction is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Lists the converters the DAO class needs, keyed by that class.
    _typeConvertersMap.put(StudyDao.class, StudyDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no automatic migrations for this single schema version.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public StudyDao studyDao() {
    // Double-checked lazy creation: the volatile field lets other threads see a fully built DAO,
    // and the lock makes sure only one DAO is created per database instance.
    if (_studyDao != null) {
      return _studyDao;
    } else {
      synchronized(this) {
        if(_studyDao == null) {
          _studyDao = new StudyDao_Impl(this);
        }
        return _studyDao;
      }
    }
  }
}
