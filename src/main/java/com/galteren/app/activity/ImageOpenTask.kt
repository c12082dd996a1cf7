/*
 * Opens the thread's images through the host activity. With a URL it shows a GalleryFragment
 * positioned at that image, and otherwise a ThreadGalleryFragment with every image. A null list
 * does nothing, and an empty list shows a toast.
 */
package com.galteren.app.activity

import android.content.Context
import android.view.View
import com.galteren.app.MasterActivity
import com.galteren.app.fragment.GalleryFragment
import com.galteren.app.showToastSafely

/**
 * 瀏覽圖片
 */
internal class ImageOpenTask(
    private val page: ThreadPageFragment,
    private val imageUrl: String
) : (Context) -> Unit {
    override fun invoke(p1: Context) {
        page.images.also {
            // return@also only leaves this block, so the progress bar below is still hidden.
            if (it == null) return@also
            if (it.isEmpty()) {
                p1.showToastSafely("隊長! 我看不到屎!")
                return@also
            }
            // These plain returns exit invoke entirely and leave the progress bar as it is.
            if (page.thread == null) return
            if (!page.isAdded) {
                return
            }
            if (imageUrl != "") {
                // Images are matched by URL, and an unknown URL opens the first image (index -1
                // becomes 0).
                var foundIndex = it.map { it.url }.indexOf(imageUrl)
                if (foundIndex == -1) {
                    foundIndex = 0
                }
                val fragment = GalleryFragment.newInstance(it, foundIndex, page.thread!!.title, page.threadId!!)
                val activity: MasterActivity? = page.masterActivity
                activity?.switchFragment(
                    page, fragment,
                    "SlideShowFragment"
                )
            } else {
                val fragment = ThreadGalleryFragment.newInstance(page.thread!!, it)
                val activity: MasterActivity? = page.masterActivity
                activity?.switchFragment(
                    page, fragment,
                    "GalleryActivity"
                )
            }
        }
        page.binding.progressBar?.visibility = View.GONE
    }
}
