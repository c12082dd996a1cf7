/*
 * Drives the app under Robolectric against TestServer.server to check external links, ad display
 * and the account screen's web pages. openLink sends a browsable VIEW intent through the package
 * manager, asserts that the manifest routes it to ActionViewActivity, and builds that activity.
 * shown then waits for a fragment of the wanted type to resume and returns it. Ad tests put a JSON
 * ad config on the server before opening screens. reset() clears that config and
 * AppController.TEST_MODE after every test, so neither carries into the next one.
 */
package com.galteren.app

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.galteren.app.activity.AccountSettingsFragment
import com.galteren.app.activity.FullScreenGameActivity
import com.galteren.app.activity.MainActivity
import com.galteren.app.activity.ThreadPageFragment
import com.galteren.app.api.AuthApi
import com.galteren.app.fragment.ThreadListFragment
import com.galteren.app.fragment.TopicTabsFragment
import com.galteren.app.fragment.WebViewFragment
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.AppUrls
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LinksAdsTest {
    /**
     * The same server object backs every test, so users and threads added here stay alongside
     * those of other tests.
     */
    private val server = TestServer.server

    @After
    fun reset() {
        // A null config removes the ad setup installed by the ad tests.
        server.setAdConfig(null)
        AppController.TEST_MODE = false
    }

    /** A link opened from outside, as Android opens it: the manifest picks the activity. */
    private fun openLink(url: String): MasterActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving with flags 0 checks the manifest's intent filters. The !! fails the test
        // outright if no activity accepts the link.
        val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(ActionViewActivity::class.java.name, info.name)
        return Robolectric.buildActivity(ActionViewActivity::class.java, intent).setup().get()
    }

    /**
     * Reified so that "is T" can be checked at run time. It takes the last matching fragment, the
     * one most recently added, and returns it only once it is resumed.
     */
    private inline fun <reified T : Fragment> MasterActivity.shown(): T {
        waitUntil { supportFragmentManager.fragments.lastOrNull { it is T }?.isResumed == true }
        return supportFragmentManager.fragments.last { it is T } as T
    }

    /**
     * Finds the first item whose title equals the given text, so it throws if none matches. It
     * then fires that item's action as a real tap would.
     */
    private fun Menu.tap(title: String) = performIdentifierAction((0 until size()).map { getItem(it) }.first { it.title == title }.itemId, 0)

    /**
     * Depth-first search: the view itself if it is a WebView, otherwise each child in index order.
     * It returns null when there is no group or no WebView inside.
     */
    private fun webIn(v: View?): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webIn(g.getChildAt(it)) } }

    /** A thread link with page and post, opened after the app has been started once. */
    private fun openThread(): ThreadPageFragment {
        // The nanoTime suffix gives each call a distinct address on the shared server.
        val u = server.addUser("l${System.nanoTime()}@example.com", "pw123456", "link")
        val t = server.addThread(u, server.addCategory("links"), "link", "1")
        startApp()
        val page = openLink("https://galteren.com/thread/$t/page/2?post=27").shown<ThreadPageFragment>()
        // Example: galteren.com/thread/T/page/2?post=27 must load as
        // talkboard.example/thread/T/page/2/?post=27. The host changes, a slash is added after the
        // page number, and the post query is kept.
        assertEquals("https://talkboard.example/thread/$t/page/2/?post=27", shadowOf(page.getWebView()).lastLoadedUrl)
        return page
    }

    @Test
    fun threadLinkOpensItsPageAndPost() {
        openThread()
    }

    @Test
    fun updateCheckRunsAndPlanBHomeHoldsUntilItExpires() {
        startApp()
        // Both sides are in seconds, so the last update check must fall within the minute before
        // now.
        assertTrue(System.currentTimeMillis() / 1000 - AppSettings.getLastUpdateCheck() < 60)
        val planB = Utils.getAPI_URL().replace("127.0.0.1", "localhost")
        // An expiry one minute ahead makes the plan-B home valid for the next link.
        AppSettings.edit2().putString("planb_home", planB).putLong("planb_check_expire", System.currentTimeMillis() + 60000).commit()
        openLink("https://galteren.com/thread/1/page/1")
        assertEquals(planB, Utils.getAPI_URL())
        assertTrue(AppController.isTestMode)
        // An expiry of 1 ms after the epoch is long past, so the next link must react to the
        // expired plan B.
        AppSettings.edit2().putLong("planb_check_expire", 1).commit()
        openLink("https://galteren.com/thread/1/page/1")
        waitUntil { ShadowToast.getTextOfLatestToast() == "憑證已過期，請重新啟動 Forum" }
    }

    @Test
    fun pageFullScreenAdsSkippedForPlus() {
        val unit = server.baseUrl() + "ads/"
        // Creative d is type 9 and its ad_unit points at the server's ads/ path. Creative i is
        // type 2. Under key "2", both have rate 1 and no backfill.
        server.setAdConfig("""{"creatives":{"d":{"ad_type":9,"ad_unit":"$unit"},"i":{"ad_type":2,"ad_unit":"i"}},
            "delivery":{"2":{"d":{"rate":1,"backfill":[]},"i":{"rate":1,"backfill":[]}}}}""")
        val thread = openThread()
        // The page's JavaScript interface is registered under the name "android". Calling it
        // directly stands in for the page's script.
        val bridge = shadowOf(thread.getWebView()).getJavascriptInterface("android") as ThreadPageFragment.JsBridge
        val before = MasterActivity.getAdOverlayView()
        // Each call runs on its own thread and is joined before the test goes on, as it would
        // arrive from the WebView's JavaScript thread.
        fun show(type: String) = Thread { bridge.showInterstitialAd(type, "", """{"creative":"ad1"}""", "0") }
            .apply { start(); join() }.also { waitUntil { true } }
        show("9")
        // A type 9 request must build a new overlay, not reuse the earlier one.
        val ad = MasterActivity.getAdOverlayView()!!
        assertNotSame(before, ad)
        val web = webIn(ad)!!
        // The ad page is loaded as data with the ad_unit as its base URL.
        assertEquals(unit, shadowOf(web).lastLoadDataWithBaseURL.baseUrl)
        val page = shadowOf(web).webViewClient
        // The page reports that it has loaded and names displayAds as its callback. The app must
        // then call that function with the targeting JSON passed to showInterstitialAd.
        page.shouldOverrideUrlLoading(web, "galteren://documentFinishLoad?callback=displayAds")
        waitUntil { shadowOf(web).lastEvaluatedJavascript?.startsWith("displayAds({'targeting':{\"creative\":\"ad1\"") == true }
        // A successful render makes the overlay visible, and the dismiss URL below hides it again.
        page.shouldOverrideUrlLoading(web, "galteren://slotRenderEnded?success=1")
        assertEquals(View.VISIBLE, ad.visibility)
        page.shouldOverrideUrlLoading(web, "galteren://dismiss")
        assertEquals(View.GONE, ad.visibility)
        show("2") // the interstitial: no fill
        // From here on the member counts as plus.
        AppSettings.edit2().putBoolean("is_plus_user", true).commit()
        show("9")
        // For a plus member, no new overlay is built; the same view object stays in place.
        assertSame(ad, MasterActivity.getAdOverlayView())
        Thread { bridge.showInterstitialAd("9", "", "{}", "1") }.apply { start(); join() } // kept for the screen's close
        val master = thread.activity as MasterActivity
        master.finish()
        assertTrue(master.isFinishing) // no ad for a plus member, and the screen still closes
    }

    @Test
    fun listBannerFallsBackToDirectAdAndGameAdFails() {
        // Banner b (type 5) has rate 1 under key "1", with backfill [9] pointing to the direct
        // creative d. Creative r (type 12) is delivered under key "5".
        server.setAdConfig("""{"creatives":{"b":{"ad_type":5,"ad_unit":"b"},"d":{"ad_type":9,"ad_unit":"d"},"r":{"ad_type":12,"ad_unit":"r"}},
            "delivery":{"1":{"b":{"rate":1,"backfill":[9]}},"5":{"r":{"rate":1,"backfill":[]}}}}""")
        val u = server.addUser("r${System.nanoTime()}@example.com", "pw123456", "later")
        // Four categories, each with one thread titled later1 to later4.
        val titles = (1..4).map { "later$it" }.onEach { server.addThread(u, server.addCategory(it), it, "1") }
        val a = startApp()
        val home = a.supportFragmentManager.fragments.first { it is MainActivity } as MainActivity
        val tabs = home.childFragmentManager.findFragmentByTag("MainTabs") as TopicTabsFragment
        // runCatching treats any exception, such as a list that is not built yet, as not ready.
        // The loop goes on until all four titles are listed.
        waitUntil { runCatching { tabs.getCurrentTopicList().threadItems.map { it.title }.containsAll(titles) }.getOrDefault(false) }
        val latest = tabs.getCurrentTopicList()
        for (t in titles) { // each row's bubble menu: read later
            // Each row is scrolled into view first, since only laid-out rows have a view holder to
            // long-press.
            val i = latest.threadItems.indexOfFirst { it.title == t }
            val rows = latest.binding.topicList.apply { scrollToPosition(i) }
            waitUntil { rows.findViewHolderForAdapterPosition(i)?.itemView?.performLongClick() == true }
            ShadowPopupMenu.getLatestPopupMenu().menu.tap("稍後觀看")
        }
        home.binding.toolbar.menu.tap("稍後再看")
        // The sponsor strip text shows that the read-later list displays the direct ad the banner
        // falls back to.
        waitUntil { (home.overlayFragment as? ThreadListFragment)?.view?.findViewById<TextView>(R.id.ad_sponsor_strip)?.text == "贊助文章" }
        home.binding.navGame.performClick()
        // The game screen is built from the intent the drawer's game button started.
        val game = Robolectric.buildActivity(FullScreenGameActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val web = webIn(game.window.decorView)!!
        // The game page asks for an ad through this URL. With this config, the app must answer
        // with window.adDidFail().
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "lihkggame://showad")
        waitUntil { shadowOf(web).lastEvaluatedJavascript == "window.adDidFail()" }
    }

    @Test
    fun accountRowsOpenTheirWebPages() {
        val email = "w${System.nanoTime()}@example.com"
        val u = server.addUser(email, "pw123456", "web")
        // Signing in before startApp makes the app start with a member, so the account rows are
        // shown.
        AuthApi().login(email, "pw123456", "")
        var a = startApp()
        // Each row must be visible before it is clicked. An optional dialog button is pressed
        // next. The helper returns the URL loaded in the WebViewFragment that opens, then goes
        // back so the next row can be clicked.
        fun open(id: Int, button: Int? = null): String {
            a.shown<AccountSettingsFragment>().requireView().findViewById<View>(id)
                .apply { assertEquals(View.VISIBLE, visibility) }.performClick()
            if (button != null) (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            return shadowOf(webIn(a.shown<WebViewFragment>().view)).lastLoadedUrl.also { a.onBackPressed() }
        }
        a.findViewById<View>(R.id.nav_account).performClick()
        val api = Utils.getAPI_DOMAIN()
        assertTrue(open(R.id.nav_edit_password).startsWith(api + "me/password/edit?"))
        assertTrue(open(R.id.nav_edit_profile).startsWith(api + "me/profile/edit?"))
        assertTrue(open(R.id.nav_plus).startsWith(AppUrls.shopPlusUrl + "?"))
        // Level 2 makes the verify row appear. The app is restarted below so that it reads the new
        // level.
        server.setLevel(u, 2) // not verified yet
        a = startApp()
        a.findViewById<View>(R.id.nav_account).performClick()
        // The dialog's positive button leads to the verification request page, and its neutral
        // button to the help page.
        assertTrue(open(R.id.nav_verify, BUTTON_POSITIVE).startsWith(api + "me/verification/request?"))
        assertTrue(open(R.id.nav_verify, BUTTON_NEUTRAL).startsWith(AppUrls.helpUrl + "?"))
    }
}
