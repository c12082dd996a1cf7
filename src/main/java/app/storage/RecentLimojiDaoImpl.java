package app.storage;

import android.database.Cursor;

import androidx.room.a0_2;
import androidx.room.u_2;
import androidx.room.x_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each write below binds its arguments before the try block. If execution throws, the finally
 * blocks still run, and the prepared statement is always handed back.
 */
public final class RecentLimojiDaoImpl implements RecentLimojiDao {
  private final u_2 __db;

  private final androidx.room.i_2 __insertionAdapterOfRecentEmojiItem;

  private final a0_2 __preparedStmtOfDeleteByIconText;

  private final a0_2 __preparedStmtOfIncrementTriggerCount;






    public static List __getRequiredConverters() {
        return Collections.emptyList();
    }
    public RecentLimojiDaoImpl(final u_2 __db) {
        this.__db = __db;
        // INSERT OR ABORT makes a constraint conflict throw instead of replacing the row. Callers
        // must expect an exception on duplicates.
        this.__insertionAdapterOfRecentEmojiItem = new androidx.room.i_2(__db) {
            @Override

            protected String e() {
                return "INSERT OR ABORT INTO `recent_limoji` (`id`,`category_name`,`icon_text`,`trigger_count`) VALUES (?,?,?,?)";
            }

            @Override
            protected void i(final f1.k_2 statement,
                                 final Object entity) {
                bindLimoji(statement,
                        (RecentEmojiItem) entity);
            }
        };
        this.__preparedStmtOfDeleteByIconText = new a0_2(__db) {
            @Override
            public String e() {
                final String _query = "DELETE FROM recent_limoji WHERE icon_text = ?";
                return _query;
            }
        };
        // The increment happens inside SQL, so no read-modify-write is needed in Java. Rows that
        // don't match are untouched.
        this.__preparedStmtOfIncrementTriggerCount = new a0_2(__db) {
            @Override
            public String e() {
                final String _query = "UPDATE recent_limoji SET trigger_count = trigger_count + 1 WHERE icon_text = ?";
                return _query;
            }
        };
    }

    /**
     * A null id is bound as SQL NULL. trigger_count is a primitive and is always bound at position
     * 4.
     */
    private void bindLimoji(final f1.k_2 statement,
                            final RecentEmojiItem entity) {
        if (entity.getId() == null) {
            statement.S0(1);
        } else {
            statement.k0(1, entity.getId());
        }
        if (entity.getCategoryName() == null) {
            statement.S0(2);
        } else {
            statement.M(2, entity.getCategoryName());
        }
        if (entity.getIconText() == null) {
            statement.S0(3);
        } else {
            statement.M(3, entity.getIconText());
        }
        statement.k0(4, entity.getTriggerCount());
    }

    @Override
  public void insertItem(final RecentEmojiItem item) {
    __db.d();
    __db.e();
    try {
      __insertionAdapterOfRecentEmojiItem.j(item);
      __db.C();
    } finally {
      __db.j();
    }
  }

  /**
   * Removes every row with that icon text. A null argument matches nothing, because "= NULL" is
   * never true in SQL.
   */
  @Override
  public void deleteByIconText(final String iconText) {
    __db.d();
    final f1.k_2 _stmt = __preparedStmtOfDeleteByIconText.b();
    int _argIndex = 1;
    if (iconText == null) {
      _stmt.S0(_argIndex);
    } else {
      _stmt.M(_argIndex, iconText);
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
      __preparedStmtOfDeleteByIconText.h(_stmt);
    }
  }

  /**
   * A null iconText or an unknown one changes no rows and raises no error.
   */
  @Override
  public void incrementTriggerCount(final String iconText) {
    __db.d();
    final f1.k_2 _stmt = __preparedStmtOfIncrementTriggerCount.b();
    int _argIndex = 1;
    if (iconText == null) {
      _stmt.S0(_argIndex);
    } else {
      _stmt.M(_argIndex, iconText);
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
      __preparedStmtOfIncrementTriggerCount.h(_stmt);
    }
  }

  /**
   * True when at least one row matches. A null argument always yields false, because COUNT skips
   * NULLs and "= NULL" never matches.
   */
  @Override
  public boolean existsByIconText(final String iconText) {
    final String _sql = "SELECT COUNT(icon_text) FROM recent_limoji WHERE icon_text = ?";
    final x_2 _statement = x_2.c(_sql, 1);
    int _argIndex = 1;
    if (iconText == null) {
      _statement.S0(_argIndex);
    } else {
      _statement.M(_argIndex, iconText);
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
  public List getRecentItems() {
    // Newest first by id, capped at 10. This relies on id growing with each insert.
    final String _sql = "SELECT * FROM recent_limoji ORDER BY id DESC LIMIT(10)";
    final x_2 _statement = x_2.c(_sql, 0);
    __db.d();
    final Cursor _cursor = d1.b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = d1.a_2.e(_cursor, "id");
      final int _cursorIndexOfCategoryName = d1.a_2.e(_cursor, "category_name");
      final int _cursorIndexOfIconText = d1.a_2.e(_cursor, "icon_text");
      final int _cursorIndexOfTriggerCount = d1.a_2.e(_cursor, "trigger_count");
      final List<RecentEmojiItem> _result = new ArrayList<RecentEmojiItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecentEmojiItem _item;
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        final String _tmpIconText;
        if (_cursor.isNull(_cursorIndexOfIconText)) {
          _tmpIconText = null;
        } else {
          _tmpIconText = _cursor.getString(_cursorIndexOfIconText);
        }
        final int _tmpTriggerCount;
        // A NULL trigger_count reads as 0.
        _tmpTriggerCount = _cursor.getInt(_cursorIndexOfTriggerCount);
        _item = new RecentEmojiItem(_tmpId,_tmpCategoryName,_tmpIconText,_tmpTriggerCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.h();
    }
  }

  @Override
  public List getMostUsedItems() {
    // Top 10 by trigger_count. Rows with equal counts come back in no fixed order.
    final String _sql = "SELECT * FROM recent_limoji ORDER BY trigger_count DESC LIMIT(10)";
    final x_2 _statement = x_2.c(_sql, 0);
    __db.d();
    final Cursor _cursor = d1.b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = d1.a_2.e(_cursor, "id");
      final int _cursorIndexOfCategoryName = d1.a_2.e(_cursor, "category_name");
      final int _cursorIndexOfIconText = d1.a_2.e(_cursor, "icon_text");
      final int _cursorIndexOfTriggerCount = d1.a_2.e(_cursor, "trigger_count");
      final List<RecentEmojiItem> _result = new ArrayList<RecentEmojiItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecentEmojiItem _item;
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        final String _tmpIconText;
        if (_cursor.isNull(_cursorIndexOfIconText)) {
          _tmpIconText = null;
        } else {
          _tmpIconText = _cursor.getString(_cursorIndexOfIconText);
        }
        final int _tmpTriggerCount;
        _tmpTriggerCount = _cursor.getInt(_cursorIndexOfTriggerCount);
        _item = new RecentEmojiItem(_tmpId,_tmpCategoryName,_tmpIconText,_tmpTriggerCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.h();
    }
  }
}
