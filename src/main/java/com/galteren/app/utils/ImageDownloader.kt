/*
 * Downloads a thread's images and reports progress in a notification. `download` reads the user's
 * settings and sends the work either to the platform `DownloadManager` or to the in-app path. The
 * in-app path runs one `DownloadTask` per URL on a thread pool. Each task saves through the
 * Storage Access Framework or MediaStore, then posts a progress `Message` to a main-looper
 * `Handler` and counts down a shared latch. When every task has finished, a done message carrying
 * the saved count is posted, and `updateNotification` turns the same notification into its final
 * state.
 */
package com.galteren.app.utils

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.getFileNameFromUrl
import com.galteren.app.getMimeType
import com.galteren.app.getVideoId
import com.galteren.app.isDownloadManagerEnabled
import com.galteren.app.launchIo
import com.galteren.app.Utils
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import kotlin.math.ceil

abstract class ImageDownloader {
    /**
     * Holds the two `Message.what` codes that `updateNotification` switches on, together with
     * every entry point; the download methods are private and reached only through `download`.
     */
    companion object ImageDownloadVersion1 {
        private val PROGRESS_MESSAGE: Int = 100
        private val DONE_MESSAGE: Int = 200

        fun getDoneMessage() = DONE_MESSAGE
        fun getProgressMessage() = PROGRESS_MESSAGE

        /**
         * Returns silently when there is no activity or when `Utils.requestPermission` reports
         * false, so no download is started and no notification is shown in those cases.
         */
        fun download(
            activity: Activity?,
            payload: MissionPayload,
        ) {
            if (activity === null)
                return
            if (!Utils.requestPermission(activity))
                return

            // Failures creating the Pictures folder and its app subfolder are only logged, so the
            // download goes on even if the folders could not be made.
            try {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    .mkdir()
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES + File.separatorChar + activity.resources.getString(R.string.downloadpath)
                ).mkdir()
            } catch (ex: Exception) {
                ex.printStackTrace()
                AppController.crashlytics?.recordException(ex)
            }

            // The album name is the thread id, a space, then the title, for example "123 Title".
            // The folder-reuse regex further down relies on this leading number.
            val album = "${payload.threadId} ${payload.threadTitle}"
            val defaultDownloadManager =
                AppSettings.getString2(
                    "setting_default_download_manager",
                    "galteren"
                )
            val defaultSingleStrategy =
                AppSettings.getString2(
                    "setting_pref_single_download_dir_strategy",
                    "same_directory"
                )
            val defaultMultipleStrategy =
                AppSettings.getString2(
                    "setting_pref_multiple_download_dir_strategy",
                    "album"
                )
            // The strategy setting depends on the image count. Two or more URLs read the
            // multiple-image setting, whose default is "album"; one URL reads the single-image
            // setting, whose default is "same_directory". Only the value "album" passes a folder
            // name on; any other value passes null.
            val singleStrategy =
                if (payload.imgUrls.size > 1)
                    defaultMultipleStrategy
                else
                    defaultSingleStrategy
            // Only the exact setting value "system" picks the platform manager; every other value,
            // including the default, uses the in-app path.
            if (defaultDownloadManager == "system")
                starDownloadWithSystemManager(
                    activity,
                    payload,
                    if (singleStrategy == "album") album else null
                )
            else
                startDownloadWithGalterenManager(
                    activity,
                    payload,
                    if (singleStrategy == "album") album else null
                )
        }

        /**
         * Hands the request to the in-app path when the platform `DownloadManager` is disabled.
         * Otherwise it enqueues one platform request per URL inside `launchIo`, so progress and
         * completion notifications come from the system, not from `updateNotification`.
         */
        private fun starDownloadWithSystemManager(
            activity: Activity?,
            payload: MissionPayload,
            album: String?,
        ) {
            if (!activity!!.isDownloadManagerEnabled()) {
                startDownloadWithGalterenManager(activity, payload, album)
                return
            }

            launchIo {
                try {
                    for (i in payload.imgUrls) {
                        i.getMimeType()
                        // The thread id prefix keeps files from different threads apart; thread 42
                        // and "a/b/pic" give "42_pic", which the no-dot check below turns into
                        // "42_pic.jpg".
                        var filename = "${payload.threadId}_${i.getFileNameFromUrl()}"
                        // Forward slashes in the album become spaces so the album stays a single
                        // path segment, and a trailing separator is added so the filename can be
                        // appended directly.
                        val subPath =
                            if (album.isNullOrEmpty())
                                ""
                            else
                                "${album.replace(
                                    Regex("/|\\|\n"),
                                    " "
                                )}${File.separatorChar}"

                        if (!filename.contains("."))
                            filename += ".jpg"
                        val request =
                            DownloadManager
                                .Request(i.toUri())
                                .setTitle("圖片下載 - $filename")
                                .setDescription(i)
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        // On Q and later the whole relative path goes under the Pictures type;
                        // before Q the app folder itself is passed as the public directory type
                        // and the filename as the sub-path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            request.setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_PICTURES,
                                "${activity.resources.getString(R.string.downloadpath)}${File.separatorChar}$subPath$filename"
                            )
                        else
                            request.setDestinationInExternalPublicDir(
                                "${activity.resources.getString(R.string.downloadpath)}${File.separatorChar}$subPath",
                                filename
                            )

                        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        // A failure on one URL jumps to the catch, so any later URLs in the list
                        // are not enqueued.
                        manager.enqueue(request)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    AppController.crashlytics?.recordException(ex)
                }
            }
        }

        /**
         * Shows a progress notification, then builds one `DownloadTask` per URL that shares a
         * latch, a main-looper handler and an optional cached folder. The tasks run on a pool, and
         * once all of them have finished a done message carries the number of saved images.
         */
        private fun startDownloadWithGalterenManager(
            activity: Activity?,
            payload: MissionPayload,
            album: String?,
        ) {
            if (activity == null)
                return

            // Same slash replacement as the system path; the result is empty or ends with a
            // separator, and it is later part of the PendingIntent request code.
            val dirName =
                if (album.isNullOrEmpty())
                    ""
                else
                    "${album.replace(
                        Regex("/|\\|\n"),
                        " "
                    )}${File.separatorChar}"
            // The permission request is not awaited; the notification below is posted whether or
            // not it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                activity.requestPermissions(
                    arrayOf(
                        Manifest.permission.POST_NOTIFICATIONS
                    ), 1000
                )
            }
            val notificationBuilder =
                NotificationCompat
                    .Builder(activity, "com.galteren.app")
                    .setSmallIcon(R.drawable.notify)
                    .setContentTitle("圖片下載")
                    .setContentText("正在下載…")
                    .setAutoCancel(true)
                    .setSound(null)
                    .setOnlyAlertOnce(true)
                    .setChannelId(AppUrls.downloadPackageName)

            val notificationManager =
                activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The id is a random number from 0 to 1000 and is reused for every later update of
            // this download.
            val notificationId = Math.round(Math.random() * 1000).toInt()
            notificationBuilder.setProgress(100, 0, false)
            notificationManager.notify(notificationId, notificationBuilder.build())

            val mainLooper = Looper.getMainLooper()
            // Runs on the main thread because the handler is bound to the main looper, so progress
            // and done updates reach `NotificationManager` one at a time.
            val callback =
                Handler.Callback {
                    return@Callback updateNotification(
                        notificationBuilder,
                        notificationManager,
                        notificationId,
                        payload,
                        album,
                        activity,
                        dirName,
                        it,
                    )
                }

            val handler =
                Handler(
                    mainLooper,
                    callback
                )
            // With an unbounded `LinkedBlockingDeque`, `ThreadPoolExecutor` only adds threads past
            // the core size when the queue is full, so at most two tasks download at once.
            val executor =
                ThreadPoolExecutor(
                    2, /*core pool*/
                    4,
                    60,
                    TimeUnit.SECONDS,
                    LinkedBlockingDeque()
                )
            // Starts at the URL count; each task counts it down exactly once in its `finally`
            // path, and that is what lets `await` return.
            val downloadProgress = CountDownLatch(payload.imgUrls.size)
            try {
                val isCustomDownloadDirectory = AppSettings.isCustomDownloadDirectory()
                var downloadDirectory: DocumentFile? = null
                // Picks the destination string each task receives. A custom SAF folder with an
                // album gives the album folder's tree URI; a custom folder with no album gives the
                // root tree URI. Without a custom folder it is a relative path under Pictures,
                // either "GALTEREN/downloads" or "GALTEREN/<album>/".
                val directory =
                    if (isCustomDownloadDirectory) {
                        if (album != null) {
                            val rootDirectory =
                                DocumentFile.fromTreeUri(
                                    activity,
                                    Uri.parse(AppSettings.defaultDownloadDirectoryUri)
                                ) ?: throw DownloadDirectoryException()

                            // Reuse an existing folder whose name starts with the same thread ID
                            downloadDirectory =
                                rootDirectory.listFiles().firstOrNull {
                                    if (it.isDirectory) {
                                        // For album "123 Title", groups[0] is "123 " with the
                                        // trailing space, so an existing folder such as "123 Old
                                        // title" is reused while "1234 X" is not. An album with no
                                        // leading positive number matches nothing.
                                        val matchResult = """^([1-9]\d*) """
                                            .toRegex()
                                            .find(album) ?: return@firstOrNull false
                                        return@firstOrNull it.name!!.startsWith(matchResult.groups[0]?.value.toString())
                                    }
                                    return@firstOrNull false
                                } ?: rootDirectory.createDirectory(album)

                            downloadDirectory?.uri?.toString() ?: throw DownloadDirectoryException()
                        } else
                            AppSettings.defaultDownloadDirectoryUri
                    } else if (album.isNullOrEmpty())
                        "GALTEREN${File.separatorChar}downloads"
                    else
                        "GALTEREN${File.separatorChar}$dirName"
                // All tasks share one latch and one handler, and they receive the same resolved
                // folder so they do not each create their own.
                val tasks =
                    payload.imgUrls.map {
                        DownloadTask(
                            activity,
                            it,
                            directory!!,
                            album,
                            isCustomDownloadDirectory,
                            payload,
                            downloadProgress,
                            handler,
                            downloadDirectory
                        )
                    }
                // `invokeAll` blocks until every task has returned. Each task posts its progress
                // message before counting down, so the done message is queued after all progress
                // messages, and its arg1 holds the count of true results.
                launchIo {
                    // Each task answers whether its image was saved.
                    val saved = executor.invokeAll(tasks).count { it.get() }
                    downloadProgress.await()

                    val message =
                        Message()
                    message.what = getDoneMessage()
                    message.arg1 = saved
                    handler.sendMessage(message)
                    executor.shutdown()
                }
            } catch (ex: Exception) {
                // Only a folder failure changes the notification, to a failure title with no
                // progress bar; a `SecurityException` is swallowed without logging, and any other
                // exception is logged and reported.
                if (ex is DownloadDirectoryException) {
                    notificationBuilder
                        .setContentTitle("下載失敗")
                        .setContentText("無法儲存檔案，請重新選擇儲存位置。")
                        .setProgress(0, 0, false)
                    notificationManager.notify(notificationId, notificationBuilder.build())
                    executor.shutdown()
                } else if (ex !is SecurityException) {
                    ex.printStackTrace()
                    AppController.crashlytics?.recordException(ex)
                }
            }
        }

        /**
         * Handler callback that applies a progress or done message to the shared builder and
         * re-posts the notification under the same id. It always returns true, so the message is
         * treated as handled.
         */
        private fun updateNotification(
            notificationBuilder: NotificationCompat.Builder,
            notificationManager: NotificationManager,
            notificationId: Int,
            payload: MissionPayload,
            album: String?,
            activity: Activity,
            dirName: String,
            message: Message,
        ): Boolean {
            when
            {
                message.what == getProgressMessage() ->
                {
                    val data = message.data
                    val progress = data.getInt("progress")
                    notificationBuilder.setContentText(
                        "正在下載… $progress% (${
                            data.getInt(
                                "count"
                            )
                        }/${payload.imgUrls.size})"
                    )
                    notificationBuilder.setProgress(100, progress, false)

                    val bundle = Bundle()
                    // Single-image downloads carry "uri" and multi-image ones carry "dir_uri" (see
                    // `sendProgress`). Stored in the builder's extras, the key stays there for the
                    // done branch to read back.
                    val key = if (data.containsKey("dir_uri")) "dir_uri" else "uri"
                    bundle.putString(key, data.getString(key))
                    notificationBuilder.setExtras(bundle)
                    notificationManager.notify(notificationId, notificationBuilder.build())
                }

                message.what == getDoneMessage() ->
                {
                    // arg1 counts the images saved; with none saved the download failed.
                    notificationBuilder.setContentTitle(if (message.arg1 == 0) "下載失敗" else "下載完成")
                    notificationBuilder.setContentText(if (album.isNullOrEmpty()) "" else album)
                        .setProgress(0, 0, false)
                    // Reads back the extras written by the last progress message. This relies on
                    // at least one progress message having been handled before the done message,
                    // which the latch ordering above ensures.
                    val bundle = notificationBuilder.extras
                    val key = if (bundle.containsKey("dir_uri")) "dir_uri" else "uri"

                    val uri = Uri.parse(bundle.getString(key))
                    // Only a saved single image gets a tap-to-open intent. Folder downloads
                    // complete without one.
                    if (!bundle.containsKey("dir_uri") && message.arg1 > 0) {
                        notificationBuilder.setContentIntent(
                            PendingIntent.getActivity(
                                activity, HashUtils.crc32Checksum(dirName + payload.imgUrls.size),
                                Intent(Intent.ACTION_VIEW, uri), (
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                            // From Android S a mutability flag is required, and
                                            // immutable is enough because the intent is fully
                                            // built here.
                                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                                        } else {
                                            PendingIntent.FLAG_UPDATE_CURRENT
                                        }
                                        )
                            )
                        )
                    }
                    notificationManager.notify(notificationId, notificationBuilder.build())
                }
            }

            return true
        }
    }

    /**
     * Marks a SAF folder that could not be opened or created, so the caller shows the
     * choose-another-location notification.
     */
    private class DownloadDirectoryException : Exception()
    /**
     * Thrown when the SAF folder is missing or the file could not be created in it; it is caught
     * in the generic branch of `call` and gives a false result.
     */
    private class MediaStoreException : Exception()

    /**
     * Downloads one URL and writes it to SAF or MediaStore. It returns true only when the bytes
     * were copied. Every outcome still reports progress and counts down the shared latch.
     */
    private class DownloadTask(
        private val activity: Activity,
        private val url: String,
        private val directory: String,
        private val album: String?,
        private val isCustomDownloadDirectory: Boolean,
        private val payload: MissionPayload,
        private val latch: CountDownLatch,
        private val messenger: Handler,
        private val cachedDirectory: DocumentFile?,
    ) :
        Callable<Boolean> {
        override fun call(): Boolean {
            var uri: Uri? = null
            var directoryUri: Uri? = null
            var result = false
            var response: Response? = null

            try {
                var newUrl = url
                val urlRef = url.toUri()
                // Links whose host contains a YouTube domain are replaced by that video's
                // maxresdefault thumbnail URL on i.ytimg.com, and that thumbnail is what gets
                // fetched and named.
                if (urlRef.host!!.contains("youtube.com") || urlRef.host!!.contains("youtu.be")) {
                    newUrl =
                        "https://i.ytimg.com/vi/${urlRef.getVideoId()}/maxresdefault.jpg"
                }
                response =
                    NetworkClient.buildHttpClient(newUrl)
                        .newCall(
                            Request
                                .Builder()
                                .url(newUrl)
                                .header(
                                    "User-Agent",
                                    Utils.FAKE_USER_AGENT
                                )
                                .build()
                        )
                        .execute()
                val responseBody = response.body
                // A non-success status or a missing body leaves result false without throwing, but
                // progress is still sent from `finally`.
                if (response.isSuccessful && responseBody != null) {
                    // The name is the thread id plus everything after the last slash of the
                    // fetched URL, so a YouTube link saves as "<threadId>_maxresdefault.jpg".
                    val filename = "${payload.threadId}_${newUrl.substring(newUrl.lastIndexOf("/") + 1)}"
                    var mimeType = url.getMimeType()
                    // When the server sends a Content-Type that differs from the guess based on
                    // the URL, ignoring case, the header value wins.
                    if (response.headers["Content-Type"] != null && !mimeType.equals(response.headers["Content-Type"], true))
                        mimeType = response.headers["Content-Type"]!!
                    val inputStream = responseBody.byteStream()

                    // A null album means the destination string is already the root tree URI.
                    // Otherwise the folder resolved by the caller is used, and only when it is
                    // null is a new album folder created under the root.
                    if (isCustomDownloadDirectory) {
                        val d =
                            if (album === null) {
                                val tree = DocumentFile.fromTreeUri(activity, directory.toUri())
                                tree
                            } else {
                                cachedDirectory
                                    ?: DocumentFile.fromTreeUri(
                                        activity, Uri.parse(AppSettings.defaultDownloadDirectoryUri)
                                    )?.createDirectory(
                                        album
                                    )
                            }

                        directoryUri = d?.uri
                        uri =
                            d?.createFile(mimeType, filename)?.uri
                                ?: throw MediaStoreException()
                    } else {
                        val resolver = activity.contentResolver
                        val contentValues = ContentValues()
                        contentValues.put(MediaStore.Downloads.DISPLAY_NAME, filename)
                        contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                        contentValues.put(MediaStore.Images.Media.TITLE, filename)
                        // On Q and later the file's place is given as a RELATIVE_PATH under
                        // Pictures, and the folder URI for the notification comes from
                        // `FileProvider`.
                        uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            contentValues.put(
                                MediaStore.Images.Media.RELATIVE_PATH,
                                "${Environment.DIRECTORY_PICTURES}${File.separatorChar}$directory"
                            )
                            val root = File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                directory
                            )
                            directoryUri = FileProvider.getUriForFile(activity, "com.galteren.app.provider", root)
                            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                        } else {
                            // Before Q the folders are created by hand and the absolute file path
                            // goes in DATA; the folder "URI" here is a parsed absolute path.
                            val root = File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                directory
                            )
                            root.mkdirs()
                            directoryUri = Uri.parse(root.absolutePath)
                            contentValues.put(
                                MediaStore.Images.Media.DATA,
                                File(root, filename).absolutePath
                            )
                            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                        }
                        if (uri === null)
                            throw IOException("建立 MediaStore record 失敗")
                    }

                    val outputStream =
                        activity.contentResolver.openOutputStream(uri!!)
                            ?: throw IOException("無法取得 Output Stream")
                    // `use` closes the output stream even if the copy throws; the input stream and
                    // response are closed on success, and the response again in `finally`.
                    outputStream.use { inputStream.copyTo(it, 4096) }
                    inputStream.close()
                    response.close()
                    result = true
                }
            } catch (_: SSLHandshakeException) {
            } catch (_: SocketTimeoutException) {
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                // Runs on every path, so the latch always reaches zero and the done message is
                // sent even when some downloads fail.
                response?.close()
                sendProgress(uri, directoryUri)
            }

            return result
        }

        /**
         * Locked on the latch so that reading the count, numbering the message and counting down
         * happen as one step, and two tasks cannot get the same index.
         */
        private fun sendProgress(uri: Uri?, directoryUri: Uri?) = synchronized(latch) {
            // With 4 images and count still 4, index is 1 and progress is ceil(25.0) = 25. The
            // fourth task sees count 1, index 4 and progress 100. The number is the finishing
            // order, not the position of the URL in the list.
            val index = payload.imgUrls.size - latch.count + 1
            val progress = ceil(index / (payload.imgUrls.size.toDouble()) * 100).toInt()
            val bundle = Bundle()
            bundle.putInt("progress", progress)
            bundle.putInt("count", index.toInt())
            // A single image reports its file URI for the tap-to-open intent; multiple images
            // report the folder. A missing value becomes an empty string rather than null.
            if (payload.imgUrls.size == 1) {
                bundle.putString("uri", uri?.toString() ?: "")
            } else {
                bundle.putString("dir_uri", directoryUri?.toString() ?: "")
            }
            val message = Message()
            message.data = bundle
            message.what = getProgressMessage()
            messenger.sendMessage(message)

            // Counted down only after the message is sent. That ordering is what puts every
            // progress message ahead of the done message.
            latch.countDown()
        }
    }

    /**
     * Input to `download`: the thread id prefixes filenames and album names, the title completes
     * the album name, and the number of URLs picks the folder strategy, the latch size and the
     * single or folder notification.
     */
    data class MissionPayload(
        val threadId: Int,
        val threadTitle: String,
        val imgUrls: List<String>
    )
}
