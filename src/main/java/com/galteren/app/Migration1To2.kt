/*
 * Upgrades the Room schema from version 1 to 2 by adding the recent_sticker table; IF NOT EXISTS
 * leaves an existing table untouched.
 */
package com.galteren.app

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration1To2 : Migration(1, 2) {

    override fun migrate(database: SupportSQLiteDatabase) {

        // create table sticker
        database.execSQL("CREATE TABLE IF NOT EXISTS `recent_sticker` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `pack_name` TEXT NOT NULL, `pack_identifier` TEXT NOT NULL, `sticker_name` TEXT NOT NULL, `sticker_filename` TEXT NOT NULL)")

    }

}
