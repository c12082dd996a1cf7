/*
 * Lists the distinct image buckets on the device, sorted by display name, and posts them as this
 * LiveData's value. The query groups rows by BUCKET_ID through raw SQL Bundle arguments. A
 * LinkedHashSet keeps the cursor's order while dropping repeated id and name pairs.
 */
package com.galteren.app.obj.livedata

import android.content.ContentResolver
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import com.galteren.app.AppController
import com.galteren.app.launchIo
import com.galteren.app.runOnUiThread2

class MediaPickerDeviceBucketListLiveData(val context: Context, val cancellationSignal: CancellationSignal) : MutableLiveData<List<DeviceBucket>>() {

    //在api 26+時使用cancellationSignal
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            loadData()
        }
    }

    fun loadData() {
        launchIo {
            val sortOrder = Bundle().apply {
                // Sort order and grouping are passed as raw SQL clauses; grouping returns one row
                // per bucket id.
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} ASC")
                putString(ContentResolver.QUERY_ARG_SQL_GROUP_BY, MediaStore.Images.Media.BUCKET_ID)
            }

            try {
                val cursor = context.contentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        arrayOf(MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME),
                        sortOrder,
                        cancellationSignal
                )
                // A LinkedHashSet keeps the alphabetical cursor order; because DeviceBucket
                // equality covers both the name and the id, only exact duplicates are removed.
                val bucketList = LinkedHashSet<DeviceBucket>()
                cursor?.run {
                    while (moveToNext()) {
                        val bucketIdColumn = getColumnIndex(MediaStore.Images.Media.BUCKET_ID)
                        val bucketNameColumn = getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                        if (bucketIdColumn != -1) {
                            val bucketId = getInt(bucketIdColumn)
                            // A null display name becomes "unknown", so several unnamed buckets
                            // remain distinct only by their id.
                            val bucketName = getString(bucketNameColumn) ?: "unknown"
                            bucketList.add(DeviceBucket(bucketName, bucketId))
                        }
                    }
                }
                cursor?.close()
                context.runOnUiThread2 {
                    // The set is copied into a list, since the LiveData holds a List.
                    value = ArrayList(bucketList)
                }
            }catch (e: Exception) {
                AppController.getCrashlytics()?.recordException(e)
                e.printStackTrace()
            }

        }
    }

}
