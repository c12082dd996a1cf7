/*
 * Drives the app's screens under Robolectric: each test seeds data on TestServer's server, signs a
 * member in, starts the app and works the composer, thread page, image editor and emoji panel by
 * clicks, menu actions and calls into a WebView's "android" JavaScript bridge. Results are then
 * read back through ThreadApi, the Room database or the uploaded picture. The helpers chain: top
 * waits for a fragment's view, find and tap locate views by text or tooltip, and submit, answer
 * and choose handle the composer's dialogs. The Gallery provider feeds the image tests one
 * picture, and openImageEditor and pickSticker are public so ImageExportTest can reuse them from
 * its own instance.
 */
package com.galteren.app

import android.os.Looper
import app.storage.RecentEmojiItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.activity.CreatePostFragment
import com.galteren.app.activity.MainActivity
import com.galteren.app.activity.MediaPickerFragment
import com.galteren.app.activity.ThreadPageFragment
import com.galteren.app.api.AuthApi
import com.galteren.app.api.ThreadApi
import com.galteren.app.fragment.CategoryPopupFragment
import com.galteren.app.fragment.MediaUploadFragment
import com.galteren.app.fragment.StickerPaletteFragment
import org.json.JSONObject
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    /**
     * All tests share one server, so users, categories and threads from earlier tests stay
     * visible; each test uses member names and titles of its own.
     */
    private val server = TestServer.server

    /**
     * Registers the member and logs in directly on the test thread; the returned id is the
     * server's, used as thread author.
     */
    private fun member(name: String): Int {
        val id = server.addUser("$name@example.com", "pw-$name", name)
        assertEquals(1, AuthApi().login("$name@example.com", "pw-$name", "").success)
        return id
    }

    /**
     * Waits until some fragment of type T has a view, then takes the last one of that type in the
     * manager's list, so a newly opened screen wins over older ones of the same type.
     */
    private inline fun <reified T : Fragment> MasterActivity.top(): T {
        waitUntil { supportFragmentManager.fragments.any { it is T && it.view != null } }
        return supportFragmentManager.fragments.last { it is T } as T
    }

    /**
     * Depth-first search: a view matches when its text as a string, or its tooltip, equals the
     * text; otherwise the first match among its children in child order is returned.
     */
    private fun View.find(text: String): View? = if ("${(this as? TextView)?.text}" == text || tooltipText == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(text) } }

    /** Taps the clickable view around the first view showing [text] (or with it as tooltip). */
    private fun tap(root: View, text: String) {
        waitUntil { root.find(text) != null }
        var v = root.find(text)!!
        // The matched text is often a label inside a row, so the walk climbs parents until it
        // reaches the view that takes the click.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    /** Calls the app's page bridge as the page script would. */
    private fun call(bridge: Any, name: String, vararg args: Any) {
        // Picks by reflection the first public method with this name and argument count, so
        // arguments must already have the types the page script would pass, such as the page
        // number "1" as a string.
        bridge.javaClass.methods.first { it.name == name && it.parameterCount == args.size }.invoke(bridge, *args)
    }

    private fun submit(editor: Fragment, title: String?, content: String) {
        val root = editor.requireView()
        // A null title leaves the title field as it is, for replies; an empty string clears it.
        title?.let { root.findViewById<EditText>(R.id.txtTitle).setText(it) }
        root.findViewById<EditText>(R.id.txtContent).setText(content)
        root.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.btn_submit, 0)
        // Submitting first shows a confirmation dialog, whose own submit button sends the post.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_submit).performClick()
    }

    @Test
    fun newThreadThroughCategoryPopup() {
        member("writer")
        val cat = server.addCategory("科技台")
        val app = startApp()
        val menu = app.top<MainActivity>().binding.toolbar.menu
        // The menu item is found by its visible title, then triggered through its id.
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == "發表主題" }.itemId, 0)
        val editor = app.top<CreatePostFragment>()
        editor.requireView().findViewById<View>(R.id.post_cat_bt).performClick()
        val popup = app.top<CategoryPopupFragment>().requireView()
        // Other tests' categories come first: the newest is at the end of the grid.
        popup.findViewById<RecyclerView>(R.id.recyclerView).run { scrollToPosition(adapter!!.itemCount - 1) }
        tap(popup, "科技台")
        // With an empty title the editor refuses with a toast and stays open, so the same editor
        // is filled again.
        submit(editor, "", "[b]內容[/b]")
        assertEquals("請輸入標題", ShadowToast.getTextOfLatestToast())
        submit(editor, "新主題標題", "[b]內容[/b]")
        // The editor closes once the post is accepted, so after that the server can be queried.
        waitUntil { app.supportFragmentManager.fragments.none { it is CreatePostFragment } }
        // The category is new, so the single thread found must be the one just posted.
        val t = ThreadApi(app).fetchCategoryThreads(cat.toString(), 0, 1).response.items.single()
        assertEquals("新主題標題", t.title)
    }

    @Test
    fun replyAndQuoteReplyFromThreadPage() {
        val other = server.addUser("op@example.com", "pw-op", "樓主")
        member("replier")
        val t = server.addThread(other, server.addCategory("吹水"), "回覆測試", "第一樓")
        val app = startApp()
        // Tapping the title on the main screen opens the thread page.
        tap(app.window.decorView, "回覆測試")
        val page = app.top<ThreadPageFragment>()
        val bridge = shadowOf(page.webView!!).getJavascriptInterface("android")
        // The page is loaded the way its script would ask, then the wait lasts until the fragment
        // holds the thread.
        call(bridge, "request", "$t", "1", "page")
        waitUntil { page.getThread() != null }
        tap(page.requireView(), "回覆")
        submit(app.top<CreatePostFragment>(), null, "普通回覆")
        waitUntil { app.supportFragmentManager.fragments.none { it is CreatePostFragment } }
        // The first post's JSON is fetched so its post_id and whole item can be handed to the
        // bridge's reply call below.
        val first = JSONObject(ThreadApi(app).fetchThreadPage(t, 1)).getJSONObject("response").getJSONArray("item_data").getJSONObject(0)
        // Replying to a post through the bridge opens the editor as a quote reply of that post.
        call(bridge, "reply", "$t", first.getString("post_id"), "1", first.toString())
        submit(app.top<CreatePostFragment>(), null, "引用回覆")
        waitUntil { app.supportFragmentManager.fragments.none { it is CreatePostFragment } }
        val items = JSONObject(ThreadApi(app).fetchThreadPage(t, 1)).getJSONObject("response").getJSONArray("item_data")
        // Three items: the opening post, the plain reply and the quote reply, which must point at
        // the first post's id.
        assertEquals(3, items.length())
        assertEquals("普通回覆", items.getJSONObject(1).getString("msg"))
        assertEquals(first.getString("post_id"), items.getJSONObject(2).getString("quote_post_id"))
    }

    /**
     * Opens a thread by its title from the main screen and loads page 1 through the bridge,
     * returning the fragment and the bridge for further calls.
     */
    private fun openThread(app: MasterActivity, t: Int, title: String): Pair<ThreadPageFragment, Any> {
        tap(app.window.decorView, title)
        val page = app.top<ThreadPageFragment>()
        val bridge = shadowOf(page.webView!!).getJavascriptInterface("android")
        call(bridge, "request", "$t", "1", "page")
        waitUntil { page.getThread() != null }
        return page to bridge
    }

    private fun answer(title: String, button: Int) {
        // Waits for a showing AlertDialog whose view contains the title, since another dialog may
        // be on screen first, then presses the given button and lets pending work run.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && it.window!!.decorView.find(title) != null } == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test
    fun continuationThreadAsksAboutDuplicateTitle() {
        val me = member("serial")
        val cat = server.addCategory("連載台")
        val t = server.addThread(me, cat, "連載 (1)", "上集")
        // A thread already titled "連載 (2)" exists in the same category, so the continuation's
        // title is a duplicate.
        server.addThread(me, cat, "連載 (2)", "同名")
        val app = startApp()
        val (page, bridge) = openThread(app, t, "連載 (1)")
        val first = JSONObject(ThreadApi(app).fetchThreadPage(t, 1)).getJSONObject("response").getJSONArray("item_data").getJSONObject(0)
        // The user_profile bridge call opens a child fragment of the thread page, which offers
        // "建立延續主題".
        call(bridge, "user_profile", first.getString("post_id"), "$me", "serial", false, false, "1", "1")
        tap(app.top<ThreadPageFragment>().childFragmentManager.fragments.last().requireView(), "建立延續主題")
        val editor = app.top<CreatePostFragment>()
        // The editor is filled in asynchronously with the first post's content, so the title is
        // read only after the content shows "上集".
        waitUntil { editor.requireView().findViewById<EditText>(R.id.txtContent).text.toString() == "上集" }
        assertEquals("連載 (2)", editor.requireView().findViewById<EditText>(R.id.txtTitle).text.toString())
        submit(editor, null, "下集")
        // Pressing the negative button on the duplicate-title dialog still leaves the continuation
        // linked as a child thread of the first one.
        answer("延續主題已開設", DialogInterface.BUTTON_NEGATIVE)
        waitUntil { app.supportFragmentManager.fragments.none { it is CreatePostFragment } }
        val children = JSONObject(ThreadApi(app).fetchThreadPage(t, 1)).getJSONObject("response").getJSONArray("child_threads")
        assertEquals("連載 (2)", children.getJSONObject(0).getString("title"))
    }

    @Test
    fun draftSavedOnLeavingAndOfferedAgain() {
        member("drafter")
        val app = startApp()
        val menu = app.top<MainActivity>().binding.toolbar.menu
        val newPost = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == "發表主題" }.itemId
        menu.performIdentifierAction(newPost, 0)
        var root = app.top<CreatePostFragment>().requireView()
        root.findViewById<EditText>(R.id.txtTitle).setText("草稿標題")
        root.findViewById<EditText>(R.id.txtContent).setText("草稿內容")
        // Leaving with unsaved text asks whether to save a draft; the positive button saves it.
        app.onBackPressed()
        answer("儲存草稿", DialogInterface.BUTTON_POSITIVE)
        waitUntil { app.supportFragmentManager.fragments.none { it is CreatePostFragment } }
        menu.performIdentifierAction(newPost, 0)
        root = app.top<CreatePostFragment>().requireView()
        // Opening a new post again offers the saved draft, and accepting it fills both fields
        // back.
        answer("載入草稿", DialogInterface.BUTTON_POSITIVE)
        assertEquals("草稿標題", root.findViewById<EditText>(R.id.txtTitle).text.toString())
        assertEquals("草稿內容", root.findViewById<EditText>(R.id.txtContent).text.toString())
    }

    private fun newPost(app: MasterActivity): View {
        val menu = app.top<MainActivity>().binding.toolbar.menu
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == "發表主題" }.itemId, 0)
        return app.top<CreatePostFragment>().requireView()
    }

    private fun choose(item: Int) {
        // Waits until the latest AlertDialog is a list dialog, clicks the item at that index and
        // lets pending work run.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView != null }
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(item)
        idle()
    }

    @Test
    fun bbcodeToolbarAndPreview() {
        member("styler")
        val app = startApp()
        val root = newPost(app)
        val content = root.findViewById<EditText>(R.id.txtContent)
        content.setText("粗")
        content.selectAll()
        // With "粗" selected, bold wraps it: "[b]粗[/b]".
        root.findViewById<View>(R.id.editor_bold).performClick()
        content.setSelection(content.length())
        root.findViewById<View>(R.id.editor_textcolor).performClick()
        // Item 0 of the colour list inserts "[red][/red]" at the end; the size tag picked next
        // lands between them, giving "[red][size=6][/size=6][/red]".
        choose(0)
        root.findViewById<View>(R.id.editor_fontsize).performClick()
        choose(0)
        content.setSelection(content.length())
        root.findViewById<View>(R.id.editor_link).performClick()
        // The cursor is moved to the end before the link and code buttons, so "[url]網址[/url]" and
        // "``" are appended after the colour tags.
        content.setSelection(content.length())
        root.findViewById<View>(R.id.editor_code).performClick()
        assertEquals("[b]粗[/b][red][size=6][/size=6][/red][url]網址[/url]``", content.text.toString())
        root.findViewById<View>(R.id.btn_preview).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val preview = ShadowDialog.getLatestDialog()
        assertEquals("預覽發表", preview.findViewById<TextView>(R.id.headerText).text.toString())
        val web = preview.findViewById<ViewGroup>(R.id.webViewContainer).getChildAt(0) as android.webkit.WebView
        // Telling the bridge the preview page has loaded makes the app run APP.preview with the
        // typed content.
        call(shadowOf(web).getJavascriptInterface("android"), "documentFinishLoad", "k")
        waitUntil { shadowOf(web).lastEvaluatedJavascript?.startsWith("APP.preview(") == true }
        assert(shadowOf(web).lastEvaluatedJavascript.contains("[b]粗[/b]"))
    }

    @Test
    fun similarTitlesOfferOpeningThatThread() {
        val other = server.addUser("similar@example.com", "pw-similar", "別人")
        member("asker")
        val t = server.addThread(other, server.addCategory("手機台"), "手機 電池 問題", "耗電")
        val app = startApp()
        val title = newPost(app).findViewById<android.widget.AutoCompleteTextView>(R.id.txtTitle)
        title.requestFocus()
        title.setText("電池 問題 求救")
        // The main looper is advanced a second so delayed work started by the title text runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // Suggestions come back asynchronously; the similar thread is expected at position 1.
        waitUntil { title.adapter.count > 1 }
        assertEquals("手機 電池 問題", title.adapter.getItem(1).toString())
        // Choosing the suggestion opens that thread's page, checked by its id below.
        title.onItemClickListener.onItemClick(null, null, 1, 0)
        waitUntil { app.supportFragmentManager.fragments.any { it is ThreadPageFragment } }
        assertEquals(t, app.top<ThreadPageFragment>().threadId)
    }

    /** The device's gallery: one picture (a wallpaper the stand-in serves). */
    class Gallery : android.content.ContentProvider() {
        /**
         * Registered under the "media" authority in openImageEditor, so the app's gallery queries
         * reach it.
         */
        override fun onCreate() = true
        override fun query(u: android.net.Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            android.database.MatrixCursor(p).apply { addRow(arrayOf(7L, "a.png", 1, "相機", 1L)) }
        override fun getType(u: android.net.Uri) = "image/png"
        override fun openFile(u: android.net.Uri, mode: String): android.os.ParcelFileDescriptor {
            // Each file is cached under the last segment of its uri; the picture is downloaded
            // from the server only the first time.
            val f = java.io.File(context!!.cacheDir, u.lastPathSegment!!)
            if (!f.exists()) f.writeBytes(java.net.URL(TestServer.server.baseUrl() + "files/wallpaper/wp1.png").readBytes())
            return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.parseMode(mode))
        }
        /**
         * A saved picture gets the uri ending in "8", so writing it goes through openFile into the
         * cache file "8" that imagePickedEditedAndUploaded checks.
         */
        override fun insert(u: android.net.Uri, v: android.content.ContentValues?) = android.net.Uri.withAppendedPath(u, "8")
        override fun delete(u: android.net.Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** From a new post's image button: picks the gallery's picture and returns the post and the editor. */
    fun openImageEditor(name: String): Pair<View, MediaPickerFragment> {
        member(name)
        // Installs Gallery before the app starts, and the image permission is granted so the
        // picker can list it.
        org.robolectric.Robolectric.setupContentProvider(Gallery::class.java, "media")
        val app = startApp()
        shadowOf(app.application).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
        val root = newPost(app)
        root.findViewById<View>(R.id.editor_image).performClick()
        val pick = app.top<MediaUploadFragment>().requireView()
        val grid = pick.findViewById<RecyclerView>(R.id.media_grid)
        // Waits for the grid to show the gallery's picture, selects it and confirms, which opens
        // the editor.
        waitUntil { grid.childCount > 0 }
        grid.getChildAt(0).performClick()
        pick.findViewById<View>(R.id.btn_done).performClick()
        return root to app.top<MediaPickerFragment>()
    }

    @Test
    fun imagePickedEditedAndUploaded() {
        val (root, picker) = openImageEditor("painter")
        val app = picker.requireActivity() as MasterActivity
        val editor = picker.requireView()
        val canvas = editor.findViewById<com.galteren.app.views.BlurCanvasView>(R.id.canvasView)
        waitUntil { canvas.layoutParams.width > 0 } // the picture is loaded and sized (264x470 on screen)
        editor.findViewById<View>(R.id.action_paint).performClick()
        // Actions 0, 2 and 1 are MotionEvent's down, move and up, at x 20, 80 and 140 on one line
        // of height y.
        fun stroke(y: Float) = listOf(0, 2, 1).forEachIndexed { i, action ->
            canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 20f + 60f * i, y, 0)) }
        stroke(40f)
        assertTrue(canvas.hasSteps())
        // Undo removes the only stroke, leaving no steps.
        editor.findViewById<View>(R.id.paint_action_undo).performClick()
        assertTrue(!canvas.hasSteps())
        stroke(200f)
        editor.findViewById<View>(R.id.paint_action_done).performClick()
        editor.findViewById<View>(R.id.action_watermark).performClick()
        tap(app.window.decorView, "確定") // the copyright notice, then the corner watermark
        editor.findViewById<View>(R.id.action_watermark).performClick()
        // The second watermark press adds the watermark once the notice has been confirmed.
        waitUntil { (picker.childFragmentManager.fragments.single() as com.galteren.app.fragment.ImageEditorFragment).hasWatermark() }
        editor.findViewById<View>(R.id.action_done).performClick()
        val content = root.findViewById<EditText>(R.id.txtContent)
        // Exporting and uploading take a while, so the wait is raised to 60.
        waitUntil(60) { content.text.contains("[img]") }
        assertTrue(java.io.File(app.cacheDir, "8").length() > 0) // the edited picture, saved back to the gallery
        // The [img] tag holds the uploaded picture's address, which must lie under the server's
        // upload files.
        val url = Regex("\\[img](.*)\\[/img]").find(content.text)!!.groupValues[1]
        assertTrue(url.startsWith(server.baseUrl() + "files/upload/"))
        assertEquals(540, android.graphics.BitmapFactory.decodeStream(java.net.URL(url).openStream()).width)
    }

    @Test
    fun emojiPanelWithRecentsAndShowOnRules() {
        member("smiley")
        val app = startApp()
        val recents = AppController.database!!.recentLimojiDao
        // An emoji used last season: its category's show_on window is over, so the panel drops it.
        fun <T> io(f: () -> T): T = java.util.concurrent.CompletableFuture.supplyAsync { f() }.get() // Room stays off the main thread
        // Room is called off the main thread through the local io.
        io { recents.insertItem(RecentEmojiItem(null, "spring", "#lantern#", 5)) }
        var root = newPost(app)
        root.findViewById<View>(R.id.editor_icon).performClick()
        val drawer = root.findViewById<RecyclerView>(R.id.icon_drawer)
        assertEquals(2, drawer.adapter!!.itemCount) // recents + "faces"; "xmas" waits for its keyword
        root.findViewById<EditText>(R.id.txtTitle).setText("聖誕快樂")
        assertEquals(3, drawer.adapter!!.itemCount)
        drawer.scrollToPosition(1)
        waitUntil { drawer.findViewHolderForAdapterPosition(1) != null }
        val faces = drawer.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.widget.GridView>(R.id.gridView)
        waitUntil { faces.childCount > 0 }
        // The first face of the "faces" page inserts "#smile#" into the content.
        faces.getChildAt(0).findViewById<View>(R.id.holder).performClick()
        assertEquals("#smile#", root.findViewById<EditText>(R.id.txtContent).text.toString())
        // Once stored, the recents table holds "#smile#" alone: the out-of-season entry is gone
        // from the database too.
        waitUntil { io { recents.recentItems }.map { it.iconText } == listOf("#smile#") }
        app.onBackPressed() // closes the panel
        app.onBackPressed()
        // The negative button leaves without a draft, so the next new post opens empty.
        answer("儲存草稿", DialogInterface.BUTTON_NEGATIVE)
        waitUntil { app.supportFragmentManager.fragments.none { it is CreatePostFragment } }
        root = newPost(app)
        root.findViewById<View>(R.id.editor_icon).performClick()
        val recent = root.findViewById<RecyclerView>(R.id.icon_drawer)
        waitUntil { recent.findViewHolderForAdapterPosition(0) != null }
        val grid = recent.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.widget.GridView>(R.id.gridView)
        waitUntil { grid.childCount > 0 } // the recents page: most used first, then the latest
        assertEquals("#smile#", (grid.adapter.getItem(0) as RecentEmojiItem).iconText)
    }

    /** Picks the first sticker of the stand-in's editor sticker pack in the sticker drawer. */
    fun pickSticker(fm: androidx.fragment.app.FragmentManager) {
        // The sticker drawer is a fragment tagged "STICKER_DIALOG" in the given manager.
        waitUntil { fm.findFragmentByTag("STICKER_DIALOG")?.view != null }
        val list = fm.findFragmentByTag("STICKER_DIALOG")!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The first thumbnail that takes clicks, returned only after its drawable is set.
        fun sticker() = (0 until list.childCount).map { list.getChildAt(it).findViewById<android.widget.ImageView?>(R.id.thumbnail) }
            .firstOrNull { it != null && it.hasOnClickListeners() }?.takeIf { it.drawable != null }
        waitUntil { sticker() != null } // the first one loaded, so it is in the bitmap cache
        sticker()!!.performClick()
    }

    @Test
    fun editorStickerAndPatternFactory() {
        val (_, picker) = openImageEditor("tiler")
        val editor = picker.requireView()
        editor.findViewById<View>(R.id.action_sticker).performClick()
        pickSticker(picker.childFragmentManager)
        val workspace = editor.findViewById<ViewGroup>(R.id.workspaceContainer)
        waitUntil { (0 until workspace.childCount).any { workspace.getChildAt(it) is com.galteren.app.views.StickerView } }
        editor.findViewById<View>(R.id.action_paint).performClick()
        // The colour row's view tagged "NEW_PATTERN" opens StickerPaletteFragment.
        editor.findViewById<View>(R.id.paint_action_color_container).findViewWithTag<View>("NEW_PATTERN").performClick()
        val factory = (picker.requireActivity() as MasterActivity).top<StickerPaletteFragment>()
        // This button opens the sticker drawer inside the pattern screen, in the factory's parent
        // manager.
        factory.requireView().findViewById<View>(R.id.nav_acc_email).performClick()
        pickSticker(factory.parentFragmentManager)
        val palette = factory.requireView().findViewById<ViewGroup>(R.id.backgroundColorPaletteContainer)
        waitUntil { palette.childCount > 0 }
        assertEquals("bgColorPalette@0#${0xFF404040.toInt()}", palette.getChildAt(0).tag) // the sticker's own grey
        val preview = factory.requireView().findViewById<android.widget.ImageView>(R.id.previewPatternImageView)
        val tile = preview.drawable
        // Picking the last palette entry changes the background the tile is drawn on.
        palette.getChildAt(palette.childCount - 1).performClick()
        assertTrue(preview.drawable !== tile) // the tile is built again on the picked background
        factory.requireView().findViewById<View>(R.id.nav_acc_email).performClick()
        waitUntil { factory.parentFragmentManager.findFragmentByTag("STICKER_DIALOG")?.view != null }
        // The sticker drawer is reopened first, so the rotation is shown to close it.
        appController.configurationChange(android.content.res.Configuration(factory.resources.configuration)
            .apply { orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE }) // the screen is turned
        waitUntil { appController.get().supportFragmentManager.findFragmentByTag("STICKER_DIALOG") == null }
    }
}

/**
 * The exported picture, read pixel by pixel: the legacy graphics mode draws no matrix bitmaps. A
 * native-graphics sandbox loads the app's native libraries again, which a JVM allows one class
 * loader only, so surefire runs this class in a JVM of its own (app/pom.xml).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi") // a tall screen: the picture's canvas sits lower in the workspace
class ImageExportTest {
    /**
     * Reuses ComposeTest's helpers through an instance; both share the same server.
     */
    private val compose = ComposeTest()

    @Test
    fun stickerIsExportedWhereItWasShown() {
        val (root, picker) = compose.openImageEditor("placer")
        val editor = picker.requireView()
        val canvas = editor.findViewById<View>(R.id.canvasView)
        // The canvas is sized to the picture, then reports that size once its blurred background is ready.
        val sizes = MediaPickerFragment::class.java.getDeclaredField("canvasWidths").apply { isAccessible = true }.get(picker) as android.util.SparseIntArray
        waitUntil(60) { sizes.size() > 0 && !canvas.isLayoutRequested }
        editor.findViewById<View>(R.id.action_sticker).performClick()
        compose.pickSticker(picker.childFragmentManager) // placed in the middle of the workspace, so of the picture
        val workspace = editor.findViewById<ViewGroup>(R.id.workspaceContainer)
        waitUntil { (0 until workspace.childCount).any { workspace.getChildAt(it) is com.galteren.app.views.StickerView } }
        idle()
        editor.findViewById<View>(R.id.action_done).performClick()
        val content = root.findViewById<EditText>(R.id.txtContent)
        waitUntil(60) { content.text.contains("[img]") }
        val url = Regex("\\[img](.*)\\[/img]").find(content.text)!!.groupValues[1]
        val image = android.graphics.BitmapFactory.decodeStream(java.net.URL(url).openStream())
        // Collects the coordinates of every pixel of exactly the sticker's grey.
        val grey = (0 until image.height).flatMap { y -> (0 until image.width).filter { x -> image.getPixel(x, y) == 0xFF404040.toInt() }.map { x -> x to y } }
        // Centred on the picture, within a few pixels: the sticker's edges blend into it.
        assertEquals(image.width / 2.0, (grey.minOf { it.first } + grey.maxOf { it.first }) / 2.0, 8.0)
        assertEquals(image.height / 2.0, (grey.minOf { it.second } + grey.maxOf { it.second }) / 2.0, 8.0)
    }

    @Test
    fun paintStrokeShowsOnTheCanvasAsItIsDrawn() {
        val picker = compose.openImageEditor("stroker").second
        val editor = picker.requireView()
        val canvas = editor.findViewById<View>(R.id.canvasView)
        val sizes = MediaPickerFragment::class.java.getDeclaredField("canvasWidths").apply { isAccessible = true }.get(picker) as android.util.SparseIntArray
        waitUntil(60) { sizes.size() > 0 && !canvas.isLayoutRequested } // the blurred background is ready
        editor.findViewById<View>(R.id.action_paint).performClick()
        // Renders the canvas into a fresh bitmap and samples (80, 40), which lies on the test
        // stroke's path from x 20 to 140 at y 40.
        fun shown() = android.graphics.Bitmap.createBitmap(canvas.width, canvas.height, android.graphics.Bitmap.Config.ARGB_8888)
            .also { canvas.draw(android.graphics.Canvas(it)) }.getPixel(80, 40)
        // Before painting the pixel is neither transparent nor white.
        assertTrue(shown() !in listOf(0, android.graphics.Color.WHITE)) // the picture
        listOf(0, 2, 1).forEachIndexed { i, action -> canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 20f + 60f * i, 40f, 0)) }
        assertEquals(android.graphics.Color.WHITE, shown()) // the white pen's stroke
    }
}
