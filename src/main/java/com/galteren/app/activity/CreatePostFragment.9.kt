package com.galteren.app.activity

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.galteren.app.AppController
import com.galteren.app.Utils
import com.galteren.app.escapeJs
import com.galteren.app.intDpToPx
import com.galteren.app.launchIo
import com.galteren.app.runOnUiThread2
import com.galteren.app.showToastSafely
import com.galteren.app.views.KeyboardAwareLayout
import com.galteren.app.views.ToolbarFragment

class CreatePostFragment : ToolbarFragment() {

    companion object {
        private lateinit var TAG: String

        val quoteAuthorKey get() = keyQuote
        val catIdKey get() = keyTitle
        val subCatIdKey get() = keyContent
        val bodyKey get() = keyNewPost
        val threadIdKey get() = keyPost
        val postCountKey get() = keyDraftId
        val flagKey get() = keyPreview
        val titleKey get() = keyMode
        val urlKey get() = keyCategoryId
        val statusKey get() = keyReply
        val pageKey get() = keyPage
        val textKey get() = keyEdit
        val positionKey get() = keyThreadId

        val defaultKey get() = logTag
        val maxCountKey get() = requestCodeFirst
        val defaultIndex get() = modeDraft
        val limitIndex get() = modeQuote

        fun create3(
            position: Int = defaultIndex,
            page: Int? = null,
            title: String? = null,
            postCount: Int? = null,
            url: String? = null,
            quoteAuthor: String? = null,
            catId: Int? = null,
            subCatId: Int? = null,
            threadId: String? = null,
            body: String? = null,
            flag: Int? = null,
            text: String? = null,
            status: Int? = -1
        ): CreatePostFragment {
            val fragment = CreatePostFragment()
            val args = Bundle()

            args.putInt(positionKey, position)
            page?.let { args.putInt(pageKey, it) }
            title?.let { args.putString(titleKey, it) }
            postCount?.let { args.putInt(postCountKey, it) }
            url?.let { args.putString(urlKey, it) }
            quoteAuthor?.let { args.putString(quoteAuthorKey, it) }
            catId?.let { args.putInt(catIdKey, it) }
            subCatId?.let { args.putInt(subCatIdKey, it) }
            threadId?.let { args.putString(threadIdKey, it) }
            body?.let { args.putString(bodyKey, it) }
            flag?.let { args.putInt(flagKey, it) }
            text?.let { args.putString(textKey, it) }
            status?.let { args.putInt(statusKey, it) }

            fragment.setArguments(args)
            return fragment
        }
    }

    private lateinit var rootView: KeyboardAwareLayout

    private lateinit var toolbar2: Toolbar

    private lateinit var cardView: CardView

    // States
    private var imageUploadAllowed = false

    inner class QuoteJsBridge {
        private fun loadPostQuote(threadId: String, postId: String, url: String) {
            launchIo(QuoteFetchTask(this@CreatePostFragment, threadId, postId, url))
        }

        @JavascriptInterface
        fun documentFinishLoad(key: String) {
            val dataCache = contentText
            Utils.log(dataCache)
            quoteWebView.evaluateOnUiThread("Requester.onSuccessResponse('$key', $dataCache)")
            quoteWebView.evaluateOnUiThread("APP.display(\"${escapeJs(quoteText)}\")")
        }

        @JavascriptInterface
        fun get_post(thread_id: String, post_id: String, url: String) {
            loadPostQuote(thread_id, post_id, url)
        }

        @JavascriptInterface
        fun getBBCode(msg: String) {
        }

        @JavascriptInterface
        fun growl(what: String) {
            context?.showToastSafely(what)
        }

        @JavascriptInterface
        fun edit_quote(bbcode: String) {
            context?.runOnUiThread2(QuoteEditDialog(this@CreatePostFragment, bbcode))
        }

        @JavascriptInterface
        fun updatePreviewQuoteHeight(value: Long) {

        }
    }

    inner class PostInfoJsBridge {

        @JavascriptInterface
        fun documentFinishLoad(key: String) {

            val currentValues = contentText


            webView?.evaluateOnUiThread("Requester.onSuccessResponse('$key', $currentValues)")

            category?.let {
                webView?.evaluateOnUiThread("APP.updateCategory({cat_id: ${category?.cat_id}, sub_cat_id: ${subCategory?.cat_id}})")
            }

            webView?.evaluateOnUiThread("APP.updateContent(\"${escapeJs(txtContent.text.toString())}\")")
        }

        @JavascriptInterface
        fun requestPreviewEmbedUrl(url: String, callbackKey: String) {
            launchIo(UrlFetchTask(url, this@CreatePostFragment, callbackKey))
        }

        @JavascriptInterface
        fun update_height(height: Int) {
            webView?.post { animatePostInfoHeight(height) }
        }

        private fun animatePostInfoHeight(height: Int) {
            webView?.visibility = View.VISIBLE

            val params = webView?.layoutParams
            if (height != -1) {
                var reuse = false

                try {
                    if (createPostInfoFullscreenContainer.childCount > 0) {
                        if (createPostInfoFullscreenContainer.getChildAt(0) == webView) {
                            createPostInfoFullscreenContainer.removeView(webView)
                            createPostInfoFullscreenContainer.visibility = View.GONE
                            webView?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                intDpToPx(context!!, height))
                            createPostInfoContainer.addView(webView)
                            reuse = true
                        }
                    }
                } catch (e: Exception) {
                    AppController.crashlytics?.recordException(e)
                    e.printStackTrace()
                }

                if (!reuse) {
                    if (webView != null) {
                        try {
                            val animation = ValueAnimator.ofInt(webView!!.height, height)
                            animation.interpolator = AccelerateDecelerateInterpolator()
                            animation.addUpdateListener {
                                if (webView != null && params != null && context != null) {
                                    params.height = intDpToPx(context!!, it.animatedValue as Int)
                                    webView?.requestLayout()
                                }
                            }
                            animation.duration = 400
                            animation.start()
                        } catch (e: Exception) {
                            AppController.crashlytics?.recordException(e)
                            e.printStackTrace()
                        }
                    }
                }
            } else {
                collapsePostInfo()
            }
        }
    }

    interface LoadCallback {
        fun onProgress(current: Int, total: Int)
        fun onError(message: String)
        fun onComplete()
    }
}
