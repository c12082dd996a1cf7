/*
 * Declares recent-emoji storage keyed by icon text: insert, presence check, delete, counter
 * increment, and recent and most-used listings.
 */
package app.storage;

import java.util.List;

public interface RecentLimojiDao {
    public void insertItem(RecentEmojiItem item);
    public boolean existsByIconText(String iconText);
    public List<RecentEmojiItem> getRecentItems();
    public List<RecentEmojiItem> getMostUsedItems();
    public void deleteByIconText(String iconText);
    public void incrementTriggerCount(String iconText);
}
