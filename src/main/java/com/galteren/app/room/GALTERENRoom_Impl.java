package com.galteren.app.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import d1.d_2;
import f1.g_2;
import f1.h_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.storage.EmptyListSupport;
import history.EmptyListSupportDao;
import app.storage.HistoryDao;
import app.storage.PurpleLinkDaoImpl;
import app.storage.RecentLimojiDao;
import app.storage.RecentLimojiDaoImpl;
import app.storage.RecentSearchedPreferenceDao;
import app.storage.RecentSearchedPreferenceDaoImpl;
import app.storage.RecentStickerDao;
import app.storage.RecentStickerDaoImpl;

/**
 * Concrete database over five tables. DAO fields are volatile so the double-checked getters
 * publish fully built instances.
 */
public final class GALTERENRoom_Impl extends GALTERENRoom {
    private volatile HistoryDao _purpleLinkDao;

    private volatile RecentStickerDao _recentStickerDao;

    private volatile RecentLimojiDao _recentLimojiDao;

    private volatile RecentSearchedPreferenceDao _recentSearchedPreferenceDao;

    @Override
    protected f1.h_2 i(DatabaseConfiguration configuration) {
        // The first hash passed after this delegate equals the identity_hash written into
        // room_master_table in a(). Change both together with any schema change.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
            @Override
            public void a(f1.g_2 _db) {
                // IF NOT EXISTS makes rerunning these statements harmless. Each column list must
                // match the expectations built in g().
                _db.G("CREATE TABLE IF NOT EXISTS `purple_link` (`issueDate` TEXT NOT NULL, `pv` INTEGER NOT NULL, `cats` TEXT NOT NULL, `subCats` TEXT NOT NULL, PRIMARY KEY(`issueDate`))");
                // AUTOINCREMENT ids are never reused, even after rows are deleted.
                _db.G("CREATE TABLE IF NOT EXISTS `recent_sticker_v2` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `pack_name` TEXT NOT NULL, `asset_url` TEXT NOT NULL, `lru_key` TEXT NOT NULL, `raw_file_name` TEXT NOT NULL)");
                _db.G("CREATE TABLE IF NOT EXISTS `recent_limoji` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `category_name` TEXT NOT NULL, `icon_text` TEXT NOT NULL, `trigger_count` INTEGER NOT NULL)");
                _db.G("CREATE TABLE IF NOT EXISTS `recent_upload_img` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `img_key` TEXT NOT NULL, `img_url` TEXT NOT NULL, `provider` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `favourite` INTEGER NOT NULL)");
                // pref_id is a plain primary key, so inserting a pref_id that already exists
                // conflicts.
                _db.G("CREATE TABLE IF NOT EXISTS `recent_searched_preference` (`pref_id` INTEGER NOT NULL, `pref_title` TEXT NOT NULL, `pref_summary` TEXT NOT NULL, `pref_parent` INTEGER NOT NULL, `issue` INTEGER NOT NULL, PRIMARY KEY(`pref_id`))");
                _db.G("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // OR REPLACE keeps a single row for this id, so reruns overwrite it instead of
                // adding duplicates.
                _db.G("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a960ca860f921aa2c9aa5f631baea4ed')");
            }

            @Override
            public void b(f1.g_2 _db) {
                // Drops the same five tables that a() creates. room_master_table is left in place.
                // Keep this list in step with a().
                _db.G("DROP TABLE IF EXISTS `purple_link`");
                _db.G("DROP TABLE IF EXISTS `recent_sticker_v2`");
                _db.G("DROP TABLE IF EXISTS `recent_limoji`");
                _db.G("DROP TABLE IF EXISTS `recent_upload_img`");
                _db.G("DROP TABLE IF EXISTS `recent_searched_preference`");
                if (GALTERENRoom_Impl.this.h != null) {
                    // Each entry of h is called in list order with the same database, after the
                    // drops.
                    for (int _i = 0, _size = GALTERENRoom_Impl.this.h.size(); _i < _size; _i++) {
                        GALTERENRoom_Impl.this.h.get(_i).b(_db);
                    }
                }
            }

            @Override
            public void c(g_2 _db) {
                if (h != null) {
                    for (int _i = 0, _size = h.size(); _i < _size; _i++) {
                        h.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void d(g_2 _db) {
                // a is assigned before v runs and before any entry of h is called.
                GALTERENRoom_Impl.this.a = _db;
                GALTERENRoom_Impl.this.v(_db);
                if (h != null) {
                    for (int _i = 0, _size = h.size(); _i < _size; _i++) {
                        h.get(_i).c(_db);
                    }
                }
            }

            @Override
            public void e(g_2 _db) {
            }

            @Override
            public void f(g_2 _db) {
                d1.b_2.a(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult g(g_2 _db) {
                // Each expected table must mirror its CREATE TABLE in a(). Checking stops at the
                // first mismatch and reports both the expected and found forms.
                final HashMap<String, d_2.a_2> _columnsPurpleLink = new HashMap<String, d_2.a_2>(4);
                // Only each table's key column gets 1 in the fourth argument.
                _columnsPurpleLink.put("issueDate", new d_2.a_2("issueDate", "TEXT", true, 1, null, 1));
                _columnsPurpleLink.put("pv", new d_2.a_2("pv", "INTEGER", true, 0, null, 1));
                _columnsPurpleLink.put("cats", new d_2.a_2("cats", "TEXT", true, 0, null, 1));
                _columnsPurpleLink.put("subCats", new d_2.a_2("subCats", "TEXT", true, 0, null, 1));
                // No foreign keys or indices are expected on any table, so any found on disk fails
                // validation.
                final HashSet _foreignKeysPurpleLink = new HashSet(0);
                final HashSet _indicesPurpleLink = new HashSet(0);
                final d_2 _infoPurpleLink = new d_2("purple_link", _columnsPurpleLink, _foreignKeysPurpleLink, _indicesPurpleLink);
                final d_2 _existingPurpleLink = d_2.a(_db, "purple_link");
                if (!_infoPurpleLink.equals(_existingPurpleLink)) {
                    return new RoomOpenHelper.ValidationResult(false, "purple_link(com.galteren.app.room.PurpleLink).\n"
                            + " Expected:\n" + _infoPurpleLink + "\n"
                            + " Found:\n" + _existingPurpleLink);
                }
                final HashMap<String, d_2.a_2> _columnsRecentSticker = new HashMap<String, d_2.a_2>(5);
                // id is declared nullable here because its DDL has no NOT NULL.
                _columnsRecentSticker.put("id", new d_2.a_2("id", "INTEGER", false, 1, null, 1));
                _columnsRecentSticker.put("pack_name", new d_2.a_2("pack_name", "TEXT", true, 0, null, 1));
                _columnsRecentSticker.put("asset_url", new d_2.a_2("asset_url", "TEXT", true, 0, null, 1));
                _columnsRecentSticker.put("lru_key", new d_2.a_2("lru_key", "TEXT", true, 0, null, 1));
                _columnsRecentSticker.put("raw_file_name", new d_2.a_2("raw_file_name", "TEXT", true, 0, null, 1));
                final HashSet _foreignKeysRecentSticker = new HashSet(0);
                final HashSet _indicesRecentSticker = new HashSet(0);
                final d_2 _infoRecentSticker = new d_2("recent_sticker_v2", _columnsRecentSticker, _foreignKeysRecentSticker, _indicesRecentSticker);
                final d_2 _existingRecentSticker = d_2.a(_db, "recent_sticker_v2");
                if (!_infoRecentSticker.equals(_existingRecentSticker)) {
                    return new RoomOpenHelper.ValidationResult(false, "recent_sticker_v2(com.galteren.app.room.RecentSticker).\n"
                            + " Expected:\n" + _infoRecentSticker + "\n"
                            + " Found:\n" + _existingRecentSticker);
                }
                final HashMap<String, d_2.a_2> _columnsRecentLimoji = new HashMap<String, d_2.a_2>(4);
                _columnsRecentLimoji.put("id", new d_2.a_2("id", "INTEGER", false, 1, null, 1));
                _columnsRecentLimoji.put("category_name", new d_2.a_2("category_name", "TEXT", true, 0, null, 1));
                _columnsRecentLimoji.put("icon_text", new d_2.a_2("icon_text", "TEXT", true, 0, null, 1));
                _columnsRecentLimoji.put("trigger_count", new d_2.a_2("trigger_count", "INTEGER", true, 0, null, 1));
                final HashSet _foreignKeysRecentLimoji = new HashSet(0);
                final HashSet _indicesRecentLimoji = new HashSet(0);
                final d_2 _infoRecentLimoji = new d_2("recent_limoji", _columnsRecentLimoji, _foreignKeysRecentLimoji, _indicesRecentLimoji);
                final d_2 _existingRecentLimoji = d_2.a(_db, "recent_limoji");
                if (!_infoRecentLimoji.equals(_existingRecentLimoji)) {
                    return new RoomOpenHelper.ValidationResult(false, "recent_limoji(com.galteren.app.room.RecentLimoji).\n"
                            + " Expected:\n" + _infoRecentLimoji + "\n"
                            + " Found:\n" + _existingRecentLimoji);
                }
                final HashMap<String, d_2.a_2> _columnsRecentUploadImg = new HashMap<String, d_2.a_2>(6);
                _columnsRecentUploadImg.put("id", new d_2.a_2("id", "INTEGER", false, 1, null, 1));
                _columnsRecentUploadImg.put("img_key", new d_2.a_2("img_key", "TEXT", true, 0, null, 1));
                _columnsRecentUploadImg.put("img_url", new d_2.a_2("img_url", "TEXT", true, 0, null, 1));
                _columnsRecentUploadImg.put("provider", new d_2.a_2("provider", "TEXT", true, 0, null, 1));
                _columnsRecentUploadImg.put("timestamp", new d_2.a_2("timestamp", "INTEGER", true, 0, null, 1));
                _columnsRecentUploadImg.put("favourite", new d_2.a_2("favourite", "INTEGER", true, 0, null, 1));
                final HashSet _foreignKeysRecentUploadImg = new HashSet(0);
                final HashSet _indicesRecentUploadImg = new HashSet(0);
                final d_2 _infoRecentUploadImg = new d_2("recent_upload_img", _columnsRecentUploadImg, _foreignKeysRecentUploadImg, _indicesRecentUploadImg);
                final d_2 _existingRecentUploadImg = d_2.a(_db, "recent_upload_img");
                if (!_infoRecentUploadImg.equals(_existingRecentUploadImg)) {
                    return new RoomOpenHelper.ValidationResult(false, "recent_upload_img(com.galteren.app.room.RecentUploadedImage).\n"
                            + " Expected:\n" + _infoRecentUploadImg + "\n"
                            + " Found:\n" + _existingRecentUploadImg);
                }
                final HashMap<String, d_2.a_2> _columnsRecentSearchedPreference = new HashMap<String, d_2.a_2>(5);
                _columnsRecentSearchedPreference.put("pref_id", new d_2.a_2("pref_id", "INTEGER", true, 1, null, 1));
                _columnsRecentSearchedPreference.put("pref_title", new d_2.a_2("pref_title", "TEXT", true, 0, null, 1));
                _columnsRecentSearchedPreference.put("pref_summary", new d_2.a_2("pref_summary", "TEXT", true, 0, null, 1));
                _columnsRecentSearchedPreference.put("pref_parent", new d_2.a_2("pref_parent", "INTEGER", true, 0, null, 1));
                _columnsRecentSearchedPreference.put("issue", new d_2.a_2("issue", "INTEGER", true, 0, null, 1));
                final HashSet _foreignKeysRecentSearchedPreference = new HashSet(0);
                final HashSet _indicesRecentSearchedPreference = new HashSet(0);
                final d_2 _infoRecentSearchedPreference = new d_2("recent_searched_preference", _columnsRecentSearchedPreference, _foreignKeysRecentSearchedPreference, _indicesRecentSearchedPreference);
                final d_2 _existingRecentSearchedPreference = d_2.a(_db, "recent_searched_preference");
                if (!_infoRecentSearchedPreference.equals(_existingRecentSearchedPreference)) {
                    return new RoomOpenHelper.ValidationResult(false, "recent_searched_preference(com.galteren.app.room.RecentSearchedPreference).\n"
                            + " Expected:\n" + _infoRecentSearchedPreference + "\n"
                            + " Found:\n" + _existingRecentSearchedPreference);
                }
                // Reached only when all five tables match.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "a960ca860f921aa2c9aa5f631baea4ed", "698e13fdf9c40ae7266f9f92cf3a4de5");
        final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.a).d(configuration.b).c(_openCallback).b();
        final h_2 _helper = configuration.c.a(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker h() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only these five tables are tracked. A new table must be added here as well as in a(),
        // b() and f().
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "purple_link", "recent_sticker_v2", "recent_limoji", "recent_upload_img", "recent_searched_preference");
    }

    @Override
    protected Map q() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Every key maps to the list returned by its class's emptyList().
        _typeConvertersMap.put(HistoryDao.class, PurpleLinkDaoImpl.emptyList());
        _typeConvertersMap.put(RecentStickerDao.class, RecentStickerDaoImpl.emptyList());
        _typeConvertersMap.put(RecentLimojiDao.class, RecentLimojiDaoImpl.emptyList());
        _typeConvertersMap.put(EmptyListSupportDao.class, EmptyListSupport.emptyList());
        _typeConvertersMap.put(RecentSearchedPreferenceDao.class, RecentSearchedPreferenceDaoImpl.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public Set p() {
        // Returns a new empty set on every call.
        final HashSet<Class<?>> _autoMigrationSpecsSet = new HashSet<Class<?>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List k(
            Map autoMigrationSpecsMap) {
        // Ignores its argument and always returns a new empty list.
        return new ArrayList<>();
    }

    @Override
    public HistoryDao getPurpleLinkDao() {
        // Fast path is a volatile read with no lock once the DAO exists.
        if (_purpleLinkDao != null) {
            return _purpleLinkDao;
        } else {
            synchronized(this) {
                // Rechecked under the lock, so concurrent first calls create only one instance.
                if(_purpleLinkDao == null) {
                    _purpleLinkDao = new PurpleLinkDaoImpl(this);
                }
                return _purpleLinkDao;
            }
        }
    }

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
     * Lazily creates and caches a RecentSearchedPreferenceDaoImpl, using the same double-checked
     * pattern as the other getters.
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
    public void f() {
        super.c();
        final g_2 _db = super.n().y0();
        try {
            super.e();
            // DELETE without WHERE empties each table but keeps the schema. AUTOINCREMENT counters
            // in sqlite_sequence are not reset. No foreign keys exist, so the order of deletes
            // does not matter.
            _db.G("DELETE FROM `purple_link`");
            _db.G("DELETE FROM `recent_sticker_v2`");
            _db.G("DELETE FROM `recent_limoji`");
            _db.G("DELETE FROM `recent_upload_img`");
            _db.G("DELETE FROM `recent_searched_preference`");
            super.C();
        } finally {
            // Everything in finally runs even if a DELETE throws.
            super.j();
            // Only the side effect is wanted, so the query's result is closed at once.
            _db.A0("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.Z0()) {
                // VACUUM rebuilds the database file so pages freed by the deletes are released.
                _db.G("VACUUM");
            }
        }
    }
}
