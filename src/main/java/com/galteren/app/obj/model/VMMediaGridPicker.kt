package com.galteren.app.obj.model

import android.view.View
import com.galteren.app.obj.LiImageFile

/**
 * One cell of the media grid (item_grid_picker_v2 data binding, variable "picker"): the image,
 * whether it is selected or a favourite, and what a tap on the cell does.
 */
class VMMediaGridPicker(
    val img: LiImageFile,
    @get:JvmName("isSelected") var selected: Boolean = false,
    @get:JvmName("isFavourite") var favourite: Boolean = false,
    private val onItemClick: ((View, Int) -> Unit)? = null
) {
    fun onClick(view: View, position: Int) {
        onItemClick?.invoke(view, position)
    }
}
