/*
 * Lets the user make a shortcut for one thread, labelled either with short text (which defaults to
 * the first character of the title) or with an image picked from the thread's media gallery.
 * onActivityCreated reads the Thread argument and styles the views. It then fetches the thread's
 * media on an IO coroutine and appends it to the images list that the grid adapter shares. Tapping
 * a grid item sets hasImage and shows a circle-cropped bitmap, and tapping that image returns to
 * text input. The submit menu item writes the image file when hasImage is set, registers the
 * shortcut through AppSettings, records it in AppController.recentList and pops this fragment.
 */
package com.galteren.app.activity

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.facebook.common.references.CloseableReference
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.adapter.GalleryAdapter
import com.galteren.app.api.ThreadApi
import com.galteren.app.obj.Image
import com.galteren.app.obj.Thread
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.DoubleWidthLengthFilter
import com.galteren.app.utils.ImageCache
import com.galteren.app.views.ToolbarFragment
import com.galteren.app.hideKeyboard
import com.galteren.app.launchIo
import com.galteren.app.runOnUiThread
import com.galteren.app.showFragmentToast
import com.galteren.app.showToastSafely
import app.databinding.ShortcutBinding
import com.bumptech.glide.request.RequestOptions
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class ShortcutImageFragment : ToolbarFragment() {

    /**
     * True after a gallery item is tapped and false again after switchToTextInput. It decides
     * whether submit writes an image file and is passed to the recent-list entry.
     */
    private var hasImage = false

    private lateinit var binding: ShortcutBinding
    /**
     * Filled from the fragment arguments, so the fragment has to be built through newInstance or
     * it fails when the argument is read.
     */
    lateinit var mThread: Thread
    private lateinit var mGalleryAdapter: GalleryAdapter
    /**
     * Shared by reference with mGalleryAdapter. It is only appended to on the UI thread, and each
     * append is followed by notifyDataSetChanged.
     */
    private val images = ArrayList<Image>()

    /**
     * Relies on onCreateView having already assigned binding, since every view access here goes
     * through it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupToolbar(binding.toolbar)

        // Inflates and wires the toolbar menu, including the submit handler.
        onViewCreatedHook()

        mThread = requireArguments().getParcelable(argsThreadKey)!!
        mThread = arguments!!.getParcelable(argsThreadKey)!!

        binding.shortcutThreadTitleView.text = mThread.title

        // Any theme name other than "dark" gets the bright hint colours and black title text.
        if (AppSettings.getThemeName() != "dark") {
            binding.shortcutActivityHint.setBackgroundColor(resources.getColor(R.color.shortcutActivityHintColorBrightBG))
            binding.shortcutActivityHint.setTextColor(resources.getColor(R.color.light_notifyHint))
            binding.shortcutThreadTitleView.setTextColor(Color.BLACK)
            binding.txtShortcut.setTextColor(Color.WHITE)
        }

        binding.txtShortcut.setFilters(
            arrayOf<InputFilter>(
                DoubleWidthLengthFilter()
            )
        )
        // Starts with the title's first character as the label and puts the cursor at its end.
        binding.txtShortcut.setText(Utils.getFirstChar(mThread.title), TextView.BufferType.EDITABLE)
        binding.txtShortcut.setSelection(binding.txtShortcut.length())
        binding.imgShortcut.setOnClickListener {
            switchToTextInput(it)
        }

        binding.galleryView.setHasFixedSize(true)

        // Posted so the RecyclerView has been laid out and has a real width when setupGallery
        // divides that width into three columns.
        binding.galleryView.post { setupGallery() }

        binding.galleryView.layoutManager = GridLayoutManager(context, 3)

        launchIo {
            val api = ThreadApi(context)
            val obj = api.fetchMedia(mThread.thread_id, AppSettings.getBoolean2("setting_parseimage_gallery", false))

            // Stops if the fragment is detached while the request is running, so results are not
            // applied to a detached UI.
            if (isDetached) {
                return@launchIo
            }

            // A success value of 1 means obj.response.images holds the media. Otherwise the
            // server's error_message is shown as a toast.
            if (obj.success.toInt() == 1) {
                if (activity != null) {
                    context?.runOnUiThread {
                        if (binding.shortcutActivityProgress != null) {
                            binding.shortcutActivityProgress.visibility = View.GONE
                        }
                        // Assumes the posted setupGallery has already created mGalleryAdapter by
                        // the time this UI block runs.
                        images.addAll(obj.response.images)
                        mGalleryAdapter.notifyDataSetChanged()
                    }
                }
            } else if (activity != null) {
                context?.runOnUiThread {
                    context?.showToastSafely(obj.error_message)
                }
            }
        }

        binding.galleryView.addOnItemTouchListener(
            GalleryAdapter.GalleryTouchListener(
                activity!!,
                binding.galleryView,
                object : GalleryAdapter.OnItemClickListener {
                    override fun onItemLongClick(view: View, position: Int) {
                        // do Nothing
                    }

                    // A Fresco view already shows the thumbnail, so its drawing cache is reused
                    // and nothing is downloaded again. For any other view type the bitmap stays
                    // null and loadImage fetches the image by URL.
                    override fun onItemClick(view: View, position: Int) {
                        var drawingCache: Bitmap? = null
                        if (view is SimpleDraweeView) {
                            view.isDrawingCacheEnabled = true
                            // Destroying the cache first forces buildDrawingCache to render the
                            // current content rather than return a stale bitmap.
                            view.destroyDrawingCache()
                            view.buildDrawingCache()
                            drawingCache = view.drawingCache
                        }
                        loadImage(position, drawingCache)
                    }
                })
        )
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ShortcutBinding.inflate(inflater)
        return wrapContentView(binding.shortcutLayout)
    }

    override fun onViewCreatedHook() {
        binding.toolbar.inflateMenu(R.menu.menu_post)
        if (binding.toolbar.menu != null) {
            val menuItemCount = binding.toolbar.menu.size()
            // Applies the theme styling to every item of the inflated menu.
            for (i in 0 until menuItemCount) {
                Utils.setThemedElements(
                    context!!,
                    binding.toolbar.menu.getItem(i)
                )
            }
        }
        binding.toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.btn_submit) {
                // Submit is refused, with a toast, only when the text is empty and no image is
                // chosen.
                if (binding.txtShortcut.text.isNullOrEmpty() && !hasImage) {
                    showFragmentToast(this, "\u8acb\u5148\u8f38\u5165\u6587\u5b57\u6216\u9078\u64c7\u5716\u7247")
                } else {
                    // In the image-only case the text field is empty, so the title's first
                    // character is restored to give the shortcut a label.
                    if (binding.txtShortcut.text.isNullOrEmpty()) {
                        binding.txtShortcut.setText(
                            Utils.getFirstChar(mThread.title),
                            TextView.BufferType.EDITABLE
                        )
                    }
                    if (hasImage) {
                        // Runs before the shortcut is registered so the image file is on disk
                        // first.
                        saveThreadImage()
                    }
                    // The id returned by AppSettings is passed to submitPost as postCount.
                    val localId =
                        AppSettings.addShortCut(mThread.thread_id, binding.txtShortcut.text.toString())
                    submitPost(localId)
                    dismissAfterSave()
                }
                return@setOnMenuItemClickListener true
            }
            return@setOnMenuItemClickListener false
        }
    }

    private fun saveThreadImage() {
        // If Utils.requestPermission returns false, nothing is written and the shortcut is still
        // registered by the caller.
        if (!Utils.requestPermission(masterActivity!!)) {
            return
        }

        if (hasImage) {
            binding.imgShortcut.destroyDrawingCache()
            binding.imgShortcut.buildDrawingCache()
            val bitmap = binding.imgShortcut.drawingCache

            val file: File
            // From Android Q the file goes in the app-specific external directory. Older versions
            // use a public directory named by R.string.downloadpath, and the parent is created
            // first because File.mkdir makes only one level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                file = File(activity!!.getExternalFilesDir(null), "shortcut")
                file.mkdir()
            } else {
                Environment.getExternalStoragePublicDirectory(
                    resources.getString(R.string.downloadpath)
                ).mkdir()
                file =
                    Environment.getExternalStoragePublicDirectory(resources.getString(R.string.downloadpath) + "/shortcut")
                file.mkdir()
            }
            val folder = file

            try {
                // The name comes from thread_id, so each thread keeps a single image that is
                // replaced on every save.
                val filename = "${mThread.thread_id}.jpg"
                val screenShot = File(folder, filename)

                if (screenShot.exists()) {
                    screenShot.delete()
                }
                val out = FileOutputStream(screenShot)
                // Written as JPEG at quality 80.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                out.flush()
                out.close()
            } catch (e: Exception) {
                showFragmentToast(this, "\u767c\u751f\u932f\u8aa4")
            }
        }

    }

    /**
     * Runs on the UI thread so the keyboard is hidden and the back stack is popped safely when it
     * is called off the main thread.
     */
    private fun dismissAfterSave() {
        context?.runOnUiThread {
            masterActivity?.let { hideKeyboard(it) }
            parentFragmentManager.popBackStack()
        }
    }

    private fun loadImage(position: Int, cacheBitmap: Bitmap?) {
        masterActivity?.let { hideKeyboard(it) }
        if (activity != null) {
            // Set before any download finishes, so a failed fetch still leaves hasImage true.
            hasImage = true
            if (cacheBitmap != null) {
                showBitmap(cacheBitmap)
            } else {
                val image = images[position]
                // Items of type "image" use their extracted URL. Any other type gets a thumbnail
                // URL built from youtube_id.
                val url = if (image.type == "image") {
                    image.extractUrl()
                } else {
                    "https://i.ytimg.com/vi/" + image.youtube_id + "/maxresdefault.jpg"
                }

                binding.imgShortcut.visibility = View.VISIBLE
                val imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(url))
                    .setProgressiveRenderingEnabled(true)
                    .build()

                // The subscriber runs on CallerThreadExecutor, meaning the thread that delivers
                // the result. showBitmap moves the Glide work to the UI thread itself.
                val dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, context)

                dataSource.subscribe(object : BaseBitmapDataSubscriber() {
                    override fun onNewResultImpl(bitmap: Bitmap?) {
                        if (activity != null) {
                            showBitmap(bitmap)
                        }
                    }

                    // Failures are ignored, so the image view stays visible without new content
                    // and the text field stays hidden.
                    override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                        // do Nothing
                    }
                }, CallerThreadExecutor.getInstance())
            }
        }
        // Hides the text field whenever an item is tapped, whether or not an image then loads.
        binding.txtShortcut.visibility = View.GONE
    }

    /**
     * Re-encodes the bitmap to JPEG at quality 100 and lets Glide load the bytes with a circle
     * crop. A null bitmap is ignored.
     */
    private fun showBitmap(bitmap: Bitmap?) {
        bitmap?.let {
            try {
                val out = ByteArrayOutputStream()
                it.compress(Bitmap.CompressFormat.JPEG, 100, out)
                context?.runOnUiThread {
                    Glide.with(context!!)
                        .asBitmap()
                        .load(out.toByteArray())
                        .apply(RequestOptions.circleCropTransform())
                        .into(binding.imgShortcut)
                    binding.imgShortcut.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Drops the chosen image so submit saves only text, and puts the cursor back at the end of the
     * text.
     */
    private fun switchToTextInput(view: View) {
        hasImage = false
        binding.imgShortcut.visibility = View.GONE
        binding.txtShortcut.visibility = View.VISIBLE
        binding.txtShortcut.requestFocus()
        binding.txtShortcut.setSelection(binding.txtShortcut.length())
    }

    private fun setupGallery() {
        // Each of the three grid columns gets a third of the width, for example 1080 px gives 360
        // px cells.
        val galleryWidth = binding.galleryView.width / 3
        val cache = ImageCache(
            context!!
        )
        mGalleryAdapter = GalleryAdapter(images, cache, galleryWidth)
        binding.galleryView.adapter = mGalleryAdapter
    }

    private fun submitPost(localId: Int) {
        // Records the shortcut in the recent list, with hasImage reflecting the state at submit
        // time.
        AppController.recentList.addShortcutEntry(
            title = mThread.title,
            threadID = mThread.thread_id,
            hasImage = hasImage,
            postCount = localId
        )
    }

    companion object {
        /**
         * The Bundle key shared by newInstance and onActivityCreated for the Thread parcelable.
         */
        val argsThreadKey = "args_thread"
        fun newInstance(mThread: Thread) = ShortcutImageFragment().apply {
            arguments = Bundle().apply { putParcelable(argsThreadKey, mThread) }
        }
    }

}
