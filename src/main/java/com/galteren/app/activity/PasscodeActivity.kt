/*
 * Presents a numeric PIN pad whose behavior depends on an integer mode passed in the launching
 * intent. The modes cover creating and confirming the regular PIN, checking it to unlock,
 * confirming it before protection is disabled, and creating a separate emergency PIN. Each
 * completed entry is hashed with HashUtils and compared against hashes held by AppSettings, and
 * the outcome goes back to the caller through setResult before finish. Wrong entries in the two
 * checking modes go through wipeAllData, which counts failures and, once an enabled threshold is
 * reached, logs out over the network, clears stored preferences and database rows, and ends the
 * process. In check mode a biometric prompt may appear first, and any biometric failure falls back
 * to PIN-only unlocking.
 */
package com.galteren.app.activity

import android.app.ProgressDialog
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import app.databinding.PasscodeBinding
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.intDpToPx
import com.galteren.app.launchIo
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.DatabaseHelper
import com.galteren.app.utils.HashUtils
import com.galteren.app.utils.NetworkClient
import com.andrognito.flashbar.Flashbar
import com.andrognito.pinlockview.PinLockListener
import java.util.concurrent.Executors
import androidx.core.content.ContextCompat
import androidx.biometric.BiometricPrompt
import androidx.appcompat.app.AppCompatActivity

/**
 * State lives in fields for the life of this instance. mode selects how onComplete interprets a
 * finished PIN and can change during setup, and the pending hashes and the hint and animation
 * flags persist between entries.
 */
class PasscodeActivity : AppCompatActivity() {

    /**
     * Mode values arrive in the "mode" intent extra, and the confirm modes are normally reached by
     * advancing from their setup mode. RESULT_BIOMETRIC_SUCCESS equals Activity.RESULT_OK (-1) and
     * is also returned after a correct regular PIN or a successful disable check.
     */
    companion object {
        const val MODE_SLIME_SETUP = 10
        const val MODE_SLIME_SETUP_CONFIRM = 11
        const val MODE_SLIME_CHECK = 12
        const val MODE_SLIME_DISABLE_CHECK = 13
        const val MODE_EMILS_SETUP = 14
        const val MODE_EMILS_SETUP_CONFIRM = 15

        // result codes returned to caller
        const val RESULT_BIOMETRIC_SUCCESS = -1
        /**
         * Returned after a new regular or emergency PIN is saved, and by onBackPressed in the
         * modes where leaving counts as done.
         */
        const val RESULT_PIN_SUCCESS = 689777
        /**
         * Returned when the check-mode entry matches the stored emergency hash rather than the
         * regular one.
         */
        const val RESULT_EMILS_LOGIN = 999999
    }

    /**
     * This value is used as is when the intent has no extras. If extras exist without a "mode"
     * key, Bundle.getInt yields 0, which matches no mode, so completed entries only reset the pad
     * and back returns RESULT_PIN_SUCCESS.
     */
    private var mode = MODE_SLIME_SETUP_CONFIRM

    /**
     * Hash of the first regular-PIN entry, held until the confirm step compares the second entry's
     * hash against it; a mismatch does not clear it.
     */
    private var newPin = ""
    /**
     * Hash of the first emergency-PIN entry, compared the same way in MODE_EMILS_SETUP_CONFIRM.
     */
    private var emergencyPin = ""
    private var canShowForgotHint = true
    /**
     * True while the five-step header shake runs; shake checks it so a new wrong entry cannot
     * start an overlapping sequence of relative moves.
     */
    private var animating = false

    private lateinit var binding: PasscodeBinding
    private lateinit var vibrator: Vibrator

    /**
     * Runs after every wrong entry in both checking modes and first records the failure;
     * incrementSlimeCounter returns the updated count shown in the subtitle. Wiping needs
     * "slimeRefresh" on and the count at or above "slimeRefreshThreshold" (3 when unset): with 3,
     * misses one and two only show counts 1 and 2, and the third triggers the wipe.
     */
    private fun wipeAllData() {
        val attempts = AppSettings.incrementSlimeCounter()
        if (attempts > 0) {
            binding.headerSubtitle.text = "已錯誤輸入 $attempts 次"
            binding.headerSubtitle.visibility = View.VISIBLE
        }

        // once the configured number of wrong attempts is reached, log out, wipe local data and exit
        if (AppSettings.getBoolean2("slimeRefresh", false) &&
            attempts >= AppSettings.getInt2("slimeRefreshThreshold", 3)
        ) {

            // Identity and tokens are read before the coroutine starts because the preference
            // removals below run right after launchIo returns, without waiting for the network
            // call, and delete user_token and user_id.
            val hasToken = AppSettings.hasUserToken()
            val userId = Utils.userId()
            val userToken = AppSettings.getPrefs().getString("user_token", "")
            val fcmToken = Utils.getLocalFCMToken()

            if (hasToken) {

                // Logout runs off the main thread and its outcome is only logged, so a failed or
                // slow logout does not hold back the local clearing that follows.
                launchIo {

                    Utils.log("[SYS] Emergency logging out...")

                    val result = NetworkClient.logout(userId, userToken, fcmToken)

                    if (result.success == 1) {
                        Utils.log("[SYS] logged out")
                        AppSettings
                            .edit2()
                            .remove("safety_logout")
                            .apply()
                    } else {
                        Utils.log("[SYS] Logout err:#${result.error_code} becuz of ->${result.error_message}")
                    }
                }

            } else {
                // Without a stored token no network call is made, but the local clearing below
                // still proceeds.
                Utils.log("[SYS] No login record found")
            }
            // === CLEAR ALL SHARED PREFERENCES ===
            AppSettings.edit2()
                .remove("user_email")
                .remove("setting_account_1")
                .remove("user_token")
                .remove("user_id")
                .remove("nickname")
                .putBoolean("is_plus_user", false)
                .putBoolean("category_sorted", true)
                .remove("keyword_filter")
                .remove("mShortCut")
                .remove("mShortCutPri")
                .remove("mProperty")
                .remove("flagDoomsDay")
                .remove("slime")
                .remove("emils")
                .remove("delbanEemils")
                .remove("slimeRefresh")
                .remove("slimeSugar")
                .remove("slimeRefreshThreshold")
                .remove("slime_vpimy")
                .remove("slimeEnabled")
                .putBoolean("safety_logout", false)
                .apply()

            // === CLEAR DATABASE ===
            try {
                // Rows are deleted from four tables while the tables themselves remain; any
                // exception is printed and swallowed, so FCM revocation and the exit sequence
                // still run.
                val db = DatabaseHelper.getInstance(this).writableDatabase
                db.execSQL("DELETE FROM history;")
                db.execSQL("DELETE FROM draft;")
                db.execSQL("DELETE FROM readLater;")
                db.execSQL("DELETE FROM favorite;")
                db.close()
                Utils.log("[SYS] db clean")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // === REVOKE FCM TOKEN ===
            Utils.revokeFCMToken()

            // now we wait
            Utils.log("[SYS] preferences clean, process finished")
            // A non-cancelable progress dialog blocks further PIN entry during the wait before the
            // process ends.
            val dlg = ProgressDialog(this, AppController.getDialogTheme())
            dlg.setMessage("處理中...")
            dlg.setCancelable(false)
            dlg.show()

            try {
                // exitApp is posted 5000 ms later on the main looper, giving the launched logout
                // coroutine a five-second window before the process ends.
                Handler().postDelayed({
                    exitApp()
                }, 5000)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * finishAffinity closes this activity and those below it in the same task, then System.exit(0)
     * ends the whole process, dropping in-memory state elsewhere in the app.
     */
    private fun exitApp() {
        finishAffinity()
        System.exit(0)
    }

    /**
     * Must run after binding is inflated. onComplete reads mode at each entry, so a mode change
     * made during setup applies to the next completed PIN.
     */
    private fun setupPinLock() {
        when (mode) {
            MODE_SLIME_SETUP -> binding.headerText.text = "輸入新密碼"
            MODE_SLIME_CHECK -> {
                binding.headerText.text = "輸入密碼繼續"
                // A stored failure count above zero is shown at once, so it carries across
                // launches. A value of -1 instead forces PIN-only unlocking and resets the
                // counter, before onCreate considers the biometric prompt.
                val attempts = AppSettings.getSlimeCounter()
                if (attempts > 0) {
                    binding.headerSubtitle.text = "已錯誤輸入 $attempts 次"
                    binding.headerSubtitle.visibility = View.VISIBLE
                } else if (attempts == -1) {
                    AppSettings.setSlimeOnly(true)
                    AppSettings.clearSlimeCounter()
                }
            }
            MODE_SLIME_DISABLE_CHECK -> binding.headerText.text = "確認停用頁面保護"
            MODE_EMILS_SETUP -> binding.headerText.text = "建立緊急登出密碼"
        }

        binding.cancelButton.setOnClickListener { clearPinInput(it) }
        // Only check mode makes the forgot button visible here, though its click listener is
        // attached in every mode.
        if (mode == MODE_SLIME_CHECK) {
            binding.forgetButton.visibility = View.VISIBLE
        }
        binding.forgetButton.setOnClickListener { onForgotPasswordClick(it) }

        binding.pinLockView.setPinLockListener(object : PinLockListener {
            override fun onPinChange(pinLength: Int, intermediatePin: String) {}
            // Each branch hashes the raw PIN and compares hashes only. The pad is reset after
            // every branch, including those that finish the activity.
            override fun onComplete(pin: String) {
                when (mode) {

                    // The first entry is not saved yet: its hash waits in newPin and the mode
                    // advances, so the next completed entry is treated as the confirmation.
                    MODE_SLIME_SETUP -> {
                        newPin = HashUtils.hash(pin)
                        mode = MODE_SLIME_SETUP_CONFIRM
                        binding.headerText.text = "確認密碼"
                    }

                    // On mismatch the mode stays at confirm and newPin is kept, so the user must
                    // repeat the original PIN; only a match saves it through enableSlime.
                    MODE_SLIME_SETUP_CONFIRM -> {
                        val hashedPin = HashUtils.hash(pin)
                        if (hashedPin == newPin) {
                            AppSettings.enableSlime(hashedPin)
                            setResult(RESULT_PIN_SUCCESS)
                            finish()
                        } else {
                            vibrate(50)
                            binding.headerText.text = "密碼不符 請再試一次"
                            shake()
                        }
                    }

                    // The regular hash is checked before the emergency hash, so a match on the
                    // regular one wins. An emergency match clears the failure counter but leaves
                    // slime-only as it was.
                    MODE_SLIME_CHECK -> {
                        val saved = AppSettings.getPrefs().getString("slime", "")
                        val hashedPin = HashUtils.hash(pin)

                        if (saved == hashedPin) {
                            AppSettings.clearSlimeCounter()
                            AppSettings.setSlimeOnly(false)
                            setResult(RESULT_BIOMETRIC_SUCCESS)
                            finish()
                        } else if (AppSettings.getPrefs().getString("emils", "") == hashedPin) {
                            AppSettings.clearSlimeCounter()
                            setResult(RESULT_EMILS_LOGIN)
                            finish()
                        } else {
                            AppSettings.setSlimeOnly(true)
                            vibrate(50)
                            binding.headerText.text = "密碼不符 請再試一次"
                            shake()
                            wipeAllData()
                        }
                    }

                    // Confirms the current regular PIN before disableSlime switches protection
                    // off; a wrong entry shares check mode's failure counting and possible wipe.
                    MODE_SLIME_DISABLE_CHECK -> {
                        val saved = AppSettings.getPrefs().getString("slime", "")
                        if (saved == HashUtils.hash(pin)) {
                            AppSettings.disableSlime()
                            setResult(RESULT_BIOMETRIC_SUCCESS)
                            finish()
                        } else {
                            vibrate(50)
                            binding.headerText.text = "密碼不符 請再試一次"
                            shake()
                            wipeAllData()
                        }
                    }

                    // === Emergency logout setup ===
                    MODE_EMILS_SETUP -> {
                        // The candidate is rejected, staying in setup mode, when its hash equals
                        // the stored regular PIN hash; the rejected hash stays in emergencyPin
                        // until the next entry overwrites it.
                        emergencyPin = HashUtils.hash(pin)

                        // compare to regular PIN
                        val mainPinHash = AppSettings.getPrefs().getString("slime", "")
                        if (mainPinHash == emergencyPin) {
                            vibrate(50)
                            binding.headerText.text = "緊急登出密碼不應與 PIN 相同"
                            shake()
                        } else {
                            mode = MODE_EMILS_SETUP_CONFIRM
                            binding.headerText.text = "確認密碼"
                        }
                    }

                    // Only a matching second entry is saved via saveEmils; a mismatch keeps the
                    // confirm mode and the first hash.
                    MODE_EMILS_SETUP_CONFIRM -> {
                        val hashedPin = HashUtils.hash(pin)
                        if (hashedPin == emergencyPin) {
                            AppSettings.saveEmils(hashedPin)
                            setResult(RESULT_PIN_SUCCESS)
                            finish()
                        } else {
                            vibrate(50)
                            binding.headerText.text = "緊急登出密碼不符 請再試一次"
                            shake()
                        }
                    }
                }
                binding.pinLockView.resetPinLockView()
            }

            override fun onEmpty() {}
        })

        // Links the indicator dots to the pad, so they fill as digits are entered and empty on
        // each reset.
        binding.pinLockView.attachIndicatorDots(binding.pinLockIndicator)
    }

    /**
     * Backs the cancel button and discards the digits entered so far; the view argument is unused.
     */
    private fun clearPinInput(view: View) {
        binding.pinLockView.resetPinLockView()
    }

    /**
     * Shows a three-second bottom bar saying the PIN cannot be recovered and app data must be
     * cleared instead.
     */
    private fun onForgotPasswordClick(view: View) {
        if (canShowForgotHint) {
            // The flag comes back only through the onDismissed callback, so at most one hint bar is
            // shown at a time.
            canShowForgotHint = false
            Flashbar.Builder(this)
                .gravity(Flashbar.Gravity.BOTTOM)
                .title("忘記頁面保護密碼")
                .message("Forumly 無法協助您找回頁面保護密碼；\n若閣下忘記頁面保護密碼，請清除應用程式資料")
                .backgroundColorRes(R.color.colorPrimaryDark)
                .barDismissListener(object : Flashbar.OnBarDismissListener {
                    override fun onDismissProgress(bar: Flashbar, progress: Float) {}
                    override fun onDismissed(bar: Flashbar, event: Flashbar.DismissEvent) {
                        canShowForgotHint = true
                    }

                    override fun onDismissing(bar: Flashbar, isSwiping: Boolean) {}
                })
                .showOverlay()
                .duration(3000L)
                .build()
                .show()
        }
    }

    /**
     * Moves the header left 8 dp, then right 16, left 16, right 16 and left 8, each step 50 ms,
     * chained through end actions. The offsets sum to zero, so the header is back at its start
     * after about 250 ms.
     */
    private fun shake() {
        if (animating) return
        animating = true
        binding.headerText
            .animate()
            .xBy(-intDpToPx(8).toFloat())
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setDuration(50)
            .withEndAction { shakeToRight() }
            .start()

    }

    /**
     * Second step, ending 8 dp right of the start position.
     */
    private fun shakeToRight() {
        binding.headerText
            .animate()
            .xBy(intDpToPx(16).toFloat())
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setDuration(50)
            .withEndAction { shakeToLeft() }
            .start()
    }

    /**
     * Third step, back to 8 dp left of the start.
     */
    private fun shakeToLeft() {
        binding.headerText
            .animate()
            .xBy(-intDpToPx(16).toFloat())
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setDuration(50)
            .withEndAction { shakeToRightAgain() }
            .start()
    }

    /**
     * Fourth step, again 8 dp right of the start.
     */
    private fun shakeToRightAgain() {
        binding.headerText
            .animate()
            .xBy(intDpToPx(16).toFloat())
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setDuration(50)
            .withEndAction { shakeToCenter() }
            .start()
    }

    /**
     * Final step returns the header to its start, then endShake releases the guard.
     */
    private fun shakeToCenter() {
        binding.headerText
            .animate()
            .xBy(-intDpToPx(8).toFloat())
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setDuration(50)
            .withEndAction { endShake() }
            .start()
    }

    /**
     * The flag is cleared only here, so the next wrong entry can shake again only after all five
     * steps end.
     */
    private fun endShake() {
        animating = false
    }

    /**
     * Takes milliseconds. API 26 and later use a one-shot VibrationEffect at default amplitude;
     * older releases use the deprecated long overload.
     */
    private fun vibrate(t: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(t, VibrationEffect.DEFAULT_AMPLITUDE))
        else
            vibrator.vibrate(t)
    }

    /**
     * Does not call super. Setup modes disable protection and finish without a result, leaving the
     * caller the default RESULT_CANCELED; check mode ignores back; every other mode returns
     * RESULT_PIN_SUCCESS and finishes.
     */
    override fun onBackPressed() {
        if (mode == MODE_SLIME_SETUP || mode == MODE_SLIME_SETUP_CONFIRM) {
            AppSettings.disableSlime()
            finish()
        }
        if (mode == MODE_SLIME_CHECK || mode == MODE_SLIME_SETUP || mode == MODE_SLIME_SETUP_CONFIRM) {
            return
        } else {
            setResult(RESULT_PIN_SUCCESS)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // vibrator is lateinit and must be set before any completed entry can reach vibrate.
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        intent?.extras?.let {
            mode = it.getInt("mode")
        }
        // Both branches draw system bar backgrounds with a black status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.BLACK
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.BLACK
        }
        // Before API 30 the screen also goes fullscreen with sticky immersive flags, so swiped-in
        // system bars hide again; the navigation bar is colored only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            window.statusBarColor = Color.BLACK
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.navigationBarColor = Color.BLACK
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        // Portrait is forced only below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // FLAG_SECURE keeps this screen out of screenshots and the recent-apps preview.
        @Suppress("DEPRECATION")
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        binding = PasscodeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupPinLock()
        // The prompt appears only in check mode, with biometric unlocking enabled and slime-only
        // off. The PIN pad remains usable underneath.
        if (mode == MODE_SLIME_CHECK) {
            if (AppSettings.isBioSlimeEnabled() && !AppSettings.isSlimeOnly()) {
                val executor = ContextCompat.getMainExecutor(this)
                val biometricPrompt =
                    BiometricPrompt(this, executor,
                        object : BiometricPrompt.AuthenticationCallback() {
                            // Both this callback and onAuthenticationFailed set slime-only, so biometrics are not
                            // offered again until a correct regular PIN clears it.
                            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                                super.onAuthenticationError(errorCode, errString)
                                AppSettings.setSlimeOnly(true)
                            }

                            override fun onAuthenticationFailed() {
                                AppSettings.setSlimeOnly(true)
                                super.onAuthenticationFailed()
                            }

                            // Success returns the same code as a correct regular PIN but leaves
                            // the failure counter untouched.
                            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                                super.onAuthenticationSucceeded(result)
                                setResult(RESULT_BIOMETRIC_SUCCESS)
                                finish()
                            }
                        })

                // Without required confirmation, a passive biometric can unlock as soon as it is
                // recognized. The negative button closes the prompt through onAuthenticationError.
                val promptInfo =
                    BiometricPrompt.PromptInfo.Builder()
                        .setTitle("以生物認證解鎖")
                        .setNegativeButtonText("取消")
                        .setConfirmationRequired(false)
                        .build()

                biometricPrompt.authenticate(promptInfo)
            }
        }
    }

    /**
     * Suppresses the transition animation when the screen is left.
     */
    override fun onPause() {
        super.onPause()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    /**
     * Suppresses the transition animation again before super.onStart, so the screen also appears
     * without one.
     */
    override fun onStart() {
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
        super.onStart()
    }
}
