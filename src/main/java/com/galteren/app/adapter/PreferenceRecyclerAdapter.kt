/*
 * Shows a list of settings entries in a RecyclerView, building every row's views in code and
 * filling them from the item at that position. getItemViewType turns each item's class into an
 * integer code. onCreateViewHolder turns that code back into a LinearLayout of tagged child views
 * wrapped in that item class's own holder. onBindViewHolder picks a branch by the holder's class,
 * casts the item at the same position to the matching item class and hands its text, colours and
 * listener to the holder. The three methods must stay in step: a code with no case in
 * onCreateViewHolder throws, and a branch whose cast does not match the item class fails at bind
 * time.
 */
package com.galteren.app.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.floatDpToPx
import com.galteren.app.utils.AppSettings
import settings.BrowserPreference
import settings.CategoryChoiceItem
import settings.HeaderItem
import settings.IconBadgeItem
import settings.ListPreferenceItem
import settings.MapChoiceItem
import settings.AltMapChoiceItem
import settings.SettingsItem
import settings.SliderPreference
import settings.SwitchPreference2
import settings.TextItem
import settings.TitleSummaryItem

/**
 * Rows are read from preferences on every count, type and bind call, so after the list changes the
 * caller has to notify the adapter before RecyclerView asks for rows again.
 */
class PreferenceRecyclerAdapter(private val context: Context, private val preferences: ArrayList<SettingsItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The theme is read once here, and the three colours below are fixed from it for the adapter's
     * lifetime; a theme change needs a new adapter to recolour rows.
     */
    private val theme = Utils.getUsingTheme()
    // 42 is the light theme
    private val iconTint = if (theme == 42) context.resources.getColor(R.color.nav_drawer_icon_tint_light) else context.resources.getColor(R.color.nav_drawer_icon_tint)
    /**
     * Only title views use this colour; summaries on list, browser and map rows are always gray,
     * not theme-dependent.
     */
    private val titleColor = if (theme == 42) Color.BLACK else Color.WHITE
    /**
     * Applied only to TitleSummaryItem summaries.
     */
    private val summaryColor = if (theme == 42) Color.parseColor("#424242") else Color.parseColor("#D1D1D1")

    /**
     * Linear scan that returns the position of the first item with this id, so with duplicate ids
     * later ones are never found; -1 means no match, including for an empty list.
     */
    fun indexOfId(id: Int): Int {
        var i = 0
        for (preference in preferences) {
            if (preference.id == id)
                return i
            i++
        }
        return -1
    }

    override fun getItemCount(): Int {
        return preferences.size
    }

    /**
     * The `is` checks run top to bottom and the first match wins, so if one item class extends
     * another, the subclass check has to come first or its rows get the parent's code. Each code
     * returned here must have a case in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        // Any item class not listed falls to -1, which onCreateViewHolder rejects by throwing.
        return when(preferences[position]) {
            is HeaderItem -> 256
            is IconBadgeItem -> 10
            is SwitchPreference2 -> 11
            is ListPreferenceItem -> 12
            is CategoryChoiceItem -> 13
            is TextItem -> 14
            is SliderPreference -> 15
            is BrowserPreference -> 28
            is MapChoiceItem -> 44
            is AltMapChoiceItem -> 60
            is TitleSummaryItem -> 0
            else -> -1
        }
    }

    /**
     * The holder's class was fixed by getItemViewType for this same position, which is what makes
     * each cast below match. Holders are recycled, so each branch has to set every view property
     * it touches instead of relying on its defaults.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A null listener means the holder is not bound in the title, icon, list, browser, map and
        // category branches. The switch, text and slider branches still pass it through.
        val id = preferences[position].id
        val listener = preferences[position].listener
        if (holder is HeaderItem.HeaderViewHolder) {
            holder.headerView.text = (preferences[position] as HeaderItem).title
        } else if (holder is TitleSummaryItem.TitleSummaryViewHolder) {
            holder.titleView.setTextColor(titleColor)
            holder.titleView.text = (preferences[position] as TitleSummaryItem).title
            // Reset to the no-summary layout first, with the summary hidden and a 16dp bottom pad.
            // A recycled holder that last showed a summary would otherwise keep it.
            holder.summaryView.visibility = View.GONE
            holder.titleView.setPadding(floatDpToPx(context, 16f), floatDpToPx(context, 16f), floatDpToPx(context, 8f), floatDpToPx(context, 16f))
            if ((preferences[position] as TitleSummaryItem).summary != null) {
                holder.summaryView.text = (preferences[position] as TitleSummaryItem).summary
                holder.summaryView.setTextColor(summaryColor)
                holder.summaryView.visibility = View.VISIBLE
                // With a summary under the title, the title drops its bottom padding to 0 so the
                // two read as one block; the summary's own padding is left as the holder set it.
                holder.titleView.setPadding(floatDpToPx(context, 16f), floatDpToPx(context, 16f), floatDpToPx(context, 8f), 0)
            }
            if (listener != null)
                holder.bind(id, listener)
        } else if (holder is IconBadgeItem.IconBadgeViewHolder) {
            holder.titleView.setTextColor(titleColor)
            holder.titleView.text = (preferences[position] as IconBadgeItem).title
            holder.iconView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN)
            holder.iconView.setImageResource((preferences[position] as IconBadgeItem).iconRes)
            // The badge view is nullable in the holder, so when it is absent this line does
            // nothing and only the title and icon are set.
            holder.badgeView?.visibility = if ((preferences[position] as IconBadgeItem).showBadge) View.VISIBLE else View.GONE
            if (listener != null)
                holder.bind(id, listener)
        } else if (holder is SwitchPreference2.SwitchPreferenceViewHolder) {
            holder.titleView.setTextColor(titleColor)
            holder.titleView.text = (preferences[position] as SwitchPreference2).title
            // The item's defaultIndex is used as a drawable resource id for the icon, with -1
            // meaning no icon and the icon view collapsed.
            val iconRes = (preferences[position] as SwitchPreference2).defaultIndex
            val key = (preferences[position] as SwitchPreference2).preferenceKey
            if (iconRes != -1) {
                holder.iconView.visibility = View.VISIBLE
                holder.iconView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN)
                holder.iconView.setImageResource(iconRes!!)
            } else holder.iconView.visibility = View.GONE
            // Bound whether or not a listener is set; the holder gets the key, default,
            // forceNotify flag and dependency keys to manage the switch state itself.
            holder.bind(id, key, listener, (preferences[position] as SwitchPreference2).defaultValue, (preferences[position] as SwitchPreference2).forceNotify, (preferences[position] as SwitchPreference2).dependencyKeys)
        } else if (holder is ListPreferenceItem.ListPreferenceViewHolder) {
            holder.titleView.setTextColor(titleColor)
            val listRes = preferences[position] as ListPreferenceItem
            val arrayRes = listRes.entriesRes
            val valueRes = listRes.valuesRes
            // Reads the stored value for this key, falling back to the item's default, and shows
            // the entry label that matches it.
            val summary = AppSettings.getString(listRes.preferenceKey, listRes.defaultValue)
            val items = context.resources.getStringArray(arrayRes)
            // entriesRes and valuesRes are paired by index, so the entries array must be at least
            // as long as the values array. For values ["a","b"] and entries ["Low","High"], a
            // stored "b" gives index 1 and the summary "High".
            val values = context.resources.getStringArray(valueRes)
            holder.titleView.text = listRes.title
            holder.summaryView.setTextColor(Color.GRAY)
            // A fixed summary on the item takes priority over the label looked up from the stored
            // value.
            if (listRes.summary != null)
                holder.summaryView.text = listRes.summary
            else {
                val entryIndex = values.indexOf(summary)
                if (entryIndex != -1)
                    holder.summaryView.text = items[entryIndex]
                else
                    holder.summaryView.text = ""
            }
            if (listener != null)
                holder.bind(id, context, listRes.title, listRes.preferenceKey, arrayRes, valueRes, summary, listener)
        } else if (holder is BrowserPreference.BrowserPreferenceViewHolder) {
            holder.titleView.setTextColor(titleColor)
            val listRes = preferences[position] as BrowserPreference
            holder.titleView.text = listRes.title
            holder.summaryView.setTextColor(Color.GRAY)
            // The browser, map and alternative map branches all display getValue() as the summary
            // and blank it when it is null, so a recycled row never keeps an old value.
            if (listRes.getValue() != null)
                holder.summaryView.text = listRes.getValue()
            else
                holder.summaryView.text = ""
            if (listener != null)
                holder.bind(id, context, listRes.title, listRes.preferenceKey, listener)
        } else if (holder is MapChoiceItem.MapChoiceHolder) {
            holder.titleView.setTextColor(titleColor)
            val listRes = preferences[position] as MapChoiceItem
            holder.titleView.text = listRes.title
            holder.summaryView.setTextColor(Color.GRAY)
            if (listRes.getValue() != null)
                holder.summaryView.text = listRes.getValue()
            else
                holder.summaryView.text = ""
            if (listener != null)
                holder.bind(id, context, listRes.title, listRes.preferenceKey, listener)
        } else if (holder is AltMapChoiceItem.AltMapChoiceHolder) {
            holder.titleView.setTextColor(titleColor)
            val listRes = preferences[position] as AltMapChoiceItem
            holder.titleView.text = listRes.title
            holder.summaryView.setTextColor(Color.GRAY)
            if (listRes.getValue() != null)
                holder.summaryView.text = listRes.getValue()
            else
                holder.summaryView.text = ""
            if (listener != null)
                holder.bind(id, context, listRes.title, listRes.preferenceKey, listener)
        } else if (holder is CategoryChoiceItem.CategoryChoiceHolder) {
            holder.titleView.setTextColor(titleColor)
            val listRes = preferences[position] as CategoryChoiceItem
            holder.titleView.text = listRes.title
            if (listener != null)
                // Category rows show a title only; whatever they open is left to the holder and
                // listener.
                holder.bind(id, context, listRes.title, listRes.preferenceKey, listener)
        } else if (holder is TextItem.TextItemHolder) {
            holder.textView.setTextColor(Color.GRAY)
            val textItem = preferences[position] as TextItem
            holder.textView.text = textItem.text
            // Bound even with a null listener, so the holder has to accept one.
            holder.bind(id, listener)
        } else if (holder is SliderPreference.SliderViewHolder) {
            // The slider branch sets no theme colours; the key, default and min/max range all go
            // to the holder, which draws its own indicator text.
            val sliderItem = preferences[position] as SliderPreference
            holder.bind(id, sliderItem.preferenceKey, sliderItem.listener, sliderItem.defaultValue, sliderItem.minValue, sliderItem.maxValue)
        }
    }

    /**
     * Each case adds its child views in a fixed order and gives each a string tag before passing
     * the container to the holder. Changing a tag or that order changes what the holder receives.
     * The containers are plain LinearLayouts, which are horizontal by default, so title and
     * summary sit side by side unless the holder changes that.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            0 -> {
                val titleView = TextView(context)
                titleView.tag = "TITLE"
                val summaryView = TextView(context)
                summaryView.tag = "SUMMARY"
                val titleSummaryContainer = LinearLayout(context)
                titleSummaryContainer.addView(titleView)
                titleSummaryContainer.addView(summaryView)
                TitleSummaryItem.TitleSummaryViewHolder(titleSummaryContainer)
            }
            // Header rows are a bare TextView with no container or tag.
            256 -> {
                val titleView = TextView(context)
                HeaderItem.HeaderViewHolder(titleView)
            }
            10 -> {
                val titleView = TextView(context)
                titleView.tag = "TITLE"
                val iconView = ImageView(context)
                iconView.tag = "ICON"
                val badgeView = TextView(context)
                badgeView.tag = "BADGE"
                val badgeSummaryContainer = LinearLayout(context)
                badgeSummaryContainer.addView(iconView)
                badgeSummaryContainer.addView(titleView)
                badgeSummaryContainer.addView(badgeView)
                IconBadgeItem.IconBadgeViewHolder(badgeSummaryContainer)
            }
            11 -> {
                val titleView = TextView(context)
                titleView.tag = "TITLE"
                val iconView = ImageView(context)
                iconView.tag = "ICON"
                val switchView = Switch(context)
                switchView.tag = "SWITCH"
                val titleSwitchContainer = LinearLayout(context)
                titleSwitchContainer.addView(iconView)
                titleSwitchContainer.addView(titleView)
                titleSwitchContainer.addView(switchView)
                SwitchPreference2.SwitchPreferenceViewHolder(titleSwitchContainer)
            }
            12 -> {
                val titleView = TextView(context)
                titleView.tag = "TITLE"
                val summaryView = TextView(context)
                summaryView.tag = "SUMMARY"
                val titleSummaryContainer = LinearLayout(context)
                titleSummaryContainer.addView(titleView)
                titleSummaryContainer.addView(summaryView)
                ListPreferenceItem.ListPreferenceViewHolder(titleSummaryContainer)
            }
            13 -> {
                val titleView = TextView(context)
                titleView.tag = "TITLE"
                val titleContainer = LinearLayout(context)
                titleContainer.addView(titleView)
                CategoryChoiceItem.CategoryChoiceHolder(titleContainer)
            }
            28 -> {
                val titleView = TextView(context)
                titleView.tag = "TITLE"
                val titleContainer = LinearLayout(context)
                val summaryView = TextView(context)
                summaryView.tag = "SUMMARY"
                titleContainer.addView(titleView)
                titleContainer.addView(summaryView)
                BrowserPreference.BrowserPreferenceViewHolder(titleContainer)
            }
            44 -> {
                val titleView = TextView(context)
                titleView.tag = "TITLE"
                val titleContainer = LinearLayout(context)
                val summaryView = TextView(context)
                summaryView.tag = "SUMMARY"
                titleContainer.addView(titleView)
                titleContainer.addView(summaryView)
                MapChoiceItem.MapChoiceHolder(titleContainer)
            }
            60 -> {
                val titleView = TextView(context)
                titleView.tag = "TITLE"
                val titleContainer = LinearLayout(context)
                val summaryView = TextView(context)
                summaryView.tag = "SUMMARY"
                titleContainer.addView(titleView)
                titleContainer.addView(summaryView)
                AltMapChoiceItem.AltMapChoiceHolder(titleContainer)
            }
            14 -> {
                val textView = TextView(context)
                textView.tag = "TEXT"
                val textContainer = LinearLayout(context)
                textContainer.addView(textView)
                TextItem.TextItemHolder(textContainer)
            }
            // The indicator is added before the seek bar, so it sits to its left.
            15 -> {
                val sliderView = SeekBar(context)
                sliderView.tag = "SLIDER"
                val indicatorView = TextView(context)
                indicatorView.tag = "INDICATOR"
                val sliderContainer = LinearLayout(context)
                sliderContainer.addView(indicatorView)
                sliderContainer.addView(sliderView)
                SliderPreference.SliderViewHolder(sliderContainer)
            }
            else -> {
                // Reached for the -1 that getItemViewType returns for unlisted item classes, so
                // such an item crashes when its row is first created instead of being skipped.
                throw Exception("PREFERENCE TYPE NOT SET @ (PreferenceRecyclerAdapter.kt:119)")
            }
        }
    }

    companion object
}
