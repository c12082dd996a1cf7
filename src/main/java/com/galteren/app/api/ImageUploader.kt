/*
 * Uploads a local image to an external image host as a multipart form POST and returns a BBCode
 * image tag for the hosted URL, or an empty string on failure. Before sending, it may resize the
 * file and strip its EXIF data, depending on the image type and two app settings. buildUploaders
 * turns the configured list of host names into service objects. uploadWithFallback walks that list
 * in order until one host returns a result. The services differ only in identifier, host path and
 * form field name, and upload chooses its success check by the concrete service type.
 */
package com.galteren.app.api

import android.app.Activity
import android.webkit.MimeTypeMap
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.galteren.app.AppConfig
import com.galteren.app.Utils
import com.galteren.app.obj.json.PropertyJson
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.ImageShareHelper
import java.io.File
import java.io.FileNotFoundException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * Has no members of its own; it only holds the payload type and the companion's services.
 */
abstract class ImageUploader {
    /**
     * upload uses mime to decide preprocessing: GIFs are never resized, and only JPEGs have EXIF
     * removed. upload does not read displayName.
     */
    data class ImageFilePayload(
        val file: File,
        val displayName: String,
        val mime: String
    )

    companion object {
        abstract class UploadService(
            val identifier: String,
            private val apiUrl: String,
            private val dataPartAttribute: String
        ) {
            /**
             * Blocks on the network, so it must not run on the main thread. Any exception is
             * caught and recorded, so callers only ever see either a tag or "".
             */
            fun upload(target: ImageFilePayload, activity: Activity): String {
                var fileToUpload = target.file
                var isResized = false
                val appSettings = AppSettings
                // Both settings default to true when unset. A null result from resizeImage keeps
                // the original file, but isResized is still set.
                if (appSettings.getBoolean2("setting_compress_b4_upload", true) && target.mime != "image/gif") {
                    fileToUpload = ImageShareHelper.resizeImage(activity, target.file) ?: target.file
                    isResized = true
                }
                // Runs on the output of the resize step, so a resized JPEG is stripped rather than
                // the original.
                if (appSettings.getBoolean2("setting_remove_exif", true) && target.mime == "image/jpeg") {
                    fileToUpload = ImageShareHelper.removeExif(activity, fileToUpload, isResized) ?: target.file
                }

                var status = ""
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                    .writeTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                    .build()

                // A file with no extension is treated as "jpg". The extension drives both the MIME
                // lookup and the suffix added to the uploaded file name.
                var extension = fileToUpload.extension
                if (extension.isEmpty()) extension = "jpg"
                // An unknown extension yields a null MIME type, and the body is then sent without
                // a content type.
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                val body = fileToUpload.asRequestBody(mimeType?.toMediaTypeOrNull())
                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(dataPartAttribute, fileToUpload.name + "." + extension, body)
                    .build()

                val request = Request.Builder()
                    .addHeader("Cache-Control", "no-cache")
                    // A develop build (AppConfig.LOCAL_SERVER set) posts to the same path on that server.
                    .url(if (AppConfig.DEVELOP) AppConfig.LOCAL_SERVER + apiUrl.substringAfter('/') else "https://$apiUrl")
                    .post(requestBody)
                    .header("User-Agent", Utils.USER_AGENT)
                    .build()

                try {
                    // A null body or non-JSON text throws here and falls through to the generic
                    // handler, so the result stays "".
                    val response = client.newCall(request).execute().body
                    val responseBody = response!!.string()
                    val json = JSONObject(responseBody)
                    // Each service reports success in its own status format
                    val isSuccess = if (this is NacxUploadService) {
                        // The NACX host reports an integer status of 200, while the other host
                        // reports the string "ok". A missing key throws JSONException, which is
                        // handled the same as a failure.
                        json.getInt("status") == 200
                    } else {
                        json.getString("status") == "ok"
                    }
                    // A success response without "url" throws, so status stays "".
                    status = if (isSuccess) {
                        "[img]" + json.getString("url") + "[/img]"
                    } else {
                        ""
                    }
                } catch (e: FileNotFoundException) {
                    // Handled exactly like the generic case below: the stack trace is printed, the
                    // exception is recorded to Crashlytics, and status stays "".
                    e.printStackTrace()
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    if (crashlytics != null) {
                        crashlytics.recordException(e)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    if (crashlytics != null) {
                        crashlytics.recordException(e)
                    }
                }
                return status
            }
        }

        /**
         * Host path and form field name for the NACX service.
         */
        class NacxUploadService : UploadService(
            "NACX",
            "api.na.cx/upload",
            "image"
        )

        /**
         * Host path and form field name for the ESERVICE service. The host path includes a query
         * string, which is kept as-is in the URL.
         */
        class EserviceUploadService : UploadService(
            "ESERVICE",
            "img.eservice-hk.net/api.php?version=2",
            "file"
        )

        /**
         * A null config yields only ESERVICE. Any unrecognised name maps to NACX, and duplicates
         * are kept, so the same host can be tried twice. An empty config list gives an empty
         * result.
         */
        fun buildUploaders(property: PropertyJson): List<UploadService> {
            val services = ArrayList<UploadService>()
            val uploaderList = property.response.config.uploader ?: listOf("eservice")
            for (uploader in uploaderList) {
                services.add(when {
                    uploader == "nacx" -> NacxUploadService()
                    uploader == "eservice" -> EserviceUploadService()
                    else -> NacxUploadService()
                })
            }
            return services
        }

        // Tries each service in order until one returns a result
        fun uploadWithFallback(
            activity: Activity,
            payload: ImageFilePayload,
            who: List<UploadService>,
            index: Int = 0
        ): String {
            // who must be non-empty and index must be in range. Example with [NACX, ESERVICE]:
            // NACX returns "", so the call recurses with index 1 and returns whatever ESERVICE
            // gives, which may be "". Recursion depth is at most who.size.
            val result = who[index].upload(payload, activity)
            return when {
                result.isNotEmpty() -> {
                    Utils.log(who[index].identifier + " UPLOAD SUCCESS -> " + result)
                    result
                }
                index + 1 < who.size -> {
                    Utils.log(who[index].identifier + " UPLOAD FAILURE -> TRYING FALLBACK " + who[index + 1].identifier)
                    uploadWithFallback(activity, payload, who, index + 1)
                }
                else -> {
                    Utils.log(who[index].identifier + " UPLOAD FAILURE -> NO MORE FALLBACKS, RETURN NULL")
                    result
                }
            }
        }
    }
}
