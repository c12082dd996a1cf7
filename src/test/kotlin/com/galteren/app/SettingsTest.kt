/*
 * Opens the settings screen from the home drawer and drives its pages, dialogs and the screens
 * they start. openSettings starts the app, taps the settings button, and builds NewSettingActivity
 * from the intent started for result. openRow and pageRows then click rows of the top list and of
 * the page stacked over it. holderAt scrolls first, because only laid-out rows have view holders.
 * Network and database reads go through io on a worker thread, and the result is checked in the
 * app's preferences, on the server, or through the activity result.
 */
package com.galteren.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.preference.SwitchPreference
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.activity.CustomBGCreatorActivity
import com.galteren.app.activity.MainActivity
import com.galteren.app.activity.NewSettingActivity
import com.galteren.app.activity.PasscodeActivity
import com.galteren.app.adapter.SortAdapter
import com.galteren.app.api.AuthApi
import com.galteren.app.api.SystemPropertyApi
import com.galteren.app.fragment.preference.ListSettingsFragment
import com.galteren.app.fragment.preference.PreferenceSearchFragment
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.MaterialSearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.concurrent.Executors

/** The settings screen and the screens it opens, from the home drawer's settings button. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The nanoTime suffix keeps this instance's users, categories and preference keys apart from
     * earlier runs on the shared server.
     */
    private val name = "set" + System.nanoTime()

    /** Room and the API refuse the main thread, as in the app. */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    private fun signIn(tag: String) {
        TestServer.server.addUser("$name-$tag@example.com", "pw", "$name-$tag")
        // A success value of 1 means the login was accepted, so later screens see a member.
        assertEquals(1, io { AuthApi().login("$name-$tag@example.com", "pw", "") }.success)
    }

    private fun openSettings(): NewSettingActivity {
        val master = startApp()
        (master.supportFragmentManager.fragments.first { it is MainActivity } as MainActivity).binding.navSettings.performClick()
        val started = shadowOf(master).nextStartedActivityForResult
        // The settings screen must be started for a result with this request code, so the home
        // screen can act on what it returns.
        assertEquals(13577, started.requestCode)
        return Robolectric.buildActivity(NewSettingActivity::class.java, started.intent).setup().get()
    }

    private fun RecyclerView.holderAt(position: Int): RecyclerView.ViewHolder {
        scrollToPosition(position)
        // A row created off screen only gets a holder after layout, so the wait covers the frames
        // after the scroll.
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!
    }

    /** Clicks a row of the settings list; a page opens over it, or another screen starts. */
    private fun NewSettingActivity.openRow(position: Int, page: Boolean = true) {
        findViewById<RecyclerView>(R.id.recyclerView).holderAt(position).itemView.performClick()
        // A page is a fragment added over the list. Waiting for its view makes pageRows usable
        // right after.
        if (page) waitUntil { supportFragmentManager.fragments.lastOrNull()?.view != null }
    }

    /**
     * Always reads the topmost fragment, so it must be called after the page has opened.
     */
    private fun NewSettingActivity.pageRows(): RecyclerView =
        supportFragmentManager.fragments.last().requireView().findViewById(R.id.recyclerView)

    @Test
    fun listStyleChangeReloadsHome() {
        val settings = openSettings()
        settings.openRow(1)
        assertTrue(settings.supportFragmentManager.fragments.last() is ListSettingsFragment)
        settings.pageRows().holderAt(1).itemView.performClick()
        // Item 1 of the style dialog stores "old". The default "new" in the read below makes an
        // unchanged setting fail the check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(1)
        assertEquals("old", AppSettings.getString2("setting_list_style", "new"))
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        // The activity result must ask the home screen to reload, through the forceReload extra.
        assertTrue(shadowOf(settings).resultIntent.getBooleanExtra("forceReload", false))
    }

    @Test
    fun homeDrawerSwitchHidesTheThemeButton() {
        openSettings().run {
            openRow(2)
            pageRows().holderAt(5).itemView.performClick() // 主題切換捷徑
        }
        // A fresh start reads the stored switch: the theme button is hidden and the game button is
        // left as it was.
        val home = startApp().home()
        assertEquals(View.GONE, home.binding.navTheme.visibility)
        assertEquals(View.VISIBLE, home.binding.navGame.visibility)
    }

    @Test
    fun searchOpensThePageOfTheRowAndKeepsIt() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.settings_search_bar).performClick()
        waitUntil { (settings.supportFragmentManager.fragments.lastOrNull() as? PreferenceSearchFragment)?.view != null }
        val search = settings.supportFragmentManager.fragments.last().requireView()
        // The text field is the second child of the search view's first child.
        val field = (search.findViewById<MaterialSearchView>(R.id.search_view).getChildAt(0) as ViewGroup).getChildAt(1) as EditText
        val results = search.findViewById<RecyclerView>(R.id.recyclerView)
        // The index is read from assets/preference.yaml in the background.
        waitUntil { field.setText("字體"); field.onEditorAction(EditorInfo.IME_ACTION_SEARCH); results.adapter!!.itemCount == 2 }
        results.holderAt(1).itemView.performClick()
        waitUntil { (settings.supportFragmentManager.fragments.lastOrNull() as? ListSettingsFragment)?.view != null }
        val dao = AppController.database!!.recentUploadImgDao
        // The chosen preference is recorded once in the history table. Its stored id is compared
        // below.
        waitUntil { io { dao.countPreferences() } == 1 }
        assertEquals(402, io { dao.recentPreferences[0].prefId })
    }

    @Test
    fun memberPushRuleIsSentToTheServer() {
        signIn("n")
        val settings = openSettings()
        settings.openRow(4)
        val rows = settings.pageRows()
        // Row 5 is 新回覆; it is usable once the member's push setting has come back.
        waitUntil { rows.adapter!!.itemCount == 12 && rows.holderAt(5).itemView.findViewWithTag<Switch>("SWITCH").let { it.isEnabled && it.isChecked } }
        rows.holderAt(5).itemView.performClick()
        // The server is polled until the member's new_reply push setting reads false.
        waitUntil { !io { SystemPropertyApi().loadSystemProperty() }.response.me!!.meta_data.push_setting!!.new_reply }
    }

    @Test
    fun passcodeSetFromSettingsIsStored() {
        val settings = openSettings()
        settings.openRow(5)
        settings.pageRows().holderAt(1).itemView.performClick()
        val started = shadowOf(settings).nextStartedActivityForResult
        // The passcode screen must be started with mode 10.
        assertEquals(10, started.intent.getIntExtra("mode", 0))
        val passcode = Robolectric.buildActivity(PasscodeActivity::class.java, started.intent).setup().get()
        val keypad = passcode.findViewById<ViewGroup>(R.id.pinLockView)
        // Flattens the keypad's rows into one list of buttons. type() then clicks, for each digit,
        // the first button whose text is that digit.
        val keys = (0 until keypad.childCount).flatMap { r -> (keypad.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) as Button } } }
        fun type(pin: String) = pin.forEach { d -> keys.first { it.text == d.toString() }.performClick() }
        type("1357")
        // The keypad keeps the first PIN until it is cleared.
        passcode.findViewById<View>(R.id.cancelButton).performClick()
        type("1357")
        // After a second entry the passcode screen finishes on its own.
        assertTrue(passcode.isFinishing)
        // The passcode screen's result is handed back to settings, which stores the passcode state
        // that isSlimeEnabled reads.
        shadowOf(settings).receiveResult(started.intent, shadowOf(passcode).resultCode, null)
        assertTrue(AppSettings.isSlimeEnabled())
    }

    @Test
    fun presetWallpaperBecomesTheCustomBackground() {
        val settings = openSettings()
        // With image access granted, the background creator can list the wallpapers.
        shadowOf(settings.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Row 6 starts a separate activity instead of a page, so nothing waits for a fragment.
        settings.openRow(6, page = false)
        val creator = Robolectric.buildActivity(CustomBGCreatorActivity::class.java, shadowOf(settings).nextStartedActivityForResult.intent).setup().get()
        val slide = creator.findViewById<ViewGroup>(R.id.panel_wallpaper_slide)
        waitUntil { slide.childCount > 0 }
        // The first tap downloads the preset from the server, the second previews it.
        slide.getChildAt(0).performClick()
        // The first wallpaper counts as downloaded once its view no longer contains a child tagged
        // "#NONEXIST_VIEW".
        waitUntil { slide.getChildAt(0).findViewWithTag<View>("#NONEXIST_VIEW") == null }
        slide.getChildAt(0).performClick()
        creator.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_done, 0)
        assertTrue(creator.isFinishing)
        assertTrue(AppSettings.isCustomBackgroundEnabled())
        // The chosen background must be saved as a non-empty file at the stored URI's path.
        assertTrue(File(AppSettings.getCustomBackgroundURI()!!.path!!).length() > 0)
    }

    @Test
    fun pinnedChannelIsSavedToTheServer() {
        signIn("s")
        val cat = TestServer.server.addCategory("$name-cat")
        val settings = openSettings()
        settings.openRow(2)
        settings.pageRows().holderAt(2).itemView.performClick()
        val sort = Robolectric.buildActivity(SettingNewSortActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val list = sort.findViewById<RecyclerView>(R.id.recyclerView)
        // Every row is scrolled into view to get its holder. The chosen row has this run's
        // category name and a visible add button.
        val row = (0 until list.adapter!!.itemCount).map { list.holderAt(it) as SortAdapter.SortViewHolder }
            .first { it.titleView.text == "$name-cat" && it.addButton?.visibility == View.VISIBLE }
        row.addButton!!.performClick()
        shadowOf(sort).clickMenuItem(R.id.menu_save)
        waitUntil { sort.isFinishing }
        // Reading back from the server shows the saved pin: the first fixed list must hold only
        // the new category.
        val pinned = io { SystemPropertyApi().loadSystemProperty() }.response.fixed_category_list!![0].cat_list
        assertEquals(listOf(cat), pinned.map { it.cat_id })
    }

    @Test
    fun devPreferenceListRemovesTheLongPressedKey() {
        val settings = openSettings()
        // The "zz_" prefix sorts this key after the others, so it is the last row.
        AppSettings.edit2().putString("zz_$name", "x").apply()
        settings.openRow(9)
        val rows = settings.pageRows()
        // The stored preferences are listed last, in key order.
        rows.holderAt(rows.adapter!!.itemCount - 1).itemView.performLongClick()
        waitUntil { !AppSettings.prefs.contains("zz_$name") }
    }

    @Test
    fun legacySettingsOpenTheOldNotificationScreen() {
        val settings = openSettings()
        // Row 8 starts the older SettingActivity for a result.
        settings.openRow(8, page = false)
        val legacy = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(settings).nextStartedActivityForResult.intent).setup().get()
        val push = legacy.findPreference("push_setting")
        // Calls the preference's click listener directly, which starts the notification screen.
        push.onPreferenceClickListener.onPreferenceClick(push)
        val notify = Robolectric.buildActivity(SettingNotifyActivity::class.java, shadowOf(legacy).nextStartedActivity).setup().get()
        (notify.findPreference("notify_receive") as SwitchPreference).isChecked = false
        waitUntil { !AppSettings.isReceiveNotify() }
    }
}
