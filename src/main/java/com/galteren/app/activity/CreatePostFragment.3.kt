package com.galteren.app.activity

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import app.storage.RecentLimojiDao
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.adapter.ThreadTitleAdapter
import com.galteren.app.api.ImageUploader
import com.galteren.app.fragment.CategoryPopupFragment
import com.galteren.app.obj.Category
import com.galteren.app.obj.DBDraft
import com.galteren.app.obj.Post
import com.galteren.app.obj.SubCategory
import com.galteren.app.obj.json.Emoji
import com.galteren.app.obj.json.Emojis
import com.galteren.app.showFragmentToast
import com.galteren.app.showKeyboard
import com.galteren.app.hideKeyboard
import com.galteren.app.views.EditText
import com.galteren.app.views.KeyboardAwareLayout
import com.galteren.app.views.PostTitleAutoCompleteTextView
import com.galteren.app.views.ToolbarFragment
import alertbar.AlertBar
import fileutils.FileUtils
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

class CreatePostFragment : ToolbarFragment() {

    private val TAG = this::class.java.simpleName

    private val MODE_CREATE = 1
    private val MODE_QUOTE = 2
    private val MODE_REPLY = 3

    private val REQUEST_CODE_SECOND = 999

    private var pendingRequest: AlertBar? = null
    private var emojiList2: ArrayList<Emoji>? = null
    private var disposable: RecentLimojiDao? = null
    private var emojiAdapter2: ThreadTitleAdapter? = null
    private var imageUploadAllowed = false

    private lateinit var rootView: KeyboardAwareLayout
    private var toolbar2: Toolbar? = null
    private var actionIconContainer: LinearLayout? = null
    private var postCatButton: CardView? = null
    private lateinit var txtTitle: PostTitleAutoCompleteTextView
    private lateinit var txtContent: EditText
    private lateinit var contentLengthCount: TextView
    private var attachmentCard: CardView? = null
    private var isKeyboardShown = false
    private lateinit var iconDock: LinearLayout
    private var isResumed = false
    private var editorTextColor: FrameLayout? = null
    private var dockHeight = 0
    private val dockHeightMin = 200
    private val keyboardMinHeight = 100
    private val keyboardMaxHeight = 300

    private var imageUploading = false

    // Display colors of the color choices, keyed by color name
    private val colorByName = hashMapOf(
        "黑色" to Color.BLACK,
        "紅色" to 0xfffe4365.toInt(),
        "綠色" to 0xff96ca6d.toInt(),
        "藍色" to 0xff60befc.toInt()
    )

    /**
     * onProgress receives a zero-based current index and the total count.
     */
    interface LoadCallback {
        fun onProgress(current: Int, total: Int)
        fun onComplete()
        fun onError(result: String)
    }

    private fun showUploadProgress(currentFile: Int, totalFiles: Int) {
        try {
            // The previous bar is dismissed first so only one progress bar is on screen.
            pendingRequest?.dismiss()
            pendingRequest =
                AlertBar.AlertBarBuilder(activity!!).position(AlertBar.AlertBarPosition.BOTTOM)
                    .title("正在上載圖片 (${currentFile + 1}/${totalFiles})")
                    .backgroundColorRes(R.color.colorPrimaryDark).progressGravity(AlertBar.AlertBarGravity.RIGHT).progressTintRes(
                        R.color.colorAccent
                    )
                    .build()
            if (!pendingRequest!!.isShowing()) {
                pendingRequest?.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private var threadId = 0
    private var quotePostId = ""
    private var category: Category? = null
    private var subCategory: SubCategory? = null
    private var keyword = ""
    private var quoteMessageId = 0
    private var post: Post? = null
    private var quoteJson = ""
    private var quoteContent = ""
    private var mode = MODE_CREATE
    private var isLoading = false

    private var matchedKeywords = arrayListOf<String>()
    private var emojiSuggestions = arrayListOf<String>()

    private var cachedViews: HashMap<Int, View>? = null

    private fun restoreDraft(mDraft: Ref.ObjectRef<DBDraft>, di: DialogInterface, i: Int) {
        val draft = mDraft.element

        if (mode == MODE_CREATE) {
            updateCategory(draft.cid)
            txtTitle.setText(draft.title)
            AppController.firebaseAnalytics?.logEvent("Compose_Draft_Create", Bundle().apply {
                putInt("cat_id", draft.cid)
                putString("title", draft.title)
            })
        } else if (mode == MODE_QUOTE) {
            // Quote state is restored only when the draft holds quote JSON; its message and post
            // ids must then be non-null.
            draft.quoteJson?.let {
                quoteJson = it
                post = masterActivity?.gson?.fromJson(quoteJson, Post::class.java)
                quoteMessageId = draft.quoteMessageId!!.toInt()
                quotePostId = draft.quotePostId!!
                setupQuoteWebView()
            }
        }

        // Content is restored in every mode, with the cursor placed at the end.
        txtContent.setText(draft.content)
        txtContent.setSelection(txtContent.length())

        masterActivity?.let { showKeyboard(it) }
        AppController.firebaseAnalytics?.logEvent("Compose_Draft_Reply", Bundle())
    }

    private fun onClearDraftClick(di: DialogInterface, i: Int) {
        deleteDraftRecord()
        // Re-renders the quote after the draft is deleted.
        if (post != null) setupQuoteWebView()
        masterActivity?.let { showKeyboard(it) }
    }

    private fun onCategorySelected(
        view: AdapterView<*>?,
        arg1: View?,
        i: Int,
        arg3: Long
    ) {
        masterActivity?.let { hideKeyboard(it) }
        // Position 0 is ignored, but the keyboard is hidden first regardless.
        if (i == 0) return

        val listItem = emojiAdapter2?.getItem(i) ?: return
        updateCategory(listItem.catId, listItem.subCatId)
        masterActivity?.openViewThread(listItem.threadId, 1)
    }

    private fun onIconDockToggle(view: View) {
        if (iconDock.visibility == View.VISIBLE) {
            toggleIconDock(false)
        } else {
            toggleIconDock(true)
        }
    }

    private fun adjustIconDockHeight() {
        // The dock is not resized while a text field is focused or a panel is open.
        if (isTitleFocused() || isContentFocused() || isEmojiPanelShown() || isSubCategoryShown()) {
            return
        }

        val r = Rect()
        rootView.getWindowVisibleDisplayFrame(r)
        // Height hidden below the visible frame. A difference of at least keyboardMinHeight is
        // taken as the keyboard being up.
        val heightDifference = rootView.rootView.height - r.bottom

        if (heightDifference >= keyboardMinHeight) {
            isKeyboardShown = true
            dockHeight = heightDifference

            // Out-of-range heights fall back to dockHeightMin: 250 stays 250, 800 becomes 200.
            if (dockHeight < keyboardMinHeight || dockHeight > keyboardMaxHeight) {
                dockHeight = dockHeightMin
            }

            val params = iconDock.layoutParams
            params.height = dockHeight
            iconDock.layoutParams = params
        }
    }

    private fun onCategoryButtonClick(view: View) {
        if (masterActivity != null) {
            CategoryPopupFragment.newInstance(3)
                .show(masterActivity!!.supportFragmentManager, "CategoryFragment")
        }
    }

    private fun onConfirmLeave(di: DialogInterface, i: Int) {
        saveDraft()
        // Only the saving path sets isResumed; both leave paths finish with REQUEST_CODE_SECOND.
        isResumed = true
        di.dismiss()
        finishWithResult(REQUEST_CODE_SECOND)
    }

    private fun onCancelLeave(di: DialogInterface, i: Int) {
        // Leaving without saving discards the stored draft.
        deleteDraftRecord()
        di.dismiss()
        finishWithResult(REQUEST_CODE_SECOND)
    }

    private fun ignoreDialogClick(di: DialogInterface, i: Int) {
        // Do nothing intentionally
    }

    private fun handleSelectedImages(uris: List<Uri>) {
        // An empty selection keeps the current screen and only shows an error toast.
        if (uris.isEmpty()) {
            showFragmentToast(this, "圖片輸出錯誤")
            return
        }
        // The back stack is popped before the upload starts.
        activity?.supportFragmentManager?.popBackStack()
        uploadImages(uris)
    }

    private fun loadAvailableEmojis(): ArrayList<Emoji> {
        var actualEmojiList: Emojis? = null
        var returnEmojiList = arrayListOf<Emoji>()
        var areStartEndValid: Boolean
        var areUserIdsValid: Boolean
        var areCatIdsValid: Boolean
        var areKeywordsValid: Boolean
        var areAllValid: Boolean

        // The parsed list is kept after the first successful read; if parsing yields null, the
        // file is read again on the next call.
        if (emojiList2 == null) {
            masterActivity?.let {
                actualEmojiList = it.gson?.fromJson(
                    FileUtils.readText(
                        java.io.File(
                            AppController.getFilesDir(),
                            "limoji.json"
                        )
                    ), Emojis::class.java
                )
            }
            if (actualEmojiList != null) {
                val limojiList = actualEmojiList!!

                emojiList2 = limojiList.emojis
            }
        }
        // Cleared on every call so keywords from earlier filtering do not pile up.
        matchedKeywords.clear()
        // Emojis with neither rule list are always offered. One with only show_on, or an empty
        // show_on_2, is never offered.
        emojiList2?.forEachIndexed { i, it ->
            if (it.show_on_2 == null && it.show_on == null) {
                returnEmojiList.add(it)
            } else if (it.show_on_2 != null && it.show_on_2!!.isNotEmpty()) {
                areStartEndValid = true
                areUserIdsValid = true
                areCatIdsValid = true
                areKeywordsValid = true
                // Each rule overwrites the flags it has data for, so with several rules the last
                // rule that sets a field decides it.
                it.show_on_2!!.forEach { showOn2 ->
                    if (showOn2.start_time != null && showOn2.end_time != null) {
                        // Both ends are exclusive: a clock exactly at start_time or end_time fails
                        // the window.
                        areStartEndValid =
                            (System.currentTimeMillis() > showOn2.start_time!!) && (System.currentTimeMillis() < showOn2.end_time!!)
                    }
                    if (showOn2.user_ids != null && showOn2.user_ids!!.isNotEmpty()) {
                        areUserIdsValid =
                            if (quoteContent.length > 0) showOn2.user_ids!!.contains(quoteContent) else false
                    }
                    if (showOn2.cat_ids != null && showOn2.cat_ids!!.isNotEmpty()) {
                        areCatIdsValid = if (category != null) {
                            showOn2.cat_ids!!.contains(category!!.cat_id)
                        } else false
                    }
                    if (showOn2.keywords != null && showOn2.keywords!!.isNotEmpty()) {
                        // Matching is a case-insensitive substring test of the current keyword; a
                        // blank keyword never matches.
                        areKeywordsValid = false
                        for (j in 0..showOn2.keywords!!.size - 1) {
                            val keyword = showOn2.keywords!!.get(j)
                            if (!this.keyword.isBlank() && this.keyword.contains(keyword, true)) {
                                areKeywordsValid = true
                                break
                            }
                        }
                        // Every keyword of the rule is collected, whether or not it matched.
                        matchedKeywords.addAll(showOn2.keywords!!)
                    }
                }

                areAllValid =
                    areStartEndValid && areCatIdsValid && areKeywordsValid && areUserIdsValid

                if (areAllValid)
                    returnEmojiList.add(it)
            }
        }
        return returnEmojiList
    }

    private fun showColoredChoices(
        title: String,
        insertText: List<String>,
        tag: List<String>
    ) {
        // Choices are not offered while the content field is disabled.
        if (!txtContent.isEnabled) return

        val coloredItems = arrayListOf<Spannable>()

        // insertText and tag are parallel: the item at index i is labelled insertText[i] and
        // inserts tag[i].
        tag.forEachIndexed { i, it ->
            val color = colorByName[it]!!

            val sp = ForegroundColorSpan(color)
            val ssb = SpannableStringBuilder(insertText[i]).apply {
                // The span covers the whole label so the entire item shows in its colour.
                setSpan(sp, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            coloredItems.add(ssb)
        }

        AlertDialog.Builder(masterActivity!!, AppController.getTheme()).setTitle(title)
            .setItems(coloredItems.toTypedArray()) { _, which: Int ->
                insertTag(tag[which])
            }.show()
    }

    private fun showChoiceDialog(
        title: String,
        insertText: List<String>,
        tag: List<String>
    ) {
        if (!txtContent.isEnabled) return

        AlertDialog.Builder(masterActivity!!, AppController.getTheme()).setTitle(title)
            .setItems(insertText.toTypedArray()) { _, which: Int ->
                insertTag(tag[which])
            }.show()
    }

    private fun uploadImages(uris: List<Uri>) {
        try {
            val images = Ref.ObjectRef<ArrayList<ImageUploader.ImageFilePayload>>()
            images.element = arrayListOf()
            for (i in uris) {
                requireContext().contentResolver?.let {
                    var copyExtension = ""
                    var copyMime = it.getType(i) ?: ""
                    // Unrecognised or missing MIME types leave the copy without an extension and
                    // pass an empty MIME string on.
                    when (copyMime) {
                        "image/jpeg" -> {
                            copyExtension = ".jpg"
                        }
                        "image/png" -> {
                            copyExtension = ".png"
                        }
                        "image/gif" -> {
                            copyExtension = ".gif"
                        }
                    }
                    // The name depends only on the current millisecond.
                    val picName = "galteren_copy_${System.currentTimeMillis()}${copyExtension}"
                    val input = it.openInputStream(i)
                    // Uris whose stream cannot be opened are skipped, so images can hold fewer
                    // entries than uris.
                    if (input != null) {
                        val copyFile = java.io.File(requireContext().cacheDir, picName)
                        val output = java.io.FileOutputStream(copyFile)
                        val buffer = ByteArray(1024)
                        var byteRead: Int = input.read(buffer)
                        while (byteRead != -1) {
                            output.write(buffer, 0, byteRead)
                            byteRead = input.read(buffer)
                        }
                        output.flush()
                        output.close()
                        input.close()
                        images.element.add(ImageUploader.ImageFilePayload(copyFile, picName, copyMime))
                    }
                }
            }
            val commonCount = AtomicInteger(0)
            runJobs(images.element, commonCount, object : LoadCallback {
                override fun onProgress(current: Int, total: Int) {
                    showUploadProgress(current, total)
                }

                override fun onError(result: String) {
                    // A non-empty result is inserted at the cursor with a trailing newline; an
                    // empty one only shows a toast, and only while the fragment is attached.
                    if (result.length > 0) {
                        txtContent.text?.insert(txtContent.selectionStart, result+"\n")
                    } else if (isAdded)
                        showFragmentToast(this@CreatePostFragment, "上傳失敗")
                    // Advances to the next image only while more remain and isLoading is set. With
                    // 3 images and counter 0, an error gives 0+1 < 3, so the counter becomes 1 and
                    // the next job runs.
                    if (commonCount.get() + 1 < images.element.size && isLoading) {
                        commonCount.incrementAndGet()
                        runJobs(images.element, commonCount, this)
                    }
                }

                override fun onComplete() {
                    // Removes the progress bar once the jobs report completion.
                    pendingRequest?.dismiss()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
