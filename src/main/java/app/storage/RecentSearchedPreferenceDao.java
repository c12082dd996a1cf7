/*
 * Declares storing recently searched preferences, listing recent ones, and counting stored
 * entries.
 */
package app.storage;

import java.util.List;

public interface RecentSearchedPreferenceDao {
    void insertPreference(RecentSearchedPreference preference);
    List<RecentSearchedPreference> getRecentPreferences();
    public int countPreferences();
}
