/*
 * Gathers one property response: assets, alerts, version, category order and lists, the current
 * user, the platform config, keyword filters and notices.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.Category
import com.galteren.app.obj.FilterKeyword
import com.galteren.app.obj.FixedCategoryList
import com.galteren.app.obj.Me
import com.galteren.app.obj.Version

/**
 * config, category_order, category_list and galteren must always be supplied. fixed_category_list
 * and me default to null, so callers may omit them.
 */
data class PropertyResponse(val asset: Asset?, val alert: ArrayList<PropertyAlert>?,
                            val version: Version?, val category_order: ArrayList<Int>,
                            val galteren: Boolean, val category_list: ArrayList<Category>,
                            val fixed_category_list: ArrayList<FixedCategoryList>? = null,
                            val me: Me? = null, val config: PropertyPlatform,
                            val keyword_filter_list: List<FilterKeyword>?, val notices: List<PropertyNotice>?)
