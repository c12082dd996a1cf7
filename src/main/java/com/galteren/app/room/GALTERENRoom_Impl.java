/*
 * Implements the Room database for five tables. createOpenHelper builds a RoomOpenHelper whose
 * delegate creates, drops and validates those tables, and it reports schema version 6 plus two
 * hashes. On open, the delegate stores the database and starts the invalidation tracker, which
 * watches the same five tables. Each DAO getter creates its instance once, cached in a volatile
 * field under double-checked locking. clearAllTables empties every table in one transaction, then
 * checkpoints and vacuums the file. The table list is repeated in create, drop, validate, tracker
 * and clear, so all five places must change together.
 */
package com.galteren.app.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.storage.EmptyListSupport;
import app.storage.StorageDao;
import app.storage.HistoryDao;
import app.storage.PurpleLinkDaoImpl;
import app.storage.RecentLimojiDao;
import app.storage.RecentLimojiDaoImpl;
import app.storage.RecentSearchedPreferenceDao;
import app.storage.RecentSearchedPreferenceDaoImpl;
import app.storage.RecentStickerDao;
import app.storage.RecentStickerDaoImpl;

public final class GALTERENRoom_Impl extends GALTERENRoom {
    /**
     * Each cached DAO is null until first requested. Volatile lets a thread that reads a non-null
     * value without the lock see a fully built object.
     */
    private volatile HistoryDao _purpleLinkDao;

    private volatile RecentStickerDao _recentStickerDao;

    private volatile RecentLimojiDao _recentLimojiDao;

    private volatile RecentSearchedPreferenceDao _recentSearchedPreferenceDao;

    /**
     * The helper factory from the configuration builds the real SQLite helper, and RoomOpenHelper
     * compares version 6 and the stored identity hash to choose between creating, migrating or
     * only validating.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The first hash passed after this delegate equals the identity_hash written into
        // room_master_table in createAllTables(). Change both together with any schema change.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // IF NOT EXISTS makes rerunning these statements harmless. Each column list must
                // match the expectations built in onValidateSchema().
                _db.execSQL("CREATE TABLE IF NOT EXISTS `purple_link` (`issueDate` TEXT NOT NULL, `pv` INTEGER NOT NULL, `cats` TEXT NOT NULL, `subCats` TEXT NOT NULL, PRIMARY KEY(`issueDate`))");
                // A nullable INTEGER PRIMARY KEY AUTOINCREMENT id lets SQLite assign ids, which is
                // why onValidateSchema expects notNull false for these id columns.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `recent_sticker_v2` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `pack_name` TEXT NOT NULL, `asset_url` TEXT NOT NULL, `lru_key` TEXT NOT NULL, `raw_file_name` TEXT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `recent_limoji` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `category_name` TEXT NOT NULL, `icon_text` TEXT NOT NULL, `trigger_count` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `recent_upload_img` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `img_key` TEXT NOT NULL, `img_url` TEXT NOT NULL, `provider` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `favourite` INTEGER NOT NULL)");
                // pref_id is a plain NOT NULL primary key with no AUTOINCREMENT, so every insert
                // must supply it and a duplicate id collides.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `recent_searched_preference` (`pref_id` INTEGER NOT NULL, `pref_title` TEXT NOT NULL, `pref_summary` TEXT NOT NULL, `pref_parent` INTEGER NOT NULL, `issue` INTEGER NOT NULL, PRIMARY KEY(`pref_id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on a fixed row id keeps a single hash row even when this
                // method runs again.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a960ca860f921aa2c9aa5f631baea4ed')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops the same five tables that createAllTables() creates. room_master_table is left
                // in place. Keep this list in step with createAllTables().
                _db.execSQL("DROP TABLE IF EXISTS `purple_link`");
                // Any rows in these tables are lost, because destructive migration recreates the
                // tables empty.
                _db.execSQL("DROP TABLE IF EXISTS `recent_sticker_v2`");
                _db.execSQL("DROP TABLE IF EXISTS `recent_limoji`");
                _db.execSQL("DROP TABLE IF EXISTS `recent_upload_img`");
                _db.execSQL("DROP TABLE IF EXISTS `recent_searched_preference`");
                // mCallbacks is null when no callbacks were registered, so the loop is skipped.
                if (GALTERENRoom_Impl.this.mCallbacks != null) {
                    // Each callback is called in list order with the same database, after the
                    // drops.
                    for (int _i = 0, _size = GALTERENRoom_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        GALTERENRoom_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // Registered callbacks see the creation after the tables exist, one by one in list
                // order.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is assigned before the invalidation tracker is set up and before any callback runs.
                GALTERENRoom_Impl.this.mDatabase = _db;
                GALTERENRoom_Impl.this.internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // No work is needed after a migration finishes.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Before migrating, Room's FTS content-sync triggers are dropped so migration SQL
                // can change tables freely.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each expected table must mirror its CREATE TABLE in createAllTables(). Checking stops at the
                // first mismatch and reports both the expected and found forms.
                final HashMap<String, TableInfo.Column> _columnsPurpleLink = new HashMap<String, TableInfo.Column>(4);
                // Column arguments are name, type affinity, notNull, primary-key position (1 is
                // the first key column, 0 is none), default value (null means none) and a marker
                // that an entity declared it.
                _columnsPurpleLink.put("issueDate", new TableInfo.Column("issueDate", "TEXT", true, 1, null, 1));
                _columnsPurpleLink.put("pv", new TableInfo.Column("pv", "INTEGER", true, 0, null, 1));
                _columnsPurpleLink.put("cats", new TableInfo.Column("cats", "TEXT", true, 0, null, 1));
                _columnsPurpleLink.put("subCats", new TableInfo.Column("subCats", "TEXT", true, 0, null, 1));
                // Empty sets, because no table here declares a foreign key or an index.
                final HashSet _foreignKeysPurpleLink = new HashSet(0);
                final HashSet _indicesPurpleLink = new HashSet(0);
                final TableInfo _infoPurpleLink = new TableInfo("purple_link", _columnsPurpleLink, _foreignKeysPurpleLink, _indicesPurpleLink);
                // Reads the table's actual structure from the open database to compare with the
                // expected one.
                final TableInfo _existingPurpleLink = TableInfo.read(_db, "purple_link");
                // An invalid result makes RoomOpenHelper abort the open with this
                // expected-versus-found message.
                if (!_infoPurpleLink.equals(_existingPurpleLink)) {
                    return new RoomOpenHelper.ValidationResult(false, "purple_link(com.galteren.app.room.PurpleLink).\n"
                            + " Expected:\n" + _infoPurpleLink + "\n"
                            + " Found:\n" + _existingPurpleLink);
                }
                final HashMap<String, TableInfo.Column> _columnsRecentSticker = new HashMap<String, TableInfo.Column>(5);
                // notNull is false to match the nullable AUTOINCREMENT id in createAllTables.
                _columnsRecentSticker.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
                _columnsRecentSticker.put("pack_name", new TableInfo.Column("pack_name", "TEXT", true, 0, null, 1));
                _columnsRecentSticker.put("asset_url", new TableInfo.Column("asset_url", "TEXT", true, 0, null, 1));
                _columnsRecentSticker.put("lru_key", new TableInfo.Column("lru_key", "TEXT", true, 0, null, 1));
                _columnsRecentSticker.put("raw_file_name", new TableInfo.Column("raw_file_name", "TEXT", true, 0, null, 1));
                final HashSet _foreignKeysRecentSticker = new HashSet(0);
                final HashSet _indicesRecentSticker = new HashSet(0);
                final TableInfo _infoRecentSticker = new TableInfo("recent_sticker_v2", _columnsRecentSticker, _foreignKeysRecentSticker, _indicesRecentSticker);
                final TableInfo _existingRecentSticker = TableInfo.read(_db, "recent_sticker_v2");
                if (!_infoRecentSticker.equals(_existingRecentSticker)) {
                    return new RoomOpenHelper.ValidationResult(false, "recent_sticker_v2(com.galteren.app.room.RecentSticker).\n"
                            + " Expected:\n" + _infoRecentSticker + "\n"
                            + " Found:\n" + _existingRecentSticker);
                }
                // Each map's initial capacity equals its column count, here four.
                final HashMap<String, TableInfo.Column> _columnsRecentLimoji = new HashMap<String, TableInfo.Column>(4);
                _columnsRecentLimoji.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
                _columnsRecentLimoji.put("category_name", new TableInfo.Column("category_name", "TEXT", true, 0, null, 1));
                _columnsRecentLimoji.put("icon_text", new TableInfo.Column("icon_text", "TEXT", true, 0, null, 1));
                _columnsRecentLimoji.put("trigger_count", new TableInfo.Column("trigger_count", "INTEGER", true, 0, null, 1));
                final HashSet _foreignKeysRecentLimoji = new HashSet(0);
                final HashSet _indicesRecentLimoji = new HashSet(0);
                final TableInfo _infoRecentLimoji = new TableInfo("recent_limoji", _columnsRecentLimoji, _foreignKeysRecentLimoji, _indicesRecentLimoji);
                final TableInfo _existingRecentLimoji = TableInfo.read(_db, "recent_limoji");
                if (!_infoRecentLimoji.equals(_existingRecentLimoji)) {
                    return new RoomOpenHelper.ValidationResult(false, "recent_limoji(com.galteren.app.room.RecentLimoji).\n"
                            + " Expected:\n" + _infoRecentLimoji + "\n"
                            + " Found:\n" + _existingRecentLimoji);
                }
                // Six expected columns mirror the six in the recent_upload_img CREATE TABLE.
                final HashMap<String, TableInfo.Column> _columnsRecentUploadImg = new HashMap<String, TableInfo.Column>(6);
                _columnsRecentUploadImg.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
                _columnsRecentUploadImg.put("img_key", new TableInfo.Column("img_key", "TEXT", true, 0, null, 1));
                _columnsRecentUploadImg.put("img_url", new TableInfo.Column("img_url", "TEXT", true, 0, null, 1));
                _columnsRecentUploadImg.put("provider", new TableInfo.Column("provider", "TEXT", true, 0, null, 1));
                _columnsRecentUploadImg.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsRecentUploadImg.put("favourite", new TableInfo.Column("favourite", "INTEGER", true, 0, null, 1));
                final HashSet _foreignKeysRecentUploadImg = new HashSet(0);
                final HashSet _indicesRecentUploadImg = new HashSet(0);
                final TableInfo _infoRecentUploadImg = new TableInfo("recent_upload_img", _columnsRecentUploadImg, _foreignKeysRecentUploadImg, _indicesRecentUploadImg);
                final TableInfo _existingRecentUploadImg = TableInfo.read(_db, "recent_upload_img");
                if (!_infoRecentUploadImg.equals(_existingRecentUploadImg)) {
                    return new RoomOpenHelper.ValidationResult(false, "recent_upload_img(com.galteren.app.room.RecentUploadedImage).\n"
                            + " Expected:\n" + _infoRecentUploadImg + "\n"
                            + " Found:\n" + _existingRecentUploadImg);
                }
                final HashMap<String, TableInfo.Column> _columnsRecentSearchedPreference = new HashMap<String, TableInfo.Column>(5);
                // notNull is true with key position 1, matching the NOT NULL PRIMARY KEY
                // declaration.
                _columnsRecentSearchedPreference.put("pref_id", new TableInfo.Column("pref_id", "INTEGER", true, 1, null, 1));
                _columnsRecentSearchedPreference.put("pref_title", new TableInfo.Column("pref_title", "TEXT", true, 0, null, 1));
                _columnsRecentSearchedPreference.put("pref_summary", new TableInfo.Column("pref_summary", "TEXT", true, 0, null, 1));
                _columnsRecentSearchedPreference.put("pref_parent", new TableInfo.Column("pref_parent", "INTEGER", true, 0, null, 1));
                _columnsRecentSearchedPreference.put("issue", new TableInfo.Column("issue", "INTEGER", true, 0, null, 1));
                final HashSet _foreignKeysRecentSearchedPreference = new HashSet(0);
                final HashSet _indicesRecentSearchedPreference = new HashSet(0);
                final TableInfo _infoRecentSearchedPreference = new TableInfo("recent_searched_preference", _columnsRecentSearchedPreference, _foreignKeysRecentSearchedPreference, _indicesRecentSearchedPreference);
                final TableInfo _existingRecentSearchedPreference = TableInfo.read(_db, "recent_searched_preference");
                if (!_infoRecentSearchedPreference.equals(_existingRecentSearchedPreference)) {
                    return new RoomOpenHelper.ValidationResult(false, "recent_searched_preference(com.galteren.app.room.RecentSearchedPreference).\n"
                            + " Expected:\n" + _infoRecentSearchedPreference + "\n"
                            + " Found:\n" + _existingRecentSearchedPreference);
                }
                // Only reached when all five tables matched.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "a960ca860f921aa2c9aa5f631baea4ed", "698e13fdf9c40ae7266f9f92cf3a4de5");
        // The database name comes from the configuration; in androidx sqlite a null name opens an
        // in-memory database.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the schema has no FTS shadow tables and no views.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only these five tables are tracked. A new table must be added here as well as in
        // createAllTables(), dropAllTables() and clearAllTables().
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "purple_link", "recent_sticker_v2", "recent_limoji", "recent_upload_img", "recent_searched_preference");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Every key maps to the (empty) list of type converters its DAO needs.
        _typeConvertersMap.put(HistoryDao.class, PurpleLinkDaoImpl.__getRequiredConverters());
        // Keys are DAO interfaces, and values are the converter classes their implementations
        // require.
        _typeConvertersMap.put(RecentStickerDao.class, RecentStickerDaoImpl.__getRequiredConverters());
        _typeConvertersMap.put(RecentLimojiDao.class, RecentLimojiDaoImpl.__getRequiredConverters());
        _typeConvertersMap.put(StorageDao.class, EmptyListSupport.emptyList());
        _typeConvertersMap.put(RecentSearchedPreferenceDao.class, RecentSearchedPreferenceDaoImpl.__getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs are needed because no auto-migrations are generated.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<Migration> getAutoMigrations(
            Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        // With no generated migrations, an upgrade to version 6 relies only on migrations or
        // fallback set in the database configuration.
        return new ArrayList<>();
    }

    @Override
    public HistoryDao getPurpleLinkDao() {
        // Fast path: once set, the field is returned without taking the lock.
        if (_purpleLinkDao != null) {
            return _purpleLinkDao;
        } else {
            synchronized(this) {
                // Checked again under the lock because another thread may have created the DAO
                // while this one waited.
                if(_purpleLinkDao == null) {
                    _purpleLinkDao = new PurpleLinkDaoImpl(this);
                }
                return _purpleLinkDao;
            }
        }
    }

    /**
     * Same double-checked locking as getPurpleLinkDao, on the same monitor.
     */
    @Override
    public RecentStickerDao getRecentStickerDao() {
        if (_recentStickerDao != null) {
            return _recentStickerDao;
        } else {
            synchronized(this) {
                if(_recentStickerDao == null) {
                    _recentStickerDao = new RecentStickerDaoImpl(this);
                }
                return _recentStickerDao;
            }
        }
    }

    @Override
    public RecentLimojiDao getRecentLimojiDao() {
        if (_recentLimojiDao != null) {
            return _recentLimojiDao;
        } else {
            synchronized(this) {
                if(_recentLimojiDao == null) {
                    _recentLimojiDao = new RecentLimojiDaoImpl(this);
                }
                return _recentLimojiDao;
            }
        }
    }

    /**
     * Returns the RecentSearchedPreferenceDaoImpl cached in _recentSearchedPreferenceDao, built
     * once like the other DAOs.
     */
    @Override
    public RecentSearchedPreferenceDao getRecentUploadImgDao() {
        if (_recentSearchedPreferenceDao != null) {
            return _recentSearchedPreferenceDao;
        } else {
            synchronized(this) {
                if(_recentSearchedPreferenceDao == null) {
                    _recentSearchedPreferenceDao = new RecentSearchedPreferenceDaoImpl(this);
                }
                return _recentSearchedPreferenceDao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        // The writable database is fetched before the transaction so the same connection runs the
        // checkpoint and VACUUM below.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // DELETE removes rows but keeps the tables and their sqlite_sequence entries. For
            // example, after ids 1 to 3 are cleared, the next AUTOINCREMENT row gets id 4, not 1.
            _db.execSQL("DELETE FROM `purple_link`");
            _db.execSQL("DELETE FROM `recent_sticker_v2`");
            _db.execSQL("DELETE FROM `recent_limoji`");
            _db.execSQL("DELETE FROM `recent_upload_img`");
            _db.execSQL("DELETE FROM `recent_searched_preference`");
            // Without this mark, endTransaction rolls back and no table is emptied.
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // FULL checkpointing copies the write-ahead log into the main database file. The
            // returned cursor is closed at once because only the side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped when an outer
            // transaction is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }
}
