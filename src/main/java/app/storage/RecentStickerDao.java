/*
 * Declares storing stickers, deleting by key, matching by key and file, and listing recent ones.
 */
package app.storage;

import java.util.List;

public interface RecentStickerDao {
    void insertSticker(RecentSticker sticker);
    void deleteByLruKey(String lruKey);
    boolean existsByKeyAndFile(String lruKey, String rawFile);
    List<RecentSticker> getRecentStickers();
}
