/*
 * Shows a fixed list of posting preferences: three headed groups of on/off switches, several
 * followed by a text line that explains them. Each switch is bound to a stored preference key and
 * defaults to true, and none of them is given a listener here. The list is built in
 * onPreferenceViewReady, using the title passed through newInstance or a default one.
 */
package com.galteren.app.fragment.preference

import android.os.Bundle
import android.view.View
import settings.HeaderItem
import settings.SettingsItem
import settings.SwitchPreference2
import settings.TextItem

class PostSettingsFragment : PreferenceListFragment() {

    private var title: String? = null

    private val listener = NoOpListener()

    private fun createMenuItems(): ArrayList<SettingsItem> {
        val functionHeader = HeaderItem(41, "功能設定")
        // Every switch starts from this same true default when nothing is stored yet.
        val previewDefault: Boolean? = true
        val switchDefault: Boolean? = previewDefault
        return arrayListOf(
            functionHeader,
            SwitchPreference2(
                601,
                "發表前預覽",
                "setting_preview_before_post",
                previewDefault
            ),
            TextItem(
                602,
                "發表主題或回覆前先作預覽"
            ),
            HeaderItem(42, "表情圖示"),
            SwitchPreference2(
                603,
                "即時預覽表情圖示",
                "use_icon_preview",
                switchDefault
            ),
            SwitchPreference2(
                604,
                "動態表情圖示",
                "animated_icon_preview",
                switchDefault
            ),
            SwitchPreference2(
                605,
                "最近使用表情圖示",
                "recent_used_icon",
                switchDefault
            ),
            HeaderItem(43, "圖片上載"),
            SwitchPreference2(
                606,
                "壓縮上載圖片",
                "setting_compress_b4_upload",
                switchDefault
            ),
            TextItem(
                607,
                "上載圖片前會先壓縮以減少數據傳輸"
            ),
            SwitchPreference2(
                608,
                "移除 EXIF 資訊",
                "setting_remove_exif",
                switchDefault
            ),
            TextItem(
                609,
                "移除上載圖片的 EXIF 地理資訊"
            )
        )
    }

    /**
     * Reads the title argument at this point, then hands the title and the items to
     * setupPreferences.
     */
    override fun onPreferenceViewReady() {
        val args = arguments
        if (args != null && args.containsKey("title")) {
            title = args.getString("title")
        }
        setupPreferences(title ?: "偏好設定", createMenuItems())
    }

    companion object {

        /**
         * Stores the title in the arguments bundle, which onPreferenceViewReady reads.
         */
        fun newInstance(title: String): PostSettingsFragment {
            val fragment = PostSettingsFragment()
            val bundle = Bundle()
            bundle.putString("title", title)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Both callbacks have empty bodies, so an item given this listener reports to nothing.
     */
    class NoOpListener : SettingsItem.ItemListener {

        override fun onValueChanged(id: Int, value: Any) {
        }

        override fun onItemClick(id: Int, index: Int, which: View) {
        }
    }
}
