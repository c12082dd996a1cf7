/*
 * Adds one read to the record returned by getTodayLink, or builds a new one, and upserts it with
 * the given date string. Per-category and per-subcategory counts are stored as JSON text maps. The
 * fetch and the upsert both run inside the transaction opened in invoke.
 */
package com.galteren.app.activity

import app.storage.HistoryRecord
import com.galteren.app.AppController
import org.json.JSONObject

/** Records a thread read in the Room history table inside a transaction. */
class ReadHistoryTask(private val catId: Int, private val subCatId: Int, private val dateNow: String?) : () -> Unit {
    override fun invoke() {
        val roomDb = AppController.database
        if (roomDb == null) return

        roomDb.runInTransaction { recordRead(dateNow) }
    }

    private fun recordRead(dateNow: String?) {
        val historyRecord = AppController.database?.getPurpleLinkDao()?.getTodayLink()

        val countObject: JSONObject
        val catObject: JSONObject
        var readCount: Int = 1

        if (historyRecord != null) {
            countObject = JSONObject(historyRecord.categories)
            catObject = JSONObject(historyRecord.subCategories)

            val catKey = catId.toString()
            // A category key that is missing starts at 1, and an existing count of 3 becomes 4.
            var count: Int = 1
            if (countObject.has(catKey)) {
                count = 1 + countObject.getInt(catKey)
            }
            countObject.put(catKey, count)
            // A subCatId of 0 leaves the subcategory map unchanged.
            if (subCatId != 0) {
                val subCatKey = subCatId.toString()
                var subCatCount: Int = 1
                if (catObject.has(subCatKey)) {
                    subCatCount = 1 + catObject.getInt(subCatKey)
                }
                catObject.put(subCatKey, subCatCount)
            }

            // pv counts every read in the record regardless of category, so 7 becomes 8.
            readCount = 1 + historyRecord.pv
        } else {
            // On the first read every counter is 1, and the subcategory map stays empty when
            // subCatId is 0.
            countObject = JSONObject()
            countObject.put(catId.toString(), 1)

            catObject = JSONObject()
            if (subCatId != 0) {
                val subCatKey = subCatId.toString()
                catObject.put(subCatKey, 1)
            }
        }

        // dateNow must be non-null here, or the !! throws inside the transaction.
        val record = HistoryRecord(dateNow!!, readCount, countObject.toString(), catObject.toString())
        AppController.database?.getPurpleLinkDao()?.upsert(record)
    }
}
