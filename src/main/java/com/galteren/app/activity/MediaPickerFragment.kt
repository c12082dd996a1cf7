/*
 * Shows the images picked in MediaUploadFragment as ImageEditorFragment pages in a ViewPager2,
 * lets the user paint, add image and text stickers and a corner watermark on each, and exports the
 * results. Edits live here rather than in the pages: SparseArrays keyed by the numeric image id
 * hold paint steps, sticker metadata, the watermark corner and each page's reported canvas size.
 * loadImageState pushes them back into a page whenever it is selected. Pages report changes
 * through the EditorCallback methods. Export composes each image at full size on one worker thread
 * and returns URIs under IMG_REQUEST_KEY.
 */
package com.galteren.app.activity

import android.app.ProgressDialog
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.util.SparseArray
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.util.set
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentResultListener
import androidx.fragment.app.setFragmentResult
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.google.android.material.transition.MaterialSharedAxis
import com.andrognito.flashbar.Flashbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galteren.app.AppController
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.adapter.ImagePagerAdapter
import com.galteren.app.fragment.ImageEditorFragment
import com.galteren.app.fragment.MediaUploadFragment
import com.galteren.app.fragment.StickerPaletteFragment
import com.galteren.app.intDpToPx
import com.galteren.app.floatDpToPx
import com.galteren.app.launchIo
import com.galteren.app.runOnUiThread
import com.galteren.app.obj.LiImageFile
import com.galteren.app.obj.json.PaintPatternJson
import com.galteren.app.utils.ImageCache
import com.galteren.app.utils.ImageShareHelper
import com.galteren.app.utils.WatermarkRenderer
import com.galteren.app.views.BlurCanvasView
import com.galteren.app.views.StickerDrawerView
import com.galteren.app.views.StickerView
import com.galteren.app.views.ToolbarFragment
import com.galteren.app.views.WatermarkStickerView
import com.galteren.app.views.WatermarkView
import com.makeramen.roundedimageview.RoundedImageView

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

import editor.EditorCallback

/**
 * Serves as its own click listener, as the fragment result listener for the picker and pattern
 * screens, and as the EditorCallback for every page, so all UI events pass through this one
 * object.
 */
class MediaPickerFragment : ToolbarFragment(),
    FragmentResultListener, EditorCallback, View.OnClickListener {

    /**
     * Either DEFAULT_MODE or PAINT_MODE. enablePagerInput turns swiping back on only in
     * DEFAULT_MODE, so pages cannot be swiped while painting.
     */
    private var editMode = DEFAULT_MODE
    /**
     * One grey tint, created on first use and reused for every corner indicator.
     */
    private val indicatorTint by lazy { ColorStateList.valueOf(Color.GRAY) }
    /**
     * Colour and pattern last chosen from the swatches. Each is sent to the current page at the
     * moment of the click.
     */
    private var lastColorTag: String? = null
    private var selectedPattern: PaintPatternJson? = null

    private lateinit var vibrator: Vibrator
    private lateinit var lruBitmapCache: ImageCache

    /**
     * Ids of the picked images as strings, in pager order, replaced together with mediaItems. Each
     * id is parsed with toInt for the SparseArray keys and with toLong for the MediaStore URI.
     */
    private val imageIds = ArrayList<String>()
    private val mediaItems = ArrayList<LiImageFile>()

    /**
     * Edit state per image, keyed by the numeric image id, so it outlives the page fragments that
     * the pager destroys and recreates. A missing key means nothing of that kind was added to that
     * image.
     */
    private val paintStrokesByImage = SparseArray<ArrayList<BlurCanvasView.DrawStep>>()
    private val imageStickersByImage = SparseArray<ArrayList<StickerView.StickerMeta>>()
    private val textStickersByImage = SparseArray<ArrayList<WatermarkView.WatermarkMeta>>()
    /**
     * Watermark corner per image. A value of 0, which is also the SparseIntArray default, means
     * there is no static watermark.
     */
    private val watermarkPositionsByImage = SparseIntArray()
    /**
     * Drawing-canvas size of each page, as reported through onCanvasSizeChanged. Export maps
     * canvas coordinates onto the full image through these values.
     */
    private val canvasWidths = SparseIntArray()
    private val canvasHeights = SparseIntArray()
    /**
     * Becomes true only after the user accepts the watermark notice. Until then the watermark
     * button only shows the notice.
     */
    private var watermarkEnabled = false
    /**
     * True while the 750 ms spinner of a watermark toggle runs. Taps in that time are ignored.
     */
    private var watermarkInProgress = false
    /**
     * True while the corner indicators fade in after a drag has started.
     */
    private var watermarkIndicatorsAnimating = false

    /**
     * Set while a bar animation runs. A new show or hide of the same bar calls clearAnimation
     * before starting its own.
     */
    private var rootBarAnimating = false
    private var paintBarAnimating = false

    /**
     * Builds the watermark bitmaps from the template text given in onCreateView.
     */
    private var watermarkTemplate: WatermarkRenderer? = null

    private lateinit var mStaticWatermarkPosIndicatorTopLeft: View
    private lateinit var mStaticWatermarkPosIndicatorTopRight: View
    private lateinit var mStaticWatermarkPosIndicatorBottomLeft: View
    private lateinit var mStaticWatermarkPosIndicatorBottomRight: View

    /**
     * Brush size in the units passed to setBrushSize. The seek bar shows it offset by
     * MIN_BRUSH_SIZE.
     */
    private var brushSize = 16
    private lateinit var mBrushSizeSeekBarContainer: FrameLayout
    private lateinit var mBrushSizeSeekBar: SeekBar
    private lateinit var mBrushSizeInfoText: TextView

    /**
     * Patterns from the env config or from pattern.json, with BLUR and NEW_PATTERN entries added
     * in front.
     */
    private var paintPatterns = ArrayList<PaintPatternJson>()

    private lateinit var mPaintActionBar: LinearLayout
    private lateinit var mPaintStaticColorContainer: LinearLayout
    private lateinit var mPaintActionUndo: RoundedImageView
    private lateinit var mPaintActionRadius: RoundedImageView
    private lateinit var mPaintActionDone: RoundedImageView

    private lateinit var mActionBack: RoundedImageView
    private lateinit var mActionAdd: ImageView
    private lateinit var mActionPaint: ImageView
    private lateinit var mActionSticker: ImageView
    private lateinit var mActionWatermark: ImageView
    private lateinit var mActionWatermarkProgressBar: ProgressBar
    private lateinit var mActionDone: ImageView
    private lateinit var mActionClean: RoundedImageView

    private lateinit var pager: ViewPager2
    private lateinit var mPagerAdapter: ImagePagerAdapter
    private lateinit var mPagerIndicator: TextView

    private var progressDialog: ProgressDialog? = null
    /**
     * Export results, cleared at the start of each export, filled by the worker thread and sent
     * under "data".
     */
    private val resultUris = ArrayList<Uri>()
    private lateinit var rootView: View
    private lateinit var mRootActionBar: LinearLayout
    private lateinit var mStickerDeleteFrame: FrameLayout

    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        // Each page change updates the counter, resets the watermark icon, sends the brush size
        // and reapplies that image's saved edits. The third of five pages shows "3/5".
        override fun onPageSelected(position: Int) {
            mPagerIndicator.text = "${position + 1}/${mPagerAdapter.itemCount}"
            updateWatermarkIcon()
            syncBrushSize()
            loadImageState()
        }
    }

    /**
     * Bounces the tapped swatch and acts on its tag. A tag starting with # is a colour,
     * NEW_PATTERN opens the pattern editor, and anything else, BLUR included, is looked up in
     * paintPatterns.
     */
    private val swatchClickListener = View.OnClickListener {
        vibrate(25)
        it.animate().translationYBy(requireContext().intDpToPx(-14).toFloat())
                .setDuration(180).setInterpolator(AnticipateOvershootInterpolator()).withEndAction {
                    it.animate().translationY(0f)
                            .setDuration(100)
                            .setInterpolator(AccelerateDecelerateInterpolator()).withEndAction {}.start()
                }.start()

        if (it.tag.toString().startsWith("#")) {
            lastColorTag = it.tag.toString()
            applyPaintColor(lastColorTag!!)
        } else if (it.tag.toString() != "NEW_PATTERN") {
            // first throws if no pattern matches. Every non-colour swatch takes its tag from
            // paintPatterns, and the BLUR entry added in loadPaintPatterns matches here.
            selectedPattern = paintPatterns.first { p -> p.pattern == it.tag.toString() }
            applyPaintPattern(selectedPattern!!)
        } else {
            openPatternFactory()
        }
    }

    override fun handleBackNavigation(): Boolean {
        // With images loaded, back asks for confirmation, and confirming pops the back stack and
        // drops every edit. With no images it returns false so normal back handling runs.
        if (imageIds.isNotEmpty()) {
            AlertDialog.Builder(
                    context!!,
                    AppController.dialogTheme
            )
                    .setTitle("放棄更改")
                    .setCancelable(true)
                    .setPositiveButton("確定") { _, _ -> masterActivity?.supportFragmentManager?.popBackStack() }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 300 ms Z-axis shared-axis transitions for entering and returning.
        val enter = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        enter.setDuration(300L)
        enterTransition = enter
        val back = MaterialSharedAxis(MaterialSharedAxis.Z, false)
        back.setDuration(300L)
        returnTransition = back
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.activity_media_picker, container, false)
        vibrator = requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        lruBitmapCache = ImageCache(requireContext())
        watermarkTemplate = WatermarkRenderer("", "%USERNICK% #%USERID%")

        // The views must be bound before any of the setup steps below, because each one reads the
        // view fields set here.
        bindViews()

        setupActionBar()

        setupBrushSizeBar()

        // The picker opens on every view creation, so it appears on top of this screen straight
        // away.
        openMediaPicker()

        registerFragmentResults()

        // Runs after bindViews because it fills the colour container found there.
        loadPaintPatterns()

        return rootView
    }

    private fun bindViews() {
        mActionBack = rootView.findViewById(R.id.action_back)

        pager = rootView.findViewById(R.id.viewPager)
        mPagerIndicator = rootView.findViewById(R.id.pagerIndicatorText)
        mPagerIndicator.setOnClickListener(this)
        // The adapter holds mediaItems and imageIds themselves, so changing them and then calling
        // notifyDataSetChanged is enough to refresh the pages.
        mPagerAdapter = ImagePagerAdapter(this, this, mediaItems, imageIds)
        pager.adapter = mPagerAdapter
        pager.registerOnPageChangeCallback(pageChangeListener)

        mActionAdd = rootView.findViewById(R.id.action_add)
        mActionAdd.setOnClickListener(this)

        mActionPaint = rootView.findViewById(R.id.action_paint)
        mActionPaint.setOnClickListener(this)

        mActionSticker = rootView.findViewById(R.id.action_sticker)
        mActionSticker.setOnClickListener(this)

        mActionWatermark = rootView.findViewById(R.id.action_watermark)
        mActionWatermark.setOnClickListener(this)

        mActionWatermarkProgressBar = rootView.findViewById(R.id.action_watermark_progress)

        mActionDone = rootView.findViewById(R.id.action_done)
        mActionDone.setOnClickListener(this)

        mActionClean = rootView.findViewById(R.id.action_clean)
        mActionClean.setOnClickListener(this)

        mRootActionBar = rootView.findViewById(R.id.root_action_bar)

        mStickerDeleteFrame = rootView.findViewById(R.id.frame_delete)

        mPaintActionBar = rootView.findViewById(R.id.paint_action_bar)

        mPaintStaticColorContainer = rootView.findViewById(R.id.paint_action_color_container)

        mPaintActionUndo = rootView.findViewById(R.id.paint_action_undo)
        mPaintActionUndo.setOnClickListener(this)

        mPaintActionRadius = rootView.findViewById(R.id.paint_action_brush_size)
        mPaintActionRadius.setOnClickListener(this)

        mPaintActionDone = rootView.findViewById(R.id.paint_action_done)
        mPaintActionDone.setOnClickListener(this)

        mBrushSizeSeekBarContainer = rootView.findViewById(R.id.brushSizeSeekbarFrame)
        mBrushSizeSeekBar = rootView.findViewById(R.id.brushSizeSeekbar)
        mBrushSizeInfoText = rootView.findViewById(R.id.brushSizeInfoText)

        mStaticWatermarkPosIndicatorTopLeft = rootView.findViewById(R.id.static_watermark_indicator_top_left)
        mStaticWatermarkPosIndicatorTopRight = rootView.findViewById(R.id.static_watermark_indicator_top_right)
        mStaticWatermarkPosIndicatorBottomLeft = rootView.findViewById(R.id.static_watermark_indicator_bottom_left)
        mStaticWatermarkPosIndicatorBottomRight = rootView.findViewById(R.id.static_watermark_indicator_bottom_right)
    }

    private fun setupActionBar() {
        val actionBar = rootView.findViewById<LinearLayout>(R.id.action_bar)
        // Theme value 42 gets the light background, and every other value gets action_bar.
        actionBar.background = when (Utils.getUsingTheme()) {
            42 -> ContextCompat.getDrawable(requireContext(), R.drawable.action_bar_light)
            43 -> ContextCompat.getDrawable(requireContext(), R.drawable.action_bar)

            else -> ContextCompat.getDrawable(requireContext(), R.drawable.action_bar)
        }

        mActionBack.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    private fun setupBrushSizeBar() {
        mBrushSizeSeekBarContainer.background = when (Utils.getUsingTheme()) {
            42 -> ContextCompat.getDrawable(requireContext(), R.drawable.rounded_corner_bright)
            43 -> ContextCompat.getDrawable(requireContext(), R.drawable.rounded_corner)

            else -> ContextCompat.getDrawable(requireContext(), R.drawable.rounded_corner)
        }

        // Progress is the size minus MIN_BRUSH_SIZE, floored at 0. The starting size of 16 gives
        // progress 0.
        mBrushSizeSeekBar.progress = brushSize.let { if (it - MIN_BRUSH_SIZE >= 0) it - MIN_BRUSH_SIZE else 0 }
        mBrushSizeInfoText.text = brushSize.toString()
        mBrushSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                // Only user drags change the size; progress set in code is ignored. Progress 10
                // gives size 26.
                if (b) {
                    brushSize = i + MIN_BRUSH_SIZE
                    mBrushSizeInfoText.text = brushSize.toString()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // The new size reaches the current page only when the drag ends.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                syncBrushSize()
            }
        })
    }

    private fun registerFragmentResults() {
        // Listens on the activity's fragment manager, with this fragment as lifecycle owner, for
        // the three keys handled in onFragmentResult.
        requireActivity().supportFragmentManager.setFragmentResultListener("MediaUploadFragmentResult", this, this)
        requireActivity().supportFragmentManager.setFragmentResultListener("MediaUploadFragmentLinkResult", this, this)
        requireActivity().supportFragmentManager.setFragmentResultListener("CustomPatternFactoryFragmentResult", this, this)
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        when (requestKey) {
            "MediaUploadFragmentResult" -> {
                val imgObj = result.getParcelableArrayList<LiImageFile>("imgObj")
                val imgId = result.getStringArrayList("imgId")
                // A result missing either list is ignored. Otherwise both lists are replaced
                // rather than appended, and the adapter is told once while they are empty and
                // again after they are refilled. Saved edits stay keyed by id, so an image kept in
                // the new selection keeps them.
                if (imgObj != null && imgId != null) {
                    imageIds.clear()
                    mediaItems.clear()
                    mPagerAdapter.notifyDataSetChanged()
                    mediaItems.addAll(imgObj)
                    imageIds.addAll(imgId)
                    mPagerAdapter.notifyDataSetChanged()
                }
            }

            "MediaUploadFragmentLinkResult" -> {
                // A link result is passed on to the caller under LINK_REQUEST_KEY, and this screen
                // closes.
                setFragmentResult(LINK_REQUEST_KEY, result)
                requireActivity().supportFragmentManager.popBackStack()
            }

            "CustomPatternFactoryFragmentResult" -> {
                // A new custom pattern reloads the pattern list and rebuilds every swatch.
                loadPaintPatterns()
            }
        }
    }

    /**
     * Entering any edit mode locks swiping. Only PAINT_MODE turns drawing on and shows the paint
     * bar.
     */
    private fun setEditMode(mode: Int) {
        editMode = mode
        disablePagerInput()
        if (editMode == PAINT_MODE) {
            getCurrentFragment()?.setDrawingEnabled(true)
            showPaintActionBar()
        }
    }

    /**
     * Called by a page when sticker editing ends: the root bar comes back and the delete frame
     * fades out.
     */
    override fun hideActionBars() {
        showRootActionBar()
        hideStickerDeleteFrame()
    }

    override fun enablePagerInput() {
        if (editMode == DEFAULT_MODE) {
            pager.isUserInputEnabled = true
        }
    }

    override fun disablePagerInput() {
        pager.isUserInputEnabled = false
    }

    override fun onClick(v: View) {
        // Most actions open the picker when nothing is selected. Paint and watermark also need the
        // current page to be a static image; otherwise the animated-image dialog appears.
        when (v) {
            mActionAdd -> openMediaPicker()
            mActionPaint ->
                if (imageIds.isEmpty()) {
                    openMediaPicker()
                } else if (hasCurrentImage()) {
                    setEditMode(PAINT_MODE)
                } else {
                    showDynamicImageDialog()
                }

            mActionSticker ->
                if (imageIds.isEmpty()) {
                    openMediaPicker()
                } else {
                    // Leaving paint mode first turns drawing off and hides the paint bar before
                    // the sticker dialog opens.
                    exitEditMode()
                    if (hasCurrentImage()) {
                        showStickerDialog()
                    } else {
                        showDynamicImageDialog()
                    }
                }

            mActionWatermark ->
                if (imageIds.isEmpty()) {
                    openMediaPicker()
                } else if (hasCurrentImage()) {
                    toggleWatermark()
                } else {
                    showDynamicImageDialog()
                }

            mActionDone ->
                if (imageIds.isEmpty()) {
                    openMediaPicker()
                } else {
                    exportAllImages()
                }

            mPagerIndicator ->
                if (imageIds.isEmpty()) {
                    openMediaPicker()
                }

            mActionClean ->
                if (imageIds.isEmpty()) {
                    openMediaPicker()
                } else {
                    AlertDialog.Builder(requireActivity(), AppController.dialogTheme)
                            .setTitle("捨棄修改")
                            .setMessage("捨棄此圖片的修改?")
                            .setPositiveButton("捨棄", DialogInterface.OnClickListener { _, _ ->
                                clearCurrentImageEdits()
                            })
                            .setNegativeButton("取消", null).create().show()
                }

            mPaintActionDone -> exitEditMode()
            mPaintActionUndo -> undoPaintStroke()
            // Shows or hides the parent of the brush-size frame. hidePaintActionBar also hides it.
            mPaintActionRadius -> (mBrushSizeSeekBarContainer.parent as ViewGroup).visibility =
                    (if ((mBrushSizeSeekBarContainer.parent as ViewGroup).visibility == View.GONE) View.VISIBLE else View.GONE)
        }
    }

    override fun onPaintModeShown() {
        // The paint bar is shown again only while still in paint mode.
        if (editMode == PAINT_MODE) {
            showPaintActionBar()
        }
    }

    override fun onPaintDismissed() {
        hidePaintActionBar()
    }

    override fun onTouchFeedback() {
        vibrate(25)
    }

    /**
     * Replaces the stored steps of the current image with a new list holding the page's steps, so
     * later changes to the page's list do not reach the stored one.
     */
    override fun onPaintStepsChanged(paintSteps: ArrayList<BlurCanvasView.DrawStep>) {
        if (paintStrokesByImage[getCurrentFragment()!!.imageFile!!.imgId.toInt()] != null) {
            paintStrokesByImage[getCurrentFragment()!!.imageFile!!.imgId.toInt()].clear()
        }
        paintStrokesByImage[getCurrentFragment()!!.imageFile!!.imgId.toInt()] = ArrayList(paintSteps)
    }

    override fun onStickerRemoved(tag: String) {
        // The image id comes from the pager position rather than the page fragment. Tags starting
        // with "watermark" are text stickers. removeIf exists only from API 24 (N), so older
        // versions remove the first matching entry by hand.
        val currentIndex = pager.currentItem
        val imgId = imageIds[currentIndex].toInt()
        if (tag.startsWith("watermark")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textStickersByImage[imgId]?.removeIf { a -> a.tag == tag }
            } else {
                val meta = textStickersByImage[imgId]?.firstOrNull { it.tag == tag }
                if (meta != null) {
                    textStickersByImage[imgId].remove(meta)
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageStickersByImage[imgId]?.removeIf { a -> a.tag == tag }
            } else {
                val meta = imageStickersByImage[imgId]?.firstOrNull { it.tag == tag }
                if (meta != null) {
                    imageStickersByImage[imgId].remove(meta)
                }
            }
        }
    }

    override fun onOverlayHidden(who: StickerView) {
        // While a sticker is being edited the root bar hides. Image stickers also get the delete
        // frame, and watermark stickers do not.
        hideRootActionBar()
        if (who !is WatermarkStickerView) {
            showStickerDeleteFrame()
        }
    }

    /**
     * Looks the sticker up by tag in the current image's list; an unknown image or tag changes
     * nothing. A width or height of 0 or less keeps the stored value, and the centre is computed
     * from the stored size after this update.
     */
    override fun updateStickerTransform(tag: String, tx: Float, ty: Float, width: Int, height: Int, rotation: Float) {
        if (tag.startsWith("watermark")) {
            val wCache = textStickersByImage[getCurrentFragment()!!.imageFile!!.imgId.toInt()]
            if (wCache != null) {
                val stickerMeta = textStickersByImage[getCurrentFragment()!!.imageFile!!.imgId.toInt()].firstOrNull { it.tag == tag }
                if (stickerMeta != null) {
                    stickerMeta.translationX = tx
                    stickerMeta.translationY = ty
                    if (width > 0) stickerMeta.width = width
                    if (height > 0) stickerMeta.height = height
                    stickerMeta.rotation = rotation
                    // The centre is translation plus half the stored size. For example, tx 100
                    // with width 200 gives centerX 200. Export rotates and places stickers about
                    // this point.
                    stickerMeta.centerX = (tx + stickerMeta.width / 2f).toInt()
                    stickerMeta.centerY = (ty + stickerMeta.height / 2f).toInt()
                }
            }
        } else {
            val iCache = imageStickersByImage[getCurrentFragment()!!.imageFile!!.imgId.toInt()]
            if (iCache != null) {
                val stickerMeta = imageStickersByImage[getCurrentFragment()!!.imageFile!!.imgId.toInt()].firstOrNull { it.tag == tag }
                if (stickerMeta != null) {
                    stickerMeta.translationX = tx
                    stickerMeta.translationY = ty
                    if (width > 0) stickerMeta.width = width
                    if (height > 0) stickerMeta.height = height
                    stickerMeta.rotation = rotation
                    // Same centre rule as for text stickers.
                    stickerMeta.centerX = (tx + stickerMeta.width / 2f).toInt()
                    stickerMeta.centerY = (ty + stickerMeta.height / 2f).toInt()
                }
            }
        }
    }

    override fun onCanvasSizeChanged(imgId: Int, width: Int, height: Int) {
        // Sizes are recorded per image, so each page's own canvas scale is used at export.
        canvasWidths[imgId] = width
        canvasHeights[imgId] = height
    }

    override fun onWatermarkPositionSelected(position: Int) {
        // Stores the chosen corner, then hides the indicators. If their fade-in is still running
        // they vanish at once. Otherwise each one slides 64 px outward while fading over 120 ms,
        // and all four are hidden when the top-left one finishes.
        watermarkPositionsByImage.put(getCurrentFragment()!!.imageFile!!.imgId.toInt(), position)
        if (watermarkIndicatorsAnimating) {
            mStaticWatermarkPosIndicatorTopLeft.clearAnimation()
            mStaticWatermarkPosIndicatorTopRight.clearAnimation()
            mStaticWatermarkPosIndicatorBottomLeft.clearAnimation()
            mStaticWatermarkPosIndicatorBottomRight.clearAnimation()
            mStaticWatermarkPosIndicatorTopLeft.visibility = View.GONE
            mStaticWatermarkPosIndicatorTopRight.visibility = View.GONE
            mStaticWatermarkPosIndicatorBottomLeft.visibility = View.GONE
            mStaticWatermarkPosIndicatorBottomRight.visibility = View.GONE
            watermarkIndicatorsAnimating = false
            return
        }
        if (mStaticWatermarkPosIndicatorTopLeft.visibility == View.VISIBLE) {
            mStaticWatermarkPosIndicatorTopLeft.clearAnimation()
            mStaticWatermarkPosIndicatorTopRight.clearAnimation()
            mStaticWatermarkPosIndicatorBottomLeft.clearAnimation()
            mStaticWatermarkPosIndicatorBottomRight.clearAnimation()
            mStaticWatermarkPosIndicatorTopLeft.animate().alpha(0.0f).translationXBy(-64.0f).translationYBy(-64.0f)
                    .setDuration(120).withEndAction { hideWatermarkIndicators() }.start()
            mStaticWatermarkPosIndicatorTopRight.animate().alpha(0.0f).translationXBy(64.0f).translationYBy(-64.0f)
                    .setDuration(120).start()
            mStaticWatermarkPosIndicatorBottomLeft.animate().alpha(0.0f).translationXBy(-64.0f).translationYBy(64.0f)
                    .setDuration(120).start()
            mStaticWatermarkPosIndicatorBottomRight.animate().alpha(0.0f).translationXBy(64.0f).translationYBy(64.0f)
                    .setDuration(120).start()
        }
    }

    override fun onWatermarkDragged(position: Int) {
        // Only the first drag event resets the four indicators and fades them in; later events
        // just retint them. All are tinted grey, and any position that matches none of the other
        // three corners counts as bottom right.
        if (mStaticWatermarkPosIndicatorTopLeft.visibility == View.GONE && !watermarkIndicatorsAnimating) {
            watermarkIndicatorsAnimating = true
            mStaticWatermarkPosIndicatorTopLeft.alpha = 0.0f
            mStaticWatermarkPosIndicatorTopRight.alpha = 0.0f
            mStaticWatermarkPosIndicatorBottomLeft.alpha = 0.0f
            mStaticWatermarkPosIndicatorBottomRight.alpha = 0.0f
            mStaticWatermarkPosIndicatorTopLeft.translationX = 0.0f
            mStaticWatermarkPosIndicatorTopLeft.translationY = 0.0f
            mStaticWatermarkPosIndicatorTopRight.translationX = 0.0f
            mStaticWatermarkPosIndicatorTopRight.translationY = 0.0f
            mStaticWatermarkPosIndicatorBottomLeft.translationX = 0.0f
            mStaticWatermarkPosIndicatorBottomLeft.translationY = 0.0f
            mStaticWatermarkPosIndicatorBottomRight.translationX = 0.0f
            mStaticWatermarkPosIndicatorBottomRight.translationY = 0.0f
            mStaticWatermarkPosIndicatorTopLeft.visibility = View.VISIBLE
            mStaticWatermarkPosIndicatorTopRight.visibility = View.VISIBLE
            mStaticWatermarkPosIndicatorBottomLeft.visibility = View.VISIBLE
            mStaticWatermarkPosIndicatorBottomRight.visibility = View.VISIBLE
            mStaticWatermarkPosIndicatorTopLeft.clearAnimation()
            mStaticWatermarkPosIndicatorTopRight.clearAnimation()
            mStaticWatermarkPosIndicatorBottomLeft.clearAnimation()
            mStaticWatermarkPosIndicatorBottomRight.clearAnimation()
            mStaticWatermarkPosIndicatorTopLeft.animate().alpha(1.0f).setDuration(120)
                    .withEndAction { resetWatermarkIndicatorsAnimating() }.start()
            mStaticWatermarkPosIndicatorTopRight.animate().alpha(1.0f).setDuration(120).start()
            mStaticWatermarkPosIndicatorBottomLeft.animate().alpha(1.0f).setDuration(120).start()
            mStaticWatermarkPosIndicatorBottomRight.animate().alpha(1.0f).setDuration(120).start()
        }
        ViewCompat.setBackgroundTintList(mStaticWatermarkPosIndicatorTopLeft, getIndicatorTintDefault())
        ViewCompat.setBackgroundTintList(mStaticWatermarkPosIndicatorTopRight, getIndicatorTintDefault())
        ViewCompat.setBackgroundTintList(mStaticWatermarkPosIndicatorBottomLeft, getIndicatorTintDefault())
        ViewCompat.setBackgroundTintList(mStaticWatermarkPosIndicatorBottomRight, getIndicatorTintDefault())
        // The indicator of the current position drops the tint
        val activeIndicator = when (position) {
            WATERMARK_POSITION_TOP_RIGHT -> mStaticWatermarkPosIndicatorTopRight
            WATERMARK_POSITION_TOP_LEFT -> mStaticWatermarkPosIndicatorTopLeft
            WATERMARK_POSITION_BOTTOM_LEFT -> mStaticWatermarkPosIndicatorBottomLeft
            else -> mStaticWatermarkPosIndicatorBottomRight
        }
        ViewCompat.setBackgroundTintList(activeIndicator, null)
    }

    private fun getCurrentFragment(): ImageEditorFragment? {
        // Callers check that imageIds is not empty first, because indexing an empty list throws
        // and only IllegalStateException is turned into null.
        return try {
            val imgId = imageIds[pager.currentItem].toInt()
            mPagerAdapter.findFragment(imgId, childFragmentManager)
        } catch (e: IllegalStateException) {
            null
        }
    }

    private fun onPaintBarHidden() {
        paintBarAnimating = false
        mPaintActionBar.visibility = View.GONE
    }

    private fun onRootBarHidden() {
        rootBarAnimating = false
        mRootActionBar.visibility = View.GONE
    }

    private fun onFrameShown() {
    }

    private fun onStickerFrameHidden() {
        mStickerDeleteFrame.visibility = View.GONE
    }

    private fun resetPaintBarAnimating() {
        paintBarAnimating = false
    }

    private fun resetRootBarAnimating() {
        rootBarAnimating = false
    }

    private fun resetWatermarkIndicatorsAnimating() {
        watermarkIndicatorsAnimating = false
    }

    private fun vibrate(duration: Long) {
        // VibrationEffect exists from API 26 (O). Older devices use the plain duration overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(duration)
        }
    }

    private fun undoPaintStroke() {
        getCurrentFragment()?.undo()
        vibrate(25)
    }

    private fun applyPaintColor(color: String) {
        getCurrentFragment()?.setBrushColor(color)
    }

    private fun applyPaintPattern(pattern: PaintPatternJson) {
        getCurrentFragment()?.setShaderType(pattern)
    }

    private fun syncBrushSize() {
        getCurrentFragment()?.setBrushSize(brushSize)
    }

    private fun updateWatermarkIcon() {
        // Sets the plain watermark icon, tinted from the theme's mediaPickerActionIconTint. On a
        // page change loadImageState runs afterwards and may switch back to the enabled icon.
        val value = TypedValue()
        requireContext().theme.resolveAttribute(R.attr.mediaPickerActionIconTint, value, true)
        mActionWatermark.setColorFilter(value.data, PorterDuff.Mode.SRC_IN)
        mActionWatermark.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_watermark))
    }

    private fun toggleWatermark() {
        // Three conditions must hold: a page exists, the notice has been accepted, and no toggle
        // is running. Removing a watermark stores corner 0, and adding one places it bottom right.
        if (getCurrentFragment() != null && watermarkEnabled && !watermarkInProgress) {
            watermarkInProgress = true
            mActionWatermarkProgressBar.visibility = View.VISIBLE
            getCurrentFragment()!!.apply {
                if (hasWatermark()) {
                    resetSticker()
                    watermarkPositionsByImage.put(imageFile!!.imgId.toInt(), 0)
                } else {
                    addStaticWatermark()
                    watermarkPositionsByImage.put(imageFile!!.imgId.toInt(), WATERMARK_POSITION_BOTTOM_RIGHT)
                }
            }
            try {
                // The spinner hides after 750 ms, when finishWatermarkProgress reads the page to
                // choose the icon.
                Handler(Looper.myLooper()!!).postDelayed({ finishWatermarkProgress() }, 750)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (!watermarkEnabled) {
            // The notice text comes from the server config when present, otherwise from the
            // built-in text. Accepting only enables the feature, and the user taps again to add
            // the watermark.
            Flashbar.Builder(requireActivity())
                .gravity(Flashbar.Gravity.BOTTOM)
                .title("加入水印")
                .backgroundColorRes(R.color.colorPrimaryDark)
                .message(masterActivity?.propertyJson?.response?.config?.iwnm ?: "注意：如閣下持有圖片的版權或得到原作者授權，\n才可加上水印。否則可能會被刪除留言，\n情況嚴重或會被封鎖帳號。")
                .primaryActionText("確定").primaryActionTextColorRes(R.color.colorAccent).primaryActionTextSizeInSp(14f)
                .primaryActionTapListener(object : Flashbar.OnActionTapListener {
                    override fun onActionTapped(bar: Flashbar) {
                        watermarkEnabled = true
                        bar.dismiss()
                    }
                })
                .build().show()
        }
    }

    private fun finishWatermarkProgress() {
        watermarkInProgress = false
        mActionWatermarkProgressBar.visibility = View.GONE
        if (getCurrentFragment()!!.hasWatermark()) {
            showWatermarkEnabledIcon()
        } else {
            updateWatermarkIcon()
        }
    }

    private fun hasCurrentImage(): Boolean {
        // With images loaded, the current page is assumed to exist.
        return !imageIds.isEmpty() && (getCurrentFragment()!!.isStaticImage)
    }

    override fun loadImageState() {
        // Reapplies stored edits to the current page: paint steps when some were stored, stickers
        // (either list may be null), and the corner when it is not 0, which also lights the
        // button. Nothing happens until the page has its imageFile.
        val fragment: ImageEditorFragment = getCurrentFragment() ?: return
        if (fragment.imageFile == null) {
            return
        }
        val imgId = fragment.imageFile!!.imgId.toInt()
        if (paintStrokesByImage[imgId] != null) {
            fragment.restoreSteps(paintStrokesByImage[imgId])
        }
        val iCache = imageStickersByImage[imgId]
        val wCache = textStickersByImage[imgId]
        fragment.restoreStickers(iCache, wCache)
        if (watermarkPositionsByImage[imgId] != 0) {
            fragment.setStaticWatermark(watermarkPositionsByImage[imgId])
            showWatermarkEnabledIcon()
        }
    }

    private fun loadPaintPatterns() {
        // Patterns come from the env config when it has any, otherwise from
        // files/assets/pattern.json. A read or parse failure leaves the list empty. After both
        // front inserts the order is BLUR, NEW_PATTERN, then the loaded patterns.
        paintPatterns.clear()
        if (AppController.environmentConfig == null) {
            AppController.loadEnvironmentConfig()
        }
        val cachedConfig = AppController.environmentConfig
        val paintPattern = cachedConfig?.pattern
        if (paintPattern != null && paintPattern.isNotEmpty()) {
            paintPatterns = ArrayList(paintPattern)
        } else {
            try {
                val jsonFile = File(
                        File(context?.filesDir, "assets"),
                        "pattern.json"
                )
                val bufferedReader = BufferedReader(FileReader(jsonFile))
                val gson = Gson()
                val type = object : TypeToken<ArrayList<PaintPatternJson>>() {

                }.type
                Utils.log("[EDITOR] Paint pattern from fallback")
                paintPatterns = ArrayList(bufferedReader.use { gson.fromJson<Collection<PaintPatternJson>>(it, type) })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        paintPatterns.add(0, PaintPatternJson("NEW_PATTERN", "NEW_PATTERN"))
        paintPatterns.add(0, PaintPatternJson("BLUR", "BLUR"))
        Utils.log("[EDITOR] Paint pattern from env_config")
        populatePaintColors()
    }

    private fun populatePaintColors() {
        // Rebuilds the swatch row from scratch. Each pattern is inserted at index 0, which
        // reverses their order: for BLUR, NEW_PATTERN, P1, P2 the row reads P2, P1, NEW_PATTERN,
        // BLUR, then #000000 onward.
        mPaintStaticColorContainer.removeAllViews()
        val colors = mutableListOf(
                "#000000", "#FFFFFF",
                "#ef5350", "#EC407A", "#AB47BC", "#7E57C2",
                "#5C6BC0", "#42A5F5", "#29B6F6", "#26C6DA",
                "#26A69A", "#66BB6A", "#9CCC65", "#D4E157",
                "#FFEE58", "#FFCA28", "#FFA726", "#FF7043",
                "#8D6E63", "#BDBDBD", "#78909C"
        )
        paintPatterns.toList().forEach { it -> colors.add(0, it.pattern) }
        colors.forEach { color ->
            if (color.startsWith("#")) {
                val swatch = ImageView(context)
                val swatchWidth =
                        requireContext().intDpToPx(36)
                val swatchHeight =
                        requireContext().intDpToPx(36)
                val swatchParams = LinearLayout.LayoutParams(swatchWidth, swatchHeight)
                swatchParams.setMargins(0, 0, requireContext().intDpToPx(8), 0)
                swatch.layoutParams = swatchParams
                val circular = GradientDrawable()
                circular.setColor(Color.parseColor(color))
                circular.setStroke(2, Color.parseColor("#B0B0B0"))
                circular.shape = GradientDrawable.OVAL
                swatch.background = circular
                swatch.tag = color
                swatch.setOnClickListener(swatchClickListener)
                mPaintStaticColorContainer.addView(swatch)
            } else {
                val swatch = RoundedImageView(context)
                val swatchWidth =
                        requireContext().intDpToPx(36)
                val swatchHeight =
                        requireContext().intDpToPx(36)
                val swatchParams = LinearLayout.LayoutParams(swatchWidth, swatchHeight)
                swatchParams.setMargins(0, 0, requireContext().intDpToPx(8), 0)
                if (color == "BLUR") {
                    swatch.setImageResource(R.drawable.ic_blur)
                    swatch.tag = "BLUR"
                } else if (color == "NEW_PATTERN") {
                    swatch.setImageResource(R.drawable.ic_sticker)
                    swatch.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    swatch.tag = "NEW_PATTERN"
                } else {
                    // A custom pattern shows its logo file from files/assets, and a missing file
                    // makes FileInputStream throw.
                    val pattern = paintPatterns.first { p -> p.pattern == color }
                    val logoFile = context?.filesDir
                            .let { File(it, "assets") }
                            .let { File(it, pattern.logo) }
                    val iStream = FileInputStream(logoFile)
                    swatch.setImageBitmap(BitmapFactory.decodeStream(iStream, null, null))
                    swatch.tag = pattern.pattern
                    iStream.close()
                }
                swatch.layoutParams = swatchParams
                // BLUR gets a grey circle and an extra left margin, NEW_PATTERN a yellow-to-red
                // rounded square, inset on API 26 and later, and a loaded pattern only 2 dp of
                // padding.
                if (color == "BLUR") {
                    swatchParams.setMargins(requireContext().intDpToPx(8), 0, requireContext().intDpToPx(8), 0)
                    swatch.layoutParams = swatchParams
                    val circular = GradientDrawable()
                    circular.setColor(Color.parseColor("#B0B0B0"))
                    circular.setStroke(2, Color.parseColor("#7FFFFFFF"))
                    circular.shape = GradientDrawable.OVAL
                    swatch.background = circular
                    swatch.setPadding(
                            swatch.context.floatDpToPx(6f),
                            swatch.context.floatDpToPx(6f),
                            swatch.context.floatDpToPx(6f),
                            swatch.context.floatDpToPx(6f)
                    )
                } else if (color == "NEW_PATTERN") {
                    val gradient = GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            intArrayOf(
                                    Color.parseColor("#FFEB3B"),
                                    Color.parseColor("#FF3B00")
                            )
                    )
                    var background: Drawable = gradient
                    gradient.setStroke(2, Color.parseColor("#7FFFFFFF"))
                    gradient.shape = GradientDrawable.RECTANGLE
                    gradient.cornerRadius = 18f
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        background = InsetDrawable(background, 4)
                    }
                    swatch.background = background
                    swatch.setPadding(
                            swatch.context.floatDpToPx(4f),
                            swatch.context.floatDpToPx(4f),
                            swatch.context.floatDpToPx(4f),
                            swatch.context.floatDpToPx(4f)
                    )
                } else {
                    swatch.setPadding(
                            swatch.context.floatDpToPx(2f),
                            swatch.context.floatDpToPx(2f),
                            swatch.context.floatDpToPx(2f),
                            swatch.context.floatDpToPx(2f)
                    )
                }
                swatch.cornerRadius = 18f
                swatch.setOnClickListener(swatchClickListener)
                mPaintStaticColorContainer.addView(swatch)
            }
        }
    }

    private fun getIndicatorTintDefault(): ColorStateList = indicatorTint

    private fun showDynamicImageDialog() {
        AlertDialog.Builder(context!!, AppController.dialogTheme)
                .setTitle("無法修改")
                .setMessage("動態圖片無法修改")
                .setCancelable(true)
                .setPositiveButton("確定") { di, i -> ignoreDialogClick(di, i) }
                .show()
    }

    private fun ignoreDialogClick(di: DialogInterface, i: Int) {
        return
    }

    private fun exportAllImages() {
        // The dialog cannot be cancelled and stays up until AwaitLatchAction closes it.
        progressDialog = ProgressDialog(requireContext(), AppController.dialogTheme)
        progressDialog!!.setMessage("處理中...")
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
        resultUris.clear()
        val suspendExecutor = Executors.newSingleThreadExecutor()
        // The latch starts at the number of images, and each task counts it down exactly once: at
        // the end of runExportTask, or in the catch. The single-thread executor runs the exports
        // one after another, so resultUris follows imageIds order, minus any image that failed.
        val latch = CountDownLatch(imageIds.size)
        imageIds.forEach {
            suspendExecutor.execute {
                try {
                    runExportTask(it, latch)
                } catch (e: Exception) {
                    e.printStackTrace()
                    latch.countDown()
                }
            }
        }
        // shutdown accepts no new tasks but lets the queued exports finish.
        suspendExecutor.shutdown()
        // Waits for all exports off the main thread, then closes the dialog and posts the URIs on
        // the UI thread.
        launchIo(AwaitLatchAction(latch))
    }

    private fun clearCurrentImageEdits() {
        // Empties the stored paint and sticker lists of the current image, sets its corner to 0
        // and clears the page itself.
        if (imageIds.isEmpty()) return
        val currentIndex = pager.currentItem
        val imgId = imageIds[currentIndex].toInt()
        paintStrokesByImage[imgId]?.clear()
        imageStickersByImage[imgId]?.clear()
        textStickersByImage[imgId]?.clear()
        watermarkPositionsByImage.put(imgId, 0)
        getCurrentFragment()?.clearEditor()
    }

    private fun hidePaintActionBar() {
        // Fades the paint bar out while sliding it 64 px down, sets it GONE at the end, and hides
        // the brush-size frame at once.
        if (paintBarAnimating) {
            mPaintActionBar.clearAnimation()
        }
        paintBarAnimating = true
        mPaintActionBar.animate().alpha(0.0f)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setDuration(120)
                .translationY(64.0f).withEndAction { onPaintBarHidden() }.start()
        (mBrushSizeSeekBarContainer.parent as ViewGroup).visibility = View.GONE
    }

    private fun hideRootActionBar() {
        if (rootBarAnimating) {
            mRootActionBar.clearAnimation()
        }
        rootBarAnimating = true
        // The root bar fades out upward by 64 px and is set GONE when the animation ends.
        mRootActionBar.animate().alpha(0.0f).setInterpolator(AccelerateDecelerateInterpolator())
                .setDuration(120)
                .translationY(-64.0f).withEndAction { onRootBarHidden() }.start()
    }

    private fun hideStickerDeleteFrame() {
        // Starts from full opacity, so the fade runs even if a show was interrupted.
        mStickerDeleteFrame.clearAnimation()
        mStickerDeleteFrame.alpha = 1.0f
        mStickerDeleteFrame.animate().alpha(0.0f)
                .setInterpolator(AccelerateDecelerateInterpolator()).setDuration(120)
                .withEndAction { onStickerFrameHidden() }.start()
    }

    private fun hideWatermarkIndicators() {
        mStaticWatermarkPosIndicatorTopLeft.visibility = View.GONE
        mStaticWatermarkPosIndicatorTopRight.visibility = View.GONE
        mStaticWatermarkPosIndicatorBottomLeft.visibility = View.GONE
        mStaticWatermarkPosIndicatorBottomRight.visibility = View.GONE
    }

    private fun addWatermarkSticker() {
        // The tag is "watermark_" plus the current millisecond time; that prefix is how
        // onStickerRemoved and updateStickerTransform recognise text stickers. The metadata is
        // stored before the page adds the view.
        val uuid = "watermark_${System.currentTimeMillis()}"
        val wCache = WatermarkView.WatermarkMeta(uuid)
        if (textStickersByImage[getCurrentFragment()!!.imageFile!!.imgId.toInt()] == null) {
            textStickersByImage[getCurrentFragment()!!.imageFile!!.imgId.toInt()] = ArrayList()
        }
        textStickersByImage[getCurrentFragment()!!.imageFile!!.imgId.toInt()].add(wCache)
        getCurrentFragment()?.addWatermark(uuid)
    }

    private fun addImageSticker(uri: Uri) {
        // Image stickers are tagged with the millisecond time alone, which cannot start with
        // "watermark". They keep the source URI so export can load the picture again.
        val origin = System.currentTimeMillis().toString()
        val iCache = StickerView.StickerMeta(uri, origin)
        if (imageStickersByImage[getCurrentFragment()!!.imageFile!!.imgId.toInt()] == null) {
            imageStickersByImage[getCurrentFragment()!!.imageFile!!.imgId.toInt()] = ArrayList()
        }
        imageStickersByImage[getCurrentFragment()!!.imageFile!!.imgId.toInt()].add(iCache)
        getCurrentFragment()?.addSticker(origin, uri)
    }

    private fun openMediaPicker() {
        // The picker receives the current lists so it can show the existing selection. Its result
        // replaces both lists in onFragmentResult.
        val fragment = MediaUploadFragment.newInstance(
                mediaItems,
                imageIds
        )
        masterActivity?.showFragment(fragment,
                "MediaUploadFragment"
        )
    }

    private fun openPatternFactory() {
        // A result under CustomPatternFactoryFragmentResult reloads the patterns in
        // onFragmentResult.
        val fragment = StickerPaletteFragment.newInstance()
        masterActivity?.showFragment(fragment,
                "CustomPatternFactoryFragment"
        )
    }

    private fun showPaintActionBar() {
        if (paintBarAnimating) {
            mPaintActionBar.clearAnimation()
        }
        // The bar starts transparent and 64 px down, then slides up into place over 120 ms.
        mPaintActionBar.alpha = 0.0f
        mPaintActionBar.translationY = 64.0f
        mPaintActionBar.visibility = View.VISIBLE
        paintBarAnimating = true
        mPaintActionBar.animate().alpha(1.0f).translationY(0.0f)
                .setInterpolator(AccelerateDecelerateInterpolator()).setDuration(120)
                .withEndAction { resetPaintBarAnimating() }.start()
    }

    private fun showRootActionBar() {
        if (rootBarAnimating) {
            mRootActionBar.clearAnimation()
        }
        // translationY is animated back to 0, undoing the upward slide from hideRootActionBar.
        mRootActionBar.alpha = 0.0f
        mRootActionBar.visibility = View.VISIBLE
        rootBarAnimating = true
        mRootActionBar.animate().alpha(1.0f).translationY(0.0f)
                .setInterpolator(AccelerateDecelerateInterpolator()).setDuration(120)
                .withEndAction { resetRootBarAnimating() }.start()
    }

    private fun showStickerDeleteFrame() {
        mStickerDeleteFrame.clearAnimation()
        mStickerDeleteFrame.alpha = 0.0f
        mStickerDeleteFrame.visibility = View.VISIBLE
        mStickerDeleteFrame.animate().alpha(1.0f)
                .setInterpolator(AccelerateDecelerateInterpolator()).setDuration(120)
                .withEndAction { onFrameShown() }.start()
    }

    private fun showWatermarkEnabledIcon() {
        // The yellow enabled icon, shown while the current image has a static watermark.
        mActionWatermark.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_watermark_enabled))
        mActionWatermark.setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.yellowLight),
                PorterDuff.Mode.SRC_IN
        )
    }

    private fun showStickerDialog() {
        // A picked image becomes an image sticker. Of the custom ids, only WATERMARK is handled,
        // and it adds a text sticker.
        StickerDrawerView.create(
                lruBitmapCache,
                object : StickerDrawerView.StickerSelectListener {
                    override fun onEditorStickerSelected(
                        lruCacheKey: String,
                        originURL: Uri
                    ) {
                        addImageSticker(originURL)
                    }

                    override fun onCustomStickerSelected(id: String) {
                        if (id == "WATERMARK") {
                            addWatermarkSticker()
                        }
                    }
                }
        ).show(
                childFragmentManager,
                "STICKER_DIALOG"
        )
    }

    private fun runExportTask(imgId: String, jobLatch: CountDownLatch) {
        // Runs on the export thread. An image with no stored edits of any kind is returned as its
        // MediaStore URI, untouched. Otherwise it is loaded at full size, then painted, stickered
        // and watermarked in that order, saved to the gallery as a JPEG, and the new URI is added.
        val width = canvasWidths[imgId.toInt()]
        val height = canvasHeights[imgId.toInt()]
        val canvasPaintSteps = paintStrokesByImage[imgId.toInt()]
        val canvasIStickers = imageStickersByImage[imgId.toInt()]
        val canvasWStickers = textStickersByImage[imgId.toInt()]
        val canvasW = watermarkPositionsByImage[imgId.toInt()] != 0
        // The image id doubles as the MediaStore row id in the content URI.
        val originUri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imgId.toLong()
        )
        if (canvasPaintSteps != null || canvasIStickers != null || canvasWStickers != null || canvasW) {
            Utils.log("Image (" + originUri + ") modified, post edit")

            // submit().get() blocks this worker thread until the bitmap has loaded.
            val originImage = Glide.with(requireContext())
                    .asBitmap()
                    .load(originUri)
                    .submit()
                    .get()

            val rawWidth = originImage.width
            val rawHeight = originImage.height
            // Scale from canvas to image pixels on each axis: a 4000-pixel-wide image on a
            // 1000-wide canvas gives 4.0.
            val resolutionMod = originImage.width.toFloat() / width
            val resolutionMod2 = originImage.height.toFloat() / height
            val compositeBitmap = Bitmap.createBitmap(
                    rawWidth,
                    rawHeight,
                    Bitmap.Config.ARGB_8888
            )
            val compositeCanvas = Canvas(compositeBitmap)
            // Used only to draw bitmaps onto the composite.
            val sourcePaint = Paint().apply {
                isAntiAlias = true
                strokeWidth = 32f
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                color = Color.WHITE
            }

            val sizeMatrix = Matrix()
            sizeMatrix.postScale(resolutionMod, resolutionMod2)
            Utils.log("rawDimen->" + rawWidth + "x" + rawHeight + "// canvas->" + width + "x" + height)
            if (canvasPaintSteps != null && canvasPaintSteps.isNotEmpty()) {
                var hasBlurDrawing = false
                // The steps are the same objects the page restores from, and they are scaled in
                // place, so their widths are saved here to be put back afterwards.
                val originalStrokeWidths = canvasPaintSteps.map { it.paint.strokeWidth }
                canvasPaintSteps.forEach {
                    // mode 999 marks a blur stroke
                    if (it.mode == 999) hasBlurDrawing = true
                    // The stroke grows by the larger of the two factors: with 4.0 and 3.8, a 16 px
                    // stroke becomes 64 px.
                    it.paint.strokeWidth = it.paint.strokeWidth * Math.max(resolutionMod, resolutionMod2)
                    it.path.transform(sizeMatrix)
                }
                // The image is halved, blurred twelve times at radius 25 (once before the loop and
                // eleven times in it), scaled back to full size and drawn first, under the painted
                // layer.
                if (hasBlurDrawing) {
                    val blurSource = Utils.scaleBitmap(originImage, originImage.width / 2, originImage.height / 2)
                    var blurTarget = Utils.renderscriptBlur(blurSource, 25f)!!
                    blurSource.recycle()
                    for (i in 0..10) {
                        blurTarget = Utils.renderscriptBlur(blurTarget, 25f)!!
                    }
                    val backgroundBlurBitmap = Utils.scaleBitmap(blurTarget, rawWidth, rawHeight)
                    blurTarget.recycle()
                    compositeCanvas.drawBitmap(backgroundBlurBitmap, 0f, 0f, sourcePaint)
                }
                // The painted layer starts as a copy of the image and gets every step drawn on it
                // before being placed on the composite.
                val patternCanvas = Canvas()
                val patternBitmap = Bitmap.createBitmap(rawWidth, rawHeight, Bitmap.Config.ARGB_8888)
                patternCanvas.setBitmap(patternBitmap)
                patternCanvas.drawColor(Color.TRANSPARENT)
                patternCanvas.drawBitmap(originImage, 0.0f, 0.0f, null)
                canvasPaintSteps.forEach { it.draw(patternCanvas) }
                // The stored steps are put back to canvas scale once drawn.
                val restoreMatrix = Matrix()
                sizeMatrix.invert(restoreMatrix)
                canvasPaintSteps.forEachIndexed { i, step ->
                    step.paint.strokeWidth = originalStrokeWidths[i]
                    step.path.transform(restoreMatrix)
                }
                compositeCanvas.drawBitmap(patternBitmap, 0.0f, 0.0f, sourcePaint)
            } else {
                compositeCanvas.drawBitmap(originImage, 0f, 0f, sourcePaint)
            }

            if (canvasIStickers != null && canvasIStickers.isNotEmpty() ||
                    canvasWStickers != null && canvasWStickers.isNotEmpty()) {
                // Stickers are drawn on a canvas-sized bitmap in canvas coordinates, which
                // sizeMatrix then scales up onto the composite.
                val stickerBitmap = Bitmap.createBitmap(
                        width,
                        height,
                        Bitmap.Config.ARGB_8888
                )
                val stickerCanvas = Canvas(stickerBitmap)
                val stickerPaint = Paint()
                val watermarkPaint = Paint()
                stickerPaint.isAntiAlias = true
                watermarkPaint.isAntiAlias = true
                // Text stickers are drawn at alpha 75 out of 255.
                watermarkPaint.alpha = 75
                canvasIStickers?.forEach { meta ->
                    val imageSource = Glide.with(context!!)
                            .asBitmap()
                            .load(meta.originUrl)
                            .submit()
                            .get()
                    // Each sticker is scaled to its stored size, centred on the origin, rotated,
                    // then moved to its stored centre.
                    val imageBitmap = Utils.scaleBitmap(imageSource, meta.width, meta.height)
                    imageSource.recycle()
                    val stickerMatrix = Matrix()
                    stickerMatrix.reset()
                    stickerMatrix.postTranslate(
                            -imageBitmap.width / 2f,
                            -imageBitmap.height / 2f
                    )
                    stickerMatrix.postRotate(meta.rotation)
                    stickerMatrix.postTranslate(meta.centerX.toFloat(), meta.centerY.toFloat())
                    stickerCanvas.drawBitmap(imageBitmap, stickerMatrix, stickerPaint)
                }
                canvasWStickers?.forEach { meta ->
                    val textSource = watermarkTemplate?.createWatermark(
                            requireContext(),
                            width,
                            height,
                            alignRight = false
                    ) ?: return@forEach
                    val textBitmap = Utils.scaleBitmap(textSource, meta.width, meta.height)
                    textSource.recycle()

                    val stickerMatrix = Matrix()
                    stickerMatrix.reset()
                    stickerMatrix.postTranslate(
                            -textBitmap.width / 2f,
                            -textBitmap.height / 2f
                    )
                    stickerMatrix.postRotate(meta.rotation)
                    stickerMatrix.postTranslate(meta.centerX.toFloat(), meta.centerY.toFloat())
                    stickerCanvas.drawBitmap(textBitmap, stickerMatrix, watermarkPaint)
                }
                compositeCanvas.drawBitmap(stickerBitmap, sizeMatrix, sourcePaint)
            }

            if (canvasW) {
                val watermarkPosition = watermarkPositionsByImage[imgId.toInt()]
                // The static watermark is built at full image size and aligned right for the two
                // right-hand corners.
                val watermarkRegion = watermarkPosition == WATERMARK_POSITION_TOP_RIGHT ||
                        watermarkPosition == WATERMARK_POSITION_BOTTOM_RIGHT
                val watermark: Bitmap? = watermarkTemplate?.createWatermark(
                        requireContext(),
                        rawWidth,
                        rawHeight,
                        false,
                        watermarkRegion
                )
                if (watermark != null) {
                    // The margin is 0.8% of the shorter side: a 3000x4000 image gives 24 px. The
                    // right and bottom corners also subtract the watermark's width or height.
                    val wMargin = Math.min(rawWidth, rawHeight).times(0.008f)
                    var targetX = 0f
                    var targetY = 0f
                    val stickerPaint = Paint()
                    stickerPaint.isAntiAlias = true
                    stickerPaint.isDither = true
                    stickerPaint.isFilterBitmap = true
                    // A position matching none of the four corners leaves the watermark at 0,0.
                    when (watermarkPosition) {
                        WATERMARK_POSITION_TOP_LEFT -> {
                            targetX += wMargin
                            targetY += wMargin
                        }

                        WATERMARK_POSITION_BOTTOM_LEFT -> {
                            targetX += wMargin
                            targetY = targetY + rawHeight - watermark.height - wMargin
                        }

                        WATERMARK_POSITION_TOP_RIGHT -> {
                            targetX = targetX + rawWidth - watermark.width - wMargin
                            targetY += wMargin
                        }

                        WATERMARK_POSITION_BOTTOM_RIGHT -> {
                            targetX = targetX + rawWidth - watermark.width - wMargin
                            targetY = targetY + rawHeight - watermark.height - wMargin
                        }
                    }
                    compositeCanvas.drawBitmap(watermark, targetX, targetY, stickerPaint)
                    watermark.recycle()
                }
            }

            val exportName = "galteren_export_" + System.currentTimeMillis() + ".jpg"
            val exportedUri = ImageShareHelper.saveBitmapToGallery(
                    requireActivity(),
                    compositeBitmap,
                    exportName,
                    "image/jpg",
                    "export"
            )
            // A null URI from the save leaves this image out of the results.
            if (exportedUri != null) {
                resultUris.add(exportedUri)
            }
        } else {
            Utils.log("Image (" + originUri + ") not modified, direct upload")
            // Unedited images go out as their original content URI, without re-encoding.
            resultUris.add(originUri)
        }
        jobLatch.countDown()
    }

    private fun sendSelectedImages() {
        // Sends the URIs under "data" to whichever listener is registered for IMG_REQUEST_KEY.
        val bundle = Bundle()
        bundle.putParcelableArrayList("data", resultUris)
        setFragmentResult(IMG_REQUEST_KEY, bundle)
    }

    private fun exitEditMode() {
        // The mode is reset first so that enablePagerInput actually turns swiping back on.
        editMode = DEFAULT_MODE
        enablePagerInput()
        hidePaintActionBar()
        getCurrentFragment()?.setDrawingEnabled(false)
    }

    inner class AwaitLatchAction(private val jobLatch: CountDownLatch) : () -> Unit {
        /**
         * Blocks a background thread until every export has counted down, then closes the dialog
         * and sends the results on the UI thread. If the wait is interrupted, the exception is
         * printed and nothing is sent.
         */
        override operator fun invoke() {
            try {
                jobLatch.await()
                context?.runOnUiThread {
                    progressDialog?.cancel()
                    progressDialog?.dismiss()
                    sendSelectedImages()
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    companion object {
        private const val RESULT_CODE = -1507120341
        private const val IMG_REQUEST_KEY = "MediaPickerActivityImgRequest"
        private const val LINK_REQUEST_KEY = "MediaPickerActivityLinkRequest"
        /**
         * MIN_BRUSH_SIZE is also the smallest size the seek bar can give, at progress 0.
         */
        private const val DEFAULT_MODE = 0
        private const val PAINT_MODE = 8
        private const val MIN_BRUSH_SIZE = 16

        /**
         * The four corners are distinct non-zero values, since 0 in watermarkPositionsByImage
         * means no watermark.
         */
        private const val WATERMARK_POSITION_TOP_RIGHT = 16
        private const val WATERMARK_POSITION_BOTTOM_RIGHT = 32
        private const val WATERMARK_POSITION_TOP_LEFT = 64
        private const val WATERMARK_POSITION_BOTTOM_LEFT = 128

        val resultCode: Int
            get() = RESULT_CODE

        val imgRequestKey: String
            get() = IMG_REQUEST_KEY

        val linkRequestKey: String
            get() = LINK_REQUEST_KEY

        fun newInstance(parentActivity: MasterActivity): MediaPickerFragment {
            // The arguments bundle is empty; the host activity is set directly on the fragment
            // instead.
            val args = Bundle()
            val fragment = MediaPickerFragment()
            fragment.arguments = args
            fragment.setMasterActivity(parentActivity)
            return fragment
        }
    }
}
