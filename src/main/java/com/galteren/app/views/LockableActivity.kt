/*
 * Puts a passcode gate in front of every activity that extends this class, and applies some
 * display settings. onPause marks a prompt as due and stamps AppController.lastCheckTime. While
 * the lock is on, it also sets FLAG_SECURE. onResume clears that flag and, once the timeout has
 * passed, starts PasscodeActivity. Android calls onActivityResult before onResume when returning,
 * so clearing shouldPromptOnResume there stops a new prompt straight after an unlock or a listed
 * child activity. Orientation, fullscreen and theme are set in onCreate, and the dark overlay in
 * setContentView.
 */
package com.galteren.app.views

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.createIntent
import com.galteren.app.activity.PasscodeActivity
import com.galteren.app.utils.AppSettings

/**
 * Shows PasscodeActivity (request 998) on start and/or resume while AppSettings.isSlimeEnabled() is
 * true.
 */
abstract class LockableActivity(private var shouldPromptOnStart: Boolean = false) : BaseActivity() {

    /**
     * Becomes true after a successful unlock, or in onCreate when the lock is off. From then on
     * the start condition in onResume no longer triggers a prompt.
     */
    private var hasPromptedStart = false
    private var shouldPromptOnResume = false

    fun setShouldPromptOnResume(enabled: Boolean) {
        shouldPromptOnResume = enabled
    }

    fun setShouldPromptOnStart(enabled: Boolean) {
        shouldPromptOnStart = enabled
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun finish() {
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            998 -> when (resultCode) {
                // Passcode accepted. Opening PasscodeActivity paused this activity and set
                // shouldPromptOnResume, so it is cleared here before the onResume that follows.
                Activity.RESULT_OK -> {
                    if (!hasPromptedStart) {
                        hasPromptedStart = true
                    }
                    shouldPromptOnResume = false
                }
                // Backing out of the passcode screen also closes this activity and hands
                // RESULT_CANCELED to whatever started it.
                Activity.RESULT_CANCELED -> {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
                // This result puts flagDoomsDay through AppSettings.edit2(). It then relaunches
                // the package's launch activity in a new task with the doomsDay extra and no
                // transition, and closes this activity.
                999999 -> {
                    AppSettings.edit2().putBoolean("flagDoomsDay", true)
                    val restartIntent = packageManager.getLaunchIntentForPackage(packageName)
                    restartIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    restartIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    restartIntent?.putExtra("doomsDay", true)
                    startActivity(restartIntent)
                    overridePendingTransition(0, 0)
                    finish()
                }
            }
            25565 -> shouldPromptOnResume = false
            2000 -> shouldPromptOnResume = false
        }
        // These checks run for every request code. Any child activity can skip the next prompt by
        // returning a skipPasscode extra or RESULT_PIN_SUCCESS.
        if (data != null && data.hasExtra("skipPasscode")) {
            shouldPromptOnResume = false
        }
        if (resultCode == PasscodeActivity.RESULT_PIN_SUCCESS) {
            shouldPromptOnResume = false
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation, fullscreen and theme come before super.onCreate. setTheme in particular
        // must precede view inflation to take effect.
        if (AppSettings.getBoolean2("setting_lockorientation", false)) {
            try {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (AppSettings.getBoolean2("setting_fullscreen", false)) {
            applyFullscreen(true)
        }
        setTheme(if (AppController.theme == "light") R.style.AppTheme_Light else R.style.AppTheme)
        if (!AppSettings.isSlimeEnabled()) {
            hasPromptedStart = true
        }
        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        // Every pause makes the next resume a prompt candidate, including one caused by opening
        // PasscodeActivity itself. lastCheckTime is where the timeout in onResume starts.
        shouldPromptOnResume = true
        AppController.isDebugLogging = false
        AppController.lastCheckTime = System.currentTimeMillis()
        if (AppSettings.isSlimeEnabled()) {
            try {
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (intent.hasExtra("doomsDay") || AppSettings.isDoomsDayFlag) {
            overridePendingTransition(0, 0)
        } else {
            // A true isDebugLogging, set after onPause reset it, suppresses this one prompt and is
            // consumed here.
            if (AppController.isDebugLogging) {
                shouldPromptOnResume = false
                AppController.isDebugLogging = false
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            if (AppSettings.isSlimeEnabled() && ((shouldPromptOnStart && !hasPromptedStart) || shouldPromptOnResume)) {
                val timeSinceLastCheck = System.currentTimeMillis() - AppController.lastCheckTime
                // The effective wait is the larger of 1 second and slimeTimeout seconds. With
                // slimeTimeout 5, a resume 3000 ms after onPause returns early and one 6000 ms
                // after prompts. An early return leaves shouldPromptOnResume set.
                if (timeSinceLastCheck < 1000L || timeSinceLastCheck < AppSettings.slimeTimeout * 1000L) {
                    return
                }
                Utils.log("<< PROMPT PASSCODE >>, shouldPromptPasscodeOnStart->$shouldPromptOnStart, isPromptedStartPasscode->$hasPromptedStart, shouldPromptPasscodeOnResume->$shouldPromptOnResume")
                startActivityForResult(createIntent(this, PasscodeActivity::class.java, "mode" to 12), 998)
            }
        }
    }

    fun applyFullscreen(enabled: Boolean) {}

    override fun setContentView(layoutResId: Int) {
        super.setContentView(layoutResId)
        setupDarkFilter()
    }

    /**
     * The tag makes this idempotent. The overlay is added last so it draws over the content while
     * Utils.isBed() is true, and it is removed otherwise.
     */
    protected fun setupDarkFilter() {
        val rootView = findViewById<View>(android.R.id.content) as ViewGroup
        val existingFilter = rootView.findViewWithTag<View>("DARK_FILTER")
        if (Utils.isBed()) {
            if (existingFilter == null) {
                val filter = View(this)
                filter.tag = "DARK_FILTER"
                filter.setBackgroundColor(-1442840576)
                // -1 is MATCH_PARENT for width and height, so the overlay spans the whole content
                // frame.
                filter.layoutParams = LinearLayout.LayoutParams(-1, -1)
                rootView.addView(filter)
            }
        } else if (existingFilter != null) {
            rootView.removeView(existingFilter)
        }
    }

    /**
     * setNavigationIcon runs first, which is what makes the !! on navigationIcon hold. Title
     * colours change only when Utils.usingTheme is 42.
     */
    protected fun styleToolbar(toolbar: Toolbar) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.navigationIcon!!.setColorFilter(
                if (Utils.usingTheme == 42) Color.parseColor("#222222") else Color.parseColor("#FFFFFF"),
                PorterDuff.Mode.SRC_IN
        )
        if (Utils.usingTheme == 42) {
            toolbar.setTitleTextColor(Color.parseColor("#222222"))
            val titleView = toolbar.findViewById<TextView>(R.id.toolbarTitle)
            titleView?.setTextColor(Color.parseColor("#222222"))
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }
        val parent = toolbar.parent
        if (parent != null) {
            if (parent is AppBarLayout) {
                Utils.setThemedElements(this, parent)
            } else if (parent is FrameLayout && parent.id == R.id.toolbar_container) {
                Utils.setThemedElements(this, parent.parent as AppBarLayout)
            }
        }
    }
}
