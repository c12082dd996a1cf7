package com.galteren.app.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.galteren.app.fragment.ImageEditorFragment
import com.galteren.app.obj.LiImageFile
import n1.a
import pc.d

/**
 * mImgIdList sets the count; mImgList must align with it index for index.
 */
class ImagePagerAdapter(fragment: Fragment, private val callback: d, private var mImgList: ArrayList<Any>, private var mImgIdList: ArrayList<Any>) :
    a(fragment) {
    override fun getItemCount(): Int = mImgIdList.size

    fun findFragment(adapterPosition: Int, fragmentManager: FragmentManager): ImageEditorFragment? {
        // Finds by tag "f" plus the number, e.g. "f3"; null if absent.
        return fragmentManager.findFragmentByTag("f" + adapterPosition) as ImageEditorFragment?
    }

    override fun getItemId(position: Int): Long {
        // Each id must be a numeric String, or this throws.
        return (mImgIdList[position] as String).toLong()
    }

    override fun f(position: Int): Fragment {
        val fragment: ImageEditorFragment = ImageEditorFragment.factory.create(mImgList[position] as LiImageFile)
        fragment.setCallback(this.callback)
        return fragment
    }

}
