/*
 * Hosts the edit workspace for one image: a blur canvas for painting, or a Glide-driven ImageView
 * for GIFs, plus draggable stickers, free watermarks and a static watermark sticker that snaps to
 * a corner. Views are looked up only after the root's first layout pass, so until then the add
 * methods return early and the restore methods find nothing to act on. Each edit is reported back
 * through callback, which must be set before the view is laid out. All drags go through one shared
 * StickerDragListener. It blocks pager input while a view is touched, deletes overlays dropped
 * above the canvas and snaps the static watermark to the nearest corner.
 */
package com.galteren.app.fragment

import android.content.ContentUris
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.galteren.app.R
import com.galteren.app.intDpToPx
import com.galteren.app.launchIo
import com.galteren.app.obj.LiImageFile
import com.galteren.app.obj.json.PaintPatternJson
import com.galteren.app.runOnUiThread
import com.galteren.app.utils.WatermarkRenderer
import com.galteren.app.views.BlurCanvasView
import com.galteren.app.views.StickerView
import com.galteren.app.views.WatermarkStickerView
import com.galteren.app.views.WatermarkView
import editor.EditorCallback

class ImageEditorFragment : Fragment() {

    private var rootView: View? = null
    private var workspaceContainer: RelativeLayout? = null
    private var blurCanvasView: BlurCanvasView? = null
    private var imageView: ImageView? = null
    private var watermarkStickerView: WatermarkStickerView? = null
    private var watermarkRenderer: WatermarkRenderer? = null

    /**
     * The image being edited, read from the "img" argument in onCreate; only this fragment writes
     * it.
     */
    var imageFile: LiImageFile? = null
        private set

    var callback: EditorCallback? = null
    /**
     * True from the moment a static watermark render starts until resetSticker, so repeated
     * addStaticWatermark calls start no second render.
     */
    var watermarkPending: Boolean = false
        private set
    /**
     * False while a GIF is shown and true for the blur canvas; both loadBackgroundImage and the
     * show methods set it.
     */
    var isStaticImage: Boolean = true
        private set

    companion object ImageFragmentFactory {
        /**
         * Stores the image as a Parcelable under "img", the key onCreate reads back.
         */
        fun newInstance(img: LiImageFile) =
            ImageEditorFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("img", img)
                }
            }
    }

    /**
     * One listener is shared by every sticker and watermark view; being inner, it reads the
     * fragment's views and callback directly.
     */
    private val stickerDragListener: StickerDragListener by lazy {
        StickerDragListener()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Throws if the fragment was created without the "img" argument, since the value is
        // required.
        imageFile = requireArguments().getParcelable<LiImageFile>("img")!!
        watermarkRenderer = WatermarkRenderer("", "%USERNICK% #%USERID%")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(
            R.layout.fragment_media_editor,
            container,
            false,
        )
        // Deferred until after layout so rootView has its real width and height for setupView;
        // until this runs, blurCanvasView, workspaceContainer and imageView are null.
        rootView?.post {
            blurCanvasView = rootView!!.findViewById<BlurCanvasView>(R.id.canvasView)?.also {
                val x = rootView!!.width
                val y = rootView!!.height
                // callback must already be set here, or this throws.
                it.setupView(x, y, callback!!)
            }
            workspaceContainer = rootView!!.findViewById(R.id.workspaceContainer)
            imageView = rootView!!.findViewById(R.id.imageView)
            loadBackgroundImage()
        }
        return rootView
    }

    private fun notifyEditStarted() {
        callback?.disablePagerInput()
    }

    private fun notifyEditEnded() {
        callback?.enablePagerInput()
    }

    // 16: top right, 32: bottom right, 64: top left, 128: bottom left
    private fun quadrantOf(view: WatermarkStickerView): Int {
        // Centre of workspaceContainer in its parent's coordinates, compared against the sticker's
        // x and y, which are its top-left corner rather than its centre.
        val workspaceFloatX = workspaceContainer!!.left + workspaceContainer!!.width / 2F
        val workspaceFloatY = workspaceContainer!!.top + workspaceContainer!!.height / 2F
        // Comparisons are strict, so a sticker exactly on a centre line falls through to 128; with
        // centre (500, 800), a sticker at (600, 100) gives 16 and one at (500, 100) gives 128.
        return when {
            view.x > workspaceFloatX && view.y < workspaceFloatY -> {
                16
            }
            view.x > workspaceFloatX && view.y > workspaceFloatY -> {
                32
            }
            view.x < workspaceFloatX && view.y < workspaceFloatY -> {
                64
            }
            else -> {
                128
            }
        }
    }

    private fun showBlurredBackground(tag: String, imageUri: Uri) {
        isStaticImage = true
        imageView?.let {
            // Clearing the Glide request stops any GIF still playing into the hidden ImageView.
            Glide.with(requireContext()).clear(it)
            it.visibility = View.GONE
        }
        blurCanvasView?.let {
            it.visibility = View.VISIBLE
            // Bitmaps from an earlier image are released before the new one is set.
            it.releaseBitmaps()
            it.setBackgroundImage(tag, imageUri)
        }
    }

    private fun showGifBackground(tag: String, gifSource: Uri) {
        isStaticImage = false
        blurCanvasView?.let {
            it.releaseBitmaps()
            it.visibility = View.GONE
        }

        imageView?.let {
            it.visibility = View.VISIBLE
            Glide.with(requireContext()).asGif()
                .load(gifSource)
                .into(it)
        }
    }

    private fun loadBackgroundImage() {
        imageFile?.let {
            // Builds the MediaStore content Uri from the image id; id 42 becomes the external
            // images URI with /42 appended.
            val photoUri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageFile!!.imgId.toLong()
            )
            val contentResolver = requireContext().contentResolver
            if (contentResolver != null) {
                // Only the MIME type from the content resolver picks the path: "image/gif" is
                // played by Glide, and anything else, including null, goes to the blur canvas.
                if (contentResolver.getType(photoUri) == "image/gif") {
                    isStaticImage = false
                    showGifBackground(it.imgId, photoUri)
                } else {
                    isStaticImage = true
                    showBlurredBackground(it.imgId, photoUri)
                }
            }
        }
    }

    /**
     * Moves the static watermark sticker to one of the four corner codes used by quadrantOf,
     * animating over 200 ms when runHaptics is true and jumping otherwise, then redraws the
     * watermark.
     */
    private fun placeSticker(sticker: WatermarkStickerView, pos: Int, runHaptics: Boolean = true) {
        var x = 0
        var y = 0
        // The previous position is saved before currentPos changes; a pos outside the four codes
        // leaves currentPos as it is and sends the sticker to (0, 0).
        sticker.lastPos = sticker.currentPos
        when (pos) {
            16 -> {
                sticker.currentPos = 16
                // Right corners sit 128 dp plus an 8 dp margin in from the right edge; at density
                // 2 with right at 1080 px, that is 1080 - 256 - 16 = 808 px.
                x = workspaceContainer!!.right - requireContext().intDpToPx(128) - requireContext().intDpToPx(8)
                y = workspaceContainer!!.top
            }
            32 -> {
                sticker.currentPos = 32
                x = workspaceContainer!!.right - requireContext().intDpToPx(128) - requireContext().intDpToPx(8)
                // Bottom corners sit 48 dp above the workspace's bottom edge.
                y = workspaceContainer!!.bottom - requireContext().intDpToPx(48)
            }
            64 -> {
                sticker.currentPos = 64
                x = workspaceContainer!!.left + requireContext().intDpToPx(8)
                y = workspaceContainer!!.top
            }
            128 -> {
                sticker.currentPos = 128
                x = workspaceContainer!!.left + requireContext().intDpToPx(8)
                y = workspaceContainer!!.bottom - requireContext().intDpToPx(48)
            }
        }
        if (runHaptics) {
            sticker.animate()
                .x(x.toFloat())
                .y(y.toFloat())
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setDuration(200)
                .start()
        } else {
            sticker.x = x.toFloat()
            sticker.y = y.toFloat()
        }
        // Re-renders at 128 by 64, the same size addStaticWatermark first draws it at.
        sticker.updateWatermark(watermarkRenderer!!, 128, 64, true)
    }

    /**
     * Adds a free watermark overlay centred in the workspace, rendered at 512 by 512 off the main
     * thread; meta, when given, restores a saved transform over the centred default.
     */
    fun addWatermark(tag: String, meta: WatermarkView.WatermarkMeta? = null) {
        // Does nothing until the posted setup in onCreateView has found the workspace.
        if( workspaceContainer == null ) return
        launchIo {
            val watermark = watermarkRenderer?.createWatermark(requireContext(), 512, 512, true, false, true)
            if (watermark == null) {
                return@launchIo
            }
            // Skips adding the view if the fragment lost its context while rendering.
            context?.let {
                runOnUiThread(it) {
                    val watermarkView = WatermarkView(requireContext(), stickerDragListener).apply {
                        this.tag = tag
                        setWatermark(watermark)
                    }
                    workspaceContainer?.addView(watermarkView)
                    watermarkView.apply {
                        translationX = workspaceContainer!!.width / 2F
                        translationY = workspaceContainer!!.height / 2F
                        meta?.let {
                            this.setMeta(it)
                        }
                        // Posted so width and height are measured before the transform is reported
                        // to callback.
                        post {
                            this@ImageEditorFragment.callback?.updateStickerTransform(
                                tag,
                                canvasX(),
                                canvasY(),
                                width,
                                height,
                                rotation
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the static watermark sticker once, in the corner coded by lastPos, and adds it to
     * the root view rather than inside the workspace.
     */
    fun addStaticWatermark(lastPos: Int = 32) {
        if (watermarkPending)
            return
        if (watermarkStickerView == null) {
            watermarkPending = true
            launchIo {
                // The fifth argument is true only for the right-hand corners 16 and 32.
                val watermark = watermarkRenderer?.createWatermark(requireContext(), 128, 64, true, lastPos == 16 || lastPos == 32, true)
                context?.let {
                    runOnUiThread(it) {
                        watermarkStickerView = WatermarkStickerView(requireContext(), stickerDragListener).apply {
                            setWatermark(watermark!!)
                        }
                        (rootView as ViewGroup).addView(watermarkStickerView)
                        // Placed without animation, since the sticker is new.
                        placeSticker(watermarkStickerView!!, lastPos, false)
                    }
                }
            }
        }
    }

    /**
     * Adds an image sticker synchronously, unlike watermarks, and reports its transform after
     * layout.
     */
    fun addSticker(tag: String, originURL: Uri, meta: StickerView.StickerMeta? = null) {
        if (workspaceContainer == null) return
        val stickerView = StickerView(
            requireContext(),
            stickerDragListener,
            stickerMargin = 0,
            canShowFocusRing = false,
            tag = tag
        ).apply {
            setSticker(originURL)
        }
        workspaceContainer?.addView(stickerView)
        stickerView.apply {
            // Offset 256 px up and left of the workspace centre before any saved meta is applied.
            translationX = workspaceContainer!!.width / 2F - 256F
            translationY = workspaceContainer!!.height / 2F - 256F
            meta?.let {
                this.setMeta(it)
            }
            post {
                this@ImageEditorFragment.callback?.updateStickerTransform(
                    tag,
                    stickerView.canvasX(),
                    stickerView.canvasY(),
                    stickerView.width,
                    stickerView.height,
                    stickerView.rotation
                )
            }
        }
    }

    // A sticker's place on the canvas, which is centred in workspaceContainer; export draws in
    // canvas pixels.
    private fun View.canvasX() = translationX - (blurCanvasView?.left ?: 0)
    private fun View.canvasY() = translationY - (blurCanvasView?.top ?: 0)

    // A view's top edge in screen coordinates.
    private fun View.screenY(): Int = IntArray(2).also { getLocationOnScreen(it) }[1]

    /**
     * Drops the painted steps, every sticker and watermark in the workspace, and the static
     * watermark sticker.
     */
    fun clearEditor() {
        blurCanvasView?.clearSteps()
        workspaceContainer?.removeAllViews()
        resetSticker()
    }

    /**
     * Also clears watermarkPending so addStaticWatermark can run again.
     */
    fun resetSticker() {
        if (watermarkStickerView != null) {
            (rootView as ViewGroup).removeView(watermarkStickerView)
        }
        watermarkStickerView = null
        watermarkPending = false
    }

    fun setBrushColor(color: String) {
        blurCanvasView?.setPaintColor(color)
    }

    fun setDrawingEnabled(enable: Boolean) {
        blurCanvasView?.shouldDraw = enable
    }

    fun setShaderType(shaderType: PaintPatternJson) {
        blurCanvasView?.setShaderType(shaderType)
    }

    /**
     * Applied only to an empty canvas, so a restore that arrives after the user has painted, or a
     * second restore, changes nothing.
     */
    fun restoreSteps(paintSteps: ArrayList<BlurCanvasView.DrawStep>) {
        context?.let {
            runOnUiThread(it) {
                if (blurCanvasView?.isStepsEmpty() == true) {
                    blurCanvasView?.setSteps(paintSteps)
                }
            }
        }
    }

    /**
     * Position 0 means no static watermark; otherwise one is added only if none exists yet.
     */
    fun setStaticWatermark(staticWatermarkPos: Int) {
        context?.let {
            runOnUiThread(it) {
                if (staticWatermarkPos != 0 && watermarkStickerView == null) {
                    addStaticWatermark(staticWatermarkPos)
                }
            }
        }
    }

    fun restoreStickers(stickers: ArrayList<StickerView.StickerMeta>?, watermarks: ArrayList<WatermarkView.WatermarkMeta>?) {
        context?.let {
            runOnUiThread(it) {
                // Restores only into an empty workspace, which keeps a repeated restore from
                // duplicating overlays.
                if (workspaceContainer?.childCount == 0) {
                    stickers?.forEach {
                        addSticker(it.tag, it.originUrl, it)
                    }
                    watermarks?.forEach {
                        addWatermark(it.tag, it)
                    }
                }
            }
        }
    }

    fun hasWatermark(): Boolean = watermarkStickerView != null

    fun setBrushSize(progress: Int) {
        blurCanvasView?.setBrushSize(progress)
    }

    fun undo() {
        blurCanvasView?.undo()
    }

    inner class StickerDragListener : StickerView.StickerCallback {

        /**
         * Raises the touched view above its siblings and blocks pager swipes until onTouchUp.
         */
        override fun onTouchDown(who: StickerView) {
            who.bringToFront()
            notifyEditStarted()
            callback?.onOverlayHidden(who)
        }

        /**
         * The static watermark reports its live quadrant; other stickers are checked against the
         * canvas's top edge.
         */
        override fun onDrag(who: StickerView) {
            if (who is WatermarkStickerView) {
                val quadrant = quadrantOf(who)
                callback?.onWatermarkDragged(quadrant)
            }
            if (who !is WatermarkStickerView) {
                who.post {
                    // The second element filled by getLocationOnScreen is the on-screen y.
                    val (_, yPos) = intArrayOf(0, 0).also {
                        who.getLocationOnScreen(it)
                    }
                    val stickerCenterY = yPos + who.height / 2
                    if (stickerCenterY < blurCanvasView!!.screenY()) {
                        // isVibrated limits the feedback to once per drag; onTouchUp clears it.
                        if (!who.isVibrated) {
                            callback?.onTouchFeedback()
                        }
                        who.isVibrated = true
                    }
                }
            }
        }

        override fun onTouchUp(who: StickerView) {
            notifyEditEnded()
            who.post {
                who.isVibrated = false
                // Removal and transform updates apply to every view except a WatermarkStickerView,
                // with WatermarkView admitted explicitly.
                if (who !is WatermarkStickerView || who is WatermarkView) {
                    val (_, yPos) = intArrayOf(0, 0).also {
                        who.getLocationOnScreen(it)
                    }
                    val stickerCenterY = yPos + who.height / 2
                    // A view whose centre is above the canvas's top edge is deleted and reported
                    // as removed; otherwise its new transform is sent.
                    if (stickerCenterY < blurCanvasView!!.screenY()) {
                        callback?.onStickerRemoved(who.getStickerTag())
                        workspaceContainer?.removeView(who)
                    } else {
                        callback?.updateStickerTransform(
                            who.getStickerTag(),
                            who.canvasX(),
                            who.canvasY(),
                            who.width,
                            who.height,
                            who.rotation
                        )
                        if (who is WatermarkView) {
                            // Redrawn at the workspace's full size after the move.
                            who.updateWatermark(watermarkRenderer!!, workspaceContainer!!.width, workspaceContainer!!.height)
                        }
                    }
                }
                callback?.hideActionBars()
                // The static watermark snaps to the corner of the quadrant it was dropped in, and
                // that quadrant is reported.
                if (who is WatermarkStickerView) {
                    val quadrant = quadrantOf(who)
                    placeSticker(who, quadrant)
                    callback?.onWatermarkPositionSelected(quadrant)
                }
            }
        }
    }
}
