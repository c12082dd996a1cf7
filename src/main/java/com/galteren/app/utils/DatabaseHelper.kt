/*
 * Builds and migrates the app's SQLite schema through one shared helper instance. onCreate defines
 * the history, draft, readLater and favorite tables and puts a unique index on tid in history and
 * favorite. onUpgrade first handles databases older than version 27 by dropping the reply,
 * blockuser and privatemsg tables and adding last_read and the indexes. It then re-issues the
 * createTable calls for draft, readLater and favorite. Columns are added only where columnExists
 * reports them missing, so a database at any older version ends with the columns onCreate defines.
 */
package com.galteren.app.utils

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.galteren.app.AppController
import com.galteren.app.utils.DbCleaner.autoIncrement
import com.galteren.app.utils.DbCleaner.integer
import com.galteren.app.utils.DbCleaner.primaryKey
import com.galteren.app.utils.DbCleaner.text
import schema.ColumnSpec.create

class DatabaseHelper(ctx: Context) : RefCountedOpenHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        private val DATABASE_NAME = "LIHK.db"
        /**
         * The current schema version is 35 and is handed to the base helper; the pre-27 branch in
         * onUpgrade keys off the old value.
         */
        private val DATABASE_VERSION = 35

        private var instance: DatabaseHelper? = null

        @Synchronized
        fun obtain(ctx: Context): DatabaseHelper {
            if (instance == null) {
                instance = DatabaseHelper(ctx)
            }
            return instance!!
        }

        fun getInstance(ctx: Context): DatabaseHelper = obtain(ctx)
    }

    fun columnExists(sqliteDatabase: SQLiteDatabase, tableName: String, columnToFind: String): Boolean {
        var mCursor: Cursor? = null

        try {

            mCursor = sqliteDatabase.rawQuery("PRAGMA table_info($tableName)", null)
            val nameColumnIndex = mCursor.getColumnIndexOrThrow("name")

            while (mCursor.moveToNext()) {

                if (mCursor.getString(nameColumnIndex) == columnToFind)

                    return true
            }
        } catch (ex: java.lang.Exception) {
            AppController.crashlytics?.recordException(ex)
        } finally {
            mCursor?.close()
        }
        return false
    }

    /**
     * history and favorite share one column layout, while draft and readLater are keyed by _tid as
     * their primary key.
     */
    override fun onCreate(db: SQLiteDatabase) {
        DbCleaner.createTable(db, "history", true,
            create("_id", integer().with(primaryKey()).with(autoIncrement())),
            create("title", text()),
            create("tid" , text()),
            create("page", text()),
            create("last_read", text()),
            create("date", integer()),
            create("reply", integer()),
            create("reply_new", integer())
        )
        DbCleaner.createTable(db, "draft", true,
            create("_tid", integer().with(primaryKey())),
            create("cid", integer()),
            create("title", text()),
            create("content", text()),
            create("quote_json", text()),
            create("quote_msg_id", text()),
            create("quote_post_id", text()),
            create("quote_page", integer())
        )
        DbCleaner.createTable(db, "readLater", true,
                create("_tid" , integer().with(primaryKey())),
                create("date", integer())
        )
        DbCleaner.createTable(db, "favorite", true,
            create("_id", integer().with(primaryKey()).with(autoIncrement())),
            create("title", text()),
            create("tid" , text()),
            create("page", text()),
            create("last_read", text()),
            create("date", integer()),
            create("reply", integer()),
            create("reply_new", integer())
        )
        // Unique indexes on tid mean a thread can appear at most once in history and at most once
        // in favorite.
        db.execSQL("CREATE UNIQUE INDEX index_history_tid ON history(tid);");
        db.execSQL("CREATE UNIQUE INDEX index_favorite_tid ON favorite(tid);");
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only databases created before version 27 take this branch. It runs before the checks
        // below, so they see the columns it adds.
        if (oldVersion < 27) {
            DbCleaner.dropTable(db, "reply", true)
            DbCleaner.dropTable(db, "blockuser", true)
            DbCleaner.dropTable(db, "privatemsg", true)
            db.execSQL("ALTER TABLE history ADD COLUMN last_read TEXT;")
            db.execSQL("ALTER TABLE favorite ADD COLUMN last_read TEXT;")
            db.execSQL("CREATE UNIQUE INDEX index_history_tid ON history(tid);");
            db.execSQL("CREATE UNIQUE INDEX index_favorite_tid ON favorite(tid);");
        }
        // Checked by column rather than by version, so favorite gains last_read even when the
        // pre-27 branch did not run. After that branch the column already exists and this step is
        // skipped.
        if (!columnExists(db,"favorite","last_read")) {
            db.execSQL("ALTER TABLE favorite ADD COLUMN last_read TEXT;")
        }
        // Re-issued on every upgrade with the same column specs as onCreate.
        DbCleaner.createTable(db, "draft", true,
                create("_tid", integer().with(primaryKey())),
                create("cid", integer()),
                create("title", text()),
                create("content", text()),
                create("quote_json", text()),
                create("quote_msg_id", text()),
                create("quote_post_id", text()),
                create("quote_page", integer())
        )
        DbCleaner.createTable(db, "readLater", true,
                create("_tid" , integer().with(primaryKey())),
                create("date", integer())
        )
        DbCleaner.createTable(db, "favorite", true,
                create("_id", integer().with(primaryKey()).with(autoIncrement())),
                create("title", text()),
                create("tid" , text()),
                create("page", text()),
                create("last_read", text()),
                create("date", integer()),
                create("reply", integer()),
                create("reply_new", integer())
        )
        // Each quote column is added only when it is absent, so any upgrade ends with the four
        // quote columns that onCreate gives draft.
        if (!columnExists(db, "draft", "quote_json")) {
            db.execSQL("ALTER TABLE draft ADD COLUMN quote_json TEXT;")
        }
        if (!columnExists(db, "draft", "quote_msg_id")) {
            db.execSQL("ALTER TABLE draft ADD COLUMN quote_msg_id TEXT;")
        }
        if (!columnExists(db, "draft", "quote_post_id")) {
            db.execSQL("ALTER TABLE draft ADD COLUMN quote_post_id TEXT;")
        }
        if (!columnExists(db, "draft", "quote_page")) {
            db.execSQL("ALTER TABLE draft ADD COLUMN quote_page INTEGER;")
        }
    }
}
