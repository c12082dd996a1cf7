package app.storage;

import android.database.Cursor;

import androidx.room.a0_2;
import androidx.room.u_2;
import androidx.room.x_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes bind their arguments before the try block. The finally blocks release the statement even
 * when execution throws.
 */
public final class RecentStickerDaoImpl implements RecentStickerDao {
  private final u_2 __db;

  private final androidx.room.i_2 __insertionAdapterOfRecentSticker;

  private final a0_2 __preparedStmtOfDeleteByLruKey;





    public static List __getRequiredConverters() {
        return Collections.emptyList();
    }
    public RecentStickerDaoImpl(final u_2 __db) {
        this.__db = __db;
        this.__insertionAdapterOfRecentSticker = new androidx.room.i_2(__db) {
            @Override

            protected String e() {
                // INSERT OR ABORT: a constraint conflict throws rather than overwriting the stored
                // sticker.
                return "INSERT OR ABORT INTO `recent_sticker_v2` (`id`,`pack_name`,`asset_url`,`lru_key`,`raw_file_name`) VALUES (?,?,?,?,?)";
            }

            @Override
            protected void i(final f1.k_2 statement,
                                 final Object entity) {
                bindSticker(statement,
                        (RecentSticker) entity);
            }
        };
        this.__preparedStmtOfDeleteByLruKey = new a0_2(__db) {
            @Override
            public String e() {
                final String _query = "DELETE FROM recent_sticker_v2 WHERE lru_key = ?";
                return _query;
            }
        };
    }

    /**
     * Positions 1 to 5 must match the column list in the insert SQL. Any null field is bound as
     * SQL NULL.
     */
    private void bindSticker(final f1.k_2 statement,
                             final RecentSticker entity) {
        if (entity.getId() == null) {
            statement.S0(1);
        } else {
            statement.k0(1, entity.getId());
        }
        if (entity.getPackName() == null) {
            statement.S0(2);
        } else {
            statement.M(2, entity.getPackName());
        }
        if (entity.getAssetUrl() == null) {
            statement.S0(3);
        } else {
            statement.M(3, entity.getAssetUrl());
        }
        if (entity.getLruKey() == null) {
            statement.S0(4);
        } else {
            statement.M(4, entity.getLruKey());
        }
        if (entity.getRawFileName() == null) {
            statement.S0(5);
        } else {
            statement.M(5, entity.getRawFileName());
        }
    }

    @Override
  public void insertSticker(final RecentSticker sticker) {
    __db.d();
    __db.e();
    try {
      __insertionAdapterOfRecentSticker.j(sticker);
      __db.C();
    } finally {
      __db.j();
    }
  }

  /**
   * Deletes every row sharing the key. A null key matches no row.
   */
  @Override
  public void deleteByLruKey(final String lruKey) {
    __db.d();
    final f1.k_2 _stmt = __preparedStmtOfDeleteByLruKey.b();
    int _argIndex = 1;
    if (lruKey == null) {
      _stmt.S0(_argIndex);
    } else {
      _stmt.M(_argIndex, lruKey);
    }
    try {
      __db.e();
      try {
        _stmt.S();
        __db.C();
      } finally {
        __db.j();
      }
    } finally {
      __preparedStmtOfDeleteByLruKey.h(_stmt);
    }
  }

  /**
   * Both the key and the file name must match. A null in either argument always gives false.
   */
  @Override
  public boolean existsByKeyAndFile(final String lruKey, final String rawFile) {
    // COUNT(lru_key) leaves out rows whose lru_key is NULL, so those never count as existing.
    final String _sql = "SELECT COUNT(lru_key) FROM recent_sticker_v2 WHERE lru_key = ? AND raw_file_name = ?";
    final x_2 _statement = x_2.c(_sql, 2);
    int _argIndex = 1;
    if (lruKey == null) {
      _statement.S0(_argIndex);
    } else {
      _statement.M(_argIndex, lruKey);
    }
    _argIndex = 2;
    if (rawFile == null) {
      _statement.S0(_argIndex);
    } else {
      _statement.M(_argIndex, rawFile);
    }
    __db.d();
    final Cursor _cursor = d1.b_2.b(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp == 0 ? false : true;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.h();
    }
  }

  @Override
  public List getRecentStickers() {
    // Newest 14 by descending id. This relies on id growing with each insert.
    final String _sql = "SELECT * FROM recent_sticker_v2 ORDER BY id DESC LIMIT(14)";
    final x_2 _statement = x_2.c(_sql, 0);
    __db.d();
    final Cursor _cursor = d1.b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = d1.a_2.e(_cursor, "id");
      final int _cursorIndexOfPackName = d1.a_2.e(_cursor, "pack_name");
      final int _cursorIndexOfAssetUrl = d1.a_2.e(_cursor, "asset_url");
      final int _cursorIndexOfLruKey = d1.a_2.e(_cursor, "lru_key");
      final int _cursorIndexOfRawFileName = d1.a_2.e(_cursor, "raw_file_name");
      final List<RecentSticker> _result = new ArrayList<RecentSticker>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecentSticker _item;
        final Integer _tmpId;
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
      _statement.h();
    }
  }
}
