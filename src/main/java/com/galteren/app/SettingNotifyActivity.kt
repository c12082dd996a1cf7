/*
 * Shows the notification settings screen as a set of switches and keeps them in step with a
 * server-side push setting, local flags and FCM topic subscriptions. onCreate fetches the
 * account's push setting in the background, stores it in pushSetting and redraws the switches on
 * the UI thread. Each preference change then flows through onSharedPreferenceChanged: it updates
 * pushSetting and sends it to the server, updates the local receive flags and topic subscriptions,
 * logs an analytics event and finally redraws the switches. pushSetting is null until that fetch
 * succeeds, and while it is null the server sync is skipped.
 */
package com.galteren.app

import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.os.Bundle
import android.preference.Preference
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.gson.Gson
import com.lb.material_preferences_library.custom_preferences.SwitchPreference
import com.galteren.app.api.FcmTopicApi
import com.galteren.app.api.MeApi
import com.galteren.app.api.SystemPropertyApi
import com.galteren.app.obj.PushSetting
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.ToolbarActivity
import com.galteren.app.activity.PasscodeActivity

/**
 * Registered as a listener on AppSettings.getPrefs() in onCreate and onResume, and unregistered in
 * onPause and onDestroy, so switch changes reach onSharedPreferenceChanged only while the screen
 * is in the foreground.
 */
class SettingNotifyActivity : ToolbarActivity(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Mutated in place by onSharedPreferenceChanged and always sent whole as Gson JSON, so every
     * field it carries goes to the server, not just the one that changed.
     */
    private var pushSetting: PushSetting? = null

    /**
     * Uses only the local AppSettings flags, never pushSetting, so it works before the fetch
     * finishes. Because it runs after loadPreferences in the change handler, its enabled state for
     * notify_show_preview is the one that wins. For example, with receiveNotify false both the
     * featured and preview switches end up disabled, while notify_receive itself stays usable.
     */
    private fun updateSwitchStates() {
        val isReceiveNotify = AppSettings.isReceiveNotify()
        (findPreference("notify_receive") as SwitchPreference).isEnabled = true
        (findPreference("notify_receive_featured") as SwitchPreference).isEnabled = isReceiveNotify
        (findPreference("notify_show_preview") as SwitchPreference).isEnabled = isReceiveNotify
        (findPreference("notify_receive") as SwitchPreference).isChecked = isReceiveNotify
        (findPreference("notify_receive_featured") as SwitchPreference).isChecked =
            AppSettings.isReceiveFeatured()
    }

    /**
     * Has three outcomes, chosen by the notify_receive switch and pushSetting.all. With receive on
     * and all on, the detail switches show pushSetting and are enabled. With receive on and all
     * off, the detail switches are unchecked and disabled, except preview. With receive off, every
     * dependent switch is disabled. If receive is on but pushSetting is still null, only the
     * featured switch is touched. Each call also reattaches the subscribe-again click listener.
     */
    private fun loadPreferences() {
        Utils.log("loadPreference -> receive ->" + (findPreference("notify_receive") as SwitchPreference).isChecked)
        // Reads the switch's current checked state rather than AppSettings, so the caller must
        // have already applied the latest toggle to the switch.
        if ((findPreference("notify_receive") as SwitchPreference).isChecked) {
            if (pushSetting != null) {
                (findPreference("notify_all") as SwitchPreference).isEnabled = true
                // The non-null check on the line above makes this !! hold on the main thread,
                // because pushSetting is only replaced with a non-null value.
                if (pushSetting!!.all) {
                    (findPreference("notify_all") as SwitchPreference).isChecked = true
                    (findPreference("notify_show_preview") as SwitchPreference).isChecked =
                        pushSetting?.show_preview ?: false
                    (findPreference("notify_receive") as SwitchPreference).isChecked =
                        AppSettings.isReceiveNotify()
                    (findPreference("notify_following_new_thread") as SwitchPreference).isChecked =
                        pushSetting?.following_new_thread ?: false
                    (findPreference("notify_new_reply") as SwitchPreference).isChecked =
                        pushSetting?.new_reply ?: false
                    (findPreference("notify_quote") as SwitchPreference).isChecked =
                        pushSetting?.quote ?: false
                    (findPreference("notify_show_preview") as SwitchPreference).isEnabled = true
                    (findPreference("notify_following_new_thread") as SwitchPreference).isEnabled =
                        true
                    (findPreference("notify_new_reply") as SwitchPreference).isEnabled = true
                    (findPreference("notify_quote") as SwitchPreference).isEnabled = true
                } else {
                    (findPreference("notify_all") as SwitchPreference).isChecked = false
                    (findPreference("notify_show_preview") as SwitchPreference).isChecked =
                        pushSetting?.show_preview ?: false
                    (findPreference("notify_following_new_thread") as SwitchPreference).isChecked =
                        false
                    (findPreference("notify_new_reply") as SwitchPreference).isChecked = false
                    (findPreference("notify_quote") as SwitchPreference).isChecked = false
                    (findPreference("notify_show_preview") as SwitchPreference).isEnabled = true
                    (findPreference("notify_following_new_thread") as SwitchPreference).isEnabled =
                        false
                    (findPreference("notify_new_reply") as SwitchPreference).isEnabled = false
                    (findPreference("notify_quote") as SwitchPreference).isEnabled = false
                }
            }
            (findPreference("notify_receive_featured") as SwitchPreference).isEnabled = true
        } else {
            (findPreference("notify_all") as SwitchPreference).isChecked = false
            (findPreference("notify_show_preview") as SwitchPreference).isChecked =
                pushSetting?.show_preview ?: false
            (findPreference("notify_following_new_thread") as SwitchPreference).isChecked = false
            (findPreference("notify_new_reply") as SwitchPreference).isChecked = false
            (findPreference("notify_quote") as SwitchPreference).isChecked = false
            (findPreference("notify_all") as SwitchPreference).isEnabled = false
            (findPreference("notify_show_preview") as SwitchPreference).isEnabled = false
            (findPreference("notify_following_new_thread") as SwitchPreference).isEnabled = false
            (findPreference("notify_new_reply") as SwitchPreference).isEnabled = false
            (findPreference("notify_quote") as SwitchPreference).isEnabled = false
            (findPreference("notify_receive_featured") as SwitchPreference).isEnabled = false
        }
        (findPreference("notify_subscribe_again") as com.lb.material_preferences_library.custom_preferences.Preference).onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference: Preference ->
                onSubscribeAgainClick(
                    preference
                )
            }
    }

    /**
     * Returns true for every path, which tells the preference framework that the click was
     * consumed. The toast appears before the FCM token check, so with an empty token the user sees
     * the confirmation, but no request is made.
     */
    private fun onSubscribeAgainClick(preference: Preference): Boolean {
        if (AppSettings.isReceiveNotify()) {
            showToastSafely(this, "已傳送要求")
            if (Utils.localFCMToken.isNotEmpty()) {
                // Only logged-in users get the account-level subscription. The global-topic
                // subscription depends only on the featured flag, and each one runs in its own
                // background job.
                if (AppSettings.hasUserToken()) {
                    launchIo {
                            MeApi.NotificationApi(applicationContext).subscribeNotifications()

                    }
                }
                if (AppSettings.isReceiveFeatured()) {
                    launchIo {
                            FcmTopicApi(applicationContext).subscribeGlobalTopics()

                    }
                }
            }
        } else {
            // Shown when local receiving is off, and in that case no subscription request is made.
            showToastSafely(this, "請先啟用接收推送通知")
        }
        return true
    }

    override fun getPreferenceXml(): Int {
        return R.xml.notify_settings
    }

    /**
     * Every exit sets the PasscodeActivity success code, including the finish after a failed load
     * in onCreate.
     */
    override fun finish() {
        setResult(PasscodeActivity.RESULT_PIN_SUCCESS)
        super.finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme has to take effect before super.onCreate creates the views, otherwise the
        // chosen style would not apply to this screen.
        applyTheme()
        super.onCreate(savedInstanceState)

        launchIo {
                // This network call runs inside launchIo, so the screen appears first and is
                // redrawn once the result arrives.
                val systemProperty = SystemPropertyApi().loadSystemProperty()
                // A success value other than 1 is treated as failure: a toast is shown and the
                // screen closes. A success with no me object or no push_setting does nothing, so
                // pushSetting stays null and server sync remains off.
                if (systemProperty.success.toInt() == 1) {
                    if (systemProperty.response.me != null && systemProperty.response.me.meta_data.push_setting != null) {
                        this@SettingNotifyActivity.pushSetting =
                            systemProperty.response.me.meta_data.push_setting
                        // Preference widgets may only be changed on the UI thread, hence the hop
                        // back from the IO job.
                        runOnUiThread { loadPreferences() }
                    }
                } else {
                    runOnUiThread {
                        showToastSafely(this@SettingNotifyActivity, "發生錯誤")
                        finish()
                    }
                }

        }
        // Runs right away so the switches reflect the local flags before the fetched setting is
        // available.
        updateSwitchStates()
        AppSettings.getPrefs().registerOnSharedPreferenceChangeListener(this)


        // The same color is applied to the title and the navigation icon, so the toolbar text and
        // back arrow match the theme.
        val toolbarElementColor = Utils.getToolbarElementColor()

        Utils.setThemedElements(this, toolbar)

        toolbar?.setTitleTextColor(toolbarElementColor)

        // Toolbar back arrow
        if (toolbar != null && toolbar!!.navigationIcon != null) toolbar!!.navigationIcon!!.setColorFilter(
            toolbarElementColor,
            PorterDuff.Mode.SRC_IN
        )
    }

    public override fun onDestroy() {
        AppSettings.getPrefs().unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    public override fun onPause() {
        AppSettings.getPrefs().unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        AppSettings.getPrefs().registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Runs in three stages: server sync of pushSetting, then local flag and topic updates for the
     * two receive keys, then a redraw. The redraw runs for every key, including keys this method
     * does not otherwise handle.
     */
    override fun onSharedPreferenceChanged(
        prefs: SharedPreferences,
        key: String?
    ) {
        if (Utils.isUser() && pushSetting != null) {
            // Other keys leave the push setting unchanged, so nothing is sent
            var shouldSync = true
            // Turning "all" on or off only copies the flag. The detail switches are re-enabled or
            // cleared later by loadPreferences.
            if ("notify_all" == key) {
                pushSetting!!.all = (findPreference("notify_all") as SwitchPreference).isChecked
            } else {
                // While all is off, only show_preview is copied but shouldSync stays true, so the
                // setting is still sent for any key.
                if (pushSetting!!.all || "notify_show_preview" == key) {
                    when (key) {
                        "notify_all" -> {}
                        "notify_show_preview" -> {
                            // Each detail branch copies the switch into the matching pushSetting
                            // field and logs Push_Toggle with one parameter, whose value reads
                            // "member " or "non-member " followed by the boolean. For example, a
                            // logged-in user turning quotes off logs push_quote = "member false".
                            val isChecked =
                                (findPreference(key) as SwitchPreference).isChecked
                            pushSetting!!.show_preview = isChecked

                            val firebaseAnalytics = AppController.firebaseAnalytics
                            if (firebaseAnalytics != null) {
                                val params = Bundle()
                                params.putString(
                                    "push_show_preview",
                                    if (AppSettings.hasUserToken()) "member " + isChecked else "non-member " + isChecked
                                )
                                firebaseAnalytics.logEvent("Push_Toggle", params)
                            }
                        }

                        "notify_new_reply" -> {
                            val isChecked =
                                (findPreference(key) as SwitchPreference).isChecked
                            pushSetting!!.new_reply = isChecked

                            val firebaseAnalytics = AppController.firebaseAnalytics
                            if (firebaseAnalytics != null) {
                                val params = Bundle()
                                params.putString(
                                    "push_new_reply",
                                    if (AppSettings.hasUserToken()) "member " + isChecked else "non-member " + isChecked
                                )
                                firebaseAnalytics.logEvent("Push_Toggle", params)
                            }
                        }

                        "notify_following_new_thread" -> {
                            val isChecked =
                                (findPreference(key) as SwitchPreference).isChecked
                            pushSetting!!.following_new_thread = isChecked

                            val firebaseAnalytics = AppController.firebaseAnalytics
                            if (firebaseAnalytics != null) {
                                val params = Bundle()
                                params.putString(
                                    "push_new_thread",
                                    if (AppSettings.hasUserToken()) "member " + isChecked else "non-member " + isChecked
                                )
                                firebaseAnalytics.logEvent("Push_Toggle", params)
                            }
                        }

                        "notify_quote" -> {
                            val isChecked =
                                (findPreference(key) as SwitchPreference).isChecked
                            pushSetting!!.quote = isChecked

                            val firebaseAnalytics = AppController.firebaseAnalytics
                            if (firebaseAnalytics != null) {
                                val params = Bundle()
                                params.putString(
                                    "push_quote",
                                    if (AppSettings.hasUserToken()) "member " + isChecked else "non-member " + isChecked
                                )
                                firebaseAnalytics.logEvent("Push_Toggle", params)
                            }
                        }

                        else -> shouldSync = false
                    }
                }
            }
            if (shouldSync) {
                // The upload is fire-and-forget: nothing here waits for it or reverts the switch
                // if it fails.
                launchIo {
                        MeApi(applicationContext)
                            .updatePushSetting(Gson().toJson(pushSetting))
                }
            }
        }
        // Runs even when pushSetting is null or the user is not logged in, because this switch
        // also controls the device-level topic subscriptions.
        if ("notify_receive" == key) {
            val isChecked = (findPreference(key) as SwitchPreference).isChecked
            // The switch value is mirrored into the receiveNotify flag that
            // AppSettings.isReceiveNotify reads in updateSwitchStates and in the subscribe-again
            // click.
            AppSettings.edit2().putBoolean("receiveNotify", isChecked).apply()
            if (Utils.isUser()) {
                launchIo {
                        if (isChecked) {
                            MeApi.NotificationApi(applicationContext).subscribeNotifications()
                        } else {
                            MeApi.NotificationApi(applicationContext).unsubscribeNotifications()
                        }
                }
            }
            launchIo {
                    // Turning receiving on subscribes to global topics only if featured is also
                    // on, but turning it off always unsubscribes. With receive on and featured
                    // off, nothing is subscribed.
                    if (isChecked) {
                        if (AppSettings.isReceiveFeatured()) {
                            FcmTopicApi(applicationContext).subscribeGlobalTopics()
                        }
                    } else {
                        FcmTopicApi(applicationContext).unsubscribeGlobalTopics()
                    }
            }

            val firebaseAnalytics = AppController.firebaseAnalytics
            if (firebaseAnalytics != null) {
                val params = Bundle()
                params.putString(
                    "push_fcm_global",
                    if (AppSettings.hasUserToken()) "member " + isChecked else "non-member " + isChecked
                )
                firebaseAnalytics.logEvent("Push_Toggle", params)
            }
        } else if ("notify_receive_featured" == key) {
            val isChecked = (findPreference(key) as SwitchPreference).isChecked
            AppSettings.edit2().putBoolean("receiveFeatured", isChecked).apply()
            launchIo {
                    if (isChecked) {
                        FcmTopicApi(applicationContext).subscribeGlobalTopics()
                    } else {
                        FcmTopicApi(applicationContext).unsubscribeGlobalTopics()
                    }
            }

            val firebaseAnalytics = AppController.firebaseAnalytics
            if (firebaseAnalytics != null) {
                val params = Bundle()
                params.putString(
                    "push_fcm_ch1",
                    if (AppSettings.hasUserToken()) "member " + isChecked else "non-member " + isChecked
                )
                firebaseAnalytics.logEvent("Push_Toggle", params)
            }
        }

        // findPreference returns null for a missing key, and the non-null casts then throw. The
        // exception is reported to crashlytics, so updateSwitchStates still runs.
        try {
            loadPreferences()
        } catch (e: Exception) {
            val crashlytics = AppController.crashlytics
            crashlytics?.recordException(e)
            e.printStackTrace()
        }
        // Runs last so that its enabled states override those set by loadPreferences.
        updateSwitchStates()
    }


    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)

        // Only the "bed" theme adds the overlay. It covers the whole content view with black at
        // alpha 0xaa (170 of 255), and since it is added last it sits above the preference list.
        if (AppController.theme == "bed") {
            val darkenOverlay = View(this)
            darkenOverlay.setBackgroundColor(0xaa000000.toInt())
            darkenOverlay.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )

            (this.findViewById<View>(android.R.id.content) as ViewGroup).addView(darkenOverlay)
        }
    }

    /**
     * onCreate uses the default of false, so recreate is never triggered from this screen. Passing
     * true would rebuild the activity with the new theme.
     */
    private fun applyTheme(recreateActivity: Boolean = false) {
        Utils.themeSystemBar(this, this)
        if (AppController.theme == "light") {
            setTheme(R.style.AppTheme_Light)
        } else {
            setTheme(R.style.AppTheme)
        }

        if (recreateActivity) {
            recreate()
        }
    }
}
