/*
 * Lets the member pick up to maxCount images from a three-column grid of the device's MediaStore
 * images and returns them through the activity's fragment result API. newInstance packs the
 * earlier selection and the limit into arguments. onCreateView restores them into pickedImages and
 * pickedIds, builds the grid and loads every image up front. onImageClick keeps the two picked
 * lists in step. The done button and the link button each post a result and then pop the back
 * stack.
 */
package com.galteren.app.fragment

import android.content.ContentUris
import android.graphics.Rect
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.R
import com.galteren.app.adapter.MediaGridAdapter
import com.galteren.app.obj.LiImageFile
import com.galteren.app.obj.model.VMMediaGridPicker
import com.galteren.app.utils.DataBindingRecyclerItem
import com.galteren.app.views.ToolbarFragment
import me.zhanghai.android.fastscroll.FastScrollerBuilder

/**
 * Picks images from the device's MediaStore for the image editor (MediaPickerFragment) and the
 * custom background panel. The picked images go back as the fragment result
 * "MediaUploadFragmentResult" (imgObj: the LiImageFile list, imgId: their ids, in the order they
 * were picked); the link button sends "MediaUploadFragmentLinkResult" instead.
 */
class MediaUploadFragment : ToolbarFragment() {

    /**
     * Parallel with pickedIds: the image at each index has the id at the same index in pickedIds,
     * and both lists keep the order of picking.
     */
    private val pickedImages = ArrayList<LiImageFile>()
    private val pickedIds = ArrayList<String>()
    /**
     * The largest number of picks; a value of 1 switches onImageClick to replace mode.
     */
    private var maxCount = MAX_COUNT
    private lateinit var fabTray: View
    private lateinit var gridAdapter: MediaGridAdapter

    companion object FACTORY {
        private const val MAX_COUNT = 9
        private const val GRID_COLUMNS = 3
        /**
         * The same keys name the entries of the returned result, so a caller uses imgObj and imgId
         * both when sending and when reading.
         */
        private const val ARG_IMAGES = "imgObj"
        private const val ARG_IDS = "imgId"
        private const val ARG_MAX_COUNT = "maxCount"
        private const val ARG_REQUEST_CODE = "requestCode"

        /**
         * images and imageIds are the images already picked, which start selected.
         */
        fun newInstance(
            images: ArrayList<LiImageFile>,
            imageIds: ArrayList<String>,
            maxCount: Int = MAX_COUNT,
            requestCode: Int = 0
        ): MediaUploadFragment {
            val fragment = MediaUploadFragment()
            fragment.arguments = Bundle().apply {
                putParcelableArrayList(ARG_IMAGES, images)
                putStringArrayList(ARG_IDS, imageIds)
                putInt(ARG_MAX_COUNT, maxCount)
                putInt(ARG_REQUEST_CODE, requestCode)
            }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // A missing list leaves that part of the selection empty.
        args.getParcelableArrayList<LiImageFile>(ARG_IMAGES)?.let { pickedImages.addAll(it) }
        args.getStringArrayList(ARG_IDS)?.let { pickedIds.addAll(it) }
        maxCount = args.getInt(ARG_MAX_COUNT, MAX_COUNT)

        val rootView = inflater.inflate(R.layout.fragment_media_upload, container, false)
        val toolbar: Toolbar = rootView.findViewById(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.title = "選擇圖片"
        fabTray = rootView.findViewById(R.id.fab_tray)
        rootView.findViewById<Button>(R.id.btn_done).setOnClickListener { sendPickedImages() }
        rootView.findViewById<Button>(R.id.btn_link).setOnClickListener { sendLink() }

        val grid: RecyclerView = rootView.findViewById(R.id.media_grid)
        // Each cell is one third of the screen width in pixels; for example, a screen 1080 px wide
        // gives cells 360 px wide.
        gridAdapter = MediaGridAdapter(resources.displayMetrics.widthPixels / GRID_COLUMNS)
        grid.layoutManager = GridLayoutManager(requireContext(), GRID_COLUMNS)
        grid.adapter = gridAdapter
        FastScrollerBuilder(grid).build()
        // The whole gallery is queried here, before the view is returned, and the adapter is
        // handed pickedIds together with the cells.
        gridAdapter.appendItems(loadImages(), pickedIds)
        return rootView
    }

    /**
     * True when the screen point lies on the button tray, where touches must not reach the grid.
     */
    fun isPointInFabTray(x: Float, y: Float): Boolean {
        val rect = Rect()
        // getGlobalVisibleRect returns false when no part of the tray is on screen, and that
        // counts as outside; the coordinates are truncated to whole pixels.
        return fabTray.getGlobalVisibleRect(rect) && rect.contains(x.toInt(), y.toInt())
    }

    /**
     * Every image in the device's MediaStore, newest first, each as one grid cell.
     */
    private fun loadImages(): MutableList<DataBindingRecyclerItem> {
        val items = ArrayList<DataBindingRecyclerItem>()
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED
        )
        // A null cursor gives an empty grid; use closes the cursor after the loop.
        requireContext().contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
            MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column indexes follow the order of the projection: 0 is _ID and 4 is DATE_ADDED.
                val id = cursor.getLong(0)
                val image = LiImageFile(
                    imgId = id.toString(),
                    imgUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
                    displayName = cursor.getString(1) ?: "",
                    bucketId = if (cursor.isNull(2)) null else cursor.getInt(2),
                    bucketDisplayName = cursor.getString(3),
                    // MediaStore keeps seconds; the grid's date label reads milliseconds.
                    imgDateAdded = cursor.getLong(4) * 1000
                )
                // The lambda captures this image, so onImageClick receives the file itself and
                // uses the position only to redraw the cell.
                items.add(DataBindingRecyclerItem(VMMediaGridPicker(image, onItemClick = { _, position ->
                    onImageClick(image, position)
                }), 1))
            }
        }
        return items
    }

    /**
     * Picks or unpicks one image. With a limit of one, a new pick replaces the old one; otherwise
     * picks past the limit are ignored.
     */
    private fun onImageClick(image: LiImageFile, position: Int) {
        val index = pickedIds.indexOf(image.imgId)
        // Unpicking removes the id and every image that carries that id.
        if (index != -1) {
            pickedIds.removeAt(index)
            pickedImages.removeAll { it.imgId == image.imgId }
        } else {
            // With maxCount 9 and nine picks, a tenth tap returns before anything changes. With
            // maxCount 1, the old pick is dropped and the whole grid is redrawn to clear its cell,
            // then the new pick is added.
            if (pickedIds.size >= maxCount) {
                if (maxCount != 1) return
                pickedIds.clear()
                pickedImages.clear()
                gridAdapter.notifyDataSetChanged()
            }
            pickedIds.add(image.imgId)
            pickedImages.add(image)
        }
        // Redraws the tapped cell for both a pick and an unpick.
        gridAdapter.notifyItemChanged(position)
    }

    private fun sendPickedImages() {
        val result = Bundle()
        // Copies are sent, so later changes to these lists are not passed on to the caller.
        result.putParcelableArrayList(ARG_IMAGES, ArrayList(pickedImages))
        result.putStringArrayList(ARG_IDS, ArrayList(pickedIds))
        // The result is set before the pop, so it is already waiting for the caller's listener.
        requireActivity().supportFragmentManager.setFragmentResult("MediaUploadFragmentResult", result)
        requireActivity().supportFragmentManager.popBackStack()
    }

    private fun sendLink() {
        // An empty bundle: the key alone tells the caller that the link button was chosen, and no
        // picks are sent with it.
        requireActivity().supportFragmentManager.setFragmentResult("MediaUploadFragmentLinkResult", Bundle())
        requireActivity().supportFragmentManager.popBackStack()
    }
}
