/*
 * Implements HistoryDao with Room on the purple_link table, whose rows hold an issue date, a pv
 * count and text for categories and subcategories. The constructor compiles three reusable
 * statements once: an insert that ignores conflicts, an update of today's row and a delete of rows
 * older than thirty days. The update and both reads compare issueDate with SQLite's date('now'),
 * which yields the current UTC date as 'YYYY-MM-DD' text, so stored dates must use that same text
 * form to match. Each write runs inside a Room transaction, and each read closes its cursor and
 * releases its query in finally.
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

public final class PurpleLinkDaoImpl implements HistoryDao {
  /**
   * The Room database that all of this DAO's statements and transactions go through.
   */
  private final RoomDatabase __db;

  /**
   * With OR IGNORE, a row that breaks a key or uniqueness constraint is skipped without throwing,
   * and the existing row stays as it was.
   */
  private final EntityInsertionAdapter __insertionAdapterOfPurpleLink;

  /**
   * Backs updateLink; one compiled statement is acquired, bound and released on each call.
   */
  private final SharedSQLiteStatement __updateAdapterOfString;


    /**
     * Removes rows whose issueDate sorts before today minus 30 days. The comparison is on text, so
     * it follows date order only for 'YYYY-MM-DD' values.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteBeforeAMonth;





    /**
     * This DAO needs no Room type converters, so the list is empty.
     */
    public static List __getRequiredConverters() {
        return Collections.emptyList();
    }
    public PurpleLinkDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPurpleLink = new EntityInsertionAdapter(__db) {
            @Override

            protected String createQuery() {
                return "INSERT OR IGNORE INTO `purple_link` (`issueDate`,`pv`,`cats`,`subCats`) VALUES (?,?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement,
                                 final Object entity) {
                // Casts the untyped entity; any other type throws ClassCastException here.
                bindLink(statement,
                        (HistoryRecord) entity);
            }
        };
        this.__updateAdapterOfString = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE purple_link SET pv = ?, cats = ?, subCats = ? WHERE issueDate = date('now')";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteBeforeAMonth = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM purple_link WHERE issueDate < date('now','-30 day')";
                return _query;
            }
        };
    }

    /**
     * Fills the four placeholders in column order: issueDate, pv, cats, subCats. Null strings are
     * bound as SQL NULL explicitly, not passed to bindString.
     */
    private void bindLink(final SupportSQLiteStatement statement,
                          HistoryRecord entity) {
        if (entity.getIssueDate() == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, entity.getIssueDate());
        }
        // pv is a primitive, so it is always bound as a number and can never be NULL.
        statement.bindLong(2, entity.getPv());
        if (entity.getCategories() == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, entity.getCategories());
        }
        if (entity.getSubCategories() == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, entity.getSubCategories());
        }
    }

    @Override
  public void upsert(final HistoryRecord entity) {
    // endTransaction in finally rolls back any writes if the default logic throws before
    // setTransactionSuccessful is reached.
    __db.beginTransaction();
    try {
      // Runs the interface's default upsert logic inside a single transaction
      HistoryDao.DefaultImpls.upsert(this, entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

    @Override
    public long insertAndReturnId(final HistoryRecord entity) {
        long _result;
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the new row id. When OR IGNORE skips a conflicting row, the Android
            // statement reports -1, which lets a caller tell an ignored insert from a new row.
            _result = __insertionAdapterOfPurpleLink.insertAndReturnId(entity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
        return _result;
    }

  /**
   * Overwrites pv, cats and subCats only on rows whose issueDate equals today's UTC date. If today
   * has no row, nothing changes and no error is raised. The affected-row count from
   * executeUpdateDelete is discarded.
   */
  @Override
  public void updateLink(final int pv, final String categories,
      final String subCats) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateAdapterOfString.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, pv);
    _argIndex = 2;
    if (categories == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, categories);
    }
    _argIndex = 3;
    if (subCats == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, subCats);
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
      // The outer finally returns the shared statement to its pool even when execution or the
      // transaction throws.
      __updateAdapterOfString.release(_stmt);
    }
  }

  /**
   * Returns today's row, or null when the cursor is empty. LIMIT 1 keeps the result to a single
   * record even if several rows share the date.
   */
  @Override
  public HistoryRecord getTodayLink() {
    final String _sql = "SELECT * FROM purple_link WHERE issueDate = date('now') LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks for the cursor as returned rather than a copied one, and null passes no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once by name; a missing column throws instead of silently
      // reading the wrong field.
      final int _cursorIndexOfIssueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "issueDate");
      final int _cursorIndexOfPv = CursorUtil.getColumnIndexOrThrow(_cursor, "pv");
      final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "cats");
      final int _cursorIndexOfSubCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "subCats");
      final HistoryRecord _result;
      if(_cursor.moveToFirst()) {
        final String _tmpIssueDate;
        if (_cursor.isNull(_cursorIndexOfIssueDate)) {
          _tmpIssueDate = null;
        } else {
          _tmpIssueDate = _cursor.getString(_cursorIndexOfIssueDate);
        }
        final int _tmpPv;
        // pv gets no null check because the record's constructor takes a primitive int.
        _tmpPv = _cursor.getInt(_cursorIndexOfPv);
        final String _tmpCategories;
        if (_cursor.isNull(_cursorIndexOfCategories)) {
          _tmpCategories = null;
        } else {
          _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
        }
        final String _tmpSubCategories;
        if (_cursor.isNull(_cursorIndexOfSubCategories)) {
          _tmpSubCategories = null;
        } else {
          _tmpSubCategories = _cursor.getString(_cursorIndexOfSubCategories);
        }
        _result = new HistoryRecord(_tmpIssueDate,_tmpPv,_tmpCategories,_tmpSubCategories);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * BETWEEN includes both ends, so the range spans eight dates: today minus seven days through
   * today. There is no ORDER BY, so rows come in whatever order SQLite returns, and an empty match
   * gives an empty list, never null.
   */
  @Override
  public List getRecentLinks() {
    final String _sql = "SELECT * FROM purple_link WHERE issueDate BETWEEN date('now','-7 day') AND date('now')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfIssueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "issueDate");
      final int _cursorIndexOfPv = CursorUtil.getColumnIndexOrThrow(_cursor, "pv");
      final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "cats");
      final int _cursorIndexOfSubCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "subCats");
      // The list is presized to the cursor's row count, so adding rows never forces it to grow.
      final List<HistoryRecord> _result = new ArrayList<HistoryRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final HistoryRecord _item;
        final String _tmpIssueDate;
        if (_cursor.isNull(_cursorIndexOfIssueDate)) {
          _tmpIssueDate = null;
        } else {
          _tmpIssueDate = _cursor.getString(_cursorIndexOfIssueDate);
        }
        final int _tmpPv;
        _tmpPv = _cursor.getInt(_cursorIndexOfPv);
        final String _tmpCategories;
        if (_cursor.isNull(_cursorIndexOfCategories)) {
          _tmpCategories = null;
        } else {
          _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
        }
        final String _tmpSubCategories;
        if (_cursor.isNull(_cursorIndexOfSubCategories)) {
          _tmpSubCategories = null;
        } else {
          _tmpSubCategories = _cursor.getString(_cursorIndexOfSubCategories);
        }
        _item = new HistoryRecord(_tmpIssueDate,_tmpPv,_tmpCategories,_tmpSubCategories);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
