/*
 * Implements FileDao for the `file` table of a RoomDatabase, mapping its six columns (id, path,
 * pathEncode, type, isDelete, isAddItem) to and from FileManager objects. Insert, delete and
 * update go through adapters built once in the constructor, and each write runs in its own
 * transaction that commits only when the write returns without throwing. Each read binds its
 * arguments to a pooled RoomSQLiteQuery, walks the cursor to build FileManager objects, and closes
 * the cursor and releases the query in a finally block. The list and count queries skip rows with
 * isDelete set, getAllFileRemoved returns only those, and the id and path lookups ignore the flag.
 */
package com.cyrivia.applock.database.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.cyrivia.applock.database.model.FileManager;

import java.util.ArrayList;
import java.util.List;

public final class FileDao_Impl implements FileDao {
  /**
   * Database every call runs against; each write opens its own transaction on it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FileManager> __insertionAdapterOfFileManager;

  private final EntityDeletionOrUpdateAdapter<FileManager> __deletionAdapterOfFileManager;

  private final EntityDeletionOrUpdateAdapter<FileManager> __updateAdapterOfFileManager;

  /**
   * Reusable DELETE FROM file statement, acquired and released around each deleteAllFile call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllFile;

  public FileDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Insert statement for one FileManager. nullif(?, 0) turns an id of 0 into NULL, so an unsaved
    // object with id 0 is not written under id 0; OR REPLACE makes a row that clashes with an
    // existing one replace it instead of failing.
    this.__insertionAdapterOfFileManager = new EntityInsertionAdapter<FileManager>(__db) {
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `file` (`id`,`path`,`pathEncode`,`type`,`isDelete`,`isAddItem`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final FileManager value) {
        // Parameter positions 1 to 6 follow the column list in the query above, so the column list
        // and these binds must change together.
        stmt.bindLong(1, value.getId());
        // A null path or pathEncode is stored as SQL NULL; bindString is never given null.
        if (value.getPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPath());
        }
        if (value.getPathEncode() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPathEncode());
        }
        stmt.bindLong(4, value.getType());
        final int _tmp;
        // Booleans are stored as 1 or 0; the readers below turn any nonzero value back into true.
        _tmp = value.isDelete() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isAddItem() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
      }
    };
    // Deletes by id alone; the other fields of the object are ignored, and an id with no row
    // deletes nothing.
    this.__deletionAdapterOfFileManager = new EntityDeletionOrUpdateAdapter<FileManager>(__db) {
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `file` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final FileManager value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Rewrites all six columns of the row matched by id. OR ABORT makes a constraint violation
    // throw, which the calling transaction then rolls back.
    this.__updateAdapterOfFileManager = new EntityDeletionOrUpdateAdapter<FileManager>(__db) {
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `file` SET `id` = ?,`path` = ?,`pathEncode` = ?,`type` = ?,`isDelete` = ?,`isAddItem` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final FileManager value) {
        stmt.bindLong(1, value.getId());
        if (value.getPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPath());
        }
        if (value.getPathEncode() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPathEncode());
        }
        stmt.bindLong(4, value.getType());
        final int _tmp;
        _tmp = value.isDelete() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isAddItem() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        // Parameter 7 is the WHERE id; it is the same value as parameter 1, so update cannot move
        // a row to a new id.
        stmt.bindLong(7, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAllFile = new SharedSQLiteStatement(__db) {
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM file";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<FileManager> files) {
    // Room's check that this blocking call is not made inside a suspending (coroutine)
    // transaction; it throws if it is.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted inside one transaction: if any row throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back every row of this call.
      __insertionAdapterOfFileManager.insert(files);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final FileManager file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Single insert with the same OR REPLACE and id-0 rules as the adapter above.
      __insertionAdapterOfFileManager.insert(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final FileManager file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the delete for this object; the transaction commits only if it returns without
      // throwing.
      __deletionAdapterOfFileManager.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final FileManager file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A FileManager with no matching id changes no row and raises no error.
      __updateAdapterOfFileManager.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllFile() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally, after
    // endTransaction, so it returns to reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllFile.acquire();
    __db.beginTransaction();
    try {
      // Deletes every row, including those with isDelete set.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllFile.release(_stmt);
    }
  }

  @Override
  public List<FileManager> getAll() {
    // Only rows with isDelete = 0 are returned; rows flagged as removed are read through
    // getAllFileRemoved.
    final String _sql = "SELECT * FROM file where isDelete = 0";
    // Pooled query with zero bind arguments; it is released in the finally block so the pool can
    // reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws if SELECT * lacks one of these columns, so a table missing a
      // column fails here before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfPathEncode = CursorUtil.getColumnIndexOrThrow(_cursor, "pathEncode");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfIsDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "isDelete");
      final int _cursorIndexOfIsAddItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isAddItem");
      // Presized to the cursor's row count; an empty result gives an empty list, never null.
      final List<FileManager> _result = new ArrayList<FileManager>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FileManager _item;
        _item = new FileManager();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _item.setPath(_tmpPath);
        final String _tmpPathEncode;
        _tmpPathEncode = _cursor.getString(_cursorIndexOfPathEncode);
        _item.setPathEncode(_tmpPathEncode);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final boolean _tmpIsDelete;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDelete);
        _tmpIsDelete = _tmp != 0;
        _item.setDelete(_tmpIsDelete);
        final boolean _tmpIsAddItem;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsAddItem);
        _tmpIsAddItem = _tmp_1 != 0;
        _item.setAddItem(_tmpIsAddItem);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FileManager> getAllByType(final int type) {
    // Same row mapping as getAll, narrowed to one type value and still excluding rows with
    // isDelete set.
    final String _sql = "SELECT * FROM file where type = ? and isDelete = 0";
    // Acquired for one argument; bind index 1 is the first ? in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfPathEncode = CursorUtil.getColumnIndexOrThrow(_cursor, "pathEncode");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfIsDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "isDelete");
      final int _cursorIndexOfIsAddItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isAddItem");
      final List<FileManager> _result = new ArrayList<FileManager>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FileManager _item;
        _item = new FileManager();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _item.setPath(_tmpPath);
        final String _tmpPathEncode;
        _tmpPathEncode = _cursor.getString(_cursorIndexOfPathEncode);
        _item.setPathEncode(_tmpPathEncode);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final boolean _tmpIsDelete;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDelete);
        _tmpIsDelete = _tmp != 0;
        _item.setDelete(_tmpIsDelete);
        final boolean _tmpIsAddItem;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsAddItem);
        _tmpIsAddItem = _tmp_1 != 0;
        _item.setAddItem(_tmpIsAddItem);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FileManager> getAllFileRemoved() {
    // Returns the rows the other list queries hide; this DAO only ever writes 1 for a set flag, so
    // these are the rows it stored with isDelete true.
    final String _sql = "SELECT * FROM file where isDelete = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfPathEncode = CursorUtil.getColumnIndexOrThrow(_cursor, "pathEncode");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfIsDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "isDelete");
      final int _cursorIndexOfIsAddItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isAddItem");
      final List<FileManager> _result = new ArrayList<FileManager>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FileManager _item;
        _item = new FileManager();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _item.setPath(_tmpPath);
        final String _tmpPathEncode;
        _tmpPathEncode = _cursor.getString(_cursorIndexOfPathEncode);
        _item.setPathEncode(_tmpPathEncode);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final boolean _tmpIsDelete;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDelete);
        _tmpIsDelete = _tmp != 0;
        _item.setDelete(_tmpIsDelete);
        final boolean _tmpIsAddItem;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsAddItem);
        _tmpIsAddItem = _tmp_1 != 0;
        _item.setAddItem(_tmpIsAddItem);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FileManager getFileById(final int id) {
    // Looks up by id regardless of isDelete.
    final String _sql = "SELECT * FROM file where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfPathEncode = CursorUtil.getColumnIndexOrThrow(_cursor, "pathEncode");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfIsDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "isDelete");
      final int _cursorIndexOfIsAddItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isAddItem");
      final FileManager _result;
      // Reads only the first row; when no row has this id the method returns null, so callers must
      // check for it.
      if (_cursor.moveToFirst()) {
        _result = new FileManager();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _result.setPath(_tmpPath);
        final String _tmpPathEncode;
        _tmpPathEncode = _cursor.getString(_cursorIndexOfPathEncode);
        _result.setPathEncode(_tmpPathEncode);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _result.setType(_tmpType);
        final boolean _tmpIsDelete;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDelete);
        _tmpIsDelete = _tmp != 0;
        _result.setDelete(_tmpIsDelete);
        final boolean _tmpIsAddItem;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsAddItem);
        _tmpIsAddItem = _tmp_1 != 0;
        _result.setAddItem(_tmpIsAddItem);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getSizeFromType(final int type) {
    // Counts the rows getAllByType would return for the same type, without building any objects.
    final String _sql = "SELECT count(*) FROM file where type = ? and isDelete = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) always yields one row; the 0 fallback only covers a cursor that comes back empty.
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

  @Override
  public FileManager getFileFromPath(final String path) {
    // Matches path exactly and ignores isDelete, so a file flagged as removed is still found.
    final String _sql = "SELECT * FROM file where path = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null path is bound as NULL, and path = NULL is never true in SQL, so a null argument
    // always returns null.
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfPathEncode = CursorUtil.getColumnIndexOrThrow(_cursor, "pathEncode");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfIsDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "isDelete");
      final int _cursorIndexOfIsAddItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isAddItem");
      final FileManager _result;
      // If several rows share this path, only the first one the cursor returns is mapped.
      if (_cursor.moveToFirst()) {
        _result = new FileManager();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _result.setPath(_tmpPath);
        final String _tmpPathEncode;
        _tmpPathEncode = _cursor.getString(_cursorIndexOfPathEncode);
        _result.setPathEncode(_tmpPathEncode);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _result.setType(_tmpType);
        final boolean _tmpIsDelete;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDelete);
        _tmpIsDelete = _tmp != 0;
        _result.setDelete(_tmpIsDelete);
        final boolean _tmpIsAddItem;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsAddItem);
        _tmpIsAddItem = _tmp_1 != 0;
        _result.setAddItem(_tmpIsAddItem);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
