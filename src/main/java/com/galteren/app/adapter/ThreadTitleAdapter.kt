/*
 * Supplies thread-title suggestions through an ArrayAdapter, but keeps its own item list instead
 * of the base adapter's storage. setThreads turns threads into ThreadSuggestion rows behind a
 * fixed header row and swaps them in on the UI thread. getView renders either the header or a
 * title-and-reply-count row, and tapping a row's autocomplete icon reports that suggestion to the
 * registered callback.
 */
package com.galteren.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.galteren.app.R
import com.galteren.app.obj.Thread
import com.galteren.app.runOnUiThread2

class ThreadTitleAdapter(context: Context, resource: Int) : ArrayAdapter<ThreadTitleAdapter.ThreadSuggestion>(context, resource) {
    /**
     * toString yields just the title, so anything that turns a suggestion into text gets the title
     * alone. equals and hashCode both use all five fields, which keeps them consistent with each
     * other.
     */
    class ThreadSuggestion(val title: String, val replyCount: Int, val catId: Int, val subCatId: Int, val threadId: Int) {
        override fun toString(): String {
            return title
        }

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false
            val that = o as ThreadSuggestion
            if (replyCount != that.replyCount) return false
            if (catId != that.catId) return false
            if (subCatId != that.subCatId) return false
            return if (threadId != that.threadId) false else title == that.title
        }

        override fun hashCode(): Int {
            var result = title.hashCode()
            result = 31 * result + replyCount
            result = 31 * result + catId
            result = 31 * result + subCatId
            result = 31 * result + threadId
            return result
        }
    }

    /**
     * Backs getItem, getCount and getView; setThreads replaces its contents on the UI thread.
     */
    private val items: ArrayList<ThreadSuggestion> = ArrayList()
    override fun getItem(position: Int): ThreadSuggestion {
        return items[position]
    }

    fun interface OnSuggestionClickListener {
        fun onSuggestionClick(thread: ThreadSuggestion, position: Int)
    }

    private var callback: OnSuggestionClickListener? = null

    fun setCallback(callback: OnSuggestionClickListener) {
        this.callback = callback
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A replyCount of -1 marks the header sentinel that setThreads always puts first.
        val isHeader = items[position].replyCount == -1
        // A new view is inflated on every call, since header and normal rows use different
        // layouts.
        val view = LayoutInflater.from(context)
                .inflate(if (isHeader) R.layout.item_post_title_auto_complete_header else R.layout.item_post_title_auto_complete,
                        parent, false)
        if (!isHeader) {
            val title = view.findViewById<TextView>(R.id.title)
            title.text = items[position].title
            val replycount = view.findViewById<TextView>(R.id.replycount)
            replycount.text = items[position].replyCount.toString()
            val autoComplete = view.findViewById<ImageView>(R.id.autocomplete)
            // Only the autocomplete icon is clickable; the safe call skips wiring if the layout
            // has no such view.
            autoComplete?.setOnClickListener { v: View -> handleItemClick(position, v) }
        }
        return view
    }

    private fun handleItemClick(position: Int, view: View) {
        callback?.onSuggestionClick(items[position], position)
    }

    fun setThreads(threads: List<Thread>) {
        val newItems = ArrayList<ThreadSuggestion>()
        // The header is added even when threads is empty, so getCount is never 0 after a call. For
        // example, 3 threads give 4 rows, with position 1 holding the first thread.
        newItems.add(ThreadSuggestion("%HEADER%", -1, -1, -1, -1))
        for (thread in threads) {
            newItems.add(ThreadSuggestion(thread.title, thread.no_of_reply, thread.cat_id, thread.sub_cat_id, thread.thread_id))
        }
        // The list swap and refresh are posted to the UI thread, since setThreads() may be called
        // from another thread.
        context?.runOnUiThread2 {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }
    }
}
