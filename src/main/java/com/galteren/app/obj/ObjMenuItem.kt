package com.galteren.app.obj

/**
 * A row of the category menus: a section title (MODE_TYPE, no category) or a category row. The
 * mode is also the row's view type.
 */
data class ObjMenuItem(
    val itemMode: Int,
    val name: String,
    val category: Category?
) {
    companion object {
        const val MODE_TYPE = 0
        const val MODE_ITEM_ODD = 1
        const val MODE_ITEM_EVEN = 2
        const val MODE_ITEM_OLD = 3
        const val MODE_ITEM_NORMAL = 4
        const val MODE_ITEM_TOP = 5
    }
}
