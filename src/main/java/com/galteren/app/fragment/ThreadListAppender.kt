/*
 * Applies one fetched page to a ThreadListFragment by moving the staged threads and ids into its
 * lists and notifying the adapter of the inserted range. If the list started empty, it publishes
 * the ids of threads that are not is_adu as a TOPIC_LIST_LOAD_COMPLETE fragment result. It then
 * sets hasMore.
 */
package com.galteren.app.fragment

import android.content.Context
import android.os.Bundle
import com.galteren.app.runOnUiThread2
import com.galteren.app.obj.Thread
import com.galteren.app.obj.json.TopicListJson

class ThreadListAppender(
    private val fragment: ThreadListFragment,
    private val tmpList: ArrayList<Thread>,
    private val tmpIdList: ArrayList<Int>,
    private val beforeSize: Int,
    private val result: TopicListJson
) : (Context) -> Unit {

    override fun invoke(runOnUiThread: Context) {
        // This is read before appending, so the fragment result is sent only when the list started
        // empty.
        val empty = fragment.threadIds.isEmpty()
        fragment.threadItems.addAll(tmpList)
        fragment.threadIds.addAll(tmpIdList)
        tmpList.clear()
        tmpIdList.clear()

        val size = fragment.threadIds.size
        // With beforeSize 20 and 25 ids now, rows 20 to 24 are reported as inserted.
        fragment.mAdapter.notifyItemRangeInserted(beforeSize, size - beforeSize)
        if (empty) {
            val list = arrayListOf<Int>()
            for (thread in fragment.threadItems) {
                if (!thread.is_adu) {
                    list.add(thread.thread_id)
                }
            }
            val bundle = Bundle()
            bundle.putIntegerArrayList("threadIds", list)
            fragment.activity?.supportFragmentManager
                ?.setFragmentResult(ThreadListFragment.TOPIC_LIST_LOAD_COMPLETE, bundle)
        }

        if (fragment.mode == ThreadListFragment.MODE_HISTORY && fragment.remoteLoaded) {
            // If the response had items but none were appended, logged-in feeds run
            // checkInfiniteScroll.
            if (result.response.items.isNotEmpty() && size == beforeSize) {
                if (fragment.loggedInFeed) {
                    fragment.context?.runOnUiThread2(ScrollToTopCallback(fragment))
                }
            }
        }

        fragment.hasMore = result.response.is_pagination
        // History mode always keeps hasMore true and overrides the server's pagination flag.
        if (fragment.mode == ThreadListFragment.MODE_HISTORY) {
            fragment.hasMore = true
        }
    }
}
