/*
 * Robolectric tests that run the app against TestServer.server and drive account features through
 * real views and clicks. They cover login with the two-factor steps, logout, notifications from
 * pushes and from the list, keyword filters, following and blocking, security settings, device
 * sessions and private messages. The top-level helpers are shared: tapDialog presses a button of
 * the latest AlertDialog, LoginPage reaches the login activity from the home screen and calls its
 * JavaScript bridge, and signIn chains the two. Most tests first add their own users and content
 * to the server, then check view text, text colours, row counts and started intents, using
 * waitUntil wherever the work finishes later.
 */
package com.galteren.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.activity.AccountSecurityActivity
import com.galteren.app.activity.AccountSettingsFragment
import com.galteren.app.activity.ActiveSessionActivity
import com.galteren.app.activity.NewLoginActivity
import com.galteren.app.activity.NotificationFragment
import com.galteren.app.activity.NotificationQuoteFragment
import com.galteren.app.activity.PrivateMessageActivity
import com.galteren.app.activity.ProfileFragment
import com.galteren.app.activity.ThreadPageFragment
import com.galteren.app.activity.UserListFragment
import com.galteren.app.adapter.BlockedMemberListAdapter
import com.galteren.app.adapter.SessionAdapter
import com.galteren.app.api.UserApi
import com.galteren.app.fragment.KeywordFilterFragment
import com.galteren.app.fragment.WebViewFragment
import com.galteren.app.utils.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Taps a button of the dialog shown last. */
fun tapDialog(which: Int = DialogInterface.BUTTON_POSITIVE) {
    // Idling first lets a dialog posted by the previous action appear. Idling after the click lets
    // the button's work run before the caller continues.
    idle()
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    idle()
}

/** The login page a guest reaches from the home's account button, and its "android" bridge. */
class LoginPage(private val master: MasterActivity) {
    /**
     * The account button's dialog, confirmed, starts the login activity for a result. That one
     * intent both builds the activity here and is matched again in close().
     */
    private val started = master.home().binding.navAccount.performClick().let { tapDialog(); shadowOf(master).nextStartedActivityForResult.intent }
    val activity: NewLoginActivity = Robolectric.buildActivity(NewLoginActivity::class.java, started).setup().get()
    /**
     * The first child of the login page's web view container is its WebView. The object it
     * registered under the name android is the bridge the tests call.
     */
    private val bridge = shadowOf(activity.findViewById<ViewGroup>(R.id.webViewContainer).getChildAt(0) as WebView)
        .getJavascriptInterface("android") as NewLoginActivity.LoginJsBridge

    /** Calls the bridge off the main thread, as the page's script does. */
    fun call(js: NewLoginActivity.LoginJsBridge.() -> String): String {
        var answer = ""
        // join waits for the thread to finish, so the bridge's answer is assigned before it is
        // returned.
        Thread { answer = bridge.js() }.apply { start(); join() }
        return answer
    }

    /** The finished page's result reaches the home. */
    fun close() {
        idle()
        // The login activity's result code is handed back to the home as the answer to the same
        // started intent, with no data.
        shadowOf(master).receiveResult(started, shadowOf(activity).resultCode, null)
        idle()
    }
}

fun signIn(master: MasterActivity, email: String, password: String) = LoginPage(master).run {
    // The JSON is built by plain string interpolation, so the email and password must not contain
    // quotes or backslashes.
    call { submitLogin("""{"email":"$email","password":"$password"}""") }
    close()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class AccountTest {
    private val server = TestServer.server

    private fun View.tap(id: Int) = findViewById<View>(id).performClick()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Runs the toolbar menu item with this id as a tap would, then idles so its handler's work
     * takes place.
     */
    private fun View.menu(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0).also { idle() }

    private fun View.list() = findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Only rows currently laid out as children are read, and rows without the given view are
     * skipped, so rows scrolled out of view are missed.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    private fun MasterActivity.account(): View {
        home().binding.navAccount.performClick()
        return shown<AccountSettingsFragment>().view!!
    }

    private fun <T : Activity> MasterActivity.started(nav: Int, type: Class<T>): T {
        account().tap(nav)
        // Robolectric records the started intent instead of launching it, so the activity is built
        // here from nextStartedActivity.
        return Robolectric.buildActivity(type, shadowOf(this).nextStartedActivity).setup().get()
    }

    /** The account's following or blocked list, loaded. */
    private fun MasterActivity.userList(nav: Int): RecyclerView {
        account().tap(nav)
        // For both the following and the blocked list, the adapter turning into a
        // BlockedMemberListAdapter is taken as the sign that loading is done.
        return shown<UserListFragment>().view!!.list().also { waitUntil { it.adapter is BlockedMemberListAdapter }; idle() }
    }

    /** The follow button is tinted yellow while the member follows the user. */
    private fun ProfileFragment.following(): Boolean {
        val toolbar = view!!.findViewById<Toolbar>(R.id.toolbar)
        // A title starting with the user's name shows the profile has loaded before its icon is
        // checked. The name matches the one user every caller opens.
        waitUntil { toolbar.title.startsWith("star") }
        // Following is read from the icon's tint: the theme's yellow colour in MULTIPLY mode.
        return toolbar.menu.findItem(R.id.btn_follow).icon!!.colorFilter ==
            PorterDuffColorFilter(resources.getColor(R.color.theme_yellow), PorterDuff.Mode.MULTIPLY)
    }

    @Test
    fun loginWithEmailStepShowsAccountThenLogout() {
        val id = server.addUser("two@example.com", "two-pw", "雙重")
        server.setTwoFactor(id, true)
        val master = startApp()
        val login = LoginPage(master)
        // form lacks its closing brace, so each call can add either a plain "}" or a code field
        // and then the brace.
        val form = """{"email":"two@example.com","password":"two-pw""""
        // The bridge's error codes are checked in order: a wrong password gives 1001, and the
        // right password on a two-factor account gives 1002.
        assertTrue(login.call { submitLogin("""{"email":"two@example.com","password":"bad"}""") }.contains("\"error_code\":1001"))
        assertTrue(login.call { submitLogin("$form}") }.contains("\"error_code\":1002"))
        login.call { sendTwoFactorEmail("$form}") }
        // The code is read from the server's record for this email after sendTwoFactorEmail asked
        // for one.
        login.call { submitTwoFactorLogin("""$form,"code":"${server.twoFactorCode("two@example.com")}"}""") }
        login.close()
        assertEquals(Activity.RESULT_OK, shadowOf(login.activity).resultCode)
        assertEquals("$id", Utils.userId())
        val account = master.account()
        // The login-days label reaching its expected text is taken as the sign the account data
        // has loaded.
        waitUntil { account.text(R.id.login_days) == "1日" }
        assertEquals("雙重", account.text(R.id.nickname))
        account.tap(R.id.nav_logout)
        tapDialog()
        // Logout clears the user id later. Once it is gone, the stored token must be gone as well.
        waitUntil { Utils.userId() == null }
        assertNull(AppSettings.getStringOrNull("user_token"))
    }

    @Test
    fun pushNotificationAndNotificationList() {
        val me = server.addUser("notified@example.com", "notified-pw", "me")
        val other = server.addUser("replier@example.com", "x-pw", "replier")
        val cat = server.addCategory("notices")
        // Two threads by me, each replied to by the other user, give two notifications. Thread B
        // is later, so it lists first: B at row 0, A at row 1.
        val (first, second) = listOf("A", "B").map { server.addThread(me, cat, it, "1").also { t -> server.addReply(t, other, "2") } }
        val master = startApp()
        signIn(master, "notified@example.com", "notified-pw")
        // Tapping the push notification starts the app with its intent: the thread, marked read.
        val push = """{"title":"t","body":"b","type":"reply","ref_id":"$first","thread_id":$first}"""
        // The push JSON is passed in the mNotify extra, the way a tapped notification hands it to
        // ActionViewActivity.
        val opened = Robolectric.buildActivity(ActionViewActivity::class.java, Intent(master, ActionViewActivity::class.java).putExtra("mNotify", push)).setup().get()
        assertEquals(first, opened.shown<ThreadPageFragment>().threadId)
        master.home().binding.navNotify.performClick()
        val screen = master.shown<NotificationFragment>().view!!
        val rows = screen.list()
        waitUntil { rows.texts(R.id.itemTitle) == listOf("B", "A") }
        val colour = { i: Int -> rows.getChildAt(i).findViewById<TextView>(R.id.itemTitle).currentTextColor }
        // Opening thread A from the push marked it read, so its row colour differs from unread B.
        assertTrue(colour(1) != colour(0))
        rows.getChildAt(0).performClick()
        assertEquals(second, master.shown<ThreadPageFragment>().threadId)
        master.onBackPressed()
        // In delete mode, tapping row 0 (B) asks for confirmation, and only that row is removed.
        screen.menu(R.id.action_delete)
        rows.getChildAt(0).performClick()
        tapDialog()
        assertEquals(listOf("A"), rows.texts(R.id.itemTitle))
        screen.menu(R.id.action_delete_all)
        tapDialog()
        // Deleting everything closes the notification screen. Reopened, it holds only the
        // end-of-list row.
        waitUntil { master.supportFragmentManager.fragments.none { it is NotificationFragment } }
        master.home().binding.navNotify.performClick()
        val again = master.shown<NotificationFragment>()
        waitUntil { again.adapter.itemCount == 1 } // the "no more" row alone
    }

    @Test
    fun keywordFiltersAddAndRemove() {
        server.addUser("filterer@example.com", "filterer-pw", "filterer")
        val master = startApp()
        signIn(master, "filterer@example.com", "filterer-pw")
        master.account().tap(R.id.nav_filter)
        val screen = master.shown<KeywordFilterFragment>().view!!
        screen.menu(R.id.action_add)
        // The add dialog's only text field takes the keyword.
        ShadowDialog.getLatestDialog().window!!.decorView.touchables.filterIsInstance<EditText>().single().setText("spoiler")
        tapDialog()
        // A phrase that merely contains the keyword matching the filter shows the keyword was
        // saved.
        waitUntil { Utils.isInTopicListFilter("a spoiler") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the list reloads a second later
        val rows = screen.list()
        waitUntil { rows.texts(R.id.txtKeywordName) == listOf("spoiler") }
        rows.getChildAt(0).tap(R.id.btn_remove)
        waitUntil { rows.childCount == 0 }
        assertFalse(Utils.isInTopicListFilter("a spoiler"))
    }

    @Test
    fun profileFollowAndBlockFromAuthorSheet() {
        server.addUser("fan@example.com", "fan-pw", "fan")
        val star = server.addUser("star@example.com", "star-pw", "star")
        val cat = server.addCategory("stars")
        val thread = server.addThread(star, cat, "T", "1")
        // The thread is opened while signed in as the fan, so the page's bridge acts for that
        // member.
        val page = startApp().also { signIn(it, "fan@example.com", "fan-pw") }.openCategory(cat).open(thread)
        val master = page.activity as MasterActivity
        // The page's script reports a tap on the author: the author sheet.
        val sheet = {
            page.bridge().user_profile("1", "$star", "star", false, true, "1", "1")
            idle()
            page.childFragmentManager.findFragmentByTag("PROFILE")!!.view!!
        }
        // Each sheet() call reports a new author tap and looks up the PROFILE fragment's view
        // again, so it still works after other screens have been opened.
        sheet().tap(R.id.profile_header)
        var profile = master.shown<ProfileFragment>()
        assertFalse(profile.following())
        profile.view!!.menu(R.id.btn_follow)
        waitUntil { profile.following() }
        // The followed user appears in the following list, and tapping that row opens the same
        // profile, still shown as followed.
        val follows = master.userList(R.id.nav_list_follow)
        assertEquals(listOf("star"), follows.texts(R.id.txtUsername))
        follows.getChildAt(0).performClick()
        // shown is given ProfileFragment through the declared type of profile.
        profile = master.shown()
        assertTrue(profile.following())
        profile.view!!.menu(R.id.btn_follow)
        waitUntil { !profile.following() }
        // After unfollowing, the following list is empty when opened again.
        assertEquals(0, master.userList(R.id.nav_list_follow).childCount)

        sheet().tap(R.id.profile_block)
        tapDialog()
        val blocked = master.userList(R.id.nav_list_blocked)
        assertEquals(listOf("star"), blocked.texts(R.id.blockedUserUsername))
        // A newly blocked user starts with the first expected action label. One tap changes it to
        // the second label, and a further tap removes the row.
        assertEquals(listOf("解除完全封鎖"), blocked.texts(R.id.blockedUserAction))
        blocked.getChildAt(0).tap(R.id.blockedUserAction)
        waitUntil { blocked.texts(R.id.blockedUserAction) == listOf("解除封鎖") }
        blocked.getChildAt(0).tap(R.id.blockedUserAction)
        waitUntil { blocked.childCount == 0 }
        assertEquals(0, master.userList(R.id.nav_list_blocked).childCount)
    }

    @Test
    fun securityTwoFactorOffPagesAndSessions() {
        val id = server.addUser("secure@example.com", "secure-pw", "secure")
        val master = startApp()
        val login = LoginPage(master)
        // The three logins happen before two-factor is switched on, so all succeed and leave three
        // device sessions.
        repeat(3) { login.call { submitLogin("""{"email":"secure@example.com","password":"secure-pw"}""") } }
        login.close()
        // Two-factor is enabled on the server only after login, so the switch has to load its
        // checked state from there.
        server.setTwoFactor(id, true)
        val security = master.started(R.id.nav_security, AccountSecurityActivity::class.java)
        val twoFactor = security.findViewById<CompoundButton>(R.id.switch_twofa)
        waitUntil { twoFactor.isChecked }
        // The row is marked pressed just for the click, as a real finger tap would leave it.
        security.findViewById<View>(R.id.nav_twofa).apply { isPressed = true; performClick(); isPressed = false }
        tapDialog()
        waitUntil { !twoFactor.isChecked && twoFactor.isEnabled }
        security.findViewById<View>(R.id.nav_edit_password).performClick()
        idle()
        // Editing the password shows a WebViewFragment in the container, and back hides the
        // container again.
        assertTrue(security.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is WebViewFragment)
        security.onBackPressed()
        idle()
        assertFalse(security.findViewById<View>(R.id.fragmentContainer).isShown)

        val sessions = master.started(R.id.nav_active_sessions, ActiveSessionActivity::class.java)
        val rows = sessions.findViewById<RecyclerView>(R.id.recyclerView)
        // The two rows are the devices other than this one. One is signed out from its own dialog,
        // then the rest with logout-all, which leaves the no-more-devices view shown.
        waitUntil { rows.childCount == 2 }
        rows.getChildAt(0).performClick()
        tapDialog()
        waitUntil { rows.childCount == 1 }
        sessions.findViewById<View>(R.id.active_session_logout_all).performClick()
        tapDialog()
        waitUntil { rows.childCount == 0 && sessions.findViewById<View>(R.id.active_session_no_more_devices_container).isShown }
    }

    @Test
    fun sessionSignOutReloadFetchesLaterPagesAgain() {
        server.addUser("many@example.com", "many-pw", "many")
        val master = startApp()
        val login = LoginPage(master)
        // 22 devices: page 1 holds this one and 19 others, page 2 the last 2 (one after the sign-out).
        repeat(22) { login.call { submitLogin("""{"email":"many@example.com","password":"many-pw"}""") } }
        login.close()
        val rows = master.started(R.id.nav_active_sessions, ActiveSessionActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolled a pixel at a time, as a user does: a layout that lands while a page is loading
        // asks for no page, so the next page may wait for a scroll.
        fun others(n: Int) = waitUntil { rows.scrollBy(0, 1); rows.adapter is SessionAdapter && rows.adapter!!.itemCount == n }
        // All 21 other devices load across both pages. After one is signed out, the reload must
        // fetch page 2 again to reach 20.
        others(21)
        rows.getChildAt(0).performClick()
        tapDialog()
        others(20)
    }

    @Test
    fun sessionListThatFailsToLoadStopsLoadingOnce() {
        server.addUser("offline@example.com", "offline-pw", "offline")
        val master = startApp().also { signIn(it, "offline@example.com", "offline-pw") }
        // The API base URL is pointed at a local address that the test expects to fail, so loading
        // the session list fails.
        Utils.setAPI_URL("http://127.0.0.1:1/api_v2/")
        val sessions = master.started(R.id.nav_active_sessions, ActiveSessionActivity::class.java)
        waitUntil { !sessions.findViewById<View>(R.id.active_session_current_device_shimmer).isShown }
        // The toast count is taken after the first failure, whose toast must carry the expected
        // load-failure text.
        val toasts = ShadowToast.shownToastCount()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("未能載入裝置"))
        // Two seconds of main-looper time give any retry loop room to show more toasts, yet the
        // count must not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idle()
        assertEquals(toasts, ShadowToast.shownToastCount()) // page 1 is not fetched again and again
    }

    @Test
    fun followingListUnfollowsTwoRowsInARow() {
        server.addUser("fan2@example.com", "fan2-pw", "fan2")
        val stars = listOf("alpha", "beta").map { server.addUser("$it@example.com", "$it-pw", it) }
        val master = startApp().also { signIn(it, "fan2@example.com", "fan2-pw") }
        // The API refuses the main thread, as in the app.
        Executors.newSingleThreadExecutor().submit(Callable { stars.map { UserApi(master).followUser("$it") } }).get()
        val follows = master.userList(R.id.nav_list_follow)
        // The second row's name is read before the first row is removed. The wait for that name to
        // reach position 0 makes the second removal act on the shifted row.
        val second = follows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.txtUsername).text
        follows.findViewHolderForAdapterPosition(0)!!.itemView.tap(R.id.btn_remove)
        waitUntil { follows.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.txtUsername)?.text == second }
        follows.findViewHolderForAdapterPosition(0)!!.itemView.tap(R.id.btn_remove)
        waitUntil { master.userList(R.id.nav_list_follow).childCount == 0 }
    }

    @Test
    fun quoteNotificationToQuotesAndThreadThenReadAll() {
        val me = server.addUser("quoted@example.com", "quoted-pw", "me")
        val other = server.addUser("quoter@example.com", "x-pw", "quoter")
        val thread = server.addThread(me, server.addCategory("quotes"), "Q", "1")
        // The quoter's reply holds two [quote] blocks. The quote list is expected to show only the
        // text outside them, joined.
        server.addReply(thread, other, "[quote]one[/quote]quoting Tom [quote]two[/quote]& Jerry", server.addReply(thread, me, "mine"))
        val master = startApp()
        signIn(master, "quoted@example.com", "quoted-pw")
        val list = {
            master.home().binding.navNotify.performClick()
            master.shown<NotificationFragment>().view!!.list().also { waitUntil { it.childCount == 2 } } // quote, reply
        }
        var rows = list()
        val colour = { i: Int -> rows.getChildAt(i).findViewById<TextView>(R.id.itemTitle).currentTextColor }
        // Both notifications start unread, so the quote and reply rows share a colour.
        assertEquals(colour(0), colour(1))
        rows.getChildAt(0).performClick()
        val quotes = master.shown<NotificationQuoteFragment>().view!!.list()
        waitUntil { quotes.childCount == 1 }
        assertEquals("quoting Tom & Jerry", quotes.getChildAt(0).text(R.id.txtReply))
        quotes.getChildAt(0).performClick()
        assertEquals(thread, master.shown<ThreadPageFragment>().threadId)
        // Backing out of the thread, the quote list and the notification list means the next
        // list() call opens the list anew.
        repeat(3) { master.onBackPressed() }
        // Opened anew, the list comes from the server: the quote read, the reply not.
        rows = list()
        // Now the quote is read and the reply is not, so their colours differ until all-done marks
        // both read.
        assertTrue(colour(0) != colour(1))
        master.shown<NotificationFragment>().view!!.menu(R.id.all_done)
        waitUntil { colour(0) == colour(1) }
    }

    @Test
    fun loginAlertPushesOpenSessionsNotificationsOrSecurity() {
        server.addUser("alerted@example.com", "alerted-pw", "me")
        val master = startApp()
        val open = { extra: String, json: String ->
            Robolectric.buildActivity(ActionViewActivity::class.java, Intent(master, ActionViewActivity::class.java).putExtra(extra, json)).setup().get()
        }
        // push lacks its closing brace, so each call can add a source field or just close the
        // object.
        val push = """{"title":"t","body":"b","type":"new_login","ref_id":"r","thread_id":0"""
        val started = { a: Activity -> shadowOf(a).nextStartedActivity.component!!.className }
        open("mLoginFailedNotify", "$push}")
        // Before sign-in, a failed-login push only shows the expected sign-in prompt toast.
        assertEquals("請先登入", ShadowToast.getTextOfLatestToast())
        signIn(master, "alerted@example.com", "alerted-pw")
        // Once signed in, a login push starts the session list. The same push with source
        // member-center shows notifications, and a failed-login push starts the security screen.
        assertEquals(ActiveSessionActivity::class.java.name, started(open("mLoginNotify", "$push}")))
        open("mLoginNotify", """$push,"source":"member-center"}""").shown<NotificationFragment>()
        assertEquals(AccountSecurityActivity::class.java.name, started(open("mLoginFailedNotify", "$push}")))
    }

    @Test
    fun privateMessagesOpenedByHostShowDefaultPageAndBackCloses() {
        val host = startApp()
        val intent = Intent(host, PrivateMessageActivity::class.java)
        assertNotNull(host.packageManager.resolveActivity(intent, 0)) // the manifest registers it
        val pm = Robolectric.buildActivity(PrivateMessageActivity::class.java, intent).setup().get()
        // Built with no extras, the activity holds exactly one fragment, in R.id.container, and
        // back then finishes it.
        assertEquals(R.id.container, pm.supportFragmentManager.fragments.single().id)
        pm.onBackPressed()
        idle()
        assertTrue(pm.isFinishing)
    }
}
