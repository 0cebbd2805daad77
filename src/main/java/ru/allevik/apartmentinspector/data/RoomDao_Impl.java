/*
 * Maps rooms-table rows to and from RoomEntity objects through SQLite, exposing suspending writes
 * and reads plus Flows that re-query whenever the rooms table changes. Three adapters built once
 * in the constructor hold the write SQL; insert, delete and update each run their adapter inside a
 * transaction on the shared database. Every read binds its parameter into a pooled
 * RoomSQLiteQuery, walks the cursor by column name and builds RoomEntity objects in the fixed
 * 23-argument constructor order. One-shot reads release their query when the call finishes, while
 * the Flow readers keep it until the callable itself is finalized, because the Flow may run it
 * many times.
 */
package ru.allevik.apartmentinspector.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements RoomDao on top of one RoomDatabase; all statements here target the single rooms
 * table, so that table name is the only one the Flow readers watch for changes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomDao_Impl implements RoomDao {
  // Database that owns the connection and transactions; every adapter and every query in this
  // class runs against it, so all DAO calls share its locking and invalidation tracking.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement and fills all 23 columns from a RoomEntity; used only by
  // insert.
  private final EntityInsertionAdapter<RoomEntity> __insertionAdapterOfRoomEntity;

  // Holds the DELETE-by-id statement; only the entity's id matters to it, the other fields are
  // never read.
  private final EntityDeletionOrUpdateAdapter<RoomEntity> __deletionAdapterOfRoomEntity;

  // Holds the full-row UPDATE statement, whose bind writes 24 parameters: the 23 columns followed
  // by the id again for the WHERE clause.
  private final EntityDeletionOrUpdateAdapter<RoomEntity> __updateAdapterOfRoomEntity;

  // Builds the three write adapters against the given database; no query runs here, the SQL is
  // only prepared when an adapter is first used.
  public RoomDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The column list in createQuery and the positions in bind must stay in the same order,
    // because parameters are matched purely by index; adding a column means updating both places.
    this.__insertionAdapterOfRoomEntity = new EntityInsertionAdapter<RoomEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL before it reaches the table, so an unsaved
        // entity with id 0 is stored under a key chosen by the database, and insertAndReturnId
        // later reports that key. OR REPLACE means an entity whose nonzero id already exists
        // overwrites that row instead of failing: inserting id 5 twice leaves one row with the
        // second set of values.
        return "INSERT OR REPLACE INTO `rooms` (`id`,`objectId`,`name`,`orderIndex`,`perimeter`,`area`,`height`,`doorOpeningArea`,`windowOpeningArea`,`doorCount`,`windowCount`,`bathCount`,`sinkCount`,`toiletCount`,`mixerCount`,`lampCount`,`socketCount`,`customOpenings`,`doorWidth`,`doorHeight`,`windowWidth`,`windowHeight`,`uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one entity into parameters 1 to 23; each nullable field becomes SQL NULL when its
      // getter returns null, and primitive fields are always bound.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final RoomEntity entity) {
        // Bound even when zero; the nullif in the SQL, not this code, is what converts the zero.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getObjectId());
        // A null name is stored as SQL NULL rather than an empty string, and the readers give it
        // back as null.
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        // orderIndex has no null branch, so every row gets a concrete position value.
        statement.bindLong(4, entity.getOrderIndex());
        // Each measurement is a boxed Double; the null test must come before bindDouble, since
        // unboxing a null would throw NullPointerException.
        if (entity.getPerimeter() == null) {
          statement.bindNull(5);
        } else {
          statement.bindDouble(5, entity.getPerimeter());
        }
        if (entity.getArea() == null) {
          statement.bindNull(6);
        } else {
          statement.bindDouble(6, entity.getArea());
        }
        if (entity.getHeight() == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.getHeight());
        }
        if (entity.getDoorOpeningArea() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getDoorOpeningArea());
        }
        if (entity.getWindowOpeningArea() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getWindowOpeningArea());
        }
        // Counts are boxed Integers widened to long for bindLong; a null count stays NULL so "not
        // entered" differs from 0.
        if (entity.getDoorCount() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getDoorCount());
        }
        if (entity.getWindowCount() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getWindowCount());
        }
        if (entity.getBathCount() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getBathCount());
        }
        if (entity.getSinkCount() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getSinkCount());
        }
        if (entity.getToiletCount() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getToiletCount());
        }
        if (entity.getMixerCount() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getMixerCount());
        }
        if (entity.getLampCount() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getLampCount());
        }
        if (entity.getSocketCount() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getSocketCount());
        }
        // SQLite has no boolean column type, so the flag is stored as 1 for true and 0 for false;
        // the readers treat any nonzero value as true.
        final int _tmp = entity.getCustomOpenings() ? 1 : 0;
        statement.bindLong(18, _tmp);
        if (entity.getDoorWidth() == null) {
          statement.bindNull(19);
        } else {
          statement.bindDouble(19, entity.getDoorWidth());
        }
        if (entity.getDoorHeight() == null) {
          statement.bindNull(20);
        } else {
          statement.bindDouble(20, entity.getDoorHeight());
        }
        if (entity.getWindowWidth() == null) {
          statement.bindNull(21);
        } else {
          statement.bindDouble(21, entity.getWindowWidth());
        }
        if (entity.getWindowHeight() == null) {
          statement.bindNull(22);
        } else {
          statement.bindDouble(22, entity.getWindowHeight());
        }
        // uuid is the last column and parameter 23, matching its position at the end of the column
        // list.
        if (entity.getUuid() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getUuid());
        }
      }
    };
    // Adapter for delete; its WHERE clause uses only the primary key.
    this.__deletionAdapterOfRoomEntity = new EntityDeletionOrUpdateAdapter<RoomEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A row is matched by id alone, so deleting an entity whose other fields are stale still
        // removes the stored row; an id with no row deletes nothing and raises no error.
        return "DELETE FROM `rooms` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final RoomEntity entity) {
        // Parameter 1 is the only placeholder, so only getId is read.
        statement.bindLong(1, entity.getId());
      }
    };
    // Adapter for update; it rewrites every column of the row whose id equals the entity's id.
    this.__updateAdapterOfRoomEntity = new EntityDeletionOrUpdateAdapter<RoomEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation fail the statement and throw, which leaves the
        // surrounding transaction unmarked so it rolls back. If no row has the given id, nothing
        // is written and no row is created; unlike insert, update never adds rows.
        return "UPDATE OR ABORT `rooms` SET `id` = ?,`objectId` = ?,`name` = ?,`orderIndex` = ?,`perimeter` = ?,`area` = ?,`height` = ?,`doorOpeningArea` = ?,`windowOpeningArea` = ?,`doorCount` = ?,`windowCount` = ?,`bathCount` = ?,`sinkCount` = ?,`toiletCount` = ?,`mixerCount` = ?,`lampCount` = ?,`socketCount` = ?,`customOpenings` = ?,`doorWidth` = ?,`doorHeight` = ?,`windowWidth` = ?,`windowHeight` = ?,`uuid` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final RoomEntity entity) {
        // Parameter 1 sets the id column to the same value used in the WHERE clause, so the key
        // itself never changes through this statement.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getObjectId());
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        statement.bindLong(4, entity.getOrderIndex());
        if (entity.getPerimeter() == null) {
          statement.bindNull(5);
        } else {
          statement.bindDouble(5, entity.getPerimeter());
        }
        if (entity.getArea() == null) {
          statement.bindNull(6);
        } else {
          statement.bindDouble(6, entity.getArea());
        }
        if (entity.getHeight() == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.getHeight());
        }
        if (entity.getDoorOpeningArea() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getDoorOpeningArea());
        }
        if (entity.getWindowOpeningArea() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getWindowOpeningArea());
        }
        if (entity.getDoorCount() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getDoorCount());
        }
        if (entity.getWindowCount() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getWindowCount());
        }
        if (entity.getBathCount() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getBathCount());
        }
        if (entity.getSinkCount() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getSinkCount());
        }
        if (entity.getToiletCount() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getToiletCount());
        }
        if (entity.getMixerCount() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getMixerCount());
        }
        if (entity.getLampCount() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getLampCount());
        }
        if (entity.getSocketCount() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getSocketCount());
        }
        // Same 1/0 encoding as the insert adapter, so a row written by either path reads back
        // identically.
        final int _tmp = entity.getCustomOpenings() ? 1 : 0;
        statement.bindLong(18, _tmp);
        if (entity.getDoorWidth() == null) {
          statement.bindNull(19);
        } else {
          statement.bindDouble(19, entity.getDoorWidth());
        }
        if (entity.getDoorHeight() == null) {
          statement.bindNull(20);
        } else {
          statement.bindDouble(20, entity.getDoorHeight());
        }
        if (entity.getWindowWidth() == null) {
          statement.bindNull(21);
        } else {
          statement.bindDouble(21, entity.getWindowWidth());
        }
        if (entity.getWindowHeight() == null) {
          statement.bindNull(22);
        } else {
          statement.bindDouble(22, entity.getWindowHeight());
        }
        if (entity.getUuid() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getUuid());
        }
        // Parameter 24 is the WHERE id; it is the same getId value as parameter 1. Example: an
        // entity with id 7 becomes SET id = 7 ... WHERE id = 7.
        statement.bindLong(24, entity.getId());
      }
    };
  }

  // Suspends until the row is written and resumes with the row id that insertAndReturnId reports,
  // which is the key the database assigned when the entity's id was 0.
  @Override
  public Object insert(final RoomEntity room, final Continuation<? super Long> $completion) {
    // The true flag asks Room to run the callable on its transaction executor, off the caller's
    // thread; the Callable is what runs there and its return value becomes the coroutine's result.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The explicit begin, mark-successful, end sequence makes the write all-or-nothing; if
        // insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction rolls
        // the insert back.
        __db.beginTransaction();
        try {
          // Binds the entity through the insertion adapter's bind, executes the INSERT OR REPLACE,
          // and returns the new row id as a Long.
          final Long _result = __insertionAdapterOfRoomEntity.insertAndReturnId(room);
          // Must run after the write and before endTransaction; calling it earlier would commit
          // even if the write had failed.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // In finally so the transaction is always closed, committed or rolled back, even when
          // the insert throws.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the row with the entity's id inside a transaction and resumes with Unit; a missing row
  // is not reported as an error.
  @Override
  public Object delete(final RoomEntity room, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the id and executes the DELETE; the count of affected rows it returns is
          // not used here.
          __deletionAdapterOfRoomEntity.handle(room);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Rewrites the stored row that has the entity's id, in a transaction that rolls back if the
  // UPDATE OR ABORT throws, and resumes with Unit.
  @Override
  public Object update(final RoomEntity room, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The affected-row count from handle is discarded, so callers cannot tell whether any
          // row matched.
          __updateAdapterOfRoomEntity.handle(room);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns a Flow that emits the full, ordered list of rooms for one object, and emits a fresh
  // list every time any write touches the rooms table, even rows of other objects.
  @Override
  public Flow<List<RoomEntity>> observeByObject(final long objectId) {
    // ORDER BY orderIndex ASC fixes list order; rows with equal orderIndex come back in whatever
    // order SQLite chooses.
    final String _sql = "SELECT * FROM rooms WHERE objectId = ? ORDER BY orderIndex ASC";
    // The query is taken from Room's pool with room for one argument and bound right away; it is
    // reused for every emission of the Flow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, objectId);
    // The false flag runs the read outside a transaction; the table array lists rooms, so Room's
    // invalidation tracker re-runs the callable when rooms changes.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"rooms"}, new Callable<List<RoomEntity>>() {
      @Override
      @NonNull
      public List<RoomEntity> call() throws Exception {
        // Executes the bound query; each Flow emission opens its own cursor here and closes it in
        // the finally below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query instead of assumed from SELECT
          // *; getColumnIndexOrThrow throws if the table lacks one of the expected columns.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfOrderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "orderIndex");
          final int _cursorIndexOfPerimeter = CursorUtil.getColumnIndexOrThrow(_cursor, "perimeter");
          final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfDoorOpeningArea = CursorUtil.getColumnIndexOrThrow(_cursor, "doorOpeningArea");
          final int _cursorIndexOfWindowOpeningArea = CursorUtil.getColumnIndexOrThrow(_cursor, "windowOpeningArea");
          final int _cursorIndexOfDoorCount = CursorUtil.getColumnIndexOrThrow(_cursor, "doorCount");
          final int _cursorIndexOfWindowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "windowCount");
          final int _cursorIndexOfBathCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bathCount");
          final int _cursorIndexOfSinkCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sinkCount");
          final int _cursorIndexOfToiletCount = CursorUtil.getColumnIndexOrThrow(_cursor, "toiletCount");
          final int _cursorIndexOfMixerCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mixerCount");
          final int _cursorIndexOfLampCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lampCount");
          final int _cursorIndexOfSocketCount = CursorUtil.getColumnIndexOrThrow(_cursor, "socketCount");
          final int _cursorIndexOfCustomOpenings = CursorUtil.getColumnIndexOrThrow(_cursor, "customOpenings");
          final int _cursorIndexOfDoorWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "doorWidth");
          final int _cursorIndexOfDoorHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "doorHeight");
          final int _cursorIndexOfWindowWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "windowWidth");
          final int _cursorIndexOfWindowHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "windowHeight");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          // Capacity is the row count so the list never resizes; with no matching rooms it is an
          // empty list, never null.
          final List<RoomEntity> _result = new ArrayList<RoomEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits every row exactly once and
          // does nothing when the cursor is empty.
          while (_cursor.moveToNext()) {
            final RoomEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpObjectId;
            _tmpObjectId = _cursor.getLong(_cursorIndexOfObjectId);
            final String _tmpName;
            // The isNull test keeps a stored NULL name as null instead of whatever getString would
            // give.
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpOrderIndex;
            // Read without a null check, mirroring the write side, which always stores a value
            // here.
            _tmpOrderIndex = _cursor.getInt(_cursorIndexOfOrderIndex);
            final Double _tmpPerimeter;
            // Measurements are read through isNull first so an absent value comes back as null
            // rather than 0.0; a stored 0.0 stays 0.0.
            if (_cursor.isNull(_cursorIndexOfPerimeter)) {
              _tmpPerimeter = null;
            } else {
              _tmpPerimeter = _cursor.getDouble(_cursorIndexOfPerimeter);
            }
            final Double _tmpArea;
            if (_cursor.isNull(_cursorIndexOfArea)) {
              _tmpArea = null;
            } else {
              _tmpArea = _cursor.getDouble(_cursorIndexOfArea);
            }
            final Double _tmpHeight;
            if (_cursor.isNull(_cursorIndexOfHeight)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getDouble(_cursorIndexOfHeight);
            }
            final Double _tmpDoorOpeningArea;
            if (_cursor.isNull(_cursorIndexOfDoorOpeningArea)) {
              _tmpDoorOpeningArea = null;
            } else {
              _tmpDoorOpeningArea = _cursor.getDouble(_cursorIndexOfDoorOpeningArea);
            }
            final Double _tmpWindowOpeningArea;
            if (_cursor.isNull(_cursorIndexOfWindowOpeningArea)) {
              _tmpWindowOpeningArea = null;
            } else {
              _tmpWindowOpeningArea = _cursor.getDouble(_cursorIndexOfWindowOpeningArea);
            }
            // Counts come back as boxed Integers; isNull separates "never entered" (null) from an
            // explicit zero.
            final Integer _tmpDoorCount;
            if (_cursor.isNull(_cursorIndexOfDoorCount)) {
              _tmpDoorCount = null;
            } else {
              _tmpDoorCount = _cursor.getInt(_cursorIndexOfDoorCount);
            }
            final Integer _tmpWindowCount;
            if (_cursor.isNull(_cursorIndexOfWindowCount)) {
              _tmpWindowCount = null;
            } else {
              _tmpWindowCount = _cursor.getInt(_cursorIndexOfWindowCount);
            }
            final Integer _tmpBathCount;
            if (_cursor.isNull(_cursorIndexOfBathCount)) {
              _tmpBathCount = null;
            } else {
              _tmpBathCount = _cursor.getInt(_cursorIndexOfBathCount);
            }
            final Integer _tmpSinkCount;
            if (_cursor.isNull(_cursorIndexOfSinkCount)) {
              _tmpSinkCount = null;
            } else {
              _tmpSinkCount = _cursor.getInt(_cursorIndexOfSinkCount);
            }
            final Integer _tmpToiletCount;
            if (_cursor.isNull(_cursorIndexOfToiletCount)) {
              _tmpToiletCount = null;
            } else {
              _tmpToiletCount = _cursor.getInt(_cursorIndexOfToiletCount);
            }
            final Integer _tmpMixerCount;
            if (_cursor.isNull(_cursorIndexOfMixerCount)) {
              _tmpMixerCount = null;
            } else {
              _tmpMixerCount = _cursor.getInt(_cursorIndexOfMixerCount);
            }
            final Integer _tmpLampCount;
            if (_cursor.isNull(_cursorIndexOfLampCount)) {
              _tmpLampCount = null;
            } else {
              _tmpLampCount = _cursor.getInt(_cursorIndexOfLampCount);
            }
            final Integer _tmpSocketCount;
            if (_cursor.isNull(_cursorIndexOfSocketCount)) {
              _tmpSocketCount = null;
            } else {
              _tmpSocketCount = _cursor.getInt(_cursorIndexOfSocketCount);
            }
            final boolean _tmpCustomOpenings;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCustomOpenings);
            // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
            _tmpCustomOpenings = _tmp != 0;
            final Double _tmpDoorWidth;
            if (_cursor.isNull(_cursorIndexOfDoorWidth)) {
              _tmpDoorWidth = null;
            } else {
              _tmpDoorWidth = _cursor.getDouble(_cursorIndexOfDoorWidth);
            }
            final Double _tmpDoorHeight;
            if (_cursor.isNull(_cursorIndexOfDoorHeight)) {
              _tmpDoorHeight = null;
            } else {
              _tmpDoorHeight = _cursor.getDouble(_cursorIndexOfDoorHeight);
            }
            final Double _tmpWindowWidth;
            if (_cursor.isNull(_cursorIndexOfWindowWidth)) {
              _tmpWindowWidth = null;
            } else {
              _tmpWindowWidth = _cursor.getDouble(_cursorIndexOfWindowWidth);
            }
            final Double _tmpWindowHeight;
            if (_cursor.isNull(_cursorIndexOfWindowHeight)) {
              _tmpWindowHeight = null;
            } else {
              _tmpWindowHeight = _cursor.getDouble(_cursorIndexOfWindowHeight);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            // Arguments must follow RoomEntity's constructor parameter order; the locals are named
            // after the columns, so a reordered constructor would need this call changed in all
            // four readers.
            _item = new RoomEntity(_tmpId,_tmpObjectId,_tmpName,_tmpOrderIndex,_tmpPerimeter,_tmpArea,_tmpHeight,_tmpDoorOpeningArea,_tmpWindowOpeningArea,_tmpDoorCount,_tmpWindowCount,_tmpBathCount,_tmpSinkCount,_tmpToiletCount,_tmpMixerCount,_tmpLampCount,_tmpSocketCount,_tmpCustomOpenings,_tmpDoorWidth,_tmpDoorHeight,_tmpWindowWidth,_tmpWindowHeight,_tmpUuid);
            _result.add(_item);
          }
          // The list reflects the table at the moment this emission queried it; later writes
          // produce a new list in a new emission.
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a column lookup throws.
          _cursor.close();
        }
      }

      // The pooled query cannot be released after call because the Flow re-runs call on each table
      // change; it goes back to the pool only when this callable object is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a Flow of the single room with the given id, re-emitted on every rooms-table change;
  // the emitted value is null while no such row exists, for example after a delete.
  @Override
  public Flow<RoomEntity> observeById(final long id) {
    final String _sql = "SELECT * FROM rooms WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The callable is marked Nullable because a missing row yields null rather than an exception.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"rooms"}, new Callable<RoomEntity>() {
      @Override
      @Nullable
      public RoomEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Same name-based column lookup as the list reader; a schema missing any of these
          // columns makes every emission throw.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfOrderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "orderIndex");
          final int _cursorIndexOfPerimeter = CursorUtil.getColumnIndexOrThrow(_cursor, "perimeter");
          final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfDoorOpeningArea = CursorUtil.getColumnIndexOrThrow(_cursor, "doorOpeningArea");
          final int _cursorIndexOfWindowOpeningArea = CursorUtil.getColumnIndexOrThrow(_cursor, "windowOpeningArea");
          final int _cursorIndexOfDoorCount = CursorUtil.getColumnIndexOrThrow(_cursor, "doorCount");
          final int _cursorIndexOfWindowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "windowCount");
          final int _cursorIndexOfBathCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bathCount");
          final int _cursorIndexOfSinkCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sinkCount");
          final int _cursorIndexOfToiletCount = CursorUtil.getColumnIndexOrThrow(_cursor, "toiletCount");
          final int _cursorIndexOfMixerCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mixerCount");
          final int _cursorIndexOfLampCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lampCount");
          final int _cursorIndexOfSocketCount = CursorUtil.getColumnIndexOrThrow(_cursor, "socketCount");
          final int _cursorIndexOfCustomOpenings = CursorUtil.getColumnIndexOrThrow(_cursor, "customOpenings");
          final int _cursorIndexOfDoorWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "doorWidth");
          final int _cursorIndexOfDoorHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "doorHeight");
          final int _cursorIndexOfWindowWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "windowWidth");
          final int _cursorIndexOfWindowHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "windowHeight");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final RoomEntity _result;
          // moveToFirst reads only the first row; since id is matched exactly, at most one row is
          // expected, and false means no row has that id.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpObjectId;
            _tmpObjectId = _cursor.getLong(_cursorIndexOfObjectId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpOrderIndex;
            _tmpOrderIndex = _cursor.getInt(_cursorIndexOfOrderIndex);
            final Double _tmpPerimeter;
            if (_cursor.isNull(_cursorIndexOfPerimeter)) {
              _tmpPerimeter = null;
            } else {
              _tmpPerimeter = _cursor.getDouble(_cursorIndexOfPerimeter);
            }
            final Double _tmpArea;
            if (_cursor.isNull(_cursorIndexOfArea)) {
              _tmpArea = null;
            } else {
              _tmpArea = _cursor.getDouble(_cursorIndexOfArea);
            }
            final Double _tmpHeight;
            if (_cursor.isNull(_cursorIndexOfHeight)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getDouble(_cursorIndexOfHeight);
            }
            final Double _tmpDoorOpeningArea;
            if (_cursor.isNull(_cursorIndexOfDoorOpeningArea)) {
              _tmpDoorOpeningArea = null;
            } else {
              _tmpDoorOpeningArea = _cursor.getDouble(_cursorIndexOfDoorOpeningArea);
            }
            final Double _tmpWindowOpeningArea;
            if (_cursor.isNull(_cursorIndexOfWindowOpeningArea)) {
              _tmpWindowOpeningArea = null;
            } else {
              _tmpWindowOpeningArea = _cursor.getDouble(_cursorIndexOfWindowOpeningArea);
            }
            final Integer _tmpDoorCount;
            if (_cursor.isNull(_cursorIndexOfDoorCount)) {
              _tmpDoorCount = null;
            } else {
              _tmpDoorCount = _cursor.getInt(_cursorIndexOfDoorCount);
            }
            final Integer _tmpWindowCount;
            if (_cursor.isNull(_cursorIndexOfWindowCount)) {
              _tmpWindowCount = null;
            } else {
              _tmpWindowCount = _cursor.getInt(_cursorIndexOfWindowCount);
            }
            final Integer _tmpBathCount;
            if (_cursor.isNull(_cursorIndexOfBathCount)) {
              _tmpBathCount = null;
            } else {
              _tmpBathCount = _cursor.getInt(_cursorIndexOfBathCount);
            }
            final Integer _tmpSinkCount;
            if (_cursor.isNull(_cursorIndexOfSinkCount)) {
              _tmpSinkCount = null;
            } else {
              _tmpSinkCount = _cursor.getInt(_cursorIndexOfSinkCount);
            }
            final Integer _tmpToiletCount;
            if (_cursor.isNull(_cursorIndexOfToiletCount)) {
              _tmpToiletCount = null;
            } else {
              _tmpToiletCount = _cursor.getInt(_cursorIndexOfToiletCount);
            }
            final Integer _tmpMixerCount;
            if (_cursor.isNull(_cursorIndexOfMixerCount)) {
              _tmpMixerCount = null;
            } else {
              _tmpMixerCount = _cursor.getInt(_cursorIndexOfMixerCount);
            }
            final Integer _tmpLampCount;
            if (_cursor.isNull(_cursorIndexOfLampCount)) {
              _tmpLampCount = null;
            } else {
              _tmpLampCount = _cursor.getInt(_cursorIndexOfLampCount);
            }
            final Integer _tmpSocketCount;
            if (_cursor.isNull(_cursorIndexOfSocketCount)) {
              _tmpSocketCount = null;
            } else {
              _tmpSocketCount = _cursor.getInt(_cursorIndexOfSocketCount);
            }
            final boolean _tmpCustomOpenings;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCustomOpenings);
            _tmpCustomOpenings = _tmp != 0;
            final Double _tmpDoorWidth;
            if (_cursor.isNull(_cursorIndexOfDoorWidth)) {
              _tmpDoorWidth = null;
            } else {
              _tmpDoorWidth = _cursor.getDouble(_cursorIndexOfDoorWidth);
            }
            final Double _tmpDoorHeight;
            if (_cursor.isNull(_cursorIndexOfDoorHeight)) {
              _tmpDoorHeight = null;
            } else {
              _tmpDoorHeight = _cursor.getDouble(_cursorIndexOfDoorHeight);
            }
            final Double _tmpWindowWidth;
            if (_cursor.isNull(_cursorIndexOfWindowWidth)) {
              _tmpWindowWidth = null;
            } else {
              _tmpWindowWidth = _cursor.getDouble(_cursorIndexOfWindowWidth);
            }
            final Double _tmpWindowHeight;
            if (_cursor.isNull(_cursorIndexOfWindowHeight)) {
              _tmpWindowHeight = null;
            } else {
              _tmpWindowHeight = _cursor.getDouble(_cursorIndexOfWindowHeight);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _result = new RoomEntity(_tmpId,_tmpObjectId,_tmpName,_tmpOrderIndex,_tmpPerimeter,_tmpArea,_tmpHeight,_tmpDoorOpeningArea,_tmpWindowOpeningArea,_tmpDoorCount,_tmpWindowCount,_tmpBathCount,_tmpSinkCount,_tmpToiletCount,_tmpMixerCount,_tmpLampCount,_tmpSocketCount,_tmpCustomOpenings,_tmpDoorWidth,_tmpDoorHeight,_tmpWindowWidth,_tmpWindowHeight,_tmpUuid);
          } else {
            // No matching row leads here, and the Flow emits null.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released only at finalization, for the same reason as in observeByObject: the Flow keeps
      // re-running the same query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Suspends for one read of the room with the given id and resumes with it, or with null if no
  // row has that id; unlike observeById it does not watch for later changes.
  @Override
  public Object getById(final long id, final Continuation<? super RoomEntity> $completion) {
    final String _sql = "SELECT * FROM rooms WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The signal is tied to the coroutine, so cancelling the caller's coroutine can cancel the
    // pending read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is opened for this single read; the callable runs once on Room's
    // query executor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<RoomEntity>() {
      @Override
      @Nullable
      public RoomEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfOrderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "orderIndex");
          final int _cursorIndexOfPerimeter = CursorUtil.getColumnIndexOrThrow(_cursor, "perimeter");
          final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfDoorOpeningArea = CursorUtil.getColumnIndexOrThrow(_cursor, "doorOpeningArea");
          final int _cursorIndexOfWindowOpeningArea = CursorUtil.getColumnIndexOrThrow(_cursor, "windowOpeningArea");
          final int _cursorIndexOfDoorCount = CursorUtil.getColumnIndexOrThrow(_cursor, "doorCount");
          final int _cursorIndexOfWindowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "windowCount");
          final int _cursorIndexOfBathCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bathCount");
          final int _cursorIndexOfSinkCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sinkCount");
          final int _cursorIndexOfToiletCount = CursorUtil.getColumnIndexOrThrow(_cursor, "toiletCount");
          final int _cursorIndexOfMixerCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mixerCount");
          final int _cursorIndexOfLampCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lampCount");
          final int _cursorIndexOfSocketCount = CursorUtil.getColumnIndexOrThrow(_cursor, "socketCount");
          final int _cursorIndexOfCustomOpenings = CursorUtil.getColumnIndexOrThrow(_cursor, "customOpenings");
          final int _cursorIndexOfDoorWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "doorWidth");
          final int _cursorIndexOfDoorHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "doorHeight");
          final int _cursorIndexOfWindowWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "windowWidth");
          final int _cursorIndexOfWindowHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "windowHeight");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final RoomEntity _result;
          // Only the first row matters; a false result means the id is absent and the method
          // resumes with null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpObjectId;
            _tmpObjectId = _cursor.getLong(_cursorIndexOfObjectId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpOrderIndex;
            _tmpOrderIndex = _cursor.getInt(_cursorIndexOfOrderIndex);
            final Double _tmpPerimeter;
            if (_cursor.isNull(_cursorIndexOfPerimeter)) {
              _tmpPerimeter = null;
            } else {
              _tmpPerimeter = _cursor.getDouble(_cursorIndexOfPerimeter);
            }
            final Double _tmpArea;
            if (_cursor.isNull(_cursorIndexOfArea)) {
              _tmpArea = null;
            } else {
              _tmpArea = _cursor.getDouble(_cursorIndexOfArea);
            }
            final Double _tmpHeight;
            if (_cursor.isNull(_cursorIndexOfHeight)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getDouble(_cursorIndexOfHeight);
            }
            final Double _tmpDoorOpeningArea;
            if (_cursor.isNull(_cursorIndexOfDoorOpeningArea)) {
              _tmpDoorOpeningArea = null;
            } else {
              _tmpDoorOpeningArea = _cursor.getDouble(_cursorIndexOfDoorOpeningArea);
            }
            final Double _tmpWindowOpeningArea;
            if (_cursor.isNull(_cursorIndexOfWindowOpeningArea)) {
              _tmpWindowOpeningArea = null;
            } else {
              _tmpWindowOpeningArea = _cursor.getDouble(_cursorIndexOfWindowOpeningArea);
            }
            final Integer _tmpDoorCount;
            if (_cursor.isNull(_cursorIndexOfDoorCount)) {
              _tmpDoorCount = null;
            } else {
              _tmpDoorCount = _cursor.getInt(_cursorIndexOfDoorCount);
            }
            final Integer _tmpWindowCount;
            if (_cursor.isNull(_cursorIndexOfWindowCount)) {
              _tmpWindowCount = null;
            } else {
              _tmpWindowCount = _cursor.getInt(_cursorIndexOfWindowCount);
            }
            final Integer _tmpBathCount;
            if (_cursor.isNull(_cursorIndexOfBathCount)) {
              _tmpBathCount = null;
            } else {
              _tmpBathCount = _cursor.getInt(_cursorIndexOfBathCount);
            }
            final Integer _tmpSinkCount;
            if (_cursor.isNull(_cursorIndexOfSinkCount)) {
              _tmpSinkCount = null;
            } else {
              _tmpSinkCount = _cursor.getInt(_cursorIndexOfSinkCount);
            }
            final Integer _tmpToiletCount;
            if (_cursor.isNull(_cursorIndexOfToiletCount)) {
              _tmpToiletCount = null;
            } else {
              _tmpToiletCount = _cursor.getInt(_cursorIndexOfToiletCount);
            }
            final Integer _tmpMixerCount;
            if (_cursor.isNull(_cursorIndexOfMixerCount)) {
              _tmpMixerCount = null;
            } else {
              _tmpMixerCount = _cursor.getInt(_cursorIndexOfMixerCount);
            }
            final Integer _tmpLampCount;
            if (_cursor.isNull(_cursorIndexOfLampCount)) {
              _tmpLampCount = null;
            } else {
              _tmpLampCount = _cursor.getInt(_cursorIndexOfLampCount);
            }
            final Integer _tmpSocketCount;
            if (_cursor.isNull(_cursorIndexOfSocketCount)) {
              _tmpSocketCount = null;
            } else {
              _tmpSocketCount = _cursor.getInt(_cursorIndexOfSocketCount);
            }
            final boolean _tmpCustomOpenings;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCustomOpenings);
            _tmpCustomOpenings = _tmp != 0;
            final Double _tmpDoorWidth;
            if (_cursor.isNull(_cursorIndexOfDoorWidth)) {
              _tmpDoorWidth = null;
            } else {
              _tmpDoorWidth = _cursor.getDouble(_cursorIndexOfDoorWidth);
            }
            final Double _tmpDoorHeight;
            if (_cursor.isNull(_cursorIndexOfDoorHeight)) {
              _tmpDoorHeight = null;
            } else {
              _tmpDoorHeight = _cursor.getDouble(_cursorIndexOfDoorHeight);
            }
            final Double _tmpWindowWidth;
            if (_cursor.isNull(_cursorIndexOfWindowWidth)) {
              _tmpWindowWidth = null;
            } else {
              _tmpWindowWidth = _cursor.getDouble(_cursorIndexOfWindowWidth);
            }
            final Double _tmpWindowHeight;
            if (_cursor.isNull(_cursorIndexOfWindowHeight)) {
              _tmpWindowHeight = null;
            } else {
              _tmpWindowHeight = _cursor.getDouble(_cursorIndexOfWindowHeight);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _result = new RoomEntity(_tmpId,_tmpObjectId,_tmpName,_tmpOrderIndex,_tmpPerimeter,_tmpArea,_tmpHeight,_tmpDoorOpeningArea,_tmpWindowOpeningArea,_tmpDoorCount,_tmpWindowCount,_tmpBathCount,_tmpSinkCount,_tmpToiletCount,_tmpMixerCount,_tmpLampCount,_tmpSocketCount,_tmpCustomOpenings,_tmpDoorWidth,_tmpDoorHeight,_tmpWindowWidth,_tmpWindowHeight,_tmpUuid);
          } else {
            // Absent id resolves to null, so callers must handle null rather than catch an
            // exception.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query is released, and both happen in finally so
          // neither leaks when reading throws.
          _cursor.close();
          // A one-shot read can return its pooled query immediately, unlike the Flow readers that
          // run it repeatedly.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Suspends for a single snapshot of one object's rooms, ordered by orderIndex ascending, and
  // resumes with a possibly empty list.
  @Override
  public Object getByObject(final long objectId,
      final Continuation<? super List<RoomEntity>> $completion) {
    final String _sql = "SELECT * FROM rooms WHERE objectId = ? ORDER BY orderIndex ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, objectId);
    // Same cancellation wiring as getById: cancelling the calling coroutine can cancel this read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RoomEntity>>() {
      @Override
      @NonNull
      public List<RoomEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfOrderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "orderIndex");
          final int _cursorIndexOfPerimeter = CursorUtil.getColumnIndexOrThrow(_cursor, "perimeter");
          final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfDoorOpeningArea = CursorUtil.getColumnIndexOrThrow(_cursor, "doorOpeningArea");
          final int _cursorIndexOfWindowOpeningArea = CursorUtil.getColumnIndexOrThrow(_cursor, "windowOpeningArea");
          final int _cursorIndexOfDoorCount = CursorUtil.getColumnIndexOrThrow(_cursor, "doorCount");
          final int _cursorIndexOfWindowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "windowCount");
          final int _cursorIndexOfBathCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bathCount");
          final int _cursorIndexOfSinkCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sinkCount");
          final int _cursorIndexOfToiletCount = CursorUtil.getColumnIndexOrThrow(_cursor, "toiletCount");
          final int _cursorIndexOfMixerCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mixerCount");
          final int _cursorIndexOfLampCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lampCount");
          final int _cursorIndexOfSocketCount = CursorUtil.getColumnIndexOrThrow(_cursor, "socketCount");
          final int _cursorIndexOfCustomOpenings = CursorUtil.getColumnIndexOrThrow(_cursor, "customOpenings");
          final int _cursorIndexOfDoorWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "doorWidth");
          final int _cursorIndexOfDoorHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "doorHeight");
          final int _cursorIndexOfWindowWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "windowWidth");
          final int _cursorIndexOfWindowHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "windowHeight");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          // Sized to the row count; an object with no rooms gives an empty list.
          final List<RoomEntity> _result = new ArrayList<RoomEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RoomEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpObjectId;
            _tmpObjectId = _cursor.getLong(_cursorIndexOfObjectId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpOrderIndex;
            _tmpOrderIndex = _cursor.getInt(_cursorIndexOfOrderIndex);
            final Double _tmpPerimeter;
            if (_cursor.isNull(_cursorIndexOfPerimeter)) {
              _tmpPerimeter = null;
            } else {
              _tmpPerimeter = _cursor.getDouble(_cursorIndexOfPerimeter);
            }
            final Double _tmpArea;
            if (_cursor.isNull(_cursorIndexOfArea)) {
              _tmpArea = null;
            } else {
              _tmpArea = _cursor.getDouble(_cursorIndexOfArea);
            }
            final Double _tmpHeight;
            if (_cursor.isNull(_cursorIndexOfHeight)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getDouble(_cursorIndexOfHeight);
            }
            final Double _tmpDoorOpeningArea;
            if (_cursor.isNull(_cursorIndexOfDoorOpeningArea)) {
              _tmpDoorOpeningArea = null;
            } else {
              _tmpDoorOpeningArea = _cursor.getDouble(_cursorIndexOfDoorOpeningArea);
            }
            final Double _tmpWindowOpeningArea;
            if (_cursor.isNull(_cursorIndexOfWindowOpeningArea)) {
              _tmpWindowOpeningArea = null;
            } else {
              _tmpWindowOpeningArea = _cursor.getDouble(_cursorIndexOfWindowOpeningArea);
            }
            final Integer _tmpDoorCount;
            if (_cursor.isNull(_cursorIndexOfDoorCount)) {
              _tmpDoorCount = null;
            } else {
              _tmpDoorCount = _cursor.getInt(_cursorIndexOfDoorCount);
            }
            final Integer _tmpWindowCount;
            if (_cursor.isNull(_cursorIndexOfWindowCount)) {
              _tmpWindowCount = null;
            } else {
              _tmpWindowCount = _cursor.getInt(_cursorIndexOfWindowCount);
            }
            final Integer _tmpBathCount;
            if (_cursor.isNull(_cursorIndexOfBathCount)) {
              _tmpBathCount = null;
            } else {
              _tmpBathCount = _cursor.getInt(_cursorIndexOfBathCount);
            }
            final Integer _tmpSinkCount;
            if (_cursor.isNull(_cursorIndexOfSinkCount)) {
              _tmpSinkCount = null;
            } else {
              _tmpSinkCount = _cursor.getInt(_cursorIndexOfSinkCount);
            }
            final Integer _tmpToiletCount;
            if (_cursor.isNull(_cursorIndexOfToiletCount)) {
              _tmpToiletCount = null;
            } else {
              _tmpToiletCount = _cursor.getInt(_cursorIndexOfToiletCount);
            }
            final Integer _tmpMixerCount;
            if (_cursor.isNull(_cursorIndexOfMixerCount)) {
              _tmpMixerCount = null;
            } else {
              _tmpMixerCount = _cursor.getInt(_cursorIndexOfMixerCount);
            }
            final Integer _tmpLampCount;
            if (_cursor.isNull(_cursorIndexOfLampCount)) {
              _tmpLampCount = null;
            } else {
              _tmpLampCount = _cursor.getInt(_cursorIndexOfLampCount);
            }
            final Integer _tmpSocketCount;
            if (_cursor.isNull(_cursorIndexOfSocketCount)) {
              _tmpSocketCount = null;
            } else {
              _tmpSocketCount = _cursor.getInt(_cursorIndexOfSocketCount);
            }
            final boolean _tmpCustomOpenings;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCustomOpenings);
            _tmpCustomOpenings = _tmp != 0;
            final Double _tmpDoorWidth;
            if (_cursor.isNull(_cursorIndexOfDoorWidth)) {
              _tmpDoorWidth = null;
            } else {
              _tmpDoorWidth = _cursor.getDouble(_cursorIndexOfDoorWidth);
            }
            final Double _tmpDoorHeight;
            if (_cursor.isNull(_cursorIndexOfDoorHeight)) {
              _tmpDoorHeight = null;
            } else {
              _tmpDoorHeight = _cursor.getDouble(_cursorIndexOfDoorHeight);
            }
            final Double _tmpWindowWidth;
            if (_cursor.isNull(_cursorIndexOfWindowWidth)) {
              _tmpWindowWidth = null;
            } else {
              _tmpWindowWidth = _cursor.getDouble(_cursorIndexOfWindowWidth);
            }
            final Double _tmpWindowHeight;
            if (_cursor.isNull(_cursorIndexOfWindowHeight)) {
              _tmpWindowHeight = null;
            } else {
              _tmpWindowHeight = _cursor.getDouble(_cursorIndexOfWindowHeight);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _item = new RoomEntity(_tmpId,_tmpObjectId,_tmpName,_tmpOrderIndex,_tmpPerimeter,_tmpArea,_tmpHeight,_tmpDoorOpeningArea,_tmpWindowOpeningArea,_tmpDoorCount,_tmpWindowCount,_tmpBathCount,_tmpSinkCount,_tmpToiletCount,_tmpMixerCount,_tmpLampCount,_tmpSocketCount,_tmpCustomOpenings,_tmpDoorWidth,_tmpDoorHeight,_tmpWindowWidth,_tmpWindowHeight,_tmpUuid);
            _result.add(_item);
          }
          // The snapshot is not kept in sync with later writes; use observeByObject for that.
          return _result;
        } finally {
          _cursor.close();
          // Released here because this query runs exactly once.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Suspends for the orderIndex a new room of the given object should take: one past the current
  // highest, or 0 when the object has no rooms yet.
  @Override
  public Object nextOrderIndex(final long objectId,
      final Continuation<? super Integer> $completion) {
    // MAX is NULL when no row matches, COALESCE turns that into -1, and adding 1 gives 0. With
    // existing orderIndex values 0, 1 and 4 the result is 4 + 1 = 5; gaps are not filled. Reading
    // this value and inserting a room are separate calls, so two callers running at once can both
    // receive the same number.
    final String _sql = "SELECT COALESCE(MAX(orderIndex), -1) + 1 FROM rooms WHERE objectId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, objectId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs outside a transaction, once, and resumes with the computed Integer.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // An aggregate query without GROUP BY returns exactly one row, so moveToFirst finds the
          // row even for an object that has no rooms.
          if (_cursor.moveToFirst()) {
            // The single result sits in column 0 because the SELECT has one unnamed expression; a
            // NULL there becomes a null Integer.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
          } else {
            // Taken only if the cursor has no row, and resumes the caller with null.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The query goes back to the pool in finally, after the cursor is closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column here maps directly to a long, int, Double, Integer,
  // String or 0/1 flag, so no custom type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
