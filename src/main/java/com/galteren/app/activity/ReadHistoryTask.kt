package com.galteren.app.activity

import app.storage.HistoryRecord
import com.galteren.app.AppController
import org.json.JSONObject

/** Records a thread read in the Room history table inside a transaction. */
class ReadHistoryTask(private val fragment: ThreadPageFragment, private val dateNow: String?) : () -> Unit {
    override fun invoke() {
        val roomDb = AppController.database
        // No database means this read is not recorded.
        if (roomDb == null) return

        // The transaction keeps reading the latest record and inserting the next one together.
        roomDb.runInTransaction { recordRead(fragment, dateNow) }
    }

    /**
     * Each new record carries running totals: the latest record plus one, e.g. catCounts {"5":2}
     * with readCount 4 becomes {"5":3} with readCount 5.
     */
    private fun recordRead(fragment: ThreadPageFragment, dateNow: String?) {
        val historyRecord = AppController.database?.getPurpleLinkDao()?.latest

        val countObject: JSONObject
        val catObject: JSONObject
        var readCount: Int = 1

        if (historyRecord != null) {
            countObject = JSONObject(historyRecord.catCounts)
            catObject = JSONObject(historyRecord.subCatCounts)

            val catKey = fragment.getCatId().toString()
            var count: Int = 1
            if (countObject.has(catKey)) {
                count = 1 + countObject.getInt(catKey)
            }
            countObject.put(catKey, count)
            // Sub-category 0 counts as none and is left out of subCatCounts.
            if (fragment.getSubCatId() != 0) {
                val subCatKey = fragment.getSubCatId().toString()
                var subCatCount: Int = 1
                if (catObject.has(subCatKey)) {
                    subCatCount = 1 + catObject.getInt(subCatKey)
                }
                catObject.put(subCatKey, subCatCount)
            }

            readCount = 1 + historyRecord.readCount
        } else {
            countObject = JSONObject()
            countObject.put(fragment.getCatId().toString(), 1)

            catObject = JSONObject()
            if (fragment.getSubCatId() != 0) {
                val subCatKey = fragment.getSubCatId().toString()
                catObject.put(subCatKey, 1)
            }
        }

        // dateNow!! throws here when null, before anything is inserted.
        val record = HistoryRecord(dateNow!!, readCount, countObject.toString(), catObject.toString())
        AppController.database?.getPurpleLinkDao()?.insert(record)
    }
}
