/*
 * Hosts one thread as a swipe-back screen whose ViewPager shows one page fragment per thread page,
 * built by PostListAdapter from the thread id, query string and referers in the arguments.
 * onActivityCreated reads the arguments, sizes the pager and jumps to the opening page. From then
 * on, the public methods read and update the state the pages share: the loaded Thread, the
 * current, highest and menu page numbers, the target post, per-page last-read quotes and a lazily
 * created quote stack. Reading progress goes to the SQLite history table and to a per-day Room
 * count, and quote-stack actions are passed on to whichever page is on screen.
 */
package com.galteren.app.activity

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.galteren.app.AppController
import com.galteren.app.Utils
import com.galteren.app.adapter.PostListAdapter
import com.galteren.app.api.ThreadApi
import com.galteren.app.fragment.BlockUserDialog
import com.galteren.app.fragment.GalleryFragment
import com.galteren.app.fragment.ThreadWebFragment
import com.galteren.app.launchIo
import com.galteren.app.obj.Thread
import com.galteren.app.obj.json.LikeJson
import com.galteren.app.runOnUiThread2
import com.galteren.app.showToastSafely
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.DbCleaner
import com.galteren.app.utils.UserState
import com.galteren.app.views.QuoteStackView
import com.galteren.app.views.QuoteView
import com.galteren.app.views.ToolbarFragment
import app.databinding.VpThreadBinding

/**
 * The thread screen as a ViewPager (setting_viewpager): one ThreadWebFragment per page, made by
 * PostListAdapter. The pages load their own content through the bridge and report back here for
 * what the whole thread shares: the loaded thread, read positions, the author filter and the
 * quote stack.
 */
class ThreadPageFragment2 : ToolbarFragment() {
    /**
     * Set in onCreateView; methods that reach the pager, such as getCurrentPageFragment, throw
     * UninitializedPropertyAccessException if called before then.
     */
    private lateinit var binding: VpThreadBinding
    /**
     * Null until onActivityCreated builds it, which is what isBusy reports; methods that find it
     * null skip their work.
     */
    var pagerAdapter: PostListAdapter? = null
    /** Pages are asked for in score order instead of reply order. */
    var isBookmarkFlag = false
    /**
     * Known from the arguments when they carry a Thread, otherwise null until onThreadLoaded
     * stores one.
     */
    private var thread: Thread? = null
    private var threadId = 0
    /**
     * A 1-based page number; the pager position is always one less, converted in onPageSelected
     * and when the pager is first positioned.
     */
    private var currentPage = 1
    /**
     * The highest page selected so far on this screen; it starts at the opening page and only ever
     * rises.
     */
    private var lastPage = 1
    /**
     * Starts at the opening page and changes only through setPreviousPage.
     */
    private var pageMenuIndex = 1
    /**
     * -1 means there is no post to jump to.
     */
    private var targetPostNumber = -1
    private var storedPostId = ""
    private var lastReadPostId = ""
    private var quotePosition = -1
    private var catId = -1
    private var subCatId = -1
    private var queryString = ""
    private var refererUrl = ""
    private var refererOrigin = ""
    /**
     * Keyed by 1-based page number; saveHistory stores the entry for the current page as
     * last_read, or an empty string when that page has none.
     */
    private val pageQuotes = SparseArray<String>()
    /**
     * Non-null while quotes are on screen: created by the first showQuoteView, removed in
     * onQuotesCleared, and checked by back navigation.
     */
    private var quoteStack: QuoteStackView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = VpThreadBinding.inflate(inflater)
        // The layout is wrapped in the base class's swipe-back layout, whose gesture the quote
        // callbacks switch off and back on.
        return attachToSwipeBackLayout(binding.root)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupToolbar(binding.toolbar)
        val args = requireArguments()
        // A Thread in the arguments gives the title at once; with only an id, the toolbar title
        // waits for onThreadLoaded.
        if (args.containsKey(ThreadPageFragment.ARGS_THREAD)) {
            thread = args.getParcelable(ThreadPageFragment.ARGS_THREAD)
            threadId = thread!!.thread_id
            setToolbarTitle(thread!!.title)
        } else {
            threadId = args.getInt(ThreadPageFragment.ARGS_THREAD_ID)
        }
        // Pages below 1 are raised to 1, so a page of 0 opens pager position 0 rather than -1.
        currentPage = args.getInt(ThreadPageFragment.ARGS_PAGE, 1).coerceAtLeast(1)
        lastPage = currentPage
        pageMenuIndex = currentPage
        targetPostNumber = args.getInt(ThreadPageFragment.ARGS_POST_NUMBER, -1)
        storedPostId = args.getString(ThreadPageFragment.ARGS_POST_ID, "")
        lastReadPostId = storedPostId
        queryString = args.getString(ThreadPageFragment.ARGS_QUERY_STRING, "")
        refererUrl = args.getString(ThreadPageFragment.ARGS_REFERER_URL, "")
        refererOrigin = args.getString(ThreadPageFragment.ARGS_REFERER_ORIGIN, "")
        // The adapter gets the same thread id, query string and referers, so every page it creates
        // loads under them.
        pagerAdapter = PostListAdapter(childFragmentManager, threadId, queryString, refererUrl, refererOrigin)
        // Until the thread is loaded, the count must at least reach the opening page. Opening page
        // 5 with no Thread gives 5 pages, and a Thread with total_page 3 opened at page 5 still
        // gives 5; onThreadLoaded later replaces the count with total_page.
        pagerAdapter!!.setPageCount(maxOf(currentPage, thread?.total_page ?: 1))
        binding.viewPager.adapter = pagerAdapter
        binding.tabHost.setupWithViewPager(binding.viewPager)
        binding.viewPager.addOnPageChangeListener(object : androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                currentPage = position + 1
                if (currentPage > lastPage) lastPage = currentPage
                // Each page change stops the videos of the pages that are no longer shown.
                pauseOtherPages()
            }
        })
        binding.viewPager.currentItem = currentPage - 1
        // Puts the master activity's header bitmap behind the pager; with no bitmap, the image is
        // left as it is.
        applyPagerBlendedHeader()
    }

    override fun setToolbarTitle(title: String) {
        binding.toolbarTitle.text = title
        super.setToolbarTitle(title)
    }

    /**
     * While a quote stack exists, back closes its top quote instead of leaving the thread.
     */
    override fun handleBackNavigation(): Boolean {
        val stack = quoteStack
        if (stack != null) {
            stack.dismissTopForegroundQuote()
            return true
        }
        return super.handleBackNavigation()
    }

    fun isBusy(): Boolean = pagerAdapter == null

    fun getThread(): Thread? = thread

    fun getCurrentPage(): Int = currentPage

    fun getLastPage(): Int = lastPage

    fun getPageQuotes(): SparseArray<String> = pageQuotes

    fun getQuotePosition(): Int = quotePosition

    fun setQuotePosition(userId: Int) {
        quotePosition = userId
    }

    fun getTargetPostNumber(): Int = targetPostNumber

    fun setTargetPostNumber(postNumber: Int) {
        targetPostNumber = postNumber
    }

    fun getStoredPostId(): String = storedPostId

    /**
     * Only records the post id that getStoredPostId returns; the pager is not reloaded here.
     */
    fun refreshPager(postId: String) {
        storedPostId = postId
    }

    fun getLastReadPostIdValue(): String = lastReadPostId

    fun getPageMenuIndex(): Int = pageMenuIndex

    fun setPreviousPage(page: Int) {
        pageMenuIndex = page
    }

    fun setRefererOrigin(origin: String) {
        refererOrigin = origin
    }

    fun setVisibleRange(catId: Int, subCatId: Int) {
        this.catId = catId
        this.subCatId = subCatId
    }

    fun isScrollFlagsEnabled(): Boolean = AppSettings.getBoolean("setting_scrollflags", false)

    /**
     * Returns the fragment at the pager's current position, or null when the adapter is not built
     * or has no fragment for that position.
     */
    fun getCurrentPageFragment(): ThreadWebFragment? = pagerAdapter?.findFragment(binding.viewPager.currentItem)

    /** Stops the videos of every page but the one shown. */
    fun pauseOtherPages() {
        // keyAt gives the pager position of each live page fragment; every one except the current
        // position has its videos reset.
        val pages = pagerAdapter?.getActiveFragments() ?: return
        for (i in 0 until pages.size()) {
            if (pages.keyAt(i) != binding.viewPager.currentItem) pages.valueAt(i)?.resetAllVideo()
        }
    }

    fun refreshPagerContent() {
        pagerAdapter?.refreshFragments()
    }

    fun resetPagerTextSelection() {
        getCurrentPageFragment()?.webView?.clearFocus()
    }

    fun applyPagerBlendedHeader() {
        val background = getMasterActivity()?.headerBitmap ?: return
        binding.baseBackgroundImageView.setImageDrawable(BitmapDrawable(resources, background))
    }

    /** The page script opened another thread: it gets a screen of its own. */
    fun setThreadIdFromBridge(newThreadId: Int) {
        // The switch is posted to the UI thread, where fragment transactions must run; once the
        // fragment is detached, context is null and nothing happens. The new screen opens at page
        // 1 with no target post but keeps the current query string.
        context?.runOnUiThread2 {
            getMasterActivity()?.switchFragmentTo(newInstance(newThreadId, 1, -1, queryString = queryString))
        }
    }

    fun onThreadLoaded(loaded: Thread) {
        thread = loaded
        threadId = loaded.thread_id
        setToolbarTitle(loaded.title)
        // Replaces the provisional page count set in onActivityCreated with the thread's own
        // total.
        pagerAdapter?.setPageCount(loaded.total_page)
    }

    /** Writes the reading position (page and last read post) to the SQLite history. */
    fun saveHistory() {
        // Prefers the thread the shown page loaded, then this screen's own; with neither, nothing
        // is written.
        val current = getCurrentPageFragment()?.thread ?: thread ?: return
        // With setting_private on, no history is written at all.
        if (AppSettings.getBoolean("setting_private", false)) return
        val lastRead = pageQuotes.get(currentPage) ?: ""
        Utils.getWritableDatabase().apply {
            // An existing row for this thread id is updated in place, so this method never adds a
            // second row for a thread that getLastRead already finds. For example, a thread first
            // saved on page 3 is inserted with page 3, and saving later on page 5 moves that same
            // row to 5.
            if (Utils.getLastRead(current.thread_id) != null) {
                DbCleaner.update(
                    this, "history",
                    "tid = ?" to current.thread_id.toString(),
                    "page" to currentPage.toString(),
                    "last_read" to lastRead,
                    "date" to Utils.getDateForDB(),
                    "reply" to current.no_of_reply
                )
            } else {
                // A new row also sets reply_new to the current reply count, alongside reply.
                DbCleaner.insert(
                    this, "history",
                    "title" to current.title,
                    "tid" to current.thread_id,
                    "page" to currentPage.toString(),
                    "last_read" to lastRead,
                    "date" to Utils.getDateForDB(),
                    "reply" to current.no_of_reply,
                    "reply_new" to current.no_of_reply
                )
            }
        }
    }

    /** Room purple_link counts, once a page has been read to its end. */
    fun logPost(catId: Int, subCatId: Int, page: Int) {
        // With catId -1, nothing is logged.
        if (catId == -1) return
        // The day key is today's date as yyyy-MM-dd, formatted in the default time zone.
        launchIo(ReadHistoryTask(catId, subCatId, java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())))
    }

    fun blockUser(nickname: String, userId: String) {
        val page = getCurrentPageFragment() ?: return
        // The dialog is built for the shown page and run on the UI thread; with no page, nothing
        // opens.
        context?.runOnUiThread2(BlockUserDialog(page, nickname, userId))
    }

    /** The page script asked for the page list. */
    fun showPageMenu() {
        // Needs the adapter; picking entry i moves the pager to position i, which onPageSelected
        // turns into page i + 1.
        val count = pagerAdapter?.count ?: return
        val titles = Array<CharSequence>(count) { pagerAdapter!!.getPageTitle(it) }
        AlertDialog.Builder(requireActivity(), AppController.dialogStyle)
            .setItems(titles) { _, which -> binding.viewPager.currentItem = which }
            .show()
    }

    /** An empty url opens the thread's image grid, any other the slideshow at that image. */
    fun showImageOverlay(imageUrl: String) {
        // Unlike saveHistory, this prefers the screen's own thread over the shown page's.
        val current = thread ?: getCurrentPageFragment()?.thread ?: return
        // The progress bar stays up while the media list is fetched and is hidden on the UI thread
        // once the answer arrives.
        binding.progressBar.visibility = View.VISIBLE
        launchIo {
            val ctx = context ?: return@launchIo
            val json = ThreadApi(ctx).fetchMedia(current.thread_id, AppSettings.getBoolean("setting_parseimage_gallery", false))
            ctx.runOnUiThread2 { c ->
                binding.progressBar.visibility = View.GONE
                if (json.success != 1) {
                    // A failed fetch only shows the server's error message.
                    c.showToastSafely(json.error_message)
                } else if (imageUrl.isEmpty()) {
                    getMasterActivity()?.switchFragment(this, ThreadGalleryFragment.newInstance(current, json.response.images), "GalleryActivity")
                } else {
                    // A url not in the list makes indexOfFirst return -1, which is raised to 0 so
                    // the slideshow starts at the first image; with images A, B, C and url B, it
                    // starts at index 1.
                    val index = json.response.images.indexOfFirst { it.url == imageUrl }.coerceAtLeast(0)
                    getMasterActivity()?.switchFragment(this, GalleryFragment.newInstance(json.response.images, index, current.title, current.thread_id), "SlideShowFragment")
                }
            }
        }
    }

    fun showQuoteView(quoteThreadId: String, postId: String, isShowRelatedReply: String) {
        context?.runOnUiThread2 {
            val current = thread ?: getCurrentPageFragment()?.thread ?: return@runOnUiThread2
            // Created once and added on top of the root; later quotes are loaded into the same
            // stack.
            val stack = quoteStack ?: QuoteStackView(requireContext(), getMasterActivity()!!, QuoteCallback()).also {
                quoteStack = it
                binding.root.addView(it)
            }
            stack.loadQuoteView(quoteThreadId, postId, isShowRelatedReply, current)
        }
    }

    /** The quote stack's actions are carried out by the page on screen. */
    private inner class QuoteCallback : QuoteStackView.QuoteViewCallback {
        /**
         * Read again on each call, so every action goes to the page shown at that moment, or is
         * dropped when there is none.
         */
        private val page get() = getCurrentPageFragment()

        override fun onBlockUser(blocked: Boolean, userId: String, postId: String) {
            page?.showUserOnly(userId, postId, blocked)
        }

        override fun onPinnedReply(postMeta: String) {
            page?.showPinPost(postMeta)
        }

        override fun onUserStatusChanged(blocked: Boolean, nickname: String, userId: String) {
            page?.toggleBlockUser(blocked, nickname, userId)
        }

        override fun onLikeStateChanged(response: LikeJson, thread: Thread, shouldLike: Boolean, position: Int, pageNum: Int) {
            // Only the thread from the answer is used: onThreadLoaded refreshes the title and page
            // count from it.
            onThreadLoaded(thread)
        }

        override fun onQuoteRequested(threadId: String, postId: String, postIndex: Int) {
            // Opens a new screen for that thread, passing postIndex as the page and the post id as
            // the target; a non-numeric threadId throws NumberFormatException.
            getMasterActivity()?.switchFragmentTo(newInstance(threadId.toInt(), postIndex, postId, queryString = queryString))
        }

        override fun onQuoteReplyVoted(threadId: String, postId: String, likeCount: Int, dislikeCount: Int, userVoted: Int) {
            // The same call as onPostStatusChanged, except that the second argument is true here
            // and false there.
            page?.voteCallback(postId, true, likeCount, dislikeCount, userVoted)
        }

        override fun onSharePost(postJSON: String, postId: String, page: String, post_number: String) {
            // The parameter page shadows the getter, so this.page is needed to reach the shown
            // fragment.
            this.page?.sharePost(postJSON, postId, page, post_number)
        }

        override fun onPostStatusChanged(threadId: String, postId: String, likeCount: Int, dislikeCount: Int, userVoted: Int) {
            page?.voteCallback(postId, false, likeCount, dislikeCount, userVoted)
        }

        override fun onQuoteBackgrounded(quoteView: QuoteView) {
        }

        override fun onPostPageRequested(postId: String, userId: String, page: String) {
            this.page?.openReport(postId, userId, page)
        }

        override fun onImageTapped(imageUrl: String) {
            showImageOverlay(imageUrl)
        }

        override fun onQuoteReply(threadId: String, postId: String, msgNum: String, quoteMsg: String) {
            // threadId and msgNum are parsed with toInt, which throws NumberFormatException on
            // non-numeric text; without a loaded thread, the user id falls back to "0" and the
            // title to null.
            openEditor(
                CreatePostFragment.newInstance(
                    CreatePostFragment.REPLY, threadId.toInt(), postId, msgNum.toInt(), quoteMsg,
                    thread?.user?.user_id ?: "0", title = thread?.title, page = currentPage
                )
            )
        }

        override fun onQuoteShown(quoteView: QuoteView) {
            // Swipe-back is off while a quote is shown, so a swipe cannot close the thread under
            // it.
            swipeBackLayout.setEnableGesture(false)
        }

        override fun onQuotesCleared() {
            binding.root.removeView(quoteStack)
            quoteStack = null
            // Swipe-back comes back according to setting_swipeback, which is on by default.
            swipeBackLayout.setEnableGesture(AppSettings.getBoolean("setting_swipeback", true))
        }

        override fun onUserProfileRequested(userId: String) {
            page?.openUserProfile(userId)
        }

        override fun onPostClicked(postId: String) {
            // The post id is passed as the new post's content, together with the thread's category
            // and title.
            openEditor(CreatePostFragment.newInstance(CreatePostFragment.NEW_POST, catId = thread?.cat_id, content = postId, title = thread?.title))
        }
    }

    private fun openEditor(editor: CreatePostFragment) {
        // Without a login, nothing opens here.
        if (!Utils.checkLogin(requireContext())) return
        // An unverified member is sent to verification instead of the editor.
        if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
            getMasterActivity()?.promptVerification()
        } else {
            getMasterActivity()?.setFragmentFrom(this, editor)
        }
    }

    companion object {
        /**
         * All three overloads take their arguments from ThreadPageFragment.newInstance, so both
         * fragments read the same ARGS_ keys; they differ only in whether the target is a post
         * number, a post id, or a post id together with the Thread itself.
         */
        fun newInstance(
            threadId: Int,
            page: Int,
            postNumber: Int = -1,
            fromIntent: Boolean = false,
            queryString: String,
            refererURL: String = "",
            refererOrigin: String = ""
        ): ThreadPageFragment2 = ThreadPageFragment2().apply {
            arguments = ThreadPageFragment.newInstance(threadId, page, postNumber, fromIntent, queryString, refererURL, refererOrigin).arguments
        }

        fun newInstance(
            threadId: Int,
            page: Int,
            postId: String?,
            fromIntent: Boolean = false,
            queryString: String,
            refererURL: String = "",
            refererOrigin: String = ""
        ): ThreadPageFragment2 = ThreadPageFragment2().apply {
            arguments = ThreadPageFragment.newInstance(threadId, page, postId, fromIntent, queryString, refererURL, refererOrigin).arguments
        }

        fun newInstance(
            mThread: Thread,
            page: Int,
            postId: String?,
            fromIntent: Boolean = false,
            queryString: String,
            refererURL: String = "",
            refererOrigin: String = ""
        ): ThreadPageFragment2 = ThreadPageFragment2().apply {
            arguments = ThreadPageFragment.newInstance(mThread, page, postId, fromIntent, queryString, refererURL, refererOrigin).arguments
        }
    }
}
