package app.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A recently used emoji (Room table recent_limoji); id is given by the database on insert.
 */
@Entity(tableName = "recent_limoji")
data class RecentEmojiItem(
    @PrimaryKey(autoGenerate = true) val id: Int?,
    @ColumnInfo(name = "category_name") val categoryName: String,
    @ColumnInfo(name = "icon_text") val iconText: String,
    @ColumnInfo(name = "trigger_count") val triggerCount: Int
)
