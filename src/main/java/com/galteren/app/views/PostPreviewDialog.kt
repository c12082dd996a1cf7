/*
 * Shows a preview of a post in a dialog: it builds and sizes the dialog, wires the submit and
 * expand buttons, and loads a preview page into a WebView placed inside it. The page calls back
 * through JsBridge, registered under the name "android". When the page reports it has finished
 * loading, the bridge injects the request params and the user, text and quote data. The page can
 * also request posts, which are fetched on an IO coroutine and handed back to page JavaScript on
 * the UI thread. showPreviewDialog is the entry point, because it assigns webViewContainer before
 * loadPreviewPage uses it.
 */
package com.galteren.app.views

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.activity.CreatePostFragment
import com.galteren.app.api.ThreadApi
import com.galteren.app.escapeHtml
import com.galteren.app.escapeJs
import com.galteren.app.intDpToPx
import com.galteren.app.launchIo
import com.galteren.app.obj.GALTERENWebViewClient
import com.galteren.app.obj.json.GeneralJson
import com.galteren.app.runOnUiThread2
import com.galteren.app.showToastSafely

class PostPreviewDialog(
    val activity: Activity,
    private val mode: Int,
    val userJson: String,
    val previewText: String,
    val quoteJson: String,
    val webviewParams: String,
    private val callback: ActionCallback
) {
    interface ActionCallback {
        fun onOptionSelected(option: Int)
    }

    /**
     * Stays null until loadPreviewPage runs, so the bridge methods reach it through safe calls.
     */
    private var webView: WebView? = null
    /**
     * Assigned in showPreviewDialog. Reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webViewContainer: FrameLayout

    /**
     * JavascriptInterface methods are not called on the UI thread, so all script evaluation goes
     * through evaluateOnUiThread.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun getBBCode(msg: String) {}

        @JavascriptInterface
        fun documentFinishLoad(key: String) {
            // key is escaped so it fits inside a JS string literal. webviewParams is inserted
            // unescaped as a JS expression.
            webView?.evaluateOnUiThread("Requester.onSuccessResponse(\"${key.escapeJs()}\", $webviewParams)")
            // The text goes through escapeHtml and then escapeJs, so the JS escaping also covers
            // whatever the first step produces.
            val escapedText = previewText.escapeHtml().escapeJs()
            webView?.evaluateOnUiThread(
                "APP.preview(\"${userJson.escapeJs()}\",\"$escapedText\",\"${quoteJson.escapeJs()}\")"
            )
        }

        @JavascriptInterface
        fun get_post(thread_id: String, post_id: String, url: String) {
            fetchPostInBackground(thread_id, post_id, url)
        }

        private fun fetchPostInBackground(threadId: String, postId: String, url: String) {
            launchIo {
                // A non-numeric thread id makes toInt throw NumberFormatException here, before any
                // request is made.
                val response = ThreadApi(activity).fetchPost(threadId.toInt(), postId)
                activity.applicationContext.runOnUiThread2 {
                    // Only a parsed object with success equal to 1 goes to onSuccessResponse. A
                    // null parse or any other value goes to onErrorResponse. In both cases the raw
                    // response is inserted as a JS expression.
                    val json = Gson().fromJson(response, GeneralJson::class.java)
                    if (json != null && json.success == 1) {
                        webView?.evaluateOnUiThread("Requester.onSuccessResponse(\"${url.escapeJs()}\",$response)")
                    } else {
                        webView?.evaluateOnUiThread("Requester.onErrorResponse(\"${url.escapeJs()}\",$response)")
                    }
                }
            }
        }

        @JavascriptInterface
        fun growl(what: String) {
            activity.applicationContext.showToastSafely(what)
        }
    }

    /**
     * Returning true for every URL override keeps the WebView on the preview page rather than
     * following links.
     */
    private class PreviewWebViewClient(activity: Activity) : GALTERENWebViewClient(activity) {
        override fun shouldOverrideUrlLoading(
            view: android.webkit.WebView?,
            request: WebResourceRequest?
        ): Boolean = true
    }

    private fun loadPreviewPage() {
        webView = WebView(activity)
        webView!!.isHorizontalScrollBarEnabled = false
        webViewContainer.addView(webView)
        webView!!.webViewClient = PreviewWebViewClient(activity)
        // The interface is added before loadUrl, so the page can already see the android object
        // when it loads.
        webView!!.addJavascriptInterface(JsBridge(), "android")
        webView!!.loadUrl("https://forum.example/preview/0/page/1/")
    }

    private fun onSubmitAsNonPushClick(dialog: Dialog, it: View?) {
        callback.onOptionSelected(10)
        dialog.dismiss()
    }

    private fun onSubmitClick(dialog: Dialog, it: View?) {
        callback.onOptionSelected(11)
        dialog.dismiss()
    }

    private fun onExpandClick(dialog: Dialog, btExpand: ImageView, it: View?) {
        val window = dialog.window
        if (window != null) {
            try {
                val rootView = activity.window.decorView
                // The width uses the shorter side of the decor view, and the height target is 75%
                // of its height. Example: 1080x2340 gives a width of 1080 and a height of 1755.
                val screenWidth = Math.min(rootView.width, rootView.height)
                val fullHeight = (rootView.height * .75f).toInt()

                // The animation runs from the dialog's current height to the target, calling
                // setLayout on every frame. Errors are logged and recorded, and the expand button
                // is hidden in every case.
                val animation = ValueAnimator.ofInt(window.decorView.height, fullHeight)
                animation.addUpdateListener { animator -> updateDialogHeight(window, screenWidth, animator) }
                animation.interpolator = AccelerateDecelerateInterpolator()
                animation.start()
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance()?.recordException(e)
            }
        }
        btExpand.visibility = View.GONE
    }

    private fun updateDialogHeight(window: Window, screenWidth: Int, animator: ValueAnimator) {
        window.setLayout(screenWidth, animator.animatedValue as Int)
    }

    fun showPreviewDialog() {
        val dialog = Dialog(activity, R.style.TransparentBGDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_preview_post)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val rootView = activity.window.decorView
        val screenWidth = Math.min(rootView.width, rootView.height)
        // The height is capped at the smaller of 400dp and 75% of the root height. Example: at
        // density 3, 400dp is 1200px, and 75% of 2340 is 1755, so 1200 is used.
        val screenHeight = Math.min(dialog.context.intDpToPx(400), (rootView.height * .75f).toInt())
        dialog.window?.setLayout(screenWidth, screenHeight)

        webViewContainer = dialog.findViewById(R.id.webViewContainer)
        val divider: View = dialog.findViewById(R.id.divider)
        val headerText: TextView = dialog.findViewById(R.id.headerText)
        val btSubmitAsNonPush: LinearLayout = dialog.findViewById(R.id.btn_submit_as_non_push)
        val btSubmitText: TextView = dialog.findViewById(R.id.btn_submit_text)
        val btnExpand: ImageView = dialog.findViewById(R.id.headerExpand)

        btSubmitAsNonPush.setOnClickListener { onSubmitAsNonPushClick(dialog, it) }
        dialog.findViewById<LinearLayout>(R.id.btn_submit).setOnClickListener {
            onSubmitClick(
                dialog,
                it
            )
        }

        // In MODE_CREATE only the plain submit button stays, and the divider between the buttons
        // is hidden as well.
        if (mode == CreatePostFragment.MODE_CREATE) {
            btSubmitAsNonPush.visibility = View.GONE
            divider.visibility = View.GONE
        }
        // MODE_QUOTE gets the reply labels here and in the header. Every other mode gets the
        // posting labels.
        btSubmitText.text = if (mode == CreatePostFragment.MODE_QUOTE) " 回　覆　" else " 發　表　"
        headerText.setTextColor(if (Utils.usingTheme == 43) ContextCompat.getColor(activity, R.color.theme_yellow) else Color.BLACK)
        headerText.text =
            "預覽${if (mode == CreatePostFragment.MODE_QUOTE) "回覆" else "發表"}"
        btnExpand.setOnClickListener { onExpandClick(dialog, btnExpand, it) }

        // Runs after webViewContainer is set and before show, so the page starts loading while the
        // dialog appears.
        loadPreviewPage()
        dialog.show()
    }

    companion object
}
