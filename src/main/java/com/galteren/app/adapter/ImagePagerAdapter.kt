/*
 * Pages ImageEditorFragments over a list of images, one per page, and gives each fragment the
 * shared EditorCallback. Page ids come from mImgIdList as numeric strings, so mImgList and
 * mImgIdList must keep the same length and order: page n shows mImgList[n] under the id in
 * mImgIdList[n].
 */
package com.galteren.app.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.galteren.app.fragment.ImageEditorFragment
import com.galteren.app.obj.LiImageFile
import androidx.viewpager2.adapter.FragmentStateAdapter
import editor.EditorCallback

class ImagePagerAdapter(fragment: Fragment, private val callback: EditorCallback, private var mImgList: ArrayList<LiImageFile>, private var mImgIdList: ArrayList<String>) :
    FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int = mImgIdList.size

    fun findFragment(imageId: Int, fragmentManager: FragmentManager): ImageEditorFragment? {
        // Finds by tag "f" plus the image id (the item id), e.g. "f3"; null if absent.
        return fragmentManager.findFragmentByTag("f" + imageId) as ImageEditorFragment?
    }

    override fun containsItem(itemId: Long): Boolean {
        // Ids that do not parse as numbers never match.
        return mImgIdList.any { it.toLongOrNull() == itemId }
    }

    override fun getItemId(position: Int): Long {
        // An id that is not a number throws NumberFormatException here.
        return mImgIdList[position].toLong()
    }

    override fun createFragment(position: Int): Fragment {
        val fragment: ImageEditorFragment = ImageEditorFragment.newInstance(mImgList[position])
        // The callback is set on the new instance, not passed through newInstance.
        fragment.callback = this.callback
        return fragment
    }

}
