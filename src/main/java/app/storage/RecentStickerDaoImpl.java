/*
 * Keeps recently used stickers in recent_sticker_v2 through Room; each row holds an id, pack name,
 * asset URL, lru_key and raw file name. Inserts abort on a constraint conflict, and a delete
 * removes every row sharing an lru_key. existsByKeyAndFile reports whether some row matches both
 * the key and the file name. getRecentStickers returns up to fourteen rows, highest id first. Each
 * write is its own transaction, and checking and writing are separate calls.
 */
package app.storage;

import android.database.Cursor;

import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RecentStickerDaoImpl implements RecentStickerDao {
  private final RoomDatabase __db;

  /**
   * Uses OR ABORT, so a conflict throws, and insertSticker's transaction ends without committing
   * anything.
   */
  private final EntityInsertionAdapter __insertionAdapterOfRecentSticker;

  /**
   * The shared compiled delete used by deleteByLruKey.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByLruKey;





    /**
     * This DAO needs no Room type converters, so the list is empty.
     */
    public static List __getRequiredConverters() {
        return Collections.emptyList();
    }
    public RecentStickerDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRecentSticker = new EntityInsertionAdapter(__db) {
            @Override

            protected String createQuery() {
                return "INSERT OR ABORT INTO `recent_sticker_v2` (`id`,`pack_name`,`asset_url`,`lru_key`,`raw_file_name`) VALUES (?,?,?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement,
                                 final Object entity) {
                // Casts the untyped entity; any other type throws ClassCastException here.
                bindSticker(statement,
                        (RecentSticker) entity);
            }
        };
        this.__preparedStmtOfDeleteByLruKey = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM recent_sticker_v2 WHERE lru_key = ?";
                return _query;
            }
        };
    }

    /**
     * Fills five placeholders in order: id, pack_name, asset_url, lru_key, raw_file_name. Any of
     * them may be null and is then bound as SQL NULL.
     */
    private void bindSticker(final SupportSQLiteStatement statement,
                             final RecentSticker entity) {
        if (entity.getId() == null) {
            statement.bindNull(1);
        } else {
            statement.bindLong(1, entity.getId());
        }
        if (entity.getPackName() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, entity.getPackName());
        }
        if (entity.getAssetUrl() == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, entity.getAssetUrl());
        }
        if (entity.getLruKey() == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, entity.getLruKey());
        }
        if (entity.getRawFileName() == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, entity.getRawFileName());
        }
    }

    /**
     * Calls insert, not insertAndReturnId, so the stored row's id is not returned to the caller.
     */
    @Override
  public void insertSticker(final RecentSticker sticker) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecentSticker.insert(sticker);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes every row with this lru_key, whatever its file name. A null key deletes nothing,
   * because = NULL never matches.
   */
  @Override
  public void deleteByLruKey(final String lruKey) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByLruKey.acquire();
    int _argIndex = 1;
    if (lruKey == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lruKey);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // The finally returns the shared statement even when the delete throws.
      __preparedStmtOfDeleteByLruKey.release(_stmt);
    }
  }

  /**
   * Both conditions must hold, so a row with the same key but a different file counts as absent. A
   * null for either argument gives false. COUNT always yields one row, so the else branch only
   * guards an empty cursor.
   */
  @Override
  public boolean existsByKeyAndFile(final String lruKey, final String rawFile) {
    final String _sql = "SELECT COUNT(lru_key) FROM recent_sticker_v2 WHERE lru_key = ? AND raw_file_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (lruKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lruKey);
    }
    _argIndex = 2;
    if (rawFile == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, rawFile);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        // Any nonzero count gives true; three matching rows give true just as one does.
        _result = _tmp == 0 ? false : true;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns at most fourteen rows, ordered by id descending, so rows with higher ids come first.
   */
  @Override
  public List getRecentStickers() {
    final String _sql = "SELECT * FROM recent_sticker_v2 ORDER BY id DESC LIMIT(14)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPackName = CursorUtil.getColumnIndexOrThrow(_cursor, "pack_name");
      final int _cursorIndexOfAssetUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_url");
      final int _cursorIndexOfLruKey = CursorUtil.getColumnIndexOrThrow(_cursor, "lru_key");
      final int _cursorIndexOfRawFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_file_name");
      final List<RecentSticker> _result = new ArrayList<RecentSticker>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecentSticker _item;
        final Integer _tmpId;
        // id maps to a nullable Integer, so a NULL column becomes null rather than 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpPackName;
        if (_cursor.isNull(_cursorIndexOfPackName)) {
          _tmpPackName = null;
        } else {
          _tmpPackName = _cursor.getString(_cursorIndexOfPackName);
        }
        final String _tmpAssetUrl;
        if (_cursor.isNull(_cursorIndexOfAssetUrl)) {
          _tmpAssetUrl = null;
        } else {
          _tmpAssetUrl = _cursor.getString(_cursorIndexOfAssetUrl);
        }
        final String _tmpLruKey;
        if (_cursor.isNull(_cursorIndexOfLruKey)) {
          _tmpLruKey = null;
        } else {
          _tmpLruKey = _cursor.getString(_cursorIndexOfLruKey);
        }
        final String _tmpRawFileName;
        if (_cursor.isNull(_cursorIndexOfRawFileName)) {
          _tmpRawFileName = null;
        } else {
          _tmpRawFileName = _cursor.getString(_cursorIndexOfRawFileName);
        }
        _item = new RecentSticker(_tmpId,_tmpPackName,_tmpAssetUrl,_tmpLruKey,_tmpRawFileName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
