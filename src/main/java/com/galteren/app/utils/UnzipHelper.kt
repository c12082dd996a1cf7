package com.galteren.app.utils

import android.os.Build
import com.galteren.app.AppController
import dalvik.system.ZipPathValidator
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class UnzipHelper {

    private var extractedEntries = 0
    private var totalEntries = 0
    private var lastReportedPercent: Int = 0

    fun unzip(path: String, zipName: String, onUnzipListener: UnzipListener): Boolean {
        try {
            val fileInputStream = FileInputStream(path + zipName)
            val zipInputStream = ZipInputStream(BufferedInputStream(fileInputStream))
            try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ZipPathValidator.clearCallback()
            }

            totalEntries = ZipFile(path + zipName).use { it.size() }
            var ze: ZipEntry?
            val buffer = ByteArray(1024)
            onUnzipListener.onStart()

            while (zipInputStream.nextEntry.also { ze = it } != null) {
                val fileOrDirectory = File(path, ze!!.name)

                // 路径安全检查
                val canonicalDestinationPath = File(path).canonicalPath
                val canonicalEntryPath = fileOrDirectory.canonicalPath
                if (canonicalEntryPath != canonicalDestinationPath &&
                    !canonicalEntryPath.startsWith(canonicalDestinationPath + File.separator)) {
                    return false
                }

                if (ze!!.isDirectory) {
                    // 如果是文件夹，则创建文件夹
                    fileOrDirectory.mkdirs()
                } else {
                    // 否则解压缩ZIP档案条目
                    if (fileOrDirectory.exists()) {
                        fileOrDirectory.delete()
                    }
                    extractedEntries++
                    val progress = (extractedEntries.toFloat() / totalEntries.toFloat() * 100).toInt()
                    // 只有当进度增加时才更新
                    if (progress > lastReportedPercent) {
                        onUnzipListener.onProgress(progress)
                        lastReportedPercent = progress
                    }
                    // A zip need not list folder entries, so the entry's folder is made here.
                    fileOrDirectory.parentFile?.mkdirs()
                    FileOutputStream(fileOrDirectory).use { fileOutputStream ->
                        var count: Int
                        while (zipInputStream.read(buffer).also { count = it } != -1) {
                            fileOutputStream.write(buffer, 0, count)
                        }
                    }
                    zipInputStream.closeEntry()
                }
            }
            return true
            } finally {
                zipInputStream.close()
            }
        } catch (ioe: IOException) {
            AppController.getCrashlytics()?.recordException(ioe)
            ioe.printStackTrace()
            return false
        }
    }

    interface UnzipListener {
        fun onStart()
        fun onProgress(percent: Int)
    }
}
