/*
 * Builds the support page on top of PreferenceListFragment. When the view is ready, it reads the
 * title from the arguments, installs a contact section and a support-code section, and fetches a
 * support code in the background. Clicks reach onItemClick with the ids from buildOptions. The
 * contact item opens a bottom sheet that emails or copies a block of device and app details
 * containing the cached code. The support-code item reuses a code that a click fetched within the
 * last hour, or else fetches a new one. supportCode and lastCopyTime are written only inside
 * runOnUiThread2 callbacks after background fetches.
 */
package com.galteren.app.fragment.preference

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.andrognito.flashbar.Flashbar
import com.galteren.app.AppController
import com.galteren.app.BuildConfig
import com.galteren.app.R
import com.galteren.app.api.SystemPropertyApi
import com.galteren.app.launchIo
import com.galteren.app.runOnUiThread2
import com.galteren.app.views.SimpleOptionBottomSheet
import settings.HeaderItem
import settings.SettingsItem
import settings.TextItem
import settings.TitleSummaryItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SupportPreferenceFragment : PreferenceListFragment(), SettingsItem.ItemListener {
    /**
     * Stays empty until a fetch succeeds; the contact text embeds whatever value is here at click
     * time, so that value can be empty.
     */
    private var supportCode = ""
    /**
     * Seconds since the epoch of the last successful fetch made by a click, or 0 if none; the
     * prefetch never sets it, so the first click always fetches.
     */
    private var lastCopyTime: Long = 0
    private var title: String? = null

    private fun showDialog(title: String, content: String) {
        AlertDialog.Builder(requireContext(), AppController.dialogStyle).apply {
            setTitle(title)
            setMessage(content)
            // Not cancelable, so the positive button, which calls dismissDialog, is the only way
            // to close it.
            setCancelable(false)
            setPositiveButton("確定", ::dismissDialog)
            create().show()
        }
    }

    private fun showSnackbar(msg: String) {
        Flashbar.Builder(requireActivity())
            .gravity(Flashbar.Gravity.BOTTOM)
            .message(msg)
            .backgroundColorRes(R.color.colorPrimaryDark)
            .showOverlay()
            .overlayBlockable()
            .duration(3000L)
            .build().show()
    }

    private fun copyToClipboard(content: String) {
        //clipboard
        (requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("Tealeaf", content))
    }

    /**
     * Ids are grouped by section: headers 256 and 512 are each followed by their items, 257 and
     * then 513 and 514. Only 257 and 513 are handled in onItemClick, and the text item 514 gets no
     * listener.
     */
    private fun buildOptions() = ArrayList<SettingsItem>().apply {
        add(HeaderItem(256, "聯絡"))
        add(TitleSummaryItem(257, "聯絡我們", listener = this@SupportPreferenceFragment))
        add(HeaderItem(512, "支援碼"))
        add(TitleSummaryItem(513, "獲取支援碼", listener = this@SupportPreferenceFragment))
        add(TextItem(514, "在某些情況下，Tealeaf 支援人員可能需要閣下提供支援碼作一步協助"))
    }

    override fun onItemClick(id: Int, position: Int, view: View) {
        when (id) {
            257 -> {
                // Built again on each click, so it carries the support code cached at that moment;
                // trimIndent removes the shared indent and leaves the two build lines indented
                // further.
                val content = """
                            ---以下內容請勿刪除---
                            Support Code: $supportCode
                            Platform: Android ${Build.VERSION.RELEASE}
                            App Ver.: Tealeaf Android 17.2.5
                                ${if (BuildConfig.SHOW_BETA_LABEL) "PROD" else ""}
                                Build 7010436 @ ${SimpleDateFormat("dd MMM yyyy", Locale.US).format(Date(1714729095070L))}
                            Model: ${Build.MANUFACTURER} ${Build.MODEL}
                        """.trimIndent()
                // Only ids 10 and 12 are handled in onOptionSelected; any other id does nothing.
                SimpleOptionBottomSheet.create(arrayListOf(
                    SimpleOptionBottomSheet.ListItem(10, -1, "電郵"),
                    SimpleOptionBottomSheet.ListItem(12, -1, "複製系統資訊")
                ), object : SimpleOptionBottomSheet.OnOptionSelectedListener {
                    override fun onOptionSelected(item: SimpleOptionBottomSheet.ListItem) {
                        when (item.id) {
                            10 -> {
                                val intent = Intent(Intent.ACTION_SEND)
                                intent.type = "text/plain"
                                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("info@tealeaf.example"))
                                intent.putExtra(Intent.EXTRA_TEXT, content)
                                // If no activity accepts the send intent directly, a chooser for
                                // the same intent is started instead.
                                try {
                                    startActivity(intent)
                                } catch (ex: ActivityNotFoundException) {
                                    startActivity(Intent.createChooser(intent, "以電郵聯絡我們"))
                                }
                            }
                            12 -> {
                                copyToClipboard(content)
                                showSnackbar("系統資訊已複製至剪貼簿")
                            }
                        }
                    }
                }).show(parentFragmentManager, "OPTIONDIALOG")
            }
            513 -> {
                // Reuse a support code fetched within the last hour
                if (supportCode.isNotEmpty() && lastCopyTime != 0L && System.currentTimeMillis() / 1000 - lastCopyTime < 3600) {
                    copyToClipboard(supportCode)
                    showDialog("支援碼已複製至剪貼簿", "請於與管理員聯絡時貼上此支援碼以便跟進")
                } else {
                    // The request runs in launchIo; its result is applied through runOnUiThread2
                    // only if context is still non-null, and is dropped otherwise.
                    launchIo {
                        val res = SystemPropertyApi().loadSupportCode(requireContext())
                        context?.runOnUiThread2 {
                            // A result counts as success only when success is 1 and a response is
                            // present; any other result shows the failure dialog and keeps the
                            // previous code and time.
                            if (res.success == 1 && res.response != null) {
                                supportCode = res.response.code
                                copyToClipboard(supportCode)
                                lastCopyTime = System.currentTimeMillis() / 1000
                                showDialog("支援碼已複製至剪貼簿", "請於與管理員聯絡時貼上此支援碼以便跟進")
                            } else
                                showDialog("無法獲取支援碼", "無法獲取閣下的支援碼，請稍候再試，\n或直接發送 Email 至 info@tealeaf.example 與管理員聯絡。")
                        }
                    }
                }
            }
        }
    }

    override fun onValueChanged(id: Int, value: Any) {
    }

    companion object {
        /**
         * These arguments hold no scrollToPreferenceId, so a fragment made here never auto-scrolls
         * in setupPreferences.
         */
        fun newInstance(title: String): SupportPreferenceFragment {
            val args = Bundle()
            args.putString("title", title)
            val fragment = SupportPreferenceFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Has the DialogInterface.OnClickListener shape, so showDialog can pass it as a function
         * reference.
         */
        private fun dismissDialog(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * PreferenceListFragment calls this from onCreateView after finding the list and toolbar,
     * which setupPreferences needs; a missing title falls back to the default string.
     */
    override fun onPreferenceViewReady() {
        if (arguments != null && arguments!!.containsKey("title")) title = arguments!!.getString("title")
        setupPreferences(title ?: "偏好設定", buildOptions())
        // The prefetch fills supportCode so the contact text usually includes it, but leaves
        // lastCopyTime at its value, so the support-code item still fetches on its first click.
        launchIo {
            val res = SystemPropertyApi().loadSupportCode(requireContext())
            context?.runOnUiThread2 {
                if (res.success == 1 && res.response != null) {
                    supportCode = res.response.code
                }
            }
        }
    }
}
