/*
 * Keeps decoded bitmaps in a memory LRU cache backed by a disk LRU cache under the app's cache
 * directory. Construction starts a background task that builds the memory cache and opens the disk
 * cache. Until that task finishes, both references are null, so lookups return null and stores
 * skip those layers. cacheBitmap fills memory at once and hands the disk write to a thread pool.
 * decodeBitmap checks memory first, then reads and downsamples the stored PNG from disk.
 */
package com.galteren.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.LruCache
import com.galteren.app.AppController
import com.galteren.app.launchIo
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import com.jakewharton.disklrucache.DiskLruCache as DiskCache

/**
 * 圖片快取(使用 LRU 快取)
 */
class ImageCache(private val context: Context) {

    /**
     * Null until OpenDiskCacheTask runs. Its size is counted in kilobytes by LruCache2, and before
     * it exists the safe calls make get and put do nothing.
     */
    private var memoryCache: LruCache<String, Bitmap>? = null
    private var diskCache: DiskCache? = null
    private val lock = ReentrantLock()
    /**
     * Signalled, and opening cleared, only after the disk cache opens successfully. On an
     * IOException both stay unchanged.
     */
    private val diskOpened = lock.newCondition()
    private var opening = true

    /**
     * Runs each disk write on a pooled thread, so cacheBitmap returns before PNG compression
     * finishes.
     */
    private val executor = Executors.newCachedThreadPool()

    init {
        // The directory is resolved here from the context before the open task is handed to
        // launchIo.
        launchIo(OpenDiskCacheTask(this, CacheDirectoryHelper.getDiskCacheDir(context)))
    }

    /**
     * A non-recycled memory hit is returned as is. Otherwise entry 0 of the disk snapshot is
     * decoded with a sample size derived from a 512x512 reference and the requested width and
     * height. Returns null on a miss, on any exception, or while the caches are not yet open.
     */
    fun decodeBitmap(key: String, width: Int, height: Int): Bitmap? {
        var bitmap: Bitmap?
        var snapshotHitted: DiskCache.Snapshot? = null
        try {
            var drawable = memoryCache?.get(key)
            if (drawable != null && !drawable.isRecycled) {
                return drawable
            }
            snapshotHitted = diskCache?.get(key)
            if (snapshotHitted == null) {
                return null
            }
            val option = BitmapFactory.Options()

            val scaleFactor = ImageShareHelper.calculateInSampleSize(512, 512, width, height)

            // Does a full decode rather than a bounds-only one, shrunk by inSampleSize. For
            // example, a factor of 2 halves each dimension and quarters the pixel count.
            option.inJustDecodeBounds = false
            option.inSampleSize = scaleFactor
            bitmap = BitmapFactory.decodeStream(snapshotHitted.getInputStream(0), null, option)
            snapshotHitted.close()
            return bitmap

        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            // Closes the snapshot on every exit path, including when the decode throws.
            snapshotHitted?.close()
        }
    }

    /**
     * The bitmap goes into memory right away only when the key is absent and ignoreMemory is
     * false. The disk write is queued in every case.
     */
    fun cacheBitmap(key: String, bitmap: Bitmap, ignoreMemory: Boolean = false) {
        if (memoryCache?.get(key) == null && !ignoreMemory) {
            memoryCache?.put(key, bitmap)
        }
        executor?.execute(PutDrawableToCacheRunnable(this, bitmap, key))
    }

    /**
     * Writes the PNG through an editor for the key, then commits on success or aborts, so a
     * partial file does not become a readable entry.
     */
    private fun putBitmapToDisk(url: String, bitmap: Bitmap) {
        // Guards disk writes with the lock object's monitor
        synchronized(lock) {
            diskCache?.let {
                val editor = it.edit(url)
                try {
                    if (compressToDisk(bitmap, editor!!)) {
                        diskCache?.flush()
                        editor.commit()
                    } else {
                        editor.abort()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    editor?.abort()
                }
            }
        }
    }

    /**
     * A recycled bitmap returns false without opening the stream. Otherwise compress's result is
     * returned, and the finally block flushes and closes the editor stream even if compress
     * throws.
     */
    private fun compressToDisk(bitmap: Bitmap, editor: DiskCache.Editor): Boolean {
        if (bitmap.isRecycled) {
            return false
        }
        val bufferedOutputStream = BufferedOutputStream(editor.newOutputStream(0), 1024)
        try {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferedOutputStream)
        } finally {
            bufferedOutputStream.flush()
            bufferedOutputStream.close()
        }
    }

    private class PutDrawableToCacheRunnable(
        private val cache: ImageCache, private val bitmap: Bitmap, private val url: String) : Runnable {
        override fun run() {
            cache.putBitmapToDisk(url, bitmap)
        }
    }

    private class OpenDiskCacheTask(
        private val cache: ImageCache, private val cacheDir: File) : () -> Unit {

        override fun invoke() {
            // Takes the heap limit in kilobytes and gives an eighth of it to the memory cache. For
            // example, a 256 MB heap is 262144 KB, which gives a 32768 KB cache.
            val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
            val cacheSize = maxMemory / 8
            cache.memoryCache = LruCache2(cacheSize)
            cache.lock.withLock {
                try {
                    // Uses one value per entry, matching the index 0 used for reading and writing.
                    // The last argument caps the disk size in bytes.
                    cache.diskCache = DiskCache.open(cacheDir, 7010436, 1, 268435456)
                    cache.opening = false
                    cache.diskOpened.signalAll()
                } catch (e: IOException) {
                    // On failure the disk layer stays null, so disk reads return null and disk
                    // writes are skipped, while the memory cache still works.
                    cache.diskCache = null
                    AppController.crashlytics?.recordException(e)
                }
            }
        }

        /**
         * sizeOf must use the same unit as cacheSize, or the memory budget would be off by a
         * factor of 1024.
         */
        private class LruCache2(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {
            override fun sizeOf(key: String, bitmap: Bitmap): Int {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.byteCount / 1024
            }
        }
    }


    companion object CacheDirectoryHelper {
        fun getDiskCacheDir(context: Context): File {
            // Uses the external cache directory when storage is mounted or not removable, and the
            // internal one otherwise.
            val cachePath =
                if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
                    context.externalCacheDir?.path
                } else {
                    context.cacheDir.path
                }
            // Both branches end in the same lru_disk_cache/bitmap subdirectory.
            return File(cachePath + File.separator + "lru_disk_cache" + File.separator + "bitmap")
        }
    }
}
