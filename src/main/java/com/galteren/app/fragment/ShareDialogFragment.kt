/*
 * Shows one forum reply in a WebView and lets the user share it either as a text link or as an
 * image of the rendered preview. create stores every input in companion fields and returns a bare
 * instance, so it must be called before the dialog is shown, and a later call overwrites the data
 * for any open instance. onCreateView builds the WebView and loads a share page. That page calls
 * back through JsBridge: documentFinishLoad answers with page settings and then sends the reply
 * via sendPreview, and updatePreviewQuoteHeight sizes the WebView and attaches it. The preview
 * button captures outputFrame into a bitmap, saves it through MediaStore or a FileProvider file
 * depending on the API level, and opens a share chooser.
 */
package com.galteren.app.fragment

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.galteren.app.AppController
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.escapeHtml
import com.galteren.app.escapeJs
import com.galteren.app.intDpToPx
import com.galteren.app.isWifiNetwork
import com.galteren.app.runOnUiThread2
import com.galteren.app.shareText
import com.galteren.app.showFragmentToast
import com.galteren.app.showToastSafely
import com.galteren.app.obj.GALTERENWebViewClient
import com.galteren.app.obj.Thread
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.ShortUrlEncoder
import com.galteren.app.views.WebView
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ShareDialogFragment : DialogFragment() {

    /**
     * Inflated root, cast to LinearLayout; its position in the window is the origin of the
     * PixelCopy rectangle.
     */
    private var rootLayout: LinearLayout? = null
    /**
     * Created in code rather than inflated; it joins the layout only once the page reports its
     * height, and is destroyed and nulled in onDestroyView, so later bridge calls do nothing.
     */
    var webView: WebView?       = null
        private set
    private var resultView: ImageView?  = null
    private var outputFrame: FrameLayout? = null
    private var sharePreviewButton: TextView? = null
    private var shareLinkButton: TextView? = null
    /**
     * The WebView is added here as the second child, and a non-null child at index 1 is what marks
     * it as already attached.
     */
    var resultContainer: RelativeLayout? = null
        private set
    private var progressBar: MaterialProgressBar? = null
    /**
     * Shown only when the content is taller than the dialog is wide and Utils.usingTheme equals
     * 43.
     */
    var dropShadow: RelativeLayout? = null
        private set
    private var bottomActionBar: LinearLayout? = null
    private var cardContainer: RelativeLayout? = null

    /**
     * Held statically and shared by every instance; onCreate dismisses the dialog when thread is
     * null.
     */
    companion object {
        private var thread: Thread? = null
        private var page         = ""
        private var postId       = ""
        private var postNumber   = ""
        private var activity: MasterActivity? = null
        private var content      = ""
        private var userNick     = ""
        private var userGender   = ""
        private var userInfoJson = ""
        private var fromFragment = ""
        /**
         * Fixed at true, so every shared message carries the short code.
         */
        private val useShortLink     = true

        /**
         * postNumber must be integer text because both share paths call toInt() on it, so text
         * such as "5a" throws NumberFormatException.
         */
        @JvmStatic
        fun create(
                mActivity: MasterActivity,
                obj: Thread?,
                page: String,
                postNumber: String,
                postId: String,
                userNick: String,
                userGender: String,
                contentBBCode: String,
                fromFragment: String
        ): ShareDialogFragment {

            thread            = obj
            this.page         = page
            this.postNumber   = postNumber
            this.postId       = postId
            activity          = mActivity
            this.userNick     = userNick
            this.userGender   = userGender
            content           = contentBBCode
            this.fromFragment = fromFragment

            // Built once here so sendPreview can pass it straight to the page, e.g. gender "M" and
            // nick "a" give {"gender":"M","nickname":"a"}.
            userInfoJson = JSONObject()
                    .put("gender", userGender)
                    .put("nickname", userNick)
                    .toString()
            return ShareDialogFragment()
        }
    }

    // ------------------------------------------------------------------ 生命周期

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After process death the system restores the dialog, but the companion fields are empty:
        // with no thread to share, it closes.
        if (thread == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_share_dialog, container, false)
        rootLayout = view as LinearLayout
        // Needs the fragment to be attached, because context!! throws otherwise.
        webView = WebView(context!!)

        resultView          = rootLayout?.findViewById(R.id.resultView)
        outputFrame         = rootLayout?.findViewById(R.id.outputFrame)
        sharePreviewButton  = rootLayout?.findViewById(R.id.sharePreviewBt)
        shareLinkButton     = rootLayout?.findViewById(R.id.shareLinkBt)
        resultContainer     = rootLayout?.findViewById(R.id.resultContainer)
        progressBar         = rootLayout?.findViewById(R.id.progressBar)
        dropShadow          = rootLayout?.findViewById(R.id.shareDialogDropShadow)
        bottomActionBar     = rootLayout?.findViewById(R.id.bottomActionBar)
        cardContainer       = rootLayout?.findViewById(R.id.cardContentContainer)

        // ── 分享連結 ──────────────────────────────────────────────────────
        shareLinkButton?.setOnClickListener {
            // Relies on onCreate having dismissed the dialog when no thread was set.
            val thr = thread!!
            val tid = thr.thread_id

            // Encode short link
            val shortCode = ShortUrlEncoder().buildShortUrl(tid, 2, postNumber.toInt())
            val longUrl   = "https://galteren.com/t/$tid/$page?ref=android&post=$postNumber"
            val shareUrl  = if (useShortLink) shortCode else longUrl

            // Example: title "T" and post "5" give "T", the URL, then "#5 回覆 - 分享自 GALTEREN 討論區" on
            // three lines.
            val textToShare = "${thr.title}\n$shareUrl\n#$postNumber 回覆 - 分享自 GALTEREN 討論區"
            // Type 11 makes recordShare pass true to logShareReply; the image paths pass 10, which
            // gives false.
            recordShare(11)
            (activity as? MasterActivity)?.let { act ->
                act.shareText(textToShare, "分享 - $tid")
            }
            dismiss()
        }

        // ── 分享預覽 ──────────────────────────────────────────────────────
        sharePreviewButton?.setOnClickListener {
            // Scrollbars are turned off before either capture path runs.
            webView?.setVerticalScrollBarEnabled(false)
            webView?.setHorizontalScrollBarEnabled(false)

            val views = outputFrame ?: return@setOnClickListener
            val wv    = webView     ?: return@setOnClickListener
            if (wv.isDestroyedFlag()) return@setOnClickListener

            // PixelCopy needs API 26 and reads the window surface, so hardware-drawn WebView
            // content is included. Below that, the view tree is drawn into a Canvas. On the
            // PixelCopy path, the callback runs only on SUCCESS, so a failed copy neither shares
            // the image nor dismisses the dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                captureLayoutWithPixelCopy(views) { bitmap -> saveAndShareBitmap(bitmap) }
            } else {
                val bitmap = captureLayoutBitmap(views)
                saveAndShareBitmap(bitmap)
            }
        }

        // Runs after the WebView exists so its background colour can be set too.
        applyThemeColors()
        loadWebContent()

        return rootLayout!!
    }

    override fun onDestroyView() {
        // The WebView is detached from its parent before destroy(), as WebView requires before it
        // is destroyed.
        webView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Releases only the static activity reference; the other companion fields keep their last
        // values.
        Companion.activity = null
        super.onDestroy()
    }

    // ------------------------------------------------------------------ 私有輔助方法

    /**
     * 保存 bitmap → 存至 MediaStore (API 29+) 或舊版 FileProvider，然後觸發系統分享 sheet。
     */
    private fun saveAndShareBitmap(bitmap: Bitmap) {
        // MediaStore RELATIVE_PATH is only honoured from API 29. Older devices write a file into
        // public external storage instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveBitmapToMediaStore(bitmap)
        } else {
            saveBitmapToFile(bitmap)
        }
    }

    private fun saveBitmapToMediaStore(bitmap: Bitmap) {
        // Seconds resolution, so two shares within the same second get the same name.
        val timestamp = System.currentTimeMillis() / 1000
        val fileName  = "galteren_share_$timestamp.png"
        // Resolves to "Pictures/GALTEREN/share" under shared storage.
        val relPath   = Environment.DIRECTORY_PICTURES + "/GALTEREN/share"

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE,    "image/png")
            put(MediaStore.MediaColumns.TITLE,        fileName)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relPath)
        }

        try {
            // insert returning null is turned into an IOException, so it falls into the catch
            // below.
            val imageUri = context?.contentResolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("建立 MediaStore record 失敗")

            val outputStream = context?.contentResolver?.openOutputStream(imageUri)
                ?: throw IOException("無法取得 Output Stream")

            // use closes the stream even if compress throws; PNG is lossless, so the 100 quality
            // value has no effect.
            val saved = outputStream.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (!saved) throw IOException("無法儲存圖片")

            val shortCode = ShortUrlEncoder().buildShortUrl(thread!!.thread_id, 2, postNumber.toInt())
            val longUrl   = "https://galteren.com/t/${thread!!.thread_id}/$page?ref=android&post=$postNumber"
            val shareUrl  = if (useShortLink) shortCode else longUrl
            val msg       = "${thread?.title}\n$shareUrl\n#$postNumber 回覆 - 分享自 GALTEREN 討論區"

            val sendIntent = Intent().apply {
                type   = "image/*"
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, imageUri)
                putExtra(Intent.EXTRA_TEXT, msg)
            }
            context?.startActivity(Intent.createChooser(sendIntent, "分享回覆"))
        } catch (e: Exception) {
            e.printStackTrace()
            context?.let { showToastSafely(it, "分享失敗: ${e.message}") }
        }
        // Outside the try, so the share is logged and the dialog closes whether saving succeeded
        // or failed.
        recordShare(10)
        dismiss()
    }

    private fun saveBitmapToFile(bitmap: Bitmap) {
        // When Utils.requestPermission returns false, nothing is saved and the dialog stays open.
        if (!Utils.requestPermission(activity!!)) return

        val timestamp = System.currentTimeMillis() / 1000
        val fileName  = "cache_$timestamp.jpg"

        // mkdir creates only the last path component, so the parent folder is made first.
        Environment.getExternalStoragePublicDirectory("GALTEREN").mkdir()
        val cacheDir = Environment.getExternalStoragePublicDirectory("GALTEREN/cache")
        cacheDir.mkdir()

        val pic    = File(cacheDir, fileName)
        val nomedia = File(cacheDir, ".nomedia")

        try {
            // A .nomedia file keeps the media scanner from indexing these temporary images.
            if (!nomedia.exists()) nomedia.createNewFile()

            // 刪除舊暫存檔
            cacheDir.listFiles()
                .filter { it.isFile && it.name.startsWith("cache_") }
                .forEach { it.delete() }

            val out = FileOutputStream(pic)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.close()

            // The authority has to match a FileProvider declaration in the manifest, or
            // getUriForFile throws; the catch below would then show a toast and leave the dialog
            // open.
            val uri = FileProvider.getUriForFile(context!!, "com.galteren.app.provider", pic)!!
            shareImageUri(uri)
        } catch (e: Exception) {
            AppController.crashlytics?.recordException(e)
            e.printStackTrace()
            showFragmentToast(this, "預覽圖片輸出錯誤")
        }
    }

    private fun shareImageUri(uri: Uri) {
        // Same message as the link share: title, short code, then a "#n 回覆" line.
        val shortCode = ShortUrlEncoder().buildShortUrl(thread!!.thread_id, 2, postNumber.toInt())
        val longUrl   = "https://galteren.com/t/${thread!!.thread_id}/$page?ref=android&post=$postNumber"
        val shareUrl  = if (useShortLink) shortCode else longUrl
        val msg       = "${thread?.title}\n$shareUrl\n#$postNumber 回覆 - 分享自 GALTEREN 討論區"

        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, msg)
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            setType("image/jpg")
        }

        // Read and write access is granted to each package that can handle ACTION_SEND for this
        // type, so whichever target is picked in the chooser can open the file URI.
        val resInfoList = activity!!.packageManager.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY)
        for (info in resInfoList) {
            activity!!.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        activity?.startActivity(Intent.createChooser(sendIntent, "分享回覆"))
        recordShare(10)
        dismiss()
    }

    // ------------------------------------------------------------------ WebView 設定

    private fun loadWebContent() {
        // The bridge is registered as "android" before loadUrl, so the page can call its methods
        // from its first load.
        webView?.setWebViewClient(GALTERENWebViewClient(context!!))
        webView?.addJavascriptInterface(JsBridge(), "android")
        webView?.setHorizontalScrollBarEnabled(false)

        var url = "https://galteren.com/share/0/page/1/?thread_id=${thread?.thread_id}"
        // "light" maps to light, and any other theme value maps to dark, e.g. "light" gives
        // &theme=light.
        url += "&theme=" + if (AppController.theme != "light") "dark" else "light"
        webView?.loadUrl(url)
    }

    /** dark / light 主題顏色 */
    private fun applyThemeColors() {
        // In dark mode only the card background is set to #191919; the other views keep their
        // layout colours.
        if (AppController.theme == "light") {
            rootLayout?.setBackgroundColor(Color.parseColor("#FFFFFF"))
            bottomActionBar?.setBackgroundColor(Color.parseColor("#FFFFFF"))
            shareLinkButton?.setTextColor(Color.parseColor("#000000"))
            sharePreviewButton?.setTextColor(Color.parseColor("#000000"))
            webView?.setBackgroundColor(Color.parseColor("#FFFFFF"))
        } else {
            cardContainer?.setBackgroundColor(Color.parseColor("#191919"))
        }
    }

    // -------------------------------------------------------------------
    // JavaScript ↔ 原生 橋接
    // -------------------------------------------------------------------

    inner class JsBridge {

        @JavascriptInterface
        fun growl(what: String) {
            context?.let { showToastSafely(it, what) }
        }

        @JavascriptInterface
        fun documentFinishLoad(key: String) {
            // Replies to the page's request under the key it sent, then pushes the reply content;
            // settings must arrive before the preview.
            val json = buildPageRequestJson()
            Utils.log(json)
            // The JSON is inserted unquoted, as a JavaScript object literal, while the key is
            // wrapped in single quotes.
            webView?.evaluateOnUiThread("Requester.onSuccessResponse('$key', $json)")
            sendPreview()
        }

        @JavascriptInterface
        fun updatePreviewQuoteHeight(height: Int) {
            // height is in dp and is converted to px below.
            if (context == null || dialog == null || dialog?.window == null) return

            // Posted to the decor view so it runs on the UI thread with the window's measured
            // width.
            dialog!!.window!!.decorView.post {
                val metrics    = dialog!!.window!!.decorView.width
                // The height is capped at the decor view's width: at density 3 with a 1080 px
                // width, 300 dp gives 900 px and is kept, while 500 dp gives 1500 px and is cut to
                // 1080.
                val heightPx   = intDpToPx(context!!, height)
                val layoutParams = RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        if (heightPx < metrics) heightPx else metrics
                )
                webView?.setLayoutParams(layoutParams)
                dropShadow?.visibility = if (heightPx > metrics && Utils.usingTheme == 43) View.VISIBLE else View.GONE
                // Only the first call attaches the WebView and hides the spinner; later calls just
                // resize it.
                if (webView != null && resultContainer?.getChildAt(1) == null) {
                    resultContainer?.addView(webView)
                    hideProgressBar()
                }
            }
        }

        @JavascriptInterface
        fun getBBCode(msg: String) { /* 接收原始 BBCode – 目前不使用 */ }

        @JavascriptInterface
        fun edit_quote(bbcode: String) {}

        @JavascriptInterface
        fun get_post(thread_id: String, post_id: String, url: String) {}
    }

    // ------------------------------------------------------------------ 工具方法

    private fun sendPreview() {
        Utils.log("App.Preview")
        // userInfoJson is escaped for a JS string and content for HTML, while postNumber goes in
        // raw; post "5" ends the call with ,"5").
        val script = "APP.preview(\"${escapeJs(userInfoJson)}\",\"${escapeHtml(content)}\",\"$postNumber\")"
        evaluateScript(script)
    }

    private fun captureLayoutWithPixelCopy(views: FrameLayout, callback: (Bitmap) -> Unit) {
        // The bitmap takes outputFrame's size, but the rectangle's origin is rootLayout's position
        // in the window. With the root at (0,120) and the frame at 1080x1500, the rectangle is
        // (0,120,1080,1620).
        val bitmap   = Bitmap.createBitmap(views.width, views.height, Bitmap.Config.ARGB_8888)
        val location = IntArray(2)
        rootLayout?.getLocationInWindow(location)
        try {
            val window = dialog!!.window!!
            val rect   = Rect(location[0], location[1], location[0] + views.width, location[1] + views.height)
            PixelCopy.request(
                    window, rect, bitmap,
                    { result -> if (result == PixelCopy.SUCCESS) callback(bitmap) },
                    Handler(Looper.myLooper()!!)
            )
        } catch (e: Exception) {
            // Failures are only recorded, and the callback never runs.
            AppController.crashlytics?.recordException(e)
        }
    }

    private fun captureLayoutBitmap(layout: FrameLayout): Bitmap {
        // A software render of the frame through View.draw, used below API 26.
        val bitmap = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        layout.draw(canvas)
        layout.destroyDrawingCache()
        return bitmap
    }

    private fun buildPageRequestJson(): String {
        val jo = JSONObject()
        jo.put("thread_id", thread?.thread_id)
        jo.put("page", 1)
        jo.put("theme", if (AppController.theme != "light") "dark" else "light")

        val setting = AppSettings
        val loadImg = setting.getString("setting_loadimage_2")
        // Only the first true branch applies, so the YouTube flag is sent only when images are not
        // click-to-show; "load_none" gives is_click_2_show_img=1 and no is_show_youtube even if
        // previews are enabled.
        when {
            loadImg == "load_wifi" && !isWifiNetwork(activity as MasterActivity) -> jo.put("is_click_2_show_img", 1)
            loadImg == "load_none"                               -> jo.put("is_click_2_show_img", 1)
            setting.getBoolean2("setting_ytpreview", true)       -> jo.put("is_show_youtube", 1)
        }
        if (!setting.getBoolean2("setting_loadicon", true)) jo.put("is_show_hkgmoji", 0)
        if (!setting.getBoolean2("setting_animationicon", false)) jo.put("is_gif", 0)
        if (Utils.isUser()) jo.put("user_id", setting.getString("user_id"))
        // Falls back from SHA1UUID to UUID to an empty value.
        jo.put("device_id", setting.getString2("SHA1UUID", setting.getString2("UUID", "")))
        jo.put("hide_loadingbar", 1)
        jo.put("text_size", setting.getString2("setting_fontsize", "normal"))
        jo.put("version", 7010436)
        if (!setting.isReduceBandwidth()) jo.put("mobify", 0)
        // AppController.locale is parsed as JSON text, so an invalid value throws JSONException
        // out of documentFinishLoad.
        if (AppController.locale.isNotEmpty()) jo.put("post_meta", JSONObject(AppController.locale))

        return jo.toString()
    }

    private fun recordShare(shareType: Int) {
        // Without a thread, nothing is logged.
        val thr = thread ?: return
        AppController.logger.logShareReply(thr.title, thr.thread_id, shareType == 11)
    }

    private fun evaluateScript(script: String) {
        // evaluateJavascript must run on the UI thread, and its result is ignored.
        context?.runOnUiThread2 { webView?.evaluateJavascript(script, null) }
    }

    private fun hideProgressBar() {
        progressBar?.visibility = View.GONE
    }
}
