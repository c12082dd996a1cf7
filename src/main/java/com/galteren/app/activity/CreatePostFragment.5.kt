package com.galteren.app.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.adapter.EmojiAdapter
import com.galteren.app.adapter.EmojiListAdapter
import com.galteren.app.api.ThreadApi
import com.galteren.app.hideKeyboard
import com.galteren.app.isWifiConnected
import com.galteren.app.obj.json.TopicListJson
import com.galteren.app.runInBackground
import com.galteren.app.runOnUiThread
import com.galteren.app.toast
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.EditText
import com.galteren.app.views.ToolbarFragment
import com.galteren.app.views.WebView
import app.storage.RecentEmojiItem
import org.json.JSONObject

class CreatePostFragment : ToolbarFragment() {

    private var emojiList2: ArrayList<RecentEmojiItem> = ArrayList()
    private var childCatId: Int = 0
    private var isClosing = false
    private var cachedViews = HashMap<String, Any>()
    private var webView: WebView? = null

    private var imageUploadAllowed = false
    private var btnPushImage: ImageView? = null
    private lateinit var txtContent: EditText
    private var threadId = 0
    private var continuingTopic = false

    private var emojiAdapter: EmojiAdapter? = null
    private var iconAdapter: EmojiListAdapter? = null
    private var recyclerView: RecyclerView? = null

    private var alertBar: e2.a_2? = null

    private var postCatButton: CardView? = null
    private var attachmentCard: CardView? = null
    private var toolbar2: Toolbar? = null

    private fun onStrikeClick(view: View) {
        insertTag("s")
    }

    private fun onItalicClick(view: View) {
        insertTag("i")
    }

    private fun onUnderlineClick(view: View) {
        insertTag("u")
    }

    private fun finishWithResult(resultCode: Int) {
        try {
            destroyWebViews()
            // The result is posted to the UI thread, so it is delivered after this method returns.
            // Failures are only printed.
            isClosing = true
            val context = P()
            if (context != null) {
                context.runOnUiThread {
                    getMasterActivity()?.hideKeyboard()
                    val bundle = Bundle()
                    bundle.putInt("result", resultCode)
                    setFragmentResult(requestKey, bundle)
                }
            }
            e0().f1()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The WebView methods run on the UI thread. Each view is blanked, stopped, cleared of queued
     * callbacks and detached from its parent before destroy(). Any exception is ignored.
     */
    private fun destroyWebViews() {
        try {
            val context = P()
            if (context != null) {
                context.runOnUiThread {
                    webView?.loadUrl("about:blank")
                    webView?.stopLoading()
                    webView?.webChromeClient = null
                    webView?.handler?.removeCallbacksAndMessages(null)
                    webView?.removeAllViews()
                    if (webView?.parent != null) {
                        (webView?.parent as ViewGroup?)?.removeView(webView)
                        (webView?.parent as ViewGroup?)?.removeAllViews()
                    }
                    webView?.destroy()

                    // These containers are lateinit and may never have been set if teardown
                    // happens early.
                    if (::createPostInfoContainer.isInitialized) {
                        createPostInfoContainer.removeAllViews()
                    }
                    if (::createPostInfoFullscreenContainer.isInitialized) {
                        createPostInfoFullscreenContainer.removeAllViews()
                    }
                    webView = null

                    if (::quoteWebView.isInitialized) {
                        quoteWebView.loadUrl("about:blank")
                        quoteWebView.stopLoading()
                        quoteWebView.webChromeClient = null
                        quoteWebView.handler?.removeCallbacksAndMessages(null)
                        quoteWebView.removeAllViews()
                        if (quoteWebView.parent != null) {
                            (quoteWebView.parent as ViewGroup?)?.removeView(quoteWebView)
                            (quoteWebView.parent as ViewGroup?)?.removeAllViews()
                        }
                        quoteWebView.destroy()
                    }
                    Runtime.getRuntime().gc()
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun onInsertImageClick(view: View) {
        getMasterActivity()?.hideKeyboard()
        if (txtContent.hasSelection()) {
            val start = txtContent.selectionStart
            val end = txtContent.selectionEnd
            val str: String = txtContent.text.toString()
            val substring = str.substring(start, end)

            // Only a selection that is a complete http or https URL ending in an image extension,
            // matched case-insensitively, gets wrapped. Any other selection falls through to the
            // picker.
            if (Regex("^(http:\\/\\/|https:\\/\\/).+(\\.jpg|jpeg|gif|png|webp)$", RegexOption.IGNORE_CASE).matches(substring)) {
                // "[img]" is 5 characters and "[/img]" is 6, so for a URL selected at 10..40 this
                // checks 5..10 and 40..46 for the surrounding tags.
                val start2 = start - 5
                val end2 = end + 6

                // Selected image URL already wrapped in [img]...[/img]: open the picker instead of wrapping again
                if (start2 >= 0 && end2 <= str.length) {
                    val before = str.substring(start2, start).replace("\n", "").trim()
                    val after = str.substring(end, end2).replace("\n", "").trim()

                    if (before == "[img]" && after == "[/img]") {
                        // This collapses the selection to the end of the text before the picker
                        // opens.
                        txtContent.setSelection(txtContent.text!!.length)

                        if (Utils.requestPermission(getMasterActivity()!!)) {
                            val pickerFragment = MediaPickerFragment.newInstance(getMasterActivity()!!)
                            getMasterActivity()?.pushFragment(pickerFragment)
                        }
                        return
                    }
                }

                // The closing tag is inserted first so that start still points at the same
                // character when the opening tag goes in.
                txtContent.text!!.insert(end, "[/img]")
                txtContent.text!!.insert(start, "[img]")
                return
            }
        }
        if (Utils.requestPermission(getMasterActivity()!!)) {
            val pickerFragment = MediaPickerFragment.newInstance(getMasterActivity()!!)
            getMasterActivity()?.pushFragment(pickerFragment)
        }
    }

    private fun buildRequestBody(): String {
        val jSONObject = JSONObject()
        jSONObject.put("thread_id", threadId)
        jSONObject.put("page", 1)
        // Any theme other than "light", including null, is sent as dark.
        jSONObject.put("theme", if (AppController.theme != "light") "dark" else "light")

        val settingLoadImage = AppSettings.getStringOrNull("setting_loadimage_2")

        // If the setting is unset, images load and the YouTube flag may be sent. Off Wi-Fi,
        // "load_wifi" behaves like "load_none", and neither of those sends the YouTube flag.
        if (settingLoadImage == "load_wifi" && !getMasterActivity()!!.isWifiConnected()) {
            jSONObject.put("is_click_2_show_img", 1)
        } else if (settingLoadImage != "load_none") {
            if (AppSettings.getBoolean("setting_ytpreview", true)) {
                jSONObject.put("is_show_youtube", 1)
            }
        } else {
            jSONObject.put("is_click_2_show_img", 1)
        }

        // The icon and gif flags are only added when the setting is off. When it is on, the key is
        // left out.
        if (!AppSettings.getBoolean("setting_loadicon", true)) {
            jSONObject.put("is_show_hkgmoji", 0)
        }

        if (!AppSettings.getBoolean("setting_animationicon", false)) {
            jSONObject.put("is_gif", 0)
        }

        if (Utils.isUser()) {
            jSONObject.put("user_id", AppSettings.getStringOrNull("user_id"))
        }

        // This prefers SHA1UUID, then UUID, and finally an empty string.
        jSONObject.put("device_id", AppSettings.getString("SHA1UUID", AppSettings.getString("UUID", "")))
        jSONObject.put("hide_loadingbar", 1)
        jSONObject.put("text_size", AppSettings.getString("setting_fontsize", "normal"))
        jSONObject.put("version", 7010436)

        if (!AppSettings.isMobifyEnabled()) {
            jSONObject.put("mobify", 0)
        }

        // This throws a JSONException if postMeta is not a JSON object. It is only sent when
        // non-empty.
        if (AppController.postMeta.length > 0) {
            jSONObject.put("post_meta", JSONObject(AppController.postMeta))
        }

        return jSONObject.toString()
    }

    private fun onBoldClick(view: View) {
        insertTag("b")
    }

    private fun onUrlClick(view: View) {
        insertTag("url")
    }

    private fun onLeftAlignClick(view: View) {
        insertTag("left")
    }

    private fun onSubmitMenuClick(item: MenuItem?): Boolean {
        // Returning false for other items or while input is disabled leaves them unhandled here.
        if (item != null && txtContent.isEnabled && item.itemId == R.id.btn_submit) {
            // An empty post is rejected here only on the preview path.
            if (AppSettings.getBoolean("setting_preview_before_post", true)) {
                val text = txtContent.text
                if (text == null || text.length == 0) {
                    toast("請輸入內容")
                    return false
                }
                submitPost2()
            } else {
                validateBeforePost()
            }
            return true
        }
        return false
    }

    private fun reloadEmojis() {
        runInBackground {
            if (recentLimojiDao != null) {
                val defaultEmoji = recentLimojiDao?.getDefaults()
                val _emojis = recentLimojiDao?.getRecents()
                val emojis = mutableListOf<RecentEmojiItem>().apply { addAll(_emojis!!) }
                val finalEmojis = ArrayList<RecentEmojiItem>()
                // Defaults come before recents in the combined list.
                finalEmojis.addAll(defaultEmoji!!)
                finalEmojis.addAll(emojis)

                emojiList2 = ArrayList(mutableListOf<RecentEmojiItem>().apply { addAll(finalEmojis) })

                val remove = mutableListOf<Int>()

                // Drop emojis whose category is only shown within a time window that is not now
                emojiList2.forEachIndexed { index, item ->
                    val cat = emojiCategories?.filter { emoji -> item.cat == emoji.cat }
                    // An emoji keeps its place when its category is unknown or has no complete
                    // time window. The window includes both its start and end times.
                    if (cat.isNullOrEmpty())
                        return@forEachIndexed

                    val slot = cat[0].show_on
                    if (slot == null || slot.start_time == null || slot.end_time == null)
                        return@forEachIndexed

                    if (System.currentTimeMillis() < slot.start_time!!
                        || System.currentTimeMillis() > slot.end_time!!) {
                        // Out-of-window emojis are also deleted from the recent store, not just
                        // hidden.
                        remove.add(index)
                        recentLimojiDao?.delete(item.iconId)
                    }
                }

                // The indexes were collected in ascending order, so removing from the end keeps
                // the remaining indexes valid. For example, removing 2 before 5 would shift the
                // item at 5 down to 4.
                remove.reverse()
                remove.forEach {
                    emojiList2.removeAt(it)
                }

                remove.clear()
                if (emojiCategories != null) {
                    emojiList2?.let {
                        for (item in it) {
                            val cat = emojiCategories!!.filter { emoji -> item.cat == emoji.cat }
                            if (cat.isEmpty())
                                continue

                            // Icon entries are matched on element 0. Element 1 is cached under the
                            // icon id, using the first matching category and icon.
                            val icon = cat[0].icons.filter { iconEntry -> item.iconId == iconEntry[0] }
                            if (icon.isEmpty())
                                continue

                            cachedViews.put(item.iconId, icon[0][1])
                        }
                    }
                }

                iconAdapter?.setRecentEmojis(emojiList2, cachedViews)
            }
        }
    }

    private fun searchTopics(query: String) {
        runInBackground {
            val response: TopicListJson = ThreadApi(P()).search(query)

            // Any response other than success == 1 leaves the current list unchanged.
            if (response.success == 1) {
                threadTitleAdapter?.setItems(response.response.items)
            }
        }
    }

}
