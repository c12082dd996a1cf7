/*
 * Tests the thread page by playing both sides of its WebView. The test calls the android bridge
 * from a worker thread, as page script would, and reads the app's replies from the last evaluated
 * JavaScript and the last loaded URL. open seeds a fresh author, reader, category and thread for
 * each test, keyed by System.nanoTime so names differ from earlier runs on the shared server. It
 * then logs the chosen user in if asked, starts the app, taps the thread's row on home and loads
 * page 1. Further helpers find fragments at any nesting depth, tap views by their text and wait
 * for dialogs. With these, tests cover votes, bookmarks, paging, reports, sharing, quotes,
 * galleries, video, shortcuts and pins.
 */
package com.galteren.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ActionBarContextView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.activity.CreatePostFragment
import com.galteren.app.activity.ShortcutImageFragment
import com.galteren.app.activity.ThreadGalleryFragment
import com.galteren.app.activity.ThreadPageFragment
import com.galteren.app.activity.ThreadPageFragment2
import com.galteren.app.api.AuthApi
import com.galteren.app.api.ThreadApi
import com.galteren.app.fragment.GalleryFragment
import com.galteren.app.fragment.ProfileBottomSheet
import com.galteren.app.fragment.ReportFragment
import com.galteren.app.fragment.ShareDialogFragment
import com.galteren.app.fragment.ThreadWebFragment
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.QuoteView
import com.galteren.app.views.SwipeBackWebView
import com.galteren.pip_player.PipContainer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ThreadPageTest {
    private val server = TestServer.server
    private lateinit var app: MasterActivity
    private lateinit var page: ThreadPageFragment
    /**
     * These per-test ids are all set by open, and the tests read them after it returns.
     */
    private var n = 0L
    private var threadId = 0
    private var replyId = ""
    private var author = 0
    private var reader = 0
    /**
     * The page's WebView is read again on every use.
     */
    private val web get() = page.getWebView()!!
    /**
     * An empty string stands in for no script evaluated yet, so startsWith and equality checks
     * simply keep failing until a call arrives.
     */
    private val js get() = shadowOf(web).lastEvaluatedJavascript ?: ""
    private val dialog: AlertDialog get() {
        // Each read of dialog waits for a showing AlertDialog and returns the latest one, so two
        // reads can give two different dialogs.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Fragment managers are walked depth first, each fragment listed before its children, so that
     * nested sheets and tabs are found.
     */
    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
    private inline fun <reified T : Fragment> shown(): T {
        // A fragment counts as shown once its view exists. The first match in depth-first order is
        // returned.
        waitUntil { all(app.supportFragmentManager).any { it is T && it.view != null } }
        return all(app.supportFragmentManager).first { it is T } as T
    }
    /**
     * Views are listed depth first, each view before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())
    private fun View.withText(t: String) = views(this).firstOrNull { it is TextView && it.text.toString() == t }
    private fun View.tap(t: String) {
        var v = withText(t)!!
        // The climb goes from the text view up to the nearest ancestor with a click listener,
        // because the label itself may not handle taps.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** Calls a WebView's `android` bridge from a thread of its own, as the page script does. */
    @Suppress("UNCHECKED_CAST")
    private fun <B> WebView.call(block: B.() -> Unit) = (shadowOf(this).getJavascriptInterface("android") as B).let { thread { it.block() }.join() }
    private fun bridge(block: ThreadPageFragment.JsBridge.() -> Unit) = web.call(block)
    private fun postMenu(): View {
        // The page is asked to show the post menu for the last reply, with the author's id, as
        // page script would.
        bridge { user_profile(replyId, "$author", "樓主", false, true, "1", "2") }
        return shown<ProfileBottomSheet>().requireView()
    }
    /**
     * The main looper's clock moves on one second, running the tasks that fall due, for long
     * presses and drawing frames.
     */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * Every user seeded by open shares this password. who picks the a or r prefix for this run's
     * n.
     */
    private fun login(who: String = "r") = AuthApi().login("$who$n@example.com", "pw123456", "")

    /** Seeds a thread with replies by its author (and a reader, logged in if asked), taps its row on home, loads page 1. */
    private fun open(login: String? = "r", replies: Int = 1, load: Boolean = true) {
        n = System.nanoTime()
        author = server.addUser("a$n@example.com", "pw123456", "樓主$n")
        reader = server.addUser("r$n@example.com", "pw123456", "讀者$n")
        threadId = server.addThread(author, server.addCategory("台$n"), "主題$n", "第一樓")
        // replyId ends up as the id of the last reply added.
        repeat(replies) { replyId = server.addReply(threadId, author, "第${it + 2}樓$n") }
        if (login != null) login(login)
        app = startApp()
        // Home lists the new thread once its data arrives, so the test waits for the title before
        // tapping it.
        waitUntil { app.window.decorView.withText("主題$n") != null }
        app.window.decorView.tap("主題$n")
        // With load off, the caller finds the page itself, as the view-pager test does.
        if (!load) return
        page = shown()
        bridge { request("$threadId", "1", "p1") }
        // A page counts as loaded once both the thread data is set and the success callback for
        // key p1 has been evaluated.
        waitUntil { page.getThread() != null && js.startsWith("Requester.onSuccessResponse(\"p1\"") }
    }

    @Test
    fun openThreadLoadsPageAndPost() {
        open(login = null)
        // The WebView loads the thread's page-1 URL, ending in its thread id.
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/thread/$threadId/page/1/"))
        assertTrue(js.contains("第2樓"))
        assertEquals(threadId, page.getThread()!!.thread_id)
        bridge { get_post("$threadId", replyId, "p2") }
        waitUntil { js.startsWith("Requester.onSuccessResponse(\"p2\"") }
    }

    @Test
    fun likeVoteAndScoreOrder() {
        open(login = null)
        bridge { like_thread("$threadId") }
        // As a guest, the like is refused: the callback gets placeholders and a login prompt is
        // shown.
        waitUntil { js == "APP.like_dislike_callback('x','x','x')" }
        assertTrue(dialog.window!!.decorView.withText("請登入") != null)
        // A login through the API takes effect on the next bridge call, without restarting the
        // app.
        login()
        bridge { like_thread("$threadId") }
        // Once logged in, the like succeeds, and the callback reports the new counts.
        waitUntil { js == "APP.like_dislike_callback(true,1,0)" }
        bridge { dislike_thread("$threadId") }
        // A dislike right after the like is refused, as the placeholder callback shows.
        waitUntil { js == "APP.like_dislike_callback('x','x','x')" }
        bridge { upvote_reply("$threadId", replyId) }
        waitUntil { js.startsWith("APP.upvote_downvote_callback('$replyId',true,") }
        page.requireView().findViewById<View>(103936).performClick()
        bridge { refresh("$threadId", "1", "s1") }
        // The upvoted reply must come before the first post, which is checked by their positions
        // in the response.
        waitUntil { js.startsWith("Requester.onSuccessResponse(\"s1\"") && js.indexOf("第2樓") < js.indexOf("第一樓") }
    }

    @Test
    fun bookmarkAndItsReadingPosition() {
        open()
        val star = page.requireView().findViewById<View>(ThreadPageFragment.BOOKMARK_ID)
        star.performClick()
        // The server's page data is read directly, to confirm that the bookmark reached it.
        waitUntil { ThreadApi(null).fetchThreadPage(threadId, 1).contains("\"is_bookmarked\":true") }
        bridge { setLastRead(replyId) }
        // The reading position reaches the server's record as the thread's last_read.
        waitUntil { ThreadApi(null).fetchThreadsByIds(intArrayOf(threadId)).response.items[0].last_read?.post_id == replyId }
        star.performClick()
        waitUntil { ThreadApi(null).fetchThreadPage(threadId, 1).contains("\"is_bookmarked\":false") }
    }

    @Test
    fun readingPositionSaved() {
        open(login = null)
        // Saving a reading position clears the thread's read-later flag, which is set here first
        // so that the clearing can be seen.
        Utils.readLater(threadId)
        bridge { setLastRead(replyId) }
        val row = Utils.getLastRead(threadId)!!
        // The page is stored as the string 1.
        assertEquals(replyId to "1", row.last_read to row.page)
        assertFalse(Utils.getReadLater(threadId))
        bridge { updateMetaData("""{"cat_id":${page.getThread()!!.cat_id}}"""); post_log() }
        var pv: Int? = null
        // The DAO is read on a thread of its own until today's view count reaches 1 after
        // post_log.
        waitUntil { thread { pv = AppController.database!!.getPurpleLinkDao().getTodayLink()?.pv }.join(); pv == 1 }
    }

    @Test
    fun pageDrawerAndJump() {
        // One first post and 25 replies reach page 2, which the drawer then lists.
        open(login = null, replies = 25)
        waitUntil { page.requireView().withText("第 2 頁") != null }
        page.requireView().tap("第 2 頁")
        // A tap in the drawer only loads the page URL. The page's data still has to be requested
        // through the bridge.
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/thread/$threadId/page/2/"))
        bridge { request("$threadId", "2", "p2") }
        waitUntil { js.startsWith("Requester.onSuccessResponse(\"p2\"") && js.contains("第26樓") }
        assertEquals(2, page.getCurrentPage())
        page.binding.navTeleport.performClick()
        // The dialog's first NumberPicker chooses the page to jump to.
        views(dialog.window!!.decorView).filterIsInstance<NumberPicker>()[0].value = 1
        dialog.getButton(BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(web).lastLoadedUrl.endsWith("/thread/$threadId/page/1/") }
    }

    @Test
    fun postMenuReportAndBlock() {
        open()
        postMenu().tap("舉報回覆")
        val form = shown<ReportFragment>().requireView()
        form.findViewById<TextView>(R.id.report_contact).text = "me@example.com"
        form.findViewById<TextView>(R.id.block_reason).text = "no"
        form.findViewById<View>(R.id.btn_submit).performClick()
        // A reason of two letters is refused with a toast before anything is sent.
        assertEquals("請詳細輸入投訴內容", ShadowToast.getTextOfLatestToast())
        form.findViewById<TextView>(R.id.block_reason).text = "廣告洗版"
        form.findViewById<View>(R.id.btn_submit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已送出舉報" }
        postMenu().findViewById<View>(R.id.profile_block).performClick()
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // Blocking the author makes the page hide that user's posts.
        waitUntil { js == "APP.disappear_or_appear_user($author, true)" }
    }

    @Test
    fun shareThreadAndReply() {
        open()
        page.requireView().findViewById<View>(103937).performClick()
        // Shares come wrapped in a chooser, so the text is read from the inner intent.
        fun shared() = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared().contains("$threadId"))
        postMenu().tap("分享回覆")
        // Sharing a reply first asks the page for the post, and the page's answer arrives through
        // share_post.
        waitUntil { js == "APP.get_post('$replyId')" }
        bridge { share_post("""{"user_nickname":"樓主","user_gender":"M","bbcode":"第2樓"}""") }
        shown<ShareDialogFragment>().requireView().findViewById<View>(R.id.shareLinkBt).performClick()
        assertTrue(shared().contains("#2 回覆"))
        val image = "${server.baseUrl()}a.png?w=1&h=2"
        bridge { image_action(image) }
        dialog.listView.performItemClick(null, 4, 4) // 以圖搜圖
        // The image search may start directly or inside a chooser, so both cases are handled.
        val search = shadowOf(app).nextStartedActivity.let { it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: it }
        assertEquals(image, search.data!!.getQueryParameter("image_url"))
    }

    @Test
    fun pageScriptRequestSendsItsFormAndGetsTheAnswerWhole() {
        open(login = null)
        // This title contains an apostrophe, and the assertion checks that it arrives unchanged
        // inside the evaluated script.
        server.addThread(author, server.addCategory("台$n"), "Tom's $n", "body")
        bridge { custom_request("""{"url":"${Utils.API_URL}thread/search","callbackKey":"c1","post":{"q":"$n"}}""") }
        waitUntil { js.startsWith("Requester.onSuccessResponse(\"c1\"") }
        assertTrue(js, js.contains("Tom's $n"))
    }

    @Test
    fun quoteStackLoadsQuotes() {
        open()
        bridge { displayQuote("$threadId", replyId, "0") }
        // The quote view is added to the page's view tree as a SwipeBackWebView with a bridge of
        // its own.
        waitUntil { views(page.requireView()).any { it is SwipeBackWebView } }
        val quote = views(page.requireView()).filterIsInstance<SwipeBackWebView>()[0]
        quote.call<QuoteView.JsBridge> { post_quotes_request("$threadId", replyId, "1", "q1") }
        waitUntil { shadowOf(quote).lastEvaluatedJavascript?.startsWith("Requester.onSuccessResponse('q1'") == true }
    }

    @Test
    fun galleryAndVideo() {
        open()
        // The image reply is added after page 1 has loaded.
        server.addReply(threadId, author, "[img]${server.baseUrl()}a.png[/img]")
        page.requireView().findViewById<View>(103931).performClick()
        shown<ThreadGalleryFragment>()
        bridge { open_player("""{"elId":"v1","source_type":"youtube","source_data":"abc","source_url":"https://youtu.be/abc","watermark":""}""") }
        // Opening the player adds a PipContainer to the window.
        waitUntil { views(app.window.decorView).any { it is PipContainer } }
    }

    @Test
    fun homeShortcutAddAndRemove() {
        open()
        page.binding.navPin.performClick()
        shown<ShortcutImageFragment>().requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.btn_submit, 0)
        // The page must be visible again once the shortcut editor has closed.
        waitUntil { AppSettings.isShortcut(threadId) && page.isVisible }
        page.binding.navPin.performClick()
        // Tapping the pin again on a pinned thread asks before removing the shortcut.
        dialog.getButton(BUTTON_POSITIVE).performClick()
        waitUntil { !AppSettings.isShortcut(threadId) }
    }

    @Test
    fun viewPagerVariantLoadsPage() {
        AppSettings.edit2().putBoolean("setting_viewpager", true).apply()
        open(load = false)
        // With the setting on, tapping the row opens ThreadPageFragment2 instead.
        val pager = shown<ThreadPageFragment2>()
        waitUntil { pager.getCurrentPageFragment()?.webView != null }
        val w = pager.getCurrentPageFragment()!!.webView!!
        w.call<ThreadWebFragment.JsBridge> { request("$threadId", "1", "v1") }
        // This variant's callback key is single-quoted, unlike the main page's double-quoted one.
        waitUntil { pager.getThread() != null && shadowOf(w).lastEvaluatedJavascript?.startsWith("Requester.onSuccessResponse('v1'") == true }
    }

    @Test
    fun authorPinsAndUnpinsReply() {
        // The author logs in here, so the post menu offers pinning.
        open(login = "a")
        postMenu().tap("置頂回覆")
        waitUntil { js.startsWith("APP.show_pin(") }
        bridge { remove_pin_post("$threadId") }
        dialog.getButton(BUTTON_POSITIVE).performClick()
        waitUntil { js == "APP.remove_pin()" }
    }

    @Test
    fun postMenuAuthorOnlyAndQuoteReply() {
        open()
        postMenu().tap("追故模式")
        // Author-only mode and quoting are both carried out by script that the app evaluates in
        // the page.
        waitUntil { js == "postHandler.showUserOnly($author, '$replyId')" }
        postMenu().tap("引用回覆")
        waitUntil { js == "$('.post-$replyId .reply-btn').click();" }
        bridge { reply("$threadId", replyId, "2", """{"post_id":"$replyId","msg":"第2樓$n"}""") }
        // The reply's message reaches the editor as its quoted-message argument.
        assertTrue(shown<CreatePostFragment>().requireArguments().getString(CreatePostFragment.EXTRA_QUITE_MSG)!!.contains("第2樓$n"))
    }

    @Test
    fun galleryDownloadSlideshowAndImageMenuSave() {
        open()
        // A file unique to this run is served by the test server for the image reply.
        server.putFile("files/p$n.png", "png$n".toByteArray())
        server.addReply(threadId, author, "[img]${server.baseUrl()}files/p$n.png[/img]")
        // With image access granted in advance, saves go ahead without a permission prompt.
        shadowOf(app.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath()) // as on a device
        // Saves are counted by MediaStore inserts whose display name joins the thread id and the
        // file name.
        fun saved() = shadowOf(app.contentResolver).insertStatements.count { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == "${threadId}_p$n.png" }
        page.requireView().findViewById<View>(103931).performClick()
        val grid = shown<ThreadGalleryFragment>().requireView().findViewById<RecyclerView>(R.id.gallery_view)
        waitUntil { grid.childCount > 0 }
        // Touches land 5 pixels inside the corner of the first grid cell.
        fun touch(action: Int) = grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, grid.getChildAt(0).x + 5, grid.getChildAt(0).y + 5, 0))
        touch(MotionEvent.ACTION_DOWN); later(); touch(MotionEvent.ACTION_UP) // a long press
        // The long press starts action mode, whose menu is the ActionMenuView inside the
        // ActionBarContextView.
        views(app.window.decorView).filterIsInstance<ActionMenuView>().first { it.parent is ActionBarContextView }.menu.performIdentifierAction(R.id.action_download_all, 0)
        waitUntil { saved() == 1 }
        // A plain tap on the cell opens the slideshow.
        touch(MotionEvent.ACTION_DOWN); touch(MotionEvent.ACTION_UP)
        val slides = shown<GalleryFragment>().requireView().also { later() }
        assertEquals("1 / 1", slides.findViewById<TextView>(R.id.lbl_count).text.toString())
        slides.findViewById<View>(R.id.btn_save).performClick()
        dialog.listView.performItemClick(null, 0, 0)
        fun titles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        // The download-all save and the slideshow save each add an insert and a completion
        // notification.
        waitUntil { saved() == 2 && titles().count { it == "下載完成" } == 2 }
        bridge { image_action("${server.baseUrl()}files/gone$n.png") } // an image that is no longer there
        dialog.listView.performItemClick(null, 0, 0)
        // An image that is missing from the server ends in a failure notification.
        waitUntil { "下載失敗" in titles() }
    }

    @Test
    fun videoPlayerFullscreenAndClose() {
        open()
        bridge { open_player("""{"elId":"v2","source_type":"og:video","source_data":"${server.baseUrl()}v.mp4","source_url":"${server.baseUrl()}v.mp4","watermark":""}""") }
        waitUntil { views(app.window.decorView).any { it is PipContainer } }
        val pip = views(app.window.decorView).first { it is PipContainer } as PipContainer
        val player = views(pip).filterIsInstance<PlayerView>().first().player!!
        assertTrue(player.playbackState != Player.STATE_IDLE || player.playerError != null) // the video is being loaded
        pip.findViewById<View>(R.id.center_fullscreen).performClick()
        // The fullscreen button switches the player container into fullscreen.
        assertTrue(pip.isFullScreen)
        pip.findViewById<View>(R.id.center_close).performClick()
        // Closing removes the container and tells the page which element was closed.
        waitUntil { pip.parent == null && js == "APP.onVideoClose('v2')" }
    }

    @Test
    fun pageScriptSetsPageAndOpensPageDrawer() {
        open(login = null, replies = 25)
        bridge { setCurrentPage("2") }
        waitUntil { page.getCurrentPage() == 2 }
        bridge { changePage() }
        val root = app.window.decorView
        repeat(2) { later(); root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))) } // the drawer slides in frame by frame
        // The drawer is expected to open from the right edge.
        assertTrue(page.binding.drawerLayout.isDrawerOpen(Gravity.RIGHT))
        page.requireView().tap("第 1 頁")
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/thread/$threadId/page/1/"))
    }

    @Test
    fun unverifiedMemberIsAskedToVerify() {
        open()
        server.setLevel(reader, 2)
        // After the level change on the server, the page is requested again, so the app sees the
        // new state.
        bridge { request("$threadId", "1", "u1") }
        waitUntil { js.startsWith("Requester.onSuccessResponse(\"u1\"") }
        bridge { like_thread("$threadId") }
        assertTrue(dialog.window!!.decorView.withText("帳號尚未驗證") != null)
        // The prompt is dismissed with the negative button, and the next vote brings it back.
        dialog.getButton(BUTTON_NEGATIVE).performClick()
        bridge { upvote_reply("$threadId", replyId) }
        assertTrue(dialog.window!!.decorView.withText("帳號尚未驗證") != null)
    }
}
