package com.galteren.app.adapter

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.l0_2
import com.galteren.app.Utils
import com.galteren.app.fragment.ThreadVPFragment

/**
 * Page fragments are created per position, and position p shows page p + 1.
 */
class PostListAdapter(
        fm: FragmentManager,
        private val threadId: Int,
        private val queryString: String,
        private val refererUrl: String,
        private val refererOrigin: String
) : l0_2(fm) {

    /**
     * Holds only pages currently instantiated, since destroyItem removes entries. activeFragments
     * is never pruned there, so it keeps every page instantiated since the last destroy().
     */
    private val fragments = SparseArray<ThreadVPFragment>()
    private val activeFragments = SparseArray<ThreadVPFragment>()
    private val pageTitles = ArrayList<CharSequence>()

    private fun getFragmentAt(position: Int): ThreadVPFragment? {
        return fragments.get(position)
    }

    /**
     * Applies to every instantiated page; pages created later do not receive it.
     */
    fun setUserBlocked(user_id: String, blocked: Boolean) {
        for (i in 0 until fragments.size()) {
            val key = fragments.keyAt(i)
            fragments.get(key).onBlockUserResult(user_id, blocked)
        }
    }

    fun setUserHidden(user_id: String, hidden: Boolean) {
        for (i in 0 until fragments.size()) {
            val key = fragments.keyAt(i)
            fragments.get(key).onDisappearUserResult(user_id, hidden)
        }
    }

    fun getActiveFragments(): SparseArray<ThreadVPFragment> {
        return activeFragments
    }

    fun destroy() {
        fragments.clear()
        activeFragments.clear()
        notifyDataSetChanged()
        pageTitles.clear()
    }

    /**
     * Only pages still tracked here are destroyed; an exception is logged instead of propagating.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        Utils.log("destroy fragment")
        if (fragments.indexOfKey(position) >= 0 && fragments.get(position) != null) {
            try {
                fragments.remove(position)
                super.destroyItem(container, position, obj)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun findFragment(position: Int): ThreadVPFragment? {
        return if (fragments.get(position) != null) {
            fragments.get(position)
        } else {
            null
        }
    }

    override fun a(position: Int): ThreadVPFragment {
        return ThreadVPFragment.newInstance(threadId, position + 1, queryString, refererUrl, refererOrigin)
    }

    /**
     * A NullPointerException from the superclass is logged and swallowed.
     */
    override fun finishUpdate(container: ViewGroup) {
        try {
            super.finishUpdate(container)
        } catch (e: NullPointerException) {
            e.printStackTrace()
            Utils.log("null pointer exception in ThreadPagerAdapter finishUpdate")
        }
    }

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
     * Takes a one-based page number: reloadPage(3) targets position 2, and does nothing if that
     * page is not instantiated.
     */
    fun reloadPage(position: Int) {
        val fragment = getFragmentAt(position - 1)
        fragment?.runPendingRefresh()
    }

    /**
     * Records the fragment whether the superclass created it or reused an existing one.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as ThreadVPFragment
        fragments.put(position, fragment)
        activeFragments.put(position, fragment)
        return fragment
    }

    /**
     * The count only grows. Going from 2 to 5 appends titles for pages 3, 4 and 5; equal or
     * smaller counts are ignored.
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
            fragments.get(key).showUserOnlyPosts(user_id, post_id, userOnly)
        }
    }

    /**
     * Same one-based numbering as reloadPage.
     */
    fun setPageRead(page: Int, read: Boolean) {
        val fragment = getFragmentAt(page - 1)
        fragment?.refreshPage(read)
    }
}
