package app.storage;

import android.database.Cursor;

import androidx.room.a0_2;
import androidx.room.u_2;
import androidx.room.x_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows are matched by issueDate against SQLite date('now'), which is the UTC date. "Today" and the
 * cutoffs therefore roll over at UTC midnight, not local midnight.
 */
public final class PurpleLinkDaoImpl implements HistoryDao {
  private final u_2 __db;

  private final androidx.room.i_2 __insertionAdapterOfPurpleLink;

  private final a0_2 __updateAdapterOfString;


    private final a0_2 __preparedStmtOfDeleteBeforeAMonth;





    public static List __getRequiredConverters() {
        return Collections.emptyList();
    }
    public PurpleLinkDaoImpl(final u_2 __db) {
        this.__db = __db;
        // INSERT OR IGNORE skips a row that would break a uniqueness constraint instead of
        // failing, so an existing row is left unchanged.
        this.__insertionAdapterOfPurpleLink = new androidx.room.i_2(__db) {
            @Override

            protected String e() {
                return "INSERT OR IGNORE INTO `purple_link` (`issueDate`,`pv`,`cats`,`subCats`) VALUES (?,?,?,?)";
            }

            @Override
            protected void i(final f1.k_2 statement,
                                 final Object entity) {
                bindLink(statement,
                        (HistoryRecord) entity);
            }
        };
        // Only today's row, matched by exact date, is changed. When no row carries today's date,
        // nothing is updated.
        this.__updateAdapterOfString = new a0_2(__db) {
            @Override
            public String e() {
                final String _query = "UPDATE purple_link SET pv = ?, cats = ?, subCats = ? WHERE issueDate = date('now')";
                return _query;
            }
        };
        // Strictly older than 30 days ago: a row dated exactly 30 days back is kept.
        this.__preparedStmtOfDeleteBeforeAMonth = new a0_2(__db) {
            @Override
            public String e() {
                final String _query = "DELETE FROM purple_link WHERE issueDate < date('now','-30 day')";
                return _query;
            }
        };
    }

    /**
     * Positions 1 to 4 must follow the column order in the insert SQL. Null strings become SQL
     * NULL, and pv is a primitive, so it is always bound.
     */
    private void bindLink(final f1.k_2 statement,
                          HistoryRecord entity) {
        if (entity.getIssueDate() == null) {
            statement.S0(1);
        } else {
            statement.M(1, entity.getIssueDate());
        }
        statement.k0(2, entity.getPv());
        if (entity.getCategories() == null) {
            statement.S0(3);
        } else {
            statement.M(3, entity.getCategories());
        }
        if (entity.getSubCategories() == null) {
            statement.S0(4);
        } else {
            statement.M(4, entity.getSubCategories());
        }
    }

    @Override
  public void upsert(final HistoryRecord entity) {
    __db.e();
    try {
      // Runs the interface's default upsert logic inside a single transaction
      HistoryDao.DefaultImpls.upsert(this, entity);
      __db.C();
    } finally {
      __db.j();
    }
  }

    @Override
    public long insertAndReturnId(final HistoryRecord entity) {
        long _result;
        __db.d();
        __db.e();
        try {
            _result = __insertionAdapterOfPurpleLink.k(entity);
            __db.C();
        } finally {
            __db.j();
        }
        return _result;
    }

  /**
   * Arguments 1 to 3 follow the SET clause order. The outer finally hands the statement back even
   * if execution throws.
   */
  @Override
  public void updateLink(final int pv, final String categories,
      final String subCats) {
    __db.d();
    final f1.k_2 _stmt = __updateAdapterOfString.b();
    int _argIndex = 1;
    _stmt.k0(_argIndex, pv);
    _argIndex = 2;
    if (categories == null) {
      _stmt.S0(_argIndex);
    } else {
      _stmt.M(_argIndex, categories);
    }
    _argIndex = 3;
    if (subCats == null) {
      _stmt.S0(_argIndex);
    } else {
      _stmt.M(_argIndex, subCats);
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
      __updateAdapterOfString.h(_stmt);
    }
  }

  /**
   * Returns null when no row is dated today. If several are, LIMIT 1 returns one of them in no
   * fixed order.
   */
  @Override
  public HistoryRecord getTodayLink() {
    final String _sql = "SELECT * FROM purple_link WHERE issueDate = date('now') LIMIT 1";
    final x_2 _statement = x_2.c(_sql, 0);
    __db.d();
    final Cursor _cursor = d1.b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfIssueDate = d1.a_2.e(_cursor, "issueDate");
      final int _cursorIndexOfPv = d1.a_2.e(_cursor, "pv");
      final int _cursorIndexOfCategories = d1.a_2.e(_cursor, "cats");
      final int _cursorIndexOfSubCategories = d1.a_2.e(_cursor, "subCats");
      final HistoryRecord _result;
      if(_cursor.moveToFirst()) {
        final String _tmpIssueDate;
        if (_cursor.isNull(_cursorIndexOfIssueDate)) {
          _tmpIssueDate = null;
        } else {
          _tmpIssueDate = _cursor.getString(_cursorIndexOfIssueDate);
        }
        final int _tmpPv;
        // A NULL pv column reads as 0 here.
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
      // Closing the cursor and releasing the statement sit in finally, so both happen when mapping
      // throws.
      _cursor.close();
      _statement.h();
    }
  }

  @Override
  public List getRecentLinks() {
    // BETWEEN is inclusive: today plus the seven previous dates, eight in all. The text comparison
    // only works if issueDate holds YYYY-MM-DD, the format date() returns. With no ORDER BY, row
    // order is unspecified.
    final String _sql = "SELECT * FROM purple_link WHERE issueDate BETWEEN date('now','-7 day') AND date('now')";
    final x_2 _statement = x_2.c(_sql, 0);
    __db.d();
    final Cursor _cursor = d1.b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfIssueDate = d1.a_2.e(_cursor, "issueDate");
      final int _cursorIndexOfPv = d1.a_2.e(_cursor, "pv");
      final int _cursorIndexOfCategories = d1.a_2.e(_cursor, "cats");
      final int _cursorIndexOfSubCategories = d1.a_2.e(_cursor, "subCats");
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
      _statement.h();
    }
  }
}
