/*
 * Tests the thread lists on a phone-sized screen: category paging and reload, search, bookmarks,
 * read-later, history, follows, outbox, drafts and an ad row. Top-level helpers walk the UI as a
 * user would. openCategory taps the drawer entry and waits for the current tab's list to have
 * rows. row scrolls a position into view and returns its item view. open taps a row and then
 * drives the thread page's bridge to load page 1. Each test seeds its own users, categories and
 * threads on the shared server, and clears the local SQLite tables first, because both outlive a
 * single test in this JVM. Home list screens are opened by toolbar menu ids and appear as the
 * home's overlay fragment.
 */
package com.galteren.app

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galteren.app.activity.CreatePostFragment
import com.galteren.app.activity.MainActivity
import com.galteren.app.activity.ProfileFragment
import com.galteren.app.activity.ThreadPageFragment
import com.galteren.app.fragment.ThreadListFragment
import com.galteren.app.fragment.TopicTabsFragment
import com.galteren.app.utils.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration


/**
 * The home screen is taken to be the first MainActivity among the activity's fragments.
 */
fun MasterActivity.home() = supportFragmentManager.fragments.first { it is MainActivity } as MainActivity

inline fun <reified T : Fragment> MasterActivity.shown(): T {
    // The wait is for a resumed fragment of type T. The newest one is then returned, which is the
    // last of that type in the list.
    waitUntil { supportFragmentManager.fragments.any { it is T && it.isResumed } }
    return supportFragmentManager.fragments.last { it is T } as T
}

fun TopicTabsFragment.loaded(): ThreadListFragment {
    // A list counts as loaded once the tab host's current page is a ThreadListFragment holding at
    // least one thread. A category with no threads would therefore time out here.
    waitUntil { isAdded && getCurrentFragment() is ThreadListFragment }
    return getCurrentTopicList().apply { waitUntil { threadItems.isNotEmpty() } }
}

fun ThreadListFragment.row(i: Int): View {
    // scrollToPosition only takes effect on the next layout, so the looper is idled before the
    // view holder is looked up.
    binding.topicList.scrollToPosition(i)
    idle()
    return binding.topicList.findViewHolderForAdapterPosition(i)!!.itemView
}

/** Taps the category in the home's drawer; its first tab's list, loaded. */
fun MasterActivity.openCategory(cat: Int): ThreadListFragment {
    // The drawer position comes from the category's index in menuItems.
    val pos = menuItems.indexOfFirst { it.category?.cat_id == cat }
    // The row is scrolled into view before its holder is taken, for the same reason as in row.
    home().binding.newMenu.apply { scrollToPosition(pos); idle() }.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
    idle()
    // The category's tabs are found by the MainTabs tag in the home's child fragment manager.
    return (home().childFragmentManager.findFragmentByTag("MainTabs") as TopicTabsFragment).loaded()
}

/**
 * This is the object the page registered under the name android, cast to its known type so tests
 * can call its methods directly.
 */
fun ThreadPageFragment.bridge() = shadowOf(webView!!).getJavascriptInterface("android") as ThreadPageFragment.JsBridge

/** Taps the thread's row; the page asks for page 1 through its bridge, as its script does. */
fun ThreadListFragment.open(thread: Int): ThreadPageFragment {
    // The thread's position in the list comes from threadIds, so the thread must be on a page that
    // has already loaded.
    row(threadIds.indexOf(thread)).performClick()
    val page = (activity as MasterActivity).shown<ThreadPageFragment>()
    waitUntil { page.webView != null }
    // Page script does not run under Robolectric, so the request for page 1 is made through the
    // bridge, with an empty callback key.
    page.bridge().request("$thread", "1", "")
    // getThread stays null until the page's data has arrived.
    waitUntil { page.getThread() != null }
    return page
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ThreadListTest {
    private val server = TestServer.server

    /** The app's SQLite helper outlives a test in this JVM: each test starts with no local records. */
    @Before
    fun clearLocalRecords() = listOf("history", "readLater", "draft", "favorite").forEach { Utils.getWritableDatabase().execSQL("DELETE FROM $it") }

    /**
     * Titles are read from the list's data rather than from its views, so rows that are off screen
     * count too.
     */
    private fun ThreadListFragment.titles() = threadItems.map { it.title }

    /**
     * This reads the title as drawn in the row's view, after scrolling the row into view.
     */
    private fun ThreadListFragment.title(i: Int) = row(i).findViewById<TextView>(R.id.itemTitle).text.toString()

    /** Long-clicks the row and picks the action from its bubble menu. */
    private fun ThreadListFragment.rowAction(title: String, action: String) {
        row(titles().indexOf(title)).performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's items are scanned by title, and the matching item is handed straight to the
        // click listener, as a tap on it would do.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick((0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == action })
        idle()
    }

    /**
     * The toolbar item's action is run, and the looper is idled so that the screen it opens comes
     * up.
     */
    private fun MainActivity.menu(id: Int) = binding.toolbar.menu.performIdentifierAction(id, 0).also { idle() }

    /**
     * The overlay is taken to be a thread list. Waiting for it to be added lets its view and
     * loading start.
     */
    private fun MainActivity.overlayList() = (overlayFragment as ThreadListFragment).also { waitUntil { it.isAdded } }

    /** Opens the home list of menu item [list], which holds only [title], and deletes that row in delete mode. */
    private fun MainActivity.deleteOnlyRow(list: Int, title: String) {
        menu(list)
        val rows = overlayList()
        // Waiting for exactly this one row makes sure the delete tap below hits the intended
        // thread.
        waitUntil { rows.titles() == listOf(title) }
        menu(5) // delete mode
        rows.row(0).performClick()
        tapDialog()
    }

    @Test
    fun categoryPagesAndReloads() {
        val u = server.addUser("pager@example.com", "pager123", "翻頁人")
        val cat = server.addCategory("翻頁區")
        repeat(35) { server.addThread(u, cat, "翻頁主題 $it", "內容") }
        val list = startApp().openCategory(cat)
        // There are 35 threads, but the first page holds 30, so a second page is only reached by
        // scrolling.
        waitUntil { list.threadItems.size == 30 }
        // The newest thread leads the list, so thread 34, the last one added, is row 0.
        assertEquals("翻頁主題 34", list.title(0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)) // the one-second load throttle
        // Scrolling to the last loaded row, position 29, triggers the next page, which brings the
        // total to 35.
        list.binding.topicList.scrollToPosition(29)
        waitUntil { list.threadItems.size == 35 }
        // The oldest thread, number 0, ends up at position 34.
        assertEquals("翻頁主題 0", list.title(34))
        server.addThread(u, cat, "新主題", "內容")
        // The F5 action reloads from the first page. The list drops back to 30 rows, with the
        // thread added just before it on top.
        list.rowAction("翻頁主題 0", "F5")
        waitUntil { list.threadItems.size == 30 }
        assertEquals("新主題", list.title(0))
    }

    @Test
    fun hotCategorySwitchesToItsWeeklyTab() {
        // nanoTime keeps this login name unique, because the server keeps its users across tests
        // in the JVM.
        val u = server.addUser("hot${System.nanoTime()}@example.com", "hot123", "熱門人")
        server.addThread(u, server.addCategory("熱門區"), "本週主題", "內容")
        val master = startApp()
        master.openCategory(2)
        val tabs = master.home().childFragmentManager.findFragmentByTag("MainTabs") as TopicTabsFragment
        // The test moves the pager to index 2 and expects that tab's title below.
        tabs.requireView().findViewById<ViewPager>(R.id.pager).currentItem = 2
        tabs.loaded()
        assertEquals("本週精選", tabs.currentTitle)
    }

    @Test
    fun clickActionSettingOpensTheLastPage() {
        val u = server.addUser("clicker@example.com", "clicker1", "點擊人")
        val cat = server.addCategory("點擊區")
        val t = server.addThread(u, cat, "長主題", "1")
        // One first post plus 25 replies is enough for the thread to reach a second page.
        repeat(25) { server.addReply(t, u, "回覆 $it") }
        val list = startApp().openCategory(cat)
        // commit writes the setting synchronously, before the tap reads it.
        AppSettings.edit().putString("setting_clickaction", "last").commit()
        list.row(list.threadIds.indexOf(t)).performClick()
        // With the click action set to last, a tap on the row opens the thread at its final page,
        // here page 2.
        assertEquals(2, (list.activity as MasterActivity).shown<ThreadPageFragment>().getCurrentPage())
    }

    @Test
    fun searchFromToolbarShowsMatches() {
        val u = server.addUser("finder@example.com", "finder12", "搜尋人")
        val cat = server.addCategory("搜尋區")
        // One thread matches by title, one by body and one by neither. The result must list the
        // first two, in this order.
        server.addThread(u, cat, "罕見詞彙 甲", "一")
        server.addThread(u, cat, "平常主題", "罕見詞彙 在內文")
        server.addThread(u, cat, "無關", "無關")
        val home = startApp().home()
        home.menu(1)
        // The search view's only EditText among its touchables is its query field.
        val field = home.binding.searchView.touchables.filterIsInstance<EditText>().single()
        field.setText("罕見詞彙")
        // Sending the IME search action submits the query, as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("罕見詞彙 甲", "平常主題"), (home.overlayFragment as TopicTabsFragment).loaded().titles())
    }

    @Test
    fun memberBookmarksFiltersAndUnbookmarks() {
        val u = server.addUser("marker@example.com", "marker12", "留名人")
        val cat = server.addCategory("留名區")
        server.addThread(u, cat, "留名的主題", "一")
        server.addThread(u, cat, "討厭的主題", "二")
        val master = startApp()
        signIn(master, "marker@example.com", "marker12")
        val list = master.openCategory(cat)
        // The first thread is bookmarked. The second is added to the topic filter, which asks for
        // confirmation.
        list.rowAction("留名的主題", "賣飛佛")
        list.rowAction("討厭的主題", "主題過濾")
        tapDialog()
        // The filter is kept on the device, and this check reads it back from there.
        waitUntil { Utils.isInTopicListFilter("討厭的主題") }
        val home = master.home()
        // The bookmark list opened by menu id 2 must hold only this thread, which is then deleted
        // there.
        home.deleteOnlyRow(2, "留名的主題")
        // the server's list, once the removal has reached it
        waitUntil { home.menu(2); home.overlayList().run { waitUntil { !hasMore || threadItems.isNotEmpty() }; threadItems.isEmpty() } }
        // After a reload, the filtered thread is hidden, so only the other thread remains in the
        // category.
        list.reloadFirstPage()
        waitUntil { list.titles() == listOf("留名的主題") }
    }

    @Test
    fun guestReadLaterBookmarksAndHistoryFromSqlite() {
        val u = server.addUser("later@example.com", "later123", "稍後人")
        val cat = server.addCategory("稍後區")
        val later = server.addThread(u, cat, "稍後看的主題", "一")
        val read = server.addThread(u, cat, "看過的主題", "二")
        val master = startApp()
        val list = master.openCategory(cat)
        list.rowAction("稍後看的主題", "稍後觀看")
        list.rowAction("看過的主題", "賣飛佛") // a guest's bookmark is kept on the device
        // Opening the thread as a guest leaves only a local reading record.
        list.open(read)
        waitUntil { Utils.getLastRead(read) != null }
        master.onBackPressed()
        val home = master.home()
        // As a guest, the lists under menu ids 2 and 3 both show only the thread that was
        // bookmarked and read.
        home.menu(2)
        waitUntil { home.overlayList().titles() == listOf("看過的主題") }
        home.menu(3)
        waitUntil { home.overlayList().titles() == listOf("看過的主題") }
        // The list under menu id 4 holds the thread marked to read later.
        home.menu(4)
        val readLater = home.overlayList()
        waitUntil { readLater.titles() == listOf("稍後看的主題") }
        home.menu(5) // delete mode
        readLater.row(0).performClick()
        tapDialog()
        // The row disappears at once, and the local read-later flag is cleared along with it.
        assertEquals(emptyList<String>(), readLater.titles())
        assertFalse(Utils.getReadLater(later))
    }

    @Test
    fun memberFollowingHistoryOutboxAndProfileLists() {
        val me = server.addUser("listmember@example.com", "listmember1", "會員")
        val star = server.addUser("listfollowed@example.com", "followed1", "被追者")
        val cat = server.addCategory("會員區")
        val starred = server.addThread(star, cat, "被追蹤的主題", "一")
        val mine = server.addThread(me, cat, "我的主題", "二")
        server.addReply(starred, me, "回覆")
        val master = startApp()
        master.openCategory(cat).open(mine) // read as a guest: a local record only
        master.onBackPressed()
        signIn(master, "listmember@example.com", "listmember1")
        val home = master.home()
        home.menu(3) // the server's history ends at once (error 100): the local records
        waitUntil { home.overlayList().titles() == listOf("我的主題") }
        val page = master.openCategory(cat).open(starred)
        // The page's bridge is asked to show the followed user's profile sheet, which is found
        // below by its PROFILE tag.
        page.bridge().user_profile("1", "$star", "被追者", false, false, "1", "1")
        idle()
        // Tapping the sheet's header opens the full profile screen.
        page.childFragmentManager.findFragmentByTag("PROFILE")!!.view!!.findViewById<View>(R.id.profile_header).performClick()
        val profile = master.shown<ProfileFragment>()
        // The profile's own tab host lists the user's threads.
        val others = (profile.childFragmentManager.findFragmentByTag("mainFrame") as TopicTabsFragment).loaded()
        assertEquals(listOf("被追蹤的主題"), others.titles())
        val menu = profile.view!!.findViewById<Toolbar>(R.id.toolbar).menu
        // The icon's color filter before the tap is kept, so any change in it shows that the
        // follow has gone through.
        val unfollowed = menu.findItem(R.id.btn_follow).icon!!.colorFilter
        menu.performIdentifierAction(R.id.btn_follow, 0)
        waitUntil { menu.findItem(R.id.btn_follow).icon!!.colorFilter != unfollowed } // tinted once followed
        // Two back presses leave the profile and the thread page, returning to home.
        master.onBackPressed()
        master.onBackPressed()
        // The list under menu id 8 shows threads by the followed user.
        home.menu(8)
        waitUntil { home.overlayList().titles() == listOf("被追蹤的主題") }
        home.menu(3) // now the server's history
        waitUntil { home.overlayList().titles() == listOf("被追蹤的主題") }
        home.menu(9)
        val outbox = home.overlayFragment as TopicTabsFragment
        assertEquals(listOf("被追蹤的主題"), outbox.loaded().titles()) // replied
        // Tab 1 of the outbox lists threads the user started.
        outbox.view!!.findViewById<ViewPager>(R.id.pager).currentItem = 1
        waitUntil { outbox.loaded().titles() == listOf("我的主題") } // created
    }

    @Test
    fun rowReadLaterAndMemberHistoryDeleteMode() {
        val u = server.addUser("listrower@example.com", "rower123", "列人")
        val cat = server.addCategory("列區")
        val t = server.addThread(u, cat, "列中的主題", "一")
        val master = startApp()
        signIn(master, "listrower@example.com", "rower123")
        val list = master.openCategory(cat)
        // Read-later is switched on and then off from the row menu, and the SQLite flag follows
        // each change.
        list.rowAction("列中的主題", "稍後觀看")
        waitUntil { Utils.getReadLater(t) }
        list.rowAction("列中的主題", "解除稍後觀看")
        waitUntil { !Utils.getReadLater(t) }
        // Opening the thread leaves a reading record, which the deletion below must remove.
        list.open(t)
        master.onBackPressed()
        val home = master.home()
        // Deleting from the history list, menu id 3, removes the local record at once, as the next
        // assertion checks.
        home.deleteOnlyRow(3, "列中的主題")
        assertEquals(null, Utils.getLastRead(t))
        // the server's record too (me/remove-history), once the removal has reached it
        waitUntil { home.menu(3); home.overlayList().run { waitUntil { !hasMore || threadItems.isNotEmpty() }; threadItems.isEmpty() } }
    }

    @Test
    fun outboxDraftsListOpenAndDelete() {
        server.addUser("listdrafts@example.com", "drafts12", "草稿人")
        val master = startApp()
        signIn(master, "listdrafts@example.com", "drafts12")
        val home = master.home()
        home.menu(7) // new post
        // editor is assigned again when the draft is reopened below.
        var editor = master.shown<CreatePostFragment>().requireView()
        editor.findViewById<EditText>(R.id.txtTitle).setText("草稿標題")
        editor.findViewById<EditText>(R.id.txtContent).setText("草稿內容")
        // Leaving the editor with text in it brings up a prompt, whose confirmation keeps the text
        // as a draft.
        master.onBackPressed()
        tapDialog() // save the draft
        home.menu(9)
        val outbox = home.overlayFragment as TopicTabsFragment
        waitUntil { outbox.view != null }
        // Tab 2 of the outbox holds drafts.
        outbox.view!!.findViewById<ViewPager>(R.id.pager).currentItem = 2
        waitUntil { outbox.getCurrentFragment()?.isResumed == true }
        val rows = outbox.getCurrentFragment()!!.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { rows.childCount == 1 }
        // The draft's row shows its title after a prefix.
        assertEquals("發表: 草稿標題", rows.getChildAt(0).findViewById<TextView>(R.id.draft_topic).text.toString())
        // Submitting a draft reopens the editor, which then offers to load the draft.
        rows.getChildAt(0).findViewById<View>(R.id.draft_btn_submit).performClick()
        editor = master.shown<CreatePostFragment>().requireView()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        tapDialog() // load the draft
        // After the load prompt is accepted, the editor holds the draft's content.
        assertEquals("草稿內容", editor.findViewById<EditText>(R.id.txtContent).text.toString())
        master.onBackPressed()
        tapDialog() // keep it
        // Keeping the draft on the second exit leaves a single row in the list.
        waitUntil { rows.childCount == 1 }
        rows.getChildAt(0).findViewById<View>(R.id.draft_btn_remove).performClick()
        tapDialog()
        // Once the removal is confirmed, the row is gone from the list's children.
        assertEquals(0, rows.childCount)
    }

    @Test
    fun adRowInLocalHistory() {
        // The ad configuration is served as raw JSON, with its ad unit on the test server, so that
        // an ad row can load from it.
        server.setAdConfig("""{"creatives":{"d":{"ad_type":9,"ad_unit":"${server.baseUrl()}ads/"}},"delivery":{"1":{"d":{"rate":1,"backfill":[]}}}}""")
        val u = server.addUser("listadreader@example.com", "adreader1", "廣告讀者")
        val cat = server.addCategory("廣告區")
        val ids = (1..4).map { server.addThread(u, cat, "看過 $it", "內容") }
        val master = startApp()
        server.setAdConfig(null) // the app took it at start
        val list = master.openCategory(cat)
        // Each thread is opened and the test waits for its local reading record before going back,
        // so history ends up holding all four threads.
        ids.forEach { list.open(it); waitUntil { Utils.getLastRead(it) != null }; master.onBackPressed() }
        val home = master.home()
        home.menu(3)
        val history = home.overlayList()
        // The sponsor strip's text shows that the ad row has been drawn in the history list.
        waitUntil { history.view?.findViewById<TextView>(R.id.ad_sponsor_strip)?.text == "贊助文章" }
        // Removing the four read ids leaves exactly one id, -10, which is the ad row's entry in
        // the list.
        assertEquals(listOf(-10), history.threadIds - ids)
    }
}
