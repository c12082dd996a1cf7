/*
 * Gathers app-wide helpers in one singleton: request identity strings and API endpoints, SQLite
 * lookups for bookmarks, drafts, read history and read-later rows, the topic keyword filter and
 * muted-post lists, theme and system-bar styling, bitmap processing, dialogs and debug logging.
 * Persisted values go through AppSettings. In-memory lists such as AppController.items and
 * AppController.mutedPosts are changed here, then written back by the invalidate methods.
 * Databases come from DatabaseHelper.obtain on AppController.context. Several methods branch on
 * isUser(): a stored user token sends bookmark and filter changes to server API calls, and
 * otherwise they touch local tables only. The init block loads two native libraries when the
 * object is first accessed, so if either load fails, that first access to any member fails.
 */
package com.galteren.app

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ext.SdkExtensions
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.renderscript.Toolkit
import com.google.firebase.messaging.FirebaseMessaging
import com.galteren.app.activity.RecaptraActivity
import com.galteren.app.activity.NewLoginActivity
import com.galteren.app.api.AuthApi
import com.galteren.app.api.MeApi
import com.galteren.app.api.UserApi
import com.galteren.app.api.ThreadApi
import com.galteren.app.obj.DBDraft
import com.galteren.app.obj.DBHistory
import com.galteren.app.obj.FilterKeyword
import com.galteren.app.obj.json.GeneralJson
import com.galteren.app.obj.json.LikeJson
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.AppUrls
import com.galteren.app.utils.DatabaseHelper
import com.galteren.app.utils.FontSizeHelper
import com.galteren.app.utils.HashUtils
import com.galteren.app.utils.ShortUrlEncoder
import com.galteren.app.utils.UserState
import app.storage.HistoryDao

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Random
import java.util.concurrent.ExecutorService

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Utils {

    /**
     * Theme codes returned by getUsingTheme. Code here only compares values against them, and
     * riseSystemBar compares against the literal 42, which equals THEME_LIGHT.
     */
    const val THEME_LIGHT = 42
    const val THEME_DARK = 43

    private val LIKE_TINY_MIN = 100
    @JvmField var FAKE_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/113.0.0.0 LI/17.2.5"
    /**
     * Built once, when the object is initialized, from the running device's OS release,
     * manufacturer and model. A later setUSER_AGENT call replaces the whole string.
     */
    @JvmField var USER_AGENT = "GALTEREN/17.2.5 Android/${android.os.Build.VERSION.RELEASE} ${android.os.Build.MANUFACTURER}/${android.os.Build.MODEL}"
    /**
     * Both URLs are resolved at initialization from the "prod" entries of the AppConfig maps. If
     * either key is absent, the !! throws and initialization of the whole object fails. setAPI_URL
     * and setAPI_DOMAIN can point them elsewhere afterwards.
     */
    @JvmField var API_URL = AppConfig.baseUrls["prod"]!! + AppConfig.apiPaths["prod"]!!
    @JvmField var API_DOMAIN = AppConfig.baseUrls["prod"]!!

    /**
     * A shared cached thread pool handed out through getTASK_EXECUTOR. It is nullable because
     * setTASK_EXECUTOR accepts null, so callers must cope with a missing executor.
     */
    private var TASK_EXECUTOR: ExecutorService? = java.util.concurrent.Executors.newCachedThreadPool()

    /**
     * Runs once, on first access to the object, before any other member is usable. getDigest and
     * getPlusDigest depend on these libraries being loaded.
     */
    init {
        System.loadLibrary("native-digest")
        System.loadLibrary("native-vip")
    }

    /**
     * Implemented in the native libraries loaded above. getDigest and getPlusDigest are the public
     * wrappers that pass the key straight through.
     */
    private external fun loadDigest(plainKey: String): String
    private external fun loadPlusDigest(plainKey: String): String

    // Property names the callers use for the getters below
    val usingTheme: Int @JvmName("usingThemeValue") get() = getUsingTheme()
    val toolbarElementColor: Int @JvmName("toolbarElementColorValue") get() = getToolbarElementColor()
    val localFCMToken: String @JvmName("localFCMTokenValue") get() = getLocalFCMToken() ?: ""
    val readableDatabase: SQLiteDatabase @JvmName("readableDatabaseValue") get() = getReadableDatabase()
    val writableDatabase: SQLiteDatabase @JvmName("writableDatabaseValue") get() = getWritableDatabase()

    @JvmStatic
    fun sha1(input: String): String = HashUtils.sha1(input)
    fun getDigest(key: String): String{
        return loadDigest(key)
    }
    fun getPlusDigest(key: String): String {
        return loadPlusDigest(key)
    }

    fun getFAKE_USER_AGENT(): String{
        return FAKE_USER_AGENT
    }
    fun setFAKE_USER_AGENT(UA: String){
        FAKE_USER_AGENT = UA
    }
    fun getUSER_AGENT(): String{
        return USER_AGENT
    }
    fun setUSER_AGENT(UA: String){
        USER_AGENT = UA
    }
    fun getLIKE_TINY_MIN(): Int{
        return LIKE_TINY_MIN
    }
    fun getAPI_URL(): String{
        return API_URL
    }
    fun setAPI_URL(url: String){
        API_URL = url
    }

    fun getAPI_DOMAIN(): String {
        return API_DOMAIN
    }

    fun setAPI_DOMAIN(url: String) {
        API_DOMAIN = url
    }
    fun getTASK_EXECUTOR(): ExecutorService? {
        return TASK_EXECUTOR
    }
    fun setTASK_EXECUTOR(executor: ExecutorService?) {
        TASK_EXECUTOR = executor
    }
    /**
     * URLEncoder produces form encoding, and these replacements turn it into percent-encoding. A
     * space becomes "+" and then %20, while a literal "+" in the input is already %2B, so the
     * replace only affects spaces. Example: "a b*c" encodes to "a+b*c" and ends as "a%20b%2Ac". If
     * the encoding is rejected, the input comes back unchanged.
     */
    fun URLEncode(text: String): String {
        var text = text
        try {
            text = URLEncoder.encode(text, "UTF-8")
            text = text.replace("+", "%20")
            text = text.replace("*", "%2A")
            text = text.replace(":", "%3A")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return text
    }

    /**
     * Each call asks DatabaseHelper.obtain for the helper bound to the application context. The
     * callers in this object neither cache nor close the returned database.
     */
    fun getWritableDatabase(): SQLiteDatabase {
        return DatabaseHelper.obtain(AppController.context).writableDatabase
    }

    fun getReadableDatabase(): SQLiteDatabase {
        return DatabaseHelper.obtain(AppController.context).readableDatabase
    }

    /**
     * Returns at once for a null context. A non-null triggerSource is sent as an analytics event
     * before the dialog appears. The dialog cannot be cancelled, so its single button is the only
     * way out, and that button runs the sign-out sequence.
     */
    fun popAuthorizationError(context: Context?, triggerSource: String?) {
        if (context == null) return
        if (triggerSource!=null)
            AppController.firebaseAnalytics?.logEvent("ACC_AUTH_ERROR", Bundle().apply {
                putString("url", triggerSource)
            })
        context.runOnUiThread2 {
            AlertDialog.Builder(context, AppController.dialogStyle)
                .setTitle("認證錯誤")
                .setMessage("請重新登入").setCancelable(false)
                .setPositiveButton("確定") { _, _ ->
                    try {
                        val progressDialog = ProgressDialog(context, AppController.dialogStyle)
                        progressDialog.setMessage("處理中...")
                        progressDialog.setCancelable(false)
                        progressDialog.show()
                        // The unsubscribe call runs on a new thread. userId() is read before the
                        // finally block clears user_id, so the server receives the old id. The
                        // finally block clears credentials and relaunches the app even if
                        // unsubscribing throws.
                        Thread {
                            try {
                                UserApi(context).unsubscribeNotification(userId() ?: "")
                            } finally {
                                // Blanks the stored credential and profile fields, then a second
                                // edit sets category_sorted to true. The launch intent gets
                                // CLEAR_TOP and NEW_TASK so the app restarts from its entry
                                // screen, even when context is not an Activity.
                                AppSettings.edit2().putEmptyString("user_email").putEmptyString("setting_account_1").putEmptyString("user_token").putEmptyString("user_id").putEmptyString("nickname").putBoolean("is_plus_user", false).apply()
                                AppSettings.edit2().putBoolean("is_plus_user", false).putBoolean("category_sorted", true).apply()
                                val intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
                                intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(intent)
                            }
                        }.start()
                    } catch (e: Exception) {
                        AppController.crashlytics?.recordException(e)
                        e.printStackTrace()
                    }
                }
                .show()
        }
    }

    /**
     * Starts from whether the framework resource config_showNavigationBar exists (id > 0), not
     * from its value. The system property qemu.hw.mainkeys, read by reflection on the hidden
     * SystemProperties class, overrides that result: "1" means no bar, "0" means a bar, and any
     * other value keeps the resource-based answer. A reflection failure is printed and the
     * resource-based answer is returned.
     */
    fun isHaveNavigationBar(context: Context): Boolean {
        val id = context.resources.getIdentifier("config_showNavigationBar", "bool", "android")
        var hasNavigationBar = id > 0
        try {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val m = systemPropertiesClass.getMethod("get", String::class.java)
            val navBarOverride = m.invoke(systemPropertiesClass, "qemu.hw.mainkeys")
            if ("1" == navBarOverride) {
                hasNavigationBar = false
            } else if ("0" == navBarOverride) {
                hasNavigationBar = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return hasNavigationBar
    }

    /**
     * Width divided by height as doubles, so a 1080x2400 screen gives 0.45. A zero height gives
     * Infinity or NaN rather than an exception.
     */
    fun getScreenRatio(): Double {
        return AppController.screenWidth.toDouble() / AppController.screenHeight.toDouble()
    }

    /**
     * Uniform value from 50 inclusive to 100000 exclusive, via getRandom.
     */
    fun getRandomId(): Int {
        return getRandom(50,100000)
    }


    /**
     * Signed-in users bookmark on the server, and the local favorite table is left untouched.
     * Guests get a local row instead. INSERT OR IGNORE silently skips a row that would violate a
     * table constraint.
     */
    fun bookmark(tid: Int) {
        if (isUser()) userBookmark(tid)
        else getWritableDatabase().execSQL("INSERT OR IGNORE INTO favorite (tid) VALUES ('$tid')")
    }

    /**
     * Same split as bookmark: a server call for signed-in users, or clearing every row of the
     * local favorite table for guests.
     */
    fun clear_all_bookmark() {
        if (isUser()) MeApi(null).clearAllBookmarks()
        else getWritableDatabase().execSQL("DELETE FROM favorite")
    }

    /**
     * Unix time in whole seconds. calTime and the seconds-based timestamps it formats use this
     * same unit.
     */
    fun getTimeNow(): Long {
        return System.currentTimeMillis() / 1000
    }

    /**
     * Renders the age of a timestamp in seconds. Future times and ages under 60 s give "now".
     * Below an hour it shows whole minutes plus "m", and below a day whole hours plus "h", with
     * division truncating, so 3599 s gives "59m". Example: 7,500 s gives 7500/3600 = 2, so "2h".
     * From one day on, useFullDate picks "d" days, a short month-day date or a full date. Without
     * useFullDate, every age of a day or more is "yyyy.MM.dd".
     */
    fun calTime(mTime: Long, useFullDate: Boolean): String {
        val nowTime = getTimeNow()
        if (nowTime < mTime) {
            return "now"
        }
        val diff = nowTime - mTime
        if (diff < 60) return "now"
        return if (diff < (60 * 60)) {
            (diff / 60).toInt().toString() + "m"
        } else if (diff < (60 * 60 * 24)) {
            (diff / 60 / 60).toInt().toString() + "h"
        } else if (useFullDate) {
            if (diff < (60 * 60 * 24 * 30)) {
                (diff / 60 / 60 / 24).toInt().toString() + "d"
            } else {
                // 60*60*24*30*10 is 25,920,000 seconds, or 300 days, computed in Int well below
                // its limit. Ages from 30 to 300 days show "MMM dd", and older ones include the
                // year.
                if (diff < (60 * 60 * 24 * 30 * 10)) getSimpleDateString(
                    "MMM dd",
                    mTime
                ) else getSimpleDateString(
                    "yyyy.MM.dd",
                    mTime
                )
            }
        } else getSimpleDateString("yyyy.MM.dd", mTime)
    }

    /**
     * Returns a value from i inclusive to j exclusive. j must be greater than i, because nextInt
     * throws IllegalArgumentException for a bound of zero or less. A new Random is created on
     * every call.
     */
    fun getRandom(i: Int, j: Int): Int {
        val rand = Random()
        return rand.nextInt(j - i) + i
    }

    /**
     * Converts dp to pixels with the application context's display density and truncates the
     * result. At density 2.625, 10 dp gives 26.25, which returns 26.
     */
    fun dp2px(i: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, i.toFloat(), AppController.context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Maps a like response to a status code. It returns 10 or 11 only when error_code is 999 and
     * error_message equals one of the two exact strings. Any other code, a null message or
     * different wording returns 12.
     */
    fun getIsLiked(response: LikeJson): Int {
        if (response.error_code == 999) {
            if (response.error_message != null) {
                if (response.error_message == "你已正評了這討論") {
                    return 10
                } else if (response.error_message == "你已負評了這討論") {
                    return 11
                }
            }
        }
        return 12
    }

    /**
     * Only THEME_LIGHT gives the dark grey #222222. Dark and any other code both give white.
     */
    fun getToolbarElementColor(): Int {
        return when (getUsingTheme()) {
            THEME_LIGHT -> Color.parseColor("#222222")
            THEME_DARK -> Color.parseColor("#FFFFFF")
            else -> Color.parseColor("#FFFFFF")
        }
    }

    /**
     * API 33 and newer always report true. On API 30 to 32 the answer depends on the R SDK
     * extension being at version 2 or higher. Older releases return false. SdkExtensions is only
     * touched inside the API 30 branch because that class is absent on earlier releases.
     */
    fun isPhotoPickerAvailable(): Boolean {
        return if (Build.VERSION.SDK_INT >= 33) {
            true
        } else if (Build.VERSION.SDK_INT >= 30) {
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2
        } else {
            false
        }
    }

    /**
     * Signed-in status means only that AppSettings holds a user token. No server check is made.
     */
    fun isUser(): Boolean {
        return AppSettings.hasUserToken()
    }

    /**
     * Wraps the persisted list in a new ArrayList, so callers can add and remove entries without
     * changing the list object that AppSettings returned.
     */
    fun loadLocalTopicFilter(): ArrayList<FilterKeyword> {
        val obj = AppSettings.getTopicFilterList()
        return ArrayList(obj)
    }

    /**
     * Expects a keyword that is already lowercase, which addTopicListFilter provides. It compares
     * that keyword for exact equality with each stored keyword lowercased. Example: stored "Cat"
     * matches "cat", but it would not match an uncased "CAT" passed directly.
     */
    fun isDuplicatedInTopicListFilter(keyword: String): Boolean {
        for (obj in AppController.items) {
            if (keyword == obj.keyword.lowercase()) {
                return true
            }
        }
        return false
    }

    /**
     * A substring test: returns true when target contains any stored keyword lowercased. Only the
     * keyword is lowercased, so target must already be lowercase to match case-insensitively. A
     * stored empty keyword matches every target.
     */
    fun isInTopicListFilter(target: String): Boolean {
        for (obj in AppController.items) {
            if (target.contains(obj.keyword.lowercase())) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true as soon as the keyword is not already present, even for signed-in users, whose
     * change finishes later on the IO coroutine. Stored keywords keep their original case, the id
     * "UNDEFINED" and the current time in seconds.
     */
    fun addTopicListFilter(keyword: String): Boolean {
        if (!isDuplicatedInTopicListFilter(keyword.lowercase())) {
            if (isUser()) {
                // The server add runs first. If it throws, the coroutine stops before the keyword
                // reaches AppController.items or settings.
                launchIo {
                    MeApi.FilterKeywordApi().addKeyword(keyword)
                    AppController.items.add(FilterKeyword("UNDEFINED", keyword, System.currentTimeMillis() / 1000))
                    invalidateTopicListFilter()
                }
            } else {
                AppController.items.add(FilterKeyword("UNDEFINED", keyword, System.currentTimeMillis() / 1000))
                invalidateTopicListFilter()
            }
            return true
        }
        return false
    }

    /**
     * Writes the whole in-memory AppController.items list to settings. Both add and drop call
     * this, so the persisted copy follows memory after every change.
     */
    fun invalidateTopicListFilter() {
        val result = AppController.items
        log("[SYS] invalidating keywordFilter: $result")
        AppSettings.setTopicFilterList(result)
    }

    /**
     * Matches by keyword text only, case-sensitively, and ignores ids. If several entries share
     * the text, only the last one found is removed. With no match, both the list and settings stay
     * unchanged.
     */
    fun dropTopicListFilter(keyword: FilterKeyword) {
        var targetIndex = -1
        var i = 0
        for (obj in AppController.items) {
            if (obj.keyword == keyword.keyword) {
                targetIndex = i
            }
            i++
        }
        if (targetIndex == -1) return
        AppController.items.removeAt(targetIndex)
        invalidateTopicListFilter()
    }

    /**
     * Saturation 0 makes the color matrix keep luminance only, giving a grey image. The filter is
     * applied only when the view is non-null and attached to a window, so a detached view is left
     * as it is.
     */
    fun applyGreyScaleToImageView(view: ImageView?) {
        try {
            val matrix = ColorMatrix()
            matrix.setSaturation(0f)
            val filter = ColorMatrixColorFilter(matrix)
            if (view != null && view.isAttachedToWindow) {
                view.colorFilter = filter
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Copies the persisted JSON array into a new list, keeping the order and reading each element
     * as a string.
     */
    fun loadMutedPostList(): ArrayList<String> {
        val json = AppSettings.getLocalMutePostList()
        val mutedPosts = ArrayList<String>()
        for (i in 0 until json.length()) {
            mutedPosts.add(json.getString(i))
        }
        return mutedPosts
    }

    /**
     * Rebuilds the JSON array from the whole in-memory collection on every change and stores it
     * through setRemoteLocalMutePostList.
     */
    fun invalidateMutedPost() {
        val json = JSONArray()
        for (pid in AppController.mutedPosts) {
            json.put(pid)
        }
        AppSettings.setRemoteLocalMutePostList(json)
    }
    /**
     * Changes memory first, then rewrites the persisted list, so both stay in step after each add
     * or drop.
     */
    fun addMutedPost(pid: String){
        AppController.mutedPosts.add(pid)
        invalidateMutedPost()
    }

    fun dropMutedPost(pid: String){
        AppController.mutedPosts.remove(pid)
        invalidateMutedPost()
    }

    fun checkPostIsMuted(pid: String): Boolean {
        return AppController.mutedPosts.contains(pid)
    }

    /**
     * Returns the first draft row whose _tid matches. It returns null when there is no match or
     * when the query or reading the row throws. The projection's column order fixes the getX
     * indexes below, so the two must be changed together.
     */
    fun getDraft(id: Int): DBDraft?{
        var cursor: Cursor? = null
        try{
            val db = getReadableDatabase()
            cursor = db.query("draft", arrayOf("_tid","cid","title","content", "quote_json", "quote_msg_id", "quote_post_id"),"_tid='$id'",null,null,null,null)
            // The cursor is closed before each return, and the catch closes it on failure, so no
            // path leaves it open.
            if(cursor.count==0) {
                cursor.close()
                return null
            }
            cursor.moveToFirst()
            val raw = DBDraft(
                _tid = cursor.getInt(0),
                cid = cursor.getInt(1),
                title = cursor.getString(2),
                content = cursor.getString(3),
                quoteJson = cursor.getString(4),
                quoteMessageId = cursor.getString(5),
                quotePostId = cursor.getString(6)
            )
            cursor.close()
            return raw
        }catch (ignored: Exception){
            cursor?.close()
        }
        return null
    }

    /**
     * Builds a DBHistory from the first history row for tid. Columns 0 to 7 map by position to the
     * constructor: tid, page and last_read are read as strings and date as a long. A missing row
     * or any exception gives null.
     */
    fun getLastRead(tid: Int): DBHistory? {
        var cursor: Cursor? = null
        try {
            val db = getReadableDatabase()
            cursor = db.query("history", arrayOf("_id", "title", "tid", "page", "last_read", "date", "reply", "reply_new"), "tid='$tid'", null, null, null, null)
            if (cursor.count == 0) {
                cursor.close()
                return null
            }
            cursor.moveToFirst()
            val history = DBHistory(
                cursor.getInt(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getLong(5),
                cursor.getInt(6),
                cursor.getInt(7)
            )
            cursor.close()
            return history
        } catch (ignored: Exception) {
            cursor?.close()
        }
        return null
    }

    /**
     * Looks up the framework dimension by name. When the resource is not found it returns 0, so
     * callers get no offset instead of an exception.
     */
    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Shows the bitmap in a dialog at wrap_content size (-2 is LayoutParams.WRAP_CONTENT) over a
     * highlight border, with a fixed title.
     */
    fun previewBitmap(context: Context, bitmap: Bitmap) {
        val builder = AlertDialog.Builder(context)
        val image = ImageView(context)
        image.setBackgroundResource(R.drawable.border_highlight)
        image.layoutParams = LinearLayout.LayoutParams(-2, -2)
        image.setImageBitmap(bitmap)
        builder.setView(image)
        builder.setTitle("PREVIEW BITMAP")
        val dlg = builder.create()
        dlg.show()
    }

    /**
     * Stores the tid together with the current local time in the yyyyMMddHHmmss number form
     * produced by getDateForDB.
     */
    fun readLater(tid: Int){
        getWritableDatabase().execSQL("INSERT INTO readLater (_tid, date) VALUES ('" + tid + "','" + getDateForDB() + "');")
    }
    /**
     * Deletes every readLater row for the tid.
     */
    fun removeReadLater(tid: Int){
        getWritableDatabase().execSQL("DELETE FROM readLater WHERE _tid='$tid'")
    }
    /**
     * Returns true when at least one readLater row has this _tid. A query failure also reads as
     * false.
     */
    fun getReadLater(tid: Int): Boolean{
        var cursor: Cursor? = null
        try{
            val db = getReadableDatabase()
            cursor = db.query("readLater", arrayOf("_tid"),"_tid='$tid'",null,null,null,null)
            if(cursor.count==0) {
                cursor.close()
                return false
            }
            cursor.close()
            return true
        }catch (ignored: Exception){
            cursor?.close()
        }
        return false
    }

    /**
     * Checks only the local favorite table. It does not consult the server, which is where
     * bookmark() stores favorites for signed-in users.
     */
    fun isMyFav(tid: Int): Boolean {
        var cursor: Cursor? = null
        try {
            val db = getReadableDatabase()
            cursor = db.query("favorite", arrayOf("tid"), "tid='$tid'", null, null, null, null)
            if (cursor.count == 0) {
                cursor.close()
                return false
            }
            cursor.close()
            return true
        } catch (ignored: Exception) {
            cursor?.close()
        }
        return false
    }

    /**
     * Packs the local date and time into one decimal number shaped yyyyMMddHHmmss. Calendar.MONTH
     * is zero-based, hence the +1, and DecimalFormat("00") pads each part to two digits. Example:
     * month index 2, day 5, hour 9, minute 7 and second 3 follow the year as the digits 03 05 09
     * 07 03.
     */
    fun getDateForDB(): Long {
        val c = Calendar.getInstance()
        val df: DecimalFormat = DecimalFormat("00")
        return java.lang.Long.parseLong(c.get(Calendar.YEAR).toString() +
            df.format(c.get(Calendar.MONTH) + 1) +
            df.format(c.get(Calendar.DAY_OF_MONTH)) +
            df.format(c.get(Calendar.HOUR_OF_DAY)) +
            df.format(c.get(Calendar.MINUTE)) +
            df.format(c.get(Calendar.SECOND)))
    }

    fun info(str: String) {
        Log.i("GALTEREN-INFO", str)
    }

    /**
     * Logs only when AppConfig.DEVELOP is set. Frame 3 of the current thread's stack trace is
     * taken as the caller and its file, line and method prefix the message. Adding any wrapper
     * between the caller and this method shifts which frame that is.
     */
    fun log(str: String) {
        if (AppConfig.DEVELOP) {
            val l = Thread.currentThread().stackTrace[3]
            val s = l.methodName
            Log.d(
                "GALTEREN-DEBUG",
                "(" + l.fileName + ":" + l.lineNumber + ") -> " + s + "() ->| " + str
            )
        }
    }

    /**
     * Uses the same caller-frame prefix as log, but always writes at the Log.wtf level, whatever
     * DEVELOP is set to.
     */
    fun omfg(str: String) {
        val l = Thread.currentThread().stackTrace[3]
        val s = l.methodName
        Log.wtf(
            "GALTEREN-STACKTRACE",
            "(" + l.fileName + ":" + l.lineNumber + ") -> " + s + "() ->| " + str
        )
    }

    /**
     * Passes straight to AuthApi. listener may be null.
     */
    fun logout(mActivity: MasterActivity, listener: Callback?) {
        AuthApi().logout(mActivity, listener)
    }

    /**
     * Returns STATE_UNKNOWN until AppController.currentUser is loaded. After that, the state comes
     * from the user's level through UserState.fromLevel.
     */
    fun userStatus(): UserState {
        return if (AppController.currentUser == null) UserState.STATE_UNKNOWN
        else {
            val me = AppController.currentUser!!
            UserState.fromLevel(me.level)
        }
    }

    fun nickname(): String? {
        return AppSettings.getStringOrNull("nickname")
    }

    fun userId(): String? {
        return AppSettings.getStringOrNull("user_id")
    }
    /**
     * Returns at once: true for a signed-in user, or false after queueing a prompt dialog. The
     * return value never waits for the user's choice. Login only starts when context is a
     * MasterActivity, which launches NewLoginActivity with request code 25565, so the result
     * arrives in that activity. For any other context, the login button just closes the dialog.
     */
    fun checkLogin(context: Context = AppController.context): Boolean {
        return if (isUser()) {
            true
        } else {
            context.runOnUiThread2 {
                AlertDialog.Builder(context, AppController.dialogStyle)
                    .setTitle("請登入")
                    .setMessage("以使用會員專用功能")
                    .setPositiveButton("登入") { _, _ ->
                        val activity = if (context is MasterActivity) {
                            context
                        } else null
                        activity?.startActivityForResult(
                            createIntent(activity, NewLoginActivity::class.java),
                            25565
                        )
                    }
                    .setNegativeButton(
                        "取消"
                    ) { _: DialogInterface?, _: Int -> }
                    .show()
            }
            false
        }
    }

    /**
     * setRectToRect with CENTER computes one uniform scale that fits the source inside newWidth x
     * newHeight while keeping its aspect ratio. values[0] and values[4] are the matrix's X and Y
     * scale entries. The centering translation is not used. Example: a 400x200 source into 100x100
     * gives a scale of 0.25 and a 100x50 result.
     */
    fun scaleBitmap(source: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val matrix = Matrix()
        matrix.setRectToRect(
            RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()),
            RectF(0f, 0f, newWidth.toFloat(), newHeight.toFloat()),
            Matrix.ScaleToFit.CENTER
        )

        val values = FloatArray(9)
        matrix.getValues(values)

        return Bitmap.createScaledBitmap(
            source,
            (source.width * values[0]).toInt(),
            (source.height * values[4]).toInt(),
            true
        ).also { bitmap ->
            val desiredWidth = bitmap.width
            val desiredHeight = bitmap.height
            log("OUT size->${desiredWidth}x$desiredHeight")
        }
    }

    fun measureTextHeight(maxLines: Int, hiResImg: Boolean): Int {
        // The list's title font size (sp) times maxLines, truncated to Int; hiResImg selects the
        // wide-screen sizes.
        val fontSize = AppSettings.getString2("setting_listfonts", "normal")
        return (FontSizeHelper.getFontSize(fontSize, FontSizeHelper.getTypeTitle(), hiResImg) * maxLines).toInt()

    }

    /**
     * May be null. The localFCMToken property turns null into an empty string.
     */
    fun getLocalFCMToken(): String? {
        return AppSettings.getFCMUserHash()
    }

    /**
     * Returns the first ASCII letter or CJK ideograph in the range U+4E00 to U+9FA5 found anywhere
     * in the text, skipping digits, spaces and symbols. Example: "12 abc" gives "a". With no
     * match, the !! throws and the catch returns an empty string.
     */
    fun getFirstChar(text: String): String {
        val regex = Regex("([a-zA-Z\\u4E00-\\u9FA5])")
        return try {
            val matchResult = regex.find(text)!!
            val result = matchResult.groups[1]!!
            result.value
        }catch (e: Exception){
            ""
        }
    }

    /**
     * Only the exact theme name "light" selects THEME_LIGHT. Any other value, including an unset
     * one, counts as dark.
     */
    fun getUsingTheme(): Int {
        return when (AppSettings.getThemeName()) {
            "light" -> THEME_LIGHT
            else -> THEME_DARK
        }
    }

    /**
     * Styles one element according to its runtime type. The checks run in order and the first
     * match wins, and an element of any other type is left untouched. A NavigationView is only
     * styled when its id is nav_view, and a LinearLayout only when its tag equals
     * "shortCutBar@MainActivity".
     */
    fun setThemedElements(context: Context, element: Any) {
        val theme = getUsingTheme()
        if (element is AppBarLayout) element.setBackground(
            if (theme != THEME_LIGHT) ContextCompat.getDrawable(
                context,
                R.drawable.action_bar
            ) else ContextCompat.getDrawable(context, R.drawable.action_bar_light)
        )
        else if (element is Toolbar) element.setBackground(
            if (theme != THEME_LIGHT) ContextCompat.getDrawable(
                context,
                R.drawable.action_bar
            ) else ContextCompat.getDrawable(context, R.drawable.action_bar_light)
        )
        else if (element is MenuItem) {
            val item = element

            // SRC_IN keeps the icon's shape and replaces its colors with the theme color. The
            // title is recolored only in the light theme, so in the dark theme it keeps its
            // default text color.
            item.icon.also { icon ->
                val colorCode = if (theme != THEME_LIGHT) "#FFFFFF" else "#222222"
                val color = Color.parseColor(colorCode)
                if (icon != null) {
                    icon.mutate() // tint a private copy, not the shared drawable
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                    item.icon = icon
                }
                if (theme == THEME_LIGHT) {
                    val str = SpannableString(item.title)
                    str.setSpan(ForegroundColorSpan(color), 0, str.length, 0)
                    item.title = str
                }
            }
        } else if (element is NavigationView && element.getId() == R.id.nav_view) element.setBackgroundColor(
            if (theme != THEME_LIGHT) Color.parseColor("#E50A0A0A") else Color.parseColor("#FFFFFFFF")
        ) else if (element is LinearLayout && element.getTag() == "shortCutBar@MainActivity") {
            element.setBackgroundColor(
                if (theme != THEME_LIGHT) Color.parseColor("#CC000000") else Color.parseColor(
                    "#F5F5F5"
                )
            )
        } else if (element is TabLayout) {
            // setTabTextColors takes the normal color first and the selected color second.
            val tabLayout = element
            tabLayout.setBackground(
                if (theme != THEME_LIGHT) ContextCompat.getDrawable(
                    context,
                    R.drawable.action_bar
                ) else ContextCompat.getDrawable(context, R.drawable.action_bar_light)
            )
            tabLayout.setTabTextColors(
                if (theme != THEME_LIGHT) Color.parseColor("#FFFFFF") else Color.parseColor("#AAAAAA"),
                if (theme != THEME_LIGHT) Color.parseColor("#FBC308") else Color.parseColor("#000000")
            )
        }
    }

    /**
     * Shrinks the source to one eighth in each dimension before blurring, which cuts the pixel
     * count to about 1/64 and enlarges the visual blur relative to the original. The result stays
     * at the small size. Toolkit.blur accepts radii from 1 to 25 and throws for other values,
     * which lands in the catch and returns null. A source narrower or shorter than 8 pixels scales
     * to a zero dimension, which createScaledBitmap rejects, so that case also returns null.
     */
    fun blurBitmap(origin: Bitmap, radius: Int): Bitmap? {
        try {
            val scaledBitmap = Bitmap.createScaledBitmap(origin, origin.width / 8, origin.height / 8, true)
            return Toolkit.blur(scaledBitmap, radius)
        }catch (e: Exception){
            e.printStackTrace()
        }
        return null
    }

    /**
     * Draws an anti-aliased rounded rectangle with a 4 dp radius on a new ARGB_8888 canvas. It
     * then draws the source with SRC_IN, so only source pixels inside that mask survive. The input
     * bitmap is recycled here, so callers must not use it afterwards.
     */
    fun postRoundedCornerBitmap(context: Context, origin: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(origin.width, origin.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val radius = context.floatDpToPx(4f).toFloat()

        val paint = Paint()
        paint.isAntiAlias = true

        val rect = Rect(0, 0, origin.width, origin.height)
        val rectF = RectF(rect)

        canvas.drawRoundRect(rectF, radius, radius, paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

        canvas.drawBitmap(origin, rect, rect, paint)

        origin.recycle()

        return output
    }


    /**
     * Adds up page views and per-name counts across the recent link records. Each record's
     * categories and subCategories are JSON objects mapping a name to a count, and counts for the
     * same name are summed. Example: {"a":2} and {"a":3,"b":1} give a=5 and b=1. Returns an empty
     * string when there is no database DAO. Malformed record JSON or a non-integer count throws
     * JSONException to the caller.
     */
    @Throws(JSONException::class)
    fun getherActivityLog(): String {
        val dao: HistoryDao? = AppController.database?.purpleLinkDao
        if (dao != null) {
            val list = dao.getRecentLinks()
            val category_log = HashMap<String, Int>()
            val subCategory_log = HashMap<String, Int>()
            var page_views = 0
            for (record in list) {
                page_views += record.pv
                val jsonObject = JSONObject(record.categories)
                val categoryKeys = jsonObject.names()
                val jsonObject2 = JSONObject(record.subCategories)
                val subCategoryKeys = jsonObject2.names()
                val length = jsonObject.length()
                for (j in 0 until length) {
                    val key = categoryKeys.getString(j)
                    val value = jsonObject.getInt(key)
                    if (category_log[key] != null) {
                        category_log[key] = category_log[key]!! + value
                    } else {
                        category_log[key] = value
                    }
                }
                val length2 = jsonObject2.length()
                for (i in 0 until length2) {
                    val key = subCategoryKeys.getString(i)
                    val value = jsonObject2.getInt(key)
                    if (subCategory_log[key] != null) {
                        subCategory_log[key] = subCategory_log[key]!! + value
                    } else {
                        subCategory_log[key] = value
                    }
                }
            }

            val cateJson = JSONObject()
            val cateJson2 = JSONObject()

            for ((key, value) in category_log) {
                cateJson.put(key, value)
            }

            for ((key, value) in subCategory_log) {
                cateJson2.put(key, value)
            }

            // The two logs are stored as JSON strings rather than nested objects, so readers must
            // parse them a second time.
            return JSONObject().apply {
                put("page_views", page_views)
                put("category_log", cateJson.toString())
                put("subCategory_log", cateJson2.toString())
                put("create_time", AppSettings.getCreateTime())
                put("is_login_b4", AppSettings.getBoolean2("isLoggedInBefore", false))
            }.toString()
        }
        return ""
    }

    /**
     * Undoes proceedFullscreen: it clears FLAG_FULLSCREEN and replaces every visibility flag with
     * LAYOUT_STABLE alone. Nothing happens when the activity or its window is null.
     */
    fun quitFullscreen(activity: Activity?) {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /**
     * Hides both bars and lays content out beneath them. IMMERSIVE_STICKY lets a swipe reveal the
     * bars for a moment before they hide again.
     */
    fun proceedFullscreen(activity: Activity?) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        activity?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    private val REQUEST_CODE_EXTERNAL_STORAGE = 2046
    /**
     * Returns true only when the needed permissions are already granted. Otherwise it fires the
     * request and returns false, and the user's answer arrives later in the activity's permission
     * callback with code 2046. API 33 and newer check only READ_MEDIA_IMAGES. API 23 to 32 need
     * both external-storage read and write. Below API 23 permissions are granted at install time,
     * so the method returns true.
     */
    fun requestPermission(mContext: Activity): Boolean {
        val API_VERSION = Build.VERSION.SDK_INT
        return if (API_VERSION >= Build.VERSION_CODES.M) {
            if (API_VERSION >= 33) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                    true
                } else {
                    mContext.requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES),
                        REQUEST_CODE_EXTERNAL_STORAGE
                    )
                    false
                }
            } else {
                val nR =
                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                val nW =
                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                if (nR && nW) {
                    true
                } else {
                    mContext.requestPermissions(
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ), REQUEST_CODE_EXTERNAL_STORAGE
                    )
                    false
                }
            }
        } else {
            true
        }
    }

    /**
     * Starts token deletion on the IO coroutine. deleteToken returns a Task that is not awaited,
     * so neither its completion nor its failure is observed here.
     */
    fun revokeFCMToken() {
        log("[FCM] Revoking FCM Token...")
        launchIo {
            FirebaseMessaging.getInstance().deleteToken()
        }
    }

    /**
     * Uses the server-provided wbu value, and falls back to the API domain when the property
     * response, its config or the value is null.
     */
    fun getWebBaseUrl(): String {
        return AppController.propertyResponse?.config?.wbu ?: getAPI_DOMAIN()
    }

    /**
     * Same fallback pattern as getWebBaseUrl, but with swbu and AppUrls.websiteUrl.
     */
    fun getShorternWebBaseUrl(): String {
        return AppController.propertyResponse?.config?.swbu ?: AppUrls.websiteUrl
    }

    /**
     * Handles three path shapes. Exactly "digits/digits" becomes a code from both numbers with 1
     * between them, so "123/4" gives ShortUrlCode(123, 1, 4). A plain integer becomes a
     * single-number code. Anything else, including "1/2/3" or an integer too large for Int, goes
     * to ShortUrlEncoder.decodeShortUrl. In the two-number form, an overflowing number is caught
     * and gives null.
     */
    fun solveShorternLink(path: String): ShortUrlEncoder.ShortUrlCode? {
        val regex = Regex("([0-9]+)/([0-9]+)")
        if (!regex.matches(path)) return try {
            ShortUrlEncoder.ShortUrlCode(path.toInt())
        } catch (ignored: NumberFormatException) {
            ShortUrlEncoder().decodeShortUrl(path)
        }
        val res = regex.find(path) ?: return null
        try {
            val cg1 = res.groups[1]!!.value
            val cg2 = res.groups[2]!!.value
            val i = cg1.toInt()
            val i2 = cg2.toInt()
            return ShortUrlEncoder.ShortUrlCode(i, 1, i2)
        }catch (ignore: Exception){ ignore.printStackTrace() }
        return null
    }

    /**
     * Mirrors bookmark: signed-in users remove the bookmark on the server, and guests delete the
     * matching local favorite rows.
     */
    fun unbookmark(id: Int){
        if(isUser()) ThreadApi(null).removeBookmark(id)
        else getWritableDatabase().execSQL("DELETE FROM favorite WHERE tid='$id'")
    }

    /**
     * Reads the theme_bed setting, which defaults to false. riseSystemBar and themeSystemBar use
     * it to choose the bed color variants outside the dark theme.
     */
    fun isBed(): Boolean {
        return AppSettings.getBoolean2("theme_bed", false)
    }

    /**
     * Does nothing in fullscreen. Otherwise it shows the system bars and either makes them
     * translucent (when isShortCutFull) or restyles them. In the light theme the bars get the
     * light or bed colors with dark icons. In the dark theme the bar colors are left as they are
     * and only the icons switch to light.
     */
    fun riseSystemBar( activity: Activity) {
        if (AppSettings.isFullscreen) {
            return
        }
        val windowInsetsController = WindowCompat.getInsetsController(activity.window, activity.window.decorView)

        windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        if (AppSettings.isShortCutFull()) translucentSystemBar(activity)
        else {
            val LIGHT_THEME = getUsingTheme() == 42
            val themeColor = ContextCompat.getColor(activity, R.color.status_bar_light)
            val themeColor2 = ContextCompat.getColor(activity, R.color.navigation_bar_light)
            val themeColor3 = ContextCompat.getColor(activity, R.color.status_bar_bed)
            val themeColor4 = ContextCompat.getColor(activity, R.color.navigation_bar_bed)
            if (LIGHT_THEME) {
                activity.window?.statusBarColor = if (isBed()) themeColor3 else themeColor
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.window?.navigationBarColor =
                    if (isBed()) themeColor4 else themeColor2
            }
            // A light appearance makes the system draw dark icons, which stay readable on the
            // light bar colors set above.
            if (LIGHT_THEME) windowInsetsController.setAppearanceLightStatusBars(true).also { windowInsetsController.setAppearanceLightNavigationBars(true) }
            else windowInsetsController.setAppearanceLightStatusBars(false).also { windowInsetsController.setAppearanceLightNavigationBars(false) }
        }
    }

    /**
     * Does nothing in fullscreen. Otherwise it sets the dark bar colors in every theme, and the
     * nav color only from API 26. Below API 30 it clears translucent status and sets LOW_PROFILE,
     * which replaces all other visibility flags. From API 30 it only turns off the light-bar
     * appearance, and only in the light theme.
     */
    fun dimSystemBar( activity: Activity) {
        if (AppSettings.isFullscreen) {
            return
        }
        val themeColor = ContextCompat.getColor(activity, R.color.status_bar_dark)
        val themeColor2 = ContextCompat.getColor(activity, R.color.navigation_bar_dark)
        activity.window?.statusBarColor = themeColor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.window?.navigationBarColor = themeColor2
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            activity.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
        }else{
            if(activity.window!=null){
                if(getUsingTheme() == THEME_LIGHT) {
                    val insetsCtrl = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                    insetsCtrl?.setAppearanceLightNavigationBars(false)
                    insetsCtrl?.setAppearanceLightStatusBars(false)
                }
            }
        }
    }
    /**
     * Chooses the dark colors in the dark theme, and the bed or light colors otherwise, then sets
     * the icon appearance to match. Below API 30 it clears window flag bit 27 and writes the
     * visibility flags directly: 0 for dark, or light status plus light navigation from API 26.
     * From API 30 it uses the insets controller instead. The nav bar color is only set from API
     * 26.
     */
    fun themeSystemBar(context: Context, activity: Activity) {
        val isDark = getUsingTheme() == THEME_DARK
        val themeColor = ContextCompat.getColor(context, R.color.status_bar_dark)
        val themeColor2 = ContextCompat.getColor(context, R.color.navigation_bar_dark)
        val themeColor3 = ContextCompat.getColor(context, R.color.status_bar_light)
        val themeColor4 = ContextCompat.getColor(context, R.color.navigation_bar_light)
        val themeColor5 = ContextCompat.getColor(context, R.color.status_bar_bed)
        val themeColor6 = ContextCompat.getColor(context, R.color.navigation_bar_bed)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            activity.window?.clearFlags(1 shl 27)
            var bgFlag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) bgFlag =
                bgFlag or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            if (isDark){
                activity.window?.decorView?.systemUiVisibility = 0
            }
            else activity.window?.decorView?.systemUiVisibility = bgFlag
        }else {
            val windowInsetsController = WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView())
            windowInsetsController.setAppearanceLightStatusBars(!isDark)
            windowInsetsController.setAppearanceLightNavigationBars(!isDark)
        }
        activity.window?.statusBarColor = if (isDark) themeColor else if (isBed()) themeColor5 else themeColor3
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.window?.navigationBarColor =
            if (isDark) themeColor2 else if (isBed()) themeColor6 else themeColor4
    }

    /**
     * Expects milliseconds, unlike getSimpleDateString, which also accepts seconds. It formats
     * with the device's default locale and time zone.
     */
    fun translateUNIX(time: Long): String {
        return SimpleDateFormat("yyyy年MM月dd日").format(Date(time))
    }

    /**
     * Lets content draw under the system bars. From API 30 the decor stops fitting system windows
     * and the status bar becomes transparent, with a translucent light nav color in the light
     * theme. API 23 to 29 use the older window flags and layout visibility bits. Below API 23
     * nothing changes at all.
     */
    fun translucentSystemBar(activity: Activity) {
        val window = activity.window
        window?.apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) this.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (Build.VERSION.SDK_INT >= 30) {
                window?.setDecorFitsSystemWindows(false)
                window?.statusBarColor = Color.TRANSPARENT
                window?.setNavigationBarColor(if (getUsingTheme() == THEME_LIGHT) ContextCompat.getColor(activity, R.color.status_bar_light_translucent) else Color.TRANSPARENT)
            } else {
                window?.apply {
                    this.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    this.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                    this.statusBarColor = Color.TRANSPARENT
                }
                val decor_view: View? = window?.decorView
                decor_view?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
            // WindowInsetsControllerCompat applies the appearance calls through whichever
            // mechanism the API level supports, so this one block serves both branches above.
            val windowInsetsController = activity.window.let { WindowInsetsControllerCompat(activity.window, activity.window.decorView) }
            windowInsetsController.setAppearanceLightStatusBars(getUsingTheme() == THEME_LIGHT)
            windowInsetsController.setAppearanceLightNavigationBars(if (getUsingTheme() == THEME_LIGHT) true else false)
        }
    }
    /**
     * Skipped entirely in fullscreen. -0x1000000 is 0xFF000000, opaque black, used for non-light
     * themes; the light theme uses #E0E0E0. From R, a non-transparent nav bar defers to
     * MasterActivity.refreshSystemBarState or themeSystemBar.
     */
    fun shouldDimStatusAndNotificationBar(context: Context, activity: Activity, transparentNavBar: Boolean, type: Int = 0) {
        if (!AppSettings.getBoolean2("setting_fullscreen", false)) {
            // Both overlays hold the same color, so the status and navigation bars match in the
            // light theme.
            val overlayColor = Color.parseColor("#E0E0E0")
            val overlayColor2 = Color.parseColor("#E0E0E0")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (transparentNavBar) {
                    val window = activity.window
                    window.statusBarColor = if (getUsingTheme() != THEME_LIGHT) -0x1000000 else overlayColor
                    window.navigationBarColor = if (getUsingTheme() != THEME_LIGHT) -0x1000000 else overlayColor2
                } else {
                    if (AppSettings.isShortCutFull()) {
                        if(activity is MasterActivity){
                            MasterActivity.refreshSystemBarState(activity)
                        }else{
                            themeSystemBar(context, activity)
                        }
                    } else {
                        themeSystemBar(context, activity)
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    activity.window?.statusBarColor = if (getUsingTheme() != THEME_LIGHT) -0x1000000 else overlayColor
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.window?.navigationBarColor =
                        if (getUsingTheme() != THEME_LIGHT) -0x1000000 else overlayColor2
                }
                // Below R, the light theme writes visibility flags directly: dark icons when the
                // nav bar is not transparent, or all flags cleared to 0 when it is.
                if (getUsingTheme() == THEME_LIGHT) {
                    val decor_view: View? = activity.window?.decorView
                    var bgFlag = 0
                    bgFlag = if (!transparentNavBar) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) (View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    } else {
                        0
                    }
                    decor_view?.systemUiVisibility = bgFlag
                }
            }
        }
    }

    /**
     * networkReady works as a one-shot latch. The first call sets it and opens the challenge,
     * and later calls do nothing until it is false again. NEW_TASK is needed because context may
     * not be an Activity.
     */
    fun promptRecaptraWebView(context: Context, corruptedURL: String) {
        log("should prompt recaptra, " + AppController.networkReady + ", url->" + corruptedURL)
        AppController.also {
            if (!it.networkReady) {
                it.networkReady=true
                // The URL travels in the targetURL extra for RecaptraActivity to read.
                val intent = Intent(context, RecaptraActivity::class.java)
                intent.putExtra("targetURL", corruptedURL)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }

    /**
     * True within 5 seconds after AppController.lastSyncTime, which is compared in seconds. A
     * lastSyncTime in the future gives a negative difference and also counts as recent.
     */
    fun isCompletedRecaptraRecently(): Boolean {
        return (System.currentTimeMillis()/1000 - AppController.lastSyncTime) < 5
    }

    /**
     * Empty input fails at once. Otherwise the whole string must match the platform's
     * EMAIL_ADDRESS pattern.
     */
    fun isValidEmail(target: String): Boolean {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target)
            .matches()
    }

    /**
     * Every %DEFAULT% in the summary is replaced with defaultValue. Each button calls back once:
     * the neutral button first resets the field to defaultValue, and the positive button returns
     * the edited text. Dismissing the dialog any other way calls nothing.
     */
    fun prompt(context: Context, title: String, summary: String, defaultValue: String, currentValue: String, callback: PromptCallback) {
        val builder = AlertDialog.Builder(context)
        val replace = summary.replace("%DEFAULT%", defaultValue)
        builder.setTitle(title)
        builder.setMessage(replace)
        val editText = EditText(context)
        editText.text = currentValue.toEditable()
        builder.setView(editText)
        builder.setNeutralButton("Default"
        ) { _, _ ->
            editText.text = defaultValue.toEditable()
            callback.onResult(editText.text.toString())
        }
        builder.setPositiveButton("Agger"
        ) { _, _ ->
            callback.onResult(editText.text.toString())
        }
        builder.show()
    }

    /**
     * Receives the text field's content when either dialog button is pressed.
     */
    interface PromptCallback {
        fun onResult(value: String)
    }

    /**
     * Accepts seconds or milliseconds. Values below 1e12 are treated as seconds and multiplied by
     * 1000, because current timestamps in milliseconds are far above that threshold and those in
     * seconds far below it. Example: 1,700,000,000 becomes 1,700,000,000,000 ms. Locale.ENGLISH
     * makes "MMM" produce English month abbreviations.
     */
    fun getSimpleDateString(mFormat: String, time: Long): String {
        val simpleDateFormat = SimpleDateFormat(mFormat, Locale.ENGLISH)
        var t = time
        if (t < 1e12f) {
            t *= 1000 // seconds to milliseconds
        }
        return simpleDateFormat.format(t)
    }

    /**
     * Logs every frame from index 3 onward, so numbering starts at this method's caller, the same
     * frame that log reports. The tag suffix is the frame's depth counted from there.
     */
    fun printStackTrace() {
        omfg("|<------ STACK TRACE ----->|")
        val stackTraces = Thread.currentThread().stackTrace
        for (i in 3 until stackTraces.size) {
            Log.i(
                "GALTEREN-STACKTRACE-#" + (i - 3),
                ">> " + stackTraces[i].methodName + "() ← (" + stackTraces[i].fileName + ":" + stackTraces[i].lineNumber + ")"
            )
        }
        omfg("|<------ END OF STACK TRACE ----->|")
    }

    /**
     * Crops to the bounding box of pixels whose ARGB value is not exactly 0, so fully transparent
     * pixels with color bits still count as content. Each later scan starts from the bounds
     * already found. Example: content in columns 2 to 5 and rows 1 to 3 of a 10x10 image gives a
     * 4x3 bitmap at (2,1). An all-zero bitmap keeps the full bounds, and a recycled source returns
     * null.
     */
    fun trimTransparentInBitmap(source: Bitmap): Bitmap? {
        val width = source.width
        val height = source.height
        val pixels = IntArray((source.width * source.height))
        if (source.isRecycled) return null
        source.getPixels(pixels, 0, width, 0, 0, width, height)
        var left = 0
        h@ for (x in 0 until width) {
            for (y in 0 until height) {
                if (pixels[x + y * width] != 0) {
                    left = x
                    break@h
                }
            }
        }
        var top = 0
        v@ for (y in 0 until height) {
            for (x in left until width) {
                if (pixels[x + y * width] != 0) {
                    top = y
                    break@v
                }
            }
        }
        // right and bottom keep the full size when no opaque pixel is found
        var right = width
        i@ for (x in (width - 1) downTo left) {
            for (y in (height - 1) downTo top) {
                if (pixels[x + y * width] != 0) {
                    right = x + 1
                    break@i
                }
            }
        }
        var bottom = height
        ii@ for (y in (height - 1) downTo top) {
            for (x in (width - 1) downTo left) {
                if (pixels[x + y * width] != 0) {
                    bottom = y + 1
                    break@ii
                }
            }
        }
        return Bitmap.createBitmap(
            source,
            left,
            top,
            right - left,
            bottom - top
        )
    }



    /**
     * Tries a direct VIEW intent first, and if no app resolves it, falls back to a chooser.
     * NEW_TASK lets this start from a non-Activity context. An ActivityNotFoundException thrown by
     * the chooser itself is not caught.
     */
    fun openUrlExternally(context: Context,url:Uri){
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }catch (e: ActivityNotFoundException){
            val browserIntent = Intent.createChooser(Intent(Intent.ACTION_VIEW, url), "開啟於")
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(browserIntent)
        }
    }

    /**
     * From API 28 the platform does not allow several processes of one app to share a WebView data
     * directory. Every process except the one named after the package therefore gets its own
     * suffix, and an unknown name falls back to "tmp_dir". setDataDirectorySuffix must run before
     * any WebView exists in the process, or it throws, which is recorded and swallowed here.
     */
    fun preventWebViewCrashBug(context: Context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val processName: String = getProcessName(context)
                if (processName.isEmpty()) {
                    WebView.setDataDirectorySuffix("tmp_dir")
                } else {
                    if ("com.galteren.app" != processName) WebView.setDataDirectorySuffix(processName)
                }
            } catch (e: Exception) {
                AppController.crashlytics?.recordException(e)
                e.printStackTrace()
            }
        }
    }

    /**
     * Finds this process by matching its pid in the running-process list. Returns an empty string
     * when the list is null, no entry matches or the lookup throws, and the thrown case is also
     * recorded.
     */
    fun getProcessName(context: Context): String {
        try {
            val manager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (manager.runningAppProcesses != null) {
                for (processInfo in manager.runningAppProcesses) {
                    if (processInfo.pid == android.os.Process.myPid()) {
                        return processInfo.processName
                    }
                }
            }
            return ""
        }catch (e: Exception){
            AppController.crashlytics?.recordException(e)
        }
        return ""
    }


    /**
     * Synchronous server call that returns the parsed response, which may be null.
     */
    fun userBookmark(id: Int): GeneralJson? {
        return ThreadApi(null).addBookmark(id)
    }

    /**
     * Blurs at full size, with the radius truncated from progress, so 0.5 becomes 0. Out-of-range
     * radii throw and give null, just as in blurBitmap.
     */
    fun renderscriptBlur(raw: Bitmap, progress: Float): Bitmap? {
        try {
            return Toolkit.blur(raw, progress.toInt())
        }catch (e: Exception){
            e.printStackTrace()
        }
        return null
    }

    /**
     * Writes a fixed text banner to the info log, one line per entry, with the current calendar
     * year filled in.
     */
    fun printLogo(){
        var list = listOf<String>("                                                             * * * * * * * * * * * * * * * * * * * * * *",
            "                                                             *                                         *",
            "                                                             *   ██╗     ██╗██╗  ██╗██╗  ██╗ ██████╗   *",
            "                                                             *   ██║     ██║██║  ██║██║ ██╔╝██╔════╝   *",
            "                                                             *   ██║     ██║███████║█████╔╝ ██║  ███╗  *",
            "                                                             *   ██║     ██║██╔══██║██╔═██╗ ██║   ██║  *",
            "                                                             *   ███████╗██║██║  ██║██║  ██╗╚██████╔╝  *",
            "                                                             *   ╚══════╝╚═╝╚═╝  ╚═╝╚═╝  ╚═╝ ╚═════╝   *",
            "                                                             *                                         *",
            "              ``hNmm.`                                       * * * * * * * * * * * * * * * * * * * * * *",
            "           `.hNo/--dd..                                      *                                         *",
            "           sNmdo///.-dh--                 ---------`         *         version 17.2.5 (7010436)        *",
            "           sNs/+ooo::.:Nh             :::/hhhhhhhhho:`       *                © "+Calendar.getInstance()[Calendar.YEAR]+" GALTEREN             *",
            "           sNs/+oooss/+dh+++++++++++++yyyy---:///:-yN:       *            ALL RIGHTS RESERVED          *",
            "           sNs/+osshhddyyhhyysyyyhddNNo+-:///+ooo/-yN:       *                                         *",
            "           sNs/osddmdss++/::---:::/+osyyssysooo+/oymN:       * * * * * * * * * * * * * * * * * * * * * *",
            "           sNs/+odd++::-------------:://yydhsso+:sNs:`                          ",
            "           sNy++/++----------...--------//hhyymdho:.               `:yyyyyyy.`  ",
            "           sNs+++//----:::-.......--------//+sNy-.                -hs/+++/++hh` ",
            "           sNyoooo+//-:mmmy-......--------::/oNs                  :Ny-oh/.shmm-.",
            "           sNhsoooo++/+mNMMmy:-...----..//-:/oNs                `./ms----:--::dm",
            "           sNhsoo++:::::/mmmdd+.----..::Nm-:/oNs                -mh::-::ym+:--mN",
            "           sNyooo::-.....--:::--------hhdh-:/sNs                -Nh---ohhhhh:-mN",
            "           sNhs++..++++--..-----/+oooooo---:+sNs                -Nh----.....+oyy",
            "           sNhy/:..ssdh......---ymMMMMMM..--oyNs              `++yo------.--dN` ",
            "           :oyd+/----+++++++/:::ymMMMMss...:dyo:             ooys::-------osoo` ",
            "             yNys/:....++osdhyyydmNMMM-...osNy           osssss////::-----hN-   ",
            "             -:hmso--.....:+oooooooo+/..++md:-       +yyyssss////////:::sh+:`   ",
            "               --dmys::----...........oomd--     /hhhsooo/////////////sd+-`     ",
            "                 ..mNmdss+/:::-.-:+ohdNNyydddddddhssso+/////////////smo.`       ",
            "                   ```-NNNNNNNNmNNNNysssooooooooooooooooooo/////oNNNs``         ",)
        list.forEach { line ->
            Log.i("GALTEREN Android",line)
        }
    }

}
