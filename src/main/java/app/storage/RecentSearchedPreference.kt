package app.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A setting the member opened from the settings search (Room table recent_searched_preference);
 * issue is when, prefParent the id of its parent screen.
 */
@Entity(tableName = "recent_searched_preference")
data class RecentSearchedPreference(
    @PrimaryKey @ColumnInfo(name = "pref_id") val prefId: Int,
    @ColumnInfo(name = "pref_title") val prefTitle: String,
    @ColumnInfo(name = "pref_summary") val prefSummary: String,
    @ColumnInfo(name = "pref_parent") val prefParent: Int,
    val issue: Long
)
