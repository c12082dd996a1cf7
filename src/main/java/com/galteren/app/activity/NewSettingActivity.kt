package com.galteren.app.activity

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.databinding.SettingBinding
import app.storage.RecentSearchedPreference
import com.galteren.app.AppConfig
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.SettingActivity
import com.galteren.app.Utils
import com.galteren.app.adapter.PreferenceAdapter.PreferenceItem
import com.galteren.app.adapter.PreferenceRecyclerAdapter
import com.galteren.app.createIntent
import com.galteren.app.fragment.preference.DevSettingsFragment
import com.galteren.app.fragment.preference.DisplayPreferenceFragment
import com.galteren.app.fragment.preference.HomeDrawerSettingsFragment
import com.galteren.app.fragment.preference.ListSettingsFragment
import com.galteren.app.fragment.preference.NotificationPreferenceFragment
import com.galteren.app.fragment.preference.PasscodeSettingsFragment
import com.galteren.app.fragment.preference.PostSettingsFragment
import com.galteren.app.fragment.preference.PreferenceSearchFragment
import com.galteren.app.fragment.preference.SupportPreferenceFragment
import com.galteren.app.launchIo
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.LockableActivity
import settings.IconBadgeItem
import settings.SettingsItem

/**
 * The settings screen opened from the home drawer (request 13577). Its list opens the preference
 * pages of fragment/preference over it; the search bar opens PreferenceSearchFragment. The ids of
 * the list rows are the page ids that assets/preference.yaml gives each page.
 */
class NewSettingActivity : LockableActivity(), PreferenceSearchFragment.PreferenceSelectListener {
    private lateinit var binding: SettingBinding
    private val backStackListener = NewSettingFragmentListener(this)

    /**
     * Any change made here asks MasterActivity to rebuild its screens, so they read the new
     * values.
     */
    private val preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        setResult(Activity.RESULT_OK, Intent().putExtra("forceReload", true))
    }

    private val itemListener = object : SettingsItem.ItemListener {
        override fun onItemClick(position: Int, clickType: Int, view: View) {
            // IconBadgeItem reports its id as the position.
            openPage(position, -1)
        }

        override fun onValueChanged(position: Int, value: Any) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        styleToolbar(binding.toolbar)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = "設定"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Utils.setThemedElements(this, binding.appBar)

        val items = arrayListOf<SettingsItem>(
            IconBadgeItem(PAGE_DISPLAY, "顯示設定", R.drawable.ic_insert_photo_white_24dp, itemListener),
            IconBadgeItem(PAGE_LIST, "列表設定", R.drawable.ic_chrome_reader_mode_white_24dp, itemListener),
            IconBadgeItem(PAGE_HOME_DRAWER, "主頁選單", R.drawable.ic_star_white_24dp, itemListener),
            IconBadgeItem(PAGE_POST, "發表設定", R.drawable.ic_reply_white_24dp, itemListener),
            IconBadgeItem(PAGE_NOTIFICATION, "通知設定", R.drawable.ic_notifications_black_24dp, itemListener),
            IconBadgeItem(PAGE_PASSCODE, "密碼保護", R.drawable.ic_report_white_24dp, itemListener),
            IconBadgeItem(PAGE_CUSTOM_BACKGROUND, "自訂背景", R.drawable.ic_gallery, itemListener),
            IconBadgeItem(PAGE_SUPPORT, "幫助", R.drawable.ic_globe_lined, itemListener),
            IconBadgeItem(PAGE_MORE, "更多設定", R.drawable.ic_content_copy_white_24dp, itemListener)
        )
        // The developer page is only offered in DEVELOP builds.
        if (AppConfig.DEVELOP) {
            items.add(IconBadgeItem(PAGE_DEV, "開發者設定", R.drawable.ic_report_white_24dp, itemListener))
        }
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = PreferenceRecyclerAdapter(this, items)

        binding.settingsSearchBar.setOnClickListener { openSearch() }
        // A search screen restored after a configuration change gets its listener back.
        (supportFragmentManager.findFragmentByTag(TAG_SEARCH) as? PreferenceSearchFragment)?.listener = this
        supportFragmentManager.addOnBackStackChangedListener(backStackListener)
        restoreGesture(this)
        AppSettings.getPrefs().registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onDestroy() {
        AppSettings.getPrefs().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        supportFragmentManager.removeOnBackStackChangedListener(backStackListener)
        super.onDestroy()
    }

    private fun openSearch() {
        val fragment = PreferenceSearchFragment()
        fragment.listener = this
        showFragment(fragment, TAG_SEARCH)
    }

    /**
     * A search result's page is the last node of its path; the pick is kept as a recent search.
     */
    override fun onPreferenceSelected(preference: PreferenceItem) {
        val pageId = (preference.path?.lastOrNull() as? PreferenceItem)?.id ?: return
        launchIo {
            AppController.database?.recentUploadImgDao?.insertPreference(
                RecentSearchedPreference(preference.id, preference.title, preference.summary ?: "", pageId, System.currentTimeMillis())
            )
        }
        supportFragmentManager.popBackStack()
        openPage(pageId, preference.id)
    }

    /**
     * Shows the page with this id; a scrollToPreferenceId other than -1 makes the page scroll to
     * that row and press it.
     */
    private fun openPage(pageId: Int, scrollToPreferenceId: Int) {
        val fragment: Fragment = when (pageId) {
            PAGE_DISPLAY -> DisplayPreferenceFragment.newInstance("顯示設定")
            PAGE_LIST -> ListSettingsFragment.newInstance("列表設定")
            PAGE_HOME_DRAWER -> HomeDrawerSettingsFragment.newInstance("主頁選單")
            PAGE_POST -> PostSettingsFragment.newInstance("發表設定")
            PAGE_NOTIFICATION -> NotificationPreferenceFragment.newInstance("通知設定")
            PAGE_PASSCODE -> PasscodeSettingsFragment.newInstance("密碼保護")
            PAGE_SUPPORT -> SupportPreferenceFragment.newInstance("幫助")
            PAGE_DEV -> DevSettingsFragment.newInstance("開發者設定")
            // Started for a result, so LockableActivity reads their skipPasscode/689777 answers.
            PAGE_CUSTOM_BACKGROUND -> {
                startActivityForResult(createIntent(this, CustomBGCreatorActivity::class.java), REQUEST_SCREEN)
                return
            }
            PAGE_MORE -> {
                startActivityForResult(createIntent(this, SettingActivity::class.java), REQUEST_SCREEN)
                return
            }
            else -> return
        }
        if (scrollToPreferenceId != -1) {
            fragment.requireArguments().putInt("scrollToPreferenceId", scrollToPreferenceId)
        }
        showFragment(fragment, null)
    }

    private fun showFragment(fragment: Fragment, tag: String?) {
        supportFragmentManager.beginTransaction()
            .add(R.id.container, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    companion object {
        const val PAGE_DISPLAY = 1
        const val PAGE_LIST = 2
        const val PAGE_HOME_DRAWER = 3
        const val PAGE_POST = 4
        const val PAGE_NOTIFICATION = 5
        const val PAGE_PASSCODE = 6
        const val PAGE_CUSTOM_BACKGROUND = 7
        const val PAGE_SUPPORT = 8
        const val PAGE_DEV = 9
        const val PAGE_MORE = 10
        private const val TAG_SEARCH = "search"
        private const val REQUEST_SCREEN = 1

        /**
         * Called whenever the back stack changes. While a page is shown, the list under it is
         * hidden and the activity's own swipe-back is off, so the page's swipe-back alone
         * applies; with no page left both come back.
         */
        @JvmStatic
        fun restoreGesture(activity: NewSettingActivity) {
            val onList = activity.supportFragmentManager.backStackEntryCount == 0
            activity.getSwipeBackLayout().setEnableGesture(onList)
            val visibility = if (onList) View.VISIBLE else View.GONE
            activity.binding.appBar.visibility = visibility
            activity.binding.recyclerView.visibility = visibility
        }
    }
}
