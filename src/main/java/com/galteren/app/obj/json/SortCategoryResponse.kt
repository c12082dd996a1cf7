/*
 * Category-sort payload; its fixed category list defaults to null when not supplied.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.FixedCategoryList

data class SortCategoryResponse(
    val fixed_category_list: ArrayList<FixedCategoryList>? = null,
)
