/*
 * Upgrades version 5 to 6 by adding recent_searched_preference, whose pref_id is a non-null
 * primary key without AUTOINCREMENT, so inserting a duplicate pref_id violates the key.
 */
package com.galteren.app

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration5To6 : Migration(5, 6) {

    override fun migrate(database: SupportSQLiteDatabase) {

        // create table searched_preference
        database.execSQL("CREATE TABLE IF NOT EXISTS `recent_searched_preference` (`pref_id` INTEGER PRIMARY KEY NOT NULL, " +
                "`pref_title` TEXT NOT NULL, `pref_summary` TEXT NOT NULL, `pref_parent` INTEGER NOT NULL, `issue` INTEGER NOT NULL)")

    }

}
