/*
 * Upgrades version 3 to 4 by adding recent_upload_img, whose timestamp and favourite columns are
 * SQLite integers; IF NOT EXISTS makes this step a no-op when the table exists.
 */
package com.galteren.app

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration3To4 : Migration(3, 4) {

    override fun migrate(database: SupportSQLiteDatabase) {

        // create table upload image
        database.execSQL("CREATE TABLE IF NOT EXISTS `recent_upload_img` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `img_key` TEXT NOT NULL, `img_url` TEXT NOT NULL, `provider` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `favourite` INTEGER NOT NULL)")

    }

}
