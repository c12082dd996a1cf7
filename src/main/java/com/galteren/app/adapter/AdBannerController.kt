/*
 * Feeds a RecyclerView of forum threads mixed with ad rows: getItemViewType picks the row kind,
 * and onCreateViewHolder and onBindViewHolder build and fill each row. Ad rows keep their made
 * views in adViews and any backfill choice in adObjects, both keyed by adapter position, so a
 * rebind reuses the same ad, and onItemsReloaded has to run whenever the item list is refilled.
 * Banner load failures go from the network listeners through showFallback or onAdFailed, and end
 * at the host as onAdReplaced or onAdRemoved. Direct ads handle taps through AdClickListener.
 */
package com.galteren.app.adapter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson
import com.galteren.app.AppController
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.fragment.ThreadListFragment
import com.galteren.app.fragment.WebViewFragment3
import com.galteren.app.obj.AdConfigObject
import com.galteren.app.obj.Thread
import com.galteren.app.obj.enum_.AdPosition
import com.galteren.app.obj.enum_.AdType
import com.galteren.app.obj.json.AdConfigDeliveryOptions
import com.galteren.app.openUrl
import com.galteren.app.utils.AdFactory
import com.galteren.app.utils.AppSettings

/**
 * The thread-list adapter. Thread rows are bound from the list style and font settings; ad
 * placeholder rows (thread_id -10 with an acf) get a direct ad or a banner from AdFactory, and a
 * banner that fails to load moves on to its backfill type or is removed through the listener.
 * When the primary network fails, it retries with an AdMob fallback view if one is set.
 */
class AdBannerController(
    private var context: Context,
    private val items: ArrayList<Thread>,
    private val fontSizeKey: String,
    private val isLight: Boolean,
    private val isMainCategory: Boolean,
    private val showSubCategoryHeader: Boolean,
    private val isNewStyle: Boolean,
    private val isSubCategory: Boolean,
    private val catId: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callbacks to the host; click positions are read from adapterPosition when the tap happens,
     * so they can be RecyclerView.NO_POSITION (-1) if the row is already gone.
     */
    interface Listener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View, position: Int)
        /** The placeholder at position now stands for another ad (its next backfill type). */
        fun onAdReplaced(position: Int, threadObject: Thread)
        /**
         * Called when an ad row can't be shown at all: its placeholder lacks config, the factory
         * or ad type is unknown, or no backfill is left.
         */
        fun onAdRemoved(position: Int)
    }

    /**
     * While null, clicks and ad failures are dropped without effect.
     */
    var listener: Listener? = null

    class ThreadHolder(v: View) : RecyclerView.ViewHolder(v)

    /** The ad row: a frame the ad view is put into. */
    class AdBannerHolder(v: RelativeLayout) : RecyclerView.ViewHolder(v) {
        /**
         * The constructor only takes a RelativeLayout, so the cast succeeds for every holder made
         * here.
         */
        fun getContainer(): RelativeLayout? = itemView as? RelativeLayout
    }

    companion object {
        private const val TYPE_THREAD = 0
        private const val TYPE_AD = 1
        /** setting_listfonts keys, as the list settings preview sizes its titles. */
        private val fontSizes = hashMapOf("xxlarge" to 24, "xlarge" to 22, "large" to 18, "normal" to 14, "small" to 10)

        /**
         * Ties one AdMob view to the holder and position it was bound for; the same listener also
         * watches the shared fallback view set up in showFallback.
         */
        class AdmobBannerListener(private val holder: AdBannerHolder, private val view: AdView, private val controller: AdBannerController, private val adObject: AdFactory.AdObject, private val position: Int) : AdListener() {
            override fun onAdLoaded() {
                // Clears whatever the container held so only the newly loaded banner shows; throws
                // if the holder has no container.
                // A refresh, or a load after the row was rebound to another ad, leaves the view
                // where it is.
                if (view.parent != null || holder.getContainer()?.tag !== view) return
                holder.getContainer()!!.removeAllViews()
                holder.getContainer()!!.addView(view)
                // The params object is shared by every banner, so changing it resizes them all.
                view.layoutParams = controller.getLayoutParams()
            }

            override fun onAdFailedToLoad(err: LoadAdError) {
                Utils.log("[ADS] Admob banner (" + this.adObject.adUnit + ") fail (" + err.code + "), fallback...")
                // With no fallback view, the row moves on to its next backfill type or is removed.
                if (controller.getFallbackAd() != null) {
                    controller.showFallback(holder, adObject, position)
                } else {
                    controller.onAdFailed(adObject, position)
                }
            }
        }

        /**
         * Places the AppLovin view when its first ad arrives; unlike the AdMob listener it does
         * not compare the container tag.
         */
        class MaxBannerListener(private val holder: AdBannerHolder, private val view: MaxAdView, private val isMrec: Boolean, private val position: Int, private val controller: AdBannerController, private val adObject: AdFactory.AdObject) : MaxAdViewAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                holder.getContainer()!!.removeAllViews()
                holder.getContainer()!!.addView(view)
                // Once the listener is detached, later loads or failures of this view no longer
                // reach showFallback or onAdFailed.
                view.setListener(null)
                Utils.log("[ADS] Applovin " + (if (isMrec) "mrec" else "banner") + " @" + position + " onAdLoaded...")
            }

            override fun onAdDisplayed(ad: MaxAd) {
                Utils.log("[ADS] Applovin " + (if (isMrec) "mrec" else "banner") + " @" + position + " onAdDisplayed...")
            }

            override fun onAdHidden(ad: MaxAd) {}
            override fun onAdClicked(ad: MaxAd) {}
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                Utils.log("[ADS] Applovin " + (if (isMrec) "mrec" else "banner") + " @" + position + " fail (" + error.getCode() + ')')
                // Same choice as the AdMob listener: fallback view if one is set, otherwise the
                // next backfill or removal.
                if (controller.getFallbackAd() != null) {
                    controller.showFallback(holder, adObject, position)
                } else {
                    controller.onAdFailed(adObject, position)
                }
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
            override fun onAdExpanded(ad: MaxAd) {}
            override fun onAdCollapsed(ad: MaxAd) {}
        }

        /**
         * Dispatches on direct_content.type: "img" goes through openUrl, "post" opens a pop-up
         * WebViewFragment3, and "new_page" goes to an outside app; any other type, or a null
         * target_url, does nothing.
         */
        class AdClickListener(private val config: AdConfigObject, private val controller: AdBannerController) : View.OnClickListener {
            override fun onClick(v: View) {
                when (config.meta?.direct_content?.type) {
                    "img" -> {
                        if (config.meta?.direct_content?.target_url != null) {
                            openUrl(AppController.getAppContext(), config.meta?.direct_content?.target_url)
                        }
                    }
                    "post", "new_page" -> {
                        if (config.meta?.direct_content?.target_url != null) {
                            if (config.meta?.direct_content?.type == "post") {
                                val activity = controller.getActivity()
                                // Without a MasterActivity context (see getActivity) the tap is
                                // dropped.
                                if (activity != null) {
                                    // A target with no title opens with an empty one.
                                    activity.addPopUpFragment(WebViewFragment3.create(config.meta?.direct_content?.target_url!!, config.meta?.direct_content?.title ?: ""))
                                }
                            } else {
                                try {
                                    val launchBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(config.meta?.direct_content?.target_url))
                                    launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    controller.getActivity()?.startActivity(launchBrowser)
                                } catch (e: ActivityNotFoundException) {
                                    // When no activity takes the plain ACTION_VIEW, a system
                                    // chooser titled "開啟於" is tried instead.
                                    val launchBrowser = Intent.createChooser(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(config.meta?.direct_content?.target_url)),
                                        "開啟於"
                                    )
                                    launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    controller.getActivity()?.startActivity(launchBrowser)
                                }


                            }
                        }
                    }
                    else -> {

                    }
                }
            }
        }
    }

    /**
     * Optional AdMob view tried after a primary banner fails; while it is null, failures go
     * straight to onAdFailed.
     */
    private var fallbackAd: AdView? = null
    private var bannerLayoutParams: RelativeLayout.LayoutParams
    private var screenwidth = context.resources.displayMetrics.widthPixels

    init {
        // Banner slots are the screen width by a tenth of it; on a 1080 px wide screen that is
        // 1080 × 108.
        bannerLayoutParams = RelativeLayout.LayoutParams(screenwidth, (screenwidth * 0.1f).toInt())
        fallbackAd = null
    }

    fun getLayoutParams(): RelativeLayout.LayoutParams {
        return bannerLayoutParams
    }

    fun getFallbackAd(): AdView? {
        return fallbackAd
    }

    fun getActivity(): MasterActivity? {
        // Only a MasterActivity can host the pop-up page or start the browser for a direct ad.
        return if (context is MasterActivity) context as MasterActivity else null
    }

    /**
     * One fallback view serves every failing row: each call reloads it and moves its listener to
     * the latest holder and position.
     */
    fun showFallback(holder: AdBannerHolder, adObject: AdFactory.AdObject, position: Int) {
        val fallback = fallbackAd
        if (fallback != null) {
            fallback.loadAd(AdRequest.Builder().build())
            // The copy records the fallback's unit and ADMOB_BANNER as origin type, so a further
            // failure reaches onAdFailed with those values.
            fallback.adListener = AdmobBannerListener(holder, fallback, this, adObject.copy(adUnit = fallback.adUnitId, mOriginAdType = AdType.ADMOB_BANNER), position)
        }
    }

    /** Ad views already made for a row, so a rebind shows the same ad instead of loading another. */
    private val adViews = HashMap<Int, View>()
    /** The ad a row stands for after it moved on to a backfill type. */
    private val adObjects = HashMap<Int, AdFactory.AdObject>()

    /**
     * After the list was cleared and loaded again, the ads made for the old rows no longer belong
     * to the same positions.
     */
    fun onItemsReloaded() {
        // Network views are destroyed before the maps drop them.
        adViews.values.forEach { destroyAdView(it) }
        adViews.clear()
        adObjects.clear()
    }

    /**
     * Moves the row at position on to the next backfill type of adObject, or removes it when there
     * is none.
     */
    fun onAdFailed(adObject: AdFactory.AdObject, position: Int) {
        // Destroying and forgetting the failed view makes the next bind of this position build a
        // new one.
        destroyAdView(adViews.remove(position))
        val factory = AppController.adHelper
        // A backfill counts only if the factory names a next ad and also has a creative for its
        // adTypeKey; otherwise the row is removed.
        val next = factory?.getFallbackAd(adObject)
        val creative = if (next != null && factory != null) factory.getCreatives()[next.adTypeKey] else null
        if (next != null && creative != null) {
            // Recorded before the callback, so any rebind of this position gets this ad from
            // adObjectFor.
            adObjects[position] = next
            // A new placeholder Thread is parsed from AD_PLACEHOLDER_ID and given the next ad's
            // unit and type, and the host receives it in onAdReplaced.
            val adItem = Gson().fromJson(ThreadListFragment.AD_PLACEHOLDER_ID, Thread::class.java)
            adItem.acf = AdConfigObject(next.adUnit, null, creative.ad_type, null)
            listener?.onAdReplaced(position, adItem)
        } else {
            adObjects.remove(position)
            listener?.onAdRemoved(position)
        }
    }

    /**
     * Null and direct-ad views match neither branch and are just let go.
     */
    private fun destroyAdView(view: View?) {
        when (view) {
            is MaxAdView -> view.destroy()
            is AdView -> view.destroy()
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // A -10 row without acf is bound as an ordinary thread.
        return if (item.thread_id == -10 && item.acf != null) TYPE_AD else TYPE_THREAD
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_AD) {
            val container = RelativeLayout(parent.context)
            // The height wraps the ad view, so a row with nothing in it takes no height.
            container.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return AdBannerHolder(container)
        }
        val inflater = LayoutInflater.from(parent.context)
        val v = inflater.inflate(if (isNewStyle) R.layout.item_topiclist2 else R.layout.item_topiclist, parent, false)
        val holder = ThreadHolder(v)
        // The position is read at click time, not when the holder is made, because holders are
        // rebound to other rows.
        v.setOnClickListener { view -> listener?.onItemClick(view, holder.adapterPosition) }
        v.setOnLongClickListener { view ->
            listener?.onItemLongClick(view, holder.adapterPosition)
            true
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AdBannerHolder) bindAd(holder, position) else bindThread(holder.itemView, items[position])
    }

    /** Binds a row the way the list settings preview binds its sample rows. */
    private fun bindThread(v: View, thread: Thread) {
        // The new layout tints a hot icon and removes it when not hot; the old one toggles
        // itemHot.
        if (isNewStyle) {
            v.findViewById<ImageView>(R.id.topIndicator).apply {
                if (thread.is_hot) {
                    setImageResource(R.drawable.ic_hot)
                    setColorFilter(ContextCompat.getColor(context, R.color.theme_yellow), PorterDuff.Mode.SRC_IN)
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }
        } else {
            // INVISIBLE keeps the hot mark's space, so row text does not shift between hot and
            // plain threads.
            v.findViewById<View>(R.id.itemHot).visibility = if (thread.is_hot) View.VISIBLE else View.INVISIBLE
        }

        val author = v.findViewById<TextView>(R.id.itemMember)
        author.text = thread.user_nickname
        // Three fixed ARGB colours by gender code: one for "M", one for "F", and a third for
        // anything else, null included; toInt keeps the 32 ARGB bits of the Long literals.
        author.setTextColor((when (thread.user_gender) { "M" -> 0xFF34AADC; "F" -> 0xCCCF4A4A; else -> 0xFFFBC308 }).toInt())
        // A preformatted timeString wins; otherwise the time is worked out from last_reply_time.
        v.findViewById<TextView>(R.id.itemTime).text = thread.timeString ?: Utils.calTime(thread.last_reply_time, true)
        v.findViewById<TextView>(R.id.itemRepliesText).text = thread.no_of_reply.toString()
        // Shows the net score: 12 likes and 5 dislikes show 7, and more dislikes give a negative
        // number.
        v.findViewById<TextView>(R.id.itemLike).text = (thread.like_count - thread.dislike_count).toString()

        // Lists of one sub category need no label; a category's "all" tab names the sub category
        // of each thread, and lists that mix categories name the category.
        val channel = v.findViewById<TextView>(R.id.itemChannel)
        // Order matters: in a list with isSubCategory, showSubCategoryHeader and isMainCategory
        // all false and catId 3, a thread with cat_id 5 shows its category name, and one with
        // cat_id 3 shows its sub category or nothing.
        val label = when {
            isSubCategory -> null
            showSubCategoryHeader -> thread.sub_category?.name ?: thread.category.name
            isMainCategory || thread.cat_id != catId -> thread.category.name
            else -> thread.sub_category?.name
        }
        channel.text = label ?: ""
        val card = channel.parent as? MaterialCardView
        // GONE rather than INVISIBLE, so an empty label leaves no gap in the row.
        card?.visibility = if (label.isNullOrEmpty()) View.GONE else View.VISIBLE
        // One of two translucent card fills, picked by Utils.usingTheme.
        card?.setCardBackgroundColor(Color.parseColor(if (Utils.usingTheme == 43) "#13FFFFFF" else "#0A000000"))

        val iconTint = ContextCompat.getColor(context, if (isLight) R.color.light_topicIconHint else R.color.dark_topicIconHint)
        v.findViewById<ImageView>(R.id.itemRepliesImg).setColorFilter(iconTint)
        v.findViewById<ImageView>(R.id.itemLikeImg).setColorFilter(iconTint)

        v.findViewById<TextView>(R.id.itemTitle).apply {
            text = thread.title
            // Unknown keys fall back to 14 sp, the same as "normal".
            textSize = (fontSizes[fontSizeKey] ?: 14).toFloat()
            // "標記觀看狀態": threads already read are shown in the hint colour.
            val read = thread.last_read != null && AppSettings.getBoolean2("setting_colornote", true)
            setTextColor(ContextCompat.getColor(context, when {
                read -> if (isLight) R.color.light_topicHint else R.color.dark_topicHint
                else -> if (isLight) R.color.light_topicTitle else R.color.dark_topicTitle
            }))
        }
    }

    /**
     * Clears the recycled container, then reuses a view already made for this position; only when
     * there is none does it build one for the ad type.
     */
    private fun bindAd(holder: AdBannerHolder, position: Int) {
        val container = holder.getContainer() ?: return
        container.removeAllViews()
        // Resetting the tag means a late AdMob load from this holder's earlier binding no longer
        // matches and is left out.
        container.tag = null
        val made = adViews[position]
        if (made != null) {
            (made.parent as? ViewGroup)?.removeView(made)
            // A view can have only one parent, so it is taken out of any old container first.
            container.addView(made)
            return
        }
        val acf = items[position].acf
        val factory = AppController.adHelper
        val adType = if (acf != null) AdType.byValue(acf.type) else null
        if (acf == null || factory == null || adType == null) {
            // Removed after this layout pass, not inside it.
            container.post { listener?.onAdRemoved(position) }
            return
        }
        when (adType) {
            // Direct ads need no loading and go into the container at once.
            AdType.DIRECT_AD, AdType.DIRECT_AD_NATIVE -> {
                val view = factory.createDirectAdView(context, acf, AdClickListener(acf, this))
                container.addView(view)
                adViews[position] = view
            }
            AdType.APPLOVIN_BANNER, AdType.APPLOVIN_MREC -> {
                val adObject = adObjectFor(position, acf, factory)
                val view = factory.createApplovinBanner(context, adObject, position, ArrayList())
                view.setListener(MaxBannerListener(holder, view, adType == AdType.APPLOVIN_MREC, position, this, adObject))
                // AppLovin views are only loaded here; MaxBannerListener puts them in the
                // container when the ad arrives.
                view.loadAd()
                adViews[position] = view
            }
            else -> {
                // Any other known type is built as an AdMob banner.
                val adObject = adObjectFor(position, acf, factory)
                val view = factory.createAdMobBannerWithUnit(context, adObject, acf.ad_unit, position)
                view.adListener = AdmobBannerListener(holder, view, this, adObject, position)
                adViews[position] = view
                // AdmobBannerListener checks this tag before it places the loaded banner.
                container.tag = view
            }
        }
    }

    /**
     * Picks the ad for a row: first a backfill recorded by onAdFailed, then the factory's
     * topic-list ad for the configured type, and last an AdObject built straight from acf, with an
     * empty unit if acf has none.
     */
    private fun adObjectFor(position: Int, acf: AdConfigObject, factory: AdFactory): AdFactory.AdObject =
        adObjects[position] ?: factory.getTopicListAdForType(acf.type)
        ?: AdFactory.AdObject(acf.type.toString(), AdPosition.TOPIC_LIST, acf.ad_unit ?: "", -1,
            AdConfigDeliveryOptions(-1, ArrayList()), AdType.byValue(acf.type))
}
