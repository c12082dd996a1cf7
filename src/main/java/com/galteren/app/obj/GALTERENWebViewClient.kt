/*
 * Serves a WebView's requests for any host containing galteren.com, either from files in
 * AppController.dataFilesDir or by fetching them over OkHttp. When loadAsset is true, loadAssets
 * maps page paths on galteren.com to theme-specific HTML files, and serves local.galteren.com
 * paths from the same directory only after resolveDataFile confirms they stay inside it. When
 * loadAsset is false and AppController.sessionId is non-empty, the request path is appended to
 * sessionId and fetched. Both shouldInterceptRequest overloads follow this same path. A crashed
 * render process is logged, its WebView is removed and destroyed, and the open recreate hook lets
 * a subclass rebuild it.
 */
package com.galteren.app.obj

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galteren.app.AppController
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request

open class GALTERENWebViewClient(val context: Context, val loadAsset: Boolean = true) : WebViewClient() {

    /**
     * Looks up the MIME type from the URL's extension, for example "/js/a.png" gives "png" and
     * then "image/png". An unknown or missing extension makes the lookup return null, so the !!
     * throws, the catch swallows it, and "" is returned.
     */
    private fun getMimeType (url: String):String{
        val ext = MimeTypeMap.getFileExtensionFromUrl(url);
        try {
            if (ext != null)return MimeTypeMap.getSingleton ().getMimeTypeFromExtension (ext)!!
        }catch(_: Exception){}
        return ""
    }

    private fun loadAssets(uri:Uri):WebResourceResponse?{
        // Only the exact host galteren.com is mapped here; other hosts that merely contain
        // galteren.com reach the final return null.
        if(uri.host == "galteren.com"){
            var fileName = ""
            var name = ""
            val path = uri.path?:return null
            // Paths are matched by prefix and the first match wins, so "/thread/123" and "/shareX"
            // also match. An unmatched path leaves both strings empty.
            when{
                path.startsWith("/app/login") -> {
                    fileName = "login.html"; name = "登入"
                }
                path.startsWith("/share") -> {
                    // Every themed branch picks the light file only when AppController.theme is
                    // exactly "light"; any other value gets the default file.
                    fileName = if(AppController.theme == "light") "share_light.html" else "share.html"; name = "分享主題"
                }
                path.startsWith("/create_post") -> {
                    fileName = "create_post_info.html"; name = "發表／回覆"
                }
                path.startsWith("/preview") -> {
                    fileName = if(AppController.theme == "light") "preview_light.html" else "preview.html"; name = "預覽主題"
                }
                path.startsWith("/thread") -> {
                    fileName = if(AppController.theme == "light") "post_light.html" else "post.html"; name = "觀看主題"
                }
                path.startsWith("/view_quote") -> {
                    fileName = "post_quote.html"; name = "引用回覆"
                }
                path.startsWith("/quote") -> {
                    fileName = if(AppController.theme == "light") "quote_light.html" else "quote.html"; name = "引用主題"
                }
            }
            // fileName and name are always set together, so this only catches a path that matched
            // no branch. Returning null lets the WebView load the URL itself.
            if (fileName.isEmpty() && name.isEmpty())return null
            var inputStream:FileInputStream? = null
            if (fileName.isNotEmpty()){
                // The file must already exist in dataFilesDir; a missing file leaves the stream
                // null and leads to the toast below.
                inputStream = if(java.io.File(AppController.dataFilesDir, fileName).exists()) FileInputStream(File(AppController.dataFilesDir, fileName)) else null
            }
            if (inputStream == null){
                // name is the label shown in the toast so the user knows which page file is
                // missing.
                toast("找不到${name}檔案，請重新安裝應用程式")
                return null
            }
            // The open stream is handed to the WebView, which reads it as the response body.
            return WebResourceResponse("text/html", "utf-8", inputStream)
        }else if(uri.host == "local.galteren.com"){
            val headers = HashMap<String,String>()
            // The wildcard CORS header lets pages from other origins fetch these local files.
            headers["Access-Control-Allow-Origin"] = "*"
            // Removing "../" is a first filter; resolveDataFile then does the real containment
            // check. For example "/a/../b.js" becomes "//a/b.js", and File treats the doubled
            // slash as one.
            val url = "/${uri.path}".replace("../", "")
            val file = resolveDataFile(url)
            if(file != null && file.exists()) {
                val inputStream = FileInputStream(file)
                // The MIME type comes from the request path's extension, with a 200 status and the
                // CORS headers attached.
                return WebResourceResponse(getMimeType(uri.path!!),"utf-8",200,"OK", headers,inputStream)
            }
        }

        return null
    }

    /**
     * Canonicalizes both the data directory and the target so that ".." segments and symlinks are
     * resolved before comparing. Adding a trailing separator to the prefix stops a sibling such as
     * "files2" from passing as inside "files". Any error, such as an IOException from
     * canonicalization, yields null.
     */
    private fun resolveDataFile(path: String): File? {
        return try {
            val base = File(AppController.dataFilesDir, "").canonicalFile
            val file = File(AppController.dataFilesDir, path).canonicalFile
            val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
            if (file.path.startsWith(prefix)) file else null
        } catch (_: Exception) {
            null
        }
    }

    private fun toast(s:String){
        com.galteren.app.toast(context, s)
    }

    /**
     * Returning true keeps the app process alive, but the dead WebView can't be reused, so it is
     * detached and destroyed. Only the app's own WebView subclass is handled. If the parent is
     * null, the cast throws, the catch swallows it, and recreate is not called.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        AppController.crashlytics?.recordException(Throwable("Viewpost WebView Crashed"))
        try {
            if(view is com.galteren.app.views.WebView) {
                val parent = view.parent as ViewGroup
                parent.removeView(view)
                view.destroy()
                recreate()
            }
        } catch (ex: Exception) {}

        return true // true = our app won't crash, return false = our app will crash
    }

    /**
     * By default this only logs. Subclasses override it to build a replacement view after
     * onRenderProcessGone has removed the old one.
     */
    open fun recreate(){
        AppController.crashlytics?.log("Viewpost WebView Recreated")
    }

    /**Fetch assets from galteren.com**/
    @SuppressLint("NewApi")
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // contains() matches galteren.com and every subdomain, such as local.galteren.com.
        if(request.url?.host?.contains("galteren.com") == true) {
            if (loadAsset) {
                return loadAssets(request.url)
            } else if (AppController.sessionId.isNotEmpty()) {
                val path = request.url.path ?: ""
                val req = Request.Builder()
                    .url(AppController.sessionId + path)
                    .build()
                // A new client is built for each request and limited to the cleartext connection
                // spec. Any IOException returns null, so the WebView falls back to loading the URL
                // itself.
                val res = try { OkHttpClient.Builder()
                    .connectionSpecs(listOf(ConnectionSpec.CLEARTEXT))
                    .build()
                    .newCall(req).execute() } catch (_: IOException) { return null }
                // The body is streamed as is, with the type guessed from the path extension rather
                // than from the response headers.
                return WebResourceResponse(
                    getMimeType(path),
                    "utf-8",
                    res.body?.byteStream()
                )
            }
        }
        // This path is reached for other hosts, or when loadAsset is false and sessionId is empty.
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * WebView versions that predate the WebResourceRequest overload call this string form instead;
     * it applies the same routing to the parsed URL.
     */
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        val uri = Uri.parse(url)
        if(uri?.host?.contains("galteren.com") == true) {
            if (loadAsset){
                return loadAssets(uri)
            }
            else if (AppController.sessionId.isNotEmpty()) {
                val path = uri.path ?: ""
                val req = Request.Builder()
                    .url(AppController.sessionId + path)
                    .build()
                val res = try { OkHttpClient.Builder()
                    .connectionSpecs(listOf(ConnectionSpec.CLEARTEXT))
                    .build()
                    .newCall(req).execute() } catch (_: IOException) { return null }
                return WebResourceResponse(getMimeType(path), "utf-8", res.body?.byteStream())
            }
        }
        return super.shouldInterceptRequest(view, url)
    }
}
