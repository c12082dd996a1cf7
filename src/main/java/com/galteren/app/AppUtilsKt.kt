/*
 * Provides app-wide Android helpers for link routing, Custom Tabs launching, intent building, view
 * and theme tweaks, keyboard, toast and coroutine shortcuts, and URI parsing of thread, page, post
 * and video values. Link handling runs through shouldOverrideUrl, which classifies a URI with
 * isInternalLink, isShortLinkUrl and the Uri getters. It then opens a thread fragment on the
 * MasterActivity or passes the URL to openUrl. openUrl reads AppSettings to choose between a plain
 * VIEW intent and a Custom Tab from a provider found by queryCustomTabPackages. The plain
 * functions and aliases at the end only forward to the extensions and keep no state.
 */
package com.galteren.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment

import com.galteren.app.activity.FullScreenGameActivity
import com.galteren.app.activity.ThreadPageFragment
import com.galteren.app.activity.ThreadPageFragment2
import com.galteren.app.fragment.WebViewFragment
import com.galteren.app.fragment.WebViewFragment3
import com.galteren.app.utils.AppSettings

import java.io.Serializable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

fun Uri.isShortLinkUrl():Boolean{

    val regex = Regex("^(http|https):\\/\\/short\\.example\\/(.+)")

    return regex.find(this.toString()) != null

}

fun Uri.isInternalLink(): Boolean {


    // Splits on the number of path segments, so a thread path such as /thread/123 takes the first
    // branch. host!! requires the URI to have a host; a URI without one throws
    // NullPointerException here.
    if ( pathSegments.size > 1 ) {

        if (host!!.contains("") || host!!.contains("") ||
            host!! == "" && (pathSegments[0] == "" || pathSegments[0] == "thread")) {

            return true

        } else {
            // External Link

            return false
        }


    } else {

        if ( host!!.contains("") || host!!.contains("")) {

            return true

        } else {
            // External Link

            return false
        }

    }


}

/**
 * Copies only the top-level keys. Each value is read with getString, so a key whose value cannot
 * be read that way throws JSONException and aborts the whole conversion.
 */
fun JSONObject.jsonToMap(): HashMap<String, String> {
    val map = HashMap<String, String>()
    val keys = this.keys()

    while (keys.hasNext()) {
        val key = keys.next()
        val value = this.getString(key)
        map[key] = value
    }

    return map
}



/**
 * Opens a URL outside the WebView, either as a plain VIEW intent or as a Custom Tab. Optional
 * headers are attached to the Custom Tab intent only. A null context takes the plain path, where
 * the safe calls make it a silent no-op.
 */
fun openUrl(context: Context?, url: String, headers: HashMap<String, String>? = null) {

    var urlNew = url

    Utils.log("external Link -> ${AppSettings.getBoolean2("setting_external_link", true)}")

    // "https://xxxxx"
    val urlRegex = Regex("^https?://.+")

    if (!urlNew.matches(urlRegex)) {
        urlNew = "https://$urlNew"
    }

    // When the external-link setting is off or there is no context, a plain VIEW intent is used.
    // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
    if ( !AppSettings.getBoolean2("setting_external_link", true) || context == null) {

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlNew))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(intent)

        } catch (ex: ActivityNotFoundException) {

            // Falls back to a chooser when no activity directly handles the VIEW intent.
            val i = Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(urlNew)), "")
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(i)

        }

        return
    }


    try {


        // Check for a valid custom tab provider
        val customTabsPackages = context.queryCustomTabPackages()

        // Prefers the provider saved in setting_custom_tab_provider, but only if it is still among
        // the installed Custom Tab packages. Otherwise the first package found is used.
        if (customTabsPackages.isNotEmpty()) {

            val defaultCustomTab = AppSettings.getPreferences().getString("setting_custom_tab_provider", "")
            var validTabProvider = customTabsPackages[0].activityInfo.packageName

            val validTabProviderList = ArrayList<String>()

            customTabsPackages.forEach {
                validTabProviderList.add(it.activityInfo.packageName)
            }

            if (defaultCustomTab!!.isNotEmpty() && validTabProviderList.indexOf(defaultCustomTab) >= 0) {

                validTabProvider = defaultCustomTab
            }


            val builder = CustomTabsIntent.Builder(null)
                .setToolbarColor(context.resources.getColor(R.color.colorPrimary))
                .setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left)
                .setExitAnimations(context, R.anim.slide_in_left, R.anim.slide_out_right)
                .addDefaultShareMenuItem()
                .setShowTitle(true)

            val customTabsIntent = builder.build()

            // Headers travel as a Bundle under the browser-headers extra. An empty map adds
            // nothing.
            if (headers != null && headers.isNotEmpty()) {
                val bundle = Bundle()
                for ((key, value) in headers) {
                    bundle.putString(key, value)
                }

                customTabsIntent.intent.putExtra(
                    "com.android.browser.headers",
                    bundle
                )
            }

            // Setting the package pins the Custom Tab to the chosen provider instead of letting
            // the system pick a browser.
            customTabsIntent.intent.`package` = validTabProvider
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            customTabsIntent.launchUrl(context, Uri.parse(urlNew))

        } else {

            // With no Custom Tab provider installed, the user gets a chooser of any app that can
            // view the URL.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlNew))
            val chooser = Intent.createChooser(intent, "")
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)

        }

    } catch (ex: Exception) {

        // Any failure in the Custom Tab path, such as a missing color or no activity for the tab,
        // falls back to a plain VIEW intent and then to a chooser, as in the first branch.
        ex.printStackTrace()

        try {

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlNew))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)

        } catch (ex: ActivityNotFoundException) {

            val i = Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(urlNew)), "")
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)

        }

    }

}

/**
 * Returns the browsable http VIEW handlers whose package also resolves the Custom Tabs service
 * action. The result is empty when no browser supports Custom Tabs, and openUrl then uses a
 * chooser.
 */
fun Context.queryCustomTabPackages(): List<ResolveInfo> {

    val activityIntent = Intent()
        .setAction(Intent.ACTION_VIEW)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .setData(Uri.fromParts("http", "", null))

    // Get all apps that can handle VIEW intents.
    val packageManager = packageManager
    val resolvedActivityList = packageManager.queryIntentActivities(activityIntent, 0)

    val customTabPackages = ArrayList<ResolveInfo>()

    for (info in resolvedActivityList) {

        val serviceIntent = Intent()
            .setAction("android.support.customtabs.action.CustomTabsService")
            .setPackage(info.activityInfo.packageName)

        // Check if this package also resolves the Custom Tabs service.
        if (packageManager.resolveService(serviceIntent, 0) != null) {
            customTabPackages.add(info)
        }
    }

    return customTabPackages
}

fun String.clearMatches(): String {

    return Regex("", RegexOption.IGNORE_CASE).replace(
        this,
        ""
    )
}

/**
 * Uses a 25 ms one-shot with amplitude 10 on API 26 and later. Older devices use the deprecated
 * duration-only vibrate call.
 */
fun Vibrator.vibrateShort() {

    val d = 25L

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        this.vibrate(VibrationEffect.createOneShot(d, 10))
    } else {
        this.vibrate(d)
    }

}

/**
 * Fills a nav item layout that contains nav_label and nav_image. An empty label hides the
 * TextView. isHighColor tints the icon theme_yellow; otherwise the icon and label use the _light
 * color resources when Utils.getUsingTheme() returns 42, and the regular ones for any other value.
 */
fun View.setNavItem(imageRes: Int? = null, label: String = "", isHighColor: Boolean = false) {

    val labelTV = this.findViewById<TextView>(R.id.nav_label)
    val imageIV = this.findViewById<ImageView>(R.id.nav_image)

    if (imageRes != null) {

        imageIV.setImageResource(imageRes)
    }

    // The label view is optional in the layout, so the null check skips it when the id is absent.
    if (labelTV != null) {

        if (label.isNotEmpty()) {
            labelTV.text = label
            labelTV.setTextColor(
                if (Utils.getUsingTheme() == 42) AppController.getColor(R.color.nav_drawer_text_light) else AppController.getColor(
                    R.color.nav_drawer_text
                )
            )
            labelTV.visibility = View.VISIBLE

        } else {
            labelTV.visibility = View.GONE

        }

    }

    if (imageIV != null) {
        if (isHighColor) {

            imageIV.setColorFilter(AppController.getColor(R.color.theme_yellow))

        } else {
            imageIV.setColorFilter(
                if (Utils.getUsingTheme() == 42)
                    AppController.getColor(R.color.nav_drawer_icon_tint_light) else
                    AppController.getColor(R.color.nav_drawer_icon_tint)
            )
        }
    }

}

fun View.setNavIconColor(iconColor: Int) {
    val imageIV = this.findViewById<ImageView>(R.id.nav_image)

    imageIV.setColorFilter(iconColor)
}

/**
 * Shares plain text through a system chooser. Returns false only when ActivityNotFoundException is
 * thrown; other exceptions propagate to the caller.
 */
fun Context.shareText(
    text: String,
    subject: String = "",
    chooserTitle: String? = null
): Boolean {
    return try {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text)
        this.startActivity(Intent.createChooser(sharingIntent, chooserTitle))
        true
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
        false
    }
}


/**
 * Decides how a WebView navigation is handled. It returns false only for a null URI, letting the
 * WebView load nothing special; every other path returns true after handling the link itself.
 */
fun WebViewClient.shouldOverrideUrl(mActivity: MasterActivity, uri: Uri?): Boolean {

    if (uri == null) return false

    // Any scheme other than http or https is consumed with true and is not opened anywhere.
    if (uri.scheme == "") {
        return true
    } else if ( uri.scheme != "http" && uri.scheme != "https") {

        return true
    }

    if (uri.isInternalLink() || uri.isShortLinkUrl()) {

        // Internal Link
        try {
            // These defaults stay in effect when the short link cannot be resolved, when
            // solveShorternLink returns null, or when its flag is not 0, 1 or 2.
            var threadId = 0
            var pageNum = 1
            var postNum = 0

            val parameter: String = uri.query ?: ""

            if (uri.host!! == "" && uri.pathSegments.size == 1) {

                // Shorter URL
                if (uri.path != null && uri.pathSegments.size >= 1) {

                    val shorternLinkId = uri.path!!.substring(1)

                    // Ids in this list are opened with openUrl instead of being resolved to a
                    // thread. The comparison is case-insensitive, so "/FB" matches "fb".
                    when (shorternLinkId.lowercase()) {
                        "twitter", "android", "fb", "ig", "tg", "ios", "mewe", "instagram", "facebook" -> {

                            // Special Link
                            openUrl(mActivity, uri.toString())
                            return true
                        }

                        else -> {

                            val shorternLinkEntity = Utils.solveShorternLink(shorternLinkId)

                            if (shorternLinkEntity != null) {

                                if (shorternLinkEntity.flag == 0) {

                                    // Basic link without post number
                                    threadId = shorternLinkEntity.baseValue
                                    pageNum = 1
                                    postNum = -1

                                } else if (shorternLinkEntity.flag == 1) {

                                    // Basic link with page number
                                    threadId = shorternLinkEntity.baseValue
                                    pageNum = shorternLinkEntity.suffix
                                    postNum = -1

                                } else if (shorternLinkEntity.flag == 2) {
                                    // Detail Link with post number
                                    threadId = shorternLinkEntity.baseValue
                                    // Derives the page from the post number. For example, suffix
                                    // 60 gives floor(60 / 25) + 1 = 3, and suffix 24 gives page 1.
                                    pageNum = Math.floor(shorternLinkEntity.suffix.toDouble() / 25).toInt() + 1
                                    postNum = shorternLinkEntity.suffix

                                }
                            }
                        }
                    }
                }

            } else {

                // Reads the regular thread URL. getThreadId throws when segment 1 is missing or is
                // not a number, and the catch below then opens the link with openUrl.
                threadId = uri.getThreadId()
                pageNum = uri.getPageNumber()
                postNum = uri.getPostNumber()
            }


            // Viewpager
            if (AppSettings.getBoolean2("setting_viewpager", false)) {

                 val fragment = ThreadPageFragment2.newInstance(
                    threadId,
                    pageNum,
                    postNum,
                    queryString = parameter
                )

                mActivity.transitionFromTop(fragment)

            } else {

                 val fragment = ThreadPageFragment.newInstance(
                    threadId,
                    pageNum,
                    postNum,
                    queryString = parameter
                )

                mActivity.transitionFromTop(fragment)

            }

        } catch (e: Exception) {
            // Fallback
            openUrl(mActivity, uri.toString())
        }



    } else if (uri.host!!.contains("")) {

        // Opens the link in an in-app WebViewFragment3. A failure shows a toast instead of opening
        // a browser.
        try {
            val link = uri.toString()
            val fragment = WebViewFragment3.create(link, "")
            mActivity.transitionFromTop(fragment)

        } catch (e: Exception) {

            mActivity.showToastSafely("出現錯誤 (Campaign)\n若情況持續，請聯絡我們")
            e.printStackTrace()
        }

    } else if (uri.host!!.contains("")) {

        try {
            // Starts FullScreenGameActivity with no extras; the URI itself is not passed on.
            val intent = createIntent(mActivity, FullScreenGameActivity::class.java)

            mActivity.startActivity(intent)

        } catch (e: Exception) {

            e.printStackTrace()
        }

    } else if (uri.host!!.contains("youtube.com") || uri.host!!.contains("")) {


        // When no video id is found, getVideoId returns "" and the link goes through openUrl.
        // Otherwise Utils.openUrlExternally receives the original URI.
        val id = uri.getVideoId()
        val timeOffsetSeconds = uri.getTimeOffsetSeconds()

        if ( id == "" ) {
            openUrl(mActivity, uri.toString())
        } else {
            // Open on youtube external browser
            Utils.openUrlExternally(mActivity, uri)
        }

    } else {
        // External Link
        openUrl(mActivity, uri.toString())
    }

    return true
}

/**
 * Counts Wi-Fi, Ethernet and WiMAX as a Wi-Fi network. With no active network, networkInfo is null
 * and the result is false.
 */
@Suppress("DEPRECATION")
fun Activity.isWifiNetwork(): Boolean {
    val connManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val networkInfo = connManager.activeNetworkInfo

    return networkInfo?.type == ConnectivityManager.TYPE_WIFI || networkInfo?.type == ConnectivityManager.TYPE_ETHERNET || networkInfo?.type == ConnectivityManager.TYPE_WIMAX

}

/**
 * Needs a focused view; without one, nothing is requested and false is returned.
 */
fun Activity.showKeyboard(): Boolean {

    if (this.currentFocus != null) {

        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        return imm.showSoftInput(this.currentFocus, 0)

    }

    return false
}

/**
 * Truncates toward zero. For example, 14 sp at scaledDensity 2.625 gives 36.75, which becomes 36
 * px.
 */
fun Context.spToPx(sp: Int): Int {
    return (sp * (this.resources.displayMetrics.scaledDensity)).toInt()
}


/**
 * Returns false when nothing has focus. Otherwise it returns the InputMethodManager result.
 */
fun Activity.hideKeyboard(): Boolean {

    val view = this.currentFocus

    if (view != null) {
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    return false
}

/**
 * Replaces double quotes with &quot; and drops every "<" and newline. For example, 'a"b<c\n'
 * becomes 'a&quot;bc'.
 */
fun String.escapeHtml(): String{

    return this.replace("\"", "&quot;").replace("<", "").replace(Regex("\n"), "")

}

fun String.toEditable(): Editable = Editable.Factory.getInstance().newEditable(this)

/**
 * Uses the compact flag on API 24 and later, and the single-argument legacy overload below that.
 */
fun String.fromHtml2(): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(
            this,
            Html.FROM_HTML_MODE_COMPACT
        )
    } else {
        Html.fromHtml(this)
    }
}

/**
 * Takes the extension from a URL through MimeTypeMap. For other strings it takes the text after
 * the last dot; with no dot, lastIndexOf is -1 and the whole string is used. For example,
 * "a/b.png" gives "image/png".
 */
fun String.getMimeType(): String {

    val extension: String? = if (this.startsWith("http")) {
        MimeTypeMap.getFileExtensionFromUrl(this)
    } else {
        this.substring(this.lastIndexOf(".")+1)
    }

    if (extension != null) {
        try {
            val mime = MimeTypeMap.getSingleton()
            val mimeType = mime.getMimeTypeFromExtension(extension)
            // An unknown extension yields null, so !! throws and the catch makes the function
            // return "".
            return mimeType!!
        } catch (ignored: Exception) {

        }
    }

    return ""
}

fun Context.showToast(content: String) {
    Toast.makeText(this, content, Toast.LENGTH_SHORT).show()
}

/**
 * Posts the toast to the main thread, so it can be called from a background thread. A null message
 * does nothing.
 */
fun Context.showToastSafely(msg: String?) {
    if (msg != null) {
        try {
            this.runOnUiThread2{  it.showToast(msg)}

        } catch (ignored: Exception) {
        }
    }
}

/**
 * Does nothing when the fragment has no context attached.
 */
fun Fragment.showFragmentToast(msg: String?) {
    if (msg != null) {
        try {
            this.context?.showToast(msg)
        } catch (ignored: Exception) {
        }

    }
}

/**
 * Counts encoded bytes, not characters: "é" has length 1 but a UTF-8 length of 2.
 */
fun String.utf8Length(): Int {
    return this.toByteArray(Charsets.UTF_8).size
}


/**
 * Looks for reCAPTCHA and challenge-page markers in the page source. Any one of them is enough to
 * return true.
 */
fun String.isCaptchaPage(): Boolean {

    return this.contains("https://www.google.com/recaptcha") ||
            this.contains("<meta name=\"li-custom-challenge\">") ||
            this.contains("cf-captcha-bookmark") ||
            this.contains("cf-browser-verification")
}


fun SharedPreferences.Editor.putEmptyString(key: String): SharedPreferences.Editor {
    this.putString(key, "")
    return this
}


/**
 * Builds an explicit intent for clazz. Each Pair becomes an extra, so a call looks like
 * createIntent(ctx, X::class.java, "id" to 5).
 */
fun createIntent(ctx: Context, clazz: Class<*>, vararg params: Pair<String, Any?>): Intent {
    val intent = Intent(ctx, clazz)
    if (params.isNotEmpty()) intent.putExtras(*params)
    return intent
}

/**
 * Branches are tested from top to bottom, so a value that is both Serializable and Parcelable is
 * stored as Serializable. A value that matches no branch is skipped with no error.
 */
private fun Intent.putExtras(vararg extras: Pair<String, Any?>) {
    for (extra in extras) {
        val value = extra.second
        val key = extra.first

        when (value) {
            // Casting null to Serializable? picks one putExtra overload; without the cast the call
            // would be ambiguous.
            null -> putExtra(key, null as Serializable?)
            is Int -> putExtra(key, value)
            is Long -> putExtra(key, value)
            is CharSequence -> putExtra(key, value)
            is String -> putExtra(key, value)
            is Float -> putExtra(key, value)
            is Double -> putExtra(key, value)
            is Char -> putExtra(key, value)
            is Short -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
            is Serializable -> putExtra(key, value)

            is Bundle -> putExtra(key, value)

            is Parcelable -> putExtra(key, value)

            is Array<*> -> when {
                value.isArrayOf<CharSequence>() -> putExtra(key, value as Serializable)
                value.isArrayOf<String>() -> putExtra(key, value as Serializable)
                value.isArrayOf<Parcelable>() -> putExtra(key, value as Serializable)
            }

            is IntArray -> putExtra(key, value)
            is LongArray -> putExtra(key, value)
            is FloatArray -> putExtra(key, value)
            is DoubleArray -> putExtra(key, value)
            is CharArray -> putExtra(key, value)
            is ShortArray -> putExtra(key, value)
            is BooleanArray -> putExtra(key, value)
        }
    }
}

// Resolves a theme attribute and returns its data value
fun Context.getColorFromAttr(
    attr: Int,
    typedValue: TypedValue = TypedValue(),
    resolveRefs: Boolean = true
): Int {
    // The Boolean result of resolveAttribute is ignored. If the attribute is not found, the
    // returned data is whatever the TypedValue already held, which is 0 for the default fresh
    // instance.
    this.theme.resolveAttribute(attr, typedValue, resolveRefs)
    return typedValue.data
}


/**
 * Creates a new main-dispatcher scope on every call. This scope is not tied to any lifecycle, and
 * the action runs asynchronously even when called from the main thread. The try/catch covers only
 * launching; exceptions thrown inside the action are not caught here.
 */
fun Context.runOnUiThread2(action: (Context) -> Unit) {
    try {
        CoroutineScope(Dispatchers.Main).launch {
            action(this@runOnUiThread2)
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }

}

/**
 * Truncates the result: 1.5 dp at density 3.0 gives 4.5, which becomes 4 px.
 */
fun Context.floatDpToPx(dp: Float): Int {
    return (dp * this.resources.displayMetrics.density).toInt()
}

fun Context.intDpToPx(dp: Int): Int {
    return (dp * this.resources.displayMetrics.density).toInt()
}

/**
 * Runs the action on the IO dispatcher in a fresh, unscoped coroutine. Only failures while
 * launching reach crashlytics, and only when it is non-null.
 */
fun launchIo(action: () -> Unit) {

    try {
        CoroutineScope(Dispatchers.IO).launch {
            action()
        }
    } catch (ex: Exception) {

        AppController.crashlytics?.recordException(ex)
    }

}

/**
 * Backslashes are escaped first so that the backslashes added before quotes are not doubled again.
 * For example, a"b\c becomes a\"b\\c.
 */
fun String.escapeJs(): String {
    return this.replace("\\", "\\\\")
        .replace("\"", "\\\"")
}

fun String.getQueryString(): String {

    return try {
        Uri.parse(this).query ?: ""
    } catch (ex: Exception) {
        ex.printStackTrace()
        ""
    }


}

/**
 * Tries path segment 3, then segment 2, then defaults to 1. For /thread/123/4 the segments are
 * [thread, 123, 4]: index 3 is out of range, so the result is 4. For /thread/123 the result is 1.
 */
fun Uri.getPageNumber(): Int {

    return try {
        pathSegments[3].toInt()

    } catch (ignore: Exception) {

        try {
            pathSegments[2].toInt()
        } catch (ignore: Exception) {
            1
        }
    }

}

/**
 * Reads the post query parameter; a missing or non-numeric value gives -1.
 */
fun Uri.getPostNumber(): Int {
    try {
        val str: String? = getQueryParameter("post")
        if (str != null) {
            return str.toInt()
        }
    } catch (ignored: Exception) {
    }
    return -1
}

/**
 * Because "" is the default, a missing key returns "" instead of null.
 */
fun SharedPreferences.getStringOrEmpty(key: String): String {
    return this.getString(key, "")!!
}


/**
 * Throws for a path shorter than two segments or with a non-numeric segment 1; shouldOverrideUrl
 * relies on its catch for that case.
 */
fun Uri.getThreadId(): Int {

    return pathSegments[1].toInt()
}

/**
 * Returns "" for an empty input. The result is null when the URL has no path segments; otherwise
 * the last segment is passed through clearMatches.
 */
fun String.getFileNameFromUrl(): String? {

    if (this.isEmpty()) {
        return ""
    }

    return Uri.parse(this).lastPathSegment?.clearMatches()
}


/**
 * Reads hour, minute and second parts with three regexes in turn. The hour and minute matches are
 * removed before the next search. Group values 1, 2 and 3 give 3600 + 120 + 3 = 3723. Any failure
 * leaves the offset at 0, because offset is assigned only at the end.
 */
fun Uri.getTimeOffsetSeconds(): Int {

    var offset = 0

    if ( this.queryParameterNames.contains("")) {

        try {
            var timeString = this.getQueryParameter("")!!

            var h = 0
            var m = 0
            var s = 0

            Regex("").find(timeString)?.let {
                h = it.groups[1]!!.value.toInt() * 3600
                timeString = timeString.replace(it.groups[0]!!.value, "")
            }

            Regex("").find(timeString)?.let {
                m = it.groups[1]!!.value.toInt() * 60
                timeString = timeString.replace(it.groups[0]!!.value, "")
            }

            Regex("").find(timeString)?.let {
                s = it.groups[1]!!.value.toInt()
            }

            offset = h + m + s


        } catch (ignore: Exception) {
        }
    }

    return offset

}

/**
 * Prefers the query parameter when it is present. Otherwise it uses the first path segment when
 * that segment is exactly 11 characters long, and falls back to "".
 */
fun Uri.getVideoId(): String? {

    return if (this.queryParameterNames.contains("")) {
        this.getQueryParameter("")

    } else if (this.pathSegments.size >= 1 && this.pathSegments[0].length == 11) {

        this.pathSegments[0]

    } else {

        ""
    }
}


/**
 * On API 23 and later it uses the overload that takes a theme, passing null. Older versions use
 * the deprecated single-argument call.
 */
fun Resources.getColorCompat(id: Int): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        getColor(id, null)
    else
        getColor(id)


fun Context.openReverseImageSearch(url: String, activity: MasterActivity? = null) {

    val providerList = mapOf<String, String>(
        "google" to "https://www.google.com/searchbyimage?sbisrc=undefined&image_url=%%URL%%&safe=off",
        "google_lens" to "https://lens.google.com/uploadbyurl?url=%%URL%%",
        "saucenao" to "https://saucenao.com/search.php?db=999&url=%%URL%%"
    )

    val defaultSearchProvider = AppSettings.getString2("setting_custom_rev_img_search_provider", "google")

    // The provider name comes from settings. A value that is not one of the three keys makes !!
    // throw NullPointerException.
    var searchUrl = providerList[defaultSearchProvider]!!

    // The image URL is URL-encoded before being put in the %%URL%% placeholder, so its own query
    // string stays inside one parameter.
    searchUrl = searchUrl.replace("%%URL%%", Utils.URLEncode(url))

    // Only Google Lens opens in an in-app WebViewFragment, and only when an activity is given.
    // Every other case goes through openUrl.
    if (defaultSearchProvider == "google_lens") {

        if (activity != null) {

            activity.showFragment(WebViewFragment.newInstance("", searchUrl))
            

        } else {

            openUrl(this, searchUrl)
        }

    } else {
        openUrl(this, searchUrl)
    }

}

fun LinearLayout.findView(id:Int): View {
    return this.findViewById<View>(id)

}

/**
 * Returns false when the downloads provider package cannot be queried. The DEFAULT and ENABLED
 * states both count as enabled.
 */
fun Context.isDownloadManagerEnabled(): Boolean {

    val state: Int

    try {
        state = this.packageManager.getApplicationEnabledSetting("com.android.providers.downloads")
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }

    return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
            state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
            state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
}

// The extension functions above in the plain-function form some callers use
@JvmName("clearMatchesOf") fun clearMatches(text: String): String = text.clearMatches()
@JvmName("vibrateShortOn") fun vibrateShort(vibrator: Vibrator) = vibrator.vibrateShort()
@JvmName("shouldOverrideUrlOf") fun shouldOverrideUrl(client: WebViewClient, mActivity: MasterActivity, uri: Uri?): Boolean = client.shouldOverrideUrl(mActivity, uri)
@JvmName("isWifiNetworkOf") fun isWifiNetwork(activity: Activity): Boolean = activity.isWifiNetwork()
@JvmName("hideKeyboardOn") fun hideKeyboard(activity: Activity): Boolean = activity.hideKeyboard()
@JvmName("floatDpToPxOn") fun floatDpToPx(context: Context, dp: Float): Int = context.floatDpToPx(dp)
@JvmName("intDpToPxOn") fun intDpToPx(context: Context, dp: Int): Int = context.intDpToPx(dp)
@JvmName("escapeHtmlOf") fun escapeHtml(text: String): String = text.escapeHtml()
@JvmName("escapeJsOf") fun escapeJs(text: String): String = text.escapeJs()
@JvmName("showToastOn") fun showToast(context: Context, content: String) = context.showToast(content)
@JvmName("showToastSafelyOn") fun showToastSafely(context: Context, msg: String?) = context.showToastSafely(msg)
@JvmName("showFragmentToastOn") fun showFragmentToast(fragment: Fragment, msg: String?) = fragment.showFragmentToast(msg)
@JvmName("runOnUiThread2On") fun runOnUiThread2(context: Context, action: (Context) -> Unit) = context.runOnUiThread2(action)
/**
 * This delegates to runOnUiThread2, so the action is posted asynchronously to the main dispatcher.
 */
@JvmName("runOnUiThreadWith") fun runOnUiThread(context: Context, action: (Context) -> Unit) = context.runOnUiThread2(action)
fun Context.runOnUiThread(action: (Context) -> Unit) = runOnUiThread2(action)
@JvmName("getTimeOffsetSecondsOf") fun getTimeOffsetSeconds(uri: Uri): Int = uri.getTimeOffsetSeconds()
@JvmName("getVideoIdOf") fun getVideoId(uri: Uri): String? = uri.getVideoId()
@JvmName("getColorCompatOf") fun getColorCompat(resources: Resources, id: Int): Int = resources.getColorCompat(id)
@JvmName("findViewIn") fun findView(layout: LinearLayout, id: Int): View = layout.findView(id)

// The same helpers under the names some callers use
fun Context.resolveThemeColor(attr: Int): Int = getColorFromAttr(attr)
/**
 * Returns the raw data of any theme attribute, not only colors, exactly like resolveThemeColor.
 */
fun Context.resolveThemeAttr(attr: Int): Int = getColorFromAttr(attr)
fun runInBackground(action: () -> Unit) = launchIo(action)
fun toDisplayText(text: String): Spanned = text.fromHtml2()
/**
 * Posts to the main thread through showToastSafely, unlike calling showToast directly.
 */
fun toast(context: Context, msg: String) = context.showToastSafely(msg)
fun Fragment.toast(msg: String) = showFragmentToast(msg)
fun openLink(context: Context?, url: String) = openUrl(context, url)
/**
 * Returns false when the context is null, as well as when no app can receive the share.
 */
fun shareLink(context: Context?, text: String): Boolean = context?.shareText(text) ?: false
