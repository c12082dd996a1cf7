/*
 * Builds a list-appearance settings screen that shows a live preview of dummy topic rows above the
 * preference list. initViews reads the title argument and the stored list style, then passes the
 * items from buildSettingItems to setupPreferenceList, and onViewsReady embeds the preview. Each
 * preference change reaches settingListener with the item's id, which may rebuild the preview,
 * resize the tagged title views, swap the spoiler title or vibrate. Tapping or long-pressing a
 * preview row scrolls the list to the matching behaviour preference and clicks it.
 */
package com.galteren.app.fragment.preference

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.intDpToPx
import com.galteren.app.obj.DummyTopicObject
import com.galteren.app.utils.AppSettings
import com.galteren.app.vibrateShort
import settings.HeaderItem
import settings.ListPreferenceItem
import settings.SettingsItem
import settings.SwitchPreference2

// region ListSettingsFragment — 列表樣式、字體大小、點擊行為等

class ListSettingsFragment : VisualisedSettingFragment() {
    
    private var title: String? = null
    /**
     * Decides which row layout createTopicItemView inflates: "new" picks item_topiclist2, and any
     * other value picks item_topiclist.
     */
    private var listStyle = "new"
    
    /**
     * Maps stored setting_listfonts values to text sizes in sp; a stored value missing from this
     * map makes the !! lookups throw.
     */
    private val fontSizes = hashMapOf("xxlarge" to 24, "xlarge" to 22, "large" to 18, "normal" to 14, "small" to 10)
    /**
     * Index 0 is the plain title and index 1 its protected form, matching the spoiler dummy topic
     * in createDummyTopics.
     */
    private val sampleTitles = listOf("日本水蜜桃開箱", "[劇透] 日本生果開箱")
    
    /**
     * The when cases match the ids given to items in buildSettingItems; changes to ids with no
     * case, such as 404 or 405, do nothing.
     */
    private val settingListener = object : SettingsItem.ItemListener {
        override fun onValueChanged(position: Int, value: Any) {
            when (position) {
                401 -> {
                    // Rebuilds only on a real style change, since each read of previewView
                    // inflates a whole new preview.
                    if (listStyle != (value as String)) {
                        listStyle = value
                        setEmbeddedView(previewView)
                    }
                }
                402 -> {
                    // The size is read from AppSettings, not from value, so the preview follows
                    // whatever setting_listfonts holds when this runs.
                    for (v in findTaggedViews("#TITLE")) {
                        (v.get() as TextView?)?.textSize = fontSizes[AppSettings.getString2("setting_listfonts", "normal")]!!.toFloat()
                    }
                }
                406 -> {
                    // Scrolls the preview down so the spoiler row can be seen, then waits 200 ms
                    // before changing its text; findTaggedViews(...)[0] throws if no view carries
                    // the spoiler tag.
                    scrollToY(intDpToPx(context!!, 192))
                    Handler().postDelayed({
                        (findTaggedViews("#SPOILER")[0].get() as TextView?)?.let {
                            // Both value and the stored setting_custom_title must be true:
                            // switching on with the stored value true shows sampleTitles[1], and
                            // any other mix shows sampleTitles[0].
                            it.text = if (value as Boolean && AppSettings.getBoolean2("setting_custom_title", true)) sampleTitles[1] else sampleTitles[0]
                        }
                    }, 200)
                }
                407 -> {
                    if (value as Boolean) {
                        // Gives a sample vibration only when the switch is turned on.
                        vibrateShort(context!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
                    }
                }
            }
        }
        
        override fun onItemClick(position: Int, subPosition: Int, view: View) {}
    }
    
    override fun initViews() {
        arguments?.let {
            if (it.containsKey("title")) title = it.getString("title")
        }
        // Loaded before the list is set up so that the first preview, built in onViewsReady, uses
        // the stored style.
        listStyle = AppSettings.getString2("setting_list_style", "new")
        setupPreferenceList(title ?: "偏好設定", buildSettingItems())
    }
    
    override fun onViewsReady() {
        setEmbeddedView(previewView)
    }
    
    /**
     * Each read inflates a fresh preview with every dummy topic followed by a 1 dp divider; when
     * Utils.usingTheme is 43 the header and dividers get their other colours.
     */
    private val previewView: View get() {
        val v = LayoutInflater.from(context).inflate(R.layout.layout_custom_bg_preview_topiclist, null) as LinearLayout
        v.findViewById<LinearLayout>(R.id.header).setBackgroundColor(
            Color.parseColor(if (Utils.usingTheme == 43) "#13FFFFFF" else "#0A000000")
        )
        for (topic in createDummyTopics()) {
            val item = createTopicItemView(topic)
            item.setOnClickListener(itemClickListener)
            item.setOnLongClickListener(itemLongClickListener)
            v.addView(item)
            val divider = View(context)
            divider.setBackgroundColor(Color.parseColor(if (Utils.usingTheme == 43) "#1F1F1F" else "#F0F0F0"))
            v.addView(divider)
            divider.layoutParams = LinearLayout.LayoutParams(-1, intDpToPx(context!!, 1))
        }
        return v
    }
    
    /**
     * Index 5 of the list from buildSettingItems is the click-action preference (404) and index 6
     * the long-click one (405), counting the two headers before them; the 200 ms delay lets the
     * scroll finish before the click.
     */
    private val itemClickListener = View.OnClickListener { scrollToPosition(5); Handler().postDelayed({ dispatchClickAtPosition(5, true) }, 200) }
    /**
     * Returning true marks the long press as consumed.
     */
    private val itemLongClickListener = View.OnLongClickListener { scrollToPosition(6); Handler().postDelayed({ dispatchClickAtPosition(6, true) }, 200); true }
    
    private fun createDummyTopics() = listOf(
        DummyTopicObject("GALTEREN", "1s", "1001", "2622", "吹水台", "GALTEREN 討論區正式成立 🎊 新世代，新平台，新開始", "A", true),
        DummyTopicObject("黃美玲", "23s", "12", "27015", "感情台", "最近成日有人Send WhatsApp Sticker俾我", "F", false),
        DummyTopicObject("Royal Cup", "4m", "256", "512", "創意台", "日本水蜜桃開箱", "M", true, true, "日本生果開箱"),
        DummyTopicObject("Android@GALTEREN", "56m", "1", "1", "站務台", "全新 GALTEREN Android 17.2.5", "A", false),
        DummyTopicObject("尤利安", "7h", "1", "-1050", "創意台", "咩叫條條大路通羅馬？", "M", false),
        DummyTopicObject("HK344", "8h", "214", "2008", "創意台", "見鬼勿O嘴 潛水怕屈機", "M", false),
        DummyTopicObject("雙重驗證推廣專員", "12h", "609", "2019", "學術台", "雙重驗證有效提升帳號安全", "M", false),
        DummyTopicObject("憤怒的葡萄", "23h", "34", "1939", "學術台", "有冇巴打都睇過憤怒的葡萄?", "M", false),
        DummyTopicObject("whoami", "1d", "0", "0", "黑洞", "Catch me if you can", "F", false)
    )
    
    /**
     * Builds one preview row in the layout chosen by listStyle; a theme value of 42 picks the
     * light icon tint, and any other value picks the dark one.
     */
    private fun createTopicItemView(t: DummyTopicObject): View {
        val isNew = listStyle == "new"
        val isLight = Utils.usingTheme == 42
        val v = if (isNew) {
            (LayoutInflater.from(context).inflate(R.layout.item_topiclist2, null) as RelativeLayout).apply {
                layoutParams = RelativeLayout.LayoutParams(-1, -2)
            }
        } else {
            (LayoutInflater.from(context).inflate(R.layout.item_topiclist, null) as LinearLayout).apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2)
            }
        }
        v.setBackgroundColor(context!!.resources.getColor(android.R.color.transparent))
        
        if (isNew) {
            v.findViewById<ImageView>(R.id.topIndicator).apply {
                // In the new layout the indicator is changed only for hot topics; for others it
                // keeps its layout defaults.
                if (t.isHot) { setImageResource(R.drawable.ic_hot); setColorFilter(ContextCompat.getColor(context!!, R.color.theme_yellow), PorterDuff.Mode.SRC_IN); visibility = View.VISIBLE }
            }
        } else {
            // INVISIBLE rather than GONE keeps the space reserved, so rows stay aligned in the old
            // layout.
            v.findViewById<LinearLayout>(R.id.itemHot).visibility = if (!t.isHot) View.INVISIBLE else View.VISIBLE
        }
        
        val author = v.findViewById<TextView>(R.id.itemMember)
        author.text = t.userName
        // Authors of type "M" and "F" each get their own colour, and any other type falls to the
        // third.
        author.setTextColor((when (t.userType) { "M" -> 0xFF34AADC; "F" -> 0xCCCF4A4A; else -> 0xFFFBC308 }).toInt())
        v.findViewById<TextView>(R.id.itemTime).text = t.time
        v.findViewById<TextView>(R.id.itemRepliesText).text = t.replies
        v.findViewById<TextView>(R.id.itemLike).text = t.mark
        v.findViewById<TextView>(R.id.itemChannel).text = t.category
        v.findViewById<ImageView>(R.id.itemRepliesImg).setColorFilter(ContextCompat.getColor(context!!, if (isLight) R.color.light_topicIconHint else R.color.dark_topicIconHint))
        v.findViewById<ImageView>(R.id.itemLikeImg).setColorFilter(ContextCompat.getColor(context!!, if (isLight) R.color.light_topicIconHint else R.color.dark_topicIconHint))
        
        (v.findViewById<TextView>(R.id.itemChannel).parent as MaterialCardView).setCardBackgroundColor(
            Color.parseColor(if (Utils.usingTheme == 43) "#13FFFFFF" else "#0A000000")
        )
        
        v.findViewById<TextView>(R.id.itemTitle).apply {
            // Same rule as the 406 branch of the listener, so the first render and later toggles
            // agree.
            text = if (t.isSpoiler && AppSettings.getBoolean2("setting_custom_title", true)) t.spoilerProtectTitle else t.title
            textSize = fontSizes[AppSettings.getString2("setting_listfonts", "normal")]!!.toFloat()
            // Tags let the listener find these views again when a setting changes
            setTag("#TITLE")
            // A spoiler title ends up with the single tag "#TITLE,#SPOILER".
            if (t.isSpoiler) tag = tag.toString() + ",#SPOILER"
        }
        return v
    }
    
    /**
     * Items 401 to 407 are in display order after their headers, which fixes the indexes 5 and 6
     * used by the preview click listeners; 403 has no listener, so toggling it leaves the preview
     * unchanged.
     */
    private fun buildSettingItems() = arrayListOf<SettingsItem>(
        HeaderItem(21, "外觀"),
        ListPreferenceItem(401, "列表風格", "setting_list_style",
            R.array.setting_list_style_arr, R.array.setting_list_style_val, "new", listener = settingListener),
        ListPreferenceItem(402, "字體大小", "setting_listfonts",
            R.array.setting_fontsize_arr, R.array.setting_fontsize_val, "normal", listener = settingListener),
        SwitchPreference2(403, "標記觀看狀態", "setting_colornote", true),
        HeaderItem(22, "行為"),
        ListPreferenceItem(404, "點擊行為", "setting_clickaction",
            R.array.setting_listclick_arr, R.array.setting_listclick_val, "hist_first", listener = settingListener),
        ListPreferenceItem(405, "長按行為", "setting_longclickaction",
            R.array.setting_listlongclick_arr, R.array.setting_listlongclick_val, "bubble_menu", listener = settingListener),
        HeaderItem(23, "其他"),
        SwitchPreference2(406, "標題警示", "setting_custom_title", true, listener = settingListener),
        SwitchPreference2(407, "下拉更新震動回饋", "refresh_vibrate", true, listener = settingListener)
    )
    
    companion object {
        // The title is stored in the arguments bundle and read back in initViews; without it the
        // default title is used.
        fun newInstance(title: String): ListSettingsFragment {
            return ListSettingsFragment().apply {
                arguments = Bundle().apply { putString("title", title) }
            }
        }
    }
}

// endregion
