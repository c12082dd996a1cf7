/*
 * Shows the account security screen: switches for two-factor authentication, scheduled sign-off
 * and its clear-data option, plus rows that open password, login email and account deletion pages
 * inside a WebViewFragment. onCreate builds the views, wires the listeners and calls
 * refreshAccountInfo, which reloads the user in the background and, on success, pushes the
 * two-factor and sign-off state into the switches through updateAccountState and
 * showAutoSignoffTime. User changes to a switch go through companion-object handlers that disable
 * that switch while a web page or dialog is pending. Going back from a page hides the container
 * and refreshes again, which re-enables the switches. The single countDownTimer field is shared by
 * showAutoSignoffTime, the timer's own onFinish and onDestroy.
 */
package com.galteren.app.activity

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.View
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import app.databinding.AccountSecurityBinding
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.api.MeApi
import com.galteren.app.api.SystemPropertyApi
import com.galteren.app.createIntent
import com.galteren.app.fragment.WebViewFragment
import com.galteren.app.launchIo
import com.galteren.app.obj.json.GeneralJson
import com.galteren.app.showToastSafely
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.LockableActivity
import java.util.concurrent.TimeUnit

class AccountSecurityActivity() : LockableActivity(true) {
    /**
     * Each is a path under the API domain; the ones used here are handed to showSettingsFragment
     * as web pages rather than called through an API client.
     */
    private val totpCreateUrl = Utils.API_DOMAIN + "me/2fa/totp/create"
    private val passwordEditUrl = Utils.API_DOMAIN + "me/password/edit"
    private val autoLogoutUrl = Utils.API_DOMAIN + "me/auto-logout/setting"
    private val loginEmailEditUrl = Utils.API_DOMAIN + "me/login-email/edit"
    private val secondEmailEditUrl = Utils.API_DOMAIN + "me/second-email/edit"
    private val deactivateUrl = Utils.API_DOMAIN + "me/deactivate"
    private lateinit var binding: AccountSecurityBinding

    /**
     * Holds the running sign-off countdown, or null; an earlier timer is cancelled before a new
     * one is started.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * The full-screen container is made visible before the transaction; onBackPressed is what
     * hides it again.
     */
    private fun showSettingsFragment(title: String, url: String) {
        val fragment = WebViewFragment.newInstance(title, url)

        binding.fragmentContainer.visibility = View.VISIBLE

        replaceFragment(fragment)
    }

    /**
     * Each page goes on the back stack under its class's simple name, so onBackPressed can tell
     * from backStackEntryCount that a page is open.
     */
    private fun replaceFragment(fragment: Fragment) {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragmentContainer, fragment, fragment.javaClass.simpleName)
            .addToBackStack(fragment.javaClass.simpleName)
            .commit()
    }

    /**
     * With a page open, Back pops one entry, hides the container and refreshes, since the page may
     * have changed two-factor or sign-off settings on the server; only an empty back stack lets
     * Back leave the screen.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            binding.fragmentContainer.visibility = View.GONE
            refreshAccountInfo()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = AccountSecurityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle("帳號安全")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val tintColor = Utils.toolbarElementColor
        binding.toolbar.setTitleTextColor(tintColor)
        // The up arrow is tinted with the same toolbar element color as the title.
        val drawable = binding.toolbar.navigationIcon
        drawable?.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)

        Utils.setThemedElements(this, binding.toolbar)
        Utils.themeSystemBar(this, this)

        setupViews()

        getSwipeBackLayout().setEnableGesture(false)
    }

    /**
     * Cancelling here stops a pending countdown from calling finishAffinity and System.exit after
     * the screen is gone.
     */
    override fun onDestroy() {
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroy()
    }

    private fun setupViews() {
        binding.navActiveSessions.setOnClickListener(clickListener)
        binding.navTwofa.setOnClickListener(clickListener)
        binding.navEditPassword.setOnClickListener(clickListener)
        binding.navScheduledSignoff.setOnClickListener(clickListener)
        // The clear-data switch shares the row click listener; onItemClick dispatches by view id.
        binding.switchScheduledSignoffClearData.setOnClickListener(clickListener)

        // This runs before the listener is attached, so setting the stored value does not start
        // the enable or disable flow.
        val twofaSetting = AppController.currentUser?.meta_data?.twofa_setting
        if (twofaSetting != null) {
            binding.switchTwofa.isChecked = twofaSetting.totp
        }

        binding.switchTwofa.setOnCheckedChangeListener { buttonView, isChecked ->
            onTwoFaToggled(this, buttonView, isChecked)
        }
        binding.switchScheduledSignoff.setOnCheckedChangeListener { buttonView, isChecked ->
            onAutoSignoffToggled(this, buttonView, isChecked)
        }
        binding.switchScheduledSignoffClearData.setOnCheckedChangeListener { buttonView, isChecked ->
            onClearDataToggled(this, buttonView, isChecked)
        }
        // Set after the listener is attached, but onClearDataToggled ignores it because nothing is
        // pressed.
        binding.switchScheduledSignoffClearData.isChecked = AppSettings.isAutoSignoffClearData()

        val androidProps = AppController.propertyResponse?.config?.android
        if (androidProps != null) {
            // When the android config's nc flag is true the login email row is hidden; a missing
            // propertyResponse leaves it visible.
            if (androidProps.nc) {
                binding.navEditLoginEmail.visibility = View.GONE
            }
        }
        binding.navEditLoginEmail.setOnClickListener { view ->
            onChangeEmailClicked(this, view)
        }

        binding.navDeactivate.setOnClickListener { view ->
            onDeleteAccountClicked(this, view)
        }

        refreshAccountInfo()
    }

    /**
     * The account is fetched off the main thread. currentUser is replaced only on success == 1
     * with a non-null me, so a failed call keeps the old user and only re-enables the switches.
     */
    private fun refreshAccountInfo() {
        launchIo {
            val response = SystemPropertyApi().loadSystemProperty(applicationContext)
            if (response.success == 1 && response.response.me != null) {
                AppController.currentUser = response.response.me!!
                // Views are only touched on the UI thread.
                runOnUiThread { updateAccountState(this@AccountSecurityActivity) }
            } else {
                runOnUiThread {
                    binding.switchTwofa.isEnabled = true
                    binding.switchScheduledSignoff.isEnabled = true
                }
            }
        }
    }

    /**
     * One listener serves all rows and forwards to the companion's onItemClick with this activity.
     */
    private val clickListener = View.OnClickListener { view ->
        onItemClick(this, view)
    }

    /**
     * Ticks once per second; each tick writes the remaining time to the status text, and the end
     * of the count closes the app.
     */
    private inner class AutoSignoffCountDownTimer internal constructor(
        millisInFuture: Long,
        private val activity: AccountSecurityActivity,
    ) :
        CountDownTimer(millisInFuture, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // For example, 3,725,000 ms left gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5
            // seconds, shown as 01:02:05 before the sign-off text.
            val remainingTime = String.format(
                "%02d:%02d:%02d 後自動登出",
                TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1)
            )
            activity.getBinding().navScheduledSignoffStatus.setText(remainingTime)
        }

        /**
         * Clears the activity's timer field, finishes every activity in the task and ends the
         * process.
         */
        override fun onFinish() {
            val timer = activity.getCountDownTimer()
            timer?.cancel()
            activity.setCountDownTimer(null)

            activity.finishAffinity()
            System.exit(0)
        }
    }

    /**
     * The dialog cannot be cancelled, so the switch is restored only through one of the two
     * buttons, and each path ends by re-enabling it.
     */
    private fun showDisableTwoFaDialog() {
        androidx.appcompat.app.AlertDialog.Builder(this, AppController.dialogStyle)
            .setTitle("停用雙重驗證")
            .setMessage("關閉雙重驗證將會減低帳號的安全性")
            .setCancelable(false)
            .setPositiveButton("停用") { di, i ->
                onDisableTwoFaConfirmed(this, di, i)
            }
            .setNegativeButton("取消") { di, i ->
                onDisableTwoFaCancelled(this, di, i)
            }
            .create()
            .show()
    }

    /**
     * Takes the sign-off moment in epoch seconds, multiplied by 1000 and compared with
     * currentTimeMillis. A zero time or disabled setting stores -1 in AppSettings.autoSignoff;
     * otherwise the time in milliseconds is stored.
     */
    private fun showAutoSignoffTime(mAutoSignoff: Long) {
        binding.switchScheduledSignoff.isEnabled = true
        // The status text is reset to "未啟用" whenever sign-off is off.
        if (mAutoSignoff == 0L || !AppController.currentUser!!.meta_data!!.auto_logout!!.enabled) {
            binding.switchScheduledSignoff.isChecked = false
            AppSettings.autoSignoff = -1
            val timer = countDownTimer
            if (timer != null) {
                timer.cancel()
                countDownTimer = null
            }
            val textView = binding.navScheduledSignoffStatus
            val typedValue = TypedValue()
            // The off-state color comes from a theme attribute, which replaces any color set by an
            // earlier countdown.
            theme.resolveAttribute(R.attr.activeSessionItemSubtitleColor, typedValue, true)
            textView.setText("未啟用")
            textView.setTextColor(typedValue.data)
        } else {
            binding.switchScheduledSignoff.isChecked = true
            // A countdown from an earlier refresh stops whichever way the new time is shown.
            countDownTimer?.cancel()
            val mAutoSignoff1000 = mAutoSignoff * 1000
            AppSettings.autoSignoff = mAutoSignoff1000
            // Removes the stored auto_signoff_alert key synchronously each time a schedule is
            // shown.
            AppSettings.edit2().remove("auto_signoff_alert").commit()
            val diff = mAutoSignoff1000 - System.currentTimeMillis()
            // toDays truncates: 36 hours left gives day 1, 23 hours gives 0, and a time already
            // past gives 0 or less, which falls into the countdown branch.
            val day = TimeUnit.MILLISECONDS.toDays(diff)
            if (day >= 1) {
                binding.navScheduledSignoffStatus
                    .setText(TimeUnit.MILLISECONDS.toDays(diff).toString() + " 天後自動登出")
                // Colors step up for 1, 2 and 3 days left; four days or more leaves the current
                // text color unchanged.
                if (day <= 3) {
                    if (day <= 1) {
                        binding.navScheduledSignoffStatus.setTextColor(
                            Color.parseColor(
                                "#fc0303"
                            )
                        )
                    } else if (day <= 2) {
                        binding.navScheduledSignoffStatus.setTextColor(
                            Color.parseColor(
                                "#fc6f03"
                            )
                        )
                    } else {
                        binding.navScheduledSignoffStatus.setTextColor(
                            Color.parseColor(
                                "#fcc603"
                            )
                        )
                    }
                }
            } else {
                binding.navScheduledSignoffStatus.setTextColor(Color.parseColor("#fc0303"))
                // Under one day a live countdown replaces the day count; a diff at or below zero
                // makes CountDownTimer finish at once, which exits the app.
                countDownTimer = AutoSignoffCountDownTimer(diff, this)
                countDownTimer!!.start()
            }
        }
    }

    /**
     * These accessors let the companion handlers and the inner timer reach private state through
     * an explicit activity reference.
     */
    private fun getBinding(): AccountSecurityBinding {
        return binding
    }

    private fun getCountDownTimer(): CountDownTimer? {
        return countDownTimer
    }

    private fun setCountDownTimer(timer: CountDownTimer?) {
        countDownTimer = timer
    }

    /**
     * Called from updateAccountState in the companion.
     */
    private fun applyAutoSignoffTime(time: Long) {
        showAutoSignoffTime(time)
    }

    /**
     * Event handlers live here as functions of an explicit activity, so each call names the screen
     * it updates.
     */
    companion object {

        private fun getBinding(activity: AccountSecurityActivity): AccountSecurityBinding {
            return activity.getBinding()
        }

        private fun getCountDownTimer(activity: AccountSecurityActivity): CountDownTimer? {
            return activity.getCountDownTimer()
        }

        private fun setCountDownTimer(activity: AccountSecurityActivity, timer: CountDownTimer?) {
            activity.setCountDownTimer(timer)
        }

        /**
         * Runs removeTotp through launchIo and returns to the UI thread for either result; the
         * switch stays disabled until then.
         */
        private fun onDisableTwoFaConfirmed(activity: AccountSecurityActivity, dialog: DialogInterface, which: Int) {
            launchIo {
                val response = MeApi(activity.applicationContext).removeTotp()
                if (response.success == 1) {
                    Utils.log("[SYS] 2FA disabled")
                    activity.runOnUiThread { onDisableTwoFaSuccess(activity) }
                } else {
                    Utils.log("[SYS] 2FA disable fail cuz: ${response.error_message} as ${response.error_code}")
                    activity.runOnUiThread { onDisableTwoFaError(activity, response) }
                }
            }
        }

        /**
         * The user had turned the switch off, so cancelling puts it back on; this change is
         * programmatic, so onTwoFaToggled returns early.
         */
        private fun onDisableTwoFaCancelled(activity: AccountSecurityActivity, dialog: DialogInterface, which: Int) {
            getBinding(activity).switchTwofa.isEnabled = true
            getBinding(activity).switchTwofa.isChecked = true
        }

        private fun onDisableTwoFaSuccess(activity: AccountSecurityActivity) {
            getBinding(activity).switchTwofa.isEnabled = true
            getBinding(activity).switchTwofa.isChecked = false
            activity.showToastSafely("雙重驗證已停用")
        }

        /**
         * A failed call leaves two-factor on, so the switch is set back to checked and the
         * server's code and message are shown.
         */
        private fun onDisableTwoFaError(activity: AccountSecurityActivity, response: GeneralJson) {
            getBinding(activity).switchTwofa.isEnabled = true
            getBinding(activity).switchTwofa.isChecked = true
            activity.showToastSafely(
                "停用雙重驗證時遇到錯誤 (${response.error_code})\n" +
                        response.error_message +
                        "\n如情況持續，請聯絡我們"
            )
        }

        private fun onTwoFaToggled(activity: AccountSecurityActivity, buttonView: CompoundButton, isChecked: Boolean) {
            // Only a touch on the switch or its row starts a flow; checks set from code, such as
            // by refresh or the dialog handlers, pass through without action.
            if (!buttonView.isPressed && !getBinding(activity).navTwofa.isPressed) return
            // Stays disabled until the page closes or the dialog resolves; onItemClick skips
            // disabled switches, so a second tap on the row cannot start another flow.
            getBinding(activity).switchTwofa.isEnabled = false
            // Turning on opens the TOTP setup page; turning off asks for confirmation first.
            if (isChecked) {
                activity.showSettingsFragment("設定雙重驗證", activity.totpCreateUrl)
            } else {
                activity.showDisableTwoFaDialog()
            }
        }

        private fun onAutoSignoffToggled(activity: AccountSecurityActivity, buttonView: CompoundButton, isChecked: Boolean) {
            if (!buttonView.isPressed && !getBinding(activity).navScheduledSignoff.isPressed) return
            getBinding(activity).switchScheduledSignoff.isEnabled = false
            // Both directions open the same web settings page; the switch's final state is set by
            // the refresh after Back.
            activity.showSettingsFragment("定時登出", activity.autoLogoutUrl)
        }

        private fun onClearDataToggled(activity: AccountSecurityActivity, buttonView: CompoundButton, isChecked: Boolean) {
            // Only a user change is saved to AppSettings, so the initial value set in setupViews
            // is not written back.
            if (!buttonView.isPressed && !getBinding(activity).switchScheduledSignoffClearData.isPressed) return
            AppSettings.setAutoSignoffClearData(isChecked)
        }

        private fun onChangeEmailClicked(activity: AccountSecurityActivity, view: View) {
            activity.showSettingsFragment("更改登入電郵 ", activity.loginEmailEditUrl)
        }

        private fun onDeleteAccountClicked(activity: AccountSecurityActivity, view: View) {
            activity.showSettingsFragment("刪除帳號 ", activity.deactivateUrl)
        }

        private fun onItemClick(activity: AccountSecurityActivity, view: View) {
            when (view.id) {
                R.id.nav_twofa -> {
                    if (getBinding(activity).switchTwofa.isEnabled) {
                        getBinding(activity).switchTwofa.toggle()
                    }
                }
                R.id.nav_scheduled_signoff -> {
                    if (getBinding(activity).switchScheduledSignoff.isEnabled) {
                        getBinding(activity).switchScheduledSignoff.toggle()
                    }
                }
                // The clear-data switch is toggled even while the sign-off switch is disabled.
                R.id.nav_scheduled_signoff_clear_data -> getBinding(activity).switchScheduledSignoffClearData.toggle()
                R.id.nav_active_sessions -> activity.startActivity(createIntent(activity, ActiveSessionActivity::class.java))
                R.id.nav_edit_password -> activity.showSettingsFragment("更改密碼", activity.passwordEditUrl)
            }
        }

        /**
         * Reads the currentUser that refreshAccountInfo has just stored from a successful
         * response.
         */
        private fun updateAccountState(activity: AccountSecurityActivity) {
            getBinding(activity).switchTwofa.isChecked = AppController.currentUser!!.meta_data!!.twofa_setting!!.totp
            getBinding(activity).switchTwofa.isEnabled = true
            if (AppController.currentUser!!.meta_data!!.auto_logout != null) {
                activity.applyAutoSignoffTime(AppController.currentUser!!.meta_data!!.auto_logout!!.auto_logout_time)
            } else {
                getBinding(activity).switchScheduledSignoff.isEnabled = true
                getBinding(activity).switchScheduledSignoff.isChecked = false
                AppSettings.autoSignoff = -1
            }
        }
    }
}
