/*
 * Hosts a preference list in a draggable bottom panel that sits over a scrollable preview area,
 * and gives subclasses helpers to drive both. onCreateView binds the views, calls initViews,
 * themes the preview's status bar strip, then calls onViewsReady. A subclass must then call
 * setupPreferenceList to attach the adapter, colour the panel and wire the dragger's touch
 * handling. The expanded flag keeps expandPanel and collapsePanel from shifting the preview twice
 * in a row. Delayed scrolling and synthetic touch events let a preference be brought into view and
 * tapped once layout and animations have settled.
 */
package com.galteren.app.fragment.preference

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.forEach
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.adapter.PreferenceRecyclerAdapter
import com.galteren.app.views.ToolbarFragment
import com.makeramen.roundedimageview.RoundedImageView
import settings.SettingsItem

import java.lang.ref.WeakReference

/**
 * Subclasses customise it through the initViews and onViewsReady hooks and through the protected
 * helpers below.
 */
open class VisualisedSettingFragment : ToolbarFragment() {

    private lateinit var rootLayout: RelativeLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var preferenceContainer: RelativeLayout
    private lateinit var dragger: FrameLayout
    private lateinit var scrollToTopButton: RoundedImageView
    private lateinit var visualisedContainer: RelativeLayout
    private lateinit var scrollView: ScrollView

    private var adapter: PreferenceRecyclerAdapter? = null
    /**
     * True while the preview container is shifted up by expandPanel; read and reset only by
     * expandPanel and collapsePanel.
     */
    private var expanded = false
    /**
     * Set on each ACTION_UP of a drag: true when the panel snapped to the lower limit, false when
     * it snapped to the upper one.
     */
    private var bottomPinned = false
    private var preferences = ArrayList<SettingsItem>()
    /**
     * Distance from the finger's raw y to the panel's y, captured on ACTION_DOWN so the panel
     * keeps the same grip point while it is moved.
     */
    private var dragOffset = 0f
    private var pendingScrollPosition: Int = -1

    /** 是否允許 collapse panel */
    private var collapseAllowed = true

    /** 是否允許 touch panel */
    private var touchEnabled = true

    // ==========================================================================
    // Lifecycle
    // ==========================================================================

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Every lateinit view below is looked up from this inflated root; the layout must contain
        // all these ids or the lookups fail before any hook runs.
        rootLayout = inflater.inflate(R.layout.fragment_visualised_setting, container, false) as RelativeLayout
        preferenceContainer = rootLayout.findViewById(R.id.preferenceLayoutContainer)
        dragger = preferenceContainer.findViewById(R.id.dragger)
        recyclerView = rootLayout.findViewById(R.id.recyclerView)
        toolbar = rootLayout.findViewById(R.id.toolbar)
        scrollToTopButton = rootLayout.findViewById(R.id.btnScrollToTop)
        visualisedContainer = rootLayout.findViewById(R.id.visualisedLayoutContainer)
        scrollView = visualisedContainer.findViewById(R.id.visualisedLayoutScrollview)

        // Runs before the status bar theming, so a subclass must not rely on the scroll-to-top
        // click listener being set yet.
        initViews()
        applyStatusBarTheme()
        onViewsReady()

        // The root is wrapped by the ToolbarFragment base class, so the view returned is not
        // necessarily rootLayout itself.
        return wrapContentView(rootLayout)
    }

    /** 子類 hook，在 applyStatusBarTheme 前調用 */
    open fun initViews() {}

    /** 子類 hook，在 applyStatusBarTheme 後調用 */
    open fun onViewsReady() {}

    // ==========================================================================
    // Delayed smooth scroll (to a specific preference)
    // ==========================================================================

    protected fun scrollToPreferenceDelayed(preferenceId: Int) {
        // The 500 ms wait gives the RecyclerView time to lay out its items before scrollAndSelect
        // looks one up; it is posted on the calling thread's looper.
        Handler(Looper.myLooper()!!).postDelayed({ scrollAndSelect(preferenceId) }, 500)
    }

    private fun scrollAndSelect(preferenceId: Int) {
        // Returns quietly when no adapter has been set yet; indexOfId decides which position is
        // scrolled to.
        val position = adapter?.indexOfId(preferenceId) ?: return
        recyclerView.smoothScrollToPosition(position)

        // 延遲 250ms 後模擬點擊該 item
        Handler(Looper.myLooper()!!).postDelayed({
            // Runs 250 ms after the smooth scroll starts; if the item is still not bound by then,
            // dispatchClickAtPosition finds no view holder and does nothing.
            dispatchClickAtPosition(position)
        }, 250)
    }

    // ==========================================================================
    // Status bar theme
    // ==========================================================================

    private fun applyStatusBarTheme() {
        var darkStatusBarColor = ContextCompat.getColor(requireContext(), R.color.status_bar_dark)
        var darkNavigationBarColor = ContextCompat.getColor(requireContext(), R.color.navigation_bar_dark)
        var lightStatusBarColor = ContextCompat.getColor(requireContext(), R.color.status_bar_light)
        var lightNavigationBarColor = ContextCompat.getColor(requireContext(), R.color.navigation_bar_light)
        val darkText = Color.parseColor("#FFFFFF")
        val lightText = Color.parseColor("#191919")

        visualisedContainer.let { visContainer ->
            visContainer.findViewById<LinearLayout>(R.id.visualisedLayoutStatusBar)?.let { layout ->
                layout.setBackgroundColor(if (Utils.usingTheme != 43) lightStatusBarColor else darkStatusBarColor)
                layout.forEach { child ->
                    when (child) {
                        is TextView -> {
                            // The two time strings differ only by whether this fragment is a
                            // ListSettingsFragment.
                            val lastChild = this is ListSettingsFragment
                            child.text = if (lastChild) "06:09" else "06:12"
                        }
                        is ImageView -> child.setColorFilter(if (Utils.usingTheme == 43) darkText else lightText, PorterDuff.Mode.SRC_IN)
                    }
                }
            }
        }

        // The button starts hidden and only becomes visible through expandPanel when collapsing is
        // allowed.
        scrollToTopButton.run {
            visibility = View.GONE
            setOnClickListener { onScrollToTopClick(this) }
        }
    }

    private fun onScrollToTopClick(view: RoundedImageView) {
        collapsePanel()
        // The 150 ms delay lets the collapse animation begin before the preview scrolls back to
        // the top.
        Handler().postDelayed({ scrollToTopAfterDelay() }, 150)
    }

    private fun scrollToTopAfterDelay() {
        scrollToY(0)
    }

    private fun scrollToBottomNow() {
        scrollView.fullScroll(View.FOCUS_DOWN)
    }

    private fun scrollToTopNow() {
        scrollView.fullScroll(View.FOCUS_UP)
    }

    // ==========================================================================
    // Panel drag & expand/collapse
    // ==========================================================================

    private fun onPanelTouch(panel: RelativeLayout, v: View, event: MotionEvent): Boolean {
        if (!touchEnabled) return false

        // Highest position the panel may reach: its top edge when it is fully shown, e.g. root
        // 2000 px and panel 800 px gives 1200.
        val MIN_Y = rootLayout.height - preferenceContainer.height
        // Lowest position, where only the dragger stays visible: with a 60 px dragger and a 2000
        // px root this is 1940.
        val MAX_Y = rootLayout.height - dragger.height

        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                Utils.log("ACTION DOWN")
                // Example: panel at y 1200 touched at raw y 1250 gives an offset of -50, so a move
                // to raw y 1400 places the panel at 1350.
                dragOffset = panel.y - event.rawY
                true
            }
            MotionEvent.ACTION_MOVE -> {
                val newY = event.rawY + dragOffset
                // Moves outside the limits are ignored rather than clamped, so the panel stays
                // where the last in-range move left it.
                if (newY >= MIN_Y && newY < MAX_Y)
                    panel.y = newY
                true
            }
            MotionEvent.ACTION_UP -> {
                // With MIN_Y 1200 and an 800 px panel the threshold is 1600: releasing at 1500
                // snaps up to 1200, releasing at 1700 snaps down to 1940.
                if (panel.y <= MIN_Y + panel.height / 2) {
                    panel.animate().y(MIN_Y.toFloat()).setDuration(300).start()
                    bottomPinned = false
                } else {
                    panel.animate().y(MAX_Y.toFloat()).setDuration(300).start()
                    // Snapping to the bottom also collapses the preview, which does nothing when
                    // collapsing is disallowed.
                    collapsePanel()
                    bottomPinned = true
                }
                true
            }
            else -> true
        }
    }

    protected fun expandPanel() {
        if (!expanded) {
            // Lifts the preview by the panel height less 36 px, e.g. an 800 px panel moves it up
            // by 764; collapsePanel applies the same amount in reverse.
            visualisedContainer.animate().yBy(-(preferenceContainer.height - 36f)).start()
            scrollView.post { scrollToBottomNow() }
            expanded = true
            if (collapseAllowed) scrollToTopButton.visibility = View.VISIBLE
        }
    }

    protected fun collapsePanel() {
        // When collapsing is disallowed the expanded flag stays set, so a later expandPanel call
        // will not shift the preview again.
        if (!collapseAllowed) return
        if (expanded) {
            visualisedContainer.animate().yBy(preferenceContainer.height - 36f).start()
            scrollView.post { scrollToTopNow() }
            expanded = false
            scrollToTopButton.visibility = View.GONE
        }
    }

    protected fun setCollapseAllowed(allowed: Boolean) {
        collapseAllowed = allowed
    }

    protected fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    protected fun setEmbeddedView(embedView: View) {
        visualisedContainer?.let { vc ->
            val container = vc.findViewById<FrameLayout>(R.id.visualisedLayoutContentContainer)
            if (container != null) {
                container.removeAllViews()
                container.addView(embedView)
            }
        }
    }

    /**
     * Reports where the last drag released the panel, not whether the preview is expanded.
     */
    protected fun getBottomPinned(): Boolean = bottomPinned

    // ==========================================================================
    // Click dispatch helpers
    // ==========================================================================

    /**
     * 模擬 tap 指定 position 的 item；collapse 為 true 時以 ACTION_UP 結束，否則以 ACTION_CANCEL 結束。
     */
    protected fun dispatchClickAtPosition(position: Int, collapse: Boolean = false) {
        // Returns silently for positions whose item is not currently bound, such as ones scrolled
        // off screen.
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(position) ?: return
        val itemView = viewHolder.itemView ?: return
        val downTime = SystemClock.uptimeMillis()

        itemView.dispatchTouchEvent(MotionEvent.obtain(
            downTime, downTime,
            MotionEvent.ACTION_DOWN,
            itemView.width / 2f,
            itemView.height / 2f,
            0
        ))
        // The end event follows 200 ms later, so the item sees a press of that length before
        // ACTION_UP performs the click or ACTION_CANCEL abandons it.
        Handler(Looper.myLooper()!!).postDelayed({
            sendTouchEnd(downTime, collapse, itemView)
        }, 200)
    }

    private fun sendTouchEnd(downTime: Long, collapse: Boolean, view: View) {
        // The event timestamps are derived from the down time rather than read from the clock, so
        // they do not match the 200 ms real delay.
        val upTime = downTime + 500
        view.dispatchTouchEvent(MotionEvent.obtain(
            upTime, upTime,
            if (collapse) MotionEvent.ACTION_UP else MotionEvent.ACTION_CANCEL,
            view.width / 2f,
            view.height / 2f,
            0
        ))
    }

    // ==========================================================================
    // Tag-based view finder
    // ==========================================================================

    protected fun findTaggedViews(elementTag: String): List<WeakReference<View>> {
        // The list is filled by walking the whole preview container; references are weak so
        // holding the result does not keep the views alive.
        val result = ArrayList<WeakReference<View>>()
        collectTaggedViews(visualisedContainer, elementTag, result)
        return result
    }

    private fun collectTaggedViews(view: ViewGroup, elementTag: String, list: ArrayList<WeakReference<View>>) {
        view.forEach {
            // ViewGroups are only searched, never matched themselves; a leaf matches when its
            // tag's string form contains elementTag, so "title" matches a tag of "subtitle".
            if (it is ViewGroup) collectTaggedViews(it, elementTag, list)
            else if (it?.tag != null && "$elementTag" in "${it.tag}") list.add(WeakReference(it))
        }
    }

    // ==========================================================================
    // RecyclerView adapter helpers
    // ==========================================================================

    protected fun setupPreferenceList(toolbarTitle: String, preferenceList: ArrayList<SettingsItem>) {
        // Must run after onCreateView, because it uses the toolbar, recycler view and panel views
        // bound there.
        setupToolbar(toolbar!!)
        setToolbarTitle(toolbarTitle)
        // The adapter is given this same list instance, so replacePreferences can mutate it in
        // place and the adapter sees the change.
        preferences = preferenceList
        adapter = PreferenceRecyclerAdapter(requireContext(), preferences)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        preferenceContainer?.run {
            setBackgroundColor(when (Utils.usingTheme) {
                42   -> Color.parseColor("#F9F9F9")
                43   -> Color.parseColor("#1F1F1F")
                else -> Color.parseColor("#1F1F1F")
            })
        }
        dragger?.run {
            setBackgroundColor(when (Utils.usingTheme) {
                42   -> Color.parseColor("#E0E0E0")
                43   -> Color.parseColor("#191919")
                else -> Color.parseColor("#191919")
            })
        }

        // Only the dragger strip starts drags; the touch handler moves the whole preference panel.
        preferenceContainer?.let { panel ->
            dragger?.setOnTouchListener { v, event -> onPanelTouch(panel, v, event) }
        }

        // 從 Arguments 讀取 scroll 目標
        arguments?.let { args ->
            if (args.containsKey("scrollToPreferenceId")) {
                // The argument is read on every setupPreferenceList call, so calling it twice
                // schedules the scroll and tap twice.
                scrollToPreferenceDelayed(requireArguments().getInt("scrollToPreferenceId"))
            }
        }
    }

    protected fun replacePreferences(preferenceList: ArrayList<SettingsItem>) {
        // Clearing and refilling rather than reassigning keeps the list the adapter holds in step
        // with this field.
        preferences.clear()
        preferences.addAll(preferenceList)
        adapter?.notifyDataSetChanged()
    }

    protected fun scrollToPosition(position: Int) {
        recyclerView.smoothScrollToPosition(position)
    }

    protected fun scrollToY(y: Int) {
        scrollView.smoothScrollTo(0, y)
    }
}
