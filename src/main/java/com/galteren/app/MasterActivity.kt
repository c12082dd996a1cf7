/*
 * Hosts the app's main shell: a content frame where screen fragments are stacked, plus a floating
 * picture-in-picture player, full-screen ad overlays and the status and navigation bar layout
 * around them. On creation it records bar insets, restores the stored property JSON and calls
 * loadFirstView, which routes the launch intent (push notice, deep link, short link or plain
 * start) to a first fragment, possibly only after a passcode result reaches onActivityResult.
 * Fragments are pushed with one string as both tag and back-stack name, which lets topFragment
 * recover the visible ToolbarFragment; a back-stack listener then refreshes that fragment and the
 * bars. Bar heights kept in AppController drive content padding, the cropped custom background and
 * the player size. A queued ad makes finish() show the ad first and, for an overlay ad, hold the
 * real finish until the overlay is destroyed.
 */
package com.galteren.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding as updateViewPadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.play.core.install.InstallState
import com.google.gson.Gson
import com.galteren.app.activity.AccountSecurityActivity
import com.galteren.app.activity.AccountSettingsFragment
import com.galteren.app.activity.ActiveSessionActivity
import com.galteren.app.activity.FullScreenGameActivity
import com.galteren.app.activity.MainActivity
import com.galteren.app.activity.NotificationFragment
import com.galteren.app.activity.ProfileFragment
import com.galteren.app.activity.SplashFragment
import com.galteren.app.activity.ThreadGalleryFragment
import com.galteren.app.activity.ThreadPageFragment
import com.galteren.app.activity.ThreadPageFragment2
import com.galteren.app.api.MeApi
import com.galteren.app.fragment.ShareDialogFragment
import com.galteren.app.fragment.StickerDownloadFragment
import com.galteren.app.fragment.WebViewFragment
import com.galteren.app.fragment.WebViewFragment3
import com.galteren.app.obj.Category
import com.galteren.app.obj.FixedCategoryList
import com.galteren.app.obj.ObjMenuItem
import com.galteren.app.obj.PushNotify
import com.galteren.app.obj.SubCategory
import com.galteren.app.obj.Thread
import com.galteren.app.obj.enum_.AdType
import com.galteren.app.obj.json.PropertyJson
import com.galteren.app.obj.json.RemoteProperty
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.ShortUrlEncoder
import com.galteren.app.utils.UserState
import com.galteren.app.utils.AppUrls
import com.galteren.app.views.AdOverlayView
import com.galteren.app.views.LockableActivity
import com.galteren.app.views.ToolbarFragment
import com.galteren.pip_player.PipContainer
import com.galteren.pip_player.View.NativePlayerView
import com.galteren.pip_player.View.PipNativePlayerView
import com.galteren.pip_player.View.PipPlayerView
import com.galteren.pip_player.View.PipYoutubePlayerView
import com.galteren.pip_player.View.YoutubePlayerView
import app.databinding.MasterBinding
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.andrognito.flashbar.Flashbar
import java.io.File
import java.net.URLDecoder
import kotlin.math.ceil

open class MasterActivity : LockableActivity(true), ToolbarFragment.FragmentHost {

    /**
     * Parsed config, restored in onCreate from the stored property string or taken from
     * AppController.property when request 25565 returns; buildMenuItems force-unwraps it, so it
     * must be set before that call, and playVideo does nothing while it is null.
     */
    var propertyJson: PropertyJson? = null
    /**
     * Set in onCreate from the system vibrator service; only this class can assign it.
     */
    var vibrator: Vibrator? = null
        private set
    private var pipContainer: PipContainer? = null
    private var fullScreenEnabled = false
    /**
     * Full data URI of a VIEW intent whose link carries a dp query parameter; only loadFirstView
     * sets it.
     */
    var deepLinkUrl: String? = null
        private set
    /**
     * True while finish() is held back because showPendingAd put up a new overlay ad;
     * destroyAdView checks it and finishes once that overlay is removed.
     */
    private var pendingFinish = false
    /**
     * Custom background cropped below the status bar, and above the navigation bar unless it is
     * set to extend under it; built by loadBackgroundImage.
     */
    var headerBitmap: Bitmap? = null
    /**
     * The 48dp strip just below the status bar with the translucent toolbar gradient drawn over
     * it; rebuilt on each successful background load.
     */
    var blendedBitmap: Bitmap? = null
    /**
     * Launch intent held while a passcode check is pending; loadFirstView prefers it over
     * getIntent() and clears it, and request 998 resumes loading only when it is still set.
     */
    private var pendingIntent: Intent? = null
    private lateinit var binding: MasterBinding
    /**
     * Theme name when the activity was created or last recreated; compared with the stored name
     * when request 13577 returns, to decide whether to recreate.
     */
    private var currentTheme = ""
    private var savedIndex = -1
    val gson = Gson()
    /**
     * Side-menu entries filled by buildMenuItems and searched by getCategoryName.
     */
    val menuItems = ArrayList<ObjMenuItem>()
    /**
     * Corner where the last player stayed, saved when it was dismissed; -1 means none yet, so
     * postPlayerView falls back to the default-position setting.
     */
    private var savedPipPosition = -1
    private var orientation = -1
    /**
     * Ad queued for the moment the activity finishes, set through setPendingAdSlot; -1 means none,
     * and showPendingAd resets all three values after one use.
     */
    private var pendingAdSlot = -1
    private var pendingAdUnit = ""
    private var pendingTargeting = ""
    /**
     * Short-link target held while a passcode is enabled; opened and cleared when request 998
     * returns RESULT_OK.
     */
    private var pendingPasscodeUrl = ""
    /**
     * Kept only while a flexible update is running, so onDestroy can unregister installListener
     * from the same manager that registered it.
     */
    private var installUpdateManager: AppUpdateManager? = null
    private var installListener: InstallStateUpdatedListener? = null

    /**
     * Reapplies the bar mode, where a custom background takes precedence over fullscreen, and asks
     * the home screen to refresh its lists when it is on top; unlike onResume it never leaves
     * fullscreen.
     */
    fun onResumeFragmentState() {
        if (AppSettings.hasCustomBackground()) {
            applyTranslucentSystemBar()
        } else if (AppSettings.isFullscreen()) {
            enterFullscreen()
        }
        // Refresh the home screen
        if (topFragment is MainActivity) {
            (topFragment as MainActivity).refreshLists()
        }
    }

    /**
     * Shows the full-screen ad for a slot, choosing how by the creative's ad type: a direct ad
     * becomes an AdOverlayView stacked on the content view, an AdMob interstitial is loaded and
     * shown once ready, and any other type is ignored. Nothing happens for ad-free users or when
     * the ad helper has no object for the slot. dismissActivity goes to the overlay's callback;
     * showPendingAd sets it when the ad stands in front of finishing.
     */
    fun popFullscreenAdOverlay(slot: Int = -1, targeting: String = "", adUnit: String = "", dismissActivity: Boolean = false) {
        if (AppSettings.isAdFree()) {
            return
        }
        val mRoot = findViewById<View>(android.R.id.content) ?: window.decorView
        val mFrame = mRoot as ViewGroup

        val ao = AppController.adHelper?.getAdForTypeValue(slot)
        if (ao == null) {
            Utils.log("[ADS] fullscreen adobject is null, aborting")
            return
        }
        // The creative is looked up by the ad object's type key and force-unwrapped, so the
        // helper's creative map must hold that key or this throws.
        val creative = AppController.adHelper!!.getCreatives()[ao.adTypeKey]!!
        when (AdType.byValue(creative.ad_type)) {
            AdType.DIRECT_AD -> {
                // An explicit adUnit wins; otherwise the ad object's own unit, and if that is null
                // a fixed fallback URL. Slot -1 always sends empty JSON targeting, whatever
                // targeting was passed in.
                val u = if (adUnit.isNotEmpty()) adUnit else ao.adUnit
                    ?: "https://localhost/"
                val target = if (slot == -1) "{}" else targeting
                // The overlay is kept in the companion field rather than on this instance, so
                // destroyAdView, onBackPressed and getAdOverlayView all see the same view.
                fullScreenAdView = AdOverlayView(this, u, target)
                fullScreenAdView!!.visibility = View.VISIBLE
                fullScreenAdView!!.setCallback(AdVisibilityCallback(dismissActivity, this))
                fullScreenAdView?.tag = "FULLSCREEN_ADVIEW"
                mFrame.addView(fullScreenAdView)
            }
            AdType.ADMOB_INTERSTITIAL -> AppController.adHelper!!.loadAdMobInterstitial(
                applicationContext,
                ao,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(err: LoadAdError) {
                        Utils.log("[ADS] error loading ADMOB_INTERSTITIAL with code " + err.code + ", " + err.message)
                    }

                    // Shown on this activity as soon as it loads; a failed load is only logged, so
                    // the user sees no ad.
                    override fun onAdLoaded(admobInterstitial: InterstitialAd) {
                        admobInterstitial.show(this@MasterActivity)
                    }
                }
            )
            else -> {
            }
        }
    }

    /**
     * Always uses the in-app native player, unlike playVideo, and builds the view on the UI thread
     * before handing it to postPlayerView.
     */
    fun playNativeVideo(videoUrl: String, elementId: String, watermark: String, sourceUrl: String) {
        runOnUiThread {
            val v = NativePlayerView(this, videoUrl, 0, false)
            val p = PipNativePlayerView(v)
            postPlayerView(p, elementId, watermark, sourceUrl)
        }
    }

    /**
     * Chooses how to play: when the remote Android config flag is true the source URL opens
     * externally; otherwise the setting_youtube preference (default true) picks the in-app player,
     * started at the time offset read from the source URL, and false opens externally as well.
     * Returns silently when propertyJson is null, and the !! makes a config lacking the flag
     * throw.
     */
    fun playVideo(videoId: String, elementId: String, watermark: String, sourceUrl: String) {
        val json = propertyJson ?: return
        val isGalteren = json.response?.config?.android?.galteren!!
        if (isGalteren) {
            val uri = Uri.parse(sourceUrl)
            Utils.openUrlExternally(this, uri)
        } else if (AppSettings.getBoolean("setting_youtube", true)) {
            runOnUiThread {
                val position = Uri.parse(sourceUrl).getTimeOffsetSeconds()
                val v = YoutubePlayerView(this@MasterActivity, videoId, position, 0)
                val p = PipYoutubePlayerView(v)
                postPlayerView(p, elementId, watermark, sourceUrl)
            }
        } else {
            val uri = Uri.parse(sourceUrl)
            Utils.openUrlExternally(this, uri)
        }
    }

    /**
     * Replaces any current picture-in-picture container with a new one holding playerView, sized
     * to half the screen width at a 1.7777778 aspect, fitted to the content area and slid to the
     * remembered or default corner. Example: a 1080-pixel-wide screen gives a 540 by 303 player,
     * since 540 / 1.7777778 is 303.75 and toInt truncates.
     */
    private fun postPlayerView(playerView: PipPlayerView, elementId: String, watermark: String, sourceUrl: String) {
        runOnUiThread {
            val fragment = topFragment
            // A thread page underneath has its swipe-back gesture turned off while a player is
            // attached.
            if (fragment != null && (fragment is ThreadPageFragment || fragment is ThreadPageFragment2)) {
                fragment.getSwipeBackLayout().setEnableGesture(false)
            }
            val group = findViewById<View>(android.R.id.content) as ViewGroup
            // Dismissing the old container also stores its corner in savedPipPosition, so the new
            // player opens where the previous one stayed.
            if (pipContainer != null) {
                dismissPipContainer()
            }
            val width = AppController.screenWidth / 2
            val height = (width / 1.7777778f).toInt()
            // The watermark is a file name inside the assets folder under filesDir; an empty name
            // means no watermark.
            val watermarkUri = if (watermark.isNotEmpty()) {
                Uri.fromFile(File(File(applicationContext.filesDir, "assets"), watermark))
            } else null
            pipContainer = PipContainer(
                this, width, height, AppController.screenWidth, AppController.screenHeight,
                PipDismissCallback(this, group, elementId), watermarkUri, sourceUrl
            )
            val content = findViewById<View>(android.R.id.content)!!
            // With a custom background the content view reaches under both bars, so their heights
            // are taken off and the container is pushed down by the status bar; otherwise the full
            // height is used. Example: content 2340 tall with 80 and 120 pixel bars gives 2140.
            val screenHeight = if (AppSettings.hasCustomBackground()) {
                content.height - AppController.statusBarHeight - AppController.navigationBarHeight
            } else content.height
            pipContainer!!.updateScreenSize(content.width, screenHeight)
            if (AppSettings.hasCustomBackground()) {
                pipContainer!!.setContainerMargin(0, AppController.statusBarHeight, 0, 0)
            }
            // 48dp of right and bottom padding inside the container, converted to pixels for this
            // display.
            pipContainer!!.updateViewPadding(right = this.intDpToPx(48), bottom = this.intDpToPx(48))
            pipContainer!!.attachPlayer(playerView)
            group.addView(pipContainer)
            // -1 means no corner was remembered; the stored default maps three names to their
            // corners and any other value, including the default top_right, gives TOP_RIGHT.
            var position = savedPipPosition
            if (position == -1) {
                val defaultPos = AppSettings.getString("setting_player_default_pos", "top_right")
                Utils.log("default vdo pos->$defaultPos")
                position = when (defaultPos) {
                    "bottom_left" -> PipContainer.BOTTOM_LEFT
                    "top_left" -> PipContainer.TOP_LEFT
                    "bottom_right" -> PipContainer.BOTTOM_RIGHT
                    else -> PipContainer.TOP_RIGHT
                }
            }
            pipContainer!!.smoothSlideTo(position)
        }
    }

    /**
     * One back step for the player: a fullscreen player only leaves fullscreen and stays attached;
     * otherwise its last corner is saved, it is dismissed, removed from the content view and the
     * field cleared. Exceptions are printed and sent to Crashlytics instead of being thrown.
     */
    private fun dismissPipContainer() {
        try {
            if (pipContainer != null) {
                if (pipContainer!!.isFullScreen) {
                    pipContainer!!.toggleFullscreen()
                } else {
                    val group = findViewById<View>(android.R.id.content) as ViewGroup
                    savedPipPosition = pipContainer!!.lastStayPos
                    pipContainer!!.dismiss()
                    group.removeView(pipContainer)
                    pipContainer = null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AppController.crashlytics?.recordException(e)
        }
    }

    /**
     * Sets fullScreenEnabled before delegating, so onResume can tell whether fullscreen must be
     * entered or left; exitFullscreen clears it the same way.
     */
    fun enterFullscreen() {
        fullScreenEnabled = true
        Utils.proceedFullscreen(this)
    }

    /**
     * Returns the window to a normal layout that fits the system bars, removes overlay and content
     * offsets via applySystemBarLayout, then tints the bars: through Utils before Android 11, and
     * from Android 11 only under theme 42, which asks for light status and navigation bar
     * appearance.
     */
    fun applyTranslucentWindow() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        WindowCompat.setDecorFitsSystemWindows(window, true)

        applySystemBarLayout()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Utils.themeSystemBar(applicationContext, this)
        } else if (Utils.usingTheme == 42) {
            WindowInsetsControllerCompat(window, findViewById<View>(android.R.id.content) as ViewGroup).apply {
                setAppearanceLightStatusBars(true)
                setAppearanceLightNavigationBars(true)
            }
        }
    }

    /**
     * Used whenever a custom background is set: with setting_fullscreen on, the layout offsets are
     * removed and fullscreen is entered; otherwise applyNavBarPadding places content between the
     * bars. The bars are made translucent afterwards in both cases.
     */
    fun applyTranslucentSystemBar() {
        Utils.log("Translucent sys bar")
        if (AppSettings.getBoolean("setting_fullscreen", false)) {
            applySystemBarLayout()
            enterFullscreen()
        } else applyNavBarPadding()
        Utils.translucentSystemBar(this)
    }

    /**
     * The tap action calls completeUpdate on the manager that downloaded the flexible update,
     * which installs it.
     */
    fun showUpdateSnackbar(manager: AppUpdateManager) {
        Flashbar.Builder(this).gravity(Flashbar.Gravity.BOTTOM)
            .title("Forum 更新下載完成")
            .backgroundColorRes(R.color.colorPrimaryDark)
            .message("新版本已經準備好進行安裝")
            .primaryActionText("更新")
            .primaryActionTextColorRes(R.color.colorAccent)
            .primaryActionTextSizeInSp(16.0f)
            .primaryActionTapListener(ToolbarNavigationListener { manager.completeUpdate() })
            .build()
            .show()
    }

    /**
     * Only a logged-in unverified user gets the dialog, and it cannot be cancelled by tapping
     * outside. The neutral button opens the help page and the positive one the verification
     * request page, both as pop-up web fragments; showVerify changes only the title.
     */
    fun promptVerification(showVerify: Boolean = false) {
        if (!Utils.isUser() || Utils.userStatus() != UserState.STATE_UNVERIFIED) return

        runOnUiThread {
        AlertDialog.Builder(this, AppController.dialogTheme)
            .setTitle(if (showVerify) "驗證身份" else "帳號尚未驗證")
            .setMessage("完成身份驗證後，即可發言、評分及使用完整功能。")
            .setCancelable(false)
            .setNeutralButton("瞭解更多") { dialog, _ ->
                addPopUpFragment(WebViewFragment.newInstance("幫助", AppUrls.helpUrl, true, false))
                dialog.dismiss()
            }
            .setPositiveButton("立即認證") { dialog, _ ->
                addPopUpFragment(WebViewFragment.newInstance("驗證身份", Utils.API_DOMAIN + "me/verification/request"))
                dialog.dismiss()
            }
            .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
            .show()
        }
    }

    /**
     * Adds the fragment over the content frame without marking the current one covered and without
     * needing a fragment on top; tag and back-stack name are the same string so topFragment can
     * find it, and thread pages raise AppController.threadPageCount.
     */
    fun addPopUpFragment(fragment: Fragment, tag: String = fragment.javaClass.simpleName) {
        supportFragmentManager
            .beginTransaction()
            .add(R.id.contentFrame, fragment, tag)
            .addToBackStack(tag).commit()
        if (fragment is ThreadPageFragment || fragment is ThreadPageFragment2) AppController.threadPageCount =
            AppController.threadPageCount + 1
    }

    /**
     * Loads the custom background into backgroundFrame with Glide, skipping memory and disk caches
     * so the image at the URI is read again each time, and on success derives headerBitmap and
     * blendedBitmap for the translucent toolbar. Returns early when no background is set or the
     * activity is destroyed.
     */
    fun loadBackgroundImage() {
        val uri = AppSettings.getCustomBackgroundUri()
        if (uri == null || isDestroyed) return

        Glide.with(this).load(uri).listener(object : RequestListener<Drawable> {
            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                val b = resource.toBitmap()
                if (b.isRecycled) return false
                val expandNavBar = AppSettings.getBoolean("customBGExpandNavBar", false)

                // cut the background below the status bar
                val cutHeight = b.height - (AppController.statusBarHeight + if (expandNavBar) 0 else AppController.navigationBarHeight)
                // Example: a 1080 by 2400 image with an 80-pixel status bar and a 120-pixel
                // navigation bar, not expanded, gives cutHeight 2200, so headerBitmap covers rows
                // 80 to 2279. With expandNavBar only the status bar is cut off.
                if (b.width > 0 && cutHeight > 0) {
                    headerBitmap = Bitmap.createBitmap(b, 0, AppController.statusBarHeight, b.width, cutHeight)
                }
                val blendedBitmapHeight = this@MasterActivity.intDpToPx(48)
                // The strip starts at the same row as headerBitmap and is 48dp tall, matching the
                // gradient bitmap drawn below; no strip is made for a zero-width image.
                val blendHeader = if (b.width > 0) Bitmap.createBitmap(b, 0, AppController.statusBarHeight, b.width, blendedBitmapHeight) else null

                // draw the toolbar gradient into a bitmap
                val headerDrawable = ContextCompat.getDrawable(
                    this@MasterActivity, if (Utils.usingTheme == 43) R.drawable.action_bar_translucent_dark else R.drawable.action_bar_translucent_light
                ) as GradientDrawable
                // The gradient, dark for theme 43 and light otherwise, is rasterised at the image
                // width and the strip height so both line up pixel for pixel.
                val drawableBitmap = Bitmap.createBitmap(b.width, blendedBitmapHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(drawableBitmap)
                headerDrawable.setBounds(0, 0, canvas.width, canvas.height)
                headerDrawable.draw(canvas)

                // merge bitmap and gradient toolbar
                if (headerBitmap != null) {
                    // headerBitmap begins at the same row as the strip, so drawing it at the
                    // origin onto a canvas the strip's size keeps just those rows, with the
                    // gradient laid on top. Only the two thread page types are told to reapply the
                    // new header.
                    if (!headerBitmap!!.isRecycled && !drawableBitmap.isRecycled && blendHeader != null) {
                        blendedBitmap = Bitmap.createBitmap(blendHeader.width, blendHeader.height, blendHeader.config ?: Bitmap.Config.ARGB_8888)
                        val canvasNew = Canvas(blendedBitmap!!)
                        canvasNew.drawBitmap(headerBitmap!!, 0f, 0f, null)
                        canvasNew.drawBitmap(drawableBitmap, 0f, 0f, null)
                        topFragment?.let {
                            when (it) {
                                is ThreadPageFragment -> it.applyBackgroundPublic()
                                is ThreadPageFragment2 -> it.applyPagerBlendedHeader()
                            }
                        }
                    }
                }
                // Returning false from both callbacks lets Glide go on to place the drawable into
                // backgroundFrame, or run its own failure handling.
                return false
            }

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                return false
            }
        }).apply(
            RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
        ).into(binding.backgroundFrame)
    }

    /**
     * Adds a thread on top of the current screen, with setting_viewpager picking the paged
     * ThreadPageFragment2; nothing opens when no ToolbarFragment is on top, since switchFragmentTo
     * needs one.
     */
    fun callViewThread(threadId: Int, page: Int, postId: String? = null, queryString: String = "") {
        if (AppSettings.getBoolean("setting_viewpager", false)) {
            switchFragmentTo(ThreadPageFragment2.newInstance(threadId, page, postId, queryString = queryString))
        } else {
            switchFragmentTo(ThreadPageFragment.newInstance(threadId, page, postId, queryString = queryString))
        }
    }

    fun exitFullscreen() {
        fullScreenEnabled = false
        Utils.quitFullscreen(this)
    }

    fun noOp() {}

    /**
     * Asks Play for a flexible in-app update at most once a day. The check time is stored before
     * the request, so a failed request also waits a day. Example: a last check at 1,000 seconds
     * and now at 90,000 gives 88,999, over 86,400, so a check runs; -1, never checked, counts as
     * 0.
     */
    fun checkInAppUpdate() {
        val lastUpdateCheck = AppSettings.getLastUpdateCheck()
        val lastCheck = if (lastUpdateCheck == -1L) 0L else lastUpdateCheck
        if (System.currentTimeMillis() / 1000L - lastCheck > 86400L) {
            AppController.crashlytics?.log("Checking inapp update..")
            AppSettings.updateLastUpdateCheck()
            val updateManager = AppUpdateManagerFactory.create(this)
            val task = updateManager.appUpdateInfo
            // If the install status is already 11, the same status the listener waits for, the
            // install prompt shows at once; otherwise, when availability is 2 and flexible updates
            // are allowed, the listener is registered and the flow starts with request code 8192,
            // which onActivityResult checks.
            task.addOnSuccessListener { info ->
                if (info.installStatus() == 11) {
                    showUpdateSnackbar(updateManager)
                } else if (info.updateAvailability() == 2 && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    installUpdateManager = updateManager
                    installListener = InstallStateUpdatedListener { state: InstallState ->
                        if (state.installStatus() == 11) {
                            showUpdateSnackbar(updateManager)
                        }
                    }
                    updateManager.registerListener(installListener!!)
                    try {
                        updateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, this, 8192)
                    } catch (e: Exception) {
                        AppController.crashlytics?.recordException(e)
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Queues an ad for when the activity finishes, overwriting any ad queued earlier.
     */
    fun setPendingAdSlot(slot: Int, targeting: String, adUnit: String) {
        pendingAdSlot = slot
        pendingTargeting = targeting
        pendingAdUnit = adUnit
    }

    fun showShareDialog(
        thread: Thread?,
        page: String,
        postNumber: String,
        postId: String,
        userNick: String,
        userGender: String,
        contentBBCode: String,
        fromFragment: Fragment,
    ) {
        // The calling fragment's class name is handed to the dialog as a tag; the dialog itself is
        // shown under a fixed tag.
        val tag = fromFragment.javaClass.simpleName

        val fd = ShareDialogFragment.create(this, thread, page, postNumber, postId, userNick, userGender, contentBBCode, tag)
        fd.show(supportFragmentManager, "SHAREDIALOG")
    }

    /**
     * Removes the companion's ad overlay from the content view and clears it, then finishes if
     * finish() was held for this ad. When the content view is missing the overlay stays, but a
     * held finish still goes ahead.
     */
    fun destroyAdView() {
        if (fullScreenAdView != null) {
            if (findViewById<View?>(android.R.id.content) != null) {
                (findViewById<View>(android.R.id.content) as ViewGroup).removeView(fullScreenAdView)
                fullScreenAdView = null
                Utils.log("AD Webview destoryed")
            }
            if (pendingFinish) finish()
        }
    }

    /**
     * Trace: with no queued ad, finishing proceeds. With one queued, showPendingAd runs; an
     * overlay ad sets pendingFinish, so finishing waits for destroyAdView, whose finish() call
     * then finds the slot cleared and goes through. An interstitial, an ad-free user or a missing
     * ad leaves pendingFinish false, and the activity finishes at once.
     */
    override fun finish() {
        if (pendingAdSlot == -1) super.finish() else {
            showPendingAd()
            if (!pendingFinish) super.finish()
        }
    }

    fun showPendingAd() {
        if (pendingAdSlot != -1) {
            // The overlay present before the call is remembered so that only a newly created
            // overlay counts as holding up the finish.
            val shownView = fullScreenAdView
            popFullscreenAdOverlay(pendingAdSlot, pendingTargeting, pendingAdUnit, true)
            pendingAdSlot = -1
            pendingTargeting = ""
            pendingAdUnit = ""
            pendingFinish = fullScreenAdView != null && fullScreenAdView !== shownView
        }
    }

    /**
     * Entries are copied first because popBackStack is queued and takes effect later; each
     * matching entry from the top queues one more pop.
     */
    fun clearMediaFragments() {
        val fragmentStack = ArrayList<FragmentManager.BackStackEntry>()
        for (i in 0 until supportFragmentManager.backStackEntryCount) fragmentStack.add(supportFragmentManager.getBackStackEntryAt(i))

        // Only media entries on top are popped: an entry below others cannot be popped alone.
        for (entry in fragmentStack.asReversed()) if (entry.name == "SlideShowFragment" || entry.name == "GalleryActivity") supportFragmentManager.popBackStack() else break
        fragmentStack.clear()
    }

    /**
     * Places content between translucent bars: 48dp of padding where the navigation bar lies
     * (bottom in portrait, right in landscape) unless the background extends under it, reset to
     * none in multi-window mode; the status bar overlay is sized to the measured height, tinted
     * for the theme and shown; and the content frame gets a top margin of that height.
     * applySystemBarLayout undoes all of it.
     */
    fun applyNavBarPadding() {
        if (Utils.isHaveNavigationBar(this) && !AppSettings.getBoolean("customBGExpandNavBar", false)) {
            when (resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> binding.contentFrame?.setPadding(0, 0, 0, this.intDpToPx(48))
                Configuration.ORIENTATION_LANDSCAPE -> binding.contentFrame?.setPadding(0, 0, this.intDpToPx(48), 0)
            }
            // don't apply navbar padding in multiwindow mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode) binding.contentFrame?.setPadding(0, 0, 0, 0)
        }
        // The overlay keeps its layout height while the status bar height is still unmeasured at
        // 0.
        val params = binding.statusBarOverlay?.layoutParams
        if (params != null && AppController.statusBarHeight > 0) {
            params.height = AppController.statusBarHeight
            binding.statusBarOverlay.layoutParams = params
        }
        // theme 42 is the light theme
        binding.statusBarOverlay?.setBackgroundResource(if (Utils.usingTheme == 42) R.drawable.action_bar_translucent_light else R.drawable.action_bar_translucent_dark)
        binding.statusBarOverlay?.visibility = View.VISIBLE
        val contentParams = binding.contentFrame?.layoutParams as FrameLayout.LayoutParams
        contentParams.setMargins(0, AppController.statusBarHeight, 0, 0)
        binding.contentFrame?.layoutParams = contentParams
        binding.contentFrame?.requestLayout()
        if (findViewById<View?>(android.R.id.content) != null) {
            val content = findViewById<View>(android.R.id.content) as ViewGroup
            // The MultiWindowLayoutListener gets the same params object and is called on every
            // global layout of the content view.
            content.viewTreeObserver.addOnGlobalLayoutListener(
                MultiWindowLayoutListener(content, this, contentParams)
            )
        }
    }

    /**
     * Fills menuItems from propertyJson: the flat category list when the new-menu setting is off
     * or no fixed list exists, otherwise each fixed group as a type header (skipped for an empty
     * name) followed by its categories in alternating odd and even modes. Items are appended; this
     * method does not clear the list.
     */
    fun buildMenuItems() {
        val availableCategoryList = propertyJson!!.response.category_list

        if (!AppSettings.getBoolean("setting_new_menu", true) || propertyJson!!.response.fixed_category_list == null) {
            availableCategoryList.forEach { fullCategoryIterator: Category -> menuItems.add(ObjMenuItem(ObjMenuItem.MODE_ITEM_OLD, fullCategoryIterator.name, fullCategoryIterator)) }
        } else {
            val parent = propertyJson!!.response.fixed_category_list
            if (parent != null) {
                parent.forEach { groupIterator: FixedCategoryList ->
                    if (groupIterator.name.isNotEmpty()) {
                        menuItems.add(ObjMenuItem(ObjMenuItem.MODE_TYPE, groupIterator.name, null))
                    }
                    // The counter restarts for each group and rises before the test, so the first
                    // category of every group is ODD, the second EVEN, and so on.
                    var index = 0
                    groupIterator.cat_list.forEach { categoryIterator: Category ->
                        index++
                        if (index % 2 == 0) {
                            menuItems.add(ObjMenuItem(ObjMenuItem.MODE_ITEM_EVEN, categoryIterator.name, categoryIterator))
                        } else {
                            menuItems.add(ObjMenuItem(ObjMenuItem.MODE_ITEM_ODD, categoryIterator.name, categoryIterator))
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up a display name in menuItems, so buildMenuItems must have run first. The first entry
     * whose category id matches wins: its name is returned, or, when subCatId is not -1, the name
     * of its subcategory with that id if one exists. An empty string comes back when no category
     * matches. The labelled run lets return@loop leave both forEach loops.
     */
    fun getCategoryName(catId: Int, subCatId: Int): String {
        var result = ""
        run loop@{
            menuItems.forEach { objMenuItem: ObjMenuItem ->
                if (objMenuItem.itemMode == ObjMenuItem.MODE_TYPE || objMenuItem.category == null) {

                } else {
                    if (objMenuItem.category.cat_id == catId) {
                        result = objMenuItem.category.name
                        if (subCatId != -1) {
                            // sub_category is force-unwrapped, so a matching category asked for a
                            // subCatId other than -1 must have a subcategory list.
                            objMenuItem.category.sub_category!!.forEach { sub: SubCategory ->
                                if (sub.sub_cat_id == subCatId) {
                                    result = sub.name
                                    return@loop
                                }
                            }
                        }
                        return@loop
                    }
                }
            }
        }
        return result
    }

    /**
     * Results are handled by request code. 13577 returns before the fragments hear of it; every
     * other code, including those handled here, is forwarded to each fragment currently in the
     * fragment manager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 13577) {
            if (resultCode == RESULT_OK) {
                var forceReload = false
                if (data != null && data.hasExtra("forceReload")) forceReload = data.getBooleanExtra("forceReload", false)
                // On RESULT_OK, a stored theme name different from currentTheme, or a true
                // forceReload extra, switches style and recreates without animation; otherwise
                // only fullscreen and the portrait-lock setting are reapplied.
                if (AppSettings.getThemeName() != currentTheme || forceReload) {//recreate when the theme changes
                    currentTheme = AppSettings.getThemeName()
                    if ("light" == AppSettings.getThemeName()) setTheme(R.style.AppTheme_Light) else setTheme(R.style.AppTheme)
                    // isRecreating makes the next onCreate skip the passcode hold and load the
                    // first view at once; the recreate override sets it too.
                    AppController.isRecreating = true
                    recreate()
                    overridePendingTransition(0, 0)
                } else {//just set fullscreen
                    if (AppSettings.isFullscreen()) this.enterFullscreen()
                    try {
                        requestedOrientation = if (AppSettings.getBoolean("setting_lockorientation", false)) {
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        } else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    } catch (e: Exception) {
                        AppController.crashlytics?.recordException(e)
                        e.printStackTrace()
                    }
                }
            }
            return
        } else if (requestCode == 25565) {
            // A property handed over through AppController is adopted and cleared there, so it is
            // taken only once.
            if (AppController.property != null) {
                propertyJson = AppController.property
                AppController.property = null
            }
        } else if (requestCode == 8192) {
            // 8192 is the code the flexible update flow was started with; result code 1 shows an
            // install-failed toast.
            if (resultCode == 1) {
                showToastSafely("更新安裝失敗")
            }
        } else if (requestCode == 998) {
            // After a passed passcode check, a short-link target stored by loadFirstView is opened
            // first; only when none is pending does a held launch intent get loaded.
            if (resultCode == RESULT_OK) {
                Utils.log("passcode authed")
                if (pendingPasscodeUrl.isNotEmpty()) {
                    openUrl(applicationContext, pendingPasscodeUrl)
                    pendingPasscodeUrl = ""
                } else if (pendingIntent != null) {
                    Utils.log("passcode authed,resume load post")
                    loadFirstView()
                }
            }
        }
        val fragments = supportFragmentManager.fragments
        for (f in fragments) f.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back is consumed in order: a player is dismissed or leaves fullscreen, a showing ad overlay
     * is removed, then the top fragment may handle it. Otherwise the last back-stack entry
     * finishes the activity, through finish() and so any queued ad, and deeper stacks pop
     * normally.
     */
    override fun onBackPressed() {
        hideKeyboard()
        val w0 = topFragment

        // Leaving the gallery restores the themed system bars before the pop.
        if (w0 is ThreadGalleryFragment) {
            Utils.themeSystemBar(applicationContext, this)
        }
        if (pipContainer != null) {
            dismissPipContainer()
        } else {
            if (fullScreenAdView != null && fullScreenAdView!!.isAdShowing()) {
                destroyAdView()
                return
            }
            if (w0 == null || !w0.handleBackNavigation()) {
                if (supportFragmentManager.backStackEntryCount == 1) finish() else {
                    super.onBackPressed()
                    topFragment
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The player is resized 100 ms later, after the content view has been laid out for the new
        // configuration; the bars are rebuilt at once and any text selection on a thread page is
        // reset.
        val content = findViewById<View>(android.R.id.content) as ViewGroup
        // wait a moment then update PIP screen size...
        Handler().postDelayed({ pipContainer?.updateScreenSize(content.width, content.height) }, 100L)
        orientation = newConfig.orientation

        refreshSystemBar()
        // reset textview selection
        val w0 = topFragment
        if (w0 != null) {
            when (w0) {
                is ThreadPageFragment -> {
                    w0.resetTextSelection()
                }
                is ThreadPageFragment2 -> {
                    w0.resetPagerTextSelection()
                }
            }
        }
    }

    /**
     * Order matters here: the binding must be set before setupWindowInsets and
     * applySystemBarLayout touch its views, and the screen size is initialised before anything
     * sizes itself by it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.printLogo()
        super.onCreate(savedInstanceState)
        binding = MasterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // ensure screensize init here
        AppController.initScreenSize(applicationContext)

        setupWindowInsets()

        // Posted so the swipe-back layout exists when its gesture is turned off.
        getSwipeBackLayout()?.post { getSwipeBackLayout().setEnableGesture(false) }

        if (AppConfig.DEVELOP) WebView.setWebContentsDebuggingEnabled(true)
        // Reads the theme used by the recreate check and restores propertyJson when a stored
        // string exists. The doomsday line after it latches flagDoomsDay once the stored time has
        // passed while armed, and loadFirstView and onResume then route to the splash screen.
        currentTheme = AppSettings.getThemeName()
        if (AppSettings.getProperty().isNotEmpty()) propertyJson = Gson().fromJson(
            AppSettings.getProperty(),
            PropertyJson::class.java)

        // DOOMS DAY INDICATOR
        if (AppSettings.hasDoomsDay() && System.currentTimeMillis() > AppSettings.getDoomsDayTime() && AppSettings.isDoomsDayArmed()) AppSettings.getEditor().putBoolean("flagDoomsDay", true).apply()

        // handle safety logout
        if (AppSettings.getPreferences().contains("safety_logout")) {
            // A stored safety_logout key starts the messaging action in the background; the key is
            // not removed here.
            launchIo(FirebaseMessagingAction.instance)
        }
        // isLoggedInBefore is written once, the first time a logged-in session is seen.
        if (!AppSettings.getPreferences().contains("isLoggedInBefore") && AppSettings.isLoggedIn()) AppSettings.getEditor().putBoolean("isLoggedInBefore", true).apply()

        // With a passcode enabled and no doomsDay extra, the first view may wait: a recreation
        // loads at once, otherwise the intent is held and loaded now only if a check time is
        // recorded (not -1), else request 998 loads it later. A doomsDay extra or no passcode
        // loads at once.
        if (AppSettings.isPasscodeEnabled()) {
            if (intent == null || intent.extras == null || !intent.extras!!.getBoolean("doomsDay")) {
                if (AppController.isRecreating) loadFirstView() else {
                    pendingIntent = intent
                    if (AppController.lastCheckTime != -1L) loadFirstView()
                }
            } else {
                loadFirstView()
            }
        } else {
            loadFirstView()
        }
        // Every back-stack change re-runs the top fragment's refresh hooks and its bar mode.
        supportFragmentManager.addOnBackStackChangedListener { refreshFragmentFullscreen() }
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        applySystemBarLayout()
    }

    override fun onResume() {
        // In doomsday mode both this class's and the parent's prompt setters are called, so no
        // prompt appears on resume or start.
        if (intent.hasExtra("doomsDay") || AppSettings.isDoomsDay()) {
            Utils.log("DOOMS DAYYYYY!!! ONRESUME")
            setShouldPromptOnResume(false)
            setShouldPromptOnStart(false)
            super.setShouldPromptOnResume(false)
            super.setShouldPromptOnStart(false)
        }
        super.onResume()
        // On resume a custom background always gets translucent bars; otherwise fullScreenEnabled
        // is compared with the setting so fullscreen is entered or left only when they disagree,
        // and the themed bars are reapplied in the remaining cases.
        if (AppSettings.hasCustomBackground()) applyTranslucentSystemBar() else if (!fullScreenEnabled && AppSettings.isFullscreen()) enterFullscreen() else if (fullScreenEnabled && !AppSettings.isFullscreen()) {
            exitFullscreen()
            Utils.themeSystemBar(applicationContext, this)
        } else Utils.themeSystemBar(applicationContext, this)
    }

    override fun onDestroy() {
        installListener?.let { installUpdateManager?.unregisterListener(it) }
        installListener = null
        installUpdateManager = null
        // The ad overlay lives in the companion and can outlive this instance, so it is cleared
        // only when it was created with this activity as its context.
        if (fullScreenAdView?.context === this) fullScreenAdView = null
        super.onDestroy()
    }

    /**
     * Only acts when an expiry is stored: once it has passed, a toast asks for a restart; before
     * then a stored alternative home replaces Utils.API_URL and turns on AppController.TEST_MODE
     * for the whole process.
     */
    private fun checkPlanBExpiry() {
        if (AppSettings.getPreferences().contains("planb_check_expire")) {
            val expireAt = AppSettings.getPreferences().getLong("planb_check_expire", 0L)
            if (System.currentTimeMillis() >= expireAt) {
                runOnUiThread { showToastSafely("憑證已過期，請重新啟動 Forum") }
            } else {
                val planB = AppSettings.getPreferences().getStringOrEmpty("planb_home")
                if (planB.isNotEmpty()) {
                    Utils.API_URL = planB
                    AppController.TEST_MODE = true
                }
            }
        }
    }

    /**
     * Shared bar refresh for insets, configuration changes and the companion: a custom background
     * takes the translucent path; otherwise the background image is cleared, layout offsets are
     * removed and fullscreen is entered if the setting is on.
     */
    private fun refreshSystemBar() {
        if (AppSettings.hasCustomBackground()) {
            applyTranslucentSystemBar()
        } else {
            Utils.themeSystemBar(applicationContext, this)
            binding.backgroundFrame?.setImageDrawable(null)
            applySystemBarLayout()
            if (AppSettings.getBoolean("setting_fullscreen", false)) {
                enterFullscreen()
            }
        }
    }

    /**
     * Finds the visible screen through the name of the last back-stack entry, which works because
     * every push uses one string as tag and entry name. Null when the stack is empty, so a splash
     * loaded without back stack has no top fragment, or when the fragment is not a
     * ToolbarFragment.
     */
    private val topFragment: ToolbarFragment?
        get() {
            if (supportFragmentManager.backStackEntryCount == 0) return null
            val fragTag = supportFragmentManager.getBackStackEntryAt(
                supportFragmentManager.backStackEntryCount - 1).name
            val frag = supportFragmentManager.findFragmentByTag(fragTag)

            return if (frag is ToolbarFragment) frag else null
        }

    /**
     * Replaces whatever is in the content frame; with addToBackStack false the new fragment gets
     * no back-stack entry, so topFragment does not see it.
     */
    private fun loadFragment(fragment: Fragment, addToBackStack: Boolean = true, tag: String = fragment.javaClass.simpleName) {
        val ft = supportFragmentManager.beginTransaction().replace(R.id.contentFrame, fragment, tag)
        if (addToBackStack) ft.addToBackStack(tag)
        ft.commit()
    }

    /**
     * Pushes a thread page by replace rather than add, and without raising threadPageCount.
     */
    private fun showThreadPage(fragment: ToolbarFragment) {
        loadFragment(fragment)
    }

    /**
     * Marks the recreation so onCreate skips the passcode hold, and turns off the resume prompt
     * for the restart.
     */
    override fun recreate() {
        AppController.isRecreating = true
        setShouldPromptOnResume(false)
        super.recreate()
    }

    /**
     * Picks the first screen from the launch intent, tested in order: doomsday, login-notice push,
     * regular push, login-failed push, VIEW deep links, a finished intro, and finally the splash.
     * loadedIntro only matters for an intent that is not VIEW and has none of those extras.
     */
    fun loadFirstView(loadedIntro: Boolean = false) {
        // The held intent is used once and cleared, so later calls fall back to getIntent().
        val intent = pendingIntent ?: getIntent()
        pendingIntent = null
        if (intent.hasExtra("doomsDay") || AppSettings.isDoomsDay()) {
            Utils.log("DOOMS DAYYYYY!!!, go load intro!")
            setShouldPromptOnResume(false)
            setShouldPromptOnStart(false)
            super.setShouldPromptOnResume(false)
            super.setShouldPromptOnStart(false)
            loadFragment(SplashFragment.newInstance(), false)
        } else if (intent.hasExtra("mLoginNotify")) {
            // Without a logged-in user the extras are replaced by an empty bundle so the same
            // notice is not routed again, and the splash opens instead.
            if (!Utils.isUser()) {
                showToastSafely("請先登入")
                getIntent().replaceExtras(Bundle())
                loadFragment(SplashFragment.newInstance(), false)
                return
            } else {
                // The notice's JSON decides the target: source member-center opens notifications,
                // any other source starts the active sessions screen over a splash.
                val docIntent = Gson().fromJson(intent.getStringExtra("mLoginNotify"), PushNotify::class.java)
                if (docIntent.source == "member-center") {
                    loadFragment(NotificationFragment.newInstance(false))
                } else {
                    startActivity(createIntent(this@MasterActivity, ActiveSessionActivity::class.java))
                    getIntent().replaceExtras(Bundle())
                    loadFragment(SplashFragment.newInstance(), false)
                }
            }
        } else if (intent.hasExtra("mNotify")) {
            handleNotifyIntent(getIntent())
        } else if (intent.hasExtra("mLoginFailedNotify")) {
            if (!Utils.isUser()) {
                showToastSafely("請先登入")
                getIntent().replaceExtras(Bundle())
                loadFragment(SplashFragment.newInstance(), false)
                return
            } else {
                startActivity(createIntent(this@MasterActivity, AccountSecurityActivity::class.java))
                getIntent().replaceExtras(Bundle())
                loadFragment(SplashFragment.newInstance(), false)
            }
        } else if (Intent.ACTION_VIEW == intent.action) {
            // VIEW links first apply any alternative home; without a stored property the splash
            // opens, otherwise the URI is matched against hosts and paths in order, and any
            // exception below falls back to the main screen.
            checkPlanBExpiry()

            Utils.themeSystemBar(applicationContext, this)
            if (AppSettings.getProperty().isEmpty()) {
                Utils.log("should load introActivity (ACTION_VIEW)")
                loadFragment(SplashFragment.newInstance(), false)
            } else {
                Utils.log("should load post (ACTION_VIEW)")
                try {
                    // remember the deep link
                    if (intent.data?.getQueryParameter("dp") != null) {
                        // The full URI is remembered, not just the dp value.
                        deepLinkUrl = intent.data.toString()
                    }
                    if (AppSettings.hasCustomBackground()) loadBackgroundImage()
                    // Internal links open the thread, page and post parsed from the URI with the
                    // query passed on; with the pager setting the swipe-back edge becomes 8% of
                    // the screen width, 86 pixels at 1080, and swipe-back is not full screen.
                    if (intent.data != null && intent.data!!.isInternalLink()) {
                        val query = intent.data?.query ?: ""
                        if (AppSettings.getBoolean("setting_viewpager", false)) {
                            getSwipeBackLayout().getHelper().setEdgeSize((AppController.screenWidth * 0.08).toInt())
                            getSwipeBackLayout().setFullScreen(false)
                            loadFragment(
                                ThreadPageFragment2.newInstance(intent.data!!.getThreadId(),
                                    intent.data!!.getPageNumber(),
                                    intent.data!!.getPostNumber(),
                                    true,
                                    query))
                        } else {
                            loadFragment(
                                ThreadPageFragment.newInstance(intent.data!!.getThreadId(),
                                    intent.data!!.getPageNumber(),
                                    intent.data!!.getPostNumber(),
                                    true,
                                    query))
                        }
                    } else if (intent.data != null && hostMatches(intent.data!!, "galteren.com") && intent.data!!.pathSegments.isNotEmpty() && intent.data!!.pathSegments[0] == "profile" && intent.data!!.pathSegments.size >= 2 && intent.data!!.pathSegments[1].toIntOrNull() != null) {
                        // Profile links need a numeric second path segment, which is still passed
                        // on as a string.
                        loadFragment(ProfileFragment.newInstance(intent.data!!.pathSegments[1]))
                    } else if (intent.data != null && hostMatches(intent.data!!, "lih.kg")) {
                        // The short name is the path without its leading slash, so '/abc' gives
                        // 'abc'.
                        if (intent.data!!.path != null) {
                            val shortenLink = intent.data!!.path?.substring(1)
                            val query = intent.data?.query ?: ""

                            run {
                                // With a remote property stored, its redirect object is read by
                                // reflection: each declared field's name is a short name and its
                                // string value the target. A match shows the main screen and opens
                                // the target, or holds it in pendingPasscodeUrl while a passcode
                                // is enabled; because run is inline, return leaves loadFirstView.
                                if (AppSettings.getString("remote_property") != "") {
                                    // short names mapped to URLs by the remote property
                                    val firebaseProperty = Gson()
                                        .fromJson(AppSettings.getString("remote_property"), RemoteProperty::class.java)
                                    var isNewWebsite = false
                                    for (field in firebaseProperty.lih_kg.redirect.javaClass.declaredFields) {
                                        field.isAccessible = true
                                        val name = field.name
                                        val value = field.get(firebaseProperty.lih_kg.redirect) as String
                                        if (shortenLink == name) {
                                            loadFragment(MainActivity.newInstance())
                                            getSwipeBackLayout().setEnableGesture(false)
                                            if (AppSettings.isPasscodeEnabled()) pendingPasscodeUrl = value else openUrl(applicationContext, value)
                                            isNewWebsite = true
                                        }
                                    }
                                    if (isNewWebsite) return
                                } else if (shortenLink != null) {
                                    // Without a remote property, a fixed set of social short names
                                    // opens the link itself instead of being decoded.
                                    when (shortenLink) {
                                        "twitter", "android", "fb", "ig", "tg", "ios", "mewe", "instagram", "facebook" -> {
                                            loadFragment(MainActivity.newInstance())
                                            getSwipeBackLayout().setEnableGesture(false)
                                            if (AppSettings.isPasscodeEnabled()) pendingPasscodeUrl = intent.data.toString() else openUrl(applicationContext, intent.data.toString())
                                            return
                                        }
                                    }
                                }
                            }
                            // Any other short name, including one the redirect object did not
                            // match, is decoded as a thread code; a code that does not decode
                            // opens the main screen.
                            val shortUrlCode = Utils.solveShorternLink(shortenLink!!)
                            if (shortUrlCode != null) openResolvedLink(shortUrlCode, query) else loadFragment(MainActivity.newInstance())
                        }
                    } else if (intent.data != null && intent.data.toString().contains("amp.galteren.com")) {
                        if (intent.data!!.path != null) {
                            // The thread id comes from group 1 and the page from group 3,
                            // defaulting to 1. If nothing matches, threadId stays empty, toInt
                            // throws, and the outer catch loads the main screen.
                            val patternAMP = Regex("amp\\.lihkg\\.com\\/thread\\/([0-9]+)(\\/page\\/([0-9]+))?")
                            val matchAMP = patternAMP.find(intent.data!!.toString())
                            var threadId = ""
                            var pageIndex = 1
                            // for amp
                            if (matchAMP != null) {
                                if (matchAMP.groups.size == 3) {
                                    threadId = matchAMP.groups[1]!!.value
                                }
                                if (matchAMP.groups.size == 4) {
                                    threadId = matchAMP.groups[1]!!.value
                                    pageIndex = matchAMP.groups[3]?.value?.toInt() ?: 1
                                }
                            }
                            if (AppSettings.getBoolean("setting_viewpager", false)) {
                                getSwipeBackLayout().getHelper().setEdgeSize((AppController.screenWidth * 0.08).toInt())
                                getSwipeBackLayout().setFullScreen(false)
                                loadFragment(
                                    ThreadPageFragment2.newInstance(threadId.toInt(),
                                        pageIndex,
                                        0,
                                        true,
                                        ""))
                            } else {
                                loadFragment(
                                    ThreadPageFragment.newInstance(threadId.toInt(),
                                        pageIndex,
                                        0,
                                        true,
                                        ""))
                            }
                        }
                    } else if (intent.data != null && hostMatches(intent.data!!, "campaign.galteren.com")) {
                        // A failure here shows an error toast and loads no fragment, unlike the
                        // outer catch.
                        try {
                            val targetUrl: String = intent.data.toString()
                            loadFragment(WebViewFragment3.create(targetUrl, "Forum"))
                        } catch (e: Exception) {
                            showToastSafely("出現錯誤 (Campaign)\n若情況持續，請聯絡我們")
                            e.printStackTrace()
                        }
                    } else if (intent.data != null && hostMatches(intent.data!!, "game.galteren.com")) {
                        // The main screen goes underneath and the full-screen game activity starts
                        // over it.
                        getSwipeBackLayout().setEnableGesture(false)
                        loadFragment(MainActivity.newInstance())
                        startActivity(createIntent(this, FullScreenGameActivity::class.java))
                    } else if (intent.data != null && hostMatches(intent.data!!, "galteren.com") && intent.data!!.pathSegments.isNotEmpty() && intent.data!!.pathSegments[0] == "me") {
                        // The second path segment is read without a size check, so a path of just
                        // 'me' throws and the outer catch shows the main screen.
                        val section = intent.data!!.pathSegments[1]
                        if (section == "login-email" || section == "verification") {
                            getSwipeBackLayout().setEnableGesture(false)
                            addPopUpFragment(WebViewFragment.newInstance("Forum", intent.data!!.toString(), true, false))
                        } else {
                            loadFragment(MainActivity.newInstance())
                        }
                    } else if (intent.data != null && intent.data.toString().contains("install_whatsapp_sticker")) {
                        getSwipeBackLayout().setEnableGesture(false)
                        try {
                            val sticker_id = intent.data?.getQueryParameter("id")
                            val sticker_url = intent.data?.getQueryParameter("url")
                            // The id is required: without it the !! throws into the local catch
                            // and a toast is shown. With no url parameter the download address is
                            // built from the id with dots turned into underscores, so 'pack.v2'
                            // becomes 'pack_v2'.
                            loadFragment(
                                StickerDownloadFragment.newInstance(
                                    sticker_id!!,
                                    sticker_url ?: "https://cdn.forum.example/stickers/whatsapp/${
                                        sticker_id.replace(".", "_")
                                    }.zip"))
                        } catch (e: Exception) {
                            showToastSafely("下載貼圖失敗 (DL)\n若情況持續，請聯絡我們")
                            e.printStackTrace()
                        }
                    } else if (intent.data != null && intent.data.toString().contains("app-browser")) {
                        // The url parameter is decoded and its host must equal one of two exact
                        // names; each failed check throws with a short reason, which is shown in
                        // the toast and reported before the main screen loads.
                        try {
                            if (intent.data?.query != null) {
                                if (intent.data?.getQueryParameter("url") != null) {
                                    val dataUrl = URLDecoder.decode(intent.data?.getQueryParameter("url"), "UTF-8")
                                    val host = Uri.parse(dataUrl).host
                                    if (host != "galteren.com" && host != "lih.kg") throw Exception("HOST MISMATCH")
                                    else {
                                        getSwipeBackLayout().setEnableGesture(false)
                                        addPopUpFragment(WebViewFragment.newInstance("Forum", dataUrl, true, false))
                                    }
                                } else throw Exception("NO URL PARAM")
                            } else throw Exception("NO QUERY")
                        } catch (e: Exception) {
                            showToastSafely("鏈結讀取失敗 (" + e.message + ")\n若情況持續，請聯絡我們")
                            e.printStackTrace()
                            AppController.crashlytics?.recordException(e)

                            loadFragment(MainActivity.newInstance())
                        }
                    } else if (hostMatches(intent.data!!, "galteren.com") && intent
                            .data.toString()
                            .contains("activate")
                    ) {
                        // Links containing activate hand the whole URI to the main screen;
                        // intent.data is force-unwrapped here, so a VIEW intent without data ends
                        // in the outer catch.
                        loadFragment(MainActivity.newInstance(intent.data.toString()))
                    } else {
                        loadFragment(MainActivity.newInstance())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppController.crashlytics?.recordException(e)

                    loadFragment(MainActivity.newInstance())
                }
            }
        } else if (loadedIntro) {
            Utils.log("loadedIntro, goto MAIN")
            loadFragment(MainActivity.newInstance())
        } else {
            Utils.log("should load introActivity (ACTION_MAIN)")
            loadFragment(SplashFragment.newInstance(), false)
        }
    }

    /**
     * Routes a push notice to its thread; without a stored property the splash is shown instead.
     * The notice is logged as clicked, missing page and post values are filled from the last-read
     * record, and the pager setting picks the fragment type.
     */
    private fun handleNotifyIntent(intent: Intent) {
        if (intent.hasExtra("mNotify")) {
            checkPlanBExpiry()
            Utils.themeSystemBar(applicationContext, this)
            if (AppSettings.getProperty().isEmpty()) {
                loadFragment(SplashFragment.newInstance(), false)
            } else {
                val pushNotify = Gson().fromJson(intent.getStringExtra("mNotify"), PushNotify::class.java)
                AppController.logger.logPushNotifyClick(pushNotify)
                val query = pushNotify.url?.getQueryString() ?: ""
                val lastRead = Utils.getLastRead(pushNotify.thread_id)
                // Example: page 0 with a last-read page of 3 opens page 3; a null page is left
                // alone and becomes 1 below. An empty post id takes the last-read post id when
                // that is not empty.
                val page = pushNotify.page
                // fall back to the last read page and post
                if (page != null && page <= 0 && lastRead?.page != null) {
                    pushNotify.page = lastRead.page.toInt()
                }
                val postId: CharSequence? = pushNotify.post_id
                if (postId.isNullOrEmpty() && lastRead != null) {
                    val lastReadPost: CharSequence? = lastRead.last_read
                    if (!lastReadPost.isNullOrEmpty()) {
                        pushNotify.post_id = lastRead.last_read
                    }
                }
                // The notice is marked read in the background only for a logged-in user with both
                // type and reference id present.
                if (pushNotify.type != null && pushNotify.ref_id != null && AppSettings.isLoggedIn()) {
                    launchIo {
                        MeApi.NotificationApi(applicationContext).markNotificationRead(pushNotify.type, pushNotify.ref_id)
                    }
                }
                if (AppSettings.hasCustomBackground()) loadBackgroundImage()
                if (AppSettings.getBoolean("setting_viewpager", false)) {
                    getSwipeBackLayout().getHelper().setEdgeSize((AppController.screenWidth * 0.08).toInt())
                    getSwipeBackLayout().setFullScreen(false)
                    // A non-zero numeric post targets that post; 0 means the string post_id is
                    // passed instead.
                    if (pushNotify.post != 0) {
                        showThreadPage(ThreadPageFragment2.newInstance(pushNotify.thread_id, pushNotify.page ?: 1, pushNotify.post, true, query,
                            "https://forum.example/push-notification", "push-notification"))
                    } else {
                        showThreadPage(ThreadPageFragment2.newInstance(pushNotify.thread_id, pushNotify.page ?: 1, pushNotify.post_id, true, query,
                            "https://forum.example/push-notification", "push-notification"))
                    }
                } else if (pushNotify.post != 0) {
                    showThreadPage(ThreadPageFragment.newInstance(pushNotify.thread_id, pushNotify.page ?: 1, pushNotify.post, true, query,
                        "https://forum.example/push-notification", "push-notification"))
                } else {
                    showThreadPage(ThreadPageFragment.newInstance(pushNotify.thread_id, pushNotify.page ?: 1, pushNotify.post_id, true, query,
                        "https://forum.example/push-notification", "push-notification"))
                }
            }
        }
    }

    /**
     * Opens a decoded short code: flag 0 is the thread's first page, flag 1 reads suffix as a page
     * number, and flag 2 reads it as a post number and derives its page at 25 posts per page. Any
     * other flag loads nothing.
     */
    private fun openResolvedLink(shortUrlCode: ShortUrlEncoder.ShortUrlCode, query: String) {
        if (AppSettings.getBoolean("setting_viewpager", false)) {
            getSwipeBackLayout().getHelper().setEdgeSize((AppController.screenWidth * 0.08).toInt())
            getSwipeBackLayout().setFullScreen(false)
            when (shortUrlCode.flag) {
                0 -> loadFragment(ThreadPageFragment2.newInstance(shortUrlCode.baseValue, 1, -1, true, query))
                1 -> loadFragment(ThreadPageFragment2.newInstance(shortUrlCode.baseValue, shortUrlCode.suffix, -1, true, query))
                2 -> {
                    // Example: post 26 gives ceil(1.04) = 2, post 25 gives 1, and post 0 gives 0,
                    // which is raised to 1.
                    val page = ceil(shortUrlCode.suffix.toDouble() / 25).toInt()
                    loadFragment(ThreadPageFragment2.newInstance(shortUrlCode.baseValue,
                        if (page < 1) 1 else page,
                        shortUrlCode.suffix,
                        true,
                        query))
                }
            }
        } else {
            when (shortUrlCode.flag) {
                0 -> loadFragment(ThreadPageFragment.newInstance(shortUrlCode.baseValue, 1, -1, true, query))
                1 -> loadFragment(ThreadPageFragment.newInstance(shortUrlCode.baseValue, shortUrlCode.suffix, -1, true, query))
                2 -> {
                    val page1 = ceil(shortUrlCode.suffix.toDouble() / 25).toInt()
                    loadFragment(ThreadPageFragment.newInstance(shortUrlCode.baseValue, if (page1 < 1) 1 else page1, shortUrlCode.suffix, true, query))
                }
            }
        }
    }

    /**
     * Case-insensitive match of the host itself or any subdomain: for example.com, m.Example.com
     * matches but badexample.com does not, since a dot must come before the domain. A URI with no
     * host never matches.
     */
    private fun hostMatches(uri: Uri, domain: String): Boolean {
        val host = uri.host ?: return false
        return host.equals(domain, ignoreCase = true) || host.endsWith(".$domain", ignoreCase = true)
    }

    // 改狀態列
    fun applySystemBarLayout() {
        // Undoes applyNavBarPadding: hides the status overlay and removes content padding and
        // margins, so content starts at the top of the window.
        binding.statusBarOverlay?.visibility = View.GONE

        // Padding is cleared only on devices with a navigation bar, the only case where
        // applyNavBarPadding sets it.
        if (Utils.isHaveNavigationBar(this)) binding.contentFrame?.setPadding(0, 0, 0, 0)

        val params = binding.contentFrame?.layoutParams as FrameLayout.LayoutParams
        params.setMargins(0, 0, 0, 0)
        binding.contentFrame?.layoutParams = params
        binding.contentFrame?.requestLayout()
    }

    private fun setupWindowInsets() {
        // Bar heights come from the first insets dispatch only, since each listener removes itself
        // on entry; Android 11 and later use the platform listener on the decor view, earlier
        // versions the compat listener on the content frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window?.decorView?.setOnApplyWindowInsetsListener { v, insets -> onApplyWindowInsets(v, insets) }
        } else {
            val listener = OnApplyWindowInsetsListener { _, insets ->
                ViewCompat.setOnApplyWindowInsetsListener(binding.contentFrame, null)
                val statusBarTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                val navigationBarBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                // Zero heights are ignored, so an earlier value stays; the bars are then rebuilt
                // with the new heights.
                if (statusBarTop != 0) AppController.statusBarHeight = statusBarTop
                if (navigationBarBottom != 0) AppController.navigationBarHeight = navigationBarBottom
                refreshSystemBar()

                insets
            }
            ViewCompat.setOnApplyWindowInsetsListener(binding.contentFrame, listener)
        }
    }

    private fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        // Prevent repeat
        window?.decorView?.setOnApplyWindowInsetsListener(null)

        // Heights are stored only for bars that are visible, so a hidden bar keeps its earlier
        // value.
        if (insets.isVisible(WindowInsets.Type.statusBars())) AppController.statusBarHeight = insets.getInsets(WindowInsets.Type.statusBars()).top
        if (insets.isVisible(WindowInsets.Type.navigationBars())) AppController.navigationBarHeight = insets.getInsets(WindowInsets.Type.navigationBars()).bottom
        refreshSystemBar()
        return insets
    }

    /**
     * Nothing happens when no fragment is on top or the top one is not attached.
     */
    fun switchFragmentTo(toFragment: Fragment) {
        val cr = topFragment
        if (cr != null && cr.isAdded) setFragmentFrom(cr, toFragment)
    }

    override fun setFragmentFrom(fromFragment: Fragment, toFragment: Fragment) {
        switchFragment(fromFragment, toFragment, toFragment.javaClass.simpleName)
    }

    // The names other screens call these by.
    fun transitionFragment(fromFragment: Fragment, toFragment: Fragment) = setFragmentFrom(fromFragment, toFragment)
    /**
     * transitionFromTop, openFragment and addFragment make the same call; showFragment adds a
     * pop-up and does not need a fragment on top.
     */
    fun transitionFromTop(toFragment: Fragment) = switchFragmentTo(toFragment)
    fun openFragment(toFragment: Fragment) = switchFragmentTo(toFragment)
    fun addFragment(toFragment: Fragment) = switchFragmentTo(toFragment)
    fun showFragment(fragment: Fragment, tag: String = fragment.javaClass.simpleName) = addPopUpFragment(fragment, tag)
    fun resetWindowLayout() = refreshSystemBar()

    /**
     * Adds toFragment over the current one, which stays in place underneath and is flagged
     * isCovered; unlike loadFragment nothing is replaced.
     */
    fun switchFragment(fromFragment: Fragment, toFragment: Fragment, tag: String) {
        (fromFragment as? ToolbarFragment)?.isCovered = true

        supportFragmentManager.beginTransaction()
            .add(R.id.contentFrame, toFragment, tag)
            .addToBackStack(tag).commit()

        if (toFragment is ThreadPageFragment || toFragment is ThreadPageFragment2) AppController.threadPageCount =
            AppController.threadPageCount + 1
    }

    /**
     * Runs after each back-stack change: the newly visible fragment re-registers its result
     * listeners or reloads its content, and thread pages reapply fullscreen or raise the bars
     * according to the setting. Exceptions are only reported to Crashlytics.
     */
    private fun refreshFragmentFullscreen() {
        try {
            val fragmentManager = supportFragmentManager
            val f = topFragment
            if (f != null) {
                if (f is ThreadPageFragment2) {
                    f.refreshPagerContent()
                } else if (f is ThreadPageFragment) {
                    f.registerResultListeners()
                } else if (f is MainActivity) {
                    f.registerFragmentResultListeners()
                    f.showNotices()
                } else if (f is AccountSettingsFragment) {
                    f.loadProfile()
                }
                if (f is ThreadPageFragment || f is ThreadPageFragment2) {
                    if (AppSettings.isFullscreen()) {
                        Utils.proceedFullscreen(this)
                    } else {
                        Utils.riseSystemBar(this)
                    }
                }
            }
        } catch (e: Exception) {
            AppController.crashlytics?.recordException(e)
        }
    }

    companion object {
        /**
         * Shared by every instance of this activity, so an overlay outlives the activity that
         * showed it until destroyAdView or onDestroy clears it.
         */
        private var fullScreenAdView: AdOverlayView? = null

        @JvmStatic
        fun getTopFragmentOf(this_: MasterActivity): ToolbarFragment? = this_.topFragment

        @JvmStatic
        fun getBinding(this_: MasterActivity): MasterBinding = this_.binding

        @JvmStatic
        fun getAdOverlayView(): AdOverlayView? = fullScreenAdView

        @JvmStatic
        fun setSavedPipPosition(this_: MasterActivity, position: Int) {
            this_.savedPipPosition = position
        }

        @JvmStatic
        fun setPipContainer(this_: MasterActivity, pipContainer: PipContainer?) {
            this_.pipContainer = pipContainer
        }

        @JvmStatic
        fun refreshSystemBarState(this_: MasterActivity) {
            this_.refreshSystemBar()
        }

        @JvmStatic
        fun refreshFragmentFullscreenNow(this_: MasterActivity) {
            this_.refreshFragmentFullscreen()
        }
    }
}
