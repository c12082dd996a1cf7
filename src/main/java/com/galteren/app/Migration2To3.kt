/*
 * Upgrades version 2 to 3. It creates recent_sticker again with IF NOT EXISTS, so a version-2
 * database that lacks it still ends up with it, then adds recent_limoji for a category, icon text
 * and trigger count.
 */
package com.galteren.app

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration2To3 : Migration(2, 3) {

    override fun migrate(database: SupportSQLiteDatabase) {

        // create table sticker
        database.execSQL("CREATE TABLE IF NOT EXISTS `recent_sticker` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `pack_name` TEXT NOT NULL, `pack_identifier` TEXT NOT NULL, `sticker_name` TEXT NOT NULL, `sticker_filename` TEXT NOT NULL)")

        // create table limoji
        database.execSQL("CREATE TABLE IF NOT EXISTS `recent_limoji` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `category_name` TEXT NOT NULL, `icon_text` TEXT NOT NULL, `trigger_count` INTEGER NOT NULL)")

    }

}
