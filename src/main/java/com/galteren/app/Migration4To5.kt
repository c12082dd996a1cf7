/*
 * Upgrades version 4 to 5 by adding recent_sticker_v2 beside the older recent_sticker table, which
 * this step neither copies nor drops.
 */
package com.galteren.app

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration4To5 : Migration(4, 5) {

    override fun migrate(database: SupportSQLiteDatabase) {

        // create table sticker
        database.execSQL("CREATE TABLE IF NOT EXISTS `recent_sticker_v2` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `pack_name` TEXT NOT NULL, " +
                "`asset_url` TEXT NOT NULL, `lru_key` TEXT NOT NULL, `raw_file_name` TEXT NOT NULL)")

    }

}
