/*
 * Shows a list of images in a full-screen pager with a header bar and details panel that fade in
 * and out on tap. newInstance packs the images, start position and thread data into arguments, and
 * onCreateView copies them into companion-level state shared by every instance, fills the
 * SlideshowAdapter and wires the buttons. After a 500 ms delay the window's system bars are
 * restyled and the start page is shown; each page change then goes through updatePage, which
 * refreshes the counter and rebinds the launch button. Leaving actions are sent to the caller as
 * fragment results under "SlideShowFragment", and onDestroyView restores the system bars and
 * destroys the adapter.
 */
package com.galteren.app.fragment

import android.animation.Animator
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.setFragmentResult
import androidx.viewpager.widget.ViewPager
import app.databinding.FragmentGalleryBinding
import com.galteren.app.AppController
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.adapter.SlideshowAdapter
import com.galteren.app.clearMatches
import com.galteren.app.getTimeOffsetSeconds
import com.galteren.app.getVideoId
import com.galteren.app.openReverseImageSearch
import com.galteren.app.obj.Image
import com.galteren.app.utils.AnalyticsTracker
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.ImageShareHelper
import com.galteren.app.views.ToolbarFragment

/**
 * Implements SlideshowCallback so the adapter can report taps on a page back here through onTap.
 */
class GalleryFragment : ToolbarFragment(), SlideshowAdapter.SlideshowCallback {
    /**
     * Index of the shown image; onReportClicked, onSaveClicked and onOpenLinkClicked all index
     * images with it, so it must stay inside the list's range.
     */
    private var currentPosition = 0
    private lateinit var mGalleryPagerAdapter: SlideshowAdapter
    private lateinit var viewpager: ViewPager
    private lateinit var details: LinearLayout
    private lateinit var headerBar: RelativeLayout
    private lateinit var lbl_count: TextView
    private lateinit var btn_launch: ImageView
    private lateinit var binding: FragmentGalleryBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a MasterActivity, because the cast throws for any other activity.
        setMasterActivity(activity as MasterActivity)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentGalleryBinding.inflate(inflater)
        viewpager = binding.viewpager
        details = binding.details
        headerBar = binding.headerBar
        lbl_count = binding.lblCount
        btn_launch = binding.btnLaunch
        // With the "bed" theme a full-size translucent black view is appended to baseview, after
        // its existing children.
        if (AppSettings.themeName == "bed") {
            val baseview = binding.baseview
            val v = View(activity)
            // translucent black overlay
            v.setBackgroundColor(0xAA000000.toInt())
            v.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            baseview.addView(v)
        }
        // Arguments are required here, so the fragment must be built through newInstance.
        currentPosition = arguments!!.getInt("position")
        // These three writes go to companion fields, so they replace the values seen by any other
        // GalleryFragment instance.
        threadId = arguments!!.getInt("threadId")
        threadTitle = arguments!!.getString("threadTitle") ?: ""
        isFromGallery = arguments!!.getBoolean("fromGallery")
        mGalleryPagerAdapter =
            SlideshowAdapter(masterActivity!!, this)
        binding.viewpager.adapter = mGalleryPagerAdapter
        binding.viewpager.addOnPageChangeListener(pageChangeListener)
        // The shared images list is replaced rather than appended to; if the "images" key is
        // absent, the list from an earlier instance stays in place.
        val b = arguments
        if (b != null) {
            val imgs = b.getParcelableArrayList<Image>("images")
            if (imgs != null) {
                images.clear()
                images.addAll(imgs)
                mGalleryPagerAdapter.addImages(images)
            }
        }
        binding.btnReport.setOnClickListener(OnClickListener { v -> onReportClicked(v) })
        binding.btnSave.setColorFilter(Color.parseColor("#FFFFFF"))
        binding.btnSave.setOnClickListener(OnClickListener { v -> onSaveClicked(v) })
        binding.btnBack.setOnClickListener(OnClickListener { v -> onBackClicked(v) })
        binding.btnOpenLink.setOnClickListener(OnClickListener { v -> onOpenLinkClicked(v) })
        binding.btnSlideShow.setOnClickListener(OnClickListener { v ->
            onSlideShowButtonClicked(
                v
            )
        })
        TooltipCompat.setTooltipText(binding.btnSlideShow, "圖片模式")
        TooltipCompat.setTooltipText(binding.btnSave, "圖片選單")
        TooltipCompat.setTooltipText(binding.btnLaunch, "前往回覆")
        // Going full screen is delayed by 500 ms, and the start page is only applied inside
        // enterFullscreen, so the pager sits on item 0 until then.
        binding.root.postDelayed({ enterFullscreen() }, 500)
        return binding.root
    }

    override fun onDestroyView() {
        // System bars are raised again only when the gallery was not opened with fromGallery set.
        if (!isFromGallery) {
            Utils.riseSystemBar(activity!!)
        }
        if (AppSettings.isCustomBgEnabled) {
            masterActivity?.applyTranslucentSystemBar()
        }
        // The adapter is destroyed before super.onDestroyView while its views still exist.
        mGalleryPagerAdapter.destroy()
        super.onDestroyView()
    }

    private fun enterFullscreen() {
        val act = activity
        if (act != null) {
            Utils.dimSystemBar(act)
            val window = act.window
            if (window != null) {
                // Clearing these flags and setting decor-fits-system-windows lets the window draw
                // its own bar backgrounds, which the colors set below need.
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                WindowCompat.setDecorFitsSystemWindows(window, true)
                masterActivity?.applySystemBarLayout()
                // On API 30 and up with theme 42, light appearance is turned off so bar icons are
                // drawn light against the dark bar color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Utils.usingTheme == 42) {
                    val decorView = masterActivity!!.findViewById<View>(android.R.id.content) as ViewGroup
                    val wic = WindowInsetsControllerCompat(window, decorView)
                    wic.setAppearanceLightStatusBars(false)
                    wic.setAppearanceLightNavigationBars(false)
                }
                window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.status_bar_dark)
                // The navigation bar color is set only on API 26 and up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.navigationBarColor = ContextCompat.getColor(requireContext(), R.color.status_bar_dark)
                }
            }
        }
        showPage(currentPosition)
    }

    private fun showPage(pos: Int) {
        // updatePage is also called directly, because onPageSelected may not fire when the pager
        // is already on that item, for example position 0 on first show.
        viewpager.setCurrentItem(pos, false)
        updatePage(currentPosition)
    }

    /**
     * Chooses by exact alpha: 1 fades out, 0 fades in, and a tap while a fade is still running
     * leaves the state unchanged.
     */
    private fun toggleHeaderVisibility() {
        if (headerBar.alpha == 1.0f) {
            details.animate()
                .alpha(0.0f)
                .setDuration(200)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()
            headerBar.animate()
                .alpha(0.0f)
                .setDuration(200)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    // Views become INVISIBLE only after the 200 ms fade ends; system bars are
                    // hidden too unless the app-wide fullscreen setting already manages them.
                    override fun onAnimationEnd(animation: Animator) {
                        headerBar.visibility = View.INVISIBLE
                        details.visibility = View.INVISIBLE
                        val act = activity
                        if (act != null && act.window != null && !AppSettings.isFullscreen) {
                            WindowInsetsControllerCompat(
                                act.window,
                                act.window.decorView
                            ).hide(WindowInsetsCompat.Type.systemBars())
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .start()
        } else if (headerBar.alpha == 0.0f) {
            details.animate()
                .alpha(1.0f)
                .setDuration(200)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()
            headerBar.animate()
                .alpha(1.0f)
                .setDuration(200)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setListener(object : Animator.AnimatorListener {
                    // Visibility is restored at the start so the 200 ms fade-in can be seen, and
                    // system bars are shown again under the same fullscreen check.
                    override fun onAnimationStart(animation: Animator) {
                        headerBar.visibility = View.VISIBLE
                        details.visibility = View.VISIBLE
                        val act = activity
                        if (act != null && act.window != null && !AppSettings.isFullscreen) {
                            WindowInsetsControllerCompat(
                                act.window,
                                act.window.decorView
                            ).show(WindowInsetsCompat.Type.systemBars())
                        }
                    }

                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .start()
        }
    }

    /**
     * Called by the adapter when a page is tapped.
     */
    override fun onTap() {
        toggleHeaderVisibility()
    }

    private val pageChangeListener: ViewPager.OnPageChangeListener =
        object : ViewPager.OnPageChangeListener {
            // Only the selected page matters here; scroll callbacks are left empty.
            override fun onPageSelected(position: Int) {
                updatePage(position)
            }

            override fun onPageScrolled(
                arg0: Int,
                arg1: Float,
                arg2: Int
            ) {
            }

            override fun onPageScrollStateChanged(arg0: Int) {}
        }

    private fun updatePage(position: Int) {
        // With no images the counter and launch button are left untouched and currentPosition
        // keeps its old value.
        if (images.isEmpty()) return
        currentPosition = position
        // The counter is 1-based, so position 2 of 5 images shows "3 / 5".
        lbl_count.text = "${position + 1} / ${images.size}"
        val currentId = images[position].post_id
        val currentPage = images[position].page
        // The listener is rebound on every page change so it captures the post id and page of the
        // image shown at that moment.
        btn_launch.setOnClickListener {
            doLaunchClick(currentId, currentPage)
        }
        AppController.recentList.logSlideShow(threadTitle, threadId, position)
    }

    /**
     * Sends a result with an action code, the post id and the page, so the fragment listening on
     * "SlideShowFragment" can jump to that post; the jump is logged first.
     */
    private fun doLaunchClick(postId: String, page: Int) {
        val b = Bundle()
        b.putInt("action", 27017)
        b.putString("post_id", postId)
        b.putInt("page", page)
        AppController.recentList.logJumpToPost(
            AnalyticsTracker.ClickOrigin.GallerySlideShow,
            threadTitle,
            threadId,
            page
        )
        setFragmentResult("SlideShowFragment", b)
    }

    /**
     * Opens a report dialog for the current image, passing the thread id, post id, page and image
     * URL with isImage set.
     */
    private fun onReportClicked(view: View) {
        val report = ReportFragment()
        val bundle = Bundle()
        bundle.putInt("thread_id", threadId)
        bundle.putString("post_id", images[currentPosition].post_id)
        bundle.putInt("page", images[currentPosition].page)
        bundle.putString("imgUrl", images[currentPosition].url)
        bundle.putBoolean("isImage", true)
        report.arguments = bundle
        report.show(parentFragmentManager, "ReportFragment")
    }

    private fun onSaveClicked(view: View) {
        // The thread title goes through clearMatches before it is passed to the image menu.
        ImageShareHelper.showImageMenu(
            masterActivity!!, images[currentPosition].url,
            threadId, threadTitle.clearMatches()
        )
    }

    private fun onBackClicked(view: View) {
        masterActivity?.onBackPressed()
    }

    private fun onOpenLinkClicked(view: View) {
        val url = images[currentPosition].url
        val uri = Uri.parse(url)
        // The URL must have a host (the !! asserts it). Matching is by substring, so hosts such as
        // "m.youtube.com" also count as YouTube.
        if (uri.host!!.contains("youtube.com") || uri.host!!.contains("youtu.be")) {
            // YouTube links are searched by the video's thumbnail
            val id = getVideoId(uri)
            getTimeOffsetSeconds(uri)
            // If no video id is found, the search falls back to the original link.
            if (id != "") {
                context?.openReverseImageSearch(
                    "https://img.youtube.com/vi/" + id + "/hqdefault.jpg",
                    masterActivity
                )
            } else {
                context?.openReverseImageSearch(url, masterActivity)
            }
        } else {
            context?.openReverseImageSearch(url, masterActivity)
        }
    }

    /**
     * Sends a result that carries only an action code, and no post data, to the
     * "SlideShowFragment" listener.
     */
    private fun onSlideShowButtonClicked(view: View) {
        val b = Bundle()
        b.putInt("action", 27018)
        setFragmentResult("SlideShowFragment", b)
    }

    companion object {
        /**
         * These fields are static. They outlive each fragment and are shared by all instances, and
         * onCreateView overwrites them from the newest arguments.
         */
        private var isFromGallery = false
        private val images = ArrayList<Image>()
        private var threadId = -1
        private var threadTitle = ""

        /**
         * Only fills the arguments bundle; the state is read later in onCreateView. fromGallery
         * defaults to false, which makes onDestroyView raise the system bar.
         */
        fun newInstance(
            images: ArrayList<Image>,
            position: Int,
            threadTitle: String,
            id: Int,
            fromGallery: Boolean = false
        ): GalleryFragment {
            val f = GalleryFragment()
            val args = Bundle()
            args.putParcelableArrayList("images", images)
            args.putInt("position", position)
            args.putBoolean("fromGallery", fromGallery)
            args.putInt("threadId", id)
            args.putString("threadTitle", threadTitle)
            f.arguments = args
            return f
        }
    }
}
