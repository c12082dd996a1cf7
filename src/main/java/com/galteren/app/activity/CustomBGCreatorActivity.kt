/*
 * Lets the user build a custom app background and preview it behind a sample topic list. A
 * CustomBgPanel supplies a picked bitmap plus blur and brightness values; the preview shows the
 * blurred image under a translucent overlay whose opacity comes from the brightness. Blurring runs
 * off the main thread, and stale results are dropped by checking them against the sourceBitmap and
 * blurRadius fields. On Done, the preview is rendered three times into JPEG files (unfiltered
 * original, white overlay, black overlay), and the three file URIs plus blur and brightness are
 * stored in AppSettings. Done and panel setting changes set an OK result that asks the caller to
 * reload.
 */
package com.galteren.app.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import app.databinding.CustomBgCreatorBinding

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.card.MaterialCardView
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.intDpToPx
import com.galteren.app.launchIo
import com.galteren.app.obj.DummyTopicObject
import com.galteren.app.showToastSafely
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.CustomBgPanel

import java.io.File
import java.io.FileOutputStream

class CustomBGCreatorActivity : AppCompatActivity() {

    private lateinit var binding: CustomBgCreatorBinding
    /**
     * Bitmap being previewed, or null when none is chosen; applyBlur also uses its identity to
     * tell whether a finished blur still matches the current image.
     */
    private var sourceBitmap: Bitmap? = null
    private var bgEditor: CustomBgPanel? = null
    /**
     * Brightness percentage last received from the panel; it sets the overlay opacity and is saved
     * with the background.
     */
    private var overlayAlpha: Int = 0
    /**
     * Last requested blur radius, saved with the background and used to discard blur results that
     * finish after a newer radius was chosen.
     */
    private var blurRadius: Int = 0

    companion object

    private fun updateOverlayColor(bypass: Boolean) {
        // Overlay opacity is the inverse of the chosen brightness percentage
        val alpha = Math.abs(100 - (overlayAlpha / 100.0 * 100).toInt())
        // Worked example: overlayAlpha 70 gives opacity 30, 255 * 0.30 = 76.5, truncated to 76 =
        // "4C", so the colour becomes #4CFFFFFF or #4C000000.
        val alphaHex = String.format("%02X", (255 * (alpha / 100.0)).toInt())
        val color = if (bypass) "FFFFFF" else "000000"
        binding.previewFilter.setBackgroundColor(Color.parseColor("#$alphaHex$color"))
    }

    private fun exportOriginalUri(): Uri? {
        // The bitmap takes outputFrame's size, but only previewBg is drawn, so the overlay is left
        // out of the original export.
        val bitmap = Bitmap.createBitmap(binding.outputFrame.width, binding.outputFrame.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        binding.previewBg.draw(canvas)
        binding.outputFrame.destroyDrawingCache()
        return writeBackgroundFile(bitmap, isOriginal = true)
    }

    private fun exportThemedUri(isLight: Boolean): Uri? {
        val bitmap = Bitmap.createBitmap(binding.outputFrame.width, binding.outputFrame.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Draws the whole output frame, so the only difference between the light and dark exports
        // is the overlay colour set just before this call.
        binding.outputFrame.draw(canvas)
        binding.outputFrame.destroyDrawingCache()
        return writeBackgroundFile(bitmap, isLight)
    }

    private fun saveAndFinish() {
        // The original is exported first, before updateOverlayColor changes the overlay, and each
        // overlay colour is set right before the export that uses it, because draw() renders the
        // view's current background at once.
        val originalUri = exportOriginalUri()

        // Generate light background
        updateOverlayColor(true)
        val lightUri = exportThemedUri(true)

        // Generate dark background
        updateOverlayColor(false)
        val darkUri = exportThemedUri(false)

        // Settings are saved and the screen closes only if all three files were written; if any
        // write failed, the activity stays open after writeBackgroundFile's error toast.
        originalUri?.let { orig ->
            lightUri?.let { light ->
                darkUri?.let { dark ->
                    saveBackgroundSettings(dark, light, orig)
                    finish()
                }
            }
        }
    }

    private fun applyBlur(radius: Int) {
        // Stored before any early return so the radius is saved even when no bitmap is loaded yet.
        this.blurRadius = radius
        if (sourceBitmap != null) {
            val options = RequestOptions()
            options.centerCrop()
            if (radius > 0 && !sourceBitmap!!.isRecycled) {
                val source = sourceBitmap!!
                launchIo {
                    // Blurs a mutable copy so the bitmap that is shown and compared by identity is
                    // never changed in place.
                    val blurredBitmap = Utils.blurBitmap(source.copy(source.config, true), radius)
                    runOnUiThread {
                        // Drops the result if another bitmap or radius was picked while this blur
                        // ran, so a slow earlier blur cannot overwrite a newer preview.
                        if (sourceBitmap !== source || blurRadius != radius) return@runOnUiThread
                        Glide.with(this.applicationContext).load(blurredBitmap).apply(options).into(binding.previewBg)
                    }
                }
            } else {
                // Radius 0 (or a recycled source) loads the bitmap unblurred.
                Glide.with(this.applicationContext).load(sourceBitmap).apply(options).into(binding.previewBg)
            }
        }
    }

    private fun writeBackgroundFile(bitmap: Bitmap, isLight: Boolean = false, isOriginal: Boolean = false): Uri? {
        // isOriginal takes precedence over isLight, so the only names produced are bg_origin.jpg,
        // bg_light.jpg and bg_dark.jpg; each save overwrites the previous files.
        val type = if (isOriginal) "_origin" else if (isLight) "_light" else "_dark"
        val fileName = "bg$type.jpg"
        val dir = File(applicationContext.getExternalFilesDir(null), "background")
        dir.mkdirs()
        val outFile = File(dir, fileName)
        val noMedia = File(dir, ".nomedia")

        return try {
            // The .nomedia file in the same folder keeps media scanners from listing these images.
            if (!noMedia.exists()) noMedia.createNewFile()
            if (outFile.exists()) outFile.delete()
            val fos = FileOutputStream(outFile)
            // Written as JPEG at quality 100; use() closes the stream even if compress throws.
            fos.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            Uri.fromFile(outFile)
        } catch (e: Exception) {
            AppController.crashlytics?.recordException(e)
            e.printStackTrace()
            showToastSafely("圖片輸出錯誤")
            null
        }
    }

    private fun setupToolbar() {
        binding.toolbar.inflateMenu(R.menu.menu_custom_bg)
        binding.toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.menu_done) {
                // Both branches set the reload result first; only with a bitmap are the background
                // files exported before closing.
                if (sourceBitmap != null) {
                    setResultIntent(true)
                    saveAndFinish()
                } else {
                    setResultIntent(true)
                    finish()
                }
            }
            // Every menu item is reported as handled, not only Done.
            true
        }

        val toolbarElementColor = Utils.getToolbarElementColor()
        binding.toolbar.setTitleTextColor(toolbarElementColor)
        val parent = binding.toolbar.parent
        if (parent != null && parent is AppBarLayout) {
            Utils.setThemedElements(this, parent)
        }

        if (binding.toolbar.menu != null) {
            val menu = binding.toolbar.menu
            if (menu != null) {
                for (i in 0 until menu.size()) {
                    Utils.setThemedElements(this, menu.getItem(i))
                }
            }
        }
    }

    private fun resetSavedBackground() {
        // Clears the stored URIs and turns the feature off immediately, without waiting for Done.
        AppSettings.setCustomBgUris(null, null, null)
        AppSettings.setCustomBgEnabled(false)
    }

    private fun setResultIntent(forceReload: Boolean) {
        val intent = Intent()
        if (forceReload) intent.putExtra("forceReload", true)
        // skipPasscode is always added; forceReload is added only when requested.
        intent.putExtra("skipPasscode", true)
        setResult(RESULT_OK, intent)
    }

    private fun saveBackgroundSettings(darkUri: Uri, lightUri: Uri, originalUri: Uri) {
        AppSettings.setCustomBgUris(darkUri, lightUri, originalUri)
        AppSettings.setCustomBgBlurAndBrightness(blurRadius, overlayAlpha)
        AppSettings.setCustomBgEnabled(true)
    }

    private fun setOverlayAlpha(alpha: Int) {
        overlayAlpha = alpha
        val opacity = Math.abs(100 - (alpha / 100.0 * 100).toInt())
        val alphaHex = String.format("%02X", (255 * (opacity / 100.0)).toInt())
        // Theme value 42 gets a white overlay, any other value a black one; the opacity is worked
        // out the same way as in updateOverlayColor.
        val overlayColor = if (Utils.getUsingTheme() == 42) "FFFFFF" else "000000"
        binding.previewFilter.setBackgroundColor(Color.parseColor("#$alphaHex$overlayColor"))
    }

    private fun setupViews() {
        binding.previewContainer?.setBackgroundResource(
            if (Utils.getUsingTheme() != 42) R.color.darkBackgroundColor else R.color.lightBackgroundColor
        )

        val callback = object : CustomBgPanel.PanelCallback {
            override fun onBrightnessChanged(value: Int) {
                setOverlayAlpha(value)
            }

            override fun onPreviewChanged(bitmap: Bitmap, blur: Int, brightness: Int) {
                sourceBitmap = null
                // The bitmap must be assigned before applyBlur, which reads it and captures it for
                // the stale-result check.
                sourceBitmap = bitmap
                applyBlur(blur)
                setOverlayAlpha(brightness)
            }

            override fun onCancel() {
                sourceBitmap = null
                binding.previewBg?.setImageDrawable(null)
                resetSavedBackground()
            }

            override fun onBlurChanged(radius: Int) {
                applyBlur(radius)
            }

            override fun onSettingsChanged() {
                // Sets an OK reload result right away, so it still holds if the user leaves
                // without pressing Done.
                setResultIntent(true)
            }
        }

        bgEditor = CustomBgPanel(this.applicationContext, this, callback)
        binding.contentFrame.addView(bgEditor)

        // Delayed by 100 ms so the slide starts from the container's laid-out height; called
        // directly here, before the first layout pass, the height would still be 0.
        Handler().postDelayed({
            bgEditor?.slideIn(binding.contentFrame.height)
        }, 100)

        val clickCallback = object : TopicListBuilder.TopicClickCallback {
            override fun onTopicClick(topic: DummyTopicObject) {
                onTopicSelected(topic)
            }
        }
        val builder = TopicListBuilder(clickCallback)
        val listLayout = builder.createTopicList(this.applicationContext)
        // Sample topics are added on top of the preview so the user can judge readability against
        // the background.
        binding.previewCard.addView(listLayout)

        setupToolbar()
        Utils.themeSystemBar(this, this)
    }

    fun showFragment(fragment: Fragment) {
        val tag = fragment::class.java.simpleName
        // The tag is the fragment's simple class name, used both to find the fragment and to name
        // its back stack entry.
        supportFragmentManager.beginTransaction().add(R.id.mainFrame, fragment, tag).addToBackStack(tag).commit()
    }

    fun onTopicSelected(topic: DummyTopicObject) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be set before the binding is inflated, or the views would not pick up its
        // attributes.
        if (AppController.theme.equals("light")) {
            setTheme(R.style.AppTheme_Light)
        } else {
            setTheme(R.style.AppTheme)
        }

        binding = CustomBgCreatorBinding.inflate(layoutInflater)
        setContentView(binding.previewContainer)

        // The editor is built only when requestPermission returns true; otherwise the activity
        // closes at once.
        if (Utils.requestPermission(this)) {
            setupViews()
        } else {
            finish()
        }
    }

    class TopicListBuilder(private val callback: TopicClickCallback) {
        /**
         * Set by createTopicList, which must run before createTopicItem reads it.
         */
        private lateinit var context: Context

        private fun getSampleTopics() = listOf(
            DummyTopicObject("DemoForum", "1s", "1001", "2622", "吹水台", "DemoForum 討論區正式成立 🎊 新世代，新平台，新開始", "A", true),
            DummyTopicObject("張小美", "23s", "12", "27015", "感情台", "最近成日有人Send WhatsApp Sticker俾我", "F", false),
            DummyTopicObject("Royal Cup", "4m", "256", "512", "創意台", "日本水蜜桃開箱", "M", true),
            DummyTopicObject("Android@DemoForum", "56m", "1", "1", "站務台", "全新 DemoForum Android 17.2.5", "A", false),
            DummyTopicObject("尤利安", "7h", "1", "-1050", "創意台", "咩叫條條大路通羅馬？", "M", false),
            DummyTopicObject("HK344", "8h", "214", "2008", "創意台", "見鬼勿O嘴 潛水怕屈機", "M", false),
            DummyTopicObject("雙重驗證推廣專員", "12h", "609", "2019", "學術台", "雙重驗證有效提升帳號安全", "M", false),
            DummyTopicObject("憤怒的葡萄", "23h", "34", "1939", "學術台", "有冇巴打都睇過憤怒的葡萄?", "M", false),
            DummyTopicObject("whoami", "1d", "0", "0", "黑洞", "Catch me if you can", "F", false)
        )

        private fun createTopicItem(topic: DummyTopicObject): RelativeLayout {
            val inflater = LayoutInflater.from(context)
            // Inflated without a parent, so the layout params below (-1 = MATCH_PARENT width, -2 =
            // WRAP_CONTENT height) are set by hand.
            val item = inflater.inflate(R.layout.item_topiclist2, null) as RelativeLayout
            item.setBackgroundColor(context.resources.getColor(android.R.color.transparent))
            val isLight = Utils.getUsingTheme() == 42
            item.layoutParams = RelativeLayout.LayoutParams(-1, -2)

            val memberView = item.findViewById<TextView>(R.id.itemMember)
            memberView.text = topic.userName
            // "M" and "F" get fixed colours (the "F" colour is partly transparent, alpha 0xCC),
            // and any other value, such as "A", gets yellow.
            val color = when (topic.userType) {
                "M" -> 0xFF34AADC.toInt()
                "F" -> 0xCCCF4A4A.toInt()
                else -> 0xFFFBC308.toInt()
            }
            memberView.setTextColor(color)

            item.findViewById<TextView>(R.id.itemTime).text = topic.time
            item.findViewById<TextView>(R.id.itemRepliesText).text = topic.replies
            item.findViewById<TextView>(R.id.itemLike).text = topic.mark
            item.findViewById<TextView>(R.id.itemChannel).text = topic.category

            val tintColor = if (isLight) R.color.light_topicIconHint else R.color.dark_topicIconHint

            item.findViewById<ImageView>(R.id.itemRepliesImg).setColorFilter(ContextCompat.getColor(context, tintColor))
            item.findViewById<ImageView>(R.id.itemLikeImg).setColorFilter(ContextCompat.getColor(context, tintColor))

            (item.findViewById<TextView>(R.id.itemChannel).parent as MaterialCardView)
                .setCardBackgroundColor(Color.parseColor(if (Utils.getUsingTheme() == 43) "#13FFFFFF" else "#0A000000"))

            item.findViewById<TextView>(R.id.itemTitle).text = topic.title
            // The hot icon is set and shown only for hot topics; for the others, topIndicator
            // keeps its layout defaults.
            if (topic.isHot) {
                item.findViewById<ImageView>(R.id.topIndicator).setImageResource(R.drawable.ic_hot)
                item.findViewById<ImageView>(R.id.topIndicator).setColorFilter(
                    ContextCompat.getColor(context, R.color.theme_yellow),
                    PorterDuff.Mode.SRC_IN
                )
                item.findViewById<ImageView>(R.id.topIndicator).visibility = View.VISIBLE
            }
            return item
        }

        private fun onTopicItemClick(topic: DummyTopicObject, view: View) {
            callback.onTopicClick(topic)
        }

        fun createTopicList(context: Context): LinearLayout {
            this.context = context
            val inflater = LayoutInflater.from(context)
            val listLayout = inflater.inflate(R.layout.layout_custom_bg_preview_topiclist, null) as LinearLayout
            listLayout.findViewById<LinearLayout>(R.id.header).setBackgroundResource(
                if (Utils.getUsingTheme() == 42) R.drawable.action_bar_translucent_light else R.drawable.action_bar_translucent_dark
            )

            val topics = getSampleTopics()
            for (topic in topics) {
                val itemView = createTopicItem(topic)
                // Clicks go through the callback to the activity's onTopicSelected.
                itemView.setOnClickListener { view -> onTopicItemClick(topic, view) }
                listLayout.addView(itemView)

                // A 1 dp divider follows every item, the last one included, so the nine samples
                // add eighteen views.
                val divider = View(context)
                divider.layoutParams = ViewGroup.LayoutParams(-1, context.intDpToPx(1))
                divider.background = ResourcesCompat.getDrawable(context.resources, R.drawable.line_divider, context.theme)
                listLayout.addView(divider)
            }
            return listLayout
        }

        interface TopicClickCallback {
            fun onTopicClick(topic: DummyTopicObject)
        }
    }
}
