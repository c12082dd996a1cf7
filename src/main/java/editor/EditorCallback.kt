package editor

import com.galteren.app.views.BlurCanvasView
import com.galteren.app.views.StickerView

/**
 * What an image editor page (ImageEditorFragment and its BlurCanvasView) reports to the screen
 * that holds the pages. The canvas calls loadImageState and onCanvasSizeChanged from a background
 * thread once its background is ready.
 */
interface EditorCallback {
    fun hideActionBars()
    fun enablePagerInput()
    fun disablePagerInput()
    fun onPaintModeShown()
    fun onPaintDismissed()
    fun onTouchFeedback()
    fun onPaintStepsChanged(paintSteps: ArrayList<BlurCanvasView.DrawStep>)
    fun onStickerRemoved(tag: String)
    fun onOverlayHidden(who: StickerView)
    fun updateStickerTransform(tag: String, tx: Float, ty: Float, width: Int, height: Int, rotation: Float)
    fun onCanvasSizeChanged(imgId: Int, width: Int, height: Int)
    fun onWatermarkPositionSelected(position: Int)
    fun onWatermarkDragged(position: Int)
    fun loadImageState()
}
