package com.galteren.app.utils

import android.app.Activity
import android.content.Context
import com.galteren.app.AppController
import com.galteren.app.Utils
import com.galteren.app.isCaptchaPage
import com.galteren.app.obj.json.GeneralJson
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.http.conn.ConnectTimeoutException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.SocketTimeoutException

/**
 * The app's HTTP client for the forum API and plain downloads. Every call blocks, so callers run
 * it off the main thread. Calls share the OkHttpClient AppController builds (its cookie jar and
 * UserAgentInterceptor). Authenticated calls of a signed-in member are signed like
 * SystemPropertyApi signs system/property (X-LI-USER, X-LI-DIGEST, X-LI-REQUEST-TIME, X-LI-PLUS);
 * every API request carries the device headers.
 *
 * A failed request never throws: the text calls return, and the parsing calls parse, an error
 * response in the API's own shape (success 0, error_code, error_message): the HTTP status (2012
 * for a challenge page), 27015 for a timeout, 27020 for any other failure.
 */
object NetworkClient {

    /** Reports a download's progress after each block written; totalBytes is -1 when unknown. */
    fun interface DownloadProgressListener {
        fun onProgress(totalBytes: Long, downloadedBytes: Long)
    }

    val instance: NetworkClient
        get() = this

    private val gson = Gson()

    private val fallbackClient: OkHttpClient by lazy {
        OkHttpClient.Builder().apply { AppController.cookieJar?.let { cookieJar(it) } }.build()
    }

    /** The shared client; url is the address it is wanted for (all hosts share one client). */
    fun buildHttpClient(url: String): OkHttpClient = AppController.okHttpClient ?: fallbackClient

    /** A request to url with the app's User-Agent and the device headers. */
    fun buildRequest(url: String): Request.Builder = Request.Builder()
        .url(url)
        .header("User-Agent", Utils.USER_AGENT)
        .header("X-LI-DEVICE", AppSettings.getString2("SHA1UUID", AppSettings.getString2("UUID", "")))
        .header("X-LI-DEVICE-TYPE", "android")

    fun <T> fetchAs(url: String, auth: Boolean, clazz: Class<T>, context: Context?): T =
        parse(execute(get(url, auth, false)), clazz, url, context)

    fun <T> postAndParse(url: String, post: Map<String, String?>?, auth: Boolean, clazz: Class<T>, context: Context?): T =
        parse(execute(post(url, post, auth)), clazz, url, context)

    /** The response text; noCache asks the server and proxies for a fresh answer. */
    fun fetchText(url: String, auth: Boolean, noCache: Boolean = false): String = execute(get(url, auth, noCache))

    fun postText(url: String, post: Map<String, String?>?, auth: Boolean): String = execute(post(url, post, auth))

    /** Signs out the member this device is signed in as. */
    fun logout(): GeneralJson =
        postAndParse(Utils.API_URL + "auth/logout", null, true, GeneralJson::class.java, null)

    /** Signs out the given member with their token, without the stored session (passcode wipe). */
    fun logout(userId: String?, apiToken: String?, fcmToken: String?): GeneralJson =
        postAndParse(
            Utils.API_URL + "auth/logout",
            mapOf("user_id" to userId, "token" to apiToken, "fcm_token" to fcmToken),
            false, GeneralJson::class.java, null
        )

    /** A page script's own GET request: the body, or null when it fails. */
    fun getWithHeaders(url: String, headers: HashMap<String, String>): String? =
        plain(Request.Builder().url(url).get(), headers)

    /** A page script's own POST request with its form fields: the response body, or null when it fails. */
    fun postWithHeaders(url: String, headers: HashMap<String, String>, post: JSONObject?): String? =
        plain(Request.Builder().url(url).post(FormBody.Builder().apply { post?.keys()?.forEach { add(it, post.getString(it)) } }.build()), headers)

    /** Saves url into file; returns the HTTP status, or -1 when the request fails. */
    fun downloadFile(file: File, url: String, listener: DownloadProgressListener?): Int {
        return try {
            buildHttpClient(url).newCall(Request.Builder().url(url).build()).execute().use { res ->
                val body = res.body
                if (!res.isSuccessful || body == null) return res.code
                val total = body.contentLength()
                body.byteStream().use { input ->
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            listener?.onProgress(total, done)
                        }
                    }
                }
                res.code
            }
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    private fun get(url: String, auth: Boolean, noCache: Boolean): Request {
        val builder = buildRequest(url).get()
        if (noCache) builder.header("Cache-Control", "no-cache")
        if (auth) sign(builder, "get", url, "")
        return builder.build()
    }

    private fun post(url: String, post: Map<String, String?>?, auth: Boolean): Request {
        val form = FormBody.Builder()
        var params = ""
        // Null values are left out. params repeats the fields URL-encoded, as the digest signs them.
        post?.forEach { (key, value) ->
            if (value != null) {
                form.add(key, value)
                params += (if (params.isEmpty()) "" else "&") + key + "=" + Utils.URLEncode(value)
            }
        }
        val builder = buildRequest(url).post(form.build())
        if (auth) sign(builder, "post", url, params)
        return builder.build()
    }

    /** Adds the signed member headers; a guest's request goes unsigned. */
    private fun sign(builder: Request.Builder, method: String, url: String, params: String) {
        if (!Utils.isUser()) return
        val prefs = AppSettings.getPrefs()
        val userId = prefs.getString("user_id", "") ?: ""
        val time = Utils.getTimeNow().toString()
        builder
            .header("X-LI-PLUS", Utils.getPlusDigest((if (AppSettings.isPlusUser()) "1" else "0") + "#" + userId + "#" + time))
            .header("X-LI-USER", userId)
            .header("X-LI-DIGEST", Utils.getDigest(method + "$" + url + "$" + params + "$" + prefs.getString("user_token", "") + "$" + time))
            .header("X-LI-REQUEST-TIME", time)
    }

    private fun execute(request: Request): String {
        return try {
            buildHttpClient(request.url.toString()).newCall(request).execute().use { res ->
                val text = res.body?.string() ?: ""
                if (res.isSuccessful) {
                    text
                } else {
                    val isCaptcha = text.isCaptchaPage()
                    errorJson(if (isCaptcha) 2012 else res.code, "${if (isCaptcha) "請完成認證以繼續" else "線已斷"} (${res.code})")
                }
            }
        } catch (e: SocketTimeoutException) {
            errorJson(27015, "連線逾時")
        } catch (e: ConnectTimeoutException) {
            errorJson(27015, "連線逾時")
        } catch (e: Exception) {
            e.printStackTrace()
            AppController.crashlytics?.recordException(e)
            errorJson(27020, e.message ?: e.toString())
        }
    }

    /**
     * Parses text into clazz. With a context, an auth error (995/1000) brings up the sign-in
     * error dialog and a challenge (2012) the challenge screen.
     */
    private fun <T> parse(text: String, clazz: Class<T>, url: String, context: Context?): T {
        val json = try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            JsonParser.parseString(errorJson(27020, "回應格式錯誤")).asJsonObject
        }
        val success = json.get("success")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
        if (success != 1 && context != null) {
            when (json.get("error_code")?.takeIf { it.isJsonPrimitive }?.asInt) {
                995, 1000 -> if (context is Activity) Utils.popAuthorizationError(context, url)
                2012 -> Utils.promptRecaptraWebView(context, url)
            }
        }
        return gson.fromJson(json, clazz)
    }

    private fun plain(builder: Request.Builder, headers: HashMap<String, String>): String? {
        headers.forEach { (key, value) -> builder.header(key, value) }
        return try {
            val request = builder.build()
            // A page script (or any frame in it) picks the address: only the forum's own hosts are asked
            if (request.url.host != Utils.API_URL.toHttpUrl().host && request.url.host != Utils.getWebBaseUrl().toHttpUrl().host) return null
            buildHttpClient(request.url.toString()).newCall(request).execute().use { res ->
                if (res.isSuccessful) res.body?.string() else null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun errorJson(code: Int, message: String): String = JsonObject().apply {
        addProperty("success", 0)
        addProperty("server_time", 0)
        addProperty("error_code", code)
        addProperty("error_message", message)
    }.toString()
}
