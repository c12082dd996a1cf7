package com.galteren.app.activity

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import com.andrognito.flashbar.Flashbar
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.adapter.ThreadTitleAdapter
import com.galteren.app.api.ImageUploader
import com.galteren.app.launchIo
import com.galteren.app.obj.GALTERENWebViewClient
import com.galteren.app.resolveThemeColor
import com.galteren.app.runOnUiThread2
import com.galteren.app.shouldOverrideUrl
import com.galteren.app.showFragmentToast
import com.galteren.app.toDisplayText
import com.galteren.app.views.EditText
import com.galteren.app.views.PostTitleAutoCompleteTextView
import com.galteren.app.views.QuoteWebView
import com.galteren.app.views.ToolbarFragment
import com.galteren.app.views.WebView
import java.util.concurrent.atomic.AtomicInteger
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class CreatePostFragment : ToolbarFragment() {

    companion object {
        private lateinit var TAG: String
    }

    private lateinit var quoteWebView: com.galteren.app.views.QuoteWebView
    private lateinit var progressBar: MaterialProgressBar
    private lateinit var createPostInfoContainer: FrameLayout
    private var webView : WebView? = null
    private lateinit var suggestionAdapter: ThreadTitleAdapter
    private lateinit var btnPushImage: ImageView
    private lateinit var attachedFilesContainer: LinearLayout
    private lateinit var postCatButton: CardView
    private lateinit var titleInput: PostTitleAutoCompleteTextView
    private lateinit var contentInput: EditText
    private lateinit var attachmentCard: CardView
    private var imageUploading = false
    private var tnc = false
    private var draftLoaded = false
    private var username: String? = null
    private lateinit var colorNames: Lazy<List<*>>
    private lateinit var colorValues: Lazy<List<*>>
    private lateinit var sizeNames: Lazy<List<*>>
    private lateinit var sizeValues: Lazy<List<*>>

    private var quotePostId: String? = null
    private fun onCenterClick(view: View) {
        insertTag("center")
    }


    private fun getColorNames() = colorNames.value as List<*>
    private fun getColorValues() = colorValues.value as List<*>
    private fun getSizeNames() = sizeNames.value as List<*>
    private fun getSizeValues() = sizeValues.value as List<*>

    private fun onSpoilerClick(view: View) {
        insertTag("spoiler")
    }

    private fun onQuoteClick(view: View) {
        insertTag("quote")
    }
    private fun onMemberClick(view: View) {
        insertTag("member")
    }

    private fun onRightClick(view: View) {
        insertTag("right")
    }

    private fun onCodeClick(view: View) {
        insertCodeBlock()
    }

    private var quoteMessageId = 0
    private val maxContentLength = 0
    private var selectedPage = 0

    private fun onSubmitClick(view: View) {
        // Empty or null content stops the submit with a toast.
        if (contentInput.text.isNullOrEmpty()) {
            showFragmentToast(this, "請輸入內容")
            return
        }
        submitPost2()
    }



    private fun onFontColorClick(view: View) {
        showColoredChoices("字型顏色", getColorNames(), getColorValues())
    }

    private var cachedViews: HashMap<*, *>? = null


    private fun initWebView(){
        webView = WebView(context!!)
        // Colour 0 is fully transparent, so the fragment background shows through.
        webView!!.setBackgroundColor(0)
        webView!!.setWebViewClient(object : GALTERENWebViewClient(webView!!.context!!){
            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, request: WebResourceRequest?): Boolean {
                // A null request returns true, which blocks the load.
                return request?.let { shouldOverrideUrl(this, masterActivity!!, it.url) } ?: true
            }

            // This String overload serves older Android versions that never call the
            // WebResourceRequest variant.
            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, url: String): Boolean {
                return shouldOverrideUrl(this, masterActivity!!, Uri.parse(url))
            }
        })
        webView!!.addJavascriptInterface(PostInfoJsBridge(), "android")
        // Theme 42 loads the page in light mode; every other value loads it in dark mode.
        val theme = if (Utils.usingTheme == 42) "light" else "dark"
        webView!!.loadUrl("https://forum.example/create_post/0/page/1/?theme=$theme")
        createPostInfoContainer.addView(webView!!)
        // The view is added but starts hidden.
        webView!!.visibility = View.GONE
    }

    // Fills the title field with the chosen suggestion
    private fun initTitleAdapter() {
        suggestionAdapter = ThreadTitleAdapter(context!!, -1)
        suggestionAdapter.setOnItemClickListener(object : ThreadTitleAdapter.OnItemClickListener {
            override fun onItemClick(item: ThreadTitleAdapter.Item, position: Int) {
                titleInput.setText(toDisplayText(item.title))
            }
        })
        titleInput.setAdapter(suggestionAdapter)
    }

    private fun onFontSizeClick(view: View) {
        showChoiceDialog("字型大小", getSizeNames(), getSizeValues())
    }

    // Uploads the current job in the background and reports progress and result on the UI thread
    private fun runJobs(
        imageJobs: List<ImageUploader.ImageFilePayload>,
        jobIndex: AtomicInteger,
        callback: LoadCallback
    ) {
        launchIo {
            // Progress is posted before the upload starts. It and the result are dropped when the
            // fragment has no context.
            context?.runOnUiThread2(ProgressNotifyTask(callback, jobIndex, imageJobs))
            val uploaders = ImageUploader.buildUploaders(masterActivity?.getPropertyJson()!!)
            // jobIndex chooses which payload is uploaded; the uploaders built from the property
            // JSON are passed along as fallbacks.
            val filePath = ImageUploader.uploadWithFallback(activity!!, imageJobs[jobIndex.get()], uploaders)
            Thread.sleep(1000)
            context?.runOnUiThread2(ResultNotifyTask(callback, filePath, jobIndex, imageJobs))
        }
    }


    interface LoadCallback{
        fun onProgress(progress: Int, total: Int)
        fun onError(message: String)
        fun onComplete()
    }

    // Wraps the selection in inline code, or in a code block when it spans several lines
    private fun insertCodeBlock(){
        if (!contentInput.isEnabled) return
        // The selection can run backwards, with start after end, so the smaller index is taken as
        // the start.
        val selectionStart =
            if (contentInput.selectionStart > contentInput.selectionEnd) contentInput.selectionEnd else contentInput.selectionStart
        val selectionEnd =
            if (contentInput.selectionStart > contentInput.selectionEnd) contentInput.selectionStart else contentInput.selectionEnd

        val selection = contentInput.text.toString().substring(selectionStart, selectionEnd)
        val isSingleLine = !selection.contains("\n")

        if(selectionStart != selectionEnd){
            if(isSingleLine) {
                contentInput.text!!.insert(selectionEnd, "`")
                contentInput.text!!.insert(selectionStart, "`")
            } else {
                // The closing fence goes in first, at the end index, so the start index still
                // points at the same character when the opening fence is added.
                contentInput.text!!.insert(selectionEnd, "\n```")
                contentInput.text!!.insert(selectionStart, "```\n")
            }
            // The offset is the length of the opening marker: one backtick, or three backticks
            // plus a newline. Selecting 5..9 on one line gives 6..10 after wrapping, so the
            // original text stays selected.
            val offset = if (isSingleLine) 1 else 4
            contentInput.setSelection(
                selectionStart + offset, selectionStart + offset + selectionEnd - selectionStart
            )
        } else {
            // With no selection, the caret is placed between the two backticks, ready for typing.
            contentInput.text!!.insert(selectionStart, "``")
            contentInput.setSelection(selectionStart + 1, selectionStart + 1)
        }
    }



    // Wraps the selection in [tag]...[/tag]; without a selection, url and img tags are pre-filled from the clipboard
    private fun insertTag(tag: String) {
        // Input is ignored while the content field is disabled.
        if (!contentInput.isEnabled) return
        val selectionStart =
            if (contentInput.selectionStart > contentInput.selectionEnd) contentInput.selectionEnd else contentInput.selectionStart
        val selectionEnd =
            if (contentInput.selectionStart > contentInput.selectionEnd) contentInput.selectionStart else contentInput.selectionEnd
        var defaultText: CharSequence = ""
        if (selectionStart != selectionEnd) {
            // The closing tag is inserted first so that selectionStart stays valid for the opening
            // tag.
            contentInput.text!!.insert(selectionEnd, "[/$tag]")
            contentInput.text!!.insert(selectionStart, "[$tag]")

            // This reselects the wrapped text. For "quote", "[quote]" is 7 characters, so 3..8
            // becomes 10..15.
            contentInput.setSelection(
                (selectionStart + "[$tag]".length),
                selectionStart + "[$tag]".length + selectionEnd - selectionStart)
        } else {
            // Only url and img get placeholder text. For other tags defaultText stays empty and
            // the caret ends up between the tags.
            if (tag == "url" || tag == "img") {
                var defaultText2: CharSequence = "圖片網址"
                val clipboard =
                        context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                val clip = clipboard.primaryClip
                try {
                    defaultText2 = if (clip != null && clip.itemCount > 0) {
                        if (clip.getItemAt(0).text.startsWith("http://")) {
                            clip.getItemAt(0).text
                        } else {
                            if (clip.getItemAt(0).text.startsWith("https://")) {
                                clip.getItemAt(0).text
                            } else {
                                if(tag == "url") {
                                    "網址"
                                } else {
                                    "圖片網址"
                                }
                            }
                        }
                    } else {
                        if(tag == "url") {
                            "網址"
                        } else {
                            "圖片網址"
                        }
                    }
                } catch (e: Exception) {
                    defaultText2 = if(tag == "url") {
                        "網址"
                    } else {
                        "圖片網址"
                    }
                }
                defaultText = defaultText2

            }
            contentInput.text!!.insert(selectionStart, "[$tag]${defaultText}[/$tag]")
            // The placeholder is selected so that typing replaces it.
            contentInput.setSelection(
                (selectionStart + "[$tag]".length), selectionStart + "[$tag]".length + defaultText.length)
        }
    }

    private fun onPushToggleClick(view: View) {
        // Toggling is refused until draftLoaded is true. Each toggle clears it again, so a second
        // toggle waits until it is set again.
        if (!draftLoaded) return
        imageUploading = !imageUploading
        draftLoaded = false
        Flashbar.Builder(masterActivity!!)
            .gravity(Flashbar.Gravity.TOP).title(if (imageUploading) "推文回覆" else "不推文回覆").backgroundColorRes(R.color.colorPrimaryDark).enableSwipeToDismiss().duration(1000).barDismissListener(ToolbarListener(this)).build().show()
        if(imageUploading){
            btnPushImage.setImageResource(R.drawable.ic_push_new)
            // Theme 42 gets a dark tint and every other theme white, so the icon contrasts with
            // the toolbar.
            btnPushImage.setColorFilter(Color.parseColor(if(Utils.usingTheme == 42) "#222222" else "#FFFFFF"), PorterDuff.Mode.SRC_IN)
        } else {
            btnPushImage.setImageResource(R.drawable.ic_nopush)
            btnPushImage.setColorFilter(context!!.resolveThemeColor(R.attr.themedYellow), PorterDuff.Mode.SRC_IN)
        }
    }
}
