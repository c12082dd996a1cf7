/*
 * Abstract Room database that declares four DAO accessors for a generated subclass to implement.
 * It adds a reset method built on Room's clearAllTables, and callers get DAOs only through these
 * accessors.
 */
package com.galteren.app.room;

import androidx.room.RoomDatabase;

import app.storage.HistoryDao;
import app.storage.RecentLimojiDao;
import app.storage.RecentSearchedPreferenceDao;
import app.storage.RecentStickerDao;

abstract public class GALTERENRoom extends RoomDatabase {

    public abstract HistoryDao getPurpleLinkDao();

    public abstract RecentStickerDao getRecentStickerDao();

    public abstract RecentLimojiDao getRecentLimojiDao();

    public abstract RecentSearchedPreferenceDao getRecentUploadImgDao();

    /**
     * Delegates to clearAllTables(). In GALTERENRoom_Impl, that deletes every row but keeps all
     * tables.
     */
    public final void resetAllTables() {
        // The subclass's clearAllTables first calls assertNotMainThread, so resetAllTables must be
        // run off the main thread.
        this.clearAllTables();
    }
}
