package app.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One day of thread reading (Room table purple_link): the UTC date (YYYY-MM-DD), the page views of
 * that day and the per-category and per-sub-category read counts as JSON objects.
 */
@Entity(tableName = "purple_link")
data class HistoryRecord(
    @PrimaryKey val issueDate: String,
    val pv: Int,
    @ColumnInfo(name = "cats") val categories: String,
    @ColumnInfo(name = "subCats") val subCategories: String
)
