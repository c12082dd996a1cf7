/*
 * Builds a watermark bitmap from a logo image and one line of text. The constructor chooses the
 * text once. If AppSettings.hasUserToken() is true, it uses the user template with the version,
 * nick and user-id placeholders filled in; otherwise it uses the guest template. createWatermark
 * picks a logo resource by target size and scales it. It passes the logo through
 * createShadowBitmap, then draws the logo and the text below it onto a new bitmap.
 */
package com.galteren.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.text.TextPaint
import com.galteren.app.R
import com.galteren.app.Utils
import kotlin.math.max
import kotlin.math.min

@Suppress("DEPRECATION")
class WatermarkRenderer(templateGuest: String, templateUser: String) {
    /**
     * The guest template is used exactly as given; no placeholders are replaced in it.
     */
    private val guestTemplate = templateGuest
    private var userTemplate = templateUser

    private val textPaint = TextPaint()
    private val backgroundPaint = Paint()
    private val watermarkPaint = Paint()

    private var watermarkText: String = ""

    init {
        // This size is only a starting value; createWatermark sets the text size to the logo
        // height.
        textPaint.textSize = 48f
        textPaint.color = Color.WHITE
        textPaint.style = Paint.Style.FILL
        textPaint.isAntiAlias = true
        textPaint.setShadowLayer(0.5f, 0f, 0.5f, Color.parseColor("#CC000000")) // 0.8 alpha

        backgroundPaint.color = Color.parseColor("#00000000") // fully transparent
        backgroundPaint.style = Paint.Style.FILL

        watermarkPaint.isAntiAlias = true
        watermarkPaint.isFilterBitmap = true

        // The nick and user id are stored in companion fields shared by all instances. Without a
        // token they keep whatever values an earlier instance stored.
        if (AppSettings.hasUserToken()) {
            currentNick = Utils.nickname() ?: ""
            currentUserId = Utils.userId() ?: ""
        }

        // Every occurrence of each placeholder is replaced, matching case exactly. A null nickname
        // or user id becomes an empty string, so its placeholder is removed.
        userTemplate = userTemplate
            .replace(APP_VERSION_PLACEHOLDER, appVersion, false)
            .replace(ANDROID_VERSION_PLACEHOLDER, androidVersion, false)
            .replace(NICK_PLACEHOLDER, currentNick, false)
            .replace(USER_ID_PLACEHOLDER, currentUserId, false)

        watermarkText = if (AppSettings.hasUserToken()) {
            userTemplate
        } else {
            guestTemplate
        }
    }

    companion object {
        private val appVersion: String by lazy {
            "17.2.5"
        }

        private val androidVersion: String by lazy {
            Build.VERSION.RELEASE
        }

        private const val NICK_PLACEHOLDER = "%USERNICK%"
        private const val USER_ID_PLACEHOLDER = "%USERID%"
        private const val APP_VERSION_PLACEHOLDER = "%APP_VERSION%"
        private const val ANDROID_VERSION_PLACEHOLDER = "%ANDR_VERSION%"

        private var currentNick: String = ""
        private var currentUserId: String = ""
    }

    /**
     * Builds an ALPHA_8 mask of the logo, fitted and centred into width-dx by height-dy and
     * shifted by (dx, dy). It then draws that mask at (2, 1.5) on an ARGB canvas 4 pixels larger
     * in each direction. The unscaled logo goes on top at (2, 0). The caller owns the returned
     * bitmap.
     */
    private fun createShadowBitmap(
        bitmap: Bitmap,
        width: Int,
        height: Int,
        shadowColor20: Int,
        radius: Float,
        dx: Float,
        dy: Float
    ): Bitmap {
        val bAlpha = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8)
        val matrix = Matrix()
        matrix.setRectToRect(
            RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()),
            RectF(0f, 0f, (width - dx), (height - dy)),
            Matrix.ScaleToFit.CENTER
        )

        val matrix2 = Matrix(matrix)

        matrix2.postTranslate(dx, dy)

        val canvas = Canvas(bAlpha)

        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        shadowPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)

        val filter = BlurMaskFilter(radius, BlurMaskFilter.Blur.SOLID)
        shadowPaint.reset()
        shadowPaint.reset()
        shadowPaint.isAntiAlias = true
        shadowPaint.color = shadowColor20
        shadowPaint.maskFilter = filter
        shadowPaint.isFilterBitmap = true
        // Only alpha is kept in this mask, so the logo's colours are lost here.
        canvas.drawBitmap(bitmap, matrix2, shadowPaint)
        val bitmapPaint = Paint()
        bitmapPaint.isAntiAlias = true
        bitmapPaint.isDither = true
        bitmapPaint.isFilterBitmap = true

        val bAlphaW = width + 4
        val bAlphaH = height + 4

        val bRender = Bitmap.createBitmap(bAlphaW, bAlphaH, Bitmap.Config.ARGB_8888)
        val canvas2 = Canvas(bRender)

        // An alpha-only bitmap is drawn tinted with the paint colour, so shadowPaint's colour and
        // blur give the shadow.
        canvas2.drawBitmap(bAlpha, 2f, 1.5f, shadowPaint)
        canvas2.drawBitmap(bitmap, 2f, 0f, bitmapPaint)

        bAlpha.recycle()
        return bRender
    }

    // init font size depends on original image size
    @Suppress("unused")
    fun createWatermark(
        context: Context,
        width: Int,
        height: Int,
        fixedWidth: Boolean = false,
        alignRight: Boolean = true,
        highRes: Boolean = false
    ): Bitmap {
        // Picks the logo resolution. For example, a 3000x2000 image without fixedWidth gives 3000,
        // which selects the 512 variant; fixedWidth with highRes gives 4096, which selects the
        // largest.
        val tempWidth = if (fixedWidth) (if (highRes) 4096 else 2048) else max(width, height)
        val logoId = if (tempWidth >= 4096) {
            R.mipmap.logo_watermark
        } else if (tempWidth >= 2048) {
            R.mipmap.logo_watermark_512
        } else {
            R.mipmap.logo_watermark_256
        }
        val logoOrg = BitmapFactory.decodeResource(context.resources, logoId)
        // Fits the logo within 9% of the width and 3% of the height. For a 3000x2000 image and a
        // 512x128 logo, the scale is min(270/512, 60/128) ≈ 0.469, so the logo becomes about
        // 240x60.
        val scale = min((width * 0.09f) / logoOrg.width, (height * 0.03f) / logoOrg.height)
        val logoWidth = (logoOrg.width * scale)
        var logoHeight = (logoOrg.height * scale)
        var logoWidth2 = logoWidth
        // With fixedWidth, the logo is exactly 4096 or 512 wide, with height kept in proportion,
        // and the size-based scale is ignored.
        if (fixedWidth) {
            logoWidth2 = if (highRes) 4096f else 512f
            val scale2 = logoWidth2 / logoOrg.width
            logoHeight = logoOrg.height * scale2
        }

        textPaint.textSize = logoHeight
        // The sizes are truncated to Int. If either becomes 0 (a very small image),
        // createScaledBitmap throws.
        val bitmap = Bitmap.createScaledBitmap(logoOrg, logoWidth2.toInt(), logoHeight.toInt(), true)
        val bitmapShadow = createShadowBitmap(
            bitmap,
            logoWidth2.toInt(),
            logoHeight.toInt(),
            Color.parseColor("#7F000000"), // 0.5 alpha
            1.0f,
            0f,
            0.5f
        )
        logoOrg.recycle()

        bitmap.recycle()

        val rect = Rect()
        textPaint.getTextBounds(watermarkText, 0, watermarkText.length, rect)

        // The same value, 10% of the shadowed logo's height, pads both the width and the height
        // and raises the text baseline. A 60-high logo gives a 64-high shadow bitmap and an offset
        // of 6.
        val offsetX = (bitmapShadow.height * 0.1).toInt()

        val resultW = (if (rect.width() > bitmapShadow.width) rect.width() else bitmapShadow.width) + offsetX
        // With 44-pixel text bounds, the height is 64 + 44 + 6 = 114.
        val resultH = bitmapShadow.height + rect.height() + offsetX
        val result = Bitmap.createBitmap(resultW, resultH, Bitmap.Config.ARGB_8888)

        Utils.log("watermark result-> ${resultW}x$resultH")

        val canvas = Canvas(result)
        // Only the logo follows alignRight; the text is always drawn from x = 0.
        canvas.drawBitmap(bitmapShadow, if (alignRight) resultW.toFloat() - bitmapShadow.width else 0f, 0f, watermarkPaint)
        // The baseline sits below the logo by the text height, less the offset. In the example
        // this is 64 + 44 - 6 = 102.
        val textY = bitmapShadow.height + rect.height() - offsetX
        @Suppress("DEPRECATION")
        canvas.drawText(watermarkText, 0f, textY.toFloat(), textPaint)
        return result
    }
}
