package com.galteren.app.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.galteren.app.AppController
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.openReverseImageSearch
import com.galteren.app.openUrl
import com.galteren.app.shareText
import java.io.File
import java.io.FileOutputStream

/**
 * Images met in threads and uploads: the long-press image menu (save, share, copy, open, reverse
 * search), and the bitmap helpers used before upload and on export.
 */
object ImageShareHelper {

    /** The image address of a long-pressed image (IMAGE_TYPE) or linked image (SRC_IMAGE_ANCHOR_TYPE). */
    fun getImageUrl(webView: WebView, result: WebView.HitTestResult): String = result.extra ?: ""

    fun showImageMenu(activity: MasterActivity, imageUrl: String, threadId: Int, threadTitle: String) {
        val items = arrayOf<CharSequence>("儲存圖片", "分享圖片連結", "複製圖片連結", "以瀏覽器開啟", "以圖搜圖")
        AlertDialog.Builder(activity, AppController.dialogStyle)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> ImageDownloader.download(activity, ImageDownloader.MissionPayload(threadId, threadTitle, listOf(imageUrl)))
                    1 -> activity.shareText(imageUrl)
                    2 -> (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.app_name), imageUrl))
                    3 -> openUrl(activity, imageUrl)
                    4 -> activity.openReverseImageSearch(imageUrl, activity)
                }
            }
            .show()
    }

    /** The power of two to sample a width x height picture by so it still covers reqWidth x reqHeight. */
    fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var sampleSize = 1
        if (reqWidth <= 0 || reqHeight <= 0) return sampleSize
        while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /** A screen-sized JPEG copy of the picture in the cache folder, or null when it cannot be decoded. */
    fun resizeImage(activity: Activity, file: File): File? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val options = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, AppController.screenWidth, AppController.screenHeight)
        }
        val bitmap = BitmapFactory.decodeFile(file.path, options) ?: return null
        return writeJpeg(activity, bitmap, "resized_")
    }

    /**
     * A copy without the EXIF block (location, camera) made by encoding the pixels again. A file
     * resizeImage wrote was encoded here already and carries none, so it is returned as it is.
     */
    fun removeExif(activity: Activity, file: File, isResized: Boolean): File? {
        if (isResized) return file
        val bitmap = BitmapFactory.decodeFile(file.path) ?: return null
        return writeJpeg(activity, bitmap, "noexif_")
    }

    private fun writeJpeg(context: Context, bitmap: Bitmap, prefix: String): File? {
        return try {
            val out = File.createTempFile(prefix, ".jpg", context.cacheDir)
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            bitmap.recycle()
            out
        } catch (e: Exception) {
            AppController.crashlytics?.recordException(e)
            null
        }
    }

    /** Adds the bitmap to the shared Pictures collection (in folder subDir) and returns its address. */
    fun saveBitmapToGallery(activity: Activity, bitmap: Bitmap, displayName: String, mimeType: String, subDir: String): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + subDir)
            }
        }
        val resolver = activity.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        return try {
            resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            uri
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            AppController.crashlytics?.recordException(e)
            null
        }
    }
}
