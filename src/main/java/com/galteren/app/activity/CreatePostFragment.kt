package com.galteren.app.activity

import android.content.Context
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.AppController
import com.galteren.app.adapter.EmojiAdapter
import com.galteren.app.api.EmbedPreviewApi
import com.galteren.app.api.ImageUploader
import com.galteren.app.api.ThreadApi
import com.galteren.app.obj.json.CreateChildThreadJson
import com.galteren.app.obj.json.GeneralJson
import com.galteren.app.runOnUiThread
import com.galteren.app.showToastSafely
import com.galteren.app.utils.AppSettings
import alertbar.AlertBar
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

class CreatePostFragment {

    class UrlFetchTask(
        private val url: String,
        private val owner: CreatePostFragment,
        private val callbackKey: String
    ) : () -> Unit {
        override fun invoke() {
            val response = EmbedPreviewApi().fetchPreviewUrl(url)
            // As in QuoteFetchTask, a missing context silently drops the preview response.
            owner.context?.let {
                runOnUiThread(it, FetchResponseDispatch(owner, callbackKey, response))
            }
        }

        private class FetchResponseDispatch(
            private val owner: CreatePostFragment,
            private val callbackKey: String,
            private val response: String
        ) : (Context) -> Unit {
            override fun invoke(context: Context) {
                // Escape so the response stays a plain single-quoted JS string
                owner.webView?.evaluateOnUiThread(
                    "Requester.onSuccessResponse(${toJsStringLiteral(callbackKey)}, ${toJsStringLiteral(response)})"
                )
            }
        }
    }

    private class PostFormEnabler(private val owner: CreatePostFragment) : (Context) -> Unit {
        override fun invoke(context: Context) {
            owner.txtContent.setEnabled(true)
            owner.txtTitle.setEnabled(true)
            owner.post_cat_bt.setClickable(true)
            owner.progressBar.visibility = View.GONE
        }
    }

    private class PostErrorToast(
        private val owner: CreatePostFragment,
        private val result: GeneralJson
    ) : (Context) -> Unit {
        override fun invoke(context: Context) {
            // The toast is skipped once the fragment is no longer attached.
            if (owner.isAttached()) {
                showToastSafely(context, result.error_message)
            }
        }
    }

    private class QuoteEditDialog(
        private val owner: CreatePostFragment,
        private val bbcode: String
    ) : (Context) -> Unit {
        override fun invoke(context: Context) {
            owner.quotedPost?.let { post ->
                AlertDialog.Builder(
                    owner.masterActivity!!,
                    AppController.dialogStyle
                )
                    .setTitle("編輯引用")
                    .setMessage("編輯引用後，「${post.user_nickname}」將不會收到被引用通知，是否繼續？")
                    .k("啱呀") { _, _ ->
                        owner.quotedPost = null
                        // The quote state is cleared before the text is inserted. The bbcode then
                        // lives only in the content, and no quote reference remains to be sent.
                        owner.quoteJson = "{}"
                        owner.quoteContent = ""
                        // Inserting at index 0 keeps the edited quote above anything already
                        // typed. This throws if the content text is null.
                        owner.txtContent.text!!.insert(0, bbcode + "\n")
                        owner.quoteWebView.visibility = View.GONE
                    }
                    .g("不了") { dialog, _ -> dialog.dismiss() }
                    .create()
                    .show()
            }
        }
    }

    private class QuoteFetchTask(
        private val owner: CreatePostFragment,
        private val thread_id: String,
        private val post_id: String,
        private val url: String
    ) : () -> Unit {
        override fun invoke() {
            // This blocks until the post is fetched, so it must run off the main thread. A
            // non-numeric thread_id throws NumberFormatException here.
            val payload = ThreadApi(owner.context).fetchPost(thread_id.toInt(), post_id)
            // If the fragment has lost its context, the fetched payload is dropped and the page
            // gets no callback.
            owner.context?.let {
                runOnUiThread(it, QuoteResponseDispatch(owner, payload, url))
            }
        }

        private class QuoteResponseDispatch(
            private val owner: CreatePostFragment,
            private val content: String,
            private val url: String
        ) : (Context) -> Unit {
            /**
             * Every failure falls through to onErrorResponse: no master activity, no gson, a null
             * parse or success other than 1. The page therefore always gets exactly one callback
             * for url.
             */
            override fun invoke(context: Context) {
                val master = owner.masterActivity
                if (master != null) {
                    val root = master.gson?.fromJson(content, GeneralJson::class.java)
                    if (root != null && root.success == 1) {
                        // content is passed as a quoted string and parsed in the page with
                        // JSON.parse, so the payload must be valid JSON text on both paths.
                        owner.quoteWebView.evaluateOnUiThread(
                            "Requester.onSuccessResponse(${toJsStringLiteral(url)},JSON.parse(${toJsStringLiteral(content)}))"
                        )
                        return
                    }
                }
                owner.quoteWebView.evaluateOnUiThread(
                    "Requester.onErrorResponse(${toJsStringLiteral(url)},JSON.parse(${toJsStringLiteral(content)}))"
                )
            }
        }
    }

    private class PostFormReset(private val owner: CreatePostFragment) : (Context) -> Unit {
        override fun invoke(context: Context) {
            owner.txtContent.setEnabled(true)
            owner.txtTitle.setEnabled(true)
            owner.post_cat_bt.setClickable(true)
            owner.progressBar.visibility = View.GONE
        }
    }

    /**
     * The names match ColorKeyList by index, so both lists must keep the same order and length.
     */
    private object ColorNameList : () -> List<String> {
        override fun invoke(): List<String> {
            return listOf("紅色", "橙色", "黃色", "綠色", "青色", "藍色", "紫色", "粉紅", "桃紅")
        }
    }

    private object ColorKeyList : () -> List<String> {
        override fun invoke(): List<String> {
            return listOf("red", "orange", "yellow", "green", "aqua", "blue", "purple", "pink", "peach")
        }
    }

    /**
     * The names match SizeKeyList by index. Index 0 is the largest, size=6.
     */
    private object SizeNameList : () -> List<String> {
        override fun invoke(): List<String> {
            return listOf("超大", "特大", "大", "一般", "小", "特小")
        }
    }

    private object SizeKeyList : () -> List<String> {
        override fun invoke(): List<String> {
            return listOf("size=6", "size=5", "size=4", "size=3", "size=2", "size=1")
        }
    }

    // Starts the debounce timer once the title has at least five characters
    private class TitleLengthWatcher(
        private val started: Ref.BooleanRef,
        private val timer: TitleDebounceTimer
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(editable: Editable?) {
            // The flag prevents a second timer while one is pending. Titles shorter than five
            // characters never trigger a post.
            if (!started.element && editable.toString().length >= 5) {
                timer.start()
                started.element = true
            }
        }
    }

    /**
     * This is a fixed 500 ms delay from the first qualifying edit. Edits made during the window do
     * not restart it, and the title is read when it finishes.
     */
    private class TitleDebounceTimer(
        private val started: Ref.BooleanRef,
        private val owner: CreatePostFragment
    ) : CountDownTimer(500, 500) {
        override fun onFinish() {
            // Clearing the shared flag lets the next edit, with at least five characters, schedule
            // another post.
            started.element = false
            owner.postMessage(owner.txtTitle.text.toString())
        }

        override fun onTick(millisUntilFinished: Long) = Unit
    }

    private class ProgressNotifyTask(
        private val callback: LoadCallback,
        private val currentJobIndx: AtomicInteger,
        private val jobList: List<ImageUploader.ImageFilePayload>
    ) : (Context) -> Unit {
        /**
         * This reports the index at the time it runs, so it can be ahead of the upload that posted
         * it.
         */
        override fun invoke(context: Context) {
            callback.onProgress(currentJobIndx.get(), jobList.size)
        }
    }

    private class ResultNotifyTask(
        private val callback: LoadCallback,
        private val result: String,
        private val currentJobIndx: AtomicInteger,
        private val jobList: List<ImageUploader.ImageFilePayload>
    ) : (Context) -> Unit {
        /**
         * The index is read when this runs on the UI thread, not when it was posted. onComplete
         * fires only if the job at that moment is the last one; with an empty job list it never
         * fires.
         */
        override fun invoke(context: Context) {
            callback.onError(result)
            if (currentJobIndx.get() == jobList.size - 1) {
                callback.onComplete()
            }
        }
    }

    private class TabScrollListener(
        private val layoutManager: LinearLayoutManager,
        private val owner: CreatePostFragment
    ) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val firstCompletelyVisibleItem = layoutManager.g2()
            // The selection is updated only when the first fully visible item changes, not on
            // every scrolled pixel.
            if (owner.selectedSize != firstCompletelyVisibleItem) {
                owner.selectedSize = firstCompletelyVisibleItem
                owner.emojiAdapter?.selectedPosition = firstCompletelyVisibleItem
                owner.icon_tab.scrollToPosition(firstCompletelyVisibleItem)
            }
        }
    }

    private class CategoryClickListener(
        private val layoutManager: LinearLayoutManager,
        private val owner: CreatePostFragment
    ) : EmojiAdapter.OnCardClickListener {
        override fun onCardClick(view: View, position: Int) {
            layoutManager.G2(position, 0)
            owner.emojiAdapter!!.selectedPosition = position
            owner.selectedSize = 0
        }
    }

    private class ChildThreadDialog(
        private val owner: CreatePostFragment,
        private val result: CreateChildThreadJson
    ) : (Context) -> Unit {
        override fun invoke(context: Context) {
            AlertDialog.Builder(context, AppController.dialogStyle)
                .setTitle("延續主題已開設")
                .setMessage("繼續開設新主題?")
                .k("立即前往") { dialog, _ ->
                    dialog.dismiss()
                    // The setting chooses which thread page fragment opens the new child thread at
                    // page 1.
                    if (AppSettings.getBoolean2("setting_viewpager", false)) {
                        owner.masterActivity?.let {
                            it.transitionFromTop(
                                ThreadPageFragment2.createWithPage(result.response.thread_id.toInt(), 1, 0, false, "", null, null)
                            )
                        }
                    } else {
                        owner.masterActivity?.let {
                            it.transitionFromTop(
                                ThreadPageFragment.newInstanceDefaults(result.response.thread_id.toInt(), 1, 0, false, "", null, null)
                            )
                        }
                    }
                }
                .g("開設新主題") { dialog, _ ->
                    owner.setFormDisabled(true)
                    dialog.dismiss()
                }
                .create()
                .show()
        }
    }

    private class ChildThreadErrorToast(
        private val owner: CreatePostFragment,
        private val result: CreateChildThreadJson
    ) : (Context) -> Unit {
        override fun invoke(context: Context) {
            if (owner.isAttached()) {
                showToastSafely(context, result.error_message)
            }
        }
    }

    private class ToolbarListener(private val owner: CreatePostFragment) : AlertBar.Listener {
        /**
         * Any bar event makes the form visible again.
         */
        override fun onEvent(bar: AlertBar, event: AlertBar.Event) {
            owner.setFormVisible(true)
        }

        override fun onSlide(bar: AlertBar, percentVisible: Float) = Unit
        override fun onVisibility(bar: AlertBar, isShowing: Boolean) = Unit
    }
}

/**
 * Wraps value in single quotes so it can be spliced into evaluated JavaScript. Backslash and quote
 * are escaped so the literal cannot end early. CR, LF, U+2028 and U+2029 are escaped because
 * JavaScript treats them as line terminators, which a string literal may not contain raw. Example:
 * it's becomes 'it\'s'. An empty value gives ''.
 */
private fun toJsStringLiteral(value: String): String {
    // The capacity of length + 2 covers only the two quotes. The builder grows when characters are
    // escaped.
    val sb = StringBuilder(value.length + 2).append('\'')
    for (c in value) {
        when (c) {
            '\\' -> sb.append("\\\\")
            '\'' -> sb.append("\\'")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\u2028' -> sb.append("\\u2028")
            '\u2029' -> sb.append("\\u2029")
            else -> sb.append(c)
        }
    }
    return sb.append('\'').toString()
}
