/*
 * Loads one page of device images from MediaStore, optionally limited to one bucket, and posts the
 * page as this LiveData's value. On API levels above 29 the paging, filter and sort go into a
 * query Bundle that also carries the cancellation signal. On older levels they are packed into the
 * selection and sort-order strings instead. Each call replaces the value with just that page, so a
 * caller that wants more rows must keep the earlier pages itself.
 */
package com.galteren.app.obj.livedata

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import com.galteren.app.AppController
import com.galteren.app.launchIo
import com.galteren.app.obj.LiImageFile
import com.galteren.app.runOnUiThread2

class MediaPickerBucketImagesLiveData(val context: Context, val cancellationSignal: CancellationSignal) : MutableLiveData<List<LiImageFile>>() {

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Starts with the first 32 images from every bucket; below API 26 nothing loads until
            // a caller invokes loadData.
            loadData(null, 0, 32)
        }
    }

    fun loadData(bucketId: Int?, offset: Int, portionSize: Int) {
        launchIo {
            // A null bucketId gives an empty selection, so no WHERE clause is applied and every
            // bucket is included; the id is placed directly into the SQL text.
            val selection = if (bucketId == null) "" else "${MediaStore.Images.Media.BUCKET_ID} = $bucketId"
            // For example, portionSize 32 and offset 64 give "_ID DESC LIMIT 32 OFFSET 64", which
            // returns rows 65–96 with the newest ids first; above API 29 this string is not used.
            val sortOrder = if (Build.VERSION.SDK_INT > 29) "${MediaStore.Images.Media._ID} DESC" else "${MediaStore.Images.Media._ID} DESC LIMIT $portionSize OFFSET $offset"

            //做api判斷
            val cursor = try {
                if (Build.VERSION.SDK_INT > 29) {
                val queryArgs = Bundle()
                if (selection.isNotEmpty()) {
                    queryArgs.putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                }
                queryArgs.putInt(android.content.ContentResolver.QUERY_ARG_LIMIT, portionSize)
                queryArgs.putInt(android.content.ContentResolver.QUERY_ARG_OFFSET, offset)
                // This branch sorts by DATE_MODIFIED, not _ID, so the order of images can differ
                // between API levels.
                queryArgs.putStringArray(android.content.ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Images.Media.DATE_MODIFIED))
                queryArgs.putInt(android.content.ContentResolver.QUERY_ARG_SORT_DIRECTION, android.content.ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)

                context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, queryArgs, cancellationSignal)
            } else {
                context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, null, sortOrder)
            }
            } catch (e: Exception) {
                AppController.getCrashlytics()?.recordException(e)
                e.printStackTrace()
                // When the query fails, the value is left unchanged and observers receive nothing.
                return@launchIo
            }

            try {
                val selectedImagesList = ArrayList<LiImageFile>()
                cursor?.run {
                    while (moveToNext()) {
                        // With a null projection, every column is returned; the indexes are looked
                        // up again on each row, but they stay the same.
                        val idColumn = getColumnIndex(MediaStore.Images.Media._ID)
                        val displayNameColumn = getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
                        // This index points at DATE_MODIFIED, and its long value is stored as
                        // imgDateAdded.
                        val sizeColumn = getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)

                        val bucketIdColumn = getColumnIndex(MediaStore.Images.Media.BUCKET_ID)
                        val bucketNameColumn = getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

                        // Rows that lack an id or name column are skipped.
                        if (idColumn != -1 && displayNameColumn != -1) {
                            val id = getString(idColumn)
                            val displayName = getString(displayNameColumn) ?: ""
                            val size = getLong(sizeColumn)
                            // Without a bucket id column, both id and name are null; a missing
                            // name under an existing id becomes "unknown".
                            val (bucketId, bucketName) = if (bucketIdColumn == -1) Pair(null, null) else Pair(getInt(bucketIdColumn), getString(bucketNameColumn) ?: "unknown")
                            selectedImagesList.add(LiImageFile(id!!, displayName = displayName, imgDateAdded = size, bucketId = bucketId, bucketDisplayName = bucketName))
                        }
                    }
                }
                cursor?.close()
                context.runOnUiThread2 {
                    value = selectedImagesList
                }
            } catch (e: Exception) {
                AppController.getCrashlytics()?.recordException(e)
                e.printStackTrace()
            }

            // Also reached after the catch, so the cursor is closed even if reading the rows threw
            // an exception before the earlier close.
            cursor?.close()
        }
    }

}
