/*
 * Shows one page of a forum thread in a WebView and connects the page's script to native screens,
 * storage and analytics. Arguments written by newInstance are read in onActivityCreated.
 * setupThreadView then posts bindThreadView, which builds the page list and bottom bar and calls
 * initWebView; that creates a fresh WebView and loadPost requests the thread URL. The page calls
 * back through the JsBridge registered as "android": documentFinishLoad returns the buildWebConfig
 * JSON, refresh and request start background loaders, and setLastRead records reading history
 * through saveReadStatus. The fields thread, page, childThreadMode and lastRead are shared by the
 * UI handlers, the bridge and the background tasks, and are cleared again in resetState,
 * onDestroyView and onDestroy. The WebView is rebuilt on every setupThreadView and destroyed with
 * destroyWebView.
 */
package com.galteren.app.activity

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.setFragmentResultListener
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.kennyc.bottomsheet.BottomSheet
import com.kennyc.bottomsheet.BottomSheetListener
import com.galteren.app.MasterActivity
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.adapter.PageAdapter
import com.galteren.app.api.ThreadApi
import com.galteren.app.findView
import com.galteren.app.fragment.ReportFragment
import com.galteren.app.isWifiNetwork
import com.galteren.app.launchIo
import com.galteren.app.obj.LastRead
import com.galteren.app.obj.LastReadMessage
import com.galteren.app.obj.Image
import com.galteren.app.obj.Thread
import com.galteren.app.obj.json.LikeJson
import com.galteren.app.openUrl
import com.galteren.app.runOnUiThread2
import com.galteren.app.setNavItem
import com.galteren.app.shareText
import com.galteren.app.showFragmentToast
import com.galteren.app.clearMatches
import com.galteren.app.utils.AnalyticsTracker
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.DbCleaner
import com.galteren.app.utils.ImageShareHelper
import com.galteren.app.utils.UserState
import com.galteren.app.views.DrawerLayout
import com.galteren.app.views.DrawerToggle
import com.galteren.app.views.JumpToReplyDialog
import com.galteren.app.views.QuoteStackView
import com.galteren.app.views.QuoteView
import com.galteren.app.views.ToolbarFragment
import com.galteren.app.views.WebView
import app.databinding.ThreadBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

class ThreadPageFragment : ToolbarFragment() {
    /**
     * Image list for the gallery; it stays null until loadImageList fetches it, and a failed fetch
     * leaves it null so the next request tries again.
     */
    internal var images: ArrayList<Image>? = null
    /**
     * Set while showImage has a load in flight, so a second tap before the background fetch ends
     * starts no second fetch.
     */
    private var imageRequested = false
    /**
     * Read from the swipe-back setting in onActivityCreated; the drawer callbacks and
     * updateSwipeGesture change the gesture only through this flag.
     */
    internal var swipeBackEnabled = true
    internal var pendingRefresh = false
    private var childThread: Thread? = null
    /**
     * bbCodeCallback forwards a message only while this is set and clears it first, so one waiting
     * request gets at most one compose screen.
     */
    private var bbCodeWaiting = false
    /**
     * Replaced on every initWebView and set to null by destroyWebView, which is why most calls use
     * ?. and do nothing when no WebView exists.
     */
    internal var webView: WebView? = null
    /**
     * Chooses which swipe layout is toggled: the activity's when true, this fragment's own
     * swipe-back layout otherwise.
     */
    internal var fromIntent = false
    private var rootView: View? = null
    /**
     * Makes applyBackgroundPublic apply the header image once per view; onDestroyView clears it so
     * a new view gets the background again.
     */
    private var backgroundApplied = false
    /**
     * True once the child-thread pull gesture has reached full progress; it is cleared on cancel
     * and on trigger.
     */
    private var childToggleReady = false
    /**
     * Created in onActivityCreated before setupThreadView runs, because initWebView dereferences
     * it with !! when adding it to the WebView.
     */
    private var jsBridge: JsBridge? = null
    private var webViewContainer: FrameLayout? = null
    /**
     * Thread, page and URL of the last load the page asked for through refresh or request.
     */
    private var lastRequest: RequestCommand? = null
    /**
     * Arms pull-to-refresh: it becomes true only when the pull progress reaches 1.0, and onTrigger
     * rebuilds the view only while it is true.
     */
    private var isScrollEnd = false
    /**
     * Content height seen at the last progress update; together with isScrollEnd it lets
     * onProgress skip updates when nothing changed.
     */
    internal var contentHeight = 0
    /**
     * Makes logThreadView report a thread view once per fragment, on the first updateThread.
     */
    private var threadViewed = false
    internal lateinit var binding: ThreadBinding
    internal var thread: Thread? = null
    internal var pendingThread: Thread? = null
    internal var pages: List<*>? = null
    internal var threadId: Int? = null
    internal var childThreadMode = false
    /**
     * Page shown now, 1-based; it is part of the URL built by loadPost and is updated by
     * selectPage and navigateToPost.
     */
    internal var pageIndex = 1
    internal var page = 1
    /**
     * Page first requested; onActivityCreated and navigateToPost set originalPage and lastPage to
     * the same value.
     */
    internal var originalPage = 1
    internal var lastPage = 1
    /**
     * Post id of the last post read. It starts as the post id from the arguments, goes to loadPost
     * as the scroll target, and is saved into the history table.
     */
    internal var lastRead = ""
    /**
     * Page held before hot-sort mode was entered, so that onSortClick can return to it when the
     * mode is turned off.
     */
    private var savedPage = 1
    /**
     * Post number to jump to; -1 means none, and buildWebConfig sends post_num only for values
     * above zero.
     */
    private var postNumber = -1
    /**
     * sharePage, sharePostId and sharePostNumber are set by user_profile and read later by
     * share_post when the page asks to share that post.
     */
    internal var sharePage = ""
    internal var sharePostId = ""
    internal var sharePostNumber = ""
    /**
     * Category ids stay -1 until updateMetaData receives them, and post_log records nothing while
     * catId is -1.
     */
    internal var catId = -1
    internal var subCatId = -1
    /**
     * Post id of the current loadPost call; buildWebConfig sends it as post_id only when it is not
     * empty.
     */
    private var postIdParam = ""
    private var refererUrl = ""
    private var refererOrigin = ""
    /**
     * Target of the child-thread gesture, set by enable_child_thread_controller and emptied when
     * that controller is disabled; reloadPage parses it with toInt.
     */
    internal var childThreadId = ""
    /**
     * Asks the page for its last-read post. It runs on pause, on back, when the drawer opens and
     * before reloadPage, so the position is saved before the view changes.
     */
    private val refreshRunnable = Runnable { requestLastRead() }
    private var resumeState = STATE_SHOWN
    /**
     * URL built by the last loadPost; buildWebConfig sends it as referrer_url when the activity
     * has no deep link.
     */
    private var referrerUrl = ""
    private var queryString = ""
    internal var showContinueThread = false
    internal var loadingRequested = false
    /**
     * Delegated to page, so pageNumber and page always read and write the same value.
     */
    internal var pageNumber by this::page
    internal val webview get() = webView

    fun getWebView() = webView

    /**
     * The last-read request goes to the old WebView first. The reset and rebuild are posted 200 ms
     * later on the calling thread's looper, which must therefore have one.
     */
    internal fun reloadPage(newThreadId: Int) {
        refreshRunnable.run()
        Handler(Looper.myLooper()!!).postDelayed({ resetState(newThreadId) }, 200L)
    }

    /**
     * Clears paging, child-thread and image state but keeps thread, lastRead and postNumber; the
     * new thread id is set and the WebView rebuilt on the UI thread, and initWebView then loads
     * the page stored in page, which is 1 after this reset.
     */
    private fun resetState(newThreadId: Int) {
        arguments?.clear()
        pages = null
        childThreadId = ""
        pendingThread = null
        pageIndex = 1
        page = 1
        originalPage = 1
        lastPage = 1
        webView?.setShouldInterceptChildThreadToggle(false)
        images?.clear()
        images = null
        context?.runOnUiThread2 {
            threadId = newThreadId
            initWebView()
        }
    }

    internal fun showBlockUserDialog(nickname: String, userId: String) {
        BlockUserDialogCoroutine(this, nickname, userId).show()
    }

    /**
     * Writes the reading position for the current thread. It can run on the JavaScript bridge
     * thread through setLastRead as well as from updateThread, and any exception is recorded and
     * logged, never rethrown.
     */
    private fun saveReadStatus() {
        if (thread == null) {
            return
        }
        // Removing the thread from read-later happens before the private-mode check, so it takes
        // effect even when no history is kept.
        if (AppSettings.getBoolean("setting_remove_readlater", true)) {
            val applicationContext = activity?.applicationContext
            if (applicationContext != null) {
                Utils.getWritableDatabase().apply {
                    execSQL("DELETE FROM readLater WHERE _tid='" + getThread()!!.thread_id + "'")
                }
            }
        }
        // In private mode nothing is written to history and no LastReadMessage is sent.
        if (AppSettings.getBoolean("setting_private", false)) {
            return
        }
        try {
            if (thread != null) {
                val applicationContext = activity?.applicationContext
                if (applicationContext != null) {
                    Utils.getWritableDatabase().apply {
                        val history = Utils.getLastRead(getThread()!!.thread_id)
                        if (history != null) {
                            // Keeps the larger reply count. If the thread reports 40 replies and
                            // history holds 45, the thread is raised to 45 before the row is
                            // written.
                            if (getThread()!!.no_of_reply < history.reply) {
                                getThread()!!.no_of_reply = history.reply
                            }
                            // Page and last_read are updated only when a last-read post is known;
                            // otherwise only date and reply counts are refreshed, so an earlier
                            // saved position is kept.
                            if (lastRead.length > 0) {
                                DbCleaner.update(
                                    this, "history",
                                    "tid = ?" to getThread()!!.thread_id.toString(),
                                    "page" to getCurrentPage().toString(),
                                    "last_read" to lastRead,
                                    "date" to Utils.getDateForDB(),
                                    "reply" to getThread()!!.no_of_reply,
                                    "reply_new" to getThread()!!.no_of_reply
                                )
                            } else {
                                DbCleaner.update(
                                    this, "history",
                                    "tid = ?" to getThread()!!.thread_id.toString(),
                                    "date" to Utils.getDateForDB(),
                                    "reply" to getThread()!!.no_of_reply,
                                    "reply_new" to getThread()!!.no_of_reply
                                )
                            }
                        } else {
                            // No history row exists yet, so one is inserted with title, page and
                            // position; the two reply columns start equal.
                            DbCleaner.insert(
                                this, "history",
                                "title" to getThread()!!.title,
                                "tid" to getThread()!!.thread_id,
                                "page" to getCurrentPage().toString(),
                                "last_read" to lastRead,
                                "date" to Utils.getDateForDB(),
                                "reply" to getThread()!!.no_of_reply,
                                "reply_new" to getThread()!!.no_of_reply
                            )
                        }
                        // The message carries the current page, post and reply count, and the
                        // thread object's own last_read is set to the same value before it is
                        // posted on the default EventBus.
                        val message = LastReadMessage()
                        message.lastRead = LastRead(getCurrentPage(), lastRead, getThread()?.no_of_reply!!)
                        message.thread = getThread()
                        message.thread?.last_read = message.lastRead
                        EventBus.getDefault().post(message)
                        // Reply state is synced in the background only for bookmarked threads or
                        // when cloud sync is on.
                        if (getThread()!!.is_bookmarked || AppSettings.isCloudSync()) {
                            launchIo(ThreadReplyTask(this@ThreadPageFragment))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            AppController.crashlytics?.recordException(e)
            Utils.log(e.toString())
        }
    }

    /**
     * Merges fresh counters into the existing thread instead of replacing it, so fields already
     * set here, such as a custom title, survive. The bookmark flag is copied only for logged-in
     * users.
     */
    internal fun updateThread(newThread: Thread) {
        if (thread != null) {
            thread!!.no_of_reply = newThread.no_of_reply
            thread!!.like_count = newThread.like_count
            thread!!.dislike_count = newThread.dislike_count
            thread!!.last_reply_time = newThread.last_reply_time
            thread!!.total_page = newThread.total_page
            thread!!.display_vote = newThread.display_vote
            if (Utils.isUser()) {
                thread!!.is_bookmarked = newThread.is_bookmarked
            }
        } else {
            thread = newThread
        }
        threadId = newThread.thread_id
        // The first update after the fragment opens logs the thread view; later updates only save
        // status.
        if (!threadViewed) {
            logThreadView()
        }
        saveReadStatus()
        // State and history are updated before this check, so only the UI refresh is skipped for a
        // detached fragment.
        if (isDetached) {
            return
        }
        if (activity != null) {
            requireActivity().runOnUiThread { updateThreadView(newThread) }
        }
    }

    /**
     * Writes thread data into the toolbar and navigation views; it must run on the UI thread, and
     * updateThread posts it there.
     */
    private fun updateThreadView(loadedThread: Thread) {
        // With the custom-title setting on, a non-empty remark title replaces the thread title
        // before it is shown.
        if (AppSettings.getBoolean("setting_custom_title", true)) {
            if (thread!!.remark != null && thread!!.remark!!.custom_title != null) {
                if (thread!!.remark!!.custom_title!!.length > 0) {
                    thread!!.title = thread!!.remark!!.custom_title!!
                }
            }
        }
        setToolbarTitle(thread!!.title)
        binding.navLikeTxt?.text = thread!!.like_count.toString()
        binding.navDislikeTxt?.text = thread!!.dislike_count.toString()
        binding.channel?.text = thread!!.category.name
        // Text is black under theme 42 and white under any other theme.
        val textColor = if (Utils.getUsingTheme() == 42) Color.BLACK else Color.WHITE
        binding.navPinTxt?.setTextColor(textColor)
        binding.navLikeTxt?.setTextColor(textColor)
        binding.navDislikeTxt?.setTextColor(textColor)
        binding.navDislikeTxtDesc?.setTextColor(textColor)
        binding.navLikeTxtDesc?.setTextColor(textColor)
        binding.navTeleportTxt?.setTextColor(textColor)
        if (AppSettings.isShortcut(thread!!.thread_id)) {
            binding.navPinImage.setColorFilter(AppController.getColor2(R.color.theme_yellow))
        }
        // Vote status -1 tints the dislike icon and 1 tints the like icon; any other value leaves
        // both icons as they are.
        when (loadedThread.vote_status) {
            -1 -> binding.navDislikeImage?.setColorFilter(
                ContextCompat.getColor(getMasterActivity()!!, R.color.member_action_tint)
            )
            1 -> binding.navLikeImage?.setColorFilter(
                ContextCompat.getColor(getMasterActivity()!!, R.color.theme_yellow)
            )
        }
        if (!loadedThread.display_vote) {
            binding.navLikeTxt?.visibility = View.GONE
            binding.navDislikeTxt?.visibility = View.GONE
        }
        // The bookmark icon comes from the server flag for logged-in users and from the local
        // favourites list otherwise.
        val bottomNav = binding.bottomNav
        if (bottomNav != null) {
            val view = findView(bottomNav, BOOKMARK_ID)
            if (view != null) {
                val bookmarked =
                    if (Utils.isUser()) loadedThread.is_bookmarked else Utils.isMyFav(loadedThread.thread_id)
                if (bookmarked) {
                    view.setNavItem(R.drawable.ic_star_fill)
                } else {
                    view.setNavItem(R.drawable.ic_star_border_white_24dp)
                }
            }
        }
        if (binding.pageList != null) {
            if (binding.pageList.adapter != null) {
                // The page list only grows. With 3 pages shown and total_page 5, the count becomes
                // 5 and the list is redrawn; a smaller total leaves it unchanged.
                val totalPage = thread!!.total_page
                if (totalPage > (binding.pageList.adapter as PageAdapter).pageCount) {
                    (binding.pageList.adapter as PageAdapter).pageCount = thread!!.total_page
                    (binding.pageList.adapter as PageAdapter).notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Sets the entry in the recent-apps list. The label is the thread title, or the app name when
     * finished is true; the colour is the primary colour under theme 43 and white otherwise.
     */
    private fun updateTaskDescription(finished: Boolean = false) {
        if (Build.VERSION.SDK_INT > 21) {
            val icon = BitmapFactory.decodeResource(resources, R.drawable.app_icon)
            val label = if (finished) "Talkboard" else thread?.title
            val color = if (Utils.getUsingTheme() == 43) {
                ContextCompat.getColor(requireContext(), R.color.colorPrimary)
            } else {
                Color.parseColor("#FFFFFF")
            }
            activity?.setTaskDescription(ActivityManager.TaskDescription(label, icon, color))
        }
    }

    /**
     * Passes through the IO dispatcher and then runs ThreadRefreshUiAction on the UI thread.
     */
    private fun addShortcut() {
        launchIo {
            context?.runOnUiThread2(ThreadRefreshUiAction(this))
        }
    }

    /**
     * Portrait (orientation 1) uses MATRIX scaling and landscape (2) uses CENTER_CROP; any other
     * value leaves the scale type unchanged. Exceptions are only recorded.
     */
    private fun applyBackgroundOrientation() {
        try {
            val orientation = resources.configuration.orientation
            val imageView: ImageView? = rootView?.findViewById(R.id.baseBackgroundImageView)
            if (orientation == 1) {
                imageView?.scaleType = ImageView.ScaleType.MATRIX
            } else if (orientation == 2) {
                imageView?.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        } catch (e: Exception) {
            AppController.crashlytics?.recordException(e)
        }
    }

    /**
     * Entry point for building or rebuilding the screen, used at start, after pull-to-refresh and
     * after a reply is posted. It does nothing before onCreateView has inflated the binding, and
     * posting defers the work until after the current layout pass.
     */
    internal fun setupThreadView() {
        isScrollEnd = false
        if (this::binding.isInitialized) {
            binding.root.post { bindThreadView() }
        }
    }

    /**
     * Each item is inflated without a parent, and the layout params are supplied when
     * buildBottomNav adds it.
     */
    private fun createBottomNavItem(id: Int, drawableResId: Int, tooltip: String): View {
        val view = LayoutInflater.from(getMasterActivity()).inflate(R.layout.item_bottom_nav, null) as LinearLayout
        view.setNavItem(drawableResId, "")
        view.id = id
        TooltipCompat.setTooltipText(view, tooltip)
        return view
    }

    /**
     * Rebuilds the page list, the bottom bar and the click handlers, and ends with initWebView, so
     * every call also replaces the WebView and reloads the current page.
     */
    private fun bindThreadView() {
        if (thread != null) {
            if (AppSettings.getBoolean("setting_custom_title", true)) {
                if (thread!!.remark != null && thread!!.remark!!.custom_title != null) {
                    if (thread!!.remark!!.custom_title!!.length > 0) {
                        thread!!.title = thread!!.remark!!.custom_title!!
                    }
                }
            }
            setToolbarTitle(thread!!.title)
        }
        updateTaskDescription()
        setupBottomNavButtons()
        binding.pageList.layoutManager = LinearLayoutManager(getMasterActivity())
        // Starts with total_page pages, or with 1 when no thread is known yet; updateThreadView
        // grows the count later.
        binding.pageList.adapter = PageAdapter(if (thread != null) thread!!.total_page else 1)
        (binding.pageList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        (binding.pageList.adapter as PageAdapter).setOnCardClickListener(PageItemClickListener(this))
        binding.navLike.setOnClickListener { onLikeClick(it) }
        binding.navDislike.setOnClickListener { onDislikeClick(it) }
        binding.navPin.setOnClickListener { onShortcutClick(it) }
        binding.navTeleport.setOnClickListener { onTeleportClick(it) }
        initWebView()
    }

    /**
     * A tap on the toolbar animates the WebView scroll back to the top over 500 ms.
     */
    private fun onToolbarClicked(view: View?) {
        val current = webView
        if (current != null) {
            ObjectAnimator.ofInt(current, "scrollY", webView!!.scrollY, 0).setDuration(500L).start()
        }
    }

    /**
     * Three cases: an existing shortcut asks for confirmation before removal, a full shortcut list
     * shows a toast and logs an analytics event, and otherwise the shortcut is added.
     */
    private fun onShortcutClick(view: View?) {
        AppController.logger.logUIClick(AnalyticsTracker.ClickOrigin.ThreadStraight, AnalyticsTracker.ClickWidget.Pin)
        val current = thread ?: return
        if (AppSettings.isShortcut(current.thread_id)) {
            AlertDialog.Builder(requireActivity(), AppController.getDialogStyle())
                .setTitle("移除捷徑")
                .setMessage("是否確定移除捷徑?")
                .setPositiveButton("啱呀") { _, _ -> onDeleteShortcutConfirmed() }
                .setNegativeButton("不了") { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
        } else if (AppSettings.isShortcutFull()) {
            showFragmentToast("已達捷徑數量上限")
            val analytics: FirebaseAnalytics? = AppController.getAnalytics()
            if (analytics != null) {
                val bundle = Bundle()
                bundle.putString("thread_title", thread!!.title)
                bundle.putString("view_type", "Straight")
                bundle.putString("thread_id", thread!!.thread_id.toString())
                analytics.logEvent("Shortcut_hit_MAX", bundle)
            }
        } else {
            addShortcut()
        }
    }

    /**
     * Only the "more" item opens the page drawer (gravity 5, the value this class uses for that
     * drawer everywhere); every item counts as handled.
     */
    private fun onMenuItemClicked(item: MenuItem?): Boolean {
        if (item != null && item.itemId == R.id.menu_more) {
            binding.drawerLayout?.openDrawer(5)
        }
        return true
    }

    /**
     * Removes the stored shortcut and clears the pin tint that marked it.
     */
    private fun onDeleteShortcutConfirmed() {
        AppSettings.removeShortCut(thread!!.thread_id)
        binding.navPinImage.clearColorFilter()
    }

    /**
     * Builds the settings JSON returned to the page in documentFinishLoad; it reads the current
     * page, post id and settings at the moment the page asks.
     */
    private fun buildWebConfig(): String {
        val json = JSONObject()
        json.put("thread_id", threadId)
        json.put("page", page)
        // total_page equals the current page: page 3 gives 3, and page 1 or less gives 1.
        json.put("total_page", if (page <= 1) 1 else page)
        json.put("theme", if (AppController.getTheme() != "light") "dark" else "light")
        if (postIdParam.length > 0) {
            json.put("post_id", postIdParam)
        }
        // "load_wifi" without Wi-Fi and "load_none" both make images click-to-show. Any other
        // value loads images and adds the YouTube preview flag when that setting is on.
        val loadImage = AppSettings.getString("setting_loadimage_2")
        if (loadImage == "load_wifi" && !isWifiNetwork(getMasterActivity()!!)) {
            json.put("is_click_2_show_img", 1)
        } else if (loadImage != "load_none") {
            if (AppSettings.getBoolean("setting_ytpreview", true)) {
                json.put("is_show_youtube", 1)
            }
        } else {
            json.put("is_click_2_show_img", 1)
        }
        if (!AppSettings.getBoolean("setting_loadicon", true)) {
            json.put("is_show_hkgmoji", 0)
        }
        if (!AppSettings.getBoolean("setting_animationicon", false)) {
            json.put("is_gif", 0)
        }
        if (Utils.isUser()) {
            json.put("user_id", AppSettings.getString("user_id"))
        }
        if (postNumber > 0) {
            json.put("post_num", postNumber)
        }
        if (getMasterActivity()?.deepLinkUrl != null) {
            json.put("referrer_url", getMasterActivity()?.deepLinkUrl)
        }
        if (AppSettings.isTransparent()) {
            json.put("is_transparent", 1)
        }
        json.put("is_shrink_reply", if (AppSettings.isShrinkReply()) 1 else 0)
        // Sends the SHA1UUID value and falls back to UUID, then to an empty string.
        json.put("device_id", AppSettings.getString("SHA1UUID", AppSettings.getString("UUID", "")))
        json.put("hide_loadingbar", 1)
        json.put("text_size", AppSettings.getString("setting_fontsize", "normal"))
        json.put("version", 7010436)
        if (!AppSettings.isMobify()) {
            json.put("mobify", 0)
        }
        // A non-empty locale string is parsed as a JSON object and sent as post_meta.
        if (AppController.getLocale().length > 0) {
            json.put("post_meta", JSONObject(AppController.getLocale()))
        }
        // JSONObject.put replaces the earlier referrer_url, so the deep link wins and the last
        // loadPost URL is used only when there is none.
        json.put("referrer_url", getMasterActivity()?.deepLinkUrl ?: referrerUrl)
        json.put("ref", refererOrigin)
        // NUL, CR and LF are removed from the referer before it is sent, the same filter used for
        // the Referer header in loadPost.
        json.put("_referer", Regex("[\\u0000\\r\\n]").replace(refererUrl, ""))
        return json.toString()
    }

    /**
     * Tears down the WebView in a fixed order: blank page, stop loading, drop the chrome client
     * and queued messages, detach from the parent, then destroy. Afterwards the field is null so
     * later calls are no-ops.
     */
    private fun destroyWebView() {
        webView?.loadUrl("about:blank")
        webView?.stopLoading()
        webView?.webChromeClient = null
        webView?.handler?.removeCallbacksAndMessages(null)
        webView?.removeAllViews()
        // The parent's other children are removed as well, so the container is empty after this
        // call.
        val parent = webView?.parent
        if (parent != null) {
            val group = parent as ViewGroup
            group.removeView(webView)
            group.removeAllViews()
        }
        webView?.destroy()
        webView = null
    }

    /**
     * Opens the jump-to-reply dialog with the reply count and the zero-based current page; the
     * chosen page is loaded with no target post.
     */
    private fun onTeleportClick(view: View?) {
        AppController.logger.logUIClick(
            AnalyticsTracker.ClickOrigin.ThreadStraight,
            AnalyticsTracker.ClickWidget.Teleport
        )
        val current = thread ?: return
        // Jumping is blocked while hot-sort mode is on, because page numbers there follow a
        // different order.
        if (childThreadMode) {
            showFragmentToast("熱門排序啟用時無法傳送")
            return
        }
        val jumpDialog = JumpToReplyDialog(requireContext(), current.no_of_reply, page - 1)
        val dialog = jumpDialog.createDialog()
        jumpDialog.setCallback { targetPage ->
            dialog.dismiss()
            navigateToPost("", targetPage)
        }
        dialog.show()
    }

    private fun displayQuote(threadId: String, postId: String, isShowRelatedReply: String) {
        val drawerLayout: DrawerLayout = binding.drawerLayout
        // One QuoteStackView per drawer, found by its tag. It is created with its callback on
        // first use and later quotes load into the same stack.
        var quoteController: View? = drawerLayout.findViewWithTag("quoteViewController")
        if (quoteController == null) {
            val callback = object : QuoteStackView.QuoteViewCallback {
                // When isBlocked is true, UserActionRunnable runs in the background and the page
                // is told through block_or_unblock_user with false; otherwise the block dialog
                // asks the user first. A login is required in both cases.
                override fun onUserStatusChanged(isBlocked: Boolean, nickname: String, userId: String) {
                    if (Utils.checkLogin(getMasterActivity()!!)) {
                        if (isBlocked) {
                            launchIo(UserActionRunnable(this@ThreadPageFragment, userId))
                            webView?.evaluateOnUiThread("APP.block_or_unblock_user($userId, false)")
                        } else {
                            showBlockUserDialog(nickname, userId)
                        }
                    }
                }

                override fun onPinnedReply(postMeta: String) {
                    showPin(postMeta)
                }

                // Filters the page to one user's posts or back to all posts, keeping the given
                // post as reference.
                override fun onBlockUser(userOnly: Boolean, userId: String, postId: String) {
                    val view = webView ?: return
                    val script = if (userOnly) {
                        "postHandler.showUserOnly($userId, '$postId')"
                    } else {
                        "postHandler.showAll('$postId')"
                    }
                    view.evaluateOnUiThread(script)
                }

                // Opens the profile screen, with this fragment passed to setFragmentFrom as the
                // origin.
                override fun onUserProfileRequested(userId: String) {
                    getMasterActivity()?.setFragmentFrom(
                        this@ThreadPageFragment,
                        ProfileFragment.newInstance(userId)
                    )
                }

                // onPostStatusChanged and onQuoteReplyVoted send the same callback to the page and
                // differ only in the second argument, false here and true for votes made on a
                // quote reply.
                override fun onPostStatusChanged(threadId: String, postId: String, likeCount: Int, dislikeCount: Int, voteBalance: Int) {
                    webView?.evaluateOnUiThread(
                        "APP.upvote_downvote_callback('$postId',false,$likeCount,$dislikeCount,$voteBalance)"
                    )
                }

                override fun onPostClicked(msg: String) {
                    showMessage(msg)
                }

                // Swipe-back is disabled while a quote is shown; onQuotesCleared turns it back on
                // through updateSwipeGesture.
                override fun onQuoteShown(quoteView: QuoteView) {
                    CoroutineScope(Dispatchers.Main).launch {
                        getSwipeBackLayout().setEnableGesture(false)
                    }
                }

                override fun onQuoteReplyVoted(threadId: String, postId: String, likeCount: Int, dislikeCount: Int, voteBalance: Int) {
                    webView?.evaluateOnUiThread(
                        "APP.upvote_downvote_callback('$postId',true,$likeCount,$dislikeCount,$voteBalance)"
                    )
                }

                // Removes the whole stack from the drawer, so the next displayQuote creates a new
                // one, and restores swipe-back from the setting.
                override fun onQuotesCleared() {
                    CoroutineScope(Dispatchers.Main).launch {
                        drawerLayout.removeView(quoteController)
                        updateSwipeGesture()
                    }
                }

                // Opens ReportFragment for the post. userId must be numeric, and a page of
                // "undefined" from the script is left out of the arguments.
                override fun onPostPageRequested(postId: String, userId: String, page: String) {
                    val reportFragment = ReportFragment()
                    val bundle = Bundle()
                    bundle.putInt("thread_id", getThread()!!.thread_id)
                    bundle.putString("post_id", postId)
                    bundle.putInt("user_id", userId.toInt())
                    if (page != "undefined") {
                        bundle.putInt("page", page.toInt())
                    }
                    reportFragment.arguments = bundle
                    reportFragment.show(childFragmentManager, "ReportFragment")
                }

                // Asks the stack to lay out again on the main thread and logs which quote was
                // viewed.
                override fun onQuoteBackgrounded(quoteView: QuoteView) {
                    CoroutineScope(Dispatchers.Main).launch {
                        quoteController?.requestLayout()
                    }
                    AppController.logger.logQuoteView(quoteView.threadId, quoteView.postId, quoteView.stackId)
                }

                // Updates only the toolbar vote counts, on the main thread, and only while the
                // fragment is attached.
                override fun onLikeStateChanged(response: LikeJson, votedThread: Thread, isLike: Boolean, likeCount: Int, dislikeCount: Int) {
                    if (activity != null) {
                        CoroutineScope(Dispatchers.Main).launch {
                            binding.navLikeTxt?.text = votedThread.like_count.toString()
                            binding.navDislikeTxt?.text = votedThread.dislike_count.toString()
                        }
                    }
                }

                override fun onImageTapped(imgUrl: String) {
                    showImage(imgUrl)
                }

                // Opens the quoted thread in the view-pager screen when setting_viewpager is on,
                // and in this screen otherwise; the query string is passed on.
                override fun onQuoteRequested(threadId: String, postId: String, page: Int) {
                    if (AppSettings.getBoolean("setting_viewpager", false)) {
                        getMasterActivity()?.switchFragmentTo(
                            ThreadPageFragment2.newInstance(threadId.toInt(), page, postId, queryString = queryString)
                        )
                    } else {
                        getMasterActivity()?.switchFragmentTo(
                            newInstance(threadId.toInt(), page, postId, queryString = queryString)
                        )
                    }
                }

                // Replying requires login and a verified account; the composer gets the quoted
                // post, the thread's author and categories, and the current page.
                override fun onQuoteReply(threadId: String, postId: String, msgNum: String, quoteMsg: String) {
                    if (Utils.checkLogin(getMasterActivity()!!)) {
                        if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                            getMasterActivity()?.promptVerification()
                        } else {
                            getMasterActivity()?.setFragmentFrom(
                                this@ThreadPageFragment,
                                CreatePostFragment.newInstance(
                                    CreatePostFragment.REPLY,
                                    threadId.toInt(),
                                    postId,
                                    msgNum.toInt(),
                                    quoteMsg,
                                    getThread()!!.user.user_id,
                                    getThread()!!.cat_id,
                                    getThread()!!.sub_cat_id,
                                    title = getThread()!!.title,
                                    page = getCurrentPage()
                                )
                            )
                        }
                    }
                }

                override fun onSharePost(postJSON: String, postId: String, page: String, postNumber: String) {
                    sharePost(postJSON, postId, page, postNumber)
                }
            }
            // Created with the callback above and tagged so that the lookup at the top finds it
            // next time.
            val view = QuoteStackView(requireContext(), getMasterActivity()!!, callback)
            quoteController = view
            view.tag = "quoteViewController"
            CoroutineScope(Dispatchers.Main).launch {
                drawerLayout.addView(view)
            }
        }
        // Both steps are launched on the main dispatcher from the same thread, so the stack is
        // added before the quote loads into it; the thread must not be null here.
        CoroutineScope(Dispatchers.Main).launch {
            (quoteController as QuoteStackView).loadQuoteView(threadId, postId, isShowRelatedReply, thread!!)
        }
    }

    /**
     * Goes through the same bridge method the page uses, so login and verification checks apply to
     * the toolbar button too.
     */
    private fun onLikeClick(view: View?) {
        AppController.logger.logUIClick(AnalyticsTracker.ClickOrigin.ThreadStraight, AnalyticsTracker.ClickWidget.Like)
        val current = thread ?: return
        jsBridge?.like_thread(current.thread_id.toString())
    }

    private fun onDislikeClick(view: View?) {
        AppController.logger.logUIClick(AnalyticsTracker.ClickOrigin.ThreadStraight, AnalyticsTracker.ClickWidget.Dislike)
        val current = thread ?: return
        jsBridge?.dislike_thread(current.thread_id.toString())
    }

    /**
     * Fetches the thread's images over the network on the calling thread, so it must run off the
     * UI thread; showImage runs it inside launchIo.
     */
    private fun loadImageList() {
        if (isDetached) {
            return
        }
        if (images == null && thread != null && context != null) {
            val json = ThreadApi(requireContext()).fetchMedia(thread!!.thread_id, AppSettings.getBoolean("setting_parseimage_gallery", false))
            // Only success value 1 stores the list; any other result shows an error on the UI
            // thread and images stays null.
            if (json.success == 1) {
                images = json.response.images
            } else {
                context?.runOnUiThread2(ShowErrorMessageAction(json))
            }
        }
    }

    /**
     * Skipped in hot-sort mode and while the WebView scrolls; otherwise the page answers by
     * calling setLastRead.
     */
    private fun requestLastRead() {
        if (!childThreadMode) {
            val view = webView ?: return
            if (view.isScrolling()) {
                return
            }
            webView?.evaluateOnUiThread("postHandler.getLastRead()")
        }
    }

    private fun setupBottomNavButtons() {
        binding.bottomNav?.post { buildBottomNav() }
    }

    /**
     * Clears the bar and adds six equal-width items (width 0, weight 1, height -1 for
     * match-parent), then attaches handlers by view id. It returns early with no activity.
     */
    private fun buildBottomNav() {
        if (getMasterActivity() == null) {
            return
        }
        binding.bottomNav.removeAllViews()
        val params = LinearLayout.LayoutParams(0, -1, 1.0f)
        binding.bottomNav.addView(createBottomNavItem(GALLERY_ID, R.drawable.ic_gallery, "圖片模式"), params)
        val bookmarkIcon = if (thread != null && thread!!.is_bookmarked) {
            R.drawable.ic_star_fill
        } else {
            R.drawable.ic_star_outline
        }
        // The first icon uses the thread's bookmark flag; updateThreadView may correct it after
        // fresh data arrives.
        binding.bottomNav.addView(createBottomNavItem(BOOKMARK_ID, bookmarkIcon, "賣飛佛"), params)
        binding.bottomNav.addView(createBottomNavItem(REPLY_ID, R.drawable.ic_reply_new, "回覆"), params)
        binding.bottomNav.addView(createBottomNavItem(TRENDING_ID, R.drawable.ic_trending_up, "熱門排序"), params)
        binding.bottomNav.addView(createBottomNavItem(SHARE_ID, R.drawable.ic_share, "分享"), params)
        binding.bottomNav.addView(createBottomNavItem(SCROLL_BOTTOM_ID, R.drawable.ic_down_scroll, "跳至最底"), params)
        if (thread != null) {
            if (AppSettings.isShortcut(thread!!.thread_id)) {
                binding.navPinImage.setColorFilter(AppController.getColor2(R.color.theme_yellow))
            }
        }
        findView(binding.bottomNav, REPLY_ID).setOnClickListener { onReplyClick(it) }
        findView(binding.bottomNav, GALLERY_ID).setOnClickListener { onGalleryClick(it) }
        findView(binding.bottomNav, BOOKMARK_ID).setOnClickListener { onBookmarkClick(it) }
        findView(binding.bottomNav, TRENDING_ID).setOnClickListener { onSortClick(it) }
        findView(binding.bottomNav, SHARE_ID).setOnClickListener { onShareClick(it) }
        findView(binding.bottomNav, SCROLL_BOTTOM_ID).setOnClickListener { onScrollBottomClick(it) }
        findView(binding.bottomNav, SCROLL_BOTTOM_ID).setOnLongClickListener { onScrollBottomLongClick(it) }
    }

    /**
     * Requires login and a verified account, clears media screens, then opens the reply composer
     * with the thread's author, using "0" when none is known.
     */
    private fun onReplyClick(view: View?) {
        if (thread == null) {
            return
        }
        if (Utils.checkLogin(getMasterActivity()!!)) {
            if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                getMasterActivity()?.promptVerification()
            } else {
                getMasterActivity()?.clearMediaFragments()
                val activity = getMasterActivity()
                if (activity != null) {
                    val mode = CreatePostFragment.REPLY
                    val replyThreadId = thread?.thread_id
                    val userId = thread?.user?.user_id ?: "0"
                    val title = thread!!.title
                    val threadCatId = thread!!.cat_id
                    val threadSubCatId = thread!!.sub_cat_id
                    activity.setFragmentFrom(
                        this,
                        CreatePostFragment.newInstance(
                            mode,
                            replyThreadId,
                            authorId = userId,
                            catId = threadCatId,
                            subCatId = threadSubCatId,
                            title = title
                        )
                    )
                }
            }
        }
    }

    private fun onGalleryClick(view: View?) {
        if (thread == null) {
            return
        }
        showImage()
    }

    /**
     * Changes the flag and icon at once, before the background action runs, so the star reflects
     * the tap immediately.
     */
    private fun onBookmarkClick(view: View?) {
        AppController.logger.logUIClick(AnalyticsTracker.ClickOrigin.ThreadStraight, AnalyticsTracker.ClickWidget.Bookmark)
        val current = thread ?: return
        if (current.is_bookmarked) {
            thread!!.is_bookmarked = false
            view!!.setNavItem(R.drawable.ic_star_border_white_24dp)
            launchIo(UnbookmarkAction(this))
        } else {
            thread?.is_bookmarked = true
            view!!.setNavItem(R.drawable.ic_star_white_24dp)
            launchIo(ToggleBookmarkAction(this, view))
        }
    }

    /**
     * Toggles hot-sort mode. Entering saves the page and shows page 1; leaving restores the saved
     * page, for example page 4 to page 1 and back to page 4. Both cases reload with no target
     * post.
     */
    private fun onSortClick(view: View?) {
        if (thread == null) {
            return
        }
        childThreadMode = !childThreadMode
        if (childThreadMode) {
            view!!.setNavItem(isHighColor = true)
            savedPage = page
            page = 1
            AppController.logger.logHotSort(thread!!.title, thread!!.thread_id)
        } else {
            view!!.setNavItem(isHighColor = false)
            page = savedPage
        }
        loadPost()
    }

    /**
     * Sharing happens only while the page drawer is hidden; the text is title, short URL and a
     * fixed signature, and the share is logged.
     */
    private fun onShareClick(view: View?) {
        if (thread == null) {
            return
        }
        if (binding.drawerLayout != null) {
            if (!binding.drawerLayout.isDrawerVisible(5)) {
                val url = Utils.getShorternWebBaseUrl() + thread!!.thread_id
                val activity = getMasterActivity()
                if (activity != null) {
                    activity.shareText(
                        thread!!.title + "\n" + url + "\n- 分享自 Talkboard 討論區",
                        "分享 - " + thread!!.thread_id
                    )
                }
                shareThread()
            }
        }
    }

    /**
     * Animates the scroll to the body height reported by the WebView over 500 ms.
     */
    private fun onScrollBottomClick(view: View?) {
        AppController.logger.logUIClick(AnalyticsTracker.ClickOrigin.ThreadStraight, AnalyticsTracker.ClickWidget.ScrollToBottom)
        if (thread == null) {
            return
        }
        val current = webView
        if (current != null) {
            ObjectAnimator.ofInt(current, "scrollY", webView!!.scrollY, webView!!.getBodyHeight())
                .setDuration(500L)
                .start()
        }
    }

    /**
     * Long press opens the page drawer when the setting is "page_menu" (the default) and acts like
     * the teleport button otherwise; it always consumes the event.
     */
    private fun onScrollBottomLongClick(view: View?): Boolean {
        if (thread != null) {
            val openMenu = AppSettings.getString("setting_scroll_to_bottom_long_press_behavior", "page_menu") == "page_menu"
            if (openMenu) {
                binding.drawerLayout?.openDrawer(5)
            } else {
                binding.navTeleport?.performClick()
            }
        }
        return true
    }

    /**
     * Connects the page drawer to the toolbar and keeps swipe-back off while the drawer is open or
     * moving, so the two gestures do not compete.
     */
    private fun setupDrawer() {
        val toggle = object : DrawerToggle(
            requireActivity(),
            binding.drawerLayout,
            binding.toolbar,
            R.string.page_drawer_open,
            R.string.page_drawer_close
        ) {
            private var opened = false

            // Opening the drawer also asks the page for the last-read post, so the position is
            // saved.
            override fun onDrawerOpened(drawerView: View) {
                AppController.logger.logUIClick(AnalyticsTracker.ClickOrigin.ThreadStraight, AnalyticsTracker.ClickWidget.PageMenu)
                opened = true
                refreshRunnable.run()
                if (swipeBackEnabled) {
                    if (fromIntent) {
                        getMasterActivity()?.getSwipeLayout()?.setEnableGesture(false)
                    } else {
                        getSwipeBackLayout().setEnableGesture(false)
                    }
                }
                super.onDrawerOpened(drawerView)
            }

            override fun onDrawerClosed(drawerView: View) {
                opened = false
                if (swipeBackEnabled) {
                    if (fromIntent) {
                        getMasterActivity()?.getSwipeLayout()?.setEnableGesture(true)
                    } else {
                        getSwipeBackLayout().setEnableGesture(true)
                    }
                }
                super.onDrawerClosed(drawerView)
            }

            // For states other than 1 and 2 the gesture follows whether the drawer is open; for
            // those two it is disabled.
            override fun onDrawerStateChanged(newState: Int) {
                super.onDrawerStateChanged(newState)
                if (swipeBackEnabled) {
                    if (newState != 1 && newState != 2) {
                        getSwipeBackLayout().setEnableGesture(!opened)
                    } else if (fromIntent) {
                        getMasterActivity()?.getSwipeLayout()?.setEnableGesture(false)
                    } else {
                        getSwipeBackLayout().setEnableGesture(false)
                    }
                }
            }
        }
        toggle.isDrawerIndicatorEnabled = false
        binding.drawerLayout.addDrawerListener(toggle)
        binding.drawerLayout.setScrimColor(0x50000000)
        toggle.syncState()
        // With the indicator off, the toolbar's navigation button acts as back.
        toggle.setToolbarNavigationClickListener { getMasterActivity()?.onBackPressed() }
        // The right edge is draggable over half the screen width, for example 540 px on a 1080 px
        // screen.
        binding.drawerLayout.rightDragger.setEdgeSize((AppController.getScreenWidth() * 0.5).toInt())
        binding.drawerLayout.rightDragger.setEdgeTrackingEnabled(5)
    }

    private fun onNavigateUpClick(view: View?) {
        activity?.onBackPressed()
    }

    /**
     * Creates a WebView on the application context, puts it in the container and loads the current
     * page. jsBridge must already exist, so this works only after onActivityCreated.
     */
    internal fun initWebView() {
        webViewContainer?.removeAllViews()
        val view = WebView(requireActivity().applicationContext)
        webView = view
        webViewContainer?.addView(view)
        if (webView == null) {
            showFragmentToast("載入失敗")
            getMasterActivity()?.onBackPressed()
            return
        }
        if (context != null) {
            webView?.setBackgroundColor(0)
        }
        val scrollFlags = AppSettings.getBoolean("setting_scrollflags", false)
        webView?.setNestEnable(scrollFlags)
        if (!scrollFlags) {
            // Keep the content clear of the bottom navigation bar
            if (webView?.layoutParams is ViewGroup.MarginLayoutParams) {
                (webView?.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, 0, Utils.dp2px(104))
                webView?.requestLayout()
            }
        }
        webView?.setFragment(this)
        webView?.translationY = 0.0f
        // The page reaches JsBridge through the global name "android".
        webView?.addJavascriptInterface(jsBridge!!, "android")
        registerForContextMenu(webView!!)
        // Link interception is on unless the developer setting for straight post loading is set.
        webView?.webViewClient = ThreadWebViewClient(
            requireContext(),
            !AppSettings.getBoolean("DEV_CUST_LOADPOST_STRAIGHT", false)
        )
        // Pull-to-refresh at the end of the page: progress arms isScrollEnd at 1.0, cancel disarms
        // it, and trigger rebuilds the view only when armed.
        webView?.setPullToRefreshCallback(object : WebView.PullToRefreshListener {
            override fun onCancel() {
                context?.runOnUiThread2 { isScrollEnd = false }
            }

            override fun onProgress(progress: Double, ready: Boolean) {
                // When not armed and the content height is unchanged, the update is skipped.
                if (!isScrollEnd && webView!!.contentHeight == contentHeight) {
                    return
                }
                context?.runOnUiThread2 {
                    isScrollEnd = progress >= 1.0
                    contentHeight = webView?.contentHeight ?: 0
                }
            }

            override fun onTrigger() {
                if (!isScrollEnd) {
                    return
                }
                context?.runOnUiThread2 { setupThreadView() }
            }
        })
        // Child-thread gesture: on trigger it reloads with childThreadId, which
        // enable_child_thread_controller sets.
        webView?.setChildThreadToggleCallback(object : WebView.ChildThreadToggleListener {
            override fun onCancel() {
                CoroutineScope(Dispatchers.Main).launch { childToggleReady = false }
            }

            override fun onProgress(progress: Double, ready: Boolean) {
                context?.runOnUiThread2 { childToggleReady = progress >= 1.0 }
            }

            override fun onTrigger() {
                context?.runOnUiThread2 { childToggleReady = false }
                reloadPage(childThreadId.toInt())
            }
        })
        // Beyond page 1 the WebView handles the pull-to-refresh gesture itself.
        if (page > 1) {
            webView?.setShouldInterceptPullToRefresh(true)
        }
        // Loads with the saved last-read post and post number as scroll targets.
        loadPost(lastRead, postNumber)
    }

    /**
     * Parses the post JSON; user_nickname, user_gender and bbcode must be present, or getString
     * throws.
     */
    private fun sharePost(postJson: String, postId: String, page: String, postNumber: String) {
        val json = JSONObject(postJson)
        val activity = getMasterActivity()
        if (activity != null) {
            activity.showShareDialog(
                thread,
                page,
                postNumber,
                postId,
                json.getString("user_nickname"),
                json.getString("user_gender"),
                json.getString("bbcode"),
                this
            )
        }
    }

    /**
     * Applies the swipe-back setting to whichever swipe layout fromIntent selects.
     */
    private fun updateSwipeGesture() {
        if (fromIntent) {
            getMasterActivity()?.getSwipeLayout()?.setEnableGesture(swipeBackEnabled)
        } else {
            getSwipeBackLayout().setEnableGesture(swipeBackEnabled)
        }
    }

    /**
     * Opens a new-post composer in the thread's category with msg as content; unverified users are
     * asked to verify first.
     */
    private fun showMessage(msg: String) {
        if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
            getMasterActivity()?.promptVerification()
        } else {
            val activity = getMasterActivity()
            if (activity != null) {
                val mode = CreatePostFragment.NEW_POST
                val title = thread!!.title
                activity.setFragmentFrom(
                    this,
                    CreatePostFragment.newInstance(mode, catId = thread!!.cat_id, content = msg, title = title)
                )
            }
        }
    }

    fun logThreadView() {
        if (thread == null) {
            return
        }
        threadViewed = true
        AppController.logger.logThreadView(thread!!.title, thread!!.thread_id)
    }

    fun shareThread() {
        if (thread == null) {
            return
        }
        AppController.logger.logShareThread(thread!!.title, thread!!.thread_id)
    }

    fun setPage(page: Int) {
        this.page = page
    }

    fun setThread(thread: Thread?) {
        this.thread = thread
    }

    /**
     * Applies the activity's header image as background only when a bitmap and root view exist and
     * it was not applied yet; bars get a translucent style, dark under theme 43.
     */
    fun applyBackgroundPublic() {
        if (getMasterActivity()?.headerBitmap != null && !backgroundApplied && rootView != null) {
            applyBackgroundOrientation()
            val imageView: ImageView = rootView!!.findViewById(R.id.baseBackgroundImageView)
            imageView.setImageDrawable(BitmapDrawable(resources, getMasterActivity()?.headerBitmap))
            val background = if (Utils.getUsingTheme() == 43) {
                R.drawable.action_bar_translucent_dark
            } else {
                R.drawable.action_bar_translucent_light
            }
            rootView!!.findViewById<AppBarLayout>(R.id.barLayout).setBackgroundResource(background)
            rootView!!.findViewById<LinearLayout>(R.id.bottom_nav).setBackgroundResource(background)
            backgroundApplied = true
        }
    }

    /**
     * Shows the spinner, fetches the image list in the background if needed, then opens
     * ImageOpenTask on the UI thread with the URL (empty by default). The flag is cleared before
     * the task is posted.
     */
    fun showImage(imageUrl: String = "") {
        if (!imageRequested) {
            imageRequested = true
            context?.runOnUiThread2 {
                binding.progressBar?.visibility = View.VISIBLE
            }
            launchIo {
                loadImageList()
                imageRequested = false
                context?.runOnUiThread2(ImageOpenTask(this@ThreadPageFragment, imageUrl))
            }
        }
    }

    /**
     * Maps the 1-based page to list position newPage - 1 (page 4 is position 3), refreshes the
     * positions involved, scrolls there and stores the page. Values of 0 or less are ignored.
     */
    fun selectPage(newPage: Int) {
        if (newPage > 0 && !isRemoving && !isDetached) {
            if (binding.pageList != null) {
                val adapter = binding.pageList.adapter
                if (adapter != null) {
                    adapter.notifyItemChanged(
                        (binding.pageList.adapter as PageAdapter).selectPage(newPage - 1)
                    )
                }
                binding.pageList.adapter?.notifyItemChanged(newPage - 1)
                binding.pageList.scrollToPosition(newPage - 1)
                page = newPage
            }
        }
    }

    /**
     * Only adds the tint when the thread is a shortcut; removal is handled by
     * onDeleteShortcutConfirmed.
     */
    fun updateShortcutIcon() {
        try {
            if (thread != null) {
                if (AppSettings.isShortcut(thread!!.thread_id)) {
                    binding.navPinImage.setColorFilter(AppController.getColor2(R.color.theme_yellow))
                }
            }
        } catch (e: Exception) {
            AppController.crashlytics?.recordException(e)
        }
    }

    /**
     * Can be called from any thread; the visibility change is posted to the UI thread.
     */
    fun setLoading(show: Boolean) {
        if (activity != null) {
            context?.runOnUiThread2 {
                binding.progressBar?.visibility = if (show) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Sets up the screen in order: toolbar and swipe-back, argument fields, drawer and bridge,
     * then setupThreadView, which needs the bridge and thread id, and finally the result
     * listeners.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupToolbar(binding.toolbar)
        onViewCreatedHook()
        swipeBackEnabled = AppSettings.getBoolean("setting_swipeback", true)
        // The swipe gesture setting is applied 100 ms later on the current looper.
        Handler(Looper.myLooper()!!).postDelayed({ updateSwipeGesture() }, 100L)
        // Keep the bottom bar moving together with the collapsing app bar
        (binding.toolbar.parent as AppBarLayout).addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                try {
                    // verticalOffset is 0 or negative as the app bar collapses, so the bar moves
                    // down by the same amount; an offset of -56 gives a translation of 56.
                    binding.bottomNav.translationY = verticalOffset.toFloat() * -1
                } catch (e: Exception) {
                    AppController.crashlytics?.recordException(e)
                }
            }
        )
        if (requireArguments().containsKey(ARGS_FROM_INTENT) && requireArguments().getBoolean(ARGS_FROM_INTENT)) {
            fromIntent = true
        }
        queryString = requireArguments().getString(ARGS_QUERY_STRING, "")
        refererUrl = requireArguments().getString(ARGS_REFERER_URL, "")
        refererOrigin = requireArguments().getString(ARGS_REFERER_ORIGIN, "")
        setupDrawer()
        jsBridge = JsBridge()
        // A thread id key, when present, overrides the id of a parcelled thread.
        if (requireArguments().containsKey(ARGS_THREAD)) {
            threadId = requireArguments().getParcelable<Thread>(ARGS_THREAD)!!.thread_id
        }
        if (requireArguments().containsKey(ARGS_THREAD_ID)) {
            threadId = requireArguments().getInt(ARGS_THREAD_ID)
        }
        if (requireArguments().containsKey(ARGS_POST_NUMBER)) {
            postNumber = requireArguments().getInt(ARGS_POST_NUMBER)
        }
        page = requireArguments().getInt(ARGS_PAGE, 1)
        var postId = ""
        if (requireArguments().containsKey(ARGS_POST_ID)) {
            val value: CharSequence? = requireArguments().getString(ARGS_POST_ID)
            if (value != null && value.length != 0) {
                postId = requireArguments().getString(ARGS_POST_ID)!!
            }
        }
        // The post id from the arguments becomes the first last-read target passed to loadPost.
        lastRead = postId
        originalPage = page
        lastPage = originalPage
        setupThreadView()
        registerResultListeners()
    }

    /**
     * Runs after the toolbar is set up: a tap scrolls to top, and the thread menu is inflated and
     * themed item by item.
     */
    override fun onViewCreatedHook() {
        binding.toolbar.setOnClickListener { onToolbarClicked(it) }
        binding.toolbar.inflateMenu(R.menu.menu_thread)
        if (binding.toolbar.menu != null) {
            val size = binding.toolbar.menu.size()
            for (i in 0 until size) {
                Utils.setThemedElements(requireContext(), binding.toolbar.menu.getItem(i))
            }
        }
        binding.toolbar.setOnMenuItemClickListener { onMenuItemClicked(it) }
    }

    /**
     * Tells the page which video element was closed, on the main thread.
     */
    fun onVideoClose(elementId: String) {
        try {
            CoroutineScope(Dispatchers.Main).launch {
                webView?.evaluateOnUiThread("APP.onVideoClose('$elementId')")
            }
        } catch (e: Exception) {
            AppController.crashlytics?.recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Under theme 42 the back and overflow icons and the titles are dark (#222222); otherwise the
     * icons are white.
     */
    override fun setupToolbar(toolbar: Toolbar) {
        this.toolbar = toolbar
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        val navigationIcon = toolbar.navigationIcon!!
        val iconColor = if (Utils.getUsingTheme() == 42) Color.parseColor("#222222") else Color.parseColor("#FFFFFF")
        navigationIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
        toolbar.overflowIcon!!.setColorFilter(
            if (Utils.getUsingTheme() == 42) Color.parseColor("#222222") else Color.parseColor("#FFFFFF"),
            PorterDuff.Mode.SRC_IN
        )
        if (Utils.getUsingTheme() == 42) {
            toolbar.setTitleTextColor(Color.parseColor("#222222"))
            val toolbarTitle: TextView? = this.toolbar?.findViewById(R.id.toolbarTitle)
            toolbarTitle?.setTextColor(Color.parseColor("#222222"))
        }
        toolbar.setNavigationOnClickListener { onNavigateUpClick(it) }
        val parent = toolbar.parent
        if (parent != null) {
            // Theming of the app bar is skipped when a header image is in use; a toolbar inside a
            // FrameLayout with id toolbar_container themes that container's parent app bar.
            if (getMasterActivity()?.headerBitmap == null) {
                if (parent is AppBarLayout) {
                    Utils.setThemedElements(requireContext(), parent)
                } else if (parent is FrameLayout) {
                    // The toolbar may sit in a container inside the app bar
                    if (parent.id == R.id.toolbar_container) {
                        Utils.setThemedElements(requireContext(), parent.parent as AppBarLayout)
                    }
                }
            }
        }
    }

    /**
     * Back first saves the read position, then closes an open drawer, then dismisses the top
     * quote; only when none applies is it passed to the parent. Before the view exists it returns
     * false.
     */
    override fun handleBackNavigation(): Boolean {
        refreshRunnable.run()
        if (!this::binding.isInitialized) {
            return false
        }
        if (binding.drawerLayout != null) {
            if (binding.drawerLayout.isDrawerOpen(5)) {
                binding.drawerLayout.closeDrawer(5)
                return true
            }
        }
        if (binding.drawerLayout != null) {
            val quoteStack = binding.drawerLayout.findViewWithTag<QuoteStackView>("quoteViewController")
            if (quoteStack != null) {
                quoteStack.dismissTopForegroundQuote()
                return true
            }
        }
        return super.handleBackNavigation()
    }

    fun getCurrentPage(): Int {
        return page
    }

    fun getImages(): ArrayList<*>? {
        return images
    }

    /**
     * Inflates the binding and wraps its root in the swipe-back layout; that wrapper becomes
     * rootView, where the WebView container and background views are looked up.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ThreadBinding.inflate(inflater)
        val view = attachToSwipeBackLayout(binding.root)
        rootView = view
        webViewContainer = view!!.findViewById(R.id.webViewContainer)
        applyBackgroundPublic()
        return rootView
    }

    override fun setToolbarTitle(title: String) {
        binding.toolbarTitle?.text = title
        super.setToolbarTitle(title)
    }

    /**
     * Releases the activity link and thread and destroys any remaining WebView; destroyWebView
     * does nothing if onDestroyView already ran.
     */
    override fun onDestroy() {
        setMasterActivity(null)
        thread = null
        rootView = null
        destroyWebView()
        super.onDestroy()
    }

    fun getThread(): Thread? {
        return thread
    }

    /**
     * Destroys the WebView and drops view-bound references, including the bridge and loaded pages,
     * so a new view starts from onActivityCreated again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        destroyWebView()
        webViewContainer = null
        backgroundApplied = false
        jsBridge = null
        thread = null
        pages = null
        pendingThread = null
    }

    fun isChildThreadMode(): Boolean {
        return childThreadMode
    }

    /**
     * Asks the page for the last-read post when leaving, so the position is saved.
     */
    override fun onPause() {
        super.onPause()
        refreshRunnable.run()
        resumeState = STATE_HIDDEN
    }

    /**
     * Long press on the WebView is ignored while pulling or within 1000 ms after a pull gesture
     * ended. Images open the image menu and http or https links open a link sheet; other types and
     * schemes get no menu.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val current = webView
        if (current != null) {
            if (current.isPulling()) {
                return
            }
            // Ignore long presses right after a pull gesture
            if (System.currentTimeMillis() - current.mLastPullGestureDismissTimeStamp < 1000L) {
                return
            }
        }
        val result = webView?.hitTestResult
        if (result != null) {
            if (result.type == android.webkit.WebView.HitTestResult.IMAGE_TYPE ||
                result.type == android.webkit.WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
            ) {
                // The image menu runs on the main thread and re-checks activity, WebView and
                // scrolling first, because the state may change before it starts.
                CoroutineScope(Dispatchers.Main).launch {
                    if (getMasterActivity() == null || webView == null) {
                        return@launch
                    }
                    if (webView!!.isScrolling()) {
                        return@launch
                    }
                    try {
                        val imageUrl = ImageShareHelper.getImageUrl(webView!!, result)
                        val activity = getMasterActivity()!!
                        // Falls back to threadId when no thread is loaded, but the title still
                        // requires a thread; exceptions are printed only.
                        val currentThreadId = getThread()?.thread_id ?: threadId!!
                        ImageShareHelper.showImageMenu(activity, imageUrl, currentThreadId, getThread()!!.title.clearMatches())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else if (result.type == android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                val uri = Uri.parse(result.extra)
                if (uri.scheme == "http" || uri.scheme == "https") {
                    // Offers open in browser, copy to clipboard and share for the link; the dark
                    // style is used unless the dialog style is the light one.
                    val builder = BottomSheet.Builder(requireActivity(), AppController.getBottomSheetStyle())
                        .setTitle("網頁選單")
                        .setSheet(R.menu.menu_browser_link)
                        .setListener(object : BottomSheetListener {
                            override fun onSheetItemSelected(sheet: BottomSheet, item: MenuItem) {
                                when (item.itemId) {
                                    R.id.browser -> openUrl(getMasterActivity(), uri.toString())
                                    R.id.copy -> {
                                        (context!!.getSystemService("clipboard") as ClipboardManager)
                                            .setPrimaryClip(ClipData.newPlainText("Talkboard", uri.toString()))
                                    }
                                    R.id.share -> getMasterActivity()?.shareText(uri.toString())
                                }
                            }

                            override fun onSheetDismissed(sheet: BottomSheet, dismissEvent: Int) {
                            }

                            override fun onSheetShown(sheet: BottomSheet) {
                            }
                        })
                    if (AppController.getDialogStyle() != R.style.DialogLight) {
                        builder.dark()
                    }
                    builder.show()
                }
            }
        }
    }

    /**
     * The slideshow result either opens a page and post (action 27017) or reopens the gallery
     * (action 27018), then restores the activity's fragment state. A posted reply rebuilds the
     * thread view.
     */
    fun registerResultListeners() {
        setFragmentResultListener("SlideShowFragment") { _, payload ->
            val action = payload.getInt("action")
            if (action == 27017) {
                navigateToPost(payload.getString("post_id")!!, payload.getInt("page"))
            } else if (action == 27018) {
                showImage()
            }
            getMasterActivity()?.onResumeFragmentState()
        }
        setFragmentResultListener(CreatePostFragment.RESULT_KEY) { _, _ ->
            if (activity != null && !requireActivity().isFinishing) {
                context?.runOnUiThread2 { setupThreadView() }
            }
        }
    }

    /**
     * Restores the recent-apps entry for this thread when the screen returns.
     */
    override fun onResume() {
        super.onResume()
        resumeState = STATE_SHOWN
        if (thread != null) {
            updateTaskDescription()
        }
    }

    /**
     * Leaves hot-sort mode if needed, resets its icon, points all three page fields at the new
     * page and loads it with the post as target.
     */
    fun navigateToPost(postId: String, newPage: Int) {
        if (childThreadMode) {
            childThreadMode = false
            findView(binding.bottomNav, TRENDING_ID).setNavItem(isHighColor = false)
        }
        page = newPage
        originalPage = newPage
        lastPage = newPage
        loadPost(postId)
    }

    /**
     * Builds the page URL, for example thread 123, page 2 and query "a=1" gives
     * ".../thread/123/page/2/?a=1", and loads it with a Referer header when one was passed in.
     */
    fun loadPost(postId: String = "", postNumber: Int = -1) {
        postIdParam = postId
        this.postNumber = postNumber
        val url = "https://talkboard.example/thread/" + threadId + "/page/" + page + "/" +
            (if (queryString.length > 0) "?" + queryString else "")
        // In the developer straight-load mode the URL held in AppController.sessionId is loaded
        // instead, and a blank value shows a toast with nothing loaded.
        if (AppSettings.getBoolean("DEV_CUST_LOADPOST_STRAIGHT", false)) {
            if (!AppController.sessionId.isBlank()) {
                webView?.loadUrl(AppController.sessionId + (if (queryString.length > 0) "?" + queryString else ""))
                return
            }
            showFragmentToast("*post.html URL is empty*")
            return
        }
        referrerUrl = url
        val headers: MutableMap<String, String> = HashMap()
        if (refererUrl.length > 0) {
            headers["Referer"] = Regex("[\\u0000\\r\\n]").replace(refererUrl, "")
        }
        webView?.loadUrl(url, headers)
    }

    /** Ends a text selection in the page (the configuration changed under it). */
    fun resetTextSelection() {
        webView?.clearFocus()
    }

    fun updateBackgroundScale() {
        applyBackgroundOrientation()
    }

    /**
     * postMeta is inserted into the script as a JavaScript expression, not as a quoted string.
     */
    fun showPin(postMeta: String) {
        webView?.evaluateOnUiThread("APP.show_pin($postMeta);")
    }

    /**
     * When interceptLinks is true, every navigation is handed to openUrl and cancelled in the
     * WebView; when false, the WebView loads it itself.
     */
    private inner class ThreadWebViewClient(
        private val clientContext: Context,
        private val interceptLinks: Boolean
    ) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: android.webkit.WebView, request: WebResourceRequest): Boolean {
            if (!interceptLinks) {
                return false
            }
            openUrl(clientContext, request.url.toString())
            return true
        }
    }

    private data class RequestCommand(
        private val thread_id: String,
        private val page: String,
        private val url: String
    )

    inner class JsBridge {
        /**
         * Records the request, shows the spinner, disarms pull-to-refresh and starts
         * ThreadPageLoader in the background.
         */
        private fun refreshThread(threadId: String, page: String, url: String) {
            lastRequest = RequestCommand(threadId, page, url)
            setLoading(true)
            context?.runOnUiThread2 { isScrollEnd = false }
            launchIo(ThreadPageLoader(threadId, page, this@ThreadPageFragment, url))
        }

        private fun fetchPost(threadId: String, postId: String, url: String) {
            setLoading(true)
            launchIo(PostFetcher(this@ThreadPageFragment, threadId, postId, url))
        }

        /**
         * With a URL, the confirm button opens it only for http or https; without one, this falls
         * through to the two-argument alert.
         */
        @JavascriptInterface
        fun alert(title: String, message: String, url: String?) {
            if (url != null && url.length != 0) {
                activity?.runOnUiThread {
                    AlertDialog.Builder(activity!!, AppController.getDialogStyle())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("確定") { _, _ ->
                            if (url.startsWith("http://") || url.startsWith("https://")) {
                                openUrl(activity, url)
                            }
                        }
                        .setNegativeButton("取消") { _, _ -> }
                        .show()
                }
                return
            }
            alert(title, message)
        }

        @JavascriptInterface
        fun bbCodeCallback(msg: String) {
            if (bbCodeWaiting) {
                bbCodeWaiting = false
                showMessage(msg)
            }
        }

        /**
         * Opens the page drawer from the main thread through OpenDrawerCoroutine.
         */
        @JavascriptInterface
        @SuppressLint("RtlHardcoded")
        fun changePage() {
            CoroutineScope(Dispatchers.Main).launch {
                OpenDrawerCoroutine(this@ThreadPageFragment).open()
            }
        }

        /**
         * Replaces this screen with page 1 of the given thread, keeping the query string.
         */
        @JavascriptInterface
        fun changeThread(thread_id: String) {
            context?.runOnUiThread2 {
                getMasterActivity()?.switchFragmentTo(newInstance(thread_id.toInt(), 1, queryString = queryString))
            }
        }

        @JavascriptInterface
        fun createChildThread() {
            if (Utils.checkLogin(getMasterActivity()!!)) {
                launchIo(QuoteThreadAction(this@ThreadPageFragment))
            }
        }

        /**
         * Malformed request JSON, including a missing url or callbackKey, is caught here and
         * recorded instead of reaching the page.
         */
        @JavascriptInterface
        fun custom_request(data: String) {
            Utils.log("custom_request-> param->$data")
            try {
                handleCustomRequest(data)
            } catch (e: Exception) {
                AppController.crashlytics?.recordException(e)
                e.printStackTrace()
            }
        }

        @JavascriptInterface
        fun disappear_user(user_id: String, nickname: String) {
            CoroutineScope(Dispatchers.Main).launch {
                showBlockUserDialog(nickname, user_id)
            }
        }

        /**
         * With an activity and a login the dislike is sent in the background, unless the account
         * is unverified. Otherwise the page gets the callback with placeholder 'x' values.
         */
        @JavascriptInterface
        fun dislike_thread(thread_id: String) {
            if (getMasterActivity() != null) {
                if (Utils.checkLogin(getMasterActivity()!!)) {
                    if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                        getMasterActivity()?.promptVerification()
                        return
                    }
                    launchIo(LikeThreadAction(this@ThreadPageFragment, thread_id))
                    return
                }
            }
            webView?.evaluateOnUiThread("APP.like_dislike_callback('x','x','x')")
        }

        @JavascriptInterface
        fun displayQuote(threadId: String, postId: String, isShowRelatedReply: String) {
            this@ThreadPageFragment.displayQuote(threadId, postId, isShowRelatedReply)
        }

        /**
         * The key sent by the page is echoed back to Requester.onSuccessResponse with the config
         * JSON; the config is built on the bridge thread and the script call is posted to the
         * view.
         */
        @JavascriptInterface
        fun documentFinishLoad(key: String) {
            val view = webView
            if (view != null) {
                val config = buildWebConfig()
                view.post { view.evaluateOnUiThread("Requester.onSuccessResponse('$key', $config)") }
            }
        }

        /**
         * Same flow as upvote_reply with VoteThreadAction; without a login the page gets a
         * placeholder vote callback.
         */
        @JavascriptInterface
        fun downvote_reply(thread_id: String, post_id: String) {
            if (Utils.checkLogin(getMasterActivity()!!)) {
                if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                    getMasterActivity()?.promptVerification()
                } else {
                    launchIo(VoteThreadAction(this@ThreadPageFragment, thread_id, post_id))
                }
            } else {
                webView?.evaluateOnUiThread("APP.upvote_downvote_callback('x',false,'x','x','x')")
            }
        }

        /**
         * Stores the target thread and turns the child-thread pull gesture on or off, on the UI
         * thread.
         */
        @JavascriptInterface
        fun enable_child_thread_controller(enabled: Boolean, thread_id: String) {
            context?.runOnUiThread2 {
                childThreadId = if (enabled) thread_id else ""
                webView?.setShouldInterceptChildThreadToggle(enabled)
            }
        }

        @JavascriptInterface
        fun get_post(thread_id: String, post_id: String, url: String) {
            try {
                fetchPost(thread_id, post_id, url)
            } catch (e: Exception) {
                AppController.crashlytics?.recordException(e)
                setLoading(false)
            }
        }

        @JavascriptInterface
        fun growl(msg: String) {
            showFragmentToast(msg)
        }

        /**
         * Uses the loaded thread's id and title when available, and otherwise threadId with an
         * empty title.
         */
        @JavascriptInterface
        fun image_action(image_url: String) {
            CoroutineScope(Dispatchers.Main).launch {
                val activity = getMasterActivity() ?: return@launch
                ImageShareHelper.showImageMenu(activity, image_url, getThread()?.thread_id ?: threadId!!, (getThread()?.title ?: "").clearMatches())
            }
        }

        @JavascriptInterface
        fun like_thread(thread_id: String) {
            if (getMasterActivity() != null) {
                if (Utils.checkLogin(getMasterActivity()!!)) {
                    if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                        getMasterActivity()?.promptVerification()
                        return
                    }
                    launchIo(LikeThreadTask(this@ThreadPageFragment, thread_id))
                    return
                }
            }
            webView?.evaluateOnUiThread("APP.like_dislike_callback('x','x','x')")
        }

        /**
         * Expects JSON with "url" and "callbackKey". "headers" is optional and copied as strings,
         * and the presence of "post" makes the request a non-GET with that object as body; the
         * response is reported under callbackKey by FetchRequestTask.
         */
        fun handleCustomRequest(data: String) {
            val json = JSONObject(data)
            val url = json.getString("url")
            val isGet = !json.has("post")
            val callbackKey = json.getString("callbackKey")
            val headers = HashMap<String, String>()
            if (json.has("headers")) {
                val headersJson = json.getJSONObject("headers")
                val iterator = headersJson.keys()
                while (iterator.hasNext()) {
                    val name = iterator.next()
                    val value = headersJson.getString(name)
                    headers[name] = value
                }
            }
            launchIo(FetchRequestTask(isGet, url, headers, json.optJSONObject("post"), this@ThreadPageFragment, callbackKey))
        }

        @JavascriptInterface
        fun open_player(data: String) {
            Utils.log("open_player-> $data")
            try {
                context?.runOnUiThread2(EmbedMediaCallback(data, this@ThreadPageFragment))
            } catch (e: Exception) {
                AppController.crashlytics?.recordException(e)
                e.printStackTrace()
            }
        }

        /**
         * Records a read for the category under today's date in yyyy-MM-dd form, only after
         * updateMetaData has supplied a category.
         */
        @JavascriptInterface
        fun post_log() {
            if (catId != -1) {
                val date = SimpleDateFormat("yyyy-MM-dd").format(Date())
                launchIo(ReadHistoryTask(catId, subCatId, date))
            }
        }

        /**
         * refresh and request both go to refreshThread and hide the spinner if starting the load
         * throws.
         */
        @JavascriptInterface
        fun refresh(thread_id: String, page: String, url: String) {
            try {
                refreshThread(thread_id, page, url)
            } catch (e: Exception) {
                AppController.crashlytics?.recordException(e)
                setLoading(false)
            }
        }

        @JavascriptInterface
        fun remove_pin_post(thread_id: String) {
            CoroutineScope(Dispatchers.Main).launch {
                unpinDialogCoroutine(this@ThreadPageFragment, thread_id)
            }
        }

        @JavascriptInterface
        fun reply(thread_id: String, post_id: String, msg_num: String, quote_msg: String) {
            if (Utils.checkLogin(getMasterActivity()!!)) {
                if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                    getMasterActivity()?.promptVerification()
                } else {
                    getMasterActivity()?.setFragmentFrom(
                        this@ThreadPageFragment,
                        CreatePostFragment.newInstance(
                            CreatePostFragment.REPLY,
                            thread_id.toInt(),
                            post_id,
                            msg_num.toInt(),
                            quote_msg,
                            getThread()!!.user.user_id,
                            getThread()!!.cat_id,
                            getThread()!!.sub_cat_id,
                            title = getThread()!!.title,
                            page = getCurrentPage()
                        )
                    )
                }
            }
        }

        @JavascriptInterface
        fun request(thread_id: String, page: String, url: String) {
            try {
                refreshThread(thread_id, page, url)
            } catch (e: Exception) {
                AppController.crashlytics?.recordException(e)
                setLoading(false)
            }
        }

        @JavascriptInterface
        fun setCurrentPage(page: String) {
            context?.runOnUiThread2 {
                selectPage(page.toInt())
            }
        }

        /**
         * Called by the page in answer to postHandler.getLastRead; it stores the post id and saves
         * the history row at once.
         */
        @JavascriptInterface
        fun setLastRead(post_id: String) {
            Utils.omfg("pid->$post_id")
            lastRead = post_id
            saveReadStatus()
        }

        /**
         * Shares the post with the page, id and number stored by the last user_profile call.
         */
        @JavascriptInterface
        fun share_post(postObj: String) {
            sharePost(postObj, sharePostId, sharePage, sharePostNumber)
        }

        /**
         * Timing "0" shows the ad overlay now on the UI thread; any other timing stores it as the
         * pending slot. type must be numeric.
         */
        @JavascriptInterface
        fun showInterstitialAd(type: String, adUnit: String, targeting: String, timing: String) {
            Utils.log("invoke-> type->$type, targeting->$targeting, adUnit->$adUnit, timing->$timing")
            if (timing == "0") {
                context?.runOnUiThread2 { getMasterActivity()?.popFullscreenAdOverlay(type.toInt(), targeting, adUnit) }
            } else {
                getMasterActivity()?.setPendingAdSlot(type.toInt(), targeting, adUnit)
            }
        }

        @JavascriptInterface
        fun show_image(image_url: String) {
            showImage(image_url)
        }

        /**
         * Each key is applied only when present; display_vote changes the loaded thread, if any.
         */
        @JavascriptInterface
        fun updateMetaData(json: String) {
            val jsonObject = JSONObject(json)
            if (jsonObject.has("cat_id")) {
                catId = jsonObject.getInt("cat_id")
            }
            if (jsonObject.has("sub_cat_id")) {
                subCatId = jsonObject.getInt("sub_cat_id")
            }
            if (jsonObject.has("display_vote")) {
                getThread()?.display_vote = jsonObject.getBoolean("display_vote")
            }
        }

        @JavascriptInterface
        fun upvote_reply(thread_id: String, post_id: String) {
            if (Utils.checkLogin(getMasterActivity()!!)) {
                if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                    getMasterActivity()?.promptVerification()
                } else {
                    launchIo(VoteTask(this@ThreadPageFragment, thread_id, post_id))
                }
            } else {
                webView?.evaluateOnUiThread("APP.upvote_downvote_callback('x',false,'x','x','x')")
            }
        }

        /**
         * Stores the post's share data before showing the profile sheet, so share_post can use it
         * later.
         */
        @JavascriptInterface
        fun user_profile(
            post_id: String,
            user_id: String,
            nickname: String,
            isBlocked: Boolean,
            isFollowing: Boolean,
            page: String,
            post_number: String
        ) {
            CoroutineScope(Dispatchers.Main).launch {
                sharePage = page
                sharePostId = post_id
                sharePostNumber = post_number
                showProfileCoroutine(nickname, user_id, isBlocked, isFollowing, post_number, this@ThreadPageFragment, post_id, page)
            }
        }

        @JavascriptInterface
        fun alert(title: String, message: String) {
            activity?.runOnUiThread {
                AlertDialog.Builder(activity!!, AppController.getDialogStyle())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("確定") { _, _ -> }
                    .show()
            }
        }

        @JavascriptInterface
        fun enable_refresh(enabled: Boolean) {
        }

        @JavascriptInterface
        fun stop_refresh(stopped: Boolean) {
        }
    }

    /**
     * The ARGS keys are shared by newInstance and onActivityCreated; the numeric ids are view ids
     * for the bottom bar items.
     */
    companion object {
        val ARGS_THREAD = "args_thread"
        val ARGS_THREAD_ID = "args_thread_id"
        val ARGS_PAGE = "args_page"
        val ARGS_POST_ID = "args_post_id"
        val ARGS_POST_NUMBER = "args_post_number"
        val ARGS_FROM_INTENT = "args_from_intent"
        val ARGS_QUERY_STRING = "args_query_string"
        val ARGS_REFERER_URL = "args_referer_url"
        val ARGS_REFERER_ORIGIN = "args_referer_origin"
        private val GALLERY_ID = 103931
        val BOOKMARK_ID = 103934
        private val REPLY_ID = 103935
        private val TRENDING_ID = 103936
        private val SHARE_ID = 103937
        private val SCROLL_BOTTOM_ID = 103938
        private val EXTRA_NAV_ID = 103939
        private val REQUEST_CODE = 18479
        private val BUNDLE_POST_ID = "bundle_post_id"
        private val BUNDLE_PAGE = "bundle_page"
        private val STATE_SHOWN = 1
        private val STATE_HIDDEN = 2

        fun getWebView(fragment: ThreadPageFragment) = fragment.webView

        /**
         * Starts at a post number. Leaving it at -1 means no jump, because buildWebConfig sends
         * post_num only for values above zero.
         */
        fun newInstance(
            threadId: Int,
            page: Int,
            postNumber: Int = -1,
            fromIntent: Boolean = false,
            queryString: String,
            refererURL: String = "",
            refererOrigin: String = ""
        ): ThreadPageFragment {
            val fragment = ThreadPageFragment()
            val bundle = Bundle()
            bundle.putInt(ARGS_THREAD_ID, threadId)
            bundle.putInt(ARGS_PAGE, page)
            bundle.putInt(ARGS_POST_NUMBER, postNumber)
            bundle.putBoolean(ARGS_FROM_INTENT, fromIntent)
            bundle.putString(ARGS_QUERY_STRING, queryString)
            bundle.putString(ARGS_REFERER_URL, refererURL)
            bundle.putString(ARGS_REFERER_ORIGIN, refererOrigin)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Starts at a post id; null is stored as an empty string, which onActivityCreated treats
         * as no post.
         */
        fun newInstance(
            threadId: Int,
            page: Int,
            postId: String?,
            fromIntent: Boolean = false,
            queryString: String,
            refererURL: String = "",
            refererOrigin: String = ""
        ): ThreadPageFragment {
            val fragment = ThreadPageFragment()
            val bundle = Bundle()
            bundle.putInt(ARGS_THREAD_ID, threadId)
            bundle.putInt(ARGS_PAGE, page)
            if (postId == null) {
                bundle.putString(ARGS_POST_ID, "")
            } else {
                bundle.putString(ARGS_POST_ID, postId)
            }
            bundle.putBoolean(ARGS_FROM_INTENT, fromIntent)
            bundle.putString(ARGS_QUERY_STRING, queryString)
            bundle.putString(ARGS_REFERER_URL, refererURL)
            bundle.putString(ARGS_REFERER_ORIGIN, refererOrigin)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Passes the whole thread as a parcelable and no thread id key, so onActivityCreated takes
         * the id from the parcelled thread.
         */
        fun newInstance(
            mThread: Thread,
            page: Int,
            postId: String?,
            fromIntent: Boolean = false,
            queryString: String,
            refererURL: String = "",
            refererOrigin: String = ""
        ): ThreadPageFragment {
            val fragment = ThreadPageFragment()
            val bundle = Bundle()
            bundle.putParcelable(ARGS_THREAD, mThread)
            bundle.putInt(ARGS_PAGE, page)
            if (postId == null) {
                bundle.putString(ARGS_POST_ID, "")
            } else {
                bundle.putString(ARGS_POST_ID, postId)
            }
            bundle.putBoolean(ARGS_FROM_INTENT, fromIntent)
            bundle.putString(ARGS_QUERY_STRING, queryString)
            bundle.putString(ARGS_REFERER_URL, refererURL)
            bundle.putString(ARGS_REFERER_ORIGIN, refererOrigin)
            fragment.arguments = bundle
            return fragment
        }
    }
}
