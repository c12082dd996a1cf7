package app.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A recently used editor sticker (Room table recent_sticker_v2); id is given by the database on
 * insert.
 */
@Entity(tableName = "recent_sticker_v2")
data class RecentSticker(
    @PrimaryKey(autoGenerate = true) val id: Int?,
    @ColumnInfo(name = "pack_name") val packName: String,
    @ColumnInfo(name = "asset_url") val assetUrl: String,
    @ColumnInfo(name = "lru_key") val lruKey: String,
    @ColumnInfo(name = "raw_file_name") val rawFileName: String
)
