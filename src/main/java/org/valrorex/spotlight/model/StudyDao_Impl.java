/*
 * Stores and reads study records and their timestamped events in two SQLite tables through Room,
 * for the StudyDao interface. Writes go through one of three paths: insertion adapters for single
 * rows, cached shared statements for fixed DELETE text, or statements compiled per call when the
 * SQL depends on the size of a list argument. Reads come in three forms over the same
 * column-to-object mapping: LiveData that reruns its query whenever study_event_table or
 * study_table changes, blocking calls that return a list at once, and a Guava ListenableFuture.
 * Every write runs in its own transaction, so a failing statement leaves the tables unchanged.
 */
package org.valrorex.spotlight.model;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.guava.GuavaRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds only final references set once in the constructor; the cached adapters and shared
 * statements belong to this instance and are reused across calls, so per-call argument values live
 * only in the statement acquired for that call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StudyDao_Impl implements StudyDao {
  // The database every query, transaction, invalidation tracker and statement cache in this class
  // goes through; all adapters and shared statements below are bound to it.
  private final RoomDatabase __db;

  // Compiles the event INSERT once and rebinds it for each row passed to insert(StudyEvent).
  private final EntityInsertionAdapter<StudyEvent> __insertionAdapterOfStudyEvent;

  // Same pattern as the event adapter, for study_table rows, including the list-to-string
  // conversion of the study inputs.
  private final EntityInsertionAdapter<Study> __insertionAdapterOfStudy;

  // Each shared statement caches one compiled DELETE with fixed SQL text; acquire() hands it out
  // and release() returns it, so callers must always release in a finally block or later calls
  // compile a new copy.
  private final SharedSQLiteStatement __preparedStmtOfDeleteStudyEventsByStudyId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteStudyEventsByStudyIdAndTime;

  private final SharedSQLiteStatement __preparedStmtOfDeleteStudyEventsByTime;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllStudyEvents;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllStudyEventsByTime;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllStudies;

  // Builds every adapter and shared statement up front, but each compiles its SQL lazily on first
  // acquire, so construction issues no queries.
  public StudyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStudyEvent = new EntityInsertionAdapter<StudyEvent>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL before it reaches the id column, so an unsaved
        // entity with the default id 0 is not stored with key 0; INSERT OR ABORT makes a
        // constraint conflict throw instead of replacing the existing row.
        return "INSERT OR ABORT INTO `study_event_table` (`id`,`study_id`,`study_timestamp`,`study_event_value`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StudyEvent value) {
        // Placeholder order 1 to 4 must follow the column list in createQuery: id, study_id,
        // study_timestamp, study_event_value.
        stmt.bindLong(1, value.getId());
        // A null study id is stored as SQL NULL rather than the text "null".
        if (value.getStudyId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStudyId());
        }
        // The timestamp is a primitive long, so it is always bound and never NULL.
        stmt.bindLong(3, value.getTimestamp());
        if (value.getEventValue() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEventValue());
        }
      }
    };
    this.__insertionAdapterOfStudy = new EntityInsertionAdapter<Study>(__db) {
      @Override
      public String createQuery() {
        // Same id handling as the event insert: id 0 is bound but stored as NULL through nullif,
        // and a conflict aborts the insert with an exception.
        return "INSERT OR ABORT INTO `study_table` (`id`,`study_id`,`study_name`,`study_inputs`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Study value) {
        stmt.bindLong(1, value.getId());
        if (value.getStudyId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStudyId());
        }
        if (value.getStudyName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStudyName());
        }
        // The inputs list has no column type of its own, so Converters.fromArrayList flattens it
        // to one string for study_inputs; reads undo this with Converters.fromString, and the two
        // must stay in step or stored inputs cannot be read back.
        final String _tmp;
        _tmp = Converters.fromArrayList(value.getStudyInputs());
        // If the converter gives back null, the column is stored as NULL.
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
      }
    };
    // Used by deleteStudyEvents(String); the single placeholder is the study id.
    this.__preparedStmtOfDeleteStudyEventsByStudyId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM study_event_table WHERE study_id == ? ";
        return _query;
      }
    };
    // The time window is half-open: start is exclusive and end inclusive. With start 100 and end
    // 200, rows stamped 100 stay and rows stamped 101 through 200 for that study are removed.
    this.__preparedStmtOfDeleteStudyEventsByStudyIdAndTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM study_event_table WHERE study_id == ? AND study_timestamp > ? AND study_timestamp <= ? ";
        return _query;
      }
    };
    // Same half-open window as above, but across all studies.
    this.__preparedStmtOfDeleteStudyEventsByTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM study_event_table WHERE study_timestamp > ? AND study_timestamp <= ? ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllStudyEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM study_event_table";
        return _query;
      }
    };
    // Same predicate as the time-only delete above, kept as a separate cached statement so
    // deleteAllStudyEvents(long, long) and deleteStudyEvents(long, long) each acquire and release
    // their own object.
    this.__preparedStmtOfDeleteAllStudyEventsByTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM study_event_table WHERE study_timestamp > ? AND study_timestamp <= ?";
        return _query;
      }
    };
    // Empties study_table only; rows in study_event_table are left in place unless one of the
    // event deletes is also called.
    this.__preparedStmtOfDeleteAllStudies = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM study_table";
        return _query;
      }
    };
  }

  // Inserts one event inside its own transaction; if the adapter throws, setTransactionSuccessful
  // is skipped and endTransaction rolls the insert back.
  @Override
  public void insert(final StudyEvent studyEvent) {
    // Throws when the caller is inside a suspending Room transaction, where this blocking write
    // must not run.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The generated key is discarded; callers that need the new id have to query for it.
      __insertionAdapterOfStudyEvent.insert(studyEvent);
      __db.setTransactionSuccessful();
    } finally {
      // Commits only if setTransactionSuccessful was reached; runs even when the insert throws.
      __db.endTransaction();
    }
  }

  // Same transaction pattern as insert(StudyEvent), applied to one study row.
  @Override
  public void insert(final Study study) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStudy.insert(study);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes every event of one study. Passing null binds NULL, and study_id == NULL is never true
  // in SQL, so no rows are deleted, not even rows whose study_id is NULL.
  @Override
  public void deleteStudyEvents(final String studyId) {
    __db.assertNotSuspendingTransaction();
    // acquire() returns the cached compiled statement when it is free, otherwise a fresh one, so
    // concurrent callers never share bound values.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStudyEventsByStudyId.acquire();
    int _argIndex = 1;
    if (studyId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, studyId);
    }
    // Arguments are bound before the transaction starts; only the execution itself is inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement goes back to the cache after the transaction has ended, on both the success
      // and the failure path.
      __preparedStmtOfDeleteStudyEventsByStudyId.release(_stmt);
    }
  }

  // Removes one study's events in the window (studyTimeStart, studyTimeEnd]; if start is greater
  // than or equal to end, no timestamp can satisfy both bounds and nothing is deleted.
  @Override
  public void deleteStudyEvents(final String studyId, final long studyTimeStart,
      final long studyTimeEnd) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStudyEventsByStudyIdAndTime.acquire();
    int _argIndex = 1;
    if (studyId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, studyId);
    }
    // Indices 2 and 3 match the order of the two timestamp placeholders after study_id in the
    // shared statement's SQL.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, studyTimeStart);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, studyTimeEnd);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteStudyEventsByStudyIdAndTime.release(_stmt);
    }
  }

  // Removes events of every study inside (studyTimeStart, studyTimeEnd]; events exactly at
  // studyTimeStart are kept.
  @Override
  public void deleteStudyEvents(final long studyTimeStart, final long studyTimeEnd) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStudyEventsByTime.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, studyTimeStart);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, studyTimeEnd);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteStudyEventsByTime.release(_stmt);
    }
  }

  // Unconditional DELETE of every event row, with the same acquire, transaction and release order
  // as the filtered deletes.
  @Override
  public void deleteAllStudyEvents() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllStudyEvents.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllStudyEvents.release(_stmt);
    }
  }

  // Same effect as deleteStudyEvents(long, long), going through its own cached statement.
  @Override
  public void deleteAllStudyEvents(final long studyTimeStart, final long studyTimeEnd) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllStudyEventsByTime.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, studyTimeStart);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, studyTimeEnd);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllStudyEventsByTime.release(_stmt);
    }
  }

  // Wipes study_table in one transaction; the shared statement needs no arguments.
  @Override
  public void deleteAllStudies() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllStudies.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllStudies.release(_stmt);
    }
  }

  // Returns all events, highest id first, as LiveData that Room reruns whenever study_event_table
  // changes; no query runs until the LiveData is observed.
  @Override
  public LiveData<List<StudyEvent>> getStudyEvents() {
    final String _sql = "SELECT * from study_event_table ORDER BY id DESC";
    // The pooled query object is created once here and reused for every rerun, so it cannot be
    // released after a single call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array decides which writes trigger a rerun; the false flag means the callable
    // runs outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"study_event_table"}, false, new Callable<List<StudyEvent>>() {
      @Override
      public List<StudyEvent> call() throws Exception {
        // Each run opens a new cursor on the same bound query; no cancellation signal is passed,
        // so a started run completes.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indices are looked up by name once per run, and the lookup throws if a column
          // is absent from the result, which keeps SELECT * and the entity fields in step.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "study_timestamp");
          final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "study_event_value");
          // The row count sizes the list up front; an empty table gives an empty list, not null.
          final List<StudyEvent> _result = new ArrayList<StudyEvent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final StudyEvent _item;
            final String _tmpStudyId;
            // isNull is checked first so a NULL column becomes a Java null instead of the cursor's
            // conversion of NULL to a string.
            if (_cursor.isNull(_cursorIndexOfStudyId)) {
              _tmpStudyId = null;
            } else {
              _tmpStudyId = _cursor.getString(_cursorIndexOfStudyId);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpEventValue;
            if (_cursor.isNull(_cursorIndexOfEventValue)) {
              _tmpEventValue = null;
            } else {
              _tmpEventValue = _cursor.getString(_cursorIndexOfEventValue);
            }
            // The constructor takes only study id, timestamp and value; the primary key is set
            // afterwards from the id column, read as an int.
            _item = new StudyEvent(_tmpStudyId,_tmpTimestamp,_tmpEventValue);
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed on every run, including when mapping throws, but the query itself
          // stays bound for later reruns.
          _cursor.close();
        }
      }

      // The pooled query is returned only when this callable is garbage-collected, because the
      // LiveData may rerun it at any time until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Same LiveData mapping as getStudyEvents() but limited to one study id; a null id binds NULL
  // and the list stays empty, since study_id == NULL matches nothing.
  @Override
  public LiveData<List<StudyEvent>> getStudyEvents(final String studyId) {
    final String _sql = "SELECT * from study_event_table  WHERE study_id == ? ORDER BY id DESC";
    // The second argument to acquire is the number of placeholders to reserve, here one for the
    // study id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (studyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, studyId);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"study_event_table"}, false, new Callable<List<StudyEvent>>() {
      @Override
      public List<StudyEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "study_timestamp");
          final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "study_event_value");
          final List<StudyEvent> _result = new ArrayList<StudyEvent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final StudyEvent _item;
            final String _tmpStudyId;
            if (_cursor.isNull(_cursorIndexOfStudyId)) {
              _tmpStudyId = null;
            } else {
              _tmpStudyId = _cursor.getString(_cursorIndexOfStudyId);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpEventValue;
            if (_cursor.isNull(_cursorIndexOfEventValue)) {
              _tmpEventValue = null;
            } else {
              _tmpEventValue = _cursor.getString(_cursorIndexOfEventValue);
            }
            _item = new StudyEvent(_tmpStudyId,_tmpTimestamp,_tmpEventValue);
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The SQL text depends on how many ids are passed, so it is built per call: for ids ["a", "b",
  // "c"] the IN list becomes three placeholders bound at indices 1, 2 and 3.
  @Override
  public LiveData<List<StudyEvent>> getStudyEvents(final List<String> studyIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * from study_event_table  WHERE study_id IN (");
    // studyIds must not be null, since size() is called on it directly.
    final int _inputSize = studyIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY id DESC");
    final String _sql = _stringBuilder.toString();
    // One bind slot per id and nothing else; the leading 0 is the count of fixed placeholders
    // before the list.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Null elements are bound as NULL, and in an IN list they match no row.
    for (String _item : studyIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Invalidation is keyed on study_event_table alone, so the list refreshes on any event write,
    // not only writes to the listed studies.
    return __db.getInvalidationTracker().createLiveData(new String[]{"study_event_table"}, false, new Callable<List<StudyEvent>>() {
      @Override
      public List<StudyEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "study_timestamp");
          final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "study_event_value");
          final List<StudyEvent> _result = new ArrayList<StudyEvent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final StudyEvent _item_1;
            final String _tmpStudyId;
            if (_cursor.isNull(_cursorIndexOfStudyId)) {
              _tmpStudyId = null;
            } else {
              _tmpStudyId = _cursor.getString(_cursorIndexOfStudyId);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpEventValue;
            if (_cursor.isNull(_cursorIndexOfEventValue)) {
              _tmpEventValue = null;
            } else {
              _tmpEventValue = _cursor.getString(_cursorIndexOfEventValue);
            }
            _item_1 = new StudyEvent(_tmpStudyId,_tmpTimestamp,_tmpEventValue);
            _item_1.setId(_cursor.getInt(_cursorIndexOfId));
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Combines the single-study filter with the half-open window (studyTimeStart, studyTimeEnd];
  // three slots are reserved in the order id, start, end.
  @Override
  public LiveData<List<StudyEvent>> getStudyEvents(final String studyId,
      final long studyTimeStart, final long studyTimeEnd) {
    final String _sql = "SELECT * from study_event_table  WHERE study_id == ? AND study_timestamp > ? AND study_timestamp <= ? ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (studyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, studyId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, studyTimeStart);
    _argIndex = 3;
    _statement.bindLong(_argIndex, studyTimeEnd);
    return __db.getInvalidationTracker().createLiveData(new String[]{"study_event_table"}, false, new Callable<List<StudyEvent>>() {
      @Override
      public List<StudyEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "study_timestamp");
          final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "study_event_value");
          final List<StudyEvent> _result = new ArrayList<StudyEvent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final StudyEvent _item;
            final String _tmpStudyId;
            if (_cursor.isNull(_cursorIndexOfStudyId)) {
              _tmpStudyId = null;
            } else {
              _tmpStudyId = _cursor.getString(_cursorIndexOfStudyId);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpEventValue;
            if (_cursor.isNull(_cursorIndexOfEventValue)) {
              _tmpEventValue = null;
            } else {
              _tmpEventValue = _cursor.getString(_cursorIndexOfEventValue);
            }
            _item = new StudyEvent(_tmpStudyId,_tmpTimestamp,_tmpEventValue);
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The id placeholders come first and the two timestamps after them. With 3 ids the SQL holds
  // five placeholders: ids at 1 to 3, start at 4, end at 5.
  @Override
  public LiveData<List<StudyEvent>> getStudyEvents(final List<String> studyIds,
      final long studyTimeStart, final long studyTimeEnd) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * from study_event_table  WHERE study_id IN (");
    final int _inputSize = studyIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND study_timestamp > ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND study_timestamp <= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ORDER BY id DESC");
    final String _sql = _stringBuilder.toString();
    // Number of ids plus one slot for each timestamp bound.
    final int _argCount = 0 + _inputSize + 1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : studyIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Timestamp positions are computed from the list size, not from the loop counter, so they stay
    // right even if the loop above changes.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, studyTimeStart);
    _argIndex = 2 + _inputSize;
    _statement.bindLong(_argIndex, studyTimeEnd);
    return __db.getInvalidationTracker().createLiveData(new String[]{"study_event_table"}, false, new Callable<List<StudyEvent>>() {
      @Override
      public List<StudyEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "study_timestamp");
          final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "study_event_value");
          final List<StudyEvent> _result = new ArrayList<StudyEvent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final StudyEvent _item_1;
            final String _tmpStudyId;
            if (_cursor.isNull(_cursorIndexOfStudyId)) {
              _tmpStudyId = null;
            } else {
              _tmpStudyId = _cursor.getString(_cursorIndexOfStudyId);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpEventValue;
            if (_cursor.isNull(_cursorIndexOfEventValue)) {
              _tmpEventValue = null;
            } else {
              _tmpEventValue = _cursor.getString(_cursorIndexOfEventValue);
            }
            _item_1 = new StudyEvent(_tmpStudyId,_tmpTimestamp,_tmpEventValue);
            _item_1.setId(_cursor.getInt(_cursorIndexOfId));
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Events from any study in (studyTimeStart, studyTimeEnd], highest id first, refreshed on every
  // change to study_event_table.
  @Override
  public LiveData<List<StudyEvent>> getStudyEvents(final long studyTimeStart,
      final long studyTimeEnd) {
    final String _sql = "SELECT * from study_event_table  WHERE study_timestamp > ? AND study_timestamp <= ? ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, studyTimeStart);
    _argIndex = 2;
    _statement.bindLong(_argIndex, studyTimeEnd);
    return __db.getInvalidationTracker().createLiveData(new String[]{"study_event_table"}, false, new Callable<List<StudyEvent>>() {
      @Override
      public List<StudyEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "study_timestamp");
          final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "study_event_value");
          final List<StudyEvent> _result = new ArrayList<StudyEvent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final StudyEvent _item;
            final String _tmpStudyId;
            if (_cursor.isNull(_cursorIndexOfStudyId)) {
              _tmpStudyId = null;
            } else {
              _tmpStudyId = _cursor.getString(_cursorIndexOfStudyId);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpEventValue;
            if (_cursor.isNull(_cursorIndexOfEventValue)) {
              _tmpEventValue = null;
            } else {
              _tmpEventValue = _cursor.getString(_cursorIndexOfEventValue);
            }
            _item = new StudyEvent(_tmpStudyId,_tmpTimestamp,_tmpEventValue);
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking form of the single-study read: it runs the query on the calling thread and returns
  // the list at once, with no observation of later changes.
  @Override
  public List<StudyEvent> getStudyEventsStatic(final String studyId) {
    final String _sql = "SELECT * from study_event_table  WHERE study_id == ? ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (studyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, studyId);
    }
    // Rejects calls from inside a suspending transaction before the blocking read starts.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "study_timestamp");
      final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "study_event_value");
      final List<StudyEvent> _result = new ArrayList<StudyEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StudyEvent _item;
        final String _tmpStudyId;
        if (_cursor.isNull(_cursorIndexOfStudyId)) {
          _tmpStudyId = null;
        } else {
          _tmpStudyId = _cursor.getString(_cursorIndexOfStudyId);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpEventValue;
        if (_cursor.isNull(_cursorIndexOfEventValue)) {
          _tmpEventValue = null;
        } else {
          _tmpEventValue = _cursor.getString(_cursorIndexOfEventValue);
        }
        _item = new StudyEvent(_tmpStudyId,_tmpTimestamp,_tmpEventValue);
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Unlike the LiveData forms, the pooled query is released right after the one read, because
      // it will never be run again.
      _statement.release();
    }
  }

  // Blocking read of one study's events in (studyTimeStart, studyTimeEnd]; with equal start and
  // end the result is always empty.
  @Override
  public List<StudyEvent> getStudyEventsStatic(final String studyId, final long studyTimeStart,
      final long studyTimeEnd) {
    final String _sql = "SELECT * from study_event_table  WHERE study_id == ? AND study_timestamp > ? AND study_timestamp <= ? ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (studyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, studyId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, studyTimeStart);
    _argIndex = 3;
    _statement.bindLong(_argIndex, studyTimeEnd);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "study_timestamp");
      final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "study_event_value");
      final List<StudyEvent> _result = new ArrayList<StudyEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StudyEvent _item;
        final String _tmpStudyId;
        if (_cursor.isNull(_cursorIndexOfStudyId)) {
          _tmpStudyId = null;
        } else {
          _tmpStudyId = _cursor.getString(_cursorIndexOfStudyId);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpEventValue;
        if (_cursor.isNull(_cursorIndexOfEventValue)) {
          _tmpEventValue = null;
        } else {
          _tmpEventValue = _cursor.getString(_cursorIndexOfEventValue);
        }
        _item = new StudyEvent(_tmpStudyId,_tmpTimestamp,_tmpEventValue);
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Blocking form of the multi-id, time-window read; placeholders are laid out as ids first, then
  // start, then end, exactly as in the LiveData variant.
  @Override
  public List<StudyEvent> getStudyEventsStatic(final List<String> studyIds, final long studyTimeStart,
      final long studyTimeEnd) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * from study_event_table  WHERE study_id IN (");
    final int _inputSize = studyIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND study_timestamp > ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND study_timestamp <= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ORDER BY id DESC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize + 1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : studyIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, studyTimeStart);
    _argIndex = 2 + _inputSize;
    _statement.bindLong(_argIndex, studyTimeEnd);
    // The assertion follows binding, so building and binding the statement happens even when the
    // call is then rejected.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "study_timestamp");
      final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "study_event_value");
      final List<StudyEvent> _result = new ArrayList<StudyEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StudyEvent _item_1;
        final String _tmpStudyId;
        if (_cursor.isNull(_cursorIndexOfStudyId)) {
          _tmpStudyId = null;
        } else {
          _tmpStudyId = _cursor.getString(_cursorIndexOfStudyId);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpEventValue;
        if (_cursor.isNull(_cursorIndexOfEventValue)) {
          _tmpEventValue = null;
        } else {
          _tmpEventValue = _cursor.getString(_cursorIndexOfEventValue);
        }
        _item_1 = new StudyEvent(_tmpStudyId,_tmpTimestamp,_tmpEventValue);
        _item_1.setId(_cursor.getInt(_cursorIndexOfId));
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns a future for events in (studyTimeStart, studyTimeEnd]; the query runs on Room's
  // executor rather than the calling thread.
  @Override
  public ListenableFuture<List<StudyEvent>> getStudyEventsFuture(final long studyTimeStart,
      final long studyTimeEnd) {
    final String _sql = "SELECT * from study_event_table  WHERE study_timestamp > ? AND study_timestamp <= ? ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, studyTimeStart);
    _argIndex = 2;
    _statement.bindLong(_argIndex, studyTimeEnd);
    // This signal is passed to both the query and the future, so cancelling the future can stop a
    // query that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing the query with releaseQuery set to true lets Room return it to the pool once the
    // future completes, so this callable does not release it itself.
    return GuavaRoom.createListenableFuture(__db, false, new Callable<List<StudyEvent>>() {
      @Override
      public List<StudyEvent> call() throws Exception {
        // Unlike the LiveData reads, the cursor is opened with the cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "study_timestamp");
          final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "study_event_value");
          final List<StudyEvent> _result = new ArrayList<StudyEvent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final StudyEvent _item;
            final String _tmpStudyId;
            if (_cursor.isNull(_cursorIndexOfStudyId)) {
              _tmpStudyId = null;
            } else {
              _tmpStudyId = _cursor.getString(_cursorIndexOfStudyId);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpEventValue;
            if (_cursor.isNull(_cursorIndexOfEventValue)) {
              _tmpEventValue = null;
            } else {
              _tmpEventValue = _cursor.getString(_cursorIndexOfEventValue);
            }
            _item = new StudyEvent(_tmpStudyId,_tmpTimestamp,_tmpEventValue);
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    }, _statement, true, _cancellationSignal);
  }

  // Blocking count of event rows. COUNT(id) skips rows whose id is NULL and always yields one row,
  // so the fallback 0 only applies if the cursor is unexpectedly empty.
  @Override
  public int getStudyEventCount() {
    final String _sql = "SELECT COUNT(id) from study_event_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // All studies in ascending id order, as LiveData refreshed on any write to study_table but not
  // on writes to study_event_table.
  @Override
  public LiveData<List<Study>> getStudies() {
    final String _sql = "SELECT * from study_table ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"study_table"}, false, new Callable<List<Study>>() {
      @Override
      public List<Study> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_id");
          final int _cursorIndexOfStudyName = CursorUtil.getColumnIndexOrThrow(_cursor, "study_name");
          final int _cursorIndexOfStudyInputs = CursorUtil.getColumnIndexOrThrow(_cursor, "study_inputs");
          final List<Study> _result = new ArrayList<Study>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Study _item;
            final String _tmpStudyId;
            if (_cursor.isNull(_cursorIndexOfStudyId)) {
              _tmpStudyId = null;
            } else {
              _tmpStudyId = _cursor.getString(_cursorIndexOfStudyId);
            }
            final String _tmpStudyName;
            if (_cursor.isNull(_cursorIndexOfStudyName)) {
              _tmpStudyName = null;
            } else {
              _tmpStudyName = _cursor.getString(_cursorIndexOfStudyName);
            }
            // Study is built from its id and name; the primary key and the inputs list are set
            // afterwards.
            _item = new Study(_tmpStudyId,_tmpStudyName);
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            final ArrayList<String> _tmpStudyInputs;
            final String _tmp;
            // A NULL study_inputs column is passed to Converters.fromString as null, so that
            // method decides what list, if any, the study gets.
            if (_cursor.isNull(_cursorIndexOfStudyInputs)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfStudyInputs);
            }
            // Reverses the flattening done by Converters.fromArrayList in the study insertion
            // adapter.
            _tmpStudyInputs = Converters.fromString(_tmp);
            _item.setStudyInputs(_tmpStudyInputs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking lookup that compares the id column with the given string and returns every matching
  // row as a list, which is empty when none match; a null argument binds NULL and matches nothing.
  @Override
  public List<Study> getStudy(final String studyId) {
    // Filters on id, the key column, not on study_id.
    final String _sql = "SELECT * FROM study_table WHERE id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (studyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, studyId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_id");
      final int _cursorIndexOfStudyName = CursorUtil.getColumnIndexOrThrow(_cursor, "study_name");
      final int _cursorIndexOfStudyInputs = CursorUtil.getColumnIndexOrThrow(_cursor, "study_inputs");
      // The result can hold several rows, so callers take the first element themselves when they
      // expect one.
      final List<Study> _result = new ArrayList<Study>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Study _item;
        final String _tmpStudyId;
        if (_cursor.isNull(_cursorIndexOfStudyId)) {
          _tmpStudyId = null;
        } else {
          _tmpStudyId = _cursor.getString(_cursorIndexOfStudyId);
        }
        final String _tmpStudyName;
        if (_cursor.isNull(_cursorIndexOfStudyName)) {
          _tmpStudyName = null;
        } else {
          _tmpStudyName = _cursor.getString(_cursorIndexOfStudyName);
        }
        _item = new Study(_tmpStudyId,_tmpStudyName);
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        final ArrayList<String> _tmpStudyInputs;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfStudyInputs)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfStudyInputs);
        }
        _tmpStudyInputs = Converters.fromString(_tmp);
        _item.setStudyInputs(_tmpStudyInputs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Deletes events for several studies at once; the statement is compiled for each call, because
  // the number of IN placeholders changes with the list size and cannot share one cached SQL text.
  @Override
  public void deleteStudyEvents(final List<String> studyId) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM study_event_table WHERE study_id IN (");
    // studyId must be non-null; each element gets one placeholder, bound in list order from index
    // 1.
    final int _inputSize = studyId.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ");
    final String _sql = _stringBuilder.toString();
    // compileStatement is called before the transaction begins, and the compiled statement is not
    // returned to any cache.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : studyId) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // All matching rows are removed in one transaction, so either every listed study loses its
    // events or none does.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Multi-study delete restricted to (studyTimeStart, studyTimeEnd]; with ids ["a", "b"] the
  // timestamps are bound at positions 3 and 4.
  @Override
  public void deleteStudyEvents(final List<String> studyId, final long studyTimeStart,
      final long studyTimeEnd) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM study_event_table WHERE study_id IN (");
    final int _inputSize = studyId.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND study_timestamp > ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND study_timestamp <= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : studyId) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Positions after the id list are derived from its size, matching the two trailing
    // placeholders appended to the SQL.
    _argIndex = 1 + _inputSize;
    _stmt.bindLong(_argIndex, studyTimeStart);
    _argIndex = 2 + _inputSize;
    _stmt.bindLong(_argIndex, studyTimeEnd);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Lists converter classes the database must supply at runtime; it is empty because Converters is
  // only called through static methods here.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
