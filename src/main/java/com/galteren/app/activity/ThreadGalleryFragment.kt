/*
 * Shows a thread's images as a grid, opens a viewer on tap, and lets the user long-press to select
 * images and download them in one batch. onActivityCreated reads the arguments set by newInstance,
 * builds the adapter once the grid is laid out, wires up touch handling, and schedules a switch to
 * dark opaque system bars after half a second. The adapter holds the selection. The action mode
 * callback copies the selected positions into selectedItems and hands them to downloadImages,
 * which builds the URLs on an IO coroutine. onDestroyView ends the action mode, cancels the
 * pending bar task and restores the bars.
 */
package com.galteren.app.activity

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.adapter.GalleryAdapter
import com.galteren.app.clearMatches
import com.galteren.app.fragment.GalleryFragment
import com.galteren.app.launchIo
import com.galteren.app.obj.Image
import com.galteren.app.obj.Thread
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.ImageCache
import com.galteren.app.utils.ImageDownloader
import com.galteren.app.views.ToolbarFragment
import app.databinding.GalleryBinding

class ThreadGalleryFragment : ToolbarFragment() {
    companion object {
        val threadArgKey = "args_thread"
        val imagesArgKey = "args_images"

        private val requestCode = 9187

        /**
         * Packs the thread and image list into the arguments bundle. onActivityCreated reads both
         * with !!, so a fragment created any other way fails there.
         */
        fun newInstance(mThread: Thread, mImages: ArrayList<Image>): ThreadGalleryFragment {
            return ThreadGalleryFragment().apply {
                arguments = (Bundle().apply {
                    putParcelable(threadArgKey, mThread)
                    putParcelableArrayList(imagesArgKey, mImages)
                })
            }
        }
    }

    private lateinit var binding: GalleryBinding
    lateinit var mThread: Thread
    /**
     * Filled once from the arguments and passed to the adapter, the viewer and the download URL
     * builder. Positions reported by the adapter index into this list.
     */
    private val images = arrayListOf<Image>()

    private lateinit var mGalleryAdapter: GalleryAdapter
    /**
     * Non-null only while selection mode is shown. Click handling checks it to choose between
     * toggling a selection and opening the viewer, and onDestroyActionMode resets it.
     */
    private var actionMode: ActionMode? = null
    private val actionModeCallback = SelectionModeCallback()
    /**
     * Kept so onDestroyView can cancel the delayed bar change if the view is torn down within the
     * 500 ms delay.
     */
    private var dimSystemBarsTask: Runnable? = null

    /**
     * Snapshot of the adapter's selected positions, taken just before downloadImages runs.
     */
    private val selectedItems by lazy {
        ArrayList<Int>()
    }

    /**
     * Toggles one position and ends selection mode when nothing is left selected. Otherwise it
     * refreshes the title with the count and logs it, so every toggle that leaves at least one
     * item selected logs again. For example, selecting a third image logs 3, and deselecting back
     * to two logs 2.
     */
    private fun updateSelectionCount(position: Int) {
        mGalleryAdapter.toggleSelection(position)
        val count = mGalleryAdapter.selectedCount

        if (count == 0) {
            actionMode?.finish()
        } else {
            actionMode?.title = "打包 $count 張圖片"
            actionMode?.invalidate()

            trackDownload(count)
        }
    }

    private fun setSystemBarsDimmed(dimmed: Boolean) {
        // Does nothing while the fragment has no activity.
        if (activity == null) {
            return
        }

        if (dimmed) {
            Utils.dimSystemBar(requireActivity())
        } else {
            Utils.riseSystemBar(requireActivity())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mThread = arguments!!.getParcelable(threadArgKey)!!
        images.addAll(arguments!!.getParcelableArrayList<Image>(imagesArgKey)!!)

        // The adapter is created in a posted block so the grid's width is known. Until that block
        // runs, mGalleryAdapter is unset, which is why onDestroyView checks isInitialized.
        binding.galleryView.setHasFixedSize(true)
        binding.galleryView.post {
            val columnCount = binding.galleryView.width / 2

            mGalleryAdapter = GalleryAdapter(
                images,
                ImageCache(context!!),
                columnCount,
            )
            binding.galleryView.adapter = mGalleryAdapter
        }

        // Opens the viewer at the tapped position by replacing this fragment through the hosting
        // activity.
        fun showImageViewer(position: Int) {
            val f = GalleryFragment.newInstance(
                images, position, mThread.title, mThread.thread_id,
                true,
            )

            masterActivity?.switchFragment(this@ThreadGalleryFragment, f, "GalleryActivity")
        }

        binding.galleryView.addOnItemTouchListener(
            GalleryAdapter.GalleryTouchListener(
                activity!!,
                binding.galleryView,
                object : GalleryAdapter.OnItemClickListener {

                    // While selection mode is active, a plain tap toggles selection like a long
                    // press instead of opening the viewer.
                    override fun onItemClick(view: View, position: Int) {
                        if (actionMode != null) {
                            onItemLongClick(view, position)
                            return
                        }

                        showImageViewer(position)
                    }

                    // The first long press starts selection mode, and the callback's
                    // onCreateActionMode inflates the menu. The pressed item is then toggled.
                    override fun onItemLongClick(view: View, position: Int) {
                        if (actionMode == null) {
                            actionMode = masterActivity?.startSupportActionMode(actionModeCallback)
                        }
                        updateSelectionCount(position)
                    }
                },
            )
        )

        // Switch to opaque dark system bars once the gallery is shown
        binding.galleryView.postDelayed(
            Runnable {
                setSystemBarsDimmed(true)

                // If the activity is gone when the delayed block runs, the window is left unchanged.
                activity?.window?.let { window ->
                    window.apply {
                        clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                        clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

                        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                        WindowCompat.setDecorFitsSystemWindows(window, true)

                        masterActivity?.applySystemBarLayout()

                        // Light status and navigation bar appearance is turned off only on API 30
                        // and above, and only for one theme value.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (Utils.usingTheme == 42) {
                                val decorContent: ViewGroup = masterActivity
                                    ?.findViewById(android.R.id.content)!!
                                val controller =
                                    WindowInsetsControllerCompat(this, decorContent)
                                controller.isAppearanceLightStatusBars = false
                                controller.isAppearanceLightNavigationBars = false
                            }
                        }

                        // The status bar color is set on every version, but the navigation bar
                        // color only from API 26.
                        statusBarColor =
                            ContextCompat.getColor(requireContext(), R.color.status_bar_dark)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            navigationBarColor =
                                ContextCompat.getColor(requireContext(), R.color.status_bar_dark)
                        }
                    }
                }
            }.also { dimSystemBarsTask = it },

            500L,
        )

        trackGalleryView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = GalleryBinding.inflate(inflater)
        return wrapContentView(binding.root)
    }

    override fun onDestroyView() {
        // Finishing the mode runs onDestroyActionMode, which clears the adapter's selection.
        actionMode?.finish()
        // The gallery view is already detached here; the window's view shares its handler.
        dimSystemBarsTask?.let { activity?.window?.decorView?.removeCallbacks(it) }
        // The pending task is removed before the bars are restored, so it cannot dim them again
        // afterwards.
        setSystemBarsDimmed(false)

        if (AppSettings.isCustomBgEnabled) {
            masterActivity?.applyTranslucentSystemBar()
        }

        // The adapter exists only if the posted creation block ran before the view was torn down.
        if (::mGalleryAdapter.isInitialized) {
            mGalleryAdapter.destroy()
        }

        super.onDestroyView()
    }

    /**
     * Checks permission again because this method can be called on its own. It returns quietly if
     * permission is not granted, if the fragment is detached, or if nothing is selected.
     */
    private fun downloadImages() {
        if (!Utils.requestPermission(masterActivity!!)) {
            return
        }

        if (context == null) {
            return
        }

        if (selectedItems.isNotEmpty()) {
            // Copies the positions so the background coroutine is unaffected if selectedItems is
            // cleared or refilled while it runs.
            val positions = ArrayList(selectedItems)
            launchIo {
                try {
                    val downloadUrls = arrayListOf<String>()
                    // YouTube entries are downloaded as a thumbnail URL built from youtube_id, and
                    // every other entry uses its own url. The URL list follows the order of the
                    // stored positions.
                    positions.forEach {
                        downloadUrls.add(
                            if (images[it].type == "youtube") {
                                "https://i.ytimg.com/vi/" +
                                        images[it].youtube_id + "/maxresdefault.jpg"
                            } else {
                                images[it].url
                            }
                        )
                    }

                    // The payload carries the thread's id and a cleaned title along with the URL
                    // list.
                    val payload = ImageDownloader.MissionPayload(
                        threadId = mThread.thread_id,
                        threadTitle = mThread.title.clearMatches(),
                        imgUrls = downloadUrls,
                    )
                    ImageDownloader.download(activity, payload)
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppController.crashlytics?.recordException(e)
                }
            }
        }
    }

    /**
     * Both tracking methods do nothing until mThread has been set in onActivityCreated.
     */
    fun trackGalleryView() {
        if (::mThread.isInitialized) {
            AppController.recentList.logGalleryView(mThread.title, mThread.thread_id)
        }
    }

    fun trackDownload(total: Int) {
        if (::mThread.isInitialized) {
            AppController.recentList.logGallerySelection(mThread.title, mThread.thread_id, total)
        }
    }

    private inner class SelectionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.gallery_selection, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false reports that the menu was not changed, so after invalidate() only
            // the title set just before it changes.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                // Selects every image and updates the title, but does not log the count the way
                // single toggles do.
                R.id.action_select_all -> {
                    mGalleryAdapter.selectAll()
                    actionMode?.title = "打包 ${mGalleryAdapter.selectedCount} 張圖片"
                    actionMode?.invalidate()

                    true
                }

                // Without permission or with nothing selected, the tap is consumed and selection
                // mode stays open. Otherwise the mode is finished only after the positions are
                // copied, because finishing clears the adapter's selection.
                R.id.action_download_all -> {
                    if (!Utils.requestPermission(masterActivity!!)) {
                        return@onActionItemClicked true
                    }

                    if (mGalleryAdapter.selectedCount == 0) {
                        return@onActionItemClicked true
                    }

                    selectedItems.clear()
                    selectedItems.addAll(mGalleryAdapter.selectedPositionList)
                    downloadImages()
                    mode.finish()

                    true
                }

                R.id.action_clear -> {
                    // onDestroyActionMode clears the selection again after finish.
                    mGalleryAdapter.clearSelection()
                    mode.finish()
                    true
                }

                else -> false
            }
        }

        /**
         * Runs however the mode ends, including when onDestroyView finishes it, so the adapter's
         * selection does not outlive the mode.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            mGalleryAdapter.clearSelection()
            actionMode = null
        }
    }
}
