/*
 * Keyword filter list with a nullable Me, unlike BlockUserResponse's required Me.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.FilterKeyword
import com.galteren.app.obj.Me

data class FilterKeywordResponse(
	val keyword_filter_list: List<FilterKeyword>,
	val me: Me?
)
