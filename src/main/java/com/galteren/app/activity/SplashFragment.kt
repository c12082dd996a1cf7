/*
 * Runs the app's startup sequence behind a splash screen and then hands off to the main screen.
 * Remote config first decides whether to switch the API base URL, and then the system property is
 * fetched. A successful fetch starts a chain that runs, in order, alert dialogs, a version-update
 * dialog, asset patch downloads, an editor-sticker cache check and ad consent. Asynchronous steps
 * report back through dispatchStartupStage, which counts the stages passed in startupStage and
 * starts the next step when the count reaches a given power of two. Failures lead to retry
 * countdowns, help buttons, a property reload or finishing the activity. A separate wipe path
 * clears local user data before booting again.
 */
package com.galteren.app.activity

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.util.JsonReader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.galteren.app.ActionViewActivity
import com.galteren.app.AppController
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.api.SystemPropertyApi
import com.galteren.app.createIntent
import com.galteren.app.launchIo
import com.galteren.app.openUrl
import com.galteren.app.runOnUiThread2
import com.galteren.app.showFragmentToast
import com.galteren.app.showToastSafely
import com.galteren.app.obj.Version
import com.galteren.app.obj.json.PropertyAlert
import com.galteren.app.obj.json.PropertyJson
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.BootAnimator
import com.galteren.app.utils.HashUtils
import com.galteren.app.utils.NetworkClient
import com.galteren.app.utils.UnzipHelper
import com.galteren.app.views.ToolbarFragment
import com.galteren.app.views.WebView
import com.galteren.app.fragment.DohSettingsSheet
import com.galteren.app.fragment.preference.SupportPreferenceFragment
import app.databinding.IntroBinding
import com.bumptech.glide.disklrucache.DiskLruCache
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * State is written both on the main thread and inside launchIo blocks: property is assigned in an
 * IO coroutine, and startupStage changes through dispatchStartupStage calls coming from IO,
 * main-thread and SDK callbacks.
 */
class SplashFragment : ToolbarFragment() {

    private lateinit var rootView: ViewGroup
    internal lateinit var binding: IntroBinding

    private lateinit var diagnosticsTextButton: TextView
    private lateinit var contactUsTextButton: TextView
    private lateinit var connectionPrefButton: ImageView
    private lateinit var connectionPrefDot: TextView

    /**
     * Retry timer started by showRetryCountdown. It is cancelled when the diagnostics button is
     * tapped and when the view is destroyed, so it does not fire after the screen is gone.
     */
    internal var countDownTimer: CountDownTimer? = null
    /**
     * Number of retries scheduled so far. computeRetryDelay reads it before showRetryCountdown
     * increments it.
     */
    private var retryCount = 0
    /**
     * When true, loadSystemProperty skips the boot animation and reports the animation stage
     * itself.
     */
    internal var stopped = false

    /**
     * Assigned by loadSystemProperty, and on error possibly replaced in handlePropertyError by the
     * stored copy. Every later step of the chain reads it, so none of them may run before the
     * first load.
     */
    private lateinit var property: PropertyJson

    // Each splash counts its own stages: a splash that is replaced while its requests still run
    // (the activity recreated during the boot) must not move the new one's count.
    private var startupStage = 0

    companion object {
        /**
         * Stage values are successive powers of two because dispatchStartupStage doubles its
         * counter on each non-error report. The error codes lie outside that series and are stored
         * unchanged.
         */
        private const val STAGE_BEGIN = 1
        private const val STAGE_ANIMATION = 2
        private const val STAGE_SYSTEM_PROPERTY = 4
        private const val STAGE_ASSETS = 8
        private const val STAGE_STICKER = 16
        private const val STAGE_GAD = 32
        private const val ERROR_STICKER_ASSETS = 101
        private const val ERROR_GAD_TIMEOUT = 102
        private const val ERROR_GAD_UNKNOWN = 103

        fun newInstance(): SplashFragment {
            return SplashFragment()
        }
    }

    /**
     * Cancels any pending countdown before starting a new one, so a repeated call replaces the
     * earlier timer instead of adding a second. The delay is taken from retryCount before the
     * increment, so the first retry waits 3000 ms.
     */
    private fun showRetryCountdown() {
        context?.runOnUiThread2 {
            binding.statusText?.visibility = View.VISIBLE
            countDownTimer?.cancel()
            countDownTimer = null
            countDownTimer = RetryCountdownTimer(this, computeRetryDelay()).start()
            retryCount++
        }
    }

    /**
     * Backoff by retry number: 3 s, 5 s, 10 s, then 10 s times the count. For example, the fourth
     * retry (retryCount 3) waits 30000 ms and the fifth waits 40000 ms.
     */
    private fun computeRetryDelay(): Long {
        return when (retryCount) {
            0 -> 3000L
            1 -> 5000L
            2 -> 10000L
            else -> 10000L * retryCount
        }
    }

    // -------------------------------------------------------------------------
    // Download helpers
    // -------------------------------------------------------------------------

    private fun startVersionDownload(download: Version.VersionDownload) {
        // Opens the version entry's download page with an ACTION_VIEW intent, so the browser or
        // another handler fetches the package rather than this app.
        context?.runOnUiThread2 {
            val browserIntent = Intent("android.intent.action.VIEW", Uri.parse(download.page))
            startActivity(browserIntent)
        }
    }

    // -------------------------------------------------------------------------
    // Auth / alert helpers
    // -------------------------------------------------------------------------

    private fun handlePropertyError() {
        var showHelp = true
        // Codes 995 and 1000 show an authorization error. Code 2012 opens a verification web view,
        // and onResume restarts the boot once it has been completed. Code 27020 and unknown codes
        // show a message and schedule a retry.
        when (property.error_code) {
            995, 1000 -> {
                Utils.popAuthorizationError(masterActivity, Utils.getAPI_URL() + "system/property")
            }
            2012 -> {
                Utils.promptRecaptraWebView(masterActivity!!, Utils.getAPI_URL() + "system/property")
            }
            27020 -> {
                context?.runOnUiThread2(SslFailedToast)
                context?.runOnUiThread2 { Toast.makeText(it, "Retrying...", Toast.LENGTH_LONG).show() }
                showRetryCountdown()
            }
            else -> {
                showHelp = true
                Utils.omfg("property error->${property.error_code}, ${property.error_message}")
                context?.runOnUiThread2 { it.showToastSafely(property.error_message) }
                showRetryCountdown()
            }
        }
        // Reveals the diagnostics and contact buttons, so the user has a way out while the boot is
        // stuck.
        context?.runOnUiThread2 {
            val visibility = if (showHelp) View.VISIBLE else View.GONE
            diagnosticsTextButton.visibility = visibility
            contactUsTextButton.visibility = visibility
        }
        // Falls back to the stored property, so code reading property after the failed request
        // sees the stored copy rather than the failed response.
        if (AppSettings.getProperty().isNotEmpty()) {
            property = Gson().fromJson(AppSettings.getProperty(), PropertyJson::class.java)
        }
    }

    /**
     * Shows at most one unseen alert per boot: the one with the smallest id above the stored
     * last-seen id. The chain continues with checkVersionUpdate when that dialog is dismissed, or
     * at once when no alert is due.
     */
    private fun showNextAlert() {
        if (property.response.alert != null && property.response.alert!!.isNotEmpty()) {
            val alerts = property.response.alert!!

            // sort by id
            if (alerts.size > 1) {
                // Sorting in place lets the loop below take the first id above lastId as the
                // oldest unseen alert. For example, ids 7, 3, 5 with last seen 3 become 3, 5, 7,
                // and alert 5 is shown.
                alerts.sortWith(Comparator { first, second -> first.id.compareTo(second.id) })
            }

            val lastId = AppSettings.getPropertyAlertLastSeenId()
            var currentAlert: PropertyAlert? = null
            for (i in 0 until property.response.alert!!.size) {
                val alert = property.response.alert!![i]
                if (alert.id > lastId) {
                    currentAlert = alert
                    break
                }
            }

            if (currentAlert == null) {
                checkVersionUpdate()
                return
            }

            // The placeholder becomes light only when the current theme value is 42; every other
            // theme gets dark.
            val html = currentAlert.html.replace("{theme}", if (Utils.getUsingTheme() == 42) "light" else "dark")
            requireActivity().runOnUiThread {
                val browser = WebView(requireActivity()).apply {
                    setBackgroundColor(0)
                    loadDataWithBaseURL("https://forum.example/inapp-alert", html, "text/html; charset=UTF-8", "UTF-8", "https://forum.example")
                }

                // Back and outside taps do not close the dialog, so one of its buttons must. The
                // dismiss listener then moves the boot on, whichever button was used.
                val builder = AlertDialog.Builder(requireActivity(), AppController.dialogStyle)
                    .setView(browser)
                    .setCancelable(false)
                    .setOnDismissListener { checkVersionUpdate() }

                // Shared listener for plain buttons. It records the alert as seen so it is not
                // shown on the next boot.
                val onMarkSeen = DialogInterface.OnClickListener { dialog, _ ->
                    AppSettings.setPropertyAlertLastSeenId(currentAlert.id)
                    dialog.cancel()
                }

                // An AlertDialog has one positive, one negative and one neutral slot, so a later
                // button of the same kind replaces an earlier one.
                for (btn in currentAlert.button) {
                    when (btn.action.type) {
                        "open_url" -> builder.setPositiveButton(btn.text) { dialog, _ ->
                            openUrl(masterActivity, btn.action.url!!)
                            AppSettings.setPropertyAlertLastSeenId(currentAlert.id)
                            dialog.cancel()
                        }
                        "remind_me_next_time" -> {
                            // Closes without storing the id, so the same alert is offered again on
                            // the next boot.
                            val close = DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() }
                            // With more than one button it takes the negative slot, so it can sit
                            // beside a positive action button.
                            if (currentAlert.button.size > 1) builder.setNegativeButton(btn.text, close)
                            else builder.setPositiveButton(btn.text, close)
                        }
                        else -> {
                            if (currentAlert.button.size > 1) builder.setNeutralButton(btn.text, onMarkSeen)
                            else builder.setPositiveButton(btn.text, onMarkSeen)
                        }
                    }
                }
                builder.show()
            }
            // Returning here means the call below runs only when there are no alerts. Otherwise
            // the dismiss listener continues the chain.
            return
        }
        checkVersionUpdate()
    }

    /**
     * Opens the store for error code 5000, then shows the version dialog if the response has one;
     * otherwise it goes straight to checkAssetPatches.
     */
    private fun checkVersionUpdate() {
        if (property.error_code == 5000) {
            // A market URI needs a store app. When no activity handles it, the web store page is
            // opened instead.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity?.packageName))
                startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity?.packageName))
                startActivity(intent)
            }
        }
        showFragmentToast(property.error_message)
        val resp = property.response
        // The dialog is only built while the activity exists and is not finishing, since
        // AlertDialog needs a live activity window.
        if (resp != null && resp.version != null && activity != null && !requireActivity().isFinishing) {
            val builder = AlertDialog.Builder(requireActivity(), AppController.dialogStyle)
                .setTitle(property.response.version!!.title)
                .setMessage(property.response.version!!.content)
                .setCancelable(false)

            val buttons = property.response.version!!.button
            val noDownload = property.response.version!!.download == null
            val storeIntent = DialogInterface.OnClickListener { _, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity?.packageName)))
                } catch (_: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity?.packageName)))
                }
            }
            val downloadApk = DialogInterface.OnClickListener { _, _ ->
                startVersionDownload(property.response.version!!.download!!)
            }

            // Without a download entry, only the store button is offered, under the first label.
            // With one, the first label opens the download page and a second label, if present,
            // opens the store.
            if (noDownload) {
                builder.setPositiveButton(buttons[0], storeIntent)
            } else {
                if (buttons.size >= 2) {
                    builder.setPositiveButton(buttons[0], downloadApk)
                    builder.setNeutralButton(buttons[1], storeIntent)
                } else {
                    builder.setPositiveButton(buttons[0], downloadApk)
                }
            }

            // Only optional updates get a dismiss button that resumes the boot. For a required
            // update, the non-cancelable dialog leaves no path to checkAssetPatches, so startup
            // stops there.
            if (!property.response.version!!.is_need_update) {
                builder.setNegativeButton("\u4e0d\u4e86") { _, _ -> checkAssetPatches() }
            }

            // checkVersionUpdate is reached from the launchIo block in loadSystemProperty, so
            // showing the dialog is posted to the UI thread.
            context?.runOnUiThread2 { builder.show() }
        } else {
            checkAssetPatches()
        }
    }

    /**
     * Applies, in list order, each asset patch newer than the stored asset_v, then reports
     * STAGE_ASSETS. A failed download or unzip finishes the activity, and an exception falls back
     * to handlePropertyError.
     */
    private fun checkAssetPatches() {
        // Outside test mode, the keys that switchToFallbackUrl writes are removed here.
        if (!AppController.isTestMode) {
            AppSettings.edit2().remove("planb_home").remove("planb_check_expire").apply()
        }
        if ("" == "") {
            val alwaysUpdateAsset = false
            launchIo {
                try {
                    if (property.response != null && property.response.asset != null) {
                        val asset = property.response.asset!!
                        if (asset.patch.size > 0) {
                            for (patch in property.response.asset!!.patch) {
                                // asset_v is read again on each pass, so older patches are skipped
                                // once a newer one is applied. With stored 0 and patches 3 then 2,
                                // patch 3 is applied, asset_v becomes 3, and patch 2 is skipped.
                                if (patch.asset_version <= AppSettings.getInt2("asset_v", 0) && !alwaysUpdateAsset) continue

                                val dest = File(AppController.dataFilesDir, "update.zip")
                                // Removes any archive left from an earlier patch or run before
                                // downloading to the same path.
                                if (dest.exists()) dest.delete()

                                // Switches the progress indicator out of indeterminate mode before
                                // the download starts reporting progress.
                                context?.runOnUiThread2 { binding.circularProgress?.indeterminateMode = false }

                                val statusCode = NetworkClient.downloadFile(dest, patch.url, DownloadProgressListener(this@SplashFragment))
                                Utils.log("statusCode -> $statusCode")

                                // Only status 200 counts as success. Any other status shows a
                                // toast and finishes the activity.
                                if (statusCode == 200) {
                                    val unzipHelper = UnzipHelper()
                                    // Extracts into the app data files directory, the same
                                    // directory that holds update.zip.
                                    val unzipped = unzipHelper.unzip(AppController.dataFilesDir.canonicalPath + "/", dest.name, UnzipProgressListener(this@SplashFragment))
                                    if (unzipped) {
                                        Utils.omfg("[ZIP] unzip Completed")
                                        context?.runOnUiThread2(IndeterminateOffUpdater(this@SplashFragment))
                                        // The stored version only moves upward, so a patch listed
                                        // out of order never lowers it.
                                        if (patch.asset_version > AppSettings.getInt2("asset_v", 0)) {
                                            AppSettings.edit2().putInt("asset_v", patch.asset_version).apply()
                                        }
                                    } else {
                                        context?.runOnUiThread2(UnzipFailedToast)
                                        // Finishing and returning skips STAGE_ASSETS, so the boot
                                        // chain ends here.
                                        activity?.finish()
                                        return@launchIo
                                    }
                                } else {
                                    context?.runOnUiThread2(DownloadFailedToast)
                                    activity?.finish()
                                    return@launchIo
                                }
                            }
                        }
                    }
                    // Reached after all patches, or when the response has none, and only if no
                    // patch failed.
                    dispatchStartupStage(STAGE_ASSETS)
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppController.crashlytics?.recordException(e)
                    context?.runOnUiThread2(UnzipErrorToast)
                    // Runs the property error handling, which may schedule a retry countdown.
                    handlePropertyError()
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Plan B / boot sequence dispatcher
    // -------------------------------------------------------------------------

    internal fun dispatchStartupStage(stage: Int) {
        // BEGIN resets the counter to 1, every other non-error report doubles it whatever stage
        // was passed, and error codes replace it. The next step is chosen from the counter, not
        // from the argument. For example: BEGIN gives 1, system property 2, animation 4, assets 8
        // (starts prepareEditorStickers), stickers 16 (starts requestConsent), and consent 32
        // (opens the main screen).
        if (stage == STAGE_BEGIN) {
            startupStage = STAGE_BEGIN
        } else if (stage != ERROR_STICKER_ASSETS && stage != ERROR_GAD_TIMEOUT && stage != ERROR_GAD_UNKNOWN) {
            startupStage = startupStage shl 1
        } else {
            startupStage = stage
        }

        // The label names the stage that was passed in and is used only for the log line.
        val label = when (stage) {
            STAGE_BEGIN -> "BEGIN"
            STAGE_ANIMATION -> "Boot Animation"
            STAGE_SYSTEM_PROPERTY -> "System Property"
            STAGE_ASSETS -> "Assets"
            STAGE_STICKER -> "Editor Sticker Assets V."
            STAGE_GAD -> "GAD User Consent"
            ERROR_STICKER_ASSETS -> "[Error] Validating Editor Sticker Assets!"
            ERROR_GAD_TIMEOUT -> "[Error] GAD User Consent Time Out"
            ERROR_GAD_UNKNOWN -> "[Error] GAD User Consent Unknown Error"
            else -> "\ud83e\udd14"
        }
        Utils.info("[SYS] Startup -> $label -> \u2705")

        // Counts 1, 2 and 4 have no branch. The alert, update and asset steps are started directly
        // by loadSystemProperty, and their end reports the assets stage.
        when (startupStage) {
            STAGE_ASSETS -> prepareEditorStickers()
            STAGE_STICKER -> requestConsent()
            // Consent success, timeout and failure all continue to the main screen, so ad consent
            // never blocks startup.
            STAGE_GAD, ERROR_GAD_TIMEOUT, ERROR_GAD_UNKNOWN -> {
                Utils.info("[SYS] Startup OK :)")
                navigateToMain()
            }
            ERROR_STICKER_ASSETS -> {
                // Resetting asset_v to 0 makes checkAssetPatches download every listed patch again
                // for the reloaded property. The counter goes back to BEGIN so the reload's
                // reports count up from 1.
                AppSettings.edit2().putInt("asset_v", 0).apply()
                loadSystemProperty()
                startupStage = STAGE_BEGIN
            }
        }
    }

    private fun navigateToMain() {
        // Inside MasterActivity or ActionViewActivity, the property is handed to masterActivity,
        // which loads its first view in place. Any other host starts MasterActivity and finishes
        // itself.
        if (activity is MasterActivity || activity is ActionViewActivity) {
            masterActivity?.propertyJson = property
            masterActivity?.loadFirstView(true)
        } else {
            activity?.let { it.startActivity(createIntent(it, MasterActivity::class.java)) }
            activity?.finish()
        }
    }

    /**
     * Compares the version in files/assets/editor-stickers.json with the stored editor_sticker_v
     * and clears the bitmap disk cache when the file is newer, then reports STAGE_STICKER. Any
     * exception, such as a missing file or malformed JSON, reports ERROR_STICKER_ASSETS instead.
     */
    private fun prepareEditorStickers() {
        launchIo {
            try {
                val assetsDir = File(context?.filesDir, "assets")
                val stickerFile = File(assetsDir, "editor-stickers.json")
                val fis = FileInputStream(stickerFile)
                // Defaults to -1 while latestVersion starts at 0, so on a first run the cache is
                // cleared even when the file has no version key.
                val curSticker = AppSettings.getInt2("editor_sticker_v", -1)
                var latestVersion = 0

                // Reads only the top-level version field and skips every other value without
                // parsing it.
                val reader = JsonReader(InputStreamReader(fis))
                try {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        if (reader.nextName() == "version") {
                            latestVersion = reader.nextInt()
                        } else {
                            reader.skipValue()
                        }
                    }
                    reader.endObject()
                } finally {
                    reader.close()
                }

                var cachePath: String? = null
                // Uses the external cache when storage is mounted or not removable; otherwise it
                // uses the internal cache.
                if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
                    val extCacheDir = requireContext().externalCacheDir
                    if (extCacheDir != null) {
                        cachePath = extCacheDir.path
                    }
                } else {
                    cachePath = requireContext().cacheDir.path
                }

                val disk = DiskLruCache.open(File(cachePath + File.separator + "lru_disk_cache" + File.separator + "bitmap"), 7010436, 1, 268435456L)
                if (curSticker < latestVersion) {
                    // delete closes the cache and removes every file in its directory, so all
                    // cached bitmaps are gone at once.
                    disk?.delete()
                    // The new version is stored only after eviction, so a failure before this line
                    // makes the next run evict again.
                    AppSettings.edit2().putInt("editor_sticker_v", latestVersion).apply()
                    Utils.log("[SYS] Editor sticker assets version $latestVersion > local $curSticker, evicting...")
                }
                disk.close()
                dispatchStartupStage(STAGE_STICKER)
            } catch (e: Exception) {
                dispatchStartupStage(ERROR_STICKER_ASSETS)
                e.printStackTrace()
                AppController.crashlytics?.recordException(e)
            }
        }
    }

    /**
     * Skips the consent flow while the stored consent has not expired. Otherwise it asks the
     * consent SDK under an 8-second guard timer, and every outcome ends in a stage report.
     */
    private fun requestConsent() {
        if (!AppSettings.isUserConsentExpired()) {
            Utils.log("[ADS] GAD User Consent valid, skipping..")
            dispatchStartupStage(STAGE_GAD)
            return
        }

        // Runs on the main thread because the consent calls need the activity and CountDownTimer
        // needs a Looper thread.
        CoroutineScope(Dispatchers.Main).launch {
            // Moves on to the timeout stage if the consent request never answers
            val timeout = object : CountDownTimer(8000L, 1000L) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    dispatchStartupStage(ERROR_GAD_TIMEOUT)
                }
            }
            timeout.start()
            try {
                // A detached fragment cannot call requireContext or requireActivity, so the
                // request is not made.
                if (context == null || !isAdded) {
                    return@launch
                }
                val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
                val manager = UserMessagingPlatform.getConsentInformation(requireContext())
                manager.requestConsentInfoUpdate(
                    requireActivity(), params,
                    ConsentInformation.OnConsentInfoUpdateSuccessListener {
                        // Each listener cancels the guard timer first, so the timeout report is
                        // not dispatched after a real answer.
                        timeout.cancel()
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(requireActivity()) { formError ->
                            if (formError == null) {
                                AppSettings.extendUserConsentExpiry()
                                Utils.log("[ADS] GAD User Consent invalidating..")
                            }
                            dispatchStartupStage(STAGE_GAD)
                        }
                    },
                    ConsentInformation.OnConsentInfoUpdateFailureListener {
                        timeout.cancel()
                        dispatchStartupStage(ERROR_GAD_UNKNOWN)
                    }
                )
            } catch (e: Exception) {
                timeout.cancel()
                dispatchStartupStage(ERROR_GAD_UNKNOWN)
            }
        }
    }

    /**
     * Fetches the system property on an IO coroutine. On success it reports the property stage,
     * stores config values, starts or skips the boot animation, and then starts the alert chain.
     * On failure it hands over to handlePropertyError.
     */
    private fun loadSystemProperty() {
        launchIo {

            val apiService = SystemPropertyApi()
            property = apiService.loadSystemProperty(context)

            if (property.success == 1) {
                // Reported before the rest of the response is processed; the animation's report
                // supplies the next doubling.
                dispatchStartupStage(STAGE_SYSTEM_PROPERTY)

                // Pin limits are stored only when the server value is at least 5; smaller values
                // leave the stored setting unchanged.
                if (property.response.config.android.maxpin >= 5)
                    AppSettings.edit2().putInt("mMaxShortCut", property.response.config.android.maxpin).apply()
                if (property.response.config.android.pri >= 5)
                    AppSettings.edit2().putInt("mShortCutPri", property.response.config.android.pri).apply()

                AppSettings.edit2().putBoolean("remoteWAStickers", property.response.config.android.remote_wasticker).apply()
                AppController.propertyResponse = property.response
                // Stores the full response as JSON; wipeUserData later removes this key.
                AppSettings.edit2().putString("mProperty", Gson().toJson(property)).apply()

                if (property.response.config.android.ad_config != null) {
                    AppController.adHelper!!.loadAdConfig(property.response.config.android.ad_config)
                }

                if (property.response.config.is_gm) {
                    context?.runOnUiThread2 {
                        // Renders the whole window in greyscale
                        val matrix = ColorMatrix()
                        matrix.setSaturation(0f)
                        val paint = Paint()
                        paint.colorFilter = ColorMatrixColorFilter(matrix)
                        activity?.window?.decorView?.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
                    }
                }

                if (context != null) {
                    // When stopped is set, the animation stage is reported directly, so the
                    // counter still reaches 4 without playing the animation.
                    if (stopped) {
                        dispatchStartupStage(STAGE_ANIMATION)
                    } else {
                        // BootAnimator plays the boot animation and reports back when it is done
                        val animator = BootAnimator(
                            requireContext(),
                            binding.logoForegroundContainer,
                            binding.logoForeground,
                            binding.logoBackgroundContainer,
                            binding.logoBackground,
                            ConfirmCallback(this@SplashFragment)
                        )
                        animator.start()
                    }
                }

                if (property.response.config.sticker_version != null) {
                    // premium is true only when the server version is above the stored one, and
                    // the server value is then stored, so the flag holds for one boot. Local 3 and
                    // server 5 give true; the next boot compares 5 with 5 and gives false.
                    val localStickerVersion = AppSettings.getInt2("sticker_ver", 0)
                    AppController.premium = localStickerVersion < (AppController.propertyResponse?.config?.sticker_version ?: 0)
                    AppSettings.edit2().putInt("sticker_ver", property.response.config.sticker_version ?: 0).apply()
                }

                if (property.response.config.game_version != null) {
                    val localGameVersion = AppSettings.getInt2("game_ver", 0)
                    // adsReady follows the same one-boot rule, using game_version and game_ver.
                    AppController.adsReady = localGameVersion < (AppController.propertyResponse?.config?.game_version ?: 0)
                    AppSettings.edit2().putInt("game_ver", property.response.config.game_version ?: 0).apply()
                }

                if (property.response.config.post_meta != null) {
                    AppController.locale = property.response.config.post_meta.toString()
                }

                if (property.response.me != null) {
                    AppController.currentUser = property.response.me
                    AppSettings.edit2().putString("nickname", property.response.me!!.nickname).apply()
                } else {
                    Utils.log("[SYS] SystemProperty.Me is null, probably not logged in.")
                }

                // Precondition: when Utils.isUser is true, the response must carry me, since me is
                // dereferenced with !! in this branch.
                if (Utils.isUser()) {
                    // An empty or missing list stores an empty string rather than keeping an older
                    // list.
                    if (property.response.me!!.meta_data.custom_cat != null && !property.response.me!!.meta_data.custom_cat!!.isEmpty()) {
                        AppSettings.edit2().putString("custom_cat", Gson().toJson(property.response.me!!.meta_data.custom_cat)).apply()
                    } else {
                        AppSettings.edit2().putString("custom_cat", "").apply()
                    }
                    if (property.response.category_order != null && !property.response.category_order!!.isEmpty()) {
                        AppSettings.edit2().putString("category_order", Gson().toJson(property.response.category_order)).apply()
                    }
                    try {
                        // If reading the plus flag throws, false is stored rather than keeping the
                        // previous value.
                        AppSettings.edit2().putBoolean("is_plus_user", property.response.me!!.is_plus_user).apply()
                    } catch (_: Exception) {
                        AppSettings.edit2().putBoolean("is_plus_user", false).apply()
                    }
                    try {
                        AppSettings.setNotificationCount(property.response.me!!.meta_data.notify_count)
                    } catch (_: Exception) {}
                } else {
                    AppSettings.edit2().putString("category_order", "").apply()
                }

                // Starts the alert, update and asset chain that later reports STAGE_ASSETS.
                showNextAlert()
            } else {
                Utils.log("property Errcode -> " + property.error_code)
                handlePropertyError()
            }
        }
    }

    fun startBootSequence() {
        // Resets the counter and makes sure SHA1UUID exists. It then fetches remote config to
        // choose between the normal and the fallback API URL before the property is loaded.
        dispatchStartupStage(STAGE_BEGIN)

        AppSettings.edit2().remove("user_email").apply()

        val sha1uuid = AppSettings.getString2("SHA1UUID", "")
        // The hash is computed only once; later boots keep the stored value even if UUID changes.
        if (sha1uuid.isEmpty()) {
            val uuid = AppSettings.getString2("UUID", "")
            val hash = HashUtils.sha1(uuid)
            AppSettings.edit2().putString("SHA1UUID", hash).apply()
        }

        var fallbackUrl = ""
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Remote config is fetched from the server at most once a minute; within that window
        // fetchAndActivate uses the cached values.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(60L)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)

        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                fallbackUrl = remoteConfig.getString("api_base_url")
                Utils.log("Firebase Plan B fallback url->$fallbackUrl")
                val remoteProperty = remoteConfig.getString("property")
                // commit writes synchronously, so the remote property is stored before the
                // property load begins.
                AppSettings.edit2().putString("remote_property", remoteProperty).commit()
                // A fallback is used only when it is set and differs from the current API URL, so
                // a boot already on that URL loads normally.
                if (fallbackUrl.isNotEmpty() && fallbackUrl != Utils.getAPI_URL().toString()) {
                    switchToFallbackUrl(fallbackUrl)
                } else {
                    Utils.omfg("[SYS] Continue normal boot")
                    loadSystemProperty()
                }
            } else {
                Utils.omfg("[SYS] get Firebase config unsuccessful... aborting")
                // A failed fetch still continues with the current URL.
                loadSystemProperty()
            }
        }
    }

    private fun switchToFallbackUrl(fallbackUrl: String) {
        // Points the API at the fallback URL, sets test mode, and stores the URL with an expiry
        // 30000 ms ahead. It then loads the property from the new URL.
        Utils.omfg("[SYS] Plan b triggered...")
        Utils.setAPI_URL(fallbackUrl)
        AppController.testMode = true
        AppSettings.edit2().putString("planb_home", fallbackUrl).putLong("planb_check_expire", System.currentTimeMillis() + 30000L).commit()
        loadSystemProperty()
    }

    // -------------------------------------------------------------------------
    // Doomsday / data wipe
    // -------------------------------------------------------------------------

    private fun wipeUserData() {
        // Clears local user data and preferences, and logs the user out on the server if a token
        // was present. It then starts the normal boot.
        Utils.log("[SYS] Dooms day triggered")
        val wasLoggedIn = AppSettings.hasUserToken()

        // Drives the circular progress from 0 to 100 over 4000 ms while the wipe runs.
        val progressAnimator = ValueAnimator.ofFloat(0f, 100f)
        progressAnimator.addUpdateListener { animator ->
            binding.circularProgress?.progress = animator.animatedValue as Float
        }
        progressAnimator.duration = 4000
        progressAnimator.start()

        if (AppSettings.isSlimeEnabled() && AppSettings.getBoolean2("delbanEemils", false)) {
            AppSettings.resetSlimeState()
        }

        // Removing the extra keeps a recreated fragment from wiping again.
        activity?.intent?.removeExtra("doomsDay")

        // Credentials are read before the preferences below are removed, since the logout task
        // needs them.
        val userId = Utils.userId()
        val token = AppSettings.getString("user_token")
        val fcmToken = Utils.getLocalFCMToken()
        val db = Utils.getWritableDatabase()
        // Deletes all rows of the history, draft, readlater and favorite tables.
        db.delete("history", null, null)
        db.delete("draft", null, null)
        db.delete("readlater", null, null)
        db.delete("favorite", null, null)
        db.close()

        if (wasLoggedIn) {
            // userId and fcmToken fall back to empty strings when absent.
            launchIo(EmergencyLogoutTask(userId ?: "", token, fcmToken ?: "", this, progressAnimator))
        } else {
            Utils.log("[SYS] No login record found")
        }

        // flagDoomsDay is removed here, so the next onCreateView takes the normal boot path.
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
            .remove("auto_signoff")
            .putBoolean("safety_logout", false)
            .apply()

        Utils.revokeFCMToken()
        Utils.log("[SYS] preferences clean, process finished")
        // Starts the boot right away, without waiting for the logout task.
        startBootSequence()
    }

    // -------------------------------------------------------------------------
    // Preferences dialog
    // -------------------------------------------------------------------------

    private fun showPreferencesDialog() {
        val dialog = DohSettingsSheet.create()
        dialog.show(parentFragmentManager, "PREF")
    }

    // -------------------------------------------------------------------------
    // Fragment lifecycle
    // -------------------------------------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 998 with RESULT_OK restarts the whole boot; other results are ignored.
        if (requestCode == 998 && resultCode == Activity.RESULT_OK) {
            startBootSequence()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = IntroBinding.inflate(inflater)
        rootView = binding.root

        // Gives the status bar an opaque black background, and from Android O also a black
        // navigation bar.
        requireActivity().window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireActivity().window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            requireActivity().window?.setStatusBarColor(Color.BLACK)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requireActivity().window?.setNavigationBarColor(Color.BLACK)
            }
        }

        // Either the intent extra or the stored flag triggers the wipe, which then starts the boot
        // itself.
        if (requireActivity().intent.hasExtra("doomsDay") || AppSettings.isDoomsDayFlag()) {
            Utils.log("dooms day , should delete data")
            wipeUserData()
        } else {
            Utils.log("normal boot")
            val now = System.currentTimeMillis()
            // Debug logging turns on when the last check was under a second ago, or within the
            // slime timeout. The timeout is read in seconds, so a timeout of 5 means within 5000
            // ms.
            if (now - AppController.lastCheckTime < 1000L ||
                now - AppController.lastCheckTime < AppSettings.getSlimeTimeout() * 1000L) {
                AppController.debugLogging = true
            }
            AppController.develop = false
            startBootSequence()
        }

        diagnosticsTextButton = rootView.findViewById(R.id.diagnosticsText)
        diagnosticsTextButton.setOnClickListener {
            // Cancels the retry countdown so the boot does not restart while diagnostics are open.
            countDownTimer?.cancel()
            binding.statusText?.text = "\u6b63\u5728\u555f\u52d5\u9023\u7dda\u8a3a\u65b7..."
            val hostActivity = requireActivity()
            hostActivity.startActivity(createIntent(hostActivity, DiagnosticsActivity::class.java))
        }

        contactUsTextButton = rootView.findViewById(R.id.contactText)
        contactUsTextButton.setOnClickListener {
            masterActivity?.showFragment(SupportPreferenceFragment.newInstance("\u5e6b\u52a9"))
        }

        connectionPrefButton = rootView.findViewById(R.id.action_connection_prefs)
        connectionPrefButton.setOnClickListener { showPreferencesDialog() }

        connectionPrefDot = rootView.findViewById(R.id.action_connection_prefs_dot)

        val logoFrame = rootView.findViewById<RelativeLayout>(R.id.main_logo_frame)
        // The two posts wait for layout, so mainLogoFrame has its measured height when the
        // progress frame is moved below it. A frame without a height moves it by 0.
        logoFrame.post {
            binding.progressFrame?.post {
                binding.progressFrame?.translationY = binding.mainLogoFrame?.height?.toFloat() ?: 0f
            }
        }

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding.statusText?.visibility = View.GONE
        // Cancelling here stops the retry timer from firing after the view is gone.
        countDownTimer?.cancel()
        countDownTimer = null
    }

    override fun onResume() {
        super.onResume()
        // Restarts the boot on return from the verification prompt opened for error 2012, once
        // Utils reports it was completed recently.
        if (Utils.isCompletedRecaptraRecently()) startBootSequence()
    }
}
