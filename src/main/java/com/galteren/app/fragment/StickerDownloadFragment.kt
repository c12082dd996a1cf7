/*
 * Downloads a sticker-pack archive, unpacks it into app storage and asks an external app to enable
 * the pack, while a bottom sheet shows progress. newInstance stores the identifier and URL as
 * arguments, and onCreate reads them back. onCreate first asks a content provider whether the pack
 * is already enabled; if not, it starts downloadSticker on a background coroutine. That coroutine
 * posts progress to the UI thread, extracts each archive entry through resolveEntryFile, then
 * calls installSticker on the UI thread, whose intent result comes back through onActivityResult.
 * The exits seen here (already enabled, intent result, extraction error, cancel dialog) all leave
 * through finishOnce, which a shared flag limits to a single back-stack pop.
 */
package com.galteren.app.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.intDpToPx
import com.galteren.app.launchIo
import com.galteren.app.runOnUiThread
import com.galteren.app.showFragmentToast
import com.galteren.app.showToastSafely
import com.galteren.app.utils.NetworkClient
import com.galteren.app.utils.StickerPackLoader

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class StickerDownloadFragment : Fragment() {
    private lateinit var rootView: CoordinatorLayout
    private lateinit var bottomSheetRoot: CardView
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<CardView>
    /**
     * The views are nullable because onCreate writes to them before onCreateView assigns them, and
     * those early writes then do nothing.
     */
    private var statusText: TextView? = null
    private var progressText: TextView? = null
    private var progressBar: ProgressBar? = null

    private var stickerPackHelper: StickerPackLoader? = null

    private var identifier: String = ""
    private var downloadUrl: String = ""

    /**
     * Set by finishOnce so that repeated exit paths pop the back stack only once, and so that
     * showCancelDialog does nothing afterwards.
     */
    private var finished = false

    companion object FragmentFactory {
        /**
         * Arguments go into a Bundle, not constructor parameters, so that onCreate can read them
         * back whenever the fragment is created.
         */
        fun newInstance(identifier: String, downloadUrl: String): StickerDownloadFragment {
            val fragment = StickerDownloadFragment()
            val args = Bundle()
            args.putString("identifier", identifier)
            args.putString("downloadUrl", downloadUrl)
            fragment.arguments = args
            return fragment
        }
    }

    private fun downloadSticker(identifier: String) {
        val requireActivity = requireActivity()
        // Every run reuses one fixed cache file name, so a new download overwrites the previous
        // archive.
        val localFile = File(requireActivity.cacheDir, "tmp_wasticker_pack.zip")
        progressBar?.isIndeterminate = false
        launchIo {
            val progListener = object : NetworkClient.DownloadProgressListener {
                // Called from the download thread, so each update is posted to the UI thread;
                // context becomes null once the fragment is detached, and then the update is
                // skipped.
                override fun onProgress(bytesTotal: Long, bytesDownloaded: Long) {
                    context?.runOnUiThread {
                        // Percentage as a float, for example 512 of 2048 bytes gives 25.0, shown
                        // as 25%.
                        val prog = bytesDownloaded.toFloat() / bytesTotal * 100
                        progressBar?.progress = (prog).toInt()
                        statusText?.text = "下載中…"
                        progressText?.text = "${prog.toInt()}%"
                    }
                }
            }
            val code = NetworkClient.instance.downloadFile(localFile, downloadUrl, progListener)
            // Any status other than 200, or losing the activity during the download, ends the
            // coroutine with only a toast; finishOnce is not called on this path.
            if (activity == null || code != 200) {
                context?.runOnUiThread {
                    context?.showToastSafely("無法下載此貼圖 ($code)\n若問題持續，請聯絡我們")
                }
                return@launchIo
            }
            // Resolves to filesDir/assets/assets/wasticker/<identifier>; deleting it first means
            // files from an older install of the same pack cannot mix with the new ones.
            val outputPath = File(File(requireActivity.filesDir, "assets"), "assets/wasticker/${identifier}")
            if (outputPath.exists()) {
                outputPath.deleteRecursively()
            }
            outputPath.mkdirs()
            try {
                val zipsize = ZipFile(localFile).use { it.size() }
                val zipFileInput = FileInputStream(localFile)
                val zipInput = ZipInputStream(BufferedInputStream(zipFileInput))

                // use closes the zip stream and the wrapped file stream together, even when
                // extraction throws.
                zipInput.use {
                    var zipEntry: ZipEntry?
                    val buffer = ByteArray(1024)
                    // Unpack every entry of the downloaded archive into the sticker folder
                    while (true) {
                        zipEntry = zipInput.nextEntry
                        if (zipEntry != null) {
                            val fileName = zipEntry.name
                            // Every entry name passes the path check before anything is written,
                            // so an entry that points outside the folder throws IOException and
                            // goes to the catch below.
                            val entryFile = resolveEntryFile(outputPath, fileName)
                            if (zipEntry.isDirectory) entryFile.mkdirs()
                            else {
                                val existingFile = entryFile
                                if (existingFile.exists()) {
                                    existingFile.delete()
                                }
                                // Copies the current entry in chunks of up to 1024 bytes until
                                // read returns -1, which marks the end of this entry, not of the
                                // archive.
                                FileOutputStream(entryFile).use { fileOut ->
                                    var count: Int
                                    while (zipInput.read(buffer).also { count = it } != -1) {
                                        fileOut.write(buffer, 0, count)
                                    }
                                }
                                zipInput.closeEntry()
                            }
                        } else {
                            break
                        }
                    }
                }
                // Installing starts an activity and updates views, so it is posted to the UI
                // thread once extraction has finished.
                context?.runOnUiThread {
                    installSticker(identifier)
                }
            } catch (ex: IOException) {
                AppController.getCrashlytics()?.recordException(ex)
                ex.printStackTrace()
                context?.runOnUiThread {
                    context?.showToastSafely("無法安裝貼圖")
                    // isAdded guards finishOnce, which calls requireActivity and would throw if
                    // the fragment were already detached.
                    if (isAdded) finishOnce()
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the check. For
     * example, with base /x/id, the entry "a/b.png" gives /x/id/a/b.png and is accepted, but
     * "../c" gives /x/c and throws. Adding the separator stops a sibling such as /x/id2 from
     * passing the prefix test.
     */
    private fun resolveEntryFile(baseDir: File, entryName: String): File {
        val base = baseDir.canonicalFile
        val target = File(base, entryName).canonicalFile
        if (target != base && !target.path.startsWith(base.path + File.separator)) {
            throw IOException("Zip entry outside of target folder: $entryName")
        }
        return target
    }

    private fun installSticker(identifier: String) {
        // Reads back the files that were just extracted; a null result means the pack could not be
        // loaded, so no intent is sent.
        val sticker = StickerPackLoader(requireContext()).loadPack(identifier)
        if (sticker != null) {
            progressBar?.isIndeterminate = true
            statusText?.text = "正在安裝…"
            progressText?.text = ""

            val intent = Intent()
            // The request code 291 is matched in onActivityResult. If no app handles the action,
            // startActivityForResult throws, and the catch shows a toast but leaves the fragment
            // open.
            intent.action = "com.whatsapp.intent.action.ENABLE_STICKER_PACK"
            intent.putExtra("sticker_pack_id", identifier)
            intent.putExtra("sticker_pack_authority", "com.galteren.app.stickercontentprovider")
            intent.putExtra("sticker_pack_name", sticker.displayName)
            try {
                startActivityForResult(intent, 291)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance()?.recordException(e)
                Toast.makeText(context, "請更新 WhatsApp 版本以取得貼圖", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(context, "無法安裝貼圖", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Queries the external provider with this app's authority and the pack identifier. It returns
     * true only when the first row's "result" column is exactly 1, and false when there is no
     * cursor or any exception occurs.
     */
    private fun isWhitelisted(identifier: String): Boolean {
        try {
            val uri = Uri.Builder().scheme("content")
                .authority("com.whatsapp.provider.sticker_whitelist_check")
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", "com.galteren.app.stickercontentprovider")
                .appendQueryParameter("identifier", identifier).build()
            val cres = context?.contentResolver?.query(uri, null, null, null, null)
            val result = cres?.use {
                it.moveToFirst()
                it.getInt(it.getColumnIndexOrThrow("result"))
            }
            if (result == null) {
                return false
            }
            return result != 0 && result == 1
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance()?.recordException(e)
        }
        return false
    }

    /**
     * Each exit path may fire more than once (dialog, activity result, error), and the flag keeps
     * popBackStack to a single call.
     */
    private fun finishOnce() {
        if (finished) return
        finished = true

        val activity = requireActivity()
        val backStack = activity.supportFragmentManager
        backStack.popBackStack()
    }

    /**
     * Only offers cancelling while the bottom sheet is visible. Confirming pops the fragment, but
     * the download coroutine is not stopped by this code.
     */
    private fun showCancelDialog(v: View) {
        if (finished) return

        val activity = requireActivity()
        val state = bottomSheetRoot.visibility
        if (state == View.VISIBLE) {
            val dialog = AlertDialog.Builder(activity, AppController.dialogStyle)
                .setTitle("取消安裝")
                .setMessage("取消下載及安裝 WhatsApp Sticker?")
                .setPositiveButton("確定") { _, _ ->
                    finishOnce()
                }
                .setNegativeButton("取消", null).create()
            dialog.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        identifier = arguments?.getString("identifier", "") ?: ""
        downloadUrl = arguments?.getString("downloadUrl", "") ?: ""
        stickerPackHelper = StickerPackLoader(requireActivity())

        progressBar?.isIndeterminate = true
        statusText?.text = "正在取得貼圖…"
        progressText?.text = ""

        // This check makes a synchronous provider query on the main thread before any download
        // begins.
        if (isWhitelisted(identifier)) {
            // The view may not be created yet at this point
            if (::bottomSheetRoot.isInitialized) {
                bottomSheetRoot.visibility = View.GONE
            }
            showFragmentToast("此貼圖已加入至 WhatsApp")
            finishOnce()
            return
        }
        downloadSticker(identifier)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result for request 291, success or cancel, closes the fragment; other request codes
        // are ignored.
        if (requestCode == 291) {
            finishOnce()
            return
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = inflater.inflate(R.layout.fragment_download_wasticker, container, false)
        rootView = root as CoordinatorLayout
        // Taps on the area around the sheet open the cancel confirmation.
        rootView.setOnClickListener { v -> showCancelDialog(v) }

        bottomSheetRoot = rootView.findViewById(R.id.bottomsheet) as CardView
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetRoot)
        // The peek height is given in dp and converted to pixels for the current screen density.
        bottomSheetBehavior.setPeekHeight(requireContext().intDpToPx(400))
        bottomSheetBehavior.setState(4)
        statusText = bottomSheetRoot.findViewById(R.id.status_text) as TextView
        progressText = bottomSheetRoot.findViewById(R.id.progress_text) as TextView
        progressBar = bottomSheetRoot.findViewById(R.id.progress_bar) as ProgressBar
        return rootView as View
    }
}
