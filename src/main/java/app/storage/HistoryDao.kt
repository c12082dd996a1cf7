package app.storage

/**
 * Reading history by day (purple_link); implemented by PurpleLinkDaoImpl.
 */
interface HistoryDao {
    /**
     * Inserts the day's row, or, when a row for that date already exists (the insert is ignored
     * and returns -1), updates today's row with the record's counts.
     */
    fun upsert(entity: HistoryRecord) {
        if (insertAndReturnId(entity) == -1L) {
            updateLink(entity.pv, entity.categories, entity.subCategories)
        }
    }

    fun insertAndReturnId(entity: HistoryRecord): Long

    fun updateLink(pv: Int, categories: String?, subCats: String?)

    fun getTodayLink(): HistoryRecord?

    fun getRecentLinks(): List<HistoryRecord>
}
