/*
 * Shows a paged list of quote replies for one thread, fetched from the notification API, and opens
 * the quoted post when a row is tapped. newInstance stores the thread in the arguments bundle, and
 * onActivityCreated reads it back, builds the adapter over the shared replies list and loads the
 * first page. Scrolling calls checkLoadMore, which calls loadReplies near the end of the list.
 * loadReplies appends each page on the UI thread and advances page, while the loading and
 * reachedEnd flags block overlapping or further requests.
 */
package com.galteren.app.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.NotificationBinding
import com.galteren.app.adapter.QuoteReplyAdapter
import com.galteren.app.api.MeApi
import com.galteren.app.obj.QuoteReply
import com.galteren.app.obj.Thread
import com.galteren.app.runOnUiThread2
import com.galteren.app.launchIo
import com.galteren.app.showToastSafely
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.ToolbarFragment

class NotificationQuoteFragment : ToolbarFragment() {

    private lateinit var binding: NotificationBinding
    lateinit var thread: Thread
    lateinit var adapter: QuoteReplyAdapter
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Set once a page comes back with no items; after that, scroll events stop asking for more.
     */
    var reachedEnd = false
    /**
     * Guards against a second fetch while one is still running.
     */
    var loading = false
    /**
     * Next page to request; it starts at 1 and rises only after a successful response.
     */
    var page = 1
    /**
     * The adapter is given this same list, so appending to it and calling notifyDataSetChanged is
     * how new rows appear. The click handler also indexes it by adapter position.
     */
    private val replies = arrayListOf<QuoteReply>()

    companion object {
        private const val argsThreadKey = "args_thread"

        fun getArgKey(): String = argsThreadKey

        fun newInstance(thread: Thread): NotificationQuoteFragment {
            return NotificationQuoteFragment().apply {
                val bundle = Bundle()
                bundle.putParcelable(getArgKey(), thread)
                arguments = bundle
            }
        }
    }

    override fun onDestroyView() {
        adapter.releaseAnimations()
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The thread must be read before the toolbar title and the loads use it; this throws if
        // the fragment was not built through newInstance.
        thread = arguments!!.getParcelable(getArgKey())!!
        setupToolbar(binding.toolbar)
        onViewCreatedHook()

        binding.toolbar.title = thread.title
        layoutManager = LinearLayoutManager(context)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        // With no animator, the full-list refresh from notifyDataSetChanged is drawn without item
        // animations.
        binding.recyclerView.itemAnimator = null
        adapter = QuoteReplyAdapter(
            getMasterActivity()!!,
            replies,
            AppSettings.getString("setting_listfonts", "normal"),
            AppSettings.getThemeName() == "light"
        )
        adapter.setOnItemClickListener(object : QuoteReplyAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                val reply = replies[position]
                openQuote(thread, reply.reply_post.page, reply.reply_post.post_id)
            }
        })
        binding.recyclerView.adapter = adapter
        // Pull-to-refresh is turned off, so new pages arrive only through scrolling.
        binding.refreshLayout.isEnabled = false

        loadReplies()
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!reachedEnd) {
                    checkLoadMore()
                }
            }
        })
    }

    override fun handleBackNavigation(): Boolean {
        adapter.releaseAnimations()
        return super.handleBackNavigation()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = NotificationBinding.inflate(inflater)
        return wrapContentView(binding.root)
    }

    fun checkLoadMore() {
        if (reachedEnd) return
        val last = layoutManager.childCount
        val total = layoutManager.itemCount
        val visible = layoutManager.findFirstVisibleItemPosition()
        // With three or fewer child views laid out, no further page is requested.
        if (loading || last <= 3) return
        // Fetch the next page once the list is within five items of its end
        if (last + visible >= total - 5) {
            // Set before the background task starts, so scroll events that arrive in between do
            // not request the same page again.
            loading = true
            loadReplies()
        }
    }

    private fun loadReplies() {
        // Runs in the background; UI updates are posted back via runOnUiThread
        launchIo {
            loading = true
            val json = MeApi.NotificationApi(context).getThreadQuotes(thread.thread_id, page)
            if (json.success == 1) {
                // An empty page still takes the success path and adds nothing, but it ends paging.
                if (json.response.items.size == 0) {
                    reachedEnd = true
                }
                context?.runOnUiThread2 {
                    replies.addAll(json.response.items)
                    adapter.notifyDataSetChanged()
                    binding.progressBar?.visibility = View.GONE
                }
                // Runs on the background thread, without waiting for the posted append to finish.
                page++
            } else {
                // On failure, page is left unchanged, so the next qualifying scroll retries the
                // same page.
                context?.runOnUiThread2 {
                    it.showToastSafely(json.error_message)
                    binding.progressBar?.visibility = View.GONE
                }
            }
            // Cleared after either branch so later scrolls can fetch again.
            loading = false
        }
    }

    private fun openQuote(thread: Thread, page: Int, post_id: String) {
        // This setting chooses which thread page fragment opens; both receive the same thread,
        // page and post id.
        if (AppSettings.getBoolean("setting_viewpager", false)) {
            getMasterActivity()?.transitionFromTop(
                ThreadPageFragment2.newInstance(
                    thread,
                    page,
                    post_id,
                    false,
                    "",
                    "https://forum.example/notification-center",
                    "notification-center",
                )
            )
        } else {
            getMasterActivity()?.transitionFromTop(
                ThreadPageFragment.newInstance(
                    thread,
                    page,
                    post_id,
                    false,
                    "",
                    "https://forum.example/notification-center",
                    "notification-center",
                )
            )
        }
    }
}
