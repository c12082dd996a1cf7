/*
 * Shows a paged list of the user's notifications from the notification API, with pull-to-refresh,
 * loading more as the list scrolls, and a delete mode. onActivityCreated sets up the toolbar,
 * RecyclerView, adapter and listeners, then starts the first fetch. loadNotifications fetches on
 * an IO coroutine and posts the results to the UI thread into the shared notifications list that
 * the adapter reads. The page, loading and noMoreData fields are shared by loadNotifications and
 * loadMoreIfNeeded, so one fetch runs at a time and paging stops after an empty page. Tapping an
 * item either deletes it (delete mode) or marks it read and opens the related thread, quote view
 * or session screen.
 */
package com.galteren.app.activity

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.databinding.NotificationBinding
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.adapter.NotificationListAdapter
import com.galteren.app.api.MeApi
import com.galteren.app.createIntent
import com.galteren.app.fragment.preference.NotificationPreferenceFragment
import com.galteren.app.launchIo
import com.galteren.app.obj.DBHistory
import com.galteren.app.obj.LastRead
import com.galteren.app.obj.Notification
import com.galteren.app.obj.Thread
import com.galteren.app.runOnUiThread2
import com.galteren.app.showToastSafely
import com.galteren.app.utils.AppSettings
import com.galteren.app.vibrateShort
import com.galteren.app.views.ToolbarFragment

class NotificationFragment : ToolbarFragment() {
    /**
     * Backing list handed to the adapter; it is changed only in UI-thread callbacks, and each
     * change is followed by an adapter notify call.
     */
    private val notifications = ArrayList<Notification>()
    private lateinit var binding: NotificationBinding
    /**
     * Toggled from the toolbar; it decides which menu items show and whether a tap deletes an item
     * or opens it.
     */
    private var deleteMode = false
    lateinit var adapter: NotificationListAdapter
    /**
     * Next page to request: starts at 1, goes up after each non-empty page, and goes back to 1 on
     * a reset.
     */
    var page = 1
    var noMoreData = false
    var loading = false
    lateinit var layoutManager: LinearLayoutManager

    /**
     * Returns a LastRead only when the stored history is a DBHistory; any other result, including
     * null, gives null.
     */
    private fun loadLastRead(thread_id: Int): LastRead? {
        val lastRead = Utils.getLastRead(thread_id)
        return (lastRead as? DBHistory)?.let {
            LastRead(it.page.toInt(), it.last_read, it.reply)
        }
    }

    /**
     * In delete mode only "done" and "delete all" show; outside it only "delete" shows. It runs
     * after each mode change so the menu matches deleteMode.
     */
    override fun onViewResumedHook() {
        with(binding.toolbar) {
            if (menu != null) {
                menu.apply {
                    findItem(R.id.action_delete_done)!!.isVisible = deleteMode
                    findItem(R.id.action_delete_all)!!.isVisible = deleteMode
                    findItem(R.id.action_delete)!!.isVisible = !deleteMode
                }
            }
        }
    }

    override fun onViewCreatedHook() {
        binding.toolbar.inflateMenu(R.menu.menu_notification)

        binding.toolbar.menu?.let {
            // Themes each inflated menu item one by one.
            for (i in 0 until it.size()) Utils.setThemedElements(context!!, it.getItem(i)) // apply color
        }
        // Sets the initial item visibility for deleteMode false.
        onViewResumedHook()



        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item?.itemId) {
                R.id.action_delete -> {
                    deleteMode = true
                    onViewResumedHook()
                }

                R.id.action_delete_done -> {
                    deleteMode = false
                    onViewResumedHook()
                }

                // The clear request runs in the background, and the screen is closed at once
                // without waiting for it to finish.
                R.id.action_delete_all -> {
                    AlertDialog.Builder(masterActivity!!, AppController.dialogStyle)
                        .setTitle("刪除記錄")
                        .setMessage("確定刪除所有記錄?")
                        .setPositiveButton("全部刪除") { _, _ ->
                            launchIo {
                                MeApi.NotificationApi(context).clearNotifications()
                            }
                            masterActivity?.onBackPressed()
                        }
                        .setNegativeButton("不了") { _, _ ->

                        }
                        .show()
                }

                R.id.action_notify_setting -> {
                    masterActivity?.let {
                        it.showFragment(NotificationPreferenceFragment.newInstance("通知設定"))
                    }
                }
            }
            // Handled outside the when. All items are marked read, then the list reloads from page
            // 1 on the UI thread once the request returns.
            if (item?.itemId == R.id.all_done) {
                launchIo {
                    MeApi.NotificationApi(context).markAllNotificationsRead()
                    context?.runOnUiThread2 {
                        loadNotifications(true)
                    }
                }
            }
            // Every click is reported as consumed.
            true
        }
    }

    private fun loadNotifications(reset: Boolean = false) {
        // Drops the call while a fetch is running, so a refresh requested during a load is
        // ignored.
        if (loading) return
        if (reset) {
            page = 1
            noMoreData = false
        }
        loading = true
        launchIo {
            val json = MeApi.NotificationApi(context).getNotifications(page)
            // Example: page 1 returns 20 items, so page becomes 2. A later empty page sets
            // noMoreData, leaves page unchanged, and appends the "no_more" placeholder.
            if (json.success == 1) {
                if (json.response.notifications.isEmpty()) {
                    noMoreData = true
                }else {
                    if (json.response.notifications.size == 0) {
                        noMoreData = true
                    }
                    page++

                }
                context?.runOnUiThread2 {
                    // The list is cleared only when new data arrives, so old rows stay visible
                    // during a refresh.
                    if (reset) notifications.clear()
                    if (json.response.notifications.isEmpty()) {
                        // End-of-list placeholder; the click handler returns early on this type.
                        notifications.add(Notification("no_more"))
                    } else {
                        notifications.addAll(json.response.notifications)
                    }
                    adapter.notifyDataSetChanged()
                    binding.refreshLayout?.isRefreshing = false
                    binding.progressBar?.visibility = View.GONE
                }
            } else {
                context?.runOnUiThread2 {
                    it.showToastSafely(json.error_message)
                    binding.refreshLayout?.isRefreshing = false
                    binding.progressBar?.visibility = View.GONE
                }
            }
            // Cleared after both the success and the error branch, so a failed request does not
            // block later loads.
            loading = false
        }
    }

    private fun openThreadPage(thread: Thread, page: Int, grep: String? = null) {
        // A stored setting picks one of two thread page fragments. Both get the same arguments,
        // with grep passed as the post id.
        if (AppSettings.getBoolean2("setting_viewpager", false)) {
            masterActivity?.transitionFromTop(
                ThreadPageFragment2.newInstance(
                    mThread = thread,
                    page = page,
                    postId = grep,
                    queryString = "",
                    refererURL = "https://forum.example/notification-center",
                    refererOrigin = "notification-center"
                )
            )
        } else {
            masterActivity?.transitionFromTop(
                ThreadPageFragment.newInstance(
                    mThread = thread, page = page, postId = grep, queryString = "",
                    refererURL = "https://forum.example/notification-center",
                    refererOrigin = "notification-center"
                )
            )

        }

    }

    private fun requestNotificationPermission() {
        // Runtime notification permission applies only from API 33, and it is requested only when
        // receiving notifications is turned on. 1000 is the request code.
        if (AppSettings.isReceiveNotify() && Build.VERSION.SDK_INT >= 33) {
            if (context == null) return
            if (ContextCompat.checkSelfPermission(context!!, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                activity?.requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 1000)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Swipe-back is turned off only when the argument is present and false; when it is absent,
        // the default stays.
        arguments?.let { args ->
            if (args.containsKey("canSwipeBack")) {
                if (args.getBoolean("canSwipeBack") == false) {
                    setSwipeBackEnabled(false)
                }
            }
        }
        setupToolbar(binding.toolbar)
        onViewCreatedHook()
        binding.toolbar.title = "所有通知"
        // Opening this screen resets the stored unread notification count to zero.
        AppSettings.setNotificationCount(0)
        layoutManager = LinearLayoutManager(context)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        (binding.recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        val listFonts = AppSettings.getString2("setting_listfonts", "normal")
        adapter = NotificationListAdapter(masterActivity!!, notifications, listFonts)
        adapter.setOnNotificationClickListener(object : NotificationListAdapter.OnNotificationClickListener {
            override fun onNotificationClick(view: View, position: Int) {
                if (notifications.size == 0) return
                // The read time is set on the tapped item before any other check, including the
                // placeholder check.
                notifications[position].last_read_time = Utils.getTimeNow().toInt()
                val objNotify = notifications[position]

                if (notifications[position].type == "no_more") return
                if (deleteMode) {
                    // The server delete runs in the background, while the row is removed locally
                    // at once. Rows after it are rebound so their positions update.
                    AlertDialog.Builder(activity!!, AppController.dialogStyle)
                        .setTitle("刪除記錄")
                        .setMessage("確定刪除記錄'${objNotify.thread?.title}")
                        .setPositiveButton("刪除") { _, _ ->
                            launchIo {
                                MeApi.NotificationApi(context).clearNotifications(objNotify.type, objNotify.ref_id)
                            }
                            notifications.removeAt(position)
                            adapter.notifyItemRemoved(position)
                            adapter.notifyItemRangeChanged(position, adapter.itemCount - position)
                        }
                        .setNegativeButton("不了") { _, _ ->

                        }
                        .show()


                    return
                }

                // Outside delete mode, every real item is marked read on the server whatever its
                // type.
                launchIo {
                    MeApi.NotificationApi(context).markNotificationRead(objNotify.type, objNotify.ref_id)
                }

                when (objNotify.type) {
                    "reply",
                    "open_thread",
                    "vote_thread",
                    "following_new_thread",
                    "vote_reply",
                    "quote",
                    "new_thread" -> {

                        // These types all need a thread; without one, nothing opens.
                        val thread = objNotify.thread ?: return

                        if (objNotify.type == "quote") {
                            masterActivity?.transitionFromTop(NotificationQuoteFragment.newInstance(thread))
                        } else if (thread.last_read != null) {
                            loadLastRead(thread.thread_id)?.let {
                                if (thread.last_read!!.no_of_reply < it.no_of_reply)
                                    thread.last_read = it
                            }
                            openThreadPage(thread, thread.last_read!!.page, thread.last_read!!.post_id)
                        } else {
                            // With no server position, local history is used, and page 1 is opened
                            // when that is also missing.
                            thread.last_read = loadLastRead(thread.thread_id)
                            if (thread.last_read != null) {
                                openThreadPage(thread, thread.last_read!!.page, thread.last_read!!.post_id)
                            } else {
                                openThreadPage(thread, 1)
                            }
                        }
                        // Rebinds the row so it shows its new read state.
                        adapter.notifyItemChanged(position)
                    }

                    "new_login" -> {
                        // Logins from member-center open nothing; other new-login notices open the
                        // active sessions screen.
                        if (objNotify.source == "member-center") return
                        val activity = requireActivity()
                        activity.startActivity(createIntent(activity, ActiveSessionActivity::class.java))
                        adapter.notifyItemChanged(position)
                    }

                    else -> adapter.notifyItemChanged(position)
                }
            }
        })
        binding.recyclerView.adapter = adapter

        binding.refreshLayout.setOnRefreshListener {
            if (AppSettings.isVibrateOnRefresh()) {
                masterActivity?.vibrator?.vibrateShort()
            }
            loadNotifications(true)
        }

        // First fetch, page 1.
        loadNotifications()

        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Once an empty page has been seen, scrolling starts no more fetches.
                if (noMoreData == false) {
                    loadMoreIfNeeded()
                }
            }
        })


        requestNotificationPermission()
    }

    /**
     * Loads the next page when the last visible row is within five of the end. Example: 4 visible
     * rows, first visible 11, total 20 gives 15 >= 15, so it loads. It runs only when more than 3
     * rows are visible and no load is running.
     */
    fun loadMoreIfNeeded() {
        if (noMoreData) return
        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

        if (!loading && visibleItemCount > 3) {
            if (visibleItemCount + firstVisibleItem >= totalItemCount - 5) {
                loadNotifications()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding must exist before onActivityCreated, which uses it throughout.
        binding = NotificationBinding.inflate(inflater)
        return wrapRootView(binding.root)
    }

    companion object Factory {
        /**
         * The refresh flag is stored as canSwipeBack; false turns off swipe-back for this
         * instance.
         */
        fun newInstance(refresh: Boolean = true): NotificationFragment {

            val arg = Bundle().apply { putBoolean("canSwipeBack", refresh) }
            val fragment = NotificationFragment()
            fragment.arguments = arg
            return fragment
        }
    }
}
