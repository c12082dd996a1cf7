package com.galteren.app.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.galteren.app.Utils

/**
 * The small SQLite helper DatabaseHelper and the history/draft writers use: table create/drop,
 * row insert/update/delete with the values bound as parameters, and the column types
 * (schema.ColumnSpec.create pairs a column name with one of them).
 */
object DbCleaner {

    class SqlType(val sql: String) {
        fun with(modifier: SqlType): SqlType = SqlType("$sql ${modifier.sql}")
    }

    fun integer(): SqlType = SqlType("INTEGER")
    fun text(): SqlType = SqlType("TEXT")
    fun primaryKey(): SqlType = SqlType("PRIMARY KEY")
    fun autoIncrement(): SqlType = SqlType("AUTOINCREMENT")

    fun createTable(db: SQLiteDatabase, table: String, ifNotExists: Boolean, vararg columns: Pair<String, SqlType>) {
        val columnSql = columns.joinToString(", ") { "${it.first} ${it.second.sql}" }
        db.execSQL("CREATE TABLE ${if (ifNotExists) "IF NOT EXISTS " else ""}$table ($columnSql)")
    }

    fun dropTable(db: SQLiteDatabase, table: String, ifExists: Boolean) {
        db.execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}$table")
    }

    /** Deletes every row of the table. */
    fun delete(db: SQLiteDatabase, table: String): Int = db.delete(table, null, null)

    fun insert(db: SQLiteDatabase, table: String, vararg values: Pair<String, Any?>): Long =
        db.insert(table, null, toContentValues(values))

    /** where is a clause with one "?" and its argument, e.g. "tid = ?" to "123". */
    fun update(db: SQLiteDatabase, table: String, where: Pair<String, String>, vararg values: Pair<String, Any?>): Int =
        db.update(table, toContentValues(values), where.first, arrayOf(where.second))

    private fun toContentValues(values: Array<out Pair<String, Any?>>): ContentValues {
        val cv = ContentValues()
        for ((key, value) in values) {
            when (value) {
                null -> cv.putNull(key)
                is Int -> cv.put(key, value)
                is Long -> cv.put(key, value)
                is Short -> cv.put(key, value)
                is Byte -> cv.put(key, value)
                is Float -> cv.put(key, value)
                is Double -> cv.put(key, value)
                is Boolean -> cv.put(key, value)
                is ByteArray -> cv.put(key, value)
                else -> cv.put(key, value.toString())
            }
        }
        return cv
    }
}

/** The app's SQLite database (history, draft, readLater, favorite). */
fun getAppCache(context: Context?): SQLiteDatabase? = Utils.getWritableDatabase()
