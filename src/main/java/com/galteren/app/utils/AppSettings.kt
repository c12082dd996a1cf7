/*
 * Keeps the app's settings in SharedPreferences behind one object of typed getters and setters.
 * Reads go to AppController.mPref, and writes go through a fresh editor that is applied at once.
 * The passcode counter is stored encrypted with a per-install key, which is derived on first use
 * and cached under "slime_sugar", so every counter call goes through getSlimeSugar first.
 * Shortcuts and topic filters are stored as Gson JSON strings and are parsed, changed and written
 * back whole on each call. A trailing block exposes the same accessors under alternate names.
 */
package com.galteren.app.utils

import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import com.google.gson.Gson
import com.galteren.app.AppConfig
import com.galteren.app.AppController
import com.galteren.app.Utils
import com.galteren.app.obj.FilterKeyword
import com.galteren.app.obj.ShortCut
import com.galteren.app.obj.json.FilterKeywordResponse
import org.json.JSONArray
import org.json.JSONException
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Holds no state of its own: every value lives in the preferences file, so each getter returns
 * whatever any writer last applied.
 */
object AppSettings {
    val sharedPreferences: SharedPreferences
        get() = AppController.mPref
    /**
     * edit() returns a new Editor on every access. Puts chained on one access are applied
     * together, while separate accesses, as in setCustomBackgroundProperty, are applied as
     * separate writes.
     */
    val sharedPreferencesEditor: SharedPreferences.Editor
        get() = sharedPreferences.edit()

    // Slime
    fun getSlimeSugar(): String {
        // The key is made only once. An empty stored value means no key exists yet, so one is
        // hashed from the local FCM token, using an empty string when the token is null, and
        // persisted for later calls.
        var sugar = getString("slime_sugar", "")

        if (sugar.isEmpty()) {
            val fcm = Utils.getLocalFCMToken()
            sugar = HashUtils.hash(fcm ?: "")
            sharedPreferencesEditor.putString("slime_sugar", sugar).apply()
        }
        return sugar
    }

    /**
     * Reads, increments and re-encrypts the counter. A missing entry, or one whose decrypted text
     * is not an integer, counts as 0, so the first call returns 1. Example: a stored value
     * decrypting to "3" is rewritten as "4", and 4 is returned.
     */
    fun updateTimesInputted(): Int {
        var timesInputted = 0
        val times = getString("slime_vpimy", "")
        if (times.isNotEmpty()) {
            val decrypted = HashUtils.decryptAes(getSlimeSugar(), times, "slime_vpimy")
            try {
                timesInputted = decrypted.toInt()
            } catch (ignored: java.lang.Exception) {}
        }
        timesInputted += 1
        val vpimy = HashUtils.encryptAesStoringIv(getSlimeSugar(), timesInputted.toString(), "slime_vpimy")
        sharedPreferencesEditor.putString("slime_vpimy", vpimy).apply()

        return timesInputted
    }

    /**
     * Never writes. It returns -1 rather than 0 when nothing is stored or the decrypted value does
     * not parse, so callers can tell an unset counter from a zero count.
     */
    fun timesInputted(): Int {
        var timesInputted = -1
        val times = getString("slime_vpimy", "")
        if (times.isNotEmpty()) {
            val decrypted = HashUtils.decryptAes(getSlimeSugar(), times, "slime_vpimy")
            try {
                timesInputted = decrypted.toInt()
            } catch (ignored: java.lang.Exception) {}
        }
        return timesInputted
    }

    /**
     * Stores an encrypted "0" instead of removing the key, so timesInputted returns 0 afterwards,
     * not -1.
     */
    fun resetSlimeCount() {
        Utils.log("passcode counter cleared")
        val vpimy = HashUtils.encryptAesStoringIv(getSlimeSugar(), "0", "slime_vpimy")
        sharedPreferencesEditor.putString("slime_vpimy", vpimy).apply()
    }

    /**
     * The flag and the digest share one editor, so both land in a single apply.
     */
    fun setSlimeEmils(digest: String) {
        sharedPreferencesEditor.putBoolean("delbanEemils", true).putString("emils", digest).apply()
    }
    
    fun clearSlimeEmils() {
        sharedPreferencesEditor.putBoolean("delbanEemils", false).remove("emils").apply()
    }

    /**
     * Turning the passcode on and turning it off both restart the attempt counter at 0.
     */
    fun setSlimePassword(digest: String) {
        sharedPreferencesEditor.putBoolean("slimeEnabled", true).putString("slime", digest).apply()
        resetSlimeCount()
    }

    fun clearSlimePassword() {
        sharedPreferencesEditor.putBoolean("slimeEnabled", false).remove("slime").apply()
        resetSlimeCount()
    }

    /**
     * Copies the digest held under "emils" into the passcode slot and then deletes it. The order
     * matters because clearSlimeEmils removes the key that setSlimePassword reads here.
     */
    fun cloudDeleteMemento() {
        setSlimePassword(getString("emils"))
        clearSlimeEmils()
        resetSlimeCount()
    }

    fun isSlimeOnly(): Boolean { return getBoolean("slimeOnly", false) }
    fun setSlimeOnly(boolean: Boolean) { sharedPreferencesEditor.putBoolean("slimeOnly", boolean).apply() }
    fun isBioEnabled(): Boolean { return getBoolean("bioSlimeEnabled", false) }
    /**
     * The timeout is kept as a string defaulting to "0". A stored value that is not an integer
     * makes toInt throw NumberFormatException.
     */
    fun getSlimeTimeoutSecond(): Int { return getString("slimeTimeout", "0").toInt() }
    /**
     * Either the flag or a non-blank stored digest counts as enabled, so a digest left behind with
     * the flag false still reports true.
     */
    fun isSlimeEnabled(): Boolean { return getBoolean("slimeEnabled", false) || getString("slime", "").isNotBlank() }
    fun swipeRefreshLayoutVibrate(): Boolean { return getBoolean("refresh_vibrate", true) }
    fun isFullScreen(): Boolean { return getBoolean("setting_fullscreen", false) }
    fun isReduceBandwidth(): Boolean { return getBoolean("setting_reducebandwidth", true) }
    fun isShrinkQuote(): Boolean { return getBoolean("setting_shrink_quote", false) }
    fun isShrinkReply(): Boolean { return getBoolean("setting_shrink_reply", true) }
    /**
     * Logged in means only that "user_token" is non-empty; the token itself is not validated here.
     */
    fun isLoggedIn(): Boolean { return getString("user_token").isNotEmpty() }
    fun getHydrogenParticle(): String { return getString("mProperty") }

    // Notification Content Filter
    fun isHomeFeaturedNotificationEnabled(): Boolean { return getBoolean("receiveFeatured", true) }
    fun isNotificationEnabled(): Boolean { return getBoolean("receiveNotify", true) }
    fun isSecureNotification(): Boolean { return getBoolean("secureNotification", false) }

    // Theme
    fun setCustomBackgroundEnabled(boolean: Boolean) { sharedPreferencesEditor.putBoolean("customBGEnabled", boolean).apply() }
    fun isCustomBackgroundEnabled(): Boolean { return getBoolean("customBGEnabled", false) }
    fun getCustomBackgroundURI(): Uri? {
        // When getUsingTheme returns 42 the "customBGLightURI" entry is used, otherwise
        // "customBGURI". An empty stored string means no image and gives null.
        return if (Utils.getUsingTheme() == 42) {
            if (getString("customBGLightURI", "").isNotEmpty()) Uri.parse(getString("customBGLightURI", "")) else null
        }
        else {
            if (getString("customBGURI", "").isNotEmpty()) Uri.parse(getString("customBGURI", "")) else null
        }
    }
    fun getCustomBackgroundOriginURI(): Uri? { return if (getString("customBGOriginURI", "").isNotEmpty()) Uri.parse(getString("customBGOriginURI", "")) else null }
    fun getThemeString(): String { return if (getBoolean("theme_dark", true)) "dark" else "light" }
    /**
     * Null URIs are stored as empty strings, which the getters read back as null. Each key is
     * written with its own editor and its own apply.
     */
    fun setCustomBackgroundURI(originalUri: Uri?, resizedUriLightTheme: Uri?, resizedUriDarkTheme: Uri?) {
        sharedPreferencesEditor.putString("customBGURI", originalUri?.toString() ?: "").apply()
        sharedPreferencesEditor.putString("customBGLightURI", resizedUriLightTheme?.toString() ?: "").apply()
        sharedPreferencesEditor.putString("customBGOriginURI", resizedUriDarkTheme?.toString() ?: "").apply()
    }
    /**
     * An unset value comes back as -1, the default of the getInt helper.
     */
    fun getCustomBackgroundBlurriness(): Int { return getInt("customBGBlurriness") }
    fun getCustomBackgroundBrightness(): Int { return getInt("customBGBrightness") }
    fun setCustomBackgroundProperty(blurriness: Int, brightness: Int) {
        sharedPreferencesEditor.putInt("customBGBlurriness", blurriness).apply()
        sharedPreferencesEditor.putInt("customBGBrightness", brightness).apply()
    }

    // Download Location
    fun setDefaultDownloadDirectoryURI(uri: Uri) { sharedPreferencesEditor.putString("setting_default_download_directory_uri", uri.toString()).apply() }
    fun getDefaultDownloadDirectoryURI(): String { return getString("setting_default_download_directory_uri") }
    /**
     * Compares the raw preference with "custom"; a missing key reads as "default" and so gives
     * false.
     */
    fun isCustomDownloadDirectory(): Boolean { return sharedPreferences.getString("setting_default_download_directory", "default") == "custom" }

    // Ad consent
    fun getDateDifferenceInDays() {
        // Moves the consent expiry 30 calendar days past its stored value, or past now when none
        // is stored, and writes it back without returning anything. Example: a stored 0 ms becomes
        // 2,592,000,000 ms when no clock change falls in that span. Each call adds another 30
        // days.
        val utcOneMonthDuration = sharedPreferences.getLong("li_an_gad_userconsent_expiry", System.currentTimeMillis())
        val previousAnchor = Date()
        previousAnchor.time = utcOneMonthDuration
        val currentAnchorCalendar = Calendar.getInstance()
        currentAnchorCalendar.time = previousAnchor
        currentAnchorCalendar.add(Calendar.DATE, 30)

        val newAnchor = currentAnchorCalendar.time.time
        sharedPreferences.edit().putLong("li_an_gad_userconsent_expiry", newAnchor).apply()
    }

    fun isAdConsentExpired(): Boolean {
        // A missing expiry reads as -1, which is below any current time, so consent with no record
        // counts as expired.
        return sharedPreferences.getLong("li_an_gad_userconsent_expiry", -1L) < System.currentTimeMillis()
    }

    fun isSuperUserEnabled(): Boolean { return getBoolean("is_plus_user", false) }
    fun setAutoSignoff(second: Long) { sharedPreferencesEditor.putLong("auto_signoff", second).apply() }
    fun getAutoSignoff(): Long { return getLong("auto_signoff", -1L) }
    /**
     * -1 is the off marker that getAutoSignoff returns when the key is unset; any other stored
     * value, including 0, counts as enabled.
     */
    fun isAutoSignoffEnabled(): Boolean { return getAutoSignoff() != -1L }
    fun isAutoSignoffClearData(): Boolean { return sharedPreferences.getBoolean("auto_signoff_clear_data", false) }
    fun setAutoSignoffClearData(boolean: Boolean) { sharedPreferencesEditor.putBoolean("auto_signoff_clear_data", boolean).apply() }
    fun isNotificationGlobalSubscribed(): Boolean { return getBoolean("fcm_global_subscribed", false) }
    /**
     * Stored in epoch seconds, unlike the consent expiry, which is kept in milliseconds.
     */
    fun setLastUpdateCheck() { sharedPreferencesEditor.putLong("li_last_inapp_update_check_time", System.currentTimeMillis() / 1000).apply() }
    fun getLastUpdateCheck(): Long { return getLong("li_last_inapp_update_check_time", -1L) }
    /**
     * Epoch seconds are narrowed with toInt, which wraps once the value exceeds Int.MAX_VALUE.
     */
    fun updateCreateTime() { sharedPreferencesEditor.putInt("create_time", (System.currentTimeMillis() / 1000).toInt()).apply() }
    fun getCreateTime(): Int { return getInt("create_time") }
    fun isFeaturedDoomsDay(): Boolean { return getBoolean("flagDoomsDay", false) }
    /**
     * The default depends on the build flag: "local" when AppConfig.DEVELOP is set, otherwise
     * "prod".
     */
    fun getDevForceAPIDomain(): String { return getString("dev_force_api_domain", if (AppConfig.DEVELOP) "local" else "prod") }
    fun getDevForceAPIEndpoint(): String { return getString("dev_force_api_endpoint", "prod") }

    fun getFCMUserHash(): String {
        // Reads the same key that setFCtMToken writes. The !! relies on the non-null default
        // passed to getString.
        return sharedPreferences.getString("modern_fcm_token", "")!!
    }

    fun setFCtMToken(newToken: String) {
        sharedPreferencesEditor.putString("modern_fcm_token", newToken).apply()
    }

    fun getHypub(): String { return getString("hypub", "") }
    fun setHypub(key: String) { sharedPreferencesEditor.putString("hypub", key).apply() }

    fun getNotificationPing(): Int { return getInt("notification_count", 0) }
    fun setNotificationPing(count: Int) { sharedPreferencesEditor.putInt("notification_count", count).apply() }
    /**
     * An unset id reads as -1.
     */
    fun getReceivedNotificationMaxID(): Int {
        return getInt("li_property_alert_lastseen_id")
    }
    fun setReceivedNotificationMaxID(Id: Int) {
        sharedPreferencesEditor.putInt("li_property_alert_lastseen_id", Id).apply()
    }

    // Preference accessors
    fun getInt(key: String, defValue: Int = -1): Int {
        return sharedPreferences.getInt(key, defValue)
    }

    fun getLong(key: String, defValue: Long): Long {
        return sharedPreferences.getLong(key, defValue)
    }

    fun getBoolean(key: String, default: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, default)
    }

    /**
     * The !! relies on the non-null default. getStringOrNull is the variant that can return null.
     */
    fun getString(key: String, default: String = ""): String {
        return sharedPreferences.getString(key, default)!!
    }

    /**
     * A missing key parses as an empty array, while malformed stored text throws JSONException to
     * the caller.
     */
    @Throws(JSONException::class)
    fun getLocalMutePostList(): JSONArray = JSONArray(getString("localMutePostList", "[]"))

    fun setKeywordFilterHash(hash: String) { sharedPreferencesEditor.putString("keyword_filter", hash).apply(); Utils.log("keyword filter save completed") }
    fun getKeywordFilterHash(): String { return getString("keyword_filter") }

    /**
     * When no list is stored, the "{}" default yields a response without a list, and the elvis
     * turns that into an empty list.
     */
    fun getTopicFilterList(): List<FilterKeyword> = Gson().fromJson(getString("topicFilterList", "{}"), FilterKeywordResponse::class.java).keyword_filter_list ?: listOf()
    /**
     * Wraps the list in FilterKeywordResponse with the second field null, the same shape that
     * getTopicFilterList reads back.
     */
    fun setTopicFilterList(filterList: List<FilterKeyword>) { sharedPreferencesEditor.putString("topicFilterList", Gson().toJson(FilterKeywordResponse(filterList, null))).apply() }

    fun setRemoteLocalMutePostList(muteList: JSONArray) {
        sharedPreferencesEditor.putString("localMutePostList", muteList.toString()).apply()
    }

    /**
     * Parses the whole stored shortcut JSON on every call just to test membership.
     */
    fun isShortCutNotSalted(tid: Int): Boolean {
        return shortCuts.thread_id.contains(tid)
    }

    /**
     * Seeds and saves an empty ShortCut on the first read, so later reads find JSON. Each access
     * returns a freshly parsed object, so a change is kept only when a caller writes it back, as
     * onShortCutUpdate and removeShortCut do.
     */
    val shortCuts: ShortCut
        get() {
            val string = getString("mShortCut")

            return if (string == "") {
                val shortCut = ShortCut(ArrayList(), ArrayList())
                sharedPreferencesEditor.putString("mShortCut", Gson().toJson(shortCut)).apply()
                shortCut
            } else {
                Gson().fromJson(string, ShortCut::class.java)
            }
        }

    fun purgeShortCuts() {
        val shortCut = ShortCut(ArrayList(), ArrayList())
        sharedPreferencesEditor.putString("mShortCut", Gson().toJson(shortCut)).apply()
    }

    /**
     * Adds the thread only when it is absent, appending to thread_id and name together so their
     * indexes stay aligned. It then rewrites the list even when nothing changed and returns the
     * count. Example: with 2 shortcuts, a new tid returns 3 and an existing tid returns 2. It does
     * not consult isShortCutFull.
     */
    fun onShortCutUpdate(tid: Int, name: String): Int {
        val shortCut = shortCuts

        if (!shortCut.thread_id.contains(tid)) {
            shortCut.thread_id.add(tid)
            shortCut.name.add(name)
        }

        sharedPreferencesEditor.putString("mShortCut", Gson().toJson(shortCut)).apply()
        return shortCut.thread_id.size
    }

    fun isShortCutFull(): Boolean {
        // The limit comes from "mMaxShortCut" and is 10 when unset.
        return shortCuts.thread_id.size >= sharedPreferences.getInt("mMaxShortCut", 10)
    }

    fun getPromptDuration(): Int {
        // Kept in seconds, defaulting to 15, and returned in milliseconds: 15 becomes 15000.
        return sharedPreferences.getInt("mShortCutPri", 15) * 1000
    }

    fun removeShortCut(tid: Int) {
        val shortCut = shortCuts
        if (shortCut.thread_id.contains(tid)) {
            val removeIndex = shortCut.thread_id.lastIndexOf(tid) // last setter principle
            // The same index is removed from both lists, so names stay aligned with thread ids.
            shortCut.thread_id.removeAt(removeIndex)
            shortCut.name.removeAt(removeIndex)
        }

        // delete the shortcut's image
        val shortCutPath: File

        // From Q onward the image lives in the app's external files directory. Below Q it lives
        // under the public GALTEREN/shortcut. The parent is made first because mkdir creates only one
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            shortCutPath = File(AppController.context.getExternalFilesDir(null), "shortcut")
            shortCutPath.mkdir()
        } else {
            val path = Environment.getExternalStoragePublicDirectory("GALTEREN")
            path.mkdir()
            shortCutPath = Environment.getExternalStoragePublicDirectory("GALTEREN/shortcut")
            shortCutPath.mkdir()
        }


        // The image is named after the thread id plus ".jpg". A missing file is skipped, and the
        // result of delete is not checked.
        val file = File(shortCutPath, "$tid.jpg")
        if (file.exists()) {
            file.delete()
        }

        // The list is written back even when the tid was not present.
        sharedPreferencesEditor.putString("mShortCut", Gson().toJson(shortCut)).apply()
    }

    // Names the callers use for the members above
    object PrefsAccessor {
        /**
         * Forwards to the object's own accessors, so each read of editor also yields a new Editor.
         */
        val prefs: SharedPreferences get() = sharedPreferences
        val editor: SharedPreferences.Editor get() = sharedPreferencesEditor
    }
    val prefs: SharedPreferences @JvmName("prefsValue") get() = sharedPreferences
    fun getPrefs(): SharedPreferences = sharedPreferences
    fun getPreferences(): SharedPreferences = sharedPreferences
    /**
     * Every one of these returns a fresh editor, so a caller must call apply on the same editor it
     * wrote to.
     */
    fun edit2(): SharedPreferences.Editor = sharedPreferencesEditor
    fun edit(): SharedPreferences.Editor = sharedPreferencesEditor
    fun editor(): SharedPreferences.Editor = sharedPreferencesEditor
    fun getEditor(): SharedPreferences.Editor = sharedPreferencesEditor
    fun getEdit(): SharedPreferences.Editor = sharedPreferencesEditor
    fun getBoolean2(key: String, default: Boolean = false): Boolean = getBoolean(key, default)
    fun getString2(key: String, default: String = ""): String = getString(key, default)
    fun getInt2(key: String, default: Int = -1): Int = getInt(key, default)
    /**
     * The only accessor here that passes a null default, so a missing key gives null instead of an
     * empty string.
     */
    fun getStringOrNull(key: String): String? = sharedPreferences.getString(key, null)
    fun getStringOrDefault(key: String, default: String): String = getString(key, default)
    fun hasUserToken(): Boolean = isLoggedIn()
    val isFullscreen: Boolean @JvmName("isFullscreenValue") get() = isFullScreen()
    fun isFullscreen(): Boolean = isFullScreen()
    val themeName: String @JvmName("themeNameValue") get() = getThemeString()
    fun getThemeName(): String = getThemeString()
    val property: String @JvmName("propertyValue") get() = getHydrogenParticle()
    fun getProperty(): String = getHydrogenParticle()
    fun getPropertyJson(): String = getHydrogenParticle()
    val isCustomBgEnabled: Boolean @JvmName("isCustomBgEnabledValue") get() = isCustomBackgroundEnabled()
    fun isCustomBgEnabled(): Boolean = isCustomBackgroundEnabled()
    fun hasCustomBackground(): Boolean = isCustomBackgroundEnabled()
    fun isTransparent(): Boolean = isCustomBackgroundEnabled()
    fun setCustomBgEnabled(enabled: Boolean) = setCustomBackgroundEnabled(enabled)
    fun setCustomBgUris(dark: Uri?, light: Uri?, original: Uri?) = setCustomBackgroundURI(dark, light, original)
    fun setCustomBgBlurAndBrightness(blurriness: Int, brightness: Int) = setCustomBackgroundProperty(blurriness, brightness)
    fun getCustomBackgroundUri(): Uri? = getCustomBackgroundURI()
    val customBgOriginUri: Uri? get() = getCustomBackgroundOriginURI()
    val customBgBlurriness: Int get() = getCustomBackgroundBlurriness()
    val customBgBrightness: Int get() = getCustomBackgroundBrightness()
    val isReceiveNotify: Boolean @JvmName("isReceiveNotifyValue") get() = isNotificationEnabled()
    fun isReceiveNotify(): Boolean = isNotificationEnabled()
    val isReceiveFeatured: Boolean @JvmName("isReceiveFeaturedValue") get() = isHomeFeaturedNotificationEnabled()
    fun isReceiveFeatured(): Boolean = isHomeFeaturedNotificationEnabled()
    fun setNotificationCount(count: Int) = setNotificationPing(count)
    fun getDevForceApiDomain(): String = getDevForceAPIDomain()
    fun getDevForceApiEndpoint(): String = getDevForceAPIEndpoint()
    val isVibrateOnRefresh: Boolean @JvmName("isVibrateOnRefreshValue") get() = swipeRefreshLayoutVibrate()
    fun isVibrateOnRefresh(): Boolean = swipeRefreshLayoutVibrate()
    fun isPlusUser(): Boolean = isSuperUserEnabled()
    fun isAdFree(): Boolean = isSuperUserEnabled()
    var autoSignoff: Long
        @JvmName("autoSignoffValue") get() = getAutoSignoff()
        @JvmName("autoSignoffValue") set(value) = setAutoSignoff(value)
    /**
     * hasDoomsDay, getDoomsDayTime and isDoomsDayArmed read the auto-signoff settings, while
     * isDoomsDayFlag and isDoomsDay read "flagDoomsDay".
     */
    fun hasDoomsDay(): Boolean = isAutoSignoffEnabled()
    fun getDoomsDayTime(): Long = getAutoSignoff()
    fun isDoomsDayArmed(): Boolean = isAutoSignoffClearData()
    val isDoomsDayFlag: Boolean @JvmName("isDoomsDayFlagValue") get() = isFeaturedDoomsDay()
    fun isDoomsDayFlag(): Boolean = isFeaturedDoomsDay()
    fun isDoomsDay(): Boolean = isFeaturedDoomsDay()
    fun isPasscodeEnabled(): Boolean = isSlimeEnabled()
    fun isBioSlimeEnabled(): Boolean = isBioEnabled()
    fun enableSlime(digest: String) = setSlimePassword(digest)
    fun disableSlime() = clearSlimePassword()
    fun saveEmils(digest: String) = setSlimeEmils(digest)
    fun clearEmils() = clearSlimeEmils()
    fun resetSlimeState() = cloudDeleteMemento()
    fun incrementSlimeCounter(): Int = updateTimesInputted()
    fun getSlimeCounter(): Int = timesInputted()
    fun clearSlimeCounter() = resetSlimeCount()
    val slimeTimeout: Int @JvmName("slimeTimeoutValue") get() = getSlimeTimeoutSecond()
    fun getSlimeTimeout(): Int = getSlimeTimeoutSecond()
    fun getKeywordFilter(): String = getKeywordFilterHash()
    fun saveKeywordFilter(hash: String) = setKeywordFilterHash(hash)
    val defaultDownloadDirectoryUri: String get() = getDefaultDownloadDirectoryURI()
    fun setDefaultDownloadDirectoryUri(uri: Uri) = setDefaultDownloadDirectoryURI(uri)
    fun getPropertyAlertLastSeenId(): Int = getReceivedNotificationMaxID()
    fun setPropertyAlertLastSeenId(id: Int) = setReceivedNotificationMaxID(id)
    fun isUserConsentExpired(): Boolean = isAdConsentExpired()
    fun extendUserConsentExpiry() = getDateDifferenceInDays()
    fun updateLastUpdateCheck() = setLastUpdateCheck()
    fun isMobify(): Boolean = isReduceBandwidth()
    fun isMobifyEnabled(): Boolean = isReduceBandwidth()
    fun isShortcut(tid: Int): Boolean = isShortCutNotSalted(tid)
    fun isShortcutFull(): Boolean = isShortCutFull()
    fun addShortCut(tid: Int, name: String): Int = onShortCutUpdate(tid, name)

    /**
     * Reading history and reading positions are kept on the server for a signed-in user unless
     * "cloud_history" is turned off.
     */
    val isLoginHistoryEnabled: Boolean get() = getBoolean("cloud_history", true)
    /**
     * True only when a user token is present and "cloud_history" has not been turned off; that
     * setting defaults to on.
     */
    fun isCloudSync(): Boolean = isLoggedIn() && isLoginHistoryEnabled

}
