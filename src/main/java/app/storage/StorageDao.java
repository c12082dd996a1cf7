package app.storage;

/**
 * DAO of the recent_upload_img table; nothing in the app reads or writes that table.
 */
public interface StorageDao {
}
