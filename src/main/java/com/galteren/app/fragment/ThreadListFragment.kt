/*
 * Shows a paged, infinitely scrolling list of forum threads whose source is picked by a mode
 * argument: a category or sub-category, search results, bookmarks, history, following, the user's
 * own threads or replies, another user's threads, or read-later. The factory methods pack the mode
 * and query into arguments, and onActivityCreated reads them, builds the adapter and requests page
 * 1. loadPage fetches on an IO coroutine, merges local last-read, read-later and bookmark state
 * into each item, filters titles, may insert ad placeholders, then hands the rows to the UI
 * thread. threadItems and threadIds are parallel lists shared by the loader, the adapter's ad
 * callbacks, the bubble actions and deletions. Loads are gated by canLoad and a one-second timer,
 * and results from a superseded reload are dropped by comparing loadGeneration.
 */
package com.galteren.app.fragment

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import bubble.BubbleMenu
import com.google.firebase.analytics.FirebaseAnalytics
import com.galteren.app.AppController
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.activity.MainActivity
import com.galteren.app.activity.ThreadPageFragment
import com.galteren.app.activity.ThreadPageFragment2
import com.galteren.app.adapter.AdBannerController
import com.galteren.app.api.ThreadApi
import com.galteren.app.api.UserApi
import com.galteren.app.intDpToPx
import com.galteren.app.launchIo
import com.galteren.app.obj.AdConfigObject
import com.galteren.app.obj.Category
import com.galteren.app.obj.LastRead
import com.galteren.app.obj.LastReadMessage
import com.galteren.app.obj.Thread
import com.galteren.app.obj.enum_.AdType
import com.galteren.app.obj.json.TopicListJson
import com.galteren.app.runOnUiThread2
import com.galteren.app.showFragmentToast
import com.galteren.app.utils.AppSettings
import com.galteren.app.vibrateShort
import com.galteren.app.views.SatisfiedLinearLayoutManager
import app.databinding.TopicListBinding
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

/** 主題列表 */
class ThreadListFragment : Fragment() {

    /**
     * Backing list handed straight to the adapter. It is index-aligned with threadIds: every
     * insert and remove in this class touches both lists at the same position.
     */
    val threadItems = ArrayList<Thread>()
    /**
     * thread_id of each row, with -10 marking ad placeholders. Used to skip duplicates on later
     * pages, to check ad callbacks, and to find rows in updateLastRead.
     */
    val threadIds = ArrayList<Int>()

    private lateinit var mActivity: MasterActivity
    private lateinit var mLayoutManager: LinearLayoutManager
    private var category: Category? = null
    /**
     * Read from ARG_QUERY and stays -1 when absent. A positive value selects the sub-category
     * endpoint; -2 and -3 feed the hot flag in loadPage.
     */
    private var subCategoryId: Int = -1
    /**
     * Assigned in onActivityCreated before the first loadPage, defaulting to an empty string when
     * no search argument was given.
     */
    private lateinit var mSearch: String
    /**
     * Read from ARG_ORDER. loadPage, openThread and checkInfiniteScroll compare it with "Hot",
     * "replied", "now", "daily" and "weekly".
     */
    var order: String = ""
        private set
    var userId: String = ""
        private set
    /**
     * One of the MODE_ list constants. It chooses the endpoint in loadPage, the url and source in
     * openThread, and whether the delete-confirmation path applies.
     */
    var mode: Int = MODE_CATEGORY
        private set
    private var searchCategoryId: Int = -1
    private var searchSubCategoryId: Int = -1
    /**
     * True from the start of loadPage until its background block finishes; checkInfiniteScroll
     * will not request another page while it is set.
     */
    private var loading: Boolean = false
    /**
     * Cleared when a load returns error_code 100, except during the history remote-to-local
     * switch. After that the scroll listener and checkInfiniteScroll stop requesting pages.
     */
    var hasMore: Boolean = true
    private var searchMode: String = "thread"
    /**
     * Holds MODE_USER_DEFAULT, MODE_USER_THREADS or MODE_USER_REPLIED, reused here as sort
     * selectors for bookmarks and outbox. Changed only through setSortType, which also reloads.
     */
    private var sortType = MODE_USER_DEFAULT

    /**
     * The AdBannerController built in onActivityCreated over threadItems; rows are refreshed by
     * explicit notify calls, never by replacing the list.
     */
    lateinit var mAdapter: RecyclerView.Adapter<*>
        private set

    /** 紀錄最後click到的項目 */
    private var lastClickedPosition: Int = -1

    /** 每秒最多載入一次 */
    private var refreshTimer: CountDownTimer? = null

    /**
     * Set in onCreateView. onDestroyView only detaches the adapter, so the binding reference
     * itself remains.
     */
    lateinit var binding: TopicListBinding
        private set
    /**
     * Reset on every successful page, so checkInfiniteScroll logs HEAT_MAP at most once per loaded
     * page.
     */
    private var heatMapLogged = false
    /**
     * Load gate. It is cleared at each loadPage start and reopened by refreshTimer after one
     * second, by reloadFirstPage, and by the history remote-to-local switch.
     */
    private var canLoad: Boolean = true
    /** 已載入頁數 */
    var currentPage = 0
        private set
    /** MODE_HISTORY 轉用本地記錄時的起始頁數 */
    private var localPageOffset = 0
    /** 每次 reloadFirstPage 遞增，較早開始的載入結果會被捨棄 */
    @Volatile
    private var loadGeneration = 0
    /**
     * Only meaningful when loggedInFeed is set. While it is false, history pages come from
     * fetchHistory; after the remote side answers error 100 it becomes true and loadHistory reads
     * local pages.
     */
    var remoteLoaded = false
        private set
    /**
     * Fixed in onActivityCreated: true only when login history is enabled and a user is logged in.
     */
    var loggedInFeed = false
        private set

    companion object Factory {
        private const val ARG_CATEGORY = "args_category"
        private const val ARG_ORDER = "args_order"
        private const val ARG_SEARCH = "args_search"
        const val ARG_MODE = "args_mode"
        private const val ARG_USER_ID = "args_user_id"
        private const val ARG_QUERY = "args_query"
        private const val ARG_SEARCH_CATE = "args_search_cate"
        private const val ARG_SEARCH_SUBCATE = "args_search_subcate"
        private const val ARG_SEARCH_MODE = "args_search_mode"

        /**
         * Values 1 to 8 select the list source. MODE_USER_DEFAULT, MODE_USER_THREADS and
         * MODE_USER_REPLIED are compared against sortType instead.
         */
        val MODE_CATEGORY = 1
        val MODE_SEARCH = 2
        val MODE_BOOKMARKS = 3
        val MODE_HISTORY = 4
        val MODE_FOLLOWING = 5
        val MODE_OUTBOX = 6
        val MODE_OTHER = 7
        val MODE_READ_LATER = 8
        val MODE_USER_DEFAULT = 10
        val MODE_USER_THREADS = 11
        val MODE_USER_REPLIED = 12
        /** 廣告佔位主題的 JSON，thread_id 為 -10 */
        val AD_PLACEHOLDER_ID = "{thread_id:-10}"
        val TOPIC_LIST_LOAD_COMPLETE = "TopicListLoadComplete"

        /**
         * Stores subCategoryId under ARG_QUERY. A positive id routes loading to
         * fetchCategoryThreads; no order is stored, so order stays empty.
         */
        fun newCategoryInstance(mCategory: Category, subCategoryId: Int): ThreadListFragment {
            return ThreadListFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CATEGORY, mCategory)
                    putInt(ARG_QUERY, subCategoryId)
                    putInt(ARG_MODE, MODE_CATEGORY)
                }
            }
        }

        /**
         * No ARG_QUERY is stored, so subCategoryId stays -1 and loading goes through
         * fetchThreadList with mType as the order.
         */
        fun newCategoryTypeInstance(mCategory: Category, mType: String): ThreadListFragment {
            return ThreadListFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CATEGORY, mCategory)
                    putString(ARG_ORDER, mType)
                    putInt(ARG_MODE, MODE_CATEGORY)
                }
            }
        }

        /**
         * Logs a Search analytics event at creation time, before the fragment is shown; nothing is
         * logged when AppController.firebaseAnalytics is null.
         */
        fun newSearchInstance(mQuery: String, mType: String, search_category_id: Int, search_sub_category_id: Int, searchMode: String): ThreadListFragment {
            return ThreadListFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SEARCH, mQuery)
                    putString(ARG_ORDER, mType)
                    putInt(ARG_SEARCH_CATE, search_category_id)
                    putInt(ARG_SEARCH_SUBCATE, search_sub_category_id)
                    putString(ARG_SEARCH_MODE, searchMode)
                    putInt(ARG_MODE, MODE_SEARCH)
                }
            }.also {
                AppController.firebaseAnalytics?.apply {
                    val param = Bundle()
                    param.putString("query", mQuery)
                    param.putInt("search_cat", search_category_id)
                    param.putInt("search_sub_cat", search_sub_category_id)
                    param.putString("search_mode", searchMode)
                    logEvent("Search", param)
                }
            }
        }

        /**
         * The caller supplies the mode. A SearchUser event is logged for every instance, with
         * user_id possibly empty by default.
         */
        fun newUserInstance(mode: Int, mType: String = "", user_id: String = ""): ThreadListFragment {
            return ThreadListFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_MODE, mode)
                    putString(ARG_ORDER, mType)
                    putString(ARG_USER_ID, user_id)
                }
            }.also {
                AppController.firebaseAnalytics?.apply {
                    val param = Bundle()
                    param.putString(ARG_USER_ID, user_id)
                    logEvent("SearchUser", param)
                }
            }
        }
    }

    /**
     * Inflated without a parent; the returned root is attached by the fragment framework.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = TopicListBinding.inflate(inflater)
        return binding.root
    }

    /**
     * All setup happens here rather than in onCreateView. mActivity must be set before the adapter
     * is built, and refreshTimer must exist before the first loadPage restarts it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.mActivity = this.activity as MasterActivity

        // Single-shot one-second timer. loadPage restarts it, and onFinish reopens canLoad, so
        // ordinary loads start at most once per second.
        this.refreshTimer = object : CountDownTimer(1000L, 1000L) {
            override fun onFinish() {
                this@ThreadListFragment.canLoad = true
            }

            override fun onTick(millisUntilFinished: Long) {}
        }

        // Instances are expected to come from the factory methods; a fragment without arguments
        // throws here.
        val arguments = arguments!!
        mSearch = arguments.getString(ARG_SEARCH, "")
        order = arguments.getString(ARG_ORDER, "")
        mode = arguments.getInt(ARG_MODE)

        if (arguments.containsKey(ARG_CATEGORY)) {
            category = arguments.getParcelable(ARG_CATEGORY)
        }
        if (arguments.containsKey(ARG_QUERY)) {
            subCategoryId = arguments.getInt(ARG_QUERY)
        }
        if (arguments.containsKey(ARG_USER_ID)) {
            userId = arguments.getString(ARG_USER_ID)!!
        }
        if (arguments.containsKey(ARG_SEARCH_CATE)) {
            searchCategoryId = arguments.getInt(ARG_SEARCH_CATE)
        }
        if (arguments.containsKey(ARG_SEARCH_SUBCATE)) {
            searchSubCategoryId = arguments.getInt(ARG_SEARCH_SUBCATE)
        }
        if (arguments.containsKey(ARG_SEARCH_MODE)) {
            searchMode = arguments.getString(ARG_SEARCH_MODE)!!
        }
        // True for every mode other than MODE_CATEGORY. In category mode it is true only for
        // cat_id 1, 999, 2 or 3; for example, a search instance is always main even without a
        // category.
        val isMainCategory = (arguments.containsKey(ARG_CATEGORY)
                && (category?.cat_id == 1 || category?.cat_id == 999
                || category?.cat_id == 2 || category?.cat_id == 3)) || mode != MODE_CATEGORY
        // True only in category mode, when not already inside a sub-category (subCategoryId <= 0),
        // and when at least one sub-category has a positive id and is postable. For example,
        // newCategoryTypeInstance leaves -1, so the header can appear.
        val showSubCategoryHeader = (mode == MODE_CATEGORY
                && category?.sub_category != null
                && subCategoryId <= 0
                && category?.sub_category!!.any {
                    it.sub_cat_id > 0
                            && it.postable
                    })
        // checkInfiniteScroll reads child count, item count and visible positions from
        // mLayoutManager.
        mLayoutManager = SatisfiedLinearLayoutManager(context!!)
        binding.topicList.layoutManager = mLayoutManager
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(context!!, if (Utils.usingTheme == 43) R.drawable.line_divider else R.drawable.line_divider_light)!!)
        }
        binding.topicList.addItemDecoration(divider)
        binding.topicList.isNestedScrollingEnabled = false
        (binding.topicList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        AppSettings.getString("setting_list_style", "new") == "new"

        // The adapter shares threadItems directly, so every mutation below must be followed by a
        // notify call. The last argument falls back to searchCategoryId when there is no category.
        mAdapter = AdBannerController(
                mActivity,
                threadItems,
                AppSettings.getString("setting_listfonts", "normal"),
                AppSettings.getThemeName() == "light",
                isMainCategory,
                showSubCategoryHeader,
                AppSettings.getString("setting_list_style", "new") == "new",
                subCategoryId > 0,
                category?.cat_id ?: searchCategoryId).also {
                    it.listener = object : AdBannerController.Listener {
                        // Clicks and long clicks both go through onBubbleAction, with the action
                        // string read from settings. The defaults are "hist_first" and
                        // "bubble_menu".
                        override fun onItemClick(view: View, position: Int) {
                            onBubbleAction(view, AppSettings.getString("setting_clickaction", "hist_first"), position)
                        }

                        override fun onItemLongClick(view: View, position: Int) {
                            onBubbleAction(view, AppSettings.getString("setting_longclickaction", "bubble_menu"), position)
                        }

                        // Replaces a placeholder with a loaded ad row, but only if the row at
                        // position still has id -10, since the lists may have shrunk or shifted
                        // after the ad was requested. threadIds keeps -10, so a later onAdRemoved
                        // for the same slot is still accepted.
                        override fun onAdReplaced(position: Int, threadObject: Thread) {
                            if (threadIds.isEmpty() || threadItems.isEmpty()) {
                                return
                            }
                            if (threadIds.size <= position || threadItems.size <= position) {
                                return
                            }
                            val id = threadIds[position]
                            // 位置已不是廣告佔位
                            if (id != -10) {
                                return
                            }
                            try {
                                // An item without acf falls back to 999. The resolved type is used
                                // only in the log line.
                                val adsType: AdType? = AdType.byValue(threadObject.acf?.type ?: 999)
                                Utils.log("onAdReplaced($position,${adsType ?: "UNKNOWN"})")
                                threadItems[position] = threadObject
                                context?.runOnUiThread2(NotifyItemChangedCallback(this@ThreadListFragment, position))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                AppController.crashlytics?.recordException(e)
                            }
                        }

                        // Removes the placeholder from both lists at the same index to keep them
                        // aligned. Only threadIds is bounds-checked here.
                        override fun onAdRemoved(position: Int) {
                            if (threadIds.isEmpty() || threadItems.isEmpty()) {
                                return
                            }
                            if (threadIds.size <= position) {
                                return
                            }
                            val id = threadIds[position]
                            // 位置已不是廣告佔位
                            if (id != -10) {
                                return
                            }
                            try {
                                Utils.log("onAdRemoved($position)")
                                threadIds.removeAt(position)
                                threadItems.removeAt(position)
                                context?.runOnUiThread2(NotifyItemRemovedCallback(this@ThreadListFragment, position))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                AppController.crashlytics?.recordException(e)
                            }
                        }
                    }
                }
        binding.topicList.adapter = mAdapter

        binding.refreshLayout.setOnRefreshListener {
            this.onPullRefresh()
        }
        loggedInFeed = AppSettings.isLoginHistoryEnabled && Utils.isUser()
        // A logged-in history feed starts on the remote side; every other case treats remote
        // loading as already finished.
        remoteLoaded = !loggedInFeed
        // currentPage is 0 at this point, so the first request is for page 1.
        loadPage(currentPage + 1)

        binding.topicList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (!hasMore) {
                    return
                }
                checkInfiniteScroll()
            }
        })
    }

    /**
     * Silently does nothing while canLoad is false. Otherwise it closes the gate, restarts the
     * timer and captures loadGeneration, then loads on IO. A success increments currentPage and
     * posts the rows to the UI; an error ends paging, switches history to local, or shows a dialog
     * or toast.
     */
    fun loadPage(page: Int) {
        Utils.omfg(" invoke LoadPage($page)")
        if (!canLoad)
            return
        loading = true
        canLoad = false
        refreshTimer?.cancel()
        refreshTimer?.start()
        binding.progressBar.visibility = View.VISIBLE
        // Only the first page shows the shimmer placeholder; later pages just show the progress
        // bar.
        if (page == 1) {
            binding.topicList.showShimmerAdapter()
        }
        // Compared after the fetch; a reloadFirstPage in between bumps loadGeneration, and this
        // result is then dropped.
        val generation = loadGeneration

        launchIo {
            // Mode checks come first, then the sub-category test, then the general list. For
            // example, MODE_CATEGORY with subCategoryId 5 calls fetchCategoryThreads(cat_id, 5,
            // page).
            val json: TopicListJson = when {
                mode == MODE_SEARCH ->
                    ThreadApi(context).searchThreads(mSearch, searchCategoryId, searchSubCategoryId, page, order, searchMode)
                mode == MODE_BOOKMARKS ->
                    if (Utils.isUser())
                        // For logged-in users, MODE_USER_REPLIED sorts by bookmark time
                        // descending, MODE_USER_THREADS by bookmark time ascending, and anything
                        // else by reply time descending. Guests get loadFavorites instead.
                        ThreadApi(context).fetchThreadList("bookmark", page,
                                sort = when (sortType) {
                                    MODE_USER_REPLIED -> ThreadApi.getSortBookmarkTimeDesc()
                                    MODE_USER_THREADS -> ThreadApi.getSortBookmarkTimeAsc()
                                    else -> ThreadApi.getSortReplyTimeDesc()
                                })
                    else
                        ThreadApi(context).loadFavorites(page)
                mode == MODE_FOLLOWING ->
                    ThreadApi(context).fetchThreadList("following", page)
                // Three cases. Without a logged-in feed, local history is paged directly. While
                // remote, each request records its page in localPageOffset. Once switched to
                // local, pages are shifted: with localPageOffset 4, page 4 reads local page 1 and
                // page 5 reads local page 2.
                mode == MODE_HISTORY ->
                    if (!loggedInFeed) {
                        ThreadApi(context).loadHistory(page)
                    } else if (remoteLoaded) {
                        Utils.log("local")
                        ThreadApi(context).loadHistory(page - localPageOffset + 1)
                    } else {
                        Utils.log("remote")
                        localPageOffset = page
                        ThreadApi(context).fetchHistory(page)
                    }
                // order "replied" lists the user's replies, anything else their threads. sortType
                // MODE_USER_DEFAULT sorts by create time, any other value by reply time. A null
                // user id becomes an empty string.
                mode == MODE_OUTBOX -> if (order == "replied") {
                    UserApi(context).getUserReplies(Utils.userId() ?: "", page, if (sortType == MODE_USER_DEFAULT) UserApi.createTimeKey else UserApi.replyTimeKey)
                } else {
                    UserApi(context).getUserThreads(Utils.userId() ?: "", page, if (sortType == MODE_USER_DEFAULT) UserApi.createTimeKey else UserApi.replyTimeKey)
                }
                // For another user's list, order is passed through unchanged as the sort argument.
                mode == MODE_OTHER ->
                    UserApi(context).getUserThreads(userId, page, order)
                mode == MODE_READ_LATER ->
                    ThreadApi(context).loadReadLater(page)
                subCategoryId > 0 ->
                    ThreadApi(context).fetchCategoryThreads(category?.cat_id.toString(), subCategoryId, page)
                else -> {
                    // The hot flag is true when order is "Hot", when subCategoryId is -2 outside
                    // cat_id 999, or when it is -3 inside cat_id 999. For example, cat_id 999 with
                    // -2 gives false.
                    ThreadApi(context).fetchThreadList(category?.cat_id.toString(), page, order == "Hot" || (subCategoryId == -2 && category?.cat_id != 999) || (subCategoryId == -3 && category?.cat_id == 999), order)
                }
            }

            try {
                // Updates the notification count only for logged-in users on a successful response
                // that includes "me". A failure is recorded, not rethrown.
                if (Utils.isUser() && json.success == 1 && json.response.me != null) {
                    AppSettings.setNotificationCount(json.response.me!!.meta_data.notify_count)
                }
            } catch (e: Exception) {
                AppController.crashlytics?.recordException(e)
            }
            // Runs before the generation check, so the profile is fetched and posted even for a
            // load that is about to be dropped.
            if (mode == MODE_OTHER && page == 1) {
                val res = UserApi(context).getProfile(userId)
                context?.runOnUiThread2(ProfileUserUpdater(this, res))
            }

            if (generation != loadGeneration) {
                return@launchIo
            }
            if (json.success == 1) {
                Utils.omfg("p$page load success")
                // Incremented on the background thread as soon as the page succeeds, before the
                // rows reach the UI.
                currentPage++
                heatMapLogged = false
                // On the first page the old rows are cleared and the adapter is notified. This is
                // requested before the append below, which starts at index 0.
                if (page == 1) {
                    context?.runOnUiThread2 {
                        threadItems.clear()
                        threadIds.clear()
                        NotifyAdapterChanged(this)(it)
                    }
                }

                // Ads are inserted only into read-later or non-logged-in history lists, and only
                // when adHelper has topic list ads. topicListCount is taken before any insertion.
                // With 20 items, the first ad goes at a random index from Utils.getRandom(1, 3)
                // and the second at index 15, giving 22 rows.
                if ((mode == MODE_READ_LATER || mode == MODE_HISTORY) && !loggedInFeed) {
                    if (AppController.adHelper != null && AppController.adHelper!!.hasTopicListAds()) {
                        val topicListCount = json.response.items.size
                        if (topicListCount > 3) {
                            val adConfigContent = AppController.adHelper!!.pickTopicListAd()
                            if (adConfigContent != null) {
                                val adConfigCreative = AppController.adHelper!!.getCreatives()[adConfigContent.adTypeKey]
                                val adConfigTypeInt = adConfigCreative?.ad_type
                                val adPosition = Utils.getRandom(1, 3)
                                // Built from AD_PLACEHOLDER_ID, so thread_id is -10. acf carries
                                // the ad unit and the creative's type, falling back to
                                // ADMOB_BANNER when the creative is not found.
                                val adItem = mActivity.gson.fromJson(AD_PLACEHOLDER_ID, Thread::class.java)
                                adItem.acf = AdConfigObject(adConfigContent.adUnit, null, adConfigTypeInt ?: AdType.ADMOB_BANNER.typeInt, null)
                                json.response.items.add(adPosition, adItem)
                            }
                            if (topicListCount > 16) {
                                val adConfigContent2 = AppController.adHelper!!.pickTopicListAd()
                                if (adConfigContent2 != null) {
                                    val adConfigCreative2 = AppController.adHelper!!.getCreatives()[adConfigContent2.adTypeKey]
                                    val adConfigTypeInt2 = adConfigCreative2?.ad_type
                                    val adItem2 = mActivity.gson.fromJson(AD_PLACEHOLDER_ID, Thread::class.java)
                                    adItem2.acf = AdConfigObject(adConfigContent2.adUnit, null, adConfigTypeInt2 ?: AdType.ADMOB_BANNER.typeInt, null)
                                    json.response.items.add(15, adItem2)
                                }
                            }
                        }
                    }
                }

                val showCustomTitle = AppSettings.getBoolean2("setting_custom_title", true)
                // 0 for page 1, since the lists are being cleared; otherwise the current row
                // count, read on the background thread.
                val itemPosStart = if (page == 1) 0 else threadIds.size
                val tempThreadList = ArrayList<Thread>()
                val tempIdList = ArrayList<Int>()
                // 略過已載入的主題，廣告佔位除外
                (0 until json.response.items.size).filter {
                    !json.response.items[it].let {
                        page != 1 && threadIds.contains(it.thread_id) && it.thread_id != -10
                    }
                }.forEach { i ->
                    val thread: Thread = json.response.items[i]
                    // A server last_read is kept unless its no_of_reply is 0; otherwise, or when
                    // it is absent, the local record is used, which may be null.
                    if (thread.last_read != null) {
                        if (thread.last_read != null && thread.last_read!!.no_of_reply == 0)
                            thread.last_read = getLastReadFromDb(thread.thread_id)
                    } else {
                        thread.last_read = getLastReadFromDb(thread.thread_id)
                    }
                    // Placeholders skip the enrichment and the title filter and are always
                    // appended.
                    if (thread.thread_id == -10) {
                        tempThreadList.add(thread)
                        tempIdList.add(thread.thread_id)
                    } else {
                        thread.readLater = Utils.getReadLater(thread.thread_id)
                        thread.timeString = Utils.calTime(thread.last_reply_time, true)
                        // Guests have no server bookmark state, so the flag comes from the local
                        // favourites.
                        if (!Utils.isUser())
                            thread.is_bookmarked = Utils.isMyFav(thread.thread_id)
                        // A non-empty remark.custom_title replaces the title when the setting is
                        // on (default true). The filter below then checks the replaced title.
                        if (showCustomTitle && thread.remark != null && thread.remark.custom_title != null && thread.remark.custom_title.length > 0)
                            thread.title = thread.remark.custom_title
                        // A lowercased title that matches the topic list filter is left out of
                        // both temp lists, which keeps them aligned.
                        val title = thread.title.lowercase(Locale.getDefault())
                        if (!Utils.isInTopicListFilter(title)) {
                            tempThreadList.add(thread)
                            tempIdList.add(thread.thread_id)
                        }
                    }
                }

                // The filtered rows, their ids, the start index and the raw response are handed to
                // ThreadListAppender on the UI thread.
                context?.runOnUiThread2(ThreadListAppender(this, tempThreadList, tempIdList, itemPosStart, json))
            } else {
                Utils.omfg("load p$page Err -> ${json.error_code}, ${json.error_message}")
                // error_code 100 is treated as the end of the list.
                if (json.error_code == 100) {
                    // Only a logged-in history still on the remote side switches to local. canLoad
                    // is reopened at once, so the next page does not wait for the timer.
                    if (mode == MODE_HISTORY && !remoteLoaded && loggedInFeed) {
                        // 遠端記錄已到盡頭，改為載入本地記錄
                        remoteLoaded = true
                        canLoad = true
                        context?.runOnUiThread2(IncrementPageCallback(this))
                    } else {
                        hasMore = false
                    }
                } else if (parentFragment is TopicTabsFragment) {
                    // Other errors show a dialog when the parent is TopicTabsFragment, and a toast
                    // with the error message otherwise.
                    context?.runOnUiThread2(ErrorDialogHandler(this, json))
                } else {
                    context?.runOnUiThread2 {
                        showFragmentToast(json.error_message ?: "")
                    }
                }
            }
            // Cleared on the background thread. The shimmer hide is posted together with the page
            // number.
            loading = false
            context?.runOnUiThread2(HideShimmerCallback(page, this))
        }
    }

    /**
     * Converts the Utils.getLastRead record into a LastRead, turning its page into an Int; returns
     * null when no record exists.
     */
    private fun getLastReadFromDb(tid: Int): LastRead? {
        val currentDb = Utils.getLastRead(tid)
        return if (currentDb != null) LastRead(currentDb.page.toInt(), currentDb.last_read, currentDb.reply) else null
    }

    /**
     * url and source tell the thread page where it was opened from; any mode not listed falls back
     * to the category form. setting_viewpager picks ThreadPageFragment2 or ThreadPageFragment, and
     * both receive the same arguments.
     */
    private fun openThread(thread: Thread, page: Int, postId: String? = null) {
        val url = when (mode) {
            MODE_SEARCH -> "https://forum.example/search?q=$mSearch"
            MODE_HISTORY -> "https://forum.example/recall"
            MODE_FOLLOWING -> "https://forum.example/following"
            MODE_BOOKMARKS -> "https://forum.example/bookmarks"
            MODE_OUTBOX -> "https://forum.example/outbox"
            else -> if (subCategoryId > 0) "https://forum.example/category/${category?.cat_id}/$subCategoryId" else "https://forum.example/category/${category?.cat_id}"
        }
        val source = when (mode) {
            MODE_SEARCH -> "search"
            MODE_HISTORY -> "recall"
            MODE_FOLLOWING -> "following"
            MODE_BOOKMARKS -> "bookmarks"
            MODE_OUTBOX -> "outbox"
            else -> if (subCategoryId > 0) "sub_cat" else "cat?order=" + (if (order == "Hot") "hot" else "latest")
        }
        if (AppSettings.getBoolean2("setting_viewpager", false)) {
            mActivity.addFragment(ThreadPageFragment2.newInstance(thread, page, postId, false, "", url, source))
        } else {
            mActivity.addFragment(ThreadPageFragment.newInstance(thread, page, postId, false, "", url, source))
        }
    }

    /**
     * Ignored when the list is empty or the position is -1 (RecyclerView.NO_POSITION). In
     * bookmark, history or read-later modes under a MainActivity parent in delete mode, it only
     * asks to delete the row. Otherwise it dispatches on the action string from settings.
     */
    fun onBubbleAction(view: View, action: String, adapterPosition: Int) {
        if (threadIds.isEmpty())
            return
        if (adapterPosition == -1)
            return
        if (threadIds[adapterPosition] == null)
            return
        // This is the same object the adapter renders, so field changes made on it show after a
        // notify.
        val thread = threadItems[adapterPosition]

        if ((mode == MODE_BOOKMARKS || mode == MODE_HISTORY || mode == MODE_READ_LATER) && parentFragment is MainActivity) {
            if ((parentFragment as MainActivity).isDeleteMode) {
                AlertDialog.Builder(activity!!, AppController.dialogStyle)
                    .setTitle("刪除記錄")
                    .setMessage("確定刪除記錄'${thread.title}'?")
                    .setPositiveButton("刪除") { dialog, which ->
                        onDeleteHistoryConfirmed(thread, adapterPosition, dialog, which)
                    }
                    .setNegativeButton("不了") { _, _ -> }
                    .show()
                return
            }
        }
        when (action) {
            "bubble_menu" -> {
                // 多視窗模式下不顯示泡泡選單
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !activity!!.isInMultiWindowMode) {
                    val bubbleMenu = BubbleMenu.on(view)
                    // The last-reply entry needs last_replied, because onLastReplyClicked
                    // dereferences it with !!. Bookmark and read-later entries toggle based on the
                    // row's current flags.
                    if (thread.is_replied && thread.last_replied != null)
                        bubbleMenu.addAction("前往最後回覆", R.drawable.bubble_go_toreply) { onLastReplyClicked(thread) }
                    if (thread.is_bookmarked) {
                        bubbleMenu.addAction("解除賣飛佛", R.drawable.bubble_unmyfav) { onRemoveBookmarkClicked(adapterPosition, thread) }
                    } else {
                        bubbleMenu.addAction("賣飛佛", R.drawable.bubble_myfav) { onAddBookmarkClicked(adapterPosition, thread) }
                    }
                    if (thread.readLater) {
                        bubbleMenu.addAction("解除稍後觀看", R.drawable.bubble_unreadlater) { onRemoveReadLaterClicked(adapterPosition, thread) }
                    } else {
                        bubbleMenu.addAction("稍後觀看", R.drawable.bubble_readlater) { onAddReadLaterClicked(adapterPosition, thread) }
                    }
                    if (Utils.isUser())
                        bubbleMenu.addAction("主題過濾", R.drawable.bubble_filter_topic) { showTopicFilterDialog(adapterPosition) }
                    bubbleMenu.addAction("頁數選單", R.drawable.bubble_page) { onPageSelectClicked(adapterPosition, thread) }
                    bubbleMenu.addAction("最後一頁", R.drawable.bubble_lastpage) { onLastPageClicked(thread) }
                    bubbleMenu.addAction("F5", R.drawable.bubble_refresh) { onFifthRefreshClicked() }
                    // Failures from show are recorded instead of crashing.
                    try {
                        bubbleMenu.show()
                    } catch (e: Exception) {
                        AppController.crashlytics?.recordException(e)
                    }
                }
            }
            "select" -> {
                showPageSelectDialog(adapterPosition, thread)
                return
            }
            "hist_first", "hist_last" -> when {
                    thread.last_read != null -> {
                        val currentDb: LastRead? = getLastReadFromDb(thread.thread_id)
                        if (currentDb != null && thread.last_read!!.no_of_reply < currentDb.no_of_reply) {
                            thread.last_read = currentDb
                        }
                        openThread(thread, thread.last_read!!.page, thread.last_read!!.post_id)
                    }
                action == "hist_first" -> openThread(thread, 1)
                else -> openThread(thread, thread.total_page)
            }
            "first" -> openThread(thread, 1)
            "last" -> openThread(thread, thread.total_page)
            "read_later" -> {
                // Toggles on the stored read-later state rather than the row flag, then syncs the
                // row and shows a toast.
                if (Utils.getReadLater(thread.thread_id)) {
                    threadItems[adapterPosition].readLater = false
                    Utils.removeReadLater(thread.thread_id)
                    mAdapter.notifyItemChanged(adapterPosition)
                    this.showFragmentToast("已從稍後觀看移除")
                } else {
                    threadItems[adapterPosition].readLater = true
                    Utils.readLater(thread.thread_id)
                    mAdapter.notifyItemChanged(adapterPosition)
                    this.showFragmentToast("已新增到稍後觀看")
                }
            }
        }
        // Not reached by "select" or the delete dialog, both of which return earlier.
        lastClickedPosition = adapterPosition
    }

    /**
     * Starts the remote action for bookmarks, or for a logged-in history, on IO, and deletes local
     * rows for history and read-later. It then removes the row from both lists at the same index,
     * without waiting for the IO work.
     */
    private fun onDeleteHistoryConfirmed(thread: Thread, adapterPosition: Int, dialog: DialogInterface, which: Int) {
        when (mode) {
            MODE_BOOKMARKS -> launchIo(UnbookmarkItemAction(thread))
            MODE_HISTORY -> {
                if (loggedInFeed) {
                    launchIo(MuteThreadAction(this, thread))
                }
                Utils.getWritableDatabase().execSQL("DELETE FROM history WHERE tid='${thread.thread_id}'")
            }
            MODE_READ_LATER -> Utils.getWritableDatabase().execSQL("DELETE FROM readLater WHERE _tid='${thread.thread_id}'")
        }
        threadIds.removeAt(adapterPosition)
        threadItems.removeAt(adapterPosition)
        mAdapter.notifyItemRemoved(adapterPosition)
    }

    private fun onLastReplyClicked(thread: Thread) {
        openThread(thread, thread.last_replied!!.page, thread.last_replied!!.post_id)
        logBubbleAction("前往最後回覆")
    }

    private fun onPageSelectClicked(adapterPosition: Int, thread: Thread) {
        showPageSelectDialog(adapterPosition, thread)
        logBubbleAction("頁數選單")
    }

    private fun onLastPageClicked(thread: Thread) {
        openThread(thread, thread.total_page)
        logBubbleAction("最後一頁")
    }

    /**
     * The row flag changes and the row is refreshed at once, while the IO action runs
     * independently; the bookmark add and the read-later add and remove below follow the same
     * pattern.
     */
    private fun onRemoveBookmarkClicked(adapterPosition: Int, thread: Thread) {
        launchIo(UnbookmarkAction(thread))
        threadItems[adapterPosition].is_bookmarked = false
        mAdapter.notifyItemChanged(adapterPosition)
        logBubbleAction("賣飛佛", true, "解除")
    }

    private fun onAddBookmarkClicked(adapterPosition: Int, thread: Thread) {
        launchIo(ToggleBookmarkAction(thread, this))
        threadItems[adapterPosition].is_bookmarked = true
        mAdapter.notifyItemChanged(adapterPosition)
        logBubbleAction("賣飛佛", true, "加入")
    }

    private fun onRemoveReadLaterClicked(adapterPosition: Int, thread: Thread) {
        launchIo(RemoveReadLaterAction(thread))
        threadItems[adapterPosition].readLater = false
        mAdapter.notifyItemChanged(adapterPosition)
        logBubbleAction("稍後觀看", true, "解除")
    }

    private fun onAddReadLaterClicked(adapterPosition: Int, thread: Thread) {
        launchIo(AddReadLaterAction(thread))
        threadItems[adapterPosition].readLater = true
        mAdapter.notifyItemChanged(adapterPosition)
        logBubbleAction("稍後觀看", true, "加入")
    }

    /**
     * The input is pre-filled with the row's title, with the cursor at the end.
     * AddFilterClickListener handles the confirmation.
     */
    private fun showTopicFilterDialog(adapterPosition: Int) {
        val builder = AlertDialog.Builder(context!!, AppController.dialogStyle)
            .setTitle("主題過濾")
        val input = EditText(context)
        input.setText(SpannableStringBuilder(threadItems[adapterPosition].title))
        input.setSingleLine(true)
        input.setPadding(requireContext().intDpToPx(8), requireContext().intDpToPx(8), requireContext().intDpToPx(8), requireContext().intDpToPx(8))
        builder.setView(input)
        builder.setNegativeButton("取消") { _, _ -> }
        input.setSelection(input.text.length)
        builder.setPositiveButton("加入", AddFilterClickListener(input, this))
        builder.create().show()
    }

    /**
     * The "action" parameter is added only when withAction is true.
     */
    private fun logBubbleAction(which: String, withAction: Boolean = false, action: String = "") {
        FirebaseAnalytics.getInstance(context!!).logEvent("BubbleActions", Bundle().apply {
            putString("which", which)
            if (withAction)
                putString("action", action)
        })
    }

    /**
     * Lists pages 1 to total_page and marks the last-read page. For example, with total_page 3 and
     * last_read on page 2 it shows "第 1 頁", "> 第 2 頁 <", "第 3 頁". The 0-based which gets +1, so
     * tapping the second item opens page 2.
     */
    private fun showPageSelectDialog(adapterPosition: Int, thread: Thread) {
        val builder = AlertDialog.Builder(context!!, AppController.dialogStyle)
            .setTitle("頁數選單")
        val pages = ArrayList<CharSequence>()
        for (i in 1..thread.total_page) {
            pages.add(if (thread.last_read != null && i == thread.last_read!!.page) "> 第 $i 頁 <" else "第 $i 頁")
        }
        builder.setItems(pages.toTypedArray()) { dialog, which ->
            openThread(thread, which + 1)
            lastClickedPosition = adapterPosition
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * After 250 ms on the UI thread, stops the pull spinner and the progress bar. It also stops
     * the MainActivity refresh animation, whether MainActivity is the parent or the grandparent
     * through TopicTabsFragment.
     */
    fun hideRefreshing() {
        context?.runOnUiThread2 {
            Handler().postDelayed({
                binding.refreshLayout?.isRefreshing = false
                binding.progressBar?.visibility = View.GONE
                if (parentFragment is MainActivity) {
                    (parentFragment as MainActivity).stopRefreshAnimation()
                } else if (parentFragment is TopicTabsFragment) {
                    if (parentFragment!!.parentFragment is MainActivity) {
                        (parentFragment!!.parentFragment as MainActivity).stopRefreshAnimation()
                    }
                }
            }, 250L)
        }
    }

    /**
     * Bypasses the timer gate and restarts at page 1. loadGeneration is bumped before loadPage
     * captures it, so in-flight loads drop their results. A logged-in history goes back to remote
     * paging.
     */
    fun reloadFirstPage() {
        if (loggedInFeed) {
            remoteLoaded = false
        }
        canLoad = true
        currentPage = 0
        loadGeneration++
        loadPage(1)
    }

    /**
     * Requests the next page when it is not loading, the gate is open, more than 3 rows are laid
     * out, and the last visible row is within 5 of the end. For example, with 25 items, first
     * visible 15 and 6 visible, 21 >= 20, so it loads.
     */
    fun checkInfiniteScroll() {
        if (!hasMore)
            return
        val visibleItemCount = mLayoutManager.childCount
        val totalItemCount = mLayoutManager.itemCount
        val firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition()
        if (!loading && canLoad && visibleItemCount > 3) {
            if (visibleItemCount + firstVisibleItem >= totalItemCount - 5) {
                Utils.log("logging heat map")
                // Heat-map logging applies only to hot or ranking orders, to subCategoryId -2, or
                // to cat_id 2.
                val logHeatMap = order == "Hot" || subCategoryId == -2 || (category != null && category?.cat_id == 2) || order == "now" || order == "daily" || order == "weekly"
                // 每 25 項中已捲過約三分之一
                val pastThird = mLayoutManager.findFirstCompletelyVisibleItemPosition().toDouble() % 25 >= 8.333334f
                if (!heatMapLogged && logHeatMap && pastThird) {
                    if (category != null) {
                        val name = category?.name
                        // Orders not listed, including "Hot", are labelled "unknown".
                        val logOrder = when (order) {
                            "weekly" -> "本週"
                            "" -> "預設"
                            "now" -> "即時"
                            "daily" -> "今天"
                            else -> "unknown"
                        }
                        FirebaseAnalytics.getInstance(context!!).logEvent("HEAT_MAP", Bundle().apply {
                            putString("tab_name", name)
                            putInt("tab_id", category!!.cat_id)
                            putString("order", order)
                            putString("fullname", "$name ($logOrder)")
                            putInt("page", currentPage)
                        })
                        heatMapLogged = true
                    }
                }
                // The next page is requested whether or not the heat map was logged.
                loadPage(currentPage + 1)
            }
        }
    }

    /**
     * Optionally vibrates, reloads page 1, then starts the MainActivity refresh animation via the
     * parent or grandparent; hideRefreshing stops it again.
     */
    private fun onPullRefresh() {
        if (AppSettings.isVibrateOnRefresh) {
            val mVibrator = mActivity.vibrator
            if (mVibrator != null) {
                mVibrator.vibrateShort()
            }
        }
        reloadFirstPage()
        if (parentFragment is MainActivity) {
            (parentFragment as MainActivity).startRefreshAnimation()
        } else if (parentFragment is TopicTabsFragment) {
            if (parentFragment!!.parentFragment is MainActivity) {
                (parentFragment!!.parentFragment as MainActivity).startRefreshAnimation()
            }
        }
    }

    /**
     * Uses the same reload as pull-to-refresh but starts no parent animation, and logs the bubble
     * action.
     */
    private fun onFifthRefreshClicked() {
        if (AppSettings.isVibrateOnRefresh) {
            val mVibrator = mActivity.vibrator
            if (mVibrator != null) {
                mVibrator.vibrateShort()
            }
        }
        reloadFirstPage()
        logBubbleAction("F5")
    }

    /**
     * Finds the row by thread id and replaces its last_read. It is skipped when the list is empty
     * or the adapter has been detached by onDestroyView; only the first matching index is updated.
     */
    fun updateLastRead(message: LastReadMessage) {
        if (threadItems.size > 0) {
            if (binding.topicList.adapter != null) {
                val myPos: Int = threadIds.indexOf(message.thread?.thread_id)
                if (myPos != -1) {
                    val thread = threadItems[myPos]
                    thread.last_read = message.lastRead
                    threadItems[myPos] = thread
                    mAdapter.notifyItemChanged(myPos)
                }
            }
        }
    }

    /**
     * Delivered on the main thread, and only between onStart and onStop, when this fragment is
     * registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLastRead(lastRead: LastReadMessage) {
        updateLastRead(lastRead)
    }

    /**
     * A new sort applies to all rows, so the list reloads from page 1.
     */
    fun setSortType(sortType: Int) {
        this.sortType = sortType
        reloadFirstPage()
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Detaches the adapter before the view goes away; updateLastRead checks for this null adapter.
     */
    override fun onDestroyView() {
        binding.topicList.adapter = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Reloads page 1 when Utils.isCompletedRecaptraRecently reports true.
        if (Utils.isCompletedRecaptraRecently()) reloadFirstPage()
        // A custom background clears the container's own background. Otherwise the theme's
        // topiclistBackgroundColor is applied, but only when it resolves to a resource.
        if (AppSettings.isCustomBgEnabled)
            binding.container?.background = null
        else {
            val typedValue: TypedValue = TypedValue()
            activity?.theme?.resolveAttribute(R.attr.topiclistBackgroundColor, typedValue, true)
            if (typedValue.resourceId != 0)
                binding.container?.setBackgroundResource(typedValue.resourceId)
        }
    }
}
