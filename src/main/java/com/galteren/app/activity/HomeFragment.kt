/*
 * Builds the home screen and connects its drawer, toolbar actions, search box and shortcut bar to
 * the host activity reached through masterActivity. The category tabs sit in mainFrame under
 * TAG_TABS. The bookmark, history, read-later, following, outbox and search screens are added on
 * top of them under TAG_OVERLAY, and overlayFragment records that one fragment so back, the
 * toolbar menu and the clear action can act on it. Server lookups, deletes and notice marking run
 * through launchIo and post their view changes back through runOnUiThread2. A companion set of
 * notice ids keeps each notice from being shown twice.
 */
package com.galteren.app.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.recyclerview.widget.LinearLayoutManager
import app.databinding.MainBinding
import com.galteren.app.AppController
import com.galteren.app.Callback
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.adapter.FixedCategoryAdapter
import com.galteren.app.adapter.ShortcutAdapter
import com.galteren.app.api.MeApi
import com.galteren.app.api.ThreadApi
import com.galteren.app.createIntent
import com.galteren.app.fragment.ThreadListFragment
import com.galteren.app.fragment.TopicTabsFragment
import com.galteren.app.fragment.WebViewFragment
import com.galteren.app.launchIo
import com.galteren.app.obj.Category
import com.galteren.app.obj.LastRead
import com.galteren.app.obj.ShortCut
import com.galteren.app.obj.Thread
import com.galteren.app.obj.json.PropertyNotice
import com.galteren.app.obj.json.PropertyNoticeButton
import com.galteren.app.openUrl
import com.galteren.app.runOnUiThread2
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.DrawerToggle
import com.galteren.app.views.MaterialSearchView
import com.galteren.app.views.ToolbarFragment

/**
 * The home screen: a drawer with the category menu and the account, notification, settings, theme
 * and game buttons; the shortcut bar of saved threads; the category tabs in mainFrame, with
 * bookmarks, history, read-later and search shown over them; and the server's notices.
 */
class MainActivity : ToolbarFragment() {

    /**
     * View binding of the main layout, inflated in onCreateView without being attached to the
     * container.
     */
    lateinit var binding: MainBinding
    /**
     * Backing list shared with each ShortcutAdapter built in refreshLists. LoadShortCutAction
     * refills it on the UI thread, and a long-click removal drops one entry before refreshLists
     * rebuilds the adapter.
     */
    val threadList = ArrayList<Thread>()
    var threadAdapter: ShortcutAdapter? = null
    /**
     * The fragment added over the tabs, or null while the tabs are in view. Only showOverlay sets
     * it and clearOverlayFragment resets it. Back handling, updateToolbarMenu and ClearDataAction
     * read it.
     */
    var overlayFragment: Fragment? = null
        private set
    /**
     * Flipped by the delete-mode menu item and reset to false whenever the overlay is cleared, so
     * each newly opened list starts outside delete mode.
     */
    var isDeleteMode = false
        private set
    private var menuAdapter: FixedCategoryAdapter? = null
    private var refreshing = false
    /**
     * The category last shown in the tabs. The new-post action passes its cat_id, which is null
     * until a category has been shown.
     */
    private var currentCategory: Category? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = MainBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = binding.toolbar
        Utils.setThemedElements(requireContext(), binding.mainAppbar)
        setupDrawer()
        setupNavButtons()
        setupSearch()
        buildToolbarMenu()
        binding.shortcutBar.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // Runs only on a fresh start. After recreation the child fragment manager restores the
        // tabs itself, and replacing them here would throw away their state. The first menu item
        // that carries a category is opened; if no item has one, mainFrame stays empty.
        if (savedInstanceState == null) {
            masterActivity?.menuItems?.firstOrNull { it.category != null }?.category?.let { showCategory(it) }
        }
        refreshLists()
        registerFragmentResultListeners()
        showNotices()
        val activateUrl = arguments?.getString(ARG_URL)
        if (!activateUrl.isNullOrEmpty()) {
            // The link is removed from the arguments before the page opens. A recreated fragment
            // gets the same arguments back, so without the removal it would open the activation
            // page again.
            arguments?.remove(ARG_URL)
            masterActivity?.addPopUpFragment(WebViewFragment.newInstance("Forum", activateUrl, true, false))
        }
        masterActivity?.checkInAppUpdate()
    }

    private fun setupDrawer() {
        // With no host activity the drawer is not set up at all, and menuAdapter stays null.
        val host = masterActivity ?: return
        val toggle = DrawerToggle(host, binding.drawerLayout, binding.toolbar, R.string.page_drawer_open, R.string.page_drawer_close)
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        // Menu items are built from propertyJson here only when the host has none yet and the
        // property data has arrived.
        if (host.menuItems.isEmpty() && host.propertyJson != null) host.buildMenuItems()
        val adapter = FixedCategoryAdapter(host, host.menuItems)
        adapter.setOnCardClickListener(object : FixedCategoryAdapter.FixedCategoryClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Items without a category do nothing and leave the drawer open.
                val category = host.menuItems[position].category ?: return
                binding.drawerLayout.closeDrawer(Gravity.LEFT)
                showCategory(category)
            }

            override fun onItemLongClick(view: View, position: Int) {}
        })
        binding.newMenu.layoutManager = LinearLayoutManager(host)
        binding.newMenu.adapter = adapter
        menuAdapter = adapter
    }

    private fun setupNavButtons() {
        binding.navAccount.setOnClickListener {
            // checkLogin decides whether the account page opens.
            if (Utils.checkLogin(masterActivity!!)) masterActivity?.switchFragmentTo(AccountSettingsFragment())
        }
        // A long-click listener must return whether it consumed the event. Here it is consumed,
        // after the logout prompt, only for a logged-in user, so for a guest the default handling
        // goes on.
        binding.navAccount.setOnLongClickListener {
            if (Utils.isUser()) confirmLogout()
            Utils.isUser()
        }
        binding.navNotify.setOnClickListener {
            if (Utils.checkLogin(masterActivity!!)) masterActivity?.switchFragmentTo(NotificationFragment.newInstance())
        }
        binding.navSettings.setOnClickListener {
            masterActivity?.startActivityForResult(createIntent(requireContext(), NewSettingActivity::class.java), 13577)
        }
        binding.navTheme.setOnClickListener {
            // Stores the opposite of the current theme: "light" writes theme_dark as true and any
            // other value writes false. The activity is then recreated so the whole screen is
            // redrawn, and each tap switches between the two themes.
            AppSettings.sharedPreferencesEditor.putBoolean("theme_dark", AppController.theme == "light").apply()
            AppController.applyTheme()
            masterActivity?.recreate()
        }
        binding.navGame.setOnClickListener {
            startActivity(createIntent(requireContext(), FullScreenGameActivity::class.java))
        }
        // Both shortcuts are visible when their setting has never been stored.
        binding.navTheme.visibility = if (AppSettings.getBoolean2("toggle_theme_shortcut", true)) View.VISIBLE else View.GONE
        binding.navGame.visibility = if (AppSettings.getBoolean2("toggle_game_center_shortcut", true)) View.VISIBLE else View.GONE
        binding.navGameDot.visibility = View.GONE
        binding.navSettingsDot.visibility = View.GONE
    }

    private fun setupSearch() {
        binding.searchView.setHint("搜尋主題")
        binding.searchView.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // A blank query returns false and leaves the search bar open.
                if (query.isNullOrBlank()) return false
                binding.searchView.closeSearch()
                // Search results are shown over the tabs like the lists, so back returns to the
                // category.
                showOverlay(TopicTabsFragment.newSearchInstance(query, -1, -1, false), "搜尋: $query")
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean = false
        })
    }

    /** The toolbar's actions; the delete-mode and clear actions show only over a local list. */
    private fun buildToolbarMenu() {
        val menu = binding.toolbar.menu
        // Clearing first keeps the menu free of duplicate items if this ever runs again on the
        // same toolbar.
        menu.clear()
        menu.add(Menu.NONE, MENU_NEW_POST, Menu.NONE, "發表主題").setOnMenuItemClickListener {
            if (Utils.checkLogin(masterActivity!!)) {
                // The editor opens in the current category, or with no category id before any
                // category has been shown.
                masterActivity?.switchFragmentTo(CreatePostFragment.newInstance(CreatePostFragment.NEW_POST, catId = currentCategory?.cat_id))
            }
            true
        }
        menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, "搜尋").setOnMenuItemClickListener {
            binding.searchView.showSearch(true)
            true
        }
        menu.add(Menu.NONE, MENU_BOOKMARKS, Menu.NONE, "留名").setOnMenuItemClickListener {
            showListOverlay(ThreadListFragment.MODE_BOOKMARKS, "留名") // a guest's are the local ones
            true
        }
        menu.add(Menu.NONE, MENU_HISTORY, Menu.NONE, "紀錄").setOnMenuItemClickListener {
            showListOverlay(ThreadListFragment.MODE_HISTORY, "紀錄")
            true
        }
        menu.add(Menu.NONE, MENU_READ_LATER, Menu.NONE, "稍後再看").setOnMenuItemClickListener {
            showListOverlay(ThreadListFragment.MODE_READ_LATER, "稍後再看")
            true
        }
        menu.add(Menu.NONE, MENU_FOLLOWING, Menu.NONE, "追蹤").setOnMenuItemClickListener {
            // Only following and the outbox ask for a login. Bookmarks, history and read-later
            // also open for guests.
            if (Utils.checkLogin(masterActivity!!)) showListOverlay(ThreadListFragment.MODE_FOLLOWING, "追蹤")
            true
        }
        menu.add(Menu.NONE, MENU_OUTBOX, Menu.NONE, "發文紀錄").setOnMenuItemClickListener {
            // The outbox opens as a tab set rather than a single ThreadListFragment, so
            // updateToolbarMenu hides delete and clear while it is shown.
            if (Utils.checkLogin(masterActivity!!)) showOverlay(TopicTabsFragment.newInstanceForUser(ThreadListFragment.MODE_OUTBOX), "發文紀錄")
            true
        }
        menu.add(Menu.NONE, MENU_DELETE_MODE, Menu.NONE, "刪除模式").setOnMenuItemClickListener {
            // The item is checkable, so its tick mirrors isDeleteMode.
            isDeleteMode = !isDeleteMode
            it.isChecked = isDeleteMode
            true
        }.setCheckable(true)
        menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, "全部清除").setOnMenuItemClickListener {
            confirmClearData()
            true
        }
        // Run once here so that delete and clear start hidden, since no overlay exists yet.
        updateToolbarMenu()
    }

    private fun updateToolbarMenu() {
        val overlay = overlayFragment
        // Read from the arguments: the list sets its mode only once it is created.
        val mode = (overlay as? ThreadListFragment)?.arguments?.getInt(ThreadListFragment.ARG_MODE)
        // Only the three local lists get delete and clear. Any other overlay, or none at all,
        // gives a null or different mode and hides both items.
        val local = mode == ThreadListFragment.MODE_BOOKMARKS || mode == ThreadListFragment.MODE_HISTORY || mode == ThreadListFragment.MODE_READ_LATER
        // isChecked is set again here because clearOverlayFragment resets isDeleteMode without
        // touching the menu item.
        binding.toolbar.menu.findItem(MENU_DELETE_MODE)?.apply { isVisible = local; isChecked = isDeleteMode }
        binding.toolbar.menu.findItem(MENU_CLEAR)?.isVisible = local
    }

    private fun showCategory(category: Category) {
        // Any overlay is removed first so the new category is not left hidden under it.
        clearOverlayFragment()
        currentCategory = category
        // replace drops the previous tabs. commitAllowingStateLoss lets a drawer click commit even
        // after state has been saved, at the cost of the change being lost if the activity is
        // later restored from that state.
        childFragmentManager.beginTransaction()
            .replace(R.id.mainFrame, TopicTabsFragment.newInstanceForCategory(category), TAG_TABS)
            .commitAllowingStateLoss()
        setToolbarTitle(category.name)
    }

    private fun showListOverlay(mode: Int, title: String) {
        showOverlay(ThreadListFragment.newUserInstance(mode), title)
    }

    private fun showOverlay(fragment: Fragment, title: String) {
        // Only one overlay exists at a time: the old one is removed before the new one is added.
        // add rather than replace keeps the tabs alive underneath.
        clearOverlayFragment()
        overlayFragment = fragment
        childFragmentManager.beginTransaction().add(R.id.mainFrame, fragment, TAG_OVERLAY).commitAllowingStateLoss()
        setToolbarTitle(title)
        // Runs after overlayFragment is set so the menu sees the new list's mode.
        updateToolbarMenu()
    }

    fun clearOverlayFragment() {
        // Does nothing when no overlay is shown, which lets back handling fall through to the base
        // class.
        val overlay = overlayFragment ?: return
        // Cleared before the transaction so that updateToolbarMenu below sees no overlay.
        overlayFragment = null
        isDeleteMode = false
        // The remove transaction is skipped when this fragment is no longer added, but the fields
        // are reset either way.
        if (isAdded) childFragmentManager.beginTransaction().remove(overlay).commitAllowingStateLoss()
        (childFragmentManager.findFragmentByTag(TAG_TABS) as? TopicTabsFragment)?.let { setToolbarTitle(it.currentTitle) }
        updateToolbarMenu()
    }

    private fun confirmClearData() {
        // Clearing is confirmed first. The progress dialog cannot be cancelled and stays up until
        // ClearDataAction dismisses it on the UI thread.
        AlertDialog.Builder(requireContext(), AppController.dialogStyle)
            .setTitle("全部清除")
            .setMessage("確定清除全部記錄?")
            .setPositiveButton("清除") { _, _ ->
                val progress = AlertDialog.Builder(requireContext(), AppController.dialogStyle)
                    .setMessage("請稍候 ...")
                    .setCancelable(false)
                    .show()
                launchIo(ClearDataAction(progress))
            }
            .setNegativeButton("取消") { _, _ -> }
            .show()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(requireContext(), AppController.dialogStyle)
            .setTitle("登出")
            .setMessage("確定登出?")
            .setPositiveButton("登出") { _, _ ->
                val progress = ProgressDialog.show(requireContext(), null, "登出中 ...", true, false)
                Utils.logout(masterActivity!!, LogoutCallback(progress))
            }
            .setNegativeButton("取消") { _, _ -> }
            .show()
    }

    /** The notification count on the drawer, and the shortcut bar reloaded from the server. */
    fun refreshLists() {
        // refreshLists is public and may be called before onCreateView has set binding. In that
        // case it does nothing.
        if (!this::binding.isInitialized) return
        val count = AppSettings.getNotificationPing()
        // Counts above 99 are capped: 120 shows "99+" and 7 shows "7".
        binding.notifyCount.text = if (count > 99) "99+" else count.toString()
        // The badge shows only for a logged-in user with a count above zero.
        binding.notifyCount.visibility = if (count > 0 && Utils.isUser()) View.VISIBLE else View.GONE
        menuAdapter?.notifyDataSetChanged()
        val shortCut = AppSettings.shortCuts
        // The bar and its divider hide and show together, depending only on whether any shortcut
        // ids are saved.
        val visibility = if (shortCut.thread_id.isEmpty()) View.GONE else View.VISIBLE
        binding.shortcutBar.visibility = visibility
        binding.shortcutDivider.visibility = visibility
        // With no saved ids the list is emptied, the old adapter is told, and no request is made.
        if (shortCut.thread_id.isEmpty()) {
            threadList.clear()
            threadAdapter?.notifyDataSetChanged()
            return
        }
        // A new adapter is built on every call over the same threadList. The bar keeps the old
        // items until LoadShortCutAction replaces them.
        val adapter = ShortcutAdapter(masterActivity!!, shortCut, threadList)
        adapter.setOnCardClickListener(object : ShortcutAdapter.ShortcutClickListener {
            override fun onItemClick(view: View, position: Int) {
                val thread = threadList.getOrNull(position) ?: return
                // Opens at the last read page and post, or at page 1 when there is no read
                // position.
                masterActivity?.callViewThread(thread.thread_id, thread.last_read?.page ?: 1, thread.last_read?.post_id)
            }

            override fun onItemLongClick(view: View, position: Int) {
                val thread = threadList.getOrNull(position) ?: return
                AlertDialog.Builder(requireContext(), AppController.dialogStyle)
                    .setTitle(thread.title)
                    .setMessage("從捷徑移除?")
                    .setPositiveButton("移除") { _, _ ->
                        AppSettings.removeShortCut(thread.thread_id)
                        // The id is removed from settings and the item from the list before
                        // refreshLists runs. That call hides the bar if this was the last
                        // shortcut, and otherwise reloads the rest from the server.
                        threadList.remove(thread)
                        refreshLists()
                    }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
            }
        })
        threadAdapter = adapter
        binding.shortcutBar.adapter = adapter
        // The server lookup runs off the UI thread.
        launchIo(LoadShortCutAction(shortCut))
    }

    /** The read position kept in the local history, for a shortcut the server gave none. */
    private fun getLastReadFromListener(threadId: Int): LastRead? {
        // Returns null when the thread has no local history. The stored page is text: "3" gives
        // page 3, and anything that is not a number falls back to page 1.
        val history = Utils.getLastRead(threadId) ?: return null
        return LastRead(history.page.toIntOrNull() ?: 1, history.last_read, history.reply)
    }

    /** Listens for the editor closing after a post, which reloads the category list. */
    fun registerFragmentResultListeners() {
        // The editor's result arrives under RESULT_KEY. Only RESULT_OK refreshes the visible tab,
        // and nothing happens when the tabs fragment is missing.
        setFragmentResultListener(CreatePostFragment.RESULT_KEY) { _, result ->
            if (result.getInt("result") == Activity.RESULT_OK) {
                (childFragmentManager.findFragmentByTag(TAG_TABS) as? TopicTabsFragment)?.refreshCurrentTab()
            }
        }
    }

    /** Each notice of the property not shown yet in this run, as a dialog with its buttons. */
    fun showNotices() {
        // Returns quietly when the host, its property response or the notices are missing.
        val notices = masterActivity?.propertyJson?.response?.notices ?: return
        for (notice in notices) {
            // add returns false for an id already in the set. A notice is therefore shown once
            // even if showNotices runs again, for example after recreation.
            if (!shownNotices.add(notice.notice_id)) continue
            showNotice(notice)
        }
    }

    private fun showNotice(notice: PropertyNotice) {
        // Up to three buttons map to positive, negative and neutral, in that order. A fourth or
        // later button is not shown. With no buttons a plain OK closes the dialog. The dialog
        // cannot be cancelled, so the user must pick a button.
        val buttons = notice.button.orEmpty()
        val builder = AlertDialog.Builder(requireContext(), AppController.dialogStyle)
            .setTitle(notice.title)
            .setMessage(notice.content)
            .setCancelable(false)
        if (buttons.isEmpty()) builder.setPositiveButton("OK") { _, _ -> }
        buttons.getOrNull(0)?.let { b -> builder.setPositiveButton(b.text) { _, _ -> onNoticeButton(b, notice) } }
        buttons.getOrNull(1)?.let { b -> builder.setNegativeButton(b.text) { _, _ -> onNoticeButton(b, notice) } }
        buttons.getOrNull(2)?.let { b -> builder.setNeutralButton(b.text) { _, _ -> onNoticeButton(b, notice) } }
        builder.show()
    }

    private fun onNoticeButton(button: PropertyNoticeButton, notice: PropertyNotice) {
        // The background action runs for every button. NoticeButtonAction itself skips the server
        // call for cancel buttons.
        launchIo(NoticeButtonAction(button, notice.notice_id))
        val url = button.action.url
        // A cancel-type button opens nothing, even when it carries a URL.
        if (button.action.type != "cancel" && !url.isNullOrEmpty()) openUrl(requireContext(), url)
    }

    fun startRefreshAnimation() {
        refreshing = true
    }

    fun stopRefreshAnimation() {
        refreshing = false
    }

    override fun onViewResumedHook() {
        super.onViewResumedHook()
        (childFragmentManager.findFragmentByTag(TAG_TABS) as? TopicTabsFragment)?.let {
            // The tab title is put back only when no overlay owns the title and the tabs have a
            // title to show.
            if (overlayFragment == null && it.currentTitle.isNotEmpty()) setToolbarTitle(it.currentTitle)
        }
    }

    /** Back closes, in turn, the drawer, the search bar and the list shown over the tabs. */
    override fun handleBackNavigation(): Boolean {
        if (binding.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            binding.drawerLayout.closeDrawer(Gravity.LEFT)
            return true
        }
        if (binding.searchView.isSearchOpen) {
            binding.searchView.closeSearch()
            return true
        }
        if (overlayFragment != null) {
            clearOverlayFragment()
            return true
        }
        // None of this screen's layers was open, so the base class decides.
        return super.handleBackNavigation()
    }

    /**
     * Runs on the IO thread. Only buttons whose action type is not "cancel" mark the notice read
     * on the server.
     */
    private inner class NoticeButtonAction(private val button: PropertyNoticeButton, private val noticeId: String) : () -> Unit {
        override operator fun invoke() {
            if (button.action.type != "cancel") {
                MeApi(requireContext()).markNoticeRead(noticeId)
            }
        }
    }

    private inner class LoadShortCutAction(private val mShortCut: ShortCut) : () -> Unit {
        override operator fun invoke() {
            // The saved ids are copied into an IntArray for fetchThreadsByIds.
            val array = IntArray(mShortCut.thread_id.size)
            for (i in array.indices) {
                array[i] = mShortCut.thread_id.get(i)
            }
            // Stops without a request once the fragment has no context.
            val context = context ?: return
            if (mShortCut.thread_id.size > 0) {
                val listApiJson = ThreadApi(context).fetchThreadsByIds(array)
                // When success is anything but 1, nothing changes: the shown list and the saved
                // shortcuts stay as they were.
                if (listApiJson.success == 1) {
                    val items = ArrayList<Thread>()
                    for (i: Int in listApiJson.response.items.indices) {
                        val item = listApiJson.response.items[i]
                        // A missing read position, or one with zero replies, is replaced from
                        // local history, which may itself be null.
                        if (item.last_read == null){
                            item.last_read = getLastReadFromListener(item.thread_id)
                        } else {
                            if (item.last_read?.no_of_reply == 0){
                                item.last_read = getLastReadFromListener(item.thread_id)
                            }
                        }
                        item.readLater = Utils.getReadLater(item.thread_id)
                        item.timeString = Utils.calTime(item.last_reply_time, true)
                        // The unread count is the difference: 50 replies on the server against 42
                        // last read gives 8. It is left unset when no read position is known or
                        // nothing is new.
                        if (item.last_read != null && item.last_read?.no_of_reply!! < item.no_of_reply) {
                            item.unread_count = item.no_of_reply - item.last_read?.no_of_reply!!
                        }
                        items.add(item)
                    }
                    // Shortcut ids that the server no longer returns are removed
                    val anonClass = arrayListOf<Int>()
                    for (i: Int in mShortCut.thread_id) {
                        val isExist = listApiJson.response.items.any { it.thread_id == i }
                        if (!isExist) {
                            anonClass.add(i)
                        }
                    }
                    // Pruning touches only the saved settings. The shown list already holds just
                    // the returned threads.
                    if (anonClass.isNotEmpty()) {
                        for (i: Int in anonClass) {
                            AppSettings.removeShortCut(i)
                        }
                    }
                    // The shown list is replaced, and the adapter told, on the UI thread.
                    context.runOnUiThread2 {
                        threadList.clear()
                        threadList.addAll(items)
                        threadAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Runs on the IO thread after the user confirms, and reads the overlay's mode when it runs.
     */
    private inner class ClearDataAction(private val dialog: AlertDialog) : () -> Unit {
        override operator fun invoke() {
            // Assumes the overlay is a ThreadListFragment; other modes delete nothing but still
            // dismiss.
            val mode = (overlayFragment as ThreadListFragment).mode
            if (mode == ThreadListFragment.MODE_BOOKMARKS) {
                Utils.clear_all_bookmark()
            } else if (mode == ThreadListFragment.MODE_HISTORY) {
                // For history, a user with the super-user setting also has the server history
                // removed in a separate background task. The local history table is emptied in
                // either case.
                if (AppSettings.isSuperUserEnabled()) {
                    launchIo {
                        MeApi(context).removeHistory()
                    }
                }
                Utils.getWritableDatabase().execSQL("DELETE FROM history")
            } else if (mode == ThreadListFragment.MODE_READ_LATER) {
                Utils.getWritableDatabase().execSQL("DELETE FROM readLater")
            }
            // The dialog is dismissed and the overlay closed on the UI thread; closing the overlay
            // also resets delete mode.
            context?.runOnUiThread2 {
                dialog.dismiss()
                clearOverlayFragment()
            }
        }
    }

    inner class LogoutCallback(private val logoutDialog: ProgressDialog) : Callback {
        override public fun run() {
            // The UI work is posted through runOnUiThread2, so this callback may run on any
            // thread.
            context?.runOnUiThread2 {
                logoutDialog.dismiss()
                masterActivity?.setShouldPromptOnResume(false)
                masterActivity?.recreate()
            }
        }
    }

    companion object {
        /**
         * Argument key for the activation link, removed from the arguments once it has been used.
         */
        private const val ARG_URL = "activate_url"
        private const val TAG_TABS = "MainTabs"
        private const val TAG_OVERLAY = "MainOverlay"
        /**
         * Menu item ids. Each must be distinct because updateToolbarMenu finds items by id.
         */
        private const val MENU_SEARCH = 1
        private const val MENU_BOOKMARKS = 2
        private const val MENU_HISTORY = 3
        private const val MENU_READ_LATER = 4
        private const val MENU_DELETE_MODE = 5
        private const val MENU_CLEAR = 6
        private const val MENU_NEW_POST = 7
        private const val MENU_FOLLOWING = 8
        private const val MENU_OUTBOX = 9

        /** Notice ids already shown while the app runs. */
        private val shownNotices = HashSet<String>()

        /** activateUrl, from an activation link, opens in a web page over the home. */
        @JvmStatic
        @JvmOverloads
        fun newInstance(activateUrl: String? = null): MainActivity {
            val fragment = MainActivity()
            // A null activateUrl is stored as it is and later skipped by the isNullOrEmpty check
            // in onViewCreated.
            fragment.arguments = Bundle().apply { putString(ARG_URL, activateUrl) }
            return fragment
        }
    }
}
