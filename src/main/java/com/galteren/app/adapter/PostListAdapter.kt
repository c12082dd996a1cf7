/*
 * Pages one thread across ThreadWebFragment pages in a FragmentStatePagerAdapter. setPageCount
 * fixes how many pages exist by adding "page N" titles. instantiateItem records each fragment by
 * position, and destroyItem drops it again. The broadcast methods act only on fragments still
 * recorded, so changes to user blocking, hiding and filtering reach only live pages. Page numbers
 * are 1-based while fragment keys are 0-based positions.
 */
package com.galteren.app.adapter

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.galteren.app.Utils
import com.galteren.app.fragment.ThreadWebFragment

class PostListAdapter(
        fm: FragmentManager,
        private val threadId: Int,
        private val queryString: String,
        private val refererUrl: String,
        private val refererOrigin: String
) : FragmentStatePagerAdapter(fm) {

    /**
     * fragments loses entries in destroyItem, while activeFragments keeps them until destroy
     * clears both.
     */
    private val fragments = SparseArray<ThreadWebFragment>()
    private val activeFragments = SparseArray<ThreadWebFragment>()
    private val pageTitles = ArrayList<CharSequence>()

    private fun getFragmentAt(position: Int): ThreadWebFragment? {
        return fragments.get(position)
    }

    /**
     * Like setUserHidden, refreshFragments and updatePostStatus, this reaches only fragments that
     * are currently recorded.
     */
    fun setUserBlocked(user_id: String, blocked: Boolean) {
        for (i in 0 until fragments.size()) {
            val key = fragments.keyAt(i)
            fragments.get(key).blockOrUnblockUser(user_id, blocked)
        }
    }

    fun setUserHidden(user_id: String, hidden: Boolean) {
        for (i in 0 until fragments.size()) {
            val key = fragments.keyAt(i)
            fragments.get(key).disappearOrAppearUser(user_id, hidden)
        }
    }

    fun getActiveFragments(): SparseArray<ThreadWebFragment> {
        return activeFragments
    }

    fun destroy() {
        fragments.clear()
        activeFragments.clear()
        pageTitles.clear()
        notifyDataSetChanged()
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        Utils.log("destroy fragment")
        // Only positions still recorded are removed and passed to the superclass; any exception is
        // printed and ignored.
        if (fragments.indexOfKey(position) >= 0 && fragments.get(position) != null) {
            try {
                fragments.remove(position)
                super.destroyItem(container, position, obj)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun findFragment(position: Int): ThreadWebFragment? {
        return if (fragments.get(position) != null) {
            fragments.get(position)
        } else {
            null
        }
    }

    override fun getItem(position: Int): ThreadWebFragment {
        // Position 0 maps to page 1.
        return ThreadWebFragment.newInstance(threadId, position + 1, queryString, refererUrl, refererOrigin)
    }

    /**
     * A NullPointerException from the superclass is logged instead of thrown.
     */
    override fun finishUpdate(container: ViewGroup) {
        try {
            super.finishUpdate(container)
        } catch (e: NullPointerException) {
            e.printStackTrace()
            Utils.log("null pointer exception in ThreadPagerAdapter finishUpdate")
        }
    }

    /**
     * The page count is the number of titles, so it only changes through setPageCount or destroy.
     */
    override fun getCount(): Int {
        return pageTitles.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return pageTitles[position]
    }

    fun refreshFragments() {
        for (i in 0 until fragments.size()) {
            val key = fragments.keyAt(i)
            fragments.get(key).loadPostPage()
        }
    }

    /**
     * Takes a 1-based page; page 3 reloads the fragment at key 2 and does nothing if that page is
     * not instantiated.
     */
    fun reloadPage(position: Int) {
        val fragment = getFragmentAt(position - 1)
        fragment?.loadPostPage()
    }

    /**
     * The superclass may hand back an existing fragment, and whichever it returns is recorded
     * under this position in both maps.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as ThreadWebFragment
        fragments.put(position, fragment)
        activeFragments.put(position, fragment)
        return fragment
    }

    /**
     * The count only grows; with 2 titles and pageCount 5, titles for pages 3 to 5 are added, and
     * a smaller or equal value changes nothing.
     */
    fun setPageCount(pageCount: Int) {
        Utils.log("setPage: $pageCount")
        if (pageCount > pageTitles.size) {
            for (i in pageTitles.size + 1..pageCount) {
                pageTitles.add("第${i}頁")
            }
            notifyDataSetChanged()
        }
    }

    fun updatePostStatus(user_id: String, post_id: String, userOnly: Boolean) {
        for (i in 0 until fragments.size()) {
            val key = fragments.keyAt(i)
            fragments.get(key).showUserOnly(user_id, post_id, userOnly)
        }
    }

    /**
     * Uses the same 1-based page numbering as reloadPage.
     */
    fun setPageRead(page: Int, read: Boolean) {
        val fragment = getFragmentAt(page - 1)
        fragment?.refresh(read)
    }
}
