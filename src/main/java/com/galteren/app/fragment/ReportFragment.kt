/*
 * A dialog that collects a contact email and complaint text, then sends a report about a post in a
 * thread. onCreateView reads the target thread, post, user and page from the fragment arguments
 * and wires up both buttons. onSubmitClick checks the input before submitReport calls ThreadApi in
 * a coroutine started by launchIo. The result is handed back to the UI thread, where a failure
 * re-enables submit and a success closes the dialog.
 */
package com.galteren.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.DialogFragment
import com.galteren.app.R
import com.galteren.app.launchIo
import com.galteren.app.runOnUiThread2
import com.galteren.app.showFragmentToast
import com.galteren.app.showToastSafely
import com.galteren.app.Utils
import com.galteren.app.api.ThreadApi
import com.galteren.app.utils.AppSettings

class ReportFragment : AppCompatDialogFragment() {
    /**
     * Holds -1 until onCreateView copies the real value from the arguments, as do userId and page.
     */
    private var threadId: Int = -1
    private lateinit var postId: String
    private var userId: Int = -1
    private var page: Int = -1
    private lateinit var reportContact: EditText
    private lateinit var reportContent: EditText
    private lateinit var cancelButton: Button
    private lateinit var submitButton: Button
    private var imgUrl:String = ""
    private var isImage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any theme name other than "light", including "bed", gets the dark dialog style.
        val theme = if (AppSettings.themeName == "light") R.style.DialogLight else R.style.DialogDark
        setStyle(DialogFragment.STYLE_NO_TITLE, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_report, container, false)
        reportContact = rootView.findViewById(R.id.report_contact)
        reportContent = rootView.findViewById(R.id.block_reason)
        cancelButton = rootView.findViewById(R.id.btn_cancel)
        submitButton = rootView.findViewById(R.id.btn_submit)
        // The arguments bundle and post_id are required, and the non-null assertions throw if
        // either is missing.
        threadId = arguments!!.getInt("thread_id")
        postId = arguments!!.getString("post_id")!!
        userId = arguments!!.getInt("user_id")
        page = arguments!!.getInt("page")
        // imgUrl must be present whenever the isImage key is set; otherwise imgUrl stays empty and
        // isImage stays false.
        if(arguments!!.containsKey("isImage")) {
            isImage = arguments!!.getBoolean("isImage")
            imgUrl = arguments!!.getString("imgUrl")!!
        }

        if(AppSettings.themeName=="bed"){
            val baseView = rootView.findViewById<ViewGroup>(R.id.baseview)
            val myView = View(activity)
            // 0xAA shl 24 puts alpha 170 of 255 in the top byte with zero RGB.
            myView.setBackgroundColor((0xAA shl 24) + 0x000000) // translucent black overlay
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            myView.layoutParams = layoutParams
            // The overlay is added as the last child of baseview and fills the parent in both
            // dimensions.
            baseView.addView(myView)

        }

        cancelButton.setOnClickListener { view ->
            onCancelClick(view)
        }
        submitButton.setOnClickListener { view ->
            onSubmitClick(view)
        }

        return rootView
    }

    private fun onCancelClick(view: View) {
         dismiss()
    }

    private fun onSubmitClick(view: View) {
        // The email is checked first, so only one toast appears. Content must then have at least
        // three characters: "ab" is rejected and "abc" passes.
        if(!Utils.isValidEmail(reportContact.text.toString())){
            this.showFragmentToast("請輸入正確電郵地址")
            return
        }
        if(reportContent.text.toString().length<3){
            this.showFragmentToast("請詳細輸入投訴內容")
            return
        }
        submitReport()
    }


    private fun submitReport(){
        // Disabling submit before the request means a second tap cannot start another report while
        // one is in flight.
        submitButton.isEnabled = false
        launchIo {
            val ctx = context
            if(ctx!=null){ctx.runOnUiThread2 {
                submitButton.isEnabled = false
            } }
            val ok = ThreadApi(context).reportThread(threadId, reportContact.text.toString(),
                if(isImage){
                             // For image reports, a fixed marker string and the image URL are
                             // appended to the complaint text.
                             reportContent.text.toString() + "\n \uD83d\uDDBC " + imgUrl+ "\uFE0F" }
                            else{ reportContent.text.toString()}, userId, postId, page)
            // Once the fragment is being removed, the result is dropped, so the toast and dismiss
            // are never run on a dialog that is closing.
            if(this.isRemoving) return@launchIo
            val resultCtx = context
            if(resultCtx!=null) {
                resultCtx.runOnUiThread2 {
                    // A success value of 0 is treated as failure, and submit is enabled again so
                    // the user can retry.
                    if(ok.success==0)
                {it.showToastSafely("敗已失")
                    submitButton.isEnabled = true}
                else {
                    it.showToastSafely("已送出舉報")
                    this.dismiss()
                }}
            }
        }
    }
}
