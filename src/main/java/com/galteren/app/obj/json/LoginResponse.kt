/*
 * Carries the login token, the user as Me, and a FilterKeyword list.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.FilterKeyword
import com.galteren.app.obj.Me

data class LoginResponse(
    val token: String,
    val user: Me,
    val keyword_filter_list: List<FilterKeyword>
)
