package com.galteren.app.activity

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.fragment.app.setFragmentResultListener
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.AppController
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.hideKeyboard
import com.galteren.app.obj.Category
import com.galteren.app.obj.ObjMenuItem
import com.galteren.app.obj.SubCategory
import com.galteren.app.obj.json.PropertyJson
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.EditText
import com.galteren.app.views.KeyboardAwareLayout
import com.galteren.app.views.PostTitleAutoCompleteTextView
import com.galteren.app.views.QuoteWebView
import com.galteren.app.views.ToolbarFragment
import com.galteren.app.views.WebView
import alert.AlertBar
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class CreatePostFragment : ToolbarFragment() {

    private var isResumed = false
    private lateinit var toolbar: Toolbar
    private lateinit var postTitleContainer: LinearLayout
    private lateinit var postCatButton: CardView
    private lateinit var post_cat_bt_text: TextView
    private lateinit var btnPushImage: ImageView
    private lateinit var btnPreviewImage: ImageView
    private lateinit var actionIconContainer: LinearLayout
    private lateinit var txtTitle: PostTitleAutoCompleteTextView
    private lateinit var txtContent: EditText
    private lateinit var contentLengthCount: TextView
    private lateinit var attachmentCard: CardView
    private lateinit var childThreadToggle: ImageView
    private lateinit var childThreadLabel: TextView

    private lateinit var iconDock: LinearLayout
    private lateinit var editorIcon: FrameLayout
    private lateinit var editorImage: FrameLayout
    private lateinit var editorLink: FrameLayout
    private lateinit var editorTextColor: FrameLayout
    private lateinit var editorFontSize: FrameLayout
    private lateinit var editorBold: FrameLayout
    private lateinit var editorItalic: FrameLayout
    private lateinit var editorUnderline: FrameLayout
    private lateinit var editorStrike: FrameLayout
    private lateinit var editorAlignLeft: FrameLayout
    private lateinit var editorAlignCenter: FrameLayout
    private lateinit var editorAlignRight: FrameLayout
    private lateinit var editorSpoiler: FrameLayout
    private lateinit var editorQuote: FrameLayout
    private lateinit var editorCode: FrameLayout
    private lateinit var editorHide: FrameLayout
    private lateinit var btnPush: LinearLayout
    private lateinit var btnPreview: LinearLayout
    private lateinit var iconTab: RecyclerView // 表情分欄
    private lateinit var icon_drawer: RecyclerView // 表情內置
    private lateinit var createPostInfoFullscreenContainer: FrameLayout // 全螢幕投稿資訊容器
    private lateinit var createPostInfoContainer: FrameLayout // 投稿資訊容器

    private var isDrawerOpen = false

    private var category: Category? = null // 主分類物件
    private var subCategory: SubCategory? = null

    private var webView: WebView? = null
    private lateinit var quoteWebView: QuoteWebView

    private var rootView: KeyboardAwareLayout? = null
    private var pendingRequest: AlertBar? = null

    private var itemList: ArrayList<Any>? = null

    private lateinit var progressBar: MaterialProgressBar
    private var isLoading: Boolean = false
    private var isClosing = false

    private var imageUploadAllowed: Boolean = false

    private var pendingKeyboardHide = false
    private var imageUploading = false
    var keyboardVisible = false
    var pendingRestore = false

    private var cachedViews : HashMap<Any,Any>? = null
    private var childCatId = 0

    override fun onViewCreatedHook() {
        // 設定工具列選單
        toolbar.inflateMenu(R.menu.menu_post)
        if (toolbar.menu != null) {
            for (idx in 0 until toolbar.menu.size()) {
                // context!! throws if the fragment is not attached when the menu is themed.
                Utils.setThemedElements(context!!, toolbar.menu.getItem(idx))
            }
        }
        toolbar.setOnMenuItemClickListener { menu -> onSubmitMenuClick(this,menu) }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun handleBackNavigation(): Boolean {
        // 表情選單開著時，先關掉它
        if (isDrawerOpen) {
            toggleIconDock(false)
            return true
        }

        // 內容& 標題都是空的
        val hasContent = txtContent.length() > 0 && txtContent.text.toString().isNotBlank()
        val hasTitle = txtTitle.length() > 0 && txtTitle.text.toString().isNotBlank()


        if (!hasContent && !hasTitle) {
            masterActivity?.let { hideKeyboard(it) }
            // isClosing must be set before the page goes, so onPause does not save the empty text
            // as a draft.
            isClosing = true
            destroyWebViews()
            // 直接回上一頁
            return super.handleBackNavigation()
        } else {
            // 有內容就問用儲存草稿
            AlertDialog.Builder(masterActivity!!, AppController.isTestMode)
                .setTitle("儲存草稿")
                .setMessage("離開本頁面前是否儲存草稿?")
                .setPositiveButton("儲存草稿") { dialog, which -> onConfirmLeave(this, dialog, which) }
                .setNegativeButton("刪除草稿") { dialog, which -> onCancelLeave(this, dialog, which) }
                .setNeutralButton("取消"){ dialog, which -> ignoreDialogClick(dialog, which) }
                .create().show()
            // Returning true keeps the page open while the dialog waits, and its buttons decide
            // what happens next.
            return true
        }

    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // 如果propertyJson為空，則重新讀取設定資料
        if (masterActivity?.propertyJson == null) {
            if (AppSettings.property.isNotEmpty()) {
                masterActivity?.propertyJson = masterActivity?.gson?.fromJson<PropertyJson>(AppSettings.property, PropertyJson::class.java)
                masterActivity?.buildMenuItems()
            }

        }

        val rootView = KeyboardAwareLayout(masterActivity!!, null)
        rootView.setOnKeyboardStatusListener(object : KeyboardAwareLayout.OnKeyboardStatusListener {
            override fun onKeyboardShown() {
                keyboardVisible = true
                // The icon dock and the soft keyboard never show together, so a shown keyboard
                // hides the dock.
                setIconDockVisible(this@CreatePostFragment, false)
            }

            override fun onKeyboardHidden() {
                keyboardVisible = false
                // 當鍵盤收起時，執行之前被攔截的恢復動作
                if (pendingRestore) {
                    setIconDockVisible(this@CreatePostFragment, true)
                    pendingRestore = false
                }
            }
        })

        if ( AppSettings.getBoolean2("setting_fullscreen", false)) {
            masterActivity?.applyFullscreen(false)
        }

        setFragmentResultListener("CategorySelectFragment") { requestKey, result ->
            updateCategory(result.getInt("cat_id"), result.getInt("sub_cat_id"))
        }
        setFragmentResultListener(MediaPickerFragment.IMG_REQUEST_KEY) { requestKey, result ->
            handleImages(this,result.getParcelableArrayList<Parcelable>("data")!!)
        }
        setFragmentResultListener(MediaPickerFragment.LINK_REQUEST_KEY) { requestKey, result ->
            applyChoice(this, "img")
        }
        // root view
        this.rootView = rootView

        // 綁定UI Bindings
        toolbar = rootView.findViewById(R.id.toolbar)
        postTitleContainer = rootView.findViewById(R.id.post_title)
        post_cat_bt_text = rootView.findViewById(R.id.post_cat_bt_text)
        btnPushImage = rootView.findViewById(R.id.btn_push_image)
        btnPreviewImage = rootView.findViewById(R.id.btn_preview_image)
        actionIconContainer = rootView.findViewById(R.id.action_icon_container)
        postCatButton = rootView.findViewById(R.id.post_cat_bt)
        txtTitle = rootView.findViewById(R.id.txtTitle)
        txtContent = rootView.findViewById(R.id.txtContent)
        contentLengthCount = rootView.findViewById(R.id.contentLengthCount)

        attachmentCard = rootView.findViewById(R.id.post_childthread_container)
        childThreadLabel = rootView.findViewById(R.id.post_childthread_label)
        childThreadToggle = rootView.findViewById(R.id.post_childthread_toggle)

        iconDock = rootView.findViewById(R.id.iconDock)
        editorIcon = rootView.findViewById(R.id.editor_icon)
        editorImage = rootView.findViewById(R.id.editor_image)
        editorLink = rootView.findViewById(R.id.editor_link)
        editorTextColor = rootView.findViewById(R.id.editor_textcolor)
        editorFontSize = rootView.findViewById(R.id.editor_fontsize)
        editorBold = rootView.findViewById(R.id.editor_bold)
        editorItalic = rootView.findViewById(R.id.editor_italic)
        editorUnderline = rootView.findViewById(R.id.editor_underline)
        editorStrike = rootView.findViewById(R.id.editor_strike)
        editorAlignLeft = rootView.findViewById(R.id.editor_alignleft)
        editorAlignCenter = rootView.findViewById(R.id.editor_aligncenter)
        editorAlignRight = rootView.findViewById(R.id.editor_alignright)
        editorSpoiler = rootView.findViewById(R.id.editor_spoiler)
        editorQuote = rootView.findViewById(R.id.editor_quote)
        editorCode = rootView.findViewById(R.id.editor_code)
        editorHide = rootView.findViewById(R.id.editor_hide)

        btnPush = rootView.findViewById(R.id.btn_push)
        btnPreview = rootView.findViewById(R.id.btn_preview)

        iconTab = rootView.findViewById(R.id.icon_tab)
        icon_drawer = rootView.findViewById(R.id.icon_drawer)
        quoteWebView = rootView.findViewById(R.id.quoteWebView)
        progressBar = rootView.findViewById(R.id.progressBar)
        createPostInfoFullscreenContainer = rootView.findViewById(R.id.createPostInfoFullscreenContainer)
        createPostInfoContainer = rootView.findViewById(R.id.createPostInfoContainer)
        return wrapWithToolbar(rootView)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // destroyWebViews is also called on an empty back press and in onDetach, so it must cope
        // with being called again.
        destroyWebViews()

        // Detaching the adapter lets the drawer's items be released with the view.
        icon_drawer.adapter = null
        (activity as MasterActivity).onResumeFragmentState()
    }

    override fun onDetach() {
        super.onDetach()
        // An unfinished request is cancelled so it cannot report back to a detached fragment.
        pendingRequest?.cancel()
        pendingRequest = null
        this.isLoading = false
        this.imageUploading = true
        destroyWebViews()
    }

    fun updateCategory(catId:Int, subCatId:Int) {
        // any() stops at the first menu item that matches catId. When nothing matches, category
        // and the button text keep their earlier values.
        masterActivity!!.menuItems.any {
            if ((it.itemMode != ObjMenuItem.MODE_TYPE) && (it.category != null)) {
                if (it.category.cat_id == catId) {
                    category = it.category
                    post_cat_bt_text.text = it.category.name

                    // A subCatId of -1 means no sub category and clears it. When a real id matches
                    // nothing, subCategory keeps its earlier value while the button shows only the
                    // main name.
                    if (subCatId != -1) {
                        it.category.sub_category!!.any { subCat ->
                            if (subCat.sub_cat_id == subCatId) {
                                subCategory = subCat
                                // The button reads "main-sub", for example a name "A" with sub
                                // name "B" gives "A-B".
                                post_cat_bt_text.text = "${post_cat_bt_text.text}-${subCat.name}"
                                return@any true
                            }
                            false
                        }
                    } else {
                        subCategory = null
                    }

                    return@any true
                }
            }

            false
        }

        post_cat_bt_text.requestLayout()
        // The page is only told about the category when the web view exists and a category has
        // been picked.
        if (category != null && webView != null) {
            webView?.evaluateOnUiThread("APP.updateCategory({cat_id: ${category!!.cat_id}, sub_cat_id: ${subCategory?.cat_id}})")
        }
        // The emoji list is rebuilt after every call, even when no category matched.
        updateEmojiList()
    }


    override fun onPause() {
        super.onPause()

        // Leaving by any route other than the empty back press saves a draft. A closing fragment
        // deletes the draft record only while isResumed is false.
        if (!isClosing) {
            saveDraft()
        } else if(!isResumed) {
            deleteDraftRecord()
        }
    }

    override fun onResume() {
        super.onResume()

        // Both settings are checked on every resume, so the window state is set again after
        // returning from another screen.
        if (AppSettings.isFullscreen) {
            (activity as MasterActivity).exitFullscreen()
        }
        if (AppSettings.isCustomBgEnabled) {
            (activity as MasterActivity).applyTranslucentWindow()
        }

    }
}
