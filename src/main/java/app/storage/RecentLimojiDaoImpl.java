/*
 * Stores recently used emoji entries in the recent_limoji table through Room; each row has an id,
 * a category name, icon text and a trigger count. Writes use one abort-on-conflict insert and two
 * reusable statements matched by icon text, a delete and a counter increment. Each write is its
 * own transaction. Reads either test whether an icon text is present or list up to ten rows,
 * newest id first or most triggered first. Checking presence and then inserting or incrementing
 * takes separate calls, and nothing here combines them into one transaction.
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

public final class RecentLimojiDaoImpl implements RecentLimojiDao {
  private final RoomDatabase __db;

  /**
   * Uses OR ABORT, so a constraint conflict throws SQLiteConstraintException. insertItem's
   * transaction then ends without being marked successful, and nothing is written.
   */
  private final EntityInsertionAdapter __insertionAdapterOfRecentEmojiItem;

  /**
   * The shared compiled delete used by deleteByIconText.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByIconText;

  /**
   * The database adds one to the stored count itself, so the value is never read into Java and
   * written back between two steps.
   */
  private final SharedSQLiteStatement __preparedStmtOfIncrementTriggerCount;






    /**
     * This DAO needs no Room type converters, so the list is empty.
     */
    public static List __getRequiredConverters() {
        return Collections.emptyList();
    }
    public RecentLimojiDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRecentEmojiItem = new EntityInsertionAdapter(__db) {
            @Override

            protected String createQuery() {
                return "INSERT OR ABORT INTO `recent_limoji` (`id`,`category_name`,`icon_text`,`trigger_count`) VALUES (?,?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement,
                                 final Object entity) {
                // Casts the untyped entity; any other type throws ClassCastException here.
                bindLimoji(statement,
                        (RecentEmojiItem) entity);
            }
        };
        this.__preparedStmtOfDeleteByIconText = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM recent_limoji WHERE icon_text = ?";
                return _query;
            }
        };
        this.__preparedStmtOfIncrementTriggerCount = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE recent_limoji SET trigger_count = trigger_count + 1 WHERE icon_text = ?";
                return _query;
            }
        };
    }

    /**
     * Fills the placeholders in order: id, category_name, icon_text, trigger_count. A null id or
     * null text is bound as SQL NULL, which leaves assigning the id to the table definition.
     */
    private void bindLimoji(final SupportSQLiteStatement statement,
                            final RecentEmojiItem entity) {
        if (entity.getId() == null) {
            statement.bindNull(1);
        } else {
            statement.bindLong(1, entity.getId());
        }
        if (entity.getCategoryName() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, entity.getCategoryName());
        }
        if (entity.getIconText() == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, entity.getIconText());
        }
        // trigger_count is a primitive, so a new row starts with whatever count the caller put in
        // the entity.
        statement.bindLong(4, entity.getTriggerCount());
    }

    /**
     * Calls insert rather than insertAndReturnId, so the id the row receives is not given back to
     * the caller.
     */
    @Override
  public void insertItem(final RecentEmojiItem item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecentEmojiItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes every row whose icon_text matches. Passing null deletes nothing, because icon_text =
   * NULL is never true in SQL, and a missing text is not an error.
   */
  @Override
  public void deleteByIconText(final String iconText) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByIconText.acquire();
    int _argIndex = 1;
    if (iconText == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, iconText);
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
      __preparedStmtOfDeleteByIconText.release(_stmt);
    }
  }

  /**
   * Adds one to trigger_count on every matching row, so a count of 4 becomes 5. If no row matches,
   * or iconText is null, nothing changes and no error is raised.
   */
  @Override
  public void incrementTriggerCount(final String iconText) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementTriggerCount.acquire();
    int _argIndex = 1;
    if (iconText == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, iconText);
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
      __preparedStmtOfIncrementTriggerCount.release(_stmt);
    }
  }

  /**
   * COUNT always produces exactly one row, so the empty-cursor branch is only a guard. Any count
   * above zero gives true; two rows with the same text still give true. A null argument gives
   * false because = NULL matches nothing.
   */
  @Override
  public boolean existsByIconText(final String iconText) {
    final String _sql = "SELECT COUNT(icon_text) FROM recent_limoji WHERE icon_text = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (iconText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, iconText);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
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
      _statement.release();
    }
  }

  /**
   * Returns at most ten rows, highest id first. This lists newest first only if ids grow with each
   * insert.
   */
  @Override
  public List getRecentItems() {
    final String _sql = "SELECT * FROM recent_limoji ORDER BY id DESC LIMIT(10)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final int _cursorIndexOfIconText = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_text");
      final int _cursorIndexOfTriggerCount = CursorUtil.getColumnIndexOrThrow(_cursor, "trigger_count");
      final List<RecentEmojiItem> _result = new ArrayList<RecentEmojiItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecentEmojiItem _item;
        final Integer _tmpId;
        // id maps to a nullable Integer, so a NULL column becomes null rather than 0.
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
        // trigger_count is read as a primitive to match the record's int field.
        _tmpTriggerCount = _cursor.getInt(_cursorIndexOfTriggerCount);
        _item = new RecentEmojiItem(_tmpId,_tmpCategoryName,_tmpIconText,_tmpTriggerCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns at most ten rows with the highest trigger_count. Rows tied on count have no defined
   * order, so which tied row takes tenth place can vary between calls.
   */
  @Override
  public List getMostUsedItems() {
    final String _sql = "SELECT * FROM recent_limoji ORDER BY trigger_count DESC LIMIT(10)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final int _cursorIndexOfIconText = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_text");
      final int _cursorIndexOfTriggerCount = CursorUtil.getColumnIndexOrThrow(_cursor, "trigger_count");
      // The list is presized to the row count, and an empty table gives an empty list, not null.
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
      _statement.release();
    }
  }
}
