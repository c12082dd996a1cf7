/*
 * Builds a developer settings screen as a list of settings rows and handles taps on them.
 * onPreferenceViewReady reads the title argument and passes the rows from buildItems to
 * setupPreferences. One shared listener, itemListener, handles every tappable row: click and
 * long-click events are routed by item id, and switch or choice changes go through onValueChanged.
 * buildItems fills keysById with one entry per stored preference so the listener can map a tapped
 * row id back to its preference key. Two helpers post test notifications through
 * ActionViewActivity, and showInputDialog collects free text for the User-Agent and post.html
 * rows.
 */
package com.galteren.app.fragment.preference

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import com.applovin.sdk.AppLovinSdk
import com.google.android.ump.UserMessagingPlatform
import com.google.gson.Gson
import com.galteren.app.ActionViewActivity
import com.galteren.app.AppConfig
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.activity.WAStickerPickerActivity
import com.galteren.app.createIntent
import com.galteren.app.launchIo
import com.galteren.app.obj.PushNotify
import com.galteren.app.runOnUiThread2
import com.galteren.app.showFragmentToast
import com.galteren.app.showToastSafely
import com.galteren.app.toEditable
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.HashUtils
import settings.AltMapChoiceItem
import settings.HeaderItem
import settings.MapChoiceItem
import settings.SettingsItem
import settings.SwitchPreference2
import settings.TitleSummaryItem
import java.io.File
import kotlin.math.roundToInt
import org.json.JSONObject

class DevSettingsFragment : PreferenceListFragment() {
    /**
     * A fun interface, so callers can pass a lambda such as InputCallback { out -> ... } to
     * showInputDialog.
     */
    fun interface InputCallback {
        fun onResult(value: String)
    }

    /**
     * Filled from the "title" argument in onPreferenceViewReady and reused when the list is
     * rebuilt after an API reset; stays null if the argument is missing.
     */
    private var title: String? = null

    /**
     * Maps HashUtils.stableId(key) to the preference key for each row in the "preference" section.
     * Entries are added on every build and never removed, so ids from earlier builds still resolve
     * to their keys.
     */
    private val keysById = HashMap<Int, String>()

    companion object {
        // Puts the title in the fragment arguments rather than a field, so Android restores it
        // when it recreates the fragment.
        fun newInstance(title: String): DevSettingsFragment {
            val args = Bundle().apply { putString("title", title) }
            return DevSettingsFragment().apply {
                arguments = args
            }
        }
    }


    override fun onPreferenceViewReady() {
        arguments?.let {
            if (it.containsKey("title")) {
                title = it.getString("title")
            }
        }
        // Falls back to a fixed title string when no title argument was given.
        setupPreferences(title ?: "偏好設定", buildItems())
    }

    private fun buildItems(): ArrayList<SettingsItem> {
        // Fixed rows use hand-picked ids from 1001 to 1018. itemListener matches these same
        // numbers, so an id changed here must be changed in the listener too. Every header shares
        // id 256.
        val items = arrayListOf<SettingsItem>()
            items.add(
                HeaderItem(256, "config")
            )
            // No listener is passed, so itemListener is not notified when this switch changes.
            items.add(
                SwitchPreference2(
                    id = 1001,
                    name = "Dev Aprilfool",
                    key = "DEV_APRIL_FOOL_ENABLED"
                )
            )
            // With itemListener attached, switching this on makes onValueChanged create the
            // dev/wasticker folders.
            items.add(
                SwitchPreference2(
                    id = 1002,
                    name = "Force Local stickers",
                    key = "forceLocalStickers",
                    listener = itemListener
                )
            )

            items.add(
                HeaderItem(256, "API")
            )
            // Changing the domain or the endpoint rebuilds Utils.API_URL from both stored choices.
            // See onValueChanged for ids 1014 and 1015.
            items.add(
                MapChoiceItem(
                    1014,
                    "API Domain",
                    preferenceKey = "dev_force_api_domain",
                    listener = itemListener,
                )
            )
            items.add(
                AltMapChoiceItem(
                    1015,
                    "API Endpoint",
                    preferenceKey = "dev_force_api_endpoint",
                    listener = itemListener,
                )
            )

            // Puts both API choices back to "prod" after asking for confirmation. See click id
            // 1016.
            items.add(
                TitleSummaryItem(1016, "RESET", "Reset force API Settings", itemListener)
            )

            items.add(
                HeaderItem(256, "API misc")
            )
            items.add(
                TitleSummaryItem(1017, "User-Agent", "Change header useragent string (Temporary)", itemListener)
            )

            items.add(
                HeaderItem(256, "Notification")
            )
            // Posts a sample "new_thread" push through showPushNotification.
            items.add(
                TitleSummaryItem(
                    id = 1010,
                    title = "Open Thread",
                    listener = itemListener,
                )
            )
            // Posts a sample login notification through showNotification under the "mLoginNotify"
            // extra.
            items.add(
                TitleSummaryItem(
                    id = 1011,
                    title = "Login Notify",
                    listener = itemListener,
                )
            )
            items.add(
                TitleSummaryItem(
                    id = 1012,
                    title = "DUMMY NOTIFICATION (postId: 1)",
                    listener = itemListener,
                )
            )
            items.add(
                TitleSummaryItem(
                    id = 1013,
                    title = "DUMMY NOTIFICATION (postId: 1)",
                    listener = itemListener,
                )
            )

            items.add(HeaderItem(256, "func"))

            items.add(
                TitleSummaryItem(
                    id = 1003,
                    title = "Reset RoomDB",
                    listener = itemListener,
                )
            )
            items.add(
                TitleSummaryItem(
                    id = 1018,
                    title = "Reset GAD user consent",
                    listener = itemListener,
                )
            )

            // The two switches below only store their flags under their keys. The row above them
            // (1004) sets the domain used for post.html.
            items.add(HeaderItem(256, "custom post.html"))
            items.add(
                TitleSummaryItem(
                    id = 1004,
                    title = "Custom post.html",
                    listener = itemListener,
                )
            )
            items.add(
                SwitchPreference2(
                    id = 1005,
                    name = "Straight mode",
                    key = "DEV_CUST_LOADPOST_STRAIGHT"
                )
            )
            items.add(
                SwitchPreference2(
                    id = 1006,
                    name = "Pager mode",
                    key = "DEV_CUST_LOADPOST_PAGER"
                )
            )
            items.add(
                TitleSummaryItem(
                    id = 1007,
                    title = "Local WASticker Preview",
                    listener = itemListener,
                )
            )
            items.add(
                TitleSummaryItem(
                    id = 1008,
                    title = "PING PONG",
                    listener = itemListener,
                )
            )

            // The AppLovin mediation debugger row is only listed when AppConfig.DEVELOP is true.
            if (AppConfig.DEVELOP) {
                items.add(
                    TitleSummaryItem(
                        id = 1009,
                        title = "Applovin Mediation Debugger",
                        listener = itemListener,
                    )
                )
            }
        items.add(
            HeaderItem(256, "preference")
        )
        // Lists every stored preference in key order, because toSortedMap sorts by key. Each row
        // shows the key as its title and the value as its summary.
        for ((key, value) in AppSettings.getPrefs().all.toSortedMap()) {
            // The row id comes from the key, so it stays the same across rebuilds. The listener
            // uses it to find the key again in keysById.
            val id = HashUtils.stableId(key);
            keysById[id] = key
            // toString on a null value gives "null". Anything longer than 40 characters is cut: a
            // 50-character value shows its first 40 characters followed by " ...".
            var str = value.toString()
            if (str.length > 40) {
                str = str.substring(0, 40) + " ..."
            }
            items.add(
                TitleSummaryItem(
                    id,
                    key,
                    str,
                    itemListener,
                )
            )
        }
        return items
    }

    /**
     * Posts a local notification whose tap opens ActionViewActivity. The intent carries a JSON
     * payload under the extra name given in key.
     */
    private fun showNotification(key: String, title: String, content: String, type: String, refId: String, extras: HashMap<String, Any>?) {
        val action = Intent(context, ActionViewActivity::class.java)
        // The title, content, type and refId values are inserted into the JSON text unescaped.
        // Extras are then added as top-level fields. For example, "source" to "app" adds
        // "source":"app".
        val jsonString = """{"title":"$title", "body":"$content", "type": "$type", "ref_id": "$refId"}"""
        val jsonObject = JSONObject(jsonString)
        extras?.forEach { (k, v) ->
            jsonObject.put(k, v)
        }
        // The payload is sent as a single JSON string in one extra, not as separate extras.
        action.putExtra(key, jsonObject.toString())
        // FLAG_IMMUTABLE is used from Android S, which requires every PendingIntent to declare
        // whether it is mutable. On S and later, FLAG_CANCEL_CURRENT replaces any earlier intent
        // with the same request code.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
        // The request code is a hash of type + refId, so two notifications with the same type and
        // ref id share one PendingIntent slot.
        val pendingIntent = PendingIntent.getActivity(
            requireContext().applicationContext, HashUtils.stableId(type + refId), action, flag
        )
        val builder = NotificationCompat.Builder(requireContext(), "com.galteren.app")
            .setSmallIcon(R.drawable.notify)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(true)
            .setSound(null)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
        val notificationManager =
            requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id is a random number from 0 to 1000, so repeated taps usually add new notifications
        // instead of replacing the last one.
        notificationManager.notify(
            (Math.random() * 1000).roundToInt(),
            builder.build()
        )
    }


    /**
     * Parses a push payload with Gson into PushNotify and chooses a tap action based on its type.
     * It then drops the notification if the thread is muted or if it is a login notice about this
     * device, and posts it otherwise.
     */
    private fun showPushNotification(json: String) {
        val gson = Gson()
        val pushNotify =
            gson.fromJson(json, PushNotify::class.java)
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT
        // Each login type sends the raw JSON to ActionViewActivity under its own extra name:
        // "mLoginFailedNotify" for both failure types and "mLoginNotify" for a new login.
        val pendingIntent = when (pushNotify.type) {
            "login_fail" -> {
                val action = Intent(context, ActionViewActivity::class.java)
                action.putExtra("mLoginFailedNotify", json)
                PendingIntent.getActivity(
                    context,
                    HashUtils.stableId(pushNotify.type + pushNotify.ref_id),
                    action,
                    flag
                )
            }

            "login_2fa_fail" -> {
                val action = Intent(context, ActionViewActivity::class.java)
                action.putExtra("mLoginFailedNotify", json)
                PendingIntent.getActivity(
                    context,
                    HashUtils.stableId(pushNotify.type + pushNotify.ref_id),
                    action,
                    flag
                )
            }

            "new_login" -> {
                val action = Intent(context, ActionViewActivity::class.java)
                action.putExtra("mLoginNotify", json)
                PendingIntent.getActivity(
                    context,
                    HashUtils.stableId(pushNotify.type + pushNotify.ref_id),
                    action,
                    flag
                )
            }

            "open_browser" -> {
                // "open_browser" opens pushNotify.url in whatever app handles ACTION_VIEW, not in
                // ActionViewActivity.
                PendingIntent.getActivity(
                    context,
                    HashUtils.stableId(pushNotify.type + pushNotify.ref_id),
                    Intent(Intent.ACTION_VIEW, Uri.parse(pushNotify.url)),
                    flag
                )
            }

            else -> {
                // Other types get a tap action only if they have a url or a positive thread_id.
                // Otherwise the content intent is null. For the sample at id 1010, type
                // "new_thread" with thread_id 3669975 builds an "mNotify" intent. post_id is added
                // to the request-code hash only in this branch.
                if (!pushNotify.url.isNullOrEmpty() || pushNotify.thread_id > 0) {
                    val action = Intent(context, ActionViewActivity::class.java)
                    action.putExtra("mNotify", json)
                    PendingIntent.getActivity(
                        context,
                        HashUtils.stableId(pushNotify.type + pushNotify.ref_id + pushNotify.post_id),
                        action,
                        flag
                    )
                } else null
            }
        }
        // Muting is checked for every type. Types without a thread use thread_id converted to
        // text.
        val isMuted = Utils.checkPostIsMuted(pushNotify.thread_id.toString())
        val strUuid = AppSettings.getString2("UUID", "")
        // Uses the stored SHA1UUID when there is one, otherwise the SHA-1 of the stored UUID. The
        // result goes through HashUtils.toDeviceId so it can be compared with the ids in the
        // payload.
        val sha1UUID =
            HashUtils.toDeviceId(
                AppSettings.getString2(
                    "SHA1UUID",
                    HashUtils.sha1(strUuid)
                )
            )
        // Login notifications that refer to this device itself are not shown
        val isMe = when (pushNotify.type) {
            "new_login" -> {
                pushNotify.ref_id == sha1UUID
            }
            "login_2fa_fail" -> {
                // For 2FA failures the device id comes from the did field, while the other two
                // login types use ref_id.
                pushNotify.did == sha1UUID
            }
            "login_fail" -> {
                pushNotify.ref_id == sha1UUID
            }
            else -> false
        }
        if (!isMuted && !isMe) {
            val builder = NotificationCompat.Builder(context!!, "com.galteren.app")
                .setSmallIcon(R.drawable.notify)
                .setContentTitle(pushNotify.title)
                .setContentText(pushNotify.body)
                .setAutoCancel(true)
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
            val notificationManager =
                context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The id hashes type + ref_id, so a second push with the same pair replaces the first
            // one rather than stacking.
            notificationManager.notify(
                HashUtils.stableId(pushNotify.type + pushNotify.ref_id),
                builder.build()
            )
        }
    }

    /**
     * One handler for every row. Click events are dispatched on pos, which is the item id (for
     * example 1003), and id only says whether it was a click or a long click.
     */
    private val itemListener = object : SettingsItem.ItemListener {
        override fun onItemClick(pos: Int, id: Int, view: View) {
            // A long click on a preference row deletes that key from storage. The list is not
            // rebuilt, so the row keeps showing the old value.
            if (id == SettingsItem.longClickId) {
                if (keysById[pos] != null) {
                    AppSettings.edit2().remove(keysById[pos]).apply()
                    context?.runOnUiThread2 {
                        it.showToastSafely("Value cleared")
                    }
                } else {
                    context?.runOnUiThread2 {
                        it.showToastSafely("Value not found")
                    }
                }
            } else if (id == SettingsItem.clickId) {
                when (pos) {
                    1003 -> {
                        // Clearing the tables runs on the IO dispatcher, and the toast is sent
                        // back to the UI thread. If there is no database, nothing is cleared, and
                        // if the fragment has lost its context, no toast appears.
                        launchIo {
                            AppController.database?.resetAllTables()
                            context?.runOnUiThread2 {
                                it.showToastSafely("ROOM CLEARED!")
                            }
                        }
                    }

                    1004 -> {
                        showInputDialog(
                            "Custom post.html domain?",
                            "default is https://forum.example",
                            "",
                            "http://",
                            InputCallback { out: String ->
                                if (out != "http://") {
                                    AppController.setPostHtmlDomain(out)
                                    showFragmentToast(this@DevSettingsFragment, out)
                                } else {
                                    showFragmentToast(this@DevSettingsFragment, "*unchanged*")
                                }
                            }
                        )
                    }

                    1007 -> {
                        // Opens the WhatsApp sticker picker for previewing the local stickers.
                        requireActivity().apply {
                            startActivity(
                                createIntent(this, WAStickerPickerActivity::class.java)
                            )
                        }
                    }

                    1008 -> {
                    }

                    1009 -> {
                        // Opens the AppLovin SDK's mediation debugger screen.
                        AppLovinSdk.getInstance(requireContext()).showMediationDebugger()
                    }

                    1010 -> {
                        showPushNotification("{\"title\":\"test-03 發表了新的主題dadadwadawdwadwad\",\"body\":\"testnotify2\",\"click_action\":\"https://forum.example/t/3669975?type=new_thread&ref_id=3669975\",\"type\":\"new_thread\",\"ref_id\":\"3669975\",\"thread_id\":\"3669975\",\"user_nickname\":\"test-03\"}")
                    }

                    1011 -> {
                        showNotification("mLoginNotify", "新登入裝置", "New login device", "new_login", "DUMMYREFID123456",
                            hashMapOf(
                                "source" to "app"
                            ))
                    }

                    1016 -> {
                        // After confirmation, writes "prod" for both keys, rebuilds Utils.API_URL
                        // the same way as onValueChanged does, then rebuilds the list so the
                        // domain and endpoint rows and the preference rows show the new values.
                        AlertDialog.Builder(context!!, AppController.dialogStyle)
                            .setTitle("Reset Force API")
                            .setMessage("NEW => ${AppConfig.baseUrls["prod"]}${AppConfig.apiPaths["prod"]}")
                            .setPositiveButton("AGGER") { di, which ->
                                AppSettings.edit2().also {
                                    it.putString("dev_force_api_domain", "prod")
                                    it.putString("dev_force_api_endpoint", "prod")
                                }.apply()
                                // Reads the values back through the AppSettings getters instead of
                                // using the literal "prod", so the URL matches whatever those
                                // getters return.
                                Utils.API_URL = AppConfig.baseUrls[AppSettings.getDevForceApiDomain()] + AppConfig.apiPaths[AppSettings.getDevForceApiEndpoint()]
                                showFragmentToast(
                                    this@DevSettingsFragment,
                                    "${Utils.API_URL} set"
                                )
                                setupPreferences(title?: "偏好設定", buildItems())
                            }
                            .setNegativeButton("CANCEL") { di, which ->
                            }
                            .show()
                    }

                    1017 -> {
                        // show dialog with edittext
                        showInputDialog(
                            "User-Agent",
                            "Temporary change API user-agent string",
                            "Forum/17.2.5 Android/${Build.VERSION.RELEASE} ${Build.MANUFACTURER}/${Build.MODEL}",
                            Utils.USER_AGENT,
                            InputCallback {
                                // The new agent only lives in the Utils.USER_AGENT field, so it is
                                // "temporary" in that it is not written to preferences. The
                                // Default button restores a string built from the device's Android
                                // release, manufacturer and model.
                                Utils.USER_AGENT = it
                            }
                        )
                    }

                    1018 -> {
                        // Clears the consent state held by the UMP SDK and removes the app's
                        // stored consent expiry, so consent is asked for again.
                        UserMessagingPlatform.getConsentInformation(requireContext()).reset()
                        AppSettings.edit2().remove("li_an_gad_userconsent_expiry").apply()
                        showFragmentToast(this@DevSettingsFragment, "GAD User consent cleared")
                    }

                    else -> {
                        // A tap on any other row copies that preference's full value, not the
                        // 40-character summary, to the clipboard. Ids that are not in keysById are
                        // ignored.
                        if (keysById[pos] != null) {
                            with(context!!) {
                                (getSystemService(
                                    Context.CLIPBOARD_SERVICE
                                ) as ClipboardManager).let {
                                    val clip = ClipData.newPlainText(
                                        "Forum",
                                        AppSettings.getPrefs().all[keysById[pos]].toString()
                                    )
                                    it.setPrimaryClip(clip)
                                    showFragmentToast(
                                        this@DevSettingsFragment,
                                        "${keysById[pos]} > copied"
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Receives changes from the rows built with itemListener. For both API choice ids the new
        // value must be a non-empty String, or it is ignored.
        override fun onValueChanged(id: Int, value: Any) {
            when (id) {
                1002 -> {
                    if (value as Boolean) {
                        // The directories are created only when the switch turns on, and turning
                        // it off removes nothing. mkdir's result is not checked, so folders that
                        // already exist cause no error.
                        val directory = context?.getExternalFilesDir(null)
                        val devFolder = File(directory, "dev")
                        devFolder.mkdir()
                        val sticker = File(devFolder, "wasticker")
                        sticker.mkdir()
                    }
                }
                1014 -> {
                    if ((value as String).isNotEmpty()) {
                        // Joins the base URL for the stored domain choice with the path for the
                        // stored endpoint choice. For example, domain "prod" and endpoint "prod"
                        // give baseUrls["prod"] followed by apiPaths["prod"].
                        Utils.API_URL = AppConfig.baseUrls[AppSettings.getDevForceApiDomain()] + AppConfig.apiPaths[AppSettings.getDevForceApiEndpoint()]
                        showFragmentToast(
                            this@DevSettingsFragment,
                            "${Utils.API_URL} set"
                        )
                    }
                }
                1015 -> {
                    if ((value as String).isNotEmpty()) {
                        Utils.API_URL = AppConfig.baseUrls[AppSettings.getDevForceApiDomain()] + AppConfig.apiPaths[AppSettings.getDevForceApiEndpoint()]
                        showFragmentToast(
                            this@DevSettingsFragment,
                            "${Utils.API_URL} set"
                        )
                    }
                }
                else -> {

                }
            }
        }

    }

    /**
     * text is the field's starting content, and _default is what the Default button puts back. A
     * callback is only called from the Default or positive button, so dismissing the dialog any
     * other way leaves the value as it was.
     */
    private fun showInputDialog(
        title: String,
        desc: String,
        _default: String,
        text: String,
        callback: InputCallback
    ) {
        val dialog = AlertDialog.Builder(context!!)
        // Replaces a "%DEFAULT%" placeholder in the message with the default value. Messages
        // without the placeholder are shown as they are.
        val desc = desc.replace("%DEFAULT%", _default)
        dialog.setTitle(title)
        dialog.setMessage(desc)
        val view = EditText(context!!)
        view.text = text.toEditable()
        dialog.setView(view)
        // Fills in the default and applies it right away through the callback, without waiting for
        // the positive button.
        dialog.setNeutralButton("Default") { dialog2, which2 ->
            view.text = _default.toEditable()
            callback.onResult(view.text.toString())
        }
        dialog.setPositiveButton("Agger") { dialog2, which ->
            callback.onResult(view.text.toString())
        }
        dialog.show()
    }

}
