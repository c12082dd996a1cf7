/*
 * Shows the home-drawer settings list next to a live preview of the drawer. createMenuItems builds
 * seven rows whose ids 301 to 305 are routed through one shared listener: switch changes toggle
 * views in the preview, and clicks on 302 and 303 open other activities. createDrawerView inflates
 * the preview, stores its rows and icons in lateinit fields and applies the stored preferences, so
 * the visibility setters work only after it has run. onViewsReady embeds that preview, locks it,
 * and after a short delay slides it into place.
 */
package com.galteren.app.fragment.preference

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.graphics.toColorInt
import com.galteren.app.CustomCateActivity
import com.galteren.app.R
import com.galteren.app.SettingNewSortActivity
import com.galteren.app.SettingSortActivity
import com.galteren.app.Utils
import com.galteren.app.createIntent
import com.galteren.app.showFragmentToast
import com.galteren.app.utils.AppSettings
import settings.HeaderItem
import settings.SettingsItem
import settings.SwitchPreference2
import settings.TitleSummaryItem

class HomeDrawerSettingsFragment : VisualisedSettingFragment() {

    /**
     * Filled from the "title" argument in initViews; null means the default title is used.
     */
    private var title: String? = null
    private lateinit var drawerRootContainer: LinearLayout
    /**
     * Only one of channelTwoRow and channelSingleRow is visible at a time, as set by
     * setChannelRowsVisible.
     */
    private lateinit var channelTwoRow: LinearLayout
    private lateinit var channelSingleRow: LinearLayout
    private lateinit var themeAction: ImageView
    private lateinit var profileAction: ImageView
    private lateinit var notificationAction: ImageView
    private lateinit var gameCenterAction: ImageView

    /**
     * One listener serves every row, so the ids checked here must match the ids given in
     * createMenuItems.
     */
    private val listener =
        object : SettingsItem.ItemListener {
            override fun onValueChanged(id: Int, value: Any) {
                when (id) {
                    // Only the switch rows report these ids, and each sends its new on/off state
                    // as the value.
                    301 -> setChannelRowsVisible(value as Boolean)
                    304 -> setThemeVisible(value as Boolean)
                    305 -> setGameCenterVisible(value as Boolean)
                }
            }

            override fun onItemClick(id: Int, index: Int, which: View) {
                when (id) {
                    302 -> {
                        // Non-members get a toast instead of the sort screen.
                        if (Utils.isUser()) {
                            // The same preference behind switch 301 decides which sort screen
                            // opens; with nothing stored, the default true opens
                            // SettingNewSortActivity.
                            if (AppSettings.getBoolean2(
                                    "setting_new_menu",
                                    true
                                )
                            ) {
                                // activity is null when the fragment is detached, and then the
                                // click does nothing.
                                activity?.let {
                                    // Under Android's contract, a negative request code means no
                                    // result is delivered back to the activity.
                                    it.startActivityForResult(
                                        createIntent(
                                            it,
                                            SettingNewSortActivity::class.java
                                        ),
                                        -1
                                    )
                                }
                            } else {
                                activity?.let {
                                    it.startActivityForResult(
                                        createIntent(
                                            it,
                                            SettingSortActivity::class.java
                                        ),
                                        -1
                                    )
                                }
                            }
                        } else showFragmentToast(
                            this@HomeDrawerSettingsFragment,
                            "請登入以使用會員專用功能"
                        )
                    }
                    303 -> activity?.let {
                        it.startActivityForResult(
                            createIntent(
                                it,
                                CustomCateActivity::class.java
                            ),
                            -1
                        )
                    }
                }
            }
        }

    /**
     * The ids 11 and 12 belong to headers, and 301 to 305 are the ids the listener reacts to.
     */
    private fun createMenuItems(): ArrayList<SettingsItem> {
        // These defaults must match the defaults read in createDrawerView, or on a fresh install
        // the switches and the preview would disagree.
        val newMenuDefault: Boolean? = true
        val shortcutDefault: Boolean? = newMenuDefault
        return arrayListOf(
            HeaderItem(
                11,
                "討論區"
            ),
            SwitchPreference2(
                301,
                "雙列轉台選單",
                "setting_new_menu",
                newMenuDefault,
                listener = listener
            ),
            TitleSummaryItem(
                302,
                "討論區排列",
                listener = listener
            ),
            TitleSummaryItem(
                303,
                "自選台設定",
                listener = listener
            ),
            HeaderItem(12, "功能表"),
            SwitchPreference2(
                304,
                "主題切換捷徑",
                "toggle_theme_shortcut",
                shortcutDefault,
                listener = listener
            ),
            SwitchPreference2(
                305,
                "GALTEREN Game Center",
                "toggle_game_center_shortcut",
                shortcutDefault,
                listener = listener
            )
        )
    }

    private fun createDrawerView(): View {
        val inflate =
            LayoutInflater.from(context)
                .inflate(R.layout.layout_preview_home_drawer, null) as RelativeLayout
        drawerRootContainer = inflate.findViewById(R.id.item_drawer_root_container)
        val layoutDrawerActionContainer =
            inflate.findViewById(R.id.item_drawer_action_container) as LinearLayout
        val layoutDrawerNavContainer =
            inflate.findViewById(R.id.item_drawer_nav_container) as LinearLayout
        // Theme value 43 selects the darker, translucent backgrounds; any other value gets light
        // opaque ones.
        val isDark = Utils.usingTheme == 43
        layoutDrawerActionContainer.setBackgroundColor(
            (if (isDark) "#CC000000"
            else "#F5F5F5").toColorInt()
        )
        layoutDrawerNavContainer.setBackgroundColor(
            (if (isDark) "#E50A0A0A"
            else "#FFFFFFFF").toColorInt()
        )
        // These lookups fill the lateinit fields that the listener's visibility setters use.
        channelTwoRow = layoutDrawerNavContainer.findViewById(R.id.item_channel_two_row)
        channelSingleRow = layoutDrawerNavContainer.findViewById(R.id.item_channel_single_row)
        themeAction = layoutDrawerActionContainer.findViewById(R.id.nav_theme)
        profileAction = layoutDrawerActionContainer.findViewById(R.id.nav_account)
        notificationAction = layoutDrawerActionContainer.findViewById(R.id.nav_notify)
        gameCenterAction = layoutDrawerActionContainer.findViewById(R.id.nav_game)
        // Without a user token, the profile and notification icons are hidden, and nothing in this
        // fragment shows them again.
        if (!AppSettings.hasUserToken()) {
            profileAction.visibility = View.GONE
            notificationAction.visibility = View.GONE
        }
        // Reading the stored values makes the preview start in the state the switches show.
        val valueByDef = AppSettings.getBoolean2("setting_new_menu", true)
        val showTheme = AppSettings.getBoolean2("toggle_theme_shortcut", true)
        val showGame = AppSettings.getBoolean2("toggle_game_center_shortcut", true)
        setThemeVisible(showTheme)
        setGameCenterVisible(showGame)
        setChannelRowsVisible(valueByDef)
        return inflate
    }

    private fun animateDrawerIn() {
        expandPanel()
        // The slide starts 250 ms after this call, which itself runs 100 ms after onViewsReady, so
        // it begins about 350 ms in.
        drawerRootContainer.animate()?.translationX(0.0f)
            ?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.setStartDelay(250L)?.start()
    }

    private fun setGameCenterVisible(isVisible: Boolean) {
        gameCenterAction.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun setThemeVisible(isVisible: Boolean) {
        themeAction.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * A true flag shows the two-row layout and hides the single row; false does the reverse.
     */
    private fun setChannelRowsVisible(flag: Boolean) {
        channelSingleRow.visibility = if (flag) View.GONE else View.VISIBLE
        channelTwoRow.visibility = if (flag) View.VISIBLE else View.GONE
    }

    override fun initViews() {
        val args = arguments
        if (args != null && args.containsKey("title")) {
            title = args.getString("title")
        }
        // With no "title" argument, the default title is used.
        setupPreferenceList(title ?: "偏好設定", createMenuItems())
    }

    override fun onViewsReady() {
        setEmbeddedView(createDrawerView())
        setTouchEnabled(false)
        setCollapseAllowed(false)
        // The handler posts to the looper of the calling thread, so animateDrawerIn runs on that
        // thread.
        val handler = Handler(Looper.myLooper()!!)
        handler.postDelayed({ animateDrawerIn() }, 100L)
    }

    companion object {

        /**
         * The title passed here travels in the arguments bundle and is read back in initViews.
         */
        fun newInstance(title: String): HomeDrawerSettingsFragment {
            val fragment = HomeDrawerSettingsFragment()
            val bundle = Bundle()
            bundle.putString("title", title)
            fragment.arguments = bundle
            return fragment
        }
    }
}
