/*
 * Shows the notification settings screen and keeps its switches in step with both the local
 * preference store and the server. One shared listener turns each switch change into background
 * calls that subscribe or unsubscribe push topics or member notifications. It then refreshes the
 * list on the main thread. fetchPushSettings loads the member's push setting from the server,
 * copies its four flags into local preferences and caches the object, which the member switches
 * edit and send back whole. The member section and every member-only server call are limited to
 * signed-in users.
 */
package com.galteren.app.fragment.preference

import android.os.Bundle
import android.view.View
import com.google.gson.Gson
import com.galteren.app.AppController
import com.galteren.app.Utils
import com.galteren.app.api.FcmTopicApi
import com.galteren.app.api.MeApi
import com.galteren.app.api.SystemPropertyApi
import com.galteren.app.launchIo
import com.galteren.app.obj.PushSetting
import com.galteren.app.runOnUiThread2
import com.galteren.app.showFragmentToast
import com.galteren.app.utils.AppSettings
import settings.HeaderItem
import settings.SettingsItem
import settings.SwitchPreference2
import settings.TextItem
import settings.TitleSummaryItem

class NotificationPreferenceFragment : PreferenceListFragment() {

    private var title: String? = null
    /**
     * Cached server push setting. It stays null until fetchPushSettings succeeds, and the member
     * switches change it in place before sending it back.
     */
    private var pushSetting: PushSetting? = null

    /**
     * The load runs in a background coroutine, and nothing is written unless the call returns
     * success == 1 with both me and its push_setting present.
     */
    private fun fetchPushSettings() {
        if (!Utils.isUser()) return
        launchIo {
            val data = SystemPropertyApi().loadSystemProperty(requireContext())
            if (data.success == 1) {
                val me = data.response.me ?: return@launchIo
                val ps = me.meta_data.push_setting ?: return@launchIo
                // Copies the four server flags into the keys the member switches read, so the list
                // shows server values after the refresh below.
                val editor = AppSettings.edit2()
                editor.putBoolean("notify.member.push.all", ps.all)
                editor.putBoolean("notify.member.push.new_reply", ps.new_reply)
                editor.putBoolean("notify.member.push.quote", ps.quote)
                editor.putBoolean("notify.member.push.following_new_thread", ps.following_new_thread)
                editor.apply()

                // The device-wide switch takes the server's all flag only on first load. Once
                // receiveNotify has been stored, the local choice is never overwritten here.
                if (!AppSettings.prefs.contains("receiveNotify")) {
                    AppSettings.edit2().putBoolean("receiveNotify", ps.all).apply()
                }

                // Assigned on the main thread together with the refresh. Both are skipped if the
                // fragment has no context by then.
                context?.runOnUiThread2 {
                    pushSetting = ps
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    private val listener = object : SettingsItem.ItemListener {
        override fun onValueChanged(id: Int, value: Any) {
            when (id) {
                // For the device switch, members are also subscribed or unsubscribed on the
                // server, while topic subscription runs for everyone. The two calls run in
                // separate coroutines, so their order is not fixed.
                257 -> { // 推送通知 (Global)
                    val isChecked = value as Boolean
                    if (Utils.isUser()) {
                        launchIo {
                            if (isChecked) {
                                MeApi.NotificationApi(requireContext()).subscribeNotifications()
                            } else {
                                MeApi.NotificationApi(requireContext()).unsubscribeNotifications()
                            }
                        }
                    }
                    launchIo {
                        // The featured topics come back only while the featured switch is on.
                        if (isChecked) { if (AppSettings.isReceiveFeatured) FcmTopicApi(requireContext()).subscribeGlobalTopics() }
                        else FcmTopicApi(requireContext()).unsubscribeGlobalTopics()
                    }
                    AppController.firebaseAnalytics?.let { firebaseAnalytics ->
                        val params = Bundle()
                        // Logs the new state together with the account type; for example, a
                        // signed-in user turning it off logs "member false".
                        params.putString("push_fcm_global", if (AppSettings.hasUserToken()) "member $isChecked" else "non-member $isChecked")
                        firebaseAnalytics.logEvent("Push_Toggle", params)
                    }
                    // Reloads the server setting so pushSetting and the member switches reflect
                    // whatever the calls above changed.
                    fetchPushSettings()
                }
                258 -> { // 精選通知 (Featured)
                    val isChecked = value as Boolean
                    launchIo {
                        if (isChecked) FcmTopicApi(requireContext()).subscribeGlobalTopics()
                        else FcmTopicApi(requireContext()).unsubscribeGlobalTopics()
                    }
                    fetchPushSettings()
                }
                in 513..516 -> { // Member Granular Rules
                    // This return leaves onValueChanged entirely, so for guests the list refresh
                    // at the end is skipped as well.
                    if (!Utils.isUser()) return
                    val isChecked = value as Boolean
                    // If the server setting has not loaded yet, the change stays local and nothing
                    // is sent.
                    pushSetting?.let { ps ->
                        when (id) {
                            513 -> ps.all = isChecked
                            514 -> ps.new_reply = isChecked
                            515 -> ps.quote = isChecked
                            516 -> ps.following_new_thread = isChecked
                        }
                        // The whole object is serialized, so every flag is sent, not only the
                        // changed one. For example, switching off 515 sends quote=false along with
                        // the current all, new_reply and following_new_thread.
                        val json = Gson().toJson(ps)
                        launchIo {
                            MeApi(requireContext()).updatePushSetting(json)
                        }
                    }
                }
            }
            // Runs after every id, including ids with no branch such as 769, except when the guest
            // return above is taken.
            context?.runOnUiThread2 { adapter?.notifyDataSetChanged() }
        }

        override fun onItemClick(id: Int, index: Int, v: View) {
            // Repair resends subscriptions only when the device switch is on and a local FCM token
            // exists. The toast comes before the token check, so it appears even when nothing is
            // sent.
            if (id == 770) { // 修復推送通知
                if (AppSettings.isReceiveNotify) {
                    showFragmentToast("已傳送要求")
                    if (Utils.localFCMToken.isNotEmpty()) {
                        if (AppSettings.hasUserToken()) {
                            launchIo { MeApi.NotificationApi(context).subscribeNotifications() }
                        }
                        if (AppSettings.isReceiveFeatured) {
                            launchIo { FcmTopicApi(context).subscribeGlobalTopics() }
                        }
                    }
                } else {
                    showFragmentToast("請先啟用接收推送通知")
                }
            }
        }
    }

    /**
     * Items are listed in display order. The member block sits between the device and "other"
     * sections and is added only for signed-in users.
     */
    private fun buildPreferenceItems(): ArrayList<SettingsItem> {
        val items = arrayListOf<SettingsItem>(
            HeaderItem(id = 256, name = "本裝置"),
            SwitchPreference2(
                id = 257,
                name = "推送通知",
                key = "receiveNotify",
                defaultValue = true,
                listener = listener
            ),
            SwitchPreference2(
                id = 258,
                name = "精選通知",
                key = "receiveFeatured",
                defaultValue = true,
                listener = listener
            )
        )

        if (Utils.isUser()) {
            // Headers reuse id 256 and take no listener, so the id routes no event.
            items.add(HeaderItem(id = 256, name = "會員通知"))
            items.add(
                SwitchPreference2(
                    id = 513,
                    name = "接收會員通知",
                    key = "notify.member.push.all",
                    defaultValue = true,
                    listener = listener,
                    dependencyKeys = arrayOf("receiveNotify")
                )
            )
            // Each detail switch names both the device switch and the member master switch as
            // dependency keys.
            items.add(
                SwitchPreference2(
                    id = 514,
                    name = "新回覆",
                    key = "notify.member.push.new_reply",
                    defaultValue = true,
                    listener = listener,
                    dependencyKeys = arrayOf("receiveNotify", "notify.member.push.all")
                )
            )
            items.add(
                SwitchPreference2(
                    id = 515,
                    name = "引用回覆",
                    key = "notify.member.push.quote",
                    defaultValue = true,
                    listener = listener,
                    dependencyKeys = arrayOf("receiveNotify", "notify.member.push.all")
                )
            )
            items.add(
                SwitchPreference2(
                    id = 516,
                    name = "追蹤中用戶發表新主題",
                    key = "notify.member.push.following_new_thread",
                    defaultValue = true,
                    listener = listener,
                    dependencyKeys = arrayOf("receiveNotify", "notify.member.push.all")
                )
            )
        }

        items.add(HeaderItem(id = 256, name = "其他"))
        items.add(
            SwitchPreference2(
                id = 769,
                name = "顯示通知預覽",
                key = "notify.member.push.show_preview",
                defaultValue = true,
                listener = listener
            )
        )
        items.add(TextItem(id = -1, name = "在通知中預覽主題的標題"))
        items.add(TitleSummaryItem(id = 770, title = "修復推送通知", summary = "重新啟用推送通知", listener = listener))

        return items
    }

    override fun onPreferenceViewReady() {
        if (arguments != null && requireArguments().containsKey("title")) {
            title = requireArguments().getString("title")
        }
        // The list is built before the fetch, so the refresh that fetchPushSettings posts has
        // items to redraw.
        setupPreferences(title ?: "偏好設定", buildPreferenceItems())
        fetchPushSettings()
    }

    companion object {
        /**
         * Stores the title under the key onPreferenceViewReady reads; without it the screen falls
         * back to the default title.
         */
        fun newInstance(title: String) = NotificationPreferenceFragment().apply {
            arguments = Bundle().apply {
                putString("title", title)
            }
        }
    }
}
