/*
 * Fetches the server's system property document and applies it to local state. loadSystemProperty
 * calls fetchPropertyJson, which posts to system/property with the stored asset version and
 * keyword filter in the query, a hashed activity log as form field l, and signed headers for
 * users. HTTP errors and caught exceptions are turned into PropertyJson bodies through Gson,
 * mostly from the companion's JSON templates. loadSystemProperty then writes the plus flag,
 * keyword filter, filter list and pub key back into AppSettings and AppController. loadSupportCode
 * is a separate fetch through NetworkClient.fetchAs.
 */
package com.galteren.app.api

import android.content.Context
import com.google.gson.Gson
import com.galteren.app.AppController
import com.galteren.app.Utils
import com.galteren.app.isCaptchaPage
import com.galteren.app.obj.json.PropertyJson
import com.galteren.app.obj.json.SupportCodeJson
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.HashUtils
import com.galteren.app.utils.NetworkClient
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.apache.http.conn.ConnectTimeoutException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLHandshakeException

class SystemPropertyApi {

	private fun fetchPropertyJson(): PropertyJson {
		val assetVer: Int = AppSettings.getInt2("asset_v", 0)
		val gherActivityLog: String? = Utils.getherActivityLog()
		// The hash is keyed with the stored Hypub value, which loadSystemProperty may replace from
		// config.pub, so the next fetch hashes with the new key.
		val hash: String? = HashUtils.hashSegment(AppSettings.getHypub(), gherActivityLog)
		Utils.log(
			"[SYS] SystemProperty(" + Utils.getAPI_URL() + ") " +
				".AssetVersion:" + assetVer +
				", .KeywordFilter:" + AppSettings.getKeywordFilter()
      )
		val prefs = AppSettings.getPrefs()
		val url: String = Utils.getAPI_URL() + "system/property?asset_v=" + assetVer +
			(if (AppSettings.getKeywordFilter().isEmpty()) "" else "&keyword_filter=${AppSettings.getKeywordFilter()}")
		return try {
			val builder: Request.Builder = NetworkClient.buildRequest(url)

			// One timestamp string feeds the plus digest, the main digest and X-LI-REQUEST-TIME,
			// so all three carry the same time.
			val s: String? = Utils.getTimeNow().toString()
			val urlParameter: HashMap<String, String?> = hashMapOf("l" to hash)
			var params = ""
			val formBuilder = FormBody.Builder()
			// Field l is sent only when the hash is non-empty. The URL-encoded copy in params is
			// built only for users because only the user digest reads it; a hash of ab12 gives
			// params "l=ab12".
			if (hash?.isNotEmpty() == true) {
				for ((key, value) in urlParameter) {
					if (Utils.isUser()) {
						if (params.isNotEmpty()) {
							params += "&"
						}
						params += "$key=${Utils.URLEncode(value.toString())}"
					}
					formBuilder.add(key, value.toString())
				}
			}
			// The request is a POST even when the form has no fields.
			builder.post(formBuilder.build())

			// Signed request headers for logged-in users
			if (Utils.isUser()) {
				// The plus digest joins plus flag, user id and timestamp with '#', e.g. "1#42#T".
				// The main digest joins "post", the full URL with query, params, the stored user
				// token and the timestamp with '$'.
				builder
					.header(
						"X-LI-PLUS",
						Utils.getPlusDigest(
							(if (AppSettings.isPlusUser()) "1" else "0") +
								"#" + prefs.getString("user_id", "") +
								"#" + s
                    )
                )
					.header("X-LI-USER", prefs.getString("user_id", "")!!)
					.header(
						"X-LI-DIGEST",
						Utils.getDigest(
							"post" + "$" + url + "$" + params + "$" + prefs.getString("user_token", "") + "$" + s.toString()
                    )
                )
					.header("X-LI-REQUEST-TIME", s.toString())
			}

			val request: Request = builder.build()
			val runCall: Call = NetworkClient.buildHttpClient(url).newCall(request)
			val executed: Response = runCall.execute()
			// A non-success body is checked for a captcha page. Captcha pages report error_code
			// 2012, while others report the HTTP code, so a 503 gives error_code 503 with "(503)"
			// appended to the message.
			if (executed.isSuccessful) {
				Gson().fromJson(executed.body!!.string(), PropertyJson::class.java)
			} else {
				val isCaptcha: Boolean = executed.body!!.string().isCaptchaPage()
				var errMsg = "{\n" +
					"    \"success\": 0,\n" +
					"    \"server_time\": 0,\n" +
					"    \"error_code\": ".plus(if (isCaptcha) 2012 else executed.code) + ",\n" +
					"    \"error_message\": " + "\"${if (isCaptcha) "請完成認證以繼續" else "線已斷"} (${executed.code})\"" + "\n" +
					"}"
				Gson().fromJson(errMsg, PropertyJson::class.java)
			}
		} catch (e: Exception) {
			AppController.crashlytics?.recordException(e)
			e.printStackTrace()
			// Timeouts map to 27015, SSL failures to a 27020 body carrying the exception message,
			// and anything else to the 27019 template.
			return when (e) {
				is SocketTimeoutException, is ConnectTimeoutException -> {
					Gson().fromJson(timeoutErrorTemplate, PropertyJson::class.java)
				}

				is SSLHandshakeException -> Gson().fromJson(
					genericErrorTemplate.replace("%RESP_MSG%", e.message!!), PropertyJson::class.java
				)

				else -> {
					var errorInfo: String = e.message ?: ""
					// The message is followed by one line per stack frame.
					if (e.stackTrace.isNotEmpty()) {
						errorInfo += "\n"
						for (i in e.stackTrace.indices) {
							errorInfo += "${e.stackTrace[i]}\n"
						}
					}
					return Gson().fromJson(
						systemPropertyErrorTemplate.replace("%RESP_MSG%", errorInfo), PropertyJson::class.java
					)
				}
			}
		}
	}

	fun loadSystemProperty(
		context: Context? = null,
		): PropertyJson {
		return try {
			val json: PropertyJson = fetchPropertyJson()
			// The plus flag comes from me on success. It is kept unchanged on a timeout (27015)
			// and cleared on any other failure or on a success without me.
			if (json.success == 1 && json.response.me != null) {
				AppSettings.edit2().putBoolean("is_plus_user", json.response.me!!.is_plus_user).apply()
			} else if (json.error_code != 27015) {
				AppSettings.edit2().putBoolean("is_plus_user", false).apply()
			}
			if (json.success == 1) {
				if (json.response.me != null) {
					val react: String = json.response.me!!.meta_data.keyword_filter
					Utils.log("new keyword filter hash received-> $react")
					AppSettings.saveKeywordFilter(react)
					Utils.log("applying local filter")
					val appController = AppController
					// The local topic filter is loaded first. It is replaced only by a non-empty
					// server list, which also invalidates the topic list filter.
					appController.items = Utils.loadLocalTopicFilter()
					if (json.response.keyword_filter_list != null && json.response.keyword_filter_list!!.isNotEmpty()) {
						Utils.log("new keyword filter list received")
						appController.items = ArrayList(json.response.keyword_filter_list!!)
						Utils.invalidateTopicListFilter()
					}
				}
				// A non-empty pub becomes the Hypub key used for the activity log hash.
				if (json.response.config.pub != null && json.response.config.pub!!.length > 0) {
					AppSettings.setHypub(json.response.config.pub!!)
				}
			}
			json
		} catch (e: IllegalStateException) {
			e.printStackTrace()
			Gson().fromJson(databaseErrorTemplate, PropertyJson::class.java)
		} catch (e: Exception) {
			e.printStackTrace()
			Gson().fromJson(systemPropertyErrorTemplate, PropertyJson::class.java)
		}
	}

	fun loadSupportCode(context: Context): SupportCodeJson {
		val url: String = Utils.getAPI_URL() + "system/support-code"
		// The result of fetchAs is cast straight to SupportCodeJson.
		return NetworkClient.fetchAs(url, true, SupportCodeJson::class.java, context) as SupportCodeJson
	}

	/**
	 * Every template sets success and server_time to 0. Callers replace %RESP_MSG% before parsing.
	 */
	companion object {
		private val systemPropertyErrorTemplate = "{\n" +
			"    \"success\": 0,\n" +
			"    \"server_time\": 0,\n" +
			"    \"error_code\": 27019,\n" +
			"    \"response_code\": %RESP_CODE%,\n" +
			"    \"response_msg\": \"%RESP_MSG%\",\n" +
			"    \"error_message\": \"連線 System Property 失敗\"\n" +
			"}"
		private val genericErrorTemplate = "{\n" +
			"    \"success\": 0,\n" +
			"    \"server_time\": 0,\n" +
			"    \"error_code\": 27020,\n" +
			"    \"error_message\": \"%RESP_MSG%\"\n" +
			"}"
		private val timeoutErrorTemplate = "{\n" +
			"    \"success\": 0,\n" +
			"    \"server_time\": 0,\n" +
			"    \"error_code\": 27015,\n" +
			"    \"error_message\": \"連線逾時\"\n" +
			"}"
		private val databaseErrorTemplate = "{\n" +
			"    \"success\": 0,\n" +
			"    \"server_time\": 0,\n" +
			"    \"error_code\": 30001,\n" +
			"    \"error_message\": \"資料庫錯誤，請清除資料或降級到上版本\"\n" +
			"}"
	}
}
