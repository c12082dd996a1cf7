/*
 * Keeps recently searched preference entries in recent_searched_preference through Room; each row
 * has an id, title, summary, parent and an issue number used for ordering. The insert replaces any
 * row it conflicts with on a unique constraint instead of failing. Reads return the ten rows with
 * the highest issue, or the count of rows with a non-null pref_id.
 */
package app.storage;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RecentSearchedPreferenceDaoImpl implements
        RecentSearchedPreferenceDao {
  private final RoomDatabase __db;

  /**
   * Uses OR REPLACE, so SQLite deletes the conflicting row and then inserts the new one, which
   * carries all five new values.
   */
  private final EntityInsertionAdapter __insertionAdapterOfRecentSearchedPreference;




    public static List __getRequiredConverters() {
        return Collections.emptyList();
    }
    public RecentSearchedPreferenceDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRecentSearchedPreference = new EntityInsertionAdapter(__db) {
            @Override

            protected String createQuery() {
                return "INSERT OR REPLACE INTO `recent_searched_preference` (`pref_id`,`pref_title`,`pref_summary`,`pref_parent`,`issue`) VALUES (?,?,?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement,
                                 final Object entity) {
                bindPreference(statement,
                        (RecentSearchedPreference) entity);
            }
        };
    }

    /**
     * pref_id, pref_parent and issue are primitives bound as numbers; only title and summary can
     * be bound as NULL.
     */
    private void bindPreference(final SupportSQLiteStatement statement,
                                final RecentSearchedPreference entity) {
        statement.bindLong(1, entity.getPrefId());
        if (entity.getPrefTitle() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, entity.getPrefTitle());
        }
        if (entity.getPrefSummary() == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, entity.getPrefSummary());
        }
        statement.bindLong(4, entity.getPrefParent());
        // issue is the sort key for getRecentPreferences; larger values are listed first.
        statement.bindLong(5, entity.getIssue());
    }

    /**
     * The single insert is wrapped in a transaction that rolls back if the insert throws.
     */
    @Override
  public void insertPreference(final RecentSearchedPreference preference) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecentSearchedPreference.insert(preference);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns at most ten rows, highest issue first; an empty table gives an empty list.
   */
  @Override
  public List getRecentPreferences() {
    final String _sql = "SELECT * FROM recent_searched_preference ORDER BY issue DESC LIMIT 10";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPrefId = CursorUtil.getColumnIndexOrThrow(_cursor, "pref_id");
      final int _cursorIndexOfPrefTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "pref_title");
      final int _cursorIndexOfPrefSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "pref_summary");
      final int _cursorIndexOfPrefParent = CursorUtil.getColumnIndexOrThrow(_cursor, "pref_parent");
      final int _cursorIndexOfIssue = CursorUtil.getColumnIndexOrThrow(_cursor, "issue");
      final List<RecentSearchedPreference> _result = new ArrayList<RecentSearchedPreference>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecentSearchedPreference _item;
        final int _tmpPrefId;
        // pref_id is bound as a long but read back as an int, so stored ids must fit in 32 bits to
        // come back unchanged.
        _tmpPrefId = _cursor.getInt(_cursorIndexOfPrefId);
        final String _tmpPrefTitle;
        if (_cursor.isNull(_cursorIndexOfPrefTitle)) {
          _tmpPrefTitle = null;
        } else {
          _tmpPrefTitle = _cursor.getString(_cursorIndexOfPrefTitle);
        }
        final String _tmpPrefSummary;
        if (_cursor.isNull(_cursorIndexOfPrefSummary)) {
          _tmpPrefSummary = null;
        } else {
          _tmpPrefSummary = _cursor.getString(_cursorIndexOfPrefSummary);
        }
        final int _tmpPrefParent;
        _tmpPrefParent = _cursor.getInt(_cursorIndexOfPrefParent);
        final long _tmpIssue;
        // issue is read as a long, matching the long bound on insert.
        _tmpIssue = _cursor.getLong(_cursorIndexOfIssue);
        _item = new RecentSearchedPreference(_tmpPrefId,_tmpPrefTitle,_tmpPrefSummary,_tmpPrefParent,_tmpIssue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * COUNT(pref_id) skips rows whose pref_id is NULL. An aggregate always yields one row, so the 0
   * fallback is reached only on an empty cursor.
   */
  @Override
  public int countPreferences() {
    final String _sql = "SELECT COUNT(pref_id) FROM recent_searched_preference";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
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
}
