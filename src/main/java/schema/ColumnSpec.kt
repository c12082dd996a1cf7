package schema

import com.galteren.app.utils.DbCleaner

/**
 * A column for DbCleaner.createTable: its name and its SQL type (DbCleaner.integer(), text(), ...).
 */
object ColumnSpec {
    fun create(name: String, type: DbCleaner.SqlType): Pair<String, DbCleaner.SqlType> = name to type
}
