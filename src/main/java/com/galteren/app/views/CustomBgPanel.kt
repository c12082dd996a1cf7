/*
 * Builds a draggable bottom panel where the user picks a background image, either from a list of
 * wallpaper presets or from the device gallery, and sets its blur and brightness; each change goes
 * to the PanelCallback supplied by the host activity. Construction loads the preset list, inflates
 * the layout, restores saved image, blur and brightness from AppSettings, scans which presets
 * already exist on disk, and then adds one thumbnail per preset. Presets missing from disk get a
 * dark overlay and are downloaded on tap, one at a time. The panel starts transparent, and the
 * host must call slideIn with a reference y before dragging behaves, since the drag limits are
 * measured from panelY.
 */
package com.galteren.app.views

import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.net.toFile
import androidx.fragment.app.FragmentResultListener

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.activity.CustomBGCreatorActivity
import com.galteren.app.fragment.MediaUploadFragment
import com.galteren.app.intDpToPx
import com.galteren.app.launchIo
import com.galteren.app.obj.LiImageFile
import com.galteren.app.obj.json.WallpaperJson
import com.galteren.app.runOnUiThread2
import com.galteren.app.showToastSafely
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.ImageShareHelper

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.InputStream
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Floating bottom panel for the Custom Background feature.
 *
 * Contains: wallpaper preset picker, gallery button, blur slider,
 * brightness slider, navigation bar extension toggle and cancel button.
 */
class CustomBgPanel(
    context: Context,
    activity: CustomBGCreatorActivity,
    callback: PanelCallback
) : RelativeLayout(context) {

    /**
     * Receives the panel's changes: blur is reported when a slider gesture ends, while brightness
     * is reported on every progress change, including values set from code.
     */
    interface PanelCallback {
        fun onBlurChanged(progress: Int)
        fun onBrightnessChanged(progress: Int)
        fun onPreviewChanged(bitmap: Bitmap, blur: Int, brightness: Int)
        fun onSettingsChanged()
        fun onCancel()
    }

    private var callback: PanelCallback? = callback
    /**
     * Dialogs need this reference; the nav-bar dialog dereferences it with !!.
     */
    private var activity: CustomBGCreatorActivity? = activity

    // ── Views ──
    private var panelWallpaperSlide: LinearLayout? = null
    private var blurSlider: SeekBar? = null
    private var blurIndicator: TextView? = null
    private var brightnessSlider: SeekBar? = null
    private var brightnessIndicator: TextView? = null
    private var galleryButton: ImageView? = null
    private var assets: AssetManager? = null

    // ── State ──
    private var wallpapers: MutableList<WallpaperJson>? = null
    /**
     * Gap between the panel position and the finger at ACTION_DOWN, added back on each move so the
     * panel keeps its offset instead of jumping under the finger.
     */
    private var dragOffsetX: Float = 0f
    private var dragOffsetY: Float = 0f
    /**
     * Reference y passed to slideIn, -1 until then; the drag limits and snap targets are counted
     * upward from it.
     */
    private var panelY: Int = -1
    /**
     * Presets whose original file was found in the wallpaper folder; rebuilt by
     * scanLocalWallpapers and read to decide whether a thumbnail is local.
     */
    private val matchedWallpapers: MutableList<WallpaperJson> = mutableListOf()
    /**
     * Decoded previews keyed by thumbnail file name; being weak-keyed, an entry can vanish once
     * its key string is no longer referenced elsewhere, and the file is then decoded again.
     */
    private val bitmapCache = WeakHashMap<String, Bitmap?>()
    /**
     * Shared by all items, so only one preset download runs at a time.
     */
    private var downloading = false

    init {
        init()
    }

    private fun init() {
        loadWallpaperList()

        // Fully transparent until slideIn fades it in.
        alpha = 0f
        this.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        this.assets = context.assets
        // Elevation and z get the same value so the panel draws above sibling views.
        val elev = 8f
        elevation = elev
        z = elev
        buildPanel()
        // Order matters: the scan needs the preset list loaded above, and populating needs the
        // scan result to decide which thumbnails get the download overlay.
        scanLocalWallpapers()
        populatePanelWallpapers()

        // Image picker result
        activity?.let {
            // Picker results arrive through the fragment manager under this key; passing the
            // activity as lifecycle owner removes the listener once the activity is destroyed.
            it.supportFragmentManager?.setFragmentResultListener("MediaUploadFragmentResult", it, object : FragmentResultListener {
                override fun onFragmentResult(requestKey: String, result: Bundle) {
                    if (requestKey == "MediaUploadFragmentResult") {
                        // Only a non-null list is passed on; onImagePicked previews its first
                        // entry.
                        result.getParcelableArrayList<LiImageFile>("imgObj")?.let {
                            onImagePicked(it)
                        }
                    }
                }
            })
        }
    }

    // ── Inflation ──

    private fun buildPanel() {
        val inflater = LayoutInflater.from(context)
        // Inflated without a parent, so the root's XML layout params are not applied; they are set
        // explicitly below.
        val panel = inflater.inflate(R.layout.layout_custom_bg_panel, null) as LinearLayout
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // Theme 42 gets the light background; 43 and any other value get the same dark one.
        panel.setBackgroundColor(
            when (Utils.usingTheme) {
                42 -> Color.parseColor("#F9F9F9")
                43 -> Color.parseColor("#191919")
                else -> Color.parseColor("#191919")
            }
        )

        panel.layoutParams = lp
        addView(panel)

        // Find views
        val dragger = panel.findViewById<FrameLayout>(R.id.dragger)
        panelWallpaperSlide = panel.findViewById(R.id.panel_wallpaper_slide)

        blurSlider = panel.findViewById(R.id.blurSlider)
        blurSlider?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // During a drag only the label changes; the blur value is sent once, when tracking
                // stops.
                setBlurrinessHint(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                notifyBlurChanged(blurSlider!!.progress)
            }
        })
        blurIndicator = panel.findViewById(R.id.blurIndicator)

        brightnessSlider = panel.findViewById(R.id.brightnessSlider)
        brightnessSlider?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // This fires for progress set from code as well, so updatePreview and the restore
                // steps below also reach onBrightnessChanged through here.
                notifyBrightnessChanged(progress)
                setBrightnessHint(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        brightnessIndicator = panel.findViewById(R.id.brightnessIndicator)

        galleryButton = panel.findViewById(R.id.panel_select_gallery)
        galleryButton?.setOnClickListener { openGalleryPicker(it) }

        // Restore saved state
        if (AppSettings.customBgOriginUri != null) {
            // The saved source is read as a local file and decoded at half width and height
            // (inSampleSize 2), e.g. a 2000x1000 image becomes 1000x500.
            val imgUri = AppSettings.customBgOriginUri!!
            val file = imgUri.toFile()
            if (file.exists()) {
                try {
                    val fis = FileInputStream(file)
                    val opts = BitmapFactory.Options()
                    opts.inSampleSize = 2
                    val bm = BitmapFactory.decodeStream(fis, null, opts)
                    fis.close()
                    if (bm != null) {
                        // The preview is sent with blur 0 and brightness 100; the saved values
                        // restored below then replace those slider positions.
                        updatePreview(bm, 0, 100)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppController.crashlytics?.recordException(e)
                }
            }
        }

        // -1 marks a value that was never saved.
        if (AppSettings.customBgBlurriness != -1) {
            val blurVal = AppSettings.customBgBlurriness
            blurSlider?.progress = blurVal
            setBlurrinessHint(blurVal)
            // Setting progress from code never triggers onStopTrackingTouch, so the blur callback
            // is called directly.
            notifyBlurChanged(blurVal)
        }

        if (AppSettings.customBgBrightness != -1) {
            val brightVal = AppSettings.customBgBrightness
            // The listener reports the new value if it differs from the current progress, so the
            // callback can receive it twice here.
            brightnessSlider?.progress = brightVal
            setBrightnessHint(brightVal)
            notifyBrightnessChanged(brightVal)
        } else if (Utils.usingTheme == 43) {
            callback?.onBrightnessChanged(30)
            brightnessSlider?.progress = 30
        } else {
            callback?.onBrightnessChanged(15)
            brightnessSlider?.progress = 15
        }

        // Drag support
        dragger.setOnTouchListener { _, e -> onDragTouch(dragger, this, e) }

        // Cancel
        val cancelBtn = panel.findViewById<TextView>(R.id.panel_cancel)
        cancelBtn.setOnClickListener { onCancelClick(it) }

        // Navbar extension
        val expandNavbar = AppSettings.getBoolean2("customBGExpandNavBar", false)
        val expandSwitch = panel.findViewById<SwitchCompat>(R.id.panel_expand_navbar)
        // The switch is set before its listener is attached, so restoring the saved state does not
        // run onExpandNavBarToggled.
        expandSwitch.isChecked = expandNavbar
        expandSwitch.setOnCheckedChangeListener { btn, checked -> onExpandNavBarToggled(btn, checked) }
    }

    // ── Callbacks to activity ──

    private fun notifyBlurChanged(progress: Int) {
        callback?.onBlurChanged(progress)
    }

    private fun notifyBrightnessChanged(progress: Int) {
        callback?.onBrightnessChanged(progress)
    }

    /**
     * Sends the new image with its preset values, then moves the sliders to match; the blur slider
     * only updates its label, while the brightness slider also reports again through its listener.
     */
    private fun updatePreview(bitmap: Bitmap, blur: Int, brightness: Int) {
        callback?.onPreviewChanged(bitmap, blur, brightness)
        // Update slider positions
        blurSlider?.progress = blur
        brightnessSlider?.progress = brightness
    }

    // ── Wallpaper list ──

    private fun loadWallpaperList() {
        // Prefers the preset list from the environment config and falls back to wp.json under
        // filesDir/assets; if both fail, wallpapers stays null and no thumbnails are added.
        if (AppController.environmentConfig == null) {
            AppController.loadEnvironmentConfig()
        }
        val config = AppController.environmentConfig
        val wpList = config?.wp
        if (wpList != null && wpList.isNotEmpty()) {
            // Copied into a new ArrayList so the panel holds its own mutable list.
            wallpapers = ArrayList(wpList)
        } else {
            try {
                val jsonFile = File(context.filesDir, "assets/wp.json")
                val reader = BufferedReader(FileReader(jsonFile))
                val gson = Gson()
                // use closes the reader on success or failure; the TypeToken supplies the generic
                // list type that Gson cannot infer at runtime.
                wallpapers = reader.use { r ->
                    gson.fromJson<MutableList<WallpaperJson>>(
                        r,
                        object : TypeToken<MutableList<WallpaperJson>>() {}.type
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // ── Wallpaper picker panel items ──

    private fun populatePanelWallpapers() {
        // Adds nothing when the list is null; items appear in list order.
        wallpapers?.forEach { wp ->
            val item = createWallpaperItem(wp)
            panelWallpaperSlide?.addView(item)
        }
    }

    /**
     * Builds one 64dp-wide thumbnail with an 8dp left margin; its tag, the thumbnail file name, is
     * the key used for lookup, caching and the local check.
     */
    private fun createWallpaperItem(json: WallpaperJson): FrameLayout {
        val frameLayout = FrameLayout(context)
        val width = context.intDpToPx(64)
        frameLayout.layoutParams = LinearLayout.LayoutParams(
            width, LinearLayout.LayoutParams.MATCH_PARENT
        ).also { it.setMargins(context.intDpToPx(8), 0, 0, 0) }
        frameLayout.isClickable = true
        frameLayout.isFocusable = true

        val imageView = ImageView(context)
        imageView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

        // Only the last path segment is kept, e.g. a thumbnail path ending in /a.jpg gives a.jpg,
        // which names the local thumbnail file and the item's tag.
        val tnName = json.thumbnail.substringAfterLast("/")
        val tnFile = File(context.filesDir, "assets/assets/thumbnail/$tnName")
        Glide.with(context).load(tnFile).centerCrop().into(imageView)

        frameLayout.tag = tnName
        frameLayout.addView(imageView)

        // Overlay for non-downloaded items
        if (!hasLocalWallpaper(tnName)) {
            val frame = RelativeLayout(context)
            val lp = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            frame.layoutParams = lp
            frame.setBackgroundColor(Color.parseColor("#CC000000"))
            frame.tag = "#NONEXIST_VIEW"

            val downloadIcon = ImageView(context)
            downloadIcon.setImageResource(R.drawable.ic_file_download_white_24dp)
            val iconLp = RelativeLayout.LayoutParams(context.intDpToPx(48), context.intDpToPx(48))
            iconLp.addRule(RelativeLayout.CENTER_HORIZONTAL)
            iconLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            downloadIcon.layoutParams = iconLp
            downloadIcon.setPadding(context.intDpToPx(8), context.intDpToPx(8), context.intDpToPx(8), context.intDpToPx(16))
            downloadIcon.tag = "#NONEXIST_DOWNLOAD_LOGO"

            val progress = ProgressBar(context)
            val pgLp = RelativeLayout.LayoutParams(context.intDpToPx(24), context.intDpToPx(24))
            pgLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            progress.layoutParams = pgLp
            progress.visibility = View.GONE
            progress.tag = "#NONEXIST_DOWNLOAD_PROG"

            frame.addView(downloadIcon)
            frame.addView(progress)
            frameLayout.addView(frame)
        }

        frameLayout.setOnClickListener { view ->
            val fileName = view.tag.toString()
            // The first preset whose thumbnail contains the tag is taken; this substring match is
            // the same one hasLocalWallpaper uses.
            val wp = matchedWallpapers.firstOrNull { it.thumbnail.contains(fileName) }

            if (hasLocalWallpaper(fileName)) {
                // Preview the local wallpaper
                try {
                    // A cached bitmap is reused; otherwise the original is decoded at half size
                    // and stored under the tag.
                    val bitmap = if (bitmapCache[fileName] != null) {
                        bitmapCache[fileName]
                    } else {
                        val wpFile = File(File(context.filesDir, "assets"), "wallpaper/$fileName")
                        val fis = FileInputStream(wpFile)
                        val opts = BitmapFactory.Options()
                        opts.inSampleSize = 2
                        val bm = BitmapFactory.decodeStream(fis, null, opts)
                        bitmapCache[fileName] = bm
                        fis.close()
                        bm
                    }
                    // A preview is sent only when decoding worked and a matching preset exists, so
                    // that preset's blur and brightness can be applied.
                    if (bitmap != null && wp != null) {
                        updatePreview(bitmap, wp.preset_blur, wp.preset_brightness)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // Download it
                if (downloading) {
                    context.showToastSafely("請靜候背景圖片下載完成")
                    return@setOnClickListener
                }
                // Finds the overlay views created above so the spinner replaces the download icon
                // while the job runs.
                val frameView = view.findViewWithTag<RelativeLayout>("#NONEXIST_VIEW")
                val downloadIcon = frameView.findViewWithTag<ImageView>("#NONEXIST_DOWNLOAD_LOGO")
                val progress = frameView.findViewWithTag<ProgressBar>("#NONEXIST_DOWNLOAD_PROG")

                downloadIcon.visibility = View.GONE
                progress.visibility = View.VISIBLE

                // The flag is set on the UI thread before the IO job and cleared on the UI thread in
                // every outcome; while it is true, taps on other missing items only show a toast.
                downloading = true
                launchIo {
                    val url = json.origin
                    // The file is named after the last segment of the origin URL, the same name
                    // scanLocalWallpapers compares against.
                    val outFileName = url.substringAfterLast("/")
                    val outFile = File(File(context.filesDir, "assets"), "wallpaper/$outFileName")
                    // A refused download and a failed one look the same: the download icon again.
                    fun showFailure() = context.runOnUiThread2 {
                        downloadIcon.visibility = View.VISIBLE
                        progress.visibility = View.GONE
                        downloading = false
                        context.showToastSafely("下載失敗")
                    }
                    try {
                        outFile.parentFile?.mkdirs()

                        val request = Request.Builder().url(url).build()
                        // A dedicated client with 10-second timeouts, the app's shared cookie jar
                        // and no HTTP cache.
                        val okClient = OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .cookieJar(AppController.cookieJar!!)
                            .cache(null)
                            .build()
                        // execute blocks, which is acceptable because this runs inside launchIo
                        // rather than on the UI thread.
                        val response = okClient.newCall(request).execute()

                        if (response.isSuccessful) {
                            val input = BufferedInputStream(response.body!!.byteStream())
                            val outputStream = FileOutputStream(outFile)
                            // Streams the body to disk in 1 KB chunks until read returns -1.
                            val buffer = ByteArray(1024)
                            while (true) {
                                val len = input.read(buffer)
                                if (len == -1) break
                                outputStream.write(buffer, 0, len)
                            }
                            outputStream.flush()
                            outputStream.close()
                            input.close()

                            // The rescan makes the new file count as local; removing the overlay
                            // means the next tap on this item previews it instead of downloading.
                            context.runOnUiThread2 {
                                scanLocalWallpapers()
                                downloading = false
                                val overlay = frameLayout.findViewWithTag<RelativeLayout>("#NONEXIST_VIEW")
                                frameLayout.removeView(overlay)
                            }
                        } else {
                            // A non-2xx reply is closed and handled like a failed download.
                            response.close()
                            showFailure()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // A partly written file is deleted so a later scan does not count it as
                        // downloaded.
                        outFile.delete()
                        showFailure()
                    }
                }
            }
        }

        return frameLayout
    }

    private fun hasLocalWallpaper(name: String): Boolean {
        // True when any preset found on disk has a thumbnail containing the name, e.g. name a.jpg
        // matches a thumbnail ending in /a.jpg.
        return matchedWallpapers.any { it.thumbnail.contains(name) }
    }

    /**
     * Rebuilds matchedWallpapers from scratch by comparing each file in the wallpaper folder with
     * the last segment of each preset's origin URL; with no folder, listFiles returns null and the
     * list stays empty.
     */
    private fun scanLocalWallpapers() {
        try {
            matchedWallpapers.clear()
            val wpDir = File(File(context.filesDir, "assets"), "wallpaper")
            val files = wpDir.listFiles()
            if (files != null) {
                for (file in files) {
                    wallpapers?.forEach { wp ->
                        val filename = wp.origin.substringAfterLast("/")
                        if (filename == file.name) {
                            matchedWallpapers.add(wp)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ── Blur / Brightness ──

    private fun setBlurrinessHint(progress: Int) {
        // Shows progress on a 25-step scale as a percentage: progress 10 gives 40%, progress 25
        // gives 100%.
        val displayProgress = ((progress / 25.0) * 100).toInt()
        Utils.log("prog->$progress, $displayProgress")
        blurIndicator?.text = "$displayProgress%"
    }

    private fun setBrightnessHint(progress: Int) {
        brightnessIndicator?.text = "$progress%"
    }

    // ── Drag ──

    private fun onDragTouch(dragger: View, root: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                Utils.log("ACTION DOWN")
                dragOffsetX = root.x - event.rawX
                dragOffsetY = root.y - event.rawY
            }
            MotionEvent.ACTION_UP -> {
                // Snaps on release: with panelY 2000, height 800 and a 100px handle, a panel above
                // y 1600 snaps to 1200 (fully shown), otherwise to 1900 (only the handle shown).
                if (root.y < panelY.toDouble() - root.height.toDouble() / 2) {
                    val mid = panelY - root.height
                    root.animate().y(mid.toFloat()).start()
                } else {
                    val top = panelY - dragger.height
                    root.animate().y(top.toFloat()).start()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val updatedY = event.rawY + dragOffsetY
                // Restrict y position
                if (updatedY > (panelY - root.height) && updatedY < (panelY - dragger.height)) {
                    root.y = updatedY
                }
            }
        }
        // Every event is consumed so the handle keeps receiving the whole gesture.
        return true
    }

    // ── Cancel ──

    private fun onCancelClick(root: View) {
        callback?.onCancel()
    }

    // ── Navbar extension ──

    private fun onExpandNavBarToggled(button: CompoundButton, checked: Boolean) {
        // isPressed separates user taps from code changes, such as the restore button unchecking
        // the switch, which must not reopen the dialog.
        if (button.isPressed) {
            if (checked) {
                // Turning the option on saves nothing until the user confirms; the dialog cannot
                // be dismissed without choosing.
                AlertDialog.Builder(activity!!, AppController.dialogStyle)
                    .setTitle("延伸內容到導航列")
                    .setMessage("啟用後，畫面內容會延伸到導航列；\n此選項適用於可隱藏導航列的機型")
                    .setPositiveButton("確定") { di, which -> onNavBarDialogConfirm(di, which) }
                    .setNegativeButton("還原") { di, which -> onNavBarDialogRestore(button, di, which) }
                    .setCancelable(false)
                    .show()
            } else {
                AppSettings.edit2().putBoolean("customBGExpandNavBar", false).apply()
            }
            // Runs right after the dialog is shown, before the user answers, as well as after the
            // option is turned off.
            callback?.onSettingsChanged()
        }
    }

    private fun onNavBarDialogConfirm(di: DialogInterface, which: Int) {
        AppSettings.edit2().putBoolean("customBGExpandNavBar", true).apply()
    }

    private fun onNavBarDialogRestore(button: CompoundButton, di: DialogInterface, which: Int) {
        AppSettings.edit2().putBoolean("customBGExpandNavBar", false).apply()
        // Unchecking from code while the switch is not pressed, so onExpandNavBarToggled ignores
        // this change.
        button as SwitchCompat
        button.isChecked = false
    }

    // ── Gallery picker ──

    private fun openGalleryPicker(view: View) {
        try {
            // The picked images come back through the fragment result listener registered in init,
            // not through a return value here.
            val fragment = MediaUploadFragment.FACTORY.newInstance(
                ArrayList(),
                ArrayList(),
                1,
                251
            )
            activity?.showFragment(fragment)
        } catch (noSuchAppExp: Exception) {
            context.showToastSafely("未有安裝任何圖片瀏覽程式")
        }
    }

    /**
     * Called with the images picked in the media picker;
     * previews the first one.
     */
    fun onImagePicked(payload: MutableList<LiImageFile>) {
        // Decodes in two passes: first only the bounds, to choose a sample size that fits the
        // screen, then the scaled bitmap.
        try {
            val file = payload[0]
            val uri: Uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                file.imgId.toLong()
            )
            val options = BitmapFactory.Options()
            var stream: InputStream? = context?.contentResolver?.openInputStream(uri)
            options.inJustDecodeBounds = true
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
            // allocated.
            BitmapFactory.decodeStream(stream, null, options)

            options.inSampleSize = ImageShareHelper.calculateInSampleSize(
                options.outWidth, options.outHeight,
                AppController.screenWidth, AppController.screenHeight
            )

            stream?.close()
            // The first stream was consumed by the bounds pass, so the image is opened again for
            // the real decode.
            stream = context?.contentResolver?.openInputStream(uri)
            options.inJustDecodeBounds = false

            val bitmap = BitmapFactory.decodeStream(stream, null, options)
            if (bitmap != null) {
                // Gallery images start with blur 0 and brightness 15.
                updatePreview(bitmap, 0, 15)
            }
            stream?.close()
        } catch (e: Exception) {
            e.printStackTrace()
            if (context != null)
                context!!.showToastSafely("無法讀取圖片")
        }
    }

    // ── Slide animation ──

    fun slideIn(c1: Int) {
        // Stores the reference y and places the panel so that its bottom edge sits at that y;
        // height must already be measured, otherwise it is 0 and the top lands on c1.
        panelY = c1
        y = (panelY - height).toFloat()
        // Fades in over 250 ms from the transparent start set in init.
        this.animate()
            .alpha(1f)
            .setDuration(250)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }
}
