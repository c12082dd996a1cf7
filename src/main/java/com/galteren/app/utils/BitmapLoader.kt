/*
 * Downloads images on a background pool, decodes them to bitmaps, stores them in the given
 * ImageCache and reports each outcome to a Handler. loadImage registers one DownloadTask per id in
 * pendingTasks under a lock, and cancelTask interrupts and forgets the task by the same id.
 * callback must be assigned before the first loadImage, because each task captures it at that
 * point. Results come back only as Messages whose Bundle holds id, cacheKey and isSuccessful.
 */
package com.galteren.app.utils

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.SparseArray
import com.appmattus.crypto.Algorithm
import com.galteren.app.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class BitmapLoader(private val lruBitmapCache: ImageCache) {
    
    private val xxHash = Algorithm.XXHash64(0L)
    
    lateinit var callback: Handler
    private val pendingTasks = SparseArray<Future<*>>()
    /**
     * With an unbounded queue the pool stays at its single core thread, so downloads run one after
     * another.
     */
    private val executor = ThreadPoolExecutor(
        1,
        2,
        10,
        TimeUnit.SECONDS,
        LinkedBlockingDeque())
    
    /**
     * cancel(true) interrupts a running download; an unknown id does nothing.
     */
    fun cancelTask(id: Int) {
        synchronized(pendingTasks) {
            pendingTasks.get(id)?.let {
                it.cancel(true)
                pendingTasks.remove(id)
            }
        }
    }
    
    fun shutdown() {
        executor.shutdownNow()
    }
    
    /**
     * Returns once the task is queued, not when the image is ready. A finished task stays in
     * pendingTasks, so a later call with the same id is ignored until cancelTask removes it.
     */
    suspend fun loadImage(id: Int, url: String) {
        withContext(Dispatchers.IO) {
            synchronized(pendingTasks) {
                if (pendingTasks.indexOfKey(id) >= 0) return@withContext
                val task = executor.submit(
                    DownloadTask(
                        id,
                        url,
                        xxHash,
                        lruBitmapCache,
                        callback))
                pendingTasks.put(id, task)
            }
        }
    }
    
    private class DownloadTask(private val id: Int,
                               private val url: String,
                               private val xxHash: Algorithm.XXHash64,
                               private val lruBitmapCache: ImageCache,
                               private val callback: Handler
    ): Runnable {
        
        private var retryCount = 0
        
        override fun run() {
            val hash = xxHash.hash(url.toByteArray())
            // The key comes from the URL's XXHash64 with a fixed seed, so equal URLs give equal
            // cache keys.
            val cacheKey = String(HashUtils.toHexString(hash))
            var isSuccessful = false
            val call = NetworkClient.instance.buildHttpClient(url).newCall(
                Request.Builder()
                .url(url)
                .header("User-Agent", Utils.FAKE_USER_AGENT)
                .build())
            try {
                call.execute().use { res ->
                    if (res.isSuccessful) {
                        val source = res.body!!.source()
                        // Reads until the body ends, so the buffer holds the whole image before
                        // decoding.
                        source.request(Long.MAX_VALUE)
                        val bytes = source.buffer.clone().readByteArray()
                        try {
                            try {
                                do {
                                    // Here retryCount runs from 0 to 10, so the same bytes are
                                    // decoded at most 11 times; an interrupt from cancelTask or
                                    // shutdown stops the loop early.
                                    if (Thread.currentThread().isInterrupted || retryCount > MAX_RETRY_COUNT) break
                                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                    if (bmp != null) {
                                        lruBitmapCache.cacheBitmap(cacheKey, bmp, false)
                                        call.cancel()
                                        isSuccessful = true
                                        break
                                    }
                                    retryCount++
                                } while (true)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } finally {
                            source.close()
                        }
                    }
                }
            } catch (i: InterruptedException) {
                i.printStackTrace()
                call.cancel()
            } finally {
                // Runs once the request is built, whether decoding succeeded, failed or was
                // interrupted, so the handler hears about each such attempt.
                val msg = Message()
                val bundle = Bundle()
                bundle.putInt("id", id)
                bundle.putString("cacheKey", cacheKey)
                bundle.putBoolean("isSuccessful", isSuccessful)
                msg.data = bundle
                callback.sendMessage(msg)
            }
        }
        
        companion object {
            private const val MAX_RETRY_COUNT = 10
        }
    }
}
