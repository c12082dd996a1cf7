/*
 * Boots the app from its launcher and checks the first things a user meets: the splash screen's
 * errors, retry and help buttons, the home screen's notices, shortcut bar and category drawer, the
 * read-later list and the passcode gate. Each test sets up stored preferences or server content
 * first, then launches, and reads results from dialogs, toasts, fragments and views. launch reads
 * TestServer.server before building MasterActivity with a MAIN/LAUNCHER intent. dialogText returns
 * the message only while the latest dialog is still showing.
 */
package com.galteren.app

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galteren.app.activity.DiagnosticsActivity
import com.galteren.app.activity.MainActivity
import com.galteren.app.activity.SplashFragment
import com.galteren.app.fragment.DohSettingsSheet
import com.galteren.app.fragment.TopicTabsFragment
import com.galteren.app.fragment.preference.SupportPreferenceFragment
import com.galteren.app.utils.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun launch(): MasterActivity {
        // Reading the property evaluates the server before the activity is built.
        TestServer.server
        return Robolectric.buildActivity(MasterActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
    }

    private fun dialogText(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun launcherBootsToHome() {
        startApp()
        // The provider check gets past the manifest (Play services' version is there) and finds
        // what this host has: no Play services, which the app reports as such.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Google Play Services 找不到", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun authErrorAtBootShowsPopupAndTheHelpButtonsWork() {
        // A stored user id with a token the server does not know makes the boot call fail with the
        // re-login popup.
        AppController.mPref.edit().putString("user_id", "424242").putString("user_token", "stale").commit()
        val activity = launch()
        waitUntil { dialogText() == "請重新登入" }
        val splash = activity.supportFragmentManager.fragments.first { it is SplashFragment }
        val root = splash.requireView()
        root.findViewById<View>(R.id.diagnosticsText).performClick()
        assertEquals(DiagnosticsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        root.findViewById<View>(R.id.action_connection_prefs).performClick()
        // The connection-settings button opens DohSettingsSheet under the tag "PREF".
        waitUntil { activity.supportFragmentManager.findFragmentByTag("PREF") is DohSettingsSheet }
        root.findViewById<View>(R.id.contactText).performClick()
        waitUntil { activity.supportFragmentManager.fragments.any { it is SupportPreferenceFragment } }
    }

    @Test
    fun unreachableServerCountsDownToARetry() {
        TestServer.server
        // Pointing the API at port 1 on the loopback address, where the test sets up no server,
        // makes the splash connection fail and start its countdown.
        Utils.setAPI_URL("http://127.0.0.1:1/api_v2/")
        val activity = launch()
        waitUntil {
            val splash = activity.supportFragmentManager.fragments.firstOrNull { it is SplashFragment }
            splash?.view?.findViewById<TextView>(R.id.statusText)?.text?.contains("秒後自動重試") == true
        }
    }

    @Test
    fun homeShowsNoticesShortcutsAndTheCategoryMenu() {
        val server = TestServer.server
        val user = server.addUser("home@example.com", "home1234", "首頁")
        val cat = server.addCategory("首頁分區")
        val tid = server.addThread(user, cat, "捷徑主題", "內容")
        val dropped = server.addThread(user, cat, "移除的捷徑", "內容")
        server.addNotice("首頁公告", "公告內容")
        // Three shortcuts: a live thread, an id the test never creates, and a second live thread
        // removed further down.
        AppSettings.onShortCutUpdate(tid, "捷徑")
        AppSettings.onShortCutUpdate(987654, "已刪除")
        AppSettings.onShortCutUpdate(dropped, "移除")
        val home = startApp().supportFragmentManager.fragments.first { it is MainActivity } as MainActivity
        waitUntil { ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(android.R.id.message)?.text == "公告內容" } }
        // The shortcut bar lists the live thread and drops the one the server no longer has.
        waitUntil { home.threadList.map { it.thread_id }.sorted() == listOf(tid, dropped) }
        // The id no thread was created for is removed from the stored shortcuts as well as from
        // the bar.
        assertFalse(AppSettings.shortCuts.thread_id.contains(987654))
        // 移除 on a long-pressed shortcut takes it off the bar at once; the reload keeps the rest.
        val bar = home.binding.shortcutBar
        val at = home.threadList.indexOfFirst { it.thread_id == dropped }
        waitUntil { bar.findViewHolderForAdapterPosition(at) != null }
        bar.findViewHolderForAdapterPosition(at)!!.itemView.performLongClick()
        // Lets the long-press dialog appear before its button is pressed.
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Running just one main-looper task means the check below sees the list right after the
        // removal, before any reload.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask() // the button's handler, nothing more
        assertEquals(listOf(tid), home.threadList.map { it.thread_id })
        // The bar must settle with one row in its adapter and one child view, and the reload must
        // keep that row.
        waitUntil { bar.adapter!!.itemCount == 1 && bar.childCount == 1 }
        assertEquals(listOf(tid), home.threadList.map { it.thread_id })
        home.binding.drawerLayout.openDrawer(Gravity.LEFT)
        waitUntil { home.binding.newMenu.findViewHolderForAdapterPosition(0) != null }
        val menu = home.requireActivity().let { (it as MasterActivity).menuItems }
        // Finds the drawer row for the test's category, which is scrolled into view before the
        // tap.
        val row = menu.indexOfFirst { it.category?.cat_id == cat }
        home.binding.newMenu.scrollToPosition(row)
        waitUntil { home.binding.newMenu.findViewHolderForAdapterPosition(row) != null }
        home.binding.newMenu.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        // The tap must set the toolbar title to the category name and add the topic tabs.
        waitUntil { home.toolbar?.title == "首頁分區" && home.childFragmentManager.fragments.any { it is TopicTabsFragment } }
    }

    @Test
    fun clearingReadLaterEmptiesTheLocalList() {
        val home = startApp().supportFragmentManager.fragments.first { it is MainActivity } as MainActivity
        // Marks thread 1234 locally so that the read-later list is not empty.
        Utils.readLater(1234)
        val menu = home.binding.toolbar.menu
        fun item(title: String) = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
        menu.performIdentifierAction(item("稍後再看").itemId, 0)
        waitUntil { home.overlayFragment != null }
        // Both menu items must be visible while the local read-later list is open.
        assertTrue(item("刪除模式").isVisible && item("全部清除").isVisible) // shown over a local list
        menu.performIdentifierAction(item("全部清除").itemId, 0)
        waitUntil { dialogText() == "確定清除全部記錄?" }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { home.overlayFragment == null }
        // After confirming, the overlay closes and the local mark for 1234 is gone.
        assertFalse(Utils.getReadLater(1234))
    }

    @Test
    fun passcodeAtStartHoldsTheLaunchUntilItReturns() {
        // With the passcode flag stored, launch must start the passcode screen in mode 12 and add
        // no fragment until it returns.
        AppController.mPref.edit().putBoolean("slimeEnabled", true).commit()
        val activity = launch()
        val prompt = shadowOf(activity).nextStartedActivityForResult
        assertEquals(12, prompt.intent.getIntExtra("mode", -1))
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
        // Sending RESULT_OK back lets the launch go on to the home fragment.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null)
        waitUntil { activity.supportFragmentManager.fragments.any { it is MainActivity } }
    }
}
